/*
 * Builds buttons that paint their own rounded background and optional outline instead of letting
 * the look-and-feel draw them. Each static factory picks a base and rollover color, a foreground,
 * sizes and an optional stroke, then hands them to the Builder. Builder.fills derives the pressed
 * and disabled colors, and build passes the collected values to the private constructor. On every
 * repaint, paintComponent picks one of the four fills from the button model's state, draws the
 * shape and outline, then centers the icon and text itself.
 */
package gui.component;

import core.Config;

import gui.DesignTokens;
import gui.UIConstants;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.ActionListener;
import java.awt.font.TextLayout;
import java.awt.geom.RoundRectangle2D;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.SwingConstants;

import util.ThemeColorUtils;

/**
 * Einheitliche Schaltflächenbasis mit selbst gezeichnetem, abgerundetem Hintergrund
 * (Normal-/Hover-/Pressed-/Disabled-Farbe) und optionaler Kontur.
 */
public final class ClientThemedButton extends JButton {

    /**
     * Arc diameter for both corner axes of the rounded rectangle; 0 draws square corners because
     * the Builder clamps negative values.
     */
    private final int cornerArc;
    private final Color fillBase;
    private final Color fillRollover;
    private final Color fillPressed;
    private final Color fillDisabled;
    /**
     * The outline is only drawn when strokeColor is set and strokeWidth is above 0, so buttons
     * built without stroke() have no border.
     */
    private final Color strokeColor;
    private final float strokeWidth;

    private ClientThemedButton(Builder b) {
        super(b.text);
        this.cornerArc = b.cornerArc;
        this.fillBase = b.fillBase;
        this.fillRollover = b.fillRollover;
        this.fillPressed = b.fillPressed;
        this.fillDisabled = b.fillDisabled;
        this.strokeColor = b.strokeColor;
        this.strokeWidth = b.strokeWidth;
        setFont(b.font);
        // Sizes are only applied when a preferred size was given; a missing minimum or maximum
        // then falls back to the preferred size, so the button keeps a fixed size unless both
        // limits are set.
        if (b.pref != null) {
            setPreferredSize(b.pref);
            setMinimumSize(b.min != null ? b.min : b.pref);
            setMaximumSize(b.max != null ? b.max : b.pref);
        }
        setIconTextGap(b.iconTextGap);
        setForeground(b.foreground);
        // These switches stop the look-and-feel from painting background, border and focus ring
        // over the custom shape. Being non-opaque lets the parent show through the rounded
        // corners.
        setContentAreaFilled(false);
        setBorderPainted(false);
        setFocusPainted(false);
        setOpaque(false);
        setRolloverEnabled(true);
        setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        if (b.listener != null) {
            addActionListener(b.listener);
        }
    }

    /** Mandanten-/theme-gefüllter Primärbutton, Textfarbe entsprechend Kontrast. */
    public static ClientThemedButton tenantFilled(String text, Dimension size, Font font, Color tenantOrNull) {
        return tenantFilled(text, size, font, tenantOrNull, 8);
    }

    /**
     * The rollover color comes from darkenForPressed on the base with 0.16. fills then derives the
     * pressed color from that rollover color, so pressed is built on hover rather than on the
     * base.
     */
    public static ClientThemedButton tenantFilled(String text, Dimension size, Font font, Color tenantOrNull, int cornerArcPx) {
        Color bg = tenantOrNull != null ? tenantOrNull : Config.getAppButtonThemeColor();
        Color fg = ThemeColorUtils.getTextColorOnBackground(bg);
        Color hover = ThemeColorUtils.darkenForPressed(bg, 0.16f);
        return builder(text)
            .font(font)
            .sizes(size, size, size)
            .cornerArc(cornerArcPx)
            .fills(bg, hover)
            .foreground(fg)
            .build();
    }

    /** Fußleisten-Navigation mit festem hellgrauem Hintergrund. */
    public static ClientThemedButton footerNav(String text, Dimension size, Font font, ActionListener listener) {
        return footerNav(text, size, font, listener, 8);
    }

    public static ClientThemedButton footerNav(String text, Dimension size, Font font, ActionListener listener, int cornerArcPx) {
        Color n = UIConstants.LIGHT_GRAY_BG;
        // A fixed light gray is used for hover instead of a blend, so this rollover color does not
        // follow the configured content background.
        Color h = new Color(228, 228, 230);
        return builder(text)
            .font(font)
            .sizes(size, size, size)
            .cornerArc(cornerArcPx)
            .fills(n, h)
            .foreground(Config.getAppTextColor())
            .stroke(1f, UIConstants.BORDER_GRAY)
            .listener(listener)
            .build();
    }

    /** Outline mit Mandantenfarbe. */
    public static ClientThemedButton outlineTenant(String text, Dimension size, Font font) {
        return outlineTenant(text, size, font, 8);
    }

    public static ClientThemedButton outlineTenant(String text, Dimension size, Font font, int cornerArcPx) {
        // The hover fill is 22 percent of the theme color blended into the canvas. For a white
        // canvas and a theme red of 0, the red channel gives 255 × 0.78 = 198.9, which rounds to
        // 199.
        Color canvas = Config.getAppContentBgColor();
        Color theme = Config.getAppButtonThemeColor();
        return builder(text)
            .font(font)
            .sizes(size, size, size)
            .cornerArc(cornerArcPx)
            .fills(canvas, blend(canvas, theme, 0.22))
            .foreground(DesignTokens.TEXT_PRIMARY)
            .stroke(2f, theme)
            .build();
    }

    /**
     * No cornerArc call here, so the Builder default of 8 pixels applies.
     */
    public static ClientThemedButton outlineDanger(String text, Dimension size, Font font) {
        Color canvas = Config.getAppContentBgColor();
        Color err = DesignTokens.COLOR_ERROR;
        return builder(text)
            .font(font)
            .sizes(size, size, size)
            .fills(canvas, blend(canvas, err, 0.22))
            .foreground(err)
            .stroke(2f, err)
            .build();
    }

    /** Neutraler Dialogbutton (weiß mit Kontur). */
    public static ClientThemedButton dialogNeutral(String text, Dimension size, Font font) {
        // Also relies on the Builder's default corner arc of 8.
        Color w = Color.WHITE;
        Color hover = DesignTokens.TABLE_HEADER_BG_ADMIN;
        return builder(text)
            .font(font)
            .sizes(size, size, size)
            .fills(w, hover)
            .foreground(DesignTokens.TEXT_PRIMARY)
            .stroke(1f, DesignTokens.COLOR_BORDER)
            .build();
    }

    /** Schlichte graue Outline mit minimaler Hintergrundänderung (neutral). */
    public static ClientThemedButton outlineNeutral(String text, Dimension size, Font font) {
        return outlineNeutral(text, size, font, 8);
    }

    public static ClientThemedButton outlineNeutral(String text, Dimension size, Font font, int cornerArcPx) {
        Color canvas = Config.getAppContentBgColor();
        Color hover = blend(canvas, UIConstants.BORDER_GRAY, 0.35);
        return builder(text)
            .font(font)
            .sizes(size, size, size)
            .cornerArc(cornerArcPx)
            .fills(canvas, hover)
            .foreground(DesignTokens.TEXT_PRIMARY)
            .stroke(1f, UIConstants.BORDER_GRAY)
            .build();
    }

    /** Primärbutton mit festem neutral-dunklem Hintergrund. */
    public static ClientThemedButton primaryNeutral(String text, Dimension size, Font font) {
        return primaryNeutral(text, size, font, 8);
    }

    public static ClientThemedButton primaryNeutral(String text, Dimension size, Font font, int cornerArcPx) {
        Color bg = new Color(58, 58, 62);
        Color hover = ThemeColorUtils.darkenForPressed(bg, 0.12f);
        return builder(text)
            .font(font)
            .sizes(size, size, size)
            .cornerArc(cornerArcPx)
            .fills(bg, hover)
            .foreground(ThemeColorUtils.getTextColorOnBackground(bg))
            .build();
    }

    /** Große Abbrechen-Schaltfläche für Kartendialoge. */
    public static ClientThemedButton dialogCardCancel(String text, Font font) {
        Color base = new Color(242, 242, 245);
        Color hover = new Color(232, 232, 238);
        Color border = new Color(158, 158, 168);
        // Height is fixed at 44, and the maximum allows 4 more pixels (48) and a width of 220.
        // This lets a box layout grow the button only slightly.
        int h = 44;
        Dimension pref = new Dimension(152, h);
        return builder(text)
                .font(font)
                .sizes(pref, pref, new Dimension(220, h + 4))
                .fills(base, hover)
                .foreground(new Color(72, 72, 80))
                .stroke(1f, border)
                .build();
    }

    public static ClientThemedButton dialogCardPrimary(String text, Font font) {
        Color bg = Config.getAppButtonThemeColor();
        Color hover = ThemeColorUtils.darkenForPressed(bg, 0.12f);
        int h = 44;
        Dimension min = new Dimension(160, h);
        Dimension pref = new Dimension(320, h);
        // The maximum width of Integer.MAX_VALUE lets a stretching layout widen this button
        // freely, while the height stays between 44 and 48 and the width never drops below 160.
        return builder(text)
                .font(font)
                .sizes(pref, min, new Dimension(Integer.MAX_VALUE, h + 4))
                .fills(bg, hover)
                .foreground(ThemeColorUtils.getTextColorOnBackground(bg))
                .build();
    }

    /** Inline-Variante von {@link #outlineTenant(String, Dimension, Font)}. */
    public static ClientThemedButton inlineOutlineTenant(String text, Dimension size, Font font) {
        // Returns exactly the same button as outlineTenant, including its default corner arc of 8.
        return outlineTenant(text, size, font);
    }

    public static Builder builder(String text) {
        return new Builder(text);
    }

    @Override
    protected void paintComponent(Graphics g) {
        // Draws on a copy of the Graphics so the antialiasing hint and stroke set below do not
        // leak to later painting. The copy is released by dispose at the end.
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        int w = getWidth();
        int h = getHeight();
        Color fill = fillBase;
        // The states are checked in priority order: disabled wins over pressed, and pressed wins
        // over rollover. A disabled button therefore never shows hover or pressed colors.
        if (!getModel().isEnabled()) {
            fill = fillDisabled;
        } else if (getModel().isPressed()) {
            fill = fillPressed;
        } else if (getModel().isRollover()) {
            fill = fillRollover;
        }
        g2.setColor(fill);
        g2.fillRoundRect(0, 0, w, h, cornerArc, cornerArc);
        if (strokeWidth > 0f && strokeColor != null) {
            g2.setStroke(new BasicStroke(strokeWidth));
            g2.setColor(strokeColor);
            // A stroke is centered on its path, so insetting by half the width keeps the whole
            // line inside the component. With width 2 the outline is drawn from 1 to w−1.
            float inset = strokeWidth / 2f;
            g2.draw(new RoundRectangle2D.Float(inset, inset, w - 2 * inset, h - 2 * inset, cornerArc, cornerArc));
        }
        paintIconAndText(g2);
        g2.dispose();
    }

    /**
     * Icon and text are laid out by hand rather than by the look-and-feel. Their combined width
     * (text advance, gap and icon width) is centered horizontally, and the icon is centered
     * vertically.
     */
    private void paintIconAndText(Graphics2D g2) {
        Icon icon = getIcon();
        String text = getText();
        boolean drawText = text != null && !text.isEmpty();
        Font f = getFont();
        g2.setFont(f);
        FontMetrics fm = g2.getFontMetrics(f);
        TextLayout textLayout = null;
        int tw = 0;
        if (drawText) {
            textLayout = new TextLayout(text, f, g2.getFontRenderContext());
            tw = (int) Math.ceil(textLayout.getAdvance());
        }
        int iw = icon != null ? icon.getIconWidth() : 0;
        int ih = icon != null ? icon.getIconHeight() : 0;
        // The icon-text gap only counts when both an icon and non-empty text are present. A
        // text-only or icon-only button is therefore centered on its own width.
        int gap = (icon != null && drawText) ? getIconTextGap() : 0;
        // Puts the text baseline so that ascent and descent are centered vertically. For a height
        // of 44, ascent 14 and descent 4, this gives (44 + 14 − 4) / 2 = 27.
        float baselineY = (getHeight() + fm.getAscent() - fm.getDescent()) / 2f;
        int iy = icon != null ? (getHeight() - ih) / 2 : 0;
        int hPos = getHorizontalTextPosition();
        // Only LEFT and LEADING put the text before the icon; every other position, including
        // JButton's default TRAILING, draws the icon first.
        boolean textLeftOfIcon = hPos == SwingConstants.LEFT || hPos == SwingConstants.LEADING;
        if (textLeftOfIcon) {
            int totalW = (drawText ? tw : 0) + (icon != null && drawText ? gap : 0) + (icon != null ? iw : 0);
            int x = (getWidth() - totalW) / 2;
            if (drawText && textLayout != null) {
                g2.setColor(getForeground());
                textLayout.draw(g2, x, baselineY);
                x += tw + (icon != null ? gap : 0);
            }
            if (icon != null) {
                icon.paintIcon(this, g2, x, iy);
            }
        } else {
            int totalW = (icon != null ? iw : 0) + (icon != null && drawText ? gap : 0) + (drawText ? tw : 0);
            // For a 152-pixel-wide button with an icon 16 wide, gap 4 and text 60 wide, totalW is
            // 80 and drawing starts at x = 36.
            int x = (getWidth() - totalW) / 2;
            if (icon != null) {
                icon.paintIcon(this, g2, x, iy);
                x += iw + (drawText ? gap : 0);
            }
            if (drawText && textLayout != null) {
                g2.setColor(getForeground());
                textLayout.draw(g2, x, baselineY);
            }
        }
    }

    /**
     * Blends linearly from base toward over by fraction t: t = 0 returns base and t = 1 returns
     * over. Each channel is rounded and clamped to 0–255, and the result is always fully opaque.
     */
    private static Color blend(Color base, Color over, double t) {
        int r = (int) Math.round(base.getRed() * (1 - t) + over.getRed() * t);
        int g = (int) Math.round(base.getGreen() * (1 - t) + over.getGreen() * t);
        int b = (int) Math.round(base.getBlue() * (1 - t) + over.getBlue() * t);
        r = Math.min(255, Math.max(0, r));
        g = Math.min(255, Math.max(0, g));
        b = Math.min(255, Math.max(0, b));
        return new Color(r, g, b);
    }

    /**
     * Multiplies each RGB channel by factor and drops alpha. With 0.88, a channel of 200 becomes
     * 176.
     */
    private static Color dim(Color c, double factor) {
        return new Color(
            (int) Math.round(c.getRed() * factor),
            (int) Math.round(c.getGreen() * factor),
            (int) Math.round(c.getBlue() * factor)
        );
    }

    /**
     * Collects the settings for a button. fills must be called before build, because build rejects
     * a missing base or rollover color.
     */
    public static final class Builder {
        private final String text;
        /**
         * The default font is read from Config when the Builder is created, not when build runs.
         */
        private Font font = Config.getAppFont();
        private Dimension pref;
        private Dimension min;
        private Dimension max;
        private int iconTextGap = 4;
        private Color foreground = DesignTokens.TEXT_PRIMARY;
        private Color fillBase;
        private Color fillRollover;
        private Color fillPressed;
        private Color fillDisabled;
        private Color strokeColor;
        private float strokeWidth = 0f;
        private int cornerArc = 8;
        private ActionListener listener;

        private Builder(String text) {
            this.text = text;
        }

        public Builder font(Font f) {
            this.font = f;
            return this;
        }

        public Builder sizes(Dimension preferred, Dimension minimum, Dimension maximum) {
            this.pref = preferred;
            this.min = minimum;
            this.max = maximum;
            return this;
        }

        /**
         * Also derives the pressed color (darkenForPressed on the rollover color with 0.1) and the
         * disabled color (the base dimmed to 88 percent). A later fills call replaces all four.
         */
        public Builder fills(Color base, Color rollover) {
            this.fillBase = base;
            this.fillRollover = rollover;
            this.fillPressed = ThemeColorUtils.darkenForPressed(rollover, 0.1f);
            this.fillDisabled = dim(base, 0.88);
            return this;
        }

        public Builder foreground(Color fg) {
            this.foreground = fg;
            return this;
        }

        public Builder stroke(float width, Color color) {
            this.strokeWidth = width;
            this.strokeColor = color;
            return this;
        }

        public Builder listener(ActionListener l) {
            this.listener = l;
            return this;
        }

        public Builder iconTextGap(int gap) {
            this.iconTextGap = gap;
            return this;
        }

        public Builder cornerArc(int arcPx) {
            // Negative arcs are clamped to 0.
            this.cornerArc = Math.max(0, arcPx);
            return this;
        }

        public ClientThemedButton build() {
            if (fillBase == null || fillRollover == null) {
                throw new IllegalStateException("fillBase/fillRollover required");
            }
            return new ClientThemedButton(this);
        }
    }
}
