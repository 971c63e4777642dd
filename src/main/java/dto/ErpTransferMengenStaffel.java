/*
 * Mutable holder for one quantity tier: a threshold abMenge, an optional gebinde condition and a
 * discount percentage. It also carries its own article number, invoice label, price, VAT id and
 * rate, and Erfolgskonto. Every field starts as null, and nothing here validates or defaults any
 * value.
 */
package dto;

import java.math.BigDecimal;

/** Eine Mengenstaffel für den ERP-Transfer. */
public final class ErpTransferMengenStaffel {

	/**
	 * Threshold of the tier; nothing here sorts tiers or checks that abMenge is positive.
	 */
	private BigDecimal abMenge;
	/**
	 * Boxed, so null means the tier has no gebinde condition.
	 */
	private Integer bedingungGebindeId;
	/**
	 * Stored exactly as given, with no range check.
	 */
	private BigDecimal rabattPct;

	private String artikelNr;
	private String rechnungsbezeichnung;
	private BigDecimal preis;
	private String mwstId;
	/**
	 * Kept as text, like the VAT rate in ErpTransferData.
	 */
	private String mwstSatz;
	private String erfolgskonto;

	public BigDecimal getAbMenge() {
		return abMenge;
	}

	public void setAbMenge(BigDecimal abMenge) {
		this.abMenge = abMenge;
	}

	public Integer getBedingungGebindeId() {
		return bedingungGebindeId;
	}

	public void setBedingungGebindeId(Integer bedingungGebindeId) {
		this.bedingungGebindeId = bedingungGebindeId;
	}

	public BigDecimal getRabattPct() {
		return rabattPct;
	}

	public void setRabattPct(BigDecimal rabattPct) {
		this.rabattPct = rabattPct;
	}

	public String getArtikelNr() {
		return artikelNr;
	}

	public void setArtikelNr(String artikelNr) {
		this.artikelNr = artikelNr;
	}

	public String getRechnungsbezeichnung() {
		return rechnungsbezeichnung;
	}

	public void setRechnungsbezeichnung(String rechnungsbezeichnung) {
		this.rechnungsbezeichnung = rechnungsbezeichnung;
	}

	public BigDecimal getPreis() {
		return preis;
	}

	public void setPreis(BigDecimal preis) {
		this.preis = preis;
	}

	public String getMwstId() {
		return mwstId;
	}

	public void setMwstId(String mwstId) {
		this.mwstId = mwstId;
	}

	public String getMwstSatz() {
		return mwstSatz;
	}

	public void setMwstSatz(String mwstSatz) {
		this.mwstSatz = mwstSatz;
	}

	public String getErfolgskonto() {
		return erfolgskonto;
	}

	public void setErfolgskonto(String erfolgskonto) {
		this.erfolgskonto = erfolgskonto;
	}
}
