/*
 * Shows cards in a wrapping, vertically scrolling grid, and can swap the grid for a loading
 * animation through a CardLayout. setItems copies the list, clears the selection and rebuilds one
 * card per item, plus an optional add card at the end, then reports the cleared selection. Clicks
 * go through selectCard, which keeps at most one card highlighted and informs the selection
 * listener. A double click also calls the open listener, and a click on the add card clears the
 * selection and runs the add listener. Whenever the viewport resizes or the grid view is shown,
 * the grid width is pinned to the viewport width, so WrapLayout wraps rows instead of scrolling
 * sideways.
 */
package gui.component.verwaltung;

import gui.component.LoadingPanel;
import gui.component.WrapLayout;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagLayout;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;

/**
 * Card Grid.
 */
public final class VerwaltungCardGridPanel extends JPanel {

    /**
     * gridPanel holds the cards; viewportPanel switches between the "loading" and "grid" entries.
     */
    private final JPanel gridPanel;
    private final JPanel viewportPanel;
    private final JPanel loadingWrapper;
    private final LoadingPanel loadingPanel;
    private final JScrollPane scrollPane;
    /**
     * A private copy of the items; getItems hands out another copy.
     */
    private final List<VerwaltungCardItem> items = new ArrayList<>();
    /**
     * The item and its card are set and cleared together by selectCard, clearSelection and
     * setItems.
     */
    private VerwaltungCardItem selectedItem;
    private VerwaltungCardComponent selectedCard;

    private Consumer<VerwaltungCardItem> selectionListener;
    private Consumer<VerwaltungCardItem> openListener;
    private Runnable addListener;
    private boolean showAddCard = true;

    public VerwaltungCardGridPanel() {
        this.gridPanel = new JPanel(new WrapLayout(FlowLayout.LEFT, 10, 10));
        // Takes the viewport width once it is known (greater than 0) and keeps the content height.
        // scrollPane is assigned later in the constructor, hence the null check.
        this.viewportPanel = new JPanel(new CardLayout()) {
            @Override
            public Dimension getPreferredSize() {
                Dimension d = super.getPreferredSize();
                if (VerwaltungCardGridPanel.this.scrollPane != null) {
                    int vw = VerwaltungCardGridPanel.this.scrollPane.getViewport().getWidth();
                    if (vw > 0) {
                        d.width = vw;
                    }
                }
                return d;
            }
        };
        this.loadingWrapper = new JPanel(new GridBagLayout());
        this.loadingPanel = new LoadingPanel();
        this.setLayout(new BorderLayout());
        // All layers share the same light gray so that no seams show between them.
        this.setBackground(new Color(245, 246, 250));
        this.setOpaque(true);
        this.gridPanel.setBackground(new Color(245, 246, 250));
        this.gridPanel.setBorder(BorderFactory.createEmptyBorder(14, 14, 14, 14));
        this.viewportPanel.setBackground(new Color(245, 246, 250));
        this.loadingWrapper.setBackground(new Color(245, 246, 250));
        this.loadingWrapper.add(loadingPanel);
        this.viewportPanel.add(loadingWrapper, "loading");
        this.viewportPanel.add(gridPanel, "grid");
        // This runs before scrollPane is assigned, which is fine because the width sync is
        // deferred with invokeLater.
        showGridView();
        scrollPane = new JScrollPane(viewportPanel);
        scrollPane.setBorder(null);
        scrollPane.getVerticalScrollBar().setUnitIncrement(16);
        scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        // Each viewport resize re-pins the grid width, so rows rewrap at the new width.
        scrollPane.getViewport().addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent e) {
                syncGridPanelWidth();
            }
        });
        add(scrollPane, BorderLayout.CENTER);
    }

    /**
     * Clearing the preferred size lets the layout compute its natural height. Width and height are
     * then fixed as the viewport width with that height; for example, a 600-pixel viewport gives
     * 600 wide by however tall the rows need. A width of 0 means the panel is not laid out yet, so
     * the method returns.
     */
    private void syncGridPanelWidth() {
        int width = scrollPane.getViewport().getWidth();
        if (width <= 0) {
            return;
        }
        gridPanel.setMaximumSize(new Dimension(width, Integer.MAX_VALUE));
        gridPanel.setPreferredSize(null);
        Dimension pref = gridPanel.getPreferredSize();
        gridPanel.setPreferredSize(new Dimension(width, pref.height));
        gridPanel.revalidate();
        viewportPanel.revalidate();
    }

    public void setSelectionListener(Consumer<VerwaltungCardItem> listener) {
        this.selectionListener = listener;
    }

    public void setAddListener(Runnable listener) {
        this.addListener = listener;
    }

    public void setOpenListener(Consumer<VerwaltungCardItem> listener) {
        this.openListener = listener;
    }

    /**
     * The grid is rebuilt only when there is something to change: there are items, the add card
     * is being switched on, or the grid still shows cards (an add card that is switched off).
     */
    public void setShowAddCard(boolean showAddCard) {
        // Repeating the current value does nothing, not even a rebuild.
        if (this.showAddCard == showAddCard) {
            return;
        }
        this.showAddCard = showAddCard;
        if (!items.isEmpty() || showAddCard || gridPanel.getComponentCount() > 0) {
            rebuildGrid();
        }
    }

    /** Zeigt eine Lade-Animation in der Card-Grid-Ansicht. */
    public void setLoading(boolean loading) {
        if (loading) {
            // The animation is restarted before the loading view becomes visible.
            loadingPanel.restartAnimation();
            showLoadingView();
        } else {
            showGridView();
        }
    }

    private void showLoadingView() {
        CardLayout layout = (CardLayout) viewportPanel.getLayout();
        layout.show(viewportPanel, "loading");
    }

    private void showGridView() {
        CardLayout layout = (CardLayout) viewportPanel.getLayout();
        layout.show(viewportPanel, "grid");
        // Deferred so that the width is read after the just-shown grid has been laid out.
        SwingUtilities.invokeLater(this::syncGridPanelWidth);
    }

    /**
     * A null list counts as empty. The selection is reset, and the listener receives null after
     * the rebuild.
     */
    public void setItems(List<VerwaltungCardItem> newItems) {
        items.clear();
        if (newItems != null) {
            items.addAll(newItems);
        }
        selectedItem = null;
        selectedCard = null;
        rebuildGrid();
        notifySelection();
    }

    public VerwaltungCardItem getSelectedItem() {
        return selectedItem;
    }

    /**
     * Notifies with null even when nothing was selected.
     */
    public void clearSelection() {
        if (selectedCard != null) {
            selectedCard.setSelected(false);
        }
        selectedItem = null;
        selectedCard = null;
        notifySelection();
    }

    /**
     * Walks the cards in display order and selects the first whose id equals the given one. The
     * add card and id-less items are skipped. With no match, nothing changes and no notification
     * is sent.
     */
    public void selectById(int id) {
        for (Component c : gridPanel.getComponents()) {
            if (c instanceof VerwaltungCardComponent card && !card.isAddCard()) {
                VerwaltungCardItem item = card.getItem();
                if (item != null && item.getId() != null && item.getId() == id) {
                    selectCard(card, item);
                    return;
                }
            }
        }
    }

    public List<VerwaltungCardItem> getItems() {
        return new ArrayList<>(items);
    }

    /**
     * For example, with only the item "Keine Einträge" and showAddCard true, the message is not
     * blocking, so it is skipped and only the add card is shown. With only a message containing
     * "Fehler", showAdd becomes false and only the message card is shown.
     */
    private void rebuildGrid() {
        gridPanel.removeAll();
        boolean showAdd = showAddCard && !hasBlockingSystemMessage();
        for (VerwaltungCardItem item : items) {
            if (showAdd && isEmptyListSystemMessage(item)) {
                continue;
            }
            VerwaltungCardComponent card = new VerwaltungCardComponent(item);
            wireCard(card, item);
            gridPanel.add(card);
        }

        if (showAdd) {
            VerwaltungCardComponent addCard = VerwaltungCardComponent.createAddCard();
            // Hover only lights up the add card itself; it never changes the grid's selection.
            // Only a single left click clears the selection and runs the add listener.
            addCard.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            addCard.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseClicked(MouseEvent e) {
                    if (!SwingUtilities.isLeftMouseButton(e) || e.getClickCount() != 1) {
                        return;
                    }
                    clearSelection();
                    if (addListener != null) {
                        addListener.run();
                    }
                }

                @Override
                public void mouseEntered(MouseEvent e) {
                    addCard.setSelected(true);
                }

                @Override
                public void mouseExited(MouseEvent e) {
                    addCard.setSelected(false);
                }
            });
            gridPanel.add(addCard);
        }
        // Re-pins the width so that the height for the new number of cards takes effect.
        syncGridPanelWidth();
        gridPanel.revalidate();
        gridPanel.repaint();
    }

    /** Systemmeldung „Keine …“ ohne Fehlerhinweis gilt als Leerzustand — Add-Card bleibt wählbar. */
    private static boolean isEmptyListSystemMessage(VerwaltungCardItem item) {
        if (item == null || !item.isSystemMessage()) {
            return false;
        }
        String name = item.getName();
        if (name == null || name.isBlank()) {
            return false;
        }
        return name.contains("Keine ") && !name.contains("Fehler") && !name.contains("DB-Verbindung");
    }

    private boolean hasBlockingSystemMessage() {
        // Blocking applies only when the message is the sole item; a message alongside other items
        // never hides the add card.
        if (items.size() == 1 && items.get(0).isSystemMessage()) {
            return !isEmptyListSystemMessage(items.get(0));
        }
        return false;
    }

    private void wireCard(VerwaltungCardComponent card, VerwaltungCardItem item) {
        // System message cards get no listener and no hand cursor, so they can never be selected
        // or opened.
        if (item.isSystemMessage()) {
            return;
        }
        card.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        card.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                if (!SwingUtilities.isLeftMouseButton(e)) {
                    return;
                }
                // The first click of a double click already arrives with count 1 and selects the
                // card. Count 2 selects it again, which notifies the listener a second time, and
                // then calls the open listener.
                if (e.getClickCount() == 2) {
                    selectCard(card, item);
                    if (openListener != null) {
                        openListener.accept(item);
                    }
                } else if (e.getClickCount() == 1) {
                    selectCard(card, item);
                }
            }
        });
    }

    /**
     * The previous card is unhighlighted even when it is the same card, and the listener is
     * notified on every call.
     */
    private void selectCard(VerwaltungCardComponent card, VerwaltungCardItem item) {
        if (selectedCard != null) {
            selectedCard.setSelected(false);
        }
        selectedCard = card;
        selectedItem = item;
        card.setSelected(true);
        notifySelection();
    }

    private void notifySelection() {
        if (selectionListener != null) {
            selectionListener.accept(selectedItem);
        }
    }
}
