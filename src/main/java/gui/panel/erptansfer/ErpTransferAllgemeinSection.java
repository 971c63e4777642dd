/*
 * Builds the left-column "Allgemein" block of the ERP transfer settings: a payment-term field, a
 * digits-only invoice-number prefix field and a checkbox for skipping own production.
 * createContent creates the three fields. loadFromConfig then copies stored values into them, and
 * applyToConfig writes the edited values back through ErpTransferConfig. Both transfer methods
 * check each field for null, so calling them before createContent writes defaults (apply) or does
 * nothing (load) instead of throwing.
 */
package gui.panel.erptansfer;

import core.Config;
import core.ErpTransferConfig;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;

/**
 * Zahlungsfrist, Rechnungsnummer-Präfix und Eigenproduktion — linke Spalte.
 * Artikel-Konten kommen aus den Stammdaten.
 */
public class ErpTransferAllgemeinSection implements ErpTransferSettingsSection {

    /**
     * Null until createContent runs; applyToConfig and loadFromConfig both read these fields.
     */
    private JTextField tfFrist;
    private JTextField tfRgNrPrefix;
    private JCheckBox cbEigenAusschliessen;

    @Override
    public String getTitle() { return "Allgemein"; }

    @Override
    public String getDescription() {
        return "Zahlungsfrist, Rechnungsnummer-Präfix und Eigenproduktion. "
                + "Erfolgskonto wird in den Stammdaten je Artikel/Gebinde hinterlegt.";
    }

    @Override
    public int getOrder() { return 5; }

    @Override
    public Column getColumn() { return Column.LEFT; }

    @Override
    public JComponent createContent() {
        JPanel p = new JPanel(new GridBagLayout());
        p.setOpaque(false);
        // One constraints object is reused for every cell, so each row must reset whatever a
        // previous row changed (gridx, weightx, gridwidth).
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.insets = new Insets(4, 4, 4, 4);
        gbc.anchor = GridBagConstraints.WEST;
        gbc.fill = GridBagConstraints.HORIZONTAL;

        int y = 0;

        // ── Zahlungsfrist ─────────────────────────────────────────────────────
        gbc.gridx = 0; gbc.gridy = y; gbc.weightx = 0; gbc.gridwidth = 1;
        JLabel lblFrist = new JLabel("Zahlungsfrist (Tage):");
        lblFrist.setFont(Config.getAppTextFont());
        p.add(lblFrist, gbc);

        tfFrist = new JTextField(8);
        tfFrist.setFont(Config.getAppTextFont());
        tfFrist.setToolTipText("Zahlungsfrist in Tagen im AOFakImport (z. B. 30).");
        // weightx 1 lets the payment-term field take a share of the panel's spare width.
        gbc.gridx = 1; gbc.weightx = 1;
        p.add(tfFrist, gbc);
        y++;

        // ── RgNr-Präfix ───────────────────────────────────────────────────────
        gbc.gridx = 0; gbc.gridy = y; gbc.weightx = 0;
        p.add(textLabel("RgNr-Präfix:"), gbc);

        tfRgNrPrefix = new JTextField(10);
        tfRgNrPrefix.setFont(Config.getAppTextFont());
        tfRgNrPrefix.setToolTipText(
                "Nur Ziffern (0–9). Leer = nur Hauptauftrag-ID. "
                + "Beispiel Präfix «999» + HA 6 → RgNr 9996.");
        // Typed or pasted text that is not all digits is dropped whole, so pasting «12a» inserts
        // nothing at all.
        applyDigitsOnlyFilter(tfRgNrPrefix);

        // The prefix field asks for no extra width itself; the hint label in column 2 does.
        gbc.gridx = 1; gbc.weightx = 0;
        p.add(tfRgNrPrefix, gbc);

        gbc.gridx = 2; gbc.weightx = 1;
        JLabel hintRg = new JLabel("nur Ziffern · + Hauptauftrag-ID");
        hintRg.setFont(Config.getAppTextFont());
        p.add(hintRg, gbc);
        y++;

        // ── Eigenproduktion ───────────────────────────────────────────────────
        gbc.gridx = 0; gbc.gridy = y; gbc.gridwidth = 3; gbc.fill = GridBagConstraints.HORIZONTAL;
        cbEigenAusschliessen = new JCheckBox(
                "Eigenproduktion nicht als Rechnung exportieren");
        cbEigenAusschliessen.setOpaque(false);
        cbEigenAusschliessen.setFont(Config.getAppTextFont());
        cbEigenAusschliessen.setToolTipText(
                "Hauptaufträge für den Eigenbetrieb (KundenNr 1) werden übersprungen. "
                + "Kein XML-Eintrag, Status bleibt unverändert. Standard: aktiv.");
        p.add(cbEigenAusschliessen, gbc);

        return p;
    }

    private static JLabel textLabel(String text) {
        JLabel lbl = new JLabel(text);
        lbl.setFont(Config.getAppTextFont());
        return lbl;
    }

    /**
     * Installs a filter on the field's document so every insert and replace passes a regex check
     * before it reaches the text.
     */
    private static void applyDigitsOnlyFilter(JTextField field) {
        ((AbstractDocument) field.getDocument()).setDocumentFilter(new DocumentFilter() {
            @Override
            public void insertString(FilterBypass fb, int offset, String string, AttributeSet attr)
                    throws BadLocationException {
                // Null is rejected here, while the empty string matches \d* and is passed on.
                if (string != null && string.matches("\\d*")) {
                    super.insertString(fb, offset, string, attr);
                }
            }

            @Override
            public void replace(FilterBypass fb, int offset, int length, String text, AttributeSet attrs)
                    throws BadLocationException {
                // Null text on replace means pure deletion, so removing characters always works;
                // text containing a non-digit cancels the whole replace, including removal of the
                // selected text.
                if (text == null || text.matches("\\d*")) {
                    super.replace(fb, offset, length, text, attrs);
                }
            }
        });
    }

    @Override
    public void applyToConfig() {
        // A missing field writes the default 30; otherwise the trimmed text is stored as typed.
        ErpTransferConfig.set("erptansfer.zahlungsfrist",
                tfFrist != null && tfFrist.getText() != null ? tfFrist.getText().trim() : "30");
        // Stores the trimmed prefix, or the empty string when the field has not been created yet.
        ErpTransferConfig.setRgNrPrefix(
                tfRgNrPrefix != null && tfRgNrPrefix.getText() != null ? tfRgNrPrefix.getText().trim() : "");
        // An unticked box and a box not yet created both store false.
        ErpTransferConfig.setBoolean("erptansfer.eigenproduktion.ausschliessen",
                cbEigenAusschliessen != null && cbEigenAusschliessen.isSelected());
    }

    @Override
    public void loadFromConfig() {
        if (tfFrist != null)
            tfFrist.setText(ErpTransferConfig.get("erptansfer.zahlungsfrist", "30"));
        if (tfRgNrPrefix != null)
            tfRgNrPrefix.setText(ErpTransferConfig.getRgNrPrefix());
        if (cbEigenAusschliessen != null)
            cbEigenAusschliessen.setSelected(ErpTransferConfig.isEigenproduktionAusschliessen());
    }
}
