/*
 * Static helpers that build the admin screen's buttons and divider and flash a temporary
 * "Gespeichert" label on a save button. createStandardSaveButton pins a fixed width and records it
 * as a client property on the button. flashSaveSuccess later reads that property to restore the
 * same size when its one-shot Swing timer fires. The running timer is kept as a second client
 * property, so repeated saves on one button share and replace it.
 */
package gui.component.verwaltung;

import core.Config;

import gui.DesignTokens;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.Timer;

import util.UIUtils;

public final class VerwaltungCardStyles {
    /**
     * Used both as the Swing background and, through toHex, in the FlatLaf style string, so the
     * two stay in sync.
     */
    public static final Color PRIMARY = new Color(24, 95, 165);
    public static final Color PRIMARY_HOVER = new Color(12, 68, 124);
    public static final Color SUCCESS = new Color(59, 109, 17);
    public static final Color HEADER_BG = DesignTokens.BG_PAGE_ADMIN;

    private VerwaltungCardStyles() {}

    public static JButton createStandardSaveButton(String text) {
        // The width fits the wider of the given text and "Gespeichert", so the button does not
        // resize when flashSaveSuccess swaps labels. For example, "Speichern" (9 chars) gives
        // max(150, 132) = 150, and "Gespeichert" (11 chars) then raises it to 156.
        int width = Math.max(150, 12 * text.length() + 24);
        width = Math.max(width, 12 * "Gespeichert".length() + 24);

        JButton button = UIUtils.createStandardAdminButton(text, width);
        java.awt.Dimension size = new java.awt.Dimension(width, 36);
        // Preferred, minimum and maximum sizes are all set so that layout managers keep the button
        // at exactly width × 36.
        button.setPreferredSize(size);
        button.setMinimumSize(size);
        button.setMaximumSize(size);
        // flashSaveSuccess reads this key to restore the original width.
        button.putClientProperty("standardSaveButtonWidth", width);
        return button;
    }

    public static JButton createPrimaryButton(String text) {
        JButton button = new JButton(text);
        button.setFont(Config.getAppFont().deriveFont(Font.PLAIN, 12.5f));
        button.setForeground(Color.WHITE);
        button.setBackground(PRIMARY);
        button.setFocusPainted(false);
        button.setBorder(BorderFactory.createEmptyBorder(6, 16, 6, 16));
        button.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        button.putClientProperty("JButton.buttonType", "roundRect");
        // The FlatLaf style repeats the background and sets hover and pressed colours, since plain
        // setBackground alone gives no hover change under FlatLaf.
        button.putClientProperty(
            "FlatLaf.style",
            "background: " + toHex(PRIMARY)
                + "; foreground: #ffffff; hoverBackground: "
                + toHex(PRIMARY_HOVER)
                + "; pressedBackground: "
                + toHex(PRIMARY_HOVER));
        return button;
    }

    public static JButton createGhostButton(String text) {
        JButton button = new JButton(text);
        button.setFont(Config.getAppFont().deriveFont(Font.PLAIN, 12.5f));
        button.setForeground(DesignTokens.TEXT_PRIMARY);
        button.setBackground(DesignTokens.BG_SURFACE);
        button.setFocusPainted(false);
        // The inner padding is one pixel smaller than the primary button's 6/16, so with the
        // 1-pixel line border the total insets match.
        button.setBorder(
            BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(DesignTokens.COLOR_BORDER, 1),
                BorderFactory.createEmptyBorder(5, 15, 5, 15)));
        button.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        button.putClientProperty("JButton.buttonType", "roundRect");
        button.putClientProperty("FlatLaf.style", "hoverBackground: " + toHex(DesignTokens.BG_PAGE_ADMIN));
        return button;
    }

    /**
     * Shows "Gespeichert" for 1800 ms, then restores defaultLabel, the admin style and the fixed
     * size on the Swing event thread.
     */
    public static void flashSaveSuccess(JButton button, String defaultLabel) {
        Timer existing = (Timer) button.getClientProperty("saveFeedbackTimer");
        // A timer still pending from an earlier save is stopped, so it cannot restore the label
        // early during this new 1800 ms window.
        if (existing != null && existing.isRunning()) {
            existing.stop();
        }

        Object widthObj = button.getClientProperty("standardSaveButtonWidth");
        // Buttons not made by createStandardSaveButton have no stored width, so their current
        // preferred width is used.
        int width = widthObj instanceof Integer storedWidth
            ? storedWidth
            : button.getPreferredSize().width;

        button.setText("Gespeichert");
        button.setEnabled(true);

        Timer timer = new Timer(1800, e -> {
            button.setText(defaultLabel);
            UIUtils.applyStandardAdminButtonStyle(button, width);
            java.awt.Dimension size = new java.awt.Dimension(width, 36);
            button.setPreferredSize(size);
            button.setMinimumSize(size);
            button.setMaximumSize(size);
            button.setEnabled(true);
        });
        // The timer fires once, and the button keeps it so the next call can find and stop it.
        timer.setRepeats(false);
        button.putClientProperty("saveFeedbackTimer", timer);
        timer.start();
    }

    public static JPanel createDivider() {
        // A 1-pixel-high bar with unbounded width, which a BoxLayout stretches across its
        // container.
        JPanel div = new JPanel();
        div.setBackground(DesignTokens.COLOR_BORDER);
        div.setPreferredSize(new java.awt.Dimension(Integer.MAX_VALUE, 1));
        div.setMaximumSize(new java.awt.Dimension(Integer.MAX_VALUE, 1));
        return div;
    }

    public static String toHex(Color color) {
        // Alpha is dropped. PRIMARY (24, 95, 165), for example, becomes "#185fa5".
        return String.format("#%02x%02x%02x", color.getRed(), color.getGreen(), color.getBlue());
    }
}
