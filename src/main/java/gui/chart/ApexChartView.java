/*
 * Shows a chart as a PNG produced by SharedApexChartEngine from a JSON spec, scaled to fit, or a
 * centered message panel when no image is available. render and renderJson store the spec, drop
 * the cached PNG and call requestRender. requestRender bumps a generation counter, computes the
 * target size and pixel ratio, and asks the engine for the PNG asynchronously; the result is
 * applied on the event thread only if its generation is still current. Resize and show events go
 * through a 220 ms debounce that either refits the cached PNG or renders again when the size
 * changed noticeably. exportPng reuses the cached PNG or renders anew and blocks until the result
 * or a timeout.
 */
package gui.chart;

import core.Config;

import gui.DesignTokens;
import gui.UIConstants;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.GridBagLayout;
import java.awt.RenderingHints;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import util.LogManager;

/**
 * Diagramm-JComponent: {@link SharedApexChartEngine} rendert PNG, das Bild wird nur einpassend skaliert.
 * Kein JavaFX/WebKit in der Anzeige.
 */
public final class ApexChartView extends JPanel {

    private static final String DEFAULT_UNAVAILABLE = "Diagramm konnte nicht geladen werden";
    private static final String DEFAULT_NO_DATA = "Keine Daten";

    /**
     * Below this size the debounced rerender is skipped, and resolveWidth/resolveHeight fall back
     * to basePreferred.
     */
    private static final int MIN_RENDER_PX = 80;
    /** HiDPI: PNG schärfer rendern als der Viewport. */
    private static final double MIN_CHART_PIXEL_RATIO = 2.0;
    /**
     * Together with the minimum, this clamps the ratio to 2.0..3.0, so even a 1x screen gets a PNG
     * rendered at twice the layout size.
     */
    private static final double MAX_CHART_PIXEL_RATIO = 3.0;

    /**
     * Defensive copy; getPreferredSize always returns a fresh copy of it, so the preferred size
     * seen by layouts never changes after construction.
     */
    private final Dimension basePreferred;
    /**
     * Height reported by getMaximumSize; setMaximumSize only changes it for finite positive
     * heights.
     */
    private int maxHeightCap;

    private final JPanel messagePanel;
    private final JLabel messageTitle = new JLabel(DEFAULT_UNAVAILABLE, SwingConstants.CENTER);
    private final JLabel messageSub = new JLabel(" ", SwingConstants.CENTER);

    private final ChartSurface chartSurface = new ChartSurface();

    /**
     * Null means nothing to render, so requestRender and the resize timer return early.
     */
    private final AtomicReference<String> lastSpecJson = new AtomicReference<>();
    /**
     * PNG of the last successful render, or null after renderJson or clear, so that resize and
     * export never reuse a chart from an older spec.
     */
    private final AtomicReference<byte[]> lastPng = new AtomicReference<>();
    /**
     * Incremented by each requestRender and clear; async callbacks compare it with their captured
     * value to drop superseded results.
     */
    private final AtomicInteger renderGeneration = new AtomicInteger();

    /**
     * Replaced on every resize or show event; stopping the previous timer means only the last
     * event of a burst triggers work.
     */
    private Timer resizeDebounce;

    /** Letzte Render-Pixelgroesse. */
    private int lastRenderedW;
    /**
     * Set at request time, even if that render later fails, and compared in the resize timer
     * against thresholds of 32 and 24 px.
     */
    private int lastRenderedH;

    public ApexChartView() {
        this(new Dimension(400, 280));
    }

    public ApexChartView(Dimension preferred) {
        setLayout(new BorderLayout());
        setOpaque(true);
        setBackground(DesignTokens.BG_SURFACE);
        // A null argument falls back to the same 400x280 as the no-arg constructor; the copy keeps
        // later changes to the caller's Dimension out of this view.
        basePreferred = preferred != null ? new Dimension(preferred) : new Dimension(400, 280);
        // The maximum height starts at the preferred height, so vertical box layouts do not
        // stretch the chart.
        maxHeightCap = basePreferred.height;
        setPreferredSize(new Dimension(basePreferred));
        setMinimumSize(new Dimension(160, 120));
        setMaximumSize(new Dimension(Integer.MAX_VALUE, maxHeightCap));

        chartSurface.setOpaque(true);
        chartSurface.setBackground(DesignTokens.BG_SURFACE);

        messagePanel = createMessagePanel();

        // The loading message stays until the first render result or message arrives.
        showMessageOnly("Diagramm wird geladen…", null);

        // Both events only schedule the debounce; before the first renderJson the timer finds no
        // spec and does nothing.
        addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent e) {
                scheduleRerenderAfterLayout();
            }

            @Override
            public void componentShown(ComponentEvent e) {
                scheduleRerenderAfterLayout();
            }
        });
    }

    @Override
    public Dimension getPreferredSize() {
        return new Dimension(basePreferred);
    }

    @Override
    public void setMaximumSize(Dimension maximumSize) {
        super.setMaximumSize(maximumSize);
        // Non-positive heights and Integer.MAX_VALUE are ignored, so the cap stays finite; the
        // width is always reported as unbounded.
        if (maximumSize != null && maximumSize.height > 0 && maximumSize.height != Integer.MAX_VALUE) {
            maxHeightCap = maximumSize.height;
        }
    }

    @Override
    public Dimension getMaximumSize() {
        return new Dimension(Integer.MAX_VALUE, maxHeightCap);
    }

    private JPanel createMessagePanel() {
        JPanel empty = new JPanel(new GridBagLayout());
        empty.setOpaque(true);
        empty.setBackground(Color.WHITE);
        empty.setBorder(BorderFactory.createEmptyBorder(20, 16, 20, 16));

        JPanel content = new JPanel();
        content.setOpaque(false);
        content.setLayout(new BoxLayout(content, BoxLayout.Y_AXIS));

        // If Config.getAppTextFont throws, a plain sans-serif font is used, 13 pt for the title
        // and 12 pt for the subtitle.
        try {
            messageTitle.setFont(Config.getAppTextFont());
        } catch (Exception ignored) {
            messageTitle.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 13));
        }
        messageTitle.setForeground(DesignTokens.TEXT_PRIMARY);
        messageTitle.setAlignmentX(Component.CENTER_ALIGNMENT);

        try {
            messageSub.setFont(Config.getAppTextFont());
        } catch (Exception ignored) {
            messageSub.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 12));
        }
        messageSub.setForeground(DesignTokens.TEXT_DISABLED);
        messageSub.setAlignmentX(Component.CENTER_ALIGNMENT);

        content.add(messageTitle);
        content.add(Box.createVerticalStrut(6));
        content.add(messageSub);
        empty.add(content);
        return empty;
    }

    private void showMessageOnly(String title, String subtitle) {
        // A null title becomes DEFAULT_UNAVAILABLE; the text is wrapped as HTML so long messages
        // wrap inside the label.
        messageTitle.setText(formatMessageHtml(title != null ? title : DEFAULT_UNAVAILABLE));
        // A null or blank subtitle hides the second label instead of leaving an empty line.
        if (subtitle != null && !subtitle.isBlank()) {
            messageSub.setText(formatMessageHtml(subtitle));
            messageSub.setVisible(true);
        } else {
            messageSub.setText(" ");
            messageSub.setVisible(false);
        }
        // The view always holds exactly one child, either this message panel or the chart surface.
        removeAll();
        add(messagePanel, BorderLayout.CENTER);
        // Drops the decoded image so it is not kept alive while only the message is shown.
        chartSurface.setChartImage(null);
        revalidate();
        repaint();
    }

    /**
     * Touches Swing components, so callers reach it via invokeLater or the Swing timer.
     */
    private void showPngFitted(byte[] png) {
        try {
            BufferedImage src = ImageIO.read(new ByteArrayInputStream(png));
            // ImageIO.read returns null when no reader recognises the bytes; that case shows the
            // generic message instead of an empty surface.
            if (src == null) {
                showMessageOnly(DEFAULT_UNAVAILABLE, null);
                return;
            }
            // Uses the current size when it is above 40 px, else basePreferred, and never less
            // than 80; e.g. width 0 before layout with a base of 400 gives 400.
            int tw = Math.max(MIN_RENDER_PX, getWidth() > 40 ? getWidth() : basePreferred.width);
            int th = Math.max(MIN_RENDER_PX, getHeight() > 40 ? getHeight() : basePreferred.height);
            chartSurface.setChartImage(src);
            chartSurface.setPreferredSize(new Dimension(tw, th));
            removeAll();
            add(chartSurface, BorderLayout.CENTER);
            revalidate();
            repaint();
        } catch (Exception e) {
            LogManager.getInstance().logWarning("ApexChartView Anzeige: " + e.getMessage());
            showMessageOnly(DEFAULT_UNAVAILABLE, e.getMessage());
        }
    }

    /**
     * Zeichnet das PNG einpassend und zentriert in Geräte-Pixeln.
     */
    private static final class ChartSurface extends JComponent {
        /**
         * Image drawn by paintComponent; null means only the background is filled.
         */
        private BufferedImage chartImage;

        void setChartImage(BufferedImage image) {
            this.chartImage = image;
            repaint();
        }

        @Override
        protected void paintComponent(Graphics g) {
            // Works on a copy so the transform change below does not leak into other painting; the
            // copy is disposed in finally.
            Graphics2D g2 = (Graphics2D) g.create();
            try {
                g2.setColor(getBackground() != null ? getBackground() : Color.WHITE);
                g2.fillRect(0, 0, getWidth(), getHeight());

                BufferedImage img = chartImage;
                if (img == null || getWidth() <= 0 || getHeight() <= 0) {
                    return;
                }

                g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                        RenderingHints.VALUE_INTERPOLATION_BILINEAR);
                g2.setRenderingHint(RenderingHints.KEY_RENDERING,
                        RenderingHints.VALUE_RENDER_QUALITY);
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                        RenderingHints.VALUE_ANTIALIAS_ON);

                // On HiDPI the incoming transform carries the screen scale; reading it and then
                // resetting to a pure translation draws in device pixels, avoiding a second
                // upscale of the already high-resolution PNG.
                AffineTransform transform = g2.getTransform();
                double sx = Math.abs(transform.getScaleX());
                double sy = Math.abs(transform.getScaleY());
                // Near-zero scales are treated as 1.0 so the destination size never collapses to
                // zero.
                if (sx < 0.01) {
                    sx = 1.0;
                }
                if (sy < 0.01) {
                    sy = 1.0;
                }

                double tx = transform.getTranslateX();
                double ty = transform.getTranslateY();
                g2.setTransform(AffineTransform.getTranslateInstance(tx, ty));

                // Destination size in device pixels; e.g. a 400x280 component at scale 2 gives
                // 800x560.
                int destW = Math.max(1, (int) Math.round(getWidth() * sx));
                int destH = Math.max(1, (int) Math.round(getHeight() * sy));

                // The smaller ratio keeps the aspect ratio: a 1600x1120 image in 800x600 gives fit
                // 0.5, drawn at 800x560 with y offset 20.
                double fit = Math.min((double) destW / img.getWidth(),
                        (double) destH / img.getHeight());
                int dw = Math.max(1, (int) Math.round(img.getWidth() * fit));
                int dh = Math.max(1, (int) Math.round(img.getHeight() * fit));
                int x = (destW - dw) / 2;
                int y = (destH - dh) / 2;
                g2.drawImage(img, x, y, dw, dh, null);
            } finally {
                g2.dispose();
            }
        }
    }

    /** Meldung anzeigen (kein Bild). */
    public void showUnavailable() {
        // Adds a default subtitle asking to try again later.
        showUnavailable(DEFAULT_UNAVAILABLE, "Bitte später erneut versuchen.");
    }

    public void showUnavailable(String title) {
        showUnavailable(title, null);
    }

    /**
     * Posted to the event thread so any thread may call it; the spec and generation are untouched,
     * so a render still in flight can later replace the message.
     */
    public void showUnavailable(String title, String subtitle) {
        SwingUtilities.invokeLater(() ->
                showMessageOnly(title != null ? title : DEFAULT_UNAVAILABLE, subtitle));
    }

    public void showNoData() {
        showNoData(DEFAULT_NO_DATA);
    }

    public void showNoData(String title) {
        // Goes through showUnavailable, so it is also applied asynchronously.
        showUnavailable(title != null ? title : DEFAULT_NO_DATA, null);
    }

    private static String formatMessageHtml(String text) {
        // The text is passed through UIConstants.escapeHtml before embedding; the 240px body width
        // makes the JLabel wrap.
        return "<html><body style='text-align:center;width:240px'>"
                + UIConstants.escapeHtml(text) + "</body></html>";
    }

    private void scheduleRerenderAfterLayout() {
        if (resizeDebounce != null) {
            resizeDebounce.stop();
        }
        // Single-shot Swing timer, so the body runs on the event thread 220 ms after the last
        // resize.
        resizeDebounce = new Timer(220, ev -> {
            if (lastSpecJson.get() == null) {
                return;
            }
            if (getWidth() < MIN_RENDER_PX || getHeight() < MIN_RENDER_PX) {
                return;
            }
            // PNG nicht bei kleinen Größenänderungen neu bauen.
            int w = resolveWidth();
            int h = resolveHeight();
            // Compares resolved sizes, not raw ones: after a render at 600x300, a new size of
            // 620x310 only refits the cached PNG, while 640x300 renders again.
            if (lastPng.get() != null
                    && Math.abs(w - lastRenderedW) < 32
                    && Math.abs(h - lastRenderedH) < 24) {
                showPngFitted(lastPng.get());
                return;
            }
            // No loading message here, so the old chart stays visible until the new PNG arrives.
            requestRender(false, null);
        });
        resizeDebounce.setRepeats(false);
        resizeDebounce.start();
    }

    // --- API ---

    public void render(ApexChartSpec spec) {
        // A null spec throws immediately instead of failing later in the engine.
        Objects.requireNonNull(spec, "spec");
        renderJson(spec.toJson(), null);
    }

    public void render(ApexChartSpec spec, Runnable onDone) {
        Objects.requireNonNull(spec, "spec");
        renderJson(spec.toJson(), onDone);
    }

    public void renderJson(String json) {
        renderJson(json, null);
    }

    public void renderJson(String json, Runnable onDone) {
        Objects.requireNonNull(json, "json");
        // The spec is stored and the PNG cleared before requesting, so the size resolvers see the
        // new spec and export cannot return the old image.
        lastSpecJson.set(json);
        lastPng.set(null);
        requestRender(true, onDone);
    }

    private void requestRender(boolean showLoading, Runnable onDone) {
        String json = lastSpecJson.get();
        if (json == null) {
            return;
        }
        if (showLoading) {
            SwingUtilities.invokeLater(() ->
                    showMessageOnly("Diagramm wird geladen…", null));
        }
        // Captured before the async call; every later callback checks it against the counter.
        int gen = renderGeneration.incrementAndGet();
        int w = resolveWidth();
        int h = resolveHeight();
        double pixelRatio = resolveChartPixelRatio();
        lastRenderedW = w;
        lastRenderedH = h;

        // Only the engine call is asynchronous; its completion is posted back to the event thread
        // before any Swing update.
        SharedApexChartEngine.getInstance().renderToPng(json, w, h, pixelRatio)
                .whenComplete((png, err) -> SwingUtilities.invokeLater(() -> {
                    try {
                        if (gen != renderGeneration.get()) {
                            return;
                        }
                        if (err != null) {
                            LogManager.getInstance().logWarning(
                                    "ApexChartView: " + err.getMessage());
                            showMessageOnly(DEFAULT_UNAVAILABLE, err.getMessage());
                            return;
                        }
                        // An empty or null PNG shows a specific subtitle only when the engine
                        // reports its shell as failed.
                        if (png == null || png.length == 0) {
                            LogManager.getInstance().logWarning(
                                    "ApexChartView: leeres PNG (Engine ready="
                                            + SharedApexChartEngine.getInstance().isShellReady()
                                            + ", failed="
                                            + SharedApexChartEngine.getInstance().isShellFailed() + ")");
                            if (SharedApexChartEngine.getInstance().isShellFailed()) {
                                showMessageOnly(DEFAULT_UNAVAILABLE, "Chart-Engine nicht verfügbar.");
                            } else {
                                showMessageOnly(DEFAULT_UNAVAILABLE, null);
                            }
                            return;
                        }
                        lastPng.set(png);
                        showPngFitted(png);
                    } finally {
                        // onDone runs for success, error or empty results of the current
                        // generation, and is skipped when a later render or clear superseded this
                        // one.
                        if (onDone != null && gen == renderGeneration.get()) {
                            onDone.run();
                        }
                    }
                }));
    }

    /** PNG-Skalierung für HiDPI, begrenzt auf MIN_CHART_PIXEL_RATIO bis MAX_CHART_PIXEL_RATIO. */
    private double resolveChartPixelRatio() {
        // Reads the screen's default scale; e.g. 1.25 is raised to 2.0, 4.0 is lowered to 3.0, and
        // no configuration or an exception gives 1.0 and thus 2.0.
        double scale = 1.0;
        try {
            GraphicsConfiguration gc = getGraphicsConfiguration();
            if (gc != null) {
                scale = gc.getDefaultTransform().getScaleX();
            }
        } catch (Exception ignored) {
            // headless / ohne Screen
        }
        // NaN fails the < 1.0 test, so it needs its own check.
        if (scale < 1.0 || Double.isNaN(scale) || Double.isInfinite(scale)) {
            scale = 1.0;
        }
        return Math.min(MAX_CHART_PIXEL_RATIO, Math.max(MIN_CHART_PIXEL_RATIO, scale));
    }

    private int resolveWidth() {
        // Below 80 px the width falls back to basePreferred, at least 220; horizontal charts are
        // detected by the exact substring "horizontal":true, so different spacing in the JSON is
        // not matched.
        int w = Math.max(getWidth(), 0);
        if (w < MIN_RENDER_PX) {
            w = Math.max(220, basePreferred.width);
        }
        String json = lastSpecJson.get();
        if (json != null && json.contains("\"horizontal\":true")) {
            // Horizontal charts get at least 880 px and the range 400..2400; other charts get
            // 220..2400.
            w = Math.max(w, Math.max(basePreferred.width, 880));
            return Math.min(Math.max(w, 400), 2400);
        }
        return Math.min(Math.max(w, 220), 2400);
    }

    private int resolveHeight() {
        // Below 80 px the height falls back to basePreferred, at least 140.
        int h = Math.max(getHeight(), 0);
        if (h < MIN_RENDER_PX) {
            h = Math.max(140, basePreferred.height);
        }
        String json = lastSpecJson.get();
        if (json != null && json.contains("\"horizontal\":true")) {
            int cats = countJsonStringArrayLength(json, "categories");
            if (cats <= 0) {
                cats = countJsonStringArrayLength(json, "labels");
            }
            if (cats > 0) {
                // Horizontal bars need room per category: 12 categories give 70 + 12 * 34 = 478,
                // capped at 900.
                h = Math.max(h, Math.min(900, 70 + cats * 34));
            }
            // Horizontal charts stay between basePreferred.height and 900; other charts get
            // 120..900.
            return Math.min(Math.max(h, basePreferred.height), 900);
        }
        return Math.min(Math.max(h, 120), 900);
    }

    private static int countJsonStringArrayLength(String json, String key) {
        // Counts quoted strings in the first array following "key":[ by toggling on quotes not
        // preceded by a backslash, stopping at the first ] outside a string; e.g. ["A","B\"x","C"]
        // gives 3, and a missing key gives 0.
        String marker = "\"" + key + "\":[";
        int i = json.indexOf(marker);
        if (i < 0) {
            return 0;
        }
        int p = i + marker.length();
        int count = 0;
        boolean inString = false;
        for (; p < json.length(); p++) {
            char c = json.charAt(p);
            if (c == '"' && (p == 0 || json.charAt(p - 1) != '\\')) {
                if (!inString) {
                    inString = true;
                    count++;
                } else {
                    inString = false;
                }
            } else if (!inString && c == ']') {
                return count;
            }
        }
        return count;
    }

    public void clear() {
        clear(DEFAULT_NO_DATA);
    }

    public void clear(String noDataText) {
        lastSpecJson.set(null);
        lastPng.set(null);
        // The bump discards any in-flight render result and its onDone before the no-data message
        // is shown.
        renderGeneration.incrementAndGet();
        showNoData(noDataText != null && !noDataText.isBlank() ? noDataText : DEFAULT_NO_DATA);
    }

    /**
     * PNG für Export: zuletzt gerendertes Bild oder ein neuer Render mit Timeout.
     */
    public byte[] exportPng(long timeoutSeconds) throws Exception {
        // Returns the cached array itself when present; with no spec the result is an empty array.
        byte[] cached = lastPng.get();
        if (cached != null && cached.length > 0) {
            return cached;
        }
        String json = lastSpecJson.get();
        if (json == null) {
            return new byte[0];
        }
        // Renders without touching the display or the cache, and blocks the calling thread until
        // the PNG arrives or the timeout makes get throw.
        CompletableFuture<byte[]> fut = SharedApexChartEngine.getInstance()
                .renderToPng(json, resolveWidth(), resolveHeight(), resolveChartPixelRatio());
        return fut.get(timeoutSeconds, TimeUnit.SECONDS);
    }

    public byte[] exportPng() throws Exception {
        // Default timeout of 20 seconds.
        return exportPng(20);
    }

    public boolean isShellLoaded() {
        // Both status queries delegate to the shared engine, so they reflect state common to every
        // view.
        return SharedApexChartEngine.getInstance().isShellReady();
    }

    public boolean isShellFailed() {
        return SharedApexChartEngine.getInstance().isShellFailed();
    }
}
