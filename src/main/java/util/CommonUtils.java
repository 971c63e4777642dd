/*
 * Static helpers for three jobs: binding optional form input to JDBC parameters, with SQL NULL
 * when input is blank or unusable; showing modal JOptionPane dialogs with fixed German titles; and
 * converting DACH phone prefixes and country names between display and stored forms. The phone
 * helpers depend on the entry order of createCountryCodeComboBox. Index 0 is +41, 1 is +49 and 2
 * is +43. setCountryCodeFromPhoneNumber selects by those indexes, and extractCountryCode reads the
 * code back from the label text. Country names and ISO codes share the DACH_LAENDER table, with
 * Switzerland as the fallback.
 */
package util;

import java.awt.Component;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;
import java.util.logging.Logger;

import javax.swing.JComboBox;
import javax.swing.JOptionPane;

/**
 * Gemeinsame Validierungs-, Datenbank- und Dialoghelfer (zentraler Einstieg für
 * wiederkehrende Muster).
 */
public class CommonUtils {
  /**
   * Only showErrorWithDetails writes to this logger.
   */
  private static final Logger LOGGER = Logger.getLogger(CommonUtils.class.getName());

  /**
   * Delegates entirely to ErrorHandler and returns its result unchanged.
   */
  public static boolean executeSafely(Runnable operation, String operationName, Component parentComponent) {
    return ErrorHandler.executeSafely(operation, operationName, parentComponent);
  }

  /** true, wenn nicht null und nach trim nicht leer. */
  public static boolean isValidString(String value) {
    return value != null && !value.trim().isEmpty();
  }

  /** setInt oder NULL, wenn keine gültige Zahl. */
  public static void setNullableInt(PreparedStatement pstmt, int index, String value) throws SQLException {
    if (isValidString(value)) {
      try {
        // Trims before parsing, so " 42 " binds 42. Non-numeric text such as "4x" and values
        // beyond int range such as "99999999999" throw NumberFormatException and bind NULL.
        int value_int = Integer.parseInt(value.trim());
        pstmt.setInt(index, value_int);
      } catch (NumberFormatException e) {
        pstmt.setNull(index, Types.INTEGER);
      }
    } else {
      pstmt.setNull(index, Types.INTEGER);
    }
  }

  /** getrimmter String oder NULL, wenn leer. */
  public static void setNullableString(PreparedStatement pstmt, int index, String value) throws SQLException {
    if (isValidString(value)) {
      pstmt.setString(index, value.trim());
    } else {
      pstmt.setNull(index, Types.VARCHAR);
    }
  }

  /** Fehlerdialog. */
  public static void showError(Component parent, String message) {
    JOptionPane.showMessageDialog(UIUtils.dialogParent(parent), message, "Fehler", JOptionPane.ERROR_MESSAGE);
  }

  /** Information. */
  public static void showInfo(Component parent, String message) {
    JOptionPane.showMessageDialog(UIUtils.dialogParent(parent), message, "Information", JOptionPane.INFORMATION_MESSAGE);
  }

  /** Warnung. */
  public static void showWarning(Component parent, String message) {
    JOptionPane.showMessageDialog(UIUtils.dialogParent(parent), message, "Warnung", JOptionPane.WARNING_MESSAGE);
  }

  /** Erfolg. */
  public static void showSuccess(Component parent, String message) {
    JOptionPane.showMessageDialog(UIUtils.dialogParent(parent), message, "Erfolg", JOptionPane.INFORMATION_MESSAGE);
  }

  /** Generischer Dialog (Titel und Typ frei). */
  public static void showDialog(Component parent, String message, String title, int messageType) {
    JOptionPane.showMessageDialog(UIUtils.dialogParent(parent), message, title, messageType);
  }

  /** Ja / Nein. */
  public static boolean showConfirm(Component parent, String message) {
    int result = JOptionPane.showConfirmDialog(UIUtils.dialogParent(parent), message, "Bestätigung",
        JOptionPane.YES_NO_OPTION);
    // Closing the dialog without choosing gives CLOSED_OPTION, which counts as no, just like the
    // NO button.
    return result == JOptionPane.YES_OPTION;
  }

  /** Ja / Nein mit freiem Titel. */
  public static boolean showConfirm(Component parent, String message, String title) {
    int result = JOptionPane.showConfirmDialog(UIUtils.dialogParent(parent), message, title, JOptionPane.YES_NO_OPTION);
    return result == JOptionPane.YES_OPTION;
  }

  /** Fehler mit Zusatzdetail, zusätzlich ins Log. */
  public static void showErrorWithDetails(Component parent, String message, Exception e) {
    // The exception message is appended after a blank line; if it has none, string concatenation
    // inserts the text null.
    String detailedMessage = message + "\n\nDetails: " + e.getMessage();
    showError(parent, detailedMessage);
    // Logged at WARNING with the message and the exception text only, without a stack trace.
    LOGGER.warning("Fehler: " + message + " - " + e.getMessage());
  }

  /** Fehler mit Zusatzdetail ohne Parent. */
  public static void showErrorWithDetails(String message, Exception e) {
    showErrorWithDetails(null, message, e);
  }

  /** Fehlerdialog ohne Parent. */
  public static void showError(String message) {
    showError(null, message);
  }

  /** Informationsdialog ohne Parent. */
  public static void showInfo(String message) {
    showInfo(null, message);
  }

  /** Warnung ohne Parent. */
  public static void showWarning(String message) {
    showWarning(null, message);
  }

  /** Erfolg ohne Parent. */
  public static void showSuccess(String message) {
    showSuccess(null, message);
  }

  /**
   * Each row holds the ISO-2 code at index 0 and the display name at index 1, and both lookup
   * methods depend on that order. Switzerland comes first, and every lookup falls back to it.
   */
  private static final String[][] DACH_LAENDER = {
      { "CH", "Schweiz" },
      { "DE", "Deutschland" },
      { "AT", "Österreich" }
  };

  /**
   * Erstellt eine ComboBox für Ländervorwahlen (DACH-Region)
   * 
   * @return JComboBox mit Ländervorwahlen
   */
  public static JComboBox<String> createCountryCodeComboBox() {
    // The order of these labels must match the indexes used by setCountryCodeFromPhoneNumber.
    JComboBox<String> comboBox = new JComboBox<>(new String[] {
        "CH (+41)",
        "DE (+49)",
        "AT (+43)"
    });
    // Preselects CH (+41), which matches the +41 fallback in extractCountryCode.
    comboBox.setSelectedIndex(0);
    comboBox.setEnabled(true);
    comboBox.setFocusable(true);
    comboBox.setEditable(false);
    return comboBox;
  }

  /** Extrahiert Vorwahl aus Anzeigetext der ComboBox. */
  public static String extractCountryCode(String comboBoxValue) {
    if (comboBoxValue == null) {
      return "+41";
    }
    // Matches by substring, so "DE (+49)" yields "+49". Null input and text without a known code
    // yield "+41".
    if (comboBoxValue.contains("+49")) {
      return "+49";
    }
    if (comboBoxValue.contains("+43")) {
      return "+43";
    }
    if (comboBoxValue.contains("+41")) {
      return "+41";
    }
    return "+41";
  }

  /** Setzt ComboBox anhand des Vorwahl-Präfixes der Nummer. */
  public static void setCountryCodeFromPhoneNumber(JComboBox<String> comboBox, String phoneNumber) {
    if (phoneNumber == null || phoneNumber.trim().isEmpty()) {
      comboBox.setSelectedIndex(0);
      return;
    }
    // Removes spaces and hyphens, so "+49 30-1" still matches "+49". Only the plus form is
    // recognised, so a number written as 0049… selects index 0.
    String cleaned = phoneNumber.trim().replaceAll("[\\s\\-]", "");

    if (cleaned.startsWith("+49")) {
      comboBox.setSelectedIndex(1);
    } else if (cleaned.startsWith("+43")) {
      comboBox.setSelectedIndex(2);
    } else {
      comboBox.setSelectedIndex(0);
    }
  }

  /** Entfernt ein-/internationale Vorwahlen, sofern erkannt. */
  public static String removeCountryCode(String phoneNumber) {
    if (phoneNumber == null || phoneNumber.trim().isEmpty()) {
      return "";
    }
    String cleaned = phoneNumber.trim();

    // Strips one prefix, either +41/+49/+43 or 0041/0049/0043, then a single national leading
    // zero. For example, "+41 079 123" gives "079 123" and then "79 123". Inner spaces are kept.
    if (cleaned.startsWith("+41")) {
      cleaned = cleaned.substring(3).trim();
    } else if (cleaned.startsWith("+49")) {
      cleaned = cleaned.substring(3).trim();
    } else if (cleaned.startsWith("+43")) {
      cleaned = cleaned.substring(3).trim();
    } else if (cleaned.startsWith("0041")) {
      cleaned = cleaned.substring(4).trim();
    } else if (cleaned.startsWith("0049")) {
      cleaned = cleaned.substring(4).trim();
    } else if (cleaned.startsWith("0043")) {
      cleaned = cleaned.substring(4).trim();
    }

    // Also applies to numbers that had no country prefix, so "079 123" becomes "79 123".
    if (cleaned.startsWith("0")) {
      cleaned = cleaned.substring(1).trim();
    }

    return cleaned;
  }

  /** Führende 0 entfernen und Vorwahl voranstellen. */
  public static String combineCountryCodeAndNumber(String countryCode, String number) {
    if (number == null || number.trim().isEmpty()) {
      return "";
    }
    // countryCode is the combo display text, which extractCountryCode resolves. For example, ("DE
    // (+49)", "030-123 45") gives "03012345", then "3012345", then "+49 3012345".
    String cleanedNumber = number.trim().replaceAll("[\\s\\-]", "");
    // Führende 0 entfernen, da die Vorwahl sie ersetzt
    if (cleanedNumber.startsWith("0")) {
      cleanedNumber = cleanedNumber.substring(1);
    }
    String code = extractCountryCode(countryCode);
    return code + " " + cleanedNumber;
  }

  /**
   * Telefon normalisieren für DB-Duplikatabgleich
   */
  public static String normalizePhoneForDuplicateLookup(String phone) {
    if (phone == null) {
      return "";
    }
    // Drops whitespace, hyphens and parentheses, then turns a leading "00" into "+". For example,
    // "0041 (79) 123-45" becomes "+417912345". The length check keeps a bare "00" unchanged.
    String t = phone.trim().replaceAll("[\\s\\-\\(\\)]", "");
    if (t.startsWith("00") && t.length() > 2) {
      t = "+" + t.substring(2);
    }
    return t;
  }

  /** DACH-Landauswahl (Anzeigename). */
  public static JComboBox<String> createDachLaenderComboBox() {
    String[] laenderNamen = new String[DACH_LAENDER.length];
    for (int i = 0; i < DACH_LAENDER.length; i++) {
      laenderNamen[i] = DACH_LAENDER[i][1];
    }
    JComboBox<String> comboBox = new JComboBox<>(laenderNamen);
    // Selects the first entry, which matches the CH fallback of getLandKuerzel.
    comboBox.setSelectedItem("Schweiz");
    return comboBox;
  }

  /** Anzeigename → ISO-2 (z. B. Schweiz→CH). */
  public static String getLandKuerzel(String landName) {
    // Null and any name outside the table, including other spellings or case, map to "CH".
    if (landName == null) {
      return "CH";
    }
    for (String[] land : DACH_LAENDER) {
      if (land[1].equals(landName)) {
        return land[0];
      }
    }
    return "CH";
  }

  /** ISO-2 → Anzeigename (z. B. CH→Schweiz). */
  public static String getLandName(String kuerzel) {
    // Reverse lookup with the same fallback: an unknown or null code gives "Schweiz".
    if (kuerzel == null) {
      return "Schweiz";
    }
    for (String[] land : DACH_LAENDER) {
      if (land[0].equals(kuerzel)) {
        return land[1];
      }
    }
    return "Schweiz";
  }

  /** Kuerzel der aktuell gewählten Anzeige in der Landauswahl. */
  public static String getSelectedLandKuerzel(JComboBox<String> comboBox) {
    // An empty combo returns null here, which getLandKuerzel turns into "CH".
    String selectedLand = (String) comboBox.getSelectedItem();
    return getLandKuerzel(selectedLand);
  }
}
