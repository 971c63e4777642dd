/*
 * Tests the user manager's account rules: the first account becomes administrator, passwords are
 * checked exactly, the last administrator cannot be downgraded or deleted, and roles limit which
 * extra permissions are kept. It also covers saves the database rejects, admin-only password
 * resets and deletes, and changes to one's own profile and password. The manager is a shared
 * singleton, so each test starts from resetToDefaultAdmin and calls reloadFromDatabase before
 * asserting, which makes the checks read stored rows rather than in-memory state.
 */
package core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.EnumSet;
import java.util.List;

import model.UserAccount;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import testsupport.TestDatenbank;

class UserManagerTest {

    private static final String PW = "Richtig-123";
    /**
     * An instance field, but getInstance gives every test the same manager, which is why its state
     * is reset before each test.
     */
    private final UserManager um = UserManager.getInstance();

    @BeforeAll
    static void start() {
        TestDatenbank.start();
    }

    /** Ohne Benutzer beginnen (Zustand nach Erstinstallation bzw. Zurücksetzen der Benutzerverwaltung). */
    @BeforeEach
    void ohneBenutzer() {
        um.resetToDefaultAdmin();
    }

    @Test
    void ersterBenutzerWirdAdministratorUndMeldetSichAn() {
        // Only the first account created after the reset gets ADMINISTRATOR; the second one gets
        // MITARBEITER.
        assertTrue(um.createUser("chefin", PW));
        assertTrue(um.createUser("helfer", PW));
        um.reloadFromDatabase();
        assertEquals(UserRole.ADMINISTRATOR, um.getUserRole("chefin"));
        assertEquals(UserRole.MITARBEITER, um.getUserRole("helfer"));
        assertTrue(um.authenticate("chefin", PW));
        assertEquals("chefin", um.getCurrentUser());
    }

    @Test
    void falschesPasswortWirdAbgelehnt() {
        um.createUser("chefin", PW);
        // The password differs only in the case of its first letter and must fail, so the
        // comparison is case-sensitive; an unknown login also fails, and no user is left signed
        // in.
        assertFalse(um.authenticate("chefin", "richtig-123"));
        assertFalse(um.authenticate("niemand", PW));
        assertFalse(um.isAuthenticated());
    }

    @Test
    void letzterAdministratorBleibtGeschuetzt() {
        um.createUser("chefin", PW);
        assertTrue(um.authenticate("chefin", PW));
        UserAccount herabgestuft = new UserAccount();
        herabgestuft.setLoginName("chefin");
        herabgestuft.setRole(UserRole.MITARBEITER);
        herabgestuft.setActive(true);
        // With a single administrator, both downgrading and deleting that account return false,
        // and the reload shows the stored role unchanged.
        assertFalse(um.updateAccount(herabgestuft));
        assertFalse(um.deleteUserInternal("chefin"));
        um.reloadFromDatabase();
        assertEquals(UserRole.ADMINISTRATOR, um.getUserRole("chefin"));
    }

    /** Wie nach U1: erster Benutzer ist Administrator und angemeldet. */
    private void alsChefin() {
        um.createUser("chefin", PW);
        assertTrue(um.authenticate("chefin", PW));
    }

    /** Formular der Benutzerverwaltung (Pflichtfelder gefüllt). */
    private static UserAccount konto(String login, UserRole rolle, UserPermission... extras) {
        UserAccount a = new UserAccount();
        a.setLoginName(login);
        a.setVorname("Beat");
        a.setNachname("Keller");
        a.setTelefon("079 555 12 34");
        a.setEmail(login + "@obstgarten.example");
        a.setRole(rolle);
        // EnumSet.copyOf on a plain collection throws when it is empty, so the case with no extras
        // uses noneOf instead.
        a.setAssignedExtras(extras.length == 0 ? EnumSet.noneOf(UserPermission.class) : EnumSet.copyOf(List.of(extras)));
        a.setActive(true);
        return a;
    }

    @Test
    void benutzerMitRolleAnlegenOhneVerboteneRechte() {
        alsChefin();
        // A MITARBEITER asks for CONFIG_ALLGEMEIN and BENUTZERVERWALTUNG; the account is created,
        // but only CONFIG_ALLGEMEIN is kept.
        assertTrue(um.createUser(konto("beat", UserRole.MITARBEITER,
                UserPermission.CONFIG_ALLGEMEIN, UserPermission.BENUTZERVERWALTUNG), "Birne-Most-77"));
        // This login differs from an existing one only in letter case and is refused, so logins
        // count as equal regardless of case.
        assertFalse(um.createUser(konto("Beat", UserRole.AUDITOR), "Birne-Most-77"));
        um.reloadFromDatabase();
        assertEquals(UserRole.MITARBEITER, um.getUserRole("beat"));
        assertTrue(um.accountHasPermission("beat", UserPermission.CONFIG_ALLGEMEIN));
        assertFalse(um.accountHasPermission("beat", UserPermission.BENUTZERVERWALTUNG));
        assertFalse(um.accountHasPermission("beat", UserPermission.CONFIG_KRITISCH));
    }

    @Test
    void rolleAendernUndDeaktivierenSperrtAnmeldung() {
        alsChefin();
        um.createUser(konto("beat", UserRole.BETRIEBSLEITER), "Birne-Most-77");
        UserAccount beat = um.getAccount("beat");
        beat.setRole(UserRole.AUDITOR);
        beat.setActive(false);
        // Both the role change and the deactivation are stored, and the inactive account can no
        // longer sign in.
        assertTrue(um.updateAccount(beat));
        um.reloadFromDatabase();
        assertEquals(UserRole.AUDITOR, um.getUserRole("beat"));
        assertFalse(um.authenticate("beat", "Birne-Most-77"));
    }

    @Test
    void abgelehntesSpeichernInDerDatenbankWirdAlsFehlerGemeldet() {
        alsChefin();
        um.createUser(konto("beat", UserRole.MITARBEITER), "Birne-Most-77");
        // Telefon länger als die Spalte (60 Zeichen): die Datenbank lehnt das Speichern ab
        String telefon = "079 555 12 34 (Büro), 079 555 98 76 (privat, nur abends erreichbar)";
        UserAccount neu = konto("vreni", UserRole.MITARBEITER);
        neu.setTelefon(telefon);
        // Creating and updating with the over-long phone number both return false, and after the
        // reload the new login does not exist and the old role is unchanged.
        assertFalse(um.createUser(neu, "Birne-Most-77"));
        UserAccount beat = konto("beat", UserRole.BETRIEBSLEITER);
        beat.setTelefon(telefon);
        assertFalse(um.updateAccount(beat));
        um.reloadFromDatabase();
        assertFalse(um.userExists("vreni"));
        assertEquals(UserRole.MITARBEITER, um.getUserRole("beat"));
    }

    @Test
    void passwortZuruecksetzenUndLoeschenNurMitBenutzerverwaltung() {
        alsChefin();
        um.createUser(konto("beat", UserRole.MITARBEITER), "Birne-Most-77");
        assertTrue(um.adminResetPassword("beat", "Neu-Passwort-55"));
        // Signing in as the MITARBEITER makes that account the current user, so the next reset and
        // delete aimed at the administrator throw AccessDeniedException.
        assertTrue(um.authenticate("beat", "Neu-Passwort-55"));
        assertThrows(AccessDeniedException.class, () -> um.adminResetPassword("chefin", "Neu-Passwort-55"));
        assertThrows(AccessDeniedException.class, () -> um.deleteUserInternal("chefin"));
        // Signing in as the administrator again restores the right to delete other accounts.
        assertTrue(um.authenticate("chefin", PW));
        assertTrue(um.deleteUserInternal("beat"));
        um.reloadFromDatabase();
        assertFalse(um.userExists("beat"));
    }

    @Test
    void eigenesProfilUndPasswortAendern() {
        alsChefin();
        um.createUser(konto("beat", UserRole.MITARBEITER), "Birne-Most-77");
        assertTrue(um.authenticate("beat", "Birne-Most-77"));
        // A null role stands for the profile form, which edits only the current user's own data;
        // changing the login to another account's name is refused.
        UserAccount profil = konto("beat", null);
        profil.setTelefon("079 555 99 88");
        assertTrue(um.updateOwnProfile(profil));
        profil.setLoginName("chefin");
        assertFalse(um.updateOwnProfile(profil));
        // "Meine Einstellungen" lehnt schwache Passwörter vor changePassword ab
        assertFalse(Config.isStrongPassword("apfel123"));
        assertTrue(Config.isStrongPassword("Most-Presse#2026"));
        // A wrong current password is refused before the new one is checked.
        assertFalse(um.changePassword("beat", "falsch", "Most-Presse#2026"));
        assertTrue(um.changePassword("beat", "Birne-Most-77", "Most-Presse#2026"));
        um.reloadFromDatabase();
        assertEquals("079 555 99 88", um.getAccount("beat").getTelefon());
        assertTrue(um.verifyCredentials("beat", "Most-Presse#2026"));
    }
}
