/*
 * Renders charts the way the data-analysis screen does and checks the PNG output by counting
 * pixels of a telltale colour. The first test builds an ApexChartView on the Swing thread, waits
 * on a latch released by the render callback, and exports a PNG. The second test requests six
 * renders from the shared engine, alternating bar and ring, and checks that each image shows its
 * own chart. Both tests skip when no DISPLAY is set.
 */
package gui.chart;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;

/** Diagramm wie in der Datenauswertung: Chartdaten → Spec → ApexChartView → PNG-Export. */
class ApexChartViewTest {

    @Test
    void balkendiagrammWirdAlsPngExportiert() throws Exception {
        Assumptions.assumeTrue(System.getenv("DISPLAY") != null, "kein DISPLAY");
        ApexChartSpec spec = DatenauswertungApexFactory.fromChartData(Map.of(
                "type", "bar", "labels", List.of("Jan", "Feb", "Mär", "Apr"),
                "values", List.of(1200.0, 800.0, 1500.0, 400.0)));
        // A one-element array lets the lambda running on the EDT hand the view back.
        ApexChartView[] view = new ApexChartView[1];
        CountDownLatch fertig = new CountDownLatch(1);
        SwingUtilities.invokeAndWait(() -> {
            view[0] = new ApexChartView(new Dimension(800, 450));
            view[0].render(spec, fertig::countDown);
        });
        // Allows up to 90 seconds for the chart to load and draw, since invokeAndWait returns
        // before rendering has finished.
        assertTrue(fertig.await(90, TimeUnit.SECONDS), "Rendern nicht beendet");
        assertTrue(view[0].isShellLoaded(), "Shell/ApexCharts nicht geladen");
        assertFalse(view[0].isShellFailed());

        byte[] png = view[0].exportPng();
        BufferedImage img = ImageIO.read(new ByteArrayInputStream(png));
        assertNotNull(img, "kein PNG (" + png.length + " Bytes)");
        // Balken in der Primärfarbe #185FA5 (Apex deckt sie zu 85 % auf Weiss) müssen sichtbar sein.
        int balken = 0;
        for (int y = 0; y < img.getHeight(); y++) {
            for (int x = 0; x < img.getWidth(); x++) {
                int p = img.getRGB(x, y);
                // Counts pixels whose blue channel exceeds red by more than 90. White
                // (255,255,255) gives 0 and is not counted.
                if ((p & 0xFF) - ((p >> 16) & 0xFF) > 90) {
                    balken++;
                }
            }
        }
        // Needs more than 1/50 of all pixels; for an 800×450 image that means over 7,200 of
        // 360,000.
        assertTrue(balken > img.getWidth() * img.getHeight() / 50, "zu wenig Balkenpixel: " + balken);
    }

    /** Gleich grosse Diagramme nacheinander (wie im Dashboard): jeder Schnappschuss zeigt sein eigenes Diagramm. */
    @Test
    void folgendeDiagrammeZeigenNichtDasVorige() throws Exception {
        Assumptions.assumeTrue(System.getenv("DISPLAY") != null, "kein DISPLAY");
        // Both specs are converted to JSON once and reused, so every render of the same kind gets
        // identical input.
        String balken = DatenauswertungApexFactory.fromChartData(Map.of("type", "bar", "labels", List.of("A", "B"),
                "values", List.of(10.0, 20.0))).toJson();
        String ring = DatenauswertungApexFactory.ringFromLabelsValues(List.of("X", "Y"), List.of(70.0, 30.0), null).toJson();
        List<CompletableFuture<byte[]>> bilder = new ArrayList<>();
        // Even indexes render bars and odd ones the ring, all at 420×190 with scale 2.0. All six
        // are requested before any result is awaited, so they run back to back on the shared
        // engine.
        for (int i = 0; i < 6; i++) {
            bilder.add(SharedApexChartEngine.getInstance().renderToPng(i % 2 == 0 ? balken : ring, 420, 190, 2.0));
        }
        for (int i = 0; i < 6; i++) {
            BufferedImage img = ImageIO.read(new ByteArrayInputStream(bilder.get(i).get(90, TimeUnit.SECONDS)));
            int orange = 0;
            for (int y = 0; y < img.getHeight(); y++) {
                for (int x = 0; x < img.getWidth(); x++) {
                    int p = img.getRGB(x, y);
                    int r = (p >> 16) & 0xFF, g = (p >> 8) & 0xFF, b = p & 0xFF;
                    // Orange band: red over 200, green from 131 to 189, blue under 90. The blue
                    // bars fail the red test.
                    if (r > 200 && g > 130 && g < 190 && b < 90) {
                        orange++;
                    }
                }
            }
            // Der Ring beginnt mit Orange (#EF9F27), die Balken sind blau.
            assertEquals(i % 2 == 1, orange > img.getWidth() * img.getHeight() / 100, "Diagramm " + i + ": " + orange);
        }
    }
}
