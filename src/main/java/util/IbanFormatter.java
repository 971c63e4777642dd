/*
 * Keeps an IBAN text field in grouped, upper-case display form while the user types, and converts
 * between that form and the compact stored form. formatDisplay builds on normalize. The
 * DocumentFilter installed by installOn rewrites the whole document through formatDisplay on every
 * edit and then recomputes the caret. setText lifts whatever filter is installed so that text is
 * placed exactly as given.
 */
package util;

import javax.swing.JTextField;
import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;

/**
 * IBAN/QR-IBAN im Textfeld: Anzeige in 4er-Gruppen, Grossbuchstaben; gespeichert wird die kompakte Form.
 */
public final class IbanFormatter {

    private IbanFormatter() {
    }

    /** Kompakte Form ohne Leer- und Sonderzeichen, z. B. "CH9300762011623852957"; null ergibt "". */
    public static String normalize(String iban) {
        // Only ASCII letters and digits survive, so umlauts are dropped as well. For example,
        // "ch93 0076-2011" becomes "CH9300762011".
        return iban == null ? "" : iban.replaceAll("[^A-Za-z0-9]", "").toUpperCase();
    }

    /** Anzeigeform in 4er-Gruppen, z. B. "CH93 0076 2011 6238 5295 7". */
    public static String formatDisplay(String iban) {
        String c = normalize(iban);
        StringBuilder sb = new StringBuilder(c.length() + c.length() / 4);
        for (int i = 0; i < c.length(); i++) {
            // A space goes before every fourth character except the first, so nine characters give
            // "ABCD EFGH I" with no trailing space.
            if (i > 0 && i % 4 == 0) sb.append(' ');
            sb.append(c.charAt(i));
        }
        return sb.toString();
    }

    /** Formatiert das Feld live bei jeder Eingabe (ersetzt einen vorhandenen DocumentFilter). */
    public static void installOn(JTextField field) {
        if (field == null) return;
        ((AbstractDocument) field.getDocument()).setDocumentFilter(new IbanFilter(field));
    }

    /** Setzt den Text am Filter vorbei (formatiert wird er dabei nicht). */
    public static void setText(JTextField field, String text) {
        if (field == null) return;
        AbstractDocument doc = (AbstractDocument) field.getDocument();
        DocumentFilter filter = doc.getDocumentFilter();
        // The filter is restored in finally even if setText throws. Callers that want grouping
        // should pass formatDisplay output.
        doc.setDocumentFilter(null);
        try {
            field.setText(text);
        } finally {
            doc.setDocumentFilter(filter);
        }
    }

    /** Baut bei jeder Änderung den ganzen Text neu auf und setzt den Cursor hinter dasselbe Zeichen. */
    private static final class IbanFilter extends DocumentFilter {
        private final JTextField field;

        IbanFilter(JTextField field) {
            this.field = field;
        }

        @Override
        public void insertString(FilterBypass fb, int offset, String string, AttributeSet attr)
                throws BadLocationException {
            // Inserts and removals are routed into replace, so all edits share one formatting
            // path.
            replace(fb, offset, 0, string, attr);
        }

        @Override
        public void remove(FilterBypass fb, int offset, int length) throws BadLocationException {
            replace(fb, offset, length, "", null);
        }

        @Override
        public void replace(FilterBypass fb, int offset, int length, String text, AttributeSet attrs)
                throws BadLocationException {
            String current = fb.getDocument().getText(0, fb.getDocument().getLength());
            String ins = text == null ? "" : text;
            // This is the text up to the caret after the edit: the old text before the offset plus
            // the inserted text.
            String before = current.substring(0, offset) + ins;
            // Number of IBAN characters in front of the caret after the edit.
            int n = normalize(before).length();
            String formatted = formatDisplay(before + current.substring(offset + length));
            fb.replace(0, fb.getDocument().getLength(), formatted, attrs);
            // The n compact characters before the caret carry (n-1)/4 group spaces in front of
            // them. For example, n=5 gives 6, just after "ABCD E", and n=4 gives 4, before the
            // space.
            int caret = n == 0 ? 0 : n + (n - 1) / 4;
            field.setCaretPosition(Math.min(caret, formatted.length()));
        }
    }
}
