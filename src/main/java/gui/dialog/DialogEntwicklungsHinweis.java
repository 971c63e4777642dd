/*
 * Shows a borderless modal notice that the system is still being developed and that orders should
 * still be recorded on the paper intake form if something fails. The constructor fixes size and
 * position, turns off window decorations and then builds the content through initUI. Both the
 * "Verstanden" button and the Escape key close the notice and then call zeigeClientStart on the
 * main frame, so the client start view appears only after the notice is gone.
 */
package gui.dialog;

import core.Config;

import gui.MainFrameClient;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextPane;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.UIManager;

import util.BaseDialog;

/**
 * Modaler Hinweis, dass das System noch in Entwicklung ist.
 */
public class DialogEntwicklungsHinweis extends BaseDialog {    
    
    public DialogEntwicklungsHinweis(MainFrameClient mainFrameClient) {
        // The last argument makes the dialog modal, so the rest of the application cannot be used
        // until the notice is closed.
        super(mainFrameClient, "Hinweis", true);
        setSize(600, 300);
        setLocationRelativeTo(mainFrameClient);
        // Swing only allows setUndecorated before the window is displayable, so this call must
        // stay in the constructor and come before the dialog is shown.
        setUndecorated(true);
        
        initUI(mainFrameClient);
    }
    
    private void initUI(MainFrameClient mainFrameClient) {
        JPanel mainPanel = new JPanel(new BorderLayout(20, 20));
        mainPanel.setBackground(Color.WHITE);
        // The undecorated window has no frame of its own; a 1-pixel black line at alpha 50 of 255
        // draws a faint edge, and the 30-pixel empty border pads the content inside it.
        mainPanel.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(new Color(0,0,0,50), 1),
                BorderFactory.createEmptyBorder(30, 30, 30, 30)
        ));

        // Header
        JPanel headerPanel = new JPanel(new BorderLayout(15, 0));
        // Header and button panels are transparent so the white main panel shows through.
        headerPanel.setOpaque(false);
        
        // Reuses the look-and-feel's standard information icon, so it matches other Swing message
        // boxes.
        Icon infoIcon = UIManager.getIcon("OptionPane.informationIcon");
        JLabel lblIcon = new JLabel(infoIcon);
        lblIcon.setHorizontalAlignment(SwingConstants.CENTER);
        headerPanel.add(lblIcon, BorderLayout.WEST);
        
        JLabel lblTitle = new JLabel("System in Entwicklung");
        lblTitle.setFont(Config.getAppHeaderFont().deriveFont(Font.BOLD, 24f));
        lblTitle.setForeground(Config.getAppTextColor());
        headerPanel.add(lblTitle, BorderLayout.CENTER);
        
        mainPanel.add(headerPanel, BorderLayout.NORTH);

        // Message
        JTextPane textPane = new JTextPane();
        textPane.setContentType("text/html");
        textPane.setEditable(false);
        textPane.setOpaque(false);
        // Without this client property the HTML pane ignores setFont and uses its default
        // stylesheet font; with it, the 16-point application font applies to the message text.
        textPane.putClientProperty("JEditorPane.honorDisplayProperties", Boolean.TRUE);
        textPane.setFont(Config.getAppFont().deriveFont(Font.PLAIN, 16f));
        
        String html = "<html>" +
                "<div style='text-align: center; margin: 20px 0;'>" +
                "Falls etwas nicht funktioniert,<br>" +
                "bitte den Auftrag wie bisher<br>" +
                "<b>auf dem Annahmeformular</b> erfassen." +
                "</div>" +
                "</html>";
        textPane.setText(html);
        mainPanel.add(textPane, BorderLayout.CENTER);

        // Buttons
        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 0, 0));
        buttonPanel.setOpaque(false);
        
        JButton btnOk = new JButton("Verstanden");
        btnOk.setFont(Config.getAppButtonFont().deriveFont(Font.BOLD, 16f));
        btnOk.setPreferredSize(new Dimension(150, 40));
        btnOk.setBackground(Config.getAppButtonBgColor());
        btnOk.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(Config.getAppBorderColor(), 2, true),
                BorderFactory.createEmptyBorder(5, 15, 5, 15)
        ));
        btnOk.setFocusPainted(false);
        
        // Hover effect
        btnOk.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseEntered(MouseEvent evt) {
                // Brightens the current colour once on entry; mouseExited restores the configured
                // colour rather than darkening, so repeated hovers never drift further.
                btnOk.setBackground(btnOk.getBackground().brighter());
            }
            @Override
            public void mouseExited(MouseEvent evt) {
                btnOk.setBackground(Config.getAppButtonBgColor());
            }
        });

        btnOk.addActionListener(e -> {
            // The dialog is disposed before the start view is requested; the Escape handler below
            // repeats exactly this pair, so a change here needs the same change there.
            dispose();
            mainFrameClient.zeigeClientStart();
        });
        
        buttonPanel.add(btnOk);
        mainPanel.add(buttonPanel, BorderLayout.SOUTH);

        contentPanel.setLayout(new BorderLayout());
        // contentPanel is inherited from BaseDialog; the main panel is placed inside it rather
        // than replacing the content pane.
        contentPanel.setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1)); // Small outer border
        contentPanel.add(mainPanel, BorderLayout.CENTER);
        
        // ESC behaves like Ok
        getRootPane().registerKeyboardAction(e -> {
            dispose();
            mainFrameClient.zeigeClientStart();
        }, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
    }
}
