package gui.util;

/**
 * Markierungsschnittstelle fuer Client-Aktionen, die von der DB-Busy-Sperre ausgenommen sind.
 */
public interface DatabaseBusyExempt {
}
