/*
 * A JComboBox whose popup rows are checkboxes, so the user can pick several options, with an
 * optional select-all entry labeled "Alle". Each Item holds its own selected flag. Clicks and the
 * space key go through toggleItem, which flips the flag, keeps the select-all entry in step,
 * forces at least one option on and then notifies the Runnable listeners. setPopupVisible ignores
 * one request after each toggle, so the popup stays open. The selection round-trips through a
 * comma-separated config string, where "Alle" means everything, and the closed box shows a summary
 * from getDisplayText.
 */
package gui.component;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.accessibility.Accessible;
import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.ListCellRenderer;
import javax.swing.SwingUtilities;
import javax.swing.plaf.basic.ComboPopup;

/**
 * JComboBox mit Mehrfach-Auswahl per Checkboxen (Popup-Liste).
 */
public class CheckBoxMultiSelectCombo extends JComboBox<CheckBoxMultiSelectCombo.Item> {

	public static final String OPTION_ALLE = "Alle";

	/**
	 * Set just before each toggle and cleared by the next setPopupVisible call, which it causes to
	 * be ignored.
	 */
	private boolean keepPopupOpen;
	/**
	 * A copy-on-write list lets a listener add or remove listeners while fireSelectionChanged
	 * iterates.
	 */
	private final List<Runnable> selectionListeners = new CopyOnWriteArrayList<>();
	/**
	 * Re-entrancy guard: a selection change caused by a listener does not notify listeners again.
	 */
	private boolean firingSelection;

	public final static class Item {
		private final String label;
		/**
		 * Checkbox state lives here on the item, apart from the combo's own current item.
		 */
		private boolean selected;
		private final boolean selectAll;

		public Item(String label, boolean selected, boolean selectAll) {
			this.label = Objects.requireNonNull(label, "label");
			this.selected = selected;
			this.selectAll = selectAll;
		}

		public String getLabel() {
			return label;
		}

		public boolean isSelected() {
			return selected;
		}

		public void setSelected(boolean selected) {
			this.selected = selected;
		}

		public boolean isSelectAll() {
			return selectAll;
		}

		@Override
		public String toString() {
			return label;
		}
	}

	/**
	 * @param options Labels; {@value #OPTION_ALLE} wird als „Alle“-Eintrag interpretiert.
	 */
	public CheckBoxMultiSelectCombo(String... options) {
		super();
		if (options == null || options.length == 0) {
			throw new IllegalArgumentException("options darf nicht leer sein");
		}
		for (String option : options) {
			// Any label equal to "Alle" ignoring case becomes a select-all item; findSelectAllItem
			// uses the first one.
			boolean selectAll = OPTION_ALLE.equalsIgnoreCase(option);
			addItem(new Item(option, selectAll, selectAll));
		}
		// Checks every item at start, overriding the selected flags passed just above.
		setAllSelected(true);
		installBehavior();
	}

	private void installBehavior() {
		// Shows at least 8 rows, or every item when there are more, e.g. 12 items give 12 rows.
		setMaximumRowCount(Math.max(8, getItemCount()));
		updateUI();
	}

	@Override
	public void updateUI() {
		// The checkbox renderer is set after super.updateUI, so it replaces whatever the look and
		// feel installs.
		setRenderer(null);
		super.updateUI();
		setRenderer(new CheckBoxRenderer());

		// If accessible child 0 is not a ComboPopup, no click handler is added and only the space
		// key toggles.
		Accessible acc = getAccessibleContext().getAccessibleChild(0);
		if (acc instanceof ComboPopup) {
			JList<?> list = ((ComboPopup) acc).getList();
			// updateUI can run again, for example on a look-and-feel change; removing handlers
			// nested in this class first keeps one click to one toggle.
			for (MouseListener ml : list.getMouseListeners()) {
				if (ml.getClass().getEnclosingClass() == CheckBoxMultiSelectCombo.class) {
					list.removeMouseListener(ml);
				}
			}
			list.addMouseListener(new MouseAdapter() {
				@Override
				public void mousePressed(MouseEvent e) {
					if (!SwingUtilities.isLeftMouseButton(e)) {
						return;
					}
					JList<?> source = (JList<?>) e.getComponent();
					int index = source.locationToIndex(e.getPoint());
					keepPopupOpen = true;
					toggleItem(index);
				}
			});
		}

		// Space on the focused combo toggles the row currently highlighted in the popup list.
		getInputMap(JComponent.WHEN_FOCUSED).put(
				KeyStroke.getKeyStroke(KeyEvent.VK_SPACE, 0),
				"checkbox-select");
		getActionMap().put("checkbox-select", new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				Accessible acc = getAccessibleContext().getAccessibleChild(0);
				if (acc instanceof ComboPopup) {
					keepPopupOpen = true;
					// An unhighlighted list gives index -1, which toggleItem ignores.
					toggleItem(((ComboPopup) acc).getList().getSelectedIndex());
				}
			}
		});
	}

	@Override
	public void setPopupVisible(boolean visible) {
		if (keepPopupOpen) {
			keepPopupOpen = false;
			return;
		}
		super.setPopupVisible(visible);
	}

	@Override
	public Dimension getPreferredSize() {
		Dimension d = super.getPreferredSize();
		// Widens to at least 160 pixels and keeps the height.
		return new Dimension(Math.max(d.width, 160), d.height);
	}

	public void addSelectionChangeListener(Runnable listener) {
		if (listener != null) {
			selectionListeners.add(listener);
		}
	}

	public void removeSelectionChangeListener(Runnable listener) {
		selectionListeners.remove(listener);
	}

	private void fireSelectionChanged() {
		if (firingSelection) {
			return;
		}
		firingSelection = true;
		try {
			for (Runnable r : selectionListeners) {
				r.run();
			}
		} finally {
			firingSelection = false;
		}
	}

	private void toggleItem(int index) {
		if (index < 0 || index >= getItemCount()) {
			return;
		}
		Item item = getItemAt(index);
		if (item == null) {
			return;
		}
		if (item.isSelectAll()) {
			// Flips every item, the select-all item included, to the opposite of its current flag.
			setAllSelected(!item.isSelected());
		} else {
			item.setSelected(!item.isSelected());
			syncSelectAllFromChildren();
			// Unabhängige Multi-Auswahl: mindestens ein Eintrag immer gewählt
			if (!hasAnyOptionSelected()) {
				setAllSelected(true);
			}
		}
		// Resets the combo's current item and sets it to the toggled item; the closed box text
		// still comes from getDisplayText.
		setSelectedIndex(-1);
		setSelectedItem(item);
		repaint();
		// Runs after the flags, the current item and the repaint request are all updated, so
		// listeners read the final state.
		fireSelectionChanged();
	}

	private boolean hasAnyOptionSelected() {
		for (int i = 0; i < getItemCount(); i++) {
			Item item = getItemAt(i);
			if (item != null && !item.isSelectAll() && item.isSelected()) {
				return true;
			}
		}
		return false;
	}

	private void syncSelectAllFromChildren() {
		Item alle = findSelectAllItem();
		if (alle == null) {
			return;
		}
		boolean allChecked = true;
		boolean anyOption = false;
		for (int i = 0; i < getItemCount(); i++) {
			Item item = getItemAt(i);
			if (item == null || item.isSelectAll()) {
				continue;
			}
			anyOption = true;
			if (!item.isSelected()) {
				allChecked = false;
				break;
			}
		}
		// "Alle" is checked only when at least one other option exists and all are checked; a list
		// holding only "Alle" leaves it unchecked.
		alle.setSelected(anyOption && allChecked);
	}

	private Item findSelectAllItem() {
		for (int i = 0; i < getItemCount(); i++) {
			Item item = getItemAt(i);
			if (item != null && item.isSelectAll()) {
				return item;
			}
		}
		return null;
	}

	public void setAllSelected(boolean selected) {
		for (int i = 0; i < getItemCount(); i++) {
			Item item = getItemAt(i);
			if (item != null) {
				item.setSelected(selected);
			}
		}
		// After the flags change, the combo's current item is reset to the first entry.
		Item first = getItemCount() > 0 ? getItemAt(0) : null;
		setSelectedIndex(-1);
		if (first != null) {
			setSelectedItem(first);
		}
		repaint();
	}

	public boolean isAllSelected() {
		Item alle = findSelectAllItem();
		// A checked "Alle" flag wins; otherwise every option must be checked, and a list with no
		// options returns false.
		if (alle != null && alle.isSelected()) {
			return true;
		}
		boolean any = false;
		for (int i = 0; i < getItemCount(); i++) {
			Item item = getItemAt(i);
			if (item == null || item.isSelectAll()) {
				continue;
			}
			any = true;
			if (!item.isSelected()) {
				return false;
			}
		}
		return any;
	}

	/** Ausgewählte Optionen ohne „Alle“. Leere Liste = alle Optionen gewählt. */
	public List<String> getSelectedOptionLabels() {
		// An empty result means all options, not none.
		if (isAllSelected()) {
			return List.of();
		}
		List<String> selected = new ArrayList<>();
		for (int i = 0; i < getItemCount(); i++) {
			Item item = getItemAt(i);
			if (item == null || item.isSelectAll() || !item.isSelected()) {
				continue;
			}
			selected.add(item.getLabel());
		}
		return Collections.unmodifiableList(selected);
	}

	/** Konfigurations-Text, z. B. {@code Aktiv,Vorbereitung} oder {@value #OPTION_ALLE}. */
	public String getSelectionAsConfigValue() {
		if (isAllSelected()) {
			return OPTION_ALLE;
		}
		return String.join(",", getSelectedOptionLabels());
	}

	/** Setzt Auswahl aus Konfigurations-Text (kommasepariert; {@value #OPTION_ALLE} = alle). */
	public void setSelectionFromConfigValue(String configValue) {
		// Null, blank or "Alle" in any case selects everything.
		if (configValue == null || configValue.isBlank() || OPTION_ALLE.equalsIgnoreCase(configValue.trim())) {
			setAllSelected(true);
			return;
		}
		Set<String> wanted = new LinkedHashSet<>();
		for (String part : configValue.split(",")) {
			String t = part.trim();
			if (!t.isEmpty() && !OPTION_ALLE.equalsIgnoreCase(t)) {
				// Matching ignores case, e.g. "aktiv, Vorbereitung" checks the labels "Aktiv" and
				// "Vorbereitung"; names without a matching label are ignored.
				wanted.add(t.toLowerCase(Locale.ROOT));
			}
		}
		if (wanted.isEmpty()) {
			setAllSelected(true);
			return;
		}
		for (int i = 0; i < getItemCount(); i++) {
			Item item = getItemAt(i);
			if (item == null || item.isSelectAll()) {
				continue;
			}
			item.setSelected(wanted.contains(item.getLabel().toLowerCase(Locale.ROOT)));
		}
		// If no listed name matches, e.g. "Unbekannt", everything is selected instead of nothing.
		if (!hasAnyOptionSelected()) {
			setAllSelected(true);
			return;
		}
		// Loading from config calls no fireSelectionChanged, so listeners are not told.
		syncSelectAllFromChildren();
		Item first = getItemCount() > 0 ? getItemAt(0) : null;
		setSelectedIndex(-1);
		if (first != null) {
			setSelectedItem(first);
		}
		repaint();
	}

	public String getDisplayText() {
		if (isAllSelected()) {
			return OPTION_ALLE;
		}
		List<String> selected = getSelectedOptionLabels();
		// Covers the case where no option is checked, which would otherwise show empty text.
		if (selected.isEmpty()) {
			return OPTION_ALLE;
		}
		if (selected.size() == 1) {
			return selected.get(0);
		}
		// Exactly two labels reach this point and are joined, while three or more give a count,
		// e.g. "3 Status".
		if (selected.size() <= 2) {
			return String.join(", ", selected);
		}
		return selected.size() + " Status";
	}

	/**
	 * Reuses one panel, checkbox and label for every row, refilled on each call.
	 */
	private final class CheckBoxRenderer implements ListCellRenderer<Item> {
		private final DefaultListCellRenderer defaultRenderer = new DefaultListCellRenderer();
		private final JPanel panel = new JPanel(new BorderLayout(6, 0));
		private final JCheckBox check = new JCheckBox();

		CheckBoxRenderer() {
			panel.setOpaque(true);
			check.setOpaque(false);
			check.setFocusable(false);
			check.setBorder(BorderFactory.createEmptyBorder(0, 2, 0, 0));
		}

		@Override
		public Component getListCellRendererComponent(JList<? extends Item> list, Item value, int index,
				boolean isSelected, boolean cellHasFocus) {
			// Index -1 paints the closed box itself: summary text without a checkbox, non-opaque
			// so the box background shows.
			if (index < 0) {
				JLabel label = (JLabel) defaultRenderer.getListCellRendererComponent(list,
						getDisplayText(), index, false, false);
				label.setOpaque(false);
				return label;
			}
			Component text = defaultRenderer.getListCellRendererComponent(list,
					value != null ? value.getLabel() : "", index, isSelected, cellHasFocus);
			check.setSelected(value != null && value.isSelected());
			panel.removeAll();
			// Copies the label background so a highlighted row is also highlighted behind the
			// checkbox.
			panel.setBackground(text.getBackground());
			panel.add(check, BorderLayout.WEST);
			panel.add(text, BorderLayout.CENTER);
			return panel;
		}
	}
}
