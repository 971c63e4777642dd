/*
 * Holds one entry with an int id, a name, a status, a nullable category id, a nullable
 * haltbarkeitTage count and an icon path, on top of the members of ErpTransferDataSupport. The
 * three-argument constructor passes null as haltbarkeitTage to the four-argument one. Neither
 * constructor sets the category id or the icon path, so both stay null until their setters run.
 */
package dto;

public class VerarbeitungDTO extends ErpTransferDataSupport {


    private int verarbeitungId;
    private String bezeichnung;
    private String status;
   	private Integer prodIstVerarbeitungKategorieId;
   	/**
   	 * Integer so that an unset day count stays null; nothing here rejects zero or negative values.
   	 */
   	private Integer haltbarkeitTage;
    private String iconPfad;

    public VerarbeitungDTO() {}

    public VerarbeitungDTO(int verarbeitungId, String bezeichnung, String status) {
        // Delegating with null rather than 0 lets an unknown day count stay distinct from a count
        // of zero.
        this(verarbeitungId, bezeichnung, status, null);
    }

    public VerarbeitungDTO(int verarbeitungId, String bezeichnung, String status, Integer haltbarkeitTage) {
        this.verarbeitungId = verarbeitungId;
        this.bezeichnung = bezeichnung;
        this.status = status;
        this.haltbarkeitTage = haltbarkeitTage;
    }

    public int getVerarbeitungId() {
        return verarbeitungId;
    }

    public void setVerarbeitungId(int verarbeitungId) {
        this.verarbeitungId = verarbeitungId;
    }

    public String getBezeichnung() {
        return bezeichnung;
    }

    public void setBezeichnung(String bezeichnung) {
        this.bezeichnung = bezeichnung;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

   public Integer getProdIstVerarbeitungKategorieId() {
       return prodIstVerarbeitungKategorieId;
   }

   public void setProdIstVerarbeitungKategorieId(Integer prodIstVerarbeitungKategorieId) {
       this.prodIstVerarbeitungKategorieId = prodIstVerarbeitungKategorieId;
   }

    public Integer getHaltbarkeitTage() {
        return haltbarkeitTage;
    }

    public void setHaltbarkeitTage(Integer haltbarkeitTage) {
        this.haltbarkeitTage = haltbarkeitTage;
    }

   public String getIconPfad() {
       return iconPfad;
   }

   public void setIconPfad(String iconPfad) {
       this.iconPfad = iconPfad;
   }
}
