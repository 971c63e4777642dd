/*
 * Platzhalter für die Connector-API des Herstellers (kein Teil des Programms), die util.ApiClient
 * anspricht, und für die Microsoft-Anmeldung, die sie für den E-Mail-Versand einleitet.
 * - Alle /mail/…-Pfade verlangen den Header X-API-Key mit dem beim Start genannten Key (sonst 401);
 *   ein Pfadpräfix der Basis-URL (z. B. /v1) wird übersprungen.
 * - POST /mail/oauth/connect {"email"} legt eine offene Anmeldung an; deren oauthUrl zeigt auf
 *   GET /oauth/authorize?state=… dieses Servers. Wer sie öffnet (Browser oder curl), gilt als bei
 *   Microsoft angemeldet: Status SUCCESS, Konto CONNECTED.
 * - GET /mail/oauth/callback-status?state=…, GET /mail/oauth/accounts, DELETE /mail/oauth/accounts/{id}.
 * - POST /mail/send {"to","subject","body"} legt jede Nachricht als .eml-Datei im Ausgangsordner ab.
 * Alles liegt nur im Speicher; jede Anfrage wird auf stdout protokolliert. Antworten sind flach und
 * kompakt, weil der Client Werte per Textsuche liest.
 * Aufruf: java ConnectorApi.java <port> <apiKey> <ausgangsordner>
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ConnectorApi {
    private static final Pattern FELD = Pattern.compile("\"(\\w+)\"\\s*:\\s*\"((?:[^\"\\\\]++|\\\\.)*+)\"");
    private static final Map<String, String[]> anmeldungen = new HashMap<>(); // state -> {email, status}
    private static final Map<Long, String> konten = new LinkedHashMap<>();    // id -> email
    private static long naechsteId = 1, naechsteMail = 1;
    private static String apiKey;
    private static Path ausgang;

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        apiKey = args[1];
        if (!apiKey.startsWith("CD_PROD_CONN_")) {
            System.err.println("Der API-Key muss mit CD_PROD_CONN_ beginnen.");
            System.exit(2);
        }
        ausgang = Files.createDirectories(Path.of(args[2]).toAbsolutePath());
        // Ohne eigenen Executor laufen alle Anfragen nacheinander auf einem Thread: keine Sperren nötig.
        HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/", ex -> {
            try {
                behandeln(ex);
            } catch (Exception e) {
                antworten(ex, 500, "{\"error\":\"" + json(String.valueOf(e.getMessage())) + "\"}", e.toString());
            }
        });
        server.start();
        System.out.println("ConnectorApi: http://localhost:" + port + "/ (Ausgang " + ausgang + ")");
    }

    private static void behandeln(HttpExchange ex) throws IOException {
        String methode = ex.getRequestMethod(), pfad = ex.getRequestURI().getPath();
        String query = ex.getRequestURI().getQuery();
        if ("GET".equals(methode) && pfad.endsWith("/oauth/authorize") && !pfad.contains("/mail/")) {
            String[] a = anmeldungen.get(param(query, "state"));
            if (a == null) {
                antworten(ex, 404, seite("Anmeldung unbekannt oder abgelaufen"), "unbekannter state");
                return;
            }
            if (!"SUCCESS".equals(a[1])) {
                if (!konten.containsValue(a[0])) konten.put(naechsteId++, a[0]);
                a[1] = "SUCCESS";
            }
            antworten(ex, 200, seite("Anmeldung bestätigt"), a[0] + " verbunden");
            return;
        }
        int i = pfad.indexOf("/mail/");
        if (i < 0) {
            antworten(ex, 404, "{\"error\":\"Not Found\"}", null);
            return;
        }
        if (!apiKey.equals(ex.getRequestHeaders().getFirst("X-API-Key"))) {
            antworten(ex, 401, "{\"error\":\"Ungültiger API-Key\"}", null);
            return;
        }
        String p = pfad.substring(i);
        Map<String, String> body = felder(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String route = methode + " " + p;
        if (route.equals("POST /mail/oauth/connect")) {
            String email = body.getOrDefault("email", "").trim();
            if (email.isEmpty()) {
                antworten(ex, 400, "{\"error\":\"email fehlt\"}", null);
                return;
            }
            String state = UUID.randomUUID().toString();
            anmeldungen.put(state, new String[]{email, "PENDING"});
            // The link uses plain http and this server's own Host header, whereas a Microsoft
            // sign-in link leads to Microsoft's HTTPS login page, where the account's credentials
            // must be entered; here merely opening the link completes the sign-in.
            String url = "http://" + ex.getRequestHeaders().getFirst("Host") + "/oauth/authorize?state=" + state;
            antworten(ex, 200, "{\"oauthUrl\":\"" + url + "\",\"state\":\"" + state + "\"}", email);
        } else if (route.equals("GET /mail/oauth/callback-status")) {
            String[] a = anmeldungen.get(param(query, "state"));
            antworten(ex, 200, a == null
                    ? "{\"status\":\"ERROR\",\"category\":\"Ungültige Anfrage\",\"message\":\"Unbekannter oder abgelaufener state.\",\"code\":\"invalid_state\"}"
                    : "{\"status\":\"" + a[1] + "\",\"email\":\"" + json(a[0]) + "\"}", a == null ? "unbekannt" : a[1]);
        } else if (route.equals("GET /mail/oauth/accounts")) {
            StringBuilder sb = new StringBuilder("[");
            konten.forEach((id, email) -> sb.append(sb.length() > 1 ? "," : "").append("{\"id\":").append(id)
                    .append(",\"email\":\"").append(json(email)).append("\",\"status\":\"CONNECTED\"}"));
            antworten(ex, 200, sb.append("]").toString(), konten.size() + " Konto/Konten");
        } else if (methode.equals("DELETE") && p.matches("/mail/oauth/accounts/\\d+")) {
            long id = Long.parseLong(p.substring(p.lastIndexOf('/') + 1));
            String email = konten.remove(id);
            if (email == null) antworten(ex, 404, "{\"error\":\"Konto nicht gefunden\"}", null);
            else antworten(ex, 200, "{\"id\":" + id + ",\"status\":\"DISCONNECTED\"}", email);
        } else if (route.equals("POST /mail/send")) {
            String an = body.getOrDefault("to", "").trim();
            if (an.isEmpty()) {
                antworten(ex, 400, "{\"error\":\"to fehlt\"}", null);
                return;
            }
            // Versandkonto ist das zuerst verbundene Microsoft-Konto, sonst das Systemkonto der API.
            String von = konten.isEmpty() ? "system@connector-api.invalid" : konten.values().iterator().next();
            String nr = String.format("%04d", naechsteMail++);
            Path datei = ausgang.resolve(System.currentTimeMillis() + "-" + nr + ".eml");
            Files.writeString(datei, "From: " + von + "\r\nTo: " + an + "\r\nSubject: " + body.getOrDefault("subject", "")
                    + "\r\nDate: " + ZonedDateTime.now().format(DateTimeFormatter.RFC_1123_DATE_TIME)
                    + "\r\nMIME-Version: 1.0\r\nContent-Type: text/plain; charset=UTF-8\r\n\r\n"
                    + body.getOrDefault("body", "").replaceAll("\r?\n", "\r\n") + "\r\n", StandardCharsets.UTF_8);
            antworten(ex, 200, "{\"status\":\"SENT\",\"id\":\"" + nr + "\"}", an + " -> " + datei.getFileName());
        } else {
            antworten(ex, 404, "{\"error\":\"Not Found\"}", null);
        }
    }

    private static void antworten(HttpExchange ex, int code, String text, String info) throws IOException {
        System.out.println(ZonedDateTime.now().toLocalTime().withNano(0) + " " + ex.getRequestMethod() + " "
                + ex.getRequestURI() + " -> " + code + (info != null ? " (" + info + ")" : ""));
        byte[] b = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", (text.startsWith("<") ? "text/html" : "application/json") + "; charset=UTF-8");
        ex.sendResponseHeaders(code, b.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(b);
        }
    }

    private static String seite(String titel) {
        return "<!DOCTYPE html><html><head><meta charset=\"UTF-8\"><title>" + titel + "</title></head><body><h1>"
                + titel + "</h1><p>Sie können dieses Fenster schliessen.</p></body></html>";
    }

    private static String param(String query, String name) {
        if (query != null) {
            for (String teil : query.split("&")) {
                if (teil.startsWith(name + "=")) return teil.substring(name.length() + 1);
            }
        }
        return "";
    }

    /** Liest die Textfelder eines flachen JSON-Objekts (mit Escapes, auch \\uXXXX). */
    private static Map<String, String> felder(String s) {
        Map<String, String> m = new HashMap<>();
        Matcher mt = FELD.matcher(s);
        while (mt.find()) {
            String v = mt.group(2);
            StringBuilder sb = new StringBuilder();
            for (int k = 0; k < v.length(); k++) {
                char c = v.charAt(k);
                if (c != '\\') { sb.append(c); continue; }
                char e = v.charAt(++k);
                switch (e) {
                    case 'n' -> sb.append('\n');
                    case 'r' -> sb.append('\r');
                    case 't' -> sb.append('\t');
                    case 'b' -> sb.append('\b');
                    case 'f' -> sb.append('\f');
                    case 'u' -> { sb.append((char) Integer.parseInt(v.substring(k + 1, k + 5), 16)); k += 4; }
                    default -> sb.append(e);
                }
            }
            m.putIfAbsent(mt.group(1), sb.toString());
        }
        return m;
    }

    private static String json(String s) {
        return s.replace("\\", "\\\\").replace("\"", "\\\"");
    }
}
