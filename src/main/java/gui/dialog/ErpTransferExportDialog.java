/*
 * Offers a modal choice between exporting the currently selected main order or all exportable
 * orders, optionally narrowed to a date range, plus a selection of manual extra articles. The
 * constructor builds the controls and registers listeners that all route to refreshZeitraumUi,
 * which keeps enablement, counts, label texts and the export button in step with the current
 * selection. confirmAndClose turns the selection into an immutable Result and disposes the dialog.
 * showDialog blocks until then and returns that Result, or null after Cancel or closing the
 * window.
 */
package gui.dialog;

import core.ErpTransferConfig;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Window;
import java.sql.Date;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiFunction;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.SpinnerDateModel;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.event.ChangeListener;

import util.UIUtils;

/**
 * Auswahl: nur den aktuell gewählten Hauptauftrag oder alle exportierbaren Aufträge.
 * Optional lässt sich der Export für Batch auf einen Abrechnungszeitraum einschränken.
 */
public class ErpTransferExportDialog extends JDialog {

    /**
     * SELECTED means the single order passed in; ALL_PENDING means the batch of all exportable
     * orders.
     */
    public enum Scope {
        SELECTED,
        ALL_PENDING
    }

    /**
     * Snapshot of the user's choice; von and bis are only set for ALL_PENDING with an active
     * range, and are already ordered so that von is not after bis.
     */
    public static final class Result {
        public final Scope scope;
        public final LocalDate von;
        public final LocalDate bis;

        /** IDs der ausgewählten manuellen Zusatzartikel (siehe {@link ErpTransferConfig}). */
        public final Set<String> manuelleZusatzIds;

        public Result(Scope scope, LocalDate von, LocalDate bis, Set<String> manuelleZusatzIds) {
            this.scope = scope;
            this.von = von;
            this.bis = bis;
            // Copies the set so later changes by the caller do not affect the result; null becomes
            // an empty set.
            this.manuelleZusatzIds = manuelleZusatzIds != null ? Set.copyOf(manuelleZusatzIds) : Set.of();
        }

        public boolean hasZeitraum() {
            return von != null && bis != null;
        }
    }

    /**
     * Stays null unless confirmAndClose runs, so Cancel and the window's close button both yield
     * null.
     */
    private Result result;
    private final JRadioButton rbSelected;
    private final JRadioButton rbAll;
    private final JCheckBox cbZeitraum;
    private final JSpinner vonSpinner;
    private final JSpinner bisSpinner;
    private final JPanel zeitraumPanel;

    private final JLabel infoLabel;
    private final JButton btnExport;

    private final Integer selectedHauptauftragId;
    private final List<Map<String, Object>> pendingAll;
    /**
     * Receives the ordered range on every refresh, so it should be cheap enough to call on each
     * spinner step.
     */
    private final BiFunction<LocalDate, LocalDate, Integer> countInRange;

    /** ID → Checkbox für manuelle Zusatzartikel. */
    private final Map<String, JCheckBox> manuelleZusatzChecks = new LinkedHashMap<>();

    /**
     * @param selectedHauptauftragId ID des aktuell ausgewählten Hauptauftrags oder {@code null}
     * @param pendingAll             alle exportierbaren Aufträge (für die Gesamtzählung)
     * @param countInRange           zählt passende Aufträge für von/bis
     */
    public ErpTransferExportDialog(Window owner,
                                   Integer selectedHauptauftragId,
                                   List<Map<String, Object>> pendingAll,
                                   BiFunction<LocalDate, LocalDate, Integer> countInRange) {
        super(owner, "AgroOffice exportieren", ModalityType.APPLICATION_MODAL);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);

        this.selectedHauptauftragId = selectedHauptauftragId;
        this.pendingAll = pendingAll != null ? pendingAll : List.of();
        // Without a counting function the total count is shown regardless of the range.
        this.countInRange = countInRange != null ? countInRange : (von, bis) -> this.pendingAll.size();

        JPanel content = new JPanel(new BorderLayout(0, 12));
        content.setBorder(BorderFactory.createEmptyBorder(16, 20, 12, 20));

        int total = this.pendingAll.size();
        JLabel message = new JLabel("<html><body style='width:460px'>"
                + "<b>Was soll nach AgroOffice exportiert werden?</b><br><br>"
                + "Nach erfolgreichem Export werden die Aufträge auf «verrechnet» gesetzt "
                + "und sind vor Änderungen geschützt."
                + "</body></html>");
        message.setIcon(UIManager.getIcon("OptionPane.questionIcon"));
        message.setIconTextGap(16);
        message.setVerticalAlignment(SwingConstants.TOP);
        content.add(message, BorderLayout.NORTH);

        JPanel options = new JPanel();
        options.setLayout(new BoxLayout(options, BoxLayout.Y_AXIS));
        options.setOpaque(false);

        rbSelected = new JRadioButton("Ausgewählten Hauptauftrag"
                + (selectedHauptauftragId != null ? " (Nr. " + selectedHauptauftragId + ")" : ""));
        // Without a selected order this option is disabled and the batch option is preselected, so
        // the dialog always starts with an enabled choice.
        rbSelected.setEnabled(selectedHauptauftragId != null);
        rbAll = new JRadioButton(formatAllLabel(total));
        ButtonGroup group = new ButtonGroup();
        group.add(rbSelected);
        group.add(rbAll);
        if (selectedHauptauftragId != null) {
            rbSelected.setSelected(true);
        } else {
            rbAll.setSelected(true);
        }

        rbSelected.setAlignmentX(Component.LEFT_ALIGNMENT);
        rbAll.setAlignmentX(Component.LEFT_ALIGNMENT);

        options.add(rbSelected);
        options.add(Box.createVerticalStrut(6));
        options.add(rbAll);

        LocalDate heute = LocalDate.now();
        // The range defaults to the first day of the current month through today; both spinners
        // are unbounded and step by one day.
        vonSpinner = new JSpinner(new SpinnerDateModel(Date.valueOf(heute.withDayOfMonth(1)), null, null, Calendar.DAY_OF_MONTH));
        bisSpinner = new JSpinner(new SpinnerDateModel(Date.valueOf(heute), null, null, Calendar.DAY_OF_MONTH));
        for (JSpinner sp : new JSpinner[]{vonSpinner, bisSpinner}) {
            sp.setEditor(new JSpinner.DateEditor(sp, "dd.MM.yyyy"));
            UIUtils.applyNeutralFlatLafSpinnerOutline(sp);
        }

        cbZeitraum = new JCheckBox("Zeitraum einschränken (optional)");
        cbZeitraum.setAlignmentX(Component.LEFT_ALIGNMENT);

        zeitraumPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 0));
        zeitraumPanel.setOpaque(false);
        // Indents the date row so its labels line up with the checkbox text rather than with the
        // checkbox icon.
        int optionTextInset = resolveOptionTextInset();
        zeitraumPanel.setBorder(BorderFactory.createEmptyBorder(0, optionTextInset, 0, 0));
        zeitraumPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
        zeitraumPanel.add(new JLabel("Von:"));
        zeitraumPanel.add(vonSpinner);
        zeitraumPanel.add(new JLabel("Bis:"));
        zeitraumPanel.add(bisSpinner);
        options.add(Box.createVerticalStrut(8));
        options.add(cbZeitraum);
        options.add(Box.createVerticalStrut(4));
        options.add(zeitraumPanel);

        // ── Zusatzartikel ──────────────────────────────────────────────────
        List<ErpTransferConfig.Zusatzartikel> manuell = ErpTransferConfig.getManuelleZusatzartikel();
        List<ErpTransferConfig.Zusatzartikel> auto    = ErpTransferConfig.getAutomatischeZusatzartikel();
        // The whole extra-article section, heading included, appears only when at least one
        // automatic or manual article is configured.
        if (!manuell.isEmpty() || !auto.isEmpty()) {
            options.add(Box.createVerticalStrut(12));
            JLabel zusatzTitle = new JLabel("<html><b>Zusatzartikel</b></html>");
            options.add(zusatzTitle);
            options.add(Box.createVerticalStrut(4));

            if (!auto.isEmpty()) {
                StringBuilder autoTxt = new StringBuilder("<html><body style='width:440px;color:#555'>"
                        + "Automatisch: ");
                for (int i = 0; i < auto.size(); i++) {
                    if (i > 0) autoTxt.append(", ");
                    ErpTransferConfig.Zusatzartikel z = auto.get(i);
                    autoTxt.append(z.bezeichnung);
                    if (z.mindermengeLiter != null) {
                        // stripTrailingZeros drops zeros such as 50.00 becoming 50, and
                        // toPlainString keeps a value like 1E+2 displayed as 100.
                        autoTxt.append(" (unter ").append(z.mindermengeLiter.stripTrailingZeros().toPlainString()).append(" L)");
                    }
                    if (!ErpTransferConfig.hatErfolgskonto(z.erfolgskonto)) {
                        autoTxt.append(" <span style='color:#b45309'>(Erfolgskonto fehlt)</span>");
                    }
                }
                autoTxt.append("</body></html>");
                options.add(new JLabel(autoTxt.toString()));
                options.add(Box.createVerticalStrut(4));
            }

            if (!manuell.isEmpty()) {
                JPanel checks = new JPanel();
                checks.setLayout(new BoxLayout(checks, BoxLayout.Y_AXIS));
                checks.setOpaque(false);
                checks.setBorder(BorderFactory.createEmptyBorder(0, 8, 0, 0));
                for (ErpTransferConfig.Zusatzartikel z : manuell) {
                    // The unit falls back to Stk when none is configured; a missing account is
                    // flagged in the text and, below, by an orange foreground.
                    String label = z.bezeichnung + " (" + z.preis.stripTrailingZeros().toPlainString()
                            + " / " + (z.einheit != null ? z.einheit : "Stk") + ")";
                    if (!ErpTransferConfig.hatErfolgskonto(z.erfolgskonto)) {
                        label += " — Erfolgskonto fehlt";
                    }
                    // Every manual article starts checked, so the user has to opt out; the
                    // insertion-ordered map keeps configuration order in the result set.
                    JCheckBox cb = new JCheckBox(label, true);
                    cb.setOpaque(false);
                    if (!ErpTransferConfig.hatErfolgskonto(z.erfolgskonto)) {
                        cb.setForeground(new Color(180, 83, 9));
                    }
                    manuelleZusatzChecks.put(z.id, cb);
                    checks.add(cb);
                }
                JScrollPane scroll = new JScrollPane(checks);
                scroll.setBorder(null);
                scroll.setOpaque(false);
                scroll.getViewport().setOpaque(false);
                // The height is 28 pixels per article plus 8, capped at 120: three articles give
                // 92, five would give 148 and are limited to 120 with scrolling.
                scroll.setPreferredSize(new Dimension(460, Math.min(120, 28 * manuell.size() + 8)));
                options.add(scroll);
            }
        }

        infoLabel = new JLabel();
        options.add(Box.createVerticalStrut(10));
        options.add(infoLabel);

        content.add(options, BorderLayout.CENTER);

        JPanel south = new JPanel(new FlowLayout(FlowLayout.TRAILING, 10, 0));
        UIUtils.applyStandardAdminDialogFooterStyle(south);
        JButton btnCancel = UIUtils.createCancelButton("Abbrechen", 120);
        btnExport = UIUtils.createExportButton("Exportieren", 140);
        btnCancel.addActionListener(e -> {
            result = null;
            dispose();
        });
        btnExport.addActionListener(e -> confirmAndClose());
        south.add(btnCancel);
        south.add(btnExport);
        content.add(south, BorderLayout.SOUTH);

        // Each of these changes can alter the count or the enablement, so all of them trigger the
        // same refresh.
        ChangeListener refresh = e -> refreshZeitraumUi();
        rbSelected.addActionListener(e -> refreshZeitraumUi());
        rbAll.addActionListener(e -> refreshZeitraumUi());
        cbZeitraum.addActionListener(e -> refreshZeitraumUi());
        vonSpinner.addChangeListener(refresh);
        bisSpinner.addChangeListener(refresh);

        setContentPane(content);
        getRootPane().setDefaultButton(btnExport);
        // Run once before pack so the labels, counts and button state match the preselected option
        // before the first layout.
        refreshZeitraumUi();
        pack();
        setLocationRelativeTo(owner);
    }

    /**
     * Collects the checked manual article IDs from the map, builds the Result for the chosen scope
     * and disposes the dialog.
     */
    private void confirmAndClose() {
        Set<String> selectedZusatz = new LinkedHashSet<>();
        for (Map.Entry<String, JCheckBox> e : manuelleZusatzChecks.entrySet()) {
            if (e.getValue().isSelected()) selectedZusatz.add(e.getKey());
        }
        if (rbAll.isSelected()) {
            LocalDate von = null;
            LocalDate bis = null;
            if (cbZeitraum.isSelected()) {
                von = spinnerToLocalDate(vonSpinner);
                bis = spinnerToLocalDate(bisSpinner);
                // If a spinner does not hold a date, the dialog stays open and nothing is returned
                // yet.
                if (von == null || bis == null) {
                    return;
                }
                // Reversed input is accepted and swapped, so a range entered backwards still
                // covers the same days.
                if (von.isAfter(bis)) {
                    LocalDate tmp = von;
                    von = bis;
                    bis = tmp;
                }
            }
            result = new Result(Scope.ALL_PENDING, von, bis, selectedZusatz);
        } else {
            // For a single order any range entered is ignored, even if the range checkbox is still
            // ticked.
            result = new Result(Scope.SELECTED, null, null, selectedZusatz);
        }
        dispose();
    }

    /**
     * Recomputes everything that depends on the scope, the range checkbox and the two dates.
     */
    private void refreshZeitraumUi() {
        boolean batch = rbAll.isSelected();
        cbZeitraum.setEnabled(batch);
        boolean useRange = batch && cbZeitraum.isSelected();

        vonSpinner.setEnabled(useRange);

        bisSpinner.setEnabled(useRange);

        int count;
        if (batch && useRange) {
            LocalDate von = spinnerToLocalDate(vonSpinner);
            LocalDate bis = spinnerToLocalDate(bisSpinner);
            // Swapped the same way as in confirmAndClose, so the count shown matches the range
            // that will be exported.
            if (von != null && bis != null && von.isAfter(bis)) {
                LocalDate tmp = von;
                von = bis;
                bis = tmp;
            }
            count = countInRange.apply(von, bis);
            rbAll.setText(formatAllLabel(count) + " im Zeitraum");
            infoLabel.setText("<html><body style='width:440px;color:#555'>"
                    + "Im Zeitraum: " + count + " exportierbare Hauptauftrag(e)"
                    + " (von " + formatDe(von) + " bis " + formatDe(bis) + ")."
                    + "</body></html>");
        } else {
            count = pendingAll.size();
            rbAll.setText(formatAllLabel(count));
            infoLabel.setText("<html><body style='width:440px;color:#555'>"
                    + "Systemweit: " + count + " exportierbare Hauptauftrag(e)."
                    + (batch ? " Optional Zeitraum setzen, um die Menge einzugrenzen." : "")
                    + "</body></html>");
        }

        // A single order can be exported only if one was given; the batch needs at least one
        // matching order, so a range containing none disables the button.
        boolean canExport = rbSelected.isSelected()
                ? selectedHauptauftragId != null
                : count > 0;
        btnExport.setEnabled(canExport);
        // Packed again because the label texts change length with the count and the range.
        pack();
    }

    private static String formatAllLabel(int count) {
        return "Alle Beendet / Abgeschlossen, noch nicht verrechnet (" + count + ")";
    }

    /** Horizontaler Abstand, damit «Von:»/«Bis:» wie der Text der CheckBox eingerückt starten. */
    private static int resolveOptionTextInset() {
        // 18 pixels is the minimum icon width, used when the look and feel supplies no checkbox
        // icon or a narrower one.
        int iconSize = 18;
        Object icon = UIManager.get("CheckBox.icon");
        if (icon instanceof Icon i) {
            iconSize = Math.max(iconSize, i.getIconWidth());
        }
        // UIManager.getInt returns 0 when the key is missing, so a default gap of 4 pixels is used
        // then.
        int gap = UIManager.getInt("CheckBox.iconTextGap");
        if (gap <= 0) {
            gap = 4;
        }
        return iconSize + gap;
    }

    private static String formatDe(LocalDate d) {
        // Prints a null date as a dash, for example when a spinner value could not be converted.
        return d == null ? "—" : String.format("%02d.%02d.%04d", d.getDayOfMonth(), d.getMonthValue(), d.getYear());
    }

    private static LocalDate spinnerToLocalDate(JSpinner spinner) {
        Object v = spinner.getValue();
        if (v instanceof java.util.Date date) {
            // The date is taken in the system time zone, the same zone in which the spinner's day
            // values were created.
            return date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
        }
        return null;
    }

    /**
     * Blocks while the modal dialog is visible and returns the Result set by confirmAndClose, or
     * null.
     */
    public Result showDialog() {
        setVisible(true);
        return result;
    }
}
