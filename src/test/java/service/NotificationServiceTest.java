/*
 * Starts a Python stub of the SMS gateway and points the SMS configuration at it. It then checks
 * that refreshing NotificationService yields an error-level low-balance notification for the
 * ASPSMS source. The stub process is shared by the class and closed at the end.
 */
package service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import core.Config;
import core.ExternalServicesConfig;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import testsupport.Platzhalter;
import testsupport.TestDatenbank;

/** A3/S7 Service-Benachrichtigungen: niedriges SMS-Guthaben erscheint mit dem Betrag vom SMS-Gateway-Platzhalter. */
class NotificationServiceTest {

    private static Platzhalter gateway;

    @BeforeAll
    static void start() throws Exception {
        TestDatenbank.start();
        Path journal = Platzhalter.ordner("sms-tief").resolve("journal.jsonl");
        // The user key and password given to the stub are the same ones configured just below, so
        // the service's requests match what the stub accepts.
        gateway = Platzhalter.python("sms-gateway/sms_gateway.py", null, "STUBUSERKEY", "stub-passwort", "8", journal.toString());
        ExternalServicesConfig.setExternalServiceValue("aspsms.api.url", gateway.url());
        ExternalServicesConfig.setExternalServiceValue("aspsms.enabled", "true");
        ExternalServicesConfig.setExternalServiceValue("aspsms.userkey", "STUBUSERKEY");
        ExternalServicesConfig.setASPSMSPassword("stub-passwort");
        // Internetprüfung gegen den Platzhalter statt gegen öffentliche DNS-Server
        Config.setValue("internet.check.targets", "127.0.0.1:" + gateway.port);
    }

    @AfterAll
    static void stop() throws Exception {
        // Null check covers a stub that failed to start.
        if (gateway != null) gateway.close();
    }

    @Test
    void niedrigesSmsGuthabenErscheintMitBetrag() {
        // refresh() must run first; getNotifications() returns what the last refresh collected.
        NotificationService.getInstance().refresh();
        NotificationService.Notification n = NotificationService.getInstance().getNotifications().stream()
                .filter(x -> "ASPSMS".equals(x.getSource()) && x.getTitle().startsWith("SMS-Guthaben niedrig"))
                .findFirst().orElseThrow();
        // The regex accepts a dot or a comma as decimal separator, so the locale's number format
        // does not matter.
        assertTrue(n.getTitle().matches(".*\\(8[.,]0 Credits\\)"), n.getTitle());
        assertEquals(NotificationService.Severity.ERROR, n.getSeverity());
    }
}
