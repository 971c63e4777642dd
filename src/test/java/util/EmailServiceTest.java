/*
 * Tests sending mail through EmailService by two routes, SMTP with a password and an
 * OAuth-connected Microsoft account, plus the API-key check of ApiClient. start launches a
 * connector API placeholder that accepts only KEY and writes OAuth mail as files into ausgang, and
 * an SMTP placeholder that stores received mail in a Maildir. The API URL and key are set once;
 * each test then writes its own SMTP settings, because the OAuth test switches the auth method. A
 * sent message is checked by reading the newest file in the relevant folder, so the tests rely on
 * their own mail being the latest one there.
 */
package util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import core.ExternalServicesConfig;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import testsupport.Platzhalter;
import testsupport.TestDatenbank;

/**
 * Dienste → API-Konfiguration und E-Mail-Versand (C6 API-Key-Test, C7 SMTP-Testmail, C8 Microsoft-Konto)
 * gegen die Platzhalter der Connector-API und des SMTP-Servers.
 */
class EmailServiceTest {

    /**
     * The only key the connector placeholder accepts; apiKeyTestNimmtNurDenRichtigenKeyAn sets a
     * different key and then restores this one.
     */
    private static final String KEY = "CD_PROD_CONN_TEST0000000000";
    private static final String EMPFAENGER = "beat.keller@example.org";
    private static Platzhalter api;
    private static Platzhalter smtp;
    /**
     * Folder where the connector writes mail sent through an OAuth account as raw message text.
     */
    private static Path ausgang;
    /**
     * Maildir root; received messages appear in its new subfolder.
     */
    private static Path maildir;

    @BeforeAll
    static void start() throws Exception {
        TestDatenbank.start();
        ausgang = Platzhalter.ordner("outbox-mail");
        maildir = Platzhalter.ordner("smtp").resolve("mail"); // legt der Platzhalter als Maildir an
        api = Platzhalter.java("connector-api/ConnectorApi.java", KEY, ausgang.toString());
        smtp = Platzhalter.smtp(maildir);
        // Request paths such as /mail/oauth/accounts are appended to this base, which ends in /v1.
        ExternalServicesConfig.setApiBaseUrl(api.url() + "/v1");
        ExternalServicesConfig.setApiKey(KEY);
    }

    @AfterAll
    static void stop() throws Exception {
        if (api != null) api.close();
        if (smtp != null) smtp.close();
    }

    @Test
    void apiKeyTestNimmtNurDenRichtigenKeyAn() {
        ExternalServicesConfig.setApiKey("CD_PROD_CONN_FALSCH000000000");
        // A rejected key makes ApiClient.get return null rather than throw.
        assertNull(ApiClient.get("/mail/oauth/accounts"));
        ExternalServicesConfig.setApiKey(KEY);
        // With the correct key the accounts endpoint returns a JSON array; an empty one is enough
        // here.
        assertTrue(ApiClient.get("/mail/oauth/accounts").trim().startsWith("["));
    }

    @Test
    void testmailUeberSmtpKommtMitStarttlsAn() throws Exception {
        smtpEinstellungen(smtp.port, true);
        assertTrue(EmailService.sendEmail(EMPFAENGER, "Testmail von Mustersoft", "Gruss aus Zürich"));

        MimeMessage mail;
        // The newest file in new is this test's mail; orElseThrow fails the test if no mail
        // arrived.
        try (InputStream in = Files.newInputStream(Platzhalter.neueste(maildir.resolve("new")).orElseThrow())) {
            mail = new MimeMessage(Session.getInstance(new Properties()), in);
        }
        assertEquals(EMPFAENGER, mail.getAllRecipients()[0].toString());
        assertEquals("Testmail von Mustersoft", mail.getSubject());
        // The sender's display name comes from smtp.from.name, set in smtpEinstellungen.
        assertEquals("Mosterei Test", ((InternetAddress) mail.getFrom()[0]).getPersonal());
        assertEquals("Gruss aus Zürich", mail.getContent().toString().trim());
    }

    @Test
    void ohneStarttlsWeistDerServerDieMailAb() {
        smtpEinstellungen(smtp.port, false);
        // The server's refusal is reported as false from sendEmail, not as an exception.
        assertFalse(EmailService.sendEmail(EMPFAENGER, "Testmail", "ohne Verschlüsselung"));
    }

    @Test
    void microsoftKontoVerbindenTestmailUndTrennen() throws Exception {
        // startOAuthFlowWithResult öffnet den Browser über java.awt.Desktop
        Assumptions.assumeTrue(System.getenv("DISPLAY") != null, "kein DISPLAY");
        String absender = "mosterei.huber@outlook.example";
        ExternalServicesConfig.setExternalServiceValue("smtp.enabled", "true");
        ExternalServicesConfig.setExternalServiceValue("smtp.auth.method", "OAUTH");
        // The flow runs on another thread because it only finishes after the sign-in URL below has
        // been requested.
        CompletableFuture<OAuthCallbackHandler.OAuthResult> flow =
                CompletableFuture.supplyAsync(() -> OAuthCallbackHandler.startOAuthFlowWithResult(absender));
        String anmeldung = null;
        // Polls up to 100 times at 100 ms each, about 10 s, until the flow has published its
        // authorization URL.
        for (int i = 0; i < 100 && anmeldung == null; i++) {
            Thread.sleep(100);
            anmeldung = OAuthCallbackHandler.getLastAuthorizationUrl();
        }
        // die Anmeldung im Browser
        HttpURLConnection c = (HttpURLConnection) URI.create(anmeldung).toURL().openConnection();
        // After the URL answers with 200, the flow must report success within 30 s.
        assertEquals(200, c.getResponseCode());
        assertTrue(flow.get(30, TimeUnit.SECONDS).isSuccess());
        OAuthCallbackHandler.markOAuthConnected(absender);

        assertTrue(EmailService.sendEmail(EMPFAENGER, "Testmail von Mustersoft", "über Microsoft"));
        String eml = Files.readString(Platzhalter.neueste(ausgang).orElseThrow());
        // The stored message starts with the sender and recipient headers, separated by CRLF as in
        // a mail message.
        assertTrue(eml.startsWith("From: " + absender + "\r\nTo: " + EMPFAENGER), eml);

        assertTrue(OAuthCallbackHandler.disconnectOAuth(absender));
        OAuthCallbackHandler.markOAuthDisconnected(absender);
        // After disconnecting, the connector lists no accounts, and sending through OAuth then
        // fails.
        assertEquals("[]", ApiClient.get("/mail/oauth/accounts"));
        assertFalse(EmailService.sendEmail(EMPFAENGER, "Testmail", "ohne Verbindung"));
    }

    /** Einstellungen wie im Reiter „SMTP-Server“ eingetragen. */
    static void smtpEinstellungen(int port, boolean starttls) {
        ExternalServicesConfig.setExternalServiceValue("smtp.enabled", "true");
        ExternalServicesConfig.setExternalServiceValue("smtp.auth.method", "PASSWORD");
        ExternalServicesConfig.setExternalServiceValue("smtp.host", "localhost");
        ExternalServicesConfig.setExternalServiceValue("smtp.port", Integer.toString(port));
        ExternalServicesConfig.setExternalServiceValue("smtp.username", "mosterei@example.org");
        ExternalServicesConfig.setSMTPPassword("geheim-123");
        ExternalServicesConfig.setSMTPFromEmail("mosterei@example.org");
        ExternalServicesConfig.setExternalServiceValue("smtp.from.name", "Mosterei Test");
        ExternalServicesConfig.setExternalServiceValue("smtp.starttls.enable", Boolean.toString(starttls));
        ExternalServicesConfig.setExternalServiceValue("smtp.ssl.enable", "false");
    }
}
