/*
 * Builds the HTML page for the chart view by reading two classpath resources as UTF-8 and putting
 * the ApexCharts script in place of a marker comment in the shell page, so the script sits inline.
 * The finished string is cached with double-checked locking, so later calls return it without
 * reading resources again. A missing resource or missing marker throws IOException and leaves the
 * cache empty, so the next call tries again.
 */
package gui.chart;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReference;

import util.LogManager;

/**
 * Klassenpfad-Ressourcen fuer ApexCharts im WebView.
 */
public final class ApexChartAssets {

    private static final String SHELL = "/rsc/charts/apex-shell.html";
    private static final String APEX_JS = "/rsc/charts/apexcharts.min.js";
    private static final String PLACEHOLDER = "/*APEXCHARTS_MIN_JS*/";

    /**
     * Holds the assembled page; null until the first build succeeds.
     */
    private static final AtomicReference<String> SHELL_HTML = new AtomicReference<>();

    private ApexChartAssets() {}

    /**
     * Liefert Shell-HTML mit inline-ApexCharts.
     */
    public static String shellHtml() throws IOException {
        // Fast path without locking; the atomic reference makes a string stored by one thread
        // visible to all others.
        String cached = SHELL_HTML.get();
        if (cached != null) {
            return cached;
        }
        synchronized (ApexChartAssets.class) {
            // Checked again inside the lock because another thread may have built the page while
            // this one was waiting.
            cached = SHELL_HTML.get();
            if (cached != null) {
                return cached;
            }
            String shell = readClasspathUtf8(SHELL);
            String apexJs = readClasspathUtf8(APEX_JS);
            // Without the marker the replace would quietly leave the script out, so this fails
            // early instead.
            if (!shell.contains(PLACEHOLDER)) {
                throw new IOException("apex-shell.html: Platzhalter " + PLACEHOLDER + " fehlt");
            }
            // Escapes closing script tags inside the library so the browser does not end the
            // inline script block early.
            String safeJs = apexJs.replace("</script>", "<\\/script>");
            String html = shell.replace(PLACEHOLDER, safeJs);
            // If the output is shorter than the raw script, the script cannot have been inserted.
            if (html.length() < apexJs.length()) {
                throw new IOException("ApexCharts-Shell-HTML konnte nicht aufgebaut werden");
            }
            SHELL_HTML.set(html);
            LogManager.getInstance().logInfo("ApexCharts-Shell bereit (inline, "
                    + (html.length() / 1024) + " KB)");
            return html;
        }
    }

    private static String readClasspathUtf8(String classpath) throws IOException {
        try (InputStream in = openResource(classpath)) {
            if (in == null) {
                throw new IOException("Classpath-Ressource fehlt: " + classpath);
            }
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static InputStream openResource(String classpath) {
        InputStream in = ApexChartAssets.class.getResourceAsStream(classpath);
        if (in != null) {
            return in;
        }
        // Tries again with the leading slash toggled: "/a" becomes "a", which resolves relative to
        // this class's package, and "a" becomes "/a".
        String alt = classpath.startsWith("/") ? classpath.substring(1) : "/" + classpath;
        return ApexChartAssets.class.getResourceAsStream(alt);
    }
}
