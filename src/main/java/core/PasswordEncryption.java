/*
 * Encrypts configuration secrets with AES-CBC under a master key. The key is stored as Base64 text
 * in a file below the base path, and other classes can get keys derived from it for their own
 * purposes. masterKey loads the current key only once, takes over or remembers a key found at the
 * older ProgramData location, and creates a new random key only when asked and no key file exists.
 * decryptPassword tries the current key, then the older key, then plain Base64;
 * migrateEncryptedValue uses the same chain to re-encrypt values the current key cannot read. The
 * key state is static and shared by all callers, and only the synchronized masterKey sets it.
 */
package core;

import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import util.LogManager;

/**
 * Verschlüsselt sensible Einstellungswerte (.properties, OAuth-Tokens, H2-Schlüssel) mit dem Master-Key.
 * Format: AES-256-CBC als {@code IV(Base64):Daten(Base64)}.
 * <p>
 * Der Master-Key ist ein Base64-Text (32 zufällige Bytes) in {@code <Basis>/config/master.key}. Er wird
 * beim ersten Verschlüsseln erzeugt, einmalig im MasterKeyDisplayDialog angezeigt und vom BackupManager
 * nie mitgesichert. Zur Wiederherstellung wird der Text wieder in diese Datei geschrieben.
 * <p>
 * Legacy-Werte: reines Base64 des Klartexts (Fallback von DatabaseInitializer) sowie Werte unter dem
 * Master-Key am alten Pfad {@code %ProgramData%\Cidaris\config\master.key}. Beide werden noch gelesen;
 * {@link #migrateEncryptedValue(String)} verschlüsselt sie mit dem aktuellen Key neu.
 */
public final class PasswordEncryption {

    private static final LogManager logger = LogManager.getInstance();
    /**
     * One generator for IVs, new key material and random passwords.
     */
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final String KEY_FILE = "master.key";
    /**
     * 70 characters; generateSecurePassword draws each position uniformly from them.
     */
    private static final String PASSWORD_CHARS =
        "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789!@#$%^&*";

    // Geladen beim ersten Zugriff; masterKeyText null = noch kein Key vorhanden.
    private static boolean loaded;
    /**
     * Text and decoded bytes always change together through setCurrent; the text is kept only for
     * getMasterKeyForDisplay.
     */
    private static String masterKeyText;
    private static byte[] masterKey;
    // Key am alten ProgramData-Pfad, nur wenn er vom aktuellen abweicht.
    private static byte[] legacyKey;

    private PasswordEncryption() {
    }

    /** Verschlüsselt einen Klartext mit dem Master-Key (legt ihn bei Bedarf an); null bei Fehler. */
    public static String encryptPassword(String plain) {
        if (plain == null) {
            return null;
        }
        try {
            // create=true, so the first encryption creates the master key file if none exists.
            byte[] key = masterKey(true);
            if (key == null) {
                logger.logWarning("Verschlüsselung nicht möglich: kein Master-Key verfügbar");
                return null;
            }
            // A fresh 16-byte IV per call makes equal plaintexts encrypt to different values.
            byte[] iv = new byte[16];
            RANDOM.nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
            byte[] data = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
            // The Base64 alphabet has no colon, so decryptCbc can split at the first ':' without
            // ambiguity.
            return Base64.getEncoder().encodeToString(iv) + ":" + Base64.getEncoder().encodeToString(data);
        } catch (Exception e) {
            logger.logError("Fehler beim Verschlüsseln", e);
            return null;
        }
    }

    /** Entschlüsselt einen Wert (aktueller Key, alter Key, Legacy-Base64); null, wenn das nicht geht. */
    public static String decryptPassword(String value) {
        if (value == null || value.isBlank()) {
            return null;
        }
        String v = value.trim();
        // Reading never creates a key; with no key file the chain goes straight to the older key
        // and Base64.
        byte[] key = masterKey(false);
        String plain = key != null ? decryptCbc(v, key) : null;
        if (plain == null && legacyKey != null) {
            plain = decryptCbc(v, legacyKey);
        }
        // Plain Base64 comes last, so it only decides values that neither key can open.
        return plain != null ? plain : decodeLegacyBase64(v);
    }

    /**
     * Verschlüsselt einen Legacy-Wert mit dem aktuellen Master-Key neu.
     * @return der neue Wert, oder null, wenn nichts zu migrieren war (bereits aktuell, Klartext, unlesbar)
     */
    public static String migrateEncryptedValue(String value) {
        if (value == null || value.isBlank()) {
            return null;
        }
        String v = value.trim();
        byte[] key = masterKey(false);
        // A value the current key already opens returns null, which tells the caller to keep the
        // stored value.
        if (key != null && decryptCbc(v, key) != null) {
            return null;
        }
        String plain = legacyKey != null ? decryptCbc(v, legacyKey) : null;
        if (plain == null) {
            plain = decodeLegacyBase64(v);
        }
        // encryptPassword can also return null, so null covers both "nothing to migrate" and
        // "re-encryption failed".
        return plain != null ? encryptPassword(plain) : null;
    }

    /** Zufallspasswort aus Buchstaben, Ziffern und !@#$%^&* mit genau {@code length} Zeichen. */
    public static String generateSecurePassword(int length) {
        // Math.max keeps a negative length from reaching the StringBuilder constructor, which
        // would throw; the loop then runs zero times and returns "".
        StringBuilder sb = new StringBuilder(Math.max(length, 0));
        for (int i = 0; i < length; i++) {
            sb.append(PASSWORD_CHARS.charAt(RANDOM.nextInt(PASSWORD_CHARS.length())));
        }
        return sb.toString();
    }

    /** Master-Key-Text für die einmalige Anzeige; null, wenn (noch) keiner existiert. */
    public static String getMasterKeyForDisplay() {
        // Called only to force the one-time load; create=false, so the result is null until a key
        // exists.
        masterKey(false);
        return masterKeyText;
    }

    /** Selbsttest: Ver- und Entschlüsselung eines Zufallswerts. */
    public static boolean testEncryption() {
        // Uses encryptPassword, so running the self-test creates a master key when none exists
        // yet.
        String sample = generateSecurePassword(24);
        String encrypted = encryptPassword(sample);
        boolean ok = encrypted != null && sample.equals(decryptPassword(encrypted));
        if (!ok) {
            logger.logWarning("PasswordEncryption-Selbsttest fehlgeschlagen");
        }
        return ok;
    }

    /** Vom Master-Key abgeleiteter Schlüssel für einen Zweck (HMAC-SHA256), z.B. für CryptoUtil. */
    static byte[] deriveKey(String purpose, boolean create) throws Exception {
        // HMAC-SHA256 always gives 32 bytes, so every purpose gets an AES-256 key. The same
        // purpose and master key always give the same key, and different purposes give unrelated
        // keys.
        byte[] key = masterKey(create);
        if (key == null) {
            return null;
        }
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key, "HmacSHA256"));
        return mac.doFinal(purpose.getBytes(StandardCharsets.UTF_8));
    }

    private static synchronized byte[] masterKey(boolean create) {
        // The path is built from the base path on each call, but the files are only read on the
        // first call.
        Path file = Paths.get(DBPathHelper.getBasePath(), "config", KEY_FILE);
        if (!loaded) {
            // Set before reading, so a failed or invalid read is not retried for the rest of the
            // process.
            loaded = true;
            String programData = System.getenv("ProgramData");
            Path legacyFile = programData == null || programData.isEmpty() ? null
                : Paths.get(programData, "Cidaris", "config", KEY_FILE);
            // The older file is ignored when it resolves to the same path as the current one.
            String legacyText = legacyFile != null && !legacyFile.equals(file) ? readKey(legacyFile) : null;
            setCurrent(readKey(file));
            // The older key is taken over only when no current file exists at all and copying it
            // succeeded; an existing but invalid current file blocks the takeover.
            if (masterKeyText == null && legacyText != null && !Files.exists(file) && writeKey(file, legacyText)) {
                // Alten Key übernehmen, damit bestehende Werte lesbar bleiben
                setCurrent(legacyText);
                logger.logInfo("Master-Key vom Legacy-Pfad übernommen: " + legacyFile);
            } else if (legacyText != null && !legacyText.equals(masterKeyText)) {
                legacyKey = decodeKey(legacyText);
            }
        }
        // Nur neu anlegen, wenn keine Datei existiert; eine unlesbare Datei wird nie überschrieben.
        if (masterKeyText == null && create && !Files.exists(file)) {
            // 32 random bytes encode to a 44-character Base64 text.
            byte[] bytes = new byte[32];
            RANDOM.nextBytes(bytes);
            String text = Base64.getEncoder().encodeToString(bytes);
            // The key is used only once it is on disk; if writing fails the key stays null and
            // encryption fails, rather than using a key lost at restart.
            if (writeKey(file, text)) {
                setCurrent(text);
                logger.logInfo("Neuer Master-Key erstellt: " + file);
            }
        }
        return masterKey;
    }

    private static void setCurrent(String text) {
        masterKeyText = text;
        masterKey = text != null ? decodeKey(text) : null;
    }

    private static String readKey(Path file) {
        try {
            if (!Files.isRegularFile(file)) {
                return null;
            }
            // Trimming removes a line break that an editor adds when the text is written back by
            // hand.
            String text = Files.readString(file, StandardCharsets.UTF_8).trim();
            // The text must decode to 16, 24 or 32 bytes; anything else counts as invalid and is
            // only logged.
            if (decodeKey(text) != null) {
                return text;
            }
            logger.logWarning("Master-Key-Datei ist ungültig: " + file);
        } catch (Exception e) {
            logger.logWarning("Master-Key-Datei konnte nicht gelesen werden (" + file + "): " + e.getMessage());
        }
        return null;
    }

    private static boolean writeKey(Path file, String text) {
        try {
            Files.createDirectories(file.getParent());
            Files.writeString(file, text, StandardCharsets.UTF_8);
            return true;
        } catch (Exception e) {
            logger.logError("Master-Key-Datei konnte nicht geschrieben werden: " + file, e);
            return false;
        }
    }

    /** Base64-Text → AES-Schlüssel (16/24/32 Byte), sonst null. */
    private static byte[] decodeKey(String text) {
        try {
            byte[] key = Base64.getDecoder().decode(text);
            // The accepted lengths are the AES-128/192/256 key sizes; a 44-character text of 32
            // bytes passes.
            return key.length == 16 || key.length == 24 || key.length == 32 ? key : null;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private static String decryptCbc(String value, byte[] key) {
        int sep = value.indexOf(':');
        if (sep < 0) {
            return null;
        }
        try {
            byte[] iv = Base64.getDecoder().decode(value.substring(0, sep));
            // AES-CBC needs an IV of exactly one 16-byte block; any other length returns null
            // before the cipher runs.
            if (iv.length != 16) {
                return null;
            }
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
            // A wrong key can still pass the padding check now and then, so strict UTF-8 decoding
            // also rejects the garbage output and lets the caller try the next fallback.
            return strictUtf8(cipher.doFinal(Base64.getDecoder().decode(value.substring(sep + 1))));
        } catch (Exception e) {
            return null;
        }
    }

    /** Legacy: reines Base64 (mind. 20 Zeichen) eines druckbaren UTF-8-Texts, sonst null. */
    private static String decodeLegacyBase64(String value) {
        // At least 20 characters of the Base64 alphabet, with at most two '=' at the end. Values
        // with ':' never match, so IV:data values never fall through to this path.
        if (value.length() < 20 || !value.matches("[A-Za-z0-9+/]+={0,2}")) {
            return null;
        }
        try {
            String text = strictUtf8(Base64.getDecoder().decode(value));
            // Rejects blank text and any control character, line breaks included.
            return text != null && !text.isBlank() && text.chars().noneMatch(Character::isISOControl) ? text : null;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private static String strictUtf8(byte[] bytes) {
        try {
            // REPORT makes invalid bytes throw instead of being replaced, so binary data yields
            // null rather than a distorted string.
            return StandardCharsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(bytes)).toString();
        } catch (CharacterCodingException e) {
            return null;
        }
    }
}
