package gui.component;

import core.Config;

import gui.DesignTokens;
import gui.dialog.LoadingDialog;

import java.awt.Color;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.HierarchyEvent;

import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Eingebettete Ladeanzeige (Spinner von {@link LoadingDialog} mit Statustext), z. B. als
 * "loading"-Karte im CardLayout. Die Animation läuft nur, solange das Panel sichtbar ist.
 */
public class LoadingPanel extends JPanel {

	private final LoadingDialog.SpinnerComponent spinner =
			new LoadingDialog.SpinnerComponent(40, 4, new Color(0, 120, 215));

	public LoadingPanel() {
		this("Wird geladen...");
	}

	public LoadingPanel(String statusText) {
		super(new GridBagLayout());
		// Not opaque, so the card shows the background of its container.
		setOpaque(false);
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.gridx = 0;
		add(spinner, gbc);
		if (statusText != null && !statusText.isBlank()) {
			JLabel label = new JLabel(statusText);
			label.setFont(Config.getAppFont().deriveFont(Font.PLAIN, 14f));
			label.setForeground(DesignTokens.TEXT_SECONDARY);
			gbc.gridy = 1;
			gbc.insets = new Insets(14, 0, 0, 0);
			add(label, gbc);
		}
		// The timer ticks only while the panel is showing: CardLayout hides cards without
		// removing them, so addNotify/removeNotify alone would leave it running.
		addHierarchyListener(e -> {
			if ((e.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) != 0) {
				restartAnimation();
			}
		});
	}

	/** Startet die Animation neu, sofern das Panel gerade angezeigt wird. */
	public void restartAnimation() {
		spinner.stop();
		if (isShowing()) {
			spinner.start();
		}
	}
}
