/*
 * Shows a full-screen connection-error notice on the customer terminal and keeps polling the
 * server until the connection returns or ten automatic checks have failed. present resets the
 * failure count, creates a single daemon scheduler thread and queues the first check on the EDT.
 * Each check runs isConnectionAvailable in a SwingWorker; done either stops recovery and notifies
 * the main frame, or schedules the next check INTERVALL_SEKUNDEN later. pruefungLaeuft prevents
 * overlapping checks, and each stage returns early once the main frame reports the panel is no
 * longer active.
 */
package gui.panel;

import core.Config;
import core.ProductConfigurationManager;

import gui.MainFrameClient;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

import util.LogManager;
import util.SvgLoader;

/**
 * Kundenterminal: Hinweis bei fehlgeschlagener Serververbindung mit automatischer Wiederholungsprüfung.
 */
public class ClientVerbindungsfehlerPanel extends JPanel {

    private static final LogManager logger = LogManager.getInstance();

    /** Maximale Anzahl fehlgeschlagener automatischer Prüfungen. */
    public static final int MAX_AUTOMATISCHE_VERSUCHE = 10;

    /** Abstand zwischen zwei automatischen Prüfungen (Sekunden). */
    public static final int INTERVALL_SEKUNDEN = 60;

    private static final String SVG_SENSOR_ALERT = "/rsc/Icon/svg/sensor-alert.svg";

    private final MainFrameClient mainFrame;

    /**
     * Created anew by each present call and set to null by stopRecoveryInternal;
     * planeNaechstenVersuch schedules nothing while it is null.
     */
    private ScheduledExecutorService scheduler;
    private ScheduledFuture<?> naechsterVersuch;
    /**
     * Set when a worker starts, and cleared in done and in stopRecoveryInternal.
     */
    private final AtomicBoolean pruefungLaeuft = new AtomicBoolean(false);
    private int fehlgeschlageneAutoPruefungen;

    public ClientVerbindungsfehlerPanel(MainFrameClient mainFrame) {
        this.mainFrame = mainFrame;
        setLayout(new BorderLayout());
        setBackground(Config.getAppContentBgColor());
        setOpaque(true);

        JPanel center = new JPanel(new GridBagLayout());
        center.setOpaque(false);
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        gbc.anchor = GridBagConstraints.CENTER;
        gbc.insets = new Insets(24, 48, 24, 48);

        // If the icon fails to load it is simply left out; the notice still sits at row 1.
        ImageIcon alertIcon = SvgLoader.loadSvgIcon(SVG_SENSOR_ALERT, 88, 88);
        if (alertIcon != null) {
            gbc.gridy = 0;
            center.add(new JLabel(alertIcon), gbc);
        }

        JLabel hinweis = new JLabel(
                "<html><div style='text-align:center;max-width:560px'>"
                        + "<p style='margin-top:18px;font-weight:600;font-size:22px'>Es liegt ein Problem vor</p>"
                        + "<p style='margin-top:16px;font-size:17px'>Bitte wenden Sie sich an den Betrieb.</p>"
                        + "</div></html>",
                SwingConstants.CENTER);
        hinweis.setFont(Config.getAppTextFont().deriveFont(Font.PLAIN, 16f));
        hinweis.setForeground(Config.getAppTextColor());
        gbc.gridy = 1;
        gbc.weighty = 1.0;
        center.add(hinweis, gbc);

        add(center, BorderLayout.CENTER);
    }

    /**
     * Startet die automatische Wiederverbindung (alle 60s, max. 10 ohne Erfolg).
     * Plant sofort einen Prüfzyklus im EDT ein.
     */
    public void present() {
        // Stopping any earlier run first means repeated present calls never leave an old scheduler
        // or pending timer running.
        stopRecoveryInternal();
        fehlgeschlageneAutoPruefungen = 0;
        scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "jp-client-verbindung-retry");
            t.setDaemon(true);
            return t;
        });
        // This first check runs without delay and counts toward the failure limit.
        SwingUtilities.invokeLater(() -> fuehreEinenPruefzyklus(true));
    }

    /** Beendet die geplante Wiederverbindung. */
    public void stopRecovery() {
        stopRecoveryInternal();
    }

    private void stopRecoveryInternal() {
        // cancel(false) does not interrupt a task that is already running; it only prevents a
        // pending one from starting.
        if (naechsterVersuch != null && !naechsterVersuch.isDone()) {
            naechsterVersuch.cancel(false);
            naechsterVersuch = null;
        }
        if (scheduler != null) {
            // Waits up to two seconds for the scheduler thread to end; if interrupted, the
            // interrupt flag is restored instead of being swallowed.
            scheduler.shutdownNow();
            try {
                scheduler.awaitTermination(2, TimeUnit.SECONDS);
            } catch (InterruptedException ie) {
                Thread.currentThread().interrupt();
            }
            scheduler = null;
        }
        pruefungLaeuft.set(false);
    }

    private void planeNaechstenVersuch() {
        if (scheduler == null || scheduler.isTerminated()) {
            return;
        }
        if (fehlgeschlageneAutoPruefungen >= MAX_AUTOMATISCHE_VERSUCHE) {
            return;
        }
        if (naechsterVersuch != null && !naechsterVersuch.isDone()) {
            naechsterVersuch.cancel(false);
        }
        // The timer task runs on the scheduler thread and only hands the check to the EDT, so
        // every check and its done step stay on the EDT.
        naechsterVersuch = scheduler.schedule(() -> {
            if (!mainFrame.isClientVerbindungsfehlerPanelAktiv()) {
                return;
            }
            SwingUtilities.invokeLater(() -> fuehreEinenPruefzyklus(true));
        }, INTERVALL_SEKUNDEN, TimeUnit.SECONDS);
    }

    private void fuehreEinenPruefzyklus(boolean zaehltBeiFehler) {
        if (!mainFrame.isClientVerbindungsfehlerPanelAktiv()) {
            return;
        }
        // compareAndSet lets just one worker run at a time; a cycle that arrives while one is
        // running returns without counting.
        if (!pruefungLaeuft.compareAndSet(false, true)) {
            return;
        }

        new SwingWorker<Boolean, Void>() {
            @Override
            protected Boolean doInBackground() {
                return ProductConfigurationManager.getInstance().isConnectionAvailable();
            }

            @Override
            protected void done() {
                // The flag is cleared before the result is examined, so the next scheduled cycle
                // can start.
                pruefungLaeuft.set(false);
                if (!mainFrame.isClientVerbindungsfehlerPanelAktiv()) {
                    return;
                }
                try {
                    // get() rethrows any failure from doInBackground wrapped in an exception,
                    // which the catch below counts like a negative result.
                    if (Boolean.TRUE.equals(get())) {
                        stopRecoveryInternal();
                        mainFrame.onClientVerbindungWiederhergestellt();
                        return;
                    }
                    if (zaehltBeiFehler) {
                        fehlgeschlageneAutoPruefungen++;
                    }
                    // The first check is immediate and later ones follow at 60-second intervals,
                    // so the tenth failure comes about nine minutes in. It logs the warning and
                    // schedules nothing more, leaving the notice on screen.
                    if (fehlgeschlageneAutoPruefungen < MAX_AUTOMATISCHE_VERSUCHE) {
                        planeNaechstenVersuch();
                    } else {
                        logger.logWarning(
                                "ClientVerbindungsfehlerPanel: " + MAX_AUTOMATISCHE_VERSUCHE
                                        + " automatische Prüfungen ohne Erfolg — Betrieb informieren (Exit z. B. Strg+K)");
                    }
                } catch (Exception ex) {
                    // On this exception path, reaching the limit simply stops scheduling without
                    // logging the warning.
                    logger.logError("Verbindungsprüfung (Client) fehlgeschlagen", ex);
                    if (zaehltBeiFehler) {
                        fehlgeschlageneAutoPruefungen++;
                    }
                    if (fehlgeschlageneAutoPruefungen < MAX_AUTOMATISCHE_VERSUCHE) {
                        planeNaechstenVersuch();
                    }
                }
            }
        }.execute();
    }
}
