/*
 * A modal Swing dialog that creates or edits one row of a quantity report layout. The row is
 * either a single-value row (type DATEN) with an aggregation key and an optional account match, or
 * a sum row (type SUMME_KEYS) that stores a comma-joined list of the keys of the chosen positions.
 * The constructor builds the body and footer first, and only then runs initFields. That order
 * matters because setType, which initFields calls, touches positionenSection, kontoFieldWrap and
 * sortHintLabel. showDialog blocks while the dialog is visible and returns savedZeileId, which
 * only a successful save() sets. Cancelling or closing therefore yields null.
 */
package gui.dialog;

import core.Config;

import gui.DesignTokens;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.KeyboardFocusManager;
import java.awt.Window;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.border.EmptyBorder;

import repo.RapportMengenLayoutRepo;

import service.RapportMengenLayoutPflegeService;

import util.TaskbarIconManager;
import util.UIUtils;

/**
 * Anlegen/Bearbeiten einer Zeile, die in der <em>Mengenrapport-</em>Auswertung
 * genutzt wird. Der Zeilentyp wird implizit behandelt:
 * <ul>
 *   <li>Einzelwert → Zeilentyp {@code DATEN}, Aggregations‑Schlüssel
 *       + optional direkter Match auf ein Rapportkonto.</li>
 *   <li>Summenzeile → Zeilentyp {@code SUMME_KEYS}, die Schlüsselliste
 *       referenziert die ausgewählten Positionen.</li>
 * </ul>
 */
public final class MengenrapportKategorieDialog extends JDialog {

	private static final Color CARD_BORDER = new Color(0xE0, 0xE2, 0xE6);
	private static final Color PRIMARY = new Color(0x18, 0x5F, 0xA5);
	private static final Color PRIMARY_LIGHT = new Color(0xE6, 0xF1, 0xFB);
	private static final int DIALOG_WIDTH = 560;
	private static final int PICKER_ROW_HEIGHT = 36;
	/**
	 * Client-property marker on the heading label of each type card, so styleTypeOption can find
	 * and recolor that label without holding a reference to it.
	 */
	private static final String KEY_TYPE_OPTION_HEAD = "typeOptionHead";

	private final RapportMengenLayoutPflegeService service;
	private final int layoutId;
	/**
	 * When null the dialog is in create mode; this decides the title, the save button label, where
	 * the sort value comes from and whether save inserts or updates.
	 */
	private final RapportMengenLayoutRepo.ZeileMitId existing;
	/**
	 * Candidate rows for the sum picker; the constructor turns null into an empty list.
	 */
	private final List<RapportMengenLayoutRepo.ZeileMitId> pickableZeilen;

	/**
	 * Set only through setType; save() reads it to choose between the sum path and the
	 * single-value path.
	 */
	private boolean summeTyp = true;

	private JTextField tfText;
	private JTextField tfNr;
	private JTextField tfKonto;

	private JLabel selectedCountLabel;
	private JPanel positionenSection;
	private JPanel kontoFieldWrap;
	private JLabel sortHintLabel;
	private JPanel optEinzel;
	private JPanel optSumme;

	/**
	 * One checkbox per pickable row, in picker order, each carrying its row under the client
	 * property "zeile".
	 */
	private final List<JCheckBox> positionCheckboxes = new ArrayList<>();

	/** Nach erfolgreichem Speichern: ID der angelegten/aktualisierten Zeile. */
	private Integer savedZeileId;

	private MengenrapportKategorieDialog(Window owner, int layoutId,
			RapportMengenLayoutRepo.ZeileMitId existing,
			List<RapportMengenLayoutRepo.ZeileMitId> pickableZeilen,
			RapportMengenLayoutPflegeService service) {
		super(owner, existing == null ? "Neue Kategorie" : "Kategorie bearbeiten",
				Dialog.ModalityType.APPLICATION_MODAL);
		this.layoutId = layoutId;
		this.existing = existing;
		// The picker loop and its isEmpty check both rely on this list never being null.
		this.pickableZeilen = pickableZeilen != null ? pickableZeilen : List.of();
		this.service = service;
		setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		setFont(Config.getAppFont());

		getContentPane().setLayout(new BorderLayout());
		getContentPane().setBackground(DesignTokens.BG_SURFACE);
		getContentPane().add(buildBody(), BorderLayout.CENTER);
		getContentPane().add(buildFooter(), BorderLayout.SOUTH);

		// Must run after buildBody, because setType changes visibility and text of components
		// created there.
		initFields();
		pack();
		// The packed size is widened to at least 560 pixels and then becomes the minimum size, so
		// the user cannot shrink the dialog below it.
		if (getWidth() < DIALOG_WIDTH) {
			setSize(DIALOG_WIDTH, getHeight());
		}
		setMinimumSize(getSize());
		setLocationRelativeTo(owner);
	}

	/**
	 * @return angelegte oder aktualisierte Zeilen-ID bei Erfolg, sonst {@code null} (Abbrechen ohne Speichern).
	 */
	public static Integer showDialog(Component parent, int layoutId,
			RapportMengenLayoutRepo.ZeileMitId existing,
			List<RapportMengenLayoutRepo.ZeileMitId> pickableZeilen,
			RapportMengenLayoutPflegeService service) {
		// The owner is the parent's window, or else the currently active window; it may still be
		// null.
		Window w = parent != null ? SwingUtilities.getWindowAncestor(parent) : null;
		if (w == null) {
			w = KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow();
		}
		MengenrapportKategorieDialog d = new MengenrapportKategorieDialog(w, layoutId, existing, pickableZeilen, service);
		TaskbarIconManager.setAppIcon(d);
		// APPLICATION_MODAL makes setVisible block until dispose, so savedZeileId is read only
		// after the dialog has closed.
		d.setVisible(true);
		return d.savedZeileId;
	}

	// ── Aufbau Body ─────────────────────────────────────────────────

	private JPanel buildBody() {
		JPanel body = new JPanel(new BorderLayout());
		body.setBackground(DesignTokens.BG_SURFACE);

		JPanel content = new JPanel();
		content.setLayout(new javax.swing.BoxLayout(content, javax.swing.BoxLayout.Y_AXIS));
		content.setOpaque(false);
		content.setBorder(new EmptyBorder(12, 16, 12, 16));
		// Wichtig im BoxLayout: Viele Kinder sonst auf horizontale Mitte → Text "mittig".
		content.setAlignmentX(Component.LEFT_ALIGNMENT);

		JPanel typeSwitch = buildTypeSwitch();
		stretchBoxChild(typeSwitch);
		content.add(typeSwitch);
		content.add(Box.createVerticalStrut(12));

		JPanel grunddaten = buildGrunddatenSection();
		stretchBoxChild(grunddaten);
		content.add(grunddaten);
		content.add(Box.createVerticalStrut(12));

		positionenSection = buildPositionenSection();
		stretchBoxChild(positionenSection);
		content.add(positionenSection);

		// Placed in NORTH so the stacked content keeps its preferred height instead of being
		// stretched down the whole body.
		body.add(content, BorderLayout.NORTH);
		return body;
	}

	/**
	 * BoxLayout: Kinder sonst oft auf horizontale Mitte ausgerichtet (X-Position) → Labels/Abschnitte „zentriert“.
	 * Zusätzlich volle Breite, damit Grid-Zellen nicht „mittig“ in leeren Streifen liegen.
	 */
	private static void stretchBoxChild(JComponent c) {
		c.setAlignmentX(Component.LEFT_ALIGNMENT);
		// The maximum width becomes unbounded and the maximum height is capped at the preferred
		// height; a preferred height of 0 leaves the height unbounded as well.
		Dimension pref = c.getPreferredSize();
		int h = pref.height > 0 ? pref.height : Integer.MAX_VALUE;
		c.setMaximumSize(new Dimension(Integer.MAX_VALUE, h));
	}

	private static void alignBoxLeft(JComponent c) {
		c.setAlignmentX(Component.LEFT_ALIGNMENT);
	}

	private JPanel buildTypeSwitch() {
		JPanel row = new JPanel(new GridLayout(1, 2, 8, 0));
		row.setOpaque(false);
		row.setMaximumSize(new Dimension(Integer.MAX_VALUE, 108));
		optEinzel = createTypeOption("Einzelwert",
				"Eine eigenständige Zeile mit direkter Kontozuordnung.", false);
		optSumme = createTypeOption("Summenzeile",
				"Addiert die Werte mehrerer ausgewählter Positionen.", true);
		row.add(optEinzel);
		row.add(optSumme);
		return row;
	}

	/**
	 * The summe flag picks the heading prefix, the initial highlight and which type a click on the
	 * card selects.
	 */
	private JPanel createTypeOption(String title, String desc, boolean summe) {
		JPanel opt = new JPanel();
		opt.setLayout(new javax.swing.BoxLayout(opt, javax.swing.BoxLayout.Y_AXIS));
		opt.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		JLabel head = new JLabel((summe ? "Σ " : "• ") + title);
		head.putClientProperty(KEY_TYPE_OPTION_HEAD, Boolean.TRUE);
		head.setFont(Config.getAppFontH5());
		JLabel d = new JLabel("<html><body style='margin:0'>" + desc + "</body></html>");
		d.setFont(Config.getAppTextFont());
		d.setForeground(DesignTokens.TEXT_SECONDARY);
		opt.add(head);
		opt.add(Box.createVerticalStrut(4));
		opt.add(d);
		styleTypeOption(opt, summe);
		head.setForeground(summe ? PRIMARY : DesignTokens.TEXT_PRIMARY);
		opt.addMouseListener(new java.awt.event.MouseAdapter() {
			@Override public void mouseClicked(java.awt.event.MouseEvent e) {
				setType(summe);
			}
		});
		return opt;
	}

	/**
	 * Keeps both cards styled in step, shows the position picker only for sums and the account
	 * field only for single values, and swaps the hint text. revalidate is needed because changing
	 * visibility changes the layout.
	 */
	private void setType(boolean summe) {
		this.summeTyp = summe;
		styleTypeOption(optEinzel, !summe);
		styleTypeOption(optSumme, summe);
		positionenSection.setVisible(summe);
		kontoFieldWrap.setVisible(!summe);
		sortHintLabel.setText(summe
				? "Die Reihenfolge legst du per Drag-and-Drop in der Liste fest. "
					+ "Summenzeilen meist nach den enthaltenen Positionen platzieren."
				: "Die Reihenfolge legst du per Drag-and-Drop in der Liste fest. "
					+ "Konto verknüpft diese Zeile mit dem Kontenrahmen.");
		revalidate();
		repaint();
	}

	private static void styleTypeOption(JPanel opt, boolean selected) {
		opt.setBackground(selected ? PRIMARY_LIGHT : DesignTokens.BG_SURFACE);
		opt.setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createLineBorder(selected ? PRIMARY : CARD_BORDER, 1),
				new EmptyBorder(10, 12, 10, 12)));
		// Only labels tagged with KEY_TYPE_OPTION_HEAD are recolored; the description label keeps
		// its secondary color.
		for (Component c : opt.getComponents()) {
			if (c instanceof JLabel jl && Boolean.TRUE.equals(jl.getClientProperty(KEY_TYPE_OPTION_HEAD))) {
				jl.setForeground(selected ? PRIMARY : DesignTokens.TEXT_PRIMARY);
			}
		}
	}

	private JPanel buildGrunddatenSection() {
		JPanel section = createSectionShell("Grunddaten");
		JPanel sectionBody = new JPanel();
		sectionBody.setLayout(new javax.swing.BoxLayout(sectionBody, javax.swing.BoxLayout.Y_AXIS));
		sectionBody.setOpaque(false);
		sectionBody.setBorder(new EmptyBorder(10, 12, 10, 12));

		tfText = styledField();
		JPanel textWrap = new JPanel(new BorderLayout());
		textWrap.setOpaque(false);
		textWrap.setMaximumSize(new Dimension(Integer.MAX_VALUE, 34));
		textWrap.add(tfText, BorderLayout.CENTER);
		sectionBody.add(fieldGroup("Text im Rapport", textWrap));
		sectionBody.add(Box.createVerticalStrut(8));

		JPanel row3 = new JPanel(new GridLayout(1, 2, 10, 0));
		row3.setOpaque(false);
		row3.setMaximumSize(new Dimension(Integer.MAX_VALUE, 68));
		tfNr = styledField();
		tfKonto = styledField();
		row3.add(fieldGroup("Nr.", tfNr));
		kontoFieldWrap = fieldGroup("Konto", tfKonto);
		// Hidden at first to match the default sum type; setType toggles it later.
		kontoFieldWrap.setVisible(false);
		row3.add(kontoFieldWrap);
		sectionBody.add(row3);

		sectionBody.add(Box.createVerticalStrut(4));
		sortHintLabel = new JLabel("Die Reihenfolge legst du per Drag-and-Drop in der Liste fest.");
		sortHintLabel.setFont(Config.getAppTextFont());
		sortHintLabel.setForeground(DesignTokens.TEXT_SECONDARY);
		alignBoxLeft(sortHintLabel);
		sectionBody.add(sortHintLabel);

		section.add(sectionBody, BorderLayout.CENTER);
		return section;
	}

	private JPanel buildPositionenSection() {
		JPanel section = createSectionShell(null);
		JPanel head = new JPanel(new BorderLayout());
		head.setBackground(DesignTokens.BG_PAGE_ADMIN);
		head.setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createMatteBorder(0, 0, 1, 0, CARD_BORDER),
				new EmptyBorder(7, 12, 7, 12)));
		JLabel headTitle = new JLabel("POSITIONEN AUSWÄHLEN");
		headTitle.setFont(Config.getAppFontH6());
		headTitle.setForeground(DesignTokens.TEXT_SECONDARY);
		// Starts at zero and is rewritten by updateSelectedCount whenever a checkbox changes.
		selectedCountLabel = createCountPill("0 ausgewählt");
		head.add(headTitle, BorderLayout.WEST);
		head.add(selectedCountLabel, BorderLayout.EAST);
		section.add(head, BorderLayout.NORTH);

		JPanel sectionBody = new JPanel();
		sectionBody.setLayout(new javax.swing.BoxLayout(sectionBody, javax.swing.BoxLayout.Y_AXIS));
		sectionBody.setOpaque(false);
		sectionBody.setBorder(new EmptyBorder(10, 12, 10, 12));
		JLabel hint = new JLabel("Diese Summenzeile addiert die Werte der ausgewählten Positionen.");
		hint.setFont(Config.getAppTextFont());
		hint.setForeground(DesignTokens.TEXT_SECONDARY);
		alignBoxLeft(hint);
		sectionBody.add(hint);
		sectionBody.add(Box.createVerticalStrut(8));

		JPanel pickerList = new JPanel();
		pickerList.setLayout(new javax.swing.BoxLayout(pickerList, javax.swing.BoxLayout.Y_AXIS));
		pickerList.setOpaque(false);
		for (RapportMengenLayoutRepo.ZeileMitId z : pickableZeilen) {
			pickerList.add(createPickerItem(z));
			pickerList.add(Box.createVerticalStrut(4));
		}
		// With no candidates a notice is shown instead, and the list keeps the minimum height of
		// one row.
		if (pickableZeilen.isEmpty()) {
			JLabel empty = new JLabel("Keine Einzelwert-Positionen verfügbar.");
			empty.setFont(Config.getAppTextFont());
			empty.setForeground(DesignTokens.TEXT_SECONDARY);
			pickerList.add(empty);
		}
		// Each row is given 36 pixels plus 8 extra, with a floor of one row. For example, 3
		// positions give 3*36+8 = 116, and 0 positions give 36.
		int pickerHeight = Math.max(PICKER_ROW_HEIGHT, pickableZeilen.size() * PICKER_ROW_HEIGHT + 8);
		pickerList.setPreferredSize(new Dimension(100, pickerHeight));
		pickerList.setMaximumSize(new Dimension(Integer.MAX_VALUE, pickerHeight));
		alignBoxLeft(pickerList);
		sectionBody.add(pickerList);

		section.add(sectionBody, BorderLayout.CENTER);
		return section;
	}

	private JPanel createPickerItem(RapportMengenLayoutRepo.ZeileMitId z) {
		JPanel item = new JPanel(new BorderLayout(8, 0));
		item.setOpaque(true);
		item.setBackground(DesignTokens.BG_SURFACE);
		item.setBorder(new EmptyBorder(6, 8, 6, 8));
		item.setMaximumSize(new Dimension(Integer.MAX_VALUE, 32));

		JCheckBox cb = new JCheckBox();
		cb.setOpaque(false);
		// A click on the checkbox itself fires this listener. A click elsewhere on the row toggles
		// the box in the mouse handler below, which calls updateSelectedCount directly, because
		// setSelected fires no ActionEvent.
		cb.addActionListener(e -> updateSelectedCount());
		positionCheckboxes.add(cb);
		// Lets initFields and buildSummeSchluesselListe map a checkbox back to its row.
		cb.putClientProperty("zeile", z);
		JPanel center = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 0));
		center.setOpaque(false);
		JLabel name = new JLabel(pickerDisplayName(z));
		name.setFont(Config.getAppTextFont());
		name.setForeground(DesignTokens.TEXT_PRIMARY);
		center.add(name);
		JLabel nr = new JLabel(z.anzeigeNr() != null ? z.anzeigeNr() : "");
		nr.setFont(Config.getAppTextFont());
		nr.setForeground(DesignTokens.TEXT_SECONDARY);
		item.add(cb, BorderLayout.WEST);
		item.add(center, BorderLayout.CENTER);
		item.add(nr, BorderLayout.EAST);
		item.addMouseListener(new java.awt.event.MouseAdapter() {
			@Override public void mouseClicked(java.awt.event.MouseEvent e) {
				cb.setSelected(!cb.isSelected());
				updateSelectedCount();
			}
		});
		return item;
	}

	/**
	 * Drops everything up to the first en dash, or failing that the first hyphen, and trims the
	 * rest. For example, "4.1 – Beton" becomes "Beton". A dash in the last position leaves the
	 * text unchanged, and a null text shows "—".
	 */
	private static String pickerDisplayName(RapportMengenLayoutRepo.ZeileMitId z) {
		String t = z.anzeigeText();
		if (t == null) return "—";
		int dash = t.indexOf('–');
		if (dash < 0) dash = t.indexOf('-');
		if (dash >= 0 && dash + 1 < t.length()) {
			return t.substring(dash + 1).trim();
		}
		return t;
	}

	private void updateSelectedCount() {
		int n = 0;
		// Recounts every checkbox on each call rather than keeping a running total.
		for (JCheckBox cb : positionCheckboxes) if (cb.isSelected()) n++;
		selectedCountLabel.setText(n + " ausgewählt");
	}

	private JPanel buildFooter() {
		JPanel footer = new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 0));
		UIUtils.applyStandardAdminDialogFooterStyle(footer);
		JButton abbrechen = UIUtils.createStandardAdminButton("Abbrechen", 120);
		// Disposing without saving leaves savedZeileId null, so showDialog returns null.
		abbrechen.addActionListener(e -> dispose());
		JButton speichern = UIUtils.createStandardAdminButton(existing == null ? "Erstellen" : "Speichern",
				120);
		speichern.addActionListener(e -> save());
		footer.add(abbrechen);
		footer.add(speichern);
		return footer;
	}

	// ── Init / Save ─────────────────────────────────────────────────

	private void initFields() {
		if (existing != null) {
			tfNr.setText(existing.anzeigeNr() != null ? existing.anzeigeNr() : "");
			tfText.setText(existing.anzeigeText() != null ? existing.anzeigeText() : "");
			// Any stored type containing "SUMME", in any case, opens as a sum row; every other
			// value, including null, opens as a single value.
			boolean summe = existing.zeilenTyp() != null
					&& existing.zeilenTyp().toUpperCase(Locale.ROOT).contains("SUMME");
			setType(summe);
			if (summe) {
				Set<String> keys = parseKeySet(existing.summeSchluesselListe());
				for (JCheckBox cb : positionCheckboxes) {
					Object z = cb.getClientProperty("zeile");
					if (z instanceof RapportMengenLayoutRepo.ZeileMitId zeile) {
						String key = zeile.aggregationsSchluessel();
						// Stored keys and candidate keys are compared after trimming, so a
						// position is ticked if its key appears in the stored list.
						if (key != null && keys.contains(key.trim())) cb.setSelected(true);
					}
				}
				// Needed because the programmatic setSelected calls above do not trigger the
				// checkbox listeners.
				updateSelectedCount();
			} else {
				try {
					String agg = existing.aggregationsSchluessel() != null
							? existing.aggregationsSchluessel().trim() : "";
					if (!agg.isEmpty()) {
						// The account field is filled from the first match whose trimmed key
						// equals this row's key and whose account is not blank.
						for (RapportMengenLayoutRepo.MatchMitId m : service.listMatches(layoutId)) {
							String ms = m.aggregationsSchluessel() != null ? m.aggregationsSchluessel().trim() : "";
							if (agg.equals(ms) && m.rapportKonto() != null && !m.rapportKonto().isBlank()) {
								tfKonto.setText(m.rapportKonto().trim());
								break;
							}
						}
					}
				} catch (SQLException ignored) {
					// Konto-Feld bleibt leer
				}
			}
		} else {
			// New rows start as sum rows; setType also sets the matching hint text.
			setType(true);
		}
	}

	private void save() {
		try {
			// An existing row keeps its sort value. A new row asks the service for the next one,
			// and that call happens before any input is validated.
			int sort = existing != null ? existing.sortierung() : service.naechsteSortierung(layoutId);
			String nr = tfNr.getText().trim();
			String text = tfText.getText().trim();
			// An empty text returns early and leaves the dialog open with nothing written.
			if (text.isEmpty()) {
				JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
						"Bitte Text im Rapport eingeben.", "Hinweis",
						JOptionPane.WARNING_MESSAGE);
				return;
			}
			String typ = summeTyp ? "SUMME_KEYS" : "DATEN";
			String aggKey = null;
			String summeListe = null;
			if (summeTyp) {
				summeListe = buildSummeSchluesselListe();
				// The list is blank when nothing is ticked or when every ticked row lacks a key;
				// both cases stop the save.
				if (summeListe.isBlank()) {
					JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
							"Bitte mindestens eine Position auswählen.",
							"Hinweis", JOptionPane.WARNING_MESSAGE);
					return;
				}
			} else {
				// An existing row that already has a stored key keeps it even if Nr or Text
				// change. Otherwise the key is derived from Nr and Text.
				aggKey = existing != null && existing.aggregationsSchluessel() != null
						? existing.aggregationsSchluessel().trim()
						: buildAggregationsSchluessel(nr, text);
			}
			// Read on both paths but used only for single-value rows.
			String konto = tfKonto.getText().trim();

			if (existing == null) {
				// For a new single-value row with an account, the row is inserted first, then a
				// match is appended at the next match position under the same key.
				int newId = service.insertZeile(layoutId, sort, nr, text, typ, aggKey, summeListe);
				if (!summeTyp && !konto.isEmpty()) {
					int reihe = service.naechsteMatchReihenfolge(layoutId);
					service.insertMatch(layoutId, reihe, aggKey, konto, null, null);
				}
				savedZeileId = newId;
			} else {
				// Both the new key and the row's previously stored key are passed to the service.
				service.updateZeile(existing.zeileId(), layoutId, sort, nr, text, typ, aggKey, summeListe,
						existing.aggregationsSchluessel());
				savedZeileId = existing.zeileId();
				if (!summeTyp && !konto.isEmpty()) {
					// For an edited row, a match is added only when no identical key and account
					// pair exists yet.
					tryAddKontoForExisting(existing, aggKey, konto);
				}
			}
			// Reached only when every step succeeded, so savedZeileId is always set before the
			// dialog closes.
			dispose();
		} catch (IllegalArgumentException ex) {
			JOptionPane.showMessageDialog(UIUtils.dialogParent(this), ex.getMessage(), "Hinweis",
					JOptionPane.WARNING_MESSAGE);
		} catch (SQLException ex) {
			// An SQLException wrapping an IllegalArgumentException is shown as a warning like a
			// direct one; any other SQLException is shown as an error. In all these cases the
			// dialog stays open.
			if (ex.getCause() instanceof IllegalArgumentException iae) {
				JOptionPane.showMessageDialog(UIUtils.dialogParent(this), iae.getMessage(), "Hinweis",
						JOptionPane.WARNING_MESSAGE);
			} else {
				JOptionPane.showMessageDialog(UIUtils.dialogParent(this), ex.getMessage(), "Fehler",
						JOptionPane.ERROR_MESSAGE);
			}
		}
	}

	/**
	 * Legt bei vorhandener Zeile ein zusätzliches Match für das eingegebene Konto an,
	 * sofern ein Aggregations-Schlüssel vorhanden ist.
	 */
	private void tryAddKontoForExisting(RapportMengenLayoutRepo.ZeileMitId zeile, String aggKey, String konto)
			throws SQLException {
		// Without a key no match can be linked, so nothing is written.
		if (aggKey == null || aggKey.isBlank()) return;
		for (RapportMengenLayoutRepo.MatchMitId m : service.listMatches(layoutId)) {
			String ms = m.aggregationsSchluessel() != null ? m.aggregationsSchluessel().trim() : "";
			// Keys and accounts are compared after trimming; an existing pair ends the method
			// without inserting a duplicate.
			if (aggKey.equals(ms) && m.rapportKonto() != null && konto.equals(m.rapportKonto().trim())) {
				return;
			}
		}
		int reihe = service.naechsteMatchReihenfolge(layoutId);
		service.insertMatch(layoutId, reihe, aggKey, konto, null, null);
	}

	/**
	 * Sammelt die Aggregations-Schlüssel der in der Liste ausgewählten
	 * Positionen. Reihenfolge bleibt die der Picker-Liste.
	 */
	private String buildSummeSchluesselListe() {
		// The LinkedHashSet drops duplicate keys while keeping picker order. For example, ticked
		// keys "1_Beton" and "2_Stahl" join to "1_Beton,2_Stahl", with no spaces.
		LinkedHashSet<String> keys = new LinkedHashSet<>();
		for (JCheckBox cb : positionCheckboxes) {
			if (!cb.isSelected()) continue;
			Object z = cb.getClientProperty("zeile");
			if (z instanceof RapportMengenLayoutRepo.ZeileMitId zeile) {
				String key = zeile.aggregationsSchluessel();
				if (key != null && !key.isBlank()) keys.add(key.trim());
			}
		}
		return keys.stream().collect(Collectors.joining(","));
	}

	/**
	 * Reverses the comma join by trimming parts and skipping empty ones, so " a, ,b" yields {a,
	 * b}; order is not kept, since the set is only used for lookups.
	 */
	private static Set<String> parseKeySet(String raw) {
		Set<String> keys = new HashSet<>();
		if (raw == null || raw.isBlank()) return keys;
		for (String part : raw.split(",")) {
			String k = part.trim();
			if (!k.isEmpty()) keys.add(k);
		}
		return keys;
	}

	/**
	 * Baut einen Aggregations‑Schlüssel aus Nr + namensbasiertem Slug des
	 * Anzeigetexts.
	 */
	private static String buildAggregationsSchluessel(String nr, String anzeigeText) {
		// A blank Nr becomes "0", and dots become underscores, so "4.1" turns into "4_1".
		String n = (nr == null || nr.isBlank()) ? "0" : nr.trim().replace('.', '_');
		String t = anzeigeText != null ? anzeigeText.trim() : "Zeile";
		// Strips the same dash-delimited prefix as pickerDisplayName, so the number is not
		// repeated inside the slug.
		int dash = t.indexOf('–');
		if (dash < 0) dash = t.indexOf('-');
		if (dash >= 0 && dash + 1 < t.length()) {
			t = t.substring(dash + 1).trim();
		}
		// Every character other than an ASCII letter, a digit, a German umlaut or ß becomes an
		// underscore, and runs of underscores collapse to one. For example, Nr "4.1" with text
		// "4.1 – Beton C25/30" ends as "4_1_Beton_C25_30".
		t = t.replaceAll("[^A-Za-z0-9äöüÄÖÜß]", "_").replaceAll("_+", "_");
		// The slug is cut to 48 characters, then at most one trailing underscore is removed.
		if (t.length() > 48) t = t.substring(0, 48);
		if (t.endsWith("_")) t = t.substring(0, t.length() - 1);
		return n + "_" + t;
	}

	// ── Section-/Feld-Hilfen ────────────────────────────────────────

	private static JPanel createSectionShell(String title) {
		// A null title adds no header, which lets the positions section supply its own header row
		// with the count pill.
		JPanel section = new JPanel(new BorderLayout());
		section.setBackground(DesignTokens.BG_SURFACE);
		section.setBorder(BorderFactory.createLineBorder(CARD_BORDER, 1));
		section.setAlignmentX(Component.LEFT_ALIGNMENT);
		section.setMaximumSize(new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE));

		if (title != null) {
			// The title is upper-cased with German locale rules before display.
			JLabel head = new JLabel(title.toUpperCase(Locale.GERMANY));
			head.setFont(Config.getAppFontH6());
			head.setForeground(DesignTokens.TEXT_SECONDARY);
			head.setOpaque(true);
			head.setBackground(DesignTokens.BG_PAGE_ADMIN);
			head.setBorder(BorderFactory.createCompoundBorder(
					BorderFactory.createMatteBorder(0, 0, 1, 0, CARD_BORDER),
					new EmptyBorder(7, 12, 7, 12)));
			section.add(head, BorderLayout.NORTH);
		}
		return section;
	}

	/**
	 * Stacks a small label, a 4-pixel gap and the field vertically, with both left-aligned so the
	 * BoxLayout does not center them.
	 */
	private static JPanel fieldGroup(String label, JComponent field) {
		JPanel g = new JPanel();
		g.setLayout(new javax.swing.BoxLayout(g, javax.swing.BoxLayout.Y_AXIS));
		g.setOpaque(false);
		JLabel l = new JLabel(label);
		l.setFont(Config.getAppTextFont());
		l.setForeground(DesignTokens.TEXT_SECONDARY);
		l.setAlignmentX(Component.LEFT_ALIGNMENT);
		field.setAlignmentX(Component.LEFT_ALIGNMENT);
		g.add(l);
		g.add(Box.createVerticalStrut(4));
		g.add(field);
		return g;
	}

	private static JTextField styledField() {
		JTextField tf = new JTextField();
		tf.setFont(Config.getAppTextFont());
		tf.setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createLineBorder(CARD_BORDER, 1),
				new EmptyBorder(4, 8, 4, 8)));
		return tf;
	}

	/**
	 * The counter badge shown in the positions header, styled in the primary colors.
	 */
	private static JLabel createCountPill(String text) {
		JLabel l = new JLabel(text);
		l.setFont(Config.getAppFontH6());
		l.setForeground(PRIMARY);
		l.setOpaque(true);
		l.setBackground(PRIMARY_LIGHT);
		l.setBorder(new EmptyBorder(2, 9, 2, 9));
		return l;
	}
}
