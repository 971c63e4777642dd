package gui;

import core.Config;
import core.PasswordResetService;
import core.ShutdownManager;
import core.UserManager;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.util.Arrays;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import util.InputValidator;
import util.LogManager;
import util.UIUtils;

/**
 * Anmeldedialog für die Administrationsoberfläche
 */
public class LoginDialog extends JDialog {
    
    /**
     * Config keys for the remember-me feature. The enabled key holds the text true or false, and
     * the other two hold the saved values.
     */
    private static final LogManager logger = LogManager.getInstance();
    private static final String CFG_REMEMBER_ENABLED = "login.remember.enabled";
    private static final String CFG_REMEMBER_USERNAME = "login.remember.username";
    private static final String CFG_REMEMBER_PASSWORD = "login.remember.password";
    
    private final UserManager userManager;
    private JTextField usernameField;
    private JPasswordField passwordField;
    /**
     * Stays null unless the dialog was built in first-admin mode, so every use of it checks for
     * null.
     */
    private JPasswordField passwordConfirmField;
    private JCheckBox rememberCredentialsCheckBox;
    private JButton loginButton;
    private JButton registerButton;
    private JButton forgotButton;
    /**
     * Set to true only on the success paths of handleLogin and handleRegistration, just before
     * dispose.
     */
    private boolean authenticated = false;
    
    public LoginDialog(Frame parent) {
        // With a Frame owner the boolean modal flag blocks until the dialog is closed. The call
        // order matters: listeners and remembered credentials use the fields that initializeUI
        // creates.
        super(parent, "Anmeldung", true);
        this.userManager = UserManager.getInstance();
        initializeUI();
        setupEventListeners();
        applyRememberedCredentials();
    }

    public LoginDialog(Window parent) {
        // APPLICATION_MODAL blocks input to every window of the application while the dialog is
        // shown.
        super(parent, "Anmeldung", Dialog.ModalityType.APPLICATION_MODAL);
        this.userManager = UserManager.getInstance();
        initializeUI();
        setupEventListeners();
        applyRememberedCredentials();
    }

    /**
     * Zentrale Prüfung: Stellt sicher, dass ein authentifizierter Benutzer vorhanden ist.
     * Ist niemand angemeldet (Abbruch oder fehlgeschlagene Anmeldung), wird die Anwendung unmittelbar beendet.
     * Der Aufrufer bricht anschließend den Startvorgang ab.
     *
     * @param owner Optionaler Parent-Dialog/Frame (kann null sein)
     * @return true wenn Anmeldung erfolgreich, false wenn abgebrochen bzw. beendet.
     */
    public static boolean requireLoginOrExit(Window owner) {
        UserManager um = UserManager.getInstance();
        // If the user is already signed in, no dialog is shown at all.
        if (um.isAuthenticated()) return true;
        // The cast to Frame picks one overload, because a bare null would match both constructors.
        LoginDialog dialog = owner != null ? new LoginDialog(owner) : new LoginDialog((Frame) null);
        dialog.setVisible(true); // blockiert bis Schließung (modal)
        // Both checks must pass: the dialog's own flag and UserManager's session state.
        if (dialog.isAuthenticated() && um.isAuthenticated()) return true;
        logger.logWarning("Anmeldung abgebrochen oder fehlgeschlagen – Anwendung wird beendet");
        // Shuts the application down and then still returns false, so the caller can stop its
        // startup sequence.
        ShutdownManager.getInstance().shutdown();
        return false;
    }
    
    private void initializeUI() {
        // The user count is read once. If it is zero, the dialog is built in first-admin mode for
        // its whole lifetime.
        boolean needsFirstAdmin = userManager.getUserCount() == 0;
        // The width always evaluates to 420. The height is 380 in first-admin mode and 320
        // otherwise, which leaves room for the extra hint and confirm rows.
        setSize(Math.max(400, 420), Math.max(300, needsFirstAdmin ? 380 : 320));
        setLocationRelativeTo(getParent());
        setResizable(false);
        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        
        // Hauptpanel
        JPanel mainPanel = new JPanel(new GridBagLayout());
        mainPanel.setBackground(UIConstants.BACKGROUND_COLOR);
        mainPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.insets = new Insets(5, 5, 5, 5);
        gbc.fill = GridBagConstraints.HORIZONTAL;
        // Each row number advances via row++ in the second column, so optional rows push later
        // rows down. In first-admin mode the username is on row 1 and the buttons on row 6;
        // otherwise the username is on row 0 and the buttons on row 4.
        int row = 0;
        
        if (needsFirstAdmin) {
            // Hinweis für ersten Start
            gbc.gridx = 0; gbc.gridy = row++; gbc.gridwidth = 2;
            JLabel hintLabel = new JLabel("<html>Noch keine Benutzer.<br>Bitte Benutzername und Passwort (zweimal) eingeben und den ersten Administrator anlegen.</html>");
            hintLabel.setFont(Config.getAppFont().deriveFont(Font.PLAIN, 14f));
            hintLabel.setForeground(Config.getAppTextColor());
            mainPanel.add(hintLabel, gbc);
            // Resets the span so that the following label/field pairs each occupy a single column
            // again.
            gbc.gridwidth = 1;
        }
        
        // Benutzername
        Font labelFont = Config.getAppFont().deriveFont(Font.PLAIN, 14f);
        gbc.gridx = 0; gbc.gridy = row;
        JLabel usernameLabel = new JLabel("Benutzername:");
        usernameLabel.setFont(labelFont);
        usernameLabel.setForeground(Config.getAppTextColor());
        mainPanel.add(usernameLabel, gbc);
        
        gbc.gridx = 1; gbc.gridy = row++;
        usernameField = new JTextField(20);
        usernameField.setFont(labelFont);
        mainPanel.add(usernameField, gbc);
        
        // Passwort
        gbc.gridx = 0; gbc.gridy = row;
        JLabel passwordLabel = new JLabel("Passwort:");
        passwordLabel.setFont(labelFont);
        passwordLabel.setForeground(Config.getAppTextColor());
        mainPanel.add(passwordLabel, gbc);
        
        gbc.gridx = 1; gbc.gridy = row++;
        passwordField = new JPasswordField(20);
        passwordField.setFont(labelFont);
        mainPanel.add(passwordField, gbc);
        // Für ersten Start braucht man ein Bestätigungsfeld (zweimal Passwort eingeben)

        if (needsFirstAdmin) {
            gbc.gridx = 0; gbc.gridy = row;
            JLabel confirmLabel = new JLabel("Passwort bestätigen:");
            confirmLabel.setFont(labelFont);
            confirmLabel.setForeground(Config.getAppTextColor());
            mainPanel.add(confirmLabel, gbc);

            gbc.gridx = 1; gbc.gridy = row++;
            passwordConfirmField = new JPasswordField(20);
            passwordConfirmField.setFont(labelFont);
            mainPanel.add(passwordConfirmField, gbc);
        }

        // Remember credentials
        gbc.gridx = 1; gbc.gridy = row++;
        rememberCredentialsCheckBox = new JCheckBox("Anmeldedaten speichern");
        rememberCredentialsCheckBox.setFont(labelFont);
        rememberCredentialsCheckBox.setOpaque(false);
        rememberCredentialsCheckBox.setForeground(Config.getAppTextColor());
        rememberCredentialsCheckBox.setToolTipText(
                "Speichert Benutzername und Passwort lokal (verschlüsselt). Der Dialog erscheint weiterhin bei jedem Start.");
        mainPanel.add(rememberCredentialsCheckBox, gbc);

        // Forgot password entry point (available when accounts already exist)
        gbc.gridx = 1; gbc.gridy = row++;
        forgotButton = new JButton("Passwort vergessen?");
        forgotButton.setFont(labelFont);
        forgotButton.setBorderPainted(false);
        forgotButton.setContentAreaFilled(false);
        forgotButton.setForeground(Config.getAppTextColor());
        forgotButton.setCursor(new Cursor(Cursor.HAND_CURSOR));
        forgotButton.setHorizontalAlignment(SwingConstants.LEFT);
        // The reset link is both disabled and hidden while no account exists, since there is
        // nothing to reset.
        forgotButton.setEnabled(!needsFirstAdmin);
        forgotButton.setVisible(!needsFirstAdmin);
        mainPanel.add(forgotButton, gbc);
        
        // Buttons Panel
        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttonPanel.setBackground(UIConstants.BACKGROUND_COLOR);
        
        registerButton = UIUtils.createStandardAdminButton("Administrator anlegen", 180);
        // The register button always exists, so its listener can be wired, but it is only added to
        // the panel in first-admin mode.
        registerButton.setVisible(needsFirstAdmin);
        if (needsFirstAdmin) buttonPanel.add(registerButton);

        loginButton = UIUtils.createStandardAdminButton("Anmelden", 140);
        // Login is disabled in first-admin mode. The password-field Enter handler relies on this
        // to tell the two modes apart.
        loginButton.setEnabled(!needsFirstAdmin);
        buttonPanel.add(loginButton);
        
        gbc.gridx = 0; gbc.gridy = row; gbc.gridwidth = 2;
        mainPanel.add(buttonPanel, gbc);
        
        add(mainPanel);

        // Pressing Enter anywhere in the dialog triggers the button for the current mode.
        if (needsFirstAdmin) getRootPane().setDefaultButton(registerButton);
        else getRootPane().setDefaultButton(loginButton);
    }
    
    private void applyRememberedCredentials() {
        // Only the text true, in any letter case, enables the feature. A missing key or any other
        // value leaves the box unchecked and restores nothing.
        boolean remember = "true".equalsIgnoreCase(Config.get(CFG_REMEMBER_ENABLED, "false"));
        rememberCredentialsCheckBox.setSelected(remember);
        if (!remember) {
            return;
        }

        String savedUser = Config.getValue(CFG_REMEMBER_USERNAME, "");
        String savedPassword = Config.getValue(CFG_REMEMBER_PASSWORD, "");

        // A blank saved username is ignored; a saved name is trimmed before it is shown.
        if (savedUser != null && !savedUser.isBlank()) {
            usernameField.setText(savedUser.trim());
        }
        if (savedPassword != null && !savedPassword.isEmpty()) {
            passwordField.setText(savedPassword);
        }

        // Defer focus update until the component is fully realized
        SwingUtilities.invokeLater(() -> {
            if (passwordField.getPassword().length > 0 && loginButton.isEnabled()) {
                loginButton.requestFocusInWindow();
            } else if (usernameField.getText() != null && !usernameField.getText().isBlank()) {
                passwordField.requestFocusInWindow();
            } else {
                usernameField.requestFocusInWindow();
            }
        });
    }

    private void persistRememberPreference(String username, char[] passwordChars) {
        // Either all three keys are written, or clearRememberedCredentials resets them. In both
        // cases saveProperties runs, so unchecking the box before a successful sign-in erases what
        // was stored.
        if (rememberCredentialsCheckBox.isSelected()) {
            Config.setValue(CFG_REMEMBER_ENABLED, "true");
            Config.setValue(CFG_REMEMBER_USERNAME, username != null ? username.trim() : "");
            // The callers invoke this inside their try block, before the finally clause zeroes the
            // array, so the stored string is built from the real characters.
            Config.setValue(CFG_REMEMBER_PASSWORD, passwordChars != null ? new String(passwordChars) : "");
        } else {
            clearRememberedCredentials();
        }
        Config.saveProperties();
    }

    /**
     * Only changes the values in memory; persistRememberPreference saves them to disk afterwards.
     */
    private void clearRememberedCredentials() {
        Config.setValue(CFG_REMEMBER_ENABLED, "false");
        Config.setValue(CFG_REMEMBER_USERNAME, "");
        Config.setValue(CFG_REMEMBER_PASSWORD, "");
    }

    private void setupEventListeners() {
        loginButton.addActionListener(e -> handleLogin());
        registerButton.addActionListener(e -> handleRegistration());
        forgotButton.addActionListener(e -> handleForgotPassword());
        // Enter in the password field logs in when login is enabled. In first-admin mode it moves
        // focus to the confirm field. The last branch calls registration only when neither
        // applies.
        passwordField.addActionListener(e -> {
            if (loginButton.isEnabled()) {
                handleLogin();
            } else if (passwordConfirmField != null) {
                passwordConfirmField.requestFocusInWindow();
            } else {
                handleRegistration();
            }
        });
        // Enter in the confirm field submits the first-admin registration.
        if (passwordConfirmField != null) passwordConfirmField.addActionListener(e -> handleRegistration());
    }
    
    private void handleLogin() {
        String username = usernameField.getText();
        // Each getPassword call returns its own array, and the finally block zeroes this one on
        // every exit path.
        char[] passwordChars = passwordField.getPassword();
        
        try {
            String password = new String(passwordChars);
            
            // Enhanced input validation with sanitization
            InputValidator.ValidationResult usernameResult = InputValidator.validateUsername(username);
            // The username is validated before the password. Each failure shows its message, moves
            // focus to the offending field and keeps the dialog open.
            if (!usernameResult.isValid()) {
                showError(usernameResult.getErrorMessage());
                usernameField.requestFocus();
                return;
            }
            
            InputValidator.ValidationResult passwordResult = InputValidator.validatePassword(password);
            if (!passwordResult.isValid()) {
                showError(passwordResult.getErrorMessage());
                passwordField.requestFocus();
                return;
            }
            
            // Sanitize inputs
            username = InputValidator.sanitizeString(username);
        
            // Anmeldeversuch
            if (userManager.authenticate(username, password)) {
                // Credentials are saved and the flag is set before dispose, so requireLoginOrExit
                // sees the result once setVisible returns.
                persistRememberPreference(username, passwordChars);
                authenticated = true;
                logger.logInfo("Benutzer erfolgreich angemeldet: " + maskUsername(username));
                dispose();
            } else {
                logger.logWarning("Fehlgeschlagener Anmeldeversuch für Benutzer: " + maskUsername(username));
                // A failed attempt keeps the dialog open for another try; only a masked username
                // is logged.
                showError("Ungültige Anmeldedaten.");
            }
        } finally {
            // Clear password arrays for security
            Arrays.fill(passwordChars, '\0');
        }
    }
    
    private void handleRegistration() {
        // First-run only: explicit creation of first admin user
        if (userManager.getUserCount() > 0) {
            showError("Neue Benutzer werden in der Benutzerverwaltung angelegt.");
            return;
        }

        String username = usernameField.getText();
        char[] passwordChars = passwordField.getPassword();
        // An empty array when there is no confirm field keeps the zeroing in the finally block
        // valid. It also makes the match check fail for any non-empty password.
        char[] confirmChars = passwordConfirmField != null ? passwordConfirmField.getPassword() : new char[0];
        
        try {
            String password = new String(passwordChars);
            String confirm = new String(confirmChars);
            
            // Enhanced input validation for registration
            InputValidator.ValidationResult usernameResult = InputValidator.validateUsername(username);
            if (!usernameResult.isValid()) {
                showError(usernameResult.getErrorMessage());
                usernameField.requestFocus();
                return;
            }
            
            InputValidator.ValidationResult passwordResult = InputValidator.validatePassword(password);
            if (!passwordResult.isValid()) {
                showError(passwordResult.getErrorMessage());
                passwordField.requestFocus();
                return;
            }
            
            // Checked after both validations, so a mismatch is reported only for a valid username
            // and password.
            if (!password.equals(confirm)) {
                showError("Passwörter stimmen nicht überein.");
                if (passwordConfirmField != null) passwordConfirmField.requestFocus();
                return;
            }
            
            // Sanitize inputs
            username = InputValidator.sanitizeString(username);
        
            // Directly authenticate the newly created user for immediate access
            if (userManager.createUser(username, password) && userManager.authenticate(username, password)) {
                persistRememberPreference(username, passwordChars);
                logger.logInfo("Erster Administrator registriert: " + maskUsername(username));
                showMessage("Administrator angelegt und angemeldet.", "Erfolg");
                authenticated = true;
                dispose();
            } else {
                logger.logWarning("Registrierung fehlgeschlagen für Benutzer: " + maskUsername(username));
                showError("Anlegen fehlgeschlagen. Der Benutzername existiert möglicherweise bereits.");
            }
        } finally {
            // Clear password arrays for security
            Arrays.fill(passwordChars, '\0');
            Arrays.fill(confirmChars, '\0');
        }
    }

    private void handleForgotPassword() {
        // Step 1: ask for username/email
        JPanel requestPanel = new JPanel(new BorderLayout(8, 8));
        JLabel prompt = new JLabel("<html>Login-Name oder E-Mail eingeben.<br>Bei vorhandenem Konto und konfiguriertem E-Mail-Versand erhalten Sie einen Code.</html>");
        // The identifier field is prefilled with whatever is currently typed in the username
        // field.
        JTextField identifierField = new JTextField(usernameField.getText(), 24);
        requestPanel.add(prompt, BorderLayout.NORTH);
        requestPanel.add(identifierField, BorderLayout.CENTER);

        int requestResult = JOptionPane.showConfirmDialog(
                UIUtils.dialogParent(this), requestPanel, "Passwort vergessen", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
        // Cancel or closing the first prompt aborts the whole flow with no service call.
        if (requestResult != JOptionPane.OK_OPTION) {
            return;
        }

        String identifier = identifierField.getText() != null ? identifierField.getText().trim() : "";
        // The service's user message is shown whatever the outcome, and the code-entry step
        // follows even if no code was sent.
        PasswordResetService.RequestResult request = PasswordResetService.getInstance().requestReset(identifier);
        showMessage(request.userMessage, "Passwort vergessen");

        // Step 2: collect code + new password (always shown so users can retry code entry if arrived)
        JPanel completePanel = new JPanel(new GridBagLayout());
        GridBagConstraints gc = new GridBagConstraints();
        gc.insets = new Insets(4, 4, 4, 4);
        gc.fill = GridBagConstraints.HORIZONTAL;
        gc.gridx = 0; gc.gridy = 0;
        completePanel.add(new JLabel("Login / E-Mail:"), gc);
        gc.gridx = 1;
        // The identifier is carried over from step one but stays editable, so the user can correct
        // it before submitting.
        JTextField resetIdentifierField = new JTextField(identifier, 20);
        completePanel.add(resetIdentifierField, gc);

        gc.gridx = 0; gc.gridy = 1;
        completePanel.add(new JLabel("Code aus E-Mail:"), gc);
        gc.gridx = 1;
        JTextField codeField = new JTextField(20);
        completePanel.add(codeField, gc);

        gc.gridx = 0; gc.gridy = 2;
        completePanel.add(new JLabel("Neues Passwort:"), gc);
        gc.gridx = 1;
        JPasswordField newPasswordField = new JPasswordField(20);
        completePanel.add(newPasswordField, gc);

        gc.gridx = 0; gc.gridy = 3;
        completePanel.add(new JLabel("Passwort bestätigen:"), gc);
        gc.gridx = 1;
        JPasswordField confirmField = new JPasswordField(20);
        completePanel.add(confirmField, gc);

        int completeResult = JOptionPane.showConfirmDialog(
                UIUtils.dialogParent(this), completePanel, "Neues Passwort setzen", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
        if (completeResult != JOptionPane.OK_OPTION) {
            Arrays.fill(newPasswordField.getPassword(), '\0');
            Arrays.fill(confirmField.getPassword(), '\0');
            return;
        }

        char[] pw1 = newPasswordField.getPassword();
        char[] pw2 = confirmField.getPassword();
        try {
            String p1 = new String(pw1);
            String p2 = new String(pw2);
            // Unlike registration, the match check runs before password validation here.
            if (!p1.equals(p2)) {
                showError("Passwörter stimmen nicht überein.");
                return;
            }
            InputValidator.ValidationResult validation = InputValidator.validatePassword(p1);
            if (!validation.isValid()) {
                showError(validation.getErrorMessage());
                return;
            }

            // The identifier and code are passed exactly as typed, without trimming; only the new
            // password has been validated.
            PasswordResetService.RequestResult finish = PasswordResetService.getInstance()
                    .completeReset(resetIdentifierField.getText(), codeField.getText(), p1);
            // The accepted flag chooses between an information dialog and an error dialog. Neither
            // outcome signs the user in; they still have to log in.
            if (finish.accepted) {
                showMessage(finish.userMessage, "Erfolg");
            } else {
                showError(finish.userMessage);
            }
        } finally {
            Arrays.fill(pw1, '\0');
            Arrays.fill(pw2, '\0');
        }
    }
    
    /**
     * Helper method to mask usernames for secure logging
     */
    private String maskUsername(String username) {
        // Null or names of two characters or fewer collapse to three asterisks, so short names
        // reveal nothing.
        if (username == null || username.length() <= 2) {
            return "***";
        }
        // Keeps the first and last character and stars the rest: admin becomes a***n, and abc
        // becomes a*c.
        return username.charAt(0) + "*".repeat(username.length() - 2) + username.charAt(username.length() - 1);
    }
    
    private void showError(String message) {
        // Modal; it blocks the calling handler until the user dismisses it, then the handler
        // continues with its focus or return step.
        JOptionPane.showMessageDialog(UIUtils.dialogParent(this), message, "Fehler", JOptionPane.ERROR_MESSAGE);
    }
    
    private void showMessage(String message, String title) {
        JOptionPane.showMessageDialog(UIUtils.dialogParent(this), message, title, JOptionPane.INFORMATION_MESSAGE);
    }
    
    public boolean isAuthenticated() {
        // Stays false after a cancel, a window close or failed attempts, which requireLoginOrExit
        // treats as a reason to exit.
        return authenticated;
    }
}
