/*
 * Shows a preview of a sample invoice built from the current ERP-transfer settings and can save
 * that sample as XML. The settings host builds the panel through createContent and then triggers
 * loadFromConfig, which leads to refreshPreview. That method runs the injected applyAllSettings
 * callback, asks ErpTransferExportService for the sample invoice and its warnings, and hands the
 * invoice to rebuildInvoiceCard. rebuildInvoiceCard reloads ErpTransferConfig, recomputes line,
 * tax and gross amounts, and swaps a freshly built card into invoiceHost. The save action follows
 * the same callback-then-build path, writes the file and then refreshes the preview.
 */
package gui.panel.erptansfer;

import core.Config;
import core.ErpTransferConfig;

import gui.DesignTokens;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.io.File;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.file.Path;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Locale;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import service.ErpTransferExportService;
import service.ErpTransferExportService.InvoiceExportModel;
import service.ErpTransferExportService.LineExportModel;

import util.LogManager;
import util.UIUtils;

/**
 * Vorschau der Beispielrechnung mit aktuellen ERP-Transfer-Einstellungen.
 * AgroOffice-Import ist für Test-XML nicht suffizient.
 */
public class ErpTransferTestXmlSection implements ErpTransferSettingsSection {

    /**
     * Shared by the preview and the save action to log failures before they are shown to the user.
     */
    private static final LogManager logger = LogManager.getInstance();
    /**
     * Fixed day.month.year pattern for invoice and service dates, for example 05.03.2024.
     */
    private static final DateTimeFormatter DATE_DE = DateTimeFormatter.ofPattern("dd.MM.yyyy");

    private static final Color PAGE_BG = new Color(244, 245, 247);
    private static final Color CARD_BG = Color.WHITE;
    private static final Color MUTED_LINE = new Color(238, 239, 242);
    private static final Color TOTAL_BG = new Color(248, 249, 251);
    /**
     * Upper width of the invoice card, so a wide tab does not stretch the card across the whole
     * page.
     */
    private static final int CARD_MAX_WIDTH = 640;

    /**
     * Stays null until createContent runs, and refreshPreview returns early in that state, so a
     * load before the UI exists is a no-op.
     */
    private JPanel invoiceHost;
    private JLabel lblStatus;
    /**
     * Injected by the settings host and run before every preview or save so that values typed in
     * other tabs are in place first; while it is null those steps simply skip it.
     */
    private Runnable applyAllSettings;

    public void setApplyAllSettings(Runnable applyAllSettings) {
        this.applyAllSettings = applyAllSettings;
    }

    @Override
    public String getTitle() {
        return "Test-XML";
    }

    @Override
    public String getDescription() {
        return "Vorschau der Beispielrechnung mit Ihren aktuellen Einstellungen — zum Prüfen, weil AgroOffice keinen Test-Import erlaubt.";
    }

    @Override
    public int getOrder() {
        return 90;
    }

    @Override
    public Column getColumn() {
        return Column.LEFT;
    }

    @Override
    public boolean fillsAvailableSpace() {
        return true;
    }

    @Override
    public JComponent createContent() {
        JPanel root = new JPanel(new BorderLayout(0, 12));
        root.setOpaque(false);
        // The preferred and minimum sizes keep the card and its toolbar usable when this section
        // fills the available space of its column.
        root.setPreferredSize(new Dimension(720, 520));
        root.setMinimumSize(new Dimension(480, 360));

        JPanel toolbar = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 0));
        toolbar.setOpaque(false);
        JButton btnRefresh = UIUtils.createStandardAdminButton("Aktualisieren", 140);
        UIUtils.applyRefreshIcon(btnRefresh);
        btnRefresh.setToolTipText("Einstellungen der anderen Tabs anwenden und Vorschau neu berechnen.");
        btnRefresh.addActionListener(e -> refreshPreview());
        JButton btnSave = UIUtils.createExportButton("XML speichern…", 160);
        btnSave.addActionListener(e -> speichereXml());
        toolbar.add(btnRefresh);
        toolbar.add(btnSave);

        // A single space rather than an empty string keeps the label's line height reserved before
        // the first status is shown.
        lblStatus = new JLabel(" ");
        lblStatus.setFont(Config.getAppTextFont());
        lblStatus.setBorder(BorderFactory.createEmptyBorder(2, 2, 0, 2));
        JPanel north = new JPanel(new BorderLayout(0, 8));
        north.setOpaque(false);
        north.add(toolbar, BorderLayout.NORTH);
        north.add(lblStatus, BorderLayout.SOUTH);
        root.add(north, BorderLayout.NORTH);

        invoiceHost = new JPanel();
        invoiceHost.setLayout(new BoxLayout(invoiceHost, BoxLayout.Y_AXIS));
        invoiceHost.setOpaque(true);
        invoiceHost.setBackground(PAGE_BG);
        invoiceHost.setBorder(BorderFactory.createEmptyBorder(16, 16, 24, 16));

        JScrollPane scroll = new JScrollPane(invoiceHost);
        scroll.setBorder(BorderFactory.createLineBorder(DesignTokens.COLOR_BORDER));
        scroll.getVerticalScrollBar().setUnitIncrement(16);
        scroll.getViewport().setBackground(PAGE_BG);
        // Horizontal scrolling is turned off, so the width has to come from the layout; the card
        // is capped at CARD_MAX_WIDTH for this reason.
        scroll.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        root.add(scroll, BorderLayout.CENTER);

        return root;
    }

    @Override
    public void applyToConfig() {
        // Reiner Vorschau-Tab — Werte aus den anderen Tabs werden mit „Aktualisieren" neu geladen.
    }

    @Override
    public void loadFromConfig() {
        refreshPreview();
    }

    /**
     * Rebuilds the status line and the card in one pass, and any exception along the way replaces
     * the card with a placeholder and puts the message into the status label.
     */
    private void refreshPreview() {
        if (invoiceHost == null) {
            return;
        }
        try {
            // Runs before the sample is created, so both the invoice and the warnings are computed
            // after the other tabs' inputs have been applied.
            if (applyAllSettings != null) {
                applyAllSettings.run();
            }
            InvoiceExportModel inv = ErpTransferExportService.createSampleTestInvoice();
            List<String> warnings = ErpTransferExportService.evaluateTestXmlWarnings();
            if (warnings.isEmpty()) {
                lblStatus.setText("Bereit — Einstellungen wirken vollständig.");
                lblStatus.setForeground(new Color(46, 125, 50));
            } else {
                // The HTML body with a fixed width makes long warning lists wrap inside the label;
                // the joined warnings are escaped so their text cannot be read as markup.
                lblStatus.setText("<html><body style='width:620px;color:#9A6700'>Bitte prüfen: "
                        + escapeHtml(String.join(" · ", warnings)) + "</body></html>");
                lblStatus.setForeground(new Color(154, 103, 0));
            }
            rebuildInvoiceCard(inv);
        } catch (Exception ex) {
            logger.logError("Test-XML-Vorschau fehlgeschlagen", ex);
            lblStatus.setText("Vorschau fehlgeschlagen: " + ex.getMessage());
            lblStatus.setForeground(DesignTokens.COLOR_ERROR);
            // Clearing the host removes any card left over from an earlier successful refresh, so
            // a failure never shows stale amounts.
            invoiceHost.removeAll();
            invoiceHost.add(mutedLabel("Keine Vorschau verfügbar."));
            invoiceHost.revalidate();
            invoiceHost.repaint();
        }
    }

    /**
     * Reads the payment settings straight from a freshly reloaded ErpTransferConfig, not from the
     * invoice model, so the card reflects the stored configuration. It then builds the header, the
     * address and payment blocks, the numbered line rows and the totals, and only replaces the
     * host's content at the end.
     */
    private void rebuildInvoiceCard(InvoiceExportModel inv) {
        ErpTransferConfig.load();
        boolean ohneMwst = ErpTransferConfig.isOhneMwst();
        ErpTransferConfig.MwstCode defaultMwst = ErpTransferConfig.getEffectiveDefaultMwstCode();
        // Each key has a fallback, so a missing setting shows as ZV-ID 1, Art 7, Konto 1021 and
        // Frist 30 instead of an empty field.
        String zvId = ErpTransferConfig.get("erptansfer.zv.id", "1");
        String zahlungsArt = ErpTransferConfig.get("erptansfer.zahlungsart", "7");
        String aktivkonto = ErpTransferConfig.get("erptansfer.aktivkonto", "1021");
        // Spaces are stripped before the blank check, so the IBAN is stored compact and regrouped
        // later only for display.
        String iban = ErpTransferConfig.get("erptansfer.qr.iban", "").replace(" ", "");
        String bankcode = blank(ErpTransferConfig.get("erptansfer.qr.bankcode", ""), "000000");
        String frist = ErpTransferConfig.get("erptansfer.zahlungsfrist", "30");

        // Both sums accumulate already rounded per-line values, so gross is the sum of rounded
        // line amounts rather than a rate applied to the net total.
        BigDecimal netto = BigDecimal.ZERO;
        BigDecimal steuer = BigDecimal.ZERO;

        JPanel card = new JPanel();
        card.setLayout(new BoxLayout(card, BoxLayout.Y_AXIS));
        card.setOpaque(true);
        card.setBackground(CARD_BG);
        card.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(DesignTokens.COLOR_BORDER_STRONG),
                BorderFactory.createEmptyBorder(22, 24, 22, 24)));
        card.setAlignmentX(Component.CENTER_ALIGNMENT);
        card.setMaximumSize(new Dimension(CARD_MAX_WIDTH, Integer.MAX_VALUE));

        JPanel head = new JPanel(new BorderLayout());
        head.setOpaque(false);
        head.setAlignmentX(Component.LEFT_ALIGNMENT);
        JLabel title = new JLabel("Beispielrechnung");
        title.setFont(Config.getAppFont().deriveFont(Font.BOLD, 20f));
        title.setForeground(DesignTokens.TEXT_PRIMARY);
        JLabel sub = new JLabel("Vorschau · nicht importierbar in AgroOffice");
        sub.setFont(Config.getAppTextFont());
        sub.setForeground(DesignTokens.TEXT_SECONDARY);
        JPanel titleCol = new JPanel();
        titleCol.setLayout(new BoxLayout(titleCol, BoxLayout.Y_AXIS));
        titleCol.setOpaque(false);
        titleCol.add(title);
        titleCol.add(Box.createVerticalStrut(4));
        titleCol.add(sub);
        head.add(titleCol, BorderLayout.WEST);

        JPanel meta = new JPanel();
        meta.setLayout(new BoxLayout(meta, BoxLayout.Y_AXIS));
        meta.setOpaque(false);
        JLabel rg = new JLabel("RgNr " + nullSafe(inv.rgNr));
        rg.setFont(Config.getAppTextFont().deriveFont(Font.BOLD));
        rg.setForeground(DesignTokens.TEXT_PRIMARY);
        rg.setAlignmentX(Component.RIGHT_ALIGNMENT);
        JLabel dat = new JLabel(inv.rgDatum != null ? DATE_DE.format(inv.rgDatum) : "—");
        dat.setFont(Config.getAppTextFont());
        dat.setForeground(DesignTokens.TEXT_SECONDARY);
        dat.setAlignmentX(Component.RIGHT_ALIGNMENT);
        meta.add(rg);
        meta.add(dat);
        head.add(meta, BorderLayout.EAST);
        card.add(head);

        card.add(Box.createVerticalStrut(18));
        card.add(thinRule());
        card.add(Box.createVerticalStrut(16));

        JPanel cols = new JPanel(new GridBagLayout());
        cols.setOpaque(false);
        cols.setAlignmentX(Component.LEFT_ALIGNMENT);
        GridBagConstraints gc = new GridBagConstraints();
        gc.fill = GridBagConstraints.BOTH;
        gc.weightx = 0.5;
        gc.weighty = 1;
        gc.gridx = 0;
        gc.gridy = 0;
        gc.insets = new Insets(0, 0, 0, 12);
        // The recipient name line is joined in the order anrede, adresszeile2, adresszeile1 with
        // single spaces; parts that are blank drop out instead of leaving double spaces.
        cols.add(infoBlock("Empfänger",
                joinNonEmpty(nullSafe(inv.anrede), nullSafe(inv.adresszeile2), nullSafe(inv.adresszeile1)),
                nullSafe(inv.adresszeile3),
                joinNonEmpty(nullSafe(inv.plz), nullSafe(inv.ort)),
                "Kunden-Nr. " + nullSafe(inv.agroKundenNr)), gc);
        gc.gridx = 1;
        gc.insets = new Insets(0, 12, 0, 0);
        cols.add(infoBlock("Zahlung",
                "ZV-ID " + zvId + " · Art " + zahlungsArt,
                "Konto " + aktivkonto,
                iban.isBlank() ? "IBAN fehlt" : formatIbanDisplay(iban),
                "Bankcode " + bankcode + " · Frist " + frist + " Tage"), gc);
        card.add(cols);

        card.add(Box.createVerticalStrut(20));
        JLabel posHead = sectionLabel("Positionen");
        posHead.setAlignmentX(Component.LEFT_ALIGNMENT);
        card.add(posHead);
        card.add(Box.createVerticalStrut(8));

        JPanel linesPanel = new JPanel();
        linesPanel.setLayout(new BoxLayout(linesPanel, BoxLayout.Y_AXIS));
        linesPanel.setOpaque(false);
        linesPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
        int pos = 1;
        // Text positions still get a row and a position number, but they add zero to both net and
        // tax.
        for (LineExportModel line : inv.lines) {
            BigDecimal lineNet;
            if (line.textPosten) {
                lineNet = BigDecimal.ZERO;
            } else {
                // Net equals price × quantity × (1 − discount/100), rounded half-up to cents; for
                // example 12.50 × 4 with a discount of 10 gives 50.00 × 0.90 = 45.00, and a null
                // discount counts as 0.
                lineNet = line.preisProEinheit.multiply(line.menge)
                        .multiply(BigDecimal.ONE.subtract((line.rabattPct != null ? line.rabattPct : BigDecimal.ZERO)
                                .movePointLeft(2)))
                        .setScale(2, RoundingMode.HALF_UP);
            }
            // When ohneMwst is set, every line is forced onto OHNE_MWST whatever it carries
            // itself; otherwise the line's own id is used, falling back to the default code.
            String mwstId = ohneMwst ? ErpTransferConfig.OHNE_MWST.id : blank(line.mwstId, defaultMwst.id);
            // A rate stored on the line wins; otherwise it is resolved from the chosen id, and it
            // must parse as a decimal for the next step.
            String satzStr = ohneMwst ? ErpTransferConfig.OHNE_MWST.satz : blank(line.mwstSatz, ErpTransferConfig.resolveMwstSatz(mwstId));
            // Tax equals net × rate / 100, rounded half-up per line; for example 45.00 at a rate
            // of 8.1 gives 3.645, which rounds to 3.65.
            BigDecimal lineTax = lineNet.multiply(new BigDecimal(satzStr)).movePointLeft(2)
                    .setScale(2, RoundingMode.HALF_UP);
            netto = netto.add(lineNet);
            steuer = steuer.add(lineTax);
            linesPanel.add(lineRow(pos++, line, lineNet, satzStr));
            linesPanel.add(Box.createVerticalStrut(6));
        }
        card.add(linesPanel);

        card.add(Box.createVerticalStrut(12));
        card.add(thinRule());
        card.add(Box.createVerticalStrut(12));
        // Both addends already have two decimals, so this setScale only fixes the scale of the
        // result for display.
        BigDecimal brutto = netto.add(steuer).setScale(2, RoundingMode.HALF_UP);
        JPanel totals = new JPanel(new GridBagLayout());
        totals.setOpaque(true);
        totals.setBackground(TOTAL_BG);
        totals.setBorder(BorderFactory.createEmptyBorder(12, 14, 12, 14));
        totals.setAlignmentX(Component.LEFT_ALIGNMENT);
        addTotalRow(totals, 0, "Netto", formatMoney(netto), false);
        addTotalRow(totals, 1, "MWST", formatMoney(steuer), false);
        addTotalRow(totals, 2, "Brutto", formatMoney(brutto) + " CHF", true);
        card.add(totals);

        card.add(Box.createVerticalStrut(14));
        String leistung = "Leistung " + (inv.leistungVon != null ? DATE_DE.format(inv.leistungVon) : "—")
                + " – " + (inv.leistungBis != null ? DATE_DE.format(inv.leistungBis) : "—");
        JLabel leistLbl = mutedLabel(leistung);
        leistLbl.setAlignmentX(Component.LEFT_ALIGNMENT);
        card.add(leistLbl);

        // Vertical glue above and below centres the card vertically when it is shorter than the
        // viewport, and the FlowLayout wrapper lays the card out at its preferred size, centred
        // horizontally.
        invoiceHost.removeAll();
        invoiceHost.add(Box.createVerticalGlue());
        JPanel centerWrap = new JPanel(new FlowLayout(FlowLayout.CENTER, 0, 0));
        centerWrap.setOpaque(false);
        centerWrap.add(card);
        centerWrap.setAlignmentX(Component.CENTER_ALIGNMENT);
        invoiceHost.add(centerWrap);
        invoiceHost.add(Box.createVerticalGlue());
        invoiceHost.revalidate();
        invoiceHost.repaint();
    }

    /**
     * Builds one line row with the number on the left, the name and detail text in the middle and
     * the net amount on the right; mwstSatz is the rate the caller actually used for tax, not
     * necessarily the line's own.
     */
    private static JPanel lineRow(int pos, LineExportModel line, BigDecimal lineNet, String mwstSatz) {
        JPanel row = new JPanel(new BorderLayout(12, 0));
        row.setOpaque(true);
        // Rows with even numbers get the grey tint, so rows 1, 3, 5 are white and rows 2, 4 are
        // grey.
        row.setBackground(pos % 2 == 0 ? TOTAL_BG : CARD_BG);
        row.setBorder(BorderFactory.createEmptyBorder(10, 12, 10, 12));
        // Capping the height keeps the vertical BoxLayout from stretching rows to fill leftover
        // space.
        row.setMaximumSize(new Dimension(Integer.MAX_VALUE, 72));

        JLabel nr = new JLabel(String.valueOf(pos));
        nr.setFont(Config.getAppTextFont().deriveFont(Font.BOLD));
        nr.setForeground(DesignTokens.TEXT_SECONDARY);
        nr.setPreferredSize(new Dimension(28, 20));
        JPanel mid = new JPanel();
        mid.setLayout(new BoxLayout(mid, BoxLayout.Y_AXIS));
        mid.setOpaque(false);
        JLabel name = new JLabel(nullSafe(line.bezeichnung));
        name.setFont(Config.getAppTextFont().deriveFont(Font.BOLD));
        name.setForeground(DesignTokens.TEXT_PRIMARY);
        // The quantity is shown without trailing zeros, so 4.000 appears as 4; a null quantity
        // shows as 1, a null price as 0,00, and a blank unit as Stk.
        String detail = "Art. " + blank(line.artikelNummer, "—") + "  ·  "
                + (line.menge != null ? line.menge.stripTrailingZeros().toPlainString() : "1") + " × "
                + formatMoney(line.preisProEinheit != null ? line.preisProEinheit : BigDecimal.ZERO)
                + " " + blank(line.einheit, "Stk")
                + "  ·  MWST " + mwstSatz + " %";
        // The account is added to the detail text only when the config resolves a non-blank
        // account for the line.
        String ek = ErpTransferConfig.resolveErfolgskontoForLine(line.erfolgskonto);
        if (ek != null && !ek.isBlank()) {
            detail = detail + "  ·  Konto " + ek;
        }
        JLabel det = new JLabel(detail);
        det.setFont(Config.getAppTextFont());
        det.setForeground(DesignTokens.TEXT_SECONDARY);
        mid.add(name);
        mid.add(Box.createVerticalStrut(2));
        mid.add(det);

        JLabel amount = new JLabel(formatMoney(lineNet));
        amount.setFont(Config.getAppTextFont().deriveFont(Font.BOLD));
        amount.setForeground(DesignTokens.TEXT_PRIMARY);
        amount.setHorizontalAlignment(SwingConstants.RIGHT);

        row.add(nr, BorderLayout.WEST);
        row.add(mid, BorderLayout.CENTER);
        row.add(amount, BorderLayout.EAST);
        return row;
    }

    /**
     * Lines that are null or blank are left out entirely, so an empty address line leaves no gap;
     * the heading is always shown.
     */
    private static JPanel infoBlock(String heading, String... lines) {
        JPanel p = new JPanel();
        p.setLayout(new BoxLayout(p, BoxLayout.Y_AXIS));
        p.setOpaque(false);
        p.add(sectionLabel(heading));
        p.add(Box.createVerticalStrut(6));
        for (String line : lines) {
            if (line != null && !line.isBlank()) {
                JLabel l = new JLabel(line);
                l.setFont(Config.getAppTextFont());
                l.setForeground(DesignTokens.TEXT_PRIMARY);
                l.setAlignmentX(Component.LEFT_ALIGNMENT);
                p.add(l);
                p.add(Box.createVerticalStrut(2));
            }
        }
        return p;
    }

    private static void addTotalRow(JPanel grid, int y, String label, String value, boolean bold) {
        GridBagConstraints g = new GridBagConstraints();
        g.insets = new Insets(2, 0, 2, 0);
        g.gridy = y;
        g.gridx = 0;
        // The label column takes all extra width, which pushes each value to the right edge of the
        // totals box.
        g.weightx = 1;
        g.anchor = GridBagConstraints.WEST;
        JLabel l = new JLabel(label);
        l.setFont(bold ? Config.getAppTextFont().deriveFont(Font.BOLD, 15f) : Config.getAppTextFont());
        l.setForeground(bold ? DesignTokens.TEXT_PRIMARY : DesignTokens.TEXT_SECONDARY);
        grid.add(l, g);
        g.gridx = 1;
        g.weightx = 0;
        g.anchor = GridBagConstraints.EAST;
        JLabel v = new JLabel(value);
        v.setFont(bold ? Config.getAppTextFont().deriveFont(Font.BOLD, 15f) : Config.getAppTextFont());
        v.setForeground(DesignTokens.TEXT_PRIMARY);
        grid.add(v, g);
    }

    private static JLabel sectionLabel(String text) {
        // Section headings are upper-cased with German locale rules, so the umlaut in Empfänger
        // stays intact.
        JLabel l = new JLabel(text.toUpperCase(Locale.GERMAN));
        l.setFont(Config.getAppTextFont().deriveFont(Font.BOLD, 11f));
        l.setForeground(DesignTokens.TEXT_SECONDARY);
        return l;
    }

    private static JComponent thinRule() {
        JPanel rule = new JPanel();
        rule.setOpaque(true);
        rule.setBackground(MUTED_LINE);
        // Height is fixed at one pixel while the width is unbounded, so the rule stretches across
        // the card's BoxLayout.
        rule.setMaximumSize(new Dimension(Integer.MAX_VALUE, 1));
        rule.setPreferredSize(new Dimension(10, 1));
        rule.setAlignmentX(Component.LEFT_ALIGNMENT);
        return rule;
    }

    private static JLabel mutedLabel(String text) {
        JLabel l = new JLabel(text);
        l.setFont(Config.getAppTextFont());
        l.setForeground(DesignTokens.TEXT_SECONDARY);
        return l;
    }

    /**
     * Applies the other tabs, saves the configuration, builds the sample invoice and writes it as
     * a one-element list to the path the user picks. The configuration is saved before the dialog
     * opens, so it stays saved even when the user cancels. Failures are logged and shown in an
     * error dialog.
     */
    private void speichereXml() {
        try {
            if (applyAllSettings != null) {
                applyAllSettings.run();
            }
            ErpTransferConfig.save();
            InvoiceExportModel inv = ErpTransferExportService.createSampleTestInvoice();
            String dir = ErpTransferConfig.get("erptansfer.export.dir", "");
            // A blank export directory passes null, which makes JFileChooser start in its default
            // directory.
            JFileChooser fc = new JFileChooser(dir.isBlank() ? null : new File(dir));
            fc.setSelectedFile(new File("AOFaktImport_ERPTransfer_Test.xml"));
            Window owner = SwingUtilities.getWindowAncestor(invoiceHost);
            // Falls back to the host panel itself when it is not yet inside a window, so the
            // dialog always has a parent component.
            Component parent = owner != null ? owner : invoiceHost;
            if (fc.showSaveDialog(parent) != JFileChooser.APPROVE_OPTION) {
                return;
            }
            Path target = fc.getSelectedFile().toPath();
            new ErpTransferExportService().writeXml(target, List.of(inv));
            // The preview is refreshed after writing, so the card matches the settings that were
            // just saved.
            refreshPreview();
            JOptionPane.showMessageDialog(UIUtils.dialogParent(parent),
                    "Test-XML geschrieben:\n" + target.toAbsolutePath()
                            + "\n\nAgroOffice importiert Test-XML meist nicht — die Rechnungsvorschau dient zur Prüfung.",
                    "Export", JOptionPane.INFORMATION_MESSAGE);
        } catch (Exception ex) {
            logger.logError("Test-XML speichern fehlgeschlagen", ex);
            JOptionPane.showMessageDialog(invoiceHost, "Speichern fehlgeschlagen: " + ex.getMessage(),
                    "Fehler", JOptionPane.ERROR_MESSAGE);
        }
    }

    private static String formatMoney(BigDecimal v) {
        if (v == null) {
            return "0.00";
        }
        // German grouping and decimal marks, so 1234.5 becomes 1.234,50; a null value yields the
        // fixed text 0.00.
        return String.format(Locale.GERMANY, "%,.2f", v);
    }

    /**
     * Inserts a space before every fourth character after the first, so ABCD12345678 becomes ABCD
     * 1234 5678; spaces in the input are removed first, so it regroups input that is already
     * grouped.
     */
    private static String formatIbanDisplay(String iban) {
        String compact = iban.replace(" ", "");
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < compact.length(); i++) {
            if (i > 0 && i % 4 == 0) {
                sb.append(' ');
            }
            sb.append(compact.charAt(i));
        }
        return sb.toString();
    }

    /**
     * Joins the non-blank parts, trimmed, with a single space each; it returns an empty string
     * when every part is blank.
     */
    private static String joinNonEmpty(String... parts) {
        StringBuilder sb = new StringBuilder();
        for (String p : parts) {
            if (p != null && !p.isBlank()) {
                if (sb.length() > 0) {
                    sb.append(' ');
                }
                sb.append(p.trim());
            }
        }
        return sb.toString();
    }

    private static String nullSafe(String s) {
        // Trims as well, so stray whitespace from the model never reaches a label.
        return s == null ? "" : s.trim();
    }

    /**
     * Unlike nullSafe, whitespace-only input also falls back to the default, and non-blank input
     * comes back trimmed.
     */
    private static String blank(String s, String def) {
        return s == null || s.isBlank() ? def : s.trim();
    }

    private static String escapeHtml(String s) {
        if (s == null) {
            return "";
        }
        // The ampersand is replaced first so the entities added by the later replacements are not
        // escaped a second time.
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
