/*
 * Records or displays the production of one order in a modal Swing dialog. The constructor builds
 * the form and shows a loading card. A SwingWorker then reads the order, the customer, the newest
 * (or, in preview, a given) production, its positions, the target-value cache, the container
 * options and the account master rows into the cached fields. Its done() step fills the form on
 * the EDT and locks it when needed. Saving runs through speichereDaten, which validates the form,
 * builds a ProduktionDTO plus position maps and hands saving and traceability to
 * ProduktionSpeichernLoadingSupport. The origin link may create a provisional production to get a
 * charge, and dispose() rolls that production back unless a successful save has cleared
 * vorabAngelegteProdId first.
 */
package gui.dialog;

import core.LicenseChecker;
import core.LizenzManager;
import core.TraceabilityConfig;

import dto.AuftragDTO;
import dto.AuftragspositionDTO;
import dto.ProduktionDTO;

import gui.component.ProduktionGebindeFormRow;
import gui.component.ProduktionGebindeGrid;
import gui.component.ProduktionskontoAuswahl;
import gui.util.ProduktionDialogLayout;
import gui.util.ProduktionErfassenVorlage;
import gui.util.ProduktionSonstigesGebindeUi;
import gui.util.ProduktionSpeichernLoadingSupport;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Dialog;
import java.awt.Window;
import java.sql.Date;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

import model.AuftragStatus;
import model.Kunde;

import service.AuftragService;
import service.AuftragspositionService;
import service.FiltrationService;
import service.HauptauftragService;
import service.KategorieService;
import service.KundeService;
import service.LosService;
import service.ProduktionService;
import service.ProduktionspositionService;
import service.RohstoffService;
import service.VerarbeitungService;

import util.ErrorHandler;
import util.LogManager;
import util.UIUtils;

/**
 * Dialog zur Erfassung von Produktionsdaten für einen Auftrag.
 * 
 * Erfasst: Rohstoff (Art/Verarbeitung/Filtration aus Auftrag), Produktionsdatum,
 * Gebinde (Soll-Werte aus Auftrag, nicht editierbar), optionale Bemerkung.
 * 
 * Der Rohstoff wird aus dem Auftrag übernommen. Der Benutzer wählt das
 * Produktionsdatum.
 * 
 * Vor dem Speichern werden die Eingaben lokal auf Plausibilität geprüft.
 */
public class ProduktionDialog extends JDialog {

	private static final LogManager logger = LogManager.getInstance();
	/**
	 * Order whose production is loaded and saved; every service call in this dialog is keyed by
	 * it.
	 */
	private int auftragId;
	private JSpinner produktionsdatumSpinner;
	/**
	 * Becomes true when pruefeUndLadeProduktionsdaten finds a production or
	 * speichereVorabProduktionUndErmittleCharge creates one. speichereDaten reads it to choose
	 * between update and insert, and to decide whether existing account IDs are kept.
	 */
	private boolean datensatzExistiert = false;
	/**
	 * Container grid; its rows list is taken once in the constructor and every row loop in this
	 * dialog walks that list.
	 */
	private ProduktionGebindeGrid gebindeGrid;
	private java.util.List<ProduktionGebindeFormRow> gebindeRows;
	/** Wird nach erfolgreichem Abschließen ausgeführt. */
	private Runnable onAbschliessenCallback = null;
	/** Wird nach erfolgreichem Speichern ausgeführt (nach Erstellung oder Update der Produktion). */
	private Runnable onSpeichernCallback = null;
	/**
	 * Passed to every save call; when starteMitTraceabilityPhase returns false, speichereDaten
	 * only logs that a save is already running.
	 */
	private final ProduktionSpeichernLoadingSupport.SpeicherSchutz speicherSchutz = new ProduktionSpeichernLoadingSupport.SpeicherSchutz();
	/**
	 * Prod-ID, wenn der Dialog für die Herkunftsverwaltung schon eine Produktionszeile angelegt hat, der Nutzer danach aber ohne Speichern geschlossen wird.
	 */
	private long vorabAngelegteProdId = 0L;

	/** Auftragsstatus vor der ersten Vorab-Anlage; beim Rollback wiederherstellen. */
	private String auftragsstatusVorVorabAnlage;
	
	/** Freitext zur Produktion (Bemerkung). */
	private JTextArea produktionBemerkungArea;
	
	/** ScrollPane für den Dialog-Inhalt */
	private javax.swing.JScrollPane contentScrollPane;

	// Services
	private final AuftragService auftragService;
	/**
	 * The services are created per dialog instance in the constructor and are used both from the
	 * worker thread and from the EDT.
	 */
	private final ProduktionService produktionService;
	private final KundeService kundeService;
	private final HauptauftragService hauptauftragService;
	private final ProduktionspositionService produktionspositionService;
	private final LosService chargeService;
	private final RohstoffService rohstoffService;
	private final VerarbeitungService verarbeitungService;
	private final FiltrationService filtrationService;
	/**
	 * Used only to fill and select the three account combo boxes.
	 */
	private final KategorieService kategorieService = new KategorieService();
	/** Produktionskonten-UI (Rohstoff/Verarbeitung/Filtration, Pflichtprüfung vor dem Speichern): nur bei aktiver Produktionskontierung. */
	private final boolean produktionskontenUiAktiv;
	/**
	 * Decides in createFooter which finish variant the footer offers.
	 */
	private final boolean labelPrintModulAktiv;
	/** Lizenzmanager für Lizenzprüfungen (z. B. Etikettendruck-Modul). */
	private final core.LizenzManager lizenzManager;
	/**
	 * The three account combos exist only when produktionskontenUiAktiv is true; elsewhere a null
	 * check on comboRohstoffKategorie stands in for that flag.
	 */
	private JComboBox<ProduktionskontoAuswahl.Item> comboRohstoffKategorie;
	private JComboBox<ProduktionskontoAuswahl.Item> comboVerarbeitungKategorie;
	private JComboBox<ProduktionskontoAuswahl.Item> comboFiltrationKategorie;
	/**
	 * Origin link; in locked mode deaktiviereAlleBearbeitungen relabels it but leaves it
	 * clickable.
	 */
	private javax.swing.JButton btnHerkunftBearbeiten;
	
	// Gecachte Daten für Performance-Optimierung
	private dto.AuftragDTO cachedAuftrag;
	/**
	 * In preview with previewProdId > 0 this holds that exact production rather than the newest
	 * one; after a provisional creation it is reloaded from the database.
	 */
	private dto.ProduktionDTO cachedNeuesteProduktion;
	/**
	 * Position maps with the keys gebindeName, gebindeId, menge and karton, as read back in
	 * pruefeUndLadeProduktionsdaten; the worker always leaves a non-null list.
	 */
	private java.util.List<Map<String, Object>> cachedProduktionspositionen;
	private String cachedKundeName;
	private String cachedKundeAdresse;
	/**
	 * Taken from the order's Verarbeitung value and used as the key for container options; blank
	 * means no options are known yet.
	 */
	private String cachedHaltbarkeit;
	/**
	 * Name-to-ID and ID-to-name lookups for all containers, built together in
	 * ensureSollDatenCacheLoaded.
	 */
	private final Map<String, Integer> cachedGebindeNameToId = new HashMap<>();
	private final Map<Integer, String> cachedGebindeIdToName = new HashMap<>();
	/**
	 * Holds the first order position per container ID; later positions with the same ID are
	 * ignored.
	 */
	private final Map<Integer, AuftragspositionDTO> cachedSollPositionByGebindeId = new HashMap<>();
	/**
	 * Set only after both caches are filled completely, so a failed load is retried on the next
	 * call.
	 */
	private boolean sollDatenCacheInitialisiert = false;
	/**
	 * Memo of option lists keyed by the trimmed haltbarkeit, so each list is built only once per
	 * dialog.
	 */
	private final Map<String, java.util.List<String>> gebindeOptionenByHaltbarkeit = new HashMap<>();
	/**
	 * Options for cachedHaltbarkeit computed in the worker; resolveGebindeOptionenForHaltbarkeit
	 * returns them only when the requested value matches.
	 */
	private java.util.List<String> preloadedGebindeOptionen;
	/**
	 * Category lists for the three account combos, read in the worker and applied to the combos in
	 * done().
	 */
	private java.util.List<dto.KategorieAuswahlEintrag> preloadedFruchtKategorien;
	private java.util.List<dto.KategorieAuswahlEintrag> preloadedVerarbeitungKategorien;
	private java.util.List<dto.KategorieAuswahlEintrag> preloadedFiltrationKategorien;
	/** Vorgeladene Stammzeilen für Produktionskonten-Vorbefüllung (nur bei aktivem Konten-UI, außerhalb Swing-Thread geladen). */
	private dto.RohstoffDTO preloadedArtForKonten;
	/**
	 * Master rows for the processing and filtration of the order, used to preselect account
	 * defaults without database access on the EDT.
	 */
	private dto.VerarbeitungDTO preloadedHaltForKonten;
	private dto.FiltrationDTO preloadedVerbForKonten;
	/** Gesetzt, wenn die Gebinde noch nicht initialisiert sind; der Dialog wird dann geschlossen. */
	private boolean gebindeNichtInitialisiert;
	
	/**
	 * Prüft, ob die Produktionskontierung für die Lizenz aktiv ist.
	 */
	private static boolean istDatenauswertungFuerKontierungAktiv(LizenzManager lizenzManager) {
		// Delegates to the licence check; the result fixes produktionskontenUiAktiv for the
		// lifetime of the dialog.
		return LicenseChecker.istProduktionskontierungAktiv(lizenzManager);
	}

	/**
	 * Übernimmt die Produktionskonten-IDs aus den Comboboxen (kann null sein, wenn nichts ausgewählt oder kein Konten-UI aktiv).
	 * 
	 * @param beiFehlenderUiBestehendeWerteErhaltend ohne Comboboxen die Konto-IDs der neuesten Produktion übernehmen statt sie zu leeren
	 */
	private void uebernehmeProduktionskontoIdsInDto(ProduktionDTO dto, boolean beiFehlenderUiBestehendeWerteErhaltend) throws SQLException {
		// Combos exist: each of the three IDs comes from the current selection and may be null
		// when nothing is chosen.
		if (comboRohstoffKategorie != null) {
			dto.setArtKategorieId(ProduktionskontoAuswahl.getGewaehlteId(comboRohstoffKategorie));
			dto.setVerarbeitungKategorieId(ProduktionskontoAuswahl.getGewaehlteId(comboVerarbeitungKategorie));
			dto.setFiltrationKategorieId(ProduktionskontoAuswahl.getGewaehlteId(comboFiltrationKategorie));
			return;
		}
		// Without combos and with the keep flag off, all three IDs are cleared; the provisional
		// creation path calls it this way.
		if (!beiFehlenderUiBestehendeWerteErhaltend) {
			dto.setArtKategorieId(null);
			dto.setVerarbeitungKategorieId(null);
			dto.setFiltrationKategorieId(null);
			return;
		}
		// Keep flag on: copy the IDs from the cached newest production, or query it if nothing is
		// cached; when no production is found the DTO fields are left untouched.
		ProduktionDTO basis = cachedNeuesteProduktion;
		if (basis == null) {
			basis = produktionService.findNeuesteByAuftrag(auftragId);
		}
		if (basis != null) {
			dto.setArtKategorieId(basis.getArtKategorieId());
			dto.setVerarbeitungKategorieId(basis.getVerarbeitungKategorieId());
			dto.setFiltrationKategorieId(basis.getFiltrationKategorieId());
		}
	}
	
	/**
	 * Lädt die benötigten Auftragsdaten für die Anzeige.
	 * <p>
	 * Verwendet gecachte Daten, falls verfügbar, sonst wird on-demand geladen.
	 */
	private void ladeAuftragsdaten(
			gui.component.ProduktionAngabenSection.AchsenBadgeRow achsenBadges,
			JSpinner produktionsdatumSpinner) {
		// Normal path from done(): the worker already filled cachedAuftrag, so no query runs on
		// the EDT.
		if (cachedAuftrag != null) {
			achsenBadges.setze(
					cachedAuftrag.getRohstoff(),
					cachedAuftrag.getVerarbeitung(),
					cachedAuftrag.getFiltration());

			// The spinner is overwritten only when a production with a date exists; otherwise it
			// keeps the default from createProduktionsdatumSpinner.
			if (cachedNeuesteProduktion != null && cachedNeuesteProduktion.getProduktionsdatum() != null) {
				produktionsdatumSpinner.setValue(new Date(cachedNeuesteProduktion.getProduktionsdatum().getTime()));
			}
			return;
		}

		// Fallback: Daten on-demand laden
		try {
			// Fallback query when the cache is empty; errors are only logged and the badges stay
			// empty.
			dto.AuftragDTO auftrag = auftragService.findById(auftragId);
			if (auftrag != null) {
				achsenBadges.setze(
						auftrag.getRohstoff(),
						auftrag.getVerarbeitung(),
						auftrag.getFiltration());
				
				// Separate try so that a failure reading the date still leaves the badges that
				// were already set.
				try {
					ProduktionDTO produktion = produktionService.findNeuesteByAuftrag(auftragId);
					if (produktion != null && produktion.getProduktionsdatum() != null) {
						produktionsdatumSpinner.setValue(new Date(produktion.getProduktionsdatum().getTime()));
					}
				} catch (SQLException e) {
					logger.logWarning("Fehler beim Laden des Produktionsdatums: " + e.getMessage());
				}
			}
		} catch (SQLException e) {
			logger.logError("Fehler beim Laden der Auftragsdaten", e);
		}
	}

	/**
	 * The key is trimmed and null becomes "", while the builder receives the untrimmed value, e.g.
	 * " A" and "A" share one entry built from whichever value arrived first.
	 */
	private java.util.List<String> ermittleGebindeOptionenCached(String haltbarkeit) {
		String cacheKey = (haltbarkeit != null) ? haltbarkeit.trim() : "";
		return gebindeOptionenByHaltbarkeit.computeIfAbsent(
			cacheKey,
			k -> ProduktionGebindeFormRow.baueGebindeOptionenListe(haltbarkeit)
		);
	}

	/** Vorschau / Nur Ansicht – keine Speicher- oder Abschluss-Aktionen. */
	private final boolean previewOnly;
	/** Konkrete {@link ProduktionDTO#getProdId()} der angezeigten Hauptzeile ({@code > 0}); {@code 0} nur bei „neuste Produktion“. */
	private final long previewProdId;

	/**
	 * Edit mode: not a preview and no fixed production, so the newest production of the order is
	 * loaded.
	 */
	public ProduktionDialog(int auftragId, LizenzManager lizenzManager, Window owner) {
		this(auftragId, lizenzManager, owner, false, 0L);
	}

	/**
	 * Preview mode: previewProdId > 0 loads that production and locks the form; 0 loads the newest
	 * one.
	 */
	public ProduktionDialog(int auftragId, LizenzManager lizenzManager, Window owner, long previewProdId) {
		this(auftragId, lizenzManager, owner, true, previewProdId);
	}

	private ProduktionDialog(int auftragId, LizenzManager lizenzManager, Window owner, boolean previewOnly, long previewProdId) {
		// Application-modal; the title passed here is replaced a few lines below by one that
		// includes the order ID.
		super(owner, previewOnly ? "Produktion – Vorschau" : "Produktion erfassen", Dialog.ModalityType.APPLICATION_MODAL);
		this.previewOnly = previewOnly;
		this.previewProdId = previewProdId;
		
		this.lizenzManager = lizenzManager;
		this.labelPrintModulAktiv = LicenseChecker.istLabelPrintAktiv(lizenzManager);
		this.produktionskontenUiAktiv = istDatenauswertungFuerKontierungAktiv(lizenzManager);
		this.auftragService = new AuftragService();
		this.produktionService = new ProduktionService();
		this.kundeService = new KundeService();
		this.hauptauftragService = new HauptauftragService();
		this.produktionspositionService = new ProduktionspositionService();
		this.chargeService = new LosService();
		this.rohstoffService = new RohstoffService();
		this.verarbeitungService = new VerarbeitungService();
		this.filtrationService = new FiltrationService();
		
		this.auftragId = auftragId;
		
		// Dialog-Einstellungen
		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		// The preview title is set again in done() when the form is locked.
		if (previewOnly) {
			setTitle("Produktion – Vorschau (Auftrag " + auftragId + ")");
		} else {
			setTitle("Produktion erfassen – Auftrag " + auftragId);
		}
		
		// Hauptpanel mit BorderLayout
		setLayout(new BorderLayout());
		
		// Sperrstatus; wird beim Laden im Hintergrund ggf. gesetzt
		final boolean[] istGesperrt = {previewOnly};
		// The one-element istGesperrt array above lets the anonymous worker change the lock state;
		// preview also starts the origin link in view-only mode.
		herkunftNurAnsicht = previewOnly;

		// Empty placeholder; done() replaces its content with the customer header once the
		// customer is known.
		JPanel infoPanel = new JPanel();
		infoPanel.setLayout(new BoxLayout(infoPanel, BoxLayout.Y_AXIS));
		infoPanel.setOpaque(false);
		final gui.component.ProduktionAngabenSection.AchsenBadgeRow achsenBadges = gui.component.ProduktionAngabenSection.createAchsenBadgeRow();
		produktionsdatumSpinner = ProduktionErfassenVorlage.createProduktionsdatumSpinner();
		btnHerkunftBearbeiten = ProduktionErfassenVorlage.createHerkunftLink(this::oeffneHerkunftBearbeitenDialog);
		// The combos start without items; done() fills them from the preloaded category lists.
		if (produktionskontenUiAktiv) {
			comboRohstoffKategorie = ProduktionskontoAuswahl.buildCombo(null);
			comboVerarbeitungKategorie = ProduktionskontoAuswahl.buildCombo(null);
			comboFiltrationKategorie = ProduktionskontoAuswahl.buildCombo(null);
			achsenBadges.setzeKontoCombos(comboRohstoffKategorie, comboVerarbeitungKategorie, comboFiltrationKategorie);
		}
		// The grid calls back into ladeSollMengeFuerGebinde when a row needs target values, and
		// into addGebindeZeile for its add action.
		gebindeGrid = new ProduktionGebindeGrid(this, true, true,
				"Soll-Werte stammen aus dem Auftrag und sind hier nicht editierbar.",
				this::ladeSollMengeFuerGebinde,
				this::addGebindeZeile);
		// Same list the grid hands out; loading, collecting and validation all walk it.
		gebindeRows = gebindeGrid.getRows();
		produktionBemerkungArea = ProduktionErfassenVorlage.createBemerkungArea();

		// Blocks are added in this order: customer header, axis badges with the account combos,
		// date and origin link, container grid, remark.
		JPanel formContent = ProduktionErfassenVorlage.createFormContent();
		ProduktionErfassenVorlage.addFormBlock(formContent, infoPanel);
		ProduktionErfassenVorlage.addFormBlock(formContent, achsenBadges);
		ProduktionErfassenVorlage.addFormBlock(formContent, new gui.component.ProduktionEreignisSection(
				produktionsdatumSpinner, btnHerkunftBearbeiten, null));
		ProduktionErfassenVorlage.addFormBlock(formContent, gebindeGrid.getRoot());
		ProduktionErfassenVorlage.addFormBlock(formContent, ProduktionErfassenVorlage.createBemerkungBlock(produktionBemerkungArea));

		contentScrollPane = ProduktionErfassenVorlage.createContentScrollPane(formContent);

		// Cancel hides and disposes, and dispose() rolls back a provisional production; Save
		// stores an intermediate state without finishing; Finish goes through
		// handhabeAbschliessenKlick.
		ProduktionErfassenVorlage.Footer footer = ProduktionErfassenVorlage.createFooter(
				labelPrintModulAktiv,
				() -> { setVisible(false); dispose(); },
				() -> speichereDaten(false, false, null),
				this::handhabeAbschliessenKlick
		);
		// Final copies so that done() can pass the buttons to deaktiviereAlleBearbeitungen.
		final JButton finalBtnSpeichern = footer.btnSpeichern;
		final JButton finalBtnAbschliessen = footer.btnAbschliessen;

		JPanel mainPanel = ProduktionErfassenVorlage.createScrollMainPanel(contentScrollPane, footer.panel);
		// The loading card is added first and therefore shows first; done() switches to the
		// content card.
		JPanel contentRoot = new JPanel(new CardLayout());
		contentRoot.add(ProduktionDialogLayout.createDialogLoadingPanel("Daten werden geladen..."), "loading");
		contentRoot.add(mainPanel, "content");
		add(contentRoot, BorderLayout.CENTER);

		ProduktionErfassenVorlage.applyStandardDialogChrome(this, contentScrollPane);
		
		// Starte asynchrones Laden der Daten und zeige Dialog sofort
		new SwingWorker<Void, Void>() {
			// Exception caught in doInBackground and reported in done(); the remaining fields
			// carry customer data across to the EDT.
			private Exception fehler;
			private String kundeNameStr;
			private String kundeAdresseStr;
			private Boolean kundeOrganisation;
			
			@Override
			protected Void doInBackground() {
				// Every database read happens here, off the EDT, and the results land in the
				// dialog's cached fields.
				try {
					// Prüfe ob Gebinde initialisiert sind
					if (!core.ProductConfigurationManager.getInstance().areGebindeInitialized()) {
						gebindeNichtInitialisiert = true;
						return null;
					}
					
					// Lade Kategorien-Daten
					if (produktionskontenUiAktiv) {
						// Category lists are needed only when the account combos exist.
						preloadedFruchtKategorien = core.ProductConfigurationManager.getInstance().getFruchtKategorienFuerAuswahl();
						preloadedVerarbeitungKategorien = core.ProductConfigurationManager.getInstance().getVerarbeitungKategorienFuerAuswahl();
						preloadedFiltrationKategorien = core.ProductConfigurationManager.getInstance().getFiltrationKategorienFuerAuswahl();
					}
					
					// Lade Auftragsdaten
					cachedAuftrag = auftragService.findById(auftragId);
					// With no order found, customer, haltbarkeit and the account defaults stay
					// unset.
					if (cachedAuftrag != null) {
						cachedHaltbarkeit = cachedAuftrag.getVerarbeitung();
						
						// Lade Kundeninformationen
						int kndId = cachedAuftrag.getKndId();
						// Customer data is read only for a positive customer ID.
						if (kndId > 0) {
							Kunde kunde = kundeService.findById(kndId);
							if (kunde != null) {
								kundeNameStr = formatKundeName(kunde);
								kundeAdresseStr = formatKundeAdresse(kunde);
								kundeOrganisation = kunde.isIstOrganisation();
								cachedKundeName = kundeNameStr;
								cachedKundeAdresse = kundeAdresseStr;
							}
						}
					}
					
					// Produktion: bei Vorschau konkrete Hauptzeile ({@link #previewProdId}), sonst neueste Produktion.
					if (previewProdId > 0L) {
						// A fixed preview production is always locked, whatever its state.
						cachedNeuesteProduktion = produktionService.findById(previewProdId);
						istGesperrt[0] = true;
					} else {
						cachedNeuesteProduktion = produktionService.findNeuesteByAuftrag(auftragId);
					}
					// Positions, delete status and lock are checked only for a persisted
					// production with a positive ID.
					if (cachedNeuesteProduktion != null && cachedNeuesteProduktion.getProdId() > 0) {
						cachedProduktionspositionen = produktionspositionService.ladePositionenMitGebindeNamen(cachedNeuesteProduktion.getProdId());
					// Prüfe Löschstatus und Freigabe
					String deleteStatus = cachedNeuesteProduktion.getDeleteStatus();
					// Deleted or archived productions open read-only.
					if ("deleted".equals(deleteStatus) || "archived".equals(deleteStatus)) {
						istGesperrt[0] = true;
					}
					// Sperrprüfung nur außerhalb der Vorschau.
					try {
						// The lock query runs only outside preview; when it fails, the warning is
						// logged and the form stays editable.
						if (!previewOnly && produktionService.istBearbeitungGesperrtFuerProduktion(cachedNeuesteProduktion.getProdId())) {
							istGesperrt[0] = true;
						}
					} catch (Exception lockEx) {
						logger.logWarning("Fehler beim Prüfen der Freigabe: " + lockEx.getMessage());
					}
					} else {
						// No production yet: an empty list, so pruefeUndLadeProduktionsdaten does
						// not query again.
						cachedProduktionspositionen = new java.util.ArrayList<>();
					}
					
					// Lade Soll-Daten-Cache
					ensureSollDatenCacheLoaded();
					
					// Sicherstellen dass cachedProduktionspositionen nicht null ist
					if (cachedProduktionspositionen == null) {
						// Guards against the position service having returned null.
						cachedProduktionspositionen = new java.util.ArrayList<>();
					}
					
					// Lade Gebinde-Optionen basierend auf der Haltbarkeit aus dem Auftrag
					// Diese müssen im Hintergrund-Thread geladen werden, um spätere DB-Zugriffe zu vermeiden
					if (cachedHaltbarkeit != null && !cachedHaltbarkeit.trim().isEmpty()) {
						// Computed here so that the EDT later gets the list without touching the
						// database.
						preloadedGebindeOptionen = ermittleGebindeOptionenCached(cachedHaltbarkeit);
					}

					// Verpackungseinheit-Cache der Soll-Gebinde vorab füllen, damit das im EDT nicht geschieht.
					preloadVerpackungseinheitForSollGebinde();

					// Master rows for preselecting accounts; skipped when the account UI is off.
					if (produktionskontenUiAktiv) {
						preloadProduktionskontenStammdaten();
					}
					
				} catch (Exception ex) {
					// Any failure stops the rest of the loading; fields filled before the failure
					// keep their values.
					fehler = ex;
				}
				return null;
			}
			
			@Override
			protected void done() {
				// done() runs on the EDT and reads the fields the worker has set.
				try {
					// Prüfe ob Gebinde nicht initialisiert sind
					if (gebindeNichtInitialisiert) {
						// Shown while the loading card is still visible; dispose() then closes the
						// dialog, and no provisional production exists at this point.
						JOptionPane.showMessageDialog(ProduktionDialog.this,
							"Produktionseingabe ist nicht möglich.\n\n" +
							"Bitte erstellen Sie zuerst Gebinde mit allen Abhängigkeiten\n" +
							"(Verarbeitungen, Filtrationen)\n" +
							"im Admin-Bereich.",
							"Gebinde nicht initialisiert",
							JOptionPane.ERROR_MESSAGE);
						dispose();
						return;
					}
					// The content card is shown before the error check, so the dialog does not
					// stay on the loading view after a failure.
					ProduktionDialogLayout.showDialogContentCard(contentRoot);
					
					// After a load failure the form stays empty and editable, and the remaining
					// filling steps are skipped.
					if (fehler != null) {
						logger.logError("Fehler beim Laden der Daten", fehler);
						JOptionPane.showMessageDialog(ProduktionDialog.this,
							"Fehler beim Laden der Daten: " + ErrorHandler.toUserMessage(fehler));
						return;
					}
					
					// Lade Kundeninformationen erst jetzt (done() läuft im EDT)
					if (kundeNameStr != null) {
						// Replaces the empty placeholder with the customer header.
						infoPanel.removeAll();
						infoPanel.add(ProduktionErfassenVorlage.createKundeKopf(kundeNameStr, kundeAdresseStr, kundeOrganisation));
						infoPanel.revalidate();
						infoPanel.repaint();
					}
					
					// Lade optimierte Auftragsdaten (verwendet gecachte Produktion)
					ladeAuftragsdaten(achsenBadges, produktionsdatumSpinner);
					
					// Produktionskonten-Comboboxen mit den vorgeladenen Kategorien befüllen
					if (produktionskontenUiAktiv) {
						// Combos are filled before ladeProduktionskontoCombosNachProduktion
						// selects values in them.
						ProduktionskontoAuswahl.fuelleCombo(comboRohstoffKategorie, preloadedFruchtKategorien, kategorieService);
						ProduktionskontoAuswahl.fuelleCombo(comboVerarbeitungKategorie, preloadedVerarbeitungKategorien, kategorieService);
						ProduktionskontoAuswahl.fuelleCombo(comboFiltrationKategorie, preloadedFiltrationKategorien, kategorieService);
					}
					
					// Prefers the haltbarkeit from the order and falls back to the value the badge
					// row shows.
					final String selectedHaltbarkeit = (cachedHaltbarkeit != null && !cachedHaltbarkeit.trim().isEmpty()) 
						? cachedHaltbarkeit : achsenBadges.getVerarbeitung();
					// Must run before the account preselection, because that step reads
					// datensatzExistiert, which is set here.
					pruefeUndLadeProduktionsdaten(selectedHaltbarkeit);
					
					// Selects stored accounts, then fills gaps from the master-data defaults.
					ladeProduktionskontoCombosNachProduktion();
					
					// Queued so the hint appears only after done() has finished building the form.
					SwingUtilities.invokeLater(() -> zeigeHinweisUnvollstaendigeSonstigesGebinde());
					
					// Locking is applied last, after all fields have their values.
					if (istGesperrt[0]) {
						if (previewOnly) {
							setTitle("Produktion – Vorschau (Auftrag " + auftragId + ")");
						} else if (!getTitle().contains("nur Ansicht")) {
							setTitle(getTitle() + " (nur Ansicht)");
						}
						deaktiviereAlleBearbeitungen(finalBtnSpeichern, finalBtnAbschliessen);
					}
					// Size is computed after the content is complete; the last argument goes to
					// the layout helper unchanged.
					ProduktionDialogLayout.applyStandardDialogSize(ProduktionDialog.this, contentScrollPane, 12);
				} catch (Exception ex) {
					// UI errors are only logged; the dialog stays open.
					logger.logError("Fehler beim Aktualisieren der UI", ex);
				}
			}
		}.execute();
	}
	
	/**
	 * Formatiert den Kundennamen für die Anzeige.
	 */
	private static String formatKundeName(Kunde kunde) {
		// An organisation uses the shared display helper; a person joins first and last name with
		// one space, e.g. first name "A" and last name "B" give "A B", and only "A" gives "A".
		if (kunde.isIstOrganisation()) {
			return util.KundeDisplayStrings.formatOrganisationMitZusatz(
				kunde.getOrganisationsname(), kunde.getOrganisationszusatz()
			);
		} else {
			StringBuilder name = new StringBuilder();
			if (kunde.getVorname() != null && !kunde.getVorname().isEmpty()) {
				name.append(kunde.getVorname());
			}
			if (kunde.getName() != null && !kunde.getName().isEmpty()) {
				if (name.length() > 0) {
					name.append(" ");
				}
				name.append(kunde.getName());
			}
			return name.toString();
		}
	}
	
	/**
	 * Formatiert die Kundenadresse für die Anzeige.
	 */
	private static String formatKundeAdresse(Kunde kunde) {
		// Builds "street number, addition, postcode place"; the house number is added only
		// together with a street. Example: street "S", number "1", no addition, postcode "12345",
		// place "O" gives "S 1, 12345 O". A postcode without a place leaves a trailing space.
		StringBuilder sb = new StringBuilder();
		if (kunde.getStrasse() != null && !kunde.getStrasse().isEmpty()) {
			sb.append(kunde.getStrasse());
			if (kunde.getStrassennummer() != null && !kunde.getStrassennummer().isEmpty()) {
				sb.append(" ").append(kunde.getStrassennummer());
			}
		}
		if (kunde.getAdresszusatz() != null && !kunde.getAdresszusatz().isEmpty()) {
			if (sb.length() > 0) {
				sb.append(", ");
			}
			sb.append(kunde.getAdresszusatz());
		}
		boolean hatOrt = (kunde.getPlz() != null && !kunde.getPlz().isEmpty())
				|| (kunde.getOrt() != null && !kunde.getOrt().isEmpty());
		if (hatOrt) {
			if (sb.length() > 0) {
				sb.append(", ");
			}
			if (kunde.getPlz() != null && !kunde.getPlz().isEmpty()) {
				sb.append(kunde.getPlz()).append(" ");
			}
			if (kunde.getOrt() != null && !kunde.getOrt().isEmpty()) {
				sb.append(kunde.getOrt());
			}
		}
		return sb.toString();
	}
	
	/**
	 * Fügt eine neue Produktionsposition hinzu.
	 */
	private void addGebindeZeile() {
		// Verwende gecachte Haltbarkeit
		String haltbarkeit = cachedHaltbarkeit;
		// Cache empty: take the haltbarkeit from the cached or freshly loaded order and store it
		// for later rows.
		if (haltbarkeit == null || haltbarkeit.trim().isEmpty()) {
			// Fallback: Lade Haltbarkeit direkt, falls Cache nicht verfügbar
			try {
				dto.AuftragDTO auftrag = cachedAuftrag != null ? cachedAuftrag : auftragService.findById(auftragId);
				if (auftrag != null) {
					haltbarkeit = auftrag.getVerarbeitung();
					cachedHaltbarkeit = haltbarkeit; // Cache aktualisieren
				}
			} catch (java.sql.SQLException e) {
				logger.logWarning("Fehler beim Laden der Haltbarkeit für neue Gebinde-Zeile: " + e.getMessage());
			}
		}
		
		// Verwende gecachte Optionen, falls verfügbar
		java.util.List<String> optionen = null;
		// Without a haltbarkeit, null options are passed and the grid decides what the new row
		// offers.
		if (haltbarkeit != null && !haltbarkeit.trim().isEmpty()) {
			optionen = resolveGebindeOptionenForHaltbarkeit(haltbarkeit);
		}
		
		gebindeGrid.addZeile(optionen);
	}
	
	/**
	 * Sammelt die aktuellen Grid-Werte als persistierbare {@code Produktionsposition}-Einträge.
	 * 
	 * @return Liste von Position-Daten (nur echte Eingaben: Gebinde ausgewählt und Menge oder Karton gefüllt)
	 */
	private java.util.List<Map<String, Object>> bauePersistierbareProduktionspositionenFuerSpeichern() {
		// Each map holds gebindeName, menge and karton; amounts are passed on as trimmed strings
		// and are not parsed here.
		java.util.List<Map<String, Object>> positions = new java.util.ArrayList<>();
		
		for (ProduktionGebindeFormRow row : gebindeRows) {
			String gebindeName = (String) row.gebindeCombo.getSelectedItem();
			String istMenge = row.istMengeField.getText().trim();
			String kartonIst = row.kartonIstField.getText().trim();
			
			// Überspringe leere Positionen
			if (gebindeName == null || "Bitte Auswählen".equals(gebindeName) || gebindeName.trim().isEmpty()) {
				continue;
			}
			// A row needs at least an amount or a carton value to count.
			if (istMenge.isEmpty() && kartonIst.isEmpty()) {
				continue;
			}
			
			Map<String, Object> position = new HashMap<>();
			position.put("gebindeName", gebindeName);
			// Empty fields become null so the service can tell "not entered" from a value.
			position.put("menge", istMenge.isEmpty() ? null : istMenge);
			position.put("karton", kartonIst.isEmpty() ? null : kartonIst);
			positions.add(position);
		}
		
		return positions;
	}

	/**
	 * Nach Laden der Produktionspositionen: Hinweis auf unvollständige {@code Sonstiges…}-Gebinde.
	 * 
	 * @see #bauePersistierbareProduktionspositionenFuerSpeichern()
	 */
	private void zeigeHinweisUnvollstaendigeSonstigesGebinde() {
		// The predicate answers for the row at the same index as the combo in
		// gebindeGrid.combos().
		ProduktionSonstigesGebindeUi.zeigeHinweisBeimLaden(this, auftragId, gebindeGrid.combos(), i -> gebindeRows.get(i).istLeer());
	}

	/**
	 * Beim Abschließen: prüft, ob unvollständige {@code Sonstiges…}-Gebinde den Abschluss blockieren.
	 */
	private boolean istAbschlussWegenSonstigesGebindeBlockiert() {
		// Same index pairing as the load hint; true blocks finishing.
		return ProduktionSonstigesGebindeUi.istAbschlussWegenSonstigesGebindeBlockiert(this, auftragId, gebindeGrid.combos(),
				i -> gebindeRows.get(i).istLeer());
	}

	/**
	 * Prüft, ob Produktionsdaten vorhanden sind, und lädt sie entsprechend.
	 * Nutzt gecachte Daten, falls verfügbar.
	 * 
	 * @param selectedHaltbarkeit Die Haltbarkeit des ausgewählten Rohstoffs
	 */
	private void pruefeUndLadeProduktionsdaten(String selectedHaltbarkeit) {
		// Lösche nur vorhandene Zeilen, falls welche hinzugefügt wurden
		gebindeGrid.clear();
		
		// Stays false when there is no production or its positions fail to load, which leads to
		// the target-value auto-fill below.
		boolean datensatzGeladen = false;
		// -1 marks "no production found" for the check prodId > 0.
		long prodId = -1;
		
		// Lade Produktions-ID aus gecachter Daten (neueste Produktion)
		try {
			// Uses the worker's result when there is one; otherwise it queries on the calling
			// thread.
			ProduktionDTO produktion = (cachedNeuesteProduktion != null) ? cachedNeuesteProduktion : produktionService.findNeuesteByAuftrag(auftragId);
			if (produktion != null) {
				// Marks the dialog as editing an existing record, even when loading its positions
				// fails later.
				datensatzExistiert = true;
				prodId = produktion.getProdId();
				
				// Lade Bemerkung
				String produktionBemerkung = produktion.getBemerkung();
				// A blank stored remark leaves the text area unchanged.
				if (produktionBemerkung != null && !produktionBemerkung.trim().isEmpty()) {
					produktionBemerkungArea.setText(produktionBemerkung);
				}
				
			}
		} catch (SQLException e) {
			logger.logError("Fehler beim Laden der Produktions-ID", e);
			JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
				"Fehler beim Laden der Produktionsdaten: " + e.getMessage());
			// On a database error the grid stays cleared and no target values are loaded.
			return;
		}
		
		// Bestimme zuerst die Gebinde-Optionen für alle Zeilen (einmalig)
		java.util.List<String> gebindeOptionen = resolveGebindeOptionenForHaltbarkeit(selectedHaltbarkeit);
		
		// Lade Produktionspositionen in Gebinde-Zeilen (verwendet gecachte Daten)
		if (prodId > 0) {
			// Positions of the existing production replace the target-value defaults.
			try {
				// After the worker has run the cached list is never null, so the query runs only
				// for direct calls.
				java.util.List<Map<String, Object>> positions = (cachedProduktionspositionen != null) ? cachedProduktionspositionen : produktionspositionService.ladePositionenMitGebindeNamen(prodId);

				// Wenn keine Haltbarkeit gecacht ist, die ausgewählte übernehmen
				String lokaleHaltbarkeit = cachedHaltbarkeit;
				// Adopts the selected haltbarkeit as the cache value so that later rows use the
				// same options.
				if (lokaleHaltbarkeit == null || lokaleHaltbarkeit.trim().isEmpty()) {
					lokaleHaltbarkeit = selectedHaltbarkeit;
					cachedHaltbarkeit = lokaleHaltbarkeit;
				}
				if (lokaleHaltbarkeit != null && !lokaleHaltbarkeit.trim().isEmpty()) {
					gebindeOptionen = resolveGebindeOptionenForHaltbarkeit(lokaleHaltbarkeit);
				}
				
				// Each stored position becomes one grid row, in the list's order.
				for (Map<String, Object> position : positions) {
					String gebinde = (String) position.get("gebindeName");
					Object gebindeIdObj = position.get("gebindeId");
					Object mengeObj = position.get("menge");
					Object kartonObj = position.get("karton");
					
					// Positions without a container name are skipped.
					if (gebinde != null) {
						// Verwende die zentrale Methode zum Hinzufügen einer Zeile
						ProduktionGebindeFormRow ui = gebindeGrid.addZeile(gebindeOptionen, false);
						// A null row means the grid accepts no more rows; the remaining positions
						// are not shown.
						if (ui == null) {
							break; // Maximale Anzahl erreicht
						}
						
						// Setze das Gebinde-Feld für korrekte Validierung
						ui.gebinde = gebinde;
						
						// Setze Gebinde-Auswahl (inkl. Sonstiges mit tatsächlicher Bezeichnung)
						if (gebinde.startsWith("Sonstiges: ")) {
							// A stored "Sonstiges: …" entry is selected when the combo already has
							// it and added otherwise; isProgrammaticChange is true only while the
							// selection is made.
							boolean found = false;
							for (int j = 0; j < ui.gebindeCombo.getItemCount(); j++) {
								Object it = ui.gebindeCombo.getItemAt(j);
								if (gebinde.equals(it)) {
									ui.gebindeCombo.putClientProperty("isProgrammaticChange", true);
									ui.gebindeCombo.setSelectedIndex(j);
									ui.gebindeCombo.putClientProperty("isProgrammaticChange", false);
									found = true;
									break;
								}
							}
							if (!found) {
								ui.gebindeCombo.addItem(gebinde);
								ui.gebindeCombo.putClientProperty("isProgrammaticChange", true);
								ui.gebindeCombo.setSelectedItem(gebinde);
								ui.gebindeCombo.putClientProperty("isProgrammaticChange", false);
							}
							// Removes the generic Sonstiges item once a concrete one is present in
							// the row.
							ui.entferneStandardSonstiges();
						} else {
							// Standard containers are selected without setting the programmatic
							// flag.
							ui.gebindeCombo.setSelectedItem(gebinde);
						}
						
						// Setze die Gebinde-ID im Client-Property für schnellen Zugriff
						if (gebinde != null && gebinde.startsWith("Sonstiges: ") && gebindeIdObj instanceof Integer) {
							// The stored ID is kept under a per-name key and under a general key
							// for the Sonstiges edit action.
							ui.gebindeCombo.putClientProperty("gebindeId_" + gebinde, gebindeIdObj);
							ui.gebindeCombo.putClientProperty("sonstigesGebindeId", gebindeIdObj);
						}
						
						// Stored amounts are shown as their String.valueOf text.
						if (mengeObj != null) {
							ui.istMengeField.setText(String.valueOf(mengeObj));
						}
						if (kartonObj != null) {
							ui.kartonIstField.setText(String.valueOf(kartonObj));
						}
						
						// Karton-Feld je nach Verpackungseinheit des Gebindes freischalten
						if (gebinde != null && !"Bitte Auswählen".equals(gebinde)) {
							// The carton field is enabled only for containers with a packaging
							// unit.
							applyKartonFeldStatus(ui, gebinde);
						}
						
						// Refills the target columns for the container just selected.
						ladeSollMengeFuerGebinde(ui);
						// Updates whether the row's edit button applies to the selected container.
						ProduktionSonstigesGebindeUi.aktualisiereBearbeitenButton(ui.gebindeCombo, ui.editGebindeButton);
					}
				}
				
				// Falls keine Positionen geladen wurden, versuche Soll-Daten zu laden
				if (gebindeRows.isEmpty()) {
					// The production exists but produced no rows, so the order's target values are
					// shown instead.
					ladeSollDaten(lokaleHaltbarkeit != null ? lokaleHaltbarkeit : selectedHaltbarkeit);
				}
				
				// Pads the grid up to the grid's own minimum number of rows.
				gebindeGrid.ensureMindestZeilen(gebindeOptionen);
				// Marks the positions as loaded, which selects the rebuild path at the end.
				datensatzGeladen = true;
			} catch (Exception e) {
				// Loading errors are shown and leave datensatzGeladen false, which triggers the
				// target-value fallback below.
				logger.logError("Fehler beim Laden der Produktionspositionen", e);
				JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
					"Fehler beim Laden der Produktionsdaten: " + e.getMessage());
			}
		}
		
		// Aktualisiere die Sichtbarkeit des globalen "+"-Buttons am Ende
		gebindeGrid.aktualisiereHinzufuegenSichtbar();
		
		// Wenn noch kein Datensatz geladen wurde, versuche Soll-Daten zu laden (auto-fill)
		if (!datensatzGeladen) {
			// No stored positions were used: rows are filled from the order's target values, and
			// ladeSollDaten rebuilds the grid itself.
			ladeSollDaten(selectedHaltbarkeit);
			gebindeGrid.ensureMindestZeilen(gebindeOptionen);
			return;
		}
		// Only this path rebuilds the layout here, after the stored rows were added.
		gebindeGrid.ensureMindestZeilen(gebindeOptionen);
		// Layout aktualisieren, damit neue Zeilen sichtbar werden (nur wenn Datensatz geladen wurde)
		gebindeGrid.rebuild();
	}

	/**
	 * Three cases: a value matching cachedHaltbarkeit after trimming returns the preloaded list;
	 * any other non-blank value goes through the memo; null or blank gives a one-item list holding
	 * only the placeholder.
	 */
	private java.util.List<String> resolveGebindeOptionenForHaltbarkeit(String haltbarkeit) {
		// Nutze vorgeladene Optionen, wenn verfügbar
		if (haltbarkeit != null && !haltbarkeit.trim().isEmpty() &&
			preloadedGebindeOptionen != null && haltbarkeit.trim().equals(cachedHaltbarkeit != null ? cachedHaltbarkeit.trim() : "")) {
			return preloadedGebindeOptionen;
		}

		if (haltbarkeit != null && !haltbarkeit.trim().isEmpty()) {
			return ermittleGebindeOptionenCached(haltbarkeit);
		}
		return java.util.Collections.singletonList("Bitte Auswählen");
	}

	/**
	 * When the check fails, the carton field is disabled rather than left open.
	 */
	private void applyKartonFeldStatus(ProduktionGebindeFormRow row, String gebinde) {
		try {
			boolean kartonMoeglich = core.ProductConfigurationManager.getInstance().hatVerpackungseinheit(gebinde);
			row.kartonIstField.setEnabled(kartonMoeglich);
			row.kartonIstField.setBackground(
				kartonMoeglich ? ProduktionErfassenVorlage.SURFACE : ProduktionErfassenVorlage.disabledInputBackground()
			);
		} catch (Exception ex) {
			logger.logError("Fehler beim Prüfen der Karton-Möglichkeit für Gebinde: " + gebinde, ex);
			row.kartonIstField.setEnabled(false);
			row.kartonIstField.setBackground(ProduktionErfassenVorlage.disabledInputBackground());
		}
	}

	/** Befüllt den {@code ProductConfigurationManager}-Cache mit der Verpackungseinheit aller Gebinde aus den Sollpositionen. */
	private void preloadVerpackungseinheitForSollGebinde() {
		// Only containers that appear in the order's target positions and have a known name are
		// preloaded.
		for (Integer gebindeId : cachedSollPositionByGebindeId.keySet()) {
			String gebindeName = cachedGebindeIdToName.get(gebindeId);
			if (gebindeName == null || gebindeName.isBlank()) {
				continue;
			}
			try {
				// The result is discarded; the call is made only for its caching effect, and
				// failures are logged at debug level.
				core.ProductConfigurationManager.getInstance().hatVerpackungseinheit(gebindeName);
			} catch (Exception e) {
				logger.logDebug("Verpackungseinheit-Vorladen für " + gebindeName + ": " + e.getMessage());
			}
		}
	}

	/** Lädt die Stammzeilen zur Vorbefüllung der Produktionskonten im Hintergrund (nicht im EDT). */
	private void preloadProduktionskontenStammdaten() {
		// Without the account UI or without an order there is nothing to preselect.
		if (!produktionskontenUiAktiv || cachedAuftrag == null) {
			return;
		}
		try {
			// The raw material ID comes from the order, with a lookup by name as fallback.
			Integer rohstoffId = ermittleEffektiveArtIdAusAuftrag();
			if (rohstoffId != null && rohstoffId > 0) {
				preloadedArtForKonten = rohstoffService.findById(rohstoffId);
			}
			// Uses the cached haltbarkeit, falling back to the order's Verarbeitung value.
			String haltb = cachedHaltbarkeit;
			if (haltb == null || haltb.isBlank()) {
				haltb = cachedAuftrag.getVerarbeitung();
			}
			if (haltb != null && !haltb.isBlank()) {
				preloadedHaltForKonten = verarbeitungService.findByBezeichnung(haltb.trim());
			}
			// Filtration is looked up by its trimmed name; errors leave the preloaded rows null,
			// and the EDT then queries itself.
			String verb = cachedAuftrag.getFiltration();
			if (verb != null && !verb.isBlank()) {
				preloadedVerbForKonten = filtrationService.findByBezeichnung(verb.trim());
			}
		} catch (Exception e) {
			logger.logWarning("ProduktionDialog: Vorladen Produktionskonten: " + e.getMessage());
		}
	}

	/**
	 * Prüft Pflichtwerte vor dem Speichern bzw. vor persistenter Vorab-Produktion (Konten, Datum, vollständige Gebinde-Zeilen).
	 *
	 * @return {@code true}, wenn gespeichert werden darf; {@code false} nach Anzeige des Fehlerdialogs
	 */
	private boolean validiereProduktionsformularFuerVorab() {
		// With the account UI on, all three accounts are required before saving or before a
		// provisional creation.
		if (comboRohstoffKategorie != null) {
			Integer rohIst = ProduktionskontoAuswahl.getGewaehlteId(comboRohstoffKategorie);
			Integer verIst = ProduktionskontoAuswahl.getGewaehlteId(comboVerarbeitungKategorie);
			Integer filIst = ProduktionskontoAuswahl.getGewaehlteId(comboFiltrationKategorie);
			if (rohIst == null || verIst == null || filIst == null) {
				JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
						"Bitte wählen Sie für die Produktion alle drei Produktionskonten aus:\n"
								+ "Rohstoff, Verarbeitung und Filtration.\n\n"
								+ "Ohne diese Angaben kann nicht gespeichert werden.",
						"Pflichtfelder",
						JOptionPane.WARNING_MESSAGE);
				return false;
			}
		}
		
		// Validierung: Produktionsdatum darf nicht in der Zukunft liegen
		java.util.Date produktionsdatumUtilDate = (java.util.Date) produktionsdatumSpinner.getValue();
		// A null date skips the check; the save path then uses the current time.
		if (produktionsdatumUtilDate != null) {
			// Compares calendar days in the system time zone, so a later time on today's date
			// still passes; only a day after today is rejected.
			java.time.LocalDate prodDate = produktionsdatumUtilDate.toInstant().atZone(java.time.ZoneId.systemDefault()).toLocalDate();
			java.time.LocalDate heute = java.time.LocalDate.now();
			if (prodDate.isAfter(heute)) {
				JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
					"Das Produktionsdatum darf nicht in der Zukunft liegen.\n\n"
						+ "Gewähltes Datum: " + java.time.format.DateTimeFormatter.ofPattern("dd.MM.yyyy").format(prodDate) + "\n"
						+ "Heutiges Datum: " + java.time.format.DateTimeFormatter.ofPattern("dd.MM.yyyy").format(heute) + "\n\n"
						+ "Bitte wählen Sie ein gültiges Produktionsdatum.",
					"Ungültiges Produktionsdatum",
					JOptionPane.ERROR_MESSAGE);
				return false;
			}
		}
		
		// Every non-empty row must name a real container; the first failing row stops the check
		// with a warning.
		for (ProduktionGebindeFormRow row : gebindeRows) {
			if (row.istLeer()) {
				continue;
			}
			String gebinde = (String) row.gebindeCombo.getSelectedItem();
			if (gebinde == null || "Bitte Auswählen".equals(gebinde)) {
				JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
					"Bitte wählen Sie für alle Zeilen mit Eingaben ein gültiges Gebinde aus.\n"
						+ "Zeilen mit 'Bitte Auswählen' und ausgefüllten Mengenfeldern sind ungültig.",
					"Ungültige Eingabe",
					JOptionPane.WARNING_MESSAGE);
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Vor dem Speichern: Rückfrage, wenn in einer Zeile der Karton größer als die Menge ist.
	 */
	private boolean bestaetigeSpeichernBeiVerpackungUeberMenge() {
		// Looks for the first non-empty row whose carton value exceeds its amount; one such row is
		// enough.
		boolean konflikt = false;
		for (ProduktionGebindeFormRow row : gebindeRows) {
			if (row.istLeer()) {
				continue;
			}
			String gebinde = (String) row.gebindeCombo.getSelectedItem();
			if (gebinde == null || "Bitte Auswählen".equals(gebinde)) {
				continue;
			}
			// The enabled state of the carton field is passed along with the two texts.
			if (UIUtils.istVerpackungIstGroesserAlsMengeIst(row.istMengeField.getText(),
					row.kartonIstField.getText(), row.kartonIstField.isEnabled())) {
				konflikt = true;
				break;
			}
		}
		// The helper receives whether a conflict was found and returns whether the save may go on.
		return UIUtils.bestaetigeSpeichernWennVerpackungGroesserAlsMenge(this, konflikt);
	}
	
	/** Führt den Abschließen-Callback aus, falls gesetzt. */
	private void fuehreAbschliessenCallbackAus() {
		// No callback set means finishing has no follow-up action.
		if (onAbschliessenCallback != null) {
			onAbschliessenCallback.run();
		}
	}
	
	/**
	 * Abschluss-Klick: Pflichtfelder, Unvollständig-Prüfung, optional mit Etikettendruck,
	 * danach {@code speichereDaten(true, …, onAbschliessenCallback)}.
	 */
	private void handhabeAbschliessenKlick() {
		// Grid check before the print and block checks; speichereDaten repeats this check because
		// abschliessen is true there.
		if (!gebindeGrid.validiereFuerBeenden(this)) {
			return;
		}
			// The helper receives whether the print module is active, the Sonstiges block check
			// and a callback that saves with finishing on and the user's print choice.
			gui.util.ProduktionLabelPrintAbschluss.handhabeAbschliessenKlick(this,
				gui.util.ProduktionLabelPrintAbschluss.istModulAktiv(lizenzManager), auftragId,
				this::istAbschlussWegenSonstigesGebindeBlockiert, drucke -> {
				speichereDaten(true, drucke, this::fuehreAbschliessenCallbackAus);
				return Boolean.TRUE;
			});
	}

	/** Druckt das Produktionsetikett nach erfolgreichem Abschluss. */
	private void druckeProduktionsetikettNachErfolg() {
		// Reads the date from the spinner and uses the services to build the label for the order.
		gui.util.ProduktionLabelPrintAbschluss.druckeProduktionsetikett(this, auftragId, produktionsdatumSpinner,
				auftragService, kundeService, produktionService, chargeService);
	}
	
	/** {@code onErfolg} wird nach erfolgreichem Speichern ausgeführt. */
	private void speichereDaten(
			boolean abschliessen,
			boolean druckeProduktionsetikettBeiAbschliessen,
			Runnable onErfolg) {
		// Checks run in this order, and any failing one ends the call without saving: grid
		// completeness and the Sonstiges block (only when finishing), required fields and date,
		// then the carton confirmation.
		if (abschliessen && !gebindeGrid.validiereFuerBeenden(this)) {
			return;
		}
		if (abschliessen && istAbschlussWegenSonstigesGebindeBlockiert()) {
			return;
		}
		if (!validiereProduktionsformularFuerVorab()) {
			return;
		}
		if (!bestaetigeSpeichernBeiVerpackungUeberMenge()) {
			return;
		}
		
		// The spinner value is converted to a SQL date to drop the time part.
		java.util.Date produktionsdatumUtilDate = (java.util.Date) produktionsdatumSpinner.getValue();
		Date produktionsdatumValue = null;
		if (produktionsdatumUtilDate != null) {
			produktionsdatumValue = new Date(produktionsdatumUtilDate.getTime());
		}
		
		// Snapshot taken before the asynchronous save; a change later in this dialog does not
		// affect this save.
		boolean istUpdate = datensatzExistiert;
		
		// Erstelle ProduktionDTO
		ProduktionDTO produktionDTO = new ProduktionDTO();
		produktionDTO.setAuftragId(auftragId);
		// Bei Update: bestehende ProdId übernehmen
		if (istUpdate && cachedNeuesteProduktion != null && cachedNeuesteProduktion.getProdId() > 0) {
			// An update without a cached positive ID leaves the ID unset on the DTO.
			produktionDTO.setProdId(cachedNeuesteProduktion.getProdId());
		}
		// An existing record takes the spinner value as it is; a new record gets the chosen day
		// with the current time of day, e.g. day D at 14:05 saving gives D 14:05.
		if (produktionsdatumValue != null) {
			if (istUpdate) {
				// Bei bestehendem Datensatz: Datum aus dem Spinner übernehmen
				produktionDTO.setProduktionsdatum(new java.sql.Timestamp(produktionsdatumValue.getTime()));
			} else {
				// Bei neuem Datensatz: gewähltes Datum mit aktueller Uhrzeit
				java.time.LocalDate localDate = produktionsdatumValue.toLocalDate();
				java.time.LocalDateTime localDateTime = localDate.atTime(java.time.LocalTime.now());
				produktionDTO.setProduktionsdatum(java.sql.Timestamp.valueOf(localDateTime));
			}
		} else {
			// Wenn kein Produktionsdatum gesetzt ist, verwende aktuelles Datum/Zeit
			produktionDTO.setProduktionsdatum(new java.sql.Timestamp(System.currentTimeMillis()));
		}
		// Status: BEENDET beim Abschließen, BEGONNEN für Zwischenstand
		String produktionsStatus = abschliessen ? AuftragStatus.BEENDET.dbValue() : AuftragStatus.BEGONNEN.dbValue();
		// The production status is BEENDET when finishing and BEGONNEN for an intermediate save.
		produktionDTO.setStatus(produktionsStatus);
		// Keeps the stored type when there is one, otherwise derives it from the customer.
		produktionDTO.setProduktionstyp(ermittleProduktionstyp());
		String bemerkung = produktionBemerkungArea.getText().trim();
		// A blank remark is stored as null.
		produktionDTO.setBemerkung(bemerkung.isEmpty() ? null : bemerkung);
		try {
			// istUpdate as the keep flag: without combos an update keeps the stored account IDs
			// and a new record clears them.
			uebernehmeProduktionskontoIdsInDto(produktionDTO, istUpdate);
		} catch (SQLException e) {
			logger.logError("Datenbankfehler beim Lesen der Produktionskonten", e);
			showDatabaseError("Produktionskonten", e);
			return;
		}
		
		// Sammle Produktionspositionen aus Grid
		java.util.List<Map<String, Object>> positions = bauePersistierbareProduktionspositionenFuerSpeichern();
		
		// The order status moves together with the production status.
		String auftragStatus = abschliessen ? AuftragStatus.BEENDET.dbValue() : AuftragStatus.BEGONNEN.dbValue();
		
		final ProduktionDialog self = this;
		final boolean abschliessenFinal = abschliessen;
		final boolean druckeEtikettFinal = druckeProduktionsetikettBeiAbschliessen;
		final Runnable onErfolgFinal = onErfolg;

		// The save step writes the result here and the traceability step reads prodId and
		// neuErstellt from it, so it relies on the save step having run first.
		final service.ProduktionService.SpeicherErgebnis[] ergebnisHolder = new service.ProduktionService.SpeicherErgebnis[1];

		// Arguments: title and thread name by mode, the guard, the save task, the traceability
		// step, a flag that is true when finishing or printing, the print step only when finishing
		// and printing, then the success and error handlers; false means a save is already
		// running.
		if (!gui.util.ProduktionSpeichernLoadingSupport.starteMitTraceabilityPhase(
				gui.util.ProduktionSpeichernLoadingSupport.ladeTitel(abschliessenFinal, "Produktion"),
				gui.util.ProduktionSpeichernLoadingSupport.threadName("ProduktionDialog", abschliessenFinal),
				speicherSchutz,
				() -> ergebnisHolder[0] = produktionService.speichereProduktionMitPositionenUndAuftrag(
						produktionDTO, positions, auftragStatus, istUpdate),
				() -> fuehreTraceabilityNachSpeichern(ergebnisHolder[0].getProdId(), ergebnisHolder[0].isNeuErstellt()),
				abschliessenFinal || druckeEtikettFinal,
				null,
				abschliessenFinal && druckeEtikettFinal ? this::druckeProduktionsetikettNachErfolg : null,
				() -> {
					// The learning prompt runs while the dialog is still showing; clearing
					// vorabAngelegteProdId before dispose() keeps dispose from rolling back the
					// production that was just saved.
					merkeIstKategorieLernenNachErfolgreichemSpeichern();
					vorabAngelegteProdId = 0L;
					auftragsstatusVorVorabAnlage = null;
					self.setVisible(false);
					self.dispose();
					
					// The save callback is queued on the EDT with its own error logging; onErfolg,
					// the finish callback, runs directly afterwards.
					if (onSpeichernCallback != null) {
						SwingUtilities.invokeLater(() -> {
							try { onSpeichernCallback.run(); } catch (Exception ex) { logger.logError("Fehler beim Ausführen des Speichern-Callbacks", ex); }
						});
					}
					
					if (onErfolgFinal != null) {
						onErfolgFinal.run();
					}
				},
				t -> {
					// An IllegalStateException shows its own message; SQL errors get the database
					// dialog; number format errors a fixed input hint; anything else is logged and
					// shown.
					if (t instanceof IllegalStateException ise) {
						JOptionPane.showMessageDialog(self, ise.getMessage());
					} else if (t instanceof SQLException sql) {
						logger.logError("Datenbankfehler bei Produktionsdatenspeicherung", sql);
						showDatabaseError("Produktionsdatenspeicherung", sql);
					} else if (t instanceof NumberFormatException) {
						JOptionPane.showMessageDialog(self,
								"Fehler: Ungültige Zahlen in den Eingabefeldern.\n"
										+ "Bitte stellen Sie sicher, dass alle Mengenangaben gültige Zahlen sind.",
								"Eingabefehler", JOptionPane.ERROR_MESSAGE);
					} else {
						logger.logError("Unerwarteter Fehler beim Speichern", t);
						JOptionPane.showMessageDialog(self,
								"Unerwarteter Fehler beim Speichern:\n" + t.getMessage(),
								"Fehler", JOptionPane.ERROR_MESSAGE);
					}
				})) {
			// The guard refused a second, parallel save.
			logger.logWarning("ProduktionDialog: Speichern bereits in Bearbeitung");
			return;
		}
	}

	/** Traceability-Schritte nach dem Speichern der Produktion. */
	private void fuehreTraceabilityNachSpeichern(long prodId, boolean neuErstellt) {
		// Passes the production ID, the order, whether the production is new and the auto-quantity
		// setting to the lot service.
		chargeService.nachProduktionSpeichern(prodId, auftragId, neuErstellt, gui.util.ProduktionErfassenVorlage.istAutoMengeEnabled());
	}
	
	/**
	 * Deaktiviert/sperrt alle Bearbeitungsmöglichkeiten im Dialog, wenn die Produktion geschützt ist.
	 */
	private void deaktiviereAlleBearbeitungen(JButton btnSpeichern, JButton btnAbschliessen) {
		// One tooltip for every locked control.
		String tooltip = "Produktion ist abgeschlossen - vor Änderungen geschützt";
		
		// Deaktiviere Produktionsdatum-Spinner
		if (produktionsdatumSpinner != null) {
			produktionsdatumSpinner.setEnabled(false);
		}
		
		// Deaktiviere Produktionskonten-Auswahl
		if (comboRohstoffKategorie != null) {
			comboRohstoffKategorie.setEnabled(false);
		}
		if (comboVerarbeitungKategorie != null) {
			comboVerarbeitungKategorie.setEnabled(false);
		}
		if (comboFiltrationKategorie != null) {
			comboFiltrationKategorie.setEnabled(false);
		}

		// Herkunft: Button bleibt anklickbar, öffnet aber nur die Ansicht.
		if (btnHerkunftBearbeiten != null) {
			// Stays enabled on purpose; herkunftNurAnsicht makes the click open only the overview.
			btnHerkunftBearbeiten.setEnabled(true);
			btnHerkunftBearbeiten.setText("<html><u>Herkunft anzeigen</u></html>");
			btnHerkunftBearbeiten.setToolTipText("Herkunft anzeigen (Produktion geschützt – keine Änderungen möglich)");
			herkunftNurAnsicht = true;
		}
		
		// Bemerkung nur lesbar
		if (produktionBemerkungArea != null) {
			// Not editable and disabled, so the text is shown but cannot be changed.
			produktionBemerkungArea.setEditable(false);
			produktionBemerkungArea.setEnabled(false);
			produktionBemerkungArea.setToolTipText(tooltip);
		}

		// Gebinde-Grid: alle Eingaben deaktivieren, Zeilen bleiben sichtbar.
		gebindeGrid.deaktiviereAlle(tooltip);
		
		// Speichern + Erfassung beenden sichtbar, aber deaktiviert.
		if (btnSpeichern != null) {
			// The buttons stay visible but cannot be clicked.
			btnSpeichern.setEnabled(false);
			btnSpeichern.setToolTipText(tooltip);
		}
		if (btnAbschliessen != null) {
			btnAbschliessen.setEnabled(false);
			btnAbschliessen.setToolTipText(tooltip);
		}
	}
	
	/**
	 * Lädt Soll-Mengen aus dem Auftrag als Ausgangswert für neue Produktionspositionen.
	 * 
	 * Für jede Position im Auftrag, die einem Gebinde entspricht, wird eine
	 * Produktionsposition mit den Soll-Werten angelegt.
	 * 
	 * Verwendet den Soll-Daten-Cache, um N+1-Queries zu vermeiden.
	 * 
	 * @param selectedHaltbarkeit Die Haltbarkeit des ausgewählten Rohstoffs
	 */
	private void ladeSollDaten(String selectedHaltbarkeit) {
		// Fills grid rows from the order's target positions, one row per container ID.
		try {
			ensureSollDatenCacheLoaded();
			
			// No target positions: the grid is left as it is.
			if (cachedSollPositionByGebindeId.isEmpty()) {
				return;
			}
			
			// Same haltbarkeit fallback as in the stored-positions path, also written to the
			// cache.
			String haltbarkeit = cachedHaltbarkeit;
			if (haltbarkeit == null || haltbarkeit.trim().isEmpty()) {
				haltbarkeit = selectedHaltbarkeit;
				cachedHaltbarkeit = haltbarkeit;
			}
			
			// Ermittle Gebinde-Optionen basierend auf der Haltbarkeit
			java.util.List<String> gebindeOptionen = resolveGebindeOptionenForHaltbarkeit(haltbarkeit);
			
			// Erstelle Produktionspositionen basierend auf den gecachten Soll-Daten
			for (AuftragspositionDTO position : cachedSollPositionByGebindeId.values()) {
				// Positions without a container ID add no row.
				Integer gebindeId = position.getGebindeId();
				if (gebindeId == null) {
					continue;
				}
				
				// Finde den Gebinde-Namen
				String gebindeName = cachedGebindeIdToName.get(gebindeId);
				// Container IDs with no known name add no row.
				if (gebindeName == null) {
					continue;
				}
				
				// Verwende die zentrale Methode zum Hinzufügen einer Zeile
				ProduktionGebindeFormRow ui = gebindeGrid.addZeile(gebindeOptionen, false);
				// Grid full: the remaining target positions are dropped.
				if (ui == null) {
					break; // Maximale Anzahl erreicht
				}
				
				// Setze das Gebinde-Feld direkt für korrekte Validierung
				ui.gebinde = gebindeName;
				
				// Setze Gebinde-Auswahl (inkl. Sonstiges mit tatsächlicher Bezeichnung)
				if (gebindeName.startsWith("Sonstiges: ")) {
					// Adds the concrete Sonstiges item only when the combo does not list it yet.
					boolean found = false;
					for (int j = 0; j < ui.gebindeCombo.getItemCount(); j++) {
						Object it = ui.gebindeCombo.getItemAt(j);
						if (gebindeName.equals(it)) {
							found = true;
							break;
						}
					}
					if (!found) {
						ui.gebindeCombo.addItem(gebindeName);
					}
					// Drops the generic Sonstiges item for this row.
					ui.entferneStandardSonstiges();
				}
				// Unlike the stored-positions path, every container selection here is marked as
				// programmatic.
				ui.gebindeCombo.putClientProperty("isProgrammaticChange", true);
				ui.gebindeCombo.setSelectedItem(gebindeName);
				ui.gebindeCombo.putClientProperty("isProgrammaticChange", false);
				
				// Setze die Gebinde-ID im Client-Property für schnellen Zugriff
				if (gebindeName.startsWith("Sonstiges: ")) {
					// The same two ID properties that the stored-positions path sets.
					ui.gebindeCombo.putClientProperty("gebindeId_" + gebindeName, gebindeId);
					ui.gebindeCombo.putClientProperty("sonstigesGebindeId", gebindeId);
				}
				
				// Setze Soll-Menge
				Integer sollMenge = position.getAnzGebinde();
				String anzGebindeTyp = position.getAnzGebindeTyp();
				// Example: anzGebinde 40 with type "Prozent" shows "40 Prozent", with any other
				// type "40 Stk."; no amount with type "Rest" shows "Rest"; otherwise the field
				// stays empty.
				if (sollMenge != null) {
					String einheit = anzGebindeTyp != null && "Prozent".equals(anzGebindeTyp) ? "Prozent" : "Stk.";
					ui.sollMengeField.setText(sollMenge + " " + einheit);
				} else if (anzGebindeTyp != null && "Rest".equals(anzGebindeTyp)) {
					ui.sollMengeField.setText(anzGebindeTyp);
				}

				// Setze Soll-Karton-Menge
				Integer kartonSoll = position.getAnzVerpackungseinheit();
				String anzVerpackungseinheitTyp = position.getAnzVerpackungseinheitTyp();
				if (kartonSoll != null) {
					// Carton units accept "prozent" in any letter case, while the amount column
					// above needs the exact text.
					String einheit = anzVerpackungseinheitTyp != null && ("Prozent".equals(anzVerpackungseinheitTyp) || "prozent".equalsIgnoreCase(anzVerpackungseinheitTyp)) ? "Prozent" : "Stk.";
					ui.kartonSollField.setText(kartonSoll + " " + einheit);
				} else if (anzVerpackungseinheitTyp != null && "Rest".equals(anzVerpackungseinheitTyp)) {
					ui.kartonSollField.setText(anzVerpackungseinheitTyp);
				}
				
				// Enables or disables the carton input for this container.
				applyKartonFeldStatus(ui, gebindeName);
				
				// Aktualisiere "Bearbeiten"-Button-Status für "Sonstiges"-Gebinde
				ProduktionSonstigesGebindeUi.aktualisiereBearbeitenButton(ui.gebindeCombo, ui.editGebindeButton);
			}
			
			// Layout neu aufbauen
			gebindeGrid.rebuild();
			// Padding after the rebuild; the caller pads again with its own options.
			gebindeGrid.ensureMindestZeilen(gebindeOptionen);
		} catch (java.sql.SQLException e) {
			logger.logError("Fehler beim Laden der Soll-Daten", e);
			JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
				"Fehler beim Laden der Soll-Daten: " + e.getMessage());
		} catch (Exception e) {
			logger.logError("Fehler beim Laden der Soll-Daten", e);
			JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
				"Fehler beim Laden der Soll-Daten: " + e.getMessage());
		}
	}
	
	/**
	 * Zeigt eine Fehlermeldung für Datenbankfehler an.
	 */
	private void showDatabaseError(String operation, SQLException e) {
		// Shows the message and logs the exception.
		String message = "Fehler bei " + operation + ":\n" + e.getMessage();
		JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
			message, "Datenbankfehler", JOptionPane.ERROR_MESSAGE);
		logger.logError("Datenbankfehler bei " + operation, e);
	}
	
	/**
	 * Setzt einen Callback, der nach erfolgreichem Abschließen ausgeführt wird.
	 * 
	 * @param callback Der Callback, der nach erfolgreichem Abschließen ausgeführt wird
	 */
	public void setOnAbschliessenCallback(Runnable callback) {
		// Runs through fuehreAbschliessenCallbackAus after a successful finish.
		this.onAbschliessenCallback = callback;
	}
	
	/**
	 * Setzt einen Callback, der nach erfolgreichem Speichern ausgeführt wird
	 * (nach Erstellung oder Update der Produktion).
	 * 
	 * @param callback Der Callback, der nach erfolgreichem Speichern ausgeführt wird
	 */
	public void setOnSpeichernCallback(Runnable callback) {
		// Runs on the EDT after each successful save, before the finish callback.
		this.onSpeichernCallback = callback;
	}
	
	/**
	 * Stellt sicher, dass der Soll-Daten-Cache geladen ist.
	 * Lädt die Gebinde-Zuordnungen und alle Auftragspositionen auf einmal statt pro Zeile.
	 */
	private void ensureSollDatenCacheLoaded() throws java.sql.SQLException {
		// Loads once per dialog, so the target values reflect the order as it was at first load.
		if (sollDatenCacheInitialisiert) {
			return;
		}
		
		// Lade alle Gebinde-Namen → ID-Mappings
		cachedGebindeNameToId.clear();
		cachedGebindeIdToName.clear();
		// All containers from the configuration, each given as a map with id and bezeichnung.
		java.util.List<Map<String, Object>> alleGebinde = core.ProductConfigurationManager.getInstance().getAlleGebindeMitID();
		for (Map<String, Object> gebindeItem : alleGebinde) {
			Integer id = (Integer) gebindeItem.get("id");
			String bezeichnung = (String) gebindeItem.get("bezeichnung");
			// Entries missing an ID or a name are skipped; if a name repeats, the last ID wins in
			// the name map.
			if (id != null && bezeichnung != null) {
				cachedGebindeNameToId.put(bezeichnung, id);
				cachedGebindeIdToName.put(id, bezeichnung);
			}
		}
		
		// Lade alle Auftragspositionen in einem Batch
		AuftragspositionService auftragspositionService = new AuftragspositionService();
		// One query returns all positions of the order instead of one query per row.
		java.util.List<AuftragspositionDTO> positionen = auftragspositionService.findByAuftrag(auftragId);
		
		cachedSollPositionByGebindeId.clear();
		for (AuftragspositionDTO position : positionen) {
			Integer gebindeId = position.getGebindeId();
			// Keeps the first position per container ID, e.g. two positions for ID 7 leave only
			// the first in the cache.
			if (gebindeId != null && !cachedSollPositionByGebindeId.containsKey(gebindeId)) {
				cachedSollPositionByGebindeId.put(gebindeId, position);
			}
		}
		
		// Set last, so an exception above leaves it false and the next call loads everything
		// again.
		sollDatenCacheInitialisiert = true;
	}
	
	/**
	 * Lädt Soll-Mengen für ein bestimmtes Gebinde.
	 * Nutzt den Soll-Daten-Cache.
	 * 
	 * @param row Die Produktionsposition mit dem ausgewählten Gebinde
	 */
	private void ladeSollMengeFuerGebinde(ProduktionGebindeFormRow row) {
		// Kept outside the try so the log messages can name the container.
		String gebindeName = null;
		try {
			ensureSollDatenCacheLoaded();
			
			// Placeholder or no selection: the target fields are left unchanged.
			gebindeName = (String) row.gebindeCombo.getSelectedItem();
			if (gebindeName == null || "Bitte Auswählen".equals(gebindeName)) {
				return;
			}
			
			// Gebinde-ID aus dem Cache ermitteln
			Integer gebindeId = cachedGebindeNameToId.get(gebindeName);
			
			// Bei "Sonstiges..." Gebinden: Verwende die Standard-ID
			if (gebindeId == null && gebindeName != null && gebindeName.startsWith("Sonstiges: ")) {
				// A "Sonstiges: …" name that is not in the map falls back to the ID stored under
				// the name "Sonstiges".
				gebindeId = cachedGebindeNameToId.get("Sonstiges");
			}
			
			// Unknown container: the target fields are left unchanged.
			if (gebindeId == null) {
				return;
			}
			
			// Verwende gecachte Soll-Position
			AuftragspositionDTO position = cachedSollPositionByGebindeId.get(gebindeId);
			// Found: both target fields are set with the same unit rules as in ladeSollDaten, and
			// cleared when nothing applies; not found: both are cleared.
			if (position != null) {
				// Lade Soll-Menge
				Integer sollMenge = position.getAnzGebinde();
				String anzGebindeTyp = position.getAnzGebindeTyp();
				if (sollMenge != null) {
					String einheit = anzGebindeTyp != null && "Prozent".equals(anzGebindeTyp) ? "Prozent" : "Stk.";
					row.sollMengeField.setText(sollMenge + " " + einheit);
				} else if (anzGebindeTyp != null && "Rest".equals(anzGebindeTyp)) {
					row.sollMengeField.setText(anzGebindeTyp);
				} else {
					row.sollMengeField.setText("");
				}

				// Lade Soll-Karton-Menge
				Integer kartonSoll = position.getAnzVerpackungseinheit();
				String anzVerpackungseinheitTyp = position.getAnzVerpackungseinheitTyp();
				if (kartonSoll != null) {
					String einheit = anzVerpackungseinheitTyp != null && ("Prozent".equals(anzVerpackungseinheitTyp) || "prozent".equalsIgnoreCase(anzVerpackungseinheitTyp)) ? "Prozent" : "Stk.";
					row.kartonSollField.setText(kartonSoll + " " + einheit);
				} else if (anzVerpackungseinheitTyp != null && "Rest".equals(anzVerpackungseinheitTyp)) {
					row.kartonSollField.setText(anzVerpackungseinheitTyp);
				} else {
					row.kartonSollField.setText("");
				}
			} else {
				// Keine Soll-Position gefunden, setze leere Felder
				row.sollMengeField.setText("");
				row.kartonSollField.setText("");
			}
		} catch (java.sql.SQLException e) {
			logger.logError("Fehler beim Laden der Soll-Menge für Gebinde: " + (gebindeName != null ? gebindeName : "unbekannt"), e);
		} catch (Exception e) {
			logger.logError("Fehler beim Laden der Soll-Menge für Gebinde: " + (gebindeName != null ? gebindeName : "unbekannt"), e);
		}
	}

	/**
	 * Übernimmt gespeicherte Produktionskonten in die drei Dialog-Comboboxen; ungültige IDs werden ignoriert.
	 * Bleibt eine Auswahl leer, wird der hinterlegte Standard aus den Stammdaten (Rohstoff, Verarbeitung, Filtration) vorbelegt.
	 */
	private void ladeProduktionskontoCombosNachProduktion() {
		// Without combos there is nothing to preselect.
		if (comboRohstoffKategorie == null) {
			return;
		}
		try {
			Integer idRoh = null;
			Integer idVer = null;
			Integer idFil = null;
			// Stored account IDs are used only for an existing production; nullIfUngueltig turns
			// IDs that are not usable into null.
			if (datensatzExistiert && cachedNeuesteProduktion != null && cachedNeuesteProduktion.getProdId() > 0) {
				idRoh = ProduktionskontoAuswahl.nullIfUngueltig(cachedNeuesteProduktion.getArtKategorieId());
				idVer = ProduktionskontoAuswahl.nullIfUngueltig(cachedNeuesteProduktion.getVerarbeitungKategorieId());
				idFil = ProduktionskontoAuswahl.nullIfUngueltig(cachedNeuesteProduktion.getFiltrationKategorieId());
			}
			// Applies the stored IDs first; the default steps below only fill combos that are
			// still empty.
			ProduktionskontoAuswahl.waehle(comboRohstoffKategorie, idRoh, null, kategorieService);
			ProduktionskontoAuswahl.waehle(comboVerarbeitungKategorie, idVer, null, kategorieService);
			ProduktionskontoAuswahl.waehle(comboFiltrationKategorie, idFil, null, kategorieService);

			// Nur wenn noch nichts gewählt ist (nutzt vorgeladene Stammdaten im Normalfall).
			Integer rohstoffId = ermittleEffektiveArtIdAusAuftrag();
			// Default for the raw material account: the master row's default category, read from
			// the preloaded row or queried when none was preloaded.
			if (ProduktionskontoAuswahl.getGewaehlteId(comboRohstoffKategorie) == null && rohstoffId != null && rohstoffId > 0) {
				dto.RohstoffDTO artRow = preloadedArtForKonten != null ? preloadedArtForKonten
						: rohstoffService.findById(rohstoffId);
				if (artRow != null) {
					Integer prodRoh = ProduktionskontoAuswahl.nullIfUngueltig(artRow.getProdIstRohstoffKategorieId());
					if (prodRoh != null) {
						ProduktionskontoAuswahl.waehle(comboRohstoffKategorie, prodRoh, null, kategorieService);
					}
				}
			}
			// Processing and filtration defaults need the order, because their master rows are
			// looked up by the order's names.
			if (cachedAuftrag != null) {
				String haltbLern = cachedHaltbarkeit;
				if (haltbLern == null || haltbLern.isBlank()) {
					haltbLern = cachedAuftrag.getVerarbeitung();
				}
				if (haltbLern != null) {
					haltbLern = haltbLern.trim();
				}
				// Processing default, used only when the combo is still empty and a name is known.
				if (ProduktionskontoAuswahl.getGewaehlteId(comboVerarbeitungKategorie) == null && haltbLern != null && !haltbLern.isEmpty()) {
					dto.VerarbeitungDTO hRow = preloadedHaltForKonten != null ? preloadedHaltForKonten
							: verarbeitungService.findByBezeichnung(haltbLern);
					if (hRow != null) {
						Integer prodV = ProduktionskontoAuswahl.nullIfUngueltig(hRow.getProdIstVerarbeitungKategorieId());
						if (prodV != null) {
							ProduktionskontoAuswahl.waehle(comboVerarbeitungKategorie, prodV, null, kategorieService);
						}
					}
				}
				String verb = cachedAuftrag.getFiltration();
				if (verb != null) {
					verb = verb.trim();
				}
				// Filtration default under the same conditions.
				if (ProduktionskontoAuswahl.getGewaehlteId(comboFiltrationKategorie) == null && verb != null && !verb.isEmpty()) {
					dto.FiltrationDTO vRow = preloadedVerbForKonten != null ? preloadedVerbForKonten
							: filtrationService.findByBezeichnung(verb);
					if (vRow != null) {
						Integer prodF = ProduktionskontoAuswahl.nullIfUngueltig(vRow.getProdIstFiltrationKategorieId());
						if (prodF != null) {
							ProduktionskontoAuswahl.waehle(comboFiltrationKategorie, prodF, null, kategorieService);
						}
					}
				}
			}
		} catch (Exception e) {
			// Any failure leaves the current selections and is only logged.
			logger.logWarning("ProduktionDialog: Produktionskonten konnten nicht vorbefüllt werden: " + e.getMessage());
		}
	}

	/**
	 * Ermittelt {@code Produktion.Produktionstyp} aus vorhandenem Datensatz oder aus dem zugehörigen Kunden.
	 *
	 * @return vorhandener Typ, sonst {@code "Eigenproduktion"} für Kunde-ID&nbsp;1, sonst {@code "Lohn"}
	 */
	private String ermittleProduktionstyp() {
		// A non-blank stored type wins, trimmed.
		if (cachedNeuesteProduktion != null) {
			String bestehend = cachedNeuesteProduktion.getProduktionstyp();
			if (bestehend != null && !bestehend.trim().isEmpty()) {
				return bestehend.trim();
			}
		}
		// -1 stays when no order can be read, which leads to "Lohn".
		int kndId = -1;
		if (cachedAuftrag != null) {
			kndId = cachedAuftrag.getKndId();
		} else {
			try {
				dto.AuftragDTO auftrag = auftragService.findById(auftragId);
				if (auftrag != null) {
					kndId = auftrag.getKndId();
				}
			} catch (SQLException e) {
				logger.logWarning("ProduktionDialog: Kunde für Produktionstyp: " + e.getMessage());
			}
		}
		// Only customer ID 1 gives "Eigenproduktion"; every other ID gives "Lohn".
		if (kndId == 1) {
			return "Eigenproduktion";
		}
		return "Lohn";
	}

	/**
	 * Nach erfolgreichem Speichern: optional Rohstoff, Verarbeitung oder Filtration als Produktions-Standard merken.
	 * <p>
	 * Fragt nur nach, wenn die aktuelle Kontenwahl die Stammzuordnungen noch nicht vollständig abdeckt (nicht bei jedem Speichern).
	 */
	private void merkeIstKategorieLernenNachErfolgreichemSpeichern() {
		try {
			// No account UI or no order: nothing to learn.
			if (!produktionskontenUiAktiv || comboRohstoffKategorie == null) {
				return;
			}
			if (cachedAuftrag == null) {
				return;
			}
			Integer rohstoffId = ermittleEffektiveArtIdAusAuftrag();
			Integer roh = ProduktionskontoAuswahl.getGewaehlteId(comboRohstoffKategorie);
			Integer ver = ProduktionskontoAuswahl.getGewaehlteId(comboVerarbeitungKategorie);
			Integer fil = ProduktionskontoAuswahl.getGewaehlteId(comboFiltrationKategorie);

			String haltbRaw = cachedHaltbarkeit != null ? cachedHaltbarkeit.trim() : "";
			if (haltbRaw.isEmpty() && cachedAuftrag.getVerarbeitung() != null) {
				haltbRaw = cachedAuftrag.getVerarbeitung().trim();
			}
			String verbRaw = cachedAuftrag.getFiltration() != null ? cachedAuftrag.getFiltration().trim() : "";

			// An area is a candidate only if an account is chosen, and for processing and
			// filtration only if the order names one.
			boolean kandidatR = roh != null;
			boolean kandidatV = ver != null && !haltbRaw.isEmpty();
			boolean kandidatF = fil != null && !verbRaw.isEmpty();
			if (!kandidatR && !kandidatV && !kandidatF) {
				return;
			}

			// Master rows are queried again here instead of using the preloaded ones.
			dto.RohstoffDTO artRow = (rohstoffId != null && rohstoffId > 0)
					? rohstoffService.findById(rohstoffId) : null;
			dto.VerarbeitungDTO haltRow = !haltbRaw.isEmpty()
					? verarbeitungService.findByBezeichnung(haltbRaw) : null;
			dto.FiltrationDTO verbRow = !verbRaw.isEmpty()
					? filtrationService.findByBezeichnung(verbRaw) : null;

			// Offers an area only when its master row exists and has no default category yet, so
			// the prompt does not appear on every save.
			boolean rohstoffSchonGedeckt = artRow != null && artRow.getProdIstRohstoffKategorieId() != null;
			boolean offerRohstoff = kandidatR && artRow != null && !rohstoffSchonGedeckt;
			boolean offerVerarbeitung = kandidatV && haltRow != null && haltRow.getProdIstVerarbeitungKategorieId() == null;
			boolean offerFiltration = kandidatF && verbRow != null && verbRow.getProdIstFiltrationKategorieId() == null;
			if (!offerRohstoff && !offerVerarbeitung && !offerFiltration) {
				return;
			}

			String artName = cachedAuftrag.getRohstoff();
			String rohstoffKontoLabel = ProduktionskontoAuswahl.getGewaehlteLabel(comboRohstoffKategorie);
			String verarbeitungKontoLabel = ProduktionskontoAuswahl.getGewaehlteLabel(comboVerarbeitungKategorie);
			String filtrationKontoLabel = ProduktionskontoAuswahl.getGewaehlteLabel(comboFiltrationKategorie);
			// The user sees each offered area with the chosen account label and picks which ones
			// to store.
			IstKategorieLernenAlsStandardBestaetigenDialog.Result r = IstKategorieLernenAlsStandardBestaetigenDialog.show(
					this, artName != null ? artName : "", verbRaw, haltbRaw,
					offerRohstoff, offerVerarbeitung, offerFiltration,
					rohstoffKontoLabel, verarbeitungKontoLabel, filtrationKontoLabel);
			// Cancelling or choosing nothing stores nothing.
			if (!r.accepted) {
				return;
			}
			if (!r.rohstoff && !r.verarbeitung && !r.filtration) {
				return;
			}

			// Each confirmed area stores the chosen account as the default for that master entry.
			if (r.rohstoff && rohstoffId != null && rohstoffId > 0) {
				rohstoffService.speichereProduktionLernzuordnungArt(rohstoffId, true, roh);
			}
			if (r.verarbeitung) {
				verarbeitungService.speichereProduktionLernVerarbeitung(haltbRaw, ver);
			}
			if (r.filtration) {
				filtrationService.speichereProduktionLernFiltration(verbRaw, fil);
			}
		} catch (SQLException e) {
			logger.logWarning("ProduktionDialog: Produktionsstandard konnte nicht gespeichert werden: " + e.getMessage());
		} catch (IllegalArgumentException e) {
			logger.logWarning("ProduktionDialog: Produktionsstandard: " + e.getMessage());
		}
	}

	/**
	 * Ermittelt die effektive Rohstoff-ID aus dem Auftrag:
	 * <ul>
	 *   <li>Zuerst: {@link AuftragDTO#getRohstoffId()},</li>
	 *   <li>Fallback: Name-Lookup in der Konfiguration.</li>
	 * </ul>
	 */
	private Integer ermittleEffektiveArtIdAusAuftrag() {
		if (cachedAuftrag == null) {
			return null;
		}
		// A positive ID on the order wins; otherwise the trimmed name is looked up in the
		// configuration.
		Integer id = cachedAuftrag.getRohstoffId();
		if (id != null && id > 0) {
			return id;
		}
		String name = cachedAuftrag.getRohstoff();
		if (name != null && !name.isBlank()) {
			return core.ProductConfigurationManager.getInstance().findProduktArtIdByName(name.trim());
		}
		return null;
	}

	/**
	 * Makes a charge for an existing production, and a lot number if none exists yet; it returns
	 * null after telling the user why.
	 */
	private String erzeugeChargeFallsMoeglichFuerProdId(long prodId) {
		// With automatic charge creation off, nothing is created.
		if (!TraceabilityConfig.isChargeAutoGenerateEnabled()) {
			JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
				"Für diese Produktion ist noch keine Charge hinterlegt und die automatische Charge-Erzeugung ist deaktiviert.\n\n"
					+ "Bitte aktivieren Sie die automatische Charge-Erzeugung in den Einstellungen "
					+ "oder speichern Sie die Produktion erneut, nachdem die Erzeugung aktiviert wurde.",
				"Keine Charge",
				JOptionPane.INFORMATION_MESSAGE);
			return null;
		}

		try {
			// The production ID is cast to int for the lot manager.
			String chargeId = core.traceability.LosManager.generateChargeIdForMainDatabase((int) prodId);
			if (chargeId != null && !chargeId.trim().isEmpty()) {
				core.traceability.LosManager.ensureCreationDateSet(chargeId);
			}
			try {
				// A lot number is made only when none exists; failure there is logged and does not
				// stop the charge.
				String existingLos = core.traceability.LosManager.getLosnummerForProduktion((int) prodId);
				if (existingLos == null || existingLos.trim().isEmpty()) {
					core.traceability.LosManager.generateLosnummerForNewProduktion((int) prodId);
				}
			} catch (Exception e) {
				logger.logWarning("ProduktionDialog: Losnummer für Prod " + prodId + ": " + e.getMessage());
			}

			// Checked after the lot step, so the lot number may exist even when the charge does
			// not.
			if (chargeId == null || chargeId.trim().isEmpty()) {
				JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
					"Die Charge konnte nicht erzeugt werden.",
					"Keine Charge",
					JOptionPane.ERROR_MESSAGE);
				return null;
			}
			return chargeId;
		} catch (Exception ex) {
			logger.logError("ProduktionDialog: Charge für Prod " + prodId, ex);
			JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
				"Charge konnte nicht erzeugt werden: " + ex.getMessage(),
				"Fehler",
				JOptionPane.ERROR_MESSAGE);
			return null;
		}
	}

	/**
	 * Entfernt eine in dieser Dialog-Instanz vor dem Speichern angelegte Produktion (Herkunft-Pfad ohne Button „Speichern“).
	 */
	private void bereinigeNurInDiesemDialogAngelegteProduktion(long prodId, String auftragsstatusZurueck) throws SQLException {
		// Removes a production only if it exists and belongs to this order, along with origins
		// that no longer have any use, then resets the order status.
		if (prodId <= 0) {
			return;
		}
		ProduktionDTO pr = produktionService.findById(prodId);
		// A missing production or one from another order is left alone.
		if (pr == null || pr.getAuftragId() != auftragId) {
			return;
		}
		// Origin IDs are collected from the charge's uses before the production is deleted.
		String chargeId = chargeService.findChargeIdByProduktion((int) prodId);
		java.util.List<Long> herkunftIds = new java.util.ArrayList<>();
		if (chargeId != null && !chargeId.trim().isEmpty()) {
			service.EinsatzService einsatzService = new service.EinsatzService();
			for (dto.EinsatzDTO e : einsatzService.findByCharge(chargeId.trim())) {
				Integer hid = e.getHerkunftId();
				if (hid != null && hid > 0) {
					herkunftIds.add(hid.longValue());
				}
			}
		}
		// Deletes the production for good, before the origin cleanup.
		produktionService.loescheProduktionEndgueltig(prodId);
		repo.HerkunftRepo herkunftRepo = new repo.HerkunftRepo();
		for (Long hid : herkunftIds) {
			// Each origin runs in its own transaction and is removed only when no use refers to it
			// any more.
			core.DBManager.inTransaction(conn -> {
				herkunftRepo.loescheHerkunftWennKeinEinsatzMehr(conn, hid);
				return null;
			});
		}
		// A missing saved status falls back to "offen".
		String st = auftragsstatusZurueck;
		if (st == null || st.isBlank()) {
			st = "offen";
		}
		auftragService.aktualisiereStatus(auftragId, st);
		// The main order ID comes from the cache or from the service; a failure there is logged
		// and then skipped.
		Long haId = (cachedAuftrag != null) ? cachedAuftrag.getHauptauftragId() : null;
		if (haId == null || haId <= 0) {
			try {
				haId = auftragService.getHauptauftragId(auftragId);
			} catch (Exception ex) {
				logger.logWarning("ProduktionDialog Rollback: Hauptauftrag_ID: " + ex.getMessage());
			}
		}
		if (haId != null && haId > 0) {
			// The main order status is corrected after the order's own status has changed.
			hauptauftragService.korrigiereStatus(haId);
		}
		logger.logInfo("ProduktionDialog: Vorab-Produktion " + prodId + " zurückgenommen (Herkunft-Pfad ohne Speichern).");
	}

	/**
	 * Schließt den Dialog. Falls über den Herkunft-Pfad eine Produktion vorab ohne Speichern
	 * angelegt wurde, wird diese bereinigt.
	 */
	@Override
	public void dispose() {
		// A provisional production created by the origin path and never saved is removed here; a
		// failed rollback is logged and closing continues.
		if (vorabAngelegteProdId > 0) {
			try {
				bereinigeNurInDiesemDialogAngelegteProduktion(vorabAngelegteProdId, auftragsstatusVorVorabAnlage);
			} catch (SQLException e) {
				logger.logError("ProduktionDialog: Rollback der Vorab-Produktion fehlgeschlagen: " + e.getMessage(), e);
			}
			// Cleared so that a second dispose() does not repeat the rollback.
			vorabAngelegteProdId = 0L;
			auftragsstatusVorVorabAnlage = null;
		}
		// The window is always released, whether or not a rollback ran.
		super.dispose();
	}

	/**
	 * Ohne bestehende Produktion: legt eine {@code Produktion} an, speichert die Positionen und erzeugt die Charge
	 * (nur wenn Auto-Erzeugung an); danach wird der Auftrag auf „begonnen“ gesetzt.
	 * Schlägt die Charge fehl, wird die gerade angelegte Produktion wieder bereinigt.
	 *
	 * @return Chargen-ID, oder {@code null} bei Fehler / deaktivierter Automatik
	 */
	private String speichereVorabProduktionUndErmittleCharge() throws SQLException {
		// A production already exists: only a charge is ensured for it, and nothing is marked as
		// provisional.
		if (produktionService.existiertFuerAuftrag(auftragId)) {
			long pid = produktionService.findProdIdByAuftrag(auftragId);
			if (pid > 0) {
				return erzeugeChargeFallsMoeglichFuerProdId(pid);
			}
		}

		// The order status is saved before the creation so that a rollback can restore it, with
		// "offen" as the default.
		dto.AuftragDTO aufVor = auftragService.findById(auftragId);
		auftragsstatusVorVorabAnlage = (aufVor != null && aufVor.getStatus() != null && !aufVor.getStatus().isBlank())
				? aufVor.getStatus() : "offen";

		java.util.Date produktionsdatumUtilDate = (java.util.Date) produktionsdatumSpinner.getValue();
		Date produktionsdatumValue = null;
		if (produktionsdatumUtilDate != null) {
			produktionsdatumValue = new Date(produktionsdatumUtilDate.getTime());
		}

		ProduktionDTO neueProduktion = new ProduktionDTO();
		neueProduktion.setAuftragId(auftragId);
		if (produktionsdatumValue != null) {
			java.time.LocalDate ld = produktionsdatumValue.toLocalDate();
			java.time.LocalTime lt = java.time.LocalTime.now();
			neueProduktion.setProduktionsdatum(java.sql.Timestamp.valueOf(ld.atTime(lt)));
		} else {
			neueProduktion.setProduktionsdatum(new java.sql.Timestamp(System.currentTimeMillis()));
		}
		neueProduktion.setStatus(AuftragStatus.BEGONNEN.dbValue());
		neueProduktion.setProduktionstyp(ermittleProduktionstyp());
		String bemerkung = produktionBemerkungArea.getText().trim();
		neueProduktion.setBemerkung(bemerkung.isEmpty() ? null : bemerkung);
		// false: without combos the new production gets no account IDs.
		uebernehmeProduktionskontoIdsInDto(neueProduktion, false);
		long prodId = produktionService.erstelleProduktion(neueProduktion);
		// A non-positive ID means creation failed; nothing is marked for rollback.
		if (prodId <= 0) {
			JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
				"Fehler beim Anlegen der Produktion.", "Fehler", JOptionPane.ERROR_MESSAGE);
			auftragsstatusVorVorabAnlage = null;
			return null;
		}
		// Marked before positions and charge are written, so dispose() rolls back even when a
		// later step throws.
		vorabAngelegteProdId = prodId;
		java.util.List<Map<String, Object>> positions = bauePersistierbareProduktionspositionenFuerSpeichern();
		// Positions are written only when the grid has some.
		if (!positions.isEmpty()) {
			produktionspositionService.speicherePositionenMitGebindeNamen(prodId, positions);
		}
		String chargeId = null;
		// The charge step runs only with automatic creation on; its failures are logged and leave
		// the charge null.
		if (TraceabilityConfig.isChargeAutoGenerateEnabled()) {
			try {
				chargeId = core.traceability.LosManager.generateChargeIdForMainDatabase((int) prodId);
				if (chargeId != null && !chargeId.trim().isEmpty()) {
					core.traceability.LosManager.ensureCreationDateSet(chargeId);
				}
			} catch (Exception e) {
				logger.logWarning("ProduktionDialog Vorab: Charge " + e.getMessage());
			}
		}
		try {
			// The lot number is attempted even when the charge failed.
			core.traceability.LosManager.generateLosnummerForNewProduktion((int) prodId);
		} catch (Exception e) {
			logger.logWarning("ProduktionDialog Vorab: Losnummer " + e.getMessage());
		}
		// No charge: the production just created is removed at once, and the rollback markers are
		// cleared.
		if (chargeId == null || chargeId.trim().isEmpty()) {
			JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
				"Die Charge konnte nicht erzeugt werden. Bitte prüfen Sie die Rückverfolgbarkeits-Einstellungen.",
				"Keine Charge", JOptionPane.ERROR_MESSAGE);
			try {
				bereinigeNurInDiesemDialogAngelegteProduktion(prodId, auftragsstatusVorVorabAnlage);
			} catch (SQLException e) {
				logger.logError("ProduktionDialog Vorab: Rollback nach fehlgeschlagener Charge fehlgeschlagen: " + e.getMessage(), e);
			}
			vorabAngelegteProdId = 0L;
			auftragsstatusVorVorabAnlage = null;
			return null;
		}
		// Only with a charge is the order marked "begonnen" and the production treated as
		// existing.
		auftragService.aktualisiereStatus(auftragId, "begonnen");
		datensatzExistiert = true;
		// Refreshes the cache so a later save updates this production instead of inserting another
		// one.
		cachedNeuesteProduktion = produktionService.findNeuesteByAuftrag(auftragId);
		logger.logInfo("ProduktionDialog: Vorab-Produktion für Herkunft angelegt, Prod_ID " + prodId + ", Charge " + chargeId);
		return chargeId;
	}

	/**
	 * Stellt eine Charge sicher (Auftrag, Produktion oder Vorab-Anlage). Kann {@code null} liefern, wenn die Validierung scheitert oder die Automatik nötig und deaktiviert ist.
	 */
	private String stelleChargeFuerHerkunftBearbeiten() throws SQLException {
		// Without traceability no charge is sought and the origin cannot be edited.
		if (!TraceabilityConfig.isTraceabilityEnabled()) {
			JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
				"Die Rückverfolgbarkeit ist deaktiviert.\nHerkunft kann nicht erfasst werden.",
				"Rückverfolgbarkeit", JOptionPane.INFORMATION_MESSAGE);
			return null;
		}
		// Order of attempts: an existing charge for the order, then a charge for an existing
		// production, then a provisional creation.
		String chargeId = chargeService.findChargeIdByAuftrag(auftragId);
		if (chargeId != null && !chargeId.trim().isEmpty()) {
			return chargeId;
		}
		long prodId = produktionService.findProdIdByAuftrag(auftragId);
		if (prodId > 0) {
			return erzeugeChargeFallsMoeglichFuerProdId(prodId);
		}
		// A provisional creation needs automatic charge creation.
		if (!TraceabilityConfig.isChargeAutoGenerateEnabled()) {
			JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
				"Um die Herkunft zu erfassen, wird eine Charge benötigt.\n\n"
					+ "Bitte aktivieren Sie die automatische Charge-Erzeugung "
					+ "oder speichern Sie die Produktion zuerst.",
				"Keine Charge",
				JOptionPane.INFORMATION_MESSAGE);
			return null;
		}
		// The same checks as saving run before anything is written.
		if (!validiereProduktionsformularFuerVorab()) {
			return null;
		}
		if (!bestaetigeSpeichernBeiVerpackungUeberMenge()) {
			return null;
		}
		return speichereVorabProduktionUndErmittleCharge();
	}
	
	/** Wenn true, wird Herkunft nur angezeigt und nicht neu angelegt (geschützte Produktion oder Vorschau). */
	private boolean herkunftNurAnsicht;

	/**
	 * Öffnet den Herkunft-Dialog bzw. die Übersicht, wenn schon Herkunft in der Charge liegt.
	 * Bei geschützter Produktion: nur Übersicht bzw. Hinweis, keine Neuanlage (siehe {@link #deaktiviereAlleBearbeitungen(javax.swing.JButton, javax.swing.JButton)}).
	 */
	private void oeffneHerkunftBearbeitenDialog() {
		try {
			// View-only or preview: never creates anything; with a charge it shows the overview or
			// a note, otherwise a hint.
			if (herkunftNurAnsicht || previewOnly) {
				String chargeId = chargeService.findChargeIdByAuftrag(auftragId);
				if (chargeId != null && !chargeId.trim().isEmpty()) {
					java.awt.Frame parent = ProduktionSonstigesGebindeUi.resolveOwnerFrame(this);
					// An empty charge gets a message instead of an empty overview.
					int anzahl = new service.HerkunftService().zaehleHerkunfteFuerCharge(chargeId);
					if (anzahl == 0) {
						JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
							"Für diese Charge ist noch keine Herkunft erfasst.",
							"Herkunft – nur Ansicht",
							JOptionPane.INFORMATION_MESSAGE);
						return;
					}
					// The overview opens in read-only mode.
					new HerkunftUebersichtDialog(parent, chargeId, null, true).setVisible(true);
					return;
				}
				JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
					"Keine Charge/Herkunft vorhanden.\nIm geschützten Modus kann keine neue Herkunft angelegt werden.",
					"Herkunft – nur Ansicht",
					JOptionPane.INFORMATION_MESSAGE);
				return;
			}
			// A null or blank charge means a step already told the user why.
			String chargeId = stelleChargeFuerHerkunftBearbeiten();
			if (chargeId == null || chargeId.trim().isEmpty()) {
				return;
			}
			java.awt.Frame parent = ProduktionSonstigesGebindeUi.resolveOwnerFrame(this);
			// No origins yet opens the edit dialog; existing origins open the overview.
			int anzahl = new service.HerkunftService().zaehleHerkunfteFuerCharge(chargeId);
			if (anzahl == 0) {
				new HerkunftBearbeitenDialog(parent, chargeId).setVisible(true);
			} else {
				new HerkunftUebersichtDialog(parent, chargeId, null).setVisible(true);
			}
		} catch (SQLException ex) {
			// Database errors while finding the charge or counting origins are logged and shown.
			logger.logError("ProduktionDialog: Charge/Herkunft", ex);
			JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
				"Herkunft kann nicht geöffnet werden: " + ex.getMessage(),
				"Fehler",
				JOptionPane.ERROR_MESSAGE);
		}
	}
}
