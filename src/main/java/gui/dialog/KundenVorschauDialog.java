/*
 * Loads one customer by id and shows its name, address and contact data in a modal, read-only
 * dialog. The layout has a header with avatar, name, id and type and status pills, then two
 * sections of key/value rows, then a footer with edit and close buttons. The static show methods
 * check the id, fetch the customer through KundeService and build the dialog; a missing customer
 * or a SQLException becomes a message box instead. The constructor first builds the row arrays and
 * measures them with the app text font to fix the key column width, the dialog width and the value
 * column width in final fields, which the section and value-label builders read afterwards. Sizing
 * ends with pack, a screen fit and fitContentSize, which grows the dialog to avoid a scrollbar
 * where the screen allows it.
 */
package gui.dialog;

import core.Config;

import gui.DesignTokens;
import gui.component.KundenTypAvatar;
import gui.component.StatusPill;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.FontMetrics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.sql.SQLException;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import model.Kunde;

import service.KundeService;

import util.CommonUtils;
import util.KundeDisplayStrings;
import util.LogManager;
import util.SvgLoader;
import util.TaskbarIconManager;
import util.UIUtils;

/**
 * Schlanke Kundenvorschau als modaler Dialog.
 */
public class KundenVorschauDialog extends JDialog {

    private static final LogManager        logger            = LogManager.getInstance();
    /**
     * Lower bound for the dialog width; computeDialogWidth never returns less than this.
     */
    private static final int               DIALOG_MIN_WIDTH  = 560;
    /**
     * Margin in pixels handed to UIUtils.fitDialogToUsableScreen each time the dialog is clamped
     * to the screen.
     */
    private static final int               DIALOG_SCREEN_MARGIN = 24;
    /**
     * Floor for the shared key column, used even when every key label is narrower.
     */
    private static final int               FIELD_KEY_MIN_WIDTH  = 100;
    /** Abstand Feldname → Wert. */
    private static final int               KEY_VALUE_GAP        = 12;
    /** Horizontales Innen-Padding im Sektions-Body (12 + 12). */
    private static final int               SECTION_BODY_HORIZONTAL_PAD = 24;
    /** Horizontales Innen-Padding Dialog-Body (links + rechts) plus Rahmen. */
    private static int shellHorizontalChrome() {
        return 18 + 18 + 2;
    }
    /** Zusatzhöhe für den Scroll-Bereich. */
    private static final int               SCROLL_HEIGHT_SLACK = 8;

    /**
     * Link colour for contact values that are filled in.
     */
    private static final Color            COLOR_PRIMARY        = new Color(  24,  95, 165);
    private static final Color            COLOR_BORDER         = new Color( 224, 224, 228);
    private static final Color            COLOR_SECTION_BG     = new Color( 245, 245, 247);
    private static final Color            COLOR_TEXT_TERTIARY  = new Color( 153, 153, 158);
    /**
     * Green background and foreground pair for the "Aktiv" pill; the two grey constants below are
     * used for "Inaktiv".
     */
    private static final Color            COLOR_STATUS_ACTIVE_BG   = new Color( 234, 243, 222);
    private static final Color            COLOR_STATUS_ACTIVE_FG   = new Color(  59, 109,  17);
    private static final Color            COLOR_STATUS_INACTIVE_BG = new Color( 240, 240, 242);
    private static final Color            COLOR_STATUS_INACTIVE_FG = new Color( 102, 102, 102);

    /**
     * Kept after construction only so the edit button can open the editor for the same customer.
     */
    private final long     kundenId;
    private final Runnable onAfterEdit;
    /**
     * Measured once in the constructor and read by buildSection for every key label, so both
     * sections share one aligned key column.
     */
    private final int      keyColumnWidth;
    /**
     * Wrap width for value labels; it must be assigned before buildSection runs, because
     * createValueLabel reads it.
     */
    private final int      valueColumnWidth;
    private final int      dialogWidth;

    /**
     * Private so that instances come only from show, which has already loaded a non-null customer.
     */
    private KundenVorschauDialog(Window owner, Kunde kunde, Runnable onAfterEdit) {
        super(owner, "Kundendaten – " + displayName(kunde), Dialog.ModalityType.APPLICATION_MODAL);
        this.kundenId     = kunde.getId();
        this.onAfterEdit  = onAfterEdit;

        TaskbarIconManager.setAppIcon(this);

        setLayout(new BorderLayout());

        // The rows are built once and used both for measuring widths and for rendering, so the
        // measured texts are exactly the displayed ones.
        FieldRow[] adresseRows = buildNameAdresseRows(kunde);
        FieldRow[] kontaktRows = buildKontaktRows(kunde);

        int computedKeyColW    = computeKeyColumnWidth(adresseRows, kontaktRows);
        // The dialog width depends on the key column width, so this call must come after
        // computeKeyColumnWidth.
        int computedDialogW    = computeDialogWidth(kunde, adresseRows, kontaktRows, computedKeyColW);

        keyColumnWidth    = computedKeyColW;
        dialogWidth       = computedDialogW;
        // Example: a dialog width of 560 and a key column of 100 give 560 − 38 − 24 − 100 − 12 =
        // 386 px for values.
        valueColumnWidth  = valueColumnWidthForDialog(computedDialogW, computedKeyColW);

        JPanel shell = new JPanel(new BorderLayout());
        shell.setBackground(DesignTokens.BG_SURFACE);
        shell.setBorder(javax.swing.BorderFactory.createLineBorder(COLOR_BORDER, 1));

        shell.add(buildHeader(kunde, computedDialogW), BorderLayout.NORTH);

        JPanel body = new JPanel();
        body.setLayout(new BoxLayout(body, BoxLayout.Y_AXIS));
        body.setBackground(DesignTokens.BG_SURFACE);
        body.setBorder(javax.swing.BorderFactory.createEmptyBorder(14, 18, 14, 18));
        body.add(buildSection("Name & Adresse", "/rsc/Icon/svg/house-chimney.svg", adresseRows));
        body.add(Box.createVerticalStrut(12));
        body.add(buildSection("Kontakt", "/rsc/Icon/svg/envelope.svg", kontaktRows));

        JScrollPane scroll = new JScrollPane(body);
        scroll.setBorder(null);
        scroll.getViewport().setBackground(DesignTokens.BG_SURFACE);
        scroll.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
        scroll.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        scroll.getVerticalScrollBar().setUnitIncrement(16);

        // Validating first makes the BoxLayout compute a real preferred height for both sections
        // before it is read.
        body.validate();
        int bodyHeight = body.getPreferredSize().height;
        // The width subtracts 2 for the shell's 1 px line border on each side; the height adds an
        // 8 px slack so the last row is not flush with the edge.
        scroll.setPreferredSize(new Dimension(computedDialogW - 2, bodyHeight + SCROLL_HEIGHT_SLACK));
        shell.add(scroll, BorderLayout.CENTER);

        shell.add(buildFooter(), BorderLayout.SOUTH);
        add(shell, BorderLayout.CENTER);

        // Pack sizes the window to its preferred size; the minimum size then stops the user from
        // shrinking it below the packed height or below the computed width (or the actual width,
        // if that is smaller).
        pack();
        setMinimumSize(new Dimension(Math.min(computedDialogW, getWidth()), getHeight()));
        // The screen fit may shrink the packed dialog, so fitContentSize runs afterwards to settle
        // the scroll area, and centering comes last so it uses the final size.
        UIUtils.fitDialogToUsableScreen(this, DIALOG_SCREEN_MARGIN);
        fitContentSize(scroll, body);
        setLocationRelativeTo(owner);
    }

    /**
     * Passt Scroll-Bereich und Dialoghöhe an – bei genug Platz ohne Scrollbar.
     */
    private void fitContentSize(JScrollPane scroll, JPanel body) {
        // Re-measures the body and re-lays out the dialog so that the viewport height read below
        // is the one actually laid out.
        body.validate();
        int bodyHeight = body.getPreferredSize().height + SCROLL_HEIGHT_SLACK;
        scroll.setPreferredSize(new Dimension(dialogWidth - 2, bodyHeight));
        validate();

        int viewportH = scroll.getViewport().getHeight();
        // A viewport height of 0 means it has not been laid out yet, so nothing is resized then.
        // Example: content 408 px and viewport 300 px make the dialog 108 px taller before it is
        // clamped to the screen again.
        if (viewportH > 0 && bodyHeight > viewportH) {
            setSize(getWidth(), getHeight() + (bodyHeight - viewportH));
            UIUtils.fitDialogToUsableScreen(this, DIALOG_SCREEN_MARGIN);
            validate();
        }

        // Second pass after the possible screen clamp: it decides whether scrolling remains or
        // whether the dialog can be bound exactly to its content.
        bodyHeight = body.getPreferredSize().height + SCROLL_HEIGHT_SLACK;
        viewportH = scroll.getViewport().getHeight();
        if (viewportH > 0 && bodyHeight > viewportH) {
            // Viewport ist auf Bildschirm gedeckelt – Scroll unvermeidbar
            scroll.setPreferredSize(new Dimension(scroll.getPreferredSize().width, viewportH));
            scroll.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
        } else if (viewportH > 0) {
            // Inhalt passt ohne Scrollbar – Dialog-Hoehe an Inhalt binden
            scroll.setPreferredSize(new Dimension(scroll.getPreferredSize().width, bodyHeight));
            scroll.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_NEVER);
            // Packing again shrinks or grows the dialog to the exact content height; the minimum
            // size is reset because it still holds the earlier height.
            pack();
            setMinimumSize(new Dimension(Math.min(dialogWidth, getWidth()), getHeight()));
        }
        validate();
    }

    /**
     * Takes the dialog width, subtracts the shell chrome, the section padding, the key column and
     * the gap, and never goes below 180 px.
     */
    private static int valueColumnWidthForDialog(int dialogWidth, int keyColW) {
        int bodyHorizontal = dialogWidth
                - shellHorizontalChrome()
                - SECTION_BODY_HORIZONTAL_PAD;
        int w = bodyHorizontal - keyColW - KEY_VALUE_GAP;
        return Math.max(180, w);
    }

    /**
     * Returns the largest of three widths: 560, a header estimate from the bold display name, and
     * the widest key-plus-value row. The header constants match the avatar, gap and 175 px
     * subtracted in buildHeader.
     */
    private static int computeDialogWidth(Kunde kunde,
                                          FieldRow[] adresseRows,
                                          FieldRow[] kontaktRows,
                                          int keyColW) {
        FontMetrics fm = new JLabel().getFontMetrics(Config.getAppTextFont());
        FontMetrics fmBold = new JLabel().getFontMetrics(
                Config.getAppTextFont().deriveFont(java.awt.Font.BOLD));

        int chrome = shellHorizontalChrome() + SECTION_BODY_HORIZONTAL_PAD;

        int headerMin = 50 + fmBold.stringWidth(displayName(kunde)) + 12 + 175 + chrome;
        int bodyMin   = keyColW + KEY_VALUE_GAP + chrome;

        for (FieldRow[] rows : new FieldRow[][]{ adresseRows, kontaktRows }) {
            for (FieldRow row : rows) {
                // Uses the same font choice as createValueLabel for filled contact values
                // (regular) and measures all other values in bold.
                FontMetrics vfm = row.contactLink() && !"—".equals(row.value())
                        ? fm : fmBold;
                // Example: key column 150, value text 400 px and chrome 62 (38 + 24) need 150 + 12
                // + 400 + 62 = 624, which beats the 560 minimum.
                int needed = keyColW + KEY_VALUE_GAP + vfm.stringWidth(row.value()) + chrome;
                bodyMin = Math.max(bodyMin, needed);
            }
        }

        return Math.max(DIALOG_MIN_WIDTH, Math.max(headerMin, bodyMin));
    }

    /**
     * Zeigt die schlanke Vorschau für einen Kunden.
     */
    public static void show(Window owner, long kundenId) {
        // Same as the three-argument form with no callback after editing.
        show(owner, kundenId, null);
    }

    /**
     * Zeigt die schlanke Vorschau für einen Kunden.
     *
     * @param onAfterEdit optional – wird nach Schliessen des Bearbeitungsdialogs aufgerufen
     */
    public static void show(Window owner, long kundenId, Runnable onAfterEdit) {
        // Ids of zero or below are rejected with a notice before the database is queried.
        if (kundenId <= 0) {
            JOptionPane.showMessageDialog(owner, "Keine KundenNr verfügbar.", "Hinweis", JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        try {
            KundeService service = new KundeService();
            // findById returning null is treated as "not found" and shown as a warning, not as an
            // error.
            Kunde kunde = service.findById(kundenId);
            if (kunde == null) {
                JOptionPane.showMessageDialog(owner,
                        "Kunde mit ID " + kundenId + " wurde nicht gefunden.",
                        "Hinweis",
                        JOptionPane.WARNING_MESSAGE);
                return;
            }
            // The dialog is APPLICATION_MODAL, so setVisible blocks and show returns only after
            // the preview is closed.
            new KundenVorschauDialog(owner, kunde, onAfterEdit).setVisible(true);
        } catch (SQLException ex) {
            logger.logError("KundenVorschauDialog: Laden Kunde " + kundenId, ex);
            JOptionPane.showMessageDialog(owner,
                    "Fehler beim Laden der Kundendaten: " + ex.getMessage(),
                    "Fehler",
                    JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Lays out the avatar at WEST, the name and id column at CENTER and the type and status pills
     * at EAST, with a bottom divider line.
     */
    private JPanel buildHeader(Kunde kunde, int dialogWidth) {
        JPanel header = new JPanel(new BorderLayout(12, 0));
        header.setBackground(DesignTokens.BG_SURFACE);
        header.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createMatteBorder(0, 0, 1, 0, COLOR_BORDER),
                BorderFactory.createEmptyBorder(14, 18, 12, 18)));

        header.add(KundenTypAvatar.forKunde(kunde, 38, 17), BorderLayout.WEST);

        JPanel text = new JPanel();
        text.setLayout(new BoxLayout(text, BoxLayout.Y_AXIS));
        text.setOpaque(false);
        // Example: at 560 px the name gets 560 − 38 − 38 − 12 − 175 = 297 px; narrower results are
        // raised to 200.
        int nameMaxWidth = Math.max(200, dialogWidth
                - shellHorizontalChrome()
                - 38 - 12 - 175);
        // Caps the text column so the BoxLayout cannot stretch it past the width the name label
        // wraps at.
        text.setMaximumSize(new Dimension(nameMaxWidth, Integer.MAX_VALUE));
        JLabel name = createHeaderNameLabel(kunde, nameMaxWidth);
        name.setAlignmentX(Component.LEFT_ALIGNMENT);
        JLabel idLine = new JLabel("KundenNr " + kunde.getId());
        idLine.setFont(Config.getAppTextFont());
        idLine.setForeground(COLOR_TEXT_TERTIARY);
        idLine.setAlignmentX(Component.LEFT_ALIGNMENT);
        text.add(name);
        text.add(Box.createVerticalStrut(2));
        text.add(idLine);
        header.add(text, BorderLayout.CENTER);

        JPanel badges = new JPanel(new FlowLayout(FlowLayout.RIGHT, 6, 0));
        badges.setOpaque(false);
        // The type pill depends only on the organisation flag.
        String typ = kunde.isIstOrganisation() ? "Organisation" : "Privatkunde";
        badges.add(createTypeBadge(typ));
        badges.add(createStatusBadge(kunde.isStatus()));
        header.add(badges, BorderLayout.EAST);

        return header;
    }

    /** Kundenname im Header – umbricht bei langen Firmennamen statt abzuschneiden. */
    private static JLabel createHeaderNameLabel(Kunde kunde, int maxWidth) {
        // The body width style makes Swing's HTML renderer wrap at maxWidth. The name is escaped
        // so that characters such as < or & in it show as text and are not read as markup.
        String name = displayName(kunde);
        String html = "<html><body style='width:" + maxWidth + "px;margin:0;'>"
                + escapeHtml(name) + "</body></html>";
        JLabel label = new JLabel(html);
        label.setFont(Config.getAppTextFont().deriveFont(java.awt.Font.BOLD));
        label.setForeground(Config.getAppTextColor());
        return label;
    }

    private static JComponent createTypeBadge(String text) {
        StatusPill pill = StatusPill.create(text, COLOR_SECTION_BG, DesignTokens.TEXT_SECONDARY);
        pill.setFont(Config.getAppTextFont().deriveFont(java.awt.Font.BOLD));
        return pill;
    }

    /**
     * Chooses the label and both colours from the same flag, so active and inactive pills differ
     * in text and in colour.
     */
    private static JComponent createStatusBadge(boolean aktiv) {
        StatusPill pill = StatusPill.create(
                aktiv ? "Aktiv" : "Inaktiv",
                aktiv ? COLOR_STATUS_ACTIVE_BG : COLOR_STATUS_INACTIVE_BG,
                aktiv ? COLOR_STATUS_ACTIVE_FG : COLOR_STATUS_INACTIVE_FG);
        pill.setFont(Config.getAppTextFont().deriveFont(java.awt.Font.BOLD));
        return pill;
    }

    /**
     * contactLink marks Kontakt rows, which are rendered in link colour and measured with the
     * regular font when they hold a value.
     */
    private record FieldRow(String key, String value, boolean contactLink) {}

    /**
     * Organisations get organisation name lines, a contact person and a PO box; private customers
     * get salutation and name instead. The remaining address rows are shared.
     */
    private static FieldRow[] buildNameAdresseRows(Kunde kunde) {
        if (kunde.isIstOrganisation()) {
            return new FieldRow[]{
                    field("Organisationsname:", dash(kunde.getOrganisationsname())),
                    field("Organisationszusatz:", dash(kunde.getOrganisationszusatz())),
                    field("Organisationszusatz 2:", dash(kunde.getOrganisationszusatz2())),
                    field("Ansprechpartner", joinName(kunde.getVorname(), kunde.getName())),
                    field("Strasse", formatStrasse(kunde)),
                    field("Adresszusatz", dash(kunde.getAdresszusatz())),
                    field("Postfach", formatPostfach(kunde)),
                    field("PLZ / Ort", joinParts(kunde.getPlz(), kunde.getOrt())),
                    field("Land", formatLand(kunde.getLand()))
            };
        }
        return new FieldRow[]{
                field("Anrede", dash(kunde.getAnrede())),
                field("Name", joinName(kunde.getVorname(), kunde.getName())),
                field("Strasse", formatStrasse(kunde)),
                field("Adresszusatz", dash(kunde.getAdresszusatz())),
                field("PLZ / Ort", joinParts(kunde.getPlz(), kunde.getOrt())),
                field("Land", formatLand(kunde.getLand()))
        };
    }

    /**
     * Every row here is built with contact, so each filled value uses the link colour, while empty
     * ones fall back to the dash.
     */
    private static FieldRow[] buildKontaktRows(Kunde kunde) {
        return new FieldRow[]{
                contact("Telefon", dash(kunde.getTel1())),
                contact("Mobil", dash(kunde.getTel2())),
                contact("E-Mail", dash(kunde.getEmail()))
        };
    }

    private static FieldRow field(String key, String value) {
        return new FieldRow(key, value, false);
    }

    private static FieldRow contact(String key, String value) {
        return new FieldRow(key, value, true);
    }

    /** Abschnittsbox mit SVG-Icon im Kopf und Feldzeilen im Body. */
    private JPanel buildSection(String title, String iconPath, FieldRow... rows) {
        JPanel section = new JPanel(new BorderLayout());
        section.setBackground(DesignTokens.BG_SURFACE);
        section.setAlignmentX(Component.LEFT_ALIGNMENT);
        // An unbounded maximum size lets the vertical BoxLayout stretch the section across the
        // full body width.
        section.setMaximumSize(new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE));
        section.setBorder(BorderFactory.createLineBorder(COLOR_BORDER));

        JPanel head = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 0));
        head.setBackground(COLOR_SECTION_BG);
        head.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createMatteBorder(0, 0, 1, 0, COLOR_BORDER),
                BorderFactory.createEmptyBorder(8, 12, 8, 12)));
        // The icon is optional; if the loader returns null, the section head shows only the
        // upper-cased title.
        ImageIcon sectionIcon = SvgLoader.loadSvgIcon(iconPath, 13, 13);
        if (sectionIcon != null) {
            head.add(new JLabel(sectionIcon));
        }
        JLabel headLbl = new JLabel(title.toUpperCase());
        headLbl.setFont(Config.getAppFontH6());
        headLbl.setForeground(DesignTokens.TEXT_SECONDARY);
        head.add(headLbl);
        section.add(head, BorderLayout.NORTH);

        JPanel body = new JPanel(new GridBagLayout());
        body.setOpaque(false);
        body.setBorder(BorderFactory.createEmptyBorder(10, 12, 10, 12));
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridy = 0;
        gbc.anchor = GridBagConstraints.NORTHWEST;
        // The bottom inset of 7 spaces the rows, and the right inset puts KEY_VALUE_GAP between
        // key and value; value cells drop the right inset, and it is restored before the next
        // row's key.
        gbc.insets = new Insets(0, 0, 7, KEY_VALUE_GAP);

        for (FieldRow row : rows) {
            gbc.gridx = 0;
            gbc.weightx = 0;
            gbc.fill = GridBagConstraints.NONE;
            JLabel keyLbl = new JLabel(row.key());
            keyLbl.setFont(Config.getAppTextFont());
            keyLbl.setForeground(COLOR_TEXT_TERTIARY);
            // Fixing both preferred and minimum width to keyColumnWidth keeps the key column the
            // same in both sections, whatever the label lengths.
            Dimension keySize = new Dimension(keyColumnWidth, keyLbl.getPreferredSize().height);
            keyLbl.setPreferredSize(keySize);
            keyLbl.setMinimumSize(keySize);
            body.add(keyLbl, gbc);

            gbc.gridx = 1;
            gbc.weightx = 1;
            gbc.fill = GridBagConstraints.HORIZONTAL;
            gbc.insets = new Insets(0, 0, 7, 0);
            body.add(createValueLabel(row), gbc);
            gbc.insets = new Insets(0, 0, 7, KEY_VALUE_GAP);
            gbc.gridy++;
        }
        section.add(body, BorderLayout.CENTER);
        return section;
    }

    /**
     * Wraps the escaped value in a div of valueColumnWidth so long values wrap instead of widening
     * the dialog. Dash values are grey, filled contact values take the link colour, and all others
     * are bold in the text colour.
     */
    private JLabel createValueLabel(FieldRow row) {
        boolean muted = "—".equals(row.value());
        String html = "<html><div style='width:" + valueColumnWidth + "px'>"
                + escapeHtml(row.value()) + "</div></html>";
        JLabel val = new JLabel(html);
        val.setFont(Config.getAppTextFont());
        if (row.contactLink() && !muted) {
            val.setForeground(COLOR_PRIMARY);
        } else if (muted) {
            val.setForeground(COLOR_TEXT_TERTIARY);
        } else {
            val.setForeground(Config.getAppTextColor());
            val.setFont(Config.getAppTextFont().deriveFont(java.awt.Font.BOLD));
        }
        return val;
    }

    /**
     * Returns the widest key text plus 16 px, but never less than 100. Example: a key measuring
     * 120 px gives 136.
     */
    private static int computeKeyColumnWidth(FieldRow[]... rowGroups) {
        FontMetrics fm = new JLabel().getFontMetrics(Config.getAppTextFont());
        int max = FIELD_KEY_MIN_WIDTH;
        for (FieldRow[] rows : rowGroups) {
            for (FieldRow row : rows) {
                max = Math.max(max, fm.stringWidth(row.key()) + 16);
            }
        }
        return max;
    }

    private JPanel buildFooter() {
        JPanel footer = new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 0));
        UIUtils.applyStandardAdminDialogFooterStyle(footer);

        JButton btnEdit = UIUtils.createStandardAdminButton("Bearbeiten", 160);
        ImageIcon editIcon = SvgLoader.loadSvgIcon("/rsc/Icon/svg/file-edit.svg", 14, 14);
        if (editIcon != null) {
            btnEdit.setIcon(editIcon);
            btnEdit.setIconTextGap(6);
        }
        // Editing is the only path that runs the callback; closing simply disposes the dialog.
        btnEdit.addActionListener(e -> openBearbeiten());

        JButton btnClose = UIUtils.createStandardAdminButton("Schliessen", 120);
        btnClose.addActionListener(e -> dispose());

        footer.add(btnEdit);
        footer.add(btnClose);
        return footer;
    }

    private void openBearbeiten() {
        // The preview is disposed before the editor is shown, so only the editor remains. The
        // callback runs once the editor's setVisible call returns.
        dispose();
        DialogAdresseBearbeitenStructured dialog = new DialogAdresseBearbeitenStructured((int) kundenId);
        dialog.setVisible(true);
        if (onAfterEdit != null) {
            onAfterEdit.run();
        }
    }

    /**
     * Organisations use the name with its addition, or a dash if that is empty; private customers
     * use joinName, which already returns a dash when both parts are blank.
     */
    private static String displayName(Kunde kunde) {
        if (kunde.isIstOrganisation()) {
            String firma = KundeDisplayStrings.formatOrganisationMitZusatz(
                    kunde.getOrganisationsname(),
                    kunde.getOrganisationszusatz());
            return firma.isEmpty() ? "—" : firma;
        }
        String joined = joinName(kunde.getVorname(), kunde.getName());
        return "—".equals(joined) ? "—" : joined;
    }

    /**
     * Trims street and house number and joins them with a space. Example: "Hauptstrasse " and " 5"
     * give "Hauptstrasse 5"; both blank or null give a dash.
     */
    private static String formatStrasse(Kunde kunde) {
        String str = kunde.getStrasse() != null ? kunde.getStrasse().trim() : "";
        String nr  = kunde.getStrassennummer() != null ? kunde.getStrassennummer().trim() : "";
        if (str.isEmpty() && nr.isEmpty()) {
            return "—";
        }
        return nr.isEmpty() ? str : str + " " + nr;
    }

    /**
     * Same trimming and joining as formatStrasse, applied to the PO box text and its number.
     */
    private static String formatPostfach(Kunde kunde) {
        String pf = kunde.getPostfach() != null ? kunde.getPostfach().trim() : "";
        String nr = kunde.getPostfachnummer() != null ? kunde.getPostfachnummer().trim() : "";
        if (pf.isEmpty() && nr.isEmpty()) {
            return "—";
        }
        return nr.isEmpty() ? pf : pf + " " + nr;
    }

    /** Landname gefolgt vom Kuerzel in Klammern. */
    private static String formatLand(String landKuerzel) {
        // A null or blank code shows as a dash; otherwise the trimmed code is looked up and
        // appended in parentheses after the returned name.
        if (landKuerzel == null || landKuerzel.isBlank()) {
            return "—";
        }
        String k = landKuerzel.trim();
        return CommonUtils.getLandName(k) + " (" + k + ")";
    }

    /**
     * Trims both parts and joins them with one space; if only one part is set, that part alone is
     * returned, and if neither is set, a dash.
     */
    private static String joinName(String vorname, String name) {
        String v = vorname != null ? vorname.trim() : "";
        String n = name != null ? name.trim() : "";
        if (v.isEmpty() && n.isEmpty()) {
            return "—";
        }
        if (v.isEmpty()) {
            return n;
        }
        if (n.isEmpty()) {
            return v;
        }
        return v + " " + n;
    }

    /**
     * Skips null and blank parts and joins the trimmed rest with single spaces. Example: "8000"
     * and null give "8000"; all parts empty give a dash.
     */
    private static String joinParts(String... parts) {
        StringBuilder sb = new StringBuilder();
        for (String p : parts) {
            if (p != null && !p.trim().isEmpty()) {
                if (sb.length() > 0) {
                    sb.append(" ");
                }
                sb.append(p.trim());
            }
        }
        return sb.length() > 0 ? sb.toString() : "—";
    }

    /**
     * Turns null and whitespace-only values into the dash placeholder, which createValueLabel
     * recognises and shows muted.
     */
    private static String dash(String s) {
        return (s == null || s.trim().isEmpty()) ? "—" : s.trim();
    }

    /**
     * Replaces & first so that the entities added by the later replacements are not escaped a
     * second time; null becomes an empty string.
     */
    private static String escapeHtml(String text) {
        if (text == null) {
            return "";
        }
        return text.replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;");
    }
}
