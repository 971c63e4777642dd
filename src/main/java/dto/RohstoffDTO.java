/*
 * Holds one raw material entry, with an int id, a name, a status, a nullable category id and an
 * icon path, on top of the members of ErpTransferDataSupport. The three-argument constructor sets
 * only the id, name and status, so the category id and icon path stay null until their setters
 * run.
 */
package dto;

public class RohstoffDTO extends ErpTransferDataSupport {


    private int rohstoffId;
    private String bezeichnung;
    private String status;
    /**
     * Integer so that a missing category is null rather than 0.
     */
    private Integer prodIstRohstoffKategorieId;
    private String iconPfad;

    public RohstoffDTO() {}

    /**
     * Leaves prodIstRohstoffKategorieId and iconPfad null.
     */
    public RohstoffDTO(int rohstoffId, String bezeichnung, String status) {
        this.rohstoffId = rohstoffId;
        this.bezeichnung = bezeichnung;
        this.status = status;
    }

    public int getRohstoffId() {
        return rohstoffId;
    }

    public void setRohstoffId(int rohstoffId) {
        this.rohstoffId = rohstoffId;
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

   public Integer getProdIstRohstoffKategorieId() {
       return prodIstRohstoffKategorieId;
   }

   public void setProdIstRohstoffKategorieId(Integer prodIstRohstoffKategorieId) {
        this.prodIstRohstoffKategorieId = prodIstRohstoffKategorieId;
   }

   public String getIconPfad() {
       return iconPfad;
   }

   public void setIconPfad(String iconPfad) {
       this.iconPfad = iconPfad;
   }
}
