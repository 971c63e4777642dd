/*
 * Runs the whole password-reset flow against a Connector API process started through Platzhalter,
 * which writes outgoing mail as files into an outbox folder. An account with an e-mail address is
 * created and a reset is requested. The code is then read from the newest mail, a wrong code is
 * refused, and the right code sets a new password. The new password then authenticates and the old
 * one no longer does.
 */
package core;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import model.UserAccount;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import testsupport.Platzhalter;
import testsupport.TestDatenbank;

/** U4 „Passwort vergessen?“: Code per E-Mail über die Connector-API (Platzhalter), neues Passwort meldet an. */
class PasswordResetServiceTest {

    private static final String KEY = "CD_PROD_CONN_TEST0000000000";
    private static Platzhalter api;
    private static Path ausgang;

    @BeforeAll
    static void start() throws Exception {
        TestDatenbank.start();
        ausgang = Platzhalter.ordner("outbox-reset");
        api = Platzhalter.java("connector-api/ConnectorApi.java", KEY, ausgang.toString());
        // The base URL, key and tested flag are all set before any test runs, so the reset mail
        // goes through this API into the outbox read below.
        ExternalServicesConfig.setApiBaseUrl(api.url() + "/v1");
        ExternalServicesConfig.setApiKey(KEY);
        ExternalServicesConfig.setApiKeyTested(true);
    }

    @AfterAll
    static void stop() throws Exception {
        if (api != null) api.close();
    }

    @Test
    void codeKommtPerMailFalscherCodeWirdAbgewiesenNeuesPasswortMeldetAn() throws Exception {
        TestDatenbank.anmelden();
        UserManager um = UserManager.getInstance();
        UserAccount konto = new UserAccount();
        konto.setLoginName("kellermeister");
        konto.setVorname("Urs");
        konto.setNachname("Keller");
        konto.setEmail("urs.keller@example.org");
        konto.setActive(true);
        assertTrue(um.createUser(konto, "Alt-Passwort-2026!"));

        PasswordResetService reset = PasswordResetService.getInstance();
        assertTrue(reset.requestReset("kellermeister").accepted);
        // Reads the newest file in the outbox, so the mail from this request must be the last one
        // written.
        String mail = Files.readString(Platzhalter.neueste(ausgang).orElseThrow());
        assertTrue(mail.contains("To: urs.keller@example.org"), mail);
        // The code is taken as the run of digits that follows "lautet:" in the mail text.
        Matcher m = Pattern.compile("lautet:\\s+(\\d+)").matcher(mail);
        assertTrue(m.find(), mail);
        String code = m.group(1);

        // The wrong code can never equal the real one: if the real code is 000000, 111111 is used
        // instead.
        String falsch = code.equals("000000") ? "111111" : "000000";
        assertFalse(reset.completeReset("kellermeister", falsch, "Neu-Passwort-2027!").accepted);
        // The correct code must still work after a wrong attempt, so one failed try does not
        // invalidate it.
        assertTrue(reset.completeReset("kellermeister", code, "Neu-Passwort-2027!").accepted);
        assertTrue(um.authenticate("kellermeister", "Neu-Passwort-2027!"));
        assertFalse(um.authenticate("kellermeister", "Alt-Passwort-2026!"));
    }
}
