/*
 * Gates the migration feature on the configuration's first-time-setup flag and offers checks that
 * either return a boolean or throw IllegalStateException with the shared first-install message.
 */
package core.db.migration;

import core.Config;

/**
 * Sperre: MariaDB-Migration erst nach abgeschlossener Ersteinrichtung.
 */
public final class MariaDbSetupGuard {

    public static final String FIRST_INSTALL_MESSAGE =
        "Der Umzug auf einen Server-Datenbank steht erst nach abgeschlossener Erstinstallation zur Verfügung.\n"
            + "Bitte zuerst den Ersteinrichtungs-Assistenten abschliessen (lokaler Eigenbetrieb oder Verbindung zu bestehendem Server).";

    private MariaDbSetupGuard() {
    }

    public static boolean isMariaDbFeatureAllowed() {
        return Config.isFirstTimeSetupCompleted();
    }

    public static boolean isServerDbClientConnectAllowed() {
        // Returns true unconditionally, so ensureServerDbClientConnectAllowed never throws.
        return true;
    }

    /**
     * Throws with the two-line first-install message while setup is not completed.
     */
    public static void ensureMariaDbFeatureAllowed() {
        if (!isMariaDbFeatureAllowed()) {
            throw new IllegalStateException(FIRST_INSTALL_MESSAGE);
        }
    }

    public static void ensureServerDbClientConnectAllowed() {
        if (!isServerDbClientConnectAllowed()) {
            throw new IllegalStateException(FIRST_INSTALL_MESSAGE);
        }
    }
}
