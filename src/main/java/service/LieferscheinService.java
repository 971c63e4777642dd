/*
 * Builds delivery-note data as string-keyed maps from main-order rows, customer records,
 * sub-orders, each sub-order's newest production, its positions and its lots, and renders those
 * maps as plain text. Both finder methods fetch main-order rows from HauptauftragService and pass
 * each one through baueLieferscheinAusHauptauftrag, keeping only results with a non-empty
 * "Positionen" list. formatiereLieferscheinAlsText reads the same keys the builder writes. The
 * only state is the helper services, which the constructor creates for each instance. SQL errors
 * while loading the customer or the positions are logged, and those parts are left empty rather
 * than aborting.
 */
package service;

import dto.AuftragDTO;
import dto.LosDTO;
import dto.ProduktionDTO;

import java.sql.Date;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import model.Kunde;

import util.KundeDisplayStrings;
import util.LogManager;
import util.PDFLayoutCentral;

/**
 * Service-Klasse für Lieferschein-Logik und Datenaufbereitung
 * 
 * Verantwortlich für:
 * - Laden und Aufbereitung von Lieferschein-Daten aus Hauptauftrag, Kunde und Produktion
 */
public class LieferscheinService {

	private static final LogManager logger = LogManager.getInstance();

	private final HauptauftragService hauptauftragService;
	private final KundeService kundeService;
	private final AuftragService auftragService;
	private final ProduktionService produktionService;
	private final ProduktionspositionService produktionspositionService;
	/**
	 * Despite its name, this holds a LosService; its first lot per production supplies the Los_ID
	 * column.
	 */
	private final LosService chargeService;

	/**
	 * Each LieferscheinService creates its own helper service instances; nothing is injected or
	 * shared between instances.
	 */
	public LieferscheinService() {
		this.hauptauftragService = new HauptauftragService();
		this.kundeService = new KundeService();
		this.auftragService = new AuftragService();
		this.produktionService = new ProduktionService();
		this.produktionspositionService = new ProduktionspositionService();
		this.chargeService = new LosService();
	}

	/**
	 * Bereitet Lieferscheindaten für einen Hauptauftrag auf
	 * 
	 * @param hauptauftragId ID des Hauptauftrags
	 * @return Liste mit höchstens einem Lieferschein-Objekt
	 * @throws SQLException bei Datenbankfehlern
	 */
	public List<Map<String, Object>> findeLieferscheinDatenFuerHauptauftrag(int hauptauftragId) throws SQLException {
		List<Map<String, Object>> hauptauftraege = hauptauftragService.findeMitKundenUndProduktion(hauptauftragId);

		// The loop body returns on its first pass, so only the first returned row is considered.
		// The result is empty when there are no rows, when the builder returns null, or when the
		// built note has no positions.
		for (Map<String, Object> hauptauftrag : hauptauftraege) {
			Map<String, Object> lieferschein = baueLieferscheinAusHauptauftrag(hauptauftrag);
			if (lieferschein != null) {
				@SuppressWarnings("unchecked")
				List<Map<String, Object>> positionen = (List<Map<String, Object>>) lieferschein.get("Positionen");
				if (positionen != null && !positionen.isEmpty()) {
					return Collections.singletonList(lieferschein);
				}
			}
			return Collections.emptyList();
		}
		return Collections.emptyList();
	}

	/**
	 * Returns null when the row has no usable date or main-order ID. Otherwise it always returns a
	 * map, with an empty position list when no sub-order has a production or loading fails before
	 * any row is added.
	 */
	private Map<String, Object> baueLieferscheinAusHauptauftrag(Map<String, Object> hauptauftrag) throws SQLException {
		Object datumObj = hauptauftrag.get("Datum");
		// Either key spelling is accepted for the date, and the same pattern is used for the ID
		// below.
		if (datumObj == null) datumObj = hauptauftrag.get("DATUM");
		if (datumObj == null) return null;

		LocalDate hauptauftragDatum = null;
		// The date may be a Timestamp, an SQL Date or text in dd.MM.yyyy. Unparsable text returns
		// null at once, and any other type leaves the date null so the check below returns null.
		if (datumObj instanceof Timestamp) {
			hauptauftragDatum = ((Timestamp) datumObj).toLocalDateTime().toLocalDate();
		} else if (datumObj instanceof Date) {
			hauptauftragDatum = ((Date) datumObj).toLocalDate();
		} else if (datumObj instanceof String) {
			try {
				hauptauftragDatum = LocalDate.parse((String) datumObj, DateTimeFormatter.ofPattern("dd.MM.yyyy"));
			} catch (Exception e) {
				return null;
			}
		}
		if (hauptauftragDatum == null) return null;

		Object hauptauftragIdObj = hauptauftrag.get("Hauptauftrag_ID");
		if (hauptauftragIdObj == null) hauptauftragIdObj = hauptauftrag.get("HAUPTAUFTRAG_ID");
		if (hauptauftragIdObj == null) return null;

		// The ID value must be a Number; a value of any other type would fail the cast here.
		int hauptauftragId = ((Number) hauptauftragIdObj).intValue();
		// A missing customer ID becomes 0, which skips the customer lookup, so name, PLZ_Ort and
		// Land stay empty strings.
		int kndId = hauptauftrag.get("Knd_ID") != null ? ((Number) hauptauftrag.get("Knd_ID")).intValue() : 0;

		Map<String, Object> lieferschein = new HashMap<>();
		lieferschein.put("Hauptauftrag_ID", hauptauftragId);
		lieferschein.put("Datum", hauptauftragDatum);
		lieferschein.put("Status", hauptauftrag.get("Status"));
		// Contact keys are preset to empty strings so they exist even when no customer is loaded.
		lieferschein.put("KundeEmail", "");
		lieferschein.put("KundeTel1", "");
		lieferschein.put("KundeTel2", "");

		String kundeName = "";
		String adresse = "";
		String plzOrt = "";
		String land = "";
		if (kndId > 0) {
			try {
				Kunde kunde = kundeService.findById(kndId);
				if (kunde != null) {
					// The house number is appended only when a street is present. For example,
					// "Hauptstrasse" and "12" give "Hauptstrasse 12", while a number without a
					// street is dropped.
					String strasseKomplett = "";
					if (kunde.getStrasse() != null && !kunde.getStrasse().trim().isEmpty()) {
						strasseKomplett = kunde.getStrasse().trim();
						if (kunde.getStrassennummer() != null && !kunde.getStrassennummer().trim().isEmpty()) {
							strasseKomplett = strasseKomplett + " " + kunde.getStrassennummer().trim();
						}
					}
					// For example, customer 42 that is not an organisation gets the fallback
					// "Kunde 42".
					String fallbackName = kunde.isIstOrganisation() ? ("Organisation " + kndId) : ("Kunde " + kndId);
					List<String> adresseZeilen = PDFLayoutCentral.baueAdresseZeilenWieLieferschein(
						kunde.isIstOrganisation(),
						kunde.getAnrede(),
						kunde.getOrganisationsname(),
						kunde.getOrganisationszusatz(),
						kunde.getOrganisationszusatz2(),
						kunde.getVorname(),
						kunde.getName(),
						strasseKomplett,
						kunde.getAdresszusatz(),
						kunde.getPostfach(),
						kunde.getPostfachnummer(),
						kunde.getPlz(),
						kunde.getOrt(),
						fallbackName);

					if (kunde.isIstOrganisation()) {
						kundeName = KundeDisplayStrings.formatOrganisationMitZusatz(kunde.getOrganisationsname(), kunde.getOrganisationszusatz());
						if (kundeName.isEmpty()) kundeName = fallbackName;
					} else {
						String vorname = kunde.getVorname() != null ? kunde.getVorname().trim() : "";
						String nachname = kunde.getName() != null ? kunde.getName().trim() : "";
						// Trimming after the join removes the gap when one part is empty, so a
						// null first name with last name "Muster" gives "Muster". If both parts
						// are empty, the fallback name is used.
						kundeName = (vorname + " " + nachname).trim();
						if (kundeName.isEmpty()) {
							kundeName = fallbackName;
						}
					}
					lieferschein.put("AdresseZeilen", adresseZeilen);
					String kundeEmail = kunde.getEmail() != null ? kunde.getEmail().trim() : "";
					lieferschein.put("KundeEmail", kundeEmail);
					String tel1 = kunde.getTel1() != null ? kunde.getTel1().trim() : "";
					String tel2 = kunde.getTel2() != null ? kunde.getTel2().trim() : "";
					lieferschein.put("KundeTel1", tel1);
					lieferschein.put("KundeTel2", tel2);
					adresse = ""; // AdresseZeilen enthält die komplette Adresse
					// For example, PLZ "8000" with a null Ort gives "8000 " and then "8000" after
					// the outer trim.
					plzOrt = ((kunde.getPlz() != null ? kunde.getPlz().trim() : "")
							+ " " + (kunde.getOrt() != null ? kunde.getOrt().trim() : "")).trim();
					// "CH" is used only when a customer was found but has no country; without a
					// customer, Land stays empty.
					land = kunde.getLand() != null ? kunde.getLand().trim() : "CH";
				}
			} catch (SQLException e) {
				// A failed customer lookup still yields a note, just with empty customer fields.
				logger.logError("Fehler beim Laden des Kunden " + kndId + " für Lieferschein", e);
			}
		}
		lieferschein.put("Knd_ID", kndId);
		lieferschein.put("Kunde", kundeName);
		lieferschein.put("Adresse", adresse);
		lieferschein.put("PLZ_Ort", plzOrt);
		lieferschein.put("Land", land);

		Object bemerkungObj = hauptauftrag.get("Bemerkung");
		// The remark becomes the order number, trimmed; a null or blank remark gives an empty
		// string.
		lieferschein.put("BestellNr", (bemerkungObj != null && !bemerkungObj.toString().trim().isEmpty())
				? bemerkungObj.toString().trim() : "");

		List<Map<String, Object>> positionen = new ArrayList<>();
		LocalDate lieferdatumFromProd = null;

		try {
			// The first pass only counts sub-orders that have a production. The second pass
			// repeats the same lookup per sub-order and builds the rows.
			List<AuftragDTO> auftraege = auftragService.findByHauptauftrag(hauptauftragId);
			int anzahlSubauftraege = 0;
			for (AuftragDTO a : auftraege) {
				ProduktionDTO p = produktionService.findNeuesteByAuftrag(a.getAuftragId());
				if (p != null) anzahlSubauftraege++;
			}
			// Position headers appear only when more than one sub-order has a production; for
			// example, three sub-orders with one production give no headers.
			boolean postenAnzeigen = anzahlSubauftraege > 1;
			int subauftragNr = 0;

			for (AuftragDTO auftrag : auftraege) {
				ProduktionDTO prod = produktionService.findNeuesteByAuftrag(auftrag.getAuftragId());
				// Sub-orders without a production are skipped before subauftragNr is incremented,
				// so the header numbers run 1, 2, … over produced sub-orders only.
				if (prod == null) continue;

				if (prod.getLieferdatum() != null) {
					LocalDate ld = prod.getLieferdatum().toLocalDateTime().toLocalDate();
					// The earliest delivery date over all productions is kept; when two
					// productions have dates, the earlier one wins.
					if (lieferdatumFromProd == null || ld.isBefore(lieferdatumFromProd))
						lieferdatumFromProd = ld;
				}

				subauftragNr++;
				List<Map<String, Object>> posMitGebinde = produktionspositionService.ladePositionenMitGebindeNamen(prod.getProdId());

				List<LosDTO> chargen = chargeService.findByProduktion(prod.getProdId());
				// Only the first lot's ID is written to every row of this production; with no
				// lots, the column is empty.
				String chargeId = chargen.isEmpty() ? "" : chargen.get(0).getLosId();

				// The local names do not match their sources: each getter's value ends up under
				// the key of the same name (Rohstoff, Filtration, Verarbeitung) in the position
				// rows.
				String art = auftrag.getRohstoff() != null ? auftrag.getRohstoff().trim() : "";
				String verarbeitung = auftrag.getFiltration() != null ? auftrag.getFiltration().trim() : "";
				String haltbarkeit = auftrag.getVerarbeitung() != null ? auftrag.getVerarbeitung().trim() : "";

				// Bei mehreren Subaufträgen: Posten-Header hinzufügen
				if (postenAnzeigen) {
					// Header rows carry every column key with blank values and Menge 0, so the
					// text formatter prints an empty row for them; they are recognised by
					// IstPostenHeader.
					Map<String, Object> postenHeaderRow = new java.util.HashMap<>();
					postenHeaderRow.put("IstPostenHeader", true);
					postenHeaderRow.put("PostenNr", subauftragNr);
					postenHeaderRow.put("Pos", "");
					postenHeaderRow.put("Rohstoff", "");
					postenHeaderRow.put("Filtration", "");
					postenHeaderRow.put("Verarbeitung", "");
					postenHeaderRow.put("Gebinde", "");
					postenHeaderRow.put("Gebinde_ID", null);
					postenHeaderRow.put("Menge", 0);
					postenHeaderRow.put("Los_ID", "");
					positionen.add(postenHeaderRow);
				}

				// Fortlaufende Positions-Nummer über alle Subaufträge (ohne Header und Kartonzeilen zu zählen)
				int anzahlEchtePositionen = 0;
				// Recounting the rows already added gives the next running number. For example, a
				// first sub-order with rows 1, 1.1 and 2 plus a header counts 2 real rows, so the
				// next sub-order starts at 3.
				for (Map<String, Object> row : positionen) {
					if (!Boolean.TRUE.equals(row.get("IstPostenHeader")) && !Boolean.TRUE.equals(row.get("IstKarton"))) {
						anzahlEchtePositionen++;
					}
				}
				int posNr = anzahlEchtePositionen + 1;
				for (Map<String, Object> pos : posMitGebinde) {
					Map<String, Object> posRow = new java.util.HashMap<>();
					posRow.put("Pos", String.valueOf(posNr));
					posRow.put("Rohstoff", art);
					posRow.put("Filtration", verarbeitung);
					posRow.put("Verarbeitung", haltbarkeit);
					posRow.put("Gebinde", pos.get("gebindeName") != null ? pos.get("gebindeName").toString() : "");
					posRow.put("Gebinde_ID", pos.get("gebindeId"));
					// A missing quantity becomes 0, which the formatter shows as an empty
					// quantity.
					posRow.put("Menge", pos.get("menge") != null ? pos.get("menge") : 0);
					posRow.put("Los_ID", chargeId);
					positionen.add(posRow);

					// Karton als Unterzeile
					Object kartonObj = pos.get("karton");
					if (kartonObj != null) {
						// A non-numeric carton value counts as 0, so no carton row is added.
						int karton = (kartonObj instanceof Number) ? ((Number) kartonObj).intValue() : 0;
						if (karton > 0) {
							Map<String, Object> kartonRow = new java.util.HashMap<>();
							// The carton row takes its parent's number plus ".1" (3 becomes "3.1")
							// and links back through Parent_Gebinde_ID. It does not advance posNr.
							kartonRow.put("Pos", posNr + ".1");
							kartonRow.put("Rohstoff", "");
							kartonRow.put("Filtration", "");
							kartonRow.put("Verarbeitung", "");
							kartonRow.put("Gebinde", "Karton");
							kartonRow.put("Gebinde_ID", null);
							kartonRow.put("Parent_Gebinde_ID", pos.get("gebindeId"));
							kartonRow.put("Menge", karton);
							kartonRow.put("Los_ID", "");
							kartonRow.put("IstKarton", true);
							positionen.add(kartonRow);
						}
					}
					posNr++;
				}
			}
		} catch (SQLException e) {
			// A failure partway through keeps the rows added so far, so the note can hold a
			// partial position list.
			logger.logError("Fehler beim Laden der Positionen für Hauptauftrag " + hauptauftragId, e);
		}

		// The key is set only when some production had a delivery date; the formatter then falls
		// back to the export date.
		if (lieferdatumFromProd != null) {
			lieferschein.put("Lieferdatum", lieferdatumFromProd);
		}
		lieferschein.put("Positionen", positionen);
		return lieferschein;
	}

	/**
	 * Bereitet Lieferscheindaten für alle Hauptaufträge in einem Zeitraum auf
	 * 
	 * @param vonDatum Startdatum
	 * @param bisDatum Enddatum
	 * @return Liste mit Lieferschein-Objekten
	 * @throws SQLException bei Datenbankfehlern
	 */
	public List<Map<String, Object>> findeLieferscheinDatenFuerZeitraum(LocalDate vonDatum, LocalDate bisDatum) throws SQLException {
		// Each row is built independently and keeps the order returned by the service. Rows
		// without a usable date or ID, and notes without positions, are dropped.
		List<Map<String, Object>> hauptauftraege = hauptauftragService.findeMitKundenUndProduktion(vonDatum, bisDatum);
		
		List<Map<String, Object>> lieferscheine = new ArrayList<>();
		
		// Baue Lieferscheine für jeden Hauptauftrag
		for (Map<String, Object> hauptauftrag : hauptauftraege) {
			Map<String, Object> lieferschein = baueLieferscheinAusHauptauftrag(hauptauftrag);
			if (lieferschein != null) {
				@SuppressWarnings("unchecked")
				List<Map<String, Object>> positionen = (List<Map<String, Object>>) lieferschein.get("Positionen");
				if (positionen != null && !positionen.isEmpty()) {
					lieferscheine.add(lieferschein);
				}
			}
		}
		
		return lieferscheine;
	}

	/**
	 * Formatiert Lieferscheindaten für die Textanzeige/Export
	 * 
	 * @param lieferscheine Liste von Lieferschein-Objekten
	 * @param vonDatum Startdatum des Zeitraums
	 * @param bisDatum Enddatum des Zeitraums
	 * @return Formatierter Text
	 */
	public String formatiereLieferscheinAlsText(List<Map<String, Object>> lieferscheine, LocalDate vonDatum, LocalDate bisDatum) {
		DateTimeFormatter formatter = DateTimeFormatter.ofPattern("dd.MM.yyyy");
		LocalDate exportDatum = LocalDate.now();
		StringBuilder sb = new StringBuilder();
		
		for (Map<String, Object> ls : lieferscheine) {
			sb.append("--- Nr. ").append(ls.get("Hauptauftrag_ID")).append(" ---\n\n");
			sb.append("Auftrag Nr.: ").append(ls.get("Hauptauftrag_ID")).append("\n");
			
			// The builder stores a LocalDate; Timestamp and SQL Date are accepted too. Any other
			// value, or none, prints today's date instead.
			Object lieferdatumObj = ls.get("Lieferdatum");
			java.time.LocalDate lieferdatum = null;
			if (lieferdatumObj instanceof java.time.LocalDate) {
				lieferdatum = (java.time.LocalDate) lieferdatumObj;
			} else if (lieferdatumObj instanceof java.sql.Timestamp) {
				lieferdatum = ((java.sql.Timestamp) lieferdatumObj).toLocalDateTime().toLocalDate();
			} else if (lieferdatumObj instanceof java.sql.Date) {
				lieferdatum = ((java.sql.Date) lieferdatumObj).toLocalDate();
			}
			sb.append("Lieferdatum: ").append(lieferdatum != null ? lieferdatum.format(formatter) : exportDatum.format(formatter)).append("\n");
			// A missing status prints as "N/A".
			sb.append("Status: ").append(ls.get("Status") != null ? ls.get("Status") : "N/A").append("\n\n");
			
			sb.append("Empfänger:\n");
			sb.append(ls.get("Kunde") != null ? ls.get("Kunde") : "").append("\n");
			// Notes from the builder always hold an empty Adresse, so for them only the name,
			// PLZ_Ort and Land lines are printed under the recipient.
			if (ls.get("Adresse") != null && !ls.get("Adresse").toString().trim().isEmpty())
				sb.append(ls.get("Adresse")).append("\n");
			if (ls.get("PLZ_Ort") != null && !ls.get("PLZ_Ort").toString().trim().isEmpty())
				sb.append(ls.get("PLZ_Ort")).append("\n");
			if (ls.get("Land") != null && !ls.get("Land").toString().trim().isEmpty())
				sb.append(ls.get("Land")).append("\n");
			sb.append("\n");
			
			@SuppressWarnings("unchecked")
			List<Map<String, Object>> positionen = (List<Map<String, Object>>) ls.get("Positionen");
			if (positionen != null && !positionen.isEmpty()) {
				sb.append("Positionen:\n");
				// The five headings label, in order, the Rohstoff, Filtration, Verarbeitung,
				// Gebinde with Menge, and Los_ID values. Pos and PostenNr are not printed.
				sb.append("Art | Verarbeitung | Haltbarkeit | Gebinde (Anz.) | Charge\n");
				sb.append("-".repeat(60)).append("\n");
				for (Map<String, Object> pos : positionen) {
					String gebinde = pos.get("Gebinde") != null ? pos.get("Gebinde").toString() : "";
					Object mengeObj = pos.get("Menge");
					// A quantity whose text is "0" counts as none. For example, "Karton" with 4
					// gives "Karton (4 Stk.)", "Flasche" with 0 gives "Flasche", and a header row
					// gives an empty cell.
					String mengeStr = (mengeObj != null && !"0".equals(mengeObj.toString())) ? mengeObj.toString() : "";
					String gebindeMenge = gebinde.isEmpty() && mengeStr.isEmpty() ? "" : gebinde + (mengeStr.isEmpty() ? "" : " (" + mengeStr + " Stk.)");
					sb.append(pos.get("Rohstoff") != null ? pos.get("Rohstoff") : "").append(" | ");
					sb.append(pos.get("Filtration") != null ? pos.get("Filtration") : "").append(" | ");
					sb.append(pos.get("Verarbeitung") != null ? pos.get("Verarbeitung") : "").append(" | ");
					sb.append(gebindeMenge).append(" | ");
					sb.append(pos.get("Los_ID") != null ? pos.get("Los_ID") : "").append("\n");
				}
			}
			sb.append("\n");
		}
		
		return sb.toString();
	}
}
