/*
 * Lets the user reassign the category of one table row, passed in as a map. The constructor reads
 * "typ", "stammBez", "feldKurz" and "kategorieId" from that map. It fills the combo with the
 * selectable categories for the type, adds the row's current category if it is missing from that
 * list, and preselects it. "Speichern" stores the chosen id in a BearbeitungsErgebnis and disposes
 * the dialog. Cancelling or closing leaves the result null, so callers read getErgebnis only after
 * the modal dialog has returned.
 */
package gui.dialog;

import core.Config;
import core.ProductConfigurationManager;

import dto.KategorieAuswahlEintrag;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Window;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import service.KategorieService;

import util.ContainerVerwaltungFormStyle;
import util.UIUtils;

/**
 * Bearbeitung der Kontierung einer Tabellenzeile (Rohstoff / Filtration / Verarbeitung).
 */
public class ProduktionsVoreinstellungBearbeitenDialog extends JDialog {

    /** Ergebnis der Bearbeitung (nur Kategorie). */
    public static final class BearbeitungsErgebnis {
        /**
         * Carries only the chosen category id and is built only through the kategorie factory, so
         * a non-null result always holds a combo entry's id.
         */
        private final int neueKategorieId;

        private BearbeitungsErgebnis(int kategorieId) {
            this.neueKategorieId = kategorieId;
        }

        public static BearbeitungsErgebnis kategorie(int kategorieId) {
            return new BearbeitungsErgebnis(kategorieId);
        }

        public int getNeueKategorieId() {
            return neueKategorieId;
        }
    }

    /**
     * Stays null unless "Speichern" runs with a selected entry; callers treat null as cancelled.
     */
    private BearbeitungsErgebnis ergebnis = null;
    private final JComboBox<KategorieAuswahlEintrag> kategorieCombo;

    public ProduktionsVoreinstellungBearbeitenDialog(Window owner, Map<String, Object> zeile) {
        // Application modality makes setVisible block the caller until dispose, so getErgebnis
        // afterwards sees the final value.
        super(owner, Dialog.ModalityType.APPLICATION_MODAL);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        setLayout(new BorderLayout(0, 8));
        getContentPane().setBackground(Color.WHITE);

        // App-Schrift auf dem Dialog verwenden
        setFont(Config.getAppFont());

        String typ = zeile.get("typ") != null ? zeile.get("typ").toString() : "";
        Object stamm = zeile.get("stammBez");
        Object feld = zeile.get("feldKurz");
        setTitle("Kontierung bearbeiten — " + (stamm != null ? stamm : ""));

        kategorieCombo = new JComboBox<>();
        kategorieCombo.setFont(ContainerVerwaltungFormStyle.formFieldFont());

        // Stays 0 when "kategorieId" is absent or not a Number. No extra entry is added for 0, the
        // selection loop below matches nothing, and the combo keeps the first entry that the
        // default model selected when it was added.
        int aktuelleKat = 0;
        Object kid = zeile.get("kategorieId");
        if (kid instanceof Number) {
            aktuelleKat = ((Number) kid).intValue();
        }

        List<KategorieAuswahlEintrag> basis = ladeAuswahlFuerTyp(typ);
        List<KategorieAuswahlEintrag> mitAktuell = comboInhaltMitAktueller(aktuelleKat, basis);
        for (KategorieAuswahlEintrag e : mitAktuell) {
            kategorieCombo.addItem(e);
        }
        // Selects the first entry whose id equals the current category; after
        // comboInhaltMitAktueller that entry is normally present.
        for (int i = 0; i < kategorieCombo.getItemCount(); i++) {
            if (kategorieCombo.getItemAt(i).getKategorieId() == aktuelleKat) {
                kategorieCombo.setSelectedIndex(i);
                break;
            }
        }

        // Example: feldKurz "X" and stammBez "Y" give "X für „Y“."; null parts become empty text.
        String beschreibung = (feld != null ? feld.toString() : "")
                + " für \u201e" + (stamm != null ? stamm : "") + "\u201c.";
        add(ContainerVerwaltungFormStyle.createDescriptionLabel(beschreibung), BorderLayout.NORTH);

        JPanel form = new JPanel(new GridBagLayout());
        form.setBackground(Color.WHITE);
        form.setBorder(BorderFactory.createEmptyBorder(8, 12, 8, 12));
        GridBagConstraints gbc = new GridBagConstraints();
        ContainerVerwaltungFormStyle.initFormGridBag(gbc);
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.weightx = 0;
        form.add(ContainerVerwaltungFormStyle.createFormLabel("Produktionskonto:"), gbc);
        gbc.gridx = 1;
        gbc.weightx = 1;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        form.add(kategorieCombo, gbc);
        add(form, BorderLayout.CENTER);

        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 8));
        buttons.setBackground(Color.WHITE);
        buttons.setBorder(BorderFactory.createEmptyBorder(4, 12, 12, 12));
        JButton abbrechen = new JButton("Abbrechen");
        abbrechen.setFont(ContainerVerwaltungFormStyle.aktionenButtonFont());
        abbrechen.addActionListener(e1 -> dispose());
        JButton ok = new JButton("Speichern");
        ok.setFont(ContainerVerwaltungFormStyle.aktionenButtonFont());
        ok.setPreferredSize(ContainerVerwaltungFormStyle.aktionenButtonSize());
        ok.addActionListener(e1 -> speichernKlick());
        buttons.add(abbrechen);
        buttons.add(ok);
        add(buttons, BorderLayout.SOUTH);

        pack();
        setLocationRelativeTo(owner);
    }

    private void speichernKlick() {
        // Null only when the combo is empty, for example for an unrecognised type.
        KategorieAuswahlEintrag sel = (KategorieAuswahlEintrag) kategorieCombo.getSelectedItem();
        if (sel == null) {
            JOptionPane.showMessageDialog(
                    UIUtils.dialogParent(this),
                    "Bitte ein Produktionskonto wählen.",
                    "Hinweis",
                    JOptionPane.WARNING_MESSAGE);
            return;
        }
        ergebnis = BearbeitungsErgebnis.kategorie(sel.getKategorieId());
        dispose();
    }

    public BearbeitungsErgebnis getErgebnis() {
        return ergebnis;
    }

    /**
     * Chooses the category source by row type. Any other type, including the empty string used for
     * a missing "typ", yields an empty list, so the combo stays empty and saving shows the
     * warning.
     */
    private static List<KategorieAuswahlEintrag> ladeAuswahlFuerTyp(String typ) {
        ProductConfigurationManager pcm = ProductConfigurationManager.getInstance();
        if ("ART_ROHSTOFF".equals(typ)) {
            return pcm.getFruchtKategorienFuerAuswahl();
        }
        if ("HALT_VERARB".equals(typ)) {
            return pcm.getVerarbeitungKategorienFuerAuswahl();
        }
        if ("VERB_FILT".equals(typ)) {
            return pcm.getFiltrationKategorienFuerAuswahl();
        }
        return new ArrayList<>();
    }

    /**
     * Works on a copy, so the list returned by the configuration manager is not changed. A current
     * id that is not among the active entries is inserted at index 0, so it can still be
     * preselected.
     */
    private static List<KategorieAuswahlEintrag> comboInhaltMitAktueller(
            int aktuelleId,
            List<KategorieAuswahlEintrag> aktiv) {
        List<KategorieAuswahlEintrag> list = new ArrayList<>(aktiv);
        boolean found = list.stream().anyMatch(e -> e.getKategorieId() == aktuelleId);
        // Example: id 7 not in the list and a blank bezeichnung gives the entry "Kategorie #7
        // (aktuell)" with the looked-up konto, or "?" if that is null.
        if (!found && aktuelleId > 0) {
            try {
                KategorieService ks = new KategorieService();
                String[] kb = ks.findKontoUndBezeichnungById(aktuelleId);
                // Index 0 holds the konto and index 1 the bezeichnung, as read here; a null array
                // falls back on both.
                String konto = kb != null && kb[0] != null ? kb[0] : "?";
                String bez = kb != null && kb[1] != null && !kb[1].isBlank()
                        ? kb[1].trim()
                        : "Kategorie #" + aktuelleId;
                list.add(0, new KategorieAuswahlEintrag(aktuelleId, konto, bez + " (aktuell)"));
            } catch (SQLException ex) {
                // On a database error the entry still keeps id 7 selectable, but it has no
                // "(aktuell)" suffix.
                list.add(0, new KategorieAuswahlEintrag(aktuelleId, "?", "Kategorie #" + aktuelleId));
            }
        }
        return list;
    }
}
