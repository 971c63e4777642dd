/*
 * Exports Hauptaufträge as AgroOffice invoice XML from a Swing UI, running a fixed chain of checks
 * before anything is written. A run starts either from the scope dialog in starteExport or from a
 * fixed ID list in starteExportFuerAuswahl, and both lead into exportiereNachValidierung. Each
 * stage runs through ClientButtonActionHelper.runWithDelayedLoading, and its success callback
 * starts the next stage, so the nesting sets the order: Erfolgskonto check, status check,
 * unchecked-position check, customer-number check, file choice, then build and write. Two instance
 * fields carry state between the stages: the exportLaeuft flag and the set of confirmed
 * re-exports. The write puts the XML in a .partial file, marks the sub-orders verrechnet, and only
 * then moves the file to its final name.
 */
package util;

import core.ErpTransferConfig;
import core.LicenseChecker;

import gui.dialog.ErpTransferExportDialog;
import gui.dialog.LoadingDialog;
import gui.util.ClientButtonActionHelper;
import gui.util.ErpTransferStammdatenOpener;

import java.awt.Component;
import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import model.AuftragStatus;
import model.Kunde;

import service.ErpTransferExportService;
import service.ErpTransferInvoiceBuilder;
import service.HauptauftragService;
import service.KundeService;

/**
 * Orchestriert den ERPTransfer-AgroOffice-Export aus der Hauptauftrag-Übersicht:
 * Auswahl, Zeitraumfilter, Sync-Gate, Build, Schreiben in temporäre Datei,
 * erst nach erfolgreichem Schreiben Status "verrechnet" setzen, dann finale XML.
 * JavaFX-frei (Swing + ClientButtonAction).
 */
public class ErpTransferProduktionExportHelper {

    private static final LogManager logger = LogManager.getInstance();

    /**
     * Gives an eight-digit date, an underscore and a six-digit time, so the proposed file names
     * sort in time order.
     */
    private static final DateTimeFormatter FILE_TS = DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss");

    /**
     * Also used as the prefix of the per-Hauptauftrag progress text, for example "... (2/5)".
     */
    private static final String LOADING_TEXT = "AgroOffice-Export wird erstellt...";

    private static final String LOADING_PREP = "Export wird vorbereitet...";

    /**
     * Used as the parent for message dialogs and as the source of the owner window. parentWindow
     * returns a window only for a Window or a JComponent.
     */
    private final Component parent;
    private final HauptauftragService hauptauftragService = new HauptauftragService();
    private final ErpTransferInvoiceBuilder invoiceBuilder = new ErpTransferInvoiceBuilder();
    private final ErpTransferExportService exportService = new ErpTransferExportService();

    /** Bereits verrechnete Hauptaufträge, deren erneuter Export vom Nutzer bestätigt wurde. */
    private final Set<Long> erneuterExportBestaetigt = new LinkedHashSet<>();

    /**
     * Blocks a second export while a chain is running. It is set just before the first async stage
     * of exportiereNachValidierung, and each callback that ends the chain resets it.
     */
    private boolean exportLaeuft;

    /**
     * The parent is stored as given; parentWindow resolves the owner window later, each time it is
     * needed.
     */
    public ErpTransferProduktionExportHelper(Component parent) {
        this.parent = parent;
    }

    /**
     * @param selectedHauptauftragId aktuell in der Tabelle gewählter Hauptauftrag (optional)
     * @param onExportedHauptauftragIds nach erfolgreichem XML-Schreiben (EDT), nur die tatsächlich exportierten Hauptaufträge
     */
    public void starteExport(Integer selectedHauptauftragId,
                             Consumer<? super Collection<Long>> onExportedHauptauftragIds) {
        // License gate: returns before any data is loaded or any dialog is shown.
        if (!LicenseChecker.istErpTransferAktiv(null)) {
            JOptionPane.showMessageDialog(UIUtils.dialogParent(parent),
                    "ERPTransfer (Modul 03) ist nicht freigeschaltet.", "Export", JOptionPane.WARNING_MESSAGE);
            return;
        }
        // May be null when parent is neither a Window nor inside one; the same owner is used for
        // the loading dialogs and the scope dialog.
        Window owner = parentWindow();
        // First stage: loads every pending candidate without a period filter, and the scope dialog
        // then works from that list.
        ClientButtonActionHelper.runWithDelayedLoading(owner,
                "Export wird vorbereitet...", 0,
                () -> hauptauftragService.findeFuerErpTransferExport(),
                pendingAll -> {
                    ErpTransferExportDialog dialog = new ErpTransferExportDialog(owner, selectedHauptauftragId, pendingAll,
                            (von, bis) -> {
                                int n = 0;
                                for (Map<String, Object> row : pendingAll) {
                                    LocalDate d = HauptauftragService.extractHauptauftragDatum(row);
                                    if (d == null) continue;
                                    if (von != null && d.isBefore(von)) continue;
                                    if (bis != null && d.isAfter(bis)) continue;
                                    n++;
                                }
                                return n;
                            });
                    ErpTransferExportDialog.Result choice = dialog.showDialog();
                    // A null result means the dialog was cancelled, and nothing else happens.
                    if (choice == null) return;

                    List<Long> ids = new ArrayList<>();
                    // The SELECTED scope exports only the table selection and skips the reload and
                    // the period filter.
                    if (choice.scope == ErpTransferExportDialog.Scope.SELECTED) {
                        if (selectedHauptauftragId == null) {
                            JOptionPane.showMessageDialog(UIUtils.dialogParent(parent),
                                    "Bitte einen Hauptauftrag in der Tabelle auswählen.",
                                    "Export", JOptionPane.INFORMATION_MESSAGE);
                            return;
                        }
                        // The table ID is an Integer and is widened to Long to match the rest of
                        // the chain.
                        ids.add(Long.valueOf(selectedHauptauftragId));
                        exportiereNachValidierung(ids, choice, onExportedHauptauftragIds);
                        return;
                    }
                    // Second stage for the other scopes: reloads the candidates with the period
                    // bounds, or reuses the unfiltered list when no period was chosen.
                    ClientButtonActionHelper.runWithDelayedLoading(owner,
                            "Export wird vorbereitet...", 0,
                            () -> {
                                if (choice.hasZeitraum()) {
                                    return hauptauftragService.findeFuerErpTransferExport(choice.von, choice.bis);
                                }
                                return pendingAll;
                            },
                            pending -> {
                                List<Long> allIds = new ArrayList<>();
                                for (Map<String, Object> row : pending) {
                                    // The column key is tried in two spellings. Rows whose ID is
                                    // missing or not a Number are dropped without notice.
                                    Object idObj = row.get("Hauptauftrag_ID");
                                    if (idObj == null) idObj = row.get("HAUPTAUFTRAG_ID");
                                    if (idObj instanceof Number) allIds.add(Long.valueOf(((Number) idObj).longValue()));
                                }
                                // An empty list stops the run with a message, and the period hint
                                // is added only when a period was chosen.
                                if (allIds.isEmpty()) {
                                    String hint = choice.hasZeitraum() ? " im gewählten Zeitraum" : "";
                                    JOptionPane.showMessageDialog(UIUtils.dialogParent(parent),
                                            "Keine Beendet-/Abgeschlossen-Aufträge zum Export" + hint + ".",
                                            "Export", JOptionPane.INFORMATION_MESSAGE);
                                    return;
                                }
                                exportiereNachValidierung(allIds, choice, onExportedHauptauftragIds);
                            },
                            ex -> {
                                logger.logError("ERPTransfer-Kandidaten (Zeitraum) laden fehlgeschlagen", ex);
                                JOptionPane.showMessageDialog(UIUtils.dialogParent(parent),
                                        "Kandidaten konnten nicht geladen werden: " + ex.getMessage(),
                                        "Fehler", JOptionPane.ERROR_MESSAGE);
                            });
                },
                ex -> {
                    logger.logError("ERPTransfer-Kandidaten laden fehlgeschlagen", ex);
                    JOptionPane.showMessageDialog(UIUtils.dialogParent(parent),
                            "Kandidaten konnten nicht geladen werden: " + ex.getMessage(),
                            "Fehler", JOptionPane.ERROR_MESSAGE);
                });
    }

    /**
     * Exportiert eine explizit ausgewählte Liste von Haupt-IDs.
     * Keine impliziten Zeitraumfilter außer den im Builder üblichen Prüfungen.
     */
    public void starteExportFuerAuswahl(Collection<Long> hauptauftragIds,
                                        Consumer<? super Collection<Long>> onExportedHauptauftragIds) {
        if (!LicenseChecker.istErpTransferAktiv(null)) {
            JOptionPane.showMessageDialog(UIUtils.dialogParent(parent),
                    "ERPTransfer (Modul 03) ist nicht freigeschaltet.", "Export", JOptionPane.WARNING_MESSAGE);
            return;
        }
        if (hauptauftragIds == null || hauptauftragIds.isEmpty()) {
            JOptionPane.showMessageDialog(UIUtils.dialogParent(parent),
                    "Bitte mindestens einen Auftrag auswählen.", "Export", JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        // Removes duplicates and keeps the first-seen order, so [5, 3, 5] becomes [5, 3].
        List<Long> ids = new ArrayList<>(new LinkedHashSet<>(hauptauftragIds));
        // A synthetic dialog result with no period and an empty set of manual Zusatz IDs. The
        // Erfolgskonto check and the builder therefore see no manual additions.
        ErpTransferExportDialog.Result choice = new ErpTransferExportDialog.Result(
                ErpTransferExportDialog.Scope.SELECTED, null, null, java.util.Set.of());
        exportiereNachValidierung(ids, choice, onExportedHauptauftragIds);
    }

    private void exportiereNachValidierung(List<Long> ids,
                                           ErpTransferExportDialog.Result choice,
                                           Consumer<? super Collection<Long>> onExportedHauptauftragIds) {
        // Rejects a new start while a chain is running; the run already in progress is not
        // touched.
        if (exportLaeuft) {
            JOptionPane.showMessageDialog(UIUtils.dialogParent(parent),
                    "Ein AgroOffice-Export läuft bereits. Bitte warten, bis er abgeschlossen ist.",
                    "Export", JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        // Runs before the flag is set, so aborting here leaves exportLaeuft unchanged.
        if (!wendeErfolgskontoZusatzVorpruefungAn(choice)) {
            return;
        }

        Window owner = parentWindow();
        // An immutable copy, so the worker does not see later changes to the caller's list.
        List<Long> idsIn = List.copyOf(ids);
        exportLaeuft = true;

        ClientButtonActionHelper.runWithDelayedLoading(owner,
                "Export wird vorbereitet...", 0,
                () -> sammleStatusVorpruefung(idsIn),
                status -> {
                    // Output parameter: wendeStatusVorpruefungAn fills it with the IDs that
                    // survive the status check.
                    List<Long> arbeit = new ArrayList<>();
                    // This call clears erneuterExportBestaetigt and may fill it again, so the
                    // snapshot of that set must be taken after it.
                    if (!wendeStatusVorpruefungAn(status, arbeit)) {
                        exportLaeuft = false;
                        return;
                    }
                    List<Long> nachStatus = List.copyOf(arbeit);
                    // The sync worker gets a fixed copy instead of reading the mutable field.
                    java.util.Set<Long> erneuterSnap = java.util.Set.copyOf(erneuterExportBestaetigt);
                    ClientButtonActionHelper.runWithDelayedLoading(owner,
                            "Export wird vorbereitet...", 0,
                            () -> sammleUngeprueftePositionen(nachStatus, erneuterSnap),
                            sync -> {
                                // An unchecked position stops the chain before the customer
                                // numbers are checked or a file is chosen.
                                if (!wendeUngeprueftVorpruefungAn(sync)) {
                                    exportLaeuft = false;
                                    return;
                                }
                                // Runs in this callback instead of a worker and is passed the
                                // filtered work list.
                                if (!stelleAgroKundenNummernSicher(arbeit)) {
                                    exportLaeuft = false;
                                    return;
                                }
                                // The save dialog appears only after every check has passed, and
                                // cancelling it ends the chain.
                                Path target = chooseTargetFile();
                                if (target == null) {
                                    exportLaeuft = false;
                                    return;
                                }
                                List<Long> idsFinal = List.copyOf(arbeit);
                                ErpTransferExportDialog.Result choiceFinal = choice;
                                Path targetFinal = target;
                                // Taken again from the field. Nothing between the first snapshot
                                // and here changes it, so both copies hold the same IDs.
                                java.util.Set<Long> erneuterFinal = java.util.Set.copyOf(erneuterExportBestaetigt);
                                ClientButtonActionHelper.runWithDelayedLoading(owner,
                                        LOADING_TEXT, 0,
                                        () -> fuehreExportAus(idsFinal, choiceFinal, targetFinal, erneuterFinal),
                                        outcome -> {
                                            // The flag is cleared before the result dialog, so a
                                            // new export is possible as soon as that dialog is
                                            // closed.
                                            exportLaeuft = false;
                                            zeigeExportErgebnis(outcome);
                                            // The callback runs only when the final XML exists and
                                            // at least one Hauptauftrag went into it, and it gets
                                            // an unmodifiable view.
                                            if (outcome.xmlGeschrieben && onExportedHauptauftragIds != null
                                                    && !outcome.exportedHauptauftragIds.isEmpty()) {
                                                onExportedHauptauftragIds.accept(
                                                        Collections.unmodifiableSet(outcome.exportedHauptauftragIds));
                                            }
                                        },
                                        ex -> {
                                            exportLaeuft = false;
                                            logger.logError("ERPTransfer-Export fehlgeschlagen", ex);
                                            // On failure the loading dialog is hidden here; on
                                            // success zeigeExportErgebnis hides it.
                                            LoadingDialog.hideDialog(owner);
                                            JOptionPane.showMessageDialog(UIUtils.dialogParent(parent),
                                                    "Export fehlgeschlagen: " + ex.getMessage(),
                                                    "Fehler", JOptionPane.ERROR_MESSAGE);
                                        });
                            },
                            ex -> {
                                exportLaeuft = false;
                                logger.logError("ERPTransfer Sync-Vorprüfung fehlgeschlagen", ex);
                                JOptionPane.showMessageDialog(UIUtils.dialogParent(parent),
                                        "Stammdaten-Prüfung fehlgeschlagen: " + ex.getMessage(),
                                        "Export", JOptionPane.ERROR_MESSAGE);
                            });
                },
                ex -> {
                    exportLaeuft = false;
                    logger.logError("ERPTransfer Status-Vorprüfung fehlgeschlagen", ex);
                    JOptionPane.showMessageDialog(UIUtils.dialogParent(parent),
                            "Export-Vorprüfung fehlgeschlagen: " + ex.getMessage(),
                            "Fehler", JOptionPane.ERROR_MESSAGE);
                });
    }

    /** Bricht ab, wenn Zusatzartikel ohne Erfolgskonto im Export landen würden. */
    private boolean wendeErfolgskontoZusatzVorpruefungAn(ErpTransferExportDialog.Result choice) {
        // A null choice counts as no manual Zusatz IDs.
        java.util.Set<String> manuell = choice != null ? choice.manuelleZusatzIds : java.util.Set.of();
        // Any returned label means a Zusatz article has no Erfolgskonto, and the run is aborted
        // with a message listing them.
        List<String> fehlend = ErpTransferConfig.labelsZusatzartikelOhneErfolgskonto(manuell);
        if (fehlend.isEmpty()) {
            return true;
        }
        JOptionPane.showMessageDialog(UIUtils.dialogParent(parent),
                ErpTransferConfig.messageExportAbbruchErfolgskonto(fehlend),
                "Export", JOptionPane.WARNING_MESSAGE);
        return false;
    }

    /** Status-/Eigenproduktions-Prüfung ohne JavaFX und ohne Subauftrag-Status-Scan */
    private StatusVorpruefung sammleStatusVorpruefung(List<Long> ids) {
        // Sorts each Hauptauftrag into one bucket: not found or failed (hardErrors), confirmed
        // re-export candidate, skipped because of its status, skipped as Eigenproduktion, or kept.
        // With exactly one ID, a block sets singleBlockMessage and returns at once. For example,
        // ids [7] with a non-exportable status gives only that message.
        StatusVorpruefung r = new StatusVorpruefung();
        for (Long haId : ids) {
            try {
                List<Map<String, Object>> rows = hauptauftragService.findeMitKundenUndProduktion(haId);
                if (rows.isEmpty()) {
                    r.hardErrors.add("Hauptauftrag " + haId + " nicht gefunden.");
                    continue;
                }
                Map<String, Object> ha = rows.get(0);
                Object statusObj = ha.get("Status");
                // The status key is looked up in two spellings; a missing status reaches
                // fromDbValue as null.
                if (statusObj == null) statusObj = ha.get("STATUS");
                AuftragStatus st = AuftragStatus.fromDbValue(statusObj != null ? statusObj.toString() : null);
                // The re-export status is tested before isExportableStatus, so already-billed
                // orders become confirmation candidates and are not listed as skipped.
                if (invoiceBuilder.isErneuterExportStatus(st)) {
                    if (ErpTransferConfig.isEigenproduktionAusschliessen()
                            && ErpTransferConfig.isEigenproduktionHauptauftrag(ha)) {
                        if (ids.size() == 1) {
                            r.singleBlockMessage = ErpTransferConfig.messageEigenproduktionNichtExportiert(haId);
                            return r;
                        }
                        // With several IDs, Eigenproduktion only increases a counter and is not
                        // listed by name.
                        r.eigenproduktionUebersprungen++;
                        continue;
                    }
                    r.verrechnetKandidaten.add(haId);
                    continue;
                }
                if (!invoiceBuilder.isExportableStatus(st)) {
                    String statusLabel = st != null ? st.label() : "?";
                    if (ids.size() == 1) {
                        r.singleBlockMessage = ErpTransferConfig.messageStatusNichtExportierbar(haId, statusLabel);
                        return r;
                    }
                    // The hint text names the Hauptauftrag and its status, or "?" when the status
                    // could not be mapped.
                    r.uebersprungen.add(ErpTransferConfig.hinweisStatusNichtExportierbar(haId, statusLabel));
                    continue;
                }
                if (ErpTransferConfig.isEigenproduktionAusschliessen()
                        && ErpTransferConfig.isEigenproduktionHauptauftrag(ha)) {
                    if (ids.size() == 1) {
                        r.singleBlockMessage = ErpTransferConfig.messageEigenproduktionNichtExportiert(haId);
                        return r;
                    }
                    r.eigenproduktionUebersprungen++;
                    continue;
                }
                r.behalten.add(haId);
            } catch (Exception ex) {
                logger.logError("Export-Vorprüfung HA " + haId + " fehlgeschlagen", ex);
                r.hardErrors.add("Hauptauftrag " + haId + ": " + ex.getMessage());
            }
        }
        return r;
    }

    /** @return true wenn Export fortgesetzt werden darf */
    private boolean wendeStatusVorpruefungAn(StatusVorpruefung r, List<Long> arbeit) {
        // Drops confirmations from an earlier run before this run asks again.
        erneuterExportBestaetigt.clear();
        // Checks come in this order: single-ID block, hard errors, re-export confirmation, empty
        // result, skip notice.
        if (r.singleBlockMessage != null) {
            JOptionPane.showMessageDialog(UIUtils.dialogParent(parent), r.singleBlockMessage,
                    "Export", JOptionPane.INFORMATION_MESSAGE);
            return false;
        }
        if (!r.hardErrors.isEmpty()) {
            StringBuilder msg = new StringBuilder();
            // A single error is shown as it is; several are shown as a bulleted list under a
            // header.
            if (r.hardErrors.size() == 1) {
                msg.append(r.hardErrors.get(0));
            } else {
                msg.append("Export nicht gestartet:\n");
                for (String e : r.hardErrors) msg.append("\n• ").append(e);
            }
            JOptionPane.showMessageDialog(UIUtils.dialogParent(parent), msg.toString(),
                    "Export", JOptionPane.WARNING_MESSAGE);
            return false;
        }

        // A mutable copy, so a confirmed re-export can append its IDs.
        List<Long> behalten = new ArrayList<>(r.behalten);
        if (!r.verrechnetKandidaten.isEmpty()) {
            if (!bestaetigeErneutenExport(r.verrechnetKandidaten, behalten)) {
                return false;
            }
        }
        // When nothing is left, the skip list is explained first, then an Eigenproduktion-only
        // result. With neither, it returns false without a message.
        if (behalten.isEmpty()) {
            if (!r.uebersprungen.isEmpty()) {
                StringBuilder msg = new StringBuilder("Keine exportierbaren Aufträge in der Auswahl.\n");
                for (String u : r.uebersprungen) msg.append("\n• ").append(u);
                JOptionPane.showMessageDialog(UIUtils.dialogParent(parent), msg.toString(),
                        "Export", JOptionPane.INFORMATION_MESSAGE);
                return false;
            }
            if (r.eigenproduktionUebersprungen > 0) {
                JOptionPane.showMessageDialog(UIUtils.dialogParent(parent),
                        ErpTransferConfig.messageNurEigenproduktionKeineDatei(),
                        "Export", JOptionPane.INFORMATION_MESSAGE);
                return false;
            }
            return false;
        }
        // Some orders were skipped but others remain: an information message is shown and the
        // export goes on.
        if (!r.uebersprungen.isEmpty()) {
            StringBuilder msg = new StringBuilder("Einige Aufträge werden übersprungen; der Export läuft mit den übrigen weiter.\n");
            for (String u : r.uebersprungen) msg.append("\n• ").append(u);
            JOptionPane.showMessageDialog(UIUtils.dialogParent(parent), msg.toString(),
                    "Export", JOptionPane.INFORMATION_MESSAGE);
        }
        // Replaces the caller's list contents, which is how the result reaches the next stage.
        arbeit.clear();
        arbeit.addAll(behalten);
        return true;
    }

    /** Sync- / Stammdaten-Prüfung ohne JavaFX */
    private SyncVorpruefung sammleUngeprueftePositionen(List<Long> ids, java.util.Set<Long> erneuter) throws Exception {
        // Merges positions reported by several Hauptaufträge. The key is type, ID and lowercased
        // name, so "Dünger" and "dünger" with the same type and ID give one entry.
        SyncVorpruefung r = new SyncVorpruefung();
        Set<String> gesehen = new LinkedHashSet<>();
        for (Long haId : ids) {
            // Already-billed sub-orders are included only for Hauptaufträge whose re-export was
            // confirmed.
            boolean includeVerrechnet = erneuter != null && erneuter.contains(haId);
            for (ErpTransferInvoiceBuilder.UngeprueftePosition u : invoiceBuilder.collectUngeprueftePositionen(haId, includeVerrechnet)) {
                String key = u.typ + "|" + u.id + "|" + u.bezeichnung.toLowerCase();
                if (gesehen.add(key)) r.ungeprueft.add(u);
            }
        }
        return r;
    }

    private boolean wendeUngeprueftVorpruefungAn(SyncVorpruefung sync) {
        // A null or empty result lets the export continue.
        if (sync == null || sync.ungeprueft.isEmpty()) return true;
        StringBuilder msg = new StringBuilder("Export nicht gestartet — nicht «geprüfte» bzw. unvollständige Positionen.\nBitte zuerst in den Stammdaten prüfen.\n");
        for (ErpTransferInvoiceBuilder.UngeprueftePosition u : sync.ungeprueft) {
            msg.append("\n• ").append(u.typ.label).append(": ").append(u.bezeichnung);
        }
        // Shows the list with an option to open the Stammdaten; the export stops whether or not
        // the user opens them.
        zeigeUngeprueftDialog(msg.toString(), sync.ungeprueft);
        return false;
    }

    /** @return false wenn der Nutzer abgebrochen hat */
    private boolean bestaetigeErneutenExport(List<Long> verrechnetKandidaten, List<Long> behalten) {
        // Wording depends on the count: the single ID is named, while for several only the number
        // is given.
        String frage = verrechnetKandidaten.size() == 1
                ? ErpTransferConfig.messageErneuterExportVerrechnetBestaetigen(verrechnetKandidaten.get(0))
                : ErpTransferConfig.messageErneuterExportVerrechnetBestaetigenMehrere(verrechnetKandidaten.size());
        // Mixed means unbilled orders are also kept, which allows a third option: continue without
        // the billed ones.
        boolean gemischt = !behalten.isEmpty();
        Object[] options = gemischt
                ? new Object[]{"Erneut exportieren", "Ohne verrechnete weiter", "Abbrechen"}
                : new Object[]{"Erneut exportieren", "Abbrechen"};
        // The default button is the last option, Abbrechen.
        int answer = JOptionPane.showOptionDialog(parent, frage, "Erneuter Export",
                JOptionPane.DEFAULT_OPTION, JOptionPane.WARNING_MESSAGE, null, options, options[options.length - 1]);
        // -1 is a closed dialog, and the cancel index is 2 in mixed mode and 1 otherwise. Answer 1
        // in mixed mode returns true without adding the billed IDs, so only the kept orders are
        // exported.
        if (answer == -1 || answer == (gemischt ? 2 : 1)) {
            return false;
        }
        if (answer == 0) {
            // Recording the confirmation makes the later sync check and build include
            // already-billed sub-orders for these IDs.
            erneuterExportBestaetigt.addAll(verrechnetKandidaten);
            behalten.addAll(verrechnetKandidaten);
        }
        return true;
    }

    /** EDT: Kundennummer wirklich ermittelt (AgroOffice-Bezug ist Pflicht) */
    private boolean stelleAgroKundenNummernSicher(List<Long> ids) {
        // Each customer is checked once. Three Hauptaufträge of customer 12 lead to one lookup.
        Set<Integer> gesehen = new LinkedHashSet<>();
        for (Long haId : ids) {
            try {
                List<Map<String, Object>> rows = hauptauftragService.findeMitKundenUndProduktion(haId);
                // A missing row, an Eigenproduktion order, a non-numeric customer ID or an unknown
                // customer is skipped without stopping the export.
                if (rows.isEmpty()) continue;
                Map<String, Object> ha = rows.get(0);
                if (ErpTransferConfig.isEigenproduktionAusschliessen()
                        && ErpTransferConfig.isEigenproduktionHauptauftrag(ha)) continue;
                Object kndObj = ha.get("Knd_ID");
                if (kndObj == null) kndObj = ha.get("KND_ID");
                if (!(kndObj instanceof Number)) continue;
                int kndId = ((Number) kndObj).intValue();
                if (!gesehen.add(kndId)) continue;
                Kunde kunde = new KundeService().findById(kndId);
                if (kunde == null) continue;
                String agro = exportService.resolveAgroKundenNr(parent, kunde);
                // A missing or blank AgroOffice number stops the whole export. This method shows
                // no message of its own in that case.
                if (agro == null || agro.isBlank()) {
                    return false;
                }
            } catch (Exception ex) {
                // Any lookup failure shows an error and stops at this Hauptauftrag, and the
                // remaining IDs are not checked.
                logger.logError("AgroOffice-Kundennummer vor Export prüfen fehlgeschlagen: HA " + haId, ex);
                JOptionPane.showMessageDialog(UIUtils.dialogParent(parent),
                        "Kundennummer prüfen fehlgeschlagen (HA " + haId + "): " + ex.getMessage(),
                        "Fehler", JOptionPane.ERROR_MESSAGE);
                return false;
            }
        }
        return true;
    }

    /** Build- und Schreibphase — läuft im Loading-Worker-Thread, kein JavaFX */
    private ExportOutcome fuehreExportAus(List<Long> ids,
                                            ErpTransferExportDialog.Result choice,
                                            Path target,
                                            java.util.Set<Long> erneuterExportIds) throws Exception {
        // Copies the period and the re-export flag so the result dialog can describe the run.
        ExportOutcome outcome = new ExportOutcome();
        outcome.target = target;
        outcome.hasZeitraum = choice.hasZeitraum();
        outcome.von = choice.von;
        outcome.bis = choice.bis;
        outcome.erneuterExport = erneuterExportIds != null && !erneuterExportIds.isEmpty();

        List<ErpTransferExportService.InvoiceExportModel> invoices = new ArrayList<>();
        Set<Long> auftragIdsToMark = new LinkedHashSet<>();
        // A null set counts as no confirmed re-exports.
        Set<Long> erneuter = erneuterExportIds != null ? erneuterExportIds : java.util.Set.of();

        int total = ids.size();
        int index = 0;
        for (Long haId : ids) {
            index++;
            // Progress reads as a count against the total, for example "(2/5)".
            LoadingDialog.updateStatus(LOADING_TEXT + " (" + index + "/" + total + ")");
            try {
                ErpTransferInvoiceBuilder.BuildResult built =
                        invoiceBuilder.buildForHauptauftrag(parent, haId, choice.manuelleZusatzIds, erneuter.contains(haId));
                // Warnings and unchecked positions are collected even from skipped builds, so the
                // result dialog can show them.
                outcome.warnings.addAll(built.warnings);
                outcome.ungeprueftePositionen.addAll(built.ungeprueftePositionen);
                if (built.skipped) {
                    continue;
                }
                // A blocked sync gate is recorded and the loop continues. After the loop it
                // prevents any write, even if other invoices were built.
                if (built.syncGateBlocked) {
                    outcome.syncGateBlocked = true;
                }
                if (built.error != null) {
                    outcome.errors.add(built.error);
                    continue;
                }
                // Only successful builds add an invoice and their sub-order IDs. The set marks an
                // ID shared by several invoices only once.
                if (built.isOk()) {
                    invoices.add(built.invoice);
                    auftragIdsToMark.addAll(built.invoice.verrechenbareAuftragIds);
                    outcome.exportedHauptauftragIds.add(haId);
                }
            } catch (Exception ex) {
                logger.logError("ERPTransfer Build HA " + haId + " fehlgeschlagen", ex);
                outcome.errors.add("Hauptauftrag " + haId + ": " + ex.getMessage());
            }
        }
        // Counted before the write decision; the summary shows it only when the file was written.
        outcome.invoiceCount = invoices.size();

        // Returns with no file and no status change. exportedHauptauftragIds may still be filled
        // here, but xmlGeschrieben stays false, so the caller's callback does not run.
        if (outcome.syncGateBlocked || invoices.isEmpty()) {
            return outcome;
        }
        // Invoices that contain no billable sub-order do not produce a file.
        if (auftragIdsToMark.isEmpty()) {
            outcome.errors.add("Keine verrechenbaren Subaufträge — XML wurde nicht geschrieben.");
            outcome.exportedHauptauftragIds.clear(); // keine XML geschrieben
            return outcome;
        }

        // Reihenfolge: erst XML in eine temporäre Datei schreiben, dann Status setzen,
        // erst wenn das gelungen ist in den finalen Dateinamen umbenennen.
        Path partial = target.resolveSibling(target.getFileName().toString() + ".partial");
        try {
            LoadingDialog.updateStatus("XML wird geschrieben...");
            exportService.writeXml(partial, invoices);

            LoadingDialog.updateStatus("Status «verrechnet» wird gesetzt...");
            List<String> markErrors = new ArrayList<>();
            // Each sub-order is marked on its own, so one failure does not stop the remaining
            // updates.
            for (Long auftragId : auftragIdsToMark) {
                try {
                    exportService.setAuftragVerrechnet(auftragId);
                    outcome.marked++;
                } catch (Exception ex) {
                    logger.logError("Status verrechnet setzen fehlgeschlagen: " + auftragId, ex);
                    markErrors.add("Status «verrechnet» für Auftrag " + auftragId + ": " + ex.getMessage());
                }
            }
            // A partial marking releases no file: the move is skipped and the finally block
            // deletes the .partial file. Sub-orders already marked stay marked, and the message
            // gives their count.
            if (!markErrors.isEmpty() || outcome.marked < auftragIdsToMark.size()) {
                outcome.errors.addAll(markErrors);
                outcome.errors.add("Export abgebrochen: Status konnte nicht vollständig gesetzt werden. Es wurde keine Rechnungsdatei freigegeben"
                        + (outcome.marked > 0 ? " (Hinweis: " + outcome.marked + " Subauftrag(e) wurden ggf. bereits auf «verrechnet» gesetzt)." : "."));
                outcome.exportedHauptauftragIds.clear(); // keine finale XML → keine Hauptaufträge als exportiert melden
                return outcome;
            }

            try {
                // Tries an atomic replace first. If that throws an IOException, it falls back to a
                // plain replacing move.
                Files.move(partial, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (IOException atomicFailed) {
                Files.move(partial, target, StandardCopyOption.REPLACE_EXISTING);
            }
            // Set only after the move succeeded, and the callers use it as the sign of a finished
            // export.
            outcome.xmlGeschrieben = true;
        } finally {
            // Runs on every path. After a successful move the .partial file no longer exists, and
            // if writeXml throws, the exception reaches the error callback after this cleanup.
            try {
                Files.deleteIfExists(partial);
            } catch (IOException ignore) {
                // Aufräumen best effort
            }
        }
        return outcome;
    }

    private void zeigeExportErgebnis(ExportOutcome outcome) {
        // Hides the loading dialog before any message, for success and failure alike.
        if (outcome == null) return;
        LoadingDialog.hideDialog(parentWindow());
        // Without a written file, errors and warnings are listed together. A sync-gate block that
        // has known positions also offers to open the Stammdaten.
        if (!outcome.xmlGeschrieben) {
            StringBuilder msg = new StringBuilder(outcome.syncGateBlocked
                    ? "Export abgebrochen — nicht «geprüfte» Positionen.\nEs wurde keine Rechnungsdatei erstellt, Status unverändert.\n"
                    : "Es wurde keine Rechnungsdatei erstellt.\n");
            for (String e : outcome.errors) msg.append("\n• ").append(e);
            for (String w : outcome.warnings) msg.append("\n• ").append(w);
            if (outcome.syncGateBlocked && !outcome.ungeprueftePositionen.isEmpty()) {
                zeigeUngeprueftDialog(msg.toString(), outcome.ungeprueftePositionen);
            } else {
                JOptionPane.showMessageDialog(UIUtils.dialogParent(parent), msg.toString(),
                        "Export", JOptionPane.WARNING_MESSAGE);
            }
            return;
        }
        StringBuilder summary = new StringBuilder();
        summary.append(outcome.invoiceCount).append(" Rechnung(en) nach\n")
                .append(outcome.target.toAbsolutePath()).append("\n\n");
        // marked counts sub-orders, not Hauptaufträge. The wording changes for a re-export because
        // those sub-orders may already have been verrechnet.
        if (outcome.erneuterExport) {
            summary.append(outcome.marked)
                    .append(" Subauftrag(e) bestätigt (Status «verrechnet» beibehalten / erneut gesetzt).");
        } else {
            summary.append(outcome.marked).append(" Subauftrag(e) auf «verrechnet» gesetzt.");
        }
        if (outcome.hasZeitraum) {
            summary.append("\nZeitraum: ").append(outcome.von).append(" – ").append(outcome.bis);
        }
        if (!outcome.warnings.isEmpty()) {
            summary.append("\n\nHinweise:");
            for (String w : outcome.warnings) summary.append("\n• ").append(w);
        }
        if (!outcome.errors.isEmpty()) {
            summary.append("\n\nProbleme:");
            for (String e : outcome.errors) summary.append("\n• ").append(e);
        }
        // Problems that did not prevent the file, such as build errors for other Hauptaufträge,
        // switch the icon to a warning.
        JOptionPane.showMessageDialog(UIUtils.dialogParent(parent), summary.toString(),
                "Export abgeschlossen",
                outcome.errors.isEmpty() ? JOptionPane.INFORMATION_MESSAGE : JOptionPane.WARNING_MESSAGE);
    }

    private void zeigeUngeprueftDialog(String message,
                                       List<ErpTransferInvoiceBuilder.UngeprueftePosition> positionen) {
        Window owner = parentWindow();
        // Needs a non-empty list; both callers check for emptiness before calling.
        ErpTransferInvoiceBuilder.UngeprueftePosition erste = positionen.get(0);
        // A single position is named on the button, cut to at most 40 characters; several
        // positions show only their count.
        String openLabel = positionen.size() == 1
                ? "«" + kuerze(erste.bezeichnung, 40) + "» bearbeiten"
                : "Stammdaten öffnen (" + positionen.size() + ")";
        Object[] options = {openLabel, "OK"};
        int choice = JOptionPane.showOptionDialog(parent, message, "Export",
                JOptionPane.DEFAULT_OPTION, JOptionPane.WARNING_MESSAGE, null, options, options[0]);
        // Index 0 is the open button. OK or closing the dialog opens nothing.
        if (choice == 0) {
            if (positionen.size() == 1) {
                ErpTransferStammdatenOpener.oeffne(owner, erste);
            } else {
                ErpTransferStammdatenOpener.oeffneAlle(owner, positionen);
            }
        }
    }

    /**
     * Trims the text, and if it is still too long keeps max-1 characters plus "…". A 45-character
     * name with max 40 becomes 39 characters plus the ellipsis; null gives "".
     */
    private static String kuerze(String text, int max) {
        if (text == null) return "";
        String t = text.trim();
        if (t.length() <= max) return t;
        return t.substring(0, Math.max(0, max - 1)) + "…";
    }

    /**
     * Result of sammleStatusVorpruefung, read on the callback by wendeStatusVorpruefungAn. Each
     * Hauptauftrag lands in at most one bucket.
     */
    private static final class StatusVorpruefung {
        final List<String> hardErrors = new ArrayList<>();
        final List<String> uebersprungen = new ArrayList<>();
        final List<Long> behalten = new ArrayList<>();
        final List<Long> verrechnetKandidaten = new ArrayList<>();
        int eigenproduktionUebersprungen;
        /**
         * Set only when the check ran for exactly one ID; it then replaces all the other buckets.
         */
        String singleBlockMessage;
    }

    private static final class SyncVorpruefung {
        final List<ErpTransferInvoiceBuilder.UngeprueftePosition> ungeprueft = new ArrayList<>();
    }

    /**
     * Filled by fuehreExportAus and read by zeigeExportErgebnis and the success callback.
     */
    private static final class ExportOutcome {
        Path target;
        boolean hasZeitraum;
        LocalDate von;
        LocalDate bis;
        /**
         * True when any build hit the sync gate; it then prevents the write and selects the
         * unchecked-positions message.
         */
        boolean syncGateBlocked;
        boolean xmlGeschrieben;
        boolean erneuterExport;
        int invoiceCount;
        int marked;
        final List<String> warnings = new ArrayList<>();
        final List<String> errors = new ArrayList<>();
        final List<ErpTransferInvoiceBuilder.UngeprueftePosition> ungeprueftePositionen = new ArrayList<>();
        /**
         * Cleared whenever no final XML was released, so the caller is never told about orders
         * missing from a file.
         */
        final Set<Long> exportedHauptauftragIds = new LinkedHashSet<>();
    }

    /**
     * Returns null when the user cancels. Otherwise it adds ".xml" when the name lacks it in any
     * letter case: "rechnung" becomes rechnung.xml, while "A.XML" stays as it is.
     */
    private Path chooseTargetFile() {
        String dir = ErpTransferConfig.get("erptansfer.export.dir", "");
        // A blank setting passes null, and JFileChooser then opens its default directory.
        JFileChooser fc = new JFileChooser(dir.isBlank() ? null : new File(dir));
        String name = "AOFaktImport_" + LocalDateTime.now().format(FILE_TS) + ".xml";
        fc.setSelectedFile(new File(name));
        fc.setDialogTitle("AgroOffice-XML speichern");
        if (fc.showSaveDialog(parent) != JFileChooser.APPROVE_OPTION) {
            return null;
        }
        File f = fc.getSelectedFile();
        if (f == null) return null;
        if (!f.getName().toLowerCase().endsWith(".xml")) {
            f = new File(f.getParentFile(), f.getName() + ".xml");
        }
        return f.toPath();
    }

    /**
     * Returns the parent itself when it is a Window, and the window containing a JComponent. Any
     * other component gives null.
     */
    private Window parentWindow() {
        if (parent instanceof Window) {
            return (Window) parent;
        }
        if (parent instanceof JComponent) {
            return SwingUtilities.getWindowAncestor(parent);
        }
        return null;
    }
}
