/*
 * Builds a three-column Swing screen that links production defaults (Auftragsbezüge, left) to
 * active accounts of the chart of accounts (right), with a hint text and the save and remove
 * buttons in a bottom bar. refreshData pulls both lists from ProductConfigurationManager and
 * rebuildLists redraws them. A press on a left item stores it in selectedAuftrags and narrows the
 * account list to the number range of its typ; a press on an account then stores selectedKonto.
 * updateActionBar turns these two selections into the hint text and the button states. Saving or
 * removing writes through the manager and reloads everything, which drops both selections; the
 * filter row and the search field only change what the lists show, not the loaded data.
 */
package gui.panel;

import core.Config;
import core.ProductConfigurationManager;

import gui.DesignTokens;
import gui.component.verwaltung.VerwaltungCardStyles;
import gui.dialog.KategorieStammbaumDialog;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import util.ContainerIconCatalog;
import util.LogManager;
import util.SvgLoader;
import util.UIUtils;

/**
 * Kontierung-Zuordnung: verknüpft Produktionsvoreinstellungen (Auftragsbezüge)
 * mit konkreten Kontenrahmen-Positionen.
 */
public class ProduktionskontierungPanel extends JPanel {

    private static final LogManager logger = LogManager.getInstance();

    // Design-Tokens
    private static final Color PRIMARY = new Color(0x18, 0x5F, 0xA5);
    /**
     * PRIMARY and its light shade mark the selected item and the active filter button; the SUCCESS
     * shades mark mapped Auftragsbezüge and the badges.
     */
    private static final Color PRIMARY_LIGHT = new Color(0xE6, 0xF1, 0xFB);
    private static final Color SUCCESS = new Color(0x3B, 0x6D, 0x11);
    private static final Color SUCCESS_LIGHT = new Color(0xF4, 0xFA, 0xF0);
    private static final Color SUCCESS_PILL = new Color(0xEA, 0xF3, 0xDE);
    /**
     * Icon backgrounds per typ, chosen in iconBgForTyp; VERB_FILT items reuse PRIMARY_LIGHT
     * through VERARBEITUNG_ICON_BG.
     */
    private static final Color HALTBARKEIT_ICON_BG = new Color(0xE6, 0xF3, 0xDC);
    private static final Color VERARBEITUNG_ICON_BG = PRIMARY_LIGHT;
    private static final Color PRODUKTART_ICON_BG = new Color(0xFA, 0xEE, 0xDA);
    private static final Color PRODUKTART_ICON_FG = new Color(0x85, 0x4F, 0x0B);

    /**
     * The filter labels double as button texts: selectFilter finds the active button by comparing
     * its text with the label, and the three type labels are matched case-insensitively against
     * each row's typLabel. Alle and Nicht zugeordnet let every type through; Nicht zugeordnet also
     * hides mapped rows.
     */
    private static final String FILTER_ALLE = "Alle";
    private static final String FILTER_PRODUKTART = "Rohstoff";
    private static final String FILTER_VERARBEITUNG = "Verarbeitung";
    private static final String FILTER_FILTRATION = "Filtration";
    private static final String FILTER_NUR_OFFEN = "Nicht zugeordnet";

    // UI-Komponenten
    private JLabel statusLabel;
    /**
     * Shows how many Auftragsbezüge pass the current filter, while statusLabel counts over all
     * loaded rows.
     */
    private JLabel auftragsCountLabel;
    private JPanel auftragsListPanel;
    private JPanel kontoListPanel;
    private JTextField kontoSearchField;
    private JLabel actionHintLabel;
    private JButton mapButton;
    private JButton unmapButton;
    /**
     * Every button made by createFilterButton is collected here so selectFilter can restyle all of
     * them in one pass.
     */
    private final List<JButton> filterButtons = new ArrayList<>();
    private String activeFilter = FILTER_ALLE;

    // Daten
    private List<Map<String, Object>> auftragsBasis = new ArrayList<>();
    /**
     * Holds only accounts whose status is Aktiv, as filtered in refreshData.
     */
    private List<Map<String, Object>> kontoBasis = new ArrayList<>();
    /**
     * Both selections point at the very row maps held in auftragsBasis and kontoBasis, and the
     * item panels compare rows by reference; rebuildLists clears both on every reload.
     */
    private Map<String, Object> selectedAuftrags;
    private Map<String, Object> selectedKonto;

    /**
     * Map the auftragsKey (typ:refId) and the kategorieId to the panels currently on screen; both
     * are cleared and refilled on every list rebuild and are used only to restyle the selection.
     */
    private final Map<String, AuftragsItemPanel> auftragsPanels = new LinkedHashMap<>();
    private final Map<Integer, KontoItemPanel> kontoPanels = new LinkedHashMap<>();
    /**
     * Stays false while buildContent runs, so the initial selectFilter call styles the buttons
     * without rebuilding lists whose panels do not exist yet.
     */
    private boolean filterUiReady;

    public ProduktionskontierungPanel() {
        setLayout(new BorderLayout());
        setBackground(DesignTokens.BG_PAGE_ADMIN);
        setBorder(BorderFactory.createEmptyBorder(14, 14, 14, 14));
        add(buildContent(), BorderLayout.CENTER);
        // The first load is queued on the event thread, so it runs after construction has finished
        // and all labels and list panels exist.
        SwingUtilities.invokeLater(this::refreshData);
    }

    private JPanel buildContent() {
        JPanel root = new JPanel(new BorderLayout(0, 12));
        root.setOpaque(false);

        JPanel north = new JPanel();
        north.setLayout(new BoxLayout(north, BoxLayout.Y_AXIS));
        north.setOpaque(false);
        north.add(buildHeaderRow());
        north.add(Box.createVerticalStrut(12));
        north.add(buildFilterRow());
        root.add(north, BorderLayout.NORTH);
        root.add(buildMappingArea(), BorderLayout.CENTER);
        root.add(buildActionBar(), BorderLayout.SOUTH);
        // Must run after buildFilterRow has filled filterButtons; otherwise there would be no
        // button to mark as active.
        initDefaultFilter();
        filterUiReady = true;
        return root;
    }

    private void initDefaultFilter() {
        selectFilter(FILTER_ALLE, false);
    }

    private JPanel buildHeaderRow() {
        JPanel row = new JPanel(new BorderLayout());
        row.setOpaque(false);
        row.setAlignmentX(Component.LEFT_ALIGNMENT);
        row.setMaximumSize(new Dimension(Integer.MAX_VALUE, 44));

        JLabel title = new JLabel("Standard-Produktionskontierung");
        title.setFont(Config.getAppFontH5());
        title.setForeground(DesignTokens.TEXT_PRIMARY);
        row.add(title, BorderLayout.WEST);

        JPanel right = new JPanel(new FlowLayout(FlowLayout.RIGHT, 10, 0));
        right.setOpaque(false);
        right.setAlignmentY(Component.CENTER_ALIGNMENT);

        statusLabel = new JLabel("0 von 0 zugeordnet");
        statusLabel.setFont(Config.getAppTextFont());
        statusLabel.setForeground(DesignTokens.TEXT_SECONDARY);
        right.add(statusLabel);

        // The Kontenrahmen dialog is handed refreshData as its callback; opening the dialog does
        // not by itself reload this panel.
        JButton stammbaumBtn = UIUtils.createStandardAdminButton("Kontenrahmen…", 170);
        stammbaumBtn.addActionListener(e -> {
            Window w = SwingUtilities.getWindowAncestor(this);
            KategorieStammbaumDialog dlg = new KategorieStammbaumDialog(w, this::refreshData);
            dlg.setVisible(true);
        });
        right.add(stammbaumBtn);
        row.add(right, BorderLayout.EAST);
        return row;
    }

    private JPanel buildFilterRow() {
        JPanel row = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 0));
        row.setOpaque(false);
        row.setAlignmentX(Component.LEFT_ALIGNMENT);
        row.setMaximumSize(new Dimension(Integer.MAX_VALUE, 40));

        JLabel label = new JLabel("Zeige:");
        label.setFont(Config.getAppTextFont());
        label.setForeground(DesignTokens.TEXT_SECONDARY);
        row.add(label);
        // The four type filters come first, then a 12 px gap and the Nicht zugeordnet filter.
        for (String f : new String[] { FILTER_ALLE, FILTER_PRODUKTART, FILTER_VERARBEITUNG, FILTER_FILTRATION }) {
            row.add(createFilterButton(f));
        }
        row.add(Box.createHorizontalStrut(12));
        row.add(createFilterButton(FILTER_NUR_OFFEN));
        return row;
    }

    private JButton createFilterButton(String label) {
        int width = filterButtonWidth(label);
        JButton button = UIUtils.createStandardAdminButton(label, width);
        applyFilterButtonSize(button, width);
        // The lambda captures its own label, so each button selects its filter and rebuilds the
        // left list.
        button.addActionListener(e -> selectFilter(label, true));
        filterButtons.add(button);
        return button;
    }

    private void selectFilter(String label, boolean rebuildList) {
        // Set before the rebuild, since filterAuftrags reads activeFilter.
        activeFilter = label;
        for (JButton button : filterButtons) {
            styleFilterButton(button, label.equals(button.getText()));
        }
        // Only the left list depends on the filter; the account list and both selections stay as
        // they are.
        if (rebuildList && filterUiReady) {
            rebuildAuftragsList();
        }
    }

    private static int filterButtonWidth(String text) {
        // The width grows by 12 px per character plus 28 and is clamped to 88..220. For example,
        // Alle gives 76 and is raised to 88, Verarbeitung gives 172, and Nicht zugeordnet gives
        // exactly 220.
        return Math.max(88, Math.min(220, 12 * text.length() + 28));
    }

    private static void applyFilterButtonSize(JButton button, int width) {
        Dimension size = new Dimension(width, 36);
        button.setPreferredSize(size);
        button.setMinimumSize(size);
        button.setMaximumSize(size);
    }

    private void styleFilterButton(JButton button, boolean active) {
        // The width is recomputed from the button text, so restyling keeps the size set in
        // createFilterButton.
        int width = filterButtonWidth(button.getText());
        if (active) {
            button.setBackground(PRIMARY);
            button.setForeground(Color.WHITE);
            button.setFont(Config.getAppFontH6());
            button.setOpaque(true);
            button.setContentAreaFilled(true);
            button.setBorderPainted(true);
            button.setBorder(BorderFactory.createCompoundBorder(
                    BorderFactory.createLineBorder(PRIMARY, 1),
                    BorderFactory.createEmptyBorder(5, 12, 5, 12)));
        } else {
            UIUtils.applyStandardAdminButtonStyle(button, width);
        }
        // Applied after both branches, so active and inactive buttons keep the same fixed box, 36
        // px high.
        applyFilterButtonSize(button, width);
    }

    private JPanel buildMappingArea() {
        // GridLayout gives the three columns equal width; the middle one only holds the link icon
        // and the hint.
        JPanel area = new JPanel(new GridLayout(1, 3, 0, 0));
        area.setOpaque(true);
        area.setBackground(DesignTokens.BG_SURFACE);
        area.setBorder(BorderFactory.createLineBorder(DesignTokens.COLOR_BORDER, 1));
        area.add(buildAuftragsColumn());
        area.add(buildCenterColumn());
        area.add(buildKontoColumn());
        return area;
    }

    private JPanel buildAuftragsColumn() {
        JPanel col = new JPanel(new BorderLayout());
        col.setBackground(DesignTokens.BG_SURFACE);

        // The assignment inside the call creates auftragsCountLabel and hands it to the head in
        // one step; rebuildAuftragsList sets its text later.
        JPanel head = createColumnHead("Auftragsbezüge", auftragsCountLabel = new JLabel(""));
        col.add(head, BorderLayout.NORTH);

        auftragsListPanel = new JPanel();
        auftragsListPanel.setLayout(new BoxLayout(auftragsListPanel, BoxLayout.Y_AXIS));
        auftragsListPanel.setBackground(DesignTokens.BG_SURFACE);
        auftragsListPanel.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
        JScrollPane scroll = new JScrollPane(auftragsListPanel);
        scroll.setBorder(BorderFactory.createEmptyBorder());
        scroll.getViewport().setBackground(DesignTokens.BG_SURFACE);
        // A 16 px unit increment makes wheel scrolling move by about one row instead of a single
        // pixel.
        scroll.getVerticalScrollBar().setUnitIncrement(16);
        col.add(scroll, BorderLayout.CENTER);
        return col;
    }

    private JPanel buildCenterColumn() {
        JPanel col = new JPanel(new GridBagLayout());
        col.setBackground(DesignTokens.BG_SURFACE);
        // The matte border draws only the left and right lines, which separate the middle column
        // from both lists.
        col.setBorder(BorderFactory.createMatteBorder(0, 1, 0, 1, DesignTokens.COLOR_BORDER));

        JPanel centerBlock = new JPanel();
        centerBlock.setLayout(new BoxLayout(centerBlock, BoxLayout.Y_AXIS));
        centerBlock.setOpaque(false);

        ImageIcon icon = SvgLoader.loadSvgIcon("/rsc/Icon/svg/link.svg", 20, 20);
        JLabel connectIcon = new JLabel(icon);
        connectIcon.setAlignmentX(Component.CENTER_ALIGNMENT);

        JLabel hint = new JLabel(
                "<html><center>Auftragsbezug<br>wählen, dann<br>Konto</center></html>");
        hint.setFont(Config.getAppTextFont());
        hint.setForeground(DesignTokens.TEXT_SECONDARY);
        hint.setAlignmentX(Component.CENTER_ALIGNMENT);
        hint.setHorizontalAlignment(SwingConstants.CENTER);

        centerBlock.add(connectIcon);
        centerBlock.add(Box.createVerticalStrut(8));
        centerBlock.add(hint);

        // A single cell with both weights at 1 keeps the block centred horizontally and vertically
        // in the column.
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.weightx = 1.0;
        gbc.weighty = 1.0;
        gbc.anchor = GridBagConstraints.CENTER;
        col.add(centerBlock, gbc);
        return col;
    }

    private JPanel buildKontoColumn() {
        JPanel col = new JPanel(new BorderLayout());
        col.setBackground(DesignTokens.BG_SURFACE);

        // A null count label means this head shows only its title.
        JPanel head = createColumnHead("Produktionskonten (Kontenrahmen)", null);
        col.add(head, BorderLayout.NORTH);

        JPanel searchWrap = new JPanel(new BorderLayout());
        searchWrap.setBackground(DesignTokens.BG_SURFACE);
        searchWrap.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createMatteBorder(0, 0, 1, 0, DesignTokens.COLOR_BORDER),
                BorderFactory.createEmptyBorder(8, 8, 8, 8)));

        JPanel searchFieldWrap = new JPanel(new BorderLayout(5, 0));
        searchFieldWrap.setBackground(DesignTokens.BG_SURFACE);
        searchFieldWrap.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(DesignTokens.COLOR_BORDER, 1, true),
                BorderFactory.createEmptyBorder(0, 8, 0, 8)));

        ImageIcon searchIcon = SvgLoader.loadSvgIcon("/rsc/Icon/svg/search.svg", 13, 13);
        if (searchIcon != null) {
            searchFieldWrap.add(new JLabel(searchIcon), BorderLayout.WEST);
        }
        kontoSearchField = new JTextField();
        kontoSearchField.setFont(Config.getAppTextFont());
        kontoSearchField.setBorder(BorderFactory.createEmptyBorder(4, 0, 4, 0));
        // Look-and-feels that read this client property, FlatLaf among them, show the text as a
        // placeholder while the field is empty.
        kontoSearchField.putClientProperty("JTextField.placeholderText", "Konto oder Bezeichnung…");
        // Every insert, removal or attribute change rebuilds the account list, so filtering
        // follows each keystroke.
        kontoSearchField.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) {
                rebuildKontoList();
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                rebuildKontoList();
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
                rebuildKontoList();
            }
        });
        searchFieldWrap.add(kontoSearchField, BorderLayout.CENTER);
        searchWrap.add(searchFieldWrap, BorderLayout.CENTER);
        JPanel top = new JPanel(new BorderLayout());
        top.setOpaque(false);
        // Adding head here moves it out of col, because a Swing component has only one parent; top
        // then takes the NORTH slot with the head above the search box.
        top.add(head, BorderLayout.NORTH);
        top.add(searchWrap, BorderLayout.CENTER);
        col.add(top, BorderLayout.NORTH);

        kontoListPanel = new JPanel();
        kontoListPanel.setLayout(new BoxLayout(kontoListPanel, BoxLayout.Y_AXIS));
        kontoListPanel.setBackground(DesignTokens.BG_SURFACE);
        kontoListPanel.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
        JScrollPane scroll = new JScrollPane(kontoListPanel);
        scroll.setBorder(BorderFactory.createEmptyBorder());
        scroll.getViewport().setBackground(DesignTokens.BG_SURFACE);
        scroll.getVerticalScrollBar().setUnitIncrement(16);
        col.add(scroll, BorderLayout.CENTER);
        return col;
    }

    /**
     * countLabel may be null; the head then carries only the upper-cased title.
     */
    private static JPanel createColumnHead(String title, JLabel countLabel) {
        JPanel head = new JPanel(new BorderLayout());
        head.setBackground(DesignTokens.BG_TABLE_ALT);
        head.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createMatteBorder(0, 0, 1, 0, DesignTokens.COLOR_BORDER),
                BorderFactory.createEmptyBorder(9, 14, 9, 14)));
        JLabel lbl = new JLabel(title.toUpperCase());
        lbl.setFont(Config.getAppFontH6());
        lbl.setForeground(DesignTokens.TEXT_SECONDARY);
        head.add(lbl, BorderLayout.WEST);
        if (countLabel != null) {
            countLabel.setFont(Config.getAppTextFont());
            countLabel.setForeground(DesignTokens.TEXT_SECONDARY);
            head.add(countLabel, BorderLayout.EAST);
        }
        return head;
    }

    private JPanel buildActionBar() {
        JPanel bar = new JPanel(new BorderLayout(10, 0));
        bar.setOpaque(true);
        bar.setBackground(DesignTokens.BG_SURFACE);
        bar.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(DesignTokens.COLOR_BORDER, 1),
                BorderFactory.createEmptyBorder(10, 14, 10, 14)));

        actionHintLabel = new JLabel("Wähle links einen Auftragsbezug, dann rechts das Produktionskonto.");
        actionHintLabel.setFont(Config.getAppTextFont());
        actionHintLabel.setForeground(DesignTokens.TEXT_SECONDARY);
        bar.add(actionHintLabel, BorderLayout.CENTER);

        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 0));
        buttons.setOpaque(false);

        mapButton = VerwaltungCardStyles.createStandardSaveButton("Zuordnung speichern");
        // Stays disabled until an account is picked (see updateActionBar); the remove button stays
        // hidden until a mapped Auftragsbezug is selected.
        mapButton.setEnabled(false);
        mapButton.addActionListener(e -> saveMapping());
        unmapButton = UIUtils.createStandardAdminButton("Zuordnung aufheben", 200);
        unmapButton.setVisible(false);
        unmapButton.addActionListener(e -> removeMapping());

        buttons.add(mapButton);
        buttons.add(unmapButton);
        bar.add(buttons, BorderLayout.EAST);
        return bar;
    }

    // ═══ Daten laden & UI aktualisieren ══════════════════════════════════════

    public void refreshData() {
        // Without a connection, both lists are emptied and redrawn, so the screen shows the empty
        // state and 0 von 0 instead of stale rows. Any exception is only logged, and the lists
        // keep what they held before.
        try {
            if (!ProductConfigurationManager.getInstance().isConnectionAvailable()) {
                auftragsBasis.clear();
                kontoBasis.clear();
                rebuildLists();
                return;
            }
            auftragsBasis = ProductConfigurationManager.getInstance().getAlleAuftragsbezuege();
            // Accounts without a status fail this check too, since String.valueOf(null) yields the
            // text null.
            kontoBasis = ProductConfigurationManager.getInstance()
                    .getAlleKategorienFuerVerwaltung()
                    .stream()
                    .filter(k -> "Aktiv".equalsIgnoreCase(String.valueOf(k.get("status"))))
                    .collect(Collectors.toList());
            rebuildLists();
        } catch (Exception ex) {
            logger.logError("ProduktionskontierungPanel: refreshData", ex);
        }
    }

    private void rebuildLists() {
        // Counts rows with a non-blank kontoNr over all loaded rows, ignoring the filter; for
        // example, 3 numbered rows out of 5 give 3 von 5 zugeordnet.
        int mapped = 0;
        for (Map<String, Object> auftrag : auftragsBasis) {
            Object kn = auftrag.get("kontoNr");
            if (kn != null && !kn.toString().isBlank())
                mapped++;
        }
        statusLabel.setText(mapped + " von " + auftragsBasis.size() + " zugeordnet");

        // Selections are dropped because the lists may now hold different row maps and the old
        // panels are discarded; with no selection, matchesKontoBereich lets every account through.
        selectedAuftrags = null;
        selectedKonto = null;
        rebuildAuftragsList();
        rebuildKontoList();
        updateActionBar();
    }

    private void rebuildAuftragsList() {
        if (auftragsListPanel == null || auftragsCountLabel == null)
            return;
        // Panels and the key map are rebuilt from scratch, so panels from earlier rebuilds can no
        // longer be restyled.
        auftragsListPanel.removeAll();
        auftragsPanels.clear();

        List<Map<String, Object>> filtered = filterAuftrags();
        auftragsCountLabel.setText(filtered.size() + " Einträge");

        if (filtered.isEmpty()) {
            JLabel empty = new JLabel("Keine Auftragsbezüge für den Filter.");
            empty.setFont(Config.getAppTextFont());
            empty.setForeground(DesignTokens.TEXT_SECONDARY);
            empty.setAlignmentX(Component.LEFT_ALIGNMENT);
            auftragsListPanel.add(empty);
        } else {
            for (Map<String, Object> row : filtered) {
                AuftragsItemPanel item = new AuftragsItemPanel(row);
                auftragsPanels.put(auftragsKey(row), item);
                auftragsListPanel.add(item);
                // The strut puts 4 px between items in the vertical BoxLayout.
                auftragsListPanel.add(Box.createVerticalStrut(4));
            }
        }
        // revalidate and repaint are needed after removeAll and add; without them the old layout
        // stays on screen.
        auftragsListPanel.revalidate();
        auftragsListPanel.repaint();
    }

    private List<Map<String, Object>> filterAuftrags() {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> row : auftragsBasis) {
            // The type filter is checked first; Nicht zugeordnet then drops rows that isMapped
            // reports as mapped, which means a positive kategorieId.
            if (!matchesTypFilter(row))
                continue;
            if (FILTER_NUR_OFFEN.equals(activeFilter) && isMapped(row))
                continue;
            out.add(row);
        }
        return out;
    }

    private boolean matchesTypFilter(Map<String, Object> row) {
        if (FILTER_ALLE.equals(activeFilter) || FILTER_NUR_OFFEN.equals(activeFilter))
            return true;
        // Compares against the row's display label, not its typ code; for example, a row with
        // typLabel VERARBEITUNG matches the Verarbeitung filter because case is ignored.
        String label = text(row, "typLabel");
        return activeFilter.equalsIgnoreCase(label);
    }

    private void rebuildKontoList() {
        if (kontoListPanel == null)
            return;
        kontoListPanel.removeAll();
        kontoPanels.clear();

        // The search text is trimmed and lower-cased; a search field that is still null counts as
        // no search.
        String search = kontoSearchField != null ? kontoSearchField.getText().trim().toLowerCase() : "";
        // Numbers are collected from all active accounts before the range and search filters, so
        // an account is still indented as a child when the search hides its parent.
        Set<String> allNrs = kontoBasis.stream()
                .map(k -> text(k, "konto"))
                .filter(s -> !s.isBlank())
                .collect(Collectors.toSet());

        List<Map<String, Object>> filtered = new ArrayList<>();
        for (Map<String, Object> k : kontoBasis) {
            if (!matchesKontoBereich(k))
                continue;
            String nr = text(k, "konto");
            String bez = text(k, "bezeichnung");
            // A row passes if the search is empty or occurs in its number or its name; for
            // example, 31 matches 3100 and 3105 but not 4100.
            if (!search.isEmpty() && !nr.toLowerCase().contains(search)
                    && !bez.toLowerCase().contains(search)) {
                continue;
            }
            filtered.add(k);
        }

        for (Map<String, Object> k : filtered) {
            String nr = text(k, "konto");
            boolean child = isChildKonto(nr, allNrs);
            KontoItemPanel item = new KontoItemPanel(k, child);
            // Keyed by kategorieId; selectAuftrags and selectKonto walk this map's values to
            // restyle the panels.
            kontoPanels.put((Integer) k.get("kategorieId"), item);
            kontoListPanel.add(item);
            kontoListPanel.add(Box.createVerticalStrut(3));
        }
        kontoListPanel.revalidate();
        kontoListPanel.repaint();
    }

    private boolean matchesKontoBereich(Map<String, Object> konto) {
        // Without a selected Auftragsbezug every account is shown, including any with a blank
        // number.
        if (selectedAuftrags == null)
            return true;
        String typ = text(selectedAuftrags, "typ");
        String nr = text(konto, "konto");
        if (nr.isEmpty())
            return false;
        // The first digit selects the range: ART_ROHSTOFF takes numbers starting with 1,
        // HALT_VERARB with 3, VERB_FILT with 4, and any other typ shows every numbered account.
        // For example, 3105 is shown for HALT_VERARB and hidden for VERB_FILT.
        char prefix = nr.charAt(0);
        if ("ART_ROHSTOFF".equals(typ))
            return prefix == '1';
        if ("HALT_VERARB".equals(typ))
            return prefix == '3';
        if ("VERB_FILT".equals(typ))
            return prefix == '4';
        return true;
    }

    private void selectAuftrags(Map<String, Object> row) {
        // Choosing another Auftragsbezug always drops the account choice, since the previous
        // account may lie outside the new range.
        selectedAuftrags = row;
        selectedKonto = null;
        for (AuftragsItemPanel p : auftragsPanels.values()) {
            // A reference comparison: only the panel built from this exact row map is highlighted.
            p.setSelected(p.getRow() == row);
        }
        for (KontoItemPanel p : kontoPanels.values()) {
            p.setSelected(false);
        }
        // The rebuild applies the new range filter and creates fresh, unselected account panels.
        rebuildKontoList();
        updateActionBar();
    }

    private void selectKonto(Map<String, Object> row) {
        // Accounts can be picked only after an Auftragsbezug; a press without one is ignored and
        // highlights nothing.
        if (selectedAuftrags == null)
            return;
        selectedKonto = row;
        for (KontoItemPanel p : kontoPanels.values()) {
            p.setSelected(p.getRow() == row);
        }
        updateActionBar();
    }

    private void updateActionBar() {
        // No Auftragsbezug selected: general hint, saving disabled, remove button hidden.
        if (selectedAuftrags == null) {
            actionHintLabel.setText("<html>Wähle links einen Auftragsbezug, dann rechts das Produktionskonto.</html>");
            mapButton.setEnabled(false);
            unmapButton.setVisible(false);
            return;
        }

        String name = text(selectedAuftrags, "stammBez");
        String kontoNr = text(selectedAuftrags, "kontoNr");
        // Here mapped means a non-blank kontoNr, the same test as the status count; the remove
        // button follows this test, while removeMapping itself checks kategorieId.
        boolean mapped = !kontoNr.isBlank();

        // With an account picked, the hint becomes a question such as Name → Konto 3105
        // Bezeichnung zuordnen? and saving is enabled. Without one, the hint shows the current
        // account or says there is none, and saving stays disabled.
        if (selectedKonto != null) {
            String kn = text(selectedKonto, "konto");
            String kb = text(selectedKonto, "bezeichnung");
            // Values are HTML-escaped because the label renders its text as HTML.
            actionHintLabel.setText("<html><b>" + escapeHtml(name) + "</b> → Konto <b>"
                    + escapeHtml(kn) + " " + escapeHtml(kb) + "</b> zuordnen?</html>");
            mapButton.setEnabled(true);
        } else {
            if (mapped) {
                actionHintLabel.setText(
                        "<html><b>" + escapeHtml(name) + "</b> ist aktuell Konto <b>"
                                + escapeHtml(kontoNr) + "</b> zugeordnet. Wähle ein neues Konto zum Ändern.</html>");
            } else {
                actionHintLabel.setText("<html><b>" + escapeHtml(name)
                        + "</b> hat noch keine Zuordnung. Wähle rechts ein Produktionskonto.</html>");
            }
            mapButton.setEnabled(false);
        }
        unmapButton.setVisible(mapped);
    }

    private void saveMapping() {
        if (selectedAuftrags == null || selectedKonto == null)
            return;
        // The account is stored by its kategorieId; a missing or non-Integer id ends the method
        // silently, and nothing is saved.
        Object kid = selectedKonto.get("kategorieId");
        if (!(kid instanceof Integer kategorieId))
            return;

        try {
            // The manager receives the whole Auftragsbezug row and the chosen id; true means the
            // mapping was stored.
            boolean ok = ProductConfigurationManager.getInstance()
                    .speichereProduktionsVoreinstellungBearbeitet(selectedAuftrags, kategorieId);
            if (ok) {
                VerwaltungCardStyles.flashSaveSuccess(mapButton, "Zuordnung speichern");
                // Reloading after the flash updates counts, badges and green states, and also
                // clears both selections.
                refreshData();
            } else {
                JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
                        "Die Zuordnung konnte nicht gespeichert werden.",
                        "Fehler", JOptionPane.ERROR_MESSAGE);
            }
        } catch (Exception ex) {
            // The exception is logged and its message is shown to the user; no reload happens, so
            // the selections stay as they were.
            logger.logError("ProduktionskontierungPanel: saveMapping", ex);
            JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
                    ex.getMessage(), "Fehler", JOptionPane.ERROR_MESSAGE);
        }
    }

    private void removeMapping() {
        // Acts only on rows whose kategorieId is positive, as tested by isMapped.
        if (selectedAuftrags == null || !isMapped(selectedAuftrags))
            return;
        int opt = JOptionPane.showConfirmDialog(UIUtils.dialogParent(this),
                "Zuordnung für \"" + text(selectedAuftrags, "stammBez") + "\" wirklich aufheben?",
                "Zuordnung aufheben", JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE);
        // Cancel or closing the dialog leaves the mapping unchanged.
        if (opt != JOptionPane.OK_OPTION)
            return;

        // On success the data is reloaded; on false an error dialog appears and the selection
        // stays.
        if (ProductConfigurationManager.getInstance().entferneProduktionsVoreinstellung(selectedAuftrags)) {
            refreshData();
        } else {
            JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
                    "Die Zuordnung konnte nicht entfernt werden.",
                    "Fehler", JOptionPane.ERROR_MESSAGE);
        }
    }

    private static boolean isMapped(Map<String, Object> row) {
        Object kid = row.get("kategorieId");
        // The pattern match accepts any Number; null, non-numbers and values of 0 or below count
        // as unmapped.
        return kid instanceof Number n && n.intValue() > 0;
    }

    private static String auftragsKey(Map<String, Object> row) {
        // Joins typ and refId; for example, HALT_VERARB and 7 give HALT_VERARB:7.
        return text(row, "typ") + ":" + text(row, "refId");
    }

    private static String text(Map<String, Object> row, String key) {
        Object v = row.get(key);
        // Null becomes the empty string and other values are trimmed, so callers can test isBlank
        // or isEmpty without null checks.
        return v != null ? v.toString().trim() : "";
    }

    // ═══ Hilfsmethoden / Icons ═══════════════════════════════════════════════

    private static boolean isChildKonto(String konto, Set<String> allKontos) {
        // Only numeric numbers count. For example, 3105 has the parent 3100 and is a child only if
        // 3100 is among the active accounts, while 3100 itself and a non-numeric number such as
        // 31A are never children.
        if (konto == null || konto.isBlank()) return false;
        try {
            int num = Integer.parseInt(konto.trim());
            // Wenn die Zahl auf 00 endet, ist es ein "Oberkonto" (kein Kind)
            if (num % 100 == 0) return false;
            
            int parentNum = (num / 100) * 100;
            // Eltern-Konto String formatieren (z.B. "00123" -> "00100")
            String parent = String.format("%0" + konto.trim().length() + "d", parentNum);
            return allKontos.contains(parent);
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * Null becomes the empty string, so the callers can concatenate the result directly.
     */
    private static String escapeHtml(String s) {
        if (s == null)
            return "";
        // The ampersand is replaced first. Otherwise the ampersands in the "&lt;" and "&gt;"
        // produced next would be escaped again.
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static String defaultIconForTyp(String typ) {
        // Any typ without its own icon here, ART_ROHSTOFF or an unknown one, falls back to the
        // crate icon.
        if ("HALT_VERARB".equals(typ))
            return "/rsc/Icon/svg/container/clock-five.svg";
        if ("VERB_FILT".equals(typ))
            return "/rsc/Icon/svg/container/filter.svg";
        return "/rsc/Icon/svg/container/apple-crate.svg";
    }

    private static Color iconBgForTyp(String typ) {
        // Same typ split as defaultIconForTyp; every other typ shares PRODUKTART_ICON_BG.
        if ("HALT_VERARB".equals(typ))
            return HALTBARKEIT_ICON_BG;
        if ("VERB_FILT".equals(typ))
            return VERARBEITUNG_ICON_BG;
        return PRODUKTART_ICON_BG;
    }

    // ═══ Inner: Auftragsbezug-Item ═══════════════════════════════════════════

    private final class AuftragsItemPanel extends JPanel {
        /**
         * Card for one Auftragsbezug: an icon square, the type label, the name and, when mapped, a
         * badge with the account number. A left press selects the row through selectAuftrags.
         */
        private final Map<String, Object> row;
        private final JLabel kontoBadge;
        /**
         * In refreshVisual the selected state wins over the mapped state.
         */
        private boolean selected;

        AuftragsItemPanel(Map<String, Object> row) {
            this.row = row;
            setLayout(new BorderLayout(8, 0));
            setOpaque(true);
            setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            setBorder(BorderFactory.createCompoundBorder(
                    BorderFactory.createLineBorder(DesignTokens.COLOR_BORDER, 1, true),
                    BorderFactory.createEmptyBorder(9, 12, 9, 12)));
            setAlignmentX(Component.LEFT_ALIGNMENT);
            setMaximumSize(new Dimension(Integer.MAX_VALUE, 52));

            String typ = text(row, "typ");
            String iconPath = text(row, "iconPfad");
            // The row's icon path is used only when it is non-blank and the catalog accepts it;
            // otherwise the typ's default icon is loaded.
            if (iconPath.isBlank() || !ContainerIconCatalog.isValidIconPath(iconPath)) {
                iconPath = defaultIconForTyp(typ);
            }

            JPanel iconWrap = new JPanel(new GridBagLayout());
            iconWrap.setPreferredSize(new Dimension(28, 28));
            iconWrap.setMinimumSize(new Dimension(28, 28));
            iconWrap.setBackground(iconBgForTyp(typ));
            iconWrap.setBorder(BorderFactory.createLineBorder(new Color(0, 0, 0, 0), 0, true));
            ImageIcon icon = SvgLoader.loadSvgIcon(iconPath, 14, 14);
            // When SvgLoader returns null, the coloured square stays empty.
            if (icon != null) {
                iconWrap.add(new JLabel(icon));
            }
            add(iconWrap, BorderLayout.WEST);

            JPanel textCol = new JPanel();
            textCol.setLayout(new BoxLayout(textCol, BoxLayout.Y_AXIS));
            textCol.setOpaque(false);

            JLabel typeLbl = new JLabel(text(row, "typLabel").toUpperCase());
            typeLbl.setFont(Config.getAppFontH6());
            typeLbl.setForeground(DesignTokens.TEXT_SECONDARY);
            typeLbl.setAlignmentX(Component.LEFT_ALIGNMENT);

            JLabel nameLbl = new JLabel(text(row, "stammBez"));
            nameLbl.setFont(Config.getAppFontH5());
            nameLbl.setForeground(DesignTokens.TEXT_PRIMARY);
            nameLbl.setAlignmentX(Component.LEFT_ALIGNMENT);

            textCol.add(typeLbl);
            textCol.add(nameLbl);
            add(textCol, BorderLayout.CENTER);

            kontoBadge = new JLabel();
            kontoBadge.setFont(Config.getAppFontH6());
            kontoBadge.setBorder(BorderFactory.createEmptyBorder(2, 8, 2, 8));
            kontoBadge.setOpaque(true);
            add(kontoBadge, BorderLayout.EAST);

            // Called once here, so badge and colours match the row before any selection happens.
            refreshVisual();

            MouseAdapter click = new MouseAdapter() {
                @Override
                public void mousePressed(MouseEvent e) {
                    // Only the left button selects; right or middle presses are ignored.
                    if (SwingUtilities.isLeftMouseButton(e)) {
                        selectAuftrags(row);
                    }
                }
            };
            // Wired after all children are added, so the icon, both labels and the badge receive
            // the same adapter.
            wireMouseListeners(this, click);
        }

        Map<String, Object> getRow() {
            return row;
        }

        void setSelected(boolean selected) {
            this.selected = selected;
            refreshVisual();
        }

        private void refreshVisual() {
            boolean mapped = isMapped(row);
            String kn = text(row, "kontoNr");
            // The badge needs both a positive kategorieId and a non-blank kontoNr; a row with only
            // the id turns green but shows no badge.
            if (mapped && !kn.isBlank()) {
                kontoBadge.setText(kn);
                kontoBadge.setBackground(SUCCESS_PILL);
                kontoBadge.setForeground(SUCCESS);
                kontoBadge.setVisible(true);
            } else {
                kontoBadge.setVisible(false);
            }

            // Checks run in order: selected (blue), then mapped (green), else neutral. The padding
            // matches the constructor's border, so switching states does not shift the content.
            if (selected) {
                setBackground(PRIMARY_LIGHT);
                setBorder(BorderFactory.createCompoundBorder(
                        BorderFactory.createLineBorder(PRIMARY, 1, true),
                        BorderFactory.createEmptyBorder(9, 12, 9, 12)));
            } else if (mapped) {
                setBackground(SUCCESS_LIGHT);
                setBorder(BorderFactory.createCompoundBorder(
                        BorderFactory.createLineBorder(SUCCESS, 1, true),
                        BorderFactory.createEmptyBorder(9, 12, 9, 12)));
            } else {
                setBackground(DesignTokens.BG_SURFACE);
                setBorder(BorderFactory.createCompoundBorder(
                        BorderFactory.createLineBorder(DesignTokens.COLOR_BORDER, 1, true),
                        BorderFactory.createEmptyBorder(9, 12, 9, 12)));
            }
        }
    }

    // ═══ Inner: Konto-Item ═══════════════════════════════════════════════════

    private final class KontoItemPanel extends JPanel {
        /**
         * Card for one active account: the number, the name and an Aktiv badge; child accounts are
         * indented by 22 px instead of 10 and their name is grey. A left press calls selectKonto.
         */
        private final Map<String, Object> row;
        private final boolean child;
        private boolean selected;

        KontoItemPanel(Map<String, Object> row, boolean child) {
            this.row = row;
            this.child = child;
            String nr = text(row, "konto");

            setLayout(new BorderLayout(8, 0));
            setOpaque(true);
            int leftPad = child ? 22 : 10;
            setBorder(BorderFactory.createCompoundBorder(
                    BorderFactory.createLineBorder(DesignTokens.COLOR_BORDER, 1, true),
                    BorderFactory.createEmptyBorder(8, leftPad, 8, 10)));
            setAlignmentX(Component.LEFT_ALIGNMENT);
            setMaximumSize(new Dimension(Integer.MAX_VALUE, 40));

            JLabel nrLbl = new JLabel(nr);
            nrLbl.setFont(Config.getAppTextFont());
            nrLbl.setForeground(DesignTokens.TEXT_SECONDARY);
            // A fixed width of 36 px for the number keeps the names aligned across rows.
            nrLbl.setPreferredSize(new Dimension(36, nrLbl.getPreferredSize().height));
            add(nrLbl, BorderLayout.WEST);

            String bez = text(row, "bezeichnung");
            JLabel nameLbl = new JLabel(bez);
            nameLbl.setFont(Config.getAppTextFont());
            nameLbl.setForeground(child ? DesignTokens.TEXT_SECONDARY : DesignTokens.TEXT_PRIMARY);
            add(nameLbl, BorderLayout.CENTER);

            // The badge always reads Aktiv, since kontoBasis holds only active accounts.
            JLabel badge = new JLabel("Aktiv");
            badge.setFont(Config.getAppTextFont());
            badge.setForeground(SUCCESS);
            badge.setBackground(SUCCESS_PILL);
            badge.setOpaque(true);
            badge.setBorder(BorderFactory.createEmptyBorder(1, 6, 1, 6));
            add(badge, BorderLayout.EAST);

            refreshVisual();
            setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));

            MouseAdapter click = new MouseAdapter() {
                @Override
                public void mousePressed(MouseEvent e) {
                    if (SwingUtilities.isLeftMouseButton(e)) {
                        selectKonto(row);
                    }
                }
            };
            wireMouseListeners(this, click);
        }

        Map<String, Object> getRow() {
            return row;
        }

        void setSelected(boolean selected) {
            this.selected = selected;
            refreshVisual();
        }

        private void refreshVisual() {
            // The left padding is recomputed, so selecting keeps the child indentation.
            int leftPad = child ? 22 : 10;
            if (selected) {
                setBackground(PRIMARY_LIGHT);
                setBorder(BorderFactory.createCompoundBorder(
                        BorderFactory.createLineBorder(PRIMARY, 1, true),
                        BorderFactory.createEmptyBorder(8, leftPad, 8, 10)));
            } else {
                setBackground(DesignTokens.BG_SURFACE);
                setBorder(BorderFactory.createCompoundBorder(
                        BorderFactory.createLineBorder(DesignTokens.COLOR_BORDER, 1, true),
                        BorderFactory.createEmptyBorder(8, leftPad, 8, 10)));
            }
        }
    }

    /**
     * Adds the adapter to the root and to every component below it, recursing into containers.
     * Because JComponent extends Container, labels and nested panels are recursed into as well,
     * and each JComponent gets a hand cursor. Components added after this call are not wired.
     */
    private static void wireMouseListeners(Container root, MouseAdapter adapter) {
        root.addMouseListener(adapter);
        if (root instanceof JComponent jc) {
            jc.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        }
        // Components that are not containers get the adapter directly, with no recursion.
        for (Component child : root.getComponents()) {
            if (child instanceof Container childContainer) {
                wireMouseListeners(childContainer, adapter);
            } else {
                child.addMouseListener(adapter);
            }
        }
    }
}
