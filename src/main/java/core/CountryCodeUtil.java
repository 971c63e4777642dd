/*
 * Maps between two-letter country codes and German country names in two ways. One uses hard-coded
 * switch tables that are inverse to each other. The other pairs entries by position between a
 * comma-separated code list and a comma-separated name list, such as the defaults defined here.
 * Blank input gives an empty string from the table lookups, and an unknown value gives null.
 */
package core;

/**
 * Hilfslogik für Länder-/ISO-Codes (statische Zuordnungen, CSV-Abgleich).
 */
final class CountryCodeUtil {

    /**
     * Both defaults use the comma-separated format that lookupInConfigList reads, where the i-th
     * code belongs to the i-th name.
     */
    static final String DEFAULT_COUNTRY_CODES = "DE,AT,IT,FR,LI";
    static final String DEFAULT_COUNTRY_NAMES = "Schweiz,Deutschland,Österreich,Italien,Frankreich,Liechtenstein";

    private CountryCodeUtil() {
    }

    /**
     * The code is trimmed and uppercased before matching, so " de" and "DE" both give Deutschland.
     * Blank input returns "" but an unknown code returns null, so callers must handle both empty
     * results.
     */
    static String getCountryName(String countryCode) {
        if (countryCode == null || countryCode.trim().isEmpty()) {
            return "";
        }

        String code = countryCode.trim().toUpperCase();
        switch (code) {
            case "CH":
                return "Schweiz";
            case "DE":
                return "Deutschland";
            case "AT":
                return "Österreich";
            case "IT":
                return "Italien";
            case "FR":
                return "Frankreich";
            case "LI":
                return "Liechtenstein";
            case "BE":
                return "Belgien";
            case "NL":
                return "Niederlande";
            case "LU":
                return "Luxemburg";
            case "ES":
                return "Spanien";
            case "PT":
                return "Portugal";
            case "GB":
                return "Grossbritannien";
            case "IE":
                return "Irland";
            case "DK":
                return "Dänemark";
            case "SE":
                return "Schweden";
            case "NO":
                return "Norwegen";
            case "FI":
                return "Finnland";
            case "PL":
                return "Polen";
            case "CZ":
                return "Tschechien";
            case "SK":
                return "Slowakei";
            case "HU":
                return "Ungarn";
            case "RO":
                return "Rumänien";
            case "BG":
                return "Bulgarien";
            case "HR":
                return "Kroatien";
            case "SI":
                return "Slowenien";
            case "EE":
                return "Estland";
            case "LV":
                return "Lettland";
            case "LT":
                return "Litauen";
            case "MT":
                return "Malta";
            case "CY":
                return "Zypern";
            case "GR":
                return "Griechenland";
            default:
                return null;
        }
    }

    /**
     * Each case is the exact reverse of a case in getCountryName, so adding a country means
     * changing both switches. Matching is case-sensitive after trimming, so "deutschland" returns
     * null.
     */
    static String getCountryCode(String countryName) {
        if (countryName == null || countryName.trim().isEmpty()) {
            return "";
        }

        switch (countryName.trim()) {
            case "Schweiz":
                return "CH";
            case "Deutschland":
                return "DE";
            case "Österreich":
                return "AT";
            case "Italien":
                return "IT";
            case "Frankreich":
                return "FR";
            case "Liechtenstein":
                return "LI";
            case "Belgien":
                return "BE";
            case "Niederlande":
                return "NL";
            case "Luxemburg":
                return "LU";
            case "Spanien":
                return "ES";
            case "Portugal":
                return "PT";
            case "Grossbritannien":
                return "GB";
            case "Irland":
                return "IE";
            case "Dänemark":
                return "DK";
            case "Schweden":
                return "SE";
            case "Norwegen":
                return "NO";
            case "Finnland":
                return "FI";
            case "Polen":
                return "PL";
            case "Tschechien":
                return "CZ";
            case "Slowakei":
                return "SK";
            case "Ungarn":
                return "HU";
            case "Rumänien":
                return "RO";
            case "Bulgarien":
                return "BG";
            case "Kroatien":
                return "HR";
            case "Slowenien":
                return "SI";
            case "Estland":
                return "EE";
            case "Lettland":
                return "LV";
            case "Litauen":
                return "LT";
            case "Malta":
                return "MT";
            case "Zypern":
                return "CY";
            case "Griechenland":
                return "GR";
            default:
                return null;
        }
    }

    /**
     * searchInCodes picks the direction: true searches the codes and returns the name at the same
     * index, false does the reverse. With codes "DE,AT" and names "Deutschland,Österreich",
     * searching "at" in codes returns Österreich. Both sides are trimmed and compared without
     * regard to case, and the first match wins when a value is repeated.
     */
    static String lookupInConfigList(String searchValue, String codesCsv, String namesCsv, boolean searchInCodes) {
        if (searchValue == null || codesCsv == null || namesCsv == null) {
            return null;
        }

        String[] codes = codesCsv.split(",");
        String[] names = namesCsv.split(",");
        String[] searchArray = searchInCodes ? codes : names;
        String[] resultArray = searchInCodes ? names : codes;

        // Only indices present in both lists are checked, so extra entries in the longer list are
        // never matched. String.split drops trailing empty entries before the lengths are
        // compared.
        for (int i = 0; i < Math.min(searchArray.length, resultArray.length); i++) {
            if (searchArray[i].trim().equalsIgnoreCase(searchValue.trim())) {
                return resultArray[i].trim();
            }
        }
        return null;
    }
}
