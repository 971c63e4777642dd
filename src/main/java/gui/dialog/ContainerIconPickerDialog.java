/*
 * Shows a modal grid picker of the SVG icons listed by ContainerIconCatalog, five per row in a
 * scroll pane. showDialog blocks until the dialog closes, then returns selectedPath. Clicking an
 * icon stores its path and disposes, Cancel stores null, and closing the window keeps the
 * normalized initial selection. The button whose path equals that initial value gets a blue border
 * through markSelected. Hovering draws a gray border, which leaving removes on every button except
 * the selected one.
 */
package gui.dialog;

import core.Config;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.function.Consumer;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;

import util.ContainerIconCatalog;
import util.SvgLoader;

/**
 * Auswahl-Dialog fuer vordefinierte Container-Icons (Grid, ohne Text).
 */
public class ContainerIconPickerDialog extends JDialog {

    private static final int ICON_PX = 44;
    private static final int COLS = 5;
    private static final Color PANEL_BG = new Color(240, 240, 240);
    private static final Color SELECTED_BORDER = new Color(0, 102, 204);

    /**
     * Starts as the normalized initial selection and is what showDialog returns.
     */
    private String selectedPath;
    /**
     * Lets the hover exit handler leave the selected button's border alone.
     */
    private JButton selectedButton;

    public ContainerIconPickerDialog(Window owner, String initialSelection) {
        super(owner, "Icon auswählen", Dialog.ModalityType.APPLICATION_MODAL);
        this.selectedPath = ContainerIconCatalog.normalizePath(initialSelection);
        initUi();
        setMinimumSize(new Dimension(420, 360));
        pack();
        setLocationRelativeTo(owner);
    }

    public static String showDialog(Window owner, String initialSelection) {
        ContainerIconPickerDialog dialog = new ContainerIconPickerDialog(owner, initialSelection);
        dialog.setVisible(true);
        // Read only after the modal setVisible(true) returns, i.e. after an icon, Cancel or the
        // window close ended the dialog.
        return dialog.selectedPath;
    }

    /**
     * Shows the modal dialog and passes a non-null result to the callback.
     */
    public static void showDialog(Window owner, String initialSelection, Consumer<String> onSelected) {
        String result = showDialog(owner, initialSelection);
        // The callback is skipped when Cancel set null; closing the window can still pass on the
        // initial selection.
        if (result != null && onSelected != null) {
            onSelected.accept(result);
        }
    }

    private void initUi() {
        getContentPane().setBackground(PANEL_BG);
        setLayout(new BorderLayout(0, 8));

        JLabel hint = new JLabel("Bitte ein Icon auswählen:");
        hint.setFont(Config.getAppFont().deriveFont(Font.PLAIN, 13f));
        hint.setBorder(new EmptyBorder(16, 20, 0, 20));
        add(hint, BorderLayout.NORTH);

        // Zero rows means as many rows as the icon count needs, e.g. 12 icons → 3 rows of 5.
        JPanel grid = new JPanel(new GridLayout(0, COLS, 10, 10));
        grid.setBackground(PANEL_BG);
        grid.setBorder(new EmptyBorder(12, 20, 12, 20));

        for (String path : ContainerIconCatalog.getAllIconPaths()) {
            grid.add(createIconButton(path));
        }

        JScrollPane scroll = new JScrollPane(grid);
        scroll.setBorder(BorderFactory.createEmptyBorder());
        scroll.getViewport().setBackground(PANEL_BG);
        scroll.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        add(scroll, BorderLayout.CENTER);

        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.setBackground(PANEL_BG);
        buttons.setBorder(new EmptyBorder(0, 20, 16, 20));
        JButton btnCancel = new JButton("Abbrechen");
        btnCancel.setFont(Config.getAppFont().deriveFont(Font.PLAIN, 13f));
        btnCancel.addActionListener(e -> {
            selectedPath = null;
            dispose();
        });
        buttons.add(btnCancel);
        add(buttons, BorderLayout.SOUTH);
    }

    private JButton createIconButton(String path) {
        ImageIcon icon = SvgLoader.loadSvgIcon(path, ICON_PX, ICON_PX);
        JButton btn = new JButton(icon);
        btn.setToolTipText(null);
        btn.setFocusPainted(false);
        btn.setContentAreaFilled(false);
        btn.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
        btn.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        // Grid: uniform cell size for all icons
        int cell = ICON_PX + 16;
        btn.setPreferredSize(new Dimension(cell, cell));
        btn.setMinimumSize(new Dimension(cell, cell));
        btn.setMaximumSize(new Dimension(cell, cell));
        // Only a catalog path exactly equal to the normalized initial value is marked.
        if (path.equals(selectedPath)) {
            markSelected(btn, path);
        }
        btn.addActionListener(e -> {
            selectedPath = path;
            dispose();
        });
        btn.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseEntered(MouseEvent e) {
                // Entering draws a gray rounded 2 px border over whatever border the button had,
                // including the blue selection border.
                btn.setBorder(new LineBorder(new Color(180, 180, 180), 2, true));
            }

            @Override
            public void mouseExited(MouseEvent e) {
                if (btn != selectedButton) {
                    btn.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
                }
            }
        });
        return btn;
    }

    private void markSelected(JButton btn, String path) {
        // Clears the border of the previously selected button, if there was a different one,
        // before marking the new one.
        if (selectedButton != null && selectedButton != btn) {
            selectedButton.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
        }
        selectedButton = btn;
        selectedPath = path;
        btn.setBorder(new LineBorder(SELECTED_BORDER, 2, true));
    }
}
