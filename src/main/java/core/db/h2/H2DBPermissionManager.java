package core.db.h2;

import core.DBPathHelper;

import java.io.File;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.DosFileAttributeView;

import util.LogManager;

/**
 * Prüft und repariert die Schreibrechte der H2-Datenbankdatei (lokal, Netzlaufwerk, NAS).
 * Der Pfad darf mit oder ohne ".mv.db" übergeben werden; geprüft wird die Datei, die H2 öffnet
 * (Basispfad aus {@link DBPathHelper#normalizeDatabasePath(String)} plus ".mv.db").
 */
public class H2DBPermissionManager {

    private static final LogManager logger = LogManager.getInstance();

    /** Ergebnis von {@link #ensureDatabaseFileWritable(String)}. */
    public static class DatabaseFilePermissionResult {
        private final boolean writable;
        private final boolean fixed;
        private final String errorMessage;
        private final Throwable exception;

        private DatabaseFilePermissionResult(boolean writable, boolean fixed, String errorMessage, Throwable exception) {
            this.writable = writable;
            this.fixed = fixed;
            this.errorMessage = errorMessage;
            this.exception = exception;
        }

        public boolean isWritable() { return writable; }
        /** true, wenn die Schreibrechte erst durch diese Prüfung hergestellt wurden. */
        public boolean wasFixed() { return fixed; }
        public String getErrorMessage() { return errorMessage; }
        /** Ursache des Fehlers, kann null sein. */
        public Throwable getException() { return exception; }
    }

    /**
     * Prüft, ob die Datenbankdatei gelesen und geschrieben werden kann, und hebt einen
     * Schreibschutz nach Möglichkeit auf. Existiert die Datei noch nicht, muss ihr Verzeichnis
     * beschreibbar sein (es wird bei Bedarf angelegt), damit H2 sie erstellen kann.
     */
    public static DatabaseFilePermissionResult ensureDatabaseFileWritable(String dbPath) {
        if (dbPath == null || dbPath.trim().isEmpty()) {
            return new DatabaseFilePermissionResult(false, false, "Datenbankpfad ist leer", null);
        }
        File file = resolveDatabaseFile(dbPath);
        try {
            if (!file.exists()) {
                File dir = file.getAbsoluteFile().getParentFile();
                if (dir != null && !dir.isDirectory() && !dir.mkdirs()) {
                    return new DatabaseFilePermissionResult(false, false, "Datenbankverzeichnis konnte nicht angelegt werden: " + dir, null);
                }
                if (dir != null && !Files.isWritable(dir.toPath())) {
                    return new DatabaseFilePermissionResult(false, false, "Datenbankverzeichnis ist nicht beschreibbar: " + dir, null);
                }
                return new DatabaseFilePermissionResult(true, false, null, null);
            }
            if (file.isDirectory()) {
                return new DatabaseFilePermissionResult(false, false, "Datenbankpfad ist ein Verzeichnis: " + file.getAbsolutePath(), null);
            }
            if (writeProbe(file) == null) {
                return new DatabaseFilePermissionResult(true, false, null, null);
            }
            logger.logWarning("Datenbankdatei ist nicht beschreibbar - versuche Schreibschutz aufzuheben: " + file.getAbsolutePath());
            removeReadOnly(file);
            IOException probe = writeProbe(file);
            if (probe == null) {
                logger.logInfo("Schreibrechte der Datenbankdatei wiederhergestellt: " + file.getAbsolutePath());
                return new DatabaseFilePermissionResult(true, true, null, null);
            }
            return new DatabaseFilePermissionResult(false, false,
                    "Schreibschutz/fehlende Schreibrechte konnten nicht behoben werden: " + file.getAbsolutePath(), probe);
        } catch (Exception e) {
            return new DatabaseFilePermissionResult(false, false, "Fehler beim Prüfen der Schreibrechte: " + e.getMessage(), e);
        }
    }

    /**
     * Erstellt einen Diagnosetext zu den Rechten von Datenbankdatei und -verzeichnis, bei Problemen
     * mit Lösungsvorschlägen. Ändert nichts an der Datei.
     */
    public static String checkDatabasePermissions(String dbPath) {
        StringBuilder sb = new StringBuilder("=== Prüfung der Datenbank-Schreibrechte ===\n\n");
        if (dbPath == null || dbPath.trim().isEmpty()) {
            return sb.append("❌ Kein Datenbankpfad konfiguriert.\n").toString();
        }
        File file = resolveDatabaseFile(dbPath);
        File dir = file.getAbsoluteFile().getParentFile();
        boolean network = DBPathHelper.isNetworkPath(file.getPath());
        boolean oneDrive = DBPathHelper.isOneDrivePath(file.getPath());
        boolean dirWritable = dir != null && Files.isWritable(dir.toPath());
        sb.append("Datei: ").append(file.getAbsolutePath()).append('\n');
        sb.append("Speicherort: ").append(network ? "Netzlaufwerk/NAS" : oneDrive ? "OneDrive-Ordner" : "lokal").append('\n');
        sb.append("Verzeichnis beschreibbar: ").append(mark(dirWritable)).append('\n');

        boolean problem;
        if (!file.exists()) {
            sb.append("Datei vorhanden: ❌ (wird beim Start neu angelegt)\n");
            problem = !dirWritable;
        } else {
            sb.append("Datei vorhanden: ✅\n");
            sb.append("Lesbar: ").append(mark(file.canRead())).append('\n');
            sb.append("Beschreibbar: ").append(mark(file.canWrite())).append('\n');
            if (isDosReadOnly(file)) {
                sb.append("Windows-Dateiattribut 'Schreibgeschützt' ist gesetzt\n");
            }
            IOException probe = writeProbe(file);
            sb.append("Schreibtest: ").append(probe == null ? "✅" : "❌ " + probe.getClass().getSimpleName()).append('\n');
            problem = probe != null;
        }
        if (!problem) {
            return sb.append("\n✅ Die Datenbankdatei kann gelesen und geschrieben werden.\n").toString();
        }
        sb.append("\n❌ Die Datenbankdatei ist nicht beschreibbar.\n\n💡 Lösungsvorschläge:\n");
        sb.append("• Schreibschutz entfernen: Rechtsklick auf die Datei → Eigenschaften → 'Schreibgeschützt' abwählen\n");
        sb.append("• Prüfen Sie, ob Ihr Benutzer Schreibrechte auf Datei und Ordner hat (Eigenschaften → Sicherheit)\n");
        sb.append("• Schliessen Sie alle anderen Cidaris-Instanzen und Programme, die die Datei verwenden\n");
        if (network) {
            sb.append("• NAS/Netzlaufwerk: Freigabe- und Dateirechte auf dem NAS prüfen, Laufwerk neu verbinden\n");
            sb.append("• Empfohlen: H2-Mehrplatz (TCP-Server) statt Datei auf dem Netzlaufwerk, oder lokale Kopie verwenden\n");
        }
        if (oneDrive) {
            sb.append("• OneDrive: Synchronisierung pausieren oder die Datenbank ausserhalb des OneDrive-Ordners ablegen\n");
        }
        return sb.append('\n').toString();
    }

    /** Versucht, die Schreibrechte der Datenbankdatei herzustellen; true, wenn sie danach beschreibbar ist. */
    public static boolean tryRepairDatabasePermissions(String dbPath) {
        DatabaseFilePermissionResult result = ensureDatabaseFileWritable(dbPath);
        if (!result.isWritable()) {
            logger.logWarning("Reparatur der Datenbank-Schreibrechte fehlgeschlagen: " + result.getErrorMessage());
        }
        return result.isWritable();
    }

    private static File resolveDatabaseFile(String dbPath) {
        return new File(DBPathHelper.normalizeDatabasePath(dbPath.trim()) + ".mv.db");
    }

    /** Öffnet die Datei lesend und schreibend wie H2 (ohne Inhalt zu ändern); null bei Erfolg. */
    private static IOException writeProbe(File file) {
        try (FileChannel channel = FileChannel.open(file.toPath(), StandardOpenOption.READ, StandardOpenOption.WRITE)) {
            return null;
        } catch (IOException e) {
            return e;
        }
    }

    private static boolean isDosReadOnly(File file) {
        DosFileAttributeView dos = DBPathHelper.isWindows() ? Files.getFileAttributeView(file.toPath(), DosFileAttributeView.class) : null;
        try {
            return dos != null && dos.readAttributes().isReadOnly();
        } catch (IOException e) {
            return false;
        }
    }

    private static void removeReadOnly(File file) {
        if (isDosReadOnly(file)) {
            try {
                Files.getFileAttributeView(file.toPath(), DosFileAttributeView.class).setReadOnly(false);
            } catch (IOException e) {
                logger.logWarning("Schreibschutz-Attribut konnte nicht entfernt werden: " + e.getMessage());
            }
        }
        if (!file.canRead() && !file.setReadable(true)) {
            logger.logWarning("Leserecht konnte nicht gesetzt werden: " + file.getAbsolutePath());
        }
        if (!file.setWritable(true)) {
            logger.logWarning("Schreibrecht konnte nicht gesetzt werden: " + file.getAbsolutePath());
        }
    }

    private static String mark(boolean ok) {
        return ok ? "✅" : "❌";
    }
}
