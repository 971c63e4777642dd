/*
 * Mutable bean for one status-history entry of a Los: status with grund, ursache and begruendung,
 * a timestamp, a user id and an optional production position id. historieId and losKennung are set
 * only through their setters, since neither constructor fills them.
 */
package dto;

import java.sql.Timestamp;

public class LosStatusHistorieDTO {

    /**
     * A boxed Long that stays null until setHistorieId runs.
     */
    private Long historieId;
    private long prodId;
    /**
     * Read and written through getLosId and setLosId rather than through accessors named after the
     * field.
     */
    private String losKennung;
    private String status;
    private String grund;
    private String ursache;
    private String begruendung;
    /**
     * A boxed Long, so an entry without a production position keeps null.
     */
    private Long produktionspositionId;
    /**
     * datum is stored and returned as the same Timestamp object.
     */
    private Timestamp datum;
    /**
     * userId is text, unlike the numeric ids above.
     */
    private String userId;

    public LosStatusHistorieDTO() {
    }

    /**
     * grund is set to null explicitly; all other arguments are stored unchanged.
     */
    public LosStatusHistorieDTO(final long prodId, final String status, final String ursache,
                                final String begruendung, final Timestamp datum, final String userId,
                                final Long produktionspositionId) {
        this.prodId = prodId;
        this.status = status;
        this.grund = null;
        this.ursache = ursache;
        this.begruendung = begruendung;
        this.datum = datum;
        this.userId = userId;
        this.produktionspositionId = produktionspositionId;
    }

    /**
     * Like the constructor above, but also takes grund, placed between status and ursache.
     */
    public LosStatusHistorieDTO(final long prodId, final String status, final String grund,
                                final String ursache, final String begruendung, final Timestamp datum,
                                final String userId, final Long produktionspositionId) {
        this.prodId = prodId;
        this.status = status;
        this.grund = grund;
        this.ursache = ursache;
        this.begruendung = begruendung;
        this.datum = datum;
        this.userId = userId;
        this.produktionspositionId = produktionspositionId;
    }

    public Long getHistorieId() {
        return historieId;
    }

    public void setHistorieId(final Long historieId) {
        this.historieId = historieId;
    }

    public long getProdId() {
        return prodId;
    }

    public void setProdId(final long prodId) {
        this.prodId = prodId;
    }

    /**
     * Returns losKennung; the method name and the field name differ, so search for both when
     * changing this.
     */
    public String getLosId() {
        return losKennung;
    }

    public void setLosId(final String losKennung) {
        this.losKennung = losKennung;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(final String status) {
        this.status = status;
    }

    public String getUrsache() {
        return ursache;
    }

    public void setUrsache(final String ursache) {
        this.ursache = ursache;
    }

    public String getBegruendung() {
        return begruendung;
    }

    public void setBegruendung(final String begruendung) {
        this.begruendung = begruendung;
    }

    public Timestamp getDatum() {
        return datum;
    }

    public void setDatum(final Timestamp datum) {
        this.datum = datum;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(final String userId) {
        this.userId = userId;
    }

    public String getGrund() {
        return grund;
    }

    public void setGrund(final String grund) {
        this.grund = grund;
    }

    public Long getProduktionspositionId() {
        return produktionspositionId;
    }

    public void setProduktionspositionId(final Long produktionspositionId) {
        this.produktionspositionId = produktionspositionId;
    }
}
