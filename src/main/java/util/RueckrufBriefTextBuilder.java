package util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Gemeinsame Textbausteine für Rückruf-Anschreiben.
 */
public final class RueckrufBriefTextBuilder {

    private RueckrufBriefTextBuilder() {
    }

    /**
     * Hauptabsätze des Rückruf-Briefs (Einleitung + optionale Grundbeschreibung + Rückgabe-Hinweis).
     * Die Anrede, Tabelle und der Grußtext werden je Layout separat gesetzt.
     *
     * @param chargeId     Chargennummer
     * @param grund        Rückrufgrund (optional, wird angefügt)
     * @param ursache      Rückrufursache (optional, wird angefügt)
     * @param begruendung  Freitext-Begründung (optional, wird angefügt)
     * @param eigenbetrieb Eigenbetrieb-Daten für den Rückgabe-Satz
     * @return Liste von Absätzen in Layout-agnostischer Reihenfolge
     */
    public static List<String> buildHauptabsaetze(String chargeId, String grund, String ursache,
                                                  String begruendung, Map<String, String> eigenbetrieb) {
        List<String> absaetze = new ArrayList<>();
        // Starts in lower case because it follows the salutation, which ends with a comma.
        absaetze.add("die Produkte der Charge " + chargeId
                + ", die Sie von uns erhalten haben, sind von einem Rückruf betroffen."
                + " Gemäss Lebensmittelgesetz (LMG) Art. 51 informieren wir Sie hiermit.");
        // The reason paragraph is skipped when empty, so no blank paragraph is drawn.
        String grundSatz = buildRueckrufgrundSatz(grund, ursache, begruendung);
        if (!grundSatz.isEmpty()) {
            absaetze.add(grundSatz);
        }
        absaetze.add(buildRueckgabeHinweis(eigenbetrieb));
        return absaetze;
    }

    /**
     * Satz zum Rückrufgrund inkl. optionaler Begründung.
     * Returns leeren String, wenn Ursache und Begründung fehlen (der Grund wird nur zusammen mit der Ursache ausgegeben).
     */
    public static String buildRueckrufgrundSatz(String grund, String ursache, String begruendung) {
        StringBuilder sb = new StringBuilder();
        // The reason is printed only in parentheses after the cause. A reason without a cause is
        // dropped. Cause "A" and reason "B" give "Grund des Rückrufs: A (B)."
        if (ursache != null && !ursache.isBlank()) {
            sb.append("Grund des Rückrufs: ").append(ursache.trim());
            if (grund != null && !grund.isBlank()) {
                sb.append(" (").append(grund.trim()).append(")");
            }
            sb.append(".");
        }
        if (begruendung != null && !begruendung.isBlank()) {
            if (sb.length() > 0) sb.append(' ');
            String b = begruendung.trim();
            sb.append(b);
            // A period is added unless the text already ends with . ! or ?, so "Bitte prüfen"
            // becomes "Bitte prüfen.".
            if (!b.endsWith(".") && !b.endsWith("!") && !b.endsWith("?")) {
                sb.append('.');
            }
        }
        return sb.toString();
    }

    /**
     * Text mit Rückgabe-Adresse + Kontaktdaten des Eigenbetriebs.
     * Nutzt ausschliesslich die Werte aus {@code eigenbetrieb}.
     */
    public static String buildRueckgabeHinweis(Map<String, String> eigenbetrieb) {
        // Without company data a generic sentence without address or contact details is returned.
        if (eigenbetrieb == null) {
            return "Bitte bringen Sie die betroffenen Produkte zu uns zurück oder kontaktieren Sie uns.";
        }
        String name = eigenbetrieb.getOrDefault("Name", "").trim();
        String strasse = eigenbetrieb.getOrDefault("Strasse", "").trim();
        String hausnr = eigenbetrieb.getOrDefault("Hausnummer", "").trim();
        String plz = eigenbetrieb.getOrDefault("PLZ", "").trim();
        String ort = eigenbetrieb.getOrDefault("Ort", "").trim();
        String tel = formatTelefon(eigenbetrieb);
        String email = eigenbetrieb.getOrDefault("Email", "").trim();

        StringBuilder adr = new StringBuilder();
        if (!name.isEmpty()) adr.append(name);
        // The house number is printed only together with a street.
        if (!strasse.isEmpty()) {
            if (adr.length() > 0) adr.append(", ");
            adr.append(strasse);
            if (!hausnr.isEmpty()) adr.append(' ').append(hausnr);
        }
        // Postcode and town are joined by a space when both are present. With name "N", postcode
        // "1234" and town "O" the result is "... zurück zu uns (N, 1234 O) oder kontaktieren Sie
        // uns."
        if (!plz.isEmpty() || !ort.isEmpty()) {
            if (adr.length() > 0) adr.append(", ");
            if (!plz.isEmpty()) adr.append(plz);
            if (!plz.isEmpty() && !ort.isEmpty()) adr.append(' ');
            if (!ort.isEmpty()) adr.append(ort);
        }

        StringBuilder sb = new StringBuilder("Bitte bringen Sie die betroffenen Produkte zurück");
        if (adr.length() > 0) sb.append(" zu uns (").append(adr).append(')');
        else sb.append(" zu uns");
        sb.append(" oder kontaktieren Sie uns");
        // Phone and e-mail are joined with "bzw." when both exist. Without either, the sentence
        // ends after "uns".
        if (!tel.isEmpty() && !email.isEmpty()) {
            sb.append(" unter ").append(tel).append(" bzw. ").append(email);
        } else if (!tel.isEmpty()) {
            sb.append(" unter ").append(tel);
        } else if (!email.isEmpty()) {
            sb.append(" unter ").append(email);
        }
        sb.append('.');
        return sb.toString();
    }

    /**
     * Two numbers are joined with " / ". With none, an empty string is returned, and the contact
     * part is then left out.
     */
    private static String formatTelefon(Map<String, String> eigenbetrieb) {
        String tel1 = eigenbetrieb.getOrDefault("Tel1", "").trim();
        String tel2 = eigenbetrieb.getOrDefault("Tel2", "").trim();
        if (!tel1.isEmpty() && !tel2.isEmpty()) return tel1 + " / " + tel2;
        if (!tel1.isEmpty()) return tel1;
        return tel2;
    }
}
