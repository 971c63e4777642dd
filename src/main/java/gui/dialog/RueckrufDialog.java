/*
 * Shows a modal list of recall options for one charge as radio buttons, with the first option
 * selected in advance. Each button's listener stores its option in selectedOption, which the OK
 * button reads. OK closes the dialog and then runs the chosen option's action, while Abbrechen
 * only closes it. The charge id appears in the title and subtitle and can be read back through
 * getChargeId.
 */
package gui.dialog;

import core.Config;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.FlowLayout;
import java.awt.Window;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;

import util.BaseDialog;
import util.TaskbarIconManager;
import util.UIUtils;

/**
 * Dialog zur Auswahl einer Rückruf-Aktion für eine Charge.
 * Wird mit den übergebenen Optionen gefüllt.
 */
public class RueckrufDialog extends BaseDialog {

    /**
     * Eine Rückruf-Option mit Anzeige-Label und Ausführungs-Callback.
     *
     * @param label   Anzeigetext
     * @param tooltip optionaler Tooltip
     * @param action  Callback, der nach Bestätigung mit OK ausgeführt wird
     */
    public record RueckrufOption(String label, String tooltip, Runnable action) {}

    /**
     * Used only for the title, the subtitle and getChargeId.
     */
    private final String chargeId;
    private final List<RueckrufOption> options;
    /**
     * Stays null when the option list is empty, so OK then does nothing.
     */
    private RueckrufOption selectedOption;
    /**
     * Grouping the buttons keeps exactly one option selected at a time.
     */
    private final ButtonGroup radioGroup = new ButtonGroup();

    /**
     * Erstellt einen neuen Rückruf-Dialog.
     *
     * @param owner   Übergeordnetes Fenster
     * @param chargeId ID der betroffenen Charge
     * @param options Verfügbare Rückruf-Optionen
     */
    public RueckrufDialog(Window owner, String chargeId, List<RueckrufOption> options) {
        // The third argument requests a modal dialog, so the caller blocks until it is closed.
        super(owner, "Rückruf – Charge " + chargeId, true);
        this.chargeId = chargeId;
        this.options = options;
        TaskbarIconManager.setAppIcon(this);
        setSize(600, 400);
        setLocationRelativeTo(owner);
        initUI();
    }

    private void initUI() {
        contentPanel.setLayout(new BorderLayout(0, 0));
        contentPanel.setBackground(Config.getAppContentBgColor());
        contentPanel.setBorder(BorderFactory.createEmptyBorder(15, 25, 15, 25));

        // Titel mit Untertitel
        JPanel titlePanel = UIUtils.createPanelTitlePanelWithSubtitle(
                "Rückruf-Aktion wählen", "Los " + chargeId, 18f, Config.getAppContentBgColor());
        contentPanel.add(titlePanel, BorderLayout.NORTH);

        // Mittelbereich mit Anweisung + Optionen
        JPanel centerPanel = new JPanel(new BorderLayout());
        centerPanel.setBackground(Config.getAppContentBgColor());

        // Anweisungstext
        JPanel hintPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        hintPanel.setBorder(BorderFactory.createEmptyBorder(10, 0, 15, 0));
        hintPanel.setBackground(Config.getAppContentBgColor());
        JLabel hintLabel = new JLabel("Bitte wählen Sie eine Rückruf-Aktion aus.");
        hintLabel.setFont(Config.getAppFont().deriveFont(Font.PLAIN, 14f));
        hintLabel.setForeground(Config.getAppTextColor());
        hintPanel.add(hintLabel);
        centerPanel.add(hintPanel, BorderLayout.NORTH);

        // Optionsliste als Radiobuttons
        JPanel optionsPanel = new JPanel();
        optionsPanel.setLayout(new BoxLayout(optionsPanel, BoxLayout.Y_AXIS));
        optionsPanel.setBackground(Config.getAppContentBgColor());

        // Each option adds a radio button followed by an 8-pixel strut, so option i sits at
        // component index 2*i; with three options the radios are at 0, 2 and 4.
        for (RueckrufOption opt : options) {
            JRadioButton rb = new JRadioButton(opt.label());
            rb.setFont(Config.getAppFont().deriveFont(Font.PLAIN, 14f));
            rb.setBackground(Config.getAppContentBgColor());
            rb.setForeground(Config.getAppTextColor());
            UIUtils.applyNeutralFlatLafRadioButton(rb);
            if (opt.tooltip() != null && !opt.tooltip().isEmpty()) {
                rb.setToolTipText(opt.tooltip());
            }
            // The lambda captures this loop's option, so each button stores its own option when
            // clicked.
            rb.addActionListener(e -> selectedOption = opt);
            radioGroup.add(rb);
            optionsPanel.add(rb);
            optionsPanel.add(Box.createVerticalStrut(8));
        }

        // Erste Option vorselektieren
        if (!options.isEmpty()) {
            ((JRadioButton) optionsPanel.getComponent(0)).setSelected(true);
            // setSelected fires no action event, so the field must be set directly to match the
            // preselected first button.
            selectedOption = options.get(0);
        }

        JScrollPane scrollPane = new JScrollPane(optionsPanel);
        scrollPane.setBorder(null);
        scrollPane.getViewport().setBackground(Config.getAppContentBgColor());
        scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        centerPanel.add(scrollPane, BorderLayout.CENTER);

        contentPanel.add(centerPanel, BorderLayout.CENTER);

        // Button-Panel unten
        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 10, 0));
        buttonPanel.setBackground(Config.getAppContentBgColor());
        buttonPanel.setBorder(BorderFactory.createEmptyBorder(10, 0, 0, 0));

        JButton btnAbbrechen = UIUtils.createStandardAdminButton("Abbrechen", 150);
        btnAbbrechen.addActionListener(e -> dispose());

        JButton btnOk = UIUtils.createStandardAdminButton("OK", 150);
        btnOk.addActionListener(e -> {
            if (selectedOption != null) {
                // The dialog is closed before the action runs, so any follow-up window the action
                // opens is not covered by this modal dialog.
                dispose();
                selectedOption.action().run();
            }
        });

        buttonPanel.add(btnOk);
        buttonPanel.add(btnAbbrechen);

        contentPanel.add(buttonPanel, BorderLayout.SOUTH);

        // Enter triggers OK, which runs the selected action.
        getRootPane().setDefaultButton(btnOk);
    }

    /** Gibt die ID der betroffenen Charge zurück. */
    public String getChargeId() {
        // Returns the id passed to the constructor.
        return chargeId;
    }
}
