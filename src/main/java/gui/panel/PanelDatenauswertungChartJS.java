/*
 * Builds the evaluation screen: a left sidebar of report buttons, a toolbar with year and month
 * filters, and a central CardLayout with cards for the welcome view, dashboard, three-year monthly
 * comparison, lead times, calendar, quantity report, a generic ApexChart card and an empty state.
 * Every load goes through ladeDiagramm, which reads the filters, runs ladeChartDaten on a
 * SwingWorker thread, and in done() routes the returned map by its "type" key to the renderer for
 * one card, which also sets activeCenterCardName. The hidden diagrammTypDropdown holds the
 * selected report key; sidebar buttons and dashboard link buttons write it before calling
 * ladeDiagramm. Renderers keep copies of their data (lastRapportData, lastChartPdfSnapshot and the
 * Jahresliter and Durchlauf snapshots), which exportiereDiagramm turns into a PDF for the visible
 * card. The full UI is built only when no license is present or module "07" is active.
 */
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
import core.ProductConfigurationManager;
import gui.chart.ApexChartSpec;
import gui.chart.DatenauswertungApexFactory;
import gui.component.SidebarNav;
import gui.dialog.MengenrapportLayoutPflegeDialog;
import java.awt.BasicStroke;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.PointerInfo;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.sql.SQLException;
import java.time.LocalDate;
import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ExecutionException;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JScrollBar;
import javax.swing.JViewport;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.event.ChangeListener;
import javax.swing.filechooser.FileNameExtensionFilter;
import model.Kunde;
import util.DatenauswertungPDFGenerator;
import util.DatenauswertungPDFGenerator.ChartPdfTable;
import util.ErrorHandler;
import util.KundeDisplayStrings;
import util.PDFGenerator;
import util.RoundedCornerBorder;
import util.StandardKpiKachel;
import util.SvgLoader;
import util.UIUtils;

/**
 * Panel für Datenauswertung mit Diagrammen.
 */
public class PanelDatenauswertungChartJS extends BasePanel {

	// Logging-System
	private static final LogManager logger = LogManager.getInstance();

    // UI-Komponenten
    // UI
	private JComboBox<String> jahrDropdown;
	// UI Components
	private JComboBox<String> monatDropdown;
	private JLabel monatLabel;
	/**
	 * Never shown to the user; it holds the key of the selected report. Sidebar buttons and
	 * dashboard link buttons write to it, and ladeDiagramm, aktualisiereDaten,
	 * updateMonatDropdownState and the PDF export read it back, so its items must be exactly the
	 * REPORT_TYPE strings from buildReportTypes.
	 */
	private JComboBox<String> diagrammTypDropdown;
	private JButton exportButton;
	private JButton refreshButton;

	// Host-Fenster
	private MainFrameAdmin mainFrame;
    /** Referenz zum Logik-Host für die Navigation aus diesem Reiter. */
	private MainFrameAddIn addInHost;

	// Datenfelder
	private LizenzManager lizenz;
	// Service
	private DatenauswertungService datenauswertungService;
	/**
	 * Used only by ladeEigenbetriebDaten, which reads the sender address printed on exported PDFs.
	 */
	private KundeService kundeService; // Service für Kunden-Informationen
	
	// Chart-Ansicht
    // Chart und Panels
    // Chart
	private ApexChartView chartPanel;
	/** Host-Karte für die Diagrammansichten. */
	private JPanel chartCardHost;

	/** Fußzeile mit „Mehr anzeigen“ für den Bericht Top-Kunden. */
    /** Fussbereich unter dem Diagramm; im leeren Zustand ausgeblendet. */
	private JPanel topKundenChartFooter;
	/**
	 * Sits in topKundenChartFooter below the generic chart; zeigeChart shows that footer only for
	 * the Top-Kunden report and only when the data map carries topKundenHasMore set to true.
	 */
	private JButton topKundenMehrButton;
	/**
	 * Upper bound and reset value for topKundenBerichtLimit; ladeTopKundenChartDaten clamps the
	 * limit into the range 1 to 15 before each query.
	 */
	private static final int TOP_KUNDEN_MAX = 15;
	/**
	 * Number of customers asked for in the Top-Kunden report; reset to 15 whenever the selected
	 * year differs from topKundenBerichtJahrKey.
	 */
	private int topKundenBerichtLimit = TOP_KUNDEN_MAX;
	/** Derzeit angezeigtes Jahr im Bericht Top-Kunden. */
	private String topKundenBerichtJahrKey;

	// Willkommen-Panel
    /** Wird beim Start gezeigt. */
	private JPanel welcomePanel;

	// Rapport-Panel
	private JPanel rapportPanel;
	// Jahresliter: drei Jahre (Basisjahr + zwei Vorjahre)
	private JLabel erklaerungLabel;
    /** Inhalt der Kalender-Ansicht; gescrollt wird über {@link #kalenderAnsichtScroll}. */
	private JPanel kalenderAnsichtInner;
	/**
	 * Scroll pane around kalenderAnsichtInner. Its viewport and both scroll bars clear the
	 * day-cell hover state on every movement, and scrollKalenderZuMonatssektion sets its vertical
	 * bar directly to bring one month section into view.
	 */
	private JScrollPane kalenderAnsichtScroll;
    // CardLayout für Welcome/Rapport/Diagramm
	private CardLayout centerCardLayout;
	/**
	 * Cards are registered under WELCOME, RAPPORT, CHART, JAHRES_LITER, DURCHLAUF, EMPTY, KALENDER
	 * and DASHBOARD. Each show call uses one of these exact names and also sets
	 * activeCenterCardName, because exportiereDiagramm decides by that field which data to export.
	 */
	private JPanel centerPanel; // zentraler Bereich mit CardLayout
	/** Anzeige bei fehlenden Daten statt leerem Chart. */
	private JPanel emptyDataPanel;
	/**
	 * The four empty-state components; updateEmptyStateTexts and
	 * updateDatabaseUnavailableEmptyState each overwrite icon, title, subtitle and suggestions, so
	 * the EMPTY card does not keep text from an earlier case.
	 */
	private JLabel emptyStateIconLabel;
	private JLabel emptyStateTitle;
	private JLabel emptyStateSubtitle;
	private JLabel emptyStateSuggestions;

	// Dashboard (große zusammengefasste Übersicht)
	private JPanel dashboardPanel;
	/**
	 * Filled by buildDashboardPanel in the order total liters, yield, orders, average lead time;
	 * renderDashboard writes value and sub texts by the same indices.
	 */
	private JLabel[] dashboardKpiLabels = new JLabel[4];
	private JLabel[] dashboardKpiValues = new JLabel[4];
	private JLabel[] dashboardKpiSubs = new JLabel[4];
	/**
	 * Six chart hosts for the dashboard grid.
	 */
	// Dashboard-Charts (6)
	private ApexChartView[] dashboardCharts = new ApexChartView[6];
	/**
	 * 4 × 13 grid that holds one cell per calendar week 1 to 52; renderDashboard removes and
	 * recreates all cells on every call.
	 */
	private JPanel dashboardHeatmapGrid;

	/** Jahresliter (Monatsvergleich): Chart, KPI-Karten und Legende. */
	private JPanel jahresliterPanel;
	/**
	 * Chart of the three-year comparison; exportiereDiagramm takes its PNG when the JAHRES_LITER
	 * card is active.
	 */
	private ApexChartView jahresliterChartPanel;
	private JLabel[] jahresliterKpiTitles = new JLabel[4];
	private JLabel[] jahresliterKpiValues = new JLabel[4];
	private JLabel[] jahresliterKpiSubs = new JLabel[4];
	/**
	 * Cleared and refilled by rebuildJahresliterLegend on every render, so the year labels follow
	 * the loaded data.
	 */
	private JPanel jahresliterLegendPanel;

	/** Durchlaufzeiten: Streudiagramm + Histogramm (zwei separate ApexChart-Hosts). */
	// Durchlaufzeiten-View
	private JPanel durchlaufPanel;
	// Tage × Liter (x-Achse Tage, y Liter)
	private ApexChartView durchlaufScatterChartPanel;
	// Tage × Anzahl
	private ApexChartView durchlaufHistChartPanel;
	/**
	 * Tiles of the lead-time view in the order average, fastest order, slowest order and outlier
	 * count, as written by zeigeDurchlaufMockup.
	 */
	private JLabel[] durchlaufKpiTitles = new JLabel[4];
	private JLabel[] durchlaufKpiValues = new JLabel[4];
	private JLabel[] durchlaufKpiSubs = new JLabel[4];
	/**
	 * Starts with a single space so the label keeps a line height; zeigeDurchlaufMockup blanks and
	 * hides it on each render.
	 */
	private JLabel durchlaufFooterLabel;

	/**
	 * With no host no license is read, so lizenz stays null, the module check in the private
	 * constructor is skipped and the full UI is built.
	 */
	public PanelDatenauswertungChartJS() {
		this(null, null);
	}

	/**
	 * Admin host variant; the license is taken from mainFrame.
	 */
	public PanelDatenauswertungChartJS(MainFrameAdmin mainFrame) {
		this(mainFrame, null);
	}

	/**
	 * Add-in host variant; the license is taken from addInHost, and the Mengenrapport layout
	 * button opens the add-in host's maintenance view instead of a dialog.
	 */
	public PanelDatenauswertungChartJS(MainFrameAddIn addInHost) {
		this(null, addInHost);
	}

	/**
	 * All public constructors end here with at most one non-null host. The services are created
	 * before the license check, so both exist even when only the module-disabled hint is shown.
	 */
	private PanelDatenauswertungChartJS(MainFrameAdmin mainFrame, MainFrameAddIn addInHost) {
		super(false);
		this.mainFrame = mainFrame;
		this.addInHost = addInHost;
		this.datenauswertungService = new DatenauswertungService();
		this.kundeService = new KundeService(); // Kunden-Service initialisieren

		// The admin host wins if both were given; with neither, lizenz stays null and the module
		// check below is skipped.
		if (mainFrame != null) {
			lizenz = mainFrame.getLizenz();
		} else if (addInHost != null) {
			lizenz = addInHost.getLizenz();
		}
		
		// Prüfe, ob Modul 07 aktiv ist
		if (lizenz != null && !LicenseChecker.isModuleActive(lizenz, "07")) {
			// Modul nicht aktiv - Hinweis im zentralisierten Design anzeigen
			showModuleDisabledMessage();
			// Returning here leaves every UI field null, so no loading, rendering or export method
			// of this panel may run on this path.
			return;
		}
		
		// Panel-Layout initialisieren (nur wenn Modul aktiv)
		remove(contentPanel);
		setLayout(new BorderLayout(10, 10));
		setBackground(DASHBOARD_BG);
		// Must run after lizenz is set, because initComponents asks istProduktionskontierungAktiv
		// to decide on the Mengenrapport button and the welcome hint.
		initComponents();
	}

	/**
	 * Prüft Produktionskontierung aus der Lizenz.
	 */
	private boolean istProduktionskontierungAktiv() {
		// Decides whether the Mengenrapport report key is offered, whether its sidebar button
		// exists, and whether the layout-maintenance button and its explanation appear in the
		// report.
		return LicenseChecker.istProduktionskontierungAktiv(lizenz);
	}
	
	/**
	 * Zeigt eine Meldung, dass Modul 07 nicht aktiv ist.
	 */
	private void showModuleDisabledMessage() {
		// Feature lines passed to the shared module-disabled view together with the module number
		// and the toggle-off icon.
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

	/** Akzent Jahresliter (Diagramm) */
    /** Blauer Akzent für Aktionen und Markierungen. */
	private static final Color ACCENT_PRIMARY = new Color(24, 95, 165);
	private static final Color ACCENT_LIGHT = new Color(181, 212, 244);
	private static final Color ACCENT_MID = new Color(55, 138, 221);
	private static final Color GREEN_CHART = new Color(99, 153, 34);
	private static final Color BLUE_SOFT = new Color(133, 183, 235);
	private static final Color GREEN_SUB = new Color(59, 109, 17);
	private static final Color AMBER_SUB = new Color(133, 79, 11);
	/** Hintergrund des Panels. */
    /** Heller Hintergrund hinter den Karten. */
	private static final Color DASHBOARD_BG = new Color(241, 245, 249);
	/** Innenabstand der Hauptkarte. */
	private static final int MAIN_CARD_CONTENT_PADDING = 16;
	// UI Design Colors
    /** Karten- und Tabellen-Hintergrund. */
	private static final Color CARD_BG = Color.WHITE;
	private static final Color SIDEBAR_BG = Color.WHITE;
    /** Dezente Rahmen und Trennlinien. */
	private static final Color BORDER_SUBTLE = new Color(226, 232, 240);
    /** Sekundärtext. */
	private static final Color TEXT_MUTED = new Color(100, 116, 139);
    /** Tertiärtext in Tabellenzellen. */
	private static final Color TEXT_TERTIARY = new Color(153, 153, 153);
    /** Grüner Akzent für den zweiten Anteil (z. B. Bio). */
	private static final Color GREEN_PCT = new Color(60, 179, 74);
	/** Hintergrund der Zusammenfassungszeile im Rapport. */
    /** Hintergrund für Summenzeilen in der Rapport-Tabelle. */
	private static final Color RAPPORT_SUM_ROW_BG = new Color(241, 245, 249);
	/** Durchschnittslinie im Jahresliter-ApexChart */
	/** Langjähriger Durchschnitt — dunkle durchgezogene Linie (wenig farbig). */
	private static final Color JAHRESLITER_LANGMITTEL_LINE = new Color(33, 37, 41);
	private static final String JAHRESLITER_LANGMITTEL_LEGEND = "Langjähriger Durchschnitt";
	private static final Color HEATMAP_LOW = new Color(230, 241, 251);
	/** Farbe für maximales Volumen im Kalender. */
/** Dunkelste Kalender-Farbstufe (Volumen nahe am Monatsmaximum). */
	private static final Color KAL_VOLUMEN_MAX = new Color(12, 68, 124);
	private static final int KALENDER_ZELLE_ARC = 10;
	/** Ab dieser Literzahl im Kalender: Einheit kL. */
	private static final double KALENDER_ZELLE_K_AB_LITER = 100_000d;
	/** Bevorzugte Breite der Seitenleiste. */
	private static final int SIDEBAR_PANEL_PREF_WIDTH = 250;
	/**
	 * These strings are the report keys: dropdown items, the reportType client property of each
	 * sidebar button, and case labels in ladeChartDaten and berichtAnzeigeTitel, several of which
	 * repeat them as literals, so a change must be made in every place at once.
	 */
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
  /** Zuletzt gerenderte Chart-Rohdaten (für konsistenten PDF-Export). */
	private Map<String, Object> lastChartPdfSnapshot;

	/** Mindest-Vorjahressumme in Litern für einen Prozentvergleich (mind. 50 L bzw. 2 % der Basis). */
	private static double jahresliterMinVorjahrLiterFuerProzentVergleich(double basisJahrSummeLiter) {
		// Worked numbers: a base year of 10,000 L gives max(50, 200) = 200 L, so a previous year
		// below 200 L gets no percentage; a base of 1,000 L gives max(50, 20) = 50 L.
		return Math.max(50.0, basisJahrSummeLiter * 0.02);
	}

	/** CSS-Schriftfamilie aus {@link Config#getAppFont()} mit Fallback auf System-Schriften. */
	private static String adminUiFontFamilyCss() {
		String f = Config.getAppFont().getFamily();
		if (f == null || f.isBlank()) {
			return "system-ui, sans-serif";
		}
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
		// Builds the inline CSS for an HTML JLabel body from the configured text font; single
		// quotes and backslashes in the family name are escaped because the family is written
		// inside single quotes.
		Font f = Config.getAppTextFont();
		String family = f.getFamily().replace("\\", "\\\\").replace("'", "\\'");
		StringBuilder s = new StringBuilder();
		// A width forces Swing's HTML renderer to wrap lines at that width; with 0 the label stays
		// on one line.
		if (widthPx > 0) {
			s.append("width:").append(widthPx).append("px;");
		}
		s.append("font-family:'").append(family).append("',sans-serif;");
		s.append("font-size:").append(f.getSize()).append("pt");
		if (extraCss != null && !extraCss.isBlank()) {
			// The font-size part ends without a semicolon, so one is added before extra CSS.
			// Example: widthPx 640 and "line-height:1.6;margin:0" give
			// "width:640px;font-family:'F',sans-serif;font-size:12pt;line-height:1.6;margin:0" for
			// a 12 pt font F.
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
		// Both arrays share the same order; the Mengenrapport key is only present first in the
		// list when production accounting is active.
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
		// Maps a stale Mengenrapport selection to the dashboard when production accounting is off,
		// so a request for that report can never reach the database without the license feature;
		// any other key is returned unchanged.
		if (REPORT_TYPE_MENGENRAPPORT_OBST.equals(typ) && !istProduktionskontierungAktiv()) {
			return REPORT_TYPE_DASHBOARD;
		}
		return typ;
	}

    /** Aktuell im center CardLayout sichtbare Karte (Bericht-Kacheln → welcher Bericht). */
    /** Name der aktiven Center-Card; der PDF-Export folgt dieser Auswertung. */
    /**
     * Aktuell sichtbare Karte der zentralen Fläche.
     */
	private String activeCenterCardName = "DASHBOARD";

	/** Maximale Anzahl Beschriftungen beim Ring-Diagramm im Dashboard. */
	private static final int DASHBOARD_RING_MAX_LABELS = 5;

	/** Feste Spaltenbreiten der Rapport-Daten-Tabelle. */
	private static final int RAPPORT_TABLE_NR_WIDTH = 50;
	private static final int RAPPORT_TABLE_LIT_WIDTH = 90;


    /**
     * Builds the whole widget tree once: sidebar with report buttons, toolbar with filters, and
     * the center CardLayout with all eight cards; then it selects the dashboard and queues the
     * first load. The load is deferred with invokeLater, so every field that listeners and
     * renderers use is already assigned when it runs.
     */
    private void initComponents() {
        setBackground(DASHBOARD_BG);

        JPanel mainLayout = new JPanel(new BorderLayout(0, 0));
        mainLayout.setBackground(DASHBOARD_BG);

        JPanel sidebar = new JPanel();
        sidebar.setLayout(new BoxLayout(sidebar, BoxLayout.Y_AXIS));
        sidebar.setBackground(SIDEBAR_BG);
        // BorderLayout.WEST uses the preferred width, so the sidebar stays 250 px wide; the
        // preferred height 0 is ignored there.
        sidebar.setPreferredSize(new Dimension(250, 0));
        sidebar.setMinimumSize(new Dimension(250, 1));
        sidebar.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createMatteBorder(0, 0, 0, 1, Color.LIGHT_GRAY),
                BorderFactory.createEmptyBorder(20, 20, 20, 20)
        ));

        JLabel sidebarTitle = new JLabel("Auswertungen");
        sidebarTitle.setFont(Config.getAppFont().deriveFont(Font.BOLD, 16f));
        sidebarTitle.setForeground(Config.getAppTextColor());
        sidebarTitle.setAlignmentX(Component.LEFT_ALIGNMENT);

        sidebar.add(sidebarTitle);

        sidebar.add(Box.createVerticalStrut(20));

        // Assigned before any button is added, because selectNavButton and
        // findNavButtonForReportType search its direct children for JButtons.
        reportTilesPanel = new JPanel();
        reportTilesPanel.setLayout(new BoxLayout(reportTilesPanel, BoxLayout.Y_AXIS));
        reportTilesPanel.setBackground(SIDEBAR_BG);
        reportTilesPanel.setAlignmentX(Component.LEFT_ALIGNMENT);

        // Headings, buttons and struts all go into reportTilesPanel; only the JButtons among them
        // take part in the active-state group.
        addSidebarSectionHeading(reportTilesPanel, "Mengenrapport");
        // The dashboard button is kept so it can be marked active at the end of this method.
        JButton navDash = addSidebarNavButton(reportTilesPanel, "Übersicht", "Übersicht Dashboard");
        // The Mengenrapport button is only created with production accounting, matching
        // buildReportTypes.
        if (istProduktionskontierungAktiv()) {
            addSidebarNavButton(
                    reportTilesPanel,
                    "Mengenrapport (Meldeschema)",
                    "Mengenrapport Obstverarbeitung");
        }
        addSidebarNavButton(reportTilesPanel, "Monatsvergleich", "Monatsvergleich – Liter pro Monat über drei Jahre");
        addSidebarNavButton(
                reportTilesPanel,
                "Kalender-Ansicht",
                "Übersicht der produzierten Menge pro Produktionstag (Kalender)");

        addSidebarSectionHeading(reportTilesPanel, "Obstverarbeitung");
        addSidebarNavButton(reportTilesPanel, "Arten-Verteilung", "Arten-Verteilung (Literanteile)");
        addSidebarNavButton(
                reportTilesPanel,
                "Vorjahresvergleich",
                "Aufstellung der verschiedenen Arten und optionaler Vergleich zum Vorjahr");
        addSidebarNavButton(reportTilesPanel, "Verarbeitungstypen", "Verarbeitung Geklärt / Naturtrüb (Monat)");
        addSidebarNavButton(reportTilesPanel, "Gebinde-Ranking", "Gebinde-Ranking nach Liter");

        addSidebarSectionHeading(reportTilesPanel, "Aufträge");
        addSidebarNavButton(reportTilesPanel, "Status-Übersicht", "Auftrags-Status Übersicht");
        addSidebarNavButton(reportTilesPanel, "Top-Kunden", "Top-Kunden nach Liter");
        addSidebarNavButton(reportTilesPanel, "Durchlaufzeiten", "Durchlaufzeiten (Übersicht)");

        sidebar.add(reportTilesPanel);
        sidebar.add(Box.createVerticalGlue());

        mainLayout.add(sidebar, BorderLayout.WEST);

        JPanel contentArea = new JPanel(new BorderLayout(0, 0));
        contentArea.setBackground(DASHBOARD_BG);
        contentArea.setBorder(BorderFactory.createEmptyBorder(16, 20, 16, 20));

        // Hauptbereich über gesamte Inhaltsbreite
        JPanel contentBody = new JPanel(new BorderLayout(0, 6));
        contentBody.setBackground(DASHBOARD_BG);

        JLabel contentTitle = new JLabel("Datenauswertung");
        contentTitle.setFont(Config.getAppFontH4());
        contentTitle.setForeground(Config.getAppTextColor());

        // The list starts with "Alle" followed by the years from the service, or by a fallback
        // range when that query fails.
        jahrDropdown = new JComboBox<>(ladeVerfügbareJahre());
        // On a non-editable JComboBox setSelectedItem ignores a value that is not in the list, so
        // if the current year has no data the selection stays on "Alle".
        jahrDropdown.setSelectedItem(String.valueOf(LocalDate.now().getYear()));
        jahrDropdown.setFont(Config.getAppTextFont());

        // "Alle" sits at index 0 so that each month's index equals its number 1 to 12;
        // monatFilterMonat1bis12 relies on that layout.
        String[] monateMitAlle = new String[13];
        monateMitAlle[0] = "Alle";
        System.arraycopy(new String[]{"Januar", "Februar", "März", "April", "Mai", "Juni", "Juli", "August",
                "September", "Oktober", "November", "Dezember"}, 0, monateMitAlle, 1, 12);
        monatDropdown = new JComboBox<>(monateMitAlle);
        monatDropdown.setSelectedIndex(0);
        monatDropdown.setFont(Config.getAppTextFont());

        // Built from buildReportTypes so the license decides whether the Mengenrapport key is a
        // valid item; hidden because the sidebar is the visible selector.
        diagrammTypDropdown = new JComboBox<>(buildReportTypes());
        diagrammTypDropdown.setFont(Config.getAppTextFont());
        diagrammTypDropdown.setVisible(false);

        // Width is set after the shared style so the fixed widths of 100, 100 and 320 px win over
        // any size the style sets.
        UIUtils.applyRoundedFilterFieldStyle(jahrDropdown, monatDropdown, diagrammTypDropdown);
        jahrDropdown.setPreferredSize(new Dimension(100, jahrDropdown.getPreferredSize().height));
        monatDropdown.setPreferredSize(new Dimension(100, monatDropdown.getPreferredSize().height));
        diagrammTypDropdown.setPreferredSize(new Dimension(320, diagrammTypDropdown.getPreferredSize().height));

        JButton loadButton = UIUtils.createStandardAdminButton("Auswertung laden", 150);
        // Uses whatever report and filters are selected at click time.
        loadButton.addActionListener(e -> ladeDiagramm());

        // Width grows with the label: 12 px per character plus 44 px, at least 150. For
        // "Aktualisieren" (13 characters) that is max(150, 12 × 13 + 44) = 200 px.
        int rw = Math.max(150, 12 * "Aktualisieren".length() + 44);
        refreshButton = UIUtils.createStandardAdminButton("Aktualisieren", rw);
        UIUtils.applyRefreshIcon(refreshButton);
        refreshButton.addActionListener(e -> aktualisiereDaten());

        exportButton = UIUtils.createStandardAdminButton("Exportieren", 150);
        exportButton.addActionListener(e -> exportiereDiagramm());

        JPanel toolbar = new JPanel(new BorderLayout(12, 0));
        toolbar.setBackground(DASHBOARD_BG);
        toolbar.setBorder(BorderFactory.createEmptyBorder(6, 0, 6, 0));

        JPanel titleSlot = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        titleSlot.setOpaque(false);
        titleSlot.add(contentTitle);
        toolbar.add(titleSlot, BorderLayout.WEST);

        JPanel filters = new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 0));
        filters.setOpaque(false);
        monatLabel = createFilterLabel("Monat");
        filters.add(createFilterLabel("Jahr"));
        filters.add(jahrDropdown);
        filters.add(monatLabel);
        filters.add(monatDropdown);
        filters.add(loadButton);
        filters.add(refreshButton);
        filters.add(exportButton);
        toolbar.add(filters, BorderLayout.EAST);

        JPanel topStack = new JPanel();
        topStack.setLayout(new BoxLayout(topStack, BoxLayout.Y_AXIS));
        topStack.setBackground(DASHBOARD_BG);
        topStack.add(toolbar);
        contentBody.add(topStack, BorderLayout.NORTH);

        // CardLayout-Panel: Welcome-Screen, Rapport oder Diagramm
        centerCardLayout = new CardLayout();
        // Every view of the report area lives in this one CardLayout; only one card is visible at
        // a time.
        centerPanel = new JPanel(centerCardLayout);
        centerPanel.setBackground(CARD_BG);
        centerPanel.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(BORDER_SUBTLE, 1),
                BorderFactory.createEmptyBorder(0, 0, 0, 0)
        ));

        // Card 1: Welcome-Screen
        welcomePanel = createWelcomePanel();
        // Shown from construction until the first load finishes and replaces it.
        centerPanel.add(welcomePanel, "WELCOME");

        // Card 2: Rapport-Bereich (leer)
        rapportPanel = new JPanel(new BorderLayout());
        rapportPanel.setBackground(DASHBOARD_BG);
        rapportPanel.setBorder(BorderFactory.createEmptyBorder());
        // Left empty here; zeigeRapport removes its content and rebuilds it for each loaded
        // report.
        centerPanel.add(rapportPanel, "RAPPORT");

        // Card 3: Chart-Bereich
        chartPanel = new ApexChartView(new Dimension(800, 600));
        chartPanel.setBackground(CARD_BG);
        chartPanel.setBorder(BorderFactory.createEmptyBorder(20, 20, 20, 20));

        // Holds the generic chart in the center and the Top-Kunden footer below it; this host, not
        // chartPanel alone, is the CHART card.
        chartCardHost = new JPanel(new BorderLayout(0, 0));
        chartCardHost.setBackground(CARD_BG);
        chartCardHost.add(chartPanel, BorderLayout.CENTER);

        // Hidden by default; zeigeChart, zeigeKeineDatenNachricht and
        // zeigeDatenbankNichtErreichbar all set its visibility.
        topKundenChartFooter = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 4));
        topKundenChartFooter.setOpaque(false);
        topKundenChartFooter.setBorder(BorderFactory.createEmptyBorder(0, 20, 12, 20));
        topKundenChartFooter.setVisible(false);
        topKundenMehrButton = new JButton("Weitere 15 anzeigen");
        topKundenMehrButton.setFont(Config.getAppTextFont());
        styleSecondaryButton(topKundenMehrButton);
        topKundenMehrButton.addActionListener(e -> {
            topKundenBerichtLimit += 15;
            ladeDiagramm();
        });
        topKundenChartFooter.add(topKundenMehrButton);
        chartCardHost.add(topKundenChartFooter, BorderLayout.SOUTH);

        centerPanel.add(chartCardHost, "CHART");

        // Wrapped by wrapScrollableViewportWidth; with the horizontal scroll bar disabled the
        // content follows the viewport width instead of scrolling sideways.
        jahresliterPanel = buildJahresliterPanel();
        JScrollPane jahresliterScroll = new JScrollPane(jahresliterPanel);
        jahresliterScroll.setBorder(BorderFactory.createEmptyBorder());
        jahresliterScroll.setHorizontalScrollBarPolicy(
                JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        // 16 px per wheel step or arrow click; the default unit of one pixel makes these long
        // pages scroll very slowly. The same value is used for every scrollable card.
        jahresliterScroll.getVerticalScrollBar().setUnitIncrement(16);
        jahresliterScroll.getViewport().setBackground(DASHBOARD_BG);
        centerPanel.add(jahresliterScroll, "JAHRES_LITER");

        durchlaufPanel = buildDurchlaufPanel();
        JScrollPane durchlaufScroll = new JScrollPane(durchlaufPanel);
        durchlaufScroll.setBorder(BorderFactory.createEmptyBorder());
        durchlaufScroll.getVerticalScrollBar().setUnitIncrement(16);
        durchlaufScroll.getViewport().setBackground(DASHBOARD_BG);
        centerPanel.add(durchlaufScroll, "DURCHLAUF");

        // One shared empty-state card; its texts are rewritten by updateEmptyStateTexts or
        // updateDatabaseUnavailableEmptyState before each show.
        emptyDataPanel = createEmptyDataPanel();
        centerPanel.add(emptyDataPanel, "EMPTY");

        kalenderAnsichtInner = new JPanel();
        kalenderAnsichtInner.setLayout(new BoxLayout(kalenderAnsichtInner, BoxLayout.Y_AXIS));
        kalenderAnsichtInner.setBackground(DASHBOARD_BG);
        kalenderAnsichtInner.setBorder(BorderFactory.createEmptyBorder(16, 16, 16, 16));
        kalenderAnsichtScroll = new JScrollPane(kalenderAnsichtInner);
        kalenderAnsichtScroll.setBorder(BorderFactory.createEmptyBorder());
        kalenderAnsichtScroll.getVerticalScrollBar().setUnitIncrement(16);
        kalenderAnsichtScroll.getViewport().setBackground(DASHBOARD_BG);
        // Scrolling moves day cells under a still mouse without firing enter or exit events, so
        // every viewport change and bar adjustment clears the hover frames and then reapplies one
        // to the cell now under the pointer.
        ChangeListener kalenderHoverBeiScrollZurueck = e -> clearKalenderTagZellenHover();
        kalenderAnsichtScroll.getViewport().addChangeListener(kalenderHoverBeiScrollZurueck);
        kalenderAnsichtScroll.getVerticalScrollBar().addAdjustmentListener(e -> clearKalenderTagZellenHover());
        kalenderAnsichtScroll.getHorizontalScrollBar()
                .addAdjustmentListener(e -> clearKalenderTagZellenHover());
        centerPanel.add(kalenderAnsichtScroll, "KALENDER");

        // Charts inside are registered in dashboardCharts by wrapChartCard while this panel is
        // built.
        dashboardPanel = buildDashboardPanel();
        JScrollPane dashboardScroll = new JScrollPane(dashboardPanel);
        dashboardScroll.setBorder(BorderFactory.createEmptyBorder());
        dashboardScroll.getVerticalScrollBar().setUnitIncrement(16);
        dashboardScroll.getViewport().setBackground(DASHBOARD_BG);
        centerPanel.add(dashboardScroll, "DASHBOARD");

        JPanel centerCardWrapper = new JPanel(new BorderLayout(0, 0));
        centerCardWrapper.setBackground(DASHBOARD_BG);
        centerCardWrapper.setBorder(BorderFactory.createEmptyBorder(6, 0, 0, 0));
        centerCardWrapper.add(centerPanel, BorderLayout.CENTER);

        contentBody.add(centerCardWrapper, BorderLayout.CENTER);
        contentArea.add(contentBody, BorderLayout.CENTER);
        mainLayout.add(contentArea, BorderLayout.CENTER);
        add(mainLayout, BorderLayout.CENTER);

        // Seeds the hidden selector with the dashboard key so the deferred first load renders the
        // dashboard.
        diagrammTypDropdown.setSelectedItem("Übersicht Dashboard");
        selectNavButton(navDash);
        // Runs after the selector is set, so the month filter starts enabled, as the dashboard
        // uses it.
        updateMonatDropdownState();
        // The welcome card is visible until the SwingWorker of the first load reaches done().
        centerCardLayout.show(centerPanel, "WELCOME");
        activeCenterCardName = "WELCOME";

        // Deferred so construction finishes and the panel can be added to its host before the
        // first query starts.
        SwingUtilities.invokeLater(this::ladeDiagramm);

        erklaerungLabel = new JLabel();
        erklaerungLabel.setVisible(false);

        if (mainFrame != null) {
        }
    }

    /** Überschrift über einer Gruppe von Navigationsbuttons (Bold, Textfarbe). */
    private void addSidebarSectionHeading(JPanel panel, String title) {
        // A top gap of 15 px is added only when the panel already has content, so the first
        // heading sits flush at the top.
        panel.add(Box.createVerticalStrut(panel.getComponentCount() > 0 ? 15 : 0));
        JLabel l = new JLabel(title);
        l.setFont(Config.getAppFont().deriveFont(Font.BOLD, 16f));
        l.setForeground(Config.getAppTextColor());
        l.setAlignmentX(Component.LEFT_ALIGNMENT);
        panel.add(l);
        panel.add(Box.createVerticalStrut(15));
    }

    /**
     * Creates a sidebar button whose reportType client property carries the report key;
     * findNavButtonForReportType matches buttons by that property.
     */
    private JButton addSidebarNavButton(JPanel panel, String label, String reportKey) {
        JButton b = SidebarNav.createNavButton(label);
        b.putClientProperty("reportType", reportKey);
        b.addActionListener(e -> {
            // The key goes into the hidden selector first, because updateMonatDropdownState and
            // ladeDiagramm read the report from there.
            diagrammTypDropdown.setSelectedItem(reportKey);
            selectNavButton(b);
            updateMonatDropdownState();
            ladeDiagramm();
        });
        panel.add(b);
        panel.add(Box.createVerticalStrut(10));
        return b;
    }

    private void selectNavButton(JButton btn) {
        if (reportTilesPanel == null) {
            return;
        }

        // Only direct JButton children count; headings and struts in the same panel are skipped,
        // so the group is exactly the report buttons.
        List<JButton> group = new ArrayList<>();
        for (Component c : reportTilesPanel.getComponents()) {
            if (c instanceof JButton jb) {
                group.add(jb);
            }
        }

        SidebarNav.applyActiveState(group, btn);
    }

    /** Gewählter Monat (1–12) oder null bei "Alle". */
    private Integer monatFilterMonat1bis12() {
        // Index 0 ("Alle") gives null, any other index is the month itself, e.g. index 3 gives 3
        // for March; a missing selection (-1) also gives null.
        int i = monatDropdown.getSelectedIndex();
        if (i <= 0) return null;
        return i;
    }

    /**
     * Builds the dashboard page: a KPI row, then rows of chart cards. The index passed to
     * wrapChartCard fixes the slot in dashboardCharts that renderDashboard fills: 0 monthly
     * comparison, 1 order status, 2 species shares, 3 yield per month, 4 top customers, 5
     * processing per month.
     */
    private JPanel buildDashboardPanel() {
        JPanel root = new JPanel();
        root.setLayout(new BoxLayout(root, BoxLayout.Y_AXIS));
        root.setBackground(DASHBOARD_BG);
        root.setBorder(BorderFactory.createEmptyBorder(16, 16, 16, 16));
        root.setAlignmentX(Component.LEFT_ALIGNMENT);

        JPanel kpiRow = new JPanel(new GridLayout(1, 4, 10, 0));
        kpiRow.setOpaque(false);
        kpiRow.setAlignmentX(Component.LEFT_ALIGNMENT);
        // BoxLayout hands extra height to children up to their maximum size, so each row is capped
        // to keep its planned height.
        kpiRow.setMaximumSize(new Dimension(Integer.MAX_VALUE, 130));
        String[] kpiTitles = {"GESAMTLITER", "AUSBEUTE Ø", "AUFTRÄGE", "Ø DURCHLAUFZEIT"};
        // The tile labels are stored by index so renderDashboard can address them without
        // searching the tree.
        for (int i = 0; i < 4; i++) {
            StandardKpiKachel k = StandardKpiKachel.create(kpiTitles[i]);
            dashboardKpiLabels[i] = k.title;
            dashboardKpiValues[i] = k.value;
            dashboardKpiSubs[i] = k.sub;
            kpiRow.add(k.panel);
        }
        root.add(kpiRow);

        root.add(Box.createVerticalStrut(14));

        JPanel row1 = new JPanel(new GridLayout(1, 3, 12, 12));
        row1.setOpaque(false);
        row1.setAlignmentX(Component.LEFT_ALIGNMENT);
        row1.add(wrapChartCard("Gesamtliter pro Monat – Jahr vs. Vorjahr", 0,
                "Monatsvergleich – Liter pro Monat über drei Jahre"));
        row1.add(wrapChartCard("Auftrags-Status", 1, "Auftrags-Status Übersicht"));
        row1.add(wrapChartCard("Arten-Verteilung", 2, "Arten-Verteilung (Literanteile)"));
        row1.setMaximumSize(new Dimension(Integer.MAX_VALUE, 248));
        root.add(row1);

        root.add(Box.createVerticalStrut(12));

        JPanel rowAusbeuteSaison = new JPanel(new GridLayout(1, 2, 12, 12));
        rowAusbeuteSaison.setOpaque(false);
        rowAusbeuteSaison.setAlignmentX(Component.LEFT_ALIGNMENT);
        // This card links to the dashboard key itself, so its link button reloads the current
        // view.
        rowAusbeuteSaison.add(wrapChartCard("Ausbeute in % nach Monat (nur mit Rohstoff-kg)", 3, "Übersicht Dashboard"));
        JPanel heatCard = new JPanel(new BorderLayout(8, 8));
        heatCard.setAlignmentX(Component.LEFT_ALIGNMENT);
        heatCard.setBackground(CARD_BG);
        heatCard.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(BORDER_SUBTLE, 1),
                BorderFactory.createEmptyBorder(14, 14, 14, 14)
        ));
        // The seasonality card is built here by hand instead of with wrapChartCard, because it
        // holds a grid of week cells instead of an ApexChart.
        heatCard.add(createDashboardChartCardHeader(
                "Saisonalität – Produktionskalender (KW)",
                "Übersicht der produzierten Menge pro Produktionstag (Kalender)"), BorderLayout.NORTH);
        // 4 rows × 13 columns give 52 cells, one per calendar week 1 to 52 as filled by
        // renderDashboard.
        dashboardHeatmapGrid = new JPanel(new GridLayout(4, 13, 3, 3));
        dashboardHeatmapGrid.setOpaque(false);
        heatCard.add(dashboardHeatmapGrid, BorderLayout.CENTER);
        JPanel legend = new JPanel(new FlowLayout(FlowLayout.LEFT, 10, 0));
        legend.setOpaque(false);
        JLabel legLo = new JLabel("0 L");
        legLo.setFont(Config.getAppTextFont());
        legend.add(legLo);
        // The same five colors, in the same order, serve as the buckets in renderDashboard, so the
        // legend from "0 L" to "hoch" matches the cell shading.
        Color[] hc = {HEATMAP_LOW, BLUE_SOFT, new Color(55, 138, 221), ACCENT_PRIMARY, new Color(12, 68, 124)};
        for (Color color : hc) {
            JLabel sq = new JLabel("  ");
            sq.setOpaque(true);
            sq.setBackground(color);
            sq.setBorder(BorderFactory.createLineBorder(BORDER_SUBTLE));
            legend.add(sq);
        }
        JLabel legHi = new JLabel("hoch");
        legHi.setFont(Config.getAppTextFont());
        legend.add(legHi);
        heatCard.add(legend, BorderLayout.SOUTH);
        rowAusbeuteSaison.add(heatCard);
        rowAusbeuteSaison.setMaximumSize(new Dimension(Integer.MAX_VALUE, 248));
        root.add(rowAusbeuteSaison);

        root.add(Box.createVerticalStrut(12));

        JPanel row2 = new JPanel(new GridLayout(1, 2, 12, 12));
        row2.setOpaque(false);
        row2.setAlignmentX(Component.LEFT_ALIGNMENT);
        row2.add(wrapChartCard("Top-Kunden nach Liter", 4, "Top-Kunden nach Liter"));
        row2.add(wrapChartCard("Verarbeitung & Filtration", 5, "Verarbeitung Geklärt / Naturtrüb (Monat)"));
        row2.setMaximumSize(new Dimension(Integer.MAX_VALUE, 248));
        root.add(row2);

        return root;
    }

	/**
	 * Builds the three-year comparison page: four KPI tiles above a card with title, legend and
	 * chart; zeigeJahresliterMockup later fills tiles, legend and chart.
	 */
	private JPanel buildJahresliterPanel() {
	    JPanel root = new JPanel(new BorderLayout(0, 16));
	    root.setBackground(DASHBOARD_BG);
	    root.setBorder(BorderFactory.createEmptyBorder(16, 16, 16, 16));

	    // ---- KPI-Zeile (4 Kacheln) ----
	    JPanel kpiRow = new JPanel(new GridLayout(1, 4, 10, 0));
	    kpiRow.setOpaque(false);
	    kpiRow.setMaximumSize(new Dimension(Integer.MAX_VALUE, 130));

	    // Titles are presets; zeigeJahresliterMockup replaces the first one with "TOTAL" plus the
	    // base year.
	    String[] titlePreset = { "TOTAL", "BESTER MONAT", "SAISON-MONATE", "Ø PRO MONAT" };

	    for (int i = 0; i < 4; i++) {
	        StandardKpiKachel k = StandardKpiKachel.create(titlePreset[i]);
	        jahresliterKpiTitles[i] = k.title;
	        jahresliterKpiValues[i] = k.value;
	        jahresliterKpiSubs[i] = k.sub;
	        kpiRow.add(k.panel);
	    }
	    root.add(kpiRow, BorderLayout.NORTH);

	    JPanel card = new JPanel(new BorderLayout(12, 12));
	    card.setBackground(CARD_BG);
	    card.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(BORDER_SUBTLE, 1),
	            BorderFactory.createEmptyBorder(18, 18, 18, 18)));

	    JPanel header = new JPanel(new BorderLayout());
	    header.setOpaque(false);
	    JLabel chartTitle = new JLabel("Monatsvergleich – Liter pro Monat über drei Jahre");
	    chartTitle.setFont(Config.getAppFont().deriveFont(Font.BOLD, 13f));
	    chartTitle.setForeground(Config.getAppTextColor());
	    header.add(chartTitle, BorderLayout.WEST);

	    jahresliterLegendPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 14, 0));
	    jahresliterLegendPanel.setOpaque(false);
	    header.add(jahresliterLegendPanel, BorderLayout.EAST);
	    card.add(header, BorderLayout.NORTH);

	    // Preferred size 1100 × 420 with a minimum of 480 × 320 and a maximum height of 520 px, so
	    // the chart can widen freely but does not grow tall.
	    jahresliterChartPanel = new ApexChartView(new Dimension(1100, 420));
	    jahresliterChartPanel.setMinimumSize(new Dimension(480, 320));
	    jahresliterChartPanel.setMaximumSize(new Dimension(Integer.MAX_VALUE, 520));
	    jahresliterChartPanel.setBackground(CARD_BG);
	    card.add(jahresliterChartPanel, BorderLayout.CENTER);

	    root.add(card, BorderLayout.CENTER);
	    // The wrapper lets the page stretch to the viewport width inside its JScrollPane.
	    return wrapScrollableViewportWidth(root);
	}

	/** Nimmt in einem Viewport mindestens dessen Breite ein, damit der Inhalt in der Breite mitwächst. */
	private static JPanel wrapScrollableViewportWidth(JPanel content) {
	    // Returns a panel whose preferred width is at least the width of a parent JViewport.
	    // Example: content wanting 900 px inside a 1200 px viewport reports 1200 px; with no
	    // viewport parent, or a viewport still 0 px wide, the content's own size is used.
	    return new JPanel(new BorderLayout()) {
	        {
	            setOpaque(false);
	            add(content, BorderLayout.CENTER);
	        }

	        @Override
	        public Dimension getPreferredSize() {
	            Dimension d = super.getPreferredSize();
	            Container p = getParent();
	            // The parent is read on every call, so the width follows each viewport resize at
	            // the next layout pass.
	            if (p instanceof JViewport) {
	                int vw = p.getWidth();
	                if (vw > 0) {
	                    d = new Dimension(Math.max(d.width, vw), d.height);
	                }
	            }
	            return d;
	        }
	    };
	}

	/**
	 * Builds the lead-time page: four KPI tiles, a scatter chart of days against liters, a
	 * histogram of day classes, and a footer label, stacked with BoxLayout.
	 */
	private JPanel buildDurchlaufPanel() {
	    JPanel root = new JPanel();
	    root.setLayout(new BoxLayout(root, BoxLayout.Y_AXIS));
	    root.setBackground(DASHBOARD_BG);
	    root.setBorder(BorderFactory.createEmptyBorder(16, 16, 16, 16));
	    
	    JPanel kpiRow = new JPanel(new GridLayout(1, 4, 10, 0));
	    kpiRow.setOpaque(false);
	    kpiRow.setAlignmentX(Component.LEFT_ALIGNMENT);
	    // The outlier tile counts orders above five days; zeigeDurchlaufMockup shows the service's
	    // ausreisserCount under it.
	    String[] preset = { "Ø DURCHLAUFZEIT", "SCHNELLSTER AUFTRAG", "LÄNGSTER AUFTRAG", "AUSREISSER (> 5 T)" };
	    
	    for (int i = 0; i < 4; i++) {
	        StandardKpiKachel k = StandardKpiKachel.create(preset[i]);
	        durchlaufKpiTitles[i] = k.title;
	        durchlaufKpiValues[i] = k.value;
	        durchlaufKpiSubs[i] = k.sub;
	        kpiRow.add(k.panel);
	    }
	    kpiRow.setMaximumSize(new Dimension(Integer.MAX_VALUE, 130));
	    root.add(kpiRow);
	    root.add(Box.createVerticalStrut(14));
	    
	    // Two separate chart hosts because scatter and histogram are rendered as two independent
	    // chart specs.
	    durchlaufScatterChartPanel = new ApexChartView(new Dimension(820, 300));
	    durchlaufScatterChartPanel.setMinimumSize(new Dimension(400, 260));
	    durchlaufScatterChartPanel.setBackground(CARD_BG);
	    JPanel scWrap = wrapDurchlaufChartShell("Streudiagramm (Tage × Liter)", durchlaufScatterChartPanel);
	    scWrap.setAlignmentX(Component.LEFT_ALIGNMENT);
	    root.add(scWrap);
	    root.add(Box.createVerticalStrut(12));
	    
	    durchlaufHistChartPanel = new ApexChartView(new Dimension(820, 220));
	    durchlaufHistChartPanel.setMinimumSize(new Dimension(400, 180));
	    durchlaufHistChartPanel.setBackground(CARD_BG);
	    JPanel hiWrap = wrapDurchlaufChartShell("Verteilung der Durchlaufzeiten", durchlaufHistChartPanel);
	    hiWrap.setAlignmentX(Component.LEFT_ALIGNMENT);
	    root.add(hiWrap);
	    root.add(Box.createVerticalStrut(12));
	    
	    durchlaufFooterLabel = new JLabel(" ");
	    durchlaufFooterLabel.setFont(Config.getAppFont().deriveFont(Font.PLAIN, 12f));
	    durchlaufFooterLabel.setForeground(TEXT_MUTED);
	    durchlaufFooterLabel.setAlignmentX(Component.LEFT_ALIGNMENT);
	    root.add(durchlaufFooterLabel);
	    return root;
	}

	/**
	 * Card frame with a title on top; the 360 px maximum height keeps BoxLayout from stretching
	 * the chart vertically.
	 */
	private JPanel wrapDurchlaufChartShell(String title, JComponent chart) {
	    JPanel wrap = new JPanel(new BorderLayout(0, 8));
	    wrap.setBackground(CARD_BG);
	    wrap.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(BORDER_SUBTLE, 1),
	            BorderFactory.createEmptyBorder(14, 14, 14, 14)));
	    JLabel titleLabel = new JLabel(title);
	    titleLabel.setFont(Config.getAppFontH5());
	    titleLabel.setForeground(Config.getAppTextColor());
	    wrap.add(titleLabel, BorderLayout.NORTH);
	    wrap.add(chart, BorderLayout.CENTER);
	    wrap.setMaximumSize(new Dimension(Integer.MAX_VALUE, 360));
	    return wrap;
	}

	/**
	 * Fills the lead-time view from the service map (keys jahr, avgTage, minTage, maxTage,
	 * ausreisserCount, punkteTage, punkteLiter, histCounts) and renders both charts.
	 */
	private void zeigeDurchlaufMockup(Map<String, Object> chartData) {
	    // A shallow copy kept for the PDF export, so a later load does not change the exported
	    // table through this reference.
	    lastDurchlaufPdfSnapshot = new HashMap<>(chartData);
	    String jahrLabel = Objects.toString(chartData.get("jahr"), "");
	    // A missing or non-numeric value becomes NaN, which the tiles below show as an en dash
	    // instead of a number.
	    double avg = chartData.get("avgTage") instanceof Number ? ((Number) chartData.get("avgTage")).doubleValue()
	            : Double.NaN;
	    double minT = chartData.get("minTage") instanceof Number ? ((Number) chartData.get("minTage")).doubleValue()
	            : Double.NaN;
	    double maxT = chartData.get("maxTage") instanceof Number ? ((Number) chartData.get("maxTage")).doubleValue()
	            : Double.NaN;
	    // A missing outlier count is shown as 0.
	    int aus = chartData.get("ausreisserCount") instanceof Number
	            ? ((Number) chartData.get("ausreisserCount")).intValue() : 0;
	    // One decimal with German formatting, e.g. 3.25 days becomes "3,3 T" (rounded half-up) or
	    // similar one-decimal text.
	    durchlaufKpiValues[0].setText(Double.isNaN(avg) ? "–" : String.format(Locale.GERMANY, "%.1f T", avg));
	    durchlaufKpiValues[0].setForeground(Config.getAppTextColor());
	    durchlaufKpiSubs[0].setText("Erfassung → Freigabe");
	    durchlaufKpiSubs[0].setForeground(TEXT_MUTED);
	    durchlaufKpiValues[1].setText(Double.isNaN(minT) ? "–" : String.format(Locale.GERMANY, "%.1f T", minT));
	    durchlaufKpiValues[1].setForeground(Config.getAppTextColor());
	    // With the "Alle" year filter the sub text reads "alle Jahre"; otherwise it names the
	    // selected year.
	    durchlaufKpiSubs[1].setText(
	            DatenauswertungService.istJahrFilterAlle(jahrLabel) ? "Minimum (alle Jahre)" : "Minimum " + jahrLabel);
	    durchlaufKpiValues[2].setText(Double.isNaN(maxT) ? "–" : String.format(Locale.GERMANY, "%.1f T", maxT));
	    durchlaufKpiValues[2].setForeground(Config.getAppTextColor());
	    durchlaufKpiSubs[2].setText(
	            DatenauswertungService.istJahrFilterAlle(jahrLabel) ? "Maximum (alle Jahre)" : "Maximum " + jahrLabel);
	    durchlaufKpiValues[3].setText(String.valueOf(aus));
	    durchlaufKpiValues[3].setForeground(Config.getAppTextColor());
	    durchlaufKpiSubs[3].setText("Aufträge über 5 Tage");
	    durchlaufKpiSubs[3].setForeground(TEXT_MUTED);
	    List<Double> tage = (List<Double>) chartData.get("punkteTage");
	    List<Double> liter = (List<Double>) chartData.get("punkteLiter");
	    // Exactly five histogram classes. An int[] or a List of numbers is accepted; extra entries
	    // are dropped, missing ones stay 0, and non-numeric list entries are skipped.
	    int[] hist = new int[5];
	    Object hcObj = chartData.get("histCounts");
	    if (hcObj instanceof int[] ia) {
	        System.arraycopy(ia, 0, hist, 0, Math.min(ia.length, 5));
	    } else if (hcObj instanceof List<?> list) {
	        for (int i = 0; i < Math.min(5, list.size()); i++) {
	            Object v = list.get(i);
	            if (v instanceof Number n) {
	                hist[i] = n.intValue();
	            }
	        }
	    }
	    ApexChartSpec scatterSpec = DatenauswertungApexFactory.durchlaufScatter(tage, liter);
	    ApexChartSpec histSpec = DatenauswertungApexFactory.durchlaufHistogram(hist);
	    // The histogram is rendered from the completion callback of the scatter render, so the two
	    // charts are built one after the other.
	    durchlaufScatterChartPanel.render(scatterSpec, () -> {
	        durchlaufHistChartPanel.render(histSpec);
	    });
	    durchlaufFooterLabel.setText(" ");
	    durchlaufFooterLabel.setVisible(false);
	    refreshDurchlaufErklaerung(avg);
	    durchlaufPanel.revalidate();
	    durchlaufPanel.repaint();
	}

	/**
	 * Blendet die Erklärungs-Fußzeile aus; der Durchschnittswert wird dabei nicht ausgewertet.
	 */
	private void refreshDurchlaufErklaerung(double avg) {
	    clearErklaerungFooter();
	}

	/**
	 * The null check covers any call before initComponents has created the label.
	 */
	private void clearErklaerungFooter() {
	    if (erklaerungLabel != null) {
	        erklaerungLabel.setText("");
	        erklaerungLabel.setVisible(false);
	    }
	}

	/**
	 * Legende mit drei Jahres-Farben, optional ergänzt um die Linie des langjährigen Durchschnitts.
	 */
	private void rebuildJahresliterLegend(String y0, String y1, String y2, boolean langfristLinie) {
	    // The base year gets the darkest accent and the oldest year the lightest, matching the
	    // series colors in the mixed chart.
	    jahresliterLegendPanel.removeAll();
	    addJahresliterLegendSwatch(y0, ACCENT_PRIMARY);
	    addJahresliterLegendSwatch(y1, ACCENT_MID);
	    addJahresliterLegendSwatch(y2, ACCENT_LIGHT);
	    // The average-line entry is added only when zeigeJahresliterMockup found twelve long-term
	    // values.
	    if (langfristLinie) {
	        addJahresliterLegendLineSwatch("Langjähriger Durchschnitt", JAHRESLITER_LANGMITTEL_LINE);
	    }
	    jahresliterLegendPanel.revalidate();
	    jahresliterLegendPanel.repaint();
	}

	private void addJahresliterLegendSwatch(String yearLabel, Color color) {
	    JPanel row = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 0));
	    row.setOpaque(false);
	    JLabel sq = new JLabel("   ");
	    sq.setOpaque(true);
	    sq.setBackground(color);
	    sq.setBorder(BorderFactory.createLineBorder(BORDER_SUBTLE));
	    JLabel lb = new JLabel(yearLabel);
	    lb.setFont(Config.getAppTextFont());
	    row.add(sq);
	    row.add(lb);
	    jahresliterLegendPanel.add(row);
	}

	/** Legendenzeile mit Linien-Symbol (statt Farbquadrat), gleiche Höhe wie Quadrat-Swatches. */
	private void addJahresliterLegendLineSwatch(String label, Color lineColor) {
	    JPanel row = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 0));
	    row.setOpaque(false);
	    // Draws a short horizontal line instead of a color square, so the legend shows the average
	    // as a line like the chart does.
	    JPanel line = new JPanel() {
	        @Override
	        protected void paintComponent(Graphics g) {
	            super.paintComponent(g);
	            Graphics2D g2 = (Graphics2D) g.create();
	            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
	            g2.setColor(lineColor);
	            g2.setStroke(new BasicStroke(1.25f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
	            int midY = getHeight() / 2;
	            // The end point is kept at least at x = 3, so a near-zero width still draws a
	            // stroke instead of a reversed line.
	            g2.drawLine(2, midY, Math.max(3, getWidth() - 2), midY);
	            g2.dispose();
	        }
	    };
	    line.setOpaque(false);
	    // 28 × 14 px gives the line swatch about the height of the square swatches.
	    line.setPreferredSize(new Dimension(28, 14));
	    JLabel lb = new JLabel(label);
	    lb.setFont(Config.getAppTextFont());
	    row.add(line);
	    row.add(lb);
	    jahresliterLegendPanel.add(row);
	}

	/** Schweizer Tausender: Hochkomma (z. B. 1'800'000 L). */
	private static String formatLiterSchweiz(double liter) {
	    // German formatting groups thousands with '.', which is then swapped for an apostrophe.
	    // Example: 1,800,000 becomes "1.800.000 L" and then "1'800'000 L"; no decimals are shown.
	    return String.format(Locale.GERMANY, "%,.0f L", liter).replace('.', '\'');
	}

	/** Wandelt Monatskürzel (Jan, Feb, Mär, …) in ausgeschriebene deutsche Monatsnamen um. */
	private static String monatKurzNachAusgeschrieben(String kurz) {
	    // Null or blank input is returned unchanged.
	    if (kurz == null || kurz.isBlank()) {
	        return kurz;
	    }
	    // Both "Mär" and "Mar" map to März; any label not listed is returned trimmed, unchanged
	    // otherwise.
	    return switch (kurz.trim()) {
	        case "Jan" -> "Januar";
	        case "Feb" -> "Februar";
	        case "Mär", "Mar" -> "März";
	        case "Apr" -> "April";
	        case "Mai" -> "Mai";
	        case "Jun" -> "Juni";
	        case "Jul" -> "Juli";
	        case "Aug" -> "August";
	        case "Sep" -> "September";
	        case "Okt" -> "Oktober";
	        case "Nov" -> "November";
	        case "Dez" -> "Dezember";
	        default -> kurz.trim();
	    };
	}

	/**
	 * Fills the comparison view from the service map: labels and three twelve-value series, an
	 * optional long-term average, and three year labels. It stores a PDF snapshot, rebuilds the
	 * legend, sets the four tiles and renders the mixed chart.
	 */
	@SuppressWarnings("unchecked")
	private void zeigeJahresliterMockup(Map<String, Object> data) {
	    List<String> labels = (List<String>) data.get("labels");
	    List<Double> v0 = (List<Double>) data.get("valuesBasis");
	    List<Double> v1 = (List<Double>) data.get("valuesVor1");
	    List<Double> v2 = (List<Double>) data.get("valuesVor2");
	    List<Double> vLang = (List<Double>) data.get("valuesLangfristMittel");
	    String y0 = Objects.toString(data.get("jahrBasis"), "");
	    String y1 = Objects.toString(data.get("jahrVor1"), "");
	    String y2 = Objects.toString(data.get("jahrVor2"), "");
	    // Twelve month labels and all three series are required; otherwise nothing on the view is
	    // changed.
	    if (labels == null || v0 == null || v1 == null || v2 == null || labels.size() != 12) {
	        return;
	    }
	    // The average line is used only with exactly twelve values, so a short or missing series
	    // never reaches the chart.
	    boolean langfristLinie = vLang != null && vLang.size() == 12;
	    // The snapshot is taken only after the shape check, so the export never works from a map
	    // that failed it.
	    lastJahresliterPdfSnapshot = new HashMap<>(data);
	    rebuildJahresliterLegend(y0, y1, y2, langfristLinie);
	    double total0 = v0.stream().mapToDouble(Double::doubleValue).sum();
	    double total1 = v1.stream().mapToDouble(Double::doubleValue).sum();
	    jahresliterKpiTitles[0].setText("TOTAL " + y0);
	    jahresliterKpiValues[0].setText(formatLiterSchweiz(total0));
	    jahresliterKpiValues[0].setForeground(ACCENT_PRIMARY);
	    // Example: a base total of 20,000 L gives a threshold of 400 L; a previous year of 300 L
	    // falls below it and gets the "too small" text instead of a percentage.
	    double minVor = jahresliterMinVorjahrLiterFuerProzentVergleich(total0);
	    // Written as a negated >= so that a NaN total also falls into the "too small" branch.
	    if (!(total1 >= minVor)) {
	        jahresliterKpiSubs[0].setText("– vs. " + y1 + " (Vorjahr zu gering für %-Vergleich)");
	        jahresliterKpiSubs[0].setForeground(TEXT_MUTED);
	    } else {
	        // Example: 25,000 L against 20,000 L gives (1.25 − 1) × 100 = 25, shown as "+25 % vs."
	        // followed by the previous-year label in green.
	        double pct = (total0 / total1 - 1) * 100;
	        if (!Double.isFinite(pct)) {
	            jahresliterKpiSubs[0].setText("– vs. " + y1);
	            jahresliterKpiSubs[0].setForeground(TEXT_MUTED);
	        } else if (Math.abs(pct) > 999) {
	            jahresliterKpiSubs[0].setText(
	                    (pct > 0 ? "Deutlich mehr Liter als " : "Deutlich weniger Liter als ") + y1);
	            jahresliterKpiSubs[0].setForeground(pct >= 0 ? GREEN_SUB : AMBER_SUB);
	        } else {
	            jahresliterKpiSubs[0]
	                    .setText(String.format(Locale.GERMANY, "%+.0f %% vs. %s", pct, y1));
	            jahresliterKpiSubs[0].setForeground(pct >= 0 ? GREEN_SUB : AMBER_SUB);
	        }
	    }
	    // Starts at −1 so the first month is always taken; with the strict >, the earliest of
	    // several equal months wins.
	    int bestIdx = 0;
	    double bestVal = -1;
	    for (int i = 0; i < 12; i++) {
	        double x = v0.get(i);
	        if (x > bestVal) {
	            bestVal = x;
	            bestIdx = i;
	        }
	    }
	    // A best month of at most 0.001 L counts as no production.
	    if (bestVal <= 0.001) {
	        jahresliterKpiValues[1].setText("–");
	        jahresliterKpiValues[1].setForeground(Config.getAppTextColor());
	        jahresliterKpiSubs[1].setText("Keine Produktion");
	        jahresliterKpiSubs[1].setForeground(TEXT_MUTED);
	    } else {
	        jahresliterKpiValues[1].setText(monatKurzNachAusgeschrieben(labels.get(bestIdx)));
	        jahresliterKpiValues[1].setForeground(Config.getAppTextColor());
	        jahresliterKpiSubs[1].setText(formatLiterSchweiz(bestVal));
	        jahresliterKpiSubs[1].setForeground(TEXT_MUTED);
	    }
	    // Months above 0.001 L count as active; the tile shows their number and the span from the
	    // first to the last active month, with any gap months in between not counted.
	    List<Integer> aktiv = new ArrayList<>();
	    for (int i = 0; i < 12; i++) {
	        if (v0.get(i) > 0.001) {
	            aktiv.add(i);
	        }
	    }
	    int saisonCount = aktiv.size();
	    jahresliterKpiValues[2].setText(String.valueOf(saisonCount));
	    jahresliterKpiValues[2].setForeground(Config.getAppTextColor());
	    if (saisonCount == 0) {
	        jahresliterKpiSubs[2].setText("–");
	    } else {
	        String von = monatKurzNachAusgeschrieben(labels.get(aktiv.get(0)));
	        String bis = monatKurzNachAusgeschrieben(labels.get(aktiv.get(saisonCount - 1)));
	        jahresliterKpiSubs[2].setText(von + " – " + bis + " aktiv");
	    }
	    jahresliterKpiSubs[2].setForeground(TEXT_MUTED);
	    // Average over active months only. Example: 40,000 L in four active months gives 10'000 L;
	    // with no active month the tile shows an en dash.
	    double avg = saisonCount > 0 ? total0 / saisonCount : 0;
	    jahresliterKpiValues[3].setText(saisonCount > 0 ? formatLiterSchweiz(avg) : "–");
	    jahresliterKpiValues[3].setForeground(Config.getAppTextColor());
	    jahresliterKpiSubs[3].setText("Aktive Monate");
	    jahresliterKpiSubs[3].setForeground(TEXT_MUTED);
	    // The long-term series is passed only when it passed the twelve-value check; otherwise
	    // null.
	    jahresliterChartPanel.render(DatenauswertungApexFactory.jahresliterMixed(labels, y0, y1, y2, v0, v1, v2,
	            langfristLinie ? vLang : null));
	    jahresliterPanel.revalidate();
	    jahresliterPanel.repaint();
	}

	/**
	 * Kartenkopf: Titel links, Link zum passenden Bericht (kompakt, ohne lange
	 * Beschriftung).
	 */
	private JPanel createDashboardChartCardHeader(String title, String linkedReportKey) {
		// Title on the left, link icon button on the right that opens the linked report.
		JPanel header = new JPanel(new BorderLayout(0, 0));
		header.setOpaque(false);
		JLabel tl = new JLabel(title);
		tl.setFont(Config.getAppFontH5());
		tl.setForeground(TEXT_MUTED);
		header.add(tl, BorderLayout.WEST);

		header.add(createDashboardChartLinkButton(linkedReportKey), BorderLayout.EAST);
		return header;
	}

	private JButton createDashboardChartLinkButton(String reportKey) {
		JButton b = new JButton();
		// Loaded at 18 × 18 px; when loading returns null the button keeps no icon.
		ImageIcon linkIc = SvgLoader.loadSvgIcon("/rsc/Icon/svg/link.svg", 18, 18);
		if (linkIc != null) {
			b.setIcon(linkIc);
		}
		b.setText("");
		b.setFocusPainted(false);
		b.setOpaque(false);
		b.setContentAreaFilled(false);
		b.setBorder(BorderFactory.createEmptyBorder(0, 8, 0, 0));
		b.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		// The tooltip uses the short sidebar name from berichtAnzeigeTitel, e.g. "Top-Kunden" for
		// the Top-Kunden key.
		b.setToolTipText("Zum Bericht «" + berichtAnzeigeTitel(reportKey) + "» wechseln");
		b.addActionListener(e -> openLinkedReportTab(reportKey));
		return b;
	}

	/** Öffnet einen Bericht anhand von {@code reportKey} und lädt das Diagramm. */
	private void openLinkedReportTab(String reportKey) {
		// Returns early when called before initComponents has created the selector.
		if (diagrammTypDropdown == null) return;
		// Passed through resolveReportTyp so a dashboard link never selects the Mengenrapport
		// without production accounting.
		reportKey = resolveReportTyp(reportKey);
		diagrammTypDropdown.setSelectedItem(reportKey);
		// The matching sidebar button is highlighted; the same order as a sidebar click follows:
		// select, highlight, update month filter, load.
		selectNavButton(findNavButtonForReportType(reportKey));
		updateMonatDropdownState();
		ladeDiagramm();
	}

	/**
	 * Returns the first direct child button whose reportType property equals the key, or null when
	 * there is none or the key is null.
	 */
	private JButton findNavButtonForReportType(String reportKey) {
		if (reportTilesPanel == null || reportKey == null) return null;
		for (Component c : reportTilesPanel.getComponents()) {
			if (c instanceof JButton jb && reportKey.equals(jb.getClientProperty("reportType"))) {
				return jb;
			}
		}
		return null;
	}

	/**
	 * Wrappt ein Chart-Panel in eine Card mit Header-Zeile.
	 * Setzt das Chart-Panel in {@code dashboardCharts[chartIndex]}.
	 */
	private JPanel wrapChartCard(String title, int chartIndex, String linkedReportKey) {
		// Card with a header row and one ApexChart host; the host is stored in
		// dashboardCharts[chartIndex], so each index may be used once.
		JPanel card = new JPanel(new BorderLayout(0, 8));
		card.setAlignmentX(Component.LEFT_ALIGNMENT);
		card.setBackground(CARD_BG);
		card.setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createLineBorder(BORDER_SUBTLE, 1),
				BorderFactory.createEmptyBorder(14, 14, 14, 14)));
		card.add(createDashboardChartCardHeader(title, linkedReportKey), BorderLayout.NORTH);
		ApexChartView cp = new ApexChartView(new Dimension(420, 200));
		// A 200 × 160 px minimum keeps the three-column grid rows readable when the window is
		// narrow.
		cp.setMinimumSize(new Dimension(200, 160));
		cp.setBackground(CARD_BG);
		dashboardCharts[chartIndex] = cp;
		card.add(cp, BorderLayout.CENTER);
		// Begrenzt die Höhe der Card, damit BoxLayout keine zusätzliche Höhe verteilt.
		card.setMaximumSize(new Dimension(Integer.MAX_VALUE, 248));
		return card;
	}

	
	private JLabel createFilterLabel(String text) {
		JLabel label = new JLabel(text + ":");
		label.setFont(Config.getAppFontH5());
		label.setForeground(Config.getAppTextColor());
		return label;
	}

	/**
	 * Only the dashboard and the calendar use the month filter; every other report ignores it.
	 */
	private static boolean auswertungBrauchtMonatsfilter(String typ) {
		return "Übersicht Dashboard".equals(typ)
				|| "Übersicht der produzierten Menge pro Produktionstag (Kalender)".equals(typ);
	}

	/**
	 * Enables the month selector for the two reports that use it and greys it out otherwise; the
	 * chosen month is kept, not reset.
	 */
	private void updateMonatDropdownState() {
		final String typ = diagrammTypDropdown != null ? Objects.toString(diagrammTypDropdown.getSelectedItem(), "") : "";
		boolean monatAktiv = auswertungBrauchtMonatsfilter(typ);
		monatDropdown.setEnabled(monatAktiv);
		if (monatLabel != null) {
			monatLabel.setEnabled(monatAktiv);
			// The label also changes color, because a disabled JLabel's own grey may not match the
			// muted text color used here.
			monatLabel.setForeground(monatAktiv ? Config.getAppTextColor() : TEXT_MUTED);
		}
	}

	/**
	 * Sekundärbutton: abgerundeter Rahmen, Hand-Cursor.
	 */
	private void styleSecondaryButton(JButton btn) {
		// Rounded 8 px border in the subtle color with 10/18 px padding and a hand cursor.
		btn.setBackground(CARD_BG);
		btn.setForeground(Config.getAppTextColor());
		btn.setFocusPainted(false);
		btn.setBorder(BorderFactory.createCompoundBorder(
			new RoundedCornerBorder(8, BORDER_SUBTLE, 1),
			BorderFactory.createEmptyBorder(10, 18, 10, 18)
		));
		btn.setCursor(new Cursor(Cursor.HAND_CURSOR));
	}

	/** Willkommensansicht, solange keine Auswertung ausgewählt ist. */
	private JPanel createWelcomePanel() {
		// Centered column of icon, title, subtitle and hint in one GridBagLayout column; gridy
		// advances for each row.
		JPanel panel = new JPanel(new GridBagLayout());
		panel.setBackground(CARD_BG);
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.insets = new Insets(0, 0, 24, 0);
		gbc.anchor = GridBagConstraints.CENTER;

		ImageIcon chartIcon = SvgLoader.loadSvgIcon("/rsc/Icon/svg/chart-bar.svg", 72, 72);
		// When the SVG cannot be loaded, a chart emoji in 72 pt stands in as the icon.
		JLabel iconLabel = new JLabel(chartIcon != null ? chartIcon : null);
		if (chartIcon == null) {
			iconLabel.setText("📊");
			iconLabel.setFont(iconLabel.getFont().deriveFont(72f));
		}
		panel.add(iconLabel, gbc);

		gbc.gridy = 1;
		JLabel titleLabel = new JLabel("Dashboard Datenauswertung");
		titleLabel.setFont(Config.getAppHeaderFont());
		titleLabel.setForeground(Config.getAppTextColor());
		panel.add(titleLabel, gbc);

		gbc.gridy = 2;
		gbc.insets = new Insets(0, 0, 32, 0);
		JLabel subtitleLabel = new JLabel(
				"<html><center>Wählen Sie links eine Auswertung aus – sie wird automatisch geladen.<br>Jahr und Monat nach Bedarf anpassen.</center></html>");
		subtitleLabel.setFont(Config.getAppTextFont());
		subtitleLabel.setForeground(TEXT_MUTED);
		subtitleLabel.setHorizontalAlignment(SwingConstants.CENTER);
		panel.add(subtitleLabel, gbc);

		gbc.gridy = 3;
		gbc.insets = new Insets(0, 0, 0, 0);
		// The hint names the Mengenrapport and the categories only when production accounting is
		// active.
		String welcomeHint = istProduktionskontierungAktiv()
				? "Mengenrapport Obstverarbeitung · Jahresvergleich · Monatsvergleich · Tagesauflistung · Artenvergleich · Auswertungskategorien & Konten"
				: "Jahresvergleich · Monatsvergleich · Tagesauflistung · Artenvergleich";
		JLabel hintLabel = new JLabel(welcomeHint);
		hintLabel.setFont(Config.getAppFont().deriveFont(Font.PLAIN, 12f));
		hintLabel.setForeground(TEXT_MUTED);
		panel.add(hintLabel, gbc);

		return panel;
	}

	/**
	 * Makes text safe to place inside Swing HTML labels; null becomes "". The ampersand is
	 * replaced first, otherwise the ampersands of the entities made afterwards would be escaped
	 * again. Example: A<B&C becomes A&lt;B&amp;C.
	 */
	private static String htmlEscapeForSwing(String s) {
		if (s == null) return "";
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/**
	 * Zentrierter Empty-State-Block (Icon, Titel, Untertitel, Vorschläge).
	 */
	private JPanel createEmptyDataPanel() {
		// GridBagLayout with weight 1 on both axes centers the box in the card at any size.
		JPanel outer = new JPanel(new GridBagLayout());
		outer.setBackground(Color.WHITE);
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.gridwidth = GridBagConstraints.REMAINDER;
		gbc.weightx = 1.0;
		gbc.weighty = 1.0;
		gbc.anchor = GridBagConstraints.CENTER;

		JPanel box = new JPanel();
		box.setLayout(new BoxLayout(box, BoxLayout.Y_AXIS));
		box.setBackground(Color.WHITE);

		emptyStateIconLabel = new JLabel();
		emptyStateIconLabel.setAlignmentX(Component.CENTER_ALIGNMENT);
		// Hidden until updateDatabaseUnavailableEmptyState sets an icon; updateEmptyStateTexts
		// hides it again.
		emptyStateIconLabel.setVisible(false);

		emptyStateTitle = new JLabel("Keine Daten gefunden");
		emptyStateTitle.setFont(Config.getAppFontH3());
		emptyStateTitle.setForeground(Color.BLACK);
		emptyStateTitle.setAlignmentX(Component.CENTER_ALIGNMENT);

		emptyStateSubtitle = new JLabel();
		emptyStateSubtitle.setFont(Config.getAppTextFont());
		emptyStateSubtitle.setForeground(Color.BLACK);
		emptyStateSubtitle.setAlignmentX(Component.CENTER_ALIGNMENT);

		emptyStateSuggestions = new JLabel();
		emptyStateSuggestions.setFont(Config.getAppTextFont());
		emptyStateSuggestions.setForeground(Color.BLACK);
		emptyStateSuggestions.setAlignmentX(Component.CENTER_ALIGNMENT);

		box.add(emptyStateIconLabel);
		box.add(Box.createVerticalStrut(14));
		box.add(emptyStateTitle);
		box.add(Box.createVerticalStrut(14));
		box.add(emptyStateSubtitle);
		box.add(Box.createVerticalStrut(18));
		box.add(emptyStateSuggestions);

		outer.add(box, gbc);
		return outer;
	}

	/**
	 * Maps a report key to its short sidebar label; null or blank gives "Auswertung", and an
	 * unknown key is returned as it is.
	 */
	private static String berichtAnzeigeTitel(String typ) {
		if (typ == null || typ.isBlank()) {
			return "Auswertung";
		}
		return switch (typ) {
			case "Mengenrapport Obstverarbeitung" -> "Mengenrapport (Meldeschema)";
			case "Übersicht Dashboard" -> "Übersicht";
			case "Monatsvergleich – Liter pro Monat über drei Jahre" -> "Monatsvergleich";
			case "Übersicht der produzierten Menge pro Produktionstag (Kalender)" -> "Kalender-Ansicht";
			case "Aufstellung der verschiedenen Arten und optionaler Vergleich zum Vorjahr" -> "Vorjahresvergleich";
			case "Arten-Verteilung (Literanteile)" -> "Arten-Verteilung";
			case "Verarbeitung Geklärt / Naturtrüb (Monat)" -> "Verarbeitungstypen";
			case "Gebinde-Ranking nach Liter" -> "Gebinde-Ranking";
			case "Auftrags-Status Übersicht" -> "Status-Übersicht";
			case "Top-Kunden nach Liter" -> "Top-Kunden";
			case "Durchlaufzeiten (Übersicht)" -> "Durchlaufzeiten";
			default -> typ;
		};
	}

	/**
	 * Resets the empty card to the "no data" form: icon removed, title reset, and subtitle and
	 * suggestions rewritten with the report's short name.
	 */
	private void updateEmptyStateTexts(String typ) {
		if (emptyStateIconLabel != null) {
			emptyStateIconLabel.setIcon(null);
			emptyStateIconLabel.setVisible(false);
		}
		if (emptyStateTitle != null) {
			emptyStateTitle.setText("Keine Daten gefunden");
		}
		// The report title goes into HTML label text between &quot; entities, so it is escaped to
		// keep characters such as "<" or "&" from being read as markup.
		String safe = htmlEscapeForSwing(berichtAnzeigeTitel(typ));
		emptyStateSubtitle.setText("<html><body style=\"color:#000000;text-align:center;width:520px\">"
				+ "Für die Auswertung &quot;" + safe + "&quot; wurden keine Daten in der Datenbank gefunden."
				+ "</body></html>");
		emptyStateSuggestions.setText("<html><body style=\"color:#000000;text-align:center;width:520px\">"
				+ "<b>Vorschläge:</b><br>"
				+ "• Überprüfen Sie das ausgewählte Jahr<br>"
				+ "• Stellen Sie sicher, dass Produktionsdaten vorhanden sind<br>"
				+ "• Versuchen Sie einen anderen Zeitraum"
				+ "</body></html>");
		emptyStateSuggestions.setVisible(true);
	}

	/** Empty-State, wenn die Datenbank nicht erreichbar ist oder keine Internetverbindung besteht. */
	private void updateDatabaseUnavailableEmptyState() {
		// Switches the empty card to the database-unavailable form; the icon is shown only if it
		// loaded, and the suggestions differ between offline and an unreachable server.
		ImageIcon icon = SvgLoader.loadSvgIcon(Config.getDatabaseUnavailableEmptyStateIconPath(), 48, 48);
		if (emptyStateIconLabel != null) {
			emptyStateIconLabel.setIcon(icon);
			emptyStateIconLabel.setVisible(icon != null);
		}
		boolean offline = Config.isDatabaseUnavailableDueToOffline();
		if (emptyStateTitle != null) {
			emptyStateTitle.setText(offline ? "Offline" : "Datenbank nicht erreichbar");
		}
		emptyStateSubtitle.setText("<html><body style=\"color:#000000;text-align:center;width:520px\">"
				+ htmlEscapeForSwing(Config.getDatabaseUnavailableShortMessage()) + "</body></html>");
		if (offline) {
			emptyStateSuggestions.setText(
					"<html><body style=\"color:#000000;text-align:center;width:520px\">"
							+ "Bitte stellen Sie eine Internetverbindung her und laden Sie die Auswertung erneut."
							+ "</body></html>");
		} else {
			emptyStateSuggestions.setText(
					"<html><body style=\"color:#000000;text-align:center;width:520px\">"
							+ "<b>Vorschläge:</b><br>"
							+ "• Prüfen Sie Host, Port und Netzwerk<br>"
							+ "• Stellen Sie sicher, dass der Datenbankdienst läuft<br>"
							+ "• Prüfen Sie die Einstellungen unter Kritische Einstellungen → Datenbank"
							+ "</body></html>");
		}
		emptyStateSuggestions.setVisible(true);
	}

	/**
	 * Always starts with "Alle". When the year query fails, the current year and the five before
	 * it are offered instead, newest first. Example: a current year Y gives "Alle", Y, Y−1, …,
	 * Y−5, seven entries in all.
	 */
	private String[] ladeVerfügbareJahre() {
		List<String> out = new ArrayList<>();
		out.add("Alle");
		try {
			out.addAll(datenauswertungService.ladeVerfuegbareJahre());
			return out.toArray(new String[0]);
		} catch (SQLException e) {
			logger.logWarning("[ChartJS] Fehler beim Laden der Jahre: " + e.getMessage());
			// Reverse string order gives newest first; for four-digit years this equals numeric
			// order.
			Set<String> jahre = new TreeSet<>(Collections.reverseOrder());
			int currentYear = LocalDate.now().getYear();
			for (int year = currentYear; year >= currentYear - 5; year--) {
				jahre.add(String.valueOf(year));
			}
			out.addAll(jahre);
			return out.toArray(new String[0]);
		}
	}

    /**
     * Starts an asynchronous load for the selected report and filters. Inputs are read on the
     * Event Dispatch Thread, the query runs in doInBackground, and done() shows the result on one
     * card or an empty state. There is no cancellation, so a slow earlier load can finish after a
     * later one and overwrite it.
     */
    private void ladeDiagramm() {
        String jahr = (String) jahrDropdown.getSelectedItem();
        Integer moSel = monatFilterMonat1bis12();
        // With "Alle" the current month number is used for this two-digit string.
        String monat = String.format("%02d", moSel != null ? moSel : LocalDate.now().getMonthValue());
        // The selector may still hold the Mengenrapport key after the license changed; it is
        // resolved first, and the selector and sidebar are corrected when the key changed.
        String typ = resolveReportTyp((String) diagrammTypDropdown.getSelectedItem());
        if (!typ.equals(diagrammTypDropdown.getSelectedItem())) {
            diagrammTypDropdown.setSelectedItem(typ);
            selectNavButton(findNavButtonForReportType(typ));
        }

        // Quick feedback directly after selecting/clicking report.
        setFooterLadehinweis(typ);

        // Effectively final copy so the worker can capture the month filter.
        Integer monatFilter = moSel;
        SwingWorker<Map<String, Object>, Void> worker = new SwingWorker<>() {
            @Override
            protected Map<String, Object> doInBackground() {
                // Runs off the Event Dispatch Thread; it must not touch Swing components, only the
                // services.
                return ladeChartDaten(jahr, monat, typ, monatFilter);
            }

            @Override
            protected void done() {
                try {
                    // get() rethrows any exception from doInBackground as ExecutionException,
                    // handled below.
                    Map<String, Object> chartData = get();
                    // The routing order matters: connection problems first, then load errors, then
                    // the types with their own cards, and last the generic chart checks.
                    if ("db_unavailable".equals(chartData.get("type"))) {
                        zeigeDatenbankNichtErreichbar();
                        return;
                    }
                    // A load error that coincides with a missing connection is shown as
                    // unreachable database, without an error dialog.
                    if ("load_error".equals(chartData.get("type"))) {
                        String msg = Objects.toString(chartData.get("error"), "Unbekannter Fehler");
                        if (Config.isDatabaseUnavailableDueToOffline()
                                || !ProductConfigurationManager.getInstance().isConnectionAvailable()) {
                            zeigeDatenbankNichtErreichbar();
                            return;
                        }
                        // The empty card is shown before the dialog, so the dialog does not sit
                        // over stale content.
                        zeigeKeineDatenNachricht(typ, "Fehler beim Laden der Daten.");
                        showError("Die Auswertung konnte nicht geladen werden:\n\n" + msg);
                        return;
                    }
                    // The dashboard has its own card; rapport and chart state are reset so the PDF
                    // export cannot pick an older report.
                    if ("dashboard".equals(chartData.get("type"))) {
                        lastRapportData = null;
                        lastRapportTyp = null;
                        // The generic chart is cleared because the dashboard does not use it.
                        chartPanel.clear();
                        renderDashboard(chartData);
                        clearErklaerungFooter();
                        activeCenterCardName = "DASHBOARD";
                        centerCardLayout.show(centerPanel, "DASHBOARD");
                        dashboardPanel.revalidate();
                        dashboardPanel.repaint();
                        return;
                    }
                    // The comparison view needs the error check and a non-zero sum over all three
                    // series before the view is touched.
                    if ("jahresliter".equals(chartData.get("type"))) {
                        lastRapportData = null;
                        lastRapportTyp = null;
                        chartPanel.clear();
                        // An "error" value from the service, such as an invalid year, shows as the
                        // empty card with that text.
                        if (chartData.get("error") != null) {
                            zeigeKeineDatenNachricht(typ, String.valueOf(chartData.get("error")));
                            return;
                        }
                        @SuppressWarnings("unchecked")
                        List<Double> vb = (List<Double>) chartData.get("valuesBasis");
                        @SuppressWarnings("unchecked")
                        List<Double> v1 = (List<Double>) chartData.get("valuesVor1");
                        @SuppressWarnings("unchecked")
                        List<Double> v2 = (List<Double>) chartData.get("valuesVor2");
                        // Sums of all three years; a total below 0.001 L counts as no data. Null
                        // series count as 0.
                        double sumAlle = 0;
                        if (vb != null) {
                            sumAlle += vb.stream().mapToDouble(Double::doubleValue).sum();
                        }
                        if (v1 != null) {
                            sumAlle += v1.stream().mapToDouble(Double::doubleValue).sum();
                        }
                        if (v2 != null) {
                            sumAlle += v2.stream().mapToDouble(Double::doubleValue).sum();
                        }
                        if (sumAlle < 0.001) {
                            zeigeKeineDatenNachricht(typ, "Keine Daten für die gewählten Jahre gefunden.");
                            return;
                        }
                        zeigeJahresliterMockup(chartData);
                        clearErklaerungFooter();
                        activeCenterCardName = "JAHRES_LITER";
                        centerCardLayout.show(centerPanel, "JAHRES_LITER");
                        jahresliterPanel.revalidate();
                        jahresliterPanel.repaint();
                        return;
                    }
                    // A count n of 0 or missing means there is no order with production in the
                    // selection.
                    if ("durchlaufMockup".equals(chartData.get("type"))) {
                        lastRapportData = null;
                        lastRapportTyp = null;
                        chartPanel.clear();
                        // Non-numeric n is treated as 0.
                        int nD = chartData.get("n") instanceof Number ? ((Number) chartData.get("n")).intValue() : 0;
                        if (nD <= 0) {
                            zeigeKeineDatenNachricht(typ, "Keine Aufträge mit Produktion für diese Auswertung.");
                            return;
                        }
                        zeigeDurchlaufMockup(chartData);
                        activeCenterCardName = "DURCHLAUF";
                        centerCardLayout.show(centerPanel, "DURCHLAUF");
                        durchlaufPanel.revalidate();
                        durchlaufPanel.repaint();
                        return;
                    }
                    // The rapport branch keeps data and type for the PDF export only when a
                    // rapport map came back.
                    if ("rapport".equals(chartData.get("type"))) {
                        // ladeChartDaten puts this error here when "Alle" was chosen for the
                        // Mengenrapport.
                        if (chartData.get("error") != null) {
                            zeigeKeineDatenNachricht(typ, String.valueOf(chartData.get("error")));
                            return;
                        }
                        @SuppressWarnings("unchecked")
                        Map<String, Object> rapport = (Map<String, Object>) chartData.get("rapport");
                        if (rapport != null) {
                            lastRapportData = rapport;
                            lastRapportTyp = typ;
                            zeigeRapport(rapport, typ);
                        } else {
                            lastRapportData = null;
                            lastRapportTyp = null;
                            zeigeKeineDatenNachricht(typ, "Keine Rapport-Daten gefunden.");
                        }
                        return;
                    }

                    // Andere Auswertungen: Chart anzeigen
                    lastRapportData = null;
                    // Every remaining branch shows the generic chart or an empty state, so no
                    // rapport stays selected for export.
                    lastRapportTyp = null;

                    // Ring data must have matching, non-empty label and value lists and a positive
                    // total; the status ring always has four labels, so an all-zero year is caught
                    // only by this sum.
                    if ("ring".equals(chartData.get("type"))) {
                        @SuppressWarnings("unchecked")
                        List<String> ringLabels = (List<String>) chartData.get("ringLabels");
                        @SuppressWarnings("unchecked")
                        List<Double> ringValues = (List<Double>) chartData.get("ringValues");
                        if (ringLabels == null || ringValues == null || ringLabels.isEmpty()
                                || ringLabels.size() != ringValues.size()) {
                            zeigeKeineDatenNachricht(typ, "Keine Daten für «" + berichtAnzeigeTitel(typ) + "».");
                            return;
                        }
                        // Null values count as 0 in the total.
                        double pieSum = 0;
                        for (Double v : ringValues) {
                            pieSum += v != null ? v : 0;
                        }
                        if (pieSum <= 0) {
                            zeigeKeineDatenNachricht(typ, "Keine Daten für «" + berichtAnzeigeTitel(typ) + "».");
                            return;
                        }
                        zeigeChart(chartData, typ);
                        return;
                    }

                    // The calendar is routed by report key, not by its data type "bar", because
                    // zeigeChart builds a calendar card for it instead of a chart.
                    if ("Übersicht der produzierten Menge pro Produktionstag (Kalender)".equals(typ)) {
                        chartPanel.clear();
                        zeigeChart(chartData, typ);
                        return;
                    }

                    // Prüfen, ob Daten vorhanden sind
                    @SuppressWarnings("unchecked")
                    List<String> labels = (List<String>) chartData.get("labels");
                    // Every other chart needs at least one label; an empty list shows the empty
                    // card.
                    if (labels == null || labels.isEmpty()) {
                        zeigeKeineDatenNachricht(typ, "Keine Daten für «" + berichtAnzeigeTitel(typ) + "».");
                        return;
                    }

                    // Zusätzliche Prüfung für Vergleiche mit dem Vorjahr
                    if (chartData.containsKey("valuesAktuell") && chartData.containsKey("valuesVorjahr")) {
                        // Comparison data is treated as empty only when both years sum to exactly
                        // 0.
                        @SuppressWarnings("unchecked")
                        List<Double> valuesAktuell = (List<Double>) chartData.get("valuesAktuell");
                        @SuppressWarnings("unchecked")
                        List<Double> valuesVorjahr = (List<Double>) chartData.get("valuesVorjahr");

                        // The two lists are assumed present once both keys exist; zeigeChart
                        // checks their sizes later.
                        double aktuellSum = valuesAktuell.stream().mapToDouble(Double::doubleValue).sum();
                        double vorjahrSum = valuesVorjahr.stream().mapToDouble(Double::doubleValue).sum();

                        logger.logDebug("[ChartJS] Aktuell Sum: " + aktuellSum + ", Vorjahr Sum: " + vorjahrSum);

                        if (aktuellSum == 0 && vorjahrSum == 0) {
                            zeigeKeineDatenNachricht(typ, "Keine Daten für beide Jahre gefunden.");
                            return;
                        }
                    }

                    zeigeChart(chartData, typ);
                } catch (ExecutionException e) {
                    // The cause is logged and used for the message, because ExecutionException
                    // only wraps the real exception thrown in doInBackground.
                    Throwable cause = e.getCause();
                    logger.logError("Fehler beim Laden der Chart-Daten", cause != null ? cause : e);
                    // Kein Fehlerdialog, wenn die Datenbank offline oder nicht erreichbar ist.
                    if (Config.isDatabaseUnavailableDueToOffline()
                            || !ProductConfigurationManager.getInstance().isConnectionAvailable()) {
                        // No dialog when offline or unreachable; the empty card explains the state
                        // instead.
                        zeigeDatenbankNichtErreichbar();
                    } else {
                        zeigeKeineDatenNachricht(typ, "Fehler beim Laden der Daten.");
                        showError("Fehler beim Laden der Daten: " + ErrorHandler.toUserMessage(cause != null ? cause : e));
                        setFooterFehlerKurz("Fehler beim Laden der Daten.");
                    }
                } catch (InterruptedException e) {
                    // The interrupt flag is restored so code further up can see it.
                    Thread.currentThread().interrupt();
                    logger.logWarning("Chart-Daten-Laden unterbrochen: " + e.getMessage());
                    zeigeKeineDatenNachricht(typ, "Laden unterbrochen.");
                    setFooterKurzstatusGrau("Laden unterbrochen.");
                }
            }
        };
        // Runs doInBackground on a worker thread; done() later runs on the Event Dispatch Thread.
        worker.execute();
    }

    /**
     * Loads the data map for one report; each branch returns a map with a "type" key that done()
     * routes by. Connection problems give type "db_unavailable", other SQL errors and unknown keys
     * "load_error" with an "error" text.
     */
    private Map<String, Object> ladeChartDaten(String jahr, String monat, String typ, Integer monatFilter1bis12OderNull) {
        Map<String, Object> data = new HashMap<>();
        try {
            // Checked before any query so an absent connection gives a clear state instead of a
            // timeout or SQL error.
            if (!ProductConfigurationManager.getInstance().isConnectionAvailable()) {
                Map<String, Object> unavailable = new HashMap<>();
                unavailable.put("type", "db_unavailable");
                return unavailable;
            }

            // The case labels repeat the REPORT_TYPE strings literally; they must stay equal to
            // those constants.
            switch (typ) {
                case "Übersicht Dashboard":
                    return assembleDashboardSnapshot(jahr, monatFilter1bis12OderNull);
                case "Übersicht der produzierten Menge pro Produktionstag (Kalender)":
                    return ladeTagesauflistung(jahr, monatFilter1bis12OderNull);
                case "Aufstellung der verschiedenen Arten und optionaler Vergleich zum Vorjahr":
                    return ladeArtenVergleichVorjahr(jahr);

                case "Monatsvergleich – Liter pro Monat über drei Jahre":
                    return ladeJahresliterMockupDaten(jahr);
                case "Arten-Verteilung (Literanteile)":
                    return ladeArtenPieDaten(jahr);
                case "Verarbeitung Geklärt / Naturtrüb (Monat)":
                    return ladeVerarbeitungStackDaten(jahr);
                case "Gebinde-Ranking nach Liter":
                    return ladeGebindeRankDaten(jahr);
                case "Auftrags-Status Übersicht":
                    return ladeAuftragStatusChartDaten(jahr);
                case "Top-Kunden nach Liter":
                    return ladeTopKundenChartDaten(jahr);
                case "Durchlaufzeiten (Übersicht)":
                    return ladeDurchlaufChartDaten(jahr);

                case "Mengenrapport Obstverarbeitung":
                    // The Mengenrapport needs one concrete year; "Alle" gives a rapport map with
                    // the error text and no query.
                    if (DatenauswertungService.istJahrFilterAlle(jahr)) {
                        data.put("type", "rapport");
                        data.put("rapport", null);
                        data.put("error", "Für den Mengenrapport bitte ein konkretes Jahr wählen (nicht „Alle“).");
                        return data;
                    }
                    // The service map is shown by zeigeRapport and kept as lastRapportData for the
                    // PDF export.
                    data.put("rapport", datenauswertungService.ladeMengenrapportObstverarbeitungDaten(jahr));
                    data.put("type", "rapport");
                    break;
                default:
                    // An unknown key is logged and returned as a load error, which done() shows
                    // with an error dialog.
                    logger.logWarning("[ChartJS] Unbekannter Auswertungstyp: " + typ);
                    data.put("type", "load_error");
                    data.put("error", "Unbekannter Auswertungstyp.");
                    break;
            }
        } catch (SQLException e) {
            // A failed query is checked again for connectivity, so a connection that dropped
            // during the query shows as unreachable database.
            logger.logError("[ChartJS] Fehler beim Laden der Daten", e);
            if (!ProductConfigurationManager.getInstance().isConnectionAvailable()
                    || Config.isDatabaseUnavailableDueToOffline()) {
                Map<String, Object> unavailable = new HashMap<>();
                unavailable.put("type", "db_unavailable");
                return unavailable;
            }
            // A message-less exception falls back to its toString, so the dialog never shows
            // "null".
            Map<String, Object> err = new HashMap<>();
            err.put("type", "load_error");
            err.put("error", e.getMessage() != null ? e.getMessage() : e.toString());
            return err;
        }
        return data;
    }

    /**
     * Gathers all dashboard data into one map of type "dashboard". Only total liters and yield use
     * the month filter; the status, lead time and all charts use the whole year. Any exception
     * stops the gathering and adds "error", so charts whose keys are missing show "could not be
     * loaded".
     */
    private Map<String, Object> assembleDashboardSnapshot(String jahr, Integer monatOpt) {
        Map<String, Object> m = new HashMap<>();
        m.put("type", "dashboard");
        m.put("jahr", jahr);
        try {
            boolean alleJahre = DatenauswertungService.istJahrFilterAlle(jahr);
            double litSel = datenauswertungService.ladeGesamtLiterJahrOptionalMonat(jahr, monatOpt);
            m.put("kpiLiter", litSel);
            // Summed over all years there is no previous year, so no percentage is stored.
            if (alleJahre) {
                m.put("kpiLiterDeltaPct", null);
            } else {
                // A non-numeric year other than "Alle" throws here and ends in the catch below.
                int jahrInt = Integer.parseInt(jahr.trim());
                String vorjahr = String.valueOf(jahrInt - 1);
                double litVj = datenauswertungService.ladeGesamtLiterJahrOptionalMonat(vorjahr, monatOpt);
                double minV = jahresliterMinVorjahrLiterFuerProzentVergleich(litSel);
                // Example: 12,000 L against 10,000 L clears the 240 L threshold and stores (1.2 −
                // 1) × 100 = 20.0; a previous year below the threshold stores null, shown as "too
                // small".
                if (litVj >= minV) {
                    m.put("kpiLiterDeltaPct", (litSel / litVj - 1.0) * 100.0);
                } else {
                    m.put("kpiLiterDeltaPct", null);
                }
            }
            // Yield uses the same year and month filter as the liter KPI.
            double ausbeute = datenauswertungService.ladeAusbeuteProzentJahrOptionalMonat(jahr, monatOpt);
            m.put("kpiAusbeute", ausbeute);
            Map<String, Long> st = datenauswertungService.ladeAuftragStatusVerteilung(jahr);
            // Total orders is the sum over all status buckets; "offen" is shown separately as the
            // open count.
            long gesamtA = st.values().stream().mapToLong(Long::longValue).sum();
            m.put("kpiAuftraege", gesamtA);
            m.put("kpiAuftraegeOffen", st.getOrDefault("offen", 0L));
            double dauer = datenauswertungService.ladeDurchschnittDurchlaufzeitTage(jahr);
            m.put("kpiDurchlauf", dauer);
            m.put("monatsVergleich", datenauswertungService.ladeMonatsvergleichVorjahr(jahr));
            m.put("auftragStatus", st);
            m.put("arten", datenauswertungService.ladeArtVergleichDaten(jahr));
            // At most five customers for the small dashboard chart, independent of the Top-Kunden
            // report limit.
            m.put("topKunden", datenauswertungService.ladeTopKundenNachLiter(jahr, 5));
            m.put("verarbeitungMonat", datenauswertungService.ladeVerarbeitungGeklaertNaturtruebMonatsliter(jahr));
            m.put("ausbeuteMonat", datenauswertungService.ladeAusbeuteProzentProMonat(jahr));
            m.put("wochen", datenauswertungService.ladeWochenDaten(jahr));
        } catch (Exception ex) {
            // Everything put in before the exception stays in the map, so earlier KPIs still show.
            logger.logError("[ChartJS] Dashboard-Daten", ex);
            m.put("error", ex.getMessage());
        }
        return m;
    }

    /** Kuchen/Ring: Literanteile pro Art (gleiche Basis wie Arten-Vergleich). */
    private Map<String, Object> ladeArtenPieDaten(String jahr) throws SQLException {
        // Uses the same service rows as the species comparison, keyed by Rohstoff and Liter; rows
        // with 0 or non-numeric liters are left out so the ring only shows parts with volume.
        Map<String, Object> data = new HashMap<>();
        List<Map<String, Object>> rows = datenauswertungService.ladeArtVergleichDaten(jahr);
        List<String> ringLabels = new ArrayList<>();
        List<Double> ringValues = new ArrayList<>();
        for (Map<String, Object> row : rows) {
            String art = Objects.toString(row.get("Rohstoff"), "?");
            double lit = row.get("Liter") instanceof Number ? ((Number) row.get("Liter")).doubleValue() : 0;
            // Example: rows with 500 L, 0 L and 200 L give a ring with two parts of 500 and 200.
            if (lit > 0) {
                ringLabels.add(art);
                ringValues.add(lit);
            }
        }
        data.put("type", "ring");
        data.put("ringLabels", ringLabels);
        data.put("ringValues", ringValues);
        data.put("title", "Arten-Verteilung " + jahr);
        return data;
    }

    /**
     * Renames the service keys to the generic stacked-bar keys that DatenauswertungApexFactory and
     * the PDF table expect: geklaert to seriesA and naturtrueb to seriesB.
     */
    private Map<String, Object> ladeVerarbeitungStackDaten(String jahr) throws SQLException {
        Map<String, Object> raw = datenauswertungService.ladeVerarbeitungGeklaertNaturtruebMonatsliter(jahr);
        Map<String, Object> data = new HashMap<>();
        data.put("type", "stackedBar");
        data.put("title", "Verarbeitung Geklärt / Naturtrüb " + jahr);
        data.put("labels", raw.get("labels"));
        data.put("seriesA", raw.get("geklaert"));
        data.put("seriesB", raw.get("naturtrueb"));
        data.put("seriesALabel", "Geklärt");
        data.put("seriesBLabel", "Naturtrüb");
        return data;
    }

    /**
     * Top eight container types by liters; a missing name becomes "" and a non-numeric liter value
     * 0.
     */
    private Map<String, Object> ladeGebindeRankDaten(String jahr) throws SQLException {
        List<Map<String, Object>> rows = datenauswertungService.ladeGebindeLiterRanking(jahr, 8);
        Map<String, Object> data = new HashMap<>();
        List<String> labels = new ArrayList<>();
        List<Double> values = new ArrayList<>();
        for (Map<String, Object> row : rows) {
            labels.add(Objects.toString(row.get("name"), ""));
            values.add(row.get("liter") instanceof Number
                    ? ((Number) row.get("liter")).doubleValue() : 0.0);
        }
        data.put("labels", labels);
        data.put("values", values);
        data.put("type", "barHorizontal");
        data.put("title", "Gebinde nach Liter " + jahr);
        return data;
    }

    /**
     * The four main statuses are always present, even with a count of 0, so colors stay in a fixed
     * order; "Sonstige" is added only with a positive count. The values are order counts, not
     * liters.
     */
    private Map<String, Object> ladeAuftragStatusChartDaten(String jahr) throws SQLException {
        Map<String, Long> st = datenauswertungService.ladeAuftragStatusVerteilung(jahr);
        List<String> ringLabels = new ArrayList<>();
        List<Double> ringValues = new ArrayList<>();
        ringLabels.add("Offen");
        ringValues.add((double) st.getOrDefault("offen", 0L));
        ringLabels.add("Begonnen");
        ringValues.add((double) st.getOrDefault("begonnen", 0L));
        ringLabels.add("Beendet");
        ringValues.add((double) st.getOrDefault("beendet", 0L));
        ringLabels.add("Abgeschlossen");
        ringValues.add((double) st.getOrDefault("abgeschlossen", 0L));
        long sonst = st.getOrDefault("sonstige", 0L);
        if (sonst > 0) {
            ringLabels.add("Sonstige");
            ringValues.add((double) sonst);
        }
        Map<String, Object> data = new HashMap<>();
        data.put("type", "ring");
        data.put("ringLabels", ringLabels);
        data.put("ringValues", ringValues);
        data.put("title", "Auftrags-Status " + jahr);
        return data;
    }

    // Top-15 Kunden nach Liter für das Jahr
    private Map<String, Object> ladeTopKundenChartDaten(String jahr) throws SQLException {
        // The limit and the year it belongs to are reset together, so a different year starts
        // again at 15 customers.
        if (!Objects.equals(jahr, topKundenBerichtJahrKey)) {
            topKundenBerichtLimit = 15;
            topKundenBerichtJahrKey = jahr;
        }
        // The limit is kept between 1 and 15, whatever value it had.
        topKundenBerichtLimit = Math.min(15, Math.max(1, topKundenBerichtLimit));
        // The page object carries the rows for the requested limit; only its rows are read here.
        DatenauswertungService.TopKundenNachLiterPage page =
                datenauswertungService.ladeTopKundenNachLiterMitFortsetzung(jahr, topKundenBerichtLimit);
        List<Map<String, Object>> rows = page.rows;

        Map<String, Object> data = new HashMap<>();
        List<String> labels = new ArrayList<>();
        List<Double> values = new ArrayList<>();
        for (Map<String, Object> row : rows) {
            labels.add(Objects.toString(row.get("name"), ""));
            values.add(row.get("liter") instanceof Number ? ((Number) row.get("liter")).doubleValue() : 0.0);
        }
        data.put("labels", labels);
        data.put("values", values);
        data.put("type", "barHorizontal");
        data.put("title", "Top-Kunden nach Liter " + jahr);
        data.put("topKundenHasMore", false);
        return data;
    }

    // Durchlaufzeit-Auswertung für das Jahr
    private Map<String, Object> ladeDurchlaufChartDaten(String jahr) throws SQLException {
        // The service map is copied so adding type and year does not change the map the service
        // returned.
        Map<String, Object> data = new HashMap<>(datenauswertungService.ladeDurchlaufzeitAuswertungDetail(jahr));
        data.put("type", "durchlaufMockup");
        data.put("jahr", jahr);
        return data;
    }

    // === Dashboard (UI) =============================================

    private void renderDashboard(Map<String, Object> snap) {
        // A missing year falls back to the current year.
        String jahr = Objects.toString(snap.get("jahr"), String.valueOf(LocalDate.now().getYear()));
        boolean alleJahreFilter = DatenauswertungService.istJahrFilterAlle(jahr);
        // With "Alle" the current year stands in for the numeric year, and the previous-year label
        // stays empty.
        int jahrInt = alleJahreFilter ? LocalDate.now().getYear() : Integer.parseInt(jahr.trim());
        String vorjahrStr = alleJahreFilter ? "" : String.valueOf(jahrInt - 1);

        // KPIs
        double lit = snap.get("kpiLiter") instanceof Number ? ((Number) snap.get("kpiLiter")).doubleValue() : 0.0;
        // Total liters with German grouping and no decimals, shown in the primary accent.
        dashboardKpiValues[0].setText(String.format(Locale.GERMANY, "%,.0f L", lit).replace(',', '\''));
        dashboardKpiValues[0].setForeground(ACCENT_PRIMARY);
        Object deltaObj = snap.get("kpiLiterDeltaPct");
        // The "Alle" case is checked before the delta, because no delta is stored for it.
        if (alleJahreFilter) {
            dashboardKpiSubs[0].setText("Summe über alle Jahre");
            dashboardKpiSubs[0].setForeground(TEXT_MUTED);
        } else if (deltaObj instanceof Number) {
            // Same scheme as the comparison view: a non-finite value gives an en dash, more than
            // 999 % gives words, otherwise a signed whole percentage in green or amber.
            double dPct = ((Number) deltaObj).doubleValue();
            if (!Double.isFinite(dPct)) {
                dashboardKpiSubs[0].setText("– vs. Vorjahr");
                dashboardKpiSubs[0].setForeground(TEXT_MUTED);
            } else if (Math.abs(dPct) > 999) {
                dashboardKpiSubs[0].setText(dPct > 0 ? "Deutlich mehr als Vorjahr" : "Deutlich weniger als Vorjahr");
                dashboardKpiSubs[0].setForeground(dPct >= 0 ? GREEN_SUB : AMBER_SUB);
            } else {
                dashboardKpiSubs[0].setText(String.format(Locale.GERMANY, "%+.0f %% vs. Vorjahr", dPct));
                dashboardKpiSubs[0].setForeground(dPct >= 0 ? GREEN_SUB : AMBER_SUB);
            }
        } else {
            // A null delta means the previous year was under the threshold from
            // jahresliterMinVorjahrLiterFuerProzentVergleich.
            dashboardKpiSubs[0].setText("Vorjahr zu gering für %-Vergleich");
            dashboardKpiSubs[0].setForeground(TEXT_MUTED);
        }

        // Missing yield becomes NaN, shown as an en dash with a hint that no origin with kilograms
        // exists.
        double aus = snap.get("kpiAusbeute") instanceof Number ? ((Number) snap.get("kpiAusbeute")).doubleValue() :
                Double.NaN;
        dashboardKpiValues[1].setText(
                Double.isNaN(aus) ? "–" : String.format(Locale.GERMANY, "%.0f %%", aus));
        dashboardKpiValues[1].setForeground(GREEN_CHART);
        if (Double.isNaN(aus)) {
            dashboardKpiSubs[1].setText("Keine Herkunft mit kg");
            dashboardKpiSubs[1].setForeground(TEXT_MUTED);
        } else if (aus > 100) {
            // Values above 100 % are still shown but marked amber with a prompt to check the data.
            dashboardKpiSubs[1].setText("Liter/kg – Daten prüfen");
            dashboardKpiSubs[1].setForeground(AMBER_SUB);
        } else {
            dashboardKpiSubs[1].setText("Liter / kg (mit Rohstoff)");
            dashboardKpiSubs[1].setForeground(TEXT_MUTED);
        }

        // Missing counts become 0.
        long gesA = snap.get("kpiAuftraege") instanceof Number ? ((Number) snap.get("kpiAuftraege")).longValue() : 0;
        long offen = snap.get("kpiAuftraegeOffen") instanceof Number ?
                ((Number) snap.get("kpiAuftraegeOffen")).longValue() : 0;
        dashboardKpiValues[2].setText(String.valueOf(gesA));
        dashboardKpiValues[2].setForeground(Config.getAppTextColor());
        dashboardKpiSubs[2].setText(offen + " offen");
        dashboardKpiSubs[2].setForeground(AMBER_SUB);

        // Average lead time with one decimal; missing becomes NaN and is shown as an en dash.
        double dauer = snap.get("kpiDurchlauf") instanceof Number ?
                ((Number) snap.get("kpiDurchlauf")).doubleValue() : Double.NaN;
        dashboardKpiValues[3].setText(
                Double.isNaN(dauer) ? "–" : String.format(Locale.GERMANY, "%.1f T", dauer));
        dashboardKpiValues[3].setForeground(Config.getAppTextColor());
        dashboardKpiSubs[3].setText("Erfassung bis Freigabe");
        dashboardKpiSubs[3].setForeground(TEXT_MUTED);

        // Chart 0: Monatsvergleich
        @SuppressWarnings("unchecked")
        Map<String, Object> mv = (Map<String, Object>) snap.get("monatsVergleich");
        // Each of the six charts follows one pattern: check the slot, build chart data from the
        // snapshot, render it in compact dashboard style, else show a no-data text that says
        // "could not be loaded" when the snapshot has an error.
        if (dashboardCharts[0] != null) {
            boolean rendered = false;
            if (mv != null) {
                @SuppressWarnings("unchecked")
                List<String> ml = (List<String>) mv.get("labels");
                @SuppressWarnings("unchecked")
                List<Double> va = (List<Double>) mv.get("valuesAktuell");
                @SuppressWarnings("unchecked")
                List<Double> vv = (List<Double>) mv.get("valuesVorjahr");
                // All three lists must exist and have the same length; otherwise the chart shows
                // no data.
                if (ml != null && va != null && vv != null && ml.size() == va.size() && ml.size() == vv.size()) {
                    // The flag is passed on as it is, so a null value reaches the factory
                    // unchanged.
                    Boolean nurEineSerie = (Boolean) mv.get("nurEineSerie");
                    String serieAktLabel = Objects.toString(mv.get("serieAktuellLabel"),
                            alleJahreFilter ? "Alle Jahre" : jahr);
                    Map<String, Object> cd = new HashMap<>();
                    cd.put("labels", ml);
                    cd.put("valuesAktuell", va);
                    cd.put("valuesVorjahr", vv);
                    cd.put("nurEineSerie", nurEineSerie);
                    cd.put("serieAktuellLabel", serieAktLabel);
                    cd.put("serieVorjahrLabel", vorjahrStr);
                    // The previous-year series is labeled with vorjahrStr, which is empty under
                    // "Alle".
                    dashboardCharts[0].render(DatenauswertungApexFactory.fromChartData(cd).compactDashboard());
                    rendered = true;
                }
            }
            // One no-data check covers both a missing map and lists that failed the size check.
            if (!rendered) {
                dashboardCharts[0]
                        .showNoData(snap.get("error") != null ? "Diagramm konnte nicht geladen werden" : "Keine Daten");
            }
        }

        // Chart 1: Auftragsstatus (Ring)
        @SuppressWarnings("unchecked")
        Map<String, Long> st = (Map<String, Long>) snap.get("auftragStatus");
        if (dashboardCharts[1] != null) {
            boolean rendered = false;
            if (st != null) {
                List<String> ringLabels = new ArrayList<>();
                List<Double> ringValues = new ArrayList<>();
                // Same fixed status order as in ladeAuftragStatusChartDaten, so the dashboard ring
                // and the full report use matching parts.
                ringLabels.add("Offen");
                ringValues.add((double) st.getOrDefault("offen", 0L));
                ringLabels.add("Begonnen");
                ringValues.add((double) st.getOrDefault("begonnen", 0L));
                ringLabels.add("Beendet");
                ringValues.add((double) st.getOrDefault("beendet", 0L));
                ringLabels.add("Abgeschlossen");
                ringValues.add((double) st.getOrDefault("abgeschlossen", 0L));
                long sonst = st.getOrDefault("sonstige", 0L);
                if (sonst > 0) {
                    ringLabels.add("Sonstige");
                    ringValues.add((double) sonst);
                }
                // An all-zero status map counts as no data.
                boolean hasData = ringValues.stream().anyMatch(v -> v != null && v > 0);
                if (hasData) {
                    dashboardCharts[1]
                            .render(DatenauswertungApexFactory.ringFromLabelsValues(ringLabels, ringValues, null)
                                    .compactDashboard());
                    rendered = true;
                }
            }
            if (!rendered) {
                dashboardCharts[1]
                        .showNoData(snap.get("error") != null ? "Diagramm konnte nicht geladen werden" : "Keine Daten");
            }
        }

        // Chart 2: Rohstoffe (Ring)
        @SuppressWarnings("unchecked")
        List<Map<String, Object>> artRows = (List<Map<String, Object>>) snap.get("arten");
        if (dashboardCharts[2] != null) {
            boolean rendered = false;
            if (artRows != null) {
                List<String> ringLabels = new ArrayList<>();
                List<Double> ringValues = new ArrayList<>();
                for (Map<String, Object> row : artRows) {
                    String art = Objects.toString(row.get("Rohstoff"), "?");
                    // Non-numeric liters count as 0 and are left out with the other non-positive
                    // rows.
                    double v = row.get("Liter") instanceof Number ? ((Number) row.get("Liter")).doubleValue() : 0.0;
                    if (v > 0) {
                        ringLabels.add(art);
                        ringValues.add(v);
                    }
                }
                if (!ringLabels.isEmpty()) {
                    // The third argument 5 is passed to the factory for this ring; the status ring
                    // passes null.
                    dashboardCharts[2].render(DatenauswertungApexFactory
                            .ringFromLabelsValues(ringLabels, ringValues, 5).compactDashboard());
                    rendered = true;
                }
            }
            if (!rendered) {
                dashboardCharts[2]
                        .showNoData(snap.get("error") != null ? "Diagramm konnte nicht geladen werden" : "Keine Daten");
            }
        }

        // Chart 3: Ausbeute pro Monat
        @SuppressWarnings("unchecked")
        List<Double> ausM = (List<Double>) snap.get("ausbeuteMonat");
        if (dashboardCharts[3] != null) {
            // Exactly twelve monthly values are required; the labels are fixed German short month
            // names.
            if (ausM != null && ausM.size() == 12) {
                String[] mo = { "Jan", "Feb", "Mär", "Apr", "Mai", "Jun", "Jul", "Aug", "Sep", "Okt", "Nov", "Dez" };
                Map<String, Object> cd = new HashMap<>();
                cd.put("type", "line");
                cd.put("labels", Arrays.asList(mo));
                cd.put("values", ausM);
                cd.put("seriesKey", "Ausbeute %");
                // A single series needs no legend.
                dashboardCharts[3].render(
                        DatenauswertungApexFactory.fromChartData(cd).compactDashboard().withLegend(false));
            } else {
                dashboardCharts[3]
                        .showNoData(snap.get("error") != null ? "Diagramm konnte nicht geladen werden" : "Keine Daten");
            }
        }

        // Chart 4: Top-Kunden horizontal
        @SuppressWarnings("unchecked")
        List<Map<String, Object>> top = (List<Map<String, Object>>) snap.get("topKunden");
        if (dashboardCharts[4] != null) {
            boolean rendered = false;
            if (top != null) {
                List<String> labels = new ArrayList<>();
                List<Double> values = new ArrayList<>();
                for (Map<String, Object> row : top) {
                    labels.add(Objects.toString(row.get("name"), ""));
                    values.add(row.get("liter") instanceof Number ? ((Number) row.get("liter")).doubleValue() : 0.0);
                }
                // An empty customer list shows no data instead of an empty bar chart.
                if (!labels.isEmpty()) {
                    Map<String, Object> cd = new HashMap<>();
                    cd.put("type", "barHorizontal");
                    cd.put("labels", labels);
                    cd.put("values", values);
                    dashboardCharts[4].render(
                            DatenauswertungApexFactory.fromChartData(cd).compactDashboard().withLegend(false));
                    rendered = true;
                }
            }
            if (!rendered) {
                dashboardCharts[4]
                        .showNoData(snap.get("error") != null ? "Diagramm konnte nicht geladen werden" : "Keine Daten");
            }
        }

        // Chart 5: Verarbeitung pro Monat (gestapelt)
        @SuppressWarnings("unchecked")
        Map<String, Object> vr = (Map<String, Object>) snap.get("verarbeitungMonat");
        if (dashboardCharts[5] != null) {
            boolean rendered = false;
            if (vr != null) {
                @SuppressWarnings("unchecked")
                List<String> lab = (List<String>) vr.get("labels");
                @SuppressWarnings("unchecked")
                List<Double> g = (List<Double>) vr.get("geklaert");
                @SuppressWarnings("unchecked")
                List<Double> n = (List<Double>) vr.get("naturtrueb");
                // Labels and both series must have equal length, the same rule zeigeChart applies
                // to stacked bars.
                if (lab != null && g != null && n != null && lab.size() == g.size() && lab.size() == n.size()) {
                    Map<String, Object> cd = new HashMap<>();
                    cd.put("type", "stackedBar");
                    cd.put("labels", lab);
                    cd.put("seriesA", g);
                    cd.put("seriesB", n);
                    cd.put("seriesALabel", "Geklärt");
                    cd.put("seriesBLabel", "Naturtrüb");
                    dashboardCharts[5].render(DatenauswertungApexFactory.fromChartData(cd).compactDashboard());
                    rendered = true;
                }
            }
            if (!rendered) {
                dashboardCharts[5]
                        .showNoData(snap.get("error") != null ? "Diagramm konnte nicht geladen werden" : "Keine Daten");
            }
        }

        // Heatmap: Liter je Kalenderwoche, Farbstufe relativ zur stärksten Woche
        dashboardHeatmapGrid.removeAll();
        @SuppressWarnings("unchecked")
        List<Map<String, Object>> wochen = (List<Map<String, Object>>) snap.get("wochen");
        // One total per calendar week 1 to 52; week 53 values are dropped by the range check
        // below.
        double[] kw = new double[52];
        if (wochen != null) {
            for (Map<String, Object> row : wochen) {
                String wk = Objects.toString(row.get("Woche"), "");
                double v = row.get("Liter") instanceof Number ? ((Number) row.get("Liter")).doubleValue() : 0.0;
                // Week keys are expected as year-week, e.g. "Y-07"; keys without exactly one
                // hyphen are skipped.
                String[] p = wk.split("-");
                if (p.length != 2) {
                    continue;
                }
                // With a concrete year only its weeks count; under "Alle" the same week number
                // from every year adds up into one cell.
                boolean jahrOk = alleJahreFilter || p[0].equals(jahr);
                if (!jahrOk) {
                    continue;
                }
                try {
                    // Non-numeric week numbers are ignored by the empty catch.
                    int wi = Integer.parseInt(p[1]);
                    if (wi >= 1 && wi <= 52) {
                        kw[wi - 1] += v;
                    }
                } catch (NumberFormatException ignore) {
                }
            }
        }
        // The stream over 52 entries is never empty, so orElse is not reached; when every week is
        // 0 the maximum is 0 and every cell keeps the lowest color.
        double maxKw = Arrays.stream(kw).max().orElse(1.0);
        Color[] hc = { HEATMAP_LOW, BLUE_SOFT, new Color(55, 138, 221), ACCENT_PRIMARY, new Color(12, 68, 124) };
        for (int i = 0; i < 52; i++) {
            JPanel cell = new JPanel();
            cell.setPreferredSize(new Dimension(10, 10));
            int ci = 0;
            // Weeks with no volume keep the lowest color; others get one of four buckets relative
            // to the strongest week.
            if (kw[i] > 0 && maxKw > 0) {
                double r = kw[i] / maxKw;
                // r × 3.99 maps the range 0 to 1 onto buckets 1 to 4. Example with a maximum of
                // 8,000 L: 2,000 L gives r 0.25 and bucket 1, 6,000 L gives 0.75 and bucket 3, and
                // 8,000 L gives bucket 4.
                ci = 1 + (int) Math.floor(r * 3.99);
                ci = Math.min(4, Math.max(1, ci));
            }
            // Tooltip and color are set per cell; the tooltip shows the week number and its liter
            // total without decimals.
            cell.setBackground(kw[i] <= 0 ? HEATMAP_LOW : hc[ci]);
            cell.setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));
            cell.setToolTipText(
                    "KW " + (i + 1) + ": " + String.format(Locale.GERMANY, "%.0f L", kw[i]));
            dashboardHeatmapGrid.add(cell);
        }
        dashboardHeatmapGrid.revalidate();
        dashboardHeatmapGrid.repaint();
    }

    // === Tagesauflistung: Liter pro Tag
    private Map<String, Object> ladeTagesauflistung(String jahr, Integer monat1bis12OrNull) throws SQLException {
        // Returns one label and one liter value per row, with type "bar"; the calendar view parses
        // each label as an ISO date.
        Map<String, Object> data = new HashMap<>();
        List<String> labels = new ArrayList<>();
        List<Double> values = new ArrayList<>();

        List<Map<String, Object>> daten = datenauswertungService.ladeTagesAuflistung(jahr, monat1bis12OrNull);
        for (Map<String, Object> row : daten) {
            // The label is read as a String; zeigeKalenderAnsicht skips any label that
            // LocalDate.parse rejects.
            labels.add((String) row.get("Tag"));
            Object litObj = row.get("Liter");
            double lit = litObj instanceof Number ? ((Number) litObj).doubleValue() : 0.0;
            values.add(lit);
        }

        data.put("labels", labels);
        data.put("values", values);
        data.put("type", "bar");
        String jahrTeil = DatenauswertungService.istJahrFilterAlle(jahr) ? "alle Jahre" : jahr;
        // The title shows the month as two digits, e.g. "03", or "alle Monate" without a filter.
        String monatTeil = monat1bis12OrNull == null ? "alle Monate" : String.format("%02d", monat1bis12OrNull);
        data.put("title", "Tagesauflistung (" + monatTeil + " / " + jahrTeil + ")");
        return data;
    }

    // === Jahresliter-Mockup: 3-Jahres-Vergleich nach Monat ===========================

    private Map<String, Object> ladeJahresliterMockupDaten(String jahr) throws SQLException {
        // The service map passes through with only its type set, so its keys (labels, valuesBasis,
        // valuesVor1, valuesVor2, year labels, long-term values) reach zeigeJahresliterMockup
        // unchanged.
        Map<String, Object> raw = datenauswertungService.ladeJahresliterDreiJahreNachMonat(jahr);
        // A service error is returned in a new map holding only type and error, so done() shows
        // the error text.
        if (raw.containsKey("error")) {
            Map<String, Object> err = new HashMap<>();
            err.put("type", "jahresliter");
            err.put("error", raw.get("error"));
            return err;
        }
        // The service map itself is changed here by adding the type.
        raw.put("type", "jahresliter");
        return raw;
    }

    private Map<String, Object> ladeArtenVergleichVorjahr(String jahr) throws SQLException {
        // The service map is changed here by adding type and title.
        Map<String, Object> data = datenauswertungService.ladeArtenVergleichVorjahr(jahr);
        data.put("type", "bar");
        if (DatenauswertungService.istJahrFilterAlle(jahr)) {
            data.put("title", "Artenvergleich – Summe über alle Jahre");
        } else {
            // A concrete year is parsed as a number to build the "vs." title with the year before
            // it.
            int vorjahr = Integer.parseInt(jahr) - 1;
            data.put("title", "Artenvergleich " + jahr + " vs. " + vorjahr);
        }
        return data;
    }

  /**
   * Shows non-dashboard chart data: the calendar gets its own card, and every other type is
   * checked for a shape the chart factory can use before the CHART card is shown. Data that passes
   * the checks is copied into lastChartPdfSnapshot.
   */
  @SuppressWarnings("unchecked")
  private void zeigeChart(Map<String, Object> chartData, String typ) {
    // The Top-Kunden footer is hidden first and shown again only at the end for that report.
    if (topKundenChartFooter != null) topKundenChartFooter.setVisible(false);

    // The calendar card is built by zeigeKalenderAnsicht, which handles missing or mismatched data
    // itself.
    if ("Übersicht der produzierten Menge pro Produktionstag (Kalender)".equals(typ)) {
      activeCenterCardName = "KALENDER";
      centerCardLayout.show(centerPanel, "KALENDER");
      zeigeKalenderAnsicht(chartData);
      syncErklaerungFooter(typ);
      kalenderAnsichtInner.revalidate();
      kalenderAnsichtInner.repaint();
      return;
    }

    // The checks below mirror those in buildPdfTabelleFromChartData, so data that is shown also
    // gives a usable PDF table.
    String type = (String) chartData.get("type");

    // Ring data needs non-empty, equally long label and value lists.
    if ("ring".equals(type)) {
      List<String> ringLabels = (List<String>) chartData.get("ringLabels");
      List<Double> ringValues = (List<Double>) chartData.get("ringValues");
      if (ringLabels == null || ringValues == null || ringLabels.isEmpty() || ringLabels.size() != ringValues.size()) {
        zeigeKeineDatenNachricht(typ);
        return;
      }
    } else if ("stackedBar".equals(type)) {
      // Stacked bars need labels and two series of the same length; an empty label list passes
      // this check.
      List<String> labels = (List<String>) chartData.get("labels");
      List<Double> sa = (List<Double>) chartData.get("seriesA");
      List<Double> sb = (List<Double>) chartData.get("seriesB");
      if (labels == null || sa == null || sb == null || labels.size() != sa.size() || labels.size() != sb.size()) {
        zeigeKeineDatenNachricht(typ);
        return;
      }
    } else if ("barHorizontal".equals(type)) {
      List<String> labels = (List<String>) chartData.get("labels");
      List<Double> values = (List<Double>) chartData.get("values");
      if (labels == null || values == null || labels.isEmpty() || labels.size() != values.size()) {
        zeigeKeineDatenNachricht(typ);
        return;
      }
    } else {
      // Every other type needs labels and either one value list of the same length or the two
      // comparison lists.
      List<String> labels = (List<String>) chartData.get("labels");
      if (labels == null || labels.isEmpty()) {
        logger.logDebug("[ChartJS] Keine Labels gefunden in chartData");
        zeigeKeineDatenNachricht(typ);
        return;
      }
      // The single-series case also needs at least one non-null, non-NaN value; a list of only
      // nulls or NaN shows the empty card.
      if (!chartData.containsKey("valuesAktuell") || !chartData.containsKey("valuesVorjahr")) {
        List<Double> values = (List<Double>) chartData.get("values");
        if (values == null || values.size() != labels.size()) {
          logger.logDebug("[ChartJS] Ungültige Werte-Daten: values=" + values + ", labels.size()=" + labels.size());
          zeigeKeineDatenNachricht(typ);
          return;
        }
        boolean hasNumericPoint = false;
        for (Double v : values) {
          if (v != null && !Double.isNaN(v)) {
            hasNumericPoint = true;
            break;
          }
        }
        if (!hasNumericPoint) {
          zeigeKeineDatenNachricht(typ);
          return;
        }
      } else {
        // The comparison case needs both series with one value per label.
        List<Double> valuesAktuell = (List<Double>) chartData.get("valuesAktuell");
        List<Double> valuesVorjahr = (List<Double>) chartData.get("valuesVorjahr");
        if (valuesAktuell == null
            || valuesVorjahr == null
            || valuesAktuell.size() != labels.size()
            || valuesVorjahr.size() != labels.size()) {
          logger.logDebug("[ChartJS] Ungültige Vergleichsdaten");
          zeigeKeineDatenNachricht(typ);
          return;
        }
      }
    }

    // Copied before rendering, so the export reads the data that was last shown even if the map is
    // reused elsewhere.
    lastChartPdfSnapshot = new HashMap<>(chartData);
    String title = java.util.Objects.toString(chartData.get("title"), typ);
    logger.logDebug("[ChartJS] Erstelle ApexChart: " + title);

    // The card is shown before render, so the chart host is already in the visible layout when it
    // starts.
    ApexChartSpec spec = DatenauswertungApexFactory.fromChartData(chartData);
    activeCenterCardName = "CHART";
    centerCardLayout.show(centerPanel, "CHART");
    chartPanel.render(spec);
    // A failed chart shell switches to the empty card with a hint to use "Aktualisieren".
    if (chartPanel.isShellFailed()) {
      zeigeKeineDatenNachricht(
          typ, "Diagramm konnte nicht geladen werden. Bitte «Aktualisieren».");
      return;
    }
    syncErklaerungFooter(typ);

    // The "more" footer is shown only for Top-Kunden and only when the data flag is exactly
    // Boolean.TRUE.
    if ("Top-Kunden nach Liter".equals(typ) && topKundenChartFooter != null) {
      boolean mehr = Boolean.TRUE.equals(chartData.get("topKundenHasMore"));
      topKundenChartFooter.setVisible(mehr);
    }

    chartPanel.setVisible(true);
    centerPanel.setVisible(true);
    // Layout is refreshed once more after the pending events, when the chart has its size in the
    // card.
    SwingUtilities.invokeLater(
        () -> {
          chartPanel.revalidate();
          chartPanel.repaint();
          centerPanel.revalidate();
          centerPanel.repaint();
          revalidate();
          repaint();
        });
  }

  /** Kalender ohne Messdaten: bei einzelnem Monat ausgewählt ebenfalls nur diesen Monat. */
  private Set<YearMonth> kalenderAnzeigeMonateBeiLeerdaten() {
    // Months shown in the calendar from the filters alone: the chosen month, or all twelve months
    // of the year. "Alle" uses the current year, and a year text that is not a number falls back
    // to the current month only.
    TreeSet<YearMonth> months = new TreeSet<>();
    String jahrStr = Objects.toString(jahrDropdown.getSelectedItem(), "").trim();
    Integer mOpt = monatFilterMonat1bis12();
    try {
      // Example: year "Alle" with month index 5 gives only May of the current year.
      int basisJahr = DatenauswertungService.istJahrFilterAlle(jahrStr)
          ? LocalDate.now().getYear()
          : Integer.parseInt(jahrStr);
      if (mOpt != null) {
        months.add(YearMonth.of(basisJahr, mOpt.intValue()));
      } else {
        for (int mo = 1; mo <= 12; mo++) {
          months.add(YearMonth.of(basisJahr, mo));
        }
      }
    } catch (NumberFormatException ex) {
      months.add(YearMonth.from(LocalDate.now()));
    }
    return months;
  }

  @SuppressWarnings("unchecked")
  private void zeigeKalenderAnsicht(Map<String, Object> chartData) {
    List<String> labels = (List<String>) chartData.get("labels");
    List<Double> values = (List<Double>) chartData.get("values");

    kalenderAnsichtInner.removeAll();
    // Missing lists or lists of unequal length give a one-line hint instead of the calendar.
    if (labels == null || values == null || labels.size() != values.size()) {
      JLabel leer = new JLabel("Keine Tagesdaten für die Auswahl.");
      leer.setFont(Config.getAppTextFont());
      leer.setForeground(TEXT_MUTED);
      leer.setAlignmentX(Component.LEFT_ALIGNMENT);
      kalenderAnsichtInner.add(leer);
      kalenderAnsichtInner.revalidate();
      kalenderAnsichtInner.repaint();
      return;
    }

    // A TreeMap keeps days in date order, so the best-day search and month order follow the
    // calendar.
    Map<LocalDate, Double> byDay = new TreeMap<>();
    for (int i = 0; i < labels.size(); i++) {
      try {
        // LocalDate.parse accepts only ISO dates such as yyyy-MM-dd; other labels are logged and
        // skipped.
        LocalDate d = LocalDate.parse(labels.get(i));
        double v = values.get(i) != null ? values.get(i) : 0;
        // Days with 0 liters are left out, and repeated dates are added together with merge.
        if (v > 0) {
          byDay.merge(d, v, Double::sum);
        }
      } catch (Exception ex) {
        logger.logDebug("[Kalender] Ungültiges Datum: " + labels.get(i));
      }
    }
    // The largest day across the whole selection; bar width and color of every cell are relative
    // to it.
    double maxLiter = 0;
    for (double v : byDay.values()) {
      maxLiter = Math.max(maxLiter, v);
    }

    // Production days are the days with positive volume; the average is total divided by that
    // count.
    int nDays = byDay.size();
    double total = byDay.values().stream().mapToDouble(Double::doubleValue).sum();
    LocalDate bestDate = null;
    double bestLit = 0;
    // Strict comparison in date order, so on equal volume the earliest day is the best day.
    for (Map.Entry<LocalDate, Double> e : byDay.entrySet()) {
      if (e.getValue() > bestLit) {
        bestLit = e.getValue();
        bestDate = e.getKey();
      }
    }

    JPanel kpiRow = new JPanel(new GridLayout(1, 4, 10, 0));
    kpiRow.setOpaque(false);
    kpiRow.setAlignmentX(Component.LEFT_ALIGNMENT);
    kpiRow.setMaximumSize(new Dimension(Integer.MAX_VALUE, 130));
    String[] kpiTitles = {"PRODUKTIONSTAGE", "TOTAL LITER", "BESTER TAG", "Ø PRO TAG"};
    String v0 = String.valueOf(nDays);
    String v1 = formatLiterSchweiz(total);
    // Without any production day the best-day tile shows an en dash and a blank sub line.
    String v2 = bestDate != null ? formatLiterSchweiz(bestLit) : "–";
    String sub2 = bestDate != null ? Config.formatDateForDisplay(bestDate) : " ";
    // Example: 12,000 L over 8 days gives 1'500 L per day; with no days an en dash.
    String v3 = nDays > 0 ? formatLiterSchweiz(total / nDays) : "–";
    String[] kpiVals = {v0, v1, v2, v3};
    String[] kpiSubs = {" ", " ", sub2, " "};
    for (int i = 0; i < 4; i++) {
      // Only the first two tiles, days and total liters, use the accent color.
      kpiRow.add(wrapKalenderKpiKachel(kpiTitles[i], kpiVals[i], kpiSubs[i], i == 0 || i == 1));
    }
    kalenderAnsichtInner.add(kpiRow);
    kalenderAnsichtInner.add(Box.createVerticalStrut(12));

    JPanel calHost = new JPanel();
    calHost.setLayout(new BoxLayout(calHost, BoxLayout.Y_AXIS));
    calHost.setOpaque(false);
    calHost.setAlignmentX(Component.LEFT_ALIGNMENT);

    // The filter months are always included and then extended with every month that has data, so
    // empty months of the selection still appear.
    Set<YearMonth> months = new TreeSet<>();
    months.addAll(kalenderAnzeigeMonateBeiLeerdaten());
    for (LocalDate d : byDay.keySet()) {
      months.add(YearMonth.from(d));
    }
    // A last fallback to the current month, so the view always has at least one section.
    if (months.isEmpty()) {
      months.add(YearMonth.from(LocalDate.now()));
    }
    // The section of the current month, if shown, is the scroll target.
    YearMonth fokusMonat = YearMonth.now();
    JPanel fokusSection = null;
    for (YearMonth ym : months) {
      JPanel section = buildKalenderMonatsSektion(ym, byDay, maxLiter);
      calHost.add(section);
      calHost.add(Box.createVerticalStrut(14));
      // Only the first match is kept; a YearMonth appears once in the set anyway.
      if (fokusSection == null && ym.equals(fokusMonat)) {
        fokusSection = section;
      }
    }
    kalenderAnsichtInner.add(calHost);
    kalenderAnsichtInner.add(Box.createVerticalStrut(4));
    kalenderAnsichtInner.add(buildKalenderVolumenLegende());
    kalenderAnsichtInner.add(Box.createVerticalGlue());
    kalenderAnsichtInner.revalidate();
    kalenderAnsichtInner.repaint();
    // Scrolls only when the current month is among the sections; otherwise the view stays at the
    // top.
    scrollKalenderZuMonatssektion(fokusSection);
  }

  /**
   * Nach {@code revalidate}/{@code repaint} scrollt der {@link JScrollPane} sichtbar zum
   * gewünschten Monat (z.&nbsp;B. aktueller Kalendermonat).
   */
  private void scrollKalenderZuMonatssektion(JPanel monatsSection) {
    // Nothing to scroll to without a section or before the calendar fields exist.
    if (monatsSection == null
        || kalenderAnsichtScroll == null
        || kalenderAnsichtInner == null) {
      return;
    }
    JPanel section = monatsSection;
    // Two nested invokeLater steps let the revalidate from zeigeKalenderAnsicht finish layout
    // first, so the section has real bounds when they are read.
    SwingUtilities.invokeLater(
        () -> {
          // A section that is neither showing nor attached to a parent has been replaced by a
          // newer render and is ignored.
          if (!section.isShowing() && section.getParent() == null) {
            return;
          }
          SwingUtilities.invokeLater(
              () -> {
                // Bounds of 0 × 0 mean layout has not placed the section yet.
                Rectangle bounds = section.getBounds();
                if (bounds.height <= 0 && bounds.width <= 0) {
                  return;
                }
                Point inInner =
                    SwingUtilities.convertPoint(
                        section.getParent(), bounds.getLocation(), kalenderAnsichtInner);
                // Only the top 80 px of the section are requested, so scrollRectToVisible aligns
                // the month title instead of the end of a tall section.
                Rectangle target =
                    new Rectangle(
                        inInner.x,
                        inInner.y,
                        bounds.width,
                        Math.min(bounds.height, 80));
                kalenderAnsichtInner.scrollRectToVisible(target);
                JScrollBar bar = kalenderAnsichtScroll.getVerticalScrollBar();
                if (bar != null) {
                  // The bar is also set directly, clamped to its range. Example: section at y 900,
                  // bar maximum 2000 and visible amount 600 give a limit of 1400, so the value
                  // becomes 900.
                  int max = Math.max(0, bar.getMaximum() - bar.getVisibleAmount());
                  bar.setValue(Math.max(0, Math.min(inInner.y, max)));
                }
              });
        });
  }

  /**
   * Builds a KPI tile with fixed texts for the calendar, which rebuilds its tiles on every render
   * instead of keeping them in fields.
   */
  private JPanel wrapKalenderKpiKachel(String title, String value, String subline,
      boolean accentValue) {
    StandardKpiKachel k = StandardKpiKachel.create(title);
    k.value.setText(value);
    k.value.setForeground(accentValue ? ACCENT_PRIMARY : Config.getAppTextColor());
    k.sub.setText(subline != null ? subline : " ");
    k.sub.setForeground(TEXT_MUTED);
    return k.panel;
  }

  /**
   * Legend with the four color classes of kalenderVolumenFarbe, from below 20 % up to at least 80
   * % of the maximum day.
   */
  private JPanel buildKalenderVolumenLegende() {
    JPanel row = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 0));
    row.setOpaque(false);
    row.setAlignmentX(Component.LEFT_ALIGNMENT);
    JLabel t = new JLabel("Volumen:");
    t.setFont(Config.getAppFont().deriveFont(Font.PLAIN, 11f));
    t.setForeground(TEXT_MUTED);
    row.add(t);
    String[] names = {"gering", "mittel", "hoch", "sehr hoch"};
    Color[] cols = {
      ACCENT_LIGHT,
      ACCENT_MID,
      ACCENT_PRIMARY,
      KAL_VOLUMEN_MAX
    };
    for (int i = 0; i < names.length; i++) {
      JPanel sw = new JPanel();
      // Each swatch is a thin 12 × 4 px strip like the volume bar in a day cell.
      sw.setPreferredSize(new Dimension(12, 4));
      sw.setMinimumSize(new Dimension(12, 4));
      sw.setBackground(cols[i]);
      sw.setOpaque(true);
      sw.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
      row.add(sw);
      JLabel l = new JLabel(names[i]);
      l.setFont(Config.getAppFont().deriveFont(Font.PLAIN, 11f));
      l.setForeground(TEXT_MUTED);
      row.add(l);
      if (i < names.length - 1) {
        row.add(Box.createHorizontalStrut(6));
      }
    }
    return row;
  }

  /**
   * Builds one month section: title, Monday-first weekday header, and a seven-column grid padded
   * with empty cells before day 1 and after the last day.
   */
  private JPanel buildKalenderMonatsSektion(YearMonth ym, Map<LocalDate, Double> byDay, double maxLiter) {
    LocalDate first = ym.atDay(1);
    int daysInMonth = ym.lengthOfMonth();
    // Number of blank cells before day 1 so that Monday is the first column.
    int startEmpty = montagAlsErsterWochentagLeerfelder(first);

    JPanel section = new JPanel();
    section.setLayout(new BoxLayout(section, BoxLayout.Y_AXIS));
    section.setBackground(CARD_BG);
    section.setBorder(BorderFactory.createCompoundBorder(
        BorderFactory.createLineBorder(BORDER_SUBTLE, 1),
        BorderFactory.createEmptyBorder(12, 14, 14, 14)));
    section.setAlignmentX(Component.LEFT_ALIGNMENT);

    JLabel title = new JLabel(formatKalenderMonatstitel(ym));
    title.setFont(Config.getAppFont().deriveFont(Font.BOLD, 13f));
    title.setForeground(Config.getAppTextColor());
    title.setAlignmentX(Component.LEFT_ALIGNMENT);

    // The header and the grid both use seven columns so the weekday names line up with the day
    // cells.
    JPanel header = new JPanel(new GridLayout(1, 7, 3, 0));
    header.setOpaque(false);
    header.setMaximumSize(new Dimension(Integer.MAX_VALUE, 28));
    header.setAlignmentX(Component.LEFT_ALIGNMENT);
    String[] dow = {"Mo", "Di", "Mi", "Do", "Fr", "Sa", "So"};
    for (String d : dow) {
      JLabel h = new JLabel(d, SwingConstants.CENTER);
      h.setFont(Config.getAppFont().deriveFont(Font.BOLD, 11f));
      h.setForeground(TEXT_MUTED);
      header.add(h);
    }

    // Zero rows means the GridLayout adds rows as cells arrive, five or six weeks depending on the
    // month.
    JPanel grid = new JPanel(new GridLayout(0, 7, 3, 3));
    grid.setOpaque(false);
    grid.setAlignmentX(Component.LEFT_ALIGNMENT);
    for (int i = 0; i < startEmpty; i++) {
      JPanel empty = new JPanel();
      empty.setOpaque(false);
      grid.add(empty);
    }
    // Read once per section so all cells of one render agree on which day is today.
    LocalDate heute = LocalDate.now();
    for (int day = 1; day <= daysInMonth; day++) {
      LocalDate d = ym.atDay(day);
      grid.add(buildKalenderTagZelle(d, byDay.get(d), maxLiter, heute));
    }
    // Cells after the last day fill the final week row. Example: 2 leading blanks and 31 days use
    // 33 cells; 33 mod 7 = 5, so 2 trailing cells give 35. When the count is already a multiple of
    // 7, (7 − 0) mod 7 adds none.
    int used = startEmpty + daysInMonth;
    int trailing = (7 - (used % 7)) % 7;
    for (int i = 0; i < trailing; i++) {
      JPanel empty = new JPanel();
      empty.setOpaque(false);
      grid.add(empty);
    }

    section.add(title);
    section.add(Box.createVerticalStrut(10));
    section.add(header);
    section.add(Box.createVerticalStrut(3));
    section.add(grid);
    return section;
  }

  /**
   * Setzt den Hover-Zustand aller Kalendertag-Zellen zurück; danach wird der Hover ggf.
   * per {@link SwingUtilities#invokeLater} für die Zelle unter der Maus erneut gesetzt.
   */
  private void clearKalenderTagZellenHover() {
    // Called from scroll listeners; it also runs before the calendar exists, hence the null check.
    if (kalenderAnsichtInner == null) return;
    clearKalenderTagZellenHoverRecursive(kalenderAnsichtInner);
    // Deferred so the new scroll position is laid out before looking up the cell under the
    // pointer.
    SwingUtilities.invokeLater(this::reapplyKalenderZelleHoverUnterMaus);
  }

  /**
   * Walks the whole component tree below root, because day cells sit several levels deep in
   * sections and grids.
   */
  private static void clearKalenderTagZellenHoverRecursive(Container root) {
    for (Component c : root.getComponents()) {
      if (c instanceof KalenderTagZellePanel z) z.setKalenderHover(false);
      if (c instanceof Container co) clearKalenderTagZellenHoverRecursive(co);
    }
  }

  /**
   * Climbs parents from a child label or bar to its enclosing day cell, or returns null when there
   * is none.
   */
  private static KalenderTagZellePanel findKalenderTagZellePanelAncestor(Component c) {
    while (c != null) {
      if (c instanceof KalenderTagZellePanel z) return z;
      c = c.getParent();
    }
    return null;
  }

  /** Tiefste Komponente des Fensters an der Bildschirmposition, sonst {@code null}. */
  private static Component deepestComponentAtScreen(Window w, int screenX, int screenY) {
    // A hidden window has no valid screen position to compare against.
    if (w == null || !w.isShowing()) return null;
    Point p = new Point(screenX, screenY);
    // Converts screen coordinates to window coordinates, since getDeepestComponentAt works in the
    // window's space.
    SwingUtilities.convertPointFromScreen(p, w);
    // Points outside the window give null instead of a component.
    if (!w.contains(p)) return null;
    return SwingUtilities.getDeepestComponentAt(w, p.x, p.y);
  }

  /**
   * Marks the cell under the current pointer as hovered, if the pointer is inside the calendar;
   * MouseInfo can return null, for example without a mouse.
   */
  private void reapplyKalenderZelleHoverUnterMaus() {
    PointerInfo pi = MouseInfo.getPointerInfo();
    if (pi == null || kalenderAnsichtInner == null) return;
    Window w = SwingUtilities.getWindowAncestor(kalenderAnsichtInner);
    if (w == null || !w.isShowing()) return;
    Point screen = pi.getLocation();
    Component at = deepestComponentAtScreen(w, screen.x, screen.y);
    // Components outside the calendar are ignored, so hovering elsewhere in the window sets no
    // frame.
    if (at == null || !SwingUtilities.isDescendingFrom(at, kalenderAnsichtInner)) return;
    KalenderTagZellePanel zelle = findKalenderTagZellePanelAncestor(at);
    if (zelle != null) zelle.setKalenderHover(true);
  }

  /** Zelle mit Direktfarben und optionalem Hover-Rand. */
  private static final class KalenderTagZellePanel extends JPanel {
    /**
     * Day cell that paints its own rounded white background and border and shows a thicker accent
     * border while hovered.
     */
    private static final long serialVersionUID = 1L;
    private boolean hover;
    private final Color borderColor;
    private final int borderThickness;
    /**
     * Only cells with production show the hand cursor on hover.
     */
    private final boolean handCursor;

    KalenderTagZellePanel(Color borderColor, int borderThickness, boolean handCursor) {
      this.borderColor = borderColor;
      this.borderThickness = borderThickness;
      this.handCursor = handCursor;
      setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
      // Not opaque, so the corners outside the rounded shape show the grid background.
      setOpaque(false);
      setBorder(BorderFactory.createEmptyBorder(5, 7, 5, 7));
    }

    /**
     * Repaints only when the state changes, so repeated calls during scrolling cost nothing.
     */
    void setKalenderHover(boolean h) {
      if (hover == h) return;
      hover = h;
      repaint();
    }

    /**
     * One listener goes on the cell and every descendant, because child labels and bars take the
     * mouse events over the area they cover.
     */
    void installKalenderZelleInteraktion() {
      MouseAdapter a =
          new MouseAdapter() {
            @Override
            public void mouseEntered(MouseEvent e) {
              setKalenderHover(true);
              if (handCursor) setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            }

            @Override
            public void mouseExited(MouseEvent e) {
              // Moving onto a child fires an exit on the parent, so the hover is dropped only when
              // the pointer is really outside the cell and its children.
              PointerInfo pi = MouseInfo.getPointerInfo();
              if (pi == null) {
                setKalenderHover(false);
                setCursor(Cursor.getDefaultCursor());
                return;
              }
              Point screen = pi.getLocation();
              Window win = SwingUtilities.getWindowAncestor(KalenderTagZellePanel.this);
              if (win == null) {
                setKalenderHover(false);
                setCursor(Cursor.getDefaultCursor());
                return;
              }
              // The check uses the deepest component under the pointer, the same lookup
              // reapplyKalenderZelleHoverUnterMaus uses.
              Component at = deepestComponentAtScreen(win, screen.x, screen.y);
              if (at == null || !SwingUtilities.isDescendingFrom(at, KalenderTagZellePanel.this)) {
                setKalenderHover(false);
                setCursor(Cursor.getDefaultCursor());
              }
            }
          };
      addKalenderHoverRecursive(this, a);
    }

    private static void addKalenderHoverRecursive(Container root, MouseAdapter a) {
      root.addMouseListener(a);
      for (Component c : root.getComponents()) {
        // Every JComponent is a Container, so the else branch only covers plain AWT components.
        if (c instanceof Container) {
          addKalenderHoverRecursive((Container) c, a);
        } else {
          c.addMouseListener(a);
        }
      }
    }

    @Override
    protected void paintComponent(Graphics g) {
      super.paintComponent(g);
      int w = getWidth();
      int h = getHeight();
      // Sizes of 1 px or less leave nothing to draw.
      if (w <= 1 || h <= 1) return;
      Graphics2D g2 = (Graphics2D) g.create();
      g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
      g2.setColor(CARD_BG);
      // Width and height minus one keep the stroke inside the bounds; the arc of 10 px matches the
      // rounded corners of the border.
      g2.fillRoundRect(0, 0, w - 1, h - 1, 10, 10);
      Color stroke = hover ? ACCENT_PRIMARY : borderColor;
      // Hover uses the primary accent at least 2 px wide; today's cell already has a 2 px accent
      // border and keeps it.
      int sw = hover ? Math.max(borderThickness, 2) : borderThickness;
      g2.setColor(stroke);
      g2.setStroke(new BasicStroke(sw));
      g2.drawRoundRect(0, 0, w - 1, h - 1, 10, 10);
      g2.dispose();
    }
  }

    /**
     * Datenauswertung Panel mit grafischen Charts
     * Zeigt Produktionsdaten mit grafischen Charts an
    */

    
    /**
     * Baut eine Kalender-Tageszelle: Tagesnummer und, falls produziert wurde, Volumenbalken und
     * Literangabe mit Tooltip.
     *
     * @param maxLiter Monatsmaximum (relative Balkenbreite und Farbklasse).
     */
    private JPanel buildKalenderTagZelle(LocalDate d, Double liter, double maxLiter, LocalDate heute) {
        // A day counts as produced only with a positive value; null and 0 give a cell with just
        // the day number.
        boolean has = liter != null && liter > 0;
        boolean isToday = d.equals(heute);
        Color borderCol = isToday ? ACCENT_PRIMARY : BORDER_SUBTLE;
        int bw = isToday ? 2 : 1;

        // The border color and width mark today; the hand cursor is enabled only for produced
        // days.
        KalenderTagZellePanel cell = new KalenderTagZellePanel(borderCol, bw, has);
        // Preferred 72 × 72 px with a 44 × 64 px minimum; the preferred width also sets the room
        // for the liter text below.
        cell.setMinimumSize(new Dimension(44, 64));
        cell.setPreferredSize(new Dimension(72, 72));

        JLabel dayNum = new JLabel(String.valueOf(d.getDayOfMonth()));
        dayNum.setOpaque(false);
        dayNum.setFont(Config.getAppFont().deriveFont(Font.BOLD, 11f));
        dayNum.setForeground(isToday ? ACCENT_PRIMARY : TEXT_MUTED);
        dayNum.setAlignmentX(Component.LEFT_ALIGNMENT);
        cell.add(dayNum);
        cell.add(Box.createVerticalStrut(3));

        // Produced days get a volume bar, a liter label and the same tooltip on every part, since
        // each part can be under the pointer.
        if (has) {
            double L = liter;
            Color bc = kalenderVolumenFarbe(L, maxLiter);
            JPanel barWrap = new JPanel(new BorderLayout());
            barWrap.setOpaque(false);
            barWrap.setAlignmentX(Component.LEFT_ALIGNMENT);
            JPanel bar = new JPanel();
            bar.setOpaque(true);
            bar.setBackground(bc);
            int w;
            // Bar length follows the share of the largest day, at least 20 px. Example with a
            // maximum of 1,000 L: 300 L gives 30 px, 50 L gives 5 and is raised to 20 px.
            double ratio = maxLiter > 0 ? Math.min(1.0, L / maxLiter) : 0;
            w = Math.max(20, (int)Math.round(100 * ratio));
            bar.setPreferredSize(new Dimension(w, 4));
            bar.setMaximumSize(new Dimension(200, 4));
            barWrap.add(bar, BorderLayout.WEST);
            cell.add(barWrap);
            cell.add(Box.createVerticalStrut(2));
            Font litFont = Config.getAppFont().deriveFont(Font.BOLD, 10f);
            Insets cin = cell.getInsets();
            // Room for the text is the preferred width minus the empty border of 7 px on each
            // side: 72 − 14 = 58 px.
            int maxLitPx = Math.max(1, cell.getPreferredSize().width - cin.left - cin.right);
            // The text width is measured with the label font before the label exists, so the short
            // "k" form can be chosen when the full number is wider than 58 px.
            JLabel litL = new JLabel(formatKalenderZelleLiter(L, cell.getFontMetrics(litFont), maxLitPx));
            litL.setOpaque(false);
            litL.setFont(litFont);
            litL.setForeground(Config.getAppTextColor());
            litL.setAlignmentX(Component.LEFT_ALIGNMENT);
            cell.add(litL);
            // Tooltip with one decimal, German grouping turned into apostrophes. Example: 1234.5
            // gives "1.234,5 L" and then "1'234,5 L".
            String kalenderZelleTip =
                    Config.formatDateForDisplay(d) + ": " + String.format(Locale.GERMANY, "%,.1f L", L).replace('.', '\'');
            cell.setToolTipText(kalenderZelleTip);
            dayNum.setToolTipText(kalenderZelleTip);
            barWrap.setToolTipText(kalenderZelleTip);
            bar.setToolTipText(kalenderZelleTip);
            litL.setToolTipText(kalenderZelleTip);
            // Cells without production get the listeners too, so the hover frame works on every
            // day.
            cell.installKalenderZelleInteraktion();
        } else {
            // Glue fills the rest of an empty cell so the day number stays at the top.
            cell.add(Box.createVerticalGlue());
            cell.installKalenderZelleInteraktion();
        }
        return cell;
    }

    /** Anzahl leerer Felder vor dem Monatsersten im Kalenderraster. */
    private static int montagAlsErsterWochentagLeerfelder(LocalDate firstOfMonth) {
        // ISO weekday number, 1 for Monday up to 7 for Sunday.
        int v = firstOfMonth.getDayOfWeek().getValue(); /* 1=Mo … 7=So */
        // Shifts Monday to 0. Example: a month starting on Wednesday (3) gives (3 + 6) mod 7 = 2
        // blank cells, one starting on Sunday (7) gives 6.
        return (v + 6) % 7;
    }

    private static String formatKalenderMonatstitel(YearMonth ym) {
        // Full German month name with the year, e.g. "März" followed by the four-digit year;
        // "uuuu" is the proleptic year field.
        return ym.atDay(1).format(DateTimeFormatter.ofPattern("MMMM uuuu", Locale.GERMANY));
    }

    /**
     * Chooses one of four colors by the share of the largest day: below 0.2, below 0.5, below 0.8,
     * or above. Example: 300 L of 1,000 L is 0.3 and gives the middle accent. A non-positive
     * maximum gives the lightest color.
     */
    private static Color kalenderVolumenFarbe(double liter, double maxLiter) {
        if (maxLiter <= 0) {
            return ACCENT_LIGHT;
        }
        double p = liter / maxLiter;
        if (p < 0.2) {
            return ACCENT_LIGHT;
        }
        if (p < 0.5) {
            return ACCENT_MID;
        }
        if (p < 0.8) {
            return ACCENT_PRIMARY;
        }
        return KAL_VOLUMEN_MAX;
    }

    /**
     * Thousands with one decimal and a "k": 150,000 L gives "150,0k L", as the German format
     * already uses a decimal comma.
     */
    private static String formatKalenderZelleLiterKurzTausend(double l) {
        return String.format(Locale.GERMANY, "%.1fk L", l / 1000.0).replace('.', '\'');
    }

    /**
     * Literangabe für eine Kalenderzelle: ab 100'000 L immer kompakt in Tausend ({@code x,xk L});
     * ab 1'000 L ebenfalls kompakt, wenn die Schweizer Darstellung breiter als die Zelle ist.
     */
    private static String formatKalenderZelleLiter(double l, FontMetrics fm, int maxLabelPx) {
        // From 100,000 L the short form is always used; below that the full Swiss form with
        // apostrophes.
        String primary = l >= 100_000 ? formatKalenderZelleLiterKurzTausend(l) : formatLiterSchweiz(l);
        // Between 1,000 and 99,999 L the short form is used only when the full text is wider than
        // the cell allows. Example: "45'678 L" wider than 58 px becomes "45,7k L"; below 1,000 L
        // the full form always stays.
        if (fm != null && maxLabelPx > 0 && l >= 1_000 && l < 100_000
                && fm.stringWidth(primary) > maxLabelPx) {
            return formatKalenderZelleLiterKurzTausend(l);
        }
        return primary;
    }

    private void setFooterLadehinweis(String typ) {
        clearErklaerungFooter();
    }

    private void setFooterKurzstatusGrau(String plain) {
        clearErklaerungFooter();
    }

    private void setFooterFehlerKurz(String plain) {
        clearErklaerungFooter();
    }

    private void syncErklaerungFooter(String typ) {
        clearErklaerungFooter();
    }

    private String wrapErklaerungHtml(String htmlOrPlain) {
        return htmlOrPlain != null ? htmlOrPlain : "";
    }

    /**
     * Erklärung für Diagramm-Typen
     */
    private String getErklaerung(String typ) {
	switch (typ) {
	    case "Monatsvergleich \u2013 Liter pro Monat \u00fcber drei Jahre":
		return "Monatsvergleich: Liter pro Kalendermonat für Basisjahr und die beiden Vorjahre."
			+ " Die <strong>durchgezogene Linie</strong> zeigt den <strong>langj\u00e4hrigen Mittelwert</strong> pro Monat.";
        case "Mengenrapport Obstverarbeitung":
        {
            if (istProduktionskontierungAktiv()) {
                return "Beim Laden des Mengenrapports: Verarbeitung und Gebinde in der "
                        + "<strong>Produktion</strong> sind Fabrikdaten; der Rapport gruppiert anders. "
                        + "Meldezeilen und Rapport-Konten pflegen Sie unter <strong>"
                        + "Auswertungskategorien &amp; Konten \u2026</strong>. "
                        + "Bio/Konventionell- und Lohn/Eigen-Anteile kommen aus den Herkunftsdaten der Chargen.";
            }
            return "Beim Laden des Mengenrapports: Verarbeitung und Gebinde in der <strong>Produktion</strong> "
                    + "sind Fabrikdaten; der Rapport gruppiert anders. Bio/Konventionell- und Lohn/Eigen-Anteile "
                    + "kommen aus den Herkunftsdaten der Chargen.";
        }
	    case "Übersicht Dashboard":
		return "Übersicht mit Kennzahlen und mehreren Diagrammen. Die KPI \u201eGesamtliter\u201c berücksichtigt den Monatsfilter; die Diagramme zeigen das gewählte Jahr.";
	    case "Übersicht der produzierten Menge pro Produktionstag (Kalender)":
		return "Zeigt die tägliche Produktion in einem Kalenderformat; Tage ohne Daten bleiben leer, Kennzahlen stehen auf null bzw. Strich, wenn im Zeitraum nichts produziert wurde.";
	    case "Aufstellung der verschiedenen Arten und optionaler Vergleich zum Vorjahr":
		return "Listet die Produktionsmengen nach Rohstoffe auf und vergleicht sie optional mit dem Vorjahr.";
		case "Verarbeitung Geklärt / Naturtrüb (Monat)":
				return "";
	    case "Arten-Verteilung (Literanteile)":
		return "Anteil der Produktionsliter nach Auftrags-Art (nur Lohnaufträge mit Art); Eigenproduktion ohne Auftrag nicht enthalten.";
	    case "Gebinde-Ranking nach Liter":
		return "Gebindearten nach summierten Produktionsliter im Jahr.";
	    case "Auftrags-Status Übersicht":
		return "Verteilung der Aufträge nach Status im gewählten Jahr (Anzahl Aufträge, nicht Liter).";
	    case "Top-Kunden nach Liter":
		return "Kunden nach summierten Produktionsliter über Lohnaufträge im Jahr.";
	    case "Durchlaufzeiten (Übersicht)":
		return "Kalendertage von <strong>Erfassung</strong> bis zur <strong>letzten Produktion</strong> je Auftrag. "
			+ "<strong>Streudiagramm:</strong> ein Punkt = ein Auftrag (Tage \u00d7 Liter), Farbe = Zeitklasse. "
			+ "<strong>Balken:</strong> Verteilung nach Zeitklassen.";
	    default:
		return "Datenauswertung für Cidaris.";
	}
    }

    /**
     * Startet das Laden mit dem aktuell gewählten Diagrammtyp.
     */
    private void aktualisiereDaten() {
        // Reloads the selected report with the current filters; a null selection is shown as
        // "Auswertung".
        String typ = (String) diagrammTypDropdown.getSelectedItem();
        setFooterLadehinweis(typ != null ? typ : "Auswertung");
        ladeDiagramm();
    }

    /** Ermittelt die Tabelle zum PDF-Export passend zur aktiven Center-Card. */
    private ChartPdfTable pdfTabelleFuerExport() {
        // Chooses the table for the PDF by the visible card: comparison and lead-time snapshots
        // only for their own cards, otherwise the last generic chart, and an empty table when
        // there is none.
        if ("JAHRES_LITER".equals(activeCenterCardName) && lastJahresliterPdfSnapshot != null) {
            return buildPdfTabelleJahresliter(lastJahresliterPdfSnapshot);
        }
        if ("DURCHLAUF".equals(activeCenterCardName) && lastDurchlaufPdfSnapshot != null) {
            return buildPdfTabelleDurchlauf(lastDurchlaufPdfSnapshot);
        }
        if (lastChartPdfSnapshot != null) {
            return buildPdfTabelleFromChartData(lastChartPdfSnapshot);
        }
        return new ChartPdfTable(List.of(), List.of());
    }

    /**
     * Builds a month table with one column per year and, when twelve long-term values match the
     * labels, an extra average column.
     */
    private static ChartPdfTable buildPdfTabelleJahresliter(Map<String, Object> m) {
        @SuppressWarnings("unchecked")
        List<String> labels = (List<String>) m.get("labels");
        @SuppressWarnings("unchecked")
        List<Double> v0 = (List<Double>) m.get("valuesBasis");
        @SuppressWarnings("unchecked")
        List<Double> v1 = (List<Double>) m.get("valuesVor1");
        @SuppressWarnings("unchecked")
        List<Double> v2 = (List<Double>) m.get("valuesVor2");
        @SuppressWarnings("unchecked")
        List<Double> vLang = (List<Double>) m.get("valuesLangfristMittel");
        String y0 = Objects.toString(m.get("jahrBasis"), "");
        String y1 = Objects.toString(m.get("jahrVor1"), "");
        String y2 = Objects.toString(m.get("jahrVor2"), "");
        // Labels and the base series must match in length; missing series give an empty table.
        if (labels == null || v0 == null || v1 == null || v2 == null || labels.size() != v0.size()) {
            return new ChartPdfTable(List.of(), List.of());
        }
        boolean mitLangfrist = vLang != null && vLang.size() == labels.size();
        List<String> headers = new ArrayList<>();
        headers.add("Monat");
        headers.add("Liter " + y0);
        headers.add("Liter " + y1);
        headers.add("Liter " + y2);
        // The column head names the year range when both bounds are present, e.g. "Ø <von>–<bis>
        // (L/Monat)"; otherwise a generic long-term heading.
        if (mitLangfrist) {
            String von = Objects.toString(m.get("langfristJahrVon"), "");
            String bis = Objects.toString(m.get("langfristJahrBis"), "");
            if (!von.isBlank() && !bis.isBlank()) {
                headers.add("Ø " + von + "\u2013" + bis + " (L/Monat)");
            } else {
                headers.add("Ø langfrist. (L/Monat)");
            }
        }
        // Month labels are written out in full, e.g. "Jan" becomes "Januar".
        List<String[]> rows = new ArrayList<>(labels.size());
        for (int i = 0; i < labels.size(); i++) {
            if (mitLangfrist) {
                rows.add(new String[] {
                        monatKurzNachAusgeschrieben(labels.get(i)),
                        formatLiterPdfZelle(v0.get(i)),
                        formatLiterPdfZelle(v1.get(i)),
                        formatLiterPdfZelle(v2.get(i)),
                        formatLiterPdfZelle(vLang.get(i))
                });
            } else {
                rows.add(new String[] {
                        monatKurzNachAusgeschrieben(labels.get(i)),
                        formatLiterPdfZelle(v0.get(i)),
                        formatLiterPdfZelle(v1.get(i)),
                        formatLiterPdfZelle(v2.get(i))
                });
            }
        }
        return new ChartPdfTable(headers, rows);
    }

    private static String formatLiterPdfZelle(Double v) {
        // Null or NaN cells show an en dash.
        if (v == null || Double.isNaN(v)) {
            return "\u2013";
        }
        // Whole liters with apostrophe grouping. Example: 12,345.6 gives "12.346 L" and then
        // "12'346 L".
        return String.format(Locale.GERMANY, "%,.0f L", v).replace('.', '\'');
    }

    private static ChartPdfTable buildPdfTabelleDurchlauf(Map<String, Object> m) {
        @SuppressWarnings("unchecked")
        List<Double> tage = (List<Double>) m.get("punkteTage");
        @SuppressWarnings("unchecked")
        List<Double> liter = (List<Double>) m.get("punkteLiter");
        // Both point lists must exist, match in length and not be empty.
        if (tage == null || liter == null || tage.size() != liter.size() || tage.isEmpty()) {
            return new ChartPdfTable(List.of(), List.of());
        }
        List<String> headers = List.of("Nr.", "Durchlaufzeit (Tage)", "Liter (Summe)");
        List<String[]> rows = new ArrayList<>(tage.size());
        for (int i = 0; i < tage.size(); i++) {
            // One row per order: running number, days with three decimals and a comma, and liters
            // with one decimal and apostrophe grouping.
            double d = tage.get(i);
            double L = liter.get(i) != null ? liter.get(i) : 0.0;
            rows.add(new String[] {
                    String.valueOf(i + 1),
                    String.format(Locale.GERMANY, "%.3f", d).replace('.', ','),
                    String.format(Locale.GERMANY, "%,.1f L", L).replace('.', '\'')
            });
        }
        return new ChartPdfTable(headers, rows);
    }

    /**
     * Picks a table layout from the data shape in this order: ring parts, year comparison, two
     * stacked series, then a single value column.
     */
    private static ChartPdfTable buildPdfTabelleFromChartData(Map<String, Object> chartData) {
        String typ = Objects.toString(chartData.get("type"), "");
        // Ring data gives two columns, the part name and its liters.
        if ("ring".equals(typ)) {
            @SuppressWarnings("unchecked")
            List<String> ringLabels = (List<String>) chartData.get("ringLabels");
            @SuppressWarnings("unchecked")
            List<Double> ringValues = (List<Double>) chartData.get("ringValues");
            if (ringLabels == null || ringValues == null || ringLabels.isEmpty()
                    || ringLabels.size() != ringValues.size()) {
                return new ChartPdfTable(List.of(), List.of());
            }
            List<String> headers = List.of("Anteil", "Liter");
            List<String[]> rows = new ArrayList<>();
            for (int i = 0; i < ringLabels.size(); i++) {
                Double v = ringValues.get(i);
                rows.add(new String[] {
                        ringLabels.get(i), formatLiterPdfZelle(v != null ? v : Double.NaN)
                });
            }
            return new ChartPdfTable(headers, rows);
        }
        @SuppressWarnings("unchecked")
        List<String> labels = (List<String>) chartData.get("labels");
        if (labels == null || labels.isEmpty()) {
            return new ChartPdfTable(List.of(), List.of());
        }
        // Comparison data is chosen before the stacked check, the same order zeigeChart uses.
        if (chartData.containsKey("valuesAktuell") && chartData.containsKey("valuesVorjahr")) {
            @SuppressWarnings("unchecked")
            List<Double> va = (List<Double>) chartData.get("valuesAktuell");
            @SuppressWarnings("unchecked")
            List<Double> vv = (List<Double>) chartData.get("valuesVorjahr");
            if (va == null || vv == null || va.size() != labels.size() || vv.size() != labels.size()) {
                return new ChartPdfTable(List.of(), List.of());
            }
            // Column heads use the series labels from the data, with "Aktuell" and "Vorjahr" as
            // fallbacks.
            String la = Objects.toString(chartData.get("serieAktuellLabel"), "Aktuell");
            String lv = Objects.toString(chartData.get("serieVorjahrLabel"), "Vorjahr");
            List<String> headers = List.of("Kategorie", "Liter " + la, "Liter " + lv);
            List<String[]> rows = new ArrayList<>();
            for (int i = 0; i < labels.size(); i++) {
                rows.add(new String[] {
                        labels.get(i), formatLiterPdfZelle(va.get(i)), formatLiterPdfZelle(vv.get(i))
                });
            }
            return new ChartPdfTable(headers, rows);
        }
        // Stacked series are treated as months, so their labels are written out in full.
        if (chartData.containsKey("seriesA") && chartData.containsKey("seriesB")) {
            @SuppressWarnings("unchecked")
            List<Double> sa = (List<Double>) chartData.get("seriesA");
            @SuppressWarnings("unchecked")
            List<Double> sb = (List<Double>) chartData.get("seriesB");
            if (sa == null || sb == null || sa.size() != labels.size() || sb.size() != labels.size()) {
                return new ChartPdfTable(List.of(), List.of());
            }
            String la = Objects.toString(chartData.get("seriesALabel"), "A");
            String lb = Objects.toString(chartData.get("seriesBLabel"), "B");
            List<String> headers = List.of("Monat", "Liter " + la, "Liter " + lb);
            List<String[]> rows = new ArrayList<>();
            for (int i = 0; i < labels.size(); i++) {
                rows.add(new String[] {
                        monatKurzNachAusgeschrieben(labels.get(i)),
                        formatLiterPdfZelle(sa.get(i)),
                        formatLiterPdfZelle(sb.get(i))
                });
            }
            return new ChartPdfTable(headers, rows);
        }
        @SuppressWarnings("unchecked")
        List<Double> values = (List<Double>) chartData.get("values");
        if (values == null || values.size() != labels.size()) {
            return new ChartPdfTable(List.of(), List.of());
        }
        // Column heads come from optional axis labels; otherwise "Zeitraum" and "Liter".
        String dom = Objects.toString(chartData.get("domainAxisLabel"), "Zeitraum");
        String rng = Objects.toString(chartData.get("rangeAxisLabel"), "Liter");
        List<String> headers = List.of(dom, rng);
        List<String[]> rows = new ArrayList<>();
        for (int i = 0; i < labels.size(); i++) {
            rows.add(new String[] {labels.get(i), formatLiterPdfZelle(values.get(i))});
        }
        return new ChartPdfTable(headers, rows);
    }
    
    /**
     * Exportiert die aktive Auswertung als PDF (Rapport oder Diagramm, mit Tabelle, wenn Daten vorliegen).
     */
    private void exportiereDiagramm() {
        // The dashboard has several charts and no single table, so the export is refused with a
        // hint.
        if ("DASHBOARD".equals(activeCenterCardName)) {
            JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
                    "PDF-Export ist für die Übersichtsseite nicht vorgesehen. "
                            + "Bitte eine Einzelauswertung in der linken Navigation wählen.",
                    "Export", JOptionPane.INFORMATION_MESSAGE);
            return;
        }

        // The chooser starts with a fixed default file name and a PDF filter.
        JFileChooser chooser = new JFileChooser();
        chooser.setDialogTitle("Auswertung als PDF exportieren");
        chooser.setFileFilter(new FileNameExtensionFilter("PDF-Dateien (*.pdf)", "pdf"));
        chooser.setSelectedFile(new File("Cidaris_Datenauswertung.pdf"));

        // Cancel or close stops the export without a message.
        if (chooser.showSaveDialog(this) != JFileChooser.APPROVE_OPTION) {
            return;
        }
        File file = chooser.getSelectedFile();
        // The .pdf ending is added when missing; the check ignores case, so "X.PDF" stays
        // unchanged.
        if (!file.getName().toLowerCase().endsWith(".pdf")) {
            file = new File(file.getAbsolutePath() + ".pdf");
        }
        
        // Eindeutigen Dateinamen wählen, falls die Datei bereits existiert
        file = PDFGenerator.getUniqueFileName(file);
        
        try {
            // Sender data is loaded for every export; an empty map is returned when it cannot be
            // found.
            Map<String, String> eigenbetriebData = ladeEigenbetriebDaten();
            boolean success = false;
            
            // Prüfe zuerst, ob es ein Rapport ist
            if (lastRapportData != null) {
                // A shown quantity report takes priority over any chart data.
                success = DatenauswertungPDFGenerator.generateRapportPDF(lastRapportData, lastRapportTyp, file, eigenbetriebData);
            } else if ("JAHRES_LITER".equals(activeCenterCardName) && jahresliterChartPanel != null
                    && lastJahresliterPdfSnapshot != null) {
                // Only the chart image of the active card and that card's table go into the PDF;
                // the table is left out when it has no data.
                ChartPdfTable tab = pdfTabelleFuerExport();
                byte[] png = jahresliterChartPanel.exportPng();
                success = DatenauswertungPDFGenerator.generateChartPDF(png,
                        "Monatsvergleich \u2013 Liter pro Monat \u00fcber drei Jahre", file, eigenbetriebData,
                        tab.hasData() ? tab : null);
            } else if ("DURCHLAUF".equals(activeCenterCardName) && durchlaufScatterChartPanel != null
                    && lastDurchlaufPdfSnapshot != null) {
                ChartPdfTable tab = pdfTabelleFuerExport();
                // The lead-time PDF holds the scatter chart image only; the histogram is not
                // exported.
                byte[] png = durchlaufScatterChartPanel.exportPng();
                success = DatenauswertungPDFGenerator.generateChartPDF(png,
                        "Durchlaufzeiten (\u00dcbersicht)", file, eigenbetriebData,
                        tab.hasData() ? tab : null);
            } else if ("CHART".equals(activeCenterCardName) && lastChartPdfSnapshot != null
                    && chartPanel != null) {
                // The title comes from the chart data, or from the selected report key when none
                // is stored.
                String chartTitle = Objects.toString(lastChartPdfSnapshot.get("title"),
                        (String) diagrammTypDropdown.getSelectedItem());
                ChartPdfTable tab = pdfTabelleFuerExport();
                byte[] png = chartPanel.exportPng();
                success = DatenauswertungPDFGenerator.generateChartPDF(png, chartTitle, file, eigenbetriebData,
                        tab.hasData() ? tab : null);
            } else {
                // Any other card, such as the calendar, welcome or empty state, has nothing to
                // export.
                JOptionPane.showMessageDialog(UIUtils.dialogParent(this), "Keine Daten zum Exportieren vorhanden.");
                return;
            }
            
            if (success) {
                JOptionPane.showMessageDialog(UIUtils.dialogParent(this), "PDF erfolgreich erstellt.");
            } else {
                JOptionPane.showMessageDialog(UIUtils.dialogParent(this), "Fehler beim Erstellen der PDF-Datei.");
            }
        } catch (Exception ex) {
            // Any exception during export, including from PDF generation, ends in this dialog with
            // its message.
            JOptionPane.showMessageDialog(UIUtils.dialogParent(this), "Fehler beim Export: " + ex.getMessage());
        }
    }

    /**
     * Datenauswertung: zentrale Fläche als CardLayout mit Diagramm, Mengenrapport oder leerem Zustand.
     */

    /**
     * Lädt die Eigenbetrieb-Daten (Absenderadresse, Kunde mit ID 1) für Datenauswertung-PDF-Exporte.
     * @return Map mit Absenderadress-Feldern (Name, Strasse, Hausnummer, PLZ, Ort)
     *         oder leere Map, wenn der Eigenbetrieb nicht gefunden wird oder ein
     *         Fehler auftritt.
     */
    private Map<String, String> ladeEigenbetriebDaten() {
        // Returns sender fields Name, Strasse, Hausnummer, PLZ and Ort for the PDF header, read
        // from the customer with ID 1; missing fields become "".
        Map<String, String> eigenbetriebData = new HashMap<>();
        try {
            // The sender block is read from the customer record with ID 1.
            Kunde eigenbetrieb = kundeService.findById(1L);
            if (eigenbetrieb != null) {
                String eigenbetriebName;
                // Organizations use their name with the addition; an empty result falls back to
                // "Eigenbetrieb".
                if (eigenbetrieb.isIstOrganisation()) {
                    eigenbetriebName = KundeDisplayStrings.formatOrganisationMitZusatz(
                            eigenbetrieb.getOrganisationsname(),
                            eigenbetrieb.getOrganisationszusatz());
                    if (eigenbetriebName.isEmpty()) {
                        eigenbetriebName = "Eigenbetrieb";
                    }
                } else {
                    String vorname = eigenbetrieb.getVorname();
                    String name = eigenbetrieb.getName();
                    // People use first and last name, or the last name alone, or "Eigenbetrieb"
                    // when both are blank.
                    if (vorname != null && !vorname.trim().isEmpty() && name != null && !name.trim().isEmpty()) {
                        eigenbetriebName = vorname + " " + name;
                    } else if (name != null && !name.trim().isEmpty()) {
                        eigenbetriebName = name;
                    } else {
                        eigenbetriebName = "Eigenbetrieb";
                    }
                }
                eigenbetriebData.put("Name", eigenbetriebName);
                eigenbetriebData.put("Strasse", eigenbetrieb.getStrasse() != null ? eigenbetrieb.getStrasse() : "");
                eigenbetriebData.put("Hausnummer", eigenbetrieb.getStrassennummer() != null ? eigenbetrieb.getStrassennummer() : "");
                eigenbetriebData.put("PLZ", eigenbetrieb.getPlz() != null ? eigenbetrieb.getPlz() : "");
                eigenbetriebData.put("Ort", eigenbetrieb.getOrt() != null ? eigenbetrieb.getOrt() : "");
            }
        } catch (Exception e) {
            // Eigenbetrieb-Daten sind optional für Datenauswertung-PDFs; bei Fehler mit leerer Map arbeiten
            logger.logError("Fehler beim Laden der Eigenbetrieb-Daten für Datenauswertung-PDF", e);
        }
        return eigenbetriebData;
    }

    /**
     * Shows a modal error dialog over the panel's window.
     */
    private void showError(String message) {
        setFooterFehlerKurz("Fehler: " + message);
        JOptionPane.showMessageDialog(UIUtils.dialogParent(this), message, "Fehler", JOptionPane.ERROR_MESSAGE);
    }

    /**
     * Formatiert Liter mit Tausendertrennzeichen (Apostroph), z. B. 1'630.0.
     */
    private static String formatRapportLiter(double liter) {
        // US formatting gives a comma for thousands and a point for decimals. Example: 1630
        // becomes "1,630.0"; the commas before the point turn into apostrophes, giving "1'630.0".
        String raw = String.format(Locale.US, "%,.1f", liter);
        // Without a decimal point the formatted text is returned as it is.
        int dot = raw.lastIndexOf('.');
        if (dot < 0) {
            return raw;
        }
        return raw.substring(0, dot).replace(",", "'") + raw.substring(dot);
    }

    /**
     * Only a stored Boolean true marks a sum row; a missing or non-Boolean value is false.
     */
    private static boolean rapportZeileIstSumme(Map<String, Object> row) {
        Object summe = row.get("summe");
        return summe instanceof Boolean && (Boolean) summe;
    }

    private static boolean rapportZeileIstIndent(Map<String, Object> row) {
        Object indent = row.get("indent");
        return indent instanceof Boolean && (Boolean) indent;
    }

    /**
     * Card with two percentage values side by side, a divider, and a bar split by their shares.
     */
    private JPanel buildRapportPctCard(double pctA, String labelA,
                                        double pctB, String labelB,
                                        Color colorA, Color colorB) {
        JPanel card = new JPanel();
        card.setLayout(new BoxLayout(card, BoxLayout.Y_AXIS));
        card.setBackground(RAPPORT_SUM_ROW_BG);
        card.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(BORDER_SUBTLE, 1),
                BorderFactory.createEmptyBorder(12, 14, 12, 14)));
        card.setAlignmentX(Component.LEFT_ALIGNMENT);
        // The maximum height keeps BoxLayout from stretching the card.
        card.setMaximumSize(new Dimension(Integer.MAX_VALUE, 120));

        JPanel row = new JPanel(new FlowLayout(FlowLayout.LEFT, 14, 0));
        row.setOpaque(false);
        row.setAlignmentX(Component.LEFT_ALIGNMENT);
        row.add(buildRapportPctItem(pctA, labelA));
        JPanel divider = new JPanel();
        divider.setPreferredSize(new Dimension(1, 20));
        divider.setBackground(BORDER_SUBTLE);
        divider.setOpaque(true);
        row.add(divider);
        row.add(buildRapportPctItem(pctB, labelB));
        card.add(row);
        card.add(Box.createVerticalStrut(10));
        card.add(buildRapportPctBar(pctA, pctB, colorA, colorB));
        return card;
    }

    private JPanel buildRapportPctItem(double pct, String label) {
        JPanel item = new JPanel();
        item.setLayout(new BoxLayout(item, BoxLayout.X_AXIS));
        item.setOpaque(false);

        // One decimal with German formatting, e.g. 62.5 gives "62,5%".
        JLabel val = new JLabel(String.format(Locale.GERMANY, "%.1f%%", pct));
        val.setFont(Config.getAppFontH4());
        val.setForeground(Config.getAppTextColor());

        JLabel lbl = new JLabel(label);
        lbl.setFont(Config.getAppTextFont());
        lbl.setForeground(TEXT_MUTED);

        item.add(val);
        item.add(Box.createHorizontalStrut(6));
        item.add(lbl);
        return item;
    }

    /**
     * Thin bar painted in two parts by share: part A from the left as a rounded segment, part B
     * filling the rest. Example: 70 and 30 on 500 px give A 350 px and B the remaining 150 px.
     */
    private JPanel buildRapportPctBar(double pctA, double pctB, Color colorA, Color colorB) {
        JPanel wrap = new JPanel(new BorderLayout()) {
            @Override
            protected void paintComponent(Graphics g) {
                super.paintComponent(g);
                Graphics2D g2 = (Graphics2D) g.create();
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                int w = getWidth();
                int h = getHeight();
                g2.setColor(CARD_BG);
                g2.fillRoundRect(0, 0, w, h, h, h);
                // The shares are taken from the sum, so values that do not add up to 100 still
                // fill the bar.
                double total = pctA + pctB;
                if (total <= 0) {
                    g2.dispose();
                    return;
                }
                int x = 0;
                if (pctA > 0) {
                    // Part A is at least 1 px wide when it has any share.
                    int segW = Math.max(1, (int) Math.round(w * (pctA / total)));
                    g2.setColor(colorA);
                    g2.fillRoundRect(x, 0, segW, h, h, h);
                    x += segW;
                }
                // Part B is drawn only when it has a share and A has left room.
                if (pctB > 0 && x < w) {
                    g2.setColor(colorB);
                    g2.fillRect(x, 0, w - x, h);
                }
                g2.dispose();
            }
        };
        wrap.setOpaque(false);
        // Height 6 px; the width comes from the card.
        wrap.setPreferredSize(new Dimension(0, 6));
        wrap.setMaximumSize(new Dimension(Integer.MAX_VALUE, 6));
        wrap.setAlignmentX(Component.LEFT_ALIGNMENT);
        return wrap;
    }

    /**
     * Table from the report rows: a header and one row per entry with number, category and liters,
     * marking sum rows and indented rows.
     */
    private JPanel buildRapportTable(List<Map<String, Object>> zeilen) {
        JPanel table = new JPanel();
        table.setLayout(new BoxLayout(table, BoxLayout.Y_AXIS));
        table.setBackground(CARD_BG);
        table.setAlignmentX(Component.LEFT_ALIGNMENT);
        table.setMaximumSize(new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE));

        table.add(buildRapportTableHeaderRow());
        for (Map<String, Object> row : zeilen) {
            String nr = Objects.toString(row.get("nr"), "");
            String kat = Objects.toString(row.get("kategorie"), "");
            double liter = 0;
            Object litObj = row.get("liter");
            // A non-numeric liter value is shown as 0.
            if (litObj instanceof Number) {
                liter = ((Number) litObj).doubleValue();
            }
            table.add(buildRapportTableDataRow(nr, kat, liter, rapportZeileIstSumme(row), rapportZeileIstIndent(row)));
        }
        return table;
    }

    /**
     * Column widths of 50 and 90 px match the data rows, so the columns line up.
     */
    private JPanel buildRapportTableHeaderRow() {
        JPanel row = createRapportTableGridRow(CARD_BG);
        GridBagConstraints gbc = rapportTableCellConstraints(0);
        row.add(createRapportTableHeaderLabel("Nr.", SwingConstants.LEFT), gbc);
        gbc = rapportTableCellConstraints(1);
        gbc.weightx = 1.0;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        row.add(createRapportTableHeaderLabel("Kategorie", SwingConstants.LEFT), gbc);
        gbc = rapportTableCellConstraints(2);
        gbc.anchor = GridBagConstraints.EAST;
        row.add(createRapportTableHeaderLabel("Liter", SwingConstants.RIGHT), gbc);
        return row;
    }

    /**
     * Builds one table row: sum rows get a gray background, an addition icon and bold text;
     * indented rows move right and use muted text.
     */
    private JPanel buildRapportTableDataRow(String nr, String kategorie, double liter, boolean summe, boolean indent) {
        JPanel row = createRapportTableGridRow(summe ? RAPPORT_SUM_ROW_BG : CARD_BG);

        GridBagConstraints gbc = rapportTableCellConstraints(0);
        JLabel nrLabel = new JLabel(nr);
        nrLabel.setFont(Config.getAppTextFont());
        nrLabel.setForeground(TEXT_TERTIARY);
        // 50 px number column, matching the header.
        nrLabel.setPreferredSize(new Dimension(50, 22));
        row.add(nrLabel, gbc);

        gbc = rapportTableCellConstraints(1);
        gbc.weightx = 1.0;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        // Indented rows start at 22 px instead of 8 px.
        gbc.insets = new Insets(6, indent ? 22 : 8, 6, 8);
        JPanel katPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 0));
        katPanel.setOpaque(false);
        if (summe) {
            JLabel sumIcon = new JLabel(SvgLoader.loadSvgIcon("/rsc/Icon/svg/addieren.svg", 12, 12));
            sumIcon.setForeground(ACCENT_PRIMARY);
            katPanel.add(sumIcon);
        }
        JLabel katLabel = new JLabel(kategorie);
        katLabel.setFont(summe ? Config.getAppTextFont().deriveFont(Font.BOLD) : Config.getAppTextFont());
        katLabel.setForeground(indent ? TEXT_MUTED : Config.getAppTextColor());
        katPanel.add(katLabel);
        row.add(katPanel, gbc);

        gbc = rapportTableCellConstraints(2);
        gbc.anchor = GridBagConstraints.EAST;
        JLabel litLabel = new JLabel(formatRapportLiter(liter));
        // Values below 0.05 in size round to "0.0" and are shown plain and muted; all others bold.
        litLabel.setFont(Math.abs(liter) < 0.05 ? Config.getAppTextFont() : Config.getAppTextFont().deriveFont(Font.BOLD));
        litLabel.setForeground(Math.abs(liter) < 0.05 ? TEXT_TERTIARY : Config.getAppTextColor());
        litLabel.setHorizontalAlignment(SwingConstants.RIGHT);
        litLabel.setPreferredSize(new Dimension(90, 22));
        row.add(litLabel, gbc);

        return row;
    }

    /**
     * Single-row grid with a bottom line; the 38 px maximum height keeps BoxLayout from stretching
     * rows.
     */
    private static JPanel createRapportTableGridRow(Color bg) {
        JPanel row = new JPanel(new GridBagLayout());
        row.setBackground(bg);
        row.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, BORDER_SUBTLE));
        row.setAlignmentX(Component.LEFT_ALIGNMENT);
        row.setMaximumSize(new Dimension(Integer.MAX_VALUE, 38));
        return row;
    }

    private static GridBagConstraints rapportTableCellConstraints(int column) {
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridx = column;
        gbc.gridy = 0;
        gbc.weightx = 0;
        gbc.weighty = 0;
        gbc.fill = GridBagConstraints.NONE;
        gbc.anchor = GridBagConstraints.WEST;
        // Every column has 8 px on the left; only the liter column gets 8 px on the right.
        gbc.insets = new Insets(6, column == 0 ? 8 : 8, 6, column == 2 ? 8 : 0);
        return gbc;
    }

    private JLabel createRapportTableHeaderLabel(String text, int align) {
        // Header text is shown in capitals, using German case rules.
        JLabel l = new JLabel(text.toUpperCase(Locale.GERMANY));
        l.setFont(Config.getAppFontH6());
        l.setForeground(TEXT_TERTIARY);
        l.setHorizontalAlignment(align);
        // The liter header is 90 px wide and the number header 50 px, the same widths as the data
        // cells.
        if (align == SwingConstants.RIGHT) {
            l.setPreferredSize(new Dimension(90, 22));
        } else if (text.equalsIgnoreCase("Nr.")) {
            l.setPreferredSize(new Dimension(50, 22));
        }
        return l;
    }

    /**
     * Rebuilds the report card from the service map: title, explanation, an optional layout
     * button, and three sections (product table, cultivation shares, contract-processing shares).
     * The result is placed in a scroll pane on the RAPPORT card.
     */
    private void zeigeRapport(Map<String, Object> rapport, String typ) {
        // All content is removed first, so each load replaces the last report completely.
        rapportPanel.removeAll();
        rapportPanel.setLayout(new BorderLayout());

        JPanel body = new JPanel(new BorderLayout());
        body.setBackground(DASHBOARD_BG);
        body.setBorder(BorderFactory.createEmptyBorder(20, 20, 20, 20));

        JPanel reportCard = new JPanel();
        reportCard.setLayout(new BoxLayout(reportCard, BoxLayout.Y_AXIS));
        reportCard.setBackground(CARD_BG);
        reportCard.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(BORDER_SUBTLE, 1),
                BorderFactory.createEmptyBorder(20, 24, 20, 24)));
        reportCard.setAlignmentX(Component.LEFT_ALIGNMENT);

        // The year comes from the report map; an absent year gives an empty suffix.
        String jahr = String.valueOf(rapport.getOrDefault("jahr", ""));
        JLabel titleLabel = new JLabel("Mengenrapport Obstverarbeitung " + jahr);
        titleLabel.setFont(Config.getAppFontH4());
        titleLabel.setForeground(Config.getAppTextColor());
        titleLabel.setAlignmentX(Component.LEFT_ALIGNMENT);
        reportCard.add(titleLabel);
        reportCard.add(Box.createVerticalStrut(8));

        String subBody = "Melde-Schema: Produktionsliter werden anhand von Regeln (Prod.-Merkmale → Rapport-Konto)"
                + " den Zeilen zugeordnet.";
        // With production accounting the text also tells where to change the mapping.
        if (istProduktionskontierungAktiv()) {
            subBody += " <b>Mapping anpassen:</b> Meldezeilen und Rapport-Konten über „Auswertungskategorien &amp; Konten …“.";
        }
        // The explanation wraps at 640 px in the app text font and a muted color.
        String subHtml = "<html><body style='" + adminHtmlBodyStyle(640, "line-height:1.6;margin:0;color:#64748b") + "'>"
                + subBody + "</body></html>";
        JLabel subLabel = new JLabel(subHtml);
        subLabel.setAlignmentX(Component.LEFT_ALIGNMENT);
        reportCard.add(subLabel);
        if (istProduktionskontierungAktiv()) {
            reportCard.add(Box.createVerticalStrut(14));
            String layoutBtnText = "Auswertungskategorien & Konten …";
            // Width grows with the label: 12 px per character plus 24 px. The 32-character label
            // gives 408 px.
            int layoutBtnWidth = Math.max(150, 12 * layoutBtnText.length() + 24);
            JButton layoutKontenBtn = UIUtils.createStandardAdminButton(layoutBtnText, layoutBtnWidth);
            layoutKontenBtn.setIcon(SvgLoader.loadSvgIcon("/rsc/Icon/svg/gears.svg", 13, 13));
            layoutKontenBtn.setToolTipText("Schritt 1: Meldezeilen (Auswertungskategorien). Schritt 2: Rapport-Konten (3xxx) den Schlüsseln zuordnen.");
            // The add-in host opens its own maintenance view; otherwise a dialog opens on this
            // panel.
            layoutKontenBtn.addActionListener(e -> {
                if (addInHost != null) {
                    addInHost.zeigeMengenrapportLayoutPflege();
                } else {
                    MengenrapportLayoutPflegeDialog.showDialog(this);
                }
            });
            layoutKontenBtn.setAlignmentX(Component.LEFT_ALIGNMENT);
            reportCard.add(layoutKontenBtn);
        }
        reportCard.add(Box.createVerticalStrut(18));

        /* Abschnitt 1: Rapport-Tabelle aus den Zeilen des Rapports. */
        JLabel sec1 = new JLabel("1. Hergestellte Produkte");
        sec1.setFont(Config.getAppFontH5());
        sec1.setForeground(Config.getAppTextColor());
        sec1.setAlignmentX(Component.LEFT_ALIGNMENT);
        reportCard.add(sec1);
        reportCard.add(Box.createVerticalStrut(8));
        @SuppressWarnings("unchecked")
        List<Map<String, Object>> layoutZeilen =
                (List<Map<String, Object>>) rapport.get("rapportTabelleZeilen");
        // A missing row list gives a table with only the header.
        if (layoutZeilen == null) {
            layoutZeilen = List.of();
        }
        JPanel tablePanel = buildRapportTable(layoutZeilen);
        tablePanel.setAlignmentX(Component.LEFT_ALIGNMENT);
        reportCard.add(tablePanel);
        reportCard.add(Box.createVerticalStrut(18));

        /* Abschnitt 2: Anteile konventionell vs. Bio in Prozent. */
        JLabel sec2 = new JLabel("2. Anbaumethode + Herkunft der Rohstoffe (%)");
        sec2.setFont(Config.getAppFontH5());
        sec2.setForeground(Config.getAppTextColor());
        sec2.setAlignmentX(Component.LEFT_ALIGNMENT);
        reportCard.add(sec2);
        reportCard.add(Box.createVerticalStrut(8));
        // Missing shares are 0, so the card shows 0.0% and an empty bar.
        double konvProzent = ((Number) rapport.getOrDefault("konvProzent", 0.0)).doubleValue();
        double bioProzent = ((Number) rapport.getOrDefault("bioProzent", 0.0)).doubleValue();
        JPanel pct2 = buildRapportPctCard(konvProzent, "Konventionell / Suisse Garantie", bioProzent, "Bio (zertifiziert)",
                ACCENT_PRIMARY, GREEN_PCT);
        reportCard.add(pct2);
        reportCard.add(Box.createVerticalStrut(18));

        /* Abschnitt 3: Anteile Lohnverarbeitung vs. Eigenbedarf/Direktverkauf in Prozent. */
        JLabel sec3 = new JLabel("3. Anteil Lohnverarbeitung (%)");
        sec3.setFont(Config.getAppFontH5());
        sec3.setForeground(Config.getAppTextColor());
        sec3.setAlignmentX(Component.LEFT_ALIGNMENT);
        reportCard.add(sec3);
        reportCard.add(Box.createVerticalStrut(8));
        double lohnProzent = ((Number) rapport.getOrDefault("lohnProzent", 0.0)).doubleValue();
        double eigenProzent = ((Number) rapport.getOrDefault("eigenProzent", 0.0)).doubleValue();
        JPanel pct3 = buildRapportPctCard(lohnProzent, "Im Lohn verarbeitete Mengen", eigenProzent, "Eigenbedarf, Direktverkauf",
                ACCENT_PRIMARY, GREEN_PCT);
        reportCard.add(pct3);

        body.add(reportCard, BorderLayout.NORTH);
        // The body is wrapped in a new scroll pane each time, so a long report scrolls inside the
        // card.
        JScrollPane scroll = new JScrollPane(body);
        scroll.setBorder(BorderFactory.createEmptyBorder());
        scroll.getViewport().setBackground(DASHBOARD_BG);
        scroll.getVerticalScrollBar().setUnitIncrement(16);
        rapportPanel.add(scroll, BorderLayout.CENTER);

        syncErklaerungFooter(typ);

        // Sets the card name so the PDF export recognizes the report.
        activeCenterCardName = "RAPPORT";
        centerCardLayout.show(centerPanel, "RAPPORT");
        rapportPanel.revalidate();
        rapportPanel.repaint();
    }

    /**
     * Shows the empty card with the default text that names the report.
     */
    private void zeigeKeineDatenNachricht(String typ) {
        zeigeKeineDatenNachricht(typ, null);
    }

    /**
     * Switches to the empty card with the no-data texts, hides the Top-Kunden footer and clears
     * the generic chart so no old chart stays behind.
     */
    private void zeigeKeineDatenNachricht(String typ, String footerDetail) {
        // The texts are set before the card is shown, so the old text does not flash.
        updateEmptyStateTexts(typ);
        if (topKundenChartFooter != null) {
            topKundenChartFooter.setVisible(false);
        }
        chartPanel.clear();
        activeCenterCardName = "EMPTY";
        centerCardLayout.show(centerPanel, "EMPTY");
        // A given detail replaces the default line, which otherwise names the report in
        // guillemets.
        if (footerDetail != null && !footerDetail.isBlank()) {
            setFooterKurzstatusGrau(footerDetail);
        } else {
            setFooterKurzstatusGrau("Keine Daten für «" + berichtAnzeigeTitel(typ) + "».");
        }
        emptyDataPanel.revalidate();
        emptyDataPanel.repaint();
    }

    /**
     * Same steps as the no-data path, but with the unreachable-database texts and the short
     * message from the configuration.
     */
    private void zeigeDatenbankNichtErreichbar() {
        updateDatabaseUnavailableEmptyState();
        if (topKundenChartFooter != null) {
            topKundenChartFooter.setVisible(false);
        }
        chartPanel.clear();
        activeCenterCardName = "EMPTY";
        centerCardLayout.show(centerPanel, "EMPTY");
        setFooterKurzstatusGrau(Config.getDatabaseUnavailableShortMessage());
        emptyDataPanel.revalidate();
        emptyDataPanel.repaint();
    }

}
