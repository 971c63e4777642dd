/*
 * Shows the confirmation page after an order is placed and returns the frame to the greeting page,
 * either through the workflow bar's "Beenden" action or by itself after AUTO_REDIRECT_SECONDS. The
 * constructor styles the inherited contentPanel, and initUI then builds the centred column and
 * arms two Swing timers. The countdown timer rewrites countdownLabel once per second, while the
 * one-shot timer calls zeigeBegruessung. A hierarchy listener starts and stops both timers with
 * the page's visibility.
 */
package gui.panel;

import core.Config;

import gui.ClientWorkflowBarContributor;
import gui.DesignTokens;
import gui.MainFrameClient;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.HierarchyEvent;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.Timer;

import util.BasePanel;
import util.LogManager;
import util.SvgLoader;

/**
 * Panel fuer den finalen "Vielen Dank" Dialog.
 * Bestaetigt dem Kunden die erfolgreiche Auftragsaufgabe und informiert ueber den weiteren Ablauf.
 */
public class PanelAblaufInfo extends BasePanel implements ClientWorkflowBarContributor {
	private static final LogManager logger = LogManager.getInstance();
	/**
	 * Drives the label's first text, the countdown's start value and the redirect delay (30 * 1000
	 * = 30000 ms).
	 */
	private static final int AUTO_REDIRECT_SECONDS = 30;
	private static final int PADDING_SMALL = 20;
	private static final int PADDING_MEDIUM = 30;

	private MainFrameClient mainFrameClient;
	/**
	 * Assigned in createDankPanel and later rewritten by the countdown timer on the event thread,
	 * so it must exist before either timer fires.
	 */
	private JLabel countdownLabel;

	public PanelAblaufInfo(MainFrameClient mainFrameClient) {
		super(false);
		this.mainFrameClient = mainFrameClient;

		contentPanel.setOpaque(true);
		contentPanel.setBackground(Config.getAppContentBgColor());
		contentPanel.setBorder(BorderFactory.createEmptyBorder(PADDING_SMALL, 0, PADDING_SMALL, 0));

		// The panel is built first so countdownLabel is set before the timers that update it are
		// created.
		initUI();
	}

	private void initUI() {
		// "Vielen Dank" Panel direkt anzeigen
		JPanel dankPanel = createDankPanel();
		contentPanel.add(dankPanel, BorderLayout.CENTER);

		// Auto-Redirect Timer starten
		startAutoRedirectTimer();
	}

	/**
	 * Erstellt das "Vielen Dank" Panel
	 */
	private JPanel createDankPanel() {
		// A single GridBag cell with weights of 1.0 keeps the column centred both horizontally and
		// vertically, however large the page is.
		JPanel mainPanel = new JPanel(new GridBagLayout());
		mainPanel.setBackground(Config.getAppContentBgColor());
		mainPanel.setBorder(BorderFactory.createEmptyBorder(PADDING_MEDIUM, PADDING_SMALL, PADDING_MEDIUM, PADDING_SMALL));

		JPanel column = new JPanel();
		// The column stacks its children top to bottom, and each child uses CENTER_ALIGNMENT so
		// they line up on a common vertical axis.
		column.setLayout(new BoxLayout(column, BoxLayout.Y_AXIS));
		column.setOpaque(false);
		column.setAlignmentX(Component.CENTER_ALIGNMENT);

		// SVG Icon (80x80px)
		ImageIcon planeIcon = SvgLoader.loadSvgIcon("/rsc/Icon/svg/paper-plane.svg", 80);
		// If the SVG cannot be loaded, the icon and its 20 px gap are both left out, and the title
		// moves to the top of the column.
		if (planeIcon != null) {
			JLabel iconLabel = new JLabel(planeIcon);
			iconLabel.setAlignmentX(Component.CENTER_ALIGNMENT);
			column.add(iconLabel);
			column.add(Box.createVerticalStrut(PADDING_SMALL));
		}

		// Titel
		JLabel dankLabel = new JLabel("Vielen Dank!");
		dankLabel.setFont(Config.getAppHeaderFont().deriveFont(Font.BOLD, 34f));
		dankLabel.setForeground(DesignTokens.TEXT_PRIMARY);
		dankLabel.setAlignmentX(Component.CENTER_ALIGNMENT);
		dankLabel.setHorizontalAlignment(SwingConstants.CENTER);
		column.add(dankLabel);
		// Puts a 22 px gap (30 - 8) between the title and the text block.
		column.add(Box.createVerticalStrut(PADDING_MEDIUM - 8));

		JLabel dankHtml = new JLabel(buildDankTextHtml());
		dankHtml.setAlignmentX(Component.CENTER_ALIGNMENT);
		dankHtml.setHorizontalAlignment(SwingConstants.CENTER);
		dankHtml.setOpaque(false);
		column.add(dankHtml);
		column.add(Box.createVerticalStrut(28));

		// Countdown-Anzeige
		countdownLabel = new JLabel("Das Fenster schliesst sich automatisch in: " + AUTO_REDIRECT_SECONDS + " Sekunden");
		countdownLabel.setFont(Config.getAppTextFont().deriveFont(Font.PLAIN, 14f));
		countdownLabel.setForeground(DesignTokens.TEXT_SECONDARY);
		countdownLabel.setAlignmentX(Component.CENTER_ALIGNMENT);
		countdownLabel.setHorizontalAlignment(SwingConstants.CENTER);
		column.add(countdownLabel);

		GridBagConstraints gbc = new GridBagConstraints();
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.weightx = 1.0;
		gbc.weighty = 1.0;
		gbc.anchor = GridBagConstraints.CENTER;

		mainPanel.add(column, gbc);
		return mainPanel;
	}

	private String buildDankTextHtml() {
		// getRGB returns ARGB, so masking with 0xFFFFFF drops the alpha byte, and %06x zero-pads
		// the rest; an opaque 0xFF333333 becomes "#333333".
		String fg = String.format("#%06x", DesignTokens.TEXT_PRIMARY.getRGB() & 0xFFFFFF);
		String fgMuted = String.format("#%06x", DesignTokens.TEXT_SECONDARY.getRGB() & 0xFFFFFF);
		// The fixed div width makes Swing's HTML renderer wrap the paragraphs at 720 px instead of
		// laying them out as one long line.
		int textWrapPx = 720;
		return "<html><head></head><body style='margin:0;padding:0'>"
				+ "<div style='width:" + textWrapPx + "px;max-width:100%;text-align:center;color:" + fg
				+ ";font-size:16px;line-height:1.55'>"
				+ "<p style='margin:0 0 14px 0'><span style='font-weight:bold'>Ihr Auftrag wurde erfolgreich entgegengenommen</span> und im System gespeichert.</p>"
				+ "<p style='margin:0 0 14px 0;color:" + fgMuted + "'>Wir werden Ihren Auftrag zeitnah bearbeiten und Sie über den weiteren Ablauf informieren.</p>"
				+ "<p style='margin:0'>Bei Fragen stehen wir Ihnen gerne zur Verfügung.</p>"
				+ "</div></body></html>";
	}

	@Override
	public void contributeWorkflowBar(MainFrameClient frame) {
		// "Beenden" leads to the same greeting page as the automatic redirect.
		frame.setWorkflowBarNextAction(
				"Beenden",
				mainFrameClient::zeigeBegruessung,
				true,
				this,
				false);
	}

	/**
	 * Startet den Auto-Redirect Timer mit Countdown
	 */
	private void startAutoRedirectTimer() {
		// Countdown-Timer
		int[] remainingSeconds = {AUTO_REDIRECT_SECONDS};
		// The one-element array lets the lambda change the counter. It starts at 30 and each 1000
		// ms tick lowers it first, so the first tick shows 29 and the 30th tick reaches 0.
		Timer countdownTimer = new Timer(1000, e -> {
			remainingSeconds[0]--;
			if (remainingSeconds[0] > 0) {
				countdownLabel.setText("Das Fenster schliesst sich automatisch in: " + remainingSeconds[0] + " Sekunden");
			} else {
				// At zero the label shows the switching text, and the timer stops itself so the
				// count never goes negative.
				countdownLabel.setText("Wechsel zur Begrüssung...");
				((Timer) e.getSource()).stop();
			}
		});

		// Redirect-Timer (nach 30 Sekunden)
		Timer autoRedirectTimer = new Timer(AUTO_REDIRECT_SECONDS * 1000, e -> {
			// Runs once, because setRepeats(false) is set below.
			mainFrameClient.zeigeBegruessung();
		});
		autoRedirectTimer.setRepeats(false); // Nur einmal ausfuehren
		// Both timers belong to this page: they run while it is shown and stop when it is left
		// ("Beenden" or any other page), so the redirect cannot hit the next customer. CardLayout
		// hides cards without removing them, so removeNotify would leave them running. Both derive
		// from AUTO_REDIRECT_SECONDS: the redirect fires about when the countdown reaches zero.
		addHierarchyListener(e -> {
			// Hierarchy listeners also receive parent and displayability changes, so only
			// SHOWING_CHANGED events are allowed to start or stop the timers.
			if ((e.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) != 0) {
				if (isShowing()) {
					countdownTimer.start();
					autoRedirectTimer.start();
				} else {
					countdownTimer.stop();
					autoRedirectTimer.stop();
				}
			}
		});

		logger.logDebug("PanelAblaufInfo: Auto-Redirect Timer gestartet (30 Sekunden) - Ziel: Begrüssung");
	}
}
