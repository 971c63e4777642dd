/*
 * Shows the ASPSMS account status in a modal dialog made of label/value cards. Four cards are
 * filled right away from ExternalServicesConfig. Three more start as "Wird geladen..."
 * placeholders and are replaced once ASPSMSService has been queried on a single daemon worker
 * thread, with the results passed back to the Swing event thread. The refresh button rebuilds the
 * whole content pane through buildUI, which starts a new load each time, and dispose shuts the
 * worker down.
 */
package gui.dialog;

import core.Config;
import core.ExternalServicesConfig;

import gui.UIConstants;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Window;
import java.time.LocalDate;
import java.time.format.TextStyle;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import util.ASPSMSService;
import util.UIUtils;

/**
 * Dialog zur Anzeige von ASPSMS-Konto-Informationen.
 * Laedt Daten asynchron im Hintergrund (3 Service-Aufrufe).
 */
public class ASPSMSKontoDialog extends JDialog {

    /**
     * Background and border colours are paired by role, and the card label text uses the darker
     * shade of the border colour, so each border constant also sets a label colour.
     */
    private static final Color BG_SUCCESS = new Color(232, 245, 233);
    private static final Color BG_ERROR = new Color(255, 235, 238);
    private static final Color BG_NEUTRAL = Color.WHITE;
    private static final Color BORDER_SUCCESS = new Color(76, 175, 80);
    private static final Color BORDER_ERROR = new Color(244, 67, 54);
    private static final Color BORDER_NEUTRAL = new Color(210, 210, 210);

    /**
     * One daemon worker runs every load task in submission order, so a refresh queues behind a
     * running query instead of running in parallel, and the thread does not keep the JVM alive.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "ASPSMSKontoDialog-Worker");
        t.setDaemon(true);
        return t;
    });

    /**
     * buildUI must run before pack so that the preferred size is computed from the finished cards.
     */
    public ASPSMSKontoDialog(Window owner) {
        super(owner, "ASPSMS Konto-Informationen", ModalityType.APPLICATION_MODAL);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        buildUI();

        setMinimumSize(new Dimension(440, 300));
        pack();
        // Caps the packed height at 500 pixels; the scroll pane around the cards takes whatever no
        // longer fits.
        if (getHeight() > 500) {
            setSize(getWidth(), 500);
        }
        setLocationRelativeTo(owner);
    }

    private void buildUI() {
        JPanel main = new JPanel(new BorderLayout());
        main.setBackground(Color.WHITE);

        // Titel-Header
        JPanel header = new JPanel(new BorderLayout());
        header.setBackground(Color.WHITE);
        header.setBorder(BorderFactory.createEmptyBorder(15, 20, 10, 20));

        JLabel titleLabel = new JLabel("ASPSMS Konto-Informationen");
        titleLabel.setFont(Config.getAppFont().deriveFont(Font.BOLD, 16f));
        titleLabel.setForeground(UIConstants.TEXT_COLOR);
        header.add(titleLabel, BorderLayout.WEST);

        main.add(header, BorderLayout.NORTH);

        // Karten-Panel
        JPanel content = new JPanel();
        content.setLayout(new BoxLayout(content, BoxLayout.Y_AXIS));
        content.setBackground(Color.WHITE);
        content.setBorder(BorderFactory.createEmptyBorder(5, 20, 15, 20));

        // Config values are read once per build, and the enabled flag and userkey are passed to
        // the async load, so it checks the same values the static cards show.
        boolean enabled = ExternalServicesConfig.isASPSMSEnabled();
        String uk = ExternalServicesConfig.getASPSMSUserkey();
        String orig = ExternalServicesConfig.getASPSMSOriginator();
        boolean tested = ExternalServicesConfig.isSMSTested();

        // Statische Karten (synchron, aus Konfiguration)
        addCard(content, "Status", enabled ? "Aktiviert" : "Deaktiviert",
                enabled ? BG_SUCCESS : BG_ERROR, enabled ? BORDER_SUCCESS : BORDER_ERROR);
        content.add(Box.createVerticalStrut(8));

        // A null, empty or blank userkey shows a placeholder; otherwise the trimmed key is shown.
        String ukDisplay = (uk != null && !uk.trim().isEmpty()) ? uk.trim() : "\u2013 nicht konfiguriert \u2013";
        addCard(content, "Userkey", ukDisplay, BG_NEUTRAL, BORDER_NEUTRAL);
        content.add(Box.createVerticalStrut(8));

        String origDisplay = (orig != null && !orig.trim().isEmpty()) ? orig.trim() : "\u2013 nicht konfiguriert \u2013";
        addCard(content, "Absendernummer", origDisplay, BG_NEUTRAL, BORDER_NEUTRAL);
        content.add(Box.createVerticalStrut(8));

        addCard(content, "Test-SMS", tested ? "Erfolgreich gesendet" : "Noch nicht getestet",
                BG_NEUTRAL, BORDER_NEUTRAL);
        content.add(Box.createVerticalStrut(8));

        // Dynamische Karten (asynchron geladen)
        JPanel creditsCard = createCard("Guthaben", "Wird geladen...", BG_NEUTRAL, BORDER_NEUTRAL);
        content.add(creditsCard);
        content.add(Box.createVerticalStrut(8));

        JPanel monthlyCard = createCard("SMS diesen Monat", "Wird geladen...", BG_NEUTRAL, BORDER_NEUTRAL);
        content.add(monthlyCard);
        content.add(Box.createVerticalStrut(8));

        JPanel deliveryCard = createCard("Zustellung", "Wird geladen...", BG_NEUTRAL, BORDER_NEUTRAL);
        content.add(deliveryCard);

        JScrollPane scrollPane = new JScrollPane(content);
        scrollPane.setBorder(null);
        scrollPane.getVerticalScrollBar().setUnitIncrement(16);
        main.add(scrollPane, BorderLayout.CENTER);

        // Button-Leiste
        JPanel btnPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 10, 10));
        btnPanel.setBackground(new Color(245, 245, 245));
        btnPanel.setBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, new Color(220, 220, 220)));

        JButton refreshBtn = UIUtils.createStandardAdminButton("Aktualisieren", 140);
        // Refresh discards all components and calls buildUI again, which installs a new content
        // pane and submits a new load; revalidate and repaint then lay out and draw the new tree.
        refreshBtn.addActionListener(e -> {
            getContentPane().removeAll();
            buildUI();
            revalidate();
            repaint();
        });
        btnPanel.add(refreshBtn);

        JButton closeBtn = UIUtils.createCloseButton("Schliessen", 120);
        closeBtn.addActionListener(e -> dispose());
        btnPanel.add(closeBtn);

        main.add(btnPanel, BorderLayout.SOUTH);

        setContentPane(main);

        // Dynamische Daten asynchron laden
        loadRemoteDataAsync(creditsCard, monthlyCard, deliveryCard, enabled, uk);
    }

    /**
     * Laedt Credits, monatliche Statistik und Zustellrate im Hintergrund.
     */
    private void loadRemoteDataAsync(JPanel creditsCard, JPanel monthlyCard, JPanel deliveryCard,
                                     boolean enabled, String uk) {
        // If the service is disabled or there is no usable userkey, no service calls are made and
        // the three dynamic cards show "Nicht verfügbar" at once.
        if (!enabled || uk == null || uk.trim().isEmpty()) {
            fillNotConfigured(creditsCard, "Guthaben");
            fillNotConfigured(monthlyCard, "SMS diesen Monat");
            fillNotConfigured(deliveryCard, "Zustellung");
            return;
        }

        // The three service calls run one after another on the worker. All Swing updates are
        // gathered into a single invokeLater, so the cards change only on the event thread and all
        // three change together.
        executor.submit(() -> {
            double credits = ASPSMSService.checkCredits();
            int[] traffic = ASPSMSService.getMonthlyTrafficStats();
            int[] delivery = ASPSMSService.getDeliveryStats();

            SwingUtilities.invokeLater(() -> {
                updateCard(creditsCard, credits);
                updateMonthlyCard(monthlyCard, traffic);
                updateDeliveryCard(deliveryCard, delivery);
            });
        });
    }

    /**
     * A negative credits value is the failure case. Zero or more is formatted with one decimal in
     * the default locale, so 12.34 becomes "12.3 Credits".
     */
    private void updateCard(JPanel card, double credits) {
        card.removeAll();
        if (credits >= 0) {
            String text = String.format("%.1f Credits", credits);
            fillCard(card, "Guthaben", text, BG_NEUTRAL, BORDER_NEUTRAL);
        } else {
            fillCard(card, "Guthaben", "Konnte nicht abgefragt werden", BG_NEUTRAL, BORDER_NEUTRAL);
        }
        card.revalidate();
        card.repaint();
    }

    private void updateMonthlyCard(JPanel card, int[] traffic) {
        card.removeAll();
        // A non-null array must hold at least one element. Only traffic[0] is shown, with the
        // current month's full German name, so 57 in March gives "57 SMS im März".
        if (traffic != null) {
            String monthName = LocalDate.now().getMonth()
                    .getDisplayName(TextStyle.FULL, Locale.GERMAN);
            String text = traffic[0] + " SMS im " + monthName;
            fillCard(card, "SMS diesen Monat", text, BG_NEUTRAL, BORDER_NEUTRAL);
        } else {
            fillCard(card, "SMS diesen Monat", "Keine Daten verf\u00fcgbar", BG_NEUTRAL, BORDER_NEUTRAL);
        }
        card.revalidate();
        card.repaint();
    }

    private void updateDeliveryCard(JPanel card, int[] delivery) {
        card.removeAll();
        // Expects at least two counts: successes, then failures. For example, 47 and 3 give a
        // total of 50 and a rate of 94.0, shown as "94.0% (47/50 zugestellt)". A total of 0 is
        // caught first, so the division never runs by zero.
        if (delivery != null) {
            int success = delivery[0];
            int failure = delivery[1];
            int total = success + failure;
            if (total > 0) {
                double rate = (success * 100.0) / total;
                String text = String.format("%.1f%% (%d/%d zugestellt)", rate, success, total);
                fillCard(card, "Zustellung", text, BG_NEUTRAL, BORDER_NEUTRAL);
            } else {
                fillCard(card, "Zustellung", "Noch keine Versanddaten", BG_NEUTRAL, BORDER_NEUTRAL);
            }
        } else {
            fillCard(card, "Zustellung", "Keine Daten verf\u00fcgbar", BG_NEUTRAL, BORDER_NEUTRAL);
        }
        card.revalidate();
        card.repaint();
    }

    /**
     * No revalidate here, because it is only called from buildUI, before the new tree is laid out.
     */
    private void fillNotConfigured(JPanel card, String label) {
        card.removeAll();
        fillCard(card, label, "Nicht verf\u00fcgbar", BG_NEUTRAL, BORDER_NEUTRAL);
    }

    private JPanel createCard(String label, String value, Color bg, Color border) {
        JPanel card = new JPanel(new BorderLayout(10, 0));
        fillCard(card, label, value, bg, border);
        return card;
    }

    /**
     * Adds the label and value without clearing, so a reused card must be emptied first, as the
     * update methods do with removeAll.
     */
    private void fillCard(JPanel card, String label, String value, Color bg, Color border) {
        card.setBackground(bg);
        card.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(border, 1),
                BorderFactory.createEmptyBorder(10, 14, 10, 14)
        ));

        JLabel lbl = new JLabel(label);
        lbl.setFont(Config.getAppFont().deriveFont(Font.BOLD, 12f));
        lbl.setForeground(border.darker());
        // The fixed label width of 130 keeps the value column aligned across all cards.
        lbl.setPreferredSize(new Dimension(130, 20));
        card.add(lbl, BorderLayout.WEST);

        JLabel val = new JLabel(value);
        val.setFont(Config.getAppFont().deriveFont(Font.PLAIN, 12f));
        val.setForeground(UIConstants.TEXT_COLOR);
        card.add(val, BorderLayout.CENTER);

        // Limits the height to the preferred height plus 6 so the vertical BoxLayout does not
        // stretch cards into spare space, while the width may grow freely.
        card.setMaximumSize(new Dimension(Integer.MAX_VALUE, card.getPreferredSize().height + 6));
    }

    private void addCard(JPanel parent, String label, String value, Color bg, Color border) {
        parent.add(createCard(label, value, bg, border));
    }

    @Override
    public void dispose() {
        executor.shutdownNow();
        super.dispose();
    }

    /**
     * Blocks until the dialog closes, because it is application-modal.
     */
    public static void showDialog(Window owner) {
        new ASPSMSKontoDialog(owner).setVisible(true);
    }
}
