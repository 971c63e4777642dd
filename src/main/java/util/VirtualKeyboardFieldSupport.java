package util;

import gui.component.VirtualKeyboard;

import java.util.Locale;

import javax.swing.JComponent;
import javax.swing.text.JTextComponent;

/**
 * Textfelder für Windows-Touch-Tastatur markieren und Eingabemodus für den virtuellen Touchscreen lesen.
 *
 * <p>Der Modus wird als Client-Property gesetzt und zusätzlich über
 * {@code WindowsTouchKeyboardInputScope.attach(...)} an die Windows-Touch-Tastatur weitergegeben.
 * Ist keine Client-Property gesetzt, wird der Komponentenname als Hinweis ausgewertet.</p>
 */
public final class VirtualKeyboardFieldSupport {

    /** Client-Property: Layout des virtuellen Touchscreens. */
    public static final String PROP_INPUT_MODE = "cidaris.virtualKeyboard.inputMode";

    /**
     * Values stored under PROP_INPUT_MODE; resolveInputMode compares against them with equals.
     */
    public static final String MODE_NUMERIC = "numeric";
    public static final String MODE_PHONE = "phone";

    private VirtualKeyboardFieldSupport() {
    }

    /**
     * Markiert das Feld als numerisch ({@link #MODE_NUMERIC}) und bindet eine numerische Eingabemethode
     * (InputScope 28, {@code WindowsTouchKeyboardInputScope.attach}).
     */
    public static void attachNumeric(final JTextComponent field) {
        if (field == null) {
            return;
        }
        // The client property is set before the Windows input scope is attached, so
        // resolveInputMode sees the mode even if attach changes nothing.
        field.putClientProperty(PROP_INPUT_MODE, MODE_NUMERIC);
        WindowsTouchKeyboardInputScope.attach(field, 28); // IS_DIGITS
    }

    /**
     * Markiert das Feld als Telefonnummer ({@link #MODE_PHONE}) und bindet eine
     * Telefonnummer-Eingabemethode (InputScope 32, {@code WindowsTouchKeyboardInputScope.attach}).
     */
    public static void attachPhone(final JTextComponent field) {
        if (field == null) {
            return;
        }
        // The client property is set before the Windows input scope is attached, so
        // resolveInputMode sees the mode even if attach changes nothing.
        field.putClientProperty(PROP_INPUT_MODE, MODE_PHONE);
        WindowsTouchKeyboardInputScope.attach(field, 32); // IS_TELEPHONE_FULLTELEPHONENUMBER
    }

    /**
     * Liest den Tastaturmodus für eine Komponente (Standard: {@link VirtualKeyboard.InputMode#FULL}).
     * Vorrang hat {@link #PROP_INPUT_MODE}; fehlt die Property, wird der Komponentenname
     * (z. B. "tel", "plz") als Hinweis ausgewertet.
     */
    public static VirtualKeyboard.InputMode resolveInputMode(final JComponent component) {
        if (component == null) {
            return VirtualKeyboard.InputMode.FULL;
        }
        // The property takes priority over the name. Any other value falls through to the name
        // check.
        Object mode = component.getClientProperty(PROP_INPUT_MODE);
        if (MODE_PHONE.equals(mode)) {
            return VirtualKeyboard.InputMode.PHONE;
        }
        if (MODE_NUMERIC.equals(mode)) {
            return VirtualKeyboard.InputMode.NUMERIC;
        }
        String name = component.getName();
        if (name != null) {
            // Locale.ROOT keeps lowercasing independent of the default locale, so "TEL" matches
            // everywhere.
            String n = name.toLowerCase(Locale.ROOT);
            // Substring match: "txtTelefon" or "mobilNr" give PHONE. Phone is tested first, so a
            // name containing both "tel" and "plz" gives PHONE.
            if (n.contains("tel") || n.contains("phone") || n.contains("mobil")) {
                return VirtualKeyboard.InputMode.PHONE;
            }
            if (n.contains("plz") || n.contains("postfachnummer") || n.contains("hausnummer")) {
                return VirtualKeyboard.InputMode.NUMERIC;
            }
        }
        return VirtualKeyboard.InputMode.FULL;
    }
}
