/*
 * Chooses readable text colors and pressed tints for arbitrary background colors.
 * getTextColorOnBackground compares the contrast ratios of white and the dark primary color
 * against the background, both built from luminance, which linearizes each sRGB channel through
 * linear.
 */
package util;

import gui.DesignTokens;

import java.awt.Color;

/**
 * Farbhilfen für Theme-/Mandantenfarben: lesbare Schriftfarbe und abgedunkelte Hover-/Pressed-Töne.
 */
public final class ThemeColorUtils {

    private ThemeColorUtils() {
    }

    /**
     * Dunkle Primärschrift oder Weiß, je nachdem welche auf bg das höhere Kontrastverhältnis
     * (WCAG: (L1 + 0.05) / (L2 + 0.05)) ergibt.
     */
    public static Color getTextColorOnBackground(Color bg) {
        double l = luminance(bg);
        // 1.05 is white's luminance 1.0 plus 0.05, so a pure black background (l = 0) gives the
        // maximum ratio 21.
        double contrastWhite = 1.05 / (l + 0.05);
        double contrastDark = (l + 0.05) / (luminance(DesignTokens.TEXT_PRIMARY) + 0.05);
        // On a tie, white wins.
        return contrastWhite >= contrastDark ? Color.WHITE : DesignTokens.TEXT_PRIMARY;
    }

    /** Dunkelt jeden Farbkanal um amount (0..1) ab, Alpha bleibt erhalten. */
    public static Color darkenForPressed(Color c, float amount) {
        // amount is clamped to 0..1, so 0.2 keeps 80 percent of each channel (red 200 becomes
        // 160), a negative amount leaves the color unchanged, and anything above 1 gives black.
        float f = 1f - Math.max(0f, Math.min(1f, amount));
        return new Color(Math.round(c.getRed() * f), Math.round(c.getGreen() * f), Math.round(c.getBlue() * f),
                c.getAlpha());
    }

    /** Relative Leuchtdichte nach WCAG 2 (sRGB linearisiert). */
    private static double luminance(Color c) {
        return 0.2126 * linear(c.getRed()) + 0.7152 * linear(c.getGreen()) + 0.0722 * linear(c.getBlue());
    }

    private static double linear(int channel) {
        double v = channel / 255.0;
        // Small values use the linear segment: channel 10 gives v of about 0.039, just above the
        // threshold, so it takes the power branch, while channel 9 stays linear.
        return v <= 0.03928 ? v / 12.92 : Math.pow((v + 0.055) / 1.055, 2.4);
    }
}
