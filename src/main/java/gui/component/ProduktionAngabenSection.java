/*
 * Builds Swing rows of three bordered cards for Rohstoff, Verarbeitung and Filtration, all sharing
 * one card anatomy of a grey header strip over a padded body. The read-only AchsenBadgeRow fills
 * each card with a ProduktAttributChip, whose icon comes from maps built out of
 * ProductConfigurationManager data, or with a dash when no chip is returned. Below each chip sits
 * a hidden account line that shows either a text label or an embedded account combo. The editable
 * path, createAchsenCombos, puts caller-supplied components and optional account combos into the
 * same card layout, and both rows lay out their cards with the same GridBag settings.
 */
package gui.component;

import core.Config;
import core.ProductConfigurationManager;

import gui.DesignTokens;
import gui.util.ProduktionErfassenVorlage;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Collections;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Produktionsdaten-Abschnitt mit drei Achsen-Karten (Rohstoff, Verarbeitung,
 * Filtration).
 *
 * <p>Editierbar als Kombis oder read-only als Badges mit daten-getriebener
 * Icon-Auswahl.
 */
public final class ProduktionAngabenSection {

    /**
     * Light grey background for the header strip; only createDetailKarte uses it.
     */
    private static final Color CARD_HEADER_BG = new Color(245, 245, 247);

    /**
     * Not instantiable; callers use the static factories and the nested row class.
     */
    private ProduktionAngabenSection() {
    }

    // =========================================================================
    // AchsenBadgeRow – Read-only 3-col row of attribute cards
    // =========================================================================

    /** 3-col row of attribute badge cards used in read-only views. */
    public static final class AchsenBadgeRow extends JPanel {

        /**
         * Chip hosts, one per card; setChip replaces their single child on every setze call.
         */
        private final JPanel artHost;
        private final JPanel haltbarkeitHost;
        private final JPanel filtrationHost;
        /**
         * Text-mode account labels, each wrapped by the matching Zeile panel declared below.
         */
        private final JLabel kontoRohstoff;
        private final JLabel kontoVerarbeitung;
        private final JLabel kontoFiltration;
        /**
         * Account line panels, hidden at first; setKontoZeile toggles their visibility, and
         * embedKontoCombo can swap their label for a combo.
         */
        private final JPanel kontoRohstoffZeile;
        private final JPanel kontoVerarbeitungZeile;
        private final JPanel kontoFiltrationZeile;
        /**
         * Trimmed Verarbeitung value from the last setze call, returned by getVerarbeitung; it is
         * empty until setze runs.
         */
        private String haltbarkeit = "";

        public AchsenBadgeRow() {
            setLayout(new BorderLayout());
            setOpaque(false);
            setAlignmentX(Component.LEFT_ALIGNMENT);

            // The hosts and account lines must exist before the cards are built, because
            // achsenKarteBody puts these same instances into the card bodies.
            artHost = ProduktionAngabenSection.chipHost();
            haltbarkeitHost = ProduktionAngabenSection.chipHost();
            filtrationHost = ProduktionAngabenSection.chipHost();
            kontoRohstoff = createKontoLabel();
            kontoVerarbeitung = createKontoLabel();
            kontoFiltration = createKontoLabel();
            kontoRohstoffZeile = kontoZeile(kontoRohstoff);
            kontoVerarbeitungZeile = kontoZeile(kontoVerarbeitung);
            kontoFiltrationZeile = kontoZeile(kontoFiltration);

            final JPanel zeile = new JPanel(new GridBagLayout());
            zeile.setOpaque(false);

            final GridBagConstraints gbc = new GridBagConstraints();
            gbc.gridy   = 0;
            gbc.fill    = GridBagConstraints.BOTH;
            gbc.weightx = 1.0;
            gbc.weighty = 1.0;
            // Equal weights split the width evenly between the three cards, and the right inset of
            // 10 leaves a gap after each card; the last card resets it to zero so the row ends
            // flush.
            gbc.insets  = new Insets(0, 0, 0, 10);

            gbc.gridx = 0;
            zeile.add(createDetailKarte("Rohstoff",
                    achsenKarteBody(artHost, kontoRohstoffZeile)), gbc);
            gbc.gridx = 1;
            zeile.add(createDetailKarte("Verarbeitung",
                    achsenKarteBody(haltbarkeitHost, kontoVerarbeitungZeile)), gbc);
            gbc.gridx  = 2;
            gbc.insets = new Insets(0, 0, 0, 0);
            zeile.add(createDetailKarte("Filtration",
                    achsenKarteBody(filtrationHost, kontoFiltrationZeile)), gbc);

            add(zeile, BorderLayout.CENTER);
        }

        @Override
        public Dimension getMaximumSize() {
            // Volle Breite, aber nur die bevorzugte Höhe, damit BoxLayout die Zeile nicht streckt.
            final Dimension pref = getPreferredSize();
            return new Dimension(Integer.MAX_VALUE, pref.height);
        }

        /** Setzt die Attribut-Badges für Art, Verarbeitung und Filtration. */
        public void setze(String art, String verarbeitung, String filtration) {
            // A null value becomes "", so getVerarbeitung never returns null; only this stored
            // copy is trimmed, and the chip factories below get the raw argument.
            this.haltbarkeit = verarbeitung != null ? verarbeitung.trim() : "";

            // The icon maps are rebuilt from the configuration on every call, and a failed lookup
            // yields an empty map. If a factory returns null, setChip shows a dash in place of a
            // chip.
            setChip(artHost, ProduktAttributChip.forProduktart(art,
                    ProduktAttributChip.resolveProduktartIcon(artIcons(), art)));
            setChip(haltbarkeitHost, ProduktAttributChip.forVerarbeitung(verarbeitung,
                    ProduktAttributChip.resolveVerarbeitungIcon(verarbeitungIcons(), verarbeitung)));
            setChip(filtrationHost, ProduktAttributChip.forFiltration(filtration,
                    ProduktAttributChip.resolveFiltrationIcon(filtrationIcons(), filtration)));

            // Children were swapped, so layout must be recomputed before the new chips show up
            // correctly.
            revalidate();
            repaint();
        }

        /** Setzt Konto-Zeilen unter den Attributen (nur wenn Wert nicht leer). */
        public void setzeKonten(String kontoRohstoffText, String kontoVerarbeitungText,
                                 String kontoFiltrationText) {
            // Each account value is shown only if it is non-blank and not a lone dash; otherwise
            // its line is hidden.
            setKontoZeile(kontoRohstoff, kontoRohstoffZeile, kontoRohstoffText);
            setKontoZeile(kontoVerarbeitung, kontoVerarbeitungZeile, kontoVerarbeitungText);
            setKontoZeile(kontoFiltration, kontoFiltrationZeile, kontoFiltrationText);
            revalidate();
            repaint();
        }

        /** Bettet Konto-Kombos unter den Attributen ein. */
        public void setzeKontoCombos(JComboBox<ProduktionskontoAuswahl.Item> kontoRohstoff,
                                   JComboBox<ProduktionskontoAuswahl.Item> kontoVerarbeitung,
                                   JComboBox<ProduktionskontoAuswahl.Item> kontoFiltration) {
            // The combos are styled before embedding. embedKontoCombo clears each account line, so
            // the line then holds a combo in place of its text label.
            ProduktionskontoAuswahl.styleKontenCombos(kontoRohstoff, kontoVerarbeitung, kontoFiltration);
            embedKontoCombo(kontoRohstoffZeile, kontoRohstoff);
            embedKontoCombo(kontoVerarbeitungZeile, kontoVerarbeitung);
            embedKontoCombo(kontoFiltrationZeile, kontoFiltration);
            revalidate();
            repaint();
        }

        /**
         * Returns the trimmed Verarbeitung, e.g. " gekocht " passed to setze gives "gekocht".
         */
        public String getVerarbeitung() {
            return haltbarkeit;
        }
    }

    /** Read-only 3-col row for product detail. */
    public static AchsenBadgeRow createAchsenBadgeRow() {
        return new AchsenBadgeRow();
    }

    // =========================================================================
    // Konto-Kombos in Attribut-Karten
    // =========================================================================

    /** Konto-Kombo unter Titel einbetten; ohne Kombo Zeile ausblenden. */
    private static void embedKontoCombo(JPanel zeile,
            JComboBox<ProduktionskontoAuswahl.Item> konto) {
        // Clearing first drops the old strut and the label or previous combo, so repeated calls
        // never stack children. The new spacing is an 8 px strut, against 6 px in text mode.
        zeile.removeAll();
        zeile.add(Box.createVerticalStrut(8));
        // A null combo leaves the line holding only the strut, and it is hidden.
        if (konto == null) {
            zeile.setVisible(false);
            return;
        }
        zeile.add(kontoComboMitTitel(konto));
        zeile.setVisible(true);
    }

    // =========================================================================
    // Konto info rows inside attribute cards (read-only detail path)
    // =========================================================================

    /** Kleiner, sekundärer Text für Konten-Zeile unter den Attribut-Badges. */
    private static JLabel createKontoLabel() {
        // Secondary text colour marks account values as less important than the chip above them.
        final JLabel label = new JLabel();
        final java.awt.Font textFont = Config.getAppTextFont();
        label.setFont(textFont);
        label.setForeground(DesignTokens.TEXT_SECONDARY);
        label.setAlignmentX(Component.LEFT_ALIGNMENT);
        return label;
    }

    /**
     * Vertical box of a 6 px strut and the label. It starts hidden, so a card shows no account
     * line until a visible value arrives.
     */
    private static JPanel kontoZeile(JLabel kontoLabel) {
        final JPanel zeile = new JPanel();
        zeile.setLayout(new BoxLayout(zeile, BoxLayout.Y_AXIS));
        zeile.setOpaque(false);
        zeile.setAlignmentX(Component.LEFT_ALIGNMENT);
        zeile.add(Box.createVerticalStrut(6));
        zeile.add(kontoLabel);
        zeile.setVisible(false);
        return zeile;
    }

    private static void setKontoZeile(JLabel label, JPanel zeile, String wert) {
        final String t = wert != null ? wert.trim() : "";
        // Example: "  4711 " becomes "4711", shown with the same tooltip; "—" or "   " clears the
        // text, removes the tooltip and hides the line.
        final boolean sichtbar = !t.isEmpty() && !"—".equals(t);
        label.setText(sichtbar ? t : "");
        label.setToolTipText(sichtbar ? t : null);
        zeile.setVisible(sichtbar);
    }

    // =========================================================================
    // Shared card anatomy: header strip + body
    // =========================================================================

    private static JPanel achsenKarteBody(JPanel chipHost, JPanel kontoZeile) {
        // Vertical stack of the chip host above the account line, padded 10/12/11/12 like the
        // editable body so both views line up.
        final JPanel body = new JPanel();
        body.setLayout(new BoxLayout(body, BoxLayout.Y_AXIS));
        body.setOpaque(true);
        body.setBackground(ProduktionErfassenVorlage.SURFACE);
        body.setBorder(BorderFactory.createEmptyBorder(10, 12, 11, 12));
        chipHost.setAlignmentX(Component.LEFT_ALIGNMENT);
        body.add(chipHost);
        body.add(kontoZeile);
        return body;
    }

    /** Gemeinsame Kartenanatomie für editierbare und read-only Achsen. */
    private static JPanel createDetailKarte(String header, JComponent body) {
        // The 1 px border frames the whole card, with the header strip at NORTH and the body
        // filling CENTER.
        final JPanel card = new JPanel(new BorderLayout());
        card.setOpaque(true);
        card.setBackground(ProduktionErfassenVorlage.SURFACE);
        card.setBorder(BorderFactory.createLineBorder(DesignTokens.COLOR_BORDER, 1));

        final JPanel top = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        top.setOpaque(true);
        top.setBackground(CARD_HEADER_BG);
        // The bottom matte line separates the header from the body, and the empty border pads the
        // header text.
        top.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createMatteBorder(0, 0, 1, 0, DesignTokens.COLOR_BORDER),
                BorderFactory.createEmptyBorder(6, 11, 5, 11)));

        final JLabel topLbl = new JLabel(header);
        final java.awt.Font textFont = Config.getAppTextFont();
        // Uses the bold app text font; if that is null, it falls back to a 14 pt bold font derived
        // from Config.getAppFont.
        topLbl.setFont(textFont != null ? textFont.deriveFont(Font.BOLD)
                : Config.getAppFont().deriveFont(Font.BOLD, 14f));
        topLbl.setForeground(DesignTokens.TEXT_PRIMARY);
        top.add(topLbl);

        card.add(top, BorderLayout.NORTH);
        card.add(body, BorderLayout.CENTER);
        return card;
    }

    // =========================================================================
    // Icon / Badge helpers (daten-getrieben via gui.component.ProduktAttributChip)
    // =========================================================================

    private static JPanel chipHost() {
        // Left-aligned with zero gaps so the chip sits at the body's padding edge; it is
        // transparent so the card surface shows through.
        final JPanel host = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        host.setOpaque(false);
        return host;
    }

    private static void setChip(JPanel host, ProduktAttributChip chip) {
        // Removing first keeps exactly one child, either the chip or the dash placeholder.
        host.removeAll();
        if (chip != null) {
            host.add(chip);
        } else {
            final JLabel dash = new JLabel("—");
            dash.setFont(ProduktionErfassenVorlage.kachelValueFont());
            dash.setForeground(DesignTokens.TEXT_PRIMARY);
            host.add(dash);
        }
        host.revalidate();
        host.repaint();
    }

    /**
     * Any exception from the configuration manager or from building the map is swallowed and an
     * empty map is returned, so showing the row does not fail on a configuration error. The same
     * pattern is used for filtration and processing icons.
     */
    private static Map<String, String> artIcons() {
        try {
            return ProduktAttributChip.buildIconMap(
                    ProductConfigurationManager.getInstance().getAlleRohstoffeMitID());
        } catch (Exception e) {
            return Collections.emptyMap();
        }
    }

    private static Map<String, String> filtrationIcons() {
        try {
            return ProduktAttributChip.buildIconMap(
                    ProductConfigurationManager.getInstance().getAlleFiltrationenMitID());
        } catch (Exception e) {
            return Collections.emptyMap();
        }
    }

    private static Map<String, String> verarbeitungIcons() {
        try {
            return ProduktAttributChip.buildIconMap(
                    ProductConfigurationManager.getInstance().getAlleVerarbeitungenMitID());
        } catch (Exception e) {
            return Collections.emptyMap();
        }
    }

    // =========================================================================
    // Editierbare Achsen-Zeile (Kombis + optionale Konten)
    // =========================================================================

    /** 3-col combo row: Rohstoffart | Verarbeitung | Filtration (no product dropdown). */
    public static JPanel createAchsenCombos(
            JComponent artStack,
            JComboBox<String> verarbeitung,
            JComboBox<String> filtration) {
        // Delegates with three null account combos, so the cards get no account section.
        return createAchsenCombos(artStack, verarbeitung, filtration,
                null, null, null);
    }

    /**
     * Produktart-Stack als Achse 1, Verarbeitung/Filtration als Kombis;
     * Konto-Kombos je Achse optional.
     */
    public static JPanel createAchsenCombos(
            JComponent artStack,
            JComboBox<String> verarbeitung,
            JComboBox<String> filtration,
            JComboBox<ProduktionskontoAuswahl.Item> kontoRohstoff,
            JComboBox<ProduktionskontoAuswahl.Item> kontoVerarbeitung,
            JComboBox<ProduktionskontoAuswahl.Item> kontoFiltration) {
        // Styling runs only when at least one account combo is given; any missing ones are passed
        // on as null.
        if (kontoRohstoff != null || kontoVerarbeitung != null || kontoFiltration != null) {
            ProduktionskontoAuswahl.styleKontenCombos(kontoRohstoff, kontoVerarbeitung, kontoFiltration);
        }
        final JPanel zeile = new JPanel(new GridBagLayout());
        zeile.setOpaque(false);

        final GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridy   = 0;
        gbc.fill    = GridBagConstraints.BOTH;
        gbc.weightx = 1.0;
        gbc.weighty = 1.0;
        gbc.insets  = new Insets(0, 0, 0, 10);

        // Same grid as AchsenBadgeRow: equal widths and a 10 px gap, except after the last card.
        gbc.gridx = 0;
        zeile.add(createDetailKarte("Rohstoff",
                achsenComboKarteBody(artStack, kontoRohstoff)), gbc);
        gbc.gridx = 1;
        zeile.add(createDetailKarte("Verarbeitung",
                achsenComboKarteBody(verarbeitung, kontoVerarbeitung)), gbc);
        gbc.gridx  = 2;
        gbc.insets = new Insets(0, 0, 0, 0);
        zeile.add(createDetailKarte("Filtration",
                achsenComboKarteBody(filtration, kontoFiltration)), gbc);

        return zeile;
    }

    private static JPanel achsenComboKarteBody(JComponent achse,
            JComboBox<ProduktionskontoAuswahl.Item> konto) {
        final JPanel body = new JPanel();
        body.setLayout(new BoxLayout(body, BoxLayout.Y_AXIS));
        body.setOpaque(true);
        body.setBackground(ProduktionErfassenVorlage.SURFACE);
        body.setBorder(BorderFactory.createEmptyBorder(10, 12, 11, 12));
        // Wrapping the component in a BorderLayout panel makes it fill the card width. Its
        // unbounded maximum size lets BoxLayout also give it spare height, while the account
        // column below is capped.
        final JPanel achseWrap = new JPanel(new BorderLayout());
        achseWrap.setOpaque(false);
        achseWrap.setAlignmentX(Component.LEFT_ALIGNMENT);
        achseWrap.add(achse, BorderLayout.CENTER);
        achseWrap.setMaximumSize(new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE));
        body.add(achseWrap);
        // Unlike the read-only row, nothing is added when there is no combo, not even a hidden
        // placeholder.
        if (konto != null) {
            body.add(Box.createVerticalStrut(8));
            body.add(kontoComboMitTitel(konto));
        }
        return body;
    }

    private static JPanel kontoComboMitTitel(
            JComboBox<ProduktionskontoAuswahl.Item> konto) {
        konto.setAlignmentX(Component.LEFT_ALIGNMENT);
        // The height is at least 28: a preferred height of 24 becomes 28, while 32 stays 32. The
        // width of 120 is only a base, because the maximum width is unbounded and BoxLayout can
        // stretch the combo.
        final int h = Math.max(28, konto.getPreferredSize().height);
        konto.setPreferredSize(new Dimension(120, h));
        konto.setMaximumSize(new Dimension(Integer.MAX_VALUE, h));

        final JPanel col = ProduktionErfassenVorlage.createLabeledColumn(
                "Konto", konto);
        col.setAlignmentX(Component.LEFT_ALIGNMENT);
        // The column is capped at the combo height plus 22 for the "Konto" title, e.g. 50 when h
        // is 28, so BoxLayout cannot stretch it vertically.
        col.setMaximumSize(new Dimension(Integer.MAX_VALUE, h + 22));
        return col;
    }

    /** Wraps a section body in a full-width panel. */
    public static JPanel wrapFullWidth(JComponent inner) {
        // BorderLayout CENTER stretches the inner component across the full width of the wrapper.
        final JPanel wrap = new JPanel(new BorderLayout());
        wrap.setOpaque(false);
        wrap.add(inner, BorderLayout.CENTER);
        return wrap;
    }

}
