/*
 * Converts quantities between liters and three named sub-liter units and formats them for display.
 * toLiter and fromLiter are inverses; a null or unrecognised unit counts as liter and passes the
 * value through unchanged.
 */
package util;

import java.util.Locale;

/**
 * Umrechnung Einheit ↔ Liter.
 */
public final class GebindeVolumen {

  private GebindeVolumen() {
  }

  public static double toLiter(double mengeInEinheit, String einheit) {
    if (einheit == null) {
      return mengeInEinheit;
    }
    // Units match exactly after trimming, so "milliliter" in lowercase falls to the default.
    return switch (einheit.trim()) {
      case "Milliliter" -> mengeInEinheit / 1000.0;
      case "Centiliter" -> mengeInEinheit / 100.0;
      case "Deziliter" -> mengeInEinheit / 10.0;
      default -> mengeInEinheit;
    };
  }

  public static double fromLiter(double mengeInLiter, String einheit) {
    if (einheit == null) {
      return mengeInLiter;
    }
    return switch (einheit.trim()) {
      case "Milliliter" -> mengeInLiter * 1000.0;
      case "Centiliter" -> mengeInLiter * 100.0;
      case "Deziliter" -> mengeInLiter * 10.0;
      default -> mengeInLiter;
    };
  }

  /** Zahl ohne nachlaufende Nullen (2.50 → 2.5). */
  public static String formatNumber(double value) {
    if (Double.isNaN(value) || Double.isInfinite(value)) {
      return "";
    }
    // Near-integers print without decimals: 3.0000000001 gives "3".
    if (Math.abs(value - Math.rint(value)) < 1e-9) {
      return String.valueOf((long) Math.rint(value));
    }
    // Locale.US forces a dot separator. Trailing zeros and then a bare dot are stripped:
    // "2.5000000000" becomes "2.5".
    String s = String.format(Locale.US, "%.10f", value);
    s = s.replaceAll("0+$", "").replaceAll("\\.$", "");
    return s;
  }

  /** Anzeige inkl. Einheit, z. B. «2.5 Liter». */
  public static String formatAnzeige(double mengeInLiter, String einheit) {
    String e = einheit != null ? einheit.trim() : "";
    double anzeige = fromLiter(mengeInLiter, e);
    String zahl = formatNumber(anzeige);
    // NaN or infinity yields an empty number, so only the unit is returned.
    if (zahl.isEmpty()) {
      return e;
    }
    if (e.isEmpty()) {
      return zahl;
    }
    return zahl + " " + e;
  }
}
