package util;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Hilfsklasse für PLZ-Autovervollständigung
 * Ermöglicht einfache Integration in beliebige Formulare
 */
public class PLZAutoCompleteHelper {
    
    private static final LogManager logger = LogManager.getInstance();
    
    /**
     * Richtet Autovervollständigung für PLZ und Ort ein
     * Ort wird als JComboBox dargestellt (für bessere Anzeige mehrerer Orte bei einer PLZ)
     * 
     * @param tfPLZ PLZ-Textfeld (darf nicht null sein)
     * @param cbOrt Ort-ComboBox (darf nicht null sein)
     * @param cbLand Land-ComboBox (für Länderprüfung, darf nicht null sein)
     */
    public static void setupPLZAutoComplete(JTextField tfPLZ, JComboBox<String> cbOrt, JComboBox<String> cbLand) {
        // All three components are required. If any is null, no listener is attached at all.
        if (tfPLZ == null || cbOrt == null || cbLand == null) {
            logger.logWarning("PLZAutoCompleteHelper: tfPLZ, cbOrt oder cbLand ist null - kann AutoComplete nicht einrichten");
            return;
        }
        
        // Numerische Tastatur für PLZ-Feld
        VirtualKeyboardFieldSupport.attachNumeric(tfPLZ);
        
        // Listener für Text-Änderungen im PLZ-Feld
        // Debounce-Timer, um nicht bei jedem Tastendruck eine Suche auszulösen
        final Timer[] lookupTimer = {null};
        
        // Only insertions trigger the debounced lookup. Deleting a digit, for example 12345 to
        // 1234, fires removeUpdate and looks nothing up until focus is lost or Enter is pressed.
        tfPLZ.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) {
                // Exactly four digits are needed. Typing a fifth digit makes the pattern fail, so
                // further typing starts no lookups.
                String plz = tfPLZ.getText().trim();
                // Nur nach 4-stelliger PLZ suchen
                if (plz.length() == 4 && plz.matches("\\d{4}")) {
                    // Abbrechen vorherigen Timer, falls noch aktiv
                    if (lookupTimer[0] != null) {
                        // Cancelling drops the pending task, so rapid edits lead to one lookup,
                        // 500 ms after the last insert that produced four digits.
                        lookupTimer[0].cancel();
                    }
                    // Neuen Timer starten mit 500ms Verzögerung (debouncing)
                    lookupTimer[0] = new Timer();
                    // The task runs on the timer's own thread and compares the current text with
                    // the plz captured when it was scheduled. If the text has changed, the lookup
                    // is skipped. Otherwise the lookup is handed to the event thread.
                    lookupTimer[0].schedule(new TimerTask() {
                        @Override
                        public void run() {
                            // Prüfen, ob PLZ sich seitdem nicht geändert hat
                            if (tfPLZ.getText().trim().equals(plz)) {
                                SwingUtilities.invokeLater(() -> {
                                    lookupAndFillOrt(tfPLZ, cbOrt, cbLand, plz);
                                });
                            }
                        }
                    }, 500); // 500ms Verzögerung
                }
            }
            
            @Override
            public void removeUpdate(DocumentEvent e) {
                // Nicht nötig
            }
            
            @Override
            public void changedUpdate(DocumentEvent e) {
                // Nicht nötig
            }
        });
        
        // Auch beim Verlassen des Feldes prüfen (Fokus verloren)
        // Vereinfacht: löst immer Suche aus, wenn PLZ mindestens 4 Zeichen hat
        tfPLZ.addFocusListener(new FocusAdapter() {
            @Override
            public void focusLost(FocusEvent e) {
                // Focus loss and Enter accept four or more digits and look up at once, without
                // debounce. A five-digit entry is sent as typed, and a four-digit entry can be
                // looked up twice, once debounced and once here.
                String plz = tfPLZ.getText().trim();
                // Wenn PLZ mindestens 4 Zeichen hat, Suche auslösen
                if (plz.length() >= 4 && plz.matches("\\d{4,}")) {
                    lookupAndFillOrt(tfPLZ, cbOrt, cbLand, plz);
                }
            }
        });
        
        // Auch bei ActionListener (Enter-Taste)
        tfPLZ.addActionListener(e -> {
            String plz = tfPLZ.getText().trim();
            // Wenn PLZ mindestens 4 Zeichen hat, Suche auslösen
            if (plz.length() >= 4 && plz.matches("\\d{4,}")) {
                lookupAndFillOrt(tfPLZ, cbOrt, cbLand, plz);
            }
        });
    }
    
    /**
     * Überladene Methode für JTextField
     * 
     * @param tfPLZ PLZ-Textfeld
     * @param tfOrt Ort-Textfeld (kann ein JTextField sein)
     * @param cbLand Land-ComboBox (optional, kann null sein)
     */
    public static void setupPLZAutoComplete(JTextField tfPLZ, JTextField tfOrt, JComboBox<String> cbLand) {
        // Für JTextField: Optional Land-Prüfung, falls cbLand vorhanden
        setupPLZAutoCompleteWithLandString(tfPLZ, tfOrt, cbLand, null);
    }
    
    /**
     * Vollständige Methode für JTextField mit optionalem Länder-String
     */
    public static void setupPLZAutoCompleteWithLandString(JTextField tfPLZ, JTextField tfOrt, JComboBox<String> cbLand, String landString) {
        // cbLand and landString may both be null. Then no country code is found and the lookup
        // never fills anything.
        if (tfPLZ == null || tfOrt == null) {
            logger.logWarning("PLZAutoCompleteHelper: tfPLZ oder tfOrt ist null - kann AutoComplete nicht einrichten");
            return;
        }
        
        // Für JTextField: Ortsnamen direkt in das Feld schreiben
        final Timer[] lookupTimer = {null};
        String finalLandString = landString;
        tfPLZ.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) {
                String plz = tfPLZ.getText().trim();
                if (plz.length() == 4 && plz.matches("\\d{4}")) {
                    if (lookupTimer[0] != null) {
                        lookupTimer[0].cancel();
                    }
                    lookupTimer[0] = new Timer();
                    lookupTimer[0].schedule(new TimerTask() {
                        @Override
                        public void run() {
                            if (tfPLZ.getText().trim().equals(plz)) {
                                SwingUtilities.invokeLater(() -> {
                                    lookupAndFillOrtTextField(tfPLZ, tfOrt, cbLand, finalLandString, plz);
                                });
                            }
                        }
                    }, 500);
                }
            }
            
            @Override
            public void removeUpdate(DocumentEvent e) {}
            
            @Override
            public void changedUpdate(DocumentEvent e) {}
        });
        
        // Auch beim Verlassen des Feldes prüfen (Fokus verloren)
        // Vereinfacht: löst immer Suche aus, wenn PLZ mindestens 4 Zeichen hat
        tfPLZ.addFocusListener(new FocusAdapter() {
            @Override
            public void focusLost(FocusEvent e) {
                String plz = tfPLZ.getText().trim();
                // Wenn PLZ mindestens 4 Zeichen hat, Suche auslösen
                if (plz.length() >= 4 && plz.matches("\\d{4,}")) {
                    lookupAndFillOrtTextField(tfPLZ, tfOrt, cbLand, finalLandString, plz);
                }
            }
        });
        
        // Auch bei ActionListener (Enter-Taste)
        tfPLZ.addActionListener(e -> {
            String plz = tfPLZ.getText().trim();
            // Wenn PLZ mindestens 4 Zeichen hat, Suche auslösen
            if (plz.length() >= 4 && plz.matches("\\d{4,}")) {
                lookupAndFillOrtTextField(tfPLZ, tfOrt, cbLand, finalLandString, plz);
            }
        });
    }
    
    /**
     * Sucht den Ort für die gegebene PLZ und trägt ihn in die ComboBox ein
     */
    private static void lookupAndFillOrt(JTextField tfPLZ, JComboBox<String> cbOrt, 
                                          JComboBox<String> cbLand, String plz) {
        // Prüfen, ob für Schweiz
        if (cbLand == null) {
            return;
        }
        // Only the country code "CH" leads to a search. Any other selection leaves the Ort field
        // untouched.
        String landKuerzel = CommonUtils.getSelectedLandKuerzel(cbLand);
        if (!"CH".equals(landKuerzel)) {
            // Nur Orte für Schweiz verfügbar
            return;
        }
        
        // Asynchron suchen
        SwingWorker<java.util.List<OpenPLZClient.Locality>, Void> worker = 
            new SwingWorker<java.util.List<OpenPLZClient.Locality>, Void>() {
            @Override
            protected java.util.List<OpenPLZClient.Locality> doInBackground() {
                // The search runs on a worker thread so the form stays responsive.
                return OpenPLZClient.searchLocalitiesByPostalCode(plz);
            }
            
            @Override
            protected void done() {
                try {
                    // get() rethrows a failure from doInBackground. It is caught below and
                    // ignored, as is a null or empty result, so the field keeps its previous
                    // content.
                    java.util.List<OpenPLZClient.Locality> localities = get();
                    if (localities == null || localities.isEmpty()) {
                        return;
                    }
                    
                    SwingUtilities.invokeLater(() -> {
                        switchOrtFieldToComboBox(cbOrt, localities);
                    });
                        
                } catch (Exception e) {
                    // Ort-Vorschläge bleiben leer
                }
            }
        };
        worker.execute();
    }
    
    /**
     * Sucht den Ort für die gegebene PLZ und trägt ihn ins JTextField ein
     */
    private static void lookupAndFillOrtTextField(JTextField tfPLZ, JTextField tfOrt, 
                                                   JComboBox<String> cbLand, String landString, String plz) {
        // Prüfen, ob für Schweiz
        String landKuerzel = null;
        // The combo box wins over landString when both are given.
        if (cbLand != null) {
            landKuerzel = CommonUtils.getSelectedLandKuerzel(cbLand);
        } else if (landString != null) {
            // Verwende landString direkt
            landKuerzel = CommonUtils.getLandKuerzel(landString);
        }
        
        if (!"CH".equals(landKuerzel)) {
            // Nur Orte für Schweiz verfügbar
            return;
        }
        
        // Asynchron suchen
        SwingWorker<java.util.List<OpenPLZClient.Locality>, Void> worker = 
            new SwingWorker<java.util.List<OpenPLZClient.Locality>, Void>() {
            @Override
            protected java.util.List<OpenPLZClient.Locality> doInBackground() {
                return OpenPLZClient.searchLocalitiesByPostalCode(plz);
            }
            
            @Override
            protected void done() {
                try {
                    java.util.List<OpenPLZClient.Locality> localities = get();
                    if (localities == null || localities.isEmpty()) {
                        return;
                    }
                    
                    SwingUtilities.invokeLater(() -> {
                        // A single match overwrites tfOrt without asking. Several matches open a
                        // modal choice, and cancelling it keeps the old text.
                        if (localities.size() == 1) {
                            // Nur ein Ort: automatisch eintragen
                            OpenPLZClient.Locality locality = localities.get(0);
                            tfOrt.setText(locality.getName());
                        } else {
                            // Mehrere Orte: Dialog zur Auswahl
                            showOrtSelectionDialog(tfOrt, localities, plz);
                        }
                    });
                        
                } catch (Exception e) {
                    // Ort-Vorschläge bleiben leer
                }
            }
        };
        worker.execute();
    }
    
    /**
     * Füllt die Ort-ComboBox mit den gefundenen Orten
     */
    private static void switchOrtFieldToComboBox(JComboBox<String> cbOrt, java.util.List<OpenPLZClient.Locality> localities) {
        if (cbOrt == null) {
            return;
        }
        
        // Orte filtern: Nur eindeutige Orte anzeigen
        java.util.List<OpenPLZClient.Locality> filtered = filterLocalities(localities);
        
        // Earlier entries are always removed. The caller passes a non-empty list, and filtering
        // never returns an empty one, so at least one name is added and selected.
        cbOrt.removeAllItems();
        for (OpenPLZClient.Locality loc : filtered) {
            cbOrt.addItem(loc.getName());
        }
        
        // Standardmäßig den ersten Wert auswählen
        if (cbOrt.getItemCount() > 0) {
            cbOrt.setSelectedIndex(0);
            // Wenn mehr als ein Eintrag vorhanden ist, Dropdown automatisch öffnen
            if (cbOrt.getItemCount() > 1) {
                // Opening the popup is deferred and skipped when the combo box is not on screen.
                SwingUtilities.invokeLater(() -> {
                    if (cbOrt.isShowing() && cbOrt.isDisplayable()) {
                        try {
                            // Dropdown explizit öffnen
                            cbOrt.showPopup();
                        } catch (Exception e) {
                            logger.logDebug("Konnte Dropdown nicht öffnen: " + e.getMessage());
                        }
                    }
                });
            }
        }
    }
    
    /**
     * Filtert Orte: Bei mehreren Orten mit gleichem Namen werden nur die angezeigt,
     * deren OrtName den KommuneName enthält
     */
    private static java.util.List<OpenPLZClient.Locality> filterLocalities(java.util.List<OpenPLZClient.Locality> localities) {
        // A null or one-element list is returned as the same object, unfiltered.
        if (localities == null || localities.size() <= 1) {
            return localities; // Bei einem Ort oder weniger: keine Filterung
        }
        
        // Prüfen, ob mehrere Einträge mit demselben Namen vorhanden sind
        java.util.Map<String, Integer> nameCount = new java.util.HashMap<>();
        for (OpenPLZClient.Locality loc : localities) {
            // Names are counted exactly, with case kept, so "Bern" and "bern" are distinct.
            nameCount.put(loc.getName(), nameCount.getOrDefault(loc.getName(), 0) + 1);
        }
        
        // Prüfen, ob mindestens ein Name mehrfach vorkommt
        boolean hasDuplicates = nameCount.values().stream().anyMatch(count -> count > 1);
        
        if (!hasDuplicates) {
            // Keine Duplikate: alle anzeigen
            return localities;
        }
        
        // Duplikate vorhanden: Filterung anwenden
        java.util.List<OpenPLZClient.Locality> filtered = new java.util.ArrayList<>();
        
        // Example: names X, X, Y with communes X, Z, Y give X (commune X) and Y. The X with
        // commune Z and any duplicate without a commune are dropped. If every entry were dropped,
        // the original list is returned instead.
        for (OpenPLZClient.Locality loc : localities) {
            // Wenn der Name eindeutig ist, immer anzeigen
            if (nameCount.get(loc.getName()) == 1) {
                filtered.add(loc);
            } else {
                // Bei Duplikaten: nur anzeigen, wenn OrtName den KommuneName enthält
                String commune = loc.getCommuneName();
                if (commune != null && !commune.trim().isEmpty()) {
                    // Vergleiche Name mit Kommune (case-insensitive)
                    if (loc.getName().toLowerCase().contains(commune.toLowerCase())) {
                        filtered.add(loc);
                    }
                }
            }
        }
        
        // Falls nach Filterung nichts übrig bleibt, Original zurückgeben
        return filtered.isEmpty() ? localities : filtered;
    }
    
    /**
     * Zeigt einen Dialog zur Auswahl des Ortes bei mehreren Treffern (für JTextField)
     */
    private static void showOrtSelectionDialog(JTextField tfOrt, java.util.List<OpenPLZClient.Locality> localities, String plz) {
        // The caller passes only lists with two or more entries, so options[0] exists. Names here
        // are not filtered, so duplicates can appear.
        String[] options = new String[localities.size()];
        for (int i = 0; i < localities.size(); i++) {
            OpenPLZClient.Locality loc = localities.get(i);
            options[i] = loc.getName();
        }
        
        // A null parent centres the dialog on the screen. Closing or cancelling returns null.
        String selected = (String) JOptionPane.showInputDialog(
            null,
            "Für die PLZ " + plz + " wurden mehrere Orte gefunden.\nBitte wählen Sie den gewünschten Ort:",
            "Ort auswählen",
            JOptionPane.QUESTION_MESSAGE,
            null,
            options,
            options[0]
        );
        
        if (selected != null && tfOrt != null) {
            tfOrt.setText(selected);
        }
    }
    
    /**
     * Gibt den aktuellen Ort-Wert zurück (SelectedItem oder Text)
     */
    public static String getCurrentOrtValue(JComboBox<String> cbOrt) {
        // A null combo box or no selection gives "", never null. A selected value is trimmed.
        if (cbOrt != null) {
            Object selected = cbOrt.getSelectedItem();
            return selected != null ? selected.toString().trim() : "";
        }
        return "";
    }
}
