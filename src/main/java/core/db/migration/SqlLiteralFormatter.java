/*
 * Turns one column value of the current ResultSet row into SQL literal text for the INSERT
 * statements written by SqlTableExporter. formatValue first dispatches on the JDBC type code, then
 * falls back on the Java class of the value. Text is escaped by escapeString, binary data becomes
 * a hex literal, and NULL, NaN and infinite numbers become the keyword NULL.
 */
package core.db.migration;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.sql.Clob;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.UUID;

/**
 * Formatiert JDBC-Werte als SQL-Literale für den SQL-Export.
 */
final class SqlLiteralFormatter {

    /**
     * Has no fraction field, so 12:30:45.678 is written as 12:30:45.
     */
    private static final DateTimeFormatter TIMESTAMP_FORMAT =
            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    private SqlLiteralFormatter() {
    }

    static String formatValue(ResultSet rs, int columnIndex, int sqlType) throws SQLException {
        Object value = rs.getObject(columnIndex);
        // Both getObject returning null and wasNull are treated as SQL NULL.
        if (value == null || rs.wasNull()) {
            return "NULL";
        }
        switch (sqlType) {
            case Types.BIT:
            case Types.BOOLEAN:
                // Writes 1 for Boolean.TRUE or a value whose text is "1", and 0 for anything else.
                return (Boolean.TRUE.equals(value) || "1".equals(String.valueOf(value))) ? "1" : "0";
            case Types.TINYINT:
            case Types.SMALLINT:
            case Types.INTEGER:
            case Types.BIGINT:
            case Types.REAL:
            case Types.FLOAT:
            case Types.DOUBLE:
                // SQL has no literal for NaN or infinity, so such floats and doubles are exported
                // as NULL.
                if (value instanceof Float f) {
                    if (f.isNaN() || f.isInfinite()) {
                        return "NULL";
                    }
                } else if (value instanceof Double d) {
                    if (d.isNaN() || d.isInfinite()) {
                        return "NULL";
                    }
                }
                // toPlainString avoids exponent notation, so a BigDecimal of 1E+3 is written as
                // 1000.
                if (value instanceof BigDecimal) {
                    return ((BigDecimal) value).toPlainString();
                }
                return String.valueOf(value);
            case Types.NUMERIC:
            case Types.DECIMAL:
                if (value instanceof BigDecimal) {
                    return ((BigDecimal) value).toPlainString();
                }
                return String.valueOf(value);
            case Types.DATE:
                // java.sql.Date and LocalDate print as yyyy-MM-dd, which needs no escaping.
                if (value instanceof Date) {
                    return "'" + value + "'";
                }
                if (value instanceof LocalDate) {
                    return "'" + value + "'";
                }
                return "'" + escapeString(String.valueOf(value)) + "'";
            case Types.TIMESTAMP:
            case Types.TIMESTAMP_WITH_TIMEZONE:
                if (value instanceof Timestamp) {
                    return "'" + TIMESTAMP_FORMAT.format(((Timestamp) value).toLocalDateTime()) + "'";
                }
                if (value instanceof LocalDateTime) {
                    return "'" + TIMESTAMP_FORMAT.format((LocalDateTime) value) + "'";
                }
                return "'" + escapeString(String.valueOf(value)) + "'";
            case Types.BINARY:
            case Types.VARBINARY:
            case Types.LONGVARBINARY:
            case Types.BLOB: {
                // Binary columns are re-read with getBytes rather than using the object value, so
                // drivers returning Blob objects also yield plain bytes.
                byte[] bytes = rs.getBytes(columnIndex);
                return formatBinaryLiteral(bytes);
            }
            case Types.CLOB:
            case Types.NCLOB:
            case Types.LONGVARCHAR:
            case Types.LONGNVARCHAR:
                return formatClobLiteral(rs, columnIndex, value);
            default:
                break;
        }
        // Columns whose type code is not handled above are formatted by the class of their value.
        if (value instanceof byte[]) {
            return formatBinaryLiteral((byte[]) value);
        }
        if (value instanceof Clob) {
            return formatClobLiteral(rs, columnIndex, value);
        }
        if (value instanceof UUID) {
            return "'" + escapeString(value.toString()) + "'";
        }
        return "'" + escapeString(String.valueOf(value)) + "'";
    }

    /** Leere Byte-Arrays als gültiges Hex-Literal {@code X''} — kein nacktes {@code 0x}. */
    private static String formatBinaryLiteral(byte[] bytes) {
        // null gives NULL, an empty array gives X'', otherwise the bytes become uppercase hex:
        // bytes 10 and -1 give 0x0AFF.
        if (bytes == null) {
            return "NULL";
        }
        if (bytes.length == 0) {
            return "X''";
        }
        return "0x" + toHex(bytes);
    }

    private static String formatClobLiteral(ResultSet rs, int columnIndex, Object value) throws SQLException {
        if (value == null || rs.wasNull()) {
            return "NULL";
        }
        String text;
        if (value instanceof Clob) {
            Clob clob = (Clob) value;
            // An empty Clob gives ''; otherwise the text is read from position 1, with the length
            // capped at Integer.MAX_VALUE for the int parameter.
            long length = clob.length();
            if (length <= 0) {
                return "''";
            }
            text = clob.getSubString(1, (int) Math.min(length, Integer.MAX_VALUE));
        } else {
            text = String.valueOf(value);
        }
        return "'" + escapeString(text) + "'";
    }

    /**
     * Backslashes are doubled first so the escapes added afterwards are not doubled again. NUL
     * characters are dropped, CR, LF and TAB become backslash escapes, and quotes are doubled:
     * it's becomes it''s.
     */
    static String escapeString(String value) {
        return value.replace("\\", "\\\\")
                .replace("\0", "")
                .replace("\r", "\\r")
                .replace("\n", "\\n")
                .replace("\t", "\\t")
                .replace("'", "''");
    }

    private static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // %02X on a Byte formats the unsigned value, so -1 gives FF, and every byte
            // contributes exactly two characters.
            sb.append(String.format("%02X", b));
        }
        return sb.toString();
    }

    /**
     * Base64 of the UTF-8 bytes, which keeps arbitrary text free of quotes and line breaks.
     */
    static String encodeMetadata(String value) {
        return Base64.getEncoder()
                .encodeToString(value.getBytes(StandardCharsets.UTF_8));
    }

}
