/*
 * Sends plain-text system e-mails over authenticated SMTP using fixed server, port 587, account
 * and sender settings, with STARTTLS required. sendSystemEmail first checks that the mail and
 * activation classes can be loaded and that recipient, subject and body are not blank. It then
 * hands off to sendViaSmtp, which builds a session with ten-second connect, read and write
 * timeouts and sends a single message. Outcomes are logged and messaging failures are returned as
 * false.
 */
package util;

import java.net.SocketTimeoutException;
import java.util.Properties;

import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * System-E-Mail-Dienst: Versand über SMTP (javax.mail).
 * Standard: Port 587 mit STARTTLS.
 */
public final class SystemMailService {
    private static final LogManager logger = LogManager.getInstance();
    /**
     * Timeouts are in milliseconds and are passed to javax.mail as string properties.
     */
    private static final int SMTP_CONNECTION_TIMEOUT_MS = 10000; // 10s
    private static final int SMTP_TIMEOUT_MS = 10000; // 10s
    private static final int SMTP_WRITE_TIMEOUT_MS = 10000; // 10s

    // Standard-SMTP-Zugang (Port 587, STARTTLS)
    private static final String SMTP_HOST = "smtp.mailhost.example";
    private static final int SMTP_PORT = 587;
    private static final String SMTP_USER = "system@lumora.example";
    private static final String SMTP_PASSWORD = "<SMTP_PASSWORD>";
    private static final String FROM_EMAIL = "system@lumora.example";

    private SystemMailService() {}

    /**
     * Prüft ob der System-E-Mail-Dienst verfügbar ist (javax.mail vorhanden).
     */
    public static boolean isSystemEmailAvailable() {
        return isJavaxMailAvailable();
    }

    /**
     * Both javax.mail.Session and javax.activation.DataHandler must load. NoClassDefFoundError is
     * caught as well, and a warning is logged on every failed check, since each send runs this
     * check.
     */
    private static boolean isJavaxMailAvailable() {
        try {
            Class.forName("javax.mail.Session");
            Class.forName("javax.activation.DataHandler");
            return true;
        } catch (ClassNotFoundException | NoClassDefFoundError e) {
            logger.logWarning("javax.mail nicht verfügbar: " + e.getMessage());
            return false;
        }
    }

    /**
     * Sendet eine E-Mail über den Standard-SMTP-Zugang (STARTTLS).
     */
    public static boolean sendSystemEmail(String to, String subject, String message) {
        if (!isJavaxMailAvailable()) {
            logger.logWarning("javax.mail nicht verfügbar. System-E-Mail nicht möglich.");
            return false;
        }
        // trim only serves the blank check: whitespace-only values are rejected, but accepted
        // values are sent untrimmed.
        if (to == null || to.trim().isEmpty()) {
            logger.logWarning("E-Mail-Empfänger ist leer");
            return false;
        }
        if (subject == null || subject.trim().isEmpty()) {
            logger.logWarning("E-Mail-Betreff ist leer");
            return false;
        }
        if (message == null || message.trim().isEmpty()) {
            logger.logWarning("E-Mail-Nachricht ist leer");
            return false;
        }
        return sendViaSmtp(to, subject, message, SMTP_HOST, SMTP_PORT, SMTP_USER, SMTP_PASSWORD, FROM_EMAIL, true, false);
    }

    /**
     * Package-private so that code in util can send with other server settings. With startTLS,
     * STARTTLS is both enabled and required, so the send fails if it cannot be used. The ssl flag
     * selects a TLS connection from the start. The credentials are given both to the Authenticator
     * and to the explicit connect call.
     */
    static boolean sendViaSmtp(String to, String subject, String message,
            String host, int port, String user, String pass, String from,
            boolean startTLS, boolean ssl) {
        Properties props = new Properties();
        props.put("mail.smtp.host", host);
        props.put("mail.smtp.port", String.valueOf(port));
        props.put("mail.smtp.auth", "true");
        props.put("mail.smtp.connectiontimeout", String.valueOf(SMTP_CONNECTION_TIMEOUT_MS));
        props.put("mail.smtp.timeout", String.valueOf(SMTP_TIMEOUT_MS));
        props.put("mail.smtp.writetimeout", String.valueOf(SMTP_WRITE_TIMEOUT_MS));
        if (startTLS) {
            props.put("mail.smtp.starttls.enable", "true");
            props.put("mail.smtp.starttls.required", "true");
        }
        if (ssl) {
            props.put("mail.smtp.ssl.enable", "true");
        }
        final String u = user;
        final String p = pass;
        Session session = Session.getInstance(props, new Authenticator() {
            @Override
            protected PasswordAuthentication getPasswordAuthentication() {
                return new PasswordAuthentication(u, p);
            }
        });
        try {
            MimeMessage msg = new MimeMessage(session);
            // Unparseable addresses throw AddressException, which is a MessagingException, so they
            // end in the catch below and return false.
            msg.setFrom(new InternetAddress(from));
            msg.setRecipient(Message.RecipientType.TO, new InternetAddress(to));
            // The subject and the plain-text body are both encoded as UTF-8.
            msg.setSubject(subject, "UTF-8");
            msg.setText(message, "UTF-8");
            Transport transport = session.getTransport("smtp");
            try {
                transport.connect(host, port, u, p);
                transport.sendMessage(msg, msg.getAllRecipients());
            } finally {
                // The transport is closed even when connecting or sending fails.
                transport.close();
            }
            logger.logInfo("System-E-Mail erfolgreich gesendet an " + to + " von " + from);
            return true;
        } catch (MessagingException e) {
            // A socket timeout as the cause is logged as a readable message naming host and port;
            // any other failure logs the exception's own message.
            String cause = e.getCause() instanceof SocketTimeoutException
                ? "Timeout beim Verbinden mit dem SMTP-Server (" + host + ":" + port + ")"
                : e.getMessage();
            logger.logError("System-E-Mail fehlgeschlagen: " + to + " / " + subject + " - " + cause, e);
            return false;
        }
    }

}
