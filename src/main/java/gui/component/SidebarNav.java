/*
 * Builds a fixed-width vertical navigation column: an optional title, then headings and buttons
 * stacked in an inner panel, with glue below keeping them at the top. Each button's highlighted
 * state lives in a client property; applyActiveState writes that flag across a group and
 * refreshVisual turns it into background and font, while a hover listener adds a lighter
 * background only to unhighlighted buttons. Tab buttons highlight themselves when clicked, link
 * buttons only run their callback. The static helpers can style and group buttons outside this
 * panel as well.
 */
package gui.component;

import core.Config;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

public final class SidebarNav extends JPanel {

    public static final int SIDEBAR_WIDTH = 250;

    private static final Color HOVER_BG = new Color(240, 240, 240);
    private static final Color ACTIVE_BG = new Color(230, 240, 255);

    private static final int BUTTON_HEIGHT = 40;
    private static final int BUTTON_WIDTH = 210;
    private static final int HEADING_FONT_SIZE = 16;
    private static final int ITEM_FONT_SIZE = 14;

    /**
     * Key of the Boolean client property holding a button's highlighted flag; isActive treats a
     * missing or non-TRUE value as not highlighted.
     */
    private static final String ACTIVE_PROPERTY = "sidebarNavActive";

    private final JPanel itemsPanel;
    /**
     * Holds tabs and links in insertion order; it is the group every highlight change made through
     * this panel walks.
     */
    private final List<JButton> buttons = new ArrayList<>();

    public SidebarNav(String title) {
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        setBackground(Color.WHITE);
        setPreferredSize(new Dimension(SIDEBAR_WIDTH, 0));
        setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createMatteBorder(0, 0, 0, 1, Color.LIGHT_GRAY),
                BorderFactory.createEmptyBorder(20, 20, 20, 20)
        ));

        if (title != null && !title.isEmpty()) {
            JLabel titleLabel = new JLabel(title);
            titleLabel.setFont(Config.getAppFont().deriveFont(Font.BOLD, HEADING_FONT_SIZE));
            titleLabel.setForeground(Config.getAppTextColor());
            titleLabel.setAlignmentX(Component.LEFT_ALIGNMENT);
            add(titleLabel);
            add(Box.createVerticalStrut(20));
        }

        itemsPanel = new JPanel();
        itemsPanel.setLayout(new BoxLayout(itemsPanel, BoxLayout.Y_AXIS));
        itemsPanel.setBackground(Color.WHITE);
        itemsPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
        add(itemsPanel);
        add(Box.createVerticalGlue());
    }

    public void addSection(String heading) {
        // A 0-height strut before the first entry and 15 pixels before later ones, so a leading
        // heading sits flush at the top of the list.
        itemsPanel.add(Box.createVerticalStrut(itemsPanel.getComponentCount() > 0 ? 15 : 0));

        JLabel label = new JLabel(heading);
        label.setFont(Config.getAppFont().deriveFont(Font.BOLD, HEADING_FONT_SIZE));
        label.setForeground(Config.getAppTextColor());
        label.setAlignmentX(Component.LEFT_ALIGNMENT);
        itemsPanel.add(label);
        itemsPanel.add(Box.createVerticalStrut(15));
    }

    public JButton addTab(String label, Runnable onShow) {
        JButton button = createNavButton(label);
        // Highlighting happens before onShow runs, so the callback already sees this button as the
        // active one.
        button.addActionListener(e -> {
            applyActiveState(buttons, button);
            if (onShow != null) {
                onShow.run();
            }
        });
        registerItem(button);
        return button;
    }

    public JButton addLink(String label, Runnable onClick) {
        JButton button = createNavButton(label);
        if (onClick != null) {
            // Links stay in buttons, so a tab click or setActive clears any highlight on them, but
            // clicking a link never changes the highlight.
            button.addActionListener(e -> onClick.run());
        }
        registerItem(button);
        return button;
    }

    private void registerItem(JButton button) {
        buttons.add(button);
        itemsPanel.add(button);
        itemsPanel.add(Box.createVerticalStrut(10));
    }

    public void setActive(JButton active) {
        applyActiveState(buttons, active);
    }

    /**
     * Only changes the highlight; the first button's onShow callback is not run.
     */
    public void selectFirst() {
        if (!buttons.isEmpty()) {
            applyActiveState(buttons, buttons.get(0));
        }
    }

    public List<JButton> getButtons() {
        // Returns the live internal list, so changes made through it alter which buttons later
        // highlight updates reach.
        return buttons;
    }

    public static JButton createNavButton(String text) {
        return createNavButton(text, null);
    }

    public static JButton createNavButton(String text, Icon icon) {
        JButton button = new JButton(text);
        if (icon != null) {
            button.setIcon(icon);
            button.setIconTextGap(10);
            button.setHorizontalTextPosition(SwingConstants.RIGHT);
        }
        button.setAlignmentX(Component.LEFT_ALIGNMENT);
        button.setHorizontalAlignment(SwingConstants.LEFT);
        // An unbounded maximum width lets BoxLayout stretch the button across the column while the
        // preferred size keeps its height at 40.
        button.setMaximumSize(new Dimension(Integer.MAX_VALUE, BUTTON_HEIGHT));
        button.setPreferredSize(new Dimension(BUTTON_WIDTH, BUTTON_HEIGHT));
        button.setFont(Config.getAppFont().deriveFont(Font.PLAIN, ITEM_FONT_SIZE));
        button.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createMatteBorder(0, 0, 1, 0, Color.LIGHT_GRAY),
                BorderFactory.createEmptyBorder(10, 15, 10, 15)
        ));
        button.setBackground(Color.WHITE);
        button.setForeground(Config.getAppTextColor());
        button.setFocusPainted(false);
        // With the content area unfilled the white background is not painted; hover and highlight
        // switch filling on to show their colors.
        button.setContentAreaFilled(false);
        button.putClientProperty(ACTIVE_PROPERTY, Boolean.FALSE);
        button.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseEntered(MouseEvent e) {
                // A highlighted button keeps its highlight color under the pointer.
                if (!isActive(button)) {
                    button.setBackground(HOVER_BG);
                    button.setContentAreaFilled(true);
                }
            }

            @Override
            public void mouseExited(MouseEvent e) {
                // Restores whichever look the highlight flag calls for, undoing any hover color.
                refreshVisual(button);
            }
        });
        return button;
    }

    /**
     * Compares by identity: every button in group other than active is unhighlighted, so passing
     * null or a button outside group clears them all; a null group does nothing.
     */
    public static void applyActiveState(List<JButton> group, JButton active) {
        if (group == null) {
            return;
        }
        for (JButton b : group) {
            b.putClientProperty(ACTIVE_PROPERTY, b == active);
            refreshVisual(b);
        }
    }

    private static boolean isActive(JButton button) {
        return Boolean.TRUE.equals(button.getClientProperty(ACTIVE_PROPERTY));
    }

    private static void refreshVisual(JButton button) {
        if (isActive(button)) {
            button.setBackground(ACTIVE_BG);
            button.setContentAreaFilled(true);
            // The highlighted button is also shown in bold, and the else branch sets the plain
            // font back when the highlight moves away.
            button.setFont(Config.getAppFont().deriveFont(Font.BOLD, ITEM_FONT_SIZE));
        } else {
            button.setBackground(Color.WHITE);
            button.setContentAreaFilled(false);
            button.setFont(Config.getAppFont().deriveFont(Font.PLAIN, ITEM_FONT_SIZE));
        }
    }
}
