/*
 * Draws a rounded capsule of text, optionally with an icon on its left, as a Swing component whose
 * text, colours and icon are fixed at creation through static factories. The factories either pick
 * fixed colour pairs for account states and production numbers or take the caller's colours.
 * paintComponent and getPreferredSize compute the width the same way (padding, icon width plus
 * gap, text width, padding), so the space a layout grants matches what is drawn.
 */
package gui.component;

import core.AppBranding;
import core.Config;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.ImageIcon;
import javax.swing.JComponent;

import util.SvgLoader;

/**
 * Zentrale Pill-/Badge-Komponente für die Anwendung.
 * Definition: Pill = abgerundete Kapsel mit Text; kann optional ein Icon enthalten (z. B. Produktions-Nr.).
 */
public final class StatusPill extends JComponent {

	/**
	 * Arc width and height of the capsule corners; PAD_H is the inner padding on the left and on
	 * the right, PAD_V the padding above and below the content.
	 */
	private static final int BADGE_ARC = 14;
	private static final int PAD_H = 10;
	private static final int PAD_V = 3;

	// Kundenkonto-Regie
	private static final Color AB_BG = new Color(0xD4, 0xED, 0xDA);
	private static final Color AB_FG = new Color(0x1E, 0x6B, 0x2E);
	private static final Color NEUTRAL_BG = new Color(0xEC, 0xEC, 0xEC);
	private static final Color NEUTRAL_FG = new Color(0x33, 0x33, 0x33);
	private static final Color GESPERRT_BG = new Color(0xF8, 0xD7, 0xDA);
	private static final Color GESPERRT_FG = new Color(0x72, 0x1C, 0x24);
	private static final Color PROD_NR_BG = new Color(0xE6, 0xF1, 0xFB);
	private static final Color PROD_NR_FG = new Color(0x18, 0x5F, 0xA5);

	/**
	 * Pixel size requested from the SVG loader for the production-number icon.
	 */
	private static final int PROD_NR_ICON_SIZE = 11;

	private final String text;
	private final Color pillBg;
	private final Color pillFg;
	/**
	 * May be null; every size and paint calculation branches on it.
	 */
	private final ImageIcon icon;

	private static final int ICON_GAP = 6;

	private StatusPill(String text, Color pillBg, Color pillFg, ImageIcon icon) {
		this.text = text;
		this.pillBg = pillBg;
		this.pillFg = pillFg;
		this.icon = icon;
		// Non-opaque because paintComponent fills only the capsule, so the parent must show
		// through around it.
		setOpaque(false);
		// Default font; forProduktionsNr replaces it after construction.
		setFont(Config.getAppFont());
	}

	private StatusPill(String text, Color pillBg, Color pillFg) {
		this(text, pillBg, pillFg, null);
	}

	/** Kundenkonto-Regie: Aktiv (grün) / Gesperrt (rot). */
	public static StatusPill forKundenKontoAktiv(boolean aktiv) {
		if (aktiv) {
			return new StatusPill("Aktiv", AB_BG, AB_FG);
		}
		return new StatusPill("Gesperrt", GESPERRT_BG, GESPERRT_FG);
	}

	/** Kundenkonto-Regie: kein Konto (grau). */
	public static StatusPill forKundenKontoInaktiv() {
		return new StatusPill("Inaktiv", NEUTRAL_BG, NEUTRAL_FG);
	}

	/** Generischer Pill-Factory (z. B. für Tabellen, Status-Texte). */
	public static StatusPill create(String text, Color pillBg, Color pillFg) {
		return new StatusPill(text, pillBg, pillFg);
	}

	/** Generischer Pill mit Icon links (z. B. für Produktions-Nr. mit Tag-Icon). */
	public static StatusPill createWithIcon(String text, ImageIcon icon, Color pillBg, Color pillFg) {
		return new StatusPill(text, pillBg, pillFg, icon);
	}

	/** Produktions-Pill mit Tag-Icon und einheitlichen Farben. */
	public static StatusPill forProduktionsNr(int prodId) {
		String label = AppBranding.productionDocumentTitle(prodId);
		// If the icon cannot be loaded (null), the factory falls back to a text-only pill with the
		// same colours.
		ImageIcon icon = util.SvgLoader.loadSvgIconTinted("/rsc/Icon/svg/tags.svg", PROD_NR_ICON_SIZE, PROD_NR_FG);
		StatusPill pill = (icon != null)
				? createWithIcon(label, icon, PROD_NR_BG, PROD_NR_FG)
				: create(label, PROD_NR_BG, PROD_NR_FG);
		// Set after creation, overriding the constructor's app font; getPreferredSize reads
		// getFont, so the bold width is what layouts see.
		pill.setFont(Config.getAppTextFont().deriveFont(Font.BOLD));
		return pill;
	}

	public static StatusPill forProduktionsNr(long prodId) {
		// The narrowing cast keeps only the low 32 bits, so ids outside the int range reach the
		// label changed.
		return forProduktionsNr((int) prodId);
	}

	@Override
	protected void paintComponent(Graphics g) {
		// Works on a copy so the hint and colour changes do not leak into other painting; the copy
		// is disposed at the end.
		Graphics2D g2 = (Graphics2D) g.create();
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

		Font f = getFont();
		g2.setFont(f);
		FontMetrics fm = g2.getFontMetrics(f);
		int textW = fm.stringWidth(text);
		int iconW = (icon != null) ? icon.getIconWidth() + ICON_GAP : 0;
		int bh = fm.getHeight() + 2 * PAD_V;
		int contentH = (icon != null) ? Math.max(fm.getHeight(), icon.getIconHeight()) : fm.getHeight();
		// The capsule is as tall as the taller of text and icon plus vertical padding: text height
		// 17 with an 11 px icon gives 17 + 6 = 23.
		bh = Math.max(bh, contentH + 2 * PAD_V);
		// Example: 60 px of text and an 11 px icon give 10 + 17 + 60 + 10 = 97 px.
		int bw = PAD_H + iconW + textW + PAD_H;
		// Centres the capsule vertically and clamps at 0 when the component is shorter than the
		// capsule; horizontally it always starts at x 0.
		int y = Math.max(0, (getHeight() - bh) / 2);

		g2.setColor(pillBg);
		g2.fillRoundRect(0, y, bw, bh, BADGE_ARC, BADGE_ARC);

		int x = PAD_H;
		if (icon != null) {
			int iconY = y + (bh - icon.getIconHeight()) / 2;
			icon.paintIcon(this, g2, x, iconY);
			x += icon.getIconWidth() + ICON_GAP;
		}
		g2.setColor(pillFg);
		// Centres the line box inside the capsule, then adds the ascent to get the baseline the
		// text is drawn on.
		int baseline = y + (bh - fm.getHeight()) / 2 + fm.getAscent();
		g2.drawString(text, x, baseline);
		g2.dispose();
	}

	@Override
	public Dimension getPreferredSize() {
		// Falls back to the app font when no font is set.
		Font f = getFont() != null ? getFont() : Config.getAppFont();
		FontMetrics fm = getFontMetrics(f);
		int textW = fm.stringWidth(text);
		int iconW = (icon != null) ? icon.getIconWidth() + ICON_GAP : 0;
		int bh = fm.getHeight() + 2 * PAD_V;
		if (icon != null)
			bh = Math.max(bh, icon.getIconHeight() + 2 * PAD_V);
		int bw = PAD_H + iconW + textW + PAD_H;
		// The extra 4 px give 2 px of slack above and below, inside which paintComponent centres
		// the capsule.
		return new Dimension(bw, bh + 4);
	}

	@Override
	public Dimension getMinimumSize() {
		// The minimum equals the preferred size, so layouts do not squeeze the pill below its text
		// width.
		return getPreferredSize();
	}
}
