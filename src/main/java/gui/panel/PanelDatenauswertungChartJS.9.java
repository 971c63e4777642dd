package gui.panel;

import core.Config;

import gui.MainFrameAddIn;
import gui.chart.ApexChartView;
import gui.dialog.MengenrapportLayoutPflegeDialog;
import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;

import model.Kunde;
import service.KundeService;

import util.BasePanel;
import util.KundeDisplayStrings;
import util.LogManager;
import util.SvgLoader;
import util.UIUtils;

/**
 * Datenauswertung: zentrale Fläche als CardLayout mit Diagramm, Mengenrapport oder leerem Zustand.
 */
public class PanelDatenauswertungChartJS extends BasePanel {

    private static final LogManager logger = LogManager.getInstance();

    /** Referenz zum Logik-Host für die Navigation aus diesem Reiter. */
    private MainFrameAddIn addInHost;

    private KundeService kundeService;

    private ApexChartView chartPanel;
    /** Fussbereich unter dem Diagramm; im leeren Zustand ausgeblendet. */
    private JPanel topKundenChartFooter;

    private JPanel rapportPanel;

    private CardLayout centerCardLayout;
    private JPanel centerPanel;
    private JPanel emptyDataPanel;

    /** Blauer Akzent für Aktionen und Markierungen. */
    private static final Color ACCENT_PRIMARY = new Color(24, 95, 165);

    /** Heller Hintergrund hinter den Karten. */
    private static final Color DASHBOARD_BG = new Color(241, 245, 249);

    /** Karten- und Tabellen-Hintergrund. */
    private static final Color CARD_BG = Color.WHITE;

    /** Dezente Rahmen und Trennlinien. */
    private static final Color BORDER_SUBTLE = new Color(226, 232, 240);

    /** Sekundärtext. */
    private static final Color TEXT_MUTED = new Color(100, 116, 139);

    /** Tertiärtext in Tabellenzellen. */
    private static final Color TEXT_TERTIARY = new Color(153, 153, 153);

    /** Grüner Akzent für den zweiten Anteil (z. B. Bio). */
    private static final Color GREEN_PCT = new Color(60, 179, 74);

    /** Hintergrund für Summenzeilen in der Rapport-Tabelle. */
    private static final Color RAPPORT_SUM_ROW_BG = new Color(241, 245, 249);

    /**
     * Aktuell sichtbare Karte der zentralen Fläche.
     */
    private String activeCenterCardName = "DASHBOARD";

    /**
     * Lädt die Eigenbetrieb-Daten (Absenderadresse, Kunde mit ID 1) für Datenauswertung-PDF-Exporte.
     * @return Map mit Absenderadress-Feldern (Name, Strasse, Hausnummer, PLZ, Ort)
     *         oder leere Map, wenn der Eigenbetrieb nicht gefunden wird oder ein
     *         Fehler auftritt.
     */
    private Map<String, String> ladeEigenbetriebDaten() {
        Map<String, String> eigenbetriebData = new HashMap<>();
        try {
            // The own business is always read as the customer with ID 1. If it is not found, the
            // map stays empty.
            Kunde eigenbetrieb = kundeService.findById(1L);
            if (eigenbetrieb != null) {
                String eigenbetriebName;
                if (eigenbetrieb.isIstOrganisation()) {
                    eigenbetriebName = KundeDisplayStrings.formatOrganisationMitZusatz(
                            eigenbetrieb.getOrganisationsname(),
                            eigenbetrieb.getOrganisationszusatz());
                    // An organisation whose formatted name is empty falls back to "Eigenbetrieb".
                    if (eigenbetriebName.isEmpty()) {
                        eigenbetriebName = "Eigenbetrieb";
                    }
                } else {
                    String vorname = eigenbetrieb.getVorname();
                    String name = eigenbetrieb.getName();
                    // Whitespace-only names count as missing, but non-blank values are used
                    // untrimmed. If only the first name is set, the fallback is "Eigenbetrieb".
                    if (vorname != null && !vorname.trim().isEmpty() && name != null && !name.trim().isEmpty()) {
                        eigenbetriebName = vorname + " " + name;
                    } else if (name != null && !name.trim().isEmpty()) {
                        eigenbetriebName = name;
                    } else {
                        eigenbetriebName = "Eigenbetrieb";
                    }
                }
                eigenbetriebData.put("Name", eigenbetriebName);
                // Null address fields become empty strings, so a found customer always yields all
                // five keys.
                eigenbetriebData.put("Strasse", eigenbetrieb.getStrasse() != null ? eigenbetrieb.getStrasse() : "");
                eigenbetriebData.put("Hausnummer", eigenbetrieb.getStrassennummer() != null ? eigenbetrieb.getStrassennummer() : "");
                eigenbetriebData.put("PLZ", eigenbetrieb.getPlz() != null ? eigenbetrieb.getPlz() : "");
                eigenbetriebData.put("Ort", eigenbetrieb.getOrt() != null ? eigenbetrieb.getOrt() : "");
            }
        } catch (Exception e) {
            // Eigenbetrieb-Daten sind optional für Datenauswertung-PDFs; bei Fehler mit leerer Map arbeiten
            logger.logError("Fehler beim Laden der Eigenbetrieb-Daten für Datenauswertung-PDF", e);
        }
        return eigenbetriebData;
    }

    private void showError(String message) {
        // The message appears both in the short footer status and in a modal dialog.
        setFooterFehlerKurz("Fehler: " + message);
        JOptionPane.showMessageDialog(UIUtils.dialogParent(this), message, "Fehler", JOptionPane.ERROR_MESSAGE);
    }

    /**
     * Formatiert Liter mit Tausendertrennzeichen (Apostroph), z. B. 1'630.0.
     */
    private static String formatRapportLiter(double liter) {
        String raw = String.format(Locale.US, "%,.1f", liter);
        int dot = raw.lastIndexOf('.');
        if (dot < 0) {
            return raw;
        }
        // Locale.US groups with ',' and uses '.' for the decimal, so every comma before the last
        // dot is a thousands separator and becomes an apostrophe. For example, 1630 becomes
        // "1,630.0" and then "1'630.0", and -1234.56 becomes "-1'234.6". Outputs without a dot,
        // such as "NaN" or "Infinity", are returned unchanged.
        return raw.substring(0, dot).replace(",", "'") + raw.substring(dot);
    }

    private static boolean rapportZeileIstSumme(Map<String, Object> row) {
        Object summe = row.get("summe");
        // Only a Boolean true marks a sum row. A missing key, null or the string "true" count as
        // false.
        return summe instanceof Boolean && (Boolean) summe;
    }

    private static boolean rapportZeileIstIndent(Map<String, Object> row) {
        Object indent = row.get("indent");
        return indent instanceof Boolean && (Boolean) indent;
    }

    private JPanel buildRapportPctCard(double pctA, String labelA,
                                        double pctB, String labelB,
                                        Color colorA, Color colorB) {
        JPanel card = new JPanel();
        card.setLayout(new BoxLayout(card, BoxLayout.Y_AXIS));
        card.setBackground(RAPPORT_SUM_ROW_BG);
        card.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(BORDER_SUBTLE, 1),
                BorderFactory.createEmptyBorder(12, 14, 12, 14)));
        card.setAlignmentX(Component.LEFT_ALIGNMENT);
        // The height cap keeps BoxLayout from stretching the card vertically.
        card.setMaximumSize(new Dimension(Integer.MAX_VALUE, 120));

        JPanel row = new JPanel(new FlowLayout(FlowLayout.LEFT, 14, 0));
        row.setOpaque(false);
        row.setAlignmentX(Component.LEFT_ALIGNMENT);
        row.add(buildRapportPctItem(pctA, labelA));
        JPanel divider = new JPanel();
        divider.setPreferredSize(new Dimension(1, 20));
        divider.setBackground(BORDER_SUBTLE);
        // The divider must be opaque, or its background colour is not painted.
        divider.setOpaque(true);
        row.add(divider);
        row.add(buildRapportPctItem(pctB, labelB));
        card.add(row);
        card.add(Box.createVerticalStrut(10));
        card.add(buildRapportPctBar(pctA, pctB, colorA, colorB));
        return card;
    }

    private JPanel buildRapportPctItem(double pct, String label) {
        JPanel item = new JPanel();
        item.setLayout(new BoxLayout(item, BoxLayout.X_AXIS));
        item.setOpaque(false);

        // German locale gives a decimal comma, e.g. 37.5 becomes "37,5%". "%%" prints a literal
        // percent sign.
        JLabel val = new JLabel(String.format(Locale.GERMANY, "%.1f%%", pct));
        val.setFont(Config.getAppFontH4());
        val.setForeground(Config.getAppTextColor());

        JLabel lbl = new JLabel(label);
        lbl.setFont(Config.getAppTextFont());
        lbl.setForeground(TEXT_MUTED);

        item.add(val);
        item.add(Box.createHorizontalStrut(6));
        item.add(lbl);
        return item;
    }

    private JPanel buildRapportPctBar(double pctA, double pctB, Color colorA, Color colorB) {
        JPanel wrap = new JPanel(new BorderLayout()) {
            @Override
            protected void paintComponent(Graphics g) {
                super.paintComponent(g);
                // This draws on a copy so the antialiasing hint does not leak into the shared
                // Graphics. Every exit path disposes the copy.
                Graphics2D g2 = (Graphics2D) g.create();
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                int w = getWidth();
                int h = getHeight();
                g2.setColor(CARD_BG);
                // An arc equal to the height gives pill-shaped ends on a 6 px high bar.
                g2.fillRoundRect(0, 0, w, h, h, h);
                // The segments are split by share of pctA + pctB, not of 100. With pctA=30,
                // pctB=70 and w=200, segment A is 60 px wide and B fills 60..200. If the total is
                // 0 or less, only the white rounded track is drawn.
                double total = pctA + pctB;
                if (total <= 0) {
                    g2.dispose();
                    return;
                }
                int x = 0;
                if (pctA > 0) {
                    // A positive but tiny share still gets at least 1 px. If rounding gives A the
                    // full width, x reaches w and B is skipped.
                    int segW = Math.max(1, (int) Math.round(w * (pctA / total)));
                    g2.setColor(colorA);
                    g2.fillRoundRect(x, 0, segW, h, h, h);
                    x += segW;
                }
                if (pctB > 0 && x < w) {
                    g2.setColor(colorB);
                    g2.fillRect(x, 0, w - x, h);
                }
                g2.dispose();
            }
        };
        wrap.setOpaque(false);
        // The preferred width is 0 and the maximum width is unbounded, so the Y-axis BoxLayout
        // stretches the bar to the card width.
        wrap.setPreferredSize(new Dimension(0, 6));
        wrap.setMaximumSize(new Dimension(Integer.MAX_VALUE, 6));
        wrap.setAlignmentX(Component.LEFT_ALIGNMENT);
        return wrap;
    }

    private JPanel buildRapportTable(List<Map<String, Object>> zeilen) {
        JPanel table = new JPanel();
        table.setLayout(new BoxLayout(table, BoxLayout.Y_AXIS));
        table.setBackground(CARD_BG);
        table.setAlignmentX(Component.LEFT_ALIGNMENT);
        table.setMaximumSize(new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE));

        // The header row is always added, so an empty list yields a table with only the header.
        table.add(buildRapportTableHeaderRow());
        for (Map<String, Object> row : zeilen) {
            String nr = Objects.toString(row.get("nr"), "");
            String kat = Objects.toString(row.get("kategorie"), "");
            double liter = 0;
            Object litObj = row.get("liter");
            // A missing or non-numeric "liter" shows as 0.0. Missing "nr" or "kategorie" show as
            // empty text.
            if (litObj instanceof Number) {
                liter = ((Number) litObj).doubleValue();
            }
            table.add(buildRapportTableDataRow(nr, kat, liter, rapportZeileIstSumme(row), rapportZeileIstIndent(row)));
        }
        return table;
    }

    private JPanel buildRapportTableHeaderRow() {
        JPanel row = createRapportTableGridRow(CARD_BG);
        GridBagConstraints gbc = rapportTableCellConstraints(0);
        row.add(createRapportTableHeaderLabel("Nr.", SwingConstants.LEFT), gbc);
        gbc = rapportTableCellConstraints(1);
        gbc.weightx = 1.0;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        row.add(createRapportTableHeaderLabel("Kategorie", SwingConstants.LEFT), gbc);
        gbc = rapportTableCellConstraints(2);
        gbc.anchor = GridBagConstraints.EAST;
        row.add(createRapportTableHeaderLabel("Liter", SwingConstants.RIGHT), gbc);
        return row;
    }

    private JPanel buildRapportTableDataRow(String nr, String kategorie, double liter, boolean summe, boolean indent) {
        JPanel row = createRapportTableGridRow(summe ? RAPPORT_SUM_ROW_BG : CARD_BG);

        GridBagConstraints gbc = rapportTableCellConstraints(0);
        JLabel nrLabel = new JLabel(nr);
        nrLabel.setFont(Config.getAppTextFont());
        nrLabel.setForeground(TEXT_TERTIARY);
        // This fixed width matches the 50 px "Nr." header label. Each row has its own
        // GridBagLayout, so columns line up across rows only through these fixed widths and the
        // weightx of column 1.
        nrLabel.setPreferredSize(new Dimension(50, 22));
        row.add(nrLabel, gbc);

        gbc = rapportTableCellConstraints(1);
        gbc.weightx = 1.0;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        // Indented rows move the category 22 px right instead of 8 px.
        gbc.insets = new Insets(6, indent ? 22 : 8, 6, 8);
        JPanel katPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 0));
        katPanel.setOpaque(false);
        if (summe) {
            JLabel sumIcon = new JLabel(SvgLoader.loadSvgIcon("/rsc/Icon/svg/addieren.svg", 12, 12));
            sumIcon.setForeground(ACCENT_PRIMARY);
            katPanel.add(sumIcon);
        }
        JLabel katLabel = new JLabel(kategorie);
        katLabel.setFont(summe ? Config.getAppTextFont().deriveFont(Font.BOLD) : Config.getAppTextFont());
        katLabel.setForeground(indent ? TEXT_MUTED : Config.getAppTextColor());
        katPanel.add(katLabel);
        row.add(katPanel, gbc);

        gbc = rapportTableCellConstraints(2);
        gbc.anchor = GridBagConstraints.EAST;
        JLabel litLabel = new JLabel(formatRapportLiter(liter));
        // Values below 0.05 in magnitude format as 0.0 with one decimal, so they are shown plain
        // and muted instead of bold.
        litLabel.setFont(Math.abs(liter) < 0.05 ? Config.getAppTextFont() : Config.getAppTextFont().deriveFont(Font.BOLD));
        litLabel.setForeground(Math.abs(liter) < 0.05 ? TEXT_TERTIARY : Config.getAppTextColor());
        litLabel.setHorizontalAlignment(SwingConstants.RIGHT);
        // This is the same 90 px as the right-aligned header label, which keeps the litre column
        // aligned with its heading.
        litLabel.setPreferredSize(new Dimension(90, 22));
        row.add(litLabel, gbc);

        return row;
    }

    private static JPanel createRapportTableGridRow(Color bg) {
        JPanel row = new JPanel(new GridBagLayout());
        row.setBackground(bg);
        row.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, BORDER_SUBTLE));
        row.setAlignmentX(Component.LEFT_ALIGNMENT);
        // Capping the height stops the Y-axis BoxLayout from stretching rows to fill spare
        // vertical space.
        row.setMaximumSize(new Dimension(Integer.MAX_VALUE, 38));
        return row;
    }

    private static GridBagConstraints rapportTableCellConstraints(int column) {
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridx = column;
        gbc.gridy = 0;
        gbc.weightx = 0;
        gbc.weighty = 0;
        gbc.fill = GridBagConstraints.NONE;
        gbc.anchor = GridBagConstraints.WEST;
        // Every column gets an 8 px left inset. Only the last column (Liter) gets an 8 px right
        // inset.
        gbc.insets = new Insets(6, column == 0 ? 8 : 8, 6, column == 2 ? 8 : 0);
        return gbc;
    }

    private JLabel createRapportTableHeaderLabel(String text, int align) {
        JLabel l = new JLabel(text.toUpperCase(Locale.GERMANY));
        l.setFont(Config.getAppFontH6());
        l.setForeground(TEXT_TERTIARY);
        l.setHorizontalAlignment(align);
        // The preferred widths must stay equal to those in buildRapportTableDataRow (90 for Liter,
        // 50 for Nr.) or the header drifts from the data columns.
        if (align == SwingConstants.RIGHT) {
            l.setPreferredSize(new Dimension(90, 22));
        } else if (text.equalsIgnoreCase("Nr.")) {
            l.setPreferredSize(new Dimension(50, 22));
        }
        return l;
    }

    private void zeigeRapport(Map<String, Object> rapport, String typ) {
        // Clearing first lets repeated calls replace the previous rapport instead of appending to
        // it.
        rapportPanel.removeAll();
        rapportPanel.setLayout(new BorderLayout());

        JPanel body = new JPanel(new BorderLayout());
        body.setBackground(DASHBOARD_BG);
        body.setBorder(BorderFactory.createEmptyBorder(20, 20, 20, 20));

        JPanel reportCard = new JPanel();
        reportCard.setLayout(new BoxLayout(reportCard, BoxLayout.Y_AXIS));
        reportCard.setBackground(CARD_BG);
        reportCard.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(BORDER_SUBTLE, 1),
                BorderFactory.createEmptyBorder(20, 24, 20, 24)));
        reportCard.setAlignmentX(Component.LEFT_ALIGNMENT);

        String jahr = String.valueOf(rapport.getOrDefault("jahr", ""));
        JLabel titleLabel = new JLabel("Mengenrapport Obstverarbeitung " + jahr);
        titleLabel.setFont(Config.getAppFontH4());
        titleLabel.setForeground(Config.getAppTextColor());
        titleLabel.setAlignmentX(Component.LEFT_ALIGNMENT);
        reportCard.add(titleLabel);
        reportCard.add(Box.createVerticalStrut(8));

        String subBody = "Melde-Schema: Produktionsliter werden anhand von Regeln (Prod.-Merkmale → Rapport-Konto)"
                + " den Zeilen zugeordnet.";
        if (istProduktionskontierungAktiv()) {
            // The label renders HTML, so the ampersand must be escaped here. The button text below
            // uses a plain '&'.
            subBody += " <b>Mapping anpassen:</b> Meldezeilen und Rapport-Konten über „Auswertungskategorien &amp; Konten …“.";
        }
        String subHtml = "<html><body style='" + adminHtmlBodyStyle(640, "line-height:1.6;margin:0;color:#64748b") + "'>"
                + subBody + "</body></html>";
        JLabel subLabel = new JLabel(subHtml);
        subLabel.setAlignmentX(Component.LEFT_ALIGNMENT);
        reportCard.add(subLabel);
        if (istProduktionskontierungAktiv()) {
            reportCard.add(Box.createVerticalStrut(14));
            String layoutBtnText = "Auswertungskategorien & Konten …";
            // This allows about 12 px per character plus padding, with a minimum of 150. The
            // current 32-character text gives 408 px.
            int layoutBtnWidth = Math.max(150, 12 * layoutBtnText.length() + 24);
            JButton layoutKontenBtn = UIUtils.createStandardAdminButton(layoutBtnText, layoutBtnWidth);
            layoutKontenBtn.setIcon(SvgLoader.loadSvgIcon("/rsc/Icon/svg/gears.svg", 13, 13));
            layoutKontenBtn.setToolTipText("Schritt 1: Meldezeilen (Auswertungskategorien). Schritt 2: Rapport-Konten (3xxx) den Schlüsseln zuordnen.");
            layoutKontenBtn.addActionListener(e -> {
                // Without a host, the maintenance dialog opens directly on this panel.
                if (addInHost != null) {
                    addInHost.zeigeMengenrapportLayoutPflege();
                } else {
                    MengenrapportLayoutPflegeDialog.showDialog(this);
                }
            });
            layoutKontenBtn.setAlignmentX(Component.LEFT_ALIGNMENT);
            reportCard.add(layoutKontenBtn);
        }
        reportCard.add(Box.createVerticalStrut(18));

        /* Abschnitt 1: Rapport-Tabelle aus den Zeilen des Rapports. */
        JLabel sec1 = new JLabel("1. Hergestellte Produkte");
        sec1.setFont(Config.getAppFontH5());
        sec1.setForeground(Config.getAppTextColor());
        sec1.setAlignmentX(Component.LEFT_ALIGNMENT);
        reportCard.add(sec1);
        reportCard.add(Box.createVerticalStrut(8));
        @SuppressWarnings("unchecked")
        List<Map<String, Object>> layoutZeilen =
                (List<Map<String, Object>>) rapport.get("rapportTabelleZeilen");
        if (layoutZeilen == null) {
            // A missing row list falls back to an empty table instead of failing.
            layoutZeilen = List.of();
        }
        JPanel tablePanel = buildRapportTable(layoutZeilen);
        tablePanel.setAlignmentX(Component.LEFT_ALIGNMENT);
        reportCard.add(tablePanel);
        reportCard.add(Box.createVerticalStrut(18));

        /* Abschnitt 2: Anteile konventionell vs. Bio in Prozent. */
        JLabel sec2 = new JLabel("2. Anbaumethode + Herkunft der Rohstoffe (%)");
        sec2.setFont(Config.getAppFontH5());
        sec2.setForeground(Config.getAppTextColor());
        sec2.setAlignmentX(Component.LEFT_ALIGNMENT);
        reportCard.add(sec2);
        reportCard.add(Box.createVerticalStrut(8));
        // Present keys must map to Number values. Only absent keys fall back to 0.0.
        double konvProzent = ((Number) rapport.getOrDefault("konvProzent", 0.0)).doubleValue();
        double bioProzent = ((Number) rapport.getOrDefault("bioProzent", 0.0)).doubleValue();
        JPanel pct2 = buildRapportPctCard(konvProzent, "Konventionell / Suisse Garantie", bioProzent, "Bio (zertifiziert)",
                ACCENT_PRIMARY, GREEN_PCT);
        reportCard.add(pct2);
        reportCard.add(Box.createVerticalStrut(18));

        /* Abschnitt 3: Anteile Lohnverarbeitung vs. Eigenbedarf/Direktverkauf in Prozent. */
        JLabel sec3 = new JLabel("3. Anteil Lohnverarbeitung (%)");
        sec3.setFont(Config.getAppFontH5());
        sec3.setForeground(Config.getAppTextColor());
        sec3.setAlignmentX(Component.LEFT_ALIGNMENT);
        reportCard.add(sec3);
        reportCard.add(Box.createVerticalStrut(8));
        double lohnProzent = ((Number) rapport.getOrDefault("lohnProzent", 0.0)).doubleValue();
        double eigenProzent = ((Number) rapport.getOrDefault("eigenProzent", 0.0)).doubleValue();
        JPanel pct3 = buildRapportPctCard(lohnProzent, "Im Lohn verarbeitete Mengen", eigenProzent, "Eigenbedarf, Direktverkauf",
                ACCENT_PRIMARY, GREEN_PCT);
        reportCard.add(pct3);

        // Placing the card at NORTH keeps it at its preferred height, and the scroll pane handles
        // overflow.
        body.add(reportCard, BorderLayout.NORTH);
        JScrollPane scroll = new JScrollPane(body);
        scroll.setBorder(BorderFactory.createEmptyBorder());
        scroll.getViewport().setBackground(DASHBOARD_BG);
        scroll.getVerticalScrollBar().setUnitIncrement(16);
        rapportPanel.add(scroll, BorderLayout.CENTER);

        syncErklaerungFooter(typ);

        // The tracked card name must be set together with show() so it always names the visible
        // card. "RAPPORT" must match the name the card is registered under in centerPanel.
        activeCenterCardName = "RAPPORT";
        centerCardLayout.show(centerPanel, "RAPPORT");
        rapportPanel.revalidate();
        rapportPanel.repaint();
    }

    private void zeigeKeineDatenNachricht(String typ) {
        zeigeKeineDatenNachricht(typ, null);
    }

    private void zeigeKeineDatenNachricht(String typ, String footerDetail) {
        updateEmptyStateTexts(typ);
        // The footer is hidden in the empty state. The field may be null, hence the check.
        if (topKundenChartFooter != null) {
            topKundenChartFooter.setVisible(false);
        }
        // The chart is cleared so no stale data remains behind the empty card.
        chartPanel.clear();
        activeCenterCardName = "EMPTY";
        centerCardLayout.show(centerPanel, "EMPTY");
        // A blank detail counts as missing and falls back to the generic "no data" text for the
        // report type.
        if (footerDetail != null && !footerDetail.isBlank()) {
            setFooterKurzstatusGrau(footerDetail);
        } else {
            setFooterKurzstatusGrau("Keine Daten für «" + berichtAnzeigeTitel(typ) + "».");
        }
        emptyDataPanel.revalidate();
        emptyDataPanel.repaint();
    }

    private void zeigeDatenbankNichtErreichbar() {
        updateDatabaseUnavailableEmptyState();
        if (topKundenChartFooter != null) {
            topKundenChartFooter.setVisible(false);
        }
        chartPanel.clear();
        // This uses the same EMPTY card as the no-data case, with database-specific texts and
        // footer.
        activeCenterCardName = "EMPTY";
        centerCardLayout.show(centerPanel, "EMPTY");
        setFooterKurzstatusGrau(Config.getDatabaseUnavailableShortMessage());
        emptyDataPanel.revalidate();
        emptyDataPanel.repaint();
    }

}
