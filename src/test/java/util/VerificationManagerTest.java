/*
 * Drives customer verification end to end against a local SMS gateway script and a local SMTP
 * server. Setup starts the database and both servers, points the SMS, mail, internet-check and
 * module-catalog settings at them, and switches on both verifications and the SMS template. The
 * code test generates a code, sends it through ASPSMSService or EmailService and reads it back
 * from the gateway's journal file or the newest stored mail. It then validates a wrong code and
 * the delivered one. The search test and the two Swing tests need the database login, and the
 * Swing tests run only when a DISPLAY is set.
 */
package util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.Session;
import javax.mail.internet.MimeMessage;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import core.Config;
import core.ConnectionManager;
import core.ExternalServicesConfig;

import gui.dialog.DialogAdresseBearbeiten;
import gui.dialog.VerificationDialog;

import model.Kunde;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import service.KundeService;

import testsupport.Meldungen;
import testsupport.Platzhalter;
import testsupport.TestDatenbank;

/**
 * Kundenterminal mit eingeschalteter Verifizierung (C10 Schalter und Vorlagen, C2 neuer Kunde per SMS- und
 * E-Mail-Code, C4 verifizierte Suche), mit denselben Diensten wie VerificationDialog, gegen die Platzhalter
 * von SMS-Gateway und SMTP-Server.
 */
class VerificationManagerTest {

    /**
     * Stored in international form, while the search test queries the national form "078 …", so
     * the search has to match across both notations.
     */
    private static final String MOBIL = "+41 78 222 33 44";
    private static final String EMAIL = "anna.frei@example.org";
    /**
     * The servers are shared by all tests in the class and closed in stop().
     */
    private static Platzhalter gateway;
    private static Platzhalter smtp;
    private static Path journal;
    private static Path maildir;

    @BeforeAll
    static void start() throws Exception {
        TestDatenbank.start();
        // The gateway writes each received message as a line in this JSON-lines file, so the last
        // line holds the latest SMS.
        journal = Platzhalter.ordner("sms-verifizierung").resolve("journal.jsonl");
        maildir = Platzhalter.ordner("smtp-verifizierung").resolve("mail");
        // The password passed here must match the one given to ASPSMSServiceTest.einstellen below.
        gateway = Platzhalter.python("sms-gateway/sms_gateway.py", null, "STUBUSERKEY", "stub-passwort", "500", journal.toString());
        smtp = Platzhalter.smtp(maildir);
        ASPSMSServiceTest.einstellen(gateway, "stub-passwort");
        EmailServiceTest.smtpEinstellungen(smtp.port, true);
        // Internet- und Modulkatalogprüfung vor dem Verifizierungsdialog gegen den Platzhalter, nicht nach der Testreihenfolge
        Config.setValue("internet.check.targets", "127.0.0.1:" + gateway.port);
        Config.setValue("module.catalog.url", gateway.url() + "/modules.json");
        // Clears cached connectivity results so the new check targets take effect.
        ConnectionManager.resetCache();
        // C10: Schalter und SMS-Vorlage wie unter Dienste → SMS-/E-Mail-Verifizierung gespeichert
        ExternalServicesConfig.setSMSTested(true);
        for (String k : List.of("sms.verification.enabled", "sms.verification.required",
                "email.verification.enabled", "email.verification.required")) {
            ExternalServicesConfig.setExternalServiceValue(k, "true");
        }
        ExternalServicesConfig.setExternalServiceValue("sms.verification.message.template", "Mosterei Huber: Ihr Code lautet {CODE}");
        // Saving must succeed, and reloading makes the getters return the stored configuration.
        assertTrue(ExternalServicesConfig.saveExternalServicesConfig());
        ExternalServicesConfig.reloadExternalServicesConfig();
    }

    @AfterAll
    static void stop() throws Exception {
        // Each server is closed only if it was started, because start() can fail before both
        // exist.
        if (gateway != null) gateway.close();
        if (smtp != null) smtp.close();
        // Resetting again keeps later test classes from reusing a connectivity result computed
        // against the now-closed gateway.
        ConnectionManager.resetCache();
    }

    @Test
    void neuerKundeWirdPerSmsUndEmailCodeVerifiziertFalscherCodeNicht() throws Exception {
        // KundenNeuPanel verlangt beide Verifizierungen nur mit diesen Schaltern
        assertTrue(ExternalServicesConfig.isSMSVerificationAvailable() && ExternalServicesConfig.isSMSVerificationRequired());
        assertTrue(ExternalServicesConfig.isEmailVerificationEnabled() && ExternalServicesConfig.isEmailVerificationRequired());

        // The code is keyed by contact and channel and inserted into the template at {CODE}.
        String smsCode = VerificationManager.generateCode(MOBIL, "SMS");
        assertTrue(ASPSMSService.sendSMS(MOBIL, ExternalServicesConfig.getSMSVerificationMessageTemplate().replace("{CODE}", smsCode)).isSuccess());
        List<String> sms = Files.readAllLines(journal);
        // The code is taken from the journal rather than from smsCode, so the assertions also
        // cover the delivery path; the wrong code is tried first and must be rejected, then the
        // delivered one must pass.
        String angekommen = code(sms.get(sms.size() - 1), "Mosterei Huber: Ihr Code lautet (\\d{6})");
        assertFalse(VerificationManager.validateCode(MOBIL, falsch(angekommen), "SMS"));
        assertTrue(VerificationManager.validateCode(MOBIL, angekommen, "SMS"));

        String mailCode = VerificationManager.generateCode(EMAIL, "EMAIL");
        assertTrue(EmailService.sendEmail(EMAIL, "Ihr Verifizierungscode",
                ExternalServicesConfig.getEmailVerificationMessageTemplate().replace("{CODE}", mailCode)));
        MimeMessage mail;
        // Parses the newest file in the mail directory's "new" folder; orElseThrow fails the test
        // if no mail arrived.
        try (InputStream in = Files.newInputStream(Platzhalter.neueste(maildir.resolve("new")).orElseThrow())) {
            mail = new MimeMessage(Session.getInstance(new Properties()), in);
        }
        assertEquals(EMAIL, mail.getAllRecipients()[0].toString());
        // Reads the body as one string and expects "Verifizierungscode: " followed by six digits,
        // which the email template has to produce.
        angekommen = code(mail.getContent().toString(), "Verifizierungscode: (\\d{6})");
        assertFalse(VerificationManager.validateCode(EMAIL, falsch(angekommen), "EMAIL"));
        assertTrue(VerificationManager.validateCode(EMAIL, angekommen, "EMAIL"));
    }

    @Test
    void verifizierteSucheFindetKundenUeberMobilUndEmail() throws Exception {
        TestDatenbank.anmelden();
        KundeService service = new KundeService();
        long id = service.speichereKunde(new Kunde(0, false, null, null, null, "Frau", "Frei", "Anna", "Marktgasse", "3",
                null, null, null, "CH", "3011", "Bern", null, MOBIL, EMAIL, true));
        // Both the national mobile number and the e-mail address must find the saved customer
        // among "Privatkunden".
        for (String kontakt : List.of("078 222 33 44", EMAIL)) {
            assertTrue(service.sucheVerifizierteKunden(kontakt, "Privatkunden").stream().anyMatch(k -> k.getId() == id), kontakt);
        }
        // A contact that belongs to no customer yields an empty list.
        assertTrue(service.sucheVerifizierteKunden("niemand@example.org", "Privatkunden").isEmpty());
    }

    @Test
    void dialogWaehltDasVerfahrenNachDemVorgegebenenKontakt() throws Exception {
        // The test is skipped rather than failed where no display is available for Swing.
        Assumptions.assumeTrue(System.getenv("DISPLAY") != null, "kein DISPLAY");
        for (String kontakt : List.of(EMAIL, MOBIL)) {
            AtomicBoolean emailGewaehlt = new AtomicBoolean();
            // The dialog is built, read and disposed on the event dispatch thread, and
            // invokeAndWait blocks until it finishes.
            SwingUtilities.invokeAndWait(() -> {
                // wie KundenNeuPanel: Kontakt fest vorgegeben, beide Verfahren eingeschaltet
                VerificationDialog d = new VerificationDialog(null, kontakt, false, false, false, true);
                emailGewaehlt.set(radio(d, "E-Mail-Verifizierung").isSelected());
                d.dispose();
            });
            // The e-mail option must be selected exactly when the contact contains "@".
            assertEquals(kontakt.contains("@"), emailGewaehlt.get(), kontakt);
        }
    }

    @Test
    void adresseBearbeitenVerifiziertNurGeaenderteKontakte() throws Exception {
        Assumptions.assumeTrue(System.getenv("DISPLAY") != null, "kein DISPLAY");
        TestDatenbank.anmelden();
        KundeService service = new KundeService();
        // Cast to int because DialogAdresseBearbeiten takes an int customer ID.
        int id = (int) service.speichereKunde(new Kunde(0, false, null, null, null, "Herr", "Meier", "Beat", "Marktgasse", "5",
                null, null, null, "CH", "3011", "Bern", null, "+41 78 333 44 55", "beat.meier@example.org", true));
        // C9: nur die Strasse ändern, Mobil und E-Mail bleiben wie geladen
        assertFalse(speichernZeigtVerifizierung(id, "tfStrasse", "Bahnhofstrasse"));
        assertEquals("Bahnhofstrasse", service.findById(id).getStrasse());
        // eine geänderte Mobilnummer braucht weiterhin den Code
        assertTrue(speichernZeigtVerifizierung(id, "tfTel2", "+41 78 999 88 77"));
        // The verification dialog was closed without a code, so the stored mobile number must
        // still be the old one.
        assertEquals("+41 78 333 44 55", service.findById(id).getTel2());
    }

    /** «Adresse bearbeiten» mit einem geänderten Feld speichern, jede Meldung schliessen; kam ein Verifizierungsdialog? */
    private static boolean speichernZeigtVerifizierung(int kunde, String feld, String wert) throws Exception {
        // A one-element array lets the lambda hand the dialog created on the event dispatch thread
        // back to this method.
        DialogAdresseBearbeiten[] d = new DialogAdresseBearbeiten[1];
        SwingUtilities.invokeAndWait(() -> d[0] = new DialogAdresseBearbeiten(kunde));
        // The field and speichern are reached by reflection, with setAccessible opening them to
        // the test.
        Field f = DialogAdresseBearbeiten.class.getDeclaredField(feld);
        f.setAccessible(true);
        Method speichern = DialogAdresseBearbeiten.class.getDeclaredMethod("speichern");
        speichern.setAccessible(true);
        AtomicBoolean verifizierung = new AtomicBoolean();
        // Every window that appears while the action runs is checked and disposed; compareAndSet
        // from false keeps the flag true once a VerificationDialog has been seen.
        Meldungen.bedienenWaehrend(m -> {
            verifizierung.compareAndSet(false, m instanceof VerificationDialog);
            m.dispose();
        }, () -> {
            try {
                // läuft nach dem Laden der Kundendaten (invokeLater im Konstruktor)
                ((JTextField) f.get(d[0])).setText(wert);
                speichern.invoke(d[0]);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        });
        // The edit dialog itself is disposed on the event dispatch thread after saving.
        SwingUtilities.invokeAndWait(d[0]::dispose);
        return verifizierung.get();
    }

    /**
     * Returns the first capture group of the first match; when nothing matches, the assertion
     * message shows the whole text.
     */
    private static String code(String text, String muster) {
        Matcher m = Pattern.compile(muster).matcher(text);
        assertTrue(m.find(), text);
        return m.group(1);
    }

    /**
     * Returns a six-digit code that surely differs, for example "000000" for "482913" but "111111"
     * when the real code is "000000".
     */
    private static String falsch(String code) {
        return code.equals("000000") ? "111111" : "000000";
    }

    /**
     * Searches the component tree depth first and returns the first radio button whose text
     * matches exactly, or null when there is none.
     */
    private static JRadioButton radio(Container c, String text) {
        for (Component k : c.getComponents()) {
            if (k instanceof JRadioButton r && text.equals(r.getText())) {
                return r;
            }
            // Recurses into nested containers and returns only a non-null hit, so the search
            // continues with the next sibling otherwise.
            if (k instanceof Container kc && radio(kc, text) instanceof JRadioButton r) {
                return r;
            }
        }
        return null;
    }
}
