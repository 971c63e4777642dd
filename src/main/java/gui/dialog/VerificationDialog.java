/*
 * Runs a modal dialog that sends a one-time code by SMS or e-mail and checks the code the user
 * types back. The constructor calls initComponents to build the widgets and pick a default method
 * from service availability, refines that choice from the prefilled contact, then calls
 * layoutComponents and setupEventHandlers and, if asked, installs a glass-pane guide overlay.
 * sendVerificationCode generates and sends the code on a worker thread. Back on the event thread
 * it locks the contact inputs and starts two one-second Swing timers, which read the expiry and
 * cooldown fields. verifyCode validates the typed code, sets the verified flag and disposes the
 * dialog. The static showVerificationDialog methods first check the internet connection, then
 * block on setVisible and return that flag.
 */
package gui.dialog;

import core.Config;
import core.ConnectionManager;
import core.ExternalServicesConfig;
import core.InputValidator;

import gui.ClientModalDimmer;
import gui.ClientWindowShape;
import gui.component.CustomDialog;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.geom.Area;
import java.awt.geom.RoundRectangle2D;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import model.Kunde;

import service.KundeService;

import util.ASPSMSService;
import util.EmailService;
import util.LogManager;
import util.SystemMailService;
import util.UIUtils;
import util.VerificationManager;

/**
 * Dialog für Verifizierungscodes (per SMS oder E-Mail)
 */
public class VerificationDialog extends JDialog {
    /**
     * Static, so both the worker thread in sendVerificationCode and the static istBetriebsEmail
     * can log through it without an instance.
     */
    private static final LogManager logger = LogManager.getInstance();
    
    /**
     * Only editable when allowContactEdit is true; it is disabled again after a successful send
     * and re-enabled by resetVerification.
     */
    private JTextField tfContact;
    /**
     * The two radio buttons drive selectedType through their action listeners; in system-e-mail
     * mode only rbEmail joins the button group and rbSMS is hidden.
     */
    private JRadioButton rbSMS;
    private JRadioButton rbEmail;
    /**
     * Stays disabled until a send succeeds, so no code can be typed before one exists.
     */
    private JTextField tfCode;
    /**
     * The send, resend and verify buttons are toggled by visibility: before a send only
     * btnSendCode shows, and after a successful send resend and verify replace it.
     */
    private JButton btnSendCode;
    private JButton btnResendCode;
    private JButton btnVerify;
    private JButton btnCancel;
    /**
     * Starts the confirmed contact change; it is only visible while editing is allowed and no code
     * has been sent.
     */
    private JButton btnAendern;
    /**
     * Carries prompts, progress and error text; its colour is switched between gray, blue, green
     * and red to mark the state.
     */
    private JLabel lblStatus;
    /**
     * Shows the code countdown; it is refreshed each second by validityTimer through
     * updateValidityInfo.
     */
    private JLabel lblValidityInfo;
    /**
     * Only created in the editable layout, so code that touches it must allow for null.
     */
    private JLabel lblContact;
    
    /**
     * The address or number the code goes to; the send and change handlers replace it from the
     * text field, and the worker thread and verifyCode read it, so it must not change between
     * sending and verifying.
     */
    private String contact;
    /**
     * Holds "SMS" or "EMAIL"; the send path branches on it, and the same value is passed to
     * generateCode and validateCode, so it must match between the two calls.
     */
    private String selectedType;
    /**
     * False until verifyCode succeeds; Cancel and the overlay's Beenden set it back to false, and
     * the static show method reads it after the modal dialog returns.
     */
    private boolean verified = false;
    /**
     * Ticks once a second to refresh the remaining-validity label; created in initComponents and
     * only started after a successful send.
     */
    private Timer validityTimer;
    /**
     * Ticks once a second to count down the resend lock; updateResendButton stops it when the lock
     * has run out.
     */
    private Timer resendTimer;
    /**
     * Epoch milliseconds at which the sent code stops being valid; 0 means no code is active, and
     * updateValidityInfo then blanks the label.
     */
    private long codeExpiryTime = 0;
    /**
     * Epoch milliseconds until which resending is locked; 0 means no lock is running.
     */
    private long resendCooldownTime = 0;
    
    private boolean allowContactEdit; // Wenn false, Kontakt ist fest und nicht änderbar
    private boolean useSystemEmail; // Wenn true, Betriebs-E-Mail verwenden
    private boolean smsEnabled; // Ob SMS-Verifizierung verfügbar ist
    private boolean emailEnabled; // Ob E-Mail-Verifizierung verfügbar ist
    /**
     * Adds the spotlight overlay and 180 extra pixels of height to the standard-chrome window.
     */
    private boolean guidedMode;
    /**
     * Final because the constructor and later dialogs branch on it: undecorated rounded window,
     * its own title bar, inline-styled buttons and CustomDialog message boxes instead of
     * JOptionPane.
     */
    private final boolean clientChrome;
    /**
     * The form the overlay spotlights; it is assigned in layoutComponents, and the overlay paint
     * skips drawing while it is null.
     */
    private JPanel formPanel;
    /**
     * Only built in client chrome, where it serves as the drag handle for the undecorated window.
     */
    private JPanel clientTitleBar;
    /**
     * Hit areas of the painted overlay buttons, in glass-pane coordinates; they stay null until
     * the overlay is first painted, so no click is captured before that.
     */
    private Rectangle btnWeiterBounds;
    private Rectangle btnBeendenBounds;

    /**
     * Text drawn in the guide bubble; calculateGuidedBubbleHeight measures the same strings, so
     * they must be changed in one place only.
     */
    private static final String GUIDED_GROUP = "Verifizierung";
    private static final String GUIDED_TITLE = "Identität bestätigen";
    private static final String GUIDED_DESC =
        "Wählen Sie, ob Sie den Code per SMS oder E-Mail erhalten möchten, und tippen Sie auf 'Code senden'. Geben Sie dann den erhaltenen Code ein und tippen Sie auf 'Verifizieren'.";

    /**
     * Alpha out of 255 for the dark scrim around the spotlight; 100 gives about 39 % opacity.
     */
    private static final int OVERLAY_ALPHA = 100;
    /**
     * Gap in pixels between the form edge and the spotlight outline, added on every side.
     */
    private static final int SPOTLIGHT_PADDING = 12;
    private static final int SPOTLIGHT_ARC = 14;
    /**
     * Fixed bubble width; text wraps at this width minus twice BUBBLE_PADDING, so 460 - 48 = 412
     * pixels.
     */
    private static final int BUBBLE_WIDTH = 460;
    private static final int BUBBLE_ARC = 20;
    private static final int BUBBLE_PADDING = 24;
    
    /**
     * Defaults: contact editable, normal verification, no guide and standard chrome.
     */
    public VerificationDialog(JFrame parent, String contact) {
        this(parent, contact, true, false, false, false);
    }
    
    /**
     * Same as the main constructor with system e-mail, guide and client chrome all off.
     */
    public VerificationDialog(JFrame parent, String contact, boolean allowContactEdit) {
        this(parent, contact, allowContactEdit, false, false, false);
    }
    
    /**
     * Chains to the main constructor with the guide and client chrome off.
     */
    public VerificationDialog(JFrame parent, String contact, boolean allowContactEdit, boolean useSystemEmail) {
        this(parent, contact, allowContactEdit, useSystemEmail, false, false);
    }
    
    /**
     * Chains to the main constructor with client chrome off.
     */
    public VerificationDialog(JFrame parent, String contact, boolean allowContactEdit, boolean useSystemEmail, boolean guidedMode) {
        this(parent, contact, allowContactEdit, useSystemEmail, guidedMode, false);
    }
    
    /**
     * Builds the whole dialog; the order matters, because the preselection needs the radio buttons
     * from initComponents and the layout and overlay need the finished widgets.
     */
    public VerificationDialog(JFrame parent, String contact, boolean allowContactEdit, boolean useSystemEmail, boolean guidedMode, boolean clientChrome) {
        // Modal, so setVisible in showVerificationDialog blocks until the dialog is disposed.
        super(parent, "Verifizierung", true);
        this.contact = contact;
        this.allowContactEdit = allowContactEdit;
        this.useSystemEmail = useSystemEmail;
        this.guidedMode = guidedMode;
        this.clientChrome = clientChrome;
        // Decoration can only be removed while the window is not yet displayable, so this has to
        // come before any pack or setVisible.
        if (clientChrome) {
            setUndecorated(true);
        }
        
        initComponents();
        
        // Preselects the method from a prefilled contact: a valid e-mail first, then a valid phone
        // number, then anything containing '@'. A match switches only if that option is enabled;
        // otherwise the default from initComponents stays. System-e-mail dialogs skip this because
        // they are e-mail only.
        if (!useSystemEmail && contact != null && !contact.trim().isEmpty()) {
            // Wenn Kontakt eine E-Mail-Adresse ist, E-Mail als Verifizierungsart auswählen
            boolean isEmail = InputValidator.isValidEmail(contact);
            // Both checks run, but the e-mail result wins because its branch is tested first.
            boolean isPhone = InputValidator.isValidPhone(contact);
            
            // A match only switches the method when that option is enabled; otherwise the default
            // chosen in initComponents stays selected.
            if (isEmail && rbEmail.isEnabled()) {
                // E-Mail-Adresse: E-Mail-Verifizierung auswählen
                rbEmail.setSelected(true);
                // Set by hand because setSelected fires no action event, so the radio listeners do
                // not update selectedType here.
                selectedType = "EMAIL";
            } else if (isPhone && rbSMS.isEnabled()) {
                // Telefonnummer: SMS-Verifizierung auswählen
                rbSMS.setSelected(true);
                selectedType = "SMS";
            } else if (contact.contains("@") && rbEmail.isEnabled()) {
                // Fallback: wenn @ enthalten, ist es wahrscheinlich eine E-Mail
                rbEmail.setSelected(true);
                selectedType = "EMAIL";
            }
        }
        
        // Placed after the preselection so the layout sees the final radio state.
        layoutComponents();
        // Listeners are attached only now, so the selections made above did not trigger
        // resetVerification.
        setupEventHandlers();
        // The overlay paints over the finished layout and uses formPanel, so it must come after
        // layoutComponents.
        if (guidedMode) {
            installGuidedOverlay();
        }
        
        // Closing through the window frame disposes the dialog and leaves verified as it was.
        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        setResizable(false);
        if (clientChrome) {
            // Client chrome sizes itself from the packed preferred size; the rounded shape is
            // applied after the size is fixed, because the shape depends on it.
            applyClientDialogBounds();
            ClientWindowShape.applyRoundedFrame(this, 12);
            if (clientTitleBar != null) {
                // The undecorated window has no system title bar, so dragging is wired to the
                // custom one.
                installTitleDrag(clientTitleBar);
            }
        } else {
            // Standard chrome uses fixed sizes: for example, an editable guided dialog gets 550 ×
            // (420 + 180) = 550 × 600, and a read-only unguided one gets 550 × 340.
            int baseHeight = allowContactEdit ? 420 : 340;
            int h = guidedMode ? baseHeight + 180 : baseHeight;
            setSize(550, h);
        }
        Window own = getOwner();
        // Centered on the owner Window that the JDialog super constructor recorded, or on the
        // parent frame if there is none.
        setLocationRelativeTo(own != null ? own : parent);
        
        // Timer für Cleanup wenn Dialog geschlossen wird
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                // windowClosing only fires on a close request from the window; the button handlers
                // call dispose directly and skip this listener.
                if (validityTimer != null) {
                    validityTimer.stop();
                }
                if (resendTimer != null) {
                    resendTimer.stop();
                }
            }
            @Override
            public void windowClosed(WindowEvent e) {
                // Only client-chrome dialogs hand focus back to their owner; queued with
                // invokeLater so it runs after the close has been processed.
                if (!clientChrome) {
                    return;
                }
                Window owner = getOwner();
                if (owner != null) {
                    SwingUtilities.invokeLater(() -> {
                        owner.toFront();
                        owner.requestFocusInWindow();
                    });
                }
            }
        });
        // Called last, once size, shape and listeners are in place.
        ClientModalDimmer.install(this);
    }
    
    /**
     * Creates and styles every widget and fixes smsEnabled, emailEnabled and the default
     * selectedType; it places nothing on the screen.
     */
    private void initComponents() {
        tfContact = new JTextField(20);
        tfContact.setFont(Config.getAppTextFont().deriveFont(Font.PLAIN, 14f));
        tfContact.setPreferredSize(new Dimension(250, 30));
        
        // Kontakt vorausfüllen (z.B. E-Mail-Adresse des Betriebs)
        if (contact != null && !contact.trim().isEmpty()) {
            // The field gets a trimmed copy, but the contact field keeps the raw value until a
            // send or change replaces it with the trimmed field text.
            tfContact.setText(contact.trim());
        }
        
        tfContact.setEnabled(allowContactEdit);
        
        String smsLabel = "SMS-Verifizierung";
        String emailLabel = "E-Mail-Verifizierung";
        
        rbSMS = new JRadioButton(smsLabel);
        rbEmail = new JRadioButton(emailLabel);
        // Groups the radios so only one can be selected; in system-e-mail mode only rbEmail is
        // added.
        ButtonGroup group = new ButtonGroup();
        
        // Wenn Betriebs-E-Mail verwendet wird, nur E-Mail-Option
        if (useSystemEmail) {
            // In system-e-mail mode availability is forced without asking ExternalServicesConfig,
            // so SMS stays unavailable whatever the configuration says.
            smsEnabled = false;
            emailEnabled = true;
            rbSMS.setEnabled(false);
            rbSMS.setVisible(false);
            group.add(rbEmail);
            rbEmail.setEnabled(true);
            rbEmail.setSelected(true);
            selectedType = "EMAIL";
            smsEnabled = false;
            emailEnabled = true;
        } else {
            // Normale Verifizierung: Verfügbarkeit prüfen
            smsEnabled = ExternalServicesConfig.isASPSMSEnabled() && 
                        ExternalServicesConfig.isSMSVerificationAvailable();
            emailEnabled = ExternalServicesConfig.isSMTPEnabled() && 
                          ExternalServicesConfig.isEmailVerificationEnabled();
            
            group.add(rbSMS);
            group.add(rbEmail);
            
            // Radio-Buttons je nach Verfügbarkeit aktivieren/deaktivieren
            rbSMS.setEnabled(smsEnabled);
            rbEmail.setEnabled(emailEnabled);
            
            // Standard-Auswahl: erste verfügbare Option
            if (smsEnabled) {
                rbSMS.setSelected(true);
                selectedType = "SMS";
            } else if (emailEnabled) {
                rbEmail.setSelected(true);
                selectedType = "EMAIL";
            } else {
                // Fallback - sollte nicht passieren
                rbSMS.setSelected(true);
                selectedType = "SMS";
            }
        }
        
        tfCode = new JTextField(10);
        tfCode.setFont(Config.getAppTextFont().deriveFont(Font.BOLD, 16f));
        tfCode.setHorizontalAlignment(JTextField.CENTER);
        
        // Client chrome buttons are 48 pixels high, with wider primary actions (210) than
        // secondary ones (150).
        Dimension dPrimary = new Dimension(210, 48);
        Dimension dSecondary = new Dimension(150, 48);
        if (clientChrome) {
            btnAendern = UIUtils.createInlineStyledButton("Ändern", false, dSecondary);
            btnSendCode = UIUtils.createInlineStyledButton("Code senden", true, dPrimary);
            btnResendCode = UIUtils.createInlineStyledButton("Code erneut senden", true, dPrimary);
            btnVerify = UIUtils.createInlineStyledButton("Verifizieren", true, dPrimary);
            btnCancel = UIUtils.createInlineStyledButton("Abbrechen", false, dSecondary);
            Font btnF = Config.getAppButtonFont().deriveFont(Font.BOLD, 16f);
            btnAendern.setFont(btnF);
            btnSendCode.setFont(btnF);
            btnResendCode.setFont(btnF);
            btnVerify.setFont(btnF);
            btnCancel.setFont(btnF);
        } else {
            btnAendern = UIUtils.createStandardAdminButton("Ändern", 120);
            btnSendCode = UIUtils.createStandardAdminButton("Code senden", 140);
            btnResendCode = UIUtils.createStandardAdminButton("Code erneut senden", 180);
            btnVerify = UIUtils.createStandardAdminButton("Verifizieren", 140);
            btnCancel = UIUtils.createCancelButton("Abbrechen", 120);
        }
        
        // The single space gives the label a line of height in the BoxLayout before any message is
        // shown; resetVerification restores the same space.
        lblStatus = new JLabel(" ");
        lblStatus.setForeground(Color.GRAY);
        lblStatus.setFont(Config.getAppTextFont().deriveFont(Font.ITALIC, 11f));
        
        lblValidityInfo = new JLabel(" ");
        lblValidityInfo.setForeground(new Color(100, 100, 100));
        lblValidityInfo.setFont(Config.getAppTextFont().deriveFont(Font.PLAIN, 11f));
        
        // Timer für Gültigkeitsanzeige und Button-timeout
        validityTimer = new Timer(1000, e -> updateValidityInfo());
        resendTimer = new Timer(1000, e -> updateResendButton());
        
        if (clientChrome) {
            rbSMS.setFont(Config.getAppFont().deriveFont(Font.PLAIN, 16f));
            rbEmail.setFont(Config.getAppFont().deriveFont(Font.PLAIN, 16f));
            UIUtils.applyNeutralFlatLafRadioButton(rbSMS);
            UIUtils.applyNeutralFlatLafRadioButton(rbEmail);
            // Client chrome widens the contact field to 280 and gives the code field its own bold
            // font and 160-pixel width.
            applyClientRoundedTextField(tfContact, new Dimension(280, 40), false);
            applyClientRoundedTextField(tfCode, new Dimension(160, 40), true);
            lblStatus.setFont(Config.getAppFont().deriveFont(Font.ITALIC, 13f));
            lblValidityInfo.setFont(Config.getAppFont().deriveFont(Font.PLAIN, 13f));
        } else {
            rbSMS.setFont(Config.getAppTextFont());
            rbEmail.setFont(Config.getAppTextFont());
        }
        
        // Ändern-Button nur anzeigen wenn Bearbeitung erlaubt
        btnAendern.setVisible(allowContactEdit);
        btnAendern.setEnabled(allowContactEdit);
        
        // Initial nur "Code senden" Button anzeigen, wenn mindestens eine Option verfügbar ist
        // Code-Eingabefeld und Verifizieren-Button nur nach erfolgreichem Senden aktiv
        btnSendCode.setEnabled(smsEnabled || emailEnabled);
        btnSendCode.setVisible(true);
        btnResendCode.setEnabled(false); // Erst nach erfolgreichem Senden
        btnResendCode.setVisible(false); // Erst nach erfolgreichem Senden
        btnVerify.setEnabled(false);
        btnVerify.setVisible(false); // Erst nach erfolgreichem Senden
        tfCode.setEnabled(false); // Erst nach erfolgreichem Senden
        
        // Status-Nachricht anpassen je nach verfügbaren Optionen
        if (allowContactEdit) {
            String prompt;
            if (smsEnabled && emailEnabled) {
                prompt = "Geben Sie eine E-Mail-Adresse oder Telefonnummer ein und wählen Sie die Verifizierungsmethode.";
            } else if (emailEnabled) {
                prompt = "Geben Sie eine E-Mail-Adresse ein.";
            } else {
                prompt = "Geben Sie eine Telefonnummer ein.";
            }
            lblStatus.setText(prompt);
        } else {
            lblStatus.setText("Bitte klicken Sie auf 'Code senden', um den Verifizierungscode zu erhalten.");
        }
        lblStatus.setForeground(Color.GRAY);
    }

    /**
     * Only sets font and preferred size; the code field gets a bold 17 pt font and other fields a
     * plain 16 pt font.
     */
    private void applyClientRoundedTextField(JTextField tf, Dimension pref, boolean codeField) {
        tf.setFont(codeField ? Config.getAppFont().deriveFont(Font.BOLD, 17f) : Config.getAppFont().deriveFont(Font.PLAIN, 16f));
        tf.setPreferredSize(pref);
    }
    
    /**
     * Builds a vertical BoxLayout form; client chrome wraps it between its own title bar and a
     * centered button row, standard chrome adds a right-aligned footer.
     */
    private void layoutComponents() {
        setLayout(new BorderLayout(0, 0));
        getContentPane().setBackground(Config.getAppContentBgColor());
        if (!clientChrome) {
            ((JComponent) getContentPane()).setBorder(
                    BorderFactory.createEmptyBorder(20, 20, 10, 20));
        } else {
            ((JComponent) getContentPane()).setBorder(
                    BorderFactory.createEmptyBorder(0, 0, 0, 0));
        }
        
        // Stacks title, contact, method, code, status and validity rows top to bottom, with rigid
        // gaps between them.
        JPanel mainPanel = new JPanel();
        mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));
        mainPanel.setBackground(Config.getAppContentBgColor());
        if (clientChrome) {
            mainPanel.setBorder(BorderFactory.createEmptyBorder(12, 24, 8, 24));
        }
        
        // Titel
        if (!clientChrome) {
            JLabel titleLabel = new JLabel("Kontakt verifizieren");
            titleLabel.setFont(Config.getAppFont().deriveFont(Font.BOLD, 18f));
            titleLabel.setForeground(Color.BLACK);
            titleLabel.setAlignmentX(Component.CENTER_ALIGNMENT);
            mainPanel.add(titleLabel);
            mainPanel.add(Box.createRigidArea(new Dimension(0, 15)));
        }
        
        // Kontakt-Eingabe mit Ändern-Button (wenn Bearbeitung erlaubt)
        if (allowContactEdit) {
            JPanel contactPanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 10, 5));
            contactPanel.setBackground(Config.getAppContentBgColor());
            lblContact = new JLabel(getContactLabelByAvailability());
            lblContact.setFont(clientChrome ? Config.getAppFont().deriveFont(Font.BOLD, 16f) : Config.getAppTextFont());
            contactPanel.add(lblContact);
            contactPanel.add(tfContact);
            // In client chrome the Ändern button goes into the bottom button row instead of beside
            // the field.
            if (allowContactEdit && !clientChrome) {
                contactPanel.add(btnAendern);
            }
            mainPanel.add(contactPanel);
            mainPanel.add(Box.createRigidArea(new Dimension(0, 15)));
            
            // Label aktualisieren
            updateContactLabel();
        } else {
            // Nur Anzeige, nicht bearbeitbar
            String contactType = (contact != null && contact.contains("@")) ? "E-Mail-Adresse" : "Nummer";
            // HTML is used so the label can break onto a second line and show the contact in bold.
            JLabel contactLabel = new JLabel("<html>Code wird an " + contactType + " gesendet:<br><b>" + contact + "</b></html>");
            contactLabel.setFont(clientChrome ? Config.getAppFont().deriveFont(Font.PLAIN, 15f) : Config.getAppTextFont());
            contactLabel.setAlignmentX(Component.CENTER_ALIGNMENT);
            mainPanel.add(contactLabel);
            mainPanel.add(Box.createRigidArea(new Dimension(0, 20)));
        }
        
        // Methode-Auswahl
        JPanel methodPanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 10, 5));
        methodPanel.setBackground(Config.getAppContentBgColor());
        // SMS-Radio-Button nur anzeigen wenn nicht bei Betriebs-E-Mail
        if (!useSystemEmail) {
            methodPanel.add(rbSMS);
        }
        methodPanel.add(rbEmail);
        mainPanel.add(methodPanel);
        mainPanel.add(Box.createRigidArea(new Dimension(0, 15)));
        
        // Code-Eingabe
        JPanel codePanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 10, 5));
        codePanel.setBackground(Config.getAppContentBgColor());
        JLabel lblCode = new JLabel("Verifizierungscode:");
        lblCode.setFont(clientChrome ? Config.getAppFont().deriveFont(Font.BOLD, 16f) : Config.getAppTextFont());
        codePanel.add(lblCode);
        codePanel.add(tfCode);
        mainPanel.add(codePanel);
        mainPanel.add(Box.createRigidArea(new Dimension(0, 10)));
        
        // Status und Gültigkeitsinfo
        lblStatus.setAlignmentX(Component.CENTER_ALIGNMENT);
        mainPanel.add(lblStatus);
        mainPanel.add(Box.createRigidArea(new Dimension(0, 5)));
        lblValidityInfo.setAlignmentX(Component.CENTER_ALIGNMENT);
        mainPanel.add(lblValidityInfo);
        mainPanel.add(Box.createRigidArea(new Dimension(0, 15)));
        
        // Kept so the guide overlay can find this panel's position and size when it paints.
        formPanel = mainPanel;

        if (clientChrome) {
            JPanel root = new JPanel(new BorderLayout(0, 0));
            root.setBackground(Config.getAppContentBgColor());
            clientTitleBar = UIUtils.createPanelTitlePanel("Kontakt verifizieren");
            root.add(clientTitleBar, BorderLayout.NORTH);
            root.add(mainPanel, BorderLayout.CENTER);
            int gap = 10;
            JPanel buttonOuter = new JPanel(new BorderLayout());
            buttonOuter.setBackground(Config.getAppContentBgColor());
            buttonOuter.setBorder(BorderFactory.createEmptyBorder(4, 16, 22, 16));
            JPanel buttonRow = new JPanel(new FlowLayout(FlowLayout.CENTER, gap, gap));
            buttonRow.setOpaque(false);
            // The send, resend and verify buttons are all added, and their visibility flags decide
            // which ones show; the rows need no rebuilding when the state changes.
            if (allowContactEdit) {
                buttonRow.add(btnAendern);
            }
            buttonRow.add(btnSendCode);
            buttonRow.add(btnResendCode);
            buttonRow.add(btnVerify);
            buttonRow.add(btnCancel);
            buttonOuter.add(buttonRow, BorderLayout.CENTER);
            root.add(buttonOuter, BorderLayout.SOUTH);
            add(root, BorderLayout.CENTER);
        } else {
            // Right-aligned with an 8-pixel gap between buttons; the footer style comes from
            // UIUtils.
            JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 0));
            UIUtils.applyStandardAdminDialogFooterStyle(buttonPanel);
            if (allowContactEdit) {
                buttonPanel.add(btnAendern);
            }
            buttonPanel.add(btnSendCode);
            buttonPanel.add(btnResendCode);
            buttonPanel.add(btnVerify);
            buttonPanel.add(btnCancel);
            add(mainPanel, BorderLayout.CENTER);
            add(buttonPanel, BorderLayout.SOUTH);
        }
    }
    
    /**
     * Packs the dialog, then clamps the size between a minimum and the screen. For example, with a
     * preferred size of 600×450 on a 1920×1080 screen: width = max(580, min(624, 1872)) = 624, and
     * height = max(420, min(474, 1000)) = 474; in guided mode the height floor is 520.
     */
    private void applyClientDialogBounds() {
        if (!clientChrome) {
            return;
        }
        // Invalidating before pack makes the preferred size reflect buttons that were just shown
        // or hidden.
        invalidate();
        pack();
        Dimension pref = getPreferredSize();
        Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
        int minW = 580;
        int minH = guidedMode ? 520 : 420;
        int w = Math.max(minW, Math.min(pref.width + 24, screen.width - 48));
        int h = Math.max(minH, Math.min(pref.height + 24, screen.height - 80));
        setSize(w, h);
        // Lays out and redraws at the new size straight away, without waiting for another event.
        validate();
        repaint();
    }

    /**
     * The press point is kept in a one-element array so both anonymous listeners can share and
     * change it.
     */
    private void installTitleDrag(JPanel titleBar) {
        final Point[] dragStart = {null};
        titleBar.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                if (SwingUtilities.isLeftMouseButton(e)) {
                    // Stored in title-bar coordinates; only the left button starts a drag.
                    dragStart[0] = e.getPoint();
                }
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                // Cleared on release so a later drag that starts outside the bar does not move the
                // window.
                dragStart[0] = null;
            }
        });
        titleBar.addMouseMotionListener(new MouseMotionAdapter() {
            @Override
            public void mouseDragged(MouseEvent e) {
                if (dragStart[0] == null || !SwingUtilities.isLeftMouseButton(e)) {
                    return;
                }
                Point loc = getLocation();
                // Moves the window by the pointer's offset from the press point. Because the bar
                // moves with the window, the press point stays under the pointer: pressed at
                // (40,10) and dragged to (55,12), the window shifts by (15,2).
                setLocation(loc.x + e.getX() - dragStart[0].x, loc.y + e.getY() - dragStart[0].y);
            }
        });
    }

    /**
     * Wires every button, radio and Enter key; most paths end in sendVerificationCode, verifyCode
     * or resetVerification.
     */
    private void setupEventHandlers() {
        if (allowContactEdit) {
            // Change flow: validate the field, ask for confirmation, adopt the contact, align the
            // method, reset the state, then send a new code automatically.
            btnAendern.addActionListener(e -> {
                String newContact = tfContact.getText().trim();
                if (newContact.isEmpty()) {
                    // Nachricht je nach verfügbaren Optionen anpassen
                    String emptyMsg;
                    if (smsEnabled && emailEnabled) {
                        emptyMsg = "Bitte geben Sie eine E-Mail-Adresse oder Telefonnummer ein.";
                    } else if (emailEnabled) {
                        emptyMsg = "Bitte geben Sie eine E-Mail-Adresse ein.";
                    } else {
                        emptyMsg = "Bitte geben Sie eine Telefonnummer ein.";
                    }
                    showWarningDialog("Ungültige Eingabe", emptyMsg);
                    return;
                }
                
                // The entry must be a valid e-mail address or phone number; the branches below
                // then check which one it is.
                boolean isEmail = InputValidator.isValidEmail(newContact);
                boolean isPhone = InputValidator.isValidPhone(newContact);
                
                // Validierung je nach verfügbaren Optionen
                if (!isEmail && !isPhone) {
                    String invalidMsg;
                    if (smsEnabled && emailEnabled) {
                        invalidMsg = "Bitte geben Sie eine gültige E-Mail-Adresse oder Telefonnummer ein.";
                    } else if (emailEnabled) {
                        invalidMsg = "Bitte geben Sie eine gültige E-Mail-Adresse ein.";
                    } else {
                        invalidMsg = "Bitte geben Sie eine gültige Telefonnummer ein.";
                    }
                    showWarningDialog("Ungültige Eingabe", invalidMsg);
                    return;
                }
                
                // Für Betriebs-E-Mail nur E-Mail-Adressen erlauben
                if (useSystemEmail) {
                    if (!isEmail) {
                        showWarningDialog("Ungültige Eingabe", "Bei der Betriebs-E-Mail-Verifizierung kann nur eine E-Mail-Adresse verwendet werden.");
                        return;
                    }
                } else {
                    // Bei normaler Verifizierung: Prüfen ob Verifizierungsart aktiviert ist
                    if (isEmail && !ExternalServicesConfig.isEmailVerificationEnabled()) {
                        showWarningDialog("Verifizierung nicht verfügbar", "E-Mail-Verifizierung ist nicht aktiviert.");
                        return;
                    }
                    if (isPhone && !ExternalServicesConfig.isSMSVerificationAvailable()) {
                        showWarningDialog("Verifizierung nicht verfügbar", "SMS-Verifizierung ist nicht aktiviert.");
                        return;
                    }
                }
                
                String contactType = isEmail ? "E-Mail-Adresse" : "Telefonnummer";
                // A blank old contact shows as "nicht gesetzt" in the confirmation text.
                String oldContactDisplay = (contact != null && !contact.trim().isEmpty()) ? contact : "nicht gesetzt";
                
                boolean confirmed = showConfirmDialog(
                    contactType + " ändern",
                    "Möchten Sie die " + contactType + " wirklich ändern?\n\n" +
                    "Aktuell: " + oldContactDisplay + "\n" +
                    "Neu: " + newContact + "\n\n" +
                    "Nach der Änderung wird automatisch ein neuer Verifizierungscode gesendet."
                );
                
                // Declining leaves contact, method and code state untouched.
                if (!confirmed) {
                    return;
                }
                
                // Kontakt aktualisieren
                contact = newContact;
                
                // Verifizierungsart automatisch basierend auf Eingabe setzen
                if (useSystemEmail) {
                    rbEmail.setSelected(true);
                    selectedType = "EMAIL";
                } else if (isEmail && rbEmail.isEnabled()) {
                    rbEmail.setSelected(true);
                    selectedType = "EMAIL";
                } else if (isPhone && rbSMS.isEnabled()) {
                    rbSMS.setSelected(true);
                    selectedType = "SMS";
                }
                updateContactLabel();
                
                // Verifizierung zurücksetzen
                resetVerification();
                
                showInfoDialog(
                    contactType + " aktualisiert",
                    "Die " + contactType + " wurde erfolgreich aktualisiert:\n" + newContact
                );
                
                // Automatisch neuen Code senden
                lblStatus.setText(contactType + " aktualisiert. Code wird gesendet...");
                lblStatus.setForeground(Color.BLUE);
                // Queued as a later event-thread task, so the send starts after this handler has
                // returned.
                SwingUtilities.invokeLater(() -> sendVerificationCode());
            });
        }
        
        // A radio change resets any sent code, because that code was generated for the other
        // channel.
        rbSMS.addActionListener(e -> {
            // Bei Betriebs-E-Mail keine SMS erlauben
            if (useSystemEmail) {
                // Zurück zu E-Mail wechseln
                rbEmail.setSelected(true);
                selectedType = "EMAIL";
                return;
            }
            if (rbSMS.isSelected()) {
                selectedType = "SMS";
                updateContactLabel();
                resetVerification();
            }
        });
        
        rbEmail.addActionListener(e -> {
            if (rbEmail.isSelected()) {
                selectedType = "EMAIL";
                updateContactLabel();
                resetVerification();
            }
        });
        
        // When editing is allowed, the field text is validated and becomes the contact without a
        // confirmation. The radio selection, not the kind of contact, decides the channel here.
        btnSendCode.addActionListener(e -> {
            // Bei allowContactEdit: Kontakt aus Feld lesen und validieren
            if (allowContactEdit) {
                String newContact = tfContact.getText().trim();
                if (newContact.isEmpty()) {
                    // Nachricht je nach verfügbaren Optionen anpassen
                    String emptyMsg;
                    if (smsEnabled && emailEnabled) {
                        emptyMsg = "Bitte geben Sie eine E-Mail-Adresse oder Telefonnummer ein.";
                    } else if (emailEnabled) {
                        emptyMsg = "Bitte geben Sie eine E-Mail-Adresse ein.";
                    } else {
                        emptyMsg = "Bitte geben Sie eine Telefonnummer ein.";
                    }
                    showWarningDialog("Ungültige Eingabe", emptyMsg);
                    return;
                }
                
                boolean isEmail = InputValidator.isValidEmail(newContact);
                boolean isPhone = InputValidator.isValidPhone(newContact);
                
                // Validierung je nach verfügbaren Optionen
                if (!isEmail && !isPhone) {
                    String invalidMsg;
                    if (smsEnabled && emailEnabled) {
                        invalidMsg = "Bitte geben Sie eine gültige E-Mail-Adresse oder Telefonnummer ein.";
                    } else if (emailEnabled) {
                        invalidMsg = "Bitte geben Sie eine gültige E-Mail-Adresse ein.";
                    } else {
                        invalidMsg = "Bitte geben Sie eine gültige Telefonnummer ein.";
                    }
                    showWarningDialog("Ungültige Eingabe", invalidMsg);
                    return;
                }
                
                // Kontakt aktualisieren vor dem Senden
                contact = newContact;
            }
            
            sendVerificationCode();
        });
        
        // Resends to the stored contact; the text field is disabled by then and is not read again.
        btnResendCode.addActionListener(e -> {
            sendVerificationCode();
        });
        
        btnVerify.addActionListener(e -> {
            verifyCode();
        });
        
        // Stops the validity timer, clears verified and closes the dialog, so the static show
        // method returns false.
        btnCancel.addActionListener(e -> {
            // Timer stoppen beim Schließen
            if (validityTimer != null) {
                validityTimer.stop();
            }
            verified = false;
            dispose();
        });
        
        // Pressing Enter in the code field verifies, just like the Verifizieren button.
        tfCode.addActionListener(e -> verifyCode());
        if (allowContactEdit) {
            // Pressing Enter in the contact field runs the whole confirmed change flow through the
            // Ändern button.
            tfContact.addActionListener(e -> btnAendern.doClick());
        }
    }
    
    /**
     * Depends only on which channels are available, not on the selected one. For example, e-mail
     * alone gives "E-Mail:", and neither channel gives "Telefon:".
     */
    private String getContactLabelByAvailability() {
        if (smsEnabled && emailEnabled) {
            return "Telefon/E-Mail:";
        }
        if (emailEnabled) {
            return "E-Mail:";
        }
        return "Telefon:";
    }
    
    /**
     * Does nothing in read-only mode, where lblContact was never created.
     */
    private void updateContactLabel() {
        if (lblContact != null && allowContactEdit) {
            lblContact.setText(getContactLabelByAvailability());
        }
    }
    
    /**
     * Returns the dialog to its state before a send: code cleared and locked, send button back,
     * contact editable again if allowed, and both timers stopped.
     */
    private void resetVerification() {
        // Code zurücksetzen
        tfCode.setText("");
        tfCode.setEnabled(false);
        btnVerify.setEnabled(false);
        btnVerify.setVisible(false);
        btnResendCode.setEnabled(false);
        btnResendCode.setVisible(false);
        btnSendCode.setVisible(true);
        btnSendCode.setEnabled(true);
        
        // Kontakt wieder editierbar machen (falls erlaubt)
        if (allowContactEdit) {
            tfContact.setEnabled(true);
            btnAendern.setVisible(true);
            btnAendern.setEnabled(true);
        }
        
        // Radio-Buttons wieder aktivieren (nur die, die verfügbar sind)
        if (smsEnabled) {
            rbSMS.setEnabled(true);
        }
        if (emailEnabled) {
            rbEmail.setEnabled(true);
        }
        
        // Status und Timer zurücksetzen
        lblStatus.setText(" ");
        lblValidityInfo.setText(" ");
        // Zero marks "no code" and "no cooldown" for the timer callbacks if they fire again.
        codeExpiryTime = 0;
        resendCooldownTime = 0;
        if (validityTimer != null) {
            validityTimer.stop();
        }
        if (resendTimer != null) {
            resendTimer.stop();
        }
        if (clientChrome) {
            // Queued so the re-pack runs after the visibility changes have been processed.
            SwingUtilities.invokeLater(this::applyClientDialogBounds);
        }
    }
    
    /**
     * Aktualisiert den Text des "Code erneut senden" Buttons mit dem Countdown
     */
    private void updateResendButton() {
        // Zero means no lock was set or it was already cleared, so the button is freed at once.
        if (resendCooldownTime == 0) {
            // Abgelaufen oder nicht gestartet
            btnResendCode.setText("Code erneut senden");
            btnResendCode.setEnabled(true);
            if (resendTimer != null) {
                resendTimer.stop();
            }
            return;
        }
        
        long currentTime = System.currentTimeMillis();
        long remainingTime = resendCooldownTime - currentTime;
        
        if (remainingTime <= 0) {
            // Abgelaufen
            btnResendCode.setText("Code erneut senden");
            btnResendCode.setEnabled(true);
            resendCooldownTime = 0;
            if (resendTimer != null) {
                resendTimer.stop();
            }
        } else {
            // Noch gesperrt - zeige Countdown
            long seconds = remainingTime / 1000;
            btnResendCode.setText("Code erneut senden (" + seconds + "s)");
            btnResendCode.setEnabled(false);
        }
    }
    
    /**
     * Aktualisiert die Anzeige der Code-Gültigkeit
     */
    private void updateValidityInfo() {
        if (codeExpiryTime == 0) {
            lblValidityInfo.setText(" ");
            return;
        }
        
        long currentTime = System.currentTimeMillis();
        long remainingTime = codeExpiryTime - currentTime;
        
        if (remainingTime <= 0) {
            // Code abgelaufen
            lblValidityInfo.setText("Code ist abgelaufen. Bitte senden Sie einen neuen Code.");
            lblValidityInfo.setForeground(Color.RED);
            // Expiry frees the resend button even if the resend lock has not run out yet.
            btnResendCode.setEnabled(true); // Ungültig → erneutes Senden erlauben
            if (validityTimer != null) {
                validityTimer.stop();
            }
        } else {
            // Code noch gültig
            long minutes = remainingTime / (60 * 1000);
            long seconds = (remainingTime % (60 * 1000)) / 1000;
            
            String timeStr = String.format("%d:%02d", minutes, seconds);
            lblValidityInfo.setText("Code ist noch " + timeStr + " Minuten gültig.");
            lblValidityInfo.setForeground(new Color(100, 100, 100));
        }
    }
    
    /**
     * Checks that there is a contact, locks the send button, then generates and sends the code on
     * a new thread so the network call does not freeze the dialog.
     */
    private void sendVerificationCode() {
        if (contact == null || contact.trim().isEmpty()) {
            showErrorDialog("Fehler", "Kein Kontakt angegeben.");
            return;
        }
        
        // Disabled right away so repeated clicks cannot start several sends; every failure path
        // below enables it again.
        btnSendCode.setEnabled(false);
        lblStatus.setText("Code wird gesendet...");
        lblStatus.setForeground(Color.BLUE);
        
        // Code senden (asynchron, um UI nicht zu blockieren)
        new Thread(() -> {
            try {
                // Code generieren
                String code = VerificationManager.generateCode(contact, selectedType);
                
                if (code == null) {
                    SwingUtilities.invokeLater(() -> {
                        lblStatus.setText("Fehler beim Generieren des Codes.");
                        lblStatus.setForeground(Color.RED);
                        btnSendCode.setEnabled(true);
                    });
                    return;
                }
                
                // Code verschicken
                boolean success = false;
                String errorMessage = "";
                
                // The {CODE} placeholder in the configured template is replaced by the generated
                // code before sending.
                if ("SMS".equals(selectedType)) {
                    String message = ExternalServicesConfig.getSMSVerificationMessageTemplate();
                    message = message.replace("{CODE}", code);
                    ASPSMSService.SendResult result = ASPSMSService.sendSMS(contact, message);
                    success = result.isSuccess();
                    errorMessage = result.getMessage();
                } else if ("EMAIL".equals(selectedType)) {
                    String subject = "Ihr Verifizierungscode";
                    String messageTemplate = ExternalServicesConfig.getEmailVerificationMessageTemplate();
                    String emailMessage = messageTemplate.replace("{CODE}", code);
                    
                    // Wenn Betriebs-E-Mail verwendet wird, SystemMailService verwenden
                    if (useSystemEmail) {
                        success = SystemMailService.sendSystemEmail(contact, subject, emailMessage);
                    } else {
                        success = EmailService.sendEmail(contact, subject, emailMessage);
                    }
                    
                    if (!success) {
                        // Prüfen ob es ein Library-Fehler ist
                        if (!SystemMailService.isSystemEmailAvailable()) {
                            errorMessage = "E-Mail-Versand nicht verfügbar: javax.mail Bibliothek fehlt. Bitte fügen Sie javax.activation-1.2.0.jar, javax.activation-api-1.2.0.jar, javax.mail-1.6.2.jar und javax.mail-api-1.6.2.jar zum Classpath hinzu. Stelle sicher, dass das Projekt NICHT als Modul konfiguriert ist (module=false in .classpath).";
                        } else {
                            errorMessage = "Fehler beim Senden der System-E-Mail. Bitte prüfen Sie die SMTP-Konfiguration.";
                        }
                    }
                }
                
                // Copied into final locals because the lambda passed to invokeLater can only
                // capture effectively final variables.
                final boolean finalSuccess = success;
                final String finalErrorMessage = errorMessage;
                SwingUtilities.invokeLater(() -> {
                    // On success the contact and method are locked, and the code field and verify
                    // button are opened.
                    if (finalSuccess) {
                        lblStatus.setText("Code wurde gesendet. Bitte geben Sie den Code ein.");
                        lblStatus.setForeground(new Color(0, 128, 0));
                        
                        // Kontakt-Feld sperren nach erfolgreichem Senden
                        tfContact.setEnabled(false);
                        rbSMS.setEnabled(false);
                        rbEmail.setEnabled(false);
                        btnAendern.setEnabled(false);
                        btnAendern.setVisible(false);
                        
                        tfCode.setEnabled(true);
                        btnVerify.setEnabled(true);
                        btnVerify.setVisible(true);
                        tfCode.requestFocus();
                        
                        // Gültigkeitsdauer speichern und Timer starten
                        int validityMinutes;
                        if ("SMS".equals(selectedType)) {
                            validityMinutes = ExternalServicesConfig.getSMSVerificationCodeValidityMinutes();
                        } else {
                            validityMinutes = ExternalServicesConfig.getEmailVerificationCodeValidityMinutes();
                        }
                        // Computed in int arithmetic, so the value is only correct for up to
                        // 35,791 minutes; 10 minutes gives 600,000 ms added to the current time.
                        codeExpiryTime = System.currentTimeMillis() + (validityMinutes * 60 * 1000);
                        if (validityTimer != null) {
                            validityTimer.start();
                        }
                        // Called once directly so the countdown shows before the first tick one
                        // second later.
                        updateValidityInfo();
                        
                        // "Code senden" Button ausblenden, "Code erneut senden" Button einblenden
                        btnSendCode.setVisible(false);
                        
                        // Code erneut senden - mit 1 Minute Sperre
                        btnResendCode.setVisible(true);
                        btnResendCode.setText("Code erneut senden");
                        // Resending is locked for 60,000 ms after each successful send.
                        resendCooldownTime = System.currentTimeMillis() + (60 * 1000); // 1 Minute
                        btnResendCode.setEnabled(false); // Initial gesperrt
                        if (resendTimer != null) {
                            resendTimer.start();
                        }
                        updateResendButton();
                        
                        // The button row changed, so the client window is repacked and its rounded
                        // shape is applied again at the new size.
                        if (clientChrome) {
                            applyClientDialogBounds();
                            ClientWindowShape.applyRoundedFrame(this, 12);
                        }
                    } else {
                        lblStatus.setText("Fehler: " + finalErrorMessage);
                        lblStatus.setForeground(Color.RED);
                        btnSendCode.setEnabled(true);
                    }
                });
            } catch (Exception e) {
                logger.logError("Fehler beim Senden des Verifizierungscodes", e);
                SwingUtilities.invokeLater(() -> {
                    lblStatus.setText("Fehler: " + e.getMessage());
                    lblStatus.setForeground(Color.RED);
                    btnSendCode.setEnabled(true);
                });
            }
        }).start();
    }
    
    /**
     * Runs on the event thread and calls VerificationManager synchronously; it rejects an empty
     * entry before any check is made.
     */
    private void verifyCode() {
        String code = tfCode.getText().trim();
        
        if (code.isEmpty()) {
            showWarningDialog("Fehler", "Bitte geben Sie den Verifizierungscode ein.");
            return;
        }
        
        // Code validieren
        boolean isValid = VerificationManager.validateCode(contact, code, selectedType);
        
        if (isValid) {
            // Timer stoppen bei erfolgreicher Verifizierung
            if (validityTimer != null) {
                validityTimer.stop();
            }
            verified = true;
            
            // Bei E-Mail-Verifizierung Status in Config speichern
            if ("EMAIL".equals(selectedType) && (useSystemEmail || istBetriebsEmail(contact))) {
                // Only a successful verification of the business e-mail sets and saves this flag:
                // in system-e-mail mode, or when the address is that of the business (customer 1).
                Config.setBetriebEmailVerified(true);
                // Saved right after the flag is set, so the verified business e-mail stays
                // recorded after a restart.
                Config.saveProperties();
                logger.logInfo("Betriebs-E-Mail-Verifizierung erfolgreich - Status in Config gespeichert");
            }
            
            lblStatus.setText("Verifizierung erfolgreich!");
            lblStatus.setForeground(new Color(0, 128, 0));
            // The modal info box blocks until it is acknowledged; dispose then lets setVisible
            // return in showVerificationDialog.
            showInfoDialog("Erfolg", "Verifizierung erfolgreich!");
            dispose();
        } else {
            lblStatus.setText("Ungültiger Code. Bitte versuchen Sie es erneut.");
            lblStatus.setForeground(Color.RED);
            // A wrong code clears the field and puts focus back for the next try.
            tfCode.setText("");
            tfCode.requestFocus();
            
            // Wenn Code abgelaufen ist, erneutes Senden erlauben
            if (codeExpiryTime > 0 && System.currentTimeMillis() > codeExpiryTime) {
                btnResendCode.setEnabled(true);
            }
        }
    }
    
    /**
     * Prüft, ob die Adresse die E-Mail des Betriebs (Kunde mit ID 1) ist.
     */
    private static boolean istBetriebsEmail(String email) {
        // Returns false for a blank address without querying the customer store.
        if (email == null || email.trim().isEmpty()) {
            return false;
        }
        try {
            // Loads customer 1 on every call, on the event thread; verifyCode only calls this for
            // e-mail codes outside system-e-mail mode, thanks to the short-circuit in its
            // condition.
            Kunde betrieb = new KundeService().findById(1L);
            // Compared after trimming and ignoring case, so differences in spacing or letter case
            // still match.
            return betrieb != null && betrieb.getEmail() != null
                    && betrieb.getEmail().trim().equalsIgnoreCase(email.trim());
        } catch (Exception e) {
            logger.logWarning("Fehler beim Laden der Betriebs-E-Mail: " + e.getMessage());
            return false;
        }
    }

    /**
     * Zeigt den Verifizierungs-Dialog an
     * @param parent Der Parent-Frame
     * @param contact Der zu verifizierende Kontakt
     * @return true wenn Verifizierung erfolgreich war
     */
    public static boolean showVerificationDialog(JFrame parent, String contact) {
        // Unlike the two-argument constructor, this overload passes allowContactEdit = false, so
        // the contact is shown read-only.
        return showVerificationDialog(parent, contact, false, false);
    }
    
    /**
     * Zeigt den Verifizierungs-Dialog an mit optionaler Bearbeitung des Kontakts
     * @param parent Der Parent-Frame
     * @param contact Der zu verifizierende Kontakt
     * @param allowContactEdit Wenn true, kann der Kontakt im Dialog geändert werden
     * @return true wenn Verifizierung erfolgreich war
     */
    public static boolean showVerificationDialog(JFrame parent, String contact, boolean allowContactEdit) {
        // Chains on with system e-mail off.
        return showVerificationDialog(parent, contact, allowContactEdit, false);
    }
    
    /**
     * Zeigt den Verifizierungs-Dialog an mit optionaler Bearbeitung des Kontakts und Betriebs-E-Mail-Option
     * @param parent Der Parent-Frame
     * @param contact Der zu verifizierende Kontakt
     * @param allowContactEdit Wenn true, kann der Kontakt im Dialog geändert werden
     * @param useSystemEmail Wenn true, wird die Betriebs-E-Mail verwendet (nur E-Mail-Option)
     * @return true wenn Verifizierung erfolgreich war
     */
    public static boolean showVerificationDialog(JFrame parent, String contact, boolean allowContactEdit, boolean useSystemEmail) {
        // Chains on with the guide and client chrome off.
        return showVerificationDialog(parent, contact, allowContactEdit, useSystemEmail, false, false);
    }
    
    /**
     * Zeigt den Verifizierungs-Dialog an.
     * @param guidedMode Wenn true, wird ein Hinweis-Overlay (Spotlight + Sprechblase) mit Navigation angezeigt
     * @return true wenn Verifizierung erfolgreich war
     */
    public static boolean showVerificationDialog(JFrame parent, String contact, boolean allowContactEdit, boolean useSystemEmail, boolean guidedMode) {
        // Chains on with client chrome off.
        return showVerificationDialog(parent, contact, allowContactEdit, useSystemEmail, guidedMode, false);
    }

    /**
     * @param clientChrome Wenn true: Undecorated, abgerundetes Fenster, eigene Titelleiste.
     */
    public static boolean showVerificationDialog(JFrame parent, String contact, boolean allowContactEdit, boolean useSystemEmail, boolean guidedMode, boolean clientChrome) {
        // Without internet no dialog is built; a warning is shown on the parent frame and false is
        // returned.
        if (!ConnectionManager.isInternetAvailable()) {
            showWarningDialog(parent, "Keine Internetverbindung",
                "Verifizierung ist ohne Internetverbindung nicht verfügbar.\n\nBitte stellen Sie eine Internetverbindung her und versuchen Sie es erneut.",
                clientChrome);
            return false;
        }
        // The modal setVisible blocks until the dialog is disposed; verified can still be read
        // from the disposed instance.
        VerificationDialog dialog = new VerificationDialog(parent, contact, allowContactEdit, useSystemEmail, guidedMode, clientChrome);
        dialog.setVisible(true);
        return dialog.verified;
    }
    
    /**
     * Gibt den verifizierten Kontakt zurück
     */
    public String getContact() {
        // May differ from the contact passed in, after a change or an edited send.
        return contact;
    }
    
    /**
     * Prüft ob Verifizierung erfolgreich war
     */
    public boolean isVerified() {
        return verified;
    }
    
    /**
     * Zeigt Hinweis an, dass E-Mail-Verifizierung nicht verfügbar ist
     */
    private void showEmailLibraryMissingDialog() {
        String message = "E-Mail-Verifizierung ist nicht verfügbar.\n\n" +
                        "Bitte wenden Sie sich an den Programm-Anbieter für Unterstützung.";
        showWarningDialog("E-Mail-Verifizierung nicht verfügbar", message);
    }

    /**
     * Instance helpers pass this dialog as parent and its chrome flag to the static variants.
     */
    private void showWarningDialog(String title, String message) {
        showWarningDialog(this, title, message, clientChrome);
    }

    private void showInfoDialog(String title, String message) {
        showInfoDialog(this, title, message, clientChrome);
    }

    private void showErrorDialog(String title, String message) {
        showErrorDialog(this, title, message, clientChrome);
    }

    private boolean showConfirmDialog(String title, String message) {
        return showConfirmDialog(this, title, message, clientChrome);
    }

    /**
     * Static so showVerificationDialog can warn about a missing connection before any dialog
     * instance exists.
     */
    private static void showWarningDialog(Component parent, String title, String message, boolean clientChrome) {
        if (clientChrome) {
            CustomDialog.showWarning(parent, title, message);
        } else {
            JOptionPane.showMessageDialog(
                    UIUtils.dialogParent(parent),
                    message,
                    title,
                    JOptionPane.WARNING_MESSAGE);
        }
    }

    private static void showInfoDialog(Component parent, String title, String message, boolean clientChrome) {
        if (clientChrome) {
            CustomDialog.showInfo(parent, title, message);
        } else {
            JOptionPane.showMessageDialog(
                    UIUtils.dialogParent(parent),
                    message,
                    title,
                    JOptionPane.INFORMATION_MESSAGE);
        }
    }

    private static void showErrorDialog(Component parent, String title, String message, boolean clientChrome) {
        if (clientChrome) {
            CustomDialog.showError(parent, title, message);
        } else {
            JOptionPane.showMessageDialog(
                    UIUtils.dialogParent(parent),
                    message,
                    title,
                    JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Only an explicit YES counts as confirmation in the JOptionPane path; NO or closing the box
     * returns false.
     */
    private static boolean showConfirmDialog(Component parent, String title, String message, boolean clientChrome) {
        if (clientChrome) {
            return CustomDialog.showConfirm(parent, title, message);
        }
        return JOptionPane.showConfirmDialog(
                UIUtils.dialogParent(parent),
                message,
                title,
                JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION;
    }
    
    /**
     * Nearly opaque white (alpha 245), so the scrim barely shows through the bubble.
     */
    private static final Color BUBBLE_BG = new Color(255, 255, 255, 245);
    private static final Color BUBBLE_BORDER_COLOR = new Color(200, 200, 200);
    /**
     * A faint shadow (alpha 40), drawn offset behind the bubble.
     */
    private static final Color BUBBLE_SHADOW_COLOR = new Color(0, 0, 0, 40);
    private static final Color GROUP_LABEL_COLOR = new Color(41, 128, 185);
    private static final Color SHORT_DESC_COLOR = new Color(44, 62, 80);

    /**
     * Replaces the glass pane with one that darkens everything except a rounded hole around
     * formPanel, draws a text bubble with two painted buttons, and handles clicks on those buttons
     * only.
     */
    private void installGuidedOverlay() {
        JPanel glassPane = new JPanel() {
            @Override
            protected void paintComponent(Graphics g) {
                // Nothing is painted before the form is laid out and displayable, so no
                // coordinates are read from a missing panel.
                if (formPanel == null || !formPanel.isDisplayable()) {
                    return;
                }
                // Works on a copy of the Graphics, so hints, stroke and colour do not leak to
                // other painting; the copy is disposed at the end.
                Graphics2D g2d = (Graphics2D) g.create();
                g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_LCD_HRGB);

                // Converts the form's origin into glass-pane coordinates, because the form sits
                // inside borders and the title bar.
                Point formInGlass = SwingUtilities.convertPoint(formPanel, 0, 0, this);
                // The spotlight is the form grown by the padding on every side: a form at (24,60)
                // sized 500×300 gives a spotlight of (12,48) sized 524×324.
                Rectangle spotBounds = new Rectangle(
                        formInGlass.x - SPOTLIGHT_PADDING,
                        formInGlass.y - SPOTLIGHT_PADDING,
                        formPanel.getWidth() + 2 * SPOTLIGHT_PADDING,
                        formPanel.getHeight() + 2 * SPOTLIGHT_PADDING);

                Area fullArea = new Area(new Rectangle(0, 0, getWidth(), getHeight()));
                Area spotArea = new Area(new RoundRectangle2D.Double(
                        spotBounds.x, spotBounds.y, spotBounds.width, spotBounds.height, SPOTLIGHT_ARC, SPOTLIGHT_ARC));
                // Subtracting the rounded spotlight from the full rectangle leaves a hole, so only
                // the surroundings are darkened.
                fullArea.subtract(spotArea);
                g2d.setColor(new Color(0, 0, 0, OVERLAY_ALPHA));
                g2d.fill(fullArea);

                g2d.setColor(Config.getAppButtonThemeColor());
                g2d.setStroke(new BasicStroke(2.5f));
                g2d.draw(new RoundRectangle2D.Double(
                        spotBounds.x, spotBounds.y, spotBounds.width, spotBounds.height, SPOTLIGHT_ARC, SPOTLIGHT_ARC));

                // Painting the bubble also records the button rectangles that contains and the
                // click handler test.
                paintGuidedBubble(g2d, spotBounds);
                g2d.dispose();
            }

            // Only the painted button areas claim mouse events; all other points fall through to
            // the dialog below, so the form stays usable while the overlay shows.
            @Override
            public boolean contains(int x, int y) {
                if (btnWeiterBounds != null && btnWeiterBounds.contains(x, y)) {
                    return true;
                }
                if (btnBeendenBounds != null && btnBeendenBounds.contains(x, y)) {
                    return true;
                }
                return false;
            }
        };
        // Non-opaque so the dialog behind stays visible through the scrim and the hole.
        glassPane.setOpaque(false);
        // Null layout, because the overlay has no child components and draws its buttons itself.
        glassPane.setLayout(null);
        glassPane.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                Point p = e.getPoint();
                // Weiter only hides the overlay and leaves the dialog open.
                if (btnWeiterBounds != null && btnWeiterBounds.contains(p)) {
                    glassPane.setVisible(false);
                    return;
                }
                // Beenden hides the overlay, clears verified and closes the dialog, like Cancel.
                if (btnBeendenBounds != null && btnBeendenBounds.contains(p)) {
                    glassPane.setVisible(false);
                    verified = false;
                    dispose();
                }
            }
        });
        glassPane.addMouseMotionListener(new MouseMotionAdapter() {
            @Override
            public void mouseMoved(MouseEvent e) {
                Point p = e.getPoint();
                // Shows a hand cursor over either painted button and the default arrow anywhere
                // else.
                boolean overButton = (btnWeiterBounds != null && btnWeiterBounds.contains(p))
                        || (btnBeendenBounds != null && btnBeendenBounds.contains(p));
                glassPane.setCursor(overButton ? Cursor.getPredefinedCursor(Cursor.HAND_CURSOR) : Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
            }
        });
        // The custom pane replaces the dialog's default glass pane and is shown at once, so the
        // guide appears when the dialog opens.
        setGlassPane(glassPane);
        glassPane.setVisible(true);
    }

    /**
     * Centers the bubble horizontally and places it below the spotlight, or above it if it would
     * come closer than 16 pixels to the bottom edge. For example, a 550-pixel-wide dialog gives
     * bubbleX = max(16, (550 - 460) / 2) = 45.
     */
    private void paintGuidedBubble(Graphics2D g2d, Rectangle spotBounds) {
        int bubbleHeight = calculateGuidedBubbleHeight(g2d);
        int bubbleX = Math.max(16, (getWidth() - BUBBLE_WIDTH) / 2);
        int bubbleY = spotBounds.y + spotBounds.height + BUBBLE_PADDING / 2;
        // If the bubble would overflow the bottom, it is placed above the spotlight instead, but
        // never above y = 16, so it may overlap the spotlight in small windows.
        if (bubbleY + bubbleHeight > getHeight() - 16) {
            bubbleY = Math.max(16, spotBounds.y - bubbleHeight - BUBBLE_PADDING / 2);
        }

        // The shadow is the same shape offset by 3 pixels and painted first, so the bubble covers
        // all but its lower-right edge.
        g2d.setColor(BUBBLE_SHADOW_COLOR);
        g2d.fill(new RoundRectangle2D.Double(bubbleX + 3, bubbleY + 3, BUBBLE_WIDTH, bubbleHeight, BUBBLE_ARC, BUBBLE_ARC));
        g2d.setColor(BUBBLE_BG);
        g2d.fill(new RoundRectangle2D.Double(bubbleX, bubbleY, BUBBLE_WIDTH, bubbleHeight, BUBBLE_ARC, BUBBLE_ARC));
        g2d.setColor(BUBBLE_BORDER_COLOR);
        g2d.setStroke(new BasicStroke(1f));
        g2d.draw(new RoundRectangle2D.Double(bubbleX, bubbleY, BUBBLE_WIDTH, bubbleHeight, BUBBLE_ARC, BUBBLE_ARC));

        int textX = bubbleX + BUBBLE_PADDING;
        int textY = bubbleY + BUBBLE_PADDING;
        int textWidth = BUBBLE_WIDTH - 2 * BUBBLE_PADDING;

        Font groupFont = Config.getAppFont().deriveFont(Font.BOLD, 16f);
        g2d.setFont(groupFont);
        g2d.setColor(GROUP_LABEL_COLOR);
        // The baseline is set one font size below the top as an estimate of the ascent; no metrics
        // are used for this line.
        g2d.drawString(GUIDED_GROUP, textX, textY + groupFont.getSize());
        // Advances 16 + 10 = 26 pixels, the same figure calculateGuidedBubbleHeight adds for this
        // line.
        textY += groupFont.getSize() + 10;

        Font titleFont = Config.getAppFont().deriveFont(Font.BOLD, 20f);
        g2d.setFont(titleFont);
        g2d.setColor(SHORT_DESC_COLOR);
        // drawWrappedText returns the last baseline drawn, which the next block uses as its
        // starting y.
        textY = drawWrappedText(g2d, GUIDED_TITLE, textX, textY, textWidth, titleFont);
        textY += 12;

        Font descFont = Config.getAppFont().deriveFont(Font.PLAIN, 16f);
        g2d.setFont(descFont);
        g2d.setColor(new Color(80, 80, 80));
        textY = drawWrappedText(g2d, GUIDED_DESC, textX, textY, textWidth, descFont);
        textY += 18;

        // The buttons are drawn at the y left after the text, which the height calculation
        // reserves as 18 plus 40 pixels.
        paintNavigationButtons(g2d, textX, textY, textWidth);
    }

    /**
     * Lays Beenden and Weiter out side by side, 8 pixels apart, each as wide as its text plus 32
     * pixels. The bounds fields are written here on every paint, so hit-testing follows the latest
     * drawing.
     */
    private void paintNavigationButtons(Graphics2D g2d, int x, int y, int availableWidth) {
        Font btnFont = Config.getAppFont().deriveFont(Font.BOLD, 16f);
        g2d.setFont(btnFont);
        FontMetrics fm = g2d.getFontMetrics();

        int btnHeight = 40;
        int btnPadding = 16;
        int currentX = x;

        String beendenText = "Beenden";
        int beendenWidth = fm.stringWidth(beendenText) + 2 * btnPadding;
        btnBeendenBounds = new Rectangle(currentX, y, beendenWidth, btnHeight);
        paintNavButton(g2d, beendenText, btnBeendenBounds, false, fm);
        currentX += beendenWidth + 8;

        String weiterText = "Weiter >>";
        int weiterWidth = fm.stringWidth(weiterText) + 2 * btnPadding;
        btnWeiterBounds = new Rectangle(currentX, y, weiterWidth, btnHeight);
        paintNavButton(g2d, weiterText, btnWeiterBounds, true, fm);
    }

    /**
     * Weiter is filled with the theme colour and has black text; Beenden gets a light gray fill, a
     * border and dark text.
     */
    private void paintNavButton(Graphics2D g2d, String text, Rectangle bounds, boolean primary, FontMetrics fm) {
        if (primary) {
            g2d.setColor(Config.getAppButtonThemeColor());
            g2d.fill(new RoundRectangle2D.Double(bounds.x, bounds.y, bounds.width, bounds.height, 8, 8));
            g2d.setColor(Color.BLACK);
        } else {
            g2d.setColor(new Color(230, 230, 230));
            g2d.fill(new RoundRectangle2D.Double(bounds.x, bounds.y, bounds.width, bounds.height, 8, 8));
            g2d.setColor(BUBBLE_BORDER_COLOR);
            g2d.draw(new RoundRectangle2D.Double(bounds.x, bounds.y, bounds.width, bounds.height, 8, 8));
            g2d.setColor(SHORT_DESC_COLOR);
        }
        int textX = bounds.x + (bounds.width - fm.stringWidth(text)) / 2;
        // Centers the glyph box vertically: with height 40, ascent 15 and descent 4 the baseline
        // is (40 + 15 - 4) / 2 = 25 pixels below the top.
        int textY = bounds.y + (bounds.height + fm.getAscent() - fm.getDescent()) / 2;
        g2d.drawString(text, textX, textY);
    }

    /**
     * Adds up the same steps paintGuidedBubble draws: 24 padding, 26 group line, wrapped title,
     * 12, wrapped description, 18, a 40-pixel button and 24 padding; any change to the painting
     * must be mirrored here.
     */
    private int calculateGuidedBubbleHeight(Graphics2D g2d) {
        int height = BUBBLE_PADDING;
        int textWidth = BUBBLE_WIDTH - 2 * BUBBLE_PADDING;
        height += 26;
        Font titleFont = Config.getAppFont().deriveFont(Font.BOLD, 20f);
        height += getWrappedTextHeight(g2d, GUIDED_TITLE, textWidth, titleFont);
        height += 12;
        Font descFont = Config.getAppFont().deriveFont(Font.PLAIN, 16f);
        height += getWrappedTextHeight(g2d, GUIDED_DESC, textWidth, descFont);
        height += 18;
        height += 40;
        height += BUBBLE_PADDING;
        return height;
    }

    /**
     * Moves down one line height before each line, so y is a baseline; it returns the last
     * baseline, or the y passed in if there was no line.
     */
    private int drawWrappedText(Graphics2D g2d, String text, int x, int y, int maxWidth, Font font) {
        g2d.setFont(font);
        FontMetrics fm = g2d.getFontMetrics();
        int lineHeight = fm.getHeight();
        for (String line : wrapText(text, fm, maxWidth)) {
            y += lineHeight;
            g2d.drawString(line, x, y);
        }
        return y;
    }

    /**
     * Uses metrics for the given font without changing the Graphics font; the height is the line
     * count times the line height, and empty text gives 0.
     */
    private int getWrappedTextHeight(Graphics2D g2d, String text, int maxWidth, Font font) {
        FontMetrics fm = g2d.getFontMetrics(font);
        return wrapText(text, fm, maxWidth).size() * fm.getHeight();
    }

    /**
     * Wraps greedily by words at maxWidth, 412 pixels in the bubble. A single word wider than the
     * limit gets a line to itself and is not split, and null or empty text gives an empty list.
     */
    private List<String> wrapText(String text, FontMetrics fm, int maxWidth) {
        List<String> lines = new ArrayList<>();
        if (text == null || text.isEmpty()) {
            return lines;
        }
        // Splitting on whitespace runs collapses multiple spaces and line breaks into one word
        // break; a leading empty token leaves the current line empty and adds nothing.
        String[] words = text.split("\\s+");
        StringBuilder currentLine = new StringBuilder();
        for (String word : words) {
            String testLine = currentLine.length() == 0 ? word : currentLine + " " + word;
            if (fm.stringWidth(testLine) <= maxWidth) {
                currentLine = new StringBuilder(testLine);
            } else {
                // The check keeps the first word from pushing an empty line into the list when it
                // is already too wide.
                if (currentLine.length() > 0) {
                    lines.add(currentLine.toString());
                }
                currentLine = new StringBuilder(word);
            }
        }
        // The last partly filled line is added after the loop.
        if (currentLine.length() > 0) {
            lines.add(currentLine.toString());
        }
        return lines;
    }
}
