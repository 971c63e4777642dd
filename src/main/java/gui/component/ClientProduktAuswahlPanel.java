/*
 * Builds a Swing form where the user picks three values in a fixed order by clicking tiles: a
 * Produktart, then a value under the caption "Verarbeitung", then one under "Filtration", with a
 * sidebar mirroring the choices. Master data is read once in the background from
 * ProductConfigurationManager and turned into tiles on the event thread. Each selection clears the
 * choices that depend on it, unlocks later sections by swapping a hint card for the tiles, and
 * rechecks which Filtration tiles the chosen Produktart permits. Every change ends in
 * fireSelectionChanged, which refreshes the sidebar and notifies the one registered listener.
 */
package gui.component;

import core.Config;
import core.ProductConfigurationManager;

import gui.DesignTokens;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import util.ContainerIconCatalog;
import util.LogManager;
import util.SonstigesGebindeSupport;
import util.SvgLoader;

/**
 * Nutzerfreundliche Auswahl für Auftragsdaten: Kachel-Grid für Produktart,
 * Verarbeitung und Filtration plus Vorschau-Sidebar.
 *
 * @see ClientSelectionTile
 */
public final class ClientProduktAuswahlPanel extends JPanel {

    private static final LogManager logger = LogManager.getInstance();

    /**
     * Serves as both the caption and the value of the custom tile; every check for a free-text
     * Produktart compares selectedArt against this exact string.
     */
    private static final String SONSTIGES_TILE = "Benutzerdefiniert...";

    /*
     * SVG-Icons (rsc/Icon/svg/container/)
     * - Produktart: apple-crate
     * - Verarbeitung: clock-five
     * - Filtration: filter
     */
    private static final String ICON_ART = "/rsc/Icon/svg/container/apple-crate.svg";
    private static final String ICON_VERARBEITUNG = "/rsc/Icon/svg/container/clock-five.svg";
    private static final String ICON_FILTRATION = "/rsc/Icon/svg/container/filter.svg";

    /**
     * Heights for the custom-entry slot; SONSTIGES_SLOT_HEIGHT adds them with a 4 px top strut,
     * giving 4 + 22 + 6 + 42 = 74 px.
     */
    private static final int SONSTIGES_FIELD_HEIGHT = 42;
    private static final int SONSTIGES_HINT_GAP = 6;
    private static final int SONSTIGES_LABEL_HEIGHT = 22;
    private static final String SONSTIGES_FELD_HINWEIS =
        "Nicht in der Liste? Tragen Sie hier ein, welches Obst oder Produkt gemeint ist.";
    private static final String SONSTIGES_FELD_PLACEHOLDER = "z. B. Quitten, Birnen, Nashi …";
    private static final int SONSTIGES_SLOT_HEIGHT =
        4 + SONSTIGES_LABEL_HEIGHT + SONSTIGES_HINT_GAP + SONSTIGES_FIELD_HEIGHT;

    private static final int TILE_GAP = 14;

    private static final int TITLE_CONTENT_GAP = 14;
    private static final int SECTION_VERTICAL_GAP = 20;
    /**
     * Floor for the height of a locked section's content slot, so the section keeps at least this
     * height whichever card it shows.
     */
    private static final int SECTION_CONTENT_MIN_HEIGHT = 62;

    private static final String HINT_HALTBARKEIT = "Bitte wählen Sie zuerst eine Produktart.";
    private static final String HINT_VERARBEITUNG = "Bitte wählen Sie zuerst eine Verarbeitung.";

    /**
     * FlowLayout with the same horizontal and vertical gap, so tiles wrap left-aligned with 14 px
     * spacing.
     */
    private final JPanel tilesArt = new JPanel(new FlowLayout(FlowLayout.LEFT, TILE_GAP, TILE_GAP));
    private final JPanel tilesHaltbarkeit = new JPanel(new FlowLayout(FlowLayout.LEFT, TILE_GAP, TILE_GAP));
    private final JPanel tilesVerarbeitung = new JPanel(new FlowLayout(FlowLayout.LEFT, TILE_GAP, TILE_GAP));

    /**
     * The section captioned "Verarbeitung" is backed by the Haltbarkeit fields and the one
     * captioned "Filtration" by the Verarbeitung fields; the code's names and the visible captions
     * differ throughout.
     */
    private final LockedSection haltbarkeitSection;
    private final LockedSection verarbeitungSection;
    private final JPanel sectionHaltbarkeit;
    private final JPanel sectionVerarbeitung;

    private final JLabel prevArt;
    private final JLabel prevHaltbarkeit;
    private final JLabel prevVerarbeitung;

    private final JLabel lblSonstigesHinweis;
    private final JTextField tfSonstigesArt;

    /**
     * Null means nothing chosen at that level; the three values form a chain where a later one is
     * only meaningful when all earlier ones are set.
     */
    private String selectedArt;
    private String selectedHaltbarkeit;
    private String selectedVerarbeitung;

    /**
     * Only one listener is held; a new call to setSelectionChangeListener replaces the previous
     * one.
     */
    private Consumer<Void> selectionChangeListener;

    /**
     * Kept alongside the tile panels so the selection methods can toggle highlight state without
     * walking the Swing hierarchy.
     */
    private final List<ClientSelectionTile> artTiles = new ArrayList<ClientSelectionTile>();
    private final List<ClientSelectionTile> haltbarkeitTiles = new ArrayList<ClientSelectionTile>();
    private final List<ClientSelectionTile> verarbeitungTiles = new ArrayList<ClientSelectionTile>();

    /**
     * Start as empty immutable maps so icon lookups before the background load finishes never meet
     * null; replaced wholesale in done().
     */
    private Map<String, String> artIcons = Map.of();
    private Map<String, String> verarbeitungIcons = Map.of();
    private Map<String, String> filtrationIcons = Map.of();

    /**
     * Filtration names from the last load; fuelleVerarbeitungTiles builds its tiles from this
     * list, so it must be assigned first.
     */
    private List<String> alleVerarbeitungen = List.of();

    public ClientProduktAuswahlPanel() {
        super(new BorderLayout());
        setBackground(DesignTokens.BG_SURFACE);
        setOpaque(true);

        JPanel formArea = new JPanel();
        formArea.setLayout(new BoxLayout(formArea, BoxLayout.Y_AXIS));
        formArea.setBackground(DesignTokens.BG_SURFACE);
        formArea.setBorder(BorderFactory.createCompoundBorder(
            BorderFactory.createMatteBorder(0, 0, 0, 1, DesignTokens.COLOR_BORDER),
            BorderFactory.createEmptyBorder(28, 28, 24, 28)
        ));

        JPanel groupArt = createTileGroup("Produktart", tilesArt);
        groupArt.setName("comboArt");
        formArea.add(groupArt);

        lblSonstigesHinweis = new JLabel(SONSTIGES_FELD_HINWEIS);
        lblSonstigesHinweis.setFont(Config.getAppTextFont());
        lblSonstigesHinweis.setForeground(DesignTokens.TEXT_SECONDARY);
        lblSonstigesHinweis.setAlignmentX(LEFT_ALIGNMENT);
        lblSonstigesHinweis.setVisible(false);

        tfSonstigesArt = new JTextField();
        tfSonstigesArt.setFont(Config.getAppTextFont());
        tfSonstigesArt.putClientProperty("JTextField.placeholderText", SONSTIGES_FELD_PLACEHOLDER);
        tfSonstigesArt.setToolTipText("Produktart eingeben, wenn sie nicht als Kachel wählbar ist.");
        tfSonstigesArt.setVisible(false);
        tfSonstigesArt.setAlignmentX(LEFT_ALIGNMENT);
        tfSonstigesArt.setMaximumSize(new Dimension(Integer.MAX_VALUE, SONSTIGES_FIELD_HEIGHT));
        tfSonstigesArt.setPreferredSize(new Dimension(Integer.MAX_VALUE, SONSTIGES_FIELD_HEIGHT));
        tfSonstigesArt.setBorder(BorderFactory.createCompoundBorder(
            BorderFactory.createLineBorder(DesignTokens.COLOR_BORDER_STRONG),
            BorderFactory.createEmptyBorder(8, 12, 8, 12)
        ));
        // Every keystroke in the custom field, including the clearing done by resetSelection,
        // refreshes the preview and notifies the listener, since completeness depends on this
        // text.
        tfSonstigesArt.getDocument().addDocumentListener(new DocumentListener() {
            private void changed() {
                fireSelectionChanged();
            }

            @Override
            public void insertUpdate(DocumentEvent e) {
                changed();
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                changed();
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
                changed();
            }
        });

        // The slot has fixed minimum, preferred and maximum height, so showing or hiding the hint
        // and field leaves the slot at 74 px and the sections below do not move.
        JPanel sonstigesFieldSlot = new JPanel();
        sonstigesFieldSlot.setLayout(new BoxLayout(sonstigesFieldSlot, BoxLayout.Y_AXIS));
        sonstigesFieldSlot.setOpaque(false);
        sonstigesFieldSlot.setAlignmentX(LEFT_ALIGNMENT);
        sonstigesFieldSlot.add(Box.createVerticalStrut(4));
        sonstigesFieldSlot.add(lblSonstigesHinweis);
        sonstigesFieldSlot.add(Box.createVerticalStrut(SONSTIGES_HINT_GAP));
        sonstigesFieldSlot.add(tfSonstigesArt);
        Dimension slotSize = new Dimension(Integer.MAX_VALUE, SONSTIGES_SLOT_HEIGHT);
        sonstigesFieldSlot.setPreferredSize(slotSize);
        sonstigesFieldSlot.setMinimumSize(slotSize);
        sonstigesFieldSlot.setMaximumSize(slotSize);
        formArea.add(sonstigesFieldSlot);
        formArea.add(Box.createVerticalStrut(SECTION_VERTICAL_GAP));

        haltbarkeitSection = createLockedSection("Verarbeitung", tilesHaltbarkeit, HINT_HALTBARKEIT);
        haltbarkeitSection.group.setName("comboVerarbeitung");
        sectionHaltbarkeit = wrapSection(haltbarkeitSection.group);
        formArea.add(sectionHaltbarkeit);

        verarbeitungSection = createLockedSection("Filtration", tilesVerarbeitung, HINT_VERARBEITUNG);
        verarbeitungSection.group.setName("comboFiltration");
        sectionVerarbeitung = wrapSection(verarbeitungSection.group);
        formArea.add(sectionVerarbeitung);

        formArea.add(Box.createVerticalGlue());

        // With nothing selected yet, both later sections start on their hint card.
        updateSectionAvailability();

        // The preview labels must exist before buildPreviewPanel, which styles them and places
        // them in rows.
        prevArt = new JLabel("Nicht gewählt");
        prevHaltbarkeit = new JLabel("Nicht gewählt");
        prevVerarbeitung = new JLabel("Nicht gewählt");

        JPanel preview = buildPreviewPanel();

        add(formArea, BorderLayout.CENTER);
        add(preview, BorderLayout.EAST);

        // Started last so every field that done() writes is already constructed.
        ladeStammdatenAsync();
    }

    /**
     * Appends a fixed gap below a section so the vertical spacing stays the same whether the
     * section shows its hint or its tiles.
     */
    private static JPanel wrapSection(JPanel group) {
        JPanel section = new JPanel();
        section.setLayout(new BoxLayout(section, BoxLayout.Y_AXIS));
        section.setOpaque(false);
        section.setAlignmentX(LEFT_ALIGNMENT);
        group.setAlignmentX(LEFT_ALIGNMENT);
        section.add(group);
        section.add(Box.createVerticalStrut(SECTION_VERTICAL_GAP));
        return section;
    }

    /**
     * Returns the form to its initial state: selections cleared, custom field emptied and hidden,
     * every highlight removed, later sections locked, and listeners notified once more at the end.
     */
    public void resetSelection() {
        selectedArt = null;
        selectedHaltbarkeit = null;
        selectedVerarbeitung = null;
        tfSonstigesArt.setText("");
        setSonstigesFieldShown(false);
        for (ClientSelectionTile t : artTiles) {
            t.setSelected(false);
        }
        for (ClientSelectionTile t : haltbarkeitTiles) {
            t.setSelected(false);
        }
        for (ClientSelectionTile t : verarbeitungTiles) {
            t.setSelected(false);
        }
        updateVerarbeitungVerfuegbarkeit();
        updateSectionAvailability();
        updatePreview();
        fireSelectionChanged();
    }

    public void setSelectionChangeListener(Consumer<Void> listener) {
        this.selectionChangeListener = listener;
    }

    /**
     * Unlike validateAndShowIncompleteHint this only answers the question and shows nothing; for
     * the custom tile, text consisting only of spaces counts as missing.
     */
    public boolean isComplete() {
        if (selectedArt == null || selectedHaltbarkeit == null || selectedVerarbeitung == null) {
            return false;
        }
        if (SONSTIGES_TILE.equals(selectedArt)) {
            return tfSonstigesArt.getText() != null && !tfSonstigesArt.getText().trim().isEmpty();
        }
        return true;
    }

    /**
     * Checks in the on-screen order and reports only the first gap; for example, with a Produktart
     * chosen but no Verarbeitung and no Filtration, only the Verarbeitung message appears.
     */
    public boolean validateAndShowIncompleteHint(Component parent) {
        if (selectedArt == null) {
            CustomDialog.showInfo(parent, "Eingabe unvollständig", "Bitte wählen Sie zuerst eine Produktart aus.");
            return false;
        }
        if (SONSTIGES_TILE.equals(selectedArt)
            && (tfSonstigesArt.getText() == null || tfSonstigesArt.getText().trim().isEmpty())) {
            CustomDialog.showInfo(parent, "Eingabe unvollständig",
                "Bitte tragen Sie ein, welches Obst oder Produkt gemeint ist.");
            // Focus is requested on a later event-queue turn, after the dialog call has returned.
            SwingUtilities.invokeLater(() -> tfSonstigesArt.requestFocusInWindow());
            return false;
        }
        if (selectedHaltbarkeit == null) {
            CustomDialog.showInfo(parent, "Eingabe unvollständig", "Bitte wählen Sie eine Verarbeitung aus.");
            return false;
        }
        if (selectedVerarbeitung == null) {
            CustomDialog.showInfo(parent, "Eingabe unvollständig", "Bitte wählen Sie eine Filtration aus.");
            return false;
        }
        return true;
    }

    /**
     * For the custom tile the trimmed text gets a "Sonstiges: " prefix, e.g. typing "  Quitten "
     * yields "Sonstiges: Quitten"; blank text yields null instead of the tile caption.
     */
    public String getResolvedArt() {
        if (selectedArt == null) {
            return null;
        }
        if (SONSTIGES_TILE.equals(selectedArt)) {
            String text = tfSonstigesArt.getText().trim();
            return text.isEmpty() ? null : "Sonstiges: " + text;
        }
        return selectedArt;
    }

    public String getSelectedHaltbarkeit() {
        return selectedHaltbarkeit;
    }

    public String getSelectedVerarbeitung() {
        return selectedVerarbeitung;
    }

    private JPanel createTileGroup(String caption, JPanel tileContainer) {
        JPanel group = new JPanel();
        group.setLayout(new BoxLayout(group, BoxLayout.Y_AXIS));
        group.setOpaque(false);
        group.setAlignmentX(LEFT_ALIGNMENT);

        group.add(createSectionTitle(caption));

        tileContainer.setOpaque(false);
        tileContainer.setAlignmentX(LEFT_ALIGNMENT);
        group.add(tileContainer);

        return group;
    }

    /**
     * Builds a section whose content slot is a CardLayout with a "hint" card and a "tiles" card;
     * setSectionUnlocked switches between them by these names.
     */
    private LockedSection createLockedSection(String caption, JPanel tileContainer, String lockedHint) {
        JPanel group = new JPanel();
        group.setLayout(new BoxLayout(group, BoxLayout.Y_AXIS));
        group.setOpaque(false);
        group.setAlignmentX(LEFT_ALIGNMENT);

        group.add(createSectionTitle(caption));

        JLabel hint = createLockedHintLabel(lockedHint);

        tileContainer.setOpaque(false);
        tileContainer.setAlignmentX(LEFT_ALIGNMENT);

        JPanel contentSlot = new JPanel(new CardLayout());
        contentSlot.setOpaque(false);
        contentSlot.setAlignmentX(LEFT_ALIGNMENT);
        contentSlot.add(hint, "hint");
        contentSlot.add(tileContainer, "tiles");
        // Without a fixed preferred size, CardLayout would size the slot by its largest card, so
        // the locked hint would take the space of the full tile grid.
        applyFixedContentSlotSize(contentSlot);
        group.add(contentSlot);

        return new LockedSection(group, contentSlot, hint, tileContainer);
    }

    private static JLabel createSectionTitle(String caption) {
        // German locale for the uppercase conversion, e.g. "Produktart" becomes "PRODUKTART".
        JLabel label = new JLabel(caption.toUpperCase(Locale.GERMAN));
        label.setFont(Config.getAppFontH6());
        label.setForeground(DesignTokens.TEXT_SECONDARY);
        label.setBorder(BorderFactory.createEmptyBorder(0, 0, TITLE_CONTENT_GAP, 0));
        label.setAlignmentX(LEFT_ALIGNMENT);
        return label;
    }

    private static JLabel createLockedHintLabel(String text) {
        JLabel hint = new JLabel(text);
        hint.setFont(Config.getAppTextFont().deriveFont(Font.ITALIC));
        hint.setForeground(DesignTokens.TEXT_DISABLED);
        hint.setAlignmentX(LEFT_ALIGNMENT);
        hint.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        return hint;
    }

    private static void applyFixedContentSlotSize(JPanel contentSlot) {
        Dimension minSize = new Dimension(0, SECTION_CONTENT_MIN_HEIGHT);
        contentSlot.setMinimumSize(minSize);
        contentSlot.setPreferredSize(new Dimension(Integer.MAX_VALUE, SECTION_CONTENT_MIN_HEIGHT));
        contentSlot.setMaximumSize(new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE));
    }

    /**
     * The "Verarbeitung" section needs only a Produktart; the "Filtration" section needs both
     * earlier choices, and when it unlocks the Filtration tiles' enabled states are refreshed for
     * the current Produktart.
     */
    private void updateSectionAvailability() {
        setSectionUnlocked(haltbarkeitSection, selectedArt != null);
        boolean verarbeitungUnlocked = selectedArt != null && selectedHaltbarkeit != null;
        setSectionUnlocked(verarbeitungSection, verarbeitungUnlocked);
        if (verarbeitungUnlocked) {
            updateVerarbeitungVerfuegbarkeit();
        }
    }

    /**
     * CardLayout makes only the shown card visible, so the tile container's visibility tells which
     * card is on top; the slot then gets at least 62 px, e.g. a 40 px hint keeps 62, a 90 px tile
     * panel grows the slot to 90.
     */
    private static void refreshSectionContentHeight(LockedSection section) {
        Component visible = section.tileContainer.isVisible() ? section.tileContainer : section.hintLabel;
        int height = Math.max(SECTION_CONTENT_MIN_HEIGHT, visible.getPreferredSize().height);
        section.contentSlot.setPreferredSize(new Dimension(Integer.MAX_VALUE, height));
        section.contentSlot.revalidate();
        section.contentSlot.repaint();
        // The parent is revalidated as well, because the slot's new preferred height changes the
        // layout of the surrounding section.
        if (section.group.getParent() != null) {
            section.group.getParent().revalidate();
            section.group.getParent().repaint();
        }
    }

    private static void setSectionUnlocked(LockedSection section, boolean unlocked) {
        CardLayout layout = (CardLayout) section.contentSlot.getLayout();
        layout.show(section.contentSlot, unlocked ? "tiles" : "hint");
        refreshSectionContentHeight(section);
    }

    private JPanel buildPreviewPanel() {
        JPanel preview = new JPanel(new BorderLayout());
        preview.setBackground(DesignTokens.BG_PAGE_CLIENT);
        // Fixed 220 px width for the sidebar; the BorderLayout EAST slot keeps this width while
        // the form takes the rest.
        preview.setPreferredSize(new Dimension(220, 0));
        preview.setMinimumSize(new Dimension(220, 0));
        preview.setBorder(BorderFactory.createEmptyBorder(20, 16, 20, 16));

        JPanel content = new JPanel();
        content.setLayout(new BoxLayout(content, BoxLayout.Y_AXIS));
        content.setOpaque(false);
        content.setAlignmentX(LEFT_ALIGNMENT);

        JPanel titleRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 0));
        titleRow.setOpaque(false);
        titleRow.setAlignmentX(LEFT_ALIGNMENT);
        ImageIcon eyeIcon = SvgLoader.loadSvgIcon("/rsc/Icon/svg/eye.svg", 12, 12);
        // The eye icon is optional; when the loader returns null the title row shows just the
        // text.
        if (eyeIcon != null) {
            titleRow.add(new JLabel(eyeIcon));
        }
        JLabel previewTitle = new JLabel("IHRE AUSWAHL");
        previewTitle.setFont(Config.getAppFont().deriveFont(Font.BOLD, 11f));
        previewTitle.setForeground(DesignTokens.TEXT_DISABLED);
        titleRow.add(previewTitle);
        content.add(titleRow);
        content.add(Box.createVerticalStrut(14));

        content.add(createPreviewRow("Produktart", prevArt));
        content.add(createPreviewRow("Verarbeitung", prevHaltbarkeit));
        content.add(createPreviewRow("Filtration", prevVerarbeitung));

        preview.add(content, BorderLayout.NORTH);
        return preview;
    }

    /**
     * Pairs a small caption with a value label that setPreviewValue later restyles.
     */
    private JPanel createPreviewRow(String key, JLabel valLabel) {
        JPanel row = new JPanel(new BorderLayout(0, 2));
        row.setOpaque(false);
        row.setAlignmentX(LEFT_ALIGNMENT);
        row.setBorder(BorderFactory.createEmptyBorder(0, 0, 12, 0));

        JLabel keyLabel = new JLabel(key);
        keyLabel.setFont(Config.getAppFont().deriveFont(Font.PLAIN, 11f));
        keyLabel.setForeground(DesignTokens.TEXT_DISABLED);

        valLabel.setFont(Config.getAppTextFont().deriveFont(Font.ITALIC));
        valLabel.setForeground(DesignTokens.TEXT_DISABLED);

        row.add(keyLabel, BorderLayout.NORTH);
        row.add(valLabel, BorderLayout.CENTER);
        Dimension rowSize = row.getPreferredSize();
        // Caps the row's height at the preferred height measured now, so BoxLayout does not
        // stretch the row when the sidebar is taller than its content.
        row.setMaximumSize(new Dimension(Integer.MAX_VALUE, rowSize.height));
        return row;
    }

    /**
     * doInBackground runs off the event thread and only reads master data; done() runs on the
     * event thread and is where all fields and tiles are updated.
     */
    private void ladeStammdatenAsync() {
        new SwingWorker<StammdatenSnapshot, Void>() {
            @Override
            protected StammdatenSnapshot doInBackground() {
                ProductConfigurationManager pcm = ProductConfigurationManager.getInstance();
                // The constructor's second list feeds the "Verarbeitung" tiles (haltbarkeiten) and
                // its third the "Filtration" tiles (verarbeitungen).
                return new StammdatenSnapshot(
                    pcm.getAlleRohstoffe(),
                    pcm.getAlleVerarbeitungen(),
                    pcm.getAlleFiltrationen(),
                    pcm.istSonstigesErlaubt(),
                    buildIconMap(pcm.getAlleRohstoffeMitID()),
                    buildIconMap(pcm.getAlleVerarbeitungenMitID()),
                    buildIconMap(pcm.getAlleFiltrationenMitID()));
            }

            @Override
            protected void done() {
                try {
                    StammdatenSnapshot snapshot = get();
                    // The icon maps and option list are assigned before the fill methods run,
                    // because those methods read these fields rather than the snapshot.
                    artIcons = snapshot.artIcons;
                    verarbeitungIcons = snapshot.verarbeitungIcons;
                    filtrationIcons = snapshot.filtrationIcons;
                    alleVerarbeitungen = snapshot.verarbeitungen;
                    fuelleArtTiles(snapshot);
                    fuelleHaltbarkeitTiles(snapshot);
                    fuelleVerarbeitungTiles();
                }
                catch (Exception e) {
                    logger.logError("Fehler beim Laden der Auftrags-Stammdaten", e);
                    StammdatenSnapshot leer = new StammdatenSnapshot(
                        List.of(), List.of(), List.of(), false, Map.of(), Map.of(), Map.of());
                    artIcons = leer.artIcons;
                    verarbeitungIcons = leer.verarbeitungIcons;
                    filtrationIcons = leer.filtrationIcons;
                    alleVerarbeitungen = leer.verarbeitungen;
                    fuelleArtTiles(leer);
                    fuelleHaltbarkeitTiles(leer);
                    fuelleVerarbeitungTiles();
                }
            }
        }.execute();
    }

    /**
     * Rebuilds the Produktart tiles from scratch and drops any current Produktart choice; the
     * custom tile is appended last and only when the snapshot allows it.
     */
    private void fuelleArtTiles(StammdatenSnapshot snapshot) {
        tilesArt.removeAll();
        artTiles.clear();
        selectedArt = null;

        if (snapshot.produktArten != null) {
            for (String art : snapshot.produktArten) {
                // Entries that SonstigesGebindeSupport.istComboPlatzhalter flags are left out of
                // the tile grid.
                if (SonstigesGebindeSupport.istComboPlatzhalter(art)) {
                    continue;
                }
                addArtTile(art, resolveProduktartIcon(artIcons, art));
            }
        }
        if (snapshot.sonstigesErlaubt) {
            addArtTile(SONSTIGES_TILE, "/rsc/Icon/svg/customize.svg");
        }

        tilesArt.revalidate();
        tilesArt.repaint();
        updatePreview();
    }

    private void addArtTile(String art, String icon) {
        ClientSelectionTile tile = new ClientSelectionTile(art, art, icon, ICON_ART);
        // The click handler reads the value from the clicked tile, so one lambda serves every
        // tile.
        tile.setClickListener(t -> selectArt(t.getValue()));
        artTiles.add(tile);
        tilesArt.add(tile);
    }

    /**
     * Rebuilds the "Verarbeitung" tiles and clears that choice; a null list just leaves the group
     * empty.
     */
    private void fuelleHaltbarkeitTiles(StammdatenSnapshot snapshot) {
        tilesHaltbarkeit.removeAll();
        haltbarkeitTiles.clear();
        selectedHaltbarkeit = null;

        if (snapshot.haltbarkeiten != null) {
            for (String h : snapshot.haltbarkeiten) {
                ClientSelectionTile tile = new ClientSelectionTile(h, h,
                    resolveVerarbeitungIcon(verarbeitungIcons, h), ICON_VERARBEITUNG);
                tile.setClickListener(t -> selectHaltbarkeit(t.getValue()));
                haltbarkeitTiles.add(tile);
                tilesHaltbarkeit.add(tile);
            }
        }

        tilesHaltbarkeit.revalidate();
        tilesHaltbarkeit.repaint();
        updatePreview();
    }

    /**
     * Picking the Produktart already selected keeps the later choices; picking a different one
     * clears both later selections and their highlights, since their validity depends on the
     * Produktart.
     */
    private void selectArt(String art) {
        boolean artChanged = !Objects.equals(selectedArt, art);
        selectedArt = art;
        for (ClientSelectionTile t : artTiles) {
            t.setSelected(art.equals(t.getValue()));
        }
        boolean sonstiges = SONSTIGES_TILE.equals(art);
        setSonstigesFieldShown(sonstiges);
        if (artChanged) {
            selectedHaltbarkeit = null;
            selectedVerarbeitung = null;
            for (ClientSelectionTile t : haltbarkeitTiles) {
                t.setSelected(false);
            }
            for (ClientSelectionTile t : verarbeitungTiles) {
                t.setSelected(false);
            }
            updateVerarbeitungVerfuegbarkeit();
        }
        updateSectionAvailability();
        fireSelectionChanged();
    }

    /**
     * The field is disabled while hidden; when shown, focus is moved to it on a later event-queue
     * turn.
     */
    private void setSonstigesFieldShown(boolean shown) {
        lblSonstigesHinweis.setVisible(shown);
        tfSonstigesArt.setVisible(shown);
        tfSonstigesArt.setEnabled(shown);
        if (shown) {
            SwingUtilities.invokeLater(() -> tfSonstigesArt.requestFocusInWindow());
        }
    }

    /**
     * A new "Verarbeitung" choice clears the Filtration choice, while re-clicking the same tile
     * keeps it.
     */
    private void selectHaltbarkeit(String haltbarkeit) {
        boolean haltbarkeitChanged = !Objects.equals(selectedHaltbarkeit, haltbarkeit);
        selectedHaltbarkeit = haltbarkeit;
        for (ClientSelectionTile t : haltbarkeitTiles) {
            t.setSelected(haltbarkeit.equals(t.getValue()));
        }
        if (haltbarkeitChanged) {
            selectedVerarbeitung = null;
            for (ClientSelectionTile t : verarbeitungTiles) {
                t.setSelected(false);
            }
        }
        updateVerarbeitungVerfuegbarkeit();
        updateSectionAvailability();
        fireSelectionChanged();
    }

    /**
     * Every Filtration tile is added whatever the Produktart; availability is expressed by
     * enabling or disabling tiles, and a click on a disabled tile explains why through a dialog.
     */
    private void fuelleVerarbeitungTiles() {
        tilesVerarbeitung.removeAll();
        verarbeitungTiles.clear();

        List<String> optionen = alleVerarbeitungen != null && !alleVerarbeitungen.isEmpty()
            ? alleVerarbeitungen
            : List.of();

        for (String verarbeitung : optionen) {
            ClientSelectionTile tile = new ClientSelectionTile(verarbeitung, verarbeitung,
                resolveFiltrationIcon(filtrationIcons, verarbeitung), ICON_FILTRATION);
            tile.setClickListener(t -> selectVerarbeitung(t.getValue()));
            tile.setDisabledClickListener(t -> zeigeVerarbeitungNichtMoeglich(t.getLabel()));
            verarbeitungTiles.add(tile);
            tilesVerarbeitung.add(tile);
        }

        tilesVerarbeitung.revalidate();
        tilesVerarbeitung.repaint();
        updateVerarbeitungVerfuegbarkeit();
    }

    /**
     * Enables only the tiles the current Produktart permits and drops the Filtration choice if it
     * is no longer permitted; before tiles exist there is nothing to update.
     */
    private void updateVerarbeitungVerfuegbarkeit() {
        if (verarbeitungTiles.isEmpty()) {
            return;
        }
        for (ClientSelectionTile tile : verarbeitungTiles) {
            // Each call to isVerarbeitungZulaessig queries ProductConfigurationManager again for
            // the current Produktart.
            tile.setGroupEnabled(isVerarbeitungZulaessig(tile.getValue()));
        }
        if (selectedVerarbeitung != null && !isVerarbeitungZulaessig(selectedVerarbeitung)) {
            selectedVerarbeitung = null;
            for (ClientSelectionTile tile : verarbeitungTiles) {
                tile.setSelected(false);
            }
        }
        refreshSectionContentHeight(verarbeitungSection);
    }

    /**
     * An empty permission set means no restriction: if the lookup yields nothing, fails or returns
     * null, every Filtration counts as allowed, while without a Produktart nothing does.
     */
    private boolean isVerarbeitungZulaessig(String verarbeitung) {
        if (selectedArt == null || verarbeitung == null) {
            return false;
        }
        Set<String> zulaessig = ermittleZulaessigeVerarbeitungen();
        return zulaessig.isEmpty() || zulaessig.contains(verarbeitung);
    }

    /**
     * Looks up the permitted Filtrationen for the current Produktart key; exceptions are logged
     * and treated like an empty result.
     */
    private Set<String> ermittleZulaessigeVerarbeitungen() {
        String artKey = getArtKeyFuerFreigabe();
        if (artKey == null) {
            return Set.of();
        }
        try {
            List<String> zulaessig = ProductConfigurationManager.getInstance().getZulaessigeFiltration(artKey);
            return zulaessig != null ? new HashSet<>(zulaessig) : Set.of();
        }
        catch (Exception e) {
            logger.logError("Fehler beim Prüfen der Verarbeitungsfreigaben für " + artKey, e);
            return Set.of();
        }
    }

    /**
     * Returns null when no Produktart is chosen, which makes the permission set empty.
     */
    private String getArtKeyFuerFreigabe() {
        if (selectedArt == null) {
            return null;
        }
        // The custom tile is looked up under the Rohstoff "Sonstiges", which holds the Freigaben
        // set under Stammdatenverwaltung > Benutzerdefiniert.
        return SONSTIGES_TILE.equals(selectedArt) ? "Sonstiges" : selectedArt;
    }

    /**
     * Name used in the refusal dialog: the typed text for the custom tile, or "Benutzerdefiniert"
     * when that text is blank.
     */
    private String getArtAnzeigeName() {
        if (selectedArt == null) {
            return "";
        }
        if (SONSTIGES_TILE.equals(selectedArt)) {
            String text = tfSonstigesArt.getText().trim();
            return text.isEmpty() ? "Benutzerdefiniert" : text;
        }
        return selectedArt;
    }

    private void zeigeVerarbeitungNichtMoeglich(String verarbeitung) {
        CustomDialog.showInfo(this, "Kombination nicht möglich",
            "«" + verarbeitung + "» ist für die Produktart «" + getArtAnzeigeName()
                + "» nicht freigegeben.");
    }

    /**
     * Guards against choosing a Filtration the Produktart does not permit; such a click shows the
     * refusal dialog and leaves the current choice unchanged.
     */
    private void selectVerarbeitung(String verarbeitung) {
        if (!isVerarbeitungZulaessig(verarbeitung)) {
            zeigeVerarbeitungNichtMoeglich(verarbeitung);
            return;
        }
        selectedVerarbeitung = verarbeitung;
        for (ClientSelectionTile t : verarbeitungTiles) {
            t.setSelected(verarbeitung.equals(t.getValue()));
        }
        fireSelectionChanged();
    }

    /**
     * For the custom tile the preview shows the trimmed typed text, falling back to the tile
     * caption while the field is blank; other values are shown as stored.
     */
    private void updatePreview() {
        setPreviewValue(prevArt, selectedArt,
            SONSTIGES_TILE.equals(selectedArt)
                ? (tfSonstigesArt.getText().trim().isEmpty()
                    ? SONSTIGES_TILE
                    : tfSonstigesArt.getText().trim())
                : null);
        setPreviewValue(prevHaltbarkeit, selectedHaltbarkeit, null);
        setPreviewValue(prevVerarbeitung, selectedVerarbeitung, null);
    }

    /**
     * The override replaces only the displayed text; whether the row counts as chosen is still
     * decided by value being non-null.
     */
    private static void setPreviewValue(JLabel label, String value, String overrideDisplay) {
        if (value == null) {
            label.setText("Nicht gewählt");
            label.setFont(Config.getAppTextFont().deriveFont(Font.ITALIC));
            label.setForeground(DesignTokens.TEXT_DISABLED);
        } else {
            label.setText(overrideDisplay != null ? overrideDisplay : value);
            label.setFont(Config.getAppTextFont());
            label.setForeground(DesignTokens.TEXT_PRIMARY);
        }
    }

    /**
     * Listener receives null because Consumer<Void> has no other value to pass; it signals that
     * something changed, not what.
     */
    private void fireSelectionChanged() {
        updatePreview();
        if (selectionChangeListener != null) {
            selectionChangeListener.accept(null);
        }
    }

    /**
     * Passes the stored path for this name, or null when none is stored, to ContainerIconCatalog,
     * which decides the final icon path.
     */
    private static String resolveVerarbeitungIcon(Map<String, String> icons, String bezeichnung) {
        String stored = icons != null && bezeichnung != null ? icons.get(bezeichnung) : null;
        return ContainerIconCatalog.resolveVerarbeitungIcon(stored);
    }

    private static String resolveFiltrationIcon(Map<String, String> icons, String bezeichnung) {
        String stored = icons != null && bezeichnung != null ? icons.get(bezeichnung) : null;
        return ContainerIconCatalog.resolveFiltrationIcon(stored);
    }

    private static String resolveProduktartIcon(Map<String, String> icons, String bezeichnung) {
        String stored = icons != null && bezeichnung != null ? icons.get(bezeichnung) : null;
        return ContainerIconCatalog.resolveProduktartIcon(stored);
    }

    @SuppressWarnings("unused")
    private static String resolveIcon(Map<String, String> icons, String bezeichnung, String fallback) {
        if (icons != null && bezeichnung != null) {
            String icon = icons.get(bezeichnung);
            if (icon != null && !icon.isBlank()) {
                return icon.trim();
            }
        }
        return fallback != null ? fallback : ContainerIconCatalog.getFallbackIconPath();
    }

    /**
     * Maps each row's "bezeichnung" to its trimmed "iconPfad", skipping rows where either is not a
     * String or the path is blank; a repeated name keeps the last row's path.
     */
    private static Map<String, String> buildIconMap(List<Map<String, Object>> rows) {
        Map<String, String> map = new HashMap<String, String>();
        if (rows == null) {
            return map;
        }
        for (Map<String, Object> row : rows) {
            Object bez = row.get("bezeichnung");
            Object icon = row.get("iconPfad");
            if (bez instanceof String && icon instanceof String && !((String) icon).isBlank()) {
                map.put((String) bez, ((String) icon).trim());
            }
        }
        return map;
    }

    /**
     * Groups the parts of one lockable section so the availability and sizing methods can switch
     * cards and resize without reaching into the Swing hierarchy.
     */
    private static final class LockedSection {
        final JPanel group;
        final JPanel contentSlot;
        final JLabel hintLabel;
        final JPanel tileContainer;

        LockedSection(JPanel group, JPanel contentSlot, JLabel hintLabel, JPanel tileContainer) {
            this.group = group;
            this.contentSlot = contentSlot;
            this.hintLabel = hintLabel;
            this.tileContainer = tileContainer;
        }
    }

    /**
     * Carries one background load result to the event thread; the option list and icon maps are
     * replaced by empty ones when null, while the Produktart and "Verarbeitung" lists are
     * null-checked where they are used.
     */
    private static final class StammdatenSnapshot {
        final List<String> produktArten;
        final List<String> haltbarkeiten;
        final List<String> verarbeitungen;
        final boolean sonstigesErlaubt;
        final Map<String, String> artIcons;
        final Map<String, String> verarbeitungIcons;
        final Map<String, String> filtrationIcons;

        StammdatenSnapshot(List<String> produktArten, List<String> haltbarkeiten,
            List<String> verarbeitungen, boolean sonstigesErlaubt,
            Map<String, String> artIcons, Map<String, String> verarbeitungIcons,
            Map<String, String> filtrationIcons) {
            this.produktArten = produktArten;
            this.haltbarkeiten = haltbarkeiten;
            this.verarbeitungen = verarbeitungen != null ? verarbeitungen : List.of();
            this.sonstigesErlaubt = sonstigesErlaubt;
            this.artIcons = artIcons != null ? artIcons : Map.of();
            this.verarbeitungIcons = verarbeitungIcons != null ? verarbeitungIcons : Map.of();
            this.filtrationIcons = filtrationIcons != null ? filtrationIcons : Map.of();
        }
    }
}
