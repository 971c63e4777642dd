/*
 * Encrypts and decrypts strings with AES-GCM under a key that PasswordEncryption derives from its
 * master key for one fixed purpose label, which encrypt and decrypt both use. encrypt puts a fresh
 * 12-byte random nonce in front of the cipher output (the ciphertext followed by the 128-bit tag),
 * encodes the whole in Base64 and adds the prefix. decrypt reverses these steps once
 * isModernEncryption has checked the prefix and the minimum length. Every failure is logged and
 * returned as null, never thrown.
 */
package core;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import util.LogManager;

/**
 * AES-256-GCM-Verschlüsselung von Strings ("moderne" Verschlüsselung, z.B. für die Kopie des
 * Lizenzschlüssels in {@code app.licensekey}). Format: {@code "GCM:" + Base64(Nonce || Ciphertext || Tag)}.
 * Der Schlüssel wird aus dem Master-Key von {@link PasswordEncryption} abgeleitet.
 */
public final class CryptoUtil {

    /**
     * Marks the format; callers may pass surrounding whitespace, because every check trims first.
     */
    private static final String PREFIX = "GCM:";
    /**
     * The nonce takes the first 12 bytes of the decoded payload, and decrypt reads it back from
     * offset 0.
     */
    private static final int NONCE_LENGTH = 12;
    /**
     * The tag is 16 bytes, which doFinal appends; isModernEncryption also uses it in its minimum
     * length check.
     */
    private static final int TAG_BITS = 128;
    private static final SecureRandom RANDOM = new SecureRandom();

    private CryptoUtil() {
    }

    /** Verschlüsselt einen Klartext; null bei Fehler. */
    public static String encrypt(String plain) {
        if (plain == null) {
            return null;
        }
        try {
            // create=true lets the first encryption generate the master key. The purpose label
            // must match the one in decrypt, or the derived keys differ and every tag check fails.
            byte[] key = PasswordEncryption.deriveKey("CryptoUtil-GCM", true);
            if (key == null) {
                return null;
            }
            // Each call uses a new random nonce, because under GCM a nonce reused with the same
            // key exposes the plaintext.
            byte[] nonce = new byte[NONCE_LENGTH];
            RANDOM.nextBytes(nonce);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(TAG_BITS, nonce));
            byte[] data = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8)); // Ciphertext || Tag
            // Layout example: a 5-byte UTF-8 plaintext gives 5+16=21 bytes from doFinal, so out
            // holds 12+21=33 bytes and encodes to 44 Base64 characters after the prefix.
            byte[] out = new byte[nonce.length + data.length];
            System.arraycopy(nonce, 0, out, 0, nonce.length);
            System.arraycopy(data, 0, out, nonce.length, data.length);
            return PREFIX + Base64.getEncoder().encodeToString(out);
        } catch (Exception e) {
            LogManager.getInstance().logWarning("GCM-Verschlüsselung fehlgeschlagen: " + e.getMessage());
            return null;
        }
    }

    /** Entschlüsselt einen GCM-Wert; null, wenn Format, Schlüssel oder Tag nicht passen. */
    public static String decrypt(String value) {
        // A wrong format returns null without a log entry; only key and cipher failures are
        // logged.
        if (!isModernEncryption(value)) {
            return null;
        }
        try {
            // create=false, so a missing master key gives null instead of a new key that could not
            // open old values anyway.
            byte[] key = PasswordEncryption.deriveKey("CryptoUtil-GCM", false);
            if (key == null) {
                return null;
            }
            byte[] in = Base64.getDecoder().decode(value.trim().substring(PREFIX.length()));
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // The nonce is read from the first 12 bytes. doFinal over the rest checks the tag, so
            // a wrong key or changed data throws, and the catch turns that into null.
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(TAG_BITS, in, 0, NONCE_LENGTH));
            return new String(cipher.doFinal(in, NONCE_LENGTH, in.length - NONCE_LENGTH), StandardCharsets.UTF_8);
        } catch (Exception e) {
            LogManager.getInstance().logWarning("GCM-Entschlüsselung fehlgeschlagen: " + e.getMessage());
            return null;
        }
    }

    /** true, wenn der Wert im Format "GCM:" + Base64(Nonce || Ciphertext || Tag) vorliegt. */
    public static boolean isModernEncryption(String value) {
        if (value == null || !value.trim().startsWith(PREFIX)) {
            return false;
        }
        try {
            // The decoded payload must be longer than 28 bytes (the nonce plus the tag). Bad
            // Base64 makes the decoder throw, which counts as false.
            return Base64.getDecoder().decode(value.trim().substring(PREFIX.length())).length > NONCE_LENGTH + TAG_BITS / 8;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }
}
