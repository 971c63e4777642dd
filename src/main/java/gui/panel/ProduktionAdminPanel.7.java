package gui.panel;

import core.Config;
import core.DataRefreshManager;

import dto.AuftragDTO;
import gui.DesignTokens;
import gui.dialog.ZeitraumAuswahlDialog;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.io.File;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.table.DefaultTableModel;
import model.Kunde;

import service.AuftragService;
import service.HauptauftragService;
import service.KundeService;
import service.ProduktionService;

import util.BasePanel;
import util.ErrorHandler;
import util.JournalPDFGenerator;
import util.KundeDisplayStrings;
import util.LogManager;
import util.PDFGenerator;
import util.TaskbarIconManager;
import util.UIUtils;

public class ProduktionAdminPanel extends BasePanel implements DataRefreshManager.DataRefreshListener {


    private static final LogManager logger = LogManager.getInstance();
    private static final Dimension DIALOG_SIZE_SMALL = new Dimension(500, 400);

	private static final Color COLOR_BACKGROUND_LIGHT = new Color(240, 240, 240); // Hellgrau für schreibgeschützte Textfelder

    private JComboBox<String> jahrDropdown;
    private boolean initPhase = true; // Kennzeichnet die erste Anzeige

    private volatile int journalLoadVersion = 0;
    private SwingWorker<Void, Void> currentJournalWorker;

    
	private final HauptauftragService hauptauftragService;
	private final AuftragService auftragService;
	private final ProduktionService produktionService;
	private final KundeService kundeService;


    // Aktueller Modus
    private String currentView = "uebersicht";

    // Modelle als Klassenfelder
    private DefaultTableModel auftraegeUebersichtModell;
    // Journal
    private JTable journalTable;
    private DefaultTableModel journalModel;
    private JPanel journalPanel;
    private JScrollPane journalScrollPane;
    private JLabel journalEmptyMessageLabel;
    // Journal: zwischengespeicherte Eintraege der aktuellen Seite
    private List<JournalEntry> journalCachedEntries = new ArrayList<>();
    private int aktuelleJournalSeite = 0;
    private int journalGesamtAnzahl = 0;



    /**
     * Laedt die aktuelle Journal-Seite im Hintergrund und aktualisiert danach
     * Tabelle und Seitennavigation.
     */
    private boolean ladeJournalDaten(String filter, Integer jahr) {
        if (journalModel == null) {
            logger.logWarning("Journal-Modell ist noch nicht initialisiert");
            return false;
        }
        // Each load takes a new version number, and done() drops any result whose version is no
        // longer current, so a slower older load can never overwrite a newer one.
        final int thisVersion = ++journalLoadVersion;
        // The page size is 100 and negative page indexes count as page 0. For example, page 2
        // reads rows 200 to 299 (offset 200, limit 100).
        final int pageIndex = Math.max(0, aktuelleJournalSeite);
        final int offset = pageIndex * 100;
        final int limit = 100;

        // Vorherigen Worker abbrechen
        if (currentJournalWorker != null && !currentJournalWorker.isDone()) {
            currentJournalWorker.cancel(true);
        }

        // Hintergrund-Worker für Datenbank-Operationen
        final SwingWorker<Void, Void> worker = new SwingWorker<Void, Void>() {
            private List<JournalEntry> geladeneEintraege = new ArrayList<>();
            private int geladeneGesamtAnzahl = 0;
            private String fehlerMeldung;
            
            @Override
            protected Void doInBackground() {
                try {
                    // Eintraege der Seite laden; dabei wird die Gesamtanzahl mitgesetzt.
                    geladeneEintraege = ladeJournalEintraegeFuerSeite(filter, jahr, limit, offset);

                    // Gesamtanzahl für die Seitennavigation übernehmen.
                    geladeneGesamtAnzahl = journalGesamtAnzahl;
                    
                    logger.logDebug("Journal: " + geladeneEintraege.size() + " Eintr\u00e4ge geladen f\u00fcr Filter '" + filter + "'");
                } catch (Exception e) {
                    fehlerMeldung = ErrorHandler.toUserMessage(e);
                    logger.logError("Fehler beim Laden der Journal-Daten", e);
                }
                return null;
            }
            
            @Override
            protected void done() {
                // A cancelled or superseded load leaves the table, cache, count and navigation
                // exactly as the newer load will set them.
                if (isCancelled() || thisVersion != journalLoadVersion) {
                    return;
                }

                // On error only the message is shown. The cached entries, total count and page
                // index keep their previous values.
                if (fehlerMeldung != null) {
                    showJournalEmptyMessage("Fehler beim Laden der Daten: " + fehlerMeldung);
                    return;
                }

                // Gesamtanzahl aktualisieren
                journalGesamtAnzahl = geladeneGesamtAnzahl;

                // Eintraege der Seite zwischenspeichern.
                journalCachedEntries = new ArrayList<>(geladeneEintraege);

                // Liegt die aktuelle Seite hinter der letzten Seite, eine Seite zurueck.
                // Ohne Zeilen wird das Laden sofort wiederholt, um eine leere
                // Zwischenanzeige zu vermeiden.
                int maxPage = Math.max(0, UIUtils.tablePageCount(journalGesamtAnzahl, 100) - 1);
                if (aktuelleJournalSeite > maxPage) {
                    aktuelleJournalSeite = maxPage;
                    // The reload happens only when entries exist overall but the requested page
                    // came back empty. The retry uses the corrected page index and a new version
                    // number.
                    if (journalGesamtAnzahl > 0 && geladeneEintraege.isEmpty()) {
                        ladeJournalDaten(filter, jahr);
                        return;
                    }
                }

                // The table is filled from the cache first, and the page navigation is updated
                // afterwards, both from the values set above.
                aktualisiereJournalAnzeigeAusCache();
                aktualisiereJournalSeitenNavigation();
            }
        };
        
        // Worker extern referenzieren
        currentJournalWorker = worker;
        
        // Worker starten
        worker.execute();
        
        return true;
    }

    /**
     * Zeigt eine Nachricht an, wenn keine Journal-Daten verfügbar sind.
     */
    private void showJournalEmptyMessage(String message) {
        // Until the journal UI exists there is nothing to replace. The label is expected to exist
        // whenever the panel does.
        if (journalPanel == null) {
            return;
        }
        
        // LKW-Icon laden
        Icon lkwIcon = loadLkwIcon(48, 48);
        journalEmptyMessageLabel.setIcon(lkwIcon);
        journalEmptyMessageLabel.setText(message);
        journalEmptyMessageLabel.setFont(Config.getAppFont().deriveFont(Font.PLAIN, 24f));
        journalEmptyMessageLabel.setIconTextGap(15);
        journalEmptyMessageLabel.setVerticalTextPosition(SwingConstants.BOTTOM);
        journalEmptyMessageLabel.setHorizontalTextPosition(SwingConstants.CENTER);
        
        // Entferne die Tabelle aus journalPanel
        Component[] components = journalPanel.getComponents();
        for (Component comp : components) {
            if (comp == journalScrollPane) {
                journalPanel.remove(comp);
                break;
            }
        }
        
        // Fuege Message-Label hinzu
        journalPanel.add(journalEmptyMessageLabel, BorderLayout.CENTER);
        
        // Aktualisiere Panel-Layout
        journalPanel.revalidate();
        journalPanel.repaint();
    }

    /**
     * Zeigt die Journal-Tabelle an.
     */
    private void showJournalTable() {
        if (journalPanel == null || journalScrollPane == null) {
            return;
        }
        
        // Entferne Message-Label, wenn vorhanden
        Component[] components = journalPanel.getComponents();
        for (Component comp : components) {
            if (comp == journalEmptyMessageLabel) {
                journalPanel.remove(comp);
                break;
            }
        }
        
        // Checke ob ScrollPane schon im Panel ist
        boolean scrollPaneExists = false;
        for (Component comp : components) {
            if (comp == journalScrollPane) {
                scrollPaneExists = true;
                break;
            }
        }
        
        // The scroll pane is re-added only if it is missing, so repeated calls never add it twice.
        if (!scrollPaneExists) {
            journalPanel.add(journalScrollPane, BorderLayout.CENTER);
        }
        
        // Stelle sicher, dass Tabelle sichtbar ist
        if (journalTable != null) {
            journalTable.setVisible(true);
        }
        journalScrollPane.setVisible(true);
        
        // Aktualisiere Panel-Layout
        journalPanel.revalidate();
        journalPanel.repaint();
    }

    /**
     * Laedt die Eigenbetrieb-Daten fuer die Journal-PDF.
     * @return Map mit Name, Strasse, Hausnummer, PLZ, Ort
     */
    private Map<String, String> ladeEigenbetriebFuerJournalPdf() {
        // If the customer is missing or loading fails, an empty map is returned and the PDF is
        // built without these details.
        Map<String, String> eigenbetriebData = new HashMap<>();
        try {
            // Eigenbetrieb hat KndID = 1
            Kunde eigenbetrieb = kundeService.findById(1L);

            if (eigenbetrieb != null) {
                // Name zusammensetzen
                String eigenbetriebName;
                // Name rules: organisations use name plus suffix. Persons use "first last" when
                // both are non-blank, otherwise the surname alone. In every other case the text
                // "Eigenbetrieb" is used.
                if (eigenbetrieb.isIstOrganisation()) {
                    eigenbetriebName = KundeDisplayStrings.formatOrganisationMitZusatz(
                            eigenbetrieb.getOrganisationsname(), eigenbetrieb.getOrganisationszusatz());
                    if (eigenbetriebName.isEmpty()) eigenbetriebName = "Eigenbetrieb";
                } else {
                    String vorname = eigenbetrieb.getVorname();
                    String name = eigenbetrieb.getName();
                    if (vorname != null && !vorname.trim().isEmpty() && name != null && !name.trim().isEmpty()) {
                        eigenbetriebName = vorname + " " + name;
                    } else if (name != null && !name.trim().isEmpty()) {
                        eigenbetriebName = name;
                    } else {
                        eigenbetriebName = "Eigenbetrieb";
                    }
                }

                eigenbetriebData.put("Name", eigenbetriebName);
                // Missing address parts become empty strings, so the map never holds null values.
                eigenbetriebData.put("Strasse", eigenbetrieb.getStrasse() != null ? eigenbetrieb.getStrasse() : "");
                eigenbetriebData.put("Hausnummer", eigenbetrieb.getStrassennummer() != null ? eigenbetrieb.getStrassennummer() : "");
                eigenbetriebData.put("PLZ", eigenbetrieb.getPlz() != null ? eigenbetrieb.getPlz() : "");
                eigenbetriebData.put("Ort", eigenbetrieb.getOrt() != null ? eigenbetrieb.getOrt() : "");
            }
        } catch (Exception e) {
            logger.logError("Eigenbetrieb für Journal-PDF konnte nicht geladen werden", e);
        }
        return eigenbetriebData;
    }

    /**
     * Exportiert das Journal fuer einen gewaehlten Zeitraum als PDF.
     */
    private void exportiereJournalAlsPdf() {
        ZeitraumAuswahlDialog.ZeitraumAuswahl auswahl = ZeitraumAuswahlDialog.showJournalDialog(this);
        // null means the period dialog was cancelled, so nothing is exported.
        if (auswahl == null) {
            return;
        }

        JFileChooser chooser = new JFileChooser();
        chooser.setDialogTitle("Journal als PDF speichern");
        chooser.setFileFilter(new FileNameExtensionFilter("PDF-Dateien (*.pdf)", "pdf"));
        // The suggested file name contains the selected start and end dates as text.
        String vorschlag = String.format("Journal_%s_%s.pdf",
                auswahl.vonInklusiv().toString(),
                auswahl.bisInklusiv().toString());
        chooser.setSelectedFile(new File(vorschlag));
        if (chooser.showSaveDialog(this) != JFileChooser.APPROVE_OPTION) {
            return;
        }
        File zielDatei = chooser.getSelectedFile();
        if (zielDatei == null) {
            return;
        }
        // The check ignores case, so "x.PDF" is kept as it is and "x" becomes "x.pdf" in the same
        // folder.
        if (!zielDatei.getName().toLowerCase().endsWith(".pdf")) {
            zielDatei = new File(zielDatei.getParentFile(), zielDatei.getName() + ".pdf");
        }

        zielDatei = PDFGenerator.getUniqueFileName(zielDatei);
        final File finalZielDatei = zielDatei;

        // Eigenbetrieb-Daten laden
        final Map<String, String> eigenbetrieb = ladeEigenbetriebFuerJournalPdf();

        String zeitraumText = Config.formatDateForDisplay(auswahl.vonInklusiv()) + " – " + Config.formatDateForDisplay(auswahl.bisInklusiv());

        SwingWorker<Boolean, Void> pdfWorker = new SwingWorker<Boolean, Void>() {
            @Override
            protected Boolean doInBackground() {
                try {
                    // The period is half-open: from the start of the first day up to, but not
                    // including, the start of the day after the last day. Choosing the same day
                    // for both gives one full 24-hour window.
                    Timestamp vonTs = Timestamp.valueOf(auswahl.vonInklusiv().atStartOfDay());
                    Timestamp bisEx = Timestamp.valueOf(auswahl.bisInklusiv().plusDays(1).atStartOfDay());
                    List<JournalEntry> entries = ladeJournalEintraegeMitZeitstempeln(vonTs, bisEx);
                    List<Object[]> zeilenObj = baueJournalTabellenZeilen(entries);

                    List<String[]> pdfZeilen = new ArrayList<>(zeilenObj.size());
                    for (Object[] o : zeilenObj) {
                        // Every PDF row has exactly 9 columns. Shorter rows are padded with "",
                        // longer rows are cut off, and null cells become "".
                        String[] s = new String[9];
                        for (int i = 0; i < 9; i++) {
                            s[i] = (o != null && i < o.length && o[i] != null) ? o[i].toString() : "";
                        }
                        pdfZeilen.add(s);
                    }
                    return JournalPDFGenerator.generateJournalPdf(zeitraumText, pdfZeilen, finalZielDatei, eigenbetrieb);
                } catch (Exception ex) {
                    logger.logError("Journal-PDF Hintergrundfehler", ex);
                    // Any failure during loading or generation ends in false, which shows the
                    // generic error dialog.
                    return false;
                }
            }

            @Override
            protected void done() {
                try {
                    // get() throws if the worker was cancelled or interrupted. That case is
                    // reported by the catch block below.
                    Boolean ok = get();
                    if (Boolean.TRUE.equals(ok)) {
                        JOptionPane.showMessageDialog(ProduktionAdminPanel.this,
                                "PDF wurde erstellt:\n" + finalZielDatei.getAbsolutePath(),
                                "Journal-PDF",
                                JOptionPane.INFORMATION_MESSAGE);
                    } else {
                        JOptionPane.showMessageDialog(ProduktionAdminPanel.this,
                                "PDF konnte nicht erstellt werden. Bitte Log pr\u00fcfen.",
                                "Journal-PDF",
                                JOptionPane.ERROR_MESSAGE);
                    }
                } catch (Exception ex) {
                    JOptionPane.showMessageDialog(ProduktionAdminPanel.this,
                            "PDF konnte nicht erstellt werden: " + ex.getMessage(),
                            "Journal-PDF",
                            JOptionPane.ERROR_MESSAGE);
                }
            }
        };
        pdfWorker.execute();
    }

    @Override
    public void addNotify() {
        super.addNotify();
        // The first load is deferred until after the panel is attached. initPhase is cleared only
        // after that load, so onDataRefresh ignores refreshes until then.
        if (initPhase) {
            SwingUtilities.invokeLater(() -> {
                ladeHauptauftraege();
                initPhase = false;
            });
        }
        // Registration here is paired with removal in removeNotify, so a detached panel receives
        // no refresh events.
        DataRefreshManager.getInstance().addListener(this);
    }

    @Override
    public void removeNotify() {
        DataRefreshManager.getInstance().removeListener(this);
        super.removeNotify();
    }

    @Override
    public void onDataRefresh() {
        // Refreshes are skipped while the panel is hidden. No reload is queued for when it becomes
        // visible again.
        if (initPhase || !isShowing()) return;
        ladeHauptauftraege();
        // The overview table is reloaded only while that view is active and its model has been
        // created.
        if ("auftraegeUebersicht".equals(currentView) && auftraegeUebersichtModell != null) {
            ladeAuftraegeUebersicht();
        }
    }


	/**
     * Zeigt einen schreibgeschützten Dialog mit der Bemerkung zu einer Produktion.
     */
    private void showJournalBemerkungDialog(long prodId, String bemerkung) {
        JDialog dialog = new JDialog((Frame) SwingUtilities.getWindowAncestor(this), "Journal-Bemerkung", true);
        TaskbarIconManager.setAppIcon(dialog);
        dialog.setLayout(new BorderLayout(10, 10));
        dialog.setSize(DIALOG_SIZE_SMALL.width, DIALOG_SIZE_SMALL.height);
        dialog.setLocationRelativeTo(this);
        
        // Hauptpanel
        JPanel mainPanel = new JPanel(new BorderLayout(10, 10));
        mainPanel.setBorder(BorderFactory.createEmptyBorder(15, 15, 15, 15));
        
        // Beschreibung
        JLabel descLabel = new JLabel("<html><b>Bemerkung zur Produktion " + prodId + ":</b><br><span style='font-weight:normal;font-size:11px;'>Gebinde-/Positionsbemerkungen und Auftragsbemerkung (Posten)</span></html>");
        descLabel.setBorder(BorderFactory.createEmptyBorder(0, 0, 10, 0));
        mainPanel.add(descLabel, BorderLayout.NORTH);
        
        // Bemerkungsfeld
        JTextArea bemerkungArea = new JTextArea(10, 40);
        bemerkungArea.setLineWrap(true);
        bemerkungArea.setWrapStyleWord(true);
        bemerkungArea.setFont(Config.getAppFont().deriveFont(Font.PLAIN, 12f));
        // The text area is read-only, so the dialog cannot change the remark.
        bemerkungArea.setEditable(false); // Read-only
        bemerkungArea.setBackground(COLOR_BACKGROUND_LIGHT); // Hellgraue Farbe für read-only
        bemerkungArea.setBorder(BorderFactory.createCompoundBorder(
            BorderFactory.createLineBorder(Color.GRAY, 1),
            BorderFactory.createEmptyBorder(5, 5, 5, 5)
        ));
        
        // Bemerkung setzen
        if (bemerkung != null && !bemerkung.trim().isEmpty()) {
            bemerkungArea.setText(bemerkung);
        } else {
            bemerkungArea.setText("(Keine Bemerkung vorhanden)");
        }
        
        JScrollPane scrollPane = new JScrollPane(bemerkungArea);
        mainPanel.add(scrollPane, BorderLayout.CENTER);
        
        // Button-Panel
        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        JButton schliessenButton = new JButton("Schliessen");
        UIUtils.applyStandardAdminButtonStyle(schliessenButton, 140);
        UIUtils.applyCloseIcon(schliessenButton);
        schliessenButton.addActionListener(e -> dialog.dispose());
        buttonPanel.add(schliessenButton);
        mainPanel.add(buttonPanel, BorderLayout.SOUTH);
        
        dialog.add(mainPanel);
        // The dialog is modal, so this call blocks until the dialog is closed.
        dialog.setVisible(true);
    }

    /**
     * Returns null on a database error, so callers must handle null.
     */
    public String loadHauptauftragBemerkung(int hauptauftragId) {
        try {
			return hauptauftragService.getBemerkung(hauptauftragId);
        } catch (SQLException e) {
            logger.logError("Fehler beim Laden der Hauptauftrag-Bemerkung", e);
        }
		return null;
    }

	/**
	 * Returns null on a database error, so callers must handle null.
	 */
	public String loadAuftragBemerkungen(int hauptauftragId) {
        try {
			return produktionService.getProduktionsbemerkungenAnzeigeText(hauptauftragId);
        } catch (SQLException e) {
            logger.logError("Fehler beim Laden der Auftrag-Bemerkungen", e);
        }
		return null;
    }


	/**
	 * Loads Hauptauftrag data directly from the database.
	 *
	 * @param jahrFilter   year filter
	 * @param statusFilter status filter
	 * @return list of Hauptauftrag rows, empty on error
	 */
	private List<Map<String, Object>> ladeHauptauftraegeDirekt(String jahrFilter, String statusFilter) {
		try {
			return hauptauftragService.findeAktiveMitKundenUndProduktionSummary(jahrFilter, statusFilter);
        } catch (SQLException e) {
            logger.logError("Fehler beim Laden der Hauptaufträge", e);
			// On a database error the caller gets an empty list, which looks the same as having no
			// orders.
			return new ArrayList<>();
		}
	}

	private Map<Integer, List<Map<String, Object>>> ladeAlleSubauftraege(List<Long> hauptauftragIds) {
		Map<Integer, List<Map<String, Object>>> subauftraegeMap = new HashMap<>();

		// Null or empty input returns an empty map without any database call.
		if (hauptauftragIds == null || hauptauftragIds.isEmpty()) {
			return subauftraegeMap;
		}

		try {
			// The map is filled only after this batch query succeeds, so an SQLException leaves it
			// empty.
			Map<Long, List<AuftragDTO>> alleDTOs = auftragService.findByHauptauftraege(hauptauftragIds);
			
			// Convert AuftragDTO to Map structure for existing UI logic
			for (Map.Entry<Long, List<AuftragDTO>> entry : alleDTOs.entrySet()) {
				// Keys are narrowed from Long to int, so main order IDs must fit in the int range.
				int hId = entry.getKey().intValue();
				List<Map<String, Object>> subauftraege = new ArrayList<>();
				
				for (AuftragDTO auftrag : entry.getValue()) {
					Map<String, Object> subauftrag = new HashMap<>();
					subauftrag.put("Auftrag_ID", auftrag.getAuftragId());
					subauftrag.put("Hauptauftrag_ID", auftrag.getHauptauftragId());
					subauftrag.put("Knd_ID", auftrag.getKndId());
					subauftrag.put("Rohstoff", auftrag.getRohstoff());
					subauftrag.put("Status", auftrag.getStatus());
					subauftrag.put("Verarbeitung", auftrag.getVerarbeitung());
					subauftrag.put("Filtration", auftrag.getFiltration());
					subauftrag.put("Datum", auftrag.getDatum());
					subauftrag.put("Bemerkung", auftrag.getBemerkung());
					subauftrag.put("DeleteStatus", auftrag.getDeleteStatus());
					subauftraege.add(subauftrag);
				}
				
				// Main orders without sub-orders get no entry at all, so callers will see a
				// missing key rather than an empty list.
				if (!subauftraege.isEmpty()) {
					subauftraegeMap.put(hId, subauftraege);
				}
			}
		} catch (SQLException e) {
			logger.logError("Fehler beim Batch-Laden der Subauftr\u00e4ge", e);
		}

		return subauftraegeMap;
	}



	/**
	 * The result is limited to two values and then a count of the rest. For example, four values
	 * A, B, C and D give "A, B +2 weitere". The order follows the set's iteration order.
	 */
	private String formatCompactList(Set<String> values) {
		if (values == null || values.isEmpty()) return "";
		List<String> list = new ArrayList<>(values);
		if (list.size() == 1) return list.get(0);
		if (list.size() == 2) return list.get(0) + ", " + list.get(1);
		return list.get(0) + ", " + list.get(1) + " +" + (list.size() - 2) + " weitere";
	}

	private String getSummaryValue(Map<String, Object> row, String key) {
		if (row == null || key == null) return "";
		Object value = row.get(key);
		// Rows keyed either with the given key or with its upper-case form both resolve. A missing
		// value gives "".
		if (value == null) value = row.get(key.toUpperCase());
		return value != null ? String.valueOf(value) : "";
	}

	/**
	 * Lädt verfügbare Jahre in den Haupt-Filter.
	 */
	private void ladeVerfuegbareJahreFuerHauptFilter() {
		// If no years are found, or loading fails, the dropdown stays empty and does not even
		// contain "Alle".
		jahrDropdown.removeAllItems();
		try {
			List<Integer> jahre = hauptauftragService.findeVerfuegbareJahre();
			if (jahre != null && !jahre.isEmpty()) {
				jahrDropdown.addItem("Alle");
				for (Integer jahr : jahre) {
					jahrDropdown.addItem(String.valueOf(jahr));
				}
			}
        } catch (SQLException e) {
            logger.logError("Fehler beim Laden der verfügbaren Jahre", e);
		}
	}

	/** Row height and grid lines for the overview tables. */
	private static void applyUebersichtStatusRelativeChrome(JTable table) {
		if (table == null) {
			return;
		}
		// Tables get a row height of at least 48, and a larger existing height is kept.
		table.setRowHeight(Math.max(table.getRowHeight(), 48));
		table.setShowGrid(false);
		table.setShowHorizontalLines(true);
		table.setShowVerticalLines(false);
		// A 1-pixel vertical cell spacing leaves room for the horizontal grid lines, while
		// vertical lines stay off.
		table.setIntercellSpacing(new Dimension(0, 1));
		table.setGridColor(DesignTokens.COLOR_BORDER);
	}

	private static void applyJournalStatusRelativeChrome(JTable table) {
		applyUebersichtStatusRelativeChrome(table);
		if (table != null) {
			// The journal always uses exactly 48, even if the shared setting kept a larger row
			// height.
			table.setRowHeight(48);
		}
	}
}
