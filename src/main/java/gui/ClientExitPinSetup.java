package gui;

import core.Config;

import gui.component.CustomDialog;

import java.awt.Component;

import javax.swing.JOptionPane;

import util.UIUtils;

/**
 * Erzwingt die Erstkonfiguration des Client-Exit-PIN vor dem ersten Start des Kundenterminals.
 */
public final class ClientExitPinSetup {

    private ClientExitPinSetup() {}

    /**
     * Prueft, ob ein Exit-PIN hinterlegt ist. Falls nicht, werden zwei Eingaben abgefragt
     * (Neuanlage mit Bestaetigung).
     *
     * @return true, wenn anschliessend ein gueltiger PIN vorhanden ist; false bei Abbruch.
     */
    public static boolean ensureConfigured(Component parent) {
        // An already stored PIN ends the check at once, so this method never shows dialogs or
        // replaces an existing PIN.
        if (Config.isClientExitPinConfigured()) {
            return true;
        }

        JOptionPane.showMessageDialog(
                UIUtils.dialogParent(parent),
                "Für das Kundenterminal muss ein Exit-PIN (Strg+K) festgelegt werden.\n\n"
                        + "Damit kann das Terminal beendet bzw. zum Startbildschirm zurückgekehrt werden.",
                "Client-Exit PIN erforderlich",
                JOptionPane.INFORMATION_MESSAGE);

        String pin1 = CustomDialog.showPinInput(parent, "Client-Exit PIN festlegen", "Bitte geben Sie den neuen Exit-PIN ein:");
        if (pin1 == null) {
            return false;
        }
        // The PIN is trimmed before the empty check, so input made only of spaces counts as empty
        // and is rejected.
        pin1 = pin1.trim();
        if (pin1.isEmpty()) {
            CustomDialog.showError(parent, "Ungültiger PIN", "Der Exit-PIN darf nicht leer sein.");
            return false;
        }

        String pin2 = CustomDialog.showPinInput(parent, "Client-Exit PIN bestätigen", "Bitte geben Sie denselben PIN zur Bestätigung erneut ein:");
        if (pin2 == null) {
            return false;
        }
        // The confirmation is trimmed the same way, so " 1234 " matches "1234". A mismatch aborts
        // the setup instead of asking again.
        if (!pin1.equals(pin2.trim())) {
            CustomDialog.showError(parent, "PIN stimmt nicht überein", "Die beiden Eingaben stimmen nicht überein. Bitte erneut versuchen.");
            return false;
        }

        Config.setClientExitPin(pin1);
        // The result comes from Config's own check after storing, not from the set call.
        return Config.isClientExitPinConfigured();
    }
}
