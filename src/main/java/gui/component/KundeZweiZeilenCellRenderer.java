/*
 * Renders a customer table cell as a bold name line above a second, lighter location line, using
 * this one panel for every cell it is asked to draw. The two texts come from a
 * KundeZweiZeilenCellValue, or otherwise from splitting the value's text at its first comma.
 * Fonts, texts and colors are set again on each call, so nothing from the previously rendered cell
 * carries over.
 */
package gui.component;

import core.Config;

import gui.DesignTokens;

import java.awt.Component;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.UIManager;
import javax.swing.table.TableCellRenderer;

/**
 * Kunden-Spalte: Name (fett) + Ort (grau) untereinander.
 */
public final class KundeZweiZeilenCellRenderer extends JPanel implements TableCellRenderer {

    private final JLabel nameLabel = new JLabel();
    private final JLabel ortLabel = new JLabel();

    public KundeZweiZeilenCellRenderer() {
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        setOpaque(true);
        setBorder(BorderFactory.createEmptyBorder(4, 8, 4, 8));
        nameLabel.setAlignmentX(Component.LEFT_ALIGNMENT);
        ortLabel.setAlignmentX(Component.LEFT_ALIGNMENT);
        add(nameLabel);
        add(ortLabel);
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
        String name;
        String ort;
        if (value instanceof KundeZweiZeilenCellValue v) {
            name = v.getName();
            ort = v.getOrtZeile();
        } else {
            // Fallback split at the first comma only: "Meier, Berlin" gives name "Meier" and
            // location "Berlin", "A, B, C" gives "A" and "B, C", and text without a comma (or a
            // null value) leaves the location empty.
            String raw = value != null ? value.toString() : "";
            int komma = raw.indexOf(',');
            if (komma >= 0) {
                name = raw.substring(0, komma).trim();
                ort = raw.substring(komma + 1).trim();
            } else {
                name = raw;
                ort = "";
            }
        }

        // The base font is taken from the table, then the Table.font default, then the app font.
        // Both lines use the larger of the base and app sizes, e.g. table 11pt and app 13pt give
        // 13pt.
        Font tableFont = table != null ? table.getFont() : null;
        Font appFont = Config.getAppTextFont();
        Font base = tableFont != null ? tableFont
                : (UIManager.getFont("Table.font") != null ? UIManager.getFont("Table.font") : appFont);
        float stdSize = appFont != null ? Math.max(base.getSize2D(), appFont.getSize2D()) : base.getSize2D();
        nameLabel.setFont(base.deriveFont(Font.BOLD, stdSize));
        ortLabel.setFont(base.deriveFont(Font.PLAIN, stdSize));

        nameLabel.setText(name);
        // An empty or "N/A" location is shown as a single space, so the second line keeps its
        // height and all rows stay the same size.
        boolean hasOrt = ort != null && !ort.isEmpty() && !"N/A".equalsIgnoreCase(ort);
        ortLabel.setText(hasOrt ? ort : " ");
        ortLabel.setVisible(true);

        if (isSelected) {
            setBackground(table.getSelectionBackground());
            nameLabel.setForeground(table.getSelectionForeground());
            ortLabel.setForeground(table.getSelectionForeground());
        } else {
            setBackground(table.getBackground());
            nameLabel.setForeground(DesignTokens.TEXT_PRIMARY);
            // The placeholder line gets the disabled color; a real location gets the secondary
            // gray.
            ortLabel.setForeground(hasOrt ? DesignTokens.TEXT_SECONDARY : DesignTokens.TEXT_DISABLED);
        }
        return this;
    }
}
