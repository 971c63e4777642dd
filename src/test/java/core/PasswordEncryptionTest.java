/*
 * Checks PasswordEncryption round trips and migration. Encrypting the same text twice gives
 * different results, decrypting restores the original including umlauts, and input that cannot be
 * decrypted gives null. migrateEncryptedValue converts only values in the older plain Base64 form.
 */
package core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import testsupport.TestDatenbank;

class PasswordEncryptionTest {

    @BeforeAll
    static void start() {
        TestDatenbank.start();
    }

    @Test
    void verschluesseltMitZufallsIvUndEntschluesseltWieder() {
        String klar = "Geheim äöü 42!";
        String a = PasswordEncryption.encryptPassword(klar);
        assertNotEquals(klar, a);
        // Two encryptions of the same text must not be equal.
        assertNotEquals(a, PasswordEncryption.encryptPassword(klar));
        assertEquals(klar, PasswordEncryption.decryptPassword(a));
        // Input that cannot be decrypted must return null rather than throw.
        assertNull(PasswordEncryption.decryptPassword("AAAAAAAAAAAAAAAAAAAAAA==:AAAA"));
    }

    @Test
    void migriertNurAlteWerte() {
        // null means there is nothing to migrate, so a value in the current format is left alone.
        assertNull(PasswordEncryption.migrateEncryptedValue(PasswordEncryption.encryptPassword("schon aktuell")));
        // reines Base64: Fallback-Format von DatabaseInitializer
        String alt = Base64.getEncoder().encodeToString("altes-Passwort-1".getBytes(StandardCharsets.UTF_8));
        String neu = PasswordEncryption.migrateEncryptedValue(alt);
        assertNotNull(neu);
        assertNotEquals(alt, neu);
        assertEquals("altes-Passwort-1", PasswordEncryption.decryptPassword(neu));
        // Migration is one-way and idempotent: a migrated value needs no further migration.
        assertNull(PasswordEncryption.migrateEncryptedValue(neu));
    }
}
