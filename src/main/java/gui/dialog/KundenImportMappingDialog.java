/*
 * Shows a modal dialog that pairs each target field with a column of a CSV file, one field per
 * step. The constructor builds the layout and starts a SwingWorker that reads only the head of the
 * file, detecting the encoding on the first run. Its done() step parses the text on the event
 * thread into shared header and row lists, refills one combo per field with a positional default
 * and resets the step index. Changing the delimiter or encoding repeats that load and parse, while
 * back and next move the step and refreshWizardUi redraws progress, finished pairs and sample
 * values.
 */
package gui.dialog;

import core.Config;

import gui.DesignTokens;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;
import javax.swing.SwingWorker;

import util.LogManager;
import util.SvgLoader;
import util.UIUtils;

public class KundenImportMappingDialog extends JDialog {

    private static final LogManager LOGGER = LogManager.getInstance();

    /**
     * The width is fixed at 820, and applyDialogSize clamps the packed height between the minimum
     * and maximum below.
     */
    private static final int DIALOG_WIDTH = 820;
    private static final int DIALOG_MIN_HEIGHT = 560;
    private static final int DIALOG_MAX_HEIGHT = 820;

    private static final Color COLOR_PRIMARY = new Color(24, 95, 165); 
    private static final Color COLOR_PRIMARY_LIGHT = new Color(230, 241, 251);
    private static final Color COLOR_BORDER = new Color(224, 224, 228);
    private static final Color COLOR_SECTION_BG = new Color(245, 245, 247);
    private static final Color COLOR_TEXT_TERTIARY = new Color(153, 153, 158);
    private static final Color COLOR_SUCCESS = new Color(59, 109, 17);
    private static final Color COLOR_WARN = new Color(140, 33, 33); 
    /**
     * This is the Unicode replacement character. InputStreamReader decoders put it in place of
     * bytes they cannot map, so finding it in decoded text is taken as a sign of a wrong encoding.
     */
    private static final String REPLACEMENT = "\ufffd";
    /**
     * These cap the preview read at 512000 characters, and reading stops after the chunk that
     * brings the newline count to 400. parseCsv also stops after 400 lines, and blank lines count
     * toward that.
     */
    private static final int MAX_PREVIEW_CHARS = 512000;
    private static final int MAX_PREVIEW_NEWLINES = 400;
    /**
     * This is the upper bound on columns per parsed line. splitCsvLine gets this plus one as its
     * limit, so everything past column 600 stays joined in the last field.
     */
    private static final int MAX_CSV_COLUMNS = 600; 

    /**
     * This is the number of sample values shown for the current field, and also the number of
     * non-empty data rows kept in csvPreviewRows.
     */
    private static final int PREVIEW_VALUE_ROWS = 5;

    /**
     * These are the target field names in step order. Their count sets the size of mappingCombos
     * and of the array that getMapping returns.
     */
    private final List<String> dbFields;
    /**
     * This holds the fields of the first parsed line, which become the combo item labels.
     */
    private final List<String> csvHeaders;
    /**
     * This holds up to five data rows after the header, each with at least one non-empty field.
     * They are the same arrays that allCsvRows holds.
     */
    private final List<String[]> csvPreviewRows;
    /**
     * There is one combo per target field, at the same index as in dbFields. Item 0 is the
     * no-mapping entry and item k is CSV column k - 1, so the selected index minus one gives the
     * column index and -1 means unmapped.
     */
    private final JComboBox<String>[] mappingCombos;

    private final JComboBox<String> delimiterCombo;
    private final JComboBox<String> encodingCombo;
    private final JLabel encodingStatusLabel;

    private final JPanel doneListPanel;
    private final JLabel progressFieldLabel;
    private final JLabel progressPercentLabel;
    private final JLabel targetNameLabel;
    private final JPanel resultBoxPanel;
    private final JButton btnBack;
    private final JButton btnNext;
    private final JButton btnImport;

    /**
     * This is the index into dbFields of the step shown. refreshWizardUi clamps it into the valid
     * range.
     */
    private int currentFieldIndex;
    /**
     * This is set when next is pressed on the last field. While it is set, every field counts as
     * done and the next button is disabled, and going back clears it.
     */
    private boolean wizardCompleted;
    /**
     * This becomes true only through the import button. Cancel sets it false, and closing the
     * window leaves it unchanged.
     */
    private boolean confirmed;
    /**
     * This holds every non-blank parsed line of the preview text, with the header first.
     */
    private List<String[]> allCsvRows;
    /**
     * This is the delimiter parseCsv splits on. It holds the constructor argument until the
     * delimiter combo fires, and after that the value mapped from the combo's selected name.
     */
    private String delimiter;
    /**
     * This is the decoded head of the file from the last successful load, kept so that the status
     * check and the parse can run on it after the worker finishes.
     */
    private String rawCsvContent;
    private final File csvFile;
    /**
     * While this is true, the combo listeners skip reloading. done() sets it around its own combo
     * update so that selecting the detected encoding does not start a second load.
     */
    private boolean suppressReloadEvents;
    /**
     * This is the worker of the latest load. A new load, or the cancel button, cancels it if it is
     * still running.
     */
    private SwingWorker<PreviewPayload, Void> previewWorker;

    /**
     * The constructor creates every component before buildShell places them, then adds the combo
     * listeners, and only after that starts the first load with encoding detection. The initial
     * setSelectedItem calls run before any listener exists, so they trigger no reload. A delimiter
     * that is not one of the four known ones is shown as Komma in the combo.
     */
    public KundenImportMappingDialog(Frame owner, List<String> dbFields, File csvFile, String initialDelimiter) {
        super(owner, "CSV-Felder zuordnen", true);
        this.dbFields = dbFields;
        this.delimiter = initialDelimiter;
        this.csvFile = csvFile;
        this.allCsvRows = new ArrayList<>();
        this.csvHeaders = new ArrayList<>();
        this.csvPreviewRows = new ArrayList<>();
        // Only the combos are created here. Their items arrive when a load finishes and
        // updateMappingCombos fills them.
        this.mappingCombos = new JComboBox[dbFields.size()];
        this.currentFieldIndex = 0;

        if (util.UIUtils.ICON != null) {
            setIconImage(util.UIUtils.getAppIconImage());
        }

        this.delimiterCombo = new JComboBox<>(new String[]{"Tabulator", "Komma", "Semikolon", "Pipe"});
        this.delimiterCombo.setSelectedItem(getDelimiterName(initialDelimiter));
        this.delimiterCombo.setFont(Config.getAppTextFont());
        this.delimiterCombo.setPreferredSize(new Dimension(128, 36));

        this.encodingCombo = new JComboBox<>(new String[]{"UTF-8", "Windows-1252", "ISO-8859-1", "UTF-16"});
        this.encodingCombo.setSelectedItem("UTF-8");
        this.encodingCombo.setFont(Config.getAppTextFont());
        this.encodingCombo.setPreferredSize(new Dimension(148, 36));
        this.encodingStatusLabel = new JLabel(" ");
        this.encodingStatusLabel.setFont(Config.getAppTextFont());
        this.encodingStatusLabel.setForeground(COLOR_TEXT_TERTIARY);

        this.doneListPanel = new JPanel();
        this.doneListPanel.setLayout(new BoxLayout(doneListPanel, BoxLayout.Y_AXIS));
        this.doneListPanel.setOpaque(false);
        this.doneListPanel.setAlignmentX(LEFT_ALIGNMENT);

        this.progressFieldLabel = new JLabel("Feld 1 von 1");
        this.progressFieldLabel.setFont(Config.getAppTextFont().deriveFont(Font.BOLD));
        this.progressFieldLabel.setForeground(COLOR_PRIMARY);
        this.progressPercentLabel = new JLabel("0% zugeordnet");
        this.progressPercentLabel.setFont(Config.getAppTextFont().deriveFont(Font.BOLD));
        this.progressPercentLabel.setForeground(COLOR_PRIMARY);
        this.targetNameLabel = new JLabel(" ");
        this.targetNameLabel.setFont(Config.getAppFont().deriveFont(Font.BOLD, 17f));
        this.targetNameLabel.setForeground(Config.getAppTextColor());

        this.resultBoxPanel = new JPanel();
        this.resultBoxPanel.setLayout(new BoxLayout(resultBoxPanel, BoxLayout.Y_AXIS));
        this.resultBoxPanel.setBackground(COLOR_PRIMARY_LIGHT);
        this.resultBoxPanel.setBorder(BorderFactory.createEmptyBorder(8, 12, 8, 12));

        for (int i = 0; i < dbFields.size(); i++) {
            mappingCombos[i] = new JComboBox<>();
            mappingCombos[i].setFont(Config.getAppTextFont().deriveFont(Font.BOLD));
            mappingCombos[i].setPreferredSize(new Dimension(320, 40));
            allowFullWidth(mappingCombos[i], 40);
        }

        this.btnBack = UIUtils.createStandardAdminButton("Zur\u00fcck", 100);
        UIUtils.applyBackIcon(this.btnBack);
        this.btnBack.addActionListener(e -> goToPreviousField());

        this.btnNext = UIUtils.createStandardAdminButton("Weiter", 100);
        applyNextIcon(this.btnNext);
        this.btnNext.addActionListener(e -> goToNextField());

        this.btnImport = UIUtils.createStandardAdminButton("Importieren", 130);
        ImageIcon importIcon = SvgLoader.loadSvgIcon("/rsc/Icon/svg/file-import.svg", 14, 14);
        if (importIcon != null) {
            this.btnImport.setIcon(importIcon);
            this.btnImport.setIconTextGap(6);
        }
        // The import button stays disabled until a load produces at least one parsed line.
        this.btnImport.setEnabled(false);
        this.btnImport.addActionListener(e -> {
            this.confirmed = true;
            dispose();
        });

        setLayout(new BorderLayout());
        getContentPane().setBackground(Config.getAppContentBgColor());
        add(buildShell(), BorderLayout.CENTER);

        // A delimiter change reloads the file instead of reparsing the stored text. It uses the
        // encoding combo's current item rather than detecting the encoding again.
        delimiterCombo.addActionListener(e -> {
            if (suppressReloadEvents) {
                return;
            }
            delimiter = getDelimiterFromName((String) delimiterCombo.getSelectedItem());
            scheduleCsvPreviewReload(false);
        });
        encodingCombo.addActionListener(e -> {
            if (!suppressReloadEvents) {
                scheduleCsvPreviewReload(false);
            }
        });

        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        // The size is set from the packed layout before the first load and set again when each
        // load completes, because the parsed content changes the natural height.
        applyDialogSize();
        util.UIUtils.fitDialogToUsableScreen(this, 16);
        setLocationRelativeTo(owner);

        zeigeVorschauLadeHinweis();
        scheduleCsvPreviewReload(true);
    }

    /**
     * This packs the dialog to learn its natural height, then clamps that height. For example, a
     * packed height of 430 becomes 560, 700 stays 700 and 950 becomes 820, while the width is
     * always 820.
     */
    private void applyDialogSize() {
        pack();
        int naturalHeight = getHeight();
        int height = Math.min(Math.max(naturalHeight, DIALOG_MIN_HEIGHT), DIALOG_MAX_HEIGHT);
        setMinimumSize(new Dimension(DIALOG_WIDTH, DIALOG_MIN_HEIGHT));
        setSize(DIALOG_WIDTH, height);
    }

    /**
     * The header goes on top, the footer at the bottom, and the body in a vertical scroll pane
     * between them. The body is a FullWidthBodyPanel that follows the viewport's width, which
     * together with the never-horizontal policy keeps full-width rows from causing sideways
     * scrolling.
     */
    private JPanel buildShell() {
        JPanel shell = new JPanel(new BorderLayout());
        shell.setBackground(DesignTokens.BG_SURFACE);
        shell.setBorder(BorderFactory.createLineBorder(COLOR_BORDER, 1));
        shell.add(buildHeader(), BorderLayout.NORTH);

        JPanel body = new FullWidthBodyPanel();
        body.setLayout(new BoxLayout(body, BoxLayout.Y_AXIS));
        body.setBackground(DesignTokens.BG_SURFACE);
        body.setBorder(BorderFactory.createEmptyBorder(16, 18, 16, 18));
        JPanel quickRow = buildQuickRow();
        allowFullWidth(quickRow, 52);
        body.add(quickRow);
        body.add(Box.createVerticalStrut(14));
        allowFullWidth(doneListPanel, -1);
        body.add(doneListPanel);
        body.add(Box.createVerticalStrut(14));
        JPanel mappingCard = buildMappingCard();
        allowFullWidth(mappingCard, -1);
        body.add(mappingCard);

        JScrollPane bodyScroll = new JScrollPane(body);
        bodyScroll.setBorder(null);
        bodyScroll.getViewport().setBackground(DesignTokens.BG_SURFACE);
        bodyScroll.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        bodyScroll.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
        bodyScroll.getVerticalScrollBar().setUnitIncrement(16);
        shell.add(bodyScroll, BorderLayout.CENTER);

        shell.add(buildFooter(), BorderLayout.SOUTH);
        return shell;
    }

    private JPanel buildHeader() {
        JPanel header = new JPanel();
        header.setLayout(new BoxLayout(header, BoxLayout.Y_AXIS));
        header.setBackground(DesignTokens.BG_SURFACE);
        header.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createMatteBorder(0, 0, 1, 0, COLOR_BORDER),
                BorderFactory.createEmptyBorder(14, 18, 4, 18)));

        JLabel title = new JLabel("CSV-Felder zuordnen");
        title.setFont(Config.getAppFontH5());
        title.setForeground(Config.getAppTextColor());
        title.setAlignmentX(LEFT_ALIGNMENT);

        JLabel sub = new JLabel("Ordnen Sie jedes Zielfeld einer Spalte aus Ihrer CSV-Datei zu.");
        sub.setFont(Config.getAppTextFont());
        sub.setForeground(COLOR_TEXT_TERTIARY);
        sub.setAlignmentX(LEFT_ALIGNMENT);

        header.add(title);
        header.add(Box.createVerticalStrut(2));
        header.add(sub);
        return header;
    }

    /**
     * The delimiter and encoding selectors sit on the left, and horizontal glue pushes the status
     * label to the right edge.
     */
    private JPanel buildQuickRow() {
        JPanel row = new JPanel();
        row.setLayout(new BoxLayout(row, BoxLayout.X_AXIS));
        row.setBackground(COLOR_SECTION_BG);
        row.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(COLOR_BORDER, 1),
                BorderFactory.createEmptyBorder(10, 12, 10, 12)));

        JPanel left = new JPanel(new FlowLayout(FlowLayout.LEFT, 12, 0));
        left.setOpaque(false);
        left.setAlignmentY(CENTER_ALIGNMENT);
        left.add(buildQuickItem("Trennzeichen", delimiterCombo));
        left.add(buildQuickItem("Encoding", encodingCombo));
        encodingStatusLabel.setAlignmentY(CENTER_ALIGNMENT);
        // Setting the minimum size to the preferred size stops BoxLayout from shrinking the label.
        // setEncodingStatus repeats this each time the text changes.
        encodingStatusLabel.setMinimumSize(encodingStatusLabel.getPreferredSize());

        row.add(left);
        row.add(Box.createHorizontalStrut(12));
        row.add(Box.createHorizontalGlue());
        row.add(encodingStatusLabel);
        return row;
    }

    private JPanel buildQuickItem(String label, JComponent field) {
        JPanel item = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 0));
        item.setOpaque(false);
        JLabel l = new JLabel(label);
        l.setFont(Config.getAppTextFont());
        l.setForeground(DesignTokens.TEXT_SECONDARY);
        item.add(l);
        item.add(field);
        return item;
    }

    /**
     * This builds the card for the current step. It has progress labels in its head, then the
     * target name, a separator, the stack of combos, the sample-value box and the back and next
     * buttons.
     */
    private JPanel buildMappingCard() {
        JPanel card = new JPanel(new BorderLayout());
        card.setBackground(DesignTokens.BG_SURFACE);
        card.setBorder(BorderFactory.createLineBorder(COLOR_PRIMARY, 1));

        JPanel head = new JPanel(new BorderLayout());
        head.setBackground(COLOR_PRIMARY_LIGHT);
        head.setBorder(BorderFactory.createEmptyBorder(10, 14, 10, 14));
        head.add(progressFieldLabel, BorderLayout.WEST);
        head.add(progressPercentLabel, BorderLayout.EAST);

        JPanel cardBody = new JPanel();
        cardBody.setLayout(new BoxLayout(cardBody, BoxLayout.Y_AXIS));
        cardBody.setOpaque(false);
        cardBody.setBorder(BorderFactory.createEmptyBorder(16, 14, 14, 14));

        JLabel targetKey = new JLabel("ZIELFELD");
        targetKey.setFont(Config.getAppFontH6());
        targetKey.setForeground(COLOR_TEXT_TERTIARY);
        targetKey.setAlignmentX(LEFT_ALIGNMENT);

        targetNameLabel.setAlignmentX(LEFT_ALIGNMENT);

        JSeparator fieldSeparator = new JSeparator(SwingConstants.HORIZONTAL);
        fieldSeparator.setForeground(COLOR_BORDER);
        fieldSeparator.setAlignmentX(Component.CENTER_ALIGNMENT);
        allowFullWidth(fieldSeparator, 1);

        // The separator sits between two glues inside a wrapper 20 pixels tall, which centers it
        // vertically in that space.
        JPanel separatorWrap = new JPanel();
        separatorWrap.setLayout(new BoxLayout(separatorWrap, BoxLayout.Y_AXIS));
        separatorWrap.setOpaque(false);
        separatorWrap.setAlignmentX(LEFT_ALIGNMENT);
        allowFullWidth(separatorWrap, 20);
        separatorWrap.add(Box.createVerticalGlue());
        separatorWrap.add(fieldSeparator);
        separatorWrap.add(Box.createVerticalGlue());

        JPanel comboWrap = new JPanel();
        comboWrap.setLayout(new BoxLayout(comboWrap, BoxLayout.Y_AXIS));
        comboWrap.setAlignmentX(LEFT_ALIGNMENT);
        allowFullWidth(comboWrap, 40);
        // All combos are stacked in one panel. refreshWizardUi makes only the current one visible,
        // and BoxLayout gives no space to the hidden ones.
        for (JComboBox<String> combo : mappingCombos) {
            comboWrap.add(combo);
        }

        JPanel resultWrap = new JPanel(new BorderLayout());
        resultWrap.setAlignmentX(LEFT_ALIGNMENT);
        allowFullWidth(resultWrap, 160);
        resultWrap.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createMatteBorder(0, 1, 1, 1, COLOR_BORDER),
                BorderFactory.createEmptyBorder(0, 0, 0, 0)));
        resultWrap.add(resultBoxPanel, BorderLayout.CENTER);

        JPanel nav = new JPanel(new BorderLayout());
        nav.setOpaque(false);
        nav.setAlignmentX(LEFT_ALIGNMENT);
        nav.setBorder(BorderFactory.createEmptyBorder(12, 0, 0, 0));
        allowFullWidth(nav, 36);
        nav.add(btnBack, BorderLayout.WEST);
        nav.add(btnNext, BorderLayout.EAST);

        cardBody.add(targetKey);
        cardBody.add(Box.createVerticalStrut(2));
        cardBody.add(targetNameLabel);
        cardBody.add(separatorWrap);
        cardBody.add(comboWrap);
        cardBody.add(resultWrap);
        cardBody.add(nav);

        card.add(head, BorderLayout.NORTH);
        card.add(cardBody, BorderLayout.CENTER);
        return card;
    }

    /**
     * Cancel stops a running load and sets confirmed to false. The import button is made the root
     * pane's default button, so Enter triggers it whenever it is enabled.
     */
    private JPanel buildFooter() {
        JPanel footer = new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 0));
        UIUtils.applyStandardAdminDialogFooterStyle(footer);

        JButton btnCancel = UIUtils.createCancelButton("Abbrechen", 120);
        btnCancel.addActionListener(e -> {
            if (previewWorker != null) {
                previewWorker.cancel(true);
            }
            this.confirmed = false;
            dispose();
        });
        footer.add(btnCancel);
        footer.add(btnImport);
        getRootPane().setDefaultButton(btnImport);
        return footer;
    }

    /**
     * This steps back one field and clears completion. It does nothing on the first field.
     */
    private void goToPreviousField() {
        if (currentFieldIndex <= 0) {
            return;
        }
        wizardCompleted = false;
        currentFieldIndex--;
        refreshWizardUi();
    }

    /**
     * On the last field the index stays where it is and the wizard is marked complete, so the done
     * list and the counter then include the last field. For example, with three fields, next at
     * index 2 sets wizardCompleted, and further presses return early until back is pressed.
     */
    private void goToNextField() {
        if (wizardCompleted) {
            return;
        }
        if (currentFieldIndex >= dbFields.size() - 1) {
            wizardCompleted = true;
            refreshWizardUi();
            return;
        }
        currentFieldIndex++;
        refreshWizardUi();
    }

    /**
     * This is the single redraw point for a step: it recomputes the labels, shows the current
     * combo, updates the buttons, and rebuilds the done list and the sample values. It returns
     * early when there are no target fields, since every later step indexes into dbFields.
     */
    private void refreshWizardUi() {
        if (dbFields.isEmpty()) {
            return;
        }

        currentFieldIndex = Math.max(0, Math.min(currentFieldIndex, dbFields.size() - 1));

        progressFieldLabel.setText("Feld " + (currentFieldIndex + 1) + " von " + dbFields.size());
        // Only fields before the current one are counted until the wizard completes. For example,
        // with ten fields, at index 4 and with three of the first four mapped, the label reads 3
        // von 10 and the percent is round(100 * 3 / 10) = 30. Once the wizard completes, the
        // percent is set to 100 whatever the count is.
        int mappedCount = countMappedFieldsUpTo(wizardCompleted ? dbFields.size() : currentFieldIndex);
        int percent = wizardCompleted ? 100 : (dbFields.isEmpty() ? 0 : (int) Math.round(100.0 * mappedCount / dbFields.size()));
        progressPercentLabel.setText(mappedCount + " von " + dbFields.size() + " zugeordnet (" + percent + "%)");
        targetNameLabel.setText(dbFields.get(currentFieldIndex));

        for (int i = 0; i < mappingCombos.length; i++) {
            mappingCombos[i].setVisible(i == currentFieldIndex);
        }

        btnBack.setEnabled(currentFieldIndex > 0);
        updateNextButton();
        rebuildDoneList();
        updateResultPreview();
    }

    /**
     * On the last step the button reads Speichern, and pressing it completes the wizard. After
     * completion it keeps that label but is disabled, which leaves the footer import button to
     * finish the dialog.
     */
    private void updateNextButton() {
        boolean last = currentFieldIndex >= dbFields.size() - 1;
        if (wizardCompleted) {
            btnNext.setText("Speichern");
            btnNext.setEnabled(false);
            UIUtils.applySaveIcon(btnNext);
        } else if (last) {
            btnNext.setText("Speichern");
            btnNext.setEnabled(true);
            UIUtils.applySaveIcon(btnNext);
        } else {
            btnNext.setText("Weiter");
            btnNext.setEnabled(true);
            applyNextIcon(btnNext);
        }
    }

    /**
     * This counts the combos below exclusiveEnd whose selection is past the no-mapping entry. The
     * bound on mappingCombos.length keeps an end that is too large from running past the array.
     */
    private int countMappedFieldsUpTo(int exclusiveEnd) {
        int count = 0;
        for (int i = 0; i < exclusiveEnd && i < mappingCombos.length; i++) {
            if (mappingCombos[i].getSelectedIndex() > 0) {
                count++;
            }
        }
        return count;
    }

    /**
     * This lists finished fields that have a column chosen, and finished fields without a mapping
     * get no row. Each row is followed by a 4-pixel strut, and revalidate and repaint are needed
     * because the components change after layout.
     */
    private void rebuildDoneList() {
        doneListPanel.removeAll();
        int doneCount = wizardCompleted ? dbFields.size() : currentFieldIndex;
        for (int i = 0; i < doneCount; i++) {
            JComboBox<String> combo = mappingCombos[i];
            int csvIdx = combo.getSelectedIndex() - 1;
            if (csvIdx >= 0) {
                doneListPanel.add(buildDoneRow(dbFields.get(i), combo.getSelectedItem()));
                doneListPanel.add(Box.createVerticalStrut(4));
            }
        }
        doneListPanel.revalidate();
        doneListPanel.repaint();
    }

    /**
     * The target label is widened to at least 100 pixels so that the arrows line up for short
     * names. If the check icon fails to load, the row simply has no icon.
     */
    private JPanel buildDoneRow(String target, Object sourceItem) {
        JPanel row = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 0));
        row.setOpaque(true);
        row.setBackground(COLOR_SECTION_BG);
        row.setBorder(BorderFactory.createEmptyBorder(6, 10, 6, 10));
        row.setAlignmentX(LEFT_ALIGNMENT);
        allowFullWidth(row, 34);

        ImageIcon check = SvgLoader.loadSvgIconTinted("/rsc/Icon/svg/check.svg", 13, new Color(0x3C, 0xB3, 0x4A));
        if (check != null) {
            row.add(new JLabel(check));
        }

        JLabel targetLabel = new JLabel(target);
        targetLabel.setFont(Config.getAppTextFont().deriveFont(Font.BOLD));
        targetLabel.setPreferredSize(new Dimension(Math.max(100, targetLabel.getPreferredSize().width), 20));

        JLabel arrow = createArrowLeftLabel();

        JLabel sourceLabel = new JLabel(sourceItem != null ? sourceItem.toString() : "\u2014");
        sourceLabel.setFont(Config.getAppTextFont());
        sourceLabel.setForeground(DesignTokens.TEXT_SECONDARY);

        row.add(targetLabel);
        row.add(arrow);
        row.add(sourceLabel);
        return row;
    }

    /**
     * This always builds five rows. Each row shows the trimmed value in the current field's column
     * of the matching preview row. A row shows a dash instead when the field is unmapped, when
     * there are fewer preview rows, when the row is shorter than the column index, or when the
     * value is blank.
     */
    private void updateResultPreview() {
        resultBoxPanel.removeAll();
        JComboBox<String> combo = mappingCombos[currentFieldIndex];
        int csvIdx = combo.getSelectedIndex() - 1;

        for (int row = 0; row < PREVIEW_VALUE_ROWS; row++) {
            String value = "\u2014";
            boolean empty = true;
            if (csvIdx >= 0 && row < csvPreviewRows.size()) {
                String[] csvRow = csvPreviewRows.get(row);
                if (csvIdx < csvRow.length) {
                    String raw = csvRow[csvIdx];
                    if (raw != null && !raw.isBlank()) {
                        value = raw.trim();
                        empty = false;
                    }
                }
            }
            resultBoxPanel.add(buildResultRow(row + 1, value, empty));
        }

        resultBoxPanel.revalidate();
        resultBoxPanel.repaint();
    }

    /**
     * A fixed 16-pixel width for the row number keeps the values aligned. Empty values are drawn
     * italic in a pale color, and other values bold.
     */
    private JPanel buildResultRow(int num, String value, boolean empty) {
        JPanel row = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 0));
        row.setOpaque(false);
        row.setAlignmentX(LEFT_ALIGNMENT);
        allowFullWidth(row, 22);

        JLabel numLabel = new JLabel(String.valueOf(num));
        numLabel.setFont(Config.getAppFont().deriveFont(Font.PLAIN, 10.5f));
        numLabel.setForeground(COLOR_TEXT_TERTIARY);
        numLabel.setPreferredSize(new Dimension(16, 18));

        JLabel valLabel = new JLabel(value);
        valLabel.setFont(empty ? Config.getAppTextFont().deriveFont(Font.ITALIC) : Config.getAppTextFont().deriveFont(Font.BOLD));
        valLabel.setForeground(empty ? COLOR_TEXT_TERTIARY : Config.getAppTextColor());

        row.add(numLabel);
        row.add(valLabel);
        return row;
    }

    private void zeigeVorschauLadeHinweis() {
        setEncodingStatus("Vorschau wird geladen \u2026", COLOR_PRIMARY, false);
    }

    /**
     * After the text or icon changes, this resets the label's minimum size to its new preferred
     * size, so BoxLayout in the quick row does not cut off longer messages. revalidate then
     * triggers the relayout.
     */
    private void setEncodingStatus(String text, Color color, boolean withCheck) {
        encodingStatusLabel.setText(text);
        encodingStatusLabel.setForeground(color);
        if (withCheck) {
            ImageIcon icon = SvgLoader.loadSvgIconTinted("/rsc/Icon/svg/check.svg", 13, COLOR_SUCCESS);
            encodingStatusLabel.setIcon(icon);
            encodingStatusLabel.setIconTextGap(5);
        } else {
            encodingStatusLabel.setIcon(null);
        }
        Dimension preferred = encodingStatusLabel.getPreferredSize();
        encodingStatusLabel.setMinimumSize(preferred);
        encodingStatusLabel.revalidate();
    }

    /** Ergebnis des Hintergrund-Ladens (kein Swing im {@code doInBackground()}). */
    private static final class PreviewPayload {
        final String encoding;
        final String rawCsv;
        /**
         * This is true only for the first load, whose done() step writes the detected encoding
         * into the combo.
         */
        final boolean autoDetectedEncoding;

        PreviewPayload(String encoding, String rawCsv, boolean autoDetectedEncoding) {
            this.encoding = encoding;
            this.rawCsv = rawCsv;
            this.autoDetectedEncoding = autoDetectedEncoding;
        }
    }

    /**
     * This cancels any running load, disables import, and shows the loading hint with a wait
     * cursor before starting a new worker. The manual encoding and the path are read here on the
     * event thread, so the background method touches no Swing component.
     */
    private void scheduleCsvPreviewReload(boolean detectEncoding) {
        if (previewWorker != null && !previewWorker.isDone()) {
            previewWorker.cancel(true);
        }
        btnImport.setEnabled(false);
        zeigeVorschauLadeHinweis();
        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

        final String manuellesEncoding = detectEncoding ? null : (String) encodingCombo.getSelectedItem();
        final String path = csvFile.getAbsolutePath();

        previewWorker = new SwingWorker<>() {
            // This returns null when the worker is cancelled before it starts, and done() treats
            // that as nothing to apply. Failures are logged and rethrown wrapped, so that get() in
            // done() throws and the error branch runs.
            @Override
            protected PreviewPayload doInBackground() {
                if (isCancelled()) {
                    return null;
                }
                try {
                    String enc;
                    if (detectEncoding) {
                        enc = detectBestEncoding(csvFile);
                    } else {
                        // A null or blank combo item falls back to UTF-8.
                        enc = (manuellesEncoding != null && !manuellesEncoding.isBlank())
                                ? manuellesEncoding : "UTF-8";
                    }
                    Charset charset = Charset.forName(enc);
                    String raw = readCsvPreviewFile(charset);
                    return new PreviewPayload(enc, raw, detectEncoding);
                } catch (Exception ex) {
                    LOGGER.logError("Kundenimport Mapping: Vorschau konnte nicht gelesen werden (" + path + ")", ex);
                    throw new RuntimeException(ex);
                }
            }

            // This runs on the event thread. The cursor is reset first, even for a cancelled load,
            // and a cancelled worker then applies nothing.
            @Override
            protected void done() {
                setCursor(Cursor.getDefaultCursor());
                if (isCancelled()) {
                    return;
                }
                try {
                    PreviewPayload payload = get();
                    if (payload == null) {
                        return;
                    }
                    LOGGER.logInfo("Kundenimport Mapping: Vorschau geladen (" + path + ", Encoding=" + payload.encoding
                            + ", Zeichen=" + payload.rawCsv.length() + ")");
                    // The finally block clears the flag even if the parse throws. Without it,
                    // later combo changes would never reload.
                    suppressReloadEvents = true;
                    try {
                        if (payload.autoDetectedEncoding) {
                            encodingCombo.setSelectedItem(payload.encoding);
                        }
                        rawCsvContent = payload.rawCsv;
                        applyEncodingStatusAndReparsedPreview();
                    } finally {
                        suppressReloadEvents = false;
                    }
                    // Import becomes possible once at least one line has been parsed, and the
                    // dialog is then resized to fit the new content.
                    btnImport.setEnabled(!csvHeaders.isEmpty() || !allCsvRows.isEmpty());
                    applyDialogSize();
                } catch (Exception ex) {
                    // get() wraps a background failure in an ExecutionException whose cause is the
                    // RuntimeException from doInBackground. That wrapper's message is the original
                    // exception's toString, which is what the status shows.
                    Throwable cause = ex.getCause() != null ? ex.getCause() : ex;
                    String msg = cause.getMessage() != null ? cause.getMessage() : cause.toString();
                    showCsvReadFailure(msg);
                    btnImport.setEnabled(false);
                }
            }
        };
        previewWorker.execute();
    }

    /**
     * This first checks for a byte order mark. If there is none, it decodes the first characters
     * with each candidate in turn and takes the first that gives no replacement character and
     * either has a line break or is at most 200 characters long. Without a match it falls back to
     * Windows-1252, and detection picks UTF-16 only through a byte order mark.
     */
    private String detectBestEncoding(File file) {
        try (InputStream in = new FileInputStream(file)) {
            byte[] bom = new byte[4];
            // read may return fewer than four bytes, or -1 for an empty file, so each check tests
            // n first.
            int n = in.read(bom);
            if (n >= 3 && (bom[0] & 0xFF) == 0xEF && (bom[1] & 0xFF) == 0xBB && (bom[2] & 0xFF) == 0xBF) {
                return "UTF-8";
            }
            // Both byte orders of the UTF-16 mark return the same UTF-16 name, whose decoder reads
            // the mark to choose the byte order.
            if (n >= 2 && (bom[0] & 0xFF) == 0xFF && (bom[1] & 0xFF) == 0xFE) {
                return "UTF-16";
            }
            if (n >= 2 && (bom[0] & 0xFF) == 0xFE && (bom[1] & 0xFF) == 0xFF) {
                return "UTF-16";
            }
        } catch (IOException e) {
            LOGGER.logWarning("Kundenimport Mapping: BOM konnte nicht gelesen werden: " + e.getMessage());
        }

        // As a worked case, an empty file gives no characters. The empty text has no replacement
        // character and a length of 0, which is at most 200, so UTF-8 is returned on the first
        // try.
        String[] encodings = { "UTF-8", "Windows-1252", "ISO-8859-1" };
        for (String encoding : encodings) {
            try {
                Charset charset = Charset.forName(encoding);
                StringBuilder content = new StringBuilder();
                try (BufferedReader reader = new BufferedReader(
                        new InputStreamReader(new FileInputStream(file), charset))) {
                    char[] buffer = new char[4000];
                    // This is a single read call, so the sample can be shorter than 4000
                    // characters even when the file is longer.
                    int charsRead = reader.read(buffer);
                    if (charsRead > 0) {
                        content.append(buffer, 0, charsRead);
                    }
                }
                String testContent = content.toString();
                if (testContent.indexOf(REPLACEMENT.charAt(0)) < 0 && (testContent.indexOf('\n') >= 0
                        || testContent.indexOf('\r') >= 0 || testContent.length() <= 200)) {
                    return encoding;
                }
            } catch (Exception ignored) {
            }
        }
        return "Windows-1252";
    }

    /** Liest nur den Anfang der Datei (Vorschau), ohne ganze Datei zu laden. */
    private String readCsvPreviewFile(Charset charset) throws IOException {
        // The initial capacity is twice the file length plus 32, capped at 65536, so a 1000-byte
        // file gets 2032. The long arithmetic and the Integer.MAX_VALUE bound keep the int cast
        // from overflowing.
        StringBuilder rawCsv = new StringBuilder(Math.min(65536, (int) Math.min(csvFile.length() * 2L + 32L, Integer.MAX_VALUE)));
        char[] buf = new char[16384];
        int totalChars = 0;
        int newlineCount = 0;
        try (Reader reader = new InputStreamReader(new FileInputStream(csvFile), charset)) {
            // Each read asks for no more than the remaining character budget, so the total never
            // exceeds MAX_PREVIEW_CHARS. The newline check runs only after a whole chunk is
            // appended, so the text can hold more than 400 lines.
            while (totalChars < MAX_PREVIEW_CHARS) {
                int toRead = Math.min(buf.length, MAX_PREVIEW_CHARS - totalChars);
                int r = reader.read(buf, 0, toRead);
                // read returns -1 at the end of the stream. A return of zero cannot happen here,
                // because toRead is at least one inside the loop.
                if (r <= 0) {
                    break;
                }
                for (int k = 0; k < r; k++) {
                    if (buf[k] == '\n') {
                        newlineCount++;
                    }
                }
                rawCsv.append(buf, 0, r);
                totalChars += r;
                if (newlineCount >= MAX_PREVIEW_NEWLINES) {
                    break;
                }
            }
        }
        return rawCsv.toString();
    }

    /** UI: Encoding-Status setzen, CSV zeilenweise parsen, Kombos aktualisieren (in {@code done()} aufrufen). */
    private void applyEncodingStatusAndReparsedPreview() {
        String content = rawCsvContent != null ? rawCsvContent : "";
        // The status is set before the parse because updateMappingCombos may replace it with the
        // delimiter warning when it finds one column or none. A replacement character takes
        // priority over the umlaut check. Any German umlaut or ß gives a success status with a
        // check icon, and text with neither leaves the status empty.
        if (content.indexOf(REPLACEMENT.charAt(0)) >= 0) {
            setEncodingStatus("Encoding pr\u00fcfen (Ersatzzeichen)", COLOR_WARN, false);
        } else if (content.contains("\u00e4") || content.contains("\u00f6") || content.contains("\u00fc")
                || content.contains("\u00c4") || content.contains("\u00d6") || content.contains("\u00dc")
                || content.contains("\u00df")) {
            setEncodingStatus("Zeichen korrekt erkannt", COLOR_SUCCESS, true);
        } else {
            setEncodingStatus("", COLOR_TEXT_TERTIARY, false);
        }
        parseCsv(content);
        updateMappingCombos();
    }

    /**
     * This clears all parsed state and rebuilds the combos, which then hold only the no-mapping
     * entry and are disabled.
     */
    private void showCsvReadFailure(String message) {
        setEncodingStatus("Fehler: " + message, COLOR_WARN, false);
        allCsvRows.clear();
        csvHeaders.clear();
        csvPreviewRows.clear();
        rawCsvContent = "";
        updateMappingCombos();
    }

    public boolean isConfirmed() {
        return confirmed;
    }

    /**
     * This returns, for each target field, the zero-based CSV column index, or -1 for no mapping.
     * For example, a combo on item 3 gives column 2, which is labelled C.
     */
    public int[] getMapping() {
        int[] mapping = new int[dbFields.size()];
        for (int i = 0; i < dbFields.size(); i++) {
            mapping[i] = mappingCombos[i].getSelectedIndex() - 1;
        }
        return mapping;
    }

    /**
     * This returns the combo's item. After the first load that is the detected encoding, unless
     * the user has changed it.
     */
    public String getSelectedEncoding() {
        return (String) encodingCombo.getSelectedItem();
    }

    public String getSelectedDelimiter() {
        return getDelimiterFromName((String) delimiterCombo.getSelectedItem());
    }

    /**
     * This rebuilds the three shared lists from scratch. Lines are split on \n with any trailing
     * \r removed, and blank lines are skipped but still count toward the 400-line cap. The first
     * parsed line becomes the header, and the next five non-empty lines become preview rows.
     */
    private void parseCsv(String rawCsv) {
        allCsvRows.clear();
        csvHeaders.clear();
        csvPreviewRows.clear();

        if (rawCsv == null || rawCsv.isEmpty()) {
            return;
        }

        int lineNum = 0;
        int pos = 0;
        final int len = rawCsv.length();
        while (pos < len && lineNum < MAX_PREVIEW_NEWLINES) {
            int nl = rawCsv.indexOf('\n', pos);
            int end = nl >= 0 ? nl : len;
            String line = rawCsv.substring(pos, end);
            pos = (nl >= 0) ? nl + 1 : len;
            lineNum++;
            if (line.endsWith("\r")) {
                line = line.substring(0, line.length() - 1);
            }
            if (line.trim().isEmpty()) {
                continue;
            }
            // A delimiter inside a double-quoted field does not split it. The limit of
            // MAX_CSV_COLUMNS + 1 caps a line at 601 fields, and the last field keeps the unsplit
            // rest. Trailing empty fields are kept, so column counts stay stable.
            String[] parts = splitCsvLine(line, delimiter, MAX_CSV_COLUMNS + 1);
            for (int i = 0; i < parts.length; i++) {
                // This removes one quote at the start and one at the end, then trims the field.
                // Quotes inside the field are kept.
                parts[i] = parts[i].replaceAll("^\"|\"$", "").trim();
            }
            allCsvRows.add(parts);
        }

        if (!allCsvRows.isEmpty()) {
            csvHeaders.addAll(java.util.List.of(allCsvRows.get(0)));
            int count = 0;
            // A row counts as empty only if all its fields are empty after trimming. Such rows
            // stay in allCsvRows but are left out of the preview.
            for (int i = 1; i < allCsvRows.size() && count < PREVIEW_VALUE_ROWS; i++) {
                boolean isEmpty = true;
                for (String val : allCsvRows.get(i)) {
                    if (!val.isEmpty()) {
                        isEmpty = false;
                        break;
                    }
                }
                if (!isEmpty) {
                    csvPreviewRows.add(allCsvRows.get(i));
                    count++;
                }
            }
        }
    }

    /**
     * This splits on delim outside double quotes and keeps the quotes in the fields, since each
     * quote character only flips the quoted state. Once limit - 1 fields have been cut, the rest
     * of the line goes into the final field. For example, with limit 3, a,b,c,d gives a, b and
     * c,d, and a,b, gives a, b and an empty last field.
     */
    public static String[] splitCsvLine(String line, String delim, int limit) {
        List<String> parts = new ArrayList<>();
        boolean inQuotes = false;
        int start = 0;
        for (int i = 0; i < line.length(); i++) {
            char ch = line.charAt(i);
            if (ch == '"') {
                inQuotes = !inQuotes;
            } else if (!inQuotes && parts.size() < limit - 1 && line.startsWith(delim, i)) {
                parts.add(line.substring(start, i));
                start = i + delim.length();
                // This jumps past the whole delimiter. The loop's increment then lands on the
                // first character after it, so delimiters longer than one character also work.
                i = start - 1;
            }
        }
        parts.add(line.substring(start));
        return parts.toArray(new String[0]);
    }

    /**
     * This refills every combo from the current headers and restarts the wizard at the first
     * field. The default selection is positional: field i gets column i when that column exists.
     * For example, three headers and five fields map fields 0 to 2 to columns A to C and leave
     * fields 3 and 4 unmapped.
     */
    private void updateMappingCombos() {
        boolean onlyOneColumn = csvHeaders.size() <= 1;
        for (int i = 0; i < dbFields.size(); i++) {
            JComboBox<String> combo = mappingCombos[i];
            // Listeners from an earlier call are removed before the items change. This way
            // removeAllItems and the default selection do not trigger redraws halfway through the
            // rebuild, and listeners do not pile up over reloads.
            for (ActionListener al : combo.getActionListeners()) {
                combo.removeActionListener(al);
            }
            combo.removeAllItems();
            combo.addItem("\u2014 kein Mapping \u2014");
            for (int c = 0; c < csvHeaders.size(); c++) {
                // Each item label pairs a spreadsheet-style column letter with the header text, so
                // column 0 with the header Name reads A - Name.
                combo.addItem(excelColumnLabel(c) + " - " + csvHeaders.get(c));
            }
            if (combo.getItemCount() > 1) {
                combo.setSelectedIndex(i < csvHeaders.size() ? i + 1 : 0);
            } else {
                combo.setSelectedIndex(0);
            }
            // With at most one column the combos are disabled, and the status below asks the user
            // to check the delimiter.
            combo.setEnabled(!onlyOneColumn);
            combo.addActionListener(e -> {
                updateResultPreview();
                refreshWizardUi();
            });
        }

        if (onlyOneColumn) {
            setEncodingStatus("Trennzeichen pr\u00fcfen", COLOR_WARN, false);
        }

        currentFieldIndex = 0;
        wizardCompleted = false;
        refreshWizardUi();
    }

    /**
     * Any delimiter other than the four known ones is shown as Komma.
     */
    private String getDelimiterName(String delim) {
        return switch (delim) {
            case "\t" -> "Tabulator";
            case "," -> "Komma";
            case ";" -> "Semikolon";
            case "|" -> "Pipe";
            default -> "Komma";
        };
    }

    /**
     * This maps a combo name back to its delimiter, and any unknown name gives a comma.
     */
    public String getDelimiterFromName(String name) {
        return switch (name) {
            case "Tabulator" -> "\t";
            case "Komma" -> ",";
            case "Semikolon" -> ";";
            case "Pipe" -> "|";
            default -> ",";
        };
    }

    /**
     * This builds spreadsheet letters in base 26 with no zero digit, subtracting one before each
     * digit. For example, 0 gives A, 25 gives Z, and 26 gives AA: n = 27 drops to 26, which yields
     * A and leaves 1, then 1 drops to 0, which yields A again.
     */
    private static String excelColumnLabel(int zeroBased) {
        if (zeroBased < 0) {
            return "?";
        }
        StringBuilder sb = new StringBuilder();
        for (int n = zeroBased + 1; n > 0; n /= 26) {
            n--;
            sb.insert(0, (char) ('A' + (n % 26)));
        }
        return sb.toString();
    }

    /**
     * This lets BoxLayout stretch the component to any width while capping its height at heightPx.
     * When heightPx is negative, the cap is the component's preferred height at the time of the
     * call, and the cap is always at least one pixel.
     */
    private static void allowFullWidth(JComponent component, int heightPx) {
        component.setAlignmentX(LEFT_ALIGNMENT);
        int height = heightPx >= 0 ? heightPx : component.getPreferredSize().height;
        component.setMaximumSize(new Dimension(Integer.MAX_VALUE, Math.max(height, 1)));
    }

    /**
     * Tracking the viewport width makes the panel exactly as wide as the visible area. Not
     * tracking the height lets it grow taller, so vertical scrolling takes over. The unit and
     * block increments are 16 and 200 pixels.
     */
    private static final class FullWidthBodyPanel extends JPanel implements Scrollable {
        FullWidthBodyPanel() {
            setOpaque(true);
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
            return 200;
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
     * This places the text to the left of the icon. If the icon resource does not load, the button
     * keeps just its text.
     */
    private static void applyNextIcon(JButton button) {
        if (button == null) {
            return;
        }

        ImageIcon icon = SvgLoader.loadSvgIcon("/rsc/Icon/svg/angle-double-right.svg", 14, 14);
        if (icon != null) {
            button.setIcon(icon);
            button.setHorizontalTextPosition(SwingConstants.LEFT);
            button.setIconTextGap(6);
        }
    }

    private static JLabel createArrowLeftLabel() {
        return createSvgArrowLabel("/rsc/Icon/svg/angle-left.svg", 12, COLOR_TEXT_TERTIARY, 0);
    }

    /**
     * This falls back to a text label when the icon cannot be loaded: <- for no rotation and v
     * otherwise.
     */
    private static JLabel createSvgArrowLabel(String resource, int size, Color color, double rotationRad) {
        ImageIcon icon = SvgLoader.loadSvgIconTinted(resource, size, color);
        if (icon != null && rotationRad != 0) {
            icon = rotateIcon(icon, rotationRad);
        }
        if (icon != null) {
            return new JLabel(icon);
        }
        return new JLabel(rotationRad == 0 ? "<-" : "v");
    }

    /**
     * This draws the icon into a canvas sized to the rotated bounding box. It moves the origin to
     * the canvas center, rotates, then moves back by half the source size, so the image's center
     * lands on the canvas center. For example, a 12 by 12 icon keeps a 12 by 12 canvas at a
     * quarter turn but needs 16 by 16 at an eighth turn, since 12 · 0.707 · 2 ≈ 16.97 is
     * truncated.
     */
    private static ImageIcon rotateIcon(ImageIcon icon, double radians) {
        Image img = icon.getImage();
        int w = icon.getIconWidth();
        int h = icon.getIconHeight();
        int outW = (int) (Math.abs(w * Math.cos(radians)) + Math.abs(h * Math.sin(radians)));
        int outH = (int) (Math.abs(w * Math.sin(radians)) + Math.abs(h * Math.cos(radians)));
        BufferedImage buf = new BufferedImage(Math.max(outW, 1), Math.max(outH, 1), BufferedImage.TYPE_INT_ARGB);
        Graphics2D g2 = buf.createGraphics();
        try {
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2.translate(buf.getWidth() / 2.0, buf.getHeight() / 2.0);
            g2.rotate(radians);
            g2.translate(-w / 2.0, -h / 2.0);
            g2.drawImage(img, 0, 0, null);
        } finally {
            g2.dispose();
        }
        return new ImageIcon(buf);
    }
}
