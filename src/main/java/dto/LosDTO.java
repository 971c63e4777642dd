/*
 * Mutable bean for one Los: a text losId, a long prodId, remark, status, grund and creation time.
 * The three constructors differ in how status and grund are filled.
 */
package dto;

import java.sql.Timestamp;

public class LosDTO {

    /**
     * losId is text while prodId is a number, so lookups by these two keys use different types.
     */
    private String losId;
    private long prodId;
    private String bemerkung;
    private String status;
    private String grund;
    /**
     * The Timestamp is stored and returned as the same object, not a copy.
     */
    private Timestamp erstelltAm;

    public LosDTO() {
    }

    /**
     * Defaults status to "Aktiv" and leaves grund null; use another constructor for any other
     * status.
     */
    public LosDTO(final String losId, final long prodId, final String bemerkung, final Timestamp erstelltAm) {
        this.losId = losId;
        this.prodId = prodId;
        this.bemerkung = bemerkung;
        this.status = "Aktiv";
        this.erstelltAm = erstelltAm;
    }

    /**
     * Takes status explicitly and sets grund to null, the same value it would have by default.
     */
    public LosDTO(final String losId, final long prodId, final String bemerkung,
                  final String status, final Timestamp erstelltAm) {
        this.losId = losId;
        this.prodId = prodId;
        this.bemerkung = bemerkung;
        this.status = status;
        this.grund = null;
        this.erstelltAm = erstelltAm;
    }

    /**
     * Sets every field, including grund.
     */
    public LosDTO(final String losId, final long prodId, final String bemerkung,
                  final String status, final String grund, final Timestamp erstelltAm) {
        this.losId = losId;
        this.prodId = prodId;
        this.bemerkung = bemerkung;
        this.status = status;
        this.grund = grund;
        this.erstelltAm = erstelltAm;
    }

    public String getLosId() {
        return losId;
    }

    public void setLosId(final String losId) {
        this.losId = losId;
    }

    public long getProdId() {
        return prodId;
    }

    public void setProdId(final long prodId) {
        this.prodId = prodId;
    }

    public String getBemerkung() {
        return bemerkung;
    }

    public void setBemerkung(final String bemerkung) {
        this.bemerkung = bemerkung;
    }

    public Timestamp getErstelltAm() {
        return erstelltAm;
    }

    public void setErstelltAm(final Timestamp erstelltAm) {
        this.erstelltAm = erstelltAm;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(final String status) {
        this.status = status;
    }

    public String getGrund() {
        return grund;
    }

    public void setGrund(final String grund) {
        this.grund = grund;
    }
}
