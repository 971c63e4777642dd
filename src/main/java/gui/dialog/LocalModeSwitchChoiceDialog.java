/*
 * Asks in a modal option dialog how to switch to local single-user mode, and returns the answer as
 * a LocalModeSwitchService.PathChoice. The first button, which copies the current server's data
 * into a local database, gives TAKEOVER. The second, which starts with an empty local database,
 * gives FRESH.
 */
package gui.dialog;

import core.db.LocalModeSwitchService;

import java.awt.Component;

import javax.swing.JOptionPane;

/**
 * Auswahl beim Wechsel auf lokalen Modus.
 */
public final class LocalModeSwitchChoiceDialog {

    private LocalModeSwitchChoiceDialog() {
    }

    /**
     * Returns null for Cancel and also when the dialog is closed without a button, because
     * showOptionDialog then returns CLOSED_OPTION. Callers must treat null as an abort.
     */
    public static LocalModeSwitchService.PathChoice show(Component parent) {
        String[] options = {
                "Daten vom Server übernehmen",
                "Neu beginnen (ohne bestehende Daten)",
                "Abbrechen"
        };
        // With custom options the return value is the index of the chosen button; options[0] is
        // the initially selected button.
        int choice = JOptionPane.showOptionDialog(
                parent,
                "<html><body style='width:420px'>"
                        + "Sie wechseln auf <b>lokalen Einzelplatz</b>.<br><br>"
                        + "<b>Daten übernehmen:</b> Inhalte vom aktuellen Server in eine lokale Datenbank kopieren "
                        + "(Server bleibt unverändert).<br><br>"
                        + "<b>Neu beginnen:</b> Leere lokale Datenbank anlegen und Eigenbetrieb neu einrichten. "
                        + "Server-Daten werden nicht übernommen."
                        + "</body></html>",
                "Auf lokal umstellen",
                JOptionPane.DEFAULT_OPTION,
                JOptionPane.QUESTION_MESSAGE,
                null,
                options,
                options[0]);
        if (choice == 0) {
            return LocalModeSwitchService.PathChoice.TAKEOVER;
        }
        if (choice == 1) {
            return LocalModeSwitchService.PathChoice.FRESH;
        }
        return null;
    }
}
