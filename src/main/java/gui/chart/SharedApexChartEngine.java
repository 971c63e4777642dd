/*
 * Renders ApexCharts specs to PNG bytes in one shared, off-screen JavaFX WebView that sits inside
 * a hidden Swing frame. Callers on any thread get a CompletableFuture, while the job is queued
 * through Platform.runLater and run one at a time. The first request loads the HTML shell once,
 * then polls until the chart script is present and attaches the JS bridge. After that each job
 * resizes the view and calls renderChart. The bridge's onRendered callback schedules a delayed
 * snapshot, whose PNG completes the job's future before the next one starts. Every failure path
 * completes futures with an empty array instead of an exception.
 */
package gui.chart;

import java.awt.Dimension;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import javafx.animation.PauseTransition;
import javafx.application.Platform;
import javafx.concurrent.Worker;
import javafx.embed.swing.JFXPanel;
import javafx.embed.swing.SwingFXUtils;
import javafx.scene.Scene;
import javafx.scene.SnapshotParameters;
import javafx.scene.image.WritableImage;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.scene.transform.Scale;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;
import javafx.util.Duration;

import javax.imageio.ImageIO;
import javax.swing.JFrame;

import netscape.javascript.JSObject;

import util.LogManager;

/**
 * Zentrale Offscreen-ApexCharts-Engine (JavaFX WebView in einem versteckten
 * Frame, Export als PNG-Snapshot).
 *
 * • Eine versteckte gemeinsame Rendering-Node pro JVM.
 * • Jobs werden seriell abgearbeitet; Aufrufer warten per CompletableFuture.
 * • Das Shell-Ready-Flag ist thread-safe abfragbar.
 * • Ein fehlgeschlagenes Shell-Laden ist terminal für diese Engine-
 * Lebensdauer; spätere Renderanfragen schließen sofort mit einem leeren
 * PNG-Fallback.
 */
public final class SharedApexChartEngine {

    /**
     * Created eagerly when the class loads, but no JavaFX or Swing object exists until the first
     * render request calls ensureStarted.
     */
    private static final SharedApexChartEngine INSTANCE = new SharedApexChartEngine();

    /**
     * Maximale Zeitspanne, in der das ApexCharts-Bundle im Shell-WebView
     * geladen sein muss.
     */
    private static final int READY_TIMEOUT_MS = 30_000;

    /**
     * Not synchronized, so it is only touched from Platform.runLater tasks and from callbacks that
     * run on the FX thread.
     */
    private final Deque<Job> queue = new ArrayDeque<>();
    /**
     * Flips to true on the first render request, so host creation is attempted only once per JVM,
     * even if it fails.
     */
    private final AtomicBoolean started = new AtomicBoolean(false);
    private final AtomicBoolean shellReady = new AtomicBoolean(false);
    private final AtomicBoolean shellFailed = new AtomicBoolean(false);
    /**
     * Set while a job is in flight, from drain until completeCurrent; while it is set, drain
     * leaves further jobs in the queue.
     */
    private final AtomicBoolean busy = new AtomicBoolean(false);
    /**
     * Incremented before use, so job ids start at 1 and stay positive; the JS side uses negative
     * ids to mean "unknown".
     */
    private final AtomicInteger jobSeq = new AtomicInteger();

    /**
     * These view objects stay null until initHostOnFxThread runs, which is why applySize checks
     * each one for null.
     */
    private JFrame hostFrame;
    private JFXPanel fxPanel;
    private StackPane rootPane;
    private Scene scene;
    private WebView webView;
    private WebEngine engine;
    private ApexChartBridge bridge;
    /**
     * The job whose chart is being rendered or captured. Timeouts and delayed snapshots compare
     * against it to tell whether their job is still the active one.
     */
    private Job currentJob;

    private SharedApexChartEngine() {
    }

    public static SharedApexChartEngine getInstance() {
        return INSTANCE;
    }

    /**
     * True from a successful attach until failShell runs; it can be read from any thread.
     */
    public boolean isShellReady() {
        return shellReady.get();
    }

    /**
     * true, nachdem das einmalige Shell-Laden fehlgeschlagen ist. Während Init
     * noch läuft, false.
     */
    public boolean isShellFailed() {
        return shellFailed.get();
    }

    /**
     * Chart als PNG mit Pixel-Ratio 1.
     */
    public CompletableFuture<byte[]> renderToPng(String specJson, int widthPx, int heightPx) {
        return renderToPng(specJson, widthPx, heightPx, 1.0);
    }

    /**
     * PNG-Rendering mit optionalem Device-Scale. Breite und Höhe werden auf
     * mindestens 160x120 angehoben.
     *
     * @param pixelRatio 1 = 1:1; über 1 schärfer (höchstens 3).
     */
    public CompletableFuture<byte[]> renderToPng(String specJson, int widthPx, int heightPx, double pixelRatio) {
        Objects.requireNonNull(specJson, "specJson");
        int w = Math.max(160, widthPx);
        int h = Math.max(120, heightPx);
        // Example: widthPx 100, heightPx 500 and pixelRatio 5.0 give w 160, h 500 and ratio 3.0. A
        // ratio of 0.5, or NaN, becomes 1.0 because the comparison is false.
        double ratio = pixelRatio > 1.0 ? Math.min(3.0, pixelRatio) : 1.0;
        CompletableFuture<byte[]> future = new CompletableFuture<>();
        Job job = new Job(jobSeq.incrementAndGet(), specJson, w, h, ratio, future);
        // Must come before Platform.runLater, which throws if the JavaFX toolkit has not been
        // started.
        ensureStarted();
        Platform.runLater(() -> {
            queue.addLast(job);
            drain();
        });
        return future;
    }

    // --- Init (FX-Thread) ---
    private void ensureStarted() {
        // Only the first caller gets past this; later callers return at once, even while init is
        // still running.
        if (!started.compareAndSet(false, true)) {
            return;
        }
        JavaFxToolkit.ensureStarted();
        // Initialisierung über JavaFxToolkit serialisiert
        JavaFxToolkit.runSerializedInit(this::initHostOnFxThread);
    }

    /**
     * Builds the view hierarchy, wires the bridge and load-state callbacks, shows the host frame,
     * loads the shell HTML and arms a 30 s watchdog. Any exception marks the shell as failed.
     */
    private void initHostOnFxThread() {
        try {
            fxPanel = new JFXPanel();
            fxPanel.setPreferredSize(new Dimension(640, 360));
            webView = new WebView();
            webView.setContextMenuEnabled(false);
            webView.setMinSize(120, 100);
            engine = webView.getEngine();
            // A JS error before the shell is ready is terminal. After that it only aborts the
            // current job with an empty PNG, and the queue moves on.
            bridge = new ApexChartBridge(
                    () -> onShellJsReady(),
                    msg -> Platform.runLater(() -> {
                        LogManager.getInstance().logWarning("SharedApexChartEngine JS: " + msg);
                        if (!shellReady.get()) {
                            failShell(msg);
                        } else {
                            completeCurrent(new byte[0]);
                        }
                    })
            );
            // The id is handled on the FX thread because onChartRendered reads currentJob and
            // schedules FX transitions.
            bridge.setRenderedHook(jobId -> Platform.runLater(() -> onChartRendered(jobId)));
            engine.getLoadWorker().stateProperty().addListener((obs, old, state) -> {
                if (state == Worker.State.SUCCEEDED) {
                    // A finished page load does not yet mean the chart script is usable, so
                    // readiness is polled from attempt 0.
                    tryAttachAndReady(0);
                } else if (state == Worker.State.FAILED) {
                    Throwable ex = engine.getLoadWorker().getException();
                    failShell(ex != null ? ex.getMessage() : "Shell laden fehlgeschlagen");
                }
            });
            rootPane = new StackPane(webView);
            scene = new Scene(rootPane, 640, 360);
            scene.setFill(Color.WHITE);
            fxPanel.setScene(scene);
            hostFrame = new JFrame("Cidaris-ApexOffscreen");
            hostFrame.setUndecorated(true);
            hostFrame.setType(Window.Type.UTILITY);
            hostFrame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
            hostFrame.setFocusableWindowState(false);
            hostFrame.setAutoRequestFocus(false);
            hostFrame.getContentPane().add(fxPanel);
            hostFrame.setBounds(-32000, -32000, 640, 360);
            hostFrame.setVisible(true);
            // Loading the shell triggers the state listener above, which leads either to
            // tryAttachAndReady or to failShell.
            engine.loadContent(ApexChartAssets.shellHtml(), "text/html");
            // Acts independently of the polling in tryAttachAndReady, so a load that never reaches
            // SUCCEEDED or FAILED still ends in failShell.
            PauseTransition watchdog = new PauseTransition(Duration.millis(READY_TIMEOUT_MS));
            watchdog.setOnFinished(e -> {
                if (!shellReady.get()) {
                    failShell("Zeitüberschreitung beim Shell-Laden");
                }
            });
            watchdog.play();
        } catch (Exception e) {
            LogManager.getInstance().logError("SharedApexChartEngine init fehlgeschlagen", e);
            failShell(e.getMessage());
        }
    }

    /**
     * Checks up to 21 times, attempts 0 to 20, with 50 ms pauses in between, so the script gets
     * about one second after the load succeeds. Exceptions during the check or the attach count as
     * "not ready yet".
     */
    private void tryAttachAndReady(int attempt) {
        try {
            if (isJsReady()) {
                JSObject window = (JSObject) engine.executeScript("window");
                bridge.attachToWindow(window);
                // The shell's own notifyReady may also signal readiness through the bridge;
                // onShellJsReady ignores repeated calls, so both paths are harmless.
                engine.executeScript("if (typeof notifyReady === 'function') notifyReady();");
                onShellJsReady();
                return;
            }
        } catch (Exception ignored) {
        }
        if (attempt >= 20) {
            failShell("Chart-Bibliothek nicht geladen");
            return;
        }
        PauseTransition pause = new PauseTransition(Duration.millis(50));
        pause.setOnFinished(ev -> tryAttachAndReady(attempt + 1));
        pause.play();
    }

    /**
     * Both the ApexCharts global and the shell's renderChart function must exist; anything other
     * than a JS true, including a script error, counts as not ready.
     */
    private boolean isJsReady() {
        try {
            Object ready = engine.executeScript(
                    "(typeof ApexCharts !== 'undefined') && (typeof renderChart === 'function')");
            return Boolean.TRUE.equals(ready);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Can be reached both from the bridge callback and from tryAttachAndReady; the early return
     * keeps the init release and the log message to one run.
     */
    private void onShellJsReady() {
        if (shellReady.get()) {
            return;
        }
        shellReady.set(true);
        // A ready signal that comes after failShell, for example after the watchdog fired, clears
        // the failed flag, so queued jobs run again.
        shellFailed.set(false);
        JavaFxToolkit.endSerializedInit();
        LogManager.getInstance().logInfo("SharedApexChartEngine bereit (Snapshot-Export)");
        // Starts any jobs that were queued while the shell was loading.
        drain();
    }

    /**
     * Completes every queued job and the in-flight job with an empty PNG, so no caller's future is
     * left waiting. It also releases the serialized init and clears busy.
     */
    private void failShell(String message) {
        shellFailed.set(true);
        shellReady.set(false);
        JavaFxToolkit.endSerializedInit();
        LogManager.getInstance().logWarning("SharedApexChartEngine: " + message);
        while (!queue.isEmpty()) {
            queue.pollFirst().future.complete(new byte[0]);
        }
        if (currentJob != null) {
            currentJob.future.complete(new byte[0]);
            currentJob = null;
            busy.set(false);
        }
    }

    private void drain() {
        if (busy.get() || !shellReady.get()) {
            // Jobs wait in the queue while the shell is loading. Only once the shell has failed
            // are they flushed at once with empty results.
            if (shellFailed.get()) {
                while (!queue.isEmpty()) {
                    queue.pollFirst().future.complete(new byte[0]);
                }
            }
            return;
        }
        Job next = queue.pollFirst();
        if (next == null) {
            return;
        }
        // Set before runJob so that a drain re-entered from a callback does not start a second
        // job.
        busy.set(true);
        currentJob = next;
        runJob(next);
    }

    /**
     * Resizes the view, clears the previous chart and starts rendering; completion comes later
     * through onChartRendered or the 20 s timeout. If the script throws, the job is completed with
     * an empty PNG.
     */
    private void runJob(Job job) {
        try {
            applySize(job.width, job.height);
            // Vorheriges Diagramm vollständig entsorgen, bevor das neue rendert
            try {
                // Errors here are swallowed both in JS and in Java, because a missing old chart
                // must not stop the new render.
                engine.executeScript(
                        "try{if(typeof chart!=='undefined'&&chart){chart.destroy();chart=null;}"
                                + "var el=document.querySelector('#chart');if(el)el.innerHTML='';}catch(e){}");
            } catch (Exception ignored) {
            }
            // specJson is spliced in verbatim as a JS expression. Resetting __apexRenderedJobId to
            // null keeps an earlier chart's id from matching. For job 5 at 800x400 the call ends
            // with {jobId:5,heightPx:400,widthPx:800,disableAnimation:true,toolbar:false}.
            String script = "window.__apexJobId=" + job.id
                    + ";window.__apexRenderedJobId=null;"
                    + "renderChart(Object.assign(" + job.specJson + ",{jobId:" + job.id
                    + ",heightPx:" + job.height + ",widthPx:" + job.width
                    + ",disableAnimation:true,toolbar:false}));";
            engine.executeScript(script);
            PauseTransition timeout = new PauseTransition(Duration.seconds(20));
            timeout.setOnFinished(e -> {
                // Compared by identity, so a timer that outlives its job does nothing;
                // completeCurrent also stops it.
                if (currentJob == job) {
                    LogManager.getInstance().logWarning("SharedApexChartEngine: Render/Snapshot-Timeout (#" + job.id + ")");
                    completeCurrent(new byte[0]);
                }
            });
            timeout.play();
            job.timeout = timeout;
        } catch (Exception e) {
            LogManager.getInstance().logWarning("SharedApexChartEngine render: " + e.getMessage());
            completeCurrent(new byte[0]);
        }
    }

    /**
     * Resizes the Swing frame and panel as well as the FX nodes, so the WebView lays out at the
     * job's CSS pixel size before it renders and before the snapshot.
     */
    private void applySize(int w, int h) {
        if (hostFrame != null) {
            hostFrame.setSize(w, h);
        }
        if (fxPanel != null) {
            fxPanel.setSize(w, h);
            fxPanel.setPreferredSize(new Dimension(w, h));
        }
        if (rootPane != null) {
            rootPane.setPrefSize(w, h);
            rootPane.resize(w, h);
        }
        if (webView != null) {
            webView.setPrefSize(w, h);
            webView.resize(w, h);
        }
        if (scene != null) {
            // Layout auf die neue Größe aktualisieren
            scene.getRoot().autosize();
        }
    }

    /**
     * Callback aus ApexCharts onRendered. Eine Job-Id ≥ 0 muss zum aktuellen
     * Job passen; bei negativer Id wird stattdessen die in der Shell gemerkte
     * Job-Id geprüft. Der Snapshot folgt nach einer kurzen Pause.
     *
     * @param jobIdFromJs Job-Id aus dem JS-Callback, negativ wenn unbekannt
     */
    private void onChartRendered(int jobIdFromJs) {
        // Captured once, so the checks below all refer to the same job, even if a nested callback
        // changes currentJob.
        Job job = currentJob;
        if (job == null) {
            return;
        }
        // An id from JS must match exactly; a mismatch comes from a chart of an earlier job and is
        // dropped.
        if (jobIdFromJs >= 0) {
            if (jobIdFromJs != job.id) {
                LogManager.getInstance().logDebug("SharedApexChartEngine: veraltetes onRendered #"
                        + jobIdFromJs + " (aktuell #" + job.id + ") — ignoriert");
                return;
            }
        } else if (!isJsRenderedJob(job.id)) {
            LogManager.getInstance().logDebug("SharedApexChartEngine: onRendered ohne passende Job-Id — ignoriert (aktuell #"
                    + job.id + ")");
            return;
        }
        // ApexCharts may call onRendered more than once for one chart; only the first call
        // schedules a snapshot.
        if (!job.snapshotArmed.compareAndSet(false, true)) {
            // Snapshot für diesen Job ist bereits geplant
            return;
        }
        int id = job.id;
        // The pause lets the chart settle before capture (at 120 ms the WebView often had not yet
        // painted it and the snapshot showed the previous chart). Both the current job and the
        // shell's job id are checked again afterwards, because either may have changed in the meantime.
        PauseTransition pause = new PauseTransition(Duration.millis(400));
        pause.setOnFinished(e -> {
            if (currentJob == null || currentJob.id != id) {
                return;
            }
            // Nochmals prüfen, ob die Shell noch diesen Job zeigt
            if (!isJsRenderedJob(id)) {
                LogManager.getInstance().logDebug("SharedApexChartEngine: Snapshot abgebrochen — Shell-Job passt nicht (#"
                        + id + ")");
                // Disarming lets a later onRendered for this job schedule a new snapshot.
                currentJob.snapshotArmed.set(false);
                return;
            }
            snapshotCurrent(currentJob);
        });
        pause.play();
    }

    /**
     * true, wenn die in der Shell gemerkte Job-Id des zuletzt gerenderten
     * Charts der erwarteten Job-Id entspricht.
     */
    private boolean isJsRenderedJob(int expectedJobId) {
        if (engine == null) {
            return false;
        }
        try {
            // The shell turns a null or undefined id into an empty string so that Java always
            // receives a string.
            Object v = engine.executeScript(
                    "(function(){var x=window.__apexRenderedJobId; return (x==null||x===undefined)?'':String(x);})()");
            if (v == null) {
                return false;
            }
            String s = String.valueOf(v).trim();
            if (s.isEmpty()) {
                return false;
            }
            // JS numbers may come back as "7" or "7.0"; parsing as a double and rounding handles
            // both. Text that is not a number throws and counts as no match.
            return expectedJobId == (int) Math.round(Double.parseDouble(s));
        } catch (Exception e) {
            return false;
        }
    }

    private void snapshotCurrent(Job job) {
        try {
            // Applied again because the layout may have changed during the pause since rendering.
            applySize(job.width, job.height);

            int w = Math.max(1, job.width);
            int h = Math.max(1, job.height);
            double ratio = job.pixelRatio > 1.0 ? job.pixelRatio : 1.0;
            // Example: 800x600 at ratio 2 gives a 1600x1200 image, and 3000x2000 at ratio 2 gives
            // 6000x4000. The caps that follow cut that to 4800x2700, and the rest of the scaled
            // view is cropped.
            int physW = Math.max(1, (int) Math.ceil(w * ratio));
            int physH = Math.max(1, (int) Math.ceil(h * ratio));
            // Obergrenze für die Snapshot-Größe
            physW = Math.min(physW, 4800);
            physH = Math.min(physH, 2700);

            SnapshotParameters params = new SnapshotParameters();
            params.setFill(Color.WHITE);
            // Device-Scale direkt im Snapshot anwenden
            if (ratio > 1.01) {
                // Ratios up to 1.01 are taken as 1:1 and skip the transform.
                params.setTransform(new Scale(ratio, ratio));
            }
            WritableImage wi = new WritableImage(physW, physH);
            webView.snapshot(params, wi);

            BufferedImage bi = SwingFXUtils.fromFXImage(wi, null);
            if (bi == null) {
                LogManager.getInstance().logWarning("SharedApexChartEngine: Snapshot null (#" + job.id + ")");
                completeCurrent(new byte[0]);
                return;
            }
            // A capacity estimate of a quarter of the pixel count, with 4096 bytes as the floor;
            // 1600x1200 gives 480000.
            ByteArrayOutputStream baos = new ByteArrayOutputStream(Math.max(4096, physW * physH / 4));
            if (!ImageIO.write(bi, "png", baos)) {
                LogManager.getInstance().logWarning("SharedApexChartEngine: PNG-Encode fehlgeschlagen");
                completeCurrent(new byte[0]);
                return;
            }
            byte[] png = baos.toByteArray();
            byte[] copy = Arrays.copyOf(png, png.length);
            completeCurrent(copy);
        } catch (Exception e) {
            LogManager.getInstance().logWarning("SharedApexChartEngine snapshot: " + e.getMessage());
            completeCurrent(new byte[0]);
        }
    }

    /**
     * Ends the active job and starts the next one. With no active job it only clears busy and
     * drains, so callers on error paths can call it at any time.
     */
    private void completeCurrent(byte[] png) {
        Job job = currentJob;
        if (job == null) {
            busy.set(false);
            drain();
            return;
        }
        if (job.timeout != null) {
            job.timeout.stop();
            job.timeout = null;
        }
        // The state is cleared before the future completes, so code that runs on completion sees
        // the engine idle.
        currentJob = null;
        busy.set(false);
        job.future.complete(png != null ? png : new byte[0]);
        drain();
    }

    /**
     * One render request: the size is already clamped, and the ratio lies between 1 and 3.
     */
    private static final class Job {

        final int id;
        final String specJson;
        final int width;
        final int height;
        /**
         * ≥ 1: Snapshot im CSS-Koordinatensystem rendern und mit Device-Scale
         * ausschreiben.
         */
        final double pixelRatio;
        final CompletableFuture<byte[]> future;
        /**
         * Guards against scheduling a snapshot twice for the same job; onChartRendered resets it
         * when the delayed check fails.
         */
        final AtomicBoolean snapshotArmed = new AtomicBoolean(false);
        /**
         * Set by runJob after the render script starts, and stopped and cleared by
         * completeCurrent.
         */
        PauseTransition timeout;

        Job(int id, String specJson, int width, int height, double pixelRatio, CompletableFuture<byte[]> future) {
            this.id = id;
            this.specJson = specJson;
            this.width = width;
            this.height = height;
            this.pixelRatio = pixelRatio;
            this.future = future;
        }
    }
}
