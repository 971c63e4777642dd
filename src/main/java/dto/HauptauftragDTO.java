/*
 * Mutable bean for a Hauptauftrag record: a long id, kndId, a timestamp, status, remark, delete
 * status and abbruchgrund, with plain accessors and no validation.
 */
package dto;

import java.sql.Timestamp;

public class HauptauftragDTO {

    /**
     * The id is a long while kndId is an int; both default to 0 in a bean built with the
     * no-argument constructor.
     */
    private long hauptauftragId;
    private int kndId;
    /**
     * The java.sql.Timestamp is stored and returned as the same object, so a caller changing it
     * changes this DTO.
     */
    private Timestamp datum;
    private String status;
    private String bemerkung;
    /**
     * status and deleteStatus are separate free-text fields; nothing here restricts their values.
     */
    private String deleteStatus;
    private String abbruchgrund;

    public HauptauftragDTO() {
    }

    /**
     * Sets all seven fields in one step; the no-argument constructor leaves every reference field
     * null.
     */
    public HauptauftragDTO(final long hauptauftragId, final int kndId, final Timestamp datum,
                           final String status, final String bemerkung, final String deleteStatus,
                           final String abbruchgrund) {
        this.hauptauftragId = hauptauftragId;
        this.kndId = kndId;
        this.datum = datum;
        this.status = status;
        this.bemerkung = bemerkung;
        this.deleteStatus = deleteStatus;
        this.abbruchgrund = abbruchgrund;
    }

    public long getHauptauftragId() {
        return hauptauftragId;
    }

    public void setHauptauftragId(final long hauptauftragId) {
        this.hauptauftragId = hauptauftragId;
    }

    public int getKndId() {
        return kndId;
    }

    public void setKndId(final int kndId) {
        this.kndId = kndId;
    }

    public Timestamp getDatum() {
        return datum;
    }

    public void setDatum(final Timestamp datum) {
        this.datum = datum;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(final String status) {
        this.status = status;
    }

    public String getBemerkung() {
        return bemerkung;
    }

    public void setBemerkung(final String bemerkung) {
        this.bemerkung = bemerkung;
    }

    public String getDeleteStatus() {
        return deleteStatus;
    }

    public void setDeleteStatus(final String deleteStatus) {
        this.deleteStatus = deleteStatus;
    }

    public String getAbbruchgrund() {
        return abbruchgrund;
    }

    public void setAbbruchgrund(final String abbruchgrund) {
        this.abbruchgrund = abbruchgrund;
    }
}
