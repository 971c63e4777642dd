/*
 * Builds a read-only, scrollable information page from white cards stacked in one vertical column:
 * a program description with two in-app links, a juice-yield figure read from the traceability
 * settings, an optional card of extra rules from the general config, and a support note. The
 * constructor builds everything once through initUI, so this class reads its config values only at
 * construction, and later changes show only in a new instance. The HTML links and the workflow
 * bar's next button call back into the owning main frame. Three card builders share the same
 * border, width cap and icon-plus-title header pattern.
 */
package gui.panel;

import core.Config;
import core.TraceabilityConfig;

import gui.ClientWorkflowBarContributor;
import gui.DesignTokens;
import gui.MainFrameClient;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;
import javax.swing.event.HyperlinkEvent;

import util.BasePanel;
import util.SvgLoader;
import util.UIUtils;

/**
 * Zeigt Informationen über das Programm: Zweck, Datenschutz, Saftausbeute und besondere Vorgaben.
 * Detaillierte, benutzerfreundliche Informationen in Kartenstil-Anordnung.
 */
public class PanelProgrammInfo extends BasePanel implements ClientWorkflowBarContributor {

	/**
	 * Card colours and sizes shared by all three card builders so the cards look alike; the sizes
	 * are in pixels.
	 */
	private static final Color CARD_BG = Color.WHITE;
	private static final Color CARD_ACCENT_SOFT = new Color(255, 248, 235);
	private static final Color CARD_BORDER_SOFT = new Color(240, 240, 245);
	private static final int CARD_PADDING = 28;
	private static final int ACCENT_WIDTH = 6;
	private static final int MAX_CONTENT_WIDTH = 960;
	private static final int ICON_SIZE = 28;

	/** Schriftgrösse Normaltext; Überschriften im selben Stil (fett). */
	private static final float BODY_PT = 14f;
	/**
	 * The section title is one point larger than body text and is rendered bold by
	 * sectionTitleFont.
	 */
	private static final float SECTION_TITLE_PT = 15f;
	/**
	 * Point size of the large percentage badge in the yield card.
	 */
	private static final float BADGE_PERCENT_PT = 28f;
	/**
	 * Link colour written into the inline CSS of the HTML links, because the HTML body does not
	 * take the Swing foreground for anchors.
	 */
	private static final String LINK_HEX = "#2563a8";

	/**
	 * Owning frame; the link listener and the workflow bar action call its navigation methods.
	 */
	private final MainFrameClient parent;

	public PanelProgrammInfo(MainFrameClient parent) {
		super(false);
		// Stored before initUI runs, so the lambdas created while building the cards already see a
		// non-null frame.
		this.parent = parent;
		initUI();
	}

	private void initUI() {
		setLayout(new BorderLayout(0, 0));
		setBackground(Config.getAppContentBgColor());

		// The title bar sits in NORTH and the scrollable cards fill CENTER, so the title stays
		// visible while the cards scroll.
		JPanel titlePanel = UIUtils.createPanelTitlePanel("Informationen");
		add(titlePanel, BorderLayout.NORTH);

		JPanel centerPanel = createContentPanel();
		centerPanel.setBorder(BorderFactory.createEmptyBorder(20, 40, 32, 40));
		add(centerPanel, BorderLayout.CENTER);
	}

	@Override
	public void contributeWorkflowBar(MainFrameClient frame) {
		// Registers the frame's next-step button with its label and navigation target; pressing it
		// calls zeigeClientStart on the stored frame.
		frame.setWorkflowBarNextAction("Weiter →", parent::zeigeClientStart, true, this, false);
	}

	/**
	 * Assembles the card column in display order, with a 24 px strut after each card except the
	 * last, and wraps it in a vertical-only scroll pane.
	 */
	private JPanel createContentPanel() {
		JPanel scrollContent = new JPanel(new BorderLayout());
		scrollContent.setBackground(Config.getAppContentBgColor());

		JPanel cardsColumn = new JPanel();
		cardsColumn.setName("programmInfoTourContent");
		cardsColumn.setLayout(new BoxLayout(cardsColumn, BoxLayout.Y_AXIS));
		cardsColumn.setBackground(Config.getAppContentBgColor());
		cardsColumn.setAlignmentX(Component.LEFT_ALIGNMENT);
		// The minimum width matches the card width cap, so the column is not squeezed below 960 px
		// by its layout.
		cardsColumn.setMinimumSize(new Dimension(MAX_CONTENT_WIDTH, 0));

		// PROGRAMM-INFORMATIONEN
		JPanel infoSection = createProgrammInfoSection();
		cardsColumn.add(infoSection);
		cardsColumn.add(Box.createVerticalStrut(24));

		// SAFTAUSBEUTE
		double faktor = getSaftausbeuteFaktorAusConfig();
		// Converts the factor to a whole percent with rounding, e.g. 0.7 gives 70 and 0.684 gives
		// round(68.4) = 68.
		int prozent = (int) Math.round(faktor * 100.0);
		JPanel ausbeuteSection = createAusbeuteSection(prozent);
		cardsColumn.add(ausbeuteSection);
		cardsColumn.add(Box.createVerticalStrut(24));

		// WEITERE VORGABEN (nur wenn nicht leer)
		String vorgaben = Config.get("client.info.programm.vorgaben", "");
		// The rules card appears only when the config value has non-whitespace text; the text is
		// trimmed, so surrounding blank lines from the config do not show.
		if (vorgaben != null && !vorgaben.trim().isEmpty()) {
			JPanel vorgabenSection = createSection("Weitere Vorgaben", "/rsc/Icon/svg/document.svg",
					vorgaben.trim());
			cardsColumn.add(vorgabenSection);
			cardsColumn.add(Box.createVerticalStrut(24));
		}

		// WENN ETWAS NICHT FUNKTIONIERT
		JPanel problemSection = createSection("Wenn etwas nicht funktioniert", "/rsc/Icon/svg/interrogation.svg",
				"Bei technischen Problemen wenden Sie sich bitte an den Betrieb.");
		cardsColumn.add(problemSection);

		scrollContent.add(cardsColumn, BorderLayout.CENTER);

		JScrollPane scrollPane = new JScrollPane(scrollContent);
		scrollPane.setBorder(null);
		scrollPane.setBackground(Config.getAppContentBgColor());
		scrollPane.getViewport().setBackground(Config.getAppContentBgColor());
		// With horizontal scrolling turned off, the column is sized to the viewport width instead
		// of growing wider, and the text areas wrap.
		scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
		// One wheel notch or arrow click moves 96 px and a page step moves 400 px, so the tall
		// cards scroll at a usable pace.
		scrollPane.getVerticalScrollBar().setUnitIncrement(96);
		scrollPane.getVerticalScrollBar().setBlockIncrement(400);

		JPanel wrapper = new JPanel(new BorderLayout());
		wrapper.setBackground(Config.getAppContentBgColor());
		wrapper.add(scrollPane, BorderLayout.CENTER);
		return wrapper;
	}

	/**
	 * Programm-Informationen als HTML-Absätze mit Links zu AGB und Datenschutzerklärung.
	 */
	private JPanel createProgrammInfoSection() {
		// Unlike createSection, this card uses a JEditorPane with HTML so the body can hold
		// clickable links.
		JPanel card = new JPanel(new BorderLayout(16, 16));
		card.setBackground(CARD_BG);
		card.setAlignmentX(Component.LEFT_ALIGNMENT);
		// BoxLayout stretches children up to their maximum size, so this caps the card at 960 px
		// wide while allowing any height.
		card.setMaximumSize(new Dimension(MAX_CONTENT_WIDTH, Short.MAX_VALUE));

		java.awt.Color accent = Config.getAppButtonThemeColor();
		// The outer compound border draws a 6 px accent stripe on the left outside a 1 px soft
		// outline, and the inner empty border adds 28 px padding on all sides.
		card.setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createCompoundBorder(
						BorderFactory.createMatteBorder(0, ACCENT_WIDTH, 0, 0, accent),
						BorderFactory.createLineBorder(CARD_BORDER_SOFT, 1)),
				BorderFactory.createEmptyBorder(CARD_PADDING, CARD_PADDING, CARD_PADDING, CARD_PADDING)));

		JPanel headerPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 12, 0));
		headerPanel.setBackground(CARD_BG);
		ImageIcon infoIcon = SvgLoader.loadSvgIcon("/rsc/Icon/svg/info.svg", ICON_SIZE, ICON_SIZE);
		// A null icon from the loader leaves the header with only its title, and the layout stays
		// valid.
		if (infoIcon != null) {
			JLabel iconLabel = new JLabel(infoIcon);
			iconLabel.setBackground(CARD_BG);
			headerPanel.add(iconLabel);
		}
		JLabel titleLabel = new JLabel("Programm-Informationen");
		titleLabel.setFont(sectionTitleFont());
		titleLabel.setForeground(DesignTokens.TEXT_PRIMARY);
		headerPanel.add(titleLabel);
		card.add(headerPanel, BorderLayout.NORTH);

		JEditorPane body = new JEditorPane();
		body.setContentType("text/html");
		body.setEditable(false);
		body.setOpaque(false);
		body.setBackground(CARD_BG);
		body.setFocusable(false);
		body.setFont(bodyFont());
		// Makes the pane fall back to the component's font and colours wherever the HTML does not
		// set its own.
		body.putClientProperty(JEditorPane.HONOR_DISPLAY_PROPERTIES, Boolean.TRUE);
		body.setText(buildProgrammInfoHtml());
		body.addHyperlinkListener(e -> {
			if (e.getEventType() != HyperlinkEvent.EventType.ACTIVATED) {
				return;
			}
			// The description is the raw href text, which is present even for these non-standard
			// link targets; the checks run on it with contains, and the privacy link is tested
			// before the terms link.
			String d = e.getDescription();
			if (d == null) {
				return;
			}
			if (d.contains("cidaris:datenschutz")) {
				parent.zeigeDatenschutzWieFooterButton();
			} else if (d.contains("cidaris:agb")) {
				parent.zeigeAGBWieFooterButton();
			}
		});

		// A fixed text width is set first, so the HTML view can wrap at that width and report the
		// height it needs.
		int innerTextWidth = 890;
		innerTextWidth = Math.max(280, innerTextWidth);
		body.setSize(new Dimension(innerTextWidth, Integer.MAX_VALUE));
		Dimension bodyPref = body.getPreferredSize();
		// The preferred size keeps that width and uses the computed height, with a floor of 80 px
		// in case the measured height comes out smaller.
		body.setPreferredSize(new Dimension(innerTextWidth, Math.max(bodyPref.height, 80)));

		JPanel textPanel = new JPanel(new BorderLayout());
		textPanel.setBackground(CARD_BG);
		textPanel.add(body, BorderLayout.CENTER);
		card.add(textPanel, BorderLayout.CENTER);

		return card;
	}

	private String buildProgrammInfoHtml() {
		Color c = DesignTokens.TEXT_PRIMARY;
		// Turns the text colour into a CSS hex string, e.g. RGB (31, 41, 55) becomes #1f2937, so
		// the HTML body uses the same text colour as the Swing labels.
		String hex = String.format("#%02x%02x%02x", c.getRed(), c.getGreen(), c.getBlue());
		// Escapes single quotes in the font family name, because the name is placed inside a
		// single-quoted CSS value in the style attribute.
		String fam = Config.getAppFont().getFamily().replace("'", "\\'");
		// Each paragraph and link sets 14pt explicitly, matching BODY_PT, so the HTML text is the
		// same size as the plain text areas.
		String linkCss = "color:" + LINK_HEX + ";text-decoration:underline;font-size:14.0pt;";
		return "<html><body style=\"margin:0;font-family:'" + fam + "';font-size:14.0pt;line-height:1.45;color:"
				+ hex + ";\">"
				+ "<p style=\"margin-top:0;font-size:14.0pt;\">Cidaris" + " unterstützt Sie beim Erfassen "
				+ "Ihres Auftrags – einfach und übersichtlich.</p>"
				+ "<p style=\"font-size:14.0pt;\">Mit Ihren Daten wird sorgfältig und vertraulich "
				+ "umgegangen. Sie werden ausschliesslich für die Auftragsbearbeitung verwendet.</p>"
				+ "<p style=\"font-size:14.0pt;\">Weitere Informationen finden Sie in den <a href=\""
				+ "cidaris:agb" + "\" style=\"" + linkCss
				+ "\"><b>AGB</b></a> und der <a href=\""
				+ "cidaris:datenschutz" + "\" style=\"" + linkCss
				+ "\"><b>Datenschutzerklärung</b></a>.</p>"
				+ "<p style=\"font-size:14.0pt;\">Oben rechts neben den Fortschrittspunkten sehen Sie ein Leuchtturm-Symbol: Damit können Sie die Hilfetexte zu dieser Seite jederzeit erneut einblenden.</p>"
				+ "</body></html>";
	}

	/**
	 * Erstellt einen Abschnitt-Bereich im Kartenstil
	 */
	private JPanel createSection(String title, String iconPath, String... paragraphs) {
		JPanel card = new JPanel(new BorderLayout(16, 16));
		card.setBackground(CARD_BG);
		card.setAlignmentX(Component.LEFT_ALIGNMENT);
		card.setMaximumSize(new Dimension(MAX_CONTENT_WIDTH, Short.MAX_VALUE));

		java.awt.Color accent = Config.getAppButtonThemeColor();
		card.setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createCompoundBorder(
						BorderFactory.createMatteBorder(0, ACCENT_WIDTH, 0, 0, accent),
						BorderFactory.createLineBorder(CARD_BORDER_SOFT, 1)),
				BorderFactory.createEmptyBorder(CARD_PADDING, CARD_PADDING, CARD_PADDING, CARD_PADDING)));

		// Header mit Icon und Titel
		JPanel headerPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 12, 0));
		headerPanel.setBackground(CARD_BG);
		
		ImageIcon icon = SvgLoader.loadSvgIcon(iconPath, ICON_SIZE, ICON_SIZE);
        if (icon != null) {
            JLabel iconLabel = new JLabel(icon);
            iconLabel.setBackground(CARD_BG);
            headerPanel.add(iconLabel);
        }
		JLabel titleLabel = new JLabel(title);
		titleLabel.setFont(sectionTitleFont());
		titleLabel.setForeground(DesignTokens.TEXT_PRIMARY);
		headerPanel.add(titleLabel);
		
		card.add(headerPanel, BorderLayout.NORTH);

		// Inhalt mit Absätzen
		JPanel textPanel = new JPanel(new GridBagLayout());
		textPanel.setBackground(CARD_BG);
		// Puts one cell at column 0, row 0, with horizontal weight 1 and horizontal fill so the
		// text area spans the card width, and adds a 14 px gap below the header.
		GridBagConstraints gbc = new GridBagConstraints(
				0, 0, 1, 1, 1.0, 0, GridBagConstraints.NORTHWEST,
				GridBagConstraints.HORIZONTAL, new Insets(14, 0, 0, 0), 0, 0);

		StringBuilder text = new StringBuilder();
		// Joins the paragraphs with a blank line between each pair, e.g. "A" and "B" become
		// "A\n\nB"; with no paragraphs the text area is empty.
		for (int i = 0; i < paragraphs.length; i++) {
			if (i > 0) {
				text.append("\n\n");
			}
			text.append(paragraphs[i]);
		}

		JTextArea area = createInfoTextArea(text.toString());
		area.setBackground(CARD_BG);
		textPanel.add(area, gbc);

		card.add(textPanel, BorderLayout.CENTER);
		return card;
	}

	/**
	 * Erstellt den Saftausbeute-Bereich
	 */
	private JPanel createAusbeuteSection(int prozent) {
		java.awt.Color accent = Config.getAppButtonThemeColor();
		JPanel card = new JPanel(new BorderLayout(16, 16));
		card.setBackground(CARD_BG);
		card.setAlignmentX(Component.LEFT_ALIGNMENT);
		card.setMaximumSize(new Dimension(MAX_CONTENT_WIDTH, Short.MAX_VALUE));

		card.setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createCompoundBorder(
						BorderFactory.createMatteBorder(0, ACCENT_WIDTH, 0, 0, accent),
						BorderFactory.createLineBorder(CARD_BORDER_SOFT, 1)),
				BorderFactory.createEmptyBorder(CARD_PADDING, CARD_PADDING, CARD_PADDING, CARD_PADDING)));

		// Header
		JPanel headerPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 12, 0));
		headerPanel.setBackground(CARD_BG);
		
		ImageIcon icon = SvgLoader.loadSvgIcon("/rsc/Icon/svg/tachometer-fastest.svg", ICON_SIZE, ICON_SIZE);
        if (icon != null) {
            JLabel iconLabel = new JLabel(icon);
            iconLabel.setBackground(CARD_BG);
            headerPanel.add(iconLabel);
        }
		JLabel titleLabel = new JLabel("Saftausbeute");
		titleLabel.setFont(sectionTitleFont());
		titleLabel.setForeground(DesignTokens.TEXT_PRIMARY);
		headerPanel.add(titleLabel);
		
		card.add(headerPanel, BorderLayout.NORTH);

		// Inhalt mit Prozentanzeige und Erklärung
		JPanel contentPanel = new JPanel(new BorderLayout(24, 0));
		contentPanel.setBackground(CARD_BG);
		
		// Prozentanzeige links
		JPanel badgePanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
		badgePanel.setBackground(CARD_BG);
		
		// The badge shows the rounded percent computed in createContentPanel, e.g. "70 %".
		JLabel prozentLabel = new JLabel(prozent + " %");
		prozentLabel.setFont(Config.getAppFont().deriveFont(Font.BOLD, BADGE_PERCENT_PT));
		prozentLabel.setForeground(accent);
		prozentLabel.setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createLineBorder(
						new Color(accent.getRed(), accent.getGreen(), accent.getBlue(), 180), 2),
				BorderFactory.createEmptyBorder(18, 28, 18, 28)));
		prozentLabel.setBackground(CARD_ACCENT_SOFT);
		// The label must be opaque, or its soft accent background would not be painted.
		prozentLabel.setOpaque(true);
		prozentLabel.setHorizontalAlignment(SwingConstants.CENTER);
		badgePanel.add(prozentLabel);
		
		contentPanel.add(badgePanel, BorderLayout.WEST);
		
		// Erklärung rechts
		JTextArea ausbeuteText = createInfoTextArea(
				"Die aktuelle Saftausbeute beträgt " + prozent + "%.\n\n"
				+ "Damit werden aus 100 kg Obst etwa " + prozent + " Liter Saft berechnet.");
		ausbeuteText.setBackground(CARD_BG);
		contentPanel.add(ausbeuteText, BorderLayout.CENTER);
		
		card.add(contentPanel, BorderLayout.CENTER);
		
		return card;
	}

	/**
	 * Liest den Saftausbeute-Faktor aus der Traceability-Config (Standard 0.7)
	 */
	private double getSaftausbeuteFaktorAusConfig() {
		try {
			String value = TraceabilityConfig.getTraceabilityValue(
					"traceability.prod.juice_yield_factor", "0.7");
			return value != null && !value.trim().isEmpty() ? Double.parseDouble(value.trim()) : 0.7;
		} catch (NumberFormatException e) {
			return 0.7;
		}
	}

	private static Font sectionTitleFont() {
		return Config.getAppFont().deriveFont(Font.BOLD, SECTION_TITLE_PT);
	}

	private static Font bodyFont() {
		return Config.getAppFont().deriveFont(Font.PLAIN, BODY_PT);
	}

	/**
	 * Erstellt ein Text-Area im konsistenten Stil
	 */
	private JTextArea createInfoTextArea(String text) {
		// Wraps on word boundaries inside the card width; the 2 rows and 36 columns only set the
		// starting preferred size, and the parent layout stretches the area from there.
		JTextArea area = new JTextArea(text);
		area.setFont(bodyFont());
		area.setForeground(DesignTokens.TEXT_PRIMARY);
		area.setBackground(CARD_BG);
		area.setEditable(false);
		area.setLineWrap(true);
		area.setWrapStyleWord(true);
		area.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
		area.setFocusable(false);
		area.setRows(2);
		area.setColumns(36);
		return area;
	}

}
