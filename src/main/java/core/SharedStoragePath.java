/*
 * Turns a user-entered storage location into the form to be persisted, preferring a UNC path when
 * a Windows drive letter maps to a network share. resolve trims the input, normalizes
 * extended-length and forward-slash UNC notation, and stores UNC input directly. For a
 * drive-letter path on Windows it tries the canonical path first, then asks net use, wmic and a
 * registry query in that order for the drive's UNC root. It takes the first plausible UNC found in
 * their output and appends the rest of the original path. Whenever nothing is found, the trimmed
 * original is stored, and the instance predicates classify the result afterwards.
 */
package core;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import util.LogManager;

/**
 * Ergebnis der Auflösung eines Pfads in DB-/Speicherort-Feldern.
 *
 * Gespeicherte Orte sollen oft als UNC-Pfad vorliegen (z. B. {@code \\server\share\Ordner\…}).
 * Bei lokalen Laufwerksbuchstaben versucht {@link #resolve(String)}, den zugehörigen UNC-Root zu ermitteln
 * (kanonischer Pfad, net use, wmic, Registry). Schlägt das fehl, bleibt der Pfad mit Buchstaben gespeichert.
 *
 * @param original Eingabepfad wie übergeben
 * @param stored   Zu speichernder bzw. primär auflösbarer Pfad
 * @param convertedToUnc true, wenn {@link #stored} bei der Auflösung zu einem UNC-Pfad umgewandelt wurde
 */
public record SharedStoragePath(String original, String stored, boolean convertedToUnc) {

    private static final LogManager logger = LogManager.getInstance();

    public boolean storedAsUnc() {
        return isUnc(stored);
    }

    public boolean storedAsDriveLetter() {
        return isWindowsDriveLetter(stored);
    }

    /**
     * Either path counts, since stored may already be a UNC path while original still shows the
     * local form.
     */
    public boolean oneDrive() {
        return DBPathHelper.isOneDrivePath(stored) || DBPathHelper.isOneDrivePath(original);
    }

    /** Erstes Zeichen (großgeschrieben) des Laufwerkspfads, sonst von {@code stored}; '?' bei leerem Pfad. */
    public char driveLetter() {
        // Prefers original when it has a drive letter, because a converted stored path starts with
        // a backslash. Example: original "Z:\docs", stored "\\srv\share\docs" gives 'Z'.
        String src = isWindowsDriveLetter(original) ? original : stored;
        if (src == null || src.length() < 1) {
            return '?';
        }
        return Character.toUpperCase(src.charAt(0));
    }

    public static boolean isUnc(String path) {
        if (path == null || path.isBlank()) {
            return false;
        }
        String trimmed = path.trim();
        return trimmed.startsWith("\\\\") || trimmed.startsWith("//");
    }

    /**
     * UNC paths are excluded first. The rest need a letter followed by a colon: "c:\x" is true,
     * while "1:" and "C" are false.
     */
    public static boolean isWindowsDriveLetter(String path) {
        if (path == null || isUnc(path)) {
            return false;
        }
        String trimmed = path.trim();
        return trimmed.length() >= 2 && Character.isLetter(trimmed.charAt(0)) && trimmed.charAt(1) == ':';
    }

    /**
     * Konvertiert zu einem Pfad für die Speicherung (UNC bevorzugt).
     *
     * @param path Eingabepfad (Pfad mit Laufwerksbuchstabe oder UNC)
     * @return zu speichernder Pfad
     */
    public static String toStoredPath(String path) {
        return resolve(path).stored();
    }

    /**
     * Löst einen Pfad auf; Laufwerksbuchstaben werden per kanonischem Pfad / {@code net use} / wmic / Registry
     * zu UNC aufgelöst, wenn ein Netzlaufwerk dahinter liegt.
     *
     * @param path Eingabepfad
     * @return Auflösungsergebnis mit Feld {@code stored} für die Datenbank
     */
    public static SharedStoragePath resolve(String path) {
        // Null or blank input yields a record with empty original and stored fields.
        if (path == null || path.isBlank()) {
            return new SharedStoragePath("", "", false);
        }
        String original = path.trim();
        String normalizedUnc = normalizeUncNotation(original);

        if (isUnc(normalizedUnc)) {
            String stored = toWindowsUncSeparators(normalizedUnc);
            // convertedToUnc reflects whether normalization changed the text, ignoring case. For
            // example, "//srv/share" becomes "\\srv\share" and is flagged true, while an already
            // backslashed "\\srv\share" is flagged false.
            return new SharedStoragePath(original, stored, !stored.equalsIgnoreCase(original));
        }

        // On other platforms, and for relative or other non-drive paths, the trimmed input is
        // stored unchanged.
        if (!DBPathHelper.isWindows() || !isWindowsDriveLetter(original)) {
            return new SharedStoragePath(original, original, false);
        }

        // The canonical route works only for paths that exist. The external commands are the
        // fallback for drives whose target path is not present.
        Optional<String> fromCanonical = uncFromCanonicalPath(original);
        if (fromCanonical.isPresent()) {
            return new SharedStoragePath(original, fromCanonical.get(), true);
        }

        // charAt(0) is safe here because isWindowsDriveLetter guaranteed at least two characters.
        char drive = original.charAt(0);
        Optional<String> resolvedRoot = resolveUncRootForDrive(drive);
        if (resolvedRoot.isEmpty()) {
            return new SharedStoragePath(original, original, false);
        }
        // Example: root "\\srv\share\" and original "Z:\docs\a" join to "\\srv\share\docs\a".
        return new SharedStoragePath(original, joinUncRootAndRemainder(resolvedRoot.get(), original), true);
    }

    /**
     * Erste UNC-Pfadstelle im Text — verhindert, dass Konsolenausgabe zusätzlich angehangen wird.
     */
    private static Optional<String> parseFirstUncPath(String text) {
        if (text == null || text.isBlank()) {
            return Optional.empty();
        }
        // Scans each "\\" occurrence and extends the candidate up to whitespace, a quote or a
        // comma, so trailing console text is not captured. Example: "Remote name \\srv\share OK"
        // yields "\\srv\share". A bare "\\srv" fails the plausibility check, and scanning
        // continues after it.
        String normalized = text.replace('/', '\\');
        int from = 0;
        while (from < normalized.length() - 1) {
            int start = normalized.indexOf("\\\\", from);
            if (start < 0) {
                break;
            }
            int end = start + 2;
            while (end < normalized.length()) {
                char c = normalized.charAt(end);
                if (Character.isWhitespace(c) || c == '"' || c == ',') {
                    break;
                }
                end++;
            }
            String candidate = trimTrailingSlashes(normalizeUncNotation(normalized.substring(start, end)));
            if (isPlausibleUnc(candidate)) {
                return Optional.of(candidate);
            }
            // Math.max guarantees the scan position moves forward even when the candidate was
            // empty.
            from = Math.max(start + 2, end);
        }
        return Optional.empty();
    }

    private static Optional<String> uncFromCanonicalPath(String path) {
        try {
            File file = new File(path);
            if (!file.exists()) {
                return Optional.empty();
            }
            // The canonical path may come back in "\\?\UNC\" form, so it is normalized before
            // testing.
            String canonical = normalizeUncNotation(file.getCanonicalPath());
            if (isUnc(canonical) && isPlausibleUnc(canonical)) {
                return Optional.of(toWindowsUncSeparators(canonical));
            }
        } catch (IOException e) {
            logger.logDebug("Kanonischer Pfad nicht ermittelbar: " + path);
        }
        return Optional.empty();
    }

    private static Optional<String> resolveUncRootForDrive(char driveLetter) {
        char drive = Character.toUpperCase(driveLetter);
        String device = drive + ":";

        // Each later source is asked only if the previous one found nothing. A failed or timed-out
        // command yields empty output, which parses to empty and falls through. The timeouts are
        // 4, 6 and 4 seconds.
        Optional<String> fromNetUse = parseFirstUncPath(captureProcessOutput(
                List.of("cmd", "/c", "net", "use", device), 4));
        if (fromNetUse.isPresent()) {
            return fromNetUse;
        }

        Optional<String> fromWmic = parseFirstUncPath(captureProcessOutput(
                List.of("cmd", "/c", "wmic", "logicaldisk", "where", "DeviceID='" + device + "'",
                        "get", "ProviderName", "/value"), 6));
        if (fromWmic.isPresent()) {
            return fromWmic;
        }

        return parseFirstUncPath(captureProcessOutput(
                List.of("cmd", "/c", "reg", "query", "HKCU\\Network\\" + drive, "/v", "RemotePath"), 4));
    }

    private static String joinUncRootAndRemainder(String uncRoot, String drivePath) {
        String root = trimTrailingSlashes(toWindowsUncSeparators(uncRoot));
        // substring(2) drops the "X:" prefix, and any leading separator is removed so the join
        // adds exactly one. A bare "Z:" or "Z:\" returns just the root.
        String remainder = drivePath.trim().substring(2).replace('/', '\\');
        if (remainder.startsWith("\\")) {
            remainder = remainder.substring(1);
        }
        if (remainder.isBlank()) {
            return root;
        }
        return root + "\\" + remainder;
    }

    private static String normalizeUncNotation(String path) {
        String trimmed = path.trim();
        // Case-insensitive match of the 8-character extended UNC prefix: "\\?\UNC\srv\share"
        // becomes "\\srv\share". A plain "\\?\" prefix, as in "\\?\C:\x", is stripped to "C:\x".
        if (trimmed.regionMatches(true, 0, "\\\\?\\UNC\\", 0, 8)) {
            return "\\\\" + trimmed.substring(8);
        }
        if (trimmed.startsWith("\\\\?\\")) {
            return trimmed.substring(4);
        }
        if (trimmed.startsWith("//")) {
            return "\\\\" + trimmed.substring(2).replace('/', '\\');
        }
        return trimmed;
    }

    private static String toWindowsUncSeparators(String path) {
        return path.replace('/', '\\');
    }

    private static String trimTrailingSlashes(String path) {
        int end = path.length();
        // Stops at length 2 so a bare "\\" is never trimmed to an empty string.
        while (end > 2 && (path.charAt(end - 1) == '\\' || path.charAt(end - 1) == '/')) {
            end--;
        }
        return path.substring(0, end);
    }

    private static boolean isPlausibleUnc(String path) {
        if (!isUnc(path)) {
            return false;
        }
        // After the two leading characters, the body needs a separator that is neither first nor
        // last. "\\srv\share" has body "srv\share" with the separator at index 3, so it passes.
        // "\\srv" and "\\\share" fail.
        String body = trimTrailingSlashes(toWindowsUncSeparators(path)).substring(2);
        int slash = body.indexOf('\\');
        return slash > 0 && slash < body.length() - 1;
    }

    private static String captureProcessOutput(List<String> command, int timeoutSeconds) {
        Process process = null;
        try {
            ProcessBuilder pb = new ProcessBuilder(command);
            // Merging stderr into stdout lets the single reader drain everything, so the process
            // cannot stall on a full error pipe.
            pb.redirectErrorStream(true);
            process = pb.start();
            Process finalProcess = process;
            // The output is read on another thread so the waitFor timeout still applies while
            // reading blocks. Decoding uses the platform default charset.
            CompletableFuture<String> output = CompletableFuture.supplyAsync(() -> {
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                        finalProcess.getInputStream(), Charset.defaultCharset()))) {
                    StringBuilder sb = new StringBuilder();
                    String line;
                    while ((line = reader.readLine()) != null) {
                        if (!sb.isEmpty()) {
                            sb.append('\n');
                        }
                        sb.append(line);
                    }
                    return sb.toString();
                } catch (IOException e) {
                    return "";
                }
            });
            boolean finished = process.waitFor(timeoutSeconds, TimeUnit.SECONDS);
            if (!finished) {
                process.destroyForcibly();
                logger.logWarning("Befehl abgebrochen (Timeout): " + command);
                return "";
            }
            // Once the process has ended, the reader gets up to 2 more seconds to finish. A
            // timeout here lands in the generic catch and yields an empty result.
            return output.get(2, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so callers further up can still see the interruption.
            Thread.currentThread().interrupt();
            if (process != null) {
                process.destroyForcibly();
            }
            return "";
        } catch (Exception e) {
            if (process != null) {
                process.destroyForcibly();
            }
            logger.logWarning("Befehl fehlgeschlagen: " + command + " — " + e.getMessage());
            return "";
        }
    }
}
