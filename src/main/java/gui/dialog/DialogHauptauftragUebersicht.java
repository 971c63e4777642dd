/*
 * Shows a read-only, sortable table of the positions (sub-orders) that belong to one main order,
 * with a header line for its status and date. The constructor loads the main order first and
 * disposes itself and returns at once if it is missing or the query fails. The positions come from
 * a second service call, and the customer id from the main order is captured for later.
 * Double-clicking a row opens a SubauftragDetailDialog for that position with the same customer
 * id, in preview mode when this dialog is a preview.
 */
package gui.dialog;

import core.Config;

import dto.AuftragDTO;
import dto.HauptauftragDTO;

import gui.DesignTokens;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableRowSorter;

import service.AuftragService;
import service.HauptauftragService;

import util.LogManager;
import util.TaskbarIconManager;
import util.UIUtils;

/**
 * Übersicht aller Subaufträge zu einem Hauptauftrag (Liste der Positionen).
 */
public class DialogHauptauftragUebersicht extends JDialog {

    private static final LogManager logger = LogManager.getInstance();

    private final HauptauftragService hauptauftragService = new HauptauftragService();
    private final AuftragService auftragService = new AuftragService();
    /** {@code true}: nur Vorschau. */
    private final boolean previewOnly;

    public DialogHauptauftragUebersicht(Frame owner, int hauptauftragId) {
        // Without a preview flag the overview opens in normal mode.
        this(owner, hauptauftragId, false);
    }

    /**
     * @param previewOnly true: nur Vorschau, auch die Positionsdetails werden als Vorschau geöffnet.
     */
    public DialogHauptauftragUebersicht(Window owner, int hauptauftragId, boolean previewOnly) {
        // Application modality blocks every other window of the application while the overview is
        // open.
        super(owner,
                previewOnly ? ("Vorschau – Auftrag " + hauptauftragId) : ("Auftragsübersicht – Auftrag " + hauptauftragId),
                Dialog.ModalityType.APPLICATION_MODAL);
        this.previewOnly = previewOnly;
        TaskbarIconManager.setAppIcon(this);

        JPanel root = new JPanel(new BorderLayout(0, 0));
        root.setBackground(Config.getAppContentBgColor());
        root.setBorder(BorderFactory.createEmptyBorder(16, 18, 16, 18));

        JLabel title = new JLabel(previewOnly ? "Auftragsübersicht (Vorschau)" : "Auftragsübersicht");
        title.setFont(Config.getAppFont().deriveFont(Font.BOLD, 18f));
        title.setForeground(Config.getAppTextColor());

        JPanel north = new JPanel();
        north.setLayout(new BoxLayout(north, BoxLayout.Y_AXIS));
        north.setOpaque(false);
        north.add(title);
        north.add(Box.createVerticalStrut(6));

        // Starts at -1 so that a missing customer number is below the positive-id check in the
        // double-click handler.
        int kndId = -1;
        String meta;
        try {
            HauptauftragDTO ha = hauptauftragService.findById(hauptauftragId);
            if (ha == null) {
                JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
                        "Auftrag " + hauptauftragId + " wurde nicht gefunden.",
                        "Hinweis", JOptionPane.WARNING_MESSAGE);
                // Disposing and returning here leaves the rest of the dialog unbuilt; the caller
                // still holds an empty, disposed window.
                dispose();
                return;
            }
            kndId = ha.getKndId();
            String status = ha.getStatus() != null ? ha.getStatus() : "–";
            String datumStr = formatDatum(ha.getDatum());
            meta = "Auftrag " + hauptauftragId + " · Status: " + status + " · " + datumStr;
        } catch (SQLException e) {
            logger.logError("DialogHauptauftragUebersicht: Laden Hauptauftrag", e);
            JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
                    "Fehler beim Laden: " + e.getMessage(),
                    "Fehler", JOptionPane.ERROR_MESSAGE);
            dispose();
            return;
        }

        // The fixed body width makes the label wrap long text instead of widening the dialog. The
        // metadata is escaped first, so a status that contains angle brackets is shown as text
        // rather than read as HTML tags.
        JLabel sub = new JLabel("<html><body style='width:520px'>" + escapeHtml(meta) + "</body></html>");
        sub.setFont(Config.getAppFont().deriveFont(Font.PLAIN, 13f));
        sub.setForeground(DesignTokens.TEXT_SECONDARY);
        north.add(sub);
        north.add(Box.createVerticalStrut(6));
        JLabel dbl = new JLabel(previewOnly
                ? "Doppelklick auf eine Zeile: Vorschau der Auftragsposition"
                : "Doppelklick auf eine Zeile: Details zur Auftragsposition");
        dbl.setFont(Config.getAppFont().deriveFont(Font.PLAIN, 12f));
        dbl.setForeground(DesignTokens.TEXT_SECONDARY);
        north.add(dbl);
        north.add(Box.createVerticalStrut(10));
        root.add(north, BorderLayout.NORTH);

        // Anonymous classes need an effectively final local, and kndId is assigned inside the try
        // block, so the value is copied.
        int finalKndId = kndId;
        DefaultTableModel model = new DefaultTableModel() {
            @Override
            public boolean isCellEditable(int row, int column) {
                return false;
            }

            @Override
            public Class<?> getColumnClass(int columnIndex) {
                // Declaring column 0 as Long lets the row sorter order position numbers
                // numerically (9 before 10) rather than as text; all other columns sort as
                // strings.
                return columnIndex == 0 ? Long.class : String.class;
            }
        };
        model.setColumnIdentifiers(new String[] {
                "Pos. (Nr.)",
                "Status",
                "Rohstoff",
                "Filtration",
                "Verarbeitung",
                "Datum"
        });

        try {
            List<AuftragDTO> liste = auftragService.findByHauptauftrag(hauptauftragId);
            for (AuftragDTO a : liste) {
                model.addRow(new Object[] {
                        a.getAuftragId(),
                        nullToDash(a.getStatus()),
                        nullToDash(a.getRohstoff()),
                        nullToDash(a.getFiltration()),
                        nullToDash(a.getVerarbeitung()),
                        formatDatum(a.getDatum())
                });
            }
        } catch (SQLException e) {
            // Unlike a failure loading the main order, this error does not close the dialog; it
            // still opens with an empty or partly filled table.
            logger.logError("DialogHauptauftragUebersicht: Laden Subaufträge", e);
            JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
                    "Fehler beim Laden der Positionen: " + e.getMessage(),
                    "Fehler", JOptionPane.ERROR_MESSAGE);
        }

        JTable table = new JTable(model);
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        TableRowSorter<DefaultTableModel> sorter = new TableRowSorter<>(model);
        table.setRowSorter(sorter);
        UIUtils.applyCatalogTableChrome(table);

        int[] widths = { 88, 108, 120, 140, 120, 100 };
        // Bounded by both the width array and the real column count, so changing the column list
        // cannot cause an index error.
        for (int i = 0; i < widths.length && i < table.getColumnModel().getColumnCount(); i++) {
            table.getColumnModel().getColumn(i).setPreferredWidth(widths[i]);
            table.getColumnModel().getColumn(i).setMinWidth(56);
        }
        // Turning auto-resize off keeps these preferred widths; the scroll pane then shows a
        // horizontal scrollbar when the columns are wider than the view.
        table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);

        table.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                if (e.getClickCount() != 2) {
                    return;
                }
                int viewRow = table.rowAtPoint(e.getPoint());
                if (viewRow < 0) {
                    return;
                }
                // The sorter can reorder rows, so the clicked view row must be mapped back to its
                // model row before reading the id.
                int modelRow = table.convertRowIndexToModel(viewRow);
                Object v = model.getValueAt(modelRow, 0);
                // The check on Number accepts any numeric id type and ignores cells that hold
                // none.
                if (!(v instanceof Number)) {
                    return;
                }
                int subId = ((Number) v).intValue();
                if (finalKndId <= 0) {
                    JOptionPane.showMessageDialog(DialogHauptauftragUebersicht.this,
                            "KundenNr fehlt – Details können nicht geöffnet werden.",
                            "Hinweis", JOptionPane.WARNING_MESSAGE);
                    return;
                }
                // The detail dialog is parented to this dialog's owner, not to this overview.
                new SubauftragDetailDialog(owner, subId, finalKndId, false, previewOnly).setVisible(true);
            }
        });

        JScrollPane scroll = new JScrollPane(table);
        scroll.setBorder(BorderFactory.createLineBorder(DesignTokens.COLOR_BORDER, 1));
        root.add(scroll, BorderLayout.CENTER);

        JPanel south = new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 0));
        south.setOpaque(false);
        south.setBorder(BorderFactory.createEmptyBorder(12, 0, 0, 0));

        JButton schliessen = UIUtils.createCloseButton("Schliessen", 120);
        schliessen.addActionListener(e -> dispose());
        south.add(schliessen);
        // As the default button, Schliessen is triggered by Enter.
        getRootPane().setDefaultButton(schliessen);

        root.add(south, BorderLayout.SOUTH);

        setContentPane(root);
        setMinimumSize(new Dimension(520, 280));
        // pack computes a natural size, which the lines below clamp. Example: packed to 850 by 400
        // on a 1920 by 1080 screen gives maxW = 720 and maxH = 560, so targetW = min(max(850,
        // 520), 720) = 720 and targetH = min(max(400, 320), 560) = 400.
        pack();
        Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
        int maxW = Math.min(720, screen.width - 64);
        int maxH = Math.min(560, screen.height - 80);
        int targetW = Math.min(Math.max(getWidth(), 520), maxW);
        int targetH = Math.min(Math.max(getHeight(), 320), maxH);
        setSize(targetW, targetH);
        setLocationRelativeTo(owner);
    }

    private static String nullToDash(String s) {
        // Whitespace-only values also become a dash; any other value is returned untrimmed.
        if (s == null || s.trim().isEmpty()) {
            return "–";
        }
        return s;
    }

    private static String formatDatum(Timestamp ts) {
        if (ts == null) {
            return "–";
        }
        try {
            // Only the calendar date is shown; the time of day is dropped.
            return Config.formatDateForDisplay(ts.toLocalDateTime().toLocalDate());
        } catch (Exception e) {
            // If formatting throws, the raw timestamp text is shown instead, so the table still
            // fills.
            return ts.toString();
        }
    }

    private static String escapeHtml(String s) {
        if (s == null) {
            return "";
        }
        // The ampersand is replaced first; otherwise the ampersands in the entities added for
        // angle brackets would be escaped a second time.
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
