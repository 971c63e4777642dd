/*
 * Record of four flags: one switch and three field requirements.
 */
package dto;

public record TraceabilityComplianceConfig(
        boolean enabled,
        boolean requireChargeId,
        boolean requireProductionDate,
        boolean requireOriginData
) {
}
