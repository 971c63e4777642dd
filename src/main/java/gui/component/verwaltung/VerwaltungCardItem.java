/*
 * Holds the immutable data for one card: an optional id, name, meta line, status text, an optional
 * extra badge with its semantic, an icon resource and a system-message flag. The three factories
 * differ only in which fields they fill. The constructor turns a null meta or extra-badge text
 * into "" and a null semantic into NEUTRAL. The status color class is derived from the status text
 * rather than stored.
 */
package gui.component.verwaltung;

import gui.component.StatusBadgeTableValue;

/**
 * Datenmodell für eine Verwaltungskarte.
 */
public final class VerwaltungCardItem {

    /**
     * Null only for items built by systemMessage, which is why selectById checks it before
     * comparing.
     */
    private final Integer id;
    private final String name;
    private final String meta;
    /**
     * Left as given, so it may be null; callers check for null or blank text before showing a
     * badge.
     */
    private final String statusText;
    private final String zusatzBadgeText;
    private final StatusBadgeTableValue.Semantic zusatzBadgeSemantic;
    private final String iconResource;
    private final boolean systemMessage;

    private VerwaltungCardItem(Integer id, String name, String meta, String statusText,
                               String zusatzBadgeText,
                               StatusBadgeTableValue.Semantic zusatzBadgeSemantic,
                               String iconResource, boolean systemMessage) {
        this.id = id;
        this.name = name;
        this.meta = meta != null ? meta : "";
        this.statusText = statusText;
        this.zusatzBadgeText = zusatzBadgeText != null ? zusatzBadgeText : "";
        this.zusatzBadgeSemantic = zusatzBadgeSemantic != null
                ? zusatzBadgeSemantic : StatusBadgeTableValue.Semantic.NEUTRAL;
        this.iconResource = iconResource;
        this.systemMessage = systemMessage;
    }

    /**
     * Carries text only: no id, status, extra badge or icon.
     */
    public static VerwaltungCardItem systemMessage(String text) {
        return new VerwaltungCardItem(null, text, "", null, "", StatusBadgeTableValue.Semantic.NEUTRAL, null, true);
    }

    /**
     * Builds an item without an extra badge.
     */
    public static VerwaltungCardItem of(int id, String name, String meta, String statusText, String iconResource) {
        return new VerwaltungCardItem(id, name, meta, statusText,
                "", StatusBadgeTableValue.Semantic.NEUTRAL, iconResource, false);
    }

    public static VerwaltungCardItem ofWithZusatz(int id, String name, String meta, String statusText,
                                                  String zusatzBadge,
                                                  StatusBadgeTableValue.Semantic zusatzSemantic,
                                                  String iconResource) {
        return new VerwaltungCardItem(id, name, meta, statusText, zusatzBadge, zusatzSemantic, iconResource, false);
    }

    public Integer getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getMeta() {
        return meta;
    }

    public String getStatusText() {
        return statusText;
    }

    public String getZusatzBadgeText() {
        return zusatzBadgeText;
    }

    public StatusBadgeTableValue.Semantic getZusatzBadgeSemantic() {
        return zusatzBadgeSemantic;
    }

    public boolean hasZusatzBadge() {
        // Always false for system messages, whatever text was passed.
        return !systemMessage && zusatzBadgeText != null && !zusatzBadgeText.isBlank();
    }

    public String getIconResource() {
        return iconResource;
    }

    public boolean isSystemMessage() {
        return systemMessage;
    }

    /**
     * Only "aktiv" in any letter case, after trimming, gives SUCCESS: " Aktiv " maps to SUCCESS,
     * while "inaktiv", blank text or null map to NEUTRAL.
     */
    public StatusBadgeTableValue.Semantic getStatusSemantic() {
        if (statusText == null || statusText.isBlank()) {
            return StatusBadgeTableValue.Semantic.NEUTRAL;
        }
        if ("aktiv".equalsIgnoreCase(statusText.trim())) {
            return StatusBadgeTableValue.Semantic.SUCCESS;
        }
        return StatusBadgeTableValue.Semantic.NEUTRAL;
    }
}
