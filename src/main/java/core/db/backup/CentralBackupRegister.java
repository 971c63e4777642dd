/*
 * Coordinates automatic backups between several clients through a small key=value text file kept
 * in the online backup folder. A client calls tryClaimAutomaticBackup, which writes its host name
 * and a start time into the file. After the backup the client calls recordSuccess or
 * recordFailure, and both clear that claim; readLastBackupTime reports the last success. Every
 * public method first checks isActive and acts as if no register existed when the online copy is
 * off. Each call reads the whole file into an ordered map, changes some keys and rewrites the
 * complete file.
 */
package core.db.backup;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.logging.Logger;

/**
 * Gemeinsames Backup-Register im Online-Backup-Pfad (ein Backup für alle Clients).
 */
public final class CentralBackupRegister {

    private static final Logger LOGGER = Logger.getLogger(CentralBackupRegister.class.getName());
    static final String REGISTER_FILE_NAME = "cidaris-backup-register.txt";

    /**
     * A claim older than 45 minutes counts as stale, so another client may start even though the
     * earlier claim was never cleared.
     */
    private static final Duration IN_PROGRESS_TIMEOUT = Duration.ofMinutes(45);
    private static final DateTimeFormatter ISO = DateTimeFormatter.ISO_LOCAL_DATE_TIME;

    private CentralBackupRegister() {}

    /**
     * Also triggers the rate-limited UNC upgrade of the stored online path before that path is
     * checked.
     */
    public static boolean isActive() {
        BackupSettings.tryPersistUncUpgrade();
        return BackupSettings.isOnlineCopyEnabled()
                && !OnlineBackupCopyService.getNormalizedOnlinePath().isBlank();
    }

    public static Optional<LocalDateTime> readLastBackupTime() {
        if (!isActive()) {
            return Optional.empty();
        }
        Map<String, String> data = readMap();
        return parseTime(data.get("last.backup"));
    }

    /**
     * Einmal pro Zeitfenster automatisches Backup: erster Client darf starten und sperrt.
     */
    public static boolean tryClaimAutomaticBackup(int minIntervalDays) {
        // Without an active register there is nothing to coordinate, so the caller may back up.
        if (!isActive()) {
            return true;
        }
        // Intervals below one day are raised to one, so an input of 0 or a negative number still
        // means daily.
        int days = Math.max(1, minIntervalDays);
        LocalDateTime now = LocalDateTime.now();
        Map<String, String> data = readMap();

        Optional<LocalDateTime> inProgress = parseTime(data.get("in.progress.since"));
        // A fresh claim by another host blocks this client. A claim by this same host, a claim
        // with a blank host, or a claim older than the timeout does not block it.
        if (inProgress.isPresent()
                && Duration.between(inProgress.get(), now).compareTo(IN_PROGRESS_TIMEOUT) < 0) {
            String other = data.getOrDefault("in.progress.host", "");
            if (!other.isBlank() && !other.equalsIgnoreCase(localHostName())) {
                LOGGER.info("Zentrales Backup-Register: " + other + " sichert gerade — überspringe");
                return false;
            }
        }

        Optional<LocalDateTime> last = parseTime(data.get("last.backup"));
        // toDays truncates. Example: with days = 7 and the last backup 6 days 23 hours ago, toDays
        // gives 6, which is below 7, so the claim is refused.
        if (last.isPresent() && Duration.between(last.get(), now).toDays() < days) {
            LOGGER.info("Zentrales Backup-Register: letztes Backup " + last.get()
                    + " — Intervall noch nicht erreicht");
            return false;
        }

        // The claim is written only after both checks pass. If the write fails, the method returns
        // false, so no backup starts without a recorded claim.
        data.put("in.progress.since", now.format(ISO));
        data.put("in.progress.host", localHostName());
        if (!writeMap(data)) {
            LOGGER.warning("Zentrales Backup-Register: Anspruch konnte nicht geschrieben werden");
            return false;
        }
        return true;
    }

    public static void recordSuccess(Path copiedFile) {
        if (!isActive()) {
            return;
        }
        // A null file is handled as a failed backup: only the claim is cleared, and last.backup
        // stays as it was.
        if (copiedFile == null) {
            recordFailure();
            return;
        }
        Map<String, String> data = readMap();
        data.put("last.backup", LocalDateTime.now().format(ISO));
        data.put("last.host", localHostName());
        if (copiedFile != null) {
            data.put("last.file", copiedFile.toAbsolutePath().toString());
        }
        // Removing both in.progress keys releases the claim for other clients.
        data.remove("in.progress.since");
        data.remove("in.progress.host");
        writeMap(data);
    }

    public static void recordFailure() {
        if (!isActive()) {
            return;
        }
        Map<String, String> data = readMap();
        String host = data.get("in.progress.host");
        // A claim held by another host is left untouched. A claim with no host key, or this host's
        // own claim, is cleared.
        if (host != null && !host.equalsIgnoreCase(localHostName())) {
            return;
        }
        data.remove("in.progress.since");
        data.remove("in.progress.host");
        writeMap(data);
    }

    /**
     * Returns null when no online path is set. readMap treats that as an empty register, and
     * writeMap treats it as a failed write.
     */
    static Path registerFile() {
        String online = OnlineBackupCopyService.getNormalizedOnlinePath();
        if (online.isBlank()) {
            return null;
        }
        return Paths.get(online).resolve(REGISTER_FILE_NAME);
    }

    private static Map<String, String> readMap() {
        Map<String, String> data = new LinkedHashMap<>();
        Path file = registerFile();
        if (file == null || !Files.isRegularFile(file)) {
            return data;
        }
        try {
            for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
                String trimmed = line.trim();
                // Blank lines and lines starting with #, including the header that writeMap
                // writes, are skipped. Lines without '=' or starting with '=' are ignored, and a
                // repeated key keeps its last value.
                if (trimmed.isEmpty() || trimmed.startsWith("#")) {
                    continue;
                }
                int eq = trimmed.indexOf('=');
                if (eq <= 0) {
                    continue;
                }
                data.put(trimmed.substring(0, eq).trim(), trimmed.substring(eq + 1).trim());
            }
        } catch (IOException e) {
            // readAllLines fails before any line is parsed, so a read error is logged and an empty
            // map is returned.
            LOGGER.warning("Zentrales Backup-Register lesen: " + e.getMessage());
        }
        return data;
    }

    private static boolean writeMap(Map<String, String> data) {
        Path file = registerFile();
        if (file == null) {
            return false;
        }
        try {
            Files.createDirectories(file.getParent());
            StringBuilder sb = new StringBuilder();
            sb.append("# Cidaris zentrales Backup-Register — nicht bearbeiten\n");
            for (Map.Entry<String, String> e : data.entrySet()) {
                // Entries with blank values are dropped, so storing an empty string has the same
                // effect as removing the key.
                if (e.getKey() != null && e.getValue() != null && !e.getValue().isBlank()) {
                    sb.append(e.getKey()).append('=').append(e.getValue()).append('\n');
                }
            }
            // The file is truncated and rewritten in full on every call.
            Files.writeString(file, sb.toString(), StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE);
            return true;
        } catch (IOException e) {
            LOGGER.warning("Zentrales Backup-Register schreiben: " + e.getMessage());
            return false;
        }
    }

    /**
     * Missing, blank or unparsable values become empty, so a damaged timestamp counts as no backup
     * and no claim.
     */
    private static Optional<LocalDateTime> parseTime(String raw) {
        if (raw == null || raw.isBlank()) {
            return Optional.empty();
        }
        try {
            return Optional.of(LocalDateTime.parse(raw.trim(), ISO));
        } catch (DateTimeParseException e) {
            return Optional.empty();
        }
    }

    static String localHostName() {
        try {
            String name = InetAddress.getLocalHost().getHostName();
            // The host name identifies the claim owner and is compared ignoring case. If the
            // lookup throws, the user.name property is used instead, or "unbekannt" when that
            // property is absent.
            return name == null || name.isBlank() ? "unbekannt" : name.trim();
        } catch (Exception e) {
            return System.getProperty("user.name", "unbekannt");
        }
    }
}
