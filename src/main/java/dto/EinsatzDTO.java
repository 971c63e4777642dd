/*
 * Mutable holder for an einsatzId, a prodId and a herkunftId, with plain accessors and no logic.
 */
package dto;

public class EinsatzDTO {
	/**
	 * einsatzId and herkunftId are boxed and may be null, while prodId is primitive and defaults
	 * to 0.
	 */
	private Long einsatzId;
	private long prodId;
	private Integer herkunftId;

	public EinsatzDTO() {
	}

	public EinsatzDTO(Long einsatzId, long prodId, Integer herkunftId) {
		this.einsatzId = einsatzId;
		this.prodId = prodId;
		this.herkunftId = herkunftId;
	}

	public Long getEinsatzId() {
		return einsatzId;
	}

	public void setEinsatzId(Long einsatzId) {
		this.einsatzId = einsatzId;
	}

	public long getProdId() {
		return prodId;
	}

	public void setProdId(long prodId) {
		this.prodId = prodId;
	}

	public Integer getHerkunftId() {
		return herkunftId;
	}

	public void setHerkunftId(Integer herkunftId) {
		this.herkunftId = herkunftId;
	}
}
