/*
 * Mutable bean for one filtration entry with id, description, status, category id and icon path,
 * extending ErpTransferDataSupport.
 */
package dto;

public class FiltrationDTO extends ErpTransferDataSupport {

    private int filtrationId;
    private String bezeichnung;
    private String status;
    /**
     * Boxed so that an absent category stays null instead of 0.
     */
    private Integer prodIstFiltrationKategorieId;
    private String iconPfad;

    public FiltrationDTO() {}

    /**
     * Sets only id, description and status; the category id and icon path stay null until their
     * setters run.
     */
    public FiltrationDTO(final int filtrationId, final String bezeichnung, final String status) {
        this.filtrationId = filtrationId;
        this.bezeichnung = bezeichnung;
        this.status = status;
    }

    public int getFiltrationId() {
        return filtrationId;
    }

    public void setFiltrationId(final int filtrationId) {
        this.filtrationId = filtrationId;
    }

    public String getBezeichnung() {
        return bezeichnung;
    }

    public void setBezeichnung(final String bezeichnung) {
        this.bezeichnung = bezeichnung;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(final String status) {
        this.status = status;
    }

    public Integer getProdIstFiltrationKategorieId() {
        return prodIstFiltrationKategorieId;
    }

    public void setProdIstFiltrationKategorieId(final Integer prodIstFiltrationKategorieId) {
        this.prodIstFiltrationKategorieId = prodIstFiltrationKategorieId;
    }

    public String getIconPfad() {
        return iconPfad;
    }

    public void setIconPfad(final String iconPfad) {
        this.iconPfad = iconPfad;
    }
}
