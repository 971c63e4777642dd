/*
 * Builds Stammdaten edit and add dialogs from three parts: a header, a vertically stacked body
 * inside a scroll pane, and a button footer. Callers fill a body from createBody with addStacked,
 * addRow, addGap and the ERP sections, create the buttons, and then call installShell last.
 * installShell assembles the dialog and sizes it in two pack passes: first to fix the width, then
 * to measure the body height at that width. It then centers the dialog. Most field helpers cap the
 * maximum height of each block so that vertical BoxLayouts do not stretch form rows to fill spare
 * space.
 */
package gui.util;

import core.Config;

import gui.DesignTokens;
import gui.panel.erptansfer.ErpTransferStammdatenPanel;
import gui.panel.erptansfer.ErpTransferStammdatenSummaryCard;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

import util.UIUtils;

/**
 * Standard-Layout für Stammdaten-{@code JDialog}s (EDIT/ADD):
 * Header · scrollbarer Body · Footer mit rechtsbündigen Buttons.
 *
 * <p><b>Layout-Regeln:</b> Dialog-Breite mindestens {@value #DIALOG_WIDTH}px.
 * Größere Mindesthöhe nur wenn {@code hasErp == true}. Kleine Labels 12pt,
 * Felder 13pt. Flächen in {@link DesignTokens#BG_SURFACE}.
 *
 * <p>Wiederverwendung: {@link #installShell}, {@link #fieldsColumn}, {@link #iconAndFieldsRow},
 * {@link #createBody}, {@link #wrapBody}.
 */
public final class StammdatenBearbeitenDialogLayout {

    /** Standard-Breite aller Stammdaten-Bearbeiten-Dialoge. */
    public static final int DIALOG_WIDTH = 520;

    /** Mindesthöhe ohne ERP-Panel. */
    public static final int MIN_HEIGHT_PLAIN = 440;

    /** Mindesthöhe mit ERP-Panel. */
    public static final int MIN_HEIGHT_WITH_ERP = 560;

    /** Vertikaler Abstand zwischen Feld-Blöcken / Formular-Zeilen. */
    public static final int FIELD_GAP = 10;

    /** Horizontaler Abstand zwischen Spalten innerhalb einer Formular-Zeile. */
    public static final int COL_GAP = 8;

    /**
     * Screen margin handed to fitAndCenterDialog.
     */
    private static final int SCREEN_MARGIN = 40;

    /**
     * Extra pixels added to the measured shell height.
     */
    private static final int SHELL_HEIGHT_PAD = 48;

    private StammdatenBearbeitenDialogLayout() {
    }

    /** Header-Leiste mit vergrößertem Dialog-Titel. */
    public static JPanel createHeader(String title) {
        JPanel header = new JPanel(new BorderLayout());
        header.setBackground(DesignTokens.BG_SURFACE);
        // A one-pixel line under the header, plus 14/18/10/18 padding.
        header.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createMatteBorder(0, 0, 1, 0, DesignTokens.COLOR_BORDER),
                BorderFactory.createEmptyBorder(14, 18, 10, 18)));
        JLabel titleLabel = new JLabel(title != null ? title : "");
        titleLabel.setFont(Config.getAppFont().deriveFont(Font.BOLD, 14.0F));
        titleLabel.setForeground(DesignTokens.TEXT_PRIMARY);
        header.add(titleLabel, BorderLayout.WEST);
        return header;
    }

    /** Body-Container (vertikal gestapelt). Breite wird von der Dialog-Hülle vorgegeben. */
    public static JPanel createBody() {
        JPanel body = new JPanel();
        // Children of a vertical BoxLayout are aligned by their alignmentX, so the helpers below
        // set LEFT_ALIGNMENT on everything they add.
        body.setLayout(new javax.swing.BoxLayout(body, javax.swing.BoxLayout.Y_AXIS));
        body.setOpaque(true);
        body.setBackground(DesignTokens.BG_SURFACE);
        // The 18px on the left and right add up to the 36px that installShell and
        // preferredShellWidth account for.
        body.setBorder(BorderFactory.createEmptyBorder(14, 18, 14, 18));
        return body;
    }

    /** Scrollbarer Body für lange Stammdaten-Formulare. */
    public static JScrollPane wrapBody(JPanel body) {
        // Horizontal scrolling is disabled, so the body is laid out to the dialog width and only
        // vertical overflow scrolls; the unit increment is 16px.
        JScrollPane scroll = new JScrollPane(body);
        scroll.setBorder(BorderFactory.createEmptyBorder());
        scroll.getVerticalScrollBar().setUnitIncrement(16);
        scroll.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        scroll.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
        scroll.getViewport().setBackground(DesignTokens.BG_SURFACE);
        return scroll;
    }

    /** Rechtsbündiger Footer mit Abbrechen links neben Speichern. */
    public static JPanel createFooter(JButton btnAbbrechen, JButton btnSpeichern) {
        // Abbrechen is added first, so in a right-aligned FlowLayout it sits left of Speichern;
        // null buttons are left out.
        JPanel footer = new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 0));
        UIUtils.applyStandardAdminDialogFooterStyle(footer);
        if (btnAbbrechen != null) {
            footer.add(btnAbbrechen);
        }
        if (btnSpeichern != null) {
            footer.add(btnSpeichern);
        }
        return footer;
    }

    public static JButton createCancelButton(Runnable onCancel) {
        // Both footer buttons share the width of 120.
        JButton btn = UIUtils.createCancelButton("Abbrechen", 120);
        if (onCancel != null) {
            btn.addActionListener(e -> onCancel.run());
        }
        return btn;
    }

    public static JButton createSaveButton(Runnable onSave) {
        JButton btn = UIUtils.createSaveButton(120);
        if (onSave != null) {
            btn.addActionListener(e -> onSave.run());
        }
        return btn;
    }

    /** Leerzeile zwischen Feld-Blöcken. */
    public static void addGap(JPanel body) {
        if (body != null) {
            // Adds a strut of FIELD_GAP (10px); a null body is ignored, as in the other add
            // helpers.
            body.add(Box.createVerticalStrut(FIELD_GAP));
        }
    }

    /**
     * Einzeiliges Feld: Label oben, darunter volle Breite der Formular-Spalte.
     */
    public static void addStacked(JPanel body, String label, JComponent field) {
        if (body == null) {
            return;
        }
        body.add(stacked(label, field));
    }

    /** ERP-Sektion mit Abstand darüber. */
    public static void addErpSection(JPanel body, ErpTransferStammdatenPanel erp) {
        if (body == null || erp == null) {
            return;
        }
        addGap(body);
        erp.setAlignmentX(Component.LEFT_ALIGNMENT);
        // An unbounded maximum lets BoxLayout grow the ERP panel in both directions instead of
        // holding it at its preferred size.
        erp.setMaximumSize(new Dimension(
                Integer.MAX_VALUE,
                Integer.MAX_VALUE));
        body.add(erp);
    }

    /** ERP-Zusammenfassung mit Abstand darüber. */
    public static void addErpSummarySection(JPanel body, ErpTransferStammdatenSummaryCard card) {
        if (body == null || card == null) {
            return;
        }
        addGap(body);
        // The card keeps its own maximum size, unlike the ERP panel.
        card.setAlignmentX(Component.LEFT_ALIGNMENT);
        body.add(card);
    }

    /**
     * Zeile mit linkem Icon-Stack (fest) und rechter Spaltengruppe (Formularfelder).
     */
    public static JPanel iconAndFieldsRow(JPanel iconStacked, JPanel fieldsColumn) {
        JPanel row = new JPanel();
        // Top alignment makes the icon and the fields start at the same height; the 16px strut
        // appears only when there is an icon, and the trailing glue takes up any remaining width.
        row.setLayout(new javax.swing.BoxLayout(row, javax.swing.BoxLayout.X_AXIS));
        row.setOpaque(false);
        row.setAlignmentX(Component.LEFT_ALIGNMENT);
        if (iconStacked != null) {
            iconStacked.setAlignmentY(Component.TOP_ALIGNMENT);
            row.add(iconStacked);
            row.add(Box.createHorizontalStrut(16));
        }
        if (fieldsColumn != null) {
            fieldsColumn.setAlignmentY(Component.TOP_ALIGNMENT);
            fieldsColumn.setAlignmentX(Component.LEFT_ALIGNMENT);
            row.add(fieldsColumn);
        }
        row.add(Box.createHorizontalGlue());
        return row;
    }

    /** Vertikale Spalte für Formular-Felder (volle Restbreite). */
    public static JPanel fieldsColumn(JPanel... stackedFields) {
        JPanel col = new JPanel();
        col.setLayout(new javax.swing.BoxLayout(col, javax.swing.BoxLayout.Y_AXIS));
        col.setOpaque(false);
        col.setAlignmentX(Component.LEFT_ALIGNMENT);
        if (stackedFields != null) {
            // Each field is capped at its preferred height plus 4px. Whether a gap follows depends
            // on the array position, so with {a, null} a gap still comes after a.
            for (int i = 0; i < stackedFields.length; i++) {
                JPanel f = stackedFields[i];
                if (f == null) {
                    continue;
                }
                f.setAlignmentX(Component.LEFT_ALIGNMENT);
                f.setMaximumSize(new Dimension(Integer.MAX_VALUE,
                        f.getPreferredSize().height + 4));
                col.add(f);
                if (i < stackedFields.length - 1) {
                    col.add(Box.createVerticalStrut(FIELD_GAP));
                }
            }
        }
        return col;
    }

    /** Kleines Label über dem Feld. */
    public static JPanel stacked(String label, JComponent component) {
        JPanel p = new JPanel();
        p.setLayout(new javax.swing.BoxLayout(p, javax.swing.BoxLayout.Y_AXIS));
        p.setOpaque(false);
        p.setAlignmentX(Component.LEFT_ALIGNMENT);
        // The label is added even when the component is null.
        JLabel lbl = fieldLabel(label);
        lbl.setAlignmentX(Component.LEFT_ALIGNMENT);
        if (component != null) {
            styleControl(component);
            component.setAlignmentX(Component.LEFT_ALIGNMENT);
            // Controls are at least 32px tall: a preferred height of 24 gives a maximum of 32, and
            // 40 gives 40. An ERP panel stays unbounded.
            int h = Math.max(32, component.getPreferredSize().height);
            if (component instanceof ErpTransferStammdatenPanel) {
                component.setMaximumSize(new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE));
            } else {
                component.setMaximumSize(new Dimension(Integer.MAX_VALUE, h));
            }
        }
        p.add(lbl);
        p.add(Box.createVerticalStrut(4));
        if (component != null) {
            p.add(component);
        }
        return p;
    }

    /** Horizontale Formular-Zeile mit gleich breiten Spalten. */
    public static JPanel row(JPanel... stackedFields) {
        // A null or empty argument gives a bare JPanel with no alignment or height cap.
        int cols = stackedFields != null ? stackedFields.length : 0;
        if (cols <= 0) {
            return new JPanel();
        }
        // With one row set, GridLayout ignores the column count and makes one equal-width column
        // per added component, so null entries do not leave empty cells.
        JPanel row = new JPanel(new GridLayout(1, cols, COL_GAP, 0));
        row.setOpaque(false);
        row.setAlignmentX(Component.LEFT_ALIGNMENT);
        // The row is capped at its tallest field plus 4px, with 32 as the lowest base, so two
        // fields of 28 and 50 give 54.
        int maxH = 32;
        for (JPanel f : stackedFields) {
            if (f != null) {
                maxH = Math.max(maxH, f.getPreferredSize().height);
                row.add(f);
            }
        }
        row.setMaximumSize(new Dimension(Integer.MAX_VALUE, maxH + 4));
        return row;
    }

    /** Fügt dem Body eine horizontale Formular-Zeile mit gleich breiten Spalten hinzu. */
    public static void addRow(JPanel body, JPanel... stackedFields) {
        if (body == null) {
            return;
        }
        body.add(row(stackedFields));
    }

    public static JLabel fieldLabel(String text) {
        JLabel label = new JLabel(text != null ? text : "");
        // A small 12pt label in secondary color, with 4px of space on the right.
        label.setFont(Config.getAppFont().deriveFont(Font.PLAIN, 12.0F));
        label.setForeground(DesignTokens.TEXT_SECONDARY);
        label.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 4));
        return label;
    }

    public static void styleControl(JComponent component) {
        if (component == null) {
            return;
        }
        // Only text fields and combo boxes get the 13pt field font; other components keep their
        // own font.
        if (component instanceof javax.swing.JTextField || component instanceof javax.swing.JComboBox<?>) {
            component.setFont(Config.getAppFont().deriveFont(Font.PLAIN, 13.0F));
        }
    }

    public static javax.swing.JTextField textField() {
        javax.swing.JTextField tf = new javax.swing.JTextField();
        styleControl(tf);
        return tf;
    }

    /**
     * Setzt Header, Body im Scrollbereich und Footer mit Standard-Dialogbreite um.
     *
     * @param title       Text links im Header
     * @param body        Inhalt (darf {@code null} sein)
     * @param hasErp      true für die größere Mindesthöhe mit ERP-Bereich
     */
    public static void installShell(JDialog dialog, String title, JPanel body,
                                    JButton btnAbbrechen, JButton btnSpeichern,
                                    Component relativeTo, boolean hasErp) {
        if (dialog == null) {
            return;
        }
        dialog.getContentPane().setBackground(DesignTokens.BG_SURFACE);
        // This replaces the dialog layout; the add calls that follow go to the content pane.
        dialog.setLayout(new BorderLayout());

        JPanel header = createHeader(title);
        // With no body, an empty standard body is used, so the sizing below always has a panel to
        // measure.
        JPanel bodyPanel = body != null ? body : createBody();
        JScrollPane scroll = wrapBody(bodyPanel);
        JPanel footer = createFooter(btnAbbrechen, btnSpeichern);

        dialog.add(header, BorderLayout.NORTH);
        dialog.add(scroll, BorderLayout.CENTER);
        dialog.add(footer, BorderLayout.SOUTH);

        int minH = hasErp ? MIN_HEIGHT_WITH_ERP : MIN_HEIGHT_PLAIN;
        // The width is at least 520 and otherwise the body width plus 36: a body preferring 600px
        // gives a width of 636.
        int contentW = Math.max(DIALOG_WIDTH, preferredShellWidth(bodyPanel));
        dialog.setPreferredSize(new Dimension(contentW, minH));
        dialog.pack();

        // The body is fixed at the width it will actually get, with a very large height, so its
        // preferred height reflects any wrapping at that width before the scroll pane is sized to
        // it.
        bodyPanel.setSize(contentW - 36, Short.MAX_VALUE);
        bodyPanel.invalidate();
        bodyPanel.validate();
        Dimension bodyPref = bodyPanel.getPreferredSize();
        scroll.getViewport().setPreferredSize(new Dimension(Math.max(bodyPref.width, contentW - 36), bodyPref.height));
        scroll.setPreferredSize(new Dimension(contentW - 16, bodyPref.height));
        dialog.invalidate();
        dialog.pack();

        // The height is the larger of the minimum and the measured sum. For example, header 40 +
        // body 300 + footer 50 + insets 30 + 48 gives 468, which beats 440.
        int contentH = Math.max(minH, preferredShellHeight(dialog, header, bodyPanel, footer, scroll));
        contentH = Math.max(contentH, dialog.getPreferredSize().height);
        // min(minH, 400) is always 400 here, so the user can shrink the dialog to 480x400 whether
        // or not ERP is present.
        dialog.setMinimumSize(new Dimension(DIALOG_WIDTH - 40, Math.min(minH, MIN_HEIGHT_PLAIN - 40)));
        dialog.setPreferredSize(new Dimension(contentW, contentH));
        dialog.setSize(contentW, contentH);

        // Runs after the final setSize, so fitting and centering work from the computed size.
        UIUtils.fitAndCenterDialog(dialog, relativeTo, SCREEN_MARGIN);

        Image icon = UIUtils.getAppIconImage();
        if (icon != null) {
            dialog.setIconImage(icon);
        }
    }

    private static int preferredShellWidth(JPanel body) {
        if (body == null) {
            return DIALOG_WIDTH;
        }
        // The 36 covers the body's left and right padding: a body preferring 500px gives 536.
        return Math.max(DIALOG_WIDTH, body.getPreferredSize().width + 36);
    }

    private static int preferredShellHeight(JDialog dialog, JPanel header, JPanel body,
                                            JPanel footer, JScrollPane scroll) {
        int h = 0;
        if (header != null) {
            h += header.getPreferredSize().height;
        }
        if (body != null) {
            // Invalidated so the preferred height is computed again after the width change in
            // installShell.
            body.invalidate();
            h += body.getPreferredSize().height;
        }
        if (footer != null) {
            h += footer.getPreferredSize().height;
        }
        if (scroll != null) {
            Insets scrollInsets = scroll.getInsets();
            if (scrollInsets != null) {
                h += scrollInsets.top + scrollInsets.bottom;
            }
            Insets viewportInsets = scroll.getViewport().getInsets();
            if (viewportInsets != null) {
                h += viewportInsets.top + viewportInsets.bottom;
            }
        }
        Insets insets = dialog.getInsets();
        if (insets != null) {
            h += insets.top + insets.bottom;
        }
        // The sum of header, body, footer, scroll and viewport insets and dialog insets, plus
        // SHELL_HEIGHT_PAD.
        return h + SHELL_HEIGHT_PAD;
    }
}
