/*
 * Holds one Herkunft row with every field nullable, in two forms. One form is linked to a
 * production and Charge and carries prodId, chargeId and bezeichnung. The other form comes from a
 * Mostobst-Annahme and carries bio, sorte and the Annahme id. Each constructor leaves the fields
 * of the other form null. isValid requires only herkunftsart, while the has* methods let callers
 * test optional fields before using them. equals and hashCode cover all eleven fields and treat
 * two nulls as equal.
 */
package core.traceability;

/**
 * Repräsentiert einen Herkunfteintrag in der Traceability-Datenbank
 */
public class HerkunftEintrag {
    
    /**
     * Null for entries that have not yet been stored.
     */
    private Integer herkunftId;
    private Integer prodId;  // Referenz auf Produktion in Hauptdatenbank
    private String chargeId; // Referenz auf Charge (Los_ID)
    /**
     * The only field that isValid requires.
     */
    private String herkunftsart;
    private Integer kndId;   // Referenz auf Kunde in Hauptdatenbank
    private String bezeichnung;
    /**
     * A Boolean wrapper so that null means "not specified", which is different from false; hasBio
     * makes that distinction.
     */
    private Boolean bio;
    private String sorte;
    private String bemerkung;
    /**
     * Nullable; hasMenge treats null and non-positive values alike as having no quantity.
     */
    private Double mengeKg;  // Menge in kg
    private Integer mostobstAnnahmeId; // Referenz auf Mostobst-Annahme
    
    // Konstruktoren
    public HerkunftEintrag() {}
    
    /**
     * The parameter order (kndId, bezeichnung, herkunftsart) differs from the field order, and two
     * of those parameters are Strings, so swapped arguments still compile. bio, sorte and
     * mostobstAnnahmeId stay null.
     */
    public HerkunftEintrag(Integer herkunftId, Integer prodId, String chargeId, Integer kndId, String bezeichnung, 
                         String herkunftsart, Double mengeKg, String bemerkung) {
        this.herkunftId = herkunftId;
        this.prodId = prodId;
        this.chargeId = chargeId;
        this.kndId = kndId;
        this.bezeichnung = bezeichnung;
        this.herkunftsart = herkunftsart;
        this.mengeKg = mengeKg;
        this.bemerkung = bemerkung;
    }
    
    // Konstruktor für neue Einträge ohne ID
    public HerkunftEintrag(Integer prodId, String chargeId, Integer kndId, String bezeichnung,
                         String herkunftsart, Double mengeKg, String bemerkung) {
        // Delegates with a null herkunftId, so an entry built this way counts as not yet stored.
        this(null, prodId, chargeId, kndId, bezeichnung, herkunftsart, mengeKg, bemerkung);
    }
    
    // Konstruktor für Mostobst-Annahme
    public HerkunftEintrag(Integer herkunftId, String herkunftsart, Integer kndId, Boolean bio, 
                         String sorte, String bemerkung, Double mengeKg, Integer mostobstAnnahmeId) {
        // Mostobst form: prodId, chargeId and bezeichnung stay null. Its argument order differs
        // from the other constructors, with herkunftsart before kndId and mengeKg after bemerkung.
        this.herkunftId = herkunftId;
        this.herkunftsart = herkunftsart;
        this.kndId = kndId;
        this.bio = bio;
        this.sorte = sorte;
        this.bemerkung = bemerkung;
        this.mengeKg = mengeKg;
        this.mostobstAnnahmeId = mostobstAnnahmeId;
    }
    
    // Getter und Setter
    public Integer getHerkunftId() {
        return herkunftId;
    }
    
    public void setHerkunftId(Integer herkunftId) {
        this.herkunftId = herkunftId;
    }
    
    public Integer getProdId() {
        return prodId;
    }
    
    public void setProdId(Integer prodId) {
        this.prodId = prodId;
    }
    
    public String getChargeId() {
        return chargeId;
    }
    
    public void setChargeId(String chargeId) {
        this.chargeId = chargeId;
    }
    
    public Integer getKndId() {
        return kndId;
    }
    
    public void setKndId(Integer kndId) {
        this.kndId = kndId;
    }
    
    public String getBezeichnung() {
        return bezeichnung;
    }
    
    public void setBezeichnung(String bezeichnung) {
        this.bezeichnung = bezeichnung;
    }
    
    public String getHerkunftsart() {
        return herkunftsart;
    }
    
    public void setHerkunftsart(String herkunftsart) {
        this.herkunftsart = herkunftsart;
    }
    
    public Boolean getBio() {
        return bio;
    }
    
    public void setBio(Boolean bio) {
        this.bio = bio;
    }
    
    public String getSorte() {
        return sorte;
    }
    
    public void setSorte(String sorte) {
        this.sorte = sorte;
    }
    
    public String getBemerkung() {
        return bemerkung;
    }
    
    public void setBemerkung(String bemerkung) {
        this.bemerkung = bemerkung;
    }
    
    public Double getMengeKg() {
        return mengeKg;
    }
    
    public void setMengeKg(Double mengeKg) {
        this.mengeKg = mengeKg;
    }
    
    public Integer getMostobstAnnahmeId() {
        return mostobstAnnahmeId;
    }
    
    public void setMostobstAnnahmeId(Integer mostobstAnnahmeId) {
        this.mostobstAnnahmeId = mostobstAnnahmeId;
    }
    
    // Validierungsmethoden
    public boolean isValid() {
        // The value is trimmed, so whitespace only counts as missing: " " gives false and "Kunde"
        // gives true.
        return herkunftsart != null && !herkunftsart.trim().isEmpty();
    }
    
    public boolean hasMenge() {
        // Strictly positive: null gives false, 0.0 gives false and 12.5 gives true.
        return mengeKg != null && mengeKg > 0;
    }
    
    public boolean hasKndId() {
        return kndId != null;
    }
    
    public boolean hasChargeId() {
        // Same blank rule as isValid applies to herkunftsart, here to the Charge id.
        return chargeId != null && !chargeId.trim().isEmpty();
    }
    
    public boolean hasBio() {
        // Also true when bio is false; it reports only whether a value was set.
        return bio != null;
    }
    
    @Override
    public String toString() {
        return "HerkunftEintrag{" +
                "herkunftId=" + herkunftId +
                ", prodId=" + prodId +
                ", chargeId='" + chargeId + '\'' +
                ", herkunftsart='" + herkunftsart + '\'' +
                ", kndId=" + kndId +
                ", bezeichnung='" + bezeichnung + '\'' +
                ", bio=" + bio +
                ", sorte='" + sorte + '\'' +
                ", bemerkung='" + bemerkung + '\'' +
                ", mengeKg=" + mengeKg +
                ", mostobstAnnahmeId=" + mostobstAnnahmeId +
                '}';
    }
    
    /**
     * Compares all eleven fields; mengeKg goes through Double.equals, under which 0.0 and -0.0
     * differ but NaN equals NaN.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        
        HerkunftEintrag that = (HerkunftEintrag) o;
        
        if (herkunftId != null ? !herkunftId.equals(that.herkunftId) : that.herkunftId != null) return false;
        if (prodId != null ? !prodId.equals(that.prodId) : that.prodId != null) return false;
        if (chargeId != null ? !chargeId.equals(that.chargeId) : that.chargeId != null) return false;
        if (herkunftsart != null ? !herkunftsart.equals(that.herkunftsart) : that.herkunftsart != null) return false;
        if (kndId != null ? !kndId.equals(that.kndId) : that.kndId != null) return false;
        if (bezeichnung != null ? !bezeichnung.equals(that.bezeichnung) : that.bezeichnung != null) return false;
        if (bio != null ? !bio.equals(that.bio) : that.bio != null) return false;
        if (sorte != null ? !sorte.equals(that.sorte) : that.sorte != null) return false;
        if (bemerkung != null ? !bemerkung.equals(that.bemerkung) : that.bemerkung != null) return false;
        if (mengeKg != null ? !mengeKg.equals(that.mengeKg) : that.mengeKg != null) return false;
        return mostobstAnnahmeId != null ? mostobstAnnahmeId.equals(that.mostobstAnnahmeId) : that.mostobstAnnahmeId == null;
    }
    
    @Override
    public int hashCode() {
        // Combines the same eleven fields in the same order with the multiplier 31 and uses 0 for
        // null, so objects that are equal always get the same hash.
        int result = herkunftId != null ? herkunftId.hashCode() : 0;
        result = 31 * result + (prodId != null ? prodId.hashCode() : 0);
        result = 31 * result + (chargeId != null ? chargeId.hashCode() : 0);
        result = 31 * result + (herkunftsart != null ? herkunftsart.hashCode() : 0);
        result = 31 * result + (kndId != null ? kndId.hashCode() : 0);
        result = 31 * result + (bezeichnung != null ? bezeichnung.hashCode() : 0);
        result = 31 * result + (bio != null ? bio.hashCode() : 0);
        result = 31 * result + (sorte != null ? sorte.hashCode() : 0);
        result = 31 * result + (bemerkung != null ? bemerkung.hashCode() : 0);
        result = 31 * result + (mengeKg != null ? mengeKg.hashCode() : 0);
        result = 31 * result + (mostobstAnnahmeId != null ? mostobstAnnahmeId.hashCode() : 0);
        return result;
    }
}
