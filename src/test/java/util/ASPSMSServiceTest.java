/*
 * Sends SMS through ASPSMSService to a local Python SMS gateway and checks both what the gateway
 * recorded and the account figures. start brings up the database and the gateway, which is given a
 * journal path, and einstellen writes matching ASPSMS settings that point at the gateway's URL.
 * Every accepted SMS becomes the last line of the journal, so each test reads only the final line
 * after sending. The gateway, journal and settings are static and shared by all tests, so a test
 * that changes a setting must put it back before it finishes.
 */
package util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import core.ExternalServicesConfig;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import testsupport.Platzhalter;
import testsupport.TestDatenbank;

/** C9 Dienste → SMS-Versand: Test-SMS und Konto-Info (Guthaben, SMS im Monat, Zustellung) gegen den SMS-Gateway-Platzhalter. */
class ASPSMSServiceTest {

    /**
     * Shared gateway process for the whole class; stop closes it only if start got far enough to
     * create it.
     */
    private static Platzhalter gateway;
    /**
     * JSON-lines file the gateway writes; the test treats its last line as the SMS just sent.
     */
    private static Path journal;

    @BeforeAll
    static void start() throws Exception {
        TestDatenbank.start();
        journal = Platzhalter.ordner("sms").resolve("journal.jsonl");
        gateway = Platzhalter.python("sms-gateway/sms_gateway.py", null, "STUBUSERKEY", "stub-passwort", "500", journal.toString());
        einstellen(gateway, "stub-passwort");
    }

    @AfterAll
    static void stop() throws Exception {
        if (gateway != null) gateway.close();
    }

    /** Einstellungen wie unter Dienste → SMS-Versand (ASPSMS) eingetragen. */
    static void einstellen(Platzhalter gw, String passwort) {
        ExternalServicesConfig.setExternalServiceValue("aspsms.api.url", gw.url());
        ExternalServicesConfig.setExternalServiceValue("aspsms.enabled", "true");
        ExternalServicesConfig.setExternalServiceValue("aspsms.test.mode", "false");
        ExternalServicesConfig.setExternalServiceValue("aspsms.userkey", "STUBUSERKEY");
        ExternalServicesConfig.setExternalServiceValue("aspsms.originator", "+41791234567");
        ExternalServicesConfig.setASPSMSPassword(passwort);
    }

    @Test
    void testSmsKommtAnUndKontokarteZaehltSie() throws Exception {
        // Baselines are read before sending, so the assertions check differences and hold no
        // matter how many SMS other tests have already sent.
        double guthaben = ASPSMSService.checkCredits();
        int imMonat = ASPSMSService.getMonthlyTrafficStats()[0];
        int zugestellt = ASPSMSService.getDeliveryStats()[0];

        // The number is entered with a leading 0 and spaces; the journal must show +41797654321,
        // with the spaces dropped and the leading 0 replaced by +41.
        ASPSMSService.SendResult r = ASPSMSService.sendSMS("079 765 43 21", "Dies ist eine Test-SMS von Mustersoft.");
        assertTrue(r.isSuccess(), r.getMessage());
        List<String> zeilen = Files.readAllLines(journal);
        String sms = zeilen.get(zeilen.size() - 1);
        assertTrue(sms.contains("\"recipient\": \"+41797654321\"") && sms.contains("\"originator\": \"+41791234567\"")
                && sms.contains("Test-SMS von Mustersoft"), sms);

        // Exactly one credit is used per SMS here, and assertEquals on doubles compares the values
        // exactly, with no tolerance.
        assertEquals(guthaben - 1, ASPSMSService.checkCredits());
        assertEquals(imMonat + 1, ASPSMSService.getMonthlyTrafficStats()[0]);
        assertEquals(zugestellt + 1, ASPSMSService.getDeliveryStats()[0]);
    }

    @Test
    void auslaendischeNummerMit00BehaeltIhreLaendervorwahl() throws Exception {
        // With a 00 prefix the country code is kept as typed: 0033 6 12 34 56 78 becomes
        // 0033612345678, with only the spaces removed and no +41 added.
        ASPSMSService.SendResult r = ASPSMSService.sendSMS("0033 6 12 34 56 78", "Ihr Code: 123456");
        assertTrue(r.isSuccess(), r.getMessage());
        List<String> zeilen = Files.readAllLines(journal);
        String sms = zeilen.get(zeilen.size() - 1);
        assertTrue(sms.contains("\"recipient\": \"0033612345678\""), sms);
    }

    @Test
    void falschesPasswortWirdAbgewiesen() {
        // The gateway refuses this password, so sending and the credit query must both fail.
        einstellen(gateway, "falsches-passwort");
        try {
            ASPSMSService.SendResult r = ASPSMSService.sendSMS("+41797654321", "Test");
            assertFalse(r.isSuccess());
            assertTrue(r.getMessage().contains("Userkey oder Passwort falsch"), r.getMessage());
            // A failed login makes checkCredits return -1 instead of throwing.
            assertEquals(-1, ASPSMSService.checkCredits());
        } finally {
            // Restored in finally so tests that run after this one, in whatever order JUnit
            // chooses, log in with the accepted password again.
            einstellen(gateway, "stub-passwort");
        }
    }
}
