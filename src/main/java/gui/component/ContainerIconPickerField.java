/*
 * Provides a compact field for choosing an icon path. It shows a fixed 60×60 preview button,
 * optionally followed by a "choose" button, and both buttons open the icon picker dialog.
 * selectedPath is the shared state. The setter normalizes it through the catalog, the dialog
 * callback stores the chosen path, and both then call updatePreview. updatePreview shows either
 * the icon loaded at 48 pixels or a "?" placeholder.
 */
package gui.component;

import core.Config;

import gui.dialog.ContainerIconPickerDialog;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.Window;
import java.util.function.Supplier;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.LineBorder;

import util.ContainerIconCatalog;
import util.SvgLoader;

/**
 * Kompaktes Auswahlfeld für Container-/Bereichs-Icons.
 */
public class ContainerIconPickerField extends JPanel {

    private static final int PREVIEW_PX = 48;
    private static final Dimension PREVIEW_SQUARE = new Dimension(60, 60);
    private static final Color PLACEHOLDER_BORDER = new Color(180, 180, 180);

    /**
     * A null or blank path counts as no selection, and the placeholder is shown.
     */
    private String selectedPath;
    private final JButton previewButton;
    private final Supplier<Window> ownerSupplier;

    public ContainerIconPickerField(Supplier<Window> ownerSupplier) {
        this(ownerSupplier, null);
    }

    public ContainerIconPickerField(Supplier<Window> ownerSupplier, String initialPath) {
        this(ownerSupplier, initialPath, false);
    }

    public ContainerIconPickerField(Supplier<Window> ownerSupplier, String initialPath, boolean previewOnly) {
        setOpaque(false);
        this.ownerSupplier = ownerSupplier;

        previewButton = new JButton();
        lockSquarePreviewSize(previewButton);
        previewButton.setFocusPainted(false);
        previewButton.setContentAreaFilled(false);
        previewButton.setOpaque(true);
        previewButton.setBackground(java.awt.Color.WHITE);
        previewButton.setHorizontalAlignment(SwingConstants.CENTER);
        previewButton.setVerticalAlignment(SwingConstants.CENTER);
        previewButton.setMargin(new Insets(0, 0, 0, 0));
        previewButton.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        previewButton.addActionListener(e -> openPicker());
        previewButton.setToolTipText("Icon auswählen");

        setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
        add(previewButton);

        // In preview-only mode the panel holds just the preview button. getMaximumSize relies on
        // this component count.
        if (!previewOnly) {
            JButton btnChoose = new JButton("Icon wählen…");
            btnChoose.setFont(Config.getAppFont().deriveFont(Font.PLAIN, 13f));
            btnChoose.addActionListener(e -> openPicker());
            add(Box.createHorizontalStrut(8));
            add(btnChoose);
            add(Box.createHorizontalGlue());
        }

        // Runs last, after the buttons exist, because updatePreview writes to previewButton.
        setSelectedIconPath(initialPath);
    }

    private static void lockSquarePreviewSize(JComponent preview) {
        preview.setPreferredSize(PREVIEW_SQUARE);
        preview.setMinimumSize(PREVIEW_SQUARE);
        preview.setMaximumSize(PREVIEW_SQUARE);
    }

    public void setSelectedIconPath(String path) {
        selectedPath = ContainerIconCatalog.normalizePath(path);
        updatePreview();
    }

    public String getSelectedIconPath() {
        return selectedPath;
    }

    public boolean hasSelection() {
        return selectedPath != null && !selectedPath.isBlank();
    }

    /** Nur-Vorschau bleibt fest, mit Auswahlknopf darf das Feld horizontal wachsen. */
    @Override
    public java.awt.Dimension getMaximumSize() {
        // One or fewer children means preview-only mode, so the field stays at its preferred size.
        // With the chooser the panel has four children (preview, strut, button and glue), and the
        // width may grow without limit.
        if (getComponentCount() <= 1) {
            return getPreferredSize();
        }
        java.awt.Dimension size = super.getMaximumSize();
        size.width = Integer.MAX_VALUE;
        return size;
    }

    private void openPicker() {
        // An owner supplier, when given, takes precedence over the window that contains this
        // panel.
        Window owner = ownerSupplier != null ? ownerSupplier.get() : SwingUtilities.getWindowAncestor(this);
        ContainerIconPickerDialog.showDialog(owner, selectedPath, path -> {
            selectedPath = path;
            updatePreview();
        });
    }

    private void updatePreview() {
        // Reapplies the fixed size each time, so the square stays 60×60 whether it shows an icon
        // or the placeholder text.
        lockSquarePreviewSize(previewButton);
        if (hasSelection()) {
            ImageIcon icon = SvgLoader.loadSvgIcon(selectedPath, PREVIEW_PX, PREVIEW_PX);
            previewButton.setIcon(icon);
            previewButton.setText(null);
            previewButton.setBorder(new LineBorder(new Color(0, 102, 204), 2, true));
        } else {
            previewButton.setIcon(null);
            // The placeholder uses a bold 20-point "?" with a thin gray border, while a selection
            // gets a 2-pixel blue border.
            previewButton.setText("?");
            previewButton.setFont(Config.getAppFont().deriveFont(Font.BOLD, 20f));
            previewButton.setBorder(new LineBorder(PLACEHOLDER_BORDER, 1, true));
        }
    }
}
