/*
 * Record of a release run, holding a success count, the releasable ids, the blocked entries and
 * the warnings, with checks that treat a null list as empty.
 */
package dto;

import java.util.List;

public record TraceabilityFreigabeResult(
        int successCount,
        List<Long> freigebareProdIds,
        List<String> blockedList,
        List<String> warnings
) {
    public TraceabilityFreigabeResult(
            int successCount,
            List<Long> freigebareProdIds,
            List<String> blockedList
    ) {
        // The three-argument form sets warnings to an empty List.of(), so hasWarnings returns
        // false.
        this(successCount, freigebareProdIds, blockedList, List.of());
    }

    public boolean hasBlocked() {
        return blockedList != null && !blockedList.isEmpty();
    }

    public boolean hasSuccess() {
        // Depends only on successCount, not on the size of freigebareProdIds.
        return successCount > 0;
    }

    public boolean hasWarnings() {
        return warnings != null && !warnings.isEmpty();
    }
}
