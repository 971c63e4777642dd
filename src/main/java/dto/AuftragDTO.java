/*
 * Mutable data holder for one Auftrag. It holds a long id, an optional Hauptauftrag id, a kndId
 * and a Timestamp. It also holds text values for rohstoff, verarbeitung and filtration, each
 * paired with a nullable Integer id, plus status, bemerkung and deleteStatus strings. It has no
 * logic: it is filled either through the no-argument constructor and setters or through the
 * all-fields constructor.
 */
package dto;

import java.sql.Timestamp;

public class AuftragDTO {
	private long auftragId;
	/**
	 * Boxed, so null can stand for no Hauptauftrag; the primitive auftragId instead defaults to 0.
	 */
	private Long hauptauftragId;
	private int kndId;
	/**
	 * The getter and setter pass the same mutable Timestamp object through; no copy is made.
	 */
	private Timestamp datum;
	private String rohstoff;
	private String verarbeitung;
	private String filtration;
	private String status;
	private String bemerkung;
	private String deleteStatus;
	/**
	 * These three ids may each be null on their own; nothing here keeps an id in step with its
	 * text field.
	 */
	private Integer rohstoffId;
	private Integer verarbeitungId;
	private Integer filtrationId;

	/**
	 * Leaves auftragId and kndId at 0 and every reference field at null until setters run.
	 */
	public AuftragDTO() {
	}

	/**
	 * Each argument is assigned to the field of the same name, with no validation or null checks.
	 */
	public AuftragDTO(long auftragId, Long hauptauftragId, int kndId, Timestamp datum, String rohstoff, String verarbeitung,
			String filtration, String status, String bemerkung, String deleteStatus, Integer rohstoffId, Integer verarbeitungId,
			Integer filtrationId) {
		this.auftragId = auftragId;
		this.hauptauftragId = hauptauftragId;
		this.kndId = kndId;
		this.datum = datum;
		this.rohstoff = rohstoff;
		this.verarbeitung = verarbeitung;
		this.filtration = filtration;
		this.status = status;
		this.bemerkung = bemerkung;
		this.deleteStatus = deleteStatus;
		this.rohstoffId = rohstoffId;
		this.verarbeitungId = verarbeitungId;
		this.filtrationId = filtrationId;
	}

	public long getAuftragId() {
		return auftragId;
	}

	public void setAuftragId(long auftragId) {
		this.auftragId = auftragId;
	}

	/**
	 * Returns null when no Hauptauftrag id has been set.
	 */
	public Long getHauptauftragId() {
		return hauptauftragId;
	}

	public void setHauptauftragId(Long hauptauftragId) {
		this.hauptauftragId = hauptauftragId;
	}

	public int getKndId() {
		return kndId;
	}

	public void setKndId(int kndId) {
		this.kndId = kndId;
	}

	public Timestamp getDatum() {
		return datum;
	}

	public void setDatum(Timestamp datum) {
		this.datum = datum;
	}

	public String getRohstoff() {
		return rohstoff;
	}

	public void setRohstoff(String rohstoff) {
		this.rohstoff = rohstoff;
	}

	public String getVerarbeitung() {
		return verarbeitung;
	}

	public void setVerarbeitung(String verarbeitung) {
		this.verarbeitung = verarbeitung;
	}

	public String getFiltration() {
		return filtration;
	}

	public void setFiltration(String filtration) {
		this.filtration = filtration;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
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

	public Integer getRohstoffId() {
		return rohstoffId;
	}

	public void setRohstoffId(Integer rohstoffId) {
		this.rohstoffId = rohstoffId;
	}

	public Integer getVerarbeitungId() {
		return verarbeitungId;
	}

	public void setVerarbeitungId(Integer verarbeitungId) {
		this.verarbeitungId = verarbeitungId;
	}

	public Integer getFiltrationId() {
		return filtrationId;
	}

	public void setFiltrationId(Integer filtrationId) {
		this.filtrationId = filtrationId;
	}
}
