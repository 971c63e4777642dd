/*
 * Checks the traceability features end to end against a test database: release and withdrawal,
 * origins, lot status and recall, maintenance, settings and the audit log, plus the PDF generators
 * and private panel and dialog methods reached by reflection. A one-time setup starts the
 * database, seeds master data and one customer, switches traceability on, turns on automatic lot
 * creation and selects the year-based lot number format. Each test logs in first and then creates
 * its own finished productions through the helper methods, so tests do not rely on each other's
 * records. Tests that build Swing components skip themselves when no DISPLAY is set and construct
 * those components on the event thread. Any setting a test changes is put back in a finally block,
 * so later tests see the values from setup.
 */
package gui.panel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import core.Config;
import core.DBManager;
import core.DBPathHelper;
import core.TraceabilityConfig;
import core.traceability.LosManager;

import dto.EinsatzDTO;
import dto.HerkunftDTO;
import dto.TraceabilityFreigabeResult;

import gui.dialog.HerkunftBearbeitenDialog;
import gui.dialog.ProduktionsSuchDialog;

import java.awt.Frame;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import repo.EinsatzRepo;

import service.AuditLogService;
import service.HerkunftService;
import service.LosService;
import service.ProduktionService;
import service.ProduktionsfreigabeService;
import service.TraceabilityAdminService;

import testsupport.Meldungen;
import testsupport.Produktionsdaten;
import testsupport.TestDatenbank;

import util.ChargenExportPDFGenerator;
import util.PDFGenerator;
import util.RueckrufAnschreibenPDFGenerator;
import util.RueckrufReportPDFGenerator;

/** Rückverfolgbarkeit (Jobs J1–J12) über die Services, Generatoren und Panel-Methoden, die die Tabs aufrufen. */
class PanelRueckverfolgbarkeitTest {

    /**
     * Acting user passed to every service call that records who released, withdrew or marked
     * something.
     */
    private static final String USER = TestDatenbank.ADMIN;
    /**
     * Created once in setup; most productions here belong to this customer, which is why the buyer
     * found for its lots in j6 is "Anna Rueckverfolg".
     */
    private static long kundeId;

    /**
     * Static, so JUnit creates one directory for the whole class; every generated PDF is written
     * there under a distinct name.
     */
    @TempDir
    static Path tmp;

    /**
     * Instance fields, so under JUnit's default per-method lifecycle each test gets fresh service
     * objects.
     */
    private final LosService losService = new LosService();
    private final ProduktionService produktionService = new ProduktionService();

    @BeforeAll
    static void start() throws Exception {
        // The database is started before the steps below, because each of them writes to it.
        TestDatenbank.start();
        Produktionsdaten.stammdaten();
        kundeId = Produktionsdaten.kunde("Rueckverfolg");
        aktiviereRueckverfolgbarkeit();
        // With automatic lot generation on, every production created through produktion gets a
        // lot; produktionOhneLos switches it off for one production only.
        TraceabilityConfig.setTraceabilityValue("charge.auto.generate", "true");
        // j11 expects this year format again once its finally block restores it, so the two values
        // must agree.
        Config.setValue("los.nummer.format", "jahr");
    }

    @BeforeEach
    void anmelden() {
        // Runs before every test, so each test starts with the test session logged in.
        TestDatenbank.anmelden();
    }

    /** Wie «TraceControl aktivieren» im deaktivierten Panel. */
    private static void aktiviereRueckverfolgbarkeit() {
        // Sets the flag in both the traceability config and the general Config and saves each; j1
        // reads the saved traceability file back to show that the value persisted.
        TraceabilityConfig.setTraceabilityValue("traceability.enabled", "true");
        TraceabilityConfig.saveTraceabilityConfig();
        Config.setValue("traceability.enabled", "true");
        Config.saveProperties();
    }

    /** Beendete Produktion samt Nachbearbeitung der Produktionsdialoge (Los, automatische Herkunft). */
    private static ProduktionService.KompletteProduktionAnlageErgebnis produktion(long kunde) throws Exception {
        // Builds a production in state "beendet" of type "Lohn" with bag-in-box packaging and the
        // quantity 20; the result carries the production, order and main order ids.
        return Produktionsdaten.produktion(kunde, "beendet", "Lohn", Produktionsdaten.BAG_IN_BOX, 20);
    }

    private static long produktionMitLos() throws Exception {
        // Only the production id is kept; callers that need the order id call produktion directly.
        return produktion(kundeId).getProdId();
    }

    private static long produktionOhneLos() throws Exception {
        // Auto-generation is off only while this one production is created; the finally block sets
        // it back to true even if creation throws, so later productions get lots again.
        TraceabilityConfig.setTraceabilityValue("charge.auto.generate", "false");
        try {
            return produktionMitLos();
        } finally {
            TraceabilityConfig.setTraceabilityValue("charge.auto.generate", "true");
        }
    }

    private String los(long prodId) throws Exception {
        // The lookup takes an int, hence the cast; a production without a lot yields null, which
        // j10 asserts before repairing it.
        return losService.findLosIdByProduktion((int) prodId);
    }

    private static String pdfText(File pdf) throws Exception {
        // try-with-resources closes the loaded document; the stripper returns the text of all
        // pages as one string.
        try (PDDocument doc = PDDocument.load(pdf)) {
            return new PDFTextStripper().getText(doc);
        }
    }

    private static int pdfSeiten(File pdf) throws Exception {
        try (PDDocument doc = PDDocument.load(pdf)) {
            return doc.getNumberOfPages();
        }
    }

    /** Panel wie im Modulfenster; im abgeschalteten Zustand gebaut, damit kein Hintergrund-Laden dazwischenkommt. */
    private static PanelRueckverfolgbarkeit panel() throws Exception {
        // assumeTrue marks the test as skipped rather than failed when no display is available.
        assumeTrue(System.getenv("DISPLAY") != null, "braucht einen Bildschirm (DISPLAY)");
        TraceabilityConfig.setTraceabilityValue("traceability.enabled", "false");
        // One-element array so the lambda running on the event thread can hand the new panel back;
        // invokeAndWait blocks until the constructor has finished.
        PanelRueckverfolgbarkeit[] p = new PanelRueckverfolgbarkeit[1];
        try {
            SwingUtilities.invokeAndWait(() -> p[0] = new PanelRueckverfolgbarkeit(null));
        } finally {
            // Restored in finally so a constructor failure cannot leave traceability switched off
            // for the remaining tests.
            TraceabilityConfig.setTraceabilityValue("traceability.enabled", "true");
        }
        return p[0];
    }

    private static Object rufe(Object ziel, String methode, Class<?> typ, Object arg) throws Exception {
        // getDeclaredMethod searches only the target's own class and needs the exact parameter
        // type, for example int.class rather than Integer.class; exceptions thrown by the method
        // arrive wrapped in InvocationTargetException.
        Method m = ziel.getClass().getDeclaredMethod(methode, typ);
        m.setAccessible(true);
        return m.invoke(ziel, arg);
    }

    @Test
    void j1EinschaltenWirdGespeichertUndGilt() throws Exception {
        // Switching off first means the assertTrue below shows that activation, not a leftover
        // value, turned the flag on.
        TraceabilityConfig.setTraceabilityValue("traceability.enabled", "false");
        assertFalse(Config.isTraceabilityEnabled());
        aktiviereRueckverfolgbarkeit();
        assertTrue(Config.isTraceabilityEnabled());
        Properties gespeichert = new Properties();
        // Reads the saved file directly instead of going through TraceabilityConfig, so the check
        // covers what was written to disk.
        try (InputStream in = Files.newInputStream(Path.of(DBPathHelper.getBasePath(), "config", "traceability_config.properties"))) {
            gespeichert.load(in);
        }
        assertEquals("true", gespeichert.getProperty("traceability.enabled"));
    }

    @Test
    void j2FreigabeNurFuerKonformeProduktionenUndSperrtSie() throws Exception {
        long konform = produktionMitLos();
        long ohneLos = produktionOhneLos();
        // One conforming production and one without a lot go through the same release call with
        // the compliance settings used for release.
        TraceabilityFreigabeResult r = new TraceabilityAdminService().freigebeProduktionenMitCompliance(
                List.of(konform, ohneLos), TraceabilityConfig.getComplianceConfigForFreigabe(), USER, null);
        assertEquals(1, r.successCount());
        assertEquals(1, r.blockedList().size());
        // The blocked entry must name the production without a lot and give the missing charge ID
        // as the reason.
        assertTrue(r.blockedList().get(0).contains("Produktion " + ohneLos) && r.blockedList().get(0).contains("Charge-ID fehlt"));
        assertEquals(Boolean.TRUE, new ProduktionsfreigabeService().getFreigabeStatus(konform));
        // A successful release locks editing of the production, while the blocked one stays
        // editable.
        assertTrue(produktionService.istBearbeitungGesperrtFuerProduktion(konform));
        assertFalse(produktionService.istBearbeitungGesperrtFuerProduktion(ohneLos));
    }

    @Test
    void j3ZuruecknahmeVerlangtGrundUndHebtSperreAuf() throws Exception {
        long prodId = produktionMitLos();
        ProduktionsfreigabeService freigabe = new ProduktionsfreigabeService();
        freigabe.freigeben(prodId, USER, null);
        // A reason made only of a space counts as missing and is rejected before anything changes.
        assertThrows(IllegalArgumentException.class, () -> freigabe.freigabeZuruecknehmen(prodId, USER, " ", null));
        freigabe.freigabeZuruecknehmen(prodId, USER, "Sonstiges", "Gebindezahl falsch erfasst");
        assertEquals(Boolean.FALSE, freigabe.getFreigabeStatus(prodId));
        assertFalse(produktionService.istBearbeitungGesperrtFuerProduktion(prodId));
        // Two history rows: the release and the withdrawal.
        assertEquals(2, freigabe.findHistorieByProdId(prodId).size());
    }

    @Test
    void j4HerkunftHinzufuegenUndBearbeiten() throws Exception {
        String los = los(produktionMitLos());
        HerkunftService herkunft = new HerkunftService();
        // Creating the production already links one automatic origin (the customer), so after
        // adding one more the count is 2.
        assertEquals(1, herkunft.zaehleHerkunfteFuerCharge(los), "automatische Herkunft (Auftraggeber)");
        long id = herkunft.erstelleHerkunft(new HerkunftDTO(0, (int) kundeId, "Zukauf", "Boskoop", 30.0,
                "BIO zertifiziert", "Parzelle Rain", java.sql.Date.valueOf(LocalDate.now()), "CH", null));
        // The new origin counts for the lot only once this link is created.
        herkunft.erstelleEinsatzVerknuepfung(los, id);
        assertEquals(2, herkunft.zaehleHerkunfteFuerCharge(los));
        HerkunftDTO dto = herkunft.findById(id);
        // findById returns a DTO that is changed and written back; reading it again shows the
        // update was stored.
        dto.setSorte("Gala");
        herkunft.aktualisiereHerkunft(dto);
        assertEquals("Gala", herkunft.findById(id).getSorte());
    }

    @Test
    void j4HerkunftImDialogBearbeitenBehaeltEingangsdatum() throws Exception {
        assumeTrue(System.getenv("DISPLAY") != null, "braucht einen Bildschirm (DISPLAY)");
        HerkunftService herkunft = new HerkunftService();
        // The intake date is set explicitly so the check can show that saving in the dialog, with
        // an ISO date format active, keeps it unchanged.
        LocalDate eingang = LocalDate.of(2026, 9, 14);
        long id = herkunft.erstelleHerkunft(new HerkunftDTO(0, (int) kundeId, "Zukauf", "Boskoop", 30.0,
                "BIO zertifiziert", "Parzelle Rain", java.sql.Date.valueOf(eingang), "CH", null));
        String muster = Config.getDateFormatPattern();
        // Benutzer-Datumsformat wie unter Einstellungen › Allgemein
        Config.setDateFormatPattern("yyyy-MM-dd");
        try {
            HerkunftBearbeitenDialog[] dlg = new HerkunftBearbeitenDialog[1];
            // The dialog is built on the event thread and loads the origin with the given id.
            SwingUtilities.invokeAndWait(() -> dlg[0] = new HerkunftBearbeitenDialog((Frame) null, Integer.valueOf((int) id)));
            Field parzelle = HerkunftBearbeitenDialog.class.getDeclaredField("parzelleField");
            parzelle.setAccessible(true);
            SwingUtilities.invokeAndWait(() -> {
                try {
                    ((JTextField) parzelle.get(dlg[0])).setText("Parzelle Halde");
                } catch (IllegalAccessException e) {
                    // The lambda cannot throw checked exceptions, so reflection failures are
                    // rethrown unchecked.
                    throw new IllegalStateException(e);
                }
            });
            Method speichern = HerkunftBearbeitenDialog.class.getDeclaredMethod("speichern");
            speichern.setAccessible(true);
            // Meldung nach dem Speichern schliessen, wie der Benutzer mit OK
            Meldungen.aufrufenUndSchliessen(dlg[0], speichern);
        } finally {
            // Restores the user's date pattern even if saving fails.
            Config.setDateFormatPattern(muster);
        }
        HerkunftDTO gespeichert = herkunft.findById(id);
        assertEquals("Parzelle Halde", gespeichert.getParzelle());
        // A null intake date is mapped to null so that case fails the comparison instead of
        // throwing.
        assertEquals(eingang, gespeichert.getEingangsdatum() != null ? gespeichert.getEingangsdatum().toLocalDate() : null);
    }

    @Test
    void produktionssucheGeschlossenMeldetKeineAuswahl() throws Exception {
        assumeTrue(System.getenv("DISPLAY") != null, "braucht einen Bildschirm (DISPLAY)");
        // Makes sure at least one production exists, so the dropdown has an entry at index 1.
        produktionMitLos();
        ProduktionsSuchDialog[] dlg = new ProduktionsSuchDialog[1];
        SwingUtilities.invokeAndWait(() -> dlg[0] = new ProduktionsSuchDialog(null));
        Field dropdown = ProduktionsSuchDialog.class.getDeclaredField("produktionsDropdown");
        dropdown.setAccessible(true);
        // Starts as true, so the assertion passes only if showDialog actually returned false.
        boolean[] ergebnis = {true};
        // Produktion im Dropdown wählen, dann den Dialog über das Fenster schliessen statt «Suchen»
        Meldungen.bedienenWaehrend(d -> {
            // Only the search dialog is closed; other windows that show up are left alone.
            if (d == dlg[0]) {
                d.dispatchEvent(new WindowEvent(d, WindowEvent.WINDOW_CLOSING));
            }
        }, () -> {
            try {
                ((JComboBox<?>) dropdown.get(dlg[0])).setSelectedIndex(1);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
            // showDialog blocks until the window-closing event above ends the dialog.
            ergebnis[0] = dlg[0].showDialog();
        });
        assertFalse(ergebnis[0]);
        // Closing without "Suchen" leaves no production selected.
        assertNull(dlg[0].getSelectedProdId());
    }

    @Test
    void j5BerichtEinesAuftragsNenntDieHerkuenfte() throws Exception {
        // The full result is kept because the report is loaded by order id while the lot and the
        // PDF use the production id.
        ProduktionService.KompletteProduktionAnlageErgebnis e = produktion(kundeId);
        String los = los(e.getProdId());
        HerkunftService herkunft = new HerkunftService();
        long id = herkunft.erstelleHerkunft(new HerkunftDTO(0, (int) kundeId, "Zukauf", "Gravensteiner", 40.0,
                "Konventionell", "Hofacker Nord", null, "CH", null));
        herkunft.erstelleEinsatzVerknuepfung(los, id);
        // The panel is built after the data exists and disabled, so no background load runs while
        // the private methods are called.
        PanelRueckverfolgbarkeit panel = panel();
        @SuppressWarnings("unchecked")
        Map<String, Object> daten = (Map<String, Object>) rufe(panel, "loadTraceabilityReportData", int.class,
                (int) e.getAuftragId());
        assertEquals(los, daten.get("Los_ID"));
        // Two origins: the automatic one and the "Gravensteiner" origin added above.
        assertEquals(2, ((List<?>) daten.get("HerkunftList")).size());
        String inhalt = (String) rufe(panel, "generateTraceabilityReportContent", Map.class, daten);
        File pdf = tmp.resolve("bericht.pdf").toFile();
        // The report text from the panel is rendered by the generic PDF generator together with
        // the production id and a header map.
        assertTrue(PDFGenerator.generatePDF(inhalt, "Report - Cidaris", pdf, (int) e.getProdId(), Map.of("Name", "Mosterei")));
        String text = pdfText(pdf);
        // The text must show the lot and "40kg Gravensteiner", the quantity written directly
        // before the variety; the extracted text is the failure message.
        assertTrue(text.contains(los) && text.contains("40kg Gravensteiner"), text);
    }

    @Test
    void j6RueckrufFindetDieAbnehmerUndSchreibtJedemEinenBrief() throws Exception {
        String losA = los(produktionMitLos());
        // A production for a second customer gives a second lot with its own buyer.
        String losB = los(produktion(Produktionsdaten.kunde("Zweitabnehmer")).getProdId());
        List<Map<String, Object>> abnehmerA = produktionService.findeAbnehmerFuerCharge(losA);
        List<Map<String, Object>> abnehmerB = produktionService.findeAbnehmerFuerCharge(losB);
        // Each lot lists exactly one buyer, its own customer, shown as "Anna " plus the name
        // passed to kunde.
        assertEquals(List.of("Anna Rueckverfolg"), abnehmerA.stream().map(a -> a.get("Name")).toList());
        assertEquals(List.of("Anna Zweitabnehmer"), abnehmerB.stream().map(a -> a.get("Name")).toList());
        File report = tmp.resolve("rueckruf.pdf").toFile();
        assertTrue(RueckrufReportPDFGenerator.generateRueckrufReportPDF(losA, abnehmerA, report, Map.of("Name", "Mosterei")));
        assertTrue(pdfText(report).contains("Anna Rueckverfolg"));

        // One letter page per buyer of each recalled lot, filled after each lot is marked.
        List<RueckrufAnschreibenPDFGenerator.RueckrufBriefSeite> seiten = new ArrayList<>();
        for (String los : List.of(losA, losB)) {
            // Marks the lot as recalled with a category, a reason, a text and the current time
            // before its buyers are collected.
            losService.markiereChargeMitStatus(los, "Rückruf", "Verdorben", "Produktqualität - Gärung",
                    "Nachgärung festgestellt", Timestamp.valueOf(LocalDateTime.now()), USER, null);
            assertEquals("Rückruf", losService.findById(los).getStatus());
            produktionService.findeAbnehmerFuerCharge(los).forEach(a -> seiten.add(
                    new RueckrufAnschreibenPDFGenerator.RueckrufBriefSeite(los, a)));
        }
        File briefe = tmp.resolve("briefe.pdf").toFile();
        assertTrue(RueckrufAnschreibenPDFGenerator.generateRueckrufAnschreibenPDF(seiten, briefe,
                Map.of("Name", "Mosterei"), "Verdorben", "Produktqualität - Gärung", "Nachgärung festgestellt"));
        // One buyer for each of two lots gives exactly two pages.
        assertEquals(2, pdfSeiten(briefe));
        String text = pdfText(briefe);
        assertTrue(text.contains("Zweitabnehmer") && text.contains(losA) && text.contains(losB), text);
    }

    @Test
    void j7StatuspruefungListetProduktionOhneLos() throws Exception {
        long ohneLos = produktionOhneLos();
        @SuppressWarnings("unchecked")
        List<Map<String, Object>> maengel = (List<Map<String, Object>>) rufe(panel(), "ladeRueckverfolgbarkeitMaengel",
                boolean.class, true);
        // Prod_ID is read as an Integer and widened for comparison with the long id.
        assertTrue(maengel.stream().anyMatch(m -> ((Integer) m.get("Prod_ID")) == ohneLos && "Ohne Los".equals(m.get("Problem"))));
    }

    @Test
    void j8RuecknahmeSetztStatusUndSchreibtStatusHistorie() throws Exception {
        String los = los(produktionMitLos());
        // A status outside the allowed set is rejected with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> losService.markiereChargeMitStatus(los, "Verschwunden",
                null, null, "x", null, USER, null));
        losService.markiereChargeMitStatus(los, "Retourniert/Zurückgenommen", "Fehlerhaft",
                "Verpackung / Gebinde - Undichtes Gebinde", "Kunde meldet undichte Box", null, USER, null);
        assertEquals("Retourniert/Zurückgenommen", losService.findById(los).getStatus());
        // Status history records the justification text given with the change.
        assertTrue(losService.findStatusHistorieByCharge(los).stream()
                .anyMatch(h -> "Kunde meldet undichte Box".equals(h.getBegruendung())));
    }

    @Test
    void j9LostabelleAlsPdf() throws Exception {
        String los = los(produktionMitLos());
        File pdf = tmp.resolve("lose.pdf").toFile();
        // The generator gets column headers and a single row; only the lot id in the output is
        // checked.
        assertTrue(ChargenExportPDFGenerator.generateChargenExportPDF(new String[] {"Los-ID", "Kunde", "Status"},
                new Object[][] {{los, "Anna Rueckverfolg", "Aktiv"}}, pdf, Map.of("Name", "Mosterei")));
        assertTrue(pdfText(pdf).contains(los));
    }

    @Test
    void j10WartungErgaenztFehlendeLoseUndEntferntDoppelteVerknuepfungen() throws Exception {
        long ohneLos = produktionOhneLos();
        // With automatic generation off, the production really has no lot before maintenance runs.
        assertNull(los(ohneLos));
        // The maintenance run creates lots for every production missing one, so the count is at
        // least 1 and the production then has a lot.
        assertTrue(LosManager.createMissingCharges() >= 1);
        assertNotNull(los(ohneLos));

        long prodId = produktionMitLos();
        String los = los(prodId);
        long herkunftId = new HerkunftService().findFirstHerkunftByChargeId(los).getHerkunftId();
        // A second usage link for the same production and automatic origin is inserted directly
        // through the repository, so the lot lists the same raw material twice.
        DBManager.inTransaction(conn -> new EinsatzRepo().insert(conn, new EinsatzDTO(null, prodId, (int) herkunftId)));
        assertEquals(2, new HerkunftService().findeRohstoffeFuerCharge(los).size());
        // Cleanup removes at least the duplicate just inserted, leaving one raw material for the
        // lot.
        assertTrue(new TraceabilityAdminService().bereinigeDoppelteEinsatzVerknuepfungen() >= 1);
        assertEquals(1, new HerkunftService().findeRohstoffeFuerCharge(los).size());
    }

    @Test
    void j11LosnummerFormatGiltFuerDasNaechsteLos() throws Exception {
        try {
            Config.setValue("los.nummer.format", "fortlaufend");
            // Sequential format gives "L" followed only by digits, such as "L42".
            assertTrue(los(produktionMitLos()).matches("L\\d+"));
        } finally {
            // Restored in finally so a failed assertion cannot leave the sequential format set for
            // other tests.
            Config.setValue("los.nummer.format", "jahr");
        }
        // The year format gives "L", the current year, a hyphen and digits, and applies to the
        // next lot created.
        assertTrue(los(produktionMitLos()).matches("L" + LocalDate.now().getYear() + "-\\d+"));
    }

    /** Schliesst jede Meldung mit «OK», solange die Aktion auf dem Ereignis-Thread läuft. */
    private static void mitOk(Runnable aktion) throws Exception {
        // Every dialog that appears while the action runs gets its "OK" button clicked if it has
        // one; dialogs without "OK" are left open.
        Meldungen.bedienenWaehrend(d -> {
            AbstractButton ok = Meldungen.knopf(d, "OK");
            if (ok != null) {
                ok.doClick();
            }
        }, aktion);
    }

    @Test
    void j11GespeicherteProduktionsmethodeBleibtBeimSpeichern() throws Exception {
        String schluessel = "traceability.auto.menge.default.produktionsmethode";
        try {
            // Eine früher gespeicherte Methode, die nicht mehr unter den Optionen steht
            TraceabilityConfig.setTraceabilityValue(schluessel, "Knospe Hofeigen");
            TraceabilityConfig.saveTraceabilityConfig();
            // Copies the settings-tab keys to the shared config so the settings panel loads the
            // value just saved.
            TraceabilityConfig.pushSettingsTabKeysToShared(true);
            PanelRueckverfolgbarkeit p = panel();
            Method speichern = TraceabilitySettingsPanel.class.getDeclaredMethod("saveConfiguration");
            speichern.setAccessible(true);
            // Tab «Einstellungen» laden, «Speichern» ohne Änderung; die Erfolgsmeldung wird mit «OK» geschlossen
            mitOk(() -> {
                try {
                    // The settings panel is built, loaded and saved within the action passed to
                    // mitOk, so its success message is closed with "OK".
                    TraceabilitySettingsPanel einstellungen = new TraceabilitySettingsPanel(p);
                    einstellungen.loadConfiguration();
                    speichern.invoke(einstellungen);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            });
            // The unchanged save must leave the stored method as it was.
            assertEquals("Knospe Hofeigen", TraceabilityConfig.getTraceabilityValue(schluessel, null));
        } finally {
            // Resets the key to an empty value and persists and pushes it again, so other tests do
            // not load this method.
            TraceabilityConfig.setTraceabilityValue(schluessel, "");
            TraceabilityConfig.saveTraceabilityConfig();
            TraceabilityConfig.pushSettingsTabKeysToShared(true);
        }
    }

    @Test
    void j12AuditLogZeigtStatusaenderungDesLoses() throws Exception {
        String los = los(produktionMitLos());
        // Setting the lot to "Gesperrt" must produce an audit entry.
        losService.markiereChargeMitStatus(los, "Gesperrt", "Fehlerhaft", null, "Laborbefund ausstehend", null, USER, null);
        // Today's entries are enough, because the status change was just made.
        List<Map<String, Object>> eintraege = new AuditLogService().findByDateRange(LocalDate.now(), LocalDate.now());
        // Match on table, record id (the lot) and new value, so an older entry for another lot
        // cannot satisfy the check.
        assertTrue(eintraege.stream().anyMatch(e -> "Tabelle_Los".equals(e.get("Tabelle")) && los.equals(e.get("Datensatz_ID"))
                && "Gesperrt".equals(e.get("Neuer_Wert"))));
    }
}
