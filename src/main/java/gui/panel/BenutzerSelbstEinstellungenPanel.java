/*
 * Lets the logged-in user view their own account and change name, phone, e-mail and password. If
 * no one is logged in, or the user holds BENUTZERVERWALTUNG, the constructor shows only a message
 * and a back button. Otherwise buildUi creates the form and loadCurrent fills it from
 * userManager.getCurrentAccount(). The two footer actions check the input, call updateOwnProfile
 * or changePassword for the current login, and report the outcome in dialogs. The field widgets
 * exist only after buildUi, so loadCurrent and both save handlers depend on it having run.
 */
package gui.panel;

import core.AccessControl;
import core.AccessDeniedException;
import core.Config;
import core.UserManager;
import core.UserPermission;

import gui.MainFrameAdmin;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Arrays;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

import model.UserAccount;

import util.AdminPanelUtils;
import util.ConfigGUIUtils;
import util.LogManager;

/**
 * Benutzer profil und Passwort fuer die aktuell angemeldete Session (<code>UserManager.getCurrentUser()</code>).
 * Nicht anzeigbar fuer Personen mit <code>BENUTZERVERWALTUNG</code>, da
 * diese regulaer in der Benutzerverwaltung arbeiten.
 */
public class BenutzerSelbstEinstellungenPanel extends JPanel {

    private static final LogManager logger = LogManager.getInstance();

    private final MainFrameAdmin parent;
    private final UserManager userManager = UserManager.getInstance();

    /**
     * Only the first name, last name, phone and e-mail fields are editable; the others are set
     * read-only in buildUi and only display account data.
     */
    private JTextField tfLogin;
    private JTextField tfVorname;
    private JTextField tfNachname;
    private JTextField tfTelefon;
    private JTextField tfEmail;
    private JTextField tfAbteilung;
    private JTextField tfPersonalnummer;
    private JTextField tfRolle;
    private JTextField tfVorgesetzter;
    private JTextField tfRechte;
    private JCheckBox cbAktiv;
    private JComboBox<String> cbSprache;

    /**
     * Current password, new password and its confirmation, read as char arrays by aendernPasswort.
     */
    private JPasswordField pfAlt;
    private JPasswordField pfNeu;
    private JPasswordField pfNeu2;

    public BenutzerSelbstEinstellungenPanel(MainFrameAdmin parent) {
        this.parent = parent;
        setLayout(new BorderLayout());
        setBackground(Color.WHITE);

        // These early returns skip buildUi, so none of the form fields are created in these two
        // cases.
        if (!AccessControl.isAuthenticated()) {
            add(new JLabel("Nicht angemeldet.", SwingConstants.CENTER), BorderLayout.CENTER);
            add(AdminPanelUtils.createFooter(
                    AdminPanelUtils.createConfigFooterButton("Zurück", e -> parent.zeigeAdminPanel())
            ), BorderLayout.SOUTH);
            return;
        }
        if (AccessControl.hasPermission(UserPermission.BENUTZERVERWALTUNG)) {
            add(new JLabel("Bitte nutzen Sie die Benutzerverwaltung unter Konfiguration.", SwingConstants.CENTER), BorderLayout.CENTER);
            add(AdminPanelUtils.createFooter(
                    AdminPanelUtils.createConfigFooterButton("Zurück", e -> parent.zeigeAdminPanel())
            ), BorderLayout.SOUTH);
            return;
        }

        buildUi();
        loadCurrent();
    }

    private void buildUi() {
        JLabel title = new JLabel("Meine Einstellungen");
        title.setFont(Config.getAppFont().deriveFont(Font.BOLD, 18f));
        title.setBorder(BorderFactory.createEmptyBorder(16, 20, 8, 20));
        add(title, BorderLayout.NORTH);

        JPanel form = new JPanel(new GridBagLayout());
        form.setBackground(Color.WHITE);
        form.setBorder(BorderFactory.createEmptyBorder(8, 20, 16, 20));

        // A single constraints object is shared by all helpers; each addLabeled call advances
        // gridy, so call order sets the row order.
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.insets = new Insets(4, 6, 4, 6);
        gbc.anchor = GridBagConstraints.WEST;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.gridx = 0;
        gbc.gridy = 0;

        tfLogin = addReadOnlyField(form, gbc, "Login-Name");
        tfVorname = addEditableField(form, gbc, "Vorname");
        tfNachname = addEditableField(form, gbc, "Nachname");
        tfTelefon = addEditableField(form, gbc, "Telefon");
        tfEmail = addEditableField(form, gbc, "E-Mail");

        tfAbteilung = addReadOnlyField(form, gbc, "Abteilung (optional)");
        tfPersonalnummer = addReadOnlyField(form, gbc, "Personalnummer (optional)");
        tfRolle = addReadOnlyField(form, gbc, "Rolle");
        tfVorgesetzter = addReadOnlyField(form, gbc, "Vorgesetzter (optional)");
        tfRechte = addReadOnlyField(form, gbc, "Rechte");

        // Disabled: account status is display-only here.
        cbAktiv = new JCheckBox("Konto aktiv");
        cbAktiv.setBackground(Color.WHITE);
        cbAktiv.setEnabled(false);
        addLabeled(form, gbc, "Status", cbAktiv);

        // Only "de" is offered, and for an uneditable JComboBox setSelectedItem ignores values not
        // in the list, so any other stored language leaves "de" selected.
        cbSprache = new JComboBox<>(new String[]{"de"});
        cbSprache.setSelectedItem("de");
        cbSprache.setEnabled(false);
        cbSprache.setToolTipText("Weitere Sprachen folgen – derzeit fest Deutsch.");
        addLabeled(form, gbc, "Standard-Sprache", cbSprache);

        JLabel pwTitle = new JLabel("Passwort ändern");
        pwTitle.setFont(Config.getAppFont().deriveFont(Font.BOLD, 14f));
        // The section heading spans both columns; gridwidth is reset and gridy advanced so the
        // next row starts normally.
        gbc.gridx = 0;
        gbc.gridwidth = 2;
        form.add(pwTitle, gbc);
        gbc.gridwidth = 1;
        gbc.gridy++;

        pfAlt = new JPasswordField();
        ConfigGUIUtils.applyConfigInputSize(pfAlt);
        addLabeled(form, gbc, "Aktuelles Passwort", pfAlt);

        pfNeu = new JPasswordField();
        ConfigGUIUtils.applyConfigInputSize(pfNeu);
        addLabeled(form, gbc, "Neues Passwort", pfNeu);

        pfNeu2 = new JPasswordField();
        ConfigGUIUtils.applyConfigInputSize(pfNeu2);
        addLabeled(form, gbc, "Neues Passwort bestätigen", pfNeu2);

        // Placing the form at NORTH keeps it at its preferred height at the top instead of
        // stretching it over the viewport.
        JPanel wrap = new JPanel(new BorderLayout());
        wrap.setBackground(Color.WHITE);
        wrap.add(form, BorderLayout.NORTH);
        JScrollPane scroll = new JScrollPane(wrap);
        scroll.setBorder(null);
        scroll.getViewport().setBackground(Color.WHITE);
        add(scroll, BorderLayout.CENTER);

        JButton btnProfil = AdminPanelUtils.createConfigFooterButton("Profil speichern", e -> speichernProfil());
        JButton btnPw = AdminPanelUtils.createConfigFooterButton("Passwort ändern", e -> aendernPasswort());
        add(AdminPanelUtils.createFooter(
                btnProfil,
                btnPw,
                AdminPanelUtils.createConfigFooterButton("Zurück", e -> parent.zeigeAdminPanel())
        ), BorderLayout.SOUTH);
    }

    /**
     * Creates a text field with the configured input size and adds it as a new labeled row.
     */
    private JTextField addEditableField(JPanel form, GridBagConstraints gbc, String label) {
        JTextField tf = new JTextField();
        ConfigGUIUtils.applyConfigInputSize(tf);
        addLabeled(form, gbc, label, tf);
        return tf;
    }

    /**
     * Same as an editable field, but not editable and drawn on a light gray background.
     */
    private JTextField addReadOnlyField(JPanel form, GridBagConstraints gbc, String label) {
        JTextField tf = addEditableField(form, gbc, label);
        tf.setEditable(false);
        tf.setBackground(new Color(245, 245, 245));
        return tf;
    }

    /**
     * Label goes in column 0 with no weight and no fill; the field goes in column 1 with weight 1
     * and horizontal fill. gridx is then reset and gridy advanced, so each call fills exactly one
     * row.
     */
    private void addLabeled(JPanel form, GridBagConstraints gbc, String label, JComponent field) {
        JLabel l = ConfigGUIUtils.createConfigEntryLabel(label);
        gbc.gridx = 0;
        gbc.weightx = 0;
        gbc.fill = GridBagConstraints.NONE;
        form.add(l, gbc);
        gbc.gridx = 1;
        gbc.weightx = 1;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        form.add(field, gbc);
        gbc.gridx = 0;
        gbc.gridy++;
    }

    /**
     * With no current account the method returns early, so the fields keep their current contents,
     * which are empty on first load.
     */
    private void loadCurrent() {
        UserAccount a = userManager.getCurrentAccount();
        if (a == null) {
            return;
        }
        tfLogin.setText(nullToEmpty(a.getLoginName()));
        tfVorname.setText(nullToEmpty(a.getVorname()));
        tfNachname.setText(nullToEmpty(a.getNachname()));
        tfTelefon.setText(nullToEmpty(a.getTelefon()));
        tfEmail.setText(nullToEmpty(a.getEmail()));
        tfAbteilung.setText(nullToEmpty(a.getAbteilung()));
        tfPersonalnummer.setText(nullToEmpty(a.getPersonalnummer()));
        tfRolle.setText(a.getRole() != null ? a.getRole().getDisplayName() : "");
        // A blank or missing supervisor login leaves the field empty instead of calling
        // formatUserDisplay.
        if (a.getVorgesetzterLogin() != null && !a.getVorgesetzterLogin().isBlank()) {
            tfVorgesetzter.setText(userManager.formatUserDisplay(a.getVorgesetzterLogin()));
        } else {
            tfVorgesetzter.setText("");
        }
        // Permission display names are sorted and joined with ", ", so {"B", "A"} becomes "A, B".
        // An empty set shows "—".
        tfRechte.setText(
                a.getEffectivePermissions().stream()
                        .map(UserPermission::getDisplayName)
                        .sorted()
                        .reduce((x, y) -> x + ", " + y)
                        .orElse("—")
        );
        cbAktiv.setSelected(a.isActive());
        cbSprache.setSelectedItem(a.getDefaultLanguage() != null ? a.getDefaultLanguage() : "de");
    }

    /**
     * Trims the four editable fields, so input that is only whitespace counts as empty. All four
     * are required. Only the login name and these four values are sent, inside a new UserAccount.
     */
    private void speichernProfil() {
        try {
            String vorname = tfVorname.getText().trim();
            String nachname = tfNachname.getText().trim();
            String telefon = tfTelefon.getText().trim();
            String email = tfEmail.getText().trim();
            if (vorname.isEmpty() || nachname.isEmpty() || telefon.isEmpty() || email.isEmpty()) {
                warn("Vorname, Nachname, Telefon und E-Mail sind Pflicht.");
                return;
            }
            UserAccount partial = new UserAccount();
            // The login comes from the session, not from tfLogin, so only the signed-in user's own
            // profile is addressed.
            partial.setLoginName(userManager.getCurrentUser());
            partial.setVorname(vorname);
            partial.setNachname(nachname);
            partial.setTelefon(telefon);
            partial.setEmail(email);
            if (!userManager.updateOwnProfile(partial)) {
                warn("Profil konnte nicht gespeichert werden.");
                return;
            }
            // Reloads the form so it shows the values as stored after the update.
            loadCurrent();
            JOptionPane.showMessageDialog(this, "Profil gespeichert.", "Meine Einstellungen", JOptionPane.INFORMATION_MESSAGE);
        } catch (AccessDeniedException ex) {
            warn(ex.getMessage());
        } catch (Exception ex) {
            logger.logError("Self-Service Profil speichern fehlgeschlagen", ex);
            warn("Fehler: " + ex.getMessage());
        }
    }

    /**
     * Checks in order: both passwords present, new password matches its confirmation,
     * Config.isStrongPassword, and only then changePassword. The char arrays are read before the
     * try block so the finally block can overwrite them on every path.
     */
    private void aendernPasswort() {
        char[] alt = pfAlt.getPassword();
        char[] neu = pfNeu.getPassword();
        char[] neu2 = pfNeu2.getPassword();
        try {
            String oldPw = new String(alt);
            String newPw = new String(neu);
            String newPw2 = new String(neu2);
            // An empty confirmation is not caught here, but it then fails the equality check
            // below.
            if (oldPw.isEmpty() || newPw.isEmpty()) {
                warn("Aktuelles und neues Passwort eingeben.");
                return;
            }
            if (!newPw.equals(newPw2)) {
                warn("Neues Passwort und Bestätigung stimmen nicht überein.");
                return;
            }
            if (!Config.isStrongPassword(newPw)) {
                warn("Passwort zu schwach (min. 8 Zeichen, Groß-/Kleinbuchstabe, Zahl, Sonderzeichen).");
                return;
            }
            String login = userManager.getCurrentUser();
            if (!userManager.changePassword(login, oldPw, newPw)) {
                warn("Passwortänderung fehlgeschlagen (aktuelles Passwort falsch?).");
                return;
            }
            // The fields are cleared only on success; after a failed attempt they keep what was
            // typed.
            pfAlt.setText("");
            pfNeu.setText("");
            pfNeu2.setText("");
            JOptionPane.showMessageDialog(this, "Passwort geändert.", "Meine Einstellungen", JOptionPane.INFORMATION_MESSAGE);
        } catch (AccessDeniedException ex) {
            warn(ex.getMessage());
        } catch (Exception ex) {
            logger.logError("Self-Service Passwort ändern fehlgeschlagen", ex);
            warn("Fehler: " + ex.getMessage());
        } finally {
            // Overwrites the arrays taken from the password fields with '\0', whichever way the
            // method ends.
            Arrays.fill(alt, '\0');
            Arrays.fill(neu, '\0');
            Arrays.fill(neu2, '\0');
        }
    }

    private void warn(String text) {
        JOptionPane.showMessageDialog(this, text, "Meine Einstellungen", JOptionPane.WARNING_MESSAGE);
    }

    private static String nullToEmpty(String s) {
        return s != null ? s : "";
    }
}
