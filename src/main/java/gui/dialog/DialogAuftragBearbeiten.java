/*
 * Edits three text fields of a stored order identified by its id. The constructor builds the form
 * before loading because ladeDaten writes into the text fields that initUI creates. On save, the
 * order is read again from AuftragService, only the three edited values are replaced and the whole
 * object is written back, so its other values keep their stored state.
 */
package gui.dialog;

import dto.AuftragDTO;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.sql.SQLException;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import service.AuftragService;

import util.BaseDialog;
import util.UIUtils;

public class DialogAuftragBearbeiten extends BaseDialog {

    /**
     * Set once in the constructor and used for both the initial load and the save.
     */
    private int auftragId;

    private final AuftragService auftragService = new AuftragService();

    private JTextField tfArt;
    private JTextField tfVerarbeitung;
    private JTextField tfFiltration;

    public DialogAuftragBearbeiten(int auftragId) {
        // No owner window is passed to BaseDialog; the dialog is titled and modal.
        super(null, "Auftrag bearbeiten", true);
        this.auftragId = auftragId;
        initUI();
        ladeDaten();
    }

    private void initUI() {
        // Three label/field pairs fill the 3x2 grid row by row.
        JPanel form = new JPanel(new GridLayout(3, 2, 8, 8));
        form.setBorder(BorderFactory.createEmptyBorder(20, 20, 20, 20));

        tfArt = new JTextField();
        tfVerarbeitung = new JTextField();
        tfFiltration = new JTextField();

        form.add(new JLabel("Rohstoff:"));
        form.add(tfArt);
        form.add(new JLabel("Verarbeitung:"));
        form.add(tfVerarbeitung);
        form.add(new JLabel("Filtration:"));
        form.add(tfFiltration);

        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 10, 10));
        
        JButton btnAbbrechen = UIUtils.createCloseButton("Abbrechen", 140);
        JButton btnSpeichern = UIUtils.createSaveButton("Speichern", 140);

        btnAbbrechen.addActionListener(e -> dispose());
        btnSpeichern.addActionListener(e -> speichern());

        buttonPanel.add(btnAbbrechen);
        buttonPanel.add(btnSpeichern);
        UIUtils.applyStandardAdminDialogFooterStyle(buttonPanel);
        contentPanel.add(form, BorderLayout.CENTER);
        contentPanel.add(buttonPanel, BorderLayout.SOUTH);
    }

    private void ladeDaten() {
        try {
            AuftragDTO auftrag = auftragService.findById(auftragId);
            // If no order exists for the id, the fields stay empty and no message appears; null
            // values become empty strings.
            if (auftrag != null) {
                tfArt.setText(auftrag.getRohstoff() != null ? auftrag.getRohstoff() : "");
                tfVerarbeitung.setText(auftrag.getVerarbeitung() != null ? auftrag.getVerarbeitung() : "");
                tfFiltration.setText(auftrag.getFiltration() != null ? auftrag.getFiltration() : "");
            }
        } catch (SQLException e) {
            JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
                "Fehler beim Laden der Auftragsdaten: " + e.getMessage(),
                "Fehler",
                JOptionPane.ERROR_MESSAGE);
        }
    }

    private void speichern() {
        try {
            // Die aktuellen Auftragsdaten laden
            AuftragDTO auftrag = auftragService.findById(auftragId);
            // The order is fetched again rather than kept from the initial load, so all values
            // except the three edited ones come from the database at save time. A missing order
            // shows an error and leaves the dialog open.
            if (auftrag == null) {
                JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
                    "Auftrag nicht gefunden!",
                    "Fehler",
                    JOptionPane.ERROR_MESSAGE);
                return;
            }

            // Felder aktualisieren
            auftrag.setRohstoff(tfArt.getText().trim());
            // Values are trimmed, and a blank field is stored as an empty string, not null.
            auftrag.setVerarbeitung(tfVerarbeitung.getText().trim());
            auftrag.setFiltration(tfFiltration.getText().trim());

            // In der Datenbank aktualisieren
            auftragService.aktualisiereAuftrag(auftrag);
            
            // The dialog closes only after a successful update; on a SQLException it stays open
            // with the user's input intact.
            JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
                "Auftrag erfolgreich gespeichert.");
            dispose();
        } catch (SQLException e) {
            JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
                "Fehler beim Speichern: " + e.getMessage(),
                "Fehler",
                JOptionPane.ERROR_MESSAGE);
        }
    }
}
