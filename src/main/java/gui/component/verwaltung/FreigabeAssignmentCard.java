/*
 * Builds a Swing card with a title header, a string dropdown, a content area and a footer save
 * button. The content area shows either an icon-and-message empty state or a scrollable list of
 * checkbox rows. A caller fills the dropdown with setSelectorItems and reacts in its selection
 * listener by calling showChecklist or showEmptyState. Its save listener then reads
 * getChecklistEntries and may call flashSaveSuccess. Checkbox clicks write straight into the
 * CheckEntry objects passed in. The save button is enabled only while a real dropdown value is
 * chosen and the checklist is non-empty, unless a feedback timer on the button is running.
 */
package gui.component.verwaltung;

import core.Config;

import gui.DesignTokens;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import util.SvgLoader;
import util.UIUtils;

/**
 * Reusable assignment card: entity dropdown + dynamic checklist for Filtration / Gebinde pages.
 */
public final class FreigabeAssignmentCard extends JPanel {

    private static final Color HEADER_BG = DesignTokens.BG_PAGE_ADMIN;
    private static final int ICON_PX = 14;
    private static final int EMPTY_ICON_PX = 28;

    /**
     * One checklist row's data: the id is the key in checklistEntries, and selected is the only
     * mutable field, changed by the row's checkbox and click handlers.
     */
    public static final class CheckEntry {
        private final int id;
        private final String label;
        private final String iconPath;
        private boolean selected;

        public CheckEntry(int id, String label, String iconPath, boolean selected) {
            this.id = id;
            this.label = label;
            this.iconPath = iconPath;
            this.selected = selected;
        }

        public int getId() { return id; }
        public String getLabel() { return label; }
        public String getIconPath() { return iconPath; }
        public boolean isSelected() { return selected; }
        public void setSelected(boolean selected) { this.selected = selected; }
    }

    /**
     * Index 0 always holds the placeholder passed to setSelectorItems; real items follow in list
     * order.
     */
    private final JComboBox<String> selector;
    /**
     * Swapped wholesale between the empty-state panel and the checklist view; each switch removes
     * all children first.
     */
    private final JPanel contentArea;
    private final JButton saveButton;

    private final String checklistSectionLabel;
    private final String emptyStateMessage;
    private final String emptyStateIconPath;

    private Runnable selectionListener;
    private Runnable saveListener;

    /**
     * Keyed by entry id in insertion order, so getChecklistEntries returns rows in the order
     * shown. It is cleared by every showEmptyState, which is what keeps saving disabled without a
     * checklist.
     */
    private final java.util.Map<Integer, CheckEntry> checklistEntries = new java.util.LinkedHashMap<>();

    public FreigabeAssignmentCard(String title, String hint, String selectorLabel,
            String checklistSectionLabel, String emptyStateMessage, String emptyStateIconPath) {
        this.checklistSectionLabel = checklistSectionLabel;
        this.emptyStateMessage = emptyStateMessage;
        this.emptyStateIconPath = emptyStateIconPath;

        setLayout(new BorderLayout());
        setBackground(DesignTokens.BG_SURFACE);
        setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(DesignTokens.COLOR_BORDER, 1),
                BorderFactory.createEmptyBorder(0, 0, 0, 0)));

        JPanel header = new JPanel();
        header.setLayout(new BoxLayout(header, BoxLayout.Y_AXIS));
        header.setBackground(HEADER_BG);
        header.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createMatteBorder(0, 0, 1, 0, DesignTokens.COLOR_BORDER),
                BorderFactory.createEmptyBorder(12, 14, 10, 14)));

        JLabel titleLabel = new JLabel(title);
        titleLabel.setFont(Config.getAppFontH5());
        titleLabel.setForeground(DesignTokens.TEXT_PRIMARY);
        titleLabel.setAlignmentX(Component.LEFT_ALIGNMENT);

        JLabel hintLabel = new JLabel(hint);
        hintLabel.setFont(Config.getAppTextFont());
        hintLabel.setForeground(DesignTokens.TEXT_SECONDARY);
        hintLabel.setAlignmentX(Component.LEFT_ALIGNMENT);

        header.add(titleLabel);
        header.add(Box.createVerticalStrut(3));
        header.add(hintLabel);
        add(header, BorderLayout.NORTH);

        JPanel body = new JPanel();
        body.setLayout(new BoxLayout(body, BoxLayout.Y_AXIS));
        body.setBackground(DesignTokens.BG_SURFACE);
        body.setBorder(BorderFactory.createEmptyBorder(14, 14, 14, 14));

        JLabel fieldLabel = new JLabel(selectorLabel);
        fieldLabel.setFont(Config.getAppFontH6());
        fieldLabel.setForeground(DesignTokens.TEXT_SECONDARY);
        fieldLabel.setAlignmentX(Component.LEFT_ALIGNMENT);
        body.add(fieldLabel);
        body.add(Box.createVerticalStrut(5));

        selector = new JComboBox<>();
        styleDropdown(selector);
        // Fixed 36px height with unbounded maximum width lets the BoxLayout body stretch the field
        // horizontally but never vertically.
        int fieldH = 36;
        selector.setMinimumSize(new Dimension(0, fieldH));
        selector.setPreferredSize(new Dimension(280, fieldH));
        selector.setMaximumSize(new Dimension(Integer.MAX_VALUE, fieldH));
        // Selection changes first re-evaluate the save button, then hand control to the caller,
        // which is expected to load the matching checklist.
        selector.addActionListener(e -> {
            updateSaveButtonState();
            if (selectionListener != null) {
                selectionListener.run();
            }
        });
        JPanel selectorHost = new JPanel(new BorderLayout());
        selectorHost.setOpaque(false);
        selectorHost.setAlignmentX(Component.LEFT_ALIGNMENT);
        selectorHost.setMaximumSize(new Dimension(Integer.MAX_VALUE, fieldH));
        selectorHost.add(selector, BorderLayout.CENTER);
        body.add(selectorHost);
        body.add(Box.createVerticalStrut(12));

        contentArea = new JPanel(new BorderLayout());
        contentArea.setBackground(DesignTokens.BG_SURFACE);
        contentArea.setAlignmentX(Component.LEFT_ALIGNMENT);
        contentArea.setMaximumSize(new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE));
        body.add(contentArea);

        add(body, BorderLayout.CENTER);

        saveButton = VerwaltungCardStyles.createStandardSaveButton("Speichern");
        // Starts disabled; updateSaveButtonState decides later enabling once a selection and
        // checklist exist.
        saveButton.setEnabled(false);
        saveButton.addActionListener(e -> {
            if (saveListener != null) {
                saveListener.run();
            }
        });
        JPanel footer = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));
        UIUtils.applyStandardAdminDialogFooterStyle(footer);
        footer.add(saveButton);
        add(footer, BorderLayout.SOUTH);

        // Ends in the empty state so the content area is never blank and the save button is
        // re-checked after it exists.
        showEmptyState();
    }

    public void setSelectionListener(Runnable listener) {
        this.selectionListener = listener;
    }

    public void setSaveListener(Runnable listener) {
        this.saveListener = listener;
    }

    /**
     * Fills the entity dropdown and sizes it so the longest name is fully visible.
     */
    public void setSelectorItems(List<String> items, String placeholder) {
        selector.removeAllItems();
        selector.addItem(placeholder);
        for (String item : items) {
            selector.addItem(item);
        }
        selector.setSelectedIndex(0);
        sizeSelectorToContent(placeholder, items);
        showEmptyState();
        updateSaveButtonState();
    }

    /**
     * Width is the widest of placeholder and items plus 48px, never below 280. For example, a
     * longest name measuring 300px gives 348, while one measuring 150px gives 280. Null items are
     * skipped, and a null placeholder counts as width 0. The minimum is always 160 because width
     * is at least 280.
     */
    private void sizeSelectorToContent(String placeholder, List<String> items) {
        int fieldH = 36;
        java.awt.FontMetrics fm = selector.getFontMetrics(selector.getFont());
        int textW = fm.stringWidth(placeholder != null ? placeholder : "");
        if (items != null) {
            for (String item : items) {
                if (item != null) {
                    textW = Math.max(textW, fm.stringWidth(item));
                }
            }
        }
        // Text + arrow button + popup borders / row padding
        int width = Math.max(280, textW + 48);
        selector.setPreferredSize(new Dimension(width, fieldH));
        selector.setMinimumSize(new Dimension(Math.min(160, width), fieldH));
        selector.setMaximumSize(new Dimension(Integer.MAX_VALUE, fieldH));
    }

    /**
     * Returns null when nothing is selected or when the text starts with an en dash or two
     * hyphens. Only a placeholder written that way counts as "no choice"; any other placeholder
     * text would be returned as a value.
     */
    public String getSelectedValue() {
        Object selected = selector.getSelectedItem();
        if (selected == null) {
            return null;
        }
        String value = selected.toString();
        if (value.startsWith("–") || value.startsWith("--")) {
            return null;
        }
        return value;
    }

    public void showEmptyState() {
        showEmptyState(emptyStateMessage);
    }

    /**
     * Clearing checklistEntries here means any previously shown checklist is dropped from
     * getChecklistEntries, and the trailing update disables saving.
     */
    public void showEmptyState(String message) {
        checklistEntries.clear();
        contentArea.removeAll();
        JPanel wrapper = new JPanel(new BorderLayout());
        wrapper.setBackground(DesignTokens.BG_SURFACE);
        wrapper.add(createEmptyStatePanel(message), BorderLayout.CENTER);
        contentArea.add(wrapper, BorderLayout.CENTER);
        contentArea.revalidate();
        contentArea.repaint();
        updateSaveButtonState();
    }

    /**
     * The given CheckEntry objects are kept, not copied, so the caller's list sees checkbox
     * changes. With duplicate ids every row is still drawn, but the map keeps only the last entry
     * per id. getChecklistEntries then returns fewer entries than rows.
     */
    public void showChecklist(List<CheckEntry> entries) {
        checklistEntries.clear();
        for (CheckEntry entry : entries) {
            checklistEntries.put(entry.getId(), entry);
        }

        contentArea.removeAll();
        JLabel sectionLabel = new JLabel(checklistSectionLabel);
        sectionLabel.setFont(Config.getAppFontH6());
        sectionLabel.setForeground(DesignTokens.TEXT_SECONDARY);
        sectionLabel.setBorder(BorderFactory.createEmptyBorder(0, 0, 6, 0));
        contentArea.add(sectionLabel, BorderLayout.NORTH);

        JPanel list = new JPanel();
        list.setLayout(new BoxLayout(list, BoxLayout.Y_AXIS));
        list.setBackground(DesignTokens.BG_SURFACE);
        list.setAlignmentX(Component.LEFT_ALIGNMENT);

        for (CheckEntry entry : entries) {
            list.add(createCheckRow(entry));
        }

        // Placing the list at NORTH of a BorderLayout keeps rows at their natural height at the
        // top instead of being stretched to fill the viewport.
        JPanel listHolder = new JPanel(new BorderLayout());
        listHolder.setBackground(DesignTokens.BG_SURFACE);
        listHolder.add(list, BorderLayout.NORTH);

        JScrollPane scrollPane = new JScrollPane(listHolder);
        scrollPane.setBorder(BorderFactory.createEmptyBorder());
        scrollPane.setOpaque(false);
        scrollPane.getViewport().setOpaque(false);
        // Horizontal scrolling is disabled so long labels are laid out within the card width; the
        // 16px unit increment makes wheel scrolling move in row-sized steps.
        scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        scrollPane.getVerticalScrollBar().setUnitIncrement(16);
        contentArea.add(scrollPane, BorderLayout.CENTER);
        contentArea.revalidate();
        contentArea.repaint();
        updateSaveButtonState();
    }

    /**
     * Returns a fresh list, so callers may modify it without affecting the map, though the entries
     * inside are the live objects.
     */
    public List<CheckEntry> getChecklistEntries() {
        return new ArrayList<>(checklistEntries.values());
    }

    public void flashSaveSuccess() {
        VerwaltungCardStyles.flashSaveSuccess(saveButton, "Speichern");
    }

    /**
     * Lets a caller force the enabled state, e.g. while saving. The change is skipped entirely,
     * not deferred, while the "saveFeedbackTimer" client property holds a running Timer.
     */
    public void setSaveEnabled(boolean enabled) {
        javax.swing.Timer existing = (javax.swing.Timer) saveButton.getClientProperty("saveFeedbackTimer");
        if (existing == null || !existing.isRunning()) {
            saveButton.setEnabled(enabled);
        }
    }

    /**
     * The null check covers action events fired while the constructor has not yet assigned
     * saveButton. A running feedback timer blocks any change so the success feedback is not
     * overwritten. On disabling, the text is reset to "Speichern".
     */
    private void updateSaveButtonState() {
        if (saveButton == null) {
            return;
        }
        javax.swing.Timer existing = (javax.swing.Timer) saveButton.getClientProperty("saveFeedbackTimer");
        if (existing != null && existing.isRunning()) {
            return;
        }
        boolean hasSelection = getSelectedValue() != null && !checklistEntries.isEmpty();
        saveButton.setEnabled(hasSelection);
        if (!hasSelection) {
            saveButton.setText("Speichern");
        }
    }

    /**
     * GridBagLayout with weights of 1 and a CENTER anchor centers the icon and message both ways
     * in whatever space the content area offers. If the SVG fails to load, the label stays
     * icon-less and only the text shows.
     */
    private JPanel createEmptyStatePanel(String message) {
        JPanel panel = new JPanel(new GridBagLayout());
        panel.setBackground(DesignTokens.BG_SURFACE);
        panel.setBorder(BorderFactory.createEmptyBorder(32, 16, 32, 16));

        JPanel inner = new JPanel();
        inner.setLayout(new BoxLayout(inner, BoxLayout.Y_AXIS));
        inner.setOpaque(false);

        JLabel iconLabel = new JLabel();
        iconLabel.setAlignmentX(Component.CENTER_ALIGNMENT);
        ImageIcon icon = SvgLoader.loadSvgIcon(emptyStateIconPath, EMPTY_ICON_PX, EMPTY_ICON_PX);
        if (icon != null) {
            iconLabel.setIcon(icon);
        }
        iconLabel.setForeground(DesignTokens.TEXT_DISABLED);

        JLabel textLabel = new JLabel(message, SwingConstants.CENTER);
        textLabel.setFont(Config.getAppTextFont());
        textLabel.setForeground(DesignTokens.TEXT_SECONDARY);
        textLabel.setAlignmentX(Component.CENTER_ALIGNMENT);
        textLabel.setHorizontalAlignment(SwingConstants.CENTER);

        inner.add(iconLabel);
        inner.add(Box.createVerticalStrut(6));
        inner.add(textLabel);

        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.weightx = 1;
        gbc.weighty = 1;
        gbc.anchor = GridBagConstraints.CENTER;
        panel.add(inner, gbc);
        return panel;
    }

    /**
     * Rows are capped at 36px tall so the vertical BoxLayout does not stretch them. Clicks on the
     * checkbox toggle it directly; its two action listeners then copy the state into the entry and
     * update the bold font.
     */
    private JPanel createCheckRow(CheckEntry entry) {
        JPanel row = new JPanel(new BorderLayout(8, 0));
        row.setBackground(DesignTokens.BG_SURFACE);
        row.setBorder(BorderFactory.createEmptyBorder(7, 10, 7, 10));
        row.setMaximumSize(new Dimension(Integer.MAX_VALUE, 36));
        row.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));

        JCheckBox checkBox = new JCheckBox();
        checkBox.setSelected(entry.isSelected());
        checkBox.setBackground(DesignTokens.BG_SURFACE);
        checkBox.setFocusPainted(false);
        checkBox.addActionListener(e -> entry.setSelected(checkBox.isSelected()));
        row.add(checkBox, BorderLayout.WEST);

        JPanel labelPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 0));
        labelPanel.setOpaque(false);
        JLabel iconLabel = new JLabel();
        ImageIcon icon = SvgLoader.loadSvgIcon(entry.getIconPath(), ICON_PX, ICON_PX);
        if (icon != null) {
            iconLabel.setIcon(icon);
        }
        iconLabel.setForeground(DesignTokens.TEXT_SECONDARY);

        JLabel textLabel = new JLabel(entry.getLabel());
        textLabel.setFont(checklistEntryFont(entry.isSelected()));
        textLabel.setForeground(DesignTokens.TEXT_PRIMARY);
        checkBox.addActionListener(e -> textLabel.setFont(checklistEntryFont(checkBox.isSelected())));

        labelPanel.add(iconLabel);
        labelPanel.add(textLabel);
        row.add(labelPanel, BorderLayout.CENTER);

        // Shared toggle for clicks outside the checkbox. It flips the box, writes the entry and
        // updates the font by hand, because calling setSelected does not fire the checkbox's
        // action listeners. Only left clicks count.
        java.util.function.Consumer<MouseEvent> toggle = e -> {
            if (SwingUtilities.isLeftMouseButton(e)) {
                checkBox.setSelected(!checkBox.isSelected());
                entry.setSelected(checkBox.isSelected());
                textLabel.setFont(checklistEntryFont(checkBox.isSelected()));
            }
        };
        row.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                toggle.accept(e);
            }
        });
        // The labels need their own click listeners because a component with mouse listeners
        // receives the event instead of the row beneath it. Clicks on labelPanel's gaps still
        // reach the row since labelPanel has none.
        textLabel.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                toggle.accept(e);
            }
        });
        iconLabel.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                toggle.accept(e);
            }
        });
        // Hover tint swaps both row and label panel backgrounds between the admin page colour and
        // the surface colour.
        row.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseEntered(MouseEvent e) {
                row.setBackground(DesignTokens.BG_PAGE_ADMIN);
                labelPanel.setBackground(DesignTokens.BG_PAGE_ADMIN);
            }

            @Override
            public void mouseExited(MouseEvent e) {
                row.setBackground(DesignTokens.BG_SURFACE);
                labelPanel.setBackground(DesignTokens.BG_SURFACE);
            }
        });
        return row;
    }

    private static void styleDropdown(JComboBox<String> comboBox) {
        comboBox.setFont(Config.getAppTextFont());
    }

    /**
     * Selected entries are shown in the bold variant of the app text font, unselected ones in the
     * plain font.
     */
    private static Font checklistEntryFont(boolean selected) {
        Font base = Config.getAppTextFont();
        return selected ? base.deriveFont(Font.BOLD) : base;
    }

    /**
     * Classpath path of the empty-state icon for the filtration page, meant for the constructor's
     * emptyStateIconPath argument.
     */
    public static String defaultFiltrationEmptyIcon() {
        return "/rsc/Icon/svg/container/filter.svg";
    }

    /**
     * Classpath path of the empty-state icon for the Gebinde page, passed the same way as the
     * filtration icon.
     */
    public static String defaultGebindeEmptyIcon() {
        return "/rsc/Icon/svg/container/box-open.svg";
    }
}
