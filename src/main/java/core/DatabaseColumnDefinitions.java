/*
 * Describes the main database schema as nested ordered maps of table name to column name to type
 * string, and uses that description in two ways. buildCreateTableIfNotExistsSql turns one table's
 * columns into a CREATE TABLE IF NOT EXISTS statement. ensureColumnExists adds one missing column
 * with ALTER TABLE, after calling columnExists. That check tries INFORMATION_SCHEMA first and then
 * falls back to result-set metadata. Every table and column name is validated by
 * SqlIdentifierValidator before it enters SQL text, and column types for ALTER must also pass a
 * regex whitelist. All members are static, and no state changes at run time apart from logging.
 */
package core;

import core.db.DatabaseDialects;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.Map;

import repo.ErpTransferJdbc;

import util.LogManager;

/**
 * Schema-Helfer fuer Spaltenpruefung und Spaltendefinitionen.
 */
final class DatabaseColumnDefinitions {

    /**
     * Shared logger used only by ensureColumnExists, for the info line after a successful ALTER
     * and for the warning on failure.
     */
    private static final LogManager logger = LogManager.getInstance();

    /**
     * Private and empty, so this class of static members cannot be instantiated.
     */
    private DatabaseColumnDefinitions() {
    }

    /**
     * Returns true when columnName exists in tableName, matched case-insensitively by both checks.
     * Returns false when neither check finds it, including when the table cannot be read at all.
     * SQLExceptions from the two queries are swallowed, so the declared SQLException can only come
     * from validating the names.
     */
    static boolean columnExists(Connection conn, String tableName, String columnName) throws SQLException {
        // From here on only the validator's results are used, never the raw arguments.
        String safeTableName = SqlIdentifierValidator.validateIdentifier(tableName, "Tabellenname");
        String safeColumnName = SqlIdentifierValidator.validateIdentifier(columnName, "Spaltenname");

        try {
            // Bound parameters keep the names out of the SQL text. UPPER on both sides makes
            // 'tabelle_kunde' match 'Tabelle_Kunde'. No schema filter is applied, so a table of
            // the same name in any schema visible through INFORMATION_SCHEMA counts.
            String sql = "SELECT COUNT(*) FROM INFORMATION_SCHEMA.COLUMNS " +
                        "WHERE UPPER(TABLE_NAME) = UPPER(?) AND UPPER(COLUMN_NAME) = UPPER(?)";

            // try-with-resources closes the statement and result set before control moves on to
            // the fallback.
            try (PreparedStatement stmt = conn.prepareStatement(sql)) {
                stmt.setString(1, safeTableName);
                stmt.setString(2, safeColumnName);

                try (ResultSet rs = stmt.executeQuery()) {
                    // A count of zero does not return false. Control leaves the block and still
                    // runs the metadata check below, just as it does after an SQLException from
                    // this query.
                    if (rs.next() && rs.getInt(1) > 0) {
                        return true;
                    }
                }
            }
        } catch (SQLException e) {
            // Fall through to the metadata check if INFORMATION_SCHEMA fails
        }

        // Fallback: JDBC Metadata
        try {
            // LIMIT 0 returns no rows but still yields metadata listing every column. The table
            // name is concatenated because identifiers cannot be bound as parameters, which is why
            // only the validated name is used.
            String sql = "SELECT * FROM " + safeTableName + " LIMIT 0";
            try (PreparedStatement stmt = conn.prepareStatement(sql);
                 ResultSet rs = stmt.executeQuery()) {

                ResultSetMetaData metaData = rs.getMetaData();
                // JDBC column indexes start at 1, hence the range 1 to getColumnCount() inclusive.
                for (int i = 1; i <= metaData.getColumnCount(); i++) {
                    // equalsIgnoreCase keeps this fallback case-insensitive, like the
                    // INFORMATION_SCHEMA query above.
                    if (metaData.getColumnName(i).equalsIgnoreCase(safeColumnName)) {
                        return true;
                    }
                }
            }
        } catch (SQLException e) {
            // Table not readable: treat column as missing
        }

        // Reached when the count was zero and the metadata had no matching column, or when both
        // queries threw, for example because the table does not exist.
        return false;
    }

    /** Whitelist of allowed SQL column type definitions (injection prevention). */
    private static final java.util.regex.Pattern[] ALLOWED_COLUMN_DEFINITIONS = {
        java.util.regex.Pattern.compile("^VARCHAR\\(\\d{1,4}\\)$", java.util.regex.Pattern.CASE_INSENSITIVE),
        java.util.regex.Pattern.compile("^VARCHAR\\(\\d{1,4}\\)\\s+DEFAULT\\s+'[^']*'$", java.util.regex.Pattern.CASE_INSENSITIVE),
        java.util.regex.Pattern.compile("^VARCHAR\\(\\d{1,4}\\)\\s+NOT\\s+NULL(\\s+DEFAULT\\s+'[^']*')?$", java.util.regex.Pattern.CASE_INSENSITIVE),
        java.util.regex.Pattern.compile("^BIGINT(\\s+AUTO_INCREMENT)?(\\s+PRIMARY\\s+KEY)?(\\s+NOT\\s+NULL)?$", java.util.regex.Pattern.CASE_INSENSITIVE),
        java.util.regex.Pattern.compile("^DATE(\\s+NOT\\s+NULL)?$", java.util.regex.Pattern.CASE_INSENSITIVE),
        java.util.regex.Pattern.compile("^DECIMAL\\(\\d{1,2},\\d{1,2}\\)(\\s+NOT\\s+NULL)?(\\s+DEFAULT\\s+0)?$", java.util.regex.Pattern.CASE_INSENSITIVE),
        java.util.regex.Pattern.compile("^INT(EGER)?(\\s+AUTO_INCREMENT)?(\\s+PRIMARY\\s+KEY)?(\\s+NOT\\s+NULL)?(\\s+DEFAULT\\s+\\d+)?$", java.util.regex.Pattern.CASE_INSENSITIVE),
        java.util.regex.Pattern.compile("^BOOLEAN(\\s+NOT\\s+NULL)?(\\s+DEFAULT\\s+FALSE)?$", java.util.regex.Pattern.CASE_INSENSITIVE),
        java.util.regex.Pattern.compile("^TIMESTAMP(\\s+DEFAULT\\s+CURRENT_TIMESTAMP)?(\\s+ON\\s+UPDATE\\s+CURRENT_TIMESTAMP)?$", java.util.regex.Pattern.CASE_INSENSITIVE),
        java.util.regex.Pattern.compile("^TEXT(\\s+NOT\\s+NULL)?$", java.util.regex.Pattern.CASE_INSENSITIVE),
        java.util.regex.Pattern.compile("^DOUBLE$", java.util.regex.Pattern.CASE_INSENSITIVE),
        java.util.regex.Pattern.compile("^VARCHAR\\(\\d{1,4}\\)\\s+PRIMARY\\s+KEY$", java.util.regex.Pattern.CASE_INSENSITIVE)
    };

    /**
     * Returns the trimmed definition or throws SQLException. ALLOWED_COLUMN_DEFINITIONS patterns
     * are case-insensitive, anchored to the whole string and allow one or more whitespace
     * characters between keywords. They take VARCHAR lengths of 1 to 4 digits, DECIMAL precision
     * and scale of 1 to 2 digits each, and quoted defaults with no apostrophe inside. For example,
     * 'varchar(255)  not null' passes, while 'VARCHAR(255) NOT NULL UNIQUE' and 'BOOLEAN DEFAULT
     * TRUE' match no pattern.
     */
    private static String validateColumnDefinition(String columnDefinition) throws SQLException {
        // The null test comes first so trim() is never called on null. A string of only spaces
        // counts as empty.
        if (columnDefinition == null || columnDefinition.trim().isEmpty()) {
            throw new SQLException("Spaltentyp-Definition darf nicht leer sein");
        }

        // The patterns test the trimmed form and it is also what gets returned, so surrounding
        // spaces never reach the ALTER statement.
        String trimmed = columnDefinition.trim();

        // Block dangerous characters
        if (trimmed.contains(";") || trimmed.contains("--") || trimmed.contains("/*") || trimmed.contains("*/")) {
            // This check matters because the DEFAULT patterns accept any character except an
            // apostrophe inside the quotes. VARCHAR(20) DEFAULT 'a;b' fits a pattern but is
            // rejected here.
            throw new SQLException("Ungültige Zeichen in Spaltentyp-Definition (Sicherheit)");
        }

        // Whitelist validation - pattern-based check
        for (java.util.regex.Pattern p : ALLOWED_COLUMN_DEFINITIONS) {
            // matches() requires the whole string to fit. The first match ends the loop, and since
            // every pattern is anchored, the order of the array does not change the result.
            if (p.matcher(trimmed).matches()) {
                return trimmed;
            }
        }

        // The rejected text is quoted in the message. ensureColumnExists catches this exception
        // and logs it as a warning.
        throw new SQLException("Spaltentyp nicht in Whitelist: \"" + trimmed + "\"");
    }

    /**
     * Adds the column with the given definition when it is missing, then appends "Table.Column" to
     * addedColumns. No SQLException escapes: validation failures, whitelist rejections and
     * database errors all end in the catch below. Once the column exists, further calls change
     * nothing and add nothing to the list.
     */
    static void ensureColumnExists(Connection conn, String tableName, String columnName,
                                  String columnDefinition, List<String> addedColumns) {
        try {
            String safeTableName = SqlIdentifierValidator.validateIdentifier(tableName, "Tabellenname");
            String safeColumnName = SqlIdentifierValidator.validateIdentifier(columnName, "Spaltenname");
            // All three inputs are validated before any query runs, so a rejected name or
            // definition never touches the database.
            String safeColumnDef = validateColumnDefinition(columnDefinition);

            // Existence is checked first, so a column that is already present, in any letter case,
            // is left alone and not reported.
            if (!columnExists(conn, safeTableName, safeColumnName)) {
                // DDL cannot take bound parameters, so only validated strings are concatenated.
                // For names the validator returns unchanged, ('Tabelle_Kunde', 'AgroKundenNr',
                // 'VARCHAR(50)') gives ALTER TABLE Tabelle_Kunde ADD COLUMN AgroKundenNr
                // VARCHAR(50).
                String sql = "ALTER TABLE " + safeTableName + " ADD COLUMN " + safeColumnName + " " + safeColumnDef;
                try (Statement stmt = conn.createStatement()) {
                    // execute is used because ALTER TABLE returns no result set.
                    stmt.execute(sql);
                    // Recorded only after execute returns, so the caller's list holds only columns
                    // this call actually added. The list must accept add().
                    addedColumns.add(safeTableName + "." + safeColumnName);
                    logger.logInfo("Spalte " + safeTableName + "." + safeColumnName + " hinzugefügt");
                }
            }
        } catch (SQLException e) {
            // Messages containing 'already exists' or 'Duplicate' are dropped silently. This
            // covers a column that exists but was not found by columnExists, or one added between
            // the check and the ALTER. Every other failure is logged with the raw arguments, not
            // the validated ones.
            if (!e.getMessage().contains("already exists") &&
                !e.getMessage().contains("Duplicate")) {
                logger.logWarning("Konnte Spalte " + tableName + "." + columnName + " nicht hinzufügen: " + e.getMessage());
            }
        }
    }

    /**
     * Builds CREATE TABLE IF NOT EXISTS for one table listed in getMainDatabaseColumnDefinitions.
     * Columns appear in map order, each type passes through the current dialect, and any suffixDdl
     * follows. Throws SQLException for an invalid name or a table without entries.
     */
    static String buildCreateTableIfNotExistsSql(String tableName, String suffixDdl) throws SQLException {
        String safeTableName = SqlIdentifierValidator.validateIdentifier(tableName, "Tabellenname");
        // The whole definition map is rebuilt on every call. The lookup uses the exact string from
        // the validator, and map keys are case-sensitive, so 'tabelle_kunde' finds nothing unless
        // the validator changes its case.
        Map<String, String> tableColumns = getMainDatabaseColumnDefinitions().get(safeTableName);
        // An unknown table (null lookup) and an empty column map both throw here, so no statement
        // with an empty column list is ever built.
        if (tableColumns == null || tableColumns.isEmpty()) {
            throw new SQLException("Keine Spaltendefinitionen für " + safeTableName);
        }

        StringBuilder sb = new StringBuilder("CREATE TABLE IF NOT EXISTS ");
        sb.append(safeTableName).append(" (");
        // first suppresses the separator before the first column, so N columns are joined by N-1
        // occurrences of ", ".
        boolean first = true;
        for (Map.Entry<String, String> entry : tableColumns.entrySet()) {
            if (!first) {
                sb.append(", ");
            }
            first = false;
            // Map keys go into the SQL text as written, so they pass the same identifier
            // validation as the table name.
            String colName = SqlIdentifierValidator.validateIdentifier(entry.getKey(), "Spaltenname");
            // Definition strings here are not run through validateColumnDefinition. Each one goes
            // through the current dialect's mapColumnType, and the result is inserted as returned.
            String mappedType = DatabaseDialects.current().mapColumnType(entry.getValue());
            sb.append(colName).append(" ").append(mappedType);
        }
        // suffixDdl is appended only when it is non-null and not blank, trimmed and after a comma,
        // so it must be text that can follow a column definition inside the parentheses. Example:
        // Tabelle_Einsatz with no suffix gives CREATE TABLE IF NOT EXISTS Tabelle_Einsatz
        // (Einsatz_ID t1, Prod_ID t2, Herkunft_ID t3, DeleteStatus t4), where t1 to t4 are the
        // mapped types.
        if (suffixDdl != null && !suffixDdl.isBlank()) {
            sb.append(", ").append(suffixDdl.trim());
        }
        // The closing parenthesis comes last, after both the columns and the suffix.
        sb.append(")");
        return sb.toString();
    }

    /**
     * Returns a newly built map from table name to an ordered map of column name to type
     * definition. Both levels are LinkedHashMaps, so iteration follows insertion order, and that
     * order fixes the column order of generated CREATE TABLE statements. Each call builds fresh
     * maps, so a caller that changes the result does not affect later calls.
     */
    static Map<String, Map<String, String>> getMainDatabaseColumnDefinitions() {
        Map<String, Map<String, String>> definitions = new java.util.LinkedHashMap<>();

        // Tabelle_Kunde
        Map<String, String> kundeColumns = new java.util.LinkedHashMap<>();
        // Generated by the database on insert. This string also fits the whitelist's BIGINT
        // pattern.
        kundeColumns.put("CustomerID", "BIGINT AUTO_INCREMENT PRIMARY KEY");
        kundeColumns.put("IstOrganisation", "BOOLEAN DEFAULT FALSE");
        kundeColumns.put("Organisationsname", "VARCHAR(255)");
        kundeColumns.put("Organisationszusatz", "VARCHAR(255)");
        kundeColumns.put("Organisationszusatz2", "VARCHAR(255)");
        kundeColumns.put("Titel", "VARCHAR(50)");
        kundeColumns.put("Anrede", "VARCHAR(50)");
        kundeColumns.put("Name", "VARCHAR(255)");
        kundeColumns.put("Vorname", "VARCHAR(255)");
        kundeColumns.put("Strasse", "VARCHAR(255)");
        kundeColumns.put("Strassennummer", "VARCHAR(50)");
        kundeColumns.put("Adresszusatz", "VARCHAR(255)");
        kundeColumns.put("Postfach", "VARCHAR(255)");
        kundeColumns.put("Postfachnummer", "VARCHAR(50)");
        // The quoted two-character default fits the whitelist pattern for VARCHAR with a DEFAULT
        // literal.
        kundeColumns.put("Land", "VARCHAR(2) DEFAULT 'CH'");
        kundeColumns.put("PLZ", "VARCHAR(10)");
        kundeColumns.put("Ort", "VARCHAR(100)");
        kundeColumns.put("Tel1", "VARCHAR(50)");
        kundeColumns.put("Tel2", "VARCHAR(50)");
        kundeColumns.put("Email", "VARCHAR(255)");
        // Boolean here, unlike the VARCHAR Status columns of other tables. DEFAULT TRUE has no
        // whitelist pattern, so this definition works through buildCreateTableIfNotExistsSql but
        // would be rejected by ensureColumnExists.
        kundeColumns.put("Status", "BOOLEAN DEFAULT TRUE");
        // VARCHAR(20) is the definition used for DeleteStatus in every table of this map that has
        // one.
        kundeColumns.put("DeleteStatus", "VARCHAR(20)");
        kundeColumns.put("AgroKundenNr", "VARCHAR(50)");
        // The key must equal, case included, the name that buildCreateTableIfNotExistsSql receives
        // from the validator.
        definitions.put("Tabelle_Kunde", kundeColumns);

        // Tabelle_Auftrag
        Map<String, String> auftragColumns = new java.util.LinkedHashMap<>();
        auftragColumns.put("Auftrag_ID", "BIGINT AUTO_INCREMENT PRIMARY KEY");
        auftragColumns.put("Hauptauftrag_ID", "BIGINT");
        // Hauptauftrag_ID and Knd_ID are plain BIGINT columns. These definitions declare no
        // foreign keys, so references between tables are not enforced by them.
        auftragColumns.put("Knd_ID", "BIGINT");
        // No default is declared, so the value is whatever the insert supplies.
        auftragColumns.put("Datum", "TIMESTAMP");
        auftragColumns.put("Rohstoff", "VARCHAR(255)");
        auftragColumns.put("Verarbeitung", "VARCHAR(255)");
        auftragColumns.put("Filtration", "VARCHAR(255)");
        // New rows get 'offen' when the insert omits Status. The quoted default matches the
        // VARCHAR DEFAULT whitelist pattern.
        auftragColumns.put("Status", "VARCHAR(50) DEFAULT 'offen'");
        auftragColumns.put("DeleteStatus", "VARCHAR(20)");
        auftragColumns.put("ArchiviertAm", "TIMESTAMP");
        auftragColumns.put("AbgeschlossenAm", "TIMESTAMP");
        auftragColumns.put("Bemerkung", "VARCHAR(1000)");
        // INTEGER here and INT in the catalog keys both match the whitelist's INT(EGER)? pattern.
        auftragColumns.put("Rohstoff_ID", "INTEGER");
        auftragColumns.put("Verarbeitung_ID", "INTEGER");
        auftragColumns.put("Filtration_ID", "INTEGER");
        definitions.put("Tabelle_Auftrag", auftragColumns);

        // Tabelle_Hauptauftrag
        Map<String, String> hauptauftragColumns = new java.util.LinkedHashMap<>();
        hauptauftragColumns.put("Hauptauftrag_ID", "BIGINT AUTO_INCREMENT PRIMARY KEY");
        hauptauftragColumns.put("Knd_ID", "BIGINT");
        hauptauftragColumns.put("Datum", "TIMESTAMP");
        // Same 'offen' default as the Status column of Tabelle_Auftrag.
        hauptauftragColumns.put("Status", "VARCHAR(50) DEFAULT 'offen'");
        hauptauftragColumns.put("StatusGeaendertAm", "TIMESTAMP");
        hauptauftragColumns.put("DeleteStatus", "VARCHAR(20)");
        hauptauftragColumns.put("ArchiviertAm", "TIMESTAMP");
        hauptauftragColumns.put("AbgeschlossenAm", "TIMESTAMP");
        hauptauftragColumns.put("Bemerkung", "VARCHAR(1000)");
        hauptauftragColumns.put("Abbruchgrund", "VARCHAR(100)");
        definitions.put("Tabelle_Hauptauftrag", hauptauftragColumns);

        // Tabelle_Produktion
        Map<String, String> produktionColumns = new java.util.LinkedHashMap<>();
        produktionColumns.put("Prod_ID", "BIGINT AUTO_INCREMENT PRIMARY KEY");
        produktionColumns.put("Auftrag_ID", "BIGINT");
        produktionColumns.put("Produktionsdatum", "TIMESTAMP");
        produktionColumns.put("Lieferdatum", "TIMESTAMP");
        produktionColumns.put("Status", "VARCHAR(255)");
        produktionColumns.put("DeleteStatus", "VARCHAR(20)");
        produktionColumns.put("ArchiviertAm", "TIMESTAMP");
        produktionColumns.put("Produktionstyp", "VARCHAR(255)");
        produktionColumns.put("Bemerkung", "VARCHAR(1000)");
        produktionColumns.put("Art_Kategorie_ID", "INTEGER");
        produktionColumns.put("Verarbeitung_Kategorie_ID", "INTEGER");
        produktionColumns.put("Filtration_Kategorie_ID", "INTEGER");
        produktionColumns.put("MHD", "DATE");
        // BOOLEAN DEFAULT FALSE fits the whitelist, so this column could also be added later
        // through ensureColumnExists.
        produktionColumns.put("MHD_Manuell", "BOOLEAN DEFAULT FALSE");
        definitions.put("Tabelle_Produktion", produktionColumns);

        // Tabelle_Los
        Map<String, String> losColumns = new java.util.LinkedHashMap<>();
        // Text primary key without AUTO_INCREMENT, so the caller supplies each Los_ID, at most 20
        // characters long. The string fits the last whitelist pattern.
        losColumns.put("Los_ID", "VARCHAR(20) PRIMARY KEY");
        losColumns.put("Prod_ID", "BIGINT NOT NULL");
        losColumns.put("Bemerkung", "VARCHAR(255)");
        losColumns.put("Status", "VARCHAR(50)");
        losColumns.put("Grund", "VARCHAR(50)");
        // Filled with the current time when an insert leaves it out.
        losColumns.put("Erstellt_am", "TIMESTAMP DEFAULT CURRENT_TIMESTAMP");
        losColumns.put("DeleteStatus", "VARCHAR(20)");
        definitions.put("Tabelle_Los", losColumns);

        // Tabelle_Los_Status_Historie
        Map<String, String> losStatusHistorieColumns = new java.util.LinkedHashMap<>();
        losStatusHistorieColumns.put("Historie_ID", "BIGINT AUTO_INCREMENT PRIMARY KEY");
        losStatusHistorieColumns.put("Prod_ID", "BIGINT NOT NULL");
        losStatusHistorieColumns.put("Status", "VARCHAR(50) NOT NULL");
        losStatusHistorieColumns.put("Grund", "VARCHAR(50)");
        losStatusHistorieColumns.put("Ursache", "VARCHAR(200)");
        // NOT NULL means every history row must carry a Begruendung, and TEXT sets no length limit
        // in this definition.
        losStatusHistorieColumns.put("Begruendung", "TEXT NOT NULL");
        losStatusHistorieColumns.put("Produktionsposition_ID", "BIGINT");
        losStatusHistorieColumns.put("Datum", "TIMESTAMP DEFAULT CURRENT_TIMESTAMP");
        losStatusHistorieColumns.put("User_ID", "VARCHAR(100)");
        definitions.put("Tabelle_Los_Status_Historie", losStatusHistorieColumns);

        // Tabelle_Einsatz
        Map<String, String> einsatzColumns = new java.util.LinkedHashMap<>();
        einsatzColumns.put("Einsatz_ID", "BIGINT AUTO_INCREMENT PRIMARY KEY");
        einsatzColumns.put("Prod_ID", "BIGINT");
        einsatzColumns.put("Herkunft_ID", "BIGINT");
        einsatzColumns.put("DeleteStatus", "VARCHAR(20)");
        definitions.put("Tabelle_Einsatz", einsatzColumns);

        // Tabelle_Herkunft
        Map<String, String> herkunftColumns = new java.util.LinkedHashMap<>();
        herkunftColumns.put("Herkunft_ID", "BIGINT AUTO_INCREMENT PRIMARY KEY");
        herkunftColumns.put("Knd_ID", "BIGINT");
        herkunftColumns.put("Herkunftsart", "VARCHAR(100)");
        herkunftColumns.put("Sorte", "VARCHAR(50)");
        // A bare DOUBLE with no precision is the only form the whitelist's DOUBLE pattern accepts.
        herkunftColumns.put("Menge_kg", "DOUBLE");
        herkunftColumns.put("Produktionsmethode", "VARCHAR(50)");
        herkunftColumns.put("Parzelle", "VARCHAR(100)");
        herkunftColumns.put("Eingangsdatum", "DATE");
        herkunftColumns.put("Herkunftsland", "VARCHAR(10)");
        herkunftColumns.put("Bemerkung", "TEXT");
        herkunftColumns.put("DeleteStatus", "VARCHAR(20)");
        definitions.put("Tabelle_Herkunft", herkunftColumns);

        // Tabelle_Audit_Trail
        Map<String, String> auditColumns = new java.util.LinkedHashMap<>();
        auditColumns.put("Audit_ID", "BIGINT AUTO_INCREMENT PRIMARY KEY");
        auditColumns.put("Prod_ID", "BIGINT");
        auditColumns.put("Timestamp", "TIMESTAMP DEFAULT CURRENT_TIMESTAMP");
        auditColumns.put("Action", "VARCHAR(100)");
        auditColumns.put("User_ID", "VARCHAR(100)");
        auditColumns.put("Details", "TEXT");
        auditColumns.put("Legal_Basis", "VARCHAR(255)");
        definitions.put("Tabelle_Audit_Trail", auditColumns);

        // Tabelle_AuditLog
        Map<String, String> auditLogColumns = new java.util.LinkedHashMap<>();
        auditLogColumns.put("AuditLog_ID", "BIGINT AUTO_INCREMENT PRIMARY KEY");
        auditLogColumns.put("User_ID", "VARCHAR(100) NOT NULL");
        auditLogColumns.put("Timestamp", "TIMESTAMP DEFAULT CURRENT_TIMESTAMP");
        auditLogColumns.put("Aktion", "VARCHAR(50) NOT NULL");
        auditLogColumns.put("Tabelle", "VARCHAR(100) NOT NULL");
        auditLogColumns.put("Datensatz_ID", "VARCHAR(100)");
        auditLogColumns.put("Feldname", "VARCHAR(100)");
        auditLogColumns.put("Alter_Wert", "TEXT");
        auditLogColumns.put("Neuer_Wert", "TEXT");
        auditLogColumns.put("IP_Adresse", "VARCHAR(100)");
        auditLogColumns.put("Begruendung", "TEXT");
        auditLogColumns.put("Prod_ID", "BIGINT");
        auditLogColumns.put("Legal_Basis", "VARCHAR(255)");
        definitions.put("Tabelle_AuditLog", auditLogColumns);

        // Tabelle_Produktionsfreigabe
        Map<String, String> produktionsfreigabeColumns = new java.util.LinkedHashMap<>();
        produktionsfreigabeColumns.put("Freigabe_ID", "BIGINT AUTO_INCREMENT PRIMARY KEY");
        produktionsfreigabeColumns.put("Prod_ID", "BIGINT NOT NULL");
        // NOT NULL DEFAULT FALSE follows the order the BOOLEAN whitelist pattern requires: NOT
        // NULL before DEFAULT.
        produktionsfreigabeColumns.put("Freigegeben", "BOOLEAN NOT NULL DEFAULT FALSE");
        produktionsfreigabeColumns.put("User_ID", "VARCHAR(100) NOT NULL");
        produktionsfreigabeColumns.put("Datum", "TIMESTAMP DEFAULT CURRENT_TIMESTAMP");
        definitions.put("Tabelle_Produktionsfreigabe", produktionsfreigabeColumns);

        // Tabelle_Produktionsfreigabe_Historie
        Map<String, String> produktionsfreigabeHistorieColumns = new java.util.LinkedHashMap<>();
        produktionsfreigabeHistorieColumns.put("Historie_ID", "BIGINT AUTO_INCREMENT PRIMARY KEY");
        produktionsfreigabeHistorieColumns.put("Prod_ID", "BIGINT NOT NULL");
        produktionsfreigabeHistorieColumns.put("Freigegeben", "BOOLEAN NOT NULL");
        produktionsfreigabeHistorieColumns.put("User_ID", "VARCHAR(100) NOT NULL");
        produktionsfreigabeHistorieColumns.put("Datum", "TIMESTAMP DEFAULT CURRENT_TIMESTAMP");
        produktionsfreigabeHistorieColumns.put("Grund", "VARCHAR(50) NOT NULL");
        produktionsfreigabeHistorieColumns.put("Begruendung", "TEXT");
        definitions.put("Tabelle_Produktionsfreigabe_Historie", produktionsfreigabeHistorieColumns);

        // Tabelle_OAuth_Tokens
        Map<String, String> oauthColumns = new java.util.LinkedHashMap<>();
        oauthColumns.put("TokenID", "BIGINT AUTO_INCREMENT PRIMARY KEY");
        // The only UNIQUE column in this map, so at most one token row can exist per sender
        // address. The whitelist has no pattern containing UNIQUE, so this column can only be
        // created together with the table.
        oauthColumns.put("SenderEmail", "VARCHAR(255) NOT NULL UNIQUE");
        oauthColumns.put("AccessToken", "TEXT");
        oauthColumns.put("RefreshToken", "TEXT");
        oauthColumns.put("CreatedAt", "TIMESTAMP DEFAULT CURRENT_TIMESTAMP");
        // ON UPDATE CURRENT_TIMESTAMP asks the database to refresh UpdatedAt on every row change.
        // The TIMESTAMP whitelist pattern accepts exactly this form.
        oauthColumns.put("UpdatedAt", "TIMESTAMP DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP");
        definitions.put("Tabelle_OAuth_Tokens", oauthColumns);

        // Tabelle_Auftragsposition (Positionen für Aufträge)
        Map<String, String> auftragspositionColumns = new java.util.LinkedHashMap<>();
        auftragspositionColumns.put("Auftragsposition_ID", "BIGINT AUTO_INCREMENT PRIMARY KEY");
        auftragspositionColumns.put("Auftrag_ID", "BIGINT NOT NULL");
        // Same INT type as the Gebinde_ID key of Tabelle_Gebinde, required on every position row.
        auftragspositionColumns.put("Gebinde_ID", "INT NOT NULL");
        auftragspositionColumns.put("AnzGebinde", "INTEGER");
        // 'Stueck' is stored when an insert omits the type.
        auftragspositionColumns.put("AnzGebinde_Typ", "VARCHAR(20) DEFAULT 'Stueck'");
        auftragspositionColumns.put("Verpackungseinheit_ID", "INT");
        auftragspositionColumns.put("AnzVerpackungseinheit", "INTEGER");
        auftragspositionColumns.put("AnzVerpackungseinheit_Typ", "VARCHAR(20) DEFAULT 'Stueck'");
        auftragspositionColumns.put("Bemerkung", "VARCHAR(500)");
        // The whitelist's VARCHAR NOT NULL pattern allows a DEFAULT only after NOT NULL, as
        // written here.
        auftragspositionColumns.put("Status", "VARCHAR(50) NOT NULL DEFAULT 'Aktiv'");
        auftragspositionColumns.put("DeleteStatus", "VARCHAR(20)");
        definitions.put("Tabelle_Auftragsposition", auftragspositionColumns);

        // Tabelle_Produktionsposition (Positionen für Produktionsaufträge)
        Map<String, String> produktionspositionColumns = new java.util.LinkedHashMap<>();
        produktionspositionColumns.put("Produktionsposition_ID", "BIGINT AUTO_INCREMENT PRIMARY KEY");
        produktionspositionColumns.put("Prod_ID", "BIGINT NOT NULL");
        produktionspositionColumns.put("Gebinde_ID", "INT NOT NULL");
        produktionspositionColumns.put("Menge", "INTEGER");
        produktionspositionColumns.put("Menge_Typ", "VARCHAR(20) DEFAULT 'Stueck'");
        produktionspositionColumns.put("Verpackungseinheit_ID", "INT");
        produktionspositionColumns.put("AnzVerpackungseinheit", "INTEGER");
        produktionspositionColumns.put("AnzVerpackungseinheit_Typ", "VARCHAR(20) DEFAULT 'Stueck'");
        produktionspositionColumns.put("Bemerkung", "VARCHAR(500)");
        produktionspositionColumns.put("Status", "VARCHAR(50) NOT NULL DEFAULT 'Aktiv'");
        produktionspositionColumns.put("DeleteStatus", "VARCHAR(20)");
        definitions.put("Tabelle_Produktionsposition", produktionspositionColumns);

        // Tabelle_Rohstoff (Katalog für Rohstoffe)
        Map<String, String> rohstoffColumns = new java.util.LinkedHashMap<>();
        rohstoffColumns.put("Rohstoff_ID", "INT AUTO_INCREMENT PRIMARY KEY");
        rohstoffColumns.put("Bezeichnung", "VARCHAR(255) NOT NULL");
        rohstoffColumns.put("Status", "VARCHAR(50) NOT NULL DEFAULT 'Aktiv'");
        rohstoffColumns.put("ProduktionsKonto_Rohstoff_Kategorie_ID", "INTEGER");
        rohstoffColumns.put("Icon_Pfad", "VARCHAR(255)");
        // The map goes to ErpTransferJdbc.putColumnDefinitions before it is registered. Following
        // LinkedHashMap order, a new key put there lands after Icon_Pfad, while an existing key
        // keeps its position and takes the new value.
        ErpTransferJdbc.putColumnDefinitions(rohstoffColumns);
        definitions.put("Tabelle_Rohstoff", rohstoffColumns);

        // Tabelle_Verarbeitung (Katalog für Verarbeitungen)
        Map<String, String> verarbeitungColumns = new java.util.LinkedHashMap<>();
        verarbeitungColumns.put("Verarbeitung_ID", "INT AUTO_INCREMENT PRIMARY KEY");
        verarbeitungColumns.put("Bezeichnung", "VARCHAR(255) NOT NULL");
        verarbeitungColumns.put("Status", "VARCHAR(50) NOT NULL DEFAULT 'Aktiv'");
        verarbeitungColumns.put("ProduktionsKonto_Verarbeitung_Kategorie_ID", "INTEGER");
        verarbeitungColumns.put("Haltbarkeit_Tage", "INTEGER");
        verarbeitungColumns.put("Icon_Pfad", "VARCHAR(255)");
        // Same extension step as for Tabelle_Rohstoff, applied before this catalog is registered.
        ErpTransferJdbc.putColumnDefinitions(verarbeitungColumns);
        definitions.put("Tabelle_Verarbeitung", verarbeitungColumns);

        // Tabelle_Filtration (Katalog für Filtrationen)
        Map<String, String> filtrationColumns = new java.util.LinkedHashMap<>();
        filtrationColumns.put("Filtration_ID", "INT AUTO_INCREMENT PRIMARY KEY");
        filtrationColumns.put("Bezeichnung", "VARCHAR(255) NOT NULL");
        filtrationColumns.put("Status", "VARCHAR(50) NOT NULL DEFAULT 'Aktiv'");
        filtrationColumns.put("ProduktionsKonto_Filtration_Kategorie_ID", "INTEGER");
        filtrationColumns.put("Icon_Pfad", "VARCHAR(255)");
        // Same extension step as for Tabelle_Rohstoff.
        ErpTransferJdbc.putColumnDefinitions(filtrationColumns);
        definitions.put("Tabelle_Filtration", filtrationColumns);

        // Tabelle_Verpackungseinheit (Katalog für Verpackungseinheiten)
        Map<String, String> verpackungseinheitColumns = new java.util.LinkedHashMap<>();
        verpackungseinheitColumns.put("Verpackungseinheit_ID", "INT AUTO_INCREMENT PRIMARY KEY");
        verpackungseinheitColumns.put("Bezeichnung", "VARCHAR(255) NOT NULL");
        verpackungseinheitColumns.put("Einheit", "VARCHAR(50)");
        verpackungseinheitColumns.put("Menge", "INTEGER");
        // Defaults to 0 here, while Sortierung in Tabelle_Gebinde has no default and so must be
        // given on every insert.
        verpackungseinheitColumns.put("Sortierung", "INTEGER NOT NULL DEFAULT 0");
        verpackungseinheitColumns.put("Status", "VARCHAR(50) NOT NULL DEFAULT 'Aktiv'");
        verpackungseinheitColumns.put("Icon_Pfad", "VARCHAR(255)");
        // Same extension step as for Tabelle_Rohstoff.
        ErpTransferJdbc.putColumnDefinitions(verpackungseinheitColumns);
        definitions.put("Tabelle_Verpackungseinheit", verpackungseinheitColumns);

        // Tabelle_Gebinde (Katalog für Gebinde)
        Map<String, String> gebindeColumns = new java.util.LinkedHashMap<>();
        gebindeColumns.put("Gebinde_ID", "INT AUTO_INCREMENT PRIMARY KEY");
        gebindeColumns.put("Bezeichnung", "VARCHAR(255) NOT NULL");
        gebindeColumns.put("Einheit", "VARCHAR(50)");
        gebindeColumns.put("Menge", "DOUBLE");
        // DECIMAL(10,2) holds up to 8 digits before the point and 2 after it, for example
        // 99999999.99.
        gebindeColumns.put("Preis", "DECIMAL(10,2)");
        gebindeColumns.put("Verpackungseinheit_ID", "INT");
        gebindeColumns.put("Sortierung", "INTEGER NOT NULL");
        gebindeColumns.put("Status", "VARCHAR(50) NOT NULL DEFAULT 'Aktiv'");
        gebindeColumns.put("Kategorie_ID", "INTEGER");
        gebindeColumns.put("Icon_Pfad", "VARCHAR(255)");
        // Same extension step as for Tabelle_Rohstoff.
        ErpTransferJdbc.putColumnDefinitions(gebindeColumns);
        definitions.put("Tabelle_Gebinde", gebindeColumns);

        // Tabelle_ErpTransferMengenStaffel (Mengenstaffeln pro Stammdatensatz)
        Map<String, String> mengenStaffelColumns = new java.util.LinkedHashMap<>();
        mengenStaffelColumns.put("Id", "INT AUTO_INCREMENT PRIMARY KEY");
        mengenStaffelColumns.put("StammdatenTyp", "VARCHAR(20) NOT NULL");
        mengenStaffelColumns.put("StammdatenId", "INT NOT NULL");
        // DECIMAL(12,3) holds up to 9 integer digits and 3 decimals, for example 999999999.999.
        // Precision and scale each stay within the whitelist's two-digit limit.
        mengenStaffelColumns.put("AbMenge", "DECIMAL(12,3) NOT NULL");
        mengenStaffelColumns.put("BedingungGebindeId", "INT");
        mengenStaffelColumns.put("RabattPct", "DECIMAL(10,2)");
        mengenStaffelColumns.put("ArtikelNr", "VARCHAR(50)");
        mengenStaffelColumns.put("Rechnungsbezeichnung", "VARCHAR(255)");
        mengenStaffelColumns.put("Preis", "DECIMAL(10,2)");
        mengenStaffelColumns.put("MwstId", "VARCHAR(20)");
        mengenStaffelColumns.put("MwstSatz", "VARCHAR(20)");
        mengenStaffelColumns.put("Erfolgskonto", "VARCHAR(20)");
        definitions.put("Tabelle_ErpTransferMengenStaffel", mengenStaffelColumns);

        // Tabelle_ErpTransferZusatzartikel (Zusatzartikel)
        Map<String, String> zusatzartikelColumns = new java.util.LinkedHashMap<>();
        // Text key of up to 40 characters, supplied by the caller because no AUTO_INCREMENT is
        // declared.
        zusatzartikelColumns.put("Id", "VARCHAR(40) PRIMARY KEY");
        zusatzartikelColumns.put("ArtikelNummer", "VARCHAR(50)");
        zusatzartikelColumns.put("Bezeichnung", "VARCHAR(255)");
        zusatzartikelColumns.put("Preis", "DECIMAL(10,2)");
        zusatzartikelColumns.put("Einheit", "VARCHAR(50)");
        zusatzartikelColumns.put("MwstId", "VARCHAR(20)");
        zusatzartikelColumns.put("Erfolgskonto", "VARCHAR(20)");
        // DEFAULT TRUE has no whitelist pattern, so like Status in Tabelle_Kunde this column is
        // only created together with the table.
        zusatzartikelColumns.put("Aktiv", "BOOLEAN NOT NULL DEFAULT TRUE");
        zusatzartikelColumns.put("Automatisch", "BOOLEAN NOT NULL DEFAULT FALSE");
        zusatzartikelColumns.put("MindermengeLiter", "DECIMAL(12,3)");
        zusatzartikelColumns.put("Menge", "DECIMAL(12,3)");
        zusatzartikelColumns.put("SortOrder", "INT NOT NULL DEFAULT 0");
        definitions.put("Tabelle_ErpTransferZusatzartikel", zusatzartikelColumns);

        // Tabelle_ErpTransferMwstCode (MwSt-Codes)
        Map<String, String> mwstCodeColumns = new java.util.LinkedHashMap<>();
        mwstCodeColumns.put("Id", "VARCHAR(20) PRIMARY KEY");
        mwstCodeColumns.put("Satz", "VARCHAR(20) NOT NULL");
        mwstCodeColumns.put("IstDefault", "BOOLEAN NOT NULL DEFAULT FALSE");
        mwstCodeColumns.put("SortOrder", "INT NOT NULL DEFAULT 0");
        definitions.put("Tabelle_ErpTransferMwstCode", mwstCodeColumns);

        // Tabelle_ErpTransferEinstellung (globale Key-Value Einstellungen)
        Map<String, String> einstellungColumns = new java.util.LinkedHashMap<>();
        // ConfigKey is the primary key, so each key holds exactly one ConfigValue of up to 2000
        // characters.
        einstellungColumns.put("ConfigKey", "VARCHAR(120) PRIMARY KEY");
        einstellungColumns.put("ConfigValue", "VARCHAR(2000)");
        definitions.put("Tabelle_ErpTransferEinstellung", einstellungColumns);

        // Tabelle_Benutzer (database-backed authentication)
        Map<String, String> benutzerColumns = new java.util.LinkedHashMap<>();
        benutzerColumns.put("Benutzer_ID", "BIGINT AUTO_INCREMENT PRIMARY KEY");
        benutzerColumns.put("Login_Name", "VARCHAR(100) NOT NULL");
        benutzerColumns.put("Vorname", "VARCHAR(100) NOT NULL");
        benutzerColumns.put("Nachname", "VARCHAR(100) NOT NULL");
        benutzerColumns.put("Telefon", "VARCHAR(60) NOT NULL DEFAULT ''");
        benutzerColumns.put("Email", "VARCHAR(160) NOT NULL DEFAULT ''");
        benutzerColumns.put("Abteilung", "VARCHAR(120)");
        benutzerColumns.put("Personalnummer", "VARCHAR(60)");
        benutzerColumns.put("Password_Hash", "VARCHAR(500) NOT NULL");
        benutzerColumns.put("Vorgesetzter_Login", "VARCHAR(100)");
        benutzerColumns.put("Default_Language", "VARCHAR(10) NOT NULL DEFAULT 'de'");
        benutzerColumns.put("Rolle", "VARCHAR(40) NOT NULL");
        benutzerColumns.put("Assigned_Permissions", "VARCHAR(2000)");
        benutzerColumns.put("Aktiv", "BOOLEAN NOT NULL DEFAULT TRUE");
        benutzerColumns.put("Reset_Token_Hash", "VARCHAR(200)");
        benutzerColumns.put("Reset_Expires_At", "TIMESTAMP");
        benutzerColumns.put("Created_At", "TIMESTAMP DEFAULT CURRENT_TIMESTAMP");
        // Only a default is declared, so Updated_At is set on insert and changes later only when
        // written explicitly. UpdatedAt in Tabelle_OAuth_Tokens, by contrast, carries ON UPDATE.
        benutzerColumns.put("Updated_At", "TIMESTAMP DEFAULT CURRENT_TIMESTAMP");
        definitions.put("Tabelle_Benutzer", benutzerColumns);

        // Tabelle_Online_Signup (lokale Registrierungsablage für Online-Anmeldungen)
        Map<String, String> onlineSignup = new java.util.LinkedHashMap<>();
        onlineSignup.put("Online_Signup_ID", "BIGINT AUTO_INCREMENT PRIMARY KEY");
        onlineSignup.put("Server_Signup_ID", "BIGINT NOT NULL");
        onlineSignup.put("Day_Date", "DATE NOT NULL");
        onlineSignup.put("Amount_Kg", "DECIMAL(10,2) NOT NULL");
        onlineSignup.put("Customer_Name", "VARCHAR(120) NOT NULL");
        onlineSignup.put("Phone", "VARCHAR(40)");
        onlineSignup.put("Email", "VARCHAR(160)");
        onlineSignup.put("Note", "VARCHAR(500)");
        // 'CONFIRMED' is stored when an insert omits Status.
        onlineSignup.put("Status", "VARCHAR(20) NOT NULL DEFAULT 'CONFIRMED'");
        onlineSignup.put("Server_Created_At", "TIMESTAMP");
        onlineSignup.put("Imported_At", "TIMESTAMP");
        onlineSignup.put("Import_Reference", "VARCHAR(80)");
        onlineSignup.put("Created_At", "TIMESTAMP DEFAULT CURRENT_TIMESTAMP");
        onlineSignup.put("Updated_At", "TIMESTAMP DEFAULT CURRENT_TIMESTAMP");
        definitions.put("Tabelle_Online_Signup", onlineSignup);

        // Tabelle_Online_Capacity (lokaler Kapazitaets-Cache für Online-Anmeldungen)
        Map<String, String> onlineCapacity = new java.util.LinkedHashMap<>();
        onlineCapacity.put("Online_Capacity_ID", "BIGINT AUTO_INCREMENT PRIMARY KEY");
        onlineCapacity.put("Day_Date", "DATE NOT NULL");
        // The DECIMAL whitelist pattern accepts DEFAULT 0 only after NOT NULL, which is the order
        // used for all three amount columns.
        onlineCapacity.put("Max_Kg", "DECIMAL(10,2) NOT NULL DEFAULT 0");
        onlineCapacity.put("Reserved_Local_Kg", "DECIMAL(10,2) NOT NULL DEFAULT 0");
        onlineCapacity.put("Registered_Kg", "DECIMAL(10,2) NOT NULL DEFAULT 0");
        onlineCapacity.put("Status", "VARCHAR(20) NOT NULL DEFAULT 'OPEN'");
        onlineCapacity.put("Last_Sync_At", "TIMESTAMP");
        onlineCapacity.put("Created_At", "TIMESTAMP DEFAULT CURRENT_TIMESTAMP");
        onlineCapacity.put("Updated_At", "TIMESTAMP DEFAULT CURRENT_TIMESTAMP");
        definitions.put("Tabelle_Online_Capacity", onlineCapacity);

        // SYSTEM_SHUTDOWN_SIGNAL (Shutdown-Koordination)
        Map<String, String> shutdownSignal = new java.util.LinkedHashMap<>();
        // INT PRIMARY KEY without AUTO_INCREMENT, so every insert must supply ID. The string fits
        // the INT whitelist pattern.
        shutdownSignal.put("ID", "INT PRIMARY KEY");
        shutdownSignal.put("SHUTDOWN_REQUESTED", "BOOLEAN DEFAULT FALSE");
        shutdownSignal.put("SIGNAL_TIMESTAMP", "TIMESTAMP");
        shutdownSignal.put("SERVER_INFO", "VARCHAR(255)");
        shutdownSignal.put("SERVER_READY", "BOOLEAN DEFAULT FALSE");
        // The only key in this map that starts neither with 'Tabelle_' nor with '_', so lookups
        // must use this exact upper-case spelling.
        definitions.put("SYSTEM_SHUTDOWN_SIGNAL", shutdownSignal);

        // Tabelle_Kategorie (Konten)
        Map<String, String> kategorie = new java.util.LinkedHashMap<>();
        kategorie.put("Kategorie_ID", "INT AUTO_INCREMENT PRIMARY KEY");
        kategorie.put("Konto", "VARCHAR(20) NOT NULL");
        kategorie.put("Bezeichnung", "VARCHAR(255)");
        kategorie.put("Status", "VARCHAR(50) NOT NULL DEFAULT 'Aktiv'");
        definitions.put("Tabelle_Kategorie", kategorie);

        // Tabelle_Rapport_Mapping (Kategorie -> Rapport-Konto Mapping)
        Map<String, String> rapportMapping = new java.util.LinkedHashMap<>();
        rapportMapping.put("Mapping_ID", "INT AUTO_INCREMENT PRIMARY KEY");
        rapportMapping.put("Verarbeitung_Kat_ID", "INT NOT NULL");
        rapportMapping.put("Art_Kat_ID", "INT");
        rapportMapping.put("Gebinde_Konto", "VARCHAR(20)");
        rapportMapping.put("Rapport_Konto", "VARCHAR(20) NOT NULL");
        definitions.put("Tabelle_Rapport_Mapping", rapportMapping);

        // Tabelle_Sorte_Mapping (Freitext-Sortenname → Kategorie)
        Map<String, String> sorteMapping = new java.util.LinkedHashMap<>();
        sorteMapping.put("Mapping_ID", "INT AUTO_INCREMENT PRIMARY KEY");
        sorteMapping.put("Freitext", "VARCHAR(255) NOT NULL");
        sorteMapping.put("Kategorie_ID", "INT NOT NULL");
        sorteMapping.put("Zugeordnet_von", "VARCHAR(100)");
        sorteMapping.put("Zugeordnet_am", "TIMESTAMP DEFAULT CURRENT_TIMESTAMP");
        definitions.put("Tabelle_Sorte_Mapping", sorteMapping);

        // ─── Mengen-Layout (Rapport, dynamische Zeilen) ───
        // Layout: gueltig ab einem Jahr
        Map<String, String> mengenLayout = new java.util.LinkedHashMap<>();
        mengenLayout.put("Layout_ID", "INT AUTO_INCREMENT PRIMARY KEY");
        mengenLayout.put("Name", "VARCHAR(120) NOT NULL");
        mengenLayout.put("Gueltig_ab_Jahr", "INT NOT NULL");
        definitions.put("Tabelle_Rapport_Mengen_Layout", mengenLayout);

        // Zeilen im Layout
        Map<String, String> mengenZeile = new java.util.LinkedHashMap<>();
        mengenZeile.put("Zeile_ID", "INT AUTO_INCREMENT PRIMARY KEY");
        mengenZeile.put("Layout_ID", "INT NOT NULL");
        mengenZeile.put("Sortierung", "INT NOT NULL");
        mengenZeile.put("Anzeige_Nr", "VARCHAR(20) NOT NULL");
        mengenZeile.put("Anzeige_Text", "VARCHAR(600) NOT NULL");
        mengenZeile.put("Zeilen_Typ", "VARCHAR(20) NOT NULL");
        mengenZeile.put("Aggregations_Schluessel", "VARCHAR(120)");
        mengenZeile.put("Summe_Schluessel_Liste", "VARCHAR(1000)");
        // Nullable INT of the same type as Zeile_ID, with no foreign key declared.
        mengenZeile.put("Parent_Zeile_ID", "INT");
        definitions.put("Tabelle_Rapport_Mengen_Zeile", mengenZeile);

        // Match-Regeln pro Layout
        Map<String, String> mengenMatch = new java.util.LinkedHashMap<>();
        mengenMatch.put("Match_ID", "INT AUTO_INCREMENT PRIMARY KEY");
        mengenMatch.put("Layout_ID", "INT NOT NULL");
        mengenMatch.put("Reihenfolge", "INT NOT NULL");
        mengenMatch.put("Aggregations_Schluessel", "VARCHAR(120) NOT NULL");
        mengenMatch.put("Rapport_Konto", "VARCHAR(20)");
        mengenMatch.put("Match_Art_Konto", "VARCHAR(20)");
        mengenMatch.put("Gebinde_Konto_Prefix", "VARCHAR(10)");
        definitions.put("Tabelle_Rapport_Mengen_Match", mengenMatch);

        // Freigabe-Matrizen (Verarbeitung/Gebinde, Rohstoff/Filtration)
        Map<String, String> gebindeFreigabe = new java.util.LinkedHashMap<>();
        // No column of this table is a primary key, so in buildCreateTableIfNotExistsSql any key
        // can only come from suffixDdl.
        gebindeFreigabe.put("Verarbeitung_ID", "INT NOT NULL");
        gebindeFreigabe.put("Gebinde_ID", "INT NOT NULL");
        gebindeFreigabe.put("Zulaessig", "BOOLEAN NOT NULL");
        definitions.put("_GebindeFreigabe", gebindeFreigabe);

        Map<String, String> filtrationFreigabe = new java.util.LinkedHashMap<>();
        // Same shape as _GebindeFreigabe: two NOT NULL INT columns and a NOT NULL BOOLEAN, with no
        // key column.
        filtrationFreigabe.put("Rohstoff_ID", "INT NOT NULL");
        filtrationFreigabe.put("Filtration_ID", "INT NOT NULL");
        filtrationFreigabe.put("Zulaessig", "BOOLEAN NOT NULL");
        definitions.put("_FiltrationFreigabe", filtrationFreigabe);

        // Returned unwrapped, so callers may modify it. Because the map is rebuilt on each call,
        // such changes have no effect elsewhere.
        return definitions;
    }
}
