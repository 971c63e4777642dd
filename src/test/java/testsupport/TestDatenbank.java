/*
 * Starts the application's database once per JVM in the same order as the program start. It also
 * logs in a test administrator for services that check rights. start must run before anything that
 * touches the database; anmelden calls it itself, so a test may begin with either.
 * gespeicherterWert reads a properties file straight from disk, to check what was actually written
 * rather than what is held in memory.
 */
package testsupport;

import core.Config;
import core.DBManager;
import core.DBPathHelper;
import core.FileInitializer;
import core.SharedConfigManager;
import core.UserManager;
import core.UserRole;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

/**
 * Gemeinsamer Testaufbau: startet die Datenbank wie der Programmstart (Main/SplashScreen) –
 * Verzeichnisse (FileInitializer), DBManager.initialize() (H2 in BASIS/database: Datei, Tabellen,
 * Stammdaten, Sequenzen), Shared-Config übernehmen, Benutzer neu laden.
 * <p>
 * BASIS ist user.home/Cidaris; surefire setzt user.home=target/test-home. {@link FrischeBasis} leert
 * BASIS vor dem ersten Test der JVM, jeder Testlauf ist also eine Erstinstallation (app.setup.completed
 * bleibt false, kein Eigenbetrieb, keine Benutzer). Weitere Aufrufe – auch aus anderen Testklassen – tun
 * nichts. Einzige Abweichung vom Programm: db.path zeigt auf BASIS/database statt auf den
 * Windows-Standard "C:/Cidaris/…", der unter Linux relativ zum Arbeitsordner läge.
 * <p>
 * Jede Testklasse, die die Datenbank nutzt, ruft zuerst {@link #start()} in {@code @BeforeAll} auf
 * (läuft vor Instanzfeldern wie {@code new KundeService()}).
 * {@link #anmelden()} meldet danach einen Administrator an (für Services mit Rechteprüfung).
 */
public final class TestDatenbank {

    public static final String ADMIN = "testadmin";
    public static final String PASSWORT = "Test-Passwort-1";

    /**
     * Set only after every start step succeeded, so a failed start is tried again on the next
     * call.
     */
    private static boolean gestartet;

    private TestDatenbank() {
    }

    public static synchronized void start() {
        if (gestartet) {
            return;
        }
        // BASIS leert FrischeBasis vor dem ersten Test der JVM
        FileInitializer.initDirectories();
        // The path must be set after the folders exist and before DBManager.initialize; .mv.db is
        // appended to the default path from DBPathHelper.
        Config.setValue("db.path", DBPathHelper.getDefaultDatabasePath() + ".mv.db");
        DBManager.initialize();
        // Shared configuration is initialised only once the database exists, then merged into
        // Config; the users are reloaded last.
        SharedConfigManager.initialize();
        Config.mergeSharedConfig(SharedConfigManager.getSharedProperties());
        UserManager.getInstance().reloadFromDatabase();
        gestartet = true;
    }

    /** Meldet {@link #ADMIN} an; fehlt er, werden die Benutzer zurückgesetzt und er als erster Benutzer (Administrator) angelegt. */
    public static void anmelden() {
        start();
        UserManager um = UserManager.getInstance();
        // Checked on every call. If ADMIN is missing or lacks the administrator role, all users
        // are reset before it is created again; otherwise only the password check runs.
        if (um.getUserRole(ADMIN) != UserRole.ADMINISTRATOR) {
            um.resetToDefaultAdmin();
            um.createUser(ADMIN, PASSWORT);
        }
        if (!um.authenticate(ADMIN, PASSWORT)) {
            throw new IllegalStateException("Test-Administrator kann sich nicht anmelden");
        }
    }

    /** Wert eines Schlüssels, wie er in einer .properties-Datei auf der Platte steht. */
    public static String gespeicherterWert(Path datei, String schluessel) {
        Properties p = new Properties();
        try (Reader r = Files.newBufferedReader(datei, StandardCharsets.UTF_8)) {
            p.load(r);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        // Returns null when the key is absent; a missing or unreadable file throws
        // UncheckedIOException.
        return p.getProperty(schluessel);
    }
}
