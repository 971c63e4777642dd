/*
 * Mutable bean for one Herkunft record: a long herkunftId, kndId, herkunftsart, sorte, mengeKg,
 * produktionsmethode, parzelle, eingangsdatum, herkunftsland and bemerkung, with plain accessors
 * and no validation.
 */
package dto;

import java.sql.Date;

public class HerkunftDTO {

    /**
     * herkunftId is a long and kndId an int, the same widths HauptauftragDTO uses.
     */
    private long herkunftId;
    private int kndId;
    private String herkunftsart;
    private String sorte;
    /**
     * A boxed Double, so an unknown amount stays null rather than 0.0; as a binary floating type
     * it may not hold decimal amounts such as 0.1 exactly.
     */
    private Double mengeKg;
    private String produktionsmethode;
    private String parzelle;
    /**
     * java.sql.Date maps to an SQL DATE; the object is stored and returned as is, so changes made
     * by a caller show here.
     */
    private Date eingangsdatum;
    /**
     * Free text; no format is checked here.
     */
    private String herkunftsland;
    private String bemerkung;

    public HerkunftDTO() {
    }

    /**
     * Sets all ten fields; the no-argument constructor leaves herkunftId and kndId at 0 and every
     * other field null.
     */
    public HerkunftDTO(final long herkunftId, final int kndId, final String herkunftsart, final String sorte,
                       final Double mengeKg, final String produktionsmethode, final String parzelle,
                       final Date eingangsdatum, final String herkunftsland, final String bemerkung) {
        this.herkunftId = herkunftId;
        this.kndId = kndId;
        this.herkunftsart = herkunftsart;
        this.sorte = sorte;
        this.mengeKg = mengeKg;
        this.produktionsmethode = produktionsmethode;
        this.parzelle = parzelle;
        this.eingangsdatum = eingangsdatum;
        this.herkunftsland = herkunftsland;
        this.bemerkung = bemerkung;
    }

    public long getHerkunftId() {
        return herkunftId;
    }

    public void setHerkunftId(final long herkunftId) {
        this.herkunftId = herkunftId;
    }

    public int getKndId() {
        return kndId;
    }

    public void setKndId(final int kndId) {
        this.kndId = kndId;
    }

    public String getHerkunftsart() {
        return herkunftsart;
    }

    public void setHerkunftsart(final String herkunftsart) {
        this.herkunftsart = herkunftsart;
    }

    public String getSorte() {
        return sorte;
    }

    public void setSorte(final String sorte) {
        this.sorte = sorte;
    }

    public Double getMengeKg() {
        return mengeKg;
    }

    public void setMengeKg(final Double mengeKg) {
        this.mengeKg = mengeKg;
    }

    public String getProduktionsmethode() {
        return produktionsmethode;
    }

    public void setProduktionsmethode(final String produktionsmethode) {
        this.produktionsmethode = produktionsmethode;
    }

    public String getParzelle() {
        return parzelle;
    }

    public void setParzelle(final String parzelle) {
        this.parzelle = parzelle;
    }

    public Date getEingangsdatum() {
        return eingangsdatum;
    }

    public void setEingangsdatum(final Date eingangsdatum) {
        this.eingangsdatum = eingangsdatum;
    }

    public String getHerkunftsland() {
        return herkunftsland;
    }

    public void setHerkunftsland(final String herkunftsland) {
        this.herkunftsland = herkunftsland;
    }

    public String getBemerkung() {
        return bemerkung;
    }

    public void setBemerkung(final String bemerkung) {
        this.bemerkung = bemerkung;
    }
}
