/*
 * Opens HTTP or HTTPS connections from a URL string, sending a User-Agent that carries the
 * application version and using either the default or caller-supplied timeouts. HTTPS connections
 * also get the JVM's default socket factory and hostname verifier.
 */
package util;

import core.Config;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URI;

import javax.net.ssl.HttpsURLConnection;

/**
 * Utility für Netzwerk-Verbindungen mit Standard-SSL-Einstellungen.
 */
public class SSLHelper {

    /**
     * Timeouts are in milliseconds, so both defaults are 10 seconds; a value of 0 means waiting
     * without limit.
     */
    private static final int DEFAULT_CONNECT_TIMEOUT = 10000;
    private static final int DEFAULT_READ_TIMEOUT = 10000;

    /**
     * Öffnet eine HTTP/HTTPS-Verbindung mit Standard-Timeouts.
     */
    public static HttpURLConnection openConnection(String urlString) throws IOException {
        return openConnection(urlString, DEFAULT_CONNECT_TIMEOUT, DEFAULT_READ_TIMEOUT);
    }

    /**
     * Öffnet eine HTTP/HTTPS-Verbindung mit benutzerdefinierten Timeouts.
     * HTTPS-Verbindungen nutzen die Standard-SocketFactory und den Standard-HostnameVerifier.
     */
    public static HttpURLConnection openConnection(String urlString, int connectTimeout, int readTimeout)
            throws IOException {
        // URI.create throws IllegalArgumentException for a malformed string, and a non-HTTP scheme
        // fails the cast with ClassCastException; no request is sent until the caller connects or
        // reads.
        HttpURLConnection conn = (HttpURLConnection) URI.create(urlString).toURL().openConnection();
        conn.setRequestProperty("User-Agent", "Cidaris/" + Config.getVersion());
        conn.setConnectTimeout(connectTimeout);
        conn.setReadTimeout(readTimeout);

        // The pattern match binds httpsConn only for HTTPS URLs; plain HTTP connections skip these
        // settings.
        if (conn instanceof HttpsURLConnection httpsConn) {
            httpsConn.setSSLSocketFactory(HttpsURLConnection.getDefaultSSLSocketFactory());
            httpsConn.setHostnameVerifier(HttpsURLConnection.getDefaultHostnameVerifier());
        }

        return conn;
    }
}
