/*
 * Platzhalter für den Windows-Rechner (kein Teil des Programms).
 * Cidaris läuft nur unter Windows (starter.Main prüft os.name). Dieser Starter stellt dem Programm auf
 * Linux einen Windows-Rechner dar und ruft dann starter.Main.main unverändert auf (oder die main der als
 * erstes Argument genannten Klasse, z. B. gui.MainWindow):
 * - JavaFX liest os.name beim Laden von com.sun.javafx.PlatformUtil; es wird vorher geladen und auf GTK
 *   festgelegt, damit die Diagramme weiter die Linux-Plattform nutzen.
 * - Der Windows-Basispfad C:\Cidaris wird hier zu einem relativen Pfad; H2 2.x braucht dafür
 *   h2.implicitRelativePath.
 * - Sprache und Region sind die eines Schweizer Windows (de-CH), wie sie die JVM dort übernimmt
 *   (Standardtexte der Swing-Dialoge, Zahlen- und Datumsformate).
 */
public class WindowsHost {
    public static void main(String[] args) throws Exception {
        System.setProperty("glass.platform", "gtk");
        Class.forName("com.sun.javafx.PlatformUtil");
        System.setProperty("h2.implicitRelativePath", "true");
        // Only os.name changes here, so File.separator stays "/" and the line separator stays
        // "\n", unlike a Windows JVM with "\" and "\r\n".
        System.setProperty("os.name", "Windows 11");
        java.util.Locale.setDefault(java.util.Locale.of("de", "CH"));
        String klasse = args.length > 0 ? args[0] : "starter.Main";
        String[] rest = args.length > 0 ? java.util.Arrays.copyOfRange(args, 1, args.length) : args;
        Class.forName(klasse).getMethod("main", String[].class).invoke(null, (Object) rest);
    }
}
