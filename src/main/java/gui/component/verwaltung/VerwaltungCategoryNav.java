/*
 * Sidebar that lists the Kategorie values as clickable rows, each with an SVG icon, a label and a
 * count badge. Each click calls selectCategory, which highlights that row through setActive and
 * then passes the category to the single registered listener. Callers can also change the
 * highlight with setActive, which does not notify the listener, and can update the badges with
 * setCount. Each row keeps its own active and hover flags and repaints itself in refreshVisual.
 * The flags are combined so that an active row shows no hover colour.
 */
package gui.component.verwaltung;

import core.Config;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.EnumMap;
import java.util.Map;
import java.util.function.Consumer;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import util.SvgLoader;

public final class VerwaltungCategoryNav extends JPanel {

    /**
     * Only the width is fixed. The height of 0 leaves the vertical size to the enclosing layout.
     */
    private static final int SIDEBAR_WIDTH = 250;
    private static final int NAV_BUTTON_HEIGHT = 40;

    private static final int NAV_BUTTON_WIDTH = 210;
    private static final Color NAV_HOVER_BG = new Color(240, 240, 240);
    private static final Color NAV_ACTIVE_BG = new Color(230, 240, 255);

    private static final Color BADGE_BG = new Color(245, 246, 250);
    private static final Color BADGE_FG = new Color(100, 116, 139);
    private static final int ICON_SIZE = 16;

    /**
     * Declaration order sets the row order in the sidebar. Each constant carries its display label
     * and a classpath SVG path for its icon.
     */
    public enum Kategorie {
        PRODUKTARTEN("Rohstoffe", "/rsc/Icon/svg/container/apple-crate.svg"),
        VERARBEITUNGEN("Verarbeitungen", "/rsc/Icon/svg/container/clock-five.svg"),
        FILTRATIONEN("Filtrationen", "/rsc/Icon/svg/container/filter.svg"),
        GEBINDE("Gebinde", "/rsc/Icon/svg/container/box-open.svg"),
        VERPACKUNGEN("Verpackungen", "/rsc/Icon/svg/container/boxes.svg");

        private final String label;
        private final String iconResource;

        Kategorie(String label, String iconResource) {
            this.label = label;
            this.iconResource = iconResource;
        }

        public String getLabel() {
            return label;
        }

        public String getIconResource() {
            return iconResource;
        }
    }

    /**
     * EnumMap keeps rows in ordinal order and holds exactly one row per category once the
     * constructor has run.
     */
    private final Map<Kategorie, NavItemPanel> navItems = new EnumMap<>(Kategorie.class);
    /**
     * The active field tracks only the selection. Rows repaint from their own active flag, which
     * setActive keeps in step.
     */
    private Kategorie active = Kategorie.PRODUKTARTEN;
    private Consumer<Kategorie> changeListener;

    public VerwaltungCategoryNav() {
        setLayout(new BorderLayout());
        setBackground(java.awt.Color.WHITE);
        setPreferredSize(new Dimension(SIDEBAR_WIDTH, 0));
        setMinimumSize(new Dimension(SIDEBAR_WIDTH, 0));
        setBorder(
            BorderFactory.createCompoundBorder(
                BorderFactory.createMatteBorder(0, 0, 0, 1, java.awt.Color.LIGHT_GRAY),
                BorderFactory.createEmptyBorder(20, 20, 20, 20)));

        JPanel navList = new JPanel();
        navList.setLayout(new BoxLayout(navList, BoxLayout.Y_AXIS));
        navList.setOpaque(false);
        navList.setAlignmentX(Component.LEFT_ALIGNMENT);

        // Each row's click callback captures its own category, so a click on any part of that row
        // selects it.
        for (Kategorie kat : Kategorie.values()) {
            NavItemPanel item = new NavItemPanel(kat, () -> selectCategory(kat));
            navItems.put(kat, item);
            navList.add(item);
        }

        add(navList, BorderLayout.NORTH);
        // The first category is highlighted at start. This must run after the loop so that every
        // row exists, and the listener is not called because none is registered yet.
        setActive(Kategorie.PRODUKTARTEN);
    }

    /**
     * The highlight changes before the listener runs, so a listener that calls getActive already
     * sees the new category.
     */
    private void selectCategory(Kategorie kategorie) {
        setActive(kategorie);
        if (changeListener != null) {
            changeListener.accept(kategorie);
        }
    }

    public void setChangeListener(Consumer<Kategorie> listener) {
        this.changeListener = listener;
    }

    public Kategorie getActive() {
        return active;
    }

    /**
     * Every row is visited, so exactly one row is active and all others are cleared.
     */
    public void setActive(Kategorie kategorie) {
        this.active = kategorie;
        for (Map.Entry<Kategorie, NavItemPanel> e : navItems.entrySet()) {
            e.getValue().setActive(e.getKey() == kategorie);
        }
    }

    public void setCount(Kategorie kategorie, int count) {
        // A null category makes EnumMap return null, so the call does nothing.
        NavItemPanel item = navItems.get(kategorie);
        if (item != null) {
            item.setCount(count);
        }
    }

    /**
     * One sidebar row. The active flag outranks the hover flag: while active, hover changes are
     * ignored, and becoming active clears hover.
     */
    private final class NavItemPanel extends JPanel {

        private final JLabel textLabel;
        private final JLabel iconLabel;
        private final JLabel badgeLabel;
        private final Runnable onSelect;
        private boolean active;
        private boolean hovered;

        NavItemPanel(Kategorie kategorie, Runnable onSelect) {
            this.onSelect = onSelect;

            // The icon sits WEST, the label CENTER and the badge EAST, with an 8-pixel horizontal
            // gap between them.
            setLayout(new BorderLayout(8, 0));
            setAlignmentX(Component.LEFT_ALIGNMENT);
            setOpaque(true);
            setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            setBorder(
                BorderFactory.createCompoundBorder(
                    BorderFactory.createMatteBorder(0, 0, 1, 0, java.awt.Color.LIGHT_GRAY),
                    BorderFactory.createEmptyBorder(10, 15, 10, 15)));

            ImageIcon icon = SvgLoader.loadSvgIcon(kategorie.getIconResource(), ICON_SIZE, ICON_SIZE);
            iconLabel = new JLabel(icon);
            iconLabel.setVerticalAlignment(JLabel.CENTER);
            add(iconLabel, BorderLayout.WEST);

            textLabel = new JLabel(kategorie.getLabel());
            textLabel.setFont(Config.getAppFont().deriveFont(Font.PLAIN, 14f));
            textLabel.setForeground(Config.getAppTextColor());
            textLabel.setHorizontalAlignment(JLabel.LEFT);
            textLabel.setVerticalAlignment(JLabel.CENTER);
            add(textLabel, BorderLayout.CENTER);

            badgeLabel = new JLabel("0");
            badgeLabel.setFont(Config.getAppFont().deriveFont(Font.PLAIN, 11f));
            badgeLabel.setForeground(BADGE_FG);
            badgeLabel.setBackground(BADGE_BG);
            badgeLabel.setOpaque(true);
            badgeLabel.setBorder(
                BorderFactory.createCompoundBorder(
                    BorderFactory.createLineBorder(new Color(226, 232, 240), 1, true),
                    BorderFactory.createEmptyBorder(0, 5, 0, 5)));
            badgeLabel.setVerticalAlignment(JLabel.CENTER);
            add(badgeLabel, BorderLayout.EAST);

            MouseAdapter clickAdapter = new MouseAdapter() {
                @Override
                public void mousePressed(MouseEvent e) {
                    // Only the left button selects. The press event is used rather than a click,
                    // so the selection fires without waiting for release.
                    if (SwingUtilities.isLeftMouseButton(e)) {
                        onSelect.run();
                    }
                }
            };

            MouseAdapter hoverAdapter = new MouseAdapter() {
                @Override
                public void mouseEntered(MouseEvent e) {
                    // Entering an active row does not set the hover flag, so it keeps its active
                    // colour.
                    if (!active) {
                        hovered = true;
                        refreshVisual();
                    }
                }

                @Override
                public void mouseExited(MouseEvent e) {
                    // Moving onto a child component still counts as hovering the row
                    java.awt.Point p = SwingUtilities.convertPoint((Component) e.getSource(), e.getPoint(), NavItemPanel.this);
                    // The exit point is mapped into the row's coordinates, so only leaving the
                    // row's bounds clears the hover.
                    if (!NavItemPanel.this.contains(p)) {
                        hovered = false;
                        refreshVisual();
                    }
                }
            };

            // Listeners go on every child as well, because the labels would otherwise receive
            // these mouse events and the row would never see them.
            wireMouseListenersRecursive(this, clickAdapter, hoverAdapter);

            refreshVisual();
            applyRowSize();
        }

        /**
         * Recurses depth-first and adds both adapters and the hand cursor to the root and every
         * descendant. Swing labels are Containers, so they take the recursive branch. The else
         * branch only applies to plain AWT components.
         */
        private void wireMouseListenersRecursive(Container root, MouseAdapter clickAdapter, MouseAdapter hoverAdapter) {
            root.addMouseListener(clickAdapter);
            root.addMouseListener(hoverAdapter);
            if (root instanceof JComponent component) {
                component.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            }

            for (Component child : root.getComponents()) {
                if (child instanceof Container childContainer) {
                    wireMouseListenersRecursive(childContainer, clickAdapter, hoverAdapter);
                } else {
                    child.addMouseListener(clickAdapter);
                    child.addMouseListener(hoverAdapter);
                    if (child instanceof JComponent childComponent) {
                        childComponent.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
                    }
                }
            }
        }

        /**
         * The maximum width is unbounded so the vertical BoxLayout stretches each row to the list
         * width, while the height stays at 40.
         */
        private void applyRowSize() {
            Dimension rowSize = new Dimension(NAV_BUTTON_WIDTH, NAV_BUTTON_HEIGHT);
            setPreferredSize(rowSize);
            setMinimumSize(rowSize);
            setMaximumSize(new Dimension(Integer.MAX_VALUE, NAV_BUTTON_HEIGHT));
        }

        /**
         * This override and the next pin the row size whatever the label or badge text needs, so
         * long names or large counts do not change the row height.
         */
        @Override
        public Dimension getPreferredSize() {
            return new Dimension(NAV_BUTTON_WIDTH, NAV_BUTTON_HEIGHT);
        }

        @Override
        public Dimension getMaximumSize() {
            return new Dimension(Integer.MAX_VALUE, NAV_BUTTON_HEIGHT);
        }

        void setCount(int count) {
            badgeLabel.setText(String.valueOf(count));
        }

        /**
         * Clearing hover on activation means that when the row later becomes inactive it shows
         * white, not the hover grey, until the mouse enters it again.
         */
        void setActive(boolean active) {
            this.active = active;
            if (active) {
                hovered = false;
            }
            refreshVisual();
        }

        /**
         * The text colour and font are re-read from Config on each refresh. Only the active state
         * uses the bold font.
         */
        private void refreshVisual() {
            if (active) {
                setBackground(NAV_ACTIVE_BG);
                textLabel.setFont(Config.getAppFont().deriveFont(Font.BOLD, 14f));
            } else if (hovered) {
                setBackground(NAV_HOVER_BG);
                textLabel.setFont(Config.getAppFont().deriveFont(Font.PLAIN, 14f));
            } else {
                setBackground(java.awt.Color.WHITE);
                textLabel.setFont(Config.getAppFont().deriveFont(Font.PLAIN, 14f));
            }
            textLabel.setForeground(Config.getAppTextColor());
            iconLabel.setForeground(Config.getAppTextColor());
        }
    }
}
