/*
 * Shows a modal window listing the notifications currently held by the NotificationService
 * singleton as colored cards, sorted so errors come first, then warnings, then infos. The
 * constructor builds the content through buildUI and then sizes and centers the window. buildUI
 * reads the service's list, fills the header with a per-severity count summary, and fills the
 * scrollable center with one card per notification from createNotificationCard, or with a single
 * success panel when the list is empty. The refresh button reloads the service on a worker thread
 * and then rebuilds the whole content pane on the event thread.
 */
package gui.dialog;

import core.Config;

import gui.UIConstants;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Window;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import service.NotificationService;

import util.SvgLoader;
import util.UIUtils;

/**
 * Zentralisierte Service-Benachrichtigungen — zeigt alle gesammelten Warnungen,
 * Infos und Fehler aus allen Diensten an.
 */
public class NotificationDialog extends JDialog {

    // Farben für verschiedene Schweregrade
    private static final Color BG_SUCCESS  = new Color(232, 245, 233);
    /**
     * Each background pairs with the border color of the same severity below; the success pair is
     * used only for the empty-state panel.
     */
    private static final Color BG_WARNING  = new Color(255, 248, 225);
    private static final Color BG_ERROR    = new Color(255, 235, 238);
    private static final Color BG_INFO     = new Color(227, 242, 253);
    /**
     * Border colors also fill the severity badge and, darkened, color the source label on each
     * card.
     */
    private static final Color BORDER_WARNING = new Color(255, 193, 7);
    private static final Color BORDER_ERROR   = new Color(244, 67, 54);
    private static final Color BORDER_INFO    = new Color(33, 150, 243);
    private static final Color BORDER_SUCCESS = new Color(76, 175, 80);

    /**
     * buildUI must run before pack so the preferred sizes exist; the packed size is then clamped,
     * e.g. a packed height of 700 becomes 550 while the width stays as packed.
     */
    public NotificationDialog(Window owner) {
        super(owner, "Service-Benachrichtigungen", Dialog.ModalityType.APPLICATION_MODAL);
        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        buildUI();
        setMinimumSize(new Dimension(520, 300));
        pack();
        int maxHeight = 550;
        if (getHeight() > maxHeight) {
            setSize(getWidth(), maxHeight);
        }
        if (getWidth() < 520) {
            setSize(520, getHeight());
        }
        setLocationRelativeTo(owner);
    }

    /**
     * Adds header (NORTH), scrollable content (CENTER) and button bar (SOUTH) to the BorderLayout;
     * because refresh clears the content pane and calls this again, every call must add all three
     * regions afresh.
     */
    private void buildUI() {
        setLayout(new BorderLayout());
        List<NotificationService.Notification> notifications =
            NotificationService.getInstance().getNotifications();

        // ---- Header ----
        JPanel headerPanel = new JPanel(new BorderLayout());
        headerPanel.setBorder(BorderFactory.createEmptyBorder(15, 20, 10, 20));
        headerPanel.setBackground(Color.WHITE);

        JLabel titleLabel = new JLabel("Service-Benachrichtigungen");
        titleLabel.setFont(Config.getAppFont().deriveFont(Font.BOLD, 16f));
        titleLabel.setForeground(UIConstants.TEXT_COLOR);
        headerPanel.add(titleLabel, BorderLayout.WEST);

        // The summary is built only when notifications exist; the empty case shows the success
        // panel instead.
        if (!notifications.isEmpty()) {
            int warnings = 0, errors = 0, infos = 0;
            for (NotificationService.Notification n : notifications) {
                switch (n.getSeverity()) {
                    case ERROR: errors++; break;
                    case WARNING: warnings++; break;
                    case INFO: infos++; break;
                }
            }
            // Parts are joined with a middle dot, e.g. 2 errors, 1 warning and 3 infos give "2
            // Fehler · 1 Warnung · 3 Infos"; "Fehler" has no plural suffix, warnings and infos add
            // "en" and "s" only above 1.
            StringBuilder summary = new StringBuilder();
            if (errors > 0) summary.append(errors).append(" Fehler");
            if (warnings > 0) {
                if (summary.length() > 0) summary.append(" \u00b7 ");
                summary.append(warnings).append(" Warnung").append(warnings > 1 ? "en" : "");
            }
            if (infos > 0) {
                if (summary.length() > 0) summary.append(" \u00b7 ");
                summary.append(infos).append(" Info").append(infos > 1 ? "s" : "");
            }
            JLabel summaryLabel = new JLabel(summary.toString());
            summaryLabel.setFont(Config.getAppFont().deriveFont(Font.PLAIN, 11f));
            summaryLabel.setForeground(new Color(120, 120, 120));
            headerPanel.add(summaryLabel, BorderLayout.EAST);
        }

        add(headerPanel, BorderLayout.NORTH);

        // ---- Content ----
        JPanel contentPanel = new JPanel();
        contentPanel.setLayout(new BoxLayout(contentPanel, BoxLayout.Y_AXIS));
        contentPanel.setBackground(Color.WHITE);
        contentPanel.setBorder(BorderFactory.createEmptyBorder(5, 20, 15, 20));

        if (notifications.isEmpty()) {
            // Keine Benachrichtigungen — Erfolgsansicht
            JPanel emptyPanel = new JPanel(new BorderLayout());
            emptyPanel.setBackground(BG_SUCCESS);
            emptyPanel.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(BORDER_SUCCESS, 1),
                BorderFactory.createEmptyBorder(20, 20, 20, 20)));

            ImageIcon checkIcon = SvgLoader.loadSvgIcon("/rsc/Icon/svg/check.svg", 24, 24);
            JLabel iconLabel = new JLabel(checkIcon);
            emptyPanel.add(iconLabel, BorderLayout.WEST);

            JLabel msgLabel = new JLabel("<html><b>Alle Dienste in Ordnung</b>"
                + "<br><span style='color:#666'>Keine Warnungen oder Hinweise vorhanden.</span></html>");
            msgLabel.setFont(Config.getAppFont().deriveFont(Font.PLAIN, 13f));
            msgLabel.setBorder(BorderFactory.createEmptyBorder(0, 12, 0, 0));
            emptyPanel.add(msgLabel, BorderLayout.CENTER);

            // Pinning the maximum height to the preferred height keeps the vertical BoxLayout from
            // stretching this panel to fill the viewport.
            emptyPanel.setMaximumSize(new Dimension(Integer.MAX_VALUE,
                emptyPanel.getPreferredSize().height));
            contentPanel.add(emptyPanel);
        } else {
            // Nach Priorität sortieren: ERROR > WARNING > INFO
            notifications.sort((a, b) -> {
                // severityOrder maps ERROR to 0, WARNING to 1 and INFO to 2, so ascending
                // comparison puts errors first; List.sort is stable, so notifications of equal
                // severity keep the order the service returned.
                int oa = severityOrder(a.getSeverity());
                int ob = severityOrder(b.getSeverity());
                return Integer.compare(oa, ob);
            });

            for (int i = 0; i < notifications.size(); i++) {
                // The spacer goes only between cards, so three cards get two 8 px gaps and none
                // above the first.
                if (i > 0) contentPanel.add(Box.createVerticalStrut(8));
                contentPanel.add(createNotificationCard(notifications.get(i)));
            }
        }

        // ScrollPane
        JScrollPane scrollPane = new JScrollPane(contentPanel);
        // Without a horizontal scrollbar the cards are laid out to the viewport width; the unit
        // increment makes each wheel or arrow step scroll 16 px.
        scrollPane.setBorder(null);
        scrollPane.getVerticalScrollBar().setUnitIncrement(16);
        scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        add(scrollPane, BorderLayout.CENTER);

        // ---- Button-Leiste ----
        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 0));
        UIUtils.applyStandardAdminDialogFooterStyle(buttonPanel);

        // Aktualisieren-Button
        ImageIcon refreshIcon = SvgLoader.loadSvgIcon("/rsc/Icon/svg/refresh.svg", 16, 16);
        JButton refreshButton = UIUtils.createStandardAdminButton("Aktualisieren", 140);
        if (refreshIcon != null) {
            refreshButton.setIcon(refreshIcon);
            refreshButton.setIconTextGap(10);
        }
        // The button is disabled and relabeled at once, and the service refresh runs on a separate
        // thread so the event thread stays responsive while it works.
        refreshButton.addActionListener(e -> {
            refreshButton.setEnabled(false);
            refreshButton.setText("Prüfe...");
            new Thread(() -> {
                try {
                    NotificationService.getInstance().refresh();
                    // The rebuild is posted with invokeLater because Swing components may only be
                    // changed on the event dispatch thread.
                    SwingUtilities.invokeLater(() -> {
                        // Dialog neu aufbauen
                        getContentPane().removeAll();
                        buildUI();
                        revalidate();
                        repaint();
                    });
                } finally {
                    // Running in finally queues the re-enable whether or not refresh throws; if it
                    // throws, no rebuild is queued and the old content stays.
                    SwingUtilities.invokeLater(() -> refreshButton.setEnabled(true));
                }
            }).start();
        });
        buttonPanel.add(refreshButton);

        JButton closeButton = UIUtils.createStandardAdminButton("Schliessen", 120);
        UIUtils.applyCloseIcon(closeButton);
        closeButton.addActionListener(e -> dispose());
        buttonPanel.add(closeButton);

        add(buttonPanel, BorderLayout.SOUTH);
    }

    /**
     * Erstellt eine Karte für eine Benachrichtigung.
     */
    private JPanel createNotificationCard(NotificationService.Notification notification) {
        Color bgColor;
        Color borderColor;
        String severityText;

        // The default branch handles INFO and any other severity alike, so any severity other than
        // ERROR or WARNING gets the info colors and label.
        switch (notification.getSeverity()) {
            case ERROR:
                bgColor = BG_ERROR;
                borderColor = BORDER_ERROR;
                severityText = "FEHLER";
                break;
            case WARNING:
                bgColor = BG_WARNING;
                borderColor = BORDER_WARNING;
                severityText = "WARNUNG";
                break;
            default:
                bgColor = BG_INFO;
                borderColor = BORDER_INFO;
                severityText = "INFO";
                break;
        }

        JPanel card = new JPanel(new BorderLayout(10, 0));
        card.setBackground(bgColor);
        card.setBorder(BorderFactory.createCompoundBorder(
            BorderFactory.createLineBorder(borderColor, 1),
            BorderFactory.createEmptyBorder(12, 14, 12, 14)));

        // Icon (links)
        ImageIcon icon = SvgLoader.loadSvgIcon(notification.getIconPath(), 22, 22);
        // When the icon cannot be loaded the card has no WEST component and the text starts at the
        // left padding.
        if (icon != null) {
            JLabel iconLabel = new JLabel(icon);
            iconLabel.setVerticalAlignment(SwingConstants.TOP);
            iconLabel.setBorder(BorderFactory.createEmptyBorder(2, 0, 0, 0));
            card.add(iconLabel, BorderLayout.WEST);
        }

        // Text-Bereich (Mitte)
        JPanel textPanel = new JPanel();
        textPanel.setLayout(new BoxLayout(textPanel, BoxLayout.Y_AXIS));
        textPanel.setOpaque(false);

        // Quelle + Schweregrad-Badge
        JPanel topRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        topRow.setOpaque(false);

        JLabel sourceLabel = new JLabel(notification.getSource());
        sourceLabel.setFont(Config.getAppFont().deriveFont(Font.BOLD, 10f));
        sourceLabel.setForeground(borderColor.darker());
        topRow.add(sourceLabel);

        topRow.add(Box.createHorizontalStrut(8));

        // Schweregrad-Badge
        JLabel sevLabel = new JLabel(severityText);
        sevLabel.setFont(Config.getAppFont().deriveFont(Font.BOLD, 9f));
        sevLabel.setForeground(Color.WHITE);
        sevLabel.setOpaque(true);
        sevLabel.setBackground(borderColor);
        sevLabel.setBorder(BorderFactory.createEmptyBorder(1, 5, 1, 5));
        topRow.add(sevLabel);

        // Every child of the vertical BoxLayout is given LEFT_ALIGNMENT so the rows share one left
        // edge; mixed alignment values would offset them against each other.
        topRow.setAlignmentX(Component.LEFT_ALIGNMENT);
        textPanel.add(topRow);

        textPanel.add(Box.createVerticalStrut(4));

        // Titel
        JLabel titleLabel = new JLabel(notification.getTitle());
        titleLabel.setFont(Config.getAppFont().deriveFont(Font.BOLD, 12f));
        titleLabel.setForeground(UIConstants.TEXT_COLOR);
        titleLabel.setAlignmentX(Component.LEFT_ALIGNMENT);
        textPanel.add(titleLabel);

        textPanel.add(Box.createVerticalStrut(3));

        // Nachricht (HTML für Umbruch)
        JLabel msgLabel = new JLabel("<html><body style='width:350px;'>"
            + UIConstants.escapeHtml(notification.getMessage()) + "</body></html>");
        msgLabel.setFont(Config.getAppFont().deriveFont(Font.PLAIN, 11f));
        msgLabel.setForeground(new Color(80, 80, 80));
        msgLabel.setAlignmentX(Component.LEFT_ALIGNMENT);
        textPanel.add(msgLabel);

        card.add(textPanel, BorderLayout.CENTER);

        // Max-Höhe für gute Layout-Darstellung
        card.setMaximumSize(new Dimension(Integer.MAX_VALUE,
            card.getPreferredSize().height + 10));

        // The returned card keeps a maximum height of its preferred height plus 10 px, so the
        // content panel's BoxLayout cannot stretch it taller when spare space remains.
        return card;
    }

    /**
     * Any severity outside the three named ones maps to 3, which sorts it after all infos.
     */
    private int severityOrder(NotificationService.Severity s) {
        switch (s) {
            case ERROR: return 0;
            case WARNING: return 1;
            case INFO: return 2;
            default: return 3;
        }
    }

    // ---- Statische Hilfsmethode ----

    /**
     * Zeigt den modalen Dialog mit allen aktuellen Service-Benachrichtigungen.
     */
    public static void showDialog(Window owner) {
        // Because the dialog is application-modal, setVisible blocks here until the dialog is
        // closed and disposed.
        NotificationDialog dialog = new NotificationDialog(owner);
        dialog.setVisible(true);
    }
}
