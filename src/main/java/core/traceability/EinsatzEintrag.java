/*
 * Holds one Einsatz row, which links a Charge to a Herkunft, with every field as a nullable
 * wrapper so that absent values stay null instead of defaulting to zero. The fields are an
 * optional stored id, a production id, a Charge id, a Herkunft id, a Rohstoff name and a quantity
 * in kg. EinsatzManager builds the minimal Charge-plus-Herkunft form before saving, and rebuilds
 * the id fields when loading. isValid is the gate for saving. equals and hashCode compare all six
 * fields and treat two nulls as equal.
 */
package core.traceability;

/**
 * Repräsentiert einen Einsatzeintrag in der Traceability-Datenbank
 */
public class EinsatzEintrag {

    /**
     * Null until the row has been stored; speichereEinsatz passes it on as a Long, or as null when
     * it is missing.
     */
    private Integer einsatzId;
    private Integer prodId;
    private String chargeId;
    private Integer herkunftId;
    private String rohstoff;
    private Double mengeKg;

    // Konstruktoren
    public EinsatzEintrag() {
    }

    /**
     * Full constructor, used by the loading methods of EinsatzManager with rohstoff and mengeKg
     * set to null.
     */
    public EinsatzEintrag(Integer einsatzId, Integer prodId, String chargeId,
                          Integer herkunftId, String rohstoff, Double mengeKg) {
        this.einsatzId = einsatzId;
        this.prodId = prodId;
        this.chargeId = chargeId;
        this.herkunftId = herkunftId;
        this.rohstoff = rohstoff;
        this.mengeKg = mengeKg;
    }

    // Konstruktor für neue Einträge ohne ID
    public EinsatzEintrag(Integer prodId, String chargeId, Integer herkunftId,
                          String rohstoff, Double mengeKg) {
        this(null, prodId, chargeId, herkunftId, rohstoff, mengeKg);
    }

    // Konstruktor für minimale Einträge (nur herkunft_id und charge_id)
    public EinsatzEintrag(String chargeId, Integer herkunftId) {
        // Leaves prodId null, so saving must recover the production id from the Charge in
        // EinsatzManager.resolveProdId.
        this(null, null, chargeId, herkunftId, null, null);
    }

    /**
     * Only these three fields are set; prodId, rohstoff and mengeKg keep their null defaults.
     */
    public EinsatzEintrag(Integer einsatzId, String chargeId, Integer herkunftId) {
        this.einsatzId = einsatzId;
        this.chargeId = chargeId;
        this.herkunftId = herkunftId;
    }

    // Getter und Setter
    public Integer getEinsatzId() {
        return einsatzId;
    }

    public void setEinsatzId(Integer einsatzId) {
        this.einsatzId = einsatzId;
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

    public Integer getHerkunftId() {
        return herkunftId;
    }

    public void setHerkunftId(Integer herkunftId) {
        this.herkunftId = herkunftId;
    }

    public String getRohstoff() {
        return rohstoff;
    }

    public void setRohstoff(String rohstoff) {
        this.rohstoff = rohstoff;
    }

    public Double getMengeKg() {
        return mengeKg;
    }

    public void setMengeKg(Double mengeKg) {
        this.mengeKg = mengeKg;
    }

    // Validierungsmethoden
    public boolean isValid() {
        // The Charge id is trimmed, so whitespace counts as missing: chargeId " " with herkunftId
        // 5 gives false. speichereEinsatz refuses any entry that fails this check.
        return chargeId != null && !chargeId.trim().isEmpty() && herkunftId != null;
    }

    public boolean hasHerkunftId() {
        return herkunftId != null;
    }

    /**
     * Uses the same blank rule as isValid, but does not look at herkunftId.
     */
    public boolean hasChargeId() {
        return chargeId != null && !chargeId.trim().isEmpty();
    }

    @Override
    public String toString() {
        return "EinsatzEintrag{" +
                "einsatzId=" + einsatzId +
                ", prodId=" + prodId +
                ", chargeId='" + chargeId + '\'' +
                ", herkunftId=" + herkunftId +
                ", rohstoff='" + rohstoff + '\'' +
                ", mengeKg=" + mengeKg +
                '}';
    }

    /**
     * einsatzId takes part in the comparison, so a saved entry and an unsaved copy with the same
     * data are not equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        EinsatzEintrag that = (EinsatzEintrag) o;

        if (einsatzId != null ? !einsatzId.equals(that.einsatzId) : that.einsatzId != null) return false;
        if (prodId != null ? !prodId.equals(that.prodId) : that.prodId != null) return false;
        if (chargeId != null ? !chargeId.equals(that.chargeId) : that.chargeId != null) return false;
        if (herkunftId != null ? !herkunftId.equals(that.herkunftId) : that.herkunftId != null) return false;
        if (rohstoff != null ? !rohstoff.equals(that.rohstoff) : that.rohstoff != null) return false;
        return mengeKg != null ? mengeKg.equals(that.mengeKg) : that.mengeKg == null;
    }

    @Override
    public int hashCode() {
        // Combines the same six fields with the multiplier 31 and uses 0 for null, so objects that
        // are equal always get the same hash.
        int result = einsatzId != null ? einsatzId.hashCode() : 0;
        result = 31 * result + (prodId != null ? prodId.hashCode() : 0);
        result = 31 * result + (chargeId != null ? chargeId.hashCode() : 0);
        result = 31 * result + (herkunftId != null ? herkunftId.hashCode() : 0);
        result = 31 * result + (rohstoff != null ? rohstoff.hashCode() : 0);
        result = 31 * result + (mengeKg != null ? mengeKg.hashCode() : 0);
        return result;
    }
}
