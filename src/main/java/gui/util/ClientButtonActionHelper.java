/*
 * Runs slow button work away from the Swing event thread and shows a loading dialog only if the
 * work outlasts a delay, so quick actions never flash a dialog. A shared scheduler thread fires
 * the delayed show, which is posted to the event thread. When the work finishes on the event
 * thread, the timer is cancelled and the dialog is hidden if it was shown; otherwise the parent
 * window is brought to front. Callable work runs in a SwingWorker whose result goes to an
 * event-thread consumer, or whose failure goes to a handler or a default error dialog. Runnable
 * actions are wrapped in invokeAndWait with a wait cursor, and Component overloads resolve the
 * owning window.
 */
package gui.util;

import gui.MainFrameClient;
import gui.component.CustomDialog;
import gui.dialog.LoadingDialog;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Window;
import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import javax.swing.JOptionPane;
import javax.swing.RootPaneContainer;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

import util.LogManager;
import util.UIUtils;

/**
 * Zeitgesteuerte Ladeanzeige fuer Button-Aktionen (Client): erst nach Verzoegerung,
 * alle Langlaeufer im {@link SwingWorker}.
 */
public final class ClientButtonActionHelper {

	/** Standardtext des Ladedialogs. */
	public static final String LOADING_TEXT = "Bitte warten...";

	/** Standardverzoegerung bis zur Ladeanzeige, in ms. */
	public static final long LOADING_DELAY_MS = 500;

	/**
	 * Every call shares this single thread, which only fires timers that post to the event thread,
	 * so its tasks stay short; being a daemon, it does not keep the JVM running.
	 */
	private static final ScheduledExecutorService SCHEDULER = Executors.newSingleThreadScheduledExecutor(r -> {
		Thread t = new Thread(r, "ClientButtonActionHelper-scheduler");
		t.setDaemon(true);
		return t;
	});

	private ClientButtonActionHelper() {
	}

	public static <T> void runWithDelayedLoading(Window parent, String loadingText, long delayMs,
			Callable<T> backgroundWork, Consumer<T> edtUpdate) {
		runWithDelayedLoading(parent, loadingText, delayMs, backgroundWork, edtUpdate, null);
	}

	public static <T> void runWithDelayedLoading(Window parent, String loadingText, long delayMs,
			Callable<T> backgroundWork, Consumer<T> edtUpdate, Consumer<Throwable> onFailure) {
		// Both the delayed show and done() run on the event thread, and each uses getAndSet, so
		// the dialog is shown at most once and a show that is already queued after completion is
		// skipped.
		AtomicBoolean loadingShown = new AtomicBoolean(false);
		ScheduledFuture<?> showLoadingFuture = SCHEDULER.schedule(() -> SwingUtilities.invokeLater(() -> {
			if (!loadingShown.getAndSet(true)) {
				LoadingDialog.showDialog(loadingText, parent);
			}
		}), delayMs, TimeUnit.MILLISECONDS);

		SwingWorker<T, Void> worker = new SwingWorker<>() {
			@Override
			protected T doInBackground() throws Exception {
				return backgroundWork.call();
			}

			@Override
			protected void done() {
				T result = null;
				Throwable failure = null;
				boolean applyEdtUpdate = true;

				try {
					result = get();
				} catch (InterruptedException e) {
					// Restores the interrupt flag and skips edtUpdate, since no result could be
					// obtained.
					Thread.currentThread().interrupt();
					LogManager.getInstance().logError("Button-Aktion unterbrochen", e);
					applyEdtUpdate = false;
				} catch (ExecutionException e) {
					// Unwraps the cause so onFailure and the error dialog see the exception thrown
					// by backgroundWork itself, not the ExecutionException wrapper.
					failure = e.getCause();
				} finally {
					// cancel cannot recall a show that is already queued on the event thread; the
					// getAndSet below blocks that case by marking the flag true.
					showLoadingFuture.cancel(true);
					if (loadingShown.getAndSet(true)) {
						LoadingDialog.hideDialog(parent);
					} else {
						// Fallback: sicherstellen, dass das Parent-Window nach "Bitte warten" sichtbar/fokussierbar bleibt.
						if (parent != null) {
							// Reached when the work finished before the delay, so no dialog was
							// ever shown or hidden.
							SwingUtilities.invokeLater(() -> {
								parent.toFront();
								parent.requestFocusInWindow();
							});
						}
					}
				}

				if (failure != null) {
					// A supplied onFailure replaces both the log entry and the default dialog.
					if (onFailure != null) {
						onFailure.accept(failure);
					} else {
						LogManager.getInstance().logError("Fehler bei Button-Aktion", failure);
						showDefaultError(parent, failure.getMessage());
					}
				} else if (applyEdtUpdate) {
					// May receive null, for example from the Runnable overload, whose work returns
					// null.
					edtUpdate.accept(result);
				}
			}
		};

		worker.execute();
	}

	private static void showDefaultError(Window parent, String message) {
		// getMessage() can be null, for example for a bare NullPointerException.
		String text = message != null ? message : "Unbekannter Fehler";
		if (isClientContext(parent)) {
			CustomDialog.showError(parent, "Fehler", text);
		} else {
			JOptionPane.showMessageDialog(UIUtils.dialogParent(parent), text, "Fehler", JOptionPane.ERROR_MESSAGE);
		}
	}

	private static boolean isClientContext(Window parent) {
		// Walks the owner chain, so a dialog owned by a dialog owned by MainFrameClient counts; a
		// null parent gives false.
		for (Window w = parent; w != null; w = w.getOwner()) {
			if (w instanceof MainFrameClient) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Bindet eine verzoegerte Ladeanzeige an einen Worker: zeigt nach der Verzoegerung den
	 * Ladedialog, sofern der Worker noch laeuft, und blendet ihn bei {@code DONE} wieder aus.
	 */
	public static void bindDelayedLoadingToWorker(final SwingWorker<?, ?> worker, final Window focusAfterHide,
			String loadingText, long delayMs) {
		if (worker == null) {
			return;
		}
		final AtomicBoolean loadingShown = new AtomicBoolean(false);
		final ScheduledFuture<?> showLoadingFuture = SCHEDULER.schedule(() -> SwingUtilities.invokeLater(() -> {
			// If the worker finished before the delay elapsed, no dialog is shown.
			if (worker.isDone() || worker.isCancelled()) {
				return;
			}
			if (!loadingShown.getAndSet(true)) {
				LoadingDialog.showDialog(loadingText, focusAfterHide);
			}
		}), delayMs, TimeUnit.MILLISECONDS);

		// Hides the dialog only when it was actually shown; a show still pending at that point
		// finds the worker done and returns.
		worker.addPropertyChangeListener(evt -> {
			if (!"state".equals(evt.getPropertyName())) {
				return;
			}
			if (worker.getState() == SwingWorker.StateValue.DONE) {
				showLoadingFuture.cancel(true);
				if (loadingShown.get()) {
					LoadingDialog.hideDialog(focusAfterHide);
				}
			}
		});
	}

	/**
	 * Wie {@link #bindDelayedLoadingToWorker(SwingWorker, Window, String, long)} mit
	 * {@link #LOADING_DELAY_MS}.
	 */
	public static void bindDelayedLoadingToWorker(final SwingWorker<?, ?> worker, Component parentComponent, String loadingText) {
		// A Window is used directly; any other component is mapped to its enclosing window, which
		// may be null.
		Window w = parentComponent instanceof Window ? (Window) parentComponent
				: SwingUtilities.getWindowAncestor(parentComponent);
		bindDelayedLoadingToWorker(worker, w, loadingText, LOADING_DELAY_MS);
	}

	/**
	 * Fuehrt die Aktion aus einem Hintergrund-Thread per {@code invokeAndWait} auf dem EDT aus,
	 * mit ggf. verzoegerter Ladeanzeige. Setzt bei {@link RootPaneContainer} den {@code WAIT_CURSOR}
	 * waehrend der Arbeit.
	 */
	public static void runWithDelayedLoading(Window parent, String loadingText, long delayMs, Runnable action) {
		runWithDelayedLoading(parent, loadingText, delayMs, () -> {
			try {
				// The background thread only waits here while the cursor change and the action run
				// on the event thread.
				if (parent instanceof RootPaneContainer rpc) {
					SwingUtilities.invokeAndWait(() ->
							rpc.getRootPane().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR)));
				}
				SwingUtilities.invokeAndWait(action);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				throw e;
			} catch (InvocationTargetException e) {
				Throwable c = e.getCause();
				// Unchecked exceptions and errors are rethrown unchanged; checked ones are wrapped
				// so done() reports them through the default error path, because this overload
				// passes no onFailure.
				if (c instanceof RuntimeException re) {
					throw re;
				}
				if (c instanceof Error err) {
					throw err;
				}
				throw new Exception(c);
			} finally {
				// Resets the cursor even when the action failed or was interrupted.
				if (parent instanceof RootPaneContainer rpc) {
					try {
						SwingUtilities.invokeAndWait(() ->
								rpc.getRootPane().setCursor(Cursor.getDefaultCursor()));
					} catch (InterruptedException e) {
						Thread.currentThread().interrupt();
					} catch (InvocationTargetException ignore) {
						// Fehler beim Zuruecksetzen des Cursors wird ignoriert
					}
				}
			}
			// Supplies no result; the empty consumer below ignores it.
			return null;
		}, ignored -> {
		});
	}

	/**
	 * Verzoegerung {@link #LOADING_DELAY_MS}, Text {@link #LOADING_TEXT}.
	 */
	public static void runWithDelayedLoading(Component parentComponent, Runnable action) {
		Window w = parentComponent instanceof Window ? (Window) parentComponent
				: SwingUtilities.getWindowAncestor(parentComponent);
		runWithDelayedLoading(w, ClientButtonActionHelper.LOADING_TEXT, ClientButtonActionHelper.LOADING_DELAY_MS, action);
	}

	/**
	 * Verzoegerung {@link #LOADING_DELAY_MS}, Text {@link #LOADING_TEXT}.
	 */
	public static <T> void runWithDelayedLoading(Component parentComponent, Callable<T> backgroundWork, Consumer<T> edtUpdate) {
		Window w = parentComponent instanceof Window ? (Window) parentComponent
				: SwingUtilities.getWindowAncestor(parentComponent);
		runWithDelayedLoading(w, ClientButtonActionHelper.LOADING_TEXT, ClientButtonActionHelper.LOADING_DELAY_MS, backgroundWork, edtUpdate);
	}
}
