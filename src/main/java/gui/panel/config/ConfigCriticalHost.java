package gui.panel.config;

import gui.MainFrameAdmin;

import java.awt.Component;

/** Minimal host API required by section builders. */
public interface ConfigCriticalHost {
	/**
	 * Section builders reach the hosting panel only through these four calls.
	 */
	MainFrameAdmin getParentFrame();

	Component getDialogAnchor();

	void reloadDatenbankPage();

	void showSharedConfigTab();
}
