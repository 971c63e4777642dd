/*
 * Shows master data in five categories as a card grid, with a category nav on the left and a
 * title-and-button toolbar above the grid. Choosing a category in the nav runs switchCategory,
 * which stores the category in aktiveKategorie and starts a background load of its cards;
 * refreshData also recounts every category for the nav counters. A SwingWorker runs the loading
 * through the load*Cards methods. These read rows as maps from ProductConfigurationManager and
 * turn them into VerwaltungCardItem, using a single system-message card when there is no
 * connection, no rows, or an error. Toolbar buttons and card events branch on aktiveKategorie to
 * the add, edit, delete or toggle method for that category, and each of those reloads once its
 * dialog or manager call reports success.
 */
package gui.panel;

import core.Config;
import core.LicenseChecker;
import core.LizenzManager;
import core.ProductConfigurationManager;

import gui.DesignTokens;
import gui.component.StatusBadgeTableValue;
import gui.component.verwaltung.VerwaltungCardGridPanel;
import gui.component.verwaltung.VerwaltungCardItem;
import gui.component.verwaltung.VerwaltungCategoryNav;
import gui.component.verwaltung.VerwaltungCategoryNav.Kategorie;
import gui.dialog.FiltrationBearbeitenDialog;
import gui.dialog.GebindeDialog;
import gui.dialog.RohstoffBearbeitenDialog;
import gui.dialog.TemporaereItemsDialog;
import gui.dialog.VerarbeitungBearbeitenDialog;
import gui.dialog.VerpackungseinheitDialog;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Window;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

import util.ContainerIconCatalog;
import util.GebindeVolumen;
import util.LogManager;
import util.SvgLoader;
import util.UIUtils;

/**
 * Panel für die Verwaltung von Stammdaten (Rohstoffe, Verarbeitungen, Filtrationen, Gebinde, Verpackungen).
 */
public class VerwaltungPanel extends JPanel {
    /**
     * Shared logger. Load and action failures are logged here and then shown to the user as an
     * error card or a message dialog.
     */
    private static final LogManager logger = LogManager.getInstance();

    /**
     * Compared case-insensitively by isSonstigesKategorie. A product type with this name never
     * appears in the main product type list.
     */
    private static final String KATEGORIE_SONSTIGES = "Sonstiges";

    /** Icongröße der Toolbar-Buttons in Pixel. */
    private static final int TOOLBAR_BUTTON_ICON_PX = 16;

    /**
     * Read once from the license in the constructor and handed to the product type, processing and
     * filtration dialogs. A later license change does not update it.
     */
    private final boolean produktionskontierungStandardSichtbar;

    private VerwaltungCategoryNav categoryNav;
    private VerwaltungCardGridPanel cardGrid;
    private JLabel mainTitleLabel;
    private JButton btnEdit;
    private JButton btnDelete;
    private JButton btnTemporaere;

    /**
     * Category that the title, toolbar state and every add, edit and delete dispatch refer to. It
     * starts at PRODUKTARTEN to match the initial title and first load. Each load captures it, so
     * a result that arrives for another category is dropped.
     */
    private VerwaltungCategoryNav.Kategorie aktiveKategorie = VerwaltungCategoryNav.Kategorie.PRODUKTARTEN;
    /**
     * Only the newest worker is tracked. scheduleLoad cancels it when a new load starts before it
     * has finished.
     */
    private SwingWorker<CategoryLoadResult, Void> loadWorker;

    /**
     * Erstellt das Verwaltungspanel mit allen Komponenten.
     *
     * @param lizenzManager der LizenzManager
     */
    public VerwaltungPanel(LizenzManager lizenzManager) {
        // Delegates with no completion callback.
        this(lizenzManager, null);
    }

    /**
     * Erstellt das Verwaltungspanel; der optionale Callback läuft nach dem asynchronen Erstladen.
     *
     * @param lizenzManager der LizenzManager
     * @param onInitialLoadComplete wird nach dem ersten UI-Update ausgeführt (EDT), darf null sein
     */
    public VerwaltungPanel(LizenzManager lizenzManager, Runnable onInitialLoadComplete) {
        // Evaluated before any component exists and kept for the panel's lifetime.
        this.produktionskontierungStandardSichtbar = LicenseChecker.istProduktionskontierungAktiv(lizenzManager);
        setLayout(new BorderLayout());
        setBackground(DesignTokens.BG_SURFACE);
        setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));

        // Components must exist before updateToolbarState reads the grid selection and the
        // buttons, and before scheduleLoad puts the grid into its loading state.
        initializeComponents();
        updateToolbarState();
        // The first load includes counts for every category, so all nav counters are filled at
        // once. The callback is run from the worker's done() on the cancelled, applied and error
        // paths.
        scheduleLoad(true, onInitialLoadComplete);
    }

    /**
     * Builds the nav on the west, plus a main area with the toolbar above the card grid. It also
     * wires the nav and grid listeners back into this panel's dispatch methods.
     */
    private void initializeComponents() {
        categoryNav = new VerwaltungCategoryNav();
        // Nav changes go through switchCategory so that the field, nav highlight, title,
        // selection, reload and toolbar stay in step.
        categoryNav.setChangeListener(this::switchCategory);

        JPanel mainArea = new JPanel(new BorderLayout());
        mainArea.setBackground(DesignTokens.BG_SURFACE);

        JPanel toolbar = new JPanel(new BorderLayout(8, 0));
        toolbar.setBackground(DesignTokens.BG_SURFACE);
        toolbar.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createMatteBorder(0, 0, 1, 0, DesignTokens.COLOR_BORDER),
                BorderFactory.createEmptyBorder(10, 16, 10, 16)
        ));
        // The title starts from the label of the initial aktiveKategorie. switchCategory replaces
        // it afterwards.
        mainTitleLabel = new JLabel(aktiveKategorie.getLabel());
        mainTitleLabel.setFont(Config.getAppFontH5());
        mainTitleLabel.setForeground(DesignTokens.TEXT_PRIMARY);
        toolbar.add(mainTitleLabel, BorderLayout.WEST);
        JPanel toolbarButtons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 12, 0));
        toolbarButtons.setOpaque(false);
        // Edit and delete start disabled. updateToolbarState enables them only when a real card,
        // not a system message, is selected.
        btnEdit = createAdminToolbarButton("Bearbeiten", "/rsc/Icon/svg/file-edit.svg");
        btnEdit.setEnabled(false);
        btnEdit.addActionListener(e -> handleEdit());
        btnDelete = createAdminToolbarButton("Löschen", "/rsc/Icon/svg/trash.svg");
        btnDelete.setEnabled(false);
        btnDelete.addActionListener(e -> handleDelete());
        // Hidden here, but the constructor's updateToolbarState call shows it right away, because
        // the initial category is PRODUKTARTEN.
        btnTemporaere = createAdminToolbarButton("Benutzerdefinierte", "/rsc/Icon/svg/customize.svg");
        btnTemporaere.setVisible(false);
        btnTemporaere.addActionListener(e -> handleTemporaere());
        toolbarButtons.add(btnEdit);
        toolbarButtons.add(btnDelete);
        toolbarButtons.add(btnTemporaere);
        toolbar.add(toolbarButtons, BorderLayout.EAST);
        mainArea.add(toolbar, BorderLayout.NORTH);

        cardGrid = new VerwaltungCardGridPanel();
        // Every selection change recomputes button enablement and, for packaging, the delete
        // button label.
        cardGrid.setSelectionListener(item -> updateToolbarState());
        // Opening a card runs the same path as the Edit button, which reads the grid's current
        // selection and ignores the item passed in.
        cardGrid.setOpenListener(item -> handleEdit());
        // The add card calls handleAdd, which clears the selection and opens the create dialog for
        // the active category.
        cardGrid.setAddListener(this::handleAdd);
        mainArea.add(cardGrid, BorderLayout.CENTER);

        JPanel body = new JPanel(new BorderLayout());
        body.setBackground(DesignTokens.BG_SURFACE);
        body.add(categoryNav, BorderLayout.WEST);
        body.add(mainArea, BorderLayout.CENTER);
        add(body, BorderLayout.CENTER);
    }

    /**
     * The width is computed first, so the standard admin style and the fixed size use the same
     * value. The SVG is loaded at 16 by 16 pixels. If the loader returns null, the button stays
     * text-only but keeps the width reserved for the icon. Example: "Bearbeiten" has 10
     * characters, so max(150, 120) = 150, plus 28 for the icon gives 178.
     */
    private static JButton createAdminToolbarButton(String text, String iconPath) {
        int w = adminToolbarButtonWidth(text, iconPath != null);
        JButton btn = UIUtils.createStandardAdminButton(text, w);
        applyAdminToolbarButtonSize(btn, w);
        if (iconPath != null) {
            ImageIcon icon = SvgLoader.loadSvgIcon(iconPath, TOOLBAR_BUTTON_ICON_PX, TOOLBAR_BUTTON_ICON_PX);
            if (icon != null) {
                btn.setIcon(icon);
                btn.setIconTextGap(6);
            }
        }
        return btn;
    }

    /**
     * The width is 12 pixels per character with a floor of 150, plus 28 for an icon, capped at
     * 240. Example: "Benutzerdefinierte" has 18 characters, so 216 + 28 = 244, capped to 240.
     * "Deaktivieren", "Aktivieren" and "Löschen" all hit the floor and give 178, so the delete
     * button keeps its width when its label changes.
     */
    private static int adminToolbarButtonWidth(String text, boolean withIcon) {
        int w = Math.max(150, 12 * text.length());
        if (withIcon) {
            w += 28;
        }
        return Math.min(240, w);
    }

    /**
     * Preferred, minimum and maximum sizes are set to the same value, so the height stays 36
     * pixels and the width stays as computed.
     */
    private static void applyAdminToolbarButtonSize(JButton button, int width) {
        Dimension size = new Dimension(width, 36);
        button.setPreferredSize(size);
        button.setMinimumSize(size);
        button.setMaximumSize(size);
    }

    /**
     * Used after a label change so that the style and the fixed size follow the new text width.
     */
    private void resizeAdminToolbarButton(JButton button, String text, boolean withIcon) {
        int w = adminToolbarButtonWidth(text, withIcon);
        UIUtils.applyStandardAdminButtonStyle(button, w);
        applyAdminToolbarButtonSize(button, w);
    }

    /**
     * The field is set first because the reload captures aktiveKategorie. The nav is set active
     * explicitly so that programmatic switches from the add callbacks also move its highlight. The
     * selection is cleared before the reload and the toolbar update, so the buttons reflect no
     * selection in the new category.
     */
    private void switchCategory(VerwaltungCategoryNav.Kategorie kategorie) {
        aktiveKategorie = kategorie;
        categoryNav.setActive(kategorie);
        mainTitleLabel.setText(kategorie.getLabel());
        cardGrid.clearSelection();
        reloadActiveCategoryCards();
        updateToolbarState();
    }

    /**
     * A selected system-message card counts as no selection, so edit and delete stay disabled on
     * placeholder cards.
     */
    private void updateToolbarState() {
        VerwaltungCardItem selected = cardGrid.getSelectedItem();
        boolean hasSelection = selected != null && !selected.isSystemMessage();
        btnEdit.setEnabled(hasSelection);
        btnDelete.setEnabled(hasSelection);

        // The custom-items button exists only for product types and containers, matching the two
        // branches in handleTemporaere.
        boolean showTemp = aktiveKategorie == VerwaltungCategoryNav.Kategorie.PRODUKTARTEN
                || aktiveKategorie == VerwaltungCategoryNav.Kategorie.GEBINDE;
        btnTemporaere.setVisible(showTemp);

        // For packaging, the delete button toggles status. A selected card whose trimmed status
        // equals "Aktiv" (case-insensitive) shows "Deaktivieren". Any other selected status,
        // including null, shows "Aktivieren". With no selection it shows "Deaktivieren" while
        // disabled. This is the same test toggleVerpackung uses to choose its action.
        if (aktiveKategorie == VerwaltungCategoryNav.Kategorie.VERPACKUNGEN) {
            if (hasSelection && selected.getStatusText() != null && "Aktiv".equalsIgnoreCase(selected.getStatusText().trim())) {
                btnDelete.setText("Deaktivieren");
            } else if (hasSelection) {
                btnDelete.setText("Aktivieren");
            } else {
                btnDelete.setText("Deaktivieren");
            }
            // The button is resized on every update because its label may have changed. All three
            // labels give 178 pixels.
            resizeAdminToolbarButton(btnDelete, btnDelete.getText(), true);
        } else {
            btnDelete.setText("Löschen");
            resizeAdminToolbarButton(btnDelete, "Löschen", true);
        }
    }

    /**
     * The selection is cleared first so that edit and delete are disabled while the create dialog
     * is open. The switch covers all five categories.
     */
    private void handleAdd() {
        cardGrid.clearSelection();
        switch (aktiveKategorie) {
            case PRODUKTARTEN -> addArt();
            case VERARBEITUNGEN -> addVerarbeitung();
            case FILTRATIONEN -> addFiltration();
            case GEBINDE -> addGebinde();
            case VERPACKUNGEN -> addVerpackung();
        }
    }

    /**
     * Returns silently on no selection or a placeholder card, because the grid's open event can
     * fire for those cards too.
     */
    private void handleEdit() {
        VerwaltungCardItem selected = cardGrid.getSelectedItem();
        if (selected == null || selected.isSystemMessage()) {
            return;
        }
        switch (aktiveKategorie) {
            case PRODUKTARTEN -> editArt(selected.getId());
            case VERARBEITUNGEN -> editVerarbeitung(selected.getId());
            case FILTRATIONEN -> editFiltration(selected.getId());
            case GEBINDE -> editGebinde(selected.getId());
            case VERPACKUNGEN -> editVerpackung(selected.getId());
        }
    }

    /**
     * Unlike edit, this shows a warning when nothing usable is selected. Packaging entries are
     * toggled between active and inactive instead of deleted.
     */
    private void handleDelete() {
        VerwaltungCardItem selected = cardGrid.getSelectedItem();
        if (selected == null || selected.isSystemMessage()) {
            JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
                    "Bitte wählen Sie einen Eintrag aus.", "Keine Auswahl", JOptionPane.WARNING_MESSAGE);
            return;
        }
        switch (aktiveKategorie) {
            case PRODUKTARTEN -> deleteArt(selected);
            case VERARBEITUNGEN -> deleteVerarbeitung(selected);
            case FILTRATIONEN -> deleteFiltration(selected);
            case GEBINDE -> deleteGebinde(selected);
            case VERPACKUNGEN -> toggleVerpackung(selected);
        }
    }

    /**
     * Only the two categories for which the button is visible have a dialog. Any other category
     * does nothing.
     */
    private void handleTemporaere() {
        if (aktiveKategorie == VerwaltungCategoryNav.Kategorie.PRODUKTARTEN) {
            showTemporaereItemsDialog();
        } else if (aktiveKategorie == VerwaltungCategoryNav.Kategorie.GEBINDE) {
            showTemporaereGebindeDialog();
        }
    }

    /** Lädt Cards und Zähler asynchron neu. */
    public void refreshData() {
        // Public reload entry, also passed as the refresh callback to the dialogs and called after
        // successful deletes. It always recounts every category.
        scheduleLoad(true, null);
    }

    /**
     * Starts a background load of the active category's cards. With includeAllCategoryCounts it
     * also loads every other category, only to update the nav counters. Only one worker is
     * tracked. A running one is cancelled (not interrupted) before the new one starts, and its
     * done() then takes the cancelled branch. The grid shows its loading state and hides the add
     * card until a result is applied.
     */
    private void scheduleLoad(boolean includeAllCategoryCounts, Runnable onComplete) {
        if (loadWorker != null && !loadWorker.isDone()) {
            loadWorker.cancel(false);
        }
        cardGrid.setLoading(true);
        cardGrid.setShowAddCard(false);
        // Captured on the calling thread so the background code never reads the mutable field, and
        // so the result is tagged with the category it was loaded for.
        final Kategorie category = aktiveKategorie;
        loadWorker = new SwingWorker<>() {
            @Override
            protected CategoryLoadResult doInBackground() {
                // A worker cancelled before it starts skips all database work. The null result is
                // never applied because done() checks isCancelled first.
                if (isCancelled()) {
                    return null;
                }
                // The active category is loaded once and reused for its own count below, so it is
                // not queried twice.
                List<VerwaltungCardItem> activeCards = loadCardsForCategory(category);
                Map<Kategorie, Integer> counts = null;
                if (includeAllCategoryCounts) {
                    counts = new EnumMap<>(Kategorie.class);
                    for (Kategorie kategorie : Kategorie.values()) {
                        // Checked between categories so that a cancelled full recount stops early.
                        // A category load already running finishes, because cancel(false) does not
                        // interrupt the thread.
                        if (isCancelled()) {
                            return null;
                        }
                        if (kategorie == category) {
                            counts.put(kategorie, countDisplayableItems(activeCards));
                        } else {
                            // Each other category is loaded in full and thrown away after
                            // counting. A full refresh therefore runs five category loads one
                            // after another.
                            counts.put(kategorie, countDisplayableItems(loadCardsForCategory(kategorie)));
                        }
                    }
                }
                // counts stays null when only the active category was loaded.
                return new CategoryLoadResult(category, activeCards, counts);
            }

            @Override
            protected void done() {
                // A cancelled worker leaves the grid alone, because the newer worker that replaced
                // it owns the loading state. Only the callback runs.
                if (isCancelled()) {
                    if (onComplete != null) {
                        onComplete.run();
                    }
                    return;
                }
                try {
                    CategoryLoadResult result = get();
                    // A result for a category other than the current one is dropped, since a later
                    // load for the current category was scheduled.
                    if (result == null || result.category != aktiveKategorie) {
                        return;
                    }
                    // Loading is switched off and the add card shown before the items are set,
                    // reversing the state scheduleLoad set up.
                    cardGrid.setLoading(false);
                    cardGrid.setShowAddCard(true);
                    cardGrid.setItems(result.cards);
                    if (result.counts != null) {
                        for (Map.Entry<Kategorie, Integer> entry : result.counts.entrySet()) {
                            categoryNav.setCount(entry.getKey(), entry.getValue());
                        }
                    } else {
                        // With no full recount, only the loaded category's counter is refreshed.
                        // The others keep their earlier values.
                        categoryNav.setCount(category, countDisplayableItems(result.cards));
                    }
                    updateToolbarState();
                    if (onComplete != null) {
                        onComplete.run();
                    }
                } catch (InterruptedException e) {
                    // Restores the interrupt flag that get() cleared, then still runs the
                    // callback.
                    Thread.currentThread().interrupt();
                    if (onComplete != null) {
                        onComplete.run();
                    }
                } catch (ExecutionException e) {
                    // The load methods catch their own exceptions, so this logs whatever else
                    // escaped doInBackground. The grid then shows one error card with the add card
                    // hidden.
                    logger.logError("Fehler beim Laden der Verwaltungs-Karten", e.getCause());
                    cardGrid.setItems(List.of(VerwaltungCardItem.systemMessage("-- Fehler beim Laden --")));
                    cardGrid.setLoading(false);
                    cardGrid.setShowAddCard(false);
                    updateToolbarState();
                    if (onComplete != null) {
                        onComplete.run();
                    }
                }
            }
        };
        loadWorker.execute();
    }

    /**
     * Immutable holder passed from doInBackground to done(). counts is null when only one category
     * was loaded.
     */
    private static final class CategoryLoadResult {
        private final Kategorie category;
        private final List<VerwaltungCardItem> cards;
        private final Map<Kategorie, Integer> counts;

        private CategoryLoadResult(Kategorie category, List<VerwaltungCardItem> cards,
                Map<Kategorie, Integer> counts) {
            this.category = category;
            this.cards = cards;
            this.counts = counts;
        }
    }

    /**
     * A list made of exactly one system-message card counts as 0. Otherwise every card counts.
     * Examples: ["-- Keine DB-Verbindung --"] gives 0, and three real cards give 3. Two real cards
     * followed by the error card a failed loop appends give 3.
     */
    private int countDisplayableItems(List<VerwaltungCardItem> items) {
        if (items.isEmpty()) {
            return 0;
        }
        if (items.size() == 1 && items.get(0).isSystemMessage()) {
            return 0;
        }
        return items.size();
    }

    /**
     * Reloads only the active category and leaves the other nav counters unchanged.
     */
    private void reloadActiveCategoryCards() {
        scheduleLoad(false, null);
    }

    /**
     * An exhaustive switch expression over the enum with no default. A new Kategorie constant will
     * not compile until it gets a case here.
     */
    private List<VerwaltungCardItem> loadCardsForCategory(VerwaltungCategoryNav.Kategorie kategorie) {
        return switch (kategorie) {
            case PRODUKTARTEN -> loadProduktartCards();
            case VERARBEITUNGEN -> loadVerarbeitungCards();
            case FILTRATIONEN -> loadFiltrationCards();
            case GEBINDE -> loadGebindeCards();
            case VERPACKUNGEN -> loadVerpackungCards();
        };
    }

    /**
     * Runs on the worker thread. Rows whose statusString is "temporaer", rows with no name and the
     * "Sonstiges" row are skipped. If every row is skipped, the list is empty rather than a
     * placeholder, and its count is 0. Any exception appends an error card after the cards already
     * built.
     */
    private List<VerwaltungCardItem> loadProduktartCards() {
        List<VerwaltungCardItem> cards = new ArrayList<>();
        try {
            if (!ProductConfigurationManager.getInstance().isConnectionAvailable()) {
                cards.add(VerwaltungCardItem.systemMessage("-- Keine DB-Verbindung --"));
                return cards;
            }
            List<Map<String, Object>> alleArten = ProductConfigurationManager.getInstance().getAlleRohstoffeMitID();
            if (alleArten.isEmpty()) {
                cards.add(VerwaltungCardItem.systemMessage("-- Keine Rohstoffe --"));
                return cards;
            }
            for (Map<String, Object> artItem : alleArten) {
                if (!istSichtbareProduktartInHauptliste(artItem)) {
                    continue;
                }
                // The casts expect the id to be an Integer and the name a String. Any other type
                // raises an exception that the catch below turns into an error card.
                Integer id = (Integer) artItem.get("id");
                String bezeichnung = (String) artItem.get("bezeichnung");
                String status = resolveStatusString(artItem);
                cards.add(VerwaltungCardItem.of(id, bezeichnung, "", status,
                        resolveProduktartIcon(artItem)));
            }
        } catch (Exception e) {
            logger.logError("Fehler beim Laden der Produktarten", e);
            cards.add(VerwaltungCardItem.systemMessage("-- Fehler beim Laden --"));
        }
        return cards;
    }

    /**
     * Rows with statusString "temporaer" are skipped. Every shown card gets the fixed status
     * "Aktiv", whatever the row holds.
     */
    private List<VerwaltungCardItem> loadVerarbeitungCards() {
        List<VerwaltungCardItem> cards = new ArrayList<>();
        try {
            if (!ProductConfigurationManager.getInstance().isConnectionAvailable()) {
                cards.add(VerwaltungCardItem.systemMessage("-- Keine DB-Verbindung --"));
                return cards;
            }
            List<Map<String, Object>> rows = ProductConfigurationManager.getInstance().getAlleVerarbeitungenMitID();
            if (rows.isEmpty()) {
                cards.add(VerwaltungCardItem.systemMessage("-- Keine Verarbeitungen --"));
                return cards;
            }
            for (Map<String, Object> row : rows) {
                if (!istSichtbareHaltbarkeitInHauptliste(row)) {
                    continue;
                }
                Integer id = (Integer) row.get("id");
                String bezeichnung = (String) row.get("bezeichnung");
                cards.add(VerwaltungCardItem.of(id, bezeichnung, "", "Aktiv",
                        resolveVerarbeitungIcon(row)));
            }
        } catch (Exception e) {
            logger.logError("Fehler beim Laden der Haltbarkeiten", e);
            cards.add(VerwaltungCardItem.systemMessage("-- Fehler beim Laden --"));
        }
        return cards;
    }

    /**
     * Same pattern as the processing list: no connection or no rows gives one placeholder,
     * temporary rows are skipped, and cards are always marked "Aktiv".
     */
    private List<VerwaltungCardItem> loadFiltrationCards() {
        List<VerwaltungCardItem> cards = new ArrayList<>();
        try {
            if (!ProductConfigurationManager.getInstance().isConnectionAvailable()) {
                cards.add(VerwaltungCardItem.systemMessage("-- Keine DB-Verbindung --"));
                return cards;
            }
            List<Map<String, Object>> rows = ProductConfigurationManager.getInstance().getAlleFiltrationenMitID();
            if (rows.isEmpty()) {
                cards.add(VerwaltungCardItem.systemMessage("-- Keine Filtrationen --"));
                return cards;
            }
            for (Map<String, Object> row : rows) {
                if (!istSichtbareVerarbeitungInHauptliste(row)) {
                    continue;
                }
                Integer id = (Integer) row.get("id");
                String bezeichnung = (String) row.get("bezeichnung");
                cards.add(VerwaltungCardItem.of(id, bezeichnung, "", "Aktiv",
                        resolveFiltrationIcon(row)));
            }
        } catch (Exception e) {
            logger.logError("Fehler beim Laden der Verarbeitungen", e);
            cards.add(VerwaltungCardItem.systemMessage("-- Fehler beim Laden --"));
        }
        return cards;
    }

    private List<VerwaltungCardItem> loadGebindeCards() {
        List<VerwaltungCardItem> cards = new ArrayList<>();
        try {
            if (!ProductConfigurationManager.getInstance().isConnectionAvailable()) {
                cards.add(VerwaltungCardItem.systemMessage("-- Keine DB-Verbindung --"));
                return cards;
            }
            // The manager's list is copied before sorting, so the sort below reorders only this
            // panel's list.
            List<Map<String, Object>> gebinde =
                    new ArrayList<>(ProductConfigurationManager.getInstance().getAlleGebindeMitID());
            if (gebinde.isEmpty()) {
                cards.add(VerwaltungCardItem.systemMessage("-- Keine Gebinde --"));
                return cards;
            }
            // Sorted by "sortierung", with a missing value treated as 0. List.sort is stable, so
            // rows with equal keys keep the manager's order. Example: keys 2, null, 1 sort to
            // null(0), 1, 2.
            gebinde.sort((a, b) -> {
                Integer sortA = (Integer) a.get("sortierung");
                Integer sortB = (Integer) b.get("sortierung");
                if (sortA == null) {
                    sortA = 0;
                }
                if (sortB == null) {
                    sortB = 0;
                }
                return Integer.compare(sortA, sortB);
            });
            for (Map<String, Object> item : gebinde) {
                if (istTemporaerStatus(item)) {
                    continue;
                }
                Integer id = (Integer) item.get("id");
                String bezeichnung = (String) item.get("bezeichnung");
                String statusStr = resolveStatusString(item);
                String meta = formatGebindeMeta(item);
                // A container counts as packaged if "hatVerpackungseinheit" is Boolean true, or
                // failing that if "verpackungseinheitId" is a number above 0. Example: flag
                // missing and id 4 gives true; id 0 or a non-number gives false.
                boolean hatVerpackung = Boolean.TRUE.equals(item.get("hatVerpackungseinheit"));
                if (!hatVerpackung) {
                    Object vpkIdObj = item.get("verpackungseinheitId");
                    if (vpkIdObj instanceof Number) {
                        hatVerpackung = ((Number) vpkIdObj).intValue() > 0;
                    }
                }
                String verpackungBezeichnung = item.get("verpackungseinheitBezeichnung") instanceof String
                        ? (String) item.get("verpackungseinheitBezeichnung")
                        : null;
                String zusatz = "";
                StatusBadgeTableValue.Semantic zusatzSemantic = StatusBadgeTableValue.Semantic.NEUTRAL;
                // Packaged containers get an INFO badge showing the trimmed packaging name, or
                // "Verpackung" when the name is missing or blank. Others get an empty NEUTRAL
                // badge.
                if (hatVerpackung) {
                    zusatz = verpackungBezeichnung != null && !verpackungBezeichnung.isBlank()
                            ? verpackungBezeichnung.trim()
                            : "Verpackung";
                    zusatzSemantic = StatusBadgeTableValue.Semantic.INFO;
                }
                cards.add(VerwaltungCardItem.ofWithZusatz(id, bezeichnung, meta, statusStr,
                        zusatz, zusatzSemantic,
                        resolveGebindeIcon(item)));
            }
        } catch (Exception e) {
            logger.logError("Fehler beim Laden der Gebinde", e);
            cards.add(VerwaltungCardItem.systemMessage("-- Fehler beim Laden --"));
        }
        return cards;
    }

    /**
     * Packaging units are not filtered for temporary status. Every row becomes a card.
     */
    private List<VerwaltungCardItem> loadVerpackungCards() {
        List<VerwaltungCardItem> cards = new ArrayList<>();
        try {
            if (!ProductConfigurationManager.getInstance().isConnectionAvailable()) {
                cards.add(VerwaltungCardItem.systemMessage("-- Keine DB-Verbindung --"));
                return cards;
            }
            List<Map<String, Object>> verpackungseinheiten =
                    ProductConfigurationManager.getInstance().getAlleVerpackungseinheitenMitID();
            if (verpackungseinheiten.isEmpty()) {
                cards.add(VerwaltungCardItem.systemMessage("-- Keine Verpackungen --"));
                return cards;
            }
            // Sorted with the same null-as-0 rule as containers, but the list returned by the
            // manager is sorted without being copied first.
            verpackungseinheiten.sort((a, b) -> {
                Integer sortA = (Integer) a.get("sortierung");
                Integer sortB = (Integer) b.get("sortierung");
                if (sortA == null) {
                    sortA = 0;
                }
                if (sortB == null) {
                    sortB = 0;
                }
                return Integer.compare(sortA, sortB);
            });
            for (Map<String, Object> item : verpackungseinheiten) {
                Integer id = (Integer) item.get("id");
                String bezeichnung = (String) item.get("bezeichnung");
                // The status comes straight from "status" as a String, with null shown as "Aktiv".
                // The toolbar label and toggleVerpackung both compare this text with "Aktiv".
                String statusStr = (String) item.get("status");
                if (statusStr == null) {
                    statusStr = "Aktiv";
                }
                cards.add(VerwaltungCardItem.of(id, bezeichnung, "", statusStr,
                        resolveVerpackungIcon(item)));
            }
        } catch (Exception e) {
            logger.logError("Fehler beim Laden der Verpackungseinheiten", e);
            cards.add(VerwaltungCardItem.systemMessage("-- Fehler beim Laden --"));
        }
        return cards;
    }

    /** Formatiert Menge und Einheit aus der DB-Map für die Anzeige. */
    private static String formatGebindeMeta(Map<String, Object> item) {
        Object mengeObj = item.get("menge");
        String einheit = item.get("einheit") instanceof String
                ? ((String) item.get("einheit")).trim()
                : "";
        if (mengeObj instanceof Number) {
            return GebindeVolumen.formatAnzeige(((Number) mengeObj).doubleValue(), einheit);
        }
        if (mengeObj != null) {
            try {
                return GebindeVolumen.formatAnzeige(Double.parseDouble(mengeObj.toString().trim()), einheit);
            } catch (NumberFormatException ignored) {
                return einheit;
            }
        }
        return einheit;
    }

    /**
     * Passes the trimmed "iconPfad" string, or null when it is absent, not a String or the row is
     * null, to the catalog's container lookup. The other four resolvers below follow the same
     * shape, each using its own catalog method.
     */
    private static String resolveGebindeIcon(Map<String, Object> row) {
        String stored = row != null && row.get("iconPfad") instanceof String icon
                ? icon.trim()
                : null;
        return ContainerIconCatalog.resolveGebindeIcon(stored);
    }

    private static String resolveVerpackungIcon(Map<String, Object> row) {
        String stored = row != null && row.get("iconPfad") instanceof String icon
                ? icon.trim()
                : null;
        return ContainerIconCatalog.resolveVerpackungIcon(stored);
    }

    private static String resolveVerarbeitungIcon(Map<String, Object> row) {
        String stored = row != null && row.get("iconPfad") instanceof String icon
                ? icon.trim()
                : null;
        return ContainerIconCatalog.resolveVerarbeitungIcon(stored);
    }

    private static String resolveFiltrationIcon(Map<String, Object> row) {
        String stored = row != null && row.get("iconPfad") instanceof String icon
                ? icon.trim()
                : null;
        return ContainerIconCatalog.resolveFiltrationIcon(stored);
    }

    private static String resolveProduktartIcon(Map<String, Object> row) {
        String stored = row != null && row.get("iconPfad") instanceof String icon
                ? icon.trim()
                : null;
        return ContainerIconCatalog.resolveProduktartIcon(stored);
    }

    private static String resolveItemIcon(Map<String, Object> row, String categoryFallback) {
        if (row != null && row.get("iconPfad") instanceof String icon && !icon.isBlank()) {
            return icon.trim();
        }
        return categoryFallback != null ? categoryFallback : ContainerIconCatalog.getFallbackIconPath();
    }

    /**
     * Precedence: a non-blank "statusString", then a Boolean "status" (true gives "Aktiv", false
     * gives "deaktiviert"), then a non-blank String "status", and otherwise "Aktiv". Example:
     * statusString " temporaer " gives "temporaer"; statusString blank and status false gives
     * "deaktiviert".
     */
    private static String resolveStatusString(Map<String, Object> row) {
        Object statusStrObj = row.get("statusString");
        if (statusStrObj instanceof String s && !s.isBlank()) {
            return s.trim();
        }
        Object statusObj = row.get("status");
        if (statusObj instanceof Boolean b) {
            return b ? "Aktiv" : "deaktiviert";
        }
        if (statusObj instanceof String s && !s.isBlank()) {
            return s.trim();
        }
        return "Aktiv";
    }

    private static boolean isSonstigesKategorie(String bezeichnung) {
        if (bezeichnung == null) {
            return false;
        }
        String n = bezeichnung.replace('\u00A0', ' ').trim();
        return KATEGORIE_SONSTIGES.equalsIgnoreCase(n);
    }

    /**
     * Hidden when the trimmed statusString is exactly "temporaer" (case-sensitive), when the name
     * is null, or when it is the "Sonstiges" entry. showTemporaereItemsDialog picks up the
     * temporary rows instead.
     */
    private static boolean istSichtbareProduktartInHauptliste(Map<String, Object> artItem) {
        Object statusStrObj = artItem.get("statusString");
        String artStatus = statusStrObj instanceof String ? ((String) statusStrObj).trim() : null;
        if (artStatus != null && "temporaer".equals(artStatus)) {
            return false;
        }
        String bezeichnung = (String) artItem.get("bezeichnung");
        return bezeichnung != null && !isSonstigesKategorie(bezeichnung);
    }

    /**
     * Case-sensitive after trimming, so "Temporaer" does not count as temporary. A missing or
     * non-String statusString returns false.
     */
    private static boolean istTemporaerStatus(Map<String, Object> row) {
        Object statusStrObj = row.get("statusString");
        String st = statusStrObj instanceof String ? ((String) statusStrObj).trim() : null;
        return st != null && "temporaer".equals(st);
    }

    /**
     * Delegates to the temporary check. The processing list uses no other visibility rule.
     */
    private static boolean istSichtbareHaltbarkeitInHauptliste(Map<String, Object> row) {
        return !istTemporaerStatus(row);
    }

    /**
     * Delegates to the temporary check. The filtration list uses no other visibility rule.
     */
    private static boolean istSichtbareVerarbeitungInHauptliste(Map<String, Object> row) {
        return !istTemporaerStatus(row);
    }

    /**
     * The dialog's callback always refreshes. For an id above 0 it also switches to the product
     * type category and selects the new card. That switch starts a second load without recounting.
     */
    private void addArt() {
        Window w = SwingUtilities.getWindowAncestor(this);
        RohstoffBearbeitenDialog dlg = new RohstoffBearbeitenDialog(w, id -> {
            refreshData();
            if (id > 0) {
                switchCategory(VerwaltungCategoryNav.Kategorie.PRODUKTARTEN);
                cardGrid.selectById(id);
            }
        }, produktionskontierungStandardSichtbar);
        dlg.setVisible(true);
    }

    /**
     * Fetches the current row by id with a full list scan on the calling thread instead of using
     * the card's data. A missing row shows an error and no dialog opens.
     */
    private void editArt(Integer rohstoffId) {
        if (rohstoffId == null) {
            return;
        }
        Map<String, Object> artMap = findeProduktArtMapNachId(rohstoffId);
        if (artMap == null) {
            JOptionPane.showMessageDialog(UIUtils.dialogParent(this), "Rohstoff nicht gefunden.", "Fehler",
                    JOptionPane.ERROR_MESSAGE);
            return;
        }
        Window w = SwingUtilities.getWindowAncestor(this);
        RohstoffBearbeitenDialog dlg = new RohstoffBearbeitenDialog(w, artMap, id -> {
            refreshData();
            cardGrid.selectById(id);
        }, produktionskontierungStandardSichtbar);
        dlg.setVisible(true);
    }

    /**
     * Runs only after confirmation. A false result from the manager and a thrown exception each
     * produce their own error message, and only success reloads.
     */
    private void deleteArt(VerwaltungCardItem selected) {
        int result = JOptionPane.showConfirmDialog(UIUtils.dialogParent(this),
                "Möchten Sie den Rohstoff '" + selected.getName() + "' wirklich löschen?",
                "Löschen bestätigen", JOptionPane.YES_NO_OPTION);
        if (result != JOptionPane.YES_OPTION) {
            return;
        }
        try {
            boolean success = ProductConfigurationManager.getInstance().deleteProduktArt(selected.getId());
            if (success) {
                refreshData();
            } else {
                JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
                        "Fehler beim Löschen des Rohstoff. Möglicherweise sind noch Filtrationsfreigaben vorhanden.",
                        "Fehler", JOptionPane.ERROR_MESSAGE);
            }
        } catch (Exception e) {
            logger.logError("Fehler beim Löschen der Produktart", e);
            JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
                    "Fehler beim Löschen: " + e.getMessage(), "Fehler", JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Same callback flow as addArt, switching to the processing category when the returned id is
     * above 0.
     */
    private void addVerarbeitung() {
        Window w = SwingUtilities.getWindowAncestor(this);
        VerarbeitungBearbeitenDialog dlg = new VerarbeitungBearbeitenDialog(w, id -> {
            refreshData();
            if (id > 0) {
                switchCategory(VerwaltungCategoryNav.Kategorie.VERARBEITUNGEN);
                cardGrid.selectById(id);
            }
        }, produktionskontierungStandardSichtbar);
        dlg.setVisible(true);
    }

    /**
     * Looks up the row with findeHaltbarkeitMapNachId, which scans the processing list.
     */
    private void editVerarbeitung(Integer verarbeitungId) {
        if (verarbeitungId == null) {
            return;
        }
        Map<String, Object> map = findeHaltbarkeitMapNachId(verarbeitungId);
        if (map == null) {
            JOptionPane.showMessageDialog(UIUtils.dialogParent(this), "Verarbeitung nicht gefunden.", "Fehler",
                    JOptionPane.ERROR_MESSAGE);
            return;
        }
        Window w = SwingUtilities.getWindowAncestor(this);
        VerarbeitungBearbeitenDialog dlg = new VerarbeitungBearbeitenDialog(w, map, id -> {
            refreshData();
            cardGrid.selectById(id);
        }, produktionskontierungStandardSichtbar);
        dlg.setVisible(true);
    }

    /**
     * Confirm, then call deleteVerarbeitung. Only success reloads, and a false result shows a
     * message.
     */
    private void deleteVerarbeitung(VerwaltungCardItem selected) {
        int result = JOptionPane.showConfirmDialog(UIUtils.dialogParent(this),
                "Möchten Sie die Verarbeitung '" + selected.getName() + "' wirklich löschen?",
                "Löschen bestätigen", JOptionPane.YES_NO_OPTION);
        if (result != JOptionPane.YES_OPTION) {
            return;
        }
        try {
            boolean success = ProductConfigurationManager.getInstance().deleteVerarbeitung(selected.getId());
            if (success) {
                refreshData();
            } else {
                JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
                        "Fehler beim Löschen der Verarbeitung. Möglicherweise sind noch Gebindefreigaben vorhanden.",
                        "Fehler", JOptionPane.ERROR_MESSAGE);
            }
        } catch (Exception e) {
            logger.logError("Fehler beim Löschen der Haltbarkeit", e);
            JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
                    "Fehler beim Löschen: " + e.getMessage(), "Fehler", JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Same callback flow as addArt, switching to the filtration category when the returned id is
     * above 0.
     */
    private void addFiltration() {
        Window w = SwingUtilities.getWindowAncestor(this);
        FiltrationBearbeitenDialog dlg = new FiltrationBearbeitenDialog(w, id -> {
            refreshData();
            if (id > 0) {
                switchCategory(VerwaltungCategoryNav.Kategorie.FILTRATIONEN);
                cardGrid.selectById(id);
            }
        }, produktionskontierungStandardSichtbar);
        dlg.setVisible(true);
    }

    /**
     * Looks up the row with findeVerarbeitungMapNachId, which scans the filtration list.
     */
    private void editFiltration(Integer filtrationId) {
        if (filtrationId == null) {
            return;
        }
        Map<String, Object> map = findeVerarbeitungMapNachId(filtrationId);
        if (map == null) {
            JOptionPane.showMessageDialog(UIUtils.dialogParent(this), "Filtration nicht gefunden.", "Fehler",
                    JOptionPane.ERROR_MESSAGE);
            return;
        }
        Window w = SwingUtilities.getWindowAncestor(this);
        FiltrationBearbeitenDialog dlg = new FiltrationBearbeitenDialog(w, map, id -> {
            refreshData();
            cardGrid.selectById(id);
        }, produktionskontierungStandardSichtbar);
        dlg.setVisible(true);
    }

    /**
     * Confirm, then call deleteFiltration. Only success reloads, and a false result shows a
     * message.
     */
    private void deleteFiltration(VerwaltungCardItem selected) {
        int result = JOptionPane.showConfirmDialog(UIUtils.dialogParent(this),
                "Möchten Sie die Filtration '" + selected.getName() + "' wirklich löschen?",
                "Löschen bestätigen", JOptionPane.YES_NO_OPTION);
        if (result != JOptionPane.YES_OPTION) {
            return;
        }
        try {
            boolean success = ProductConfigurationManager.getInstance().deleteFiltration(selected.getId());
            if (success) {
                refreshData();
            } else {
                JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
                        "Fehler beim Löschen der Filtration. Möglicherweise sind noch Filtrationsfreigaben vorhanden.",
                        "Fehler", JOptionPane.ERROR_MESSAGE);
            }
        } catch (Exception e) {
            logger.logError("Fehler beim Löschen der Verarbeitung", e);
            JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
                    "Fehler beim Löschen: " + e.getMessage(), "Fehler", JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * The dialog's saved flag is read after setVisible returns, and the panel reloads only if it
     * reports a save. No card is selected afterwards.
     */
    private void addGebinde() {
        GebindeDialog dialog = new GebindeDialog((Frame) SwingUtilities.getWindowAncestor(this), null);
        dialog.setVisible(true);
        if (dialog.isGespeichert()) {
            refreshData();
        }
    }

    /**
     * Selects the id the dialog reports as saved, not the id passed in. If that is null, nothing
     * is selected. Errors while opening or running the dialog are logged and shown.
     */
    private void editGebinde(Integer gebindeId) {
        if (gebindeId == null) {
            return;
        }
        try {
            GebindeDialog dialog = new GebindeDialog((Frame) SwingUtilities.getWindowAncestor(this), gebindeId);
            dialog.setVisible(true);
            if (dialog.isGespeichert()) {
                Integer savedId = dialog.getGespeicherteGebindeId();
                refreshData();
                if (savedId != null) {
                    cardGrid.selectById(savedId);
                }
            }
        } catch (Exception ex) {
            logger.logError("Fehler beim Öffnen des Gebinde-Dialogs", ex);
            JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
                    "Fehler beim Öffnen des Dialogs: " + ex.getMessage(), "Fehler", JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * The confirmation asks about deleting, but removal goes through deactivateGebinde. Only a
     * true result reloads.
     */
    private void deleteGebinde(VerwaltungCardItem selected) {
        int result = JOptionPane.showConfirmDialog(UIUtils.dialogParent(this),
                "Möchten Sie das Gebinde '" + selected.getName() + "' wirklich löschen?",
                "Löschen bestätigen", JOptionPane.YES_NO_OPTION);
        if (result != JOptionPane.YES_OPTION) {
            return;
        }
        try {
            boolean success = ProductConfigurationManager.getInstance().deactivateGebinde(selected.getId());
            if (success) {
                refreshData();
            } else {
                JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
                        "Fehler beim Löschen des Gebindes.", "Fehler", JOptionPane.ERROR_MESSAGE);
            }
        } catch (Exception ex) {
            logger.logError("Fehler beim Löschen des Gebindes", ex);
            JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
                    "Fehler beim Löschen: " + ex.getMessage(), "Fehler", JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Reloads only when the dialog reports a save.
     */
    private void addVerpackung() {
        VerpackungseinheitDialog dialog = new VerpackungseinheitDialog(
                (Frame) SwingUtilities.getWindowAncestor(this), null);
        dialog.setVisible(true);
        if (dialog.isGespeichert()) {
            refreshData();
        }
    }

    /**
     * After a save, selects the id that was passed in.
     */
    private void editVerpackung(Integer verpackungseinheitId) {
        if (verpackungseinheitId == null) {
            return;
        }
        try {
            VerpackungseinheitDialog dialog = new VerpackungseinheitDialog(
                    (Frame) SwingUtilities.getWindowAncestor(this), verpackungseinheitId);
            dialog.setVisible(true);
            if (dialog.isGespeichert()) {
                refreshData();
                cardGrid.selectById(verpackungseinheitId);
            }
        } catch (Exception ex) {
            logger.logError("Fehler beim Öffnen des Verpackungseinheit-Dialogs", ex);
            JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
                    "Fehler beim Öffnen des Dialogs: " + ex.getMessage(), "Fehler", JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Runs without confirmation. A trimmed status equal to "Aktiv" (case-insensitive) deactivates,
     * and anything else, including null, activates. Examples: " aktiv " deactivates; "deaktiviert"
     * activates.
     */
    private void toggleVerpackung(VerwaltungCardItem selected) {
        try {
            String status = selected.getStatusText();
            boolean isActive = "Aktiv".equalsIgnoreCase(status != null ? status.trim() : "");
            if (isActive) {
                boolean success = ProductConfigurationManager.getInstance()
                        .deactivateVerpackungseinheit(selected.getId());
                if (success) {
                    refreshData();
                } else {
                    JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
                            "Fehler beim Deaktivieren der Verpackung.", "Fehler", JOptionPane.ERROR_MESSAGE);
                }
            } else {
                boolean success = ProductConfigurationManager.getInstance()
                        .activateVerpackungseinheit(selected.getId());
                if (success) {
                    refreshData();
                } else {
                    JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
                            "Fehler beim Aktivieren der Verpackung.", "Fehler", JOptionPane.ERROR_MESSAGE);
                }
            }
        } catch (Exception ex) {
            logger.logError("Fehler beim Ändern des Status der Verpackungseinheit", ex);
            JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
                    "Fehler beim Ändern des Status: " + ex.getMessage(), "Fehler", JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Linear scan of all product type rows. Only an Integer "id" can match. A failure is logged
     * and gives null, which editArt reports as not found.
     */
    private Map<String, Object> findeProduktArtMapNachId(int rohstoffId) {
        try {
            for (Map<String, Object> m : ProductConfigurationManager.getInstance().getAlleRohstoffeMitID()) {
                Object idObj = m.get("id");
                if (idObj instanceof Integer && rohstoffId == (Integer) idObj) {
                    return m;
                }
            }
        } catch (Exception e) {
            logger.logError("findeProduktArtMapNachId", e);
        }
        return null;
    }

    /**
     * Same scan over the processing rows, used by editVerarbeitung.
     */
    private Map<String, Object> findeHaltbarkeitMapNachId(int verarbeitungId) {
        try {
            for (Map<String, Object> m : ProductConfigurationManager.getInstance().getAlleVerarbeitungenMitID()) {
                Object idObj = m.get("id");
                if (idObj instanceof Integer && verarbeitungId == (Integer) idObj) {
                    return m;
                }
            }
        } catch (Exception e) {
            logger.logError("findeHaltbarkeitMapNachId", e);
        }
        return null;
    }

    /**
     * Same scan over the filtration rows, used by editFiltration.
     */
    private Map<String, Object> findeVerarbeitungMapNachId(int filtrationId) {
        try {
            for (Map<String, Object> m : ProductConfigurationManager.getInstance().getAlleFiltrationenMitID()) {
                Object idObj = m.get("id");
                if (idObj instanceof Integer && filtrationId == (Integer) idObj) {
                    return m;
                }
            }
        } catch (Exception e) {
            logger.logError("findeVerarbeitungMapNachId", e);
        }
        return null;
    }

    /**
     * Collects exactly the product type rows the main list hides for being temporary. "Sonstiges"
     * is included only if it is also temporary. refreshData is passed as the dialog's refresh
     * callback so its changes reload the cards and all counters.
     */
    private void showTemporaereItemsDialog() {
        try {
            List<Map<String, Object>> alleArten = ProductConfigurationManager.getInstance().getAlleRohstoffeMitID();
            List<Map<String, Object>> temporaereArten = new ArrayList<>();
            for (Map<String, Object> artItem : alleArten) {
                Object statusStrObj = artItem.get("statusString");
                String artStatus = statusStrObj instanceof String ? ((String) statusStrObj).trim() : null;
                if (artStatus != null && "temporaer".equals(artStatus)) {
                    temporaereArten.add(artItem);
                }
            }
            Window parentWindow = SwingUtilities.getWindowAncestor(this);
            TemporaereItemsDialog dialog = new TemporaereItemsDialog(parentWindow, temporaereArten);
            dialog.setRefreshCallback(this::refreshData);
            dialog.setVisible(true);
        } catch (Exception e) {
            logger.logError("Fehler beim Öffnen des Dialogs für temporäre Items", e);
            JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
                    "Fehler beim Öffnen des Dialogs: " + e.getMessage(), "Fehler", JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Same selection for containers, opened in GEBINDE mode with the same refresh callback.
     */
    private void showTemporaereGebindeDialog() {
        try {
            List<Map<String, Object>> alleGebinde = ProductConfigurationManager.getInstance().getAlleGebindeMitID();
            List<Map<String, Object>> temporaereGebinde = new ArrayList<>();
            for (Map<String, Object> gebindeItem : alleGebinde) {
                Object statusStrObj = gebindeItem.get("statusString");
                String gebindeStatus = statusStrObj instanceof String ? ((String) statusStrObj).trim() : null;
                if (gebindeStatus != null && "temporaer".equals(gebindeStatus)) {
                    temporaereGebinde.add(gebindeItem);
                }
            }
            Window parentWindow = SwingUtilities.getWindowAncestor(this);
            TemporaereItemsDialog dialog = new TemporaereItemsDialog(parentWindow, temporaereGebinde,
                    TemporaereItemsDialog.DialogMode.GEBINDE);
            dialog.setRefreshCallback(this::refreshData);
            dialog.setVisible(true);
        } catch (Exception e) {
            logger.logError("Fehler beim Öffnen des Dialogs für temporäre Gebinde", e);
            JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
                    "Fehler beim Öffnen des Dialogs: " + e.getMessage(), "Fehler", JOptionPane.ERROR_MESSAGE);
        }
    }
}
