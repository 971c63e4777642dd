package gui.panel;

import core.Config;
import core.DataRefreshManager;
import gui.component.KundeZweiZeilenCellRenderer;
import gui.component.KundeZweiZeilenCellValue;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.sql.SQLException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.List;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;
import service.HauptauftragService;

import util.BasePanel;
import util.LogManager;
import util.SvgLoader;
import util.UIUtils;

/**
 * Administratoransicht fuer Produktionsauftraege.
 */
public class ProduktionAdminPanel extends BasePanel implements DataRefreshManager.DataRefreshListener {

    private static final LogManager logger = LogManager.getInstance();

    private final HauptauftragService hauptauftragService;
    private JPanel nichtAbgeschlossenPanel;
    private JTable nichtAbgeschlossenTabelle;
    private DefaultTableModel nichtAbgeschlossenModell;
    private JScrollPane nichtAbgeschlossenScrollPane;
    private JLabel nichtAbgeschlossenEmptyLabel;

    private JPanel createNichtAbgeschlossenPanel() {
        JPanel panel = new JPanel(new BorderLayout());
        panel.setBackground(Color.WHITE);
        
        // Header
        JPanel topPanel = new JPanel(new BorderLayout());
        topPanel.setBackground(Color.WHITE);
        topPanel.setBorder(BorderFactory.createEmptyBorder(10, 20, 10, 20));
        
        JLabel titleLabel = new JLabel("Abgebrochene Aufträge");
        titleLabel.setFont(Config.getAppFont().deriveFont(Font.BOLD, 14f));
        
        String hinweisText = "Aufträge, die im Kunden-Client nicht vollständig abgeschlossen wurden (z. B. Timeout oder Abbruch).";
        // The fixed HTML body width makes the hint wrap instead of widening the header.
        JLabel hinweisLabel = new JLabel("<html><body style='width: 500px'>" + hinweisText + "</body></html>");
        hinweisLabel.setFont(Config.getAppFont().deriveFont(Font.PLAIN, 12f));
        hinweisLabel.setForeground(Config.getAppLabelDisabledColor());

        JPanel headerPanel = new JPanel();
        headerPanel.setLayout(new BoxLayout(headerPanel, BoxLayout.Y_AXIS));
        headerPanel.setOpaque(false);
        titleLabel.setAlignmentX(Component.LEFT_ALIGNMENT);
        hinweisLabel.setAlignmentX(Component.LEFT_ALIGNMENT);
        headerPanel.add(titleLabel);
        headerPanel.add(Box.createVerticalStrut(4));
        headerPanel.add(hinweisLabel);
        topPanel.add(headerPanel, BorderLayout.CENTER);
        panel.add(topPanel, BorderLayout.NORTH);
        
        // Tabelle
        nichtAbgeschlossenModell = new DefaultTableModel() {
            // Cells are read-only, so a double-click opens the order dialog instead of starting an
            // edit.
            @Override
            public boolean isCellEditable(int row, int column) {
                return false;
            }
        };
        
        nichtAbgeschlossenModell.setColumnIdentifiers(new String[]{
            "Auftrag Nr.", "Auftragsdatum", "Kunde", "Grund"
        });
        
        nichtAbgeschlossenTabelle = new JTable(nichtAbgeschlossenModell);
        nichtAbgeschlossenTabelle.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        nichtAbgeschlossenTabelle.setRowSelectionAllowed(true);
        
        int[] nichtAbgeschlossenSpaltenBreiten = {110, 130, 170, 240};
        // The loop stops at whichever is shorter, the width array or the real column count.
        for (int i = 0; i < nichtAbgeschlossenSpaltenBreiten.length && i < nichtAbgeschlossenTabelle.getColumnModel().getColumnCount(); i++) {
            nichtAbgeschlossenTabelle.getColumnModel().getColumn(i).setPreferredWidth(nichtAbgeschlossenSpaltenBreiten[i]);
        }
        UIUtils.applyCatalogTableChrome(nichtAbgeschlossenTabelle);
        applyUebersichtStatusRelativeChrome(nichtAbgeschlossenTabelle);
        applyProduktionAdminTabHeader(nichtAbgeschlossenTabelle, false);
        ensureUebersichtColumnWidthsForHeaders(nichtAbgeschlossenTabelle);
        
        nichtAbgeschlossenTabelle.getColumnModel().getColumn(0).setCellRenderer(createBoldLeftTableCellRenderer());
        nichtAbgeschlossenTabelle.getColumnModel().getColumn(2).setCellRenderer(new KundeZweiZeilenCellRenderer());
        
        nichtAbgeschlossenTabelle.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // rowAtPoint returns -1 below the last row. Clicks there change neither the
                // selection nor open anything.
                int row = nichtAbgeschlossenTabelle.rowAtPoint(e.getPoint());
                // Any click selects the row under the cursor, and a double-click also opens the
                // order.
                if (row != -1) {
                    nichtAbgeschlossenTabelle.setRowSelectionInterval(row, row);
                    if (e.getClickCount() == 2) {
                        openHauptauftragDialogFromNichtAbgeschlossen(row);
                    }
                }
            }
        });
        
        nichtAbgeschlossenScrollPane = new JScrollPane(nichtAbgeschlossenTabelle);
        nichtAbgeschlossenScrollPane.setBorder(BorderFactory.createEmptyBorder(0, 20, 0, 20));
        panel.add(nichtAbgeschlossenScrollPane, BorderLayout.CENTER);
        
        // Footer
        JPanel footer = new JPanel(new BorderLayout());
        footer.setBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, Color.LIGHT_GRAY));
        
        JPanel leftPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 20, 10));
        JButton alsAktivBtn = new JButton("Aktivieren");
        alsAktivBtn.setToolTipText("Markiert den ausgewählten Auftrag als aktiv.");
        UIUtils.applyStandardAdminButtonStyle(alsAktivBtn, 220);
        ImageIcon aktivierenIcon = SvgLoader.loadSvgIcon("/rsc/Icon/svg/document-autosave.svg", 16, 16);
        // If the SVG does not load, the button shows its text only.
        if (aktivierenIcon != null) {
            alsAktivBtn.setIcon(aktivierenIcon);
            alsAktivBtn.setIconTextGap(10);
        }
        alsAktivBtn.addActionListener(e -> markiereAusgewaehlteZeileAlsAktiv());
        leftPanel.add(alsAktivBtn);
        
        JPanel rightPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 20, 10));
        ImageIcon nichtAbgRefreshIcon = SvgLoader.loadSvgIcon("/rsc/Icon/svg/refresh.svg", 16, 16);
        ImageIcon nichtAbgPrufenIcon = SvgLoader.loadSvgIcon("/rsc/Icon/svg/check.svg", 16, 16);
        ImageIcon nichtAbgKreuzIcon = SvgLoader.loadSvgIcon("/rsc/Icon/svg/cross-circle.svg", 16, 16);
        JButton refreshBtn = new JButton("Aktualisieren");
        if (nichtAbgRefreshIcon != null) {
            refreshBtn.setIcon(nichtAbgRefreshIcon);
            refreshBtn.setIconTextGap(10);
        }
        UIUtils.applyStandardAdminButtonStyle(refreshBtn, 180);
        refreshBtn.addActionListener(e -> {
            boolean ok = ladeNichtAbgeschlosseneAuftraege();
            if (ok) {
                if (nichtAbgPrufenIcon != null) refreshBtn.setIcon(nichtAbgPrufenIcon);
                // A one-shot Swing timer fires on the event thread and restores the refresh icon
                // after 3000 ms.
                javax.swing.Timer restoreTimer = new javax.swing.Timer(3000, ev -> {
                    if (nichtAbgRefreshIcon != null) refreshBtn.setIcon(nichtAbgRefreshIcon);
                });
                restoreTimer.setRepeats(false);
                restoreTimer.start();
            } else {
                // The cross icon shows only while the modal error dialog is open. The refresh icon
                // comes back right after it closes.
                if (nichtAbgKreuzIcon != null) refreshBtn.setIcon(nichtAbgKreuzIcon);
                JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
                    "Fehler beim Laden der nicht abgeschlossenen Aufträge.",
                    "Fehler", JOptionPane.ERROR_MESSAGE);
                if (nichtAbgRefreshIcon != null) refreshBtn.setIcon(nichtAbgRefreshIcon);
            }
        });
        rightPanel.add(refreshBtn);
        
        footer.add(leftPanel, BorderLayout.WEST);
        footer.add(rightPanel, BorderLayout.EAST);
        panel.add(footer, BorderLayout.SOUTH);
        
        // The placeholder label is built here but not added. It replaces the scroll pane only when
        // there is nothing to show or loading failed.
        nichtAbgeschlossenEmptyLabel = new JLabel();
        nichtAbgeschlossenEmptyLabel.setHorizontalAlignment(JLabel.CENTER);
        nichtAbgeschlossenEmptyLabel.setVerticalAlignment(JLabel.CENTER);
        nichtAbgeschlossenEmptyLabel.setVerticalTextPosition(JLabel.BOTTOM);
        nichtAbgeschlossenEmptyLabel.setHorizontalTextPosition(JLabel.CENTER);
        nichtAbgeschlossenEmptyLabel.setIconTextGap(15);
        nichtAbgeschlossenEmptyLabel.setFont(Config.getAppFont().deriveFont(Font.PLAIN, 24f));
        
        return panel;
    }
    
    private void openHauptauftragDialogFromNichtAbgeschlossen(int row) {
        if (nichtAbgeschlossenModell == null) return;
        if (row < 0 || row >= nichtAbgeschlossenModell.getRowCount()) return;
        try {
            Object val = nichtAbgeschlossenModell.getValueAt(row, 0);
            // The ID is taken as a Number or parsed from its text. Any failure, including the
            // dialog itself, ends in the error message below.
            int hauptauftragId = val instanceof Number ? ((Number) val).intValue() : Integer.parseInt(String.valueOf(val));
            zeigeSubauftraegeDialog(hauptauftragId, true);
            // The reload is queued on the event thread, so it runs after this handler returns.
            SwingUtilities.invokeLater(this::ladeNichtAbgeschlosseneAuftraege);
        } catch (Exception ex) {
            logger.logError("Fehler beim Öffnen des Hauptauftrags", ex);
            JOptionPane.showMessageDialog(UIUtils.dialogParent(this), "Fehler: " + ex.getMessage());
        }
    }
    
    private void markiereAusgewaehlteZeileAlsAktiv() {
        if (nichtAbgeschlossenTabelle == null || nichtAbgeschlossenModell == null) return;
        int row = nichtAbgeschlossenTabelle.getSelectedRow();
        // A missing or out-of-range selection only warns and changes nothing.
        if (row < 0 || row >= nichtAbgeschlossenModell.getRowCount()) {
            JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
                "Bitte wählen Sie zuerst eine Zeile aus.", "Keine Auswahl",
                JOptionPane.WARNING_MESSAGE);
            return;
        }
        try {
            Object val = nichtAbgeschlossenModell.getValueAt(row, 0);
            long hauptauftragId = val instanceof Number ? ((Number) val).longValue() : Long.parseLong(String.valueOf(val));
            hauptauftragService.setzeHauptauftragUndSubauftraegeAufActive(hauptauftragId);
            JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
                "Auftrag " + hauptauftragId + " wurde als aktiv markiert.",
                "Erfolg", JOptionPane.INFORMATION_MESSAGE);
            // The list reloads after the order and its sub-orders are set to active.
            SwingUtilities.invokeLater(() -> ladeNichtAbgeschlosseneAuftraege());
        } catch (SQLException ex) {
            logger.logError("Fehler beim Markieren als aktiv", ex);
            JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
                "Fehler: " + ex.getMessage(), "Fehler", JOptionPane.ERROR_MESSAGE);
        }
    }

    private boolean ladeNichtAbgeschlosseneAuftraege() {
            // Returns false while the model does not exist yet. The refresh button then shows its
            // error state.
            if (nichtAbgeschlossenModell == null) return false;
            try {
                List<java.util.Map<String, Object>> hauptauftraege = hauptauftragService.findeNichtAbgeschlosseneMitKundenUndProduktionSummary();
                List<Object[]> gesammelteZeilen = new java.util.ArrayList<>();
                for (java.util.Map<String, Object> hauptauftrag : hauptauftraege) {
                    Object hauptauftragIdObj = hauptauftrag.get("Hauptauftrag_ID");
                    // The ID is looked up under two key spellings. Rows with neither key are
                    // skipped, not shown.
                    if (hauptauftragIdObj == null) hauptauftragIdObj = hauptauftrag.get("HAUPTAUFTRAG_ID");
                    if (hauptauftragIdObj == null) continue;
                    // A non-numeric ID throws NumberFormatException. The generic catch below
                    // handles it, so the whole load fails and the old rows stay.
                    int hauptauftragId = hauptauftragIdObj instanceof Number ? ((Number) hauptauftragIdObj).intValue() : Integer.parseInt(String.valueOf(hauptauftragIdObj));
                    String kunde = (String) hauptauftrag.get("Kunde");
                    if (kunde == null || kunde.trim().isEmpty()) kunde = "Unbekannt";
                    String ort = (String) hauptauftrag.get("Ort");
                    if (ort == null) ort = "";
                    String land = (String) hauptauftrag.get("Land");
                    // The literal text "null" counts as no country. Blank or missing values also
                    // add nothing to the place.
                    if (land != null && !land.trim().isEmpty() && !"null".equals(land)) {
                        String countryCode = Config.getDisplayCountryCode(land.trim());
                        if (countryCode != null && !countryCode.trim().isEmpty()) {
                            // The country code is appended in parentheses. For example, place
                            // "Berlin" and code "DE" give "Berlin (DE)", and an empty place gives
                            // "(DE)".
                            ort = ort.trim().isEmpty() ? "(" + countryCode.trim() + ")" : ort + " (" + countryCode.trim() + ")";
                        }
                    }
                    Object datumObj = hauptauftrag.get("Datum");
                    String datum = "";
                    if (datumObj != null) {
                        // Timestamp and java.sql.Date are formatted as dates only. Any other type
                        // falls back to its toString form.
                        if (datumObj instanceof java.sql.Timestamp) datum = Config.formatDateForDisplay(((java.sql.Timestamp) datumObj).toLocalDateTime().toLocalDate());
                        else if (datumObj instanceof java.sql.Date) datum = Config.formatDateForDisplay(((java.sql.Date) datumObj).toLocalDate());
                        else datum = datumObj.toString();
                    }
                    String abbruchgrund = (String) hauptauftrag.get("Abbruchgrund");
                    if (abbruchgrund == null || abbruchgrund.trim().isEmpty()) abbruchgrund = "–";
                    // Column 2 holds a KundeZweiZeilenCellValue, which is what the renderer set on
                    // that column receives.
                    gesammelteZeilen.add(new Object[]{hauptauftragId, datum, new KundeZweiZeilenCellValue(kunde, ort), abbruchgrund});
                }
                // The model's row vector is replaced directly because the loop above may still
                // throw. The old rows stay untouched until every new row is built. Direct changes
                // to the vector send no events, so the fireTableDataChanged call below is
                // required.
                nichtAbgeschlossenModell.getDataVector().clear();
                for (Object[] zeile : gesammelteZeilen) nichtAbgeschlossenModell.getDataVector().add(new java.util.Vector<>(java.util.Arrays.asList(zeile)));
                nichtAbgeschlossenModell.fireTableDataChanged();
                // An empty result swaps the placeholder in for the table. Any rows bring the table
                // back.
                if (nichtAbgeschlossenModell.getRowCount() == 0) showNichtAbgeschlossenEmptyMessage("Keine abgebrochenen Aufträge vorhanden.");
                else showNichtAbgeschlossenTable();
                // The return value drives the icon feedback on the refresh button.
                return true;
            } catch (SQLException e) {
                logger.logError("Fehler beim Laden der nicht abgeschlossenen Aufträge", e);
                showNichtAbgeschlossenEmptyMessage("Fehler beim Laden: " + e.getMessage());
                return false;
            } catch (Exception e) {
                logger.logError("Fehler beim Aktualisieren der nicht abgeschlossenen Aufträge", e);
                showNichtAbgeschlossenEmptyMessage("Fehler beim Laden: " + e.getMessage());
                return false;
            }
        }
    
    /**
     * Zeigt Platzhaltertext bzw. Grafik statt der Tabelle.
     */
    private void showNichtAbgeschlossenEmptyMessage(String message) {
        // Does nothing until the panel field is set.
        if (nichtAbgeschlossenPanel == null) return;
        Icon lkwIcon = loadLkwIcon(48, 48);
        // If the icon does not load, the label keeps whatever icon it had before.
        if (lkwIcon != null) {
            nichtAbgeschlossenEmptyLabel.setIcon(lkwIcon);
        }
        nichtAbgeschlossenEmptyLabel.setText(message);
        // Container.remove does nothing when the component is not a child. An add at
        // BorderLayout.CENTER takes the center slot, so repeated calls leave one component there.
        nichtAbgeschlossenPanel.remove(nichtAbgeschlossenScrollPane);
        nichtAbgeschlossenPanel.add(nichtAbgeschlossenEmptyLabel, BorderLayout.CENTER);
        nichtAbgeschlossenPanel.revalidate();
        nichtAbgeschlossenPanel.repaint();
    }

    /**
     * Zeigt die Daten-Tabelle wieder anstelle der Platzhalter.
     */
    private void showNichtAbgeschlossenTable() {
        if (nichtAbgeschlossenPanel == null || nichtAbgeschlossenScrollPane == null) return;
        // This is the reverse swap. It is safe when the label is not present.
        nichtAbgeschlossenPanel.remove(nichtAbgeschlossenEmptyLabel);
        nichtAbgeschlossenPanel.add(nichtAbgeschlossenScrollPane, BorderLayout.CENTER);
        nichtAbgeschlossenPanel.revalidate();
        nichtAbgeschlossenPanel.repaint();
    }
    
    /**
     * Repraesentiert einen Eintrag im Journal.
     */
    private static class JournalEntry {
        final long prodId;
        final long auftragId;
        final LocalDateTime produktionsdatum;
        final String kunde;
        final String kundenOrt;
        final String art;
        final String verarbeitung;
        final String haltbarkeit;
        final String status;
        final String bemerkung;
        
        JournalEntry(long prodId, long auftragId, LocalDateTime produktionsdatum, String kunde, String kundenOrt, 
                     String art, String verarbeitung, String haltbarkeit, String status, String bemerkung) {
            this.prodId = prodId;
            this.auftragId = auftragId;
            this.produktionsdatum = produktionsdatum;
            this.kunde = kunde != null ? kunde : "Unbekannt";
            this.kundenOrt = kundenOrt != null ? kundenOrt : "";
            this.art = art != null ? art : "";
            this.verarbeitung = verarbeitung != null ? verarbeitung : "";
            this.haltbarkeit = haltbarkeit != null ? haltbarkeit : "";
            this.status = status != null ? status : "";
            this.bemerkung = bemerkung != null ? bemerkung : "";
        }
        
        LocalDate getDatum() {
            // A missing production date gives null, not a default date.
            return produktionsdatum != null ? produktionsdatum.toLocalDate() : null;
        }
        
        String getKundeMitOrt() {
            // A blank place leaves just the customer. For example, "Meier" and "Köln" give "Meier,
            // Köln".
            if (kundenOrt == null || kundenOrt.trim().isEmpty()) return kunde;
            return kunde + ", " + kundenOrt;
        }
    }
}
