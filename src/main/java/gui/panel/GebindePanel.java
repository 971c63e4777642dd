package gui.panel;

import core.Config;
import core.ProductConfigurationManager;

import dto.AuftragDTO;
import dto.AuftragspositionDTO;
import dto.GebindeDTO;

import gui.ClientWorkflowBarContributor;
import gui.DesignTokens;
import gui.MainFrameClient;
import gui.component.CustomDialog;
import gui.dialog.GebindeDialog;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.ScrollPaneConstants;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import service.AuftragService;
import service.AuftragspositionService;
import service.GebindeService;
import service.HauptauftragService;

import util.BasePanel;
import util.LogManager;
import util.SonstigesGebindeSupport;
import util.SvgLoader;
import util.UIUtils;

public class GebindePanel extends BasePanel implements ClientWorkflowBarContributor {
	private static final int GEBINDE_ACTION_BUTTON_HEIGHT_PX = 48;
	/** Einheitliche Breite/Höhe der Entfernen-Buttons in den Gebinde-Zeilen. */
	private static final Dimension GEBINDE_HEADER_LOESCHEN_BUTTON_SIZE = new Dimension(148, 34);
	/**
	 * Loaded lazily once and shared by all panels; volatile with the double check lets readers
	 * skip the lock once it is set.
	 */
	private static volatile ImageIcon gebindeLoeschenTrashIcon;
	private static final String GEBINDE_HINZUFUEGEN_PANEL_NAME = "gebHinzufuegenHostPanel";
	private static final LogManager logger = LogManager.getInstance();
	private final MainFrameClient mainFrameClient;

	private static ImageIcon getGebindeLoeschenTrashIcon() {
		if (gebindeLoeschenTrashIcon == null) {
			synchronized (GebindePanel.class) {
				if (gebindeLoeschenTrashIcon == null) {
					gebindeLoeschenTrashIcon = SvgLoader.loadSvgIconSingle("/rsc/Icon/svg/trash.svg", 16, 16);
				}
			}
		}
		return gebindeLoeschenTrashIcon;
	}
	/** Hauptauftrag, zu dem nach dem Speichern navigiert wird. */
	private final int hauptauftragId;
	/** Subauftrag für die Persistenz der Positionen. */
	private int subauftragId;
	private final JPanel center;
	/**
	 * Number of Gebinde rows currently shown, 0..5. Slots 0..aktuelleZeile-1 of every per-row
	 * array belong to the cards in their on-screen order. It is repeatedly recounted from the
	 * cards by synchronisiereAktuelleZeile.
	 */
	private int aktuelleZeile = 0; // Tracking für aktuelle Zeile
	/**
	 * Parallel per-row arrays, all indexed by row and capped at 5. Deleting a row shifts all of
	 * them together and nulls the freed last slot.
	 */
	private final JComboBox<String>[] gebindeFelder = new JComboBox[5]; // Max 5 Gebinde
	private final JTextField[] anzahlFelder = new JTextField[5];
	/**
	 * Eingabe der Verpackungseinheiten ({@code anz_verpackungseinheit}) pro Zeile.
	 */
	private final JTextField[] kartonFelder = new JTextField[5];
	private final JPanel[] toggleButtons = new JPanel[5]; // Segmented Toggle-Buttons
	private final JCheckBox[] allesBoxen = new JCheckBox[5]; // "Alles"-Checkboxen pro Zeile
	private final JCheckBox[] restBoxen = new JCheckBox[5]; // "Rest"-Checkboxen pro Zeile
	private final JLabel[] anzahlLabels = new JLabel[5]; // Labels für Anzahl/Prozent pro Zeile
	/**
	 * Row mode: true means the number in anzahlFelder is a percentage. Rows with Rest or Alles are
	 * forced to true.
	 */
	private final boolean[] prozentModusAktiv = new boolean[5]; // Track, welche Zeilen im Prozent-Modus sind
	private String haltbarkeit;
	private JButton btnHinzufuegen; // Button zum Hinzufügen weiterer Gebinde
	private JLabel lblProzentAnzeige; // Label für Gesamt-Prozent-Anzeige
	/**
	 * Set by the validation and then overwritten by updateProzentAnzeige. speichereGebinde asks
	 * for confirmation when it is true.
	 */
	private boolean prozentPruefungNötig = false; // Flag für nicht 100% Prozent
	private int aktuellerGesamtProzent = 0; // Speichert die aktuelle Summe der Prozente
	/** Alle verfügbaren Gebinde für die Haltbarkeit (unabhängig von der Auswahl) */
	private List<String> alleVerfuegbarenGebinde = new ArrayList<>();
	private final AuftragService auftragService;
	private final AuftragspositionService auftragspositionService;
	private final HauptauftragService hauptauftragService;
	private final GebindeService gebindeService;
	/** Nach Speichern nur Kundenübersicht (Konfigurator); sonst Subauftragsliste. */
	private final boolean returnToKundeUebersichtAfterSave;
	/** Client-Property, mit der die Gebinde-Karten im Center-Panel gekennzeichnet werden. */
	private static final String CP_GEBINDE_ABSCHNITT_KARTE = "cidaris.gebindeAbschnittKarte";
	private static final String NAME_ABSCHNITT_TITEL = "lblGebindeAbschnittTitel";

	private static boolean isGebindeAbschnittKarte(final JPanel panel) {
		return Boolean.TRUE.equals(panel.getClientProperty(CP_GEBINDE_ABSCHNITT_KARTE));
	}

	/**
	 * Returns the body from the card's BorderLayout CENTER, or null if the card is not laid out
	 * that way.
	 */
	private static JPanel getAbschnittKoerper(final JPanel karte) {
		if (karte.getLayout() instanceof BorderLayout bl) {
			final Component c = bl.getLayoutComponent(BorderLayout.CENTER);
			return (c instanceof JPanel jp) ? jp : null;
		}
		return null;
	}

	/**
	 * The title label is found by its name in the NORTH header; cards without that structure are
	 * left unchanged.
	 */
	private static void setAbschnittTitel(final JPanel karte, final int abschnittNummer) {
		if (!(karte.getLayout() instanceof BorderLayout bl)) {
			return;
		}
		final Component north = bl.getLayoutComponent(BorderLayout.NORTH);
		if (!(north instanceof JPanel header)) {
			return;
		}
		for (final Component ch : header.getComponents()) {
			if (ch instanceof JLabel jl && NAME_ABSCHNITT_TITEL.equals(jl.getName())) {
				jl.setText(abschnittTitelText(abschnittNummer));
				return;
			}
		}
	}

	private static String abschnittTitelText(final int n) {
		return "Gebinde " + n;
	}

	private static JComponent createVertikalerTeiler() {
		final JSeparator sep = new JSeparator(SwingConstants.VERTICAL);
		sep.setPreferredSize(new Dimension(1, 24));
		sep.setForeground(DesignTokens.COLOR_BORDER_STRONG);
		return sep;
	}

	/**
	 * Finds a toggle panel by its shape, a JPanel whose first two children are JButtons.
	 * disable=false re-enables only buttons labelled "Anzahl" or "Prozent".
	 */
	private static void walkToggleButtonsInKoerper(final JPanel koerper, final boolean disable,
			final boolean selectProzentVisually) {
		for (final Component ch : koerper.getComponents()) {
			if (!(ch instanceof JPanel jp)) {
				continue;
			}
			final Component[] inner = jp.getComponents();
			if (inner.length < 2 || !(inner[0] instanceof JButton) || !(inner[1] instanceof JButton)) {
				continue;
			}
			for (final Component t : inner) {
				if (!(t instanceof JButton button)) {
					continue;
				}
				if (disable) {
					button.setEnabled(false);
					if (selectProzentVisually && "Prozent".equals(button.getText())) {
						button.setSelected(true);
					}
				} else if ("Prozent".equals(button.getText()) || "Anzahl".equals(button.getText())) {
					button.setEnabled(true);
				}
			}
		}
	}

	/** Panel, dessen Breite dem Viewport des ScrollPanes folgt. */
	private static class ViewportWidthPanel extends JPanel
			implements Scrollable {
		@Override
		public Dimension getPreferredScrollableViewportSize() {
			return getPreferredSize();
		}

		@Override
		public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) {
			return 16;
		}

		@Override
		public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) {
			return 100;
		}

		/**
		 * Tracking the viewport width keeps cards as wide as the visible area and avoids
		 * horizontal scrolling; height is not tracked, so rows scroll vertically.
		 */
		@Override
		public boolean getScrollableTracksViewportWidth() {
			return true;
		}

		@Override
		public boolean getScrollableTracksViewportHeight() {
			return false;
		}
	}

	public GebindePanel(MainFrameClient mainFrameClient, int hauptauftragId, String haltbarkeit) {
		this(mainFrameClient, hauptauftragId, haltbarkeit, -1, false);
	}

	public GebindePanel(MainFrameClient mainFrameClient, int hauptauftragId, String haltbarkeit, int subauftragId) {
		this(mainFrameClient, hauptauftragId, haltbarkeit, subauftragId, false);
	}

	public GebindePanel(MainFrameClient mainFrameClient, int hauptauftragId, String haltbarkeit, int subauftragId,
			boolean returnToKundeUebersichtAfterSave) {
		super(false);
		this.mainFrameClient = mainFrameClient;
		this.hauptauftragId = hauptauftragId;
		this.haltbarkeit = haltbarkeit;
		this.returnToKundeUebersichtAfterSave = returnToKundeUebersichtAfterSave;
		this.center = new ViewportWidthPanel();

		this.auftragService = new AuftragService();
		this.auftragspositionService = new AuftragspositionService();
		this.hauptauftragService = new HauptauftragService();
		this.gebindeService = new GebindeService();

		// The Subauftrag is resolved before the Hauptauftrag ID is checked. A positive
		// subauftragId is used as passed; otherwise it is looked up via the Hauptauftrag.
		logger.logInfo("GebindePanel: hauptauftragId = " + hauptauftragId + ", haltbarkeit = " + haltbarkeit + ", subauftragId = " + subauftragId);

		// Subauftrag-ID bestimmen
		if (subauftragId > 0) {
			// Validierte Subauftrag-ID bevorzugen
			this.subauftragId = subauftragId;
			logger.logInfo("GebindePanel: Verwende übergebene Subauftrag-ID = " + subauftragId);
		} else {
			// Fallback: Lookup über Hauptauftrag
			this.subauftragId = findeSubauftragId(hauptauftragId);
			logger.logInfo("GebindePanel: Gefundene Subauftrag-ID = " + this.subauftragId + " (für Speicherung)");
		}

		// Validierung der Auftrag-ID
		if (hauptauftragId <= 0) {
			// With an invalid ID the constructor stops before building the layout, so the panel
			// stays empty.
			CustomDialog.showError(null, "Ungültige Auftrag-ID", 
					"Fehler: Ungültige Auftrag-ID (" + hauptauftragId + ") übergeben!\n\n" +
					"Bitte stellen Sie sicher, dass ein gültiger Auftrag ausgewählt ist.");
			// Zurück zur Auftragsübersicht
			if (mainFrameClient != null) {
				mainFrameClient.zeigeKundenAuftragPanel(0);
			}
			return;
		}

		// Standard Panel-Titel
		JPanel titlePanel = UIUtils.createPanelTitlePanel("Gebindeauswahl");
		contentPanel.add(titlePanel, BorderLayout.NORTH);

		// Center mit vertikalem Layout für Zeilen
		center.setLayout(new GridBagLayout());
		center.setBackground(Config.getAppContentBgColor());
		center.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));

		// Scrollbares Panel für die Zeilen
		JScrollPane scrollPane = new JScrollPane(center);
		scrollPane.setBorder(BorderFactory.createEmptyBorder(10, 0, 10, 0));
		// Kein Viewport-innerer Rand (sonst "Einzug" / Breitenverlust gegenüber anderen Panels)
		scrollPane.setViewportBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
		// Horizontal scrolling is off because the content follows the viewport width.
		scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		scrollPane.getVerticalScrollBar().setUnitIncrement(16);
		contentPanel.add(scrollPane, BorderLayout.CENTER);

		// Button zum Hinzufügen weiterer Gebinde
		btnHinzufuegen = UIUtils.createOutlineButton("Weiteres Gebinde hinzufügen", new Dimension(Math.min(300, 320), GEBINDE_ACTION_BUTTON_HEIGHT_PX));
		// Preferred width is min(300, 320) = 300 px; the maximum allows up to 320 px.
		btnHinzufuegen.setMaximumSize(new Dimension(320, GEBINDE_ACTION_BUTTON_HEIGHT_PX));
		btnHinzufuegen.setName("btnHinzufuegen");
		btnHinzufuegen.addActionListener(e -> addGebindeRow());

		// South: Gesamt-Mengen/Prozent-Zeile
		final JPanel bottom = new JPanel(new BorderLayout());
		bottom.setBackground(Config.getAppContentBgColor());
		bottom.setBorder(BorderFactory.createEmptyBorder(20, 0, 0, 0));
		lblProzentAnzeige = createStyledLabel("Gesamt-Menge: 0 | Gesamt-Prozent: 0 %", true);
		lblProzentAnzeige.setFont(Config.getAppSubHeaderFont().deriveFont(Font.BOLD, 20f));
		lblProzentAnzeige.setHorizontalAlignment(SwingConstants.CENTER);
		lblProzentAnzeige.setBorder(BorderFactory.createMatteBorder(1, 0, 1, 0, Config.getAppBorderColor()));
		bottom.add(lblProzentAnzeige, BorderLayout.CENTER);
		// The first row must exist before ladeBestehendeGebinde runs, because loading fills slot 0
		// instead of adding a row.
		contentPanel.add(bottom, BorderLayout.SOUTH);

		// Standard-Gebindezeile beim Start anzeigen
		addGebindeRow();
		
		// Lade bestehende Gebinde-Daten
		ladeBestehendeGebinde();
	}

	/** Registriert die Weiter-Aktion (Speichern) in der Workflow-Leiste. */
	@Override
	public void contributeWorkflowBar(final MainFrameClient frame) {
		// "Weiter" in the workflow bar triggers speichereGebinde.
		frame.setWorkflowBarNextAction("Weiter →", this::speichereGebinde, true, this, false);
		frame.setWorkflowBarTourTargetNames(null, "btnSpeichernWeiter");
	}

	// Hilfsmethoden für konsistente UI-Komponenten
	private JLabel createStyledLabel(final String text, final boolean isHeader) {
		final JLabel label = new JLabel(text);
		label.setFont(isHeader ? Config.getAppSubHeaderFont() : Config.getAppTextFont());
		label.setForeground(Config.getAppTextColor());
		return label;
	}

	/**
	 * The preferred width grows with the column count: 5 columns give 5 * 10 + 20 = 70 px at 35 px
	 * height.
	 */
	private JTextField createStyledTextField(final String text, final int columns) {
		final JTextField textField = new JTextField(text, columns);
		textField.setFont(Config.getAppTextFont());
		textField.setBackground(Color.WHITE);
		textField.setForeground(Config.getAppTextColor());
		textField.setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createLineBorder(Config.getAppBorderColor(), 1),
				BorderFactory.createEmptyBorder(5, 10, 5, 10)));
		// Einheitliche Höhe für Eingabefelder
		textField.setPreferredSize(new Dimension(columns * 10 + 20, 35));
		
		// PropertyChangeListener für enabled-Status hinzufügen (nur für setEnabled() Aufrufe)
		textField.addPropertyChangeListener("enabled", evt -> {
			// The background follows every setEnabled call: grey when disabled, white when
			// enabled.
			boolean enabled = (Boolean) evt.getNewValue();
			if (enabled) {
				// Eingabefelder: Weisser Hintergrund
				textField.setBackground(Color.WHITE);
			} else {
				// Disabled: Grauer Hintergrund - wird sofort angewendet
				textField.setBackground(new Color(240, 240, 240));
			}
		});
		
		return textField;
	}

	private JComboBox<String> createStyledComboBox(final String[] items) {
		final JComboBox<String> comboBox = new JComboBox<>(items);
		comboBox.setFont(Config.getAppTextFont());
		comboBox.setBackground(Color.WHITE);
		comboBox.setForeground(Config.getAppTextColor());
		comboBox.setPreferredSize(new Dimension(160, 36));
		return comboBox;
	}

	/**
	 * Returns true if the row has a quantity, or a Verpackung in an enabled field; text in a
	 * locked Verpackung field does not count.
	 */
	private boolean rowHasMengeOderVerpackungEingabe(final int row) {
		if (row < 0 || row >= 5) {
			return false;
		}
		final JTextField menge = anzahlFelder[row];
		if (menge != null && !menge.getText().trim().isEmpty()) {
			return true;
		}
		final JTextField karton = kartonFelder[row];
		return karton != null && karton.isEnabled() && !karton.getText().trim().isEmpty();
	}

	private JPanel createSegmentedToggleButton(final String leftText, final String rightText, final boolean isLeftActive,
			final int rowIndex) {
		final JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 0));
		buttonPanel.setBackground(DesignTokens.BG_SURFACE);
		
		// Anzahl Button (links)
		final JButton anzahlButton = new JButton(leftText);
		anzahlButton.setFont(Config.getAppButtonFont().deriveFont(Font.BOLD, 14f));
		anzahlButton.setPreferredSize(new Dimension(100, 36));
		anzahlButton.setMinimumSize(new Dimension(100, 36));
		anzahlButton.setFocusPainted(false);
		
		// Prozent Button (rechts)
		final JButton prozentButton = new JButton(rightText);
		prozentButton.setFont(Config.getAppButtonFont().deriveFont(Font.BOLD, 14f));
		prozentButton.setPreferredSize(new Dimension(100, 36));
		prozentButton.setMinimumSize(new Dimension(100, 36));
		prozentButton.setFocusPainted(false);
		
		// Initiale Farben setzen
		updateToggleButtonColors(anzahlButton, prozentButton, isLeftActive);
		
		// Action Listener mit Toggle-Logik; die Zeile wird bei jedem Klick neu bestimmt, da sich
		// die Zeilen-Arrays nach dem Löschen einer Zeile verschieben
		anzahlButton.addActionListener(e -> {
			final int finalRowIndex = zeilenIndexVon(buttonPanel, toggleButtons);
			// Only a real switch from percent to count, on a row that already has input, shows the
			// hint and clears the fields.
			final boolean warProzent = finalRowIndex >= 0 && finalRowIndex < prozentModusAktiv.length && prozentModusAktiv[finalRowIndex];
			if (warProzent && rowHasMengeOderVerpackungEingabe(finalRowIndex)) {
				CustomDialog.showInfo(this, "Hinweis",
					"Für diese Gebinde-Zeile sind bereits Werte eingetragen.\n\n"
					+ "Beim Wechsel von «Prozent» zu «Anzahl» werden die bisherigen Einträge zurückgesetzt, "
					+ "da sich die Bedeutung der Zahl ändert.");
			}

			// Update visual first
			updateToggleButtonColors(anzahlButton, prozentButton, false);

			// Update state and label
			if (finalRowIndex >= 0 && finalRowIndex < prozentModusAktiv.length) {
				prozentModusAktiv[finalRowIndex] = false;
				if (anzahlLabels[finalRowIndex] != null) {
					anzahlLabels[finalRowIndex].setText("Anzahl");
				}
				// Values are cleared only on a real mode change, because the same number means
				// something else in the other mode.
				if (warProzent) {
					if (anzahlFelder[finalRowIndex] != null) {
						anzahlFelder[finalRowIndex].setText("");
					}
					if (kartonFelder[finalRowIndex] != null) {
						kartonFelder[finalRowIndex].setText("");
					}
				}
			}
			// Update tooltips and display (no revalidate needed - no layout change)
			updateProzentAnzeige();
			updateModusAnzeige();
		});
		
		prozentButton.addActionListener(e -> {
			final int finalRowIndex = zeilenIndexVon(buttonPanel, toggleButtons);
			// Clicking the already-active Prozent button leaves the input untouched.
			final boolean vonAnzahlNachProzent = finalRowIndex >= 0 && finalRowIndex < prozentModusAktiv.length
					&& !prozentModusAktiv[finalRowIndex];
			if (vonAnzahlNachProzent && rowHasMengeOderVerpackungEingabe(finalRowIndex)) {
				CustomDialog.showInfo(this, "Hinweis",
					"Für diese Gebinde-Zeile sind bereits Werte eingetragen.\n\n"
					+ "Beim Wechsel von «Anzahl» zu «Prozent» werden die bisherigen Einträge zurückgesetzt, "
					+ "da sich die Bedeutung der Zahl ändert.");
			}

			// Update visual first
			updateToggleButtonColors(anzahlButton, prozentButton, true);

			// Update state and label
			if (finalRowIndex >= 0 && finalRowIndex < prozentModusAktiv.length) {
				prozentModusAktiv[finalRowIndex] = true;
				if (anzahlLabels[finalRowIndex] != null) {
					anzahlLabels[finalRowIndex].setText("Prozent");
				}
				if (vonAnzahlNachProzent) {
					if (anzahlFelder[finalRowIndex] != null) {
						anzahlFelder[finalRowIndex].setText("");
					}
					if (kartonFelder[finalRowIndex] != null) {
						kartonFelder[finalRowIndex].setText("");
					}
				}
			}
			// Update tooltips and display (no revalidate needed - no layout change)
			updateProzentAnzeige();
			updateModusAnzeige();
		});
		
		buttonPanel.add(anzahlButton);
		buttonPanel.add(prozentButton);
		
		return buttonPanel;
	}
	
	/**
	 * Aktualisiert die Farben der Toggle-Buttons
	 */
	private void updateToggleButtonColors(final JButton anzahlButton, final JButton prozentButton, final boolean isProzent) {
		// Both buttons are always re-enabled at the end. A caller that wants them disabled must do
		// so after this call, as updateButtonStates does.
		if (isProzent) {
			// Prozent aktiv: Anzahl inaktiv (ausgegraut), Prozent in Theme-Farbe
			anzahlButton.setBackground(new Color(240, 240, 240));
			anzahlButton.setForeground(new Color(120, 120, 120));
			anzahlButton.setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createLineBorder(new Color(200, 200, 200), 1),
				BorderFactory.createEmptyBorder(4, 12, 4, 12)));
			
			prozentButton.setBackground(Config.getAppButtonThemeColor());
			prozentButton.setForeground(Color.BLACK);
			prozentButton.setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createLineBorder(Config.getAppButtonThemeColor(), 2),
				BorderFactory.createEmptyBorder(4, 12, 4, 12)));
		} else {
			// Anzahl aktiv: Anzahl in Theme-Farbe, Prozent inaktiv (ausgegraut)
			anzahlButton.setBackground(Config.getAppButtonThemeColor());
			anzahlButton.setForeground(Color.BLACK);
			anzahlButton.setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createLineBorder(Config.getAppButtonThemeColor(), 2),
				BorderFactory.createEmptyBorder(4, 12, 4, 12)));
			
			prozentButton.setBackground(new Color(240, 240, 240));
			prozentButton.setForeground(new Color(120, 120, 120));
			prozentButton.setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createLineBorder(new Color(200, 200, 200), 1),
				BorderFactory.createEmptyBorder(4, 12, 4, 12)));
		}
		
		// Buttons sind immer aktiviert (keine Deaktivierung im normalen Workflow)
		anzahlButton.setEnabled(true);
		prozentButton.setEnabled(true);
	}

	private JCheckBox createStyledCheckBox(final String text) {
		final JCheckBox checkBox = new JCheckBox(text);
		checkBox.setFont(Config.getAppButtonFont().deriveFont(Font.BOLD, 18f));
		checkBox.setBackground(Config.getAppContentBgColor());
		checkBox.setForeground(Config.getAppTextColor());
		checkBox.setPreferredSize(new Dimension(120, 70));
		checkBox.setMinimumSize(new Dimension(120, 70));
		checkBox.setFocusPainted(false);
		checkBox.setBorder(BorderFactory.createEmptyBorder(10, 5, 10, 5));
		return checkBox;
	}

	/** Kompaktere Checkboxen für die Gebindekarten. */
	private static void styleGebindeKartenCheckbox(final JCheckBox checkBox) {
		checkBox.setFont(Config.getAppTextFont().deriveFont(Font.PLAIN, 13f));
		checkBox.setBackground(DesignTokens.BG_SURFACE);
		checkBox.setPreferredSize(new Dimension(100, 32));
		checkBox.setMinimumSize(new Dimension(80, 28));
		checkBox.setBorder(BorderFactory.createEmptyBorder(2, 4, 2, 4));
	}

	/** Fügt eine neue Gebindezeile hinzu (Standard: Anzahl links, Prozent rechts) */
	private void addGebindeRow() {
		// At 5 rows no card is added, and the add button is hidden and disabled.
		if (aktuelleZeile >= 5) {
			if (btnHinzufuegen != null) {
				btnHinzufuegen.setEnabled(false);
				btnHinzufuegen.setVisible(false);
			}
			return;
		}

		final JPanel karte = UIUtils.createRoundedOutlineCard(DesignTokens.BG_SURFACE, DesignTokens.COLOR_BORDER_STRONG, 12);
		karte.setLayout(new BorderLayout(0, 0));
		// This marker tells the cards apart from the add-button host panel when counting and
		// renumbering.
		karte.putClientProperty(CP_GEBINDE_ABSCHNITT_KARTE, Boolean.TRUE);
		karte.setAlignmentX(Component.LEFT_ALIGNMENT);
		// Minimum width 0 lets the card shrink with the viewport.
		karte.setMinimumSize(new Dimension(0, 100));

		// —— Header: aeusserst links und oben ——
		final JPanel header = new JPanel(new BorderLayout(8, 0));
		header.setOpaque(true);
		header.setBackground(DesignTokens.BG_PAGE_CLIENT);
		header.setBorder(
				BorderFactory.createCompoundBorder(
						BorderFactory.createMatteBorder(0, 0, 1, 0, DesignTokens.COLOR_BORDER),
						BorderFactory.createEmptyBorder(9, 14, 9, 14)));
		// The title number is one-based; updateZeilenTitel renumbers it after deletions.
		final JLabel abschnittTitel = new JLabel(abschnittTitelText(aktuelleZeile + 1));
		abschnittTitel.setName(NAME_ABSCHNITT_TITEL);
		abschnittTitel.setFont(Config.getAppSubHeaderFont().deriveFont(Font.BOLD, 15f));
		abschnittTitel.setForeground(DesignTokens.TEXT_PRIMARY);
		header.add(abschnittTitel, BorderLayout.WEST);

		// —— Koerper: eigene Zeile(n) ——
		final String[] gebindeOptionen = getGebindeOptionen();
		gebindeFelder[aktuelleZeile] = createStyledComboBox(gebindeOptionen);
		gebindeFelder[aktuelleZeile].setName("gebindeCombo_" + aktuelleZeile);
		gebindeFelder[aktuelleZeile].setSelectedItem("Bitte auswählen...");

		anzahlFelder[aktuelleZeile] = createStyledTextField("", 5);
		anzahlFelder[aktuelleZeile].setName("anzahlFeld_" + aktuelleZeile);
		// The quantity and Verpackung fields stay disabled until a Gebinde is selected.
		anzahlFelder[aktuelleZeile].setEnabled(false);

		// Karton-Feld hinzufügen (nur aktiv, wenn das Gebinde eine Verpackungseinheit hat)
		kartonFelder[aktuelleZeile] = createStyledTextField("", 5);
		kartonFelder[aktuelleZeile].setName("kartonFeld_" + aktuelleZeile);
		kartonFelder[aktuelleZeile].setEnabled(false);
		// Hinweis per Klick, wenn das Karton-Feld gesperrt ist
		kartonFelder[aktuelleZeile].addMouseListener(new java.awt.event.MouseAdapter() {
			@Override
			public void mouseClicked(final java.awt.event.MouseEvent e) {
				final int kartonZeile = zeilenIndexVon(e.getSource(), kartonFelder);
				final JTextField feld = kartonZeile >= 0 ? kartonFelder[kartonZeile] : null;
				if (feld != null && !feld.isEnabled()) {
					// Prüfe, ob ein Gebinde ausgewählt ist
					final String selectedGebinde = (gebindeFelder[kartonZeile] != null) ? (String) gebindeFelder[kartonZeile].getSelectedItem() : null;
					// The hint appears only when a Gebinde is chosen, i.e. the field is locked
					// because that Gebinde has no Verpackungseinheit.
					if (selectedGebinde != null && !"Bitte auswählen...".equals(selectedGebinde)) {
						// Hinweis: Karton ist nicht verfügbar
						CustomDialog.showInfo(feld, "Verpackung nicht verfügbar",
								"Für das Gebinde \"" + selectedGebinde + "\" ist keine Verpackung möglich.");
					}
				}
			}
		});

		// Segmented Control für Anzahl/Prozent (Toggle)
		final JPanel toggleButton = createSegmentedToggleButton("Anzahl", "Prozent", false, aktuelleZeile);
		toggleButton.setName("toggleAnzahlProzent_" + aktuelleZeile);
		toggleButtons[aktuelleZeile] = toggleButton; // Speichere Referenz für spätere Aktualisierung
		logger.logInfo("GebindePanel.addGebindeRow: Toggle-Button-Panel für Zeile " + aktuelleZeile + " gespeichert");

		// Alles und Rest Checkboxen mit verbesserter Anzeige
		allesBoxen[aktuelleZeile] = createStyledCheckBox("Alles");
		allesBoxen[aktuelleZeile].setName("cbAlles_" + aktuelleZeile);
		restBoxen[aktuelleZeile] = createStyledCheckBox("Rest");
		restBoxen[aktuelleZeile].setName("cbRest_" + aktuelleZeile);

		// Event-Listener für Gebinde-Auswahl - entferne andere ausgewählte Gebinde
		addEventListenersForRow(aktuelleZeile);

		// Automatische Prozent-Aktualisierung beim Anzahl-Feld hinzufügen
		if (anzahlFelder[aktuelleZeile] != null) {
			// Every quantity or Verpackung edit recomputes the sum and summary.
			final JTextField feld = anzahlFelder[aktuelleZeile];
			anzahlFelder[aktuelleZeile].getDocument().addDocumentListener(new javax.swing.event.DocumentListener() {
				@Override
				public void insertUpdate(final javax.swing.event.DocumentEvent e) {
					if (zeilenIndexVon(feld, anzahlFelder) >= 0) { // Prüfe, ob Panel noch existiert
						updateProzentAnzeige();
					}
				}

				@Override
				public void removeUpdate(final javax.swing.event.DocumentEvent e) {
					if (zeilenIndexVon(feld, anzahlFelder) >= 0) { // Prüfe, ob Panel noch existiert
						updateProzentAnzeige();
					}
				}

				@Override
				public void changedUpdate(final javax.swing.event.DocumentEvent e) {
					if (zeilenIndexVon(feld, anzahlFelder) >= 0) { // Prüfe, ob Panel noch existiert
						updateProzentAnzeige();
					}
				}
			});
		}

		// Automatische Prozent-Aktualisierung beim Karton-Feld hinzufügen (für manuelle Änderungen)
		if (kartonFelder[aktuelleZeile] != null) {
			final JTextField feld = kartonFelder[aktuelleZeile];
			kartonFelder[aktuelleZeile].getDocument().addDocumentListener(new javax.swing.event.DocumentListener() {
				@Override
				public void insertUpdate(final javax.swing.event.DocumentEvent e) {
					if (zeilenIndexVon(feld, kartonFelder) >= 0) {
						updateProzentAnzeige();
					}
				}

				@Override
				public void removeUpdate(final javax.swing.event.DocumentEvent e) {
					if (zeilenIndexVon(feld, kartonFelder) >= 0) {
						updateProzentAnzeige();
					}
				}

				@Override
				public void changedUpdate(final javax.swing.event.DocumentEvent e) {
					if (zeilenIndexVon(feld, kartonFelder) >= 0) {
						updateProzentAnzeige();
					}
				}
			});
		}

		final JPanel koerper = new JPanel(new FlowLayout(FlowLayout.LEFT, 10, 10));
		koerper.setOpaque(true);
		koerper.setBackground(DesignTokens.BG_SURFACE);
		koerper.setBorder(BorderFactory.createEmptyBorder(10, 14, 10, 14));
		if (gebindeFelder[aktuelleZeile] != null) {
			koerper.add(gebindeFelder[aktuelleZeile]);
		}
		koerper.add(createVertikalerTeiler());
		// The toggle panel is the only direct child of the body whose first two children are
		// buttons; walkToggleButtonsInKoerper depends on that.
		koerper.add(toggleButton);
		anzahlLabels[aktuelleZeile] = createStyledLabel("Anzahl", false);
		anzahlLabels[aktuelleZeile].setFont(Config.getAppTextFont().deriveFont(Font.PLAIN, 12f));
		anzahlLabels[aktuelleZeile].setForeground(DesignTokens.TEXT_SECONDARY);
		koerper.add(anzahlLabels[aktuelleZeile]);
		if (anzahlFelder[aktuelleZeile] != null) {
			koerper.add(anzahlFelder[aktuelleZeile]);
		}
		final JLabel lblVerpackung = createStyledLabel("Verpackung", false);
		lblVerpackung.setFont(Config.getAppTextFont().deriveFont(Font.PLAIN, 12f));
		lblVerpackung.setForeground(DesignTokens.TEXT_SECONDARY);
		koerper.add(lblVerpackung);
		if (kartonFelder[aktuelleZeile] != null) {
			koerper.add(kartonFelder[aktuelleZeile]);
		}
		koerper.add(createVertikalerTeiler());
		if (allesBoxen[aktuelleZeile] != null) {
			styleGebindeKartenCheckbox(allesBoxen[aktuelleZeile]);
			koerper.add(allesBoxen[aktuelleZeile]);
		}
		if (restBoxen[aktuelleZeile] != null) {
			styleGebindeKartenCheckbox(restBoxen[aktuelleZeile]);
			koerper.add(restBoxen[aktuelleZeile]);
		}

		final JButton loeschenButton = UIUtils.createInlineStyledButton("löschen", false, GEBINDE_HEADER_LOESCHEN_BUTTON_SIZE);
		loeschenButton.setIcon(getGebindeLoeschenTrashIcon());
		loeschenButton.setIconTextGap(6);
		loeschenButton.setHorizontalTextPosition(SwingConstants.RIGHT);
		loeschenButton.setVerticalTextPosition(SwingConstants.CENTER);
		loeschenButton.setName("btnLoeschen_" + aktuelleZeile);
		loeschenButton.setToolTipText("Gebinde löschen");
		// The card itself is captured, not an index, so the row is found by identity after other
		// rows have shifted.
		final JPanel rowToDelete = karte;
		loeschenButton.addActionListener(e -> loescheGebindeZeileByPanel(rowToDelete));
		final JPanel loeschenWrap = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));
		loeschenWrap.setOpaque(false);
		loeschenWrap.add(loeschenButton);
		header.add(loeschenWrap, BorderLayout.EAST);

		karte.add(header, BorderLayout.NORTH);
		karte.add(koerper, BorderLayout.CENTER);
		// With gridy RELATIVE, each card goes below the previous component, so order of addition
		// is display order.
		final GridBagConstraints rowGbc = new GridBagConstraints();
		rowGbc.gridx = 0;
		rowGbc.gridy = GridBagConstraints.RELATIVE;
		rowGbc.weightx = 1.0;
		rowGbc.fill = GridBagConstraints.HORIZONTAL;
		rowGbc.anchor = GridBagConstraints.FIRST_LINE_START;
		rowGbc.insets = new Insets(0, 20, 8, 20);
		center.add(karte, rowGbc);
		center.revalidate();
		center.repaint();

		updateButtonStates();
		// aktuelleZeile is raised only after updateButtonStates, so that call still loops over the
		// older rows. updateZeilenTitel then recounts it from the cards.
		aktuelleZeile++;
		updateZeilenTitel();
		// This call moves the add-button host panel back to the end of center, behind the card
		// that was just added.
		updateHinzufuegenButtonVisibility();
		updateModusAnzeige();
	}

	private boolean isAllesOderRestAktiv() {
		for (int i = 0; i < aktuelleZeile; i++) {
			if (allesBoxen[i] != null && allesBoxen[i].isSelected()) {
				return true;
			}
			if (restBoxen[i] != null && restBoxen[i].isSelected()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Searches recursively because the button may be nested in a layered pane inside the host
	 * panel.
	 */
	private boolean containsGebindeHinzufuegenButton(final Container c) {
		if (c == null || btnHinzufuegen == null) {
			return false;
		}
		for (int i = 0; i < c.getComponentCount(); i++) {
			final Component ch = c.getComponent(i);
			if (ch == btnHinzufuegen) {
				return true;
			}
			if (ch instanceof Container ctr && containsGebindeHinzufuegenButton(ctr)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The reasons are checked in order: Alles/Rest active first, then no selectable Gebinde, then
	 * a general hint.
	 */
	private void showHinzufuegenDisabledExplanation() {
		if (btnHinzufuegen == null || !btnHinzufuegen.isVisible()) {
			return;
		}
		final String title = "Weiteres Gebinde hinzufügen";
		if (isAllesOderRestAktiv()) {
			CustomDialog.showInfo(this, title,
					"Solange bei einer Zeile «Alles» oder «Rest» aktiviert ist, kann keine weitere Gebinde-Zeile hinzugefügt werden.\n\n"
							+ "Bitte deaktivieren Sie zuerst «Alles» bzw. «Rest», wenn Sie Ihr Produkt auf mehrere Gebinde aufteilen möchten.");
			return;
		}
		if (!hatAuswaehlbareGebindeOptionen()) {
			CustomDialog.showInfo(this, title,
					"Es steht kein weiteres Gebinde zur Auswahl bereit – entweder sind alle vorgesehenen Typen bereits in den Zeilen oben gewählt, "
							+ "oder für diese Verarbeitung gibt es nur ein Gebinde.");
			return;
		}
		CustomDialog.showInfo(this, title,
				"Der Button ist derzeit nicht verfügbar. Bitte prüfen Sie Ihre Eingaben oder versuchen Sie es nach einer kurzen Pause erneut.");
	}

	/**
	 * Zentriert «Weiteres Gebinde hinzufügen» in einem eigenen Streifen unter den Karten.
	 * Bei deaktiviertem {@link JButton} liegt ein durchsichtiges Panel darüber, damit der Klick Erklärungen bekommt.
	 */
	private void updateHinzufuegenButtonVisibility() {
		if (btnHinzufuegen == null) {
			return;
		}
		// Any existing host panel is removed so that a fresh one is always appended after the last
		// card. The row-index logic relies on the host panel being the final component.
		final Component[] components = center.getComponents();
		for (final Component comp : components) {
			if (comp instanceof JPanel panel && containsGebindeHinzufuegenButton(panel)) {
				center.remove(panel);
				break;
			}
		}

		if (aktuelleZeile < 5) {
			// Button immer anzeigen, wenn weniger als 5 Zeilen vorhanden sind
			btnHinzufuegen.setVisible(true);
			// The button stays visible below 5 rows but is disabled when no Gebinde is left to
			// choose or Alles/Rest is active.
			final boolean mayAddRow = hatAuswaehlbareGebindeOptionen() && !isAllesOderRestAktiv();
			btnHinzufuegen.setEnabled(mayAddRow);

			final JPanel hinzufuegenButtonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 20, 0));
			hinzufuegenButtonPanel.setBackground(Config.getAppContentBgColor());
			hinzufuegenButtonPanel.setName(GEBINDE_HINZUFUEGEN_PANEL_NAME);
			final Dimension hinzuPref = btnHinzufuegen.getPreferredSize();
			if (!mayAddRow) {
				// The layered pane uses a null layout, so the button and the overlay get explicit
				// bounds at the button's preferred size.
				final JLayeredPane layered = new JLayeredPane();
				layered.setLayout(null);
				layered.setOpaque(false);
				layered.setPreferredSize(hinzuPref);
				layered.setMinimumSize(hinzuPref);
				btnHinzufuegen.setBounds(0, 0, hinzuPref.width, hinzuPref.height);
				layered.add(btnHinzufuegen, JLayeredPane.DEFAULT_LAYER);
				final JPanel glass = new JPanel();
				glass.setOpaque(false);
				glass.setBounds(0, 0, hinzuPref.width, hinzuPref.height);
				glass.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
				glass.addMouseListener(new MouseAdapter() {
					@Override
					public void mousePressed(final MouseEvent e) {
						showHinzufuegenDisabledExplanation();
					}
				});
				// The transparent overlay sits in a higher layer above the disabled button and
				// catches the press, which the disabled button itself would not act on.
				layered.add(glass, JLayeredPane.DRAG_LAYER);
				hinzufuegenButtonPanel.add(layered);
			} else {
				hinzufuegenButtonPanel.add(btnHinzufuegen);
			}
			final GridBagConstraints addBtnGbc = new GridBagConstraints();
			addBtnGbc.gridx = 0;
			addBtnGbc.gridy = GridBagConstraints.RELATIVE;
			addBtnGbc.weightx = 1.0;
			addBtnGbc.fill = GridBagConstraints.NONE;
			addBtnGbc.anchor = GridBagConstraints.CENTER;
			addBtnGbc.insets = new Insets(8, 20, 20, 20);
			center.add(hinzufuegenButtonPanel, addBtnGbc);
		} else {
			// Button vollständig verstecken wenn 5 Zeilen erreicht
			btnHinzufuegen.setVisible(false);
		}
		center.revalidate();
		center.repaint();
	}

	/** Prüft, ob mindestens eine wählbare Produktgebinde-Option vorhanden ist. */
	private boolean hatAuswaehlbareGebindeOptionen() {
		// The list always starts with the placeholder, so more than one entry means at least one
		// real choice; the custom-entry item counts as a choice too.
		final String[] optionen = getGebindeOptionen();
		return optionen != null && optionen.length > 1;
	}

	/** Holt die individuellen Gebinde-Optionen basierend auf der Haltbarkeit */
	private String[] getGebindeOptionen() {
		// Each call also refreshes alleVerfuegbarenGebinde. Gebinde already selected in rows
		// 0..aktuelleZeile-1 are left out, so a new row offers only unused ones.
		try {
			final List<String> zulaessigeGebinde = ProductConfigurationManager.getInstance()
					.getZulaessigeGebinde(haltbarkeit);

			// Speichere alle verfügbaren Gebinde
			alleVerfuegbarenGebinde = new java.util.ArrayList<>(zulaessigeGebinde);

			// Filtere bereits ausgewählte Gebinde aus allen Zeilen heraus
			final java.util.List<String> optionen = new java.util.ArrayList<>();
			// The placeholder sits at index 0, so freed entries are inserted at index 1.
			optionen.add("Bitte auswählen...");

			for (final String gebinde : zulaessigeGebinde) {
				// Standard-Sonstiges-Einträge überspringen; dafür wird unten ein eigener Eintrag angeboten
				if (SonstigesGebindeSupport.istStandardSonstigesListenEintrag(gebinde)) {
					// Standard Sonstiges entries are left out; "Benutzerdefiniert..." below
					// replaces them when allowed.
					continue;
				}
				// Prüfe, ob das Gebinde bereits in einer anderen Zeile ausgewählt ist
				boolean bereitsAusgewaehlt = false;
				for (int i = 0; i < aktuelleZeile; i++) {
					if (gebindeFelder[i] != null) {
						final String ausgewaehltesGebinde = (String) gebindeFelder[i].getSelectedItem();
						if (gebinde.equals(ausgewaehltesGebinde)) {
							bereitsAusgewaehlt = true;
							break;
						}
					}
				}

				// Füge nur hinzu, wenn es noch nicht ausgewählt ist
				if (!bereitsAusgewaehlt) {
					optionen.add(gebinde);
				}
			}

			// Eintrag für benutzerdefinierte Gebinde, sofern erlaubt
			if (SonstigesGebindeSupport.istSonstigesErlaubt()) {
				optionen.add("Benutzerdefiniert...");
			}
			
			return optionen.toArray(new String[0]);
		} catch (final Exception e) {
			logger.logError("Fehler beim Laden der individuellen Gebinde-Optionen", e);
			// Zeige Dialog asynchron und gib dann Standard-Optionen zurück
			SwingUtilities.invokeLater(() -> {
				CustomDialog.showWarning(this, "Technisches Problem",
						"Es gibt aktuell technische Probleme beim Laden der Gebinde-Optionen.\n\n"
								+ "Bitte kontaktieren Sie den Administrator oder versuchen Sie es später erneut.\n\n"
								+ "Fehlerdetails: " + e.getMessage());
			});
			// Leere Liste bei Fehler
			alleVerfuegbarenGebinde = new java.util.ArrayList<>();
			// On error only the placeholder is returned, so the add button is disabled until
			// options load again. The dialog is queued so the caller is not blocked.
			return new String[]{"Bitte auswählen..."};
		}
	}


	/** Validiert alle Prozent- und Anzahl-Eingaben */
	private void validateProzentAnzahlInputs() {
		int gesamtProzent = 0;
		int zeilenMitProzent = 0;
		int zeilenMitAnzahl = 0;
		final StringBuilder validierungsHinweise = new StringBuilder();

		for (int i = 0; i < aktuelleZeile; i++) {
			if (anzahlFelder[i] != null && !anzahlFelder[i].getText().trim().isEmpty()) {
				final String anzahlText = anzahlFelder[i].getText().trim();

				// "Rest", "100" und "100%" zählen als 100 %
				if ("Rest".equals(anzahlText) || "100".equals(anzahlText) || "100%".equals(anzahlText)) {
					// "Rest", "100" and "100%" count as a full 100 in either mode. Example: rows
					// "60" (percent) and "Rest" add up to 160 here.
					gesamtProzent += 100;
					zeilenMitProzent++;
				} else if (prozentModusAktiv[i]) {
					// Prozent-Modus: Validiere als Prozentsatz
					try {
						final int prozent = Integer.parseInt(anzahlText);
						if (prozent < 0 || prozent > 100) {
							validierungsHinweise.append("Zeile ").append(i + 1).append(": Prozentsatz muss zwischen 0 und 100 liegen.\n");
						}
						// Out-of-range values still go into the sum after the hint. Example: 120
						// and 10 give 130.
						gesamtProzent += prozent;
						zeilenMitProzent++;
					} catch (final NumberFormatException e) {
						validierungsHinweise.append("Zeile ").append(i + 1).append(": Ungültiger Prozentsatz.\n");
					}
				} else {
					// Anzahl-Modus
					try {
						final int anzahl = Integer.parseInt(anzahlText);
						if (anzahl <= 0) {
							validierungsHinweise.append("Zeile ").append(i + 1).append(": Anzahl muss groesser als 0 sein.\n");
						}
						zeilenMitAnzahl++;
					} catch (final NumberFormatException e) {
						validierungsHinweise.append("Zeile ").append(i + 1).append(": Ungültige Anzahl.\n");
					}
				}

				// Validiere Verpackung
				if (kartonFelder[i] != null && !kartonFelder[i].getText().trim().isEmpty()) {
					try {
						final int karton = Integer.parseInt(kartonFelder[i].getText().trim());
						if (karton == 1) {
							validierungsHinweise.append("Zeile ").append(i + 1).append(": Verpackung: Wert '1' ist nicht erlaubt.\n");
						} else if (karton <= 0) {
							validierungsHinweise.append("Zeile ").append(i + 1).append(": Verpackung: Wert muss groesser als 0 sein.\n");
						}
					} catch (final NumberFormatException e) {
						validierungsHinweise.append("Zeile ").append(i + 1).append(": Ungültiger Verpackungs-Wert.\n");
					}
				}
			}
		}

		// Zeige Validierungshinweise in der UI
		if (validierungsHinweise.length() > 0 && lblProzentAnzeige != null) {
			lblProzentAnzeige.setForeground(new Color(255, 0, 0)); // Rot für Fehler
			lblProzentAnzeige.setToolTipText("Validierungsfehler:\n" + validierungsHinweise.toString());
		}

		// Speichere den aktuellen Wert und Flag
		prozentPruefungNötig = (zeilenMitProzent > 0 && gesamtProzent != 100);
		// prozentPruefungNötig and aktuellerGesamtProzent are provisional here;
		// updateProzentAnzeige overwrites both right after this call.
		aktuellerGesamtProzent = gesamtProzent;
	}

	/** Aktualisiert die Anzeige der Gesamt-Prozent-Summe */
	private void updateProzentAnzeige() {
		// Validiere Eingaben bevor die Anzeige aktualisiert wird
		validateProzentAnzahlInputs();

		// Berechne auch die Prozent-Summe für die Anzeige
		int gesamtMenge = 0; // Gesamtmenge (ohne Verpackung) für Anzahl-Modus
		int gesamtProzent = 0; // Gesamtprozent für Prozent-Modus
		int anzahlFelderMitWert = 0;
		boolean allesAusgewaehlt = false;
		boolean anzahlModus = false;
		boolean prozentModus = false;
		final StringBuilder anzahlAnzeige = new StringBuilder();

		for (int i = 0; i < aktuelleZeile; i++) {
			if (anzahlFelder[i] != null && kartonFelder[i] != null) {
				final String anzahlText = anzahlFelder[i].getText().trim();
				final String kartonText = kartonFelder[i].getText().trim();
				// Verwende prozentModusAktiv[i] direkt, da das Label sich ändern kann
				final boolean istProzentModus = prozentModusAktiv[i];

				if (!anzahlText.isEmpty()) {
					try {
						if ("Rest".equals(anzahlText)) {
							// "Rest" entspricht dem verbleibenden Anteil bis 100%
							gesamtProzent += 100;
							prozentModus = true;
							// Für die Anzeige: Nutze "Rest" als Bezeichnung
							if (gebindeFelder[i] != null) {
								final String gebindeArt = (String) gebindeFelder[i].getSelectedItem();
								if (gebindeArt != null && !"Bitte auswählen...".equals(gebindeArt)) {
									if (anzahlAnzeige.length() > 0) {
										anzahlAnzeige.append(" + ");
									}
									anzahlAnzeige.append("Rest ").append(gebindeArt);
								}
							}
						} else if ("100".equals(anzahlText) && istProzentModus) {
							// "100" im Prozent-Modus bedeutet "Alles" - entspricht 100%
							gesamtProzent += 100;
							// In percent mode, a plain "100" is treated as Alles. It sets
							// allesAusgewaehlt, so the summary shows the Alles text.
							allesAusgewaehlt = true;
							prozentModus = true;
						} else {
							final int anzahl = Integer.parseInt(anzahlText);
							// An empty Verpackung counts as 1; a non-numeric value drops the row
							// through the NumberFormatException below.
							final int karton = kartonText.isEmpty() ? 1 : Integer.parseInt(kartonText);

							// Prozent wird basierend auf prozentModusAktiv verwendet
						if (istProzentModus) {
							// Prozent-Modus: Betrachte Anzahl als Prozentsatz
							gesamtProzent += anzahl;
							// In percent mode the number goes into both the percent sum and
							// gesamtMenge. Example: 30 % and 70 % give 100 % and show
							// "Gesamt-Menge: 100 Stk."
							prozentModus = true;
							// Für die Anzeige: Speichere Anzahl als Menge
							gesamtMenge += anzahl;
							// Für die Anzeige: Nutze direkt die Anzahl als Menge
							if (gebindeFelder[i] != null) {
								final String gebindeArt = (String) gebindeFelder[i].getSelectedItem();
								if (gebindeArt != null && !"Bitte auswählen...".equals(gebindeArt)) {
									if (anzahlAnzeige.length() > 0) {
										anzahlAnzeige.append(" + ");
									}
									// Im Prozent-Modus: Zeige auch Prozentsatz an
									anzahlAnzeige.append(anzahl).append("% ").append(gebindeArt);
								}
							}
						} else {
							// Anzahl-Modus: Berechne tatsächliche Menge für die Anzeige
								gesamtMenge += anzahl;
								anzahlModus = true;
								// Für die Anzeige: Anzahl, ggf. mit Verpackung
								if (gebindeFelder[i] != null) {
									final String gebindeArt = (String) gebindeFelder[i].getSelectedItem();
									if (gebindeArt != null && !"Bitte auswählen...".equals(gebindeArt)) {
										if (anzahlAnzeige.length() > 0) {
											anzahlAnzeige.append(" + ");
										}
										// Wenn Karton verwendet wird, zeige nur die Anzahl, nicht die Berechnung
										if (!kartonText.isEmpty() && !"1".equals(kartonText)) {
											// Verpackung is shown only when it is set and not 1.
											// Example: "10x A [Verpackung: 6]".
											anzahlAnzeige.append(anzahl).append("x ").append(gebindeArt)
															.append(" [Verpackung: ").append(karton).append("]");
										} else {
											anzahlAnzeige.append(anzahl).append("x ").append(gebindeArt);
										}
									}
								}
							}
						}
						// Only rows that parsed successfully are counted.
						anzahlFelderMitWert++;
					} catch (final NumberFormatException e) {
						// Ignoriere ungültige Eingaben
					}
				}
			}
		}

		// Berechne finale Werte für die Anzeige
		final int finalGesamtProzent = gesamtProzent;

		// Prüfe auch die Alles-Checkbox direkt beim Start
		boolean allesCheckboxAusgewaehlt = false;
		for (int i = 0; i < aktuelleZeile; i++) {
			if (allesBoxen[i] != null && allesBoxen[i].isSelected()) {
				allesCheckboxAusgewaehlt = true;
				break;
			}
		}
		
		// A selected Alles box overrides the row values: the total becomes 100 and the piece count
		// 0, so the summary never shows the count mode.
		if (allesCheckboxAusgewaehlt) {
			allesAusgewaehlt = true;
			// Wenn Alles ausgewählt ist, wird immer 100% angezeigt (unabhängig von den Eingabefeldern)
			gesamtProzent = 100;
			// Setze gesamtMenge auf 0, damit es in der Anzeige nicht als Anzahl-Modus angezeigt wird
			gesamtMenge = 0;
		}

		// Prüfe auch die Rest-Checkbox
		boolean restAusgewaehlt = false;
		for (int i = 0; i < aktuelleZeile; i++) {
			if (restBoxen[i] != null && restBoxen[i].isSelected()) {
				restAusgewaehlt = true;
				break;
			}
		}
		
		// A selected Rest box pins the total to 100 and clears the check flag, whatever the other
		// rows add up to.
		if (restAusgewaehlt) {
			// "Rest" ergänzt auf 100 %; gesamtMenge bleibt für die Anzeige erhalten
			gesamtProzent = 100;
			prozentPruefungNötig = false; // Rest = 100%, no validation needed
			aktuellerGesamtProzent = 100;
			// Setze immer Prozent-Modus wenn Rest ausgewählt ist, damit "100%" angezeigt wird
			for (int i = 0; i < aktuelleZeile; i++) {
				if (restBoxen[i] != null && restBoxen[i].isSelected()) {
					// Rows with Rest checked are switched into percent mode here as well, so the
					// saved value gets the percent treatment.
					prozentModusAktiv[i] = true;
				}
			}
		} else if (prozentModus && !allesAusgewaehlt && finalGesamtProzent != 100 && finalGesamtProzent > 0) {
			// Setze das Validierungsflag nur für Prozent-Modus (ohne Rest, ohne Alles)
			prozentPruefungNötig = true;
			// The check flag is set only for a percent sum that is neither 0 nor 100. Example: 40
			// % + 50 % = 90 sets it; no percent input at all (sum 0) clears it.
			aktuellerGesamtProzent = finalGesamtProzent;
		} else {
			prozentPruefungNötig = false;
		}

		// Aktualisiere tooltips für alle Eingabefelder basierend auf dem Modus
		updateModusAnzeige();

		// Aktualisiere die Label-Anzeige
		if (lblProzentAnzeige != null) {
			// Standard-Textfarbe
			final Color textColor = Config.getAppTextColor();
			
			String anzeigeText;
			// The summary text is chosen in this priority: Alles, then Rest, then pure count mode,
			// then pure percent mode, then mixed mode. Example, count mode with 10 and 5:
			// "Gesamt-Menge: 10x A + 5x B (15 Stk.)".
			if (allesAusgewaehlt || allesCheckboxAusgewaehlt) {
				// Bei "Alles": Zeige die Summe mit Hinweis auf "Alles"
				anzeigeText = "Gesamt-Prozent: " + gesamtProzent + " % (Alles ausgewählt)";
			} else if (restAusgewaehlt) {
				// Anzeige der Einzelposten inkl. Rest
				anzeigeText = "Gesamt-Menge: " + anzahlAnzeige.toString();
			} else if (anzahlModus && !prozentModus) {
				// Reiner Anzahl-Modus (nur wenn keine Prozent-Modi gleichzeitig aktiv sind)
				anzeigeText = "Gesamt-Menge: " + anzahlAnzeige.toString() + " (" + gesamtMenge + " Stk.)";
			} else if (prozentModus && !anzahlModus) {
				// Prozent-Modus: Wenn 100% erreicht, zeige Gesamtmenge statt Prozent
				if (gesamtProzent == 100) {
					anzeigeText = "Gesamt-Menge: " + gesamtMenge + " Stk.";
				} else {
					anzeigeText = "Gesamt-Prozent: " + gesamtProzent + " %";
				}
		} else if (anzahlModus && prozentModus) {
			// Gemischter Modus - zeige beide Informationen
			anzeigeText = "Gesamt-Menge: " + anzahlAnzeige.toString() + " (" + gesamtMenge + " Stk.)";
		} else {
			anzeigeText = "Bitte geben Sie Gebinde-Informationen ein";
		}
		
		lblProzentAnzeige.setText(anzeigeText);
		lblProzentAnzeige.setForeground(textColor);

		// Aktualisiere Tooltip basierend auf dem Status
		if (gesamtProzent > 100) {
			// The tooltip follows the final total: above 100 warns, 1..99 in percent mode hints at
			// Rest, exactly 100 confirms.
			lblProzentAnzeige.setToolTipText("Warnung: Die Summe der Prozentsätze übersteigt 100%. Bitte überprüfen Sie Ihre Eingaben.");
		} else if (gesamtProzent > 0 && gesamtProzent < 100 && prozentModus) {
			lblProzentAnzeige.setToolTipText("Hinweis: Die Summe der Prozentsätze beträgt weniger als 100%. Verwenden Sie 'Rest' für den verbleibenden Anteil.");
		} else if (gesamtProzent == 100) {
			lblProzentAnzeige.setToolTipText("Perfekt! Die Summe der Prozentsätze beträgt genau 100%.");
		} else {
			lblProzentAnzeige.setToolTipText("Geben Sie Mengen oder Prozentsätze für Ihre Gebinde ein.");
		}
		}
	}

	/** Löscht die Gebindezeile, zu der die übergebene Karte gehört. */
	private void loescheGebindeZeileByPanel(final JPanel rowPanel) {
		int zeilenIndex = -1;
		final Component[] components = center.getComponents();
		// The index of the card among the center components is used as its row index in all the
		// parallel arrays. That holds only because the cards come first and the add-button host
		// panel is always the last child.
		for (int i = 0; i < components.length; i++) {
			if (components[i] == rowPanel) {
				zeilenIndex = i;
				break;
			}
		}

		final int anzahlZeilen = getAnzahlZeilen();
		// The minimum of one row is checked before the index. The delete button stays clickable on
		// a single row precisely so that this message can appear.
		if (anzahlZeilen <= 1) {
			CustomDialog.showInfo(this, "Gebinde löschen",
					"Es muss mindestens eine Gebinde-Zeile erhalten bleiben.\n\n"
							+ "Fügen Sie mit «Weiteres Gebinde hinzufügen» eine weitere Zeile hinzu, wenn Sie diese Zeile entfernen möchten.");
			return;
		}
		// A card that is no longer among the center components is ignored.
		if (zeilenIndex < 0 || zeilenIndex >= anzahlZeilen || anzahlZeilen <= 0) {
			return;
		}
		final boolean confirmed = CustomDialog.showConfirm(this, "Gebinde-Zeile löschen", "Möchten Sie diese Gebinde-Zeile wirklich löschen?");
		if (!confirmed) {
			return;
		}

		// The add-button host panel is taken out before the card is removed. It sits behind the
		// cards, so removing it leaves zeilenIndex pointing at the same card.
		for (int i = components.length - 1; i >= 0; i--) {
			final Component comp = components[i];
			if (comp instanceof JPanel panel && containsGebindeHinzufuegenButton(panel)) {
				center.remove(panel);
				break;
			}
		}

		String geloeschtesGebinde = null;
		// The Gebinde name is read before the arrays are shifted, because after the shift this
		// slot holds the next row's combo.
		if (gebindeFelder[zeilenIndex] != null) {
			final Object selected = gebindeFelder[zeilenIndex].getSelectedItem();
			if (selected != null && !"Bitte auswählen...".equals(selected)) {
				geloeschtesGebinde = (String) selected;
			}
		}

		center.remove(zeilenIndex);

		final int anzahlVorLoeschen = anzahlZeilen;
		// Every later row moves down one slot in every parallel array, prozentModusAktiv included,
		// so that array index and card position match again. Example: deleting row 1 of 4 moves
		// slots 2→1 and 3→2.
		for (int i = zeilenIndex; i < anzahlVorLoeschen - 1; i++) {
			if (i + 1 < gebindeFelder.length && i < gebindeFelder.length) {
				gebindeFelder[i] = gebindeFelder[i + 1];
				anzahlFelder[i] = anzahlFelder[i + 1];
				kartonFelder[i] = kartonFelder[i + 1];
				toggleButtons[i] = toggleButtons[i + 1];
				allesBoxen[i] = allesBoxen[i + 1];
				restBoxen[i] = restBoxen[i + 1];
				anzahlLabels[i] = anzahlLabels[i + 1];
				prozentModusAktiv[i] = prozentModusAktiv[i + 1];
			}
		}

		// A freed name goes back only into the remaining rows. aktuelleZeile still holds the old
		// count, so the bound aktuelleZeile - 1 is the number of rows left. Names not in
		// alleVerfuegbarenGebinde, such as custom Sonstiges entries, are never put back.
		if (geloeschtesGebinde != null && alleVerfuegbarenGebinde.contains(geloeschtesGebinde)) {
			for (int i = 0; i < aktuelleZeile - 1; i++) {
				if (gebindeFelder[i] != null) {
					boolean bereitsVorhanden = false;
					for (int j = 0; j < gebindeFelder[i].getItemCount(); j++) {
						if (geloeschtesGebinde.equals(gebindeFelder[i].getItemAt(j))) {
							bereitsVorhanden = true;
							break;
						}
					}

					if (!bereitsVorhanden) {
						boolean inAndererZeileAusgewaehlt = false;
						for (int j = 0; j < aktuelleZeile - 1; j++) {
							if (j != i && gebindeFelder[j] != null) {
								final String andereAuswahl = (String) gebindeFelder[j].getSelectedItem();
								if (geloeschtesGebinde.equals(andereAuswahl)) {
									inAndererZeileAusgewaehlt = true;
									break;
								}
							}
						}
						if (!inAndererZeileAusgewaehlt) {
							gebindeFelder[i].insertItemAt(geloeschtesGebinde, 1);
						}
					}
				}
			}
		}

		// The old last slot is now a duplicate of its neighbour and is cleared, so loops bounded
		// by aktuelleZeile never see a stale row.
		final int lastIndex = anzahlVorLoeschen - 1;
		if (lastIndex >= 0 && lastIndex < gebindeFelder.length) {
			gebindeFelder[lastIndex] = null;
			anzahlFelder[lastIndex] = null;
			kartonFelder[lastIndex] = null;
			toggleButtons[lastIndex] = null;
			allesBoxen[lastIndex] = null;
			restBoxen[lastIndex] = null;
			anzahlLabels[lastIndex] = null;
			prozentModusAktiv[lastIndex] = false;
		}

		synchronisiereAktuelleZeile();

		if (btnHinzufuegen != null) {
			// Re-enabled after deleting; updateHinzufuegenButtonVisibility below recomputes the
			// final state.
			btnHinzufuegen.setEnabled(true);
		}
		updateHinzufuegenButtonVisibility();
		updateZeilenTitel();
		updateProzentAnzeige();
		updateModusAnzeige();
		updateButtonStates();
		center.revalidate();
		center.repaint();
	}

	/** Löscht eine Gebindezeile anhand ihres Index im Center-Panel. */
	private void loescheGebindeZeile(final int zeilenIndex) {
		if (zeilenIndex >= 0 && zeilenIndex < center.getComponentCount()) {
			final Component comp = center.getComponent(zeilenIndex);
			if (comp instanceof JPanel jp && isGebindeAbschnittKarte(jp)) {
				loescheGebindeZeileByPanel(jp);
			}
		}
	}

	/** Lädt bestehende Gebinde-Daten für den Subauftrag */
	private void ladeBestehendeGebinde() {
		try {
			// Positions are read for subauftragId; only positions with status "Aktiv" count.
			logger.logInfo("GebindePanel.ladeBestehendeGebinde: Start mit hauptauftragId = " + hauptauftragId);
			// Lade alle Positionen für den Auftrag
			final List<AuftragspositionDTO> positionen = auftragspositionService.findByAuftrag(subauftragId);
			final Set<Integer> gebindeIds = new HashSet<>();
			for (final AuftragspositionDTO pos : positionen) {
				if ("Aktiv".equals(pos.getStatus()) && pos.getGebindeId() > 0) {
					gebindeIds.add(pos.getGebindeId());
				}
			}
			// The Gebinde are fetched in one batch for all active positions instead of one lookup
			// per row.
			final Map<Integer, GebindeDTO> gebindeById = gebindeService.findByIds(gebindeIds);
			
			// Erstelle eine Map von Position-Index zu Position für schnellen Zugriff
			// Die Position wird als Gebinde-Index verwendet (1-5)
			final Map<Integer, AuftragspositionDTO> positionMap = new HashMap<>();
			// Active positions are numbered 1..n in the order the service returns them, and that
			// number becomes the row. Only the first 5 are shown.
			int index = 1;
			for (final AuftragspositionDTO pos : positionen) {
				if ("Aktiv".equals(pos.getStatus())) {
					positionMap.put(index++, pos);
				}
			}

			// Lade Daten für jede mögliche Gebinde-Zeile (1-5)
			for (int i = 1; i <= 5; i++) {
				AuftragspositionDTO pos = positionMap.get(i);
				String gebindeArt = null;
				String anzahl = null;
				String karton = null;

				if (pos != null) {
					// Hole Gebinde-Bezeichnung
					if (pos.getGebindeId() > 0) {
						final GebindeDTO gebinde = gebindeById.get(pos.getGebindeId());
						if (gebinde != null) {
							gebindeArt = gebinde.getBezeichnung();
						}
					}

					// Anzahl oder Prozent bestimmen
					// Wenn anzGebindeTyp = "Rest", dann zeigen wir "Rest" im Anzahl-Feld
					if ("Rest".equals(pos.getAnzGebindeTyp())) {
						anzahl = "Rest";
					} else if (pos.getAnzGebinde() != null) {
						anzahl = pos.getAnzGebinde().toString();
						if ("Prozent".equals(pos.getAnzGebindeTyp())) {
							anzahl += "%";
						}
					}

					// Verpackungseinheit (anz_verpackungseinheit)
					if (pos.getAnzVerpackungseinheit() != null) {
						karton = pos.getAnzVerpackungseinheit().toString();
					}
				}

				// A position becomes a row only if it has both a Gebinde name and a quantity;
				// otherwise it is skipped.
				logger.logInfo("GebindePanel.ladeBestehendeGebinde: Zeile " + i + " - Gebinde: " + gebindeArt + ", Anzahl: " + anzahl + ", Verpackung: " + karton);

				// Wenn Daten vorhanden sind, füge eine neue Zeile hinzu und fülle sie aus
				// WICHTIG: Für die erste Zeile (i == 1) KEINE neue Zeile erstellen, da bereits eine leere Zeile existiert
				if (gebindeArt != null && !gebindeArt.isEmpty() && !"Bitte auswählen...".equals(gebindeArt) && anzahl != null && !anzahl.isEmpty()) {
					logger.logInfo("GebindePanel.ladeBestehendeGebinde: Lade Gebinde-Daten für Zeile " + i);
					
					int zeilenIndex;
					// Row 1 reuses the empty row the constructor already added; any later position
					// gets a freshly added row at index aktuelleZeile - 1.
					if (i == 1) {
						// Erste Zeile: Verwende die bereits existierende Zeile
						zeilenIndex = 0; // Erste Zeile hat Index 0
						logger.logInfo("GebindePanel.ladeBestehendeGebinde: Verwende erste Zeile (Index 0)");
					} else {
						// Weitere Zeilen: Füge neue Zeile hinzu
						logger.logInfo("GebindePanel.ladeBestehendeGebinde: Erstelle neue Zeile für Gebinde " + i);
						addGebindeRow();
						zeilenIndex = aktuelleZeile - 1; // Index der neu hinzugefügten Zeile
					}
					
					// Setze Gebinde-Auswahl (wenn nicht leer)
					if (gebindeFelder[zeilenIndex] != null) {
						// Sonstiges-Gebinde: Eintrag sicherstellen und Gebinde-ID an der Combo merken
						if (gebindeArt.startsWith("Sonstiges: ")) {
							// Sonstiges names are not in the standard option list, so the entry is
							// inserted before it is selected. Its Gebinde ID is kept on the combo
							// under "gebindeId_" + name.
							ensureGebindeInCombo(gebindeFelder[zeilenIndex], gebindeArt);
							if (pos.getGebindeId() > 0) {
								gebindeFelder[zeilenIndex].putClientProperty("gebindeId_" + gebindeArt,
										pos.getGebindeId());
							}
							SonstigesGebindeSupport.entferneStandardSonstigesAusCombo(gebindeFelder[zeilenIndex]);
						}
						// Selecting the item fires the row's combo listener, which enables the
						// fields to match the Gebinde before the values below are filled in.
						gebindeFelder[zeilenIndex].setSelectedItem(gebindeArt);
						// Aktiviere Anzahl-Feld direkt nachdem Gebinde gesetzt wurde
						if (gebindeArt != null && !"Bitte auswählen...".equals(gebindeArt)) {
							if (anzahlFelder[zeilenIndex] != null) {
								anzahlFelder[zeilenIndex].setEnabled(true);
							}
						try {
							final boolean kartonMoeglich = ProductConfigurationManager.getInstance()
									.hatVerpackungseinheit(gebindeArt);
							if (kartonFelder[zeilenIndex] != null) {
								kartonFelder[zeilenIndex].setEnabled(kartonMoeglich);
								if (!kartonMoeglich) {
									kartonFelder[zeilenIndex].setText("");
								}
							}
						} catch (final Exception ex) {
							logger.logError("Fehler beim Prüfen der Karton-Möglichkeit für Gebinde: " + gebindeArt, ex);
							if (kartonFelder[zeilenIndex] != null) {
								kartonFelder[zeilenIndex].setEnabled(false);
								kartonFelder[zeilenIndex].setText("");
							}
						}
						} else {
							if (anzahlFelder[zeilenIndex] != null) {
								anzahlFelder[zeilenIndex].setEnabled(false);
							}
							if (kartonFelder[zeilenIndex] != null) {
								kartonFelder[zeilenIndex].setEnabled(false);
								kartonFelder[zeilenIndex].setText("");
							}
						}
					}

					// Prüfe, ob Anzahl ein Prozentwert ist (endet mit %)
					final boolean istProzent = anzahl != null && anzahl.endsWith("%");
					// Percent values are stored with a trailing "%" and shown without it. Example:
					// "40%" becomes "40", with percent mode on.
					String anzahlFuerAnzeige = anzahl;
					
					if (istProzent) {
						// Entferne das % Zeichen für die Anzeige
						anzahlFuerAnzeige = anzahl.substring(0, anzahl.length() - 1).trim();
						// Aktiviere Prozent-Modus für diese Zeile NUR, wenn Prozent explizit gespeichert wurde
						if (zeilenIndex >= 0 && zeilenIndex < prozentModusAktiv.length) {
							prozentModusAktiv[zeilenIndex] = true;
							logger.logInfo("GebindePanel.ladeBestehendeGebinde: Prozent-Modus erkannt für Zeile " + zeilenIndex + " (Wert: " + anzahl + ")");
						}
					} else {
						// Wenn nicht explizit Prozent, dann Anzahl-Modus
						if (zeilenIndex >= 0 && zeilenIndex < prozentModusAktiv.length) {
							prozentModusAktiv[zeilenIndex] = false;
						}
					}

					// Setze Anzahl-Feld ZULETZT, nachdem Gebinde-Feld aktiviert wurde
					// Auch für Prozent-Werte: setze den Wert ohne %
					if (anzahlFelder[zeilenIndex] != null) {
						anzahlFelder[zeilenIndex].setText(anzahlFuerAnzeige);
					}

					// Setze Karton-Feld (nur wenn aktiviert)
					if (kartonFelder[zeilenIndex] != null && kartonFelder[zeilenIndex].isEnabled()) {
						// The stored Verpackung is restored only if the field was enabled, i.e.
						// the Gebinde has a Verpackungseinheit.
						kartonFelder[zeilenIndex].setText(karton != null ? karton : "");
					}

					// Füge Event-Listener hinzu (nur wenn für die Zeile noch keine registriert sind)
					if (zeilenIndex >= 0 && zeilenIndex < gebindeFelder.length && allesBoxen[zeilenIndex] != null
							&& allesBoxen[zeilenIndex].getActionListeners().length == 0) {
						addEventListenersForRow(zeilenIndex);
					}

					// Prüfe auf "Alles" - verwende anzGebindeTyp und anzGebinde aus der Position
					boolean istAlles = false;
					if (pos != null) {
						// Alles is recognised from type "Prozent" with value 100, or failing that
						// from a percent text "100%"; a count of 100 pieces is not Alles.
						final String anzGebindeTyp = pos.getAnzGebindeTyp();
						final Integer anzGebinde = pos.getAnzGebinde();
						// "Alles" wird erkannt, wenn anzGebindeTyp = "Prozent" und anzGebinde = 100
						if ("Prozent".equals(anzGebindeTyp) && anzGebinde != null && anzGebinde.intValue() == 100) {
							istAlles = true;
						} else {
							// Fallback: Wenn Prozent und anzahlFuerAnzeige = "100", dann ist es "Alles"
							istAlles = istProzent && "100".equals(anzahlFuerAnzeige);
						}
					}
					if (istAlles) {
						logger.logInfo("GebindePanel.ladeBestehendeGebinde: 'Alles' erkannt für Zeile " + zeilenIndex
								+ " (Karton: '" + karton + "')");
						applyAllesLogic(zeilenIndex);
						// Alles ends loading early, so later positions are not shown, and the
						// final refresh calls below are skipped; applyAllesLogic runs its own
						// updates.
						return; // Beende Laden da "Alles" bedeutet, dass keine weiteren Zeilen existieren
					}

					// Prüfe auf "Rest" - verwende zuerst anzahlFuerAnzeige, dann anzahl als Fallback
					if ("Rest".equals(anzahlFuerAnzeige) || "Rest".equals(anzahl)) {
						logger.logInfo("GebindePanel.ladeBestehendeGebinde: 'Rest' erkannt für Zeile " + zeilenIndex);
						if (restBoxen[zeilenIndex] != null) {
							restBoxen[zeilenIndex].setSelected(true);
						}
						if (zeilenIndex >= 0 && zeilenIndex < prozentModusAktiv.length) {
							prozentModusAktiv[zeilenIndex] = true;
							logger.logInfo("GebindePanel.ladeBestehendeGebinde: Prozent-Modus für 'Rest' aktiviert für Zeile " + zeilenIndex);
						}
					} else {
						logger.logInfo("GebindePanel.ladeBestehendeGebinde: Zeile " + zeilenIndex
								+ " - Anzahl: " + anzahlFuerAnzeige
								+ ", Prozent-Modus: " + (zeilenIndex >= 0 && zeilenIndex < prozentModusAktiv.length ? prozentModusAktiv[zeilenIndex] : "unbekannt"));
					}
				} else {
					logger.logInfo("GebindePanel.ladeBestehendeGebinde: Keine Daten für Zeile " + i + " (Gebinde: " + gebindeArt + ", Anzahl: " + anzahl + ")");
				}
			}

			synchronisiereAktuelleZeile();
			// Geladene Prozent- und Rest-Zeilen auch im Umschalter als «Prozent» markieren
			for (int i = 0; i < aktuelleZeile; i++) {
				if (prozentModusAktiv[i] && toggleButtons[i] != null
						&& toggleButtons[i].getComponent(0) instanceof JButton anz
						&& toggleButtons[i].getComponent(1) instanceof JButton proz) {
					updateToggleButtonColors(anz, proz, true);
				}
			}
			logger.logInfo("GebindePanel.ladeBestehendeGebinde: Fertig - " + aktuelleZeile + " Zeilen geladen");
			updateProzentAnzeige();
			updateButtonStates(); // Aktualisiere Button-Status nach dem Laden
			updateHinzufuegenButtonVisibility(); // Aktualisiere Button-Sichtbarkeit nach dem Laden
			updateModusAnzeige(); // Aktualisiere Tooltips für alle Eingabefelder
		} catch (final SQLException e) {
			// A database error while loading is only logged; the panel stays usable with the empty
			// first row.
			logger.logError("Fehler beim Laden der Gebinde-Daten: " + e.getMessage(), e);
			// Keine Fehlermeldung anzeigen, da dies nur ein nicht-kritischer Fehler ist
			// Das Panel funktioniert trotzdem weiter
		} catch (final Exception e) {
			logger.logError("Fehler beim Laden der bestehenden Gebinde-Daten: " + e.getMessage(), e);
			CustomDialog.showError(this, "Fehler beim Laden", "Fehler beim Laden der bestehenden Gebinde-Daten: " + e.getMessage());
		}
	}

	/** Speichert die Gebinde-Daten in die Datenbank */
	private void speichereGebinde() {
		// Steps in order: validate all rows, confirm a percent sum other than 100, confirm a pure
		// count entry, then save row by row and navigate only if every row succeeded.
		try {
			// Validierung der Eingaben
			if (aktuelleZeile == 0) {
				CustomDialog.showWarning(this, "Keine Gebinde eingegeben",
						"Bitte geben Sie mindestens ein Gebinde ein, bevor Sie speichern.");
				return;
			}

			final StringBuilder validierungsFehler = new StringBuilder();

			// All row errors are collected first and shown together in one dialog.
			for (int i = 0; i < aktuelleZeile; i++) {
				if (gebindeFelder[i] == null) {
					validierungsFehler.append("Zeile ").append(i + 1).append(": Gebinde-Feld nicht verfügbar\n");
					continue;
				}

				final String gebindeArt = (String) gebindeFelder[i].getSelectedItem();
				final String anzahlText = anzahlFelder[i] != null ? anzahlFelder[i].getText().trim() : "";
				final String kartonText = kartonFelder[i] != null ? kartonFelder[i].getText().trim() : "";

				// Prüfe Gebinde-Auswahl
				if (gebindeArt == null || "Bitte auswählen...".equals(gebindeArt)) {
					validierungsFehler.append("Zeile ").append(i + 1).append(": Bitte wählen Sie eine Gebinde-Art aus\n");
				} else if (SonstigesGebindeSupport.istComboPlatzhalter(gebindeArt)) {
					validierungsFehler.append("Zeile ").append(i + 1)
							.append(": Bitte erfassen Sie das Sonstiges-Gebinde vollständig\n");
				}

				// Prüfe Anzahl
				if (anzahlText.isEmpty()) {
					validierungsFehler.append("Zeile ").append(i + 1).append(": Bitte geben Sie eine Anzahl ein\n");
				} else if (!"Rest".equals(anzahlText) && !"Alles".equals(anzahlText)) {
					// "Rest" and "Alles" are taken as they are; everything else must be an
					// integer, 0..100 in percent mode or above 0 in count mode.
					try {
						if (prozentModusAktiv[i]) {
							// Prozent-Modus
							final int prozent = Integer.parseInt(anzahlText);
							if (prozent < 0 || prozent > 100) {
								validierungsFehler.append("Zeile ").append(i + 1)
									.append(": Prozentsatz muss zwischen 0 und 100 liegen\n");
							}
						} else {
							// Anzahl-Modus
							final int anzahl = Integer.parseInt(anzahlText);
							if (anzahl <= 0) {
								validierungsFehler.append("Zeile ").append(i + 1)
									.append(": Anzahl muss groesser als 0 sein\n");
							}
						}
					} catch (final NumberFormatException e) {
						validierungsFehler.append("Zeile ").append(i + 1).append(": Ungültige Anzahl/Prozent\n");
					}
				}

				// Prüfe Karton
				if (!kartonText.isEmpty()) {
					try {
						final int karton = Integer.parseInt(kartonText);
						// A Verpackung of 1 is rejected separately; 0 and negative values are
						// rejected as well.
						if (karton == 1) {
							validierungsFehler.append("Zeile ").append(i + 1).append(": Verpackung: Wert '1' ist nicht erlaubt\n");
						} else if (karton <= 0) {
							validierungsFehler.append("Zeile ").append(i + 1).append(": Verpackung: Anzahl muss groesser als 0 sein\n");
						}
					} catch (final NumberFormatException e) {
						validierungsFehler.append("Zeile ").append(i + 1).append(": Ungültige Verpackungs-Anzahl\n");
					}
				}
			}

			// Zeige Validierungsfehler
			if (validierungsFehler.length() > 0) {
				CustomDialog.showError(SwingUtilities.getWindowAncestor(this), "Validierungsfehler",
						"Bitte korrigieren Sie folgende Fehler:\n\n" + validierungsFehler.toString());
				return;
			}

			// Prüfe Prozent-Summe (wenn nicht 100%) - warne den Benutzer
			if (prozentPruefungNötig) {
				// prozentPruefungNötig and aktuellerGesamtProzent come from the last
				// updateProzentAnzeige call.
				String message = "Die Gesamtsumme der Prozentsätze beträgt " + aktuellerGesamtProzent + "% statt 100%.\n\n";
				
				if (aktuellerGesamtProzent > 100) {
					message += "Warnung: Die Summe übersteigt 100%. Dies kann zu Problemen führen.\n\n";
				} else {
					message += "Hinweis: Die Summe ist unvollständig. Verwenden Sie 'Rest' für den verbleibenden Anteil.\n\n";
				}
				
				message += "Möchten Sie fortfahren oder die Werte anpassen?";
				
				final boolean confirmed = CustomDialog.showConfirm(this,
						"Prozent-Summe unvollständig",
						message,
						"Werte anpassen",
						"Fortfahren");
				
				// A negative answer returns to editing and focuses the first row that has a
				// quantity.
				if (!confirmed) {
					// Benutzer möchte Werte anpassen - setze Fokus auf erstes Eingabefeld
					for (int i = 0; i < aktuelleZeile; i++) {
						if (anzahlFelder[i] != null && !anzahlFelder[i].getText().trim().isEmpty()) {
							anzahlFelder[i].requestFocusInWindow();
							break;
						}
					}
					return;
				}
			}

			// Prüfe Anzahl-Modus - wenn nur Anzahl verwendet wird, frage nach
			boolean nurStueckzahlen = true;
			// Any percent, Rest or Alles row skips the piece-count confirmation.
			for (int i = 0; i < aktuelleZeile; i++) {
				if (prozentModusAktiv[i]) {
					nurStueckzahlen = false;
					break;
				}
				final String anzText = anzahlFelder[i] != null ? anzahlFelder[i].getText().trim() : "";
				if ("Alles".equals(anzText) || "Rest".equals(anzText)) {
					nurStueckzahlen = false;
					break;
				}
			}

			if (nurStueckzahlen) {
				final boolean confirmed = CustomDialog.showConfirmInfo(this,
						"Eingabe prüfen",
						"Sie haben Stückzahlen eingegeben. Haben Sie alle gewünschten Gebinde erfasst?\n\nFalls Ihr gesamter Saft abgefüllt werden soll, können Sie auch den Prozent-Modus verwenden.");
				if (!confirmed) {
					return;
				}
			}

			// Speichere die Gebinde-Daten
			boolean speicherungErfolgreich = true;
			final StringBuilder speicherFehler = new StringBuilder();
			// aktualisiereGebindeNachIndex ersetzt eine Position durch eine neue am Ende: die nächste
			// noch nicht ersetzte bestehende Position steht deshalb immer an Index 1.
			final int bestehende = aktivePositionen().size();

			for (int i = 0; i < aktuelleZeile; i++) {
				if (gebindeFelder[i] != null) {
					final String gebindeArt = (String) gebindeFelder[i].getSelectedItem();
					final String anzahlText = anzahlFelder[i] != null ? anzahlFelder[i].getText().trim() : "";
					final String kartonText = kartonFelder[i] != null ? kartonFelder[i].getText().trim() : "";

					// Im Prozent-Modus Prozentzeichen anhängen; "Alles" wird als 100% gespeichert
					String anzahlTextFuerDB = anzahlText;
					// Percent rows are saved with a "%" suffix, with Alles as "100%" and "Rest"
					// kept as is. Example: percent-mode "40" is saved as "40%".
					if (prozentModusAktiv[i] && !anzahlText.isEmpty()) {
						if (!"Rest".equals(anzahlText) && !anzahlText.endsWith("%")) {
							// Prüfe, ob es "Alles" ist
							if ("Alles".equals(anzahlText) || (allesBoxen[i] != null && allesBoxen[i].isSelected())) {
								// "Alles" = 100%
								anzahlTextFuerDB = "100%";
							} else {
								// Normale Prozent-Zahl: Füge % hinzu
								anzahlTextFuerDB = anzahlText + "%";
							}
						}
					}

					logger.logInfo("GebindePanel.speichereGebinde: Zeile " + (i + 1) + " - Gebinde: '" + gebindeArt + "', Anzahl: '" + anzahlText + "', Anzahl für DB: '" + anzahlTextFuerDB + "', Karton: '" + kartonText + "', Prozent-Modus: " + prozentModusAktiv[i]);

					try {
						// Speichere den Eintrag über den Service
						auftragspositionService.aktualisiereGebindeNachIndex(subauftragId, i < bestehende ? 1 : i + 1, gebindeArt, anzahlTextFuerDB, kartonText);
					} catch (final SQLException e) {
						// A failing row does not stop the loop; rows saved before it are not
						// undone here.
						speicherungErfolgreich = false;
						speicherFehler.append("Zeile ").append(i + 1).append(": ").append(e.getMessage()).append("\n");
						logger.logError("Fehler beim Speichern von Gebinde-Zeile " + (i + 1), e);
					} catch (final IllegalArgumentException e) {
						speicherungErfolgreich = false;
						speicherFehler.append("Zeile ").append(i + 1).append(": ").append(e.getMessage()).append("\n");
						logger.logError("Fehler beim Speichern von Gebinde-Zeile " + (i + 1), e);
					}
				}
			}

			// Prüfe Speicherungsergebnis
			if (speicherungErfolgreich) {
				// Bestehende Positionen, deren Zeile entfernt wurde, stehen jetzt vorne: deaktivieren
				final List<AuftragspositionDTO> aktive = aktivePositionen();
				for (int k = 0; k < bestehende - aktuelleZeile; k++) {
					auftragspositionService.loeschePosition(aktive.get(k).getAuftragspositionId());
				}
				// Navigation happens only after every row was saved.
				if (mainFrameClient != null) {
					if (returnToKundeUebersichtAfterSave) {
						mainFrameClient.zeigePanelKundeUebersicht(hauptauftragId);
					} else {
						// The customer ID is looked up only for the Subauftrag list; the overview
						// needs only the Hauptauftrag.
						final int kndId = hauptauftragService.getKundenId(hauptauftragId);
						mainFrameClient.zeigePanelSubauftraege(hauptauftragId, kndId);
					}
				}
			} else {
				CustomDialog.showError(this, "Speicherfehler",
						"Fehler bei der Speicherung:\n\n" + speicherFehler.toString() +
						"\nBitte versuchen Sie es erneut oder kontaktieren Sie den Administrator.");
			}

		} catch (final Exception e) {
			logger.logError("Unerwarteter Fehler beim Speichern der Gebinde-Daten", e);
			CustomDialog.showError(this, "Systemfehler",
					"Ein unerwarteter Fehler ist aufgetreten:\n" + e.getMessage() +
					"\n\nBitte kontaktieren Sie den Administrator.");
		}
	}

	private List<AuftragspositionDTO> aktivePositionen() throws SQLException {
		return auftragspositionService.findByAuftrag(subauftragId).stream()
				.filter(p -> "Aktiv".equals(p.getStatus())).toList();
	}

	/**
	 * Setzt die UI-Logik für "Alles" in einer bestimmten Zeile:
	 * Entfernt alle anderen Zeilen, setzt Anzahl auf 100 und Prozent-Modus aktiv.
	 */
	private void applyAllesLogic(final int zeilenIndex) {
		// Entferne alle anderen Zeilen
		for (int i = center.getComponentCount() - 1; i >= 0; i--) {
			// Every component except zeilenIndex is removed, the host panel included. The
			// remaining card then sits at index 0, and the rest of this method addresses array
			// slot 0.
			if (i != zeilenIndex) {
				center.remove(i);
			}
		}
		verschiebeZeileNachVorne(zeilenIndex);

		synchronisiereAktuelleZeile();
		updateZeilenTitel();
		center.revalidate();
		center.repaint();

		// Setze Checkboxen
		if (restBoxen[0] != null) {
			restBoxen[0].setSelected(false);
		}
		if (allesBoxen[0] != null) {
			allesBoxen[0].setSelected(true);
			logger.logInfo("GebindePanel.applyAllesLogic: 'Alles' Checkbox aktiviert für Zeile 0");
		}

		// Setze Anzahl auf 100 und deaktiviere Anzahl-Feld, aber aktiviere Karton-Feld
		if (anzahlFelder[0] != null) {
			anzahlFelder[0].setText("100");
			// Under Alles the quantity stays locked at 100 while the Verpackung remains editable.
			anzahlFelder[0].setEnabled(false);
		}
		if (kartonFelder[0] != null) {
			kartonFelder[0].setText("");
			kartonFelder[0].setEnabled(true);
		}

		// Aktiviere Prozent-Modus für die verbleibende Zeile
		prozentModusAktiv[0] = true;
		
		// Deaktiviere Hinzufügen-Button, da nur eine Zeile erlaubt ist
		if (btnHinzufuegen != null) {
			btnHinzufuegen.setEnabled(false);
		}

		updateButtonStates();
		updateProzentAnzeige();
		updateModusAnzeige();
		updateHinzufuegenButtonVisibility();
	}

	/** true wenn in der Zeile bereits Anzahl (Prozent/Stück) oder Verpackungseinheiten erfasst sind. */
	private boolean zeileHatAnzahlOderVerpackungEingabe(final int rowIndex) {
		// Unlike rowHasMengeOderVerpackungEingabe, this also counts text in a disabled Verpackung
		// field.
		if (rowIndex < 0 || rowIndex >= 5) {
			return false;
		}
		final String a = anzahlFelder[rowIndex] != null ? anzahlFelder[rowIndex].getText().trim() : "";
		final String k = kartonFelder[rowIndex] != null ? kartonFelder[rowIndex].getText().trim() : "";
		return !a.isEmpty() || !k.isEmpty();
	}

	/**
	 * Vor Übernahme von «Alles» oder «Rest»: falls schon Mengen/Verpackung eingetragen sind, explizit bestätigen,
	 * da diese beim Setzen der neuen Zeile überschrieben bzw. geleert werden.
	 */
	private boolean bestaetigeMengenfelderVorAllesOderRest(final int rowIndex, final boolean fuerAlles) {
		if (!zeileHatAnzahlOderVerpackungEingabe(rowIndex)) {
			return true;
		}
		final String modus = fuerAlles ? "Alles" : "Rest";
		return CustomDialog.showConfirmInfo(this, "Aktuelle Eingaben überschreiben?",
				"In Anzahl und/oder Verpackung sind bereits Werte eingetragen.\n"
						+ "Mit \"" + modus + "\" werden diese Eingaben ersetzt bzw. geleert.\n\n"
						+ "Möchten Sie fortfahren?");
	}

	/** Stellt sicher, dass das Sonstiges-Gebinde in der Combo-Liste vorhanden und auswählbar ist. */
	private void ensureGebindeInCombo(final JComboBox<String> combo, final String bezeichnung) {
		// No-op for an empty name or an existing entry; a new entry goes right after the
		// placeholder.
		if (combo == null || bezeichnung == null || bezeichnung.isEmpty()) {
			return;
		}
		for (int j = 0; j < combo.getItemCount(); j++) {
			if (bezeichnung.equals(combo.getItemAt(j))) {
				return;
			}
		}
		combo.insertItemAt(bezeichnung, 1);
	}

	/** Behandelt die Auswahl von „Benutzerdefiniert…“ für eine Gebindezeile. */
	private void behandleSonstigesGebindeAuswahl(final int zeilenIndex) {
		if (!SonstigesGebindeSupport.istSonstigesErlaubt() || gebindeFelder[zeilenIndex] == null) {
			return;
		}

		final Window w = SwingUtilities.getWindowAncestor(this);
		final Frame parent = w instanceof Frame ? (Frame) w : null;
		final GebindeDialog dialog = new GebindeDialog(parent, null, true, true);
		dialog.setVisible(true);
		final Integer gebindeId = dialog.getGespeicherteGebindeId();

		if (!dialog.isGespeichert()) {
			// The dialog can return an ID even when it was not saved; that temporary Gebinde is
			// deleted if nothing uses it.
			if (gebindeId != null) {
				try {
					ProductConfigurationManager.getInstance().deleteTemporaerGebindeIfUnused(gebindeId);
				} catch (final Exception ex) {
					logger.logWarning("Temporäres Gebinde konnte nicht bereinigt werden: " + ex.getMessage());
				}
			}
			// Auswahl zurücksetzen, ohne den Auswahl-Listener auszulösen
			gebindeFelder[zeilenIndex].putClientProperty("isProgrammaticChange", true);
			gebindeFelder[zeilenIndex].setSelectedItem("Bitte auswählen...");
			// The flag is cleared right away, so later user selections reach the listener again.
			gebindeFelder[zeilenIndex].putClientProperty("isProgrammaticChange", false);
			return;
		}

		if (gebindeId == null) {
			CustomDialog.showError(this, "Fehler", "Das Sonstiges-Gebinde konnte nicht angelegt werden.");
			gebindeFelder[zeilenIndex].putClientProperty("isProgrammaticChange", true);
			gebindeFelder[zeilenIndex].setSelectedItem("Bitte auswählen...");
			gebindeFelder[zeilenIndex].putClientProperty("isProgrammaticChange", false);
			return;
		}

		// The canonical name from the dialog is replaced by the stored name when the lookup
		// succeeds; on a database error the canonical name is kept.
		String bezeichnung = SonstigesGebindeSupport.kanonischeBezeichnung(dialog.getBezeichnung());
		try {
			final GebindeDTO gebinde = gebindeService.findById(gebindeId);
			if (gebinde != null && gebinde.getBezeichnung() != null && !gebinde.getBezeichnung().isEmpty()) {
				bezeichnung = gebinde.getBezeichnung();
			}
		} catch (final SQLException ex) {
			logger.logWarning("Bezeichnung für Sonstiges-Gebinde " + gebindeId + ": " + ex.getMessage());
		}

		ensureGebindeInCombo(gebindeFelder[zeilenIndex], bezeichnung);
		// The Gebinde ID is kept on the combo under "gebindeId_" + name, and previousSelection is
		// updated so that a later change can free this name.
		gebindeFelder[zeilenIndex].putClientProperty("gebindeId_" + bezeichnung, gebindeId);
		gebindeFelder[zeilenIndex].putClientProperty("isProgrammaticChange", true);
		gebindeFelder[zeilenIndex].setSelectedItem(bezeichnung);
		gebindeFelder[zeilenIndex].putClientProperty("isProgrammaticChange", false);
		gebindeFelder[zeilenIndex].putClientProperty("previousSelection", bezeichnung);

		for (int i = 0; i < aktuelleZeile; i++) {
			if (i != zeilenIndex && gebindeFelder[i] != null) {
				// The new Sonstiges name and the standard Sonstiges entries are removed from every
				// other row, which keeps each Gebinde unique per row.
				gebindeFelder[i].removeItem(bezeichnung);
				SonstigesGebindeSupport.entferneStandardSonstigesAusCombo(gebindeFelder[i]);
			}
		}
		SonstigesGebindeSupport.entferneStandardSonstigesAusCombo(gebindeFelder[zeilenIndex]);

		if (anzahlFelder[zeilenIndex] != null) {
			anzahlFelder[zeilenIndex].setEnabled(true);
		}
		if (kartonFelder[zeilenIndex] != null) {
			// For Sonstiges Gebinde the Verpackung is always locked and cleared.
			kartonFelder[zeilenIndex].setEnabled(false);
			kartonFelder[zeilenIndex].setText("");
		}

		// Deferred so that the refresh runs after the combo's own event handling.
		SwingUtilities.invokeLater(() -> {
			updateButtonStates();
			updateProzentAnzeige();
			updateModusAnzeige();
		});
	}

	/** Fügt Event-Listener für eine bestimmte Zeile hinzu */
	private void addEventListenersForRow(final int zeilenIndex) {
		// Gebinde-Auswahl Listener - entferne andere ausgewählte Gebinde
		if (gebindeFelder[zeilenIndex] != null) {
			gebindeFelder[zeilenIndex].addActionListener(new java.awt.event.ActionListener() {
				@Override
				public void actionPerformed(final java.awt.event.ActionEvent e) {
				final int zeilenIndex = zeilenIndexVon(e.getSource(), gebindeFelder);
				// Programmatische Änderungen (Flag in behandleSonstigesGebindeAuswahl gesetzt) ignorieren
				final Boolean isProg = (Boolean) gebindeFelder[zeilenIndex].getClientProperty("isProgrammaticChange");
				// Selections set by code with the isProgrammaticChange flag are ignored, so
				// resetting the combo does not run this listener again.
				if (Boolean.TRUE.equals(isProg)) {
					return;
				}

				final String selectedGebinde = (String) gebindeFelder[zeilenIndex].getSelectedItem();

				if (SonstigesGebindeSupport.istComboPlatzhalter(selectedGebinde)) {
					// Choosing the custom-entry item opens the Sonstiges dialog instead of the
					// normal handling.
					behandleSonstigesGebindeAuswahl(zeilenIndex);
					return;
				}

				// Hole das vorherige Gebinde (sollte im ClientProperty gespeichert sein)
				final String previousGebinde = (String) gebindeFelder[zeilenIndex].getClientProperty("previousSelection");

				if (selectedGebinde != null && !"Bitte auswählen...".equals(selectedGebinde)) {
					// Entferne das neu ausgewählte Gebinde aus allen anderen Zeilen
					for (int i = 0; i < aktuelleZeile; i++) {
						if (i != zeilenIndex && gebindeFelder[i] != null) {
							// Each Gebinde may be chosen in only one row, so the new choice is
							// removed from every other combo.
							gebindeFelder[i].removeItem(selectedGebinde);
						}
					}

					// Gebe das vorherige Gebinde wieder frei (wenn es eines gab und es in allen verfügbaren Gebinden ist)
					// ABER: Gebe es nur frei, wenn es auch tatsächlich nicht in einer anderen Zeile ausgewählt ist
					if (previousGebinde != null && !"Bitte auswählen...".equals(previousGebinde) && 
					    alleVerfuegbarenGebinde.contains(previousGebinde)) {
						// Prüfe, ob das vorherige Gebinde in einer anderen Zeile ausgewählt ist
						boolean inAndererZeileAusgewaehlt = false;
						// The previous choice is given back to the other rows only if no other row
						// still has it selected.
						for (int j = 0; j < aktuelleZeile; j++) {
							if (j != zeilenIndex && gebindeFelder[j] != null) {
								final String andereAuswahl = (String) gebindeFelder[j].getSelectedItem();
								if (previousGebinde.equals(andereAuswahl)) {
									inAndererZeileAusgewaehlt = true;
									break;
								}
							}
						}
						
						// Nur freigeben, wenn es nicht in einer anderen Zeile ausgewählt ist
						if (!inAndererZeileAusgewaehlt) {
							for (int i = 0; i < aktuelleZeile; i++) {
								if (i != zeilenIndex && gebindeFelder[i] != null) {
									// Prüfe, ob das Element bereits in der Liste vorhanden ist
									boolean bereitsVorhanden = false;
									for (int j = 0; j < gebindeFelder[i].getItemCount(); j++) {
										if (previousGebinde.equals(gebindeFelder[i].getItemAt(j))) {
											bereitsVorhanden = true;
											break;
										}
									}
									if (!bereitsVorhanden) {
										// Index 1 places the freed entry directly after the "Bitte
										// auswählen..." placeholder at index 0.
										gebindeFelder[i].insertItemAt(previousGebinde, 1);
									}
								}
							}
						}
					}

					// Speichere die aktuelle Auswahl für die nächste Änderung
					gebindeFelder[zeilenIndex].putClientProperty("previousSelection", selectedGebinde);

					// Prüfe Karton-Möglichkeit für das ausgewählte Gebinde
					// ABER: Respektiere "Alles" und "Rest" Checkboxen - diese haben Vorrang
					final boolean restInDieserZeile = restBoxen[zeilenIndex] != null && restBoxen[zeilenIndex].isSelected();
					final boolean allesInDieserZeile = allesBoxen[zeilenIndex] != null && allesBoxen[zeilenIndex].isSelected();
					final boolean kartonMoeglich = ProductConfigurationManager.getInstance()
							.hatVerpackungseinheit(selectedGebinde);

					// Rest and Alles take precedence over the normal enabling. Rest keeps both
					// fields locked; Alles keeps the quantity locked and allows only the
					// Verpackung.
					if (restInDieserZeile) {
						// Wenn "Rest" ausgewählt ist, setze Anzahl auf "Rest" und deaktiviere Anzahl-Feld
						if (anzahlFelder[zeilenIndex] != null) {
							anzahlFelder[zeilenIndex].setText("Rest");
							anzahlFelder[zeilenIndex].setEnabled(false);
						}
						if (kartonFelder[zeilenIndex] != null) {
							kartonFelder[zeilenIndex].setText("");
							kartonFelder[zeilenIndex].setEnabled(false);
						}
					} else if (allesInDieserZeile) {
						// Wenn "Alles" ausgewählt ist, Eingaben bleiben gesperrt
						// Nur Karton-Feld kann aktiviert werden, falls Gebinde Karton-Möglichkeit hat
						if (anzahlFelder[zeilenIndex] != null) {
							anzahlFelder[zeilenIndex].setEnabled(false);
							// Text bleibt "100" (wird nicht geändert)
						}
						if (kartonFelder[zeilenIndex] != null) {
							kartonFelder[zeilenIndex].setEnabled(kartonMoeglich);
							if (!kartonMoeglich) {
								kartonFelder[zeilenIndex].setText("");
							}
							// Wenn Karton möglich, bleibt der aktuelle Text erhalten
						}
					} else {
						// Normaler Fall: Aktiviere Eingabefelder, der Text bleibt erhalten
						if (anzahlFelder[zeilenIndex] != null) {
							anzahlFelder[zeilenIndex].setEnabled(true);
						}
						if (kartonFelder[zeilenIndex] != null) {
							// Karton-Feld bleibt aktiviert, wenn Karton möglich ist - Text bleibt erhalten
							kartonFelder[zeilenIndex].setEnabled(kartonMoeglich);
							if (!kartonMoeglich) {
								kartonFelder[zeilenIndex].setText("");
							}
						}
					}
				} else {
					// Kein Gebinde ausgewählt - gebe das vorherige Gebinde wieder frei
					// ABER: Prüfe, ob das vorherige Gebinde in einer anderen Zeile ausgewählt ist
					if (previousGebinde != null && !"Bitte auswählen...".equals(previousGebinde) && 
					    alleVerfuegbarenGebinde.contains(previousGebinde)) {
						for (int i = 0; i < aktuelleZeile; i++) {
							if (i != zeilenIndex && gebindeFelder[i] != null) {
								// Prüfe, ob das Element bereits in der Liste vorhanden ist
								boolean bereitsVorhanden = false;
								for (int j = 0; j < gebindeFelder[i].getItemCount(); j++) {
									if (previousGebinde.equals(gebindeFelder[i].getItemAt(j))) {
										bereitsVorhanden = true;
										break;
									}
								}
								if (!bereitsVorhanden) {
									// Prüfe, ob es in einer anderen Zeile ausgewählt ist
									boolean inAndererZeileAusgewaehlt = false;
									for (int j = 0; j < aktuelleZeile; j++) {
										if (j != i && gebindeFelder[j] != null) {
											final String andereAuswahl = (String) gebindeFelder[j].getSelectedItem();
											if (previousGebinde.equals(andereAuswahl)) {
												inAndererZeileAusgewaehlt = true;
												break;
											}
										}
									}
									if (!inAndererZeileAusgewaehlt) {
										gebindeFelder[i].insertItemAt(previousGebinde, 1);
									}
								}
							}
						}
					}
					// With nothing selected, the row no longer holds a Gebinde, so nothing is
					// freed on the next change.
					gebindeFelder[zeilenIndex].putClientProperty("previousSelection", null);

					// Deaktiviere Eingabefelder, wenn kein Gebinde ausgewählt ist
					if (anzahlFelder[zeilenIndex] != null) {
						anzahlFelder[zeilenIndex].setEnabled(false);
						anzahlFelder[zeilenIndex].setText("");
					}
					if (kartonFelder[zeilenIndex] != null) {
						kartonFelder[zeilenIndex].setEnabled(false);
						kartonFelder[zeilenIndex].setText("");
					}
				}
				// Deferred so that the updates see the combo state after all item listeners have
				// finished.
				SwingUtilities.invokeLater(() -> {
					updateButtonStates();
					updateHinzufuegenButtonVisibility();
				});
				}
			});
		}

		// Alles-Checkbox Listener für diese Zeile
		if (allesBoxen[zeilenIndex] != null) {
			allesBoxen[zeilenIndex].addActionListener(new java.awt.event.ActionListener() {
				@Override
				public void actionPerformed(final java.awt.event.ActionEvent e) {
				int zeilenIndex = zeilenIndexVon(e.getSource(), allesBoxen);
				if (allesBoxen[zeilenIndex].isSelected()) {
					logger.logInfo("GebindePanel: Alles Checkbox " + zeilenIndex + " wurde ausgewählt");
					
					// Existing quantity or Verpackung input must be confirmed before Alles
					// overwrites it; declining resets the box.
					if (!bestaetigeMengenfelderVorAllesOderRest(zeilenIndex, true)) {
						allesBoxen[zeilenIndex].setSelected(false);
						return;
					}

					// Prüfe, ob mehr als eine Zeile existiert und biete Bestätigung an
					final int anzahlZeilen = getAnzahlZeilen();
					// A second confirmation is needed only when other rows would be removed.
					final boolean bestaetigungErforderlich = anzahlZeilen > 1;
					
					boolean bestaetigt = true;
					if (bestaetigungErforderlich) {
						bestaetigt = CustomDialog.showConfirm(GebindePanel.this,
								"Gebinde-Zeilen entfernen",
								"Durch die Auswahl von 'Alles' werden alle anderen Gebinde-Zeilen entfernt.\n\n"
										+ "Möchten Sie wirklich fortfahren?");
					}
					
					if (bestaetigt) {
						// Benutzer hat bestätigt oder keine Bestätigung erforderlich
						final int currentZeilenIndex = zeilenIndex;

						// Entferne alle anderen Zeilen
						if (anzahlZeilen > 1) {
							// Entferne alle Zeilen außer der aktuellen von hinten nach vorne
							for (int k = center.getComponentCount() - 1; k >= 0; k--) {
								// Removal runs from the back so that lower indices stay valid. It
								// also removes the add-button host panel, which
								// updateHinzufuegenButtonVisibility later appends again.
								if (k != currentZeilenIndex) {
									center.remove(k);
								}
							}
							verschiebeZeileNachVorne(currentZeilenIndex);
							zeilenIndex = 0;
							synchronisiereAktuelleZeile();
							updateZeilenTitel();
							center.revalidate();
							center.repaint();
						}

						// Deaktiviere alle "Rest"-Buttons (auch wenn sie nicht ausgewählt sind)
						for (int j = 0; j < aktuelleZeile; j++) {
							if (restBoxen[j] != null) {
								restBoxen[j].setEnabled(false);
								logger.logInfo("GebindePanel: Rest Button " + j + " deaktiviert");
							}
						}

						// Deaktiviere "Gebinde hinzufügen" Button
						if (btnHinzufuegen != null) {
							btnHinzufuegen.setEnabled(false);
							logger.logInfo("GebindePanel: Hinzufügen-Button deaktiviert");
						}

						// Setze Anzahl auf 100 und deaktiviere Anzahl-Feld
						// Bei "Alles" auch Karton-Feld leeren
						if (anzahlFelder[zeilenIndex] != null) {
							anzahlFelder[zeilenIndex].setText("100");
							anzahlFelder[zeilenIndex].setEnabled(false);
						}
						if (kartonFelder[zeilenIndex] != null) {
							kartonFelder[zeilenIndex].setText(""); // Karton-Feld leeren bei "Alles"
						}

						// Aktiviere Prozent-Modus für die verbleibende Zeile und setze den Toggle-Button-Status
						prozentModusAktiv[zeilenIndex] = true;
						
						if (toggleButtons[zeilenIndex] != null) {
							// This disables only the container panel; its two buttons keep their
							// own enabled state.
							toggleButtons[zeilenIndex].setEnabled(false);
							logger.logInfo("GebindePanel: Toggle-Button " + zeilenIndex + " deaktiviert (Alles aktiv)");
						}
						
						// Setze den Toggle-Button auf Prozent-Modus
						if (toggleButtons[zeilenIndex] != null) {
							JButton anzBtn = null;
							JButton prozBtn = null;
							for (final Component t : toggleButtons[zeilenIndex].getComponents()) {
								if (t instanceof JButton jb) {
									if ("Anzahl".equals(jb.getText())) {
										anzBtn = jb;
									}
									if ("Prozent".equals(jb.getText())) {
										prozBtn = jb;
									}
								}
							}
							if (anzBtn != null && prozBtn != null) {
								// updateToggleButtonColors re-enables both buttons. They end up
								// disabled only because the updateButtonStates call queued below
								// runs afterwards and disables them again.
								updateToggleButtonColors(anzBtn, prozBtn, true); // true = Prozent-Modus
								logger.logInfo("GebindePanel: Toggle-Button auf 'Prozent' gesetzt für Zeile " + zeilenIndex);
							}
						}

						// Aktualisiere UI
						SwingUtilities.invokeLater(() -> {
							updateButtonStates();
							updateProzentAnzeige();
							updateModusAnzeige();
						});
					} else {
						// Benutzer hat abgelehnt - setze Checkbox zurück
						if (allesBoxen[zeilenIndex] != null) {
							allesBoxen[zeilenIndex].setSelected(false);
						}
					}
				} else {
					logger.logInfo("GebindePanel: Alles Checkbox " + zeilenIndex + " wurde deaktiviert");

					// Alles wurde deaktiviert - Eingabefelder nur aktivieren, wenn ein Gebinde ausgewählt ist
					// WICHTIG: Anzahl löschen, damit Summe korrekt neu berechnet wird
					if (anzahlFelder[zeilenIndex] != null) {
						// The quantity is cleared because it still holds the "100" set by Alles,
						// which would otherwise stay in the sum.
						anzahlFelder[zeilenIndex].setText(""); // Feld leeren!
						// Prüfe, ob Gebinde ausgewählt ist, bevor das Feld aktiviert wird
						final String selectedGebinde = (gebindeFelder[zeilenIndex] != null) ? 
								(String) gebindeFelder[zeilenIndex].getSelectedItem() : null;
						final boolean gebindeAusgewaehlt = selectedGebinde != null && !"Bitte auswählen...".equals(selectedGebinde);
						anzahlFelder[zeilenIndex].setEnabled(gebindeAusgewaehlt);
					}
					if (kartonFelder[zeilenIndex] != null) {
						// Prüfe, ob Gebinde ausgewählt ist und Kartonmöglichkeit hat
						final String selectedGebinde = (gebindeFelder[zeilenIndex] != null) ? 
								(String) gebindeFelder[zeilenIndex].getSelectedItem() : null;
						if (selectedGebinde != null && !"Bitte auswählen...".equals(selectedGebinde)) {
							final boolean kartonMoeglich = ProductConfigurationManager.getInstance()
									.hatVerpackungseinheit(selectedGebinde);
							kartonFelder[zeilenIndex].setEnabled(kartonMoeglich);
						} else {
							kartonFelder[zeilenIndex].setEnabled(false);
						}
					}
					if (toggleButtons[zeilenIndex] != null) {
						toggleButtons[zeilenIndex].setEnabled(true);
					}

					// Aktiviere "Rest"-Buttons wieder für alle Zeilen
					for (int i = 0; i < aktuelleZeile; i++) {
						if (restBoxen[i] != null) {
							restBoxen[i].setEnabled(true);
						}
						if (anzahlFelder[i] != null) {
							// Prüfe, ob Gebinde ausgewählt ist
							final String selectedGebinde = (gebindeFelder[i] != null) ? 
									(String) gebindeFelder[i].getSelectedItem() : null;
							final boolean gebindeAusgewaehlt = selectedGebinde != null && !"Bitte auswählen...".equals(selectedGebinde);
							anzahlFelder[i].setEnabled(gebindeAusgewaehlt);
						}
						if (kartonFelder[i] != null) {
							// Prüfe, ob Gebinde ausgewählt ist und Kartonmöglichkeit hat
							final String selectedGebinde = (gebindeFelder[i] != null) ? 
									(String) gebindeFelder[i].getSelectedItem() : null;
							if (selectedGebinde != null && !"Bitte auswählen...".equals(selectedGebinde)) {
								final boolean kartonMoeglich = ProductConfigurationManager.getInstance()
										.hatVerpackungseinheit(selectedGebinde);
								kartonFelder[i].setEnabled(kartonMoeglich);
							} else {
								kartonFelder[i].setEnabled(false);
							}
						}
						if (toggleButtons[i] != null) {
							toggleButtons[i].setEnabled(true);
						}
					}

					// Aktiviere "Gebinde hinzufügen" Button wieder
					if (btnHinzufuegen != null) {
						// The add button is re-enabled here; updateButtonStates then decides the
						// final state from the row count and the available options.
						btnHinzufuegen.setEnabled(true);
					}

					// Deaktiviere Prozent-Modus für diese Zeile
					prozentModusAktiv[zeilenIndex] = false;

					// Aktualisiere UI
					SwingUtilities.invokeLater(() -> {
						// Titles are renumbered first, so aktuelleZeile is recounted before the
						// button and sum updates loop over it.
						updateZeilenTitel();
						updateButtonStates();
						updateProzentAnzeige();
						updateModusAnzeige(); // Aktualisiere Tooltips
						updateHinzufuegenButtonVisibility();
					});
				}
				}
			});
		}

		// Rest-Checkbox Listener für diese Zeile
		if (restBoxen[zeilenIndex] != null) {
			restBoxen[zeilenIndex].addActionListener(new java.awt.event.ActionListener() {
				@Override
				public void actionPerformed(final java.awt.event.ActionEvent e) {
				final int zeilenIndex = zeilenIndexVon(e.getSource(), restBoxen);
				if (restBoxen[zeilenIndex].isSelected()) {
					logger.logInfo("GebindePanel: Rest Checkbox " + zeilenIndex + " wurde ausgewählt");
					// Rest writes the text "Rest" into the quantity field; it is counted as 100 %
					// and saved as is.
					if (!bestaetigeMengenfelderVorAllesOderRest(zeilenIndex, false)) {
						restBoxen[zeilenIndex].setSelected(false);
						return;
					}
					// Setze Anzahl auf "Rest" und deaktiviere Anzahl-Feld
					// Bei "Rest" auch Karton-Feld leeren
					if (anzahlFelder[zeilenIndex] != null) {
						anzahlFelder[zeilenIndex].setText("Rest");
						anzahlFelder[zeilenIndex].setEnabled(false);
					}
					if (kartonFelder[zeilenIndex] != null) {
						kartonFelder[zeilenIndex].setText(""); // Karton-Feld leeren bei "Rest"
						kartonFelder[zeilenIndex].setEnabled(false);
					}

					// Aktiviere Prozent-Modus für diese Zeile
					prozentModusAktiv[zeilenIndex] = true;

					// Aktualisiere UI
					SwingUtilities.invokeLater(() -> {
						updateButtonStates();
						updateProzentAnzeige();
						updateModusAnzeige();
					});
				} else {
					logger.logInfo("GebindePanel: Rest Checkbox " + zeilenIndex + " wurde deaktiviert");

					// Rest wurde deaktiviert - Eingabefelder nur aktivieren, wenn ein Gebinde ausgewählt ist
					// WICHTIG: Anzahl löschen, damit Summe korrekt neu berechnet wird
					if (anzahlFelder[zeilenIndex] != null) {
						anzahlFelder[zeilenIndex].setText(""); // Feld leeren!
						// Prüfe, ob Gebinde ausgewählt ist, bevor das Feld aktiviert wird
						final String selectedGebinde = (gebindeFelder[zeilenIndex] != null) ? 
								(String) gebindeFelder[zeilenIndex].getSelectedItem() : null;
						final boolean gebindeAusgewaehlt = selectedGebinde != null && !"Bitte auswählen...".equals(selectedGebinde);
						anzahlFelder[zeilenIndex].setEnabled(gebindeAusgewaehlt);
					}
					if (kartonFelder[zeilenIndex] != null) {
						// Prüfe, ob Gebinde ausgewählt ist und Kartonmöglichkeit hat
						final String selectedGebinde = (gebindeFelder[zeilenIndex] != null) ? 
								(String) gebindeFelder[zeilenIndex].getSelectedItem() : null;
						if (selectedGebinde != null && !"Bitte auswählen...".equals(selectedGebinde)) {
							final boolean kartonMoeglich = ProductConfigurationManager.getInstance()
									.hatVerpackungseinheit(selectedGebinde);
							kartonFelder[zeilenIndex].setEnabled(kartonMoeglich);
						} else {
							kartonFelder[zeilenIndex].setEnabled(false);
						}
					}

					// Deaktiviere Prozent-Modus für diese Zeile
					prozentModusAktiv[zeilenIndex] = false;

					// Reaktiviere "Gebinde hinzufügen" Button
					if (btnHinzufuegen != null) {
						btnHinzufuegen.setEnabled(true);
					}

					// Aktualisiere UI
					SwingUtilities.invokeLater(() -> {
						updateButtonStates();
						updateProzentAnzeige();
						updateModusAnzeige(); // Aktualisiere Tooltips
						updateHinzufuegenButtonVisibility();
					});
				}
				}
			});
		}
	}

	/** Liefert den aktuellen Zeilenindex der Komponente in den Zeilen-Arrays, -1 wenn nicht vorhanden. */
	private static int zeilenIndexVon(final Object quelle, final Object[] felder) {
		for (int i = 0; i < felder.length; i++) {
			if (felder[i] == quelle) {
				return i;
			}
		}
		return -1;
	}

	/** Verschiebt die verbliebene Zeile in Slot 0 und leert alle übrigen Slots. */
	private void verschiebeZeileNachVorne(final int zeilenIndex) {
		gebindeFelder[0] = gebindeFelder[zeilenIndex];
		anzahlFelder[0] = anzahlFelder[zeilenIndex];
		kartonFelder[0] = kartonFelder[zeilenIndex];
		toggleButtons[0] = toggleButtons[zeilenIndex];
		allesBoxen[0] = allesBoxen[zeilenIndex];
		restBoxen[0] = restBoxen[zeilenIndex];
		anzahlLabels[0] = anzahlLabels[zeilenIndex];
		prozentModusAktiv[0] = prozentModusAktiv[zeilenIndex];
		for (int i = 1; i < gebindeFelder.length; i++) {
			gebindeFelder[i] = null;
			anzahlFelder[i] = null;
			kartonFelder[i] = null;
			toggleButtons[i] = null;
			allesBoxen[i] = null;
			restBoxen[i] = null;
			anzahlLabels[i] = null;
			prozentModusAktiv[i] = false;
		}
	}

	/** 
	 * Gibt die Anzahl der aktuell angezeigten Gebinde-Zeilen zurück.
	 */
	private int getAnzahlZeilen() {
		// Counts only panels marked as Gebinde cards, so the add-button host panel is never
		// counted.
		int anzahl = 0;
		for (int i = 0; i < center.getComponentCount(); i++) {
			final Component comp = center.getComponent(i);
			if (comp instanceof JPanel panel && isGebindeAbschnittKarte(panel)) {
				anzahl++;
			}
		}
		return anzahl;
	}

	/**
	 * Synchronisiert {@link #aktuelleZeile} mit der tatsächlichen Anzahl angezeigter Zeilen.
	 */
	private void synchronisiereAktuelleZeile() {
		aktuelleZeile = getAnzahlZeilen();
	}

	/**
	 * Aktualisiert die Überschriften der Gebinde-Zeilen basierend auf ihrer Position.
	 * Nach dem Löschen einer Zeile wird die Nummerierung neu vergeben.
	 */
	private void updateZeilenTitel() {
		// Renumbers the titles 1..n in card order and then recounts aktuelleZeile.
		int zeilenNummer = 1;
		
		// Durchsuche alle Komponenten im center Panel
		for (int i = 0; i < center.getComponentCount(); i++) {
			final Component comp = center.getComponent(i);
			
			// Prüfe, ob es sich um ein Zeilen-Panel handelt
			if (comp instanceof JPanel row && isGebindeAbschnittKarte(row)) {
				setAbschnittTitel(row, zeilenNummer);
				zeilenNummer++;
			}
		}
		
		// Stelle sicher, dass aktuelleZeile auch stimmt
		synchronisiereAktuelleZeile();
	}

	/** Aktualisiert die Button-Zustände basierend auf "Alles"/"Rest" Auswahl */
	private void updateButtonStates() {
		boolean allesAktiv = false;
		boolean restAktiv = false;

		// Prüfe, ob "Alles" oder "Rest" in einer Zeile aktiviert ist
		for (int i = 0; i < aktuelleZeile; i++) {
			if (allesBoxen[i] != null && allesBoxen[i].isSelected()) {
				allesAktiv = true;
				break;
			}
		}

		for (int i = 0; i < aktuelleZeile; i++) {
			if (restBoxen[i] != null && restBoxen[i].isSelected()) {
				restAktiv = true;
				break;
			}
		}

		logger.logInfo("GebindePanel.updateButtonStates: Alles aktiv: " + allesAktiv + ", Rest aktiv: " + restAktiv);

		// Prüfe, ob nur eine Zeile vorhanden ist
		final int anzahlZeilen = getAnzahlZeilen();
		final boolean nurEineZeile = (anzahlZeilen <= 1);

		// Deaktiviere Rest-Buttons, wenn Alles ausgewählt ist
		// Deaktiviere Alles-Buttons, wenn Rest ausgewählt ist
		// Deaktiviere Rest-Buttons, wenn nur eine Zeile vorhanden ist
		for (int i = 0; i < aktuelleZeile; i++) {
			// Rules: Alles disables every Rest box, Rest disables every Alles box, and Rest needs
			// more than one row. The box of the active mode stays enabled so it can be unticked.
			if (allesAktiv) {
				// Wenn Alles aktiv ist: Deaktiviere Rest-Buttons, aber Alles-Buttons bleiben aktiviert
				if (restBoxen[i] != null) {
					restBoxen[i].setEnabled(false);
					logger.logInfo("GebindePanel.updateButtonStates: Rest Button " + i + " deaktiviert (Alles aktiv)");
				}
				// Alles-Buttons müssen immer aktiviert bleiben, damit sie deaktiviert werden können
				if (allesBoxen[i] != null) {
					allesBoxen[i].setEnabled(true);
				}
			} else if (restAktiv) {
				// Wenn Rest aktiv ist: Deaktiviere Alles-Buttons, Rest-Buttons bleiben aktiviert (außer wenn nur eine Zeile vorhanden ist)
				if (allesBoxen[i] != null) {
					allesBoxen[i].setEnabled(false);
					logger.logInfo("GebindePanel.updateButtonStates: Alles Button " + i + " deaktiviert (Rest aktiv)");
				}
				// Rest-Button kann nur aktiviert werden, wenn mehr als eine Zeile vorhanden ist
				if (restBoxen[i] != null) {
					if (nurEineZeile) {
						restBoxen[i].setEnabled(false);
						logger.logInfo("GebindePanel.updateButtonStates: Rest Button " + i + " deaktiviert (nur eine Zeile)");
					} else {
						restBoxen[i].setEnabled(true);
					}
				}
			} else {
				// Wenn weder aktiv: Alles-Buttons aktiv, Rest-Buttons nur bei mehr als einer Zeile
				if (allesBoxen[i] != null) {
					allesBoxen[i].setEnabled(true);
				}
				// Rest-Button kann nur aktiviert werden, wenn mehr als eine Zeile vorhanden ist
				if (restBoxen[i] != null) {
					if (nurEineZeile) {
						restBoxen[i].setEnabled(false);
						logger.logInfo("GebindePanel.updateButtonStates: Rest Button " + i + " deaktiviert (nur eine Zeile)");
					} else {
						restBoxen[i].setEnabled(true);
					}
				}
			}
		}

		// Wenn weder Alles noch Rest aktiv ist, aktiviere "Gebinde hinzufügen" und alle Toggle-Buttons
		if (!allesAktiv && !restAktiv) {
			if (btnHinzufuegen != null) {
				// With neither mode active, more rows may be added only below 5 rows and while a
				// selectable Gebinde is left.
				final boolean canAddMoreRows = (aktuelleZeile < 5);
				final boolean hasSelectableOptions = hatAuswaehlbareGebindeOptionen();
				btnHinzufuegen.setEnabled(canAddMoreRows && hasSelectableOptions);
				logger.logInfo("GebindePanel.updateButtonStates: Hinzufügen-Button Status aktualisiert (kein Alles/Rest aktiv)");
			}

			// Aktiviere alle Toggle-Buttons
			for (int i = 0; i < aktuelleZeile; i++) {
				if (toggleButtons[i] != null) {
					final Component[] toggleInhalt = toggleButtons[i].getComponents();
					for (final Component toggle : toggleInhalt) {
						if (toggle instanceof JButton button) {
							button.setEnabled(true);
							logger.logInfo("GebindePanel.updateButtonStates: Toggle-Button " + i + " aktiviert");
						}
					}
				} else {
					// Fallback when no toggle panel reference is stored: search the card body for
					// the first panel whose first two children are buttons.
					try {
						if (i < center.getComponentCount()
								&& center.getComponent(i) instanceof JPanel karteRow
								&& isGebindeAbschnittKarte(karteRow)) {
							final JPanel koerper = getAbschnittKoerper(karteRow);
							if (koerper != null) {
								walkToggleButtonsInKoerper(koerper, false, false);
							}
						}
					} catch (final Exception e) {
						logger.logInfo("GebindePanel.updateButtonStates: Fehler beim Finden des Toggle-Buttons für Zeile " + i + ": " + e.getMessage());
					}
				}
			}
		} else {
			// Deaktiviere "Gebinde hinzufügen" Button wenn Alles oder Rest aktiv ist
			if (btnHinzufuegen != null) {
				btnHinzufuegen.setEnabled(false);
				logger.logInfo("GebindePanel.updateButtonStates: Hinzufügen-Button deaktiviert (Alles/Rest aktiv)");
			}

			// Finde die Zeile, in der Rest aktiv ist (falls vorhanden)
			int restZeileIndex = -1;
			if (restAktiv) {
				for (int i = 0; i < aktuelleZeile; i++) {
					if (restBoxen[i] != null && restBoxen[i].isSelected()) {
						restZeileIndex = i;
						break;
					}
				}
			}

			// Deaktiviere alle Toggle-Buttons
			// - Wenn Alles aktiv: Alle Toggle-Buttons deaktivieren
			// - Wenn Rest aktiv: Nur Toggle-Button der "Rest" Zeile deaktivieren
			for (int i = 0; i < aktuelleZeile; i++) {
				boolean sollDeaktiviertWerden = false;
				if (allesAktiv) {
					// Bei "Alles" werden alle Toggle-Buttons deaktiviert
					sollDeaktiviertWerden = true;
				} else if (restAktiv && i == restZeileIndex) {
					// Bei "Rest" wird nur der Toggle-Button der Rest-Zeile deaktiviert
					sollDeaktiviertWerden = true;
				}

				// For an Alles row, or the Rest row, the toggle buttons are disabled and the row
				// is forced into percent mode. Other rows are re-enabled.
				if (sollDeaktiviertWerden) {
					if (toggleButtons[i] != null) {
						final Component[] toggleInhalt = toggleButtons[i].getComponents();
						for (final Component toggle : toggleInhalt) {
							if (toggle instanceof JButton button) {
								button.setEnabled(false);
								// Setze auf Prozent
								if ("Prozent".equals(button.getText())) {
									// setSelected only changes the button model. The visible
									// highlight comes from updateToggleButtonColors.
									button.setSelected(true);
									logger.logInfo("GebindePanel.updateButtonStates: Toggle-Button " + i + " auf Prozent gesetzt");
								}
							}
						}
						// WICHTIG: Setze prozentModusAktiv auf true für Alles oder Rest
						prozentModusAktiv[i] = true;
						logger.logInfo("GebindePanel.updateButtonStates: Toggle-Button " + i + " deaktiviert und auf Prozent gesetzt");
					} else {
						try {
							if (i < center.getComponentCount()
									&& center.getComponent(i) instanceof JPanel karteRow
									&& isGebindeAbschnittKarte(karteRow)) {
								final JPanel koerper = getAbschnittKoerper(karteRow);
								if (koerper != null) {
									walkToggleButtonsInKoerper(koerper, true, true);
								}
							}
						} catch (final Exception e) {
							logger.logInfo("GebindePanel.updateButtonStates: Fehler beim Finden des Toggle-Buttons für Zeile " + i + ": " + e.getMessage());
						}
					}
				} else {
					// Für Zeilen, die nicht deaktiviert werden sollen, stelle sicher, dass sie aktiviert sind
					if (toggleButtons[i] != null) {
						final Component[] toggleInhalt = toggleButtons[i].getComponents();
						for (final Component toggle : toggleInhalt) {
							if (toggle instanceof JButton button) {
								button.setEnabled(true);
								logger.logInfo("GebindePanel.updateButtonStates: Toggle-Button " + i + " aktiviert");
							}
						}
					}
				}
			}
		}

		// Stelle sicher, dass alle Buttons korrekt aktualisiert werden
		if (btnHinzufuegen != null) {
			btnHinzufuegen.revalidate();
			btnHinzufuegen.repaint();
		}
		for (int i = 0; i < aktuelleZeile; i++) {
			if (allesBoxen[i] != null) {
				allesBoxen[i].revalidate();
				allesBoxen[i].repaint();
			}
			if (restBoxen[i] != null) {
				restBoxen[i].revalidate();
				restBoxen[i].repaint();
			}
			if (toggleButtons[i] != null) {
				toggleButtons[i].revalidate();
				toggleButtons[i].repaint();
			}
		}
		
		// Aktualisiere Panel-Sichtbarkeit nach Button-Aktualisierung
		SwingUtilities.invokeLater(() -> {
			// Deferred so that the host panel is rebuilt after the current event; it reads the
			// enabled state set above.
			updateHinzufuegenButtonVisibility();
		});

		// More than one row means deleting is allowed; only the tooltip and cursor change.
		applyGebindeLoeschenButtonState(anzahlZeilen > 1);
	}

	/** Löschen-Buttons bleiben aktiv; bei nur einer Zeile erklärt ein Klick den Ausschluss. */
	private void applyGebindeLoeschenButtonState(final boolean loeschenErlaubt) {
		// Delete buttons are never disabled, so a click on the last row still reaches the
		// explanation in loescheGebindeZeileByPanel.
		for (int i = 0; i < center.getComponentCount(); i++) {
			final Component comp = center.getComponent(i);
			if (comp instanceof JPanel row && isGebindeAbschnittKarte(row)) {
				final JButton loeschenBtn = findGebindeLoeschenButton(row);
				if (loeschenBtn != null) {
					loeschenBtn.setEnabled(true);
					loeschenBtn.setToolTipText(loeschenErlaubt
							? "Diese Gebinde-Zeile entfernen"
							: "Mindestens eine Gebinde-Zeile muss erhalten bleiben. Tippen Sie auf den Button für eine kurze Erklärung.");
					loeschenBtn.setCursor(loeschenErlaubt
							? Cursor.getDefaultCursor()
							: Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
				}
			}
		}
	}

	/**
	 * Looks for the delete button by its name prefix "btnLoeschen_", searching the card tree depth
	 * first.
	 */
	private static JButton findGebindeLoeschenButton(final Component root) {
		if (root instanceof JButton jb && jb.getName() != null && jb.getName().startsWith("btnLoeschen_")) {
			return jb;
		}
		if (root instanceof Container c) {
			for (final Component ch : c.getComponents()) {
				final JButton found = findGebindeLoeschenButton(ch);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** Findet die Subauftrag-ID für einen gegebenen Hauptauftrag */
	private int findeSubauftragId(final int hauptauftragId) {
		// When several Subaufträge exist, the first one is used. If none is found or the query
		// fails, the Hauptauftrag ID itself is returned.
		try {
			final List<AuftragDTO> auftraege = auftragService.findByHauptauftrag(hauptauftragId);
			if (auftraege != null && !auftraege.isEmpty()) {
				// Nimm den ersten Subauftrag (falls mehrere vorhanden sind)
				final int subauftragId = (int) auftraege.get(0).getAuftragId();
				logger.logInfo("GebindePanel.findeSubauftragId: Gefunden Subauftrag-ID " + subauftragId + " für Hauptauftrag " + hauptauftragId);
				return subauftragId;
			}
			logger.logInfo("GebindePanel.findeSubauftragId: Kein Subauftrag gefunden für Hauptauftrag " + hauptauftragId);
			return hauptauftragId; // Fallback
		} catch (final SQLException e) {
			logger.logError("GebindePanel.findeSubauftragId: Fehler beim Finden der Subauftrag-ID: " + e.getMessage(), e);
			return hauptauftragId; // Fallback
		}
	}

	/** Zeigt die Hilfe als Popup an */
	private void zeigeHilfePopup() {
		final StringBuilder hilfeText = new StringBuilder();
		hilfeText.append("<html><div style='width: 500px;'>");
		hilfeText.append("<h2>").append("Stammdatenverwaltung").append(" - Hilfe</h2>");
		
		hilfeText.append("<p><b>Grundfunktionen:</b></p>");
		hilfeText.append("<ul>");
		hilfeText.append("<li><b>Gebinde auswählen:</b> Wählen Sie ein Gebinde aus der Dropdown-Liste aus</li>");
		hilfeText.append("<li><b>Anzahl-Modus:</b> Geben Sie konkrete Mengen ein (z.B. 100 für 100 Stk.)</li>");
		hilfeText.append("<li><b>Prozent-Modus:</b> Geben Sie Prozentsätze ein (z.B. 60 für 60%)</li>");
		hilfeText.append("<li><b>Verpackung:</b> Anzahl der Verpackungseinheiten (z. B. Kartons; optional, muss &gt; 1 sein)</li>");
		hilfeText.append("</ul>");
		
		hilfeText.append("<p><b>Spezielle Funktionen:</b></p>");
		hilfeText.append("<ul>");
		hilfeText.append("<li><b>Alles:</b> Markiert 100% der Gesamtmenge. Löscht alle anderen Gebinde-Zeilen und deaktiviert weitere Eingaben</li>");
		hilfeText.append("<li><b>Rest:</b> Verwendet den verbleibenden Anteil bis 100%. Nur verfügbar, wenn mehr als eine Zeile existiert</li>");
		hilfeText.append("<li><b>Weiteres Gebinde hinzufügen:</b> Fügt eine neue Gebinde-Zeile hinzu (max. 5 Zeilen)</li>");
		hilfeText.append("<li><b>Gebinde löschen:</b> Entfernt eine Gebinde-Zeile</li>");
		hilfeText.append("</ul>");
		
		hilfeText.append("<p><b>Wichtige Regeln:</b></p>");
		hilfeText.append("<ul>");
		hilfeText.append("<li>Jedes Gebinde kann nur einmal ausgewählt werden</li>");
		hilfeText.append("<li>Bei Prozent-Modus muss die Summe = 100% ergeben</li>");
		hilfeText.append("<li>Verwenden Sie 'Rest' für den letzten Anteil, wenn die Summe noch nicht 100% erreicht</li>");
		hilfeText.append("<li>Verpackung: Wert '1' ist nicht erlaubt (muss &gt; 1 sein)</li>");
		hilfeText.append("<li>Wenn nur eine Zeile existiert, ist 'Rest' deaktiviert</li>");
		hilfeText.append("</ul>");
		
		hilfeText.append("<p><b>Visuelle Hinweise:</b></p>");
		hilfeText.append("<ul>");
		hilfeText.append("<li>Heller Hintergrund bei Prozent-Modus</li>");
		hilfeText.append("<li>Weisser Hintergrund bei Anzahl-Modus</li>");
		hilfeText.append("<li>Die Gesamt-Prozent-Anzeige zeigt die aktuelle Summe an</li>");
		hilfeText.append("</ul>");
		
		hilfeText.append("<p><b>Tipps:</b></p>");
		hilfeText.append("<ul>");
		hilfeText.append("<li>Beginnen Sie mit dem grössten Anteil</li>");
		hilfeText.append("<li>Verwenden Sie 'Rest' für den letzten Anteil</li>");
		hilfeText.append("<li>Überprüfen Sie die Gesamt-Prozent-Anzeige vor dem Speichern</li>");
		hilfeText.append("<li>Bei 'Alles' werden automatisch alle anderen Zeilen entfernt</li>");
		hilfeText.append("</ul>");
		
		hilfeText.append("</div></html>");
		
		CustomDialog.showInfo(this, "Hilfe - Stammdatenverwaltung", hilfeText.toString());
	}

	/** Aktualisiert die Anzeige basierend auf dem Modus (Anzahl/Prozent) */
	private void updateModusAnzeige() {
		// Aktualisiere tooltips für alle Eingabefelder basierend auf dem Modus
		for (int i = 0; i < aktuelleZeile; i++) {
			// Tooltips are cleared and each label is synced to its row mode; rows without both
			// fields are skipped.
			if (anzahlFelder[i] != null && kartonFelder[i] != null) {
				// Tooltips zurücksetzen
				anzahlFelder[i].setToolTipText(null);
				kartonFelder[i].setToolTipText(null);

				// Aktualisiere die Bezeichnung des Labels basierend auf dem Modus
				if (anzahlLabels[i] != null) {
					anzahlLabels[i].setText(prozentModusAktiv[i] ? "Prozent" : "Anzahl");
				}
			}
		}
	}
}
