/*
 * Holds one production line: its own id, the id of its production, a gebindeId, an optional menge
 * with a type string, an optional packaging id with a count and its type string, plus a remark and
 * a status. The only logic is field assignment. The full constructor sets all ten fields, and the
 * setters replace single values without checks. The ids are primitives and default to 0 with the
 * no-argument constructor, while the quantity and packaging fields are boxed so that they can be
 * null.
 */
package dto;

public class ProduktionspositionDTO {

    private long produktionspositionId;
    /**
     * Has the same name as prodId in ProduktionDTO, where it is also a long, and in
     * ProduktionsfreigabeHistorieDTO, where it is a Long.
     */
    private long prodId;
    /**
     * An int, unlike the long ids above, so it can never be null and is 0 when unset.
     */
    private int gebindeId;

    /**
     * Boxed so that a missing quantity is null; mengeTyp is a separate free string, and nothing
     * here ties the two together.
     */
    private Integer menge;
    private String mengeTyp;

    /**
     * These three fields are independent of menge and of each other, and each may be null, because
     * neither the constructor nor the setters compare them.
     */
    private Integer verpackungseinheitId;
    private Integer anzVerpackungseinheit;
    private String anzVerpackungseinheitTyp;

    private String bemerkung;
    private String status;

    public ProduktionspositionDTO() {}

    /**
     * Parameters follow field order, and menge and anzVerpackungseinheit are both Integer, so
     * swapping them at a call site would still compile.
     */
    public ProduktionspositionDTO(long produktionspositionId, long prodId, int gebindeId,
                                  Integer menge, String mengeTyp,
                                  Integer verpackungseinheitId, Integer anzVerpackungseinheit,
                                  String anzVerpackungseinheitTyp,
                                  String bemerkung, String status) {
        this.produktionspositionId = produktionspositionId;
        this.prodId = prodId;
        this.gebindeId = gebindeId;
        this.menge = menge;
        this.mengeTyp = mengeTyp;
        this.verpackungseinheitId = verpackungseinheitId;
        this.anzVerpackungseinheit = anzVerpackungseinheit;
        this.anzVerpackungseinheitTyp = anzVerpackungseinheitTyp;
        this.bemerkung = bemerkung;
        this.status = status;
    }

    public long getProduktionspositionId() {
        return produktionspositionId;
    }

    public void setProduktionspositionId(long produktionspositionId) {
        this.produktionspositionId = produktionspositionId;
    }

    public long getProdId() {
        return prodId;
    }

    public void setProdId(long prodId) {
        this.prodId = prodId;
    }

    public int getGebindeId() {
        return gebindeId;
    }

    public void setGebindeId(int gebindeId) {
        this.gebindeId = gebindeId;
    }

    public Integer getMenge() {
        return menge;
    }

    public void setMenge(Integer menge) {
        this.menge = menge;
    }

    public String getMengeTyp() {
        return mengeTyp;
    }

    public void setMengeTyp(String mengeTyp) {
        this.mengeTyp = mengeTyp;
    }

    public Integer getVerpackungseinheitId() {
        return verpackungseinheitId;
    }

    public void setVerpackungseinheitId(Integer verpackungseinheitId) {
        this.verpackungseinheitId = verpackungseinheitId;
    }

    public Integer getAnzVerpackungseinheit() {
        return anzVerpackungseinheit;
    }

    public void setAnzVerpackungseinheit(Integer anzVerpackungseinheit) {
        this.anzVerpackungseinheit = anzVerpackungseinheit;
    }

    public String getAnzVerpackungseinheitTyp() {
        return anzVerpackungseinheitTyp;
    }

    public void setAnzVerpackungseinheitTyp(String anzVerpackungseinheitTyp) {
        this.anzVerpackungseinheitTyp = anzVerpackungseinheitTyp;
    }

    public String getBemerkung() {
        return bemerkung;
    }

    public void setBemerkung(String bemerkung) {
        this.bemerkung = bemerkung;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
