/*
 * Swing panel that collects the order lines of an order: up to five rows, each with a container
 * (Gebinde) choice, a quantity in pieces or percent, «Alles»/«Rest» checkboxes and a packaging
 * count. Rows live in gebindeRows, whose order is both the on-screen order and the save order.
 * Every add, remove or «Alles» selection rebuilds the whole grid through rebuildGebindeGrid.
 * updateAllesRestButtonStates then recomputes which controls are enabled. Callers set the
 * processing type with setVerarbeitung so the container lists can be filtered. They call
 * validateEingaben before speichereFuerAuftrag, which writes each complete row to the service
 * under a running 1-based index.
 */
package gui.component;

import core.Config;
import core.ProductConfigurationManager;

import gui.dialog.GebindeDialog;
import gui.util.ProduktionDialogLayout;
import gui.util.ProduktionErfassenVorlage;
import gui.util.ProduktionSonstigesGebindeUi;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.text.AbstractDocument;
import javax.swing.text.DocumentFilter;

import service.AuftragspositionService;

import util.LogManager;
import util.SonstigesGebindeSupport;
import util.UIUtils;

/**
 * Gebinde-/Mengen-Eingabezeilen für Auftragspositionen (Speichern nur bei Aufruf von
 * {@link #speichereFuerAuftrag(long)}).
 */
public class AuftragspositionenEingabePanel extends JPanel {

    private static final LogManager logger = LogManager.getInstance();
    /**
     * Upper bound on rows, checked in addGebindeZeile and used in updateAllesRestButtonStates to
     * hide the add button once reached.
     */
    private static final int MAX_ZEILEN = 5;

    private final JDialog parentDialog;
    private final AuftragspositionService auftragspositionService = new AuftragspositionService();
    /**
     * Row order here decides grid position and the index each row is saved under; rows are only
     * appended or removed, never reordered.
     */
    private final List<GebindeFormRow> gebindeRows = new ArrayList<>();
    /**
     * Emptied and refilled from gebindeRows on every rebuildGebindeGrid call, so components are
     * never added to it piecemeal.
     */
    private final JPanel gebindeRowsPanel = new JPanel(new GridBagLayout());
    /** Sichtbarer Scroll-Ausschnitt der Gebinde-Zeilen. */
    private final JScrollPane gebindeRowsScroll;
    /** Bereich mit fester Höhe für die Gebinde-Zeilen. */
    private JPanel gebindeSectionHost;
    private JButton btnZeileHinzufuegen;
    /**
     * Stays null until setVerarbeitung is called; rows created before then load with no filter,
     * which lists every active container.
     */
    private String aktuelleVerarbeitung;

    public AuftragspositionenEingabePanel(JDialog parentDialog) {
        this.parentDialog = parentDialog;
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        setOpaque(false);
        setAlignmentX(Component.LEFT_ALIGNMENT);

        gebindeRowsPanel.setOpaque(true);
        gebindeRowsPanel.setBackground(ProduktionErfassenVorlage.SURFACE);
        // The rows panel is shown inside a scroll pane, so the section keeps a fixed viewport
        // height no matter how many rows exist.
        gebindeRowsScroll = ProduktionDialogLayout.wrapGebindeRowsForFixedViewport(gebindeRowsPanel);
        gebindeSectionHost = new JPanel(new BorderLayout());
        gebindeSectionHost.setOpaque(true);
        gebindeSectionHost.setBackground(ProduktionErfassenVorlage.SURFACE);
        gebindeSectionHost.setAlignmentX(Component.LEFT_ALIGNMENT);
        gebindeSectionHost.add(gebindeRowsScroll, BorderLayout.CENTER);
        ProduktionDialogLayout.applyGebindeSectionFixedHeight(gebindeSectionHost, false);

        // The first row is created before btnZeileHinzufuegen exists; updateAllesRestButtonStates
        // skips the button while it is null, and the call at the end of the constructor sets its
        // state afterwards.
        addGebindeZeile();

        final String zeileLabel = "Weitere Gebinde-Zeile hinzufügen";
        // Width grows with the label length: 32 characters give 12 * 32 + 46 = 430 px, well above
        // the 150 px floor.
        final int zeileButtonWidth = Math.max(150, 12 * zeileLabel.length() + 46);
        btnZeileHinzufuegen = UIUtils.createAddButton(zeileLabel, zeileButtonWidth);
        btnZeileHinzufuegen.addActionListener(e -> {
            // The button is normally already disabled in this state, but the listener checks again
            // and explains the reason instead of adding a row.
            if (isAllesOderRestAktiv()) {
                JOptionPane.showMessageDialog(parentDialog,
                        "Solange bei einer Zeile «Alles» oder «Rest» aktiviert ist, können keine weiteren Zeilen hinzugefügt werden.\nBitte deaktivieren Sie zuerst «Alles» bzw. «Rest».",
                        "Hinweis", JOptionPane.INFORMATION_MESSAGE);
                return;
            }
            addGebindeZeile();
        });

        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 0, 0));
        buttonPanel.setOpaque(false);
        buttonPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
        buttonPanel.setMaximumSize(new Dimension(Integer.MAX_VALUE, 48));
        buttonPanel.add(btnZeileHinzufuegen);

        JLabel heading = ProduktionErfassenVorlage.createSectionHeading("Auftragspositionen");
        heading.setAlignmentX(Component.LEFT_ALIGNMENT);
        add(heading);
        add(gebindeSectionHost);
        add(buttonPanel);
        // Now that the add button exists, its enabled and visible state is set from the initial
        // single row.
        updateAllesRestButtonStates();
    }

    /**
     * The value is kept for rows added later, and every existing row reloads its options; a row
     * keeps its selection only if the same entry is still offered.
     */
    public void setVerarbeitung(String haltbarkeit) {
        aktuelleVerarbeitung = haltbarkeit;
        aktualisiereGebindeOptionen(haltbarkeit);
    }

    /**
     * @return true, wenn mindestens eine vollständig ausgefüllte Position vorliegt
     */
    public boolean hatMindestensEineVollstaendigePosition() {
        // An empty row is skipped; a started but incomplete row (for example, container chosen but
        // no quantity) does not count either.
        for (GebindeFormRow row : gebindeRows) {
            if (!istZeileLeer(row) && istZeileVollstaendig(row)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Validiert die kombinierte Gebinde-/Mengenerfassung.
     */
    public boolean validateEingaben() {
        // Errors from all rows are collected into one message, numbered by 1-based row position.
        // Fully empty rows are ignored and do not shift the numbering. The method returns false on
        // any error. Otherwise the result of the packaging-versus-quantity confirmation decides.
        StringBuilder fehler = new StringBuilder();
        int ausgefuellt = 0;
        int restCount = 0;
        int allesCount = 0;

        for (int i = 0; i < gebindeRows.size(); i++) {
            GebindeFormRow row = gebindeRows.get(i);
            if (istZeileLeer(row)) {
                continue;
            }
            ausgefuellt++;
            String gebinde = (String) row.gebindeCombo.getSelectedItem();
            // The resolved quantity is checked rather than the raw text, so a row with «Alles» is
            // seen as "100%", a row with «Rest» as "Rest", and a percent-mode "40" as "40%".
            String menge = resolveMengeFuerSpeichern(row);
            String karton = row.kartonField.getText().trim();
            // Both the selection prompt and the custom-container placeholder count as no real
            // container.
            if (gebinde == null || "Bitte Auswählen".equals(gebinde)) {
                fehler.append("Zeile ").append(i + 1).append(": Bitte wählen Sie ein Gebinde aus.\n");
            } else if (SonstigesGebindeSupport.istComboPlatzhalter(gebinde)) {
                fehler.append("Zeile ").append(i + 1).append(": Bitte erfassen Sie das benutzerdefinierte Gebinde vollständig.\n");
            }
            if (menge.isEmpty()) {
                fehler.append("Zeile ").append(i + 1).append(": Bitte geben Sie eine Menge ein.\n");
            } else if ("Rest".equals(menge)) {
                restCount++;
            } else if ((row.prozentModus && istAllesMenge(menge)) || row.allesBox.isSelected()) {
                allesCount++;
            } else {
                try {
                    // A trailing percent sign is stripped before parsing; for example "40%" gives
                    // 40, which passes in percent mode, while "140%" gives 140 and fails the 100
                    // limit.
                    String numeric = menge.endsWith("%") ? menge.substring(0, menge.length() - 1).trim() : menge;
                    int n = Integer.parseInt(numeric);
                    if (n <= 0) {
                        fehler.append("Zeile ").append(i + 1).append(": Menge muss grösser als 0 sein.\n");
                    } else if (row.prozentModus && n > 100) {
                        fehler.append("Zeile ").append(i + 1).append(": Prozentwert darf höchstens 100 sein.\n");
                    }
                } catch (NumberFormatException nfe) {
                    fehler.append("Zeile ").append(i + 1).append(": Ungültige Menge.\n");
                }
            }
            // Bei Rest keine Verpackung erfassbar/gespeichert
            if (!karton.isEmpty() && !row.restBox.isSelected()) {
                try {
                    int k = Integer.parseInt(karton);
                    if (k == 1) {
                        fehler.append("Zeile ").append(i + 1).append(": Verpackung: Wert '1' ist nicht erlaubt.\n");
                    }
                    if (k <= 0) {
                        fehler.append("Zeile ").append(i + 1).append(": Verpackung muss grösser als 0 sein.\n");
                    }
                } catch (NumberFormatException nfe) {
                    fehler.append("Zeile ").append(i + 1).append(": Ungültige Verpackungs-Anzahl.\n");
                }
            }
        }

        // Rules across rows: at most one «Rest»; «Alles» only as the single filled row; «Rest»
        // only next to at least one other filled row. For example, «Rest» in row 1 with rows 2 to
        // 5 empty gives ausgefuellt = 1 and fails the last rule.
        if (restCount > 1) {
            fehler.append("«Rest» darf nur in einer Zeile aktiv sein.\n");
        }
        if (allesCount > 0 && ausgefuellt > 1) {
            fehler.append("Bei «Alles» darf nur eine Gebinde-Zeile vorhanden sein.\n");
        }
        if (restCount > 0 && ausgefuellt < 2) {
            fehler.append("«Rest» ist nur sinnvoll, wenn mindestens zwei Zeilen erfasst sind.\n");
        }

        // With no filled rows, only this warning is shown, even if other messages were collected.
        if (ausgefuellt == 0) {
            JOptionPane.showMessageDialog(parentDialog,
                    "Bitte erfassen Sie mindestens eine Auftragsposition (Gebinde und Menge).",
                    "Auftragspositionen fehlen", JOptionPane.WARNING_MESSAGE);
            return false;
        }
        if (fehler.length() > 0) {
            JOptionPane.showMessageDialog(parentDialog, "Bitte korrigieren Sie folgende Fehler:\n\n" + fehler,
                    "Validierungsfehler", JOptionPane.ERROR_MESSAGE);
            return false;
        }

        // Only plain piece-count rows are compared with their packaging; percent, «Alles» and
        // «Rest» rows have no piece count to compare. The raw field text is passed, and the first
        // conflict ends the search.
        boolean konflikt = false;
        for (GebindeFormRow row : gebindeRows) {
            if (istZeileLeer(row) || row.restBox.isSelected() || row.allesBox.isSelected() || row.prozentModus) {
                continue;
            }
            if (UIUtils.istVerpackungIstGroesserAlsMengeIst(
                    row.mengeField.getText(), row.kartonField.getText(), row.kartonField.isEnabled())) {
                konflikt = true;
                break;
            }
        }
        // The final result is left to this UIUtils call, which gets whether any row had packaging
        // larger than its quantity.
        return UIUtils.bestaetigeSpeichernWennVerpackungGroesserAlsMenge(parentDialog, konflikt);
    }

    /**
     * Persistiert die erfassten Positionen.
     */
    public void speichereFuerAuftrag(long auftragId) throws SQLException {
        // The method runs no validation of its own. Empty and incomplete rows are skipped without
        // using up an index, so filled rows at positions 2 and 4 are saved as indexes 1 and 2.
        int index = 1;
        for (GebindeFormRow row : gebindeRows) {
            if (istZeileLeer(row) || !istZeileVollstaendig(row)) {
                continue;
            }
            String gebinde = (String) row.gebindeCombo.getSelectedItem();
            String menge = resolveMengeFuerSpeichern(row);
            // A «Rest» row is always saved with empty packaging, whatever text its packaging field
            // holds.
            String karton = row.restBox.isSelected() ? "" : row.kartonField.getText().trim();
            // A SQLException ends the loop and reaches the caller; rows written before it are not
            // undone by this method.
            auftragspositionService.aktualisiereGebindeNachIndex(auftragId, index, gebinde, menge, karton);
            index++;
        }
    }

    /**
     * Three spellings count as the whole amount: "100", "100%" and "Alles".
     */
    private static boolean istAllesMenge(String menge) {
        return "100".equals(menge) || "100%".equals(menge) || "Alles".equals(menge);
    }

    /**
     * The checkboxes win over the typed text, with «Alles» checked first. Otherwise the text is
     * normalized to the row's mode: percent mode adds a missing sign ("25" becomes "25%"), piece
     * mode strips one ("25%" becomes "25"). Blank text gives an empty string.
     */
    private static String resolveMengeFuerSpeichern(GebindeFormRow row) {
        if (row.allesBox.isSelected()) {
            return "100%";
        }
        if (row.restBox.isSelected()) {
            return "Rest";
        }
        String menge = row.mengeField.getText().trim();
        if (menge.isEmpty()) {
            return "";
        }
        if (row.prozentModus) {
            return menge.endsWith("%") ? menge : menge + "%";
        }
        return menge.endsWith("%") ? menge.substring(0, menge.length() - 1).trim() : menge;
    }

    private boolean isAllesOderRestAktiv() {
        for (GebindeFormRow row : gebindeRows) {
            if (row.allesBox.isSelected() || row.restBox.isSelected()) {
                return true;
            }
        }
        return false;
    }

    /**
     * With only one row, every delete button is hidden, so the last row cannot be removed from the
     * grid.
     */
    private void aktualisiereLoeschenSichtbar() {
        final boolean darfLoeschen = gebindeRows.size() > 1;
        for (GebindeFormRow row : gebindeRows) {
            row.deleteButton.setVisible(darfLoeschen);
        }
    }

    /**
     * All flags are computed first and then applied to each row. While any row has «Alles» or
     * «Rest», every mode toggle is locked. «Alles» disables «Rest» everywhere. «Rest» disables
     * «Alles» everywhere but leaves «Rest» usable in other rows, so the choice can move between
     * rows. «Rest» needs more than one row, unless a row already has it checked and needs to clear
     * it.
     */
    private void updateAllesRestButtonStates() {
        boolean allesAktiv = false;
        boolean restAktiv = false;
        for (GebindeFormRow row : gebindeRows) {
            if (row.allesBox.isSelected()) {
                allesAktiv = true;
            }
            if (row.restBox.isSelected()) {
                restAktiv = true;
            }
        }

        final boolean mehrAlsEineZeile = gebindeRows.size() > 1;
        for (GebindeFormRow row : gebindeRows) {
            boolean toggleEnabled = !allesAktiv && !restAktiv && !row.allesBox.isSelected() && !row.restBox.isSelected();
            row.modusToggleButton.setEnabled(toggleEnabled);

            if (allesAktiv) {
                row.restBox.setEnabled(false);
                row.allesBox.setEnabled(true);
            } else if (restAktiv) {
                row.allesBox.setEnabled(false);
                row.restBox.setEnabled(mehrAlsEineZeile || row.restBox.isSelected());
            } else {
                row.allesBox.setEnabled(true);
                row.restBox.setEnabled(mehrAlsEineZeile);
            }
        }

        // The add button stays visible below the row limit but is disabled while «Alles» or «Rest»
        // is active.
        if (btnZeileHinzufuegen != null) {
            boolean mayAdd = gebindeRows.size() < MAX_ZEILEN && !allesAktiv && !restAktiv;
            btnZeileHinzufuegen.setEnabled(mayAdd);
            btnZeileHinzufuegen.setVisible(gebindeRows.size() < MAX_ZEILEN);
        }
    }

    /**
     * Each new row is loaded with the current processing type, gets its delete and checkbox
     * listeners, and then the grid and control states are rebuilt.
     */
    private void addGebindeZeile() {
        if (gebindeRows.size() >= MAX_ZEILEN) {
            JOptionPane.showMessageDialog(parentDialog, "Maximal 5 Gebinde-Zeilen erlaubt!");
            return;
        }
        GebindeFormRow row = new GebindeFormRow();
        gebindeRows.add(row);
        // The client property makes the row's combo listener ignore the selection changes caused
        // by loading the options.
        row.gebindeCombo.putClientProperty("isProgrammaticChange", true);
        row.ladeGebindeOptionen(aktuelleVerarbeitung);
        row.gebindeCombo.putClientProperty("isProgrammaticChange", false);
        row.deleteButton.addActionListener(e -> {
            // The delete button is hidden when only one row is left, but the listener checks the
            // same limit again before removing anything.
            if (gebindeRows.size() <= 1) {
                JOptionPane.showMessageDialog(parentDialog,
                        "Es muss mindestens eine Gebinde-Zeile erhalten bleiben.",
                        "Hinweis", JOptionPane.INFORMATION_MESSAGE);
                return;
            }
            // The row is removed from the list by identity; its components disappear when the grid
            // is rebuilt.
            gebindeRows.remove(row);
            rebuildGebindeGrid();
            updateAllesRestButtonStates();
        });
        wireAllesRestListeners(row);
        rebuildGebindeGrid();
        updateAllesRestButtonStates();
    }

    private void wireAllesRestListeners(GebindeFormRow row) {
        // Action listeners run after the checkbox has already toggled, so isSelected is the new
        // state, and each rejected step unchecks the box again.
        row.allesBox.addActionListener(e -> {
            if (row.allesBox.isSelected()) {
                // The row's own typed values are confirmed first, then the removal of other rows.
                // Declining either leaves all rows unchanged.
                if (!bestaetigeMengenfelderVorAllesOderRest(row, true)) {
                    row.allesBox.setSelected(false);
                    return;
                }
                if (gebindeRows.size() > 1) {
                    int confirm = JOptionPane.showConfirmDialog(parentDialog,
                            "Durch die Auswahl von «Alles» werden alle anderen Gebinde-Zeilen entfernt.\n\nMöchten Sie fortfahren?",
                            "Alles auswählen", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
                    if (confirm != JOptionPane.YES_OPTION) {
                        row.allesBox.setSelected(false);
                        return;
                    }
                    // Every other row is dropped, so «Alles» always ends as the only row.
                    gebindeRows.removeIf(other -> other != row);
                }
                row.restBox.setSelected(false);
                // «Alles» forces percent mode and a fixed read-only "100%", and clears the
                // packaging count.
                row.setProzentModus(true);
                setMengeSpecial(row, "100%");
                row.mengeField.setEditable(false);
                row.kartonField.setText("");
                // A rebuild is needed here because other rows may have just been removed.
                rebuildGebindeGrid();
            } else {
                // Unchecking removes only the special value, returns the row to piece mode and
                // recomputes whether packaging is allowed for the chosen container.
                clearMengeSpecial(row);
                row.mengeField.setEditable(true);
                row.setProzentModus(false);
                aktualisiereKartonEnable(row);
            }
            updateAllesRestButtonStates();
        });

        row.restBox.addActionListener(e -> {
            if (row.restBox.isSelected()) {
                // This guard repeats the enablement rule, in case the box is clicked while only
                // one row exists.
                if (gebindeRows.size() <= 1) {
                    row.restBox.setSelected(false);
                    JOptionPane.showMessageDialog(parentDialog,
                            "«Rest» ist nur verfügbar, wenn mehr als eine Gebinde-Zeile existiert.",
                            "Hinweis", JOptionPane.INFORMATION_MESSAGE);
                    return;
                }
                if (!bestaetigeMengenfelderVorAllesOderRest(row, false)) {
                    row.restBox.setSelected(false);
                    return;
                }
                // Only one row may hold «Rest». Any other row that has it is unchecked and made
                // editable again, and its packaging field is re-enabled according to its
                // container.
                for (GebindeFormRow other : gebindeRows) {
                    if (other != row && other.restBox.isSelected()) {
                        other.restBox.setSelected(false);
                        clearMengeSpecial(other);
                        other.mengeField.setEditable(true);
                        aktualisiereKartonEnable(other);
                    }
                }
                row.allesBox.setSelected(false);
                setMengeSpecial(row, "Rest");
                row.mengeField.setEditable(false);
                row.kartonField.setText("");
                // A «Rest» row gets no packaging, so the field is cleared and disabled, not just
                // cleared.
                row.kartonField.setEnabled(false);
            } else {
                clearMengeSpecial(row);
                row.mengeField.setEditable(true);
                aktualisiereKartonEnable(row);
            }
            updateAllesRestButtonStates();
        });
    }

    /**
     * A prompt appears only when the row has real input. Blank text, "Rest" and any istAllesMenge
     * value count as none, so a piece-mode "100" switches without asking. It returns true when
     * there is nothing to lose or the user agrees.
     */
    private boolean bestaetigeMengenfelderVorAllesOderRest(GebindeFormRow row, boolean fuerAlles) {
        String menge = row.mengeField.getText().trim();
        String karton = row.kartonField.getText().trim();
        boolean hatEingabe = (!menge.isEmpty() && !"Rest".equals(menge) && !istAllesMenge(menge))
                || !karton.isEmpty();
        if (!hatEingabe) {
            return true;
        }
        String modus = fuerAlles ? "Alles" : "Rest";
        int result = JOptionPane.showConfirmDialog(parentDialog,
                "Die bisherigen Mengenangaben in dieser Zeile werden durch «" + modus
                + "» ersetzt.\n\nMöchten Sie fortfahren?",
                modus + " aktivieren", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
        return result == JOptionPane.YES_OPTION;
    }

    /**
     * The field's document filter is removed for this write and restored afterwards, so text such
     * as "Rest" or "100%" reaches the field without passing that filter.
     */
    private static void setMengeSpecial(GebindeFormRow row, String text) {
        AbstractDocument doc = (AbstractDocument) row.mengeField.getDocument();
        DocumentFilter old = doc.getDocumentFilter();
        doc.setDocumentFilter(null);
        row.mengeField.setText(text);
        doc.setDocumentFilter(old);
    }

    /**
     * Only a special value is wiped, using the same filter bypass; a number the user typed stays.
     */
    private static void clearMengeSpecial(GebindeFormRow row) {
        String current = row.mengeField.getText().trim();
        if ("Rest".equals(current) || istAllesMenge(current)) {
            AbstractDocument doc = (AbstractDocument) row.mengeField.getDocument();
            DocumentFilter old = doc.getDocumentFilter();
            doc.setDocumentFilter(null);
            row.mengeField.setText("");
            doc.setDocumentFilter(old);
        }
    }

    /**
     * Packaging is allowed only outside «Rest» and only for a selected container that has a
     * packaging unit in the product configuration. The text is cleared whenever the field is
     * disabled, so no hidden value reaches validation or saving.
     */
    private void aktualisiereKartonEnable(GebindeFormRow row) {
        if (row.restBox.isSelected()) {
            row.kartonField.setEnabled(false);
            return;
        }
        String selectedGebinde = (String) row.gebindeCombo.getSelectedItem();
        boolean kartonMoeglich = selectedGebinde != null && !"Bitte Auswählen".equals(selectedGebinde)
                && ProductConfigurationManager.getInstance().hatVerpackungseinheit(selectedGebinde);
        row.kartonField.setEnabled(kartonMoeglich);
        if (!kartonMoeglich) {
            row.kartonField.setText("");
        }
    }

    /**
     * Row 0 of the grid holds the headers and row i holds list entry i - 1. Columns are container,
     * mode, quantity, checkboxes, packaging and delete, and only columns 0, 2 and 4 take extra
     * width, in a 2:1:1 ratio.
     */
    private void rebuildGebindeGrid() {
        gebindeRowsPanel.removeAll();
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.insets = new Insets(0, 0, 0, 0);
        gbc.fill = GridBagConstraints.BOTH;
        gbc.anchor = GridBagConstraints.NORTHWEST;
        gbc.gridy = 0;

        gbc.gridx = 0;
        gbc.weightx = 2.0;
        gebindeRowsPanel.add(ProduktionErfassenVorlage.createTableHeaderCell("Gebinde"), gbc);
        gbc.gridx = 1;
        gbc.weightx = 0;
        gebindeRowsPanel.add(ProduktionErfassenVorlage.createTableHeaderCell("Modus"), gbc);
        gbc.gridx = 2;
        gbc.weightx = 1.0;
        gebindeRowsPanel.add(ProduktionErfassenVorlage.createTableHeaderCell("Menge"), gbc);
        gbc.gridx = 3;
        gbc.weightx = 0;
        gebindeRowsPanel.add(ProduktionErfassenVorlage.createTableHeaderCell(""), gbc);
        gbc.gridx = 4;
        gbc.weightx = 1.0;
        gebindeRowsPanel.add(ProduktionErfassenVorlage.createTableHeaderCell("Verpackung"), gbc);
        gbc.gridx = 5;
        gbc.weightx = 0;
        gebindeRowsPanel.add(ProduktionErfassenVorlage.createTableHeaderCell(""), gbc);

        for (int i = 0; i < gebindeRows.size(); i++) {
            GebindeFormRow row = gebindeRows.get(i);
            gbc.gridy = i + 1;
            // The header row uses zero insets, so the spacing for data rows is set again for each
            // row.
            gbc.insets = new Insets(8, 6, 8, 6);
            gbc.fill = GridBagConstraints.HORIZONTAL;
            gbc.anchor = GridBagConstraints.CENTER;

            gbc.gridx = 0;
            gbc.weightx = 2.0;
            gebindeRowsPanel.add(row.gebindeAuswahlPanel, gbc);

            gbc.gridx = 1;
            gbc.weightx = 0;
            gbc.fill = GridBagConstraints.NONE;
            gebindeRowsPanel.add(row.modusToggleButton, gbc);

            gbc.gridx = 2;
            gbc.weightx = 1.0;
            gbc.fill = GridBagConstraints.HORIZONTAL;
            gebindeRowsPanel.add(row.mengeField, gbc);

            gbc.gridx = 3;
            gbc.weightx = 0;
            gbc.fill = GridBagConstraints.NONE;
            gebindeRowsPanel.add(row.allesRestPanel, gbc);

            gbc.gridx = 4;
            gbc.weightx = 1.0;
            gbc.fill = GridBagConstraints.HORIZONTAL;
            gebindeRowsPanel.add(row.kartonField, gbc);

            gbc.gridx = 5;
            gbc.weightx = 0;
            gbc.fill = GridBagConstraints.NONE;
            gebindeRowsPanel.add(row.deleteButton, gbc);
            gbc.fill = GridBagConstraints.HORIZONTAL;
        }

        // Row count may have changed, so delete visibility and the fixed viewport and section
        // heights are reapplied after the new content is laid out.
        aktualisiereLoeschenSichtbar();
        gebindeRowsPanel.revalidate();
        gebindeRowsPanel.repaint();
        if (gebindeRowsScroll != null) {
            ProduktionDialogLayout.lockGebindeRowsViewportHeight(gebindeRowsScroll);
        }
        if (gebindeSectionHost != null) {
            ProduktionDialogLayout.applyGebindeSectionFixedHeight(gebindeSectionHost, false);
            gebindeSectionHost.revalidate();
        }
        revalidate();
        repaint();
    }

    /**
     * Each combo reload is wrapped in the same programmatic-change flag as in addGebindeZeile, so
     * the reload does not trigger the row's selection handling.
     */
    private void aktualisiereGebindeOptionen(String haltbarkeit) {
        for (GebindeFormRow row : gebindeRows) {
            row.gebindeCombo.putClientProperty("isProgrammaticChange", true);
            row.ladeGebindeOptionen(haltbarkeit);
            row.gebindeCombo.putClientProperty("isProgrammaticChange", false);
        }
    }

    /**
     * A row counts as empty only if all five inputs are blank: no container beyond the prompt, no
     * quantity, neither checkbox and no packaging.
     */
    private boolean istZeileLeer(GebindeFormRow row) {
        String gebinde = (String) row.gebindeCombo.getSelectedItem();
        return (gebinde == null || gebinde.trim().isEmpty() || "Bitte Auswählen".equals(gebinde))
                && row.mengeField.getText().trim().isEmpty()
                && !row.allesBox.isSelected()
                && !row.restBox.isSelected()
                && row.kartonField.getText().trim().isEmpty();
    }

    /**
     * Only presence is checked here, not whether the numbers are valid; that is done in
     * validateEingaben.
     */
    private boolean istZeileVollstaendig(GebindeFormRow row) {
        String gebinde = (String) row.gebindeCombo.getSelectedItem();
        String menge = resolveMengeFuerSpeichern(row);
        return gebinde != null && !"Bitte Auswählen".equals(gebinde)
                && !SonstigesGebindeSupport.istComboPlatzhalter(gebinde)
                && !menge.isEmpty();
    }

    /**
     * Inner class, so its listeners can reach parentDialog and the panel's static helpers; the
     * panel wires «Alles», «Rest» and delete handling from outside.
     */
    private class GebindeFormRow {
        final JComboBox<String> gebindeCombo;
        final JButton editGebindeButton;
        final JPanel gebindeAuswahlPanel;
        final JTextField mengeField = new JTextField(6);
        final JTextField kartonField = new JTextField(6);
        final JCheckBox allesBox = new JCheckBox("Alles");
        final JCheckBox restBox = new JCheckBox("Rest");
        final JPanel allesRestPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 0));
        final JButton modusToggleButton = new JButton("Stk");
        final JButton deleteButton = ProduktionErfassenVorlage.createTrashIconButton();
        /**
         * false means pieces (label "Stk") and true means percent (label "%"). Change it only
         * through setProzentModus so the label stays in step.
         */
        boolean prozentModus;

        GebindeFormRow() {
            // Both fields get the numeric filter that setMengeSpecial and clearMengeSpecial later
            // bypass.
            UIUtils.applyNumericFilter(mengeField);
            UIUtils.applyNumericFilter(kartonField);

            allesBox.setOpaque(false);
            restBox.setOpaque(false);
            allesRestPanel.setOpaque(false);
            allesRestPanel.setAlignmentY(Component.CENTER_ALIGNMENT);
            allesRestPanel.add(allesBox);
            allesRestPanel.add(restBox);

            // Fixed 36 px square, with preferred, minimum and maximum all set, so the grid cannot
            // stretch or squeeze the toggle.
            final int modusPx = 36;
            final Dimension modusSize = new Dimension(modusPx, modusPx);
            final Font modusFont = Config.getAppTextFont();
            modusToggleButton.setFont(
                    modusFont != null ? modusFont.deriveFont(Font.BOLD) : Config.getAppFont().deriveFont(Font.BOLD, 14f));
            modusToggleButton.setPreferredSize(modusSize);
            modusToggleButton.setMinimumSize(modusSize);
            modusToggleButton.setMaximumSize(modusSize);
            modusToggleButton.setMargin(new Insets(0, 0, 0, 0));
            modusToggleButton.setFocusPainted(false);
            modusToggleButton.setOpaque(true);
            modusToggleButton.setBackground(Color.WHITE);
            modusToggleButton.setForeground(Color.BLACK);
            modusToggleButton.setBorder(BorderFactory.createCompoundBorder(
                    BorderFactory.createLineBorder(new Color(180, 180, 180), 1),
                    BorderFactory.createEmptyBorder(0, 0, 0, 0)));
            modusToggleButton.setToolTipText("Klicken zum Umschalten zwischen Stück (Stk) und Prozent (%)");
            // Switching modes is ignored while «Alles» or «Rest» is set. Existing quantity and
            // packaging are cleared after a notice, because the same number would mean something
            // else; the notice offers no way to cancel.
            modusToggleButton.addActionListener(e -> {
                if (allesBox.isSelected() || restBox.isSelected()) {
                    return;
                }
                final boolean nachProzent = !prozentModus;
                if (hatMengeOderVerpackungEingabe()) {
                    final String von = prozentModus ? "Prozent" : "Stück";
                    final String nach = nachProzent ? "Prozent" : "Stück";
                    JOptionPane.showMessageDialog(parentDialog,
                            "Für diese Gebinde-Zeile sind bereits Werte eingetragen.\n\nBeim Wechsel von «" + von
                                    + "» zu «" + nach + "» werden die bisherigen Einträge zurückgesetzt, "
                                    + "da sich die Bedeutung der Zahl ändert.",
                            "Hinweis", JOptionPane.INFORMATION_MESSAGE);
                    mengeField.setText("");
                    kartonField.setText("");
                }
                setProzentModus(nachProzent);
            });

            // The combo starts with only the prompt entry; real options come later from
            // ladeGebindeOptionen.
            gebindeCombo = new JComboBox<>();
            gebindeCombo.addItem("Bitte Auswählen");
            gebindeCombo.setSelectedIndex(0);
            ProduktionDialogLayout.applyGebindeFormRowFieldHeights(gebindeCombo, mengeField, kartonField);
            editGebindeButton = ProduktionSonstigesGebindeUi.createBearbeitenButton();
            final Runnable refreshBearbeiten = () -> ProduktionSonstigesGebindeUi.aktualisiereBearbeitenButton(gebindeCombo, editGebindeButton);
            editGebindeButton.addActionListener(ev -> ProduktionSonstigesGebindeUi.bearbeiteSonstigesInZeile(
                    parentDialog, gebindeCombo, refreshBearbeiten));

            gebindeAuswahlPanel = new JPanel(new BorderLayout(4, 0));
            gebindeAuswahlPanel.setOpaque(false);
            gebindeAuswahlPanel.add(gebindeCombo, BorderLayout.CENTER);
            gebindeAuswahlPanel.add(editGebindeButton, BorderLayout.EAST);
            ProduktionSonstigesGebindeUi.aktualisiereBearbeitenButton(gebindeCombo, editGebindeButton);

            // A one-element array so the lambda can change it. It suppresses the listener during
            // its own reselection, while the client property covers reloads triggered from
            // outside.
            final boolean[] isProgrammaticChange = {false};
            gebindeCombo.addActionListener(e -> {
                Boolean isProgChange = (Boolean) gebindeCombo.getClientProperty("isProgrammaticChange");
                if (isProgrammaticChange[0] || (isProgChange != null && isProgChange)) {
                    return;
                }
                String selectedGebinde = (String) gebindeCombo.getSelectedItem();
                if (selectedGebinde != null && !"Bitte Auswählen".equals(selectedGebinde)) {
                    // A «Rest» row keeps its packaging field disabled whatever container is
                    // chosen.
                    if (!restBox.isSelected()) {
                        boolean kartonMoeglich = ProductConfigurationManager.getInstance().hatVerpackungseinheit(selectedGebinde);
                        kartonField.setEnabled(kartonMoeglich);
                        if (!kartonMoeglich) {
                            kartonField.setText("");
                        }
                    }
                    // Choosing an existing «Sonstiges: » entry opens its editor. The method then
                    // returns early, skipping the edit-button refresh at the end; a refresh
                    // callback is passed to the editor instead.
                    if (selectedGebinde.startsWith("Sonstiges: ")) {
                        ProduktionSonstigesGebindeUi.bearbeiteSonstigesInZeile(parentDialog, gebindeCombo, refreshBearbeiten);
                        return;
                    } else if (SonstigesGebindeSupport.istComboPlatzhalter(selectedGebinde)) {
                        Frame parentFrame = ProduktionSonstigesGebindeUi.resolveOwnerFrame(parentDialog);
                        GebindeDialog gebindeDialog = new GebindeDialog(parentFrame, null, true);
                        gebindeDialog.setVisible(true);
                        if (gebindeDialog.isGespeichert()) {
                            Integer gebindeId = gebindeDialog.getGespeicherteGebindeId();
                            if (gebindeId != null) {
                                String beschreibung = gebindeDialog.getBezeichnung();
                                String sonstigesMitBeschreibung = SonstigesGebindeSupport.kanonischeBezeichnung(
                                        beschreibung != null ? beschreibung.trim() : "");
                                boolean exists = false;
                                // The canonical entry is added only if the combo does not already
                                // hold the same text, so repeated creation does not duplicate
                                // entries.
                                for (int i = 0; i < gebindeCombo.getItemCount(); i++) {
                                    if (sonstigesMitBeschreibung.equals(gebindeCombo.getItemAt(i))) {
                                        exists = true;
                                        break;
                                    }
                                }
                                if (!exists) {
                                    gebindeCombo.addItem(sonstigesMitBeschreibung);
                                }
                                isProgrammaticChange[0] = true;
                                gebindeCombo.setSelectedItem(sonstigesMitBeschreibung);
                                isProgrammaticChange[0] = false;
                                ProduktionSonstigesGebindeUi.entferneStandardSonstigesAusCombo(gebindeCombo);
                                // The new id is stored twice: once as the latest custom id, and
                                // once keyed by the entry text, for example "gebindeId_" followed
                                // by the canonical name.
                                gebindeCombo.putClientProperty("sonstigesGebindeId", gebindeId);
                                gebindeCombo.putClientProperty("gebindeId_" + sonstigesMitBeschreibung, gebindeId);
                                if (!restBox.isSelected()) {
                                    boolean kartonOk = ProductConfigurationManager.getInstance().hatVerpackungseinheit(sonstigesMitBeschreibung);
                                    kartonField.setEnabled(kartonOk);
                                    if (!kartonOk) {
                                        kartonField.setText("");
                                    }
                                }
                            } else {
                                JOptionPane.showMessageDialog(parentDialog,
                                        "Fehler beim Erstellen des Gebindes.", "Fehler", JOptionPane.ERROR_MESSAGE);
                                isProgrammaticChange[0] = true;
                                gebindeCombo.setSelectedIndex(0);
                                isProgrammaticChange[0] = false;
                                return;
                            }
                        } else {
                            isProgrammaticChange[0] = true;
                            gebindeCombo.setSelectedIndex(0);
                            isProgrammaticChange[0] = false;
                            return;
                        }
                    }
                } else if (!restBox.isSelected()) {
                    kartonField.setEnabled(false);
                    kartonField.setText("");
                }
                ProduktionSonstigesGebindeUi.aktualisiereBearbeitenButton(gebindeCombo, editGebindeButton);
            });
            // Packaging starts disabled until a container with a packaging unit is chosen.
            kartonField.setEnabled(false);
        }

        /**
         * Same test as bestaetigeMengenfelderVorAllesOderRest: special quantity values and blanks
         * do not count as input.
         */
        boolean hatMengeOderVerpackungEingabe() {
            String menge = mengeField.getText().trim();
            String karton = kartonField.getText().trim();
            return (!menge.isEmpty() && !"Rest".equals(menge) && !istAllesMenge(menge)) || !karton.isEmpty();
        }

        void setProzentModus(boolean prozent) {
            prozentModus = prozent;
            modusToggleButton.setText(prozent ? "%" : "Stk");
        }

        /**
         * The combo is rebuilt from scratch after the current selection is noted. A null
         * processing type or the value "Bitte auswählen" means no filter. An empty allowed list
         * falls back to every container whose status is TRUE. In both branches, names starting
         * with "Sonstiges" are left out.
         */
        void ladeGebindeOptionen(String haltbarkeit) {
            String vorher = (String) gebindeCombo.getSelectedItem();
            gebindeCombo.removeAllItems();
            gebindeCombo.addItem("Bitte Auswählen");
            try {
                List<String> zulaessige = haltbarkeit != null && !"Bitte auswählen".equals(haltbarkeit)
                        ? ProductConfigurationManager.getInstance().getZulaessigeGebinde(haltbarkeit)
                        : List.of();
                if (zulaessige.isEmpty()) {
                    List<Map<String, Object>> alleGebinde = ProductConfigurationManager.getInstance().getAlleGebindeMitID();
                    for (Map<String, Object> item : alleGebinde) {
                        String name = (String) item.get("bezeichnung");
                        Boolean status = (Boolean) item.get("status");
                        if (Boolean.TRUE.equals(status) && name != null && !name.startsWith("Sonstiges")) {
                            gebindeCombo.addItem(name);
                        }
                    }
                } else {
                    for (String g : zulaessige) {
                        if (g != null && !g.startsWith("Sonstiges")) {
                            gebindeCombo.addItem(g);
                        }
                    }
                }
                // One item means only the prompt entry was added, so no container was found.
                if (gebindeCombo.getItemCount() <= 1) {
                    logger.logWarning("AuftragspositionenEingabePanel: Keine Gebinde in der Datenbank gefunden");
                }
                boolean sonstigesMitBeschreibung = false;
                for (int i = 0; i < gebindeCombo.getItemCount(); i++) {
                    String item = gebindeCombo.getItemAt(i);
                    if (item != null && item.startsWith("Sonstiges: ")) {
                        sonstigesMitBeschreibung = true;
                        break;
                    }
                }
                ProduktionSonstigesGebindeUi.entferneStandardSonstigesAusCombo(gebindeCombo);
                // "Benutzerdefiniert..." is appended only when the configuration allows custom
                // containers.
                if (ProductConfigurationManager.getInstance().istSonstigesErlaubt() && !sonstigesMitBeschreibung) {
                    gebindeCombo.addItem("Benutzerdefiniert...");
                }
            } catch (Exception ex) {
                logger.logError("AuftragspositionenEingabePanel: Gebinde laden", ex);
            }
            // The previous selection is restored only if the same text is in the new list, and
            // then the method returns at once. Otherwise the prompt entry is selected.
            if (vorher != null) {
                for (int i = 0; i < gebindeCombo.getItemCount(); i++) {
                    if (vorher.equals(gebindeCombo.getItemAt(i))) {
                        gebindeCombo.setSelectedIndex(i);
                        return;
                    }
                }
            }
            gebindeCombo.setSelectedIndex(0);
            // Only the fallback path queues this edit-button refresh on the event thread; the path
            // that restores a previous selection returns before reaching it.
            SwingUtilities.invokeLater(() -> ProduktionSonstigesGebindeUi.aktualisiereBearbeitenButton(gebindeCombo, editGebindeButton));
        }
    }
}
