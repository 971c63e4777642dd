package gui.component;

import core.Config;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.geom.Area;
import java.awt.geom.RoundRectangle2D;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * Spotlight-Overlay für die geführte Tour.
 *
 * Malt ein abgedunkeltes Overlay mit einem Cutout (Spotlight) über der
 * Zielkomponente.
 * Der Benutzer kann durch das Spotlight-Loch hindurch klicken (z.B. in Text-Felder).
 * Klicks außerhalb des Spotlights und außerhalb der Sprechblase werden blockiert.
 * Die Sprechblase ist mit der Maus bedienbar (Buttons).
 */
public class SpotlightOverlay extends JPanel implements GuidedTourManager.TourChangeListener {

	/**
	 * Alpha out of 255, so the area outside the spotlight is dimmed by about 55 percent.
	 */
	private static final int OVERLAY_ALPHA = 140;
	private static final int SPOTLIGHT_PADDING = 8;
	private static final int SPOTLIGHT_ARC = 12;
	/**
	 * The bubble always has this fixed width. After BUBBLE_PADDING on both sides, text wraps at
	 * 480 - 2 * 26 = 428 px.
	 */
	private static final int BUBBLE_WIDTH = 480;
	private static final int BUBBLE_ARC = 20;
	private static final int BUBBLE_PADDING = 26;
	private static final int BUBBLE_GAP = 20;

	/* ── Farben ── */
	private static final Color BUBBLE_BG = new Color(255, 255, 255, 245);
	private static final Color BUBBLE_BORDER_COLOR = new Color(200, 200, 200);
	private static final Color BUBBLE_SHADOW_COLOR = new Color(0, 0, 0, 40);
	private static final Color GROUP_LABEL_COLOR = new Color(0x29, 0x80, 0xB9);
	private static final Color SHORT_DESC_COLOR = new Color(0x2C, 0x3E, 0x50);
	private static final Color STEP_COUNTER_COLOR = new Color(130, 130, 130);
	private static final Color LINK_COLOR = new Color(0x29, 0x80, 0xB9);

	private final GuidedTourManager tourManager;
	private Component targetComponent;
	private GuidedTourStep currentStep;
	private int stepIndex;
	private int totalSteps;

	private boolean showLongDescription = true; // Langtext initial sichtbar
	private Timer retryTimer;
	private Rectangle spotlightBounds;
	private Rectangle bubbleBounds;
	private Rectangle moreInfoBounds;
	private Rectangle skipBounds;
	private Rectangle nextBounds;
	private Rectangle prevBounds;

	private Rectangle closeBounds;

	private boolean isDispatching = false;

	private static final int RETRY_DELAY_MS = 75;
	// Harte Obergrenze: nach MAX_RETRIES Versuchen ohne gemountete Komponente wird
	// der Step übersprungen statt für immer auf dem Overlay sitzen zu bleiben.
	private static final int MAX_RETRIES = 12;

	private static final int MIN_SPOTLIGHT_SIZE = 20;

	public SpotlightOverlay(GuidedTourManager tourManager) {
		this.tourManager = tourManager;
		// Non-opaque, so the application behind stays visible wherever paintOverlay leaves the
		// hole.
		setOpaque(false);
		setLayout(null);
		setVisible(false);

		tourManager.addTourChangeListener(this);

		// Pressed and released must be handled too, so that a full press, release and click
		// sequence reaches components inside the spotlight. The bubble controls react to the
		// clicked event only.
		MouseAdapter mouseHandler = new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				handleMouseEvent(e);
			}

			@Override
			public void mousePressed(MouseEvent e) {
				handleMouseEvent(e);
			}

			@Override
			public void mouseReleased(MouseEvent e) {
				handleMouseEvent(e);
			}
		};
		addMouseListener(mouseHandler);

		addMouseMotionListener(new MouseMotionAdapter() {
			@Override
			public void mouseMoved(MouseEvent e) {
				updateCursor(e);
			}
		});
	}

	@Override
	public void onStepChanged(GuidedTourStep step, int stepIndex, int totalSteps) {
		// Stop a pending timer from the previous step so its retry chain cannot show, hide or skip
		// on behalf of the new step.
		cancelRetryTimer();
		this.currentStep = step;
		this.stepIndex = stepIndex;
		this.totalSteps = totalSteps;
		this.showLongDescription = true; // Langtext bei jedem neuen Schritt sichtbar

		SwingUtilities.invokeLater(() -> tryActivateSpotlight(0));
	}

	/**
	 * Versucht, das Spotlight zu aktivieren. Wenn die Zielkomponente noch nicht
	 * gemountet
	 * ist (z.B. Panel noch nicht gewechselt), wird erneut versucht: die ersten
	 * Male sofort, danach alle RETRY_DELAY_MS.
	 */
	private void tryActivateSpotlight(int attempt) {
		// Retry schedule: attempts 0 and 1 fail straight into invokeLater. Attempts 2 to 11 each
		// wait RETRY_DELAY_MS, about 10 * 75 = 750 ms in total. Attempt 12 then skips the step.
		targetComponent = tourManager.findTargetComponent();
		updateSpotlightBounds();

		if (spotlightBounds != null) {
			// Komponente ist gemountet: Spotlight anzeigen
			setVisible(true);
			repaint();
		} else if (attempt < MAX_RETRIES) {
			// Komponente noch nicht da: versteckt bleiben und erneut versuchen
			setVisible(false);
			if (attempt < 2) {
				// Erste Versuche sofort auf dem EDT wiederholen (schnelle UI-Änderungen)
				SwingUtilities.invokeLater(() -> tryActivateSpotlight(attempt + 1));
			} else {
				// Spätere Versuche mit Verzögerung (langsamere Panel-Wechsel)
				retryTimer = new Timer(RETRY_DELAY_MS, e -> {
					((Timer) e.getSource()).stop();
					tryActivateSpotlight(attempt + 1);
				});
				retryTimer.setRepeats(false);
				retryTimer.start();
			}
		} else {
			// Nach MAX_RETRIES immer noch keine Komponente: Step auslassen, damit das
			// Overlay nicht blockiert bleibt.
			setVisible(false);
			tourManager.nextStep();
		}
	}

	private void cancelRetryTimer() {
		if (retryTimer != null && retryTimer.isRunning()) {
			retryTimer.stop();
			retryTimer = null;
		}
	}

	@Override
	public void onTourStopped() {
		// Retry-Timer auch beim harten Tour-Stop abbrechen:
		// sonst läuft der Timer ohne Ziel-Komponente weiter.
		cancelRetryTimer();
		this.currentStep = null;
		this.targetComponent = null;
		this.spotlightBounds = null;
		this.showLongDescription = false;
		setVisible(false);
		repaint();
	}

	/**
	 * Beendet das Overlay sofort, wenn ein Tour-Panel abgeschlossen wurde.
	 * Verhindert, dass das sperrende Overlay als fensterweiter Blocker liegen bleibt.
	 */
	@Override
	public void onPanelTourCompleted(String panelName) {
		cancelRetryTimer();
		this.currentStep = null;
		this.targetComponent = null;
		this.spotlightBounds = null;
		this.showLongDescription = false;
		setVisible(false);
		repaint();
	}

	private void updateSpotlightBounds() {
		// A target that is not displayable counts as not mounted, which keeps the retry loop
		// going.
		if (targetComponent == null || !targetComponent.isDisplayable()) {
			spotlightBounds = null;
			return;
		}

		try {
			int compW = targetComponent.getWidth();
			int compH = targetComponent.getHeight();
			// Components under 20 px in either dimension, such as ones not laid out yet with size
			// 0, also count as not mounted.
			if (compW < MIN_SPOTLIGHT_SIZE || compH < MIN_SPOTLIGHT_SIZE) {
				spotlightBounds = null;
				return;
			}
			// Position der Zielkomponente in Overlay-Koordinaten umrechnen
			Point targetInOverlay = SwingUtilities.convertPoint(targetComponent, 0, 0, this);
			int x = targetInOverlay.x - SPOTLIGHT_PADDING;
			int y = targetInOverlay.y - SPOTLIGHT_PADDING;
			// The padding grows the hole on every side. A 100x30 target at (50,40) gives the
			// spotlight (42,32,116,46).
			int w = compW + 2 * SPOTLIGHT_PADDING;
			int h = compH + 2 * SPOTLIGHT_PADDING;

			spotlightBounds = new Rectangle(x, y, w, h);
		} catch (Exception e) {
			spotlightBounds = null;
		}
	}

	@Override
	protected void paintComponent(Graphics g) {
		if (currentStep == null || spotlightBounds == null) {
			return;
		}

		// A copy of the graphics is used so the hints, stroke and font set here do not leak to
		// other painting. It is disposed at the end.
		Graphics2D g2d = (Graphics2D) g.create();
		g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_LCD_HRGB);

		paintOverlay(g2d);
		paintSpotlightBorder(g2d);
		paintBubble(g2d);

		g2d.dispose();
	}

	private void paintOverlay(Graphics2D g2d) {
		Area fullArea = new Area(new Rectangle(0, 0, getWidth(), getHeight()));
		Area spotlightArea = new Area(new RoundRectangle2D.Double(
				spotlightBounds.x, spotlightBounds.y,
				spotlightBounds.width, spotlightBounds.height,
				SPOTLIGHT_ARC, SPOTLIGHT_ARC));
		// Subtracting the rounded spotlight from the full panel leaves a hole, so only the outside
		// is darkened.
		fullArea.subtract(spotlightArea);

		g2d.setColor(new Color(0, 0, 0, OVERLAY_ALPHA));
		g2d.fill(fullArea);
	}

	private void paintSpotlightBorder(Graphics2D g2d) {
		g2d.setColor(Config.getAppButtonThemeColor());
		g2d.setStroke(new BasicStroke(2.5f));
		g2d.draw(new RoundRectangle2D.Double(
				spotlightBounds.x, spotlightBounds.y,
				spotlightBounds.width, spotlightBounds.height,
				SPOTLIGHT_ARC, SPOTLIGHT_ARC));
	}

	private void paintBubble(Graphics2D g2d) {
		int bubbleHeight = calculateBubbleHeight(g2d);

		// Placement order is right of the spotlight, then left, then centered above or below. With
		// a width of 1200 and a spotlight at x=100 and w=300, spaceRight = 1200 - 420 = 780. That
		// is at least 500, so the bubble goes right.
		int spaceRight = getWidth() - (spotlightBounds.x + spotlightBounds.width + BUBBLE_GAP);
		int spaceLeft = spotlightBounds.x - BUBBLE_GAP;
		int spaceBelow = getHeight() - (spotlightBounds.y + spotlightBounds.height + BUBBLE_GAP);

		int bubbleX, bubbleY;

		if (spaceRight >= BUBBLE_WIDTH + BUBBLE_GAP) {
			bubbleX = spotlightBounds.x + spotlightBounds.width + BUBBLE_GAP;
			bubbleY = spotlightBounds.y;
		} else if (spaceLeft >= BUBBLE_WIDTH + BUBBLE_GAP) {
			bubbleX = spotlightBounds.x - BUBBLE_WIDTH - BUBBLE_GAP;
			bubbleY = spotlightBounds.y;
		} else {
			bubbleX = Math.max(BUBBLE_GAP, (getWidth() - BUBBLE_WIDTH) / 2);
			if (spaceBelow >= bubbleHeight + BUBBLE_GAP) {
				bubbleY = spotlightBounds.y + spotlightBounds.height + BUBBLE_GAP;
			} else {
				bubbleY = Math.max(BUBBLE_GAP, spotlightBounds.y - bubbleHeight - BUBBLE_GAP);
			}
		}

		// Sprechblase innerhalb der Overlay-Grenzen halten
		if (bubbleY + bubbleHeight > getHeight() - BUBBLE_GAP) {
			bubbleY = getHeight() - bubbleHeight - BUBBLE_GAP;
		}
		if (bubbleY < BUBBLE_GAP)
			bubbleY = BUBBLE_GAP;

		// All hit rectangles come from the last paint. Mouse handling before the first paint finds
		// them null.
		bubbleBounds = new Rectangle(bubbleX, bubbleY, BUBBLE_WIDTH, bubbleHeight);

		g2d.setColor(BUBBLE_SHADOW_COLOR);
		g2d.fill(new RoundRectangle2D.Double(bubbleX + 3, bubbleY + 3, BUBBLE_WIDTH, bubbleHeight, BUBBLE_ARC,
				BUBBLE_ARC));

		g2d.setColor(BUBBLE_BG);
		g2d.fill(new RoundRectangle2D.Double(bubbleX, bubbleY, BUBBLE_WIDTH, bubbleHeight, BUBBLE_ARC, BUBBLE_ARC));

		g2d.setColor(BUBBLE_BORDER_COLOR);
		g2d.setStroke(new BasicStroke(1f));
		g2d.draw(new RoundRectangle2D.Double(bubbleX, bubbleY, BUBBLE_WIDTH, bubbleHeight, BUBBLE_ARC, BUBBLE_ARC));

		int textX = bubbleX + BUBBLE_PADDING;
		int textY = bubbleY + BUBBLE_PADDING;
		int textWidth = BUBBLE_WIDTH - 2 * BUBBLE_PADDING;

		// Schrittzähler oben links
		Font counterFont = Config.getAppFont().deriveFont(Font.PLAIN, 15f);
		g2d.setFont(counterFont);
		g2d.setColor(STEP_COUNTER_COLOR);
		String counterText = "Schritt " + (stepIndex + 1) + " von " + totalSteps;
		g2d.drawString(counterText, textX, textY + counterFont.getSize());

		// X-Button rechts in der Ecke
		Font closeFont = Config.getAppFont().deriveFont(Font.BOLD, 18f);
		g2d.setFont(closeFont);
		String closeText = "X";
		FontMetrics closeFm = g2d.getFontMetrics();
		int closeX = bubbleX + BUBBLE_WIDTH - BUBBLE_PADDING - closeFm.stringWidth(closeText);
		int closeY = textY + closeFont.getSize();
		g2d.setColor(STEP_COUNTER_COLOR);
		g2d.drawString(closeText, closeX, closeY);
		// The close hit area is enlarged by 6 px on each side and 4 px top and bottom, beyond the
		// glyph.
		closeBounds = new Rectangle(closeX - 6, closeY - closeFm.getAscent() - 4,
				closeFm.stringWidth(closeText) + 12, closeFm.getHeight() + 8);

		// Every vertical step here must match calculateBubbleHeight, or the text runs past the
		// bubble or leaves a gap. This covers the 15+16 and 16+10 offsets, the +14, 10+26, 26 and
		// +4.
		textY += counterFont.getSize() + 16;

		// Gruppen-Label (dezente Überschrift)
		Font groupFont = Config.getAppFont().deriveFont(Font.BOLD, 16f);
		g2d.setFont(groupFont);
		g2d.setColor(GROUP_LABEL_COLOR);
		g2d.drawString(currentStep.getGroupLabel(), textX, textY + groupFont.getSize());
		textY += groupFont.getSize() + 10;

		// Kurzbeschreibung (dominanter Text)
		Font shortFont = Config.getAppFont().deriveFont(Font.BOLD, 20f);
		g2d.setFont(shortFont);
		g2d.setColor(SHORT_DESC_COLOR);
		textY = drawWrappedText(g2d, currentStep.getShortDescription(), textX, textY, textWidth, shortFont);
		textY += 14;

		// Langbeschreibung (falls aufgeklappt) -- sekundärer Text
		if (showLongDescription && currentStep.getLongDescription() != null) {
			Font longFont = Config.getAppFont().deriveFont(Font.PLAIN, 16f);
			g2d.setFont(longFont);
			g2d.setColor(new Color(80, 80, 80));
			textY = drawWrappedText(g2d, currentStep.getLongDescription(), textX, textY, textWidth, longFont);
			textY += 10;

			// "Weniger anzeigen" (eigenständige dezente Schaltfläche)
			g2d.setFont(Config.getAppFont().deriveFont(Font.PLAIN, 15f));
			g2d.setColor(LINK_COLOR);
			String hideText = "Weniger anzeigen";
			g2d.drawString(hideText, textX, textY + 15);
			FontMetrics linkFm = g2d.getFontMetrics();
			// One rectangle serves both "Weniger anzeigen" and "Mehr Info...". A click on it
			// toggles showLongDescription.
			moreInfoBounds = new Rectangle(textX, textY, linkFm.stringWidth(hideText) + 4, linkFm.getHeight() + 4);
			textY += 26;
		} else if (currentStep.getLongDescription() != null && !currentStep.getLongDescription().isEmpty()) {
			// "Mehr Info..." anzeigen
			g2d.setFont(Config.getAppFont().deriveFont(Font.PLAIN, 15f));
			g2d.setColor(LINK_COLOR);
			String moreText = "Mehr Info...";
			g2d.drawString(moreText, textX, textY + 15);
			FontMetrics linkFm = g2d.getFontMetrics();
			moreInfoBounds = new Rectangle(textX, textY, linkFm.stringWidth(moreText) + 4, linkFm.getHeight() + 4);
			textY += 26;
		} else {
			moreInfoBounds = null;
		}

		textY += 4;

		// Buttons
		paintNavigationButtons(g2d, textX, textY, textWidth);
	}

	private void paintNavigationButtons(Graphics2D g2d, int x, int y, int availableWidth) {
		Font btnFont = Config.getAppFont().deriveFont(Font.BOLD, 16f);
		g2d.setFont(btnFont);
		FontMetrics fm = g2d.getFontMetrics();

		int btnHeight = 40;
		int btnPadding = 16;
		int currentX = x;

		if (tourManager.hasPreviousStep()) {
			String prevText = "<< Zur\u00fcck";
			int prevWidth = fm.stringWidth(prevText) + 2 * btnPadding;
			prevBounds = new Rectangle(currentX, y, prevWidth, btnHeight);
			paintButton(g2d, prevText, prevBounds, false, fm);
			currentX += prevWidth + 8;
		} else {
			prevBounds = null;
		}

		// Skipping the panel is offered only on the first step.
		if (stepIndex == 0) {
			String skipText = "Hilfe \u00fcberspringen";
			int skipWidth = fm.stringWidth(skipText) + 2 * btnPadding;
			skipBounds = new Rectangle(currentX, y, skipWidth, btnHeight);
			paintButton(g2d, skipText, skipBounds, false, fm);
			currentX += skipWidth + 8;
		} else {
			skipBounds = null;
		}

		// The last step reuses nextBounds for "Tour beenden", so the click handler checks
		// hasNextStep again.
		if (tourManager.hasNextStep()) {
			String nextText = "Weiter >>";
			int nextWidth = fm.stringWidth(nextText) + 2 * btnPadding;
			nextBounds = new Rectangle(currentX, y, nextWidth, btnHeight);
			paintButton(g2d, nextText, nextBounds, true, fm);
		} else {
			String doneText = "Tour beenden";
			int doneWidth = fm.stringWidth(doneText) + 2 * btnPadding;
			nextBounds = new Rectangle(currentX, y, doneWidth, btnHeight);
			paintButton(g2d, doneText, nextBounds, true, fm);
		}
	}

	private void paintButton(Graphics2D g2d, String text, Rectangle bounds, boolean primary, FontMetrics fm) {
		if (primary) {
			g2d.setColor(Config.getAppButtonThemeColor());
			g2d.fill(new RoundRectangle2D.Double(bounds.x, bounds.y, bounds.width, bounds.height, 8, 8));
			g2d.setColor(Color.BLACK);
		} else {
			g2d.setColor(new Color(230, 230, 230));
			g2d.fill(new RoundRectangle2D.Double(bounds.x, bounds.y, bounds.width, bounds.height, 8, 8));
			g2d.setColor(BUBBLE_BORDER_COLOR);
			g2d.draw(new RoundRectangle2D.Double(bounds.x, bounds.y, bounds.width, bounds.height, 8, 8));
			g2d.setColor(SHORT_DESC_COLOR);
		}

		int textX = bounds.x + (bounds.width - fm.stringWidth(text)) / 2;
		// Baseline that centers the text vertically. With a height of 40, an ascent of 15 and a
		// descent of 4, the baseline is y + 25.
		int textY = bounds.y + (bounds.height + fm.getAscent() - fm.getDescent()) / 2;
		g2d.drawString(text, textX, textY);
	}

	/**
	 * Measures the same layout paintBubble draws. The counter and group label count their font
	 * size as line height, while wrapped text counts FontMetrics height. Without any text the
	 * height is 26+31+26+14+4+40+26 = 167 px.
	 */
	private int calculateBubbleHeight(Graphics2D g2d) {
		int height = BUBBLE_PADDING;
		int textWidth = BUBBLE_WIDTH - 2 * BUBBLE_PADDING;

		// Schrittzähler + X-Button
		height += 15 + 16;

		// Gruppen-Label
		height += 16 + 10;

		// Kurzbeschreibung
		Font shortFont = Config.getAppFont().deriveFont(Font.BOLD, 20f);
		height += getWrappedTextHeight(g2d, currentStep.getShortDescription(), textWidth, shortFont);
		height += 14;

		if (showLongDescription && currentStep.getLongDescription() != null) {
			Font longFont = Config.getAppFont().deriveFont(Font.PLAIN, 16f);
			height += getWrappedTextHeight(g2d, currentStep.getLongDescription(), textWidth, longFont);
			height += 10 + 26;
		} else if (currentStep.getLongDescription() != null && !currentStep.getLongDescription().isEmpty()) {
			height += 26;
		}

		height += 4;

		// Buttons + Padding
		height += 40;
		height += BUBBLE_PADDING;

		return height;
	}

	private int drawWrappedText(Graphics2D g2d, String text, int x, int y, int maxWidth, Font font) {
		g2d.setFont(font);
		FontMetrics fm = g2d.getFontMetrics();
		int lineHeight = fm.getHeight();

		for (String line : wrapText(text, fm, maxWidth)) {
			// y advances before drawing, so the return value is the baseline of the last line.
			// With no lines it is y unchanged.
			y += lineHeight;
			g2d.drawString(line, x, y);
		}
		return y;
	}

	private int getWrappedTextHeight(Graphics2D g2d, String text, int maxWidth, Font font) {
		// Metrics are read for the given font without changing the current font of g2d.
		FontMetrics fm = g2d.getFontMetrics(font);
		return wrapText(text, fm, maxWidth).size() * fm.getHeight();
	}

	private List<String> wrapText(String text, FontMetrics fm, int maxWidth) {
		List<String> lines = new ArrayList<>();
		if (text == null || text.isEmpty()) {
			return lines;
		}

		// Words are never broken. A single word wider than maxWidth gets a line of its own and
		// overflows the bubble. Null or empty text gives no lines and a height of 0.
		String[] words = text.split("\\s+");
		StringBuilder currentLine = new StringBuilder();

		for (String word : words) {
			String testLine = currentLine.length() == 0 ? word : currentLine + " " + word;
			if (fm.stringWidth(testLine) <= maxWidth) {
				currentLine = new StringBuilder(testLine);
			} else {
				if (currentLine.length() > 0) {
					lines.add(currentLine.toString());
				}
				currentLine = new StringBuilder(word);
			}
		}
		if (currentLine.length() > 0) {
			lines.add(currentLine.toString());
		}
		return lines;
	}

	/**
	 * Behandelt Mausereignisse auf dem Overlay:
	 * - Clicks auf die Sprechblase: Button-Aktionen ausführen
	 * - Ereignisse innerhalb des Spotlights: durchreichen an die Zielkomponente
	 * - Alle anderen Ereignisse: blockieren (nicht durchreichen)
	 */
	private void handleMouseEvent(MouseEvent e) {
		// Prevents re-entry while an event is being forwarded, so an event that comes back to this
		// handler is not forwarded again.
		if (isDispatching) {
			return;
		}

		Point p = e.getPoint();

		// 1. Über der Sprechblase: IMMER selbst behandeln
		if (bubbleBounds != null && bubbleBounds.contains(p)) {
			// Klick-Events (clicked) auf Buttons/Links prüfen
			if (e.getID() == MouseEvent.MOUSE_CLICKED) {
				if (handleTourBubbleClick(p)) {
					return;
				}
			}
			// Alle anderen Events über der Blase: ignorieren (kein durchreichen!)
			return;
		}

		// 2. Innerhalb des Spotlight-Bereichs: durchreichen (User-Interaktion mit der
		// Komponente)
		if (spotlightBounds != null && spotlightBounds.contains(p)) {
			dispatchToUnderlying(e);
			return;
		}

		// 3. Nicht-Klick-Events außerhalb Blase/Spotlight ignorieren
		if (e.getID() != MouseEvent.MOUSE_CLICKED) {
			return;
		}

		// 4. Klick außerhalb der Blase/Spotlight: prüfen ob es ein Tour-Element-Klick
		// ist
		if (handleTourBubbleClick(p)) {
			return;
		}

		// 5. Sonstige Klicks außerhalb: ignorieren (blockiert)
	}

	/**
	 * Prüft ob ein Klick auf ein Tour-Element (X, Mehr Info, Weiter, etc.) sitzt.
	 * 
	 * @return true wenn ein Tour-Element angesprochen wurde
	 */
	private boolean handleTourBubbleClick(Point p) {
		if (closeBounds != null && closeBounds.contains(p)) {
			tourManager.setActive(false);
			return true;
		}
		if (moreInfoBounds != null && moreInfoBounds.contains(p)) {
			// A repaint is needed because the bubble height and every button position depend on
			// this flag.
			showLongDescription = !showLongDescription;
			repaint();
			return true;
		}
		if (prevBounds != null && prevBounds.contains(p)) {
			tourManager.previousStep();
			return true;
		}
		if (skipBounds != null && skipBounds.contains(p)) {
			tourManager.skipPanel();
			return true;
		}
		if (nextBounds != null && nextBounds.contains(p)) {
			if (tourManager.hasNextStep()) {
				tourManager.nextStep();
			} else {
				tourManager.stopTour();
			}
			return true;
		}
		return false;
	}

	/**
	 * Reicht ein Mausereignis an die Komponente unter dem Mauszeiger (innerhalb des
	 * Spotlights) weiter.
	 */
	private void dispatchToUnderlying(MouseEvent e) {
		if (targetComponent == null || !targetComponent.isShowing()) {
			return;
		}
		isDispatching = true;
		try {
			// Punkt von diesem Overlay in Koordinaten der Zielkomponente umrechnen
			Point targetPoint = SwingUtilities.convertPoint(this, e.getPoint(), targetComponent);

			// Tiefste Komponente an diesem Punkt finden
			Component deepest = SwingUtilities.getDeepestComponentAt(targetComponent, targetPoint.x, targetPoint.y);
			// If no deeper child is found, or only this overlay, the event goes to the target
			// itself.
			if (deepest == null || deepest == this) {
				deepest = targetComponent;
			}

			// Punkt in Koordinaten der tiefsten Komponente umrechnen
			Point relative = SwingUtilities.convertPoint(this, e.getPoint(), deepest);

			// Neues Mausereignis für die Zielkomponente erstellen
			MouseEvent newEvent = new MouseEvent(deepest, e.getID(), e.getWhen(), e.getModifiersEx(), relative.x,
					relative.y, e.getClickCount(), e.isPopupTrigger(), e.getButton());

			// Event an die Komponente senden (löst Button-Click, Link-Click etc. aus)
			deepest.dispatchEvent(newEvent);

			// Bei Texteingabe-Feldern Fokus setzen, damit User tippen kann
			if (deepest instanceof JTextField || deepest instanceof JTextArea) {
				deepest.requestFocusInWindow();
			}
		} catch (Exception ex) {
			// Ignorieren
		} finally {
			isDispatching = false;
		}
	}

	/**
	 * Setzt den Cursor je nach Position:
	 * - Hand-Cursor über interaktiven Elementen (Blase-Buttons, Spotlight)
	 * - Standard-Cursor außerhalb (blockiert)
	 */
	private void updateCursor(MouseEvent e) {
		Point p = e.getPoint();

		// Blase-Elemente
		boolean onBubbleControl = (closeBounds != null && closeBounds.contains(p))
				|| (moreInfoBounds != null && moreInfoBounds.contains(p))
				|| (prevBounds != null && prevBounds.contains(p))
				|| (skipBounds != null && skipBounds.contains(p))
				|| (nextBounds != null && nextBounds.contains(p));

		// Innerhalb der Blase
		boolean inBubble = bubbleBounds != null && bubbleBounds.contains(p);

		// Innerhalb des Spotlights (klickbar)
		boolean inSpotlightThrough = !inBubble && spotlightBounds != null && spotlightBounds.contains(p);

		boolean isClickable = onBubbleControl || inSpotlightThrough;
		setCursor(isClickable ? Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
				: Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
	}

	/**
	 * Solange ein Spotlight aktiv ist, nimmt das Overlay jeden Punkt für den
	 * Mouse-Hit-Test an; sonst keinen.
	 */
	@Override
	public boolean contains(int x, int y) {
		// While a spotlight is shown, claiming every point makes Swing deliver all mouse events to
		// this overlay. That is how clicks outside are blocked. When it is hidden, events reach
		// the application normally.
		if (!isVisible() || currentStep == null || spotlightBounds == null) {
			return false;
		}
		// Überall blockieren (Overlay fängt alle Mouse-Events ab)
		return true;
	}
}
