/*
 * Builds a pale-yellow, read-only information box for the migration wizard that shows preserved
 * login data: a bold title on top, a two-column form in the middle and an HTML hint at the bottom.
 * createPreservedCredentialsPanel passes each usable detail line, then the user and password, to
 * addReadOnlyRow. addReadOnlyRow places each one into the form at a given row index, using a
 * single GridBagConstraints shared by all rows.
 */
package gui.dialog;

import core.Config;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

/**
 * Layout-Hilfen fuer den Migrations-Wizard (gespeicherte Zugangsdaten).
 */
final class MigrationWizardUiHelper {

    private MigrationWizardUiHelper() {}

    static JPanel createPreservedCredentialsPanel(String title, String retentionHint,
                                                  String user, String password, String... detailLines) {
        JPanel box = new JPanel(new BorderLayout(0, 8));
        box.setBackground(new Color(255, 249, 230));
        box.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(new Color(255, 193, 7), 1),
                new EmptyBorder(10, 12, 10, 12)));

        JLabel titleLabel = new JLabel(title);
        titleLabel.setFont(Config.getAppFont().deriveFont(Font.BOLD, 12f));
        box.add(titleLabel, BorderLayout.NORTH);

        JPanel form = new JPanel(new GridBagLayout());
        form.setBackground(new Color(255, 249, 230));
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.insets = new Insets(3, 0, 3, 8);
        gbc.anchor = GridBagConstraints.WEST;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        int row = 0;

        // Each non-blank detail line is split at its first colon. For example, "Host: db1" becomes
        // label "Host" and trimmed value "db1". A line without a colon, or one starting with a
        // colon, has an empty label and becomes a full-width plain label.
        if (detailLines != null) {
            for (String line : detailLines) {
                if (line == null || line.isBlank()) continue;
                addReadOnlyRow(form, gbc, row++, line.contains(":") ? line.substring(0, line.indexOf(':')) : "",
                        line.contains(":") ? line.substring(line.indexOf(':') + 1).trim() : line);
            }
        }
        addReadOnlyRow(form, gbc, row++, "Benutzer", nullToDash(user));
        // The password is the last row, so row is not incremented again.
        addReadOnlyRow(form, gbc, row, "Passwort", nullToDash(password));
        box.add(form, BorderLayout.CENTER);

        // Wrapping the text in HTML lets the label apply the brown colour and the smaller font
        // size.
        JLabel hint = new JLabel("<html><span style='color:#664d03;font-size:11px'>" + retentionHint + "</span></html>");
        hint.setBorder(new EmptyBorder(4, 0, 0, 0));
        box.add(hint, BorderLayout.SOUTH);
        return box;
    }

    private static void addReadOnlyRow(JPanel form, GridBagConstraints gbc, int row, String label, String value) {
        // A blank label spans both columns with gridwidth 2. gridwidth is reset to 1 before
        // returning because gbc is shared across all rows; otherwise the next label would also
        // span two columns.
        if (label == null || label.isBlank()) {
            gbc.gridx = 0;
            gbc.gridy = row;
            gbc.gridwidth = 2;
            gbc.weightx = 1;
            JLabel only = new JLabel(value);
            only.setFont(Config.getAppFont().deriveFont(Font.PLAIN, 11f));
            form.add(only, gbc);
            gbc.gridwidth = 1;
            return;
        }
        gbc.gridx = 0;
        gbc.gridy = row;
        gbc.weightx = 0;
        form.add(new JLabel(label + ":"), gbc);
        // The value column takes all extra width (weightx 1), while the label column keeps its
        // preferred width (weightx 0).
        gbc.gridx = 1;
        gbc.weightx = 1;
        JTextField field = new JTextField(value);
        field.setEditable(false);
        field.setFont(Config.getAppFont().deriveFont(Font.PLAIN, 11f));
        field.setBackground(new Color(255, 252, 245));
        form.add(field, gbc);
    }

    private static String nullToDash(String value) {
        // Null or blank values show an em dash, so an empty credential is still visibly marked
        // instead of appearing as an empty field.
        return value == null || value.isBlank() ? "\u2014" : value;
    }
}
