/*
 * Loads every charge of one production through LosService, merges their status histories into one
 * list sorted newest first, and draws it as a vertical timeline of status pills, dates, detail
 * rows and users. The holder keeps that merged list together with the row positions of each
 * charge's newest entry. Rendering, the revert-button check and the target-status lookup all
 * address rows by their index into that list. A status change asks for a target in a combo box,
 * hands the chosen template to the service, then reloads and rebuilds the whole timeline. The
 * constructor builds the shell first, because the reload writes into the timeline panel and the
 * entry-count label that the shell creates.
 */
package gui.dialog;

import core.AppBranding;
import core.Config;
import core.UserManager;

import dto.LosDTO;
import dto.LosStatusHistorieDTO;

import gui.component.ChargeTraceabilityStatusStyle;
import gui.component.StatusPill;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.border.EmptyBorder;

import service.LosService;

import util.LogManager;
import util.SvgLoader;
import util.UIUtils;

/**
 * Shows the status history of all charges of a production and lets the user change the current
 * status of a charge.
 */
public class StatusHistorieDialog extends JDialog {
    /**
     * Shared logger for load failures and failed status changes.
     */
    private static final LogManager logger = LogManager.getInstance();

    /**
     * Used as the dialog's minimum width and, minus 2 for the shell's 1-pixel line border on both
     * sides, as the scroll pane's preferred width.
     */
    private static final int DIALOG_WIDTH = 660;
    /**
     * Preferred height of the timeline scroll area; a longer timeline scrolls vertically inside
     * it.
     */
    private static final int TIMELINE_MAX_HEIGHT = 380;
    private static final Color COLOR_BORDER = new Color(0xE0, 0xE0, 0xE4);
    private static final Color COLOR_BORDER_SECONDARY = new Color(0xD0, 0xD0, 0xD4);
    private static final Color COLOR_TEXT_TERTIARY = new Color(0x99, 0x99, 0x9E);

    private final int prodId;
    /**
     * When true, isRevertierbarEintrag returns false before any other check, so no row gets a
     * revert button.
     */
    private final boolean aenderungenGesperrt;
    private final LosService chargeService = new LosService();
    /**
     * Replaced as a whole on every reload; the row indices captured by rendered buttons point into
     * its list.
     */
    private HistorieHolder historienHolder = new HistorieHolder();
    /**
     * Null until buildTimelineScroll runs; reloadHistorie and rebuildTimeline depend on it being
     * set.
     */
    private JPanel timelinePanel;
    private JLabel entryCountLabel;

    /**
     * Pairs a history entry with the id of the charge it was loaded for, since the merged list
     * mixes entries of several charges.
     */
    private static class HistorieZeile {
        String chargeId;
        LosStatusHistorieDTO eintrag;
    }

    private static class HistorieHolder {
        List<HistorieZeile> list = new ArrayList<>();
        /**
         * Positions in list of the first row for each charge; after the newest-first sort, that
         * row is the charge's current status.
         */
        Set<Integer> currentRowIndices = new HashSet<>();
    }

    /**
     * One choice in the status combo: the label shown to the user and the entry template passed to
     * the service as the target.
     */
    private static class ZielStatusOption {
        final String statusLabel;
        final LosStatusHistorieDTO vorlage;

        ZielStatusOption(String statusLabel, LosStatusHistorieDTO vorlage) {
            this.statusLabel = statusLabel;
            this.vorlage = vorlage;
        }
    }

    /**
     * Opens the modal history dialog for one production document.
     *
     * @param parent parent window for modal placement
     * @param prodId Produktionsnummer whose charges should be loaded
     * @param aenderungenGesperrt true if status changes are disabled
     */
    public static void show(Window parent, int prodId, boolean aenderungenGesperrt) {
        // Because the dialog is modal, setVisible blocks here until the dialog is closed.
        StatusHistorieDialog dialog = new StatusHistorieDialog(parent, prodId, aenderungenGesperrt);
        dialog.setVisible(true);
    }

    private StatusHistorieDialog(Window parent, int prodId, boolean aenderungenGesperrt) {
        // APPLICATION_MODAL blocks input to the application's other windows while the dialog is
        // open.
        super(parent, "Status-Historie — " + AppBranding.productionDocumentTitle(prodId),
                Dialog.ModalityType.APPLICATION_MODAL);
        this.prodId = prodId;
        this.aenderungenGesperrt = aenderungenGesperrt;

        if (UIUtils.getAppIconImage() != null) {
            setIconImage(UIUtils.getAppIconImage());
        }

        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        setLayout(new BorderLayout());
        getContentPane().setBackground(Config.getAppContentBgColor());

        add(buildShell(), BorderLayout.CENTER);

        // A load failure is reported, but the dialog still opens. The timeline is then left empty
        // and the footer keeps its initial "0 Einträge" text, since rebuildTimeline is never
        // reached.
        try {
            reloadHistorie();
        } catch (Exception ex) {
            logger.logWarning("Status-Historie konnte nicht geladen werden: " + ex.getMessage());
            JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
                    "Status-Historie konnte nicht geladen werden:\n" + ex.getMessage(), "Fehler",
                    JOptionPane.ERROR_MESSAGE);
        }

        // pack sizes the dialog from its preferred sizes. The width is then raised to DIALOG_WIDTH
        // if needed and the result is fitted to the usable screen before centering on the parent.
        pack();
        setMinimumSize(new Dimension(DIALOG_WIDTH, 320));
        if (getWidth() < DIALOG_WIDTH) {
            setSize(DIALOG_WIDTH, getHeight());
        }
        UIUtils.fitDialogToUsableScreen(this, 16);
        setLocationRelativeTo(parent);
    }

    private JPanel buildShell() {
        final JPanel shell = new JPanel(new BorderLayout());
        shell.setBackground(Config.getAppContentBgColor());
        // One-pixel border around the whole content; the scroll pane's width of DIALOG_WIDTH - 2
        // allows for it.
        shell.setBorder(BorderFactory.createLineBorder(COLOR_BORDER, 1));
        shell.add(buildContentHeader(), BorderLayout.NORTH);
        shell.add(buildTimelineScroll(), BorderLayout.CENTER);
        shell.add(buildFooter(), BorderLayout.SOUTH);

        return shell;
    }

    private JPanel buildContentHeader() {
        final JPanel header = new JPanel(new BorderLayout());
        header.setOpaque(true);
        header.setBackground(Config.getAppContentBgColor());
        header.setBorder(new EmptyBorder(14, 18, 10, 18));

        final JLabel title = new JLabel("Status-Historie");
        title.setFont(Config.getAppFontH5());
        title.setForeground(Config.getAppTextColor());
        header.add(title, BorderLayout.WEST);
        // The header's right side shows a status pill for the production number, independent of
        // the loaded history.
        header.add(StatusPill.forProduktionsNr(prodId), BorderLayout.EAST);

        return header;
    }

    private JScrollPane buildTimelineScroll() {
        timelinePanel = new JPanel();
        // A vertical BoxLayout stacks the timeline rows; rebuildTimeline caps each row's maximum
        // height so the rows are not stretched.
        timelinePanel.setLayout(new BoxLayout(timelinePanel, BoxLayout.Y_AXIS));
        timelinePanel.setOpaque(true);
        timelinePanel.setBackground(Config.getAppContentBgColor());
        timelinePanel.setBorder(new EmptyBorder(0, 18, 14, 18));

        final JScrollPane scroll = new JScrollPane(timelinePanel);
        scroll.setBorder(null);
        scroll.getViewport().setBackground(Config.getAppContentBgColor());
        // Without a horizontal scrollbar, content wider than the viewport cannot be scrolled into
        // view.
        scroll.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        // Scroll by 16 pixels per wheel notch or arrow click instead of the default single pixel.
        scroll.getVerticalScrollBar().setUnitIncrement(16);
        scroll.setPreferredSize(new Dimension(DIALOG_WIDTH - 2, TIMELINE_MAX_HEIGHT));

        return scroll;
    }

    private JPanel buildFooter() {
        final JPanel footer = new JPanel(new BorderLayout());
        UIUtils.applyStandardAdminDialogFooterStyle(footer);

        // Placeholder text; rebuildTimeline overwrites it after every load.
        entryCountLabel = new JLabel("0 Einträge");
        entryCountLabel.setFont(Config.getAppTextFont());
        entryCountLabel.setForeground(COLOR_TEXT_TERTIARY);
        entryCountLabel.setBorder(new EmptyBorder(0, 6, 0, 0));
        footer.add(entryCountLabel, BorderLayout.WEST);

        final JPanel right = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));
        right.setOpaque(false);
        final JButton closeButton = UIUtils.createCloseButton("Schliessen", 130);
        closeButton.addActionListener(e -> dispose());
        right.add(closeButton);
        footer.add(right, BorderLayout.EAST);

        return footer;
    }

    /**
     * Makes one service call for the charges plus one per charge for its history; any exception
     * propagates to the constructor or to revertiereEintrag. Charges with a null or blank id are
     * skipped, because the id drives the history lookup and the per-charge grouping.
     */
    private void reloadHistorie() throws Exception {
        List<LosDTO> chargen = chargeService.findByProduktion(prodId);

        List<HistorieZeile> historien = new ArrayList<>();
        for (LosDTO charge : chargen) {
            if (charge == null || charge.getLosId() == null || charge.getLosId().trim().isEmpty()) {
                continue;
            }

            List<LosStatusHistorieDTO> eintraege =
                    chargeService.findStatusHistorieByCharge(charge.getLosId());
            // The rows shown for a charge come from the list this service helper returns, given
            // the raw entries and the charge, not from the raw entries directly.
            List<LosStatusHistorieDTO> eintraegeMitInitialAktiv =
                    LosService.ensureInitialisierungsAnzeigeEintrag(eintraege, charge);

            for (LosStatusHistorieDTO eintrag : eintraegeMitInitialAktiv) {
                HistorieZeile zeile = new HistorieZeile();
                zeile.chargeId = charge.getLosId();
                zeile.eintrag = eintrag;
                historien.add(zeile);
            }
        }

        // Sorts by date, newest first, with null dates at the end. List.sort is stable, so rows
        // with equal dates keep their load order. Example: dates 10:00, null, 09:00 become 10:00,
        // 09:00, null.
        historien.sort(Comparator
                .comparing((HistorieZeile z) -> z.eintrag.getDatum(), Comparator.nullsLast(Comparator.reverseOrder())));

        // The list and the index set are replaced together before rebuilding, because rendering
        // and the revert check read both and must agree on row positions.
        historienHolder.list = historien;
        historienHolder.currentRowIndices = buildCurrentStatusRowIndices(historien);
        rebuildTimeline();
    }

    private void rebuildTimeline() {
        // Discards all old rows, including revert buttons whose captured row indices referred to
        // the previous list.
        timelinePanel.removeAll();
        List<HistorieZeile> historien = historienHolder.list;

        if (historien.isEmpty()) {
            JLabel empty = new JLabel("Keine Status-Einträge vorhanden.");
            empty.setFont(Config.getAppTextFont().deriveFont(Font.ITALIC));
            empty.setForeground(COLOR_TEXT_TERTIARY);
            empty.setAlignmentX(Component.LEFT_ALIGNMENT);
            timelinePanel.add(empty);
        } else {
            for (int i = 0; i < historien.size(); i++) {
                if (i > 0) {
                    timelinePanel.add(Box.createVerticalStrut(0));
                }
                // The last row gets no connector line, so the rail does not run past the final
                // entry. With 3 rows, rows 0 and 1 draw a line and row 2 does not.
                JPanel item = buildTimelineItem(historien.get(i), i, i < historien.size() - 1);
                item.setAlignmentX(Component.LEFT_ALIGNMENT);
                // The maximum height equals the preferred height, so BoxLayout cannot stretch a
                // row when the panel is taller than its content. The unlimited width lets the row
                // span the full panel width.
                item.setMaximumSize(new Dimension(Integer.MAX_VALUE, item.getPreferredSize().height));
                timelinePanel.add(item);
            }
        }

        int count = historien.size();
        // Singular for exactly one entry; zero and any count above one use the plural form.
        entryCountLabel.setText(count == 1 ? "1 Eintrag" : (count + " Einträge"));
        // Required after adding and removing children of a container that is already displayed;
        // otherwise the old layout stays on screen.
        timelinePanel.revalidate();
        timelinePanel.repaint();
    }

    private JPanel buildTimelineItem(HistorieZeile zeile, int rowIndex, boolean showRailLine) {
        final LosStatusHistorieDTO eintrag = zeile.eintrag;
        // A null status becomes empty text, so normalization and the style lookup always receive a
        // string.
        final String statusText = normalizeStatusDisplay(eintrag.getStatus() != null ? eintrag.getStatus() : "");
        final ChargeTraceabilityStatusStyle.Appearance appearance = ChargeTraceabilityStatusStyle.resolve(statusText);

        JPanel item = new JPanel(new BorderLayout(12, 0));
        item.setOpaque(false);
        item.add(createTimelineRail(appearance, showRailLine), BorderLayout.WEST);
        item.add(buildTimelineContent(zeile, rowIndex, statusText, appearance), BorderLayout.CENTER);

        return item;
    }

    private JPanel createTimelineRail(ChargeTraceabilityStatusStyle.Appearance appearance, boolean showLine) {
        JPanel rail = new JPanel();
        rail.setLayout(new BoxLayout(rail, BoxLayout.Y_AXIS));
        rail.setOpaque(false);
        // Fixed 24-pixel rail width. The dot sits in a 22-pixel-high area, and the connector line
        // below it takes the rest of the row height.
        rail.setPreferredSize(new Dimension(24, 40));

        JPanel dotWrap = new JPanel(new FlowLayout(FlowLayout.CENTER, 0, 0));
        dotWrap.setOpaque(false);
        dotWrap.setPreferredSize(new Dimension(24, 22));
        dotWrap.add(createTimelineDot(appearance));
        rail.add(dotWrap);

        if (showLine) {
            // Vertical connector line down to the next timeline entry.
            JPanel line = new JPanel() {
                @Override
                protected void paintComponent(Graphics g) {
                    super.paintComponent(g);
                    Graphics2D g2 = (Graphics2D) g.create();
                    g2.setColor(COLOR_BORDER_SECONDARY);
                    int x = getWidth() / 2;
                    g2.drawLine(x, 0, x, getHeight());
                    g2.dispose();
                }
            };
            line.setOpaque(false);
            line.setAlignmentX(Component.CENTER_ALIGNMENT);
            // Limits the width but leaves the height unbounded, so BoxLayout gives the line all
            // remaining height of the rail.
            line.setMaximumSize(new Dimension(24, Integer.MAX_VALUE));
            rail.add(line);
        }

        return rail;
    }

    /**
     * Paints a 14-pixel disc in the background color with a 12-pixel status-colored disc inset by
     * 1 pixel, which leaves a thin background-colored ring.
     */
    private JComponent createTimelineDot(ChargeTraceabilityStatusStyle.Appearance appearance) {
        final Color dotColor = appearance.dotColor();

        return new JComponent() {
            @Override
            protected void paintComponent(Graphics g) {
                Graphics2D g2 = (Graphics2D) g.create();
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                g2.setColor(Config.getAppContentBgColor());
                g2.fillOval(0, 0, 14, 14);
                g2.setColor(dotColor);
                g2.fillOval(1, 1, 12, 12);
                g2.dispose();
            }

            // A bare JComponent has no layout to compute a size, so without this override
            // FlowLayout would give the dot zero size.
            @Override
            public Dimension getPreferredSize() {
                return new Dimension(14, 14);
            }
        };
    }

    private JPanel buildTimelineContent(HistorieZeile zeile, int rowIndex, String statusText,
            ChargeTraceabilityStatusStyle.Appearance appearance) {
        final LosStatusHistorieDTO eintrag = zeile.eintrag;
        JPanel content = new JPanel();
        content.setLayout(new BoxLayout(content, BoxLayout.Y_AXIS));
        content.setOpaque(false);
        // The 16-pixel bottom padding spaces the entries apart; the rail line spans the padding
        // because it fills the row height.
        content.setBorder(new EmptyBorder(0, 0, 16, 0));

        content.add(buildTimelineTopRow(eintrag, zeile, rowIndex, statusText, appearance));
        content.add(Box.createVerticalStrut(4));
        content.add(buildTimelineDetailGrid(eintrag));
        content.add(buildTimelineUserRow(eintrag.getUserId()));
        return content;
    }

    private JPanel buildTimelineTopRow(LosStatusHistorieDTO eintrag, HistorieZeile zeile, int rowIndex,
            String statusText, ChargeTraceabilityStatusStyle.Appearance appearance) {
        JPanel topRow = new JPanel(new BorderLayout(8, 0));
        topRow.setOpaque(false);
        topRow.setAlignmentX(Component.LEFT_ALIGNMENT);
        // Caps the top row's height so the vertical BoxLayout in the content panel does not
        // stretch it.
        topRow.setMaximumSize(new Dimension(Integer.MAX_VALUE, 36));

        JPanel left = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 0));
        left.setOpaque(false);
        left.add(createStatusBadge(statusText, appearance));
        left.add(createDateLabel(eintrag.getDatum()));
        topRow.add(left, BorderLayout.WEST);

        // The revert button is shown only for the current entry of each charge and only if
        // changes are not locked.
        if (isRevertierbarEintrag(rowIndex, eintrag)) {
            // The captured row index stays valid, because every successful change reloads the data
            // and rebuilds all rows with fresh indices.
            topRow.add(createRevertButton(zeile, rowIndex), BorderLayout.EAST);
        }
        return topRow;
    }

    private JComponent createStatusBadge(String statusText, ChargeTraceabilityStatusStyle.Appearance appearance) {
        Color bg = appearance.badgeBg();
        Color fg = appearance.badgeFg();
        // The icon is loaded only when the style supplies a path; a null icon falls back to a
        // text-only pill.
        ImageIcon icon =
                appearance.iconPath() != null ? SvgLoader.loadSvgIconTinted(appearance.iconPath(), 11, fg) : null;

        StatusPill pill = icon != null ? StatusPill.createWithIcon(statusText, icon, bg, fg)
                : StatusPill.create(statusText, bg, fg);
        pill.setFont(Config.getAppTextFont().deriveFont(Font.BOLD));

        String description = ChargeTraceabilityStatusStyle.statusDescription(statusText);
        // A tooltip is set only for a non-blank description, so a pill without a description shows
        // none.
        if (description != null && !description.isBlank()) {
            pill.setToolTipText(description);
        }
        return pill;
    }

    private JLabel createDateLabel(Date datum) {
        // A new formatter on each call gives day.month.year, 24-hour time; a null date shows
        // "Nicht verfügbar" instead.
        String text = datum != null ? new SimpleDateFormat("dd.MM.yyyy, HH:mm").format(datum) : "Nicht verfügbar";
        JLabel label = new JLabel(text);
        label.setFont(Config.getAppTextFont());
        label.setForeground(COLOR_TEXT_TERTIARY);
        return label;
    }

    private JButton createRevertButton(HistorieZeile zeile, int rowIndex) {
        ImageIcon revertIcon = SvgLoader.loadSvgIconTinted("/rsc/Icon/svg/cross.svg", 13, COLOR_TEXT_TERTIARY);
        JButton btn = new JButton(revertIcon);
        btn.setToolTipText("Status ändern");
        btn.setPreferredSize(new Dimension(24, 24));
        btn.setMinimumSize(new Dimension(24, 24));
        btn.setMaximumSize(new Dimension(24, 24));
        btn.setFocusPainted(false);
        btn.setContentAreaFilled(false);
        btn.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(COLOR_BORDER_SECONDARY, 1),
                BorderFactory.createEmptyBorder(2, 2, 2, 2)));
        btn.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));

        // Clicking opens the target-status choice for this row.
        btn.addActionListener(e -> revertiereEintrag(zeile, rowIndex));

        // Hover turns on a filled, reddish background and border; leaving restores the unfilled
        // initial look set above.
        btn.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseEntered(MouseEvent e) {
                btn.setForeground(new Color(0xB0, 0x02, 0x18));
                btn.setBorder(BorderFactory.createCompoundBorder(
                        BorderFactory.createLineBorder(new Color(0xA3, 0x2D, 0x2D, 0x4C), 1),
                        BorderFactory.createEmptyBorder(2, 2, 2, 2)));
                btn.setBackground(new Color(0xFF, 0xE5, 0xE8));
                btn.setContentAreaFilled(true);
                btn.setOpaque(true);
            }

            @Override
            public void mouseExited(MouseEvent e) {
                btn.setForeground(COLOR_TEXT_TERTIARY);
                btn.setBorder(BorderFactory.createCompoundBorder(
                        BorderFactory.createLineBorder(COLOR_BORDER_SECONDARY, 1),
                        BorderFactory.createEmptyBorder(2, 2, 2, 2)));
                btn.setBackground(Config.getAppContentBgColor());
                btn.setContentAreaFilled(false);
                btn.setOpaque(false);
            }
        });

        return btn;
    }

    private JPanel buildTimelineDetailGrid(LosStatusHistorieDTO eintrag) {
        JPanel grid = new JPanel(new GridBagLayout());
        grid.setOpaque(false);
        grid.setAlignmentX(Component.LEFT_ALIGNMENT);

        // Both constraint objects are reused for every row. addDetailRow sets gridy before each
        // add, and GridBagLayout copies the constraints when a component is added.
        GridBagConstraints keyGbc = new GridBagConstraints();
        keyGbc.anchor = GridBagConstraints.NORTHWEST;
        keyGbc.insets = new Insets(2, 0, 2, 10);
        keyGbc.gridx = 0;
        keyGbc.weightx = 0;

        GridBagConstraints valGbc = new GridBagConstraints();
        valGbc.anchor = GridBagConstraints.NORTHWEST;
        valGbc.insets = new Insets(2, 0, 2, 0);
        valGbc.gridx = 1;
        valGbc.weightx = 1.0;
        valGbc.fill = GridBagConstraints.HORIZONTAL;

        // Grund is never muted, even when empty. An empty Ursache shows a short dash, and an empty
        // Begründung shows the long placeholder; both empty cases are muted.
        addDetailRow(grid, keyGbc, valGbc, 0, "Grund", formatDetailValue(eintrag.getGrund(), false), false);
        addDetailRow(grid, keyGbc, valGbc, 1, "Ursache", formatDetailValue(eintrag.getUrsache(), true),
                isEmpty(eintrag.getUrsache()));
        addDetailRow(grid, keyGbc, valGbc, 2, "Begründung", formatDetailValue(eintrag.getBegruendung(), false),
                isEmpty(eintrag.getBegruendung()));

        return grid;
    }

    private void addDetailRow(JPanel grid, GridBagConstraints keyGbc, GridBagConstraints valGbc, int row, String key,
            String value, boolean muted) {
        keyGbc.gridy = row;
        valGbc.gridy = row;

        // Keys are shown upper-case in the tertiary color to set them apart from the values.
        JLabel keyLabel = new JLabel(key.toUpperCase());
        keyLabel.setFont(Config.getAppTextFont());
        keyLabel.setForeground(COLOR_TEXT_TERTIARY);
        grid.add(keyLabel, keyGbc);

        JLabel valLabel = new JLabel(value);
        valLabel.setFont(muted ? Config.getAppTextFont().deriveFont(Font.ITALIC) : Config.getAppTextFont());
        valLabel.setForeground(muted ? COLOR_TEXT_TERTIARY : Config.getAppTextColor());
        grid.add(valLabel, valGbc);
    }

    private JPanel buildTimelineUserRow(String userId) {
        JPanel row = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 0));
        row.setOpaque(false);
        row.setAlignmentX(Component.LEFT_ALIGNMENT);
        row.setBorder(new EmptyBorder(6, 0, 0, 0));

        // A null or blank user id is passed as null; otherwise it is passed trimmed, and
        // formatUserDisplay decides the shown text.
        String user = UserManager.getInstance()
                .formatUserDisplay(userId != null && !userId.isBlank() ? userId.trim() : null);
        ImageIcon userIcon = SvgLoader.loadSvgIconTinted("/rsc/Icon/svg/user.svg", 12, COLOR_TEXT_TERTIARY);
        // If the user icon cannot be loaded, the row shows only the name.
        if (userIcon != null) {
            row.add(new JLabel(userIcon));
        }

        JLabel userLabel = new JLabel(user);
        userLabel.setFont(Config.getAppTextFont());
        userLabel.setForeground(COLOR_TEXT_TERTIARY);
        row.add(userLabel);
        return row;
    }

    /**
     * A null target means the user cancelled or no option existed. A non-null service result means
     * the status changed: a success message is shown, then the data is reloaded. A null result
     * does nothing. IllegalArgumentException messages appear as warnings. Any other failure,
     * including a reload error after the success message, is logged and shown as an error.
     */
    private void revertiereEintrag(HistorieZeile zeile, int rowIndex) {
        LosStatusHistorieDTO zielEintrag = frageZielStatusAuswahl(rowIndex);
        if (zielEintrag == null) {
            return;
        }

        // The acting user falls back to a system identity when no user is signed in.
        String userId = UserManager.getInstance().getCurrentUserOrSystem();

        try {
            String zielStatus = chargeService.revertiereRuecknahmeOderSperre(zeile.eintrag, zielEintrag, userId);
            if (zielStatus != null) {
                JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
                        "Status wurde auf \u201e" + zielStatus
                                + "\u201c geändert.",
                        "Erfolg", JOptionPane.INFORMATION_MESSAGE);
                reloadHistorie();
            }
        } catch (IllegalArgumentException ex) {
            JOptionPane.showMessageDialog(UIUtils.dialogParent(this), ex.getMessage(), "Ungültige Auswahl",
                    JOptionPane.WARNING_MESSAGE);
        } catch (Exception ex) {
            logger.logError("Fehler beim Ändern des Status", ex);
            JOptionPane.showMessageDialog(UIUtils.dialogParent(this), "Fehler: " + ex.getMessage(), "Fehler",
                    JOptionPane.ERROR_MESSAGE);
        }
    }

    private LosStatusHistorieDTO frageZielStatusAuswahl(int rowIndex) {
        List<ZielStatusOption> optionen = findeStatusAenderungsOptionen(rowIndex);
        if (optionen.isEmpty()) {
            JOptionPane.showMessageDialog(UIUtils.dialogParent(this), "Es ist kein anderer Status verfügbar.",
                    "Kein Status verfügbar", JOptionPane.INFORMATION_MESSAGE);
            return null;
        }

        // Combo items are added in the same order as optionen, so the selected index maps directly
        // to its option.
        JComboBox<String> combo = new JComboBox<>();
        combo.setFont(Config.getAppTextFont());
        for (ZielStatusOption option : optionen) {
            combo.addItem(option.statusLabel);
        }

        JPanel content = new JPanel();
        content.setLayout(new BoxLayout(content, BoxLayout.Y_AXIS));
        content.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
        content.setBackground(Config.getAppContentBgColor());

        JLabel intro = new JLabel("Neuer Status wählen:");
        intro.setFont(Config.getAppTextFont());
        intro.setAlignmentX(Component.LEFT_ALIGNMENT);
        content.add(intro);
        content.add(Box.createVerticalStrut(10));
        combo.setAlignmentX(Component.LEFT_ALIGNMENT);
        // Caps the combo's width at 420 so the BoxLayout does not stretch it across the panel.
        combo.setMaximumSize(new Dimension(420, combo.getPreferredSize().height));
        content.add(combo);

        int result = JOptionPane.showConfirmDialog(UIUtils.dialogParent(this), content, "Status ändern",
                JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);
        if (result != JOptionPane.OK_OPTION) {
            return null;
        }

        // The first added item is selected automatically, so the index is valid whenever OK was
        // pressed.
        return optionen.get(combo.getSelectedIndex()).vorlage;
    }

    /**
     * Candidates follow the order of LosService.STATUS_FUER_MANUELLE_AENDERUNG. Blank keys and the
     * current status are skipped by case-insensitive key comparison. Example: a current
     * Initialstatus has key "Aktiv", so "Aktiv" is not offered.
     */
    private List<ZielStatusOption> findeStatusAenderungsOptionen(int rowIndex) {
        // An index outside the current list yields no options, and therefore no button and no
        // dialog.
        if (rowIndex < 0 || rowIndex >= historienHolder.list.size()) {
            return List.of();
        }

        HistorieZeile aktuell = historienHolder.list.get(rowIndex);
        String aktuellKey = statusSchluessel(aktuell.eintrag.getStatus());
        Map<String, LosStatusHistorieDTO> vorlagen = findeHistorieVorlagenProStatus(rowIndex);

        List<ZielStatusOption> optionen = new ArrayList<>();
        for (String status : LosService.STATUS_FUER_MANUELLE_AENDERUNG) {
            String key = statusSchluessel(status);
            if (key.isEmpty() || key.equalsIgnoreCase(aktuellKey)) {
                continue;
            }

            // An existing history entry of the same charge and position with this status is
            // preferred as the template; otherwise a fresh one is built.
            LosStatusHistorieDTO vorlage = vorlagen.get(key);
            if (vorlage == null) {
                vorlage = neueStatusVorlage(aktuell, status);
            }

            // Only the label is normalized for display; the template keeps the status value
            // exactly as stored or configured.
            optionen.add(new ZielStatusOption(normalizeStatusDisplay(status), vorlage));
        }

        return optionen;
    }

    /**
     * Considers only rows of the same charge and the same Produktionsposition, where two null
     * positions count as equal. Rows are grouped by status key, keeping the latest-dated entry per
     * key. A row replaces the stored one when no date is stored yet or its date is later. Example:
     * two rows with key X dated 10:00 and 08:00 leave the 10:00 entry. A stored null date counts
     * as no date, so the next row with that key replaces it.
     */
    private Map<String, LosStatusHistorieDTO> findeHistorieVorlagenProStatus(int rowIndex) {
        HistorieZeile aktuell = historienHolder.list.get(rowIndex);
        String aktCharge = aktuell.chargeId;
        Long aktPos = aktuell.eintrag.getProduktionspositionId();

        Map<String, LosStatusHistorieDTO> best = new LinkedHashMap<>();
        Map<String, Timestamp> bestDatum = new HashMap<>();

        for (HistorieZeile zeile : historienHolder.list) {
            if (!Objects.equals(zeile.chargeId, aktCharge)) {
                continue;
            }
            if (!Objects.equals(zeile.eintrag.getProduktionspositionId(), aktPos)) {
                continue;
            }

            String key = statusSchluessel(zeile.eintrag.getStatus());
            if (key.isEmpty()) {
                continue;
            }

            Timestamp datum = zeile.eintrag.getDatum();
            Timestamp bisher = bestDatum.get(key);
            if (bisher == null || (datum != null && bisher != null && datum.after(bisher))) {
                best.put(key, zeile.eintrag);
                bestDatum.put(key, datum);
            }
        }

        return best;
    }

    /**
     * Sets only the charge id, position id and status; all other fields stay as the no-argument
     * constructor leaves them.
     */
    private static LosStatusHistorieDTO neueStatusVorlage(HistorieZeile aktuell, String status) {
        LosStatusHistorieDTO vorlage = new LosStatusHistorieDTO();
        vorlage.setLosId(aktuell.chargeId);
        vorlage.setProduktionspositionId(aktuell.eintrag.getProduktionspositionId());
        vorlage.setStatus(status);
        return vorlage;
    }

    /**
     * Builds the comparison key: the status is trimmed, Initialstatus in any case maps to "Aktiv",
     * and null or blank becomes "", which callers skip. Example: " Initialstatus " becomes
     * "Aktiv".
     */
    private static String statusSchluessel(String status) {
        if (status == null || status.isBlank()) {
            return "";
        }

        String normalized = status.trim();
        if ("Initialstatus".equalsIgnoreCase(normalized)) {
            return "Aktiv";
        }

        return normalized;
    }

    /**
     * A history row can be changed only when it is the current status of its charge, changes are
     * allowed for the production document, the entry itself is revertible and another target
     * status is available.
     */
    private boolean isRevertierbarEintrag(int rowIndex, LosStatusHistorieDTO eintrag) {
        // The cheap checks run first. The option lookup runs last and only for current rows, but
        // it still runs once per such row on every rebuild.
        return !aenderungenGesperrt && historienHolder.currentRowIndices.contains(rowIndex)
                && isRevertierbar(eintrag) && !findeStatusAenderungsOptionen(rowIndex).isEmpty();
    }

    /**
     * An entry is revertible only if it has a historieId and a non-null status that, trimmed and
     * ignoring case, is neither Aktiv nor Initialstatus.
     */
    private static boolean isRevertierbar(LosStatusHistorieDTO e) {
        if (e == null || e.getHistorieId() == null) {
            return false;
        }
        String s = e.getStatus();
        if (s == null) {
            return false;
        }
        s = s.trim();
        return !"Aktiv".equalsIgnoreCase(s) && !"Initialstatus".equalsIgnoreCase(s);
    }

    /**
     * Relies on the newest-first sort, so the first occurrence of a charge id is its newest row.
     * Example: charges in rows [A, B, A, C] give {0, 1, 3}.
     */
    private static Set<Integer> buildCurrentStatusRowIndices(List<HistorieZeile> historien) {
        Set<Integer> currentRows = new HashSet<>();
        Map<String, Integer> chargeToFirstRow = new HashMap<>();
        for (int i = 0; i < historien.size(); i++) {
            final String cid = historien.get(i).chargeId;
            if (cid != null && !chargeToFirstRow.containsKey(cid)) {
                chargeToFirstRow.put(cid, i);
                currentRows.add(i);
            }
        }
        return currentRows;
    }

    /**
     * Blank values get a placeholder; shortEmpty selects the short dash over the long text.
     */
    private static String formatDetailValue(String value, boolean shortEmpty) {
        if (isEmpty(value)) {
            return shortEmpty ? "—" : "— keine Angabe —";
        }
        return value.trim();
    }

    private static boolean isEmpty(String value) {
        return value == null || value.isBlank();
    }

    /**
     * Replaces the ASCII spelling "ue" with "ü" in four case variants, for example "Rueckgabe"
     * becomes "Rückgabe". Null and empty strings are returned unchanged. The result is for display
     * only and is never used as a comparison key.
     */
    private static String normalizeStatusDisplay(String value) {
        if (value == null || value.isEmpty()) {
            return value;
        }
        return value.replace("Zurueck", "Zurück").replace("zurueck", "zurück").replace("Rueck", "Rück")
                .replace("rueck", "rück");
    }
}
