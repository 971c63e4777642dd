/*
 * Sends SMS through the ASPSMS JSON gateway and keeps a local journal so that monthly counts and
 * delivery results can be worked out later. Every public call starts from account(), which builds
 * a fresh request object holding the credentials. The caller then adds its method-specific fields
 * and hands the object to post(), which returns the parsed reply or null. sendSMS tags each
 * message with a generated reference and appends it to the journal only after the gateway answers
 * StatusCode "1". getMonthlyTrafficStats and getDeliveryStats read back only the current month's
 * references through monthRefs. journal and monthRefs are synchronized on the class, so appends
 * and reads never interleave within this process.
 */
package util;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import core.DBPathHelper;
import core.ExternalServicesConfig;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.YearMonth;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

/**
 * SMS-Versand über die JSON-Schnittstelle von ASPSMS: POST {@code <aspsms.api.url>/<Methode>} mit einem
 * JSON-Objekt, das UserName (Userkey) und Password enthält; die Antwort trägt StatusCode ("1" = OK) und
 * StatusInfo. Zugangsdaten, Absender und Testmodus kommen aus {@link ExternalServicesConfig}.
 *
 * ASPSMS bietet keine Monatsstatistik an. Jede gesendete SMS bekommt darum eine eigene
 * TransactionReferenceNumber, die mit dem Monat in BASE/config/aspsms_versand.txt notiert wird
 * ("yyyy-MM;Referenz" je Zeile). Daraus zählt getMonthlyTrafficStats die SMS dieses Monats, und
 * getDeliveryStats fragt deren Zustellstatus mit InquireDeliveryNotifications ab.
 */
public final class ASPSMSService {
    private static final LogManager logger = LogManager.getInstance();
    /**
     * The path is resolved once, when the class loads, so a base path that DBPathHelper reports
     * later is not seen by this field.
     */
    private static final Path JOURNAL = Path.of(DBPathHelper.getBasePath(), "config", "aspsms_versand.txt");

    private ASPSMSService() {}

    /** Ergebnis eines Versands; getMessage() ist ein Text für den Benutzer. */
    public static class SendResult {
        private final boolean success;
        private final String message;

        SendResult(boolean success, String message) {
            this.success = success;
            this.message = message;
        }

        public boolean isSuccess() { return success; }

        public String getMessage() { return message; }
    }

    /**
     * Sendet eine SMS an eine Nummer. Im Testmodus geht keine SMS hinaus (ASPSMS selbst kennt keinen
     * Testversand): es werden nur die Zugangsdaten am Gateway geprüft, ohne Guthaben zu verbrauchen.
     */
    public static SendResult sendSMS(String number, String text) {
        // The checks run in a fixed order and the first one that fails is reported: service
        // disabled, credentials missing, recipient empty, text blank. Because account() runs
        // before the number is formatted, missing credentials win even when the number is also
        // empty.
        if (!ExternalServicesConfig.isASPSMSEnabled()) {
            return new SendResult(false, "Der SMS-Versand (ASPSMS) ist nicht aktiviert.");
        }
        JsonObject req = account();
        if (req == null) {
            return new SendResult(false, "ASPSMS-Userkey oder Passwort fehlt.");
        }
        String recipient = PhoneNumberFormatter.formatPhoneNumber(number);
        // An empty result from the formatter is treated as no recipient.
        if (recipient.isEmpty()) {
            return new SendResult(false, "Keine Empfängernummer angegeben.");
        }
        if (text == null || text.isBlank()) {
            return new SendResult(false, "Der SMS-Text ist leer.");
        }
        // In test mode the send request is never built. The result depends only on whether
        // CheckCredits answers, and a balance of 0 still counts as valid credentials, since only a
        // negative value marks failure.
        if (ExternalServicesConfig.isASPSMSTestMode()) {
            double credits = checkCredits();
            logger.logInfo("ASPSMS-Testmodus: SMS nicht versendet, Zugangsdaten " + (credits < 0 ? "nicht bestätigt" : "gültig"));
            return credits < 0
                    ? new SendResult(false, "Testmodus: Die ASPSMS-Zugangsdaten konnten nicht geprüft werden.")
                    : new SendResult(true, "Testmodus: Zugangsdaten gültig, die SMS wurde nicht versendet.");
        }
        // The reference is the time in milliseconds times 1000 plus a random 0–999. For example,
        // 5000 ms and a random 42 give "5000042", so two sends in the same millisecond differ
        // unless the random parts collide.
        String trn = Long.toString(System.currentTimeMillis() * 1000 + ThreadLocalRandom.current().nextInt(1000));
        String originator = ExternalServicesConfig.getASPSMSOriginator();
        // The Originator field is added only when a sender is configured; otherwise it is left out
        // of the request.
        if (originator != null && !originator.isBlank()) {
            req.addProperty("Originator", originator.trim());
        }
        JsonArray recipients = new JsonArray();
        // Each recipient entry carries its reference after a colon ("number:reference"). This
        // reference is what getDeliveryStats later sends back to the gateway.
        recipients.add(recipient + ":" + trn);
        req.add("Recipients", recipients);
        req.addProperty("MessageText", text);
        JsonObject res = post("SendTextSMS", req);
        if (res == null) {
            return new SendResult(false, "Keine gültige Antwort vom ASPSMS-Server (Verbindung oder Adresse prüfen).");
        }
        String code = str(res, "StatusCode");
        // Anything other than the string "1" counts as a rejection, including a missing
        // StatusCode, which str turns into "".
        if (!"1".equals(code)) {
            logger.logWarning("ASPSMS SendTextSMS abgelehnt: " + code + " " + str(res, "StatusInfo"));
            return new SendResult(false, errorText(code, str(res, "StatusInfo")));
        }
        // The journal is written only after confirmed acceptance, so the monthly count reflects
        // accepted messages. A failed journal write is only logged, and the send still reports
        // success.
        journal(trn);
        logger.logInfo("SMS über ASPSMS gesendet (Referenz " + trn + ")");
        return new SendResult(true, "Die SMS wurde gesendet.");
    }

    /** Guthaben in Credits; negativ, wenn die Abfrage fehlschlägt. */
    public static double checkCredits() {
        JsonObject req = account();
        // When credentials are missing, no request is sent and the method returns -1.
        JsonObject res = req == null ? null : post("CheckCredits", req);
        if (res == null || !"1".equals(str(res, "StatusCode"))) {
            if (res != null) logger.logWarning("ASPSMS CheckCredits abgelehnt: " + str(res, "StatusCode") + " " + str(res, "StatusInfo"));
            return -1;
        }
        try {
            // The balance may arrive with a decimal comma, e.g. "12,5" becomes "12.5" and then
            // 12.5. A missing Credits field gives "", which throws NumberFormatException and leads
            // to -1.
            return Double.parseDouble(str(res, "Credits").replace(',', '.'));
        } catch (NumberFormatException e) {
            logger.logWarning("ASPSMS CheckCredits: ungültiger Wert '" + str(res, "Credits") + "'");
            return -1;
        }
    }

    /** [0] = Anzahl SMS, die dieses Programm im laufenden Monat gesendet hat; null ohne Daten. */
    public static int[] getMonthlyTrafficStats() {
        List<String> refs = monthRefs();
        // A null from monthRefs passes through as "no data". A missing journal gives an empty list
        // and so {0}.
        return refs == null ? null : new int[] { refs.size() };
    }

    /**
     * {zugestellt, nicht zugestellt} der SMS dieses Monats laut ASPSMS (DeliveryStatus 0 bzw. 2;
     * gepufferte oder noch nicht übermittelte zählen nicht); null, wenn die Abfrage fehlschlägt.
     */
    public static int[] getDeliveryStats() {
        List<String> refs = monthRefs();
        if (refs == null) return null;
        // When no references exist for this month, the gateway is not contacted at all.
        if (refs.isEmpty()) return new int[] { 0, 0 };
        JsonObject req = account();
        if (req == null) return null;
        // All references go in one request, joined by semicolons, e.g. "5000042;5000913".
        req.addProperty("TransactionReferenceNumbers", String.join(";", refs));
        JsonObject res = post("InquireDeliveryNotifications", req);
        // The pattern-matching instanceof both checks the type and binds list. Any reply without a
        // DeliveryNotifications array yields null, whatever its StatusCode.
        if (res == null || !(res.get("DeliveryNotifications") instanceof JsonArray list)) {
            if (res != null) logger.logWarning("ASPSMS InquireDeliveryNotifications abgelehnt: " + str(res, "StatusCode") + " " + str(res, "StatusInfo"));
            return null;
        }
        // Bei mehreren Meldungen zur selben Referenz gilt die letzte.
        Map<String, String> status = new HashMap<>();
        for (JsonElement e : list) {
            if (e.isJsonObject()) {
                // Results are keyed by reference, so a later notification overwrites an earlier
                // one. Entries without a reference all collapse under the key "".
                status.put(str(e.getAsJsonObject(), "TransactionReferenceNumber"), str(e.getAsJsonObject(), "DeliveryStatus"));
            }
        }
        int delivered = 0, failed = 0;
        // One status is counted per distinct reference. For example, statuses "0", "0", "2" and
        // "1" give {2, 1}, because every value other than 0 and 2 is ignored.
        for (String s : status.values()) {
            if ("0".equals(s)) delivered++;
            else if ("2".equals(s)) failed++;
        }
        return new int[] { delivered, failed };
    }

    /**
     * Each call returns a new object because callers add their own properties to it. A shared
     * instance would carry Recipients or TransactionReferenceNumbers into later requests.
     */
    private static JsonObject account() {
        String user = ExternalServicesConfig.getASPSMSUserkey();
        String pass = ExternalServicesConfig.getASPSMSPassword();
        // Blank values count as missing, and the values that remain are trimmed before they are
        // sent.
        if (user == null || user.isBlank() || pass == null || pass.isBlank()) {
            logger.logWarning("ASPSMS: Userkey oder Passwort fehlt");
            return null;
        }
        JsonObject o = new JsonObject();
        o.addProperty("UserName", user.trim());
        o.addProperty("Password", pass.trim());
        return o;
    }

    /** POST an das Gateway; geparste Antwort oder null bei Netz-/HTTP-Fehler. */
    private static JsonObject post(String method, JsonObject body) {
        String base = ExternalServicesConfig.getASPSMSApiUrl().trim();
        // The base URL and the method name are joined with exactly one slash. A base ending in
        // "/json" or in "/json/" both become "/json/SendTextSMS".
        String url = (base.endsWith("/") ? base : base + "/") + method;
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) URI.create(url).toURL().openConnection();
            conn.setRequestMethod("POST");
            // The limits are 10 s to connect and 30 s to read, so a hung gateway blocks the caller
            // for at most about 40 s.
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(30000);
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            conn.setRequestProperty("Accept", "application/json");
            // The output stream is closed before getResponseCode so that the whole body has been
            // written when the request is sent.
            try (OutputStream out = conn.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            int http = conn.getResponseCode();
            // The integer division accepts any status from 200 to 299.
            if (http / 100 != 2) {
                logger.logWarning("ASPSMS " + method + ": HTTP " + http);
                return null;
            }
            try (InputStream in = conn.getInputStream()) {
                // A reply that is not a JSON object throws, and the catch below turns that into
                // null.
                return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
            }
        } catch (Exception e) {
            logger.logWarning("ASPSMS " + method + " fehlgeschlagen: " + e);
            return null;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        // Missing keys, JSON null, arrays and objects all become "", which lets callers compare
        // strings without null checks. A numeric 1 becomes "1".
        return e != null && e.isJsonPrimitive() ? e.getAsString() : "";
    }

    /** Benutzertext zu den ASPSMS-StatusCodes. */
    private static String errorText(String code, String info) {
        // Codes that are not listed fall through to the generic text, which adds StatusInfo only
        // when it is present. For example, code "7" with empty info gives "ASPSMS-Fehler 7".
        switch (code) {
            case "3": case "8": case "9":
                return "Anmeldung bei ASPSMS fehlgeschlagen (Userkey oder Passwort falsch).";
            case "5":
                return "Nicht genügend ASPSMS-Guthaben.";
            case "10": case "30":
                return "Die Absendernummer ist ungültig oder bei ASPSMS nicht freigeschaltet.";
            default:
                return "ASPSMS-Fehler " + code + (info.isBlank() ? "" : ": " + info);
        }
    }

    /**
     * Each line stores the month as it is at write time, in YearMonth's yyyy-MM form, followed by
     * ";" and the reference.
     */
    private static synchronized void journal(String trn) {
        try {
            // The config directory is created first, so the very first send also works on a fresh
            // base path.
            Files.createDirectories(JOURNAL.getParent());
            // CREATE with APPEND keeps all earlier lines. Nothing in this class ever rewrites or
            // prunes the journal, so it grows across months.
            Files.writeString(JOURNAL, YearMonth.now() + ";" + trn + System.lineSeparator(), StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException e) {
            logger.logError("ASPSMS-Versandjournal konnte nicht geschrieben werden", e);
        }
    }

    /** Referenzen der in diesem Monat gesendeten SMS; null, wenn das Journal nicht lesbar ist. */
    private static synchronized List<String> monthRefs() {
        // A missing journal means nothing has been sent yet. The method returns an empty list
        // rather than null, so callers report zeros instead of "no data".
        if (!Files.exists(JOURNAL)) return List.of();
        // The prefix includes the semicolon, so a line matches only when its whole month field
        // equals the current month.
        String prefix = YearMonth.now() + ";";
        try {
            // The whole file is read on every call, and lines from other months are only filtered
            // out afterwards.
            return Files.readAllLines(JOURNAL, StandardCharsets.UTF_8).stream()
                    .filter(l -> l.startsWith(prefix)).map(l -> l.substring(prefix.length()).trim()).toList();
        } catch (IOException e) {
            logger.logError("ASPSMS-Versandjournal konnte nicht gelesen werden", e);
            return null;
        }
    }
}
