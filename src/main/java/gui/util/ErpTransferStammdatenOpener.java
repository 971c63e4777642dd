/*
 * Takes an ERP-transfer position that is not yet checked (type, optional id, name) and opens the
 * matching master-data edit dialog, or tells the user when the record cannot be found. The public
 * oeffne methods pick one private opener per type. Three of these openers load every record of
 * their kind from ProductConfigurationManager and find one through findeNachIdOderName. The
 * Gebinde opener needs a positive id and only reads a status from its list. Every path reports
 * whether a dialog was shown, and oeffneAlle uses that result to stop a batch.
 */
package gui.util;

import core.LicenseChecker;
import core.ProductConfigurationManager;

import gui.dialog.FiltrationBearbeitenDialog;
import gui.dialog.GebindeDialog;
import gui.dialog.RohstoffBearbeitenDialog;
import gui.dialog.VerarbeitungBearbeitenDialog;

import java.awt.Frame;
import java.awt.Window;
import java.util.List;
import java.util.Map;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import service.ErpTransferInvoiceBuilder;

import util.LogManager;

/**
 * Öffnet Stammdaten-Bearbeiten-Dialoge aus der ERP-Transfer-Prüfung
 * (Nicht-geprüfte-Positionen).
 *
 * <p>Wird die passende Stammdaten-Zeile per ID/Bezeichnung nicht gefunden,
 * wird dem User ein Hinweis gegeben.
 */
public final class ErpTransferStammdatenOpener {

    /**
     * Records only exceptions; everything the user sees goes through JOptionPane.
     */
    private static final LogManager logger = LogManager.getInstance();

    private ErpTransferStammdatenOpener() {}

    /**
     * Open the matching edit dialog. Returns {@code true} if a dialog actually
     * opened.
     *
     * @param owner    parent window (for dialog placement)
     * @param typ      stammdaten type, e.g. {@link ErpTransferInvoiceBuilder.StammdatenTyp#ROHSTOFF}
     * @param id       stammdatum id (may be null/&lt;=0)
     * @param bezeichnung fallback lookup by name when id is missing or not found
     */
    public static boolean oeffne(Window owner, ErpTransferInvoiceBuilder.StammdatenTyp typ,
                                 Integer id, String bezeichnung) {
        // A missing type cannot be dispatched, so false is returned without a message. id and
        // bezeichnung are wrapped unchecked, because the openers handle null or non-positive ids
        // themselves.
        if (typ == null) return false;
        ErpTransferInvoiceBuilder.UngeprueftePosition p =
                new ErpTransferInvoiceBuilder.UngeprueftePosition(typ, id, bezeichnung);
        return oeffne(owner, p);
    }

    public static boolean oeffne(Window owner, ErpTransferInvoiceBuilder.UngeprueftePosition p) {
        if (p == null) return false;
        try {
            // The licence flag is read once per call and passed to the Rohstoff, Filtration and
            // Verarbeitung dialogs; the Gebinde dialog does not take it.
            boolean kontierung = LicenseChecker.istProduktionskontierungAktiv(null);
            // Pairing as coded: ROHSTOFF uses the Rohstoff list and dialog; FILTRATION goes to
            // oeffneVerarbeitung with the Filtration list and dialog; VERARBEITUNG goes to
            // oeffneHaltbarkeit with the Verarbeitung list and dialog; GEBINDE goes to the id-only
            // opener. Any other type returns false silently.
            switch (p.typ) {
                case ROHSTOFF:
                    return oeffneArt(owner, p, kontierung);
                case FILTRATION:
                    return oeffneVerarbeitung(owner, p, kontierung);
                case VERARBEITUNG:
                    return oeffneHaltbarkeit(owner, p, kontierung);
                case GEBINDE:
                    return oeffneGebinde(owner, p);
                default:
                    return false;
            }
        } catch (Exception e) {
            // Any exception from loading, lookup or the dialog itself ends here. It is logged with
            // the position name, shown in an error box and returned as false, so oeffneAlle stops.
            logger.logError("Stammdaten-Dialog öffnen fehlgeschlagen: " + p.bezeichnung, e);
            JOptionPane.showMessageDialog(owner,
                    "Stammdaten konnten nicht geöffnet werden:\n" + e.getMessage(),
                    "Fehler", JOptionPane.ERROR_MESSAGE);
            return false;
        }
    }

    /**
     * Open dialogs for all listed positions, one after another.
     *
     * <p>Stops at the first position whose dialog could not be opened.
     */
    public static void oeffneAlle(Window owner,
            List<ErpTransferInvoiceBuilder.UngeprueftePosition> positionen) {
        // A null or empty list opens nothing.
        if (positionen == null || positionen.isEmpty()) return;
        // Positions open in list order. A false from oeffne (not found, unknown type or exception)
        // ends the loop, and the later positions are skipped.
        for (ErpTransferInvoiceBuilder.UngeprueftePosition p : positionen) {
            if (!oeffne(owner, p)) {
                // User-Feedback bereits durch oeffne/zeigeNichtGefunden
                break;
            }
        }
    }

    // ────────────────────────────────────────────────────────────────────

    private static boolean oeffneArt(Window owner,
            ErpTransferInvoiceBuilder.UngeprueftePosition p, boolean kontierung) {
        List<Map<String, Object>> alle = ProductConfigurationManager.getInstance().getAlleRohstoffeMitID();
        Map<String, Object> map = findeNachIdOderName(alle, p);
        if (map == null) {
            zeigeNichtGefunden(owner, ErpTransferInvoiceBuilder.StammdatenTyp.ROHSTOFF, p);
            return false;
        }
        // The record map found by the lookup is given to the dialog with a callback that does
        // nothing and the licence flag. True is returned once setVisible has been called.
        RohstoffBearbeitenDialog dlg = new RohstoffBearbeitenDialog(owner, map, id -> {}, kontierung);
        dlg.setVisible(true);
        return true;
    }

    private static boolean oeffneVerarbeitung(Window owner,
            ErpTransferInvoiceBuilder.UngeprueftePosition p, boolean kontierung) {
        List<Map<String, Object>> alle = ProductConfigurationManager.getInstance().getAlleFiltrationenMitID();
        Map<String, Object> map = findeNachIdOderName(alle, p);
        if (map == null) {
            zeigeNichtGefunden(owner, ErpTransferInvoiceBuilder.StammdatenTyp.FILTRATION, p);
            return false;
        }
        FiltrationBearbeitenDialog dlg = new FiltrationBearbeitenDialog(owner, map, id -> {}, kontierung);
        dlg.setVisible(true);
        return true;
    }

    private static boolean oeffneHaltbarkeit(Window owner,
            ErpTransferInvoiceBuilder.UngeprueftePosition p, boolean kontierung) {
        List<Map<String, Object>> alle = ProductConfigurationManager.getInstance().getAlleVerarbeitungenMitID();
        Map<String, Object> map = findeNachIdOderName(alle, p);
        if (map == null) {
            zeigeNichtGefunden(owner, ErpTransferInvoiceBuilder.StammdatenTyp.VERARBEITUNG, p);
            return false;
        }
        VerarbeitungBearbeitenDialog dlg = new VerarbeitungBearbeitenDialog(owner, map, id -> {}, kontierung);
        dlg.setVisible(true);
        return true;
    }

    private static boolean oeffneGebinde(Window owner,
            ErpTransferInvoiceBuilder.UngeprueftePosition p) {
        // Gebinde are resolved by id only, with no name fallback; a null or non-positive id counts
        // as not found.
        if (p.id == null || p.id <= 0) {
            zeigeNichtGefunden(owner, ErpTransferInvoiceBuilder.StammdatenTyp.GEBINDE, p);
            return false;
        }
        // temporaer stays false when the id is not in the list, when no status key exists, or when
        // reading the list throws. In each of these cases the dialog still opens.
        boolean temporaer = false;
        try {
            List<Map<String, Object>> alle = ProductConfigurationManager.getInstance().getAlleGebindeMitID();
            Map<String, Object> map = findeNachId(alle, p.id);
            if (map != null) {
                // The status comes from statusString, else from status. It counts as temporary
                // only if its trimmed text equals temporaer ignoring case, e.g. " Temporaer "
                // gives true.
                Object st = map.get("statusString");
                if (st == null) st = map.get("status");
                temporaer = st != null && "temporaer".equalsIgnoreCase(st.toString().trim());
            }
        } catch (Exception e) {
            // A failed status read is only a warning, because the dialog can still be opened with
            // the id alone.
            logger.logWarning("Gebinde-Status für Dialog: " + e.getMessage());
        }
        // GebindeDialog takes a Frame rather than any Window, so the owner is resolved here, and
        // the result may be null.
        Frame frame = resolveFrame(owner);
        GebindeDialog dlg = new GebindeDialog(frame, p.id, temporaer);
        dlg.setVisible(true);
        return true;
    }

    // ────────────────────────────────────────────────────────────────────
    //  Lookup by id first (stable), then by bezeichnung (fallback)
    // ────────────────────────────────────────────────────────────────────

    private static Map<String, Object> findeNachIdOderName(List<Map<String, Object>> alle,
                                                           ErpTransferInvoiceBuilder.UngeprueftePosition p) {
        // With a null list nothing can match.
        if (alle == null) return null;
        // The id lookup runs first and only for positive ids. If it finds nothing, the name is
        // tried, so a position whose id matches no record still resolves by its name.
        if (p.id != null && p.id > 0) {
            Map<String, Object> byId = findeNachId(alle, p.id);
            if (byId != null) return byId;
        }
        // Name match reads key bezeichnung, else Bezeichnung. The stored value is trimmed and
        // compared ignoring case with the position name, which is used untrimmed. Example:
        // position "Weizenmalz" matches stored " weizenmalz ". The first match in list order wins.
        if (p.bezeichnung != null && !p.bezeichnung.isBlank()) {
            for (Map<String, Object> m : alle) {
                Object bez = m.get("bezeichnung");
                if (bez == null) bez = m.get("Bezeichnung");
                if (bez != null && p.bezeichnung.equalsIgnoreCase(bez.toString().trim())) {
                    return m;
                }
            }
        }
        return null;
    }

    private static Map<String, Object> findeNachId(List<Map<String, Object>> alle, int id) {
        for (Map<String, Object> m : alle) {
            Object idObj = m.get("id");
            // Only Number ids count, compared via intValue: a Long 42 matches 42, a String "42"
            // does not. The first match in list order is returned.
            if (idObj instanceof Number && ((Number) idObj).intValue() == id) {
                return m;
            }
        }
        return null;
    }

    private static void zeigeNichtGefunden(Window owner,
                                           ErpTransferInvoiceBuilder.StammdatenTyp typ,
                                           ErpTransferInvoiceBuilder.UngeprueftePosition p) {
        // Used for every not-found case, including a failed Gebinde id check. It shows a warning,
        // not an error, naming the type by its label and the position's bezeichnung.
        JOptionPane.showMessageDialog(owner,
                typ.label + " «" + p.bezeichnung + "» wurde in den Stammdaten nicht gefunden.",
                "Nicht gefunden",
                JOptionPane.WARNING_MESSAGE);
    }

    /**
     * Order of choice: the owner itself if it is a Frame, then its nearest Window ancestor if that
     * is a Frame, then the first displayable frame of the application. Null is returned only when
     * none of these exists.
     */
    private static Frame resolveFrame(Window owner) {
        if (owner instanceof Frame) return (Frame) owner;
        if (owner != null) {
            Window w = SwingUtilities.getWindowAncestor(owner);
            if (w instanceof Frame) return (Frame) w;
        }
        for (Frame f : JFrame.getFrames()) {
            if (f != null && f.isDisplayable()) return f;
        }
        return null;
    }
}
