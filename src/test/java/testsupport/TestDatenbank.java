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
import java.util.Comparator;
import java.util.Properties;
import java.util.stream.Stream;

/**
 * Gemeinsamer Testaufbau: startet die Datenbank wie der Programmstart (Main/SplashScreen) –
 * Verzeichnisse (FileInitializer), DBManager.initialize() (H2 in BASIS/database: Datei, Tabellen,
 * Stammdaten, Sequenzen), Shared-Config übernehmen, Benutzer neu laden.
 * <p>
 * BASIS ist user.home/Cidaris; surefire setzt user.home=target/test-home. Beim ersten Aufruf in der
 * JVM wird BASIS gelöscht, jeder Testlauf ist also eine Erstinstallation (app.setup.completed bleibt
 * false, kein Eigenbetrieb, keine Benutzer). Weitere Aufrufe – auch aus anderen Testklassen – tun
 * nichts. Einzige Abweichung vom Programm: db.path zeigt auf BASIS/database statt auf den
 * Windows-Standard "C:/Cidaris/…", der unter Linux relativ zum Arbeitsordner läge.
 * <p>
 * Jede Testklasse, die Programmklassen nutzt, ruft zuerst {@link #start()} in {@code @BeforeAll} auf
 * (läuft vor Instanzfeldern wie {@code new KundeService()}); sonst bricht start() mit Hinweis ab.
 * {@link #anmelden()} meldet danach einen Administrator an (für Services mit Rechteprüfung).
 */
public final class TestDatenbank {

    public static final String ADMIN = "testadmin";
    public static final String PASSWORT = "Test-Passwort-1";

    private static boolean gestartet;

    private TestDatenbank() {
    }

    public static synchronized void start() {
        if (gestartet) {
            return;
        }
        String home = System.getProperty("user.home");
        // Nie eine echte Installation löschen: nur unter target/test-home und nicht auf Windows (C:\Cidaris)
        if (!Path.of(home).endsWith("test-home") || System.getProperty("os.name", "").toLowerCase().contains("win")) {
            throw new IllegalStateException("Tests brauchen user.home=target/test-home (surefire) auf Linux/macOS, nicht " + home);
        }
        Path basis = Path.of(home, "Cidaris");
        loeschen(basis);
        if (!basis.toString().equals(DBPathHelper.getBasePath())) {
            throw new IllegalStateException("Basisordner ist " + DBPathHelper.getBasePath() + " statt " + basis);
        }
        // Fehlt das Log, lief LogManager (und damit Config) schon vor dem Löschen mit alten Dateien
        if (!Files.exists(basis.resolve("logs").resolve("cidaris.log"))) {
            throw new IllegalStateException("Programmklassen vor TestDatenbank.start() geladen – start() zuerst in @BeforeAll aufrufen");
        }
        FileInitializer.initDirectories();
        Config.setValue("db.path", DBPathHelper.getDefaultDatabasePath() + ".mv.db");
        DBManager.initialize();
        SharedConfigManager.initialize();
        Config.mergeSharedConfig(SharedConfigManager.getSharedProperties());
        UserManager.getInstance().reloadFromDatabase();
        gestartet = true;
    }

    /** Meldet {@link #ADMIN} an; fehlt er, werden die Benutzer zurückgesetzt und er als erster Benutzer (Administrator) angelegt. */
    public static void anmelden() {
        start();
        UserManager um = UserManager.getInstance();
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
        return p.getProperty(schluessel);
    }

    private static void loeschen(Path ordner) {
        if (!Files.exists(ordner)) {
            return;
        }
        try (Stream<Path> pfade = Files.walk(ordner)) {
            for (Path p : pfade.sorted(Comparator.reverseOrder()).toList()) {
                Files.delete(p);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
