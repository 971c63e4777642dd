/*
 * Holds one container product as a mutable bean: its own data (description, unit, amount, price,
 * packaging unit, category, sort order, status, icon) plus the ErpTransferData fields that the
 * export reads. getEffektiverErpTransferPreis falls back to the base price when no ERP price is
 * set. The price mode and tier list are kept non-null by their initializers, getter and setters,
 * so readers get AUS or an empty list rather than null.
 */
package dto;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class GebindeDTO implements ErpTransferData {

    /**
     * gebindeId is a primitive int, so a bean built without arguments reads 0 here; matchByGebinde
     * treats ids of 0 or below as no match.
     */
    private int gebindeId;
    private String bezeichnung;
    private String einheit;
    /**
     * menge is a boxed Double, so an unknown amount stays null; preis uses BigDecimal for exact
     * decimal values.
     */
    private Double menge;
    private BigDecimal preis;
    /**
     * These boxed ids stand for no value with null, unlike the primitive gebindeId and sortierung,
     * which default to 0.
     */
    private Integer verpackungseinheitId;
    private Integer kategorieId;
    private int sortierung;
    private String status;
    private String iconPfad;
    /**
     * The ERP transfer overrides start null; only erpTransferPreis has a fallback in this class,
     * through getEffektiverErpTransferPreis.
     */
    private String erpTransferArtikelNr;
    private String erpTransferEinheit;
    private BigDecimal erpTransferPreis;
    private String erpTransferMwstId;
    private String erpTransferMwstSatz;
    private String erpTransferErfolgskonto;
    private String erpTransferZusatztext;
    private String erpTransferSyncStatus;
    private String erpTransferRechnungsbezeichnung;
    /**
     * Defaults to AUS, so a new container leaves export lines unchanged apart from their
     * description in ErpTransferMengenStaffelMatcher.applyToLine.
     */
    private ErpTransferMengenPreisModus erpTransferMengenPreisModus = ErpTransferMengenPreisModus.AUS;
    /**
     * Starts as an empty, mutable list so tiers can be added without a setter call.
     */
    private List<ErpTransferMengenStaffel> erpTransferMengenStaffeln = new ArrayList<>();

    public GebindeDTO() {}

    /**
     * Sets the base data only; kategorieId, iconPfad and every ERP transfer field keep their
     * defaults (null, AUS, empty list).
     */
    public GebindeDTO(final int gebindeId, final String bezeichnung, final String einheit,
                      final Double menge, final BigDecimal preis,
                      final Integer verpackungseinheitId, final int sortierung,
                      final String status) {
        this.gebindeId = gebindeId;
        this.bezeichnung = bezeichnung;
        this.einheit = einheit;
        this.menge = menge;
        this.preis = preis;
        this.verpackungseinheitId = verpackungseinheitId;
        this.sortierung = sortierung;
        this.status = status;
    }

    public int getGebindeId() {
        return gebindeId;
    }

    public void setGebindeId(final int gebindeId) {
        this.gebindeId = gebindeId;
    }

    public String getBezeichnung() {
        return bezeichnung;
    }

    public void setBezeichnung(final String bezeichnung) {
        this.bezeichnung = bezeichnung;
    }

    public String getEinheit() {
        return einheit;
    }

    public void setEinheit(final String einheit) {
        this.einheit = einheit;
    }

    public Double getMenge() {
        return menge;
    }

    public void setMenge(final Double menge) {
        this.menge = menge;
    }

    public BigDecimal getPreis() {
        return preis;
    }

    public void setPreis(final BigDecimal preis) {
        this.preis = preis;
    }

    public Integer getVerpackungseinheitId() {
        return verpackungseinheitId;
    }

    public void setVerpackungseinheitId(final Integer verpackungseinheitId) {
        this.verpackungseinheitId = verpackungseinheitId;
    }

    public Integer getKategorieId() {
        return kategorieId;
    }

    public void setKategorieId(final Integer kategorieId) {
        this.kategorieId = kategorieId;
    }

    public int getSortierung() {
        return sortierung;
    }

    public void setSortierung(final int sortierung) {
        this.sortierung = sortierung;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(final String status) {
        this.status = status;
    }

    public String getIconPfad() {
        return iconPfad;
    }

    public void setIconPfad(final String iconPfad) {
        this.iconPfad = iconPfad;
    }

    @Override
    public String getErpTransferArtikelNr() {
        return erpTransferArtikelNr;
    }

    @Override
    public void setErpTransferArtikelNr(final String erpTransferArtikelNr) {
        this.erpTransferArtikelNr = erpTransferArtikelNr;
    }

    @Override
    public String getErpTransferEinheit() {
        return erpTransferEinheit;
    }

    @Override
    public void setErpTransferEinheit(final String erpTransferEinheit) {
        this.erpTransferEinheit = erpTransferEinheit;
    }

    @Override
    public BigDecimal getErpTransferPreis() {
        return erpTransferPreis;
    }

    @Override
    public void setErpTransferPreis(final BigDecimal erpTransferPreis) {
        this.erpTransferPreis = erpTransferPreis;
    }

    public BigDecimal getEffektiverErpTransferPreis() {
        // Example: erpTransferPreis null and preis 2.50 give 2.50; erpTransferPreis 2.20 gives
        // 2.20 whatever preis holds. Both null give null.
        return erpTransferPreis != null ? erpTransferPreis : preis;
    }

    @Override
    public String getErpTransferMwstId() {
        return erpTransferMwstId;
    }

    @Override
    public void setErpTransferMwstId(final String erpTransferMwstId) {
        this.erpTransferMwstId = erpTransferMwstId;
    }

    @Override
    public String getErpTransferMwstSatz() {
        return erpTransferMwstSatz;
    }

    @Override
    public void setErpTransferMwstSatz(final String erpTransferMwstSatz) {
        this.erpTransferMwstSatz = erpTransferMwstSatz;
    }

    @Override
    public String getErpTransferErfolgskonto() {
        return erpTransferErfolgskonto;
    }

    @Override
    public void setErpTransferErfolgskonto(final String erpTransferErfolgskonto) {
        this.erpTransferErfolgskonto = erpTransferErfolgskonto;
    }

    @Override
    public String getErpTransferZusatztext() {
        return erpTransferZusatztext;
    }

    @Override
    public void setErpTransferZusatztext(final String erpTransferZusatztext) {
        this.erpTransferZusatztext = erpTransferZusatztext;
    }

    @Override
    public String getErpTransferSyncStatus() {
        return erpTransferSyncStatus;
    }

    @Override
    public void setErpTransferSyncStatus(final String erpTransferSyncStatus) {
        this.erpTransferSyncStatus = erpTransferSyncStatus;
    }

    @Override
    public String getErpTransferRechnungsbezeichnung() {
        return erpTransferRechnungsbezeichnung;
    }

    @Override
    public void setErpTransferRechnungsbezeichnung(final String erpTransferRechnungsbezeichnung) {
        this.erpTransferRechnungsbezeichnung = erpTransferRechnungsbezeichnung;
    }

    @Override
    public ErpTransferMengenPreisModus getErpTransferMengenPreisModus() {
        // Never returns null: a null field reads as AUS.
        return erpTransferMengenPreisModus != null ? erpTransferMengenPreisModus : ErpTransferMengenPreisModus.AUS;
    }

    @Override
    public void setErpTransferMengenPreisModus(final ErpTransferMengenPreisModus modus) {
        // Null is stored as AUS, so clearing the mode switches quantity pricing off.
        this.erpTransferMengenPreisModus = modus != null ? modus : ErpTransferMengenPreisModus.AUS;
    }

    @Override
    public List<ErpTransferMengenStaffel> getErpTransferMengenStaffeln() {
        // Returns the stored list itself, so changes by the caller alter this DTO's tiers.
        return erpTransferMengenStaffeln;
    }

    @Override
    public void setErpTransferMengenStaffeln(final List<ErpTransferMengenStaffel> staffeln) {
        // The given list is stored without copying; null is replaced by a fresh empty list.
        this.erpTransferMengenStaffeln = staffeln != null ? staffeln : new ArrayList<>();
    }
}
