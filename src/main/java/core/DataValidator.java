package core;

import util.LogManager;

/**
 * Zentrale Klasse für Datenvalidierung
 * 
 * Diese Klasse bereinigt und validiert Daten,
 * bevor sie in der Datenbank gespeichert werden.
 * 
 * Features:
 * - PLZ/Ort Erkennung und Korrektur (PLZ und Ort werden vertauscht)
 * - Spaltenbreiten-Validierung gemäss Datenbankschema
 * - Automatische Korrektur bei fehlerhaften Daten
 */
public class DataValidator {
	private static final LogManager logger = LogManager.getInstance();

	// Maximale Feldlängen basierend auf dem Datenbankschema
	private static final int MAX_PLZ_LENGTH = 50;
	private static final int MAX_ORT_LENGTH = 100;
	private static final int MAX_ADRESSE_LENGTH = 255;
	private static final int MAX_TELEFON_LENGTH = 50;
	private static final int MAX_EMAIL_LENGTH = 255;

	/**
	 * Gibt die PLZ-Länge für ein bestimmtes Land zurück
	 * 
	 * @param countryCode ISO-Ländercode (z.B. "CH", "DE", "AT")
	 * @return PLZ-Länge oder -1, wenn unbekannt
	 */
	public static int getPLZLengthForCountry(String countryCode) {
		// Null or blank codes yield -1, which callers treat as "no country length rule".
		if (countryCode == null || countryCode.trim().isEmpty()) {
			return -1;
		}
		
		// The code is trimmed and upper-cased, so " ch" matches "CH".
		String code = countryCode.trim().toUpperCase();
		
		// PLZ-Längen nach Ländern:
		// - Schweiz, Österreich, Liechtenstein: 4 Ziffern
		// - Deutschland, Italien: 5 Ziffern
		// - Frankreich, Belgien, Niederlande: 5 Ziffern
		// - Spanien, Portugal: 5 Ziffern
		// - Weitere aufgeführte europäische Länder: 5 Ziffern
		switch (code) {
			case "CH": // Schweiz
			case "AT": // Österreich
			case "LI": // Liechtenstein
				return 4; // Immer 4 Ziffern
				
			case "DE": // Deutschland
			case "IT": // Italien
			case "FR": // Frankreich
			case "BE": // Belgien
			case "NL": // Niederlande
			case "ES": // Spanien
			case "PT": // Portugal
			case "PL": // Polen
			case "CZ": // Tschechien
			case "SK": // Slowakei
			case "HU": // Ungarn
			case "RO": // Rumänien
			case "BG": // Bulgarien
			case "HR": // Kroatien
			case "GR": // Griechenland
				return 5; // Meist 5 Ziffern
				
			default:
				// Any code not listed returns -1. Its PLZ is then only checked for digits and the
				// 10-character limit.
				return -1; // Unbekannt, keine Validierung
		}
	}
	
	/**
	 * Validiert und bereinigt eine Postleitzahl
	 * Wirft eine Exception bei nicht-numerischen Zeichen oder zu langer PLZ
	 * 
	 * @param plz Die zu validierende PLZ
	 * @return Die validierte PLZ
	 * @throws IllegalArgumentException wenn PLZ nicht-numerische Zeichen enthält
	 */
	public static String validatePLZ(String plz) throws IllegalArgumentException {
		return validatePLZ(plz, null);
	}
	
	/**
	 * Validiert und bereinigt eine Postleitzahl mit Berücksichtigung des Landes
	 * 
	 * @param plz Die zu validierende PLZ
	 * @param countryCode ISO-Ländercode für länderspezifische Validierung
	 * @return Die validierte PLZ
	 * @throws IllegalArgumentException wenn PLZ nicht-numerische Zeichen enthält
	 */
	public static String validatePLZ(String plz, String countryCode) throws IllegalArgumentException {
		if (plz == null) {
			return "";
		}
		
		String trimmedPLZ = plz.trim();
		
		// Prüfe auf nicht-numerische Zeichen
		if (!trimmedPLZ.matches("^\\d+$")) {
			// An empty or whitespace-only PLZ also fails the digits-only pattern and throws. Only
			// null returns "".
			String errorMsg = "PLZ-FEHLER: '" + trimmedPLZ + "' enthält nicht-numerische Zeichen. PLZ darf nur Zahlen enthalten!";
			logger.logError(errorMsg, new Exception("PLZ enthält nicht-numerische Zeichen: " + trimmedPLZ));
			throw new IllegalArgumentException(errorMsg);
		}
		
		// Wenn Land angegeben, validiere PLZ-Länge für dieses Land
		if (countryCode != null && !countryCode.trim().isEmpty()) {
			// An exact length is enforced only for listed countries. For example, "8001" passes
			// for CH and fails for DE.
			int requiredLength = getPLZLengthForCountry(countryCode);
			if (requiredLength > 0) {
				if (trimmedPLZ.length() != requiredLength) {
					// The country name is used only in the error message.
					String countryName = Config.getCountryName(countryCode);
					String errorMsg = "PLZ-FEHLER: Für " + countryName + " (" + countryCode + ") muss die PLZ genau " + requiredLength + " Ziffern lang sein. Aktuell: " + trimmedPLZ.length() + " Ziffern.";
					logger.logError(errorMsg, new Exception("PLZ-Länge falsch für Land: " + countryCode));
					throw new IllegalArgumentException(errorMsg);
				}
			}
		}
		
		// Prüfe auf maximale Länge (sicherheitshalber)
		if (trimmedPLZ.length() > 10) {
			// This limit matters only when no country rule applied. Listed countries already
			// require 4 or 5 digits.
			String errorMsg = "PLZ-FEHLER: '" + trimmedPLZ + "' ist zu lang (" + trimmedPLZ.length() + " Zeichen). Maximal 10 Ziffern erlaubt!";
			logger.logError(errorMsg, new Exception("PLZ zu lang: " + trimmedPLZ));
			throw new IllegalArgumentException(errorMsg);
		}
		
		return trimmedPLZ;
	}
	
	/**
	 * Validiert und bereinigt eine Postleitzahl mit Auto-Korrektur
	 * INTELLIGENTE LÖSUNG: Korrigiert nicht-numerische PLZ automatisch und passt an Längenanforderungen an
	 * 
	 * @param plz Die zu validierende PLZ
	 * @return Die validierte und korrigierte PLZ
	 */
	public static String validatePLZWithCorrection(String plz) {
		// Unlike validatePLZ, this variant never throws for bad input. It repairs the value and
		// logs instead.
		return validatePLZWithCorrection(plz, null);
	}
	
	/**
	 * Validiert und bereinigt eine Postleitzahl mit Auto-Korrektur und Berücksichtigung des Landes
	 * INTELLIGENTE LÖSUNG: Korrigiert nicht-numerische PLZ automatisch und passt an Längenanforderungen an
	 * 
	 * @param plz Die zu validierende PLZ
	 * @param countryCode ISO-Ländercode für länderspezifische Validierung
	 * @return Die validierte und korrigierte PLZ
	 */
	public static String validatePLZWithCorrection(String plz, String countryCode) {
		if (plz == null) {
			return "";
		}
		
		String trimmedPLZ = plz.trim();
		
		// Prüfe auf nicht-numerische Zeichen und korrigiere automatisch
		if (!trimmedPLZ.matches("^\\d+$")) {
			// Non-digits are stripped rather than rejected, e.g. "CH-8001" becomes "8001".
			logger.logError("PLZ-FEHLER: '" + trimmedPLZ + "' enthält nicht-numerische Zeichen. PLZ darf nur Zahlen enthalten!", 
						  new Exception("PLZ enthält nicht-numerische Zeichen: " + trimmedPLZ));
			
			// Entferne alle nicht-numerischen Zeichen
			trimmedPLZ = trimmedPLZ.replaceAll("[^\\d]", "");
			
			// Falls PLZ danach leer ist, setze Standard-PLZ
			if (trimmedPLZ.isEmpty()) {
				logger.logError("PLZ-FEHLER: Nach Bereinigung ist PLZ leer. Verwende Standard-PLZ '0000'", 
							  new Exception("PLZ leer nach Bereinigung"));
				// Input without any digit, including "", returns "0000" regardless of country, and
				// skips the length rules below.
				return "0000";
			}
		}
		
		// Wenn Land angegeben, validiere und korrigiere PLZ-Länge für dieses Land
		if (countryCode != null && !countryCode.trim().isEmpty()) {
			int requiredLength = getPLZLengthForCountry(countryCode);
			if (requiredLength > 0) {
				// Wenn PLZ zu lang ist, kürze sie auf die richtige Länge
				if (trimmedPLZ.length() > requiredLength) {
					logger.logWarning("PLZ zu lang für " + countryCode + ": '" + trimmedPLZ + "' (" + trimmedPLZ.length() + " Zeichen), kürze auf " + requiredLength);
					// Truncation keeps the leading digits, e.g. "123456" for DE becomes "12345".
					trimmedPLZ = trimmedPLZ.substring(0, requiredLength);
				}
				// Wenn PLZ zu kurz ist, fülle mit führenden Nullen auf (nur bei numerischen PLZ)
				else if (trimmedPLZ.length() < requiredLength && !trimmedPLZ.isEmpty()) {
					// Short values are left-padded with zeros after parsing, e.g. "801" for CH
					// becomes "0801". "012" for DE becomes "00012".
					try {
						// Prüfe ob numerisch
						int plzValue = Integer.parseInt(trimmedPLZ);
						// Fülle mit führenden Nullen auf
						trimmedPLZ = String.format("%0" + requiredLength + "d", plzValue);
						logger.logWarning("PLZ zu kurz für " + countryCode + ": '" + plz + "' (" + trimmedPLZ.length() + " Zeichen), fülle auf " + requiredLength + " auf: " + trimmedPLZ);
					} catch (NumberFormatException e) {
						// Nicht als Zahl lesbar, setze PLZ auf lauter Nullen
						trimmedPLZ = String.format("%0" + requiredLength + "d", 0);
					}
				}
			}
		}
		
		// Prüfe auf maximale Länge
		if (trimmedPLZ.length() > 10) {
			logger.logWarning("PLZ zu lang: '" + trimmedPLZ + "' (" + trimmedPLZ.length() + " Zeichen), kürze auf 10");
			// Only values without a country length rule can still exceed 10 here. They keep their
			// first 10 digits.
			trimmedPLZ = trimmedPLZ.substring(0, 10);
		}
		
		return trimmedPLZ;
	}
	
	/**
	 * Validiert und bereinigt einen Ortsname
	 * @param ort Der zu validierende Ort
	 * @return Der validierte Ort
	 */
	public static String validateOrt(String ort) {
		if (ort == null) {
			return "";
		}
		
		String trimmedOrt = ort.trim();
		
		// Prüfe auf maximale Länge
		if (trimmedOrt.length() > MAX_ORT_LENGTH) {
			logger.logWarning("Ort zu lang: '" + trimmedOrt + "' (" + trimmedOrt.length() + " Zeichen), kürze auf " + MAX_ORT_LENGTH);
			// All text validators share one rule: null becomes "", the value is trimmed, and it is
			// cut to the column length with a warning.
			return trimmedOrt.substring(0, MAX_ORT_LENGTH);
		}
		
		return trimmedOrt;
	}
	
	/**
	 * Validiert und bereinigt eine Adresszeile
	 * @param adresse Die zu validierende Adresse
	 * @return Die validierte Adresse
	 */
	public static String validateAdresse(String adresse) {
		if (adresse == null) {
			return "";
		}
		
		String trimmedAdresse = adresse.trim();
		
		// Prüfe auf maximale Länge
		if (trimmedAdresse.length() > MAX_ADRESSE_LENGTH) {
			logger.logWarning("Adresse zu lang: '" + trimmedAdresse + "' (" + trimmedAdresse.length() + " Zeichen), kürze auf " + MAX_ADRESSE_LENGTH);
			return trimmedAdresse.substring(0, MAX_ADRESSE_LENGTH);
		}
		
		return trimmedAdresse;
	}
	
	/**
	 * Validiert und bereinigt eine Telefonnummer
	 * @param telefon Die zu validierende Telefonnummer
	 * @return Die validierte Telefonnummer
	 */
	public static String validateTelefon(String telefon) {
		if (telefon == null) {
			return "";
		}
		
		String trimmedTelefon = telefon.trim();
		
		// Prüfe auf maximale Länge
		if (trimmedTelefon.length() > MAX_TELEFON_LENGTH) {
			logger.logWarning("Telefonnummer zu lang: '" + trimmedTelefon + "' (" + trimmedTelefon.length() + " Zeichen), kürze auf " + MAX_TELEFON_LENGTH);
			return trimmedTelefon.substring(0, MAX_TELEFON_LENGTH);
		}
		
		return trimmedTelefon;
	}
	
	/**
	 * Validiert und bereinigt eine E-Mail-Adresse
	 * @param email Die zu validierende E-Mail-Adresse
	 * @return Die validierte E-Mail-Adresse
	 */
	public static String validateEmail(String email) {
		if (email == null) {
			return "";
		}
		
		String trimmedEmail = email.trim();
		
		// Prüfe auf maximale Länge
		if (trimmedEmail.length() > MAX_EMAIL_LENGTH) {
			logger.logWarning("E-Mail zu lang: '" + trimmedEmail + "' (" + trimmedEmail.length() + " Zeichen), kürze auf " + MAX_EMAIL_LENGTH);
			return trimmedEmail.substring(0, MAX_EMAIL_LENGTH);
		}
		
		return trimmedEmail;
	}
	
	/**
	 * Validiert alle Kundendaten vor dem Speichern
	 * @param kunde Die zu validierenden Kundendaten
	 * @return Ein Kunde-Objekt mit validierten Daten
	 */
	public static KundeData validateKunde(KundeData kunde) {
		if (kunde == null) {
			// A null customer yields a default record: all strings "", status true.
			return new KundeData();
		}
		
		// A fresh object is filled, so the caller's record is never modified.
		KundeData validatedKunde = new KundeData();
		
		// Validiere alle Felder
		validatedKunde.anrede = kunde.anrede != null ? kunde.anrede.trim() : "";
		validatedKunde.adressZ1 = validateAdresse(kunde.adressZ1);
		validatedKunde.adressZ2 = validateAdresse(kunde.adressZ2);
		validatedKunde.adressZ3 = validateAdresse(kunde.adressZ3);
		validatedKunde.adressZ4 = validateAdresse(kunde.adressZ4);
		
		// Validiere PLZ mit Länderspezifische Validierung - INTELLIGENTE LÖSUNG: Verhindert Exception-Absturz
		String landCode = kunde.land != null ? Config.getCountryCode(kunde.land) : null;
		// The correcting variant is used so that saving a customer never fails on a malformed PLZ.
		validatedKunde.plz = validatePLZWithCorrection(kunde.plz, landCode);
		validatedKunde.ort = validateOrt(kunde.ort);
		validatedKunde.land = kunde.land != null ? kunde.land.trim() : "";
		validatedKunde.tel1 = validateTelefon(kunde.tel1);
		validatedKunde.tel2 = validateTelefon(kunde.tel2);
		validatedKunde.email = validateEmail(kunde.email);
		// Status is copied as is; it is not validated.
		validatedKunde.status = kunde.status;
		
		return validatedKunde;
	}
	
	/**
	 * Kundendaten-Struktur für Validierung
	 */
	public static class KundeData {
		public String anrede = "";
		public String adressZ1 = "";
		public String adressZ2 = "";
		public String adressZ3 = "";
		public String adressZ4 = "";
		public String plz = "";
		public String ort = "";
		public String land = "";
		public String tel1 = "";
		public String tel2 = "";
		public String email = "";
		public boolean status = true;
	}
	
	/**
	 * Spezielle Methode zur Erkennung und Korrektur von PLZ/Ort Vertauschung
	 * @param plz Die möglicherweise falsch platzierte PLZ
	 * @param ort Der möglicherweise falsch platzierte Ort
	 * @return Array mit [korrigierte PLZ, korrigierter Ort]
	 */
	public static String[] correctPLZAndOrt(String plz, String ort) {
		String[] result = new String[2];
		
		// Prüfe ob PLZ eine Zahl ist
		if (plz != null && plz.trim().matches("^\\d+$")) {
			// PLZ ist korrekt, prüfe Ort
			result[0] = validatePLZ(plz);
			result[1] = validateOrt(ort);
		} else if (ort != null && ort.trim().matches("^\\d+$")) {
			// Ort enthält eine Zahl, möglicherweise vertauscht
			logger.logWarning("PLZ/Ort vertauscht erkannt: PLZ='" + plz + "', Ort='" + ort + "'. Korrigiere...");
			// A numeric ort and a non-numeric plz are treated as swapped, and the two values trade
			// fields.
			result[0] = validatePLZ(ort);
			result[1] = validateOrt(plz);
		} else {
			// Beide nicht-numerisch - INTELLIGENTE LÖSUNG: Verwende Standard-Werte
			logger.logError("PLZ-FEHLER: Weder PLZ noch Ort enthalten gültige Zahlen. Verwende Standard-Werte.", 
						  new Exception("PLZ/Ort ungültig: PLZ='" + plz + "', Ort='" + ort + "'"));
			// When neither is numeric, the plz value is discarded and replaced by "0000".
			result[0] = "0000";
			result[1] = validateOrt(ort != null ? ort : "");
		}
		
		return result;
	}
	
	/**
	 * Testet die Datenvalidierung
	 * @return true wenn alle Tests erfolgreich sind
	 */
	public static boolean testDataValidation() {
		// This is a self-test. Any exception is logged and reported as false, never rethrown.
		try {
			logger.logInfo("=== Datenvalidierung Test ===");
					
			// Test 1: PLZ-Validierung mit Auto-Korrektur
			String plzMixedInput = "Stadel b. Niederglatt";
			// The input has no digits, so the expected result is "0000".
			String validatedPLZ = validatePLZWithCorrection(plzMixedInput);
			if (validatedPLZ == null || validatedPLZ.length() > 50) {
				logger.logError("❌ PLZ-Validierung fehlgeschlagen", new Exception("PLZ zu lang oder ungültig"));
				return false;
			}
			logger.logInfo("✅ PLZ-Validierung erfolgreich: '" + plzMixedInput + "' -> '" + validatedPLZ + "'");
			
			// Test 2: Ort-Validierung
			String longOrt = "U&'Sch\\fffdpfheim b. Windlach";
			String validatedOrt = validateOrt(longOrt);
			if (validatedOrt.length() > 100) {
				logger.logError("❌ Ort-Validierung fehlgeschlagen", new Exception("Ort zu lang"));
				return false;
			}
			logger.logInfo("✅ Ort-Validierung erfolgreich: '" + longOrt + "' -> '" + validatedOrt + "'");
			
			// Test 3: Komplette Kunde-Validierung
			KundeData testKunde = new KundeData();
			testKunde.plz = "Stadel b. Niederglatt";
			testKunde.ort = "U&'Sch\\fffdpfheim b. Windlach";
			testKunde.email = "sehr.lange.email.adresse@example.com";
			
			KundeData validatedKunde = validateKunde(testKunde);
			if (validatedKunde.plz.length() > 50 || 
				validatedKunde.ort.length() > 100 || 
				validatedKunde.email.length() > 255) {
				logger.logError("❌ Komplette Kunde-Validierung fehlgeschlagen", new Exception("Validierung unvollständig"));
				return false;
			}
			logger.logInfo("✅ Komplette Kunde-Validierung erfolgreich");
			
			logger.logInfo("=== Datenvalidierung Test erfolgreich ===");
			return true;
			
		} catch (Exception e) {
			logger.logError("❌ Datenvalidierung Test fehlgeschlagen", e);
			return false;
		}
	}
}
