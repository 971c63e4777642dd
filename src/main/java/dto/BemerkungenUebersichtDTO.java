/*
 * Immutable read model that pairs a Hauptauftrag id and its customer remark with a list of
 * per-Auftrag remark rows. Each row carries a customer remark and a producer remark. The
 * constructor takes an unmodifiable copy of the list, so neither the caller nor users of the
 * getter can change it. hasAnyBemerkung tells whether a row has a remark with visible text.
 */
package dto;

import java.util.List;

/**
 * Read-model für die Bemerkungs-Übersicht (Hauptauftrag + Posten).
 */
public final class BemerkungenUebersichtDTO {

    private final long hauptauftragId;
    private final String auftragBemerkungKunde;
    private final List<PostenBemerkung> posten;

    public BemerkungenUebersichtDTO(long hauptauftragId, String auftragBemerkungKunde, List<PostenBemerkung> posten) {
        this.hauptauftragId = hauptauftragId;
        this.auftragBemerkungKunde = auftragBemerkungKunde;
        // A null list becomes an empty list, so getPosten never returns null. List.copyOf throws
        // NullPointerException if any element is null.
        this.posten = posten != null ? List.copyOf(posten) : List.of();
    }

    public long getHauptauftragId() {
        return hauptauftragId;
    }

    public String getAuftragBemerkungKunde() {
        return auftragBemerkungKunde;
    }

    public List<PostenBemerkung> getPosten() {
        return posten;
    }

    /**
     * Size of the copied list, 0 when the constructor got null.
     */
    public int getPostenCount() {
        return posten.size();
    }

    /**
     * Bemerkungszeile je Auftrag/Posten.
     */
    public static final class PostenBemerkung {
        private final long auftragId;
        private final String kundeBemerkung;
        private final String produzentBemerkung;

        public PostenBemerkung(long auftragId, String kundeBemerkung, String produzentBemerkung) {
            this.auftragId = auftragId;
            this.kundeBemerkung = kundeBemerkung;
            this.produzentBemerkung = produzentBemerkung;
        }

        public long getAuftragId() {
            return auftragId;
        }

        public String getKundeBemerkung() {
            return kundeBemerkung;
        }

        public String getProduzentBemerkung() {
            return produzentBemerkung;
        }

        /**
         * True if either remark has non-whitespace text. For example, kunde "  " with produzent
         * null gives false.
         */
        public boolean hasAnyBemerkung() {
            return isNonBlank(kundeBemerkung) || isNonBlank(produzentBemerkung);
        }

        private static boolean isNonBlank(String value) {
            // trim removes leading and trailing characters up to U+0020, so a remark of only
            // spaces or tabs counts as blank.
            return value != null && !value.trim().isEmpty();
        }
    }
}
