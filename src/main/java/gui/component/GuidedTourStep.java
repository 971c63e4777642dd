package gui.component;

/**
 * Ein Schritt der geführten Tour: Panel, benannte Zielkomponente, Gruppenüberschrift,
 * Kurz- und Langtext (Langtext darf leer oder null sein) sowie das Optional-Kennzeichen.
 * Die Texte können nachträglich ersetzt werden ({@link GuidedTourManager#updateStepText}).
 */
public class GuidedTourStep {

    private final String panelName;
    private final String targetComponentName;
    private final String groupLabel;
    private final boolean optional;
    private String shortDescription;
    private String longDescription;

    public GuidedTourStep(String panelName, String targetComponentName, String groupLabel,
                          String shortDescription, String longDescription, boolean optional) {
        this.panelName = panelName;
        this.targetComponentName = targetComponentName;
        this.groupLabel = groupLabel;
        this.shortDescription = shortDescription;
        this.longDescription = longDescription;
        this.optional = optional;
    }

    public String getGroupLabel() {
        return groupLabel;
    }

    public String getTargetComponentName() {
        return targetComponentName;
    }

    public String getShortDescription() {
        return shortDescription;
    }

    public void setShortDescription(String shortDescription) {
        this.shortDescription = shortDescription;
    }

    public String getLongDescription() {
        return longDescription;
    }

    public void setLongDescription(String longDescription) {
        this.longDescription = longDescription;
    }
}
