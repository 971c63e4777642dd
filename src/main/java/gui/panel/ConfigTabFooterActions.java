/*
 * Immutable bundle of labels and actions for the preview, reset and save buttons in a
 * configuration tab's footer, plus a flag for whether edits are enabled.
 */
package gui.panel;

/** Footer-Aktionen eines Konfigurationstabs (Vorschau, Zurücksetzen, Speichern). */
final class ConfigTabFooterActions {
    final String previewLabel;
    final Runnable preview;
    final String resetLabel;
    final Runnable reset;
    final String saveLabel;
    final Runnable save;
    /**
     * False only when the seven-argument constructor is given false.
     */
    final boolean editsEnabled;

    /**
     * Shorthand for a tab whose edits are enabled; it delegates with editsEnabled set to true.
     */
    ConfigTabFooterActions(String previewLabel, Runnable preview,
                           String resetLabel, Runnable reset,
                           String saveLabel, Runnable save) {
        this(previewLabel, preview, resetLabel, reset, saveLabel, save, true);
    }

    ConfigTabFooterActions(String previewLabel, Runnable preview,
                           String resetLabel, Runnable reset,
                           String saveLabel, Runnable save,
                           boolean editsEnabled) {
        this.previewLabel = previewLabel;
        this.preview = preview;
        this.resetLabel = resetLabel;
        this.reset = reset;
        this.saveLabel = saveLabel;
        this.save = save;
        this.editsEnabled = editsEnabled;
    }
}
