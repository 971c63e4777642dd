/*
 * Shows production records from ProduktionService.findeExportUebersicht in a sortable ten-column
 * table, so they can be typed into an ERP by hand. The constructor builds the table, a card host
 * that swaps between the scrolled table and an empty-state label, a double-click detail dialog and
 * a search field, then loads the data once through ladeDaten. The search filter and ladeDaten both
 * end by calling refreshTableEmptyCard. That method picks the visible card by comparing the model
 * row count with the filtered view row count.
 */
package gui.panel;

import core.Config;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Pattern;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.RowFilter;
import javax.swing.SwingConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableRowSorter;

import service.ProduktionService;

import util.ErrorHandler;
import util.UIUtils;

public class ExportUebersichtPanel extends JPanel {
    /** CardLayout-Schlüssel für die Tabellenansicht. */
    private static final String CARD_TABLE = "table";
    /** CardLayout-Schlüssel für den leeren Zustand. */
    private static final String CARD_EMPTY = "empty";
    private JTable table;
    private DefaultTableModel model;
    /**
     * Shared by the table and the search listener. Its row filter decides which model rows the
     * table shows, so table.getRowCount() can be smaller than model.getRowCount().
     */
    private TableRowSorter<DefaultTableModel> sorter;
    /**
     * Created with the panel and used only by ladeDaten to fetch the overview rows.
     */
    private ProduktionService produktionService = new ProduktionService();
    /** Host für {@link #table} bzw. leeren Zustand. */
    private JPanel tableCardHost;
    /** Hinweistext im leeren Zustand. */
    private JLabel emptyPlaceholder;

    public ExportUebersichtPanel() {
        setLayout(new BorderLayout());
        JLabel title = new JLabel("Produktionsübersicht zur manuellen ERP-Erfassung", SwingConstants.CENTER);
        title.setFont(Config.getAppHeaderFont().deriveFont(Font.BOLD, 20f));
        title.setForeground(Config.getAppTextColor());
        add(title, BorderLayout.NORTH);

        model = new DefaultTableModel();
        table = new JTable(model);
        sorter = new TableRowSorter<>(model);
        table.setRowSorter(sorter);
        table.setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);
        // This column order fixes the indexes 0 to 9 that the double-click handler reads and the
        // order of values in each addRow array in ladeDaten, so all three must change together.
        model.setColumnIdentifiers(new String[]{"Datum", "Kunde", "Ort", "Produkt", "Verarbeitung", "Filtration", "Gebinde 1", "Menge 1", "Gebinde 2", "Menge 2"});

        UIUtils.applyCatalogTableChrome(table);

        JScrollPane scrollPane = new JScrollPane(table);
        // CardLayout shows one child at a time; CARD_TABLE and CARD_EMPTY are the two keys
        // refreshTableEmptyCard switches between.
        tableCardHost = new JPanel(new CardLayout());
        tableCardHost.add(scrollPane, CARD_TABLE);
        emptyPlaceholder = UIUtils.createTableEmptyPlaceholder("Keine Produktionsdaten für die ERP-Exportübersicht.");
        JPanel emptyWrap = new JPanel(new BorderLayout());
        emptyWrap.setBackground(Config.getAppContentBgColor());
        emptyWrap.add(emptyPlaceholder, BorderLayout.CENTER);
        tableCardHost.add(emptyWrap, CARD_EMPTY);
        add(tableCardHost, BorderLayout.CENTER);

        table.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                // Only a double-click with a selected row opens the dialog. getValueAt takes view
                // indexes, so the values come from the row as it is sorted and filtered on screen,
                // not from its model position.
                if (e.getClickCount() == 2 && table.getSelectedRow() != -1) {
                    int row = table.getSelectedRow();
                    // The first six columns go through Objects.toString with an empty default, so
                    // a null cell prints as an empty string.
                    String datum = Objects.toString(table.getValueAt(row, 0), "");
                    String kunde = Objects.toString(table.getValueAt(row, 1), "");
                    String ort = Objects.toString(table.getValueAt(row, 2), "");
                    String produkt = Objects.toString(table.getValueAt(row, 3), "");
                    String verarbeitung = Objects.toString(table.getValueAt(row, 4), "");
                    String filtration = Objects.toString(table.getValueAt(row, 5), "");
                    String gebinde1 = table.getValueAt(row, 6).toString();
                    String menge1 = table.getValueAt(row, 7).toString();
                    String gebinde2 = table.getValueAt(row, 8).toString();
                    String menge2 = table.getValueAt(row, 9).toString();
                    JOptionPane.showMessageDialog(ExportUebersichtPanel.this,
                        "Produktionsdetails:\n\n" +
                        "Datum: " + datum + "\n" +
                        "Kunde: " + kunde + "\n" +
                        "Ort: " + ort + "\n" +
                        "Produkt: " + produkt + "\n" +
                        "Verarbeitung: " + verarbeitung + "\n" +
                        "Filtration: " + filtration + "\n" +
                        "Gebinde 1: " + gebinde1 + " (Menge: " + menge1 + ")\n" +
                        "Gebinde 2: " + gebinde2 + " (Menge: " + menge2 + ")",
                        "Produktionsdetails", JOptionPane.INFORMATION_MESSAGE);
                }
            }
        });

        JPanel searchPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        searchPanel.add(new JLabel("Suchen:"));
        JTextField searchField = new JTextField(30);
        searchPanel.add(searchField);

        searchField.getDocument().addDocumentListener(new DocumentListener() {
            public void insertUpdate(DocumentEvent e) {
                filter();
            }

            public void removeUpdate(DocumentEvent e) {
                filter();
            }

            public void changedUpdate(DocumentEvent e) {
                filter();
            }

            private void filter() {
                String text = searchField.getText();
                // A blank or whitespace-only query removes the filter, so every model row shows
                // again.
                if (text.trim().length() == 0) {
                    sorter.setRowFilter(null);
                } else {
                    // Pattern.quote makes the input match literally and (?i) ignores case. With no
                    // column indexes given, a row is kept when any column contains the text, e.g.
                    // typing "a.b" matches the literal "a.b" but not "axb".
                    sorter.setRowFilter(RowFilter.regexFilter("(?i)" + Pattern.quote(text)));
                }
                // Runs after every edit, so the empty card appears as soon as a query leaves no
                // visible rows.
                refreshTableEmptyCard();
            }
        });

        add(searchPanel, BorderLayout.SOUTH);

        // Daten aus der Datenbank laden
        ladeDaten();
    }

    private void refreshTableEmptyCard() {
        // Returns early while the card host or the placeholder is not yet built.
        if (tableCardHost == null || emptyPlaceholder == null) {
            return;
        }
        CardLayout cl = (CardLayout) tableCardHost.getLayout();
        // The model count is checked first, so an empty data set shows the no-data text even while
        // a search is active. The no-match text appears only when data exists but the filter hides
        // every row.
        if (model.getRowCount() == 0) {
            emptyPlaceholder.setText("Keine Produktionsdaten für die ERP-Exportübersicht.");
            cl.show(tableCardHost, CARD_EMPTY);
        } else if (table.getRowCount() == 0) {
            emptyPlaceholder.setText("Keine Treffer für die aktuelle Suche.");
            cl.show(tableCardHost, CARD_EMPTY);
        } else {
            cl.show(tableCardHost, CARD_TABLE);
        }
    }

    private void ladeDaten() {
        // Tabelle leeren
        model.setRowCount(0);
        
        try {
            List<Map<String, Object>> daten = produktionService.findeExportUebersicht();
            
            // Tabelle mit Daten füllen
            for (Map<String, Object> row : daten) {
                // A row map without a Positionen key yields null here, which leaves all four
                // container cells empty.
                List<Map<String, Object>> positionen = (List<Map<String, Object>>) row.get("Positionen");
                
                // Gebindedaten extrahieren
                String gebinde1 = "";
                String menge1 = "";
                String gebinde2 = "";
                String menge2 = "";
                
                // Only the first two positions reach the table; with three positions, the third is
                // not shown. A missing GebindeBezeichnung or Menge becomes an empty string.
                if (positionen != null && !positionen.isEmpty()) {
                    // Erstes Gebinde
                    if (positionen.size() > 0) {
                        Map<String, Object> pos1 = positionen.get(0);
                        gebinde1 = pos1.get("GebindeBezeichnung") != null ? pos1.get("GebindeBezeichnung").toString() : "";
                        menge1 = pos1.get("Menge") != null ? pos1.get("Menge").toString() : "";
                    }
                    
                    // Zweites Gebinde (maximal 2 unterstützt)
                    if (positionen.size() > 1) {
                        Map<String, Object> pos2 = positionen.get(1);
                        gebinde2 = pos2.get("GebindeBezeichnung") != null ? pos2.get("GebindeBezeichnung").toString() : "";
                        menge2 = pos2.get("Menge") != null ? pos2.get("Menge").toString() : "";
                    }
                }
                
                // Values follow the column identifier order; the first six come straight from the
                // map and may be null.
                model.addRow(new Object[]{
                    row.get("Produktionsdatum"),
                    row.get("Name"),
                    row.get("Ort"),
                    row.get("Rohstoff"),
                    row.get("Verarbeitung"),
                    row.get("Filtration"),
                    gebinde1,
                    menge1,
                    gebinde2,
                    menge2
                });
            }
            
        } catch (SQLException e) {
            // Only the service call in this block can throw SQLException, so on failure the model
            // stays empty after the clear above and the user gets a dialog.
            JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
                "Fehler beim Laden der Daten: " + ErrorHandler.toUserMessage(e));
        }
        // Runs after both success and failure, so a failed or empty load switches to the empty
        // card with the no-data text.
        refreshTableEmptyCard();
    }
}
