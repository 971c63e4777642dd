/*
 * Reads Java and operating-system details from system properties, substituting "Unbekannt" or
 * empty text where a property is missing; only getJavaHome may return null.
 */
package util;

/**
 * Java- und Betriebssystem-Angaben (System-Properties) für Info-Dialog und Systemseite.
 */
public final class JavaInfoUtil {

    private JavaInfoUtil() {
    }

    public static String getJavaVersion() {
        return System.getProperty("java.version", "Unbekannt");
    }

    /** Kann null sein, wenn die Property fehlt. */
    public static String getJavaHome() {
        return System.getProperty("java.home");
    }

    /** z. B. "Windows 11 10.0 (amd64)". */
    public static String getOsInfo() {
        // A missing version or architecture leaves empty parts in the text rather than failing.
        return System.getProperty("os.name", "Unbekannt") + " " + System.getProperty("os.version", "")
                + " (" + System.getProperty("os.arch", "") + ")";
    }
}
