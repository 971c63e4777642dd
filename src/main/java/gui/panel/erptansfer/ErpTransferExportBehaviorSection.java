/*
 * Builds the left-column "Export-Verhalten" block. It holds an export folder with a directory
 * chooser, a switch for a text title line before each sub-order, the title format and the posten
 * type used for text lines. createContent creates the four fields, loadFromConfig fills them from
 * ErpTransferConfig with defaults, and applyToConfig writes them back, replacing a blank title
 * format or type with its default. Neither transfer method checks the fields for null, so both
 * require createContent to have run first. The browse button only changes the text field; the
 * folder is stored only when applyToConfig runs.
 */
package gui.panel.erptansfer;

import core.Config;
import core.ErpTransferConfig;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import util.UIUtils;

/**
 * Export-Ordner und Subauftrag-Titelzeile — linke Spalte.
 */
public class ErpTransferExportBehaviorSection implements ErpTransferSettingsSection {

    private JTextField tfExportDir;
    private JCheckBox cbSubTitel;
    private JTextField tfTitelFormat;
    private JTextField tfTextPostenTyp;

    @Override
    public String getTitle() { return "Export-Verhalten"; }

    @Override
    public String getDescription() {
        return "Zielordner und Subauftrag-Titel im AgroOffice-Export.";
    }

    @Override
    public int getOrder() { return 30; }

    @Override
    public Column getColumn() { return Column.LEFT; }

    @Override
    public JComponent createContent() {
        JPanel p = new JPanel(new GridBagLayout());
        p.setOpaque(false);
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.insets = new Insets(4, 4, 4, 4);
        gbc.anchor = GridBagConstraints.WEST;
        gbc.fill = GridBagConstraints.HORIZONTAL;

        tfExportDir = new JTextField(28);
        tfExportDir.setFont(Config.getAppTextFont());
        JButton btnBrowse = new JButton("Durchsuchen…");
        UIUtils.applyStandardAdminButtonStyle(btnBrowse, 130);
        btnBrowse.addActionListener(e -> chooseExportDir());

        cbSubTitel = new JCheckBox("Vor jedem Subauftrag Textzeile als Titel");
        cbSubTitel.setOpaque(false);
        cbSubTitel.setFont(Config.getAppTextFont());
        cbSubTitel.setToolTipText(
                "AgroOffice «Rechnungsposten → Text». Beispiel: «Obst, Subauftrag Nr. 1119». "
                + "Fett/Kursiv sind im XML-Import nicht abbildbar (nur manuell in AO).");

        tfTitelFormat = new JTextField(28);
        tfTitelFormat.setFont(Config.getAppTextFont());
        tfTitelFormat.setToolTipText("Platzhalter: {art} {nr} {verarbeitung} {haltbarkeit}");

        tfTextPostenTyp = new JTextField(4);
        tfTextPostenTyp.setFont(Config.getAppTextFont());
        tfTextPostenTyp.setToolTipText(
                "PostenTyp für Textzeilen im AOFakImport (Standard 2; Artikel = 1). "
                + "Bei Import-Problemen in AgroOffice prüfen.");

        int y = 0;
        // Row 0 holds the label, the stretching path field and the browse button in column 2.
        gbc.gridx = 0; gbc.gridy = y; gbc.weightx = 0; gbc.gridwidth = 1;
        p.add(textLabel("Export-Ordner:"), gbc);
        gbc.gridx = 1; gbc.weightx = 1;
        p.add(tfExportDir, gbc);
        // fill NONE keeps the button at its styled size instead of stretching it across its cell.
        gbc.gridx = 2; gbc.weightx = 0; gbc.fill = GridBagConstraints.NONE;
        p.add(btnBrowse, gbc);
        y++;

        // The checkbox spans all three columns, and fill goes back to HORIZONTAL after the button
        // row.
        gbc.gridx = 0; gbc.gridy = y; gbc.gridwidth = 3; gbc.fill = GridBagConstraints.HORIZONTAL;
        p.add(cbSubTitel, gbc);
        y++;

        // gridx is not set here; it is still 0 from the checkbox row, so the label lands in column
        // 0.
        gbc.gridy = y; gbc.gridwidth = 1; gbc.weightx = 0;
        p.add(textLabel("Titel-Format:"), gbc);
        gbc.gridx = 1; gbc.gridwidth = 1; gbc.weightx = 1;
        p.add(tfTitelFormat, gbc);
        y++;

        gbc.gridx = 0; gbc.gridy = y; gbc.gridwidth = 1; gbc.weightx = 0;
        p.add(textLabel("Text-PostenTyp:"), gbc);
        // The type field asks for no extra width, unlike the format field above it.
        gbc.gridx = 1; gbc.gridwidth = 1; gbc.weightx = 0;
        p.add(tfTextPostenTyp, gbc);

        return p;
    }

    private void chooseExportDir() {
        JFileChooser chooser = new JFileChooser();
        chooser.setDialogTitle("Export-Ordner wählen");
        chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        // With DIRECTORIES_ONLY and no all-files filter, only folders can be approved.
        chooser.setAcceptAllFileFilterUsed(false);

        // The chooser starts at the typed path if it is a folder, else at its parent if that is a
        // folder, else at its own default. Example: «C:\export\old.xml» starts in «C:\export» when
        // that folder exists.
        String current = tfExportDir.getText() != null ? tfExportDir.getText().trim() : "";
        if (!current.isEmpty()) {
            File start = new File(current);
            if (start.isDirectory()) {
                chooser.setCurrentDirectory(start);
            } else if (start.getParentFile() != null && start.getParentFile().isDirectory()) {
                chooser.setCurrentDirectory(start.getParentFile());
            }
        }

        // Cancelling or closing the dialog leaves the field unchanged.
        if (chooser.showOpenDialog(tfExportDir) == JFileChooser.APPROVE_OPTION) {
            File dir = chooser.getSelectedFile();
            if (dir != null) {
                tfExportDir.setText(dir.getAbsolutePath());
            }
        }
    }

    private static JLabel textLabel(String text) {
        JLabel lbl = new JLabel(text);
        lbl.setFont(Config.getAppTextFont());
        return lbl;
    }

    @Override
    public void applyToConfig() {
        // The path is stored trimmed; a blank field stays blank.
        ErpTransferConfig.set("erptansfer.export.dir",
                tfExportDir.getText() != null ? tfExportDir.getText().trim() : "");
        ErpTransferConfig.setBoolean("erptansfer.subauftrag.titel", cbSubTitel.isSelected());
        String fmt = tfTitelFormat.getText() != null ? tfTitelFormat.getText().trim() : "";
        // A blank format is replaced by the default, so saving an emptied field stores «{art},
        // Subauftrag Nr. {nr}» instead of an empty template.
        if (fmt.isEmpty()) {
            fmt = "{art}, Subauftrag Nr. {nr}";
        }
        ErpTransferConfig.set("erptansfer.subauftrag.titel.format", fmt);
        // The type is kept as text; a blank field, for example after deleting «2», stores 2 again.
        String typ = tfTextPostenTyp.getText() != null ? tfTextPostenTyp.getText().trim() : "2";
        if (typ.isEmpty()) {
            typ = "2";
        }
        ErpTransferConfig.set("erptansfer.posten.text.typ", typ);
    }

    @Override
    public void loadFromConfig() {
        tfExportDir.setText(ErpTransferConfig.get("erptansfer.export.dir", ""));
        // The title line defaults to on when no value is stored.
        cbSubTitel.setSelected(ErpTransferConfig.getBoolean("erptansfer.subauftrag.titel", true));
        tfTitelFormat.setText(ErpTransferConfig.get(
                "erptansfer.subauftrag.titel.format",
                "{art}, Subauftrag Nr. {nr}"));
        tfTextPostenTyp.setText(ErpTransferConfig.get(
                "erptansfer.posten.text.typ", "2"));
    }
}
