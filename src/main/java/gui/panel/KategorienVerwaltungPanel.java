package gui.panel;

/**
 * Kategorien-Verwaltung; rendert unverändert das {@link ProduktionskontierungPanel}.
 *
 * @see ProduktionskontierungPanel
 */
public class KategorienVerwaltungPanel extends ProduktionskontierungPanel {
}
