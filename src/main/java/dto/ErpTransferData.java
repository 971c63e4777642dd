/*
 * Contract for objects that carry the values handed to the ERP: article number, unit, price, VAT
 * id and rate, Erfolgskonto and extra text. It also covers sync status, invoice label, a quantity
 * price mode and a list of quantity tiers. Implementations supply the storage; the single default
 * method only guards against a null tier list.
 */
package dto;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * Gemeinsame Daten fuer die Uebergabe in das ERP.
 */
public interface ErpTransferData {
	
	String getErpTransferArtikelNr();

	void setErpTransferArtikelNr(String erpTransferArtikelNr);

	String getErpTransferEinheit();

	void setErpTransferEinheit(String erpTransferEinheit);

	BigDecimal getErpTransferPreis();

	void setErpTransferPreis(BigDecimal erpTransferPreis);

	String getErpTransferMwstId();

	void setErpTransferMwstId(String erpTransferMwstId);

	String getErpTransferMwstSatz();

	void setErpTransferMwstSatz(String erpTransferMwstSatz);

	String getErpTransferErfolgskonto();

	void setErpTransferErfolgskonto(String erpTransferErfolgskonto);

	String getErpTransferZusatztext();

	void setErpTransferZusatztext(String erpTransferZusatztext);

	String getErpTransferSyncStatus();

	void setErpTransferSyncStatus(String erpTransferSyncStatus);

	String getErpTransferRechnungsbezeichnung();

	void setErpTransferRechnungsbezeichnung(String erpTransferRechnungsbezeichnung);

	ErpTransferMengenPreisModus getErpTransferMengenPreisModus();

	void setErpTransferMengenPreisModus(ErpTransferMengenPreisModus modus);

	List<ErpTransferMengenStaffel> getErpTransferMengenStaffeln();

	void setErpTransferMengenStaffeln(List<ErpTransferMengenStaffel> staffeln);
	
	/**
	 * Returns the stored list itself when present, so changes to it reach the object. For null it
	 * returns a new empty ArrayList on each call, which is not stored, so items added to it are
	 * not kept.
	 */
	default List<ErpTransferMengenStaffel> erpTransferMengenStaffelnOrEmpty() {
		List<ErpTransferMengenStaffel> list = getErpTransferMengenStaffeln();
		return list != null ? list : new ArrayList<>();
	}

}
