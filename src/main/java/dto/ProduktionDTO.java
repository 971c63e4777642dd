/*
 * Holds one production record as plain mutable fields: the ids of the production and its order,
 * production and delivery timestamps, status and type strings, a remark, a delete status, an
 * archive timestamp, three nullable category ids and an mhd date with a manual flag. The
 * eight-argument constructor delegates to the ten-argument one with mhd null and mhdManuell false.
 * Neither constructor touches archiviertAm or the three category ids, so they stay null until
 * their setters run. Getters return the stored value as is, and setters replace it without any
 * check, so null or any string is accepted.
 */
package dto;

import java.sql.Date;
import java.sql.Timestamp;

public class ProduktionDTO {

    /**
     * Primitive long, like auftragId, so both are 0 rather than null after the no-argument
     * constructor.
     */
    private long prodId;
    private long auftragId;
    private Timestamp produktionsdatum;
    private Timestamp lieferdatum;
    private String status;

    private String produktionstyp;
    private String bemerkung;
    private String deleteStatus;
    
    /**
     * Filled only through setArchiviertAm; both constructors leave it null.
     */
    private Timestamp archiviertAm;
    /**
     * Boxed Integer so that an unset category stays null instead of 0; this and the next two ids
     * are assigned only by their setters.
     */
    private Integer artKategorieId;
    private Integer verarbeitungKategorieId;
    private Integer filtrationKategorieId;

    /**
     * A java.sql.Date, while the production and delivery fields are Timestamps; it is null after
     * the eight-argument constructor.
     */
    private Date mhd;
    /**
     * Primitive boolean, so it is false unless the ten-argument constructor or setMhdManuell sets
     * it.
     */
    private boolean mhdManuell;

    /**
     * Leaves both ids at 0, mhdManuell false and every reference field null; callers fill it
     * through the setters.
     */
    public ProduktionDTO() {}

    public ProduktionDTO(long prodId, long auftragId, Timestamp produktionsdatum, Timestamp lieferdatum,
                        String status, String produktionstyp, String bemerkung, String deleteStatus) {
        // Passing null and false here means a record built without mhd data counts as having no
        // mhd date that was not set manually.
        this(prodId, auftragId, produktionsdatum, lieferdatum, status, produktionstyp, bemerkung, deleteStatus, null, false);
    }

    public ProduktionDTO(long prodId, long auftragId, Timestamp produktionsdatum, Timestamp lieferdatum,
                        String status, String produktionstyp, String bemerkung, String deleteStatus,
                        Date mhd, boolean mhdManuell) {
        this.prodId = prodId;
        this.auftragId = auftragId;
        this.produktionsdatum = produktionsdatum;
        this.lieferdatum = lieferdatum;
        this.status = status;

        this.produktionstyp = produktionstyp;
        this.bemerkung = bemerkung;
        this.deleteStatus = deleteStatus;
        this.mhd = mhd;
        this.mhdManuell = mhdManuell;
    }

    public long getProdId() {
        return prodId;
    }

    public void setProdId(long prodId) {
        this.prodId = prodId;
    }

    public long getAuftragId() {
        return auftragId;
    }

    public void setAuftragId(long auftragId) {
        this.auftragId = auftragId;
    }

    public Timestamp getProduktionsdatum() {
        return produktionsdatum;
    }

  public void setProduktionsdatum(Timestamp produktionsdatum) {
        this.produktionsdatum = produktionsdatum;
  }

   public Timestamp getLieferdatum() {
        return lieferdatum;
   }

    public void setLieferdatum(Timestamp lieferdatum) {
        this.lieferdatum = lieferdatum;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getProduktionstyp() {
        return produktionstyp;
    }

    public void setProduktionstyp(String produktionstyp) {
        this.produktionstyp = produktionstyp;
    }

    public String getBemerkung() {
        return bemerkung;
    }

    public void setBemerkung(String bemerkung) {
        this.bemerkung = bemerkung;
    }

    public String getDeleteStatus() {
        return deleteStatus;
    }

    public void setDeleteStatus(String deleteStatus) {
        this.deleteStatus = deleteStatus;
    }

    public Timestamp getArchiviertAm() {
        return archiviertAm;
    }

    public void setArchiviertAm(Timestamp archiviertAm) {
        this.archiviertAm = archiviertAm;
    }

    public Integer getArtKategorieId() {
        return artKategorieId;
    }

    public void setArtKategorieId(Integer artKategorieId) {
        this.artKategorieId = artKategorieId;
    }

    public Integer getVerarbeitungKategorieId() {
        return verarbeitungKategorieId;
    }

    public void setVerarbeitungKategorieId(Integer verarbeitungKategorieId) {
        this.verarbeitungKategorieId = verarbeitungKategorieId;
    }

    public Integer getFiltrationKategorieId() {
        return filtrationKategorieId;
    }

    public void setFiltrationKategorieId(Integer filtrationKategorieId) {
        this.filtrationKategorieId = filtrationKategorieId;
    }

    public Date getMhd() {
        return mhd;
    }

    public void setMhd(Date mhd) {
        this.mhd = mhd;
    }

    public boolean isMhdManuell() {
        return mhdManuell;
    }

    public void setMhdManuell(boolean mhdManuell) {
        this.mhdManuell = mhdManuell;
    }

}
