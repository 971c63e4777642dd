/*
 * Fixed sizes and Swing helpers that give the production dialogs one layout. Form fields and
 * filter controls get a height of 36 px, and the Gebinde row area is a scroll pane locked to a
 * header plus five rows. Sizing goes bottom-up: field and section heights are fixed first,
 * applyScrollViewBottomInset adds bottom padding, then applyStandardDialogSize packs the dialog
 * around its scroll content and grows or caps it within the screen. Later content changes call
 * requestDialogRefit, which merges requests into one queued resize through a static flag shared by
 * all dialogs.
 */
package gui.util;

import core.Config;

import gui.component.LoadingPanel;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Window;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

import util.UIUtils;

/**
 * Einheitliche Abmessungen und Layout-Hilfen fuer alle Produktionskontierung-Dialoge:
 * Inhaltsbereich scrollbar, Gebinde-Liste immer mit {@link #STANDARD_GEBINDE_VISIBLE_ROWS}
 * sichtbaren Zeilen, Dialog-Groesse nach dem Scroll-Inhalt bemessen.
 */
public final class ProduktionDialogLayout {

    /** Maximale Anzahl sichtbarer Gebinde-Zeilen (anpassen fuer alle Produktionsdialoge). */
    public static final int MAX_GEBINDE_ZEILEN = 5;

    /** Identisch zu {@link #MAX_GEBINDE_ZEILEN} — gleiche Felderhoehe im Scroll-Inhalt. */
    public static final int STANDARD_GEBINDE_VISIBLE_ROWS = MAX_GEBINDE_ZEILEN;

    /** Abstand unter dem Scroll-Inhalt (Puffer vor {@code pack()}). */
    public static final int SCROLL_VIEW_BOTTOM_INSET = 16;

    /** Kleiner Sicherheitspuffer, damit die letzte Gebinde-Zeile vollständig sichtbar bleibt. */
    private static final int SCROLL_HEIGHT_SLACK = 8;

    /** Einheitliche Hoehe fuer Formularfelder in allen Produktionsdialogen. */
    public static final int GEBINDE_FORM_FIELD_HEIGHT = 36;

    /**
     * Data rows are field height plus vertical insets, 36 + 16 = 52 px. Five rows with the header
     * therefore need 32 + 5 × 52 = 292 px.
     */
    private static final int GEBINDE_HEADER_ROW_HEIGHT = 32;
    private static final int GEBINDE_ROW_INSETS_VERTICAL = 16;
    private static final int GEBINDE_DATA_ROW_HEIGHT = GEBINDE_FORM_FIELD_HEIGHT + GEBINDE_ROW_INSETS_VERTICAL;

    /**
     * True while a refit task is queued on the event thread. It is read and written only while
     * holding the lock on this class.
     */
    private static boolean dialogRefitScheduled;

    private ProduktionDialogLayout() {}

    /** Vereinheitlicht Combo- und Textfeldhoehe in einer Gebinde-Zeile. */
    public static void applyGebindeFormRowFieldHeights(JComboBox<?> gebindeCombo,
            JTextField... textFields) {
        // The combo gets the same rule as the text fields. A null combo or null array element is
        // skipped inside applyGebindeFormFieldHeight.
        applyGebindeFormFieldHeight(gebindeCombo);
        if (textFields == null) {
            return;
        }
        for (JTextField tf : textFields) {
            applyGebindeFormFieldHeight(tf);
        }
    }

    public static void applyGebindeFormFieldHeight(JComponent field) {
        if (field == null) {
            return;
        }
        // Only the height is fixed. The current preferred width is kept, or 120 px when it is
        // missing or zero. Minimum width 0 and unlimited maximum width let layouts stretch or
        // squeeze the field sideways but never change its 36 px height.
        Dimension pref = field.getPreferredSize();
        int width = pref != null && pref.width > 0 ? pref.width : 120;
        Dimension fixed = new Dimension(width, GEBINDE_FORM_FIELD_HEIGHT);
        field.setPreferredSize(fixed);
        field.setMinimumSize(new Dimension(0, GEBINDE_FORM_FIELD_HEIGHT));
        field.setMaximumSize(new Dimension(Integer.MAX_VALUE, GEBINDE_FORM_FIELD_HEIGHT));
    }

    /**
     * Achsen-Combo: Standard-Feldhoehe und mindestens 150 px Breite.
     */
    public static void applyProduktionsAchsenComboStyle(JComboBox<?> combo) {
        // The common height rule runs first and ignores null, then the width is raised. A
        // preferred width of 90 becomes 150, while 210 stays 210. Because width is never below
        // 150, the minimum width always comes out at 150.
        applyGebindeFormFieldHeight(combo);
        if (combo == null) {
            return;
        }
        Dimension pref = combo.getPreferredSize();
        int width = Math.max(150,
                pref != null && pref.width > 0 ? pref.width : 150);
        Dimension fixed = new Dimension(width, GEBINDE_FORM_FIELD_HEIGHT);
        combo.setPreferredSize(fixed);
        combo.setMinimumSize(new Dimension(Math.min(width, 150),
                GEBINDE_FORM_FIELD_HEIGHT));
        combo.setMaximumSize(new Dimension(Integer.MAX_VALUE, GEBINDE_FORM_FIELD_HEIGHT));
    }

    /** Vereinheitlicht Hoehe und seitliche Ausdehnung aller Schnellfilter-Bedienelemente. */
    public static void applyFilterBarControlHeights(JComponent... fields) {
        if (fields == null) {
            return;
        }
        for (JComponent field : fields) {
            applyGebindeFormFieldHeight(field);
            // For buttons the sizes just set are cleared, so getPreferredSize reports the width
            // the look and feel needs for the label. That width becomes both preferred and minimum
            // at 36 px, so the button never shrinks below its text.
            if (field instanceof JButton) {
                field.setPreferredSize(null);
                field.setMinimumSize(null);
                Dimension natural = field.getPreferredSize();
                int width = natural != null && natural.width > 0 ? natural.width : 120;
                Dimension fixed = new Dimension(width, GEBINDE_FORM_FIELD_HEIGHT);
                field.setPreferredSize(fixed);
                field.setMinimumSize(fixed);
                field.setMaximumSize(new Dimension(Integer.MAX_VALUE, GEBINDE_FORM_FIELD_HEIGHT));
            } else if (field != null) {
                // For other controls the maximum width is set to the preferred width (at least 1),
                // replacing the unlimited maximum set above, so they do not spread across the bar.
                // Null entries pass through both branches untouched.
                Dimension pref = field.getPreferredSize();
                field.setMaximumSize(new Dimension(Math.max(pref.width, 1), GEBINDE_FORM_FIELD_HEIGHT));
            }
        }
    }

    /** Feste Hoehe des scrollbaren Gebinde-Bereichs (nur Viewport; scrollt vertikal). */
    public static int computeGebindeRowsPanelMinHeight() {
        // Always sized for MAX_GEBINDE_ZEILEN rows, whatever the actual row count: 292 px with the
        // current constants.
        return computeGebindeRowsPanelContentHeight(MAX_GEBINDE_ZEILEN);
    }

    /** Hoehe der Button-Leiste unter der Gebinde-Section. */
    public static int computeGebindeAddButtonRowHeight() {
        // Fixed at 52 px, the same as one data row.
        return 52;
    }

    /** Reservierte Hoehe der Gebinde-Section (Zeilenbereich, optional plus Button-Leiste). */
    public static int computeGebindeSectionReservedHeight(boolean includeAddButtonRow) {
        // Example: 292 px for the rows alone, and 292 + 52 = 344 px with the button row.
        int height = computeGebindeRowsPanelMinHeight();
        if (includeAddButtonRow) {
            height += computeGebindeAddButtonRowHeight();
        }
        return height;
    }

    /**
     * Scrollt bei &gt; {@link #MAX_GEBINDE_ZEILEN} Zeilen vertikal; nie horizontal.
     *
     * @param rowsPanel Panel mit Header und Gebinde-Zeilen
     */
    public static JScrollPane wrapGebindeRowsForFixedViewport(JPanel rowsPanel) {
        // The rows panel sits in the NORTH slot of a BorderLayout wrapper. There it keeps its
        // preferred height and stays at the top when fewer than five rows exist, instead of being
        // stretched over the whole viewport.
        JPanel topAligned = new JPanel(new BorderLayout());
        topAligned.setOpaque(true);
        // The wrapper takes the background of an opaque rows panel; otherwise it is transparent so
        // the parent shows through.
        if (rowsPanel != null && rowsPanel.isOpaque()) {
            topAligned.setBackground(rowsPanel.getBackground());
        } else {
            topAligned.setOpaque(false);
        }
        if (rowsPanel != null) {
            topAligned.add(rowsPanel, BorderLayout.NORTH);
        }

        JScrollPane scroll = new JScrollPane(topAligned);
        scroll.setBorder(BorderFactory.createEmptyBorder());
        scroll.setOpaque(false);
        scroll.getViewport().setOpaque(true);
        if (rowsPanel != null && rowsPanel.isOpaque()) {
            scroll.getViewport().setBackground(rowsPanel.getBackground());
        }
        scroll.getViewport().setAlignmentY(Component.TOP_ALIGNMENT);
        // With horizontal scrolling off, the rows must fit the viewport width. The vertical bar
        // appears only once the rows exceed the locked height, and each wheel or arrow step
        // scrolls 16 px.
        scroll.setHorizontalScrollBarPolicy(javax.swing.ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        scroll.setVerticalScrollBarPolicy(javax.swing.ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
        scroll.getVerticalScrollBar().setUnitIncrement(16);
        // The height is locked after the view is installed, so the view's preferred width can be
        // read.
        lockGebindeRowsViewportHeight(scroll);
        return scroll;
    }

    /** Erzwingt standardmaessig sichtbare 5-Zeile-Hoehe des Gebindebereichs. */
    public static void lockGebindeRowsViewportHeight(JScrollPane scroll) {
        if (scroll == null) {
            return;
        }
        // Height is fixed as minimum, preferred and maximum at the five-row value. Width follows
        // the view's preferred width, or 1 when unknown, and min 0 with unlimited max leave the
        // actual width to the layout.
        int height = computeGebindeRowsPanelMinHeight();
        int width = 1;
        Component view = scroll.getViewport() != null ? scroll.getViewport().getView() : null;
        if (view != null) {
            Dimension pref = view.getPreferredSize();
            if (pref != null && pref.width > 0) {
                width = pref.width;
            }
        }
        Dimension fixed = new Dimension(width, height);
        scroll.setPreferredSize(fixed);
        scroll.setMinimumSize(new Dimension(0, height));
        scroll.setMaximumSize(new Dimension(Integer.MAX_VALUE, height));
    }

    /** Hoehe des Gebinde-Panels (Header + Zeilen), ohne Puffer unter dem Inhalt. */
    public static int computeGebindeRowsPanelContentHeight(int dataRowCount) {
        // Negative counts are clamped to zero, which gives just the 32 px header. Three rows give
        // 32 + 3 × 52 = 188 px.
        int rows = Math.max(0, dataRowCount);
        return GEBINDE_HEADER_ROW_HEIGHT + rows * GEBINDE_DATA_ROW_HEIGHT;
    }

    /**
     * Host fuer Gebinde-Zeilen und die Button-Leiste.
     * Der Bereich unter den sichtbaren Zeilen ist leer und greift die Gesamthoehe — kein Scroll-Container.
     */
    public static JPanel createGebindeSectionHost(JPanel gebindeRowsPanel,
            Component buttonPanel) {
        // Rows go NORTH and buttons SOUTH, with vertical glue in the centre taking any extra
        // height. In a fixed-height host this keeps the buttons at the bottom edge.
        JPanel host = new JPanel(new BorderLayout(0, 0));
        host.setOpaque(false);
        host.add(gebindeRowsPanel, BorderLayout.NORTH);
        host.add(Box.createVerticalGlue(), BorderLayout.CENTER);
        if (buttonPanel != null) {
            host.add(buttonPanel, BorderLayout.SOUTH);
        }
        return host;
    }

    /** Einheitliche Ladeanzeige beim Dialogoeffnen. */
    public static JPanel createDialogLoadingPanel(String statusText) {
        JPanel panel = new JPanel(new BorderLayout());
        panel.setBackground(Config.getAppContentBgColor());
        // Adds 24 px padding on every side around the loading indicator, on the app content
        // background.
        panel.setBorder(new EmptyBorder(24, 24, 24, 24));
        panel.add(new LoadingPanel(statusText), BorderLayout.CENTER);
        return panel;
    }

    /** Zeigt nach dem Laden die eigentliche Dialog-Kachel im CardLayout-Root. */
    public static void showDialogContentCard(JPanel contentRoot) {
        if (contentRoot == null) {
            return;
        }
        // Acts only on a CardLayout root whose content card was added under the name content; any
        // other layout is left untouched. revalidate and repaint make the newly shown card lay out
        // and draw.
        java.awt.LayoutManager layout = contentRoot.getLayout();
        if (layout instanceof CardLayout cardLayout) {
            cardLayout.show(contentRoot, "content");
            contentRoot.revalidate();
            contentRoot.repaint();
        }
    }

    /**
     * 16px Luft unter dem Scroll-Inhalt — vor {@link #applyStandardDialogSize}.
     */
    public static void applyScrollViewBottomInset(JPanel scrollView) {
        if (scrollView == null) {
            return;
        }
        // Replaces any existing border on the view. applyStandardDialogSize adds the view insets
        // to the scroll height, so the 16 px only count if this runs first.
        scrollView.setBorder(BorderFactory.createEmptyBorder(0, 0, SCROLL_VIEW_BOTTOM_INSET, 0));
    }

    /**
     * Gebinde-Section mit fester Gesamthoehe (Zeilenbereich + optionale Button-Reserve).
     */
    public static void applyGebindeSectionFixedHeight(JPanel gebindeSectionHost,
            boolean includeAddButtonRow) {
        if (gebindeSectionHost == null) {
            return;
        }
        int height = computeGebindeSectionReservedHeight(includeAddButtonRow);

        // Clearing all three sizes first makes getPreferredSize return the layout's natural width.
        // Without this, a width fixed by an earlier call would be read back and frozen.
        gebindeSectionHost.setPreferredSize(null);
        gebindeSectionHost.setMinimumSize(null);
        gebindeSectionHost.setMaximumSize(null);

        Dimension natural = gebindeSectionHost.getPreferredSize();
        int width = natural != null ? Math.max(natural.width, 0) : 0;
        // Height is fixed as minimum, preferred and maximum (292 or 344 px). Width stays free
        // between 0 and unlimited.
        gebindeSectionHost.setMinimumSize(new Dimension(0, height));
        gebindeSectionHost.setPreferredSize(new Dimension(width, height));
        gebindeSectionHost.setMaximumSize(new Dimension(Integer.MAX_VALUE, height));
    }

    /** Mindesthöhe fuer den Gebinde-Host der Produktionsdialoge. */
    public static void applyGebindeSectionStandardMinHeight(JPanel gebindeSectionHost) {
        applyGebindeSectionFixedHeight(gebindeSectionHost, false);
    }

    /** Wie {@link #applyGebindeSectionStandardMinHeight}; {@code dataRowCount} wird ignoriert. */
    public static void applyGebindeSectionHeight(JPanel gebindeSectionHost, int dataRowCount) {
        applyGebindeSectionFixedHeight(gebindeSectionHost, false);
    }

    /**
     * Waehlt die Dialog-Groesse passend zum sichtbaren Inhalt in der Scroll-Ansicht.
     */
    public static void applyStandardDialogSize(JDialog dialog,
            JScrollPane contentScrollPane, int screenMargin) {
        applyStandardDialogSize(dialog, contentScrollPane, screenMargin, null);
    }

    /**
     * Wie {@link #applyStandardDialogSize(JDialog, JScrollPane, int)}, zusätzlich mit
     * optionaler fester Breite.
     */
    public static void applyStandardDialogSize(JDialog dialog,
            JScrollPane contentScrollPane, int screenMargin, Integer preferredWidth) {
        if (dialog == null || contentScrollPane == null) {
            return;
        }
        // The whole fit runs on the event dispatch thread: at once when already on it, otherwise
        // queued.
        Runnable fit = () -> {
            contentScrollPane.setVerticalScrollBarPolicy(
                    javax.swing.ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);

            Component view = contentScrollPane.getViewport().getView();
            if (view != null) {
                // The view is invalidated and validated so that its preferred size reflects the
                // current rows before it is measured.
                view.invalidate();
                view.validate();
                Dimension viewPref = view.getPreferredSize();
                Insets viewInsets = view instanceof JComponent jc ? jc.getInsets() : new Insets(0, 0, 0, 0);
                // The scroll pane's preferred size becomes the full content. Width is no less than
                // the view's, and height is view height plus view insets plus 8 px slack. Example:
                // a 600 px view with the 16 px bottom inset gives 600 + 16 + 8 = 624 px, and pack
                // then sizes the dialog around it.
                int scrollW = Math.max(contentScrollPane.getPreferredSize().width, viewPref.width);
                int scrollH = viewPref.height + viewInsets.top + viewInsets.bottom
                        + SCROLL_HEIGHT_SLACK;
                contentScrollPane.setPreferredSize(new Dimension(scrollW, scrollH));
            }

            dialog.validate();
            dialog.pack();

            // A positive fixed width replaces only the packed width; the packed height is kept.
            if (preferredWidth != null && preferredWidth > 0) {
                dialog.setSize(preferredWidth, dialog.getHeight());
            }

            // Fitting to the screen may shrink the dialog below its packed size, so the resulting
            // viewport is checked next.
            UIUtils.fitDialogToUsableScreen(dialog, screenMargin);

            ensureScrollContentFullyVisible(dialog, contentScrollPane, screenMargin);
        };
        if (SwingUtilities.isEventDispatchThread()) {
            fit.run();
        } else {
            SwingUtilities.invokeLater(fit);
        }
    }

    /**
     * Passt den umgebenden Dialog einmalig (zusammengefasst) an den Inhalt an.
     * Scrollt intern, wenn der Inhalt nicht mehr passt.
     */
    public static void requestDialogRefit(Component source) {
        if (source == null) {
            return;
        }
        // Only components inside a JDialog are refit; frames and components without a window are
        // ignored.
        Window window = SwingUtilities.getWindowAncestor(source);
        if (!(window instanceof JDialog dialog)) {
            return;
        }
        // Checking and setting the flag under the class lock lets one queued task serve every
        // request until it runs. Because the flag is shared, requests from other dialogs are also
        // dropped while any refit is queued.
        synchronized (ProduktionDialogLayout.class) {
            if (dialogRefitScheduled) {
                return;
            }
            dialogRefitScheduled = true;
        }
        SwingUtilities.invokeLater(() -> {
            synchronized (ProduktionDialogLayout.class) {
                // The flag is cleared before the work starts, so requests triggered during this
                // refit queue a new one. A dialog disposed in the meantime is skipped.
                dialogRefitScheduled = false;
            }
            if (!dialog.isDisplayable()) {
                return;
            }
            // The first JScrollPane found in the content pane gets the content-based sizing with a
            // 12 px screen margin. Dialogs without one are just packed and fitted to the screen.
            JScrollPane scroll = findContentScrollPane(dialog.getContentPane());
            if (scroll != null) {
                applyStandardDialogSize(dialog, scroll, 12);
            } else {
                dialog.pack();
                UIUtils.fitDialogToUsableScreen(dialog, 12);
            }
        });
    }

    private static JScrollPane findContentScrollPane(Container root) {
        if (root == null) {
            return null;
        }
        // Depth-first pre-order search: the container itself is tested before its children, and
        // children in component order. The result is the outermost scroll pane on the first branch
        // that holds one.
        if (root instanceof JScrollPane sp) {
            return sp;
        }
        for (Component child : root.getComponents()) {
            if (child instanceof Container c) {
                JScrollPane found = findContentScrollPane(c);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Begrenzt die Scroll-Ansicht auf den sichtbaren Bereich, wenn der Inhalt größer bleibt
     * als der Viewport (z. B. viele Gebinde-Zeilen auf dem Bildschirm).
     */
    private static void ensureScrollContentFullyVisible(JDialog dialog,
            JScrollPane contentScrollPane, int screenMargin) {
        Component view = contentScrollPane.getViewport().getView();
        if (view == null) {
            return;
        }
        view.validate();
        // Content height includes the view's insets, the same measure applyStandardDialogSize
        // uses.
        int contentH = view.getPreferredSize().height;
        if (view instanceof JComponent jc) {
            Insets insets = jc.getInsets();
            contentH += insets.top + insets.bottom;
        }

        contentScrollPane.validate();
        // The scroll pane is validated first so the viewport height matches the dialog's actual
        // size. A height of 0 means it is not laid out yet, and in that case, or when the content
        // fits, nothing more is done.
        int viewportH = contentScrollPane.getViewport().getHeight();
        if (viewportH <= 0 || contentH <= viewportH) {
            contentScrollPane.setVerticalScrollBarPolicy(
                    javax.swing.ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
            return;
        }

        // Example: 900 px of content in a 700 px viewport gives missing = 208. A 750 px dialog is
        // asked to grow to 958 px, then fitted back within the usable screen.
        int missing = contentH - viewportH + SCROLL_HEIGHT_SLACK;
        Dimension size = dialog.getSize();
        dialog.setSize(size.width, size.height + missing);
        UIUtils.fitDialogToUsableScreen(dialog, screenMargin);

        contentScrollPane.validate();
        viewportH = contentScrollPane.getViewport().getHeight();
        // If screen limits still leave the viewport short, say 800 px for 900 px of content, the
        // scroll pane's preferred height is set to 800. The dialog then keeps that size and the
        // content scrolls vertically.
        if (contentH > viewportH && viewportH > 0) {
            int scrollW = Math.max(contentScrollPane.getWidth(), view.getPreferredSize().width);
            contentScrollPane.setPreferredSize(new Dimension(scrollW, viewportH));
            contentScrollPane.setVerticalScrollBarPolicy(
                    javax.swing.ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
            dialog.validate();
        }
    }
}
