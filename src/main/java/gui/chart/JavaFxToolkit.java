/*
 * Starts the JavaFX platform once and runs init tasks one at a time on the FX thread. A task holds
 * the init lock after it returns, until endSerializedInit is called, so a task that never calls it
 * blocks every later task. The queue and the flag are only touched inside Platform.runLater.
 */
package gui.chart;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Objects;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.application.Platform;

import util.LogManager;

/**
 * Startet das JavaFX Toolkit und führt Init-Aufgaben nacheinander auf dem FX-Thread aus.
 */
public final class JavaFxToolkit {

  private static final AtomicBoolean STARTED = new AtomicBoolean(false);
  private static final Deque<Runnable> INIT_QUEUE = new ArrayDeque<>();
  private static boolean initRunning;

  private JavaFxToolkit() { }

  public static void ensureStarted() {
    if (STARTED.get()) return;
    synchronized (JavaFxToolkit.class) {
      if (STARTED.get()) return;
      try {
        CountDownLatch latch = new CountDownLatch(1);
        Platform.startup(() -> {
          // Turning off implicit exit keeps the toolkit alive after its last window closes.
          Platform.setImplicitExit(false);
          latch.countDown();
        });
        if (!latch.await(15, TimeUnit.SECONDS)) {
          throw new IllegalStateException("JavaFX Toolkit-Start Timeout");
        }
        STARTED.set(true);
      } catch (IllegalStateException ise) {
        try { Platform.setImplicitExit(false); } catch (Exception ignored) { }
        STARTED.set(true);
      } catch (InterruptedException ie) {
        Thread.currentThread().interrupt();
        throw new IllegalStateException("JavaFX Toolkit-Start unterbrochen", ie);
      } catch (Exception e) {
        // For other failures, the platform counts as started if setImplicitExit still works.
        // Otherwise the error is logged and rethrown.
        try {
          Platform.setImplicitExit(false);
          STARTED.set(true);
        } catch (Exception ignored) {
          LogManager.getInstance().logError("JavaFX Toolkit konnte nicht gestartet werden", e);
          throw new IllegalStateException("JavaFX Toolkit fehlgeschlagen", e);
        }
      }
    }
  }

  public static void runSerializedInit(Runnable task) {
    Objects.requireNonNull(task, "task");
    ensureStarted();
    Platform.runLater(() -> {
      INIT_QUEUE.addLast(task);
      drainInitQueue();
    });
  }

  /** Gibt die Init-Sperre frei und startet die nächste wartende Aufgabe. */
  public static void endSerializedInit() {
    // Call this only after the current task has fully finished, including any asynchronous part.
    Platform.runLater(() -> {
      initRunning = false;
      drainInitQueue();
    });
  }

  private static void drainInitQueue() {
    if (initRunning) return;
    Runnable next = INIT_QUEUE.pollFirst();
    if (next == null) return;
    initRunning = true;
    try {
      next.run();
    } catch (Exception e) {
      LogManager.getInstance().logError("JavaFX serialisierte Init fehlgeschlagen", e);
      initRunning = false;
      drainInitQueue();
    }
  }
}
