/*
 * Builds the start page: the product logo, a welcome title, a subtitle, an optional notice about
 * database access, and a bar with two buttons. Both buttons navigate through the parent frame to
 * the program info page, and the guided button switches on guided mode first. The database check
 * runs once, during construction, and any exception counts as no connection, so the notice
 * reflects the state at the moment the panel was built.
 */
package gui.panel;

import core.Config;
import core.ProductConfigurationManager;

import gui.MainFrameClient;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import util.BasePanel;
import util.UIUtils;

public class PanelBegruessung extends BasePanel {

	/**
	 * The frame the buttons call for navigation and mode changes.
	 */
	private MainFrameClient parent;

	public PanelBegruessung(MainFrameClient parent) {
		super(false);
		this.parent = parent;
		initUI();
	}

	private void initUI() {
		// This panel lays out its own content directly instead of going through contentPanel.
		setLayout(new BorderLayout());
		setBackground(Config.getAppContentBgColor());

		// Hauptinhalt - zentriert dargestellt
		JPanel mainPanel = new JPanel(new GridBagLayout());
		mainPanel.setBackground(Config.getAppContentBgColor());

		JComponent logoLabel = UIUtils.createProductLogoLabel(420, 142);

		JLabel titleLabel = new JLabel("Willkommen bei Cidaris");
		titleLabel.setFont(Config.getAppHeaderFont().deriveFont(Font.BOLD, 48f));
		titleLabel.setForeground(Config.getAppButtonThemeColor());
		titleLabel.setHorizontalAlignment(SwingConstants.CENTER);

		JLabel untertitel = new JLabel("Bitte wählen Sie eine Option");
		untertitel.setFont(Config.getAppFont().deriveFont(Font.PLAIN, 24f));
		untertitel.setForeground(Config.getAppTextColor());
		untertitel.setHorizontalAlignment(SwingConstants.CENTER);

		// gridwidth REMAINDER ends the row after each component, so every element gets its own
		// row. The insets and weighty set here are overwritten for each row below.
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.insets = new Insets(30, 30, 30, 30);
		gbc.gridwidth = GridBagConstraints.REMAINDER;
		gbc.anchor = GridBagConstraints.CENTER;
		gbc.weightx = 1;
		gbc.weighty = 1;

		// The rows get weighty 0.20, 0.20 and 0.15, then 0.10 for the optional notice and 1.0 for
		// the action bar, so most of the spare height goes to the bar's row.
		gbc.gridy = 0;
		gbc.weighty = 0.20;
		gbc.insets = new Insets(40, 30, 20, 30);
		mainPanel.add(logoLabel, gbc);

		gbc.gridy = 1;
		gbc.weighty = 0.20;
		gbc.insets = new Insets(20, 30, 20, 30); 
		mainPanel.add(titleLabel, gbc);

		gbc.gridy = 2;
		gbc.weighty = 0.15;
		gbc.insets = new Insets(20, 30, 20, 30);
		mainPanel.add(untertitel, gbc);

		// Index of the first row after the subtitle; the notice, if present, takes it and pushes
		// the action bar down one row.
		int nextRow = 3;
		boolean dbOk = false;
		// Any failure, not only a false result, leaves the notice visible.
		try {
			dbOk = ProductConfigurationManager.getInstance().isConnectionAvailable();
		} catch (Exception e) {
			// leave dbOk false
		}
		if (!dbOk) {
			JPanel dbHinweisPanel = createDbZugriffHinweisPanel();
			// The post-increment places the notice in row 3 and the action bar in row 4.
			gbc.gridy = nextRow++;
			gbc.weighty = 0.10;
			gbc.anchor = GridBagConstraints.CENTER;
			gbc.fill = GridBagConstraints.HORIZONTAL;
			gbc.insets = new Insets(20, 40, 20, 40);
			mainPanel.add(dbHinweisPanel, gbc);
		}

		JPanel actionBar = createBegruessungActionBar();
		gbc.gridy = nextRow;
		gbc.weighty = 1.0;
		// SOUTH anchors the bar at the bottom of its tall row, close to the lower edge of the
		// page.
		gbc.anchor = GridBagConstraints.SOUTH;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.insets = new Insets(24, 40, 40, 40);
		mainPanel.add(actionBar, gbc);

		// Zentrieren im Hauptbereich
		JPanel centerWrapper = new JPanel(new GridBagLayout());
		centerWrapper.setBackground(Config.getAppContentBgColor());
		GridBagConstraints wrapperGbc = new GridBagConstraints();
		wrapperGbc.gridx = 0;
		wrapperGbc.gridy = 0;
		wrapperGbc.weightx = 1.0;
		wrapperGbc.weighty = 1.0;
		// fill BOTH stretches mainPanel over the whole wrapper, so its row weights split the full
		// height.
		wrapperGbc.fill = GridBagConstraints.BOTH;
		centerWrapper.add(mainPanel, wrapperGbc);

		add(centerWrapper, BorderLayout.CENTER);
	}

	/** Eigene Aktionsleiste im Inhalt. */
	private JPanel createBegruessungActionBar() {
		final int h = 64;
		// Preferred, minimum and maximum size are all set, so both buttons stay exactly 400x64
		// whatever the layout.
		Dimension btnDim = new Dimension(400, h);
		JButton btnGuided = UIUtils.createOutlineButton("Geführte Eingabe", btnDim, 16);
		btnGuided.setPreferredSize(btnDim);
		btnGuided.setMinimumSize(btnDim);
		btnGuided.setMaximumSize(btnDim);
		// Guided mode is switched on before the page changes; Start skips this step and goes
		// straight to the program info page.
		btnGuided.addActionListener(e -> {
			parent.activateGuidedMode();
			parent.zeigeProgrammInfo();
		});

		JButton btnStart = UIUtils.createClientFooterPrimaryButton("Start", 16);
		btnStart.setPreferredSize(btnDim);
		btnStart.setMinimumSize(btnDim);
		btnStart.setMaximumSize(btnDim);
		btnStart.addActionListener(e -> parent.zeigeProgrammInfo());

		// The 24 pt bold font replaces the size 16 passed to the button factories.
		Font begruessungBtnFont = Config.getAppButtonFont().deriveFont(Font.BOLD, 24f);
		btnGuided.setFont(begruessungBtnFont);
		btnStart.setFont(begruessungBtnFont);

		// Leaves 16 px between the buttons, with no vertical gap.
		JPanel bar = new JPanel(new FlowLayout(FlowLayout.CENTER, 16, 0));
		bar.setOpaque(false);
		bar.add(btnGuided);

		bar.add(btnStart);
		return bar;
	}

	private JPanel createDbZugriffHinweisPanel() {
		JPanel panel = new JPanel(new FlowLayout(FlowLayout.CENTER, 0, 0));
		panel.setBackground(Config.getAppContentBgColor());
		// A 1 px line in a darker text colour on the outside, with 12/16 px padding inside it
		// around the HTML notice.
		panel.setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createLineBorder(Config.getAppTextColor().darker(), 1),
				BorderFactory.createEmptyBorder(12, 16, 12, 16)));
		JLabel label = new JLabel(Config.buildDbZugriffHinweisHtml());
		label.setFont(Config.getAppFont().deriveFont(Font.PLAIN, 13f));
		label.setForeground(Config.getAppTextColor());
		label.setHorizontalAlignment(SwingConstants.CENTER);
		panel.add(label);
		return panel;
	}
}
