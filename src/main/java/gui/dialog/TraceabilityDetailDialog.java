/*
 * Builds a modal Swing dialog that shows the traceability details of one production and its lot
 * (Los): order data with attribute chips, customer, production data and the raw materials used.
 * The constructor first reads the lot's latest status and decides from it, the production's lock
 * flag and its delete status whether origin changes are blocked. Only then does it build the
 * layout, because the footer reads that result. Each data lookup catches its own errors and falls
 * back to placeholder text ("N/A", a dash or a muted hint), so a failed query still opens the
 * dialog. The footer's add, edit and delete buttons close the dialog and hand the lot ID to the
 * parent traceability panel, which does the actual work.
 */
package gui.dialog;

import core.AppBranding;
import core.Config;
import core.ProductConfigurationManager;

import dto.LosDTO;
import dto.LosStatusHistorieDTO;
import dto.ProduktionDTO;

import gui.component.ProduktAttributChip;
import gui.component.StatusPill;
import gui.panel.PanelRueckverfolgbarkeit;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;

import service.AuftragService;
import service.HerkunftService;
import service.LosService;
import service.ProduktionService;

import util.LogManager;
import util.UIUtils;

/**
 * Detail-Dialog der Traceability-Ansicht.
 * Produktions- und Kunden-/Los-Infos, Auftragsinformationen (Auftragsnr, Status, Chips) sowie Rohstoffe in einem
 * scrollbaren Dialog (mindestens 720 breit, 520–720 hoch).
 * Fußleiste: Buttons zum Bearbeiten der Herkunft und zur Status-Historie.
 */
public class TraceabilityDetailDialog extends JDialog {

    /**
     * Shared palette: blue for section icons, red for the delete button, light grey for section
     * headers and raw-material boxes, and two grey text tones for labels and secondary values.
     */
    private static final Color COLOR_PRIMARY = new Color(24, 95, 165);
    private static final Color COLOR_DANGER = new Color(163, 45, 45);
    private static final Color COLOR_SECTION_BG = new Color(245, 245, 247);
    private static final Color COLOR_BORDER = new Color(224, 224, 228);
    private static final Color COLOR_TEXT_SECONDARY = new Color(107, 107, 112);
    private static final Color COLOR_TEXT_TERTIARY = new Color(153, 153, 158);

    /** Höhengrenzen des Dialogs; der Inhalt scrollt, wenn er nicht hineinpasst. */
    private static final int DIALOG_MIN_HEIGHT = 520;
    /**
     * Also used by buildShell, which caps the shell's preferred height at 48 px below this value.
     */
    private static final int DIALOG_MAX_HEIGHT = 720;

    /**
     * Extra pixels added to the footer's preferred width. The shell takes its preferred width from
     * the footer, so this keeps the buttons from sitting flush against the border.
     */
    private static final int FOOTER_WIDTH_INSET = 8;

    private final int prodId;
    /**
     * Lot ID used for the raw-material query, the status lookup and every origin action of the
     * parent panel. A null or blank value is shown as a dash in the production section.
     */
    private final String chargeId;
    private final PanelRueckverfolgbarkeit parentPanel;
    private final ProduktionService produktionService;
    private final HerkunftService herkunftService;
    /**
     * Computed once in the constructor and never refreshed while the dialog is open. It disables
     * the origin buttons and is passed on to the status history dialog.
     */
    private final boolean traceabilityAenderungenGesperrt;
    /**
     * Reason shown as the tooltip on the disabled buttons; null when nothing is locked.
     */
    private final String traceabilityGesperrtTooltip;

    /**
     * Erstellt den Detail-Dialog und lädt Produktions- und Rohstoffdaten.
     *
     * @param parent        übergeordnetes Fenster
     * @param parentPanel   Traceability-Panel für die Herkunftsaktionen
     * @param prodId        Produktions-ID
     * @param chargeId      Los-ID aus den Herkunftsdaten
     */
    public TraceabilityDetailDialog(Frame parent, PanelRueckverfolgbarkeit parentPanel, int prodId, String chargeId) {
        // Modal, so the caller's setVisible(true) blocks until the dialog is disposed. The window
        // title is the branded production document title plus a fixed suffix.
        super(parent, AppBranding.productionDocumentTitle(prodId) + " — Rückverfolgbarkeit", true);
        this.prodId = prodId;
        this.chargeId = chargeId;
        this.parentPanel = parentPanel;
        this.produktionService = new ProduktionService();
        this.herkunftService = new HerkunftService();

        // These steps must come before buildShell: the two final fields are read by buildFooter,
        // and they get the lock result that is based on the lot status loaded here.
        String chargeStatusRaw = loadChargeStatusRaw();
        SperrInfo sperrInfo = ermittleTraceabilitySperre(chargeStatusRaw);
        this.traceabilityAenderungenGesperrt = sperrInfo.gesperrt;
        this.traceabilityGesperrtTooltip = sperrInfo.tooltip;

        setLayout(new BorderLayout());
        // Closing by the window frame releases the dialog just like the close button and the
        // origin buttons do.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        add(buildShell(), BorderLayout.CENTER);
        // Sizing needs the content in place, because pack() measures it. Fitting to the usable
        // screen with a 16 px margin runs next, and centring over the parent comes last so it uses
        // the final size.
        applyDialogSize();
        UIUtils.fitDialogToUsableScreen(this, 16);
        setLocationRelativeTo(parent);
    }

    /**
     * Sets the size from the packed preferred size: the width is at least 720 and the height is
     * clamped to 520–720. For example, a preferred 900×300 becomes 900×520, and 650×1000 becomes
     * 720×720. The minimum height is always 520 because the clamped height is never below that,
     * and the minimum width equals the chosen width, so the dialog cannot be resized narrower.
     */
    private void applyDialogSize() {
        pack();
        java.awt.Dimension pref = getPreferredSize();
        int width = Math.max(pref.width, 720);
        int height = Math.min(DIALOG_MAX_HEIGHT, Math.max(DIALOG_MIN_HEIGHT, pref.height));
        setMinimumSize(new java.awt.Dimension(width, Math.min(DIALOG_MIN_HEIGHT, height)));
        setSize(width, height);
    }

    /**
     * Puts the scrolling body in the centre and the footer at the bottom. It then overrides the
     * shell's preferred size, so the width follows the footer buttons and not the body.
     */
    private JPanel buildShell() {
        JPanel shell = new JPanel(new BorderLayout());
        shell.setBackground(Config.getAppContentBgColor());
        shell.setBorder(BorderFactory.createLineBorder(COLOR_BORDER, 1));

        JPanel footer = buildFooter();
        shell.add(buildScrollBody(), BorderLayout.CENTER);
        shell.add(footer, BorderLayout.SOUTH);

        // Width is the footer width plus the inset. Height is the content height, at least 400 and
        // at most 672 (720 − 48). For example, a 1200 px body gives 672 and scrolls; a 300 px body
        // is padded to 400.
        int footerW = footer.getPreferredSize().width + FOOTER_WIDTH_INSET;
        int contentH = Math.min(
                DIALOG_MAX_HEIGHT - 48,
                Math.max(shell.getPreferredSize().height, 400)
        );
        shell.setPreferredSize(new java.awt.Dimension(footerW, contentH));
        return shell;
    }

    /**
     * Header row with the fixed title on the left and the production-number pill on the right,
     * separated from the body by a 1 px bottom line.
     */
    private JPanel buildDialogHeader() {
        JPanel header = new JPanel(new BorderLayout());
        header.setBackground(Config.getAppContentBgColor());
        header.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createMatteBorder(0, 0, 1, 0, COLOR_BORDER),
                BorderFactory.createEmptyBorder(10, 16, 10, 16)));

        JLabel title = new JLabel("Rückverfolgbarkeit");
        title.setFont(Config.getAppFontH5());
        title.setForeground(Config.getAppTextColor());
        header.add(title, BorderLayout.WEST);
        header.add(StatusPill.forProduktionsNr(prodId), BorderLayout.EAST);
        return header;
    }

    /**
     * The header sits inside the scroll pane, so it scrolls away with the sections. There is no
     * horizontal scroll bar, so anything wider than the viewport is clipped; this is why long
     * customer text wraps at a fixed width.
     */
    private JScrollPane buildScrollBody() {
        JPanel outer = new JPanel(new BorderLayout());
        outer.setBackground(Config.getAppContentBgColor());
        outer.add(buildDialogHeader(), BorderLayout.NORTH);

        JPanel body = new JPanel();
        body.setLayout(new BoxLayout(body, BoxLayout.Y_AXIS));
        body.setBackground(Config.getAppContentBgColor());
        body.setBorder(BorderFactory.createEmptyBorder(10, 16, 10, 16));

        populateBodySections(body);
        outer.add(body, BorderLayout.CENTER);

        JScrollPane scroll = new JScrollPane(outer);
        scroll.setBorder(null);
        scroll.getViewport().setBackground(Config.getAppContentBgColor());
        scroll.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        // 16 px per arrow click or wheel step, instead of Swing's much smaller default for panels.
        scroll.getVerticalScrollBar().setUnitIncrement(16);
        return scroll;
    }

    /**
     * Füllt die scrollbare Detailfläche mit allen Abschnitten.
     */
    private void populateBodySections(JPanel body) {
        // Produktionsdatum aus Details laden
        String produktionsdatum = "N/A";
        // Stays null when the lookup throws or returns nothing; that null picks the reduced layout
        // below.
        Map<String, Object> data = null;
        try {
            data = produktionService.findeVollstaendigeDetails(prodId);
            if (data != null && data.get("Produktionsdatum") != null) {
                Object datumObj = data.get("Produktionsdatum");
                // Date values, including SQL date and timestamp subclasses, are shown as
                // day.month.four-digit year. Any other type is shown through its toString.
                if (datumObj instanceof java.util.Date date) {
                    produktionsdatum = new SimpleDateFormat("dd.MM.yyyy").format(date);
                } else {
                    produktionsdatum = datumObj.toString();
                }
            }
        } catch (Exception e) {
            LogManager.getInstance().logWarning("TraceabilityDetailDialog: Details laden: " + e.getMessage());
        }

        // With details, the order is order → customer → production. Without them, only the
        // production section (with the ID, lot ID and "N/A" date) and a hint block are shown.
        if (data != null) {
            body.add(buildAuftragSection(data));
            body.add(Box.createVerticalStrut(10));
            body.add(buildKundenSection(data));
            body.add(Box.createVerticalStrut(10));
            body.add(buildProduktionSection(produktionsdatum));
            body.add(Box.createVerticalStrut(10));
        } else {
            body.add(buildProduktionSection(produktionsdatum));
            body.add(Box.createVerticalStrut(10));
            body.add(buildHintSection("Keine Daten für " + AppBranding.productionDocumentTitle(prodId) + " gefunden"));
            body.add(Box.createVerticalStrut(10));
        }

        // Always appended last: it queries by lot ID, so it does not depend on whether the
        // production details loaded.
        body.add(buildRohstoffeSection());
    }

    /**
     * Produktionsinformationen: tabellarisch Produktions-ID, Los-ID, Datum links.
     */
    private JPanel buildProduktionSection(String produktionsdatum) {
        JPanel sectionBody = createFieldRow(
                createField("Produktions-ID", String.valueOf(prodId), true),
                createField("Los-ID", nullToDash(chargeId), true),
                createField("Datum", produktionsdatum, false)
        );
        return buildSection("Produktionsinformationen", "/rsc/Icon/svg/gears.svg", sectionBody);
    }

    /**
     * Kundeninformationen: tabellarisch KundenNr und vollständiger Kunde (umbrechend).
     */
    private JPanel buildKundenSection(Map<String, Object> data) {
        // A missing customer ID and the value "0" (whether number or text) are both shown as
        // "N/A". That placeholder is then passed to buildKundenAnzeige to choose its fallback
        // text.
        Object customerIdObj = data.get("CustomerID");
        String customerIdStr = (customerIdObj != null && !customerIdObj.toString().equals("0"))
            ? customerIdObj.toString() : "N/A";

        String kunde = buildKundenAnzeige(data, customerIdStr);

        JPanel sectionBody = createFieldRow(
                createField("KundenNr", customerIdStr, true),
                createField("Kunde", kunde, false, true)
        );
        return buildSection("Kundeninformationen", "/rsc/Icon/svg/user.svg", sectionBody);
    }

    /**
     * Baut den Anzeigetext für den Kunden inkl. Adresse und Ländercode.
     *
     * @param data          Produktionsdetails mit Kundenfeldern
     * @param customerIdStr extrahierte Kundennummer oder Platzhalter
     * @return formatierter Kundentext
     */
    private String buildKundenAnzeige(Map<String, Object> data, String customerIdStr) {
        // Each part is empty when the key is missing. The literal text "null" is also treated as
        // missing in the checks below, so a stringified SQL null never reaches the display.
        String kunde = data.get("Kunde") != null ? data.get("Kunde").toString() : "";
        String adresse = data.get("Adresse") != null ? data.get("Adresse").toString() : "";
        String plz = data.get("PLZ") != null ? data.get("PLZ").toString() : "";
        String ort = data.get("Ort") != null ? data.get("Ort").toString() : "";
        String land = data.get("Land") != null ? data.get("Land").toString() : "";

        StringBuilder kundenAdresseBuilder = new StringBuilder();
        if (!kunde.isEmpty() && !"null".equals(kunde)) {
            kundenAdresseBuilder.append(kunde);
        }
        if (!adresse.isEmpty() && !"null".equals(adresse)) {
            if (kundenAdresseBuilder.length() > 0) {
                kundenAdresseBuilder.append(", ");
            }
            kundenAdresseBuilder.append(adresse);
        }
        // && binds tighter than ||, so this block runs when either postal code or city is present.
        // Both are joined by one space, with a comma before them if anything came earlier.
        if (!plz.isEmpty() && !"null".equals(plz) || !ort.isEmpty() && !"null".equals(ort)) {
            if (kundenAdresseBuilder.length() > 0) {
                kundenAdresseBuilder.append(", ");
            }
            if (!plz.isEmpty() && !"null".equals(plz)) {
                kundenAdresseBuilder.append(plz);
            }
            if (!plz.isEmpty() && !"null".equals(plz) && !ort.isEmpty() && !"null".equals(ort)) {
                kundenAdresseBuilder.append(" ");
            }
            if (!ort.isEmpty() && !"null".equals(ort)) {
                kundenAdresseBuilder.append(ort);
            }
        }
        // Only the display country code from Config is appended, never the raw country value; a
        // null or blank code leaves the country out. It follows the city with a space, or the
        // street or name with a comma: parts A, B, P, O and code C give "A, B, P O C", while A and
        // C alone give "A, C".
        if (!land.isEmpty() && !"null".equals(land)) {
            String countryCode = Config.getDisplayCountryCode(land.trim());
            if (countryCode != null && !countryCode.trim().isEmpty()) {
                if (kundenAdresseBuilder.length() > 0) {
                    if (!plz.isEmpty() && !"null".equals(plz) || !ort.isEmpty() && !"null".equals(ort)) {
                        kundenAdresseBuilder.append(" ");
                    } else {
                        kundenAdresseBuilder.append(", ");
                    }
                }
                kundenAdresseBuilder.append(countryCode.trim());
            }
        }
        // No usable customer part but a real customer number yields a "details unavailable" text
        // with that number. With neither, the result is "N/A".
        if (kundenAdresseBuilder.length() == 0 && !customerIdStr.equals("N/A")) {
            return "Kunde " + customerIdStr + " (Details nicht verfügbar)";
        }
        return kundenAdresseBuilder.length() > 0 ? kundenAdresseBuilder.toString() : "N/A";
    }

    /**
     * Auftragsinformationen: Auftragsnr und Status in einer Zeile links ausgerichtet,
     * darunter Chips für Produktart, Filtration und Verarbeitung (links ausgerichtet).
     */
    private JPanel buildAuftragSection(Map<String, Object> data) {
        String auftragsNr = "N/A";
        String status = "N/A";

        // The shown order number is the main-order ID of the loaded order, not Auftrag_ID itself,
        // and only when it is greater than 0. A non-numeric Auftrag_ID throws
        // NumberFormatException, which the catch below logs, leaving both values at "N/A".
        Object auftragIdObj = data.get("Auftrag_ID");
        if (auftragIdObj != null) {
            try {
                int auftragId = Integer.parseInt(auftragIdObj.toString());
                AuftragService auftragService = new AuftragService();
                dto.AuftragDTO auftrag = auftragService.findById(auftragId);
                if (auftrag != null) {
                    Long hauptauftragId = auftrag.getHauptauftragId();
                    if (hauptauftragId != null && hauptauftragId > 0) {
                        auftragsNr = String.valueOf(hauptauftragId);
                    }
                    if (auftrag.getStatus() != null && !auftrag.getStatus().isBlank()) {
                        status = normalizeStatusDisplay(auftrag.getStatus());
                    }
                }
            } catch (Exception e) {
                LogManager.getInstance().logWarning("TraceabilityDetailDialog: Auftragsdaten: " + e.getMessage());
            }
        }

        // The local named verarbeitung holds the Filtration value and feeds the filtration chip.
        // The one named haltbarkeit holds the Verarbeitung value and feeds the processing chip.
        String produktart = data.get("Produktart") != null ? data.get("Produktart").toString() : "";
        String verarbeitung = data.get("Filtration") != null ? data.get("Filtration").toString() : "";
        String haltbarkeit = data.get("Verarbeitung") != null ? data.get("Verarbeitung").toString() : "";

        JPanel sectionBody = new JPanel();
        sectionBody.setLayout(new BoxLayout(sectionBody, BoxLayout.Y_AXIS));
        sectionBody.setOpaque(false);

        // Zeile 1: Auftragsnr (links) und Status (Mitte links)
        sectionBody.add(createFieldRow(
                createField("Auftragsnr.", auftragsNr, true),
                createField("Status", status, false)
        ));

        sectionBody.add(Box.createVerticalStrut(10));

        // Zeile 2: Attribut-Chips (links)
        JPanel chips = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 0));
        chips.setOpaque(false);
        chips.setAlignmentX(Component.LEFT_ALIGNMENT);
        ProductConfigurationManager pcm = ProductConfigurationManager.getInstance();
        // Icon maps are rebuilt from the product configuration each time this section is built.
        // Each chip's icon is resolved from the map for its own attribute kind.
        Map<String, String> artIcons = ProduktAttributChip.buildIconMap(pcm.getAlleRohstoffeMitID());
        Map<String, String> filtrationIcons = ProduktAttributChip.buildIconMap(pcm.getAlleFiltrationenMitID());
        Map<String, String> verarbeitungIcons = ProduktAttributChip.buildIconMap(pcm.getAlleVerarbeitungenMitID());
        // A chip is added only when its factory returns one; the row can therefore be empty.
        addAttributChipIfPresent(chips, ProduktAttributChip.forProduktart(produktart,
                ProduktAttributChip.resolveProduktartIcon(artIcons, produktart)));
        addAttributChipIfPresent(chips, ProduktAttributChip.forFiltration(verarbeitung,
                ProduktAttributChip.resolveFiltrationIcon(filtrationIcons, verarbeitung)));
        addAttributChipIfPresent(chips, ProduktAttributChip.forVerarbeitung(haltbarkeit,
                ProduktAttributChip.resolveVerarbeitungIcon(verarbeitungIcons, haltbarkeit)));
        sectionBody.add(chips);

        return buildSection("Auftragsinformationen", "/rsc/Icon/svg/document.svg", sectionBody);
    }

    /**
     * Verwendete Rohstoffe: zeilenweise, eine Zeile je Herkunft in eigener Rahmenbox.
     */
    private JPanel buildRohstoffeSection() {
        JPanel sectionBody = new JPanel();
        sectionBody.setLayout(new BoxLayout(sectionBody, BoxLayout.Y_AXIS));
        sectionBody.setOpaque(false);
        sectionBody.setAlignmentX(Component.LEFT_ALIGNMENT);

        try {
            // One bordered row per result, with a 6 px gap between rows and none before the first.
            // Any exception, including a null list failing on isEmpty, replaces all rows with a
            // single muted message.
            List<Map<String, Object>> rohstoffe = herkunftService.findeRohstoffeFuerCharge(chargeId);
            if (rohstoffe.isEmpty()) {
                sectionBody.add(createMutedLabel("Keine Rohstoffe gefunden"));
            } else {
                for (int i = 0; i < rohstoffe.size(); i++) {
                    if (i > 0) {
                        sectionBody.add(Box.createVerticalStrut(6));
                    }
                    JPanel row = buildRohstoffRow(rohstoffe.get(i));
                    sectionBody.add(row);
                }
            }
        } catch (Exception e) {
            sectionBody.add(createMutedLabel("Rohstoffe konnten nicht geladen werden"));
        }

        return buildSection("Verwendete Rohstoffe", "/rsc/Icon/svg/box-route.svg", sectionBody);
    }

    /**
     * Einzelne Rohstoffzeile: Name, Herkunft, Ort sowie Menge in kg.
     *
     * @param rohstoff Map mit Lieferant, Herkunftsart, Ort, Menge_kg
     * @return Panel mit Icon, Texten und Mengenlabel
     */
    private JPanel buildRohstoffRow(Map<String, Object> rohstoff) {
        // Numbers use German formatting with one decimal and no grouping, e.g. 1250.0 → "1250,0
        // kg". Other values are trimmed and get " kg" appended (" 15 " → "15 kg"). A missing value
        // shows "N/A" with no unit.
        Object mengeObj = rohstoff.get("Menge_kg");
        String menge;
        if (mengeObj instanceof Number number) {
            menge = String.format(Locale.GERMANY, "%.1f kg", number.doubleValue());
        } else if (mengeObj != null) {
            menge = mengeObj.toString().trim() + " kg";
        } else {
            menge = "N/A";
        }
        String lieferant = rohstoff.get("Lieferant") != null ? rohstoff.get("Lieferant").toString() : "N/A";
        String herkunftsart = rohstoff.get("Herkunftsart") != null ? rohstoff.get("Herkunftsart").toString() : "N/A";
        String ort = rohstoff.get("Ort") != null ? rohstoff.get("Ort").toString() : "N/A";

        JPanel row = new JPanel(new BorderLayout(10, 0));
        row.setBackground(COLOR_SECTION_BG);
        row.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(COLOR_BORDER, 1),
                BorderFactory.createEmptyBorder(8, 10, 8, 10)));
        row.setAlignmentX(Component.LEFT_ALIGNMENT);
        // Caps the row height at 64 so the vertical BoxLayout does not stretch rows into spare
        // space. The unbounded width lets each row fill the section.
        row.setMaximumSize(new java.awt.Dimension(Integer.MAX_VALUE, 64));

        // Every row shows the same crate icon, 15 px and tinted in the primary blue.
        ImageIcon icon = util.SvgLoader.loadSvgIconTinted(
                "/rsc/Icon/svg/container/apple-crate.svg",
                15,
                COLOR_PRIMARY);
        JLabel iconLabel = new JLabel(icon);

        JPanel text = new JPanel();
        text.setLayout(new BoxLayout(text, BoxLayout.Y_AXIS));
        text.setOpaque(false);

        JLabel name = new JLabel(lieferant);
        name.setFont(Config.getAppTextFont().deriveFont(java.awt.Font.BOLD));
        name.setAlignmentX(Component.LEFT_ALIGNMENT);

        JLabel meta = new JLabel(herkunftsart + " · " + ort);
        meta.setFont(Config.getAppTextFont());
        meta.setForeground(COLOR_TEXT_TERTIARY);
        meta.setAlignmentX(Component.LEFT_ALIGNMENT);

        text.add(name);
        text.add(meta);

        JPanel left = new JPanel(new BorderLayout(10, 0));
        left.setOpaque(false);
        left.add(iconLabel, BorderLayout.WEST);
        left.add(text, BorderLayout.CENTER);

        row.add(left, BorderLayout.CENTER);

        // The quantity is pinned to the east edge, so it stays right-aligned however long the
        // supplier name is.
        JLabel kg = new JLabel(menge);
        kg.setFont(Config.getAppTextFont().deriveFont(java.awt.Font.BOLD));
        kg.setBorder(BorderFactory.createEmptyBorder(0, 8, 0, 0));
        row.add(kg, BorderLayout.EAST);

        return row;
    }

    /**
     * Hinweis-Block, wenn keine Produktionsdaten geladen werden konnten.
     *
     * @param text Hinweistext für den Benutzer.
     */
    private JPanel buildHintSection(String text) {
        JPanel sectionBody = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        sectionBody.setOpaque(false);
        sectionBody.add(createMutedLabel(text));
        return buildSection("Hinweis", "/rsc/Icon/svg/info.svg", sectionBody);
    }

    /**
     * Abschnitt mit blauem Icon, Header-Leiste und eingerücktem Inhalt.
     *
     * @param title       Abschnittstitel
     * @param iconPath    SVG-Ressourcenpfad des Abschnittssymbols
     * @param bodyContent Inhalt unter der Header-Leiste
     * @return zusammengebautes Abschnitts-Panel
     */
    private JPanel buildSection(String title, String iconPath, JPanel bodyContent) {
        // Common frame for every section: a grey header strip with an optional icon and the title
        // in capitals, above a padded content area.
        JPanel section = new JPanel(new BorderLayout());
        section.setBackground(Config.getAppContentBgColor());
        section.setBorder(BorderFactory.createLineBorder(COLOR_BORDER, 1));
        section.setAlignmentX(Component.LEFT_ALIGNMENT);

        JPanel head = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 0));
        head.setBackground(COLOR_SECTION_BG);
        head.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createMatteBorder(0, 0, 1, 0, COLOR_BORDER),
                BorderFactory.createEmptyBorder(6, 12, 6, 12)));

        // The icon label is skipped when the loader returns null, so a missing resource only drops
        // the icon.
        ImageIcon icon = util.SvgLoader.loadSvgIconTinted(iconPath, 12, COLOR_PRIMARY);
        if (icon != null) {
            head.add(new JLabel(icon));
        }
        JLabel label = new JLabel(title.toUpperCase());
        label.setFont(Config.getAppTextFont().deriveFont(java.awt.Font.BOLD));
        label.setForeground(COLOR_TEXT_SECONDARY);
        head.add(label);

        JPanel body = new JPanel(new BorderLayout());
        body.setBackground(Config.getAppContentBgColor());
        body.setBorder(BorderFactory.createEmptyBorder(10, 12, 10, 12));
        bodyContent.setAlignmentX(Component.LEFT_ALIGNMENT);
        body.add(bodyContent, BorderLayout.CENTER);

        section.add(head, BorderLayout.NORTH);
        section.add(body, BorderLayout.CENTER);

        // Read after all children are added, so the preferred height matches the content. Pinning
        // the maximum height to it (at least 1) stops the body's vertical BoxLayout from
        // stretching sections; the width stays unbounded.
        java.awt.Dimension pref = section.getPreferredSize();
        section.setMaximumSize(new java.awt.Dimension(Integer.MAX_VALUE, Math.max(pref.height, 1)));
        return section;
    }

    /**
     * Mehrere Feld-Panels in einer horizontalen Zeile nebeneinander.
     *
     * @param fields Felder von links nach rechts
     * @return FlowLayout-Panel mit 24 px Abstand
     */
    private JPanel createFieldRow(JComponent... fields) {
        return createFieldRow(24, fields);
    }

    /** Wie {@link #createFieldRow(JComponent...)} mit benutzerdefiniertem Abstand zwischen Feldern. */
    private JPanel createFieldRow(int hgap, JComponent... fields) {
        // FlowLayout also puts hgap before the first component, so the fields in a row start
        // indented by that gap.
        JPanel row = new JPanel(new FlowLayout(FlowLayout.LEFT, hgap, 0));
        row.setOpaque(false);
        row.setAlignmentX(Component.LEFT_ALIGNMENT);
        for (JComponent field : fields) {
            row.add(field);
        }
        return row;
    }

    /**
     * Einzelnes Label-/Wert-Paar (z. B. Datum, IDs).
     *
     * @param key  Label; wird in Großbuchstaben angezeigt
     * @param value Feldwert
     * @param mono {@code true} für normale Schrift in Sekundärfarbe (IDs), sonst fett
     * @return anzeigebereiter Feld-Panel
     */
    private JPanel createField(String key, String value, boolean mono) {
        return createField(key, value, mono, false);
    }

    /**
     * The key is always a small uppercase label in the tertiary grey. The value is either a
     * single-line label or, when wrapValue is set, an HTML label that wraps. In both, mono picks
     * plain text in the secondary colour over bold text in the main text colour.
     */
    private JPanel createField(String key, String value, boolean mono, boolean wrapValue) {
        JPanel field = new JPanel();
        field.setLayout(new BoxLayout(field, BoxLayout.Y_AXIS));
        field.setOpaque(false);

        JLabel keyLabel = new JLabel(key.toUpperCase());
        keyLabel.setFont(Config.getAppTextFont());
        keyLabel.setForeground(COLOR_TEXT_TERTIARY);
        keyLabel.setAlignmentX(Component.LEFT_ALIGNMENT);

        JLabel valLabel = wrapValue
                ? createWrappingValueLabel(value, mono ? COLOR_TEXT_SECONDARY : Config.getAppTextColor(), mono)
                : createSingleLineValueLabel(value, mono);

        field.add(keyLabel);
        field.add(Box.createVerticalStrut(2));
        field.add(valLabel);
        return field;
    }

    private JLabel createSingleLineValueLabel(String value, boolean mono) {
        // Null or blank values become a dash, so an empty field still shows something under its
        // key.
        JLabel valLabel = new JLabel(nullToDash(value));
        valLabel.setFont(mono ? Config.getAppTextFont() : Config.getAppTextFont().deriveFont(java.awt.Font.BOLD));
        valLabel.setForeground(mono ? COLOR_TEXT_SECONDARY : Config.getAppTextColor());
        valLabel.setAlignmentX(Component.LEFT_ALIGNMENT);
        return valLabel;
    }

    /**
     * The fixed body width in the HTML makes Swing's HTML renderer wrap the text at 420 px.
     * Without it, a long customer line would widen the row and be clipped, because horizontal
     * scrolling is off.
     */
    private JLabel createWrappingValueLabel(String value, Color foreground, boolean mono) {
        final int wrapWidth = 420;
        JLabel valLabel = new JLabel("<html><body style='width:" + wrapWidth + "px'>"
                + htmlEscape(nullToDash(value)) + "</body></html>");
        valLabel.setFont(mono ? Config.getAppTextFont() : Config.getAppTextFont().deriveFont(java.awt.Font.BOLD));
        valLabel.setForeground(foreground);
        valLabel.setAlignmentX(Component.LEFT_ALIGNMENT);
        return valLabel;
    }

    /**
     * Returns an empty string for null. Quotes are not replaced, because the text is only placed
     * inside element content.
     */
    private static String htmlEscape(String text) {
        if (text == null) {
            return "";
        }
        // "&" must be replaced first. Otherwise the "&" inside the "&lt;" and "&gt;" produced
        // later would be escaped again, giving "&amp;lt;".
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static void addAttributChipIfPresent(JPanel row, ProduktAttributChip chip) {
        if (chip != null) {
            row.add(chip);
        }
    }

    /**
     * Fußleiste mit Aktionen für Herkunft und Status-Historie sowie dem Schließen-Button.
     */
    private JPanel buildFooter() {
        // Origin actions on the left, the close button on the right. The footer's preferred width
        // also sets the shell width in buildShell.
        JPanel footer = new JPanel(new BorderLayout(12, 0));
        UIUtils.applyStandardAdminDialogFooterStyle(footer);

        JPanel actions = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 0));
        actions.setOpaque(false);
        JButton addHerkunftButton = UIUtils.createAddButton("Herkunft hinzufügen", 0);
        // Each origin action first disposes this dialog and then calls the parent panel with the
        // lot ID, so whatever the panel opens is no longer behind this modal dialog.
        addHerkunftButton.addActionListener(e -> {
            dispose();
            parentPanel.addHerkunftForCharge(chargeId);
        });

        JButton editHerkunftButton = UIUtils.createStandardAdminButton("Herkunft bearbeiten", 0);
        editHerkunftButton.addActionListener(e -> {
            dispose();
            parentPanel.editHerkunftForCharge(chargeId);
        });

        JButton deleteHerkunftButton = UIUtils.createStandardAdminButton("Herkunft löschen", 0);
        deleteHerkunftButton.setForeground(COLOR_DANGER);
        deleteHerkunftButton.addActionListener(e -> {
            dispose();
            parentPanel.deleteHerkunftForCharge(chargeId);
        });

        JButton statusHistorieButton = UIUtils.createStandardAdminButton("Status-Historie", 0);
        statusHistorieButton.setToolTipText("Zeigt die Status-Historie von " + AppBranding.productionDocumentTitle(prodId));
        // Unlike the origin actions, this keeps the dialog open and opens the history dialog with
        // this one as owner. It passes the lock flag so the history can apply the same
        // restriction.
        statusHistorieButton.addActionListener(e -> showStatusHistorieForProduktion());

        // Only the three origin buttons are locked, each with the reason as tooltip. Status
        // history and close stay usable.
        if (traceabilityAenderungenGesperrt) {
            addHerkunftButton.setEnabled(false);
            editHerkunftButton.setEnabled(false);
            deleteHerkunftButton.setEnabled(false);
            addHerkunftButton.setToolTipText(traceabilityGesperrtTooltip);
            editHerkunftButton.setToolTipText(traceabilityGesperrtTooltip);
            deleteHerkunftButton.setToolTipText(traceabilityGesperrtTooltip);
        }

        actions.add(addHerkunftButton);
        actions.add(editHerkunftButton);
        actions.add(deleteHerkunftButton);
        actions.add(statusHistorieButton);
        JPanel closeWrap = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));
        closeWrap.setOpaque(false);
        JButton closeButton = UIUtils.createCloseButton("Schliessen", 0);
        closeButton.addActionListener(e -> dispose());
        closeWrap.add(closeButton);

        footer.add(actions, BorderLayout.CENTER);
        footer.add(closeWrap, BorderLayout.EAST);
        return footer;
    }

    private static JLabel createMutedLabel(String text) {
        JLabel label = new JLabel(text);
        label.setFont(Config.getAppTextFont().deriveFont(java.awt.Font.ITALIC));
        label.setForeground(COLOR_TEXT_TERTIARY);
        return label;
    }

    private static String nullToDash(String value) {
        // Blank means empty or whitespace only; both become an em dash.
        return (value == null || value.isBlank()) ? "—" : value;
    }

    /** Letzter bekannter Chargenstatus für Sperrlogik und Anzeige. */
    private String loadChargeStatusRaw() {
        // "Aktiv" is the result when no history entry or lot record gives a non-blank status, and
        // also when the lookup throws.
        String chargeStatusRaw = "Aktiv";
        try {
            LosService chargeService = new LosService();
            List<LosStatusHistorieDTO> statusHistorie = chargeService.findStatusHistorieByCharge(chargeId);
            if (!statusHistorie.isEmpty()) {
                // Element 0 is treated as the newest entry. If that entry's status is blank, the
                // result stays "Aktiv" and the lot record is not consulted; the lot record is read
                // only when the history is empty.
                LosStatusHistorieDTO neuesterEintrag = statusHistorie.get(0);
                if (neuesterEintrag.getStatus() != null && !neuesterEintrag.getStatus().trim().isEmpty()) {
                    chargeStatusRaw = neuesterEintrag.getStatus().trim();
                }
            } else {
                LosDTO charge = chargeService.findById(chargeId);
                if (charge != null && charge.getStatus() != null && !charge.getStatus().trim().isEmpty()) {
                    chargeStatusRaw = charge.getStatus().trim();
                }
            }
        } catch (Exception e) {
            LogManager.getInstance().logWarning("TraceabilityDetailDialog: Charge-Status: " + e.getMessage());
        }
        return chargeStatusRaw;
    }

    private void showStatusHistorieForProduktion() {
        StatusHistorieDialog.show(this, prodId, traceabilityAenderungenGesperrt);
    }

    /**
     * Immutable pair of the lock decision and its tooltip text. The tooltip is null when nothing
     * is locked.
     */
    private static final class SperrInfo {
        final boolean gesperrt;
        final String tooltip;

        SperrInfo(boolean gesperrt, String tooltip) {
            this.gesperrt = gesperrt;
            this.tooltip = tooltip;
        }
    }

    /**
     * Änderungen an der Herkunft sind gesperrt bei abgeschlossener Produktion, Produktions-DeleteStatus
     * (deleted/archived) oder Charge-Status gelöscht/archiviert.
     */
    private SperrInfo ermittleTraceabilitySperre(String chargeStatusRaw) {
        // Checks run in a fixed order and the first match wins, so a finished production shows its
        // own reason even if it is also archived. An SQLException in one check is logged and
        // counts as "not locked", and the next check still runs. Only SQLException is caught in
        // these two blocks.
        try {
            if (produktionService.istBearbeitungGesperrtFuerProduktion(prodId)) {
                return new SperrInfo(true, "Produktion ist abgeschlossen – vor Änderungen geschützt");
            }
        } catch (SQLException e) {
            LogManager.getInstance().logWarning("Freigabe-Status: " + e.getMessage());
        }
        try {
            ProduktionDTO produktion = produktionService.findById(prodId);
            if (produktion != null && istProduktionDeleteStatusReadOnly(produktion.getDeleteStatus())) {
                String ds = produktion.getDeleteStatus().trim();
                // Only "deleted" and "archived" reach this point, so anything other than "deleted"
                // gets the archived wording.
                String label = "deleted".equalsIgnoreCase(ds) ? "gelöscht" : "archiviert";
                return new SperrInfo(true, "Produktion ist " + label + " – keine Änderungen möglich");
            }
        } catch (SQLException e) {
            LogManager.getInstance().logWarning("DeleteStatus: " + e.getMessage());
        }
        if (istChargeStatusReadOnly(chargeStatusRaw)) {
            // The tooltip shows the status with the transliterated umlauts restored, the same way
            // the status field is displayed.
            return new SperrInfo(true,
                "Los-Status „" + normalizeStatusDisplay(chargeStatusRaw) + "“ – keine Änderungen möglich");
        }
        return new SperrInfo(false, null);
    }

    /**
     * Null is not read-only. Otherwise the trimmed value is compared without regard to case, so "
     * Archived " matches.
     */
    private static boolean istProduktionDeleteStatusReadOnly(String deleteStatus) {
        if (deleteStatus == null) {
            return false;
        }
        String s = deleteStatus.trim();
        return "deleted".equalsIgnoreCase(s) || "archived".equalsIgnoreCase(s);
    }

    private static boolean istChargeStatusReadOnly(String chargeStatus) {
        if (chargeStatus == null) {
            return false;
        }
        String s = chargeStatus.trim();
        // Compared after trimming and without regard to case, so "gelöscht" matches. A spelling
        // with "oe" in place of "ö" does not.
        return "Gelöscht".equalsIgnoreCase(s) || "Archiviert".equalsIgnoreCase(s);
    }

    private String normalizeStatusDisplay(String value) {
        // Restores "ü" only in the listed "rueck"/"zurueck" forms, e.g. "Rueckgabe" → "Rückgabe";
        // any other "ue" is left as it is. Null and empty values are returned unchanged.
        if (value == null || value.isEmpty()) return value;
        return value
            .replace("Zurueck", "Zurück")
            .replace("zurueck", "zurück")
            .replace("Rueck", "Rück")
            .replace("rueck", "rück");
    }
}
