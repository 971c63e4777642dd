/*
 * Computes preferred and minimum sizes for a flow layout whose rows wrap, so a container of fixed
 * width reports the height its wrapped rows need. Both size queries share one row-breaking pass.
 * It works from the container's width, or a sized ancestor's, and sums row heights plus gaps.
 * Actual placement stays with the inherited flow layout.
 */
package gui.component;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Insets;

/**
 * FlowLayout, dessen bevorzugte/minimale Größe die umbrochenen Zeilen berücksichtigt: bei
 * gegebener Breite wächst der Container in die Höhe (z. B. ein Kachelraster in einer ScrollPane).
 */
public class WrapLayout extends FlowLayout {

	public WrapLayout(int align, int hgap, int vgap) {
		super(align, hgap, vgap);
	}

	@Override
	public Dimension preferredLayoutSize(Container target) {
		return wrappedSize(target, true);
	}

	@Override
	public Dimension minimumLayoutSize(Container target) {
		return wrappedSize(target, false);
	}

	/**
	 * Breaks rows exactly like FlowLayout.layoutContainer: a component starts a new row when the
	 * row is not empty and row width plus component width exceeds the usable width.
	 */
	private Dimension wrappedSize(Container target, boolean preferred) {
		synchronized (target.getTreeLock()) {
			// Before the first layout the target has no width; the nearest sized ancestor stands
			// in, and without one everything goes into a single row.
			Container sized = target;
			while (sized.getWidth() == 0 && sized.getParent() != null) {
				sized = sized.getParent();
			}
			int targetWidth = sized.getWidth() > 0 ? sized.getWidth() : Integer.MAX_VALUE;
			Insets in = target.getInsets();
			int hgap = getHgap();
			int vgap = getVgap();
			// The doubled hgap is the margin the flow layout keeps at the left and right edges;
			// e.g. width 300, no insets and hgap 5 leave 290 usable.
			int maxWidth = targetWidth - in.left - in.right - hgap * 2;

			int width = 0;
			int height = 0;
			int rowWidth = 0;
			int rowHeight = 0;
			for (Component c : target.getComponents()) {
				if (!c.isVisible()) {
					continue;
				}
				Dimension d = preferred ? c.getPreferredSize() : c.getMinimumSize();
				// Example with 290 usable and hgap 5, three children 100 wide: the row grows to
				// 100, then 205; for the third, 205 + 100 = 305 > 290, so it opens a second row.
				if (rowWidth > 0 && rowWidth + d.width > maxWidth) {
					width = Math.max(width, rowWidth);
					height += rowHeight + vgap;
					rowWidth = 0;
					rowHeight = 0;
				}
				rowWidth += (rowWidth > 0 ? hgap : 0) + d.width;
				rowHeight = Math.max(rowHeight, d.height);
			}
			width = Math.max(width, rowWidth);
			height += rowHeight;
			// Adds back the insets, the edge gap on both sides, and one vgap above and one below
			// the rows.
			return new Dimension(width + in.left + in.right + hgap * 2, height + in.top + in.bottom + vgap * 2);
		}
	}
}
