/*
 * Shows and edits the rules that route production quantities to a quantity-report (Mengenrapport)
 * target account. Each rule takes an actual processing category, an optional raw-material category
 * filter and an optional container filter. refreshData pulls the combo choices and the rule rows
 * from ProductConfigurationManager into rapportZeilen and the table model in the same order.
 * Selecting a table row copies that rule into the form. Add, save and delete read the form or the
 * selected row, call the manager, then reload everything. The rapportAuswahlProgrammatisch flag
 * stops the selection listener from refilling the form while code clears the selection, and the
 * Scrollable methods let the panel sit in a scroll pane that fits its width.
 */
package gui.panel;

import core.Config;
import core.ProductConfigurationManager;

import dto.KategorieAuswahlEintrag;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.HierarchyEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumnModel;

import util.ContainerVerwaltungFormStyle;
import util.LogManager;
import util.UIUtils;

/**
 * Zuordnung: Verarbeitung (Ist, Prod.) → optional Rohstoff (Filter) + Gebinde (Filter) → Regel: weiches Ist-Merkmal wird dem Mengenrapport zugeschrieben.
 */
public class RapportZuordnungPanel extends JPanel implements Scrollable {

    /**
     * Shared logger; the only use is in refreshData, which logs load failures instead of showing a
     * dialog.
     */
    private static final LogManager logger = LogManager.getInstance();

    /**
     * An HTML fragment without html/body tags, because aktualisiereBeschreibungWrap wraps it in a
     * body with an explicit pixel width so the label's HTML renderer breaks the lines at that
     * width.
     */
    private static final String BESCHREIBUNG_HTML_INNEN = "<b>Was Sie hier tun:</b> Verarbeitung, Rohstoff und Gebinde sind <b>Merkmale aus der Produktionserfassung</b> (was wirklich produziert wurde) – sie sind noch keine Rapport-Begriffe. "
            + "Der <b>Mengenrapport</b> dagegen gruppiert Liter nach Meldezeilen (Konten im Rapport-Stammbaum). "
            + "<b>Jede Zeile unten ist eine Regel:</b> „Wenn eine Produktionsposition diese Ist-Verarbeitung hat (und optional diesen Rohstoff / dieses Gebinde), "
            + "dann fließen die Liter in <b>diese</b> Rapport-Zielzeile.“ "
            + "Leerer Rohstoff = alle Arten; leeres Gebinde = alle Gebinde.";

    /** Erklärung — Zeilenlänge folgt der verfügbaren Panel-Breite. */
    private JLabel beschreibungLabel;

    /** Marker: keine Beschränkung nach Gebinde-Kategorie (Produktion). */
    private static final Object ALLE_GEBINDE_MARKER = new Object() {
        // The combo displays this text; it matches what formatGebindeZelle writes in the table for
        // a rule with no container filter.
        @Override
        public String toString() {
            return "(alle Gebinde)";
        }
    };

    /** Marker: keine Beschränkung nach Rohstoff-Art. */
    private static final Object ALLE_ARTEN_MARKER = new Object() {
        // The getters test for this object by identity (==), so only this one instance means "no
        // filter" and a look-alike string would not.
        @Override
        public String toString() {
            return "(alle Arten)";
        }
    };

    /**
     * Table cells are never editable; every row at model index i comes from rapportZeilen.get(i),
     * so both must always be rebuilt together.
     */
    private final DefaultTableModel rapportTableModel;
    private JTable rapportTable;
    /**
     * Raw rule maps from the manager, read by key (mappingId, verarbeitungKatId, artKatId,
     * gebindeKonto, rapportKonto and display fields); refreshData replaces the list with a fresh
     * copy.
     */
    private List<Map<String, Object>> rapportZeilen = new ArrayList<>();

    private JComboBox<KategorieAuswahlEintrag> verarbeitungIstComboBox;
    private JComboBox<Object> artKatComboBox;
    private JComboBox<Object> gebindeComboBox;
    private JComboBox<KategorieAuswahlEintrag> rapportComboBox;
    /**
     * True while code clears the table selection, so the selection listener ignores the resulting
     * events and does not overwrite the form.
     */
    private boolean rapportAuswahlProgrammatisch;
    /** {@code true}: Aktionen nur über {@link #actionRapportHinzufuegen()} etc.; keine eigenen Buttons. */
    private final boolean aktionenNurExtern;

    /**
     * The no-argument form shows the panel's own action buttons.
     */
    public RapportZuordnungPanel() {
        this(false);
    }

    /**
     * @param aktionenNurExtern wenn {@code true}, ohne eigene Aktionsbuttons im Formular.
     */
    public RapportZuordnungPanel(boolean aktionenNurExtern) {
        super(new BorderLayout());
        this.aktionenNurExtern = aktionenNurExtern;
        setBackground(Color.WHITE);
        setBorder(ContainerVerwaltungFormStyle.editPanelBorder("Produktion → Mengenrapport"));

        // Five display columns; the fourth and fifth show the target account and its label
        // straight from the map.
        rapportTableModel = new DefaultTableModel(
            new Object[]{"Ist-Verarbeitung (Prod.)", "Rohstoff (Filter)", "Gebinde (Filter)", "Ziel: Rapport-Konto", "Ziel: Rapport-Bezeichnung"}, 0) {
            @Override
            public boolean isCellEditable(int row, int column) {
                return false;
            }
        };

        beschreibungLabel = new JLabel();
        beschreibungLabel.setFont(ContainerVerwaltungFormStyle.descriptionFont());
        beschreibungLabel.setForeground(Color.DARK_GRAY);
        beschreibungLabel.setBorder(BorderFactory.createEmptyBorder(0, 0, 10, 0));
        beschreibungLabel.setVerticalAlignment(SwingConstants.TOP);
        add(beschreibungLabel, BorderLayout.NORTH);
        // Every resize re-wraps the description so its line length follows the current width.
        addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent e) {
                aktualisiereBeschreibungWrap();
            }
        });
        // When the panel becomes displayable it may have a real width for the first time;
        // invokeLater runs the re-wrap after the pending layout pass has set that width.
        addHierarchyListener(e -> {
            if ((e.getChangeFlags() & HierarchyEvent.DISPLAYABILITY_CHANGED) != 0 && isDisplayable()) {
                SwingUtilities.invokeLater(this::aktualisiereBeschreibungWrap);
            }
        });

        rapportTable = new JTable(rapportTableModel);
        rapportTable.setFont(ContainerVerwaltungFormStyle.formFieldFont());
        rapportTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // With the auto row sorter, a sorted view row no longer matches the model row, which is
        // why every lookup into rapportZeilen goes through convertRowIndexToModel.
        rapportTable.setAutoCreateRowSorter(true);
        // Auto-resize is off so the preferred widths set in applyRapportTableColumnWidths are kept
        // and the scroll pane shows a horizontal bar instead of squeezing the columns.
        rapportTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        rapportTable.setPreferredScrollableViewportSize(new Dimension(320, 240));
        UIUtils.applyCatalogTableChrome(rapportTable);
        JScrollPane rScroll = new JScrollPane(rapportTable);
        rScroll.setBorder(BorderFactory.createLineBorder(Color.GRAY, 1));
        rScroll.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        rScroll.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
        add(rScroll, BorderLayout.CENTER);

        JPanel formular = new JPanel(new GridBagLayout());
        formular.setBackground(Color.WHITE);
        formular.setBorder(BorderFactory.createCompoundBorder(
            BorderFactory.createTitledBorder(
                BorderFactory.createLineBorder(Color.LIGHT_GRAY, 1),
                "Regel: Produktionsmerkmale → Rapport-Zeile",
                TitledBorder.LEFT,
                TitledBorder.TOP,
                Config.getAppFont().deriveFont(Font.BOLD, 12f),
                Color.DARK_GRAY),
            BorderFactory.createEmptyBorder(8, 8, 8, 8)));

        // One constraints object is reused for all form rows, so every row sets gridx, weightx,
        // fill and insets again rather than inheriting the previous row's values.
        GridBagConstraints gbc = new GridBagConstraints();
        ContainerVerwaltungFormStyle.initFormGridBag(gbc);
        gbc.anchor = GridBagConstraints.WEST;
        Insets insLab = new Insets(5, 5, 2, 8);
        Insets insCombo = new Insets(0, 5, 8, 5);
        // Row counter for the grid: labels go in column 0 with no stretch, combos in column 1 with
        // weightx 1 and horizontal fill.
        int zeile = 0;

        gbc.gridy = zeile;
        gbc.gridx = 0;
        gbc.weightx = 0;
        gbc.weighty = 0;
        gbc.fill = GridBagConstraints.NONE;
        gbc.insets = insLab;
        formular.add(ContainerVerwaltungFormStyle.createFormLabel("Ist-Verarbeitung (Prod.):"), gbc);
        gbc.gridx = 1;
        gbc.weightx = 1;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.insets = insCombo;
        verarbeitungIstComboBox = new JComboBox<>();
        verarbeitungIstComboBox.setFont(ContainerVerwaltungFormStyle.formFieldFont());
        // The prototype is set before the minimum size, because setComboMindestBreiteNiedrig reads
        // the preferred height that the prototype affects.
        setComboPrototypeAuswahl(verarbeitungIstComboBox);
        setComboMindestBreiteNiedrig(verarbeitungIstComboBox);
        UIUtils.applyRoundedFilterFieldStyle(verarbeitungIstComboBox);
        formular.add(verarbeitungIstComboBox, gbc);
        zeile++;

        gbc.gridy = zeile;
        gbc.gridx = 0;
        gbc.weightx = 0;
        gbc.fill = GridBagConstraints.NONE;
        gbc.insets = insLab;
        formular.add(ContainerVerwaltungFormStyle.createFormLabel("Rohstoff (Filter, opt.):"), gbc);
        gbc.gridx = 1;
        gbc.weightx = 1;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.insets = insCombo;
        artKatComboBox = new JComboBox<>();
        artKatComboBox.setFont(ContainerVerwaltungFormStyle.formFieldFont());
        setComboPrototypeAuswahl(artKatComboBox);
        setComboMindestBreiteNiedrig(artKatComboBox);
        UIUtils.applyRoundedFilterFieldStyle(artKatComboBox);
        formular.add(artKatComboBox, gbc);
        zeile++;

        gbc.gridy = zeile;
        gbc.gridx = 0;
        gbc.weightx = 0;
        gbc.fill = GridBagConstraints.NONE;
        gbc.insets = insLab;
        formular.add(ContainerVerwaltungFormStyle.createFormLabel("Gebinde (Filter):"), gbc);
        gbc.gridx = 1;
        gbc.weightx = 1;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.insets = insCombo;
        gebindeComboBox = new JComboBox<>();
        gebindeComboBox.setFont(ContainerVerwaltungFormStyle.formFieldFont());
        setComboPrototypeAuswahl(gebindeComboBox);
        setComboMindestBreiteNiedrig(gebindeComboBox);
        UIUtils.applyRoundedFilterFieldStyle(gebindeComboBox);
        formular.add(gebindeComboBox, gbc);
        zeile++;

        gbc.gridy = zeile;
        gbc.gridx = 0;
        gbc.weightx = 0;
        gbc.fill = GridBagConstraints.NONE;
        gbc.insets = insLab;
        formular.add(ContainerVerwaltungFormStyle.createFormLabel("Ziel im Mengenrapport:"), gbc);
        gbc.gridx = 1;
        gbc.weightx = 1;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.insets = insCombo;
        rapportComboBox = new JComboBox<>();
        rapportComboBox.setFont(ContainerVerwaltungFormStyle.formFieldFont());
        setComboPrototypeAuswahl(rapportComboBox);
        setComboMindestBreiteNiedrig(rapportComboBox);
        UIUtils.applyRoundedFilterFieldStyle(rapportComboBox);
        // zeile is not incremented after this last combo, so the action row below uses zeile + 1
        // to land one row lower.
        formular.add(rapportComboBox, gbc);

        // With aktionenNurExtern the buttons are omitted and an outside caller drives the same
        // logic through the public action methods.
        if (!aktionenNurExtern) {
            JPanel aktionen = ContainerVerwaltungFormStyle.createAktionenPanel();
            JButton neuBtn = new JButton("Hinzufügen");
            neuBtn.setFont(ContainerVerwaltungFormStyle.aktionenButtonFont());
            neuBtn.setPreferredSize(ContainerVerwaltungFormStyle.aktionenButtonSize());
            neuBtn.addActionListener(e -> speichernAlsNeu());
            aktionen.add(neuBtn);
            JButton updBtn = UIUtils.createSaveButton("Speichern", ContainerVerwaltungFormStyle.aktionenButtonSize().width);
            updBtn.setFont(ContainerVerwaltungFormStyle.aktionenButtonFont());
            updBtn.setPreferredSize(ContainerVerwaltungFormStyle.aktionenButtonSize());
            updBtn.addActionListener(e -> speichernAusgewaehlt());
            aktionen.add(updBtn);
            JButton delBtn = new JButton("Löschen");
            delBtn.setFont(ContainerVerwaltungFormStyle.aktionenButtonFont());
            delBtn.setPreferredSize(ContainerVerwaltungFormStyle.aktionenButtonSize());
            delBtn.addActionListener(e -> loeschenAusgewaehlt());
            aktionen.add(delBtn);
            JButton resetBtn = new JButton("Formular leeren");
            resetBtn.setFont(ContainerVerwaltungFormStyle.aktionenButtonFont());
            resetBtn.setPreferredSize(ContainerVerwaltungFormStyle.aktionenButtonSize());
            // Clears the selection under the programmatic flag; without it the listener could fire
            // on the clear, and the finally block resets the flag even if clearing fails.
            resetBtn.addActionListener(e -> {
                rapportAuswahlProgrammatisch = true;
                try {
                    rapportTable.clearSelection();
                    formularLeeren();
                } finally {
                    rapportAuswahlProgrammatisch = false;
                }
            });
            aktionen.add(resetBtn);
            gbc.gridy = zeile + 1;
            gbc.gridx = 0;
            // The action row spans both grid columns; gridwidth is set only here, after every
            // other form component has been added.
            gbc.gridwidth = 2;
            gbc.weightx = 0;
            gbc.fill = GridBagConstraints.HORIZONTAL;
            gbc.insets = new Insets(10, 5, 5, 5);
            formular.add(aktionen, gbc);
        }

        add(formular, BorderLayout.SOUTH);

        // Ignores intermediate drag events and programmatic changes, converts the sorted view row
        // to the model row, and bounds-checks it against rapportZeilen before filling the form
        // from that map.
        rapportTable.getSelectionModel().addListSelectionListener(e -> {
            if (e.getValueIsAdjusting() || rapportAuswahlProgrammatisch) {
                return;
            }
            int viewRow = rapportTable.getSelectedRow();
            if (viewRow < 0) {
                return;
            }
            int modelRow = rapportTable.convertRowIndexToModel(viewRow);
            if (modelRow >= 0 && modelRow < rapportZeilen.size()) {
                formularAusZeile(rapportZeilen.get(modelRow));
            }
        });

        // Loads data at construction; the description wrap is deferred because the panel has no
        // width yet.
        refreshData();
        SwingUtilities.invokeLater(this::aktualisiereBeschreibungWrap);
    }

    /**
     * Passt den HTML-Zeilenumbruch an die tatsächliche Breite an.
     */
    private void aktualisiereBeschreibungWrap() {
        if (beschreibungLabel == null) {
            return;
        }
        // With no usable width, a width is taken from the screen and clamped to 280..720: a 1920
        // px screen gives 1720, capped to 720; a 400 px screen gives 200, raised to 280. Otherwise
        // insets and 24 px are removed: 600 px wide with 10 px insets gives 600-20-24=556, and the
        // result is never below 200.
        int w = getWidth();
        if (!isDisplayable() || w < 80) {
            w = Math.min(720, Math.max(280, Toolkit.getDefaultToolkit().getScreenSize().width - 200));
        } else {
            Insets ins = getInsets();
            w = Math.max(200, w - ins.left - ins.right - 24);
        }
        beschreibungLabel.setText(
                "<html><body style='width:" + w + "px'>" + BESCHREIBUNG_HTML_INNEN + "</body></html>");
    }

    @Override
    public Dimension getPreferredScrollableViewportSize() {
        // The panel asks the viewport for its full preferred size.
        return getPreferredSize();
    }

    @Override
    public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) {
        // Fixed unit steps: 16 px vertically, 10 px horizontally.
        return orientation == SwingConstants.VERTICAL ? 16 : 10;
    }

    @Override
    public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) {
        if (orientation == SwingConstants.VERTICAL) {
            // A block scroll moves 90% of the visible extent, e.g. 500 px visible gives 450;
            // Math.max keeps the step at least 1 when the visible area has zero size.
            return Math.max(1, visibleRect.height * 9 / 10);
        }
        return Math.max(1, visibleRect.width * 9 / 10);
    }

    @Override
    public boolean getScrollableTracksViewportWidth() {
        // Tracking the viewport width stretches or shrinks the panel to the viewport, so the
        // description wraps instead of scrolling sideways; height is not tracked, so tall content
        // scrolls vertically.
        return true;
    }

    @Override
    public boolean getScrollableTracksViewportHeight() {
        return false;
    }

    /**
     * Without a connection only the table and rapportZeilen are emptied; the combos keep whatever
     * they held. With a connection the combos are reloaded first, then the rules, then the form is
     * reset and the column widths are applied. Any exception is only logged.
     */
    public void refreshData() {
        try {
            if (!ProductConfigurationManager.getInstance().isConnectionAvailable()) {
                rapportTableModel.setRowCount(0);
                rapportZeilen.clear();
                return;
            }
            // Combos are filled before formularLeeren runs below, which selects index 0 of the
            // filter combos and relies on the marker entries that ladeCombos puts there.
            ladeCombos();
            // The manager's list is copied, so rapportZeilen is a list this panel can clear.
            rapportZeilen = new ArrayList<>(ProductConfigurationManager.getInstance().getAlleRapportMappingsMitDetails());
            rapportTableModel.setRowCount(0);
            for (Map<String, Object> m : rapportZeilen) {
                // Each map produces one row in the same order, keeping model row i aligned with
                // rapportZeilen index i.
                String gebindeTxt = formatGebindeZelle(m);
                rapportTableModel.addRow(new Object[]{
                    formatVerarbeitungIstZelle(m),
                    formatArtKatZelle(m),
                    gebindeTxt,
                    m.get("rapportKonto"),
                    m.get("rapportBezeichnung") != null ? m.get("rapportBezeichnung") : ""
                });
            }
            // After a reload the form shows defaults and nothing is selected, so a following save
            // needs a new row selection.
            rapportAuswahlProgrammatisch = true;
            try {
                rapportTable.clearSelection();
                formularLeeren();
            } finally {
                rapportAuswahlProgrammatisch = false;
            }
            // Widths are set after the rows are added; the guard inside skips it if the table has
            // fewer than five columns.
            applyRapportTableColumnWidths();
        } catch (Exception ex) {
            logger.logError("RapportZuordnungPanel: refreshData", ex);
        }
    }

    private void applyRapportTableColumnWidths() {
        // Columns are addressed by fixed index 0..4, so the guard keeps getColumn from failing on
        // a smaller column model.
        if (rapportTable.getColumnCount() < 5) {
            return;
        }
        TableColumnModel cm = rapportTable.getColumnModel();
        cm.getColumn(0).setPreferredWidth(220);
        cm.getColumn(1).setPreferredWidth(160);
        cm.getColumn(2).setPreferredWidth(200);
        /* Nur Zahl — schmaler, Bezeichnung (Spalte 4) bekommt den Platz */
        cm.getColumn(3).setPreferredWidth(72);
        // The label column gets the most room.
        cm.getColumn(4).setPreferredWidth(260);
    }

    /** Prototyp reduziert die Mindestbreite der Kombobox. */
    private static void setComboPrototypeAuswahl(JComboBox<?> combo) {
        ((JComboBox) combo).setPrototypeDisplayValue(new KategorieAuswahlEintrag(0, "0000", "Kurz"));
    }

    private static void setComboMindestBreiteNiedrig(JComboBox<?> combo) {
        // A 96 px minimum width, and a height of at least 22 px or the preferred height, let the
        // grid shrink the combos on narrow panels without collapsing their height.
        int h = combo.getPreferredSize().height;
        combo.setMinimumSize(new Dimension(96, Math.max(22, h)));
    }

    /**
     * Public entry points for external buttons; each delegates to the same private method the
     * panel's own buttons use.
     */
    public void actionRapportHinzufuegen() {
        speichernAlsNeu();
    }

    public void actionRapportSpeichern() {
        speichernAusgewaehlt();
    }

    public void actionRapportLoeschen() {
        loeschenAusgewaehlt();
    }

    /**
     * Same behaviour as the panel's "Formular leeren" button, including the flag around
     * clearSelection.
     */
    public void actionRapportFormularLeeren() {
        rapportAuswahlProgrammatisch = true;
        try {
            rapportTable.clearSelection();
            formularLeeren();
        } finally {
            rapportAuswahlProgrammatisch = false;
        }
    }

    /**
     * Builds "label (account)" when both are present, otherwise whichever one is non-empty; for a
     * label "A" and account "3100" the cell reads "A (3100)", and with both missing it is empty.
     */
    private static String formatVerarbeitungIstZelle(Map<String, Object> m) {
        Object b = m.get("verarbeitungBezeichnung");
        Object k = m.get("verarbeitungKonto");
        String bs = b != null ? b.toString() : "";
        String ks = k != null ? k.toString() : "";
        if (!bs.isEmpty() && !ks.isEmpty()) {
            return bs + " (" + ks + ")";
        }
        return !ks.isEmpty() ? ks : bs;
    }

    /**
     * A null artKatId means the rule applies to all raw-material kinds, shown with the same text
     * as the marker; otherwise it uses the same label/account format as the processing column.
     */
    private static String formatArtKatZelle(Map<String, Object> m) {
        Object id = m.get("artKatId");
        if (id == null) {
            return "(alle Arten)";
        }
        Object k = m.get("artKatKonto");
        Object b = m.get("artKatBezeichnung");
        String ks = k != null ? k.toString() : "";
        String bs = b != null ? b.toString() : "";
        if (!bs.isEmpty() && !ks.isEmpty()) {
            return bs + " (" + ks + ")";
        }
        return !ks.isEmpty() ? ks : bs;
    }

    /**
     * The container filter is identified by its account string, not an id; a null or empty account
     * means all containers, and otherwise the format is "account — label", the reverse order of
     * the other columns.
     */
    private static String formatGebindeZelle(Map<String, Object> m) {
        Object gk = m.get("gebindeKonto");
        if (gk == null || gk.toString().isEmpty()) {
            return "(alle Gebinde)";
        }
        Object gb = m.get("gebindeBezeichnung");
        if (gb != null && !gb.toString().isEmpty()) {
            return gk + " — " + gb;
        }
        return gk.toString();
    }

    /**
     * Each combo is emptied and refilled from the manager. The raw-material and container combos
     * get their marker at index 0 ahead of the categories, and the target combo is filled from the
     * same processing-category source as the first combo.
     */
    private void ladeCombos() {
        verarbeitungIstComboBox.removeAllItems();
        for (KategorieAuswahlEintrag e : ProductConfigurationManager.getInstance().getVerarbeitungKategorienFuerAuswahl()) {
            verarbeitungIstComboBox.addItem(e);
        }
        artKatComboBox.removeAllItems();
        artKatComboBox.addItem(ALLE_ARTEN_MARKER);
        for (KategorieAuswahlEintrag e : ProductConfigurationManager.getInstance().getFruchtKategorienFuerAuswahl()) {
            artKatComboBox.addItem(e);
        }
        gebindeComboBox.removeAllItems();
        gebindeComboBox.addItem(ALLE_GEBINDE_MARKER);
        for (KategorieAuswahlEintrag e : ProductConfigurationManager.getInstance().getGebindeKategorienFuerAuswahl()) {
            gebindeComboBox.addItem(e);
        }
        rapportComboBox.removeAllItems();
        for (KategorieAuswahlEintrag e : ProductConfigurationManager.getInstance().getVerarbeitungKategorienFuerAuswahl()) {
            rapportComboBox.addItem(e);
        }
    }

    /**
     * The processing and target combos are checked for items before selecting; the two filter
     * combos are set to index 0 without a check, which picks their marker.
     */
    private void formularLeeren() {
        if (verarbeitungIstComboBox.getItemCount() > 0) {
            verarbeitungIstComboBox.setSelectedIndex(0);
        }
        artKatComboBox.setSelectedIndex(0);
        gebindeComboBox.setSelectedIndex(0);
        if (rapportComboBox.getItemCount() > 0) {
            rapportComboBox.setSelectedIndex(0);
        }
    }

    /**
     * Matches the processing category and raw material by id, the container and target by account
     * string. Missing filters fall back to their marker, but an unmatched processing category or
     * target leaves that combo's previous selection in place.
     */
    private void formularAusZeile(Map<String, Object> m) {
        waehleVerarbeitungIstNachId((Integer) m.get("verarbeitungKatId"));
        // The map value is cast to Integer, so artKatId must be stored as an Integer or null.
        Integer artKid = (Integer) m.get("artKatId");
        if (artKid != null) {
            boolean gefunden = false;
            for (int i = 0; i < artKatComboBox.getItemCount(); i++) {
                Object o = artKatComboBox.getItemAt(i);
                if (o instanceof KategorieAuswahlEintrag && ((KategorieAuswahlEintrag) o).getKategorieId() == artKid) {
                    artKatComboBox.setSelectedIndex(i);
                    gefunden = true;
                    break;
                }
            }
            if (!gefunden) {
                artKatComboBox.setSelectedItem(ALLE_ARTEN_MARKER);
            }
        } else {
            artKatComboBox.setSelectedItem(ALLE_ARTEN_MARKER);
        }
        // The container account is cast to String; a null or empty value selects the marker.
        String gk = (String) m.get("gebindeKonto");
        if (gk != null && !gk.isEmpty()) {
            boolean ok = false;
            for (int i = 0; i < gebindeComboBox.getItemCount(); i++) {
                Object o = gebindeComboBox.getItemAt(i);
                if (o instanceof KategorieAuswahlEintrag && gk.equals(((KategorieAuswahlEintrag) o).getKonto())) {
                    gebindeComboBox.setSelectedIndex(i);
                    ok = true;
                    break;
                }
            }
            if (!ok) {
                gebindeComboBox.setSelectedItem(ALLE_GEBINDE_MARKER);
            }
        } else {
            gebindeComboBox.setSelectedItem(ALLE_GEBINDE_MARKER);
        }
        // The loop returns on the first matching account; if none matches, nothing is changed.
        String rk = (String) m.get("rapportKonto");
        if (rk != null) {
            for (int i = 0; i < rapportComboBox.getItemCount(); i++) {
                Object o = rapportComboBox.getItemAt(i);
                if (o instanceof KategorieAuswahlEintrag && rk.equals(((KategorieAuswahlEintrag) o).getKonto())) {
                    rapportComboBox.setSelectedIndex(i);
                    return;
                }
            }
        }
    }

    /**
     * A null id or an id not in the combo leaves the current selection unchanged.
     */
    private void waehleVerarbeitungIstNachId(Integer kategorieId) {
        if (kategorieId == null) {
            return;
        }
        for (int i = 0; i < verarbeitungIstComboBox.getItemCount(); i++) {
            KategorieAuswahlEintrag e = verarbeitungIstComboBox.getItemAt(i);
            if (e.getKategorieId() == kategorieId) {
                verarbeitungIstComboBox.setSelectedIndex(i);
                return;
            }
        }
    }

    /**
     * Returns null only when the combo has no selected item, e.g. when it is empty.
     */
    private Integer getAusgewaehlteVerarbeitungKatId() {
        KategorieAuswahlEintrag e = (KategorieAuswahlEintrag) verarbeitungIstComboBox.getSelectedItem();
        return e != null ? e.getKategorieId() : null;
    }

    /**
     * Null stands for "no raw-material filter", both for the marker and for any item that is not a
     * KategorieAuswahlEintrag.
     */
    private Integer getAusgewaehlteArtKatIdOderNull() {
        Object o = artKatComboBox.getSelectedItem();
        if (o == null || o == ALLE_ARTEN_MARKER) {
            return null;
        }
        if (o instanceof KategorieAuswahlEintrag) {
            return ((KategorieAuswahlEintrag) o).getKategorieId();
        }
        return null;
    }

    /**
     * Returns the container's account rather than an id, matching how rules store and display the
     * container filter; null means all containers.
     */
    private String getAusgewaehltesGebindeKonto() {
        Object o = gebindeComboBox.getSelectedItem();
        if (o == null || o == ALLE_GEBINDE_MARKER) {
            return null;
        }
        if (o instanceof KategorieAuswahlEintrag) {
            return ((KategorieAuswahlEintrag) o).getKonto();
        }
        return null;
    }

    /**
     * Null when the target combo is empty; callers also reject an empty account.
     */
    private String getAusgewaehltesRapportKonto() {
        KategorieAuswahlEintrag e = (KategorieAuswahlEintrag) rapportComboBox.getSelectedItem();
        return e != null ? e.getKonto() : null;
    }

    /**
     * Checks the connection, then that a processing category and a target are chosen; both filters
     * may be null. On success refreshData reloads the table and resets the form before the
     * confirmation dialog appears.
     */
    private void speichernAlsNeu() {
        if (!ProductConfigurationManager.getInstance().isConnectionAvailable()) {
            JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
                Config.getDatabaseUnavailablePopupMessage(), "Fehler", JOptionPane.ERROR_MESSAGE);
            return;
        }
        Integer verarbId = getAusgewaehlteVerarbeitungKatId();
        if (verarbId == null) {
            JOptionPane.showMessageDialog(UIUtils.dialogParent(this), "Bitte eine Ist-Verarbeitung (3xxx) wählen.",
                "Hinweis", JOptionPane.WARNING_MESSAGE);
            return;
        }
        String rapport = getAusgewaehltesRapportKonto();
        if (rapport == null || rapport.isEmpty()) {
            JOptionPane.showMessageDialog(UIUtils.dialogParent(this), "Bitte ein Ziel im Mengenrapport (Rapport-Konto) wählen.",
                "Hinweis", JOptionPane.WARNING_MESSAGE);
            return;
        }
        // Null filter arguments are passed through as "applies to all".
        boolean ok = ProductConfigurationManager.getInstance().addRapportMapping(
            verarbId, getAusgewaehlteArtKatIdOderNull(), getAusgewaehltesGebindeKonto(), rapport);
        if (ok) {
            refreshData();
            JOptionPane.showMessageDialog(UIUtils.dialogParent(this), "Zuordnungsregel angelegt.",
                "Erfolg", JOptionPane.INFORMATION_MESSAGE);
        } else {
            // The manager reports only true/false, so the message lists the possible causes
            // together.
            JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
                "Speichern fehlgeschlagen. Prüfen Sie: eindeutige Kombination, gültige Konten (1/2/3xxx), aktive Kategorien.",
                "Fehler", JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * The selected row supplies only the mappingId; every other value comes from the form, so
     * whatever the form shows at that moment is what gets saved.
     */
    private void speichernAusgewaehlt() {
        int viewRow = rapportTable.getSelectedRow();
        if (viewRow < 0) {
            JOptionPane.showMessageDialog(UIUtils.dialogParent(this), "Bitte eine Zeile in der Tabelle wählen oder „Hinzufügen“ nutzen.",
                "Hinweis", JOptionPane.WARNING_MESSAGE);
            return;
        }
        int modelRow = rapportTable.convertRowIndexToModel(viewRow);
        if (modelRow < 0 || modelRow >= rapportZeilen.size()) {
            return;
        }
        Integer mappingId = (Integer) rapportZeilen.get(modelRow).get("mappingId");
        Integer verarbId = getAusgewaehlteVerarbeitungKatId();
        // Returns silently, with no dialog, when the row has no mappingId or no processing
        // category is chosen.
        if (mappingId == null || verarbId == null) {
            return;
        }
        String rapport = getAusgewaehltesRapportKonto();
        if (rapport == null || rapport.isEmpty()) {
            JOptionPane.showMessageDialog(UIUtils.dialogParent(this), "Bitte ein Ziel im Mengenrapport (Rapport-Konto) wählen.",
                "Hinweis", JOptionPane.WARNING_MESSAGE);
            return;
        }
        // On success refreshData clears the selection, so the user must pick the row again for a
        // further edit.
        boolean ok = ProductConfigurationManager.getInstance().updateRapportMapping(
            mappingId, verarbId, getAusgewaehlteArtKatIdOderNull(), getAusgewaehltesGebindeKonto(), rapport);
        if (ok) {
            refreshData();
            JOptionPane.showMessageDialog(UIUtils.dialogParent(this), "Zuordnungsregel gespeichert.",
                "Erfolg", JOptionPane.INFORMATION_MESSAGE);
        } else {
            JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
                "Speichern fehlgeschlagen. Prüfen Sie: eindeutige Kombination, gültige Konten (1/2/3xxx), aktive Kategorien.",
                "Fehler", JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Finds the rule through the selected view row mapped to the model row, asks for confirmation,
     * and deletes by mappingId.
     */
    private void loeschenAusgewaehlt() {
        int viewRow = rapportTable.getSelectedRow();
        if (viewRow < 0) {
            JOptionPane.showMessageDialog(UIUtils.dialogParent(this), "Bitte eine Zeile wählen.", "Hinweis", JOptionPane.WARNING_MESSAGE);
            return;
        }
        int modelRow = rapportTable.convertRowIndexToModel(viewRow);
        if (modelRow < 0 || modelRow >= rapportZeilen.size()) {
            return;
        }
        Integer mappingId = (Integer) rapportZeilen.get(modelRow).get("mappingId");
        if (mappingId == null) {
            return;
        }
        int r = JOptionPane.showConfirmDialog(UIUtils.dialogParent(this),
            "Diese Zuordnungsregel wirklich löschen?", "Löschen", JOptionPane.YES_NO_OPTION);
        // Any answer other than Yes, including closing the dialog, cancels the delete.
        if (r != JOptionPane.YES_OPTION) {
            return;
        }
        // The table is reloaded only after a successful delete; on failure the rows and selection
        // stay as they were.
        if (ProductConfigurationManager.getInstance().deleteRapportMapping(mappingId)) {
            refreshData();
            JOptionPane.showMessageDialog(UIUtils.dialogParent(this), "Gelöscht.", "Erfolg", JOptionPane.INFORMATION_MESSAGE);
        } else {
            JOptionPane.showMessageDialog(UIUtils.dialogParent(this), "Löschen fehlgeschlagen.", "Fehler", JOptionPane.ERROR_MESSAGE);
        }
    }

}
