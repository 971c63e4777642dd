/*
 * Shows a modal, undecorated dialog in which the user picks between private and organisation
 * customers. The constructor builds the layout in initUI, adds the guided glass-pane overlay when
 * asked, and then applies the window shape and dimmer. OK stores the chosen label in selectedTyp
 * and disposes. Abbrechen, the overlay's Beenden, or closing the window any other way leaves it
 * null, and callers read getSelectedTyp once the modal show returns. In guided mode the glass pane
 * paints a spotlight and a text bubble with two drawn buttons, and records their rectangles so
 * that its own hit testing and mouse listeners can react to them.
 */
package gui.dialog;

import core.Config;

import gui.ClientModalDimmer;
import gui.ClientWindowShape;
import gui.UIConstants;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Window;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.geom.Area;
import java.awt.geom.RoundRectangle2D;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.SwingUtilities;

import util.KundeDisplayStrings;
import util.UIUtils;

/**
 * Dialog zur Auswahl der Kundenart.
 */
public class DialogKundenTypAuswahl extends JDialog {
	/**
	 * Null until OK is pressed; Abbrechen, Beenden and a plain window close all leave or reset it
	 * to null.
	 */
	private String selectedTyp = null;
	private JRadioButton rbOrganisationskunden;
	private JRadioButton rbPrivatkunden;
	private JButton btnOk;
	/**
	 * Fixed by the constructor; it switches the radio padding, uses a fixed window size instead of
	 * pack, and enables the overlay.
	 */
	private boolean guidedMode;

	// Overlay-Bereiche (u. a. für Mausklick-Navigation)
	private JPanel radioPanel;
	/**
	 * Alpha on a 0 to 255 scale, so the darkening outside the spotlight stays partly transparent.
	 */
	private static final int OVERLAY_ALPHA = 100;
	/** Rand um den Radio-Bereich für das Spotlight. */
	private static final int SPOTLIGHT_PADDING = 12;
	private static final int SPOTLIGHT_ARC = 14;
	private static final int MIN_SPOTLIGHT_W = 40;
	private static final int MIN_SPOTLIGHT_H = 24;
	private static final int BUBBLE_GAP = 16;
	/**
	 * Lowest allowed top y of the bubble in glass-pane pixels; the final clamp in
	 * paintGuidedBubble applies it last, so it wins over every other limit.
	 */
	private static final int TITLE_SAFE_TOP = 128;
	/**
	 * Pixels kept free at the bottom of the glass pane when the bubble is placed, as long as the
	 * pane is tall enough.
	 */
	private static final int FOOTER_RESERVE = 130;
	private static final int BUBBLE_WIDTH = 460;
	private static final int BUBBLE_ARC = 20;
	private static final int BUBBLE_PADDING = 24;
	private static final Color BUBBLE_BG = new Color(255, 255, 255, 245);
	private static final Color BUBBLE_BORDER_COLOR = new Color(200, 200, 200);
	private static final Color BUBBLE_SHADOW_COLOR = new Color(0, 0, 0, 40);
	private static final Color GROUP_LABEL_COLOR = new Color(41, 128, 185);
	private static final Color SHORT_DESC_COLOR = new Color(44, 62, 80);
	/**
	 * Hit areas of the painted Weiter and Beenden buttons in glass-pane coordinates; null until
	 * the first overlay paint, rewritten on every paint by paintNavigationButtons.
	 */
	private Rectangle btnWeiterBounds;
	private Rectangle btnBeendenBounds;

	private static final String GUIDED_GROUP = "Ihre Daten";
	private static final String GUIDED_TITLE = "Kundenart";
	private static final String GUIDED_DESC = "Privatkunden: Einzelpersonen (Anrede, Name, Vorname). Organisationskunden: Firmen, Vereine und andere Organisationen (Organisationsname, Zusatz). Die Auswahl können Sie im nächsten Schritt bei Bedarf noch ändern. Tippen Sie dann auf «OK».";

	public DialogKundenTypAuswahl(Frame parent) {
		this(parent, null, false);
	}

	/** Aktuellen Typ vorbelegen. */
	public DialogKundenTypAuswahl(Frame parent, String currentTyp) {
		this(parent, currentTyp, false);
	}

	/**
	 * guidedMode must be assigned before initUI, which reads it for padding and sizing; the
	 * overlay comes after initUI because it needs radioPanel to exist.
	 */
	public DialogKundenTypAuswahl(Frame parent, String currentTyp, boolean guidedMode) {
		super(parent, "Kundenart auswählen", true);
		setUndecorated(true);
		this.guidedMode = guidedMode;

		initUI(currentTyp);
		if (guidedMode) {
			installGuidedOverlay();
		}
		ClientWindowShape.applyRoundedFrame(this, 12);
		ClientModalDimmer.install(this);
	}

	private void initUI(String currentTyp) {
		Container root = getContentPane();
		root.setLayout(new BorderLayout());
		root.setBackground(Config.getAppContentBgColor());
		setResizable(false);
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);

		// Header (Titelleiste + Untertitel) zentrieren
		JPanel headerPanel = new JPanel();
		headerPanel.setLayout(new BoxLayout(headerPanel, BoxLayout.Y_AXIS));
		headerPanel.setBackground(Config.getAppContentBgColor());

		JPanel titleBar = UIUtils.createPanelTitlePanel("Kundenart auswählen");
		headerPanel.add(titleBar);
		installTitleDrag(titleBar);

		JPanel hintPanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 0, 0));
		hintPanel.setBorder(BorderFactory.createEmptyBorder(10, 30, 0, 30));
		hintPanel.setBackground(Config.getAppContentBgColor());
		JLabel hintLabel = new JLabel("Bitte wählen Sie die Kundenart.");
		hintLabel.setFont(Config.getAppFont().deriveFont(Font.PLAIN, 17));
		hintLabel.setForeground(Config.getAppTextColor());
		hintPanel.add(hintLabel);
		headerPanel.add(hintPanel);

		JPanel column = new JPanel();
		column.setLayout(new BoxLayout(column, BoxLayout.Y_AXIS));
		column.setBackground(Config.getAppContentBgColor());
		column.add(headerPanel);

		radioPanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 25, 0));
		// Guided mode moves the radios down by 20 px and trims the bottom by 4 px compared with
		// the plain layout.
		int radioTopPadding = guidedMode ? 38 : 18;
		int radioBottomPadding = guidedMode ? 26 : 30;
		radioPanel.setBorder(BorderFactory.createEmptyBorder(radioTopPadding, 30, radioBottomPadding, 30));
		radioPanel.setBackground(Config.getAppContentBgColor());

		rbOrganisationskunden = new JRadioButton("Organisationskunden");
		rbOrganisationskunden.setFont(Config.getAppFont().deriveFont(Font.BOLD, 18));
		rbOrganisationskunden.setBackground(Config.getAppContentBgColor());

		rbPrivatkunden = new JRadioButton("Privatkunden");
		rbPrivatkunden.setFont(Config.getAppFont().deriveFont(Font.BOLD, 18));
		rbPrivatkunden.setBackground(Config.getAppContentBgColor());

		ButtonGroup typGruppe = new ButtonGroup();
		typGruppe.add(rbOrganisationskunden);
		typGruppe.add(rbPrivatkunden);

		// A null type and any type the display helper counts as private preselect Privatkunden;
		// every other non-null value preselects Organisationskunden.
		boolean vorwahlPrivat;
		if (currentTyp == null) {
			vorwahlPrivat = true;
		} else if (KundeDisplayStrings.istPrivatKundenTyp(currentTyp)) {
			vorwahlPrivat = true;
		} else {
			/* Alle anderen Typen: Organisation vorwählen */
			vorwahlPrivat = false;
		}
		rbPrivatkunden.setSelected(vorwahlPrivat);
		rbOrganisationskunden.setSelected(!vorwahlPrivat);

		radioPanel.add(rbPrivatkunden);
		radioPanel.add(rbOrganisationskunden);
		radioPanel.setAlignmentX(Component.CENTER_ALIGNMENT);
		column.add(radioPanel);

		JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 15, 0));
		buttonPanel.setBorder(BorderFactory.createEmptyBorder(32, 30, 30, 30));
		buttonPanel.setBackground(Config.getAppContentBgColor());

		btnOk = UIUtils.createInlineStyledButton("OK", true, UIConstants.CLIENT_BUTTON_DIALOG);
		btnOk.addActionListener(e -> {
			// The result is always one of these two literal labels, whatever form the preselected
			// type was passed in.
			selectedTyp = rbOrganisationskunden.isSelected() ? "Organisationskunden" : "Privatkunden";
			dispose();
		});

		JButton btnAbbrechen = UIUtils.createInlineStyledButton("Abbrechen", false, UIConstants.CLIENT_BUTTON_DIALOG);
		btnAbbrechen.addActionListener(e -> {
			selectedTyp = null;
			dispose();
		});

		buttonPanel.add(btnAbbrechen);
		buttonPanel.add(btnOk);

		buttonPanel.setAlignmentX(Component.CENTER_ALIGNMENT);
		column.add(buttonPanel);

		root.add(column, BorderLayout.NORTH);

		// Guided mode needs a fixed 600x560 so the bubble has room below the radios; otherwise the
		// packed size is widened to at least 600, e.g. a packed width of 480 becomes 600 while the
		// height stays as packed.
		if (guidedMode) {
			setSize(600, 560);
		} else {
			pack();
			setSize(Math.max(600, getWidth()), getHeight());
		}
		Window owner = getOwner();
		// With no owner, null is passed, which centers the dialog on the screen.
		setLocationRelativeTo(owner != null ? owner : null);

		// Makes Enter trigger OK.
		getRootPane().setDefaultButton(btnOk);

		addWindowListener(new WindowAdapter() {
			@Override
			public void windowOpened(WindowEvent e) {
				// Deferred so it runs after the window is really shown; the glass pane is relaid
				// out and repainted so the spotlight uses the final component positions.
				SwingUtilities.invokeLater(() -> {
					if (guidedMode) {
						Component gp = getGlassPane();
						if (gp != null) {
							gp.revalidate();
							gp.repaint();
						}
					}
					btnOk.requestFocusInWindow();
				});
			}

			@Override
			public void windowClosed(WindowEvent e) {
				// After the dialog is gone, the owner is brought forward again and asked for focus
				// on a later event-queue turn.
				Window owner = getOwner();
				if (owner != null) {
					SwingUtilities.invokeLater(() -> {
						owner.toFront();
						owner.requestFocusInWindow();
					});
				}
			}
		});
	}

	private void installTitleDrag(JPanel titleBar) {
		// One-element array because the anonymous listeners can only capture effectively final
		// locals; it holds the press point in title-bar coordinates, or null when no left drag is
		// active.
		final Point[] dragStart = { null };
		titleBar.addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				if (SwingUtilities.isLeftMouseButton(e)) {
					dragStart[0] = e.getPoint();
				}
			}

			@Override
			public void mouseReleased(MouseEvent e) {
				dragStart[0] = null;
			}
		});
		titleBar.addMouseMotionListener(new MouseMotionAdapter() {
			@Override
			public void mouseDragged(MouseEvent e) {
				if (dragStart[0] != null && SwingUtilities.isLeftMouseButton(e)) {
					Point loc = getLocation();
					// The title bar moves with the dialog, so the press point stays the reference:
					// pressed at (50,10) and dragged to (60,15) moves the window by (10,5).
					setLocation(loc.x + e.getX() - dragStart[0].x, loc.y + e.getY() - dragStart[0].y);
				}
			}
		});
	}

	private void installGuidedOverlay() {
		JPanel glassPane = new JPanel() {
			@Override
			protected void paintComponent(Graphics g) {
				// Paints nothing until the radio panel is part of a displayable hierarchy.
				if (radioPanel == null || !radioPanel.isDisplayable()) {
					return;
				}
				Graphics2D g2d = (Graphics2D) g.create();
				g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
				g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_LCD_HRGB);

				int rw = radioPanel.getWidth();
				int rh = radioPanel.getHeight();
				// A panel below 40x24 is treated as not yet laid out; a repaint is queued so the
				// spotlight is drawn once the real size is known.
				if (rw < MIN_SPOTLIGHT_W || rh < MIN_SPOTLIGHT_H) {
					g2d.dispose();
					SwingUtilities.invokeLater(this::repaint);
					return;
				}

				// Converts the radio panel origin into glass-pane coordinates, the space in which
				// every overlay shape is drawn.
				Point radioInGlass = SwingUtilities.convertPoint(radioPanel, 0, 0, this);
				int rx = radioInGlass.x;
				int ry = radioInGlass.y;

				// The spotlight is the panel grown by 12 px on each side, e.g. a panel at (0,100)
				// of size 600x70 gives (-12,88,624,94).
				Rectangle spotBounds = new Rectangle(
						rx - SPOTLIGHT_PADDING,
						ry - SPOTLIGHT_PADDING,
						rw + 2 * SPOTLIGHT_PADDING,
						rh + 2 * SPOTLIGHT_PADDING);

				// Subtracting the rounded spotlight from the full pane leaves a hole, so only the
				// area around the radios is darkened.
				Area fullArea = new Area(new Rectangle(0, 0, getWidth(), getHeight()));
				Area spotArea = new Area(new RoundRectangle2D.Double(
						spotBounds.x, spotBounds.y, spotBounds.width, spotBounds.height,
						SPOTLIGHT_ARC, SPOTLIGHT_ARC));
				fullArea.subtract(spotArea);

				g2d.setColor(new Color(0, 0, 0, OVERLAY_ALPHA));
				g2d.fill(fullArea);

				g2d.setColor(Config.getAppButtonThemeColor());
				g2d.setStroke(new BasicStroke(2.5f));
				g2d.draw(new RoundRectangle2D.Double(spotBounds.x, spotBounds.y, spotBounds.width, spotBounds.height, SPOTLIGHT_ARC, SPOTLIGHT_ARC));

				paintGuidedBubble(g2d, spotBounds, getWidth(), getHeight());

				g2d.dispose();
			}

			@Override
			public boolean contains(int x, int y) {
				if (btnWeiterBounds != null && btnWeiterBounds.contains(x, y)) {
					return true;
				}
				if (btnBeendenBounds != null && btnBeendenBounds.contains(x, y)) {
					return true;
				}
				return false;
			}
		};

		glassPane.setOpaque(false);
		glassPane.setLayout(null);

		// A new radio panel size moves the spotlight, so the overlay is repainted while it is
		// shown.
		radioPanel.addComponentListener(new ComponentAdapter() {
			@Override
			public void componentResized(ComponentEvent e) {
				if (guidedMode && glassPane.isVisible()) {
					glassPane.repaint();
				}
			}
		});

		glassPane.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				Point p = e.getPoint();
				// Weiter only hides the overlay and moves focus to OK; it does not choose a type.
				if (btnWeiterBounds != null && btnWeiterBounds.contains(p)) {
					glassPane.setVisible(false);
					SwingUtilities.invokeLater(() -> btnOk.requestFocusInWindow());
					return;
				}
				// Beenden behaves like Abbrechen and leaves the result null.
				if (btnBeendenBounds != null && btnBeendenBounds.contains(p)) {
					glassPane.setVisible(false);
					selectedTyp = null;
					dispose();
				}
			}
		});
		glassPane.addMouseMotionListener(new MouseMotionAdapter() {
			@Override
			public void mouseMoved(MouseEvent e) {
				Point p = e.getPoint();
				boolean overButton = (btnWeiterBounds != null && btnWeiterBounds.contains(p))
						|| (btnBeendenBounds != null && btnBeendenBounds.contains(p));
				glassPane.setCursor(overButton ? Cursor.getPredefinedCursor(Cursor.HAND_CURSOR) : Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
			}
		});

		setGlassPane(glassPane);
		// Shown at once so the overlay is visible when the dialog opens.
		glassPane.setVisible(true);
	}

	/**
	 * Sprechblase: bevorzugt unterhalb des Radio-Bereichs, ohne die obere Wizard-Leiste zu überlappen.
	 */
	private static int computeGuidedBubbleY(Rectangle spot, int bubbleH, int gw, int gh) {
		// Tries below the spotlight, then beside it to the right, then to the left, then above it,
		// and otherwise falls back to the lowest position that keeps the footer reserve. Only y is
		// returned; the caller always centers x. With spot (-12,88,624,94) and bubble height 200
		// in a 560-high pane, yBelow is 198, and 398 <= 430 returns 198.
		int yBelow = spot.y + spot.height + BUBBLE_GAP;
		if (yBelow + bubbleH <= gh - FOOTER_RESERVE) {
			return yBelow;
		}
		int xRight = spot.x + spot.width + BUBBLE_GAP;
		if (xRight + BUBBLE_WIDTH <= gw - BUBBLE_GAP) {
			int y = Math.max(TITLE_SAFE_TOP, spot.y);
			return Math.min(y, gh - bubbleH - FOOTER_RESERVE);
		}
		int xLeft = spot.x - BUBBLE_WIDTH - BUBBLE_GAP;
		if (xLeft >= BUBBLE_GAP) {
			int y = Math.max(TITLE_SAFE_TOP, spot.y);
			return Math.min(y, gh - bubbleH - FOOTER_RESERVE);
		}
		int yAbove = spot.y - BUBBLE_GAP - bubbleH;
		if (yAbove >= TITLE_SAFE_TOP) {
			return yAbove;
		}
		return Math.max(TITLE_SAFE_TOP, gh - bubbleH - FOOTER_RESERVE);
	}

	/**
	 * Height is measured before anything is drawn so the placement accounts for the whole bubble;
	 * in a 600-wide pane x is (600-460)/2 = 70.
	 */
	private void paintGuidedBubble(Graphics2D g2d, Rectangle spotBounds, int glassW, int glassH) {
		int bubbleHeight = calculateGuidedBubbleHeight(g2d);
		int bubbleX = Math.max(BUBBLE_GAP, (glassW - BUBBLE_WIDTH) / 2);
		int bubbleY = computeGuidedBubbleY(spotBounds, bubbleHeight, glassW, glassH);
		bubbleX = Math.max(BUBBLE_GAP, Math.min(bubbleX, glassW - BUBBLE_WIDTH - BUBBLE_GAP));
		int maxBubbleY = glassH - bubbleHeight - FOOTER_RESERVE;
		// If the footer reserve cannot be kept above TITLE_SAFE_TOP, only a 16 px bottom gap is
		// reserved instead.
		if (maxBubbleY < TITLE_SAFE_TOP) {
			maxBubbleY = glassH - bubbleHeight - BUBBLE_GAP;
		}
		// Clamps y into the range from TITLE_SAFE_TOP to maxBubbleY; when the range is empty,
		// TITLE_SAFE_TOP wins because max is applied last.
		bubbleY = Math.max(TITLE_SAFE_TOP, Math.min(bubbleY, maxBubbleY));

		g2d.setColor(BUBBLE_SHADOW_COLOR);
		// Shadow drawn first, offset by 3 px down and right, so the bubble covers all but that
		// edge.
		g2d.fill(new RoundRectangle2D.Double(bubbleX + 3, bubbleY + 3, BUBBLE_WIDTH, bubbleHeight, BUBBLE_ARC, BUBBLE_ARC));

		g2d.setColor(BUBBLE_BG);
		g2d.fill(new RoundRectangle2D.Double(bubbleX, bubbleY, BUBBLE_WIDTH, bubbleHeight, BUBBLE_ARC, BUBBLE_ARC));
		g2d.setColor(BUBBLE_BORDER_COLOR);
		g2d.setStroke(new BasicStroke(1f));
		g2d.draw(new RoundRectangle2D.Double(bubbleX, bubbleY, BUBBLE_WIDTH, bubbleHeight, BUBBLE_ARC, BUBBLE_ARC));

		int textX = bubbleX + BUBBLE_PADDING;
		int textY = bubbleY + BUBBLE_PADDING;
		int textWidth = BUBBLE_WIDTH - 2 * BUBBLE_PADDING;

		Font groupFont = Config.getAppFont().deriveFont(Font.BOLD, 16f);
		g2d.setFont(groupFont);
		g2d.setColor(GROUP_LABEL_COLOR);
		// drawString takes a baseline, so the font size is added to place the text below the top
		// padding.
		g2d.drawString(GUIDED_GROUP, textX, textY + groupFont.getSize());
		// This 16 + 10 advance must match the fixed group-line amount in
		// calculateGuidedBubbleHeight, or the buttons would drift out of the bubble.
		textY += groupFont.getSize() + 10;

		Font titleFont = Config.getAppFont().deriveFont(Font.BOLD, 20f);
		g2d.setFont(titleFont);
		g2d.setColor(SHORT_DESC_COLOR);
		textY = drawWrappedText(g2d, GUIDED_TITLE, textX, textY, textWidth, titleFont);
		textY += 12;

		Font descFont = Config.getAppFont().deriveFont(Font.PLAIN, 16f);
		g2d.setFont(descFont);
		g2d.setColor(new Color(80, 80, 80));
		textY = drawWrappedText(g2d, GUIDED_DESC, textX, textY, textWidth, descFont);
		textY += 18;

		// The buttons are laid out from the final text y, so their recorded hit areas always
		// follow the bubble wherever it is placed.
		paintNavigationButtons(g2d, textX, textY, textWidth);
	}

	private void paintNavigationButtons(Graphics2D g2d, int x, int y, int availableWidth) {
		Font btnFont = Config.getAppFont().deriveFont(Font.BOLD, 16f);
		g2d.setFont(btnFont);
		FontMetrics fm = g2d.getFontMetrics();
		int btnHeight = 40;
		int btnPadding = 16;

		int currentX = x;

		// Beenden
		String beendenText = "Beenden";
		// Each button is its text width plus 16 px on both sides; Beenden comes first, then an 8
		// px gap, then Weiter.
		int beendenWidth = fm.stringWidth(beendenText) + 2 * btnPadding;
		btnBeendenBounds = new Rectangle(currentX, y, beendenWidth, btnHeight);
		paintNavButton(g2d, beendenText, btnBeendenBounds, false, fm);
		currentX += beendenWidth + 8;

		// Weiter
		String weiterText = "Weiter >>";
		int weiterWidth = fm.stringWidth(weiterText) + 2 * btnPadding;
		btnWeiterBounds = new Rectangle(currentX, y, weiterWidth, btnHeight);
		paintNavButton(g2d, weiterText, btnWeiterBounds, true, fm);
	}

	private void paintNavButton(Graphics2D g2d, String text, Rectangle bounds, boolean primary, FontMetrics fm) {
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
		// Centers the text vertically: the baseline sits half of (height + ascent - descent) below
		// the top edge.
		int textY = bounds.y + (bounds.height + fm.getAscent() - fm.getDescent()) / 2;
		g2d.drawString(text, textX, textY);
	}

	/**
	 * Mirrors every vertical offset used in paintGuidedBubble, the group line, title, description,
	 * gaps, buttons and both paddings, so the two methods must change together.
	 */
	private int calculateGuidedBubbleHeight(Graphics2D g2d) {
		int height = BUBBLE_PADDING;
		int textWidth = BUBBLE_WIDTH - 2 * BUBBLE_PADDING;

		height += 16 + 10; // Gruppe

		Font titleFont = Config.getAppFont().deriveFont(Font.BOLD, 20f);
		height += getWrappedTextHeight(g2d, GUIDED_TITLE, textWidth, titleFont);
		height += 12;

		Font descFont = Config.getAppFont().deriveFont(Font.PLAIN, 16f);
		height += getWrappedTextHeight(g2d, GUIDED_DESC, textWidth, descFont);
		height += 18;

		height += 40; // Buttonhöhe
		height += BUBBLE_PADDING;
		return height;
	}

	/**
	 * y starts as the top of the text block and grows by one line height before each line is
	 * drawn; the returned value is the last baseline, which the caller uses as the next top.
	 */
	private int drawWrappedText(Graphics2D g2d, String text, int x, int y, int maxWidth, Font font) {
		g2d.setFont(font);
		FontMetrics fm = g2d.getFontMetrics();
		int lineHeight = fm.getHeight();

		for (String line : wrapText(text, fm, maxWidth)) {
			y += lineHeight;
			g2d.drawString(line, x, y);
		}
		return y;
	}

	private int getWrappedTextHeight(Graphics2D g2d, String text, int maxWidth, Font font) {
		// Metrics are taken for the given font without changing the font set on the graphics
		// context.
		FontMetrics fm = g2d.getFontMetrics(font);
		return wrapText(text, fm, maxWidth).size() * fm.getHeight();
	}

	/**
	 * Greedy word wrap: words are added while the line still fits maxWidth, and a single word
	 * wider than maxWidth gets a line of its own without being split. Null or empty text gives an
	 * empty list, so its measured height is 0.
	 */
	private List<String> wrapText(String text, FontMetrics fm, int maxWidth) {
		List<String> lines = new ArrayList<>();
		if (text == null || text.isEmpty()) {
			return lines;
		}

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
	 * Null after cancel or Beenden, otherwise exactly "Organisationskunden" or "Privatkunden".
	 */
	public String getSelectedTyp() {
		return selectedTyp;
	}
}
