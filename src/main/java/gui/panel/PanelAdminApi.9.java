package gui.panel;

import core.AdminApiConfig;
import core.Config;

import gui.DesignTokens;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.LayoutManager;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Locale;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.Scrollable;
import javax.swing.table.DefaultTableModel;
import util.PasswordFieldWithToggle;
import util.UIUtils;

/**
 * Panel für Admin-API Einstellungen.
 * Ermöglicht die Konfiguration von API-Keys, Widget-Origins und Kapazitätsplanung.
 */
public class PanelAdminApi extends JPanel {

    // Widget Origins
    private DefaultTableModel widgetOriginsTableModel;

    // Design-Tokens
    private static final Color JP_API_GREEN = new Color(0x63, 0x99, 0x22);
    private static final Color JP_API_BLUE = new Color(0x18, 0x5F, 0xA5);
    private static final Color JP_API_ORANGE = new Color(0xEF, 0x9F, 0x27);
    private static final Color JP_API_INFO_BG = new Color(0xE6, 0xF1, 0xFB);

    /**
     * Normalisiert eine HTTPS-Origin auf Schema, Host (lowercase) und Nicht-Standard-Port;
     * andere Eingaben werden nur ohne abschließende Slashes zurückgegeben.
     */
    private static String normalizeWidgetOriginUrlForApi(String raw) {
        if (raw == null) {
            return "";
        }
        String s = raw.trim();
        if (s.isEmpty()) {
            return "";
        }
        while (s.endsWith("/")) {
            s = s.substring(0, s.length() - 1);
        }
        try {
            URI uri = new URI(s);
            String scheme = uri.getScheme();
            if (scheme == null || !"https".equalsIgnoreCase(scheme)) {
                return s;
            }
            String host = uri.getHost();
            // getHost returns null when the authority cannot be parsed as a server-based host;
            // such input is returned unchanged rather than rebuilt.
            if (host == null || host.isEmpty()) {
                return s;
            }
            StringBuilder out = new StringBuilder("https://");
            out.append(host.toLowerCase(Locale.ROOT));
            int port = uri.getPort();
            if (port > 0 && port != 443) {
                out.append(':').append(port);
            }
            return out.toString();
        }
        catch (URISyntaxException e) {
            return s;
        }
    }

    /**
     * Lowercases the whole result so that non-HTTPS input, which the API normalization leaves in
     * its original case, is also compared case-insensitively.
     */
    private static String normalizeWidgetOriginUrlForDuplicateCompare(String raw) {
        return normalizeWidgetOriginUrlForApi(raw).toLowerCase(Locale.ROOT);
    }

    /** @return Tabellenzeile mit gleicher Origin, sonst {@code -1}; {@code excludeOriginId} zum Bearbeiten derselben Zeile. */
    private int findConflictingWidgetOriginModelRow(String originInput, Integer excludeOriginId) {
        if (widgetOriginsTableModel == null) {
            return -1;
        }
        String target = normalizeWidgetOriginUrlForDuplicateCompare(originInput);
        // Empty input never counts as a conflict.
        if (target.isEmpty()) {
            return -1;
        }
        for (int r = 0; r < widgetOriginsTableModel.getRowCount(); r++) {
            Object idObj = widgetOriginsTableModel.getValueAt(r, 0);
            // Column 0 holds the origin id, either as a Number or as its text. Text that is not an
            // integer makes parseInt throw NumberFormatException.
            int rowId = idObj instanceof Number ? ((Number) idObj).intValue() : Integer.parseInt(String.valueOf(idObj));
            // Skips the row being edited, so saving an unchanged origin does not report a conflict
            // with itself.
            if (excludeOriginId != null && rowId == excludeOriginId) {
                continue;
            }
            // Column 1 holds the origin text. A null cell becomes "null" and is compared as that
            // string.
            String existing = String.valueOf(widgetOriginsTableModel.getValueAt(r, 1));
            if (target.equals(normalizeWidgetOriginUrlForDuplicateCompare(existing))) {
                return r;
            }
        }
        return -1;
    }

    private int currentSetupStep = 0;
    private JPanel setupContentPanel;
    private JButton setupNextButton;
    private JButton setupBackButton;
    private JLabel setupStepLabel;
    private PasswordFieldWithToggle setupApiKeyField;
    private JLabel setupStatusLabel;
    private JLabel setupPingDotLabel;

    private JPanel setupStepIndicatorHost;
    private boolean apiKeyTested = false;

    private static final Color JP_CONNECT_BLUE = JP_API_BLUE;
    private static final Color JP_CONNECT_INFO_BG = JP_API_INFO_BG;
    private static final Color JP_CONNECT_INFO_BORDER = new Color(0xB5, 0xD4, 0xF4);
    private static final Color JP_CONNECT_SUCCESS_DOT = JP_API_GREEN;
    private static final Color JP_CONNECT_SUCCESS_TEXT = new Color(0x3B, 0x6D, 0x11);
    private static final Color JP_CONNECT_WARN_DOT = JP_API_ORANGE;
    private static final Color JP_CONNECT_WARN_TEXT = new Color(0x85, 0x4F, 0x0B);

    private static final Color WIZARD_BADGE_OPEN_BG = new Color(0xEA, 0xF3, 0xDE);
    private static final Color WIZARD_BADGE_OPEN_FG = new Color(0x3B, 0x6D, 0x11);
    private static final Color WIZARD_BADGE_INTERN_BG = JP_API_INFO_BG;
    private static final Color WIZARD_BADGE_INTERN_FG = new Color(0x0C, 0x44, 0x7C);

    /** Schritt-Labels unter der Stepper-Zeile. */
    private static final String[] SETUP_WIZARD_STEP_SHORT_LABELS = {
        "API-Key", "Widget-Origin", "Produktionstag", "Abschluss"
    };

    private JTextField setupWizardOriginUrlField;
    private JPanel setupWizardOriginsListInner;
    private JScrollPane setupWizardOriginsListScroll;
    private JSpinner setupWizardCapacityDateSpinner;
    private JComboBox<String> setupWizardCapacityStatusCombo;
    private JTextField setupWizardCapacityMaxKgField;
    private JTextField setupWizardCapacityReservedField;
    private JPanel setupWizardCapacityListInner;
    private JScrollPane setupWizardCapacityListScroll;
    /** Max. Ansichthöhe der gescrollten Listen im Setup-Assistent (Widget-Origins / Kapazität). */
    private static final int SETUP_WIZARD_ENTRY_LIST_MAX_VIEWPORT_HEIGHT = 252;
    
    /**
     * Erstellt den Scrollbereich für eine Eintragsliste im Setup-Assistenten.
     */
    private static JScrollPane createSetupWizardEntryListScroll(JPanel listInner) {
        JScrollPane scroll = new JScrollPane(listInner);
        scroll.setBorder(BorderFactory.createEmptyBorder());
        scroll.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        scroll.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
        scroll.getVerticalScrollBar().setUnitIncrement(20);
        scroll.getViewport().setOpaque(true);
        scroll.getViewport().setBackground(Color.WHITE);
        // The preferred width of 0 leaves the width to the layout. The height starts at the
        // maximum until adjustSetupWizardEntryListScrollHeight recalculates it from the content.
        scroll.setPreferredSize(new Dimension(0, SETUP_WIZARD_ENTRY_LIST_MAX_VIEWPORT_HEIGHT));
        scroll.setMaximumSize(new Dimension(Integer.MAX_VALUE, SETUP_WIZARD_ENTRY_LIST_MAX_VIEWPORT_HEIGHT));
        return scroll;
    }
    
    /**
     * Passt nach dem Befüllen der Liste die sichtbare Höhe an (bis zur Obergrenze), damit kurze Listen
     * nicht künstlich eine hohe Box erzeugen, mehr Inhalt dann scrollt.
     */
    private static void adjustSetupWizardEntryListScrollHeight(JScrollPane scroll, JPanel listInner) {
        if (scroll == null || listInner == null) {
            return;
        }
        // The list is revalidated first so that the preferred height reflects rows just added or
        // removed.
        listInner.revalidate();
        int contentH = listInner.getPreferredSize().height;
        if (contentH <= 0) {
            contentH = listInner.getMinimumSize().height;
        }
        // The viewport height is clamped to 40..252 px. Content of 100 px gives 100, content of
        // 500 px gives 252 and scrolls, and empty content gives 40.
        int viewportH = Math.min(SETUP_WIZARD_ENTRY_LIST_MAX_VIEWPORT_HEIGHT, Math.max(contentH, 40));
        scroll.setPreferredSize(new Dimension(Math.max(scroll.getPreferredSize().width, 0), viewportH));
        scroll.revalidate();
        scroll.repaint();
    }
    
    /**
     * Baut die Stepper-Leiste mit Punkten, Verbindungslinien und kleinen Beschriftungen.
     */
    private JPanel buildSetupWizardStepIndicator(int currentStep) {
        JPanel wrap = new JPanel(new BorderLayout());
        wrap.setOpaque(false);
        JPanel row = new JPanel();
        row.setLayout(new BoxLayout(row, BoxLayout.X_AXIS));
        row.setOpaque(false);
        row.setAlignmentX(Component.CENTER_ALIGNMENT);
        // Builds four steps, which must match the length of SETUP_WIZARD_STEP_SHORT_LABELS and the
        // cases in showSetupStep.
        for (int i = 0; i < 4; i++) {
            if (i > 0) {
                // The connector leading into step i is drawn as done once currentStep >= i,
                // meaning the previous step is finished.
                boolean prevStepDone = currentStep > i - 1;
                row.add(createSetupWizardConnectorLine(prevStepDone));
            }
            row.add(createSetupWizardStepColumn(i, currentStep));
        }
        wrap.add(row, BorderLayout.CENTER);
        // Caps the stepper at 520x52 so the header's BorderLayout centre does not stretch it
        // across the whole width.
        Dimension max = new Dimension(520, 52);
        wrap.setMaximumSize(max);
        row.setMaximumSize(max);
        return wrap;
    }
    
    /**
     * Creates a step column.
     */
    private JPanel createSetupWizardStepColumn(int stepIndex, int currentStep) {
        JPanel col = new JPanel();
        col.setLayout(new BoxLayout(col, BoxLayout.Y_AXIS));
        col.setOpaque(false);
        // At most one of done and active is true. Steps after currentStep are neither and are
        // drawn as pending.
        boolean done = currentStep > stepIndex;
        boolean active = currentStep == stepIndex;
        JPanel dotWrap = new JPanel(new FlowLayout(FlowLayout.CENTER, 0, 0));
        dotWrap.setOpaque(false);
        dotWrap.add(createSetupWizardStepDotComponent(stepIndex + 1, done, active));
        col.add(dotWrap);
        col.add(Box.createVerticalStrut(2));
        JLabel cap = new JLabel(SETUP_WIZARD_STEP_SHORT_LABELS[stepIndex]);
        Font base = Config.getAppTextFont().deriveFont(Font.PLAIN, 10f);
        if (active) {
            cap.setFont(base.deriveFont(Font.BOLD));
            cap.setForeground(JP_CONNECT_BLUE);
        } else if (done) {
            cap.setFont(base.deriveFont(Font.PLAIN));
            cap.setForeground(JP_CONNECT_BLUE);
        } else {
            cap.setFont(base);
            cap.setForeground(DesignTokens.TEXT_SECONDARY);
        }
        JPanel capWrap = new JPanel(new FlowLayout(FlowLayout.CENTER, 0, 0));
        capWrap.setOpaque(false);
        capWrap.add(cap);
        col.add(capWrap);
        return col;
    }

    /**
     * Creates a setup wizard step dot component.
     */
    private JComponent createSetupWizardStepDotComponent(int displayNumber, boolean done, boolean active) {
        return new JComponent() {
            @Override
            public Dimension getPreferredSize() {
                return new Dimension(28, 28);
            }
            @Override
            public Dimension getMinimumSize() {
                return new Dimension(28, 28);
            }
            @Override
            protected void paintComponent(Graphics g) {
                Graphics2D g2 = (Graphics2D) g.create();
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                int w = getWidth();
                int h = getHeight();
                // The circle uses the smaller side and is centred, so the dot stays round if the
                // layout gives it a non-square area.
                int d = Math.min(w, h);
                int x = (w - d) / 2;
                int y = (h - d) / 2;
                if (done) {
                    g2.setColor(JP_CONNECT_BLUE);
                    g2.fillOval(x, y, d, d);
                    g2.setColor(Color.WHITE);
                    g2.setStroke(new BasicStroke(2.2f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
                    // Checkmark points are fractions of d. For d=28 they are (8,14) to (11,17) to
                    // (20,10).
                    int pad = Math.round(d * 0.28f);
                    int x1 = x + pad;
                    int y1 = y + d / 2;
                    int x2 = x + Math.round(d * 0.38f);
                    int y2 = y + Math.round(d * 0.62f);
                    int x3 = x + Math.round(d * 0.72f);
                    int y3 = y + Math.round(d * 0.36f);
                    g2.drawLine(x1, y1, x2, y2);
                    g2.drawLine(x2, y2, x3, y3);
                } else if (active) {
                    g2.setColor(JP_CONNECT_BLUE);
                    g2.fillOval(x, y, d, d);
                    g2.setColor(new Color(JP_API_BLUE.getRed(), JP_API_BLUE.getGreen(), JP_API_BLUE.getBlue(), 50));
                    g2.setStroke(new BasicStroke(3f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
                    g2.drawOval(x - 3, y - 3, d + 6, d + 6);
                    g2.setColor(Color.WHITE);
                    g2.setFont(Config.getAppTextFont().deriveFont(Font.PLAIN, 12f));
                    String s = String.valueOf(displayNumber);
                    FontMetrics fm = g2.getFontMetrics();
                    // Adding ascent minus descent to d and halving it places the baseline so the
                    // digit sits vertically centred. The extra -1 nudges it up one pixel.
                    g2.drawString(s, x + (d - fm.stringWidth(s)) / 2, y + (d + fm.getAscent() - fm.getDescent()) / 2 - 1);
                } else {
                    g2.setColor(DesignTokens.BG_TABLE_ALT);
                    g2.fillOval(x, y, d, d);
                    g2.setColor(DesignTokens.COLOR_BORDER_STRONG);
                    g2.setStroke(new BasicStroke(0.5f));
                    // d - 1 keeps the outline inside the component bounds; a d-wide oval would
                    // lose its right and bottom edge.
                    g2.drawOval(x, y, d - 1, d - 1);
                    g2.setColor(DesignTokens.TEXT_SECONDARY);
                    g2.setFont(Config.getAppTextFont().deriveFont(Font.PLAIN, 12f));
                    String s = String.valueOf(displayNumber);
                    FontMetrics fm = g2.getFontMetrics();
                    g2.drawString(s, x + (d - fm.stringWidth(s)) / 2, y + (d + fm.getAscent() - fm.getDescent()) / 2 - 1);
                }
                g2.dispose();
            }
        };
    }

    /**
     * Creates the connector line between two step dots.
     */
    private JComponent createSetupWizardConnectorLine(boolean done) {
        JComponent line = new JComponent() {
            @Override
            public Dimension getPreferredSize() {
                return new Dimension(48, 28);
            }
            @Override
            public Dimension getMaximumSize() {
                // The unbounded maximum width lets the connectors absorb the spare horizontal
                // space in the BoxLayout row, while the dot columns keep their size.
                return new Dimension(Integer.MAX_VALUE, 28);
            }
            @Override
            protected void paintComponent(Graphics g) {
                int midY = getHeight() / 2;
                g.setColor(done ? JP_CONNECT_BLUE : DesignTokens.COLOR_BORDER);
                // A 1-px line at half of the 28-px height lines up with the centres of the 28-px
                // dots.
                g.fillRect(0, midY, getWidth(), 1);
            }
        };
        line.setOpaque(false);
        return line;
    }
    
    /**
     * Erstellt die Setup-Seite (Einrichtungsassistent)
     */
    private JPanel createSetupPanel() {
        JPanel panel = new JPanel(new BorderLayout());
        Color surface = Config.getAppContentBgColor();
        panel.setBackground(surface);
        
        JPanel centerOuter = new JPanel(new BorderLayout());
        centerOuter.setBackground(DesignTokens.BG_PAGE_ADMIN);
        centerOuter.setBorder(BorderFactory.createEmptyBorder(10, 20, 12, 20));
        
        JPanel northBlock = new JPanel();
        northBlock.setLayout(new BoxLayout(northBlock, BoxLayout.Y_AXIS));
        northBlock.setOpaque(false);

        JPanel headerRow = new JPanel(new BorderLayout(16, 0));
        headerRow.setOpaque(false);
        JLabel titleLabel = new JLabel("Tenant-Einrichtung");
        titleLabel.setFont(Config.getAppTextFont().deriveFont(Font.BOLD, 15f));
        titleLabel.setForeground(Config.getAppTextColor());
        JPanel titleWest = new JPanel(new BorderLayout());
        titleWest.setOpaque(false);
        titleWest.add(titleLabel, BorderLayout.CENTER);
        headerRow.add(titleWest, BorderLayout.WEST);
        
        setupStepIndicatorHost = new JPanel(new FlowLayout(FlowLayout.CENTER, 0, 0));
        setupStepIndicatorHost.setOpaque(false);
        headerRow.add(setupStepIndicatorHost, BorderLayout.CENTER);
        
        setupStepLabel = new JLabel("Schritt 1 von 4");
        setupStepLabel.setFont(Config.getAppTextFont().deriveFont(Font.PLAIN, 12f));
        setupStepLabel.setForeground(DesignTokens.TEXT_SECONDARY);
        JPanel stepCountEast = new JPanel(new BorderLayout());
        stepCountEast.setOpaque(false);
        stepCountEast.add(setupStepLabel, BorderLayout.CENTER);
        headerRow.add(stepCountEast, BorderLayout.EAST);
        
        northBlock.add(headerRow);
        northBlock.add(Box.createVerticalStrut(10));
        
        centerOuter.add(northBlock, BorderLayout.NORTH);
        
        // ViewportWidthPanel keeps step content at the viewport width, so only vertical scrolling
        // occurs.
        setupContentPanel = new ViewportWidthPanel(new BorderLayout());
        setupContentPanel.setOpaque(false);
        JScrollPane setupScroll = new JScrollPane(setupContentPanel,
            JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        setupScroll.setOpaque(false);
        setupScroll.getViewport().setOpaque(false);
        setupScroll.setBorder(null);
        setupScroll.getVerticalScrollBar().setUnitIncrement(16);
        centerOuter.add(setupScroll, BorderLayout.CENTER);
        panel.add(centerOuter, BorderLayout.CENTER);
        
        // Navigation panel at the bottom
        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 0));
        buttonPanel.setBackground(surface);
        buttonPanel.setBorder(BorderFactory.createCompoundBorder(
            BorderFactory.createMatteBorder(1, 0, 0, 0, DesignTokens.COLOR_BORDER),
            BorderFactory.createEmptyBorder(12, 20, 12, 20)
        ));
        
        setupBackButton = createAdminApiButton("Zurück", false);
        UIUtils.applyBackIcon(setupBackButton);
        // Stays disabled until showSetupStep enables it for steps after the first.
        setupBackButton.setEnabled(false);
        setupBackButton.addActionListener(e -> previousSetupStep());
        
        setupNextButton = createAdminApiButton("Weiter", true);
        setupNextButton.addActionListener(e -> nextSetupStep());
        
        buttonPanel.add(setupBackButton);
        buttonPanel.add(setupNextButton);
        panel.add(buttonPanel, BorderLayout.SOUTH);
        
        // Status label for the setup wizard
        setupStatusLabel = new JLabel(" ");
        setupStatusLabel.setFont(Config.getAppTextFont().deriveFont(Font.PLAIN, 12f));
        setupStatusLabel.setForeground(Color.GRAY);
        
        // Resumes at the saved step only while the API key is still marked verified. Otherwise the
        // wizard restarts at step 0, where Next is enabled only if the key was verified earlier.
        int savedMaxStep = AdminApiConfig.getSetupMaxStep();
        if (savedMaxStep > 0 && AdminApiConfig.isAdminApiKeyVerified()) {
            apiKeyTested = true;
            currentSetupStep = savedMaxStep;
            showSetupStep(savedMaxStep);
        } else {
            currentSetupStep = 0;
            apiKeyTested = AdminApiConfig.isAdminApiKeyVerified();
            showSetupStep(0);
        }
        
        return panel;
    }
    
    /**
     * Zeigt eine Setup-Seite
     */
    private void showSetupStep(int step) {
        currentSetupStep = step;
        setupContentPanel.removeAll();
        
        // Every shown step is passed to AdminApiConfig, including steps reached by going back.
        AdminApiConfig.updateSetupMaxStep(step);
        
        if (setupStepIndicatorHost != null) {
            setupStepIndicatorHost.removeAll();
            setupStepIndicatorHost.add(buildSetupWizardStepIndicator(step));
            setupStepIndicatorHost.revalidate();
            setupStepIndicatorHost.repaint();
        }
        
        // A step outside 0..3 leaves the content panel empty while the header and buttons are
        // still updated.
        switch (step) {
            case 0 -> showStep1_ApiKey();
            case 1 -> showStep2_WidgetOrigin();
            case 2 -> showStep3_Capacity();
            case 3 -> showStep4_WidgetEmbed();
        }
        
        setupStepLabel.setText("Schritt " + (step + 1) + " von 4");
        setupBackButton.setEnabled(step > 0);
        // Step 3 is the last one, so its Next button finishes the setup instead of advancing.
        setupNextButton.setText(step < 3 ? "Weiter" : "Einrichtung abschliessen");
        // Only enable forward navigation if the API key has been successfully tested
        if (step == 0) {
            setupNextButton.setEnabled(apiKeyTested);
        } else {
            setupNextButton.setEnabled(true);
        }
        
        setupContentPanel.revalidate();
        setupContentPanel.repaint();
    }

    /** Hält {@link JPanel} in der Viewport-Breite (vertikaler Scroll bei längerem Inhalt). */
    private static final class ViewportWidthPanel extends JPanel implements Scrollable {
        ViewportWidthPanel(LayoutManager layout) {
            super(layout);
        }
        @Override
        public Dimension getPreferredScrollableViewportSize() {
            return getPreferredSize();
        }
        @Override
        public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) {
            return 16;
        }
        @Override
        public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) {
            return 50;
        }
        @Override
        public boolean getScrollableTracksViewportWidth() {
            return true;
        }
        @Override
        public boolean getScrollableTracksViewportHeight() {
            return false;
        }
    }

	/**
	 * Applies the setup ping row style.
	 */
	private void applySetupPingRowStyle(int mode) {
		if (setupPingDotLabel == null) {
			return;
		}
		setupPingDotLabel.setFont(Config.getAppTextFont().deriveFont(Font.PLAIN, 14f));
		switch (mode) {
		case 0:
			// A space in a fully transparent colour keeps the dot's height, so the ping row does
			// not shift when the dot appears.
			setupPingDotLabel.setText(" ");
			setupPingDotLabel.setForeground(new Color(0, 0, 0, 0));
			break;
		case 1:
			setupPingDotLabel.setText("\u2022");
			setupPingDotLabel.setForeground(JP_CONNECT_WARN_DOT);
			break;
		case 2:
			setupPingDotLabel.setText("\u2022");
			setupPingDotLabel.setForeground(JP_CONNECT_SUCCESS_DOT);
			break;
		case 3:
			setupPingDotLabel.setText("\u2022");
			setupPingDotLabel.setForeground(DesignTokens.COLOR_ERROR);
			break;
		default:
			setupPingDotLabel.setText("\u2022");
			setupPingDotLabel.setForeground(DesignTokens.TEXT_SECONDARY);
			break;
		}
	}
}
