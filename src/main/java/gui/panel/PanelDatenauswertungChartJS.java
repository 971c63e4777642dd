package gui.panel;

import core.Config;
import core.LicenseChecker;
import core.LizenzManager;

import gui.MainFrameAddIn;
import gui.MainFrameAdmin;
import gui.chart.ApexChartView;
import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Font;
import java.util.Map;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import service.DatenauswertungService;
import service.KundeService;

import util.BasePanel;
import util.LogManager;
import util.ModuleDisabledPanelHelper;

/**
 * Panel für Datenauswertung mit Diagrammen.
 */
public class PanelDatenauswertungChartJS extends BasePanel {

	// Logging-System
	private static final LogManager logger = LogManager.getInstance();

    // UI-Komponenten
	private JComboBox<String> jahrDropdown;
	private JComboBox<String> monatDropdown;
	private JLabel monatLabel;
	private JComboBox<String> diagrammTypDropdown;
	private JButton exportButton;
	private JButton refreshButton;

	// Host-Fenster
	private MainFrameAdmin mainFrame;
	private MainFrameAddIn addInHost;

	// Datenfelder
	private LizenzManager lizenz;
	private DatenauswertungService datenauswertungService;
	private KundeService kundeService; // Service für Kunden-Informationen
	
	// Chart-Ansicht
	private ApexChartView chartPanel;
	/** Host-Karte für die Diagrammansichten. */
	private JPanel chartCardHost;

	/** Fußzeile mit „Mehr anzeigen“ für den Bericht Top-Kunden. */
	private JPanel topKundenChartFooter;
	private JButton topKundenMehrButton;
	private static final int TOP_KUNDEN_MAX = 15;
	/**
	 * The Top-Kunden report starts at the maximum of 15 entries.
	 */
	private int topKundenBerichtLimit = TOP_KUNDEN_MAX;
	/** Derzeit angezeigtes Jahr im Bericht Top-Kunden. */
	private String topKundenBerichtJahrKey;

	// Willkommen-Panel
	private JPanel welcomePanel;

	// Rapport-Panel
	private JPanel rapportPanel;
	private JLabel erklaerungLabel;
	private JPanel kalenderAnsichtInner;
	private JScrollPane kalenderAnsichtScroll;
	private CardLayout centerCardLayout;
	private JPanel centerPanel; // zentraler Bereich mit CardLayout
	/** Anzeige bei fehlenden Daten statt leerem Chart. */
	private JPanel emptyDataPanel;
	private JLabel emptyStateIconLabel;
	private JLabel emptyStateTitle;
	private JLabel emptyStateSubtitle;
	private JLabel emptyStateSuggestions;

	// Dashboard (große zusammengefasste Übersicht)
	private JPanel dashboardPanel;
	/**
	 * Fixed size of four KPI cards. The label, value and sub-label arrays are indexed in parallel.
	 */
	private JLabel[] dashboardKpiLabels = new JLabel[4];
	private JLabel[] dashboardKpiValues = new JLabel[4];
	private JLabel[] dashboardKpiSubs = new JLabel[4];
	/**
	 * Six chart hosts for the dashboard grid.
	 */
	private ApexChartView[] dashboardCharts = new ApexChartView[6];
	private JPanel dashboardHeatmapGrid;

	/** Jahresliter (Monatsvergleich): Chart, KPI-Karten und Legende. */
	private JPanel jahresliterPanel;
	private ApexChartView jahresliterChartPanel;
	/**
	 * Four KPI cards, indexed in parallel across titles, values and sub-labels.
	 */
	private JLabel[] jahresliterKpiTitles = new JLabel[4];
	private JLabel[] jahresliterKpiValues = new JLabel[4];
	private JLabel[] jahresliterKpiSubs = new JLabel[4];
	private JPanel jahresliterLegendPanel;

	/** Durchlaufzeiten: Streudiagramm + Histogramm (zwei separate ApexChart-Hosts). */
	private JPanel durchlaufPanel;
	private ApexChartView durchlaufScatterChartPanel;
	private ApexChartView durchlaufHistChartPanel;
	/**
	 * Four KPI cards, indexed in parallel across titles, values and sub-labels.
	 */
	private JLabel[] durchlaufKpiTitles = new JLabel[4];
	private JLabel[] durchlaufKpiValues = new JLabel[4];
	private JLabel[] durchlaufKpiSubs = new JLabel[4];
	private JLabel durchlaufFooterLabel;

	public PanelDatenauswertungChartJS() {
		this(null, null);
	}

	public PanelDatenauswertungChartJS(MainFrameAdmin mainFrame) {
		this(mainFrame, null);
	}

	public PanelDatenauswertungChartJS(MainFrameAddIn addInHost) {
		this(null, addInHost);
	}

	private PanelDatenauswertungChartJS(MainFrameAdmin mainFrame, MainFrameAddIn addInHost) {
		super(false);
		this.mainFrame = mainFrame;
		this.addInHost = addInHost;
		this.datenauswertungService = new DatenauswertungService();
		this.kundeService = new KundeService(); // Kunden-Service initialisieren

		// The public constructors pass at most one host. If both were set, the admin frame's
		// licence would win.
		if (mainFrame != null) {
			lizenz = mainFrame.getLizenz();
		} else if (addInHost != null) {
			lizenz = addInHost.getLizenz();
		}
		
		// Prüfe, ob Modul 07 aktiv ist
		if (lizenz != null && !LicenseChecker.isModuleActive(lizenz, "07")) {
			// Modul nicht aktiv - Hinweis im zentralisierten Design anzeigen
			showModuleDisabledMessage();
			// Returns before initComponents, so on this path all UI component fields stay null.
			return;
		}
		
		// Panel-Layout initialisieren (nur wenn Modul aktiv)
		remove(contentPanel);
		setLayout(new BorderLayout(10, 10));
		setBackground(DASHBOARD_BG);
		initComponents();
	}

	/**
	 * Prüft Produktionskontierung aus der Lizenz.
	 */
	private boolean istProduktionskontierungAktiv() {
		return LicenseChecker.istProduktionskontierungAktiv(lizenz);
	}
	
	/**
	 * Zeigt eine Meldung, dass Modul 07 nicht aktiv ist.
	 */
	private void showModuleDisabledMessage() {
		String[] features = {
			"Produktionsstatistiken und Diagramme",
			"Zeitraum-basierte Auswertungen",
			"Vergleiche zwischen Jahren und Monaten",
			"Export-Funktionen für Berichte"
		};
		
		ModuleDisabledPanelHelper.showModuleDisabledMessage(
			this,
			"07",
			"rsc/Icon/svg/toggle-off.svg",
			features,
			null
		);
	}

	private static final Color ACCENT_PRIMARY = new Color(24, 95, 165);
	private static final Color ACCENT_LIGHT = new Color(181, 212, 244);
	private static final Color ACCENT_MID = new Color(55, 138, 221);
	private static final Color GREEN_CHART = new Color(99, 153, 34);
	private static final Color BLUE_SOFT = new Color(133, 183, 235);
	private static final Color GREEN_SUB = new Color(59, 109, 17);
	private static final Color AMBER_SUB = new Color(133, 79, 11);
	/** Hintergrund des Panels. */
	private static final Color DASHBOARD_BG = new Color(241, 245, 249);
	/** Innenabstand der Hauptkarte. */
	private static final int MAIN_CARD_CONTENT_PADDING = 16;
	private static final Color CARD_BG = Color.WHITE;
	private static final Color SIDEBAR_BG = Color.WHITE;
	private static final Color BORDER_SUBTLE = new Color(226, 232, 240);
	private static final Color TEXT_MUTED = new Color(100, 116, 139);
	private static final Color TEXT_TERTIARY = new Color(153, 153, 153);
	private static final Color GREEN_PCT = new Color(60, 179, 74);
	/** Hintergrund der Zusammenfassungszeile im Rapport. */
	private static final Color RAPPORT_SUM_ROW_BG = new Color(241, 245, 249);
	/** Durchschnittslinie im Jahresliter-ApexChart */
	private static final Color JAHRESLITER_LANGMITTEL_LINE = new Color(33, 37, 41);
	private static final String JAHRESLITER_LANGMITTEL_LEGEND = "Langjähriger Durchschnitt";
	private static final Color HEATMAP_LOW = new Color(230, 241, 251);
	/** Farbe für maximales Volumen im Kalender. */
	private static final Color KAL_VOLUMEN_MAX = new Color(12, 68, 124);
	/**
	 * Corner arc of the calendar cells.
	 */
	private static final int KALENDER_ZELLE_ARC = 10;
	/** Ab dieser Literzahl im Kalender: Einheit kL. */
	private static final double KALENDER_ZELLE_K_AB_LITER = 100_000d;
	/** Bevorzugte Breite der Seitenleiste. */
	private static final int SIDEBAR_PANEL_PREF_WIDTH = 250;
	private static final String REPORT_TYPE_MENGENRAPPORT_OBST = "Mengenrapport Obstverarbeitung";
	private static final String REPORT_TYPE_DASHBOARD = "Übersicht Dashboard";
	private static final String REPORT_TYPE_JAHRES_BALKEN = "Monatsvergleich – Liter pro Monat über drei Jahre";
	private static final String REPORT_TYPE_KALENDER_TAGE = "Übersicht der produzierten Menge pro Produktionstag (Kalender)";
	private static final String REPORT_TYPE_ARTEN_VERGLEICH = "Aufstellung der verschiedenen Arten und optionaler Vergleich zum Vorjahr";
	private static final String REPORT_TYPE_ARTEN_PIE = "Arten-Verteilung (Literanteile)";
	private static final String REPORT_TYPE_VERARBEITUNG_MONAT = "Verarbeitung Geklärt / Naturtrüb (Monat)";
	private static final String REPORT_TYPE_GEBINDE_RANK = "Gebinde-Ranking nach Liter";
	private static final String REPORT_TYPE_AUFTRAG_STATUS = "Auftrags-Status Übersicht";
	private static final String REPORT_TYPE_TOP_KUNDEN = "Top-Kunden nach Liter";
	private static final String REPORT_TYPE_DURCHLAUF = "Durchlaufzeiten (Übersicht)";

	/** Karten-Gitter der Berichtsliste. */
	private JPanel reportTilesPanel;
	/** Daten des zuletzt angezeigten Rapports. */
	private Map<String, Object> lastRapportData;
	/** Typ des zuletzt angezeigten Rapports. */
	private String lastRapportTyp;
	/** Momentaufnahmen der zuletzt angezeigten Daten für den PDF-Export. */
	private Map<String, Object> lastJahresliterPdfSnapshot;
	private Map<String, Object> lastDurchlaufPdfSnapshot;
	private Map<String, Object> lastChartPdfSnapshot;

	/** Mindest-Vorjahressumme in Litern für einen Prozentvergleich (mind. 50 L bzw. 2 % der Basis). */
	private static double jahresliterMinVorjahrLiterFuerProzentVergleich(double basisJahrSummeLiter) {
		// Uses the larger of 50 L and 2 % of the base year's total. For example, a 1,000 L base
		// gives max(50, 20) = 50 L, and a 10,000 L base gives 200 L.
		return Math.max(50.0, basisJahrSummeLiter * 0.02);
	}

	/** CSS-Schriftfamilie aus {@link Config#getAppFont()} mit Fallback auf System-Schriften. */
	private static String adminUiFontFamilyCss() {
		String f = Config.getAppFont().getFamily();
		// A null or blank family name yields only the generic system fallback, with no empty
		// quoted name.
		if (f == null || f.isBlank()) {
			return "system-ui, sans-serif";
		}
		// Backslashes are escaped before quotes. If the order were reversed, the backslash added
		// in front of each quote would be doubled again and break the CSS string.
		String esc = f.replace("\\", "\\\\").replace("\"", "\\\"");
		return "\"" + esc + "\", system-ui, sans-serif";
	}

	/**
	 * Grundschrift für Swing-JLabels im HTML body.
	 * Familie und Größe aus {@link Config#getAppTextFont()}.
	 *
	 * @param widthPx wenn &gt; 0: feste CSS-Zeilenbreite (Zeilenumbruch); bei 0 nur Schrift
	 * @param extraCss optional, z. B. {@code color:#6b7280;max-width:640px;line-height:1.45;}
	 */
	private static String adminHtmlBodyStyle(int widthPx, String extraCss) {
		Font f = Config.getAppTextFont();
		// The family is placed inside single quotes below, so single quotes and backslashes are
		// escaped here.
		String family = f.getFamily().replace("\\", "\\\\").replace("'", "\\'");
		StringBuilder s = new StringBuilder();
		// A width of 0 or less leaves out the width rule, so the label does not wrap at a fixed
		// width.
		if (widthPx > 0) {
			s.append("width:").append(widthPx).append("px;");
		}
		s.append("font-family:'").append(family).append("',sans-serif;");
		s.append("font-size:").append(f.getSize()).append("pt");
		// A null or blank extraCss adds nothing, and the style then ends right after the font
		// size.
		if (extraCss != null && !extraCss.isBlank()) {
			// Adds a separator only when extraCss does not already start with one. For example,
			// size 12 with "color:#6b7280;" gives "...font-size:12pt;color:#6b7280;".
			if (!extraCss.startsWith(";") && s.charAt(s.length() - 1) != ';') {
				s.append(';');
			}
			s.append(extraCss);
		}
		return s.toString();
	}

	/**
	 * Liste der Berichte; der Mengenrapport nur bei aktiver Produktionskontierung.
	 */
	private String[] buildReportTypes() {
		// The array order is the order of the report list. The Mengenrapport is first only when
		// Produktionskontierung is active.
		if (istProduktionskontierungAktiv()) {
			return new String[] {
					REPORT_TYPE_MENGENRAPPORT_OBST,
					REPORT_TYPE_DASHBOARD,
					REPORT_TYPE_JAHRES_BALKEN,
					REPORT_TYPE_KALENDER_TAGE,
					REPORT_TYPE_ARTEN_VERGLEICH,
					REPORT_TYPE_ARTEN_PIE,
					REPORT_TYPE_VERARBEITUNG_MONAT,
					REPORT_TYPE_GEBINDE_RANK,
					REPORT_TYPE_AUFTRAG_STATUS,
					REPORT_TYPE_TOP_KUNDEN,
					REPORT_TYPE_DURCHLAUF,
			};
		}
		return new String[] {
				REPORT_TYPE_DASHBOARD,
				REPORT_TYPE_JAHRES_BALKEN,
				REPORT_TYPE_KALENDER_TAGE,
				REPORT_TYPE_ARTEN_VERGLEICH,
				REPORT_TYPE_ARTEN_PIE,
				REPORT_TYPE_VERARBEITUNG_MONAT,
				REPORT_TYPE_GEBINDE_RANK,
				REPORT_TYPE_AUFTRAG_STATUS,
				REPORT_TYPE_TOP_KUNDEN,
				REPORT_TYPE_DURCHLAUF,
		};
	}

	private String resolveReportTyp(String typ) {
		// The Mengenrapport is only offered while Produktionskontierung is active. A stored or
		// passed-in selection of it otherwise falls back to the dashboard.
		if (REPORT_TYPE_MENGENRAPPORT_OBST.equals(typ) && !istProduktionskontierungAktiv()) {
			return REPORT_TYPE_DASHBOARD;
		}
		return typ;
	}

	/**
	 * The center card that is active before any report has been chosen.
	 */
	private String activeCenterCardName = "DASHBOARD";

	/** Maximale Anzahl Beschriftungen beim Ring-Diagramm im Dashboard. */
	private static final int DASHBOARD_RING_MAX_LABELS = 5;

	/** Feste Spaltenbreiten der Rapport-Daten-Tabelle. */
	private static final int RAPPORT_TABLE_NR_WIDTH = 50;
	private static final int RAPPORT_TABLE_LIT_WIDTH = 90;

}
