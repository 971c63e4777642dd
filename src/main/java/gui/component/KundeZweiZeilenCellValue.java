/*
 * Immutable cell value pairing a customer name with a location line, both trimmed and never null,
 * which the two-line renderer draws one above the other.
 */
package gui.component;

import java.util.Objects;

/**
 * Zellenwert für Kunden-Tabellen: Name fett, Ort grau untereinander.
 * Der Renderer bekommt dieses Objekt als Cell-Value → zwei Zeilen.
 */
public final class KundeZweiZeilenCellValue {

    private final String name;
    private final String ortZeile;

    /**
     * Null arguments become empty strings, so the getters and toString never see null.
     */
    public KundeZweiZeilenCellValue(String name, String ortZeile) {
        this.name = name != null ? name.trim() : "";
        this.ortZeile = ortZeile != null ? ortZeile.trim() : "";
    }

    public String getName() {
        return name;
    }

    public String getOrtZeile() {
        return ortZeile;
    }

    /** Name + Ort zusammen als Text. */
    @Override
    public String toString() {
        // An empty name yields just the location; an empty or "N/A" location yields just the name,
        // e.g. ("Meier", "N/A") gives "Meier" and ("Meier", "Berlin") gives "Meier, Berlin".
        if (name.isEmpty()) {
            return ortZeile;
        }
        if (ortZeile.isEmpty() || "N/A".equalsIgnoreCase(ortZeile)) {
            return name;
        }
        return name + ", " + ortZeile;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof KundeZweiZeilenCellValue that)) return false;
        return Objects.equals(name, that.name) && Objects.equals(ortZeile, that.ortZeile);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, ortZeile);
    }
}
