/*
 * Builds a compact rounded KPI card that stacks a muted title, a large bold value and a small sub
 * line from north to south. create builds the panel and its three labels and returns them together
 * in a holder. Callers set the value and sub text through its public final fields and add the
 * panel to their own layout. The shared constants keep every card styled the same.
 */
package util;

import core.Config;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

/**
 * Kompakte KPI-Kachel für Analyse-Header; abgerundetes Card-Design mit lesbarem Label/Wert.
 * Rein UI, ohne Geschäftslogik.
 */
public final class StandardKpiKachel {

	/** Gemeinsame Kachel-Gestaltung. */
	public static final Color BORDER_SUBTLE = new Color(226, 232, 240);
	public static final Color TEXT_MUTED = new Color(100, 116, 139);
	public static final Color BACKGROUND = Color.WHITE;
	public static final int PADDING = 16;
	public static final int LINE_GAP = 4;
	public static final float VALUE_FONT_PT = 24f;
	public static final float SUB_FONT_PT = 12f;
	public static final int CORNER_RADIUS = 8;

	/**
	 * The fields expose the components directly; callers change the label text themselves.
	 */
	public final JPanel panel;
	public final JLabel title;
	public final JLabel value;
	public final JLabel sub;

	private StandardKpiKachel(final JPanel panel, final JLabel title, final JLabel value, final JLabel sub) {
		this.panel = panel;
		this.title = title;
		this.value = value;
		this.sub = sub;
	}

	/**
	 * Baut eine neue KPI-Kachel (leere Werte; Aufrufer füllt/ändert).
	 */
	public static StandardKpiKachel create(final String titleText) {
		// Fills a rounded rectangle in the background colour instead of the default square fill,
		// so the corners beyond the radius are left unpainted.
		final JPanel kpi = new JPanel(new BorderLayout(0, LINE_GAP)) {
			@Override
			protected void paintComponent(final Graphics g) {
				final Graphics2D g2 = (Graphics2D)g.create();
				g2.setRenderingHint(
						RenderingHints.KEY_ANTIALIASING,
						RenderingHints.VALUE_ANTIALIAS_ON);
				g2.setColor(getBackground());
				// Subtracting one keeps the right and bottom edge inside the bounds.
				g2.fillRoundRect(0, 0, getWidth() - 1, getHeight() - 1, CORNER_RADIUS, CORNER_RADIUS);
				g2.dispose();
			}
		};
		// Non-opaque so whatever lies behind the card shows in the cut corners, while
		// paintComponent still fills the rounded area with BACKGROUND.
		kpi.setOpaque(false);
		kpi.setBackground(BACKGROUND);
		// The outer border is built with the same corner radius and BORDER_SUBTLE; the inner empty
		// border adds 16 px of space on every side.
		kpi.setBorder(BorderFactory.createCompoundBorder(
				new RoundedCornerBorder(CORNER_RADIUS, BORDER_SUBTLE, 1),
				BorderFactory.createEmptyBorder(PADDING, PADDING, PADDING, PADDING)));
		final JLabel lab = new JLabel(titleText);
		lab.setFont(Config.getAppFontH6());
		lab.setForeground(TEXT_MUTED);
		lab.setHorizontalAlignment(SwingConstants.LEFT);
		// A dash placeholder shows until the caller sets a value.
		final JLabel val = new JLabel("–");
		val.setFont(Config.getAppFont().deriveFont(Font.BOLD, VALUE_FONT_PT));
		val.setForeground(Config.getAppTextColor());
		val.setHorizontalAlignment(SwingConstants.LEFT);
		// Starts as a single space, not empty text, so the label keeps one line of height and the
		// card does not jump when sub text is set.
		final JLabel subL = new JLabel(" ");
		subL.setFont(Config.getAppFont().deriveFont(Font.PLAIN, SUB_FONT_PT));
		subL.setForeground(TEXT_MUTED);
		subL.setHorizontalAlignment(SwingConstants.LEFT);
		kpi.add(lab, BorderLayout.NORTH);
		kpi.add(val, BorderLayout.CENTER);
		kpi.add(subL, BorderLayout.SOUTH);
		return new StandardKpiKachel(kpi, lab, val, subL);
	}
}
