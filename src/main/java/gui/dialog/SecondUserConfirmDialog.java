/*
 * Asks a second operator for login and password in a modal prompt. It returns that login only when
 * it differs from the session user, the credentials verify and the account holds the given
 * permission. The checks run in that order and stop at the first failure, which returns null. Each
 * of these three failures shows a warning, while cancel and blank input return null without one. A
 * success is logged with the login and the purpose.
 */
package gui.dialog;

import core.UserManager;
import core.UserPermission;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import util.LogManager;

/**
 * Four-eyes confirmation: a second user logs in and must have a specific permission.
 */
public final class SecondUserConfirmDialog {

    private static final LogManager logger = LogManager.getInstance();

    /**
     * Private constructor, because the class only offers its static method.
     */
    private SecondUserConfirmDialog() {
    }

    /**
     * Shows a modal dialog for the second operator. The login must differ from the current session user.
     *
     * @return second operator login if verified; null if cancelled or verification failed
     */
    public static String confirmDifferentUserWithPermission(Window owner, UserPermission permission, String zweck) {
        // Read before the prompt opens, so the comparison uses the user logged in when the call
        // starts.
        String current = UserManager.getInstance().getCurrentUser();
        JTextField loginField = new JTextField(18);
        JPasswordField passwordField = new JPasswordField(18);
        JPanel form = new JPanel(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.insets = new Insets(4, 4, 4, 4);
        gbc.anchor = GridBagConstraints.WEST;
        gbc.gridx = 0;
        gbc.gridy = 0;
        form.add(new JLabel("Zweiter Benutzer (Login):"), gbc);
        gbc.gridx = 1;
        form.add(loginField, gbc);
        gbc.gridx = 0;
        gbc.gridy = 1;
        form.add(new JLabel("Passwort:"), gbc);
        gbc.gridx = 1;
        form.add(passwordField, gbc);

        int result = JOptionPane.showConfirmDialog(
                owner,
                form,
                zweck != null ? zweck : "Vier-Augen-Bestätigung",
                JOptionPane.OK_CANCEL_OPTION,
                JOptionPane.PLAIN_MESSAGE);
        // Cancel and closing the prompt both return null without a message.
        if (result != JOptionPane.OK_OPTION) {
            return null;
        }
        String login = loginField.getText() != null ? loginField.getText().trim() : "";
        String password = new String(passwordField.getPassword());
        // Blank login or password ends here without a message, unlike the later checks.
        if (login.isEmpty() || password.isEmpty()) {
            return null;
        }
        // Compared case-insensitively, so "Admin" and "admin" count as the same user.
        if (current != null && current.equalsIgnoreCase(login)) {
            JOptionPane.showMessageDialog(
                    owner,
                    "Die Bestätigung muss durch einen anderen Benutzer erfolgen.",
                    "Vier-Augen",
                    JOptionPane.WARNING_MESSAGE);
            return null;
        }
        UserManager um = UserManager.getInstance();
        if (!um.verifyCredentials(login, password)) {
            JOptionPane.showMessageDialog(
                    owner,
                    "Anmeldung fehlgeschlagen.",
                    "Vier-Augen",
                    JOptionPane.WARNING_MESSAGE);
            return null;
        }
        // Runs only after the password has been verified, so the permission lookup is never
        // reached for a failed login.
        if (!um.accountHasPermission(login, permission)) {
            JOptionPane.showMessageDialog(
                    owner,
                    "Dieser Benutzer hat nicht das erforderliche Recht.",
                    "Vier-Augen",
                    JOptionPane.WARNING_MESSAGE);
            return null;
        }
        logger.logInfo("Vier-Augen-Bestätigung durch: " + login + " für " + zweck);
        return login;
    }
}
