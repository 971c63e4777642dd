package model;

/**
 * Hilfsfunktionen für den Status einer Produktion.
 */
public final class ProduktionStatus {
    private ProduktionStatus() {}

    /**
     * Ermittelt den wirksamen Status.
     * <ul>
     *   <li>{@code abgeschlossen} wird ohne Freigabe zu {@code beendet}.</li>
     *   <li>{@code offen} wird zu {@code begonnen}.</li>
     *   <li>Alle anderen Werte werden getrimmt unverändert zurückgegeben.</li>
     * </ul>
     *
     * @param raw         DB-Statuswert
     * @param freigegeben ob die Produktion freigegeben ist
     * @return wirksamer Statuswert; leere Werte unverändert
     */
    public static String effektiv(String raw, boolean freigegeben) {
        // Null or blank input is returned exactly as given, without trimming or mapping.
        if (raw == null || raw.isBlank()) return raw;
        String t = raw.trim();
        // The comparison ignores case. freigegeben matters only for "abgeschlossen". Mapped
        // results are lowercase dbValues, while other inputs keep their original case.
        if ("abgeschlossen".equalsIgnoreCase(t) && !freigegeben) {
            return AuftragStatus.BEENDET.dbValue();
        }
        if ("offen".equalsIgnoreCase(t)) {
            return AuftragStatus.BEGONNEN.dbValue();
        }
        return t;
    }
}
