/*
 * Shows modal Swing dialogs in a shared license-notice style: an icon, a bold header, a centered
 * message or custom component, and a row of uniformly styled buttons. The info, warning, error,
 * confirm, options and custom-content methods all go through showDialog. showDialog builds the
 * dialog, blocks in setVisible until it closes, and returns the clicked button index or -1. The
 * header comes from keywords in the message first, then from the title, then from the dialog type.
 */
package util;

import core.Config;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Window;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextPane;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

/**
 * Gemeinsame Dialoge für Lizenzfunktionen mit einheitlichem Styling.
 */
public final class LicenseDialogUtils {
    
    /**
     * The dialog is at least 540 px wide and 320 px high, and message text is laid out at 440 px
     * width.
     */
    private static final int DIALOG_WIDTH = 540;
    private static final int DIALOG_MIN_HEIGHT = 320;
    private static final int TEXT_WIDTH = 440;
    
    private LicenseDialogUtils() {}
    
    public enum Type {
        INFO, WARNING, ERROR, QUESTION
    }

    /** Einheitlicher Info-Dialog im Lizenzhinweis-Stil mit OK-Button */
    public static void showInfo(Component parent, String title, String message) {
        showSingleAction(parent, title, message, Type.INFO, "OK");
    }

    /** Einheitlicher Warn-Dialog im Lizenzhinweis-Stil mit OK-Button */
    public static void showWarning(Component parent, String title, String message) {
        showSingleAction(parent, title, message, Type.WARNING, "OK");
    }

    /** Einheitlicher Fehler-Dialog im Lizenzhinweis-Stil mit OK-Button */
    public static void showError(Component parent, String title, String message) {
        showSingleAction(parent, title, message, Type.ERROR, "OK");
    }

    /** Einheitlicher Ja/Nein-Rückfragedialog im Lizenzhinweis-Stil */
    public static boolean showConfirm(Component parent, String title, String message) {
        // Index 0 is "Ja" and is also the default button; closing with Escape or the window button
        // returns -1, which counts as no.
        int result = showOptions(parent, title, message, Type.QUESTION, new String[]{"Ja", "Nein"}, 0);
        return result == 0;
    }

    /**
     * Einheitlicher Rückfragedialog mit individuellen Buttons.
     * @return Index des gewählten Buttons, -1 wenn ohne Auswahl geschlossen
     */
    public static int showOptions(Component parent, String title, String message, Type type, String[] options, int defaultIndex) {
        return showDialog(parent, title, message, null, type, options, defaultIndex);
    }

    /**
     * The custom component takes the place of the message text, with a single OK button whose
     * result is ignored.
     */
    public static void showCustomContent(Component parent, String title, JComponent customContent, Type type) {
        showDialog(parent, title, null, customContent, type, new String[]{"OK"}, 0);
    }

    private static void showSingleAction(Component parent, String title, String message, Type type, String actionLabel) {
        showDialog(parent, title, message, null, type, new String[]{actionLabel}, 0);
    }

    private static int showDialog(Component parent, String title, String message, JComponent customContent, Type type, String[] options, int defaultIndex) {
        Window owner = resolveOwner(parent);
        // APPLICATION_MODAL makes setVisible block until dispose, which is what lets showDialog
        // read the result afterwards; a null owner gives an ownerless dialog.
        JDialog dialog = new JDialog(owner, title, Dialog.ModalityType.APPLICATION_MODAL);
        dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        dialog.setResizable(false);
        // Window-decoration hints are set before any content is added, so the component tree is
        // updated while it is still small.
        applyFlatLafWindowHints(dialog);
        if (UIUtils.getAppIconImage() != null) {
            dialog.setIconImage(UIUtils.getAppIconImage());
        }
        
        JPanel mainPanel = new JPanel(new BorderLayout());
        mainPanel.setBackground(Color.WHITE);
        mainPanel.setBorder(BorderFactory.createEmptyBorder(25, 30, 20, 30));
        
        JPanel contentPanel = new JPanel();
        contentPanel.setBackground(Color.WHITE);
        contentPanel.setLayout(new BoxLayout(contentPanel, BoxLayout.Y_AXIS));
        
        JPanel iconPanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 0, 0));
        iconPanel.setBackground(Color.WHITE);
        iconPanel.setAlignmentX(Component.CENTER_ALIGNMENT);
        JLabel iconLabel = new JLabel();
        // The same license icon is used for every Type, which only affects the fallback header; if
        // loading yields null, the label stays empty but keeps its space.
        ImageIcon icon = SvgLoader.loadSvgIcon("/rsc/Icon/svg/license.svg", 48, 48);
        if (icon != null) {
            iconLabel.setIcon(icon);
        }
        iconLabel.setHorizontalAlignment(SwingConstants.CENTER);
        iconPanel.add(iconLabel);
        
        contentPanel.add(iconPanel);
        contentPanel.add(Box.createVerticalStrut(15));
        
        JLabel titleLabel = new JLabel(resolveHeaderText(type, title, message));
        titleLabel.setFont(Config.getAppHeaderFont().deriveFont(Font.BOLD, 18f));
        titleLabel.setAlignmentX(Component.CENTER_ALIGNMENT);
        titleLabel.setHorizontalAlignment(SwingConstants.CENTER);
        contentPanel.add(titleLabel);
        contentPanel.add(Box.createVerticalStrut(16));
        
        if (customContent != null) {
            customContent.setAlignmentX(Component.CENTER_ALIGNMENT);
            contentPanel.add(customContent);
            contentPanel.add(Box.createVerticalStrut(20));
        } else {
            JComponent messageComponent = createCenteredMessageComponent(message);
            contentPanel.add(messageComponent);
            contentPanel.add(Box.createVerticalStrut(24));
        }
        
        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 20, 0));
        buttonPanel.setBackground(Color.WHITE);
        buttonPanel.setAlignmentX(Component.CENTER_ALIGNMENT);
        
        // A one-element array lets the button lambdas write the result; it stays -1 when the
        // dialog is closed without a button.
        int[] result = new int[]{-1};
        JButton defaultButton = null;
        for (int i = 0; i < options.length; i++) {
            JButton button = createReminderStyleButton(options[i]);
            int index = i;
            button.addActionListener(e -> {
                result[0] = index;
                dialog.dispose();
            });
            // A defaultIndex outside the options leaves the dialog without a default button, so
            // Enter triggers nothing.
            if (i == defaultIndex) {
                defaultButton = button;
            }
            buttonPanel.add(button);
        }
        
        contentPanel.add(buttonPanel);
        mainPanel.add(contentPanel, BorderLayout.CENTER);
        dialog.add(mainPanel, BorderLayout.CENTER);
        dialog.pack();
        
        // Sizing after pack enforces minimums, so a packed 500x280 becomes 540x320. With custom
        // content the width grows to the packed width plus 24 and is capped at 640, and the height
        // is kept between 340 and 720. For example, packed 600x700 ends as 624x700, and a packed
        // width of 700 is cut to 640.
        int w = Math.max(DIALOG_WIDTH, dialog.getWidth());
        int h = Math.max(DIALOG_MIN_HEIGHT, dialog.getHeight());
        if (customContent != null) {
            w = Math.min(Math.max(w, dialog.getWidth() + 24), 640);
            h = Math.min(Math.max(h, 340), 720);
        }
        // The outer max restores the 540 px minimum width in every branch.
        dialog.setSize(Math.max(w, DIALOG_WIDTH), h);
        
        if (defaultButton != null) {
            dialog.getRootPane().setDefaultButton(defaultButton);
        }
        installEscapeClose(dialog);
        dialog.setLocationRelativeTo(owner != null ? owner : parent);
        // Blocks here until a button, Escape or the close button disposes the dialog.
        dialog.setVisible(true);
        return result[0];
    }

    private static JComponent createCenteredMessageComponent(String message) {
        JTextPane pane = new JTextPane();
        pane.setEditable(false);
        pane.setFocusable(false);
        pane.setOpaque(false);
        pane.setBorder(BorderFactory.createEmptyBorder(0, 4, 0, 4));
        pane.setFont(Config.getAppTextFont());
        pane.setAlignmentX(Component.CENTER_ALIGNMENT);
        // A null message is shown as empty text rather than failing.
        String text = message != null ? message.trim() : "";
        pane.setText(text);

        StyledDocument doc = pane.getStyledDocument();
        SimpleAttributeSet center = new SimpleAttributeSet();
        StyleConstants.setAlignment(center, StyleConstants.ALIGN_CENTER);
        StyleConstants.setFontFamily(center, Config.getAppTextFont().getFamily());
        StyleConstants.setFontSize(center, Config.getAppTextFont().getSize());
        // Covers at least length 1, so an empty document still receives the centered paragraph
        // style.
        doc.setParagraphAttributes(0, Math.max(doc.getLength(), 1), center, false);

        // Fixing the width with a very large height before asking for the preferred size makes the
        // pane wrap at 440 px and report the wrapped height, which gets 8 px of slack and a 48 px
        // minimum.
        pane.setSize(TEXT_WIDTH, Short.MAX_VALUE);
        Dimension pref = pane.getPreferredSize();
        int height = Math.max(pref.height + 8, 48);
        Dimension size = new Dimension(TEXT_WIDTH, height);
        pane.setPreferredSize(size);
        pane.setMinimumSize(new Dimension(TEXT_WIDTH, 40));
        pane.setMaximumSize(new Dimension(TEXT_WIDTH, Integer.MAX_VALUE));
        return pane;
    }

    /**
     * Gleicher Button-Stil wie im Reminder-Dialog
     */
    private static JButton createReminderStyleButton(String text) {
        JButton button = new JButton(text);
        UIUtils.applyStandardAdminButtonStyle(button, 180);
        return button;
    }
    
    private static String getHeaderText(Type type) {
        return switch (type) {
            case WARNING -> "Lizenzhinweis";
            case ERROR -> "Lizenzproblem";
            case QUESTION -> "Lizenzabfrage";
            default -> "Lizenzinformation";
        };
    }

    /**
     * Keywords in the lower-cased message win over the title; for example "Die Lizenz ist
     * abgelaufen." shows "Lizenz abgelaufen" even when a title is given. Custom-content dialogs
     * pass a null message and go straight to the title.
     */
    private static String resolveHeaderText(Type type, String dialogTitle, String message) {
        String msg = message != null ? message.toLowerCase() : "";
        if (msg.contains("abgelaufen")) {
            return "Lizenz abgelaufen";
        }
        if (msg.contains("ungültig") || msg.contains("ungueltig")) {
            return "Lizenz ungültig";
        }
        if (msg.contains("nicht gefunden")) {
            return "Lizenz nicht gefunden";
        }
        if (dialogTitle != null && !dialogTitle.trim().isEmpty()) {
            return dialogTitle;
        }
        return getHeaderText(type);
    }

    /**
     * A non-window parent is resolved to its window ancestor, which is null when the parent is not
     * inside a window.
     */
    private static Window resolveOwner(Component parent) {
        if (parent == null) {
            return null;
        }
        if (parent instanceof Window) {
            return (Window) parent;
        }
        return SwingUtilities.getWindowAncestor(parent);
    }

    /**
     * Escape works anywhere in the focused window and disposes without setting a result, so the
     * caller receives -1.
     */
    private static void installEscapeClose(JDialog dialog) {
        dialog.getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
                .put(KeyStroke.getKeyStroke("ESCAPE"), "close");
        dialog.getRootPane().getActionMap().put("close", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                dialog.dispose();
            }
        });
    }

    /**
     * These root-pane client properties are read by FlatLaf; updateComponentTreeUI reapplies the
     * look and feel so the custom title bar with icon and title takes effect.
     */
    private static void applyFlatLafWindowHints(JDialog dialog) {
        dialog.getRootPane().putClientProperty("JRootPane.useWindowDecorations", Boolean.TRUE);
        dialog.getRootPane().putClientProperty("JRootPane.titleBarShowIcon", Boolean.TRUE);
        dialog.getRootPane().putClientProperty("JRootPane.titleBarShowTitle", Boolean.TRUE);
        SwingUtilities.updateComponentTreeUI(dialog);
    }
}
