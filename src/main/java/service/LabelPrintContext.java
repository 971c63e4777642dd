/*
 * Holds immutable data for printing one label, either for an order (AUFTRAG) or for a production
 * batch (PRODUKTION). Instances come only from the two static factories, which fill a private
 * Builder whose build() throws IllegalStateException on missing IDs. The print date is taken from
 * the system clock when the object is built. A static helper formats the combined kind and
 * processing text for production labels.
 */
package service;

import java.time.LocalDate;

/**
 * Kontext für den Etiketten-Druck.
 * {@code auftragsId} (und bei Quelle PRODUKTION {@code produktionsId}) werden im Builder geprüft,
 * bevor das Objekt erzeugt wird.
 */
public class LabelPrintContext {

    public enum Quelle {
        AUFTRAG,
        PRODUKTION
    }

    private final Quelle quelle;
    private final String auftragsId;
    private final String kundenname;
    private final String produktname;
    private final String produktionsId;
    private final String chargenNummer;
    private final LocalDate produktionsDatum;
    private final LocalDate druckDatum;

    private LabelPrintContext(Builder builder) {
        this.quelle = builder.quelle;
        this.auftragsId = builder.auftragsId;
        this.kundenname = builder.kundenname;
        this.produktname = builder.produktname;
        this.produktionsId = builder.produktionsId;
        this.chargenNummer = builder.chargenNummer;
        this.produktionsDatum = builder.produktionsDatum;
        // The print date is set from LocalDate.now() at construction, not by the builder. Contexts
        // built on different days therefore carry different print dates even with identical input.
        this.druckDatum = LocalDate.now();
    }

    /**
     * Order labels leave the production ID, batch number and production date null.
     */
    public static LabelPrintContext fuerAuftrag(String auftragsId, String kundenname,
            String produktname) {
        return new Builder(Quelle.AUFTRAG)
                .auftragsId(auftragsId)
                .kundenname(kundenname)
                .produktname(produktname)
                .build();
    }

    public static LabelPrintContext fuerProduktion(String auftragsId, String kundenname,
            String produktname, String produktionsId, String chargenNummer,
            LocalDate produktionsDatum) {
        return new Builder(Quelle.PRODUKTION)
                .auftragsId(auftragsId)
                .kundenname(kundenname)
                .produktname(produktname)
                .produktionsId(produktionsId)
                .chargenNummer(chargenNummer)
                .produktionsDatum(produktionsDatum)
                .build();
    }

    /**
     * Etiketten-«Art, Verarbeitung»: verbindet Art und Verarbeitung mit „, “;
     * ist nur eines gesetzt, wird es allein geliefert; sind beide leer, ergibt sich '-'.
     */
    public static String artUndVerarbeitungFuerProduktionsetikett(String art, String verarbeitung) {
        // Null inputs are treated as empty, and both inputs are trimmed. Example: (" Apfel ",
        // null) gives "Apfel", and ("Apfel", "gepresst") gives "Apfel, gepresst".
        String a = art != null ? art.trim() : "";
        String v = verarbeitung != null ? verarbeitung.trim() : "";
        if (a.isEmpty() && v.isEmpty()) {
            return "-";
        }
        if (a.isEmpty()) {
            return v;
        }
        if (v.isEmpty()) {
            return a;
        }
        return a + ", " + v;
    }

    public Quelle getQuelle() {
        return quelle;
    }

    public boolean istProduktionsEtikett() {
        return quelle == Quelle.PRODUKTION;
    }

    public String getAuftragsId() {
        return auftragsId;
    }

    public String getKundenname() {
        return kundenname;
    }

    public String getProduktname() {
        return produktname;
    }

    public String getProduktionsId() {
        return produktionsId;
    }

    public String getChargenNummer() {
        return chargenNummer;
    }

    public LocalDate getProduktionsDatum() {
        return produktionsDatum;
    }

    /** Datum der Erstellung des Kontexts (heute). */
    public LocalDate getDruckDatum() {
        return druckDatum;
    }

    /**
     * The Builder is private and reachable only through fuerAuftrag and fuerProduktion, so every
     * instance has passed the build() checks.
     */
    private static class Builder {
        private final Quelle quelle;
        private String auftragsId;
        private String kundenname;
        private String produktname;
        private String produktionsId;
        private String chargenNummer;
        private LocalDate produktionsDatum;

        Builder(Quelle quelle) {
            this.quelle = quelle;
        }

        Builder auftragsId(String value) {
            this.auftragsId = value;
            return this;
        }

        Builder kundenname(String value) {
            this.kundenname = value;
            return this;
        }

        Builder produktname(String value) {
            this.produktname = value;
            return this;
        }

        Builder produktionsId(String value) {
            this.produktionsId = value;
            return this;
        }

        Builder chargenNummer(String value) {
            this.chargenNummer = value;
            return this;
        }

        Builder produktionsDatum(LocalDate value) {
            this.produktionsDatum = value;
            return this;
        }

        LabelPrintContext build() {
            // isBlank also rejects whitespace-only IDs. An AUFTRAG context needs no production ID.
            if (auftragsId == null || auftragsId.isBlank()) {
                throw new IllegalStateException("auftragsId ist Pflicht");
            }
            if (quelle == Quelle.PRODUKTION
                    && (produktionsId == null || produktionsId.isBlank())) {
                throw new IllegalStateException("produktionsId ist Pflicht für Quelle PRODUKTION");
            }
            return new LabelPrintContext(this);
        }
    }
}
