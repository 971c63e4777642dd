/*
 * Holds one table cell's value for a batch status column: a trimmed status text plus a raw delete
 * status that adds a badge whenever it is non-blank and not "active". toString joins both for
 * display, and buildTooltip builds a multi-line hover text. equals and hashCode compare the delete
 * status trimmed and lower-cased, so values that differ only in spacing or letter case are equal.
 */
package gui.component;

import java.util.Locale;
import java.util.Objects;

/**
 * Zelleninhalt für Spalte „Status“: Chargenstatus (lifecycle) plus optionaler Badge bei {@code DeleteStatus ≠ active}.
 */
public final class TraceabilityStatusCellValue {

	private final String chargeStatus;
	/** Rohwert inkl. Original-Schreibweise, für Tooltip / Logik. */
	private final String deleteStatusRaw;

	public TraceabilityStatusCellValue(String chargeStatus, String deleteStatusRaw) {
		// Null becomes "", so later isEmpty checks need no null guard.
		this.chargeStatus = chargeStatus != null ? chargeStatus.trim() : "";
		this.deleteStatusRaw = deleteStatusRaw;
	}

	public String getChargeStatus() {
		return chargeStatus;
	}

	public String getDeleteStatusRaw() {
		return deleteStatusRaw;
	}

	/** Badge nur anzeigen, wenn nicht „active“ (case-insensitive). */
	public boolean hasDeleteBadge() {
		if (deleteStatusRaw == null) {
			return false;
		}
		String s = deleteStatusRaw.trim();
		if (s.isEmpty()) {
			return false;
		}
		// Example: " ACTIVE " gives no badge, while "deleted" or any other non-blank text gives
		// one.
		return !"active".equalsIgnoreCase(s);
	}

	/** Anzeige z. B. „Gelöscht“, „Archiviert“ oder Rohtext. */
	public String getDeleteBadgeLabel() {
		if (!hasDeleteBadge()) {
			return "";
		}
		String s = deleteStatusRaw.trim();
		// Two known values map to German labels; any other value is shown trimmed as it is.
		if ("deleted".equalsIgnoreCase(s)) {
			return "Gelöscht";
		}
		if ("archived".equalsIgnoreCase(s)) {
			return "Archiviert";
		}
		return s;
	}

	public String buildTooltip() {
		StringBuilder sb = new StringBuilder();
		if (!chargeStatus.isEmpty()) {
			sb.append("Status: ").append(chargeStatus);
			String description = ChargeTraceabilityStatusStyle.statusDescription(chargeStatus);
			if (description != null && !description.isBlank()) {
				sb.append("\n").append(description);
			}
		}
		if (hasDeleteBadge()) {
			if (sb.length() > 0) {
				sb.append("\n");
			}
			sb.append("DeleteStatus: ").append(deleteStatusRaw != null ? deleteStatusRaw.trim() : "");
		}
		// Returns null rather than "" when there is nothing to show, so no empty tooltip appears.
		return sb.length() > 0 ? sb.toString() : null;
	}

	@Override
	public String toString() {
		if (!hasDeleteBadge()) {
			return chargeStatus;
		}
		String del = getDeleteBadgeLabel();
		if (chargeStatus.isEmpty()) {
			return del;
		}
		// Avoids a doubled text such as "Gelöscht · Gelöscht" when the status already reads like
		// the badge label.
		if (!del.isEmpty() && del.equalsIgnoreCase(chargeStatus.trim())) {
			return chargeStatus;
		}
		// Example: "Freigegeben" with "deleted" gives "Freigegeben · Gelöscht".
		return chargeStatus + " · " + del;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof TraceabilityStatusCellValue)) {
			return false;
		}
		TraceabilityStatusCellValue that = (TraceabilityStatusCellValue) o;
		return Objects.equals(chargeStatus, that.chargeStatus)
				&& Objects.equals(
						deleteStatusRaw != null ? deleteStatusRaw.trim().toLowerCase(Locale.ROOT) : null,
						that.deleteStatusRaw != null ? that.deleteStatusRaw.trim().toLowerCase(Locale.ROOT) : null);
	}

	@Override
	public int hashCode() {
		// Uses the same normalisation as equals, keeping equal values at equal hash codes.
		return Objects.hash(chargeStatus,
				deleteStatusRaw != null ? deleteStatusRaw.trim().toLowerCase(Locale.ROOT) : null);
	}
}
