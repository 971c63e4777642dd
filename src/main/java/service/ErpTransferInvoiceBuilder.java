/*
 * Builds the invoice export model for one main order (Hauptauftrag) from the customer record, the
 * newest production of each qualifying sub-order, and the ERP fields of the linked master data.
 * buildForHauptauftrag checks the order status, the own-production exclusion, the customer and the
 * ERP customer number, then hands over to buildInvoice. buildInvoice turns production positions
 * into container lines and liter totals, adds Art, Filtration and Verarbeitung lines that take
 * those liters, and appends extra articles. It then checks every booked line for a revenue
 * account. Any linked master record whose sync status is not "geprueft" blocks the whole export,
 * and collectUngeprueftePositionen runs the same sub-order filter ahead of time so these records
 * can be listed before a build.
 */
package service;

import core.ErpTransferConfig;

import dto.AuftragDTO;
import dto.ErpTransferData;
import dto.ErpTransferMengenPreisModus;
import dto.ErpTransferMengenStaffelMatcher;
import dto.FiltrationDTO;
import dto.GebindeDTO;
import dto.ProduktionDTO;
import dto.RohstoffDTO;
import dto.VerarbeitungDTO;

import java.awt.Component;
import java.math.BigDecimal;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import model.AuftragStatus;
import model.Kunde;

import service.ErpTransferExportService.InvoiceExportModel;
import service.ErpTransferExportService.LineExportModel;

import util.KundeDisplayStrings;

/**
 * Baut Rechnungs-Exportmodelle aus Hauptauftrag, Subaufträgen und Produktion.
 * Nur Subaufträge mit Abschlussstatus (Beendet/Abgeschlossen, optional Verrechnet)
 * werden berücksichtigt; gelöschte oder archivierte Subaufträge werden übersprungen.
 */
public class ErpTransferInvoiceBuilder {

    /**
     * Each builder creates its own service instances; the builder keeps no other state, so every
     * build reads its data fresh from these services.
     */
    private final HauptauftragService hauptauftragService = new HauptauftragService();
    private final AuftragService auftragService = new AuftragService();
    private final ProduktionService produktionService = new ProduktionService();
    private final ProduktionspositionService produktionspositionService = new ProduktionspositionService();
    private final GebindeService gebindeService = new GebindeService();
    private final RohstoffService rohstoffService = new RohstoffService();
    private final FiltrationService filtrationService = new FiltrationService();
    private final VerarbeitungService verarbeitungService = new VerarbeitungService();
    private final KundeService kundeService = new KundeService();
    /**
     * Used only to resolve the ERP customer number, which may need the parent component passed to
     * buildForHauptauftrag.
     */
    private final ErpTransferExportService exportService = new ErpTransferExportService();

    /**
     * Outcome of one build: an invoice is set only when buildInvoice ran, and error, skipped and
     * syncGateBlocked tell the caller why nothing usable came back.
     */
    public static final class BuildResult {
        public final InvoiceExportModel invoice;
        /**
         * Non-fatal notes, such as missing containers, skipped automatic extra articles or
         * containers without a price; they never make isOk false on their own.
         */
        public final List<String> warnings = new ArrayList<>();
        /**
         * Filled only when the sync gate blocks, and then holds every unchecked record found
         * across all sub-orders, including duplicates.
         */
        public final List<UngeprueftePosition> ungeprueftePositionen = new ArrayList<>();
        /**
         * Null means success; any early return in the build sets it with a user-facing message.
         */
        public String error;
        /** true = übersprungen (kein Export, kein Fehler). */
        public boolean skipped;
        /** true = Export wegen «Geprüft»-Pflicht abgebrochen. */
        public boolean syncGateBlocked;

        public BuildResult(InvoiceExportModel invoice) {
            this.invoice = invoice;
        }

        /**
         * A result counts as exportable only with an invoice that has at least one line, so a
         * build whose error was set after lines were added still fails here.
         */
        public boolean isOk() {
            return !skipped && error == null && invoice != null && !invoice.lines.isEmpty();
        }
    }

    /** Stammdaten-Typen für den ERP-Sync-Export-Gate. */
    public enum StammdatenTyp {
        /**
         * The label is the display name of each master data type in the sync gate.
         */
        ROHSTOFF("Produktart"),
        VERARBEITUNG("Verarbeitung"),
        FILTRATION("Filtration"),
        GEBINDE("Gebinde");

        public final String label;

        StammdatenTyp(String label) {
            this.label = label;
        }
    }

    /** Nicht geprüfte Position, die den Export sperrt. */
    public static final class UngeprueftePosition {
        public final StammdatenTyp typ;
        public final Integer id;
        public final String bezeichnung;

        public UngeprueftePosition(StammdatenTyp typ, Integer id, String bezeichnung) {
            this.typ = typ;
            this.id = id;
            // The label is stored trimmed and never null, so toString and the joined error message
            // can use it directly.
            this.bezeichnung = bezeichnung != null ? bezeichnung.trim() : "";
        }

        @Override
        public String toString() {
            // Display text is just the label, so lists of unchecked positions show the record name
            // without its type or id.
            return bezeichnung;
        }
    }

    /** Abschlussstatus für den regulären SubAuftrag-Export. */
    public boolean isExportableStatus(AuftragStatus status) {
        // Only BEENDET and ABGESCHLOSSEN pass here; a null status from fromDbValue fails too.
        return status == AuftragStatus.BEENDET || status == AuftragStatus.ABGESCHLOSSEN;
    }

    /** Subaufträge, die bereits «Verrechnet» sind (erneuter Export möglich). */
    public boolean isErneuterExportStatus(AuftragStatus status) {
        return status == AuftragStatus.VERRECHNET;
    }

    /** Status, die als Hauptauftrag/SubAuftrag exportierbar sind. */
    public boolean isStatusFuerRechnung(AuftragStatus status, boolean includeVerrechnet) {
        // Shared filter for the main order and each sub-order; for example, VERRECHNET with
        // includeVerrechnet false returns false, and with true returns true.
        if (isExportableStatus(status)) {
            return true;
        }
        return includeVerrechnet && isErneuterExportStatus(status);
    }

    /** Nicht «Geprüft» verknüpfte Stammdaten in exportierbaren Subaufträgen (Gebinde zuerst). */
    public List<UngeprueftePosition> collectUngeprueftePositionen(long hauptauftragId) throws SQLException {
        // Same filter as a first-time export, so already billed sub-orders are not scanned.
        return collectUngeprueftePositionen(hauptauftragId, false);
    }

    /** @param includeVerrechnet true = erneuter Export bereits verrechneter SubAufträge. */
    public List<UngeprueftePosition> collectUngeprueftePositionen(long hauptauftragId, boolean includeVerrechnet)
            throws SQLException {
        // Entries are added per sub-order in the order found: that sub-order's containers first,
        // then Art, Filtration and Verarbeitung, with no duplicate removal.
        List<UngeprueftePosition> ungeprueft = new ArrayList<>();
        List<AuftragDTO> auftraege = auftragService.findByHauptauftrag(hauptauftragId);
        for (AuftragDTO auftrag : auftraege) {
            if (auftrag == null) {
                continue;
            }
            // Soft-deleted or archived sub-orders are skipped, compared case-insensitively after
            // trimming, the same way buildInvoice does it.
            String ds = auftrag.getDeleteStatus();
            if (ds != null) {
                String t = ds.trim();
                if ("deleted".equalsIgnoreCase(t) || "archived".equalsIgnoreCase(t)) {
                    continue;
                }
            }
            AuftragStatus subSt = AuftragStatus.fromDbValue(auftrag.getStatus());
            if (!isStatusFuerRechnung(subSt, includeVerrechnet)) {
                continue;
            }
            // Only the newest production of a sub-order is checked, matching the source of the
            // invoice lines; a sub-order without production adds nothing.
            ProduktionDTO prod = produktionService.findNeuesteByAuftrag(auftrag.getAuftragId());
            if (prod == null) {
                continue;
            }
            List<Map<String, Object>> positionen =
                    produktionspositionService.ladePositionenMitGebindeNamen(prod.getProdId());
            for (Map<String, Object> pos : positionen) {
                Object gebObj = pos.get("gebindeId");
                // Positions without a numeric container id, or with an unknown container, are
                // skipped silently here, while buildInvoice warns about the unknown ones.
                if (!(gebObj instanceof Number)) {
                    continue;
                }
                int gebindeId = ((Number) gebObj).intValue();
                GebindeDTO gebinde = gebindeService.findById(gebindeId);
                if (gebinde == null) {
                    continue;
                }
                // Positions with quantity zero or less are ignored, so an unchecked container used
                // only with zero quantity does not block.
                BigDecimal menge = parseMenge(pos.get("menge"));
                if (menge.compareTo(BigDecimal.ZERO) <= 0) {
                    continue;
                }
                // Anything but a trimmed, case-insensitive "geprueft" counts as unchecked,
                // including a null status.
                if (!isErpGeprueft(gebinde.getErpTransferSyncStatus())) {
                    String gebLabel = blankToEmpty(gebinde.getBezeichnung());
                    if (gebLabel.isEmpty()) {
                        gebLabel = "Gebinde " + gebindeId;
                    }
                    ungeprueft.add(new UngeprueftePosition(
                            StammdatenTyp.GEBINDE, gebindeId, gebLabel));
                }
            }
            // Art is looked up by id first and by name only when there is no id or the id finds
            // nothing; Filtration and Verarbeitung are looked up by name only.
            collectUngeprueftHierarchie(ungeprueft, blankToEmpty(auftrag.getRohstoff()),
                    StammdatenTyp.ROHSTOFF, () -> {
                        if (auftrag.getRohstoffId() != null) {
                            RohstoffDTO byId = rohstoffService.findById(auftrag.getRohstoffId());
                            if (byId != null) {
                                return byId;
                            }
                        }
                        return rohstoffService.findByBezeichnung(blankToEmpty(auftrag.getRohstoff()));
                    });
            collectUngeprueftHierarchie(ungeprueft, blankToEmpty(auftrag.getFiltration()),
                    StammdatenTyp.FILTRATION, () -> filtrationService.findByBezeichnung(blankToEmpty(auftrag.getFiltration())));
            collectUngeprueftHierarchie(ungeprueft, blankToEmpty(auftrag.getVerarbeitung()),
                    StammdatenTyp.VERARBEITUNG, () -> verarbeitungService.findByBezeichnung(blankToEmpty(auftrag.getVerarbeitung())));
        }
        return ungeprueft;
    }

    @FunctionalInterface
    private interface StammdatenLoader {
        /**
         * Lets the lookups throw SQLException, which collectUngeprueftHierarchie catches in one
         * place.
         */
        ErpTransferData load() throws SQLException;
    }

    private void collectUngeprueftHierarchie(List<UngeprueftePosition> ungeprueft, String name,
            StammdatenTyp typ, StammdatenLoader loader) {
        // An empty name means the sub-order has no such entry, so no lookup is made.
        if (name.isEmpty()) {
            return;
        }
        try {
            // A record that is not found is not reported, and neither is a lookup that fails with
            // SQLException; only a loaded record with a status other than "geprueft" is added.
            ErpTransferData data = loader.load();
            if (data != null && !isErpGeprueft(data.getErpTransferSyncStatus())) {
                Integer id = null;
                // The id is taken from the concrete DTO type; other ErpTransferData types are
                // added with a null id.
                if (data instanceof RohstoffDTO) {
                    id = ((RohstoffDTO) data).getRohstoffId();
                } else if (data instanceof FiltrationDTO) {
                    id = ((FiltrationDTO) data).getFiltrationId();
                } else if (data instanceof VerarbeitungDTO) {
                    id = ((VerarbeitungDTO) data).getVerarbeitungId();
                }
                // The label is the name stored on the sub-order, not the master record's own name.
                ungeprueft.add(new UngeprueftePosition(typ, id, name));
            }
        } catch (SQLException ignored) {
        }
    }

    public BuildResult buildForHauptauftrag(Component parent, long hauptauftragId) throws SQLException {
        // Default call: no manual extra articles and no re-export of billed sub-orders.
        return buildForHauptauftrag(parent, hauptauftragId, Set.of(), false);
    }

    /** Baut die Rechnung; {@code manuelleZusatzIds} = vom Nutzer im Export-Dialog angehakte Zusatzartikel. */
    public BuildResult buildForHauptauftrag(Component parent, long hauptauftragId,
            Set<String> manuelleZusatzIds) throws SQLException {
        return buildForHauptauftrag(parent, hauptauftragId, manuelleZusatzIds, false);
    }

    /**
     * @param includeVerrechnet true = auch bereits verrechnete Subaufträge.
     */
    public BuildResult buildForHauptauftrag(Component parent, long hauptauftragId,
            Set<String> manuelleZusatzIds, boolean includeVerrechnet) throws SQLException {
        // The parent component is passed on to resolveAgroKundenNr, so it is required even though
        // nothing else here uses it.
        Objects.requireNonNull(parent, "parent");
        // A null set is treated like an empty one, so only automatic extra articles are added.
        Set<String> manuell = manuelleZusatzIds != null ? manuelleZusatzIds : Set.of();
        // An empty result means the main order does not exist; otherwise only the first row is
        // used.
        List<Map<String, Object>> rows = hauptauftragService.findeMitKundenUndProduktion(hauptauftragId);
        if (rows.isEmpty()) {
            BuildResult r = new BuildResult(null);
            r.error = "Hauptauftrag " + hauptauftragId + " nicht gefunden.";
            return r;
        }
        Map<String, Object> ha = rows.get(0);

        // The status, customer id and date columns are each read under two spellings, because the
        // row map may carry the column names in either case.
        Object statusObj = ha.get("Status");
        if (statusObj == null) {
            statusObj = ha.get("STATUS");
        }
        // An unknown or missing status gives a null status, which fails the check below and is
        // shown as "?".
        AuftragStatus st = AuftragStatus.fromDbValue(statusObj != null ? statusObj.toString() : null);
        if (!isStatusFuerRechnung(st, includeVerrechnet)) {
            BuildResult r = new BuildResult(null);
            r.error = ErpTransferConfig.messageStatusNichtExportierbar(
                    hauptauftragId, st != null ? st.label() : "?");
            return r;
        }

        // Own production is skipped only when the config switch is on; this is a skip with a
        // warning, not an error, so isOk is false while error stays null.
        if (ErpTransferConfig.isEigenproduktionAusschliessen()
                && ErpTransferConfig.isEigenproduktionHauptauftrag(ha)) {
            BuildResult r = new BuildResult(null);
            r.skipped = true;
            r.warnings.add(ErpTransferConfig.hinweisEigenproduktionUebersprungen(hauptauftragId));
            return r;
        }

        // A missing or non-numeric customer id stays 0, and no customer lookup is made for it.
        int kndId = 0;
        Object kndObj = ha.get("Knd_ID");
        if (kndObj == null) {
            kndObj = ha.get("KND_ID");
        }
        if (kndObj instanceof Number) {
            kndId = ((Number) kndObj).intValue();
        }
        Kunde kunde = kndId > 0 ? kundeService.findById(kndId) : null;
        if (kunde == null) {
            BuildResult r = new BuildResult(null);
            r.error = "Kein Kunde für Hauptauftrag " + hauptauftragId + ".";
            return r;
        }

        // A null or blank number aborts the export.
        String agroNr = exportService.resolveAgroKundenNr(parent, kunde);
        if (agroNr == null || agroNr.isBlank()) {
            BuildResult r = new BuildResult(null);
            r.error = "Export abgebrochen (keine AgroOffice-Kundennummer).";
            return r;
        }

        // All checks have passed at this point; buildInvoice does the remaining work and may still
        // fail on its own.
        return buildInvoice(hauptauftragId, kunde, agroNr, ha, manuell, includeVerrechnet);
    }

    private BuildResult buildInvoice(long hauptauftragId, Kunde kunde, String agroNr,
            Map<String, Object> ha, Set<String> manuelleZusatzIds, boolean includeVerrechnet) throws SQLException {
        // The result is tied to this invoice from the start, so error returns below still carry
        // the partly filled model.
        InvoiceExportModel inv = new InvoiceExportModel();
        BuildResult result = new BuildResult(inv);
        inv.rgNr = ErpTransferConfig.resolveRgNr(hauptauftragId);
        inv.agroKundenNr = agroNr;
        inv.plz = kunde.getPlz() != null ? kunde.getPlz() : "";
        inv.ort = kunde.getOrt() != null ? kunde.getOrt() : "";
        // The country defaults to "CH" when it is blank; the other contact fields default to empty
        // strings.
        inv.land = kunde.getLand() != null && !kunde.getLand().isBlank() ? kunde.getLand() : "CH";
        inv.telefon1 = kunde.getTel1() != null ? kunde.getTel1().trim() : "";
        inv.telefon2 = kunde.getTel2() != null ? kunde.getTel2().trim() : "";
        inv.mail = kunde.getEmail() != null ? kunde.getEmail().trim() : "";

        // The street and house number are joined with one space, for example "Hauptstrasse" and
        // "12" give "Hauptstrasse 12"; a number without a street gives just the number.
        String strasse = kunde.getStrasse() != null ? kunde.getStrasse().trim() : "";
        if (kunde.getStrassennummer() != null && !kunde.getStrassennummer().isBlank()) {
            strasse = (strasse + " " + kunde.getStrassennummer().trim()).trim();
        }
        String zusatz = kunde.getAdresszusatz() != null ? kunde.getAdresszusatz().trim() : "";
        // The post box text is used only if the post box field is set; its number alone is
        // ignored.
        String postfach = "";
        if (kunde.getPostfach() != null && !kunde.getPostfach().isBlank()) {
            postfach = kunde.getPostfach().trim();
            if (kunde.getPostfachnummer() != null && !kunde.getPostfachnummer().isBlank()) {
                postfach = (postfach + " " + kunde.getPostfachnummer().trim()).trim();
            }
        }

        if (kunde.isIstOrganisation()) {
            inv.anrede = resolveAgroAnredeFuerOrganisation(kunde.getAnrede());
            inv.adresszeile1 = blankToEmpty(kunde.getOrganisationsname());
            if (inv.adresszeile1.isEmpty()) {
                inv.adresszeile1 = "Organisation " + kunde.getId();
            }
            inv.adresszeile2 = blankToEmpty(kunde.getOrganisationszusatz());
            if (inv.adresszeile2.isEmpty()) {
                inv.adresszeile2 = blankToEmpty(kunde.getOrganisationszusatz2());
            }
            if (inv.adresszeile2.isEmpty()) {
                // For example, first name "Anna" with no last name gives "Anna".
                inv.adresszeile2 = joinPersonName(kunde.getVorname(), kunde.getName());
            }
            inv.adresszeile3 = strasse;
            inv.adresszeile4 = !zusatz.isEmpty() ? zusatz : postfach;
        } else {
            inv.anrede = blankToEmpty(kunde.getAnrede());
            // An organisation-style salutation on a person record is dropped, so a person is never
            // addressed as a company.
            if (KundeDisplayStrings.istOrganisationsAnrede(inv.anrede)) {
                inv.anrede = "";
            }
            inv.adresszeile1 = blankToEmpty(kunde.getName());
            inv.adresszeile2 = blankToEmpty(kunde.getVorname());
            // The id fallback is used only when both name and first name are empty; one of them
            // alone is kept as is.
            if (inv.adresszeile1.isEmpty() && inv.adresszeile2.isEmpty()) {
                inv.adresszeile1 = "Kunde " + kunde.getId();
            }
            inv.adresszeile3 = strasse;
            inv.adresszeile4 = !zusatz.isEmpty() ? zusatz : postfach;
        }

        // The invoice date is always today; the service period starts at today and is replaced by
        // the main order date when one is present.
        LocalDate today = LocalDate.now();
        inv.rgDatum = today;
        LocalDate leistungVon = today;
        LocalDate leistungBis = today;
        // A date value of any type other than Timestamp, java.sql.Date or LocalDate is ignored,
        // and the period stays at today.
        Object datumObj = ha.get("Datum");
        if (datumObj == null) {
            datumObj = ha.get("DATUM");
        }
        LocalDate haDatum = toLocalDate(datumObj);
        if (haDatum != null) {
            leistungVon = haDatum;
            leistungBis = haDatum;
        }

        // Fixed to true, so every container and hierarchy line below goes through the sync gate.
        final boolean nurGeprueft = true;
        // Fallback VAT code for lines whose master data has no VAT id.
        ErpTransferConfig.MwstCode defMwst = ErpTransferConfig.getEffectiveDefaultMwstCode();

        List<AuftragDTO> auftraege = auftragService.findByHauptauftrag(hauptauftragId);
        // Insertion-ordered ids of the sub-orders that produced at least one line; these become
        // the invoice's billable order ids.
        Set<Long> verrechenbar = new LinkedHashSet<>();
        List<UngeprueftePosition> ungeprueft = new ArrayList<>();
        // Counts containers left out for a missing price; the total is reported as a single
        // warning at the end.
        AtomicInteger skippedNoPrice = new AtomicInteger();
        // Total liters over all sub-orders; it decides which automatic extra articles are left
        // out.
        BigDecimal gesamtLiter = BigDecimal.ZERO;

        for (AuftragDTO auftrag : auftraege) {
            if (auftrag == null) {
                continue;
            }
            // Same deletion and status filter as collectUngeprueftePositionen, so the gate list
            // and the build look at the same sub-orders.
            String ds = auftrag.getDeleteStatus();
            if (ds != null) {
                String t = ds.trim();
                if ("deleted".equalsIgnoreCase(t) || "archived".equalsIgnoreCase(t)) {
                    continue;
                }
            }
            AuftragStatus subSt = AuftragStatus.fromDbValue(auftrag.getStatus());
            if (!isStatusFuerRechnung(subSt, includeVerrechnet)) {
                continue;
            }
            ProduktionDTO prod = produktionService.findNeuesteByAuftrag(auftrag.getAuftragId());
            if (prod == null) {
                continue;
            }
            // Each delivery date can only widen the period: an earlier date moves the start back
            // and a later one moves the end forward, while sub-orders that produce no lines still
            // count.
            if (prod.getLieferdatum() != null) {
                LocalDate ld = prod.getLieferdatum().toLocalDateTime().toLocalDate();
                if (ld.isBefore(leistungVon)) {
                    leistungVon = ld;
                }
                if (ld.isAfter(leistungBis)) {
                    leistungBis = ld;
                }
            }

            // The container lines are collected separately because their liters must be known
            // before the hierarchy lines are built, yet they are placed after those lines.
            boolean anyLine = false;
            List<LineExportModel> subLines = new ArrayList<>();
            List<LineExportModel> gebindeLines = new ArrayList<>();
            /** Litermenge des Subauftrags: Art/Filtration/Verarbeitung erben sie. */
            BigDecimal subLiter = BigDecimal.ZERO;
            /** gebindeId → Litermenge — für «Anzahl nach Gebinde». */
            Map<Integer, BigDecimal> literByGebinde = new LinkedHashMap<>();
            // Each position map supplies gebindeId, menge and gebindeName, which are read below.
            List<Map<String, Object>> positionen =
                    produktionspositionService.ladePositionenMitGebindeNamen(prod.getProdId());
            for (Map<String, Object> pos : positionen) {
                Object gebObj = pos.get("gebindeId");
                if (!(gebObj instanceof Number)) {
                    continue;
                }
                int gebindeId = ((Number) gebObj).intValue();
                // An unknown container gives a warning and adds no liters, no line and no gate
                // entry.
                GebindeDTO gebinde = gebindeService.findById(gebindeId);
                if (gebinde == null) {
                    result.warnings.add("Gebinde " + gebindeId + " nicht gefunden — übersprungen.");
                    continue;
                }
                // A missing or unreadable quantity counts as 1, while zero or negative quantities
                // skip the position.
                BigDecimal menge = parseMenge(pos.get("menge"));
                if (menge.compareTo(BigDecimal.ZERO) <= 0) {
                    continue;
                }
                // Litermenge dieser Position: Menge × Liter je Stk (GebindeDTO.menge),
                // Fallback: Gebinde-Einheit in Litern.
                Double literProStk = gebinde.getMenge();
                // For example, 3 pieces at 0.75 liters each give 2.25 liters; without a per-piece
                // volume, a liter unit counts the quantity itself as liters; otherwise the
                // position adds 0 liters.
                BigDecimal posLiter = BigDecimal.ZERO;
                if (literProStk != null && literProStk > 0) {
                    posLiter = menge.multiply(BigDecimal.valueOf(literProStk));
                } else {
                    String erpEh = gebinde.getErpTransferEinheit();
                    if (isLiterEinheit(erpEh)) {
                        posLiter = menge;
                    }
                }
                if (posLiter.compareTo(BigDecimal.ZERO) > 0) {
                    subLiter = subLiter.add(posLiter);
                    gesamtLiter = gesamtLiter.add(posLiter);
                    literByGebinde.merge(gebindeId, posLiter, BigDecimal::add);
                }
                // Liters are counted before this check, so an unchecked container still adds to
                // the totals; this has no effect because any gate entry aborts the build.
                if (nurGeprueft && !isErpGeprueft(gebinde.getErpTransferSyncStatus())) {
                    String gebLabel = blankToEmpty(gebinde.getBezeichnung());
                    if (gebLabel.isEmpty()) {
                        gebLabel = "Gebinde " + gebindeId;
                    }
                    ungeprueft.add(new UngeprueftePosition(
                            StammdatenTyp.GEBINDE, gebindeId, gebLabel));
                    continue;
                }
                // The effective price decides whether a line is created; a null price skips only
                // this container line, and its liters still count.
                BigDecimal preis = gebinde.getEffektiverErpTransferPreis();
                if (preis == null) {
                    skippedNoPrice.incrementAndGet();
                    continue;
                }

                // The name comes from the container's own name, then the position's container
                // name, then "Gebinde" plus the id.
                String gebName = gebinde.getBezeichnung() != null ? gebinde.getBezeichnung().trim() : "";
                String posName = pos.get("gebindeName") != null ? pos.get("gebindeName").toString().trim() : "";
                String name = !gebName.isEmpty() ? gebName : posName;
                if (name.isEmpty()) {
                    name = "Gebinde " + gebindeId;
                }

                LineExportModel line = new LineExportModel();
                String artNr = gebinde.getErpTransferArtikelNr();
                // Without an ERP article number, the container id is used as the article number.
                line.artikelNummer = artNr != null && !artNr.isBlank()
                        ? artNr.trim()
                        : String.valueOf(gebindeId);
                line.bezeichnung = name;
                line.zusatztext = gebinde.getErpTransferZusatztext();
                // Defaults to "Stk" when no ERP unit is set.
                line.einheit = gebinde.getErpTransferEinheit() != null && !gebinde.getErpTransferEinheit().isBlank()
                        ? gebinde.getErpTransferEinheit().trim()
                        : "Stk";
                // The VAT id falls back to the default code, and the rate falls back to the rate
                // for the chosen id.
                line.mwstId = blankTo(gebinde.getErpTransferMwstId(), defMwst.id);
                line.mwstSatz = blankTo(gebinde.getErpTransferMwstSatz(),
                        ErpTransferConfig.resolveMwstSatz(line.mwstId));
                line.erfolgskonto = ErpTransferConfig.resolveErfolgskontoForLine(gebinde.getErpTransferErfolgskonto());
                line.menge = menge;
                line.preisProEinheit = preis;
                // The staffel matcher runs last, with the final name, quantity and container id,
                // so it sees the base price and unit set above.
                ErpTransferMengenStaffelMatcher.applyToLine(gebinde, name, menge, gebindeId, line);
                gebindeLines.add(line);
            }

            // Reihenfolge: Art → Filtration → Verarbeitung → Gebinde.
            String artName = blankToEmpty(auftrag.getRohstoff());
            // Art is looked up by id and then by name; a load error becomes a warning, and the
            // line is still built with no master data.
            if (!artName.isEmpty()) {
                RohstoffDTO artDto = null;
                try {
                    if (auftrag.getRohstoffId() != null) {
                        artDto = rohstoffService.findById(auftrag.getRohstoffId());
                    }
                    if (artDto == null) {
                        artDto = rohstoffService.findByBezeichnung(artName);
                    }
                } catch (SQLException e) {
                    result.warnings.add("Art «" + artName + "» konnte nicht geladen werden: " + e.getMessage());
                }
                // The prefixes "A", "V" and "H" are used only when the record has no ERP article
                // number.
                if (appendHierarchyLines(subLines, artName, artDto, StammdatenTyp.ROHSTOFF,
                        artDto != null ? artDto.getRohstoffId() : null,
                        "A", subLiter, literByGebinde, nurGeprueft, defMwst,
                        ungeprueft)) {
                    anyLine = true;
                }
            }

            String verwName = blankToEmpty(auftrag.getFiltration());
            if (!verwName.isEmpty()) {
                FiltrationDTO verwDto = null;
                try {
                    // Filtration and Verarbeitung are looked up by name only, unlike Art.
                    verwDto = filtrationService.findByBezeichnung(verwName);
                } catch (SQLException e) {
                    result.warnings.add("Filtration «" + verwName + "» konnte nicht geladen werden: "
                            + e.getMessage());
                }
                // All three hierarchy entries get the same sub-order liters and per-container
                // liters, so each one bills the full volume of the sub-order.
                if (appendHierarchyLines(subLines, verwName, verwDto, StammdatenTyp.FILTRATION,
                        verwDto != null ? verwDto.getFiltrationId() : null,
                        "V", subLiter, literByGebinde, nurGeprueft, defMwst,
                        ungeprueft)) {
                    anyLine = true;
                }
            }

            String haltName = blankToEmpty(auftrag.getVerarbeitung());
            if (!haltName.isEmpty()) {
                VerarbeitungDTO haltDto = null;
                try {
                    haltDto = verarbeitungService.findByBezeichnung(haltName);
                } catch (SQLException e) {
                    result.warnings.add("Verarbeitung «" + haltName + "» konnte nicht geladen werden: "
                            + e.getMessage());
                }
                if (appendHierarchyLines(subLines, haltName, haltDto, StammdatenTyp.VERARBEITUNG,
                        haltDto != null ? haltDto.getVerarbeitungId() : null,
                        "H", subLiter, literByGebinde, nurGeprueft, defMwst,
                        ungeprueft)) {
                    anyLine = true;
                }
            }

            // Container lines are placed after Art, Filtration and Verarbeitung, even though they
            // were computed first.
            if (!gebindeLines.isEmpty()) {
                subLines.addAll(gebindeLines);
                anyLine = true;
            }

            // A sub-order counts as billable only if it produced at least one line; otherwise it
            // gets no title line and its id is not recorded.
            if (anyLine && !subLines.isEmpty()) {
                // The title line is on unless the config key is set to false.
                if (ErpTransferConfig.getBoolean("erptansfer.subauftrag.titel", true)) {
                    inv.lines.add(createSubauftragTitelLine(auftrag));
                }
                inv.lines.addAll(subLines);
                verrechenbar.add(auftrag.getAuftragId());
            }
        }

        // The period is set before the gate so the returned model has it even on error.
        inv.leistungVon = leistungVon;
        inv.leistungBis = leistungBis;

        // Any unchecked record from any sub-order clears all lines and aborts; the message joins
        // every label, so a record used twice is listed twice.
        if (!ungeprueft.isEmpty()) {
            inv.lines.clear();
            result.ungeprueftePositionen.addAll(ungeprueft);
            result.syncGateBlocked = true;
            List<String> labels = new ArrayList<>();
            for (UngeprueftePosition u : ungeprueft) {
                labels.add(u.bezeichnung);
            }
            result.error = "Export abgebrochen: " + ungeprueft.size()
                    + " Position(en) nicht «geprüft» — bitte in den Stammdaten prüfen: "
                    + String.join(", ", labels);
            return result;
        }

        // No billable sub-order means no invoice, even when automatic extra articles would apply.
        if (verrechenbar.isEmpty()) {
            inv.lines.clear();
            result.error = "Keine exportierbaren Positionen für Hauptauftrag " + hauptauftragId + ".";
            return result;
        }
        // Extra articles are added only after the billable-order check, so they never make an
        // otherwise empty invoice exportable.
        inv.verrechenbareAuftragIds.addAll(verrechenbar);
        appendZusatzartikel(inv, manuelleZusatzIds, gesamtLiter, defMwst, result);
        if (skippedNoPrice.get() > 0) {
            result.warnings.add(skippedNoPrice.get() + " Gebinde ohne Preis übersprungen.");
        }
        // Text lines are skipped; the first booked line without a resolved revenue account sets
        // the error and stops, and the lines are left in place.
        for (LineExportModel line : inv.lines) {
            if (line == null || line.textPosten) {
                continue;
            }
            String ek = ErpTransferConfig.resolveErfolgskontoForLine(line.erfolgskonto);
            if (ek == null || ek.isBlank()) {
                String name = line.bezeichnung != null && !line.bezeichnung.isBlank()
                        ? line.bezeichnung.trim()
                        : (line.artikelNummer != null ? line.artikelNummer : "?");
                // The line is named by its label, then its article number, then "?".
                result.error = ErpTransferConfig.messageErfolgskontoFehltBei(name);
                return result;
            }
        }
        return result;
    }

    /**
     * Zusatzartikel anhängen: automatische (entfallen ab Mindermenge) plus die vom
     * Nutzer angehakten. {@code manuelleIds == null} oder leer = keine manuellen.
     */
    private void appendZusatzartikel(InvoiceExportModel inv, Set<String> manuelleIds,
            BigDecimal gesamtLiter, ErpTransferConfig.MwstCode defMwst, BuildResult result) {
        // Holds the ids already added, so an article that is both automatic and ticked by the user
        // appears once.
        Set<String> already = new LinkedHashSet<>();
        // Automatische nach Mindermenge
        for (ErpTransferConfig.Zusatzartikel z : ErpTransferConfig.getAutomatischeZusatzartikel()) {
            // An automatic article is left out when its minimum quantity is above zero and the
            // total liters reach it; for example, a minimum of 500 with 620 liters skips it with a
            // warning, while 300 liters adds it.
            if (z.mindermengeLiter != null && z.mindermengeLiter.compareTo(BigDecimal.ZERO) > 0
                    && gesamtLiter.compareTo(z.mindermengeLiter) >= 0) {
                result.warnings.add("Zusatzartikel «" + z.bezeichnung + "» nicht gesetzt (Gesamt "
                        + gesamtLiter.stripTrailingZeros().toPlainString() + " L ≥ Mindermenge "
                        + z.mindermengeLiter.stripTrailingZeros().toPlainString() + " L).");
                continue;
            }
            // An automatic article with no minimum, or a minimum of zero or less, is always added.
            if (already.add(z.id)) {
                inv.lines.add(toZusatzLine(z, defMwst));
            }
        }
        // Vom Nutzer angehakte manuelle
        if (manuelleIds == null || manuelleIds.isEmpty()) {
            // Without a manual selection the loop below is not needed.
            return;
        }
        // A manual article is added only if it is exportable, not automatic, and its id was
        // ticked; ticked ids not found in the config are ignored.
        for (ErpTransferConfig.Zusatzartikel z : ErpTransferConfig.getZusatzartikel()) {
            if (z.isExportierbar() && !z.automatisch && manuelleIds.contains(z.id)
                    && already.add(z.id)) {
                inv.lines.add(toZusatzLine(z, defMwst));
            }
        }
    }

    private static LineExportModel toZusatzLine(ErpTransferConfig.Zusatzartikel z,
            ErpTransferConfig.MwstCode defMwst) {
        LineExportModel line = new LineExportModel();
        // The article number and label are trimmed without a null check, so the config must supply
        // both.
        line.artikelNummer = z.artikelNummer.trim();
        line.bezeichnung = z.bezeichnung.trim();
        line.einheit = z.einheit != null && !z.einheit.isBlank() ? z.einheit.trim() : "Stk";
        line.mwstId = blankTo(z.mwstId, defMwst.id);
        line.mwstSatz = ErpTransferConfig.resolveMwstSatz(line.mwstId);
        line.erfolgskonto = ErpTransferConfig.resolveErfolgskontoForLine(z.erfolgskonto);
        // A missing or non-positive quantity becomes 1, and a missing price becomes 0.
        line.menge = z.menge != null && z.menge.compareTo(BigDecimal.ZERO) > 0 ? z.menge : BigDecimal.ONE;
        line.preisProEinheit = z.preis != null ? z.preis : BigDecimal.ZERO;
        return line;
    }

    /** true wenn die Einheit eine Litereinheit ist (l, lt, ltr, Liter). */
    private static boolean isLiterEinheit(String einheit) {
        // Checked on the trimmed lower-case value, so "LT " and "Liter" both count.
        if (einheit == null || einheit.isBlank()) {
            return false;
        }
        String e = einheit.trim().toLowerCase();
        return e.equals("l") || e.equals("lt") || e.equals("liter") || e.equals("ltr");
    }

    /**
     * Positionen für Art / Filtration / Verarbeitung.
     * {@code stammdatenId}/{@code typ} dienen dem ERP-Sync-Gate.
     */
    private boolean appendHierarchyLines(List<LineExportModel> target, String bezeichnung,
            ErpTransferData data, StammdatenTyp typ, Integer stammdatenId, String artNrPrefix,
            BigDecimal subLiter, Map<Integer, BigDecimal> literByGebinde, boolean nurGeprueft,
            ErpTransferConfig.MwstCode defMwst,
            List<UngeprueftePosition> ungeprueft) {
        // A blank name creates no line and no gate entry.
        if (bezeichnung == null || bezeichnung.isBlank()) {
            return false;
        }
        // A missing master record is not gated; its line is still built from fallbacks with price
        // 0.
        if (nurGeprueft && data != null && !isErpGeprueft(data.getErpTransferSyncStatus())) {
            ungeprueft.add(new UngeprueftePosition(typ, stammdatenId, bezeichnung.trim()));
            return false;
        }
        // The price mode comes from the master record; without a record the single-line path is
        // used.
        ErpTransferMengenPreisModus modus =
                data != null ? data.getErpTransferMengenPreisModus() : null;
        // «Anzahl nach Gebinde»: je Gebinde eine Position mit dessen Litermenge.
        if (modus == ErpTransferMengenPreisModus.NACH_GEBINDE
                && literByGebinde != null && !literByGebinde.isEmpty()) {
            // For example, per-container liters of 10 for container 7 and 4.5 for container 9 give
            // two lines, with quantities 10 and 4.5 and those container ids as staffel conditions.
            boolean any = false;
            for (Map.Entry<Integer, BigDecimal> e : literByGebinde.entrySet()) {
                if (appendHierarchyLine(target, bezeichnung, data, artNrPrefix,
                        e.getValue(), e.getKey(), defMwst)) {
                    any = true;
                }
            }
            return any;
        }
        // One line for the whole sub-order, also used in per-container mode when no container had
        // liters.
        return appendHierarchyLine(target, bezeichnung, data, artNrPrefix, subLiter, null, defMwst);
    }

    /**
     * Einzelposition für Art / Filtration / Verarbeitung: Menge = Litermenge (sonst 1),
     * Einheit = erp-Einheit, Preis = erp-Preis. Preismodus «Anzahl nach Gebinde»
     * verarbeitet {@code literByGebinde} schon in {@link #appendHierarchyLines};
     * {@code bedingungGebindeId} ist dann die gebindeId der Unterposition für die
     * Staffel-Bedingung.
     */
    private boolean appendHierarchyLine(List<LineExportModel> target, String bezeichnung,
            ErpTransferData data, String artNrPrefix,
            BigDecimal literMenge, Integer bedingungGebindeId,
            ErpTransferConfig.MwstCode defMwst) {
        // Returns false only for a blank name; otherwise a line is always added, even without
        // master data.
        if (bezeichnung == null || bezeichnung.isBlank()) {
            return false;
        }
        LineExportModel line = new LineExportModel();
        String artNr = data != null ? data.getErpTransferArtikelNr() : null;
        // For example, prefix "A" and the name "Apfel Birne" give "A-Apfel-Birne" when no ERP
        // article number is set.
        line.artikelNummer = (artNr != null && !artNr.isBlank())
                ? artNr.trim()
                : artNrPrefix + "-" + sanitizeArtNrToken(bezeichnung);
        line.bezeichnung = bezeichnung.trim();
        line.zusatztext = data != null ? data.getErpTransferZusatztext() : null;
        // Zero or negative liters count as no liters, so the quantity becomes 1 piece.
        boolean hasLiter = literMenge != null && literMenge.compareTo(BigDecimal.ZERO) > 0;
        String erpEinheit = data != null ? data.getErpTransferEinheit() : null;
        if (erpEinheit != null && !erpEinheit.isBlank()) {
            line.einheit = erpEinheit.trim();
        } else {
            // Ohne ERP-Einheit: «lt» bei Litermenge, sonst «Stk».
            line.einheit = hasLiter ? "lt" : "Stk";
        }
        String mwstId = data != null ? data.getErpTransferMwstId() : null;
        String mwstSatz = data != null ? data.getErpTransferMwstSatz() : null;
        line.mwstId = blankTo(mwstId, defMwst.id);
        // The VAT rate falls back to the rate for the chosen VAT id, which may itself be the
        // default code.
        line.mwstSatz = blankTo(mwstSatz, ErpTransferConfig.resolveMwstSatz(line.mwstId));
        line.erfolgskonto = ErpTransferConfig.resolveErfolgskontoForLine(data != null ? data.getErpTransferErfolgskonto() : null);
        // Menge = Litermenge; ohne Liter 1.
        line.menge = hasLiter
                ? literMenge.stripTrailingZeros()
                : BigDecimal.ONE;
        // This reads the plain ERP price, not the effective price used for containers; a missing
        // price gives 0 and does not skip the line.
        BigDecimal preis = data != null ? data.getErpTransferPreis() : null;
        line.preisProEinheit = preis != null ? preis : BigDecimal.ZERO;
        // The matcher gets the quantity after trailing zeros were removed, for example 2.250
        // becomes 2.25.
        ErpTransferMengenStaffelMatcher.applyToLine(data, bezeichnung, line.menge, bedingungGebindeId, line);
        // The line is always added, which is what the callers rely on to set anyLine.
        target.add(line);
        return true;
    }

    /** Titelzeile pro Subauftrag (Text-Posten). */
    private static LineExportModel createSubauftragTitelLine(AuftragDTO auftrag) {
        // The {verarbeitung} placeholder gets the sub-order's filtration value and {haltbarkeit}
        // its Verarbeitung value.
        String format = ErpTransferConfig.get("erptansfer.subauftrag.titel.format",
                "{art}, Subauftrag Nr. {nr}");
        // Without an Art the title uses "Auftrag", for example "Auftrag, Subauftrag Nr. 17".
        String art = blankToEmpty(auftrag.getRohstoff());
        if (art.isEmpty()) {
            art = "Auftrag";
        }
        String titel = format
                .replace("{art}", art)
                .replace("{nr}", String.valueOf(auftrag.getAuftragId()))
                .replace("{verarbeitung}", blankToEmpty(auftrag.getFiltration()))
                .replace("{haltbarkeit}", blankToEmpty(auftrag.getVerarbeitung()))
                .trim();
        // Placeholders filled with empty text leave double spaces, which are reduced to single
        // spaces here.
        while (titel.contains("  ")) {
            titel = titel.replace("  ", " ");
        }
        // The post type defaults to 2 when the config value is missing, not a number, or zero or
        // less.
        int textTyp = 2;
        try {
            textTyp = Integer.parseInt(ErpTransferConfig.get("erptansfer.posten.text.typ", "2").trim());
        } catch (NumberFormatException ignored) {
            textTyp = 2;
        }
        if (textTyp <= 0) {
            textTyp = 2;
        }
        // A text line has no article, quantity, price, VAT or account, and the revenue account
        // check skips it.
        LineExportModel line = new LineExportModel();
        line.textPosten = true;
        line.postenTyp = textTyp;
        line.artikelNummer = "";
        line.bezeichnung = titel;
        line.einheit = "";
        line.menge = BigDecimal.ZERO;
        line.preisProEinheit = BigDecimal.ZERO;
        line.mwstId = "0";
        line.mwstSatz = "0";
        line.erfolgskonto = "";
        return line;
    }

    /** true wenn der Stammdatensatz im ERP-Sync als «geprüft» markiert ist. */
    private static boolean isErpGeprueft(String syncStatus) {
        // For example, " GEPRUEFT " passes, while null or any other value counts as unchecked.
        return syncStatus != null && "geprueft".equalsIgnoreCase(syncStatus.trim());
    }

    private static BigDecimal parseMenge(Object mengeObj) {
        // Numbers are taken through their double value, so 2.5 becomes 2.5 and a long keeps its
        // value up to double precision.
        if (mengeObj instanceof Number) {
            return BigDecimal.valueOf(((Number) mengeObj).doubleValue());
        }
        if (mengeObj != null) {
            try {
                // A decimal comma is accepted, so "1,5" becomes 1.5.
                return new BigDecimal(mengeObj.toString().trim().replace(',', '.'));
            } catch (NumberFormatException ignored) {
                // Unreadable text and a missing value both count as 1 piece, not 0.
                return BigDecimal.ONE;
            }
        }
        return BigDecimal.ONE;
    }

    private static String sanitizeArtNrToken(String name) {
        // Runs of whitespace become one hyphen, and the result is cut to 24 characters.
        String t = name.trim().replaceAll("\\s+", "-");
        if (t.length() > 24) {
            t = t.substring(0, 24);
        }
        // "X" is returned only for a name that is empty after trimming, which the callers already
        // exclude.
        return t.isEmpty() ? "X" : t;
    }

    private static LocalDate toLocalDate(Object datumObj) {
        if (datumObj == null) {
            return null;
        }
        // Timestamps keep only their date part.
        if (datumObj instanceof Timestamp) {
            return ((Timestamp) datumObj).toLocalDateTime().toLocalDate();
        }
        if (datumObj instanceof Date) {
            return ((Date) datumObj).toLocalDate();
        }
        if (datumObj instanceof LocalDate) {
            return (LocalDate) datumObj;
        }
        // Other types, such as text dates, give null, and the caller then keeps today's date.
        return null;
    }

    private static String blankTo(String s, String def) {
        // Returns the trimmed value, or the default when the value is null or blank.
        return s != null && !s.isBlank() ? s.trim() : def;
    }

    private static String blankToEmpty(String s) {
        // Trims, and turns null into an empty string.
        return s == null ? "" : s.trim();
    }

    private static String resolveAgroAnredeFuerOrganisation(String anrede) {
        // The stored salutation is first normalised with anredeFuerDb before it is checked.
        String db = blankToEmpty(anrede);
        if (!db.isEmpty()) {
            db = KundeDisplayStrings.anredeFuerDb(db);
        }
        // Only a salutation that is an organisation salutation after normalising is kept.
        if (KundeDisplayStrings.istOrganisationsAnrede(db)) {
            return db;
        }
        // Any other value, including an empty one, becomes "Firma".
        return "Firma";
    }

    private static String joinPersonName(String vorname, String name) {
        String v = blankToEmpty(vorname);
        String n = blankToEmpty(name);
        // Both parts are joined as "first last"; with one part missing the other is returned, and
        // with both missing an empty string.
        if (!v.isEmpty() && !n.isEmpty()) {
            return v + " " + n;
        }
        return !n.isEmpty() ? n : v;
    }
}
