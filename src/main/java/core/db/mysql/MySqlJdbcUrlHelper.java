/*
 * Builds the MySQL JDBC query parameters. sslModeValue maps the two SSL flags to an sslMode value,
 * and buildStandardQueryParams returns the full fixed set for a new URL.
 * ensureConnectionParameters appends to an existing URL only the parameters it lacks, matching
 * names case-insensitively. Both builders use the same names and values, so a URL made with
 * buildStandardQueryParams passes through ensureConnectionParameters unchanged.
 */
package core.db.mysql;

/**
 * MySQL-spezifische JDBC-Parameter für SSL und Performance.
 */
public final class MySqlJdbcUrlHelper {

    private MySqlJdbcUrlHelper() {
    }

    /**
     * SSL off gives DISABLED whatever the verification flag says; SSL on gives VERIFY_IDENTITY
     * with verification and REQUIRED without it.
     */
    public static String sslModeValue(boolean sslEnabled, boolean verifyServerCertificate) {
        if (!sslEnabled) {
            return "DISABLED";
        }
        return verifyServerCertificate ? "VERIFY_IDENTITY" : "REQUIRED";
    }

    public static String buildStandardQueryParams(boolean sslEnabled, boolean verifyServerCertificate) {
        // The result has no leading '?', so the caller adds it. The timeouts are in milliseconds:
        // 10000 to connect and 30000 for socket reads.
        return "sslMode=" + sslModeValue(sslEnabled, verifyServerCertificate)
                + "&allowPublicKeyRetrieval=true"
                + "&serverTimezone=UTC"
                + "&connectTimeout=10000"
                + "&socketTimeout=30000"
                + "&cachePrepStmts=true"
                + "&useServerPrepStmts=true"
                + "&rewriteBatchedStatements=true"
                + "&useLocalSessionState=true";
    }

    public static String ensureConnectionParameters(String url, boolean sslEnabled,
            boolean verifyServerCertificate) {
        // Null input gives null. Parameters already present are never overwritten, so an explicit
        // sslMode in the URL takes precedence over the flags.
        if (url == null) {
            return null;
        }
        String separator = url.contains("?") ? "&" : "?";
        StringBuilder sb = new StringBuilder(url);
        if (!containsParam(url, "sslMode")) {
            sb.append(separator).append("sslMode=").append(sslModeValue(sslEnabled, verifyServerCertificate));
            separator = "&";
        }
        if (!containsParam(url, "allowPublicKeyRetrieval")) {
            sb.append(separator).append("allowPublicKeyRetrieval=true");
            separator = "&";
        }
        if (!containsParam(url, "serverTimezone")) {
            sb.append(separator).append("serverTimezone=UTC");
            separator = "&";
        }
        if (!containsParam(url, "connectTimeout")) {
            sb.append(separator).append("connectTimeout=10000");
            separator = "&";
        }
        if (!containsParam(url, "socketTimeout")) {
            sb.append(separator).append("socketTimeout=30000");
            separator = "&";
        }
        if (!containsParam(url, "cachePrepStmts")) {
            sb.append(separator).append("cachePrepStmts=true");
            separator = "&";
        }
        if (!containsParam(url, "useServerPrepStmts")) {
            sb.append(separator).append("useServerPrepStmts=true");
            separator = "&";
        }
        if (!containsParam(url, "rewriteBatchedStatements")) {
            sb.append(separator).append("rewriteBatchedStatements=true");
            separator = "&";
        }
        if (!containsParam(url, "useLocalSessionState")) {
            sb.append(separator).append("useLocalSessionState=true");
        }
        return sb.toString();
    }

    /**
     * True only when name= sits at the start of the query or right after '&' or '?'. A longer name
     * ending in the same text, such as xsslMode=, does not count, and the search resumes one
     * character past such a hit. Matching ignores case, and a bare name without '=' is not found.
     */
    private static boolean containsParam(String url, String paramName) {
        if (url == null || paramName == null) {
            return false;
        }
        int queryStart = url.indexOf('?');
        if (queryStart < 0) {
            return false;
        }
        String query = url.substring(queryStart + 1).toLowerCase();
        String needle = paramName.toLowerCase() + "=";
        int idx = 0;
        while (idx < query.length()) {
            int eq = query.indexOf(needle, idx);
            if (eq < 0) {
                return false;
            }
            if (eq == 0 || query.charAt(eq - 1) == '&' || query.charAt(eq - 1) == '?') {
                return true;
            }
            idx = eq + 1;
        }
        return false;
    }
}
