/*
 * Builds a scrollable help screen: a title header sits on top, and the centre is a scroll pane
 * around a vertical "well" that holds one card per HelpSection, in declaration order. buildCard
 * assembles each card from a header (icon tile plus title), a one-pixel separator and a body of
 * bullet rows. buildBulletRow wraps each line in HTML so that JLabel renders entities and tags.
 * ConceptIcon paints a 16×16 outline per HelpIconKind by scaling coordinates from a 24×24 grid.
 * All colours and fonts are read from Config while the components are built, so later Config
 * changes do not reach an existing panel.
 */
package gui.panel;

import core.Config;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagLayout;
import java.awt.RenderingHints;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Path2D;
import java.awt.geom.RoundRectangle2D;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.border.EmptyBorder;

import util.BasePanel;
import util.UIUtils;

/**
 * Hilfe & Anleitungen — ein Container mit sechs {@code HelpSection}-Karten.
 *
 * <p>Header via {@code UIUtils.createPanelTitlePanelWithSubtitle} in {@code BorderLayout.NORTH}
 * und ein {@code JScrollPane} im {@code BorderLayout.CENTER}, dessen Viewport einen
 * {@code JPanel} mit {@code BoxLayout.Y_AXIS} (Karten-Stapel) enthaelt.
 * Pro Karte: Karten-Container mit {@code FlowLayout(LEFT,10,0)}-Header
 * (14/16-Insets, Icon-Cell 32&times;32 + Titel), Trennlinie und einer Body-Region
 * ({@code BoxLayout.Y_AXIS}, Insets 0/16/14/16) mit den Bullet-Rows.
 */
public class HilfePanel extends BasePanel {

	/** bg-[#faeeda] — subtle Akzent-Tile um Karten-Icons. */
	private static final Color ICON_TILE_BG = new Color(250, 238, 218);
	/** text-[#854f0b] — Stroke-Farbe aller Karten-Icons. */
	private static final Color ICON_STROKE = new Color(0x85, 0x4F, 0x0B);
	/** bg-[#c49a10] — Filled-Amber-Punkt vor jeder Bullet-Zeile. */
	private static final Color ACCENT_DOT = new Color(0xC4, 0x9A, 0x10);

	/** Icon-Typen der Hilfe-Karten. */
	private enum HelpIconKind { PACKAGE, USERS, CLIPBOARD, SETTINGS, SHIELD, LIGHTBULB }

	/** Die sechs Sektionen in Reihenfolge mit Titel, Icon-Typ und Bullet-Zeilen.
	 *  Bullet-Zeilen sind HTML-Fragmente (z. B. {@code &nbsp;}), die {@code JLabel} rendert. */
	private enum HelpSection {
		/**
		 * Each string is placed unescaped into an HTML label by buildBulletRow, so a literal ">"
		 * is written as "&gt;" and "<i>" renders as italics.
		 */
		GEBINDE("Gebindepanel", HelpIconKind.PACKAGE, new String[] {
			"W\u00e4hlen Sie die Gebinde-Art aus der Dropdown-Liste",
			"Das Karton-Feld wird automatisch aktiviert/deaktiviert",
			"Geben Sie die Anzahl und optional Karton ein",
			"Bei Karton &gt; 1 wird die Gesamtanzahl in Klammern angezeigt",
			"W\u00e4hlen Sie zwischen <i>Anzahl</i> oder <i>Prozent</i>",
			"<i>Alles</i> = 100&nbsp;% der Menge, <i>Rest</i> = verbleibende Menge",
			"Klicken Sie auf \u00abWeiteres Gebinde hinzuf\u00fcgen\u00bb f\u00fcr weitere Zeilen" }),
		KUNDEN("Kundenübersicht", HelpIconKind.USERS, new String[] {
			"Neue Kunden hinzufügen",
			"Bestehende Kunden bearbeiten",
			"Kundeninformationen anzeigen",
			"Neue Aufträge erstellen",
			"Bestehende Aufträge bearbeiten",
			"Auftragsstatus verfolgen" }),
		AUFTRAG("Auftragsverwaltung", HelpIconKind.CLIPBOARD, new String[] {
			"Kunde und Produkt auswählen",
			"Menge und Verarbeitung eingeben",
			"Liefertermin festlegen",
			"Gebinde-Art und Anzahl festlegen",
			"Prozentuale Verteilung berechnen",
			"Spezielle Optionen (Alles/Rest) verwenden" }),
		EINSTELLUNGEN("Einstellungen", HelpIconKind.SETTINGS, new String[] {
			"Datenbank-Einstellungen",
			"Benutzerverwaltung",
			"Backup und Wiederherstellung",
			"Neue Gebinde-Arten hinzufügen",
			"Bestehende Gebinde bearbeiten",
			"Karton-Optionen konfigurieren" }),
		/**
		 * "&amp;" is needed here because the text is rendered as HTML; a bare "&" could start an
		 * entity.
		 */
		DATENSCHUTZ("Datenschutz", HelpIconKind.SHIELD, new String[] {
			"Datenschutzerklärung: Button „Datenschutz“ in der unteren Fensterleiste; im Admin: Konfiguration → Allgemeine Einstellungen → AGB &amp; Datenschutz",
			"revDSG / DSGVO: Daten werden lokal verarbeitet, keine automatische Weitergabe" }),
		TIPPS("Tipps", HelpIconKind.LIGHTBULB, new String[] {
			"Verwenden Sie \u201eAlles\u201c f\u00fcr einfache 100&nbsp;%-Verteilungen",
			"Nutzen Sie \u201eRest\u201c f\u00fcr die verbleibende Menge",
			"Bei Prozent-Modus muss die Summe 100&nbsp;% ergeben",
			"Karton-Werte werden automatisch berechnet",
			"Speichern Sie regelm\u00e4ssig Ihre \u00c4nderungen" });

		/**
		 * The array is stored as given and iterated in order; the order of the strings here is the
		 * order of the bullets on screen.
		 */
		final String title;
		final HelpIconKind iconKind;
		final String[] lines;
		HelpSection(String title, HelpIconKind iconKind, String[] lines) {
			this.title = title; this.iconKind = iconKind; this.lines = lines;
		}
	}

	/**
	 * The layout must be a BorderLayout before initUI runs, because initUI adds children with
	 * NORTH and CENTER constraints.
	 */
	public HilfePanel() {
		super(false);
		setLayout(new BorderLayout());
		setBackground(Config.getAppContentBgColor());
		initUI();
	}

	private void initUI() {
		JPanel headerPanel = UIUtils.createPanelTitlePanelWithSubtitle("Hilfe & Anleitungen",
				"Anleitungen f\u00fcr die Auftragserfassung");
		add(headerPanel, BorderLayout.NORTH);

		// The well is painted slightly darker than the cards, so each card's content-colour
		// background stands out against it.
		JPanel well = new JPanel();
		well.setOpaque(true);
		well.setBackground(wellBackground());
		well.setLayout(new BoxLayout(well, BoxLayout.Y_AXIS));
		well.setBorder(new EmptyBorder(20, 20, 20, 20));

		// Every card, including the last, is followed by a 12 px gap; the trailing glue can absorb
		// extra height only if the well is stretched beyond its preferred height.
		for (HelpSection s : HelpSection.values()) {
			well.add(buildCard(s));
			well.add(Box.createVerticalStrut(12));
		}
		well.add(Box.createVerticalGlue());

		JScrollPane scroll = new JScrollPane(well);
		scroll.setBorder(BorderFactory.createEmptyBorder());
		scroll.getViewport().setBackground(wellBackground());
		scroll.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		// Without this, each wheel or arrow step scrolls only a few pixels; 16 px makes scrolling
		// usable.
		scroll.getVerticalScrollBar().setUnitIncrement(16);
		add(scroll, BorderLayout.CENTER);
	}

	/** Well-Bg — Content-Bg einen Tick dunkler, damit sich die Karten abheben. */
	private Color wellBackground() {
		// Each channel is reduced by 10 and clamped at 0, for example (245, 245, 245) becomes
		// (235, 235, 235) and a channel of 4 becomes 0; the value is recomputed from Config on
		// every call.
		Color base = Config.getAppContentBgColor();
		int r = Math.max(0, base.getRed() - 10);
		int g = Math.max(0, base.getGreen() - 10);
		int b = Math.max(0, base.getBlue() - 10);
		return new Color(r, g, b);
	}

	/** Eine Karte: Container mit 1-px-Border, Header (Icon-Cell + Titel),
	 *  1-px-Trennlinie, Body mit Bullets. */
	private JComponent buildCard(HelpSection section) {
		JPanel card = new JPanel();
		card.setLayout(new BoxLayout(card, BoxLayout.Y_AXIS));
		card.setOpaque(true);
		card.setBackground(Config.getAppContentBgColor());
		card.putClientProperty("FlatLaf.style", "arc: 8");
		// The inner EmptyBorder adds no inset, so the only visible frame is the 1 px line border.
		card.setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createLineBorder(Config.getAppBorderColor(), 1),
				new EmptyBorder(0, 0, 0, 0)));
		// BoxLayout on the Y axis positions children by their alignmentX, so the cards, header,
		// separator, body and rows all use LEFT_ALIGNMENT to share a left edge.
		card.setAlignmentX(Component.LEFT_ALIGNMENT);

		// Header: FlowLayout(LEFT, 10, 0) mit Insets 14/16/14/16.
		JPanel header = new JPanel(new FlowLayout(FlowLayout.LEFT, 10, 0));
		header.setOpaque(false);
		header.setBorder(new EmptyBorder(14, 16, 14, 16));
		header.setAlignmentX(Component.LEFT_ALIGNMENT);

		// Icon-Cell (32×32) — bg-[#faeeda] mit Stroke-Icon mittig.
		JPanel iconTile = new JPanel(new GridBagLayout());
		// All three sizes are pinned so FlowLayout keeps the tile at 32×32; the GridBagLayout with
		// one default-constrained child centres the 16×16 icon inside it.
		iconTile.setPreferredSize(new Dimension(32, 32));
		iconTile.setMinimumSize(new Dimension(32, 32));
		iconTile.setMaximumSize(new Dimension(32, 32));
		iconTile.setBackground(ICON_TILE_BG);
		iconTile.putClientProperty("FlatLaf.style", "arc: 6");
		iconTile.setOpaque(true);
		JLabel iconLbl = new JLabel(new ConceptIcon(section.iconKind));
		iconTile.add(iconLbl);

		JLabel titleLbl = new JLabel(section.title);
		// The second deriveFont(int) changes only the style and keeps the 13 pt size, so the
		// result is 13 pt bold.
		titleLbl.setFont(Config.getAppFont().deriveFont(Font.PLAIN, 13f).deriveFont(Font.BOLD));
		titleLbl.setForeground(Config.getAppTextColor());
		header.add(iconTile);
		header.add(titleLbl);

		// Trennlinie zwischen Header und Body.
		JPanel sep = new JPanel();
		// A preferred width of 0 combined with an unbounded maximum width lets BoxLayout stretch
		// the separator across the card while its height stays fixed at 1 px.
		sep.setPreferredSize(new Dimension(0, 1));
		sep.setMaximumSize(new Dimension(Integer.MAX_VALUE, 1));
		sep.setMinimumSize(new Dimension(0, 1));
		sep.setBackground(borderSubtle());
		sep.setOpaque(true);
		sep.setAlignmentX(Component.LEFT_ALIGNMENT);

		// Body: Y_AXIS, Insets 0/16/14/16, Bullets getrennt durch Vertical-Struts.
		JPanel body = new JPanel();
		body.setOpaque(false);
		body.setLayout(new BoxLayout(body, BoxLayout.Y_AXIS));
		body.setBorder(new EmptyBorder(0, 16, 14, 16));
		body.setAlignmentX(Component.LEFT_ALIGNMENT);

		// A strut follows every line, including the last, so the space below the final bullet is 8
		// px plus the body's 14 px bottom inset, 22 px in total.
		for (String line : section.lines) {
			body.add(buildBulletRow(line));
			body.add(Box.createVerticalStrut(8));
		}

		// The order of these adds sets the top-to-bottom order inside the card.
		card.add(header);
		card.add(sep);
		card.add(body);
		return card;
	}

	/** "border-border-subtle" — Trennlinie zwischen Karten-Header und Body. */
	private Color borderSubtle() {
		Color b = Config.getAppBorderColor();
		// The result keeps the border's RGB values and sets alpha to 120 of 255, roughly 47 %
		// opacity, so the line blends with the card background.
		return new Color(b.getRed(), b.getGreen(), b.getBlue(), 120);
	}

	/** Eine Bullet-Zeile: Amber-Punkt (6×6) + Rich-Text-Content. */
	private JComponent buildBulletRow(String htmlLine) {
		// FlowLayout centres the components of a row vertically, so for a wrapped multi-line label
		// the dot sits at the label's vertical middle rather than beside its first line.
		JPanel row = new JPanel(new FlowLayout(FlowLayout.LEFT, 10, 0));
		row.setOpaque(false);
		row.setAlignmentX(Component.LEFT_ALIGNMENT);

		// 6×6 Amber-Punkt (bg-[#c49a10]), selbst gezeichnet.
		JPanel dot = new JPanel() {
			@Override protected void paintComponent(Graphics g) {
				super.paintComponent(g);
				// A copy of the Graphics is used so that the antialias hint and colour do not
				// carry over to later painting; it is disposed at the end.
				Graphics2D g2 = (Graphics2D) g.create();
				g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
				g2.setColor(ACCENT_DOT);
				// The circle fills exactly the 6×6 preferred size set below, from the component's
				// own origin.
				g2.fill(new Ellipse2D.Float(0, 0, 6, 6));
				g2.dispose();
			}
		};
		dot.setOpaque(false);
		dot.setPreferredSize(new Dimension(6, 6));
		dot.setMinimumSize(new Dimension(6, 6));
		dot.setMaximumSize(new Dimension(6, 6));

		// Content — HTML mit Entity-Rendering via JLabel, feste Breite von 420 px.
		JLabel text = new JLabel("<html><div style='width:420px'>" + htmlLine + "</div></html>");
		text.setFont(Config.getAppFont().deriveFont(Font.PLAIN, 13f));
		text.setForeground(Config.getAppTextColor());
		row.add(dot);
		row.add(text);
		return row;
	}

	/** Outline-Icons der Hilfe-Sektionen, gezeichnet in einer 24×24-Viewbox
	 *  und auf 16×16 skaliert. */
	private static final class ConceptIcon implements Icon {
		private final HelpIconKind kind;

		ConceptIcon(HelpIconKind kind) {
			this.kind = kind;
		}

		/**
		 * The icon reports 16×16, which is the size JLabel uses to lay it out within the 32×32
		 * tile.
		 */
		@Override public int getIconWidth() { return 16; }
		@Override public int getIconHeight() { return 16; }

		@Override
		public void paintIcon(Component c, Graphics g, int x, int y) {
			// Translating the copied Graphics to (x, y) lets every paint method draw from (0, 0)
			// in scaled grid units.
			Graphics2D g2 = (Graphics2D) g.create();
			g2.translate(x, y);
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g2.setColor(ICON_STROKE);
			// Runde Linienenden und -verbindungen.
			g2.setStroke(new BasicStroke(1.6f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
			// Skaliere auf 16×16 aus der 24×24-Viewbox.
			float s = 16f / 24f;
			switch (kind) {
				case PACKAGE -> paintPackage(g2, s);
				case USERS -> paintUsers(g2, s);
				case CLIPBOARD -> paintClipboard(g2, s);
				case SETTINGS -> paintSettings(g2, s);
				case SHIELD -> paintShield(g2, s);
				case LIGHTBULB -> paintLightbulb(g2, s);
				default -> { }
			}
			g2.dispose();
		}

		private static void paintPackage(Graphics2D g2, float s) {
			Path2D p = new Path2D.Float();
			// The six points trace a closed hexagon between x 5 and 19 and y 3 and 21 of the grid.
			p.moveTo(12 * s, 3 * s); p.lineTo(19 * s, 7 * s); p.lineTo(19 * s, 17 * s);
			p.lineTo(12 * s, 21 * s); p.lineTo(5 * s, 17 * s); p.lineTo(5 * s, 7 * s);
			p.closePath();
			g2.draw(p);
		}

		private static void paintUsers(Graphics2D g2, float s) {
			// Linke Person: (3..9, 5..11)
			g2.draw(new Ellipse2D.Float(3 * s, 5 * s, 6 * s, 6 * s));
			Path2D p1 = new Path2D.Float();
			// The two curves form one shoulder arc from (1, 21) up to (6, 14) and back down to
			// (11, 21), below the left head.
			p1.moveTo(1 * s, 21 * s); p1.curveTo(1 * s, 16 * s, 5 * s, 14 * s, 6 * s, 14 * s);
			p1.curveTo(7 * s, 14 * s, 11 * s, 16 * s, 11 * s, 21 * s);
			g2.draw(p1);
			// Rechte Person: circle (14..19, 4..9), shoulders 23..16.5
			g2.draw(new Ellipse2D.Float(14 * s, 4 * s, 5 * s, 5 * s));
			Path2D p2 = new Path2D.Float();
			p2.moveTo(23 * s, 21 * s); p2.curveTo(23 * s, 17 * s, 20 * s, 15 * s, 16.5f * s, 15 * s);
			g2.draw(p2);
		}

		private static void paintClipboard(Graphics2D g2, float s) {
			// The larger rectangle is the board, spanning grid x 5–19 and y 4–22; the smaller one
			// is the clip, spanning x 8–16 and y 2–6; the check then runs from (9, 12) to (21, 6).
			g2.draw(new RoundRectangle2D.Float(5 * s, 4 * s, 14 * s, 18 * s, 2 * s, 2 * s));
			g2.draw(new RoundRectangle2D.Float(8 * s, 2 * s, 8 * s, 4 * s, 1 * s, 1 * s));
			Path2D chk = new Path2D.Float();
			chk.moveTo(9 * s, 12 * s); chk.lineTo(12 * s, 15 * s); chk.lineTo(21 * s, 6 * s);
			g2.draw(chk);
		}

		private static void paintSettings(Graphics2D g2, float s) {
			g2.draw(new Ellipse2D.Float(9 * s, 9 * s, 6 * s, 6 * s));
			// Zahnrad vereinfacht als Zentrum + 2 Bögen.
			g2.drawArc((int) (2 * s), (int) (2 * s),
					(int) (20 * s), (int) (20 * s), 40, 100);
			g2.drawArc((int) (2 * s), (int) (2 * s),
					(int) (20 * s), (int) (20 * s), 220, 100);
		}

		private static void paintShield(Graphics2D g2, float s) {
			Path2D p = new Path2D.Float();
			// The path runs down the right side from the top point (12, 3), curves to the bottom
			// tip (12, 21), and then mirrors back up the left side.
			p.moveTo(12 * s, 3 * s); p.lineTo(20 * s, 6 * s); p.lineTo(20 * s, 12 * s);
			p.curveTo(20 * s, 18 * s, 12 * s, 21 * s, 12 * s, 21 * s);
			p.curveTo(12 * s, 21 * s, 4 * s, 18 * s, 4 * s, 12 * s);
			p.lineTo(4 * s, 6 * s); p.closePath();
			g2.draw(p);
		}

		private static void paintLightbulb(Graphics2D g2, float s) {
			g2.draw(new Ellipse2D.Float(8 * s, 5 * s, 8 * s, 8 * s));
			g2.draw(new RoundRectangle2D.Float(9 * s, 14 * s, 6 * s, 4 * s, 1 * s, 1 * s));
			// Strahlen-Striche.
			g2.drawLine((int) (12 * s), (int) (2 * s),
					(int) (12 * s), (int) (4 * s));
			g2.drawLine((int) (6 * s), (int) (4 * s),
					(int) (7.5f * s), (int) (6 * s));
			g2.drawLine((int) (18 * s), (int) (4 * s),
					(int) (16.5f * s), (int) (6 * s));
		}
	}
}
