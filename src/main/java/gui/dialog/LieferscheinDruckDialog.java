/*
 * Shows a modal delivery-note print dialog with the order number, a customer line, a copy count
 * and a printer choice, and reports which of three actions the user picked. The dialog does not
 * print anything itself. The static show method builds it and blocks in setVisible. Every closing
 * button goes through schliesseMit, which packs the spinner value and the printService field into
 * a Result and disposes the window. The printService field starts as the default printer and is
 * replaced only when the printer setup dialog is confirmed, which also refreshes the printer
 * label.
 */
package gui.dialog;

import core.Config;

import gui.DesignTokens;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.print.PrinterJob;
import java.util.function.Supplier;

import javax.print.PrintService;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;

import util.ErrorHandler;
import util.SvgLoader;
import util.TaskbarIconManager;
import util.UIUtils;

/**
 * Dialog «Lieferschein drucken».
 *
 * Zweispaltig:
 *   - Links: Dokumenten-Karte (Auftrag Nr.), Optionen-Karte (Kopien, Drucker)
 *   - Rechts: Aktions-Spalte mit [zurück] / [Drucker einrichten] /
 *             [Ausgabe auf Drucker] / [PDF ▾].
 *
 * Liefert eine {@link Result} mit Aktion und Optionen zurueck.
 */
public final class LieferscheinDruckDialog extends JDialog {

  /** Welche Aktion der User gewaehlt hat. */
  public enum Aktion {
    DRUCKEN,   // direkt auf gewaehlten Drucker senden (mit Kopien)
    PDF,       // speichern unter
    ABBRECHEN  // (zurueck)
  }

  /** Ergebnis-Container zurueck an den Aufrufer. */
  public static final class Result {
    public final Aktion aktion;
    public final int kopien;
    public final PrintService printService; // null = kein Drucker
    public Result(Aktion aktion, int kopien, PrintService printService) {
      // A null action falls back to ABBRECHEN, so callers never see a null aktion.
      this.aktion = aktion != null ? aktion : Aktion.ABBRECHEN;
      // Copies are clamped to at least one: 0 or -5 both become 1, while 3 stays 3.
      this.kopien = Math.max(1, kopien);
      this.printService = printService;
    }
  }

  /**
   * Stays null unless a button path through schliesseMit finishes. Closing the window with its
   * frame button leaves it null, and show turns that into a cancel.
   */
  private Result result;
  /**
   * The printer currently chosen in this dialog. It is null when no default printer existed at
   * construction and none has been set up since.
   */
  private PrintService printService;
  private final JLabel druckerWert;
  private final JSpinner kopienSpinner;

  private LieferscheinDruckDialog(final Window owner,
      final int hauptauftragId, final String kundenAnzeige) {
    super(owner, "Lieferschein drucken", Dialog.ModalityType.APPLICATION_MODAL);
    setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

    // Must be assigned before the label on the next line is built, because aktuellerDruckerText
    // reads this field.
    printService = PrinterJob.getPrinterJob().getPrintService();
    druckerWert = new JLabel(aktuellerDruckerText());
    druckerWert.setFont(Config.getAppTextFont());
    druckerWert.setForeground(DesignTokens.TEXT_SECONDARY);

    // Starts at 1 and allows 1 to 99 copies in steps of 1.
    kopienSpinner = new JSpinner(new SpinnerNumberModel(1, 1, 99, 1));
    UIUtils.configureIntegerSpinner(kopienSpinner, 3);

    JPanel root = new JPanel(new BorderLayout(16, 0));
    root.setBackground(Config.getAppContentBgColor());
    root.setBorder(BorderFactory.createEmptyBorder(16, 18, 16, 16));

    root.add(buildLeftPanel(hauptauftragId, kundenAnzeige), BorderLayout.CENTER);
    root.add(buildActionColumn(), BorderLayout.EAST);

    setContentPane(root);
    pack();
    // The minimum size is applied after pack, so the dialog is at least 560x320 even if its
    // content would pack smaller.
    setMinimumSize(new Dimension(560, 320));
    setResizable(false);
    TaskbarIconManager.setAppIcon(this);
    // A null owner is passed on as null; any other Window is a Component and is used for
    // centering.
    UIUtils.fitAndCenterDialog(this, (owner instanceof Component) ? (Component) owner : null, 40);
  }

  // ============================================================
  // LEFT COLUMN
  // ============================================================
  private JPanel buildLeftPanel(final int hauptauftragId, final String kundenAnzeige) {
    JPanel left = new JPanel();
    left.setLayout(new BoxLayout(left, BoxLayout.Y_AXIS));
    left.setOpaque(false);
    left.add(buildDokumentKarte(hauptauftragId, kundenAnzeige));
    left.add(Box.createVerticalStrut(14));
    left.add(buildOptionenKarte());
    left.add(Box.createVerticalGlue());
    return left;
  }

  private JPanel buildDokumentKarte(final int hauptauftragId, final String kundenAnzeige) {
    JPanel card = new JPanel(new BorderLayout(14, 0));
    card.setBackground(DesignTokens.BG_SURFACE);
    card.setBorder(BorderFactory.createCompoundBorder(
        BorderFactory.createLineBorder(DesignTokens.COLOR_BORDER),
        BorderFactory.createEmptyBorder(14, 14, 14, 14)));
    card.setAlignmentX(Component.LEFT_ALIGNMENT);
    // The capped height stops the vertical BoxLayout from stretching this card; extra height goes
    // to the options card and the glue instead.
    card.setMaximumSize(new Dimension(Integer.MAX_VALUE, 140));

    JLabel docIcon = new JLabel();
    ImageIcon printIcon = SvgLoader.loadSvgIcon("/rsc/Icon/svg/print.svg", 40, 40);
    // If the SVG cannot be loaded, the text "PDF" is shown in the icon slot instead.
    if (printIcon != null) docIcon.setIcon(printIcon);
    else {
      docIcon.setText("PDF");
      docIcon.setFont(Config.getAppFontH5());
    }
    docIcon.setHorizontalAlignment(SwingConstants.CENTER);
    docIcon.setPreferredSize(new Dimension(56, 72));
    card.add(docIcon, BorderLayout.WEST);

    JPanel text = new JPanel();
    text.setLayout(new BoxLayout(text, BoxLayout.Y_AXIS));
    text.setOpaque(false);

    JLabel badge = new JLabel("LIEFERSCHEIN");
    badge.setOpaque(true);
    badge.setBackground(new Color(0xE8, 0xF0, 0xF8));
    badge.setForeground(DesignTokens.COLOR_SELECTION);
    badge.setFont(Config.getAppFontH6());
    badge.setBorder(BorderFactory.createEmptyBorder(3, 8, 3, 8));
    badge.setAlignmentX(Component.LEFT_ALIGNMENT);

    JLabel titel = new JLabel("Auftrag Nr. " + hauptauftragId);
    titel.setFont(Config.getAppTextFont().deriveFont(Font.BOLD));
    titel.setAlignmentX(Component.LEFT_ALIGNMENT);

    // A null or blank customer string is shown as a dash, so the label never renders empty.
    String kunde = (kundenAnzeige == null || kundenAnzeige.isBlank()) ? "—" : kundenAnzeige;
    JLabel sub = new JLabel(kunde);
    sub.setFont(Config.getAppTextFont());
    sub.setForeground(DesignTokens.TEXT_SECONDARY);
    sub.setAlignmentX(Component.LEFT_ALIGNMENT);

    text.add(badge);
    text.add(Box.createVerticalStrut(8));
    text.add(titel);
    text.add(Box.createVerticalStrut(2));
    text.add(sub);
    card.add(text, BorderLayout.CENTER);
    return card;
  }

  private JPanel buildOptionenKarte() {
    JPanel card = new JPanel(new GridBagLayout());
    card.setBackground(DesignTokens.BG_SURFACE);
    card.setBorder(BorderFactory.createCompoundBorder(
        BorderFactory.createLineBorder(DesignTokens.COLOR_BORDER),
        BorderFactory.createEmptyBorder(12, 14, 12, 14)));
    card.setAlignmentX(Component.LEFT_ALIGNMENT);
    card.setMaximumSize(new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE));

    GridBagConstraints gbc = new GridBagConstraints();
    gbc.gridx = 0; gbc.gridy = 0;
    gbc.anchor = GridBagConstraints.WEST;
    gbc.insets = new Insets(0, 0, 10, 10);
    JLabel kopienLbl = new JLabel("Anzahl Kopien:");
    kopienLbl.setFont(Config.getAppTextFont());
    card.add(kopienLbl, gbc);
    // The constraints object is reused for every cell, so weight and fill must be reset here to
    // keep the spinner at its preferred width.
    gbc.gridx = 1; gbc.weightx = 0; gbc.fill = GridBagConstraints.NONE;
    card.add(kopienSpinner, gbc);

    gbc.gridx = 0; gbc.gridy = 1; gbc.weightx = 0; gbc.fill = GridBagConstraints.NONE;
    JLabel dLbl = new JLabel("Drucker:");
    dLbl.setFont(Config.getAppTextFont());
    card.add(dLbl, gbc);
    // Only the printer name cell takes horizontal weight, so it absorbs the card's extra width.
    gbc.gridx = 1; gbc.weightx = 1.0; gbc.fill = GridBagConstraints.HORIZONTAL;
    card.add(druckerWert, gbc);

    // The hint spans both columns, and its insets are replaced with a top gap only.
    gbc.gridx = 0; gbc.gridy = 2; gbc.gridwidth = 2;
    gbc.insets = new Insets(8, 0, 0, 0);
    // The fixed body width in the HTML makes the label wrap its text instead of widening the card.
    JLabel hint = new JLabel(
        "<html><body style='width:280px'>"
        + "«Ausgabe auf Drucker» sendet direkt an den gewählten Drucker. "
        + "Über «PDF» speichern Sie die Datei."
        + "</body></html>");
    hint.setFont(Config.getAppTextFont());
    hint.setForeground(DesignTokens.TEXT_SECONDARY);
    card.add(hint, gbc);

    return card;
  }

  // ============================================================
  // RIGHT COLUMN
  // ============================================================
  private JPanel buildActionColumn() {
    JPanel col = new JPanel();
    col.setLayout(new BoxLayout(col, BoxLayout.Y_AXIS));
    col.setOpaque(false);
    col.setPreferredSize(new Dimension(200, 280));

    JButton btnZurueck = createSideButton("zurück", "/rsc/Icon/svg/angle-left.svg");
    btnZurueck.addActionListener(e -> schliesseMit(() -> Aktion.ABBRECHEN, "Zurück"));

    JButton btnEinrichten = createSideButton("Drucker einrichten", "/rsc/Icon/svg/gears.svg");
    // Printer setup keeps the dialog open; only the printService field and its label change.
    btnEinrichten.addActionListener(e ->
        ErrorHandler.executeSafelyOnEdt(this::druckerEinrichten, "Drucker einrichten", this));

    JButton btnAusgabe = createSideButton("Ausgabe auf Drucker", "/rsc/Icon/svg/print.svg");
    btnAusgabe.addActionListener(e -> schliesseMit(() -> Aktion.DRUCKEN, "Ausgabe auf Drucker"));

    JButton btnPdf = createPdfMenuButton();
    // A fresh popup is built on each click and shown directly below the button at (0, button
    // height). Its single item is the only way to end the dialog with PDF.
    btnPdf.addActionListener(e -> ErrorHandler.executeSafelyOnEdt(() -> {
      JPopupMenu menu = new JPopupMenu();
      JMenuItem miSave = new JMenuItem("Als PDF speichern…");
      miSave.addActionListener(ev -> schliesseMit(() -> Aktion.PDF, "Lieferschein als PDF speichern"));
      menu.add(miSave);
      menu.show(btnPdf, 0, btnPdf.getHeight());
    }, "PDF-Menü öffnen", this));

    col.add(btnZurueck);
    col.add(Box.createVerticalStrut(8));
    col.add(btnEinrichten);
    col.add(Box.createVerticalStrut(8));
    col.add(btnAusgabe);
    col.add(Box.createVerticalStrut(8));
    col.add(btnPdf);
    col.add(Box.createVerticalGlue());
    return col;
  }

  /** Uebernimmt Auswahl + Optionen aus dem Dialog-State ins Ergebnis und schliesst. */
  private void schliesseMit(final Supplier<Aktion> aktion,
      final String vorgang) {
    ErrorHandler.executeSafelyOnEdt(() -> {
        // Copies and printer are read at click time, so a printer chosen earlier through setup is
        // included. Calling dispose ends the modal setVisible call in show.
        result = new Result(aktion.get(), getKopien(), printService);
        dispose();
    }, vorgang, this);
  }

  private JButton createPdfMenuButton() {
    ImageIcon caret = SvgLoader.loadSvgIcon("/rsc/Icon/svg/angle-down.svg", 10, 10);
    final Icon caretIcon = caret;
    // The caret is painted after super.paintComponent so it lies on top of the button. With width
    // 190 and a 10px icon, x = 190 - 10 - 12 = 168 and y = (40 - 10) / 2 = 15.
    JButton btn = new JButton("PDF") {
      @Override protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        if (caretIcon != null) {
          int x = getWidth() - caretIcon.getIconWidth() - 12;
          int y = (getHeight() - caretIcon.getIconHeight()) / 2;
          caretIcon.paintIcon(this, g, x, y);
        }
      }
    };
    UIUtils.applyStandardAdminButtonStyle(btn);
    btn.setPreferredSize(new Dimension(190, 40));
    ImageIcon fileIcon = SvgLoader.loadSvgIcon("/rsc/Icon/svg/file-export.svg", 16, 16);
    if (fileIcon != null) {
      btn.setIcon(fileIcon);
      btn.setHorizontalTextPosition(SwingConstants.RIGHT);
      btn.setIconTextGap(8);
    }
    // A 22px right margin is kept when the caret exists, so the centered text does not run under
    // it.
    btn.setMargin(new Insets(2, 12, 2, caretIcon != null ? 22 : 12));
    btn.setAlignmentX(Component.CENTER_ALIGNMENT);
    Dimension d = new Dimension(190, 40);
    // Setting all three sizes to 190x40 stops the vertical BoxLayout from stretching or shrinking
    // the button.
    btn.setPreferredSize(d); btn.setMaximumSize(d); btn.setMinimumSize(d);
    return btn;
  }

  private JButton createSideButton(final String text, final String svgPath) {
    JButton btn = UIUtils.createStandardAdminButton(text, 190);
    ImageIcon icon = SvgLoader.loadSvgIcon(svgPath, 16, 16);
    if (icon != null) {
      btn.setIcon(icon);
      btn.setHorizontalTextPosition(SwingConstants.RIGHT);
      btn.setIconTextGap(8);
    }
    btn.setAlignmentX(Component.CENTER_ALIGNMENT);
    Dimension d = new Dimension(190, 40);
    // Each side button gets the same fixed 190x40 size, so the action column lines up with the PDF
    // button.
    btn.setPreferredSize(d); btn.setMaximumSize(d); btn.setMinimumSize(d);
    return btn;
  }

  // ============================================================
  // ACTIONS
  // ============================================================
  private void druckerEinrichten() {
    try {
      PrinterJob job = PrinterJob.getPrinterJob();
      if (printService != null) {
        // Preselects the dialog's current printer, so the setup dialog opens on it rather than on
        // the system default.
        job.setPrintService(printService);
      }
      // Druckeinstellungen; PrintService wird nur bei Bestaetigung uebernommen.
      if (UIUtils.showPrinterJobDialog(this, job)) {
        // The job's printer is taken over and the label rewritten only on this confirmed path.
        printService = job.getPrintService();
        druckerWert.setText(aktuellerDruckerText());
      }
    } catch (Exception ex) {
      JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
          "Drucker konnte nicht eingerichtet werden: " + ex.getMessage(),
          "Drucker", JOptionPane.WARNING_MESSAGE);
    }
  }

  private int getKopien() {
    Object v = kopienSpinner.getValue();
    // A numeric value is clamped to at least 1; any non-number value yields 1.
    if (v instanceof Number) return Math.max(1, ((Number) v).intValue());
    return 1;
  }

  private String aktuellerDruckerText() {
    if (printService != null) return printService.getName();
    // This fallback is reached only while the field is null: it looks up the default printer again
    // and marks it "(Standard)", or shows the placeholder when none exists.
    PrintService def = PrinterJob.getPrinterJob().getPrintService();
    return def != null ? def.getName() + " (Standard)" : "— kein Drucker —";
  }

  // ============================================================
  // STATIC API
  // ============================================================

  /**
   * Modaler Aufruf. Liefert das {@link Result} oder ABBRECHEN falls der User
   * das Fenster geschlossen hat.
   */
  public static Result show(final Window owner,
      final int hauptauftragId, final String kundenAnzeige) {
    LieferscheinDruckDialog dlg = new LieferscheinDruckDialog(owner, hauptauftragId, kundenAnzeige);
    // Blocks here until the dialog is disposed, because the dialog is application-modal.
    dlg.setVisible(true);
    // A window closed without a button yields ABBRECHEN with 1 copy and no printer.
    if (dlg.result == null) return new Result(Aktion.ABBRECHEN, 1, null);
    return dlg.result;
  }
}
