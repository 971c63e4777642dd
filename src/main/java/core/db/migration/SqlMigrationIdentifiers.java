/*
 * Wraps table and column names in backticks for generated MariaDB migration SQL.
 */
package core.db.migration;

/**
 * Quotet Bezeichner für generierte MariaDB-Migrations-SQL mit Backticks.
 */
final class SqlMigrationIdentifiers {

    private SqlMigrationIdentifiers() {
    }

    /**
     * Rejects null or empty names and doubles embedded backticks: a`b becomes `a``b`.
     */
    static String quote(String identifier) {
        if (identifier == null || identifier.isEmpty()) {
            throw new IllegalArgumentException("SQL-Bezeichner fehlt");
        }
        return '`' + identifier.replace("`", "``") + '`';
    }
}
