/*
 * Holds one entry with an int id, a name, a unit string, a nullable menge, an int sortierung, a
 * status and an icon path, on top of the members of ErpTransferDataSupport. The six-argument
 * constructor sets every field except iconPfad, which stays null until setIconPfad runs. Setters
 * replace values without checks, and the no-argument constructor leaves the two ints at 0 and
 * everything else null.
 */
package dto;

public class VerpackungseinheitDTO extends ErpTransferDataSupport {

    private int verpackungseinheitId;
    private String bezeichnung;
    private String einheit;
    /**
     * Boxed, so an entry may have no amount; einheit is a separate string, so the number alone
     * does not name its unit.
     */
    private Integer menge;
    /**
     * Primitive int, so it defaults to 0; nothing here keeps values unique across entries.
     */
    private int sortierung;
    private String status;
    private String iconPfad;

    public VerpackungseinheitDTO() {}

    /**
     * menge comes before sortierung, and because Integer and int convert into each other through
     * boxing, swapping them at a call site still compiles.
     */
    public VerpackungseinheitDTO(int verpackungseinheitId, String bezeichnung, String einheit,
                                 Integer menge, int sortierung, String status) {
        this.verpackungseinheitId = verpackungseinheitId;
        this.bezeichnung = bezeichnung;
        this.einheit = einheit;
        this.menge = menge;
        this.sortierung = sortierung;
        this.status = status;
    }

    public int getVerpackungseinheitId() {
        return verpackungseinheitId;
    }

    public void setVerpackungseinheitId(int verpackungseinheitId) {
        this.verpackungseinheitId = verpackungseinheitId;
    }

    public String getBezeichnung() {
        return bezeichnung;
    }

    public void setBezeichnung(String bezeichnung) {
        this.bezeichnung = bezeichnung;
    }

    public String getEinheit() {
        return einheit;
    }

    public void setEinheit(String einheit) {
        this.einheit = einheit;
    }

    public Integer getMenge() {
        return menge;
    }

    public void setMenge(Integer menge) {
        this.menge = menge;
    }

    public int getSortierung() {
        return sortierung;
    }

    public void setSortierung(int sortierung) {
        this.sortierung = sortierung;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

   public String getIconPfad() {
       return iconPfad;
   }

   public void setIconPfad(String iconPfad) {
       this.iconPfad = iconPfad;
   }
}
