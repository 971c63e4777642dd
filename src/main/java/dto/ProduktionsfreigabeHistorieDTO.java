/*
 * Holds one entry in the release history of a production: the production id, whether it was
 * released, a user id, a timestamp and two free-text strings. Every field is a boxed or reference
 * type, so each may be null. The six-argument constructor sets everything except historieId, which
 * stays null until setHistorieId assigns it.
 */
package dto;

public class ProduktionsfreigabeHistorieDTO {

    /**
     * Not set by either constructor; it is null until setHistorieId is called.
     */
    private Long historieId;
    private Long prodId;
    /**
     * Boolean rather than boolean, so the value may be null, and auto-unboxing it into a primitive
     * would then throw NullPointerException.
     */
    private Boolean freigegeben;
    private String userId;
    private java.sql.Timestamp datum;
    private String grund;
    private String begruendung;

    public ProduktionsfreigabeHistorieDTO() {}

    public ProduktionsfreigabeHistorieDTO(Long prodId, Boolean freigegeben, String userId,
                                          java.sql.Timestamp datum, String grund, String begruendung) {
        this.prodId = prodId;
        this.freigegeben = freigegeben;
        this.userId = userId;
        this.datum = datum;
        this.grund = grund;
        this.begruendung = begruendung;
    }

    public Long getHistorieId() {
        return historieId;
    }

    public void setHistorieId(Long historieId) {
        this.historieId = historieId;
    }

    public Long getProdId() {
        return prodId;
    }

    public void setProdId(Long prodId) {
        this.prodId = prodId;
    }

    public Boolean getFreigegeben() {
        return freigegeben;
    }

    public void setFreigegeben(Boolean freigegeben) {
        this.freigegeben = freigegeben;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public java.sql.Timestamp getDatum() {
        return datum;
    }

    public void setDatum(java.sql.Timestamp datum) {
        this.datum = datum;
    }

    public String getGrund() {
        return grund;
    }

    public void setGrund(String grund) {
        this.grund = grund;
    }

    public String getBegruendung() {
        return begruendung;
    }

    public void setBegruendung(String begruendung) {
        this.begruendung = begruendung;
    }
}
