/*
 * Turns user-entered phone numbers into a compact +CC form and a spaced display form, and wires
 * Swing text fields so that typing is filtered and reformatted. formatPhoneNumber normalizes, and
 * formatPhoneNumberForDisplay normalizes first and then inserts spaces for Swiss, German and
 * Austrian numbers. Two DocumentFilter classes drop unwanted characters at once and schedule the
 * full rewrite with invokeLater, so it runs after the current document mutation has finished. The
 * national-subscriber path keeps only digits and lays them out in blocks chosen from a country
 * combo box, reformatting again whenever the combo fires an action.
 */
package util;

import javax.swing.JComboBox;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;
import javax.swing.text.JTextComponent;

/**
 * Stateless helper: every method is static, and the two nested filters hold only the field and
 * combo they were built for.
 */
public class PhoneNumberFormatter {
    
    /** Fallback-Ländercode (Schweiz) */
    private static final String DEFAULT_COUNTRY_CODE = "+41";

    private static final String COUNTRY_CODE_DE = "+49";

    private static final String COUNTRY_CODE_AT = "+43";

    /**
     * Normalisiert eine Telefonnummer ins internationale Format (ohne Leerzeichen)
     * 
     * @param phoneNumber Die Telefonnummer (kann mit/ohne Ländercode sein)
     * @return Normalisierte Telefonnummer, z. B. +41XXXXXXXXX
     */
    public static String formatPhoneNumber(String phoneNumber) {
        // Null or blank input yields an empty string, so callers get a non-null value here.
        if (phoneNumber == null || phoneNumber.trim().isEmpty()) {
            return "";
        }
        
        // Leerzeichen, Bindestriche und Klammern entfernen
        String cleaned = phoneNumber.trim().replaceAll("[\\s\\-\\(\\)]", "");
        
        // Wenn bereits mit '+' beginnt, ist es schon im richtigen Format
        if (cleaned.startsWith("+")) {
            // The rest after the + is not checked; letters or further + signs pass through
            // unchanged.
            return cleaned;
        }
        
        // 0049 → +49 (Deutschland), 0043 → +43 (AT), 0041 → +41
        if (cleaned.startsWith("0049")) {
            // Only the four-character 00 prefix is replaced, e.g. "00493012345" becomes
            // "+493012345".
            cleaned = COUNTRY_CODE_DE + cleaned.substring(4);
            return cleaned;
        }
        if (cleaned.startsWith("0043")) {
            cleaned = COUNTRY_CODE_AT + cleaned.substring(4);
            return cleaned;
        }
        if (cleaned.startsWith("0041")) {
            cleaned = DEFAULT_COUNTRY_CODE + cleaned.substring(4);
            return cleaned;
        }
        
        // Wenn mit '0' beginnt (lokales Format), '0' entfernen und Default-Ländercode hinzufügen
        if (cleaned.startsWith("0") && !cleaned.startsWith("00")) {
            // E.g. "(079) 123-45 67" is first reduced to "0791234567" and then becomes
            // "+41791234567"; any 00 prefix other than 0049, 0043 or 0041 skips this rule.
            cleaned = DEFAULT_COUNTRY_CODE + cleaned.substring(1);
            return cleaned;
        }
        
        // Nummern ohne führende 0 mit mindestens 7 Ziffern als Schweizer Nummer behandeln
        if (!cleaned.startsWith("+") && !cleaned.startsWith("00") && cleaned.matches("^[0-9]{7,}$")) {
            // E.g. "7912345" (seven digits) becomes "+417912345"; six or fewer digits, or any
            // non-digit character, fall through.
            cleaned = DEFAULT_COUNTRY_CODE + cleaned;
            return cleaned;
        }
        
        // Remaining inputs such as "00331234" or "12345" come back only stripped of separators.
        return cleaned;
    }
    
    /**
     * Formatiert eine Telefonnummer für die Anzeige (mit Leerzeichen nach Ländercode)
     * 
     * @param phoneNumber Die Telefonnummer
     * @return Formatierte Telefonnummer mit Leerzeichen, z. B. +41 XX XXX XX XX
     */
    public static String formatPhoneNumberForDisplay(String phoneNumber) {
        if (phoneNumber == null || phoneNumber.trim().isEmpty()) {
            return "";
        }
        
        // Erst normalisieren (ohne Leerzeichen)
        String normalized = formatPhoneNumber(phoneNumber);
        
        // Entferne vorhandene Leerzeichen für die Formatierung
        String cleaned = normalized.replaceAll("[\\s\\-]", "");
        
        // Fall 1: Schweiz +41
        if (cleaned.startsWith("+41") && cleaned.length() > 3) {
            // Digits after +41; only lengths 8 and 9 get the 2-3-2-rest layout, other lengths fall
            // through to the generic + case below.
            String number = cleaned.substring(3);
            
            // 9 Ziffern
            if (number.length() == 9) {
                // E.g. "+41791234567" gives "+41 79 123 45 67".
                return DEFAULT_COUNTRY_CODE + " " + number.substring(0, 2) + " " +
                       number.substring(2, 5) + " " +
                       number.substring(5, 7) + " " +
                       number.substring(7);
            }
            
            // 8 Ziffern
            if (number.length() == 8) {
                // E.g. "+4179123456" gives "+41 79 123 45 6", with a one-digit last block.
                return DEFAULT_COUNTRY_CODE + " " + number.substring(0, 2) + " " +
                       number.substring(2, 5) + " " +
                       number.substring(5, 7) + " " +
                       number.substring(7);
            }
        }
        
        // Fall 2: Deutschland +49
        if (cleaned.startsWith("+49") && cleaned.length() > 3) {
            // German subscriber part; outside 10 to 11 digits the number falls through to the
            // generic + case.
            String number = cleaned.substring(3);
            
            // Format: +49 XXX XXXX XXXX bzw. +49 XXX XXXX XXX
            if (number.length() >= 10 && number.length() <= 11) {
                if (number.length() == 11) {
                    // E.g. 11 digits "30123456789" give "+49 301 2345 6789"; the 10-digit branch
                    // uses the same cuts, leaving three digits in the last block.
                    return COUNTRY_CODE_DE + " " + number.substring(0, 3) + " " + 
                           number.substring(3, 7) + " " + number.substring(7);
                } else {
                    return COUNTRY_CODE_DE + " " + number.substring(0, 3) + " " + 
                           number.substring(3, 7) + " " + number.substring(7);
                }
            }
        }
        
        // Fall 3: Österreich +43
        if (cleaned.startsWith("+43") && cleaned.length() > 3) {
            // Austrian numbers of 9 to 11 digits are cut after the first digit and after the
            // fourth.
            String number = cleaned.substring(3);
            
            // Einfache Formatierung für österreichische Nummern
            if (number.length() >= 9 && number.length() <= 11) {
                if (number.length() == 10) {
                    // E.g. "6641234567" gives "+43 6 641 234567".
                    return COUNTRY_CODE_AT + " " + number.substring(0, 1) + " " + 
                           number.substring(1, 4) + " " + number.substring(4);
                } else if (number.length() == 11) {
                    // Eleven digits add a fourth block: "66412345678" gives "+43 6 641 2345 678".
                    return COUNTRY_CODE_AT + " " + number.substring(0, 1) + " " + 
                           number.substring(1, 4) + " " + number.substring(4, 8) + " " + 
                           number.substring(8);
                } else {
                    return COUNTRY_CODE_AT + " " + number.substring(0, 1) + " " + 
                           number.substring(1, 4) + " " + number.substring(4);
                }
            }
        }
        
        // Fall 4: Andere internationale Nummern: Leerzeichen nach den ersten drei Zeichen
        if (cleaned.startsWith("+") && cleaned.length() > 4) {
            // The cut is always after three characters: "+33123456789" gives "+33 123456789", and
            // a +41 number of another length such as "+4112345" gives "+41 12345".
            return cleaned.substring(0, 3) + " " + cleaned.substring(3);
        }
        
        // Fallback: Gib normalisierte Version zurück
        return normalized;
    }
    
    /**
     * Erstellt einen DocumentFilter für automatische Formatierung
     * 
     * @return DocumentFilter für automatische Formatierung
     */
    public static DocumentFilter createPhoneNumberFilter() {
        // Each call returns a new instance; the filter holds no state of its own.
        return new PhoneNumberDocumentFilter();
    }

    /**
     * Richtet ein Telefonnummer-Feld ein: Tooltip, Formatierungsfilter (nur bei JTextField) und virtuelle Tastatur.
     */
    public static void setupPhoneNumberField(JTextComponent textField) {
        if (textField == null) {
            return;
        }
        textField.setToolTipText("Format: +41 XX XXX XX XX. Vorwahl wird automatisch erkannt.");
        // Only a JTextField gets the filter, other components get just the tooltip; the document
        // must be an AbstractDocument or the cast throws ClassCastException.
        if (textField instanceof JTextField) {
            AbstractDocument doc = (AbstractDocument) textField.getDocument();
            doc.setDocumentFilter(createPhoneNumberFilter());
        }
        // Runs for every non-null component, whether or not a filter was installed.
        VirtualKeyboardFieldSupport.attachPhone(textField);
    }

    /**
     * Feld für den nationalen Teilnehmeranteil (nur Ziffern); Anzeige mit Leerzeichen-Blöcken je nach gewähltem Land.
     */
    public static void setupNationalSubscriberField(JTextField textField, JComboBox<String> countryCodeCombo) {
        if (textField == null) {
            return;
        }
        AbstractDocument doc = (AbstractDocument) textField.getDocument();
        // Replaces any filter already on the document; the filter reads the combo on each reformat
        // to pick the country layout.
        doc.setDocumentFilter(new NationalSubscriberDocumentFilter(textField, countryCodeCombo));
        if (countryCodeCombo != null) {
            // Each combo action reformats the digits already entered for the newly selected
            // country; with a null combo the fallback selection text "CH (+41)" is used.
            countryCodeCombo.addActionListener(e -> reformatNationalSubscriberField(textField, countryCodeCombo));
        }
        VirtualKeyboardFieldSupport.attachNumeric(textField);
    }

    private static void reformatNationalSubscriberField(JTextField textField, JComboBox<String> countryCodeCombo) {
        if (textField == null) {
            return;
        }
        // Deferred so the selection change is complete before the field is rebuilt;
        // refreshFormatting then defers the actual rewrite once more.
        SwingUtilities.invokeLater(() -> {
            try {
                AbstractDocument doc = (AbstractDocument) textField.getDocument();
                DocumentFilter f = doc.getDocumentFilter();
                // Does nothing if another filter has since replaced the national one; any
                // exception in this step is caught and dropped.
                if (!(f instanceof NationalSubscriberDocumentFilter))
                    return;
                ((NationalSubscriberDocumentFilter) f).refreshFormatting();
            } catch (Exception ignored) {
            }
        });
    }

    /**
     * Formatiert {@code digitsOnly} für die Anzeige (CH/DE/AT, variable Blöcke).
     */
    public static String formatNationalSubscriberForDisplay(String countryComboSelection, String digitsOnly) {
        // Works on digits only and drops leading zeros while keeping at least one digit, so
        // "0791234567" and "791234567" display alike and "000" becomes "0".
        if (digitsOnly == null || digitsOnly.isEmpty()) {
            return "";
        }
        String d = digitsOnly.replaceAll("\\D", "");
        while (d.startsWith("0") && d.length() > 1) {
            d = d.substring(1);
        }
        if (d.isEmpty()) {
            return "";
        }
        // Only +49 and +43 select their own layouts; any other result, including an unrecognised
        // selection, gets the Swiss grouping.
        String code = CommonUtils.extractCountryCode(countryComboSelection);
        if ("+49".equals(code)) {
            return formatDeNationalDisplay(d);
        }
        if ("+43".equals(code)) {
            return formatAtNationalDisplay(d);
        }
        return formatChNationalDisplay(d);
    }

    /** CH: 2+3+2+2, danach 2er-Gruppen. */
    private static String formatChNationalDisplay(String d) {
        // E.g. "791234567" gives "79 123 45 67", and eleven digits "79123456789" give "79 123 45
        // 67 89".
        int n = d.length();
        if (n <= 2) {
            return d;
        }
        if (n <= 5) {
            return d.substring(0, 2) + " " + d.substring(2);
        }
        if (n <= 7) {
            return d.substring(0, 2) + " " + d.substring(2, 5) + " " + d.substring(5);
        }
        if (n <= 9) {
            return d.substring(0, 2) + " " + d.substring(2, 5) + " " + d.substring(5, 7) + " " + d.substring(7);
        }
        String head = d.substring(0, 2) + " " + d.substring(2, 5) + " " + d.substring(5, 7) + " " + d.substring(7, 9);
        StringBuilder rest = new StringBuilder();
        for (int i = 9; i < n; i += 2) {
            // Math.min keeps the end index inside the string, so an odd count leaves a single last
            // digit.
            rest.append(' ').append(d, i, Math.min(i + 2, n));
        }
        return head + rest;
    }

    private static String formatDeNationalDisplay(String d) {
        // German layout 3-3-4 and then pairs: "3012345678" gives "301 234 5678", and
        // "301234567890" gives "301 234 5678 90".
        int n = d.length();
        if (n <= 3) {
            return d;
        }
        if (n <= 6) {
            return d.substring(0, 3) + " " + d.substring(3);
        }
        if (n <= 10) {
            return d.substring(0, 3) + " " + d.substring(3, 6) + " " + d.substring(6);
        }
        StringBuilder sb = new StringBuilder();
        sb.append(d, 0, 3).append(' ').append(d, 3, 6).append(' ').append(d, 6, 10);
        for (int i = 10; i < n; i += 2) {
            sb.append(' ').append(d, i, Math.min(i + 2, n));
        }
        return sb.toString();
    }

    private static String formatAtNationalDisplay(String d) {
        // Austrian layout 3-4-4 and then the remainder as one block: "66412345678" gives "664 1234
        // 5678", and "6641234567890" gives "664 1234 5678 90".
        int n = d.length();
        if (n <= 3) {
            return d;
        }
        if (n <= 7) {
            return d.substring(0, 3) + " " + d.substring(3);
        }
        if (n <= 11) {
            return d.substring(0, 3) + " " + d.substring(3, 7) + " " + d.substring(7);
        }
        return d.substring(0, 3) + " " + d.substring(3, 7) + " " + d.substring(7, 11) + " " + d.substring(11);
    }

    /** Nur nationale Ziffern; die Formatierung erfolgt verzögert über {@code invokeLater} mit vorübergehend entferntem Filter. */
    private static final class NationalSubscriberDocumentFilter extends DocumentFilter {
        /**
         * The document is fetched from this field anew on each deferred reformat rather than
         * stored.
         */
        private final JTextField field;
        /**
         * May be null; the reformat then uses the selection text "CH (+41)".
         */
        private final JComboBox<String> countryCodeCombo;

        NationalSubscriberDocumentFilter(JTextField field, JComboBox<String> countryCodeCombo) {
            this.field = field;
            this.countryCodeCombo = countryCodeCombo;
        }

        /**
         * Used for combo changes; it schedules the same rewrite that every edit schedules.
         */
        void refreshFormatting() {
            applyFormatDeferred();
        }

        @Override
        public void insertString(FilterBypass fb, int offset, String string, AttributeSet attr)
                throws BadLocationException {
            if (string == null)
                return;
            // Pasted text such as "079 123" is inserted as "079123"; input without any digit is
            // dropped.
            String filtered = string.replaceAll("[^0-9]", "");
            if (filtered.isEmpty())
                return;
            super.insertString(fb, offset, filtered, attr);
            // The block spaces are not applied here: the rewrite runs later on the event thread,
            // once this mutation is complete.
            applyFormatDeferred();
        }

        @Override
        public void replace(FilterBypass fb, int offset, int length, String text, AttributeSet attrs)
                throws BadLocationException {
            // A null text is passed through unfiltered and without a reformat.
            if (text == null) {
                super.replace(fb, offset, length, text, attrs);
                return;
            }
            String filtered = text.replaceAll("[^0-9]", "");
            // A non-digit keystroke over an empty selection changes nothing; over a selection it
            // still deletes the selected range.
            if (filtered.isEmpty() && length == 0)
                return;
            super.replace(fb, offset, length, filtered, attrs);
            applyFormatDeferred();
        }

        @Override
        public void remove(FilterBypass fb, int offset, int length) throws BadLocationException {
            super.remove(fb, offset, length);
            // Deletions reformat as well, so the block spaces move to match the new length.
            applyFormatDeferred();
        }

        private void applyFormatDeferred() {
            // One task is queued per edit, and each re-reads the full text, so a later task sees
            // the latest state.
            SwingUtilities.invokeLater(() -> {
                AbstractDocument doc = (AbstractDocument) field.getDocument();
                DocumentFilter restore = doc.getDocumentFilter();
                try {
                    // Spaces from an earlier reformat are discarded here, so the layout is rebuilt
                    // from the digits each time.
                    String current = doc.getText(0, doc.getLength());
                    String digits = current.replaceAll("\\D", "");
                    // A typed leading 0 therefore disappears on the next reformat.
                    while (digits.startsWith("0") && digits.length() > 1) {
                        digits = digits.substring(1);
                    }
                    String comboSel = countryCodeCombo != null && countryCodeCombo.getSelectedItem() != null
                            ? countryCodeCombo.getSelectedItem().toString()
                            : "CH (+41)";
                    String formatted = formatNationalSubscriberForDisplay(comboSel, digits);
                    // Skipping equal text keeps an already formatted field from being rewritten
                    // and its caret from moving.
                    if (!formatted.equals(current)) {
                        // Detaching the filter keeps the inserted spaces from being stripped again
                        // and queues no further reformat; it is put back right after.
                        doc.setDocumentFilter(null);
                        doc.replace(0, doc.getLength(), formatted, null);
                        doc.setDocumentFilter(restore);
                        // The caret keeps its old offset, only clamped to the new length, e.g. to
                        // 12 for "79 123 45 67".
                        field.setCaretPosition(Math.min(field.getCaretPosition(), formatted.length()));
                    }
                } catch (BadLocationException e) {
                    // If reading or replacing fails, the saved filter is put back so the field
                    // keeps filtering.
                    doc.setDocumentFilter(restore);
                }
            });
        }
    }
    
    /**
     * DocumentFilter für automatische Telefonnummer-Formatierung.
     */
    private static class PhoneNumberDocumentFilter extends DocumentFilter {
        
        @Override
        public void insertString(FilterBypass fb, int offset, String string, AttributeSet attr)
                throws BadLocationException {
            if (string == null) {
                return;
            }
            
            // Erlaube nur Zahlen, +, Leerzeichen, Bindestriche
            String filtered = string.replaceAll("[^0-9+\\s\\-]", "");
            
            // Input reduced to nothing by the character filter is dropped and schedules no
            // reformat.
            if (!filtered.isEmpty()) {
                super.insertString(fb, offset, filtered, attr);
                
                // Nach dem Einfügen asynchron formatieren
                formatAfterInsert(fb);
            }
        }
        
        @Override
        public void replace(FilterBypass fb, int offset, int length, String text, AttributeSet attrs)
                throws BadLocationException {
            // A null text leaves the document unchanged, including any selected range.
            if (text == null) {
                return;
            }
            
            // Erlaube nur Zahlen, +, Leerzeichen, Bindestriche
            String filtered = text.replaceAll("[^0-9+\\s\\-]", "");
            
            // Replacing a selection with only disallowed characters still deletes the selection
            // and reformats.
            if (!filtered.isEmpty() || length > 0) {
                super.replace(fb, offset, length, filtered, attrs);
                formatAfterInsert(fb);
            }
        }
        
        @Override
        public void remove(FilterBypass fb, int offset, int length) throws BadLocationException {
            super.remove(fb, offset, length);
            // Deletions also reformat the remaining text.
            formatAfterInsert(fb);
        }
        
        /**
         * Formatiert den Text nach dem Einfügen.
         */
        private void formatAfterInsert(FilterBypass fb) throws BadLocationException {
            // The later task reuses the bypass from this edit and reads the whole document, not
            // just the edited part.
            SwingUtilities.invokeLater(() -> {
                try {
                    String currentText = fb.getDocument().getText(0, fb.getDocument().getLength());
                    if (currentText.isEmpty()) {
                        return;
                    }
                    
                    // Normalisiere die Nummer (ohne Leerzeichen/Bindestriche)
                    String cleaned = currentText.replaceAll("[\\s\\-]", "");
                    // Text made only of spaces or hyphens is left as typed.
                    if (cleaned.isEmpty()) {
                        return;
                    }
                    
                    // Ohne '+' am Anfang: Ländercode ergänzen
                    if (!cleaned.startsWith("+")) {
                        // 00-Vorwahlen in +-Form umwandeln
                        if (cleaned.startsWith("0049")) {
                            // E.g. "004930123" becomes "+4930123" before the display formatting.
                            cleaned = COUNTRY_CODE_DE + cleaned.substring(4);
                        } else if (cleaned.startsWith("0043")) {
                            cleaned = COUNTRY_CODE_AT + cleaned.substring(4);
                        } else if (cleaned.startsWith("0041")) {
                            cleaned = DEFAULT_COUNTRY_CODE + cleaned.substring(4);
                        } else {
                            // Andere internationale Nummern: warte bis genug Ziffern da sind
                            if ((cleaned.startsWith("00") && cleaned.length() < 4) || "0".equals(cleaned)) {
                                // A lone "0", "00" and three-character 00 prefixes stay as typed
                                // until more characters show whether they mean DE, AT or CH.
                                return;
                            }
                            // A "0" followed by a digit other than "0" turns into "+41". A '+'
                            // anywhere in the text keeps this local rule from applying.
                            if (cleaned.startsWith("0") && !cleaned.startsWith("00") && !cleaned.contains("+")) {
                                // Lokales Format: ersetze durch Default-Ländercode
                                cleaned = DEFAULT_COUNTRY_CODE + cleaned.substring(1);
                            } else if (!cleaned.startsWith("+") && !cleaned.startsWith("00") && !cleaned.isEmpty() && cleaned.matches("^[0-9]{7,}$")) {
                                // Mindestens 7 Ziffern: als +41 behandeln
                                cleaned = DEFAULT_COUNTRY_CODE + cleaned;
                            }
                        }
                    }
                    
                    // Formatiere für Anzeige (mit Leerzeichen)
                    String formatted = formatPhoneNumberForDisplay(cleaned);
                    
                    // fb.replace goes through the bypass, so this rewrite does not enter the
                    // filter again; e.g. typed "079" is shown as "+41 79", and "0033 1" is
                    // rewritten to "00331".
                    if (!formatted.equals(currentText)) {
                        // Ersetze den gesamten Text
                        fb.replace(0, fb.getDocument().getLength(), formatted, null);
                    }
                } catch (BadLocationException e) {
                    // ignorieren
                }
            });
        }
    }
}
