/*
 * Loads and checks the application's license while the object is being constructed. The first KEY=
 * line of the license file is verified and parsed by LicenseCrypto. Its end month decides
 * validity, and its module codes fill the active module set. Licensee name, address lines and
 * country are read from the same file and written into Config, and the signed key is stored in
 * Config as well. When no file exists, the user may pick one, which is copied into place before a
 * restart, or start a time-limited demo whose state lives in demo.info next to a SHA-256 checksum
 * file. Most failure paths end in fehlerMeldung, and later callers only query the fields loading
 * filled.
 */
package core;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Logger;

import javax.swing.JFileChooser;

import util.LicenseDialogUtils;
import util.LogManager;

public class LizenzManager {

	private static final Logger LOGGER = Logger.getLogger(LizenzManager.class.getName());
	/**
	 * Module codes granted by the license or the demo, filled during loading and later changed
	 * only by the demo activation methods; getAktiveModule returns this same set, so callers can
	 * alter it.
	 */
	private Set<String> aktiveModule = new HashSet<>();
	/**
	 * Last valid day: the end of the license month, or the demo start plus 30 days; null when
	 * nothing was loaded, which getGueltigkeit reports as "unbekannt".
	 */
	private LocalDate gueltigBis;
	/**
	 * Becomes true only after a license or demo passed its date check, and stays false on every
	 * failure path.
	 */
	private boolean gueltig = false;
	private boolean demoModus = false;
	private String lizenznehmer = "";
	private List<String> adresszeilen = new ArrayList<>();
	private String land = "";

	/**
	 * The demo checksum lives at this same path with ".sha256" appended.
	 */
	private static final String DEMO_DATEI = DBPathHelper.getBasePath() + java.io.File.separator + "license" + java.io.File.separator + "demo.info";

	/**
	 * If true, user cancel in startup license dialogs terminates the application.
	 * If false, user cancel only closes dialogs and leaves startup flow to caller.
	 */
	private final boolean exitOnUserAbort;

	/**
	 * Delegates with exitOnUserAbort set to true, so cancelling the startup dialogs shows an error
	 * and shuts down.
	 */
	public LizenzManager(String pfadZurLizenzdatei) {
		this(pfadZurLizenzdatei, true);
	}

	public LizenzManager(String pfadZurLizenzdatei, boolean exitOnUserAbort) {
		this.exitOnUserAbort = exitOnUserAbort;
		LogManager.getInstance().logDebug("LizenzManager: Lade Lizenz von: " + pfadZurLizenzdatei);
		// All loading, including any dialogs, restart or shutdown it triggers, happens before the
		// constructor returns, so the query methods see the final state.
		ladeLizenz(pfadZurLizenzdatei);
	}

	private void ladeLizenz(String pfad) {
		Path lizenzPfad = Paths.get(pfad);
		LogManager.getInstance().logDebug("LizenzManager: Prüfe ob Lizenzdatei existiert: " + lizenzPfad.toAbsolutePath());
		
		// A missing file is not an error by itself; the user chooses how to continue, and this
		// branch always returns without reading a license.
		if (!Files.exists(lizenzPfad)) {
			// Result 0 picks a file and 1 starts the demo; any other result counts as abort.
			int wahl = LicenseDialogUtils.showOptions(
					null,
					"Lizenz erforderlich",
					"Es wurde keine Lizenzdatei gefunden.\nWie möchten Sie fortfahren?",
					LicenseDialogUtils.Type.QUESTION,
					new String[]{"Lizenzdatei auswählen", "Demomodus starten", "Abbrechen"},
					0);

			if (wahl == 0) {
				JFileChooser chooser = new JFileChooser();
				chooser.setDialogTitle("Lizenzdatei auswählen");
				chooser.setFileFilter(new javax.swing.filechooser.FileFilter() {
					@Override
					public boolean accept(File f) {
						// Directories stay visible for navigation, and only files whose name ends
						// in .licensekey, compared in lower case, are offered.
						return f.isDirectory() || f.getName().toLowerCase().endsWith(".licensekey");
					}

					@Override
					public String getDescription() {
						return "Lizenzdateien (*.licensekey)";
					}
				});
				int result = chooser.showOpenDialog(null);
				if (result == JFileChooser.APPROVE_OPTION) {
					File ausgewaehlt = chooser.getSelectedFile();
					try {
						// getParent is null for a bare file name, so directories are created only
						// when the target path has a parent.
						Path parent = lizenzPfad.getParent();
						if (parent != null) {
							Files.createDirectories(parent);
						}
						// The chosen file is copied over the expected license path instead of
						// being read from where it is; it is only parsed after the restart.
						Files.copy(ausgewaehlt.toPath(), lizenzPfad, StandardCopyOption.REPLACE_EXISTING);
						LicenseDialogUtils.showInfo(
								null,
								"Lizenz gespeichert",
								"Lizenz erfolgreich übernommen.\n\nDas Programm wird jetzt neu gestartet.");
						restartApplication();
					} catch (IOException e) {
						fehlerMeldung("Fehler beim Kopieren der Lizenzdatei.");
					}
				} else if (exitOnUserAbort) {
					fehlerMeldung("Programm wird ohne gültige Lizenz beendet.");
				}
			} else if (wahl == 1) {
				starteDemomodusMitSpeicherung();
			} else if (exitOnUserAbort) {
				fehlerMeldung("Programm wird ohne gültige Lizenz beendet.");
			}
			return;
		}

		try {
			List<String> zeilen = Files.readAllLines(lizenzPfad);
			// Only the first line starting with exactly "KEY=" is used; a missing one throws here
			// and reaches the outer catch, which shows an error and shuts down.
			String keyZeile = zeilen.stream()
					.filter(s -> s.startsWith("KEY="))
					.findFirst()
					.orElseThrow(() -> new IOException("Kein Lizenzschlüssel (KEY=) in Datei gefunden."));

			// substring(4) drops the "KEY=" prefix, and trim removes surrounding whitespace before
			// verification.
			String keyWert = keyZeile.substring(4).trim();

			LicenseCrypto.ParsedLicense parsed;
			// Signature or format errors go to zeigeLizenzFehler rather than the generic error
			// path, so the user can choose a replacement file.
			try {
				parsed = LicenseCrypto.verifyAndParse(keyWert);
			} catch (Exception verifyEx) {
				LogManager.getInstance().logWarning("Lizenzsignatur/Format ungültig: " + verifyEx.getMessage());
				zeigeLizenzFehler("Die Lizenz ist ungültig.", lizenzPfad);
				return;
			}
			// The key is stored before the expiry check, so an expired but correctly signed key is
			// still placed in Config.
			persistLicenseKeyInConfig(parsed.fullKey());

			parsed.gueltigkeitRaw();
			parsed.moduleRaw();
			// The month's last day still counts: isBefore(plusDays(1)) is true on that day and
			// false from the first day of the next month.
			gueltigBis = parsed.gueltigBisMonat().atEndOfMonth();
			gueltig = LocalDate.now().isBefore(gueltigBis.plusDays(1));

			if (!gueltig) {
				DateTimeFormatter formatter = DateTimeFormatter.ofPattern("dd.MM.yyyy");
				zeigeLizenzFehler("Die Lizenz ist am " + gueltigBis.format(formatter) + " abgelaufen.", lizenzPfad);
				return;
			}

			// Modules are added only after the date check passed, so an expired license leaves the
			// set empty.
			aktiveModule.addAll(parsed.modules());

			// Matching is by prefix. With several Lizenznehmer= or Land= lines the last one wins,
			// and Adresse lines with any digits are kept in file order with empty values skipped.
			for (String zeile : zeilen) {
				if (zeile.startsWith("Lizenznehmer=")) {
					lizenznehmer = zeile.substring(zeile.indexOf("=") + 1).trim();
					Config.setValue("app.licensee", lizenznehmer);
				}
				if (zeile.matches("Adresse\\d+=.*")) {
					String wert = zeile.substring(zeile.indexOf("=") + 1).trim();
					if (!wert.isEmpty()) {
						adresszeilen.add(wert);
					}
				}
				if (zeile.startsWith("Land=")) {
					land = zeile.substring(zeile.indexOf("=") + 1).trim();
					Config.setValue("app.licensee.country", land);
				}
			}
			
			// Speichere Adressdaten in Config
			for (int i = 0; i < adresszeilen.size(); i++) {
				String adresse = adresszeilen.get(i);
				if (adresse != null && !adresse.trim().isEmpty()) {
					Config.setValue("app.licensee.address" + (i + 1), adresse);
				}
			}
			
			// Speichere Properties
			Config.saveProperties();

			// Lizenznehmer erneut setzen, falls in der Config noch kein gültiger Wert steht
			String savedLicensee = Config.getLicensee();
			// The placeholder "Unlizenzierte Version" is treated like an empty value here, so a
			// real name from the file replaces it.
			if ((savedLicensee == null || savedLicensee.trim().isEmpty()
					|| savedLicensee.equals("Unlizenzierte Version")) && lizenznehmer != null
					&& !lizenznehmer.trim().isEmpty()) {
				Config.setValue("app.licensee", lizenznehmer);
				Config.saveProperties();
			}

		} catch (Exception e) {
			// Any other error, including a Config failure after the checks passed, ends in an
			// error dialog and shutdown.
			LogManager.getInstance().logError("Fehler beim Laden der Lizenzdatei", e);
			fehlerMeldung("Fehler beim Laden der Lizenzdatei.");
		}
	}
	
	/**
	 * Confirming maps to 0 and copies a chosen file over the license path, then restarts.
	 * Declining or cancelling shuts down only when exitOnUserAbort is set; otherwise the method
	 * returns with gueltig still false.
	 */
	private void zeigeLizenzFehler(String meldung, Path lizenzPfad) {
		int wahl = LicenseDialogUtils.showConfirm(
				null,
				"Lizenzproblem",
				meldung + "\n\nMöchten Sie jetzt eine neue Lizenzdatei auswählen?") ? 0 : 1;

		if (wahl == 0) {
			JFileChooser chooser = new JFileChooser();
			chooser.setDialogTitle("Neue Lizenzdatei auswählen");
			chooser.setFileFilter(new javax.swing.filechooser.FileFilter() {
				@Override
				public boolean accept(File f) {
					return f.isDirectory() || f.getName().toLowerCase().endsWith(".licensekey");
				}

				@Override
				public String getDescription() {
					return "Lizenzdateien (*.licensekey)";
				}
			});
			int result = chooser.showOpenDialog(null);
			if (result == JFileChooser.APPROVE_OPTION) {
				File ausgewaehlt = chooser.getSelectedFile();
				try {
					Files.createDirectories(lizenzPfad.getParent());
					Files.copy(ausgewaehlt.toPath(), lizenzPfad, StandardCopyOption.REPLACE_EXISTING);
					LicenseDialogUtils.showInfo(
							null,
							"Lizenz gespeichert",
							"Lizenzdatei erfolgreich übernommen.\n\nDas Programm wird jetzt neu gestartet.");
					restartApplication();
				} catch (IOException e) {
					// Unlike the first-run copy path, the IOException message is appended to the
					// dialog text.
					fehlerMeldung("Fehler beim Kopieren der Lizenzdatei: " + e.getMessage());
				}
			} else if (exitOnUserAbort) {
				fehlerMeldung("Programm wird ohne gültige Lizenz beendet.");
			}
		} else if (exitOnUserAbort) {
			fehlerMeldung("Programm wird ohne gültige Lizenz beendet.");
		}
	}

	private void restartApplication() {
		ShutdownManager.getInstance().restartApplication();
	}

	/**
	 * CryptoUtil.encrypt is tried first. A null, blank or thrown result falls back to storing the
	 * signed key unencrypted under the same app.licensekey entry. Only Config.setValue is called,
	 * so the value reaches disk only if a later saveProperties runs.
	 */
	private static void persistLicenseKeyInConfig(String signedLicenseKey) {
		try {
			String modern = CryptoUtil.encrypt(signedLicenseKey);
			if (modern != null && !modern.isBlank()) {
				Config.setValue("app.licensekey", modern);
				return;
			}
		} catch (Exception e) {
			LogManager.getInstance().logWarning("Lizenzschlüssel konnte nicht als GCM in Config gespeichert werden: " + e.getMessage());
		}
		// Fallback: speichere signierten Klartext
		Config.setValue("app.licensekey", signedLicenseKey);
	}
	
	/**
	 * Lädt Lizenzinformationen nur für die Anzeige, ohne Dialoge
	 * @param pfad Pfad zur Lizenzdatei
	 * @return LizenzManager Instanz oder null bei Fehler
	 */
	public static LizenzManager loadForDisplayOnly(String pfad) {
		// Unlike the constructor, this path shows no dialogs and writes nothing to Config. A
		// missing file, missing KEY line, failed verification or read error all yield null.
		try {
			Path lizenzPfad = Paths.get(pfad);
			if (!Files.exists(lizenzPfad)) {
				return null;
			}

			// Erstelle neue Instanz ohne automatisches Laden
			LizenzManager lm = new LizenzManager();

			// Lade nur die Lizenzdaten
			List<String> zeilen = Files.readAllLines(lizenzPfad);
			String keyZeile = zeilen.stream().filter(s -> s.startsWith("KEY=")).findFirst().orElse(null);
			if (keyZeile == null) {
				return null;
			}
			String keyWert = keyZeile.substring(4).trim();

			LicenseCrypto.ParsedLicense parsed = LicenseCrypto.verifyAndParse(keyWert);

			// Setze Lizenzdaten
			lm.gueltigBis = parsed.gueltigBisMonat().atEndOfMonth();
			// gueltig is set for any verified key regardless of its end month; getVerbleibendeTage
			// tells how many days remain.
			lm.gueltig = true;
			lm.aktiveModule.addAll(parsed.modules());

			// Lade zusätzliche Daten für die Anzeige
			for (String zeile : zeilen) {
				// Splits on the first '=' only, so values may contain further '=' characters.
				// Unlike ladeLizenz, any key starting with "Adresse" counts here, and empty values
				// are kept.
				int eq = zeile.indexOf('=');
				if (eq < 0) {
					continue;
				}
				String key = zeile.substring(0, eq).trim();
				String value = zeile.substring(eq + 1).trim();
				if ("Lizenznehmer".equals(key)) {
					lm.lizenznehmer = value;
				} else if (key.startsWith("Adresse")) {
					lm.adresszeilen.add(value);
				} else if ("Land".equals(key)) {
					lm.land = value;
				}
			}
			
			return lm;
			
		} catch (Exception e) {
			// Bei Fehlern null zurückgeben
			return null;
		}
	}
	
	/**
	 * Private Konstruktor für loadForDisplayOnly
	 */
	private LizenzManager() {
		// Assigned because the field is final; this instance never opens the startup dialogs.
		this.exitOnUserAbort = true;
	}

	/**
	 * On the first run this creates demo.info with today's start date and default module codes,
	 * writes its checksum and grants 30 days. Later runs re-read the file, compare the checksum,
	 * and derive validity and modules from the stored values.
	 */
	private void starteDemomodusMitSpeicherung() {
		Path demoDatei = Paths.get(DEMO_DATEI);
		try {
			if (!Files.exists(demoDatei)) {
				Files.createDirectories(demoDatei.getParent());
				// The checksum covers exactly this string. The later check rebuilds it by joining
				// readAllLines with "\n", which matches because no writer in this class adds a
				// trailing newline.
				String demoInhalt = "demoStart=" + java.time.LocalDate.now() + "\ndemoModule=01,09";
				Files.writeString(demoDatei, demoInhalt);
				
				// SHA-256-Prüfsumme erstellen
				String sha256Hash = erstelleSHA256Hash(demoInhalt);
				Path shaDatei = Paths.get(DEMO_DATEI + ".sha256");
				Files.writeString(shaDatei, sha256Hash);
				
				// The window counts from today; with the plusDays(1) checks used elsewhere, the
				// 30th day after the start is still valid.
				gueltigBis = java.time.LocalDate.now().plusDays(30);
				demoModus = true;
				gueltig = true;
				aktiveModule.add("01");
				aktiveModule.add("09");
			} else {
				List<String> zeilen = Files.readAllLines(demoDatei);
				String demoStartZeile = null;
				String demoModuleZeile = null;
				
				for (String zeile : zeilen) {
					if (zeile.startsWith("demoStart=")) {
						demoStartZeile = zeile;
					} else if (zeile.startsWith("demoModule=")) {
						demoModuleZeile = zeile;
					}
				}
				
				if (demoStartZeile != null) {
					// Prüfsumme validieren
					Path shaDatei = Paths.get(DEMO_DATEI + ".sha256");
					String demoInhalt = String.join("\n", zeilen);
					
					if (Files.exists(shaDatei)) {
						String gespeicherteHash = Files.readString(shaDatei).trim();
						String berechneteHash = erstelleSHA256Hash(demoInhalt);
						
						// A mismatch shows an error and shuts down before demoModus or any module
						// is set.
						if (!gespeicherteHash.equals(berechneteHash)) {
							fehlerMeldung("Demo-Datei wurde manipuliert. Bitte Lizenzdatei bereitstellen.");
							return;
						}
					} else {
						// Keine Prüfsummendatei vorhanden - Prüfsumme erstellen
						String berechneteHash = erstelleSHA256Hash(demoInhalt);
						// Without a checksum file, one is created from the current content, which
						// then serves as the reference on later runs.
						if (berechneteHash != null) {
							Files.writeString(shaDatei, berechneteHash);
						}
					}
					
					// substring(10) drops "demoStart="; the rest must be in the ISO form that
					// LocalDate.toString wrote, and a DateTimeParseException is not caught by the
					// IOException handler below.
					java.time.LocalDate start = java.time.LocalDate.parse(demoStartZeile.substring(10));
					gueltigBis = start.plusDays(30);
					demoModus = true;
					// Example: with the start 31 days ago, gueltigBis was yesterday, so today is
					// not before today and fehlerMeldung runs.
					gueltig = java.time.LocalDate.now().isBefore(gueltigBis.plusDays(1));
					
					if (!gueltig) {
						fehlerMeldung("Demoversion abgelaufen. Bitte Lizenzdatei bereitstellen.");
					}
					
					// Lade aktive Demo-Module
					if (demoModuleZeile != null) {
						// Codes are trimmed, and an empty value after "demoModule=" adds an empty
						// string as a code.
						String moduleCodes = demoModuleZeile.substring(11); // "demoModule=" entfernen
						String[] codes = moduleCodes.split(",");
						for (String code : codes) {
							aktiveModule.add(code.trim());
						}
					} else {
						// Fallback ohne demoModule-Zeile: Standardmodule
						aktiveModule.add("01");
						aktiveModule.add("09");
					}
				} else {
					fehlerMeldung("Fehlerhafte Demo-Startdatei.");
				}
			}
		} catch (IOException e) {
			fehlerMeldung("Fehler beim Initialisieren des Demo-Modus.");
		}
	}
	
	/**
	 * Erstellt eine SHA-256-Prüfsumme für den gegebenen Inhalt
	 */
	private String erstelleSHA256Hash(String inhalt) {
		// Returns the Base64 text of the SHA-256 digest over the UTF-8 bytes, so the checksum file
		// holds plain text. Returns null only when computing the digest throws.
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-256");
			byte[] hash = md.digest(inhalt.getBytes(StandardCharsets.UTF_8));
			return Base64.getEncoder().encodeToString(hash);
		} catch (Exception e) {
			LogManager.getInstance().logError("Fehler beim Erstellen der SHA-256-Prüfsumme", e);
			return null;
		}
	}

	/**
	 * Every message gets a fixed suffix saying the program will end, then shutdownWithFallback is
	 * asked to shut down with the value 60000L.
	 */
	private void fehlerMeldung(String text) {
		LicenseDialogUtils.showError(null, "Lizenzfehler", text + "\nDas Programm wird beendet.");
		ShutdownManager.getInstance().shutdownWithFallback(60000L);
	}

	/**
	 * Answers from aktiveModule, which holds license codes and demo codes alike.
	 */
	public boolean istModulAktiv(String modulCode) {
		if (demoModus) {
			return aktiveModule.contains(modulCode);
		}
		return aktiveModule.contains(modulCode);
	}

	public boolean istLizenzGueltig() {
		return gueltig;
	}

	public String getGueltigkeit() {
		// Uses LocalDate.toString, so the date appears in ISO form rather than the dd.MM.yyyy used
		// in dialogs.
		return gueltigBis != null ? gueltigBis.toString() : "unbekannt";
	}

	public Set<String> getAktiveModule() {
		return aktiveModule;
	}

	public boolean isDemoModus() {
		return demoModus;
	}

	/**
	 * Zeigt eine Reminder-Meldung an, wenn die Lizenz in höchstens 30 Tagen
	 * abläuft
	 * 
	 * @return true, wenn eine Warnung angezeigt wurde, false sonst
	 */
	public boolean zeigeLizenzReminder() {
		if (gueltigBis == null || !gueltig) {
			return false;
		}

		LocalDate heute = LocalDate.now();
		// DAYS.between excludes gueltigBis itself. It gives 0 on the last valid day, so no
		// reminder shows then; 31 remaining days show nothing, and 30 down to 1 show the warning.
		long verbleibendeTage = ChronoUnit.DAYS.between(heute, gueltigBis);

		if (verbleibendeTage <= 30 && verbleibendeTage > 0) {
			String titel = "Lizenz-Reminder";
			String nachricht;

			if (demoModus) {
				nachricht = String.format(
						"Die Demoversion läuft in %d Tagen ab.\n\n" +
						"Bitte kontaktieren Sie uns für eine Vollversion.\n\n" +
						"Ablaufdatum: %s",
						verbleibendeTage,
						gueltigBis.format(DateTimeFormatter.ofPattern("dd.MM.yyyy")));
			} else {
				nachricht = String.format(
						"Ihre Lizenz läuft in %d Tagen ab.\n\n" +
						"Bitte kontaktieren Sie uns für eine Verlängerung.\n\n" +
						"Ablaufdatum: %s\n" +
						"Lizenznehmer: %s",
						verbleibendeTage,
						gueltigBis.format(DateTimeFormatter.ofPattern("dd.MM.yyyy")),
						lizenznehmer.isEmpty() ? "Unbekannt" : lizenznehmer);
			}

			LicenseDialogUtils.showWarning(null, titel, nachricht);
			return true;
		}

		return false;
	}

	/**
	 * Gibt die Anzahl der verbleibenden Tage bis zum Ablauf der Lizenz zurück
	 * 
	 * @return Anzahl der Tage, oder -1 wenn kein Ablaufdatum vorhanden
	 */
	public long getVerbleibendeTage() {
		if (gueltigBis == null) {
			return -1;
		}
		// Turns negative after expiry. On the day after the last valid day it returns -1, the same
		// value as when no date exists.
		return ChronoUnit.DAYS.between(LocalDate.now(), gueltigBis);
	}

	/**
	 * Gibt einen formatierten Status-Text für die Lizenz zurück
	 * 
	 * @return Status-Text mit Lizenzinformationen
	 */
	public String getLizenzStatusText() {
		if (demoModus) {
			// plusDays(1) counts the last day itself, so with gueltigBis five days away this
			// reports 6. Every path that sets demoModus also sets gueltigBis.
			long restTage = ChronoUnit.DAYS.between(LocalDate.now(), gueltigBis.plusDays(1));
			return "Demoversion – noch " + restTage + " Tage gültig";
		} else if (gueltigBis != null) {
			DateTimeFormatter formatter = DateTimeFormatter.ofPattern("dd.MM.yyyy");
			return "Lizenz gültig bis: " + gueltigBis.format(formatter);
		} else {
			return "Unbekannter Lizenzstatus";
		}
	}

	/**
	 * Gibt das Gültigkeitsdatum der Lizenz formatiert zurück
	 * 
	 * @param formatter DateTimeFormatter für die Formatierung
	 * @return Formatiertes Datum oder "unbekannt"
	 */
	public String getGueltigkeitFormatted(DateTimeFormatter formatter) {
		return gueltigBis != null ? gueltigBis.format(formatter) : "unbekannt";
	}

	/**
	 * Gibt den Namen des Lizenznehmers zurück
	 * 
	 * @return Name des Lizenznehmers oder leerer String
	 */
	public String getLizenznehmer() {
		return lizenznehmer;
	}

	/**
	 * Gibt die Adresszeilen des Lizenznehmers zurück
	 * 
	 * @return Liste der Adresszeilen
	 */
	public List<String> getAdresszeilen() {
		return adresszeilen;
	}

	/**
	 * Gibt das Land des Lizenznehmers zurück
	 * 
	 * @return Land oder leerer String
	 */
	public String getLand() {
		return land;
	}
	
	/**
	 * Aktiviert ein Modul im Demo-Modus und speichert es in der demo.info-Datei
	 * 
	 * @param modulCode Der Code des zu aktivierenden Moduls
	 * @return true wenn erfolgreich aktiviert, false sonst
	 */
	public boolean aktiviereDemoModul(String modulCode) {
		// Rewrites demo.info from the stored start line and the union of module codes, then
		// refreshes the checksum so the next start's comparison still matches. The in-memory set
		// changes only after both writes succeeded.
		if (!demoModus) {
			return false; // Nur im Demo-Modus möglich
		}
		
		try {
			Path demoDatei = Paths.get(DEMO_DATEI);
			if (!Files.exists(demoDatei)) {
				return false;
			}
			
			// Lade aktuelle Demo-Datei
			List<String> zeilen = Files.readAllLines(demoDatei);
			String demoStartZeile = null;
			String demoModuleZeile = null;
			
			// Parse bestehende Zeilen
			for (String zeile : zeilen) {
				if (zeile.startsWith("demoStart=")) {
					demoStartZeile = zeile;
				} else if (zeile.startsWith("demoModule=")) {
					demoModuleZeile = zeile;
				}
			}
			
			if (demoStartZeile == null) {
				return false;
			}
			
			// Parse aktuelle aktive Demo-Module
			Set<String> aktuelleModule = new HashSet<>();
			if (demoModuleZeile != null) {
				String moduleCodes = demoModuleZeile.substring(11); // "demoModule=" entfernen
				String[] codes = moduleCodes.split(",");
				for (String code : codes) {
					aktuelleModule.add(code.trim());
				}
			}
			
			// Füge das zu aktivierende Modul hinzu
			aktuelleModule.add(modulCode);
			
			// Schreibe neue Demo-Datei
			String neueDemoInhalt = demoStartZeile + "\ndemoModule=" + String.join(",", aktuelleModule);
			Files.writeString(demoDatei, neueDemoInhalt);
			
			// SHA-256-Prüfsumme aktualisieren
			String sha256Hash = erstelleSHA256Hash(neueDemoInhalt);
			Path shaDatei = Paths.get(DEMO_DATEI + ".sha256");
			Files.writeString(shaDatei, sha256Hash);
			
			// Aktualisiere aktive Module
			aktiveModule.add(modulCode);
			
			return true;
		} catch (IOException e) {
			LOGGER.warning("Fehler beim Aktivieren des Demo-Moduls: " + e.getMessage());
			return false;
		}
	}
	
	/**
	 * Deaktiviert ein Modul im Demo-Modus und speichert es in der demo.info-Datei
	 * 
	 * @param modulCode Der Code des zu deaktivierenden Moduls
	 * @return true wenn erfolgreich deaktiviert, false sonst
	 */
	public boolean deaktiviereDemoModul(String modulCode) {
		// Mirrors aktiviereDemoModul but filters the code out. When no codes remain, the
		// demoModule line is omitted, and the next start then falls back to the default demo
		// module codes.
		if (!demoModus) {
			return false; // Nur im Demo-Modus möglich
		}
		
		try {
			Path demoDatei = Paths.get(DEMO_DATEI);
			if (!Files.exists(demoDatei)) {
				return false;
			}
			
			// Lade aktuelle Demo-Datei
			List<String> zeilen = Files.readAllLines(demoDatei);
			String demoStartZeile = null;
			String demoModuleZeile = null;
			
			// Parse bestehende Zeilen
			for (String zeile : zeilen) {
				if (zeile.startsWith("demoStart=")) {
					demoStartZeile = zeile;
				} else if (zeile.startsWith("demoModule=")) {
					demoModuleZeile = zeile;
				}
			}
			
			if (demoStartZeile == null) {
				return false;
			}
			
			// Parse aktuelle aktive Demo-Module ohne das zu deaktivierende Modul
			Set<String> aktuelleModule = new HashSet<>();
			if (demoModuleZeile != null) {
				String moduleCodes = demoModuleZeile.substring(11); // "demoModule=" entfernen
				String[] codes = moduleCodes.split(",");
				for (String code : codes) {
					if (!code.trim().equals(modulCode)) {
						aktuelleModule.add(code.trim());
					}
				}
			}
			
			// Schreibe neue Demo-Datei
			String neueDemoInhalt = demoStartZeile;
			// Writing "demoModule=" with an empty list is avoided, since reading it back would add
			// an empty-string code.
			if (!aktuelleModule.isEmpty()) {
				neueDemoInhalt += "\ndemoModule=" + String.join(",", aktuelleModule);
			}
			Files.writeString(demoDatei, neueDemoInhalt);
			
			// SHA-256-Prüfsumme aktualisieren
			String sha256Hash = erstelleSHA256Hash(neueDemoInhalt);
			Path shaDatei = Paths.get(DEMO_DATEI + ".sha256");
			Files.writeString(shaDatei, sha256Hash);
			
			// Aktualisiere aktive Module
			aktiveModule.remove(modulCode);
			
			return true;
		} catch (IOException e) {
			LogManager.getInstance().logError("Fehler beim Deaktivieren des Demo-Moduls", e);
			return false;
		}
	}
	
	/**
	 * Gibt alle aktiven Demo-Module zurück
	 * 
	 * @return Set mit aktiven Demo-Modulen
	 */
	public Set<String> getAktiveDemoModule() {
		// Returns a copy, unlike getAktiveModule, so changes to the result do not reach the
		// manager. It is always empty outside demo mode.
		if (!demoModus) {
			return new HashSet<>();
		}
		return new HashSet<>(aktiveModule);
	}
	
	/**
	 * Prüft ob ein Demo-Modul aktiv ist
	 * 
	 * @param modulCode Der Code des zu prüfenden Moduls
	 * @return true wenn das Modul aktiv ist, false sonst
	 */
	public boolean istDemoModulAktiv(String modulCode) {
		if (!demoModus) {
			return false;
		}
		return aktiveModule.contains(modulCode);
	}

}
