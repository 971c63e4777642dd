/*
 * A Swing admin panel for creating, editing and deleting user accounts: a sorted table on the left
 * feeds a form on the right, and footer buttons call the create, save, delete and back actions.
 * Selecting a row loads that account into the form, "Neu" resets the form to create mode, and
 * saving validates the form, writes through UserManager, then reloads the table and reselects the
 * login. Two fields hold the shared state: selectedLogin (null means create mode) and loadingForm,
 * which mutes the role listener while code fills the form. The permission checkboxes are kept in
 * step with the selected role, and the last active administrator cannot be demoted or deactivated.
 */
package gui.panel;

import core.AccessControl;
import core.AccessDeniedException;
import core.Config;
import core.UserManager;
import core.UserPermission;
import core.UserRole;

import gui.MainFrameAdmin;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.table.DefaultTableModel;

import model.UserAccount;

import util.AdminPanelUtils;
import util.ConfigGUIUtils;
import util.LogManager;

/**
 * CRUD für Benutzerkonten (Stammdaten, Rollen, Module, Vorgesetzter).
 */
public class BenutzerVerwaltungPanel extends JPanel {

    /**
     * Shared logger; here it only records unexpected exceptions from speichern.
     */
    private static final LogManager logger = LogManager.getInstance();
    /**
     * Shown in place of the permission grid when the role is Administrator, because administrators
     * cannot be limited through extra rights.
     */
    private static final String ADMIN_HINT_DEFAULT =
            "<html>Administratoren verfügen über alle Rechte und Module. "
                    + "Eine Einschränkung über Zusatzrechte ist nicht möglich.</html>";
    /**
     * Replaces the default hint while the loaded account is the last active administrator;
     * applySoleAdminRoleLock switches between the two texts.
     */
    private static final String ADMIN_HINT_SOLE =
            "<html>Administratoren verfügen über alle Rechte und Module. "
                    + "Eine Einschränkung über Zusatzrechte ist nicht möglich.<br>"
                    + "Dieser Benutzer ist der einzige bzw. letzte Administrator; "
                    + "Rolle und Aktiv-Status können daher nicht geändert werden.</html>";

    /**
     * Used only by the two "Zurück" buttons, which return to the config panel.
     */
    private final MainFrameAdmin parent;
    private final UserManager userManager = UserManager.getInstance();

    /**
     * Rows hold login, display name, role display name and "ja"/"nein"; onSelection and
     * selectLoginInTable read the login back from column 0.
     */
    private DefaultTableModel tableModel;
    private JTable table;
    private JTextField tfVorname;
    private JTextField tfNachname;
    private JTextField tfLogin;
    private JTextField tfTelefon;
    private JTextField tfEmail;
    private JTextField tfAbteilung;
    private JTextField tfPersonalnummer;
    private JComboBox<UserRole> cbRolle;
    private JComboBox<UserAccount> cbVorgesetzter;
    private JComboBox<String> cbSprache;
    private JCheckBox cbAktiv;
    private JPanel permissionsPanel;
    private JLabel adminRightsHint;
    /**
     * One checkbox per UserPermission, filled in enum order in buildFormScroll; EnumMap iterates
     * in that order, and every role/permission sync loop walks this map.
     */
    private final Map<UserPermission, JCheckBox> permissionBoxes = new EnumMap<>(UserPermission.class);
    /**
     * When editing, an empty password field leaves the stored password unchanged; when creating,
     * both fields must match and must not be empty.
     */
    private JPasswordField pfPasswort;
    private JPasswordField pfPasswort2;

    /**
     * True while loadAccount or clearFormForCreate fill the form, so the cbRolle listener does not
     * overwrite the loaded checkbox state with the role template.
     */
    private boolean loadingForm;
    /**
     * Login of the account shown in the form, or null in create mode; it decides create versus
     * update in speichern, keeps the account out of its own supervisor list and drives the
     * last-admin lock.
     */
    private String selectedLogin;

    public BenutzerVerwaltungPanel(MainFrameAdmin parent) {
        this.parent = parent;
        setLayout(new BorderLayout());
        setBackground(Color.WHITE);

        // Permission is checked once, at construction; without it only a message and a back footer
        // are built, so the form fields stay null and no table exists.
        if (!AccessControl.hasPermission(UserPermission.BENUTZERVERWALTUNG)) {
            add(new JLabel("Keine Berechtigung für die Benutzerverwaltung.", JLabel.CENTER), BorderLayout.CENTER);
            add(AdminPanelUtils.createFooter(
                    AdminPanelUtils.createConfigFooterButton("Zurück", e -> parent.zeigeConfigPanel())),
                    BorderLayout.SOUTH);
            return;
        }

        // buildUi must run first because reloadTable uses tableModel and cbVorgesetzter, which
        // buildUi creates.
        buildUi();
        reloadTable();
    }

    private void buildUi() {
        JLabel title = new JLabel("Benutzerverwaltung");
        title.setFont(Config.getAppFont().deriveFont(Font.BOLD, 18f));
        title.setBorder(BorderFactory.createEmptyBorder(16, 20, 8, 20));
        add(title, BorderLayout.NORTH);

        JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
        // The left list gets 38 % of any extra width when the split pane is resized.
        split.setResizeWeight(0.38);
        split.setBorder(null);
        split.setLeftComponent(buildListPanel());
        split.setRightComponent(buildFormScroll());
        add(split, BorderLayout.CENTER);

        JButton btnNeu = AdminPanelUtils.createConfigFooterButton("Neu", e -> clearFormForCreate());
        JButton btnSpeichern = AdminPanelUtils.createConfigFooterButton("Speichern", e -> speichern());
        JButton btnLoeschen = AdminPanelUtils.createConfigFooterButton("Löschen", e -> loeschen());
        JButton btnZurueck = AdminPanelUtils.createConfigFooterButton("Zurück", e -> parent.zeigeConfigPanel());

        // The footer order (Neu, Löschen, Speichern, Zurück) differs from the order the buttons
        // are created in.
        add(AdminPanelUtils.createFooter(btnNeu, btnLoeschen, btnSpeichern, btnZurueck), BorderLayout.SOUTH);
    }

    private JComponent buildListPanel() {
        // Cells are read-only, so all edits go through the form and the login in column 0 cannot
        // drift from the stored account.
        tableModel = new DefaultTableModel(new String[]{"Login", "Name", "Rolle", "Aktiv"}, 0) {
            @Override
            public boolean isCellEditable(int row, int column) {
                return false;
            }
        };
        table = new JTable(tableModel);
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        table.setFont(Config.getAppFont().deriveFont(Font.PLAIN, 13f));
        // Single selection plus this listener means clicking a row loads exactly one account into
        // the form.
        table.getSelectionModel().addListSelectionListener(this::onSelection);
        JScrollPane scroll = new JScrollPane(table);
        scroll.setBorder(BorderFactory.createEmptyBorder(8, 16, 8, 8));
        return scroll;
    }

    private JComponent buildFormScroll() {
        JPanel form = new JPanel(new GridBagLayout());
        form.setBackground(Color.WHITE);
        form.setBorder(BorderFactory.createEmptyBorder(8, 8, 16, 20));

        // One GridBagConstraints object is shared by every row helper; each call advances gridy,
        // so the order of the calls below is the row order of the form.
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.insets = new Insets(4, 6, 4, 6);
        gbc.anchor = GridBagConstraints.WEST;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.gridx = 0;
        gbc.gridy = 0;

        tfVorname = addField(form, gbc, "Vorname");
        tfNachname = addField(form, gbc, "Nachname");
        tfLogin = addField(form, gbc, "Login-Name");
        tfTelefon = addField(form, gbc, "Telefon");
        tfEmail = addField(form, gbc, "E-Mail");
        tfAbteilung = addField(form, gbc, "Abteilung (optional)");
        tfPersonalnummer = addField(form, gbc, "Personalnummer (optional)");

        cbRolle = new JComboBox<>(UserRole.values());
        // The renderer shows the role's display name instead of the enum constant name.
        cbRolle.setRenderer(new DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(JList<?> list, Object value, int index,
                                                          boolean isSelected, boolean cellHasFocus) {
                super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                if (value instanceof UserRole) {
                    setText(((UserRole) value).getDisplayName());
                }
                return this;
            }
        });
        // Only user changes apply the role's default permissions; programmatic selections made
        // while loadingForm is true leave the checkboxes alone.
        cbRolle.addActionListener(e -> {
            if (!loadingForm) {
                applyRolePermissionTemplate();
            }
        });
        addLabeled(form, gbc, "Rolle", cbRolle);

        cbVorgesetzter = new JComboBox<>();
        // The null entry at index 0 renders as empty text and stands for "no supervisor".
        cbVorgesetzter.setRenderer(new DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(JList<?> list, Object value, int index,
                                                          boolean isSelected, boolean cellHasFocus) {
                super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                if (value instanceof UserAccount) {
                    setText(((UserAccount) value).getDisplayWithLogin());
                } else {
                    setText("");
                }
                return this;
            }
        });
        addLabeled(form, gbc, "Vorgesetzter (optional)", cbVorgesetzter);

        // With "de" as the only entry and the combo disabled and not editable, loadAccount cannot
        // select another language, so fillAccount stores "de".
        cbSprache = new JComboBox<>(new String[]{"de"});
        cbSprache.setRenderer(new DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(JList<?> list, Object value, int index,
                                                          boolean isSelected, boolean cellHasFocus) {
                super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                if ("de".equals(value)) {
                    setText("Deutsch (de)");
                }
                return this;
            }
        });
        cbSprache.setSelectedItem("de");
        cbSprache.setEnabled(false);
        cbSprache.setToolTipText("Weitere Sprachen folgen – derzeit fest Deutsch.");
        addLabeled(form, gbc, "Standard-Sprache", cbSprache);

        cbAktiv = new JCheckBox("Konto aktiv");
        cbAktiv.setBackground(Color.WHITE);
        addLabeled(form, gbc, "Status", cbAktiv);

        pfPasswort = new JPasswordField();
        ConfigGUIUtils.applyConfigInputSize(pfPasswort);
        addLabeled(form, gbc, "Passwort (neu)", pfPasswort);
        pfPasswort2 = new JPasswordField();
        ConfigGUIUtils.applyConfigInputSize(pfPasswort2);
        addLabeled(form, gbc, "Passwort bestätigen", pfPasswort2);

        // Spans both columns and stays hidden until refreshPermissionUi sees the Administrator
        // role.
        adminRightsHint = new JLabel(ADMIN_HINT_DEFAULT);
        adminRightsHint.setVisible(false);
        gbc.gridx = 0;
        gbc.gridwidth = 2;
        form.add(adminRightsHint, gbc);
        gbc.gridwidth = 1;
        gbc.gridy++;

        JLabel rightsTitle = new JLabel("Zusatzrechte / Module");
        rightsTitle.setFont(Config.getAppFont().deriveFont(Font.BOLD, 14f));
        gbc.gridx = 0;
        gbc.gridwidth = 2;
        form.add(rightsTitle, gbc);
        gbc.gridy++;

        // Zero rows with two columns lets GridLayout add as many rows as there are permissions.
        permissionsPanel = new JPanel(new GridLayout(0, 2, 8, 2));
        permissionsPanel.setBackground(Color.WHITE);
        for (UserPermission perm : UserPermission.values()) {
            JCheckBox box = new JCheckBox(perm.getDisplayName());
            box.setBackground(Color.WHITE);
            permissionBoxes.put(perm, box);
            permissionsPanel.add(box);
        }
        form.add(permissionsPanel, gbc);
        gbc.gridy++;

        // Placing the form at NORTH keeps it at its preferred height at the top of the viewport
        // instead of stretching it vertically.
        JPanel wrap = new JPanel(new BorderLayout());
        wrap.setBackground(Color.WHITE);
        wrap.add(form, BorderLayout.NORTH);

        JScrollPane scroll = new JScrollPane(wrap);
        scroll.setBorder(null);
        scroll.getViewport().setBackground(Color.WHITE);
        return scroll;
    }

    /**
     * Creates a text field with the common config input size and adds it as one labeled row.
     */
    private JTextField addField(JPanel form, GridBagConstraints gbc, String label) {
        JTextField tf = new JTextField();
        ConfigGUIUtils.applyConfigInputSize(tf);
        addLabeled(form, gbc, label, tf);
        return tf;
    }

    /**
     * Puts the label in column 0 with no stretch and the field in column 1, which takes the extra
     * width, then resets gridx and advances gridy so the next call fills the next row.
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

    private void reloadTable() {
        // Clears all rows before refilling, so repeated reloads never duplicate entries.
        tableModel.setRowCount(0);
        // Sorting a new ArrayList leaves the order of the manager's list untouched.
        List<UserAccount> accounts = new ArrayList<>(userManager.listAccounts());
        // Sorted by lowercase login, with a null login treated as "" and listed first; for example
        // "bauer", "Admin", "carl" become Admin, bauer, carl.
        accounts.sort(Comparator.comparing(a -> a.getLoginName() != null
                ? a.getLoginName().toLowerCase() : ""));
        for (UserAccount a : accounts) {
            tableModel.addRow(new Object[]{
                    a.getLoginName(),
                    a.getDisplayName(),
                    a.getRole() != null ? a.getRole().getDisplayName() : "",
                    a.isActive() ? "ja" : "nein"
            });
        }
        // The supervisor choices are rebuilt together with the table so both show the same set of
        // accounts.
        refillVorgesetzterCombo();
    }

    /**
     * Rebuilds the supervisor list as the empty entry followed by all accounts, sorted
     * case-insensitively by their display-with-login text, and restores the previous choice by
     * login.
     */
    private void refillVorgesetzterCombo() {
        String keep = selectedLogin;
        UserAccount prev = (UserAccount) cbVorgesetzter.getSelectedItem();
        // The old selection is remembered by login, not by object, because the rebuilt list holds
        // fresh account objects.
        String prevLogin = prev != null ? prev.getLoginName() : null;
        cbVorgesetzter.removeAllItems();
        cbVorgesetzter.addItem(null);
        List<UserAccount> accounts = new ArrayList<>(userManager.listAccounts());
        accounts.sort(Comparator.comparing(UserAccount::getDisplayWithLogin, String.CASE_INSENSITIVE_ORDER));
        for (UserAccount a : accounts) {
            // Skips the account being edited (case-insensitive match on selectedLogin), so it
            // cannot be chosen as its own supervisor.
            if (keep != null && keep.equalsIgnoreCase(a.getLoginName())) {
                continue;
            }
            cbVorgesetzter.addItem(a);
        }
        selectVorgesetzterByLogin(prevLogin);
    }

    /**
     * Matches logins case-insensitively, so "MMeier" selects the item with login "mmeier"; a null,
     * blank or unknown login selects the empty entry, and fillAccount then stores no supervisor.
     */
    private void selectVorgesetzterByLogin(String login) {
        if (login == null || login.isBlank()) {
            cbVorgesetzter.setSelectedItem(null);
            return;
        }
        for (int i = 0; i < cbVorgesetzter.getItemCount(); i++) {
            UserAccount item = cbVorgesetzter.getItemAt(i);
            if (item != null && login.equalsIgnoreCase(item.getLoginName())) {
                cbVorgesetzter.setSelectedIndex(i);
                return;
            }
        }
        cbVorgesetzter.setSelectedItem(null);
    }

    private void onSelection(ListSelectionEvent e) {
        // Ignores intermediate events while a selection is still changing, so each click loads the
        // account once.
        if (e.getValueIsAdjusting()) {
            return;
        }
        int row = table.getSelectedRow();
        // A cleared selection (for example from clearFormForCreate) arrives here with row -1 and
        // leaves the form as it is.
        if (row < 0) {
            return;
        }
        String login = String.valueOf(tableModel.getValueAt(row, 0));
        loadAccount(login);
    }

    /**
     * Puts the form into create mode: all fields empty, login editable, role MITARBEITER, account
     * active and no supervisor.
     */
    private void clearFormForCreate() {
        loadingForm = true;
        // selectedLogin is cleared before the supervisor list is rebuilt, so no account is left
        // out of it.
        selectedLogin = null;
        table.clearSelection();
        tfVorname.setText("");
        tfNachname.setText("");
        tfLogin.setText("");
        tfLogin.setEditable(true);
        tfTelefon.setText("");
        tfEmail.setText("");
        tfAbteilung.setText("");
        tfPersonalnummer.setText("");
        // Undoes any lock that applySoleAdminRoleLock left on the role and active controls from a
        // previously loaded account.
        cbRolle.setEnabled(true);
        cbAktiv.setEnabled(true);
        cbRolle.setToolTipText(null);
        cbAktiv.setToolTipText(null);
        adminRightsHint.setText(ADMIN_HINT_DEFAULT);
        cbRolle.setSelectedItem(UserRole.MITARBEITER);
        cbSprache.setSelectedItem("de");
        cbAktiv.setSelected(true);
        pfPasswort.setText("");
        pfPasswort2.setText("");
        for (JCheckBox box : permissionBoxes.values()) {
            box.setSelected(false);
        }
        refillVorgesetzterCombo();
        // Needed because refillVorgesetzterCombo restores the previous supervisor choice.
        selectVorgesetzterByLogin(null);
        loadingForm = false;
        // Runs after loadingForm is reset, so the default permissions of MITARBEITER are checked
        // and the grid is updated.
        applyRolePermissionTemplate();
    }

    private void loadAccount(String login) {
        UserAccount a = userManager.getAccount(login);
        // An unknown login leaves the form and selectedLogin unchanged.
        if (a == null) {
            return;
        }
        loadingForm = true;
        // Set before refillVorgesetzterCombo so the loaded account is excluded from its own
        // supervisor choices.
        selectedLogin = a.getLoginName();
        tfVorname.setText(nullToEmpty(a.getVorname()));
        tfNachname.setText(nullToEmpty(a.getNachname()));
        tfLogin.setText(nullToEmpty(a.getLoginName()));
        // The login cannot be edited for an existing account; updates are saved under
        // selectedLogin.
        tfLogin.setEditable(false);
        tfTelefon.setText(nullToEmpty(a.getTelefon()));
        tfEmail.setText(nullToEmpty(a.getEmail()));
        tfAbteilung.setText(nullToEmpty(a.getAbteilung()));
        tfPersonalnummer.setText(nullToEmpty(a.getPersonalnummer()));
        cbRolle.setSelectedItem(a.getRole() != null ? a.getRole() : UserRole.MITARBEITER);
        refillVorgesetzterCombo();
        selectVorgesetzterByLogin(a.getVorgesetzterLogin());
        cbSprache.setSelectedItem(a.getDefaultLanguage() != null ? a.getDefaultLanguage() : "de");
        cbAktiv.setSelected(a.isActive());
        pfPasswort.setText("");
        pfPasswort2.setText("");

        // Checkboxes reflect the account's effective permissions, not the role template, so
        // individually removed defaults or added extras appear as stored.
        EnumSet<UserPermission> effective = a.getEffectivePermissions();
        for (Map.Entry<UserPermission, JCheckBox> entry : permissionBoxes.entrySet()) {
            entry.getValue().setSelected(effective.contains(entry.getKey()));
        }
        loadingForm = false;
        // Called after loadingForm is reset; when the lock forces the Administrator role, that
        // selection reaches the role listener, which hides the grid for administrators.
        applySoleAdminRoleLock();
        // Only adjusts enablement, tooltips and forbidden boxes; it does not reapply role
        // defaults, so the loaded selection is kept.
        refreshPermissionUi();
    }

    /**
     * Letzter/einziger aktiver Administrator: Rolle Administrator fest, Aktiv fest.
     */
    private void applySoleAdminRoleLock() {
        // The lock applies only in edit mode and only when UserManager reports this login as the
        // last active administrator; the else branch clears tooltips and hint so a lock from an
        // earlier account does not carry over.
        boolean lock = selectedLogin != null
                && userManager.isLastActiveAdministrator(selectedLogin);
        cbRolle.setEnabled(!lock);
        cbAktiv.setEnabled(!lock);
        if (lock) {
            cbRolle.setSelectedItem(UserRole.ADMINISTRATOR);
            cbAktiv.setSelected(true);
            String tip = "Der letzte Administrator kann nicht degradiert oder deaktiviert werden.";
            cbRolle.setToolTipText(tip);
            cbAktiv.setToolTipText("Der letzte Administrator muss aktiv bleiben.");
            adminRightsHint.setText(ADMIN_HINT_SOLE);
        } else {
            cbRolle.setToolTipText(null);
            cbAktiv.setToolTipText(null);
            adminRightsHint.setText(ADMIN_HINT_DEFAULT);
        }
    }

    /**
     * Syncs the grid with the selected role without changing allowed selections: an administrator
     * sees the hint instead of the grid, and forbidden permissions are unchecked and disabled.
     */
    private void refreshPermissionUi() {
        UserRole role = (UserRole) cbRolle.getSelectedItem();
        boolean isAdmin = role == UserRole.ADMINISTRATOR;
        adminRightsHint.setVisible(isAdmin);
        permissionsPanel.setVisible(!isAdmin);

        for (Map.Entry<UserPermission, JCheckBox> entry : permissionBoxes.entrySet()) {
            UserPermission perm = entry.getKey();
            JCheckBox box = entry.getValue();
            // With a null role nothing counts as forbidden or default, so every box stays enabled
            // and has no tooltip.
            boolean forbidden = role != null && role.isPermissionForbidden(perm);
            boolean isDefault = role != null && role.defaultPermissions().contains(perm);

            if (forbidden) {
                box.setSelected(false);
            }
            // Boxes are disabled for administrators as well, even though the grid is also hidden
            // for them.
            box.setEnabled(!isAdmin && !forbidden);
            if (forbidden) {
                box.setToolTipText("Für diese Rolle nicht zuweisbar");
            } else if (isDefault) {
                box.setToolTipText("Rollen-Standard – kann abgewählt werden");
            } else {
                box.setToolTipText(null);
            }
        }
    }

    /**
     * Discards manual choices: each box is checked exactly when the permission is a role default
     * and not forbidden, then the grid state is refreshed.
     */
    private void applyRolePermissionTemplate() {
        UserRole role = (UserRole) cbRolle.getSelectedItem();
        for (Map.Entry<UserPermission, JCheckBox> entry : permissionBoxes.entrySet()) {
            UserPermission perm = entry.getKey();
            boolean forbidden = role != null && role.isPermissionForbidden(perm);
            boolean isDefault = role != null && role.defaultPermissions().contains(perm);
            entry.getValue().setSelected(!forbidden && isDefault);
        }
        refreshPermissionUi();
    }

    /**
     * Returns the checked, non-forbidden permissions; administrators and a null role get an empty
     * set because administrators already hold every right.
     */
    private EnumSet<UserPermission> collectGrants(UserRole role) {
        EnumSet<UserPermission> grants = EnumSet.noneOf(UserPermission.class);
        if (role == null || role == UserRole.ADMINISTRATOR) {
            return grants;
        }
        for (Map.Entry<UserPermission, JCheckBox> entry : permissionBoxes.entrySet()) {
            if (entry.getValue().isSelected() && !role.isPermissionForbidden(entry.getKey())) {
                grants.add(entry.getKey());
            }
        }
        return grants;
    }

    private void speichern() {
        try {
            // Permission is checked again at save time; a denial becomes an AccessDeniedException,
            // caught below and shown as a dialog.
            AccessControl.requirePermission(UserPermission.BENUTZERVERWALTUNG);
            String login = tfLogin.getText().trim();
            String vorname = tfVorname.getText().trim();
            String nachname = tfNachname.getText().trim();
            String telefon = tfTelefon.getText().trim();
            String email = tfEmail.getText().trim();
            // Department and personnel number are optional; the other five fields must not be
            // empty after trimming.
            if (login.isEmpty() || vorname.isEmpty() || nachname.isEmpty()
                    || telefon.isEmpty() || email.isEmpty()) {
                setStatus("Vorname, Nachname, Login, Telefon und E-Mail sind Pflicht.", true);
                return;
            }

            UserRole role = (UserRole) cbRolle.getSelectedItem();
            if (role == null) {
                role = UserRole.MITARBEITER;
            }
            // Repeats the UI lock before anything is written: demoting or deactivating the last
            // active administrator is refused and the control is set back.
            if (selectedLogin != null && userManager.isLastActiveAdministrator(selectedLogin)) {
                if (role != UserRole.ADMINISTRATOR) {
                    setStatus("Der letzte Administrator darf nicht degradiert werden.", true);
                    cbRolle.setSelectedItem(UserRole.ADMINISTRATOR);
                    return;
                }
                if (!cbAktiv.isSelected()) {
                    setStatus("Der letzte Administrator muss aktiv bleiben.", true);
                    cbAktiv.setSelected(true);
                    return;
                }
            }
            EnumSet<UserPermission> grants = collectGrants(role);
            // EnumSet.copyOf accepts an empty EnumSet, so beyond is valid even when no permissions
            // are granted; it holds grants that are not role defaults.
            EnumSet<UserPermission> beyond = EnumSet.copyOf(grants);
            beyond.removeAll(role.defaultPermissions());
            // Only MITARBEITER triggers the warning; for example, a granted permission outside the
            // MITARBEITER defaults leaves beyond non-empty, and choosing cancel aborts without
            // saving.
            if (!beyond.isEmpty() && role == UserRole.MITARBEITER) {
                int confirm = JOptionPane.showConfirmDialog(this,
                        "Achtung: Rechte außerhalb des Rollen-Standards.\n"
                                + "Erwägen Sie die Rolle Betriebsleiter.\n\nTrotzdem speichern?",
                        "Privilege-Creep-Hinweis",
                        JOptionPane.OK_CANCEL_OPTION,
                        JOptionPane.WARNING_MESSAGE);
                if (confirm != JOptionPane.OK_OPTION) {
                    return;
                }
            }

            // Create mode takes the login from the text field; edit mode reloads the stored
            // account by selectedLogin and overwrites its fields from the form.
            boolean isNew = selectedLogin == null;
            if (isNew) {
                String pw = new String(pfPasswort.getPassword());
                String pw2 = new String(pfPasswort2.getPassword());
                if (pw.isEmpty() || !pw.equals(pw2)) {
                    setStatus("Passwort fehlt oder stimmt nicht überein.", true);
                    return;
                }
                UserAccount account = new UserAccount();
                fillAccount(account, login, role, grants);
                // A false result is reported as a likely duplicate login.
                if (!userManager.createUser(account, pw)) {
                    setStatus("Anlegen fehlgeschlagen (Login bereits vorhanden?).", true);
                    return;
                }
                setStatus("Benutzer angelegt.", false);
            } else {
                UserAccount account = userManager.getAccount(selectedLogin);
                if (account == null) {
                    setStatus("Benutzer nicht gefunden.", true);
                    return;
                }
                fillAccount(account, selectedLogin, role, grants);
                if (!userManager.updateAccount(account)) {
                    setStatus("Speichern fehlgeschlagen (z. B. letzter Administrator).", true);
                    return;
                }
                String pw = new String(pfPasswort.getPassword());
                String pw2 = new String(pfPasswort2.getPassword());
                // An empty new password keeps the current password; a reset happens only after
                // updateAccount has succeeded.
                if (!pw.isEmpty()) {
                    if (!pw.equals(pw2)) {
                        setStatus("Passwort-Bestätigung stimmt nicht.", true);
                        return;
                    }
                    if (!userManager.adminResetPassword(selectedLogin, pw)) {
                        setStatus("Stammdaten gespeichert, Passwort-Reset fehlgeschlagen.", true);
                        reloadTable();
                        return;
                    }
                }
                setStatus("Benutzer gespeichert.", false);
            }
            // After success the table and supervisor list are rebuilt, the saved account is
            // loaded, and selecting its row fires onSelection, which loads it once more.
            reloadTable();
            loadAccount(login);
            selectLoginInTable(login);
        } catch (AccessDeniedException ex) {
            setStatus(ex.getMessage(), true);
        } catch (Exception ex) {
            logger.logError("Benutzer speichern fehlgeschlagen", ex);
            setStatus("Fehler: " + ex.getMessage(), true);
        }
    }

    /**
     * Copies the trimmed form values into the given account; the login parameter is passed
     * separately because an update must keep selectedLogin.
     */
    private void fillAccount(UserAccount account, String login, UserRole role, EnumSet<UserPermission> grants) {
        account.setLoginName(login);
        account.setVorname(tfVorname.getText().trim());
        account.setNachname(tfNachname.getText().trim());
        account.setTelefon(tfTelefon.getText().trim());
        account.setEmail(tfEmail.getText().trim());
        account.setAbteilung(tfAbteilung.getText().trim());
        account.setPersonalnummer(tfPersonalnummer.getText().trim());
        UserAccount vg = (UserAccount) cbVorgesetzter.getSelectedItem();
        // The empty supervisor entry stores a null supervisor login.
        account.setVorgesetzterLogin(vg != null ? vg.getLoginName() : null);
        account.setDefaultLanguage(String.valueOf(cbSprache.getSelectedItem()));
        account.setRole(role);
        // For administrators grants is empty, so no extras are stored.
        account.setAssignedExtras(grants);
        account.setActive(cbAktiv.isSelected());
    }

    private void loeschen() {
        // Deleting needs an account loaded in edit mode; in create mode only a warning is shown.
        if (selectedLogin == null) {
            setStatus("Bitte einen Benutzer wählen.", true);
            return;
        }
        int confirm = JOptionPane.showConfirmDialog(this,
                "Benutzer \"" + selectedLogin + "\" wirklich löschen?",
                "Löschen bestätigen",
                JOptionPane.OK_CANCEL_OPTION,
                JOptionPane.WARNING_MESSAGE);
        if (confirm != JOptionPane.OK_OPTION) {
            return;
        }
        try {
            // A false result is reported as a failure, suggesting the last administrator cannot be
            // deleted.
            if (userManager.deleteUserInternal(selectedLogin)) {
                // The form is cleared first, then reloadTable rebuilds the table and supervisor
                // list without the deleted account.
                clearFormForCreate();
                reloadTable();
                setStatus("Benutzer gelöscht.", false);
            } else {
                setStatus("Löschen fehlgeschlagen (letzter Administrator?).", true);
            }
        } catch (AccessDeniedException ex) {
            setStatus(ex.getMessage(), true);
        }
    }

    /**
     * Selects the first row whose login matches case-insensitively; with no match the selection
     * stays unchanged.
     */
    private void selectLoginInTable(String login) {
        for (int i = 0; i < tableModel.getRowCount(); i++) {
            if (login.equalsIgnoreCase(String.valueOf(tableModel.getValueAt(i, 0)))) {
                table.setRowSelectionInterval(i, i);
                break;
            }
        }
    }

    /**
     * Only non-blank error texts open a warning dialog; calls with error false show nothing.
     */
    private void setStatus(String text, boolean error) {
        if (error && text != null && !text.isBlank()) {
            JOptionPane.showMessageDialog(this, text, "Benutzerverwaltung",
                    JOptionPane.WARNING_MESSAGE);
        }
    }

    /**
     * Lets account fields that may be null be put into text fields as empty strings.
     */
    private static String nullToEmpty(String s) {
        return s != null ? s : "";
    }
}
