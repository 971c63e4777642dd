/*
 * Mutable data holder for one position of an Auftrag, linked through auftragId. It carries a
 * gebindeId, optional counts with type strings for Gebinde and Verpackungseinheit, a bemerkung and
 * a status. It has only plain getters and setters, and no check ties a count to its type or id.
 */
package dto;

public class AuftragspositionDTO {
	private long auftragspositionId;
	/**
	 * Id of the owning Auftrag; nothing here checks that it refers to an existing AuftragDTO.
	 */
	private long auftragId;
	/**
	 * Primitive, so it is 0 when unset, unlike the boxed verpackungseinheitId, which can be null.
	 */
	private int gebindeId;
	/**
	 * Boxed, so null (no count given) stays distinct from an explicit 0.
	 */
	private Integer anzGebinde;
	private String anzGebindeTyp;
	/**
	 * May be null when the position has no Verpackungseinheit; the count and type below are then
	 * also free to be null.
	 */
	private Integer verpackungseinheitId;
	private Integer anzVerpackungseinheit;
	private String anzVerpackungseinheitTyp;
	private String bemerkung;
	private String status;

	/**
	 * Leaves the primitive ids at 0 and every boxed or String field at null.
	 */
	public AuftragspositionDTO() {
	}

	/**
	 * Arguments map one to one onto the fields of the same name, unchecked.
	 */
	public AuftragspositionDTO(long auftragspositionId, long auftragId, int gebindeId, Integer anzGebinde, String anzGebindeTyp,
			Integer verpackungseinheitId, Integer anzVerpackungseinheit, String anzVerpackungseinheitTyp, String bemerkung,
			String status) {
		this.auftragspositionId = auftragspositionId;
		this.auftragId = auftragId;
		this.gebindeId = gebindeId;
		this.anzGebinde = anzGebinde;
		this.anzGebindeTyp = anzGebindeTyp;
		this.verpackungseinheitId = verpackungseinheitId;
		this.anzVerpackungseinheit = anzVerpackungseinheit;
		this.anzVerpackungseinheitTyp = anzVerpackungseinheitTyp;
		this.bemerkung = bemerkung;
		this.status = status;
	}

	public long getAuftragspositionId() {
		return auftragspositionId;
	}

	public void setAuftragspositionId(long auftragspositionId) {
		this.auftragspositionId = auftragspositionId;
	}

	public long getAuftragId() {
		return auftragId;
	}

	public void setAuftragId(long auftragId) {
		this.auftragId = auftragId;
	}

	public int getGebindeId() {
		return gebindeId;
	}

	public void setGebindeId(int gebindeId) {
		this.gebindeId = gebindeId;
	}

	public Integer getAnzGebinde() {
		return anzGebinde;
	}

	public void setAnzGebinde(Integer anzGebinde) {
		this.anzGebinde = anzGebinde;
	}

	public String getAnzGebindeTyp() {
		return anzGebindeTyp;
	}

	public void setAnzGebindeTyp(String anzGebindeTyp) {
		this.anzGebindeTyp = anzGebindeTyp;
	}

	public Integer getVerpackungseinheitId() {
		return verpackungseinheitId;
	}

	public void setVerpackungseinheitId(Integer verpackungseinheitId) {
		this.verpackungseinheitId = verpackungseinheitId;
	}

	public Integer getAnzVerpackungseinheit() {
		return anzVerpackungseinheit;
	}

	public void setAnzVerpackungseinheit(Integer anzVerpackungseinheit) {
		this.anzVerpackungseinheit = anzVerpackungseinheit;
	}

	public String getAnzVerpackungseinheitTyp() {
		return anzVerpackungseinheitTyp;
	}

	public void setAnzVerpackungseinheitTyp(String anzVerpackungseinheitTyp) {
		this.anzVerpackungseinheitTyp = anzVerpackungseinheitTyp;
	}

	public String getBemerkung() {
		return bemerkung;
	}

	public void setBemerkung(String bemerkung) {
		this.bemerkung = bemerkung;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}
}
