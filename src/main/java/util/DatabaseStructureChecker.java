package util;

import core.DBManager;
import core.DatabaseInitializer;
import core.db.DatabaseDialects;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashSet;
import java.util.Set;

import javax.swing.JOptionPane;

/**
 * Utility-Klasse zur Überprüfung der Vollständigkeit der Datenbankstruktur.
 * Die erwarteten Tabellen stammen aus {@link core.DatabaseInitializer#getExpectedTableNames()}.
 */
public class DatabaseStructureChecker {

    private static final LogManager logger = LogManager.getInstance();

    /** Erwartete Tabellen der Hauptdatenbank (ohne System-, Online-, Rapport-Mengen- und Freigabe-Tabellen). */
    private static final Set<String> EXPECTED_MAIN_TABLES = loadExpectedMainTables();

    /**
     * Computed once at class initialization. Tables matching these prefixes or names are never
     * checked by this class.
     */
    private static Set<String> loadExpectedMainTables() {
        Set<String> tables = new HashSet<>();
        for (String name : DatabaseInitializer.getExpectedTableNames()) {
            if (!name.startsWith("SYSTEM_")
                    && !name.startsWith("Tabelle_Online_")
                    && !name.startsWith("Tabelle_Rapport_Mengen_")
                    && !name.equals("Tabelle_Los_Status_Historie")
                    && !name.equals("Tabelle_Produktionsfreigabe")
                    && !name.equals("Tabelle_Produktionsfreigabe_Historie")) {
                tables.add(name);
            }
        }
        return tables;
    }

    /**
     * Überprüft alle benötigten Tabellen in der Hauptdatenbank.
     * 
     * @return true wenn alle benötigten Tabellen vorhanden sind, false wenn eine fehlt
     */
    public static boolean checkAllDatabaseTables() {
        try {

            boolean mainDbOk = checkMainDatabaseTables();
            
            boolean allOk = mainDbOk;
            if (allOk) {
                logger.logInfo("✓ Alle erwarteten Tabellen sind vorhanden");
            } else {
                logger.logWarning("⚠ Einige Tabellen fehlen - siehe Details oben");
                // Shows a modal dialog, which blocks the calling thread until it is dismissed.
                showMissingTablesWarning();
            }
            return allOk;
        } catch (Exception e) {
            logger.logError("Fehler bei der umfassenden Datenbankstruktur-Überprüfung", e);
            return false;
        }
    }
    
    /**
     * Überprüft die Tabellen der Hauptdatenbank.
     * 
     * @return true wenn alle erwarteten Tabellen vorhanden sind, false wenn eine fehlt
     */
    private static boolean checkMainDatabaseTables() {
        try {
            // Ermittle alle vorhandenen Tabellen in der Hauptdatenbank
            Set<String> existingTables = getExistingTables();
            
            // Ermittle fehlende Tabellen
            Set<String> missingTables = new HashSet<>();
            for (String expectedTable : EXPECTED_MAIN_TABLES) {
                // The comparison ignores case, so a table reported in upper case still counts as
                // present.
                if (!tablePresent(existingTables, expectedTable)) {
                    missingTables.add(expectedTable);
                }
            }
            
            if (missingTables.isEmpty()) {
                return true;
            } else {
                logger.logWarning("✗ " + missingTables.size() + " von " + EXPECTED_MAIN_TABLES.size() + " Hauptdatenbank-Tabellen fehlen. Fehlende Tabellen: " + missingTables);
                return false;
            }
            
        } catch (Exception e) {
            logger.logError("Fehler beim Überprüfen der Hauptdatenbank-Tabellen", e);
            return false;
        }
    }

    /**
     * A linear scan is needed because the existing names come back in whatever case the database
     * reports.
     */
    private static boolean tablePresent(Set<String> existingTables, String expectedTable) {
        for (String existing : existingTables) {
            if (existing != null && existing.equalsIgnoreCase(expectedTable)) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Ermittelt alle vorhandenen Tabellen in der Datenbank.
     * 
     * @return Set mit Namen aller vorhandenen Tabellen
     */
    private static Set<String> getExistingTables() {
        try {
            return DBManager.inTransaction(DatabaseStructureChecker::getExistingTablesFromConnection);
        } catch (Exception e) {
            // On failure an empty set is returned. Every expected table is then reported missing
            // and the warning dialog appears.
            logger.logError("Fehler beim Ermitteln der vorhandenen Tabellen", e);
            return new HashSet<>();
        }
    }
    
    /**
     * Hilfsmethode zum Abfragen der Tabellenliste.
     * 
     * @param conn Datenbankverbindung
     * @return Set mit Tabellenname
     */
    private static Set<String> getExistingTablesFromConnection(Connection conn) {
        Set<String> tables = new HashSet<>();
        try {
            // The dialect must supply a complete boolean condition, because it is appended
            // directly after WHERE.
            String sql = "SELECT TABLE_NAME FROM INFORMATION_SCHEMA.TABLES WHERE "
                    + DatabaseDialects.current().getInformationSchemaCondition();
            try (PreparedStatement stmt = conn.prepareStatement(sql);
                 ResultSet rs = stmt.executeQuery()) {
                
                while (rs.next()) {
                    String tableName = rs.getString("TABLE_NAME");
                    if (tableName != null) {
                        tables.add(tableName);
                    }
                }
            }
        } catch (Exception e) {
            // Errors are logged here and the names read so far are returned, so the surrounding
            // transaction does not see a failure.
            logger.logError("Fehler beim Abfragen der Tabellenliste", e);
        }
        return tables;
    }

    
    /**
     * Zeigt eine Warnung an, wenn Tabellen fehlen.
     */
    private static void showMissingTablesWarning() {
        try {
            String message = "WARNUNG: Einige Datenbanktabellen fehlen!\n\n" +
                           "Bitte überprüfen Sie die Log-Datei für Details.\n" +
                           "Das Programm kann möglicherweise nicht ordnungsgemäss funktionieren.\n\n" +
                           "Kontaktieren Sie den Administrator für Unterstützung.";
            
            // A null parent centres the dialog on the screen. In a headless environment the call
            // throws, and the catch below logs the warning instead.
            JOptionPane.showMessageDialog(null, 
                message, 
                "Datenbankstruktur-Warnung", 
                JOptionPane.WARNING_MESSAGE);
                
        } catch (Exception e) {
            // Fallback: Warnung in Log schreiben
            logger.logWarning("Konnte Warnung nicht anzeigen: " + e.getMessage());
        }
    }
    
    /**
     * Einfache Test-Methode für die Klasse.
     * 
     * @param args Kommandozeilenargumente (nicht verwendet)
     */
    public static void main(String[] args) {
        checkAllDatabaseTables();
    }
}
