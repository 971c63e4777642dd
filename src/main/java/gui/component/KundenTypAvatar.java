/*
 * Paints a round chip whose fill color and centered SVG icon show whether a customer is a person
 * or an organisation. Icons are loaded lazily per pixel size and cached in static maps shared by
 * all instances, so any number of avatars of one size load each SVG once. Preferred and minimum
 * size are both a square of the diameter.
 */
package gui.component;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.util.HashMap;
import java.util.Map;

import javax.swing.ImageIcon;
import javax.swing.JComponent;

import model.Kunde;

import util.SvgLoader;

/**
 * Kundentyp-Avatar: runder Chip mit zentriertem Personen- bzw. Gebäude-Icon.
 */
public final class KundenTypAvatar extends JComponent {

    private static final Color BG_PERSON = new Color(0xE6, 0xF1, 0xFB);
    private static final Color BG_ORG = new Color(0xEA, 0xF3, 0xDE);

    private static final String SVG_USER = "/rsc/Icon/svg/user.svg";
    private static final String SVG_BUILDING = "/rsc/Icon/svg/building.svg";

    /**
     * Caches keyed by icon size in pixels; if the loader returns null, computeIfAbsent stores
     * nothing and the load is tried again on the next paint.
     */
    private static final Map<Integer, ImageIcon> ICON_PERSON = new HashMap<>();
    private static final Map<Integer, ImageIcon> ICON_ORG = new HashMap<>();

    private final boolean organisation;
    private final int diameter;
    private final int iconSize;

    public KundenTypAvatar(boolean organisation, int diameter, int iconSize) {
        this.organisation = organisation;
        this.diameter = diameter;
        this.iconSize = iconSize;
        setOpaque(false);
    }

    /**
     * Dereferences kunde, so it must not be null.
     */
    public static KundenTypAvatar forKunde(Kunde kunde, int diameter, int iconSize) {
        return new KundenTypAvatar(kunde.isIstOrganisation(), diameter, iconSize);
    }

    private static ImageIcon iconPerson(int size) {
        return ICON_PERSON.computeIfAbsent(size,
                s -> SvgLoader.loadSvgIcon(SVG_USER, s, s));
    }

    private static ImageIcon iconOrg(int size) {
        return ICON_ORG.computeIfAbsent(size,
                s -> SvgLoader.loadSvgIcon(SVG_BUILDING, s, s));
    }

    @Override
    protected void paintComponent(Graphics g) {
        // Paints on a copy of the graphics so the antialiasing hint and fill color do not leak to
        // the caller; the copy is disposed at the end.
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2.setColor(organisation ? BG_ORG : BG_PERSON);
        // The circle uses the diameter, not the component size, so if a layout makes the component
        // larger the chip stays at the top left.
        g2.fillOval(0, 0, diameter, diameter);

        ImageIcon icon = organisation ? iconOrg(iconSize) : iconPerson(iconSize);
        if (icon != null) {
            // Centers the icon in the circle: diameter 28 with a 16-pixel icon gives an offset of
            // 6 on each axis.
            int ix = (diameter - icon.getIconWidth()) / 2;
            int iy = (diameter - icon.getIconHeight()) / 2;
            icon.paintIcon(this, g2, ix, iy);
        }
        g2.dispose();
    }

    @Override
    public Dimension getPreferredSize() {
        return new Dimension(diameter, diameter);
    }

    @Override
    public Dimension getMinimumSize() {
        return getPreferredSize();
    }
}
