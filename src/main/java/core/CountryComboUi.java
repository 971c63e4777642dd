/*
 * Swing helpers that fill a country combo box with display names, map a selected item back to an
 * ISO code, and select the item that matches a stored code or name. All three resolve names
 * through Config.getCountryName and Config.getCountryCode. A code without a name is shown as the
 * raw code and read back as a two-letter value.
 */
package core;

import java.util.LinkedHashSet;
import java.util.Locale;

import javax.swing.JComboBox;

/**
 * Swing-Hilfen für Länder-ComboBoxen.
 */
public final class CountryComboUi {

    private CountryComboUi() {
    }

    public static void fillCountryComboBoxWithDisplayNames(JComboBox combo) {
        if (combo == null) {
            return;
        }

        combo.removeAllItems();
        combo.addItem("-- Land auswählen --");

        // The LinkedHashSet keeps insertion order and drops repeats, so CH is always first and is
        // not added a second time when the configured list also contains it.
        LinkedHashSet<String> codesOrdered = new LinkedHashSet<>();
        codesOrdered.add("CH");
        String csv = Config.getCountryCodesForDisplay();
        if (csv != null) {
            for (String p : csv.split(",")) {
                String c = p.trim().toUpperCase(Locale.ROOT);
                if (!c.isEmpty()) {
                    codesOrdered.add(c);
                }
            }
        }

        // Index 0 holds the placeholder, so the country entries start at index 1.
        for (String code : codesOrdered) {
            String display = Config.getCountryName(code);
            if (display == null || display.isEmpty()) {
                display = code;
            }
            combo.addItem(display);
        }
    }

    /**
     * ISO-Code aus ComboBox-Anzeigenamen; {@code null}, wenn Platzhalter oder nicht auflösbar.
     */
    public static String countryComboSelectionToIsoCode(Object selectedItem) {
        if (selectedItem == null) {
            return null;
        }
        String s = selectedItem.toString().trim();
        if (s.isEmpty() || s.startsWith("--")) {
            return null;
        }
        // A reverse name lookup comes first. A two-letter letter string left over is taken as a
        // code, which matches items that fill added as raw codes because no name was found.
        String code = Config.getCountryCode(s);
        if (code != null && !code.isEmpty()) {
            return code;
        }
        if (s.length() == 2 && s.chars().allMatch(Character::isLetter)) {
            return s.toUpperCase(Locale.ROOT);
        }
        return null;
    }

    public static void selectCountryInComboByStoredValue(JComboBox combo, String storedCodeOrName) {
        if (combo == null || storedCodeOrName == null || storedCodeOrName.trim().isEmpty()) {
            return;
        }
        String v = storedCodeOrName.trim();
        String display;
        // A two-letter value is always treated as a code, and anything else as a name. Either way
        // it is turned into the text the fill method would show.
        if (v.length() == 2 && v.chars().allMatch(Character::isLetter)) {
            String name = Config.getCountryName(v.toUpperCase(Locale.ROOT));
            display = (name != null && !name.isEmpty()) ? name : v;
        } else {
            String code = Config.getCountryCode(v);
            if (code != null && !code.isEmpty()) {
                String name = Config.getCountryName(code);
                display = (name != null && !name.isEmpty()) ? name : v;
            } else {
                display = v;
            }
        }
        // Selects the first item whose text equals the resolved display text exactly. If none
        // matches, the current selection stays unchanged.
        for (int i = 0; i < combo.getItemCount(); i++) {
            Object it = combo.getItemAt(i);
            if (it != null && display.equals(it.toString())) {
                combo.setSelectedIndex(i);
                return;
            }
        }
    }
}
