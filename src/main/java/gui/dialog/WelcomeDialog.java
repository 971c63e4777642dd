/*
 * Modal first-run welcome dialog with a header, a short welcome text, a card listing three setup
 * steps with drawn checkmarks, and Weiter and Abbrechen buttons. Weiter only disposes the dialog,
 * which lets showWelcomeDialog return true to its caller. Abbrechen and the window close button
 * both ask for confirmation; on yes they call ShutdownManager, and on no the dialog stays open.
 * Colors come from SetupDialogLayout constants, and fonts are derived from Config's application
 * font.
 */
package gui.dialog;

import core.Config;
import core.ShutdownManager;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

import util.SetupDialogLayout;
import util.UIUtils;

/**
 * Willkommens-Dialog für die Cidaris-Erstinstallation.
 * Zeigt einen freundlichen Begrüßungstext und eine kurze Übersicht der
 * Einrichtung. Bei Abbruch wird die gesamte Cidaris-Anwendung beendet.
 */
public class WelcomeDialog extends JDialog {

    /**
     * Height of the fixed-size, non-resizable dialog; the width of 700 is used both here and for
     * the accent bar.
     */
    private static final int DIALOG_HEIGHT = 640;

    private JButton btnContinue;
    private JButton btnCancel;

    public WelcomeDialog(JFrame parent) {
        // Modal, so setVisible in showWelcomeDialog blocks until the dialog is disposed.
        super(parent, "Willkommen bei Cidaris", true);

        setSize(700, DIALOG_HEIGHT);
        // Called after setSize so the dialog is centered using its final 700 by 640 size.
        setLocationRelativeTo(parent);
        setLayout(new BorderLayout());
        setResizable(false);
        getContentPane().setBackground(SetupDialogLayout.BG_COLOR);

        JPanel mainPanel = new JPanel(new BorderLayout());
        mainPanel.setBackground(SetupDialogLayout.BG_COLOR);

        // Header: Akzentleiste + Titel
        JPanel accentBar = SetupDialogLayout.createAccentBar(700);
        mainPanel.add(accentBar, BorderLayout.NORTH);

        JPanel contentWrapper = new JPanel(new BorderLayout());
        contentWrapper.setBackground(SetupDialogLayout.BG_COLOR);

        JPanel headerPanel = SetupDialogLayout.createHeaderPanel(1, 4, "Willkommen bei Cidaris!");
        contentWrapper.add(headerPanel, BorderLayout.NORTH);

        // Mitte: Willkommensnachricht
        JPanel middlePanel = new JPanel();
        middlePanel.setLayout(new BoxLayout(middlePanel, BoxLayout.Y_AXIS));
        middlePanel.setBorder(new EmptyBorder(16, 44, 10, 44));
        middlePanel.setBackground(SetupDialogLayout.BG_COLOR);

        JTextArea welcomeText = new JTextArea(
            "Vielen Dank, dass Sie sich für Cidaris entschieden haben!\n\n" +
            "Cidaris ist eine umfassende Softwarelösung für Mostereien, die Ihnen hilft, " +
            "Ihre Produktionsprozesse zu digitalisieren und zu optimieren."
        );
        // A read-only JTextArea with word wrap serves as a multi-line label that wraps to the
        // panel width.
        welcomeText.setEditable(false);
        welcomeText.setLineWrap(true);
        welcomeText.setWrapStyleWord(true);
        welcomeText.setFont(Config.getAppFont().deriveFont(Font.PLAIN, 13f));
        welcomeText.setForeground(SetupDialogLayout.PRIMARY_TEXT_COLOR);
        welcomeText.setBackground(SetupDialogLayout.BG_COLOR);
        welcomeText.setBorder(new EmptyBorder(0, 0, 12, 0));
        welcomeText.setAlignmentX(Component.LEFT_ALIGNMENT);
        // Caps the height at 100 so the Y-axis BoxLayout cannot stretch the text area vertically.
        welcomeText.setMaximumSize(new Dimension(Integer.MAX_VALUE, 100));

        middlePanel.add(welcomeText);

        // Setup-Komponenten-Card
        JPanel featureCard = createFeatureCard();
        // Every child of middlePanel uses LEFT_ALIGNMENT, because BoxLayout offsets children
        // against each other when their alignments differ.
        featureCard.setAlignmentX(Component.LEFT_ALIGNMENT);
        middlePanel.add(featureCard);

        middlePanel.add(Box.createRigidArea(new Dimension(0, 16)));

        // Info über nächsten Schritt
        JPanel nextStepPanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 0, 0));
        nextStepPanel.setBackground(SetupDialogLayout.BG_COLOR);
        nextStepPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
        // Caps the height at 60 so this row does not absorb the spare vertical space.
        nextStepPanel.setMaximumSize(new Dimension(Integer.MAX_VALUE, 60));

        // HTML lets the label center two lines and set their color and size inline.
        JLabel nextStepLabel = new JLabel(
            "<html><div style='text-align: center; color: #6e7382; font-size: 11px;'>" +
            "Klicken Sie auf <b>Weiter</b>, um mit der Einrichtung fortzufahren.<br>" +
            "Im nächsten Schritt werden Sie die AGB lesen und akzeptieren können." +
            "</div></html>"
        );
        nextStepLabel.setFont(Config.getAppFont().deriveFont(Font.PLAIN, 12f));
        nextStepPanel.add(nextStepLabel);
        middlePanel.add(nextStepPanel);

        contentWrapper.add(middlePanel, BorderLayout.CENTER);

        // Untere Leiste: Buttons
        btnContinue = UIUtils.createStandardAdminButton("Weiter", 150);
        // Weiter records no state; it only closes the dialog so the blocked setVisible call
        // returns.
        btnContinue.addActionListener(e -> dispose());

        btnCancel = UIUtils.createStandardAdminButton("Abbrechen", 150);
        // Same confirmation as the window close handler below, so both ways of leaving behave
        // alike.
        btnCancel.addActionListener(e -> {
            int choice = JOptionPane.showConfirmDialog(
                WelcomeDialog.this,
                "Möchten Sie die Installation wirklich abbrechen?",
                "Installation abbrechen",
                JOptionPane.YES_NO_OPTION,
                JOptionPane.WARNING_MESSAGE
            );
            if (choice == JOptionPane.YES_OPTION) {
                // Only a Yes answer shuts down; No, or closing the confirmation, leaves the
                // welcome dialog open.
                ShutdownManager.getInstance().shutdown();
            }
        });

        JPanel buttonArea = SetupDialogLayout.createButtonArea(btnContinue, btnCancel);
        contentWrapper.add(buttonArea, BorderLayout.SOUTH);

        mainPanel.add(contentWrapper, BorderLayout.CENTER);
        add(mainPanel, BorderLayout.CENTER);

        // Pressing Enter triggers Weiter.
        getRootPane().setDefaultButton(btnContinue);
        // The focus request is deferred to the event queue so it runs after the constructor, once
        // the dialog is being shown.
        SwingUtilities.invokeLater(() -> btnContinue.requestFocusInWindow());

        // JDialog would otherwise hide itself on close; this setting hands the close button to the
        // listener below, which asks for confirmation first.
        setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                int choice = JOptionPane.showConfirmDialog(
                    WelcomeDialog.this,
                    "Möchten Sie die Installation wirklich abbrechen?",
                    "Installation abbrechen",
                    JOptionPane.YES_NO_OPTION,
                    JOptionPane.WARNING_MESSAGE
                );
                if (choice == JOptionPane.YES_OPTION) {
                    ShutdownManager.getInstance().shutdown();
                }
            }
        });
    }

    /**
     * Erstellt die Feature-Card mit den Setup-Komponenten.
     */
    private JPanel createFeatureCard() {
        // The card is set non-opaque below, so super.paintComponent skips the rectangular
        // background and only the rounded shape drawn here shows.
        JPanel card = new JPanel() {
            @Override
            protected void paintComponent(Graphics g) {
                super.paintComponent(g);
                // Draws on a copy so the antialiasing hint, color and stroke do not leak into
                // child painting; the copy is disposed at the end.
                Graphics2D g2d = (Graphics2D) g.create();
                g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                g2d.setColor(SetupDialogLayout.CARD_BG_COLOR);
                g2d.fill(new RoundRectangle2D.Float(0, 0, getWidth(), getHeight(), 12, 12));
                g2d.setColor(SetupDialogLayout.CARD_BORDER_COLOR);
                g2d.setStroke(new BasicStroke(1));
                // The outline uses width and height minus 1 so the one-pixel stroke stays inside
                // the bounds; 12 is the corner arc size.
                g2d.draw(new RoundRectangle2D.Float(0, 0, getWidth() - 1, getHeight() - 1, 12, 12));
                g2d.dispose();
            }
        };
        card.setLayout(new BoxLayout(card, BoxLayout.Y_AXIS));
        card.setBorder(new EmptyBorder(16, 20, 16, 20));
        card.setOpaque(false);
        // Caps the card height at 200 so BoxLayout does not stretch it.
        card.setMaximumSize(new Dimension(Integer.MAX_VALUE, 200));

        // Titel in der Card
        JLabel cardTitle = new JLabel("Die Einrichtung umfasst:");
        cardTitle.setFont(Config.getAppFont().deriveFont(Font.BOLD, 13f));
        cardTitle.setForeground(SetupDialogLayout.LOGO_COLOR);
        cardTitle.setAlignmentX(Component.LEFT_ALIGNMENT);
        card.add(cardTitle);
        card.add(Box.createRigidArea(new Dimension(0, 10)));

        // Features
        card.add(createFeatureRow("AGB lesen und akzeptieren"));
        card.add(Box.createRigidArea(new Dimension(0, 8)));
        card.add(createFeatureRow("Einrichtungsmodus wählen (lokal oder Server)"));
        card.add(Box.createRigidArea(new Dimension(0, 8)));
        card.add(createFeatureRow("Eigenbetrieb erfassen oder mit Server verbinden"));

        return card;
    }

    /**
     * Erstellt eine Feature-Row mit Checkmark-Icon und Text.
     */
    private JPanel createFeatureRow(String text) {
        JPanel row = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 0));
        row.setOpaque(false);
        row.setAlignmentX(Component.LEFT_ALIGNMENT);
        // Caps each row at 24 pixels high inside the Y-axis card.
        row.setMaximumSize(new Dimension(Integer.MAX_VALUE, 24));

        JLabel iconLabel = new JLabel(createCheckmarkIcon(SetupDialogLayout.FEATURE_ICON_COLOR, 16));
        row.add(iconLabel);

        JLabel textLabel = new JLabel(text);
        textLabel.setFont(Config.getAppFont().deriveFont(Font.PLAIN, 13f));
        textLabel.setForeground(SetupDialogLayout.PRIMARY_TEXT_COLOR);
        row.add(textLabel);

        return row;
    }

    /**
     * Erstellt ein Checkmark-Icon.
     */
    private ImageIcon createCheckmarkIcon(Color color, int size) {
        // ARGB keeps every pixel the strokes do not touch transparent.
        BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g2d = img.createGraphics();
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2d.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
        g2d.setColor(color);
        g2d.setStroke(new BasicStroke(2.2f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));

        int pad = 2;
        // For size 16 and pad 2, the first stroke runs from (2,8) to (6,13), and the second from
        // (6,13) to (14,3), which forms the check.
        g2d.drawLine(pad, size / 2, size / 3 + 1, size - pad - 1);
        g2d.drawLine(size / 3 + 1, size - pad - 1, size - pad, pad + 1);
        g2d.dispose();
        return new ImageIcon(img);
    }

    /**
     * Zeigt den Willkommens-Dialog und gibt zurück, ob fortgefahren werden soll.
     * Bei Abbruch wird die gesamte Anwendung beendet (erledigt der Dialog selbst).
     *
     * @param parent Parent-Frame
     * @return true = weiter mit der Einrichtung
     */
    public static boolean showWelcomeDialog(JFrame parent) {
        // setVisible returns only after dispose, and only Weiter disposes the dialog. A confirmed
        // cancel goes to ShutdownManager instead, so this method returns true whenever it returns.
        WelcomeDialog dialog = new WelcomeDialog(parent);
        dialog.setVisible(true);
        return true;
    }
}
