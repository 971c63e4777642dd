/*
 * Exposes this object to page JavaScript as window.javaBridge, so the chart page can report
 * readiness, finished renders, errors and PNG exports back to Java. The ready and render callbacks
 * run on whatever thread calls in from JavaScript; only the error callback is moved to the Swing
 * event thread. For a PNG export, the caller registers a future through setPngFuture, and the next
 * onPngExport call decodes the data URI and completes it. attachToWindow has to run before the
 * page can call any of these methods.
 */
package gui.chart;

import java.util.Base64;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.function.IntConsumer;

import javax.swing.SwingUtilities;

import netscape.javascript.JSObject;

import util.LogManager;

/**
 * Java-Bridge fuer ApexCharts im WebView (window.javaBridge).
 */
public final class ApexChartBridge {

    private final Runnable onReadySwing;
    private final Consumer<String> onErrorSwing;
    /**
     * Holds at most one pending export future; registering a new one cancels the one it replaces.
     */
    private final AtomicReference<CompletableFuture<byte[]>> pngWaiter = new AtomicReference<>();
    /**
     * Volatile because these are set by caller threads and read on the thread that calls in from
     * JavaScript.
     */
    private volatile Consumer<String> pngConsumer;
    private volatile IntConsumer renderedHook;
    private volatile boolean ready;

    public ApexChartBridge(Runnable onReadySwing, Consumer<String> onErrorSwing) {
        this.onReadySwing = onReadySwing;
        this.onErrorSwing = onErrorSwing;
    }

    public boolean isReady() {
        return ready;
    }

    public void setPngConsumer(Consumer<String> pngConsumer) {
        this.pngConsumer = pngConsumer;
    }

    /** Wird bei jedem onRendered(jobId) mit der Job-ID aufgerufen. */
    public void setRenderedHook(IntConsumer renderedHook) {
        this.renderedHook = renderedHook;
    }

    public void onReady() {
        // The flag is set before the callback runs, so the callback already sees isReady() as
        // true.
        ready = true;
        if (onReadySwing != null) {
            // Runs directly on the calling thread, not through SwingUtilities.invokeLater.
            onReadySwing.run();
        }
    }

    /** Ohne Job-ID (meldet -1). */
    public void onRendered() {
        onRendered(-1);
    }

    /** JavaFX reicht JS-Zahlen als Double an {@code onRendered(double)}. */
    public void onRendered(double jobId) {
        // Rounds to the nearest whole number: 3.0 gives 3 and 2.6 gives 3.
        onRendered((int) Math.round(jobId));
    }

    public void onRendered(int jobId) {
        IntConsumer hook = renderedHook;
        if (hook != null) {
            hook.accept(jobId);
        }
    }

    /**
     * Wird mit der Job-ID als Text aufgerufen; nicht lesbare IDs werden zu -1.
     */
    public void onChartReady(String jobIdStr) {
        // A null, blank or unparsable string such as "abc" gives -1, while "7.0" gives 7.
        int id = -1;
        if (jobIdStr != null && !jobIdStr.isBlank()) {
            try {
                id = (int) Math.round(Double.parseDouble(jobIdStr.trim()));
            } catch (NumberFormatException ignored) {
                id = -1;
            }
        }
        onRendered(id);
    }

    public void onError(String message) {
        LogManager.getInstance().logWarning("ApexCharts: " + message);
        if (onErrorSwing != null) {
            // Logs right away, but hands the message to the callback on the Swing event thread.
            SwingUtilities.invokeLater(() -> onErrorSwing.accept(message));
        }
    }

    public void setPngFuture(CompletableFuture<byte[]> fut) {
        CompletableFuture<byte[]> prev = pngWaiter.getAndSet(fut);
        // Registering the same future again does not cancel it.
        if (prev != null && prev != fut) {
            prev.cancel(true);
        }
    }

    /** Data-URI des PNG-Exports; vervollstaendigt ein wartendes Future mit den Bytes. */
    public void onPngExport(String dataUri) {
        // The consumer gets the raw data URI even when no future is waiting.
        Consumer<String> consumer = pngConsumer;
        if (consumer != null) {
            consumer.accept(dataUri);
        }
        // Taking and clearing the future in one step means each future is completed by at most one
        // export.
        CompletableFuture<byte[]> waiter = pngWaiter.getAndSet(null);
        if (waiter == null) {
            return;
        }
        try {
            if (dataUri == null || dataUri.isBlank()) {
                // Empty input completes the future with zero bytes instead of failing it.
                waiter.complete(new byte[0]);
                return;
            }
            String base64 = dataUri;
            int comma = dataUri.indexOf(',');
            // A "data:" URI keeps only the text after its first comma; any other string is decoded
            // whole.
            if (dataUri.startsWith("data:") && comma >= 0) {
                base64 = dataUri.substring(comma + 1);
            }
            waiter.complete(Base64.getDecoder().decode(base64));
        } catch (Exception e) {
            // Invalid Base64 makes the decoder throw IllegalArgumentException, which fails the
            // future instead of reaching the JavaScript caller.
            waiter.completeExceptionally(e);
        }
    }

    public void attachToWindow(JSObject window) {
        // Registers this object under the name javaBridge, which is how page code reaches its
        // public methods.
        window.setMember("javaBridge", this);
    }
}
