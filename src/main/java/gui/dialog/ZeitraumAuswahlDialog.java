/*
 * Shows a modal dialog in which the user picks one of five period kinds (day, Monday–Sunday week,
 * month, calendar year or a free range) and turns the chosen inputs into an inclusive start and
 * end date. Radio buttons in one ButtonGroup switch a CardLayout so that only the matching input
 * card is visible. On confirm, berechneZeitraum reads the selected kind's controls and builds a
 * ZeitraumAuswahl, while Abbrechen leaves the result null. The static showDialog builds the
 * dialog, blocks in setVisible until the dialog is disposed, then returns the stored result.
 */
package gui.dialog;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.text.DateFormatSymbols;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.YearMonth;
import java.time.ZoneId;
import java.util.Locale;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.SpinnerDateModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;

import util.UIUtils;

/**
 * Dialog zur Auswahl eines Zeitraums (Tag, Woche, Monat, Jahr oder frei definierter Zeitraum).
 */
public final class ZeitraumAuswahlDialog extends JDialog {

    private static final long serialVersionUID = 1L;

    /**
     * Title and confirm-button label passed in by showJournalDialog.
     */
    public static final String DEFAULT_JOURNAL_TITLE = "Journal als PDF – Zeitraum";
    public static final String DEFAULT_JOURNAL_CONFIRM = "PDF erstellen";

    /**
     * Both bounds are inclusive, so a single day is represented with vonInklusiv equal to
     * bisInklusiv.
     */
    public record ZeitraumAuswahl(LocalDate vonInklusiv, LocalDate bisInklusiv) {
    }

    private final JRadioButton rbTag = new JRadioButton("Tag");
    private final JRadioButton rbWoche = new JRadioButton("Woche (Mo–So)");
    private final JRadioButton rbMonat = new JRadioButton("Monat");
    private final JRadioButton rbJahr = new JRadioButton("Jahr");
    private final JRadioButton rbZeitraum = new JRadioButton("Definierter Zeitraum");

    /**
     * Date spinners hold java.util.Date values, which toLocalDate converts in the system default
     * time zone.
     */
    private final JSpinner tagSpinner = new JSpinner(new SpinnerDateModel());
    private final JSpinner wocheSpinner = new JSpinner(new SpinnerDateModel());
    private final JComboBox<String> monatCombo = new JComboBox<>();
    /**
     * Year spinners start at the current year and are limited to 1990..2100 in steps of 1, which
     * keeps the later YearMonth.of and LocalDate.of calls within valid values.
     */
    private final JSpinner monatJahrSpinner =
            new JSpinner(new SpinnerNumberModel(LocalDate.now().getYear(), 1990, 2100, 1));
    private final JSpinner kalenderJahrSpinner =
            new JSpinner(new SpinnerNumberModel(LocalDate.now().getYear(), 1990, 2100, 1));
    private final JSpinner vonZeitraumSpinner = new JSpinner(new SpinnerDateModel());
    private final JSpinner bisZeitraumSpinner = new JSpinner(new SpinnerDateModel());

    private final CardLayout optionCards = new CardLayout();
    private final JPanel optionCardPanel = new JPanel(optionCards);

    /**
     * Stays null unless onOk finished without a validation error; showDialog reads it after the
     * modal dialog returns.
     */
    private ZeitraumAuswahl ergebnis;

    private ZeitraumAuswahlDialog(Window owner, String title, String confirmButtonLabel) {
        // APPLICATION_MODAL makes setVisible(true) in showDialog block until dispose, which is why
        // showDialog can read ergebnis directly afterwards.
        super(owner, title, Dialog.ModalityType.APPLICATION_MODAL);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        util.TaskbarIconManager.setAppIcon(this);

        // getMonths is indexed 0..11 from January, and exactly those 12 names are added, so the
        // combo index plus one equals the month number used in berechneZeitraum.
        String[] monatsNamen = new DateFormatSymbols(Locale.GERMAN).getMonths();
        for (int m = 0; m < 12; m++) {
            monatCombo.addItem(monatsNamen[m]);
        }
        // In March, for example, getMonthValue is 3, so index 2 is preselected.
        monatCombo.setSelectedIndex(LocalDate.now().getMonthValue() - 1);
        UIUtils.applyRoundedFilterFieldStyle(monatCombo);

        LocalDate heute = LocalDate.now();
        // java.sql.Date.valueOf yields local midnight of the given day, which toLocalDate maps
        // back to the same LocalDate.
        tagSpinner.setValue(java.sql.Date.valueOf(heute));
        wocheSpinner.setValue(java.sql.Date.valueOf(heute));
        // The free range defaults to the first of the current month through today.
        vonZeitraumSpinner.setValue(java.sql.Date.valueOf(heute.withDayOfMonth(1)));
        bisZeitraumSpinner.setValue(java.sql.Date.valueOf(heute));
        for (JSpinner sp : new JSpinner[]{tagSpinner, wocheSpinner, vonZeitraumSpinner, bisZeitraumSpinner}) {
            // The dd.MM.yyyy editor shows and edits only the date part.
            sp.setEditor(new JSpinner.DateEditor(sp, "dd.MM.yyyy"));
            UIUtils.applyNeutralFlatLafSpinnerOutline(sp);
        }
        configureYearSpinnerWithoutGrouping(monatJahrSpinner);
        configureYearSpinnerWithoutGrouping(kalenderJahrSpinner);

        JPanel optTag = wrapSpinnerRow("Datum:", tagSpinner);
        JPanel optWoche = wrapSpinnerRow("Beliebiger Tag in der Woche:", wocheSpinner);
        JPanel optMonat = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 4));
        optMonat.add(new JLabel("Monat:"));
        optMonat.add(monatCombo);
        optMonat.add(new JLabel("Jahr:"));
        optMonat.add(monatJahrSpinner);
        JPanel optJahr = wrapSpinnerRow("Kalenderjahr:", kalenderJahrSpinner);
        JPanel optZeitraum = new JPanel(new GridBagLayout());
        GridBagConstraints gc = new GridBagConstraints();
        gc.insets = new Insets(4, 4, 4, 8);
        gc.anchor = GridBagConstraints.WEST;
        gc.gridx = 0;
        gc.gridy = 0;
        optZeitraum.add(new JLabel("Von:"), gc);
        gc.gridx = 1;
        optZeitraum.add(vonZeitraumSpinner, gc);
        gc.gridx = 0;
        gc.gridy = 1;
        optZeitraum.add(new JLabel("Bis:"), gc);
        gc.gridx = 1;
        optZeitraum.add(bisZeitraumSpinner, gc);

        // These card names must match the strings used in the radio listeners and the initial show
        // call, or show does nothing.
        optionCardPanel.add(optTag, "TAG");
        optionCardPanel.add(optWoche, "WOCHE");
        optionCardPanel.add(optMonat, "MONAT");
        optionCardPanel.add(optJahr, "JAHR");
        optionCardPanel.add(optZeitraum, "ZEITRAUM");

        ButtonGroup bg = new ButtonGroup();
        bg.add(rbTag);
        bg.add(rbWoche);
        bg.add(rbMonat);
        bg.add(rbJahr);
        bg.add(rbZeitraum);
        // The listeners only switch the visible card; berechneZeitraum decides by isSelected, not
        // by which card is showing.
        rbTag.addActionListener(e -> optionCards.show(optionCardPanel, "TAG"));
        rbWoche.addActionListener(e -> optionCards.show(optionCardPanel, "WOCHE"));
        rbMonat.addActionListener(e -> optionCards.show(optionCardPanel, "MONAT"));
        rbJahr.addActionListener(e -> optionCards.show(optionCardPanel, "JAHR"));
        rbZeitraum.addActionListener(e -> optionCards.show(optionCardPanel, "ZEITRAUM"));

        JPanel radioCol = new JPanel();
        radioCol.setLayout(new BoxLayout(radioCol, BoxLayout.Y_AXIS));
        radioCol.setBorder(BorderFactory.createEmptyBorder(0, 0, 8, 0));
        for (JRadioButton rb : new JRadioButton[]{rbTag, rbWoche, rbMonat, rbJahr, rbZeitraum}) {
            radioCol.add(rb);
        }
        // setSelected does not fire action events, so the matching card is shown explicitly.
        rbMonat.setSelected(true);
        optionCards.show(optionCardPanel, "MONAT");

        JButton ok = UIUtils.createStandardAdminButton(confirmButtonLabel, 160);
        JButton abbrechen = UIUtils.createStandardAdminButton("Abbrechen", 120);
        ok.addActionListener(e -> onOk());
        abbrechen.addActionListener(e -> {
            // Resetting ergebnis guarantees showDialog returns null on cancel.
            ergebnis = null;
            dispose();
        });

        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 10, 0));
        UIUtils.applyStandardAdminDialogFooterStyle(buttons);
        buttons.add(abbrechen);
        buttons.add(ok);

        JPanel center = new JPanel(new BorderLayout(0, 8));
        center.setBorder(BorderFactory.createEmptyBorder(12, 16, 8, 16));
        center.add(radioCol, BorderLayout.NORTH);
        optionCardPanel.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createTitledBorder("Parameter"),
                BorderFactory.createEmptyBorder(8, 8, 8, 8)));
        center.add(optionCardPanel, BorderLayout.CENTER);

        add(center, BorderLayout.CENTER);
        add(buttons, BorderLayout.SOUTH);
        pack();
        // Applied after pack, so the dialog is enlarged to at least 420x320 when the packed size
        // is smaller.
        setMinimumSize(new Dimension(420, 320));
        setLocationRelativeTo(owner);
    }

    private static JPanel wrapSpinnerRow(String label, JSpinner spinner) {
        JPanel p = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 4));
        p.add(new JLabel(label));
        p.add(spinner);
        return p;
    }

    private static void configureYearSpinnerWithoutGrouping(JSpinner spinner) {
        UIUtils.configureYearSpinnerNoGrouping(spinner);
    }

    /**
     * On a validation error the warning is shown and the dialog stays open, so the user can
     * correct the input and ergebnis is left unchanged.
     */
    private void onOk() {
        try {
            ergebnis = berechneZeitraum();
            dispose();
        } catch (IllegalArgumentException ex) {
            JOptionPane.showMessageDialog(UIUtils.dialogParent(this), ex.getMessage(),
                    "Zeitraum", JOptionPane.WARNING_MESSAGE);
        }
    }

    /**
     * Branches are tested in order; the ButtonGroup allows at most one selected button. Example
     * for the week case: from Sunday the 14th, with(MONDAY) moves back to Monday the 8th and
     * plusDays(6) gives Sunday the 14th.
     */
    private ZeitraumAuswahl berechneZeitraum() {
        if (rbTag.isSelected()) {
            LocalDate d = toLocalDate(tagSpinner.getValue());
            return new ZeitraumAuswahl(d, d);
        }
        if (rbWoche.isSelected()) {
            LocalDate d = toLocalDate(wocheSpinner.getValue());
            LocalDate start = d.with(DayOfWeek.MONDAY);
            LocalDate end = start.plusDays(6);
            return new ZeitraumAuswahl(start, end);
        }
        if (rbMonat.isSelected()) {
            // getSelectedIndex returns -1 when nothing is selected, giving month 0, which the
            // check below rejects.
            int month = monatCombo.getSelectedIndex() + 1;
            if (month < 1 || month > 12) {
                throw new IllegalArgumentException("Bitte einen gültigen Monat wählen.");
            }
            int year = ((Number) monatJahrSpinner.getValue()).intValue();
            // atEndOfMonth accounts for month length and leap years, for example February 2024
            // yields the 1st through the 29th.
            YearMonth ym = YearMonth.of(year, month);
            return new ZeitraumAuswahl(ym.atDay(1), ym.atEndOfMonth());
        }
        if (rbJahr.isSelected()) {
            int year = ((Number) kalenderJahrSpinner.getValue()).intValue();
            return new ZeitraumAuswahl(LocalDate.of(year, 1, 1), LocalDate.of(year, 12, 31));
        }
        if (rbZeitraum.isSelected()) {
            LocalDate von = toLocalDate(vonZeitraumSpinner.getValue());
            LocalDate bis = toLocalDate(bisZeitraumSpinner.getValue());
            // Equal dates pass the check and give a one-day range.
            if (bis.isBefore(von)) {
                throw new IllegalArgumentException("Das Enddatum liegt vor dem Startdatum.");
            }
            return new ZeitraumAuswahl(von, bis);
        }
        // Reached only when no radio button is selected.
        throw new IllegalArgumentException("Bitte eine Zeitraum-Art wählen.");
    }

    /**
     * Any value that is not a java.util.Date raises IllegalArgumentException, which onOk shows as
     * a warning.
     */
    private static LocalDate toLocalDate(Object value) {
        if (value instanceof java.util.Date d) {
            return d.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
        }
        throw new IllegalArgumentException("Ungültiges Datum.");
    }

    public static ZeitraumAuswahl showJournalDialog(Component parent) {
        return showDialog(parent, DEFAULT_JOURNAL_TITLE, DEFAULT_JOURNAL_CONFIRM);
    }

    public static ZeitraumAuswahl showDialog(Component parent, String title, String confirmButtonLabel) {
        // Without a parent, the owner is null and setLocationRelativeTo(null) centres the dialog
        // on the screen.
        Window w = parent != null ? SwingUtilities.getWindowAncestor(parent) : null;
        ZeitraumAuswahlDialog d = new ZeitraumAuswahlDialog(w, title, confirmButtonLabel);
        d.setVisible(true);
        return d.ergebnis;
    }
}
