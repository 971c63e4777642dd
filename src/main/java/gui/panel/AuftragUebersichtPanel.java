/*
 * Shows one customer's orders in a read-only, sortable table and hands a chosen order on to the
 * Gebinde panel of mainFrameClient. The constructor builds the layout and starts ladeAuftraege,
 * which runs the query off the event thread. Its done() fills the model and calls
 * refreshAuftragTableCard, which picks the placeholder card or the table card and enables or
 * disables btnWeiter to match. Double-click and btnWeiter run the same ID check on column 0, then
 * let mainFrameClient convert the order ID to a main order ID asynchronously before navigating
 * with kndId.
 */
package gui.panel;

import core.Config;

import dto.AuftragDTO;

import gui.MainFrameClient;
import gui.component.CustomDialog;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.sql.SQLException;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingWorker;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableRowSorter;

import service.AuftragService;

import util.BasePanel;
import util.LogManager;
import util.UIUtils;

/**
 * Auftragsuebersichtspanel
 * Zeigt die Auftraege eines Kunden (Auftragsnummer, Produktart, Verarbeitung, Filtration, Datum) in einer
 * sortierbaren Tabelle an und fuehrt per Doppelklick oder Button weiter zur Gebinde-Ansicht.
 * <p>
 * Technologie: Swing JPanel.
 */
public class AuftragUebersichtPanel extends BasePanel {

    /**
     * Keys for the CardLayout of auftragTableCardHost; the add calls and every show call must use
     * these same strings.
     */
    private static final String CARD_TABLE = "table";
    private static final String CARD_EMPTY = "empty";

    private JTable table;
    private DefaultTableModel model;
    private JButton btnWeiter;
    private JPanel auftragTableCardHost;
    /**
     * Customer whose orders are loaded; it is also passed on to zeigeGebindePanel when navigating.
     */
    private int kndId;
    private MainFrameClient mainFrameClient;

    private AuftragService auftragService;

    /**
     * Erzeugt das Auftrags-Ubersichtspanel.
     *
     * @param mainFrameClient Parent frame
     * @param kndId           Bereits bekannte Kunden-ID
     */
    public AuftragUebersichtPanel(MainFrameClient mainFrameClient, int kndId) {
        super(false);
        this.kndId = kndId;
        this.mainFrameClient = mainFrameClient;
        this.auftragService = new AuftragService();

        contentPanel.setLayout(new BorderLayout());
        contentPanel.setBackground(Config.getAppContentBgColor());

        // Panel-Titel mit UIUtils erstellen
        JPanel titlePanel = UIUtils.createPanelTitlePanel("Auftragsübersicht");
        contentPanel.add(titlePanel, BorderLayout.NORTH);

        JPanel body = new JPanel(new BorderLayout(0, 16));
        body.setOpaque(false);
        body.setBackground(Config.getAppContentBgColor());
        body.setBorder(BorderFactory.createEmptyBorder(10, 20, 20, 20));

        // Column order matters: both navigation paths read the order ID from column 0.
        String[] columnNames = {"Auftragsnr.", "Produktart", "Verarbeitung", "Filtration", "Datum"};
        // Read-only model
        model = new DefaultTableModel(columnNames, 0) {
            @Override
            public boolean isCellEditable(int row, int column) {
                return false;
            }
        };
        table = new JTable(model);
        table.setFont(Config.getAppTextFont());
        table.setBackground(Config.getAppContentBgColor());
        table.setForeground(Config.getAppTextColor());
        // Sorting changes only the view order; getSelectedRow and table.getValueAt both work in
        // view rows, so the listeners read the row the user actually clicked.
        final TableRowSorter<DefaultTableModel> sorter = new TableRowSorter<>(model);
        table.setRowSorter(sorter);
        UIUtils.applyCatalogTableChrome(table);

        final JScrollPane scrollPane = new JScrollPane(table);
        // Holds an empty-state card and the scrolling table card; only one is visible at a time.
        auftragTableCardHost = new JPanel(new CardLayout());
        auftragTableCardHost.setBackground(Config.getAppContentBgColor());
        final JPanel emptyWrap = new JPanel(new BorderLayout());
        emptyWrap.setBackground(Config.getAppContentBgColor());
        emptyWrap.add(
                UIUtils.createTableEmptyPlaceholder("Für diesen Kunden liegen keine Aufträge vor."),
                BorderLayout.CENTER);
        auftragTableCardHost.add(emptyWrap, CARD_EMPTY);
        auftragTableCardHost.add(scrollPane, CARD_TABLE);
        ((CardLayout) auftragTableCardHost.getLayout()).show(auftragTableCardHost, CARD_EMPTY);
        body.add(auftragTableCardHost, BorderLayout.CENTER);

        // Add double-click listener for navigation
        table.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // Reacts only to a double-click while a row is selected; a single click just
                // selects the row.
                if (e.getClickCount() == 2 && table.getSelectedRow() != -1) {
                    int selectedRow = table.getSelectedRow();
                    Object auftragIdObj = table.getValueAt(selectedRow, 0);
                    
                    // Rows loaded by ladeAuftraege store the ID as a boxed Integer, so any other
                    // type, or null, is treated as a bad row.
                    if (auftragIdObj == null || !(auftragIdObj instanceof Integer)) {
                        CustomDialog.showError(AuftragUebersichtPanel.this, 
                            "Ungültige Auftrag-ID",
                            "Fehler: Ungültige Auftrag-ID in der Tabelle!\n\n" +
                            "Bitte wählen Sie einen anderen Auftrag aus.");
                        return;
                    }
                    
                    int auftragId = (Integer) auftragIdObj;
                    // Zero and negative IDs are rejected before any conversion request is made.
                    if (auftragId <= 0) {
                        CustomDialog.showError(AuftragUebersichtPanel.this, 
                            "Ungültige Auftrag-ID",
                            "Fehler: Ungültige Auftrag-ID (" + auftragId + ")!\n\n" +
                            "Bitte wählen Sie einen gültigen Auftrag aus.");
                        return;
                    }
                    
                    // WICHTIG: Konvertiere Auftrag-ID zu Hauptauftrag-ID
                    mainFrameClient.konvertiereZuHauptauftragIdAsync(auftragId, hauptauftragId -> {
                        if (hauptauftragId <= 0) {
                            CustomDialog.showError(AuftragUebersichtPanel.this, "Fehler", 
                                "Fehler: Konnte Auftrag-ID für Position " + auftragId + " nicht ermitteln!");
                            return;
                        }
                        mainFrameClient.zeigeGebindePanel(kndId, hauptauftragId);
                    });
                }
            }
        });

        // The worker's done() runs later on the event dispatch thread and uses btnWeiter, which is
        // assigned further below.
        ladeAuftraege(); // Load data after table is ready

        // Enhanced styled button panel
        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
        buttonPanel.setBackground(Config.getAppContentBgColor());
        btnWeiter = new JButton("Weiter zu Gebinde");
        // Stays disabled until refreshAuftragTableCard finds at least one row.
        btnWeiter.setEnabled(false);
        // Applying button theme using Config
        btnWeiter.setBackground(Config.getAppButtonThemeColor());
        btnWeiter.setForeground(Color.BLACK);
        btnWeiter.setFont(Config.getAppButtonFont().deriveFont(Font.BOLD, 16));
        btnWeiter.setFocusPainted(false);
        btnWeiter.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(Config.getAppBorderColor(), 1),
                BorderFactory.createEmptyBorder(5, 15, 5, 15)
        ));
        // Add hover effect
        btnWeiter.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseEntered(MouseEvent evt) {
                btnWeiter.setBackground(Config.getAppButtonThemeColor().darker());
            }

            @Override
            public void mouseExited(MouseEvent evt) {
                btnWeiter.setBackground(Config.getAppButtonThemeColor());
            }
        });
        buttonPanel.add(btnWeiter);
        body.add(buttonPanel, BorderLayout.SOUTH);

        // Same checks and conversion as the double-click path, plus a warning when no row is
        // selected.
        btnWeiter.addActionListener(e -> {
            int selectedRow = table.getSelectedRow();
            if (selectedRow == -1) {
                CustomDialog.showWarning(this, "Kein Auftrag ausgewählt", 
                    "Bitte wählen Sie einen Auftrag aus der Tabelle aus.");
                return;
            }
            
            Object auftragIdObj = table.getValueAt(selectedRow, 0);
            // The instanceof test is false for null as well, so null falls into the else branch.
            if (auftragIdObj != null && auftragIdObj instanceof Integer) {
                int auftragId = (Integer) auftragIdObj;
                if (auftragId <= 0) {
                    CustomDialog.showError(this, "Ungültige Auftrag-ID", 
                        "Fehler: Ungültige Auftrag-ID (" + auftragId + ")!\n\n" +
                        "Bitte wählen Sie einen gültigen Auftrag aus.");
                    return;
                }
                
                // WICHTIG: Konvertiere Auftrag-ID (pro Position) zu Hauptauftrag-ID
                mainFrameClient.konvertiereZuHauptauftragIdAsync(auftragId, hauptauftragId -> {
                    if (hauptauftragId <= 0) {
                        CustomDialog.showError(this, "Fehler", 
                            "Fehler: Konnte Auftrag-ID für Position " + auftragId + " nicht ermitteln!");
                        return;
                    }
                    
                    mainFrameClient.zeigeGebindePanel(kndId, hauptauftragId);
                });
            } else {
                CustomDialog.showError(this, "Ungültige Auftrag-ID", 
                    "Fehler: Ungültige Auftrag-ID in der Tabelle!\n\n" +
                    "Bitte wählen Sie einen anderen Auftrag aus.");
            }
        });
        contentPanel.add(body, BorderLayout.CENTER);
    }

    /**
     * Clears the table first, then loads the orders of kndId in a background worker and fills the
     * model once the query finishes.
     */
    private void ladeAuftraege() {
        model.setRowCount(0);

        new SwingWorker<List<AuftragDTO>, Void>() {
            @Override
            protected List<AuftragDTO> doInBackground() throws SQLException {
                // An SQLException thrown here reaches done() wrapped inside the exception thrown
                // by get().
                return auftragService.findByKunde(kndId);
            }

            @Override
            protected void done() {
                try {
                    // get() rethrows any failure from doInBackground, which sends control to the
                    // catch block below.
                    List<AuftragDTO> auftraege = get();
                    for (AuftragDTO a : auftraege) {
                        // The (int) cast yields a boxed Integer, the type both navigation
                        // listeners require in column 0. Dates are shown as java.sql.Date, whose
                        // toString prints only year-month-day. A null date stays null and shows as
                        // an empty cell.
                        model.addRow(new Object[]{
                                (int) a.getAuftragId(),
                                a.getRohstoff(),
                                a.getVerarbeitung(),
                                a.getFiltration(),
                                a.getDatum() != null
                                        ? new java.sql.Date(a.getDatum().getTime())
                                        : null
                        });
                    }
                    refreshAuftragTableCard();
                } catch (Exception e) {
                    LogManager.getInstance().logError("Fehler beim Laden der Aufträge", e);
                    CustomDialog.showError(AuftragUebersichtPanel.this, "Fehler",
                            "Fehler beim Laden der Aufträge: " + e.getMessage());
                    btnWeiter.setEnabled(false);
                    if (auftragTableCardHost != null) {
                        ((CardLayout) auftragTableCardHost.getLayout()).show(auftragTableCardHost, CARD_EMPTY);
                    }
                }
            }
        }.execute();
    }

    /**
     * Shows the table card and enables the button when the model has rows; otherwise shows the
     * placeholder and disables the button.
     */
    private void refreshAuftragTableCard() {
        if (auftragTableCardHost == null) {
            return;
        }
        CardLayout cl = (CardLayout) auftragTableCardHost.getLayout();
        if (model.getRowCount() == 0) {
            cl.show(auftragTableCardHost, CARD_EMPTY);
            btnWeiter.setEnabled(false);
        } else {
            cl.show(auftragTableCardHost, CARD_TABLE);
            btnWeiter.setEnabled(true);
        }
    }
}
