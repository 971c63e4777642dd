package gui.panel;

import core.Config;
import gui.chart.ApexChartView;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.sql.SQLException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import service.DatenauswertungService;

import util.BasePanel;
import util.LogManager;
import util.RoundedCornerBorder;
import util.SvgLoader;

public class PanelDatenauswertungChartJS extends BasePanel {
	
	private static final LogManager logger = LogManager.getInstance();
	
	// Service
	private DatenauswertungService datenauswertungService;
	
	// UI Components
	private JComboBox<String> monatDropdown;
	private JLabel monatLabel;
	
	private JComboBox<String> diagrammTypDropdown;

	// Dashboard-Charts (6)
	private ApexChartView[] dashboardCharts = new ApexChartView[6];

	private JLabel emptyStateIconLabel;
	private JLabel emptyStateTitle;
	private JLabel emptyStateSubtitle;
	private JLabel emptyStateSuggestions;

	// UI Design Colors
	private static final Color CARD_BG = Color.WHITE;
	private static final Color BORDER_SUBTLE = new Color(226, 232, 240);
	
	private static final Color TEXT_MUTED = new Color(100, 116, 139);

	private JPanel reportTilesPanel;

	/** Öffnet einen Bericht anhand von {@code reportKey} und lädt das Diagramm. */
	private void openLinkedReportTab(String reportKey) {
		// Does nothing while the report dropdown has not been built yet.
		if (diagrammTypDropdown == null) return;
		// Order matters. The key is resolved before it is selected, and updateMonatDropdownState
		// reads the dropdown's new selection, so it must run after setSelectedItem and before the
		// chart is loaded.
		reportKey = resolveReportTyp(reportKey);
		diagrammTypDropdown.setSelectedItem(reportKey);
		selectNavButton(findNavButtonForReportType(reportKey));
		updateMonatDropdownState();
		ladeDiagramm();
	}

	private JButton findNavButtonForReportType(String reportKey) {
		if (reportTilesPanel == null || reportKey == null) return null;
		for (Component c : reportTilesPanel.getComponents()) {
			// Matches tile buttons by their "reportType" client property. If no tile carries the
			// key, this returns null.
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
		JPanel card = new JPanel(new BorderLayout(0, 8));
		card.setAlignmentX(Component.LEFT_ALIGNMENT);
		card.setBackground(CARD_BG);
		card.setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createLineBorder(BORDER_SUBTLE, 1),
				BorderFactory.createEmptyBorder(14, 14, 14, 14)));
		card.add(createDashboardChartCardHeader(title, linkedReportKey), BorderLayout.NORTH);
		// Preferred size is 420x200. The minimum of 200x160 lets the card shrink in narrow
		// layouts.
		ApexChartView cp = new ApexChartView(new Dimension(420, 200));
		cp.setMinimumSize(new Dimension(200, 160));
		cp.setBackground(CARD_BG);
		// chartIndex must be 0 to 5 because dashboardCharts has six slots. Reusing an index
		// replaces the earlier chart reference.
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
	 * Only these two exact type strings enable the month filter. They must match the dropdown
	 * items character for character.
	 */
	private static boolean auswertungBrauchtMonatsfilter(String typ) {
		return "Übersicht Dashboard".equals(typ)
				|| "Übersicht der produzierten Menge pro Produktionstag (Kalender)".equals(typ);
	}

	private void updateMonatDropdownState() {
		// A null selection becomes "", which disables the month filter.
		final String typ = diagrammTypDropdown != null ? Objects.toString(diagrammTypDropdown.getSelectedItem(), "") : "";
		boolean monatAktiv = auswertungBrauchtMonatsfilter(typ);
		// monatDropdown is not null-checked, unlike monatLabel, so it must exist before this runs.
		monatDropdown.setEnabled(monatAktiv);
		if (monatLabel != null) {
			monatLabel.setEnabled(monatAktiv);
			monatLabel.setForeground(monatAktiv ? Config.getAppTextColor() : TEXT_MUTED);
		}
	}

	/**
	 * Sekundärbutton: abgerundeter Rahmen, Hand-Cursor.
	 */
	private void styleSecondaryButton(JButton btn) {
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
		JPanel panel = new JPanel(new GridBagLayout());
		panel.setBackground(CARD_BG);
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.insets = new Insets(0, 0, 24, 0);
		gbc.anchor = GridBagConstraints.CENTER;

		ImageIcon chartIcon = SvgLoader.loadSvgIcon("/rsc/Icon/svg/chart-bar.svg", 72, 72);
		JLabel iconLabel = new JLabel(chartIcon != null ? chartIcon : null);
		// If the SVG cannot be loaded, a 72-point emoji stands in for the icon.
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
		// The longer hint list is shown only when istProduktionskontierungAktiv returns true.
		String welcomeHint = istProduktionskontierungAktiv()
				? "Mengenrapport Obstverarbeitung · Jahresvergleich · Monatsvergleich · Tagesauflistung · Artenvergleich · Auswertungskategorien & Konten"
				: "Jahresvergleich · Monatsvergleich · Tagesauflistung · Artenvergleich";
		JLabel hintLabel = new JLabel(welcomeHint);
		hintLabel.setFont(Config.getAppFont().deriveFont(Font.PLAIN, 12f));
		hintLabel.setForeground(TEXT_MUTED);
		panel.add(hintLabel, gbc);

		return panel;
	}

	private static String htmlEscapeForSwing(String s) {
		if (s == null) return "";
		// "&" must be replaced first; otherwise the "&" inside the entities added by the later
		// replacements would be escaped again. A null input yields an empty string.
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/**
	 * Zentrierter Empty-State-Block (Icon, Titel, Untertitel, Vorschläge).
	 */
	private JPanel createEmptyDataPanel() {
		JPanel outer = new JPanel(new GridBagLayout());
		outer.setBackground(Color.WHITE);
		GridBagConstraints gbc = new GridBagConstraints();
		// REMAINDER with full weights lets the single box take all spare space, which centres it
		// in the outer panel.
		gbc.gridwidth = GridBagConstraints.REMAINDER;
		gbc.weightx = 1.0;
		gbc.weighty = 1.0;
		gbc.anchor = GridBagConstraints.CENTER;

		JPanel box = new JPanel();
		box.setLayout(new BoxLayout(box, BoxLayout.Y_AXIS));
		box.setBackground(Color.WHITE);

		emptyStateIconLabel = new JLabel();
		emptyStateIconLabel.setAlignmentX(Component.CENTER_ALIGNMENT);
		// Hidden by default; only the database-unavailable state shows an icon here.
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

	private static String berichtAnzeigeTitel(String typ) {
		// Null or blank types get the generic title. Unknown types are returned unchanged.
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

	private void updateEmptyStateTexts(String typ) {
		// Clears and hides the icon that the database-unavailable state may have set, so a plain
		// "no data" view never shows a stale icon.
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
		// emptyStateSubtitle and emptyStateSuggestions are not null-checked, so
		// createEmptyDataPanel must have run before this is called.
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
		// The icon may be null, in which case the label stays hidden rather than showing an empty
		// gap.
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
	 * Builds the year choices with "Alle" always first. If the service throws SQLException, it
	 * logs a warning and falls back to six entries, from the current year down to five years
	 * before it.
	 */
	private String[] ladeVerfügbareJahre() {
		List<String> out = new ArrayList<>();
		out.add("Alle");
		try {
			out.addAll(datenauswertungService.ladeVerfuegbareJahre());
			return out.toArray(new String[0]);
		} catch (SQLException e) {
			logger.logWarning("[ChartJS] Fehler beim Laden der Jahre: " + e.getMessage());
			// Reverse-order TreeSet lists newer years first. String order matches numeric order
			// here because all entries are four-digit years.
			Set<String> jahre = new TreeSet<>(Collections.reverseOrder());
			int currentYear = LocalDate.now().getYear();
			for (int year = currentYear; year >= currentYear - 5; year--) {
				jahre.add(String.valueOf(year));
			}
			out.addAll(jahre);
			return out.toArray(new String[0]);
		}
	}
}
