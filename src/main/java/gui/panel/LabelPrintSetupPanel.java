/*
 * Builds the Swing settings page for label printing: printer choice, a separate label size for the
 * order label and the production label, the fields that go into the production QR payload, the
 * fields printed as text, and a scaled live preview. The panel implements
 * LabelPrintDruckKonfiguration and passes itself to the LabelPrintService it creates, so the
 * service reads the current UI state, saved or not, through the getters at the end. Format pills,
 * toggles and the QR tab all call updatePreview, which resizes the preview card, rescales its
 * fonts, redraws the QR image and rewrites the hint lines. The selected QR tab, held in
 * qrTabIsAuftrag, decides which format, payload and badge the preview and the test print use.
 * Settings reach Config through saveSettings; only the confirmation checkbox and the static setter
 * write on their own.
 */
package gui.panel;

import core.Config;

import gui.UIConstants;
import gui.component.UnderlineTabPane;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsEnvironment;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.awt.print.PrinterException;
import java.time.LocalDate;
import java.util.Locale;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JToggleButton;
import javax.swing.JWindow;
import javax.swing.KeyStroke;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.Timer;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;

import service.LabelPrintContext;
import service.LabelPrintDruckKonfiguration;
import service.LabelPrintEtikettenFormat;
import service.LabelPrintService;

import util.AdminPanelUtils;
import util.LogManager;
import util.SvgLoader;
import util.UIUtils;

/**
 * Etikett-Einrichtung: Drucker, Etikettenformate, QR-Inhalte, Sichtbarkeit und Vorschau.
 * <p>
 * Persistenz über {@link Config}, z. B. {@code labelprint.format.auftrag},
 * {@code labelprint.format.produktion} (kanonisch, z. B. {@code "62mm x 100mm"}), Fallback {@code labelprint.format},
 * {@code labelprint.printer.name}, {@code labelprint.qr.*.enabled}, {@code labelprint.vis.*.enabled}.
 * Produktionsdialog-Rückfrage (Drucken &amp; Beenden):
 * {@code labelprint.produktion.skip_druck_abschliessen_dialog}.
 * Druck: {@link service.LabelPrintService} / {@link javax.print.PrintService}.
 */
public class LabelPrintSetupPanel extends JPanel implements LabelPrintDruckKonfiguration {

    /**
     * Accent colour for selected pills, the "on" switch track and the "Pflicht" tag; its RGB
     * values are repeated with alpha 26 for the tag background, so changing it means changing both
     * places.
     */
    private static final Color MOCKUP_BRAND = new Color(24, 95, 165);
    /**
     * Muted grey for section captions, sub texts, hint lines and the JSON summary text.
     */
    private static final Color MOCKUP_SECTION_MUTED = new Color(110, 110, 110);
    private static final Color MOCKUP_CARD_BORDER = new Color(225, 228, 232);
    private static final Color MOCKUP_HEADER_RULE = new Color(227, 229, 232);

    /**
     * Resource paths of the refresh-button icons, loaded at PRINTER_LIST_ICON_PX square by
     * createIcoRefreshButton; a failed load leaves the icon field null, and every use of these
     * icons checks for null first.
     */
    private static final String SVG_REFRESH_ICON = "/rsc/Icon/svg/refresh.svg";
    private static final String SVG_CHECK_ICON = "/rsc/Icon/svg/check.svg";
    /** Symbol bei Fehler beim Aktualisieren der Druckerliste. */
    private static final String SVG_CROSS_CIRCLE_ICON = "/rsc/Icon/svg/cross-circle.svg";
    private static final int PRINTER_LIST_ICON_PX = 20;

    /** Bevorzugte Breite der Vorschau-Spalte. */
    private static final int PREVIEW_SIDEBAR_PREF_WIDTH = 380;
    /** Mindestbreite der Vorschau-Spalte. */
    private static final int PREVIEW_SIDEBAR_MIN_WIDTH = 300;

    private static final int PREVIEW_LABEL_REF_WIDTH_PX = 280;
    /**
     * Initial width of the preview QR column, and the width updatePreview falls back to for the QR
     * image when the column doesn't exist; applyPreviewLabelLayout replaces the column width on
     * every preview update.
     */
    private static final int PREVIEW_QR_COL_REF_WIDTH_PX = 112;
    /** Maximale Pixelmaße der Etikettenvorschau; das Seitenverhältnis bleibt erhalten. */
    private static final int PREVIEW_LABEL_MAX_WIDTH_PX = 340;
    /**
     * For any valid format only the width limit binds: previewLabelCardPx puts the longer side
     * horizontally, so 520 / shorter side is always larger than 340 / longer side, and the height
     * limit is used only when the size can't be parsed.
     */
    private static final int PREVIEW_LABEL_MAX_HEIGHT_PX = 520;
    /** Referenzformat (mm) für die Schriftskalierung der Vorschau. */
    private static final int PREVIEW_FONT_REF_MM_W = 62;
    private static final int PREVIEW_FONT_REF_MM_H = 100;

    /**
     * Inner padding on each side of the QR column and the width of its right divider;
     * updatePreview subtracts both (2 × 8 + 1 = 17 px) from the column width so the QR image fits
     * inside the border.
     */
    private static final int PREVIEW_QR_COL_INSET = 8;
    private static final int PREVIEW_QR_COL_DIVIDER = 1;

    /**
     * Stores the printer name as shown in the combo, trimmed; an empty string means no printer was
     * selected when saving.
     */
    private static final String KEY_PRINTER = "labelprint.printer.name";
    /** Zuletzt gewählte Etikettengröße für das Auftragsetikett. */
    private static final String KEY_FORMAT_AUFTRAG = "labelprint.format.auftrag";
    /** Zuletzt gewählte Etikettengröße für das Produktionsetikett. */
    private static final String KEY_FORMAT_PRODUKTION = "labelprint.format.produktion";
    /** Früherer gemeinsamer Schlüssel — Fallback wenn format.auftrag / format.produktion fehlen. */
    private static final String KEY_FORMAT_LEGACY = "labelprint.format";
    private static final String KEY_QR_CHARGE = "labelprint.qr.charge.enabled";
    private static final String KEY_QR_PRODUKT = "labelprint.qr.produkt.enabled";
    private static final String KEY_QR_DATUM = "labelprint.qr.datum.enabled";
    private static final String KEY_VIS_KUNDE = "labelprint.vis.kunde.enabled";
    private static final String KEY_VIS_DATUM = "labelprint.vis.datum.enabled";
    private static final String KEY_VIS_CHARGE = "labelprint.vis.charge.enabled";

    /** Rückfragedialog beim Produktionsdatensatz-Abschluss (Drucken &amp; Beenden) überspringen. */
    private static final String KEY_PRODUKTION_SKIP_DRUCK_ABSCHLUSS_DIALOG =
            "labelprint.produktion.skip_druck_abschliessen_dialog";

    /**
     * Parallel arrays indexed by pill position: FORMAT_DISPLAY holds the button text,
     * FORMAT_CANONICAL the value stored and compared; the pill loops walk DISPLAY and index
     * CANONICAL with the same i, so CANONICAL must be at least as long.
     */
    private static final String[] FORMAT_CANONICAL = LabelPrintEtikettenFormat.CANONICAL;
    private static final String[] FORMAT_DISPLAY = LabelPrintEtikettenFormat.DISPLAY;

    /**
     * Created once by initPrinterControls and placed only in the tab built by
     * buildPrinterEinstellungenTab; the main page content never contains it.
     */
    private JComboBox<String> printerCombo;
    /** Hinweis bei Epson TM-T20 (M267E): Etikettenformat 80×50 mm empfohlen. */
    private JLabel printerProfilHintLabel;
    /**
     * One pill row per label kind, filled by buildEtikettenformatBlock; applyFormatPillRowStyle
     * skips a row that is still null.
     */
    private JButton[] formatPillsAuftrag;
    private JButton[] formatPillsProduktion;
    /**
     * Refresh button of the printer list; its icon is swapped between the refresh, tick and cross
     * icons by flashPrinterRefreshFeedback.
     */
    private JButton printerRefreshButton;
    private ImageIcon printerListRefreshIcon;
    /** Nach erfolgreichem Aktualisieren: Haken anstelle des Refresh-Icons für 3 s. */
    private ImageIcon printerListOkIcon;
    /** Bei Fehler beim Aktualisieren, bis der Fehlerdialog geschlossen ist; danach {@link #printerListRefreshIcon}. */
    private ImageIcon printerListErrIcon;

    /**
     * Index 0 is the order tab, index 1 the production-label tab; the change listener mirrors the
     * index into qrTabIsAuftrag.
     */
    private UnderlineTabPane qrCtxTabs;
    /** Aktiver QR-Tab: true = Auftrag, false = Produktion (identisch zum Pill-Kontext). */
    private boolean qrTabIsAuftrag = true;
    private JToggleButton qrChargeToggle;
    private JToggleButton qrProduktToggle;
    private JToggleButton qrDatumToggle;

    private JToggleButton visKundeToggle;
    private JToggleButton visDatumToggle;
    private JToggleButton visChargeToggle;

    /**
     * Read-only JSON summaries below each tab; updatePreview rewrites both every time, not only
     * the visible one.
     */
    private JTextArea qrBoxAuftrag;
    private JTextArea qrBoxProd;

    /**
     * Labels inside the preview card; their fonts, texts and visibility are all reset by
     * updatePreview from the current toggles and tab.
     */
    private JLabel previewFmtLabel;
    private JLabel previewQrLabel;
    private JLabel previewProductLabel;
    private JLabel previewBadgeLabel;
    private JLabel previewKundeLabel;
    private JLabel previewDatumLabel;
    private JLabel previewChargeLabel;
    private JLabel previewFooterLabel;
    /**
     * Bullet hint lines under the preview card, written as fixed-width HTML by applyMetaHintText.
     */
    private JLabel metaQrLabel;
    private JLabel metaKundeLabel;
    private JLabel metaDatumLabel;

    /**
     * Outer preview shell; its current width sets the wrap width of the hint lines, and its resize
     * listener rewraps them.
     */
    private JPanel previewHintsShell;

    /** Rückfrage vor Abschluss mit «Drucken &amp; Beenden» anzeigen. */
    private JCheckBox produktionDruckBestaetigungAnzeigenCheck;

    /**
     * Set only while syncProduktionDruckBestaetigungCheckboxFromConfig changes the checkbox, so
     * the checkbox listener does not write back to Config a value it has just read from Config.
     */
    private boolean produktionDruckBestaetigungUiStumm;

    /**
     * Preview label card and its QR column; applyPreviewLabelLayout sets their preferred, minimum
     * and maximum sizes from the active format on every preview update.
     */
    private JPanel previewLabelCard;
    private JPanel previewQrCol;

    /** Verzögerung vor Anzeige des Wartefensters beim Testdruck; kurze Vorbereitung zeigt keins. */
    private static final int TESTPRINT_BUSY_DELAY_MS = 500;

    /** Standard: 62 × 100 mm. */
    private String selectedFormatAuftrag = "62mm x 100mm";
    /**
     * The same default as in loadFromConfig, resetDefaults and getEtikettenFormatCanonical;
     * loadFromConfig replaces both values during construction.
     */
    private String selectedFormatProduktion = "62mm x 100mm";

    /**
     * Decides whether buildContent adds the title header and the footer with reset, test print and
     * save; without it the page has no buttons of its own, while buildButtonRow and
     * buildModulRootHeader are public.
     */
    private final boolean mitInternerModulKopfzeile;
    /**
     * Created in the constructor with this panel as its configuration source, before any control
     * of the panel exists.
     */
    private final LabelPrintService labelPrintService;

    /**
     * Busy window and its delay timer for the test print; both are null when nothing is pending,
     * and hideTestPrintBusyIfAny clears both back to null.
     */
    private JWindow testPrintBusyWindow;
    private Timer testPrintBusyDelayTimer;

    /**
     * Switch size shared by createToggle (button size) and LabelToggleSwitchIcon (painted size),
     * so button and icon always match.
     */
    private static final int LABELPRINT_TOGGLE_W = 40;
    private static final int LABELPRINT_TOGGLE_H = 22;

    /**
     * Builds the standalone page, including its own header and footer buttons.
     */
    public LabelPrintSetupPanel() {
        this(true);
    }

    /**
     * @param mitInternerModulKopfzeile {@code true}: eigener Seitentitel und Button-Leiste unten (eigenständige Seite).
     * {@code false}: nur Inhalt ohne Kopfzeile und Button-Leiste.
     */
    public LabelPrintSetupPanel(boolean mitInternerModulKopfzeile) {
        this.mitInternerModulKopfzeile = mitInternerModulKopfzeile;
        this.labelPrintService = new LabelPrintService(this);
        // Order matters: the combo and refresh button must exist before anything reads them,
        // buildContent must create the toggles before loadFromConfig sets them, and loadFromConfig
        // must run before the first preview so the stored formats are shown.
        initPrinterControls();
        setLayout(new BorderLayout());
        setBackground(Config.getAppContentBgColor());
        setBorder(new EmptyBorder(4, 20, 20, 20));

        add(buildContent(), BorderLayout.CENTER);
        loadFromConfig();
        // The combo is still empty here, so getSelectedPrinterName falls back to the stored
        // printer name and the refreshed list reselects the saved printer; false suppresses the
        // tick or error feedback at startup.
        refreshPrinterList(false);
        // Reads the tab index into qrTabIsAuftrag before the first preview, so preview format and
        // payload match the tab shown.
        syncQrTabModelFromTabs();
        updatePreview();
    }

    /**
     * Puts header and footer around the scrolling body only when mitInternerModulKopfzeile is
     * true; the body itself is always the same.
     */
    private JComponent buildContent() {
        JPanel content = new JPanel(new BorderLayout());
        content.setOpaque(false);
        if (mitInternerModulKopfzeile) {
            content.add(buildHeader(), BorderLayout.NORTH);
        }
        content.add(buildScrollContent(), BorderLayout.CENTER);
        if (mitInternerModulKopfzeile) {
            content.add(buildButtonRow(), BorderLayout.SOUTH);
        }
        return content;
    }

    /**
     * Modul-Titelzeile: Titel und Kurztext.
     */
    public JComponent buildModulRootHeader() {
        // Same layout as buildHeader but with larger fonts (24 pt bold title, 14 pt subtitle) and
        // its own padding; the constructor never calls it.
        JPanel panel = new JPanel(new BorderLayout());
        panel.setBackground(Config.getAppContentBgColor());
        panel.setOpaque(true);
        panel.setBorder(BorderFactory.createEmptyBorder(15, 20, 12, 20));

        JLabel titleLabel = new JLabel("LabelPrint");
        titleLabel.setFont(Config.getAppHeaderFont().deriveFont(Font.BOLD, 24f));
        titleLabel.setForeground(Config.getAppTextColor());

        JLabel subtitleLabel = new JLabel("Etikettenkonfiguration für Produktionskennzeichnung");
        subtitleLabel.setFont(Config.getAppSubHeaderFont().deriveFont(Font.PLAIN, 14f));
        subtitleLabel.setForeground(Config.getAppTextColor());

        JPanel titlePanel = new JPanel();
        titlePanel.setLayout(new BoxLayout(titlePanel, BoxLayout.Y_AXIS));
        titlePanel.setBackground(Config.getAppContentBgColor());
        titlePanel.setOpaque(true);
        titleLabel.setAlignmentX(Component.LEFT_ALIGNMENT);
        subtitleLabel.setAlignmentX(Component.LEFT_ALIGNMENT);

        titlePanel.add(titleLabel);
        titlePanel.add(Box.createVerticalStrut(4));
        titlePanel.add(subtitleLabel);

        panel.add(titlePanel, BorderLayout.CENTER);
        return panel;
    }

    /**
     * Header used only in standalone mode; uses the app's configured header and text fonts
     * unchanged.
     */
    private JComponent buildHeader() {
        JPanel panel = new JPanel(new BorderLayout());
        panel.setBackground(Config.getAppContentBgColor());
        panel.setOpaque(true);
        panel.setBorder(new EmptyBorder(0, 0, 10, 0));

        JLabel titleLabel = new JLabel("LabelPrint — Einrichtung");
        titleLabel.setFont(Config.getAppHeaderFont());
        titleLabel.setForeground(Config.getAppTextColor());

        JLabel subtitleLabel = new JLabel("Etikettenkonfiguration für Produktionskennzeichnung");
        subtitleLabel.setFont(Config.getAppTextFont());
        subtitleLabel.setForeground(Config.getAppTextColor());

        JPanel titlePanel = new JPanel();
        titlePanel.setLayout(new BoxLayout(titlePanel, BoxLayout.Y_AXIS));
        titlePanel.setBackground(Config.getAppContentBgColor());
        titlePanel.setOpaque(true);
        titleLabel.setAlignmentX(Component.LEFT_ALIGNMENT);
        subtitleLabel.setAlignmentX(Component.LEFT_ALIGNMENT);

        titlePanel.add(titleLabel);
        titlePanel.add(Box.createVerticalStrut(2));
        titlePanel.add(subtitleLabel);

        panel.add(titlePanel, BorderLayout.NORTH);
        return panel;
    }

    /**
     * Two columns inside a vertically scrolling body: settings on the left (CENTER, takes the
     * remaining width) and the preview on the right (EAST). BorderLayout gives the EAST child its
     * preferred width of 380 px and ignores the zero preferred height. Horizontal scrolling is
     * off, so a narrow viewport squeezes the left column instead of scrolling sideways.
     */
    private JComponent buildScrollContent() {
        JPanel leftColumn = new JPanel();
        leftColumn.setLayout(new BoxLayout(leftColumn, BoxLayout.Y_AXIS));
        leftColumn.setOpaque(false);
        leftColumn.add(buildQrSection());
        leftColumn.add(Box.createVerticalStrut(14));
        leftColumn.add(buildVisibleSection());
        // Glue takes the spare height so the two sections stay at the top of the column.
        leftColumn.add(Box.createVerticalGlue());

        JPanel rightColumn = new JPanel(new BorderLayout());
        rightColumn.setOpaque(false);
        rightColumn.setPreferredSize(new Dimension(PREVIEW_SIDEBAR_PREF_WIDTH, 0));
        rightColumn.setMinimumSize(new Dimension(PREVIEW_SIDEBAR_MIN_WIDTH, 0));
        rightColumn.setMaximumSize(new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE));
        // NORTH keeps the preview at its preferred height instead of stretching it to the height
        // of the left column.
        rightColumn.add(buildPreviewSection(), BorderLayout.NORTH);

        JPanel body = new JPanel(new BorderLayout(20, 0));
        body.setOpaque(false);
        body.add(leftColumn, BorderLayout.CENTER);
        body.add(rightColumn, BorderLayout.EAST);

        JScrollPane scroller = new JScrollPane(body);
        scroller.setBorder(BorderFactory.createEmptyBorder());
        scroller.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        scroller.getViewport().setBackground(Config.getAppContentBgColor());
        scroller.getVerticalScrollBar().setUnitIncrement(20);
        return scroller;
    }

    /**
     * Builds the label-size pill row for one label kind and stores the buttons in
     * formatPillsAuftrag or formatPillsProduktion. Each pill's listener writes its canonical value
     * only to the field of its own kind, so the two kinds keep separate sizes; it then restyles
     * both rows and refreshes the preview, which shows the new size only when that kind's tab is
     * the active one.
     */
    private JPanel buildEtikettenformatBlock(boolean fuerAuftrag) {
        JPanel block = new JPanel();
        block.setLayout(new BoxLayout(block, BoxLayout.Y_AXIS));
        block.setOpaque(false);
        block.setAlignmentX(Component.LEFT_ALIGNMENT);

        JLabel lab = createFieldLabel("Etikettenformat");
        lab.setAlignmentX(Component.LEFT_ALIGNMENT);
        block.add(lab);
        block.add(Box.createVerticalStrut(4));

        JPanel pillWrap = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 2));
        pillWrap.setOpaque(false);
        pillWrap.setAlignmentX(Component.LEFT_ALIGNMENT);

        JButton[] pills = new JButton[FORMAT_DISPLAY.length];
        for (int i = 0; i < FORMAT_DISPLAY.length; i++) {
            // Copied into final locals so each listener captures the format of its own pill rather
            // than the loop index.
            final String canonical = FORMAT_CANONICAL[i];
            final String display = FORMAT_DISPLAY[i];
            JButton pill = createFormatPill(display);
            final boolean auftragTab = fuerAuftrag;
            pill.addActionListener(e -> {
                if (auftragTab) {
                    selectedFormatAuftrag = canonical;
                } else {
                    selectedFormatProduktion = canonical;
                }
                updateFormatPillSelection();
                updatePreview();
            });
            pills[i] = pill;
            pillWrap.add(pill);
        }
        if (fuerAuftrag) {
            formatPillsAuftrag = pills;
        } else {
            formatPillsProduktion = pills;
        }

        block.add(pillWrap);
        return block;
    }

    /**
     * Lays out one QR tab: the given toggle column and the format pills side by side, then the
     * JSON summary below. Both wrappers cap their maximum height at the preferred height because
     * BoxLayout would otherwise hand them spare vertical space and stretch the rows.
     */
    private JPanel buildQrTabLayout(JPanel leftColumn, boolean fuerAuftrag, JTextArea summaryArea) {
        JPanel tabPanel = new JPanel();
        tabPanel.setLayout(new BoxLayout(tabPanel, BoxLayout.Y_AXIS));
        tabPanel.setOpaque(false);
        tabPanel.setBorder(new EmptyBorder(4, 0, 0, 0));

        JPanel topRow = new JPanel(new BorderLayout(20, 0)) {
            @Override
            public Dimension getMaximumSize() {
                return new Dimension(Integer.MAX_VALUE, getPreferredSize().height);
            }
        };
        topRow.setOpaque(false);
        topRow.setAlignmentX(Component.LEFT_ALIGNMENT);
        // The row panels passed in are opaque by default; turning that off lets the white card
        // show through behind them.
        leftColumn.setOpaque(false);
        topRow.add(leftColumn, BorderLayout.CENTER);
        topRow.add(buildEtikettenformatBlock(fuerAuftrag), BorderLayout.EAST);

        tabPanel.add(topRow);
        tabPanel.add(Box.createVerticalStrut(12));

        JPanel summaryWrap = new JPanel(new BorderLayout()) {
            @Override
            public Dimension getMaximumSize() {
                return new Dimension(Integer.MAX_VALUE, getPreferredSize().height);
            }
        };
        summaryWrap.setOpaque(false);
        summaryWrap.setAlignmentX(Component.LEFT_ALIGNMENT);
        summaryArea.setAlignmentX(Component.LEFT_ALIGNMENT);
        summaryWrap.add(summaryArea, BorderLayout.CENTER);
        tabPanel.add(summaryWrap);

        return tabPanel;
    }

    /**
     * Inhalt mit Druckerauswahl und Einstellung zur Rückfrage im Produktionsdialog.
     */
    public JComponent buildPrinterEinstellungenTab() {
        // initPrinterControls returns at once when the combo exists, so this reuses the combo and
        // refresh button made in the constructor; since a Swing component has only one parent,
        // building this tab a second time moves them into the new tab.
        initPrinterControls();
        JPanel root = new JPanel(new BorderLayout());
        root.setOpaque(true);
        root.setBackground(Config.getAppContentBgColor());

        JPanel inner = new JPanel();
        inner.setOpaque(false);
        inner.setLayout(new BoxLayout(inner, BoxLayout.Y_AXIS));
        inner.setBorder(new EmptyBorder(4, 0, 16, 0));
        inner.setAlignmentX(Component.LEFT_ALIGNMENT);

        JPanel druckerSection = createSectionWrapper("Drucken von Etiketten");
        JPanel card = createCardPanel();
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.insets = new Insets(0, 0, 0, 0);
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.anchor = GridBagConstraints.NORTHWEST;
        gbc.weightx = 1;
        gbc.weighty = 0;
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.gridwidth = 1;

        card.add(createFieldLabel("Drucker"), gbc);
        JPanel printerRow = new JPanel(new BorderLayout(6, 0));
        printerRow.setOpaque(false);
        printerRow.add(printerCombo, BorderLayout.CENTER);
        printerRow.add(printerRefreshButton, BorderLayout.EAST);
        gbc.gridy = 1;
        gbc.insets = new Insets(6, 0, 0, 0);
        card.add(printerRow, gbc);
        JLabel hint = new JLabel("<html><div style=\"color:#6E6E6E;font-size:11px\">"
                + "Die Liste entspricht den im Betriebssystem installierten Druckern. Nach dem Wechsel des Druckers bitte unter «Einrichtung» «Einstellungen speichern» wählen."
                + "</div></html>");
        hint.setFont(Config.getAppTextFont());
        gbc.gridy = 2;
        gbc.insets = new Insets(10, 0, 0, 0);
        card.add(hint, gbc);

        // Created only here, so until this tab is built aktualisiereDruckerProfilHinweis returns
        // early; a single space keeps one line of height when no hint applies.
        printerProfilHintLabel = new JLabel(" ");
        printerProfilHintLabel.setFont(Config.getAppTextFont());
        gbc.gridy = 3;
        gbc.insets = new Insets(8, 0, 0, 0);
        card.add(printerProfilHintLabel, gbc);
        // Fills the hint for whichever printer is selected right now, since no selection event
        // will come for it.
        aktualisiereDruckerProfilHinweis();
        druckerSection.add(card);

        JPanel produktionSection = createSectionWrapper("Produktionsdialog");
        JPanel cardProduktion = createCardPanel();
        GridBagConstraints gbcProd = new GridBagConstraints();
        gbcProd.insets = new Insets(0, 0, 0, 0);
        gbcProd.fill = GridBagConstraints.HORIZONTAL;
        gbcProd.anchor = GridBagConstraints.NORTHWEST;
        gbcProd.weightx = 1;
        gbcProd.weighty = 0;
        gbcProd.gridx = 0;
        gbcProd.gridy = 0;
        gbcProd.gridwidth = 1;
        // Created once and reused across calls. Its listener writes the inverted value at once and
        // saves, independent of "Einstellungen speichern": checked means the confirmation is
        // shown, so the skip key is stored as "false".
        if (produktionDruckBestaetigungAnzeigenCheck == null) {
            produktionDruckBestaetigungAnzeigenCheck = new JCheckBox(
                    "Rückfrage vor «Drucken & Beenden» anzeigen");
            produktionDruckBestaetigungAnzeigenCheck.setFont(Config.getAppTextFont());
            produktionDruckBestaetigungAnzeigenCheck.setOpaque(false);
            produktionDruckBestaetigungAnzeigenCheck.addActionListener(ev -> {
                if (produktionDruckBestaetigungUiStumm) {
                    return;
                }
                boolean anzeigen = produktionDruckBestaetigungAnzeigenCheck.isSelected();
                Config.setValue(KEY_PRODUKTION_SKIP_DRUCK_ABSCHLUSS_DIALOG, Boolean.toString(!anzeigen));
                Config.saveProperties();
            });
        }
        // Runs on every build so the checkbox reflects a value written meanwhile, for example
        // through setProduktionDruckAbschlussBestaetigungUebersprungen.
        syncProduktionDruckBestaetigungCheckboxFromConfig();
        cardProduktion.add(produktionDruckBestaetigungAnzeigenCheck, gbcProd);
        JLabel hintProd = new JLabel("<html><div style=\"color:#6E6E6E;font-size:11px\">"
                + "Wenn Sie im Produktionsdialog «Nächstes Mal sofort drucken» gewählt haben, erscheint die Rückfrage nicht mehr. "
                + "Hier können Sie die Rückfrage wieder aktivieren."
                + "</div></html>");
        hintProd.setFont(Config.getAppTextFont());
        gbcProd.gridy = 1;
        gbcProd.insets = new Insets(8, 0, 0, 0);
        cardProduktion.add(hintProd, gbcProd);
        produktionSection.add(cardProduktion);

        inner.add(druckerSection);
        inner.add(Box.createVerticalStrut(20));
        inner.add(produktionSection);

        JPanel view = new JPanel(new BorderLayout());
        view.setOpaque(false);
        view.add(inner, BorderLayout.NORTH);

        JScrollPane scroller = new JScrollPane(view);
        scroller.setBorder(BorderFactory.createEmptyBorder());
        scroller.getViewport().setBackground(Config.getAppContentBgColor());
        scroller.getVerticalScrollBar().setUnitIncrement(20);
        root.add(scroller, BorderLayout.CENTER);
        return root;
    }

    /**
     * Idempotent: the null check on the combo makes the constructor and
     * buildPrinterEinstellungenTab share one combo and one refresh button.
     */
    private void initPrinterControls() {
        if (printerCombo != null) {
            return;
        }
        printerCombo = new JComboBox<>();
        printerCombo.setFont(Config.getAppTextFont());
        // Fixes the combo at 36 px high; createIcoRefreshButton uses that height for the button
        // next to it.
        applyMockComboSizing(printerCombo);
        // Every selection change, including those while refreshPrinterList refills the list,
        // updates the printer hint.
        printerCombo.addActionListener(e -> aktualisiereDruckerProfilHinweis());
        createIcoRefreshButton();
    }

    /**
     * Loads the three state icons and builds the borderless refresh button. If the refresh icon
     * failed to load, a text glyph is shown instead. The combo already exists when this runs, so
     * the height is max(28, 36) = 36 and the button is 28 × 36; the 32 px branch applies only
     * without a combo.
     */
    private JButton createIcoRefreshButton() {
        printerListRefreshIcon = SvgLoader.loadSvgIcon(
                SVG_REFRESH_ICON, PRINTER_LIST_ICON_PX, PRINTER_LIST_ICON_PX);
        printerListOkIcon = SvgLoader.loadSvgIcon(
                SVG_CHECK_ICON, PRINTER_LIST_ICON_PX, PRINTER_LIST_ICON_PX);
        printerListErrIcon = SvgLoader.loadSvgIcon(
                SVG_CROSS_CIRCLE_ICON, PRINTER_LIST_ICON_PX, PRINTER_LIST_ICON_PX);

        printerRefreshButton = new JButton();
        printerRefreshButton.setToolTipText("Druckerliste aktualisieren");
        printerRefreshButton.setText("");
        printerRefreshButton.setFocusPainted(false);
        printerRefreshButton.setContentAreaFilled(false);
        printerRefreshButton.setBorderPainted(false);
        if (printerListRefreshIcon != null) {
            printerRefreshButton.setIcon(printerListRefreshIcon);
        } else {
            printerRefreshButton.setText("\u21bb");
            printerRefreshButton.setFont(Config.getAppTextFont());
        }
        int comboH = printerCombo != null ? Math.max(28, printerCombo.getPreferredSize().height) : 32;
        printerRefreshButton.setPreferredSize(new Dimension(28, comboH));
        printerRefreshButton.setMinimumSize(new Dimension(28, comboH));
        printerRefreshButton.setMaximumSize(new Dimension(28, comboH));
        printerRefreshButton.addActionListener(e -> refreshPrinterList(true));
        return printerRefreshButton;
    }

    /**
     * Rückmeldung nach dem Aktualisieren der Druckerliste: bei Erfolg ca. 3 Sekunden ein Haken,
     * danach wieder das Refresh-Icon; bei Fehler ein Fehlersymbol und eine Meldung.
     *
     * @param success {@code true} = Druckerliste erfolgreich gelesen;
     *                {@code false} = Fehler beim Lesen der Druckerliste.
     */
    private void flashPrinterRefreshFeedback(boolean success) {
        // Nothing to show when the button was never created.
        if (printerRefreshButton == null) {
            return;
        }
        if (success) {
            if (printerListOkIcon != null) {
                printerRefreshButton.setIcon(printerListOkIcon);
            }
            // A new one-shot timer per successful refresh; after 3000 ms it puts the refresh icon
            // back. A second click within those 3 s starts another timer, and each one restores
            // the same icon.
            javax.swing.Timer restoreTimer = new javax.swing.Timer(3000, ev -> {
                if (printerListRefreshIcon != null) {
                    printerRefreshButton.setIcon(printerListRefreshIcon);
                }
            });
            restoreTimer.setRepeats(false);
            restoreTimer.start();
        } else {
            if (printerListErrIcon != null) {
                printerRefreshButton.setIcon(printerListErrIcon);
            }
            // The message dialog is modal, so the cross icon stays visible until the user closes
            // it and the refresh icon comes back right after.
            JOptionPane.showMessageDialog(
                    UIUtils.dialogParent(this),
                    "Die Druckerliste konnte nicht aktualisiert werden.",
                    "Fehler",
                    JOptionPane.ERROR_MESSAGE);
            if (printerListRefreshIcon != null) {
                printerRefreshButton.setIcon(printerListRefreshIcon);
            }
        }
    }

    /**
     * Builds the tabbed QR section. The order tab shows only disabled rows, since its payload has
     * no options; the production tab has a disabled mandatory row plus three live toggles that
     * feed jsonProduktion. The tab change listener is where user action sets qrTabIsAuftrag, so
     * preview format, payload and badge follow the tab. Both pill rows exist only after both tab
     * layouts are built, which is why the pill styling is applied at the end.
     */
    private JPanel buildQrSection() {
        JPanel wrapper = createSectionWrapper("QR-Code Inhalt");
        JPanel card = createCardPanel();
        wrapper.add(card);

        GridBagConstraints gbc = new GridBagConstraints();
        gbc.insets = new Insets(0, 0, 0, 0);
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.anchor = GridBagConstraints.NORTHWEST;
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.gridwidth = 2;
        gbc.weightx = 1;
        gbc.weighty = 0;

        qrCtxTabs = new UnderlineTabPane();

        JPanel aufLeft = new JPanel();
        aufLeft.setLayout(new BoxLayout(aufLeft, BoxLayout.Y_AXIS));
        // Disabled toggles can't be switched; LabelToggleSwitchIcon paints them with a
        // semi-transparent track so they read as fixed.
        aufLeft.add(createLockedPflichtRow("Auftrags-ID", "Eindeutiger Schlüssel für spätere Zuordnung", true));
        aufLeft.add(createLockedDimRow("Produktions-ID", "Nicht verfügbar — noch keine Produktion", false));

        qrBoxAuftrag = createQrTextArea();
        JPanel aufPanel = buildQrTabLayout(aufLeft, true, qrBoxAuftrag);

        JPanel prodLeft = new JPanel();
        prodLeft.setLayout(new BoxLayout(prodLeft, BoxLayout.Y_AXIS));
        prodLeft.add(createLockedPflichtRow("Produktions-ID", "Eindeutiger Schlüssel für Rückverfolgung", true));

        qrChargeToggle = createToggle(true);
        qrProduktToggle = createToggle(true);
        qrDatumToggle = createToggle(true);

        prodLeft.add(createToggleRow("Auftrags-/Chargennummer", "Verknüpfung zur Produktionscharge", qrChargeToggle, false));
        prodLeft.add(createToggleRow("Produktname / Produkttyp", "Bezeichnung aus dem Auftrag", qrProduktToggle, false));
        prodLeft.add(createToggleRow("Produktionsdatum", "Datum der Verarbeitung (ISO 8601)", qrDatumToggle, true));
        // Only the preview reacts here; the values reach Config through saveSettings.
        qrChargeToggle.addActionListener(e -> updatePreview());
        qrProduktToggle.addActionListener(e -> updatePreview());
        qrDatumToggle.addActionListener(e -> updatePreview());

        qrBoxProd = createQrTextArea();
        JPanel prodPanel = buildQrTabLayout(prodLeft, false, qrBoxProd);

        qrCtxTabs.addTab("Auftrag", aufPanel);
        qrCtxTabs.addTab("Produktionsetikett", prodPanel);
        qrCtxTabs.addChangeListener(e -> {
            if (qrCtxTabs.getSelectedIndex() >= 0) {
                // Index 0 is the order tab and any other non-negative index counts as production;
                // the guard skips the -1 a tab pane reports while nothing is selected.
                qrTabIsAuftrag = qrCtxTabs.getSelectedIndex() == 0;
                updatePreview();
            }
        });
        updateFormatPillSelection();

        card.add(qrCtxTabs, gbc);

        return wrapper;
    }

    /**
     * Read-only JSON summary with a monospaced font at the app text size, rounded to whole points,
     * and word wrapping, so long payloads wrap instead of widening the card.
     */
    private static JTextArea createQrTextArea() {
        JTextArea ta = new JTextArea(3, 32);
        ta.setEditable(false);
        ta.setFocusable(false);
        // Kein Caret/Selektion: wirkt wie reines JSON-Label (kein „Eingabefeld“).
        ta.setRequestFocusEnabled(false);
        ta.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
        // Without a highlighter, text selections are never painted.
        ta.setHighlighter(null);
        ta.setOpaque(true);
        ta.setLineWrap(true);
        ta.setWrapStyleWord(true);
        float monoPt = Config.getAppTextFont().getSize2D();
        ta.setFont(new Font(Font.MONOSPACED, Font.PLAIN, Math.round(monoPt)));
        ta.setForeground(MOCKUP_SECTION_MUTED);
        ta.setBackground(new Color(246, 247, 249));
        ta.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(MOCKUP_CARD_BORDER, 1),
                new EmptyBorder(8, 10, 8, 10)));
        return ta;
    }

    /**
     * Row for a field that is always in the payload: disabled toggle, "Pflicht" tag, and a bottom
     * rule because it is not marked as the last row.
     */
    private JPanel createLockedPflichtRow(String title, String sub, boolean on) {
        JToggleButton t = createToggle(on);
        t.setEnabled(false);
        return buildToggleRowWithExtras(title, sub, t, true, false, false);
    }

    /**
     * Row for a field that can't be used in this context: disabled toggle, italic muted title, no
     * tag, and no bottom rule since it is passed as the last row.
     */
    private JPanel createLockedDimRow(String title, String sub, boolean on) {
        JToggleButton t = createToggle(on);
        t.setEnabled(false);
        return buildToggleRowWithExtras(title, sub, t, false, true, true);
    }

    /**
     * Every toggle row is built here. Rows that are not last get a 1 px bottom rule with 8 px
     * padding above and below; the last row gets only top padding, so the card doesn't end in a
     * divider. Title and optional tag share one FlowLayout line, the sub text sits below, and the
     * toggle takes the EAST slot at its fixed 40 × 22 size.
     */
    private JPanel buildToggleRowWithExtras(String title, String sub, JToggleButton toggle, boolean pflicht, boolean dimTitle,
            boolean last) {
        JPanel row = new JPanel(new BorderLayout(8, 0));
        row.setOpaque(false);
        if (!last) {
            row.setBorder(BorderFactory.createCompoundBorder(
                    BorderFactory.createMatteBorder(0, 0, 1, 0, MOCKUP_HEADER_RULE),
                    new EmptyBorder(8, 0, 8, 0)));
        } else {
            row.setBorder(new EmptyBorder(8, 0, 0, 0));
        }

        JPanel textCol = new JPanel();
        textCol.setLayout(new BoxLayout(textCol, BoxLayout.Y_AXIS));
        textCol.setOpaque(false);

        JPanel titleRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 0));
        titleRow.setOpaque(false);
        titleRow.setAlignmentX(Component.LEFT_ALIGNMENT);

        JLabel titleLbl = new JLabel(title);
        if (dimTitle) {
            titleLbl.setFont(Config.getAppTextFont().deriveFont(Font.ITALIC));
            titleLbl.setForeground(MOCKUP_SECTION_MUTED);
        } else {
            titleLbl.setFont(Config.getAppTextFont().deriveFont(Font.BOLD));
            titleLbl.setForeground(Config.getAppTextColor());
        }
        titleRow.add(titleLbl);

        if (pflicht) {
            JLabel pflichtLbl = new JLabel("Pflicht");
            pflichtLbl.setFont(Config.getAppTextFont());
            pflichtLbl.setForeground(MOCKUP_BRAND);
            pflichtLbl.setOpaque(true);
            // Brand colour at alpha 26 of 255, about 10 % opacity, as the tag background.
            pflichtLbl.setBackground(new Color(24, 95, 165, 26));
            pflichtLbl.setBorder(BorderFactory.createEmptyBorder(1, 5, 1, 5));
            titleRow.add(pflichtLbl);
        }

        JLabel subLbl = new JLabel(sub);
        subLbl.setFont(Config.getAppTextFont());
        subLbl.setForeground(MOCKUP_SECTION_MUTED);
        subLbl.setAlignmentX(Component.LEFT_ALIGNMENT);

        textCol.add(titleRow);
        textCol.add(Box.createVerticalStrut(1));
        textCol.add(subLbl);

        row.add(textCol, BorderLayout.CENTER);
        row.add(toggle, BorderLayout.EAST);
        return row;
    }

    private JPanel createToggleRow(String title, String sub, JToggleButton toggle, boolean last) {
        return buildToggleRowWithExtras(title, sub, toggle, false, false, last);
    }

    /**
     * Builds the rows for fields printed as text. The defaults here (customer and date on, charge
     * off) match loadFromConfig, resetDefaults and the getter fallbacks at the end.
     */
    private JPanel buildVisibleSection() {
        JPanel wrapper = createSectionWrapper("Druckinhalt — sichtbar auf dem Etikett");
        JPanel card = createCardPanel();
        wrapper.add(card);

        JPanel inner = new JPanel();
        inner.setLayout(new BoxLayout(inner, BoxLayout.Y_AXIS));
        inner.setOpaque(false);

        visKundeToggle = createToggle(true);
        visDatumToggle = createToggle(true);
        visChargeToggle = createToggle(false);

        inner.add(createToggleRow("Kundenname", "Vollname aus der Kundenkartei", visKundeToggle, false));
        inner.add(createToggleRow("Datum (lesbar)", "Produktionsdatum oder Druckdatum je nach Kontext", visDatumToggle, false));
        inner.add(createToggleRow("Chargennummer (lesbar)", "Nur bei Produktionsetikett sichtbar", visChargeToggle, true));
        visKundeToggle.addActionListener(e -> updatePreview());
        visDatumToggle.addActionListener(e -> updatePreview());
        visChargeToggle.addActionListener(e -> updatePreview());

        GridBagConstraints c = new GridBagConstraints();
        c.gridx = 0;
        c.gridy = 0;
        c.weightx = 1;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.anchor = GridBagConstraints.NORTHWEST;
        card.add(inner, c);

        return wrapper;
    }

    /**
     * Builds the preview shell: caption, format text, the label card (QR column WEST, text body
     * CENTER) and three hint lines. The labels start with fixed texts; updatePreview later
     * rewrites badge, date, footer and product text, sets fonts, sizes and visibility. The resize
     * listener rewraps the hint lines because their HTML width is fixed in pixels.
     */
    private JPanel buildPreviewSection() {
        JPanel shell = new JPanel();
        previewHintsShell = shell;
        shell.setLayout(new BoxLayout(shell, BoxLayout.Y_AXIS));
        shell.setOpaque(true);
        shell.setBackground(Color.WHITE);
        shell.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(MOCKUP_CARD_BORDER, 1),
                new EmptyBorder(12, 12, 12, 12)));
        // Client property read by the look and feel to round the shell corners with an 8 px arc.
        shell.putClientProperty("FlatLaf.style", "arc: 8");

        JLabel sec = new JLabel("Etikettenvorschau");
        sec.setFont(Config.getAppTextFont().deriveFont(Font.BOLD));
        sec.setForeground(MOCKUP_SECTION_MUTED);
        sec.setAlignmentX(Component.LEFT_ALIGNMENT);

        previewFmtLabel = new JLabel(displayFormat(getAktivesEtikettFormatFuerVorschau()));
        previewFmtLabel.setFont(Config.getAppTextFont());
        previewFmtLabel.setForeground(MOCKUP_SECTION_MUTED);
        previewFmtLabel.setAlignmentX(Component.LEFT_ALIGNMENT);
        previewFmtLabel.setBorder(new EmptyBorder(0, 0, 6, 0));

        previewLabelCard = new JPanel(new BorderLayout(0, 0));
        previewLabelCard.setOpaque(true);
        previewLabelCard.setBackground(Color.WHITE);
        previewLabelCard.setBorder(BorderFactory.createLineBorder(new Color(0xCC, 0xCC, 0xCC), 1));
        previewLabelCard.setAlignmentX(Component.LEFT_ALIGNMENT);

        previewQrCol = new JPanel(new GridBagLayout());
        previewQrCol.setOpaque(true);
        previewQrCol.setBackground(Color.WHITE);
        previewQrCol.setPreferredSize(new Dimension(PREVIEW_QR_COL_REF_WIDTH_PX, 0));
        previewQrCol.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createMatteBorder(0, 0, 0, PREVIEW_QR_COL_DIVIDER, new Color(0xEE, 0xEE, 0xEE)),
                new EmptyBorder(PREVIEW_QR_COL_INSET, PREVIEW_QR_COL_INSET, PREVIEW_QR_COL_INSET, PREVIEW_QR_COL_INSET)));
        previewQrLabel = new JLabel();
        previewQrLabel.setHorizontalAlignment(SwingConstants.CENTER);
        previewQrLabel.setVerticalAlignment(SwingConstants.CENTER);
        // Default GridBagConstraints centre the single QR label both ways within the column.
        previewQrCol.add(previewQrLabel, new GridBagConstraints());

        JPanel body = new JPanel();
        body.setLayout(new BoxLayout(body, BoxLayout.Y_AXIS));
        body.setOpaque(true);
        body.setBackground(Color.WHITE);
        body.setBorder(new EmptyBorder(7, 8, 7, 8));

        previewProductLabel = new JLabel("Apfelsaft naturtrüb");
        previewProductLabel.setFont(Config.getAppTextFont().deriveFont(Font.BOLD));
        previewProductLabel.setForeground(Color.BLACK);
        previewProductLabel.setAlignmentX(Component.LEFT_ALIGNMENT);

        previewBadgeLabel = new JLabel("Auftrag");
        previewBadgeLabel.setFont(Config.getAppTextFont());
        previewBadgeLabel.setOpaque(false);
        previewBadgeLabel.setBorder(new EmptyBorder(1, 0, 1, 0));
        previewBadgeLabel.setAlignmentX(Component.LEFT_ALIGNMENT);
        styleBadge(previewBadgeLabel);

        JPanel mid = new JPanel();
        mid.setLayout(new BoxLayout(mid, BoxLayout.Y_AXIS));
        mid.setOpaque(false);
        mid.setBorder(new EmptyBorder(3, 0, 0, 0));
        mid.setAlignmentX(Component.LEFT_ALIGNMENT);

        previewKundeLabel = previewLine("Muster, Hans");
        previewDatumLabel = previewLine("Druckdatum: 08.05.2025");
        previewChargeLabel = previewLine("CH-2025-00142");

        mid.add(previewKundeLabel);
        mid.add(previewDatumLabel);
        mid.add(previewChargeLabel);

        previewFooterLabel = new JLabel("AID: AUF-2025-00312");
        previewFooterLabel.setFont(new Font(Font.MONOSPACED, Font.PLAIN, Math.round(Config.getAppTextFont().getSize2D())));
        previewFooterLabel.setForeground(new Color(0x88, 0x88, 0x88));
        previewFooterLabel.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createMatteBorder(1, 0, 0, 0, new Color(0xEE, 0xEE, 0xEE)),
                new EmptyBorder(3, 0, 0, 0)));
        previewFooterLabel.setAlignmentX(Component.LEFT_ALIGNMENT);

        body.add(previewProductLabel);
        body.add(Box.createVerticalStrut(2));
        body.add(previewBadgeLabel);
        body.add(Box.createVerticalStrut(2));
        body.add(mid);
        // Glue takes the spare card height so the footer line sits at the bottom edge of the
        // label.
        body.add(Box.createVerticalGlue());
        body.add(previewFooterLabel);

        previewLabelCard.add(previewQrCol, BorderLayout.WEST);
        previewLabelCard.add(body, BorderLayout.CENTER);

        JPanel meta = new JPanel();
        meta.setLayout(new BoxLayout(meta, BoxLayout.Y_AXIS));
        meta.setOpaque(false);
        meta.setBorder(new EmptyBorder(10, 0, 0, 0));

        metaQrLabel = createMetaHintLabel();
        metaKundeLabel = createMetaHintLabel();
        metaDatumLabel = createMetaHintLabel();

        meta.add(metaQrLabel);
        meta.add(Box.createVerticalStrut(5));
        meta.add(metaKundeLabel);
        meta.add(Box.createVerticalStrut(5));
        meta.add(metaDatumLabel);

        shell.add(sec);
        shell.add(previewFmtLabel);
        shell.add(Box.createVerticalStrut(10));
        shell.add(previewLabelCard);
        shell.add(meta);

        shell.addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent e) {
                // Rewrapping on every resize keeps the pixel width in applyMetaHintText in step
                // with the actual shell width.
                if (metaQrLabel != null) {
                    updateMetaHintLabels();
                }
            }
        });

        previewLabelCard.setToolTipText("Klicken für Großansicht");
        // Wired after all children exist; a component added to the card later would not get the
        // click handler or hand cursor.
        wirePreviewGrossansicht(previewLabelCard);

        return shell;
    }

    /**
     * Großansicht der aktuellen Etikett-Vorschau: aus {@link #previewLabelCard} gerendert und passend zum
     * Bildschirm hochskaliert (1- bis 5-fach).
     */
    private void showPreviewGrossansicht() {
        // Renders the current preview card into an image scaled to the screen and shows it in a
        // modeless dialog; each click opens a new dialog.
        if (previewLabelCard == null) {
            return;
        }
        Window owner = SwingUtilities.getWindowAncestor(this);
        // Before the card has been laid out its size is 0 or 1, so the preferred size set by
        // applyPreviewLabelLayout is used instead.
        Dimension d = previewLabelCard.getSize();
        if (d.width <= 1 || d.height <= 1) {
            d = previewLabelCard.getPreferredSize();
        }
        if (d.width <= 0 || d.height <= 0) {
            return;
        }
        // Sizing and laying out the card first makes sure its children are positioned for that
        // size before printAll paints them.
        previewLabelCard.setSize(d);
        previewLabelCard.doLayout();

        // Falls back to the default screen when the panel is not inside a window.
        GraphicsConfiguration gc = owner != null
                ? owner.getGraphicsConfiguration()
                : GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().getDefaultConfiguration();
        Rectangle screen = gc.getBounds();
        Insets inset = Toolkit.getDefaultToolkit().getScreenInsets(gc);
        // Leaves 48 px horizontal and 80 px vertical margin beyond the screen insets, with at
        // least 200 px each way.
        int availW = screen.width - inset.left - inset.right - 48;
        int availH = screen.height - inset.top - inset.bottom - 80;
        availW = Math.max(200, availW);
        availH = Math.max(200, availH);
        // Fits 92 % of the free area, between 1× and 5×. Example: free area 1872 × 960 and a 340 ×
        // 211 card give min(1722.2 / 340, 883.2 / 211) = min(5.07, 4.19) = 4.19, so the image is
        // 1423 × 883.
        double scale = Math.min((double) availW * 0.92 / d.width, (double) availH * 0.92 / d.height);
        scale = Math.max(1.0, scale);
        scale = Math.min(scale, 5.0);

        int nw = Math.max(1, (int) Math.round(d.width * scale));
        int nh = Math.max(1, (int) Math.round(d.height * scale));

        // Paints through a scaled Graphics, so text and borders are drawn again at the higher
        // resolution instead of enlarging a bitmap; the RGB image has no alpha, hence the white
        // fill first.
        BufferedImage highRes = new BufferedImage(nw, nh, BufferedImage.TYPE_INT_RGB);
        Graphics2D g2 = highRes.createGraphics();
        try {
            // Hohe Render-Qualität beim Hochskalieren.
            g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
            g2.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            g2.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
            g2.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
            g2.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION, RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);
            g2.setColor(Color.WHITE);
            g2.fillRect(0, 0, nw, nh);
            g2.scale(scale, scale);
            previewLabelCard.printAll(g2);
        } finally {
            g2.dispose();
        }

        JDialog dlg = new JDialog(owner, "Etikettenvorschau", Dialog.ModalityType.MODELESS);
        dlg.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

        JLabel img = new JLabel(new ImageIcon(highRes));
        img.setOpaque(true);
        img.setBackground(Color.WHITE);
        // The scroll pane is the image size plus 24 px, capped to the free area; larger images
        // then scroll.
        int scrollW = Math.min(nw + 24, availW);
        int scrollH = Math.min(nh + 24, availH);
        JScrollPane scroll = new JScrollPane(img,
                JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        scroll.setPreferredSize(new Dimension(scrollW, scrollH));
        scroll.getViewport().setBackground(Color.WHITE);

        dlg.add(scroll, BorderLayout.CENTER);

        JPanel south = new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 8));
        south.setOpaque(true);
        south.setBackground(Config.getAppFooterBgColor());
        JButton closeBtn = UIUtils.createFooterButton("Schliessen",
                UIConstants.FOOTER_BUTTON_SIZE_ADMIN, e -> dlg.dispose(), true);
        south.add(closeBtn);
        dlg.add(south, BorderLayout.SOUTH);

        // Escape closes the dialog from any focused component, and Enter triggers the default
        // close button.
        dlg.getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
                .put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "closeLabelPreviewZoom");
        dlg.getRootPane().getActionMap().put("closeLabelPreviewZoom", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                dlg.dispose();
            }
        });
        dlg.getRootPane().setDefaultButton(closeBtn);

        dlg.pack();
        dlg.setLocationRelativeTo(owner);
        dlg.setVisible(true);
    }

    /**
     * Makes every part of the preview card open the large view on a left click, with a hand cursor
     * and tooltip.
     */
    private void wirePreviewGrossansicht(JComponent root) {
        final String tip = "Klicken für Großansicht";
        final Cursor hand = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR);
        final MouseAdapter open = new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                if (SwingUtilities.isLeftMouseButton(e)) {
                    showPreviewGrossansicht();
                }
            }
        };
        wirePreviewGrossansichtRecursive(root, open, hand, tip);
    }

    /**
     * Adds the handler to each descendant, not just the card: setting a tooltip registers a
     * component with the tooltip manager, which gives it mouse listeners, so clicks on the labels
     * would otherwise not reach the card's listener.
     */
    private static void wirePreviewGrossansichtRecursive(Component c, MouseAdapter open, Cursor hand, String tip) {
        c.addMouseListener(open);
        c.setCursor(hand);
        if (c instanceof JComponent jc) {
            jc.setToolTipText(tip);
        }
        if (c instanceof Container container) {
            for (Component ch : container.getComponents()) {
                wirePreviewGrossansichtRecursive(ch, open, hand, tip);
            }
        }
    }

    private static JLabel previewLine(String text) {
        JLabel l = new JLabel(text);
        l.setFont(Config.getAppTextFont());
        l.setForeground(Color.BLACK);
        l.setAlignmentX(Component.LEFT_ALIGNMENT);
        return l;
    }

    private JLabel createMetaHintLabel() {
        JLabel l = new JLabel();
        l.setFont(Config.getAppTextFont());
        l.setForeground(MOCKUP_SECTION_MUTED);
        l.setAlignmentX(Component.LEFT_ALIGNMENT);
        l.setVerticalAlignment(SwingConstants.TOP);
        return l;
    }

    /**
     * Escapes &, <, > and " for use inside the HTML label; null or empty input gives an empty
     * string. Because it works per character, an existing «&amp;» becomes «&amp;amp;».
     */
    private static String escapeHtmlMeta(String s) {
        if (s == null || s.isEmpty()) {
            return "";
        }
        StringBuilder b = new StringBuilder(s.length() + 16);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&' -> b.append("&amp;");
                case '<' -> b.append("&lt;");
                case '>' -> b.append("&gt;");
                case '"' -> b.append("&quot;");
                default -> b.append(c);
            }
        }
        return b.toString();
    }

    /**
     * Wrap width for the hint lines: the shell width minus its insets and 8 px, at least 160. With
     * the 1 px line plus 12 px padding per side, a 380 px shell gives 380 − 26 − 8 = 346. A shell
     * of 48 px or less counts as not laid out, and 380 − 36 = 344 is used.
     */
    private int resolveMetaHintWrapWidthPx() {
        JComponent shell = previewHintsShell;
        if (shell != null && shell.getWidth() > 48) {
            Insets in = shell.getInsets();
            return Math.max(160, shell.getWidth() - in.left - in.right - 8);
        }
        return Math.max(160, PREVIEW_SIDEBAR_PREF_WIDTH - 36);
    }

    /** Setzt den Text als HTML mit fester Umbruchbreite; Text HTML-escapet. */
    private void applyMetaHintText(JLabel label, String plainLine) {
        // The fixed body width makes the label wrap a long hint at that width instead of growing
        // wider than the sidebar.
        int wrap = resolveMetaHintWrapWidthPx();
        label.setText(
                "<html><body style=\"width: " + wrap + "px;\">"
                        + escapeHtmlMeta(plainLine)
                        + "</body></html>");
    }

    /**
     * Called after each badge text change; it only sets transparency and black text.
     */
    private void styleBadge(JLabel badge) {
        badge.setOpaque(false);
        badge.setForeground(Color.BLACK);
    }

    /**
     * Footer with reset, test print and save. Reset asks first and only changes the form; Config
     * changes only when saveSettings runs.
     */
    public JPanel buildButtonRow() {
        Dimension footerBtn = UIConstants.FOOTER_BUTTON_SIZE_ADMIN;
        JButton resetBtn = UIUtils.createFooterButton("Zurücksetzen", footerBtn, e -> {
            int confirm = JOptionPane.showConfirmDialog(
                    UIUtils.dialogParent(this),
                    "LabelPrint-Einstellungen auf die Standardwerte zurücksetzen?\n\n"
                    + "Druckformat, QR-Inhalte und Sichtbarkeit werden im Formular auf die Vorgaben gesetzt. "
                    + "Dauerhaft übernommen werden die Werte erst nach \"Einstellungen speichern\".",
                    "Zurücksetzen bestätigen",
                    JOptionPane.YES_NO_OPTION,
                    JOptionPane.QUESTION_MESSAGE);
            if (confirm != JOptionPane.YES_OPTION) {
                return;
            }
            resetDefaults();
            // resetDefaults sets the toggles directly, which fires no action events, so the
            // preview is refreshed here.
            updatePreview();
        }, true);

        JButton testBtn = UIUtils.createFooterButton("Testdruck", footerBtn, e -> executeTestPrint(), true);
        JButton saveBtn = UIUtils.createFooterButton("Einstellungen speichern", footerBtn, e -> saveSettings(), true);

        return AdminPanelUtils.createFooter(resetBtn, testBtn, saveBtn);
    }

    /**
     * Section box with an upper-case caption; Locale.ROOT makes the upper-casing independent of
     * the default locale, and the height cap stops BoxLayout from stretching the section.
     */
    private JPanel createSectionWrapper(String label) {
        JPanel wrapper = new JPanel() {
            @Override
            public Dimension getMaximumSize() {
                return new Dimension(Integer.MAX_VALUE, getPreferredSize().height);
            }
        };
        wrapper.setOpaque(false);
        wrapper.setLayout(new BoxLayout(wrapper, BoxLayout.Y_AXIS));
        wrapper.setAlignmentX(Component.LEFT_ALIGNMENT);

        JLabel l = new JLabel(label.toUpperCase(Locale.ROOT));
        l.setFont(Config.getAppTextFont().deriveFont(Font.BOLD));
        l.setForeground(MOCKUP_SECTION_MUTED);
        l.setBorder(new EmptyBorder(0, 0, 6, 0));
        l.setAlignmentX(Component.LEFT_ALIGNMENT);
        wrapper.add(l);
        return wrapper;
    }

    /**
     * White card with a GridBagLayout; callers supply the constraints for each child. Its height
     * is capped at the preferred height for the same BoxLayout reason as the section wrapper.
     */
    private JPanel createCardPanel() {
        JPanel p = new JPanel(new GridBagLayout()) {
            @Override
            public Dimension getMaximumSize() {
                return new Dimension(Integer.MAX_VALUE, getPreferredSize().height);
            }
        };
        p.setOpaque(true);
        p.setBackground(Color.WHITE);
        p.putClientProperty("FlatLaf.style", "arc: 8");
        Border outer = BorderFactory.createLineBorder(MOCKUP_CARD_BORDER, 1);
        Border inner = new EmptyBorder(12, 16, 12, 16);
        p.setBorder(new CompoundBorder(outer, inner));
        p.setAlignmentX(Component.LEFT_ALIGNMENT);
        return p;
    }

    private JLabel createFieldLabel(String text) {
        JLabel l = new JLabel(text);
        l.setForeground(MOCKUP_SECTION_MUTED);
        l.setFont(Config.getAppTextFont());
        return l;
    }

    /**
     * Fixes the combo height at 36 px with a flexible width of at least 80 px; the editor is sized
     * only when the combo has one.
     */
    private static void applyMockComboSizing(JComboBox<String> combo) {
        int h = 36;
        combo.setPreferredSize(new Dimension(120, h));
        combo.setMinimumSize(new Dimension(80, h));
        combo.setMaximumSize(new Dimension(Integer.MAX_VALUE, h));
        if (combo.getEditor() != null && combo.getEditor().getEditorComponent() != null) {
            Component ed = combo.getEditor().getEditorComponent();
            ed.setPreferredSize(new Dimension(80, h));
        }
    }

    /**
     * Measures the natural width by clearing any size, then sets width max(96, natural + 8) at the
     * footer-button height; the minimum width is 88 or less when the pill is narrower.
     * applyFormatPillRowStyle repeats this after each restyle.
     */
    private JButton createFormatPill(String text) {
        JButton b = new JButton(text);
        b.setFocusPainted(false);
        b.putClientProperty("JButton.buttonType", "roundRect");
        // Etikettenformat: Höhe wie die Footer-Buttons
        b.setFont(Config.getAppFont().deriveFont(Font.PLAIN, 14f));
        b.setOpaque(true);
        b.setContentAreaFilled(true);
        b.setCursor(new Cursor(Cursor.HAND_CURSOR));
        int h = UIConstants.FOOTER_BUTTON_SIZE_ADMIN.height;
        b.setPreferredSize(null);
        b.setMinimumSize(null);
        b.setMaximumSize(null);
        Dimension nat = b.getPreferredSize();
        int w = Math.max(96, nat.width + 8);
        b.setPreferredSize(new Dimension(w, h));
        b.setMinimumSize(new Dimension(Math.min(88, w), h));
        b.setMaximumSize(new Dimension(w, h));
        return b;
    }

    /** Etikett für Vorschau/Größe: Auftrag oder Produktion (gleicher Kontext wie Pill/Tab). */
    private String getAktivesEtikettFormatFuerVorschau() {
        // The active QR tab picks the format, so the preview shows the size of the label kind
        // being edited.
        return qrTabIsAuftrag ? selectedFormatAuftrag : selectedFormatProduktion;
    }

    private void updateFormatPillSelection() {
        applyFormatPillRowStyle(formatPillsAuftrag, selectedFormatAuftrag);
        applyFormatPillRowStyle(formatPillsProduktion, selectedFormatProduktion);
    }

    /**
     * Styles one pill row for the given selection and resizes each pill after the change. Selected
     * pills get a 2 px brand border with 14 px padding, unselected ones a 1 px grey border with 15
     * px padding, so both have 16 px horizontal inset and the text keeps its place; the bold font
     * can still make a selected pill wider, hence the re-measure.
     */
    private void applyFormatPillRowStyle(JButton[] pills, String selectedFormat) {
        if (pills == null) {
            return;
        }
        Color pillOffBg = Color.WHITE;
        Color pillOffFg = Config.getAppTextColor();
        Color pillOffBorder = new Color(200, 200, 200);
        Color formatOnBorder = MOCKUP_BRAND;
        Color formatOnBg = new Color(237, 244, 252);
        int ph = UIConstants.FOOTER_BUTTON_SIZE_ADMIN.height;

        for (int i = 0; i < pills.length; i++) {
            JButton pill = pills[i];
            // Matches by canonical value; a stored value that equals no entry leaves the whole row
            // unselected.
            boolean selected = FORMAT_CANONICAL[i].equals(selectedFormat);
            String label = FORMAT_DISPLAY[i];
            pill.setText(label);
            pill.setIcon(null);
            if (selected) {
                pill.setBackground(formatOnBg);
                pill.setForeground(formatOnBorder);
                pill.setFont(Config.getAppFont().deriveFont(Font.BOLD, 14f));
                pill.setBorder(BorderFactory.createCompoundBorder(
                        BorderFactory.createLineBorder(formatOnBorder, 2),
                        BorderFactory.createEmptyBorder(5, 14, 5, 14)));
            } else {
                pill.setBackground(pillOffBg);
                pill.setForeground(pillOffFg);
                pill.setFont(Config.getAppFont().deriveFont(Font.PLAIN, 14f));
                pill.setBorder(BorderFactory.createCompoundBorder(
                        BorderFactory.createLineBorder(pillOffBorder, 1),
                        BorderFactory.createEmptyBorder(5, 15, 5, 15)));
            }
            pill.setPreferredSize(null);
            pill.setMinimumSize(null);
            pill.setMaximumSize(null);
            Dimension nat = pill.getPreferredSize();
            int w = Math.max(96, nat.width + 8);
            pill.setPreferredSize(new Dimension(w, ph));
            pill.setMinimumSize(new Dimension(Math.min(88, w), ph));
            pill.setMaximumSize(new Dimension(w, ph));
        }
    }

    /**
     * Replaces the standard button painting with the switch icons: the normal icon is drawn when
     * off, the selected icon when on.
     */
    private JToggleButton createToggle(boolean selected) {
        JToggleButton t = new JToggleButton();
        t.setSelected(selected);
        t.setBorderPainted(false);
        t.setContentAreaFilled(false);
        t.setFocusPainted(false);
        t.setOpaque(false);
        t.setMargin(new Insets(0, 0, 0, 0));
        t.setPreferredSize(new Dimension(LABELPRINT_TOGGLE_W, LABELPRINT_TOGGLE_H));
        t.setMinimumSize(new Dimension(LABELPRINT_TOGGLE_W, LABELPRINT_TOGGLE_H));
        t.setMaximumSize(new Dimension(LABELPRINT_TOGGLE_W, LABELPRINT_TOGGLE_H));
        t.setCursor(new Cursor(Cursor.HAND_CURSOR));
        t.setIcon(new LabelToggleSwitchIcon(false));
        t.setSelectedIcon(new LabelToggleSwitchIcon(true));
        return t;
    }

    /** Schalter-Icon: Spur in Markenfarbe (an) bzw. grau (aus), weißer Knopf; deaktiviert halbtransparent. */
    private static final class LabelToggleSwitchIcon implements Icon {
        private static final Color TRACK_OFF = new Color(0xD4, 0xD8, 0xDC);
        private final boolean on;

        LabelToggleSwitchIcon(boolean on) {
            this.on = on;
        }

        @Override
        public int getIconWidth() {
            return LABELPRINT_TOGGLE_W;
        }

        @Override
        public int getIconHeight() {
            return LABELPRINT_TOGGLE_H;
        }

        @Override
        public void paintIcon(Component c, Graphics g, int x, int y) {
            int w = getIconWidth();
            int h = getIconHeight();
            // Works on a copy so the translate and rendering hints don't leak into the caller's
            // Graphics; the copy is disposed in finally.
            Graphics2D g2 = (Graphics2D) g.create();
            try {
                g2.translate(x, y);
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                g2.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
                Color track = on ? MOCKUP_BRAND : TRACK_OFF;
                // Disabled switches get alpha 140 on the track, so locked rows look faded.
                if (c != null && !c.isEnabled()) {
                    track = new Color(track.getRed(), track.getGreen(), track.getBlue(), 140);
                }
                g2.setColor(track);
                g2.fillRoundRect(0, 0, w, h, h, h);
                g2.setColor(Color.WHITE);
                // With a 40 × 22 icon: knob 22 − 4 = 18 px, travel 40 − 18 − 4 = 18 px, so the
                // knob is at x = 20 when on and x = 2 when off.
                int inset = 2;
                int knob = h - 2 * inset;
                int knobY = inset;
                int travel = Math.max(0, w - knob - 2 * inset);
                int knobX = on ? inset + travel : inset;
                g2.fillOval(knobX, knobY, knob, knob);
            } finally {
                g2.dispose();
            }
        }
    }

    /**
     * Reads the tab index into qrTabIsAuftrag without refreshing the preview; an index of -1
     * counts as the order tab.
     */
    private void syncQrTabModelFromTabs() {
        if (qrCtxTabs == null) {
            return;
        }
        qrTabIsAuftrag = qrCtxTabs.getSelectedIndex() <= 0;
    }

    /**
     * Refills the combo with every print service the platform reports and tries to keep the
     * earlier selection. Any exception is logged; the tick or error feedback appears only when the
     * user clicked refresh.
     */
    private void refreshPrinterList(boolean feedback) {
        try {
            // Read before clearing, since removeAllItems drops the selection; on the first call
            // the combo is empty and this returns the stored name from Config.
            String selected = getSelectedPrinterName();
            printerCombo.removeAllItems();
            PrintService[] services = PrintServiceLookup.lookupPrintServices(null, null);
            for (PrintService service : services) {
                printerCombo.addItem(service.getName());
            }
            if (selected != null && !selected.isBlank()) {
                printerCombo.setSelectedItem(selected);
            }
            // If no entry ends up selected while the list has entries, the first printer is
            // chosen.
            if (printerCombo.getSelectedItem() == null && printerCombo.getItemCount() > 0) {
                printerCombo.setSelectedIndex(0);
            }
            if (feedback) {
                flashPrinterRefreshFeedback(true);
            }
            aktualisiereDruckerProfilHinweis();
        } catch (Exception ex) {
            LogManager.getInstance().logError("LabelPrint: Druckerliste aktualisieren", ex);
            if (feedback) {
                flashPrinterRefreshFeedback(false);
            }
        }
    }

    /**
     * {@code true}, wenn die Rückfrage bei «Drucken &amp; Beenden» übersprungen wird (Standard: {@code false}).
     */
    public static boolean isProduktionDruckAbschlussBestaetigungUebersprungen() {
        // Only a stored value that parses as true (case-insensitive "true") skips the
        // confirmation; a missing or other value keeps it.
        return Boolean.parseBoolean(
                Config.get(KEY_PRODUKTION_SKIP_DRUCK_ABSCHLUSS_DIALOG, "false"));
    }

    /**
     * Persistiert «Drucken &amp; Beenden»: {@code ueberspringen=false} zeigt die Rückfrage wieder.
     */
    public static void setProduktionDruckAbschlussBestaetigungUebersprungen(boolean ueberspringen) {
        // Writes and saves at once; an existing panel checkbox shows the new value after its next
        // sync from Config.
        Config.setValue(KEY_PRODUKTION_SKIP_DRUCK_ABSCHLUSS_DIALOG, Boolean.toString(ueberspringen));
        Config.saveProperties();
    }

    /**
     * Sets the checkbox to the inverse of the stored skip flag while
     * produktionDruckBestaetigungUiStumm blocks the listener's write-back.
     */
    private void syncProduktionDruckBestaetigungCheckboxFromConfig() {
        if (produktionDruckBestaetigungAnzeigenCheck == null) {
            return;
        }
        produktionDruckBestaetigungUiStumm = true;
        try {
            produktionDruckBestaetigungAnzeigenCheck.setSelected(
                    !isProduktionDruckAbschlussBestaetigungUebersprungen());
        } finally {
            produktionDruckBestaetigungUiStumm = false;
        }
    }

    /**
     * Each label kind takes its own key, then the shared older key, then "62mm x 100mm", and the
     * result is normalized. Example: only labelprint.format set to "80mm x 50mm" gives that format
     * to both kinds; once saveSettings runs, both own keys exist and the shared key is no longer
     * consulted.
     */
    private void loadFromConfig() {
        String legacy = Config.get(KEY_FORMAT_LEGACY, "").trim();
        String fa = Config.get(KEY_FORMAT_AUFTRAG, "").trim();
        String fp = Config.get(KEY_FORMAT_PRODUKTION, "").trim();
        if (fa.isEmpty()) {
            fa = legacy.isEmpty() ? "62mm x 100mm" : legacy;
        }
        if (fp.isEmpty()) {
            fp = legacy.isEmpty() ? "62mm x 100mm" : legacy;
        }
        selectedFormatAuftrag = normalizeStoredFormat(fa);
        selectedFormatProduktion = normalizeStoredFormat(fp);
        // Restyles the pills for the loaded formats; the preview is refreshed later by the
        // constructor.
        updateFormatPillSelection();
        qrChargeToggle.setSelected(Boolean.parseBoolean(Config.get(KEY_QR_CHARGE, "true")));
        qrProduktToggle.setSelected(Boolean.parseBoolean(Config.get(KEY_QR_PRODUKT, "true")));
        qrDatumToggle.setSelected(Boolean.parseBoolean(Config.get(KEY_QR_DATUM, "true")));
        visKundeToggle.setSelected(Boolean.parseBoolean(Config.get(KEY_VIS_KUNDE, "true")));
        visDatumToggle.setSelected(Boolean.parseBoolean(Config.get(KEY_VIS_DATUM, "true")));
        visChargeToggle.setSelected(Boolean.parseBoolean(Config.get(KEY_VIS_CHARGE, "false")));
        syncProduktionDruckBestaetigungCheckboxFromConfig();
    }

    /**
     * Puts formats and toggles back to their defaults in the form only; the printer and the
     * confirmation checkbox are left as they are. Selecting tab 0 fires the tab listener when the
     * index actually changes, which refreshes the preview as well.
     */
    private void resetDefaults() {
        selectedFormatAuftrag = "62mm x 100mm";
        selectedFormatProduktion = "62mm x 100mm";
        updateFormatPillSelection();
        qrTabIsAuftrag = true;
        if (qrCtxTabs != null) {
            qrCtxTabs.setSelectedIndex(0);
        }
        qrChargeToggle.setSelected(true);
        qrProduktToggle.setSelected(true);
        qrDatumToggle.setSelected(true);
        visKundeToggle.setSelected(true);
        visDatumToggle.setSelected(true);
        visChargeToggle.setSelected(false);
    }

    /**
     * Copies every form value into Config and saves once, then reports the result of that save.
     * The checkbox value is written only if the printer tab was ever built; otherwise the stored
     * flag stays.
     */
    private void saveSettings() {
        // A missing selection is stored as an empty string; names are trimmed.
        Config.setValue(KEY_PRINTER, safeString((String) printerCombo.getSelectedItem()));
        Config.setValue(KEY_FORMAT_AUFTRAG, selectedFormatAuftrag);
        Config.setValue(KEY_FORMAT_PRODUKTION, selectedFormatProduktion);
        Config.setValue(KEY_QR_CHARGE, Boolean.toString(qrChargeToggle.isSelected()));
        Config.setValue(KEY_QR_PRODUKT, Boolean.toString(qrProduktToggle.isSelected()));
        Config.setValue(KEY_QR_DATUM, Boolean.toString(qrDatumToggle.isSelected()));
        Config.setValue(KEY_VIS_KUNDE, Boolean.toString(visKundeToggle.isSelected()));
        Config.setValue(KEY_VIS_DATUM, Boolean.toString(visDatumToggle.isSelected()));
        Config.setValue(KEY_VIS_CHARGE, Boolean.toString(visChargeToggle.isSelected()));
        if (produktionDruckBestaetigungAnzeigenCheck != null) {
            Config.setValue(KEY_PRODUKTION_SKIP_DRUCK_ABSCHLUSS_DIALOG,
                    Boolean.toString(!produktionDruckBestaetigungAnzeigenCheck.isSelected()));
        }
        boolean ok = Config.saveProperties();
        if (ok) {
            JOptionPane.showMessageDialog(
                    UIUtils.dialogParent(this),
                    "LabelPrint-Einstellungen gespeichert.",
                    "Erfolg",
                    JOptionPane.INFORMATION_MESSAGE);
        } else {
            JOptionPane.showMessageDialog(
                    UIUtils.dialogParent(this),
                    "Einstellungen konnten nicht gespeichert werden.",
                    "Fehler",
                    JOptionPane.ERROR_MESSAGE);
        }
    }

    private String safeString(String value) {
        return value == null ? "" : value.trim();
    }

    /**
     * Fixed order payload; it is shown in the order tab summary and encoded in the preview QR
     * while that tab is active.
     */
    private String jsonAuftrag() {
        return "{\"typ\":\"AUFTRAG\",\"aid\":\"AUF-2025-00312\"}";
    }

    /**
     * Builds the production payload with type, production ID and order ID always present, then
     * adds charge, product and date in that order for each enabled QR toggle. With all three
     * toggles off only the three fixed fields remain.
     */
    private String jsonProduktion() {
        StringBuilder sb = new StringBuilder();
        sb.append("{\"typ\":\"PRODUKTION\",\"pid\":\"4F7A2\",\"aid\":\"AUF-2025-00312\"");
        if (qrChargeToggle.isSelected()) {
            sb.append(",\"charge\":\"CH-2025-00142\"");
        }
        if (qrProduktToggle.isSelected()) {
            String demoProduktzeile = LabelPrintContext.artUndVerarbeitungFuerProduktionsetikett(
                    "Apfelsaft naturtrüb", "Pasteurisiert (3200)");
            // Backslashes are doubled before quotes are escaped; the other order would double the
            // backslashes just added for the quotes.
            sb.append(",\"produkt\":\"")
                    .append(demoProduktzeile.replace("\\", "\\\\").replace("\"", "\\\""))
                    .append("\"");
        }
        if (qrDatumToggle.isSelected()) {
            sb.append(",\"datum\":\"2025-05-08\"");
        }
        sb.append("}");
        return sb.toString();
    }

    private static int[] formatSizeMm(String canonical) {
        return LabelPrintEtikettenFormat.parseMm(canonical);
    }

    /**
     * Pixel size of the preview card for a format, longer side horizontal. Example: 62 × 100 mm
     * gives scale min(340 / 100, 520 / 62) = 3.4, so 340 × round(210.8) = 340 × 211. An unparsed
     * size (0 or negative) gives the 340 × 520 maximum.
     */
    private static Dimension previewLabelCardPx(int wMm, int hMm) {
        if (wMm <= 0 || hMm <= 0) {
            return new Dimension(PREVIEW_LABEL_MAX_WIDTH_PX, PREVIEW_LABEL_MAX_HEIGHT_PX);
        }
        int spanH = Math.max(wMm, hMm);
        int spanV = Math.min(wMm, hMm);
        double sx = (double) PREVIEW_LABEL_MAX_WIDTH_PX / (double) spanH;
        double sy = (double) PREVIEW_LABEL_MAX_HEIGHT_PX / (double) spanV;
        double scale = Math.min(sx, sy);
        int pw = Math.max(1, (int) Math.round(spanH * scale));
        int ph = Math.max(1, (int) Math.round(spanV * scale));
        return new Dimension(pw, ph);
    }

    /**
     * Sizes the card for the active format and gives the QR column 40 % of its width, then
     * revalidates the parent so the new sizes are laid out.
     */
    private void applyPreviewLabelLayout() {
        if (previewLabelCard == null || previewQrCol == null) {
            return;
        }
        int[] mm = formatSizeMm(getAktivesEtikettFormatFuerVorschau());
        Dimension card = previewLabelCardPx(mm[0], mm[1]);
        previewLabelCard.setPreferredSize(card);
        previewLabelCard.setMinimumSize(card);
        previewLabelCard.setMaximumSize(new Dimension(card.width, card.height));

        // Example: a 340 px card gives round(136) = 136, inside the range 40 to 340 − 48 = 292, so
        // the QR column is 136 px wide and as tall as the card.
        int qrW = (int) Math.round(card.width * 0.4);
        qrW = Math.max(40, Math.min(qrW, card.width - 48));
        Dimension qrDim = new Dimension(qrW, card.height);
        previewQrCol.setPreferredSize(qrDim);
        previewQrCol.setMinimumSize(qrDim);
        previewQrCol.setMaximumSize(qrDim);
        Container parent = previewLabelCard.getParent();
        if (parent != null) {
            parent.revalidate();
        }
    }

    /**
     * Schriftskalierung relativ zum 62×100-mm-Referenzformat, begrenzt auf 0,52 bis 1,65.
     */
    private float previewLabelFontScale() {
        // Scale of the current card against the 62 × 100 mm card (340 × 211). Because every valid
        // card is 340 px wide, the height ratio decides: a 100 × 30 mm card is 340 × 102, 102 /
        // 211 = 0.48, raised to the lower limit 0.52.
        Dimension ref = previewLabelCardPx(PREVIEW_FONT_REF_MM_W, PREVIEW_FONT_REF_MM_H);
        if (previewLabelCard == null || ref.width <= 0 || ref.height <= 0) {
            return 1f;
        }
        Dimension act = previewLabelCard.getPreferredSize();
        if (act.width <= 0 || act.height <= 0) {
            return 1f;
        }
        float sx = (float) act.width / (float) ref.width;
        float sy = (float) act.height / (float) ref.height;
        float s = Math.min(sx, sy);
        return Math.max(0.52f, Math.min(1.65f, s));
    }

    /**
     * Derives all preview fonts from the app text size times previewLabelFontScale: title 22/16,
     * badge 14/16 and footer 12/16 of the body size, each with a lower limit. Example: 14 pt at
     * scale 1 gives body 14, title 19.25, badge 12.25 and footer 10.5 pt.
     */
    private void applyPreviewLabelScaledFonts() {
        if (previewProductLabel == null || previewBadgeLabel == null || previewFooterLabel == null) {
            return;
        }
        float scale = previewLabelFontScale();
        Font app = Config.getAppTextFont();
        String fam = app.getFamily(Locale.ROOT);
        if (fam == null || fam.isBlank()) {
            fam = "SansSerif";
        }
        float body = Math.max(8f, app.getSize2D() * scale);
        float title = Math.max(9f, body * (22f / 16f));
        float badge = Math.max(7f, body * (14f / 16f));
        float foot = Math.max(6f, body * (12f / 16f));
        // A size-1 base font lets deriveFont set each exact fractional size in the family of the
        // app font.
        Font base = new Font(fam, Font.PLAIN, 1);
        previewProductLabel.setFont(base.deriveFont(Font.BOLD).deriveFont(title));
        previewBadgeLabel.setFont(base.deriveFont(badge));
        if (previewKundeLabel != null) {
            previewKundeLabel.setFont(base.deriveFont(body));
        }
        if (previewDatumLabel != null) {
            previewDatumLabel.setFont(base.deriveFont(body));
        }
        if (previewChargeLabel != null) {
            previewChargeLabel.setFont(base.deriveFont(body));
        }
        previewFooterLabel.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 1).deriveFont(foot));
    }

    /** Grobe nutzbare Textspalte neben der QR-Spalte in der Vorschau. */
    private int estimatePreviewTextColumnWidth() {
        // Card width minus QR column minus 36 px for paddings, at least 48. Example: 340 − 136 −
        // 36 = 168 px; 220 is returned before the preview exists.
        if (previewLabelCard == null || previewQrCol == null) {
            return 220;
        }
        return Math.max(48, previewLabelCard.getPreferredSize().width - previewQrCol.getPreferredSize().width - 36);
    }

    /**
     * Bei schmaler Etikettenspalte: passt „Produktionsdatum:“ mit dem Beispieldatum in eine Zeile?
     * Sonst „Prod.datum:“ als Kurzfassung wählen.
     */
    private String waehleProduktionsDatumPreviewPrefix() {
        // Measures with the date label's current font, so applyPreviewLabelScaledFonts must run
        // first; the long prefix is kept when prefix, 8 px gap and date fit into
        // estimatePreviewTextColumnWidth.
        Font f = (previewDatumLabel != null && previewDatumLabel.getFont() != null)
                ? previewDatumLabel.getFont()
                : Config.getAppTextFont();
        FontMetrics fm = previewDatumLabel.getFontMetrics(f);
        String wert = "08.05.2025";
        int tw = estimatePreviewTextColumnWidth();
        String lang = "Produktionsdatum:";
        String kurz = "Prod.datum:";
        int gap = 8;
        if (fm.stringWidth(lang) + gap + fm.stringWidth(wert) <= tw) {
            return lang;
        }
        return kurz;
    }

    /**
     * Order matters: the card size from the format sets the font scale, the QR column width sets
     * the QR image size, and the date prefix choice needs both the fonts and the column width.
     */
    private void updatePreview() {
        applyPreviewLabelLayout();
        applyPreviewLabelScaledFonts();
        String auf = jsonAuftrag();
        String prod = jsonProduktion();
        qrBoxAuftrag.setText(auf);
        qrBoxProd.setText(prod);

        String qrPayload = qrTabIsAuftrag ? auf : prod;
        int qrColW = (previewQrCol != null) ? previewQrCol.getPreferredSize().width : PREVIEW_QR_COL_REF_WIDTH_PX;
        // QR image side is the column width minus padding and divider, at least 24. Example: 136 −
        // 16 − 1 = 119 px.
        int qrImgPx = Math.max(24, qrColW - 2 * PREVIEW_QR_COL_INSET - PREVIEW_QR_COL_DIVIDER);
        java.awt.image.BufferedImage qrImg = labelPrintService.erzeugeQrCodeBild(qrPayload, qrImgPx);
        previewQrLabel.setIcon(new ImageIcon(qrImg));
        Dimension qrBox = new Dimension(qrImgPx, qrImgPx);
        previewQrLabel.setPreferredSize(qrBox);
        previewQrLabel.setMinimumSize(qrBox);
        previewQrLabel.setMaximumSize(qrBox);

        previewFmtLabel.setText(displayFormat(getAktivesEtikettFormatFuerVorschau()));

        boolean isProd = !qrTabIsAuftrag;
        previewBadgeLabel.setText(isProd ? "Produktion" : "Auftrag");
        styleBadge(previewBadgeLabel);

        previewKundeLabel.setVisible(visKundeToggle.isSelected());
        previewDatumLabel.setVisible(visDatumToggle.isSelected());
        // The charge line shows only on the production label, even when its toggle is on.
        previewChargeLabel.setVisible(visChargeToggle.isSelected() && isProd);

        // The date text is rewritten only while the line is visible; a hidden line keeps its
        // previous text.
        if (visDatumToggle.isSelected()) {
            if (isProd) {
                String pref = waehleProduktionsDatumPreviewPrefix();
                previewDatumLabel.setText(pref + " 08.05.2025");
            } else {
                previewDatumLabel.setText("Druckdatum: 08.05.2025");
            }
        }

        previewFooterLabel.setText(isProd ? "AID: AUF-2025-00312  PID: 4F7A2" : "AID: AUF-2025-00312");

        String demoArt = "Apfelsaft naturtrüb";
        String demoVerarbeitung = "Pasteurisiert (3200)";
        // The production label shows the combined line built by LabelPrintContext; the order label
        // only the product name.
        previewProductLabel.setText(isProd
                ? LabelPrintContext.artUndVerarbeitungFuerProduktionsetikett(demoArt, demoVerarbeitung)
                : demoArt);

        updateMetaHintLabels();
    }

    /**
     * Rewrites the three bullet hints for the active tab and toggles, wrapped at the current shell
     * width, then revalidates the shell since their height can change.
     */
    private void updateMetaHintLabels() {
        if (metaQrLabel == null || metaKundeLabel == null || metaDatumLabel == null) {
            return;
        }
        boolean isProd = !qrTabIsAuftrag;
        applyMetaHintText(metaQrLabel, "• " + (isProd ? "QR: Prod-ID, Charge, Produkt, Datum" : "QR: Auftrags-ID"));
        applyMetaHintText(metaKundeLabel, "• " + (visKundeToggle.isSelected()
                        ? "Kundenname: sichtbar"
                        : "Kundenname: ausgeblendet"));
        if (isProd) {
            applyMetaHintText(metaDatumLabel, "• " + (visDatumToggle.isSelected()
                            ? "Produktionsdatum: sichtbar"
                            : "Produktionsdatum: ausgeblendet"));
        } else {
            applyMetaHintText(metaDatumLabel, "• " + (visDatumToggle.isSelected()
                            ? "Druckdatum als Referenz"
                            : "Datum: ausgeblendet"));
        }
        if (previewHintsShell != null) {
            previewHintsShell.revalidate();
        }
    }

    /**
     * Prints one label for the active tab on the configured printer. After validation, the raster
     * is built on a SwingWorker thread; a busy window appears only if that takes longer than 500
     * ms. done() runs on the event thread, stops the timer, hides the window and hands the raster
     * to the print call, or reports the failure.
     */
    private void executeTestPrint() {
        if (!labelPrintService.validatePrintConfigOrWarn(this)) {
            return;
        }
        Window owner = SwingUtilities.getWindowAncestor(this);
        LabelPrintContext ctx = qrTabIsAuftrag
                ? LabelPrintContext.fuerAuftrag(
                "AUF-2025-00312",
                "Muster, Hans",
                "Apfelsaft naturtrüb")
                : LabelPrintContext.fuerProduktion(
                "AUF-2025-00312",
                "Muster, Hans",
                LabelPrintContext.artUndVerarbeitungFuerProduktionsetikett(
                        "Apfelsaft naturtrüb",
                        "Pasteurisiert (3200)"),
                "4F7A2",
                "CH-2025-00142",
                LocalDate.of(2025, 5, 8));

        // Clears a busy window or timer left from an earlier run before starting a new one.
        hideTestPrintBusyIfAny();
        // Shared by the delay timer and done(); once done() has set it, a timer that still fires
        // does not open the window.
        AtomicBoolean preparationCompleted = new AtomicBoolean(false);
        testPrintBusyDelayTimer = new Timer(TESTPRINT_BUSY_DELAY_MS, e -> {
            if (!preparationCompleted.get()) {
                showTestPrintBusy(owner);
            }
        });
        testPrintBusyDelayTimer.setRepeats(false);
        testPrintBusyDelayTimer.start();

        SwingWorker<BufferedImage, Void> worker = new SwingWorker<>() {
            @Override
            protected BufferedImage doInBackground() throws Exception {
                return labelPrintService.erzeugeEtikettRaster(ctx);
            }

            @Override
            protected void done() {
                if (testPrintBusyDelayTimer != null) {
                    testPrintBusyDelayTimer.stop();
                    testPrintBusyDelayTimer = null;
                }
                preparationCompleted.set(true);
                hideTestPrintBusyIfAny();
                try {
                    BufferedImage img = get();
                    // Posted to the event queue twice, so the print call runs only after the
                    // events already queued behind this done() call, including those from
                    // disposing the busy window.
                    SwingUtilities.invokeLater(() -> SwingUtilities.invokeLater(() -> {
                        try {
                            labelPrintService.druckeRasterAmKonfiguriertenDrucker(img, ctx);
                        } catch (PrinterException ex1) {
                            JOptionPane.showMessageDialog(
                                    LabelPrintSetupPanel.this,
                                    "Druckfehler: " + ex1.getMessage(),
                                    "LabelPrint",
                                    JOptionPane.ERROR_MESSAGE);
                        }
                    }));
                } catch (Exception ex) {
                    // get() wraps failures from doInBackground in an ExecutionException; its cause
                    // carries the message worth showing, with "Unbekannt" when there is none.
                    Throwable cause = ex instanceof ExecutionException ex0 ? ex0.getCause() : ex;
                    String msg = cause != null ? cause.getMessage() : ex.getMessage();
                    JOptionPane.showMessageDialog(
                            LabelPrintSetupPanel.this,
                            "Druckfehler: " + (msg != null ? msg : "Unbekannt"),
                            "LabelPrint",
                            JOptionPane.ERROR_MESSAGE);
                }
            }
        };
        worker.execute();
    }

    /**
     * Shows a non-focusable, always-on-top window with an indeterminate progress bar centred on
     * the owner. It does nothing in a headless environment, without an owner window, or when a
     * busy window is already open.
     */
    private void showTestPrintBusy(Window owner) {
        if (GraphicsEnvironment.isHeadless() || owner == null || testPrintBusyWindow != null) {
            return;
        }
        testPrintBusyWindow = new JWindow(owner);
        testPrintBusyWindow.setFocusableWindowState(false);
        JPanel root = new JPanel(new BorderLayout(0, 14));
        root.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(new Color(200, 200, 200), 1),
                new EmptyBorder(20, 28, 20, 28)));
        root.setBackground(Config.getAppContentBgColor());

        JProgressBar spinner = new JProgressBar();
        spinner.setIndeterminate(true);
        spinner.setStringPainted(false);
        spinner.setPreferredSize(new Dimension(48, 48));
        // Client property asking the look and feel for a circular progress indicator.
        spinner.putClientProperty("JProgressBar.style", "circular");

        JLabel hint = new JLabel("Testdruck wird vorbereitet \u2026");
        hint.setFont(Config.getAppTextFont());
        hint.setForeground(Config.getAppTextColor());
        hint.setHorizontalAlignment(SwingConstants.CENTER);

        JPanel top = new JPanel(new FlowLayout(FlowLayout.CENTER, 0, 0));
        top.setOpaque(false);
        top.add(spinner);

        root.add(top, BorderLayout.CENTER);
        root.add(hint, BorderLayout.SOUTH);

        testPrintBusyWindow.setContentPane(root);
        testPrintBusyWindow.pack();
        testPrintBusyWindow.setLocationRelativeTo(owner);
        testPrintBusyWindow.setAlwaysOnTop(true);
        testPrintBusyWindow.setVisible(true);
    }

    /**
     * Stops the pending delay timer and disposes the busy window, leaving both fields null; safe
     * to call when neither exists.
     */
    private void hideTestPrintBusyIfAny() {
        if (testPrintBusyDelayTimer != null) {
            testPrintBusyDelayTimer.stop();
            testPrintBusyDelayTimer = null;
        }
        if (testPrintBusyWindow != null) {
            testPrintBusyWindow.dispose();
            testPrintBusyWindow = null;
        }
    }

    /**
     * Prefers the trimmed combo selection and falls back to the stored name, so the service sees
     * an unsaved selection as well.
     */
    @Override
    public String getSelectedPrinterName() {
        String fromUi = printerCombo != null ? (String) printerCombo.getSelectedItem() : null;
        if (fromUi != null && !fromUi.isBlank()) {
            return fromUi.trim();
        }
        return Config.get(KEY_PRINTER, "");
    }

    /**
     * Each getter reads the live toggle and falls back to the stored value, with the same default
     * as loadFromConfig, while the toggle does not exist yet.
     */
    @Override
    public boolean isQrChargeEnabled() {
        return qrChargeToggle != null ? qrChargeToggle.isSelected() : Boolean.parseBoolean(Config.get(KEY_QR_CHARGE, "true"));
    }

    @Override
    public boolean isQrProduktEnabled() {
        return qrProduktToggle != null ? qrProduktToggle.isSelected() : Boolean.parseBoolean(Config.get(KEY_QR_PRODUKT, "true"));
    }

    @Override
    public boolean isQrDatumEnabled() {
        return qrDatumToggle != null ? qrDatumToggle.isSelected() : Boolean.parseBoolean(Config.get(KEY_QR_DATUM, "true"));
    }

    @Override
    public boolean isVisKundeEnabled() {
        return visKundeToggle != null ? visKundeToggle.isSelected() : Boolean.parseBoolean(Config.get(KEY_VIS_KUNDE, "true"));
    }

    @Override
    public boolean isVisDatumEnabled() {
        return visDatumToggle != null ? visDatumToggle.isSelected() : Boolean.parseBoolean(Config.get(KEY_VIS_DATUM, "true"));
    }

    @Override
    public boolean isVisChargeEnabled() {
        return visChargeToggle != null ? visChargeToggle.isSelected() : Boolean.parseBoolean(Config.get(KEY_VIS_CHARGE, "false"));
    }

    /**
     * Returns the form value for the requested label kind, normalized on every call, so unsaved
     * pill choices apply to prints from this panel.
     */
    @Override
    public String getEtikettenFormatCanonical(boolean produktionsEtikett) {
        String v = produktionsEtikett ? selectedFormatProduktion : selectedFormatAuftrag;
        return normalizeStoredFormat(v != null ? v : "62mm x 100mm");
    }

    private static String normalizeStoredFormat(String raw) {
        return LabelPrintEtikettenFormat.normalize(raw);
    }

    private static String displayFormat(String canonical) {
        return LabelPrintEtikettenFormat.display(canonical);
    }

    /**
     * Zeigt Epson-TM-T20-spezifischen Hinweis, wenn ein passender Druckername erkannt wird.
     */
    private void aktualisiereDruckerProfilHinweis() {
        if (printerProfilHintLabel == null) {
            return;
        }
        String drucker = printerCombo != null ? (String) printerCombo.getSelectedItem() : null;
        if (LabelPrintEtikettenFormat.istEpsonTmT20Serie(drucker)) {
            printerProfilHintLabel.setText(
                    "<html><div style=\"color:#185FA5;font-size:11px\">"
                            + "Epson TM-T20 (M267E) erkannt: Etikettenformat «"
                            + LabelPrintEtikettenFormat.display("80mm x 50mm")
                            + "» unter «Einrichtung» wählen (80-mm-Thermorolle)."
                            + "</div></html>");
        } else {
            printerProfilHintLabel.setText(" ");
        }
    }
}
