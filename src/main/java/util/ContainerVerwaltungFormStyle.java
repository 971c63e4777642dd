/*
 * Static helpers that hand out fonts, sizes, borders, labels, panels and grid-bag settings, so the
 * list and edit forms of container management share one look. Each font is derived from
 * Config.getAppFont() at every call, so components created after the app font changes pick up the
 * new font. Every call builds new objects; nothing is cached here.
 */
package util;

import core.Config;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;

/** Shared layout and styling for container management forms (master-list + edit). */
public final class ContainerVerwaltungFormStyle {

    private ContainerVerwaltungFormStyle() {
    }

    public static final int OUTER_PADDING = 10;
    public static final int LIST_SCROLL_WIDTH = 300;
    public static final int LIST_SCROLL_HEIGHT = 400;

    /**
     * Bold 14pt. Both panel border titles also use this font.
     */
    public static Font listTitleFont() {
        return Config.getAppFont().deriveFont(Font.BOLD, 14f);
    }

    public static Font formLabelFont() {
        return Config.getAppFont().deriveFont(Font.PLAIN, 12f);
    }

    /**
     * Same style and size as formLabelFont, but each call derives a separate Font.
     */
    public static Font formFieldFont() {
        return Config.getAppFont().deriveFont(Font.PLAIN, 12f);
    }

    public static Font descriptionFont() {
        return Config.getAppFont().deriveFont(Font.PLAIN, 11f);
    }

    public static Font aktionenButtonFont() {
        return Config.getAppFont().deriveFont(Font.BOLD, 12f);
    }

    public static Dimension aktionenButtonSize() {
        return new Dimension(120, 35);
    }

    /**
     * The result is a 2px gray line with the title at top left in black list-title font, plus 10px
     * inner padding on every side. editPanelBorder builds exactly the same border.
     */
    public static Border listPanelBorder(String title) {
        return BorderFactory.createCompoundBorder(
                BorderFactory.createTitledBorder(
                        BorderFactory.createLineBorder(Color.GRAY, 2),
                        title,
                        TitledBorder.LEFT,
                        TitledBorder.TOP,
                        listTitleFont(),
                        Color.BLACK),
                BorderFactory.createEmptyBorder(10, 10, 10, 10));
    }

    public static Border editPanelBorder(String title) {
        return BorderFactory.createCompoundBorder(
                BorderFactory.createTitledBorder(
                        BorderFactory.createLineBorder(Color.GRAY, 2),
                        title,
                        TitledBorder.LEFT,
                        TitledBorder.TOP,
                        listTitleFont(),
                        Color.BLACK),
                BorderFactory.createEmptyBorder(10, 10, 10, 10));
    }

    /**
     * The 10px empty bottom border keeps the description apart from whatever follows it. The
     * dark-gray 11pt font marks it as secondary text.
     */
    public static JLabel createDescriptionLabel(String text) {
        JLabel l = new JLabel(text);
        l.setFont(descriptionFont());
        l.setForeground(Color.DARK_GRAY);
        l.setBorder(BorderFactory.createEmptyBorder(0, 0, 10, 0));
        return l;
    }

    public static JLabel createFormLabel(String text) {
        JLabel l = new JLabel(text);
        l.setFont(formLabelFont());
        return l;
    }

    /**
     * Mutates the given constraints in place. It sets 5px insets on all sides, west anchor,
     * horizontal fill and weightx 0, and leaves gridx, gridy and widths untouched for the caller
     * to set per cell. With weightx 0, a column gets no extra width unless the caller raises it.
     */
    public static void initFormGridBag(GridBagConstraints gbc) {
        gbc.insets = new Insets(5, 5, 5, 5);
        gbc.anchor = GridBagConstraints.WEST;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.weightx = 0.0;
    }

    /**
     * Left-aligned FlowLayout with 10px horizontal and 5px vertical gaps. The white panel carries
     * a 1px light-gray "Aktionen" titled border and 5px inner padding.
     */
    public static JPanel createAktionenPanel() {
        JPanel p = new JPanel(new FlowLayout(FlowLayout.LEFT, 10, 5));
        p.setBackground(Color.WHITE);
        p.setBorder(
                BorderFactory.createCompoundBorder(
                        BorderFactory.createTitledBorder(
                                BorderFactory.createLineBorder(Color.LIGHT_GRAY, 1),
                                "Aktionen",
                                TitledBorder.LEFT,
                                TitledBorder.TOP,
                                Config.getAppFont().deriveFont(Font.BOLD, 12f),
                                Color.DARK_GRAY),
                        BorderFactory.createEmptyBorder(5, 5, 5, 5)));
        return p;
    }
}
