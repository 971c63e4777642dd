/*
 * Rewrites one ERP export invoice line from a product's quantity-price settings. applyToLine sets
 * the description first, then takes the price mode from the ErpTransferData. NACH_GEBINDE picks a
 * tier by container id via matchByGebinde, and the other active modes pick one by quantity via
 * match. RABATT then copies only the discount, while FIX and NACH_GEBINDE overwrite the fixed
 * fields through applyFixFields.
 */
package dto;

import core.ErpTransferConfig;

import java.math.BigDecimal;
import java.util.List;

import service.ErpTransferExportService.LineExportModel;

/**
 * Wählt die passende ERP-Transfer-Mengenstaffel und überschreibt die Exportdaten
 * einer Rechnungsposition (preis staffel, Fix-ERP-Felder, Rabatt).
 */
public final class ErpTransferMengenStaffelMatcher {

    private ErpTransferMengenStaffelMatcher() {}

    /** Liefert die Staffel mit größtem abMenge, die nicht größer als menge ist. */
    public static ErpTransferMengenStaffel match(List<ErpTransferMengenStaffel> staffeln, BigDecimal menge) {
        // Null or empty input yields null, as does a quantity below every threshold.
        if (staffeln == null || staffeln.isEmpty() || menge == null) {
            return null;
        }
        ErpTransferMengenStaffel best = null;
        for (ErpTransferMengenStaffel s : staffeln) {
            // Tiers without a threshold are skipped, not treated as zero.
            if (s == null || s.getAbMenge() == null) {
                continue;
            }
            // Example: with thresholds 1, 10 and 50, menge 25 returns the tier at 10, and a
            // quantity equal to a threshold counts as reached.
            if (menge.compareTo(s.getAbMenge()) >= 0) {
                // When two thresholds are equal, the earlier tier in the list is kept.
                if (best == null || s.getAbMenge().compareTo(best.getAbMenge()) > 0) {
                    best = s;
                }
            }
        }
        return best;
    }

    /** Erste Staffel, deren Bedingung-Gebinde-ID der übergebenen entspricht. */
    public static ErpTransferMengenStaffel matchByGebinde(List<ErpTransferMengenStaffel> staffeln, int gebindeId) {
        // Ids of zero or below never match.
        if (staffeln == null || staffeln.isEmpty() || gebindeId <= 0) {
            return null;
        }
        for (ErpTransferMengenStaffel s : staffeln) {
            // List order decides when several tiers share an id.
            if (s != null && s.getBedingungGebindeId() != null && s.getBedingungGebindeId() == gebindeId) {
                return s;
            }
        }
        return null;
    }

    /** Überschreibt die Exportzeile anhand von Modus und Staffel (AUS = keine Änderung außer Rechnungsbezeichnung). */
    public static void applyToLine(ErpTransferData data, String fallbackBezeichnung, BigDecimal staffelMenge, LineExportModel line) {
        // Without a container id, NACH_GEBINDE only sets the description here.
        applyToLine(data, fallbackBezeichnung, staffelMenge, null, line);
    }

    /** @param staffelMenge Menge für die Staffelsuche, bei NACH_GEBINDE nicht verwendet */
    public static void applyToLine(
            ErpTransferData data,
            String fallbackBezeichnung,
            BigDecimal staffelMenge,
            Integer bedingungGebindeId,
            LineExportModel line) {
        if (line == null) {
            return;
        }
        // The data's invoice text wins over the fallback, and both are trimmed; if both are blank,
        // the line keeps its description.
        String rechnung = data != null ? data.getErpTransferRechnungsbezeichnung() : null;
        if (rechnung != null && !rechnung.isBlank()) {
            line.bezeichnung = rechnung.trim();
        } else if (fallbackBezeichnung != null && !fallbackBezeichnung.isBlank()) {
            line.bezeichnung = fallbackBezeichnung.trim();
        }
        if (data == null) {
            return;
        }
        ErpTransferMengenPreisModus modus = data.getErpTransferMengenPreisModus();
        if (modus == null || modus == ErpTransferMengenPreisModus.AUS) {
            return;
        }
        ErpTransferMengenStaffel staffel;
        // NACH_GEBINDE ignores staffelMenge and returns without a tier unless the container id is
        // positive.
        if (modus == ErpTransferMengenPreisModus.NACH_GEBINDE) {
            if (bedingungGebindeId == null || bedingungGebindeId <= 0) {
                return;
            }
            staffel = matchByGebinde(data.erpTransferMengenStaffelnOrEmpty(), bedingungGebindeId);
        } else {
            staffel = match(data.erpTransferMengenStaffelnOrEmpty(), staffelMenge);
        }
        // Without a matching tier, only the description has changed.
        if (staffel == null) {
            return;
        }
        if (modus == ErpTransferMengenPreisModus.RABATT) {
            if (staffel.getRabattPct() != null) {
                line.rabattPct = staffel.getRabattPct();
            }
        } else if (modus == ErpTransferMengenPreisModus.FIX
                || modus == ErpTransferMengenPreisModus.NACH_GEBINDE) {
            // Runs after the description step, so a tier's own invoice text overrides it.
            applyFixFields(staffel, line);
        }
    }

    /**
     * Each tier value replaces the line's value only when it is non-null and, for text, non-blank;
     * text is trimmed.
     */
    private static void applyFixFields(ErpTransferMengenStaffel staffel, LineExportModel line) {
        if (staffel.getArtikelNr() != null && !staffel.getArtikelNr().isBlank()) {
            line.artikelNummer = staffel.getArtikelNr().trim();
        }
        if (staffel.getRechnungsbezeichnung() != null && !staffel.getRechnungsbezeichnung().isBlank()) {
            line.bezeichnung = staffel.getRechnungsbezeichnung().trim();
        }
        if (staffel.getPreis() != null) {
            line.preisProEinheit = staffel.getPreis();
        }
        // When ErpTransferConfig.isOhneMwst() is true, the line's VAT fields stay untouched.
        if (!ErpTransferConfig.isOhneMwst()) {
            if (staffel.getMwstId() != null && !staffel.getMwstId().isBlank()) {
                line.mwstId = staffel.getMwstId().trim();
                if (staffel.getMwstSatz() != null && !staffel.getMwstSatz().isBlank()) {
                    line.mwstSatz = staffel.getMwstSatz().trim();
                } else {
                    // A VAT id without a rate takes the rate that ErpTransferConfig resolves for
                    // that id.
                    line.mwstSatz = ErpTransferConfig.resolveMwstSatz(line.mwstId);
                }
            } else if (staffel.getMwstSatz() != null && !staffel.getMwstSatz().isBlank()) {
                line.mwstSatz = staffel.getMwstSatz().trim();
            }
        }
        if (staffel.getErfolgskonto() != null && !staffel.getErfolgskonto().isBlank()) {
            line.erfolgskonto = ErpTransferConfig.resolveErfolgskontoForLine(staffel.getErfolgskonto());
        }
    }
}
