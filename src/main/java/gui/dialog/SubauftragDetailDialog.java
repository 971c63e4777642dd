/*
 * Modal dialog that loads one order and its positions by ID while it is being constructed, then
 * shows them in one of two layouts: a borderless, draggable card for the customer client, or a
 * decorated window whose footer also offers PDF export. The constructor fills auftrag and
 * auftragspositionen first, and both layouts read these fields only once while they are built, so
 * nothing refreshes afterwards. buildGebindeExportData turns the positions into text rows that
 * feed both the table and the PDF export. previewOnly removes the change and export actions, and
 * "Ändern" closes the dialog and hands the IDs to the MainFrameClient window.
 */
package gui.dialog;

import core.Config;

import dto.AuftragDTO;
import dto.AuftragspositionDTO;
import dto.GebindeDTO;

import gui.ClientModalDimmer;
import gui.ClientSwingChrome;
import gui.ClientWindowShape;
import gui.DesignTokens;
import gui.MainFrameClient;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;
import javax.swing.filechooser.FileNameExtensionFilter;

import model.Kunde;

import service.AuftragService;
import service.AuftragspositionService;
import service.GebindeService;
import service.KundeService;

import util.LogManager;
import util.SubauftragPDFGenerator;
import util.SvgLoader;
import util.ThemeColorUtils;
import util.UIUtils;

/**
 * Detaildialog fuer Auftragspositionen.
 *
 * <p>Zeigt die Grunddaten eines Auftrags sowie dessen Positionen mit
 * Gebindeart, Menge und Verpackung an.</p>
 */
public class SubauftragDetailDialog extends JDialog {
	
	private static final LogManager logger = LogManager.getInstance();
	
	/**
	 * Legacy layout size, used both as the initial size and as the minimum size, so that window
	 * cannot be made smaller than 640 x 680.
	 */
	private static final int           DIALOG_WIDTH                 = 640;
	private static final int           DIALOG_HEIGHT                  = 680;
	/** Viewport-Groesse der Positions-Tabelle (Gebindeliste). */
	private static final Dimension     GEBINDE_TABLE_VIEWPORT         = new Dimension( 520, 380 );
	/**
	 * Smaller table viewport for the card layout, so the table fits inside the card width limit
	 * below.
	 */
	private static final Dimension     GEBINDE_TABLE_VIEWPORT_CLIENT  = new Dimension( 472, 280 );
	/**
	 * Upper bound for the card width; initUIClientChrome adds 48 pixels to it to get the window
	 * width cap.
	 */
	private static final int           CLIENT_CARD_MAX_WIDTH          = 520;
	
	/**
	 * Chooses the card layout over the legacy layout; fixed at construction because initUI reads
	 * it only once.
	 */
	private final boolean clientCardChrome;
	/** Nur Ansicht; ohne Aendern / PDF. */
	private final boolean previewOnly;
	
	/**
	 * Loaded in loadSubauftragData; auftrag and auftragspositionen stay null when loading throws,
	 * and every UI builder checks for null before reading them.
	 */
	private int subauftragId;
	private int kndId;
	private AuftragDTO auftrag;
	private List<AuftragspositionDTO> auftragspositionen;
	
	/**
	 * Each dialog instance creates its own service objects.
	 */
	private final AuftragService auftragService;
	private final AuftragspositionService auftragspositionService;
	private final GebindeService gebindeService;
	private final KundeService kundeService;

	/**
	 * All convenience constructors delegate to the five-argument one, defaulting the missing flags
	 * to false.
	 */
	public SubauftragDetailDialog(JFrame parent, int subauftragId, int kndId) {
		this(parent, subauftragId, kndId, false, false);
	}

	public SubauftragDetailDialog(Window parent, int subauftragId, int kndId) {
		this(parent, subauftragId, kndId, false, false);
	}

	public SubauftragDetailDialog(JFrame parent, int subauftragId, int kndId, boolean clientCardChrome) {
		this(parent, subauftragId, kndId, clientCardChrome, false);
	}

	public SubauftragDetailDialog(Window parent, int subauftragId, int kndId, boolean clientCardChrome) {
		this(parent, subauftragId, kndId, clientCardChrome, false);
	}

	/**
	 * @param previewOnly true = reine Vorschau, ohne Editier-/Export-Aktionen
	 */
	public SubauftragDetailDialog(Window parent, int subauftragId, int kndId, boolean clientCardChrome,
			boolean previewOnly) {
		// The card layout is undecorated and draws its own title in the header bar, so the window
		// title stays empty there. APPLICATION_MODAL blocks input to the other application windows
		// while the dialog is shown; the caller still has to make it visible.
		super(parent, clientCardChrome ? "" : (previewOnly
				? "Auftragsposition \u2013 Vorschau"
				: "Auftragspositionen"), Dialog.ModalityType.APPLICATION_MODAL);
		this.clientCardChrome = clientCardChrome;
		this.previewOnly = previewOnly;
		this.subauftragId = subauftragId;
		this.kndId = kndId;
		this.auftragService = new AuftragService();
		this.auftragspositionService = new AuftragspositionService();
		this.gebindeService = new GebindeService();
		this.kundeService = new KundeService();
		
		// Must run before initUI, because the Grunddaten rows and the position table are built
		// from the loaded fields.
		loadSubauftragData();
		initUI();
		// Placed after initUI so that centering over the parent uses the final size set there.
		setLocationRelativeTo(parent);
		setResizable(true);	
	}
	
	/**
	 * Lädt Auftragsdaten und Auftragspositionen für die gegebene ID
	 */
	private void loadSubauftragData() {
		// On failure the error is shown and the dialog is still built, with empty Grunddaten and
		// the empty-table placeholder.
		try {
			auftrag = auftragService.findById(subauftragId);
			auftragspositionen = auftragspositionService.findByAuftrag(subauftragId);
			logger.logInfo("SubauftragDetailDialog: Geladene Auftragspositionen: "
					+ (auftragspositionen != null ? auftragspositionen.size() : "null"));
		} catch (Exception e) {
			logger.logError("Fehler beim Laden der Subauftrag-Daten", e);
			JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
					"Fehler beim Laden der Subauftrag-Daten: " + e.getMessage(),
					"Fehler", JOptionPane.ERROR_MESSAGE);
		}
	}
	
	private void initUI() {
		if (clientCardChrome) {
			initUIClientChrome();
		} else {
			initUILegacy();
		}
	}

	/** Kundenclient: rahmenlose Karte mit Kopfleiste, Inhalt und Fusszeile. */
	private void initUIClientChrome() {
		// setUndecorated only works while the dialog is not yet displayable, so it has to come
		// before the pack() call at the end of this method.
		setUndecorated(true);

		// The transparent outer panel adds 16 px padding around the card, and GridBagLayout keeps
		// the card centered inside it.
		JPanel outer = new JPanel(new GridBagLayout());
		outer.setOpaque(false);
		outer.setBorder(BorderFactory.createEmptyBorder(16, 16, 16, 16));

		JPanel card = new JPanel(new BorderLayout(0, 0));
		card.setOpaque(true);
		card.setBackground(DesignTokens.BG_SURFACE);
		card.setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createLineBorder(DesignTokens.COLOR_BORDER_STRONG, 1),
				BorderFactory.createEmptyBorder(0, 0, 0, 0)));

		// The tenant theme color fills the header bar here and the "Ändern" button in the footer.
		Color tenant = Config.getAppButtonThemeColor();

		JPanel headerBar = buildClientHeaderBar(tenant);
		card.add(headerBar, BorderLayout.NORTH);

		JPanel body = new JPanel(new BorderLayout(0, 12));
		body.setOpaque(true);
		body.setBackground(DesignTokens.BG_SURFACE);
		body.setBorder(new EmptyBorder(16, 16, 0, 16));

		JLabel meta = new JLabel("Auftragsposition-ID: " + subauftragId + "  |  KundenNr: " + kndId);
		meta.setFont(Config.getAppTextFont().deriveFont(Font.PLAIN, 12f));
		meta.setForeground(DesignTokens.TEXT_SECONDARY);
		body.add(meta, BorderLayout.NORTH);

		JPanel mainContent = new JPanel();
		mainContent.setOpaque(false);
		mainContent.setLayout(new BoxLayout(mainContent, BoxLayout.Y_AXIS));
		mainContent.add(buildClientGrunddatenSection());
		mainContent.add(Box.createVerticalStrut(12));
		mainContent.add(createGebindePanel(true));

		JScrollPane scrollPane = new JScrollPane(mainContent);
		scrollPane.setBorder(null);
		scrollPane.getViewport().setBackground(DesignTokens.BG_SURFACE);
		scrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
		body.add(scrollPane, BorderLayout.CENTER);

		card.add(body, BorderLayout.CENTER);
		card.add(buildClientFooter(), BorderLayout.SOUTH);

		// Weights of 1 with fill NONE give the outer panel all extra space but keep the card at
		// its preferred size, centered.
		GridBagConstraints gc = new GridBagConstraints();
		gc.gridx = 0;
		gc.gridy = 0;
		gc.weightx = 1;
		gc.weighty = 1;
		gc.anchor = GridBagConstraints.CENTER;
		gc.fill = GridBagConstraints.NONE;
		outer.add(card, gc);

		setContentPane(outer);

		// After opening, the default button ("Ändern", or "Schliessen" in preview) receives focus,
		// so Enter triggers it. invokeLater defers the focus request until the window is fully
		// shown. After closing, the owner is brought back to the front.
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowOpened(WindowEvent e) {
				SwingUtilities.invokeLater(() -> {
					Component d = getRootPane().getDefaultButton();
					if (d != null) {
						d.requestFocusInWindow();
					}
				});
			}

			@Override
			public void windowClosed(WindowEvent e) {
				Window owner = getOwner();
				if (owner != null) {
					SwingUtilities.invokeLater(() -> {
						owner.toFront();
						owner.requestFocusInWindow();
					});
				}
			}
		});

		// The undecorated window has no system title bar, so the header bar is the drag handle,
		// and Escape is bound as a close shortcut.
		installHeaderDrag(headerBar);
		installEscapeKey();

		// pack() computes the preferred size, which is then clamped to the screen. Example with a
		// preferred size of 500x900 on a 1920x1080 screen: maxOuterW = min(568, 1856) = 568, w =
		// min(max(500, 440), 568) = 500, h = min(max(900, 420), 1000) = 900, and the minimum size
		// becomes 400x360.
		pack();
		Dimension pref = getPreferredSize();
		Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
		int maxOuterW = Math.min(CLIENT_CARD_MAX_WIDTH + 48, (int) screen.getWidth() - 64);
		int w = Math.min(Math.max(pref.width, 440), maxOuterW);
		int h = Math.min(Math.max(pref.height, 420), (int) screen.getHeight() - 80);
		setSize(w, h);
		setMinimumSize(new Dimension(Math.min(400, w), Math.min(360, h)));
		// Shape, dimmer and button styling run last, once the final size and the complete button
		// tree exist.
		ClientWindowShape.applyRoundedFrame(this, 12);
		ClientModalDimmer.install(this);
		ClientSwingChrome.applyFlatLafRoundRectToJButtonTree(this);
	}

	/**
	 * Header background uses the tenant color, and the text color is derived from it through
	 * ThemeColorUtils so the title and close icon stay readable.
	 */
	private JPanel buildClientHeaderBar(Color tenantColor) {
		JPanel bar = new JPanel(new BorderLayout(12, 0));
		bar.setOpaque(true);
		bar.setBackground(tenantColor);
		bar.setBorder(BorderFactory.createEmptyBorder(10, 14, 10, 10));

		Color headerFg = ThemeColorUtils.getTextColorOnBackground(tenantColor);

		JPanel left = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
		left.setOpaque(false);
		JLabel titleLbl = new JLabel("Auftragspositionen");
		titleLbl.setFont(Config.getAppFontH2());
		titleLbl.setForeground(headerFg);
		left.add(titleLbl);
		bar.add(left, BorderLayout.WEST);

		JPanel right = new JPanel(new FlowLayout(FlowLayout.RIGHT, 2, 0));
		right.setOpaque(false);
		JButton btnClose = new JButton();
		btnClose.setName("btnSubauftragCloseHeader");
		ImageIcon closeIcon = SvgLoader.loadSvgIcon("/rsc/Icon/svg/cross.svg", 20, 20);
		// Falls back to a text cross glyph when the SVG icon cannot be loaded.
		if (closeIcon != null) {
			btnClose.setIcon(closeIcon);
			btnClose.setToolTipText("Schliessen");
		} else {
			btnClose.setText("\u2715");
			btnClose.setFont(Config.getAppFont().deriveFont(Font.PLAIN, 18f));
		}
		styleHeaderGhostButton(btnClose, headerFg);
		btnClose.addActionListener(e -> dispose());
		right.add(btnClose);
		bar.add(right, BorderLayout.EAST);
		return bar;
	}

	/**
	 * Gives a button a transparent, borderless look with a hand cursor, for use on the colored
	 * header.
	 */
	private static void styleHeaderGhostButton(JButton b, Color foreground) {
		b.setForeground(foreground);
		b.setBorderPainted(false);
		b.setContentAreaFilled(false);
		b.setFocusPainted(false);
		b.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		b.setMargin(new Insets(2, 6, 2, 6));
	}

	/**
	 * Each value falls back to an empty string when auftrag or the field is null. In this layout,
	 * status is shown as a badge rather than plain text.
	 */
	private JPanel buildClientGrunddatenSection() {
		JPanel wrap = new JPanel(new BorderLayout(0, 0));
		wrap.setOpaque(true);
		wrap.setBackground(DesignTokens.BG_SURFACE);
		wrap.setBorder(BorderFactory.createLineBorder(DesignTokens.COLOR_BORDER, 1));

		JPanel head = new JPanel(new FlowLayout(FlowLayout.LEFT, 12, 0));
		head.setOpaque(true);
		head.setBackground(DesignTokens.BG_TABLE_ALT);
		head.setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createMatteBorder(0, 0, 1, 0, DesignTokens.COLOR_BORDER),
				new EmptyBorder(8, 12, 8, 12)));
		JLabel h = new JLabel("GRUNDDATEN");
		h.setFont(Config.getAppTextFont().deriveFont(Font.BOLD, 11f));
		h.setForeground(DesignTokens.TEXT_SECONDARY);
		head.add(h);
		wrap.add(head, BorderLayout.NORTH);

		JPanel grid = new JPanel(new GridBagLayout());
		grid.setOpaque(true);
		grid.setBackground(DesignTokens.BG_SURFACE);
		grid.setBorder(new EmptyBorder(10, 12, 12, 12));
		GridBagConstraints gc = new GridBagConstraints();
		gc.anchor = GridBagConstraints.WEST;
		gc.insets = new Insets(3, 0, 3, 12);
		// Each addGrunddatenZeile call returns the next free grid row, which is passed on to the
		// following call.
		int row = 0;
		row = addGrunddatenZeile(grid, gc, row, "Rohstoff:",
				auftrag != null && auftrag.getRohstoff() != null ? auftrag.getRohstoff() : "");
		row = addGrunddatenZeile(grid, gc, row, "Filtration:",
				auftrag != null && auftrag.getFiltration() != null ? auftrag.getFiltration() : "");
		row = addGrunddatenZeile(grid, gc, row, "Verarbeitung:",
				auftrag != null && auftrag.getVerarbeitung() != null ? auftrag.getVerarbeitung() : "");
		String datumStr = "";
		if (auftrag != null && auftrag.getDatum() != null) {
			// Only the date part of the stored timestamp is formatted; the time of day is dropped.
			datumStr = Config.formatDateForDisplay(auftrag.getDatum().toLocalDateTime().toLocalDate());
		}
		row = addGrunddatenZeile(grid, gc, row, "Datum:", datumStr);
		addGrunddatenStatusBadgeRow(grid, gc, row,
				auftrag != null && auftrag.getStatus() != null ? auftrag.getStatus() : "");
		wrap.add(grid, BorderLayout.CENTER);
		return wrap;
	}

	private JPanel buildClientFooter() {
		// GridLayout splits the footer into equal-width buttons: two columns with "Ändern", one
		// column in preview mode.
		JPanel footer = new JPanel(new GridLayout(1, previewOnly ? 1 : 2, 0, 0));
		footer.setOpaque(true);
		footer.setBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, DesignTokens.COLOR_BORDER));

		Color tenant = Config.getAppButtonThemeColor();
		Color tenantText = ThemeColorUtils.getTextColorOnBackground(tenant);
		// Translucent white line drawn on the right edge of "Ändern", separating it from the close
		// button.
		Color sep = new Color(255, 255, 255, 50);

		JButton closeButton = new JButton("Schliessen");
		util.UIUtils.applyCloseIcon(closeButton);
		closeButton.setName("btnSubauftragSchliessen");
		closeButton.setFont(Config.getAppButtonFont());
		closeButton.setOpaque(true);
		closeButton.setBackground(DesignTokens.BG_TABLE_ALT);
		closeButton.setForeground(DesignTokens.TEXT_SECONDARY);
		closeButton.setFocusPainted(false);
		closeButton.setBorderPainted(false);
		closeButton.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		closeButton.setBorder(BorderFactory.createEmptyBorder(14, 8, 14, 8));
		closeButton.addActionListener(e -> dispose());

		if (!previewOnly) {
			JButton aendernButton = new JButton("\u00c4ndern");
			aendernButton.setName("btnSubauftragAendern");
			aendernButton.setFont(Config.getAppButtonFont());
			aendernButton.setOpaque(true);
			aendernButton.setBackground(tenant);
			aendernButton.setForeground(tenantText);
			aendernButton.setFocusPainted(false);
			aendernButton.setBorderPainted(false);
			aendernButton.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
			aendernButton.setBorder(BorderFactory.createCompoundBorder(
					BorderFactory.createMatteBorder(0, 0, 0, 1, sep),
					BorderFactory.createEmptyBorder(14, 8, 14, 8)));
			aendernButton.addActionListener(e -> handleAendern());
			footer.add(aendernButton);
			// Enter triggers "Ändern" in edit mode; in preview mode it triggers "Schliessen".
			getRootPane().setDefaultButton(aendernButton);
		} else {
			getRootPane().setDefaultButton(closeButton);
		}
		footer.add(closeButton);
		return footer;
	}

	/**
	 * Needs the parent order ID from the loaded order; without it, an error is shown and the
	 * dialog stays open.
	 */
	private void handleAendern() {
		if (auftrag == null || auftrag.getHauptauftragId() == null) {
			JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
					"Auftrag-ID konnte nicht ermittelt werden.",
					"Fehler", JOptionPane.ERROR_MESSAGE);
			return;
		}
		// The starting window for the owner search is taken before dispose() releases this dialog.
		// If no MainFrameClient is found, the dialog simply closes and nothing else opens.
		Window start = SwingUtilities.getWindowAncestor(this);
		dispose();
		MainFrameClient mainFrame = findMainFrameClientFrom(start);
		if (mainFrame != null) {
			mainFrame.zeigeGebindePanel(kndId, auftrag.getHauptauftragId().intValue(), subauftragId);
		}
	}

	/**
	 * Walks up the owner chain of dialogs and frames looking for the main client window. If the
	 * chain ends without a match, it returns the first MainFrameClient in Window.getWindows(), or
	 * null.
	 */
	private static MainFrameClient findMainFrameClientFrom(Window start) {
		Window w = start;
		while (w != null) {
			if (w instanceof MainFrameClient) {
				return (MainFrameClient) w;
			}
			if (w instanceof Dialog) {
				w = ((Dialog) w).getOwner();
				continue;
			}
			if (w instanceof Frame) {
				w = ((Frame) w).getOwner();
				continue;
			}
			break;
		}
		for (Window win : Window.getWindows()) {
			if (win instanceof MainFrameClient) {
				return (MainFrameClient) win;
			}
		}
		return null;
	}

	private void installHeaderDrag(JPanel headerBar) {
		// A one-element array lets the anonymous listeners share and change the press point.
		final Point[] dragStart = { null };
		headerBar.addMouseListener(new MouseAdapter() {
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
		headerBar.addMouseMotionListener(new MouseMotionAdapter() {
			@Override
			public void mouseDragged(MouseEvent e) {
				if (dragStart[0] == null || !SwingUtilities.isLeftMouseButton(e)) {
					return;
				}
				Point loc = getLocation();
				// Event coordinates are relative to the header, which moves with the window, so
				// the press offset stays valid throughout the drag. Example: pressed at (100,10),
				// dragged event at (130,15) moves the dialog 30 px right and 5 px down.
				setLocation(loc.x + e.getX() - dragStart[0].x, loc.y + e.getY() - dragStart[0].y);
			}
		});
	}

	private void installEscapeKey() {
		// WHEN_IN_FOCUSED_WINDOW makes Escape close the dialog, whichever child component
		// currently has focus.
		getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
				KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "closeSubauftragDetail");
		getRootPane().getActionMap().put("closeSubauftragDetail", new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				dispose();
			}
		});
	}

	/**
	 * Legacy layout: a light grey background, a title and ID line at the top, a scrollable
	 * Grunddaten and position area, and a footer with buttons.
	 */
	private void initUILegacy() {
		setLayout(new BorderLayout(0, 0));
		JComponent root = (JComponent) getContentPane();
		root.setBorder(BorderFactory.createEmptyBorder(16, 18, 16, 18));
		root.setBackground(new Color(244, 244, 245));
		root.setOpaque(true);

		JPanel north = new JPanel();
		north.setLayout(new BoxLayout(north, BoxLayout.Y_AXIS));
		north.setOpaque(false);
		north.setBorder(BorderFactory.createEmptyBorder(0, 0, 12, 0));

		JPanel titleRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
		titleRow.setOpaque(false);
		JLabel titleLbl = new JLabel(previewOnly ? "Auftragsposition \u2013 Vorschau" : "Auftragspositionen");
		titleLbl.setFont(Config.getAppFontH2());
		titleLbl.setForeground(DesignTokens.TEXT_PRIMARY);
		titleRow.add(titleLbl);
		north.add(titleRow);

		JLabel infoLabel = new JLabel(
				"Auftragsposition-ID: " + subauftragId + " | KundenNr: " + kndId);
		infoLabel.setFont(Config.getAppTextFont().deriveFont(Font.PLAIN, 14f));
		infoLabel.setForeground(DesignTokens.TEXT_SECONDARY);
		infoLabel.setAlignmentX(LEFT_ALIGNMENT);
		north.add(Box.createVerticalStrut(6));
		north.add(infoLabel);

		add(north, BorderLayout.NORTH);

		JPanel mainContent = new JPanel();
		mainContent.setOpaque(false);
		mainContent.setLayout(new BoxLayout(mainContent, BoxLayout.Y_AXIS));

		Font titledFont = Config.getAppTextFont().deriveFont(Font.BOLD, 13f);

		JPanel grunddatenPanel = new JPanel(new GridBagLayout());
		grunddatenPanel.setOpaque(true);
		grunddatenPanel.setBackground(DesignTokens.BG_SURFACE);
		grunddatenPanel.setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createTitledBorder(
						BorderFactory.createLineBorder(DesignTokens.COLOR_BORDER, 1),
						"Grunddaten",
						TitledBorder.LEFT,
						TitledBorder.TOP,
						titledFont,
						DesignTokens.TEXT_SECONDARY),
				BorderFactory.createEmptyBorder(8, 12, 12, 12)));

		GridBagConstraints gc = new GridBagConstraints();
		gc.anchor = GridBagConstraints.WEST;
		gc.insets = new Insets(4, 0, 4, 16);

		int row = 0;
		row = addGrunddatenZeile(grunddatenPanel, gc, row, "Rohstoff:",
				auftrag != null && auftrag.getRohstoff() != null ? auftrag.getRohstoff() : "");
		row = addGrunddatenZeile(grunddatenPanel, gc, row, "Filtration:",
				auftrag != null && auftrag.getFiltration() != null ? auftrag.getFiltration() : "");
		row = addGrunddatenZeile(grunddatenPanel, gc, row, "Verarbeitung:",
				auftrag != null && auftrag.getVerarbeitung() != null ? auftrag.getVerarbeitung() : "");
		String datumStr = "";
		if (auftrag != null && auftrag.getDatum() != null) {
			datumStr = Config.formatDateForDisplay(auftrag.getDatum().toLocalDateTime().toLocalDate());
		}
		row = addGrunddatenZeile(grunddatenPanel, gc, row, "Datum:", datumStr);
		// Unlike the card layout, status appears here as plain text, and the returned row index is
		// no longer needed.
		addGrunddatenZeile(grunddatenPanel, gc, row, "Status:",
				auftrag != null && auftrag.getStatus() != null ? auftrag.getStatus() : "");

		mainContent.add(grunddatenPanel);
		mainContent.add(Box.createVerticalStrut(12));

		JPanel gebindePanel = createGebindePanel(false);
		mainContent.add(gebindePanel);

		JScrollPane scrollPane = new JScrollPane(mainContent);
		scrollPane.setBorder(BorderFactory.createEmptyBorder());
		scrollPane.getViewport().setBackground(new Color(244, 244, 245));
		scrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);

		add(scrollPane, BorderLayout.CENTER);
		add(buildLegacyFooter(), BorderLayout.SOUTH);
		setMinimumSize(new Dimension(DIALOG_WIDTH, DIALOG_HEIGHT));
		setSize(DIALOG_WIDTH, DIALOG_HEIGHT);
	}

	/**
	 * Outside preview mode, "Ändern" and PDF export sit on the left and no default button is set,
	 * so Enter does nothing there. In preview mode only "Schliessen" remains and becomes the
	 * default button.
	 */
	private JPanel buildLegacyFooter() {
		JPanel footer = new JPanel(new BorderLayout());
		UIUtils.applyStandardAdminDialogFooterStyle(footer);

		JPanel left = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 0));
		left.setOpaque(false);
		if (!previewOnly) {
			JButton aendernButton = UIUtils.createStandardAdminButton("\u00c4ndern", 120);
			aendernButton.addActionListener(e -> handleAendern());
			left.add(aendernButton);
			JButton pdfButton = UIUtils.createExportButton("PDF exportieren", 160);
			pdfButton.addActionListener(e -> exportiereAlsPDF());
			left.add(pdfButton);
		}

		JPanel right = new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 0));
		right.setOpaque(false);
		JButton closeButton = UIUtils.createCloseButton("Schliessen", 130);
		closeButton.addActionListener(e -> dispose());
		right.add(closeButton);
		if (previewOnly) {
			getRootPane().setDefaultButton(closeButton);
		}

		footer.add(left, BorderLayout.WEST);
		footer.add(right, BorderLayout.EAST);
		return footer;
	}
	
	/**
	 * Fügt eine Grunddaten-Zeile (Label + Wert) zum Panel hinzu
	 */
	private static int addGrunddatenZeile(JPanel panel, GridBagConstraints gc, int row, String label, String wert) {
		gc.gridx = 0;
		gc.gridy = row;
		gc.weightx = 0;
		JLabel l = new JLabel(label);
		l.setFont(Config.getAppTextFont().deriveFont(Font.PLAIN, 14f));
		l.setForeground(DesignTokens.TEXT_SECONDARY);
		panel.add(l, gc);
		gc.gridx = 1;
		gc.weightx = 1;
		JLabel v = new JLabel(wert != null ? wert : "");
		v.setFont(Config.getAppTextFont().deriveFont(Font.PLAIN, 14f));
		v.setForeground(DesignTokens.TEXT_PRIMARY);
		panel.add(v, gc);
		return row + 1;
	}

	private static void addGrunddatenStatusBadgeRow(JPanel panel, GridBagConstraints gc, int row, String statusText) {
		String s = statusText == null ? "" : statusText.trim();
		if (s.startsWith("\u2022")) {
			s = s.substring(1).trim();
		}
		gc.gridx = 0;
		gc.gridy = row;
		gc.weightx = 0;
		JLabel l = new JLabel("Status:");
		l.setFont(Config.getAppTextFont().deriveFont(Font.PLAIN, 14f));
		l.setForeground(DesignTokens.TEXT_SECONDARY);
		panel.add(l, gc);

		gc.gridx = 1;
		gc.weightx = 1;
		JPanel pillWrap = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
		pillWrap.setOpaque(false);
		JLabel badge = new JLabel(s.isEmpty() ? "\u2013" : s);
		badge.setOpaque(true);
		badge.setBackground(new Color(255, 232, 204));
		badge.setForeground(new Color(139, 90, 0));
		badge.setFont(Config.getAppTextFont().deriveFont(Font.BOLD, 12f));
		badge.setBorder(new EmptyBorder(4, 10, 4, 10));
		pillWrap.add(badge);
		panel.add(pillWrap, gc);
	}
	
	/**
	 * Exportiert die aktuelle Auftragsposition als PDF.
	 */
	private void exportiereAlsPDF() {
		// Export needs the loaded order; the position rows may be empty.
		if (auftrag == null) {
			JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
					"Keine Subauftrag-Daten zum Export vorhanden.",
					"Fehler", JOptionPane.WARNING_MESSAGE);
			return;
		}
		JFileChooser fileChooser = new JFileChooser();
		fileChooser.setDialogTitle("Subauftrag als PDF exportieren");
		fileChooser.setFileFilter(new FileNameExtensionFilter("PDF-Dateien (*.pdf)", "pdf"));
		// Suggests a file name built from the position ID.
		fileChooser.setSelectedFile(new File("Subauftrag_" + subauftragId + ".pdf"));
		if (fileChooser.showSaveDialog(this) != JFileChooser.APPROVE_OPTION) {
			return;
		}
		File file = fileChooser.getSelectedFile();
		// Appends ".pdf" when the chosen name lacks it, checked case-insensitively: "bericht"
		// becomes "bericht.pdf", while "X.PDF" is kept unchanged.
		if (file != null && !file.getName().toLowerCase().endsWith(".pdf")) {
			file = new File(file.getAbsolutePath() + ".pdf");
		}
		try {
			// Sender data, the customer record and the rows are gathered here; a failure in any of
			// these steps, or inside the generator, is logged and shown as an error message.
			Map<String, String> eigenbetrieb = ladeEigenbetriebDaten();
			Kunde kunde = kundeService.findById(kndId);
			List<String[]> gebindeRows = buildGebindeExportData();
			// The generator reports success through its boolean return value, and each outcome
			// gets its own message.
			if (SubauftragPDFGenerator.generateSubauftragPDF(auftrag, gebindeRows, kunde, file, eigenbetrieb)) {
				JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
						"PDF wurde exportiert.\n\n" + file.getAbsolutePath(),
						"Export abgeschlossen", JOptionPane.INFORMATION_MESSAGE);
			} else {
				JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
						"PDF-Export fehlgeschlagen.", "Fehler", JOptionPane.ERROR_MESSAGE);
			}
		} catch (Exception ex) {
			logger.logError("Fehler beim PDF-Export", ex);
			JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
					"Fehler: " + ex.getMessage(), "Fehler", JOptionPane.ERROR_MESSAGE);
		}
	}

	/**
	 * Reads the customer with ID 1 and maps its name and address into the keys the PDF generator
	 * receives. Organisations use their organisation name; persons use first and last name joined
	 * and trimmed, so a null first name with last name "X" gives "X". An empty name becomes
	 * "Eigenbetrieb". If the customer is null or loading throws, a warning is logged and the map
	 * may be empty.
	 */
	private Map<String, String> ladeEigenbetriebDaten() {
		Map<String, String> eigenbetrieb = new HashMap<>();
		try {
			Kunde k = kundeService.findById(1L);
			if (k != null) {
				String name = k.isIstOrganisation()
						? (k.getOrganisationsname() != null ? k.getOrganisationsname() : "Eigenbetrieb")
						: ((k.getVorname() != null ? k.getVorname() : "") + " " + (k.getName() != null ? k.getName() : "")).trim();
				if (name.isEmpty()) name = "Eigenbetrieb";
				eigenbetrieb.put("Name", name);
				eigenbetrieb.put("Strasse", k.getStrasse() != null ? k.getStrasse() : "");
				eigenbetrieb.put("Hausnummer", k.getStrassennummer() != null ? k.getStrassennummer() : "");
				eigenbetrieb.put("PLZ", k.getPlz() != null ? k.getPlz() : "");
				eigenbetrieb.put("Ort", k.getOrt() != null ? k.getOrt() : "");
			}
		} catch (Exception e) {
			logger.logWarning("Eigenbetrieb-Daten konnten nicht geladen werden: " + e.getMessage());
		}
		return eigenbetrieb;
	}

	/**
	 * Baut die Gebinde-Zeilen für Tabelle und PDF-Export (gelöschte Positionen werden ausgefiltert).
	 */
	private List<String[]> buildGebindeExportData() {
		List<String[]> result = new ArrayList<>();
		if (auftragspositionen == null) return result;
		for (AuftragspositionDTO pos : auftragspositionen) {
			String status = pos.getStatus();
			if (status != null && !status.trim().isEmpty()
					&& !("Aktiv".equals(status) || "aktiv".equalsIgnoreCase(status))) {
				if ("deleted".equalsIgnoreCase(status) || "gel\u00f6scht".equalsIgnoreCase(status)) {
					continue;
				}
			}
			int gebindeId = pos.getGebindeId();
			String gebindeName = "";
			// A positive ID with a failed lookup or a missing name falls back to "Gebinde <id>";
			// an ID of zero or less shows "Unbekannt".
			if (gebindeId > 0) {
				try {
					GebindeDTO gebinde = gebindeService.findById(gebindeId);
					gebindeName = (gebinde != null && gebinde.getBezeichnung() != null)
							? gebinde.getBezeichnung() : "Gebinde " + gebindeId;
				} catch (Exception e) {
					gebindeName = "Gebinde " + gebindeId;
					logger.logError("Fehler beim Laden der Gebinde-Daten f\u00fcr ID " + gebindeId, e);
				}
			} else {
				gebindeName = "Unbekannt";
			}
			String menge = "";
			Integer anzGebinde = pos.getAnzGebinde();
			String anzGebindeTyp = pos.getAnzGebindeTyp();
			String einheit = "Stk.";
			String mengeAnzeige = "";
			// Quantity examples: type "Prozent" with 30 gives "30 Prozent"; "Stueck" with 4 gives
			// "4 Stk."; "25%" gives "25 Prozent"; "Rest" gives "Rest Prozent". A null type with 3
			// gives "3 Stk.". Any other non-empty type with a count that is null or not positive
			// is shown as-is with "Stk.", so "xyz" becomes "xyz Stk.". Branch order matters: a
			// positive count wins over an unrecognised type.
			if (anzGebindeTyp != null && "Prozent".equals(anzGebindeTyp)) {
				einheit = "Prozent";
				if (anzGebinde != null) mengeAnzeige = String.valueOf(anzGebinde);
				else if (anzGebindeTyp != null && anzGebindeTyp.endsWith("%"))
					mengeAnzeige = anzGebindeTyp.substring(0, anzGebindeTyp.length() - 1).trim();
			} else if (anzGebindeTyp != null && "Stueck".equals(anzGebindeTyp)) {
				einheit = "Stk.";
				if (anzGebinde != null) mengeAnzeige = String.valueOf(anzGebinde);
			} else if (anzGebindeTyp != null && anzGebindeTyp.endsWith("%")) {
				einheit = "Prozent";
				mengeAnzeige = anzGebindeTyp.substring(0, anzGebindeTyp.length() - 1).trim();
			} else if (anzGebindeTyp != null && "Rest".equals(anzGebindeTyp)) {
				einheit = "Prozent";
				mengeAnzeige = "Rest";
			} else if (anzGebinde != null && anzGebinde > 0) {
				einheit = "Stk.";
				mengeAnzeige = String.valueOf(anzGebinde);
			} else if (anzGebindeTyp != null && !anzGebindeTyp.trim().isEmpty()) {
				mengeAnzeige = anzGebindeTyp;
			}
			if (!mengeAnzeige.isEmpty()) menge = mengeAnzeige + " " + einheit;
			// Packaging count is shown only when positive; otherwise the cell shows "-".
			String karton = "-";
			Integer anzVerpackungseinheit = pos.getAnzVerpackungseinheit();
			if (anzVerpackungseinheit != null && anzVerpackungseinheit > 0) {
				karton = String.valueOf(anzVerpackungseinheit);
			}
			// A row is dropped when it has neither a positive container ID with a non-empty name
			// nor a quantity.
			if ((gebindeId > 0 && !gebindeName.isEmpty()) || !menge.isEmpty()) {
				result.add(new String[]{gebindeName, menge, karton});
			}
		}
		return result;
	}

	/**
	 * Section styling follows the layout, a grey header strip for the card and a titled border for
	 * the legacy layout. When no rows remain after filtering, a placeholder text replaces the
	 * table.
	 */
	private JPanel createGebindePanel(boolean clientSectionStyle) {
		JPanel panel = new JPanel(new BorderLayout());
		panel.setOpaque(true);
		panel.setBackground(DesignTokens.BG_SURFACE);

		JPanel tableHolder = new JPanel(new BorderLayout());
		tableHolder.setOpaque(true);
		tableHolder.setBackground(DesignTokens.BG_SURFACE);

		if (clientSectionStyle) {
			panel.setBorder(BorderFactory.createLineBorder(DesignTokens.COLOR_BORDER, 1));
			JPanel head = new JPanel(new FlowLayout(FlowLayout.LEFT, 12, 0));
			head.setOpaque(true);
			head.setBackground(DesignTokens.BG_TABLE_ALT);
			head.setBorder(BorderFactory.createCompoundBorder(
					BorderFactory.createMatteBorder(0, 0, 1, 0, DesignTokens.COLOR_BORDER),
					new EmptyBorder(8, 12, 8, 12)));
			JLabel h = new JLabel("AUFTRAGSPOSITIONEN");
			h.setFont(Config.getAppTextFont().deriveFont(Font.BOLD, 11f));
			h.setForeground(DesignTokens.TEXT_SECONDARY);
			head.add(h);
			panel.add(head, BorderLayout.NORTH);
			tableHolder.setBorder(new EmptyBorder(0, 12, 12, 12));
		} else {
			Font titledFont = Config.getAppTextFont().deriveFont(Font.BOLD, 13f);
			panel.setBorder(BorderFactory.createCompoundBorder(
					BorderFactory.createTitledBorder(
							BorderFactory.createLineBorder(DesignTokens.COLOR_BORDER, 1),
							"Auftragspositionen",
							TitledBorder.LEFT,
							TitledBorder.TOP,
							titledFont,
							DesignTokens.TEXT_SECONDARY),
					BorderFactory.createEmptyBorder(0, 0, 8, 0)));
			tableHolder.setBorder(new EmptyBorder(0, 0, 0, 0));
		}
		panel.add(tableHolder, BorderLayout.CENTER);

		String[] columnNames = {"Gebindeart", "Menge", "Verpackung"};
		List<String[]> gebindeRows = buildGebindeExportData();
		if (gebindeRows.isEmpty()) {
			JPanel emptyWrap = new JPanel(new BorderLayout());
			emptyWrap.setOpaque(true);
			emptyWrap.setBackground(DesignTokens.BG_SURFACE);
			emptyWrap.add(UIUtils.createTableEmptyPlaceholder("Keine Auftragspositionen erfasst."), BorderLayout.CENTER);
			tableHolder.add(emptyWrap, BorderLayout.CENTER);
		} else {
			String[][] tableData = gebindeRows.toArray(new String[0][]);
			JTable filteredTable = new JTable(tableData, columnNames);
			// Disabling the table makes it read-only and also prevents cell selection.
			filteredTable.setEnabled(false);
			filteredTable.setFont(Config.getAppTextFont().deriveFont(Font.PLAIN, 14f));
			UIUtils.applyCatalogTableChrome(filteredTable);
			JScrollPane scrollPane = new JScrollPane(filteredTable);
			// The viewport size depends on the layout, and the table scrolls inside it when there
			// are more rows than fit.
			scrollPane.setPreferredSize(clientSectionStyle ? GEBINDE_TABLE_VIEWPORT_CLIENT : GEBINDE_TABLE_VIEWPORT);
			tableHolder.add(scrollPane, BorderLayout.CENTER);
		}
		return panel;
	}
}
