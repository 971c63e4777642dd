/*
 * A custom-painted, clickable tile for picking a client, showing an optional SVG icon and a label
 * on a rounded card. It holds only its own selected, hover and group-enabled flags. Choosing among
 * tiles is left to the click listener, which must call setSelected. While the group is disabled,
 * clicks go to the disabled-click listener, hover is suppressed and the whole tile paints at 35%
 * opacity. Preferred width comes from the label width plus the icon space and padding, at a fixed
 * height.
 */
package gui.component;

import core.Config;

import gui.DesignTokens;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.function.Consumer;

import javax.swing.ImageIcon;
import javax.swing.JPanel;

import util.SvgLoader;

/**
 * Kachel zur Auswahl eines Clients.
 */
public final class ClientSelectionTile extends JPanel {

	private static final int TILE_HEIGHT = 62;
	private static final int TILE_MIN_WIDTH = 150;
	/**
	 * Total horizontal padding added once in getPreferredSize, not a per-side value.
	 */
	private static final int TILE_H_PADDING = 36;
	private static final int TILE_LEFT_INSET = 18;
	private static final int TILE_CORNER_RADIUS = 12;
	private static final float TILE_FONT_SIZE = 16f;
	private static final int TILE_ICON_SIZE = 26;
	private static final int TILE_ICON_GAP = 12;

	private static final Color GOLD_BORDER = new Color(196, 154, 16);
	private static final Color SELECTED_BG = new Color(250, 238, 218);
	private static final Color SELECTED_FG = new Color(99, 56, 6);
	/**
	 * Same as SELECTED_BG, so hover previews the selected look except for the bold font.
	 */
	private static final Color HOVER_BG = new Color(250, 238, 218);

	private final String value;
	private final String label;
	private final String iconResource;
	private final String fallbackIconResource;

	private boolean selected;
	private boolean hover;
	private boolean groupEnabled = true;

	private Consumer<ClientSelectionTile> clickListener;
	private Consumer<ClientSelectionTile> disabledClickListener;

	public ClientSelectionTile(String value, String label, String iconResource) {
		this(value, label, iconResource, null);
	}

	public ClientSelectionTile(String value, String label, String iconResource, String fallbackIconResource) {
		this.value = value;
		this.label = label;
		this.iconResource = iconResource;
		this.fallbackIconResource = fallbackIconResource;
		setOpaque(false);
		// Set regardless of listeners; setClickListener does not recompute it, only
		// setDisabledClickListener and setGroupEnabled do.
		setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				// Exactly one listener slot is consulted per click, chosen by group state; a null
				// listener means the click does nothing.
				if (groupEnabled) {
					if (clickListener != null) {
						clickListener.accept(ClientSelectionTile.this);
					}
				} else if (disabledClickListener != null) {
					disabledClickListener.accept(ClientSelectionTile.this);
				}
			}

			@Override
			public void mouseEntered(MouseEvent e) {
				if (groupEnabled) {
					hover = true;
					repaint();
				}
			}

			@Override
			public void mouseExited(MouseEvent e) {
				// Clears hover even while disabled, so a tile disabled under the pointer drops its
				// hover on exit.
				hover = false;
				repaint();
			}
		});
	}

	public void setClickListener(Consumer<ClientSelectionTile> listener) {
		this.clickListener = listener;
	}

	/**
	 * Wird statt des Klick-Listeners ausgeführt, wenn die Kachel-Gruppe deaktiviert ist.
	 */
	public void setDisabledClickListener(Consumer<ClientSelectionTile> listener) {
		this.disabledClickListener = listener;
		updateInteractionCursor();
	}

	public String getValue() {
		return value;
	}

	public String getLabel() {
		return label;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
		repaint();
	}

	public boolean isSelected() {
		return selected;
	}

	public void setGroupEnabled(boolean enabled) {
		this.groupEnabled = enabled;
		updateInteractionCursor();
		repaint();
	}

	private void updateInteractionCursor() {
		// The hand cursor appears only when the listener that a click would reach exists.
		boolean interactive = groupEnabled ? clickListener != null : disabledClickListener != null;
		setCursor(interactive
				? Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
				: Cursor.getDefaultCursor());
	}

	@Override
	protected void paintComponent(Graphics g) {
		// Paints on a copy so the alpha composite and hints do not leak out; the copy is disposed
		// at the end.
		Graphics2D g2 = (Graphics2D) g.create();
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		int w = getWidth();
		int h = getHeight();
		// The 35% alpha covers background, border, icon and text alike.
		float alpha = groupEnabled ? 1f : 0.35f;
		g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha));

		Color bg = DesignTokens.BG_SURFACE;
		Color border = DesignTokens.COLOR_BORDER_STRONG;
		Color fg = DesignTokens.TEXT_PRIMARY;
		if (selected) {
			bg = SELECTED_BG;
			border = GOLD_BORDER;
			fg = SELECTED_FG;
		} else if (hover && groupEnabled) {
			bg = HOVER_BG;
			border = GOLD_BORDER;
			fg = SELECTED_FG;
		}

		g2.setColor(bg);
		// Width and height minus one keep the one-pixel border inside the bounds.
		g2.fillRoundRect(0, 0, w - 1, h - 1, TILE_CORNER_RADIUS, TILE_CORNER_RADIUS);
		g2.setColor(border);
		g2.drawRoundRect(0, 0, w - 1, h - 1, TILE_CORNER_RADIUS, TILE_CORNER_RADIUS);

		Font font = Config.getAppFont().deriveFont(
				selected ? Font.BOLD : Font.PLAIN, TILE_FONT_SIZE);
		g2.setFont(font);
		FontMetrics fm = g2.getFontMetrics(font);

		int x = TILE_LEFT_INSET;
		ImageIcon icon = loadTileIcon();
		if (icon != null) {
			// Centers the icon vertically, e.g. height 62 gives (62 - 26) / 2 = 18; the text then
			// shifts right by 26 + 12 = 38.
			int iy = (h - TILE_ICON_SIZE) / 2;
			icon.paintIcon(this, g2, x, iy);
			x += TILE_ICON_SIZE + TILE_ICON_GAP;
		}

		g2.setColor(fg);
		// Centers the text box vertically, e.g. font height 20 and ascent 15 at h = 62 give (62 -
		// 20) / 2 + 15 = 36.
		int baseline = (h - fm.getHeight()) / 2 + fm.getAscent();
		g2.drawString(label, x, baseline);
		g2.dispose();
	}

	private ImageIcon loadTileIcon() {
		if (iconResource != null) {
			// Loads on every paint and tries the fallback resource when the main path is null or
			// its load returns null.
			ImageIcon icon = SvgLoader.loadSvgIcon(iconResource, TILE_ICON_SIZE, TILE_ICON_SIZE);
			if (icon != null) {
				return icon;
			}
		}
		if (fallbackIconResource != null) {
			return SvgLoader.loadSvgIcon(fallbackIconResource, TILE_ICON_SIZE, TILE_ICON_SIZE);
		}
		return null;
	}

	@Override
	public Dimension getPreferredSize() {
		// Text width is measured with the plain font weight.
		Font font = Config.getAppFont().deriveFont(Font.PLAIN, TILE_FONT_SIZE);
		FontMetrics fm = getFontMetrics(font);
		int textW = fm.stringWidth(label);
		// Reserves icon space whenever either resource path is set, whether or not loading
		// succeeds.
		int iconExtra = (iconResource != null || fallbackIconResource != null)
				? TILE_ICON_SIZE + TILE_ICON_GAP : 0;
		// E.g. an 80-pixel label with an icon gives max(150, 80 + 38 + 36) = 154.
		int width = Math.max(TILE_MIN_WIDTH, textW + iconExtra + TILE_H_PADDING);
		Dimension size = new Dimension(width, TILE_HEIGHT);
		// Each call also stores the result as the minimum size.
		setMinimumSize(size);
		return size;
	}
}
