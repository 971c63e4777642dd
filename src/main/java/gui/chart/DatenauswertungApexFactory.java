/*
 * Builds ApexChartSpec objects for the charts, either from a loosely typed chart-data map or from
 * explicit lists, and applies fixed hex colour palettes. fromChartData picks a builder from the
 * "type" key and from which data keys are present, and the other public methods build specific
 * chart kinds directly. Map values are cast to lists without checks and passed on to
 * ApexChartSpec. The empty-chart builders set the "Keine Daten" no-data text.
 */
package gui.chart;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

/**
 * Zentrale Factory: Chartdaten → {@link ApexChartSpec}.
 */
public final class DatenauswertungApexFactory {

  public static final String COLOR_PRIMARY = "#185FA5";
  public static final String COLOR_LIGHT = "#B5D4F4";
  public static final String COLOR_MID = "#378ADD";
  public static final String COLOR_ORANGE = "#EF9F27";
  public static final String COLOR_GREEN = "#639922";
  public static final String COLOR_PINK = "#D4537E";
  public static final String COLOR_BLUE_SOFT = "#85B7EB";
  public static final String COLOR_MUTED = "#6C757D";
  public static final String COLOR_LANGMITTEL = "#212529";

  public static final String[] DONUT_PALETTE = {
      COLOR_ORANGE, COLOR_BLUE_SOFT, COLOR_GREEN, COLOR_PINK, COLOR_MUTED, COLOR_PRIMARY
  };
  public static final String[] HIST_PALETTE = {
      COLOR_BLUE_SOFT, COLOR_MID, COLOR_PRIMARY, COLOR_ORANGE, COLOR_PINK
  };

  private DatenauswertungApexFactory() { }

  /**
   * A null colour falls back to COLOR_PRIMARY, and alpha is dropped, so new Color(255, 0, 16, 128)
   * gives "#FF0010".
   */
  public static String toHex(Color c) {
    if (c == null) return COLOR_PRIMARY;
    return String.format("#%02X%02X%02X", c.getRed(), c.getGreen(), c.getBlue());
  }

  /** Erzeugt eine Chart-Spezifikation aus einer Chartdaten-Map. */
  public static ApexChartSpec fromChartData(Map<String, Object> chartData) {
    // A null map yields an empty bar chart, and a missing "type" is treated as "bar".
    if (chartData == null) return emptyBar();
    String type = Objects.toString(chartData.get("type"), "bar");

    if ("ring".equals(type)) {
      return ringFromData(chartData, null);
    }
    if ("stackedBar".equals(type)) {
      return stackedFromSeriesAB(chartData);
    }
    if ("barHorizontal".equals(type)) {
      return horizontalBar(chartData);
    }
    // This check comes after the ring, stacked and horizontal checks, so a "line" or unknown type
    // that has both value lists still becomes a grouped comparison bar chart.
    if (chartData.containsKey("valuesAktuell") && chartData.containsKey("valuesVorjahr")) {
      return comparisonBars(chartData);
    }
    if ("line".equals(type)) {
      return simpleCategory(chartData, "line", false);
    }
    // Any type not matched above falls through to a plain bar chart.
    return simpleCategory(chartData, "bar", false);
  }

  /** Donut direkt aus Labels/Werten. */
  public static ApexChartSpec ringFromLabelsValues(List<String> labels,
      List<? extends Number> values, Integer maxDataLabels) {
    // The colours passed here are replaced below by a list with exactly one entry per label.
    ApexChartSpec s = ApexChartSpec.donut(labels, values, Arrays.asList(DONUT_PALETTE));
    // Farben zyklisch
    List<String> colors = new ArrayList<>();
    int n = labels != null ? labels.size() : 0;
    for (int i = 0; i < n; i++) {
      // The palette cycles by label index, so with 6 palette entries the 7th and 8th labels reuse
      // indexes 0 and 1.
      colors.add(DONUT_PALETTE[i % DONUT_PALETTE.length]);
    }
    s.colors = colors;
    // A null limit leaves whatever default the spec already has.
    if (maxDataLabels != null) {
      s.maxDataLabels = maxDataLabels;
    }
    return s;
  }

  public static ApexChartSpec ringFromData(Map<String, Object> chartData, Integer maxDataLabels) {
    List<String> labels = (List<String>) chartData.get("ringLabels");
    List<Double> values = (List<Double>) chartData.get("ringValues");
    // If either list is missing, an empty donut is returned rather than a partial chart.
    // fromChartData always passes a null label limit.
    if (labels != null && values != null) {
      return ringFromLabelsValues(labels, values, maxDataLabels);
    }
    return emptyDonut();
  }

  private static ApexChartSpec stackedFromSeriesAB(Map<String, Object> chartData) {
    List<String> labels = (List<String>) chartData.get("labels");
    List<Double> sa = (List<Double>) chartData.get("seriesA");
    List<Double> sb = (List<Double>) chartData.get("seriesB");
    String la = Objects.toString(chartData.get("seriesALabel"), "A");
    String lb = Objects.toString(chartData.get("seriesBLabel"), "B");
    List<ApexChartSpec.Series> series = List.of(
        new ApexChartSpec.Series(la, sa),
        new ApexChartSpec.Series(lb, sb));
    // The fourth argument is true only here, on the path that the "stackedBar" type selects.
    return ApexChartSpec.categoryBar("bar", labels, series, true, false)
        .withColors(COLOR_PRIMARY, COLOR_LIGHT);
  }

  private static ApexChartSpec horizontalBar(Map<String, Object> chartData) {
    List<String> labels = (List<String>) chartData.get("labels");
    List<Double> values = (List<Double>) chartData.get("values");
    List<ApexChartSpec.Series> series = List.of(
        new ApexChartSpec.Series("Liter", values));
    // The fifth argument is true, matching the position of the horizontal parameter in
    // simpleCategory.
    return ApexChartSpec.categoryBar("bar", labels, series, false, true)
        .withColors(COLOR_PRIMARY)
        .withLegend(false)
        .withToolbar(false);
  }

  private static ApexChartSpec comparisonBars(Map<String, Object> chartData) {
    List<String> labels = (List<String>) chartData.get("labels");
    List<Double> a = (List<Double>) chartData.get("valuesAktuell");
    List<Double> v = (List<Double>) chartData.get("valuesVorjahr");
    // Only a real Boolean.TRUE counts, so a missing key or the string "true" keeps both series.
    boolean nurEine = Boolean.TRUE.equals(chartData.get("nurEineSerie"));
    String labA = Objects.toString(chartData.get("serieAktuellLabel"), "Aktuell");
    String labV = Objects.toString(chartData.get("serieVorjahrLabel"), "Vorjahr");
    List<ApexChartSpec.Series> series = new ArrayList<>();
    series.add(new ApexChartSpec.Series(labA, a));
    // With a single series, valuesVorjahr is ignored and the legend is hidden below.
    if (!nurEine) {
      series.add(new ApexChartSpec.Series(labV, v));
    }
    return ApexChartSpec.categoryBar("bar", labels, series, false, false)
        .withColors(COLOR_PRIMARY, COLOR_LIGHT)
        .withLegend(!nurEine);
  }

  private static ApexChartSpec simpleCategory(Map<String, Object> chartData, String chartType,
      boolean horizontal) {
    List<String> labels = (List<String>) chartData.get("labels");
    List<Double> values = (List<Double>) chartData.get("values");
    String seriesKey = Objects.toString(chartData.get("seriesKey"), "Liter");
    List<Number> data = new ArrayList<>();
    if (values != null) {
      for (Double d : values) {
        // Null and NaN entries become 0, so [1.5, NaN, null] becomes [1.5, 0, 0]. A missing values
        // list gives an empty series.
        if (d == null || Double.isNaN(d)) {
          data.add(0);
        } else {
          data.add(d);
        }
      }
    }
    List<ApexChartSpec.Series> series = List.of(new ApexChartSpec.Series(seriesKey, data));
    return ApexChartSpec.categoryBar(chartType, labels, series, false, horizontal)
        .withColors(COLOR_PRIMARY)
        .withLegend(false);
  }

  public static ApexChartSpec emptyBar() {
    ApexChartSpec s = ApexChartSpec.categoryBar("bar", List.of(), List.of(), false, false);
    s.noDataText = "Keine Daten";
    return s;
  }

  public static ApexChartSpec emptyDonut() {
    ApexChartSpec s = ApexChartSpec.donut(List.of(), List.of(), Arrays.asList(DONUT_PALETTE));
    s.noDataText = "Keine Daten";
    return s;
  }

  /** Jahresliter Monat × Jahr + optionale Durchschnittslinie. */
  public static ApexChartSpec jahresliterMixed(List<String> months, String y0, String y1, String y2,
      List<? extends Number> v0, List<? extends Number> v1, List<? extends Number> v2,
      List<? extends Number> langMittelOrNull) {
    // The series, colors and strokes lists are parallel by index, so each new series needs a
    // matching colour and stroke width.
    List<ApexChartSpec.Series> series = new ArrayList<>();
    series.add(new ApexChartSpec.Series(y0, v0, "column"));
    series.add(new ApexChartSpec.Series(y1, v1, "column"));
    series.add(new ApexChartSpec.Series(y2, v2, "column"));
    List<String> colors = new ArrayList<>(List.of(COLOR_PRIMARY, COLOR_MID, COLOR_LIGHT));
    List<Integer> strokes = new ArrayList<>(List.of(0, 0, 0));
    // A null or empty average list adds no fourth series, which leaves all three lists at size 3.
    if (langMittelOrNull != null && !langMittelOrNull.isEmpty()) {
      series.add(new ApexChartSpec.Series("Langjähriger Durchschnitt", langMittelOrNull, "line"));
      colors.add(COLOR_LANGMITTEL);
      strokes.add(2);
    }
    // The base type is "line" with mixed set, and each series carries its own "column" or "line"
    // type. The columns get stroke width 0 and the average line gets 2.
    ApexChartSpec s = ApexChartSpec.categoryBar("line", months, series, false, false);
    s.mixed = true;
    s.strokeWidths = strokes;
    s.colors = colors;
    s.legend = false;
    s.toolbar = true;
    return s;
  }

  public static ApexChartSpec durchlaufScatter(List<Double> tage, List<Double> liter) {
    List<List<Number>> norm = new ArrayList<>();
    List<List<Number>> erh = new ArrayList<>();
    List<List<Number>> aus = new ArrayList<>();
    // Null lists or lists of different sizes produce three empty series. Elements must not be
    // null, because they are unboxed to double.
    if (tage != null && liter != null && tage.size() == liter.size()) {
      for (int i = 0; i < tage.size(); i++) {
        double d = tage.get(i);
        double L = liter.get(i);
        List<Number> pt = List.of(d, L);
        // Points are grouped by days: 2.9 is Normal, 3.0 and 5.0 are Erhöht, and 5.1 is Ausreißer.
        if (d < 3) {
          norm.add(pt);
        } else if (d <= 5) {
          erh.add(pt);
        } else {
          aus.add(pt);
        }
      }
    }
    List<ApexChartSpec.Series> series = List.of(
        ApexChartSpec.Series.xy("Normal (< 3 T)", norm),
        ApexChartSpec.Series.xy("Erhöht (3 - 5 T)", erh),
        ApexChartSpec.Series.xy("Ausreißer (> 5 T)", aus));
    // The three colours apply in the same order as the three series above.
    return ApexChartSpec.scatter(series)
        .withColors(COLOR_BLUE_SOFT, COLOR_ORANGE, COLOR_PINK)
        .withToolbar(true);
  }

  public static ApexChartSpec durchlaufHistogram(int[] hist) {
    String[] cats = {"0-1 T", "1-2 T", "2-3 T", "3-5 T", "> 5 T"};
    List<Number> data = new ArrayList<>();
    // There are always exactly five bars: a null or short array is padded with 0 and extra entries
    // are ignored, so {4, 2} gives [4, 2, 0, 0, 0].
    for (int i = 0; i < 5; i++) {
      data.add(hist != null && i < hist.length ? hist[i] : 0);
    }
    ApexChartSpec s = ApexChartSpec.categoryBar("bar", List.of(cats),
        List.of(new ApexChartSpec.Series("Anzahl", data)), false, false)
        .withLegend(false);
    s.colors = List.of(HIST_PALETTE[0], HIST_PALETTE[1], HIST_PALETTE[2],
        HIST_PALETTE[3], HIST_PALETTE[4]);
    // The ApexCharts "distributed" bar option colours each bar from the colour list instead of the
    // whole series in one colour. The list is repeated here inside the raw options map.
    s.options = Map.of(
        "plotOptions", Map.of("bar", Map.of("distributed", true)),
        "colors", s.colors);
    return s;
  }

  public static String formatKgLabel(String name, double kg) {
    // Locale.GERMANY gives a decimal comma with one digit, so ("Probe", 12.34) gives "Probe (12,3
    // kg)".
    return String.format(Locale.GERMANY, "%s (%.1f kg)", name, kg);
  }
}
