/*
 * Runs a production save or finish on a background thread while a LoadingDialog shows one status
 * text per phase, and a SpeicherSchutz turns away a second start while one is still running. The
 * order data is saved first. In synchronous mode, traceability, the follow-up phase and label
 * printing come next, and the label prints only if traceability succeeded. In asynchronous mode,
 * the dialog closes right after the order data, and traceability and the follow-up phase run on a
 * second thread. Callbacks always run on the EDT, and that happens only after the dialog is hidden
 * and the guard released.
 */
package gui.util;

import gui.component.CustomDialog;
import gui.dialog.LoadingDialog;

import java.lang.reflect.InvocationTargetException;
import java.util.function.Consumer;

import javax.swing.SwingUtilities;

import util.LogManager;

/**
 * Gemeinsamer LoadingDialog-Ablauf für Produktion speichern/abschließen.
 */
public final class ProduktionSpeichernLoadingSupport {

    private static final LogManager logger = LogManager.getInstance();

    /**
     * Status texts shown in this order, one for each phase that runs.
     */
    public static final String STATUS_AUFTRAGSDATEN = "Auftragsdaten werden gespeichert...";
    public static final String STATUS_RUECKVERFOLGBARKEIT = "Rückverfolgbarkeit wird aktualisiert...";
    public static final String STATUS_ETIKETT = "Produktionsetikett wird gedruckt...";

    private static final String TRACEABILITY_WARN_TITEL = "Hinweis";
    /**
     * Shown when traceability fails, while the save itself still counts as a success.
     */
    private static final String TRACEABILITY_WARN_TEXT =
            "Die Produktion wurde gespeichert, aber Los/Herkunft konnten nicht vollständig aktualisiert werden.";

    private ProduktionSpeichernLoadingSupport() {
    }

    /**
     * Schutz gegen parallele Speicher-/Abschluss-Aufrufe.
     */
    public static final class SpeicherSchutz {

        /**
         * Guarded by the synchronized methods, so checking and setting it is a single step.
         */
        private boolean aktiv;

        /**
         * Returns false while a run is active, so a second click during a save starts nothing;
         * each true result must later be matched by freigeben.
         */
        public synchronized boolean tryStart() {
            if (aktiv) {
                return false;
            }
            aktiv = true;
            return true;
        }

        public synchronized void freigeben() {
            aktiv = false;
        }

        public synchronized boolean isAktiv() {
            return aktiv;
        }
    }

    /**
     * Phase im Hintergrund-Thread (kein direkter UI-Zugriff, ausser Etikett-Druck auf EDT).
     */
    @FunctionalInterface
    public interface SpeicherPhase {
        /**
         * May throw any checked exception; depending on the phase it is either only logged or
         * passed to beiFehler.
         */
        void ausfuehren() throws Exception;
    }

    public static String ladeTitel(boolean abschliessen, String kontext) {
        // Example: abschliessen true with kontext "Auftrag" gives "Auftrag wird abgeschlossen...".
        return abschliessen ? kontext + " wird abgeschlossen..." : kontext + " wird gespeichert...";
    }

    public static String threadName(String praefix, boolean abschliessen) {
        // Example: "Prod" with abschliessen false gives "Prod-Speichern"; the asynchronous
        // traceability thread adds "-Traceability" to this name.
        return praefix + (abschliessen ? "-Abschliessen" : "-Speichern");
    }

    /**
     * Produktionsetikett erst NACH erfolgreicher Rückverfolgbarkeit, jeweils eigene Statusphase.
     * Optional synchron warten, dann UI-Callback.
     */
    public static boolean starteMitTraceabilityPhase(
            String ladeTitel,
            String threadName,
            SpeicherSchutz speicherSchutz,
            SpeicherPhase auftragsdatenSpeichern,
            SpeicherPhase traceabilityAktualisieren,
            boolean warteAufRueckverfolgbarkeit,
            SpeicherPhase nachAbschluss,
            SpeicherPhase etikettDrucken,
            Runnable beiErfolg,
            Consumer<Throwable> beiFehler) {

        // A busy guard returns false before any dialog or thread exists; a null guard means there
        // is no protection.
        if (speicherSchutz != null && !speicherSchutz.tryStart()) {
            return false;
        }

        // Printing a label forces synchronous mode, because printing depends on the traceability
        // result.
        final boolean syncTraceability = warteAufRueckverfolgbarkeit || etikettDrucken != null;

        LoadingDialog.showDialog(ladeTitel);
        new Thread(() -> {
            try {
                LoadingDialog.updateStatus(STATUS_AUFTRAGSDATEN);
                if (auftragsdatenSpeichern != null) {
                    auftragsdatenSpeichern.ausfuehren();
                }

                if (syncTraceability) {
                    // Stays true when there is no traceability phase, so the label still prints in
                    // that case.
                    boolean traceOk = true;
                    if (traceabilityAktualisieren != null) {
                        LoadingDialog.updateStatus(STATUS_RUECKVERFOLGBARKEIT);
                        // A traceability failure is logged and not rethrown, so the run still ends
                        // in beiErfolg, only with a warning.
                        try {
                            traceabilityAktualisieren.ausfuehren();
                        } catch (Throwable traceEx) {
                            traceOk = false;
                            logger.logError("Rückverfolgbarkeit nach Speichern fehlgeschlagen", traceEx);
                        }
                    }

                    // Runs even after a traceability failure; an exception thrown here reaches the
                    // outer catch and therefore beiFehler.
                    if (nachAbschluss != null) {
                        nachAbschluss.ausfuehren();
                    }

                    if (etikettDrucken != null) {
                        if (traceOk) {
                            fuehreEtikettDruckAufEdtAus(etikettDrucken);
                        } else {
                            logger.logWarning("Etikettendruck übersprungen: Rückverfolgbarkeit unvollständig");
                        }
                    }

                    // The dialog is hidden and the guard released before the callback is queued,
                    // so beiErfolg can start a new save.
                    LoadingDialog.hideDialog();
                    if (speicherSchutz != null) {
                        speicherSchutz.freigeben();
                    }

                    // traceOk is reassigned above, so the lambda needs this final copy; the
                    // warning appears before beiErfolg runs, inside the same EDT task.
                    final boolean zeigeTraceWarnung = !traceOk;
                    SwingUtilities.invokeLater(() -> {
                        if (zeigeTraceWarnung) {
                            zeigeRueckverfolgbarkeitWarnung();
                        }
                        if (beiErfolg != null) {
                            beiErfolg.run();
                        }
                    });
                } else {
                    // Asynchronous mode: the dialog closes and success is reported as soon as the
                    // order data is saved.
                    LoadingDialog.hideDialog();
                    if (speicherSchutz != null) {
                        speicherSchutz.freigeben();
                    }
                    SwingUtilities.invokeLater(() -> {
                        if (beiErfolg != null) {
                            beiErfolg.run();
                        }
                    });

                    // This thread starts after the guard is released, so a new save can overlap
                    // it; if traceability throws, nachAbschluss is skipped and only a warning is
                    // shown.
                    if (traceabilityAktualisieren != null || nachAbschluss != null) {
                        new Thread(() -> {
                            try {
                                if (traceabilityAktualisieren != null) {
                                    traceabilityAktualisieren.ausfuehren();
                                }
                                if (nachAbschluss != null) {
                                    nachAbschluss.ausfuehren();
                                }
                            } catch (Throwable traceEx) {
                                logger.logError("Asynchrone Rückverfolgbarkeit nach Speichern fehlgeschlagen", traceEx);
                                SwingUtilities.invokeLater(ProduktionSpeichernLoadingSupport::zeigeRueckverfolgbarkeitWarnung);
                            }
                        }, threadName + "-Traceability").start();
                    }
                }
            } catch (Throwable ex) {
                // Catches every Throwable, Errors included, and cleans up the same way as the
                // success path before reporting on the EDT.
                LoadingDialog.hideDialog();
                if (speicherSchutz != null) {
                    speicherSchutz.freigeben();
                }
                SwingUtilities.invokeLater(() -> {
                    if (beiFehler != null) {
                        beiFehler.accept(ex);
                    }
                });
            }
        }, threadName).start();
        // True only means the worker thread was started; the result arrives through the callbacks.
        return true;
    }

    /** Etiketten-Druck nur nach synchroner Rückverfolgbarkeit. */
    @Deprecated
    public static boolean starteMitTraceabilityPhase(
            String ladeTitel,
            String threadName,
            SpeicherSchutz speicherSchutz,
            SpeicherPhase auftragsdatenSpeichern,
            SpeicherPhase traceabilityAktualisieren,
            SpeicherPhase nachAbschluss,
            SpeicherPhase etikettDrucken,
            Runnable beiErfolg,
            Consumer<Throwable> beiFehler) {
        // Always passes true for waiting, so this overload runs in synchronous mode.
        return starteMitTraceabilityPhase(ladeTitel, threadName, speicherSchutz,
                auftragsdatenSpeichern, traceabilityAktualisieren, true,
                nachAbschluss, etikettDrucken, beiErfolg, beiFehler);
    }

    private static void zeigeRueckverfolgbarkeitWarnung() {
        CustomDialog.showWarning(null, TRACEABILITY_WARN_TITEL, TRACEABILITY_WARN_TEXT);
    }

    private static void fuehreEtikettDruckAufEdtAus(SpeicherPhase etikettDrucken) throws Exception {
        LoadingDialog.updateStatus(STATUS_ETIKETT);
        try {
            // Blocks the worker thread until printing on the EDT has finished.
            SwingUtilities.invokeAndWait(() -> {
                try {
                    etikettDrucken.ausfuehren();
                } catch (Exception ex) {
                    // A Runnable cannot throw checked exceptions, so they travel wrapped and are
                    // unwrapped below.
                    throw new RuntimeException(ex);
                }
            });
        } catch (InterruptedException ex) {
            // Restores the interrupt flag before rethrowing, so code further up can still see it.
            Thread.currentThread().interrupt();
            throw ex;
        } catch (InvocationTargetException ex) {
            Throwable cause = ex.getCause();
            // Unwraps the RuntimeException added above, so beiFehler gets the original checked
            // exception; Errors and other Throwables are wrapped in a new Exception.
            if (cause instanceof RuntimeException && cause.getCause() instanceof Exception) {
                throw (Exception) cause.getCause();
            }
            if (cause instanceof Exception) {
                throw (Exception) cause;
            }
            throw new Exception(cause);
        }
    }
}
