/*
 * Gives Swing components a rounded outline by configuring FlatLaf's FlatLineBorder.
 */
package util;

import java.awt.Color;
import java.awt.Insets;

import com.formdev.flatlaf.ui.FlatLineBorder;

/**
 * Abgerundete Umrandung (Linienfarbe, Stärke, Eckenradius); das Zeichnen übernimmt FlatLafs
 * FlatLineBorder. Komponenten damit sollten nicht opak sein, damit die Ecken den Hintergrund zeigen.
 */
public class RoundedCornerBorder extends FlatLineBorder {

    public RoundedCornerBorder(int cornerRadius, Color lineColor, int thickness) {
        // The insets equal the thickness on every side, so content stays inside the line;
        // thickness 2 reserves 2 px on each side.
        super(new Insets(thickness, thickness, thickness, thickness), lineColor, thickness, cornerRadius);
    }
}
