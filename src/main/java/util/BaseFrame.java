/*
 * Base main window: sets title, size, screen-centered position, BorderLayout, white background,
 * the application icon through TaskbarIconManager and the shared frame optimizations. paint
 * applies the shared rendering hints before normal painting.
 */
package util;

import core.GraphicsOptimizer;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.JFrame;

/**
 * Basisklasse für Hauptfenster (JFrame) der Anwendung.
 * Setzt Standard-Grösse, Schliessen-Operation, BorderLayout und Icon.
 */
public class BaseFrame extends JFrame {

    public BaseFrame(String title, int width, int height) {
        super(title);
        // Closing this frame ends the whole application, not just the window.
        setDefaultCloseOperation(EXIT_ON_CLOSE);
        setSize(width, height);
        // Called after setSize so the given size is centered on the screen.
        setLocationRelativeTo(null);
        setLayout(new BorderLayout());
        setBackground(Color.WHITE);
        TaskbarIconManager.setAppIcon(this);

        // Performance-Optimierung aktivieren
        GraphicsOptimizer.optimizeFrame(this);
    }

    @Override
    public void dispose() {
        // Only delegates to JFrame.dispose.
        super.dispose();
    }

    @Override
    public void paint(Graphics g) {
        // Rendering-Hints anwenden
        if (g instanceof Graphics2D) {
            // Hints are applied first so the whole frame is painted with them.
            GraphicsOptimizer.applyRenderingHints((Graphics2D) g);
        }
        super.paint(g);
    }
}
