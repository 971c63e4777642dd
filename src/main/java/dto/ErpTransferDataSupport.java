/*
 * Package-private base class that keeps each ErpTransferData property in its own field, so DTOs in
 * this package can extend it instead of repeating the accessors. The price mode and the tier list
 * are kept non-null. The mode starts as AUS and falls back to AUS, and the list starts empty, with
 * a null argument replaced by a new empty list. The tier setter stores the given list without
 * copying, and the getter returns the field itself, so the caller and the object share one list.
 */
package dto;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * Gemeinsame Feldhaltung für {@link ErpTransferData}.
 */
abstract class ErpTransferDataSupport implements ErpTransferData {

	private String erpTransferArtikelNr;
	private String erpTransferEinheit;
	/**
	 * BigDecimal keeps the price exact; null means no price has been set.
	 */
	private BigDecimal erpTransferPreis;
	private String erpTransferMwstId;
	/**
	 * The VAT rate is stored as text and is not parsed or checked here.
	 */
	private String erpTransferMwstSatz;
	private String erpTransferErfolgskonto;
	private String erpTransferZusatztext;
	private String erpTransferSyncStatus;
	private String erpTransferRechnungsbezeichnung;
	/**
	 * Starts as AUS, so a new object has quantity pricing off until a mode is set.
	 */
	private ErpTransferMengenPreisModus erpTransferMengenPreisModus = ErpTransferMengenPreisModus.AUS;
	/**
	 * Starts as an empty list, so getErpTransferMengenStaffeln does not return null even before
	 * any setter call.
	 */
	private List<ErpTransferMengenStaffel> erpTransferMengenStaffeln = new ArrayList<>();

	@Override
	public String getErpTransferArtikelNr() {
		return erpTransferArtikelNr;
	}

	@Override
	public void setErpTransferArtikelNr(String erpTransferArtikelNr) {
		this.erpTransferArtikelNr = erpTransferArtikelNr;
	}

	@Override
	public String getErpTransferEinheit() {
		return erpTransferEinheit;
	}

	@Override
	public void setErpTransferEinheit(String erpTransferEinheit) {
		this.erpTransferEinheit = erpTransferEinheit;
	}

	@Override
	public BigDecimal getErpTransferPreis() {
		return erpTransferPreis;
	}

	@Override
	public void setErpTransferPreis(BigDecimal erpTransferPreis) {
		this.erpTransferPreis = erpTransferPreis;
	}

	@Override
	public String getErpTransferMwstId() {
		return erpTransferMwstId;
	}

	@Override
	public void setErpTransferMwstId(String erpTransferMwstId) {
		this.erpTransferMwstId = erpTransferMwstId;
	}

	@Override
	public String getErpTransferMwstSatz() {
		return erpTransferMwstSatz;
	}

	@Override
	public void setErpTransferMwstSatz(String erpTransferMwstSatz) {
		this.erpTransferMwstSatz = erpTransferMwstSatz;
	}

	@Override
	public String getErpTransferErfolgskonto() {
		return erpTransferErfolgskonto;
	}

	@Override
	public void setErpTransferErfolgskonto(String erpTransferErfolgskonto) {
		this.erpTransferErfolgskonto = erpTransferErfolgskonto;
	}

	@Override
	public String getErpTransferZusatztext() {
		return erpTransferZusatztext;
	}

	@Override
	public void setErpTransferZusatztext(String erpTransferZusatztext) {
		this.erpTransferZusatztext = erpTransferZusatztext;
	}

	@Override
	public String getErpTransferSyncStatus() {
		return erpTransferSyncStatus;
	}

	@Override
	public void setErpTransferSyncStatus(String erpTransferSyncStatus) {
		this.erpTransferSyncStatus = erpTransferSyncStatus;
	}

	@Override
	public String getErpTransferRechnungsbezeichnung() {
		return erpTransferRechnungsbezeichnung;
	}

	@Override
	public void setErpTransferRechnungsbezeichnung(String erpTransferRechnungsbezeichnung) {
		this.erpTransferRechnungsbezeichnung = erpTransferRechnungsbezeichnung;
	}

	@Override
	public ErpTransferMengenPreisModus getErpTransferMengenPreisModus() {
		// Falls back to AUS when the field is null, the same rule the setter applies.
		return erpTransferMengenPreisModus != null ? erpTransferMengenPreisModus : ErpTransferMengenPreisModus.AUS;
	}

	@Override
	public void setErpTransferMengenPreisModus(ErpTransferMengenPreisModus modus) {
		// Null becomes AUS: after setErpTransferMengenPreisModus(null), the getter returns AUS.
		this.erpTransferMengenPreisModus = modus != null ? modus : ErpTransferMengenPreisModus.AUS;
	}

	@Override
	public List<ErpTransferMengenStaffel> getErpTransferMengenStaffeln() {
		return erpTransferMengenStaffeln;
	}

	@Override
	public void setErpTransferMengenStaffeln(List<ErpTransferMengenStaffel> staffeln) {
		// Null becomes a new empty list; any other list is kept as the same object, not copied.
		this.erpTransferMengenStaffeln = staffeln != null ? staffeln : new ArrayList<>();
	}
}
