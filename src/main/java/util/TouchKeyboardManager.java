package util;

import core.Config;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Container;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.AWTEventListener;
import java.awt.event.FocusEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

import javax.swing.JEditorPane;
import javax.swing.JFormattedTextField;
import javax.swing.JFrame;
import javax.swing.JPasswordField;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * ============================================================
 * TouchKeyboardManager - Zentraler System-Tastatur Manager
 * 
 * Verwendet globale AWT-Event-Listener die automatisch
 * alle Klicks und Fokus-Wechsel überwachen.
 * 
 * Die Tastatur wird geöffnet, wenn eine Textfeld-Komponente den Fokus
 * erhält, und geschlossen, wenn außerhalb eines Textfelds geklickt wird.
 * ============================================================
 */
public final class TouchKeyboardManager {

    /**
     * Shared application logger used by the listener and worker threads.
     */
    private static final LogManager logger = LogManager.getInstance();
    /**
     * Lazily created singleton; getInstance() is synchronized so only one instance is ever built.
     */
    private static TouchKeyboardManager instance;

    /** Pfad zur modernen Touch-Tastatur (Windows 10/11) */
    private static final String TABTIP_PATH = "C:\\Program Files\\Common Files\\microsoft shared\\ink\\TabTip.exe";

    /** Tracking ob WIR TabTip gestartet haben (nicht die Windows-Taskleiste) */
    private volatile boolean keyboardOpenedByUs = false;

    // Globale Listener
    private AWTEventListener globalFocusListener;
    /**
     * Global listeners are kept in fields so uninstall() can remove exactly the same instances.
     */
    private AWTEventListener globalClickListener;
    private boolean installed = false;

    /**
     * Registrierte Top-Level-Fenster aus {@link #installKeyboardSupport}.
     * Global installierte AWT-Listener feuern für alle Klicks — nur Klicks in diesen
     * Fenstern (und deren Unterfenstern) dürfen die Tastatur schließen.
     */
    private static final Set<Window> REGISTERED_ROOTS =
            Collections.newSetFromMap(new WeakHashMap<Window, Boolean>());
    /**
     * WeakHashMap is not thread-safe, so every access to REGISTERED_ROOTS goes through this lock.
     */
    private static final Object ROOTS_LOCK = new Object();

    private TouchKeyboardManager() { }

    public static synchronized TouchKeyboardManager getInstance() {
        if (instance == null) {
            instance = new TouchKeyboardManager();
        }
        return instance;
    }

    // ==================== Einstellungen ====================

    public boolean isSystemKeyboardMode() {
        // Any value other than "system", compared case-insensitively, disables the system
        // keyboard. This includes the default "disabled".
        return "system".equalsIgnoreCase(Config.get("virtual.keyboard.mode", "disabled"));
    }

    // ==================== Tastatur öffnen/schließen ====================

    /**
     * Öffnet die Windows Touch-Tastatur, sofern sie nicht bereits von uns geöffnet wurde.
     */
    public void showKeyboard() {
        // The flag is set before the worker thread starts, so repeated focus events do not launch
        // several keyboard processes.
        if (keyboardOpenedByUs) return;
        keyboardOpenedByUs = true;
        // The process is started off the calling thread, so the event dispatch thread is not
        // blocked while it starts.
        new Thread(() -> {
            try {
                // TabTip.exe starten, Fallback auf osk.exe falls TabTip nicht existiert
                File tabTip = new File(TABTIP_PATH);
                if (tabTip.exists()) {
                    new ProcessBuilder(TABTIP_PATH).start();
                } else {
                    new ProcessBuilder("osk.exe").start();
                    logger.logWarning("TabTip.exe nicht gefunden, Fallback auf osk.exe");
                }
                logger.logDebug("System-Tastatur geoeffnet");
            } catch (Exception e) {
                // Resetting the flag lets the next focus event try again after a failed start.
                keyboardOpenedByUs = false;
                logger.logWarning("System-Tastatur konnte nicht geoeffnet werden: " + e.getMessage());
            }
        }, "TouchKeyboard-Show").start();
    }

    /**
     * Schließt die Windows Touch-Tastatur NUR WENN WIR SIE GEÖFFNET HABEN.
     */
    public void hideKeyboard() {
        // A keyboard we did not open, for example one opened from the Windows taskbar, is never
        // closed here.
        if (!keyboardOpenedByUs) return;
        // The flag is cleared before the kill runs, so a focus event right after this can open the
        // keyboard again.
        keyboardOpenedByUs = false;
        new Thread(() -> {
            try {
                // Beide Tastaturen beenden
                ProcessBuilder pb = new ProcessBuilder("cmd", "/c",
                        "taskkill /IM TabTip.exe /F >nul 2>&1 & " +
                        "taskkill /IM osk.exe /F >nul 2>&1");
                // Both processes are killed because the flag does not record which one was
                // started. "&" runs the second taskkill even if the first finds nothing.
                pb.redirectErrorStream(true);
                pb.start();
                logger.logDebug("System-Tastatur geschlossen");
            } catch (Exception e) {
                logger.logWarning("System-Tastatur konnte nicht geschlossen werden: " + e.getMessage());
            }
        }, "TouchKeyboard-Hide").start();
    }

    // ==================== Main-Window registrieren ====================

    public void installKeyboardSupport(JFrame frame) {
        // The mode is checked on every call, so no frame is registered while the system keyboard
        // is disabled.
        if (!isSystemKeyboardMode()) {
            return;
        }

        if (frame != null) {
            synchronized (ROOTS_LOCK) {
                // Later frames are still registered after the listeners are installed, and their
                // clicks can then close the keyboard.
                REGISTERED_ROOTS.add(frame);
            }
        }

        // The global listeners are added only once, however many frames register.
        if (installed) return;

        // Globale AWT-Listener installieren
        installGlobalFocusListener();
        installGlobalClickListener();

        installed = true;
        logger.logInfo("System-Tastatur-Support installiert auf: " + (frame != null ? frame.getTitle() : "null"));
    }

    /**
     * Nur Events aus einem registrierten Fenster oder einem Fenster mit diesem als Owner
     * dürfen außerhalb des Textfelds die Windows-Tastatur schließen.
     */
    private static boolean belongsToRegisteredRootHierarchy(Window win) {
        if (win == null) {
            return false;
        }
        List<Window> snapshot;
        synchronized (ROOTS_LOCK) {
            // Copying under the lock lets the walk below run without holding it while it calls
            // into Swing.
            snapshot = new ArrayList<Window>(REGISTERED_ROOTS);
        }
        for (Window root : snapshot) {
            // Disposed roots are skipped, so their windows no longer count even before they are
            // collected.
            if (root == null || !root.isDisplayable()) {
                continue;
            }
            if (win == root) {
                return true;
            }
            // The owner chain is walked so dialogs owned by a registered frame, directly or
            // through other windows, also count.
            for (Window walk = win; walk != null; walk = walk.getOwner()) {
                if (walk == root) {
                    return true;
                }
            }
        }
        return false;
    }

    // ==================== Fallback: Explizite Komponenten (optional) ====================

    public void installFocusListeners(Container container) {
        // Globale Listener machen alles automatisch.
    }

    // ==================== Globale Listener ====================

    private boolean isTextInputComponent(Component c) {
        // Text fields count even when not editable; only JEditorPane, and its subclasses, is
        // checked for editability.
        if (c instanceof JTextField || c instanceof JTextArea
                || c instanceof JPasswordField || c instanceof JFormattedTextField) {
            return true;
        }
        if (c instanceof JEditorPane) {
            return ((JEditorPane) c).isEditable();
        }
        return false;
    }

    /**
     * Globaler FOCUS_GAINED-Listener.
     * Öffnet TabTip NUR wenn eine Textfeld-Komponente Fokus bekommt.
     */
    private void installGlobalFocusListener() {
        if (globalFocusListener != null) return;
        globalFocusListener = event -> {
            // FOCUS_EVENT_MASK also delivers FOCUS_LOST, which must not open the keyboard.
            if (event.getID() != FocusEvent.FOCUS_GAINED) return;
            FocusEvent fe = (FocusEvent) event;
            Component source = fe.getComponent();
            if (isTextInputComponent(source)) {
                // Textfeld hat Fokus bekommen -> TabTip oeffnen
                showKeyboard();
            }
        };
        Toolkit.getDefaultToolkit().addAWTEventListener(globalFocusListener, AWTEvent.FOCUS_EVENT_MASK);
    }

    /**
     * Globaler MOUSE_PRESSED-Listener.
     * Schließt TabTip wenn unter dem Mauszeiger kein Textfeld liegt.
     *
     * Voraussetzungen (alle müssen erfüllt sein):
     * 1. TabTip wurde von uns gestartet (keyboardOpenedByUs)
     * 2. Der Klick gehört zu einem registrierten Anwendungsfenster
     * 3. Das geklickte Element ist KEIN Textfeld
     */
    private void installGlobalClickListener() {
        if (globalClickListener != null) return;
        globalClickListener = event -> {
            if (event.getID() != MouseEvent.MOUSE_PRESSED) return;
            // Checked first so that ordinary clicks cost nothing while no keyboard of ours is
            // open.
            if (!keyboardOpenedByUs) return;

            MouseEvent me = (MouseEvent) event;
            Component source = me.getComponent();
            // Components that are hidden or have been removed are ignored; the window lookup and
            // hit test below need a component that is showing.
            if (source == null || !source.isShowing()) return;

            // Nur Klicks in der registrierten Fenster-Hierarchie
            Window win = SwingUtilities.getWindowAncestor(source);
            if (!belongsToRegisteredRootHierarchy(win)) {
                return;
            }

            // Prüfe ob das TIEF GELEGENE Element unter dem Mauszeiger ein Textfeld ist
            Component deepest = SwingUtilities.getDeepestComponentAt(source, me.getX(), me.getY());
            if (deepest != null && isTextInputComponent(deepest)) {
                // Klick auf Textfeld darf die Touch-Tastatur nicht schließen
                return;
            }

            // KEIN Textfeld unter dem Mauszeiger -> TabTip schließen
            hideKeyboard();
        };
        // MOUSE_EVENT_MASK also delivers released, clicked, entered and exited events; only
        // MOUSE_PRESSED is handled above.
        Toolkit.getDefaultToolkit().addAWTEventListener(globalClickListener, AWTEvent.MOUSE_EVENT_MASK);
    }

    /**
     * Entfernt alle globalen Listener und schließt die Tastatur.
     */
    public void uninstall() {
        if (globalFocusListener != null) {
            Toolkit.getDefaultToolkit().removeAWTEventListener(globalFocusListener);
            globalFocusListener = null;
        }
        if (globalClickListener != null) {
            Toolkit.getDefaultToolkit().removeAWTEventListener(globalClickListener);
            globalClickListener = null;
        }
        // Clearing the roots means a later installKeyboardSupport call starts with only its own
        // frame.
        synchronized (ROOTS_LOCK) {
            REGISTERED_ROOTS.clear();
        }
        // Closes the keyboard only if it was opened by this manager.
        hideKeyboard();
        // Reset so installKeyboardSupport can add the listeners again.
        installed = false;
    }
}
