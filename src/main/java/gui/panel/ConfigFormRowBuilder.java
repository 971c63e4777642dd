/*
 * Places form rows into a GridBagLayout panel as four columns (label, input, action, status) at
 * the constraints' current gridy, then advances gridy so that successive calls stack rows. The
 * shared GridBagConstraints object is mutated and carries the row position from one call to the
 * next. Callers set its starting gridy, fill and insets. Each call returns a Row holding the four
 * components it added.
 */
package gui.panel;

import java.awt.Dimension;
import java.awt.GridBagConstraints;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Baut standardisierte Formularzeilen: Label | Eingabe | Aktion | Status.
 */
public final class ConfigFormRowBuilder {

    private ConfigFormRowBuilder() {
    }

    /**
     * Holds the components added for one row, so callers can reach them after the row has been
     * laid out.
     */
    public static final class Row {
        public final JComponent label;
        public final JComponent input;
        public final JComponent action;
        public final JComponent status;

        Row(JComponent label, JComponent input, JComponent action, JComponent status) {
            this.label = label;
            this.input = input;
            this.action = action;
            this.status = status;
        }
    }

    public static Row addRow(JPanel panel, GridBagConstraints gbc,
                             JComponent label, JComponent input, JComponent action, JComponent status) {
        gbc.gridx = 0;
        gbc.weightx = 0;
        panel.add(label, gbc);
        gbc.gridx = 1;
        gbc.weightx = 0;
        panel.add(input, gbc);
        gbc.gridx = 2;
        gbc.weightx = 0;
        panel.add(action, gbc);
        gbc.gridx = 3;
        // Only the status column gets horizontal weight, so extra panel width goes to the
        // right-most column and the first three columns keep their preferred widths.
        gbc.weightx = 1;
        panel.add(status, gbc);
        // Reset so the next cell added with these constraints does not inherit the status weight.
        gbc.weightx = 0;
        gbc.gridy++;
        return new Row(label, input, action, status);
    }

    public static Row addLabelValueRow(JPanel panel, GridBagConstraints gbc, JComponent label, JComponent value) {
        // The 1×1 placeholders occupy columns 2 and 3 in this row without taking visible space.
        JPanel actionPlaceholder = new JPanel();
        actionPlaceholder.setOpaque(false);
        actionPlaceholder.setPreferredSize(new Dimension(1, 1));
        JLabel statusPlaceholder = new JLabel(" ");
        statusPlaceholder.setPreferredSize(new Dimension(1, 1));
        return addRow(panel, gbc, label, value, actionPlaceholder, statusPlaceholder);
    }

    /** Wie {@link #addLabelValueRow}, aber Wertespalte horizontal strecken. */
    public static Row addLabelValueRowExpandable(JPanel panel, GridBagConstraints gbc, JComponent label, JComponent value) {
        JPanel actionPlaceholder = new JPanel();
        actionPlaceholder.setOpaque(false);
        actionPlaceholder.setPreferredSize(new Dimension(1, 1));
        JLabel statusPlaceholder = new JLabel(" ");
        statusPlaceholder.setPreferredSize(new Dimension(1, 1));

        // fill and weightx are saved and restored so that only the value cell is stretched. Unlike
        // addRow, the placeholder cells then use the caller's original weightx rather than fixed
        // values.
        int savedFill = gbc.fill;
        double savedWeightx = gbc.weightx;
        gbc.gridx = 0;
        panel.add(label, gbc);
        gbc.gridx = 1;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.weightx = 1.0;
        panel.add(value, gbc);
        gbc.fill = savedFill;
        gbc.weightx = savedWeightx;
        gbc.gridx = 2;
        panel.add(actionPlaceholder, gbc);
        gbc.gridx = 3;
        panel.add(statusPlaceholder, gbc);
        gbc.gridy++;
        return new Row(label, value, actionPlaceholder, statusPlaceholder);
    }
}
