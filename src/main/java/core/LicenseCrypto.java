/*
 * Verifies and parses signed license keys of the form `CD.MM-YYYY.modules.signature`.
 * `verifyAndParse` optionally decrypts the key through `CryptoUtil`, then splits and checks the
 * segments. It verifies an Ed25519 signature over the first three segments using an embedded
 * public key, which is decoded once and cached. Only then does it validate the month and year and
 * split the module list. The result is an immutable `ParsedLicense`. `looksLikeSignedLicenseKey`
 * checks only the shape of a key and never the signature.
 */
package core;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.time.YearMonth;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * Lizenzformat:
 * {@code CD.<GueltigkeitMM-YYYY>.<Module>.<SignatureB64Url>}
 *
 * Signatur: Ed25519 über den Payload {@code CD.<GueltigkeitMM-YYYY>.<Module>}.
 */
public final class LicenseCrypto {

    /**
     * Used for the prefix check, for rebuilding the signed payload and by the structural
     * heuristic, so all three stay consistent.
     */
    public static final String KEY_PREFIX = "CD";

    /**
     * Öffentlicher Ed25519-Schlüssel (X.509 SubjectPublicKeyInfo, Base64, keine PEM-Zeilen).
     */
    static final String EMBEDDED_PUBLIC_KEY_X509_BASE64 =
            "MCowBQYDK2VwAyEANZGm8mwrD6pwAT+Ugg8ZpA74LxxQduNGI81XLD7Bhgg=";

    /**
     * `volatile` makes the double-checked locking in `getPublicKey` publish a fully built key to
     * other threads.
     */
    private static volatile PublicKey cachedPublicKey;

    private LicenseCrypto() {
    }

    /**
     * Immutable result holder. Its constructor is package-private, so instances come from
     * `verifyAndParse` after the signature has passed.
     */
    public static final class ParsedLicense {
        private final String payload;
        private final String fullKey;
        private final String gueltigkeitRaw;
        private final String moduleRaw;
        private final List<String> modules;
        /**
         * The last valid month. No comparison with the current date is made in this class.
         */
        private final YearMonth gueltigBisMonat;

        ParsedLicense(String payload, String fullKey, String gueltigkeitRaw, String moduleRaw,
                      List<String> modules, YearMonth gueltigBisMonat) {
            this.payload = Objects.requireNonNull(payload);
            this.fullKey = Objects.requireNonNull(fullKey);
            this.gueltigkeitRaw = Objects.requireNonNull(gueltigkeitRaw);
            this.moduleRaw = Objects.requireNonNull(moduleRaw);
            // Read-only view over the list that is passed in; no copy is made.
            this.modules = Collections.unmodifiableList(modules);
            this.gueltigBisMonat = Objects.requireNonNull(gueltigBisMonat);
        }

        public String payload() {
            return payload;
        }

        public String fullKey() {
            return fullKey;
        }

        public String gueltigkeitRaw() {
            return gueltigkeitRaw;
        }

        public String moduleRaw() {
            return moduleRaw;
        }

        public List<String> modules() {
            return modules;
        }

        public YearMonth gueltigBisMonat() {
            return gueltigBisMonat;
        }
    }

    /**
     * Prüft Signatur und parst das Format {@code CD.MM-YYYY.Module-Liste.SignatureB64Url}.
     */
    public static ParsedLicense verifyAndParse(String keyValue) throws Exception {
        if (keyValue == null || keyValue.isBlank()) {
            throw new IllegalArgumentException("Lizenzschlüssel ist leer");
        }
        String trimmed = keyValue.trim();
        // A key in the `CryptoUtil` encrypted form is decrypted first. From then on, `fullKey`
        // holds the decrypted text and not the input.
        if (CryptoUtil.isModernEncryption(trimmed)) {
            trimmed = CryptoUtil.decrypt(trimmed);
            if (trimmed == null || trimmed.isBlank()) {
                throw new IllegalArgumentException("GCM-Lizenzschlüssel konnte nicht entschlüsselt werden");
            }
            trimmed = trimmed.trim();
        }
        // The limit of 4 keeps trailing empty segments. For example, `CD.03-2026.A.` yields four
        // parts with an empty last one, which the blank check rejects.
        String[] parts = trimmed.split("\\.", 4);
        if (parts.length != 4) {
            throw new IllegalArgumentException("Ungültiges Lizenzformat (erwartet CD.MM-yyyy.module.signatur)");
        }
        if (!KEY_PREFIX.equals(parts[0])) {
            throw new IllegalArgumentException("Ungültiger Lizenz-Prefix (erwartet CD)");
        }

        String gueltigkeitRaw = parts[1];
        String moduleRaw = parts[2];
        String signatureB64 = parts[3];
        if (gueltigkeitRaw.isBlank() || moduleRaw.isBlank() || signatureB64.isBlank()) {
            throw new IllegalArgumentException("Lizenzschlüssel unvollständig");
        }

        // The payload is rebuilt from the trimmed segments. Any byte change in the date or
        // modules, including case, breaks verification.
        String payload = KEY_PREFIX + "." + gueltigkeitRaw + "." + moduleRaw;
        // URL-safe alphabet; invalid characters make the decoder throw `IllegalArgumentException`.
        byte[] signature = Base64.getUrlDecoder().decode(signatureB64);

        Signature verifier = Signature.getInstance("Ed25519");
        verifier.initVerify(getPublicKey());
        verifier.update(payload.getBytes(StandardCharsets.UTF_8));
        // Verification happens before any date parsing, so unsigned or altered content never
        // reaches the later checks.
        if (!verifier.verify(signature)) {
            throw new SecurityException("Lizenzsignatur ungültig");
        }

        // `parseInt` throws `NumberFormatException` on non-digits. `3-2026` is accepted like
        // `03-2026`.
        String[] datumTeile = gueltigkeitRaw.split("-");
        if (datumTeile.length != 2) {
            throw new IllegalArgumentException("Ungültiges Datumsformat in der Lizenz");
        }
        int monat = Integer.parseInt(datumTeile[0]);
        int jahr = Integer.parseInt(datumTeile[1]);
        if (monat < 1 || monat > 12) {
            throw new IllegalArgumentException("Ungültiger Monat in der Lizenz: " + monat);
        }
        // Years outside 2020 to 2100 are rejected even when the signature is valid.
        if (jahr < 2020 || jahr > 2100) {
            throw new IllegalArgumentException("Ungültiges Jahr in der Lizenz: " + jahr);
        }

        // For example, `A-B` becomes `[A, B]`. `Arrays.asList` returns a fixed-size list.
        List<String> modules = Arrays.asList(moduleRaw.split("-"));
        return new ParsedLicense(payload, trimmed, gueltigkeitRaw, moduleRaw, modules, YearMonth.of(jahr, monat));
    }

    /**
     * Nur Struktur-Heuristik (kein Signaturcheck).
     * Einheitliches Core-Format liegt bei 4 Segmenten.
     */
    public static boolean looksLikeSignedLicenseKey(String value) {
        // Returns true for any four-segment key starting with `CD.`, even with a bad signature. An
        // encrypted key fails here unless its raw text happens to have that shape.
        if (value == null || value.isBlank()) {
            return false;
        }
        String v = value.trim();
        if (!v.startsWith(KEY_PREFIX + ".")) {
            return false;
        }
        String[] parts = v.split("\\.", 4);
        return parts.length == 4;
    }

    /**
     * Double-checked locking: the fast path reads the volatile field once, and only the first
     * callers synchronize to decode and build the key.
     */
    private static PublicKey getPublicKey() throws Exception {
        PublicKey local = cachedPublicKey;
        if (local != null) {
            return local;
        }
        synchronized (LicenseCrypto.class) {
            if (cachedPublicKey == null) {
                byte[] encoded = Base64.getDecoder().decode(EMBEDDED_PUBLIC_KEY_X509_BASE64);
                KeyFactory kf = KeyFactory.getInstance("Ed25519");
                cachedPublicKey = kf.generatePublic(new X509EncodedKeySpec(encoded));
            }
            return cachedPublicKey;
        }
    }
}
