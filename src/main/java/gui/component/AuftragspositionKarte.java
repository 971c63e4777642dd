/*
 * Builds a Swing card for one Auftragsposition: a header with its id and an optional edit button,
 * three labelled meta values, and a block of Gebinde rows. Static loaders turn service and
 * ProductConfigurationManager data into an immutable Model. fromSubauftragMap parses the id and
 * calls ladeModel, which uses ladeGebindeZeilen to build preformatted GebindeZeile entries. The
 * constructor passes the Model to buildCard, which builds the panel tree once and never rebuilds
 * it, so new data needs a new card. The double-click listener is attached after the tree is built,
 * because addRecursiveMouseListener only reaches children that exist at that moment.
 */
package gui.component;

import core.Config;
import core.ProductConfigurationManager;

import dto.AuftragspositionDTO;

import gui.DesignTokens;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.geom.RoundRectangle2D;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.IntConsumer;
import java.util.regex.Pattern;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.border.LineBorder;

import service.AuftragspositionService;

import util.LogManager;
import util.SvgLoader;

/**
 * Karte für eine Auftragsposition.
 */
public class AuftragspositionKarte extends JPanel {

    /**
     * Shared by the static loaders and the icon code; failures there are logged rather than
     * thrown, so callers always get a result.
     */
    private static final LogManager logger = LogManager.getInstance();

    /** Standard-Mindesthöhe des Gebinde-Blocks. */
    public static final int DEFAULT_GEBINDE_BLOCK_MIN_HEIGHT_PX = 88;

    /** Abstand zwischen Karten in der Liste (unten). */
    public static final int DEFAULT_CARD_GAP_BELOW_PX = 12;

    /**
     * Daten einer Zeile im Gebinde-Block: eine Auftragsposition mit Gebindeart, Menge, Verpackungseinheit.
     */
    public static final class GebindeZeile {
        /**
         * Shown in bold on the left of a Gebinde row; never null after construction.
         */
        public final String gebindeName;
        /** Bereits formatierte Zeile (z. B. "Menge: 10 Stk. · Verpackung: 48 Stk."). */
        public final String mengeLine;

        /**
         * Null arguments become empty strings, so the row builder needs no null checks. mengeLine
         * may hold several segments joined by " · ", which addGebindeMengeLineSegments later
         * splits apart again.
         */
        public GebindeZeile(String gebindeName, String mengeLine) {
            this.gebindeName = gebindeName != null ? gebindeName : "";
            this.mengeLine = mengeLine != null ? mengeLine : "";
        }
    }

    /**
     * Daten für die Karte: Kopfzeile, drei Metafelder und Gebinde-Liste.
     */
    public static final class Model {
        /**
         * Shown in the title as "Auftragsposition #<id>" and passed to the double-click callback.
         */
        public final int auftragspositionId;
        /**
         * art, haltbarkeit and verarbeitung are never null; an empty value is later shown as a
         * dash by createMetaField.
         */
        public final String art;
        public final String haltbarkeit;
        public final String verarbeitung;
        public final List<GebindeZeile> gebindeZeilen;

        public Model(int auftragspositionId, String art, String haltbarkeit, String verarbeitung,
                     List<GebindeZeile> gebindeZeilen) {
            this.auftragspositionId = auftragspositionId;
            this.art = art != null ? art : "";
            this.haltbarkeit = haltbarkeit != null ? haltbarkeit : "";
            this.verarbeitung = verarbeitung != null ? verarbeitung : "";
            // The list is copied before it is wrapped, so later changes to the caller's list do
            // not reach the card. A null list becomes empty, which makes buildCard show "Keine
            // Auftragspositionen".
            this.gebindeZeilen = gebindeZeilen != null
                    ? Collections.unmodifiableList(new ArrayList<>(gebindeZeilen))
                    : Collections.emptyList();
        }
    }

    /**
     * The rounded inner card. The outer panel only adds the bottom gap through its border.
     */
    private final JPanel cardPanel;

    /**
     * Uses the defaults: a 12 px gap below, an 88 px minimum Gebinde block height, and no edit
     * button.
     */
    public AuftragspositionKarte(Model model, IntConsumer onDoubleClick) {
        this(model, onDoubleClick, DEFAULT_CARD_GAP_BELOW_PX, DEFAULT_GEBINDE_BLOCK_MIN_HEIGHT_PX);
    }

    public AuftragspositionKarte(Model model, IntConsumer onDoubleClick, int gapBelowPx, int gebindeBlockMinHeightPx) {
        this(model, onDoubleClick, null, gapBelowPx, gebindeBlockMinHeightPx);
    }

    /**
     * @param onEditIconClick optional: Aktion für den Button „Posten bearbeiten“ im Kopf der Karte;
     *                        bei {@code null} wird kein Button angezeigt.
     */
    public AuftragspositionKarte(Model model, IntConsumer onDoubleClick, Runnable onEditIconClick,
                                   int gapBelowPx, int gebindeBlockMinHeightPx) {
        // The outer panel is transparent, so the gap below the card shows whatever list it sits
        // in.
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        setOpaque(false);
        setAlignmentX(Component.LEFT_ALIGNMENT);
        // The gap is an empty bottom border, so it counts toward the preferred height that
        // getMaximumSize uses.
        setBorder(BorderFactory.createEmptyBorder(0, 0, gapBelowPx, 0));
        cardPanel = buildCard(model, gebindeBlockMinHeightPx, onEditIconClick);
        cardPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
        add(cardPanel);
        // With a null callback no mouse listener is installed at all.
        if (onDoubleClick != null) {
            // The listener goes on the card and every descendant, so double-clicks on child
            // labels, rows or the header button also report the id.
            addRecursiveMouseListener(cardPanel, new MouseAdapter() {
                @Override
                public void mouseClicked(MouseEvent e) {
                    // Only a click count of exactly 2 fires, so a triple click does not call the
                    // callback a second time.
                    if (e.getClickCount() == 2) {
                        onDoubleClick.accept(model.auftragspositionId);
                    }
                }
            });
        }
    }

    @Override
    public Dimension getMaximumSize() {
        // The width may stretch without limit, but the height stays at the preferred height. A
        // vertical BoxLayout parent can therefore widen the card but never make it taller.
        return new Dimension(Integer.MAX_VALUE, getPreferredSize().height);
    }

    /**
     * Returns the inner rounded card, not this wrapper with its bottom gap.
     */
    public JComponent getCardPanel() {
        return cardPanel;
    }

    /**
     * Lädt Gebindeart, Menge, Verpackungseinheit je aktiver Auftragsposition (Gebinde-Block).
     */
    public static List<GebindeZeile> ladeGebindeZeilen(int auftragId, AuftragspositionService auftragspositionService) {
        // Rows are collected in the order that findByAuftrag returns the positions.
        List<GebindeZeile> out = new ArrayList<>();
        // Maps a Gebinde id to its bezeichnung. If loading fails, the map stays empty or partial
        // and names fall back to the numeric id.
        Map<Integer, String> gebindeIdToName = new HashMap<>();
        try {
            List<Map<String, Object>> alleGebinde =
                    ProductConfigurationManager.getInstance().getAlleGebindeMitID();
            for (Map<String, Object> gebindeItem : alleGebinde) {
                // The casts expect an Integer id and a String bezeichnung. Any other type throws
                // inside the try, which stops filling the map at that entry.
                Integer id = (Integer) gebindeItem.get("id");
                String bezeichnung = (String) gebindeItem.get("bezeichnung");
                if (id != null && bezeichnung != null) {
                    gebindeIdToName.put(id, bezeichnung);
                }
            }
        } catch (Exception e) {
            logger.logError("AuftragspositionKarte: Gebinde-Namen: " + e.getMessage(), e);
        }

        // Only SQLException is caught here; rows added before it are still returned.
        try {
            List<AuftragspositionDTO> positionen = auftragspositionService.findByAuftrag(auftragId);
            for (AuftragspositionDTO pos : positionen) {
                // Only the exact, case-sensitive status "Aktiv" is shown.
                if (!"Aktiv".equals(pos.getStatus())) {
                    continue;
                }
                int gebindeId = pos.getGebindeId();
                String gebindeStr = null;
                // A gebindeId of 0 or less leaves gebindeStr null, so the position is skipped. An
                // id missing from the map is shown as its number, e.g. 7 becomes "7".
                if (gebindeId > 0) {
                    gebindeStr = gebindeIdToName.get(gebindeId);
                    if (gebindeStr == null) {
                        gebindeStr = String.valueOf(gebindeId);
                    }
                }
                // Also skips blank names and the literal text "null".
                if (gebindeStr == null || gebindeStr.trim().isEmpty() || "null".equals(gebindeStr)) {
                    continue;
                }

                String mengeStr = pos.getAnzGebinde() != null ? pos.getAnzGebinde().toString() : null;
                String mengeTyp = pos.getAnzGebindeTyp();
                Integer anzVerpackung = pos.getAnzVerpackungseinheit();
                // The packaging count is shown only when it is positive; null or 0 gives "".
                String kartonStr = (anzVerpackung != null && anzVerpackung > 0) ? anzVerpackung.toString() : "";

                String mengeLine;
                // The type "Rest" wins over any amount, so the line is just "Menge: Rest".
                if ("Rest".equals(mengeTyp)) {
                    mengeLine = "Menge: Rest";
                } else if (mengeStr != null && !mengeStr.trim().isEmpty() && !"null".equals(mengeStr)) {
                    String einheit = "Stk.";
                    String mengeAnzeige = mengeStr.trim();
                    if (mengeTyp != null && "Prozent".equals(mengeTyp)) {
                        einheit = "Prozent";
                        if (mengeAnzeige.endsWith("%")) {
                            mengeAnzeige = mengeAnzeige.substring(0, mengeAnzeige.length() - 1).trim();
                        }
                    } else if (mengeTyp != null && "Stueck".equals(mengeTyp)) {
                        einheit = "Stk.";
                    } else {
                        // For an unknown or null type, the unit is guessed from the value. "25%"
                        // gives "25 Prozent", "Rest" gives "Rest Prozent", and anything else keeps
                        // "Stk.".
                        if (mengeAnzeige.endsWith("%")) {
                            einheit = "Prozent";
                            mengeAnzeige = mengeAnzeige.substring(0, mengeAnzeige.length() - 1).trim();
                        } else if ("Rest".equals(mengeAnzeige)) {
                            einheit = "Prozent";
                        }
                    }
                    mengeLine = "Menge: " + mengeAnzeige + " " + einheit;
                } else {
                    // No usable amount leaves the line empty, so it may hold only the packaging
                    // part or nothing.
                    mengeLine = "";
                }
                // The packaging is joined with " · ", the separator the row renderer splits on.
                // Example: "Menge: 10 Stk. · Verpackung: 48 Stk.", or just "Verpackung: 48 Stk."
                // when there is no amount.
                if (kartonStr != null && !kartonStr.trim().isEmpty() && !"null".equals(kartonStr)) {
                    if (!mengeLine.isEmpty()) {
                        mengeLine = mengeLine + " · Verpackung: " + kartonStr + " Stk.";
                    } else {
                        mengeLine = "Verpackung: " + kartonStr + " Stk.";
                    }
                }

                // The row is added even when mengeLine is empty; it then shows only the name.
                out.add(new GebindeZeile(gebindeStr, mengeLine));
            }
        } catch (SQLException e) {
            logger.logError("AuftragspositionKarte: Auftragspositionen: " + e.getMessage(), e);
        }
        return out;
    }

    /**
     * Baut das Modell inkl. Gebinde-Zeilen für {@code auftragspositionId}.
     */
    public static Model ladeModel(int auftragspositionId, String art, String haltbarkeit, String verarbeitung,
                                    AuftragspositionService auftragspositionService) {
        // The given id is passed to ladeGebindeZeilen as its auftragId, so the rows are the active
        // positions that findByAuftrag returns for that number.
        List<GebindeZeile> zeilen = ladeGebindeZeilen(auftragspositionId, auftragspositionService);
        return new Model(auftragspositionId, art, haltbarkeit, verarbeitung, zeilen);
    }

    /**
     * Mappt eine Subauftrag-Zeile auf {@link Model} (inkl. Gebinde-Daten).
     *
     * @throws NumberFormatException wenn keine gültige Auftrag-ID
     */
    public static Model fromSubauftragMap(Map<String, Object> subauftrag,
                                            AuftragspositionService auftragspositionService) throws NumberFormatException {
        // toString accepts both an Integer and a numeric String. A missing or blank value throws
        // before any service call, and non-numeric text makes parseInt throw.
        Object auftragIdObj = subauftrag.get("Auftrag_ID");
        String auftragIdStr = auftragIdObj != null ? auftragIdObj.toString() : "";
        if (auftragIdStr == null || auftragIdStr.trim().isEmpty()) {
            throw new NumberFormatException("Keine Auftragsposition-ID");
        }
        int id = Integer.parseInt(auftragIdStr.trim());
        // Map keys go to Model fields as Rohstoff→art, Verarbeitung→haltbarkeit and
        // Filtration→verarbeitung. buildCard uses the same pairing for its labels, so each value
        // appears under the heading of its source key.
        String artStr = subauftrag.get("Rohstoff") != null ? subauftrag.get("Rohstoff").toString() : "";
        String haltbarkeitStr = subauftrag.get("Verarbeitung") != null ? subauftrag.get("Verarbeitung").toString() : "";
        String verarbeitungStr = subauftrag.get("Filtration") != null ? subauftrag.get("Filtration").toString() : "";
        return ladeModel(id, artStr, haltbarkeitStr, verarbeitungStr, auftragspositionService);
    }

    /**
     * Builds the card as a vertical stack of the header and bodyStack. Every height cap below is
     * computed from a preferred size, so fonts and content must be set before those lines run.
     */
    private static JPanel buildCard(Model model, int gebindeBlockMinHeightPx, Runnable onEditIconClick) {
        final String auftragIdStr = String.valueOf(model.auftragspositionId);
        // One arc is used for the fill, the border and the clip, so all three corners line up.
        final int cardArc = 12;

        // The card is non-opaque and paints its own white rounded fill. paintChildren clips the
        // children to the same shape, so the opaque header does not cover the corners. paint draws
        // the border after super.paint, so it lies on top of the children.
        JPanel card = new JPanel() {
            @Override
            protected void paintComponent(Graphics g) {
                Graphics2D g2 = (Graphics2D) g.create();
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                int w = getWidth();
                int h = getHeight();
                g2.setColor(Color.WHITE);
                // Using w - 1 and h - 1 keeps the shape's right and bottom edges inside the
                // component bounds.
                g2.fillRoundRect(0, 0, w - 1, h - 1, cardArc, cardArc);
                g2.dispose();
            }

            @Override
            public void paint(Graphics g) {
                super.paint(g);
                Graphics2D g2 = (Graphics2D) g.create();
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                int w = getWidth();
                int h = getHeight();
                g2.setColor(DesignTokens.COLOR_BORDER_STRONG);
                g2.drawRoundRect(0, 0, w - 1, h - 1, cardArc, cardArc);
                g2.dispose();
            }

            /** Inhalte auf die abgerundeten Kartenecken begrenzen. */
            @Override
            public void paintChildren(Graphics g) {
                Graphics2D g2 = (Graphics2D) g.create();
                g2.clip(new RoundRectangle2D.Float(0, 0, getWidth(), getHeight(), cardArc, cardArc));
                super.paintChildren(g2);
                g2.dispose();
            }
        };
        card.setLayout(new BoxLayout(card, BoxLayout.Y_AXIS));
        // Non-opaque, so Swing also repaints the parent behind the corners left outside the
        // rounded fill.
        card.setOpaque(false);
        card.setBorder(BorderFactory.createEmptyBorder());
        card.setAlignmentX(Component.LEFT_ALIGNMENT);

        JPanel header = new JPanel(new BorderLayout(12, 0));
        header.setOpaque(true);
        header.setBackground(DesignTokens.BG_PAGE_CLIENT);
        // A 1 px bottom line separates the header from the body, inside 12/16 px padding.
        header.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createMatteBorder(0, 0, 1, 0, DesignTokens.COLOR_BORDER),
                BorderFactory.createEmptyBorder(12, 16, 12, 16)));
        header.setAlignmentX(Component.LEFT_ALIGNMENT);

        JLabel title = new JLabel("Auftragsposition #" + auftragIdStr);
        title.setFont(Config.getAppFont().deriveFont(Font.BOLD, 14f));
        title.setForeground(DesignTokens.TEXT_PRIMARY);
        header.add(title, BorderLayout.WEST);

        // headerEast is added even when empty, so the header layout is the same with or without
        // the button.
        JPanel headerEast = new JPanel(new FlowLayout(FlowLayout.RIGHT, 6, 0));
        headerEast.setOpaque(false);
        if (onEditIconClick != null) {
            JButton btnPostenBearbeiten = new JButton("Posten bearbeiten");
            // If the icon fails to load, only a warning is logged and the button keeps its text.
            try {
                ImageIcon editIcon = SvgLoader.loadSvgIcon("/rsc/Icon/svg/file-edit.svg", 20, 20);
                if (editIcon != null) {
                    btnPostenBearbeiten.setIcon(editIcon);
                    btnPostenBearbeiten.setIconTextGap(8);
                }
            } catch (Exception e) {
                logger.logWarning("AuftragspositionKarte: Bearbeiten-Icon: " + e.getMessage());
            }
            btnPostenBearbeiten.setBorderPainted(false);
            btnPostenBearbeiten.setContentAreaFilled(false);
            btnPostenBearbeiten.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            btnPostenBearbeiten.setFocusable(false);
            btnPostenBearbeiten.setFont(Config.getAppFont().deriveFont(Font.BOLD, 13f));
            btnPostenBearbeiten.setForeground(DesignTokens.COLOR_SELECTION);
            btnPostenBearbeiten.setBorder(BorderFactory.createEmptyBorder(2, 8, 2, 0));
            // The button also receives the recursive double-click listener, since it is in the
            // tree when that listener is installed.
            btnPostenBearbeiten.addActionListener(e -> onEditIconClick.run());
            headerEast.add(btnPostenBearbeiten);
        }
        header.add(headerEast, BorderLayout.EAST);

        // The maximum height is at least 48. With a preferred height of 40, the cap is 48, so
        // BoxLayout may stretch the header up to 48 px when there is spare height.
        int headerH = header.getPreferredSize().height;
        header.setMaximumSize(new Dimension(Integer.MAX_VALUE, Math.max(headerH, 48)));
        card.add(header);

        JPanel bodyStack = new JPanel();
        bodyStack.setLayout(new BoxLayout(bodyStack, BoxLayout.Y_AXIS));
        bodyStack.setOpaque(false);
        bodyStack.setAlignmentX(Component.LEFT_ALIGNMENT);
        bodyStack.setBorder(BorderFactory.createEmptyBorder(14, 16, 16, 16));

        // All three columns have weightx 1 and share extra width equally. The first two keep a 14
        // px right gap; the last has none.
        JPanel metaGrid = new JPanel(new GridBagLayout());
        metaGrid.setOpaque(false);
        metaGrid.setAlignmentX(Component.LEFT_ALIGNMENT);
        GridBagConstraints gc = new GridBagConstraints();
        gc.gridy = 0;
        gc.anchor = GridBagConstraints.NORTHWEST;
        gc.fill = GridBagConstraints.HORIZONTAL;
        gc.weightx = 1;
        gc.insets = new Insets(0, 0, 10, 14);
        gc.gridx = 0;
        metaGrid.add(createMetaField("Rohstoff", model.art), gc);
        gc.gridx = 1;
        metaGrid.add(createMetaField("Verarbeitung", model.haltbarkeit), gc);
        gc.gridx = 2;
        gc.insets = new Insets(0, 0, 10, 0);
        metaGrid.add(createMetaField("Filtration", model.verarbeitung), gc);

        // The height is capped at the preferred height, so the grid does not take extra vertical
        // space.
        Dimension metaPref = metaGrid.getPreferredSize();
        metaGrid.setMaximumSize(new Dimension(Integer.MAX_VALUE, metaPref.height));
        bodyStack.add(metaGrid);

        bodyStack.add(Box.createVerticalStrut(4));

        JPanel gebindeBlock = new JPanel();
        gebindeBlock.setLayout(new BoxLayout(gebindeBlock, BoxLayout.Y_AXIS));
        gebindeBlock.setOpaque(false);
        gebindeBlock.setAlignmentX(Component.LEFT_ALIGNMENT);
        // The minimum height keeps the block from shrinking below the configured size when the
        // card is squeezed.
        gebindeBlock.setMinimumSize(new Dimension(0, gebindeBlockMinHeightPx));

        JLabel gebindeTitle = new JLabel("AUFTRAGSPOSITIONEN");
        gebindeTitle.setFont(Config.getAppFont().deriveFont(Font.BOLD, 11f));
        gebindeTitle.setForeground(DesignTokens.TEXT_SECONDARY);
        gebindeTitle.setAlignmentX(Component.LEFT_ALIGNMENT);
        gebindeTitle.setBorder(BorderFactory.createEmptyBorder(0, 0, 8, 0));
        gebindeBlock.add(gebindeTitle);

        // With no rows, a single italic placeholder is shown instead.
        if (model.gebindeZeilen.isEmpty()) {
            JLabel empty = new JLabel("Keine Auftragspositionen");
            empty.setFont(Config.getAppFont().deriveFont(Font.ITALIC, 12f));
            empty.setForeground(DesignTokens.TEXT_DISABLED);
            empty.setAlignmentX(Component.LEFT_ALIGNMENT);
            gebindeBlock.add(empty);
        } else {
            for (int i = 0; i < model.gebindeZeilen.size(); i++) {
                GebindeZeile z = model.gebindeZeilen.get(i);
                gebindeBlock.add(createGebindeRow(z.gebindeName, z.mengeLine));
                // A 6 px strut goes between rows only, not after the last one.
                if (i < model.gebindeZeilen.size() - 1) {
                    gebindeBlock.add(Box.createVerticalStrut(6));
                }
            }
        }

        // Gebinde-Block nur so hoch wie der Inhalt (min. gebindeBlockMinHeightPx).
        int gebindePrefH = gebindeBlock.getPreferredSize().height;
        // Example: a preferred height of 60 with a minimum of 88 gives a cap of 88; a preferred
        // height of 120 gives 120.
        int gebindeCapH = Math.max(gebindePrefH, gebindeBlockMinHeightPx);
        gebindeBlock.setMaximumSize(new Dimension(Integer.MAX_VALUE, gebindeCapH));
        bodyStack.add(gebindeBlock);

        // Pinning bodyStack to its preferred height keeps the whole card from growing vertically.
        bodyStack.setMaximumSize(new Dimension(Integer.MAX_VALUE, bodyStack.getPreferredSize().height));
        card.add(bodyStack);

        return card;
    }

    private static JPanel createMetaField(String label, String value) {
        // Null, blank or "null" in any letter case is shown as "—".
        String raw = value != null ? value.trim() : "";
        String v = (raw.isEmpty() || "null".equalsIgnoreCase(raw)) ? "—" : raw;
        JLabel vl = new JLabel(v);
        return createMetaField(label, vl);
    }

    /**
     * Metafeld: obere Beschriftung + untere fette Wertzeile.
     */
    public static JPanel createMetaField(String label, JLabel valueLabel) {
        // The given label is changed in place (font, colour, alignment) and placed under the
        // caption, so callers can keep a reference and update its text later.
        JPanel p = new JPanel();
        p.setLayout(new BoxLayout(p, BoxLayout.Y_AXIS));
        p.setOpaque(false);

        JLabel l = new JLabel(label);
        l.setFont(Config.getAppTextFont());
        l.setForeground(DesignTokens.TEXT_SECONDARY);
        l.setAlignmentX(Component.LEFT_ALIGNMENT);

        // If getAppTextFont returns null, the value falls back to a bold 14 pt app font.
        Font valueFont = Config.getAppTextFont();
        valueLabel.setFont(valueFont != null ? valueFont.deriveFont(Font.BOLD) : Config.getAppFont().deriveFont(Font.BOLD, 14f));
        valueLabel.setForeground(DesignTokens.TEXT_PRIMARY);
        valueLabel.setAlignmentX(Component.LEFT_ALIGNMENT);

        p.add(l);
        p.add(Box.createVerticalStrut(2));
        p.add(valueLabel);
        return p;
    }

    private static JPanel createGebindeRow(String gebindeName, String mengeLine) {
        // The row paints a rounded fill and border like the card, but does not clip its children.
        final int rowArc = 8;
        JPanel row = new JPanel(new BorderLayout(10, 0)) {
            @Override
            protected void paintComponent(Graphics g) {
                Graphics2D g2 = (Graphics2D) g.create();
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                int w = getWidth();
                int h = getHeight();
                g2.setColor(DesignTokens.BG_PAGE_CLIENT);
                g2.fillRoundRect(0, 0, w - 1, h - 1, rowArc, rowArc);
                g2.dispose();
            }

            @Override
            public void paint(Graphics g) {
                super.paint(g);
                Graphics2D g2 = (Graphics2D) g.create();
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                int w = getWidth();
                int h = getHeight();
                g2.setColor(DesignTokens.COLOR_BORDER_STRONG);
                g2.drawRoundRect(0, 0, w - 1, h - 1, rowArc, rowArc);
                g2.dispose();
            }
        };
        row.setOpaque(false);
        row.setBorder(BorderFactory.createEmptyBorder(8, 12, 8, 12));
        row.setAlignmentX(Component.LEFT_ALIGNMENT);
        // Each row is at most 52 px tall but may stretch across the full width.
        row.setMaximumSize(new Dimension(Integer.MAX_VALUE, 52));

        JPanel west = new JPanel(new FlowLayout(FlowLayout.LEFT, 10, 0));
        west.setOpaque(false);
        ImageIcon packIcon = SvgLoader.loadSvgIcon("/rsc/Icon/svg/box-open-full.svg", 20, 20);
        // When the icon cannot be loaded, the 28 px icon box is left out and only the name is
        // shown.
        if (packIcon != null) {
            JPanel iconBox = new JPanel(new BorderLayout());
            iconBox.setOpaque(true);
            iconBox.setBackground(DesignTokens.BG_TABLE_ALT);
            // Preferred, minimum and maximum sizes are all 28×28, so FlowLayout keeps the box
            // square around the 20 px icon.
            iconBox.setPreferredSize(new Dimension(28, 28));
            iconBox.setMinimumSize(new Dimension(28, 28));
            iconBox.setMaximumSize(new Dimension(28, 28));
            iconBox.setBorder(new LineBorder(DesignTokens.COLOR_BORDER, 1, true));
            JLabel ic = new JLabel(packIcon);
            ic.setHorizontalAlignment(SwingConstants.CENTER);
            iconBox.add(ic, BorderLayout.CENTER);
            west.add(iconBox);
        }
        JLabel name = new JLabel(gebindeName != null ? gebindeName : "");
        name.setFont(Config.getAppFont().deriveFont(Font.BOLD, 13f));
        name.setForeground(DesignTokens.TEXT_PRIMARY);
        west.add(name);
        row.add(west, BorderLayout.WEST);

        JPanel mengePanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 4, 0));
        mengePanel.setOpaque(false);
        // An empty mengeLine leaves the right-hand panel empty.
        if (mengeLine != null && !mengeLine.isEmpty()) {
            addGebindeMengeLineSegments(mengePanel, mengeLine);
        }
        row.add(mengePanel, BorderLayout.EAST);

        return row;
    }

    /**
     * Menge / Verpackung in der rechten Zeile: Wert fett, Anzeigename (z. B. „Verpackung:“) normal.
     */
    private static void addGebindeMengeLineSegments(JPanel mengePanel, String mengeLine) {
        // Splits on the literal " · "; limit -1 keeps trailing empty segments. Example: "Menge: 10
        // Stk. · Verpackung: 48 Stk." gives "Menge: " plain, "10 Stk." bold, " · ", "Verpackung: "
        // plain and "48 Stk." bold.
        String[] segs = mengeLine.split(Pattern.quote(" · "), -1);
        for (int si = 0; si < segs.length; si++) {
            // The separator is added before every segment after the first, even one that is then
            // skipped as empty.
            if (si > 0) {
                JLabel trenn = new JLabel(" · ");
                trenn.setFont(Config.getAppFont().deriveFont(Font.PLAIN, 13f));
                trenn.setForeground(DesignTokens.TEXT_SECONDARY);
                mengePanel.add(trenn);
            }
            String seg = segs[si].trim();
            if (seg.isEmpty()) {
                continue;
            }
            int colon = seg.indexOf(':');
            // Only a colon after the first character splits label from value; a segment with no
            // colon, or one starting with a colon, is shown whole as plain text.
            if (colon > 0) {
                JLabel lab = new JLabel(seg.substring(0, colon + 1) + " ");
                lab.setFont(Config.getAppFont().deriveFont(Font.PLAIN, 13f));
                lab.setForeground(DesignTokens.TEXT_SECONDARY);
                mengePanel.add(lab);

                String val = seg.substring(colon + 1).trim();
                JLabel valLab = new JLabel(val);
                valLab.setFont(Config.getAppFont().deriveFont(Font.BOLD, 13f));
                valLab.setForeground(DesignTokens.TEXT_PRIMARY);
                mengePanel.add(valLab);
            } else {
                JLabel mv = new JLabel(seg);
                mv.setFont(Config.getAppFont().deriveFont(Font.PLAIN, 13f));
                mv.setForeground(DesignTokens.TEXT_PRIMARY);
                mengePanel.add(mv);
            }
        }
    }

    /**
     * Adds the same listener instance depth-first to the root and every JComponent below it.
     * Components added later do not get it.
     */
    private static void addRecursiveMouseListener(JComponent root, MouseListener listener) {
        root.addMouseListener(listener);
        for (Component c : root.getComponents()) {
            if (c instanceof JComponent) {
                addRecursiveMouseListener((JComponent) c, listener);
            }
        }
    }
}
