/*
 * Tracks unsaved edits per field for configuration editors by comparing each field's current text
 * with a baseline captured at sync time. Callers register a field with an id, a tab and a supplier
 * of its current value, attach the listener from trackDocument to its document, and call a sync
 * method once the field has been filled. Until its first sync an entry ignores edit notifications,
 * so filling a field before that sync does not mark it dirty. Dirty state is read back through
 * hasUnsavedChanges and getDirtyFieldIds.
 */
package gui.panel;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Supplier;

import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Einheitliche Erkennung ungespeicherter Eingaben.
 * Nur Nutzerbearbeitung zählt – sync setzt die Basis.
 */
public final class ConfigEditorDirtyState {

    private static final class FieldEntry {
        private final String tab;
        private final Supplier<String> currentValue;
        /**
         * Empty until the first sync. It is never used in a comparison, because comparisons happen
         * only once listening is set, and sync replaces the baseline before setting it.
         */
        private String baseline = "";
        private boolean listening;
        private boolean userEdited;

        private FieldEntry(String tab, Supplier<String> currentValue) {
            this.tab = tab;
            this.currentValue = currentValue;
        }

        private void sync() {
            baseline = normalize(currentValue.get());
            userEdited = false;
            listening = true;
        }

        private void onPossibleUserEdit() {
            if (!listening) {
                return;
            }
            // The flag is recomputed from scratch on each event, so a change that is typed and
            // then undone clears it. For example, baseline "abc" and current "abc \n" both
            // normalize to "abc", so the field is not dirty.
            userEdited = !Objects.equals(baseline, normalize(currentValue.get()));
        }

        private boolean isDirty() {
            return userEdited;
        }
    }

    private final Map<String, FieldEntry> fields = new LinkedHashMap<>();

    void register(String fieldId, String tab, Supplier<String> currentValue) {
        FieldEntry entry = new FieldEntry(tab, currentValue);
        // A repeated id replaces the earlier entry, and the new entry ignores edits until it is
        // synced again.
        fields.put(fieldId, entry);
    }

    /**
     * All three document event kinds, including attribute changes, lead to the same re-check. The
     * id is looked up on each event, so it may be registered after the listener is created.
     */
    DocumentListener trackDocument(String fieldId) {
        return new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) {
                notifyUserEdit(fieldId);
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                notifyUserEdit(fieldId);
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
                notifyUserEdit(fieldId);
            }
        };
    }

    /**
     * Ids with no registered entry are ignored.
     */
    void notifyUserEdit(String fieldId) {
        FieldEntry entry = fields.get(fieldId);
        if (entry != null) {
            entry.onPossibleUserEdit();
        }
    }

    boolean hasUnsavedChanges() {
        for (FieldEntry entry : fields.values()) {
            if (entry.isDirty()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Ids come back in registration order because the map is a LinkedHashMap.
     */
    List<String> getDirtyFieldIds() {
        List<String> dirty = new ArrayList<>();
        for (Map.Entry<String, FieldEntry> e : fields.entrySet()) {
            if (e.getValue().isDirty()) {
                dirty.add(e.getKey());
            }
        }
        return dirty;
    }

    public void syncField(String fieldId) {
        FieldEntry entry = fields.get(fieldId);
        if (entry != null) {
            entry.sync();
        }
    }

    /**
     * Entries registered with a null tab never match. A null tab argument throws when equals is
     * called on it.
     */
    void syncTab(String tab) {
        for (FieldEntry entry : fields.values()) {
            if (tab.equals(entry.tab)) {
                entry.sync();
            }
        }
    }

    /**
     * Syncs once after the events already queued have run, then again after any events posted
     * during that first pass. Changes that reach the fields through the event queue after a load
     * therefore become part of the baseline instead of counting as edits.
     */
    public void syncTabAfterUiSettled(String tab) {
        SwingUtilities.invokeLater(() -> {
            syncTab(tab);
            SwingUtilities.invokeLater(() -> syncTab(tab));
        });
    }

    /**
     * Null becomes empty, CRLF and lone CR become LF, and outer whitespace is trimmed, so "a\r\nb
     * " and "a\nb" compare equal.
     */
    private static String normalize(String value) {
        if (value == null) {
            return "";
        }
        return value.replace("\r\n", "\n").replace('\r', '\n').trim();
    }
}
