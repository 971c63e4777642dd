/*
 * Builds the shared Swing look of the production capture and edit dialogs. Static factories return
 * styled labels, panels, scroll panes, a date spinner and buttons, and the calling dialog
 * assembles them itself. A typical dialog fills createFormContent through addFormBlock, wraps it
 * with createContentScrollPane, and places that in createWizardMainPanel together with a
 * SchrittLeiste and a Footer. It finishes with applyStandardDialogChrome. Footer and SchrittLeiste
 * keep the widgets that change later, and setWizardSchritt switches button visibility between the
 * two steps. Once a caller has assigned Footer.schrittLeiste, setWizardSchritt also switches the
 * badge highlight.
 */
package gui.util;

import core.Config;

import gui.DesignTokens;
import gui.RemarkSemanticColors;
import gui.component.KundenTypAvatar;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.sql.Date;
import java.time.LocalDate;
import java.util.Locale;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SpinnerDateModel;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;

import util.LogManager;
import util.SvgLoader;
import util.UIUtils;

/**
 * Gemeinsame Gestaltungsvorlage für Produktionen erfassen/bearbeiten.
 * <p>
 * Layout-Helfer; fachliche Dialoglogik bleibt in den jeweiligen Admin-Komponenten.
 */
public final class ProduktionErfassenVorlage {

	/** Dialoghintergrund. */
	public static final Color SURFACE = DesignTokens.BG_SURFACE;
	/** Sekundärer Fließtext (z. B. Kundenadresse). */
	public static final Color HINT_FG = DesignTokens.TEXT_SECONDARY;
	/** Haarlinie für Trennlinien und Rahmen. */
	public static final Color HAIRLINE = new Color(211, 209, 199);
	/** Fußleiste hinter den Wizard-Buttons (dezent abgesetzt). */
	public static final Color FOOTER_BG = new Color(250, 250, 248);
	/** Gedämpfte Mockup-Texte (Captions, unaktivierte Schritte). */
	public static final Color MUTED_FG = new Color(136, 135, 128);
	/** Primärtext im Mockup (Überschriften, Kicker). */
	public static final Color TEXT_MOCKUP = new Color(44, 44, 42);
	/** Hintergrund unaktivierter Schritt-Badges. */
	public static final Color BADGE_IDLE_BG = new Color(241, 239, 232);

	private ProduktionErfassenVorlage() {
		// nur statische Hilfsmethoden
	}

	/** Hintergrund deaktivierter Eingabefelder. */
	public static Color disabledInputBackground() {
		return Config.getAppInputDisabledBgColor();
	}

	public static Font sectionHeadingFont() {
		return Config.getAppFontH5();
	}

	public static Font kachelCaptionFont() {
		return Config.getAppTextFont();
	}

	/**
	 * Bold variant of the app text font. When Config.getAppTextFont() returns null, the bold app
	 * font is used instead, so tile values still render bold.
	 */
	public static Font kachelValueFont() {
		Font base = Config.getAppTextFont();
		return base != null ? base.deriveFont(Font.BOLD) : Config.getAppFont().deriveFont(Font.BOLD);
	}

	/** Kleine Abschnittsüberschrift. */
	public static JLabel createSectionHeading(String text) {
		JLabel label = new JLabel(text);
		label.setFont(sectionHeadingFont());
		label.setForeground(DesignTokens.TEXT_PRIMARY);
		label.setAlignmentX(Component.LEFT_ALIGNMENT);
		label.setBorder(new EmptyBorder(0, 0, 8, 0));
		return label;
	}

	/** Überschrift im Mockup-Stil (Versalien). */
	public static JLabel createKickerHeading(String text) {
		// A null text yields an empty label. Upper-casing uses the German locale rather than the
		// JVM default, so "Kunde" becomes "KUNDE" on every platform.
		JLabel label = new JLabel(text != null ? text.toUpperCase(Locale.GERMAN) : "");
		Font textFont = Config.getAppTextFont();
		// Falls back to the bold app font at 14 pt when no text font is configured; the normal
		// path keeps the text font's own size.
		label.setFont(textFont != null ? textFont.deriveFont(Font.BOLD)
				: Config.getAppFont().deriveFont(Font.BOLD, 14f));
		label.setForeground(TEXT_MOCKUP);
		label.setAlignmentX(Component.LEFT_ALIGNMENT);
		label.setBorder(new EmptyBorder(0, 0, 12, 0));
		return label;
	}

	/** Kleine, gedämpfte Feldüberschrift. */
	public static JLabel createMutedCaption(String text) {
		JLabel label = new JLabel(text);
		label.setFont(kachelCaptionFont());
		label.setForeground(MUTED_FG);
		label.setAlignmentX(Component.LEFT_ALIGNMENT);
		return label;
	}

	/**
	 * Inhaltspanel für {@link #createContentScrollPane(JPanel)}: vertikale Blockfolge,
	 * weiß, mit unterem Abstand für den Scrollbereich.
	 */
	public static JPanel createFormContent() {
		JPanel formContent = new JPanel();
		formContent.setLayout(new BoxLayout(formContent, BoxLayout.Y_AXIS));
		formContent.setOpaque(true);
		formContent.setBackground(SURFACE);
		ProduktionDialogLayout.applyScrollViewBottomInset(formContent);
		return formContent;
	}

	/** Fügt einen Abschnitt untereinander ein (BoxLayout, keine Split-Spalten). */
	public static void addFormBlock(JPanel formContent, JComponent block) {
		if (block == null) return;
		// Each block gets its own BorderLayout wrapper whose maximum size is unlimited in width
		// but capped at its preferred height. Without that cap, the Y_AXIS BoxLayout would hand
		// surplus vertical space to the blocks and stretch them.
		JPanel wrap = new JPanel(new BorderLayout()) {
			@Override
			public Dimension getMaximumSize() {
				Dimension pref = getPreferredSize();
				return new Dimension(Integer.MAX_VALUE, pref.height);
			}
		};
		wrap.setOpaque(false);
		wrap.setAlignmentX(Component.LEFT_ALIGNMENT);
		wrap.add(block, BorderLayout.CENTER);
		// The 16 px strut is added only when the panel already has a component, so it goes between
		// blocks and never before the first. A null block returns early and adds neither strut nor
		// wrapper.
		if (formContent.getComponentCount() > 0) {
			formContent.add(Box.createVerticalStrut(16));
		}
		formContent.add(wrap);
	}

	/** Hauptpanel: Inhalt in der Mitte, Button-Footer unten. */
	public static JPanel createScrollMainPanel(JComponent center, JPanel footer) {
		// Same layout without a step bar; a null footer leaves the south area empty.
		return createWizardMainPanel(null, center, footer);
	}

	/** Hauptpanel mit Schritt-Leiste oben (Wizard, Mockup „Produktion erfassen"). */
	public static JPanel createWizardMainPanel(JComponent schrittLeiste, JComponent center, JPanel footer) {
		JPanel mainPanel = new JPanel(new BorderLayout());
		mainPanel.setOpaque(true);
		mainPanel.setBackground(SURFACE);
		if (schrittLeiste != null) {
			mainPanel.add(schrittLeiste, BorderLayout.NORTH);
		}
		// The center component gets 18/20/8/20 px padding (top, sides, bottom) inside an opaque
		// SURFACE wrapper, so the padding shows the dialog background.
		JPanel scrollWrap = new JPanel(new BorderLayout());
		scrollWrap.setOpaque(true);
		scrollWrap.setBackground(SURFACE);
		scrollWrap.setBorder(new EmptyBorder(18, 20, 8, 20));
		scrollWrap.add(center, BorderLayout.CENTER);
		mainPanel.add(scrollWrap, BorderLayout.CENTER);
		if (footer != null) {
			mainPanel.add(footer, BorderLayout.SOUTH);
		}
		return mainPanel;
	}

	/** Scrollbereich für den Inhalt; lange Listen scrollen vertikal. */
	public static JScrollPane createContentScrollPane(JPanel formContent) {
		// The form sits in a GridBagLayout panel. Fill HORIZONTAL with weightx 1 makes it follow
		// the panel width, while weighty 1 with anchor CENTER keeps it at its preferred height and
		// centres it vertically whenever the panel is taller than the form.
		JPanel align = new JPanel(new GridBagLayout());
		align.setOpaque(true);
		align.setBackground(SURFACE);
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.weightx = 1.0;
		gbc.weighty = 1.0;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.anchor = GridBagConstraints.CENTER;
		align.add(formContent, gbc);

		JScrollPane scroll = new JScrollPane(align);
		scroll.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
		// Horizontal scrolling is switched off, so only vertical scrolling is offered. The unit
		// increment moves the view 16 px per wheel step or arrow click.
		scroll.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		scroll.setBorder(BorderFactory.createEmptyBorder());
		scroll.getViewport().setBackground(SURFACE);
		scroll.getVerticalScrollBar().setUnitIncrement(16);
		return scroll;
	}

	/** Datumspinner „Produktionsdatum" inkl. Look & Feel. */
	public static JSpinner createProduktionsdatumSpinner() {
		// SpinnerDateModel starts at the current instant. setValue replaces it with today taken
		// from LocalDate as a java.sql.Date, which is local midnight, so the time part is zero.
		// The editor pattern shows day, month and four-digit year.
		JSpinner spinner = new JSpinner(new SpinnerDateModel());
		spinner.setValue(Date.valueOf(LocalDate.now()));
		spinner.setEditor(new JSpinner.DateEditor(spinner, "dd.MM.yyyy"));
		UIUtils.applyNeutralFlatLafSpinnerOutline(spinner);
		// Preferred and minimum size are both fixed at 140×36, so layouts cannot shrink the
		// spinner below that.
		Dimension size = new Dimension(140, 36);
		spinner.setPreferredSize(size);
		spinner.setMinimumSize(size);
		return spinner;
	}

	/** Link „Herkunft bearbeiten". */
	public static JButton createHerkunftLink(Runnable action) {
		// The HTML underline together with the disabled border and content area means only the
		// text is painted, in link style. A null action leaves the button without a listener, and
		// setFocusable(false) keeps it out of keyboard focus traversal.
		JButton btn = new JButton("<html><u>Herkunft bearbeiten</u></html>");
		btn.setBorderPainted(false);
		btn.setContentAreaFilled(false);
		btn.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		btn.setForeground(RemarkSemanticColors.KUNDE_ACCENT);
		btn.setFont(Config.getAppTextFont());
		btn.setHorizontalAlignment(SwingConstants.RIGHT);
		btn.setFocusable(false);
		if (action != null) {
			btn.addActionListener(e -> action.run());
		}
		return btn;
	}

	/** Zeile „Produktionsdatum" mit rechtsbündigem Herkunft-Link. */
	public static JPanel createDatumHerkunftZeile(JSpinner dateSpinner, JButton herkunftLink) {
		// Uses the fixed caption "Produktionsdatum".
		return createDatumHerkunftZeile("Produktionsdatum", dateSpinner, herkunftLink);
	}

	/**
	 * Zeile mit Datumsfeld (Label steuerbar) und rechtsbündigem Herkunft-Link.
	 */
	public static JPanel createDatumHerkunftZeile(String datumLabel, JSpinner dateSpinner, JButton herkunftLink) {
		// Places the date column on the west and, if a link is given, a right-aligned panel on the
		// east, 16 px apart. A null link leaves the east side empty.
		JPanel prodDatumZeile = new JPanel(new BorderLayout(16, 0));
		prodDatumZeile.setOpaque(false);
		prodDatumZeile.add(createLabeledColumn(datumLabel, dateSpinner), BorderLayout.WEST);
		if (herkunftLink != null) {
			// FlowLayout applies its 18 px vertical gap above the first row too, so the link sits
			// 18 px below the top of the row rather than level with the caption.
			JPanel rechts = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 18));
			rechts.setOpaque(false);
			rechts.add(herkunftLink);
			prodDatumZeile.add(rechts, BorderLayout.EAST);
		}
		return prodDatumZeile;
	}

	/** Spalte „Kleines Caption" + Feld (Produktionsdatum, Menge, …). */
	public static JPanel createLabeledColumn(String label, JComponent field) {
		// The non-muted caption uses HINT_FG.
		return createLabeledColumn(label, field, false);
	}

	/** Spalte mit Caption + Feld; gedämpfte Caption im Mockup-Stil. */
	public static JPanel createLabeledColumn(String label, JComponent field, boolean muted) {
		// Caption on top, field in the centre with a 4 px gap between them; the centre slot gives
		// the field the column's full width.
		JPanel col = new JPanel(new BorderLayout(0, 4));
		col.setOpaque(false);
		JLabel lbl = new JLabel(label);
		lbl.setFont(kachelCaptionFont());
		lbl.setForeground(muted ? MUTED_FG : HINT_FG);
		col.add(lbl, BorderLayout.NORTH);
		col.add(field, BorderLayout.CENTER);
		return col;
	}

	/** Drei gleich breite Spalten; obere Kanten bündig. */
	public static JPanel createDreiSpaltenZeile(JComponent col1, JComponent col2, JComponent col3) {
		// Each cell has weightx 1.0, so width beyond the columns' preferred sizes is split
		// equally, and each final width is its preferred width plus that share. The first two
		// columns carry a 10 px right inset as gutter, the last none. The NORTHWEST anchor keeps
		// tops aligned when columns differ in height.
		JPanel zeile = new JPanel(new GridBagLayout());
		zeile.setOpaque(false);
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.gridy = 0;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.anchor = GridBagConstraints.NORTHWEST;
		gbc.weightx = 1.0;
		gbc.insets = new Insets(0, 0, 0, 10);
		gbc.gridx = 0;
		zeile.add(col1, gbc);
		gbc.gridx = 1;
		zeile.add(col2, gbc);
		gbc.gridx = 2;
		gbc.insets = new Insets(0, 0, 0, 0);
		zeile.add(col3, gbc);
		return zeile;
	}

	/** Großer Wert in einer Stammdaten-Kachel. */
	public static JLabel createKachelValueLabel() {
		// Starts with the placeholder dash that setKachelWert and kachelWert also treat as "no
		// value".
		JLabel value = new JLabel("—");
		value.setFont(kachelValueFont());
		value.setForeground(DesignTokens.TEXT_PRIMARY);
		return value;
	}

	/**
	 * Trims the value and shows the placeholder dash for null or blank input. For example, "  12
	 * kg " shows "12 kg" and "   " shows "—". A null label is ignored.
	 */
	public static void setKachelWert(JLabel valueLabel, String wert) {
		if (valueLabel == null) return;
		String raw = wert != null ? wert.trim() : "";
		valueLabel.setText(!raw.isEmpty() ? raw : "—");
	}

	/** Trimmbarer Wert einer Kachel ({@code ""} bei Platzhalter {@code —}). */
	public static String kachelWert(JLabel valueLabel) {
		// Reverse of setKachelWert. A null label, null or blank text, or the exact placeholder
		// returns ""; otherwise the trimmed text is returned, so the dash is never read back as
		// data.
		if (valueLabel == null) return "";
		String t = valueLabel.getText();
		if (t == null || t.isBlank() || "—".equals(t)) return "";
		return t.trim();
	}

	/**
	 * Karte „Kunde": Caption, Suchfeld + „Kunde suchen", optional Eigenproduktion
	 * (Mockup „Produktion erfassen").
	 */
	public static JPanel createKundeSuchKarte(JTextField kundenFeld, JButton suchenButton) {
		// Same card without the Eigenproduktion checkbox row.
		return createKundeSuchKarte(kundenFeld, suchenButton, null);
	}

	/**
	 * Karte „Kunde": Caption, Suchfeld + „Kunde suchen", optional Eigenproduktion
	 * innerhalb desselben Rahmens.
	 */
	public static JPanel createKundeSuchKarte(JTextField kundenFeld, JButton suchenButton,
			JCheckBox eigenproduktion) {
		// A rounded 1 px HAIRLINE frame with 14/16 px padding encloses a GridBag. Row 0 holds the
		// caption across both columns, row 1 the search field and button, and the optional row 2
		// the checkbox.
		JPanel card = new JPanel(new GridBagLayout());
		card.setOpaque(true);
		card.setBackground(SURFACE);
		card.setBorder(BorderFactory.createCompoundBorder(
				new LineBorder(HAIRLINE, 1, true), BorderFactory.createEmptyBorder(14, 16, 14, 16)));

		GridBagConstraints gbc = new GridBagConstraints();
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.gridwidth = 2;
		gbc.anchor = GridBagConstraints.WEST;
		gbc.insets = new Insets(0, 0, 8, 0);
		JLabel caption = new JLabel("Kunde");
		caption.setFont(kachelCaptionFont());
		caption.setForeground(HINT_FG);
		card.add(caption, gbc);

		gbc.gridy = 1;
		gbc.gridwidth = 1;
		gbc.weightx = 1.0;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		// The 8 px gap under row 1 is added only when the checkbox row follows. The 8 px right
		// inset of the field separates it from the button.
		boolean mitEigenproduktion = eigenproduktion != null;
		gbc.insets = new Insets(0, 0, mitEigenproduktion ? 8 : 0, 8);
		// The field is made opaque with the SURFACE colour, the same background as the card.
		kundenFeld.setOpaque(true);
		kundenFeld.setBackground(SURFACE);
		card.add(kundenFeld, gbc);

		gbc.gridx = 1;
		gbc.weightx = 0;
		gbc.fill = GridBagConstraints.NONE;
		gbc.insets = new Insets(0, 0, mitEigenproduktion ? 8 : 0, 0);
		// The icon is set only when it loaded and the button has none yet, so a button that
		// already carries an icon keeps it. Sizing runs afterwards, so the measured natural width
		// includes the icon and its 6 px gap.
		ImageIcon searchIcon = SvgLoader.loadSvgIcon("/rsc/Icon/svg/search.svg", 13, 13);
		if (searchIcon != null && suchenButton.getIcon() == null) {
			suchenButton.setIcon(searchIcon);
			suchenButton.setHorizontalTextPosition(SwingConstants.RIGHT);
			suchenButton.setIconTextGap(6);
		}
		sizeKundenSuchenButton(suchenButton);
		card.add(suchenButton, gbc);

		if (mitEigenproduktion) {
			gbc.gridx = 0;
			gbc.gridy = 2;
			gbc.gridwidth = 2;
			gbc.anchor = GridBagConstraints.WEST;
			gbc.insets = new Insets(0, 0, 0, 0);
			// The checkbox is transparent so the card background shows through, and it uses the
			// app text font.
			eigenproduktion.setOpaque(false);
			eigenproduktion.setFont(Config.getAppTextFont());
			card.add(eigenproduktion, gbc);
		}

		return card;
	}

	/** „Kunde suchen": Breite nach Inhalt, feste Höhe 36. */
	private static void sizeKundenSuchenButton(JButton suchenButton) {
		// Clears earlier fixed sizes first, so getPreferredSize reports the width the text and
		// icon need instead of a value pinned by a previous call. The width is clamped to at least
		// 1, then set as preferred, minimum and maximum together with height 36, so GridBag
		// neither stretches nor shrinks the button.
		if (suchenButton == null) return;
		suchenButton.setPreferredSize(null);
		suchenButton.setMinimumSize(null);
		suchenButton.setMaximumSize(null);
		Dimension natural = suchenButton.getPreferredSize();
		int height = 36;
		int width = Math.max(natural != null ? natural.width : 0, 1);
		Dimension size = new Dimension(width, height);
		suchenButton.setPreferredSize(size);
		suchenButton.setMinimumSize(size);
		suchenButton.setMaximumSize(size);
	}

	/** Kundenkopf: Name (H5) + Adresse (sekundär), mit Trennlinie. */
	public static JPanel createKundeKopf(String name, String adresse) {
		// Overload without the customer type symbol.
		return createKundeKopf(name, adresse, null);
	}

	/**
	 * Kundenkopf mit optionalem Privat-/Organisations-Symbol (Mockup
	 * „Produktion erfassen"); {@code organisation == null} = kein Symbol.
	 */
	public static JPanel createKundeKopf(String name, String adresse, Boolean organisation) {
		// Leaves 12 px between avatar and text. A 1 px bottom line plus 12 px padding separates
		// the header from what follows.
		JPanel kopf = new JPanel(new BorderLayout(12, 0));
		kopf.setOpaque(false);
		kopf.setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createMatteBorder(0, 0, 1, 0, DesignTokens.COLOR_BORDER),
				new EmptyBorder(0, 0, 12, 0)));

		// The avatar goes into the NORTH of its own wrapper, so it keeps its preferred height and
		// stays at the top instead of stretching to the height of name plus address. The tooltip
		// tells the two customer types apart.
		if (organisation != null) {
			KundenTypAvatar avatar = new KundenTypAvatar(organisation, 34, 15);
			avatar.setToolTipText(organisation.booleanValue() ? "Organisation" : "Privatkunde");
			JPanel avatarWrap = new JPanel(new BorderLayout());
			avatarWrap.setOpaque(false);
			avatarWrap.add(avatar, BorderLayout.NORTH);
			kopf.add(avatarWrap, BorderLayout.WEST);
		}

		JPanel text = new JPanel();
		text.setLayout(new BoxLayout(text, BoxLayout.Y_AXIS));
		text.setOpaque(false);
		// A null or blank name shows the dash. A null or blank address is left out together with
		// its 2 px strut, leaving a single-line header.
		JLabel nameLbl = new JLabel(name != null && !name.isBlank() ? name : "—");
		nameLbl.setFont(Config.getAppFontH5());
		nameLbl.setForeground(DesignTokens.TEXT_PRIMARY);
		nameLbl.setAlignmentX(Component.LEFT_ALIGNMENT);
		text.add(nameLbl);
		if (adresse != null && !adresse.isBlank()) {
			text.add(Box.createVerticalStrut(2));
			JLabel addrLbl = new JLabel(adresse);
			addrLbl.setFont(Config.getAppTextFont());
			addrLbl.setForeground(HINT_FG);
			addrLbl.setAlignmentX(Component.LEFT_ALIGNMENT);
			text.add(addrLbl);
		}
		kopf.add(text, BorderLayout.CENTER);
		return kopf;
	}

	/** Standard-Bemerkungsfeld im Block der Produktions-Dialoge. */
	public static JTextArea createBemerkungArea() {
		// setBorder replaces whatever border the helper gave the area, leaving 8/10 px inner
		// padding; createBemerkungBlock draws the frame on the surrounding scroll pane.
		JTextArea area = UIUtils.createBemerkungTextArea(4, 30);
		area.setBorder(BorderFactory.createEmptyBorder(8, 10, 8, 10));
		return area;
	}

	/** Bemerkungsblock mit Caption und scrollbarem Feld (Mockup „Produktion erfassen"). */
	public static JPanel createBemerkungBlock(JTextArea area) {
		// Uses the default caption for production remarks.
		return createBemerkungBlock(area, "Bemerkung für diese Produktion");
	}

	/** Bemerkungsblock mit eigener Caption. */
	public static JPanel createBemerkungBlock(JTextArea area, String label) {
		JPanel block = new JPanel(new BorderLayout(0, 6));
		block.setOpaque(false);
		JLabel lbl = new JLabel(label);
		lbl.setFont(kachelCaptionFont());
		lbl.setForeground(HINT_FG);
		block.add(lbl, BorderLayout.NORTH);
		// The area gets its own scroll pane with the strong border colour. The preferred height of
		// 88 px sets the visible block height, while the BorderLayout centre still stretches its
		// width.
		JScrollPane scroll = new JScrollPane(area);
		scroll.setBorder(BorderFactory.createLineBorder(DesignTokens.COLOR_BORDER_STRONG));
		scroll.setAlignmentX(Component.LEFT_ALIGNMENT);
		scroll.setPreferredSize(new Dimension(100, 88));
		block.add(scroll, BorderLayout.CENTER);
		return block;
	}

	/** Hinweistext unter einem Block (sekundärer Fließtext). */
	public static JPanel createHinweisLabel(String text) {
		// Zero FlowLayout gaps keep the label flush left, and 6 px above and 8 px below set it
		// apart from neighbouring blocks.
		JLabel lbl = new JLabel(text);
		lbl.setFont(Config.getAppTextFont());
		lbl.setForeground(HINT_FG);
		JPanel wrap = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
		wrap.setOpaque(false);
		wrap.setBorder(new EmptyBorder(6, 0, 8, 0));
		wrap.add(lbl);
		return wrap;
	}

	/** Tabellenkopfzelle in Versalien im Katalog-Tabellenstil. */
	public static JPanel createTableHeaderCell(String text) {
		// Colours and font come from UIUtils' catalog table header helpers. Null or blank text
		// gives an empty cell that still keeps its padding and bottom line.
		Color bg = UIUtils.catalogTableHeaderBackground();
		Color fg = UIUtils.catalogTableHeaderForeground();
		Font font = UIUtils.catalogTableHeaderFont();
		String label = text != null && !text.isBlank() ? text.toUpperCase(Locale.GERMAN) : "";
		JLabel lbl = new JLabel(label);
		lbl.setFont(font);
		lbl.setForeground(fg);
		lbl.setHorizontalAlignment(SwingConstants.LEFT);
		JPanel cell = new JPanel(new BorderLayout());
		cell.setOpaque(true);
		cell.setBackground(bg);
		cell.setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createMatteBorder(0, 0, 1, 0, DesignTokens.COLOR_BORDER),
				new EmptyBorder(8, 12, 8, 12)));
		cell.add(lbl, BorderLayout.CENTER);
		return cell;
	}

	/** Roter Papierkorb-Icon-Button „Zeile löschen". */
	public static JButton createTrashIconButton() {
		// Falls back to the text "Löschen" when the tinted icon cannot be loaded. The button is
		// fixed at 28×28 with no margin, border, fill or focus ring, so only the icon shows. No
		// listener is attached; the caller wires the delete action.
		JButton btn = new JButton();
		ImageIcon icon = SvgLoader.loadSvgIconTinted("/rsc/Icon/svg/trash.svg", 16, 16, DesignTokens.COLOR_ERROR);
		if (icon != null) {
			btn.setIcon(icon);
		} else {
			btn.setText("Löschen");
		}
		Dimension size = new Dimension(28, 28);
		btn.setPreferredSize(size);
		btn.setMinimumSize(size);
		btn.setMaximumSize(size);
		btn.setMargin(new Insets(0, 0, 0, 0));
		btn.setFocusPainted(false);
		btn.setContentAreaFilled(false);
		btn.setBorderPainted(false);
		btn.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		btn.setToolTipText("Zeile löschen");
		return btn;
	}

	/** Button-Leiste (Abbrechen | Speichern | Abschluss). */
	public static Footer createFooter(boolean labelPrintModulAktiv, Runnable onAbbrechen,
			Runnable onSpeichern, Runnable onAbschliessen) {
		// Buttons are right-aligned with 10 px gaps. The wizard bar style runs after the standard
		// footer style, so its background and border replace any set there.
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 10, 0));
		UIUtils.applyStandardAdminDialogFooterStyle(buttons);
		applyWizardFooterBarStyle(buttons);

		// Label and width of the completion button depend on the label print module flag: 250 px
		// when active, 180 px otherwise.
		String abschlussLabel = ProduktionLabelPrintAbschluss.abschlussButtonLabel(labelPrintModulAktiv);
		int abschlussWidth = labelPrintModulAktiv ? 250 : 180;
		JButton btnAbbrechen = UIUtils.createCancelButton("Abbrechen", 120);
		JButton btnSpeichern = UIUtils.createSaveButton("Speichern", 120);
		JButton btnAbschliessen = UIUtils.createStandardAdminButton(abschlussLabel, abschlussWidth);
		UIUtils.applyProduktionAbschlussIcon(btnAbschliessen, labelPrintModulAktiv);

		// A null callback leaves the matching button without a listener, but the button is still
		// shown.
		if (onAbbrechen != null) {
			btnAbbrechen.addActionListener(e -> onAbbrechen.run());
		}
		if (onSpeichern != null) {
			btnSpeichern.addActionListener(e -> onSpeichern.run());
		}
		if (onAbschliessen != null) {
			btnAbschliessen.addActionListener(e -> onAbschliessen.run());
		}

		buttons.add(btnAbbrechen);
		buttons.add(btnSpeichern);
		buttons.add(btnAbschliessen);

		// This footer has no back or forward button, so both Footer slots are null. Calling
		// setWizardSchritt on it would hide Speichern and Abschluss for any step other than 2.
		return new Footer(buttons, btnAbbrechen, btnSpeichern, btnAbschliessen, null, null);
	}

	/**
	 * Wizard-Footer nach Mockup (Abbrechen | Zurück | Weiter | Speichern |
	 * Abschluss): Schritt 1 zeigt „Weiter", Schritt 2 „Zurück/Speichern/
	 * Abschluss" – umzuschalten über {@link #setWizardSchritt(Footer, int)}.
	 */
	public static Footer createWizardFooter(boolean labelPrintModulAktiv, Runnable onAbbrechen,
			Runnable onZurueck, Runnable onWeiter, Runnable onSpeichern, Runnable onAbschliessen) {
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 10, 0));
		UIUtils.applyStandardAdminDialogFooterStyle(buttons);
		applyWizardFooterBarStyle(buttons);

		String abschlussLabel = ProduktionLabelPrintAbschluss.abschlussButtonLabel(labelPrintModulAktiv);
		int abschlussWidth = labelPrintModulAktiv ? 250 : 180;
		JButton btnAbbrechen = UIUtils.createCancelButton("Abbrechen", 120);
		JButton btnZurueck = UIUtils.createStandardAdminButton("Zurück", 120);
		UIUtils.applyBackIcon(btnZurueck);
		JButton btnWeiter = UIUtils.createStandardAdminButton("Weiter", 120);
		UIUtils.applyForwardIcon(btnWeiter);
		JButton btnSpeichern = UIUtils.createSaveButton("Speichern", 120);
		JButton btnAbschliessen = UIUtils.createStandardAdminButton(abschlussLabel, abschlussWidth);
		UIUtils.applyProduktionAbschlussIcon(btnAbschliessen, labelPrintModulAktiv);

		if (onAbbrechen != null) {
			btnAbbrechen.addActionListener(e -> onAbbrechen.run());
		}
		if (onZurueck != null) {
			btnZurueck.addActionListener(e -> onZurueck.run());
		}
		if (onWeiter != null) {
			btnWeiter.addActionListener(e -> onWeiter.run());
		}
		if (onSpeichern != null) {
			btnSpeichern.addActionListener(e -> onSpeichern.run());
		}
		if (onAbschliessen != null) {
			btnAbschliessen.addActionListener(e -> onAbschliessen.run());
		}

		// All five buttons are added once, and only their visibility changes afterwards, so the
		// FlowLayout order stays Abbrechen, Zurück, Weiter, Speichern, Abschluss.
		buttons.add(btnAbbrechen);
		buttons.add(btnZurueck);
		buttons.add(btnWeiter);
		buttons.add(btnSpeichern);
		buttons.add(btnAbschliessen);

		Footer footer = new Footer(buttons, btnAbbrechen, btnSpeichern, btnAbschliessen,
				btnZurueck, btnWeiter);
		// Starts in step 1, with Abbrechen and Weiter visible. Footer.schrittLeiste is still null
		// here, so only the buttons change; a SchrittLeiste sets its own step 1 in its
		// constructor.
		setWizardSchritt(footer, 1);
		return footer;
	}

	/** Wizard-Footer ohne Abschluss-Button. */
	public static Footer createWizardFooterOhneAbschluss(Runnable onAbbrechen, Runnable onZurueck,
			Runnable onWeiter, Runnable onSpeichern) {
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 10, 0));
		UIUtils.applyStandardAdminDialogFooterStyle(buttons);
		applyWizardFooterBarStyle(buttons);

		JButton btnAbbrechen = UIUtils.createCancelButton("Abbrechen", 120);
		JButton btnZurueck = UIUtils.createStandardAdminButton("Zurück", 120);
		UIUtils.applyBackIcon(btnZurueck);
		JButton btnWeiter = UIUtils.createStandardAdminButton("Weiter", 120);
		UIUtils.applyForwardIcon(btnWeiter);
		JButton btnSpeichern = UIUtils.createSaveButton("Speichern", 120);

		if (onAbbrechen != null) {
			btnAbbrechen.addActionListener(e -> onAbbrechen.run());
		}
		if (onZurueck != null) {
			btnZurueck.addActionListener(e -> onZurueck.run());
		}
		if (onWeiter != null) {
			btnWeiter.addActionListener(e -> onWeiter.run());
		}
		if (onSpeichern != null) {
			btnSpeichern.addActionListener(e -> onSpeichern.run());
		}

		buttons.add(btnAbbrechen);
		buttons.add(btnZurueck);
		buttons.add(btnWeiter);
		buttons.add(btnSpeichern);

		// The Abschluss slot stays null. setWizardSchritt skips null buttons, so step 2 shows
		// Abbrechen, Zurück and Speichern.
		Footer footer = new Footer(buttons, btnAbbrechen, btnSpeichern, null, btnZurueck, btnWeiter);
		setWizardSchritt(footer, 1);
		return footer;
	}

	/**
	 * Blendet Wizard-Buttons je Schritt ein: 1 → Abbrechen/Weiter, 2 → Abbrechen/
	 * Zurück/Speichern/Abschluss; aktualisiert optional die Schritt-Leiste.
	 */
	public static void setWizardSchritt(Footer footer, int schritt) {
		// Only the exact value 2 selects the step-two button set; any other value, such as 0 or 3,
		// shows the step-one set. SchrittLeiste.setAktiv, by contrast, treats every value of 2 or
		// more as step two. Zurück, Weiter and Abschluss are skipped when absent, while
		// btnSpeichern is used unchecked because every factory here sets it.
		if (footer == null) return;
		boolean mengen = schritt == 2;
		if (footer.btnZurueck != null) {
			footer.btnZurueck.setVisible(mengen);
		}
		if (footer.btnWeiter != null) {
			footer.btnWeiter.setVisible(!mengen);
		}
		footer.btnSpeichern.setVisible(mengen);
		if (footer.btnAbschliessen != null) {
			footer.btnAbschliessen.setVisible(mengen);
		}
		if (footer.schrittLeiste != null) {
			footer.schrittLeiste.setAktiv(schritt);
		}
		// revalidate lets FlowLayout reflow the buttons that remain visible, and repaint clears
		// the areas of buttons just hidden.
		footer.panel.revalidate();
		footer.panel.repaint();
	}

	/**
	 * Fußleiste im Wizard-Mockup: abgesetzter Hintergrund {@link #FOOTER_BG}
	 * mit Haarlinie oben.
	 */
	private static void applyWizardFooterBarStyle(JPanel footer) {
		// setOpaque(true) is needed for FOOTER_BG to be painted at all. The compound border adds a
		// 1 px top line and 12/20 px padding around the buttons.
		footer.setOpaque(true);
		footer.setBackground(FOOTER_BG);
		footer.setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createMatteBorder(1, 0, 0, 0, HAIRLINE),
				BorderFactory.createEmptyBorder(12, 20, 12, 20)));
	}

	/**
	 * Schritt-Leiste für den zweistufigen Produktions-Wizard (Mockup
	 * „Produktion erfassen"): Badges 1/2 mit Linie dazwischen, aktiver Schritt
	 * akzentfarben, über {@link SchrittLeiste#setAktiv(int)} umschaltbar.
	 */
	public static SchrittLeiste createSchrittLeiste(String labelSchritt1, String labelSchritt2) {
		return new SchrittLeiste(labelSchritt1, labelSchritt2);
	}

	/** Kontenzuordnung: Caption + Zeile mit drei Feldspalten. */
	public static JPanel createKontenZuordnungBlock(JPanel dreiKontenZeile) {
		// Places the caption with an 8 px gap below it. The row of three account fields is capped
		// at 90 px height so the Y_AXIS BoxLayout does not stretch it, while its width stays
		// unlimited. A null row yields a block holding only the caption.
		JPanel wrap = new JPanel();
		wrap.setLayout(new BoxLayout(wrap, BoxLayout.Y_AXIS));
		wrap.setOpaque(false);
		wrap.setAlignmentX(Component.LEFT_ALIGNMENT);
		JLabel heading = createMutedCaption("Kontenzuordnung");
		heading.setBorder(new EmptyBorder(0, 0, 8, 0));
		heading.setAlignmentX(Component.LEFT_ALIGNMENT);
		wrap.add(heading);
		if (dreiKontenZeile != null) {
			dreiKontenZeile.setAlignmentX(Component.LEFT_ALIGNMENT);
			dreiKontenZeile.setMaximumSize(new Dimension(Integer.MAX_VALUE, 90));
			wrap.add(dreiKontenZeile);
		}
		return wrap;
	}

	/**
	 * Einheitlicher Dialog-Rahmen: Hintergrund, Mindestgröße, Standardgröße
	 * und Position relativ zum Besitzer.
	 */
	public static void applyStandardDialogChrome(JDialog dialog, JScrollPane contentScrollPane) {
		// The minimum size of 1100×520 is set before ProduktionDialogLayout applies the standard
		// size. The dialog is then centred on its owner when that owner is showing; otherwise
		// setLocationRelativeTo(null) centres it on the screen.
		dialog.getContentPane().setBackground(SURFACE);
		dialog.setMinimumSize(new Dimension(1100, 520));
		ProduktionDialogLayout.applyStandardDialogSize(dialog, contentScrollPane, 12);
		if (dialog.getOwner() != null && dialog.getOwner().isShowing()) {
			dialog.setLocationRelativeTo(dialog.getOwner());
		} else {
			dialog.setLocationRelativeTo(null);
		}
	}

	/** Ob die automatische Mengenberechnung aktiviert ist; bei Fehlern {@code false}. */
	public static boolean istAutoMengeEnabled() {
		// Reads the traceability flag with default false. Any exception is logged and also yields
		// false, so callers get a plain boolean.
		try {
			return Config.getTraceabilityBoolean("traceability.auto.menge.enabled", false);
		} catch (Exception e) {
			LogManager.getInstance()
					.logError("Fehler beim Prüfen der automatischen Mengenberechnung: " + e.getMessage(), e);
			return false;
		}
	}

	/** Schritt-Badges und Beschriftungen als austauschbare Wizard-Leiste. */
	public static final class SchrittLeiste {
		/**
		 * The outer panel is public so callers can place it, for example in the north slot of
		 * createWizardMainPanel. Badges and labels stay private and change only through setAktiv.
		 */
		public final JPanel panel = new JPanel(new GridBagLayout());

		private final SchrittBadge badge1;
		private final SchrittBadge badge2;
		private final JLabel label1;
		private final JLabel label2;

		SchrittLeiste(String text1, String text2) {
			panel.setOpaque(true);
			panel.setBackground(SURFACE);
			panel.setBorder(new EmptyBorder(12, 20, 4, 20));

			// Both labels start in the same text font and with step-1 colours, and
			// equalizeLabelWidths gives them equal widths.
			badge1 = new SchrittBadge(1);
			badge2 = new SchrittBadge(2);
			Font stepFont = Config.getAppTextFont();
			label1 = new JLabel(text1);
			label2 = new JLabel(text2);
			label1.setFont(stepFont);
			label2.setFont(stepFont);
			label1.setHorizontalAlignment(SwingConstants.CENTER);
			label2.setHorizontalAlignment(SwingConstants.CENTER);
			label1.setForeground(TEXT_MOCKUP);
			label2.setForeground(MUTED_FG);
			equalizeLabelWidths();

			// Inner grid: row 0 holds badge 1, a 40×1 HAIRLINE connector and badge 2 in columns 0
			// to 2. Row 1 holds the labels under columns 0 and 2, and column 1 stays empty. Equal
			// label widths make columns 0 and 2 equally wide, which centres the connector between
			// the badges.
			JPanel inner = new JPanel(new GridBagLayout());
			inner.setOpaque(false);
			GridBagConstraints gbc = new GridBagConstraints();
			gbc.gridy = 0;
			gbc.anchor = GridBagConstraints.CENTER;
			gbc.insets = new Insets(0, 0, 4, 0);

			gbc.gridx = 0;
			inner.add(badge1, gbc);

			gbc.gridx = 1;
			gbc.insets = new Insets(0, 12, 4, 12);
			JPanel line = new JPanel();
			line.setOpaque(true);
			line.setBackground(HAIRLINE);
			Dimension lineSize = new Dimension(40, 1);
			line.setPreferredSize(lineSize);
			line.setMinimumSize(lineSize);
			line.setMaximumSize(lineSize);
			inner.add(line, gbc);

			gbc.gridx = 2;
			gbc.insets = new Insets(0, 0, 4, 0);
			inner.add(badge2, gbc);

			gbc.gridy = 1;
			gbc.insets = new Insets(0, 0, 0, 0);
			gbc.fill = GridBagConstraints.HORIZONTAL;
			gbc.gridx = 0;
			inner.add(label1, gbc);
			gbc.gridx = 2;
			inner.add(label2, gbc);

			// weightx 1.0 with anchor CENTER centres the compact inner grid horizontally in the
			// full-width panel.
			GridBagConstraints outer = new GridBagConstraints();
			outer.gridx = 0;
			outer.gridy = 0;
			outer.weightx = 1.0;
			outer.anchor = GridBagConstraints.CENTER;
			panel.add(inner, outer);

			// Applies the step-1 look, so a new bar is consistent before any caller switches it.
			setAktiv(1);
		}

		/** Gleiche Spaltenbreite: Labels mittig unter den Badges (Mockup). */
		private void equalizeLabelWidths() {
			// Preferred sizes are reset first, so the measurement reflects the current text and
			// font rather than an earlier forced width. Both labels then get the larger width, for
			// example natural widths of 80 and 110 px become 110 px each. The same width is set as
			// minimum, so GridBag does not shrink one of them.
			label1.setPreferredSize(null);
			label2.setPreferredSize(null);
			int width = Math.max(label1.getPreferredSize().width, label2.getPreferredSize().width);
			int h1 = label1.getPreferredSize().height;
			int h2 = label2.getPreferredSize().height;
			label1.setPreferredSize(new Dimension(width, h1));
			label2.setPreferredSize(new Dimension(width, h2));
			label1.setMinimumSize(new Dimension(width, h1));
			label2.setMinimumSize(new Dimension(width, h2));
		}

		/** {@code 2} = beide Badges akzentfarben (Schritt 2 erreicht). */
		public void setAktiv(int schritt) {
			// Badge 1 is highlighted in every state; badge 2 and label 2 switch to the active look
			// for any value of 2 or more. Fonts are re-read from Config and the widths
			// re-equalised, because a changed font changes label widths.
			boolean zwei = schritt >= 2;
			badge1.setHighlighted(true);
			badge2.setHighlighted(zwei);
			label1.setFont(Config.getAppTextFont());
			label2.setFont(Config.getAppTextFont());
			label1.setForeground(TEXT_MOCKUP);
			label2.setForeground(zwei ? TEXT_MOCKUP : MUTED_FG);
			equalizeLabelWidths();
			panel.revalidate();
			panel.repaint();
		}
	}

	/** Gefüllter Kreis mit Schrittnummer (aktiv = {@link RemarkSemanticColors#KUNDE_ACCENT}). */
	private static final class SchrittBadge extends JComponent {
		private final int nummer;
		private boolean highlighted;

		SchrittBadge(int nummer) {
			this.nummer = nummer;
			// Fixed 26×26 size. The component is non-opaque, so only the circle is painted and the
			// corners show the parent.
			Dimension size = new Dimension(26, 26);
			setPreferredSize(size);
			setMinimumSize(size);
			setMaximumSize(size);
			setOpaque(false);
		}

		void setHighlighted(boolean highlighted) {
			this.highlighted = highlighted;
			// repaint makes the new colour visible without waiting for another paint trigger.
			repaint();
		}

		@Override
		protected void paintComponent(Graphics g) {
			// Paints on a copy of the Graphics so the antialiasing hint, colour and font do not
			// carry over to later painting; the copy is disposed at the end.
			Graphics2D g2 = (Graphics2D) g.create();
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			// The circle diameter is the smaller side, centred in the component, so a non-square
			// size still gives a round badge.
			int d = Math.min(getWidth(), getHeight());
			int x = (getWidth() - d) / 2;
			int y = (getHeight() - d) / 2;
			if (highlighted) {
				g2.setColor(RemarkSemanticColors.KUNDE_ACCENT);
				g2.fillOval(x, y, d, d);
				g2.setColor(Color.WHITE);
			} else {
				g2.setColor(ProduktionErfassenVorlage.BADGE_IDLE_BG);
				g2.fillOval(x, y, d, d);
				g2.setColor(ProduktionErfassenVorlage.HAIRLINE);
				// The outline uses d - 1 because drawOval covers width + 1 pixels; with d, the
				// right and bottom edges would fall outside the filled circle.
				g2.drawOval(x, y, d - 1, d - 1);
				g2.setColor(ProduktionErfassenVorlage.MUTED_FG);
			}
			Font numFont = Config.getAppTextFont();
			// Falls back to the bold app font at 14 pt when no text font is configured.
			g2.setFont(numFont != null ? numFont.deriveFont(Font.BOLD) : Config.getAppFont().deriveFont(Font.BOLD, 14f));
			FontMetrics fm = g2.getFontMetrics();
			String t = String.valueOf(nummer);
			// Text is centred horizontally by half its advance width, and vertically by placing
			// the baseline half of (ascent − descent) below the centre. For example, height 26,
			// ascent 13 and descent 3 give a baseline at 13 + 5 = 18.
			int tx = getWidth() / 2 - fm.stringWidth(t) / 2;
			int ty = getHeight() / 2 + (fm.getAscent() - fm.getDescent()) / 2;
			g2.drawString(t, tx, ty);
			g2.dispose();
		}
	}

	/** Footer-Panel + Buttons für {@code setVisible} / optionale Dialog-Verdrahtung. */
	public static final class Footer {
		/**
		 * Holds all buttons of the footer; callers place it, for example, in the south slot of
		 * createWizardMainPanel.
		 */
		public final JPanel panel;
		public final JButton btnAbbrechen;
		/**
		 * Set by every factory here; setWizardSchritt relies on it being non-null.
		 */
		public final JButton btnSpeichern;
		/** Abschluss-Button; {@code null} bei {@link #createWizardFooterOhneAbschluss}. */
		public final JButton btnAbschliessen;
		/** Nur Wizard-Footer; sonst {@code null}. */
		public final JButton btnZurueck;
		/**
		 * Null for createFooter, like btnZurueck. The following schrittLeiste field is public and
		 * mutable and is assigned by the caller after creation.
		 */
		public final JButton btnWeiter;
		/** Optional verdrahtete Schritt-Leiste für {@link #setWizardSchritt}. */
		public SchrittLeiste schrittLeiste;

		/**
		 * Package-private; within this class, instances come only from the three footer factories.
		 */
		Footer(JPanel panel, JButton btnAbbrechen, JButton btnSpeichern, JButton btnAbschliessen,
				JButton btnZurueck, JButton btnWeiter) {
			this.panel = panel;
			this.btnAbbrechen = btnAbbrechen;
			this.btnSpeichern = btnSpeichern;
			this.btnAbschliessen = btnAbschliessen;
			this.btnZurueck = btnZurueck;
			this.btnWeiter = btnWeiter;
		}
	}
}
