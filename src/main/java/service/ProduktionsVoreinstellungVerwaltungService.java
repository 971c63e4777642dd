/*
 * Builds display rows, each a LinkedHashMap keyed by the KEY_ constants, that link raw-material,
 * processing and filtration master records to an accounting category, and writes category changes
 * back to the owning service. ladeAlleAuftragsbezuege lists every master record and sets the
 * category keys to null where none is linked, while ladeUebersichtZeilen lists only records whose
 * category id is set. entfernen and speichernBearbeitung take such a row back and dispatch on its
 * typ and refId, so rows passed to them must carry those two keys as built here.
 */
package service;

import dto.FiltrationDTO;
import dto.RohstoffDTO;
import dto.VerarbeitungDTO;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Uebersichtszeilen fuer Produktions-Kontierung (Rohstoff/Verarbeitung/Filtration).
 */
public class ProduktionsVoreinstellungVerwaltungService {

	/**
	 * Stored under KEY_TYP; typSortOrder, entfernen and speichernBearbeitung dispatch on exactly
	 * these three values.
	 */
	public static final String TYP_ART_ROHSTOFF = "ART_ROHSTOFF";
	public static final String TYP_HALT_VERARB = "HALT_VERARB";
	public static final String TYP_VERB_FILT = "VERB_FILT";

	public static final String KEY_TYP = "typ";
	public static final String KEY_REF_ID = "refId";
	public static final String KEY_STAMM_BEZ = "stammBez";
	public static final String KEY_FELD_KURZ = "feldKurz";
	public static final String KEY_WERT_ANZEIGE = "wertAnzeige";
	public static final String KEY_KATEGORIE_ID = "kategorieId";
	public static final String KEY_KONTO_NR = "kontoNr";
	public static final String KEY_KONTO_BEZ = "kontoBez";
	public static final String KEY_ICON_PFAD = "iconPfad";
	public static final String KEY_TYP_LABEL = "typLabel";

	private final RohstoffService rohstoffService = new RohstoffService();
	private final VerarbeitungService verarbeitungService = new VerarbeitungService();
	private final FiltrationService filtrationService = new FiltrationService();
	private final KategorieService kategorieService = new KategorieService();

	/**
	 * Alle Stammdaten (Rohstoff/Verarbeitung/Filtration) mit ihrer Produktions-Kontierung,
	 * sortiert nach Typ und Bezeichnung.
	 */
	public List<Map<String, Object>> ladeAlleAuftragsbezuege() throws SQLException {
		List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();

		for (RohstoffDTO a : rohstoffService.findAll()) {
			// A null name becomes "" and surrounding whitespace is trimmed, so sorting and display
			// never see null.
			String bez = a.getBezeichnung() != null ? a.getBezeichnung().trim() : "";
			rows.add(auftragsZeile(TYP_ART_ROHSTOFF, "Rohstoff", a.getRohstoffId(), bez,
					a.getProdIstRohstoffKategorieId(), a.getIconPfad()));
		}

		for (VerarbeitungDTO h : verarbeitungService.findAll()) {
			String bez = h.getBezeichnung() != null ? h.getBezeichnung().trim() : "";
			rows.add(auftragsZeile(TYP_HALT_VERARB, "Verarbeitung", h.getVerarbeitungId(), bez,
					h.getProdIstVerarbeitungKategorieId(), h.getIconPfad()));
		}

		for (FiltrationDTO v : filtrationService.findAll()) {
			String bez = v.getBezeichnung() != null ? v.getBezeichnung().trim() : "";
			rows.add(auftragsZeile(TYP_VERB_FILT, "Filtration", v.getFiltrationId(), bez,
					v.getProdIstFiltrationKategorieId(), v.getIconPfad()));
		}

		// Groups rows by type in the order raw material, processing, filtration, then sorts names
		// case-insensitively within each group; for example "apfel" comes before "Birne".
		rows.sort(Comparator.comparingInt((Map<String, Object> m) -> typSortOrder(zeilenText(m, KEY_TYP)))
				.thenComparing(m -> zeilenText(m, KEY_STAMM_BEZ), String.CASE_INSENSITIVE_ORDER));
		return rows;
	}

	private static int typSortOrder(String typ) {
		if (TYP_ART_ROHSTOFF.equals(typ)) {
			return 0;
		}
		if (TYP_HALT_VERARB.equals(typ)) {
			return 1;
		}
		if (TYP_VERB_FILT.equals(typ)) {
			return 2;
		}
		// Any other type code sorts after the three known groups.
		return 9;
	}

	private Map<String, Object> auftragsZeile(String typ, String typLabel, int refId, String stammBez, Integer kategorieId,
			String iconPfad) throws SQLException {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		m.put(KEY_TYP, typ);
		m.put(KEY_TYP_LABEL, typLabel);
		m.put(KEY_REF_ID, refId);
		m.put(KEY_STAMM_BEZ, stammBez);
		m.put(KEY_ICON_PFAD, iconPfad);
		// Only positive ids count as linked; null, 0 or a negative id yields a row whose category
		// keys are present but null, so every row carries the same keys.
		if (kategorieId != null && kategorieId.intValue() > 0) {
			m.put(KEY_KATEGORIE_ID, kategorieId);
			// Index 0 is read as the account number and index 1 as its label; a null result leaves
			// both keys absent while the display text below is still set.
			String[] kb = kategorieService.findKontoUndBezeichnungById(kategorieId);
			if (kb != null) {
				m.put(KEY_KONTO_NR, kb[0]);
				m.put(KEY_KONTO_BEZ, kb[1]);
			}
			m.put(KEY_WERT_ANZEIGE, kategorieService.formatKategorieAnzeigeMitKonto(kategorieId));
		} else {
			m.put(KEY_KATEGORIE_ID, null);
			m.put(KEY_KONTO_NR, null);
			m.put(KEY_KONTO_BEZ, null);
			m.put(KEY_WERT_ANZEIGE, null);
		}
		return m;
	}

	/**
	 * Alle Uebersichtszeilen aus den Produktions-Stammdaten (sortiert nach Stammdaten-Bezeichnung).
	 */
	public List<Map<String, Object>> ladeUebersichtZeilen() throws SQLException {
		List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();

		for (RohstoffDTO a : rohstoffService.findAll()) {
			String artBez = a.getBezeichnung() != null ? a.getBezeichnung().trim() : "";
			Integer roh = a.getProdIstRohstoffKategorieId();
			// Only null excludes a record here; unlike auftragsZeile, a 0 or negative id is still
			// listed and passed to the formatter.
			if (roh != null) {
				rows.add(
						zeileKategorie(TYP_ART_ROHSTOFF, a.getRohstoffId(), artBez, "Rohstoff-Konto je Rohstoff (1xxx)", roh.intValue()));
			}
		}

		for (VerarbeitungDTO h : verarbeitungService.findAll()) {
			Integer vId = h.getProdIstVerarbeitungKategorieId();
			if (vId == null) {
				continue;
			}
			String hb = h.getBezeichnung() != null ? h.getBezeichnung().trim() : "";
			rows.add(zeileKategorie(TYP_HALT_VERARB, h.getVerarbeitungId(), hb, "Verarbeitungs-Konto je Verarbeitung (3xxx)",
					vId.intValue()));
		}

		for (FiltrationDTO v : filtrationService.findAll()) {
			Integer fId = v.getProdIstFiltrationKategorieId();
			if (fId == null) {
				continue;
			}
			String vb = v.getBezeichnung() != null ? v.getBezeichnung().trim() : "";
			rows.add(zeileKategorie(TYP_VERB_FILT, v.getFiltrationId(), vb, "Filtrations-Konto je Filtration (4xxx)",
					fId.intValue()));
		}

		// Case-sensitive String order by name, not grouped by type; records with the same name
		// then follow their label, so "Filtrations-..." precedes "Rohstoff-..." precedes
		// "Verarbeitungs-...".
		rows.sort(Comparator.comparing((Map<String, Object> m) -> zeilenText(m, KEY_STAMM_BEZ))
				.thenComparing(m -> zeilenText(m, KEY_FELD_KURZ)));
		return rows;
	}

	/**
	 * Unlike auftragsZeile, these rows carry no type label, icon path or account keys.
	 */
	private Map<String, Object> zeileKategorie(String typ, int refId, String stammBez, String feldKurz, int kategorieId)
			throws SQLException {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		m.put(KEY_TYP, typ);
		m.put(KEY_REF_ID, refId);
		m.put(KEY_STAMM_BEZ, stammBez);
		m.put(KEY_FELD_KURZ, feldKurz);
		m.put(KEY_KATEGORIE_ID, kategorieId);
		m.put(KEY_WERT_ANZEIGE, kategorieService.formatKategorieAnzeigeMitKonto(kategorieId));
		return m;
	}

	private static String zeilenText(Map<String, Object> m, String key) {
		Object o = m.get(key);
		// A missing or null value yields "", so such rows sort first.
		return o != null ? o.toString() : "";
	}

	/** Entfernt nur die Kategorie-Verknuepfung in der jeweiligen Tabelle, nicht die Stammdaten. */
	public void entfernen(Map<String, Object> zeile) throws SQLException {
		// A null row is ignored here, whereas speichernBearbeitung rejects it with an exception.
		if (zeile == null) {
			return;
		}
		String typ = (String) zeile.get(KEY_TYP);
		Object refObj = zeile.get(KEY_REF_ID);
		// A missing or non-numeric refId becomes -1 and is rejected below together with a missing
		// type.
		int refId = refObj instanceof Number ? ((Number) refObj).intValue() : -1;
		// The null check on typ must come before the switch, because switching on a null String
		// throws NullPointerException.
		if (typ == null || refId <= 0) {
			throw new IllegalArgumentException("Ungültige Zeile.");
		}
		switch (typ) {
		case TYP_ART_ROHSTOFF:
			// Raw materials use their own removal call; the other two types clear the link by
			// setting the category id to null.
			rohstoffService.entferneProdIstRohstoff(refId);
			break;
		case TYP_HALT_VERARB:
			verarbeitungService.setzeProdIstVerarbeitungKategorieId(refId, null);
			break;
		case TYP_VERB_FILT:
			filtrationService.setzeProdIstFiltrationKategorieId(refId, null);
			break;
		default:
			throw new IllegalArgumentException("Unbekannter Kontierungstyp.");
		}
	}

	/** Haengt die gewaehlte Kategorie an das jeweilige Produktions-Kontierfeld der Stammdaten. */
	public void speichernBearbeitung(Map<String, Object> zeile, Integer neueKategorieId) throws SQLException {
		if (zeile == null) {
			throw new IllegalArgumentException("Keine Zeile ausgewählt.");
		}
		String typ = (String) zeile.get(KEY_TYP);
		Object refObj = zeile.get(KEY_REF_ID);
		int refId = refObj instanceof Number ? ((Number) refObj).intValue() : -1;
		if (typ == null || refId <= 0) {
			throw new IllegalArgumentException("Ungültige Zeile.");
		}
		// A null category is rejected, since clearing a link goes through entfernen; the checks
		// run row, row content, then category, so the first failing rule decides the message.
		if (neueKategorieId == null) {
			throw new IllegalArgumentException("Bitte eine Kategorie wählen.");
		}
		switch (typ) {
		case TYP_ART_ROHSTOFF:
			rohstoffService.setzeProdIstRohstoff(refId, neueKategorieId);
			break;
		case TYP_HALT_VERARB:
			verarbeitungService.setzeProdIstVerarbeitungKategorieId(refId, neueKategorieId);
			break;
		case TYP_VERB_FILT:
			filtrationService.setzeProdIstFiltrationKategorieId(refId, neueKategorieId);
			break;
		default:
			throw new IllegalArgumentException("Unbekannter Kontierungstyp.");
		}
	}
}
