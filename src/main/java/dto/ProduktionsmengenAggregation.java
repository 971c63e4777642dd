/*
 * Immutable summary of production quantities: a total in litres, a total gebinde count, and three
 * maps of litres, one with Long keys and two with String keys. The constructor copies each map
 * into an unmodifiable LinkedHashMap, so later changes to the caller's maps do not show through,
 * and the getters can return the stored maps directly. leer() yields an instance with zero totals
 * and empty maps.
 */
package dto;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public final class ProduktionsmengenAggregation {

    private final double gesamtLiter;
    private final int gesamtGebindeStueck;
    private final Map<Long, Double> literByHauptauftrag;
    private final Map<String, Double> literByVerarbeitung;
    private final Map<String, Double> literByRohstoff;

    public ProduktionsmengenAggregation(double gesamtLiter,
                                        int gesamtGebindeStueck,
                                        Map<Long, Double> literByHauptauftrag,
                                        Map<String, Double> literByVerarbeitung,
                                        Map<String, Double> literByRohstoff) {
        this.gesamtLiter = gesamtLiter;
        this.gesamtGebindeStueck = gesamtGebindeStueck;
        // Copying here ensures that no map passed in is kept by reference.
        this.literByHauptauftrag = copyUnmodifiable(literByHauptauftrag);
        this.literByVerarbeitung = copyUnmodifiable(literByVerarbeitung);
        this.literByRohstoff = copyUnmodifiable(literByRohstoff);
    }

    public static ProduktionsmengenAggregation leer() {
        // Each Map.of() argument is empty, so copyUnmodifiable returns Map.of() for all three.
        return new ProduktionsmengenAggregation(0.0, 0, Map.of(), Map.of(), Map.of());
    }

    public double getGesamtLiter() {
        return gesamtLiter;
    }

    public int getGesamtGebindeStueck() {
        return gesamtGebindeStueck;
    }

    public Map<Long, Double> getLiterByHauptauftrag() {
        return literByHauptauftrag;
    }

    public Map<String, Double> getLiterByVerarbeitung() {
        return literByVerarbeitung;
    }

    public Map<String, Double> getLiterByRohstoff() {
        return literByRohstoff;
    }

    /**
     * Null and empty input both become Map.of(), so the getters never return null. A non-empty
     * source keeps its iteration order, so {7=1.5, 3=2.0} stays in that order, and put on the
     * result throws UnsupportedOperationException.
     */
    private static <K> Map<K, Double> copyUnmodifiable(Map<K, Double> source) {
        if (source == null || source.isEmpty()) {
            return Map.of();
        }
        return Collections.unmodifiableMap(new LinkedHashMap<>(source));
    }
}
