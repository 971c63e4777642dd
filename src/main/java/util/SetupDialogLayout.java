/*
 * Builds the shared Swing pieces for setup and credential dialogs: a thin gradient accent bar, a
 * header and a bottom button strip. The header stacks a numbered step indicator, a fixed logo
 * label, a caller-given subtitle and a short divider. Colours, fonts and spacing are public
 * constants, so callers and the factories draw on the same values. createHeaderPanel calls
 * createStepIndicator, and every factory call returns new panels that the caller places.
 */
package util;

import core.Config;

import gui.DesignTokens;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

/**
 * Shared layout helper for setup and credential dialogs.
 * Provides consistent header, button area, and accent bar.
 */
public final class SetupDialogLayout {

    /**
     * Only static factories and constants live here, so the class is never instantiated.
     */
    private SetupDialogLayout() {
    }

    // ── Layout dimensions ──
    public static final int DIALOG_WIDTH = 700;
    /**
     * Height in pixels of the accent bar's preferred size; its width comes from the caller.
     */
    public static final int ACCENT_BAR_HEIGHT = 5;

    // ── Colors ──
    public static final Color ACCENT_COLOR_START = new Color(24, 95, 165);
    /**
     * The gradient runs left to right, from ACCENT_COLOR_START at the left edge to this colour at
     * the right edge.
     */
    public static final Color ACCENT_COLOR_END = DesignTokens.COLOR_SPECIAL_ACTION;
    public static final Color LOGO_COLOR = new Color(25, 25, 112);
    /**
     * Reached steps and their connectors use the accent start colour; all others use
     * STEP_INACTIVE_COLOR.
     */
    public static final Color STEP_ACTIVE_COLOR = ACCENT_COLOR_START;
    public static final Color STEP_INACTIVE_COLOR = new Color(200, 205, 215);
    public static final Color DIVIDER_COLOR = new Color(230, 235, 242);
    public static final Color PRIMARY_TEXT_COLOR = new Color(55, 55, 75);
    public static final Color BG_COLOR = Color.WHITE;
    public static final Color CARD_BG_COLOR = new Color(248, 250, 253);
    public static final Color CARD_BORDER_COLOR = new Color(225, 230, 240);
    public static final Color FEATURE_ICON_COLOR = ACCENT_COLOR_START;

    // ── Fonts ──
    public static final Font LOGO_FONT = Config.getAppFont().deriveFont(Font.BOLD, 32f);
    /**
     * Both fonts are derived once, when the class loads, so a font that Config returns later does
     * not reach them.
     */
    public static final Font SUBTITLE_FONT = Config.getAppFont().deriveFont(Font.PLAIN, 16f);

    // ── Spacing (zentral für alle Setup-/Credential-Dialoge) ──
    public static final javax.swing.border.EmptyBorder HEADER_PADDING =
        new javax.swing.border.EmptyBorder(20, 40, 10, 40);
    /**
     * Heights in pixels of the rigid gaps between the header's stacked rows, listed from top to
     * bottom.
     */
    public static final int STEP_TO_LOGO_GAP = 14;
    public static final int LOGO_TO_SUBTITLE_GAP = 6;
    public static final int SUBTITLE_TO_DIVIDER_GAP = 12;
    public static final int DIVIDER_MAX_WIDTH = 400;

    /**
     * Creates a gradient accent bar for the top of dialogs.
     */
    public static JPanel createAccentBar(int width) {
        JPanel bar = new JPanel() {
            @Override
            protected void paintComponent(Graphics g) {
                super.paintComponent(g);
                // Paints on a copy of the Graphics so the hint and paint do not carry over to
                // later painting; the copy is disposed at the end.
                Graphics2D g2d = (Graphics2D) g.create();
                g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                // The gradient spans from x 0 to the current width, so it stretches with the bar
                // when a layout resizes it.
                GradientPaint gradient = new GradientPaint(0, 0, ACCENT_COLOR_START,
                        getWidth(), 0, ACCENT_COLOR_END);
                g2d.setPaint(gradient);
                g2d.fillRect(0, 0, getWidth(), getHeight());
                g2d.dispose();
            }
        };
        bar.setPreferredSize(new Dimension(width, ACCENT_BAR_HEIGHT));
        return bar;
    }

    /**
     * Creates the step indicator panel (e.g. "① ② ③").
     */
    public static JPanel createStepIndicator(final int currentStep, final int totalSteps) {
        JPanel panel = new JPanel(new FlowLayout(FlowLayout.CENTER, 8, 0));
        panel.setBackground(BG_COLOR);
        panel.setMaximumSize(new Dimension(300, 30));

        // Steps are numbered from 1. A totalSteps of zero or less gives an empty row, and a
        // currentStep above totalSteps marks every step active.
        for (int i = 1; i <= totalSteps; i++) {
            // Effectively final copy so each circle and connector keeps its own step number when
            // it paints later.
            final int step = i;

            // Step circle as custom-painted label
            JLabel stepCircle = new JLabel(String.valueOf(i)) {
                @Override
                protected void paintComponent(Graphics g) {
                    // Does not call super, so the label's own text drawing is replaced: the filled
                    // circle and the number are both drawn here.
                    Graphics2D g2d = (Graphics2D) g.create();
                    g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                    // Steps up to and including currentStep are filled active; for example,
                    // currentStep 2 of 3 fills circles 1 and 2.
                    g2d.setColor(step <= currentStep ? STEP_ACTIVE_COLOR : STEP_INACTIVE_COLOR);
                    // Subtracting one keeps the oval's right and bottom edge inside the component
                    // bounds.
                    g2d.fillOval(0, 0, getWidth() - 1, getHeight() - 1);
                    g2d.setColor(Color.WHITE);
                    g2d.setFont(Config.getAppFont().deriveFont(Font.BOLD, 11f));
                    FontMetrics fm = g2d.getFontMetrics();
                    String text = String.valueOf(step);
                    // Centres the number. x is half of the width left over beside the text; y =
                    // (height + ascent - descent) / 2, so height 24, ascent 11 and descent 3 give
                    // a baseline at 16.
                    int textX = (getWidth() - fm.stringWidth(text)) / 2;
                    int textY = (getHeight() + fm.getAscent() - fm.getDescent()) / 2;
                    g2d.drawString(text, textX, textY);
                    g2d.dispose();
                }
            };
            // Pinning preferred, minimum and maximum size to 24x24 keeps the circle round whatever
            // space the layout offers.
            stepCircle.setPreferredSize(new Dimension(24, 24));
            stepCircle.setMinimumSize(new Dimension(24, 24));
            stepCircle.setMaximumSize(new Dimension(24, 24));
            panel.add(stepCircle);

            // Connector line
            if (i < totalSteps) {
                // A connector follows every circle but the last, so n steps give n-1 lines; 3
                // steps are 3x24 + 2x30 + six 8 px gaps = 180 px wide.
                JPanel line = new JPanel() {
                    @Override
                    protected void paintComponent(Graphics g) {
                        super.paintComponent(g);
                        Graphics2D g2d = (Graphics2D) g.create();
                        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                        // Strict less-than: the line after step s turns active only once
                        // currentStep is past s, so currentStep 2 of 3 colours the first line but
                        // not the second.
                        g2d.setColor(step < currentStep ? STEP_ACTIVE_COLOR : STEP_INACTIVE_COLOR);
                        g2d.setStroke(new BasicStroke(2));
                        // Drawn at mid-height so it lines up with the centres of the circles,
                        // which are also 24 px tall.
                        g2d.drawLine(0, getHeight() / 2, getWidth(), getHeight() / 2);
                        g2d.dispose();
                    }
                };
                line.setPreferredSize(new Dimension(30, 24));
                // Non-opaque so the white row shows around the 2 px line.
                line.setOpaque(false);
                panel.add(line);
            }
        }

        return panel;
    }

    /**
     * Creates the complete header section with step indicator, logo, subtitle, and divider.
     *
     * @param currentStep current step number (1-based)
     * @param totalSteps  total number of steps
     * @param subtitle    subtitle text
     * @return configured header panel
     */
    public static JPanel createHeaderPanel(int currentStep, int totalSteps, String subtitle) {
        JPanel header = new JPanel();
        header.setLayout(new BoxLayout(header, BoxLayout.Y_AXIS));
        header.setBorder(HEADER_PADDING);
        header.setBackground(BG_COLOR);

        // Step indicator
        JPanel stepPanel = createStepIndicator(currentStep, totalSteps);
        // Every header row is centre-aligned on X, which keeps the rows of the Y_AXIS BoxLayout
        // centred under one another.
        stepPanel.setAlignmentX(Component.CENTER_ALIGNMENT);
        header.add(stepPanel);
        header.add(Box.createRigidArea(new Dimension(0, STEP_TO_LOGO_GAP)));

        // Logo
        JLabel logo = new JLabel("Cidaris");
        logo.setFont(LOGO_FONT);
        logo.setForeground(LOGO_COLOR);
        logo.setAlignmentX(Component.CENTER_ALIGNMENT);
        header.add(logo);
        header.add(Box.createRigidArea(new Dimension(0, LOGO_TO_SUBTITLE_GAP)));

        // Subtitle
        JLabel subtitleLabel = new JLabel(subtitle);
        subtitleLabel.setFont(SUBTITLE_FONT);
        subtitleLabel.setForeground(LOGO_COLOR);
        subtitleLabel.setAlignmentX(Component.CENTER_ALIGNMENT);
        header.add(subtitleLabel);
        header.add(Box.createRigidArea(new Dimension(0, SUBTITLE_TO_DIVIDER_GAP)));

        // Divider
        JSeparator sep = new JSeparator(SwingConstants.HORIZONTAL);
        sep.setForeground(DIVIDER_COLOR);
        // Height 1 and DIVIDER_MAX_WIDTH keep the divider a short, centred rule so it does not
        // widen to the full header width.
        sep.setMaximumSize(new Dimension(DIVIDER_MAX_WIDTH, 1));
        sep.setAlignmentX(Component.CENTER_ALIGNMENT);
        header.add(sep);

        return header;
    }

    /**
     * Creates the button area at the bottom of the dialog.
     *
     * @param primaryButton   the main action button (added first), or null
     * @param secondaryButton the secondary action button (added second), or null
     * @return configured button panel
     */
    public static JPanel createButtonArea(JButton primaryButton, JButton secondaryButton) {
        JPanel area = new JPanel(new BorderLayout());
        area.setBackground(BG_COLOR);
        area.setBorder(new EmptyBorder(6, 40, 22, 40));

        // Divider above buttons
        JSeparator sep = new JSeparator(SwingConstants.HORIZONTAL);
        sep.setForeground(DIVIDER_COLOR);
        // This divider is not capped, so it spans the whole inner width of the area, unlike the
        // header divider.
        area.add(sep, BorderLayout.NORTH);

        // Buttons centered
        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 16, 14));
        buttonPanel.setBackground(BG_COLOR);

        // Either button may be null and is then skipped; with both null the area holds only the
        // divider and an empty row.
        if (primaryButton != null) {
            // Overwrites the caller's button size to 150x36 so both buttons match in size.
            primaryButton.setPreferredSize(new Dimension(150, 36));
            buttonPanel.add(primaryButton);
        }
        if (secondaryButton != null) {
            secondaryButton.setPreferredSize(new Dimension(150, 36));
            buttonPanel.add(secondaryButton);
        }

        area.add(buttonPanel, BorderLayout.CENTER);
        return area;
    }
}
