/*
 * Maps a fixed block of ten ERP transfer columns between ErpTransferData and JDBC, covering the
 * DDL column types, the SELECT list, the UPDATE set clause, the INSERT placeholders, parameter
 * binding, row reading and a camelCase map export. bind writes the ten values in the same order as
 * SELECT_COLS, UPDATE_SET_COLS and INSERT_PLACEHOLDERS, so a repo passes the position of the
 * block's first "?" and continues its own parameters at startIndex + BIND_PARAM_COUNT. The shared
 * null helpers store blank strings as SQL NULL and trim the rest, while the read helpers turn
 * NULL, blank or unreadable columns into null. Sync status falls back to "offen" when binding and
 * when reading.
 */
package repo;

import dto.ErpTransferData;
import dto.ErpTransferMengenPreisModus;
import dto.ErpTransferMengenStaffel;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Gemeinsamer JDBC-Mapper für die 10 ErpTransfer-Spalten der Stammdaten-Repos.
 *
 * <p>Jedes Repo bindet das ErpTransfer-Set an einer definierten Position ein
 * (der Offset variiert je Schema), der gemeinsame Block selbst (10 Spalten:
 * {@code SELECT_COLS}/{@code UPDATE_SET_COLS}, mit {@link #BIND_PARAM_COUNT}
 * {@code ?}-Platzhaltern bzw. {@link #INSERT_PLACEHOLDERS}) ist aber überall
 * derselbe Text.
 */
public final class ErpTransferJdbc {

    /** Anzahl der Bind-Positionen im ErpTransfer-Block (10 Spalten). */
    public static final int BIND_PARAM_COUNT = 10;

    /** Spaltenbezeichner für SELECT, von {@link #read} gelesen. */
    public static final String SELECT_COLS =
            "ErpTransferArtikelNr, ErpTransferEinheit, ErpTransferPreis, "
                    + "ErpTransferMwstId, ErpTransferMwstSatz, ErpTransferErfolgskonto, "
                    + "ErpTransferZusatztext, ErpTransferSyncStatus, "
                    + "ErpTransferRechnungsbezeichnung, ErpTransferMengenPreisModus";

    /** {@code UPDATE ... SET <X>, ...} — Set-Klausel ohne ID-Bedingung. */
    public static final String UPDATE_SET_COLS =
            "ErpTransferArtikelNr = ?, ErpTransferEinheit = ?, ErpTransferPreis = ?, "
                    + "ErpTransferMwstId = ?, ErpTransferMwstSatz = ?, ErpTransferErfolgskonto = ?, "
                    + "ErpTransferZusatztext = ?, ErpTransferSyncStatus = ?, "
                    + "ErpTransferRechnungsbezeichnung = ?, ErpTransferMengenPreisModus = ?";

    /** {@code INSERT (..., <X>) VALUES ...} — Kommaliste der Bind-Platzhalter. */
    public static final String INSERT_PLACEHOLDERS = "?, ?, ?, ?, ?, ?, ?, ?, ?, ?";

    /**
     * Only static members are offered, so instances cannot be created.
     */
    private ErpTransferJdbc() {
    }

    /** Schreibt die 10 ErpTransfer-Spaltendefinitionen in {@code columns}. */
    public static void putColumnDefinitions(Map<String, String> columns) {
        // Keys equal the column names used in SELECT_COLS, and put replaces any entry the caller
        // already had under the same name. DECIMAL(10,2) allows ten digits, two of them after the
        // decimal point. The 'offen' default matches the fallback used by bind and read for the
        // sync status.
        columns.put("ErpTransferArtikelNr",            "VARCHAR(50)");
        columns.put("ErpTransferEinheit",              "VARCHAR(50)");
        columns.put("ErpTransferPreis",                "DECIMAL(10,2)");
        columns.put("ErpTransferMwstId",               "VARCHAR(20)");
        columns.put("ErpTransferMwstSatz",             "VARCHAR(20)");
        columns.put("ErpTransferErfolgskonto",         "VARCHAR(20)");
        columns.put("ErpTransferZusatztext",           "VARCHAR(500)");
        columns.put("ErpTransferSyncStatus",           "VARCHAR(20) DEFAULT 'offen'");
        columns.put("ErpTransferRechnungsbezeichnung", "VARCHAR(255)");
        columns.put("ErpTransferMengenPreisModus",     "VARCHAR(20) DEFAULT 'aus'");
    }

    /**
     * Bindet die 10 ErpTransferData-Felder ab {@code startIndex} in
     * {@code stmt} (gleiche Reihenfolge wie {@link #SELECT_COLS}/{@link #INSERT_PLACEHOLDERS}).
     */
    public static void bind(PreparedStatement stmt, int startIndex, ErpTransferData d) throws SQLException {
        // Positions are consecutive from startIndex. For example, startIndex 5 fills parameters 5
        // to 14, and the caller's next parameter is 15. Blank strings are bound as NULL and other
        // strings are trimmed.
        setNullableString(stmt, startIndex, d.getErpTransferArtikelNr());
        setNullableString(stmt, startIndex + 1, d.getErpTransferEinheit());
        setNullableBigDecimal(stmt, startIndex + 2, d.getErpTransferPreis());
        setNullableString(stmt, startIndex + 3, d.getErpTransferMwstId());
        setNullableString(stmt, startIndex + 4, d.getErpTransferMwstSatz());
        setNullableString(stmt, startIndex + 5, d.getErpTransferErfolgskonto());
        setNullableString(stmt, startIndex + 6, d.getErpTransferZusatztext());
        // A null or blank status is written as "offen", so this path never binds NULL for the sync
        // status column.
        String sync = d.getErpTransferSyncStatus();
        setNullableString(stmt, startIndex + 7,
                sync != null && !sync.isBlank() ? sync : "offen");
        setNullableString(stmt, startIndex + 8, d.getErpTransferRechnungsbezeichnung());
        // A missing mode is stored as the code of AUS rather than as NULL.
        ErpTransferMengenPreisModus modus = d.getErpTransferMengenPreisModus();
        setNullableString(stmt, startIndex + 9,
                modus != null ? modus.code : ErpTransferMengenPreisModus.AUS.code);
    }

    /**
     * Liest die 10 ErpTransfer-Felder aus {@code rs} (nach einem
     * {@code SELECT ... ErpTransfer...}) in {@code d}.
     */
    public static void read(ResultSet rs, ErpTransferData d) throws SQLException {
        // Columns are read by label, so their position in the result set does not matter. Each
        // helper catches SQLException, so a query that lacks one of these columns leaves the field
        // null instead of failing.
        d.setErpTransferArtikelNr(readOptionalString(rs, "ErpTransferArtikelNr"));
        d.setErpTransferEinheit(readOptionalString(rs, "ErpTransferEinheit"));
        d.setErpTransferPreis(readOptionalBigDecimal(rs, "ErpTransferPreis"));
        d.setErpTransferMwstId(readOptionalString(rs, "ErpTransferMwstId"));
        d.setErpTransferMwstSatz(readOptionalString(rs, "ErpTransferMwstSatz"));
        d.setErpTransferErfolgskonto(readOptionalString(rs, "ErpTransferErfolgskonto"));
        d.setErpTransferZusatztext(readOptionalString(rs, "ErpTransferZusatztext"));
        // readOptionalString already maps blank values to null, so both NULL and whitespace-only
        // values become "offen".
        String sync = readOptionalString(rs, "ErpTransferSyncStatus");
        d.setErpTransferSyncStatus(sync != null ? sync : "offen");
        d.setErpTransferRechnungsbezeichnung(readOptionalString(rs, "ErpTransferRechnungsbezeichnung"));
        d.setErpTransferMengenPreisModus(ErpTransferMengenPreisModus.fromCode(
                readOptionalString(rs, "ErpTransferMengenPreisModus")));
    }

    /**
     * Schreibt die ErpTransfer-Felder samt Mengenstaffeln in {@code map} mit
     * camelCase-Schlüsseln.
     */
    public static void putMap(Map<String, Object> map, ErpTransferData d) {
        // Values are copied from the getters as they are. Unlike bind, this applies no "offen"
        // fallback, so the sync status can appear here as null.
        map.put("erpTransferArtikelNr",            d.getErpTransferArtikelNr());
        map.put("erpTransferEinheit",              d.getErpTransferEinheit());
        map.put("erpTransferPreis",                d.getErpTransferPreis());
        map.put("erpTransferMwstId",               d.getErpTransferMwstId());
        map.put("erpTransferMwstSatz",             d.getErpTransferMwstSatz());
        map.put("erpTransferErfolgskonto",         d.getErpTransferErfolgskonto());
        map.put("erpTransferZusatztext",           d.getErpTransferZusatztext());
        map.put("erpTransferSyncStatus",           d.getErpTransferSyncStatus());
        map.put("erpTransferRechnungsbezeichnung", d.getErpTransferRechnungsbezeichnung());
        ErpTransferMengenPreisModus modus = d.getErpTransferMengenPreisModus();
        // The mode uses the same AUS fallback as bind, so the map and the database agree on a
        // missing mode.
        map.put("erpTransferMengenPreisModus",
                modus != null ? modus.code : ErpTransferMengenPreisModus.AUS.code);
        List<ErpTransferMengenStaffel> staffeln = d.erpTransferMengenStaffelnOrEmpty();
        // The staffel list is copied into a new ArrayList, so adding or removing entries in the
        // map's list does not change d's list. The elements themselves are shared.
        map.put("erpTransferMengenStaffeln", new ArrayList<>(staffeln));
    }

    /**
     * Whitespace-only input counts as missing. For example, "  " is bound as VARCHAR NULL, and "
     * A1 " is bound as "A1".
     */
    public static void setNullableString(PreparedStatement stmt, int index, String value) throws SQLException {
        if (value == null || value.isBlank()) {
            stmt.setNull(index, Types.VARCHAR);
        } else {
            stmt.setString(index, value.trim());
        }
    }

    /**
     * A null value is bound as a DECIMAL-typed NULL. Any other value is passed on without rounding
     * or scaling.
     */
    public static void setNullableBigDecimal(PreparedStatement stmt, int index, BigDecimal value) throws SQLException {
        if (value == null) {
            stmt.setNull(index, Types.DECIMAL);
        } else {
            stmt.setBigDecimal(index, value);
        }
    }

    /**
     * The null check must come first, because setInt takes a primitive and unboxing null would
     * throw.
     */
    public static void setNullableInteger(PreparedStatement stmt, int index, Integer value) throws SQLException {
        if (value == null) {
            stmt.setNull(index, Types.INTEGER);
        } else {
            stmt.setInt(index, value);
        }
    }

    /**
     * getInt returns 0 for SQL NULL, so wasNull is what separates a stored 0 from a missing value.
     * Any SQLException, such as an unknown column, yields null.
     */
    public static Integer readOptionalInteger(ResultSet rs, String column) throws SQLException {
        try {
            int v = rs.getInt(column);
            return rs.wasNull() ? null : Integer.valueOf(v);
        } catch (SQLException e) {
            return null;
        }
    }

    /**
     * Both SQL NULL and whitespace-only text come back as null, and other text is trimmed. This
     * mirrors setNullableString, so a trimmed value written there reads back unchanged.
     */
    public static String readOptionalString(ResultSet rs, String column) throws SQLException {
        try {
            String v = rs.getString(column);
            return (rs.wasNull() || v == null || v.isBlank()) ? null : v.trim();
        } catch (SQLException e) {
            return null;
        }
    }

    /**
     * The value is returned as stored, with no trimming of scale. A read error returns null, like
     * the other readers.
     */
    public static BigDecimal readOptionalBigDecimal(ResultSet rs, String column) throws SQLException {
        try {
            BigDecimal v = rs.getBigDecimal(column);
            return rs.wasNull() ? null : v;
        } catch (SQLException e) {
            return null;
        }
    }
}
