/*
 * A modal search dialog that lets the user find an active customer, page through the results, and
 * pick one, create a new one, or edit the selected one. The constructor builds a header, a search
 * bar, a card area that switches between the table and an empty-state label, and a footer, and
 * then loads all active customers. Every load (show all, search, reload after creating or editing)
 * ends in setKundenliste. That method replaces alleKunden, resets aktuelleSeite, and lets
 * zeigeSeite put one page of rows into the table model. Choosing a customer stores its id in
 * selectedKundeId and disposes the dialog, so callers read getSelectedKundeId afterwards.
 */
package gui.dialog;

import core.Config;
import core.DBCacheManager;

import gui.DesignTokens;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.RowSorter;
import javax.swing.SortOrder;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.border.EmptyBorder;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableRowSorter;

import model.Kunde;

import service.KundeService;

import util.BaseDialog;
import util.ErrorHandler;
import util.KundeDisplayStrings;
import util.LogManager;
import util.SvgLoader;
import util.UIUtils;

/**
 * The dialog's result is selectedKundeId. It stays -1 unless a row is chosen or a new customer is
 * saved through the sub-dialog.
 */
public class KundenSuchenProduktionDialog extends BaseDialog {
    
    private static final LogManager logger = LogManager.getInstance();
    /**
     * These card names must match both the keys used in tableCardHost.add and the keys passed to
     * CardLayout.show, or the switch between table and placeholder silently does nothing.
     */
    private static final String CARD_KS_TABLE = "ksProdTable";
    private static final String CARD_KS_EMPTY = "ksProdEmpty";

    private static final int DIALOG_WIDTH = 1100;
    private static final int DIALOG_HEIGHT = 560;
    private static final int DIALOG_MIN_WIDTH = 1000;
    private static final int DIALOG_MIN_HEIGHT = 420;
    private static final int TABLE_ROW_HEIGHT = 44;
    /**
     * Rows per page. For example, 250 customers give three pages covering list indexes 0–99,
     * 100–199 and 200–249.
     */
    private static final int SEITEN_GROESSE = 100;
    private static final Color COLOR_BORDER = DesignTokens.COLOR_BORDER;
    private static final Color COLOR_ROW_SELECTED = new Color(230, 241, 251);

    /** Suchbegriff */
    private JTextField tfSuche;
    
    /** Ergebnistabelle mit allen Kundendaten */
    private JTable tabelle;
    
    /** Die ausgewählte KundenNr nach Dialog-Beendigung (-1 wenn keine Auswahl) */
    private int selectedKundeId = -1;
    
    /** Buttons */
    private JButton btnAlleAnzeigen;
    private JButton btnSuchen;
    private JButton btnNeuerKunde;
    private JButton btnSeiteZurueck;
    private JButton btnSeiteWeiter;
    private JPanel tableCardHost;
    private JLabel kundenEmptyPlaceholder;
    private JScrollPane scrollPane;
    
    /** Label für Ergebnisanzahl */
    private JLabel resultCountLabel;
    
    /** Service für Datenbankzugriffe */
    private final KundeService kundeService;
    
    /** Alle geladenen Kunden für die aktuelle Suche */
    private final List<Kunde> alleKunden = new ArrayList<>();
    
    /** Aktuelle Seite (0-basiert) */
    private int aktuelleSeite = 0;
    
    /**
     * All panels are built before the first load, because setKundenliste, zeigeSeite and the card
     * switch dereference tabelle, resultCountLabel and tableCardHost.
     */
    public KundenSuchenProduktionDialog(JDialog parent) {
        super(parent, "Kundensuche", true);
        this.kundeService = new KundeService();
        
        setSize(DIALOG_WIDTH, DIALOG_HEIGHT);
        setMinimumSize(new Dimension(DIALOG_MIN_WIDTH, DIALOG_MIN_HEIGHT));
        setLocationRelativeTo(parent);
        
        JPanel root = new JPanel(new BorderLayout(0, 0));
        root.setBackground(DesignTokens.BG_SURFACE);

        root.add(buildDialogHeader(), BorderLayout.NORTH);
        root.add(buildCenter(), BorderLayout.CENTER);
        // createButtonPanel also registers the "Kunde auswählen" button as the root pane's default
        // button, so Enter outside the search field selects a customer.
        root.add(createButtonPanel(), BorderLayout.SOUTH);

        setContentPane(root);
        
        // Lade alle Kunden beim Start
        ladeAlleKunden();
        
        // Fokus auf Suchfeld setzen
        SwingUtilities.invokeLater(() -> tfSuche.requestFocusInWindow());
    }

    private JPanel buildDialogHeader() {
        JPanel header = new JPanel(new BorderLayout());
        header.setOpaque(true);
        header.setBackground(DesignTokens.BG_SURFACE);
        header.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createMatteBorder(0, 0, 1, 0, COLOR_BORDER),
                new EmptyBorder(14, 18, 10, 18)));
        JLabel title = new JLabel("Kundensuche");
        // Uses the configured H5 font if there is one, otherwise a bold 14pt version of the header
        // font.
        title.setFont(Config.getAppFontH5() != null ? Config.getAppFontH5() : Config.getAppHeaderFont().deriveFont(Font.BOLD, 14f));
        title.setForeground(Config.getAppTextColor());
        header.add(title, BorderLayout.WEST);
        return header;
    }

    private JPanel buildCenter() {
        JPanel center = new JPanel(new BorderLayout(0, 0));
        center.setOpaque(true);
        center.setBackground(DesignTokens.BG_SURFACE);
        center.add(createSuchPanel(), BorderLayout.NORTH);
        center.add(createTablePanel(), BorderLayout.CENTER);
        return center;
    }

    /**
     * Builds the search bar: a bordered wrapper around an icon and a borderless text field, plus
     * the "Suchen" and "Alle anzeigen" buttons on the right.
     */
    private JPanel createSuchPanel() {
        JPanel panel = new JPanel(new BorderLayout(8, 0));
        panel.setOpaque(true);
        panel.setBackground(DesignTokens.BG_SURFACE);
        panel.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createMatteBorder(0, 0, 1, 0, COLOR_BORDER),
                new EmptyBorder(12, 18, 12, 18)));

        JPanel searchWrap = new JPanel(new BorderLayout(6, 0));
        searchWrap.setOpaque(true);
        searchWrap.setBackground(DesignTokens.BG_SURFACE);
        searchWrap.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(COLOR_BORDER, 1),
                new EmptyBorder(0, 10, 0, 8)));
        // The icon is optional; when it cannot be loaded, the text field fills the whole wrapper.
        ImageIcon searchIcon = SvgLoader.loadSvgIconTinted("/rsc/Icon/svg/search.svg", 14, 14, DesignTokens.TEXT_SECONDARY);
        if (searchIcon != null) {
            JLabel iconLbl = new JLabel(searchIcon);
            iconLbl.setBorder(new EmptyBorder(0, 0, 0, 2));
            searchWrap.add(iconLbl, BorderLayout.WEST);
        }
        tfSuche = new JTextField();
        tfSuche.setFont(Config.getAppTextFont());
        // The wrapper draws the visible border and padding, so the field's own border is removed.
        tfSuche.setBorder(null);
        tfSuche.setOpaque(false);
        // A client property that only look-and-feels reading this key show as placeholder text.
        tfSuche.putClientProperty("JTextField.placeholderText", "Name, Adresse, Ort…");
        tfSuche.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                if (e.getKeyCode() == KeyEvent.VK_ENTER) {
                    // Consuming Enter stops the key from reaching the key bindings. As a result,
                    // Enter in the search field runs a search instead of also firing the default
                    // button and closing the dialog with a selection.
                    e.consume();
                    sucheKunden();
                }
            }
        });
        searchWrap.add(tfSuche, BorderLayout.CENTER);
        panel.add(searchWrap, BorderLayout.CENTER);

        JPanel actions = new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 0));
        actions.setOpaque(false);
        btnSuchen = UIUtils.createStandardAdminButton("Suchen", 110);
        ImageIcon btnSearchIcon = SvgLoader.loadSvgIcon("/rsc/Icon/svg/search.svg", 12, 12);
        if (btnSearchIcon != null) {
            btnSuchen.setIcon(btnSearchIcon);
            btnSuchen.setIconTextGap(5);
        }
        btnSuchen.addActionListener(e -> sucheKunden());
        actions.add(btnSuchen);

        btnAlleAnzeigen = UIUtils.createStandardAdminButton("Alle anzeigen", 140);
        ImageIcon usersIcon = SvgLoader.loadSvgIcon("/rsc/Icon/svg/users.svg", 12, 12);
        // Falls back to a second icon file; if neither loads, the button shows text only.
        if (usersIcon == null) {
            usersIcon = SvgLoader.loadSvgIcon("/rsc/Icon/svg/benutzer-alt.svg", 12, 12);
        }
        if (usersIcon != null) {
            btnAlleAnzeigen.setIcon(usersIcon);
            btnAlleAnzeigen.setIconTextGap(5);
        }
        btnAlleAnzeigen.addActionListener(e -> {
            // The field is cleared first because bearbeiteAusgewaehltenKunden later picks between
            // a full reload and a search based on this text.
            tfSuche.setText("");
            ladeAlleKunden();
        });
        actions.add(btnAlleAnzeigen);
        panel.add(actions, BorderLayout.EAST);
        
        return panel;
    }

    /**
     * Builds a CardLayout host with two cards: the scrollable table and a placeholder label used
     * for "no results" and error messages.
     */
    private JPanel createTablePanel() {
        JPanel panel = new JPanel(new BorderLayout());
        panel.setOpaque(true);
        panel.setBackground(DesignTokens.BG_SURFACE);
        panel.setBorder(new EmptyBorder(0, 0, 0, 0));
        tableCardHost = new JPanel(new CardLayout());
        tableCardHost.setBackground(DesignTokens.BG_SURFACE);
        
        // Erstelle Tabelle
        DefaultTableModel model = new DefaultTableModel(
            new String[]{"ID", "Name", "Adresse"}, 0) {
            @Override
            public boolean isCellEditable(int row, int column) {
                return false;
            }
            @Override
            public Class<?> getColumnClass(int columnIndex) {
                // Column 0 holds boxed Integer ids. handleSelection and selectCustomerInTable cast
                // this value straight to int.
                if (columnIndex == 0) return Integer.class;
                if (columnIndex == 1 || columnIndex == 2) return TwoLineValue.class;
                return Object.class;
            }
        };
        
        tabelle = new JTable(model);
        tabelle.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        tabelle.setRowHeight(TABLE_ROW_HEIGHT);
        tabelle.setShowHorizontalLines(false);
        tabelle.setShowVerticalLines(false);
        tabelle.setIntercellSpacing(new Dimension(0, 0));
        
        // Sortierung
        TableRowSorter<DefaultTableModel> sorter = new TableRowSorter<>(model);

        // Compares ids as numbers, falling back to plain string comparison only when a value does
        // not parse. For example, 9 sorts before 10 here, whereas a string comparison would put
        // "10" first.
        sorter.setComparator(0, (o1, o2) -> {
            try {
                return Integer.compare(Integer.parseInt(o1.toString()), Integer.parseInt(o2.toString()));
            } catch (NumberFormatException e) {
                return o1.toString().compareTo(o2.toString());
            }
        });
        // Name and address cells are ordered by TwoLineValue.sortKey, ignoring case.
        sorter.setComparator(1, (o1, o2) -> compareTwoLine(o1, o2));
        sorter.setComparator(2, (o1, o2) -> compareTwoLine(o1, o2));

        tabelle.setRowSorter(sorter);

        // Default order is ascending by id. Because the model contains only one page, sorting
        // reorders rows within that page and never across pages.
        java.util.List<RowSorter.SortKey> sortKeys = new java.util.ArrayList<>();
        sortKeys.add(new RowSorter.SortKey(0, SortOrder.ASCENDING));
        sorter.setSortKeys(sortKeys);
        
        tabelle.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // A double-click behaves like the "Kunde auswählen" button.
                if (e.getClickCount() == 2) {
                    handleSelection();
                }
            }
        });
        
        // Tabellen-Renderer für bessere Optik
        UIUtils.applyCatalogTableChrome(tabelle);
        tabelle.setSelectionBackground(COLOR_ROW_SELECTED);
        tabelle.setSelectionForeground(DesignTokens.TEXT_PRIMARY);
        // Row height is set again after the shared table styling call, so the 44px rows hold
        // whatever that call applied.
        tabelle.setRowHeight(TABLE_ROW_HEIGHT);

        // KundenNr: linksbündig, sekundärer Farbton
        DefaultTableCellRenderer idRenderer = new DefaultTableCellRenderer() {
            @Override
            public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
                Component c = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
                setHorizontalAlignment(LEFT);
                setFont(Config.getAppTextFont());
                if (!isSelected) setForeground(DesignTokens.TEXT_SECONDARY);
                // Replacing the border on every call also drops any focus border the superclass
                // set, so the focused cell looks like the others.
                setBorder(new EmptyBorder(0, 12, 0, 8));
                return c;
            }
        };
        tabelle.getColumnModel().getColumn(0).setCellRenderer(idRenderer);
        tabelle.getColumnModel().getColumn(0).setPreferredWidth(70);
        tabelle.getColumnModel().getColumn(0).setMaxWidth(90);

        tabelle.getColumnModel().getColumn(1).setCellRenderer(new TwoLineCellRenderer());
        tabelle.getColumnModel().getColumn(1).setPreferredWidth(220);
        tabelle.getColumnModel().getColumn(2).setCellRenderer(new TwoLineCellRenderer());
        tabelle.getColumnModel().getColumn(2).setPreferredWidth(280);

        scrollPane = new JScrollPane(tabelle);
        scrollPane.setBorder(null);
        scrollPane.getViewport().setBackground(DesignTokens.BG_SURFACE);
        tableCardHost.add(scrollPane, CARD_KS_TABLE);

        Icon kundenIcon = SvgLoader.loadSvgIcon("/rsc/Icon/svg/benutzer-alt.svg", 48, 48);
        // The placeholder starts with a blank text; showKundenTableEmptyState sets the real
        // message each time the empty card is shown.
        kundenEmptyPlaceholder = kundenIcon != null
                ? UIUtils.createTableEmptyPlaceholder(" ", kundenIcon)
                : UIUtils.createTableEmptyPlaceholder(" ");
        kundenEmptyPlaceholder.setBackground(DesignTokens.BG_SURFACE);
        JPanel emptyWrap = new JPanel(new BorderLayout());
        emptyWrap.setBackground(DesignTokens.BG_SURFACE);
        emptyWrap.add(kundenEmptyPlaceholder, BorderLayout.CENTER);
        tableCardHost.add(emptyWrap, CARD_KS_EMPTY);

        panel.add(tableCardHost, BorderLayout.CENTER);
        return panel;
    }

    /**
     * Non-TwoLineValue objects are compared through String.valueOf, so a null becomes the text
     * "null". Comparison ignores case, so "anna Müller" and "Anna Müller" compare equal.
     */
    private static int compareTwoLine(Object o1, Object o2) {
        String a = o1 instanceof TwoLineValue ? ((TwoLineValue) o1).sortKey() : String.valueOf(o1);
        String b = o2 instanceof TwoLineValue ? ((TwoLineValue) o2).sortKey() : String.valueOf(o2);
        return a.compareToIgnoreCase(b);
    }
    
    /**
     * Builds the footer: create and edit buttons on the left, page navigation with the count label
     * in the middle, and select and cancel on the right.
     */
    private JPanel createButtonPanel() {
        JPanel panel = new JPanel(new BorderLayout(8, 0));
        UIUtils.applyStandardAdminDialogFooterStyle(panel);
        
        // Linker Bereich - Bearbeitungs-Buttons
        JPanel leftPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 0));
        leftPanel.setOpaque(false);
        
        btnNeuerKunde = UIUtils.createStandardAdminButton("Neuen Kunden anlegen", 200);
        ImageIcon userAddIcon = SvgLoader.loadSvgIcon("/rsc/Icon/svg/user-add.svg", 12, 12);
        if (userAddIcon != null) {
            btnNeuerKunde.setIcon(userAddIcon);
            btnNeuerKunde.setIconTextGap(5);
            // Clearing the fixed sizes lets the button report its natural width including the
            // icon. The width is then raised to at least 200 and the height fixed at 36. A natural
            // width of 215 gives 215×36; a natural width of 180 gives 200×36.
            btnNeuerKunde.setPreferredSize(null);
            btnNeuerKunde.setMinimumSize(null);
            int h = 36;
            int w = Math.max(200, btnNeuerKunde.getPreferredSize().width);
            Dimension size = new Dimension(w, h);
            btnNeuerKunde.setPreferredSize(size);
            btnNeuerKunde.setMinimumSize(size);
        }
        // The new customer is the id the sub-dialog saved; it stays -1 when the sub-dialog was
        // closed without saving.
        btnNeuerKunde.addActionListener(e -> {
            // The sub-dialog accepts only a Frame owner, so when this dialog's owner is not a
            // Frame it is created without an owner.
            java.awt.Window window = SwingUtilities.getWindowAncestor(KundenSuchenProduktionDialog.this);
            final NeuerKundeStructuredDialog dialog;
            if (window instanceof Frame) {
                dialog = new NeuerKundeStructuredDialog((Frame) window);
            } else {
                dialog = new NeuerKundeStructuredDialog((Frame) null);
            }
            // The id is read right after this call. It only reflects the new customer if
            // setVisible blocks until the sub-dialog is closed.
            dialog.setVisible(true);
            int customerIdAfter = dialog.getKundenId();
            // A positive id means a customer was saved. The id is stored first so that it is the
            // result even though the dialog closes through the timer below.
            if (customerIdAfter > 0) {
                selectedKundeId = customerIdAfter;
                ladeAlleKunden();
                // Posted after the reload: ladeAlleKunden itself posts setKundenliste, and the
                // event queue runs events in order, so the new customer is already in alleKunden
                // when selectCustomerInTable searches it.
                SwingUtilities.invokeLater(() -> {
                    selectCustomerInTable(customerIdAfter);
                    // A one-shot 100ms timer closes the dialog shortly after the new row has been
                    // selected and scrolled into view.
                    Timer timer = new Timer(100, evt -> dispose());
                    timer.setRepeats(false);
                    timer.start();
                });
            } else {
                // The list is reloaded even when nothing was saved.
                ladeAlleKunden();
            }
        });
        JButton btnBearbeiten = UIUtils.createStandardAdminButton("Kunde bearbeiten", 170);
        ImageIcon editIcon = SvgLoader.loadSvgIcon("/rsc/Icon/svg/file-edit.svg", 12, 12);
        if (editIcon != null) {
            btnBearbeiten.setIcon(editIcon);
            btnBearbeiten.setIconTextGap(5);
        }
        btnBearbeiten.addActionListener(e -> bearbeiteAusgewaehltenKunden());
        leftPanel.add(btnNeuerKunde);
        leftPanel.add(btnBearbeiten);
        
        // Mittlerer Bereich - Info-Anzeige
        // Seitennavigation mittig
        JPanel centerPanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 8, 0));
        centerPanel.setOpaque(false);
        // Both page buttons stay hidden until aktualisiereSeitenNavigation finds more than one
        // page.
        btnSeiteZurueck = UIUtils.createTablePageNavButton("‹", "Vorherige Seite");
        btnSeiteZurueck.addActionListener(e -> {
            // Guards against stepping below the first page when the button is triggered while
            // already on page 0.
            if (aktuelleSeite > 0) {
                aktuelleSeite--;
                zeigeSeite();
            }
        });
        resultCountLabel = new JLabel(UIUtils.formatTablePageCountLabel(0, 0, SEITEN_GROESSE));
        resultCountLabel.setFont(Config.getAppTextFont());
        resultCountLabel.setForeground(DesignTokens.TEXT_SECONDARY);
        btnSeiteWeiter = UIUtils.createTablePageNavButton("›", "Nächste Seite");
        btnSeiteWeiter.addActionListener(e -> {
            // The page count is recomputed from the current list, so the limit follows the latest
            // search result.
            int seitenAnzahl = UIUtils.tablePageCount(alleKunden.size(), SEITEN_GROESSE);
            if (aktuelleSeite < seitenAnzahl - 1) {
                aktuelleSeite++;
                zeigeSeite();
            }
        });
        centerPanel.add(btnSeiteZurueck);
        centerPanel.add(resultCountLabel);
        centerPanel.add(btnSeiteWeiter);
        btnSeiteZurueck.setVisible(false);
        btnSeiteWeiter.setVisible(false);
        
        // Rechter Bereich - Aktions-Buttons
        JPanel rightPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 0));
        rightPanel.setOpaque(false);
        
        JButton btnAuswaehlen = UIUtils.createStandardAdminButton("Kunde auswählen", 185);
        ImageIcon checkIcon = SvgLoader.loadSvgIcon("/rsc/Icon/svg/check.svg", 12, 12);
        if (checkIcon != null) {
            btnAuswaehlen.setIcon(checkIcon);
            btnAuswaehlen.setIconTextGap(6);
            btnAuswaehlen.setPreferredSize(null);
            btnAuswaehlen.setMinimumSize(null);
            int h = 36;
            int w = Math.max(185, btnAuswaehlen.getPreferredSize().width);
            Dimension size = new Dimension(w, h);
            btnAuswaehlen.setPreferredSize(size);
            btnAuswaehlen.setMinimumSize(size);
        }
        btnAuswaehlen.addActionListener(e -> handleSelection());
        // Enter anywhere in the dialog, except in the search field where it is consumed, triggers
        // handleSelection.
        getRootPane().setDefaultButton(btnAuswaehlen);
        
        JButton btnAbbrechen = UIUtils.createCancelButton("Abbrechen", 120);
        
        // Cancelling leaves selectedKundeId unchanged, so it is -1 if nothing was chosen.
        btnAbbrechen.addActionListener(e -> dispose());
        
        rightPanel.add(btnAuswaehlen);
        rightPanel.add(btnAbbrechen);
        
        // Alles zusammenfügen
        panel.add(leftPanel, BorderLayout.WEST);
        panel.add(centerPanel, BorderLayout.CENTER);
        panel.add(rightPanel, BorderLayout.EAST);
        
        return panel;
    }
    
    /**
     * Returns quietly if the footer has not been built yet. Otherwise it refreshes the count text
     * for the current page and the state of the page buttons.
     */
    private void updateResultCount(int gesamt) {
        if (resultCountLabel == null) {
            return;
        }
        resultCountLabel.setText(UIUtils.formatTablePageCountLabel(aktuelleSeite, gesamt, SEITEN_GROESSE));
        aktualisiereSeitenNavigation(UIUtils.tablePageCount(gesamt, SEITEN_GROESSE));
    }

    private void aktualisiereSeitenNavigation(int seitenAnzahl) {
        // For example, 250 customers give 3 pages. On page 0, "back" is disabled; on page 2,
        // "next" is disabled; with a single page, both buttons are hidden.
        boolean mehrseitig = seitenAnzahl > 1;
        if (btnSeiteZurueck != null) {
            btnSeiteZurueck.setEnabled(mehrseitig && aktuelleSeite > 0);
            btnSeiteZurueck.setVisible(mehrseitig);
        }
        if (btnSeiteWeiter != null) {
            btnSeiteWeiter.setEnabled(mehrseitig && aktuelleSeite < seitenAnzahl - 1);
            btnSeiteWeiter.setVisible(mehrseitig);
        }
    }

    /**
     * Leert die Listenpuffer, setzt die Seite zurück und zeigt eine neue Ergebnisliste.
     */
    private void setKundenliste(List<Kunde> kunden, String emptyMessage) {
        // A null list is treated like an empty result.
        alleKunden.clear();
        if (kunden != null) {
            alleKunden.addAll(kunden);
        }
        // Every new result starts on the first page before zeigeSeite fills the table; only
        // afterwards is the matching card shown.
        aktuelleSeite = 0;
        zeigeSeite();
        if (alleKunden.isEmpty()) {
            showKundenTableEmptyState(emptyMessage != null ? emptyMessage : "Keine Kunden gefunden");
        } else {
            showKundenTableCardTable();
        }
    }

    /**
     * Zeigt die Kunden der aktuellen Seite in der Tabelle an
     */
    private void zeigeSeite() {
        // Clearing the model first means the table never mixes rows from two pages or two results.
        DefaultTableModel model = (DefaultTableModel) tabelle.getModel();
        model.setRowCount(0);
        
        int gesamt = alleKunden.size();
        if (gesamt == 0) {
            updateResultCount(0);
            return;
        }
        
        int seitenAnzahl = UIUtils.tablePageCount(gesamt, SEITEN_GROESSE);
        // Clamps a stale page index. For example, page 3 with 150 customers (2 pages) becomes page
        // 1.
        if (aktuelleSeite >= seitenAnzahl) {
            aktuelleSeite = seitenAnzahl - 1;
        }
        if (aktuelleSeite < 0) {
            aktuelleSeite = 0;
        }
        
        // Page 1 of 250 customers covers indexes 100 to 199; page 2 covers 200 to 249 because bis
        // is capped at the list size.
        int von = aktuelleSeite * SEITEN_GROESSE;
        int bis = Math.min(von + SEITEN_GROESSE, gesamt);
        
        // subList is a view on alleKunden; populateTable only reads it, and the table model
        // receives new row objects.
        List<Kunde> seitenKunden = alleKunden.subList(von, bis);
        populateTable(model, seitenKunden);
        updateResultCount(gesamt);
    }
    
    /**
     * Sucht Kunden anhand des eingegebenen Suchbegriffs
     */
    private void sucheKunden() {
        // An empty term loads all active customers, just like "Alle anzeigen", but shows "Keine
        // Kunden gefunden" when there are none.
        String suchbegriff = tfSuche.getText().trim();
        
        try {
            java.util.List<Kunde> kunden;
            if (suchbegriff.isEmpty()) {
                kunden = kundeService.findeAlleAktive();
            } else {
                kunden = kundeService.sucheKunden(suchbegriff);
            }

            SwingUtilities.invokeLater(() -> setKundenliste(kunden, "Keine Kunden gefunden"));
            
        } catch (SQLException ex) {
            logger.logError("Fehler beim Laden der Kundendaten", ex);
            // On failure, the list, page and table are cleared directly instead of through
            // setKundenliste. setKundenliste would overwrite the placeholder with its own empty
            // message, whereas here it shows the error text.
            SwingUtilities.invokeLater(() -> {
                alleKunden.clear();
                aktuelleSeite = 0;
                DefaultTableModel model = (DefaultTableModel) tabelle.getModel();
                model.setRowCount(0);
                updateResultCount(0);
                showKundenTableEmptyState("Fehler beim Laden der Daten: " + ErrorHandler.toUserMessage(ex));
            });
        }
    }
    
    /**
     * Füllt die Tabelle mit Kundendaten
     */
    private void populateTable(DefaultTableModel model, java.util.List<Kunde> kunden) {
        for (Kunde kunde : kunden) {
            // Kombiniere alle Namensteile für die Name-Spalte
            StringBuilder kundenNameBuilder = new StringBuilder();
            
            // Organisations show their name with its addition; people show first and last name.
            if (kunde.isIstOrganisation()) {
                kundenNameBuilder.append(KundeDisplayStrings.formatOrganisationMitZusatz(
                        kunde.getOrganisationsname(), kunde.getOrganisationszusatz()));
            } else {
                // Private Person
                if (kunde.getVorname() != null && !kunde.getVorname().trim().isEmpty()) {
                    kundenNameBuilder.append(kunde.getVorname());
                }
                if (kunde.getName() != null && !kunde.getName().trim().isEmpty()) {
                    if (kundenNameBuilder.length() > 0) {
                        kundenNameBuilder.append(" ");
                    }
                    kundenNameBuilder.append(kunde.getName());
                }
            }

            // Builds the second line of the address column from postcode, town and, only when
            // Config.shouldDisplayCountryCode allows it, the country, separated by single spaces.
            StringBuilder plzOrtBuilder = new StringBuilder();
            if (kunde.getPlz() != null && !kunde.getPlz().trim().isEmpty()) {
                plzOrtBuilder.append(kunde.getPlz());
            }
            if (kunde.getOrt() != null && !kunde.getOrt().trim().isEmpty()) {
                if (plzOrtBuilder.length() > 0) plzOrtBuilder.append(" ");
                plzOrtBuilder.append(kunde.getOrt());
            }
            if (kunde.getLand() != null && !kunde.getLand().trim().isEmpty() && Config.shouldDisplayCountryCode(kunde.getLand().trim())) {
                if (plzOrtBuilder.length() > 0) plzOrtBuilder.append(" ");
                plzOrtBuilder.append(kunde.getLand());
            }

            StringBuilder adresseBuilder = new StringBuilder();
            // A house number is added only together with a street; a number without a street is
            // dropped. Street "Hauptstr", number "5" and addition "Hinterhaus" give "Hauptstr 5,
            // Hinterhaus".
            if (kunde.getStrasse() != null && !kunde.getStrasse().trim().isEmpty()) {
                adresseBuilder.append(kunde.getStrasse());
                if (kunde.getStrassennummer() != null && !kunde.getStrassennummer().trim().isEmpty()) {
                    adresseBuilder.append(" ").append(kunde.getStrassennummer());
                }
            }
            if (kunde.getAdresszusatz() != null && !kunde.getAdresszusatz().trim().isEmpty()) {
                if (adresseBuilder.length() > 0) adresseBuilder.append(", ");
                adresseBuilder.append(kunde.getAdresszusatz());
            }

            // A null salutation is passed as an empty string. The result becomes the second line
            // under the name.
            String anrede = KundeDisplayStrings.anredeAnzeige(kunde.getAnrede() != null ? kunde.getAnrede() : "");
            // The id is autoboxed to Integer, which matches column 0's declared class and the int
            // casts used when reading it back.
            model.addRow(new Object[]{
                kunde.getId(),
                new TwoLineValue(kundenNameBuilder.toString(), anrede),
                new TwoLineValue(adresseBuilder.toString(), plzOrtBuilder.toString())
            });
        }
    }
    
    /**
     * Loads all active customers; the empty message differs from sucheKunden, and errors are
     * handled the same way.
     */
    private void ladeAlleKunden() {
        try {
            java.util.List<Kunde> kunden = kundeService.findeAlleAktive();
            SwingUtilities.invokeLater(() -> setKundenliste(kunden, "Keine Kunden vorhanden"));

        } catch (SQLException ex) {
            logger.logError("Fehler beim Laden der Kundendaten", ex);
            SwingUtilities.invokeLater(() -> {
                alleKunden.clear();
                aktuelleSeite = 0;
                DefaultTableModel model = (DefaultTableModel) tabelle.getModel();
                model.setRowCount(0);
                updateResultCount(0);
                showKundenTableEmptyState("Fehler beim Laden der Daten: " + ErrorHandler.toUserMessage(ex));
            });
        }
    }
    
    /**
     * Handhabt die Auswahl eines Kunden aus der Tabelle
     */
    private void handleSelection() {
        // The view row is converted to a model row because the sorter may have reordered the page.
        int row = tabelle.getSelectedRow();
        if (row != -1) {
            int modelRow = tabelle.convertRowIndexToModel(row);
            selectedKundeId = (int) tabelle.getModel().getValueAt(modelRow, 0);
            dispose();
        } else {
            JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
                "Bitte wählen Sie einen Kunden aus.",
                "Auswahl erforderlich",
                JOptionPane.WARNING_MESSAGE);
        }
    }
    
    /**
     * Returns -1 when the dialog was cancelled or closed without a choice.
     */
    public int getSelectedKundeId() {
        return selectedKundeId;
    }
    
    /**
     * Öffnet den Bearbeiten-Dialog für den aktuell in der Tabelle ausgewählten Kunden
     */
    private void bearbeiteAusgewaehltenKunden() {
        int row = tabelle.getSelectedRow();
        if (row == -1) {
            JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
                "Bitte wählen Sie einen Kunden aus der Liste aus.",
                "Auswahl erforderlich",
                JOptionPane.WARNING_MESSAGE);
            return;
        }

        int modelRow = tabelle.convertRowIndexToModel(row);
        int customerId = (int) tabelle.getModel().getValueAt(modelRow, 0);
        // Ids that are not positive are rejected before the edit dialog is opened.
        if (customerId <= 0) {
            JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
                "Fehler: KundenNr konnte nicht ermittelt werden.",
                "Fehler",
                JOptionPane.ERROR_MESSAGE);
            return;
        }

        DialogAdresseBearbeitenStructured bearbeitenDialog = new DialogAdresseBearbeitenStructured(customerId);
        bearbeitenDialog.setVisible(true);

        // Once the edit dialog returns, the customer cache is invalidated and the list is rebuilt
        // the same way it was produced: a full reload for an empty search field, otherwise the
        // same search again.
        DBCacheManager.invalidateCustomerCache();
        if (tfSuche.getText().trim().isEmpty()) {
            ladeAlleKunden();
        } else {
            sucheKunden();
        }
    }
    
    /**
     * Ruft die aktuelle maximale CustomerID aus der Datenbank ab
     * 
     * @return Die höchste CustomerID, oder 0 bei Fehler
     */
    private int getMaxCustomerId() {
        try {
            return kundeService.getMaxCustomerId();
        } catch (SQLException e) {
            logger.logError("Fehler beim Ermitteln der maximalen CustomerID", e);
            return 0;
        }
    }
    
    /**
     * Wählt einen Kunden in der aktuell angezeigten Tabelle aus (nach Sortierung)
     * 
     * @param customerId Die KundenNr des zu selektierenden Kunden
     */
    private void selectCustomerInTable(int customerId) {
        // Finds the customer's position in the full list to work out its page. For example, index
        // 234 lies on page 234 / 100 = 2.
        int index = -1;
        for (int i = 0; i < alleKunden.size(); i++) {
            if (alleKunden.get(i).getId() == customerId) {
                index = i;
                break;
            }
        }
        // If the id is not in the loaded list, the current page and selection are left as they
        // are.
        if (index < 0) {
            return;
        }
        aktuelleSeite = index / SEITEN_GROESSE;
        zeigeSeite();

        DefaultTableModel model = (DefaultTableModel) tabelle.getModel();
        TableRowSorter<?> sorter = (TableRowSorter<?>) tabelle.getRowSorter();
        // After zeigeSeite the model holds only that page. The row is found there and converted to
        // a view row because the page may be sorted differently from the model.
        for (int i = 0; i < model.getRowCount(); i++) {
            int id = (int) model.getValueAt(i, 0);
            if (id == customerId) {
                int viewRow = sorter != null ? sorter.convertRowIndexToView(i) : i;
                // convertRowIndexToView returns -1 for a row the sorter does not show; in that
                // case nothing is selected.
                if (viewRow >= 0) {
                    tabelle.setRowSelectionInterval(viewRow, viewRow);
                    tabelle.scrollRectToVisible(tabelle.getCellRect(viewRow, 0, true));
                }
                break;
            }
        }
    }

    private void showKundenTableEmptyState(String message) {
        // Does nothing if the table area has not been built yet.
        if (tableCardHost == null || kundenEmptyPlaceholder == null) {
            return;
        }
        kundenEmptyPlaceholder.setText(message);
        ((CardLayout) tableCardHost.getLayout()).show(tableCardHost, CARD_KS_EMPTY);
    }

    private void showKundenTableCardTable() {
        if (tableCardHost == null) {
            return;
        }
        ((CardLayout) tableCardHost.getLayout()).show(tableCardHost, CARD_KS_TABLE);
    }

    /**
     * Holds the two text lines of one cell. Nulls become empty strings, and sortKey joins both
     * lines with a space and trims the result, so an empty name with the salutation "Herr" sorts
     * as "Herr".
     */
    private static final class TwoLineValue {
        private final String primary;
        private final String secondary;

        TwoLineValue(String primary, String secondary) {
            this.primary = primary != null ? primary : "";
            this.secondary = secondary != null ? secondary : "";
        }

        String sortKey() {
            return (primary + " " + secondary).trim();
        }
    }

    /**
     * A single panel instance is reused to paint every cell of its column, so each call must reset
     * all texts, visibility and colours.
     */
    private static final class TwoLineCellRenderer extends JPanel implements TableCellRenderer {
        private final JLabel primary = new JLabel();
        private final JLabel secondary = new JLabel();

        TwoLineCellRenderer() {
            setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
            setOpaque(true);
            setBorder(new EmptyBorder(6, 12, 6, 8));
            primary.setAlignmentX(LEFT_ALIGNMENT);
            secondary.setAlignmentX(LEFT_ALIGNMENT);
            primary.setFont(Config.getAppTextFont().deriveFont(Font.BOLD));
            secondary.setFont(Config.getAppTextFont().deriveFont(Math.max(11f, Config.getAppTextFont().getSize2D() - 1f)));
            add(primary);
            add(Box.createVerticalStrut(1));
            add(secondary);
        }

        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            String p = "";
            String s = "";
            if (value instanceof TwoLineValue) {
                TwoLineValue v = (TwoLineValue) value;
                p = v.primary;
                s = v.secondary;
            } else if (value != null) {
                p = value.toString();
            }
            // A single space keeps an empty label at its normal height. The second line is hidden
            // when empty, and BoxLayout then leaves no space for it.
            primary.setText(p.isEmpty() ? " " : p);
            secondary.setText(s.isEmpty() ? " " : s);
            secondary.setVisible(!s.isEmpty());

            // Selected cells use the table's selection colours; other cells use the design token
            // colours, with the second line in the secondary tone.
            if (isSelected) {
                setBackground(table.getSelectionBackground());
                primary.setForeground(table.getSelectionForeground());
                secondary.setForeground(table.getSelectionForeground());
            } else {
                setBackground(table.getBackground());
                primary.setForeground(DesignTokens.TEXT_PRIMARY);
                secondary.setForeground(DesignTokens.TEXT_SECONDARY);
            }
            return this;
        }
    }
}
