/*
 * Defines hex colour strings shared by the chart renderers, plus two ordered arrays built from
 * them: one for multi-series charts and one for capacity charts.
 */
package gui.chart;

/**
 * Zentrale Palette fuer alle ApexCharts-Renderer.
 */
public final class ApexChartColors {

    public static final String PRIMARY = "#185FA5";
    public static final String PRIMARY_LIGHT = "#7BA3C9";
    public static final String ORANGE = "#F08C2E";
    public static final String GREEN = "#4CAF50";
    public static final String GREEN_CHART = "#5BAE6E";
    public static final String PINK = "#E8A0BF";
    public static final String BLUE_SOFT = "#5B9BD5";
    public static final String AMBER = "#FF9800";
    public static final String BLUE = "#2196F3";
    public static final String MUTED = "#6C757D";

    /** Mehrfarbige Serien. */
    public static final String[] PALETTE = {
            ORANGE, BLUE_SOFT, GREEN_CHART, PINK, MUTED, PRIMARY
    };

    /** Kapazitaets-Farben. */
    public static final String[] CAPACITY = { GREEN, AMBER, BLUE };

    private ApexChartColors() {}
}
