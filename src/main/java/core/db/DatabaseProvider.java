package core.db;

/**
 * Factory für Engine-spezifische JDBC-URLs, Pools und Dialekte (H2, MySQL, MariaDB, …).
 */
public interface DatabaseProvider {

    DatabaseType getDatabaseType();

    SqlDialect getDialect();

    /** Initialisiert HikariCP; gibt {@code false} zurück, wenn das nicht gelingt. */
    boolean initializeHikariCP();

    /** true nur für H2. */
    default boolean requiresH2ServerShutdown() {
        // Follows getDatabaseType(), so a provider reporting H2 gets the shutdown without
        // overriding this.
        return getDatabaseType() == DatabaseType.H2;
    }
}
