package util;

/**
 * Parst Gebindegrößen-String mit Support für Prozent-Notation.
 * 
 * Format-Unterstützung:
 * - Zahlenwerte: "20", "10", "5" → 20, 10, 5
 * - Prozent: "50%", "25%" → 50, 25
 * - Rest-Gebinde: "-1", "Rest" → -1
 */
public class GebindeParser {
  
  /**
   * Typ des Gebindes.
   */
  public enum MengeTyp {
    /** Ganzzahlige Menge (z.B. 20, 10, 5) */
    STUECK,
    /** Prozentangabe (z.B. 50%) */
    PROZENT,
    /** Rest-Gebinde */
    REST
  }
  
  /**
   * Bestimmt den Gebindes-Typ basierend auf Eingabe-String.
   * 
   * @param wert Eingabe-String (z.B. "10", "50%", "-1", "Rest")
   * @return Typ-Bestimmung
   */
  public static MengeTyp bestimmeTyp(String wert) {
    // Blank input counts as a piece count. parseMenge then throws NumberFormatException on it, so
    // istGueltig reports false.
    if (wert == null || wert.trim().isEmpty()) {
      return MengeTyp.STUECK; // Standard
    }
    
    wert = wert.trim();
    
    // Only exactly "-1" or "Rest" (any case) mean the remainder. Other negative numbers such as
    // "-2" are parsed as piece counts.
    if ("-1".equals(wert) || "Rest".equalsIgnoreCase(wert)) {
      return MengeTyp.REST;
    }
    
    // Only the suffix is checked here. Whether the number before it is valid is decided in
    // parseProzent.
    if (wert.endsWith("%")) {
      return MengeTyp.PROZENT;
    }
    
    return MengeTyp.STUECK;
  }
  
  /**
   * Parst einen String und gibt einen numerischen Wert zurück.
   * 
   * Rückgabewerte:
   * - Ganzzahlige Menge (20 → 20)
   * - Prozent-Wert ohne Prozentzeichen (50% → 50)
   * - -1: Rest-Gebinde
   * 
   * @param wert Eingabe-String (z.B. "10", "50%", "-1")
   * @return numerisch Wert
   * @throws NumberFormatException Bei ungültigen Formaten
   */
  public static int parseMenge(String wert) throws NumberFormatException {
    MengeTyp typ = bestimmeTyp(wert);
    
    switch (typ) {
      case PROZENT:
        // 50% → 50
        return parseProzent(wert);
        
      case REST:
        return -1;
        
      case STUECK:
      default:
        // 20 → 20
        return Integer.parseInt(wert.trim());
    }
  }
  
  /**
   * Prüft, ob ein String ein gültiges Format hat.
   * 
   * @param wert Eingabe-String
   * @return true wenn Format gültig
   */
  public static boolean istGueltig(String wert) {
    // Only NumberFormatException turns into false.
    try {
      parseMenge(wert);
      return true;
    } catch (NumberFormatException e) {
      return false;
    }
  }
  
  /**
   * Prüft ob ein String ein Prozent-Format hat.
   * 
   * @param wert Eingabe-String
   * @return true wenn Prozent-Format
   */
  public static boolean istProzent(String wert) {
    return bestimmeTyp(wert) == MengeTyp.PROZENT;
  }
  
  /**
   * Liest den ganzzahligen Wert eines Prozent-Strings.
   * 
   * z.B.: "50%" → 50
   * 
   * @param eingabe Prozentwert-String
   * @return der numerisch Wert (ohne %)
   * @throws NumberFormatException Bei ungültigem Format
   */
  public static int parseProzent(String eingabe) throws NumberFormatException {
    eingabe = eingabe.trim();
    if (!eingabe.endsWith("%")) {
      throw new NumberFormatException("Kein Prozentwert: " + eingabe);
    }
    String ohneProzent = eingabe.substring(0, eingabe.length() - 1).trim();
    // A space before the sign is allowed ("50 %" → 50). The value is not limited to 0–100, so
    // "150%" → 150, and "%" alone throws NumberFormatException.
    return Integer.parseInt(ohneProzent);
  }
}
