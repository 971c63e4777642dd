/*
 * Record holding a charge id, a production timestamp and an origin flag.
 */
package dto;

import java.sql.Timestamp;

public record TraceabilityComplianceData(
        String chargeId,
        Timestamp produktionsdatum,
        boolean hasOriginData
) {
}
