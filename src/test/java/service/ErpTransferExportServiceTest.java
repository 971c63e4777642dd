/*
 * Runs the invoice export end to end against a test database. The static setup runs once and
 * stores VAT codes, two automatic surcharge articles and master data with ERP mappings and
 * quantity tiers. Before each test the user logs in again and the four-eyes switch is turned off.
 * Invoices come either from the sample model or from ErpTransferInvoiceBuilder, which builds them
 * from a production. ErpTransferExportService then writes them as ISO-8859-1 XML and marks their
 * orders as billed. Config set in one test stays static for later tests, so a test that changes
 * the VAT mode restores it in a finally block.
 */
package service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import core.AccessDeniedException;
import core.Config;
import core.DBManager;
import core.ErpTransferConfig;
import core.UserManager;
import core.UserPermission;
import core.UserRole;

import dto.ErpTransferMengenPreisModus;
import dto.ErpTransferMengenStaffel;
import dto.FiltrationDTO;
import dto.GebindeDTO;
import dto.RohstoffDTO;
import dto.VerarbeitungDTO;

import gui.panel.config.ConfigSicherheitPage;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import model.UserAccount;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import repo.ErpTransferEinstellungRepo;

import service.ErpTransferExportService.InvoiceExportModel;
import service.ErpTransferExportService.LineExportModel;

import testsupport.Produktionsdaten;
import testsupport.TestDatenbank;

/** ERPTransfer (M1–M7, E10, G11, U6): Einstellungen, Test-XML und Export von Aufträgen nach AgroOffice. */
class ErpTransferExportServiceTest {

    /**
     * Customer id created once in the class setup; produktion() attaches every production to it,
     * so its customer number shows up in the exported XML.
     */
    private static long graf;
    /**
     * JUnit creates a new instance for each test method, so these two objects are per test; only
     * static config and database rows carry over between tests.
     */
    private final ErpTransferExportService export = new ErpTransferExportService();
    private final ErpTransferInvoiceBuilder builder = new ErpTransferInvoiceBuilder();

    @BeforeAll
    static void daten() throws Exception {
        // The database must be running before the login and before any config write that gets
        // persisted.
        TestDatenbank.start();
        TestDatenbank.anmelden();
        // M4: MWST-Codes mit Standard 2 (2.6 %); M5: Zusatzartikel (Grundpauschale immer, Mindermenge unter 100 L)
        ErpTransferConfig.setOhneMwst(false);
        // Code 2 at 2.6 % is the default code, and the sample invoice's tax depends on it: 30.00 ×
        // 2.6 % = 0.78.
        ErpTransferConfig.setMwstCodes(List.of(new ErpTransferConfig.MwstCode("0", "0"),
                new ErpTransferConfig.MwstCode("2", "2.6")), "2");
        // Both surcharges are automatic. The first has no litre limit, so it applies to every
        // invoice. The second has a limit of 100 L, so only the 60 L order below gets it and the
        // 180 L order does not.
        ErpTransferConfig.setZusatzartikel(List.of(zusatz("9001", "Grundpauschale", "25.00", null),
                zusatz("9002", "Mindermengenzuschlag", "15.00", new BigDecimal("100"))));
        // E10: ERP-Zuordnung und Mengenstaffeln in den Stammdaten
        RohstoffDTO art = Produktionsdaten.erp(new RohstoffDTO(), "MOST-G", "L", "0.90");
        art.setBezeichnung("Gravensteiner");
        new RohstoffService().erstelleRohstoff(art);
        FiltrationDTO trueb = Produktionsdaten.erp(new FiltrationDTO(), "FILT-T", "L", "0.10");
        trueb.setBezeichnung("Trüb");
        new FiltrationService().erstelleFiltration(trueb);
        VerarbeitungDTO pasteur = Produktionsdaten.erp(new VerarbeitungDTO(), "VERA-P", "L", "0.35");
        pasteur.setBezeichnung("Pasteur 80");
        // In FIX mode, reaching a tier swaps the article number, text and unit price instead of
        // granting a discount, so from 150 L the line becomes VERA-P150 at 0.28.
        pasteur.setErpTransferMengenPreisModus(ErpTransferMengenPreisModus.FIX);
        ErpTransferMengenStaffel fix = new ErpTransferMengenStaffel();
        fix.setAbMenge(new BigDecimal("150"));
        fix.setArtikelNr("VERA-P150");
        fix.setRechnungsbezeichnung("Pasteurisation ab 150 L");
        fix.setPreis(new BigDecimal("0.28"));
        pasteur.setErpTransferMengenStaffeln(List.of(fix));
        new VerarbeitungService().erstelleVerarbeitung(pasteur);
        GebindeDTO bib = Produktionsdaten.erp(new GebindeDTO(), "BIB10", "Stk", "15.00");
        // In RABATT mode the article stays and a percentage applies: with tiers at 5 and 10 units,
        // 6 units give 5 % and 18 units give 10 %.
        bib.setErpTransferMengenPreisModus(ErpTransferMengenPreisModus.RABATT);
        bib.setErpTransferMengenStaffeln(List.of(rabatt("5", "5"), rabatt("10", "10")));
        Produktionsdaten.gebinde("Bag-in-Box 10 L", 10.0, null, bib);
        // This container gets no ERP data, unlike the others; the unchecked-mapping test expects
        // it to be the one position reported.
        Produktionsdaten.gebinde("Glas 0.5 L offen", 0.5, null, null);
        graf = Produktionsdaten.kunde("Graf", "20001");
    }

    @BeforeEach
    void anmelden() {
        TestDatenbank.anmelden();
        // Each test starts with four-eyes off, because the four-eyes test switches it on and the
        // other exports would otherwise wait for a second user.
        Config.setValue("security.rechnung.export.vier_augen", "false");
    }

    /** M1, M2, M6: Zahlungsfrist, RgNr-Präfix (nur Ziffern), QR-IBAN und Export-Ordner landen gespeichert. */
    @Test
    void allgemeineUndZahlungseinstellungenWerdenGespeichert(@TempDir Path ordner) throws Exception {
        ErpTransferConfig.set(ErpTransferConfig.KEY_ZAHLUNGSFRIST, "20");
        ErpTransferConfig.setRgNrPrefix("26");
        // The prefix must be digits only; resolveRgNr below still yields 26 followed by the
        // number, so the rejected value did not replace the stored prefix.
        assertThrows(IllegalArgumentException.class, () -> ErpTransferConfig.setRgNrPrefix("RG-"));
        ErpTransferConfig.set(ErpTransferConfig.KEY_QR_IBAN, "");
        // An empty QR-IBAN must be reported as a warning when checking before a test XML is
        // written.
        assertTrue(ErpTransferExportService.evaluateTestXmlWarnings().stream().anyMatch(w -> w.startsWith("QR-IBAN fehlt")));
        // Normalizing drops the spaces and uppercases the letters, as the value read back from the
        // database shows.
        ErpTransferConfig.set(ErpTransferConfig.KEY_QR_IBAN, util.IbanFormatter.normalize("ch44 3199 9123 0008 8901 2"));
        ErpTransferConfig.set(ErpTransferConfig.KEY_EXPORT_DIR, ordner.toString());
        // save() writes to the settings table. The check below reads through the repository, so it
        // sees the stored rows and not the in-memory config.
        ErpTransferConfig.save();

        Map<String, String> db = DBManager.inTransaction(conn -> new ErpTransferEinstellungRepo().findAll(conn));
        assertEquals("20", db.get(ErpTransferConfig.KEY_ZAHLUNGSFRIST));
        assertEquals("CH4431999123000889012", db.get(ErpTransferConfig.KEY_QR_IBAN));
        assertEquals("261042", ErpTransferConfig.resolveRgNr(1042));
        // The export folder is checked through getLocalRaw and not through the database map.
        assertEquals(ordner.toString(), ErpTransferConfig.getLocalRaw(ErpTransferConfig.KEY_EXPORT_DIR));
        // Once the IBAN and the folder are set, no warnings may remain.
        assertTrue(ErpTransferExportService.evaluateTestXmlWarnings().isEmpty());
    }

    /** M7 mit M4: Beispielrechnung als Test-XML; MWST je Zeile gerundet, «ohne MWST» erzwingt Code 0. */
    @Test
    void testXmlMitMwstCodes(@TempDir Path ordner) throws Exception {
        InvoiceExportModel beispiel = ErpTransferExportService.createSampleTestInvoice();
        Path datei = ordner.resolve("AOFaktImport_ERPTransfer_Test.xml");
        export.writeXml(datei, List.of(beispiel));
        // Read in the writer's ISO-8859-1 charset; umlauts such as in Trüb would not match under
        // another encoding.
        String xml = Files.readString(datei, StandardCharsets.ISO_8859_1);
        // Tax is rounded per line: 2.6 % of 30.00 is 0.78. The expected fragment includes the
        // writer's exact newline and indentation, so any change to the output format breaks this
        // assertion.
        assertTrue(xml.contains("<MWST-ID>2</MWST-ID>\n          <Steuerbetrag>0.78</Steuerbetrag>"), xml);
        // Gross is 30.00 + 0.78 = 30.78.
        assertTrue(xml.contains("<BruttoBetrag>30.78</BruttoBetrag>"));

        // Without VAT, every line is forced to code 0, so gross equals net and the 2.6 rate never
        // appears.
        ErpTransferConfig.setOhneMwst(true);
        try {
            String ohne = export.buildXmlString(List.of(ErpTransferExportService.createSampleTestInvoice()));
            assertTrue(ohne.contains("<BruttoBetrag>30.00</BruttoBetrag>"), ohne);
            assertFalse(ohne.contains("<MWST-Satz>2.6</MWST-Satz>"));
        } finally {
            // Restored in finally because the config is static and shared; the default code is
            // also set back to 2, so later tests see the state from the class setup.
            ErpTransferConfig.setOhneMwst(false);
            ErpTransferConfig.setMwstCodes(ErpTransferConfig.getMwstCodes(), "2");
        }
    }

    /** G11: Aufträge als AgroOffice-Rechnung; Mengenstaffeln wählen Rabatt bzw. Fix-Artikel, danach «verrechnet». */
    @Test
    void auftraegeWerdenExportiertUndVerrechnet(@TempDir Path ordner) throws Exception {
        // 18 × 10 L = 180 L: above the 150 L fixed tier, not under the 100 L surcharge limit, and
        // in the 10-unit discount tier.
        long gross = produktion("2026-10-05T09:00", "beendet", "Bag-in-Box 10 L", 18);
        // 6 × 10 L = 60 L: below both litre thresholds and in the 5-unit discount tier.
        long klein = produktion("2026-10-06T09:00", "beendet", "Bag-in-Box 10 L", 6);
        // A production that is only begonnen is not finished, so building an invoice for it must
        // fail.
        long laufend = produktion("2026-10-07T09:00", "begonnen", "Bag-in-Box 10 L", 3);

        // A bare JPanel serves as the parent component the builder receives.
        ErpTransferInvoiceBuilder.BuildResult r1 = builder.buildForHauptauftrag(new JPanel(), gross, Set.of(), false);
        ErpTransferInvoiceBuilder.BuildResult r2 = builder.buildForHauptauftrag(new JPanel(), klein, Set.of(), false);
        assertTrue(r1.isOk() && r2.isOk(), r1.error + " / " + r2.error);
        // Keyed by article number, so the article switch between VERA-P and VERA-P150 and whether
        // each surcharge is present can be checked directly.
        Map<String, LineExportModel> z1 = zeilen(r1.invoice);
        Map<String, LineExportModel> z2 = zeilen(r2.invoice);
        // compareTo instead of equals, because BigDecimal.equals also compares scale, so 180 and
        // 180.00 would not be equal.
        assertEquals(0, new BigDecimal("180").compareTo(z1.get("MOST-G").menge));
        assertEquals(0, new BigDecimal("0.28").compareTo(z1.get("VERA-P150").preisProEinheit));
        assertEquals(0, BigDecimal.TEN.compareTo(z1.get("BIB10").rabattPct));
        // The flat fee is always present; the minimum-quantity surcharge is absent because 180 L
        // is not under 100 L.
        assertTrue(z1.containsKey("9001") && !z1.containsKey("9002"));
        assertTrue(z2.containsKey("VERA-P") && z2.containsKey("9002"));
        assertEquals(0, new BigDecimal("5").compareTo(z2.get("BIB10").rabattPct));
        // The running production yields an error instead of an invoice.
        assertNotNull(builder.buildForHauptauftrag(new JPanel(), laufend, Set.of(), false).error);

        Path datei = ordner.resolve("AOFaktImport_20261014_120000.xml");
        export.writeXml(datei, List.of(r1.invoice, r2.invoice));
        String xml = Files.readString(datei, StandardCharsets.ISO_8859_1);
        assertTrue(xml.contains("<KundenNr>20001</KundenNr>") && xml.contains("<Adresszeile1>Graf</Adresszeile1>"));
        assertTrue(xml.contains("<ArtikelNummer>VERA-P150</ArtikelNummer>") && xml.contains("<Postenrabatt>10</Postenrabatt>"));
        // Only the orders the builder listed as billable are marked, and each one must then read
        // as verrechnet.
        for (long auftrag : r1.invoice.verrechenbareAuftragIds) {
            export.setAuftragVerrechnet(auftrag);
            assertEquals("verrechnet", new AuftragService().findById(auftrag).getStatus());
        }
        // Once billed, the same main order can no longer be built, so it is not invoiced a second
        // time.
        assertNotNull(builder.buildForHauptauftrag(new JPanel(), gross, Set.of(), false).error);
    }

    /** M3/E10: eine nicht «geprüfte» Zuordnung sperrt den Export des Auftrags. */
    @Test
    void ungepruefteZuordnungSperrtExport() throws Exception {
        long ha = produktion("2026-10-08T09:00", "beendet", "Glas 0.5 L offen", 12);
        // Only the open glass container lacks a checked mapping; every other position got ERP data
        // in the setup.
        assertEquals(List.of("Glas 0.5 L offen"),
                builder.collectUngeprueftePositionen(ha).stream().map(Object::toString).toList());
        // The block shows up in the syncGateBlocked flag, not only as a plain error.
        assertTrue(builder.buildForHauptauftrag(new JPanel(), ha, Set.of(), false).syncGateBlocked);
    }

    /** U6: bei eingeschaltetem Vier-Augen-Prinzip bestätigt ein zweiter Benutzer; derselbe Benutzer wird abgelehnt. */
    @Test
    void vierAugenVerlangtZweitenBenutzer(@TempDir Path ordner) throws Exception {
        // Skipped without a display, because the confirmation is a real Swing dialog.
        Assumptions.assumeTrue(System.getenv("DISPLAY") != null, "kein DISPLAY");
        UserAccount pruefer = new UserAccount();
        pruefer.setLoginName("pruefer");
        pruefer.setVorname("Lea");
        pruefer.setNachname("Frei");
        pruefer.setRole(UserRole.BETRIEBSLEITER);
        pruefer.setAssignedExtras(EnumSet.of(UserPermission.RECHNUNG_EXPORT));
        pruefer.setActive(true);
        // The second user needs the export permission, or confirming with this login would be
        // meaningless for the test.
        UserManager.getInstance().createUser(pruefer, "Pruefer-2026");
        Config.setValue("security.rechnung.export.vier_augen", "true");
        Path datei = ordner.resolve("AOFaktImport_vier_augen.xml");
        List<InvoiceExportModel> rechnung = List.of(ErpTransferExportService.createSampleTestInvoice());

        // The logged-in admin confirming their own export is rejected with AccessDeniedException,
        // and no file may be written.
        assertThrows(AccessDeniedException.class,
                () -> mitBestaetigung(TestDatenbank.ADMIN, TestDatenbank.PASSWORT, () -> export.writeXml(datei, rechnung)));
        assertFalse(Files.exists(datei));
        mitBestaetigung("pruefer", "Pruefer-2026", () -> export.writeXml(datei, rechnung));
        assertTrue(Files.exists(datei));
        // The audit entry for the export records which user confirmed it.
        assertTrue(auditDetails().stream().anyMatch(d -> d.contains("vierAugenBy=pruefer")));
    }

    /** D1: der Schalter unter Sicherheit speichert jeden Wechsel sofort in die Konfigurationsdatei (übersteht den Neustart). */
    @Test
    void vierAugenSchalterWirdGespeichert() {
        List<Component> alle = new ArrayList<>();
        // The page is built without a parent; the first checkbox in depth-first order is taken to
        // be the four-eyes switch.
        sammle(ConfigSicherheitPage.create(null), alle);
        JCheckBox schalter = (JCheckBox) alle.stream().filter(c -> c instanceof JCheckBox).findFirst().orElseThrow();
        // Each click toggles the switch. Starting from false (set before each test), the values go
        // true and then false, and each is read back from the config file on disk right after the
        // click.
        for (String erwartet : List.of("true", "false")) {
            schalter.doClick();
            assertEquals(erwartet, TestDatenbank.gespeicherterWert(Path.of(Config.getConfigFilePath()),
                    "security.rechnung.export.vier_augen"));
        }
    }

    /** Beendete oder begonnene Produktion «Gravensteiner, Pasteur 80, Trüb» für Graf; liefert den Hauptauftrag. */
    private static long produktion(String zeit, String status, Object... gebindeUndMenge) throws Exception {
        // The local timestamp is parsed and fixed names for raw material, processing and
        // filtration are passed; the varargs alternate between container name and count.
        return Produktionsdaten.produktion(Timestamp.valueOf(LocalDateTime.parse(zeit)), graf, status, "Gravensteiner",
                "Pasteur 80", "Trüb", null, null, gebindeUndMenge).getHauptauftragId();
    }

    /**
     * Unlike Runnable, this may throw checked exceptions, which writeXml does.
     */
    private interface Aktion {
        void run() throws Exception;
    }

    /** Füllt den Vier-Augen-Dialog aus und bestätigt jede Meldung mit OK, solange die Aktion läuft. */
    private static void mitBestaetigung(String login, String passwort, Aktion aktion) throws Exception {
        // A separate thread is needed because the action blocks while a modal dialog is open.
        // Every 150 ms it fills in every showing dialog on the event thread through invokeAndWait.
        Thread bediener = new Thread(() -> {
            while (!Thread.currentThread().isInterrupted()) {
                try {
                    Thread.sleep(150);
                    SwingUtilities.invokeAndWait(() -> {
                        for (Window w : Window.getWindows()) {
                            if (w instanceof JDialog d && d.isShowing()) {
                                bediene(d, login, passwort);
                            }
                        }
                    });
                } catch (Exception e) {
                    // An interrupt during sleep or invokeAndWait lands here and ends the helper;
                    // any other exception ends it too.
                    return;
                }
            }
        });
        // As a daemon, the helper cannot keep the JVM alive if it never ends.
        bediener.setDaemon(true);
        bediener.start();
        try {
            aktion.run();
        } finally {
            // Interrupt and then join, so no helper is still clicking dialogs once the next test
            // starts.
            bediener.interrupt();
            bediener.join();
        }
    }

    private static void bediene(JDialog dialog, String login, String passwort) {
        List<Component> alle = new ArrayList<>();
        sammle(dialog.getContentPane(), alle);
        for (Component c : alle) {
            // JPasswordField extends JTextField, so it must be checked first; otherwise the login
            // would be typed into the password field.
            if (c instanceof JPasswordField p) {
                p.setText(passwort);
            } else if (c instanceof JTextField t) {
                t.setText(login);
            }
        }
        // Clicks the first button labelled exactly OK, which also dismisses plain message dialogs
        // that have no text fields.
        alle.stream().filter(c -> c instanceof AbstractButton b && "OK".equals(b.getText())).findFirst()
                .ifPresent(b -> ((AbstractButton) b).doClick());
    }

    /**
     * Depth-first walk that adds every descendant, not only direct children.
     */
    private static void sammle(Container c, List<Component> alle) {
        for (Component k : c.getComponents()) {
            alle.add(k);
            if (k instanceof Container sub) {
                sammle(sub, alle);
            }
        }
    }

    private static List<String> auditDetails() throws Exception {
        return DBManager.inTransaction(conn -> {
            List<String> out = new ArrayList<>();
            // Reads the new value of every export audit entry, across all tests run so far.
            try (PreparedStatement ps = conn.prepareStatement("SELECT Neuer_Wert FROM Tabelle_AuditLog WHERE Aktion = ?")) {
                ps.setString(1, "RECHNUNG_EXPORT");
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        // String.valueOf turns a null column into the text null, so the later
                        // contains calls never hit null.
                        out.add(String.valueOf(rs.getString(1)));
                    }
                }
            }
            return out;
        });
    }

    private static Map<String, LineExportModel> zeilen(InvoiceExportModel inv) {
        // Text-only lines carry no article and are dropped. If two lines share an article number,
        // the first one wins and the later one is not checked.
        return inv.lines.stream().filter(l -> !l.textPosten)
                .collect(Collectors.toMap(l -> l.artikelNummer, l -> l, (a, b) -> a));
    }

    /**
     * Discount tier: from abMenge units, the line gets the given percentage.
     */
    private static ErpTransferMengenStaffel rabatt(String abMenge, String prozent) {
        ErpTransferMengenStaffel s = new ErpTransferMengenStaffel();
        s.setAbMenge(new BigDecimal(abMenge));
        s.setRabattPct(new BigDecimal(prozent));
        return s;
    }

    /**
     * Automatic surcharge with VAT code 2 and income account 3400. A null litre limit means it
     * always applies.
     */
    private static ErpTransferConfig.Zusatzartikel zusatz(String nr, String bezeichnung, String preis, BigDecimal mindermenge) {
        ErpTransferConfig.Zusatzartikel z = new ErpTransferConfig.Zusatzartikel();
        z.artikelNummer = nr;
        z.bezeichnung = bezeichnung;
        z.preis = new BigDecimal(preis);
        z.mwstId = "2";
        z.erfolgskonto = "3400";
        z.automatisch = true;
        z.mindermengeLiter = mindermenge;
        return z;
    }
}
