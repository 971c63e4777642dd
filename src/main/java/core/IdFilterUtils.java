package core;

/**
 * Zentrale Definitionen für ID-Filterung in SQL-Abfragen
 *
 * Diese Utility-Klasse enthält die kanonische Definition für IDs notwendig
 * für Eigenbetrieb
 *
 */
public class IdFilterUtils {

    /**
     * Minimale ID für Produktivbetrieb
     * IDs unter 1000 sind reserviert für den Eigenbetrieb
     */
    public static final int MIN_ID_THRESHOLD = 1000;

    /**
     * CustomerID für Eigenbetrieb
     */
    public static final int EIGENBETRIEB_CUSTOMER_ID = 1;

    /**
     * Erzeugt SQL-WHERE-Klausel für ID-Filter
     *
     * Beispiel:
     *   buildIdFilter("p", "ProdID", false) →
     *   "p.ProdID >= 1000"
     *
     *   buildIdFilter("p", "ProdID", true) →
     *   "(p.ProdID IS NULL OR p.ProdID >= 1000)"
     *
     * @param tableAlias Tabellen-Alias (z.B. "p", "c", "a") oder leer oder null für Spalte ohne Alias
     * @param columnName ID-Spaltenname (z.B. "ProdID", "CustomerID", "AuftragID")
     * @param allowNull true = NULL-Werte erlauben (für LEFT JOINs)
     * @return SQL-WHERE-Klausel für ID-Filter
     */
    public static String buildIdFilter(String tableAlias, String columnName, boolean allowNull) {
        // With a null or empty alias the bare column name is used. Both values are pasted verbatim
        // into the SQL text, so they must be fixed identifiers.
        String fullColumn = (tableAlias != null && !tableAlias.isEmpty())
            ? tableAlias + "." + columnName
            : columnName;

        // allowNull keeps rows where a LEFT JOIN found no match. Without it, comparing NULL to
        // 1000 is unknown and those rows drop out.
        if (allowNull) {
            return "(" + fullColumn + " IS NULL OR " + fullColumn + " >= " + MIN_ID_THRESHOLD + ")";
        } else {
            // The threshold is inclusive: 1000 passes and 999 is filtered out.
            return fullColumn + " >= " + MIN_ID_THRESHOLD;
        }
    }

    /**
     * Erzeugt SQL-WHERE-Klausel für CustomerID-Filter
     *
     * Beispiel:
     *   buildCustomerIdFilter("c", false) →
     *   "(c.CustomerID = 1 OR c.CustomerID >= 1000)"
     *
     *   buildCustomerIdFilter("c", true) →
     *   "(c.CustomerID IS NULL OR c.CustomerID = 1 OR c.CustomerID >= 1000)"
     *
     * @param tableAlias Tabellen-Alias (z.B. "c", "a") oder leer oder null für Spalte ohne Alias
     * @param allowNull true = NULL-Werte erlauben (für LEFT JOINs)
     * @return SQL-WHERE-Klausel für CustomerID-Filter
     */
    public static String buildCustomerIdFilter(String tableAlias, boolean allowNull) {
        String fullColumn = (tableAlias != null && !tableAlias.isEmpty())
            ? tableAlias + ".CustomerID"
            : "CustomerID";

        if (allowNull) {
            return "(" + fullColumn + " IS NULL OR " + fullColumn + " = " + EIGENBETRIEB_CUSTOMER_ID +
                   " OR " + fullColumn + " >= " + MIN_ID_THRESHOLD + ")";
        } else {
            // Customer 1 passes as well as IDs from 1000 up, while 2 to 999 are excluded. The
            // outer parentheses keep the OR grouped when the caller ANDs further conditions.
            return "(" + fullColumn + " = " + EIGENBETRIEB_CUSTOMER_ID + " OR " + fullColumn + " >= " + MIN_ID_THRESHOLD + ")";
        }
    }

    /**
     * Erzeugt SQL-WHERE-Klausel für einen ID-Filter in JOIN-Bedingungen
     *
     * Wird in LEFT JOINs verwendet, um die Orphan-Filterung direkt in der
     * JOIN-Condition abzubilden.
     *
     * Beispiel:
     *   buildJoinIdFilter("p", "ProdID") →
     *   "(p.ProdID IS NULL OR p.ProdID >= 1000)"
     *
     * @param tableAlias Tabellen-Alias der gejointeten Tabelle
     * @param columnName ID-Spaltenname
     * @return SQL-WHERE-Klausel für JOIN-Condition
     */
    public static String buildJoinIdFilter(String tableAlias, String columnName) {
        // Unlike buildIdFilter, the alias is always prefixed. A null alias yields "null.ProdID"
        // and an empty one yields ".ProdID".
        String fullColumn = tableAlias + "." + columnName;
        return "(" + fullColumn + " IS NULL OR " + fullColumn + " >= " + MIN_ID_THRESHOLD + ")";
    }

    /**
     * Erzeugt SQL-WHERE-Klausel für einen CustomerID-Filter in JOIN-Bedingungen
     *
     * @param tableAlias Tabellen-Alias der gejointeten Tabelle
     * @return SQL-WHERE-Klausel für JOIN-Condition
     */
    public static String buildJoinCustomerIdFilter(String tableAlias) {
        // This always tolerates NULL, matching buildCustomerIdFilter with allowNull = true, and
        // the alias is required as in buildJoinIdFilter.
        String fullColumn = tableAlias + ".CustomerID";
        return "(" + fullColumn + " IS NULL OR " + fullColumn + " = " + EIGENBETRIEB_CUSTOMER_ID +
               " OR " + fullColumn + " >= " + MIN_ID_THRESHOLD + ")";
    }

    /**
     * Erzeugt SQL-WHERE-Klausel für CustomerID-Filter ohne Eigenbetrieb (reale Kunden)
     *
     * Beispiel:
     *   buildCustomerIdFilterExcludingEigenbetrieb("c") →
     *   "c.CustomerID >= 1000"
     *
     * @param tableAlias Tabellen-Alias (z.B. "c", "a") oder leer oder null für Spalte ohne Alias
     * @return SQL-WHERE-Klausel für CustomerID-Filter ohne Eigenbetrieb
     */
    public static String buildCustomerIdFilterExcludingEigenbetrieb(String tableAlias) {
        String fullColumn = (tableAlias != null && !tableAlias.isEmpty())
            ? tableAlias + ".CustomerID"
            : "CustomerID";

        // Unlike buildCustomerIdFilter, customer 1 is excluded here too, so only IDs from 1000 up
        // pass.
        return fullColumn + " >= " + MIN_ID_THRESHOLD;
    }

    // === DeleteStatus-Filter ===

    /**
     * Filter für nicht-gelöschte Datensätze (DeleteStatus NULL, leer oder 'active')
     *
     * Beispiel:
     *   buildDeleteStatusFilter("p") →
     *   "(p.DeleteStatus IS NULL OR TRIM(COALESCE(p.DeleteStatus, '')) IN ('', 'active'))"
     *
     * @param tableAlias Tabellen-Alias (z.B. "p", "c", "a")
     * @return SQL-WHERE-Klausel für DeleteStatus-Filter
     */
    public static String buildDeleteStatusFilter(String tableAlias) {
        // COALESCE turns NULL into '', which the IN list also accepts. TRIM lets ' active ' match.
        // Every other status, e.g. 'deleted' or 'discontinued', is excluded.
        String fullColumn = tableAlias + ".DeleteStatus";
        return "(" + fullColumn + " IS NULL OR TRIM(COALESCE(" + fullColumn + ", '')) IN ('', 'active'))";
    }

    /**
     * Filter für nicht-gelöschte Datensätze in JOIN-Bedingungen
     *
     * Beispiel:
     *   INNER JOIN Customer c ON c.CustomerID = a.CustomerID AND [buildJoinDeleteStatusFilter("c")]
     *
     * @param tableAlias Tabellen-Alias
     * @return SQL-WHERE-Klausel für JOIN-Condition
     */
    public static String buildJoinDeleteStatusFilter(String tableAlias) {
        // This gives the same text as the WHERE variant. The JOIN form adds nothing.
        return buildDeleteStatusFilter(tableAlias);
    }

    /**
     * Filter für nicht archivierte Datensätze (ArchiviertAm IS NULL)
     *
     * @param tableAlias Tabellen-Alias
     * @return SQL-Ausdruck für ArchiviertAm IS NULL
     */
    public static String buildArchiviertAmIsNull(String tableAlias) {
        // Any timestamp in ArchiviertAm excludes the row. This part has no alias fallback, so the
        // alias is required.
        return tableAlias + ".ArchiviertAm IS NULL";
    }

    /**
     * Kombiniert Filter für aktive und nicht archivierte Datensätze
     *
     * Beispiel:
     *   buildActiveNonArchivedFilter("p") →
     *   "((p.DeleteStatus IS NULL OR TRIM(COALESCE(p.DeleteStatus, '')) IN ('', 'active')) AND p.ArchiviertAm IS NULL)"
     *
     * @param tableAlias Tabellen-Alias
     * @return Kombinierter WHERE-Klausel
     */
    public static String buildActiveNonArchivedFilter(String tableAlias) {
        // The row must be both not deleted and not archived. The outer parentheses keep the AND
        // intact inside larger OR expressions.
        return "(" + buildDeleteStatusFilter(tableAlias) + " AND " + buildArchiviertAmIsNull(tableAlias) + ")";
    }

    /**
     * Kombiniert Filter für aktive und nicht archivierte Datensätze in JOIN-Bedingungen
     *
     * Beispiel:
     *   buildJoinActiveNonArchivedFilter("c") →
     *   "((c.DeleteStatus IS NULL OR TRIM(COALESCE(c.DeleteStatus, '')) IN ('', 'active')) AND c.ArchiviertAm IS NULL)"
     *
     * @param tableAlias Tabellen-Alias
     * @return Kombinierter WHERE-Klausel für JOIN
     */
    public static String buildJoinActiveNonArchivedFilter(String tableAlias) {
        return buildActiveNonArchivedFilter(tableAlias);
    }

    // === HAUPTAUFTRAG DeleteStatus-Filter ===

    /**
     * Filter für aktive Hauptaufträge (ohne discontinued)
     *
     * Beispiel:
     *   buildHauptauftragDeleteStatusActiveOnly("a") →
     *   "TRIM(COALESCE(a.DeleteStatus, '')) IN ('', 'active')"
     *
     * @param tableAlias Tabellen-Alias (z.B. "a", "ioAuf")
     * @return SQL-WHERE-Klausel für DeleteStatus-Filter
     */
    public static String buildHauptauftragDeleteStatusActiveOnly(String tableAlias) {
        String fullColumn = tableAlias + ".DeleteStatus";
        // There is no separate IS NULL branch, yet NULL still passes because COALESCE maps it to
        // ''.
        return "TRIM(COALESCE(" + fullColumn + ", '')) IN ('', 'active')";
    }

    /**
     * Filter für aktive, nicht archivierte Hauptaufträge (ohne discontinued)
     *
     * Beispiel:
     *   buildHauptauftragActiveNonArchived("a") →
     *   "(TRIM(COALESCE(a.DeleteStatus, '')) IN ('', 'active') AND a.ArchiviertAm IS NULL)"
     *
     * @param tableAlias Tabellen-Alias
     * @return Kombinierter WHERE-Klausel
     */
    public static String buildHauptauftragActiveNonArchived(String tableAlias) {
        return "(" + buildHauptauftragDeleteStatusActiveOnly(tableAlias) + " AND " + buildArchiviertAmIsNull(tableAlias) + ")";
    }

    /**
     * Filter für stillgelegte (discontinued) Aufträge
     *
     * Beispiel:
     *   buildHauptauftragDeleteStatusDiscontinued("ioAuf") →
     *   "TRIM(COALESCE(ioAuf.DeleteStatus, '')) = 'discontinued'"
     *
     * @param tableAlias Tabellen-Alias
     * @return SQL-WHERE-Klausel für 'discontinued'-Filter
     */
    public static String buildHauptauftragDeleteStatusDiscontinued(String tableAlias) {
        String fullColumn = tableAlias + ".DeleteStatus";
        // NULL becomes '' and never matches. Statuses other than '', 'active' and 'discontinued',
        // such as 'deleted', match neither this nor the active-only filter.
        return "TRIM(COALESCE(" + fullColumn + ", '')) = 'discontinued'";
    }

    // === LEGACY-KOMPATIBILITÄT (Datensätze mit deleteStatus='archived') ===

    /**
     * Filter für Tabellen mit ArchiviertAm-Spalte.
     * Schliesst archivierte (ArchiviertAm gesetzt), permanent gelöschte ('deleted') und
     * legacy-archivierte ('archived') Datensätze aus.
     *
     * Beispiel:
     *   buildDeleteStatusExcludeDeletedArchived("p") →
     *   "(p.ArchiviertAm IS NULL AND TRIM(COALESCE(p.DeleteStatus, '')) NOT IN ('deleted', 'archived'))"
     *
     * @param tableAlias Tabellen-Alias
     * @return SQL-WHERE-Klausel für WHERE-Bedingungen
     */
    public static String buildDeleteStatusExcludeDeletedArchived(String tableAlias) {
        String ds = tableAlias + ".DeleteStatus";
        // A NULL status passes because '' is not in the NOT IN list. Any status except 'deleted'
        // and 'archived', e.g. 'discontinued', also passes.
        return "(" + buildArchiviertAmIsNull(tableAlias) +
               " AND TRIM(COALESCE(" + ds + ", '')) NOT IN ('deleted', 'archived'))";
    }

    /**
     * Filter für Tabellen mit ArchiviertAm-Spalte in JOIN-Bedingungen.
     * Schliesst permanent gelöschte ('deleted') und legacy-archivierte ('archived') Datensätze aus.
     *
     * Beispiel:
     *   buildJoinDeleteStatusExcludeDeletedArchived("p") →
     *   "(p.ArchiviertAm IS NULL AND (p.DeleteStatus IS NULL OR TRIM(COALESCE(p.DeleteStatus, '')) NOT IN ('deleted', 'archived')))"
     *
     * @param tableAlias Tabellen-Alias der gejointeten Tabelle
     * @return SQL-WHERE-Klausel für JOIN-Condition
     */
    public static String buildJoinDeleteStatusExcludeDeletedArchived(String tableAlias) {
        String ds = tableAlias + ".DeleteStatus";
        // The explicit IS NULL branch accepts the same rows as the COALESCE form in the WHERE
        // variant.
        return "(" + tableAlias + ".ArchiviertAm IS NULL AND (" +
               ds + " IS NULL OR TRIM(COALESCE(" + ds + ", '')) NOT IN ('deleted', 'archived')))";
    }

    /**
     * Filter für Customer-Tabelle ohne ArchiviertAm-Spalte.
     * Schliesst permanent gelöschte ('deleted') und legacy-archivierte ('archived') Datensätze aus.
     *
     * Beispiel:
     *   buildKundeDeleteStatusExcludeDeleted() →
     *   "(DeleteStatus IS NULL OR TRIM(COALESCE(DeleteStatus, '')) NOT IN ('deleted', 'archived'))"
     *
     * @return SQL-WHERE-Klausel für WHERE-Bedingungen
     */
    public static String buildKundeDeleteStatusExcludeDeleted() {
        // Customer-Tabelle hat keine ArchiviertAm-Spalte → nur deleteStatus prüfen
        return "(DeleteStatus IS NULL OR TRIM(COALESCE(DeleteStatus, '')) NOT IN ('deleted', 'archived'))";
    }

    /**
     * Prüft via Java-Code ob ein Datensatz archiviert, permanent gelöscht oder legacy-archiviert ist.
     * Berücksichtigt sowohl neue Datensätze (archiviertAm gesetzt)
     * als auch Legacy-Datensätze (deleteStatus = 'deleted' oder 'archived', archiviertAm = NULL).
     *
     * @param deleteStatus Wert der Spalte DeleteStatus (kann null sein)
     * @param archiviertAm Wert der Spalte ArchiviertAm  (kann null sein)
     * @return true wenn Datensatz archiviert, permanent gelöscht oder legacy-archiviert ist
     */
    public static boolean isSoftDeletedOrArchived(String deleteStatus, Object archiviertAm) {
        // A set ArchiviertAm decides the result whatever DeleteStatus holds.
        if (archiviertAm != null) return true;  // Neu-Archiviert
        if (deleteStatus == null) return false;
        // This trims and ignores case, so " Deleted " counts. The SQL filters only trim and
        // compare the literal values.
        String s = deleteStatus.trim();
        return "deleted".equalsIgnoreCase(s) ||  // Dauerhaft gelöscht (soft-delete)
               "archived".equalsIgnoreCase(s);   // Legacy-Archivierung
    }

    /**
     * Prüft NUR ob permanent gelöscht oder legacy-archiviert (deleteStatus).
     * Für Fälle wo ArchiviertAm getrennt geprüft wird.
     *
     * @param deleteStatus Wert der Spalte DeleteStatus (kann null sein)
     * @return true wenn deleteStatus = 'deleted' oder 'archived'
     */
    public static boolean isDeleteStatusDeletedOrLegacyArchived(String deleteStatus) {
        // This gives the same result as isSoftDeletedOrArchived(deleteStatus, null).
        if (deleteStatus == null) return false;
        String s = deleteStatus.trim();
        return "deleted".equalsIgnoreCase(s) || "archived".equalsIgnoreCase(s);
    }
}
