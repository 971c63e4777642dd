/*
 * Builds a fixed-layout invoice-import XML document in ISO-8859-1 from InvoiceExportModel objects
 * and writes it to disk. It also produces a text preview and configuration warnings for a sample
 * invoice. writeXml records an audit entry and then calls buildXmlString, which reads the
 * ErpTransferConfig values, emits the header, payment and VAT code blocks, and then calls
 * appendRechnung once per invoice. Every text value passes through esc and therefore through
 * toIso88591Compatible. appendRechnung computes totals before writing any items, and it writes
 * position, net and, in no-VAT mode, VAT fields back onto the caller's line models.
 * resolveAgroKundenNr is a separate UI step that supplies the customer number for an export and
 * runs its dialogs on the Swing event thread.
 */
package service;

import core.AccessControl;
import core.ErpTransferConfig;
import core.UserPermission;

import gui.dialog.ErpTransferAgroKundenNrDialog;
import gui.dialog.LoadingDialog;

import java.awt.Component;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import model.AuftragStatus;
import model.Kunde;

import util.KundeDisplayStrings;
import util.LogManager;
import util.UIUtils;

/**
 * Erzeugt AgroOffice-Faktura-Import XML (ISO-8859-1).
 */
public class ErpTransferExportService {

    /**
     * Shared logger singleton; failures in the number dialog flow and the write confirmation are
     * reported through it.
     */
    private static final LogManager logger = LogManager.getInstance();

    /**
     * Used both for the encoding named in the XML declaration and for the file encoder in
     * writeXml.
     */
    private static final Charset ISO_8859_1 = StandardCharsets.ISO_8859_1;
    /**
     * Four-digit year, month and day separated by dots and zero-padded, so month 5 day 9 prints as
     * .05.09 after the year.
     */
    private static final DateTimeFormatter AO_DATE = DateTimeFormatter.ofPattern("yyyy.MM.dd");
    /**
     * 24-hour clock with seconds; used only for the creation time in the header.
     */
    private static final DateTimeFormatter AO_TIME = DateTimeFormatter.ofPattern("HH:mm:ss");

    /**
     * Kunde für diesen Export: vorhandene AgroOffice-Nr. wird direkt verwendet, sonst Pflicht-Eingabe per Dialog.
     * Eine eingegebene Nummer wird nur bei bestätigtem Speichern auf den Kunden übernommen.
     *
     * @return Kundennummer für den Export oder {@code null}, wenn abgebrochen wurde
     */
    public String resolveAgroKundenNr(Component parent, Kunde kunde) {
        // A null customer is treated like a cancel and yields null.
        if (kunde == null) {
            return null;
        }
        // A stored number is used without any dialog and with surrounding whitespace trimmed; a
        // blank stored value counts as missing.
        String existing = kunde.getAgroKundenNr();
        if (existing != null && !existing.isBlank()) {
            return existing.trim();
        }
        try {
            // The dialogs must run on the event thread, and invokeAndWait cannot be called from
            // that thread, so there the work is done directly.
            if (SwingUtilities.isEventDispatchThread()) {
                return resolveAgroKundenNrOnEdt(parent, kunde);
            }
            // One-element arrays carry the result and any exception out of the lambda, which can
            // only capture effectively final locals.
            String[] out = new String[1];
            Exception[] err = new Exception[1];
            SwingUtilities.invokeAndWait(() -> {
                try {
                    out[0] = resolveAgroKundenNrOnEdt(parent, kunde);
                } catch (Exception e) {
                    err[0] = e;
                }
            });
            // Rethrown so the outer catch logs it and returns null, the same as a failure on the
            // direct event-thread path.
            if (err[0] != null) {
                throw err[0];
            }
            return out[0];
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        } catch (Exception e) {
            logger.logError("AgroOffice-Kundennummer abfragen fehlgeschlagen", e);
            return null;
        }
    }

    /**
     * Runs on the event thread. It asks for the number, rejects blank input and numbers already
     * held by another customer, and then offers to store the number on the customer. It returns
     * the trimmed number, or null on cancel, blank input, a conflict or a failed uniqueness check.
     * A failed save still returns the number.
     */
    private String resolveAgroKundenNrOnEdt(Component parent, Kunde kunde) {
        // Hides any open loading dialog before the modal input dialog appears.
        LoadingDialog.hideDialog(null);
        String input = ErpTransferAgroKundenNrDialog.show(parent, kunde);
        // Null from the dialog means the user cancelled.
        if (input == null) {
            return null;
        }
        String nr = input.trim();
        // Input that is only whitespace is treated like no input, and the export cannot proceed.
        if (nr.isEmpty()) {
            JOptionPane.showMessageDialog(
                UIUtils.dialogParent(parent),
                "Ohne AgroOffice-Kundennummer ist kein Export möglich.",
                "Export abgebrochen",
                JOptionPane.WARNING_MESSAGE);
            return null;
        }
        try {
            // The customer's own id is passed so the customer is not reported as conflicting with
            // itself; a non-null result is another customer already holding this number.
            Kunde konflikt = kundeService.findeKundeMitAgroKundenNr(nr, kunde.getId());
            if (konflikt != null) {
                // Passes "ID <id>" as the fallback label for the conflicting customer.
                String anzeige = KundeDisplayStrings.formatAnzeigename(konflikt,
                    "ID " + konflikt.getId());
                JOptionPane.showMessageDialog(
                    UIUtils.dialogParent(parent),
                    "AgroOffice-Kundennummer «" + nr + "» ist bereits vergeben bei «" + anzeige
                        + "» (ID " + konflikt.getId() + ").\n"
                        + "Bitte eine andere Nummer wählen.",
                    "Nummer bereits vergeben",
                    JOptionPane.ERROR_MESSAGE);
                return null;
            }
        } catch (Exception e) {
            logger.logError("AgroOffice-Kundennummer-Eindeutigkeit prüfen fehlgeschlagen", e);
            JOptionPane.showMessageDialog(
                UIUtils.dialogParent(parent),
                "Eindeutigkeit der AgroOffice-Kundennummer konnte nicht geprüft werden: " + e.getMessage(),
                "Fehler",
                JOptionPane.ERROR_MESSAGE);
            return null;
        }
        // Saving is optional; answering No or closing the dialog still returns the number for this
        // export without storing it.
        int save = JOptionPane.showConfirmDialog(
            UIUtils.dialogParent(parent),
            "AgroOffice-Kundennummer «" + nr + "» am Kunden speichern?",
            "Speichern",
            JOptionPane.YES_NO_OPTION);
        if (save == JOptionPane.YES_OPTION) {
            try {
                // Kunde is rebuilt with every field copied from the current object and the new
                // number as the last constructor argument, so a new Kunde field must also be added
                // to this call.
                Kunde updated = new Kunde(
                        kunde.getId(),
                        kunde.isIstOrganisation(),
                        kunde.getOrganisationsname(),
                        kunde.getOrganisationszusatz(),
                        kunde.getOrganisationszusatz2(),
                        kunde.getTitel(),
                        kunde.getAnrede(),
                        kunde.getName(),
                        kunde.getVorname(),
                        kunde.getStrasse(),
                        kunde.getStrassennummer(),
                        kunde.getAdresszusatz(),
                        kunde.getPostfach(),
                        kunde.getPostfachnummer(),
                        kunde.getLand(),
                        kunde.getPlz(),
                        kunde.getOrt(),
                        kunde.getTel1(),
                        kunde.getTel2(),
                        kunde.getEmail(),
                        kunde.isStatus(),
                        nr);
                kundeService.aktualisiereKunde(updated);
            } catch (Exception e) {
                logger.logError("AgroOffice-Kundennummer speichern fehlgeschlagen", e);
                JOptionPane.showMessageDialog(
                    UIUtils.dialogParent(parent),
                    "Nummer wird für diesen Export verwendet, Speichern fehlgeschlagen: " + e.getMessage(),
                    "Hinweis",
                    JOptionPane.WARNING_MESSAGE);
            }
        }
        return nr;
    }

    /**
     * Records an audit entry and writes the XML for the invoices to target, creating missing
     * parent directories. The audit text counts a null list as 0, and buildXmlString then rejects
     * a null or empty list with an exception before any file is opened.
     */
    public void writeXml(Path target, List<InvoiceExportModel> invoices) throws IOException {
        Objects.requireNonNull(target, "target");
        AccessControl.requireRechnungExportAndAudit(
            "writeXml target=" + target.toAbsolutePath() + " count=" + (invoices != null ? invoices.size() : 0));
        // The document is built fully in memory first, so a failing build leaves no partial file
        // behind.
        String xml = buildXmlString(invoices);
        // A bare file name has a null parent, and then no directory is created.
        Path parent = target.getParent();
        if (parent != null) {
            Files.createDirectories(parent);
        }
        // With REPLACE, characters outside ISO-8859-1 that toIso88591Compatible left unmapped
        // become the encoder's replacement byte instead of aborting the write with an exception.
        CharsetEncoder encoder = ISO_8859_1.newEncoder()
                .onMalformedInput(CodingErrorAction.REPLACE)
                .onUnmappableCharacter(CodingErrorAction.REPLACE);
        // Files.newOutputStream without options creates or truncates the file; try-with-resources
        // closes and flushes the writer even when writing fails.
        try (BufferedWriter w = new BufferedWriter(
                new OutputStreamWriter(Files.newOutputStream(target), encoder))) {
            w.write(xml);
        }
        logger.logInfo("ERPTransfer XML geschrieben: " + target.toAbsolutePath());
    }

    /**
     * Builds the complete document. It requires the RECHNUNG_EXPORT permission and throws
     * NullPointerException for a null list and IllegalArgumentException for an empty one.
     * Configuration is read once here and passed to appendRechnung, which also changes the line
     * models.
     */
    public String buildXmlString(List<InvoiceExportModel> invoices) {
        AccessControl.requirePermission(UserPermission.RECHNUNG_EXPORT);
        Objects.requireNonNull(invoices, "invoices");
        if (invoices.isEmpty()) {
            throw new IllegalArgumentException("Keine Rechnungen zum Export");
        }
        ErpTransferConfig.load();
        // The second argument of each get is its fallback value; the same key names are read in
        // evaluateTestXmlWarnings and formatInvoicePreview.
        String zvId = ErpTransferConfig.get("erptansfer.zv.id", "1");
        String zahlungsArt = ErpTransferConfig.get("erptansfer.zahlungsart", "7");
        String aktivkonto = ErpTransferConfig.get("erptansfer.aktivkonto", "1021");
        // Spaces are removed, so an IBAN entered in groups of four is written as one unbroken
        // string.
        String iban = ErpTransferConfig.get("erptansfer.qr.iban", "").replace(" ", "");
        String bankcode = ErpTransferConfig.get("erptansfer.qr.bankcode", "000000");
        boolean ohneMwst = ErpTransferConfig.isOhneMwst();
        ErpTransferConfig.MwstCode defaultMwst = ErpTransferConfig.getEffectiveDefaultMwstCode();
        String defaultMwstId = defaultMwst.id;
        String defaultMwstSatz = defaultMwst.satz;
        // Taken once so that Datum and Zeit in the header describe the same instant.
        LocalDateTime now = LocalDateTime.now();

        StringBuilder sb = new StringBuilder();
        // The declared encoding must match the charset that writeXml encodes with.
        sb.append("<?xml version=\"1.0\" encoding=\"ISO-8859-1\" standalone=\"yes\"?>\n");
        sb.append("<AOFaktImport>\n");
        sb.append("  <Quelle>\n");
        sb.append("    <NameQuellsystem>Cidaris</NameQuellsystem>\n");
        sb.append("    <ErstelltAm>\n");
        sb.append("      <Datum>").append(AO_DATE.format(now)).append("</Datum>\n");
        sb.append("      <Zeit>").append(AO_TIME.format(now)).append("</Zeit>\n");
        sb.append("    </ErstelltAm>\n");
        sb.append("  </Quelle>\n");
        sb.append("  <Zahlungsverbindungen>\n");
        sb.append("    <ZahlungsverbindungsID>").append(esc(zvId)).append("</ZahlungsverbindungsID>\n");
        sb.append("    <ZahlungsArt>").append(esc(zahlungsArt)).append("</ZahlungsArt>\n");
        sb.append("    <AktivkontoBilanz>").append(esc(aktivkonto)).append("</AktivkontoBilanz>\n");
        sb.append("    <QR>\n");
        sb.append("      <IBAN>").append(esc(iban)).append("</IBAN>\n");
        sb.append("      <Bankcode>").append(esc(bankcode)).append("</Bankcode>\n");
        sb.append("    </QR>\n");
        sb.append("    <ESR>\n");
        // ESR elements are always present but empty.
        sb.append("      <Teilnehmernummer></Teilnehmernummer>\n");
        sb.append("      <Bankcode></Bankcode>\n");
        sb.append("    </ESR>\n");
        sb.append("  </Zahlungsverbindungen>\n");

        // An insertion-ordered map from VAT id to rate, so each id appears once in the output, in
        // the order it was first added.
        Map<String, String> mwstCodes = new LinkedHashMap<>();
        // In no-VAT mode only the OHNE_MWST code is listed, which matches appendRechnung forcing
        // every line to that code.
        if (ohneMwst) {
            mwstCodes.put(ErpTransferConfig.OHNE_MWST.id, ErpTransferConfig.OHNE_MWST.satz);
        } else {
            // Configured codes go in first, and line codes are added with putIfAbsent. For an id
            // that appears in both, the configured rate is kept, and among lines the first line's
            // rate wins. Example: if config has id 2 at rate A and a line has id 2 at rate B, rate
            // A is listed.
            for (ErpTransferConfig.MwstCode c : ErpTransferConfig.getMwstCodes()) {
                mwstCodes.put(c.id, c.satz);
            }
            for (InvoiceExportModel inv : invoices) {
                for (LineExportModel line : inv.lines) {
                    // A blank id falls back to the effective default code and a blank rate to the
                    // rate resolved for that id, the same rules appendRechnung applies per line.
                    String id = blankTo(line.mwstId, defaultMwstId);
                    String satz = blankTo(line.mwstSatz, ErpTransferConfig.resolveMwstSatz(id));
                    mwstCodes.putIfAbsent(id, satz);
                }
            }
        }
        // Each code gets its own MWST-Codes element rather than one wrapper with several children.
        for (Map.Entry<String, String> e : mwstCodes.entrySet()) {
            sb.append("  <MWST-Codes>\n");
            sb.append("    <MWST-ID>").append(esc(e.getKey())).append("</MWST-ID>\n");
            sb.append("    <MWSTSatz>").append(esc(e.getValue())).append("</MWSTSatz>\n");
            sb.append("  </MWST-Codes>\n");
        }

        for (InvoiceExportModel inv : invoices) {
            appendRechnung(sb, inv, zvId, defaultMwstId, defaultMwstSatz, ohneMwst);
        }

        sb.append("</AOFaktImport>\n");
        // Running the mapping again over the whole string changes nothing already converted, since
        // its output contains none of the mapped characters.
        return toIso88591Compatible(sb.toString());
    }

    /**
     * Beispielrechnung mit festem Kunden und einem Artikel 1 (Standard-MWST), ohne Datenbankabfragen ausser Konfiguration.
     */
    public static InvoiceExportModel createSampleTestInvoice() {
        ErpTransferConfig.load();
        InvoiceExportModel inv = new InvoiceExportModel();
        // The number comes from ErpTransferConfig.resolveRgNr with the fixed input 900.
        inv.rgNr = ErpTransferConfig.resolveRgNr(900L);
        inv.agroKundenNr = "1";
        inv.anrede = "Herr";
        inv.adresszeile1 = "Muster";
        inv.adresszeile2 = "Max";
        inv.adresszeile3 = "Teststrasse 1";
        inv.plz = "8000";
        inv.ort = "Zuerich";
        inv.land = "CH";
        inv.rgDatum = LocalDate.now();
        // The service period starts 13 days before the invoice date, which gives 14 days counting
        // both ends.
        inv.leistungVon = inv.rgDatum.minusDays(13);
        inv.leistungBis = inv.rgDatum;

        LineExportModel line = new LineExportModel();
        line.artikelNummer = "1";
        line.bezeichnung = "Testartikel (Beispiel)";
        line.einheit = "Stk";
        // The line carries the effective default VAT id and rate explicitly, which are the same
        // values a blank line would fall back to.
        ErpTransferConfig.MwstCode defMwst = ErpTransferConfig.getEffectiveDefaultMwstCode();
        line.mwstId = defMwst.id;
        line.mwstSatz = defMwst.satz;
        // Quantity 1 at 30.00 with no discount gives a net of 30.00. At a rate of 8.1 the tax is
        // 30.00 × 8.1 = 243.000, moved two places to 2.43000, which rounds to 2.43.
        line.menge = BigDecimal.ONE;
        line.preisProEinheit = new BigDecimal("30.00");
        line.erfolgskonto = "3641";
        inv.lines.add(line);
        return inv;
    }

    /**
     * Hinweise zu fehlenden Konfigurationswerten (z. B. fehlende IBAN).
     */
    public static List<String> evaluateTestXmlWarnings() {
        ErpTransferConfig.load();
        List<String> w = new ArrayList<>();
        // Empty fallbacks are passed here, unlike in buildXmlString, so an unset key produces a
        // warning even though the XML would fall back to "1" or "1021".
        String iban = ErpTransferConfig.get("erptansfer.qr.iban", "").replace(" ", "");
        if (iban.isBlank()) {
            w.add("QR-IBAN fehlt — in AgroOffice (FakBank) muss dieselbe IBAN existieren.");
        }
        String zv = ErpTransferConfig.get("erptansfer.zv.id", "").trim();
        if (zv.isBlank()) {
            w.add("ZV-ID fehlt — Zahlungsverbindung in AgroOffice prüfen.");
        }
        String aktiv = ErpTransferConfig.get("erptansfer.aktivkonto", "").trim();
        if (aktiv.isBlank()) {
            w.add("Aktivkonto (Fibu) fehlt.");
        }
        // Missing codes only matter when VAT is charged; in no-VAT mode the configured list is not
        // used.
        if (!ErpTransferConfig.isOhneMwst()
                && ErpTransferConfig.getMwstCodes().isEmpty()) {
            w.add("Keine MWST-Codes hinterlegt (außer «ohne MWST»).");
        }
        // An empty list means no findings.
        return w;
    }

    /**
     * Lesbarer Report zur Beispielrechnung aus den <strong>aktuellen</strong> {@link ErpTransferConfig}-Werten.
     */
    public static String formatInvoicePreview(InvoiceExportModel inv) {
        // A null invoice yields an empty report rather than an exception.
        if (inv == null) {
            return "";
        }
        ErpTransferConfig.load();
        boolean ohneMwst = ErpTransferConfig.isOhneMwst();
        ErpTransferConfig.MwstCode defaultMwst = ErpTransferConfig.getEffectiveDefaultMwstCode();
        String defaultMwstId = defaultMwst.id;
        String defaultMwstSatz = defaultMwst.satz;

        String zvId = ErpTransferConfig.get("erptansfer.zv.id", "1");
        String zahlungsArt = ErpTransferConfig.get("erptansfer.zahlungsart", "7");
        String aktivkonto = ErpTransferConfig.get("erptansfer.aktivkonto", "1021");
        String iban = ErpTransferConfig.get("erptansfer.qr.iban", "").replace(" ", "");
        // Unlike buildXmlString, a bankcode that is configured but blank also falls back to 000000
        // here.
        String bankcode = blankTo(ErpTransferConfig.get("erptansfer.qr.bankcode", ""), "000000");
        String frist = ErpTransferConfig.get("erptansfer.zahlungsfrist", "30");

        BigDecimal netto = BigDecimal.ZERO;
        BigDecimal steuer = BigDecimal.ZERO;
        StringBuilder lines = new StringBuilder();
        int pos = 1;
        for (LineExportModel line : inv.lines) {
            // Uses the same formula as appendRechnung: price × quantity × (1 − discount/100),
            // rounded half-up to 2 places, with zero for text items. Example: 30.00 × 2 × 0.90 =
            // 54.0000, which becomes 54.00. Unlike appendRechnung, a null discount counts as zero
            // here.
            BigDecimal lineNet = line.textPosten ? BigDecimal.ZERO
                    : line.preisProEinheit.multiply(line.menge)
                            .multiply(BigDecimal.ONE.subtract(
                                    (line.rabattPct != null ? line.rabattPct : BigDecimal.ZERO)
                                            .movePointLeft(2)))
                            .setScale(2, RoundingMode.HALF_UP);
            // The id and rate follow the same rules as appendRechnung, but the line models are not
            // changed here.
            String mwstId = ohneMwst ? ErpTransferConfig.OHNE_MWST.id : blankTo(line.mwstId, defaultMwstId);
            String satzStr = ohneMwst ? ErpTransferConfig.OHNE_MWST.satz
                    : blankTo(line.mwstSatz, ErpTransferConfig.resolveMwstSatz(mwstId));
            // Tax is net × rate / 100, rounded per line. Example: 54.00 × 8.1 = 437.400, moved two
            // places to 4.37400, which rounds to 4.37.
            BigDecimal lineTax = lineNet.multiply(new BigDecimal(satzStr))
                    .movePointLeft(2)
                    .setScale(2, RoundingMode.HALF_UP);
            netto = netto.add(lineNet);
            steuer = steuer.add(lineTax);
            // Locale.GERMANY has no effect on the amounts because they are already strings, so
            // they keep a dot as the decimal separator.
            lines.append(String.format(Locale.GERMANY,
                    "  %d. %s  Art.%s  %s × %s %s  MWST %s%%  Netto %s%n",
                    pos++,
                    nullToEmpty(line.bezeichnung),
                    blankTo(line.artikelNummer, "—"),
                    line.menge != null ? line.menge.stripTrailingZeros().toPlainString() : "1",
                    line.preisProEinheit != null ? line.preisProEinheit.setScale(2, RoundingMode.HALF_UP).toPlainString() : "0.00",
                    blankTo(line.einheit, "Stk"),
                    satzStr,
                    lineNet.toPlainString()));
            // The account is resolved through the configuration; a null or blank result leaves the
            // account line out.
            String ek = ErpTransferConfig.resolveErfolgskontoForLine(line.erfolgskonto);
            if (ek != null && !ek.isBlank()) {
                lines.append("     Erfolgskonto: ").append(ek).append('\n');
            }
        }
        // Brutto is the sum of the rounded line nets and the rounded line taxes, so it can differ
        // by cents from taxing the total. With 54.00 and 4.37 it is 58.37.
        BigDecimal brutto = netto.add(steuer).setScale(2, RoundingMode.HALF_UP);

        StringBuilder out = new StringBuilder();
        out.append("BEISPIELRECHNUNG (aus aktuellen ERPTransfer-Einstellungen)\n");
        out.append("────────────────────────────────────────\n");
        out.append("RgNr:          ").append(nullToEmpty(inv.rgNr)).append('\n');
        // Prints adresszeile2 before adresszeile1, after the salutation.
        out.append("Kunde:         ").append(nullToEmpty(inv.agroKundenNr)).append(" — ")
                .append(nullToEmpty(inv.anrede)).append(' ')
                .append(nullToEmpty(inv.adresszeile2)).append(' ')
                .append(nullToEmpty(inv.adresszeile1)).append('\n');
        out.append("Adresse:       ").append(nullToEmpty(inv.adresszeile3)).append(", ")
                .append(nullToEmpty(inv.plz)).append(' ')
                .append(nullToEmpty(inv.ort)).append(" (")
                .append(blankTo(inv.land, "CH")).append(")\n");
        out.append("Rg-Datum:      ").append(inv.rgDatum != null ? AO_DATE.format(inv.rgDatum) : "").append('\n');
        out.append("Leistung:      ").append(inv.leistungVon != null ? AO_DATE.format(inv.leistungVon) : "")
                .append(" – ").append(inv.leistungBis != null ? AO_DATE.format(inv.leistungBis) : "").append('\n');
        out.append("Zahlungsfrist: ").append(frist).append(" Tage\n");
        out.append('\n');
        out.append("Zahlungsverbindung\n");
        out.append("  ZV-ID:       ").append(zvId).append('\n');
        out.append("  ZahlungsArt: ").append(zahlungsArt).append('\n');
        out.append("  Aktivkonto:  ").append(aktivkonto).append('\n');
        out.append("  QR-IBAN:     ").append(iban.isBlank() ? "(fehlt)" : iban).append('\n');
        out.append("  Bankcode:    ").append(bankcode).append('\n');
        out.append('\n');
        out.append("Positionen\n");
        out.append(lines);
        out.append('\n');
        out.append(String.format(Locale.GERMANY,
                "Netto:   %s CHF%nSteuer:  %s CHF%nBrutto:  %s CHF%n",
                netto.toPlainString(),
                steuer.toPlainString(),
                brutto.toPlainString()));
        return out.toString();
    }

    /**
     * Setzt den Status des Auftrags auf {@code verrechnet}.
     */
    public void setAuftragVerrechnet(long auftragId) throws Exception {
        // Stores VERRECHNET's database value; any exception from the service reaches the caller.
        auftragService.aktualisiereStatus(auftragId, AuftragStatus.VERRECHNET.dbValue());
    }

    /**
     * Each instance of this class creates its own services; kundeService is used only for the
     * uniqueness check and save in the number dialog.
     */
    private final KundeService kundeService = new KundeService();
    private final AuftragService auftragService = new AuftragService();

    /**
     * Appends one Rechnungen element. A first pass over the lines computes nets, line taxes and
     * tax per VAT id, because BruttoBetrag and MWST-Zusammenzug come before the items; a second
     * pass then writes the items. The invoice dates must be non-null. For every line, rabattPct
     * must be non-null, and for non-text lines menge and preisProEinheit must be too, since all of
     * them are used without checks.
     */
    private void appendRechnung(StringBuilder sb, InvoiceExportModel inv,
            String zvId, String defaultMwstId, String defaultMwstSatz, boolean ohneMwst) {
        BigDecimal netto = BigDecimal.ZERO;
        BigDecimal steuer = BigDecimal.ZERO;
        // Insertion-ordered, so the summary lists VAT ids in the order they are first used.
        Map<String, BigDecimal> steuerJeMwst = new LinkedHashMap<>();
        int pos = 1;
        for (LineExportModel line : inv.lines) {
            // Example: 30.00 × 2 with rabattPct 10 gives 60.00 × 0.90 = 54.0000, which becomes
            // 54.00.
            BigDecimal lineNet = line.textPosten ? BigDecimal.ZERO
                    : line.preisProEinheit.multiply(line.menge)
                            .multiply(BigDecimal.ONE.subtract(line.rabattPct.movePointLeft(2)))
                            .setScale(2, RoundingMode.HALF_UP);
            String mwstId = ohneMwst ? ErpTransferConfig.OHNE_MWST.id : blankTo(line.mwstId, defaultMwstId);
            String satzStr = ohneMwst ? ErpTransferConfig.OHNE_MWST.satz
                    : blankTo(line.mwstSatz, ErpTransferConfig.resolveMwstSatz(mwstId));
            BigDecimal satz = new BigDecimal(satzStr);
            // Example: 54.00 × 8.1 = 437.400, moved two places to 4.37400, which rounds to 4.37.
            // The invoice tax is the sum of these already rounded values.
            BigDecimal lineTax = lineNet.multiply(satz)
                    .movePointLeft(2)
                    .setScale(2, RoundingMode.HALF_UP);
            netto = netto.add(lineNet);
            steuer = steuer.add(lineTax);
            // Text items have zero net and zero tax and add no summary entry, but they still
            // receive a position number.
            if (!line.textPosten) {
                steuerJeMwst.merge(mwstId, lineTax, BigDecimal::add);
            }
            // Positions run 1, 2, … over all lines of this invoice, text items included; the
            // second pass writes this value as PostenID.
            line.resolvedPos = pos++;
            line.resolvedNet = lineNet;
            // Overwrites the caller's line so that its VAT fields match the forced no-VAT code.
            if (ohneMwst) {
                line.mwstId = ErpTransferConfig.OHNE_MWST.id;
                line.mwstSatz = ErpTransferConfig.OHNE_MWST.satz;
            }
        }
        // Every summand already has scale 2, so the total keeps two decimals.
        BigDecimal brutto = netto.add(steuer).setScale(2, RoundingMode.HALF_UP);

        sb.append("  <Rechnungen>\n");
        sb.append("    <RgNr>").append(esc(inv.rgNr)).append("</RgNr>\n");
        sb.append("    <RgEmpfaenger>\n");
        sb.append("      <KundenNr>").append(esc(inv.agroKundenNr)).append("</KundenNr>\n");
        sb.append("      <Adresse>\n");
        sb.append("        <Hauptadresse>\n");
        // Address type 1 and currency CHF are written for every invoice.
        sb.append("          <Adresstyp>1</Adresstyp>\n");
        sb.append("          <Anrede>").append(esc(nullToEmpty(inv.anrede))).append("</Anrede>\n");
        sb.append("          <Adresszeile1>").append(esc(nullToEmpty(inv.adresszeile1))).append("</Adresszeile1>\n");
        sb.append("          <Adresszeile2>").append(esc(nullToEmpty(inv.adresszeile2))).append("</Adresszeile2>\n");
        sb.append("          <Adresszeile3>").append(esc(nullToEmpty(inv.adresszeile3))).append("</Adresszeile3>\n");
        sb.append("          <Adresszeile4>").append(esc(nullToEmpty(inv.adresszeile4))).append("</Adresszeile4>\n");
        // A missing or blank country is written as CH.
        sb.append("          <LaenderCode>").append(esc(blankTo(inv.land, "CH"))).append("</LaenderCode>\n");
        sb.append("          <PLZ>").append(esc(nullToEmpty(inv.plz))).append("</PLZ>\n");
        sb.append("          <Ort>").append(esc(nullToEmpty(inv.ort))).append("</Ort>\n");
        sb.append("          <Telefon1>").append(esc(nullToEmpty(inv.telefon1))).append("</Telefon1>\n");
        sb.append("          <Telefon2>").append(esc(nullToEmpty(inv.telefon2))).append("</Telefon2>\n");
        sb.append("          <Mobile></Mobile>\n");
        sb.append("          <Fax></Fax>\n");
        sb.append("          <Mail>").append(esc(nullToEmpty(inv.mail))).append("</Mail>\n");
        sb.append("          <Homepage></Homepage>\n");
        sb.append("          <IntBemerkungen></IntBemerkungen>\n");
        sb.append("          <BriefAnrede></BriefAnrede>\n");
        sb.append("          <MWST-Nr></MWST-Nr>\n");
        sb.append("        </Hauptadresse>\n");
        sb.append("      </Adresse>\n");
        sb.append("    </RgEmpfaenger>\n");
        sb.append("    <Waehrung>CHF</Waehrung>\n");
        sb.append("    <BetragRgTotal>\n");
        sb.append("      <BruttoBetrag>").append(brutto.toPlainString()).append("</BruttoBetrag>\n");
        sb.append("      <MWST-Zusammenzug>\n");
        // An invoice containing only text items gets an empty MWST-Zusammenzug.
        for (Map.Entry<String, BigDecimal> e : steuerJeMwst.entrySet()) {
            sb.append("        <MWSTCode>\n");
            sb.append("          <MWST-ID>").append(esc(e.getKey())).append("</MWST-ID>\n");
            sb.append("          <Steuerbetrag>").append(e.getValue().setScale(2, RoundingMode.HALF_UP).toPlainString())
                    .append("</Steuerbetrag>\n");
            sb.append("        </MWSTCode>\n");
        }
        sb.append("      </MWST-Zusammenzug>\n");
        sb.append("    </BetragRgTotal>\n");
        // The payment term is read from configuration for each invoice, with a fallback of 30.
        sb.append("    <Zahlungsfrist>").append(esc(ErpTransferConfig.get("erptansfer.zahlungsfrist", "30"))).append("</Zahlungsfrist>\n");
        sb.append("    <RgDatum>").append(AO_DATE.format(inv.rgDatum)).append("</RgDatum>\n");
        sb.append("    <ZahlungsverbindungsID>").append(esc(zvId)).append("</ZahlungsverbindungsID>\n");
        sb.append("    <VariablerText>\n");
        sb.append("      <Header></Header>\n");
        sb.append("      <Footer></Footer>\n");
        sb.append("    </VariablerText>\n");
        sb.append("    <Rechnungssprache>0</Rechnungssprache>\n");
        sb.append("    <DatumLeistungserbringung>\n");
        sb.append("      <DatumVon>").append(AO_DATE.format(inv.leistungVon)).append("</DatumVon>\n");
        sb.append("      <DatumBis>").append(AO_DATE.format(inv.leistungBis)).append("</DatumBis>\n");
        sb.append("    </DatumLeistungserbringung>\n");

        for (LineExportModel line : inv.lines) {
            sb.append("    <Rechnungsposten>\n");
            sb.append("      <PostenID>").append(line.resolvedPos).append("</PostenID>\n");
            // A postenTyp of zero or below is written as 1.
            sb.append("      <PostenTyp>").append(line.postenTyp > 0 ? line.postenTyp : 1).append("</PostenTyp>\n");
            // Every item is dated with the invoice date.
            sb.append("      <Datum>").append(AO_DATE.format(inv.rgDatum)).append("</Datum>\n");
            sb.append("      <ArtikelNummer>").append(esc(nullToEmpty(line.artikelNummer))).append("</ArtikelNummer>\n");
            // bezeichnung skips nullToEmpty, but esc turns null into an empty string anyway.
            sb.append("      <ArtikelBezeichnung>").append(esc(line.bezeichnung)).append("</ArtikelBezeichnung>\n");
            sb.append("      <ArtikelZusatztext>").append(esc(nullToEmpty(line.zusatztext))).append("</ArtikelZusatztext>\n");
            sb.append("      <Einheit>").append(esc(line.textPosten ? "" : blankTo(line.einheit, "Stk"))).append("</Einheit>\n");
            // Uses the same rules as the first pass, so it produces the same id and rate for each
            // line.
            String lineMwstId = ohneMwst ? ErpTransferConfig.OHNE_MWST.id : blankTo(line.mwstId, defaultMwstId);
            String lineMwstSatz = ohneMwst ? ErpTransferConfig.OHNE_MWST.satz
                    : blankTo(line.mwstSatz, ErpTransferConfig.resolveMwstSatz(lineMwstId));
            // Text items are written with 0 for id, rate and quantity, 0.00 as price, and an empty
            // unit and account, whatever their fields hold.
            sb.append("      <MWST-ID>").append(esc(line.textPosten ? "0" : lineMwstId)).append("</MWST-ID>\n");
            sb.append("      <MWST-Satz>").append(esc(line.textPosten ? "0" : lineMwstSatz)).append("</MWST-Satz>\n");
            sb.append("      <Menge>").append(line.textPosten ? "0" : line.menge.stripTrailingZeros().toPlainString()).append("</Menge>\n");
            sb.append("      <PreisProEinheit>").append(line.textPosten ? "0.00"
                    : line.preisProEinheit.setScale(2, RoundingMode.HALF_UP).toPlainString()).append("</PreisProEinheit>\n");
            sb.append("      <Erfolgskonto>").append(esc(line.textPosten ? "" : ErpTransferConfig.resolveErfolgskontoForLine(line.erfolgskonto)))
                    .append("</Erfolgskonto>\n");
            // The discount is written for every item, text items included, without trailing zeros,
            // so 10.00 becomes 10.
            sb.append("      <Postenrabatt>").append(line.rabattPct.stripTrailingZeros().toPlainString()).append("</Postenrabatt>\n");
            sb.append("    </Rechnungsposten>\n");
        }
        sb.append("  </Rechnungen>\n");
    }

    /**
     * Maps typographic characters first and then escapes XML-special characters; null becomes an
     * empty string. & must be replaced first, otherwise the & inside &lt; and the other entities
     * would be escaped again.
     */
    private static String esc(String s) {
        if (s == null) {
            return "";
        }
        return toIso88591Compatible(s)
                .replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\"", "&quot;");
    }

    /**
     * Erfasste Strings/Adressen können Unicode enthalten; typografische Zeichen werden
     * auf einfache ISO-8859-1-Äquivalente abgebildet.
     */
    static String toIso88591Compatible(String input) {
        // Null and empty input both return an empty string.
        if (input == null || input.isEmpty()) {
            return "";
        }
        StringBuilder out = new StringBuilder(input.length());
        for (int i = 0; i < input.length(); i++) {
            char c = input.charAt(i);
            switch (c) {
                // Special-width and non-breaking spaces become a plain space.
                case '\u00A0', '\u2007', '\u202F', '\u2009' -> out.append(' ');
                // Dashes and the minus sign become a hyphen.
                case '\u2013', '\u2014', '\u2212' -> out.append('-');
                case '\u2018', '\u2019', '\u201A', '\u2032' -> out.append('\'');
                case '\u201C', '\u201D', '\u201E', '\u2033' -> out.append('"');
                case '\u00B7' -> out.append('.');
                // Expands one character to three, so the output can be longer than the input
                // despite the initial capacity.
                case '\u2026' -> out.append("...");
                // The euro sign has no ISO-8859-1 code, so it is spelled out as EUR.
                case '\u20AC' -> out.append("EUR");
                // Other characters pass through unchanged; any that are still outside ISO-8859-1
                // are replaced by the encoder in writeXml.
                default -> out.append(c);
            }
        }
        return out.toString();
    }

    private static String nullToEmpty(String s) {
        return s == null ? "" : s;
    }

    /**
     * Returns def for null or whitespace-only input and otherwise the trimmed value; def itself is
     * returned untrimmed.
     */
    private static String blankTo(String s, String def) {
        return s == null || s.isBlank() ? def : s.trim();
    }

    // --- Modelle ---

    public static final class InvoiceExportModel {
        public String rgNr;
        public String agroKundenNr;
        public String anrede;
        public String adresszeile1;
        public String adresszeile2;
        public String adresszeile3;
        public String adresszeile4;
        public String plz;
        public String ort;
        public String land;
        public String telefon1;
        public String telefon2;
        public String mail;
        /**
         * The dates default to the day the object is created; appendRechnung formats them
         * directly, so they must stay non-null.
         */
        public LocalDate rgDatum = LocalDate.now();
        public LocalDate leistungVon = LocalDate.now();
        public LocalDate leistungBis = LocalDate.now();
        /**
         * Final lists that callers fill in place; the order of lines sets both the output order
         * and the position numbers.
         */
        public final List<LineExportModel> lines = new ArrayList<>();
        public final List<Long> verrechenbareAuftragIds = new ArrayList<>();
    }

    public static final class LineExportModel {
        public String artikelNummer;
        public String bezeichnung;
        public String zusatztext;
        public String einheit;
        public String mwstId;
        public String mwstSatz;
        /**
         * With quantity 1, price 0 and discount 0 as defaults, a line with only a description has
         * a net of zero.
         */
        public BigDecimal menge = BigDecimal.ONE;
        public BigDecimal preisProEinheit = BigDecimal.ZERO;
        public String erfolgskonto;
        /**
         * A percentage: 10 means 10 % off, applied through movePointLeft(2).
         */
        public BigDecimal rabattPct = BigDecimal.ZERO;
        public int postenTyp = 1;
        /** Innerhalb einer Rechnung fortlaufende PostenID (1, 2, …). */
        int resolvedPos;
        /**
         * The rounded line net, set by appendRechnung; it is package-private like resolvedPos and
         * is not written to the XML here.
         */
        BigDecimal resolvedNet;
        /**
         * Marks a text-only item: its amounts count as zero, it is left out of the tax summary,
         * and it is written with placeholder values.
         */
        public boolean textPosten;
    }
}
