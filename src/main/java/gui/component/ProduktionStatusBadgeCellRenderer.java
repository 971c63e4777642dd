/*
 * Renders a table cell as one or two rounded colored badges, optionally with a tinted leading icon
 * and a grey relative-time line below. getTableCellRendererComponent first clears the per-cell
 * state. It then reads text, icon, tooltip and timestamp from a StatusBadgeTableValue, a
 * TraceabilityStatusCellValue or any object's toString. Next it picks the font and row colors and
 * maps the text or semantic to badge colors. paintComponent later reads only those fields to draw,
 * so one reused instance serves every cell, and each call must set all state before painting.
 * Selected traceability cells skip the badge and draw plain text in the selection colors.
 */
package gui.component;

import core.Config;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.time.Instant;
import java.util.Locale;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.UIManager;
import javax.swing.table.TableCellRenderer;

import util.RelativeTimeFormat;

/**
 * Tabellenzellen: Roh-Status in abgerundeter Badge (nicht als eine durchgehende Zelle).
 */
public final class ProduktionStatusBadgeCellRenderer extends JPanel implements TableCellRenderer {

	/**
	 * Pixel sizes: corner arc diameter, horizontal padding inside a badge, and the minimum
	 * vertical margin above and below the content.
	 */
	private static final int BADGE_ARC = 8;
	private static final int PAD_H = 8;
	private static final int PAD_V = 2;
	/** Referenztext für die Mindestbreite der Badge-Textstufe (z. B. „Nein“). */
	private static final String BADGE_MIN_WIDTH_REFERENCE = "Nein";
	/** Linker Innenabstand der Zelle. */
	private static final int CELL_PAD_LEFT = 8;
	/**
	 * Top inset, used only when alignPillToTop is set.
	 */
	private static final int CELL_PAD_TOP = 4;
	/** Abstand zwischen Badge und relativer Zeit-Zeile. */
	private static final int AGE_GAP = 2;

	private static final Color OFFEN_BG = new Color(252, 243, 230);
	private static final Color OFFEN_FG = new Color(139, 90, 43);
	private static final Color BEGONNEN_BG = new Color(209, 236, 255);
	private static final Color BEGONNEN_FG = new Color(0, 74, 122);
	private static final Color WARNING_BG = new Color(250, 238, 218);
	private static final Color WARNING_FG = new Color(133, 79, 11);
	private static final Color SUCCESS_BG = new Color(212, 237, 218);
	private static final Color SUCCESS_FG = new Color(30, 107, 46);
	private static final Color NEUTRAL_BG = new Color(236, 236, 236);
	private static final Color NEUTRAL_FG = new Color(51, 51, 51);
	private static final Color NEUTRAL_BORDER = new Color(200, 205, 212);
	private static final Color DANGER_BG = new Color(255, 229, 232);
	private static final Color DANGER_FG = new Color(176, 2, 24);
	private static final Color AGE_FG = new Color(0x99, 0x99, 0x99);

	/**
	 * Per-cell state: written by getTableCellRendererComponent and read by paintComponent, so it
	 * holds only the cell most recently prepared.
	 */
	private String cellText = "";
	private Color pillBg = NEUTRAL_BG;
	private Color pillFg = NEUTRAL_FG;
	private boolean drawPillBorder = false;
	private String secondaryPillText = "";
	private Color secondaryPillBg = NEUTRAL_BG;
	private Color secondaryPillFg = NEUTRAL_FG;
	/** {@code false}: Charge-Status als klarer Text auf Zeilenhintergrund (z. B. Chargenrückverfolgung). */
	private boolean drawPill = true;
	/** Optionales Icon links in der ersten Badge. */
	private Icon pillLeadingIcon = null;
	/** Relative Zeit unter der Badge, z. B. „(vor 2 Tagen)“. */
	private String ageText = null;
	/**
	 * Fixed per instance by the constructor, unlike the per-cell fields above.
	 */
	private final boolean alignPillToTop;
	private final boolean openCapacityGreenStyle;

	public ProduktionStatusBadgeCellRenderer() {
		this(false, false);
	}

	/**
	 * @param alignPillToTop Pille oben in der Zelle statt vertikal zentriert (z. B. Chargenrückverfolgung).
	 */
	public ProduktionStatusBadgeCellRenderer(boolean alignPillToTop) {
		this(alignPillToTop, false);
	}

	/**
	 * @param openCapacityGreenStyle „offen“ grün statt in der Standard-„offen“-Farbe.
	 */
	public ProduktionStatusBadgeCellRenderer(boolean alignPillToTop, boolean openCapacityGreenStyle) {
		this.alignPillToTop = alignPillToTop;
		this.openCapacityGreenStyle = openCapacityGreenStyle;
		setOpaque(true);
	}

	/**
	 * Squared RGB distance, which avoids a square root; for example (200,200,200) against
	 * (210,215,200) gives 100+225+0 = 325.
	 */
	private static int colorDistanceSq(Color a, Color b) {
		int dr = a.getRed() - b.getRed();
		int dg = a.getGreen() - b.getGreen();
		int db = a.getBlue() - b.getBlue();
		return dr * dr + dg * dg + db * db;
	}

	/**
	 * Matches the five production status words case-insensitively; for StatusBadgeTableValue these
	 * words take priority over the value's semantic.
	 */
	private static boolean isProduktionStatusText(String s) {
		if (s == null || s.isEmpty()) {
			return false;
		}
		return s.equalsIgnoreCase("offen") || s.equalsIgnoreCase("begonnen") || s.equalsIgnoreCase("beendet")
		    || s.equalsIgnoreCase("abgeschlossen") || s.equalsIgnoreCase("verrechnet");
	}

	@Override
	public Component getTableCellRendererComponent(
	    JTable table,
	    Object value,
	    boolean isSelected,
	    boolean hasFocus,
	    int row,
	    int column) {
		// Reset first because the instance is reused; otherwise a tooltip, second badge, icon, age
		// line or border from the previous cell would carry over.
		setToolTipText(null);
		secondaryPillText = "";
		pillLeadingIcon = null;
		ageText = null;
		drawPillBorder = false;
		Instant relativeSince = null;
		if (value instanceof StatusBadgeTableValue v) {
			cellText = v.getText() != null ? v.getText().trim() : "";
			pillLeadingIcon = v.getLeadingIcon();
			relativeSince = v.getRelativeSince();
			String tip = v.getTooltip();
			if (tip != null && !tip.isEmpty()) {
				setToolTipText(tip);
			}
		} else if (value instanceof TraceabilityStatusCellValue t) {
			String tip = t.buildTooltip();
			if (tip != null && !tip.isEmpty()) {
				setToolTipText(tip);
			}
			if (isSelected) {
				cellText = t.toString();
			} else {
				cellText = t.getChargeStatus();
				if (t.hasDeleteBadge()) {
					String secondary = t.getDeleteBadgeLabel();
					// The delete badge is added only when its label differs from the charge
					// status, ignoring case, so the same word is not shown twice.
					if (!secondary.isEmpty() && !secondary.equalsIgnoreCase(cellText.trim())) {
						secondaryPillText = secondary;
						resolveDeleteArchivePillColors(t.getDeleteStatusRaw());
					}
				}
			}
		} else {
			cellText = value != null ? value.toString().trim() : "";
		}
		if (relativeSince != null) {
			ageText = RelativeTimeFormat.formatVorInKlammern(relativeSince);
		}
		// Font chain: table font, then the UI default, then the application font; a smaller font
		// is raised to the application size, e.g. 11pt with a 13pt app font becomes 13pt.
		Font tf = table != null ? table.getFont() : UIManager.getFont("Table.font");
		if (tf == null) {
			tf = Config.getAppTextFont();
		} else {
			float std = Config.getAppTextFont().getSize2D();
			if (tf.getSize2D() < std) {
				tf = tf.deriveFont(tf.getStyle(), std);
			}
		}
		setFont(tf);

		// A selected traceability cell shows t.toString() as plain text in row colors instead of a
		// badge.
		boolean keepPlainSelectedText = isSelected && value instanceof TraceabilityStatusCellValue;
		if (isSelected) {
			// Markierung: nur Zeilenfarben (wie Standard-JTable / Chargenrückverfolgung).
			setBackground(table.getSelectionBackground());
			setForeground(table.getSelectionForeground());
		} else {
			setBackground(table.getBackground());
			setForeground(table.getForeground());
		}

		if (keepPlainSelectedText) {
			drawPill = false;
		} else {
			drawPill = true;
			if (value instanceof StatusBadgeTableValue) {
				// Production status words use the fixed word palette; any other text takes its
				// colors from the value's semantic.
				if (isProduktionStatusText(cellText)) {
					resolvePillColors(cellText);
				} else {
					resolvePillColorsFromSemantic(((StatusBadgeTableValue) value).getSemantic());
				}
			} else {
				// Values of other types are colored by their text alone; unknown text ends up
				// neutral.
				resolvePillColors(cellText);
			}
			if (isSelected && drawPill) {
				ensurePillVisibleOnSelection(getBackground());
			}
		}
		return this;
	}

	/** Status-Pille bleibt bei Zeilenmarkierung sichtbar; Umrandung für Kontrast. */
	private void ensurePillVisibleOnSelection(Color selectionBg) {
		drawPillBorder = true;
		// The threshold 900 is a squared distance; if every channel differs by 17, then 3*289 =
		// 867 < 900, and the badge turns white to stay distinguishable from the selection color.
		if (selectionBg != null && colorDistanceSq(pillBg, selectionBg) < 900) {
			pillBg = Color.WHITE;
		}
	}

	/** Archiv-/Lösch-Badge auf gesplitterter Zeile (wenn Begonnen/Beendet sichtbar bleibt). */
	private void resolveDeleteArchivePillColors(String raw) {
		// Null gives neutral colors. "deleted", "archived" or any text containing "delete" also
		// give neutral colors, and every other status gets the "offen" colors.
		if (raw == null) {
			secondaryPillBg = NEUTRAL_BG;
			secondaryPillFg = NEUTRAL_FG;
			return;
		}
		String s = raw.trim().toLowerCase(Locale.GERMAN);
		if ("deleted".equals(s) || s.contains("delete") || "archived".equals(s)) {
			secondaryPillBg = NEUTRAL_BG;
			secondaryPillFg = NEUTRAL_FG;
		} else {
			secondaryPillBg = OFFEN_BG;
			secondaryPillFg = OFFEN_FG;
		}
	}

	/**
	 * Null and any semantic outside the four listed give neutral colors; only the default branch
	 * also adds a border.
	 */
	private void resolvePillColorsFromSemantic(StatusBadgeTableValue.Semantic semantic) {
		drawPillBorder = false;
		if (semantic == null) {
			pillBg = NEUTRAL_BG;
			pillFg = NEUTRAL_FG;
			return;
		}
		switch (semantic) {
			case SUCCESS:
				pillBg = SUCCESS_BG;
				pillFg = SUCCESS_FG;
				break;
			case WARNING:
				pillBg = WARNING_BG;
				pillFg = WARNING_FG;
				break;
			case INFO:
				pillBg = BEGONNEN_BG;
				pillFg = BEGONNEN_FG;
				break;
			case DANGER:
				pillBg = DANGER_BG;
				pillFg = DANGER_FG;
				break;
			default:
				pillBg = NEUTRAL_BG;
				pillFg = NEUTRAL_FG;
				drawPillBorder = true;
				break;
		}
	}

	/**
	 * The charge-traceability style is consulted first; only when it declines is the whole string
	 * compared case-insensitively with the word table, and unmatched text gets neutral colors
	 * without a border.
	 */
	private void resolvePillColors(String s) {
		drawPillBorder = false;
		if (resolveChargeTraceabilityPillColors(s)) {
			return;
		}
		if (s.equalsIgnoreCase("abgeschlossen")) {
			pillBg = NEUTRAL_BG;
			pillFg = NEUTRAL_FG;
			drawPillBorder = true;
		} else if (s.equalsIgnoreCase("verrechnet")) {
			pillBg = NEUTRAL_BG;
			pillFg = NEUTRAL_FG;
			drawPillBorder = true;
		} else if (s.equalsIgnoreCase("offen")) {
			// With openCapacityGreenStyle, "offen" uses the success colors; otherwise it uses its
			// own colors.
			if (openCapacityGreenStyle) {
				pillBg = SUCCESS_BG;
				pillFg = SUCCESS_FG;
			} else {
				pillBg = OFFEN_BG;
				pillFg = OFFEN_FG;
			}
		} else if (s.equalsIgnoreCase("begonnen")) {
			pillBg = BEGONNEN_BG;
			pillFg = BEGONNEN_FG;
		} else if (s.equalsIgnoreCase("beendet")) {
			pillBg = SUCCESS_BG;
			pillFg = SUCCESS_FG;
		} else if (s.equalsIgnoreCase("geschlossen")) {
			pillBg = NEUTRAL_BG;
			pillFg = NEUTRAL_FG;
			drawPillBorder = true;
		} else if (s.equalsIgnoreCase("nur intern")) {
			pillBg = BEGONNEN_BG;
			pillFg = BEGONNEN_FG;
		} else if (s.equalsIgnoreCase("synchronisiert")) {
			pillBg = SUCCESS_BG;
			pillFg = SUCCESS_FG;
		} else if (s.equalsIgnoreCase("abweichend")) {
			pillBg = OFFEN_BG;
			pillFg = OFFEN_FG;
		} else if (s.equalsIgnoreCase("nicht synchronisiert")) {
			pillBg = DANGER_BG;
			pillFg = DANGER_FG;
		} else if (s.equalsIgnoreCase("nur auf server")) {
			pillBg = WARNING_BG;
			pillFg = WARNING_FG;
		} else {
			pillBg = NEUTRAL_BG;
			pillFg = NEUTRAL_FG;
		}
	}

	/**
	 * Returns true when the helper recognized the text; its callback writes the chosen colors
	 * straight into pillBg and pillFg.
	 */
	private boolean resolveChargeTraceabilityPillColors(String s) {
		return ChargeTraceabilityStatusStyle.applyPillColors(s, (bg, fg) -> {
			pillBg = bg;
			pillFg = fg;
		});
	}

	@Override
	protected void paintComponent(Graphics g) {
		// Works on a copy, so hints, font and color do not leak into the caller's Graphics; the
		// copy is disposed on each of the three return paths.
		Graphics2D g2 = (Graphics2D) g.create();
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		int w = getWidth();
		int h = getHeight();
		g2.setColor(getBackground());
		g2.fillRect(0, 0, w, h);

		// With no text at all, only the background is painted.
		if (cellText.isEmpty() && secondaryPillText.isEmpty()) {
			g2.dispose();
			return;
		}

		Font f = getFont();
		if (f == null) {
			f = UIManager.getFont("Table.font");
		}
		if (f == null) {
			f = Config.getAppTextFont();
		}
		// The drawing size is never below the application font size, even if a smaller font was
		// set later.
		float stdSize = Math.max(f.getSize2D(), Config.getAppTextFont().getSize2D());
		f = f.deriveFont(f.getStyle(), stdSize);
		g2.setFont(f);
		FontMetrics fm = g2.getFontMetrics(f);
		Font ageFont = f.deriveFont(Font.PLAIN, stdSize);
		FontMetrics ageFm = g2.getFontMetrics(ageFont);
		boolean hasAge = ageText != null && !ageText.isEmpty();
		// Space reserved below the badge for the age line: its line height plus the gap, or zero
		// when no age text exists.
		int ageBlockH = hasAge ? ageFm.getHeight() + AGE_GAP : 0;
		// Plain-text mode: the primary and secondary texts are joined by three spaces; if the
		// primary is empty, only the secondary is drawn.
		if (!drawPill) {
			g2.setColor(getForeground());
			int x = CELL_PAD_LEFT;
			String line = cellText;
			if (!secondaryPillText.isEmpty() && !line.isEmpty()) {
				line = line + "   " + secondaryPillText;
			} else if (line.isEmpty()) {
				line = secondaryPillText;
			}
			int contentH = fm.getHeight() + ageBlockH;
			// Centered vertically unless top-aligned, e.g. h=40 with a line height of 17 and no
			// age gives top (40-17)/2 = 11; Math.max keeps at least PAD_V.
			int top = alignPillToTop ? CELL_PAD_TOP : Math.max(PAD_V, (h - contentH) / 2);
			int baseline = top + fm.getAscent();
			if (pillLeadingIcon != null && !line.isEmpty()) {
				// The icon size follows the line height, clamped to 12–16 px; the text is then
				// shifted right by the icon plus 6 px.
				int iconSz = Math.min(16, Math.max(12, fm.getHeight()));
				int iy = baseline - fm.getAscent() + (fm.getHeight() - iconSz) / 2;
				paintTintedLeadingIcon(g2, pillLeadingIcon, x, iy, iconSz, getForeground());
				x += iconSz + 6;
			}
			g2.drawString(line, x, baseline);
			if (hasAge) {
				g2.setFont(ageFont);
				g2.setColor(AGE_FG);
				g2.drawString(ageText, CELL_PAD_LEFT, baseline + AGE_GAP + ageFm.getAscent());
			}
			g2.dispose();
			return;
		}
		int bh = Math.min(h - PAD_V * 2 - ageBlockH, fm.getHeight() + 4);
		int contentH = bh + ageBlockH;
		int y = alignPillToTop ? CELL_PAD_TOP : Math.max(PAD_V, (h - contentH) / 2);
		// When top alignment would push the content past the bottom margin, it moves up, but never
		// above CELL_PAD_TOP.
		if (alignPillToTop && (y + contentH > h - PAD_V)) {
			y = Math.max(CELL_PAD_TOP, h - contentH - PAD_V);
		}
		int x = CELL_PAD_LEFT;

		// Width of the reference word, used as the minimum text width so short labels get badges
		// of equal width.
		int minTextW = fm.stringWidth(BADGE_MIN_WIDTH_REFERENCE);

		if (!cellText.isEmpty()) {
			int textW = fm.stringWidth(cellText);
			int iconSz = 0;
			int iconGap = 0;
			if (pillLeadingIcon != null) {
				iconSz = Math.min(16, Math.max(12, bh - 6));
				iconGap = iconSz + 5;
			}
			int textBlockInner = Math.max(textW, minTextW);
			// Example: text 30 px, reference 28 px, icon 16 px (gap 21) gives 8+21+30+8 = 67 px.
			int bw = PAD_H + iconGap + textBlockInner + PAD_H;
			g2.setColor(pillBg);
			g2.fillRoundRect(x, y, bw, bh, BADGE_ARC, BADGE_ARC);
			if (drawPillBorder) {
				g2.setColor(NEUTRAL_BORDER);
				// The border is drawn one pixel smaller so the stroke stays inside the filled
				// area.
				g2.drawRoundRect(x, y, bw - 1, bh - 1, BADGE_ARC, BADGE_ARC);
			}
			int contentX = x + PAD_H;
			if (pillLeadingIcon != null && iconSz > 0) {
				int iy = y + (bh - iconSz) / 2;
				paintTintedLeadingIcon(g2, pillLeadingIcon, contentX, iy, iconSz, pillFg);
				contentX += iconGap;
			}
			g2.setColor(pillFg);
			int baseline = y + (bh - fm.getHeight()) / 2 + fm.getAscent();
			// Text narrower than the reference width is centered within that width.
			int textX = contentX + (textBlockInner - textW) / 2;
			g2.drawString(cellText, textX, baseline);
			// The next badge starts PAD_H to the right of this one.
			x += bw + PAD_H;
		}

		// The second badge has the same height and baseline as the first but no icon and no
		// border.
		if (!secondaryPillText.isEmpty()) {
			int textW2 = fm.stringWidth(secondaryPillText);
			int bw2 = Math.max(textW2, minTextW) + 2 * PAD_H;
			g2.setColor(secondaryPillBg);
			g2.fillRoundRect(x, y, bw2, bh, BADGE_ARC, BADGE_ARC);
			g2.setColor(secondaryPillFg);
			int baseline = y + (bh - fm.getHeight()) / 2 + fm.getAscent();
			int textX2 = x + (bw2 - textW2) / 2;
			g2.drawString(secondaryPillText, textX2, baseline);
		}

		// The age line always starts at the left cell padding, below the badges, independent of
		// how wide they are.
		if (hasAge) {
			g2.setFont(ageFont);
			g2.setColor(AGE_FG);
			int ageBaseline = y + bh + AGE_GAP + ageFm.getAscent();
			g2.drawString(ageText, CELL_PAD_LEFT, ageBaseline);
		}
		g2.dispose();
	}

	/**
	 * Färbt alle nicht-transparenten Pixel des Icons in der Vordergrundfarbe ein.
	 */
	private static void paintTintedLeadingIcon(Graphics2D g2, Icon icon, int x, int y, int size, Color tint) {
		if (icon == null || tint == null || size <= 0) {
			return;
		}
		BufferedImage bi = iconToArgb(icon, size, size);
		// Icons that cannot be converted are painted untinted at their own size.
		if (bi == null) {
			icon.paintIcon(null, g2, x, y);
			return;
		}
		int tr = tint.getRed();
		int tg = tint.getGreen();
		int tb = tint.getBlue();
		// Each pixel with nonzero alpha gets the tint's RGB but keeps its alpha, so antialiased
		// edges stay smooth.
		for (int py = 0; py < bi.getHeight(); py++) {
			for (int px = 0; px < bi.getWidth(); px++) {
				int p = bi.getRGB(px, py);
				int a = (p >>> 24) & 0xff;
				if (a == 0) {
					continue;
				}
				bi.setRGB(px, py, (a << 24) | (tr << 16) | (tg << 8) | tb);
			}
		}
		g2.drawImage(bi, x, y, null);
	}

	/**
	 * Scales an ImageIcon's image bilinearly into a w×h ARGB buffer; any other icon type, or an
	 * icon without an image, yields null.
	 */
	private static BufferedImage iconToArgb(Icon icon, int w, int h) {
		if (!(icon instanceof ImageIcon)) {
			return null;
		}
		Image img = ((ImageIcon) icon).getImage();
		if (img == null) {
			return null;
		}
		BufferedImage bi = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		Graphics2D ig = bi.createGraphics();
		try {
			ig.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
			ig.drawImage(img, 0, 0, w, h, null);
		} finally {
			ig.dispose();
		}
		return bi;
	}

}
