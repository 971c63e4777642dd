package core.db;

/**
 * Gemeinsame SQL-Fragmente für Kundendaten (dialektsensitiv über {@link SqlDialect}).
 */
public final class CustomerSqlFragments {

    private CustomerSqlFragments() {
    }

    /**
     * CASE-Ausdruck für Kunden-Anzeigename mit korrekter Namenslogik.
     * Für Organisationen: Organisationsname verwenden.
     * Für Privatpersonen: Vorname + ' ' + Nachname verwenden.
     * Verhindert führende/nachfolgende Leerzeichen bei verknüpfenden Spalten.
     *
     * @param kAlias Tabellen-Alias (z. B. "k")
     * @param kndIdExpr Ausdruck für ID (z. B. "k.id" oder nur "id")
     * @return SQL-CASE-Ausdruck für Anzeigename mit TRIM
     */
    public static String kundeDisplayNameCase(String kAlias, String kndIdExpr) {
        // The dialect is read at call time, so a thread override from DatabaseDialects applies,
        // and a stored fragment keeps the dialect it was built with. Alias and id expression are
        // pasted into the SQL text verbatim.
        SqlDialect d = DatabaseDialects.current();
        String firmenMitZusatz = "TRIM(" + d.sqlConcat(
                kAlias + ".Organisationsname", "', '", kAlias + ".Organisationszusatz") + ")";
        String vornameName = "TRIM(" + d.sqlConcat(
                kAlias + ".Vorname", "' '", kAlias + ".Name") + ")";
        String orgFallback = d.sqlConcat("'Organisation '", kndIdExpr);
        String kundeFallback = d.sqlConcat("'Kunde '", kndIdExpr);
        // Both parts are tested for NULL and '' before joining, because a NULL operand of || makes
        // the whole result NULL. Emptiness is not trimmed, so a blank-only value counts as
        // present. IstOrganisation NULL takes the person branch. Example: Vorname 'A', Name 'B'
        // gives 'A B'; both empty with id 7 gives 'Kunde 7'.
        return "CASE WHEN " + kAlias + ".IstOrganisation = TRUE THEN " +
               "CASE WHEN " + kAlias + ".Organisationsname IS NOT NULL AND " + kAlias + ".Organisationsname != '' AND " +
               kAlias + ".Organisationszusatz IS NOT NULL AND " + kAlias + ".Organisationszusatz != '' THEN " + firmenMitZusatz + " " +
               "WHEN " + kAlias + ".Organisationsname IS NOT NULL AND " + kAlias + ".Organisationsname != '' THEN " + kAlias + ".Organisationsname " +
               "ELSE " + orgFallback + " END " +
               "ELSE " +
               "CASE WHEN " + kAlias + ".Vorname IS NOT NULL AND " + kAlias + ".Vorname != '' AND " +
               kAlias + ".Name IS NOT NULL AND " + kAlias + ".Name != '' THEN " + vornameName + " " +
               "WHEN " + kAlias + ".Name IS NOT NULL AND " + kAlias + ".Name != '' THEN " + kAlias + ".Name " +
               "WHEN " + kAlias + ".Vorname IS NOT NULL AND " + kAlias + ".Vorname != '' THEN " + kAlias + ".Vorname " +
               "ELSE " + kundeFallback + " END " +
               "END";
    }

    /**
     * CASE-Ausdruck für Ort-Anzeige mit korrekter Verknüpfung von PLZ und Ort.
     * Verhindert führende/nachfolgende Leerzeichen bei Organisationen mit nur PLZ.
     *
     * @param kAlias Tabellen-Alias (z. B. "k")
     * @return SQL-CASE-Ausdruck für Ort mit TRIM
     */
    public static String kundeOrtCase(String kAlias) {
        SqlDialect d = DatabaseDialects.current();
        String plzOrt = "TRIM(" + d.sqlConcat(
                "TRIM(" + kAlias + ".PLZ)", "' '", "TRIM(" + kAlias + ".Ort)") + ")";
        // Unlike the name expression, PLZ and Ort are trimmed before the empty test; both missing
        // gives '' rather than NULL. Example: ' 12345 ' and 'X' give '12345 X'.
        return "CASE WHEN " + kAlias + ".PLZ IS NOT NULL AND TRIM(" + kAlias + ".PLZ) != '' AND " +
               kAlias + ".Ort IS NOT NULL AND TRIM(" + kAlias + ".Ort) != '' THEN " + plzOrt + " " +
               "WHEN " + kAlias + ".PLZ IS NOT NULL AND TRIM(" + kAlias + ".PLZ) != '' THEN TRIM(" + kAlias + ".PLZ) " +
               "WHEN " + kAlias + ".Ort IS NOT NULL AND TRIM(" + kAlias + ".Ort) != '' THEN TRIM(" + kAlias + ".Ort) " +
               "ELSE '' END";
    }

    /**
     * Straße + Hausnummer für Ausdrucke, getrimmt (kein dialektspezifisches CONCAT_WS).
     */
    public static String kundeStrasseExpr(String kAlias) {
        SqlDialect d = DatabaseDialects.current();
        // COALESCE keeps a missing part from nulling the result, and the outer TRIM drops the
        // separator: Strasse 'S' with no number gives 'S'.
        return "TRIM(" + d.sqlConcat(
                "COALESCE(" + kAlias + ".Strasse, '')", "' '", "COALESCE(" + kAlias + ".Strassennummer, '')") + ")";
    }
}
