/*
 * Builds the admin landing screen: a header, a scrollable and centered grid of function tiles, and
 * a footer with a back button. The constructor first adds the configuration, production-data and
 * own-settings tiles, each depending on the user's permissions. A SwingWorker then builds the
 * module tiles, using either the active-module list (demo mode) or the license. Its done() appends
 * these tiles to the shared tiles list after the fixed ones. relayoutTiles rebuilds the grid from
 * that list on every viewport resize. Most module tiles open a new MainFrameAddIn, jump to one
 * view and hide the admin frame.
 */
package gui.panel;

import core.AccessControl;
import core.Config;
import core.LicenseChecker;
import core.LizenzManager;
import core.ModuleConfig;
import core.UserManager;
import core.UserPermission;

import gui.DesignTokens;
import gui.MainFrameAddIn;
import gui.MainFrameAdmin;
import gui.component.FunctionTileButton;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.table.DefaultTableCellRenderer;

import util.AdminPanelUtils;
import util.LogManager;
import util.UIUtils;

/**
 * Hauptpanel für AddIn-Administratoren
 */
public class AdminPanel extends JPanel {

	/**
	 * Owning frame: tiles call its navigation methods, and its getLizenz() supplies the license
	 * handed to every MainFrameAddIn and LicenseChecker call.
	 */
	private final MainFrameAdmin mainFrameAdmin;
	private final CardLayout cardLayout = new CardLayout();
	private final JPanel cardPanel = new JPanel(cardLayout);
	private String currentView = "main";
	private JPanel mainContent; // Hauptinhaltsbereich für die Module, damit Module aktualisiert werden können
	/**
	 * Stays null until the constructor assigns it after the first relayoutTiles call, which is why
	 * resolveTileViewportWidth checks it for null before reading the viewport.
	 */
	private JScrollPane tileScroll;
	/** Alle Funktionsbereichs-Kacheln in der Reihenfolge der Standard-Ansicht. */
	private final List<FunctionTileButton> tiles = new ArrayList<>();

	/** Zentrierte Kachel-Rasterbreite: 4 nebeneinander, bei Bedarf umbrechend. */
	private static final int TILE_COLS_IDEAL = 4;
	/** Abstand zwischen den Kacheln. */
	private static final int TILE_GAP = 16;
	/** Außenabstand links+rechts der Kachel-Fläche im Viewport. */
	private static final int TILE_AREA_PAD = 48;

	/**
	 * Erstellt ein neues AdminPanel
	 * 
	 * @param mainFrame Referenz auf das Admin-Hauptfenster
	 */
	public AdminPanel(MainFrameAdmin mainFrame) {
		this.mainFrameAdmin = mainFrame;

		setLayout(new BorderLayout());
		setBackground(Color.WHITE);

		JPanel headerPanel = new JPanel(new BorderLayout());
		headerPanel.setBackground(Config.getAppContentBgColor());
		// The 2-pixel bottom line in the app border color separates the header from the tile area;
		// the inner empty border adds 15 px above and below and 25 px left and right.
		headerPanel.setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createMatteBorder(0, 0, 2, 0, Config.getAppBorderColor()),
				BorderFactory.createEmptyBorder(15, 25, 15, 25)));

		JPanel headerTexts = new JPanel();
		headerTexts.setOpaque(false);
		headerTexts.setLayout(new BoxLayout(headerTexts, BoxLayout.Y_AXIS));
		JLabel headerLabel = new JLabel("Funktionsbereiche");
		headerLabel.setFont(Config.getAppHeaderFont().deriveFont(Font.BOLD, 20f));
		headerLabel.setForeground(Config.getAppTextColor());
		headerLabel.setAlignmentX(Component.LEFT_ALIGNMENT);
		// The minimum and maximum sizes keep BoxLayout from shrinking the title below its
		// preferred size or stretching it vertically, while it may still grow in width.
		headerLabel.setMinimumSize(headerLabel.getPreferredSize());
		headerLabel.setMaximumSize(new Dimension(Integer.MAX_VALUE, headerLabel.getPreferredSize().height));
		JLabel headerSubtitle = new JLabel("Wählen Sie einen Bereich, um fortzufahren.");
		// The subtitle is never smaller than 13 pt: an 11 pt app text font gives 13, a 14 pt font
		// gives 14.
		float subtitleSize = Math.max(13f, Config.getAppTextFont().getSize2D());
		headerSubtitle.setFont(Config.getAppFont().deriveFont(Font.PLAIN, subtitleSize));
		headerSubtitle.setForeground(DesignTokens.TEXT_SECONDARY);
		headerSubtitle.setAlignmentX(Component.LEFT_ALIGNMENT);
		headerSubtitle.setMaximumSize(new Dimension(Integer.MAX_VALUE, headerSubtitle.getPreferredSize().height));
		headerTexts.add(headerLabel);
		headerTexts.add(Box.createVerticalStrut(4));
		headerTexts.add(headerSubtitle);
		headerPanel.add(headerTexts, BorderLayout.CENTER);
		add(headerPanel, BorderLayout.NORTH);

		// Kachel-Übersicht (wird unten mit relayoutTiles befüllt)
		// mainContent ist ein Tile-Container (zentriertes, umbrechendes Kachel-Grid) !
		mainContent = new CenteringTilePanel();
        // This GridBagLayout holds exactly one weighted cell, added in relayoutTiles; that cell is
        // what centers the inner tile grid.
        mainContent.setLayout(new GridBagLayout());
		mainContent.setBackground(Color.WHITE);
		mainContent.setBorder(BorderFactory.createEmptyBorder(24, 24, 24, 24));

		// Funktionsbereiche als FunctionTileButton-Kacheln
		if (mayShowModule(UserPermission.MODUL_KONFIGURATION)) {
			// The order of these adds fixes the order of the first tiles; module tiles from the
			// worker are appended after them.
			tiles.add(createTileButton("Konfiguration", e -> mainFrameAdmin.zeigeConfigPanel()));
		}
		if (mayShowModule(UserPermission.MODUL_PRODUKTIONSDATEN)) {
			// Every click creates a fresh add-in frame, shows it before navigating, and only then
			// hides the admin frame.
			tiles.add(createTileButton("Produktionsdaten", e -> {
				// MainFrameAddIn öffnen und direkt zur Produktionsdaten-Ansicht navigieren
				MainFrameAddIn addInFrame = new MainFrameAddIn(mainFrameAdmin.getLizenz(), mainFrameAdmin);
				addInFrame.setVisible(true);
				addInFrame.zeigeProduktionsdaten();
				mainFrameAdmin.setVisible(false);
			}));
		}
		// Eigener Bereich für angemeldete Benutzer ohne die Berechtigung
		// BENUTZERVERWALTUNG.
		if (UserManager.getInstance().isAuthenticated()
				&& !AccessControl.hasPermission(UserPermission.BENUTZERVERWALTUNG)) {
			// Users who hold BENUTZERVERWALTUNG do not get this tile; unauthenticated sessions do
			// not get it either.
			tiles.add(createTileButton("Meine Einstellungen", e -> mainFrameAdmin.zeigeMeineEinstellungenPanel()));
		}

		// This first layout runs before tileScroll exists, so the width falls back to the panel
		// width or, while that is still 0, to the screen width.
		relayoutTiles();

		// Scroll-Container: Scrollleisten nur bei Bedarf.
		// Kacheln werden abhängig von der Fensterbreite auf mehrere Zeilen
		// umgebrochen (relayoutTiles).
		tileScroll = new JScrollPane(mainContent, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
				JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		// Both scroll increments of 24 match the unit increment that CenteringTilePanel reports.
		tileScroll.setBorder(BorderFactory.createEmptyBorder());
		tileScroll.setBackground(Color.WHITE);
		tileScroll.getViewport().setBackground(Color.WHITE);
		tileScroll.getVerticalScrollBar().setUnitIncrement(24);
		tileScroll.getHorizontalScrollBar().setUnitIncrement(24);

		// Each viewport resize rebuilds the grid, so the number of columns follows the window
		// width.
		tileScroll.getViewport().addComponentListener(new java.awt.event.ComponentAdapter() {
			@Override
			public void componentResized(java.awt.event.ComponentEvent e) {
				relayoutTiles();
			}
		});
		add(tileScroll, BorderLayout.CENTER);

		// Started after tileScroll is assigned, so the relayout in done() measures the real
		// viewport; module tiles therefore appear a moment after the fixed tiles.
		loadModulesAsync();

		JButton adminBackButton = AdminPanelUtils.createConfigFooterButton("Zurück",
				e -> mainFrameAdmin.zeigeStartseite());
		UIUtils.applyBackIcon(adminBackButton);
		add(AdminPanelUtils.createFooter(adminBackButton), BorderLayout.SOUTH);
	}

	/**
	 * Lädt die Module asynchron im Hintergrund und fügt die Buttons dann
	 * zum UI hinzu. Verhindert das Blockieren des EDT (Event Dispatch Thread).
	 */
	private void loadModulesAsync() {
		// doInBackground only collects the module tiles into a list; done() runs on the event
		// thread and is the only place that adds them to tiles and relayouts.
		SwingWorker<List<JButton>, Void> worker = new SwingWorker<>() {
			@Override
			protected List<JButton> doInBackground() throws Exception {
				List<JButton> moduleButtons = new ArrayList<>();

				// Prüfe, ob im Demo-Modus
				if (mainFrameAdmin.getLizenz().isDemoModus()) {
					// Im Demo-Modus: aktive Module als Kacheln anzeigen
					List<String[]> aktiveModule = ModuleConfig.getModulesAsList(false);
					// Demo mode walks the active modules from ModuleConfig; index 0 of each row is
					// the module code and index 1 its name.
					for (String[] module : aktiveModule) {
						String modulCode = module[0];
						String modulName = module[1];
						// A module whose name maps to an empty display name is skipped here,
						// before its code is examined at all.
						String displayName = getDisplayNameForModule(modulName);
						if (displayName.isEmpty()) {
							continue; // Überspringe Module ohne Anzeigenamen
						}
						// Each known code gets a fixed tile title and its own permission check;
						// displayName is only used for codes not matched below.
						if ("01".equals(modulCode)) {
							if (mayShowModule(UserPermission.MODUL_KUNDEN)) {
								moduleButtons.add(createTileButton("Kundenverwaltung", e -> {
									// MainFrameAddIn öffnen und direkt zur Kundendaten-Ansicht navigieren
									MainFrameAddIn addInFrame = new MainFrameAddIn(mainFrameAdmin.getLizenz(),
											mainFrameAdmin);
									addInFrame.setVisible(true);
									addInFrame.zeigeKundendaten();
									mainFrameAdmin.setVisible(false);
								}));
							}
						} else if ("09".equals(modulCode)) {
							// Modul 09 wird im Demo-Modus nicht angezeigt
						} else if ("07".equals(modulCode)) {
							// Datenauswertung: MainFrameAddIn öffnen und direkt zur Datenauswertung navigieren
							if (mayShowModule(UserPermission.MODUL_DATENAUSWERTUNG)) {
								moduleButtons.add(createTileButton("Datenauswertung", e -> {
									MainFrameAddIn addInFrame = new MainFrameAddIn(mainFrameAdmin.getLizenz(),
											mainFrameAdmin);
									addInFrame.setVisible(true);
									addInFrame.zeigeDatenauswertung();
									mainFrameAdmin.setVisible(false);
								}));
							}
						} else if ("02".equals(modulCode)) {
							// Rückverfolgbarkeit: MainFrameAddIn öffnen und direkt zur Chargennummer-Ansicht navigieren
							if (mayShowModule(UserPermission.MODUL_RUECKVERFOLGBARKEIT)) {
								moduleButtons.add(createTileButton("Rückverfolgbarkeit", e -> {
									MainFrameAddIn addInFrame = new MainFrameAddIn(mainFrameAdmin.getLizenz(),
											mainFrameAdmin);
									addInFrame.setVisible(true);
									addInFrame.zeigeChargennummer();
									mainFrameAdmin.setVisible(false);
								}));
							}
						} else if ("08".equals(modulCode)) {
							// Admin-API: MainFrameAddIn öffnen und direkt zur Admin-API-Ansicht navigieren
							if (mayShowModule(UserPermission.MODUL_CONNECT)) {
								moduleButtons.add(createTileButton("Cidaris Connect", e -> {
									MainFrameAddIn addInFrame = new MainFrameAddIn(mainFrameAdmin.getLizenz(),
											mainFrameAdmin);
									addInFrame.setVisible(true);
									addInFrame.zeigeAdminApi();
									mainFrameAdmin.setVisible(false);
								}));
							}
						} else if ("05".equals(modulCode)) {
							// LabelPrint: MainFrameAddIn öffnen und direkt zum LabelPrint-Panel navigieren
							if (mayShowModule(UserPermission.MODUL_LABELPRINT)) {
								moduleButtons.add(createTileButton("LabelPrint", e -> {
									// LabelPrint is the only demo-mode tile that still asks
									// LicenseChecker before opening the add-in frame.
									if (LicenseChecker.checkLabelPrintModule(mainFrameAdmin.getLizenz(),
											AdminPanel.this)) {
										MainFrameAddIn addInFrame = new MainFrameAddIn(mainFrameAdmin.getLizenz(),
												mainFrameAdmin);
										addInFrame.setVisible(true);
										addInFrame.zeigeLabelPrint();
										mainFrameAdmin.setVisible(false);
									}
								}));
							}
						} else if ("03".equals(modulCode)) {
							// ERPTransfer: MainFrameAddIn öffnen und direkt zum ERPTransfer-Panel navigieren
							if (mayShowModule(UserPermission.MODUL_ERPTRANSFER)) {
								moduleButtons.add(createTileButton("ERPTransfer", e -> {
									MainFrameAddIn addInFrame = new MainFrameAddIn(mainFrameAdmin.getLizenz(),
											mainFrameAdmin);
									addInFrame.setVisible(true);
									addInFrame.zeigeErpTransfer();
									mainFrameAdmin.setVisible(false);
								}));
							}
						} else {
							// Für andere Module: Zeige Info-Dialog
							moduleButtons.add(createTileButton(displayName, e -> {
								// Codes not matched above end up here: the tile is titled with the
								// display name, so metaFor gives it the generic icon, an empty
								// description and gray, and a click only shows this message.
								JOptionPane.showMessageDialog(AdminPanel.this,
										"Modul " + displayName + " (Code: " + modulCode + ") ist verfügbar.",
										"Modul-Info", JOptionPane.INFORMATION_MESSAGE);
							}));
						}
					}
				} else {
					// Without demo mode, six modules are checked in a fixed order; a tile appears
					// only if the license frees it for display and the user has the permission,
					// and a click checks access again with a module-specific LicenseChecker method
					// before opening.
					LizenzManager lm = mainFrameAdmin.getLizenz();
					if (LicenseChecker.istModulFuerAnzeigeFreigegeben(lm, "01")
							&& mayShowModule(UserPermission.MODUL_KUNDEN)) {
						JButton b = createTileButton("Kundenverwaltung", e -> {
							if (LicenseChecker.checkCoreLogicModule(lm, AdminPanel.this)) {
								MainFrameAddIn addInFrame = new MainFrameAddIn(lm, mainFrameAdmin);
								addInFrame.setVisible(true);
								addInFrame.zeigeKundendaten();
								mainFrameAdmin.setVisible(false);
							}
						});
						// A tile can be visible without the module being active; in that case it
						// gets an explanatory tooltip.
						kachelLizenzHinweis(b, lm, "01");
						moduleButtons.add(b);
					}
					if (LicenseChecker.istModulFuerAnzeigeFreigegeben(lm, "07")
							&& mayShowModule(UserPermission.MODUL_DATENAUSWERTUNG)) {
						JButton b = createTileButton("Datenauswertung", e -> {
							if (LicenseChecker.checkDatenauswertungModule(lm, AdminPanel.this)) {
								MainFrameAddIn addInFrame = new MainFrameAddIn(lm, mainFrameAdmin);
								addInFrame.setVisible(true);
								addInFrame.zeigeDatenauswertung();
								mainFrameAdmin.setVisible(false);
							}
						});
						kachelLizenzHinweis(b, lm, "07");
						moduleButtons.add(b);
					}
					if (LicenseChecker.istModulFuerAnzeigeFreigegeben(lm, "02")
							&& mayShowModule(UserPermission.MODUL_RUECKVERFOLGBARKEIT)) {
						JButton b = createTileButton("Rückverfolgbarkeit", e -> {
							if (LicenseChecker.checkModuleAccess(lm, "02", AdminPanel.this)) {
								MainFrameAddIn addInFrame = new MainFrameAddIn(lm, mainFrameAdmin);
								addInFrame.setVisible(true);
								addInFrame.zeigeChargennummer();
								mainFrameAdmin.setVisible(false);
							}
						});
						kachelLizenzHinweis(b, lm, "02");
						moduleButtons.add(b);
					}
					if (LicenseChecker.istModulFuerAnzeigeFreigegeben(lm, "08")
							&& mayShowModule(UserPermission.MODUL_CONNECT)) {
						JButton b = createTileButton("Cidaris Connect", e -> {
							if (LicenseChecker.checkModuleAccess(lm, "08", AdminPanel.this)) {
								MainFrameAddIn addInFrame = new MainFrameAddIn(lm, mainFrameAdmin);
								addInFrame.setVisible(true);
								addInFrame.zeigeAdminApi();
								mainFrameAdmin.setVisible(false);
							}
						});
						kachelLizenzHinweis(b, lm, "08");
						moduleButtons.add(b);
					}
					if (LicenseChecker.istModulFuerAnzeigeFreigegeben(lm, "05")
							&& mayShowModule(UserPermission.MODUL_LABELPRINT)) {
						JButton b = createTileButton("LabelPrint", e -> {
							if (LicenseChecker.checkLabelPrintModule(lm, AdminPanel.this)) {
								MainFrameAddIn addInFrame = new MainFrameAddIn(lm, mainFrameAdmin);
								addInFrame.setVisible(true);
								addInFrame.zeigeLabelPrint();
								mainFrameAdmin.setVisible(false);
							}
						});
						kachelLizenzHinweis(b, lm, "05");
						moduleButtons.add(b);
					}
					if (LicenseChecker.istModulFuerAnzeigeFreigegeben(lm, "03")
							&& mayShowModule(UserPermission.MODUL_ERPTRANSFER)) {
						JButton b = createTileButton("ERPTransfer", e -> {
							if (LicenseChecker.checkErpTransferModule(lm, AdminPanel.this)) {
								MainFrameAddIn addInFrame = new MainFrameAddIn(lm, mainFrameAdmin);
								addInFrame.setVisible(true);
								addInFrame.zeigeErpTransfer();
								mainFrameAdmin.setVisible(false);
							}
						});
						kachelLizenzHinweis(b, lm, "03");
						moduleButtons.add(b);
					}
				}

				return moduleButtons;
			}

			@Override
			protected void done() {
				try {
					// get() rethrows a failure from doInBackground as an ExecutionException; the
					// catch below only logs it, and the fixed tiles stay as they were.
					List<JButton> moduleButtons = get();

					if (moduleButtons != null && !moduleButtons.isEmpty()) {
						for (JButton b : moduleButtons) {
							// createTileButton returns a FunctionTileButton, so every button built
							// above passes this check.
							if (b instanceof FunctionTileButton) {
								tiles.add((FunctionTileButton) b);
							}
						}
						// An empty result skips the relayout, because the grid already shows the
						// fixed tiles.
						relayoutTiles();
					}
				} catch (Exception e) {
					LogManager.getInstance().logWarning("Fehler beim asynchronen Laden der Module: " + e.getMessage());
				}
			}
		};

		worker.execute();
	}

	/**
	 * Sets the hint tooltip only outside demo mode and only when LicenseChecker reports the module
	 * as inactive; otherwise the button is left unchanged.
	 */
	private void kachelLizenzHinweis(JButton button, LizenzManager lizenz, String modulCode) {
		if (lizenz != null && lizenz.isDemoModus()) {
			return;
		}
		if (LicenseChecker.isModuleActive(lizenz, modulCode)) {
			return;
		}
		button.setToolTipText(
				"<html>Die Kachel ist sichtbar (Online-Status, Lizenz oder Modul-Historie),<br>eine Nutzung erfordert aber eine gültige Lizenz oder Demo.<br>Ein Klick zeigt Ihnen die möglichen nächsten Schritte.</html>");
	}

	// ------------------------------------------------------------------
	// Kachel-Meta: jede Funktionsbereichs-Kachel bekommt ein Icon, einen
	// kleinen Beschreibungstext und eine Akzentfarbe.
	// ------------------------------------------------------------------
	private static final Color ACCENT_BLUE = new Color(66, 165, 245);
	/**
	 * Accent colors are shared: blue, amber and gray are each used by more than one tile title in
	 * metaFor.
	 */
	private static final Color ACCENT_GREEN = new Color(76, 175, 80);
	private static final Color ACCENT_AMBER = new Color(245, 166, 35);
	private static final Color ACCENT_TEAL = new Color(38, 166, 154);
	private static final Color ACCENT_PURPLE = new Color(156, 106, 222);
	private static final Color ACCENT_GRAY = new Color(96, 106, 118);

	/**
	 * Immutable bundle of icon resource path, description line and accent color that
	 * createTileButton passes to FunctionTileButton.
	 */
	private static final class TileMeta {
		final String iconPath;
		final String description;
		final Color accent;

		TileMeta(String iconPath, String description, Color accent) {
			this.iconPath = iconPath;
			this.description = description;
			this.accent = accent;
		}
	}

	/**
	 * Keyed on the exact tile title strings passed to createTileButton, so renaming a title also
	 * needs a change here; any other title, such as an unknown module's display name, gets the
	 * generic icon, an empty description and gray.
	 */
	private TileMeta metaFor(String title) {
		switch (title) {
		case "Konfiguration":
			return new TileMeta("/rsc/Icon/svg/gears.svg", "Stammdaten, Kategorien & Systemeinstellungen", ACCENT_BLUE);
		case "Produktionsdaten":
			return new TileMeta("/rsc/Icon/svg/conveyor-belt.svg", "Aufträge, Produktionen & Journal", ACCENT_GREEN);
		case "Kundenverwaltung":
			return new TileMeta("/rsc/Icon/svg/user_fat.svg", "Kundenkartei, Kontakte & Adressen", ACCENT_AMBER);
		case "Datenauswertung":
			return new TileMeta("/rsc/Icon/svg/chart-histogram.svg", "Auswertungen & Statistiken", ACCENT_TEAL);
		case "Rückverfolgbarkeit":
			return new TileMeta("/rsc/Icon/svg/box-route.svg", "Lose, Herkünfte & Traceability", ACCENT_PURPLE);
		case "Cidaris Connect":
			return new TileMeta("/rsc/Icon/svg/api-cloud.svg", "API-Verbindung & Synchronisation", ACCENT_BLUE);
		case "LabelPrint":
			return new TileMeta("/rsc/Icon/svg/print.svg", "Etikettenkonfiguration & Testdruck", ACCENT_GRAY);
		case "ERPTransfer":
			return new TileMeta("/rsc/Icon/svg/module.svg", "AgroOffice-Export & Verrechnung", ACCENT_GRAY);
		case "Meine Einstellungen":
			return new TileMeta("/rsc/Icon/svg/user_fat.svg", "Profil, Kontakt & Passwort", ACCENT_AMBER);
		default:
			return new TileMeta("/rsc/Icon/svg/module.svg", "", ACCENT_GRAY);
		}
	}

	private FunctionTileButton createTileButton(String text, java.awt.event.ActionListener action) {
		TileMeta meta = metaFor(text);
		FunctionTileButton button = new FunctionTileButton(text, meta.description, meta.iconPath, meta.accent);
		// A null action is allowed and simply leaves the tile without a listener.
		if (action != null) {
			button.addActionListener(action);
		}
		return button;
	}

	/**
	 * Prüft, ob ein Modul-Bereich für den aktuellen Benutzer sichtbar sein soll
	 * ({@code AccessControl.hasPermission}).
	 */
	private static boolean mayShowModule(UserPermission permission) {
		return AccessControl.hasPermission(permission);
	}

	/**
	 * Verteilt die Kacheln abhängig von der tatsächlichen Viewport-Breite in
	 * eine zentrierte, umbrechende Rasterzeilen-Anordnung: wie viele Kacheln
	 * in einer Zeile stehen passt sich der verfügbaren Breite an, damit sich
	 * die Anordnung an unterschiedliche Fenster- und Bildschirmgrößen
	 * anpassen lässt.
	 */
	private void relayoutTiles() {
		// Detaches every tile from the previous inner grid before they are added to a newly built
		// one; the old grid panel is discarded.
		mainContent.removeAll();
		int n = tiles.size();
		// With no tiles the area is only cleared, which also avoids reading tiles.get(0) below.
		if (n == 0) {
			mainContent.revalidate();
			mainContent.repaint();
			return;
		}

		// The first tile's preferred width stands for the width of all tiles.
		int tileW = tiles.get(0).getPreferredSize().width;
		int availW = resolveTileViewportWidth();
		int usableW = Math.max(tileW, availW - TILE_AREA_PAD);
		// One gap is added to the usable width because n tiles need only n-1 gaps. With tileW 200
		// and availW 1000, usableW is 952 and (952+16)/216 gives 4 columns; with availW 500 it
		// gives 452 and 468/216, so 2 columns.
		int colsByWidth = Math.max(1, (usableW + TILE_GAP) / (tileW + TILE_GAP));
		// Columns are capped at 4 and at the tile count, so 3 tiles never leave an empty fourth
		// column; below about tileW+48 px, usableW is clamped to tileW and 1 column remains.
		int cols = Math.min(TILE_COLS_IDEAL, Math.min(n, colsByWidth));

		JPanel grid = new JPanel(new GridBagLayout());
		grid.setOpaque(false);
		GridBagConstraints tileGbc = new GridBagConstraints();
		// Half a gap on every side puts 16 px between neighbouring tiles and 8 px around the outer
		// edge.
		tileGbc.insets = new Insets(TILE_GAP / 2, TILE_GAP / 2, TILE_GAP / 2, TILE_GAP / 2);
		tileGbc.anchor = GridBagConstraints.CENTER;
		tileGbc.fill = GridBagConstraints.NONE;
		tileGbc.weightx = 0;
		tileGbc.weighty = 0;
		for (int i = 0; i < n; i++) {
			// Tiles fill row by row: with 4 columns, tile index 5 lands at column 1, row 1.
			tileGbc.gridx = i % cols;
			tileGbc.gridy = i / cols;
			grid.add(tiles.get(i), tileGbc);
		}

		// The single cell gets all extra space through its weights, and with fill NONE and anchor
		// CENTER the inner grid sits in the middle of mainContent.
		GridBagConstraints center = new GridBagConstraints();
		center.gridx = 0;
		center.gridy = 0;
		center.weightx = 1.0;
		center.weighty = 1.0;
		center.anchor = GridBagConstraints.CENTER;
		center.fill = GridBagConstraints.NONE;
		mainContent.add(grid, center);

		// The components were replaced directly, so revalidate is needed to lay them out again,
		// and repaint clears the removed grid.
		mainContent.revalidate();
		mainContent.repaint();
	}

	/**
	 * Uses the viewport width once it has been laid out, then the panel width, and during
	 * construction, when both are still 0, the screen width.
	 */
	private int resolveTileViewportWidth() {
		if (tileScroll != null && tileScroll.getViewport() != null) {
			int w = tileScroll.getViewport().getWidth();
			if (w > 0) {
				return w;
			}
		}
		int w = getWidth();
		return w > 0 ? w : Toolkit.getDefaultToolkit().getScreenSize().width;
	}

	/**
	 * Kachel-Container, der die Größe des Viewports übernimmt, solange sein
	 * Inhalt hineinpasst; sonst wird gescrollt.
	 */
	private static final class CenteringTilePanel extends JPanel implements Scrollable {
		/**
		 * Reports the preferred size as the viewport size, so the scroll pane asks for room to
		 * show all tiles.
		 */
		@Override
		public Dimension getPreferredScrollableViewportSize() {
			return getPreferredSize();
		}

		@Override
		public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) {
			return 24;
		}

		@Override
		public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) {
			if (orientation == SwingConstants.VERTICAL) {
				// One block step is a whole view minus one unit, and at least 24: a 400 px high
				// view scrolls by 376.
				return Math.max(24, visibleRect.height - 24);
			}
			return Math.max(24, visibleRect.width - 24);
		}

		@Override
		public boolean getScrollableTracksViewportWidth() {
			Container parent = getParent();
			return parent != null && getPreferredSize().width <= parent.getWidth();
		}

		@Override
		public boolean getScrollableTracksViewportHeight() {
			Container parent = getParent();
			// Same rule for height: while the content is shorter than the viewport it fills it, so
			// vertical centering works; a missing parent means no tracking.
			return parent != null && getPreferredSize().height <= parent.getHeight();
		}
	}

		/**
		 * Loads all modules, active and inactive, into a modal table dialog; an empty catalog only
		 * shows an information message.
		 */
		private void zeigeAlleModuleDialog() {
		try {
			List<String[]> alleModule = ModuleConfig.getModulesAsList(true); // true = alle Module laden
			if (alleModule.isEmpty()) {
				JOptionPane.showMessageDialog(UIUtils.dialogParent(AdminPanel.this),
						"Keine Module im Katalog-Cache gefunden.",
						"Module", JOptionPane.INFORMATION_MESSAGE);
				return;
			}

			// Dialog erstellen
			JDialog dialog = new JDialog((Frame) SwingUtilities.getWindowAncestor(AdminPanel.this), "Alle Module", true);
			dialog.setLayout(new BorderLayout());
			dialog.setSize(600, 400);
			dialog.setLocationRelativeTo(AdminPanel.this);

			// Tabelle erstellen
			String[] columnNames = {"Code", "Name", "Beschreibung", "Status"};
			// Each module row must hold at least four entries: code, name, description and status.
			Object[][] data = new Object[alleModule.size()][4];

			for (int i = 0; i < alleModule.size(); i++) {
				String[] module = alleModule.get(i);
				data[i][0] = module[0]; // code
				data[i][1] = module[1]; // name
				data[i][2] = module[2]; // description
				data[i][3] = module[3]; // status
			}

			JTable table = new JTable(data, columnNames);
			// With auto-resize off the preferred widths, 60+150+250+80 = 540 px, are kept, and the
			// table scrolls horizontally in a narrower dialog.
			table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
			table.getColumnModel().getColumn(0).setPreferredWidth(60);  // Code
			table.getColumnModel().getColumn(1).setPreferredWidth(150); // Name
			table.getColumnModel().getColumn(2).setPreferredWidth(250); // Beschreibung
			table.getColumnModel().getColumn(3).setPreferredWidth(80);  // Status

			// Status-Spalte farblich hervorheben
			table.setDefaultRenderer(Object.class, new DefaultTableCellRenderer() {
				// A table built from Object[][] reports Object for every column, so this renderer
				// covers all cells; since one renderer instance is reused, every branch sets both
				// color and font, or a status cell's style would carry over into later cells.
				@Override
				public Component getTableCellRendererComponent(JTable table, Object value,
						boolean isSelected, boolean hasFocus, int row, int column) {
					Component c = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

					if (column == 3) { // Status-Spalte
						// Only the exact value "Aktiv" is shown in bold green; every other value,
						// null included, is shown in bold red.
						if ("Aktiv".equals(value)) {
							setForeground(new Color(40, 167, 69)); // Grün
							setFont(getFont().deriveFont(Font.BOLD));
						} else {
							setForeground(new Color(220, 53, 69)); // Rot
							setFont(getFont().deriveFont(Font.BOLD));
						}
					} else {
						setForeground(Color.BLACK);
						setFont(getFont().deriveFont(Font.PLAIN));
					}

					return c;
				}
			});

			UIUtils.applyCatalogTableChrome(table);

			JScrollPane scrollPane = new JScrollPane(table);
			scrollPane.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

			// Info-Label
			JLabel infoLabel = new JLabel("Alle Module aus der Datenbank (aktiv und inaktiv)");
			infoLabel.setFont(infoLabel.getFont().deriveFont(Font.BOLD, 12f));
			infoLabel.setBorder(BorderFactory.createEmptyBorder(10, 10, 5, 10));

			// OK-Button
			JButton okButton = new JButton("OK");
			// dispose closes the modal dialog and returns control to the setVisible call below.
			okButton.addActionListener(e -> dialog.dispose());
			JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
			buttonPanel.add(okButton);
			buttonPanel.setBorder(BorderFactory.createEmptyBorder(5, 10, 10, 10));

			// Komponenten zusammenfügen
			dialog.add(infoLabel, BorderLayout.NORTH);
			dialog.add(scrollPane, BorderLayout.CENTER);
			dialog.add(buttonPanel, BorderLayout.SOUTH);

			// A modal dialog blocks here until it is closed.
			dialog.setVisible(true);

		} catch (Exception e) {
			// Also reached when a module row is too short or the catalog cannot be read; the
			// exception message is shown to the user.
			JOptionPane.showMessageDialog(UIUtils.dialogParent(AdminPanel.this),
					"Fehler beim Laden der Module: " + e.getMessage(),
					"Fehler", JOptionPane.ERROR_MESSAGE);
		}
	}

	/**
	 * Hilfsmethode zur Ermittlung des Anzeigenamens eines Moduls
	 * 
	 * @param modulName Der technische Name des Moduls
	 * @return Der Anzeigename des Moduls, leer für Module ohne Kachel
	 */
	private String getDisplayNameForModule(String modulName) {
		// Mapping von technischen Modulnamen zu benutzerfreundlichen Anzeigenamen
		if ("MultiSync".equals(modulName)) {
			return "";
		}
		if ("Kundenmodul".equals(modulName)) {
			return "";
		}
		// dataview is the only name that is renamed; the two empty results above make the demo
		// loop skip those modules, and every other name passes through unchanged as the tile
		// title.
		if ("dataview".equals(modulName)) {
			return "Datenauswertung";
		}
		// Andere Module unverändert anzeigen
		return modulName;
	}
}
