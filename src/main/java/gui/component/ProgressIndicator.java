/*
 * Draws a centered row of numbered circles joined by lines, showing which steps of a flow are
 * done, which is current and which remain. The constructor fixes the step count, setProgress
 * updates the other two counts and repaints, and paintComponent recomputes every position from
 * these values and the panel size on each paint.
 */
package gui.component;

import core.Config;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.JPanel;

public class ProgressIndicator extends JPanel {

    private int totalSteps;
    private int currentStep;
    private int completedSteps;
    
    private static final int CIRCLE_SIZE = 32;
    private static final int GAP = 40;
    private static final int LINE_THICKNESS = 3;

    public ProgressIndicator(int totalSteps) {
        this.totalSteps = totalSteps;
        this.currentStep = 0;
        this.completedSteps = 0;
        
        setBackground(Config.getAppContentBgColor());
        setOpaque(true);
        // Width 0 leaves horizontal size to the layout; height 42 gives the 32-pixel circles 5
        // pixels of room above and below.
        setPreferredSize(new Dimension(0, CIRCLE_SIZE + 10));
    }

    /**
     * Neither value is range-checked; a currentStep outside the drawn steps simply highlights no
     * circle.
     */
    public void setProgress(int currentStep, int completedSteps) {
        this.currentStep = currentStep;
        this.completedSteps = completedSteps;
        revalidate();
        repaint();
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);

        if (totalSteps <= 0) return;

        // Drawing on a copy keeps the hints, stroke and font set below out of the caller's
        // Graphics; the copy is disposed at the end.
        Graphics2D g2d = (Graphics2D) g.create();
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_LCD_HRGB);

        // For 3 steps: 3*32 + 2*40 = 176 pixels; startX centers that row and goes negative when
        // the panel is narrower.
        int totalWidth = (totalSteps * CIRCLE_SIZE) + ((totalSteps - 1) * GAP);
        int startX = (getWidth() - totalWidth) / 2;
        int centerY = getHeight() / 2;

        Font numFont = Config.getAppFont().deriveFont(Font.BOLD, 14f);
        g2d.setFont(numFont);
        FontMetrics fm = g2d.getFontMetrics();

        for (int i = 0; i < totalSteps; i++) {
            
            int circleX = startX + (i * (CIRCLE_SIZE + GAP));

            if (i > 0) {
                int prevCircleRight = circleX - GAP;
                
                // The connector into circle i is active when i <= completedSteps, so with 2
                // completed the lines into circles 1 and 2 are active, reaching up to the first
                // unfinished step.
                Color lineColor = (i <= completedSteps) ? Config.getAppProgressActiveColor() : Config.getAppProgressInactiveColor();
                
                g2d.setColor(lineColor);
                g2d.setStroke(new BasicStroke(LINE_THICKNESS, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
                g2d.drawLine(prevCircleRight, centerY, circleX, centerY);
            }

            Color circleColor;
            
            // Completed takes precedence, so a currentStep below completedSteps is drawn as
            // completed, not current.
            if (i < completedSteps) {
                circleColor = Config.getAppProgressActiveColor();
            } 
            else if (i == currentStep) {
                circleColor = Config.getAppProgressCurrentColor();
            } 
            else {
                circleColor = Config.getAppProgressInactiveColor();
            }

            g2d.setColor(circleColor);
            g2d.fillOval(circleX, centerY - (CIRCLE_SIZE / 2), CIRCLE_SIZE, CIRCLE_SIZE);

            g2d.setColor(Color.WHITE);
            g2d.setFont(numFont);
            String text = String.valueOf(i + 1);
            
            int textX = circleX + (CIRCLE_SIZE - fm.stringWidth(text)) / 2;
            // Baseline chosen so the span between ascent and descent is centered on centerY.
            int textY = centerY + (fm.getAscent() - fm.getDescent()) / 2;
            
            g2d.drawString(text, textX, textY);
        }

        g2d.dispose();
    }
}
