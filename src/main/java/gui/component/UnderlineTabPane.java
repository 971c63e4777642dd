/*
 * Provides a tab strip in which the selected tab is marked by a coloured underline and bold text.
 * Tabs are kept as entries holding a title, optional content, a button and a card key; a tab's
 * index is its position in that list, and the button's click callback captures it when the tab is
 * added. Selecting a tab, by click or through setSelectedIndex, switches the CardLayout card when
 * a content area exists, restyles every button and then notifies the change listeners. Without a
 * content area only the strip is shown, and listeners must swap the content themselves.
 */
package gui.component;

import core.Config;

import gui.DesignTokens;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.FlowLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Tab-Navigation mit Unterstrich statt Pillen.
 */
public class UnderlineTabPane extends JPanel {

    public static final Color COLOR_ACTIVE = new Color(0x18, 0x5F, 0xA5);
    public static final Color COLOR_INACTIVE = DesignTokens.TEXT_SECONDARY;
    public static final Color COLOR_HOVER = DesignTokens.TEXT_PRIMARY;
    public static final Color COLOR_BAR_BG = Color.WHITE;
    public static final Color COLOR_BAR_BORDER = DesignTokens.COLOR_BORDER;

    /**
     * Bottom border thickness; inactive tabs get a transparent border of the same thickness, so
     * text does not shift when a tab becomes active.
     */
    private static final int UNDERLINE_THICKNESS = 3;
    private static final int TAB_H_PADDING = 2;
    private static final int TAB_V_PADDING = 12;
    /**
     * Used as the FlowLayout horizontal gap, which also applies before the first and after the
     * last button.
     */
    private static final int TAB_GAP = 24;
    private static final float TAB_FONT_PT = 14f;

    private final JPanel tabBar;
    private final JPanel contentHost;
    private final CardLayout cardLayout;
    /**
     * Fixed at construction; it decides whether contentHost is added to the panel and whether
     * selection switches cards.
     */
    private final boolean withContentArea;

    private final List<TabEntry> tabs = new ArrayList<>();
    private final List<ChangeListener> changeListeners = new ArrayList<>();
    /**
     * -1 means no tab exists yet; the first addTab moves it to 0.
     */
    private int selectedIndex = -1;

    /** Mit Tab-Leiste und integriertem Inhaltsbereich ({@link CardLayout}). */
    public UnderlineTabPane() {
        this(true);
    }

    /**
     * @param withContentArea {@code true}: Leiste + {@link CardLayout} (Standard).
     *                        {@code false}: nur Tab-Leiste; Inhalt über {@link #addChangeListener(ChangeListener)}.
     */
    public UnderlineTabPane(boolean withContentArea) {
        this.withContentArea = withContentArea;
        setLayout(new BorderLayout());
        setOpaque(true);
        setBackground(Config.getAppContentBgColor());

        tabBar = new JPanel(new FlowLayout(FlowLayout.LEFT, TAB_GAP, 0));
        tabBar.setOpaque(true);
        tabBar.setBackground(COLOR_BAR_BG);
        // A 1 px line above and below the strip in the border colour, plus a 20 px inset on the
        // left and right.
        tabBar.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createMatteBorder(1, 0, 1, 0, COLOR_BAR_BORDER),
                BorderFactory.createEmptyBorder(0, 20, 0, 20)));

        cardLayout = new CardLayout();
        // Created even without a content area, but added to the panel only when the flag is true.
        contentHost = new JPanel(cardLayout);
        contentHost.setOpaque(true);
        contentHost.setBackground(Config.getAppContentBgColor());

        add(tabBar, BorderLayout.NORTH);
        if (withContentArea) {
            add(contentHost, BorderLayout.CENTER);
        }
    }

    /** Tab mit leerem Platzhalter-Panel (bei {@code withContentArea=false} ohne Inhalt). */
    public void addTab(String title) {
        // Without a content area the tab stores null content.
        addTab(title, withContentArea ? new JPanel() : null);
    }

    /**
     * @param content Bei {@code withContentArea=false} optional {@code null} (z. B. nur Leiste).
     */
    public void addTab(String title, Component content) {
        Objects.requireNonNull(title, "title");
        // The index equals the current size, so card keys run "tab-0", "tab-1", and so on; the
        // class has no way to remove tabs, so keys stay unique and match positions.
        final int index = tabs.size();
        String cardKey = "tab-" + index;
        // The lambda captures the final index, so a click always selects the position the tab had
        // when it was added.
        TabButton button = new TabButton(title, () -> setSelectedIndex(index));
        tabs.add(new TabEntry(title, content, button, cardKey));
        tabBar.add(button);
        // With null content no card is registered under this key, and CardLayout.show then leaves
        // the previously shown card visible when this tab is selected.
        if (withContentArea && content != null) {
            contentHost.add(content, cardKey);
        }
        // Only the first tab changes the selection and fires listeners; later tabs are just
        // restyled as inactive.
        if (selectedIndex < 0) {
            setSelectedIndex(0);
        } else {
            refreshTabStyles();
        }
        // The strip gained a child, so layout must be recomputed.
        revalidate();
        repaint();
    }

    public int getTabCount() {
        return tabs.size();
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    public void setSelectedIndex(int index) {
        // Out-of-range indexes and reselecting the current tab are ignored, so no event fires in
        // those cases; on an empty pane every index is ignored.
        if (index < 0 || index >= tabs.size() || index == selectedIndex) {
            return;
        }
        selectedIndex = index;
        if (withContentArea) {
            cardLayout.show(contentHost, tabs.get(index).cardKey);
        }
        refreshTabStyles();
        fireStateChanged();
    }

    public String getTitleAt(int index) {
        // Unlike setSelectedIndex, an invalid index here throws from List.get.
        return tabs.get(index).title;
    }

    /** Inhaltskomponente des Tabs (kann {@code null} sein). */
    public Component getComponentAt(int index) {
        return tabs.get(index).content;
    }

    public void addChangeListener(ChangeListener listener) {
        // Null listeners are dropped; the same listener added twice is notified twice.
        if (listener != null) {
            changeListeners.add(listener);
        }
    }

    public void removeChangeListener(ChangeListener listener) {
        changeListeners.remove(listener);
    }

    private void fireStateChanged() {
        ChangeEvent event = new ChangeEvent(this);
        // Iterates over a copy, so a listener may add or remove listeners during notification
        // without breaking the loop.
        for (ChangeListener listener : List.copyOf(changeListeners)) {
            listener.stateChanged(event);
        }
    }

    private void refreshTabStyles() {
        for (int i = 0; i < tabs.size(); i++) {
            // At most one button is active; when selectedIndex is valid, exactly that one is.
            tabs.get(i).button.setActive(i == selectedIndex);
        }
    }

    private static final class TabEntry {
        private final String title;
        private final Component content;
        private final TabButton button;
        private final String cardKey;

        private TabEntry(String title, Component content, TabButton button, String cardKey) {
            this.title = title;
            this.content = content;
            this.button = button;
            this.cardKey = cardKey;
        }
    }

    /**
     * A panel wrapping the label; the active and hovered flags are combined in applyStyle.
     */
    private static final class TabButton extends JPanel {
        private final JLabel label;
        private final Runnable onSelect;
        private boolean active;
        private boolean hovered;

        private TabButton(String title, Runnable onSelect) {
            this.onSelect = onSelect;
            setLayout(new BorderLayout());
            setOpaque(false);
            setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));

            label = new JLabel(title);
            label.setFont(Config.getAppTextFont().deriveFont(Font.PLAIN, TAB_FONT_PT));
            label.setBorder(BorderFactory.createEmptyBorder(TAB_V_PADDING, TAB_H_PADDING, TAB_V_PADDING, TAB_H_PADDING));
            add(label, BorderLayout.CENTER);

            MouseAdapter mouse = new MouseAdapter() {
                @Override
                public void mouseClicked(MouseEvent e) {
                    if (SwingUtilities.isLeftMouseButton(e) && onSelect != null) {
                        onSelect.run();
                    }
                }

                @Override
                public void mouseEntered(MouseEvent e) {
                    hovered = true;
                    applyStyle();
                }

                @Override
                public void mouseExited(MouseEvent e) {
                    hovered = false;
                    applyStyle();
                }
            };
            addMouseListener(mouse);
            // Registered on both the panel and the label, so hover and clicks are caught over the
            // text as well as over the underline border.
            label.addMouseListener(mouse);

            // Starts inactive; the pane sets the real state through refreshTabStyles.
            setActive(false);
        }

        private void setActive(boolean active) {
            this.active = active;
            applyStyle();
        }

        private void applyStyle() {
            // Active wins over hover: accent colour, bold font and visible underline, whatever the
            // mouse does.
            if (active) {
                label.setForeground(COLOR_ACTIVE);
                label.setFont(Config.getAppTextFont().deriveFont(Font.BOLD, TAB_FONT_PT));
                setBorder(BorderFactory.createMatteBorder(0, 0, UNDERLINE_THICKNESS, 0, COLOR_ACTIVE));
            } else {
                label.setForeground(hovered ? COLOR_HOVER : COLOR_INACTIVE);
                label.setFont(Config.getAppTextFont().deriveFont(Font.PLAIN, TAB_FONT_PT));
                // The transparent underline reserves the same height, so tabs keep a constant
                // size.
                setBorder(BorderFactory.createMatteBorder(0, 0, UNDERLINE_THICKNESS, 0, new Color(0, 0, 0, 0)));
            }
            // Switching between plain and bold changes the label width, so layout must be
            // recomputed.
            revalidate();
            repaint();
        }
    }
}
