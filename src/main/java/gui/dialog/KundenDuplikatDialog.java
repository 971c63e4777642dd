/*
 * Swing dialog that lists import rows matching an existing active customer, plus the static check
 * that finds those rows. The caller passes ImportKunde rows to findeDuplikate, which runs one
 * transaction. Inside it, KundeRepo narrows candidates by organisation name or surname, and a
 * KundeService predicate decides each match. Each matched row becomes a DuplikatKunde carrying the
 * matched customer id. That list is handed to the constructor, which fills a read-only table in
 * list order but does not show the dialog. After the caller shows the modal dialog and it closes,
 * isConfirmed and getSelectedAction report the user's choice.
 */
package gui.dialog;

import core.DBManager;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.DefaultTableModel;

import model.Kunde;

import repo.KundeRepo;

import service.KundeService;

import util.UIUtils;

/**
 * Dialog zur Anzeige von Kunden-Duplikaten beim Import und zur Auswahl der Aktion.
 * 
 * Zeigt alle Duplikate in einer Tabelle an und ermöglicht die Auswahl einer globalen Aktion
 * (alle überspringen / einzeln entscheiden).
 */
public class KundenDuplikatDialog extends JDialog {
    
    /**
     * Duplikat-Daten-Klasse. Hält Informationen über einen potenziellen Duplikat.
     */
    public static class DuplikatKunde {
        /**
         * The fields up to zeilennummer copy the matching ImportKunde fields one to one;
         * findeDuplikate passes them over unchanged.
         */
        public final boolean istOrganisation;
        public final String organisationsname;
        public final String organisationszusatz;
        public final String titel;
        public final String anrede;
        public final String name;
        public final String vorname;
        public final String strasse;
        public final String strassennummer;
        public final String adresszusatz;
        public final String postfach;
        public final String postfachnummer;
        public final String plz;
        public final String ort;
        public final String land;
        public final String tel1;
        public final String tel2;
        public final String email;
        public final boolean status;
        /**
         * Import row number, shown in the "Zeile" column so the user can find the row in the
         * source data.
         */
        public final int zeilennummer;
        /**
         * findeDuplikate always sets this to true, so the "Existiert in DB" column reads "Ja" for
         * every row it produces.
         */
        public final boolean existiertInDB;
        /**
         * Id of the first active customer that matched this import row.
         */
        public final int dbId;
        
        /**
         * Stores every argument as given without null checks; the order matches ImportKunde's
         * constructor plus the two match fields at the end.
         */
        public DuplikatKunde(boolean istOrganisation, String organisationsname, String organisationszusatz,
                            String titel, String anrede, String name, String vorname,
                            String strasse, String strassennummer, String adresszusatz,
                            String postfach, String postfachnummer, String plz, String ort, String land,
                            String tel1, String tel2, String email, boolean status, int zeilennummer,
                            boolean existiertInDB, int dbId) {
            this.istOrganisation = istOrganisation;
            this.organisationsname = organisationsname;
            this.organisationszusatz = organisationszusatz;
            this.titel = titel;
            this.anrede = anrede;
            this.name = name;
            this.vorname = vorname;
            this.strasse = strasse;
            this.strassennummer = strassennummer;
            this.adresszusatz = adresszusatz;
            this.postfach = postfach;
            this.postfachnummer = postfachnummer;
            this.plz = plz;
            this.ort = ort;
            this.land = land;
            this.tel1 = tel1;
            this.tel2 = tel2;
            this.email = email;
            this.status = status;
            this.zeilennummer = zeilennummer;
            this.existiertInDB = existiertInDB;
            this.dbId = dbId;
        }
    }
    
    /**
     * The same list instance passed to the constructor; table row i is built from element i, and
     * getDuplikate returns this instance.
     */
    private final List<DuplikatKunde> duplikate;
    private final JTable duplikatTable;
    private final JComboBox<String> actionCombo;
    /**
     * Only the "Fortfahren" button sets this to true, so closing the window any other way leaves
     * it false.
     */
    private boolean confirmed = false;
    
    /**
     * Modal because of the true flag; the caller must call setVisible itself, which blocks until
     * dispose runs.
     */
    public KundenDuplikatDialog(Frame owner, List<DuplikatKunde> duplikate) {
        super(owner, "Duplikate gefunden", true);
        this.duplikate = duplikate;
        
        setLayout(new BorderLayout());
        
        // Titel
        JLabel titleLabel = new JLabel("Folgende Kunden existieren bereits in der Datenbank:");
        titleLabel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        titleLabel.setFont(titleLabel.getFont().deriveFont(java.awt.Font.BOLD, 14f));
        add(titleLabel, BorderLayout.NORTH);
        
        // Tabelle mit Duplikaten
        String[] columns = {"Zeile", "Typ", "Name", "Strasse", "Adresszusatz", "Postfach", "PLZ", "Ort", "Land", "Telefon 1", "Mobil", "E-Mail", "Status", "Existiert in DB"};
        // Every cell is read-only, so a double click opens the detail popup instead of starting a
        // cell editor.
        DefaultTableModel model = new DefaultTableModel(columns, 0) {
            @Override
            public boolean isCellEditable(int row, int column) {
                return false;
            }
        };
        
        duplikatTable = new JTable(model);
        // Single selection makes getSelectedRow name the one row the detail popup describes.
        duplikatTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        duplikatTable.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // Reacts only to double clicks while a row is selected; getSelectedRow returns -1
                // when nothing is selected.
                if (e.getClickCount() == 2 && duplikatTable.getSelectedRow() != -1) {
                    int row = duplikatTable.getSelectedRow();
                    // The selected row index is used directly as the list index; this holds
                    // because rows were appended in list order.
                    DuplikatKunde dk = duplikate.get(row);
                    // Organisations show organisationsname and persons show only the surname;
                    // vorname is not part of the popup.
                    String kundenName = dk.istOrganisation ? dk.organisationsname : dk.name;
                    StringBuilder detailMsg = new StringBuilder();
                    detailMsg.append("Kunde: ").append(kundenName).append("\n");
                    detailMsg.append("Typ: ").append(dk.istOrganisation ? "Organisation" : "Privatperson").append("\n");
                    // Null parts become empty strings, so a missing house number still leaves
                    // "Strasse: Hauptweg " with a trailing space.
                    detailMsg.append("Strasse: ").append(dk.strasse != null ? dk.strasse : "").append(" ").append(dk.strassennummer != null ? dk.strassennummer : "").append("\n");
                    detailMsg.append("Adresszusatz: ").append(dk.adresszusatz != null ? dk.adresszusatz : "").append("\n");
                    detailMsg.append("Postfach: ").append(dk.postfach != null ? dk.postfach : "").append(" ").append(dk.postfachnummer != null ? dk.postfachnummer : "").append("\n");
                    detailMsg.append("PLZ: ").append(dk.plz != null ? dk.plz : "").append(" ").append(dk.ort != null ? dk.ort : "").append(" ").append(dk.land != null ? dk.land : "").append("\n");
                    detailMsg.append("Telefon 1: ").append(dk.tel1 != null ? dk.tel1 : "").append("\n");
                    detailMsg.append("Mobil: ").append(dk.tel2 != null ? dk.tel2 : "").append("\n");
                    // Unlike the other lines, the e-mail line appears only when the address is
                    // non-blank, and it is trimmed.
                    if (dk.email != null && !dk.email.trim().isEmpty()) {
                        detailMsg.append("E-Mail: ").append(dk.email.trim()).append("\n");
                    }
                    // True maps to "Aktiv" and false to "Gesperrt", the same wording the table
                    // uses.
                    detailMsg.append("Status: ").append(dk.status ? "Aktiv" : "Gesperrt").append("\n");
                    detailMsg.append("Existiert in DB: ").append(dk.existiertInDB ? "Ja" : "Nein");
                    
                    JOptionPane.showMessageDialog(KundenDuplikatDialog.this,
                        detailMsg.toString(),
                        "Kundendetails",
                        JOptionPane.INFORMATION_MESSAGE);
                }
            }
        });
        
        JScrollPane scrollPane = new JScrollPane(duplikatTable);
        scrollPane.setPreferredSize(new Dimension(1000, 300));
        add(scrollPane, BorderLayout.CENTER);
        
        // Daten in Tabelle laden
        for (DuplikatKunde dk : duplikate) {
            // Same naming rule as the detail popup, so the table and the popup show the same name.
            String kundenName = dk.istOrganisation ? dk.organisationsname : dk.name;
            // Values must follow the order of the columns array. Paired cells join two fields with
            // a space, for example "Hauptweg" and "5" give "Hauptweg 5". A blank e-mail becomes an
            // empty cell.
            model.addRow(new Object[]{
                dk.zeilennummer,
                dk.istOrganisation ? "Organisation" : "Person",
                kundenName,
                dk.strasse + " " + dk.strassennummer,
                dk.adresszusatz,
                dk.postfach + " " + dk.postfachnummer,
                dk.plz,
                dk.ort,
                dk.land,
                dk.tel1,
                dk.tel2,
                dk.email != null && !dk.email.trim().isEmpty() ? dk.email.trim() : "",
                dk.status ? "Aktiv" : "Gesperrt",
                dk.existiertInDB ? "Ja" : "Nein"
            });
        }
        
        // Spaltenbreiten anpassen
        duplikatTable.getColumnModel().getColumn(0).setPreferredWidth(50);   // Zeile
        // Indices refer to the columns array order; the preferred widths add up to 1460 pixels
        // against a 1000-pixel scroll pane.
        duplikatTable.getColumnModel().getColumn(1).setPreferredWidth(80);   // Typ
        duplikatTable.getColumnModel().getColumn(2).setPreferredWidth(150); // Name
        duplikatTable.getColumnModel().getColumn(3).setPreferredWidth(150); // Strasse
        duplikatTable.getColumnModel().getColumn(4).setPreferredWidth(150); // Adresszusatz
        duplikatTable.getColumnModel().getColumn(5).setPreferredWidth(150); // Postfach
        duplikatTable.getColumnModel().getColumn(6).setPreferredWidth(60);  // PLZ
        duplikatTable.getColumnModel().getColumn(7).setPreferredWidth(100); // Ort
        duplikatTable.getColumnModel().getColumn(8).setPreferredWidth(80); // Land
        duplikatTable.getColumnModel().getColumn(9).setPreferredWidth(100); // Tel1
        duplikatTable.getColumnModel().getColumn(10).setPreferredWidth(100); // Tel2
        duplikatTable.getColumnModel().getColumn(11).setPreferredWidth(150); // E-Mail
        duplikatTable.getColumnModel().getColumn(12).setPreferredWidth(60); // Status
        duplikatTable.getColumnModel().getColumn(13).setPreferredWidth(80); // Existiert in DB
        
        // Runs after the model and column widths are set, so the shared styling sees the final
        // column setup.
        UIUtils.applyCatalogTableChrome(duplikatTable);
        
        // Aktion-Bereich
        JPanel bottomPanel = new JPanel(new BorderLayout());
        
        JPanel actionPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        actionPanel.add(new JLabel("Aktion für alle Duplikate:"));
        // getSelectedAction returns these exact labels, so callers that compare strings break if
        // the wording changes.
        actionCombo = new JComboBox<>(new String[]{
            "Alle überspringen",
            "Einzeln entscheiden"
        });
        // Defaults to skipping all duplicates when the user just presses Fortfahren.
        actionCombo.setSelectedIndex(0);
        actionPanel.add(actionCombo);
        
        bottomPanel.add(actionPanel, BorderLayout.NORTH);
        
        // Buttons
        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 0));
        UIUtils.applyStandardAdminDialogFooterStyle(buttonPanel);
        JButton btnCancel = UIUtils.createCancelButton("Abbrechen", 120);
        
        JButton btnContinue = UIUtils.createStandardAdminButton("Fortfahren", 120);
        
        // Explicitly resets the flag so cancelling always reports false.
        btnCancel.addActionListener(e -> {
            confirmed = false;
            dispose();
        });
        
        // Setting the flag before dispose ensures it is already true when the blocked setVisible
        // call returns to the caller.
        btnContinue.addActionListener(e -> {
            confirmed = true;
            dispose();
        });
        
        buttonPanel.add(btnCancel);
        buttonPanel.add(btnContinue);
        
        bottomPanel.add(buttonPanel, BorderLayout.SOUTH);
        add(bottomPanel, BorderLayout.SOUTH);
        
        // The preferred size must be set before pack, which sizes the window. Centering comes
        // after pack because it uses the packed size.
        setPreferredSize(new Dimension(1100, 500));
        pack();
        setLocationRelativeTo(owner);
        // Pressing Enter triggers Fortfahren and so confirms the dialog.
        getRootPane().setDefaultButton(btnContinue);
    }
    
    /**
     * Meaningful only after the dialog has closed; before that it is still the initial false.
     */
    public boolean isConfirmed() {
        return confirmed;
    }
    
    /**
     * Returns the combo label even if the dialog was cancelled, so callers should check
     * isConfirmed first.
     */
    public String getSelectedAction() {
        return (String) actionCombo.getSelectedItem();
    }
    
    public List<DuplikatKunde> getDuplikate() {
        return duplikate;
    }
    
    /**
     * Prüft Importdaten gegen die Datenbank auf Duplikate mit der KundeService-Logik.
     * 
     * @param importKunden Liste von ImportKunde-Objekten
     * @return Liste von DuplikatKunde-Objekten, die in der DB existieren
     * @throws SQLException wenn ein DB-Fehler auftritt
     */
    public static List<DuplikatKunde> findeDuplikate(List<ImportKunde> importKunden) throws SQLException {
        // A null or empty input returns this empty list without opening a transaction.
        List<DuplikatKunde> duplikate = new ArrayList<>();
        
        if (importKunden == null || importKunden.isEmpty()) {
            return duplikate;
        }
        
        // One repository serves every row; each lookup gets the shared connection from the
        // transaction.
        KundeRepo kundeRepo = new KundeRepo();
        
        // All lookups run on one connection inside one transaction. Results are collected in the
        // outer list, and a SQLException from the repository leaves this method through its throws
        // clause.
        DBManager.inTransaction(conn -> {
            for (ImportKunde ik : importKunden) {
                // Reset for each import row, so a match from an earlier row never carries over.
                Kunde finalerKandidat = null;
                
                // Verglichen wird nur mit aktiven bestehenden Kunden; der erste Treffer gilt.
                if (ik.istOrganisation) {
                    // Organisation: Kandidaten über den Organisationsnamen suchen.
                    if (ik.organisationsname == null || ik.organisationsname.trim().isEmpty() ||
                        ik.plz == null || ik.plz.trim().isEmpty()) {
                        // Rows with a blank organisation name or PLZ are skipped and are never
                        // reported as duplicates.
                        continue;
                    }
                    // The name is passed untrimmed; this query only narrows candidates, and the
                    // finer comparison of suffix, PLZ, town, street and number is left to
                    // KundeService.
                    List<Kunde> kandidaten = kundeRepo.findeAktiveOrganisationenMitOrganisationsname(
                        conn, ik.organisationsname);
                    for (Kunde kandidat : kandidaten) {
                        if (KundeService.istFirmaImportDuplikatVonKundeDaten(
                                ik.organisationsname,
                                ik.organisationszusatz,
                                ik.plz,
                                ik.ort,
                                ik.strasse,
                                ik.strassennummer,
                                kandidat)) {
                            // The first matching candidate wins. If candidates with ids 7 and 9
                            // both match and 7 comes first, dbId becomes 7.
                            finalerKandidat = kandidat;
                            break;
                        }
                    }
                    
                } else {
                    // Privat: Kandidaten über den Nachnamen suchen.
                    if (ik.name == null || ik.name.trim().isEmpty() ||
                        ik.plz == null || ik.plz.trim().isEmpty()) {
                        // Persons need a non-blank surname and PLZ; vorname may be empty and is
                        // still passed to the comparison.
                        continue;
                    }
                    // Candidates come by surname only; first name, PLZ, town and address are
                    // compared in the KundeService predicate.
                    List<Kunde> kandidaten = kundeRepo.findeAktivePrivatpersonenMitNachname(
                        conn, ik.name);
                    for (Kunde kandidat : kandidaten) {
                        if (KundeService.istPrivatImportDuplikatVonKundeDaten(
                                ik.name,
                                ik.vorname,
                                ik.plz,
                                ik.ort,
                                ik.strasse,
                                ik.strassennummer,
                                kandidat)) {
                            finalerKandidat = kandidat;
                            // Stops at the first matching person, exactly like the organisation
                            // branch.
                            break;
                        }
                    }
                }
                
                // Each import row adds at most one entry, and output order follows input order.
                if (finalerKandidat != null) {
                    duplikate.add(new DuplikatKunde(
                        ik.istOrganisation,
                        ik.organisationsname, ik.organisationszusatz,
                        ik.titel, ik.anrede, ik.name, ik.vorname,
                        ik.strasse, ik.strassennummer, ik.adresszusatz,
                        ik.postfach, ik.postfachnummer,
                        ik.plz, ik.ort, ik.land,
                        ik.tel1, ik.tel2, ik.email, ik.status, ik.zeilennummer,
                        true, finalerKandidat.getId()
                    ));
                }
            }
            
            // The transaction lambda must return a value; the real result is already in the outer
            // list.
            return null;
        });
        
        return duplikate;
    }
    
    /**
     * Hilfsklasse für Import-Kundendaten.
     */
    public static class ImportKunde {
        /**
         * Raw values of one import row; the constructor does no checks, and findeDuplikate skips
         * rows whose name or PLZ is null or blank.
         */
        public final boolean istOrganisation;
        public final String organisationsname;
        public final String organisationszusatz;
        public final String titel;
        public final String anrede;
        public final String name;
        public final String vorname;
        public final String strasse;
        public final String strassennummer;
        public final String adresszusatz;
        public final String postfach;
        public final String postfachnummer;
        public final String plz;
        public final String ort;
        public final String land;
        public final String tel1;
        public final String tel2;
        public final String email;
        /**
         * Carried through to the dialog, where true shows "Aktiv" and false shows "Gesperrt".
         */
        public final boolean status;
        /**
         * Carried through unchanged into DuplikatKunde for display.
         */
        public final int zeilennummer;
        
        /**
         * Parameter order matches the first twenty parameters of DuplikatKunde's constructor,
         * which findeDuplikate relies on when copying.
         */
        public ImportKunde(boolean istOrganisation, String organisationsname, String organisationszusatz,
                          String titel, String anrede, String name, String vorname,
                          String strasse, String strassennummer, String adresszusatz,
                          String postfach, String postfachnummer,
                          String plz, String ort, String land,
                          String tel1, String tel2, String email, boolean status, int zeilennummer) {
            this.istOrganisation = istOrganisation;
            this.organisationsname = organisationsname;
            this.organisationszusatz = organisationszusatz;
            this.titel = titel;
            this.anrede = anrede;
            this.name = name;
            this.vorname = vorname;
            this.strasse = strasse;
            this.strassennummer = strassennummer;
            this.adresszusatz = adresszusatz;
            this.postfach = postfach;
            this.postfachnummer = postfachnummer;
            this.plz = plz;
            this.ort = ort;
            this.land = land;
            this.tel1 = tel1;
            this.tel2 = tel2;
            this.email = email;
            this.status = status;
            this.zeilennummer = zeilennummer;
        }
    }
}
