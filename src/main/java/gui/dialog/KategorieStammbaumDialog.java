/*
 * Shows the chart of accounts as a read-only table of account number, name, area and status, and
 * opens the edit dialog for the chosen row. loadData fetches all rows into kategorieZeilenBasis,
 * optionally adding placeholder rows for account numbers 1000–4999 that have no record.
 * aktualisiereTabellenAnzeige then filters that list by the selected area tab into kategorieZeilen
 * and the table model. The two are kept index-aligned, so a model row maps straight to its row
 * map. After an edit, the callback reloads, notifies the owner and reselects the edited record by
 * id.
 */
package gui.dialog;

import core.Config;
import core.ProductConfigurationManager;

import gui.component.UnderlineTabPane;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.DefaultTableModel;

import repo.KategorieRepo;

import util.LogManager;
import util.UIUtils;

/**
 * Kontenrahmen verwalten: tabellarischer Browser mit Konto und Bereich.
 * Bearbeitung in {@link KategorieKontoBearbeitenDialog}.
 */
public final class KategorieStammbaumDialog extends JDialog {

    private static final LogManager logger = LogManager.getInstance();

    /** Standardkonten, die ohne Datensatz als Platzhalter angezeigt werden koennen. */
    private static final int KONTO_PLATZHALTER_MIN = 1000;
    /**
     * The range is inclusive on both ends, so up to 4000 placeholder numbers are checked.
     */
    private static final int KONTO_PLATZHALTER_MAX = 4999;
    /**
     * Only platzhalterZeile sets this key, which marks a row that has no database record behind
     * it.
     */
    private static final String KEY_PLATZHALTER = "platzhalter";

    /**
     * Index 0 is "Alle" and index i > 0 holds the repo's label i-1. The filter compares a row's
     * "bereich" string against these titles, so the labels must match the stored area values
     * exactly.
     */
    private static final String[] BEREICH_TAB_TITEL = erzeugeBereichTabTitel();

    private final Runnable onChanged;
    /**
     * Row i of this model always corresponds to kategorieZeilen.get(i), because
     * aktualisiereTabellenAnzeige rebuilds both together.
     */
    private final DefaultTableModel kategorieTableModel;
    private JTable kategorieTable;
    /** Alle geladenen Konten (ohne Bereichsfilter); Grundlage fuer die Filteranzeige. */
    private List<Map<String, Object>> kategorieZeilenBasis = new ArrayList<>();
    /** UI-Zeilen der aktuell sichtbaren Tabelle (nach Bereichsfilter). */
    private List<Map<String, Object>> kategorieZeilen = new ArrayList<>();
    private UnderlineTabPane bereichTabAuswahl;
    private JButton kategorieBearbeitenButton;
    private JCheckBox fehlendeKontenCheckBox;

    public KategorieStammbaumDialog(Window owner, Runnable onChanged) {
        super(owner, "Kontenrahmen verwalten", Dialog.ModalityType.APPLICATION_MODAL);
        this.onChanged = onChanged;
        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        setLayout(new BorderLayout(0, 8));
        getContentPane().setBackground(Color.WHITE);
        setMinimumSize(new Dimension(720, 520));

        // With no editable cells, a double-click does not start cell editing and instead reaches
        // the mouse listener that opens the edit dialog.
        kategorieTableModel = new DefaultTableModel(new Object[]{"Konto", "Bezeichnung", "Bereich", "Status"}, 0) {
            @Override
            public boolean isCellEditable(int row, int column) {
                return false;
            }
        };
        kategorieTable = new JTable(kategorieTableModel);
        kategorieTable.setFont(Config.getAppTextFont());
        kategorieTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // Sorting by column makes view indices differ from model indices, which is why selection
        // lookups convert between them.
        kategorieTable.setAutoCreateRowSorter(true);
        kategorieTable.getSelectionModel().addListSelectionListener(e -> {
            // Waiting until the selection stops adjusting updates the button once per change
            // rather than on every intermediate event.
            if (!e.getValueIsAdjusting()) {
                aktualisiereBearbeitenButton();
            }
        });
        kategorieTable.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                if (e.getClickCount() == 2) {
                    oeffneBearbeitenDialog();
                }
            }
        });
        UIUtils.applyCatalogTableChrome(kategorieTable);

        JPanel north = new JPanel(new BorderLayout());
        north.setBackground(Color.WHITE);
        north.setBorder(BorderFactory.createEmptyBorder(12, 12, 0, 12));
        JLabel titelLabel = new JLabel("Kontenrahmen bearbeiten");
        titelLabel.setFont(Config.getAppFontH5());
        titelLabel.setForeground(Config.getAppTextColor());
        north.add(titelLabel, BorderLayout.NORTH);

        bereichTabAuswahl = new UnderlineTabPane(false);
        for (String titel : BEREICH_TAB_TITEL) {
            bereichTabAuswahl.addTab(titel);
        }
        // Switching tabs only refilters the already loaded rows and does not query the database
        // again.
        bereichTabAuswahl.addChangeListener(e -> aktualisiereTabellenAnzeige());

        JScrollPane scroll = new JScrollPane(kategorieTable);
        scroll.setPreferredSize(new Dimension(680, 360));
        scroll.setBorder(BorderFactory.createLineBorder(Color.GRAY));

        JPanel center = new JPanel(new BorderLayout(0, 6));
        center.setBackground(Color.WHITE);
        center.setBorder(BorderFactory.createEmptyBorder(0, 12, 0, 12));
        center.add(bereichTabAuswahl, BorderLayout.NORTH);
        center.add(scroll, BorderLayout.CENTER);

        fehlendeKontenCheckBox = new JCheckBox("Nicht angelegte Konten 1000–4999 anzeigen");
        fehlendeKontenCheckBox.setFont(Config.getAppTextFont());
        fehlendeKontenCheckBox.setBackground(Config.getAppContentBgColor());
        // Placeholders are built during loading, so both checking and unchecking trigger a full
        // reload.
        fehlendeKontenCheckBox.addItemListener(e -> loadData());

        kategorieBearbeitenButton = UIUtils.createStandardAdminButton("Konto bearbeiten…", 180);
        kategorieBearbeitenButton.setEnabled(false);
        kategorieBearbeitenButton.addActionListener(e -> oeffneBearbeitenDialog());

        JPanel south = new JPanel(new BorderLayout(8, 0));
        UIUtils.applyStandardAdminDialogFooterStyle(south);
        south.add(fehlendeKontenCheckBox, BorderLayout.WEST);
        south.add(kategorieBearbeitenButton, BorderLayout.EAST);

        add(north, BorderLayout.NORTH);
        add(center, BorderLayout.CENTER);
        add(south, BorderLayout.SOUTH);

        pack();
        setLocationRelativeTo(owner);
        // Loading runs last because it reads the checkbox, tab pane and table, which must already
        // exist.
        loadData();
    }

    private static String[] erzeugeBereichTabTitel() {
        String[] einzel = KategorieRepo.bereichLabelsTabFilterReihenfolge();
        // For example, three area labels from the repo give a four-entry array with "Alle" first.
        String[] t = new String[einzel.length + 1];
        t[0] = "Alle";
        System.arraycopy(einzel, 0, t, 1, einzel.length);
        return t;
    }

    private void loadData() {
        try {
            // Without a connection, the table is emptied and no query is made.
            if (!ProductConfigurationManager.getInstance().isConnectionAvailable()) {
                kategorieZeilenBasis.clear();
                kategorieTableModel.setRowCount(0);
                return;
            }
            // The selection is cleared before the rows are replaced, so no stale row stays
            // selected.
            kategorieTable.clearSelection();
            List<Map<String, Object>> anzeige = baueAnzeigeListe(
                    fehlendeKontenCheckBox != null && fehlendeKontenCheckBox.isSelected());
            kategorieZeilenBasis.clear();
            kategorieZeilenBasis.addAll(anzeige);
            aktualisiereTabellenAnzeige();
        } catch (Exception ex) {
            logger.logError("KategorieStammbaumDialog: loadData", ex);
        }
    }

    private void aktualisiereTabellenAnzeige() {
        kategorieTable.clearSelection();
        int tab = bereichTabAuswahl != null ? bereichTabAuswahl.getSelectedIndex() : 0;
        // A negative index (no tab selected) or an out-of-range one both fall back to showing all
        // rows.
        if (tab < 0) {
            tab = 0;
        }
        List<Map<String, Object>> filtered = new ArrayList<>();
        if (tab == 0 || tab >= BEREICH_TAB_TITEL.length) {
            filtered.addAll(kategorieZeilenBasis);
        } else {
            String ziel = BEREICH_TAB_TITEL[tab];
            for (Map<String, Object> k : kategorieZeilenBasis) {
                Object br = k.get("bereich");
                // A missing area is compared as an empty string.
                if (ziel.equals(br != null ? br.toString() : "")) {
                    filtered.add(k);
                }
            }
        }
        kategorieZeilen.clear();
        kategorieTableModel.setRowCount(0);
        for (Map<String, Object> k : filtered) {
            kategorieZeilen.add(k);
            kategorieTableModel.addRow(new Object[]{
                    k.get("konto"),
                    k.get("bezeichnung") != null ? k.get("bezeichnung") : "",
                    k.get("bereich"),
                    k.get("status")
            });
        }
        // The selection was cleared above, so this disables the edit button until the user picks a
        // row.
        aktualisiereBearbeitenButton();
    }

    /**
     * Liste fuer die Tabelle: bei aktivem Filter fehlende Standardkonten 1000–4999 als Platzhalterzeilen
     * (ohne {@code kategorieId}), sortiert nach Konto.
     */
    private List<Map<String, Object>> baueAnzeigeListe(boolean mitPlatzhaltern) {
        List<Map<String, Object>> ausDb = ProductConfigurationManager.getInstance().getAlleKategorienFuerVerwaltung();
        // The database list is copied so that placeholders are appended to the copy, while ausDb
        // stays the lookup source.
        List<Map<String, Object>> alle = new ArrayList<>(ausDb);
        if (mitPlatzhaltern) {
            Set<String> vorhanden = new HashSet<>();
            for (Map<String, Object> row : ausDb) {
                Object ko = row.get("konto");
                if (ko != null) {
                    // Numbers are compared as trimmed strings, so a stored " 1200" or an Integer
                    // 1200 both count as account "1200".
                    vorhanden.add(ko.toString().trim());
                }
            }
            // For example, if the database holds 1000 and 1200, then 3998 placeholder rows are
            // added.
            for (int n = KONTO_PLATZHALTER_MIN; n <= KONTO_PLATZHALTER_MAX; n++) {
                String konto = String.valueOf(n);
                if (!vorhanden.contains(konto)) {
                    alle.add(platzhalterZeile(konto));
                }
            }
        }
        // The sort is numeric by account, so "900" sorts before "1000". Rows with a missing or
        // non-numeric account go last, and because ArrayList.sort is stable they keep their
        // relative order.
        alle.sort(Comparator.comparingInt(KategorieStammbaumDialog::kontoNummer));
        return alle;
    }

    private static Map<String, Object> platzhalterZeile(String konto) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put(KEY_PLATZHALTER, Boolean.TRUE);
        // A null id means a placeholder can never be matched by waehleNachId.
        m.put("kategorieId", null);
        m.put("konto", konto);
        m.put("bezeichnung", "");
        // The area is derived from the number, so placeholders appear under the matching area tab.
        m.put("bereich", KategorieRepo.bereichLabelFuerKonto(konto));
        m.put("status", "(nicht angelegt)");
        return m;
    }

    /**
     * For example, "1200" gives 1200, while "12a" or null gives Integer.MAX_VALUE.
     */
    private static int kontoNummer(Map<String, Object> row) {
        Object ko = row.get("konto");
        if (ko == null) {
            return Integer.MAX_VALUE;
        }
        try {
            return Integer.parseInt(ko.toString().trim());
        } catch (NumberFormatException ex) {
            return Integer.MAX_VALUE;
        }
    }

    private void aktualisiereBearbeitenButton() {
        kategorieBearbeitenButton.setEnabled(kategorieTable.getSelectedRow() >= 0);
    }

    private Map<String, Object> getAusgewaehlteZeile() {
        int viewRow = kategorieTable.getSelectedRow();
        if (viewRow < 0) {
            return null;
        }
        // The view index must be mapped to the model index because of the row sorter. The bounds
        // check returns null rather than throwing if the list and the model disagree.
        int modelRow = kategorieTable.convertRowIndexToModel(viewRow);
        if (modelRow < 0 || modelRow >= kategorieZeilen.size()) {
            return null;
        }
        return kategorieZeilen.get(modelRow);
    }

    private void oeffneBearbeitenDialog() {
        Map<String, Object> zeile = getAusgewaehlteZeile();
        if (zeile == null) {
            // This is reached, for example, by a double-click when no row is selected.
            JOptionPane.showMessageDialog(
                    UIUtils.dialogParent(this),
                    "Bitte ein Konto wählen.",
                    "Hinweis",
                    JOptionPane.WARNING_MESSAGE);
            return;
        }
        // The selected row, placeholders included, is handed over as it is. In the callback, the
        // reload runs first so kategorieZeilen already holds the fresh rows. Then the owner is
        // notified, and only then is the edited record selected.
        KategorieKontoBearbeitenDialog dlg = new KategorieKontoBearbeitenDialog(this, zeile, kategorieId -> {
            loadData();
            if (onChanged != null) {
                onChanged.run();
            }
            waehleNachId(kategorieId);
        });
        dlg.setVisible(true);
    }

    private void waehleNachId(int kategorieId) {
        // This is a linear search over the visible rows only, so a record hidden by the current
        // area tab is not selected.
        for (int modelRow = 0; modelRow < kategorieZeilen.size(); modelRow++) {
            Object id = kategorieZeilen.get(modelRow).get("kategorieId");
            // Objects.equals boxes kategorieId to an Integer, so ids stored as any other type,
            // such as Long, never match.
            if (id instanceof Integer && Objects.equals(kategorieId, id)) {
                int view = kategorieTable.convertRowIndexToView(modelRow);
                if (view >= 0) {
                    kategorieTable.setRowSelectionInterval(view, view);
                }
                return;
            }
        }
    }
}
