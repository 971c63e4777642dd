package core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import model.UserAccount;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import testsupport.TestDatenbank;

class UserManagerTest {

    private static final String PW = "Richtig-123";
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
        assertFalse(um.updateAccount(herabgestuft));
        assertFalse(um.deleteUserInternal("chefin"));
        um.reloadFromDatabase();
        assertEquals(UserRole.ADMINISTRATOR, um.getUserRole("chefin"));
    }
}
