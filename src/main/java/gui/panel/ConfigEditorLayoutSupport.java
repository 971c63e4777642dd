/*
 * Static Swing helpers shared by configuration editors. They provide a card panel that sizes
 * itself to the card currently shown, and a scroll pane whose view wrapper fills the viewport when
 * content is short and scrolls when it is tall. They also provide wrappers that place an editor at
 * the top of a card or across it, a back button, a discard confirmation and default grid cell
 * constraints. After CardLayout.show, revalidateAfterCardSwitch re-lays out the chain from the
 * card panel up to the enclosing JScrollPane, so the scroll range follows the new card's size.
 */
package gui.panel;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.Rectangle;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.ScrollPaneConstants;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;

import util.AdminPanelUtils;
import util.UIUtils;

/**
 * Gemeinsame Layout-Hilfen für Konfiguration (Karten, Footer, Rückschritt).
 */
public final class ConfigEditorLayoutSupport {

    /**
     * No instances; every member is static.
     */
    private ConfigEditorLayoutSupport() {
    }

    public static JPanel createCardPanel(CardLayout cardLayout) {
        // A plain CardLayout panel is sized to its largest card. This one reports the preferred
        // size of its first visible child plus its own insets, so a short card does not get a
        // scroll range sized for a tall hidden card.
        return new JPanel(cardLayout) {
            @Override
            public Dimension getPreferredSize() {
                Dimension visible = preferredSizeOfVisibleCard();
                if (visible != null) {
                    return visible;
                }
                return super.getPreferredSize();
            }

            @Override
            public Dimension getMinimumSize() {
                // The minimum size is pinned to the same value, so layouts that respect minimum
                // sizes cannot shrink the panel below the visible card.
                Dimension visible = preferredSizeOfVisibleCard();
                if (visible != null) {
                    return visible;
                }
                return super.getMinimumSize();
            }

            private Dimension preferredSizeOfVisibleCard() {
                // CardLayout keeps only the shown card visible, so the first visible child is that
                // card. With no visible child, the null result falls back to the default sizing.
                for (Component c : getComponents()) {
                    if (c.isVisible()) {
                        Dimension d = c.getPreferredSize();
                        Insets insets = getInsets();
                        return new Dimension(
                                d.width + insets.left + insets.right,
                                d.height + insets.top + insets.bottom);
                    }
                }
                return null;
            }
        };
    }

    /**
     * Scrollpane für Karteninhalte.
     */
    public static JScrollPane createCardEditorScrollPane(JComponent view, Color viewportBackground) {
        // The view is placed inside ScrollViewportPanel, so its Scrollable methods decide how the
        // content fills and scrolls in the viewport.
        JScrollPane scrollPane = new JScrollPane(wrapForVerticalScroll(view));
        scrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
        scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        scrollPane.setBorder(null);
        scrollPane.getViewport().setBackground(viewportBackground);
        // These increments equal the values ScrollViewportPanel returns, so the step is the same
        // whichever source the scroll bars use: 96 pixels per arrow step and 400 per page
        // vertically.
        scrollPane.getVerticalScrollBar().setUnitIncrement(96);
        scrollPane.getVerticalScrollBar().setBlockIncrement(400);
        scrollPane.getHorizontalScrollBar().setUnitIncrement(96);
        return scrollPane;
    }

    /**
     * Nach {@link java.awt.CardLayout#show}: Karte, Hülle, Viewport und JScrollPane neu layouten und zeichnen.
     */
    public static void revalidateAfterCardSwitch(JComponent cardPanel) {
        // The card panel's preferred size depends on which card is visible, so each level up to
        // the JScrollPane is revalidated and repainted to pick up the new height and scroll range.
        // The walk expects card panel, then wrapper, then viewport, then scroll pane, and stops at
        // the first level that does not match.
        cardPanel.revalidate();
        cardPanel.repaint();
        Container wrapper = cardPanel.getParent();
        if (wrapper != null) {
            wrapper.revalidate();
            wrapper.repaint();
            Container scrollPane = wrapper.getParent();
            if (scrollPane instanceof JViewport viewport) {
                viewport.revalidate();
                viewport.repaint();
                Container sp = viewport.getParent();
                if (sp instanceof JScrollPane jsp) {
                    jsp.revalidate();
                    jsp.repaint();
                }
            }
        }
    }

    /** Stabile BorderLayout-Hülle für den Viewport. */
    private static JComponent wrapForVerticalScroll(JComponent view) {
        return new ScrollViewportPanel(view);
    }

    private static final class ScrollViewportPanel extends JPanel implements Scrollable {
        ScrollViewportPanel(JComponent view) {
            super(new BorderLayout());
            setOpaque(false);
            add(view, BorderLayout.CENTER);
        }

        @Override
        public Dimension getPreferredSize() {
            // With no child, the default JPanel sizing applies. Otherwise the wrapped view's
            // preferred size plus the insets is used.
            if (getComponentCount() == 0) {
                return super.getPreferredSize();
            }
            Dimension d = getComponent(0).getPreferredSize();
            Insets insets = getInsets();
            return new Dimension(
                    d.width + insets.left + insets.right,
                    d.height + insets.top + insets.bottom);
        }

        @Override
        public Dimension getPreferredScrollableViewportSize() {
            // Asking for the full preferred size means a scroll pane laid out at its own preferred
            // size shows the whole view.
            return getPreferredSize();
        }

        @Override
        public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) {
            return 96;
        }

        @Override
        public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) {
            return orientation == SwingConstants.VERTICAL
                    ? 400
                    : 96;
        }

        @Override
        public boolean getScrollableTracksViewportWidth() {
            // Tracking the width always makes the view exactly as wide as the viewport, so content
            // is laid out at the visible width rather than scrolling sideways.
            return true;
        }

        @Override
        public boolean getScrollableTracksViewportHeight() {
            // Tracks the height only while the content is shorter than the viewport. A preferred
            // height of 300 in a 500-pixel viewport returns true, and the view is stretched to
            // 500. A preferred height of 800 returns false, so the view keeps 800 and scrolls
            // vertically. Outside a viewport it never tracks.
            if (getParent() instanceof JViewport viewport) {
                return getPreferredSize().height < viewport.getHeight();
            }
            return false;
        }
    }

    /**
     * Hüllt ein Editor-Panel im CardLayout: Inhalt oben, Restfläche mit Hintergrundfarbe.
     */
    public static JPanel wrapPanelForCardLayout(JPanel panel, Color backgroundColor) {
        JPanel wrapper = new JPanel(new BorderLayout());
        wrapper.setBackground(backgroundColor);
        // NORTH keeps the editor at its preferred height at the top, and the remaining card area
        // shows the wrapper's background.
        wrapper.add(panel, BorderLayout.NORTH);
        return wrapper;
    }

    /** Inhalt über die sichtbare Kartenhöhe strecken. */
    public static JPanel wrapPanelForCardLayoutVerticalFill(JPanel panel, Color backgroundColor) {
        JPanel wrapper = new JPanel(new BorderLayout());
        wrapper.setBackground(backgroundColor);
        // CENTER stretches the editor over the full width and height of the wrapper.
        wrapper.add(panel, BorderLayout.CENTER);
        return wrapper;
    }

    public static JButton createBackButton(Runnable onClick) {
        // Uses the same footer button style and back icon as the back button in ConfigPanel.
        JButton button = AdminPanelUtils.createConfigFooterButton("Zurück", e -> onClick.run());
        UIUtils.applyBackIcon(button);
        return button;
    }

    /** Fragt bei ungespeicherten Eingaben nach; true = zurücknavigieren. */
    public static boolean confirmDiscardUnsavedChanges(Component parent, boolean hasUnsavedChanges) {
        // When nothing is pending, no dialog appears and navigation goes ahead.
        if (!hasUnsavedChanges) {
            return true;
        }
        int choice = JOptionPane.showConfirmDialog(
                parent,
                "Es gibt ungespeicherte Änderungen.\nMöchten Sie wirklich zurück ohne zu speichern?",
                "Ungespeicherte Änderungen",
                JOptionPane.YES_NO_OPTION,
                JOptionPane.WARNING_MESSAGE);
        // Only an explicit Yes returns true. No, or closing the dialog, keeps the user on the
        // page.
        return choice == JOptionPane.YES_OPTION;
    }

    /**
     * Standard-GridBagConstraints für Formularzeilen in Konfigurations-Karten.
     *
     * @param gbc  Zellenbeschreibung (wird verändert: insets, fill, weight)
     * @param vGap vertikaler Außenrand
     * @param hGap horizontaler Außenrand für Label/Feld-Spalten
     */
    public static void applyConfigRowLayout(GridBagConstraints gbc, int vGap, int hGap) {
        // Each side gets half the gap, so two adjacent cells are separated by the full gap.
        // Integer division drops the remainder: a vGap of 5 gives 2 per side and 4 between rows.
        gbc.insets = new Insets(vGap / 2, hGap / 2, vGap / 2, hGap / 2);
        // Cells keep their preferred size and take no extra space until a caller sets fill or
        // weight for a particular column.
        gbc.fill = GridBagConstraints.NONE;
        gbc.weightx = 0;
        gbc.weighty = 0;
    }
}
