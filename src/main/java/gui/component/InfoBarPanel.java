/*
 * Builds a status bar for one window: clickable icons on the left (info, template legal texts,
 * offline, limited online services, unreachable database, unverified business e-mail, notification
 * count) and a licence expiry notice on the right. The bar hides itself when none of these apply.
 * buildContent() throws away all children and rebuilds them from the current permissions, config,
 * connection state, notification count and licence, so every refresh reflects the state at that
 * moment. A static weak map from window to bar lets refreshInfoBarForWindow and refreshAllInfoBars
 * reach live bars. A NotificationService change listener either updates the badge in place or
 * triggers a full rebuild, and it is removed again, together with the map entry, when the window
 * is closed.
 */
package gui.component;

import core.AccessControl;
import core.AppBranding;
import core.Config;
import core.ConnectionManager;
import core.LicenseChecker;
import core.LizenzManager;
import core.ProductConfigurationManager;
import core.SharedConfigManager;
import core.UserPermission;

import gui.dialog.NotificationDialog;
import gui.dialog.VerificationDialog;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import model.Kunde;

import service.KundeService;
import service.NotificationService;

import util.LogManager;

/**
 * Globale Infoleiste.
 * Nutzt Window-basierte Instanz-Registry für refreshAllInfoBars().
 */
public class InfoBarPanel extends JPanel {

    /** Registry für refreshAllInfoBars() – Weak-Referenzen, gelöscht bei Fenster-Schließen. */
    private static final Map<Window, InfoBarPanel> INSTANCE_BY_WINDOW = new WeakHashMap<>();

    /**
     * Owner window; used as the registry key and as the parent for every dialog. It may be null,
     * in which case the bar is neither registered nor given a close listener.
     */
    private final Window parent;
    /**
     * Dereferenced without a null check in buildContent (for users with config rights) and in
     * showLizenzPopup. Only showInfoBarPopup tolerates null.
     */
    private final LizenzManager lizenz;
    /**
     * Replaced by a new panel on every build; the old one is dropped by removeAll().
     */
    private JPanel leftPanel;
    /**
     * Recomputed on every build and used as one of the inputs that decide whether the whole bar is
     * visible.
     */
    private boolean footerHasRightMessage;
    /** Badge für Benachrichtigungen – nur erzeugt wenn CONFIG_ALLGEMEIN/CONFIG_KRITISCH. */
    private JLabel notificationBadgeLabel;
    /**
     * Holds the notification state from the last build or badge update. updateNotificationBadge
     * compares against it to choose between an in-place update and a rebuild.
     */
    private boolean hasNotifications;
    /**
     * Listener für Badge-Update bei NotificationService-Änderungen.
     */
    private final Runnable notificationListener = this::updateNotificationBadge;
    /** Nach erstem buildContent() true – erst dann nutzen wir in-place UI-Update statt Neuaufbau. */
    private boolean contentBuilt = false;

    /**
     * The constructor builds the content before registering and listening, so the badge listener
     * and registry refreshes always see a fully built bar.
     */
    public InfoBarPanel(Window parent, LizenzManager lizenz) {
        this.parent = parent;
        this.lizenz = lizenz;

        setLayout(new BorderLayout());
        setBorder(BorderFactory.createEmptyBorder(10, 15, 10, 15));
        // A width of 0 leaves the width to the surrounding layout; only the height of 50 is
        // requested.
        setPreferredSize(new Dimension(0, 50));
        // Grauer Hintergrund für klare Abgrenzung zum Content
        setBackground(new java.awt.Color(240, 240, 240));

        buildContent();
        // Set only after the first build; updateNotificationBadge ignores calls while this is
        // false.
        contentBuilt = true;
        if (parent != null) {
            // The map is locked because WeakHashMap is not thread-safe and the static refresh
            // methods read it too.
            synchronized (INSTANCE_BY_WINDOW) {
                INSTANCE_BY_WINDOW.put(parent, this);
            }
        }
        // Bei Änderungen im NotificationService nur das Badge aktualisieren
        NotificationService.getInstance().addChangeListener(notificationListener);
        // Requests a non-blocking reload of notifications, so the constructor does not wait for
        // the service. The count shown at first comes from the build above.
        NotificationService.getInstance().refreshAsync();
        if (parent != null) {
            // windowClosed, not windowClosing, is used, so cleanup happens once the window is
            // actually disposed. Removing the listener stops the service from calling into a dead
            // bar and from keeping it reachable.
            parent.addWindowListener(new WindowAdapter() {
                @Override
                public void windowClosed(WindowEvent e) {
                    NotificationService.getInstance().removeChangeListener(notificationListener);
                    synchronized (INSTANCE_BY_WINDOW) {
                        INSTANCE_BY_WINDOW.remove(parent);
                    }
                }
            });
        }
    }

    /** Aktualisiert die InfoLeiste für das angegebene Container-Fenster (z. B. nach Konfiguration ändern). */
    public static void refreshInfoBarForWindow(java.awt.Window w) {
        // A null window is ignored silently. The same happens for a window that has no registered
        // bar.
        if (w == null) {
            return;
        }
        InfoBarPanel bar;
        // Only the lookup is done under the lock; the rebuild itself is queued on the event
        // thread.
        synchronized (INSTANCE_BY_WINDOW) {
            bar = INSTANCE_BY_WINDOW.get(w);
        }
        if (bar != null) {
            // Always queued, even when called on the event thread, so the rebuild runs after the
            // current event has finished.
            SwingUtilities.invokeLater(bar::refresh);
        }
    }

    /** Aktualisiert alle registrierten InfoLeisten (z. B. nach Konfiguration ändern). */
    public static void refreshAllInfoBars() {
        // One job: first reload the notifications, then rebuild every bar, so that the counts read
        // by buildContent are current.
        Runnable r = () -> {
            try {
                // Runs synchronously here, unlike refreshAsync in the constructor. A failure is
                // only logged and the bars are still rebuilt with the old count.
                NotificationService.getInstance().refresh();
            } catch (Exception e) {
                LogManager.getInstance().logDebug("InfoBarPanel.refreshAllInfoBars: " + e.getMessage());
            }
            List<InfoBarPanel> copy;
            synchronized (INSTANCE_BY_WINDOW) {
                // The values are copied under the lock and the bars are rebuilt outside it. This
                // keeps the lock short and avoids iterating the map while a windowClosed handler
                // removes an entry.
                copy = new ArrayList<>(INSTANCE_BY_WINDOW.values());
            }
            for (InfoBarPanel bar : copy) {
                if (bar != null) {
                    bar.refresh();
                }
            }
        };
        // On the event thread the job runs at once; from any other thread it is queued, because
        // buildContent touches Swing components.
        if (SwingUtilities.isEventDispatchThread()) {
            r.run();
        } else {
            SwingUtilities.invokeLater(r);
        }
    }

    /** Baut den Inhalt der Leiste neu auf. */
    private void buildContent() {
        // The badge reference is cleared first so it never points into discarded content. It is
        // set again below only if the mailbox is shown.
        notificationBadgeLabel = null;
        // Drops all old children together with their mouse listeners, so rebuilding never
        // duplicates icons.
        removeAll();

        leftPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 10, 0));
        leftPanel.setOpaque(false);

        // Info-Icon – gleiche Icon-Größe wie Mailbox für einheitliches Layout
        final int infoIconSize = 24;
        // If an icon fails to load, its label is left out silently. This pattern repeats for every
        // icon below; except for the notification icon, the matching flag still counts toward the
        // bar's visibility.
        ImageIcon ausrufIcon = util.SvgLoader.loadSvgIcon(
                "/rsc/Icon/svg/ausruf.svg", infoIconSize, infoIconSize);
        if (ausrufIcon != null) {
            JLabel ausrufLabel = new JLabel(ausrufIcon);
            ausrufLabel.setToolTipText("Klicken für Details");
            ausrufLabel.setCursor(new Cursor(Cursor.HAND_CURSOR));
            ausrufLabel.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseClicked(MouseEvent e) {
                    showInfoBarPopup();
                }
            });
            leftPanel.add(ausrufLabel);
        }

        // Vertikaler Trenner
        JSeparator verticalSeparator = new JSeparator(JSeparator.VERTICAL);
        // Fixed at 2 by 28 pixels, because a vertical separator has no useful preferred height
        // inside a FlowLayout.
        verticalSeparator.setPreferredSize(new Dimension(2, 28));
        leftPanel.add(verticalSeparator);
        leftPanel.add(Box.createHorizontalStrut(15));

        // Permissions are read anew on every build, so a change of user rights shows after the
        // next refresh.
        boolean canEditLegal = AccessControl.hasPermission(UserPermission.CONFIG_ALLGEMEIN);
        boolean canEditBetrieb = AccessControl.hasPermission(UserPermission.BETRIEBSANGABEN);
        // Service-Hinweise, Benachrichtigungen und Lizenzinfos nur mit CONFIG_ALLGEMEIN oder CONFIG_KRITISCH
        boolean canSeeServiceAlerts = AccessControl.hasPermission(UserPermission.CONFIG_ALLGEMEIN)
                || AccessControl.hasPermission(UserPermission.CONFIG_KRITISCH);

        // DB-Runtime hier frisch nachladen, damit die InfoBar nach Konfigwechsel nicht statisch bleibt.
        SharedConfigManager.reloadLegalTextsFromDatabase();

        // Standard-Icons für Rechtstexte links – nur für Benutzer mit Konfigurationsrechten
        boolean standardAgb = Config.isStandardAgbActive();
        boolean standardDatenschutz = Config.isStandardDatenschutzActive();
        // Example: with legal rights, standard AGB active and standard privacy statement inactive,
        // the icon appears with the AGB-only tooltip. Without legal rights it never appears.
        boolean showStandardLegalIcon = canEditLegal && (standardAgb || standardDatenschutz);
        if (showStandardLegalIcon) {
            ImageIcon contractIcon = util.SvgLoader.loadSvgIcon(
                    "/rsc/Icon/svg/contract.svg", 24, 24);
            if (contractIcon != null) {
                JLabel contractLabel = new JLabel(contractIcon);
                contractLabel.setToolTipText(buildStandardLegalTooltip(standardAgb, standardDatenschutz));
                contractLabel.setCursor(new Cursor(Cursor.HAND_CURSOR));
                contractLabel.addMouseListener(new MouseAdapter() {
                    @Override
                    public void mouseClicked(MouseEvent e) {
                        // The popup receives the flags captured at build time, so it describes the
                        // state of the last build, not the current one.
                        showStandardLegalPopup(standardAgb, standardDatenschutz);
                    }
                });
                leftPanel.add(contractLabel);
                leftPanel.add(Box.createHorizontalStrut(10));
            }
        }

        // Internetverbindung prüfen – ohne Verbindung wird ein Offline-Hinweis angezeigt
        boolean internetOk = ConnectionManager.isGeneralInternetAvailable();
        
        // Offline-Status in Infoleiste anzeigen
        if (!internetOk) {
            ImageIcon wifiXmarkIcon = util.SvgLoader.loadSvgIcon(
                    "/rsc/Icon/svg/wifi-xmark.svg", 24, 24);
            if (wifiXmarkIcon != null) {
                JLabel wifiXmarkLabel = new JLabel(wifiXmarkIcon);
                wifiXmarkLabel.setToolTipText("Keine Internetverbindung – Klicken für Info");
                wifiXmarkLabel.setCursor(new Cursor(Cursor.HAND_CURSOR));
                wifiXmarkLabel.addMouseListener(new MouseAdapter() {
                    @Override
                    public void mouseClicked(MouseEvent e) {
                        LicenseChecker.showOfflineModeInfo(parent);
                    }
                });
                leftPanel.add(wifiXmarkLabel);
                leftPanel.add(Box.createHorizontalStrut(10));
            }
        }
        
        // Service-Probleme-Icon: nur für Benutzer mit CONFIG_ALLGEMEIN/CONFIG_KRITISCH anzeigen.
        boolean hasServiceIssues = false;
        // Online services are checked only when general internet access works, so the offline icon
        // and the storm icon are never shown together.
        if (canSeeServiceAlerts && internetOk) {
            StringBuilder serviceTooltip = new StringBuilder("Eingeschränkte Online-Dienste:");
            if (!ConnectionManager.isModuleCatalogReachable()) {
                serviceTooltip.append("\n• Modul-Katalog nicht erreichbar");
                hasServiceIssues = true;
            }
            // The second bullet is added only when the first did not apply, so the tooltip has at
            // most one bullet. Example: catalog reachable but internet check failing gives only
            // "Externe Dienste…"; catalog unreachable gives only the catalog bullet.
            if (!ConnectionManager.isInternetAvailable() && !hasServiceIssues) {
                serviceTooltip.append("\n• Externe Dienste nicht vollständig verfügbar");
                hasServiceIssues = true;
            }

            if (hasServiceIssues) {
                ImageIcon stormIcon = util.SvgLoader.loadSvgIcon(
                        "/rsc/Icon/svg/thunderstorm-risk.svg", 24, 24);
                if (stormIcon != null) {
                    JLabel stormLabel = new JLabel(stormIcon);
                    stormLabel.setToolTipText(serviceTooltip.toString());
                    // This icon has a tooltip only; unlike the others it has no click handler.
                    leftPanel.add(stormLabel);
                    leftPanel.add(Box.createHorizontalStrut(10));
                }
            }
        }

        // Datenbank-Status: Infoicon wenn die konfigurierte Verbindung derzeit nicht erreichbar ist.
        boolean dbOk = false;
        try {
            dbOk = ProductConfigurationManager.getInstance().isConnectionAvailable();
        } catch (Exception e) {
            LogManager.getInstance().logDebug("InfoBar: DB-Status nicht prüfbar: " + e.getMessage());
        }
        if (!dbOk) {
            ImageIcon dbIcon = util.SvgLoader.loadSvgIcon(
                    "/rsc/Icon/svg/database-management.svg", 24, 24);
            if (dbIcon != null) {
                JLabel dbLabel = new JLabel(dbIcon);
                dbLabel.setToolTipText(Config.getDatabaseUnavailableTooltip());
                dbLabel.setCursor(new Cursor(Cursor.HAND_CURSOR));
                dbLabel.addMouseListener(new MouseAdapter() {
                    @Override
                    public void mouseClicked(MouseEvent e) {
                        showDbProblemPopup();
                    }
                });
                leftPanel.add(dbLabel);
                leftPanel.add(Box.createHorizontalStrut(10));
            }
        }
        
        boolean emailVerified = Config.isBetriebEmailVerified();
        
        // Verifizierungs-Icon nur wenn E-Mail nicht verifiziert, Internet verfügbar und Betriebsangaben-Rechte vorhanden
        boolean showEmailVerify = canEditBetrieb && !emailVerified && internetOk;
        if (showEmailVerify) {
            ImageIcon umschlagIcon = util.SvgLoader.loadSvgIcon(
                    "/rsc/Icon/svg/envelope.svg", 24, 24);
            if (umschlagIcon != null) {
                JLabel umschlagLabel = new JLabel(umschlagIcon);
                umschlagLabel.setToolTipText("E-Mail-Adresse wurde noch nicht verifiziert. Klicken Sie hier, um die Verifizierung durchzuführen.");
                umschlagLabel.setCursor(new Cursor(Cursor.HAND_CURSOR));
                umschlagLabel.addMouseListener(new MouseAdapter() {
                    @Override
                    public void mouseClicked(MouseEvent e) {
                        openVerificationDialog();
                    }
                });
                leftPanel.add(umschlagLabel);
                leftPanel.add(Box.createHorizontalStrut(10));
            }
        }

        // Benachrichtigungs-Icon (mailbox-envelope) – nur wenn Benachrichtigungen vorhanden
        // UND Benutzer Konfigurationsrechte hat
        int notifCount = canSeeServiceAlerts
                ? service.NotificationService.getInstance().getCount() : 0;
        hasNotifications = notifCount > 0;
        // The icon is loaded only when there are notifications. With no icon the wrapper is
        // skipped and notificationBadgeLabel stays null.
        ImageIcon mailboxIcon = hasNotifications
                ? util.SvgLoader.loadSvgIcon("/rsc/Icon/svg/mailbox-envelope.svg", 24, 24)
                : null;
        if (mailboxIcon != null) {
            // Wrapper mit null Layout für Badge-Overlay
            JPanel notifWrapper = new JPanel(null) {
                @Override
                public Dimension getPreferredSize() {
                    return new Dimension(34, 28);
                }
            };
            notifWrapper.setOpaque(false);

            JLabel mailboxLabel = new JLabel(mailboxIcon);
            mailboxLabel.setBounds(0, 2, 24, 24);
            notifWrapper.add(mailboxLabel);

            // Badge mit Hintergrundfarbe je nach Schweregrad
            notificationBadgeLabel = new JLabel(String.valueOf(notifCount), SwingConstants.CENTER) {
                @Override
                protected void paintComponent(java.awt.Graphics g) {
                    // A circle is drawn only for a non-empty text other than "0". Its colour is
                    // chosen on every paint from live counts: any error wins, then any warning,
                    // otherwise the special-action colour.
                    if (getText() != null && !getText().isEmpty() && !"0".equals(getText())) {
                        Graphics2D g2 = (Graphics2D) g.create();
                        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                                RenderingHints.VALUE_ANTIALIAS_ON);
                        int w = getWidth(), h = getHeight();
                        int errorCount = service.NotificationService.getInstance()
                                .getCountBySeverity(service.NotificationService.Severity.ERROR);
                        int warningCount = service.NotificationService.getInstance()
                                .getCountBySeverity(service.NotificationService.Severity.WARNING);
                        if (errorCount > 0) {
                            g2.setColor(gui.DesignTokens.COLOR_ERROR);
                        } else if (warningCount > 0) {
                            g2.setColor(gui.DesignTokens.COLOR_WARNING);
                        } else {
                            g2.setColor(gui.DesignTokens.COLOR_SPECIAL_ACTION);
                        }
                        // The circle fills the 17×17 label, and super.paintComponent is called
                        // afterwards so the digits are drawn on top of it.
                        g2.fillOval(0, 0, w, h);
                        g2.dispose();
                    }
                    super.paintComponent(g);
                }
            };
            notificationBadgeLabel.setFont(Config.getAppFont().deriveFont(Font.BOLD, 9f));
            notificationBadgeLabel.setForeground(java.awt.Color.WHITE);
            notificationBadgeLabel.setBounds(16, 0, 17, 17);
            // In this branch the count is always above 0; the call sets the starting state that
            // updateNotificationBadge later changes.
            notificationBadgeLabel.setVisible(notifCount > 0);
            notifWrapper.add(notificationBadgeLabel);

            notifWrapper.setCursor(new Cursor(Cursor.HAND_CURSOR));
            // Example: 1 gives "1 Benachrichtigung"; 3 gives "3 Benachrichtigungen".
            notifWrapper.setToolTipText(notifCount > 0
                    ? notifCount + " Benachrichtigung" + (notifCount > 1 ? "en" : "")
                    : "Keine Benachrichtigungen");
            notifWrapper.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseClicked(MouseEvent e) {
                    NotificationDialog.showDialog(parent);
                }
            });
            leftPanel.add(notifWrapper);
        }

        add(leftPanel, BorderLayout.WEST);

        // Rechte Seite: Lizenzinformationen nur für Benutzer mit Konfigurationsrechten
        JPanel rightPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 5, 0));
        rightPanel.setOpaque(false);

        String lizenzText = null;
        boolean showLizenzIcon = false;
        if (canSeeServiceAlerts) {
            // In demo mode the status text is always shown. The days from today to the validity
            // date are counted; for example, a date three days ahead gives 3, which is at most 5,
            // so the background turns pale yellow.
            if (lizenz.isDemoModus()) {
                lizenzText = lizenz.getLizenzStatusText();
                showLizenzIcon = true;
                long restTage = java.time.LocalDate.now().until(
                        java.time.LocalDate.parse(lizenz.getGueltigkeit()), java.time.temporal.ChronoUnit.DAYS);
                if (restTage <= 5) {
                    setBackground(new java.awt.Color(255, 255, 180));
                }
            } else {
                long verbleibendeTage = lizenz.getVerbleibendeTage();
                // For full licences the notice appears only from 30 days down to 1 day. For
                // example, 12 gives "Lizenz läuft in 12 Tagen ab", while 31, 0 or negative values
                // give no notice.
                if (verbleibendeTage <= 30 && verbleibendeTage > 0) {
                    lizenzText = String.format("Lizenz läuft in %d Tagen ab", verbleibendeTage);
                    showLizenzIcon = true;
                }
            }
        }
        
        // Lizenzzeile nur anzeigen wenn Icon vorgesehen
        if (showLizenzIcon && lizenzText != null) {
            // Set before the icon is loaded, so the text label and the visibility flag still apply
            // when the icon is missing.
            footerHasRightMessage = true;
            ImageIcon lizenzIcon = util.SvgLoader.loadSvgIcon(
                    "/rsc/Icon/svg/license.svg", 20, 20);
            if (lizenzIcon != null) {
                JLabel lizenzIconLabel = new JLabel(lizenzIcon);
                lizenzIconLabel.setToolTipText("Klicken für Lizenzdetails");
                lizenzIconLabel.setCursor(new Cursor(Cursor.HAND_CURSOR));
                lizenzIconLabel.addMouseListener(new MouseAdapter() {
                    @Override
                    public void mouseClicked(MouseEvent e) {
                        showLizenzPopup();
                    }
                });
                rightPanel.add(lizenzIconLabel);
            }
            JLabel lizenzTextLabel = new JLabel(lizenzText);
            lizenzTextLabel.setFont(Config.getAppFont().deriveFont(Font.ITALIC, 11f));
            lizenzTextLabel.setToolTipText("Klicken für Lizenzdetails");
            lizenzTextLabel.setCursor(new Cursor(Cursor.HAND_CURSOR));
            lizenzTextLabel.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseClicked(MouseEvent e) {
                    showLizenzPopup();
                }
            });
            rightPanel.add(lizenzTextLabel);
            // The right panel is added only here; removeAll() above has already cleared any
            // earlier one, so the EAST slot stays empty otherwise.
            add(rightPanel, BorderLayout.EAST);
        } else {
            // Keine rechte Seite anzeigen wenn keine Lizenz-Nachricht vorhanden
            footerHasRightMessage = false;
        }

        // InfoLeiste nur sichtbar wenn Icons links oder Text/Icon rechts vorhanden
        boolean hasAnyMessage = showStandardLegalIcon || showEmailVerify
                || footerHasRightMessage || !internetOk || !dbOk || hasServiceIssues
                || hasNotifications;
        setVisible(hasAnyMessage);

        // Both calls are needed after removeAll/add so that Swing lays out and paints the new
        // children.
        revalidate();
        repaint();
    }

    /**
     * Baut die Infoleiste komplett neu auf (legt neue JLabels und Mouse-Listener an).
     */
    public void refresh() {
        // Used by the registry refreshes and after a successful verification. It must run on the
        // event thread, as the static methods ensure.
        buildContent();
    }

/**
  * Aktualisiert Badge-Zahl und Sichtbarkeit; ein Neuaufbau erfolgt nur, wenn sich das
  * Vorhandensein von Benachrichtigungen ändert. Wird als Change-Listener des NotificationService aufgerufen.
  */
 private void updateNotificationBadge() {
     // Ignored before the first build and when the bar is not displayable, for example after its
     // window has been disposed.
     if (!contentBuilt || !isDisplayable()) return;
     boolean canSeeServiceAlerts = AccessControl.hasPermission(UserPermission.CONFIG_ALLGEMEIN)
             || AccessControl.hasPermission(UserPermission.CONFIG_KRITISCH);
     // Uses the same permission rule as buildContent, so both paths agree on whether a count
     // exists.
     int count = canSeeServiceAlerts
             ? service.NotificationService.getInstance().getCount() : 0;
     boolean hadNotifications = hasNotifications;
     hasNotifications = count > 0;
     // The mailbox wrapper exists only while the count is above 0, so moving across zero needs a
     // rebuild. Example: 0 to 2 rebuilds the bar, while 2 to 5 only changes the badge text to "5".
     if (hadNotifications != hasNotifications) {
         buildContent();
         return;
     }
     // This is null when no mailbox was built; with an unchanged state there is then nothing to
     // update.
     if (notificationBadgeLabel != null) {
         notificationBadgeLabel.setText(String.valueOf(count));
         notificationBadgeLabel.setVisible(count > 0);
         notificationBadgeLabel.repaint();
         // The tooltip sits on the wrapper panel, not on the badge, so it is updated through the
         // badge's parent.
         java.awt.Container wrapper = notificationBadgeLabel.getParent();
         if (wrapper instanceof JComponent) {
             ((JComponent) wrapper).setToolTipText(count > 0
                     ? count + " Benachrichtigung" + (count > 1 ? "en" : "")
                     : "Keine Benachrichtigungen");
         }
     }
 }

    /**
     * Lädt ein Icon.
     */
    private ImageIcon loadIcon(String path, int width, int height) {
        // Loads a raster icon from the classpath. On failure it logs a warning and returns null,
        // leaving the caller to skip the label.
        ImageIcon icon = util.UIUtils.loadClasspathRasterIcon(path, width, height);
        if (icon == null) {
            LogManager.getInstance().logWarning("Icon nicht gefunden oder nicht lesbar: " + path);
        }
        return icon;
    }

    /** Öffnet das Verifizierungsdialog. */
    private void openVerificationDialog() {
        // Prüfe Internet-Verbindung
        if (!ConnectionManager.isInternetAvailable()) {
            JOptionPane.showMessageDialog(
                util.UIUtils.dialogParent(parent),
                "Verifizierung ist ohne Internetverbindung nicht verfügbar.",
                "Keine Internetverbindung",
                JOptionPane.WARNING_MESSAGE
            );
            return;
        }
        
        try {
            // Lade Betriebs-E-Mail aus Datenbank
            String email = null;
            try {
                KundeService kundeService = new KundeService();
                // A lookup failure is only logged and then handled like a missing address, through
                // the warning below.
                Kunde kunde = kundeService.findById(1L); // Betriebsdaten haben immer ID = 1
                if (kunde != null && kunde.getEmail() != null && !kunde.getEmail().trim().isEmpty()) {
                    email = kunde.getEmail().trim();
                }
            } catch (Exception e) {
                LogManager.getInstance().logWarning("Fehler beim Laden der Betriebs-E-Mail: " + e.getMessage());
            }
            
            // The address is already trimmed, so blank values also end up in this warning.
            if (email == null || email.isEmpty()) {
                JOptionPane.showMessageDialog(
                    util.UIUtils.dialogParent(parent),
                    "Keine E-Mail-Adresse für den Betrieb gefunden.\n"
                    + "Bitte geben Sie zuerst eine E-Mail-Adresse in den Betriebsangaben ein.",
                    "Keine E-Mail-Adresse",
                    JOptionPane.WARNING_MESSAGE
                );
                return;
            }
            
            // Öffne Verifizierungsdialog
            JFrame frame = parent instanceof JFrame ? (JFrame) parent : null;
            boolean verified = VerificationDialog.showVerificationDialog(frame, email, false, true);
            
            if (verified) {
                // Aktualisiere InfoLeiste nach erfolgreicher Verifizierung
                SwingUtilities.invokeLater(this::refresh);
            }
        } catch (Exception e) {
            // The outer catch turns any other failure into a log entry plus an error dialog, so a
            // click never lets an exception escape.
            LogManager.getInstance().logError("Fehler beim Öffnen des Verifizierungsdialogs", e);
            JOptionPane.showMessageDialog(
                util.UIUtils.dialogParent(parent),
                "Fehler beim Öffnen des Verifizierungsdialogs: " + e.getMessage(),
                "Fehler",
                JOptionPane.ERROR_MESSAGE
            );
        }
    }

    /** Popup-Dialog bei Klick auf DB-Problem-Icon in der Infoleiste. */
    private void showDbProblemPopup() {
        // The message text comes from Config, matching the tooltip source used in buildContent.
        JOptionPane.showMessageDialog(
            util.UIUtils.dialogParent(parent),
            Config.buildDatabaseUnavailableDialogMessage(),
            "Datenbank-Problem",
            JOptionPane.WARNING_MESSAGE);
    }

    /** Tooltip-Text für das Standard-AGB/DS-Icon in der Infoleiste. */
    private static String buildStandardLegalTooltip(boolean standardAgb, boolean standardDatenschutz) {
        // If both flags are false, the method falls through to the privacy-statement text.
        // buildContent calls it only when at least one flag is set.
        if (standardAgb && standardDatenschutz) {
            return "Standard-AGB und Standard-Datenschutzerklärung aktiv (Vorlage). Klicken für Details.";
        }
        if (standardAgb) {
            return "Standard-AGB aktiv (Vorlage). Klicken für Details.";
        }
        return "Standard-Datenschutzerklärung aktiv (Vorlage). Klicken für Details.";
    }

    /** Popup-Dialog bei Klick auf Standard-AGB/DS-Icon in der Infoleiste. */
    private void showStandardLegalPopup(boolean standardAgb, boolean standardDatenschutz) {
        StringBuilder msg = new StringBuilder();
        msg.append("Rechtstexte – Vorlage\n\n");
        // The else branch assumes the privacy flag is set; this holds because the icon exists only
        // when at least one flag is true.
        if (standardAgb && standardDatenschutz) {
            msg.append("Es sind die Standard-AGB und die Standard-Datenschutzerklärung aktiv.\n");
        } else if (standardAgb) {
            msg.append("Es sind die Standard-AGB aktiv.\n");
        } else {
            msg.append("Es ist die Standard-Datenschutzerklärung aktiv.\n");
        }
        msg.append("Diese Texte sind nicht rechtskräftig und dienen nur als Vorlage.\n");
        msg.append("Bitte passen Sie sie im Administrationsbereich unter\n");
        msg.append("„Konfiguration“ > „Allgemeine Einstellungen“ > „AGB & Datenschutz“ an Ihren Betrieb an.");
        JOptionPane.showMessageDialog(
            util.UIUtils.dialogParent(parent),
            msg.toString(),
            "Rechtstexte",
            JOptionPane.INFORMATION_MESSAGE);
    }

    /** Popup-Dialog bei Klick auf Ausrufezeichen-Icon. */
    private void showInfoBarPopup() {
        // Unlike the legal-text popup, this one reads permissions and config at click time rather
        // than at build time.
        StringBuilder msg = new StringBuilder();
        msg.append("Cidaris – Informationen\n\n");
        msg.append("Version: ").append(Config.getVersion()).append("\n");
        String lizenznehmer = lizenz != null ? lizenz.getLizenznehmer() : null;
        // Falls back to the configured licensee when the licence has no usable name. Example:
        // "Unlizenzierte Version" leads to Config.getLicensee(); if that is blank too, the line is
        // left out.
        if (lizenznehmer == null || lizenznehmer.trim().isEmpty() || "Unlizenzierte Version".equals(lizenznehmer)) {
            lizenznehmer = Config.getLicensee();
        }
        if (lizenznehmer != null && !lizenznehmer.trim().isEmpty()) {
            msg.append("Lizenznehmer: ").append(lizenznehmer.trim()).append("\n");
        }
        // The expiry date is shown only when a licence object exists; the date is formatted as
        // dd.MM.yyyy.
        if (lizenz != null) {
            msg.append("Lizenz gültig bis: ").append(lizenz.getGueltigkeitFormatted(
                    java.time.format.DateTimeFormatter.ofPattern("dd.MM.yyyy"))).append("\n");
        }
        msg.append("\n");
        boolean canEditBetrieb = AccessControl.hasPermission(UserPermission.BETRIEBSANGABEN);
        boolean canEditLegal = AccessControl.hasPermission(UserPermission.CONFIG_ALLGEMEIN);

        // The same permission and verification checks as the envelope icon, but internet access
        // only changes the hint text here.
        if (canEditBetrieb && !Config.isBetriebEmailVerified()) {
            msg.append("• E-Mail-Adresse des Betriebs wurde noch nicht verifiziert.\n");
            if (ConnectionManager.isInternetAvailable()) {
                msg.append("  Klicken Sie auf das Umschlag-Icon, um die Verifizierung durchzuführen.");
            } else {
                msg.append("  Verifizierung ist ohne Internetverbindung derzeit nicht verfügbar.");
            }
        }
        // These bullets mirror the contract icon's condition, with the flags read fresh from
        // Config.
        if (canEditLegal) {
            boolean popAgb = Config.isStandardAgbActive();
            boolean popDs = Config.isStandardDatenschutzActive();
            if (popAgb && popDs) {
                msg.append("• Standard-AGB und Standard-Datenschutzerklärung aktiv (Vorlage)"
                        + " – bitte unter Konfiguration > Allgemeine Einstellungen > AGB & Datenschutz prüfen.\n");
            } else if (popAgb) {
                msg.append("• Standard-AGB aktiv (Vorlage)"
                        + " – bitte unter Konfiguration > Allgemeine Einstellungen > AGB & Datenschutz prüfen.\n");
            } else if (popDs) {
                msg.append("• Standard-Datenschutzerklärung aktiv (Vorlage)"
                        + " – bitte unter Konfiguration > Allgemeine Einstellungen > AGB & Datenschutz prüfen.\n");
            }
        }

        JOptionPane.showMessageDialog(
            util.UIUtils.dialogParent(parent),
            msg.toString(),
            "Informationen",
            JOptionPane.INFORMATION_MESSAGE
        );
    }

    /** Zeigt Dialog mit Lizenzdetails. */
    private void showLizenzPopup() {
        StringBuilder text = new StringBuilder();
        // Requires a non-null licence; the plain text is built first and converted to HTML
        // afterwards.
        text.append(lizenz.getLizenzStatusText()).append("\n\n");
        if (lizenz.getLizenznehmer() != null && !lizenz.getLizenznehmer().isEmpty()) {
            text.append("Lizenznehmer: ").append(lizenz.getLizenznehmer()).append("\n");
        }
        text.append("Gültig bis: ").append(lizenz.getGueltigkeitFormatted(
                java.time.format.DateTimeFormatter.ofPattern("dd.MM.yyyy"))).append("\n");
        // Uses the same 1 to 30 day window as buildContent, so the remaining-days line matches the
        // bar's notice.
        if (lizenz.getVerbleibendeTage() > 0 && lizenz.getVerbleibendeTage() <= 30) {
            text.append("Verbleibende Tage: ").append(lizenz.getVerbleibendeTage());
        }
        // The product URL is resolved from the configured website and is used both as the link
        // target and as the fallback below.
        String websiteUrl = AppBranding.resolveProductWebsiteUrl(Config.getWebsite());
        String linkLabel = "Cidaris";

        JPanel panel = new JPanel(new BorderLayout(0, 10));
        panel.setBorder(BorderFactory.createEmptyBorder(0, 0, 5, 0));

        // The text is escaped before newlines become <br>, so the inserted tags are not escaped.
        // The 350px body width makes long lines wrap.
        String htmlText = "<html><body style='width:350px;'>"
                + gui.UIConstants.escapeHtml(text.toString()).replace("\n", "<br>")
                + "</body></html>";
        JLabel textLabel = new JLabel(htmlText);
        textLabel.setFont(Config.getAppFont().deriveFont(Font.PLAIN, 12));
        panel.add(textLabel, BorderLayout.NORTH);

        // The renewal link is offered only inside the same 1 to 30 day window; demo licences
        // outside it get no link.
        if (lizenz.getVerbleibendeTage() > 0 && lizenz.getVerbleibendeTage() <= 30) {
            javax.swing.JEditorPane linkPane = new javax.swing.JEditorPane("text/html",
                    "<html>Die Lizenz läuft bald ab. Für eine Verlängerung: <a href=\"" + websiteUrl + "\">" + linkLabel + "</a></html>");
            linkPane.setEditable(false);
            linkPane.setFont(Config.getAppFont().deriveFont(Font.PLAIN, 12));
            linkPane.setBackground(panel.getBackground());
            linkPane.setBorder(null);
            linkPane.setToolTipText(websiteUrl);
            linkPane.addHyperlinkListener(new javax.swing.event.HyperlinkListener() {
                @Override
                public void hyperlinkUpdate(javax.swing.event.HyperlinkEvent e) {
                    if (e.getEventType() == javax.swing.event.HyperlinkEvent.EventType.ACTIVATED) {
                        try {
                            // Uses the event's URL when there is one and otherwise the resolved
                            // website. Nothing happens if browsing is unsupported, and errors are
                            // only logged.
                            URI uri = e.getURL() != null ? e.getURL().toURI() : new URI(websiteUrl);
                            if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
                                Desktop.getDesktop().browse(uri);
                            }
                        } catch (Exception ex) {
                            LogManager.getInstance().logWarning("Webseite konnte nicht geöffnet werden: " + ex.getMessage());
                        }
                    }
                }
            });
            panel.add(linkPane, BorderLayout.CENTER);
        }

        // The panel itself is passed as the dialog message, so the HTML label and the optional
        // link appear inside the standard information dialog.
        JOptionPane.showMessageDialog(
            util.UIUtils.dialogParent(parent),
            panel,
            "Lizenzdetails",
            JOptionPane.INFORMATION_MESSAGE
        );
    }
}
