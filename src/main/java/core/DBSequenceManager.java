/*
 * Resets the auto-increment start values of ID columns so that the next generated ID follows the
 * data already stored. For each table it resolves the real table and column names from
 * INFORMATION_SCHEMA, reads the current MAX ID, and derives the next value. Tables that
 * DatabaseInitializer marks as needing a minimum ID never restart below its threshold. Only the
 * full pass in repairSequencesDirect is guarded by the static flag; the single-table, production
 * and Hauptauftrag resets run again on every call. On H2, the full pass also disables identity
 * caching on every user identity column after the restarts.
 */
package core;

import java.sql.SQLException;

import util.LogManager;

/**
 * Sequence Management
 * Verantwortlich für ID-Sequence-Reparatur und -Verwaltung
 */
public class DBSequenceManager {
    
    private static final LogManager logger = LogManager.getInstance();
    
    // Konstanten für Geschäftslogik
    private static final int MIN_HAUPTAUFTRAG_ID = 1000;
    
    // Flag um zu verhindern, dass die grundlegende Reparatur mehrfach ausgeführt wird
    private static boolean sequencesRepaired = false;
    
    /**
     * Grundlegende, zuverlässige Sequenz-Reparatur mit direkter SQL-Abfrage
     */
    public static void repairSequencesDirect() {
        // Verhindere mehrfache Ausführung
        if (sequencesRepaired) {
            // The flag is set only after every table and the H2 step have run without an
            // exception. A failed or aborted pass, including one that returns early because no
            // data source exists, leaves it false, so the next call repeats the whole pass.
            logger.logDebug("Sequenz-Reparatur bereits durchgeführt - überspringe");
            return;
        }
        
        try {
            // Verwende HikariCP DataSource für konsistente Verbindungen
            com.zaxxer.hikari.HikariDataSource dataSource = DBConnectionManager.getDataSource();
            if (dataSource == null) {
                logger.logWarning("HikariCP DataSource nicht verfügbar für Sequenz-Reparatur");
                return;
            }
            
            // One pooled connection serves every table, and try-with-resources returns it to the
            // pool. Each per-table repair catches its own errors, so a missing or failing table
            // does not stop the tables listed after it.
            try (java.sql.Connection conn = dataSource.getConnection()) {
                logger.logInfo("Verwende HikariCP-Verbindung für grundlegende Sequenz-Reparatur");
                
                // Reparatur für alle wichtigen Tabellen
                repairSequenceForTable(conn, "Tabelle_Produktion", "Prod_ID");
                repairSequenceForTable(conn, "Tabelle_Herkunft", "Herkunft_ID");
                repairSequenceForTable(conn, "Tabelle_Kunde", "CustomerID");
                repairSequenceForTable(conn, "Tabelle_Hauptauftrag", "Hauptauftrag_ID");
                repairSequenceForTable(conn, "Tabelle_Auftrag", "Auftrag_ID");
                repairSequenceForTable(conn, "Tabelle_Auftragsposition", "Auftragsposition_ID");
                repairSequenceForTable(conn, "Tabelle_Produktionsposition", "Produktionsposition_ID");
                repairSequenceForTable(conn, "Tabelle_Online_Capacity", "Online_Capacity_ID");
                repairSequenceForTable(conn, "Tabelle_Online_Signup", "Online_Signup_ID");
                repairSequenceForTable(conn, "Tabelle_Gebinde", "Gebinde_ID");
                repairSequenceForTable(conn, "Tabelle_Rohstoff", "Rohstoff_ID");
                repairSequenceForTable(conn, "Tabelle_Filtration", "Filtration_ID");
                repairSequenceForTable(conn, "Tabelle_Filtration", "Filtration_ID");
                repairSequenceForTable(conn, "Tabelle_Verpackungseinheit", "Verpackungseinheit_ID");
                repairSequenceForTable(conn, "Tabelle_Kategorie", "Kategorie_ID");

                // This runs after all RESTART statements, on the same connection. On databases
                // other than H2 it returns without changes.
                applyH2NoCacheOnIdentityColumns(conn);

                logger.logInfo("=== GRUNDLEGENDE SEQUENZ-REPARATUR ERFOLGREICH ===");
                sequencesRepaired = true;
            }
            
        } catch (Exception e) {
            // Any exception lands here, including one from getConnection. It is logged, and
            // sequencesRepaired stays false.
            logger.logError("Fehler bei grundlegender Sequenz-Reparatur", e);
        }
    }
    
    /**
     * H2: „SET NO CACHE" an allen Spalten mit IDENTITY in Benutzerschemas anwenden.
     * Bei anderen Datenbanken wird nichts geändert.
     */
    private static void applyH2NoCacheOnIdentityColumns(java.sql.Connection conn) {
        try {
            // Lowercasing with Locale.ROOT keeps the "h2" match independent of the default locale.
            // A null product name is treated as not H2.
            String product = conn.getMetaData().getDatabaseProductName();
            if (product == null || !product.toLowerCase(java.util.Locale.ROOT).contains("h2")) {
                return;
            }
            String listSql =
                "SELECT TABLE_SCHEMA, TABLE_NAME, COLUMN_NAME FROM INFORMATION_SCHEMA.COLUMNS "
                + "WHERE IS_IDENTITY = 'YES' "
                + "AND TABLE_SCHEMA <> 'INFORMATION_SCHEMA'";
            // All identity columns are collected first, and the query's result set is closed
            // before any ALTER runs. This keeps the DDL from executing while that result set is
            // still open on the same connection.
            java.util.List<String[]> identityCols = new java.util.ArrayList<>();
            try (java.sql.Statement q = conn.createStatement(); java.sql.ResultSet rs = q.executeQuery(listSql)) {
                while (rs.next()) {
                    String schema = rs.getString(1);
                    String table = rs.getString(2);
                    String column = rs.getString(3);
                    // Rows with a null schema, table or column name are skipped because they
                    // cannot be quoted into an ALTER statement.
                    if (schema != null && table != null && column != null) {
                        identityCols.add(new String[] { schema, table, column });
                    }
                }
            }
            int geaendert = 0;
            for (String[] triple : identityCols) {
                String schema = triple[0];
                String table = triple[1];
                String column = triple[2];
                String fqTable = quoteH2Ident(schema) + "." + quoteH2Ident(table);
                String quotedCol = quoteH2Ident(column);
                String alterSql =
                    "ALTER TABLE IF EXISTS " + fqTable + " ALTER COLUMN IF EXISTS " + quotedCol
                        + " SET NO CACHE";
                // Each column gets its own statement, so a failing ALTER is logged at debug level
                // and skipped without aborting the loop. The counter counts only successful
                // statements, and nothing is logged when it stays at 0.
                try (java.sql.Statement alter = conn.createStatement()) {
                    alter.execute(alterSql);
                    geaendert++;
                } catch (SQLException ex) {
                    logger.logDebug("H2 SET NO CACHE für " + fqTable + "." + quotedCol
                        + " übersprungen: " + ex.getMessage());
                }
            }
            if (geaendert > 0) {
                logger.logInfo(
                    "H2: Identity-Cache für " + geaendert + " Spalte(n) deaktiviert (SET NO CACHE).");
            }
        } catch (SQLException e) {
            logger.logWarning("H2 Identity NO CACHE nicht anwendbar: " + e.getMessage());
        }
    }
    
    private static String quoteH2Ident(String ident) {
        // The identifier is wrapped in double quotes and each embedded quote is doubled. For
        // example, my"tab becomes "my""tab", which H2 reads back as the exact, case-sensitive
        // name.
        return '"' + ident.replace("\"", "\"\"") + '"';
    }
    
    /**
     * Reparatur der CustomerID-Sequenz vor INSERT-Operationen
     * Stellt sicher, dass die Sequenz auf 1000 gesetzt ist, wenn die Tabelle leer ist
     */
    public static void repairCustomerIdSequenceBeforeInsert() {
        // This repairs only the customer table, using a connection from
        // DBConnectionManager.getConnection. The sequencesRepaired flag is neither checked nor set
        // here.
        try (java.sql.Connection conn = DBConnectionManager.getConnection()) {
            repairSequenceForTable(conn, "Tabelle_Kunde", "CustomerID");
        } catch (SQLException e) {
            logger.logError("Fehler beim Reparieren der CustomerID-Sequenz vor INSERT", e);
        }
    }

    /**
     * Grundlegende Reparatur für eine spezifische Tabelle
     * Analysiert alle Daten und setzt die Sequenz korrekt zurück
     */
    public static void repairSequenceForTable(java.sql.Connection conn, String tableName, String columnName) {
        try {
            // 1. Tabellennamen dynamisch auflösen (Groß-/Kleinschreibung)
            String actualTableName = resolveActualTableName(conn, tableName);
            if (actualTableName == null) {
                logger.logInfo("Tabelle " + tableName + " existiert nicht - überspringe");
                return;
            }
            
            // 2. Spaltennamen dynamisch auflösen (Groß-/Kleinschreibung)
            String actualColumnName = resolveActualColumnName(conn, actualTableName, columnName);
            // The resolved names are quoted so that the SQL below matches their stored case
            // exactly. They are placed into the statements as text, not as bind parameters.
            String quotedTable = "\"" + actualTableName + "\"";
            String quotedColumn = "\"" + actualColumnName + "\"";
            
            // 3. Analysiere Sequenz-Integrität
            SequenceAnalysis analysis = analyzeSequence(conn, quotedTable, quotedColumn, tableName, columnName);
            // Null means the MAX query failed or returned no row. In that case no RESTART is
            // issued for this table.
            if (analysis == null) {
                return; // Fehler bei der Analyse
            }
            
            // 4. Berechne nächste ID
            int nextId = calculateNextSequenceId(tableName, columnName, analysis);
            
            // 5. Setze Sequenz zurück
            setSequenceValue(conn, quotedTable, quotedColumn, nextId, analysis, tableName);
            
        } catch (RuntimeException e) {
            logger.logError("Unerwarteter Fehler beim Reparieren der Sequenz für " + tableName + "." + columnName, e);
        }
    }
    
    /**
     * Löst den aktuellen Tabellennamen unabhängig von Groß-/Kleinschreibung auf.
     * @return Der aktuelle Tabellenname oder null, wenn die Tabelle nicht existiert
     */
    private static String resolveActualTableName(java.sql.Connection conn, String tableName) {
        try {
            // The match ignores case and is not limited to one schema. The first matching row
            // supplies the stored name, and the method returns null when nothing matches or the
            // query fails.
            String sql = "SELECT TABLE_NAME FROM INFORMATION_SCHEMA.TABLES WHERE UPPER(TABLE_NAME) = UPPER(?)";
            try (java.sql.PreparedStatement stmt = conn.prepareStatement(sql)) {
                stmt.setString(1, tableName);
                try (java.sql.ResultSet rs = stmt.executeQuery()) {
                    if (rs.next()) {
                        return rs.getString("TABLE_NAME");
                    }
                }
            }
        } catch (SQLException e) {
            logger.logWarning("Fehler beim Auflösen des Tabellennamens für " + tableName + ": " + e.getMessage());
        }
        return null;
    }
    
    /**
     * Löst den aktuellen Spaltennamen unabhängig von Groß-/Kleinschreibung auf.
     * @return Der aktuelle Spaltenname oder der ursprüngliche Name, wenn nicht gefunden
     */
    private static String resolveActualColumnName(java.sql.Connection conn, String actualTableName, String columnName) {
        try {
            // The filter uses only the table name, not the schema. When no row matches or the
            // query fails, the name passed in is returned unchanged.
            String sql = "SELECT COLUMN_NAME FROM INFORMATION_SCHEMA.COLUMNS WHERE TABLE_NAME = ? AND UPPER(COLUMN_NAME) = UPPER(?)";
            try (java.sql.PreparedStatement stmt = conn.prepareStatement(sql)) {
                stmt.setString(1, actualTableName);
                stmt.setString(2, columnName);
                try (java.sql.ResultSet rs = stmt.executeQuery()) {
                    if (rs.next()) {
                        return rs.getString("COLUMN_NAME");
                    }
                }
            }
        } catch (SQLException e) {
            logger.logWarning("Fehler beim Auflösen des Spaltennamens für " + actualTableName + "." + columnName + ": " + e.getMessage());
        }
        return columnName; // Fallback auf original Name
    }
    
    /**
     * Analysiert die Sequenz-Integrität einer Tabelle
     * @return SequenceAnalysis mit allen relevanten Informationen oder null bei Fehler
     */
    private static SequenceAnalysis analyzeSequence(java.sql.Connection conn, String quotedTable, String quotedColumn, String logicalTable, String logicalColumn) {
        try {
            // MAX over an empty table yields SQL NULL, which getInt turns into 0, so hasData is
            // false. A table whose highest ID is 0 or negative is also treated as empty.
            String maxIdSql = "SELECT MAX(" + quotedColumn + ") FROM " + quotedTable;
            try (java.sql.Statement stmt = conn.createStatement();
                 java.sql.ResultSet rs = stmt.executeQuery(maxIdSql)) {
                
                if (rs.next()) {
                    int maxId = rs.getInt(1);
                    boolean hasData = maxId > 0;
                    // The check only tests whether the highest ID is a multiple of 32: 64 gives
                    // true, 65 gives false. Together with hasIrregularGaps, it affects only log
                    // output, never the computed next ID.
                    boolean has32erAbstaende = hasData && (maxId % 32 == 0);
                    boolean hasIrregularGaps = hasData && checkIrregularGaps(conn, quotedTable, quotedColumn, maxId);
                    
                    // Nur loggen wenn echte Probleme vorliegen
                    if (has32erAbstaende || hasIrregularGaps) {
                        logger.logDebug(logicalTable + " hat Sequenz-Probleme:");
                        logger.logDebug("   - Höchste ID: " + maxId);
                        logger.logDebug("   - 32er Abstände: " + (has32erAbstaende ? "JA" : "NEIN"));
                        logger.logDebug("   - Unregelmässige Lücken: " + (hasIrregularGaps ? "JA" : "NEIN"));
                        logger.logDebug("   - REPARIERE GRUNDLEGEND...");
                    }
                    
                    return new SequenceAnalysis(maxId, hasData, has32erAbstaende, hasIrregularGaps);
                }
            }
        } catch (SQLException e) {
            logger.logError("Fehler bei Sequenz-Analyse für " + logicalTable + "." + logicalColumn, e);
        }
        return null;
    }
    
    /**
     * Prüft auf unregelmäßige Lücken in der Sequenz
     */
    private static boolean checkIrregularGaps(java.sql.Connection conn, String quotedTable, String quotedColumn, int maxId) {
        try {
            // The count of rows with a positive ID is compared with the maximum. For example, 10
            // rows with a maximum of 25 give 25 > 20, which reports gaps, while a maximum of 20
            // does not.
            String gapCheckSql = "SELECT COUNT(*) FROM " + quotedTable + " WHERE " + quotedColumn + " > 0";
            try (java.sql.Statement gapStmt = conn.createStatement();
                 java.sql.ResultSet gapRs = gapStmt.executeQuery(gapCheckSql)) {
                
                if (gapRs.next()) {
                    int totalRecords = gapRs.getInt(1);
                    return totalRecords > 0 && maxId > totalRecords * 2;
                }
            }
        } catch (SQLException e) {
            // Ignoriere Fehler bei der Lücken-Prüfung
        }
        // Reached when the count query fails or returns no row, so such errors count as having no
        // gaps.
        return false;
    }
    
    /**
     * Berechnet die nächste Sequenz-ID basierend auf den Analyse-Ergebnissen
     */
    private static int calculateNextSequenceId(String tableName, String columnName, SequenceAnalysis analysis) {
        // A table without data starts at 1, or at the threshold when a minimum ID is required.
        if (!analysis.hasData) {
            return calculateStartIdForEmptyTable(tableName, columnName);
        }
        
        // Bei vorhandenen Daten: nächste ID berechnen
        int nextId = analysis.maxId + 1;
        
        // Prüfen ob Mindestbereich eingehalten werden muss
        if (requiresMinId(tableName, columnName)) {
            // Tables with a minimum ID are delegated, and the nextId computed above is not used on
            // this path. Other tables restart at maxId + 1, for example 41 after a maximum of 40.
            return calculateNextIdWithMinThreshold(tableName, columnName, analysis.maxId);
        }
        
        logger.logDebug(columnName + "-Sequenz auf " + (nextId) + " zurückgesetzt " +
                      "(höchste ID war " + (analysis.maxId) + ")");
        
        return nextId;
    }
    
    /**
     * Behandelt leere Tabellen mit Mindest-ID-Anforderungen
     */
    private static int calculateStartIdForEmptyTable(String tableName, String columnName) {
        if (requiresMinId(tableName, columnName)) {
            if (tableName.equals("Tabelle_Kunde") && columnName.equals("CustomerID")) {
                logger.logInfo("CustomerID-Sequenz: Keine Daten vorhanden, setze Sequenz auf 1000 (ID 1 ist für Eigenbetrieb reserviert)");
            } else {
                logger.logInfo(columnName + "-Sequenz: Keine Daten vorhanden, setze Sequenz auf 1000");
            }
            // Only tables listed by DatabaseInitializer.requiresMinId start at its threshold;
            // every other empty table starts at 1.
            return DatabaseInitializer.MIN_ID_THRESHOLD;
        }
        return 1;
    }
    
    /**
     * Berechnet nächste ID mit Mindest-ID-Threshold
     * Spezielle Behandlung für CustomerID: ID 1 ist für Eigenbetrieb reserviert, ID 2-999 für andere Spezialfälle
     */
    private static int calculateNextIdWithMinThreshold(String tableName, String columnName, int maxId) {
        // Spezielle Behandlung für CustomerID
        if (tableName.equals("Tabelle_Kunde") && columnName.equals("CustomerID")) {
            // For customers, a maximum of 1 or any value below the threshold restarts the sequence
            // at the threshold, keeping the reserved low IDs free. A maximum of 1500 gives 1501.
            if (maxId == 1) {
                // ID 1 ist für Eigenbetrieb reserviert, starte Sequenz bei 1000
                logger.logInfo("CustomerID-Sequenz: Höchste ID war 1 (Eigenbetrieb), setze Sequenz auf 1000 (IDs 2-999 sind reserviert)");
                return DatabaseInitializer.MIN_ID_THRESHOLD;
            } else if (maxId < DatabaseInitializer.MIN_ID_THRESHOLD) {
                // IDs 2-999 sind für andere Spezialfälle reserviert, starte Sequenz bei 1000
                logger.logInfo("CustomerID-Sequenz: Höchste ID war " + maxId + " (< 1000), setze Sequenz auf 1000 (IDs 2-999 sind reserviert)");
                return DatabaseInitializer.MIN_ID_THRESHOLD;
            } else {
                // maxId >= 1000, normale Berechnung
                int nextId = maxId + 1;
                logger.logDebug("CustomerID-Sequenz auf " + nextId + " zurückgesetzt (höchste ID war " + maxId + ")");
                return nextId;
            }
        }
        
        // Standard-Behandlung für andere Tabellen
        if (maxId < DatabaseInitializer.MIN_ID_THRESHOLD) {
            logger.logInfo(columnName + "-Sequenz: Höchste ID war " + maxId + " (< 1000), setze Sequenz auf 1000");
            return DatabaseInitializer.MIN_ID_THRESHOLD;
        } else {
            // Reached only when maxId is at least the threshold, so this yields maxId + 1. For
            // example, a maximum of 2000 gives 2001.
            int nextId = Math.max(maxId + 1, DatabaseInitializer.MIN_ID_THRESHOLD);
            logger.logDebug(columnName + "-Sequenz auf " + nextId + " zurückgesetzt (höchste ID war " + maxId + ")");
            return nextId;
        }
    }
    
    /**
     * Setzt den Sequenz-Wert für eine Tabelle
     */
    private static void setSequenceValue(java.sql.Connection conn, String quotedTable, String quotedColumn, int nextId, SequenceAnalysis analysis, String logicalTable) {
        try {
            // RESTART WITH changes only the next value the identity column generates. Existing
            // rows keep their IDs, so a value below the current maximum could cause later inserts
            // to collide.
            String alterSql = "ALTER TABLE " + quotedTable + " ALTER COLUMN " + quotedColumn + " RESTART WITH " + nextId;
            try (java.sql.Statement alterStmt = conn.createStatement()) {
                alterStmt.execute(alterSql);
                
                // These logs follow execute, so they appear only when the restart succeeded. A
                // failure is logged below, and the table's rows are left untouched.
                if (analysis.has32erAbstaende) {
                    logger.logDebug("32er Abstände in " + logicalTable + " BEHOBEN!");
                }
                if (analysis.hasIrregularGaps) {
                    logger.logDebug("Unregelmässige Lücken in " + logicalTable + " BEHOBEN!");
                }
                if (!analysis.hasData) {
                    logger.logDebug(logicalTable + "-Sequenz auf " + nextId + " zurückgesetzt (Tabelle war leer)");
                }
            }
        } catch (SQLException e) {
            logger.logError("Fehler beim Setzen der Sequenz für " + logicalTable, e);
        }
    }
    
    /**
     * Analyse-Ergebnisse für Sequenz-Integrität
     */
    private static class SequenceAnalysis {
        /**
         * maxId is 0 when the table is empty. hasData is true only for a positive maximum, and
         * both problem flags are false whenever hasData is false.
         */
        final int maxId;
        final boolean hasData;
        final boolean has32erAbstaende;
        final boolean hasIrregularGaps;
        
        SequenceAnalysis(int maxId, boolean hasData, boolean has32erAbstaende, boolean hasIrregularGaps) {
            this.maxId = maxId;
            this.hasData = hasData;
            this.has32erAbstaende = has32erAbstaende;
            this.hasIrregularGaps = hasIrregularGaps;
        }
    }
    
    private static boolean requiresMinId(String tableName, String columnName) {
        // DatabaseInitializer decides which table and column pairs must stay at or above its
        // threshold. Both the empty-table path and the next-ID path depend on that answer.
        return DatabaseInitializer.requiresMinId(tableName, columnName);
    }
    
    /**
     * SOFORTIGE KORREKTUR: Behebt 32er Abstände in der Produktionstabelle
     */
    public static void korrigiereProduktionsAbstaende() {
        logger.logInfo("Korrigiere Produktionsabstände...");
        
        try (java.sql.Connection conn = DBConnectionManager.getConnection()) {
            // The null check guards the call below, which would otherwise fail with a
            // NullPointerException. Any SQLException from opening the connection or renumbering is
            // caught and logged below.
            if (conn == null) {
                logger.logError("Keine Datenbankverbindung verfügbar für Korrektur", 
                              new Exception("Verbindung fehlgeschlagen"));
                return;
            }
            
            // DIREKTE REPARATUR: Ignoriere die bestehende Logik und repariere sofort
            korrigiereProduktionsAbstaendeDirekt(conn);
            
            logger.logInfo("Korrektur der Produktionsabstände abgeschlossen");
            
        } catch (SQLException e) {
            logger.logError("Fehler bei Korrektur der Produktionsabstände", e);
        }
    }
    
    /**
     * DIREKTE REPARATUR: Behebt 32er Abstände unabhängig von der bestehenden Logik
     * ALTERNATIVE METHODE: Nummeriert die IDs direkt in der bestehenden Tabelle neu
     */
    private static void korrigiereProduktionsAbstaendeDirekt(java.sql.Connection conn) throws SQLException {
        logger.logInfo("Analysiere Produktionstabelle auf 32er Abstände...");
        
        // Schritt 1: Hole alle Produktionsnummern in korrekter Reihenfolge
        String analyzeSql = "SELECT Prod_ID FROM Tabelle_Produktion ORDER BY Prod_ID ASC";
        // All IDs are read into memory before any update. The same Statement is reused for the
        // UPDATEs, and by JDBC rules executing on it closes this result set, so reading must be
        // complete first.
        try (java.sql.Statement stmt = conn.createStatement();
             java.sql.ResultSet rs = stmt.executeQuery(analyzeSql)) {
            
            java.util.List<Integer> prodIds = new java.util.ArrayList<>();
            while (rs.next()) {
                prodIds.add(rs.getInt("Prod_ID"));
            }
            
            logger.logInfo("Gefundene Produktionsnummern: " + prodIds.size());
            
            if (prodIds.isEmpty()) {
                logger.logInfo("Keine Produktionsdaten gefunden - nichts zu reparieren");
                return;
            }
            
            // Schritt 2: Prüfe auf 32er Abstände
            boolean has32erAbstaende = false;
            // Only an exact difference of 32 between neighbouring IDs triggers a repair. For
            // example, 1 then 33 does, while 1 then 34 or 1 then 65 does not.
            for (int i = 1; i < prodIds.size(); i++) {
                int diff = prodIds.get(i) - prodIds.get(i-1);
                if (diff == 32) {
                    has32erAbstaende = true;
                    logger.logInfo("32er Abstand gefunden: " + prodIds.get(i-1) + " -> " + prodIds.get(i));
                }
            }
            
            if (!has32erAbstaende) {
                logger.logInfo("Keine 32er Abstände gefunden - alles in Ordnung!");
                return;
            }
            
            logger.logInfo("32er Abstände erkannt - starte DIREKTE Reparatur...");
            
            // Schritt 3: ALTERNATIVE REPARATUR - bestehende Tabelle bleibt erhalten (Identity, Schlüssel, Constraints)
            
            // Schritt 4: Nummeriere Daten mit korrigierten IDs neu
            logger.logInfo("Nummeriere Daten mit korrigierten IDs neu...");
            // Each row gets its 1-based position as its new ID. For example, 1, 33 and 65 become
            // 1, 2 and 3, and an ID already in its place is rewritten with the same value.
            for (int i = 0; i < prodIds.size(); i++) {
                int oldId = prodIds.get(i);
                int newId = i + 1;
                
                // Rows are updated in ascending order, so a new ID never exceeds the old one and
                // never collides with a row that has not been renumbered yet.
                String updateSql = "UPDATE Tabelle_Produktion SET Prod_ID = " + newId +
                               " WHERE Prod_ID = " + oldId;
                // One statement per row with no explicit transaction here. If it fails midway, the
                // rows already updated keep their new IDs.
                stmt.execute(updateSql);
                
                // A progress line is logged after every 10 rows, for example at 10 of 25 and 20 of
                // 25.
                if ((i + 1) % 10 == 0) {
                    logger.logInfo("" + (i + 1) + "/" + prodIds.size() + " Datensätze kopiert...");
                }
            }
            
            // Schritt 5: Original-Tabelle bleibt bestehen, kein Ersetzen nötig
            
            // Schritt 6: Setze Sequenz zurück
            logger.logInfo("Setze Sequenz zurück...");
            // The next generated ID becomes the row count plus one. For example, three renumbered
            // rows restart the sequence at 4, directly after the new highest ID.
            stmt.execute("ALTER TABLE Tabelle_Produktion ALTER COLUMN Prod_ID RESTART WITH " + (prodIds.size() + 1));
            
            logger.logInfo("DIREKTE Reparatur abgeschlossen!");
            logger.logInfo("Neue höchste ID: " + prodIds.size());
            logger.logInfo("Nächste ID wird sein: " + (prodIds.size() + 1));
        }
    }
    
    public static void resetHauptauftragSequence() {
        try (java.sql.Connection conn = DBConnectionManager.getConnection()) {
            // Höchste ID aus der Tabelle holen
            String maxIdSql = "SELECT MAX(Hauptauftrag_ID) FROM Tabelle_Hauptauftrag";
            try (java.sql.PreparedStatement stmt = conn.prepareStatement(maxIdSql);
                 java.sql.ResultSet rs = stmt.executeQuery()) {
                
                // Stays 0 when the table is empty, because MAX returns NULL and getInt maps it to
                // 0.
                int maxId = 0;
                if (rs.next()) {
                    maxId = rs.getInt(1);
                }
                
                // Mindestwert sicherstellen
                int nextId = Math.max(maxId + 1, MIN_HAUPTAUFTRAG_ID);
                
                // IDENTITY-Spalte zurücksetzen
                String resetSql = "ALTER TABLE Tabelle_Hauptauftrag ALTER COLUMN Hauptauftrag_ID RESTART WITH " + nextId;
                // The restart value is max(maxId + 1, MIN_HAUPTAUFTRAG_ID). An empty table or a
                // maximum of 500 restarts at 1000, and a maximum of 1200 restarts at 1201.
                try (java.sql.PreparedStatement resetStmt = conn.prepareStatement(resetSql)) {
                    resetStmt.executeUpdate();
                    logger.logInfo("Hauptauftrag-ID-Sequenz zurückgesetzt auf: " + nextId + " (min: " + MIN_HAUPTAUFTRAG_ID + ")");
                }
            }
        } catch (SQLException e) {
            logger.logError("Fehler beim Zurücksetzen der Hauptauftrag-ID-Sequenz", e);
        }
    }
    
}
