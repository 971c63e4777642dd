/*
 * Holds chart settings in public fields that Gson writes into JSON under the same names. Static
 * factories build donut, category and scatter specs, copying caller lists, and the chainable
 * with-methods and compactDashboard adjust a spec before toJson is called. By Gson's default, null
 * fields are left out of the JSON, so boxed fields such as legend appear only when set, while
 * primitive booleans always appear. Each category or scatter series becomes a map with name and
 * data keys, and category series also get a type key when one is set.
 */
package gui.chart;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Strukturierte ApexCharts-Optionen, per {@link #toJson()} als JSON serialisierbar.
 */
public final class ApexChartSpec {

    /**
     * A default Gson, which leaves out null fields and writes compact output.
     */
    private static final Gson GSON = new GsonBuilder().create();

    public String chartType = "bar";
    public List<Object> series = new ArrayList<>();
    public List<String> categories;
    public List<String> labels;
    public List<String> colors;
    public boolean stacked;
    public boolean horizontal;
    public boolean toolbar;
    public boolean dataLabels;
    /** Kein Einblend-/Aktualisierungs-Animationseffekt. */
    public boolean disableAnimation;
    /**
     * Boxed to allow three states: null (left out of the JSON), true and false; compactDashboard
     * treats null the same as true.
     */
    public Boolean legend;
    public String legendPosition;
    public String donutSize;
    public Integer maxDataLabels;
    /** Mixed-Chart: Linien-/Spalten-Serien mit {@link #strokeWidths}. */
    public boolean mixed;
    public List<Integer> strokeWidths;
    public String noDataText;
    /** Basis-Optionen. */
    public Map<String, Object> options;
    public Integer heightPx;
    public Integer widthPx;

    public String toJson() {
        return GSON.toJson(this);
    }

    public static ApexChartSpec donut(List<String> labels, List<? extends Number> values, List<String> colors) {
        ApexChartSpec s = new ApexChartSpec();
        s.chartType = "donut";
        // Copied, so later changes to the caller's list do not reach this spec.
        s.labels = labels != null ? new ArrayList<>(labels) : new ArrayList<>();
        s.series = new ArrayList<>();
        if (values != null) {
            for (Number v : values) {
                // Null values become 0.0, so series and labels stay the same length: [10, null]
                // gives [10.0, 0.0].
                s.series.add(v != null ? v.doubleValue() : 0.0);
            }
        }
        if (colors != null) {
            s.colors = new ArrayList<>(colors);
        }
        s.legend = true;
        s.legendPosition = "bottom";
        return s;
    }

    public static ApexChartSpec categoryBar(String chartType, List<String> categories,
                                            List<Series> seriesList, boolean stacked, boolean horizontal) {
        ApexChartSpec s = new ApexChartSpec();
        // A null chart type falls back to "bar".
        s.chartType = chartType != null ? chartType : "bar";
        s.categories = categories != null ? new ArrayList<>(categories) : new ArrayList<>();
        s.series = new ArrayList<>();
        if (seriesList != null) {
            for (Series ser : seriesList) {
                Map<String, Object> m = new LinkedHashMap<>();
                // A null series name is written as an empty string.
                m.put("name", Objects.toString(ser.name, ""));
                // Series built with Series.xy have null data, which gives an empty data list here.
                m.put("data", ser.data != null ? ser.data : List.of());
                // The type key is only written when a type was given.
                if (ser.type != null) {
                    m.put("type", ser.type);
                }
                s.series.add(m);
            }
        }
        s.stacked = stacked;
        s.horizontal = horizontal;
        return s;
    }

    /** Scatter: Serien mit {@code data: [[x,y], ...]}. */
    public static ApexChartSpec scatter(List<Series> seriesList) {
        ApexChartSpec s = new ApexChartSpec();
        s.chartType = "scatter";
        s.series = new ArrayList<>();
        if (seriesList != null) {
            for (Series ser : seriesList) {
                Map<String, Object> m = new LinkedHashMap<>();
                m.put("name", Objects.toString(ser.name, ""));
                // Series built with the public constructors have null xyPoints and so give empty
                // data here.
                m.put("data", ser.xyPoints != null ? ser.xyPoints : List.of());
                s.series.add(m);
            }
        }
        return s;
    }

    public ApexChartSpec withColors(String... hex) {
        // Replaces any earlier colours and drops null or blank entries: ("#a", "", null) leaves a
        // single colour.
        this.colors = new ArrayList<>();
        if (hex != null) {
            for (String h : hex) {
                if (h != null && !h.isBlank()) {
                    this.colors.add(h);
                }
            }
        }
        return this;
    }

    public ApexChartSpec withMaxDataLabels(int n) {
        this.maxDataLabels = n;
        return this;
    }

    public ApexChartSpec withLegend(boolean show) {
        this.legend = show;
        return this;
    }

    public ApexChartSpec withToolbar(boolean show) {
        this.toolbar = show;
        return this;
    }

    public ApexChartSpec withDisableAnimation(boolean disable) {
        this.disableAnimation = disable;
        return this;
    }

    /** Kompakte Live-Dashboard-Optik: keine Animation, Legende oben (Linien) bzw. unten (Donut). */
    public ApexChartSpec compactDashboard() {
        this.disableAnimation = true;
        // Donut and pie always get a bottom legend and a hole size, which overrides an earlier
        // withLegend(false).
        if ("donut".equals(chartType) || "pie".equals(chartType)) {
            this.legend = true;
            this.legendPosition = "bottom";
            this.donutSize = "68%";
        } else if (legend == null || Boolean.TRUE.equals(legend)) {
            this.legend = true;
            this.legendPosition = "top";
        }
        return this;
    }

    public static final class Series {
        public final String name;
        public final List<Number> data;
        public final String type;
        public final List<List<Number>> xyPoints;

        public Series(String name, List<? extends Number> data) {
            this(name, data, null);
        }

        public Series(String name, List<? extends Number> data, String type) {
            this.name = name;
            // The data is copied, and null becomes an empty list, so category series never have
            // null data.
            this.data = data != null ? new ArrayList<>(data) : new ArrayList<>();
            this.type = type;
            this.xyPoints = null;
        }

        public static Series xy(String name, List<List<Number>> points) {
            // Leaves data null rather than empty; categoryBar substitutes an empty list when it
            // meets this.
            return new Series(name, null, null, points);
        }

        private Series(String name, List<? extends Number> data, String type, List<List<Number>> xyPoints) {
            this.name = name;
            // Unlike the public constructors, this keeps null data as null.
            this.data = data != null ? new ArrayList<>(data) : null;
            this.type = type;
            // The point list is stored as given, not copied.
            this.xyPoints = xyPoints;
        }
    }
}
