/*
 * Adds long-press detection to a JTable. A left press on an allowed cell starts a one-shot Swing
 * Timer. Releasing the button, dragging past the threshold or leaving the table before the timer
 * fires cancels it; otherwise the callback gets the pressed view row. The returned Handle holds a
 * fired flag, so the table's own click handling can tell that a release ended a long press. After
 * each release the flag is cleared on a later EDT turn.
 */
package gui.util;

import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.IntConsumer;
import java.util.function.IntPredicate;

import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

public final class TableLongPressSupport {

    /**
     * A two-second hold, with up to 8px of movement tolerated.
     */
    public static final int DEFAULT_DELAY_MS = 2000;
    public static final int DEFAULT_MOVE_THRESHOLD_PX = 8;

    private TableLongPressSupport() {
    }

    public static final class Handle {

        private final AtomicBoolean fired = new AtomicBoolean(false);
        private MouseAdapter adapter;

        /**
         * Reads the flag and resets it, so only the first caller after a long press sees true.
         */
        public boolean consumeLongPressFired() {
            return fired.getAndSet(false);
        }

        public boolean wasLongPressFired() {
            return fired.get();
        }

        void markFired() {
            fired.set(true);
        }

        /**
         * Cleared only after the current event has finished dispatching, so other listeners of the
         * same release can still read the flag.
         */
        void clearFiredLater() {
            SwingUtilities.invokeLater(() -> fired.set(false));
        }

        /**
         * Lets callers remove the installed listeners from the table.
         */
        public MouseAdapter getAdapter() {
            return adapter;
        }
    }

    public static Handle install(JTable table, int delayMs, int moveThresholdPx,
            IntPredicate columnAllowed,
            IntConsumer onLongPress) {
        Objects.requireNonNull(table, "table");
        Objects.requireNonNull(onLongPress, "onLongPress");
        // Values are clamped: a delay of 0 becomes 1ms, and a negative threshold becomes 0.
        final int delay = Math.max(1, delayMs);
        final int threshold = Math.max(0, moveThresholdPx);
        final Handle handle = new Handle();

        MouseAdapter adapter = new MouseAdapter() {

            // State for the one press in progress, per installed table, all used on the EDT.
            private Timer timer;
            private int pressViewRow = -1;
            private Point pressPoint;

            private void stopTimer() {
                if (timer != null) {
                    timer.stop();
                    timer = null;
                }
            }

            private void resetPress() {
                stopTimer();
                pressViewRow = -1;
                pressPoint = null;
            }

            @Override
            public void mousePressed(MouseEvent e) {
                // Any earlier press is cleared first, so at most one timer is ever pending.
                resetPress();
                if (!SwingUtilities.isLeftMouseButton(e)) {
                    return;
                }
                int row = table.rowAtPoint(e.getPoint());
                int col = table.columnAtPoint(e.getPoint());
                if (row < 0 || col < 0) {
                    return;
                }
                // A null predicate allows every column; the predicate receives the view column
                // index.
                if (columnAllowed != null && !columnAllowed.test(col)) {
                    return;
                }
                pressViewRow = row;
                pressPoint = e.getPoint();
                timer = new Timer(delay, ev -> {
                    stopTimer();
                    // The row is checked again because the table may have fewer rows after the
                    // delay.
                    if (pressViewRow < 0 || pressViewRow >= table.getRowCount()) {
                        return;
                    }
                    final int rowToFire = pressViewRow;
                    handle.markFired();
                    onLongPress.accept(rowToFire);
                });
                // Fires once; a new press is needed for another long press.
                timer.setRepeats(false);
                timer.start();
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                stopTimer();
                pressViewRow = -1;
                pressPoint = null;
                // Every release ends the press and schedules clearing of the fired flag, including
                // a release right after a long press.
                handle.clearFiredLater();
            }

            @Override
            public void mouseDragged(MouseEvent e) {
                if (pressPoint == null || timer == null) {
                    return;
                }
                int dx = Math.abs(e.getX() - pressPoint.x);
                int dy = Math.abs(e.getY() - pressPoint.y);
                // With the default threshold of 8, a 9px move on either axis cancels the press,
                // while 8px does not.
                if (dx > threshold || dy > threshold) {
                    resetPress();
                }
            }

            @Override
            public void mouseExited(MouseEvent e) {
                // Leaving the table cancels only a press that is still pending.
                if (timer != null && timer.isRunning()) {
                    resetPress();
                }
            }
        };

        handle.adapter = adapter;
        // Both registrations are needed: press, release and exit arrive as mouse events, and drag
        // as a motion event.
        table.addMouseListener(adapter);
        table.addMouseMotionListener(adapter);
        return handle;
    }

    public static Handle install(JTable table, IntConsumer onLongPress) {
        // Default delay and threshold, with no column filter.
        return install(table, DEFAULT_DELAY_MS, DEFAULT_MOVE_THRESHOLD_PX, null, onLongPress);
    }
}
