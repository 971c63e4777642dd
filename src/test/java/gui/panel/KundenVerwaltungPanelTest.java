/*
 * Covers the customer management jobs mostly below the panel. It calls KundeService directly for
 * search, create, update, lock, delete and export. It invokes the panel's private CSV parser by
 * reflection, followed by KundenDuplikatDialog.findeDuplikate and a batch import, and it checks
 * the header reading of KundenImportMappingDialog. The privacy PDF is checked by extracting its
 * text with PDFBox, while the P2 test drives the customer search dialog through Meldungen. The
 * database is started once, and the user is logged in again before each test.
 */
package gui.panel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import core.LizenzManager;

import gui.dialog.DialogAdresseBearbeitenStructured;
import gui.dialog.KundenDuplikatDialog;
import gui.dialog.KundenImportMappingDialog;
import gui.dialog.KundenSuchenProduktionDialog;
import gui.dialog.NeuerKundeStructuredDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.JDialog;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import model.Kunde;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import service.KundeService;

import testsupport.Meldungen;
import testsupport.TestDatenbank;

import util.DatenschutzAuskunftPDFGenerator;

/**
 * Kundenverwaltung (Jobs H1–H8) über KundeService, Import-Parser, Duplikatprüfung und PDF-Generator wie das Panel;
 * dazu der neue Kunde aus der Kundensuche von «Auftrag erfassen» (P2).
 */
class KundenVerwaltungPanelTest {

    /**
     * Static, so JUnit creates one directory for the whole class; each test writes under its own
     * file name.
     */
    @TempDir
    static Path tmp;

    private final KundeService service = new KundeService();

    @BeforeAll
    static void start() {
        TestDatenbank.start();
    }

    @BeforeEach
    void anmelden() {
        TestDatenbank.anmelden();
    }

    private static Kunde person(String name, String vorname) {
        return new Kunde(0, false, null, null, null, "Frau", name, vorname, "Rebbergstrasse", "7", null, null, null,
                "CH", "8610", "Uster", null, null, name.toLowerCase() + "@example.org", true);
    }

    /**
     * Builds an active organisation with only its name and an address; the second constructor
     * argument is true here and false in person().
     */
    private static Kunde firma(String organisation) {
        return new Kunde(0, true, organisation, null, null, null, null, null, "Dorfstrasse", "21", null, null, null,
                "CH", "8604", "Volketswil", null, null, null, true);
    }

    /**
     * Compares by id, so customers that other tests leave in the database do not affect the
     * result.
     */
    private static boolean enthaelt(List<Kunde> kunden, long id) {
        return kunden.stream().anyMatch(k -> k.getId() == id);
    }

    /**
     * The lower-case search text still finds «Filterbrunner». The firm is absent under type
     * «Person», and the active person is absent under status «Gesperrt».
     */
    @Test
    void h1SucheUndFilterNachStatusUndTyp() throws Exception {
        long person = service.erstelleKunde(person("Filterbrunner", "Anna"));
        long firma = service.erstelleKunde(firma("Filterhof GmbH"));
        assertTrue(enthaelt(service.findeMitFilter("filterbrunner", "Alle", "Alle", 0), person));
        assertTrue(enthaelt(service.findeMitFilter("Filterhof", "Aktiv", "Organisation", 0), firma));
        assertFalse(enthaelt(service.findeMitFilter("Filterhof", "Alle", "Person", 0), firma));
        assertFalse(enthaelt(service.findeMitFilter("filterbrunner", "Gesperrt", "Alle", 0), person));
    }

    /**
     * A person whose name and first name are both a single space is rejected with exactly this
     * message.
     */
    @Test
    void h2NeuerKundeBrauchtNameOderVorname() throws Exception {
        long id = service.erstelleKunde(person("Neuanlage", "Rita"));
        assertEquals("Uster", service.findById(id).getOrt());
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
                () -> service.erstelleKunde(person(" ", " ")));
        assertEquals("Name oder Vorname ist bei Privatpersonen erforderlich", e.getMessage());
    }

    @Test
    void h3KundeBearbeiten() throws Exception {
        long id = service.erstelleKunde(person("Bearbeitet", "Peter"));
        // wie DialogAdresseBearbeitenStructured: Kunde aus dem Formular mit bestehender ID
        service.aktualisiereKunde(new Kunde((int) id, false, null, null, null, "Herr", "Bearbeitet", "Peter", "Seestrasse",
                "3a", null, null, null, "CH", "8645", "Jona", null, "+41 78 111 22 33", null, true));
        // The update reuses the id returned by erstelleKunde, cast to int for the Kunde
        // constructor. The reread customer must show the new street, number, postcode and town,
        // and the phone number given in the second telephone position comes back from getTel2.
        Kunde neu = service.findById(id);
        assertEquals("Seestrasse 3a 8645 Jona", neu.getStrasse() + " " + neu.getStrassennummer() + " " + neu.getPlz() + " " + neu.getOrt());
        assertEquals("+41 78 111 22 33", neu.getTel2());
    }

    @Test
    void h4SperrenUndEntsperrenMehrererKunden() throws Exception {
        long a = service.erstelleKunde(person("Sperrtest", "Ruth"));
        long b = service.erstelleKunde(firma("Sperrtest AG"));
        // Each batch call returns the number of customers changed. Passing false locks both, so
        // both then appear under «Gesperrt»; passing true unlocks them again.
        assertEquals(2, service.aktualisiereStatusBatch(List.of(a, b), false));
        assertEquals(2, service.findeMitFilter("sperrtest", "Gesperrt", "Alle", 0).size());
        assertEquals(2, service.aktualisiereStatusBatch(List.of(a, b), true));
        assertTrue(service.findById(a).isStatus());
    }

    @Test
    void h5H7GeloeschteKundenFehlenInListeUndExport() throws Exception {
        long bleibt = service.erstelleKunde(person("Exportbleib", "Urs"));
        long weg = service.erstelleKunde(person("Exportweg", "Beat"));
        // Deleting returns the number removed. The deleted customer must vanish from both the
        // filtered list and findeAlleFuerExport, while the other customer stays in the export.
        assertEquals(1, service.loescheKundeBatch(List.of(weg)));
        assertFalse(enthaelt(service.findeMitFilter("exportweg", "Alle", "Alle", 0), weg));
        List<Kunde> export = service.findeAlleFuerExport();
        assertTrue(enthaelt(export, bleibt));
        assertFalse(enthaelt(export, weg));
    }

    @Test
    void h6CsvImportMitZuordnungDuplikatUndFehlerzeile() throws Exception {
        assumeTrue(System.getenv("DISPLAY") != null, "braucht einen Bildschirm (DISPLAY)");
        // Created first, so that CSV row 4 duplicates a stored customer.
        long bestehend = service.erstelleKunde(person("Brunnimport", "Anna"));
        File csv = tmp.resolve("kunden.csv").toFile();
        Files.writeString(csv.toPath(), String.join("\n",
                "Nachname;Vorname;Firma;Strasse;Nr;PLZ;Ort;Telefon;Email;Art;Zustand",
                "Kellimport;Peter;;Seestrasse;3;8645;Jona;;;Person;Aktiv",
                ";;Obstbau Import AG;Industrieweg;2;8600;Dübendorf;;;Firma;Gesperrt",
                "Brunnimport;Anna;;Rebbergstrasse;7;8610;Uster;;;Privat;Aktiv",
                "Hubimport;Karl;;Bachweg;9;8604;Volketswil;;;Person;vielleicht",
                ";Lisa;;Feldweg;1;8001;Zürich;;;Person;"), StandardCharsets.UTF_8);
        // Zuordnung wie im Zuordnungsdialog: Zielfeld-Index (Typ, Organisationsname, …, Status) -> CSV-Spalte
        int[] mapping = {9, 2, -1, -1, -1, 0, 1, 3, 4, -1, -1, -1, 5, 6, -1, 7, -1, 8, 10};

        KundenVerwaltungPanel[] panel = new KundenVerwaltungPanel[1];
        // The panel is built on the event thread with no licence manager; only its parser is used.
        SwingUtilities.invokeAndWait(() -> panel[0] = new KundenVerwaltungPanel((LizenzManager) null));
        Method parse = KundenVerwaltungPanel.class.getDeclaredMethod("parseKundenAusCsvDatei",
                File.class, int[].class, String.class, String.class);
        parse.setAccessible(true);
        // mapping[i] names the CSV column for target field i, and -1 leaves that field empty. For
        // example, mapping[0] = 9 takes the type from «Art», mapping[1] = 2 takes the organisation
        // name from «Firma», and the last entry 10 takes the status from «Zustand».
        Object ergebnis = parse.invoke(panel[0], csv, mapping, ";", "UTF-8");
        @SuppressWarnings("unchecked")
        List<KundenDuplikatDialog.ImportKunde> zeilen = (List<KundenDuplikatDialog.ImportKunde>) feld(ergebnis, "importKunden");
        String fehler = (String) feld(ergebnis, "fehlerDetails");
        assertEquals(3, zeilen.size());
        assertTrue(fehler.contains("Zeile 5: Ungültiger Status-Wert 'vielleicht'") && fehler.contains("Zeile 6: Name ist leer"), fehler);
        KundenDuplikatDialog.ImportKunde firma = zeilen.get(1);
        assertTrue(firma.istOrganisation && !firma.status && "Dübendorf".equals(firma.ort));

        List<KundenDuplikatDialog.DuplikatKunde> duplikate = KundenDuplikatDialog.findeDuplikate(zeilen);
        assertEquals(1, duplikate.size());
        assertEquals(4, duplikate.get(0).zeilennummer);
        assertEquals(bestehend, duplikate.get(0).dbId);

        List<KundeService.ImportKunde> batch = new ArrayList<>();
        // Each parsed row is copied field by field into KundeService.ImportKunde, including its
        // line number.
        for (KundenDuplikatDialog.ImportKunde ik : zeilen) {
            batch.add(new KundeService.ImportKunde(ik.istOrganisation, ik.organisationsname, ik.organisationszusatz,
                    ik.titel, ik.anrede, ik.name, ik.vorname, ik.strasse, ik.strassennummer, ik.adresszusatz,
                    ik.postfach, ik.postfachnummer, ik.plz, ik.ort, ik.land, ik.tel1, ik.tel2, ik.email, ik.status,
                    ik.zeilennummer));
        }
        // The import reports 2 rows. Afterwards «Brunnimport» exists only once, and the firm is
        // found as a locked organisation.
        assertEquals(2, service.importiereKundenBatch(batch).importiert, "die Dublette wird übersprungen");
        assertEquals(1, service.findeMitFilter("brunnimport", "Alle", "Alle", 0).size());
        assertEquals(1, service.findeMitFilter("Obstbau Import", "Gesperrt", "Organisation", 0).size());
    }

    @Test
    void h6CsvImportTrennzeichenInAnfuehrungszeichen() throws Exception {
        assumeTrue(System.getenv("DISPLAY") != null, "braucht einen Bildschirm (DISPLAY)");
        File csv = tmp.resolve("kunden-zitiert.csv").toFile();
        // The third header and the third value are quoted because they contain the separator «;»,
        // and each must stay one column.
        Files.writeString(csv.toPath(), String.join("\n",
                "Nachname;Vorname;\"Zusatz; Stock\";PLZ;Ort;Art;Zustand",
                "Zitatimport;Hans;\"c/o Müller; 2. Stock\";8645;Jona;Person;Aktiv"), StandardCharsets.UTF_8);

        // Spalten, wie der Zuordnungsdialog sie aus der Kopfzeile liest
        KundenImportMappingDialog[] dialog = new KundenImportMappingDialog[1];
        // The dialog gets the 19 target field names and the file, and its csvHeaders list is then
        // read by reflection.
        SwingUtilities.invokeAndWait(() -> dialog[0] = new KundenImportMappingDialog(null,
                List.of("Typ", "Organisationsname", "Organisationszusatz", "Titel", "Anrede", "Name", "Vorname",
                        "Strasse", "Hausnummer", "Adresszusatz", "Postfach", "Postfachnummer", "PLZ", "Ort", "Land",
                        "Telefon 1", "Mobil", "E-Mail", "Status"), csv, ";"));
        @SuppressWarnings("unchecked")
        List<String> kopf = (List<String>) feld(dialog[0], "csvHeaders");
        int[] spalten = new int[1];
        // Polls the header list size on the event thread every 100 ms until it is non-empty,
        // giving up after 100 tries, about ten seconds.
        for (int i = 0; i < 100 && spalten[0] == 0; i++) {
            Thread.sleep(100);
            SwingUtilities.invokeAndWait(() -> spalten[0] = kopf.size());
        }
        SwingUtilities.invokeAndWait(dialog[0]::dispose);
        assertEquals(List.of("Nachname", "Vorname", "Zusatz; Stock", "PLZ", "Ort", "Art", "Zustand"), kopf);

        // Same scheme as in the import test. The type comes from column 5 «Art», and name and
        // first name from columns 0 and 1. Adresszusatz (index 9) comes from the quoted column 2,
        // PLZ and Ort from columns 3 and 4, and the status from column 6.
        int[] mapping = {5, -1, -1, -1, -1, 0, 1, -1, -1, 2, -1, -1, 3, 4, -1, -1, -1, -1, 6};
        KundenVerwaltungPanel[] panel = new KundenVerwaltungPanel[1];
        SwingUtilities.invokeAndWait(() -> panel[0] = new KundenVerwaltungPanel((LizenzManager) null));
        Method parse = KundenVerwaltungPanel.class.getDeclaredMethod("parseKundenAusCsvDatei",
                File.class, int[].class, String.class, String.class);
        parse.setAccessible(true);
        Object ergebnis = parse.invoke(panel[0], csv, mapping, ";", "UTF-8");
        @SuppressWarnings("unchecked")
        List<KundenDuplikatDialog.ImportKunde> zeilen = (List<KundenDuplikatDialog.ImportKunde>) feld(ergebnis, "importKunden");
        // The error text is the failure message, so a rejected row reports why it was rejected.
        assertEquals(1, zeilen.size(), (String) feld(ergebnis, "fehlerDetails"));
        KundenDuplikatDialog.ImportKunde k = zeilen.get(0);
        assertEquals("c/o Müller; 2. Stock", k.adresszusatz);
        assertEquals("8645", k.plz);
        assertEquals("Jona", k.ort);
    }

    @Test
    void p2NeuerKundeAusDerKundensucheWirdGewaehlt() throws Exception {
        assumeTrue(System.getenv("DISPLAY") != null, "braucht einen Bildschirm (DISPLAY)");
        KundenSuchenProduktionDialog[] suche = new KundenSuchenProduktionDialog[1];
        // The search dialog is built on the event thread without an owner, and the action below
        // clicks its «Neuen Kunden anlegen» button.
        SwingUtilities.invokeAndWait(() -> suche[0] = new KundenSuchenProduktionDialog((JDialog) null));
        long[] andererKunde = new long[1];
        boolean[] ausgefuellt = new boolean[1];
        Meldungen.bedienenWaehrend(d -> {
            // The flag ensures the new-customer dialog is filled and saved only once, even if the
            // handler receives it again.
            if (d instanceof NeuerKundeStructuredDialog neu && !ausgefuellt[0]) {
                ausgefuellt[0] = true;
                for (String[] f : new String[][] {{"tfName", "Neuanlage P2"}, {"tfVorname", "Lea"}, {"tfStrasse", "Seestrasse"}}) {
                    try {
                        // The fields are looked up on DialogAdresseBearbeitenStructured, which
                        // declares them, because getDeclaredField does not search superclasses.
                        Field tf = DialogAdresseBearbeitenStructured.class.getDeclaredField(f[0]);
                        tf.setAccessible(true);
                        ((JTextField) tf.get(neu)).setText(f[1]);
                    } catch (ReflectiveOperationException e) {
                        throw new IllegalStateException(e);
                    }
                }
                // The click is queued with invokeLater, so the handler returns before saving
                // starts.
                SwingUtilities.invokeLater(Meldungen.knopf(neu, "Speichern")::doClick);
            } else if ("Erfolg".equals(d.getTitle())) {
                // während die Erfolgsmeldung offen ist, legt ein anderer Arbeitsplatz einen Kunden an
                try {
                    // A customer created at this point gets a higher id than the new one. The last
                    // assertion thus shows that the search dialog selects the customer it saved,
                    // not the most recent one.
                    andererKunde[0] = service.erstelleKunde(person("Anderswo", "Max"));
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
                d.dispose();
            }
        }, () -> Meldungen.knopf(suche[0], "Neuen Kunden anlegen").doClick());
        long neu = service.findeMitFilter("Neuanlage P2", "Alle", "Alle", 0).get(0).getId();
        assertTrue(andererKunde[0] > neu);
        assertEquals(neu, suche[0].getSelectedKundeId());
    }

    /**
     * Reads a private field declared directly on the object's runtime class. Inherited fields are
     * not found and end in NoSuchFieldException.
     */
    private static Object feld(Object objekt, String name) throws Exception {
        Field f = objekt.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(objekt);
    }

    /**
     * The generator reports success with true. PDFBox extracts the text, which must contain
     * «Auskunft», the customer's e-mail and «Anzahl».
     */
    @Test
    void h8DatenschutzAuskunftAlsPdf() throws Exception {
        Kunde k = service.findById(service.erstelleKunde(person("Auskunft", "Vreni")));
        File pdf = tmp.resolve("auskunft.pdf").toFile();
        assertTrue(DatenschutzAuskunftPDFGenerator.generateDatenschutzAuskunftPDF(k, pdf, Map.of("Name", "Mosterei")));
        try (PDDocument doc = PDDocument.load(pdf)) {
            String text = new PDFTextStripper().getText(doc);
            assertTrue(text.contains("Auskunft") && text.contains("auskunft@example.org") && text.contains("Anzahl"), text);
        }
    }
}
