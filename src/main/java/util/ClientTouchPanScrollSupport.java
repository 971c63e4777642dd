/*
 * Installs a single global AWT mouse listener that turns left-button drags inside a JScrollPane
 * into scrolling, for components accepted by a cumulative scope predicate. A press resolves the
 * enclosing scroll pane and records the screen position. A drag must first pass an activation
 * distance and a direction-dominance test that locks the gesture to vertical or horizontal. Later
 * drags scroll by the movement since the previous event. The gesture state lives in static fields
 * shared by these handlers and is cleared on release or on any runtime failure.
 */
package util;

import core.Config;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Container;
import java.awt.IllegalComponentStateException;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.AWTEventListener;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.util.function.Predicate;

import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;
import javax.swing.plaf.basic.BasicSplitPaneDivider;

/**
 * Applikationsweite Touch-Gesten fuer {@link JScrollPane}: Ziehen am Touchscreen scroll vertikal
 * (und bei klar horizontalem Drag horizontal), ohne separate Scrollleisten erreichen zu muessen.
 * 
 * Deaktivierung: {@code client.ui.touchPanScroll = false} (Standard: true).
 */
 
public final class ClientTouchPanScrollSupport {

    /**
     * Minimum distance in screen pixels from the press point before a drag may turn into a scroll.
     * Smaller movements stay ordinary clicks or drags.
     */
    private static final int ACTIVATION_PX = 20;

    /** Die Bewegung in Scrollrichtung muss um diesen Faktor gegenueber der anderen Richtung dominieren. */
    private static final double DOMINANCE_RATIO = 1.35;

    /**
     * Set only inside the synchronized install method, so the listener is registered at most once.
     */
    private static volatile boolean installed;
    private static AWTEventListener listener;
    /**
     * Starts out rejecting every component, so nothing scrolls until install supplies a scope.
     */
    private static Predicate<Component> eventScope = c -> false;

    /**
     * State of the current gesture. The pane and both points are null while no gesture is active.
     */
    private static JScrollPane gestureScrollPane;
    private static Point gesturePressScreen;
    private static Point gestureLastScreen;
    private static boolean gesturePanning;
    private static boolean gestureVerticalMode;

    private ClientTouchPanScrollSupport() {
    }

    /**
     * Filter fuer Komponenten, deren Fenster ({@link SwingUtilities#getWindowAncestor(Component)}) oder eines
     * seiner Besitzerfenster vom Typ {@code windowType} ist.
     */
    public static Predicate<Component> forWindow(Class<? extends Window> windowType) {
        // Walks up the owner chain, so windows owned by a matching window also pass the filter.
        return c -> {
            Window w = SwingUtilities.getWindowAncestor(c);
            while (w != null) {
                if (windowType.isInstance(w)) {
                    return true;
                }
                w = w.getOwner();
            }
            return false;
        };
    }

    /**
     * AWT-Listener einmalig registrieren. Weitere Aufrufe mit anderem Fenster erweitern nur die Scope-Bedingung
     * (kein zweiter {@link AWTEventListener}).
     */
    public static synchronized void install(Predicate<Component> scope) {
        // When the feature is disabled by configuration, the scope is not extended and no listener
        // is registered.
        if (!Config.getBoolean("client.ui.touchPanScroll", true)) {
            return;
        }
        if (scope != null) {
            Predicate<Component> previous = eventScope;
            // Each call ORs the new scope with the previous one, so scopes accumulate and are
            // never removed.
            eventScope = c -> previous.test(c) || scope.test(c);
        }
        if (installed) {
            return;
        }
        listener = ClientTouchPanScrollSupport::onAwtEvent;
        long mask = AWTEvent.MOUSE_EVENT_MASK | AWTEvent.MOUSE_MOTION_EVENT_MASK;
        Toolkit.getDefaultToolkit().addAWTEventListener(listener, mask);
        installed = true;
    }

    private static void onAwtEvent(AWTEvent event) {
        try {
            handleAwtEvent(event);
        } catch (LinkageError | RuntimeException ignored) {
            clearGesture();
        }
    }

    private static void handleAwtEvent(AWTEvent event) {
        if (!(event instanceof MouseEvent me)) {
            return;
        }
        Component src = me.getComponent();
        if (src == null || !src.isShowing()) {
            return;
        }
        Predicate<Component> scope = eventScope;
        if (scope == null || !scope.test(src)) {
            return;
        }

        int id = me.getID();
        // Only a left-button press starts a gesture, but a release of any button ends it.
        if (id == MouseEvent.MOUSE_PRESSED) {
            if (!SwingUtilities.isLeftMouseButton(me)) {
                return;
            }
            beginGesture(me);
        } else if (id == MouseEvent.MOUSE_RELEASED) {
            clearGesture();
        } else if (id == MouseEvent.MOUSE_DRAGGED) {
            dragGesture(me);
        }
    }

    /**
     * Returns the component itself or its nearest JScrollPane ancestor, so inside nested panes the
     * innermost one scrolls.
     */
    private static JScrollPane resolveScrollPane(Component c) {
        if (c instanceof JScrollPane sp) {
            return sp;
        }
        Container anc = SwingUtilities.getAncestorOfClass(JScrollPane.class, c);
        return anc instanceof JScrollPane ? (JScrollPane) anc : null;
    }

    /** Komponenten, deren Drags nicht als Scroll interpretiert werden. */
    private static boolean isIgnoredGestureSource(Component c) {
        if (c instanceof JScrollBar) {
            return true;
        }
        if (c instanceof JSlider) {
            return true;
        }
        if (c instanceof BasicSplitPaneDivider) {
            return true;
        }
        return false;
    }

    /**
     * A press on a scrollbar, slider or split-pane divider clears the state, so those components
     * keep their own dragging. Screen coordinates are recorded because a drag may leave the source
     * component.
     */
    private static void beginGesture(MouseEvent me) {
        if (isIgnoredGestureSource(me.getComponent())) {
            clearGesture();
            return;
        }
        JScrollPane sp = resolveScrollPane(me.getComponent());
        if (sp == null || !sp.isShowing()) {
            clearGesture();
            return;
        }
        try {
            gesturePressScreen = me.getLocationOnScreen();
            gestureLastScreen = new Point(gesturePressScreen);
        } catch (IllegalComponentStateException ex) {
            clearGesture();
            return;
        }
        gestureScrollPane = sp;
        gesturePanning = false;
        // No direction has been decided yet. With gesturePanning false, the next drags must still
        // pass the activation test.
        gestureVerticalMode = true;
    }

    private static void dragGesture(MouseEvent me) {
        if (gestureScrollPane == null || gesturePressScreen == null || gestureLastScreen == null) {
            return;
        }
        if (!SwingUtilities.isLeftMouseButton(me)) {
            return;
        }
        // Additionally requires button 1 to be held according to the extended modifiers.
        if ((me.getModifiersEx() & InputEvent.BUTTON1_DOWN_MASK) == 0) {
            return;
        }
        Point cur;
        try {
            cur = me.getLocationOnScreen();
        } catch (IllegalComponentStateException ex) {
            clearGesture();
            return;
        }

        int totalDx = Math.abs(cur.x - gesturePressScreen.x);
        int totalDy = Math.abs(cur.y - gesturePressScreen.y);

        // Direction is decided once per gesture. With dy 30 and dx 20, 30 ≥ 1.35 × 20 = 27, so the
        // gesture becomes vertical. With dy 25 and dx 20, neither axis dominates (25 < 27 and 20 <
        // 33.75), so the gesture waits for more movement and the event is left unconsumed.
        if (!gesturePanning) {
            if (totalDx < ACTIVATION_PX && totalDy < ACTIVATION_PX) {
                return;
            }
            if (totalDy >= ACTIVATION_PX && totalDy >= DOMINANCE_RATIO * Math.max(1, totalDx)) {
                gestureVerticalMode = true;
                gesturePanning = true;
            } else if (totalDx >= ACTIVATION_PX && totalDx >= DOMINANCE_RATIO * Math.max(1, totalDy)) {
                gestureVerticalMode = false;
                gesturePanning = true;
            } else {
                return;
            }
        }

        // Scrolling uses the step since the last event rather than the total distance, so the
        // content follows the pointer incrementally.
        int dy = cur.y - gestureLastScreen.y;
        int dx = cur.x - gestureLastScreen.x;
        gestureLastScreen = new Point(cur);

        if (gestureVerticalMode) {
            scrollByVerticalDelta(gestureScrollPane, dy);
        } else {
            scrollByHorizontalDelta(gestureScrollPane, dx);
        }
        me.consume();
    }

    /**
     * Positive dy (pointer moving down) lowers the scrollbar value, so the content follows the
     * pointer. Without a visible scrollbar, the viewport position is moved directly and clamped
     * between 0 and the view height minus the viewport height.
     */
    private static void scrollByVerticalDelta(JScrollPane sp, int dy) {
        if (dy == 0 || sp == null) {
            return;
        }
        JScrollBar v = sp.getVerticalScrollBar();
        if (v != null && v.isVisible()) {
            v.setValue(v.getValue() - dy);
            return;
        }
        JViewport vp = sp.getViewport();
        Component view = vp != null ? vp.getView() : null;
        if (vp == null || view == null) {
            return;
        }
        Point pos = vp.getViewPosition();
        int maxY = Math.max(0, view.getHeight() - vp.getHeight());
        pos.y = Math.max(0, Math.min(maxY, pos.y - dy));
        vp.setViewPosition(pos);
    }

    /**
     * Mirrors the vertical case. x is clamped between 0 and the view width minus the viewport
     * width.
     */
    private static void scrollByHorizontalDelta(JScrollPane sp, int dx) {
        if (dx == 0 || sp == null) {
            return;
        }
        JScrollBar h = sp.getHorizontalScrollBar();
        if (h != null && h.isVisible()) {
            h.setValue(h.getValue() - dx);
            return;
        }
        JViewport vp = sp.getViewport();
        Component view = vp != null ? vp.getView() : null;
        if (vp == null || view == null) {
            return;
        }
        Point pos = vp.getViewPosition();
        int maxX = Math.max(0, view.getWidth() - vp.getWidth());
        pos.x = Math.max(0, Math.min(maxX, pos.x - dx));
        vp.setViewPosition(pos);
    }

    /**
     * gestureVerticalMode is left unchanged here because beginGesture resets it on the next press.
     */
    private static void clearGesture() {
        gestureScrollPane = null;
        gesturePressScreen = null;
        gestureLastScreen = null;
        gesturePanning = false;
    }
}
