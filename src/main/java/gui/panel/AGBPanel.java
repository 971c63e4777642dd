/*
 * Shows the terms and conditions as read-only, word-wrapped, vertically scrolling text below a
 * title header. The text is either passed in at construction or fetched through loadAGBTextStatic.
 * That loader reloads the legal texts from the database, returns the effective text when it has
 * content and otherwise returns a fixed notice. The static loader can also be called without
 * creating the panel.
 */
package gui.panel;

import core.AppBranding;
import core.Config;
import core.SharedConfigManager;

import gui.MainFrameClient;

import java.awt.BorderLayout;
import java.awt.Point;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import util.BasePanel;
import util.UIUtils;

/**
 * Panel für die Anzeige der AGB
 */
public class AGBPanel extends BasePanel {
    
    private MainFrameClient mainFrameClient;
    /**
     * When non-null, this text is shown as is and constructing the panel triggers no database
     * reload.
     */
    private final String preloadedAgbText;
    private JTextArea agbTextArea;
    
    public AGBPanel(MainFrameClient mainFrameClient) {
        this(mainFrameClient, null);
    }

    public AGBPanel(MainFrameClient mainFrameClient, String preloadedAgbText) {
        super(false);
        this.mainFrameClient = mainFrameClient;
        this.preloadedAgbText = preloadedAgbText;
        
        setLayout(new BorderLayout());
        setBackground(Config.getAppContentBgColor());
        
        // UI initialisieren
        initUI();
    }
    
    /**
     * Initialisiert die UI-Komponenten
     */
    private void initUI() {
        JPanel headerPanel = UIUtils.createPanelTitlePanelWithSubtitle(
                "Allgemeine Geschäftsbedingungen", AppBranding.clientLegalSubtitle());
        add(headerPanel, BorderLayout.NORTH);
        
        // Content Panel
            JPanel contentPanel = new JPanel(new BorderLayout());
            contentPanel.setBackground(Config.getAppContentBgColor());
		
		// AGB Text Area
        String agbText = preloadedAgbText != null ? preloadedAgbText : getAGBText();
            agbTextArea = new JTextArea(agbText);
            agbTextArea.setFont(Config.getAppFont().deriveFont(java.awt.Font.PLAIN, 16)); // Zugriff auf App-Schriftart
		agbTextArea.setBackground(Config.getAppContentBgColor());
		agbTextArea.setForeground(Config.getAppTextColor());
            // Read-only with word wrapping, and the horizontal scrollbar is turned off below, so
            // long lines wrap instead of scrolling sideways.
            agbTextArea.setEditable(false);
            agbTextArea.setLineWrap(true);
            agbTextArea.setWrapStyleWord(true);
		agbTextArea.setBorder(BorderFactory.createEmptyBorder(20, 20, 20, 20));
		
		// Scroll Pane für AGB Text
		JScrollPane scrollPane = new JScrollPane(agbTextArea);
		scrollPane.setBorder(BorderFactory.createLineBorder(Config.getAppBorderColor(), 1));
		scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
		scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		
		contentPanel.add(scrollPane, BorderLayout.CENTER);
		
		// Text-Position auf Anfang setzen (nach dem Laden)
		agbTextArea.setCaretPosition(0);
		// Together with the caret reset, this keeps the view at the top of the text; the viewport
		// reset is deferred to a later event-queue turn instead of running during construction.
		SwingUtilities.invokeLater(() -> {
			scrollPane.getViewport().setViewPosition(new Point(0, 0));
		});
		
		add(contentPanel, BorderLayout.CENTER);
	}
	
    /**
     * Lädt den AGB-Text
     */
    private String getAGBText() {
        // Delegates to the static loader, so the panel and external callers get the same text and
        // the same fallback.
        return loadAGBTextStatic();
    }

	/**
	 * Lädt AGB-Text statisch (ohne UI-Komponente)
     * KEIN HARDCODED FALLBACKTEXT - Text muss aus Datenbank geladen werden
	 */
	public static String loadAGBTextStatic() {
        // Beim Abruf frisch aus der Datenbank laden
        SharedConfigManager.reloadLegalTextsFromDatabase();

        // Read after the reload, so each call sees the values currently stored in the database.
        String configuredAGB = Config.getEffectiveAgbText();
        // Null, empty or whitespace-only text counts as missing and leads to the notice below.
        if (configuredAGB != null && !configuredAGB.trim().isEmpty()) {
            return configuredAGB;
        }

        // Kein AGB-Fallbacktext, nur Hinweis auf fehlende Daten
        return "AGB konnten nicht geladen werden. "
                + "Bitte überprüfen Sie die Datenbankverbindung und die Kundendaten (CustomerID = 1).";
	}
}
