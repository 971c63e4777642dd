/*
 * Drives the PDF exports of the production area from Swing: a period report of main orders with
 * quantity totals, a delivery-note export for a period, and the delivery note of a single main
 * order, which can be saved as PDF or printed. The period exports first ask for an inclusive date
 * range and build a text body with the services. They then hand building and saving to
 * ClientButtonActionHelper, whose success step opens the save chooser and calls PDFGenerator. The
 * single-order path refreshes the order status and requires finished production. When traceability
 * is enabled, it can also release the remaining production records before it writes a PDF through
 * LieferscheinPDFGenerator or prints through the Java print API. Each PDF receives the letterhead
 * map built by ladeEigenbetriebDaten, and dialogs are anchored through the shared parent
 * component.
 */
package util;

import core.Config;
import core.UserManager;

import dto.HauptauftragDTO;
import dto.ProduktionsmengenAggregation;

import gui.dialog.LieferscheinDruckDialog;
import gui.dialog.ZeitraumAuswahlDialog;
import gui.util.ClientButtonActionHelper;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.print.PrinterJob;
import java.io.File;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.print.PrintService;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.WindowConstants;
import javax.swing.filechooser.FileNameExtensionFilter;

import model.AuftragStatus;
import model.Kunde;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.printing.PDFPageable;

import service.AuftragService;
import service.HauptauftragService;
import service.KundeService;
import service.LieferscheinService;
import service.ProduktionService;
import service.ProduktionsfreigabeService;

/**
 * Hilfsklasse für PDF-Exporte im Arbeitsbereich Produktion (Übersicht, Lieferschein).
 */
public class ProduktionExportHelper {

    private static final DateTimeFormatter DATE_DISPLAY = DateTimeFormatter.ofPattern("dd.MM.yyyy");
    /**
     * The component that message boxes and file choosers are placed against; parentWindow derives
     * the owning window from it for the modal close dialog, the print dialog and the loading
     * indicators.
     */
    private final Component parent;
    private final HauptauftragService hauptauftragService;
    private final AuftragService auftragService;
    private final ProduktionService produktionService;
    /**
     * Resolves the customer name shown in the print dialog and also supplies the letterhead record
     * that ladeEigenbetriebDaten turns into the header data of every generated PDF.
     */
    private final KundeService kundeService;

    /**
     * Stores the references without checks, so a null service only fails when the export path that
     * uses it first calls it.
     */
    public ProduktionExportHelper(Component parent, HauptauftragService hauptauftragService,
                                  AuftragService auftragService, ProduktionService produktionService,
                                  KundeService kundeService) {
        this.parent = parent;
        this.hauptauftragService = hauptauftragService;
        this.auftragService = auftragService;
        this.produktionService = produktionService;
        this.kundeService = kundeService;
    }

    /**
     * Closing or cancelling the range dialog yields null and nothing is exported; otherwise both
     * chosen days are passed on as inclusive bounds.
     */
    public void zeigeExportZeitraumDialog() {
        ZeitraumAuswahlDialog.ZeitraumAuswahl auswahl = ZeitraumAuswahlDialog.showDialog(
                parent, "Produktionsübersicht – Zeitraum", "Export starten");
        if (auswahl == null) {
            return;
        }
        startProduktionsuebersichtExport(auswahl.vonInklusiv(), auswahl.bisInklusiv());
    }

    /**
     * Exportiert den Lieferschein für einen Hauptauftrag.
     */
    public void exportiereLieferscheinFuerHauptauftrag(Integer hauptauftragId) {
        // Passing null as callback means nothing is scheduled afterwards, even when the user
        // chooses to close and release the order.
        oeffneLieferscheinDruckDialog(hauptauftragId, null);
    }

    /**
     * Same flow as the print variant below: both names lead to the one dialog in which the user
     * chooses PDF or printing, so the method name does not preselect the output.
     */
    public void exportiereLieferscheinFuerHauptauftrag(Integer hauptauftragId, Runnable onFreigabeErfolgreich) {
        oeffneLieferscheinDruckDialog(hauptauftragId, onFreigabeErfolgreich);
    }

    public void druckeLieferscheinFuerHauptauftrag(Integer hauptauftragId, Runnable onFreigabeErfolgreich) {
        oeffneLieferscheinDruckDialog(hauptauftragId, onFreigabeErfolgreich);
    }

    /**
     * Runs the single-order flow in a fixed order: check the selection, reload the order with a
     * corrected status, require finished production, load the note rows, optionally release the
     * order, resolve the customer name, ask for the output, produce it and schedule the callback.
     * The release happens before the output dialog, so cancelling that dialog later does not undo
     * it.
     */
    public void oeffneLieferscheinDruckDialog(Integer hauptauftragId, Runnable onFreigabeErfolgreich) {
        // A null id means no table row is selected; the user is warned and no service is called.
        if (hauptauftragId == null) {
            JOptionPane.showMessageDialog(UIUtils.dialogParent(parent),
                    "Bitte wählen Sie zuerst eine Zeile in der Tabelle aus.",
                    "Keine Zeile ausgewählt",
                    JOptionPane.WARNING_MESSAGE);
            return;
        }

        try {
            // The id is widened to long for the lookup; a null result stops the flow with an error
            // message that names the number.
            HauptauftragDTO hauptauftrag = hauptauftragService.findById(hauptauftragId.longValue());
            if (hauptauftrag == null) {
                JOptionPane.showMessageDialog(UIUtils.dialogParent(parent),
                        "Auftrag Nr. " + hauptauftragId + " nicht gefunden.",
                        "Fehler",
                        JOptionPane.ERROR_MESSAGE);
                return;
            }

            try {
                // korrigiereStatus runs before the status check so the decisions below use the
                // recalculated status; if it throws, only a warning is logged and the order loaded
                // first is kept, and a null reload also keeps the earlier object.
                hauptauftragService.korrigiereStatus(hauptauftragId.longValue());
                HauptauftragDTO neu = hauptauftragService.findById(hauptauftragId.longValue());
                if (neu != null) {
                    hauptauftrag = neu;
                }
            } catch (Exception syncEx) {
                LogManager.getInstance().logWarning(
                        "Lieferschein: Status-Synchronisation (korrigiereStatus) fehlgeschlagen: " + syncEx.getMessage());
            }

            // Prüfe ob Produktion beendet ist
            String status = hauptauftrag.getStatus();
            // For any status that istProduktionFertig rejects, the message shows the label from
            // fromDbValue and the method returns before any delivery-note data is read.
            if (!AuftragStatus.istProduktionFertig(status)) {
                AuftragStatus aktuell = AuftragStatus.fromDbValue(status);
                JOptionPane.showMessageDialog(UIUtils.dialogParent(parent),
                        "Der Lieferschein kann erst erstellt werden, wenn die Produktion beendet ist.\n\n"
                        + "Hauptauftrag " + hauptauftragId + " – aktueller Status: " + aktuell.label() + ".",
                        "Produktion noch nicht beendet",
                        JOptionPane.WARNING_MESSAGE);
                return;
            }

            // Hole Lieferschein-Daten
            LieferscheinService lieferscheinService = new LieferscheinService();
            // A new LieferscheinService is created per call; an empty row list ends the flow with
            // an information message, so the print dialog never opens without data.
            List<Map<String, Object>> lieferscheine = lieferscheinService.findeLieferscheinDatenFuerHauptauftrag(hauptauftragId);

            if (lieferscheine.isEmpty()) {
                JOptionPane.showMessageDialog(UIUtils.dialogParent(parent),
                        "Keine Lieferschein-Daten für Auftrag Nr. " + hauptauftragId + " gefunden.",
                        "Keine Daten",
                        JOptionPane.INFORMATION_MESSAGE);
                return;
            }

            // Bei aktivierter Traceability fragen, ob der Auftrag abgeschlossen werden soll.
            // Die Antwort bestimmt später das Callback.
            int dialogResult;
            // The close question only applies when the status is not read-only and at least one
            // production record is still unreleased. With traceability off the answer is fixed to
            // NO_OPTION without asking. With it on, closing the question window cancels the whole
            // export, and Yes releases the open records at once, before the output is chosen.
            if (!AuftragStatus.istSchreibgeschuetzt(status) && !istAuftragBereitsBeendet(hauptauftragId)) {
                if (!Config.isTraceabilityEnabled()) {
                    dialogResult = JOptionPane.NO_OPTION;
                } else {
                    dialogResult = zeigeAbschliessenDialog(hauptauftragId);
                    if (dialogResult == JOptionPane.CLOSED_OPTION) {
                        return; // Abgebrochen
                    }
                    if (dialogResult == JOptionPane.YES_OPTION) {
                        abschliesseAuftrag(hauptauftragId);
                    }
                }
            } else {
                // Auftrag bereits beendet: Lieferschein direkt drucken
                dialogResult = JOptionPane.NO_OPTION;
            }

            // Kundenname für den Druckdialog ermitteln
            String kundenAnzeige = "";
            // The customer name is built first from the customer record via KundeDisplayStrings;
            // any exception from that lookup is swallowed so the print dialog can still open.
            try {
                Kunde k = kundeService.findById(hauptauftrag.getKndId());
                if (k != null) {
                    kundenAnzeige = KundeDisplayStrings.formatAnzeigename(k, "");
                }
            } catch (Exception ignored) {
                // Fallback über die Daten der Lieferscheinzeilen
            }
            // If the record gave no name, the first note row is read under "Kunde", then "KUNDE";
            // get(0) cannot fail because the empty case returned above, and with both keys missing
            // the dialog shows an empty customer.
            if (kundenAnzeige == null || kundenAnzeige.isBlank()) {
                Object kd = lieferscheine.get(0).get("Kunde");
                if (kd == null) {
                    kd = lieferscheine.get(0).get("KUNDE");
                }
                kundenAnzeige = kd != null ? kd.toString() : "";
            }

            // The result carries the chosen action together with the print service and copy count;
            // ABBRECHEN ends the flow here, while any release done above stays in place.
            LieferscheinDruckDialog.Result druck = LieferscheinDruckDialog.show(
                    parentWindow(), hauptauftragId, kundenAnzeige);
            if (druck.aktion == LieferscheinDruckDialog.Aktion.ABBRECHEN) {
                return; // Abgebrochen
            }
            // Example: id 42 gives "Lieferschein_42", used as the suggested file name for PDF and
            // as job name and temp-file prefix for printing.
            String filename = "Lieferschein_" + hauptauftragId;
            // Every action other than PDF reaching this point is treated as printing, because
            // ABBRECHEN has already returned.
            if (druck.aktion == LieferscheinDruckDialog.Aktion.PDF) {
                speichereLieferscheinDirektAlsPDF(lieferscheine, filename);
            } else {
                druckeLieferscheinMitEinstellungen(lieferscheine, filename, druck.printService, druck.kopien);
            }

            // Bei Abschluss: Callback nach dem Druckvorgang auf dem EDT ausführen
            if (dialogResult == JOptionPane.YES_OPTION && onFreigabeErfolgreich != null) {
                // The callback depends only on the Yes answer, not on whether the release or the
                // output succeeded, and invokeLater queues it on the event thread so it runs after
                // the current event has finished.
                SwingUtilities.invokeLater(onFreigabeErfolgreich);
            }

        } catch (Exception | LinkageError ex) {
            // LinkageError is caught together with Exception, so a class that fails to link during
            // this flow is reported through ErrorHandler instead of propagating to the caller.
            ErrorHandler.handleThrowable(ex, "Lieferschein-Export",
                    UIUtils.dialogParent(parent));
        }
    }

    /**
     * Period variant of the delivery note: the same inclusive range dialog, but the export
     * collects the notes of all orders in the range instead of one order.
     */
    public void zeigeLieferscheinExportDialog() {
        ZeitraumAuswahlDialog.ZeitraumAuswahl auswahl = ZeitraumAuswahlDialog.showDialog(
                parent, "Lieferschein – Zeitraum", "Lieferschein exportieren");
        if (auswahl == null) {
            return;
        }
        startLieferscheinExport(auswahl.vonInklusiv(), auswahl.bisInklusiv());
    }

    /**
     * Hands three steps to ClientButtonActionHelper: building the report text as the work step,
     * choosing the file and creating the PDF as the success step, and a logged error message as
     * the failure step.
     */
    private void startProduktionsuebersichtExport(LocalDate vonDatum, LocalDate bisDatum) {
        Window owner = parentWindow();
        ClientButtonActionHelper.runWithDelayedLoading(
                owner,
                "Export wird vorbereitet…",
                500L,
                () -> buildProduktionsuebersichtPayload(vonDatum, bisDatum),
                payload -> speichereExportDirektAlsPDF(payload.content(), payload.filename(), payload.title()),
                ex -> {
                    LogManager.getInstance().logError("Fehler beim Exportieren des Zeitraums", ex);
                    JOptionPane.showMessageDialog(UIUtils.dialogParent(parent),
                            "Fehler beim Exportieren: " + ex.getMessage(),
                            "Fehler",
                            JOptionPane.ERROR_MESSAGE);
                }
        );
    }

    /**
     * Same three-step structure as the overview export; only the payload builder and the error
     * texts differ.
     */
    private void startLieferscheinExport(LocalDate vonDatum, LocalDate bisDatum) {
        Window owner = parentWindow();
        ClientButtonActionHelper.runWithDelayedLoading(
                owner,
                "Export wird vorbereitet…",
                500L,
                () -> buildLieferscheinPayload(vonDatum, bisDatum),
                payload -> speichereExportDirektAlsPDF(payload.content(), payload.filename(), payload.title()),
                ex -> {
                    LogManager.getInstance().logError("Fehler beim Lieferschein-Export", ex);
                    JOptionPane.showMessageDialog(UIUtils.dialogParent(parent),
                            "Fehler beim Lieferschein-Export: " + ex.getMessage(),
                            "Fehler",
                            JOptionPane.ERROR_MESSAGE);
                }
        );
    }

    /**
     * Packs the report text with a file name and the PDF title; the name is
     * "ProduktionsUebersicht_" followed by both range days as yyyyMMdd, joined by an underscore,
     * and the extension is added later by the chooser.
     */
    private ExportPdfPayload buildProduktionsuebersichtPayload(LocalDate vonDatum, LocalDate bisDatum)
            throws Exception {
        String content = buildProduktionsuebersichtContent(vonDatum, bisDatum);
        String filename = "ProduktionsUebersicht_"
                + vonDatum.format(DateTimeFormatter.ofPattern("yyyyMMdd"))
                + "_"
                + bisDatum.format(DateTimeFormatter.ofPattern("yyyyMMdd"));
        return new ExportPdfPayload(content, filename, "Produktions-Übersicht");
    }

    /**
     * Loads all note rows of the range and lets LieferscheinService render them as text together
     * with the range; the file name uses the same yyyyMMdd pattern with the prefix
     * "Lieferschein_".
     */
    private ExportPdfPayload buildLieferscheinPayload(LocalDate vonDatum, LocalDate bisDatum) throws Exception {
        LieferscheinService lieferscheinService = new LieferscheinService();
        List<Map<String, Object>> lieferscheine =
                lieferscheinService.findeLieferscheinDatenFuerZeitraum(vonDatum, bisDatum);
        String content = lieferscheinService.formatiereLieferscheinAlsText(lieferscheine, vonDatum, bisDatum);
        String filename = "Lieferschein_"
                + vonDatum.format(DateTimeFormatter.ofPattern("yyyyMMdd"))
                + "_"
                + bisDatum.format(DateTimeFormatter.ofPattern("yyyyMMdd"));
        return new ExportPdfPayload(content, filename, "Lieferschein");
    }

    /**
     * Builds the report as text in a simple markup. It starts with a header holding the range and
     * export time, then a "# " heading with the order count and a "TABLE_HEADER:" line followed by
     * one " | " separated row per order. A "# " summary with totals and per-group breakdowns
     * closes it.
     */
    private String buildProduktionsuebersichtContent(LocalDate vonDatum, LocalDate bisDatum) throws SQLException {
        StringBuilder export = new StringBuilder();
        export.append("Zeitraum: ")
                .append(vonDatum.format(DateTimeFormatter.ofPattern("dd.MM.yyyy")))
                .append(" bis ")
                .append(bisDatum.format(DateTimeFormatter.ofPattern("dd.MM.yyyy")))
                .append("\n");
        export.append("Exportiert am: ")
                .append(LocalDateTime.now().format(DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm:ss")))
                .append("\n\n");

        // All orders are loaded, and the date filter below is applied in memory rather than by the
        // service.
        List<Map<String, Object>> alleHauptauftraege = hauptauftragService.findeMitKundenUndProduktion();
        List<Map<String, Object>> gefilterteHauptauftraege = new ArrayList<>();

        // Both range ends are inclusive, so a row dated on the last day passes because isAfter is
        // false for equal days. The date comes from "Datum" or else "DATUM". Timestamp and
        // java.sql.Date are converted, and a String must match dd.MM.yyyy or the row is skipped. A
        // missing date or any other type leaves the date null, which drops the row.
        for (Map<String, Object> hauptauftrag : alleHauptauftraege) {
            Object datumObj = hauptauftrag.get("Datum");
            if (datumObj == null) {
                datumObj = hauptauftrag.get("DATUM");
            }
            if (datumObj != null) {
                LocalDate hauptauftragDatum = null;
                if (datumObj instanceof Timestamp) {
                    hauptauftragDatum = ((Timestamp) datumObj).toLocalDateTime().toLocalDate();
                } else if (datumObj instanceof Date) {
                    hauptauftragDatum = ((Date) datumObj).toLocalDate();
                } else if (datumObj instanceof String) {
                    try {
                        hauptauftragDatum = LocalDate.parse((String) datumObj, DateTimeFormatter.ofPattern("dd.MM.yyyy"));
                    } catch (Exception e) {
                        continue;
                    }
                }
                if (hauptauftragDatum != null
                        && !hauptauftragDatum.isBefore(vonDatum)
                        && !hauptauftragDatum.isAfter(bisDatum)) {
                    gefilterteHauptauftraege.add(hauptauftrag);
                }
            }
        }

        // The count in the heading is the number of rows that passed the date filter.
        export.append("# AUFTRÄGE (").append(gefilterteHauptauftraege.size()).append(")\n\n");
        export.append("TABLE_HEADER:Nr. | Datum | Kd-Nr. | Kunde | Ort | Status | Posten\n");

        // Only ids stored as a Number under either key are collected, and the summary totals are
        // aggregated from exactly these ids in one service call.
        List<Long> hauptauftragIds = new ArrayList<>();
        for (Map<String, Object> hauptauftrag : gefilterteHauptauftraege) {
            Object hauptauftragIdObj = hauptauftrag.get("Hauptauftrag_ID");
            if (hauptauftragIdObj == null) {
                hauptauftragIdObj = hauptauftrag.get("HAUPTAUFTRAG_ID");
            }
            if (hauptauftragIdObj instanceof Number) {
                hauptauftragIds.add(((Number) hauptauftragIdObj).longValue());
            }
        }

        ProduktionsmengenAggregation mengen = produktionService.aggregiereMengenFuerHauptauftraege(hauptauftragIds);

        // The second pass writes one table row per filtered order that has an id, with the columns
        // in the same order as the TABLE_HEADER line.
        for (Map<String, Object> hauptauftrag : gefilterteHauptauftraege) {
            Object hauptauftragIdObj = hauptauftrag.get("Hauptauftrag_ID");
            if (hauptauftragIdObj == null) {
                hauptauftragIdObj = hauptauftrag.get("HAUPTAUFTRAG_ID");
            }
            if (hauptauftragIdObj != null) {
                int hauptauftragId = ((Number) hauptauftragIdObj).intValue();

                Object datumObj = hauptauftrag.get("Datum");
                String datumStr = "N/A";
                // The display date goes through Config.formatDateForDisplay for Timestamp,
                // java.sql.Date and LocalDate; any other type is printed with toString, and a
                // missing value prints "N/A".
                if (datumObj != null) {
                    if (datumObj instanceof Timestamp) {
                        datumStr = Config.formatDateForDisplay(((Timestamp) datumObj).toLocalDateTime().toLocalDate());
                    } else if (datumObj instanceof Date) {
                        datumStr = Config.formatDateForDisplay(((Date) datumObj).toLocalDate());
                    } else if (datumObj instanceof LocalDate) {
                        datumStr = Config.formatDateForDisplay((LocalDate) datumObj);
                    } else {
                        datumStr = datumObj.toString();
                    }
                }

                String kundeId = hauptauftrag.get("Knd_ID") != null ? hauptauftrag.get("Knd_ID").toString() : "";

                String status = hauptauftrag.get("Status") != null ? hauptauftrag.get("Status").toString() : "N/A";

                // The organisation flag counts as set for Boolean.TRUE or for any value whose text
                // is "true" in any letter case.
                Object firmaFlag = hauptauftrag.get("IstOrganisation");
                boolean isFirma = firmaFlag != null
                        && (Boolean.TRUE.equals(firmaFlag) || "true".equalsIgnoreCase(firmaFlag.toString()));

                // For organisations the name is composed from up to four fields. Example: name
                // "Org", suffix "Ost", first name "V", last name "N" gives "Org Ost, V N"; without
                // an organisation name it is just "V N", and a suffix alone is dropped. With
                // nothing at all it becomes "Organisation" plus the customer number; other
                // customers use the "Kunde" column or "N/A".
                String kunde;
                if (isFirma) {
                    String organisationsname = hauptauftrag.get("Organisationsname") != null
                            ? hauptauftrag.get("Organisationsname").toString().trim() : "";
                    String organisationszusatz = hauptauftrag.get("Organisationszusatz") != null
                            ? hauptauftrag.get("Organisationszusatz").toString().trim() : "";
                    String vorname = hauptauftrag.get("Vorname") != null
                            ? hauptauftrag.get("Vorname").toString().trim() : "";
                    String name = hauptauftrag.get("Name") != null
                            ? hauptauftrag.get("Name").toString().trim() : "";

                    StringBuilder kb = new StringBuilder();
                    if (!organisationsname.isEmpty()) {
                        kb.append(organisationsname);
                        if (!organisationszusatz.isEmpty()) {
                            kb.append(" ").append(organisationszusatz);
                        }
                    }

                    String ansprechpartner = "";
                    // The contact uses first and last name when both are present, otherwise
                    // whichever one exists.
                    if (!vorname.isEmpty() && !name.isEmpty()) {
                        ansprechpartner = vorname + " " + name;
                    } else if (!name.isEmpty()) {
                        ansprechpartner = name;
                    } else if (!vorname.isEmpty()) {
                        ansprechpartner = vorname;
                    }

                    if (kb.length() > 0 && !ansprechpartner.isEmpty()) {
                        kb.append(", ").append(ansprechpartner);
                    } else if (kb.length() == 0 && !ansprechpartner.isEmpty()) {
                        kb.append(ansprechpartner);
                    } else if (kb.length() == 0) {
                        kb.append("Organisation").append(" ").append(kundeId);
                    }
                    kunde = kb.toString();
                } else {
                    kunde = hauptauftrag.get("Kunde") != null ? hauptauftrag.get("Kunde").toString() : "N/A";
                }

                // Missing values fall back so every row keeps all seven cells: "N/A" for the place
                // and "0" for the item count.
                String ort = hauptauftrag.get("Ort") != null ? hauptauftrag.get("Ort").toString() : "N/A";

                String posten = hauptauftrag.get("AnzahlPosten") != null ? hauptauftrag.get("AnzahlPosten").toString() : "0";

                export.append(hauptauftragId).append(" | ")
                        .append(datumStr).append(" | ")
                        .append(kundeId).append(" | ")
                        .append(kunde).append(" | ")
                        .append(ort).append(" | ")
                        .append(status).append(" | ")
                        .append(posten).append("\n");
            }
        }

        // The totals come from the aggregation over the collected ids, not from summing the rows
        // printed above.
        export.append("\n# ZUSAMMENFASSUNG\n\n");
        export.append("Gesamt Produktionsmenge: ").append(formatLiter(mengen.getGesamtLiter())).append("\n");
        export.append("Gesamt Gebinde: ").append(formatStueck(mengen.getGesamtGebindeStueck())).append("\n");

        // The breakdowns by processing and by raw material only appear when their maps hold
        // entries.
        appendMengenAufschluesselung(export, "Nach Verarbeitung", mengen.getLiterByVerarbeitung());
        appendMengenAufschluesselung(export, "Nach Rohstoff", mengen.getLiterByRohstoff());

        return export.toString();
    }

    /**
     * Writes a titled block with one "name: liters" line per entry, in the map's iteration order;
     * a null or empty map writes nothing, not even the title.
     */
    private static void appendMengenAufschluesselung(StringBuilder export, String titel,
                                                     Map<String, Double> literByName) {
        if (literByName == null || literByName.isEmpty()) {
            return;
        }
        export.append("\n").append(titel).append(":\n");
        for (Map.Entry<String, Double> entry : literByName.entrySet()) {
            export.append(entry.getKey()).append(": ").append(formatLiter(entry.getValue())).append("\n");
        }
    }

    /**
     * Formats with German grouping and no decimals, then swaps the grouping dot for an apostrophe.
     * Example: 1234567.6 becomes "1.234.568" and then "1'234'568 L".
     */
    private static String formatLiter(double liter) {
        String zahl = String.format(Locale.GERMANY, "%,.0f", liter).replace('.', '\'');
        return zahl + " L";
    }

    /**
     * Same grouping as formatLiter for whole counts: 12345 gives "12'345 Stk.".
     */
    private static String formatStueck(int stueck) {
        String zahl = String.format(Locale.GERMANY, "%,d", stueck).replace('.', '\'');
        return zahl + " Stk.";
    }

    /**
     * getWindowAncestor returns null for a component outside any window, and the failed pattern
     * match also yields null, so callers then get a null owner.
     */
    private Window parentWindow() {
        return SwingUtilities.getWindowAncestor(parent) instanceof Window window ? window : null;
    }

    /**
     * Zeigt den Dialog "Auftrag abschliessen und freigeben?".
     * @return JOptionPane.YES_OPTION = Abschliessen, NO_OPTION = Nur exportieren, CLOSED_OPTION = Abbrechen
     */
    private int zeigeAbschliessenDialog(int hauptauftragId) {
        // The dialog is application-modal, so setVisible below blocks until a button or the close
        // box disposes it.
        Window owner = parentWindow();
        JDialog dialog = new JDialog(owner, "Auftrag abschliessen", Dialog.ModalityType.APPLICATION_MODAL);
        dialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

        // The answer lives in a one-element array so the button lambdas can write it; it starts as
        // CLOSED_OPTION, which is returned when the window is closed without a button.
        final int[] ergebnis = {JOptionPane.CLOSED_OPTION};

        JPanel content = new JPanel(new BorderLayout(0, 12));
        content.setBorder(BorderFactory.createEmptyBorder(16, 20, 12, 20));

        // The fixed body width in the HTML sets where the message text wraps.
        JLabel message = new JLabel(
                "<html><body style='width:360px'><b>Auftrag abschliessen und freigeben?</b><br><br>Der Auftrag Nr. "
                        + hauptauftragId
                        + " wird damit freigegeben und kann nicht mehr bearbeitet werden.</body></html>");
        message.setIcon(UIManager.getIcon("OptionPane.questionIcon"));
        message.setIconTextGap(16);
        message.setVerticalAlignment(SwingConstants.TOP);
        content.add(message, BorderLayout.CENTER);

        JPanel south = new JPanel(new FlowLayout(FlowLayout.TRAILING, 10, 0));
        UIUtils.applyStandardAdminDialogFooterStyle(south);
        JButton btnJa = UIUtils.createStandardAdminButton("Abschliessen", 180);
        JButton btnNein = UIUtils.createStandardAdminButton("Nein, nur exportieren", 200);

        btnJa.addActionListener(e -> { ergebnis[0] = JOptionPane.YES_OPTION; dialog.dispose(); });
        btnNein.addActionListener(e -> { ergebnis[0] = JOptionPane.NO_OPTION; dialog.dispose(); });

        // With trailing flow alignment, adding "Nein" first places "Abschliessen" at the far
        // right.
        south.add(btnNein);
        south.add(btnJa);
        content.add(south, BorderLayout.SOUTH);

        dialog.setContentPane(content);
        // Enter triggers "Nein, nur exportieren", so a plain key press never releases the order.
        dialog.getRootPane().setDefaultButton(btnNein);
        dialog.pack();
        dialog.setLocationRelativeTo(parent);
        dialog.setVisible(true);

        return ergebnis[0];
    }

    /**
     * Prüft ob alle zugehörigen Produktionsdatensätze bereits freigegeben sind.
     */
    private boolean istAuftragBereitsBeendet(int hauptauftragId) {
        try {
            // The order counts as finished when it has no production records or when every record
            // id maps to TRUE; an id missing from the status map counts as not released.
            List<Long> prodIds = produktionService.findProduktionsIdsByHauptauftrag(hauptauftragId);
            if (prodIds.isEmpty()) {
                return true; // Keine Produktionsdatensätze = kein Auftrag zum Abschliessen
            }
            ProduktionsfreigabeService freigabeService = new ProduktionsfreigabeService();
            Map<Long, Boolean> freigabeStatus = freigabeService.getFreigabeStatusByProdIds(prodIds);
            for (Long prodId : prodIds) {
                if (!Boolean.TRUE.equals(freigabeStatus.get(prodId))) {
                    return false; // Mindestens ein Produktionsdatensatz noch nicht freigegeben
                }
            }
            return true; // Alle freigegeben
        } catch (Exception ex) {
            // On any exception the check answers false, so the caller may still show the close
            // question.
            LogManager.getInstance().logDebug("Prüfung Auftrag beendet fehlgeschlagen: " + ex.getMessage());
            return false; // Im Zweifelsfall Dialog zeigen
        }
    }

    /**
     * Schliesst den Auftrag ab: Gibt alle noch nicht freigegebenen Produktionsdatensätze gesammelt frei.
     */
    private void abschliesseAuftrag(int hauptauftragId) {
        try {
            // Reads the record ids and their release state again rather than reusing the earlier
            // check, and collects only those not yet marked TRUE for one bulk release.
            List<Long> prodIds = produktionService.findProduktionsIdsByHauptauftrag(hauptauftragId);
            if (prodIds.isEmpty()) {
                return;
            }
            ProduktionsfreigabeService freigabeService = new ProduktionsfreigabeService();
            Map<Long, Boolean> freigabeStatus = freigabeService.getFreigabeStatusByProdIds(prodIds);
            List<Long> zuFreigeben = new ArrayList<>();
            for (Long prodId : prodIds) {
                if (!Boolean.TRUE.equals(freigabeStatus.get(prodId))) {
                    zuFreigeben.add(prodId);
                }
            }
            if (zuFreigeben.isEmpty()) {
                return;
            }
            // The release is recorded under the current user or the system fallback, with a fixed
            // reason text.
            String userId = UserManager.getInstance().getCurrentUserOrSystem();
            freigabeService.freigebenBulk(zuFreigeben, userId, "Freigabe (Lieferschein-Export)");
        } catch (Exception ex) {
            // Errors are not rethrown: the caller goes on to produce the delivery note, as the
            // warning tells the user.
            LogManager.getInstance().logError("Fehler beim Abschliessen des Auftrags", ex);
            JOptionPane.showMessageDialog(UIUtils.dialogParent(parent),
                    "Fehler beim Abschliessen: " + ex.getMessage()
                            + "\n\nDer Lieferschein wird trotzdem exportiert.",
                    "Hinweis", JOptionPane.WARNING_MESSAGE);
        }
    }

    /**
     * Speichert Lieferschein direkt als PDF ohne Vorschau
     */
    private void speichereLieferscheinDirektAlsPDF(List<Map<String, Object>> lieferscheine, String filename) {
        // The suggested name is the order-based file name plus ".pdf"; cancelling the chooser ends
        // the method without a message.
        JFileChooser fileChooser = new JFileChooser();
        fileChooser.setSelectedFile(new File(filename + ".pdf"));
        fileChooser.setFileFilter(new FileNameExtensionFilter("PDF-Dateien (*.pdf)", "pdf"));

        if (fileChooser.showSaveDialog(parent) == JFileChooser.APPROVE_OPTION) {
            try {
                File file = fileChooser.getSelectedFile();
                // The extension check ignores case, so "note.PDF" is kept and "note" becomes
                // "note.pdf"; the file then passes through PDFGenerator.getUniqueFileName before
                // writing.
                if (!file.getName().toLowerCase().endsWith(".pdf")) {
                    file = new File(file.getAbsolutePath() + ".pdf");
                }

                file = PDFGenerator.getUniqueFileName(file);

                // Hole Eigenbetrieb-Informationen
                Map<String, String> eigenbetriebData = ladeEigenbetriebDaten();

                // Erstelle PDF
                boolean success = LieferscheinPDFGenerator.generateLieferscheinPDF(lieferscheine, file, eigenbetriebData);

                // The generator reports failure through its return value, shown as a generic
                // error, while exceptions are caught below and shown with their message.
                if (success) {
                    JOptionPane.showMessageDialog(UIUtils.dialogParent(parent),
                            "Lieferschein erfolgreich gespeichert in:\n" + file.getAbsolutePath(),
                            "Erfolg",
                            JOptionPane.INFORMATION_MESSAGE);
                } else {
                    JOptionPane.showMessageDialog(UIUtils.dialogParent(parent),
                            "Fehler beim Erstellen der PDF-Datei.",
                            "Fehler",
                            JOptionPane.ERROR_MESSAGE);
                }

            } catch (Exception ex) {
                LogManager.getInstance().logError("Fehler beim Speichern der PDF-Datei", ex);
                JOptionPane.showMessageDialog(UIUtils.dialogParent(parent),
                        "Fehler beim Speichern: " + ex.getMessage(),
                        "Fehler",
                        JOptionPane.ERROR_MESSAGE);
            }
        }
    }

    /**
     * Erzeugt PDF und druckt direkt mit angewendeten Drucker-/Exemplar-Einstellungen.
     */
    private void druckeLieferscheinMitEinstellungen(List<Map<String, Object>> lieferscheine, String filename,
                                                    PrintService printService, int kopien) {
        // Declared outside the try so the finally block can remove the file after any outcome.
        File temp = null;
        try {
            // The prefix falls back to "Lieferschein" for a null or blank name, and the appended
            // "_" separates it from the generated part of the temp name.
            temp = File.createTempFile((filename != null && !filename.isBlank() ? filename : "Lieferschein") + "_", ".pdf");
            temp.deleteOnExit();

            Map<String, String> eigenbetriebData = ladeEigenbetriebDaten();
            // A failed generation returns at once; the finally block still removes the temp file.
            boolean success = LieferscheinPDFGenerator.generateLieferscheinPDF(lieferscheine, temp, eigenbetriebData);
            if (!success) {
                JOptionPane.showMessageDialog(UIUtils.dialogParent(parent),
                        "Fehler beim Erstellen der PDF-Datei für den Druck.",
                        "Fehler",
                        JOptionPane.ERROR_MESSAGE);
                return;
            }

            // The PDF is read back from the temp file and printed while the document is open;
            // try-with-resources closes it after print returns.
            try (PDDocument document = PDDocument.load(temp)) {
                PrinterJob job = PrinterJob.getPrinterJob();
                String jobName = filename != null && !filename.isBlank() ? filename : "Lieferschein";
                job.setJobName(jobName);
                // Without a chosen print service the job keeps the printer that PrinterJob selects
                // by default.
                if (printService != null) {
                    job.setPrintService(printService);
                }
                // Copy counts below 1 are raised to 1; for example 0 prints one copy.
                job.setCopies(Math.max(1, kopien));
                job.setPageable(new PDFPageable(document));
                job.print();
            }

        } catch (Exception ex) {
            LogManager.getInstance().logError("Fehler beim Drucken des Lieferscheins", ex);
            JOptionPane.showMessageDialog(UIUtils.dialogParent(parent),
                    "Fehler beim Drucken: " + ex.getMessage() + "\n\nSie können den Lieferschein alternativ als PDF speichern.",
                    "Fehler",
                    JOptionPane.ERROR_MESSAGE);
        } finally {
            // If the delete fails, the earlier deleteOnExit registration still removes the file
            // when the JVM exits.
            if (temp != null && temp.exists() && !temp.delete()) {
                temp.deleteOnExit();
            }
        }
    }

    /**
     * Speichert Export-Inhalt direkt als PDF ohne Vorschau.
     */
    private void speichereExportDirektAlsPDF(String exportContent, String filename, String title) {
        // A cancelled chooser returns null and ends the export; otherwise the PDF is built behind
        // a loading indicator.
        File file = waehlePdfSpeicherort(filename);
        if (file == null) {
            return;
        }
        speicherePdfMitLadekreis(exportContent, file, title);
    }

    /**
     * Applies the same extension and uniqueness handling as the single-note save.
     */
    private File waehlePdfSpeicherort(String filename) {
        JFileChooser fileChooser = new JFileChooser();
        fileChooser.setSelectedFile(new File(filename + ".pdf"));
        fileChooser.setFileFilter(new FileNameExtensionFilter("PDF-Dateien (*.pdf)", "pdf"));

        if (fileChooser.showSaveDialog(parent) != JFileChooser.APPROVE_OPTION) {
            return null;
        }
        File file = fileChooser.getSelectedFile();
        if (!file.getName().toLowerCase().endsWith(".pdf")) {
            file = new File(file.getAbsolutePath() + ".pdf");
        }
        return PDFGenerator.getUniqueFileName(file);
    }

    /**
     * erstellePDF returns false instead of throwing, so the work step turns false into a
     * RuntimeException to reach the failure handler; on success the saved file's path is shown.
     */
    private void speicherePdfMitLadekreis(String exportContent, File file, String title) {
        Window owner = parentWindow();
        ClientButtonActionHelper.runWithDelayedLoading(
                owner,
                "PDF wird erstellt…",
                500L,
                () -> {
                    if (!erstellePDF(exportContent, file, title)) {
                        throw new RuntimeException("Fehler beim Erstellen der PDF-Datei.");
                    }
                    return file;
                },
                saved -> JOptionPane.showMessageDialog(UIUtils.dialogParent(parent),
                        "PDF erfolgreich gespeichert in:\n" + saved.getAbsolutePath(),
                        "Erfolg",
                        JOptionPane.INFORMATION_MESSAGE),
                ex -> {
                    LogManager.getInstance().logError("Fehler beim Speichern der PDF-Datei", ex);
                    JOptionPane.showMessageDialog(UIUtils.dialogParent(parent),
                            "Fehler beim Speichern: " + ex.getMessage(),
                            "Fehler",
                            JOptionPane.ERROR_MESSAGE);
                }
        );
    }

    /**
     * Loads the letterhead data and passes null as the fourth argument of generatePDF; any
     * exception is logged and reported as false.
     */
    private boolean erstellePDF(String content, File file, String title) {
        try {
            Map<String, String> eigenbetriebData = ladeEigenbetriebDaten();
            return PDFGenerator.generatePDF(content, title, file, null, eigenbetriebData);
        } catch (Exception e) {
            LogManager.getInstance().logError("Fehler beim Erstellen der PDF-Datei", e);
            return false;
        }
    }

    /**
     * Builds the letterhead map from the customer with id 1; the map comes back empty when that
     * record is missing or the lookup throws, so callers always receive a non-null map.
     */
    private Map<String, String> ladeEigenbetriebDaten() {
        Map<String, String> eigenbetriebData = new HashMap<>();
        try {
            Kunde eigenbetrieb = kundeService.findById(1L);
            if (eigenbetrieb != null) {
                String eigenbetriebName;
                // Organisations use the organisation name with its suffix. Persons use first and
                // last name when both are non-blank and the last name alone otherwise, so a first
                // name alone is ignored. "Eigenbetrieb" is the fallback name in both cases.
                if (eigenbetrieb.isIstOrganisation()) {
                    eigenbetriebName = KundeDisplayStrings.formatOrganisationMitZusatz(
                            eigenbetrieb.getOrganisationsname(), eigenbetrieb.getOrganisationszusatz());
                    if (eigenbetriebName.isEmpty()) {
                        eigenbetriebName = "Eigenbetrieb";
                    }
                } else {
                    String vorname = eigenbetrieb.getVorname();
                    String name = eigenbetrieb.getName();
                    if (vorname != null && !vorname.trim().isEmpty()
                            && name != null && !name.trim().isEmpty()) {
                        eigenbetriebName = vorname + " " + name;
                    } else if (name != null && !name.trim().isEmpty()) {
                        eigenbetriebName = name;
                    } else {
                        eigenbetriebName = "Eigenbetrieb";
                    }
                }

                // Once a record exists, every key from Name to Email is written, with empty
                // strings for missing fields.
                eigenbetriebData.put("Name", eigenbetriebName);
                eigenbetriebData.put("Strasse", eigenbetrieb.getStrasse() != null ? eigenbetrieb.getStrasse() : "");
                eigenbetriebData.put("Hausnummer", eigenbetrieb.getStrassennummer() != null ? eigenbetrieb.getStrassennummer() : "");
                eigenbetriebData.put("PLZ", eigenbetrieb.getPlz() != null ? eigenbetrieb.getPlz() : "");
                eigenbetriebData.put("Ort", eigenbetrieb.getOrt() != null ? eigenbetrieb.getOrt() : "");
                // The phone number is Tel1 trimmed, falling back to Tel2 only when Tel1 is null or
                // blank.
                String tel = eigenbetrieb.getTel1() != null ? eigenbetrieb.getTel1().trim() : "";
                if (tel.isEmpty() && eigenbetrieb.getTel2() != null) {
                    tel = eigenbetrieb.getTel2().trim();
                }
                eigenbetriebData.put("Telefon", tel);
                eigenbetriebData.put("Email", eigenbetrieb.getEmail() != null ? eigenbetrieb.getEmail().trim() : "");
            }
        } catch (Exception e) {
            LogManager.getInstance().logError("Fehler beim Laden der Eigenbetrieb-Daten", e);
        }
        return eigenbetriebData;
    }

    /**
     * Carries the text body, the file name without extension and the PDF title from the build step
     * to the save step.
     */
    private record ExportPdfPayload(String content, String filename, String title) {
    }
}
