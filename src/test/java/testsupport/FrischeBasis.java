/*
 * Runs once when the JUnit launcher session opens and deletes the application's base folder under
 * user.home. The delete happens before any test class runs, so every test run starts from an empty
 * installation.
 */
package testsupport;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

import org.junit.platform.launcher.LauncherSession;
import org.junit.platform.launcher.LauncherSessionListener;

/**
 * Leert den Basisordner user.home/Cidaris, bevor in der Test-JVM eine Programmklasse geladen wird
 * (eingetragen in META-INF/services). So beginnt jeder Testlauf als Erstinstallation, gleich welche
 * Testklasse zuerst läuft.
 */
public class FrischeBasis implements LauncherSessionListener {

    @Override
    public void launcherSessionOpened(LauncherSession session) {
        String home = System.getProperty("user.home");
        // Nie eine echte Installation löschen: nur unter target/test-home und nicht auf Windows (C:\Cidaris)
        if (!Path.of(home).endsWith("test-home") || System.getProperty("os.name", "").toLowerCase().contains("win")) {
            throw new IllegalStateException("Tests brauchen user.home=target/test-home (surefire) auf Linux/macOS, nicht " + home);
        }
        Path basis = Path.of(home, "Cidaris");
        if (!Files.exists(basis)) {
            return;
        }
        try (Stream<Path> pfade = Files.walk(basis)) {
            // Paths are sorted in reverse so each file and subfolder comes before its parent
            // folder; Files.delete removes only empty folders, so any other order would fail.
            for (Path p : pfade.sorted(Comparator.reverseOrder()).toList()) {
                Files.delete(p);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
