package util;

import core.ProductConfigurationManager;

import dto.AuftragspositionDTO;
import dto.GebindeDTO;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.swing.JComboBox;

import service.AuftragspositionService;
import service.GebindeService;

/**
 * Helper for free-text package names of type {@code Sonstiges: <Name>}.
 * <p>
 * Stores them as a <em>temporary product</em> ({@code status = 'temporaer'}).
 * </p>
 */
public final class SonstigesGebindeSupport {

    /** Präfix wie im Auftrag / Rechnung. */
    public static final String PREFIX = "Sonstiges: ";

    /** Eintrag am Ende der klassischen Gebindelisten (Legacy). */
    public static final String COMBO_EINTRAG = "Benutzerdefiniert...";

    /** Icon für „Neuen Eintrag anlegen“. */
    public static final String CUSTOMIZE_ICON_PATH = "/rsc/Icon/svg/customize.svg";

    /** Interne Sortierung für temporäre Produkte (stehen hinter regulären Sorten). */
    private static final int TEMPORAER_SORTIERUNG = 9999;

    private SonstigesGebindeSupport() {
    }

    /**
     * Listenanzeige: nur Produktname (z. B. „60er“), kein „Sonstiges: “-Präfix.
     */
    public static String anzeigeBezeichnung(String bezeichnung) {
        // Null becomes an empty string, so list rendering never has to handle null.
        if (bezeichnung == null) {
            return "";
        }
        String t = bezeichnung.trim();
        // The prefix check is case-sensitive and runs after trimming. For example, "Sonstiges:
        // 60er" becomes "60er".
        if (t.startsWith(PREFIX)) {
            return t.substring(PREFIX.length()).trim();
        }
        return t;
    }

    /** Platzhalter-Zeile in der Combo (Wechsel zum freien Textfeld). */
    public static boolean istComboPlatzhalter(String name) {
        if (name == null) {
            return false;
        }
        String n = name.trim();
        // Exact, case-sensitive match after trimming; both the three-dot and the ellipsis spelling
        // count as a placeholder.
        return COMBO_EINTRAG.equals(n)
                || "Sonstiges...".equals(n)
                || "Sonstiges…".equals(n)
                || "Sonstiges".equals(n);
    }

    /** Prüft, ob temporäre Produkte aktuell über die Konfiguration erlaubt sind. */
    public static boolean istSonstigesErlaubt() {
        return ProductConfigurationManager.getInstance().istSonstigesErlaubt();
    }

    /**
     * Kanonischer Gebinde.bezeichnung-Wert für den DB-Lookup: Freitext mit Präfix.
     */
    public static String kanonischeBezeichnung(String freitext) {
        if (freitext == null) {
            // Null or blank input yields the prefix without its trailing space, which is not equal
            // to PREFIX.
            return PREFIX.trim();
        }
        String t = freitext.trim();
        if (t.isEmpty()) {
            return PREFIX.trim();
        }
        // Text that already carries the prefix is kept unchanged, so repeated calls never double
        // it. For example, "60er" becomes "Sonstiges: 60er".
        return t.startsWith(PREFIX) ? t : PREFIX + t;
    }

    /**
     * Legt ein temporäres Produkt NUR mit Bezeichnung an – ohne Menge/Kategorie.
     *
     * @return die neue Gebinde-ID
     */
    public static Integer erstelleTemporaerNurBezeichnung(String freitext) throws SQLException {
        String bezeichnung = kanonischeBezeichnung(freitext);
        Integer id = ProductConfigurationManager.getInstance()
                .addGebindeAndGetId(bezeichnung, null, null, null, null, null,
                        TEMPORAER_SORTIERUNG, "temporaer");
        if (id == null) {
            throw new SQLException("Temporäres Gebinde konnte nicht angelegt werden.");
        }
        // The cache is cleared after the insert so later lookups see the new product.
        ProductConfigurationManager.getInstance().clearCache();
        return id;
    }


    /**
     * True, wenn das Gebinde als unvollständiges temporäres Produkt erfasst wurde
     * (mindestens Menge oder Kategorie fehlt).
     */
    public static boolean istUnvollstaendig(GebindeDTO gebinde) {
        if (gebinde == null) {
            return false;
        }
        String status = gebinde.getStatus();
        if (status == null || !"temporaer".equals(status.trim())) {
            return false;
        }
        boolean mengeFehlt = gebinde.getMenge() == null;
        // A category ID of 0 or below counts as missing, the same as null.
        boolean kategorieFehlt = gebinde.getKategorieId() == null || gebinde.getKategorieId() <= 0;
        return mengeFehlt || kategorieFehlt;
    }

    /**
     * Wie {@link #istUnvollstaendig(GebindeDTO)} mit Lookup per ID.
     */
    public static boolean istUnvollstaendig(int gebindeId) {
        try {
            GebindeDTO g = new GebindeService().findById(gebindeId);
            return istUnvollstaendig(g);
        } catch (SQLException e) {
            LogManager.getInstance().logWarning("SonstigesGebinde: Prüfung Gebinde " + gebindeId + ": " + e.getMessage());
            // A lookup failure is logged and reported as complete (false) instead of being thrown.
            return false;
        }
    }

    /**
     * Liefert für einen Auftrag alle unvollständigen temporären Gebinde-Bezeichnungen
     * (aktive Positionen).
     */
    public static List<String> findeUnvollstaendigeBezeichnungenFuerAuftrag(long auftragId) throws SQLException {
        // The LinkedHashSet drops duplicate names but keeps them in position order.
        Set<String> namen = new LinkedHashSet<>();
        AuftragspositionService positionService = new AuftragspositionService();
        GebindeService gebindeService = new GebindeService();

        for (AuftragspositionDTO pos : positionService.findByAuftrag(auftragId)) {
            if (pos == null) {
                continue;
            }
            if (!"Aktiv".equals(pos.getStatus())) {
                continue;
            }
            if (pos.getGebindeId() <= 0) {
                continue;
            }
            GebindeDTO gebinde = gebindeService.findById(pos.getGebindeId());
            // A null Gebinde makes istUnvollstaendig return false, so getBezeichnung is never
            // called on null.
            if (istUnvollstaendig(gebinde) && gebinde.getBezeichnung() != null) {
                namen.add(gebinde.getBezeichnung());
            }
        }
        return new ArrayList<>(namen);
    }

    /** True für Standard-Listeneinträge (null, Platzhalter oder Legacy-„Sonstiges: ”-Zeile in der Liste). */
    public static boolean istStandardSonstigesListenEintrag(String itemName) {
        if (itemName == null) {
            return true;
        }
        // Unlike the placeholder check, the prefix test here does not trim the input.
        return istComboPlatzhalter(itemName) || itemName.startsWith(PREFIX);
    }

    /**
     * Entfernt Platzhalter-Einträge aus der Combo.
     */
    public static void entferneStandardSonstigesAusCombo(JComboBox<String> combo) {
        if (combo == null) {
            return;
        }
        // Iterates backwards so that removing an item does not shift the indexes still to be
        // visited.
        for (int i = combo.getItemCount() - 1; i >= 0; i--) {
            String item = combo.getItemAt(i);
            if (istComboPlatzhalter(item)) {
                combo.removeItemAt(i);
            }
        }
    }
}
