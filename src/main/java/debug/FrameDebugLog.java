/*
 * Keeps a single log window, created lazily, and appends text to its read-only text area. Every
 * static entry point runs its work on the Swing event thread and creates the window under LOCK if
 * it does not exist yet. Text sent before showWindow is called is therefore kept, and it appears
 * once the window is made visible. getInstance returns that same window; when called from another
 * thread, it waits for the event thread to finish.
 */
package debug;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Window;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import util.UIUtils;

/**
 * Debug-Log-Fenster für System.out- und System.err-Ausgaben
 * und Java-Logging.
 */
public class FrameDebugLog extends JFrame {

	/**
	 * LOCK guards instance; each creation and each read of instance happens inside it.
	 */
	private static final Object LOCK = new Object();
	private static FrameDebugLog instance = null;

	private final JTextArea textArea;

	private FrameDebugLog() {
		setTitle("Debug Log");
		setSize(920, 560);
		setMinimumSize(new Dimension(480, 280));
		// Closing only hides the window, so the instance and its text survive and showWindow can
		// reopen it.
		setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);
		setLayout(new BorderLayout());
		setType(Window.Type.NORMAL);
		setAlwaysOnTop(true);

		if (UIUtils.ICON != null) {
			setIconImage(UIUtils.getAppIconImage());
		}

		textArea = new JTextArea();
		textArea.setEditable(false);
		textArea.setFont(new Font("Monospaced", Font.PLAIN, 12));
		JScrollPane scrollPane = new JScrollPane(textArea);
		add(scrollPane, BorderLayout.CENTER);
	}

	public static void showWindow() {
		SwingUtilities.invokeLater(() -> {
			synchronized (LOCK) {
				if (instance == null) {
					instance = new FrameDebugLog();
				}
				instance.setVisible(true);
			}
		});
	}

	/**
	 * Thread-sicher: hängt Text an das Debug-Log an.
	 */
	public static void appendTextAsync(String text) {
		// Null or empty text is dropped without scheduling any event-thread work.
		if (text == null || text.isEmpty()) {
			return;
		}
		SwingUtilities.invokeLater(() -> {
			synchronized (LOCK) {
				if (instance == null) {
					instance = new FrameDebugLog();
				}
				instance.textArea.append(text);
				// Moving the caret to the document end makes the scroll pane follow the newest
				// text.
				instance.textArea.setCaretPosition(instance.textArea.getDocument().getLength());
			}
		});
	}

	public static FrameDebugLog getInstance() {
		if (SwingUtilities.isEventDispatchThread()) {
			synchronized (LOCK) {
				if (instance == null) {
					instance = new FrameDebugLog();
				}
				return instance;
			}
		}
		// A one-element array lets the lambda pass the instance out of invokeAndWait.
		final FrameDebugLog[] holder = new FrameDebugLog[1];
		try {
			SwingUtilities.invokeAndWait(() -> {
				synchronized (LOCK) {
					if (instance == null) {
						instance = new FrameDebugLog();
					}
					holder[0] = instance;
				}
			});
		} catch (Exception e) {
			// If the task cannot run on the event thread, including an interrupt while waiting,
			// the failure surfaces as IllegalStateException.
			throw new IllegalStateException("FrameDebugLog konnte nicht erstellt werden", e);
		}
		return holder[0];
	}

	public void appendText(String text) {
		appendTextAsync(text);
	}

	public void clear() {
		// Acts on the shared static instance, not on this object, and does nothing if no window
		// has been created yet.
		SwingUtilities.invokeLater(() -> {
			synchronized (LOCK) {
				if (instance != null) {
					instance.textArea.setText("");
				}
			}
		});
	}
}
