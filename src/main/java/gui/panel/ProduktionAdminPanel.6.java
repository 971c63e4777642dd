package gui.panel;

import core.Config;
import core.DataRefreshManager;

import dto.AuftragDTO;
import dto.ProduktionspositionDTO;
import gui.component.CheckBoxMultiSelectCombo;
import gui.component.KundeZweiZeilenCellValue;
import gui.component.StatusBadgeTableValue;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.Timer;
import javax.swing.table.DefaultTableModel;

import model.AuftragStatus;
import repo.ProduktionRepo;

import service.AuftragService;
import service.ProduktionService;
import service.ProduktionspositionService;

import util.BasePanel;
import util.LogManager;
import util.UIUtils;

/**
 * Admin panel whose journal loads productions 100 per page, merges order data and remarks into
 * each entry, and filters the loaded page by search text and status.
 */
public class ProduktionAdminPanel extends BasePanel implements DataRefreshManager.DataRefreshListener {

private static final LogManager logger = LogManager.getInstance();

private final AuftragService auftragService;
private final ProduktionService produktionService;
private final ProduktionspositionService produktionspositionService;
private String currentView = "uebersicht";
private DefaultTableModel journalModel;
private JComboBox<String> journalDatumFilter;
private CheckBoxMultiSelectCombo journalStatusFilter;
private JComboBox<Integer> journalJahrFilter;

private void fuehreJournalAktualisierungAus(JButton feedbackButton, ImageIcon refreshIcon, ImageIcon okIcon,
		ImageIcon errIcon) {
	if (journalDatumFilter == null || journalDatumFilter.getSelectedItem() == null) {
		return;
	}
	String filter = journalDatumFilter.getSelectedItem().toString();

	Integer jahr = null;
	// A year is used only with the "Jahr" filter. Without a selected year, no time bounds are
	// applied.
	if ("Jahr".equals(filter) && journalJahrFilter != null && journalJahrFilter.getSelectedItem() != null) {
		jahr = (Integer) journalJahrFilter.getSelectedItem();
	}

	boolean ok = ladeJournalDaten(filter, jahr);
	if (ok) {
		if (okIcon != null) {
			feedbackButton.setIcon(okIcon);
		}
		// This is a one-shot Swing timer that puts the refresh icon back 3 seconds after a
		// successful load.
		Timer restoreTimer = new Timer(3000, ev -> {
			if (refreshIcon != null) {
				feedbackButton.setIcon(refreshIcon);
			}
		});
		restoreTimer.setRepeats(false);
		restoreTimer.start();
	} else {
		if (errIcon != null) {
			feedbackButton.setIcon(errIcon);
		}
		JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
				"Fehler beim Laden der Journal-Daten.",
				"Fehler",
				JOptionPane.ERROR_MESSAGE);
		// showMessageDialog blocks until the dialog is closed, so the error icon shows only while
		// the dialog is open.
		if (refreshIcon != null) {
			feedbackButton.setIcon(refreshIcon);
		}
	}
}

private static final String[] WOCHENTAGE_DE = { "Montag", "Dienstag", "Mittwoch", "Donnerstag", "Freitag", "Samstag",
		"Sonntag" };

private Map<Integer, String> bemerkungenMap = new HashMap<>();

private JPanel journalPanel;
private JScrollPane journalScrollPane;
private JLabel journalEmptyMessageLabel;
private JTextField journalSuchFeld;
private Timer journalSearchTimer;
private List<JournalEntry> journalCachedEntries = new ArrayList<>();
private int aktuelleJournalSeite = 0;
private int journalGesamtAnzahl = 0;
private JButton btnJournalSeiteZurueck;
private JButton btnJournalSeiteWeiter;
private JLabel journalEintragCountLabel;
private void ladeVerfuegbareJahre() {
	try {
		List<Integer> verfuegbareJahre = produktionService.findeVerfuegbareJahreMitKundenInfo();


		// Sorts years descending and merges duplicates. The current year is always added, so the
		// combo is never empty and the selection below always exists.
		Set<Integer> jahre = new TreeSet<>(Collections.reverseOrder());
		if (verfuegbareJahre != null) {
			jahre.addAll(verfuegbareJahre);
		}
		int aktuellesJahr = LocalDate.now().getYear();
		jahre.add(aktuellesJahr);


		journalJahrFilter.removeAllItems();
		for (Integer jahr : jahre) {
			journalJahrFilter.addItem(jahr);
		}


		journalJahrFilter.setSelectedItem(aktuellesJahr);

	} catch (Exception e) {
		logger.logError("Fehler beim Laden der verfügbaren Jahre", e);

	}
}

private List<JournalEntry> ladeJournalEintraege(String filter, Integer jahr) throws SQLException {
	int pageIndex = Math.max(0, aktuelleJournalSeite);
	// Page size is 100. Page 2 reads from offset 200, and negative page numbers are clamped to 0.
	return ladeJournalEintraegeFuerSeite(filter, jahr, 100, pageIndex * 100);
}

private List<JournalEntry> ladeJournalEintraegeFuerSeite(String filter, Integer jahr, int limit, int offset)
		throws SQLException {
	LocalDate heute = LocalDate.now();
	Timestamp vonInclusive = null;
	Timestamp bisExclusive = null;
	// Day and year ranges are half-open, from midnight to the next day's or next year's start.
	// Filters not matched here leave both bounds null.
	if ("Heute".equals(filter)) {
		vonInclusive = Timestamp.valueOf(heute.atStartOfDay());
		bisExclusive = Timestamp.valueOf(heute.plusDays(1).atStartOfDay());
	} else if ("Diese Woche".equals(filter)) {
		// getValue runs from 1 for Monday to 7, so this gives this week's Monday. For example, a
		// Wednesday (3) goes back 2 days. bisExclusive stays null here, so no upper bound is
		// passed.
		LocalDate start = heute.minusDays(heute.getDayOfWeek().getValue() - 1);
		vonInclusive = Timestamp.valueOf(start.atStartOfDay());
	} else if ("Dieser Monat".equals(filter)) {
		LocalDate start = heute.withDayOfMonth(1);
		vonInclusive = Timestamp.valueOf(start.atStartOfDay());
	} else if ("Jahr".equals(filter) && jahr != null) {
		LocalDate start = LocalDate.of(jahr, 1, 1);
		vonInclusive = Timestamp.valueOf(start.atStartOfDay());
		bisExclusive = Timestamp.valueOf(start.plusYears(1).atStartOfDay());
	}
	return ladeJournalEintraegeMitZeitstempeln(vonInclusive, bisExclusive, limit, offset, true);
}

private List<JournalEntry> ladeJournalEintraegeMitZeitstempeln(Timestamp vonInclusive, Timestamp bisExclusive)
		throws SQLException {
	// Passes false so an unpaged load never overwrites journalGesamtAnzahl, which the page
	// navigation depends on.
	return ladeJournalEintraegeMitZeitstempeln(vonInclusive, bisExclusive, -1, 0, false);
}

private List<JournalEntry> ladeJournalEintraegeMitZeitstempeln(Timestamp vonInclusive, Timestamp bisExclusive,
		int limit, int offset, boolean updateGesamtAnzahl) throws SQLException {
	ProduktionRepo.ProduktionPage page = produktionService.findeAlleMitKundenInfoGefiltertPage(vonInclusive,
			bisExclusive, limit, offset);
	if (updateGesamtAnzahl) {
		journalGesamtAnzahl = page.totalCount();
	}
	List<Map<String, Object>> produktionen = page.rows();


	Map<Long, String> bemerkungenMap = new HashMap<>();
	List<Long> prodIds = new ArrayList<>();
	for (Map<String, Object> prod : produktionen) {
		Object prodIdObj = prod.get("Prod_ID");
		if (prodIdObj instanceof Number) {
			prodIds.add(((Number) prodIdObj).longValue());
		}
	}
	// If loading the remarks fails, it is only logged, and the entries are still built without
	// position remarks.
	try {
		Map<Long, List<ProduktionspositionDTO>> positionenByProd = produktionspositionService.findByProduktionen(prodIds);
		for (Map.Entry<Long, List<ProduktionspositionDTO>> entry : positionenByProd.entrySet()) {
			StringBuilder bemerkungen = new StringBuilder();
			for (ProduktionspositionDTO pos : entry.getValue()) {
				if (pos.getBemerkung() != null && !pos.getBemerkung().trim().isEmpty()) {
					if (bemerkungen.length() > 0) {
						bemerkungen.append("; ");
					}
					bemerkungen.append(pos.getBemerkung());
				}
			}
			if (bemerkungen.length() > 0) {
				bemerkungenMap.put(entry.getKey(), bemerkungen.toString());
			}
		}
	} catch (SQLException e) {
		logger.logDebug("Fehler beim Bulk-Laden der Produktionsposition-Bemerkungen: " + e.getMessage());
	}


	Set<Long> auftragIds = new HashSet<>();
	for (Map<String, Object> prod : produktionen) {
		Object auftragIdObj = prod.get("Auftrag_ID");
		if (auftragIdObj != null) {
			auftragIds.add(((Number) auftragIdObj).longValue());
		}
	}


	Map<Long, AuftragDTO> auftragMap = new HashMap<>();
	// If this lookup fails, status falls back to the production status, and material, processing
	// and remarks from the order stay empty.
	try {
		auftragMap.putAll(auftragService.findByIds(new ArrayList<>(auftragIds)));
	} catch (SQLException e) {
		logger.logDebug("Fehler beim Bulk-Laden der Auftragsdaten: " + e.getMessage());
	}

	List<JournalEntry> entries = new ArrayList<>();

	for (Map<String, Object> prod : produktionen) {
		Object prodIdObj = prod.get("Prod_ID");
		Object auftragIdObj = prod.get("Auftrag_ID");
		Timestamp prodDatum = (Timestamp) prod.get("Produktionsdatum");

		// Rows without an id or date are dropped, so a page can hold fewer entries than the page
		// size.
		if (prodIdObj == null || auftragIdObj == null || prodDatum == null) {
			continue;
		}

		long prodId = ((Number) prodIdObj).longValue();
		long auftragId = ((Number) auftragIdObj).longValue();
		LocalDateTime prodDateTime = prodDatum.toLocalDateTime();

		String kunde = (String) prod.get("KundenName");
		String kundenOrt = (String) prod.get("KundenOrt");

	AuftragDTO auftrag = auftragMap.get(auftragId);

// Auftragsstatus hat Vorrang, sonst Status der Produktion
String status = null;
// A blank order status counts as missing, so the production status is used instead.
if (auftrag != null && auftrag.getStatus() != null && !auftrag.getStatus().trim().isEmpty()) {
    status = auftrag.getStatus().trim();
}
if (status == null || status.isEmpty()) {
    status = (String) prod.get("Status");
}
// Status is never null from here on, so the filters and search always get a string.
if (status == null) {
    status = "";
}

		String art = (auftrag != null && auftrag.getRohstoff() != null) ? auftrag.getRohstoff() : "";

		String verarbeitung = (auftrag != null && auftrag.getFiltration() != null) ? auftrag.getFiltration() : "";

		String haltbarkeit = (auftrag != null && auftrag.getVerarbeitung() != null) ? auftrag.getVerarbeitung() : "";

		StringBuilder bemerkungMerged = new StringBuilder();
		String posGebindeBemerkung = bemerkungenMap.getOrDefault(prodId, "");
		if (posGebindeBemerkung != null && !posGebindeBemerkung.trim().isEmpty()) {
			bemerkungMerged.append(posGebindeBemerkung.trim());
		}
		if (auftrag != null && auftrag.getBemerkung() != null && !auftrag.getBemerkung().trim().isEmpty()) {
			String postenBem = auftrag.getBemerkung().trim();
			// The order remark is appended only if it is not already a substring of the position
			// remarks. For example, positions "Eilt; kalt" and order "kalt" stay "Eilt; kalt".
			if (bemerkungMerged.length() == 0) {
				bemerkungMerged.append(postenBem);
			} else if (!bemerkungMerged.toString().contains(postenBem)) {
				bemerkungMerged.append("; ").append(postenBem);
			}
		}
		String bemerkung = bemerkungMerged.toString();

		entries.add(new JournalEntry(prodId, auftragId, prodDateTime, kunde, kundenOrt, art, verarbeitung, haltbarkeit,
				status, bemerkung));
	}
	// Neueste Tage zuerst, innerhalb eines Tages neueste Produktion zuerst
	entries.sort((e1, e2) -> {
		LocalDate date1 = e1.getDatum();
		LocalDate date2 = e2.getDatum();
		if (date1 == null && date2 == null) {
			return 0;
		}
		if (date1 == null) {
			return 1;
		}
		if (date2 == null) {
			return -1;
		}
		int dateCompare = date2.compareTo(date1);
		if (dateCompare != 0) {
			return dateCompare;
		}

		return e2.produktionsdatum.compareTo(e1.produktionsdatum);
	});
	return entries;
}

private List<Object[]> baueJournalTabellenZeilen(List<JournalEntry> entries) {
	List<Object[]> gesammelteZeilen = new ArrayList<>();
	// Counts come from the same filtered list that is rendered, so numbering covers only the rows
	// shown on this page.
	Map<LocalDate, Integer> anzahlProTag = new HashMap<>();
	for (JournalEntry entry : entries) {
		LocalDate datum = entry.getDatum();
		if (datum != null) {
			anzahlProTag.put(datum, anzahlProTag.getOrDefault(datum, 0) + 1);
		}
	}
	LocalDate letztesDatum = null;
	int produktionsNummer = 0;
	for (JournalEntry entry : entries) {
		LocalDate aktuellesDatum = entry.getDatum();
		if (aktuellesDatum == null) {
			continue;
		}
		if (letztesDatum == null || !aktuellesDatum.equals(letztesDatum)) {
			DayOfWeek dayOfWeek = aktuellesDatum.getDayOfWeek();
			// Maps getValue 1..7 onto indices 0..6, which follow the Monday-first order of
			// WOCHENTAGE_DE.
			String wochentag = WOCHENTAGE_DE[dayOfWeek.getValue() - 1];
			String datumText = Config.formatDateForDisplay(aktuellesDatum);
			String trennzeile = wochentag + ", " + datumText;
			// The separator has the same ten cells as a data row, with only the first cell holding
			// the weekday and date.
			gesammelteZeilen.add(new Object[] { trennzeile, "", "", "", "", "", "", "", "", "" });
			letztesDatum = aktuellesDatum;
			// Nummerierung pro Tag absteigend, da neueste Einträge oben stehen
			produktionsNummer = anzahlProTag.getOrDefault(aktuellesDatum, 0);
		}
		// Post-decrement numbers a day's rows from its total down to 1, e.g. three entries on one
		// day get 3, 2, 1. This relies on each day's entries being adjacent after the sort; if a
		// day reappeared later, it would get a second separator and a restarted count.
		int nummer = produktionsNummer--;
		String zeit = String.format("%02d:%02d", entry.produktionsdatum.getHour(), entry.produktionsdatum.getMinute());
		gesammelteZeilen.add(new Object[] { zeit, String.valueOf(nummer),
				StatusBadgeTableValue.forProduktionStatus(entry.status, entry.produktionsdatum), String.valueOf(entry.prodId),
				String.valueOf(entry.auftragId), new KundeZweiZeilenCellValue(entry.kunde, entry.kundenOrt), entry.art,
				entry.verarbeitung, entry.haltbarkeit, entry.bemerkung });
	}
	return gesammelteZeilen;
}

private List<JournalEntry> filterJournalEntriesByStatus(List<JournalEntry> entries, String statusFilter) {
	if (entries == null || entries.isEmpty()) {
		return entries != null ? entries : new ArrayList<>();
	}
	if (statusFilter == null || "Alle".equalsIgnoreCase(statusFilter.trim())) {
		return entries;
	}
	Set<String> wantedLabels = new HashSet<>();
	for (String part : statusFilter.split(",")) {
		String t = part.trim();
		if (t.isEmpty() || "Alle".equalsIgnoreCase(t)) {
			continue;
		}
		AuftragStatus.tryParse(t).ifPresent(st -> wantedLabels.add(st.label().toLowerCase(Locale.ROOT)));
	}
	// If no part parses to a known status, nothing is filtered and every entry is returned.
	if (wantedLabels.isEmpty()) {
		return entries;
	}
	List<JournalEntry> filtered = new ArrayList<>();
	for (JournalEntry entry : entries) {
		if (journalEntryMatchesStatusFilter(entry.status, wantedLabels)) {
			filtered.add(entry);
		}
	}
	return filtered;
}

private static boolean journalEntryMatchesStatusFilter(String entryStatus, Set<String> wantedLabels) {
	if (wantedLabels == null || wantedLabels.isEmpty()) {
		return true;
	}
	String canonical = canonicalAuftragStatusFuerBadge(entryStatus);
	return canonical != null && wantedLabels.contains(canonical.toLowerCase(Locale.ROOT));
}

private List<JournalEntry> filterJournalEntriesBySearch(List<JournalEntry> entries, String suchtext) {
	if (entries == null || entries.isEmpty()) {
		return entries != null ? entries : new ArrayList<>();
	}
	if (suchtext == null || suchtext.trim().isEmpty()) {
		return entries;
	}
	String needle = suchtext.trim().toLowerCase();
	List<JournalEntry> filtered = new ArrayList<>();
	for (JournalEntry entry : entries) {
		// Ids are part of the text, so searching "12" also matches id 123.
		String haystack = (entry.prodId + " " + entry.auftragId + " " + entry.getKundeMitOrt() + " " + entry.art + " "
				+ entry.verarbeitung + " " + entry.haltbarkeit + " " + entry.status + " " + entry.bemerkung)
						.toLowerCase();
		if (haystack.contains(needle)) {
			filtered.add(entry);
		}
	}
	return filtered;
}

private void aktualisiereJournalAnzeigeAusCache() {
	if (journalModel == null) {
		return;
	}

	String suchtext = journalSuchFeld != null ? journalSuchFeld.getText() : "";
	String statusFilter = journalStatusFilter != null ? journalStatusFilter.getSelectionAsConfigValue() : "Alle";
	// Search and status filters work on the cached page only; entries on other pages are never
	// matched.
	List<JournalEntry> gefiltert = filterJournalEntriesBySearch(journalCachedEntries, suchtext);
	gefiltert = filterJournalEntriesByStatus(gefiltert, statusFilter);
	// Rebuilt from the filtered entries, so it only holds remarks for rows currently shown.
	journalProduktionspositionBemerkungen.clear();
	for (JournalEntry entry : gefiltert) {
		if (entry.bemerkung != null && !entry.bemerkung.trim().isEmpty()) {
			journalProduktionspositionBemerkungen.put(entry.prodId, entry.bemerkung);
		}
	}

	// Rows are written straight into the data vector, which fires no model events;
	// fireTableDataChanged below is what makes the table repaint.
	journalModel.getDataVector().clear();
	for (Object[] zeile : baueJournalTabellenZeilen(gefiltert)) {
		journalModel.getDataVector().add(new Vector<>(Arrays.asList(zeile)));
	}
	journalModel.fireTableDataChanged();
	applyJournalRowHeights();
	if (journalModel.getRowCount() == 0) {
		// Separates a page that really has no entries from one whose entries were all removed by
		// search or status.
		if (journalCachedEntries != null && !journalCachedEntries.isEmpty()) {
			if ("Alle".equalsIgnoreCase(statusFilter)
					&& (suchtext == null || suchtext.trim().isEmpty())) {
				showJournalEmptyMessage("Keine Einträge vorhanden");
			} else {
				showJournalEmptyMessage("Keine Treffer für die Filterauswahl");
			}
		} else {
			showJournalEmptyMessage("Keine Einträge vorhanden");
		}
	} else {
		showJournalTable();
	}
	aktualisiereJournalSeitenNavigation();
}

private void aktualisiereJournalSeitenNavigation() {
	// Uses the total from the paged query, not the number of rows left after search and status
	// filtering, so the page count ignores those filters.
	int seitenAnzahl = UIUtils.tablePageCount(journalGesamtAnzahl, 100);
	boolean mehrereSeiten = seitenAnzahl > 1;
	if (journalEintragCountLabel != null) {
		journalEintragCountLabel.setText(UIUtils.formatTablePageCountLabel(
				aktuelleJournalSeite, journalGesamtAnzahl, 100));
	}
	if (btnJournalSeiteZurueck != null) {
		btnJournalSeiteZurueck.setVisible(mehrereSeiten);
		btnJournalSeiteZurueck.setEnabled(aktuelleJournalSeite > 0);
	}
	if (btnJournalSeiteWeiter != null) {
		btnJournalSeiteWeiter.setVisible(mehrereSeiten);
		btnJournalSeiteWeiter.setEnabled(aktuelleJournalSeite < seitenAnzahl - 1);
	}
}

/**
 * Returns the same start dates as the lower bounds in ladeJournalEintraegeFuerSeite, and null for
 * any other filter.
 */
private LocalDate berechneStartDatum(String filter, Integer jahr, LocalDate heute) {
	if ("Heute".equals(filter)) {
		return heute;
	} else if ("Diese Woche".equals(filter)) {
		return heute.minusDays(heute.getDayOfWeek().getValue() - 1);
	} else if ("Dieser Monat".equals(filter)) {
		return heute.withDayOfMonth(1);
	} else if ("Jahr".equals(filter) && jahr != null) {
		return LocalDate.of(jahr, 1, 1);
	}
	return null;
}

private Map<Long, String> journalProduktionspositionBemerkungen = new HashMap<>();

private void aktualisiereJournalNachProduktionsaenderung() {
	// Reloads only while the journal view is active and its controls exist.
	if (!"journal".equals(currentView) || journalModel == null || journalDatumFilter == null) {
		return;
	}
	Object sel = journalDatumFilter.getSelectedItem();
	if (sel == null) {
		return;
	}
	String filter = sel.toString();
	Integer jahr = null;
	if ("Jahr".equals(filter) && journalJahrFilter != null && journalJahrFilter.getSelectedItem() != null) {
		jahr = (Integer) journalJahrFilter.getSelectedItem();
	}
	ladeJournalDaten(filter, jahr);
}
}
