package gui.panel;
import core.Config;

import gui.DesignTokens;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumnModel;

import util.LogManager;

@SuppressWarnings("serial")
public class PanelAdminApi extends JPanel {

	private final static LogManager logger = LogManager.getInstance();

	private JTable widgetOriginsTable;
	private DefaultTableModel widgetOriginsTableModel;
	private final service.AdminApiService adminApiService;

	// Widget-Origins – Blau für die Origin-URL-Spalte
	private static final Color JP_API_BLUE = new Color(24, 95, 165);
	/**
	 * Background of the format box. Its border colour is JP_CONNECT_INFO_BORDER.
	 */
	private static final Color JP_API_INFO_BG = new Color(230, 241, 251);

	/** Formular zum Anlegen/Bearbeiten eines Origins (unten in der Info-Sidebar). */
	private JPanel widgetOriginsAddFormPanel;
	/** null = Anlegen; sonst ID des zu ersetzenden Origins. */
	private Integer widgetOriginsEditingOriginId;
	private JLabel widgetOriginsFormTitleLabel;
	private JTextField widgetOriginsNewOriginField;
	private JButton widgetOriginsAddSaveButton;
	private JButton widgetOriginsAddCancelButton;

	/** Globus für Origins-URL-Spalte (einmal geladen). */
	private ImageIcon widgetOriginsGlobeIcon;

	/** Rahmenfarbe des „Format:“-Kastens in der Widget-Origins-Info. */
	private static final Color JP_CONNECT_INFO_BORDER = new Color(181, 212, 244);

	/**
	 * Column indices are fixed: 0 is the ID, 1 the origin URL, 2 the date and 3 the check mark.
	 * The model must have at least four columns. The globe icon is loaded only on the first call.
	 */
	private void applyWidgetOriginsTableColumnWidthsAndRenderers() {
		if (widgetOriginsTable == null) {
			return;
		}
		if (widgetOriginsGlobeIcon == null) {
			widgetOriginsGlobeIcon = loadAdminApiViewModeSvgIconSingle("/rsc/Icon/svg/globe.svg", 20);
		}
		TableColumnModel cm = widgetOriginsTable.getColumnModel();
		cm.getColumn(0).setPreferredWidth(50);
		cm.getColumn(0).setMaxWidth(72);
		cm.getColumn(1).setPreferredWidth(220);
		cm.getColumn(2).setPreferredWidth(200);
		cm.getColumn(3).setPreferredWidth(40);
		cm.getColumn(3).setMaxWidth(48);

		// Saubere Zell-Renderer
		final Color originBlue = JP_API_BLUE;
		DefaultTableCellRenderer originR = new DefaultTableCellRenderer() {
			@Override
			public java.awt.Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
					boolean hasFocus, int row, int column) {
				// Selection is read from the table, not from isSelected. Passing false for
				// hasFocus means a focused cell never gets the focus border.
				boolean rowSelected = table != null && table.isRowSelected(row);
				javax.swing.JLabel l = (javax.swing.JLabel) super.getTableCellRendererComponent(table, value, rowSelected,
						false, row, column);
				l.setIcon(widgetOriginsGlobeIcon);
				l.setIconTextGap(8);
				l.setHorizontalAlignment(javax.swing.SwingConstants.LEFT);
				l.setOpaque(true);
		
				// Each colour falls back to an app default when the table returns null for it.
				java.awt.Color selBg = table.getSelectionBackground() != null ? table.getSelectionBackground() : DesignTokens.COLOR_SELECTION;
				java.awt.Color selFg = table.getSelectionForeground() != null ? table.getSelectionForeground() : java.awt.Color.WHITE;
				java.awt.Color normalBg = table.getBackground() != null ? table.getBackground() : Config.getAppContentBgColor();
				if (rowSelected) {
					l.setBackground(selBg);
					l.setForeground(selFg);
				} else {
					l.setBackground(normalBg);
					l.setForeground(originBlue);
				}
		
				return l;
			}
		};
		originR.setFont(Config.getAppTextFont().deriveFont(java.awt.Font.PLAIN, 13f));
		widgetOriginsTable.getColumnModel().getColumn(1).setCellRenderer(originR);
		
		DefaultTableCellRenderer dateR = new DefaultTableCellRenderer() {
			@Override
			public java.awt.Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
					boolean hasFocus, int row, int column) {
				boolean rowSelected = table != null && table.isRowSelected(row);
				javax.swing.JLabel l = (javax.swing.JLabel) super.getTableCellRendererComponent(table, value, rowSelected,
						false, row, column);
				l.setOpaque(true);
				java.awt.Color selBg = table.getSelectionBackground() != null ? table.getSelectionBackground() : DesignTokens.COLOR_SELECTION;
				java.awt.Color selFg = table.getSelectionForeground() != null ? table.getSelectionForeground() : java.awt.Color.WHITE;
				java.awt.Color normalBg = table.getBackground() != null ? table.getBackground() : Config.getAppContentBgColor();
				java.awt.Color normalFg = table.getForeground() != null ? table.getForeground() : DesignTokens.TEXT_PRIMARY;
				if (rowSelected) {
					l.setBackground(selBg);
					l.setForeground(selFg);
				} else {
					l.setBackground(normalBg);
					l.setForeground(normalFg);
				}
				return l;
			}
		};
		dateR.setFont(Config.getAppTextFont().deriveFont(java.awt.Font.PLAIN, 13f));
		widgetOriginsTable.getColumnModel().getColumn(2).setCellRenderer(dateR);

		DefaultTableCellRenderer checkR = new DefaultTableCellRenderer() {
			@Override
			public java.awt.Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
					boolean hasFocus, int row, int column) {
				boolean rowSelected = table != null && table.isRowSelected(row);
				javax.swing.JLabel l = (javax.swing.JLabel) super.getTableCellRendererComponent(table, value, rowSelected,
						false, row, column);
				l.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
				// The cell value is ignored. A check mark appears only in the selected row, so
				// this column mirrors the selection.
				l.setText(rowSelected ? "\u2713" : "");
				l.setOpaque(true);
				java.awt.Color selBg = table.getSelectionBackground() != null ? table.getSelectionBackground() : DesignTokens.COLOR_SELECTION;
				java.awt.Color selFg = table.getSelectionForeground() != null ? table.getSelectionForeground() : java.awt.Color.WHITE;
				java.awt.Color normalBg = table.getBackground() != null ? table.getBackground() : Config.getAppContentBgColor();
				java.awt.Color normalFg = table.getForeground() != null ? table.getForeground() : DesignTokens.TEXT_PRIMARY;
				if (rowSelected) {
					l.setBackground(selBg);
					l.setForeground(selFg);
				} else {
					l.setBackground(normalBg);
					l.setForeground(normalFg);
				}
				return l;
			}
		};
		widgetOriginsTable.getColumnModel().getColumn(3).setCellRenderer(checkR);

		// ID Spalte
		DefaultTableCellRenderer idR = new DefaultTableCellRenderer() {
			@Override
			public java.awt.Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
					boolean hasFocus, int row, int column) {
				boolean rowSelected = table != null && table.isRowSelected(row);
				javax.swing.JLabel l = (javax.swing.JLabel) super.getTableCellRendererComponent(table, value, rowSelected,
						false, row, column);
				l.setOpaque(true);
				java.awt.Color selBg = table.getSelectionBackground() != null ? table.getSelectionBackground() : DesignTokens.COLOR_SELECTION;
				java.awt.Color selFg = table.getSelectionForeground() != null ? table.getSelectionForeground() : java.awt.Color.WHITE;
				java.awt.Color normalBg = table.getBackground() != null ? table.getBackground() : Config.getAppContentBgColor();
				if (rowSelected) {
					l.setBackground(selBg);
					l.setForeground(selFg);
				} else {
					l.setBackground(normalBg);
					l.setForeground(DesignTokens.TEXT_SECONDARY);
				}
				// This is set after the super call, which applies the table's own font, so this
				// size is the one that shows.
				l.setFont(Config.getAppTextFont().deriveFont(java.awt.Font.PLAIN, 13f));
				return l;
			}
		};
		widgetOriginsTable.getColumnModel().getColumn(0).setCellRenderer(idR);
	}

	/** Freier Fliesstext (umgebrochen) für die rechte Sidebar – ohne HTML-JLabel. */
	private JTextArea createWidgetOriginsSidebarParagraph(String plainText, java.awt.Font font, java.awt.Color foreground, int wrapWidthPx) {
		final JTextArea ta = new JTextArea(plainText);
		ta.setWrapStyleWord(true);
		ta.setLineWrap(true);
		ta.setOpaque(false);
		ta.setEditable(false);
		ta.setFocusable(false);
		ta.setBorder(null);
		ta.setFont(font);
		ta.setForeground(foreground);
		ta.setMargin(new java.awt.Insets(0, 0, 0, 0));
		ta.setBackground(Config.getAppContentBgColor());
		ta.setCaretPosition(0);
		ta.setHighlighter(null);
		ta.setAlignmentX(Component.LEFT_ALIGNMENT);
		// The text area must be given its wrap width before asking for its preferred size.
		// Otherwise the height is computed for one unwrapped line. The 32000 height only leaves
		// room for wrapping and is replaced right after.
		ta.setSize(wrapWidthPx, 32000);
		int h = ta.getPreferredSize().height;
		ta.setPreferredSize(new Dimension(wrapWidthPx, h));
		ta.setMaximumSize(new Dimension(wrapWidthPx, Integer.MAX_VALUE));
		return ta;
	}

	/**
	 * Rechte Sidebar neben der Origins-Tabelle – beide Textblöcke linksbündig; Umbruch = feste Breite (kein HTML-JLabel).
	 */
	private JPanel buildWidgetOriginsInfoSidebar(Color borderTertiary) {
		// One inner width is shared by both paragraphs and the format box, so all of them wrap at
		// the same edge.
		final int woSidebarInnerW = 272;
		JPanel sidebar = new JPanel(new BorderLayout(0, 0));
		sidebar.setOpaque(true);
		sidebar.setBackground(Config.getAppContentBgColor());
		sidebar.setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createLineBorder(borderTertiary, 1),
				BorderFactory.createEmptyBorder(14, 14, 14, 14)));

		JPanel topStack = new JPanel();
		topStack.setLayout(new BoxLayout(topStack, BoxLayout.Y_AXIS));
		topStack.setOpaque(false);

		JLabel head = new JLabel("WAS SIND WIDGET-ORIGINS?");
		head.setFont(Config.getAppTextFont().deriveFont(Font.PLAIN, 11f));
		head.setForeground(DesignTokens.TEXT_PRIMARY);
		head.setAlignmentX(Component.LEFT_ALIGNMENT);

		final Font woInfoFont = Config.getAppTextFont().deriveFont(Font.PLAIN, 12f);
		JTextArea p1 = createWidgetOriginsSidebarParagraph(
				"Widget-Origins definieren, von welchen Websites aus das Veltora-Anmeldewidget eingebettet werden darf (CORS-Policy).",
				woInfoFont, DesignTokens.TEXT_PRIMARY, woSidebarInnerW);
		JTextArea p2 = createWidgetOriginsSidebarParagraph(
				"Nur Anfragen von registrierten Origins werden von der API akzeptiert.",
				woInfoFont, DesignTokens.TEXT_PRIMARY, woSidebarInnerW);

		// Subtracts the format box's 12 px left and right padding and its 1 px line border on each
		// side. For example, 272 - 12 - 12 - 2 = 246. The result is never below 120.
		final int fmtInnerW = Math.max(120, woSidebarInnerW - 12 - 12 - 2);
		JPanel fmtBox = new JPanel();
		fmtBox.setLayout(new BoxLayout(fmtBox, BoxLayout.Y_AXIS));
		fmtBox.setOpaque(true);
		fmtBox.setBackground(JP_API_INFO_BG);
		fmtBox.setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createLineBorder(JP_CONNECT_INFO_BORDER, 1),
				BorderFactory.createEmptyBorder(10, 12, 10, 12)));
		JLabel fmtHead = new JLabel("Format:");
		fmtHead.setFont(Config.getAppTextFont().deriveFont(Font.PLAIN, 12f));
		fmtHead.setForeground(DesignTokens.TEXT_PRIMARY);
		fmtHead.setAlignmentX(Component.LEFT_ALIGNMENT);
		JLabel fmtUrl = new JLabel("https://ihre-domain.ch");
		fmtUrl.setFont(Config.getAppTextFont().deriveFont(Font.PLAIN, 12f));
		fmtUrl.setForeground(DesignTokens.TEXT_PRIMARY);
		fmtUrl.setAlignmentX(Component.LEFT_ALIGNMENT);
		JTextArea fmtTail = createWidgetOriginsSidebarParagraph(
				"\u2014 nur Domain (Schema + Host), ohne Pfad wie /seite/\u2026 und ohne abschliessenden Schr\u00e4gstrich.",
				Config.getAppTextFont().deriveFont(Font.PLAIN, 12f), DesignTokens.TEXT_PRIMARY, fmtInnerW);
		fmtBox.add(fmtHead);
		fmtBox.add(Box.createVerticalStrut(4));
		fmtBox.add(fmtUrl);
		fmtBox.add(Box.createVerticalStrut(4));
		fmtBox.add(fmtTail);
		fmtBox.setAlignmentX(Component.LEFT_ALIGNMENT);
		Dimension fmtPref = fmtBox.getPreferredSize();
		// Pins the box to the sidebar's inner width and keeps the height its content needs, so
		// BoxLayout does not stretch it sideways.
		fmtBox.setPreferredSize(new Dimension(woSidebarInnerW, fmtPref.height));
		fmtBox.setMaximumSize(new Dimension(woSidebarInnerW, Integer.MAX_VALUE));
		fmtBox.setMinimumSize(new Dimension(0, fmtPref.height));

		widgetOriginsAddFormPanel = new JPanel();
		widgetOriginsAddFormPanel.setLayout(new BoxLayout(widgetOriginsAddFormPanel, BoxLayout.Y_AXIS));
		widgetOriginsAddFormPanel.setOpaque(false);
		widgetOriginsAddFormPanel.setVisible(true);
		widgetOriginsAddFormPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
		widgetOriginsAddFormPanel.setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createMatteBorder(1, 0, 0, 0, borderTertiary),
				BorderFactory.createEmptyBorder(12, 0, 0, 0)));

		widgetOriginsFormTitleLabel = new JLabel("Neue Origin hinzuf\u00fcgen");
		widgetOriginsFormTitleLabel.setFont(Config.getAppTextFont().deriveFont(Font.PLAIN, 12f));
		widgetOriginsFormTitleLabel.setForeground(DesignTokens.TEXT_PRIMARY);
		widgetOriginsFormTitleLabel.setAlignmentX(Component.LEFT_ALIGNMENT);

		widgetOriginsNewOriginField = new JTextField();
		// Only look-and-feels that read this key, such as FlatLaf, show the placeholder. Others
		// ignore it.
		widgetOriginsNewOriginField.putClientProperty("JTextField.placeholderText", "https://ihre-domain.ch");
		widgetOriginsNewOriginField.setFont(Config.getAppTextFont().deriveFont(Font.PLAIN, 13f));
		widgetOriginsNewOriginField.setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createLineBorder(DesignTokens.COLOR_BORDER_STRONG, 1),
				BorderFactory.createEmptyBorder(6, 10, 6, 10)));
		// Caps the height so the Y-axis BoxLayout cannot stretch the field vertically. Width may
		// grow freely.
		widgetOriginsNewOriginField.setMaximumSize(new Dimension(Integer.MAX_VALUE, 30));
		widgetOriginsNewOriginField.setAlignmentX(Component.LEFT_ALIGNMENT);

		JPanel originFieldStretch = new JPanel(new BorderLayout(0, 0));
		originFieldStretch.setOpaque(false);
		originFieldStretch.setAlignmentX(Component.LEFT_ALIGNMENT);
		// The 34 px cap on the wrapper leaves a little room around the field's 30 px height cap.
		originFieldStretch.setMaximumSize(new Dimension(Integer.MAX_VALUE, 34));
		originFieldStretch.add(widgetOriginsNewOriginField, BorderLayout.CENTER);

		JPanel btnRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 0));
		btnRow.setOpaque(false);
		widgetOriginsAddSaveButton = createCapacityToolbarButton("Speichern");
		util.UIUtils.applySaveIcon(widgetOriginsAddSaveButton);
		widgetOriginsAddSaveButton.addActionListener(e -> submitWidgetOriginFromForm());
		widgetOriginsAddCancelButton = createCapacityToolbarButton("Abbrechen");
		widgetOriginsAddCancelButton.addActionListener(e -> resetWidgetOriginForm());
		btnRow.add(widgetOriginsAddSaveButton);
		btnRow.add(widgetOriginsAddCancelButton);
		btnRow.setAlignmentX(Component.LEFT_ALIGNMENT);

		widgetOriginsAddFormPanel.add(widgetOriginsFormTitleLabel);
		widgetOriginsAddFormPanel.add(Box.createVerticalStrut(8));
		widgetOriginsAddFormPanel.add(originFieldStretch);
		widgetOriginsAddFormPanel.add(Box.createVerticalStrut(8));
		widgetOriginsAddFormPanel.add(btnRow);

		topStack.add(head);
		topStack.add(Box.createVerticalStrut(12));
		topStack.add(p1);
		topStack.add(Box.createVerticalStrut(10));
		topStack.add(p2);
		topStack.add(Box.createVerticalStrut(12));
		topStack.add(fmtBox);

		// The info text sits at the top and the form at the bottom. Any extra height goes between
		// them.
		sidebar.add(topStack, BorderLayout.NORTH);
		sidebar.add(widgetOriginsAddFormPanel, BorderLayout.SOUTH);
		return sidebar;
	}

	/**
	 * The title follows the edit state: a non-null editing ID means edit mode.
	 */
	private void updateWidgetOriginFormTitle() {
		if (widgetOriginsFormTitleLabel == null) {
			return;
		}
		if (widgetOriginsEditingOriginId != null) {
			widgetOriginsFormTitleLabel.setText("Origin bearbeiten");
		} else {
			widgetOriginsFormTitleLabel.setText("Neue Origin hinzuf\u00fcgen");
		}
	}

	/**
	 * Clears edit mode before updating the title, so the title switches back to "add". The parent
	 * is revalidated because the title text changes.
	 */
	private void resetWidgetOriginForm() {
		widgetOriginsEditingOriginId = null;
		if (widgetOriginsNewOriginField != null) {
			widgetOriginsNewOriginField.setText("");
		}
		updateWidgetOriginFormTitle();
		// This is skipped while the form is not yet in a container.
		if (widgetOriginsAddFormPanel != null && widgetOriginsAddFormPanel.getParent() != null) {
			widgetOriginsAddFormPanel.getParent().revalidate();
			widgetOriginsAddFormPanel.getParent().repaint();
		}
	}

	private void submitWidgetOriginFromForm() {
		String entered = widgetOriginsNewOriginField != null ? widgetOriginsNewOriginField.getText().trim() : "";
		String origin = normalizeWidgetOriginUrlForApi(entered);
		// The check runs on the normalized value, so the entered text may differ as long as
		// normalization yields an https origin.
		if (origin.isEmpty() || !origin.startsWith("https://")) {
			JOptionPane.showMessageDialog(util.UIUtils.dialogParent(this),
					"Bitte eine g\u00fcltige HTTPS-URL eingeben (beginnt mit https://, nur Domain ohne Pfad).",
					"Hinweis",
					JOptionPane.WARNING_MESSAGE);
			return;
		}
		// Writes the normalized form back into the field, so the user sees exactly what will be
		// sent.
		if (widgetOriginsNewOriginField != null && !entered.equals(origin)) {
			widgetOriginsNewOriginField.setText(origin);
		}

		String apiKey = getCurrentApiKey();
		if (apiKey.isEmpty()) {
			JOptionPane.showMessageDialog(util.UIUtils.dialogParent(this),
					"Bitte konfigurieren Sie zuerst einen g\u00fcltigen API-Schl\u00fcssel.",
					"Hinweis",
					JOptionPane.WARNING_MESSAGE);
			return;
		}

		// Beim Bearbeiten: unveränderte Eingabe nicht erneut speichern
		Integer editingId = widgetOriginsEditingOriginId;
		if (editingId != null) {
			String previous = findWidgetOriginUrlById(editingId);
			if (previous != null
					&& normalizeWidgetOriginUrlForDuplicateCompare(origin)
							.equals(normalizeWidgetOriginUrlForDuplicateCompare(previous))) {
				JOptionPane.showMessageDialog(util.UIUtils.dialogParent(this),
						"Es wurden keine \u00c4nderungen vorgenommen.",
						"Hinweis",
						JOptionPane.INFORMATION_MESSAGE);
				return;
			}
		}

		// The ID being edited is passed along (null when adding) together with the new origin for
		// the duplicate lookup.
		if (findConflictingWidgetOriginModelRow(origin, editingId) >= 0) {
			JOptionPane.showMessageDialog(util.UIUtils.dialogParent(this),
					"Dieser Origin ist bereits in der Liste vorhanden.",
					"Duplikat",
					JOptionPane.WARNING_MESSAGE);
			return;
		}

		try {
			// A null or empty result counts as failure and goes to the else branch.
			Map<String, Object> result = adminApiService.addWidgetOrigin(origin, apiKey);
			if (result != null && !result.isEmpty()) {
				// Bearbeiten = neuen Origin anlegen, danach den alten Eintrag löschen
				boolean replaceOld = editingId != null;
				if (replaceOld) {
					boolean deleted = adminApiService.deleteWidgetOrigin(editingId, apiKey);
					// If the delete fails, both entries exist. The warning is shown and the
					// success message still follows.
					if (!deleted) {
						JOptionPane.showMessageDialog(util.UIUtils.dialogParent(this),
								"Der neue Origin wurde gespeichert. Der vorherige Eintrag konnte nicht automatisch entfernt werden \u2014 bitte die Liste pr\u00fcfen und ggf. manuell l\u00f6schen.",
								"Hinweis",
								JOptionPane.WARNING_MESSAGE);
					}
				}
				JOptionPane.showMessageDialog(util.UIUtils.dialogParent(this),
						replaceOld ? "Widget-Origin erfolgreich aktualisiert" : "Widget-Origin erfolgreich hinzugef\u00fcgt",
						"Erfolg",
						JOptionPane.INFORMATION_MESSAGE);
				// The form is reset first, which leaves edit mode, and then the list is reloaded
				// from the service.
				resetWidgetOriginForm();
				loadWidgetOrigins();
			} else {
				// The failure text and the conflict flag come from the service's state after the
				// last call. A conflict is shown as a duplicate warning, not as an error.
				String userMsg = adminApiService.getWidgetOriginAddFailureUserMessage();
				boolean conflict = adminApiService.wasLastErrorWidgetOriginConflict();
				JOptionPane.showMessageDialog(util.UIUtils.dialogParent(this), userMsg,
						conflict ? "Duplikat" : "Fehler",
						conflict ? JOptionPane.WARNING_MESSAGE : JOptionPane.ERROR_MESSAGE);
			}
		} catch (Exception ex) {
			logger.logError("Fehler beim Hinzuf\u00fcgen des Widget-Origins", ex);
			JOptionPane.showMessageDialog(util.UIUtils.dialogParent(this),
					"Fehler beim Hinzuf\u00fcgen des Widget-Origins",
					"Fehler",
					JOptionPane.ERROR_MESSAGE);
		}
	}

	/**
	 * Returns the URL of the first row whose ID matches. Returns null when there is no model or no
	 * match.
	 */
	private String findWidgetOriginUrlById(int id) {
		if (widgetOriginsTableModel == null) {
			return null;
		}
		for (int r = 0; r < widgetOriginsTableModel.getRowCount(); r++) {
			Object idObj = widgetOriginsTableModel.getValueAt(r, 0);
			// The ID cell may hold a Number or text. Non-numeric text makes parseInt throw
			// NumberFormatException.
			int rowId = idObj instanceof Number ? ((Number) idObj).intValue() : Integer.parseInt(String.valueOf(idObj));
			if (rowId == id) {
				// A null URL cell comes back as the string "null", not as null.
				return String.valueOf(widgetOriginsTableModel.getValueAt(r, 1));
			}
		}
		return null;
	}

}
