/*
 * Builds and manages a Swing section for entering up to five Gebinde rows, each with a selection
 * and quantity fields. The rows list is the model: adding or deleting a row changes the list
 * first, then rebuild re-lays the whole grid from it and refreshes button visibility. The
 * constructor assembles a heading, a fixed-height card holding the scrolled row grid and the add
 * button, and an optional hint. When mitSoll is set, extra Soll columns appear and the Ist
 * packaging field is locked. validiereFuerBeenden checks the rows before finishing.
 */
package gui.component;

import gui.util.ProduktionDialogLayout;
import gui.util.ProduktionErfassenVorlage;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import util.UIUtils;

public final class ProduktionGebindeGrid {

    /**
     * Upper bound on rows, enforced by both add paths; aktualisiereHinzufuegenSichtbar hides the
     * add button once it is reached.
     */
    public static final int MAX_ZEILEN = 5;
    /**
     * Row count that ensureMindestZeilen fills up to; together with the delete rules it keeps at
     * least one row after the first fill.
     */
    public static final int DEFAULT_SICHTBARE_ZEILEN = 1;

    private final JDialog parent;
    private final boolean mitSoll;
    /**
     * When true, deleting a row that is not empty asks for confirmation first; empty rows are
     * always removed without asking.
     */
    private final boolean deleteBestaetigen;
    /**
     * Receives the row whose selection changed, after the delete buttons have been refreshed; may
     * be null.
     */
    private final Consumer<ProduktionGebindeFormRow> onAuswahlGeaendert;

    /**
     * Live model read by rebuild; getRows hands out this same list, so outside changes only show
     * after rebuild.
     */
    private final List<ProduktionGebindeFormRow> rows = new ArrayList<>();
    private final JPanel rowsPanel = new JPanel(new GridBagLayout());
    private final JScrollPane rowsScroll;
    private final JPanel addButtonHost;
    private final JPanel tableCard = new JPanel(new BorderLayout());
    private final JPanel root;
    private final JButton btnZeileHinzufuegen;

    /**
     * Last non-empty option list seen, reused for rows added without options (such as
     * addZeile(null) from the button); null until one arrives.
     */
    private List<String> letzteOptionen;

    public ProduktionGebindeGrid(JDialog parent,
                                 boolean mitSoll,
                                 boolean deleteBestaetigen,
                                 String hinweisText,
                                 Consumer<ProduktionGebindeFormRow> onAuswahlGeaendert,
                                 Runnable onZeileHinzufuegen) {
        this.parent = parent;
        this.mitSoll = mitSoll;
        this.deleteBestaetigen = deleteBestaetigen;
        this.onAuswahlGeaendert = onAuswahlGeaendert;

        String zeileLabel = "Weitere Gebinde-Zeile hinzufügen";
        // Width grows with the label: its 32 characters give 32 * 12 + 46 = 430, above the 150
        // floor.
        int zeileButtonWidth = Math.max(150, zeileLabel.length() * 12 + 46);
        btnZeileHinzufuegen = UIUtils.createAddButton(zeileLabel, zeileButtonWidth);
        // A caller-supplied action takes over adding entirely; otherwise addZeile(null) adds a row
        // with the remembered options and warns at the maximum.
        btnZeileHinzufuegen.addActionListener(e -> {
            if (onZeileHinzufuegen != null) {
                onZeileHinzufuegen.run();
            } else {
                addZeile(null);
            }
        });

        rowsPanel.setOpaque(true);
        rowsPanel.setBackground(ProduktionErfassenVorlage.SURFACE);
        rowsScroll = ProduktionDialogLayout.wrapGebindeRowsForFixedViewport(rowsPanel);
        addButtonHost = new JPanel(new FlowLayout(FlowLayout.CENTER, 0, 0));
        addButtonHost.setOpaque(false);
        int addH = ProduktionDialogLayout.computeGebindeAddButtonRowHeight();
        // The button row gets a fixed height so the card keeps its size even when the button
        // itself is hidden; the width of 1 leaves the width to the surrounding layout.
        addButtonHost.setPreferredSize(new Dimension(1, addH));
        addButtonHost.setMinimumSize(new Dimension(0, addH));
        addButtonHost.setMaximumSize(new Dimension(Integer.MAX_VALUE, addH));
        addButtonHost.add(btnZeileHinzufuegen);

        tableCard.setOpaque(true);
        tableCard.setBackground(ProduktionErfassenVorlage.SURFACE);
        tableCard.add(rowsScroll, BorderLayout.CENTER);
        tableCard.add(addButtonHost, BorderLayout.SOUTH);
        ProduktionDialogLayout.applyGebindeSectionFixedHeight(tableCard, true);

        root = new JPanel();
        root.setLayout(new BoxLayout(root, BoxLayout.Y_AXIS));
        root.setOpaque(false);

        JLabel heading = ProduktionErfassenVorlage.createSectionHeading("Gebinde und Mengen");
        heading.setAlignmentX(Component.LEFT_ALIGNMENT);
        root.add(heading);

        tableCard.setAlignmentX(Component.LEFT_ALIGNMENT);
        root.add(tableCard);

        // The hint is only added for non-blank text, and its maximum height is capped at its
        // preferred height plus 16 so BoxLayout does not stretch it vertically.
        if (hinweisText != null && !hinweisText.isBlank()) {
            JPanel hint = ProduktionErfassenVorlage.createHinweisLabel(hinweisText);
            hint.setAlignmentX(Component.LEFT_ALIGNMENT);
            hint.setMaximumSize(new Dimension(Integer.MAX_VALUE, hint.getPreferredSize().height + 16));
            root.add(hint);
        }
    }

    public JPanel getRoot() {
        return root;
    }

    /** Section-Panel mit Tabelle und +-Button (ohne Ueberschrift und Hinweis). */
    public JPanel getSectionHost() {
        return tableCard;
    }

    public JButton getBtnZeileHinzufuegen() {
        return btnZeileHinzufuegen;
    }

    public List<ProduktionGebindeFormRow> getRows() {
        return rows;
    }

    /**
     * Leaves zero rows; ensureMindestZeilen restores the minimum row afterwards.
     */
    public void clear() {
        rows.clear();
        rebuild();
    }

    /**
     * Null or empty options keep the remembered list; the grid is rebuilt only if a row was
     * actually added.
     */
    public void ensureMindestZeilen(List<String> optionen) {
        if (optionen != null && !optionen.isEmpty()) {
            letzteOptionen = optionen;
        }
        boolean added = false;
        // Stops at the minimum count, or when addZeileInternal refuses at MAX_ZEILEN.
        while (rows.size() < DEFAULT_SICHTBARE_ZEILEN && addZeileInternal(letzteOptionen)) {
            added = true;
        }
        if (added) {
            rebuild();
            aktualisiereHinzufuegenSichtbar();
        }
    }

    public ProduktionGebindeFormRow addZeile(List<String> optionen) {
        return addZeile(optionen, true);
    }

    /** @param warnBeiMaximum bei false keine Meldung, wenn das Maximum erreicht ist */
    public ProduktionGebindeFormRow addZeile(List<String> optionen, boolean warnBeiMaximum) {
        // Returns null at the limit, with or without the message, so callers must handle a null
        // row.
        if (rows.size() >= MAX_ZEILEN) {
            if (warnBeiMaximum) {
                JOptionPane.showMessageDialog(UIUtils.dialogParent(parent),
                        "Maximal " + MAX_ZEILEN + " Gebinde-Zeilen erlaubt!");
            }
            return null;
        }
        if (optionen != null && !optionen.isEmpty()) {
            letzteOptionen = optionen;
        }
        // Example: after addZeile(listA), a later addZeile(null) builds the new row with listA.
        ProduktionGebindeFormRow row = createRow(optionen != null && !optionen.isEmpty() ? optionen : letzteOptionen);
        rows.add(row);
        rebuild();
        aktualisiereHinzufuegenSichtbar();
        return row;
    }

    /** Zeile anlegen ohne rebuild/warn (Hilfsmethode fuer ensureMindestZeilen). */
    private boolean addZeileInternal(List<String> optionen) {
        if (rows.size() >= MAX_ZEILEN) {
            return false;
        }
        // Adds without rebuilding; the caller must rebuild once after its loop.
        rows.add(createRow(optionen));
        return true;
    }

    private ProduktionGebindeFormRow createRow(List<String> optionen) {
        // Each row reports selection changes here so delete visibility is recomputed before the
        // outer callback runs.
        ProduktionGebindeFormRow row = new ProduktionGebindeFormRow(parent, mitSoll,
                r -> {
                    aktualisiereLoeschenSichtbar();
                    if (onAuswahlGeaendert != null) {
                        onAuswahlGeaendert.accept(r);
                    }
                });
        // With no usable options, the row keeps whatever its combo held initially.
        if (optionen != null && !optionen.isEmpty()) {
            row.setGebindeOptionen(optionen);
        }
        // In Soll mode the Ist packaging field is disabled and greyed out.
        if (mitSoll) {
            row.kartonIstField.setEnabled(false);
            row.kartonIstField.setBackground(ProduktionErfassenVorlage.disabledInputBackground());
        }
        setupDeleteListener(row);
        return row;
    }

    /**
     * Header cells go in grid row 0 and model row i in grid row i + 1, in the same column order.
     * With mitSoll that gives six columns, without it four. The Gebinde column gets weight 2,
     * quantity columns 1, and the action column 0.
     */
    public void rebuild() {
        rowsPanel.removeAll();

        GridBagConstraints gbc = new GridBagConstraints();
        gbc.insets = new Insets(0, 0, 0, 0);
        gbc.fill = GridBagConstraints.BOTH;
        gbc.anchor = GridBagConstraints.NORTHWEST;
        gbc.gridy = 0;

        int col = 0;
        gbc.gridx = col++;
        gbc.weightx = 2.0;
        rowsPanel.add(ProduktionErfassenVorlage.createTableHeaderCell("Gebinde"), gbc);

        if (mitSoll) {
            gbc.gridx = col++;
            gbc.weightx = 1.0;
            rowsPanel.add(ProduktionErfassenVorlage.createTableHeaderCell("Menge (Soll)"), gbc);
        }
        gbc.gridx = col++;
        gbc.weightx = 1.0;
        rowsPanel.add(ProduktionErfassenVorlage.createTableHeaderCell("Menge (Ist)"), gbc);

        if (mitSoll) {
            gbc.gridx = col++;
            gbc.weightx = 1.0;
            rowsPanel.add(ProduktionErfassenVorlage.createTableHeaderCell("Verpkg. (Soll)"), gbc);
        }
        gbc.gridx = col++;
        gbc.weightx = 1.0;
        rowsPanel.add(ProduktionErfassenVorlage.createTableHeaderCell(mitSoll ? "Verpkg. (Ist)" : "Verpackung (Ist)"), gbc);

        // Last column uses col without incrementing, matching the per-row action cell below.
        gbc.gridx = col;
        gbc.weightx = 0.0;
        rowsPanel.add(ProduktionErfassenVorlage.createTableHeaderCell(""), gbc);

        // Zero vertical weight keeps rows packed at the top instead of spreading over spare
        // height.
        gbc.weighty = 0.0;

        for (int i = 0; i < rows.size(); i++) {
            ProduktionGebindeFormRow row = rows.get(i);
            gbc.gridy = i + 1;
            gbc.gridwidth = 1;
            // Header cells use zero insets and BOTH fill, so each data row resets these before
            // adding.
            gbc.insets = new Insets(8, 6, 8, 6);
            gbc.fill = GridBagConstraints.HORIZONTAL;
            gbc.anchor = GridBagConstraints.NORTHWEST;

            col = 0;
            gbc.gridx = col++;
            gbc.weightx = 2.0;
            rowsPanel.add(row.gebindeAuswahlPanel, gbc);

            if (mitSoll) {
                gbc.gridx = col++;
                gbc.weightx = 1.0;
                rowsPanel.add(row.sollMengeField, gbc);
            }
            gbc.gridx = col++;
            gbc.weightx = 1.0;
            rowsPanel.add(row.istMengeField, gbc);

            if (mitSoll) {
                gbc.gridx = col++;
                gbc.weightx = 1.0;
                rowsPanel.add(row.kartonSollField, gbc);
            }
            gbc.gridx = col++;
            gbc.weightx = 1.0;
            rowsPanel.add(row.kartonIstField, gbc);

            gbc.gridx = col;
            gbc.weightx = 0.0;
            // NONE keeps the delete button panel at its natural size within the action column.
            gbc.fill = GridBagConstraints.NONE;
            gbc.anchor = GridBagConstraints.WEST;
            JPanel actions = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 0));
            actions.setOpaque(false);
            actions.add(row.deleteButton);
            rowsPanel.add(actions, gbc);
        }

        // Delete visibility depends on the new row count, so it is refreshed after the rows are
        // re-added.
        aktualisiereLoeschenSichtbar();
        rowsPanel.revalidate();
        rowsPanel.repaint();

        // Row count changes the grid's preferred height, so the viewport lock and the card height
        // are reapplied after every rebuild.
        ProduktionDialogLayout.lockGebindeRowsViewportHeight(rowsScroll);
        ProduktionDialogLayout.applyGebindeSectionFixedHeight(tableCard, true);
        tableCard.revalidate();
        root.revalidate();
        root.repaint();
    }

    public void aktualisiereHinzufuegenSichtbar() {
        // Only the button is hidden at the limit; its host stays visible so the reserved button
        // row keeps its space.
        boolean sichtbar = rows.size() < MAX_ZEILEN;
        btnZeileHinzufuegen.setVisible(sichtbar);
        addButtonHost.setVisible(true);
    }

    private void aktualisiereLoeschenSichtbar() {
        // Delete is offered only with two or more rows, so the last remaining row cannot be
        // removed; the delete listener repeats this check.
        boolean darfLoeschen = rows.size() > 1;
        for (ProduktionGebindeFormRow row : rows) {
            row.deleteButton.setVisible(darfLoeschen);
        }
    }

    /**
     * Affects the add button and the rows existing at call time; rows added later are not disabled
     * by this call.
     */
    public void deaktiviereAlle(String tooltip) {
        btnZeileHinzufuegen.setEnabled(false);
        btnZeileHinzufuegen.setToolTipText(tooltip);
        for (ProduktionGebindeFormRow row : rows) {
            row.deaktiviereBearbeitung(tooltip);
        }
    }

    /**
     * Returns a new list of each row's combo, in display order.
     */
    public List<JComboBox<String>> combos() {
        List<JComboBox<String>> list = new ArrayList<>();
        for (ProduktionGebindeFormRow row : rows) {
            list.add(row.gebindeCombo);
        }
        return list;
    }

    /**
     * Empty rows are skipped. The first non-empty row lacking a Gebinde or an Ist quantity stops
     * validation with a warning. At least one complete row is also required. Example: rows [empty,
     * complete] pass; rows that are all empty fail with the last message.
     */
    public boolean validiereFuerBeenden(Component parent) {
        boolean hatVollstaendigeZeile = false;
        for (int i = 0; i < rows.size(); i++) {
            ProduktionGebindeFormRow row = rows.get(i);
            if (row.istLeer()) {
                continue;
            }
            // The reported number is the 1-based position in the list, counting skipped empty
            // rows, so it matches what the user sees.
            if (!row.hatGebindeAuswahl()) {
                UIUtils.showMessageDialog(parent,
                        "Bitte wählen Sie in Zeile " + (i + 1) + " ein Gebinde aus.",
                        "Angaben unvollständig", JOptionPane.WARNING_MESSAGE);
                return false;
            }
            if (!row.hatIstMenge()) {
                UIUtils.showMessageDialog(parent,
                        "Zum Beenden muss für jede gewählte Gebinde-Zeile eine Menge (Ist) grösser 0 erfasst sein.",
                        "Angaben unvollständig", JOptionPane.WARNING_MESSAGE);
                // Moves focus to the offending row's Ist field so the user can correct it
                // directly.
                row.istMengeField.requestFocusInWindow();
                return false;
            }
            hatVollstaendigeZeile = true;
        }
        if (!hatVollstaendigeZeile) {
            UIUtils.showMessageDialog(parent,
                    "Zum Beenden muss mindestens eine Gebinde-Zeile mit Menge (Ist) erfasst sein.\n"
                            + "Speichern ohne Mengenangabe ist weiterhin möglich.",
                    "Angaben unvollständig", JOptionPane.WARNING_MESSAGE);
            return false;
        }
        return true;
    }

    private void setupDeleteListener(ProduktionGebindeFormRow row) {
        row.deleteButton.addActionListener(e -> {
            // Guards the last row even if its button is somehow triggered while hidden.
            if (rows.size() <= 1) {
                return;
            }
            boolean leer = row.istLeer();
            // Confirmation is asked only for rows that contain input and only when
            // deleteBestaetigen is set; a No or a closed dialog keeps the row.
            if (!leer && deleteBestaetigen) {
                int antwort = JOptionPane.showConfirmDialog(parent,
                        "Möchten Sie diese Zeile wirklich löschen?",
                        "Zeile löschen", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
                if (antwort != JOptionPane.YES_OPTION) {
                    return;
                }
            }
            // After removal the grid is rebuilt, and the add button is shown again because the
            // count is now below MAX_ZEILEN.
            rows.remove(row);
            rebuild();
            aktualisiereHinzufuegenSichtbar();
        });
    }
}
