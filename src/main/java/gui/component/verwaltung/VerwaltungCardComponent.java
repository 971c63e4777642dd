/*
 * Draws one fixed-size card of the card grid in one of three forms. A regular card shows an icon
 * tile, a bold name, an optional meta line and a badge row. A null item or a system message shows
 * a single text line. createAddCard builds a plus sign with a label. Each card paints its own
 * rounded fill and border, with the selection flag set by setSelected choosing the colors; a
 * regular card also re-tints its icon on each selection change. The overridden size getters pin
 * every card to CARD_WIDTH by CARD_HEIGHT, so no layout can stretch or shrink it.
 */
package gui.component.verwaltung;

import core.Config;

import gui.DesignTokens;
import gui.component.StatusBadgeTableValue;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagLayout;
import java.awt.RenderingHints;
import java.awt.geom.RoundRectangle2D;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import util.SvgLoader;

/**
 * Einzelne Karte im Card Grid.
 */
public final class VerwaltungCardComponent extends JPanel {

    /**
     * Blue used for the selected border, the selected icon tint and the selected add-card text.
     */
    private static final Color PRIMARY = new Color(24, 95, 165);
    /**
     * Alpha 31 of 255 makes this a faint halo drawn just inside the border of a selected card.
     */
    private static final Color SELECTION_RING = new Color(24, 95, 165, 31);
    /**
     * Also serves as the add card's fill while it is hovered or selected.
     */
    private static final Color SELECTION_ICON_BG = new Color(230, 241, 251);
    private static final Color ICON_BG = new Color(245, 246, 250);

    /**
     * Badge color pairs: green only for a SUCCESS status, blue only for an INFO extra badge, gray
     * for everything else.
     */
    private static final Color BADGE_GREEN_BG = new Color(234, 243, 222);
    private static final Color BADGE_GREEN_FG = new Color(59, 109, 17);
    private static final Color BADGE_BLUE_BG = new Color(230, 241, 251);
    private static final Color BADGE_BLUE_FG = new Color(24, 95, 165);
    private static final Color BADGE_GRAY_BG = new Color(245, 246, 250);
    private static final Color BADGE_GRAY_FG = DesignTokens.TEXT_SECONDARY;

    /**
     * Public so grid code can size around cards; the minimum height equals the fixed height.
     */
    public static final int CARD_WIDTH = 168;
    public static final int CARD_HEIGHT = 148;
    public static final int CARD_MIN_HEIGHT = CARD_HEIGHT;
    private static final int ICON_PX = 18;

    /**
     * Returns a new Dimension on each call, so a caller that mutates the result does not change
     * the size reported afterwards.
     */
    private static Dimension cardSize() {
        return new Dimension(CARD_WIDTH, CARD_HEIGHT);
    }

    /**
     * Takes the family and face of the app font but the point size of the app text font, so names,
     * meta lines and badges all share one size.
     */
    private static Font cardFont(int style) {
        float size = Config.getAppTextFont().getSize2D();
        return Config.getAppFont().deriveFont(style, size);
    }

    /**
     * Null for the add card and for the blank message card.
     */
    private final VerwaltungCardItem item;
    /**
     * Read at paint time by both the card and its icon tile, so a repaint is enough to show a new
     * state.
     */
    private boolean selected;
    /**
     * Set only by createAddCard, after the constructor has already run.
     */
    private boolean addCard;
    /**
     * These two labels exist only on the add card; they stay null otherwise, which setSelected
     * checks.
     */
    private JLabel addPlusLabel;
    private JLabel addTextLabel;
    /**
     * Assigned in createIconPanel and left null for message cards, which makes applyCardIcon
     * return early for them.
     */
    private JLabel iconLabel;

    public VerwaltungCardComponent(VerwaltungCardItem item) {
        this.item = item;
        this.addCard = false;
        initLayout();
    }

    /**
     * Passing a null item makes the constructor add an empty message label, so removeAll discards
     * it before the layout is switched to BorderLayout.
     */
    public static VerwaltungCardComponent createAddCard() {
        VerwaltungCardComponent card = new VerwaltungCardComponent(null);
        card.addCard = true;
        card.setOpaque(false);
        card.removeAll();
        card.setLayout(new BorderLayout());
        card.setBorder(BorderFactory.createEmptyBorder(14, 12, 14, 12));
        card.setPreferredSize(cardSize());
        card.setMinimumSize(cardSize());
        card.setMaximumSize(cardSize());

        JPanel center = new JPanel();
        center.setOpaque(false);
        center.setLayout(new BoxLayout(center, BoxLayout.Y_AXIS));
        // A 20x20 SVG plus; if loading yields null, a 20-point "+" text is shown instead.
        ImageIcon plusIcon = SvgLoader.loadSvgIcon("/rsc/Icon/svg/addieren.svg", 20, 20);
        JLabel plus = new JLabel(plusIcon != null ? plusIcon : null, SwingConstants.CENTER);
        if (plusIcon == null) {
            plus.setText("+");
            plus.setFont(cardFont(Font.PLAIN).deriveFont(20f));
        }
        // This color is only visible for the text fallback; an SVG plus keeps its own colors.
        plus.setForeground(DesignTokens.TEXT_DISABLED);
        plus.setAlignmentX(CENTER_ALIGNMENT);
        card.addPlusLabel = plus;
        JLabel label = new JLabel("Neu anlegen");
        label.setFont(cardFont(Font.PLAIN));
        label.setForeground(DesignTokens.TEXT_DISABLED);
        label.setAlignmentX(CENTER_ALIGNMENT);
        card.addTextLabel = label;
        // Glue above and below centers the plus and label vertically, with a 6-pixel gap between
        // them.
        center.add(Box.createVerticalGlue());
        center.add(plus);
        center.add(Box.createVerticalStrut(6));
        center.add(label);
        center.add(Box.createVerticalGlue());
        card.add(center, BorderLayout.CENTER);
        return card;
    }

    private void initLayout() {
        // The card is non-opaque so that only the rounded shape from paintComponent is filled and
        // the corners show the parent.
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        setBorder(BorderFactory.createEmptyBorder(14, 12, 14, 12));
        setOpaque(false);

        // A null item or a system message gets only its text in the secondary color: no icon, meta
        // line or badges.
        if (item == null || item.isSystemMessage()) {
            JLabel msg = new JLabel(item != null ? item.getName() : "");
            msg.setFont(cardFont(Font.PLAIN));
            msg.setForeground(DesignTokens.TEXT_SECONDARY);
            add(msg);
            return;
        }

        // The 36-pixel tile sits in a zero-gap left FlowLayout whose alignmentX is LEFT, like
        // every other row, so BoxLayout lines up all left edges.
        JPanel iconWrap = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        iconWrap.setOpaque(false);
        iconWrap.setAlignmentX(LEFT_ALIGNMENT);
        iconWrap.add(createIconPanel());
        add(iconWrap);

        add(Box.createVerticalStrut(8));

        JLabel nameLabel = new JLabel(item.getName());
        nameLabel.setFont(cardFont(Font.BOLD));
        nameLabel.setForeground(DesignTokens.TEXT_PRIMARY);
        nameLabel.setAlignmentX(LEFT_ALIGNMENT);
        add(nameLabel);

        // The constructor turns a null meta into "", so in practice the blank check decides; the
        // meta line and its 4-pixel gap are added together.
        if (item.getMeta() != null && !item.getMeta().isBlank()) {
            add(Box.createVerticalStrut(4));
            JLabel metaLabel = new JLabel(item.getMeta());
            metaLabel.setFont(cardFont(Font.PLAIN));
            metaLabel.setForeground(DesignTokens.TEXT_DISABLED);
            metaLabel.setAlignmentX(LEFT_ALIGNMENT);
            add(metaLabel);
        }

        // buildBadges returns null when there is nothing to show, and then the 6-pixel gap is
        // skipped as well, leaving no trailing space.
        JPanel badges = buildBadges();
        if (badges != null) {
            add(Box.createVerticalStrut(6));
            badges.setAlignmentX(LEFT_ALIGNMENT);
            add(badges);
        }
    }

    /**
     * Builds a 36x36 rounded tile. GridBagLayout centers the 18-pixel icon label inside it.
     */
    private JPanel createIconPanel() {
        JPanel p = new JPanel() {
            @Override
            protected void paintComponent(Graphics g) {
                // Painting happens on a copy of the Graphics, so antialiasing and color do not
                // leak into super.paintComponent, which then draws the label over the fill.
                Graphics2D g2 = (Graphics2D) g.create();
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                g2.setColor(selected ? SELECTION_ICON_BG : ICON_BG);
                g2.fill(new RoundRectangle2D.Float(0, 0, getWidth(), getHeight(), 8, 8));
                g2.dispose();
                super.paintComponent(g);
            }
        };
        p.setOpaque(false);
        p.setPreferredSize(new Dimension(36, 36));
        p.setMinimumSize(new Dimension(36, 36));
        p.setMaximumSize(new Dimension(36, 36));
        p.setLayout(new GridBagLayout());
        // iconLabel has to be assigned before applyCardIcon runs, because that method does nothing
        // while it is null.
        iconLabel = new JLabel();
        applyCardIcon();
        p.add(iconLabel);
        return p;
    }

    /**
     * Tries a tinted SVG first, then an untinted one. With no resource, or if both loads fail, the
     * icon is cleared and the tile stays empty.
     */
    private void applyCardIcon() {
        if (iconLabel == null || item == null) {
            return;
        }
        String resource = item.getIconResource();
        // PRIMARY when selected, the secondary text color otherwise.
        Color tint = selected ? PRIMARY : DesignTokens.TEXT_SECONDARY;
        ImageIcon icon = null;
        if (resource != null && !resource.isBlank()) {
            icon = SvgLoader.loadSvgIconTinted(resource, ICON_PX, ICON_PX, tint);
            if (icon == null) {
                icon = SvgLoader.loadSvgIconSingle(resource, ICON_PX, ICON_PX);
            }
        }
        iconLabel.setIcon(icon);
        iconLabel.setForeground(tint);
    }

    /** Optionaler Zusatz-Badge (blau bei INFO, sonst grau) links; Status (grün bei „aktiv“) rechts. */
    private JPanel buildBadges() {
        // hasZusatzBadge already returns false for system messages, so only non-message items can
        // show the extra badge.
        boolean hasStatus = item.getStatusText() != null && !item.getStatusText().isBlank();
        boolean hasZusatz = item.hasZusatzBadge();
        if (!hasStatus && !hasZusatz) {
            return null;
        }

        // With a 4-pixel gap and the extra badge added first, the extra badge sits on the left and
        // the status on the right.
        JPanel row = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 0));
        row.setOpaque(false);

        if (hasZusatz) {
            // Only INFO turns blue; NEUTRAL, which is the constructor's default for a null
            // semantic, and any other value stay gray.
            row.add(createBadgeLabel(item.getZusatzBadgeText(),
                    item.getZusatzBadgeSemantic() == StatusBadgeTableValue.Semantic.INFO ? BADGE_BLUE_BG : BADGE_GRAY_BG,
                    item.getZusatzBadgeSemantic() == StatusBadgeTableValue.Semantic.INFO ? BADGE_BLUE_FG : BADGE_GRAY_FG));
        }

        if (hasStatus) {
            // getStatusSemantic yields SUCCESS only for the status text "aktiv", so that is the
            // only way to get a green badge.
            Color bg = item.getStatusSemantic() == StatusBadgeTableValue.Semantic.SUCCESS
                    ? BADGE_GREEN_BG : BADGE_GRAY_BG;
            Color fg = item.getStatusSemantic() == StatusBadgeTableValue.Semantic.SUCCESS
                    ? BADGE_GREEN_FG : BADGE_GRAY_FG;
            row.add(createBadgeLabel(item.getStatusText(), bg, fg));
        }

        return row;
    }

    /**
     * Builds a pill: a rounded rectangle with radius 10 is filled behind bold text padded 2 by 7
     * pixels. The label is non-opaque, so only the pill fill shows.
     */
    private static JLabel createBadgeLabel(String text, Color bg, Color fg) {
        JLabel badge = new JLabel(text) {
            @Override
            protected void paintComponent(Graphics g) {
                Graphics2D g2 = (Graphics2D) g.create();
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                g2.setColor(bg);
                g2.fill(new RoundRectangle2D.Float(0, 0, getWidth(), getHeight(), 10, 10));
                g2.dispose();
                super.paintComponent(g);
            }
        };
        badge.setFont(cardFont(Font.BOLD));
        badge.setForeground(fg);
        badge.setBorder(BorderFactory.createEmptyBorder(2, 7, 2, 7));
        badge.setOpaque(false);
        return badge;
    }

    public VerwaltungCardItem getItem() {
        return item;
    }

    public boolean isAddCard() {
        return addCard;
    }

    /**
     * On the add card, this recolors the labels; on other cards, it reloads the icon with the
     * matching tint. The final repaint redraws the border from the new flag.
     */
    public void setSelected(boolean selected) {
        this.selected = selected;
        if (addCard) {
            Color fg = selected ? PRIMARY : DesignTokens.TEXT_DISABLED;
            // Only the "+" text fallback is recolored; an SVG plus keeps its own colors.
            if (addPlusLabel != null && addPlusLabel.getIcon() == null) {
                addPlusLabel.setForeground(fg);
            }
            if (addTextLabel != null) {
                addTextLabel.setForeground(fg);
            }
            if (selected) {
                setBackground(SELECTION_ICON_BG);
            } else {
                setBackground(new Color(0, 0, 0, 0));
            }
        } else {
            // Message cards reach this branch too, but they have no icon label, so applyCardIcon
            // returns at once.
            applyCardIcon();
        }
        repaint();
    }

    @Override
    protected void paintComponent(Graphics g) {
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        int w = getWidth();
        int h = getHeight();

        if (addCard) {
            // An unselected add card is filled with the parent's background, so only its dashed
            // outline stands out.
            g2.setColor(selected ? SELECTION_ICON_BG : getParent().getBackground());
            g2.fill(new RoundRectangle2D.Float(0.5f, 0.5f, w - 1f, h - 1f, 8, 8));
            g2.setColor(selected ? PRIMARY : DesignTokens.COLOR_BORDER);
            // Dash pattern: 6 pixels drawn, 4 pixels skipped.
            float[] dash = {6f, 4f};
            g2.setStroke(new BasicStroke(1f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10f, dash, 0f));
            g2.draw(new RoundRectangle2D.Float(0.5f, 0.5f, w - 1f, h - 1f, 8, 8));
        } else {
            g2.setColor(DesignTokens.BG_SURFACE);
            g2.fill(new RoundRectangle2D.Float(0.5f, 0.5f, w - 1f, h - 1f, 8, 8));
            g2.setColor(selected ? PRIMARY : DesignTokens.COLOR_BORDER);
            g2.setStroke(new BasicStroke(1f));
            g2.draw(new RoundRectangle2D.Float(0.5f, 0.5f, w - 1f, h - 1f, 8, 8));
            if (selected) {
                g2.setColor(SELECTION_RING);
                g2.setStroke(new BasicStroke(2f));
                // A 2-pixel stroke centered 1 pixel in overlaps the 1-pixel border, thickening it
                // with a translucent halo.
                g2.draw(new RoundRectangle2D.Float(1f, 1f, w - 2f, h - 2f, 8, 8));
            }
        }
        g2.dispose();
        super.paintComponent(g);
    }

    @Override
    public Dimension getPreferredSize() {
        return cardSize();
    }

    @Override
    public Dimension getMinimumSize() {
        return cardSize();
    }

    @Override
    public Dimension getMaximumSize() {
        return cardSize();
    }
}
