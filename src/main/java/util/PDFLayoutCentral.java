package util;

import core.AppBranding;
import core.Config;
import core.DBPathHelper;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDTrueTypeFont;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.encoding.GlyphList;
import org.apache.pdfbox.pdmodel.font.encoding.WinAnsiEncoding;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;

/**
 * Zentrale Layout-Unterfunktionen für alle PDF-Erzeugung.
 * DIN-5008-Briefkopf, Anschriftenfeld, Infoblock, Fußzeile sowie Report-Kopf und -Fuß.
 * Einheitliche Formatierung, Schriftarten und Umlaut-Unterstützung.
 */
public final class PDFLayoutCentral {

	private static final LogManager logger = LogManager.getInstance();

	// === Gemeinsame Konstanten (Punkt) ===
	public static final float MM_TO_PT = 72f / 25.4f;

	// === Schriftbreiten-Faktor (PDFBox: Glyphenbreiten in 1/1000 em) ===
	public static final float FONT_WIDTH_FACTOR = 1000f;

	// === DIN 5008: Abstände ===
	/** Linker Rand Brieftext / Anschriftfeld (Grundstandard) */
	public static final float DIN_MARGIN_LEFT = 70.86614f; // 25 mm: Textkorrespondenz / Anschrift
	/** Rechter Rand Inhaltsbereich */
	public static final float DIN_MARGIN_RIGHT = 56.692917f; // 20 mm
	/** Unterer Rand (Grundlinie der Fußzeile) */
	public static final float DIN_MARGIN_BOTTOM = 56.692917f; // 20 mm

	/** Linker Rand Briefkopf (Logo bzw. Absender) */
	public static final float DIN_BRIEFKOPF_LEFT = 56.692917f; // 20 mm
	
	/** Linker Rand Rücksendeangabe, Kurzanschrift, Anschriftenfeld: 25 mm (DIN 5008) */
	public static final float DIN_RUECKSENDEANGABE_LEFT = 70.86614f; // 25 mm; gleicher Beginn wie Anschriftenfeld
	/** Höhe der Rücksendevermerk-Zone in mm (unterhalb des Briefkopfbereichs) */
	public static final float DIN_RUECKSENDE_VERMERK_ZONE_MM = 17.7f;
	/** Abstand der Grundlinie der Rücksendeangabe über der Trennlinie (mm) */
	public static final float DIN_RUECKSENDEANGABE_ABSTAND_OBEN_STRICH_MM = 2.0f;
	/** Zeilenabstand Rücksendeangabe in pt */
	public static final float DIN_RUECKSENDEANGABE_ZEILENABSTAND = 8f;
	/** Linker Rand Empfänger: 25 mm (gleicher Beginn wie Rücksendeangabe/Kurzanschrift) */
	public static final float DIN_EMPFAENGER_LEFT = 70.86614f; // 25 mm
	/** Empfängeranschrift beginnt 5,5 mm unter der Trennlinie */
	public static final float DIN_EMPFAENGER_ABSTAND_UNTER_STRICH_MM = 5.5f;
	/** Infoblock erste Zeile: 5 mm unter Briefkopf. Versatz inkl. Briefform A/B */
	public static final float DIN_INFOBLOCK_OFFSET_AB_BRIEFKOPF_MM = 5f;
	/** Maximale Zeilen Anschriftenfeld */
	public static final float DIN_EMPFAENGER_MAX_ZEILEN = 6f;
	/** Breite des Anschriftenfeldes (mm) */
	public static final float DIN_ANSCHRIFT_FELD_BREITE_MM = 80f;

	/**
	 * Anschriftenblock rechts (optional, Pflege unter Sonderfunktionen): Breite wie {@link #DIN_ANSCHRIFT_FELD_BREITE_MM},
	 * nach rechts versetzt um {@link #CH_ANSCHRIFT_BLOCK_VERSATZ_RECHTS_MM}.
	 */
	public static final float CH_ANSCHRIFT_BLOCK_BREITE_MM = 80f;
	/** Horizontaler Gap zwischen linker und rechter Spalte. */
	public static final float CH_SPALT_LINKS_RECHTS_MM = 6f;
	/** Versatz des Anschriftenblocks (CH) nach rechts. */
	public static final float CH_ANSCHRIFT_BLOCK_VERSATZ_RECHTS_MM = 10f;
	
	// === Briefkopf ===
	/** Infoblock-Linksrand (Produktionsnr, Datum, …): 125 mm ab Papierrand */
	public static final float DIN_INFOBLOCK_LEFT = 354.33072f; // 125 mm
	/** Logo/Briefkopf maximale Breite: 105 mm */
	public static final float DIN_LOGO_MAX_WIDTH_PT = 297.63782f; // 105 mm
	/** Absender-Text 8 mm unter Papieroberkante */
	public static final float DIN_ABSENDER_TEXT_TOP_OFFSET_PT = 8f * MM_TO_PT;
	/** Linienstärke für Trennlinien */
	public static final float DIN_LINE_WIDTH = 0.5f;

	// === Tabellen (DIN: strukturierte Darstellung) ===

	/** Tabellenrahmen außen: dick */
	public static final float DIN_TABLE_BORDER_THICK = 0.8f;
	/** Tabellenlinien innen: dünn */
	public static final float DIN_TABLE_BORDER_THIN = 0.3f;

	// === Einheitliche Schriftgrößen (Lesbarkeit) ===
	public static final float DIN_FONT_SIZE_ABSENDER = 7f;         // Absender im Briefkopf
	public static final float DIN_FONT_SIZE_RUECKSENDEANGABE = 8f; // Kurzanschrift, Rücksendeangabe
	public static final float DIN_FONT_SIZE_SMALL = 8f;             // Kleine Schrift
	public static final float DIN_FONT_SIZE_NORMAL = 10f;           // Brieftext
	public static final float DIN_FONT_SIZE_TITLE = 16f;            // Überschriften

	/** Zeilenabstand (pt) */
	public static final float DIN_LINE_SPACING = 12f;

	/** Zellpolsterung (pt) für Tabellen */
	public static final float DIN_CELL_PAD = 4f;

	// === Anschriftenfeld-Position (DIN 5008) ===

	/** Höhe des Anschriftenfeldes in mm */
	public static final float DIN_ANSCHRIFTFELD_HOEHE_MM = 45f;
	
	/** Abstand der Trennlinie unter dem Briefkopf vom Ende des Anschriftenfeldes (mm) */
	public static final float DIN_ABSTAND_ANSCHRIFT_TRENNLINIE_MM = 8.46f;
	
	/** Abstand des Brieftextes unter der Trennlinie unter dem Briefkopf (mm) */
	public static final float DIN_FLIESSTEXT_UNTER_KOPFLINIE_MM = 8.5f;

	/**
	 * Tabellen-Unterkante (Trennlinie Tabellenkopf): Breite wie Infoblock/rechter Rand, nicht wie Brieftext fließend.
	 */
	public static final float DIN_TABLE_MIN_Y = 116.69292f;
	
	// === Konstanten für Report-Layout ===
	public static final float REPORT_MARGIN_LEFT = 50f;   // Allgemeiner Rand für Reports
	public static final float REPORT_MARGIN_RIGHT = 50f;  // Allgemeiner Rand für Reports
	public static final float REPORT_MARGIN_TOP = 30f;    // Oberer Rand für Reports
	public static final float REPORT_MARGIN_BOTTOM = 50f; // Unterer Rand für Reports
	public static final float REPORT_CONTENT_START_Y = 140f; // Standard-Ausgangsposition
	public static final float REPORT_LINE_WIDTH = 0.5f;   // Linienstärke Trennlinien
	
	// === Konstanten für Schrift-Layout ===
	public static final float REPORT_FONT_SIZE_SMALL = 8f;          // Kleine Schrift
	public static final float REPORT_FONT_SIZE_MEDIUM = 12f;        // Normale Schrift
	public static final float REPORT_FONT_SIZE_TITLE = 18f;         // Überschriften
	public static final float REPORT_LINE_SPACING = 14f;            // Standard-Zeilenabstand
	public static final float REPORT_LINE_SPACING_XXLARGE = 25f;    // Sehr großer Zeilenabstand
	public static final float REPORT_SPACING_TITLE = 22f;           // Abstand nach dem Report-Titel
	
	// === Konstanten für Tabellen-Formatierung ===
	public static final float REPORT_TABLE_CELL_PAD_TOP = 4f;       // Padding oben für Tabellenzellen
	public static final float REPORT_TABLE_CELL_PAD_BOTTOM = 4f;    // Padding unten für Tabellenzellen
	public static final float REPORT_TABLE_CELL_PAD_LEFT = 5f;      // Padding links für Tabellenzellen
	public static final float REPORT_TABLE_CELL_PAD_RIGHT = 5f;     // Padding rechts für Tabellenzellen
	public static final float REPORT_TABLE_BORDER_THICK = 0.8f;     // Starke Rahmenlinien (außen)
	/** Vertikale Linien zwischen Spalten: dünn */
	public static final float REPORT_TABLE_BORDER_THIN = 0.3f;      // Schwache Rahmenlinien (innen)
	public static final float REPORT_TABLE_HEADER_BG = 0.9f;        // Header-Hintergrund (hellgrau RGB)
	public static final float REPORT_TABLE_ALT_ROW_BG = 0.97f;      // Alternierende Zeilen-Hintergrundfarbe
	public static final float REPORT_TABLE_SECTION_BG = 0.93f;      // Hintergrund für Sections in Tabellen
	public static final float REPORT_TABLE_LINE_SPACING = 11f;      // Zeilenabstand in Tabellen
	/** ISO-Code des Heimatlands: für dieses Land wird kein Ländername in die Anschrift gedruckt */
	public static final String HEIMATLAND_ISO = "CH";
	/** Versatz vom Seiten-Oben bis zum Start der Inhaltsblöcke (pt) */
	public static final float REPORT_CONTENT_START_OFFSET = 140f;
	/** Kompaktere Startposition für den Inhalt. */
	public static final float REPORT_CONTENT_START_Y_COMPACT = 88f;

	/**
	 * Anschriftenfeld-Variante (pdf.brief.adressLayout): DIN (Anschrift am linken Rand) oder Schweiz (Anschrift rechts).
	 */
	public enum BriefAdressLayout {
		/** DIN 5008: Anschriftenfeld am linken Rand */
		DIN_LINKS,
		/** Schweiz: Rücksendeangabe und Anschriftenfeld rechts, Infoblock links */
		CH_RECHTS;

		/** Liest {@code pdf.brief.adressLayout} aus {@link Config}; Standard {@link #DIN_LINKS}. */
		public static BriefAdressLayout fromConfig() {
			return fromConfigString(Config.get("pdf.brief.adressLayout", "din_links"));
		}

		/**
		 * Trimmed and case-insensitive. Any unknown value, including an empty string, gives
		 * DIN_LINKS.
		 */
		public static BriefAdressLayout fromConfigString(String s) {
			if (s == null) {
				return DIN_LINKS;
			}
			String t = s.trim().toLowerCase();
			if ("ch_rechts".equals(t) || "schweiz".equals(t) || "rechts".equals(t)) {
				return CH_RECHTS;
			}
			return DIN_LINKS;
		}
	}

	/**
	 * Briefform (pdf.brief.form): Form A (Briefkopfbereich 27 mm ab Oberkante) oder Form B (45 mm).
	 */
	public enum BriefForm {
		/** Form A: Briefkopf bis 27 mm ab Oberkante. */
		FORM_A(27f),
		/** Form B: Briefkopf bis 45 mm ab Oberkante. */
		FORM_B(45f);

		private final float briefkopfHoeheMm;

		BriefForm(float briefkopfHoeheMm) {
			this.briefkopfHoeheMm = briefkopfHoeheMm;
		}

		/** Höhe des Briefkopfbereichs in mm ab Oberkante. */
		public float briefkopfHoeheMm() {
			return briefkopfHoeheMm;
		}

		/** Liest {@code pdf.brief.form} aus {@link Config}; Standard {@link #FORM_A}. */
		public static BriefForm fromConfig() {
			return fromConfigString(Config.get("pdf.brief.form", "a"));
		}

		/**
		 * Accepts "b", "form_b" and "formb" in any case. Everything else, including null, gives
		 * FORM_A.
		 */
		public static BriefForm fromConfigString(String s) {
			if (s == null) {
				return FORM_A;
			}
			String t = s.trim().toLowerCase();
			if ("b".equals(t) || "form_b".equals(t) || "formb".equals(t)) {
				return FORM_B;
			}
			return FORM_A;
		}
	}

	/**
	 * Linker Rand des rechtsbündigen Anschriftenblocks in pt (von links):
	 * rechter Rand minus Blockbreite, um {@link #CH_ANSCHRIFT_BLOCK_VERSATZ_RECHTS_MM} nach rechts versetzt.
	 */
	public static float chAnschriftBlockLinksRandPt(float pageWidth) {
		// On A4 (595.28 pt wide) this gives 595.28 − 56.69 − 226.77 + 28.35 = 340.16 pt, about 120
		// mm from the left edge.
		return pageWidth
				- DIN_MARGIN_RIGHT - CH_ANSCHRIFT_BLOCK_BREITE_MM * MM_TO_PT
				+ CH_ANSCHRIFT_BLOCK_VERSATZ_RECHTS_MM * MM_TO_PT;
	}

	/** Breite des rechtsbündigen Anschriftenblocks: von {@link #chAnschriftBlockLinksRandPt} bis rechter Innenrand. */
	public static float chAnschriftBlockBreitePt(float pageWidth) {
		// The block keeps the same right edge while its left edge is shifted right by the offset.
		// Its width is therefore 80 − 10 = 70 mm (198.43 pt), not CH_ANSCHRIFT_BLOCK_BREITE_MM.
		return pageWidth - DIN_MARGIN_RIGHT - chAnschriftBlockLinksRandPt(pageWidth);
	}

	/** Höhe des Briefkopfbereichs (pt) ab Oberkante für die gewählte Briefform. */
	public static float dinBriefkopfHoehePt(BriefForm form) {
		return form.briefkopfHoeheMm() * MM_TO_PT;
	}

	/** Unterkante der Rücksendeangabe (mm ab Oberkante): Briefform + {@link #DIN_RUECKSENDE_VERMERK_ZONE_MM}. */
	public static float dinRuecksendeangabeUnterkanteMm(BriefForm form) {
		return form.briefkopfHoeheMm() + DIN_RUECKSENDE_VERMERK_ZONE_MM;
	}

	/** Oberkante Empfängeranschrift (pt ab Oberkante), mit Form A/B verschoben. */
	public static float dinEmpfaengerTopFromPageTopPt(BriefForm form) {
		// Form A: 27 + 17.7 + 5.5 = 50.2 mm (142.3 pt) from the top. Form B: 68.2 mm.
		return (dinRuecksendeangabeUnterkanteMm(form) + DIN_EMPFAENGER_ABSTAND_UNTER_STRICH_MM) * MM_TO_PT;
	}

	/** Erste Infoblock-Zeile unterhalb des Briefkopfbereichs (mm ab Oberkante). */
	public static float dinInfoblockErsteZeileVonObenMm(BriefForm form) {
		// Form A: 32 mm from the top. Form B: 50 mm.
		return form.briefkopfHoeheMm() + DIN_INFOBLOCK_OFFSET_AB_BRIEFKOPF_MM;
	}

	/** Erste Infoblock-Zeile (pt ab Oberkante). */
	public static float dinInfoblockTopFromPageTopPt(BriefForm form) {
		return dinInfoblockErsteZeileVonObenMm(form) * MM_TO_PT;
	}

	/** Unterkante Anschriftenfeld (mm ab Oberkante). */
	public static float dinAnschriftfeldEndeMm(BriefForm form) {
		return form.briefkopfHoeheMm() + DIN_ANSCHRIFTFELD_HOEHE_MM;
	}

	/** Abstand der Trennlinie unter dem Briefkopf von der Oberkante (pt). */
	public static float dinBriefkopfEndeOffsetPt(BriefForm form) {
		// Form A: 27 + 45 + 8.46 = 80.46 mm (228.07 pt). Form B: 98.46 mm.
		return (dinAnschriftfeldEndeMm(form) + DIN_ABSTAND_ANSCHRIFT_TRENNLINIE_MM) * MM_TO_PT;
	}

	/** Gibt nur sicher darstellbare Zeichen für PDFBox-Standardschrift zurück. */
	public static String filterUnicode(String text) {
		// Null becomes "", so every caller can test isEmpty() afterwards. Characters not listed
		// are passed through unchanged if the fonts' encoding (WinAnsi) has them or they are line
		// breaks or tabs, otherwise they become "?", because showText cannot encode them.
		if (text == null) return "";
		StringBuilder result = new StringBuilder();
		for (char c : text.toCharArray()) {
			// Unicode-Zeichen, die zu ? werden, durch ASCII-Äquivalente ersetzen
			if (c == '\u20AC' || c == '\u20AC') {
				result.append("EUR");
			} else if (c == '\u2713' || c == '\u2714' || c == '\u2713' || c == '\u2714') {
				result.append("[OK]");
			} else if (c == '\u2717' || c == '\u2718' || c == '\u2717' || c == '\u2718') {
				result.append("[X]");
			} else if (c == '\u2610' || c == '\u2610') {
				result.append("[ ]");
			} else if (c == '\u2611' || c == '\u2612' || c == '\u2611' || c == '\u2612') {
				result.append("[X]");
			} else if (c == '\u2192' || c == '\u2192') {
				result.append("->");
			} else if (c == '\u2190' || c == '\u2190') {
				result.append("<-");
			} else if (c == '\n' || c == '\r' || c == '\t'
					|| WinAnsiEncoding.INSTANCE.contains(GlyphList.getAdobeGlyphList().codePointToName(c))) {
				// Zeilenumbrüche und Tabulatoren bleiben für das Umbrechen erhalten
				result.append(c);
			} else {
				// Nicht kodierbare Zeichen durch "?" ersetzen
				result.append("?");
			}
		}
		return result.toString();
	}

	/** Zeichnet Text an Position (x,y). */
	public static void drawText(PDPageContentStream cs, String text, float x, float y,
			PDFont font, PDFont boldFont) throws IOException {
		// drawText never sets a font or size; it draws with whatever the caller last passed to
		// setFont. The font parameters are not used here.
		String filtered = filterUnicode(text);
		if (filtered.isEmpty()) return;
		cs.beginText();
		cs.newLineAtOffset(x, y);
		cs.showText(filtered);
		cs.endText();
	}

	/**
	 * Zeichnet rechtsbündigen Text. rightX = X-Koordinate des rechten Endes.
	 */
	public static void drawTextRight(PDPageContentStream cs, String text, float rightX, float y,
			PDFont font, float fontSize) throws IOException {
		String filtered = filterUnicode(text);
		if (filtered.isEmpty()) return;
		// PDFBox widths are in 1/1000 em. A string of 2500 units at 8 pt is 2500/1000 × 8 = 20 pt
		// wide, and it is drawn from rightX − 20.
		float w = (font.getStringWidth(filtered) / FONT_WIDTH_FACTOR) * fontSize;
		cs.beginText();
		cs.newLineAtOffset(rightX - w, y);
		cs.showText(filtered);
		cs.endText();
	}

	/** Teilt Text in Zeilen, die in maxWidth passen. */
	public static List<String> wrapText(String text, PDFont font, float fontSize, float maxWidthPt)
			throws IOException {
		List<String> lines = new ArrayList<>();
		if (text == null || text.isEmpty()) return lines;
		String filtered = filterUnicode(text);
		if (filtered.isEmpty()) return lines;
		// Words are never split. A single word wider than maxWidthPt ends up alone on an over-wide
		// line.
		String[] words = filtered.split("\\s+");
		if (words.length == 0) return lines;

		StringBuilder line = new StringBuilder(words[0]);
		float lineWidth = (font.getStringWidth(words[0]) / FONT_WIDTH_FACTOR) * fontSize;

		for (int i = 1; i < words.length; i++) {
			float wordWidth = (font.getStringWidth(" " + words[i]) / FONT_WIDTH_FACTOR) * fontSize;
			if (lineWidth + wordWidth <= maxWidthPt) {
				line.append(" ").append(words[i]);
				lineWidth += wordWidth;
			} else {
				// Text that starts with whitespace produces an empty first token. This length
				// check keeps it from becoming an empty output line.
				if (line.length() > 0) lines.add(line.toString());
				line = new StringBuilder(words[i]);
				lineWidth = (font.getStringWidth(words[i]) / FONT_WIDTH_FACTOR) * fontSize;
			}
		}
		if (line.length() > 0) lines.add(line.toString());
		return lines;
	}

	/** Textbreite (pt) nach {@link #filterUnicode}; 0 bei leerem Text. */
	private static float measureFilteredTextWidthPt(String text, PDFont font, float fontSize) throws IOException {
		if (text == null || text.isEmpty()) {
			return 0f;
		}
		String filtered = filterUnicode(text);
		if (filtered.isEmpty()) {
			return 0f;
		}
		return (font.getStringWidth(filtered) / FONT_WIDTH_FACTOR) * fontSize;
	}

	/**
	 * Bis zu zwei Zeilen für den Anschriftenblock: zuerst Firma+Zusatz kombiniert,
	 * danach Firma und Zusatz jeweils auf eigener Zeile, wenn die Kombination breiter als der Block ist.
	 *
	 * @param zeilen         Anschrift (wird angehängt)
	 * @param organisationsnameTrim   Firmenname (getrimmt)
	 * @param organisationszusatzTrim Zusatz (getrimmt)
	 * @param fallback       Ersatzstring wenn Firma/Zusatz leer sind (z. B. fallbackDisplayName)
	 */
	private static void appendFirmaNameUndZusatzAlsEmpfaengerZeilen(List<String> zeilen,
			String organisationsnameTrim, String organisationszusatzTrim, String fallback) {
		String fn = organisationsnameTrim != null ? organisationsnameTrim : "";
		String fz = organisationszusatzTrim != null ? organisationszusatzTrim : "";
		String fb = fallback != null ? fallback : "";
		// Always measured against the 80 mm field width in Helvetica 10 pt, whatever font later
		// draws the line. In the right-hand layout the block is only 70 mm, so a line that passes
		// here can still be wrapped when drawn.
		float maxBreitePt = DIN_ANSCHRIFT_FELD_BREITE_MM * MM_TO_PT;
		float schriftgroesse = DIN_FONT_SIZE_NORMAL;
		try {
			PDFont messFont = PDType1Font.HELVETICA;
			if (fz.isEmpty()) {
				String zeile = fn.isEmpty() ? fb : fn;
				if (!zeile.isEmpty()) {
					zeilen.add(zeile);
				}
				return;
			}
			// Reached only with a non-empty Zusatz. If the combined string is empty, the fallback
			// name is used.
			String kombiniert = KundeDisplayStrings.formatOrganisationMitZusatz(fn, fz);
			if (kombiniert.isEmpty()) {
				if (!fb.isEmpty()) {
					zeilen.add(fb);
				}
				return;
			}
			if (measureFilteredTextWidthPt(kombiniert, messFont, schriftgroesse) <= maxBreitePt) {
				zeilen.add(kombiniert);
			} else {
				if (!fn.isEmpty()) {
					zeilen.add(fn);
				}
				// When the combination is too wide, Firma and Zusatz each get their own line. A
				// missing Firma leaves the Zusatz alone.
				zeilen.add(fz);
			}
		} catch (IOException e) {
			String kundeName = KundeDisplayStrings.formatOrganisationMitZusatz(fn, fz);
			if (kundeName.isEmpty()) {
				kundeName = fb;
			}
			if (!kundeName.isEmpty()) {
				zeilen.add(kundeName);
			}
		}
	}

	/** Lädt TrueType-Font (Arial) für Umlaute, mit Fallback auf Helvetica. */
	public static PDFont loadFont(PDDocument document, boolean bold) throws IOException {
		try {
			String[] paths = {
				System.getProperty("java.home") + "/lib/fonts/arial.ttf",
				"C:/Windows/Fonts/arial.ttf",
				"/usr/share/fonts/truetype/arial.ttf"
			};
			for (String p : paths) {
				File f = new File(p);
				if (f.exists()) {
					// The first path that exists wins, even for bold. The later paths are not
					// tried once a regular file is found.
					PDFont base = PDTrueTypeFont.load(document, f, WinAnsiEncoding.INSTANCE);
					if (!bold) return base;
					String dir = f.getParent();
					String name = f.getName().toLowerCase();
					String[] boldNames = {
						name.replace(".ttf", "bd.ttf"),
						name.replace(".ttf", "bold.ttf"),
						name.replace("arial.ttf", "arialbd.ttf")
					};
					// Bold variants are looked up only in the directory of the regular font that
					// was found, e.g. arialbd.ttf next to arial.ttf.
					for (String bn : boldNames) {
						File bf = new File(dir, bn);
						if (bf.exists()) {
							return PDTrueTypeFont.load(document, bf, WinAnsiEncoding.INSTANCE);
						}
					}
					// A TrueType regular font can pair with a Helvetica bold here, so regular and
					// bold may come from different font families.
					return PDType1Font.HELVETICA_BOLD; // Fallback: Helvetica Bold für Bold
				}
			}
		} catch (Exception e) {
			// Load errors are logged only, and the Standard-14 fallback below is used instead.
			logger.logWarning("TrueType-Font nicht geladen: " + e.getMessage());
		}
		return bold ? PDType1Font.HELVETICA_BOLD : PDType1Font.HELVETICA;
	}

	/** Lädt optionales Kundenlogo (Dateiname aus ui.logo.customer.path, gesucht in rsc unter dem Basisverzeichnis). */
	public static PDImageXObject loadLogoImage(PDDocument document) {
		String path = Config.get("ui.logo.customer.path", "");
		if (path == null || path.trim().isEmpty()) return null;  // Kein Logo konfiguriert
		// Normalize path: backslash → forward slash
		path = path.trim().replace('\\', '/');
		// Cidaris-Standardlogos (PNG/SVG) nicht verwenden → kein Logo
		if (path.endsWith("Cidaris_logo.png") || path.toLowerCase(java.util.Locale.ROOT).endsWith("cidaris.svg") || path.toLowerCase(java.util.Locale.ROOT).endsWith("cidaris_logo.svg")) return null;
		// Only the file name is kept. Any directory in the configured path is ignored, and the
		// file is always resolved under rsc in the base path.
		String fileName = path.contains("/") ? path.substring(path.lastIndexOf('/') + 1) : path;
		File logoFile = new File(DBPathHelper.getBasePath(), "rsc" + File.separator + fileName);
		// A missing or unreadable file, an empty file or any decode error all give null rather
		// than an exception.
		if (!logoFile.exists() || !logoFile.canRead()) return null;
		try {
			byte[] bytes = Files.readAllBytes(logoFile.toPath());
			if (bytes.length <= 0) return null;
			// The extension is only a type hint for createFromByteArray. A name without a dot is
			// treated as ".png".
			String ext = fileName.toLowerCase().contains(".") ? fileName.substring(fileName.lastIndexOf('.')).toLowerCase() : ".png";
			return PDImageXObject.createFromByteArray(document, bytes, "logo" + ext);
		} catch (Exception e) {
			logger.logDebug("Logo nicht ladbar: " + e.getMessage());
			return null;
		}
	}

	/** Baut eine einzeilige Adresse (Straße Nr, Land-PLZ Ort, ggf. Land). */
	public static String buildAdresseZeile(String strasse, String nr, String plz, String ort, String land) {
		StringBuilder sb = new StringBuilder();
		if (strasse != null && !strasse.isEmpty()) {
			sb.append(strasse.trim());
			// A house number without a street is dropped.
			if (nr != null && !nr.isEmpty()) sb.append(" ").append(nr.trim());
		}
		if (plz != null && !plz.isEmpty() || ort != null && !ort.isEmpty()) {
			if (sb.length() > 0) sb.append(", ");
			if (plz != null && !plz.isEmpty()) {
				// The prefix is added only with a PLZ. For example, with a mapping to CH:
				// "Hauptstr 5, CH-8000 Zürich".
				String landCode = (land != null && !land.isEmpty()) ? Config.getCountryCode(land.trim()).trim() : "";
				if (!landCode.isEmpty()) sb.append(landCode).append("-");
				sb.append(plz.trim());
			}
			if (plz != null && !plz.isEmpty() && ort != null && !ort.isEmpty()) sb.append(" ");
			if (ort != null && !ort.isEmpty()) sb.append(ort.trim());
		}
		// Land nur anhängen, wenn kein Land-Prefix in plz/ort vorhanden (Fallback)
		if (land != null && !land.isEmpty() && (plz == null || plz.isEmpty() || Config.getCountryCode(land.trim()).isEmpty())) {
			if (sb.length() > 0) sb.append(", ");
			sb.append(land.trim());
		}
		return sb.toString();
	}

	/** Baut Bankzeile im DIN-5008-Stil (IBAN | BIC | Bank). */
	public static String buildBankZeile(String iban, String bic, String bankname) {
		StringBuilder sb = new StringBuilder();
		// Spaces are removed from IBAN and BIC. Present parts are joined with "  |  ", e.g. "IBAN
		// X  |  BIC Y  |  Bank".
		if (iban != null && !iban.isEmpty()) sb.append("IBAN ").append(iban.replace(" ", "").trim());
		if (bic != null && !bic.isEmpty()) {
			if (sb.length() > 0) sb.append("  |  ");
			sb.append("BIC ").append(bic.replace(" ", "").trim());
		}
		if (bankname != null && !bankname.isEmpty()) {
			if (sb.length() > 0) sb.append("  |  ");
			sb.append(bankname.trim());
		}
		return sb.toString();
	}

	/**
	 * ("", "12") and ("postfach", "12") give "Postfach 12". ("PF", "12") gives "PF 12".
	 * ("Postfach", "") gives "Postfach", and two empty values give "".
	 */
	private static String formatPostfachZeile(String postfach, String postfachnummer) {
		String p = postfach != null ? postfach.trim() : "";
		String n = postfachnummer != null ? postfachnummer.trim() : "";
		if (p.isEmpty() && n.isEmpty()) {
			return "";
		}
		if (!n.isEmpty()) {
			if (p.isEmpty() || p.equalsIgnoreCase("postfach")) {
				return "Postfach " + n;
			}
			return p + " " + n;
		}
		return p.isEmpty() ? "Postfach" : p;
	}

	/**
	 * Letzte Adresszeilen: bei Ausland PLZ/Ort plus englischer Ländername in Versalien;
	 * bei Inland Zeile aus {@link Config#formatPlzOrtLineWithCountryPrefix}.
	 */
	public static java.util.List<String> baueLetzteAdresszeilenMitLand(String plzOrt, String land) {
		java.util.List<String> out = new java.util.ArrayList<>();
		String p = plzOrt != null ? plzOrt.trim() : "";
		String iso = resolveLandIso(land);
		// Unknown or empty country counts as domestic. Only a resolved code other than
		// HEIMATLAND_ISO prints a country line.
		boolean ausland = !iso.isEmpty() && !iso.equalsIgnoreCase(HEIMATLAND_ISO);
		if (ausland) {
			if (!p.isEmpty()) {
				out.add(p);
			}
			String laenderName = laendernameFuerDruck(iso);
			if (!laenderName.isEmpty()) {
				out.add(laenderName);
			}
			return out;
		}
		// The empty second argument leaves the prefix decision to Config, which gets the raw land
		// value.
		String inland = Config.formatPlzOrtLineWithCountryPrefix(p, "", land);
		if (inland != null && !inland.trim().isEmpty()) {
			out.add(inland.trim());
		} else if (!p.isEmpty()) {
			out.add(p);
		}
		return out;
	}

	/** Normalisiert Land (ISO-Code oder Name) auf ISO-Code, oder leer wenn unbekannt. */
	private static String resolveLandIso(String land) {
		String raw = land != null ? land.trim() : "";
		if (raw.isEmpty()) {
			return "";
		}
		String resolved = Config.getCountryCode(raw);
		resolved = resolved != null ? resolved.trim() : "";
		// Prefers Config's mapping if it yields two letters. Otherwise a raw two-letter input is
		// used. A name that Config cannot map returns "", and the address is then treated as
		// domestic.
		if (resolved.length() == 2 && resolved.matches("[A-Za-z]{2}")) {
			return resolved.toUpperCase(java.util.Locale.ROOT);
		}
		if (raw.length() == 2 && raw.matches("[A-Za-z]{2}")) {
			return raw.toUpperCase(java.util.Locale.ROOT);
		}
		return "";
	}

	private static String laendernameFuerDruck(String iso) {
		if (iso == null || iso.isEmpty()) {
			return "";
		}
		// English display name in capitals, e.g. "DE" becomes "GERMANY". A code with no known name
		// is printed as the code itself.
		String name = java.util.Locale.of("", iso).getDisplayCountry(java.util.Locale.ENGLISH);
		if (name != null && !name.isEmpty() && !name.equalsIgnoreCase(iso)) {
			return name.toUpperCase(java.util.Locale.ENGLISH);
		}
		return iso;
	}

	/** Baut Adressblock für Anschriftenfeld (Name, dann Straße, PLZ Ort). strasse/adresszusatz/postfach getrennt (wie UI). */
	public static List<String> baueAdresseZeilen(String name, String strasse, String adresszusatz,
			String postfach, String postfachnummer, String plz, String ort) {
		List<String> zeilen = new ArrayList<>();
		if (name != null && !name.trim().isEmpty()) zeilen.add(name.trim());
		String adresszusatzTrim = adresszusatz != null ? adresszusatz.trim() : "";
		boolean hatStrasse = strasse != null && !strasse.trim().isEmpty();
		// A Postfach number alone is ignored here; the Postfach line needs a non-empty postfach.
		String pf = (postfach != null && !postfach.trim().isEmpty()) ? formatPostfachZeile(postfach, postfachnummer) : "";
		if (hatStrasse) {
			String strZeile = strasse.trim();
			if (!adresszusatzTrim.isEmpty()) strZeile += ", " + adresszusatzTrim;
			zeilen.add(strZeile);
			if (!pf.isEmpty()) zeilen.add(pf);
		} else if (!pf.isEmpty()) {
			// Without a street, the Adresszusatz is attached to the Postfach line instead.
			if (!adresszusatzTrim.isEmpty()) pf += ", " + adresszusatzTrim;
			zeilen.add(pf);
		} else if (!adresszusatzTrim.isEmpty()) {
			zeilen.add(adresszusatzTrim);
		}
		if (plz != null && !plz.isEmpty() || ort != null && !ort.isEmpty()) {
			// PLZ and Ort are used untrimmed here, unlike in the Lieferschein variant.
			zeilen.add((plz != null ? plz : "") + ((plz != null && !plz.isEmpty() && ort != null && !ort.isEmpty()) ? " " : "") + (ort != null ? ort : ""));
		}
		return zeilen;
	}

	private static void appendAdressUndPlzZeilen(List<String> zeilen, String strasseTrim, String postfachTrim,
			String postfachnrTrim, String adresszusatzTrim, String plzTrim, String ortTrim) {
		String strasseZeile = "";
		if (!strasseTrim.isEmpty()) {
			strasseZeile = adresszusatzTrim.isEmpty() ? strasseTrim : strasseTrim + ", " + adresszusatzTrim;
		}
		String postfachZeile = "";
		if (!postfachTrim.isEmpty()) {
			postfachZeile = formatPostfachZeile(postfachTrim, postfachnrTrim);
		}
		// Without a street, the Zusatz joins the Postfach line. If there is no Postfach either, it
		// takes the street's place.
		if (strasseZeile.isEmpty() && !adresszusatzTrim.isEmpty()) {
			if (!postfachZeile.isEmpty()) {
				postfachZeile += ", " + adresszusatzTrim;
			} else {
				strasseZeile = adresszusatzTrim;
			}
		}
		String plzOrtZeile = (plzTrim.isEmpty() && ortTrim.isEmpty()) ? "" : (plzTrim + " " + ortTrim).trim();
		int budget = (int) DIN_EMPFAENGER_MAX_ZEILEN;
		boolean beide = !strasseZeile.isEmpty() && !postfachZeile.isEmpty();
		if (beide) {
			// Straße nur, wenn sie neben Postfach und PLZ/Ort noch ins Zeilenbudget passt
			int benoetigtOhneStrasse = zeilen.size() + 1 + (plzOrtZeile.isEmpty() ? 0 : 1);
			if (benoetigtOhneStrasse < budget) {
				zeilen.add(strasseZeile);
			}
			zeilen.add(postfachZeile);
		} else if (!postfachZeile.isEmpty()) {
			zeilen.add(postfachZeile);
		} else if (!strasseZeile.isEmpty()) {
			zeilen.add(strasseZeile);
		}
		if (!plzOrtZeile.isEmpty()) {
			zeilen.add(plzOrtZeile);
		}
	}

	/**
	 * Anschriftenblock wie Lieferschein:
	 * bei Organisation – Firma und Zusatz (bei Überbreite Zusatz auf eigener Zeile),
	 * optional Zusatz2, Person als Anrede+Name;
	 * bei privat – Anrede, Kundenname, dann Adresse, Postfach, PLZ Ort.
	 */
	public static List<String> baueAdresseZeilenWieLieferschein(boolean istOrganisation, String anrede,
			String organisationsname, String organisationszusatz, String organisationszusatz2,
			String vorname, String nachname,
			String strasse, String adresszusatz, String postfach, String postfachnummer,
			String plz, String ort, String fallbackDisplayName) {
		List<String> zeilen = new ArrayList<>();
		String anredeTrim = anrede != null ? anrede.trim() : "";
		String organisationsnameTrim = organisationsname != null ? organisationsname.trim() : "";
		String organisationszusatzTrim = organisationszusatz != null ? organisationszusatz.trim() : "";
		String organisationszusatz2Trim = organisationszusatz2 != null ? organisationszusatz2.trim() : "";
		String vTrim = vorname != null ? vorname.trim() : "";
		String nTrim = nachname != null ? nachname.trim() : "";
		String name = (vTrim + " " + nTrim).trim();
		String strasseTrim = strasse != null ? strasse.trim() : "";
		String adresszusatzTrim = adresszusatz != null ? adresszusatz.trim() : "";
		String postfachTrim = postfach != null ? postfach.trim() : "";
		String postfachnrTrim = postfachnummer != null ? postfachnummer.trim() : "";
		String plzTrim = plz != null ? plz.trim() : "";
		String ortTrim = ort != null ? ort.trim() : "";
		String fallback = fallbackDisplayName != null ? fallbackDisplayName.trim() : "";

		if (istOrganisation) {
			appendFirmaNameUndZusatzAlsEmpfaengerZeilen(zeilen, organisationsnameTrim, organisationszusatzTrim, fallback);
			if (!organisationszusatz2Trim.isEmpty()) {
				zeilen.add(organisationszusatz2Trim);
			}
			if (!name.isEmpty()) {
				// For organisations the contact person is one line, e.g. "Herr Max Muster".
				String ansprechperson = (anredeTrim + " " + name).trim();
				if (!ansprechperson.isEmpty()) {
					zeilen.add(ansprechperson);
				}
			}
		} else {
			// For private recipients the Anrede gets its own line, but only when a name follows
			// it.
			if (!name.isEmpty() && !anredeTrim.isEmpty()) {
				zeilen.add(anredeTrim);
			}
			String kundeName = name;
			if (kundeName.isEmpty()) {
				kundeName = fallback;
			}
			if (!kundeName.isEmpty()) {
				zeilen.add(kundeName);
			}
		}
		appendAdressUndPlzZeilen(zeilen, strasseTrim, postfachTrim, postfachnrTrim, adresszusatzTrim,
				plzTrim, ortTrim);
		// Bei zu vielen Zeilen: die ersten Zeilen behalten, letzte Zeile (PLZ Ort) immer anhängen
		final int maxAdressZeilen = 6;
		// Keeps the first five lines and the last line (normally PLZ Ort) and drops the rest. For
		// 8 lines the result is lines 0–4 plus line 7.
		if (zeilen.size() > maxAdressZeilen) {
			List<String> gekuerzt = new ArrayList<>(zeilen.subList(0, maxAdressZeilen - 1));
			gekuerzt.add(zeilen.get(zeilen.size() - 1));
			zeilen = gekuerzt;
		}
		return zeilen;
	}

	/**
	 * Zeichnet den Briefkopf: Kundenlogo oben links (skaliert auf maximale Breite und Briefkopfhöhe),
	 * ohne Logo stattdessen Absendername und -adresse.
	 */
    public static void drawDIN5008Briefkopf(PDPageContentStream cs, float pageHeight, float pageWidth,
			PDImageXObject logoImage, java.util.Map<String, String> eigenbetrieb,
			PDFont font, PDFont boldFont, BriefForm form) throws IOException {

		if (logoImage != null) {
			float logoW = logoImage.getWidth();
			float logoH = logoImage.getHeight();
			// Takes the smaller of the two scale factors so the logo fits both the 105 mm width
			// and the Briefform height. Image pixels are treated as points. For example, a 600×200
			// logo on Form A gives min(297.64/600, 76.54/200) = 0.383, so it is drawn at 229.6 ×
			// 76.5 pt.
			float scale = Math.min(DIN_LOGO_MAX_WIDTH_PT / logoW, dinBriefkopfHoehePt(form) / logoH);
			float drawW = logoW * scale;
			float drawH = logoH * scale;
			// The logo is top-aligned to the paper edge with no top margin. Its bottom edge moves
			// with the scaled height.
			float logoY = pageHeight - drawH;
			cs.drawImage(logoImage, DIN_BRIEFKOPF_LEFT, logoY, drawW, drawH);
		} else {
			float yAbsender = pageHeight - DIN_ABSENDER_TEXT_TOP_OFFSET_PT;
			String absenderName = eigenbetrieb != null ? eigenbetrieb.getOrDefault("Name", "Cidaris") : "Cidaris";
			StringBuilder adresseBuilder = new StringBuilder();
			if (eigenbetrieb != null) {
				String str = eigenbetrieb.getOrDefault("Strasse", "");
				String nr = eigenbetrieb.getOrDefault("Hausnummer", "");
				if (!str.isEmpty()) {
					adresseBuilder.append(str);
					if (!nr.isEmpty()) adresseBuilder.append(" ").append(nr);
				}
				String plz = eigenbetrieb.getOrDefault("PLZ", "");
				String ort = eigenbetrieb.getOrDefault("Ort", "");
				if (!plz.isEmpty() || !ort.isEmpty()) {
					if (adresseBuilder.length() > 0) adresseBuilder.append(", ");
					adresseBuilder.append(plz);
					if (!ort.isEmpty()) adresseBuilder.append(" ").append(ort);
				}
			}
			String absenderAdresse = adresseBuilder.toString();
			cs.setFont(boldFont, DIN_FONT_SIZE_ABSENDER);
			// drawText does not set a font itself, so this setFont decides the font and size of
			// the name.
			drawText(cs, absenderName, DIN_BRIEFKOPF_LEFT, yAbsender, font, boldFont);
			// The address line sits a fixed 10.8 pt below the name baseline.
			yAbsender -= 10.799999f; // Zeilenabstand Absender
			if (!absenderAdresse.isEmpty()) {
				cs.setFont(font, DIN_FONT_SIZE_ABSENDER);
				drawText(cs, absenderAdresse, DIN_BRIEFKOPF_LEFT, yAbsender, font, boldFont);
			}
		}

	}

    /**
     * Rücksendeangabe im Rücksendevermerk-Bereich.
     * Beginn 25 mm vom linken Rand – gleicher Beginn wie Empfängeranschrift. Schriftgröße 8 Pt.
     */
	public static void drawDIN5008Ruecksendeangabe(PDPageContentStream cs, float pageHeight,
			java.util.Map<String, String> eigenbetrieb, PDFont font, PDFont boldFont, BriefForm form) throws IOException {
		// Baseline 2 mm above the separator, i.e. 42.7 mm from the top on Form A.
		float rueckBaselineOffset = (dinRuecksendeangabeUnterkanteMm(form) - DIN_RUECKSENDEANGABE_ABSTAND_OBEN_STRICH_MM) * MM_TO_PT;
		String rueckName = eigenbetrieb != null ? eigenbetrieb.getOrDefault("Name", "Cidaris") : "Cidaris";
		StringBuilder rueckAdresse = new StringBuilder();
		if (eigenbetrieb != null) {
			String str = eigenbetrieb.getOrDefault("Strasse", "");
			String nr = eigenbetrieb.getOrDefault("Hausnummer", "");
			if (!str.isEmpty()) {
				rueckAdresse.append(str);
				if (!nr.isEmpty()) rueckAdresse.append(" ").append(nr);
			}
			String plz = eigenbetrieb.getOrDefault("PLZ", "");
			String ort = eigenbetrieb.getOrDefault("Ort", "");
			if (!plz.isEmpty() || !ort.isEmpty()) {
				if (rueckAdresse.length() > 0) rueckAdresse.append(", ");
				rueckAdresse.append(plz);
				if (!ort.isEmpty()) rueckAdresse.append(" ").append(ort);
			}
		}
		String rueckAdresseStr = rueckAdresse.toString();
		// Einzeilig: Name + Adresse kommasepariert; mehrzeilig: Adresse unten, Name darüber (8 Pt)
		String rueckEinzeilig = rueckName + (rueckAdresseStr.isEmpty() ? "" : ", " + rueckAdresseStr);
		float yRueck = pageHeight - rueckBaselineOffset;
		// The threshold is a character count, not a measured width. The one-line form is chosen by
		// String length alone.
		if (rueckEinzeilig.length() <= 55) {
			cs.setFont(font, DIN_FONT_SIZE_RUECKSENDEANGABE);
			drawText(cs, rueckEinzeilig, DIN_RUECKSENDEANGABE_LEFT, yRueck, font, boldFont);
		} else {
			if (!rueckAdresseStr.isEmpty()) {
				cs.setFont(font, DIN_FONT_SIZE_RUECKSENDEANGABE);
				// PDF y grows upward. The address sits on the baseline, and the name is drawn one
				// 8 pt step above it.
				drawText(cs, rueckAdresseStr, DIN_RUECKSENDEANGABE_LEFT, yRueck, font, boldFont);
				yRueck += DIN_RUECKSENDEANGABE_ZEILENABSTAND;
			}
			cs.setFont(font, DIN_FONT_SIZE_RUECKSENDEANGABE);
			drawText(cs, rueckName, DIN_RUECKSENDEANGABE_LEFT, yRueck, font, boldFont);
		}
	}

    /**
     * Schweiz: Rücksendeangabe im rechten Anschriftenblock, Zeilen von unten nach oben über der Trennlinie.
     * Grenze zur Anschrift: {@link #drawDIN5008TrennstrichVorAnschriftRechts}.
     */
	public static void drawDIN5008RuecksendeangabeRechts(PDPageContentStream cs, float pageHeight, float pageWidth,
			java.util.Map<String, String> eigenbetrieb, PDFont font, PDFont boldFont, BriefForm form) throws IOException {
		float rueckBaselineOffset = (dinRuecksendeangabeUnterkanteMm(form) - DIN_RUECKSENDEANGABE_ABSTAND_OBEN_STRICH_MM) * MM_TO_PT;
		String rueckName = eigenbetrieb != null ? eigenbetrieb.getOrDefault("Name", "Cidaris") : "Cidaris";
		StringBuilder rueckAdresse = new StringBuilder();
		if (eigenbetrieb != null) {
			String str = eigenbetrieb.getOrDefault("Strasse", "");
			String nr = eigenbetrieb.getOrDefault("Hausnummer", "");
			if (!str.isEmpty()) {
				rueckAdresse.append(str);
				if (!nr.isEmpty()) rueckAdresse.append(" ").append(nr);
			}
			String plz = eigenbetrieb.getOrDefault("PLZ", "");
			String ort = eigenbetrieb.getOrDefault("Ort", "");
			if (!plz.isEmpty() || !ort.isEmpty()) {
				if (rueckAdresse.length() > 0) rueckAdresse.append(", ");
				rueckAdresse.append(plz);
				if (!ort.isEmpty()) rueckAdresse.append(" ").append(ort);
			}
		}
		String rueckAdresseStr = rueckAdresse.toString();
		String rueckEinzeilig = rueckName + (rueckAdresseStr.isEmpty() ? "" : ", " + rueckAdresseStr);
		float blockLeft = chAnschriftBlockLinksRandPt(pageWidth);
		float blockBreite = chAnschriftBlockBreitePt(pageWidth);
		float yRueck = pageHeight - rueckBaselineOffset;
		float fs = DIN_FONT_SIZE_RUECKSENDEANGABE;
		cs.setFont(font, fs);
		if (rueckEinzeilig.length() <= 55) {
			List<String> parts = wrapText(rueckEinzeilig, font, fs, blockBreite);
			float y = yRueck;
			// Pieces are drawn from the last one upward, so the final piece sits on the baseline 2
			// mm above the separator and earlier pieces stack above it.
			for (int i = parts.size() - 1; i >= 0; i--) {
				drawText(cs, parts.get(i), blockLeft, y, font, boldFont);
				if (i > 0) {
					y += DIN_RUECKSENDEANGABE_ZEILENABSTAND;
				}
			}
		} else {
			if (!rueckAdresseStr.isEmpty()) {
				List<String> addrParts = wrapText(rueckAdresseStr, font, fs, blockBreite);
				float y = yRueck;
				for (int i = addrParts.size() - 1; i >= 0; i--) {
					drawText(cs, addrParts.get(i), blockLeft, y, font, boldFont);
					if (i > 0) {
						y += DIN_RUECKSENDEANGABE_ZEILENABSTAND;
					}
				}
				// One extra step places the name above the topmost address piece.
				y += DIN_RUECKSENDEANGABE_ZEILENABSTAND;
				drawText(cs, rueckName, blockLeft, y, font, boldFont);
			} else {
				drawText(cs, rueckName, blockLeft, yRueck, font, boldFont);
			}
		}
	}

    /**
     * Trennstrich vor dem rechten Anschriftenblock (Schweiz):
     * vom linken Rand des Blocks bis zum rechten Innenrand.
     */
	public static void drawDIN5008TrennstrichVorAnschriftRechts(PDPageContentStream cs, float pageHeight, float pageWidth,
			BriefForm form) throws IOException {
		// The separator lies at the bottom edge of the return-address zone: 44.7 mm on Form A,
		// 62.7 mm on Form B.
		float yTrenn = pageHeight - dinRuecksendeangabeUnterkanteMm(form) * MM_TO_PT;
		float xL = chAnschriftBlockLinksRandPt(pageWidth);
		float xR = pageWidth - DIN_MARGIN_RIGHT;
		cs.setLineWidth(DIN_LINE_WIDTH);
		cs.moveTo(xL, yTrenn);
		cs.lineTo(xR, yTrenn);
		cs.stroke();
	}

	public static void drawDIN5008TrennstrichVorAnschrift(PDPageContentStream cs, float pageHeight,
			BriefForm form) throws IOException {
		float yTrenn = pageHeight - dinRuecksendeangabeUnterkanteMm(form) * MM_TO_PT;
		cs.setLineWidth(DIN_LINE_WIDTH);
		cs.moveTo(DIN_RUECKSENDEANGABE_LEFT, yTrenn);
		cs.lineTo(dinTrennstrichKurzEndX(), yTrenn);
		cs.stroke();
	}

	private static float dinTrennstrichKurzEndX() {
		// 105 − 25 mm leaves an 80 mm line, the same width as the address field.
		return 105f * MM_TO_PT; // Trennstrich endet bei 105 mm
	}

    /**
     * Zeichnet die Empfängeranschrift (DIN 5008) ab der Oberkante des Anschriftenfeldes nach unten.
     * Überlange Zeilen werden auf die Feldbreite umbrochen.
     * 
     * @param cs Content-Stream
     * @param pageHeight Höhe der Seite
     * @param adresseZeilen Zeilen der Empfängeranschrift
     * @param font Schriftart
     * @param boldFont Fettschriftart
     * @param form Briefform
     */
	public static void drawDIN5008Anschriftenfeld(PDPageContentStream cs, float pageHeight,
			List<String> adresseZeilen, PDFont font, PDFont boldFont, BriefForm form) throws IOException {

		float anschriftStartY = pageHeight - dinEmpfaengerTopFromPageTopPt(form);

		float em = anschriftStartY;
		float anschriftBreite = DIN_ANSCHRIFT_FELD_BREITE_MM * MM_TO_PT;

		if (adresseZeilen != null && !adresseZeilen.isEmpty()) {
			// At most six entries are taken. Each one can wrap into several drawn lines, so the
			// drawn height can exceed six lines. Null or empty entries still count toward the six
			// but take no vertical space.
			int maxZ = Math.min(adresseZeilen.size(), (int) DIN_EMPFAENGER_MAX_ZEILEN);
			cs.setFont(font, DIN_FONT_SIZE_NORMAL);
			for (int i = 0; i < maxZ; i++) {
				String z = adresseZeilen.get(i);
				if (z != null && !z.isEmpty()) {
					List<String> zeilen = wrapText(z, font, DIN_FONT_SIZE_NORMAL, anschriftBreite);
					for (String zeile : zeilen) {
						drawText(cs, zeile, DIN_EMPFAENGER_LEFT, em, font, boldFont);
						// Lines are 12 pt apart regardless of the 10 pt font size.
						em -= DIN_LINE_SPACING;
					}
				}
			}
		}
	}

	/**
	 * Rechtsbündige Adresse (Schweiz), gleiche Flow-Logik wie {@link #drawDIN5008Anschriftenfeld}.
	 */
	public static void drawDIN5008AnschriftenfeldRechts(PDPageContentStream cs, float pageHeight, float pageWidth,
			List<String> adresseZeilen, PDFont font, PDFont boldFont, BriefForm form) throws IOException {
		float anschriftStartY = pageHeight - dinEmpfaengerTopFromPageTopPt(form);
		float blockLeft = chAnschriftBlockLinksRandPt(pageWidth);
		float blockBreite = chAnschriftBlockBreitePt(pageWidth);
		float em = anschriftStartY;
		if (adresseZeilen != null && !adresseZeilen.isEmpty()) {
			int maxZ = Math.min(adresseZeilen.size(), (int) DIN_EMPFAENGER_MAX_ZEILEN);
			float fontSize = DIN_FONT_SIZE_NORMAL;
			for (int i = 0; i < maxZ; i++) {
				String z = adresseZeilen.get(i);
				if (z != null && !z.isEmpty()) {
					List<String> zeilen = wrapText(z, font, fontSize, blockBreite);
					for (String zeile : zeilen) {
						cs.setFont(font, fontSize);
						drawText(cs, zeile, blockLeft, em, font, boldFont);
						em -= DIN_LINE_SPACING;
					}
				}
			}
		}
	}

    /** Zeile im Infoblock (DIN 5008: Daten, Zeichen, Aktenzeichen, Referenz, …). */
    public record InfoblockZeile(String text, boolean bold, boolean nurAbstand) {
		public InfoblockZeile(String text, boolean bold) {
			this(text, bold, false);
		}
		/** Abstandszeile – nur Zeilenabstand, kein Text */
        public static InfoblockZeile leerzeile() {
 return new InfoblockZeile("", false, true); 
}
	}

    /**
     * Infoblock rechts:
     * Beginn 125 mm vom linken Rand. Erste Zeile 5 mm unter dem Briefkopfbereich.
     * Nimmt beliebig viele Zeilen auf; `InfoblockZeile.nurAbstand` fuegt nur Zeilenhoehe ein.
     */
    public static void drawDIN5008Infoblock(PDPageContentStream cs, float pageHeight,
                                            List<InfoblockZeile> zeilen, PDFont font, PDFont boldFont, BriefForm form) throws IOException {
        if (zeilen == null || zeilen.isEmpty()) return;
        float y = pageHeight - dinInfoblockTopFromPageTopPt(form);
        for (InfoblockZeile z : zeilen) {
            // A spacer row moves down one 12 pt line. A row with empty or null text moves nothing.
            if (z.nurAbstand()) {
                y -= DIN_LINE_SPACING;
                continue;
            }
            if (z.text() != null && !z.text().isEmpty()) {
                // Bold rows use boldFont at 10 pt and all other rows use font at 8 pt. The line
                // step is 12 pt either way, and rows are not wrapped in this variant.
                cs.setFont(z.bold() ? boldFont : font, z.bold() ? DIN_FONT_SIZE_NORMAL : DIN_FONT_SIZE_SMALL);
                drawText(cs, z.text(), DIN_INFOBLOCK_LEFT, y, font, boldFont);
                y -= DIN_LINE_SPACING;
            }
        }
    }

    /**
     * Infoblock links (Schweiz-Layout): ab 25 mm vom linken Rand,
     * Breite bis kurz vor den rechten Anschriftenblock, mindestens 28 mm.
     */
	public static void drawDIN5008InfoblockLinks(PDPageContentStream cs, float pageHeight, float pageWidth,
			List<InfoblockZeile> zeilen, PDFont font, PDFont boldFont, BriefForm form) throws IOException {
		if (zeilen == null || zeilen.isEmpty()) {
			return;
		}
		float y = pageHeight - dinInfoblockTopFromPageTopPt(form);
		float leftX = DIN_RUECKSENDEANGABE_LEFT;
		float adresseBlockLinksRand = chAnschriftBlockLinksRandPt(pageWidth);
		// On A4 this is 340.16 − 70.87 − 17.01 = 252.28 pt (about 89 mm). The 6 mm gap keeps the
		// text clear of the right block. A narrower page would fall back to 28 mm (79.37 pt).
		float infoblockMaxBreite = adresseBlockLinksRand - leftX - 6f * MM_TO_PT;
		if (infoblockMaxBreite < 28f * MM_TO_PT) {
			infoblockMaxBreite = 28f * MM_TO_PT;
		}
		for (InfoblockZeile z : zeilen) {
			if (z.nurAbstand()) {
				y -= DIN_LINE_SPACING;
				continue;
			}
			if (z.text() != null && !z.text().isEmpty()) {
				float fontSize = z.bold() ? DIN_FONT_SIZE_NORMAL : DIN_FONT_SIZE_SMALL;
				PDFont f = z.bold() ? boldFont : font;
				cs.setFont(f, fontSize);
				// Wraps with the font actually used for the row, and each wrapped piece takes its
				// own 12 pt line.
				for (String part : wrapText(z.text(), f, fontSize, infoblockMaxBreite)) {
					drawText(cs, part, leftX, y, font, boldFont);
					y -= DIN_LINE_SPACING;
				}
			}
		}
	}

    /**
     * Trennlinie unter Briefkopf: 8,46 mm unter dem Ende des Anschriftenfeldes,
     * vom linken Rand bis contentRight.
     */
    public static void drawDIN5008TrennlinieUnterBriefkopf(PDPageContentStream cs, float pageHeight,
			float contentRight, BriefForm form) throws IOException {
		float yPosLine = pageHeight - dinBriefkopfEndeOffsetPt(form);
		cs.setLineWidth(DIN_LINE_WIDTH);
		cs.moveTo(DIN_MARGIN_LEFT, yPosLine);
		cs.lineTo(contentRight, yPosLine);
		cs.stroke();
	}

    /**
     * Startposition für Brieftext mit Briefform aus der Config.
     */
	public static float getDIN5008ContentStartY(float pageHeight) {
		// Reads the configuration on every call.
		return getDIN5008ContentStartY(pageHeight, BriefForm.fromConfig());
	}

    /** Startposition für Brieftext – unter Trennlinie (DIN 5008), inkl. Briefform. */
    public static float getDIN5008ContentStartY(float pageHeight, BriefForm form) {
		float anschriftBottom = pageHeight - dinBriefkopfEndeOffsetPt(form);
		// On A4 with Form A: 841.89 − 228.07 − 24.09 = 589.73 pt.
		return anschriftBottom - DIN_FLIESSTEXT_UNTER_KOPFLINIE_MM * MM_TO_PT;
	}

    /**
     * Einheitliches Header: Briefkopf + Rücksendeangabe + Anschriftenfeld + Infoblock + Trennlinie.
     * Überladung mit Layout {@link BriefAdressLayout#DIN_LINKS}.
     */
    public static void drawDIN5008Header(PDPageContentStream cs, float pageHeight, float pageWidth,
			PDImageXObject logoImage, java.util.Map<String, String> eigenbetrieb,
			List<String> empfaengerZeilen, List<InfoblockZeile> infoblock, PDFont font, PDFont boldFont) throws IOException {
        drawDIN5008Header(cs, pageHeight, pageWidth, logoImage, eigenbetrieb, empfaengerZeilen, infoblock, font, boldFont, BriefAdressLayout.DIN_LINKS);
    }

    /** Header mit expliziter Anschriften-Layout-Variante; Briefform aus der Config. */
	public static void drawDIN5008Header(PDPageContentStream cs, float pageHeight, float pageWidth,
			PDImageXObject logoImage, java.util.Map<String, String> eigenbetrieb,
			List<String> empfaengerZeilen, List<InfoblockZeile> infoblock, PDFont font, PDFont boldFont,
			BriefAdressLayout adressLayout) throws IOException {
        drawDIN5008Header(cs, pageHeight, pageWidth, logoImage, eigenbetrieb, empfaengerZeilen, infoblock, font, boldFont, adressLayout, BriefForm.fromConfig());
    }

    /** Header mit explizitem Anschriften-Layout und Briefform (Form A / Form B). */
    public static void drawDIN5008Header(PDPageContentStream cs, float pageHeight, float pageWidth,
			PDImageXObject logoImage, java.util.Map<String, String> eigenbetrieb,
			List<String> empfaengerZeilen, List<InfoblockZeile> infoblock, PDFont font, PDFont boldFont,
			BriefAdressLayout adressLayout, BriefForm form) throws IOException {
        // On A4: 595.28 − 56.69 = 538.58 pt.
        float contentRight = pageWidth - DIN_MARGIN_RIGHT;
		drawDIN5008Briefkopf(cs, pageHeight, pageWidth, logoImage, eigenbetrieb, font, boldFont, form);
		if (adressLayout == BriefAdressLayout.CH_RECHTS) {
			drawDIN5008RuecksendeangabeRechts(cs, pageHeight, pageWidth, eigenbetrieb, font, boldFont, form);
			drawDIN5008TrennstrichVorAnschriftRechts(cs, pageHeight, pageWidth, form);
			// Null lists become empty lists so the drawing methods never see null. Each part sets
			// its own font before drawing.
			drawDIN5008InfoblockLinks(cs, pageHeight, pageWidth, infoblock != null ? infoblock : java.util.List.of(), font, boldFont, form);
			drawDIN5008AnschriftenfeldRechts(cs, pageHeight, pageWidth, empfaengerZeilen != null ? empfaengerZeilen : java.util.List.of(), font, boldFont, form);
			drawDIN5008TrennlinieUnterBriefkopf(cs, pageHeight, contentRight, form);
		} else {
			drawDIN5008Ruecksendeangabe(cs, pageHeight, eigenbetrieb, font, boldFont, form);
			drawDIN5008TrennstrichVorAnschrift(cs, pageHeight, form);
			drawDIN5008Anschriftenfeld(cs, pageHeight,
					empfaengerZeilen != null ? empfaengerZeilen : java.util.List.of(),
					font, boldFont, form);
			drawDIN5008Infoblock(cs, pageHeight, infoblock != null ? infoblock : java.util.List.of(), font, boldFont, form);
			drawDIN5008TrennlinieUnterBriefkopf(cs, pageHeight, contentRight, form);
		}
	}

    /**
     * Zeichnet DIN-5008-Fußzeile:
     * - Betriebsname/Organisationszusatz, Anschrift, Bank, USt-/Handelsregister, zu Zeilen gepackt und zentriert.
     * - Ohne Betriebsdaten die Marken-Zeile der Anwendung.
     * - Seitennummerierung unten rechts (nur wenn mehrere Seiten).
     */
	public static void drawDIN5008Footer(PDPageContentStream cs, float pageWidth, float pageHeight,
			PDFont font, PDFont boldFont, int pageNum, int totalPages) throws IOException {
		String organisationsname = Config.get("betrieb.organisationsname", "");
		String organisationszusatz = Config.get("betrieb.organisationszusatz", "");
		String strasse = Config.get("betrieb.strasse", "");
		String strassennummer = Config.get("betrieb.strassennummer", "");
		String plz = Config.get("betrieb.plz", "");
		String ort = Config.get("betrieb.ort", "");
		String land = Config.get("betrieb.land", "");
		String iban = Config.get("betrieb.iban", "");
		String bic = Config.get("betrieb.bic", "");
		String bankname = Config.get("betrieb.bankname", "");
		String uid = Config.get("betrieb.uid", "");
		String handelsregister = Config.get("betrieb.handelsregister", "");

		final float fontSize = DIN_FONT_SIZE_SMALL;
		final float lineHeight = fontSize + 2f;
		cs.setFont(font, fontSize);
		List<String> teile = new ArrayList<>();

		if (!organisationsname.isEmpty()) {
			String fn = organisationsname;
			// Name and Zusatz are joined with a single space here, unlike the Anschrift, which
			// uses KundeDisplayStrings.
			if (!organisationszusatz.isEmpty()) fn += " " + organisationszusatz;
			teile.add(fn);
		}
		String adresse = buildAdresseZeile(strasse, strassennummer, plz, ort, land);
		if (!adresse.isEmpty()) teile.add(adresse);

		String bankZeile = buildBankZeile(iban, bic, bankname);
		if (!bankZeile.isEmpty()) teile.add(bankZeile);

		StringBuilder rechtZeile = new StringBuilder();
		if (!uid.isEmpty()) rechtZeile.append("USt-IdNr.: ").append(uid);
		if (!handelsregister.isEmpty()) {
			if (rechtZeile.length() > 0) rechtZeile.append("  |  ");
			rechtZeile.append("Handelsregister: ").append(handelsregister);
		}
		if (rechtZeile.length() > 0) teile.add(rechtZeile.toString());

		// With no operator data configured, the footer still shows the application brand line.
		if (teile.isEmpty()) {
			teile.add(AppBranding.pdfBrandHostLine());
		}

		float pageNumReserve = 0f;
		// With more than one page, the width of the page label plus a 12 pt gap is kept free, so
		// centred text does not run into it.
		if (totalPages > 1) {
			String seiteStr = "Seite " + pageNum + " von " + totalPages;
			pageNumReserve = (font.getStringWidth(filterUnicode(seiteStr)) / FONT_WIDTH_FACTOR) * fontSize + 12f;
		}
		// On a single A4 page the footer may use 595.28 − 70.87 − 56.69 = 467.72 pt. Below that,
		// packing uses at least 80 pt.
		float maxWidth = pageWidth - DIN_RUECKSENDEANGABE_LEFT - DIN_MARGIN_RIGHT - pageNumReserve;
		List<String> zeilen = packDin5008FooterZeilen(teile, font, fontSize, Math.max(80f, maxWidth));
		if (!zeilen.isEmpty()) {
			// Footer lines stack upward, so the last one sits on the 20 mm baseline. Three lines
			// start at 56.69 + 2 × 10 = 76.69 pt.
			float y = DIN_MARGIN_BOTTOM + (zeilen.size() - 1) * lineHeight;
			for (String zeile : zeilen) {
				String text = filterUnicode(zeile);
				if (text.isEmpty()) continue;
				float textWidth = (font.getStringWidth(text) / FONT_WIDTH_FACTOR) * fontSize;
				// Centred within the page width minus the page-number reserve, but never left of
				// 25 mm.
				float x = Math.max(DIN_RUECKSENDEANGABE_LEFT, (pageWidth - pageNumReserve - textWidth) / 2f);
				cs.beginText();
				cs.newLineAtOffset(x, y);
				cs.showText(text);
				cs.endText();
				y -= lineHeight;
			}
		}

		if (totalPages > 1) {
			String seiteStr = "Seite " + pageNum + " von " + totalPages;
			float seiteWidth = (font.getStringWidth(filterUnicode(seiteStr)) / FONT_WIDTH_FACTOR) * fontSize;
			float seiteX = pageWidth - DIN_MARGIN_RIGHT - seiteWidth;
			cs.beginText();
			cs.newLineAtOffset(seiteX, DIN_MARGIN_BOTTOM);
			cs.showText(filterUnicode(seiteStr));
			cs.endText();
		}
	}

	/**
	 * Packs parts greedily onto lines separated by "  |  ". A part wider than maxWidth is wrapped
	 * onto lines of its own, and the next part starts a fresh line. Blank parts are skipped.
	 */
	private static List<String> packDin5008FooterZeilen(List<String> teile, PDFont font, float fontSize, float maxWidth) throws IOException {
		List<String> packed = new ArrayList<>();
		String current = "";
		float currentWidth = 0f;
		String sep = "  |  ";
		float sepWidth = (font.getStringWidth(sep) / FONT_WIDTH_FACTOR) * fontSize;
		for (String teil : teile) {
			if (teil == null || teil.isBlank()) continue;
			String filtered = filterUnicode(teil.trim());
			if (filtered.isEmpty()) continue;
			float teilWidth = (font.getStringWidth(filtered) / FONT_WIDTH_FACTOR) * fontSize;
			if (current.isEmpty()) {
				if (teilWidth <= maxWidth) {
					current = filtered;
					currentWidth = teilWidth;
				} else {
					packed.addAll(wrapText(filtered, font, fontSize, maxWidth));
				}
				continue;
			}
			if (currentWidth + sepWidth + teilWidth <= maxWidth) {
				current = current + sep + filtered;
				currentWidth += sepWidth + teilWidth;
			} else {
				packed.add(current);
				if (teilWidth <= maxWidth) {
					current = filtered;
					currentWidth = teilWidth;
				} else {
					packed.addAll(wrapText(filtered, font, fontSize, maxWidth));
					current = "";
					currentWidth = 0f;
				}
			}
		}
		if (!current.isEmpty()) packed.add(current);
		return packed;
	}

    /**
     * Zeichnet einen Standard-Report-Header für PDF-Berichte.
     * Enthält Eigenbetrieb-Name und Adresse links, Titel und Datum/Seitenzahl rechts sowie den zentrierten Titel.
     * 
     * @param contentStream Der PDPageContentStream
     * @param title Der Titel des Reports
     * @param font Die Standard-Schriftart
     * @param boldFont Die Fett-Schriftart
     * @param prodId Produktions-ID (optional, null wenn nicht vorhanden)
     * @param eigenbetriebData Eigenbetrieb-Daten (Name, Strasse, Hausnummer, PLZ, Ort) - kann null sein
     * @param pageNumber Aktuelle Seitennummer (1-basiert)
     * @param totalPages Gesamtanzahl der Seiten
     */
	public static void drawReportHeader(PDPageContentStream contentStream, String title,
			PDFont font, PDFont boldFont, Integer prodId, java.util.Map<String, String> eigenbetriebData,
			int pageNumber, int totalPages) throws IOException {

		// Report geometry is fixed to A4 (595.28 × 841.89 pt), whatever the actual page size.
		float pageWidth = PDRectangle.A4.getWidth();
		float pageHeight = PDRectangle.A4.getHeight();
		float marginRight = pageWidth - REPORT_MARGIN_RIGHT;
		float marginTop = pageHeight - REPORT_MARGIN_TOP;

		// First header row on A4: 841.89 − 30 − 12 = 799.89 pt.
		float yPosLeft = marginTop - 12f;   // erste Zeile 12 pt unter dem oberen Rand
		float yPosRight = marginTop - 12f;  // Rechts gleiche Position

		// Linke Seite: Eigenbetrieb-Daten untereinander
		if (eigenbetriebData != null) {
			String eigenbetriebName = eigenbetriebData.getOrDefault("Name", "Eigenbetrieb");
			String strasse = eigenbetriebData.getOrDefault("Strasse", "");
			String strassennummer = eigenbetriebData.getOrDefault("Hausnummer", "");
			String plz = eigenbetriebData.getOrDefault("PLZ", "");
			String ort = eigenbetriebData.getOrDefault("Ort", "");

			// Zeile 1: Eigenbetrieb-Name (fett)
			contentStream.setFont(boldFont, REPORT_FONT_SIZE_MEDIUM);
			contentStream.beginText();
			contentStream.newLineAtOffset(REPORT_MARGIN_LEFT, yPosLeft);
			contentStream.showText(filterUnicode(eigenbetriebName));
			contentStream.endText();
			yPosLeft -= REPORT_LINE_SPACING;

			// Zeile 2: Adresse (normal, gleiche Schriftgröße)
			contentStream.setFont(font, REPORT_FONT_SIZE_MEDIUM);
			contentStream.beginText();
			contentStream.newLineAtOffset(REPORT_MARGIN_LEFT, yPosLeft);

			StringBuilder adresseBuilder = new StringBuilder();
			if (!strasse.isEmpty()) {
				adresseBuilder.append(strasse);
				if (!strassennummer.isEmpty()) {
					adresseBuilder.append(" ").append(strassennummer);
				}
			}
			if (!plz.isEmpty() || !ort.isEmpty()) {
				if (adresseBuilder.length() > 0) adresseBuilder.append(", ");
				if (!plz.isEmpty()) adresseBuilder.append(plz);
				if (!ort.isEmpty()) {
					if (!plz.isEmpty()) adresseBuilder.append(" ");
					adresseBuilder.append(ort);
				}
			}

			// An empty address still opens and closes a text object, so the begin/end pairing
			// stays balanced.
			if (adresseBuilder.length() > 0) {
				contentStream.showText(filterUnicode(adresseBuilder.toString()));
			}
			contentStream.endText();
		} else {
			// Fallback: Standard-Eigenbetrieb
			contentStream.setFont(boldFont, REPORT_FONT_SIZE_MEDIUM);
			contentStream.beginText();
			contentStream.newLineAtOffset(REPORT_MARGIN_LEFT, yPosLeft);
			contentStream.showText(filterUnicode("Cidaris"));
			contentStream.endText();
		}

		// prodId, when present, replaces the given title. The same text is drawn here
		// right-aligned and again centred below the separator.
		String rightTitle = resolveReportHeaderTitle(title, prodId);
		if (!rightTitle.isEmpty()) {
			contentStream.setFont(boldFont, REPORT_FONT_SIZE_MEDIUM);
			contentStream.beginText();
			float textWidth = boldFont.getStringWidth(filterUnicode(rightTitle)) / FONT_WIDTH_FACTOR * REPORT_FONT_SIZE_MEDIUM;
			contentStream.newLineAtOffset(marginRight - textWidth, yPosRight);
			contentStream.showText(filterUnicode(rightTitle));
			contentStream.endText();
		}

		// Zeile 2 rechts: Datum | Seite (rechtsbündig)
		yPosRight -= REPORT_LINE_SPACING;
		drawReportDatumSeiteLine(contentStream, font, marginRight, yPosRight, pageNumber, totalPages);

		// Trennlinie unter den Kopfzeilen
		float yPosLine = computeReportHeaderSeparatorY(marginTop);
		drawReportHeaderSeparatorLine(contentStream, marginRight, yPosLine);

		// Zentrierter Titel unter der Linie
		float yPos = yPosLine - REPORT_LINE_SPACING_XXLARGE;

		// Titel direkt unter der Eigenbetrieb-Info (nur wenn einer vorhanden ist)
		String titleText = resolveReportHeaderTitle(title, prodId);
		if (!titleText.isEmpty()) {
			contentStream.setFont(boldFont, REPORT_FONT_SIZE_TITLE);
			float tw = boldFont.getStringWidth(filterUnicode(titleText)) / FONT_WIDTH_FACTOR * REPORT_FONT_SIZE_TITLE;
			// Centres between the report margins. On A4 the midpoint is (545.28 − 50)/2 + 50 =
			// 297.64 pt.
			float xPos = ((marginRight - REPORT_MARGIN_LEFT) / 2f) - (tw / 2f) + REPORT_MARGIN_LEFT;

			contentStream.beginText();
			contentStream.newLineAtOffset(xPos, yPos);
			contentStream.showText(filterUnicode(titleText));
			contentStream.endText();
			// 14 + 8 = 22 pt below the title baseline. With a title the closing line lands at
			// 771.89 − 25 − 22 = 724.89 pt on A4. Without a title it stays at 746.89.
			yPos -= REPORT_LINE_SPACING + 8;
		}

		// Trennlinie
		contentStream.setLineWidth(REPORT_LINE_WIDTH);
		contentStream.moveTo(REPORT_MARGIN_LEFT, yPos);
		contentStream.lineTo(marginRight, yPos);
		contentStream.stroke();
	}

    /**
     * Kompakter Header für Folgeseiten (ohne mittigen Titel).
     * Enthält Eigenbetrieb links, Titel und Datum/Seite rechts und Trennlinie.
     */
	public static void drawReportHeaderContinuation(PDPageContentStream contentStream, String title,
			PDFont font, PDFont boldFont, java.util.Map<String, String> eigenbetriebData,
			int pageNumber, int totalPages) throws IOException {
		float pageWidth = PDRectangle.A4.getWidth();
		float pageHeight = PDRectangle.A4.getHeight();
		float marginRight = pageWidth - REPORT_MARGIN_RIGHT;
		float marginTop = pageHeight - REPORT_MARGIN_TOP;

		float yPosLeft = marginTop - 12f;
		float yPosRight = marginTop - 12f;

		yPosLeft = drawReportHeaderEigenbetriebBlock(contentStream, font, boldFont, eigenbetriebData, yPosLeft);

		if (title != null && !title.isEmpty()) {
			contentStream.setFont(boldFont, REPORT_FONT_SIZE_MEDIUM);
			contentStream.beginText();
			float titleWidth = boldFont.getStringWidth(filterUnicode(title)) / FONT_WIDTH_FACTOR * REPORT_FONT_SIZE_MEDIUM;
			contentStream.newLineAtOffset(marginRight - titleWidth, yPosRight);
			contentStream.showText(filterUnicode(title));
			contentStream.endText();
		}

		// Zeile 2 rechts: Datum | Seite (rechtsbündig unter der ersten Zeile)
		yPosRight -= REPORT_LINE_SPACING;
		drawReportDatumSeiteLine(contentStream, font, marginRight, yPosRight, pageNumber, totalPages);

		// Linie nach den Zeilen
		float yPosLine = computeReportHeaderSeparatorY(marginTop);
		drawReportHeaderSeparatorLine(contentStream, marginRight, yPosLine);
	}

	private static float computeReportHeaderSeparatorY(float marginTop) {
		// Both rows start at the same y, so this is marginTop − 12 − 14 − 14. On A4 that is 811.89
		// − 40 = 771.89. The separator then sits one line below the second header row.
		float yPosLeft = (marginTop - 12f) - REPORT_LINE_SPACING;
		float yPosRightDatum = (marginTop - 12f) - REPORT_LINE_SPACING;
		return Math.min(yPosLeft, yPosRightDatum) - REPORT_LINE_SPACING;
	}

	private static void drawReportHeaderSeparatorLine(PDPageContentStream contentStream, float marginRight, float yPosLine) throws IOException {
		contentStream.setStrokingColor(java.awt.Color.BLACK);
		contentStream.setLineWidth(REPORT_LINE_WIDTH);
		contentStream.moveTo(REPORT_MARGIN_LEFT, yPosLine);
		contentStream.lineTo(marginRight, yPosLine);
		contentStream.stroke();
	}

	/**
	 * Aktualisiert pro Seite den rechten Kopfbereich (optionaler Titel, Datum | Seite x von y)
	 * und zeichnet die Trennlinie neu. Die linke Eigenbetrieb-Adresse bleibt erhalten.
	 */
	public static void refreshReportHeaderPagination(PDDocument document, PDFont font, PDFont boldFont,
			String continuationTitle, java.util.Map<String, String> eigenbetriebData) throws IOException {
		int totalPages = document.getNumberOfPages();
		if (totalPages <= 0) return;

		float pageWidth = PDRectangle.A4.getWidth();
		float pageHeight = PDRectangle.A4.getHeight();
		float marginRight = pageWidth - REPORT_MARGIN_RIGHT;
		float marginTop = pageHeight - REPORT_MARGIN_TOP;

		// This runs after every page exists, so "Seite x von y" uses the final page count. The
		// date is taken again here, at refresh time.
		for (int i = 0; i < totalPages; i++) {
			int pageNumber = i + 1;
			boolean showRightTitle = continuationTitle != null && !continuationTitle.isEmpty();
			float yPosLine = computeReportHeaderSeparatorY(marginTop);
			// APPEND draws on top of the existing page content, so the wipe has to come before the
			// new text. The last argument turns compression off for the appended stream.
			try (PDPageContentStream cs = new PDPageContentStream(document, document.getPage(i), PDPageContentStream.AppendMode.APPEND, false)) {
				// Rechten Headerbereich weiß übermalen, Reste vorheriger Stände vermeiden.
				float wipeBottom = yPosLine + 1f;
				float wipeTop = marginTop + 2f;
				float wipeHeight = Math.max(0f, wipeTop - wipeBottom);
				cs.setNonStrokingColor(java.awt.Color.WHITE);
				cs.addRect(marginRight - 280f, wipeBottom, 280f, wipeHeight);
				cs.fill();
				cs.setNonStrokingColor(java.awt.Color.BLACK);
				float yPosRight = marginTop - 12f;
				if (showRightTitle) {
					cs.setFont(boldFont, REPORT_FONT_SIZE_MEDIUM);
					cs.beginText();
					float titleWidth = boldFont.getStringWidth(filterUnicode(continuationTitle)) / FONT_WIDTH_FACTOR * REPORT_FONT_SIZE_MEDIUM;
					cs.newLineAtOffset(marginRight - titleWidth, yPosRight);
					cs.showText(filterUnicode(continuationTitle));
					cs.endText();
				}
				yPosRight -= REPORT_LINE_SPACING;
				drawReportDatumSeiteLine(cs, font, marginRight, yPosRight, pageNumber, totalPages);
				drawReportHeaderSeparatorLine(cs, marginRight, yPosLine);
			}
		}
	}

	static String resolveReportHeaderTitle(String title, Integer prodId) {
		if (prodId != null) {
			return AppBranding.productionDocumentTitle(prodId);
		}
		return title != null ? title : "";
	}

	private static float drawReportHeaderEigenbetriebBlock(PDPageContentStream contentStream, PDFont font, PDFont boldFont,
														   java.util.Map<String, String> eigenbetriebData, float yPosLeft) throws IOException {
		if (eigenbetriebData != null) {
			String eigenbetriebName = eigenbetriebData.getOrDefault("Name", "Eigenbetrieb");
			String strasse = eigenbetriebData.getOrDefault("Strasse", "");
			String strassennummer = eigenbetriebData.getOrDefault("Hausnummer", "");
			String plz = eigenbetriebData.getOrDefault("PLZ", "");
			String ort = eigenbetriebData.getOrDefault("Ort", "");

			contentStream.setFont(boldFont, REPORT_FONT_SIZE_MEDIUM);
			contentStream.beginText();
			contentStream.newLineAtOffset(REPORT_MARGIN_LEFT, yPosLeft);
			contentStream.showText(filterUnicode(eigenbetriebName));
			contentStream.endText();
			yPosLeft -= REPORT_LINE_SPACING;

			contentStream.setFont(font, REPORT_FONT_SIZE_MEDIUM);
			contentStream.beginText();
			contentStream.newLineAtOffset(REPORT_MARGIN_LEFT, yPosLeft);

			StringBuilder adresseBuilder = new StringBuilder();
			if (!strasse.isEmpty()) {
				adresseBuilder.append(strasse);
				if (!strassennummer.isEmpty()) {
					adresseBuilder.append(" ").append(strassennummer);
				}
			}
			if (!plz.isEmpty() || !ort.isEmpty()) {
				if (adresseBuilder.length() > 0) adresseBuilder.append(", ");
				if (!plz.isEmpty()) adresseBuilder.append(plz);
				if (!ort.isEmpty()) {
					if (!plz.isEmpty()) adresseBuilder.append(" ");
					adresseBuilder.append(ort);
				}
			}
			if (adresseBuilder.length() > 0) {
				contentStream.showText(filterUnicode(adresseBuilder.toString()));
			}
			contentStream.endText();
		} else {
			contentStream.setFont(boldFont, REPORT_FONT_SIZE_MEDIUM);
			contentStream.beginText();
			contentStream.newLineAtOffset(REPORT_MARGIN_LEFT, yPosLeft);
			contentStream.showText(filterUnicode("Cidaris"));
			contentStream.endText();
		}
		return yPosLeft;
	}

	private static void drawReportDatumSeiteLine(PDPageContentStream contentStream, PDFont font,
												 float marginRight, float yPosRight, int pageNumber, int totalPages) throws IOException {
		contentStream.setFont(font, REPORT_FONT_SIZE_MEDIUM);
		String datumSeite = buildReportDatumSeiteLine(pageNumber, totalPages);
		float textWidth = font.getStringWidth(filterUnicode(datumSeite)) / FONT_WIDTH_FACTOR * REPORT_FONT_SIZE_MEDIUM;
		contentStream.beginText();
		contentStream.newLineAtOffset(marginRight - textWidth, yPosRight);
		contentStream.showText(filterUnicode(datumSeite));
		contentStream.endText();
	}

	private static String buildReportDatumSeiteLine(int pageNumber, int totalPages) {
		// Uses the current clock on each call, formatted as dd.MM.yyyy.
		return "Datum: " + LocalDateTime.now().format(DateTimeFormatter.ofPattern("dd.MM.yyyy"))
				+ " | Seite " + pageNumber + " von " + totalPages;
	}

	/**
     * Zeichnet einen Standard-Report-Footer für PDF-Berichte.
     * Zentrierter Footer-Text unten auf der Seite.
     * 
     * @param contentStream Der PDPageContentStream
     * @param font Die Standard-Schriftart
     */
	public static void drawReportFooter(PDPageContentStream contentStream, PDFont font) throws IOException {
		float pageWidth = PDRectangle.A4.getWidth();
		String footerText = AppBranding.pdfBrandHostLine()
				+ " | Generiert am " + LocalDateTime.now().format(DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm"));
		String filteredFooter = filterUnicode(footerText);

		float fontSize = REPORT_FONT_SIZE_SMALL;
		// Zentriere den Footer-Text
		float textWidth = (font.getStringWidth(filteredFooter) / FONT_WIDTH_FACTOR) * fontSize;
		float xPosition = Math.max(REPORT_MARGIN_LEFT, (pageWidth - textWidth) / 2);

		contentStream.setFont(font, fontSize);
		contentStream.beginText();
		// A fixed 30 pt above the bottom edge, centred but never left of the report margin.
		contentStream.newLineAtOffset(xPosition, 30f);
		contentStream.showText(filteredFooter);
		contentStream.endText();
	}

	/**
	 * Static helpers only, so instances cannot be created.
	 */
	private PDFLayoutCentral() {}
}
