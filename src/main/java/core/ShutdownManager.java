package core;

import core.db.h2.H2ServerManager;

import gui.dialog.LoadingDialog;
import gui.dialog.ShutdownLoadingDialog;

import java.awt.Component;
import java.awt.EventQueue;
import java.awt.KeyboardFocusManager;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import service.AdminApiSyncManager;

import util.CacheManager;
import util.DatabaseCache;
import util.LogManager;
import util.TouchKeyboardManager;
import util.UIUtils;

/**
 * Singleton that ends the process in a fixed order. Every finished path ends in Runtime.halt,
 * which skips shutdown hooks and does not flush logs, so the log file handlers are closed right
 * before each halt.
 */
public class ShutdownManager {
	
	/** Logger für Shutdown-Operationen */
	private static final LogManager logger =
			LogManager.getInstance();
	
	/** Singleton-Instanz */
	private static volatile ShutdownManager instance;
	
	/** Flag um zu verhindern, dass Shutdown mehrfach ausgeführt wird */
	private final AtomicBoolean isShuttingDown = new AtomicBoolean(false);
	
	/** Timeout für Shutdown-Operationen (in Millisekunden) */
	private static final int SHUTDOWN_TIMEOUT_MS = 5000;
	/** Maximale Wartezeit für asynchrones Schliessen gestarteter Fenster (in Millisekunden) */
	private static final int CLOSE_WINDOWS_TIMEOUT_MS = 1500;
	/** Verzoegerung bis zur Anzeige des Shutdown-Ladefensters (in Millisekunden) */
	private static final int SHUTDOWN_DIALOG_DELAY_MS = 1000;
	
	/** Art des Shutdowns: normales Beenden oder Neustart. */
	private enum ShutdownMode {
		NORMAL,
		RESTART
	}
	
	/**
	 * Private Konstruktor (Singleton-Pattern).
	 */
	private ShutdownManager() {
	}
	
	/**
	 * Gibt die Singleton-Instanz des ShutdownManagers zurück.
	 * 
	 * @return die Singleton-Instanz
	 */
	public static ShutdownManager getInstance() {
		// Double-checked locking; it relies on the instance field being volatile.
		if (instance == null) {
			synchronized (ShutdownManager.class) {
				if (instance == null) {
					instance = new ShutdownManager();
				}
			}
		}
		return instance;
	}
	
	/**
	 * Registriert einen Shutdown-Hook für sauberes Beenden des Programms.
	 * Sollte beim Start des Programms aufgerufen werden.
	 */
	public static void registerShutdownHook() {
		try {
			// The hook only acts if getInstance has already created the instance; otherwise it
			// just logs. If a user shutdown already set the flag, performCleanShutdown returns at
			// once.
			Runtime.getRuntime().addShutdownHook(new Thread(() -> {
				logger.logInfoSafe("Shutdown-Hook ausgeführt - beende Cidaris sauber");
				if (instance != null) {
					instance.performCleanShutdown();
				}
			}, "Cidaris-Shutdown-Hook"));
			
			logger.logInfo(
					"Shutdown-Hook erfolgreich registriert");
		} catch (IllegalStateException e) {
			// Shutdown bereits in Gang - Hook nicht registrieren
			logger.logInfo(
					"Shutdown bereits in Gang - Shutdown-Hook nicht registriert");
		} catch (Exception e) {
			logger.logWarning(
					"Fehler beim Registrieren des Shutdown-Hooks: " + e.getMessage());
		}
	}
	
	/**
	 * Führt einen sauberen Shutdown des Programms durch.
	 * Kann von Benutzeraktionen wie "Programm beenden" aufgerufen werden.
	 */
	public void shutdown() {
		// The compareAndSet is the single gate across threads. Only the first caller of shutdown,
		// shutdownWithFallback or performCleanShutdown runs the sequence. The flag is never reset,
		// so once it is set no further shutdown or restart can start.
		if (isShuttingDown.compareAndSet(false, true)) {
			logger.logInfoSafe("Starte sauberen Shutdown von Cidaris...");
			
			// Zeige Shutdown-Ladefenster verzoegert an.
			// Kurze Shutdowns sollen ohne Fenster auskommen.
			showShutdownLoadingDialog();
			
			// Führe Shutdown in separatem Thread aus, um UI nicht zu blockieren
			Thread shutdownThread = new Thread(() -> {
				// The loading dialog was only scheduled above. If the sequence halts within 1000
				// ms, it never appears.
				try {
					performShutdownWithTimeout(ShutdownMode.NORMAL, null);
				} catch (Exception e) {
					logger.logErrorSafe(
							"Fehler beim sauberen Shutdown", e);
					// Fallback: Erzwungener Shutdown
					LogManager.closeFileHandlersForShutdown();
					// Exit code 1 marks the failed run. The log handlers are closed first because
					// halt does not flush them.
					Runtime.getRuntime().halt(1);
				} finally {
					hideShutdownLoadingDialog();
				}
			}, "Shutdown-Thread");
			// Non-daemon so the JVM stays alive until this thread reaches halt, even if the EDT
			// and all other non-daemon threads have ended.
			shutdownThread.setDaemon(false); // Nicht-Daemon, damit Shutdown abgeschlossen wird
			shutdownThread.start();
		} else {
			logger.logDebug(
					"Shutdown bereits in Gang - ignoriere erneuten Aufruf");
		}
	}
	
	/**
	 * Ermittelt ein geeignetes Elternfenster fuer das Shutdown-Ladefenster.
	 *
	 * @return das gefundene Elternfenster oder <code>null</code>
	 */
	private static Window findShutdownDialogParentWindow() {
		// Parent preference: the active visible window, else the first visible JFrame, else any
		// visible window, else null.
		Window foundWindow = null;
		final Window activeWindow =
				KeyboardFocusManager.getCurrentKeyboardFocusManager()
						.getActiveWindow();
		if (activeWindow != null && activeWindow.isVisible()) {
			foundWindow = activeWindow;
		}
		
		if (foundWindow == null) {
			for (final Window window : Window.getWindows()) {
				if (window != null &&
						window.isVisible() &&
						window instanceof JFrame) {
					foundWindow = window;
					break;
				}
			}
		}
		
		if (foundWindow == null) {
			for (final Window window : Window.getWindows()) {
				if (window != null &&
						window.isVisible()) {
					foundWindow = window;
					break;
				}
			}
		}
		return foundWindow;
	}
	
	/**
	 * Zeigt das Shutdown-Fenster fuer ein gegebenes Elternfenster an.
	 *
	 * @param foundWindow das Elternfenster oder <code>null</code>
	 */
	private static void showShutdownLoadingDialogForParent(
			final Window foundWindow) {
		try {
			// A failure with the parent is retried without one. A second failure is only logged,
			// so the shutdown never depends on the dialog.
			ShutdownLoadingDialog.showDialog(foundWindow);
			logger.logDebug(
					"Shutdown-Loading-Dialog angezeigt");
		} catch (final Exception ex) {
			try {
				ShutdownLoadingDialog.showDialog(null);
				logger.logDebug(
						"Shutdown-Loading-Dialog ohne Parent angezeigt");
			} catch (final Exception ex2) {
				logger.logWarning(
						"Konnte Shutdown-Loading-Dialog nicht anzeigen: " +
								ex2.getMessage());
			}
		}
	}
	
	/**
	 * Zeigt das Shutdown-Ladefenster mit verzoegerter Anzeige.
	 *
	 * <p>Das Fenster wird erst nach {@link #SHUTDOWN_DIALOG_DELAY_MS}
	 * angezeigt. So werden kurze Shutdowns abgewartet, ohne das Fenster
	 * kurz aufblitzen zu lassen.</p>
	 */
	private void showShutdownLoadingDialog() {
		// javax.swing.Timer fires once on the EDT, so the dialog is built on the EDT. The parent
		// window is looked up only when the timer fires, not when shutdown starts.
		final Timer timer = new Timer(
				SHUTDOWN_DIALOG_DELAY_MS,
				e -> showShutdownLoadingDialogForParent(
						findShutdownDialogParentWindow()));
		timer.setRepeats(false);
		timer.start();
	}
	
	/**
	 * Versteckt das Shutdown-Ladefenster.
	 */
	private void hideShutdownLoadingDialog() {
		// Posted to the EDT because callers run on the shutdown thread.
		SwingUtilities.invokeLater(() -> {
			ShutdownLoadingDialog.hideDialog();
		});
	}
	
	/**
	 * Führt einen Shutdown mit Fallback auf erzwungenes Beenden durch.
	 * 
	 * @param timeoutMs Timeout in Millisekunden für sauberen Shutdown
	 */
	public void shutdownWithFallback(long timeoutMs) {
		shutdownWithFallback(
				timeoutMs,
				ShutdownMode.NORMAL,
				null);
	}
	
	/**
	 * Shutdown mit Fallback auf erzwungenes Beenden.
	 *
	 * @return {@code true} wenn der Shutdown gestartet wurde, {@code false} wenn bereits ein anderer Shutdown laeuft
	 */
	private boolean shutdownWithFallback(
			final long timeoutMs,
			final ShutdownMode shutdownMode,
			final Runnable afterDatabaseConnectionsClosed) {
		if (isShuttingDown.compareAndSet(false, true)) {
			logger.logInfoSafe(
					"Starte sauberen Shutdown mit Fallback (Timeout: "
							+ timeoutMs + "ms)...");
			
			// Shutdown-Loading-Dialog sofort anzeigen - ohne Verzoegerung
			try {
				// Shown at once rather than after a delay, because the caller blocks in the join
				// below. The same retry without a parent applies.
				ShutdownLoadingDialog.showNow(
						findShutdownDialogParentWindow());
				logger.logDebug(
						"Shutdown-Loading-Dialog (Fallback) angezeigt");
			} catch (final Exception ex) {
				try {
					ShutdownLoadingDialog.showNow(null);
					logger.logDebug(
							"Shutdown-Loading-Dialog (Fallback) ohne Parent angezeigt");
				} catch (final Exception ex2) {
					logger.logWarning(
							"Konnte Shutdown-Loading-Dialog (Fallback) nicht anzeigen: " +
									ex2.getMessage());
				}
			}
			
			// Führe Shutdown in separatem Thread aus
			Thread shutdownThread = new Thread(() -> {
				try {
					// Unlike shutdown(), there is no halt on failure here; the join below decides
					// between waiting and forcing.
					performShutdownWithTimeout(
							shutdownMode,
							afterDatabaseConnectionsClosed);
				} catch (Exception e) {
					logger.logErrorSafe(
							"Fehler beim sauberen Shutdown", e);
				}
			}, "Shutdown-Thread");
			shutdownThread.setDaemon(false);
			
			shutdownThread.start();
			
			// This blocks the calling thread for up to timeoutMs. On the EDT it would also stall
			// the invokeAndWait in closeAllWindows and the queued dialog updates, which is why
			// restartApplication moves to a worker thread there.
			try {
				// Warte auf sauberen Shutdown mit Timeout
				shutdownThread.join(timeoutMs);
				
				if (shutdownThread.isAlive()) {
					// Timeout erreicht - erzwinge Shutdown
					logger.logWarningSafe(
							"Sauberer Shutdown hat Timeout erreicht ("
									+ timeoutMs + "ms) - erzwinge Beendigung");
					// Still alive after the join means the sequence hangs. forceShutdown halts the
					// JVM from this calling thread.
					forceShutdown();
				} else {
					logger.logInfoSafe(
							"Sauberer Shutdown erfolgreich abgeschlossen");
				}
			} catch (InterruptedException e) {
				// Warten wurde unterbrochen - Shutdown erzwingen
				logger.logDebug(
						"Warten auf Shutdown wurde unterbrochen (erwartet) - erzwinge Beendigung");
				// Restores the interrupt status before forcing the exit.
				Thread.currentThread().interrupt(); // Zurueck setzen
				forceShutdown();
			}
			return true;
		} else {
			logger.logWarningSafe(
					"Shutdown bereits in Gang - ignoriere erneuten Aufruf");
			return false;
		}
	}
	
	/**
	 * Shutdown mit Standard-Timeout (120 Sekunden) und Fallback.
	 */
	public void shutdownWithFallback() {
		// 120000 ms is 120 seconds.
		shutdownWithFallback(120000L);
	}
	
	/**
	 * Führt den Shutdown mit Timeout durch.
	 */
	private void performShutdownWithTimeout(
			final ShutdownMode shutdownMode,
			final Runnable afterDatabaseConnectionsClosed) {
		// Every step runs through executeWithTimeout, so a hanging step costs at most its own
		// timeout and the sequence goes on. If every step in normal mode times out, the wait is
		// 2000 + 60000 + 5000 + 5000 + 10000 (H2 server only) + 10000 + 2000 + 2000 + 5000 + 500 =
		// 101,500 ms, plus 60000 for an on-close backup. That does not count the untimed calls at the start or the restart action.
		// The order matters: producers stop first, then executors and caches, then remote clients
		// and database connections, then the restart action, then the lock file, and windows last.
		try {
			// 0. Backup-Frequenz "Nur beim Schliessen": Backup, solange die Datenbank noch offen ist
			if (shutdownMode == ShutdownMode.NORMAL && "on_close".equalsIgnoreCase(Config.get("backup.frequency", "daily"))
					&& "true".equalsIgnoreCase(Config.get("backup.auto.enabled", "true"))) {
				executeWithTimeout("Backup beim Schliessen",
						() -> util.BackupManager.getInstance().performBackupOnClose(), 60000);
			}
			// Touch-Tastatur deinstallieren
			TouchKeyboardManager.getInstance().uninstall();
			// 1. Beende Shared-DB-Überwachung
			SharedDbClientMonitor.getInstance().stop();
			// This call and the two above run directly on the shutdown thread with no timeout; if
			// one blocks, only a caller's fallback join can end the process.
			DataRefreshManager.getInstance().stop();
			
			// 2. Beende sofortiges Speichern
			executeWithTimeout(
					"Sofortiges Speichern beenden",
					() -> ImmediateSaveManager.shutdown(),
					2000);
			
			// 3. Beende ThreadManager (enthält alle anderen Executor-Services)
			executeWithTimeout("ThreadManager herunterfahren", () -> {
				ThreadManager.getInstance().shutdown();
			}, 60000); // Längerer Timeout für ThreadManager, da er viele Threads beenden muss
			
			// 3. Beende Cache-System
			executeWithTimeout("Cache-System herunterfahren", () -> {
				CacheManager.getInstance().shutdown();
			}, 5000);
			
			// 3.5. Beende Admin-API Sync-Manager
			executeWithTimeout("Admin-API Sync-Manager herunterfahren", () -> {
				try {
					AdminApiSyncManager.getInstance().shutdown();
				} catch (Exception e) {
					logger.logWarning("Fehler beim Herunterfahren des Admin-API Sync-Managers: " + e.getMessage());
				}
			}, 5000);
			
			// 6. Trenne alle Remote-Client-Verbindungen - nur im H2-Server-Modus
			if (DbBetriebmodus.current().isH2Server()) {
				// Remote clients are cut off only in H2 server mode, and before the local
				// connections close in the next step.
				executeWithTimeout(
						"Remote-Client-Verbindungen trennen", 
						() -> H2ServerManager.disconnectAllRemoteClients(), 
						10000);
			}
			
			// 7. Schliesse alle Datenbankverbindungen
			executeWithTimeout("Datenbankverbindungen schliessen",
					() -> shutdownAllDatabaseConnections(),
					10000);
			
			// 7a. Neustart: neuen Prozess erst NACH dem Schliessen der Datenbankverbindungen starten
			if (afterDatabaseConnectionsClosed != null) {
				try {
					// This runs on the shutdown thread as soon as the database step returns. That
					// includes the case where the step hit its 10000 ms timeout and is still
					// running in its daemon thread. An exception here is only logged, so a failed
					// restart action does not stop the shutdown.
					afterDatabaseConnectionsClosed.run();
				} catch (Exception e) {
					logger.logWarningSafe(
							"Aktion nach Datenbank-Schliessen (Neustart): " +
									e.getMessage());
				}
			}
			
			// 7b. Lock-Datei löschen
			if (shutdownMode == ShutdownMode.RESTART) {
				// Beim Neustart wurde die Lock-Datei bereits vor dem Start
				// der neuen Cidaris-Instanz freigegeben.
				logger.logInfoSafe(
						"Lock-Datei löschen übersprungen (bereits für Neustart freigegeben)"
				);
			} else {
				// Only a normal shutdown deletes the lock file here. In restart mode the callback
				// already deleted it before starting the new process, so this step must not touch
				// a lock file the new process may have created.
				executeWithTimeout(
						"Lock-Datei löschen",
						() -> SingleInstanceManager.deleteLockFile(),
						2000);
			}
			
			// 8. Alle Hintergrund-Tasks sind beendet – ab jetzt sind nur noch visuelle Bestandteile
			//    der Anwendung abzuräumen (Fenster, Dialoge, Threads mit Fenster-Bezug)
			logger.logInfoSafe("Alle Hintergrund-Tasks beendet – schliesse visuelles Programm...");
			// Ladefenster jetzt schliessen
			hideShutdownLoadingDialog();
			executeWithTimeout("Fenster schliessen",
					() -> closeAllWindows(),
					2000);
			executeWithTimeout("Problematische Threads beenden",
					() -> cleanShutdownProblematicThreads(),
					5000);
			
			// 10. Kurze Wartezeit, damit alle Threads Zeit haben zu beenden
			try {
				Thread.sleep(500); // 0.5 Sekunden Wartezeit
			} catch (InterruptedException e) {
				logger.logDebug(
						"Shutdown-Thread wurde unterbrochen, fahre trotzdem fort");
				Thread.currentThread().interrupt(); // Zurueck setzen
			}
			
			// 11. Log-Dateien schliessen und Java-Prozess beenden (terminiert alle Threads sofort)
			logger.logInfoSafe("Beende Java-Prozess...");
			// halt bypasses the hook registered in registerShutdownHook, so the sequence does not
			// run a second time on the way out.
			LogManager.closeFileHandlersForShutdown();
			Runtime.getRuntime().halt(0); // 'halt' terminiert sofort ohne Shutdown-Hooks
			
		} catch (Exception e) {
			logger.logErrorSafe(
					"Kritischer Fehler beim Shutdown", e);
			LogManager.closeFileHandlersForShutdown();
			Runtime.getRuntime().halt(1); // Erzwungener Exit bei Fehler
		}
	}
	
	/**
	 * Führt eine Aktion mit Timeout aus.
	 */
	private void executeWithTimeout(String description,
			Runnable action,
			long timeoutMs) {
		// Runs the action in a daemon thread and waits at most timeoutMs. On timeout the thread is
		// left running and can't keep the JVM alive; halt ends it later. Exceptions from the
		// action are logged and never reach the caller. The thread name replaces each whitespace
		// run with '-', e.g. "Lock-Datei löschen" becomes "Shutdown-Lock-Datei-löschen".
		try {
			logger.logInfoSafe(description + "...");
			long startTime = System.currentTimeMillis();
			
			Thread actionThread = new Thread(() -> {
				try {
					action.run();
				} catch (Exception e) {
					logger.logWarningSafe(
							"Fehler in " + description + " Thread: " + e.getMessage());
				}
			}, "Shutdown-" + description.replaceAll("\\s+", "-"));
			actionThread.setDaemon(true);
			
			actionThread.start();
			actionThread.join(timeoutMs);
			
			long duration = System.currentTimeMillis() - startTime;
			
			if (actionThread.isAlive()) {
				logger.logWarningSafe(
						description + " hat Timeout erreicht (" + timeoutMs
								+ "ms) - fahre fort");
			} else {
				logger.logInfoSafe(
						description + " abgeschlossen (Dauer: " + duration + "ms)");
			}
			
		} catch (Exception e) {
			logger.logWarningSafe(
					"Fehler bei " + description + ": " + e.getMessage());
		}
	}
	
	/**
	 * Bietet dem Benutzer eine Bestätigungsaufforderung an.
	 * 
	 * @param parentComponent
	 *            die übergeordnete Komponente für den Dialog
	 */
	public void shutdownWithConfirmation(Component parentComponent) {
		// The only early exit. If another shutdown starts while the dialogs are open, the
		// shutdown() call below just logs and returns.
		if (isShuttingDown.get()) {
			return;
		}
		
		// Erste Bestätigung
		int option1 = JOptionPane.showConfirmDialog(UIUtils.dialogParent(parentComponent),
				"Möchten Sie das Programm wirklich beenden?",
				"Programm beenden",
				JOptionPane.YES_NO_OPTION,
				JOptionPane.QUESTION_MESSAGE);
		
		if (option1 == JOptionPane.YES_OPTION) {
			// Zweite Bestätigung (ganz sicher)
			int option2 = JOptionPane.showConfirmDialog(UIUtils.dialogParent(parentComponent),
					"Sind Sie ganz sicher, dass Sie das Programm beenden möchten?",
					"Wirklich beenden?",
					JOptionPane.YES_NO_OPTION,
					JOptionPane.WARNING_MESSAGE);
			
			if (option2 == JOptionPane.YES_OPTION) {
				shutdown();
			}
		}
	}
	
	/**
	 * Schließt alle offenen Fenster ordnungsgemäß.
	 */
	private void closeAllWindows() {
		// Closes only visible JDialogs and JFrames, dialogs first; other Window types are left
		// alone. Listeners are removed before dispose so no application listener, including the
		// one from registerWindowListener, reacts to the close.
		try {
			Window[] windows = Window.getWindows();
			
			if (windows == null || windows.length == 0) {
				logger.logDebug(
						"Keine Fenster zum Schliessen gefunden");
				return;
			}
			
			// Erst Dialoge schließen, dann Frames
			// Filtere nur sichtbare Fenster nach Typ
			List<Window> dialogs = new ArrayList<>();
			List<Window> frames = new ArrayList<>();
			
			for (Window window : windows) {
				if (window != null && window.isVisible()) {
					if (window instanceof JDialog) {
						dialogs.add(window);
					} else if (window instanceof JFrame) {
						frames.add(window);
					}
				}
			}
			
			// Erst Dialoge schließen, dann Frames
			List<Window> orderedWindows = new ArrayList<>();
			orderedWindows.addAll(dialogs);
			orderedWindows.addAll(frames);
			
			if (orderedWindows.isEmpty()) {
				logger.logDebug(
						"Keine sichtbaren Fenster zum Schliessen gefunden");
				return;
			}
			
			// Konvertiere List nach Array für invokeAndWait
			final Window[] finalWindows = orderedWindows.toArray(new Window[0]);
			
			// Verwende invokeAndWait mit Timeout, um blockierte EDT zu vermeiden
			final AtomicBoolean completed = new AtomicBoolean(false);
			// Carries an exception out of the EDT lambda; it is rethrown below only to reach the
			// outer catch and be logged.
			final Exception[] exceptionHolder = new Exception[1];
			
			// Timeout-Thread: greift auf invokeLater zurück, falls invokeAndWait blockiert
			Thread timeoutThread = new Thread(() -> {
				try {
					// If the EDT has not finished the invokeAndWait loop within 1500 ms, the same
					// loop is queued with invokeLater. Both loops re-check isVisible, so a window
					// disposed by one is skipped by the other.
					Thread.sleep(
							CLOSE_WINDOWS_TIMEOUT_MS);
					if (!completed.get()) {
						logger.logWarning(
								"invokeAndWait blockiert - verwende asynchronen Fallback");
						// Verwende invokeLater als Fallback
						EventQueue.invokeLater(() -> {
							try {
								for (Window window : finalWindows) {
									if (window != null && window.isVisible()) {
										try {
											// Entferne alle WindowListener, um weitere Ereignisse zu verhindern
											WindowListener[] listeners = window.getWindowListeners();
											for (WindowListener listener : listeners) {
												window.removeWindowListener(listener);
											}
											
											// Setze Standard-Operation, um automatisches Schließen zu verhindern
											if (window instanceof JFrame) {
												((JFrame) window).setDefaultCloseOperation(
														JFrame.DO_NOTHING_ON_CLOSE);
											} else if (window instanceof JDialog) {
												((JDialog) window).setDefaultCloseOperation(
														JFrame.DO_NOTHING_ON_CLOSE);
											}
											
											// Deaktiviere Modalität, falls gesetzt
											if (window instanceof JDialog) {
												JDialog dialog = (JDialog) window;
												if (dialog.isModal()) {
													dialog.setModal(false);
												}
											}
											
											// Verwende dispose() - wird direkt auf EDT ausgeführt
											window.dispose();
										} catch (Exception e) {
											logger.logWarning(
													"Fehler beim Schliessen eines Fensters: "
															+ e.getMessage());
										}
									}
								}
							} catch (Exception e) {
								logger.logError(
										"Fehler beim Schliessen der Fenster im EDT",
										e);
							}
						});
						completed.set(true);
					}
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}, "CloseWindowsTimeout");
			timeoutThread.setDaemon(true);
			timeoutThread.start();
			
			try {
				EventQueue.invokeAndWait(() -> {
					try {
						for (Window window : finalWindows) {
							if (window != null && window.isVisible()) {
								try {
									// Entferne alle WindowListener, um weitere Ereignisse zu verhindern
									WindowListener[] listeners = window.getWindowListeners();
									for (WindowListener listener : listeners) {
										window.removeWindowListener(listener);
									}
									
									// Setze Standard-Operation, um automatisches Schließen zu verhindern
									if (window instanceof JFrame) {
										((JFrame) window).setDefaultCloseOperation(
												JFrame.DO_NOTHING_ON_CLOSE);
									} else if (window instanceof JDialog) {
										((JDialog) window).setDefaultCloseOperation(
												JFrame.DO_NOTHING_ON_CLOSE);
									}
									
									// Deaktiviere Modalität, falls gesetzt
									if (window instanceof JDialog) {
										JDialog dialog = (JDialog) window;
										if (dialog.isModal()) {
											dialog.setModal(false);
										}
									}
									
									// Verwende dispose() - wird direkt auf EDT ausgeführt
									window.dispose();
								} catch (Exception e) {
									logger.logWarning(
											"Fehler beim Schliessen eines Fensters: "
													+ e.getMessage());
								}
							}
						}
						completed.set(true);
					} catch (Exception e) {
						exceptionHolder[0] = e;
						completed.set(true);
					}
				});
			} catch (Exception e) {
				// invokeAndWait hat Exception geworfen (vermutlich Interrupt)
				// Das ist kein Fehler, sondern erwartet, wenn EDT blockiert ist
				logger.logDebug(
						"invokeAndWait fehlgeschlagen (erwartet bei blockiertem EDT): " +
								e.getMessage());
			}
			
			// Warte auf Timeout-Thread oder Fertigstellung
			try {
				// Waits only 100 ms; the daemon timeout thread may keep sleeping after this method
				// returns.
				timeoutThread.join(100); // Kurze Wartezeit
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			
			// Wenn wir eine Exception erhalten haben, werfe sie
			if (exceptionHolder[0] != null) {
				throw exceptionHolder[0];
			}
			
		} catch (Exception e) {
			logger.logError(
					"Fehler beim Schliessen der Fenster", e);
		}
	}
	
	/**
	 * Führt einen sauberen Shutdown durch (für Shutdown-Hook).
	 */
	private void performCleanShutdown() {
		// The hook thread runs the sequence itself. The JVM waits only for hook threads, so work
		// moved to a new thread could be cut off.
		if (isShuttingDown.get()) {
			logger.logDebug(
					"Shutdown bereits in Gang - ignoriere Shutdown-Hook");
			return;
		}
		
		if (isShuttingDown.compareAndSet(false, true)) {
			try {
				logger.logInfoSafe(
						"Führe sauberen Shutdown durch (Shutdown-Hook)...");
				
				// Führe direkt aus, ohne Thread (für Shutdown-Hook)
				performShutdownWithTimeout(
						ShutdownMode.NORMAL,
						null);
				
			} catch (Exception e) {
				logger.logErrorSafe(
						"Fehler im Shutdown-Hook", e);
				// Erzwinge Beendigung
				LogManager.closeFileHandlersForShutdown();
				Runtime.getRuntime().halt(1);
			}
		} else {
			logger.logDebug(
					"Shutdown bereits gestartet - ignoriere Shutdown-Hook");
		}
	}
	
	/**
	 * Beendet problematische Threads sauber (alternative zu stop()).
	 */
	private void cleanShutdownProblematicThreads() {
		try {
			logger.logInfo("Beende problematische Threads sauber...");
			
			// Beende MySQL Cleanup Thread sauber, falls verfügbar
			shutdownMySQLCleanupThread();
			
			// Beende alle Timer-Threads
			shutdownAllTimers();
			
			// Beende ScheduledExecutorService sauber
			shutdownScheduledExecutors();
			
			// Beende AWT Event Queue sauber
			shutdownAWTEventQueue();
			
			// Garbage Collection anstossen
			System.gc();
			logger.logInfo("Garbage Collection ausgeführt");
			
		} catch (Exception e) {
			logger.logError(
					"Fehler beim sauberen Beenden problematischer Threads", e);
		}
	}
	
	/**
	 * Beendet den MySQL Cleanup Thread sauber.
	 */
	private void shutdownMySQLCleanupThread() {
		try {
			// Loaded by reflection so there is no compile-time dependency on the JDBC driver.
			// Without the driver this throws ClassNotFoundException, which is logged at debug
			// level. checkedShutdown is static, hence invoke(null).
			Class.forName("com.mysql.cj.jdbc.AbandonedConnectionCleanupThread");
			java.lang.reflect.Method
					method = Class.forName(
							"com.mysql.cj.jdbc.AbandonedConnectionCleanupThread").getMethod(
									"checkedShutdown");
			method.invoke(null);
			logger.logInfo("MySQL Cleanup Thread sauber beendet");
		} catch (Exception e) {
			logger.logDebug(
					"MySQL Cleanup Thread konnte nicht beendet werden: " + e.getMessage());
			// MySQL Cleanup Thread ist nicht kritisch - ignorieren
		}
	}
	
	/**
	 * Beendet alle Timer-Threads sauber.
	 */
	private void shutdownAllTimers() {
		try {
			// Alle Timer-Threads finden und sauber beenden
			Map<Thread, StackTraceElement[]> threadMap =
					Thread.getAllStackTraces();
			for (Map.Entry<Thread, StackTraceElement[]> entry : threadMap
					.entrySet()) {
				Thread t = entry.getKey();
				// Case-sensitive substring match on the thread name, so threads such as "Timer-0"
				// and Swing's "TimerQueue" are interrupted as well.
				if (t.getName().contains("Timer") || t.getName().contains("MemoryTimer")) {
					// Timer mit interrupt() beenden
					logger.logInfo("Timer-Thread gefunden: " + t.getName());
					t.interrupt();
				}
			}
			
			// Warte kurz, damit Timer sich beenden können
			Thread.sleep(500);
			
		} catch (Exception e) {
			logger.logDebug(
					"Timer konnten nicht sauber beendet werden: " + e.getMessage());
		}
	}
	
	/**
	 * Beendet alle ScheduledExecutorService sauber.
	 */
	private void shutdownScheduledExecutors() {
		try {
			logger.logInfo("Beende Scheduled Executor Services...");
			
			// Beende den zentralen ThreadManager (enthält alle ScheduledExecutorService)
			ThreadManager.getInstance().forceShutdownAllExecutors();
			logger
					.logInfo("ThreadManager ScheduledExecutorService beendet");
			
			// Warte kurz, damit ScheduledExecutorService sich beenden können
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				logger.logWarning(
						"ScheduledExecutorService Shutdown wurde unterbrochen");
				Thread.currentThread().interrupt();
			}
			
			// Überprüfe, ob noch aktive Threads vorhanden sind
			Map<Thread, StackTraceElement[]> threadMap =
					Thread.getAllStackTraces();
			int poolThreadCount = 0;
			int nonDaemonCount = 0;
			
			for (Map.Entry<Thread, StackTraceElement[]> entry : threadMap
					.entrySet()) {
				Thread t = entry.getKey();
				// Zähle Executor-Pool-Threads
				if (t.getName().contains("pool-") && t.getName().contains("thread-")) {
					poolThreadCount++;
					logger.logDebug(
							"ScheduledExecutorService Thread: " + t.getName() + " (Daemon: "
									+ t.isDaemon() + ")");
					
					// Beende Nicht-Daemon Threads sicherheitshalber
					if (!t.isDaemon()) {
						nonDaemonCount++;
						logger.logWarning(
								"Nicht-Daemon ScheduledExecutorService Thread gefunden: " + t.getName());
						t.interrupt();
					}
				}
			}
			
			if (nonDaemonCount > 0) {
				logger.logInfo(
						"Scheduled Executor Services beendet (" + poolThreadCount + " Threads, " + nonDaemonCount
								+ " Nicht-Daemon unterbrochen)");
			} else {
				logger.logInfo(
						"Scheduled Executor Services sauber beendet (" + poolThreadCount + " Daemon-Threads)");
			}
			
		} catch (Exception e) {
			logger.logDebug(
					"Scheduled Executor Services konnten nicht beendet werden: " + e.getMessage());
		}
	}
	
	/**
	 * Beendet die AWT Event Queue sauber.
	 */
	private void shutdownAWTEventQueue() {
		try {
			// Leere Task einreihen, um AWT-Shutdown auszulösen
			EventQueue.invokeLater(() -> {
			});
			
			// Überprüfe, ob noch aktive AWT-Threads vorhanden sind, und unterbreche sie
			Map<Thread, StackTraceElement[]> threadMap =
					Thread.getAllStackTraces();
			int awtThreadCount = 0;
			
			for (Map.Entry<Thread, StackTraceElement[]> entry : threadMap
					.entrySet()) {
				Thread t = entry.getKey();
				// Only threads whose names contain "AWT-Shutdown" are counted and interrupted.
				if (t.getName().contains("AWT-Shutdown")) {
					awtThreadCount++;
					logger.logDebug("AWT-Thread: " + t.getName());
					t.interrupt();
				}
			}
			
			logger
					.logInfo("AWT Event Queue geleert (" + awtThreadCount + " AWT-Shutdown-Threads)");
			
		} catch (Exception e) {
			logger
					.logDebug(
							"AWT Event Queue konnte nicht geleert werden: " + e.getMessage());
		}
	}
	
	/**
	 * Schließt alle Datenbankverbindungen sauber.
	 */
	private void shutdownAllDatabaseConnections() {
		try {
			logger.logInfo("Schliesse alle Datenbankverbindungen...");
			
			// 1. Hauptdatenbank-Verbindung schließen
			try {
				// The main connection closes before the cache is cleared; a failure here is logged
				// and the cache is still cleared.
				DBManager.disconnect();
				logger
						.logInfo("Hauptdatenbank-Verbindung geschlossen");
			} catch (Exception e) {
				logger.logWarning("Fehler beim Schliessen der Hauptdatenbank: " + e.getMessage());
			}
			
			// 2. Offene Datenbankressourcen freigeben
			closeOpenDatabaseResources();
			
			logger
					.logInfo("Alle Datenbankverbindungen erfolgreich geschlossen");
			
		} catch (Exception e) {
			logger.logError("Fehler beim Schliessen der Datenbankverbindungen", e);
		}
	}
	
	/**
	 * Leert den DatabaseCache und wartet kurz auf ausstehende Operationen.
	 */
	private void closeOpenDatabaseResources() {
		try {
			// Cache leeren
			DatabaseCache
					.getInstance().clear();
			logger.logInfo("DatabaseCache geleert");
			
			// Warte kurz, damit pending Operations abgeschlossen werden können
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				logger.logWarning("DatabaseResources Shutdown wurde unterbrochen");
				Thread.currentThread().interrupt();
			}
			
		} catch (Exception e) {
			logger.logDebug("Fehler beim Schliessen offener Datenbankressourcen: " + e.getMessage());
		}
	}
	
	/**
	 * Startet die Anwendung neu, nachdem alle Ressourcen freigegeben wurden.
	 *
	 * <p>Der Neustart durchläuft denselben Ablauf wie ein Shutdown mit Fallback:</p>
	 * <ol>
	 *   <li>Hintergrundprozesse und Datenbankverbindungen werden geordnet beendet.</li>
	 *   <li>Danach wird die Lock-Datei freigegeben und der neue Prozess gestartet.</li>
	 *   <li>Zuletzt beendet sich die aktuelle Instanz.</li>
	 * </ol>
	 *
	 * @return {@code true} wenn der Neustart eingeleitet wurde und {@code false} wenn bereits ein Shutdown laeuft.
	 */
	public boolean restartApplication() {
		if (isShuttingDown.get()) {
			logger
					.logWarning(
							"Neustart abgebrochen: Shutdown läuft bereits");
			return false;
		}
		
		// The flag is only checked here and is set inside shutdownWithFallback. Two racing
		// restarts can both pass this check; the loser gets false there and shows the manual
		// restart message.
		final Runnable restartWork =
				() -> {
				try {
				logger
						.logInfo("Starte Anwendungs-Neustart (Worker-Thread)...");
				
				try {
					SwingUtilities.invokeAndWait(() -> {
						try {
							LoadingDialog.hideDialog();
						} catch (Exception ignored) {
							// Ladefenster ist ohnehin nur optional.
						}
					});
				} catch (Exception e) {
					logger
							.logDebug(
									"LoadingDialog vor Neustart: " + e.getMessage());
				}
				
				// Arbeitsverzeichnis = Verzeichnis der laufenden Anwendung
				java.io.File appLocation =
						new java.io.File(ShutdownManager.class.getProtectionDomain().getCodeSource()
								.getLocation().toURI());
				// For a JAR or EXE the parent is the folder holding the file. For a class
				// directory it is that directory's parent. toURI keeps encoded characters such as
				// spaces from breaking the path.
				java.io.File appDir = appLocation.getParentFile();
				if (appDir == null || !appDir.isDirectory()) {
					appDir = new java.io.File(System
							.getProperty("user.dir"));
				}
				
				// Neu-Start-Befehl ermitteln
				// Priorität: 1. Laufende EXE, 2. EXE im gleichen Verzeichnis, 3. JAR/Klassen
				final ProcessBuilder pb;
				final String execMode;
				
				// Priority: the running EXE, then an executable EXE with the fixed name next to
				// the code location, then java -jar, then a class-path start.
				if (appLocation.getName().toLowerCase().endsWith(".exe")) {
					// Laufende Instanz ist eine EXE → Neustart mit dieser EXE
					pb = new ProcessBuilder(appLocation.getAbsolutePath());
					execMode = "EXE-Modus";
				} else {
					// Laufende Instanz ist JAR/Klassen → prüfe ob Cidaris.exe im gleichen Verzeichnis liegt
					java.io.File
							exeInSameDir = new java.io.File(appDir, "Cidaris.exe");
					if (exeInSameDir.exists() && exeInSameDir.canExecute()) {
						// EXE im gleichen Verzeichnis gefunden
						pb = new ProcessBuilder(exeInSameDir.getAbsolutePath());
						execMode = "EXE aus JAR-Verzeichnis";
					} else if (appLocation.getName().toLowerCase().endsWith(".jar")) {
						// JAR-Modus ohne EXE
						String javaBin =
								System.getProperty("java.home") + java.io.File.separator + "bin"
										+ java.io.File.separator + "java";
						pb = new ProcessBuilder(javaBin, "-jar", appLocation.getAbsolutePath());
						execMode = "JAR-Modus";
					} else {
						// Entwicklungsmodus → Klassenpfad-Start
						String javaBin =
								System.getProperty("java.home") + java.io.File.separator + "bin"
										+ java.io.File.separator + "java";
						String classpath = System.getProperty("java.class.path");
						if (classpath == null || classpath.isEmpty()) {
							throw new IllegalStateException(
									"java.class.path ist leer – Neustart im Entwicklungsmodus nicht möglich");
						}
						// Only the class path is carried over, with starter.Main as entry point.
						// In every mode, JVM options and program arguments of the running process
						// are not passed to the new one.
						pb = new ProcessBuilder(javaBin, "-cp", classpath, "starter.Main");
						execMode = "Entwicklungsmodus";
					}
				}

				pb.directory(appDir);
				
				logger
						.logInfo(
								"Neustart (" + execMode + "), Arbeitsverzeichnis: "
										+ appDir.getAbsolutePath());
				
				// Nach dem Schliessen der Datenbankverbindungen wird zuerst die Lock-Datei freigegeben
				// und erst danach der neue Prozess gestartet; danach beendet sich Cidaris endgültig.
				final Runnable afterDatabaseClosed =
						() -> {
						// The lock file goes first, so the new instance's single-instance check
						// does not find this still-running process.
						SingleInstanceManager.deleteLockFile();
						logger
								.logInfo(
										"Lock-Datei freigegeben für Neustart");
						
						try {
							// A failed start is only logged. The shutdown then goes on and the
							// process exits without a successor.
							pb.start();
							logger.logInfo("Neuer Prozess gestartet");
						} catch (IOException startEx) {
							logger
									.logError("Neuer Prozess konnte nicht gestartet werden", startEx);
						}
						
						// Kurze Wartezeit, danach beendet sich die aktuelle Instanz endgültig.
						try {
							// This 1500 ms pause runs on the shutdown thread and counts toward the
							// 90000 ms fallback window.
							Thread.sleep(1500);
						} catch (InterruptedException e) {
							Thread.currentThread().interrupt();
						}
					};
					if (!shutdownWithFallback(
							90000,
							ShutdownMode.RESTART,
							afterDatabaseClosed)) {
						logger
								.logWarning(
										"Neustart-Shutdown konnte nicht gestartet werden");
							SwingUtilities.invokeLater(() -> {
								ShutdownLoadingDialog.hideDialog();
								javax.swing.JOptionPane.showMessageDialog(null,
										"Die Verbindung wurde gespeichert, aber der automatische Neustart konnte nicht gestartet werden.\n\nBitte Cidaris manuell neu starten.",
										"Neustart erforderlich",
										javax.swing.JOptionPane.WARNING_MESSAGE);
							});
					}
				} catch (Exception e) {
					logger.logError(
							"Fehler beim Neustart der Anwendung", e);
					// Fallback: Normaler Shutdown mit Hinweis, dass manueller Neustart noetig ist.
					if (!shutdownWithFallback(
							60000,
							ShutdownMode.NORMAL,
							null)) {
						SwingUtilities.invokeLater(() -> {
							ShutdownLoadingDialog.hideDialog();
							javax.swing.JOptionPane.showMessageDialog(null,
									"Die Verbindung wurde gespeichert, aber der Neustart ist fehlgeschlagen.\n\nBitte Cidaris manuell neu starten.",
									"Neustart erforderlich",
									javax.swing.JOptionPane.WARNING_MESSAGE);
						});
					}
				}
		};
			
		// On the EDT a non-daemon worker takes over, because shutdownWithFallback blocks in join
		// and the work calls invokeAndWait, which may not run on the EDT. Off the EDT the caller
		// runs the work itself and blocks until the process halts or the 90000 ms limit passes.
		if (SwingUtilities.isEventDispatchThread()) {
			final Thread restartThread =
					new Thread(restartWork, "Cidaris-Restart");
			restartThread.setDaemon(false);
			restartThread.start();
		} else {
			restartWork.run();
		}
		// True only means the restart was handed off or attempted; a failure later is reported by
		// dialog, not by this value.
		return true;
	}
	
	/**
	 * Prüft, ob das Programm gerade beendet wird.
	 * 
	 * @return true, wenn Shutdown in Gang ist
	 */
	public boolean isShuttingDown() {
		return isShuttingDown.get();
	}
	
	/**
	 * Registriert einen WindowListener für das Hauptfenster,
	 * um auf das Schließen des Fensters zu reagieren.
	 * 
	 * @param window
	 *            das Hauptfenster
	 */
	public void registerWindowListener(Window window) {
		window.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				// Every close request on this window goes through shutdown(), so repeated clicks
				// are ignored by its flag.
				shutdown();
			}
		});
	}
	
	/**
	 * Erzwingt einen sofortigen Shutdown ohne Warten auf Threads.
	 * Nur für kritische Situationen verwenden!
	 */
	public void forceShutdown() {
		// Runs on the calling thread and halts with exit code 0 on both the success and the error
		// path.
		logger.logInfo("Erzwinge sofortigen Shutdown...");
		
		try {
			// Beende alle Timer sofort
			stopAllTimers();
			
			// Schließe alle Fenster sofort
			closeAllWindowsImmediately();
			
			// Beende alle Datenbankverbindungen sofort
			forceCloseDatabaseConnections();
			
			// Schließe Log-Dateien, falls nicht bereits durch shutdown geschlossen
			LogManager.closeFileHandlersForShutdown();
			
			// Letzter Fallback - erzwinge Exit
			Runtime.getRuntime().halt(0);
			
		} catch (Exception e) {
			logger.logError("Fehler beim erzwungenen Shutdown", e);
			// Schließe Log-Dateien, falls nicht bereits durch shutdown geschlossen
			LogManager.closeFileHandlersForShutdown();
			// Absoluter Fallback
			Runtime.getRuntime().halt(0);
		}
	}
	
	/**
	 * Stoppt alle Timer sofort.
	 */
	private void stopAllTimers() {
		try {
			// Alle laufenden Timer stoppen
			logger.logInfo("Stoppe alle Timer...");
			
			// Warte kurz, damit Timer sich beenden können
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				logger.logWarning("Timer Shutdown wurde unterbrochen");
				Thread.currentThread().interrupt();
			}
			
		} catch (Exception e) {
			logger.logDebug("Fehler beim Stoppen der Timer: " + e.getMessage());
		}
	}
	
	/**
	 * Schließt alle Fenster sofort.
	 */
	private void closeAllWindowsImmediately() {
		try {
			logger.logInfo("Schliesse alle Fenster sofort...");
			// Two passes: listeners are removed and close operations set on every window first,
			// then the visible ones are disposed. This runs on the calling thread, not on the EDT.
			Window[] windows = Window.getWindows();
			
			// Zuerst bei allen Fenstern die Ereignisverarbeitung unterbinden
			for (Window window : windows) {
				if (window != null) {
					// Entferne alle WindowListener, um weitere Ereignisse zu verhindern
					WindowListener[] listeners = window.getWindowListeners();
					for (WindowListener listener : listeners) {
						window.removeWindowListener(listener);
					}
					
					// Setze Standard-Operation, um automatisches Schließen zu verhindern
					if (window instanceof JFrame) {
						((JFrame) window).setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
					} else if (window instanceof JDialog) {
						((JDialog) window).setDefaultCloseOperation(
								JFrame.DO_NOTHING_ON_CLOSE);
					}
				}
			}
			
			// Jetzt schließen
			for (Window window : windows) {
				if (window != null && window.isVisible()) {
					try {
						// Verwende direktes dispose() für sofortige Beendigung
						window.dispose();
					} catch (Exception e) {
						logger.logWarning(
								"Fehler beim sofortigen Schliessen eines Fensters: "
										+ e.getMessage());
					}
				}
			}
			
			// Leeren Task einreihen, damit ausstehende Ereignisse verarbeitet werden
			EventQueue.invokeLater(() -> {
			});
			
		} catch (Exception e) {
			logger.logError(
					"Fehler beim sofortigen Schliessen der Fenster", e);
		}
	}
	
	/**
	 * Schließt alle Datenbankverbindungen sofort (erzwungenermaßen).
	 */
	private void forceCloseDatabaseConnections() {
		try {
			logger.logInfo("Erzwinge Schliessen aller Datenbankverbindungen...");
			
			// Hauptdatenbank-Verbindung erzwungenermaßen schließen
			try {
				DBManager.disconnect();
				logger
						.logInfo(
								"Hauptdatenbank-Verbindung erzwungenermassen geschlossen");
			} catch (Exception e) {
				logger
						.logWarning(
								"Fehler beim erzwungenen Schliessen der Hauptdatenbank: "
										+ e.getMessage());
			}
			
			// Sofortige Bereinigung aller Ressourcen
			System.gc();
			
			// Kurze Wartezeit, um Verbindungen zu schließen
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				logger
						.logDebug(
								"Wartezeit beim erzwungenen Datenbank-Schliessen unterbrochen (erwartet)");
			}
			
			logger
					.logInfo(
							"Alle Datenbankverbindungen erzwungenermassen geschlossen");
			
		} catch (Exception e) {
			logger.logError(
					"Fehler beim erzwungenen Schliessen der Datenbankverbindungen", e);
		}
	}
	
	/**
	 * Beendet alle Tasks für Update-Vorgang (entfernt Sperren).
	 * Diese Methode wird nur für Update-Vorgänge verwendet.
	 */
	public void shutdownAllTasksForUpdate() {
		// This sets no shutdown flag and does not halt, so the process keeps running afterwards.
		// Other processes are ended first, before local resources are released.
		logger.logInfo("Beende alle Cidaris-Tasks für Update...");
		
		try {
			// 1. Beende alle anderen Cidaris-Prozesse
			killAllCidarisProcesses();
			
			// 2. Beende sofortiges Speichern
			ImmediateSaveManager.shutdown();
			logger.logInfo("Sofortiges Speichern beendet");
			
			// 2. Beende ThreadManager
			ThreadManager.getInstance().forceShutdownAllExecutors();
			logger.logInfo("ThreadManager heruntergefahren");
			
			// 3. Beende Cache-System
			CacheManager.getInstance().shutdown();
			logger.logInfo("Cache-System heruntergefahren");
			
			// 4. Beende alle Backup-Threads
			stopBackupManager();
			
			// 5. Beende alle Timer
			stopAllTimers();
			
			// 5. Beende alle Datenbankverbindungen
			forceCloseDatabaseConnections();
			logger.logInfo("Alle Datenbankverbindungen geschlossen");
			
			// 6. Beende alle SwingWorker-Tasks
			cancelAllSwingWorkers();
			
			// 7. Schließe alle Fenster
			closeAllWindowsImmediately();
			logger.logInfo("Alle Fenster geschlossen");
			
			// 8. Lösche Lock-Datei
			SingleInstanceManager.deleteLockFile();
			logger.logInfo("Lock-Datei gelöscht");
			
			// 9. Kurze Wartezeit, damit Threads sich beenden können
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				logger.logWarning("Update-Shutdown wurde unterbrochen");
				Thread.currentThread().interrupt();
			}
			
			logger.logInfo("Alle Cidaris-Tasks für Update beendet");
			
		} catch (Exception e) {
			logger.logError("Fehler beim Beenden der Tasks für Update", e);
		}
	}
	
	/**
	 * Beendet alle anderen Cidaris-Prozesse.
	 */
	private void killAllCidarisProcesses() {
		try {
			logger.logInfo("Suche nach anderen Cidaris-Prozessen...");
			
			// Aktuelle Prozess-ID ermitteln
			String currentPid = getCurrentProcessId();
			logger.logInfo("Aktuelle Prozess-ID: " + currentPid);
			
			// Alle Java-Prozesse mit Cidaris-Signatur finden und beenden
			ProcessBuilder pb = new ProcessBuilder("wmic", "process", "where", 
					"name='java.exe'", "get", "ProcessId,CommandLine", "/format:csv");
			Process process = pb.start();
			
			java.io.BufferedReader reader = new java.io.BufferedReader(
					new InputStreamReader(process.getInputStream()));
			String line;
			int killedCount = 0;
			
			while ((line = reader.readLine()) != null) {
				if (line.contains("ProcessId") || line.isEmpty() || !line.contains(",")) {
					continue; // Header und leere Zeilen überspringen
				}
				
				String[] parts = line.split(",");
				if (parts.length >= 3) {
					String pid = parts[parts.length - 1].trim();
					String commandLine = parts[1].trim();
					
					// Prüfe, ob es sich um einen Cidaris-Prozess handelt
					if ((commandLine.contains("starter.Main") || 
							commandLine.contains("Cidaris") ||
							commandLine.contains("Cidaris_Version.jar")) &&
						!pid.equals(currentPid)) {
						
						logger.logInfo("Gefundener Cidaris-Prozess (PID: " + pid + ") - wird beendet");
						
						try {
							// Prozess beenden
							ProcessBuilder killPb = new ProcessBuilder("taskkill", "/F", "/PID", pid);
							Process killProcess = killPb.start();
							// Waits for each kill to finish; the 2000 ms pause below happens only
							// if at least one process was ended.
							killProcess.waitFor();
							killedCount++;
							logger.logInfo("Cidaris-Prozess (PID: " + pid + ") erfolgreich beendet");
						} catch (Exception e) {
							logger.logWarning("Konnte Cidaris-Prozess (PID: " + pid + ") nicht beenden: " + e.getMessage());
						}
					}
				}
			}
			
			if (killedCount > 0) {
				logger.logInfo("Insgesamt " + killedCount + " andere Cidaris-Prozesse beendet");
				// Warte kurz, damit Prozesse sich beenden können
				Thread.sleep(2000);
			} else {
				logger.logInfo("Keine anderen Cidaris-Prozesse gefunden");
			}
			
		} catch (Exception e) {
			logger.logError("Fehler beim Beenden anderer Cidaris-Prozesse", e);
		}
	}
	
	/**
	 * Ermittelt die aktuelle Prozess-ID.
	 */
	private String getCurrentProcessId() {
		try {
			// On common JVMs the name has the form pid@hostname, so the part before '@' is taken.
			String processName = java.lang.management.ManagementFactory.getRuntimeMXBean().getName();
			return processName.split("@")[0];
		} catch (Exception e) {
			logger.logError("Fehler beim Ermitteln der Prozess-ID", e);
			return "unknown";
		}
	}
	
	/**
	 * Stoppt den BackupManager.
	 */
	private void stopBackupManager() {
		try {
			// Verwende Reflection, um BackupManager zu stoppen (falls verfügbar)
			Class<?> backupManagerClass = Class.forName("util.BackupManager");
			java.lang.reflect.Method shutdownMethod = backupManagerClass.getMethod("shutdown");
			shutdownMethod.invoke(null);
			logger.logInfo("BackupManager gestoppt");
		} catch (Exception e) {
			logger.logDebug("BackupManager konnte nicht gestoppt werden (möglicherweise nicht aktiv): " + e.getMessage());
		}
	}
	
	/**
	 * Beendet alle SwingWorker-Tasks.
	 * Verwendet geordnete Beendigung mit Wartezeit für laufende Threads.
	 */
	private void cancelAllSwingWorkers() {
		try {
			logger.logInfo("Beende alle SwingWorker-Tasks geordnet...");
			
			// Finde alle SwingWorker-Threads
			Map<Thread, StackTraceElement[]> threadMap =
					Thread.getAllStackTraces();
			
			// Protokolliere aktive SwingWorker-Threads
			for (Map.Entry<Thread, StackTraceElement[]> entry : threadMap
					.entrySet()) {
				Thread t = entry.getKey();
				StackTraceElement[] stack = entry.getValue();
				
				// Prüfe, ob Thread ein SwingWorker ist
				boolean isSwingWorker = false;
				// A thread counts as a SwingWorker when any frame's class name contains
				// "SwingWorker". Stacks are snapshots taken by getAllStackTraces.
				for (StackTraceElement element : stack) {
					if (element.getClassName().contains("SwingWorker")) {
						isSwingWorker = true;
						break;
					}
				}
				
				if (isSwingWorker) {
					logger.logInfo("SwingWorker-Thread gefunden: " + t.getName());
				}
			}
			
			// Warte kurz, damit SwingWorker ihre Arbeit beenden können
			try {
				Thread.sleep(500); // Halbe Sekunde Wartezeit
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			
			// Prüfe erneut und unterbreche nur noch laufende Threads
			threadMap = Thread.getAllStackTraces();
			int stillActiveCount = 0;
			for (Map.Entry<Thread, StackTraceElement[]> entry : threadMap
					.entrySet()) {
				Thread t = entry.getKey();
				StackTraceElement[] stack = entry.getValue();
				
				boolean isSwingWorker = false;
				for (StackTraceElement element : stack) {
					if (element.getClassName().contains("SwingWorker")) {
						isSwingWorker = true;
						break;
					}
				}
				
				if (isSwingWorker) {
					stillActiveCount++;
					// Nur unterbrechen, wenn Thread noch läuft
					if (t.isAlive() && !t.isInterrupted()) {
						logger.logWarning("SwingWorker-Thread noch aktiv nach Wartezeit: " + t.getName() + " - wird unterbrochen");
						t.interrupt();
					}
				}
			}
			
			if (stillActiveCount == 0) {
				logger.logInfo("Alle SwingWorker-Tasks geordnet beendet");
			} else {
				logger.logInfo(
						"SwingWorker-Tasks beendet (geordnet oder erzwungen): " + stillActiveCount);
			}
			
		} catch (Exception e) {
			logger.logDebug("Fehler beim Beenden der SwingWorker-Tasks: " + e.getMessage());
		}
	}
	
}
