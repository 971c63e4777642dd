/*
 * Lets the user edit the payment connection used by the ERP export: ZV ID, payment type, balance
 * account, QR-IBAN and bank code, each under an "erptansfer." key in ErpTransferConfig.
 * createContent builds the fields. loadFromConfig fills them, with defaults of ZV 1, type code 7,
 * account 1021, empty IBAN and bank code 000000. applyToConfig writes them back trimmed. Both load
 * and apply return early when only tfZvId is still null, that is, before createContent has run.
 * The IBAN is shown through IbanFormatter.formatDisplay and stored through
 * IbanFormatter.normalize.
 */
package gui.panel.erptansfer;

import core.Config;
import core.ErpTransferConfig;

import gui.DesignTokens;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JTextField;

import util.IbanFormatter;

/**
 * ERP-Transfer-Abschnitt: Zahlungsverbindung und QR-Bankdaten.
 * <p>
 * Die Werte müssen mit den Stammdaten in AgroOffice übereinstimmen
 * (Zahlungsverbindung/FakBank) — insbesondere die QR-IBAN.
 * </p>
 */
public class ErpTransferZvQrSection implements ErpTransferSettingsSection {

    /**
     * These fields stay null until createContent runs. loadFromConfig and applyToConfig check only
     * tfZvId before using all of them.
     */
    private JTextField tfZvId;
    private JComboBox<ErpTransferConfig.ZahlungsArt> cbZahlungsArt;
    private JTextField tfAktivkonto;
    private JTextField tfIban;
    private JTextField tfBankcode;

    @Override
    public String getTitle() {
        return "Zahlungsverbindung / QR";
    }

    @Override
    public String getDescription() {
        return "Werte 1:1 aus AgroOffice übernehmen (nicht frei erfinden). "
                + "ZV und QR-IBAN müssen zur bestehenden Bankverbindung in AgroOffice (FakBank) passen, "
                + "sonst schlägt der Import fehl.";
    }

    @Override
    public int getOrder() {
        return 10;
    }

    @Override
    public ErpTransferSettingsSection.Column getColumn() {
        return ErpTransferSettingsSection.Column.LEFT;
    }

    @Override
    public JComponent createContent() {
        JPanel p = new JPanel(new GridBagLayout());
        p.setOpaque(false);
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.insets = new Insets(4, 4, 2, 4);
        gbc.anchor = GridBagConstraints.WEST;
        gbc.fill = GridBagConstraints.HORIZONTAL;

        tfZvId = field(10);
        tfZvId.setToolTipText("AgroOffice → Stammdaten → Zahlungsverbindungen → ID. "
                + "Dieselbe ID wird in jeder Rechnung referenziert.");

        cbZahlungsArt = new JComboBox<>(ErpTransferConfig.ZahlungsArt.values());
        cbZahlungsArt.setFont(Config.getAppTextFont());
        // The renderer shows each ZahlungsArt by its display() text. Any other value keeps the
        // default rendering.
        cbZahlungsArt.setRenderer(new DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(JList<?> list, Object value, int index,
                                                          boolean isSelected, boolean cellHasFocus) {
                super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                if (value instanceof ErpTransferConfig.ZahlungsArt art) {
                    setText(art.display());
                }
                return this;
            }
        });
        // QR_RECHNUNG is only the initial choice, and loadFromConfig replaces it with the stored
        // code.
        cbZahlungsArt.setSelectedItem(ErpTransferConfig.ZahlungsArt.QR_RECHNUNG);
        cbZahlungsArt.setToolTipText("Wie in AgroOffice bei dieser Zahlungsverbindung hinterlegt "
                + "(meist 7 – QR-Rechnung).");

        tfAktivkonto = field(10);
        tfAktivkonto.setToolTipText("AgroOffice → Finanzbuchhaltung / Kontenplan: Bilanzkonto für "
                + "Zahlungseingänge (z. B. 1021 Bank). Entspricht AktivkontoBilanz im Import.");

        tfIban = field(28);
        // IbanFormatter is attached to the field, and values go through formatDisplay on load and
        // normalize on save.
        IbanFormatter.installOn(tfIban);
        tfIban.setToolTipText("AgroOffice → FakBank / Bankverbindung: QR-IBAN exakt wie dort erfasst "
                + "(muss in AgroOffice existieren).");

        tfBankcode = field(10);
        tfBankcode.setToolTipText("AgroOffice FakBank → RefNr / Bankcode. Leer lassen → Export schreibt 000000.");

        // Each helper returns the next free grid row. A label-and-field row alternates with a hint
        // row, so the five fields take grid rows 0 to 9.
        int row = 0;
        row = addRow(p, gbc, row, "ZV-ID", tfZvId);
        row = addHint(p, gbc, row, "AgroOffice → Zahlungsverbindungen → ID");
        row = addRow(p, gbc, row, "Aktivkonto (Fibu)", tfAktivkonto);
        row = addHint(p, gbc, row, "Fibu-Bilanzkonto (z. B. 1021 Bank)");
        row = addRow(p, gbc, row, "ZahlungsArt", cbZahlungsArt);
        row = addHint(p, gbc, row, "Wie bei der Zahlungsverbindung in AgroOffice (typisch: 7 – QR-Rechnung)");
        row = addRow(p, gbc, row, "QR-IBAN", tfIban);
        row = addHint(p, gbc, row, "Aus AgroOffice FakBank – muss dort bereits existieren (kein neues Konto anlegen)");
        row = addRow(p, gbc, row, "Bankcode / RefNr", tfBankcode);
        addHint(p, gbc, row, "Aus AgroOffice FakBank → RefNr; leer → Export setzt 000000");
        return p;
    }

    @Override
    public void applyToConfig() {
        if (tfZvId == null) {
            return;
        }
        ErpTransferConfig.set("erptansfer.zv.id", text(tfZvId));
        // The code falls back to QR_RECHNUNG when the combo box is missing or nothing is selected.
        // The stored value is the enum's code, not its display text.
        ErpTransferConfig.ZahlungsArt art = cbZahlungsArt != null
                ? (ErpTransferConfig.ZahlungsArt) cbZahlungsArt.getSelectedItem()
                : ErpTransferConfig.ZahlungsArt.QR_RECHNUNG;
        if (art == null) {
            art = ErpTransferConfig.ZahlungsArt.QR_RECHNUNG;
        }
        ErpTransferConfig.set("erptansfer.zahlungsart", art.code);
        ErpTransferConfig.set("erptansfer.aktivkonto", text(tfAktivkonto));
        // The IBAN is stored normalized, so the display formatting never reaches the
        // configuration.
        ErpTransferConfig.set("erptansfer.qr.iban", IbanFormatter.normalize(text(tfIban)));
        // The bank code is stored as entered and may be empty.
        ErpTransferConfig.set("erptansfer.qr.bankcode", text(tfBankcode));
    }

    @Override
    public void loadFromConfig() {
        if (tfZvId == null) {
            return;
        }
        tfZvId.setText(ErpTransferConfig.get("erptansfer.zv.id", "1"));
        // fromCode maps the stored code back to an enum value. "7" is the default when the key is
        // absent.
        cbZahlungsArt.setSelectedItem(ErpTransferConfig.ZahlungsArt.fromCode(
                ErpTransferConfig.get("erptansfer.zahlungsart", "7")));
        tfAktivkonto.setText(ErpTransferConfig.get("erptansfer.aktivkonto", "1021"));
        IbanFormatter.setText(tfIban, IbanFormatter.formatDisplay(
                ErpTransferConfig.get("erptansfer.qr.iban", "")));
        tfBankcode.setText(ErpTransferConfig.get("erptansfer.qr.bankcode", "000000"));
    }

    private static JTextField field(int columns) {
        JTextField tf = new JTextField(columns);
        tf.setFont(Config.getAppTextFont());
        return tf;
    }

    private static JLabel label(String text) {
        JLabel lbl = new JLabel(text);
        lbl.setFont(Config.getAppTextFont());
        return lbl;
    }

    private static JLabel hintLabel(String text) {
        // The hint text is inserted into HTML as it stands, with a fixed 460 px width so long
        // hints wrap.
        JLabel h = new JLabel("<html><body style='width:460px;color:#666666'>"
                + text + "</body></html>");
        h.setFont(Config.getAppTextFont());
        h.setForeground(DesignTokens.TEXT_SECONDARY);
        return h;
    }

    private static String text(JTextField tf) {
        // A null field or null text gives "", and any other text is returned trimmed.
        return tf != null && tf.getText() != null ? tf.getText().trim() : "";
    }

    private static int addRow(JPanel p, GridBagConstraints gbc, int row, String label, Component field) {
        // The label column gets no extra width, and the field spans three columns and takes the
        // extra width. gridwidth is reset to 1 because the same constraints object is shared
        // across all rows.
        gbc.insets = new Insets(8, 4, 2, 4);
        gbc.gridx = 0;
        gbc.gridy = row;
        gbc.weightx = 0;
        gbc.gridwidth = 1;
        p.add(label(label + ":"), gbc);
        gbc.gridx = 1;
        gbc.weightx = 1;
        gbc.gridwidth = 3;
        p.add(field, gbc);
        gbc.gridwidth = 1;
        return row + 1;
    }

    private static int addHint(JPanel p, GridBagConstraints gbc, int row, String hint) {
        // The hint spans all four columns with a smaller top inset. The insets are then reset to
        // the default for the next call.
        gbc.insets = new Insets(0, 4, 6, 4);
        gbc.gridx = 0;
        gbc.gridy = row;
        gbc.weightx = 1;
        gbc.gridwidth = 4;
        p.add(hintLabel(hint), gbc);
        gbc.gridwidth = 1;
        gbc.insets = new Insets(4, 4, 2, 4);
        return row + 1;
    }
}
