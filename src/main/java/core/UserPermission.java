/*
 * Lists the permissions a user can hold, each paired with a fixed German label that getDisplayName
 * returns for display.
 */
package core;

/**
 * Benutzerberechtigungen mit Anzeigenamen.
 */
public enum UserPermission {
    CONFIG_KRITISCH("Kritische Einstellungen"),
    CONFIG_ALLGEMEIN("Allgemeine Einstellungen"),
    BENUTZERVERWALTUNG("Benutzerverwaltung"),
    STAMMDATENVERWALTUNG("Stammdatenverwaltung"),
    BETRIEBSANGABEN("Betriebsangaben"),
    FACHDATEN_SCHREIBEN("Fachdaten schreiben"),
    RECHNUNG_EXPORT("Rechnungs-/ERP-Export"),
    AUDIT_LESEN("Audit lesen"),
    MODUL_KONFIGURATION("Modul: Konfiguration"),
    MODUL_PRODUKTIONSDATEN("Modul: Produktionsdaten"),
    MODUL_KUNDEN("Modul: Kundenverwaltung"),
    MODUL_DATENAUSWERTUNG("Modul: Datenauswertung"),
    MODUL_RUECKVERFOLGBARKEIT("Modul: Rückverfolgbarkeit"),
    MODUL_CONNECT("Modul: Cidaris Connect"),
    MODUL_LABELPRINT("Modul: LabelPrint"),
    MODUL_ERPTRANSFER("Modul: ERPTransfer");

    /**
     * Set once by the constructor and never changed.
     */
    private final String displayName;

    UserPermission(String displayName) {
        this.displayName = displayName;
    }

    /**
     * Returns the label, not name(), so changing a label does not change the constant's name.
     */
    public String getDisplayName() {
        return displayName;
    }
}
