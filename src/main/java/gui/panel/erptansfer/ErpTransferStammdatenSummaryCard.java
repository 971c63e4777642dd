/*
 * Shows a compact, read-only card with article number, price, a third figure selected by
 * ThirdMetric, and a sync badge; editing happens in a modal dialog. All values come from an
 * embedded ErpTransferStammdatenPanel that is not added to this card's layout. loadFromMap fills
 * that editor, and refreshFromEditor copies its getters into the labels. openEditor passes the
 * same editor instance to the dialog, so the card only updates through refreshFromEditor after the
 * dialog closes.
 */
package gui.panel.erptansfer;

import core.Config;

import gui.DesignTokens;
import gui.dialog.ErpTransferStammdatenBearbeitenDialog;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Window;
import java.math.BigDecimal;
import java.util.Locale;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import util.SvgLoader;

/**
 * Lesezeilen + Sync-Badge — Bearbeitung über {@link gui.dialog.ErpTransferStammdatenBearbeitenDialog}.
 * Editor-{@link ErpTransferStammdatenPanel} wird auch im Dialog eingebettet.
 */
public final class ErpTransferStammdatenSummaryCard extends JPanel {

	/** Dritte Kennzahl in der Übersichtskarte (optional). */
	public enum ThirdMetric {
		/** Mengenpreis-Modus. */
		MENGENPREIS,
		/** Erfolgskonto. */
		ERFOLGSKONTO
	}

	/**
	 * Fixed colours for the header strip, the two badge states (geprüft, offen) and the metric
	 * captions.
	 */
	private static final Color HEAD_BG = new Color(0xE6F1FB);
	private static final Color HEAD_FG = new Color(0x0C447C);
	private static final Color BADGE_GEPRUEFT_BG = new Color(0xEAF3DE);
	private static final Color BADGE_GEPRUEFT_FG = new Color(0x27500A);
	private static final Color BADGE_OFFEN_BG = new Color(0xFFF3E0);
	private static final Color BADGE_OFFEN_FG = new Color(0xE65100);
	private static final Color METRIC_LABEL_FG = new Color(0x888780);

	private final ThirdMetric thirdMetric;

	/**
	 * Single source of the displayed values; the labels below are only views that
	 * refreshFromEditor rewrites.
	 */
	private final ErpTransferStammdatenPanel editorPanel = new ErpTransferStammdatenPanel();
	private final JLabel valArtikel = metricValueLabel();
	private final JLabel valPreis = metricValueLabel();
	private final JLabel valThird = metricValueLabel();
	private final JPanel syncBadgeHost = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));

	public ErpTransferStammdatenSummaryCard() {
		this(ThirdMetric.MENGENPREIS);
	}

	public ErpTransferStammdatenSummaryCard(ThirdMetric thirdMetric) {
		// A null argument falls back to MENGENPREIS, so later code only needs to test for
		// ERFOLGSKONTO.
		this.thirdMetric = thirdMetric != null ? thirdMetric : ThirdMetric.MENGENPREIS;
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		setOpaque(false);
		setAlignmentX(LEFT_ALIGNMENT);

		JPanel card = new JPanel(new BorderLayout());
		card.setOpaque(true);
		card.setBackground(DesignTokens.BG_SURFACE);
		card.setBorder(BorderFactory.createLineBorder(DesignTokens.COLOR_BORDER));
		card.setAlignmentX(LEFT_ALIGNMENT);

		JPanel head = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 0));
		head.setBackground(HEAD_BG);
		head.setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createMatteBorder(0, 0, 1, 0, DesignTokens.COLOR_BORDER),
				BorderFactory.createEmptyBorder(8, 12, 8, 12)));
		// If the export icon cannot be loaded, the edit icon is tried next; if both are null, the
		// title is shown without an icon.
		ImageIcon transferIcon = SvgLoader.loadSvgIcon("/rsc/Icon/svg/file-export.svg", 16, 16);
		if (transferIcon == null)
			transferIcon = SvgLoader.loadSvgIcon("/rsc/Icon/svg/file-edit.svg", 16, 16);
		JLabel headTitle = new JLabel("ERPTransfer (AgroOffice)");
		headTitle.setFont(Config.getAppFontH5());
		headTitle.setForeground(HEAD_FG);
		if (transferIcon != null) {
			headTitle.setIcon(transferIcon);
			headTitle.setIconTextGap(8);
		}
		head.add(headTitle);
		card.add(head, BorderLayout.NORTH);

		// One row of three equal cells; the caption of the third cell depends on thirdMetric.
		JPanel metrics = new JPanel(new GridLayout(1, 3, 8, 0));
		metrics.setOpaque(false);
		metrics.setBorder(BorderFactory.createEmptyBorder(10, 12, 4, 12));
		metrics.add(metricCell("Artikel-Nr.", valArtikel));
		metrics.add(metricCell("Preis", valPreis));
		metrics.add(metricCell(thirdMetricCaption(), valThird));
		card.add(metrics, BorderLayout.CENTER);

		JPanel footer = new JPanel(new BorderLayout());
		footer.setOpaque(false);
		footer.setBorder(BorderFactory.createEmptyBorder(4, 12, 10, 12));
		JPanel zuordnung = new JPanel(new FlowLayout(FlowLayout.LEFT, 10, 0));
		zuordnung.setOpaque(false);
		JLabel lblZuordnung = new JLabel("Zuordnung");
		lblZuordnung.setFont(Config.getAppTextFont());
		lblZuordnung.setForeground(DesignTokens.TEXT_SECONDARY);
		syncBadgeHost.setOpaque(false);
		zuordnung.add(lblZuordnung);
		zuordnung.add(syncBadgeHost);
		footer.add(zuordnung, BorderLayout.WEST);

		JPanel actions = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));
		actions.setOpaque(false);
		JButton btnBearbeiten = new JButton("Bearbeiten");
		btnBearbeiten.setFont(Config.getAppTextFont());
		ImageIcon editIcon = SvgLoader.loadSvgIcon("/rsc/Icon/svg/file-edit.svg", 14, 14);
		if (editIcon != null) {
			btnBearbeiten.setIcon(editIcon);
			btnBearbeiten.setIconTextGap(6);
		}
		btnBearbeiten.addActionListener(e -> openEditor());
		actions.add(btnBearbeiten);
		footer.add(actions, BorderLayout.EAST);

		card.add(footer, BorderLayout.SOUTH);
		add(card);
		// Replaces the placeholder dashes with the freshly created editor's initial values.
		refreshFromEditor();
	}

	private String thirdMetricCaption() {
		return thirdMetric == ThirdMetric.ERFOLGSKONTO ? "Erfolgskonto" : "Mengenpreis";
	}

	/** Eingebetteter Stammdaten-Editor (auch im Dialog verwendet). */
	public ErpTransferStammdatenPanel getEditorPanel() {
		return editorPanel;
	}

	/**
	 * fallbackPreis is passed through to the editor unchanged; the refresh afterwards keeps the
	 * labels in line with the loaded data.
	 */
	public void loadFromMap(Map<String, Object> data, Object fallbackPreis) {
		editorPanel.loadFromMap(data, fallbackPreis);
		refreshFromEditor();
	}

	public void refreshFromEditor() {
		valArtikel.setText(dashIfBlank(editorPanel.getArtikelNr()));
		valPreis.setText(formatPreis());
		if (thirdMetric == ThirdMetric.ERFOLGSKONTO)
			valThird.setText(dashIfBlank(editorPanel.getErfolgskonto()));
		else
			valThird.setText(editorPanel.getMengenPreisModusAnzeige());
		refreshSyncBadge();
	}

	/**
	 * Examples: price 12.50 with unit " kg " gives "12.5 CHF/kg"; no price with unit "Stk" gives
	 * "—/Stk"; no price and a blank unit gives "—".
	 */
	private String formatPreis() {
		BigDecimal preis = editorPanel.getPreis();
		String einheit = editorPanel.getEinheitExport();
		if (preis == null && (einheit == null || einheit.isBlank()))
			return "—";
		StringBuilder sb = new StringBuilder();
		if (preis != null) {
			// toPlainString after stripTrailingZeros avoids exponent notation: 100.00 strips to
			// 1E+2 but prints as "100".
			sb.append(preis.stripTrailingZeros().toPlainString()).append(" CHF");
		} else {
			sb.append("—");
		}
		if (einheit != null && !einheit.isBlank())
			sb.append("/").append(einheit.trim());
		return sb.toString();
	}

	private void refreshSyncBadge() {
		// Clearing first keeps exactly one badge however often this runs; revalidate and repaint
		// are needed because the host's children changed.
		syncBadgeHost.removeAll();
		boolean geprueft = editorPanel.isSyncGeprueftAnzeige();
		JLabel badge = new JLabel(geprueft ? "geprüft" : "offen");
		badge.setOpaque(true);
		badge.setFont(Config.getAppFont().deriveFont(Font.BOLD, 12f));
		badge.setBorder(BorderFactory.createEmptyBorder(3, 10, 3, 10));
		if (geprueft) {
			badge.setBackground(BADGE_GEPRUEFT_BG);
			badge.setForeground(BADGE_GEPRUEFT_FG);
		} else {
			badge.setBackground(BADGE_OFFEN_BG);
			badge.setForeground(BADGE_OFFEN_FG);
		}
		syncBadgeHost.add(badge);
		syncBadgeHost.revalidate();
		syncBadgeHost.repaint();
	}

	/** Modaler Stammdaten-Editor; lädt bei „Verwerfen“ den Snapshot zurück. */
	private void openEditor() {
		Window owner = SwingUtilities.getWindowAncestor(this);
		// The snapshot must be taken before the dialog opens, because the dialog edits this same
		// editor instance directly.
		Map<String, Object> snapshot = editorPanel.toMap();
		boolean uebernommen = ErpTransferStammdatenBearbeitenDialog.showDialog(owner, editorPanel);
		if (!uebernommen) {
			// Discarded edits are undone by reloading the snapshot; null is passed as the fallback
			// price because the snapshot already contains its own price.
			editorPanel.loadFromMap(snapshot, null);
		}
		// Runs whether the dialog applied or discarded, so the labels match the editor state after
		// the dialog closes.
		refreshFromEditor();
	}

	private static JPanel metricCell(String caption, JLabel value) {
		JPanel p = new JPanel();
		p.setLayout(new BoxLayout(p, BoxLayout.Y_AXIS));
		p.setOpaque(false);
		// Upper-casing with Locale.ROOT gives the same caption under any default locale, e.g.
		// "Artikel-Nr." becomes "ARTIKEL-NR.".
		JLabel cap = new JLabel(caption.toUpperCase(Locale.ROOT));
		cap.setFont(Config.getAppFont().deriveFont(Font.PLAIN, 11f));
		cap.setForeground(METRIC_LABEL_FG);
		cap.setAlignmentX(LEFT_ALIGNMENT);
		cap.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 4));
		value.setAlignmentX(LEFT_ALIGNMENT);
		p.add(cap);
		p.add(Box.createVerticalStrut(2));
		p.add(value);
		return p;
	}

	private static JLabel metricValueLabel() {
		JLabel l = new JLabel("—");
		l.setFont(Config.getAppFont().deriveFont(Font.BOLD, 14f));
		l.setForeground(DesignTokens.TEXT_PRIMARY);
		return l;
	}

	private static String dashIfBlank(String s) {
		// Non-blank values are shown trimmed; null or whitespace-only values show a dash.
		return (s == null || s.isBlank()) ? "—" : s.trim();
	}

	/**
	 * Unbounded width and a height capped at the preferred height let a BoxLayout parent stretch
	 * the card sideways but never taller than its content.
	 */
	@Override
	public Dimension getMaximumSize() {
		Dimension pref = getPreferredSize();
		return new Dimension(Integer.MAX_VALUE, pref.height);
	}
}
