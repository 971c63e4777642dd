/*
 * Base dialog that gives each dialog the application icon and the shared graphics optimizations,
 * and applies rendering hints on every paint. The owner constructor also sets a 600×400 size,
 * centers on the owner, adds contentPanel with the application background and font, and installs
 * the client dimmer. The title-only constructor does only the icon and optimizations, so
 * contentPanel stays null there.
 */
package util;

import core.Config;
import core.GraphicsOptimizer;

import gui.ClientModalDimmer;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Window;

import javax.swing.JDialog;
import javax.swing.JPanel;

/**
 * Basis-Klasse für Dialog-Fenster
 * Bietet ein konsistentes Layout für alle Dialoge in der Anwendung
 */
public class BaseDialog extends JDialog {

	protected JPanel contentPanel;

	public BaseDialog(Window owner, String title, boolean modal) {
		// Created as APPLICATION_MODAL, then setModal(false) makes it modeless while
		// setModal(true) keeps application modality.
		super(owner, title, Dialog.ModalityType.APPLICATION_MODAL);
		setModal(modal);
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		setSize(600, 400);
		// Called after setSize so the final size is centered; a null owner centers it on the
		// screen.
		setLocationRelativeTo(owner);

		// Hauptlayout
		setLayout(new BorderLayout());

		// Content Panel mit BorderLayout
		contentPanel = new JPanel();
		contentPanel.setLayout(new BorderLayout());
		contentPanel.setBackground(Config.getAppContentBgColor());
		contentPanel.setFont(Config.getAppFont());
		// Subclasses put their content into contentPanel, which fills the dialog's center.
		add(contentPanel, BorderLayout.CENTER);
		
		applyAppWindowIcon();

		// Performance-Optimierung aktivieren
		GraphicsOptimizer.optimizeDialog(this);
		// Abdunkeln des Client-Fensters während des Dialogs
		ClientModalDimmer.install(this);
	}

	public BaseDialog(String title, boolean modal) {
		// No owner, size or contentPanel here; subclasses using this constructor must set up
		// layout and content themselves.
		super((Frame) null, title, modal);
		applyAppWindowIcon();
		// Performance-Optimierung aktivieren
		GraphicsOptimizer.optimizeDialog(this);
	}
	
	private void applyAppWindowIcon() {
		Image icon = UIUtils.getAppIconImage();
		// Without an icon image the platform default icon stays.
		if (icon != null) {
			setIconImage(icon);
		}
	}

	@Override
	public void paint(Graphics g) {
		// Rendering-Hints anwenden
		if (g instanceof Graphics2D) {
			// Hints are set before super.paint so the dialog and its children are drawn with them.
			GraphicsOptimizer.applyRenderingHints((Graphics2D) g);
		}
		super.paint(g);
	}
}
