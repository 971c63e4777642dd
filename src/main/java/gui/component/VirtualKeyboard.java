package gui.component;

import core.Config;

import gui.DesignTokens;

import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.text.DefaultEditorKit;
import javax.swing.text.JTextComponent;

/**
 * Bildschirmtastatur für Touch-Clients (QWERTZ mit Umlauten, Ziffernblock, Telefonblock).
 * Die Tasten nehmen keinen Fokus an und schreiben über das Document des Zielfelds
 * ({@link JTextComponent#replaceSelection}), damit DocumentFilter (z. B. Telefonformat) greifen.
 */
public class VirtualKeyboard extends JPanel {

    /** Tastaturlayout je Feldtyp (siehe {@code util.VirtualKeyboardFieldSupport}). */
    public enum InputMode { FULL, NUMERIC, PHONE }

    // Zeilen als Tasten-Token, "*n" = Breite in Tasteneinheiten; Sondertasten in Grossbuchstaben.
    private static final String[] FULL = {
        "1 2 3 4 5 6 7 8 9 0 ß BS*2",
        "TAB*2 q w e r t z u i o p ü",
        "CAPS*2 a s d f g h j k l ö ä",
        "SHIFT*2 y x c v b n m , . - /",
        "@ _ + SPACE*5 & ' ENTER*3"};
    private static final String[] NUMERIC = {"1 2 3 BS*1.5", "4 5 6 -*1.5", "7 8 9 TAB*1.5", "ABC 0*2 ENTER*1.5"};
    private static final String[] PHONE = {"1 2 3 BS*1.5", "4 5 6 SPACE*1.5", "7 8 9 TAB*1.5", "ABC 0 + ENTER*1.5"};
    private static final int TASTEN_HOEHE = 50;
    private static final int ABSTAND = 6;

    private final CardLayout karten = new CardLayout();
    private final List<JButton> buchstaben = new ArrayList<>();
    private JButton shiftTaste;
    private JButton capsTaste;
    private JComponent target;
    private JComponent lastTarget;
    private boolean umschalt;
    private boolean feststell;

    public VirtualKeyboard() {
        super();
        setLayout(karten);
        setFocusable(false);
        setBackground(DesignTokens.BG_PAGE_ADMIN);
        setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createMatteBorder(1, 0, 0, 0, DesignTokens.COLOR_BORDER_STRONG),
                BorderFactory.createEmptyBorder(8, 8, 8, 8)));
        add(tastenfeld(FULL, 64), InputMode.FULL.name());
        add(block(tastenfeld(NUMERIC, 96)), InputMode.NUMERIC.name());
        add(block(tastenfeld(PHONE, 96)), InputMode.PHONE.name());
    }

    /** Ziel der Eingabe; {@code null} trennt die Tastatur vom Feld. */
    public void setTarget(JComponent target) {
        this.target = target;
    }

    /** Merkt sich das zuletzt bediente Feld, damit es nach einem Tastendruck wieder den Fokus erhält. */
    public void setLastTarget(JComponent lastTarget) {
        this.lastTarget = lastTarget;
    }

    public void setInputMode(InputMode mode) {
        karten.show(this, (mode != null ? mode : InputMode.FULL).name());
    }

    public void showKeyboard() {
        setVisible(true);
    }

    public void hideKeyboard() {
        setVisible(false);
    }

    public boolean isKeyboardVisible() {
        return isVisible();
    }

    /** Zifferblöcke behalten ihre Breite und werden mittig angezeigt. */
    private JPanel block(JPanel tasten) {
        JPanel p = new JPanel(new GridBagLayout());
        p.setOpaque(false);
        GridBagConstraints c = new GridBagConstraints();
        c.fill = GridBagConstraints.VERTICAL;
        c.weighty = 1;
        p.add(tasten, c);
        return p;
    }

    private JPanel tastenfeld(String[] zeilen, int einheit) {
        JPanel feld = new JPanel(new GridLayout(zeilen.length, 1, 0, ABSTAND));
        feld.setOpaque(false);
        for (String zeile : zeilen) {
            JPanel reihe = new JPanel(new GridBagLayout());
            reihe.setOpaque(false);
            GridBagConstraints c = new GridBagConstraints();
            c.fill = GridBagConstraints.BOTH;
            c.weighty = 1;
            for (String token : zeile.split(" ")) {
                int stern = token.lastIndexOf('*');
                double breite = stern > 0 ? Double.parseDouble(token.substring(stern + 1)) : 1;
                c.weightx = breite;
                c.insets = new Insets(0, reihe.getComponentCount() > 0 ? ABSTAND : 0, 0, 0);
                reihe.add(taste(stern > 0 ? token.substring(0, stern) : token, (int) Math.round(einheit * breite)), c);
            }
            feld.add(reihe);
        }
        return feld;
    }

    private JButton taste(String token, int breite) {
        Color fuellung = DesignTokens.COLOR_BORDER;
        Font schrift = Config.getAppButtonFont();
        String text;
        ActionListener aktion;
        switch (token) {
            case "BS" -> { text = "Löschen"; aktion = e -> loeschen(); }
            case "TAB" -> { text = "Tab"; aktion = e -> naechstesFeld(); }
            case "ENTER" -> { text = "Enter"; aktion = e -> enter(); }
            case "ABC" -> { text = "ABC"; aktion = e -> setInputMode(InputMode.FULL); }
            case "SHIFT" -> { text = "Umschalt"; aktion = e -> { umschalt = !umschalt; aktualisiereGrossschreibung(); }; }
            case "CAPS" -> { text = "Feststell"; aktion = e -> { feststell = !feststell; aktualisiereGrossschreibung(); }; }
            case "SPACE" -> { text = "Leerzeichen"; aktion = e -> tippe(" "); fuellung = DesignTokens.BG_SURFACE; }
            default -> {
                text = token;
                aktion = e -> zeichen(((JButton) e.getSource()).getText());
                fuellung = DesignTokens.BG_SURFACE;
                schrift = Config.getAppFont().deriveFont(Font.PLAIN, DesignTokens.FONT_BASE_CLIENT + 4f);
            }
        }
        Dimension pref = new Dimension(breite, TASTEN_HOEHE);
        JButton b = "ENTER".equals(token)
                ? ClientThemedButton.tenantFilled(text, pref, schrift, null, DesignTokens.RADIUS_MD_CLIENT)
                : ClientThemedButton.builder(text)
                        .font(schrift)
                        .cornerArc(DesignTokens.RADIUS_MD_CLIENT)
                        .fills(fuellung, fuellung == DesignTokens.BG_SURFACE ? DesignTokens.COLOR_BORDER : DesignTokens.COLOR_BORDER_STRONG)
                        .stroke(1f, DesignTokens.COLOR_BORDER_STRONG)
                        .build();
        b.setPreferredSize(pref);
        b.setMinimumSize(new Dimension(breite / 3, 36));
        b.addActionListener(aktion);
        // Die Tasten dürfen dem Zielfeld den Fokus nicht wegnehmen.
        b.setFocusable(false);
        if ("SHIFT".equals(token)) {
            shiftTaste = b;
        } else if ("CAPS".equals(token)) {
            capsTaste = b;
        } else if (token.length() == 1 && Character.toUpperCase(token.charAt(0)) != token.charAt(0)) {
            buchstaben.add(b);
        }
        return b;
    }

    private void aktualisiereGrossschreibung() {
        boolean gross = umschalt != feststell;
        for (JButton b : buchstaben) {
            char ch = b.getText().charAt(0);
            b.setText(String.valueOf(gross ? Character.toUpperCase(ch) : Character.toLowerCase(ch)));
        }
        shiftTaste.setForeground(umschalt ? DesignTokens.COLOR_SELECTION : DesignTokens.TEXT_PRIMARY);
        capsTaste.setForeground(feststell ? DesignTokens.COLOR_SELECTION : DesignTokens.TEXT_PRIMARY);
    }

    /** Das aktuelle Zielfeld (sonst das zuletzt bediente), sofern es sichtbar und bearbeitbar ist. */
    private JTextComponent ziel() {
        JComponent c = target != null ? target : lastTarget;
        if (!(c instanceof JTextComponent t) || !t.isShowing() || !t.isEditable() || !t.isEnabled()) {
            return null;
        }
        if (!t.isFocusOwner()) {
            t.requestFocusInWindow();
        }
        return t;
    }

    private void zeichen(String s) {
        tippe(s);
        // Umschalt gilt nur für das nächste Zeichen.
        if (umschalt) {
            umschalt = false;
            aktualisiereGrossschreibung();
        }
    }

    private void tippe(String s) {
        JTextComponent t = ziel();
        if (t != null) {
            t.replaceSelection(s);
        }
    }

    private void loeschen() {
        JTextComponent t = ziel();
        Action a = t != null ? t.getActionMap().get(DefaultEditorKit.deletePrevCharAction) : null;
        if (a != null) {
            a.actionPerformed(new ActionEvent(t, ActionEvent.ACTION_PERFORMED, null));
        }
    }

    private void enter() {
        JTextComponent t = ziel();
        if (t instanceof JTextField tf) {
            tf.postActionEvent();
        } else if (t != null) {
            t.replaceSelection("\n");
        }
    }

    private void naechstesFeld() {
        JTextComponent t = ziel();
        if (t != null) {
            t.transferFocus();
        }
    }
}
