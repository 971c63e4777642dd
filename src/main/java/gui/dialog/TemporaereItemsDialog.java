/*
 * Shows a modal list of raw materials or containers whose status is temporary ("temporaer"). The
 * user can edit one entry's name and status, or merge several selected entries into one target
 * through the services. The mode chosen at construction decides which of the two row lists is
 * filled, which edit path runs and which merge routine the merge button calls. After a successful
 * edit or merge, each path clears the ProductConfigurationManager cache, adjusts or reloads the
 * local rows, rebuilds the list model through updateItemsList, and then runs the optional refresh
 * callback. updateItemsList feeds refreshListPresentation, which resizes the list, swaps in an
 * empty-state label and resets the selection, and onSelectionChanged then enables the buttons to
 * match the selection count.
 */
package gui.dialog;

import core.Config;
import core.ProductConfigurationManager;

import dto.RohstoffDTO;

import gui.DesignTokens;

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
import java.awt.Window;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;

import service.GebindeService;
import service.RohstoffService;

import util.BaseDialog;
import util.LogManager;
import util.SonstigesGebindeSupport;
import util.SvgLoader;
import util.UIUtils;

/**
 * Dialog für temporäre Items (Rohstoffe oder Gebinde) – zeigt einen Hinweis-Text und eine Liste.
 * <p>An einem Rohstoff oder Gebinde kann der Status geändert oder mehrere Einträge zusammengeführt werden.</p>
 */
public class TemporaereItemsDialog extends BaseDialog {

    /**
     * Shared application logger; the edit, merge and reload paths write every caught service or
     * loading error here, either before a message box is shown or instead of one.
     */
    private static final LogManager logger = LogManager.getInstance();

    /** Modus: Rohstoffe oder Gebinde */
    public enum DialogMode {
        /**
         * ARTEN shows raw materials (Rohstoffe) and GEBINDE shows containers; the value is fixed
         * per instance and selects the row list, the texts, the edit path and the merge routine.
         */
        ARTEN,
        GEBINDE
    }

    /** Mindestbreite – Liste wächst vertikal mit Einträgen. */
    private static final int DIALOG_WIDTH = 460;
    /** Höhe, ab der die Liste scrollt statt weiter zu wachsen. */
    private static final int LIST_MAX_HEIGHT = 280;
    /** Feste Zeilenhöhe für konsistente Darstellung. */
    private static final int LIST_ITEM_HEIGHT = 42;

    /**
     * Colours used only by this dialog: primary for selected row text, border for the outer frame,
     * the list frame and the row dividers, selected background for highlighted rows, tertiary for
     * subtitle, hint and empty-state text.
     */
    private static final Color COLOR_PRIMARY = new Color(24, 95, 165);
    private static final Color COLOR_BORDER = new Color(224, 224, 228);
    private static final Color COLOR_SELECTED_BG = new Color(230, 241, 251);
    private static final Color COLOR_TEXT_TERTIARY = new Color(153, 153, 158);

    private final DialogMode mode;
    /**
     * Rows are maps from which the code reads "id" as an Integer and "bezeichnung" as the stored
     * name; only the list matching the mode is ever filled, and the other stays empty.
     */
    private final List<Map<String, Object>> temporaereArten;
    private final List<Map<String, Object>> temporaereGebinde;
    /**
     * Display strings derived from the active row list; the edit and merge methods use index i
     * here directly as index i into that row list.
     */
    private DefaultListModel<String> itemsListModel;
    private JList<String> itemsList;
    /**
     * Optional callback; it runs after each successful edit or merge so that dropdowns elsewhere
     * can reload, and it is skipped while null.
     */
    private Runnable refreshCallback;
    private JButton btnStatusAendern;
    private JButton btnZusammenfuehren;
    private JLabel subtitleLabel;
    /**
     * Row with the multi-select explanation; onSelectionChanged shows it only while nothing is
     * selected and the list has entries.
     */
    private JPanel hintPanel;
    private JScrollPane listScrollPane;
    /**
     * Framed holder whose single child is either listScrollPane or, when there are no rows, an
     * empty-state label; refreshListPresentation swaps between the two.
     */
    private JPanel listContainer;

    /**
     * Erstellt einen neuen TemporaereItemsDialog
     * 
     * @param owner Das übergeordnete Window
     * @param temporaereArten Liste der temporären Arten (für Rückwärtskompatibilität)
     */
    public TemporaereItemsDialog(Window owner, List<Map<String, Object>> temporaereArten) {
        // Treats the given rows as raw materials, so callers that pass no mode get the ARTEN view.
        this(owner, temporaereArten, DialogMode.ARTEN);
    }

    /**
     * Erstellt einen neuen TemporaereItemsDialog mit Modus
     * 
     * @param owner Das übergeordnete Window
     * @param items Liste der temporären Items
     * @param mode Der Modus (ARTEN oder GEBINDE)
     */
    public TemporaereItemsDialog(Window owner, List<Map<String, Object>> items, DialogMode mode) {
        super(owner, titleForMode(mode), true);
        this.mode = mode;
        // The rows are copied into a new ArrayList, so removals made here do not change the
        // caller's list; the list for the unused mode is simply empty.
        this.temporaereArten = mode == DialogMode.ARTEN ? new ArrayList<>(items) : new ArrayList<>();
        this.temporaereGebinde = mode == DialogMode.GEBINDE ? new ArrayList<>(items) : new ArrayList<>();
        // initUI builds the model from the lists, so it must run after both are assigned;
        // positioning comes last because pack inside initUI has already fixed the size.
        initUI();
        setLocationRelativeTo(owner);
    }

    private static String titleForMode(DialogMode m) {
        // A switch expression over the enum with no default, so every mode constant must have a
        // title or the code does not compile.
        return switch (m) {
            case ARTEN -> "Benutzerdefinierte Rohstoffe";
            case GEBINDE -> "Benutzerdefinierte Gebinde";
        };
    }

    /**
     * Setzt einen Callback, der nach einer erfolgreichen Änderung ausgeführt wird,
     * um alle Dropdowns zu refreshen
     */
    public void setRefreshCallback(Runnable callback) {
        // The callback is only stored here; it is first run after the next successful edit or
        // merge.
        this.refreshCallback = callback;
    }

    private void initUI() {
        setTitle(titleForMode(mode));
        contentPanel.setLayout(new BorderLayout());
        contentPanel.setBackground(DesignTokens.BG_SURFACE);
        contentPanel.setBorder(null);

        itemsListModel = new DefaultListModel<>();
        // This first fill runs while listContainer and subtitleLabel are still null, so it only
        // loads the model; the second call below does the full presentation.
        updateItemsList();

        JPanel shell = new JPanel(new BorderLayout());
        shell.setBackground(DesignTokens.BG_SURFACE);
        shell.setBorder(BorderFactory.createLineBorder(COLOR_BORDER, 1));

        shell.add(buildHeader(), BorderLayout.NORTH);
        shell.add(buildListSection(), BorderLayout.CENTER);

        // Hint above footer in a vertical box; when the hint is hidden, BoxLayout gives its space
        // to nothing, so no empty gap stays above the buttons.
        JPanel south = new JPanel();
        south.setLayout(new BoxLayout(south, BoxLayout.Y_AXIS));
        south.setOpaque(false);
        hintPanel = buildHintPanel();
        south.add(hintPanel);
        south.add(buildFooter());

        shell.add(south, BorderLayout.SOUTH);
        contentPanel.add(shell, BorderLayout.CENTER);

        // Second fill, now that all components exist: it sizes the scroll pane from the row count
        // and sets the button and hint state, which pack then takes into account.
        updateItemsList();
        pack();
        // The width never drops below 460 pixels, and the packed height becomes the minimum
        // height; the dialog is then fitted to the usable screen area.
        setMinimumSize(new Dimension(DIALOG_WIDTH, getHeight()));
        UIUtils.fitDialogToUsableScreen(this, 24);
    }

    private JPanel buildHeader() {
        JPanel header = new JPanel();
        header.setLayout(new BoxLayout(header, BoxLayout.Y_AXIS));
        header.setBackground(DesignTokens.BG_SURFACE);
        header.setBorder(BorderFactory.createEmptyBorder(14, 18, 10, 18));

        JLabel title = new JLabel(titleForMode(mode));
        title.setFont(Config.getAppTextFont().deriveFont(Font.BOLD));
        title.setForeground(Config.getAppTextColor());
        title.setAlignmentX(Component.LEFT_ALIGNMENT);

        subtitleLabel = new JLabel();
        // The subtitle font is two points smaller than the app font; its text is set by
        // updateSubtitle, called at the end here because the first model fill ran before this
        // label existed.
        subtitleLabel.setFont(Config.getAppTextFont().deriveFont(Font.PLAIN, Config.getAppTextFont().getSize() - 2f));
        subtitleLabel.setForeground(COLOR_TEXT_TERTIARY);
        subtitleLabel.setAlignmentX(Component.LEFT_ALIGNMENT);

        header.add(title);
        header.add(Box.createVerticalStrut(2));
        header.add(subtitleLabel);
        updateSubtitle();
        return header;
    }

    private JPanel buildListSection() {
        JPanel wrap = new JPanel(new BorderLayout());
        wrap.setOpaque(false);
        wrap.setBorder(BorderFactory.createEmptyBorder(0, 18, 14, 18));

        listContainer = new JPanel(new BorderLayout());
        listContainer.setBackground(DesignTokens.BG_SURFACE);
        listContainer.setBorder(BorderFactory.createLineBorder(COLOR_BORDER));

        itemsList = new JList<>(itemsListModel);
        itemsList.setFont(Config.getAppTextFont());
        // Multiple-interval selection is what lets Ctrl/Cmd-click pick several rows for merging.
        itemsList.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        // The fixed row height of 42 pixels is also used as the scroll step and to compute the
        // list's preferred height.
        itemsList.setFixedCellHeight(LIST_ITEM_HEIGHT);
        itemsList.setBorder(null);
        itemsList.setCellRenderer(new ItemListRenderer());
        // Reacts only once the selection has settled, not to every intermediate event while the
        // mouse drags, so the button state is computed once per change.
        itemsList.addListSelectionListener(e -> {
            if (!e.getValueIsAdjusting()) {
                onSelectionChanged();
            }
        });

        listScrollPane = new JScrollPane(itemsList);
        listScrollPane.setBorder(null);
        // One wheel or arrow step scrolls exactly one row.
        listScrollPane.getVerticalScrollBar().setUnitIncrement(LIST_ITEM_HEIGHT);

        listContainer.add(listScrollPane, BorderLayout.CENTER);
        wrap.add(listContainer, BorderLayout.CENTER);
        return wrap;
    }

    private JPanel buildHintPanel() {
        JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 0));
        panel.setOpaque(false);
        panel.setBorder(BorderFactory.createEmptyBorder(0, 18, 14, 18));
        panel.setAlignmentX(Component.LEFT_ALIGNMENT);
        // The icon is optional; if loading returns null, the hint shows text only.
        ImageIcon infoIcon = SvgLoader.loadSvgIcon("/rsc/Icon/svg/info.svg", 13, 13);
        if (infoIcon != null) {
            panel.add(new JLabel(infoIcon));
        }
        String infoText = mode == DialogMode.ARTEN
                ? "Mehrfachauswahl mit Strg/Cmd: zwei oder mehr Rohstoffe zusammenführen; Ziel darf auch ein aktiver Stammdateneintrag sein."
                : "Mehrfachauswahl mit Strg/Cmd: zwei oder mehr Gebinde können zusammengeführt werden.";
        JLabel infoLabel = new JLabel(infoText);
        infoLabel.setFont(Config.getAppTextFont().deriveFont(Font.ITALIC, Config.getAppTextFont().getSize() - 2f));
        infoLabel.setForeground(COLOR_TEXT_TERTIARY);
        panel.add(infoLabel);
        return panel;
    }

    private JPanel buildFooter() {
        JPanel footer = new JPanel(new BorderLayout(8, 0));
        UIUtils.applyStandardAdminDialogFooterStyle(footer);

        JPanel leftButtons = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 0));
        leftButtons.setOpaque(false);

        // Starts disabled; onSelectionChanged enables it only when exactly one row is selected.
        btnStatusAendern = UIUtils.createStandardAdminButton("Ändern", 120);
        ImageIcon editIcon = SvgLoader.loadSvgIcon("/rsc/Icon/svg/file-edit.svg", 14, 14);
        if (editIcon != null) {
            btnStatusAendern.setIcon(editIcon);
            btnStatusAendern.setIconTextGap(6);
        }
        btnStatusAendern.setEnabled(false);
        btnStatusAendern.addActionListener(e -> changeSelectedItemStatus());
        leftButtons.add(btnStatusAendern);

        btnZusammenfuehren = UIUtils.createStandardAdminButton("Zusammenführen", 150);
        btnZusammenfuehren.setEnabled(false);
        btnZusammenfuehren.setToolTipText(mode == DialogMode.ARTEN
                ? "Zwei oder mehr ausgewählte Rohstoffe zu einem zusammenführen (Ziel auch aktiv möglich)"
                : "Zwei oder mehr ausgewählte Gebinde zu einem zusammenführen");
        // Dispatches by mode because the two merges differ: raw materials may merge into an active
        // master record, while containers merge only among the selected rows.
        btnZusammenfuehren.addActionListener(e -> {
            if (mode == DialogMode.ARTEN) {
                zusammenfuehrenAusgewaehlteArten();
            } else {
                zusammenfuehrenAusgewaehlteGebinde();
            }
        });
        leftButtons.add(btnZusammenfuehren);

        JButton btnSchliessen = UIUtils.createStandardAdminButton("Schliessen", 120);
        // Closing only disposes the dialog; each change was already written when its own action
        // finished, so nothing is pending.
        btnSchliessen.addActionListener(e -> dispose());

        footer.add(leftButtons, BorderLayout.WEST);
        footer.add(btnSchliessen, BorderLayout.EAST);
        return footer;
    }

    private void onSelectionChanged() {
        // Derives the button state from the selection count n. Edit needs n == 1. Merge needs n >=
        // 2, or n >= 1 in ARTEN mode, because an active raw material can act as the target.
        // Example: one row selected in GEBINDE mode enables edit but not merge.
        int[] selected = itemsList != null ? itemsList.getSelectedIndices() : new int[0];
        int n = selected.length;
        if (btnStatusAendern != null) {
            btnStatusAendern.setEnabled(n == 1);
        }
        if (btnZusammenfuehren != null) {
            btnZusammenfuehren.setEnabled(n >= 2 || (mode == DialogMode.ARTEN && n >= 1));
        }
        if (hintPanel != null) {
            // The hint shows only while the list has rows and none is selected; an empty list
            // hides it because the empty-state label replaces the list.
            hintPanel.setVisible(n == 0 && !itemsListModel.isEmpty());
        }
    }

    private void refreshListPresentation() {
        boolean empty = itemsListModel.isEmpty();
        // Empty case: the scroll pane is taken out of listContainer and a centred message takes
        // its place, and both action buttons are forced off because there is nothing to act on.
        if (empty) {
            listContainer.removeAll();
            JLabel emptyLabel = new JLabel(emptyMessage());
            emptyLabel.setFont(Config.getAppTextFont());
            emptyLabel.setForeground(COLOR_TEXT_TERTIARY);
            emptyLabel.setBorder(BorderFactory.createEmptyBorder(24, 12, 24, 12));
            emptyLabel.setHorizontalAlignment(SwingConstants.CENTER);
            listContainer.add(emptyLabel, BorderLayout.CENTER);
            if (btnStatusAendern != null) {
                btnStatusAendern.setEnabled(false);
            }
            if (btnZusammenfuehren != null) {
                btnZusammenfuehren.setEnabled(false);
            }
            if (hintPanel != null) {
                hintPanel.setVisible(false);
            }
        } else {
            // Puts the scroll pane back only if the empty-state label replaced it earlier, so a
            // list that is already in place is not rebuilt.
            if (listScrollPane.getParent() != listContainer) {
                listContainer.removeAll();
                listContainer.add(listScrollPane, BorderLayout.CENTER);
            }
            int rowCount = itemsListModel.getSize();
            // Height grows with the rows and is capped: 3 rows give 3 * 42 = 126 pixels; 7 rows
            // give 294, which is capped to 280 so the list scrolls. The width 460 - 36 = 424
            // allows for the 18-pixel padding on each side of the list section.
            int listHeight = Math.min(LIST_MAX_HEIGHT, rowCount * LIST_ITEM_HEIGHT);
            listScrollPane.setPreferredSize(new Dimension(DIALOG_WIDTH - 36, listHeight));
            // The selection is cleared because indices refer to the rebuilt model and could now
            // point at other rows; onSelectionChanged with n = 0 then disables both buttons and
            // shows the hint.
            itemsList.clearSelection();
            onSelectionChanged();
        }
        // Revalidate and repaint run in both branches, so the swapped or resized child is laid out
        // at once, and the subtitle count follows the new size.
        listContainer.revalidate();
        listContainer.repaint();
        updateSubtitle();
    }

    private String emptyMessage() {
        return mode == DialogMode.ARTEN
                ? "Keine benutzerdefinierten Rohstoffe vorhanden."
                : "Keine benutzerdefinierten Gebinde vorhanden.";
    }

    private void updateSubtitle() {
        // Returns early while the header is not yet built, which is the case during the first
        // model fill in initUI.
        if (subtitleLabel == null) {
            return;
        }
        int count = itemsListModel.getSize();
        if (count == 0) {
            subtitleLabel.setText("Keine Einträge");
            return;
        }
        // The singular form is used only for a count of exactly one: 1 gives "1 Eintrag — ...", 3
        // gives "3 Einträge — ...". The text after the dash differs by mode.
        String eintragWort = count == 1 ? "Eintrag" : "Einträge";
        if (mode == DialogMode.GEBINDE) {
            subtitleLabel.setText(count + " " + eintragWort + " — Strg/Cmd für Mehrfachauswahl, dann Zusammenführen");
        } else {
            subtitleLabel.setText(count + " " + eintragWort + " — Strg/Cmd für Mehrfachauswahl; Zusammenführen auch mit aktivem Ziel");
        }
    }

    private void updateItemsList() {
        // Rebuilds the model from the list that matches the mode; rows whose "bezeichnung" is null
        // are skipped, and the others are shown in the form returned by anzeigeBezeichnung.
        itemsListModel.clear();
        List<Map<String, Object>> quelle = mode == DialogMode.ARTEN ? temporaereArten : temporaereGebinde;
        for (Map<String, Object> row : quelle) {
            Object bezeichnungObj = row.get("bezeichnung");
            if (bezeichnungObj != null) {
                itemsListModel.addElement(SonstigesGebindeSupport.anzeigeBezeichnung(bezeichnungObj.toString()));
            }
        }
        if (itemsList != null) {
            itemsList.setModel(itemsListModel);
        }
        // Before listContainer exists, only the subtitle is updated; afterwards the full refresh
        // also resets the selection and the buttons.
        if (listContainer != null) {
            refreshListPresentation();
        } else {
            updateSubtitle();
        }
    }

    /**
     * One panel instance serves every row: Swing calls getListCellRendererComponent for each cell
     * and paints the returned component, so all per-row state has to be set again on every call.
     */
    private static final class ItemListRenderer extends JPanel implements ListCellRenderer<String> {
        private final JLabel iconLabel = new JLabel();
        private final JLabel textLabel = new JLabel();

        ItemListRenderer() {
            setLayout(new BorderLayout(8, 0));
            setOpaque(true);
            iconLabel.setHorizontalAlignment(SwingConstants.CENTER);
            // The icon is loaded once, when the renderer is created, and is shown on every row; if
            // it is null, rows show text only.
            ImageIcon icon = SvgLoader.loadSvgIcon("/rsc/Icon/svg/customize.svg", 14, 14);
            if (icon != null) {
                iconLabel.setIcon(icon);
            }
            textLabel.setFont(Config.getAppTextFont());
            add(iconLabel, BorderLayout.WEST);
            add(textLabel, BorderLayout.CENTER);
        }

        @Override
        public Component getListCellRendererComponent(
                JList<? extends String> list,
                String value,
                int index,
                boolean isSelected,
                boolean cellHasFocus) {
            // A null value is shown as empty text.
            textLabel.setText(value != null ? value : "");
            // Selected rows get the selected background and bold primary-coloured text; the else
            // branch resets the colour and font because the same labels are reused for the next
            // row.
            if (isSelected) {
                setBackground(COLOR_SELECTED_BG);
                textLabel.setForeground(COLOR_PRIMARY);
                textLabel.setFont(Config.getAppTextFont().deriveFont(Font.BOLD));
            } else {
                setBackground(DesignTokens.BG_SURFACE);
                textLabel.setForeground(Config.getAppTextColor());
                textLabel.setFont(Config.getAppTextFont());
            }
            // Every row except the last gets a 1-pixel bottom divider; with 3 rows, indices 0 and
            // 1 have it and index 2 does not.
            Border bottom = index < list.getModel().getSize() - 1
                    ? BorderFactory.createMatteBorder(0, 0, 1, 0, COLOR_BORDER)
                    : BorderFactory.createEmptyBorder();
            // The divider is the outer border and the 12-pixel left and right padding is the inner
            // one, so the line runs across the full row width while the text is indented.
            setBorder(BorderFactory.createCompoundBorder(
                    bottom,
                    BorderFactory.createEmptyBorder(0, 12, 0, 12)));
            return this;
        }
    }

    /**
     * Ändert den Status des ausgewählten Items (Rohstoff oder Gebinde)
     */
    private void changeSelectedItemStatus() {
        // Only the lead selection index is used, since the button is enabled only for a single
        // selection; the -1 case handles a call made with nothing selected.
        int selectedIndex = itemsList.getSelectedIndex();
        if (selectedIndex == -1) {
            JOptionPane.showMessageDialog(
                UIUtils.dialogParent(this),
                "Bitte wählen Sie ein Item aus der Liste aus.",
                "Fehler",
                JOptionPane.WARNING_MESSAGE
            );
            return;
        }

        if (mode == DialogMode.ARTEN) {
            changeArtStatus(selectedIndex);
        } else {
            changeGebindeStatus(selectedIndex);
        }
    }

    /**
     * Ändert den Status einer Produktart
     */
    private void changeArtStatus(int selectedIndex) {
        // The list index is used directly as a position in temporaereArten; an index past its end
        // returns without a message.
        if (selectedIndex >= temporaereArten.size()) {
            return;
        }

        Map<String, Object> artItem = temporaereArten.get(selectedIndex);
        int rohstoffId = (Integer) artItem.get("id");

        try {
            // Lade Rohstoff
            RohstoffService rohstoffService = new RohstoffService();
            // A new RohstoffService loads the current record, so the editor shows the stored
            // values rather than the row map; a null result ends with an error message.
            RohstoffDTO artDTO = rohstoffService.findById(rohstoffId);
            
            if (artDTO == null) {
                JOptionPane.showMessageDialog(
                    UIUtils.dialogParent(this),
                    "Rohstoff nicht gefunden.",
                    "Fehler",
                    JOptionPane.ERROR_MESSAGE
                );
                return;
            }

            String aktuelleBezeichnung = artDTO.getBezeichnung();
            String aktuellerStatus = artDTO.getStatus();

            // Zeige Anzeigewert an; technischer Präfix wird nicht gezeigt.
            String displayBezeichnung = SonstigesGebindeSupport.anzeigeBezeichnung(aktuelleBezeichnung);

            // Erstelle Input-Dialog
            JDialog inputDialog = new JDialog(this, "Status ändern", true);
            inputDialog.setLayout(new BorderLayout());

            JPanel editPanel = new JPanel(new GridBagLayout());
            editPanel.setBorder(BorderFactory.createEmptyBorder(20, 20, 12, 20));
            GridBagConstraints gbc = new GridBagConstraints();
            gbc.insets = new Insets(10, 10, 10, 10);
            gbc.anchor = GridBagConstraints.WEST;

            // Bezeichnung Label
            gbc.gridx = 0;
            gbc.gridy = 0;
            editPanel.add(new JLabel("Bezeichnung:"), gbc);

            // Bezeichnung Feld
            gbc.gridx = 1;
            gbc.fill = GridBagConstraints.HORIZONTAL;
            gbc.weightx = 1.0;
            JTextField bezeichnungField = new JTextField(displayBezeichnung != null ? displayBezeichnung : "");
            bezeichnungField.setFont(Config.getAppTextFont());
            editPanel.add(bezeichnungField, gbc);

            // Status Label
            gbc.fill = GridBagConstraints.NONE;
            gbc.weightx = 0.0;
            gbc.gridx = 0;
            gbc.gridy = 1;
            editPanel.add(new JLabel("Status:"), gbc);

            // Status Dropdown
            gbc.gridx = 1;
            gbc.fill = GridBagConstraints.HORIZONTAL;
            JComboBox<String> statusCombo = new JComboBox<>(new String[]{"Aktiv", "Benutzerdefiniert"});
            // Setze aktuellen Status (DB: aktiv oder temporaer)
            if (aktuellerStatus != null) {
                String statusNormalized = aktuellerStatus.trim();
                if ("temporaer".equalsIgnoreCase(statusNormalized)) {
                    statusCombo.setSelectedItem("Benutzerdefiniert");
                } else {
                    statusCombo.setSelectedItem("Aktiv");
                }
            } else {
                statusCombo.setSelectedItem("Aktiv");
            }
            statusCombo.setFont(Config.getAppTextFont());
            editPanel.add(statusCombo, gbc);

            inputDialog.add(editPanel, BorderLayout.CENTER);

            // Buttons
            JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 0));
            UIUtils.applyStandardAdminDialogFooterStyle(buttonPanel);
            
            final RohstoffDTO finalRohstoffDTO = artDTO;
            final RohstoffService finalRohstoffService = rohstoffService;
            
            JButton btnAbbrechen = UIUtils.createCancelButton("Abbrechen", 120);
            btnAbbrechen.addActionListener(e -> inputDialog.dispose());

            JButton btnSpeichern = UIUtils.createSaveButton("Speichern", 120);
            btnSpeichern.addActionListener(e -> {
                // Hole neue Werte
                String neueBezeichnung = bezeichnungField.getText().trim();
                String neuerStatusDisplay = (String) statusCombo.getSelectedItem();
                // Maps the choice back to the stored form: "Benutzerdefiniert" becomes
                // "temporaer", and "Aktiv" is stored as it is.
                String neuerStatus = "Benutzerdefiniert".equals(neuerStatusDisplay) ? "temporaer" : neuerStatusDisplay;

                // Prüfe ob Bezeichnung leer ist
                if (neueBezeichnung.isEmpty()) {
                    JOptionPane.showMessageDialog(
                        inputDialog,
                        "Bitte geben Sie eine Bezeichnung ein.",
                        "Fehler",
                        JOptionPane.WARNING_MESSAGE
                    );
                    return;
                }

                try {
                    // Aktualisiere Rohstoff
                    // Only a stored name with the technical prefix gets it back; the field shows it without.
                    String gespeicherteBezeichnung = "temporaer".equals(neuerStatus) && aktuelleBezeichnung != null
                            && aktuelleBezeichnung.trim().startsWith(SonstigesGebindeSupport.PREFIX)
                            ? SonstigesGebindeSupport.kanonischeBezeichnung(neueBezeichnung)
                            : neueBezeichnung;
                    finalRohstoffDTO.setBezeichnung(gespeicherteBezeichnung);
                    finalRohstoffDTO.setStatus(neuerStatus);
                    // The DTO loaded above is changed in place and written back; if this throws,
                    // the catch below keeps the editor open and the local list stays as it was.
                    finalRohstoffService.aktualisiereRohstoff(finalRohstoffDTO);

                    // Lösche Cache, damit Listen aktualisiert werden
                    ProductConfigurationManager.getInstance().clearCache();

                    // Aktualisiere lokale Liste
                    if (!"temporaer".equals(neuerStatus)) {
                        temporaereArten.remove(selectedIndex);
                    } else {
                        artItem.put("bezeichnung", gespeicherteBezeichnung);
                    }

                    // Rebuilding the model also clears the selection, which disables the edit
                    // button until a new row is picked.
                    updateItemsList();

                    // Aktualisiere Dropdowns
                    if (refreshCallback != null) {
                        refreshCallback.run();
                    }

                    // The editor is disposed before the success message, so the message is
                    // parented to this dialog and not to the closed editor.
                    inputDialog.dispose();
                    JOptionPane.showMessageDialog(
                        UIUtils.dialogParent(this),
                        "Rohstoff erfolgreich geändert!",
                        "Erfolg",
                        JOptionPane.INFORMATION_MESSAGE
                    );
                } catch (Exception ex) {
                    logger.logError("Fehler beim Ändern der Produktart", ex);
                    JOptionPane.showMessageDialog(
                        inputDialog,
                        "Fehler beim Ändern: " + ex.getMessage(),
                        "Fehler",
                        JOptionPane.ERROR_MESSAGE
                    );
                }
            });

            buttonPanel.add(btnAbbrechen);
            buttonPanel.add(btnSpeichern);
            inputDialog.add(buttonPanel, BorderLayout.SOUTH);

            // Enter-Taste im Feld löst Speichern aus
            inputDialog.getRootPane().setDefaultButton(btnSpeichern);

            inputDialog.pack();
            // The editor is at least 400 pixels wide and keeps its packed height as the minimum.
            inputDialog.setMinimumSize(new Dimension(400, inputDialog.getHeight()));
            inputDialog.setLocationRelativeTo(this);
            inputDialog.setVisible(true);

        } catch (Exception e) {
            // Load or build failures land here: nothing is opened, and the error is logged and
            // shown as a load error.
            logger.logError("Fehler beim Laden der Produktart", e);
            JOptionPane.showMessageDialog(
                UIUtils.dialogParent(this),
                "Fehler beim Laden des Rohstoff: " + e.getMessage(),
                "Fehler",
                JOptionPane.ERROR_MESSAGE
            );
        }
    }

    /**
     * Ändert den Status eines Gebindes
     */
    private void changeGebindeStatus(int selectedIndex) {
        // Same index-to-row rule as for raw materials; an index out of range returns without a
        // message.
        if (selectedIndex >= temporaereGebinde.size()) {
            return;
        }

        Map<String, Object> gebindeItem = temporaereGebinde.get(selectedIndex);
        // A row without an id cannot be opened in the editor, so an error is shown instead.
        Integer gebindeId = (Integer) gebindeItem.get("id");
        
        if (gebindeId == null) {
            JOptionPane.showMessageDialog(
                UIUtils.dialogParent(this),
                "Gebinde-ID nicht gefunden.",
                "Fehler",
                JOptionPane.ERROR_MESSAGE
            );
            return;
        }

        // GebindeDialog needs a Frame as owner, so the window above this dialog must be a Frame;
        // otherwise editing stops with an error.
        Window parentWindow = SwingUtilities.getWindowAncestor(this);
        if (!(parentWindow instanceof Frame)) {
            JOptionPane.showMessageDialog(
                UIUtils.dialogParent(this),
                "Fehler: Parent-Fenster nicht gefunden.",
                "Fehler",
                JOptionPane.ERROR_MESSAGE
            );
            return;
        }

        // Öffne den vollen GebindeDialog (modal) zur Bearbeitung
        GebindeDialog dialog = new GebindeDialog((Frame) parentWindow, gebindeId);
        // Blocks until the modal editor closes; saving and validation happen inside GebindeDialog,
        // and this method only reacts to the outcome afterwards.
        dialog.setVisible(true);

        // Nur bei Erfolg (Speichern) die Liste und den Cache aktualisieren
        if (!dialog.isGespeichert()) {
            return;
        }

        // Lösche Cache, damit Listen aktualisiert werden
        ProductConfigurationManager.getInstance().clearCache();

        // The temporary list is reloaded in full from the manager rather than patched, so a
        // container whose status changed drops out and a renamed one shows its new name.
        reloadTemporaereGebindeListe();

        // Aktualisiere Dropdowns
        if (refreshCallback != null) {
            refreshCallback.run();
        }
    }

    /**
     * Führt mehrere zuvor ausgewählte Rohstoffe zu einem zusammen.
     * Das Ziel darf temporär sein oder ein aktiver Stammdateneintrag.
     */
    private void zusammenfuehrenAusgewaehlteArten() {
        // One selected row is enough here, because an active master record can be picked as the
        // target; an empty selection only shows a hint.
        int[] indices = itemsList.getSelectedIndices();
        if (indices.length < 1) {
            JOptionPane.showMessageDialog(
                UIUtils.dialogParent(this),
                "Bitte wählen Sie mindestens einen benutzerdefinierten Rohstoff aus.",
                "Zusammenführen",
                JOptionPane.INFORMATION_MESSAGE
            );
            return;
        }

        // Collects the selected rows in selection order, keyed by id; rows with an index out of
        // range, a null id or a null name are skipped, and a repeated id keeps a single entry.
        LinkedHashMap<Integer, String> auswahl = new LinkedHashMap<>();
        for (int idx : indices) {
            if (idx < 0 || idx >= temporaereArten.size()) continue;
            Map<String, Object> item = temporaereArten.get(idx);
            Integer id = (Integer) item.get("id");
            Object bez = item.get("bezeichnung");
            if (id != null && bez != null) {
                auswahl.put(id, bez.toString());
            }
        }
        if (auswahl.isEmpty()) {
            JOptionPane.showMessageDialog(
                UIUtils.dialogParent(this),
                "Die Auswahl enthält keine gültigen IDs.",
                "Fehler",
                JOptionPane.ERROR_MESSAGE
            );
            return;
        }

        // Target options: first each selected row, labelled "(Auswahl)", then each active raw
        // material that is not already selected and is not a combo placeholder, labelled
        // "(Aktiv)". The first selected row comes first and is therefore preselected.
        List<ArtZielWahl> zielOptionen = new ArrayList<>();
        for (Map.Entry<Integer, String> e : auswahl.entrySet()) {
            zielOptionen.add(new ArtZielWahl(e.getKey(), e.getValue(),
                    rohstoffZielLabel(e.getValue(), "Auswahl")));
        }
        try {
            // If loading the active raw materials fails, the merge is abandoned with an error
            // before any target is offered.
            for (RohstoffDTO aktiv : new RohstoffService().findAktive()) {
                if (aktiv == null || auswahl.containsKey(aktiv.getRohstoffId())) {
                    continue;
                }
                String bez = aktiv.getBezeichnung() != null ? aktiv.getBezeichnung() : "";
                if (SonstigesGebindeSupport.istComboPlatzhalter(bez)) {
                    continue;
                }
                zielOptionen.add(new ArtZielWahl(
                        aktiv.getRohstoffId(), bez,
                        rohstoffZielLabel(bez, "Aktiv")));
            }
        } catch (Exception ex) {
            logger.logError("Aktive Rohstoffe für Zusammenführen laden fehlgeschlagen", ex);
            JOptionPane.showMessageDialog(
                UIUtils.dialogParent(this),
                "Aktive Rohstoffe konnten nicht geladen werden:\n" + ex.getMessage(),
                "Fehler",
                JOptionPane.ERROR_MESSAGE
            );
            return;
        }

        // With fewer than two selected rows, a merge is only possible if some option lies outside
        // the selection, that is, an active record. Example: one selected row and no active
        // records stops here; one selected row and three active records continues.
        if (auswahl.size() < 2
                && zielOptionen.stream().noneMatch(z -> !auswahl.containsKey(z.id))) {
            JOptionPane.showMessageDialog(
                UIUtils.dialogParent(this),
                "Zum Zusammenführen mindestens zwei Einträge wählen oder einen aktiven Rohstoff als Ziel nutzen.",
                "Zusammenführen",
                JOptionPane.INFORMATION_MESSAGE
            );
            return;
        }

        // The choice dialog shows each option through ArtZielWahl.toString, that is, its label,
        // and returns the chosen object or null on cancel.
        ArtZielWahl gewaehlt = (ArtZielWahl) JOptionPane.showInputDialog(
            this,
            "Welcher Rohstoff soll bestehen bleiben?\n(Die anderen werden darauf umgehängt und entfernt. Aktive Stammdaten sind wählbar.)",
            "Ziel wählen",
            JOptionPane.QUESTION_MESSAGE,
            null,
            zielOptionen.toArray(),
            zielOptionen.get(0)
        );
        if (gewaehlt == null) {
            return;
        }
        Integer zielId = gewaehlt.id;

        // Sources are all selected ids except the target. If a single row was selected and that
        // same row is chosen as target, no source remains and the merge stops.
        List<Integer> quellen = new ArrayList<>();
        for (Integer id : auswahl.keySet()) {
            if (!id.equals(zielId)) {
                quellen.add(id);
            }
        }
        if (quellen.isEmpty()) {
            JOptionPane.showMessageDialog(
                UIUtils.dialogParent(this),
                "Bitte zusätzlich mindestens einen Quell-Eintrag auswählen (das gewählte Ziel allein wird nicht zusammengeführt).",
                "Zusammenführen",
                JOptionPane.INFORMATION_MESSAGE
            );
            return;
        }

        // A target taken from the selection is temporary, so the entered name goes through
        // kanonischeBezeichnung; for an active target, the trimmed input is used as it is.
        boolean zielTemporaer = auswahl.containsKey(zielId);
        // The name suggestion starts as the display form of the chosen target's stored name.
        String vorschlag = SonstigesGebindeSupport.anzeigeBezeichnung(gewaehlt.bezeichnung);
        Object eingabe = JOptionPane.showInputDialog(
            this,
            "Bezeichnung des zusammengeführten Rohstoffs:",
            "Bezeichnung",
            JOptionPane.QUESTION_MESSAGE,
            null,
            null,
            vorschlag
        );
        if (eingabe == null) {
            return;
        }
        String roh = eingabe.toString().trim();
        if (roh.isEmpty()) {
            JOptionPane.showMessageDialog(
                UIUtils.dialogParent(this),
                "Bitte eine gültige Bezeichnung eingeben.",
                "Ungültige Eingabe",
                JOptionPane.WARNING_MESSAGE
            );
            return;
        }
        String neueBezeichnung = zielTemporaer
                ? SonstigesGebindeSupport.kanonischeBezeichnung(roh)
                : roh;
        // Also rejects a final name that is exactly "Sonstiges:" (the literal after trim), which
        // can only arise after the name has passed through kanonischeBezeichnung.
        if (neueBezeichnung.equals("Sonstiges: ".trim())) {
            JOptionPane.showMessageDialog(
                UIUtils.dialogParent(this),
                "Bitte eine gültige Bezeichnung eingeben.",
                "Ungültige Eingabe",
                JOptionPane.WARNING_MESSAGE
            );
            return;
        }

        // The confirmation lists every selected name in display form; if the target is an active
        // record outside the selection, it is added and marked as the target.
        StringBuilder bestaetigung = new StringBuilder();
        bestaetigung.append("Folgende ").append("Rohstoffe")
                .append(" werden zu «").append(SonstigesGebindeSupport.anzeigeBezeichnung(neueBezeichnung)).append("» zusammengeführt:\n\n");
        for (String name : auswahl.values()) {
            bestaetigung.append("• ").append(SonstigesGebindeSupport.anzeigeBezeichnung(name)).append('\n');
        }
        if (!auswahl.containsKey(zielId)) {
            bestaetigung.append("• ").append(SonstigesGebindeSupport.anzeigeBezeichnung(gewaehlt.bezeichnung))
                    .append(" (Ziel, aktiv)\n");
        }
        bestaetigung.append("\nAufträge behalten ihre Zuordnung – ")
                .append("Referenzen werden auf das Ziel umgehängt.\n\nFortfahren?");
        int confirm = JOptionPane.showConfirmDialog(
            UIUtils.dialogParent(this),
            bestaetigung.toString(),
            "Zusammenführen bestätigen",
            JOptionPane.YES_NO_OPTION,
            JOptionPane.WARNING_MESSAGE
        );
        if (confirm != JOptionPane.YES_OPTION) {
            return;
        }

        try {
            // The service gets the target id, the source ids and the final name, and returns a
            // count that is shown to the user; the cache is cleared and the list reloaded only
            // when it returns without throwing.
            int entfernt = new RohstoffService().fuehreZusammen(zielId, quellen, neueBezeichnung);
            ProductConfigurationManager.getInstance().clearCache();
            reloadTemporaereArtenListe();
            if (refreshCallback != null) {
                refreshCallback.run();
            }
            JOptionPane.showMessageDialog(
                UIUtils.dialogParent(this),
                entfernt + " Rohstoffe zusammengeführt zu «" + SonstigesGebindeSupport.anzeigeBezeichnung(neueBezeichnung) + "».",
                "Zusammenführen",
                JOptionPane.INFORMATION_MESSAGE
            );
        } catch (Exception ex) {
            logger.logError("Fehler beim Zusammenführen der Rohstoffe", ex);
            JOptionPane.showMessageDialog(
                UIUtils.dialogParent(this),
                "Zusammenführen fehlgeschlagen:\n" + ex.getMessage(),
                "Fehler",
                JOptionPane.ERROR_MESSAGE
            );
        }
    }

    private void reloadTemporaereArtenListe() {
        try {
            // Rebuilds temporaereArten from the manager's full raw-material list, keeping only
            // rows whose "statusString", after trimming, equals "temporaer" exactly, with letter
            // case counting; if this throws, only a log entry is written and the view is not
            // rebuilt.
            List<Map<String, Object>> alleArten = ProductConfigurationManager.getInstance().getAlleRohstoffeMitID();
            temporaereArten.clear();
            for (Map<String, Object> item : alleArten) {
                Object statusStrObj = item.get("statusString");
                String statusStr = statusStrObj instanceof String ? ((String) statusStrObj).trim() : null;
                if (statusStr != null && "temporaer".equals(statusStr)) {
                    temporaereArten.add(item);
                }
            }
            updateItemsList();
        } catch (Exception e) {
            logger.logError("Fehler beim Aktualisieren der Rohstoff-Liste", e);
        }
    }

    /**
     * Anzeigetext einer Zieloption: Bezeichnung mit Status-Hinweis in Klammern.
     */
    private static String rohstoffZielLabel(String bezeichnung, String statusHinweis) {
        // The name is trimmed, and null becomes empty: (" Mehl ", "Aktiv") gives "Mehl (Aktiv)",
        // and (null, "Auswahl") gives " (Auswahl)".
        String name = bezeichnung != null ? bezeichnung.trim() : "";
        return name + " (" + statusHinweis + ")";
    }

    /**
     * Auswählbares Ziel beim Zusammenführen von Rohstoffen.
     */
    private static final class ArtZielWahl {
        /**
         * Holds the target id and stored name that the merge reads after a pick, plus the label
         * the choice dialog shows.
         */
        private final int id;
        private final String bezeichnung;
        private final String label;

        private ArtZielWahl(int id, String bezeichnung, String label) {
            this.id = id;
            this.bezeichnung = bezeichnung;
            this.label = label;
        }

        @Override
        public String toString() {
            // JOptionPane shows option objects through toString, so the label is what the user
            // sees.
            return label;
        }
    }

    /**
     * Führt mehrere zuvor ausgewählte Gebinde zu einem zusammen.
     */
    private void zusammenfuehrenAusgewaehlteGebinde() {
        int[] indices = itemsList.getSelectedIndices();
        // Containers can only merge among themselves, so at least two rows must be selected, and
        // the check below requires at least two valid distinct ids after filtering.
        if (indices.length < 2) {
            JOptionPane.showMessageDialog(
                UIUtils.dialogParent(this),
                "Bitte wählen Sie mindestens zwei Gebinde aus (Strg/Cmd + Klick).",
                "Zusammenführen",
                JOptionPane.INFORMATION_MESSAGE
            );
            return;
        }

        // Same collection rule as for raw materials: selection order is kept, invalid rows are
        // skipped, and a repeated id keeps one entry.
        LinkedHashMap<Integer, String> auswahl = new LinkedHashMap<>();
        for (int idx : indices) {
            if (idx < 0 || idx >= temporaereGebinde.size()) continue;
            Map<String, Object> item = temporaereGebinde.get(idx);
            Integer id = (Integer) item.get("id");
            Object bez = item.get("bezeichnung");
            if (id != null && bez != null) {
                auswahl.put(id, bez.toString());
            }
        }
        if (auswahl.size() < 2) {
            JOptionPane.showMessageDialog(
                UIUtils.dialogParent(this),
                "Die Auswahl enthält keine gültigen Gebinde-IDs.",
                "Fehler",
                JOptionPane.ERROR_MESSAGE
            );
            return;
        }

        // The options are the stored names themselves; the chosen string is mapped back to the
        // first entry with an equal name, so if two rows share a name, the earlier one in
        // selection order becomes the target.
        String[] bezeichnungen = auswahl.values().toArray(new String[0]);
        String gewaehlt = (String) JOptionPane.showInputDialog(
            this,
            "Welches Gebinde soll bestehen bleiben?\n(Die anderen werden darauf umgehängt und entfernt.)",
            "Ziel wählen",
            JOptionPane.QUESTION_MESSAGE,
            null,
            bezeichnungen,
            bezeichnungen[0]
        );
        if (gewaehlt == null) {
            return;
        }
        Integer zielId = null;
        for (Map.Entry<Integer, String> e : auswahl.entrySet()) {
            if (gewaehlt.equals(e.getValue())) {
                zielId = e.getKey();
                break;
            }
        }
        if (zielId == null) {
            return;
        }

        String vorschlag = SonstigesGebindeSupport.anzeigeBezeichnung(gewaehlt);
        Object eingabe = JOptionPane.showInputDialog(
            this,
            "Bezeichnung des zusammengeführten Gebindes:",
            "Bezeichnung",
            JOptionPane.QUESTION_MESSAGE,
            null,
            null,
            vorschlag
        );
        if (eingabe == null) {
            return;
        }
        // Every container name goes through kanonischeBezeichnung whatever the target is, and the
        // result is then rejected if it is null, blank or exactly "Sonstiges:".
        String neueBezeichnung = SonstigesGebindeSupport.kanonischeBezeichnung(eingabe.toString());
        if (neueBezeichnung == null || neueBezeichnung.isBlank() || neueBezeichnung.equals("Sonstiges: ".trim())) {
            JOptionPane.showMessageDialog(
                UIUtils.dialogParent(this),
                "Bitte eine gültige Bezeichnung eingeben.",
                "Ungültige Eingabe",
                JOptionPane.WARNING_MESSAGE
            );
            return;
        }

        StringBuilder bestaetigung = new StringBuilder();
        bestaetigung.append("Folgende Gebinde werden zu «").append(SonstigesGebindeSupport.anzeigeBezeichnung(neueBezeichnung))
                .append("» zusammengeführt:\n\n");
        for (String name : auswahl.values()) {
            bestaetigung.append("• ").append(SonstigesGebindeSupport.anzeigeBezeichnung(name)).append('\n');
        }
        bestaetigung.append("\nAufträge und Produktionen behalten ihre Mengen – ")
                .append("Referenzen werden auf das Ziel umgehängt.\n\nFortfahren?");
        int confirm = JOptionPane.showConfirmDialog(
            UIUtils.dialogParent(this),
            bestaetigung.toString(),
            "Zusammenführen bestätigen",
            JOptionPane.YES_NO_OPTION,
            JOptionPane.WARNING_MESSAGE
        );
        if (confirm != JOptionPane.YES_OPTION) {
            return;
        }

        // Sources are all selected ids except the target; since at least two distinct ids were
        // required, at least one source always remains.
        List<Integer> quellen = new ArrayList<>();
        for (Integer id : auswahl.keySet()) {
            if (!id.equals(zielId)) {
                quellen.add(id);
            }
        }

        try {
            // The service returns a count for the success message; the cache clear, the list
            // reload and the callback run only if the merge call does not throw.
            int entfernt = new GebindeService().fuehreTemporaereZusammen(zielId, quellen, neueBezeichnung);
            ProductConfigurationManager.getInstance().clearCache();
            reloadTemporaereGebindeListe();
            if (refreshCallback != null) {
                refreshCallback.run();
            }
            JOptionPane.showMessageDialog(
                UIUtils.dialogParent(this),
                entfernt + " Gebinde zusammengeführt zu «" + neueBezeichnung + "».",
                "Zusammenführen",
                JOptionPane.INFORMATION_MESSAGE
            );
        } catch (Exception ex) {
            logger.logError("Fehler beim Zusammenführen der Gebinde", ex);
            JOptionPane.showMessageDialog(
                UIUtils.dialogParent(this),
                "Zusammenführen fehlgeschlagen:\n" + ex.getMessage(),
                "Fehler",
                JOptionPane.ERROR_MESSAGE
            );
        }
    }

    /**
     * Aktualisiert die lokale Liste der temporären Gebinde
     */
    private void reloadTemporaereGebindeListe() {
        try {
            // Same filter as for raw materials, applied to the manager's full container list: only
            // rows whose trimmed "statusString" is exactly "temporaer" are kept, and on an
            // exception only a log entry is written.
            List<Map<String, Object>> alleGebinde = ProductConfigurationManager.getInstance().getAlleGebindeMitID();
            temporaereGebinde.clear();
            
            for (Map<String, Object> item : alleGebinde) {
                Object statusStrObj = item.get("statusString");
                String statusStr = statusStrObj instanceof String ? ((String) statusStrObj).trim() : null;
                
                if (statusStr != null && "temporaer".equals(statusStr)) {
                    temporaereGebinde.add(item);
                }
            }
            
            updateItemsList();
        } catch (Exception e) {
            logger.logError("Fehler beim Aktualisieren der Gebinde-Liste", e);
        }
    }
}
