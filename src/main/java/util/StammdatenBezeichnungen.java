package util;

/**
 * Zentrale UI-Bezeichnungen für die Stammdatenverwaltung.
 *
 * <p>Technische Bezeichnungen (DB-Kategorien, Einheiten) werden nicht geändert.
 */
public final class StammdatenBezeichnungen {

    private StammdatenBezeichnungen() {
    }

    /** Menüpunkt und Dialogtitel */
    public static final String VERWALTUNG = "Stammdatenverwaltung";

    public static final String PRODUKTART = "Produktart";

    public static final String PRODUKTARTEN = "Produktarten";

    /** Technische Kategorie bleibt „Rohstoff“ in DB / KategorienManager. */
    public static final String ROHSTOFF = "Rohstoff";

    public static final String ROHSTOFFE = "Rohstoffe";

    public static final String VERARBEITUNG = "Verarbeitung";

    public static final String VERARBEITUNGEN = "Verarbeitungen";

    public static final String FILTRATION = "Filtration";

    public static final String FILTRATIONEN = "Filtrationen";

    /**
     * Same text as VERARBEITUNG, and LEGACY_VERARBEITUNG has the same text as FILTRATION. Each
     * constant must be changed separately.
     */
    public static final String LEGACY_HALTBARKEIT = "Verarbeitung";

    public static final String LEGACY_VERARBEITUNG = "Filtration";
}
