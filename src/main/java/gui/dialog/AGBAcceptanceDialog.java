/*
 * Shows a modal setup-step dialog that presents the terms text in a read-only scroll area, with a
 * confirmation checkbox and Accept and Cancel buttons, and reports whether the user accepted. The
 * static showAGBAcceptanceDialog builds the dialog, blocks in setVisible until the dialog is
 * disposed, then returns the agbAccepted flag. Ticking or unticking the checkbox runs
 * updateAcceptButton, which enables or disables Accept. Accept sets the flag, stores the
 * acceptance time through Config and disposes the dialog. Cancel and the window close button both
 * ask for confirmation and, on yes, call ShutdownManager; on no the dialog stays open.
 */
package gui.dialog;

import core.Config;
import core.ShutdownManager;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Date;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;

import util.LogManager;
import util.SetupDialogLayout;
import util.UIUtils;

/**
 * Dialog für die Anzeige und Akzeptierung der Allgemeinen Geschäftsbedingungen (AGB)
 *
 * Der Benutzer muss die AGB akzeptieren, um Cidaris verwenden zu können.
 * Wenn ein Benutzer die AGB ablehnt, wird die Anwendung geschlossen.
 */
public class AGBAcceptanceDialog extends JDialog {
    /**
     * One shared logger instance, used only to record whether storing the acceptance timestamp
     * succeeded.
     */
    private static final LogManager logger = LogManager.getInstance();
    /**
     * Fixed dialog height in pixels; because pack is never called, this value and the 700 width,
     * not the children's preferred sizes, decide the initial size.
     */
    private static final int DIALOG_HEIGHT = 750;
    /**
     * Preferred height of the terms scroll area; the dialog's 750 must also fit the header,
     * checkbox row and buttons around these 450 pixels.
     */
    private static final int AGB_SCROLL_PANE_HEIGHT = 450;

    /**
     * Its selection state gates both the Accept button's enabled state and the Accept handler
     * itself.
     */
    private JCheckBox cbAGBAccepted;
    /**
     * Starts disabled and is only enabled while the checkbox is ticked.
     */
    private JButton btnAccept;
    private JButton btnCancel;
    /**
     * Result of the dialog. Only the Accept handler sets it to true, and only when the checkbox is
     * ticked. windowClosing reads it to decide whether to ask before closing, and the static
     * method returns it once the modal dialog ends.
     */
    private boolean agbAccepted = false;

    // Die AGB-Texte
    private static final String AGB_TEXT =
        "Allgemeine Geschäftsbedingungen (AGB)\n" +
        "für die Nutzung der Software Cidaris\n" +
        "Version 1.10 | Stand: 2. August 2026\n" +
        "Vertragspartner / Vertreiber: Muster Vertrieb AG, Musterdorf (https://vertrieb.example/)\n" +
        "Kontakt: kontakt@vertrieb.example\n" +
        "Produktwebsite: https://produkt.example\n" +
        "________________________________________\n" +
        "\n" +
        "1. Gegenstand der AGB und Vertragspartner\n" +
        "Diese Allgemeinen Geschäftsbedingungen regeln den Erwerb, die Installation, die Nutzung, die Wartung sowie den Support der Softwarelösung Cidaris (nachfolgend 'Software').\n" +
        "Alleiniger Vertragspartner des Endkunden (Lizenznehmers) für den Lizenzvertrag und diese AGB ist die Muster Vertrieb AG (nachfolgend 'Vertreiber'). Der Vertreiber schliesst Lizenzverträge mit Endkunden im eigenen Namen ab.\n" +
        "Öffentliche Vertretung, Kundenkommunikation, Rechnungsstellung und Zahlungseinzug gegenüber dem Endkunden erfolgen durch den Vertreiber.\n" +
        "Interne Abreden des Vertreibers mit Dritten (insbesondere dem Rechteinhaber der Software) begründen kein Vertragsverhältnis zwischen dem Endkunden und solchen Dritten, ausgenommen der nachstehend geregelte Wechsel der Anbieterseite (Ziff. 3.1b).\n" +
        "Die AGB gelten für alle natürlichen und juristischen Personen, die die Software erwerben, testen oder einsetzen.\n" +
        "Mit der erstmaligen Installation oder Nutzung der Software gelten diese AGB als akzeptiert.\n" +
        "________________________________________\n" +
        "\n" +
        "2. Leistungsumfang der Software\n" +
        "Cidaris ist eine lokal betriebene Produktionsverwaltungs- und Kundenmanagementsoftware zur Unterstützung betrieblicher Abläufe, insbesondere zur:\n" +
        "• Verwaltung von Kunden- und Auftragsdaten\n" +
        "• Erfassung von Produktionseinheiten, Filtrationen und Gebindeformen\n" +
        "• Erstellung und Druck von Etiketten je Auftrag\n" +
        "• Verwaltung von Verarbeitungskombinationen (Stammdatenverwaltung)\n" +
        "• Bereitstellung von Exportfunktionen zur ERP-Integration\n" +
        "Die Software ist als On-Premise-Lösung konzipiert und wird innerhalb der Infrastruktur des Lizenznehmers betrieben.\n" +
        "________________________________________\n" +
        "\n" +
        "3. Lizenzmodell und Nutzungsrechte\n" +
        "3.1 Lizenzerwerb\n" +
        "Der Vertreiber räumt dem Lizenznehmer ein nicht exklusives Nutzungsrecht an der Software für den vereinbarten Standort und für die im Lizenzschlüssel ausgewiesene Laufzeit ein (siehe Ziff. 3.3 und 9.1).\n" +
        "3.1a Keine Übertragung durch den Lizenznehmer\n" +
        "Der Lizenznehmer darf die Lizenz nicht an Dritte übertragen, unterlizenzieren, vermieten, vervielfältigen oder sonst überlassen. «Nicht übertragbar» bezieht sich ausschliesslich auf diese Weitergabe durch den Lizenznehmer.\n" +
        "3.1b Wechsel der Anbieterseite\n" +
        "Ein Wechsel des vertraglichen Ansprechpartners bzw. Vertragspartners auf der Anbieterseite (insbesondere vom Vertreiber auf den Rechteinhaber der Software oder einen von diesem bestimmten Nachfolger) ist zulässig und stellt keine unzulässige Übertragung im Sinne von Ziff. 3.1a dar.\n" +
        "Das Nutzungsrecht des Lizenznehmers bleibt in diesem Fall inhaltlich unverändert bestehen; der Lizenznehmer wird über einen solchen Wechsel in geeigneter Form informiert.\n" +
        "3.2 Lizenzarten\n" +
        "• Einzellizenz (Standalone): Nutzung an einem Arbeitsplatz\n" +
        "• Mehrplatzlizenz (LAN): Nutzung an mehreren Geräten innerhalb desselben Netzwerks\n" +
        "• Administratorlizenz (Admin-Modul): Zugriff ausschliesslich für berechtigte Personen\n" +
        "3.3 Lizenzschlüssel und Aktivierung\n" +
        "Die Aktivierung erfolgt über einen signierten Lizenzschlüssel. Der Schlüssel legt insbesondere die freigeschalteten Module sowie das technische Ablaufdatum der aktuellen Schlüsselperiode fest (Gültigkeit bis zum Ende des im Schlüssel angegebenen Kalendermonats).\n" +
        "Die Lizenzprüfung findet lokal statt. Eine Internetverbindung ist nicht erforderlich, wird jedoch für Updates empfohlen.\n" +
        "Nach Ablauf der im Schlüssel hinterlegten Periode ist die Software ohne gültigen neuen Lizenzschlüssel technisch nicht weiter nutzbar. Die Ausstellung des Folgeschlüssels richtet sich nach der Verlängerung gemäss Ziff. 9.2.\n" +
        "3.4 Module\n" +
        "Der konkrete Funktionsumfang richtet sich nach den im Lizenzschlüssel freigeschalteten Modulen. Module können einzeln oder kombiniert lizenziert werden; nicht freigeschaltete Module sind nicht Bestandteil des Nutzungsrechts.\n" +
        "Einzelne Module können zusätzlich eine lokale Aktivierung in der Software erfordern.\n" +
        "3.5 Demoversion\n" +
        "Soweit eine Demoversion bereitgestellt wird, ist sie zeitlich befristet (in der Regel 30 Tage ab erstmaliger Aktivierung) und auf die in der Demo freigeschalteten Module beschränkt.\n" +
        "Nach Ablauf der Demodauer besteht ohne gültigen Lizenzschlüssel kein Nutzungsrecht. Die Demo begründet keinen Anspruch auf eine Voll- oder Folgelizenz.\n" +
        "________________________________________\n" +
        "\n" +
        "4. Technische Voraussetzungen und Installation\n" +
        "4.1 Betriebssystem\n" +
        "Unterstützt werden Windows-Betriebssysteme ab Version 10.\n" +
        "Die Standardinstallation erfolgt unter:\n" +
        "C:\\Cidaris\n" +
        "(Bestehende Installationen unter dem früheren Produktnamen werden weiterhin unterstützt.)\n" +
        "4.2 Datenhaltung\n" +
        "Die Software verwendet eine verschlüsselte H2-Datenbank. Es werden getrennte Datenbanken angelegt, insbesondere für:\n" +
        "• Produktions- und Auftragsdaten\n" +
        "• Verarbeitungskombinationen (Stammdatenverwaltung)\n" +
        "4.3 Datenbanksicherheit\n" +
        "• AES-256-Verschlüsselung ist standardmässig aktiviert\n" +
        "• Das Datenbankpasswort wird beim ersten Start automatisch generiert\n" +
        "• Passwörter werden ausschliesslich verschlüsselt gespeichert\n" +
        "• Ein Zugriff ohne gültige Lizenz ist technisch ausgeschlossen\n" +
        "4.4 Schutzmassnahmen\n" +
        "• Schreibzugriffe sind ausschliesslich über die Software möglich\n" +
        "• Direkter Datenbankzugriff, Manipulation oder Reverse Engineering sind untersagt\n" +
        "• Optional kann die Datenhaltung auf gesicherten Datenträgern erfolgen\n" +
        "________________________________________\n" +
        "\n" +
        "5. Datenschutz und Datensicherheit\n" +
        "5.1 Lokaler Betrieb\n" +
        "Die Software arbeitet vollständig lokal. Es erfolgt keine automatische Übertragung von personenbezogenen Daten an den Hersteller oder Dritte.\n" +
        "5.2 Verantwortung des Lizenznehmers\n" +
        "Der Lizenznehmer ist für die Einhaltung aller anwendbaren Datenschutzgesetze (DSGVO, DSG, revDSG) selbst verantwortlich, insbesondere für:\n" +
        "• Informationspflichten gegenüber Kunden und Dritten\n" +
        "• Zugriffsbeschränkungen\n" +
        "• Datensicherung und Archivierung\n" +
        "5.3 Organisatorische Massnahmen\n" +
        "Der Lizenznehmer hat geeignete technische und organisatorische Massnahmen zu treffen, insbesondere:\n" +
        "• Benutzer- und Zugriffskontrollen\n" +
        "• Regelmässige Backups\n" +
        "• Schutz des Systems vor unbefugtem Zugriff\n" +
        "________________________________________\n" +
        "\n" +
        "6. Updates und Wartung\n" +
        "6.1 Updates\n" +
        "Die Software verfügt über eine integrierte Update-Funktion.\n" +
        "Sicherheitsrelevante Updates können als verpflichtend deklariert werden.\n" +
        "6.2 Datensicherung\n" +
        "Vor grösseren Updates wird automatisch ein Backup im vorgesehenen Sicherungsverzeichnis erstellt.\n" +
        "6.3 Eingriffe\n" +
        "Eigenmächtige Änderungen an Programm-, Lizenz- oder Konfigurationsdateien führen zum sofortigen Erlöschen der Lizenz sowie sämtlicher Supportansprüche.\n" +
        "________________________________________\n" +
        "\n" +
        "7. Support und Service\n" +
        "7.1 Umfang\n" +
        "Support wird während der üblichen Geschäftszeiten per E-Mail oder Fernwartung angeboten und umfasst:\n" +
        "• Fehleranalyse und -behebung\n" +
        "• Unterstützung bei Installation und Updates\n" +
        "• Hilfe bei Datensicherung und Migration\n" +
        "7.2 Ausschlüsse\n" +
        "Nicht Bestandteil des Supports sind:\n" +
        "• Betriebssystem- oder Netzwerksupport\n" +
        "• Hardwaredefekte\n" +
        "• Schäden durch unsachgemässe Nutzung\n" +
        "________________________________________\n" +
        "\n" +
        "8. Haftung und Gewährleistung\n" +
        "8.1 Haftungsausschluss\n" +
        "Eine Haftung für Schäden infolge unsachgemässer Nutzung, fehlender Datensicherung, veralteter Softwareversionen oder unautorisierter Eingriffe ist ausgeschlossen.\n" +
        "8.2 Haftungsbegrenzung\n" +
        "Die Haftung ist auf vorsätzliches oder grob fahrlässiges Verhalten beschränkt und der Höhe nach auf den bezahlten Lizenzpreis begrenzt.\n" +
        "8.3 Gewährleistung\n" +
        "Die Software wird in der jeweils aktuellen stabilen Version bereitgestellt. Für nicht erkennbare oder unvermeidbare Programmfehler wird keine Gewähr übernommen.\n" +
        "________________________________________\n" +
        "\n" +
        "9. Laufzeit und Kündigung\n" +
        "9.1 Laufzeit\n" +
        "Die Lizenz wird für die im individuellen Lizenzvertrag vereinbarte Periodendauer erteilt. Technisch massgeblich für die aktuelle Nutzungsperiode ist der ausgegebene Lizenzschlüssel (Ablauf zum Monatsende des im Schlüssel genannten Monats).\n" +
        "Ohne gültigen, nicht abgelaufenen Lizenzschlüssel verweigert die Software den Start bzw. den Betrieb.\n" +
        "9.2 Verlängerung\n" +
        "Die Lizenz verlängert sich grundsätzlich stillschweigend bzw. automatisch um die jeweils vereinbarte Periodendauer, sofern sie nicht von einer Partei unter Einhaltung der vertraglich vorgesehenen Frist ordentlich gekündigt wird.\n" +
        "Bei erfolgter Verlängerung stellt der Vertreiber rechtzeitig einen neuen Lizenzschlüssel für die Folgeperiode aus; die technischen Konditionen (Module, Ablaufmonat) entsprechen der verlängerten Vereinbarung, sofern nichts anderes vereinbart ist.\n" +
        "9.3 Kündigung aus wichtigem Grund\n" +
        "Bei Verstössen gegen diese AGB oder missbräuchlicher Nutzung kann die Lizenz fristlos entzogen werden. In diesem Fall ist die Software vollständig zu deinstallieren.\n" +
        "Eine ordentliche Kündigung wirkt auf das Ende der jeweils laufenden, durch den ausgestellten Lizenzschlüssel bestimmten Nutzungsperiode.\n" +
        "________________________________________\n" +
        "\n" +
        "10. Schlussbestimmungen\n" +
        "• Es gilt ausschliesslich Schweizer Recht.\n" +
        "• Gerichtsstand ist das Bezirksgericht Dielsdorf, Schweiz.\n" +
        "• Sollten einzelne Bestimmungen unwirksam sein, bleibt die Gültigkeit der übrigen unberührt.\n" +
        "• Änderungen und Nebenabreden bedürfen der Schriftform.\n" +
        "________________________________________\n" +
        "\n" +
        "© 2026 Cidaris – Alle Rechte vorbehalten\n" +
        "Vertragspartner / Vertreiber: Muster Vertrieb AG – https://vertrieb.example/\n" +
        "kontakt@vertrieb.example | Produktwebsite: https://produkt.example";

    /**
     * Konstruktor für den AGB-Akzeptierungs-Dialog
     *
     * @param parent Das übergeordnete Fenster
     */
    public AGBAcceptanceDialog(JFrame parent) {
        // The third argument makes the dialog modal, which is what lets showAGBAcceptanceDialog
        // block in setVisible until dispose is called.
        super(parent, "Allgemeine Geschäftsbedingungen", true);
        // The size is set before setLocationRelativeTo so that centering over the parent uses the
        // final 700 x 750 bounds rather than an empty size.
        setSize(700, DIALOG_HEIGHT);
        setLocationRelativeTo(parent);
        setLayout(new BorderLayout());
        setResizable(true);

        // Hintergrundfarbe setzen
        getContentPane().setBackground(SetupDialogLayout.BG_COLOR);

        // Hauptpanel mit Header
        JPanel mainPanel = new JPanel(new BorderLayout());
        mainPanel.setBackground(SetupDialogLayout.BG_COLOR);

        // Accent Bar oben
        JPanel accentBar = SetupDialogLayout.createAccentBar(700);
        // The 700 passed to createAccentBar matches the dialog width set above; if one is changed,
        // the other should change with it.
        mainPanel.add(accentBar, BorderLayout.NORTH);

        // Header mit Schrittanzeige und Titel
        JPanel headerPanel = SetupDialogLayout.createHeaderPanel(
            2, 4,
            "Allgemeine Geschäftsbedingungen"
        );

        // The header sits in CENTER of mainPanel and mainPanel in NORTH of the dialog, so the
        // header block keeps its preferred height and the dialog's CENTER area (the terms) gets
        // the remaining space.
        mainPanel.add(headerPanel, BorderLayout.CENTER);
        add(mainPanel, BorderLayout.NORTH);

        // Content-Bereich
        JPanel contentPanel = new JPanel(new BorderLayout());
        // Padding of 15 pixels above and below and 20 on each side around the terms area.
        contentPanel.setBorder(new EmptyBorder(15, 20, 15, 20));
        contentPanel.setBackground(SetupDialogLayout.BG_COLOR);

        // AGB-Text in scrollbarem Bereich (nicht editierbar, nicht fokussierbar)
        JTextArea agbTextArea = new JTextArea(AGB_TEXT);
        // Read-only display: the text can be scrolled but never changed.
        agbTextArea.setEditable(false);
        // Not focusable, so clicks and Tab never move focus into the text; focus stays on the
        // checkbox and buttons, which matters for the Enter and Space keys.
        agbTextArea.setFocusable(false); // Verhindert Cursor-Anzeige
        agbTextArea.setRequestFocusEnabled(false);
        // Without a highlighter, a drag over the text paints no selection.
        agbTextArea.setHighlighter(null); // Keine Text-Selektion
        // Wrapping at word boundaries fits every line to the viewport width, which is why the
        // horizontal scroll bar below can be set to never.
        agbTextArea.setLineWrap(true);
        agbTextArea.setWrapStyleWord(true);
        // Derives an 11-point plain font from the area's current font, so the font family stays
        // the same and only style and size change.
        agbTextArea.setFont(agbTextArea.getFont().deriveFont(Font.PLAIN, 11f));
        agbTextArea.setBackground(SetupDialogLayout.BG_COLOR); // Gleicher Hintergrund als Dialog
        // Putting the caret at offset 0 makes the view open at the first line of the text instead
        // of wherever the caret would otherwise sit.
        agbTextArea.setCaretPosition(0); // Zum Anfang scrollen

        JScrollPane agbScrollPane = new JScrollPane(agbTextArea);
        // The titled border's heading font is derived from the scroll pane's own font as 12-point
        // bold and uses the shared primary text color.
        agbScrollPane.setBorder(BorderFactory.createTitledBorder(
            BorderFactory.createLineBorder(SetupDialogLayout.CARD_BORDER_COLOR, 1),
            "Bitte lesen Sie die AGB sorgfältig durch",
            TitledBorder.DEFAULT_JUSTIFICATION,
            TitledBorder.DEFAULT_POSITION,
            agbScrollPane.getFont().deriveFont(Font.BOLD, 12f),
            SetupDialogLayout.PRIMARY_TEXT_COLOR
        ));
        agbScrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
        // Horizontal scrolling is never offered, because line wrapping already keeps all text
        // within the visible width.
        agbScrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        // A width of 0 leaves the width to BorderLayout's CENTER stretching; only the 450-pixel
        // preferred height has an effect.
        agbScrollPane.setPreferredSize(new Dimension(0, AGB_SCROLL_PANE_HEIGHT));

        contentPanel.add(agbScrollPane, BorderLayout.CENTER);

        // Akzeptierung-Panel
        JPanel checkboxPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        checkboxPanel.setBackground(SetupDialogLayout.BG_COLOR);
        // Uses the same 20-pixel side padding as the content panel so the checkbox lines up with
        // the terms area.
        checkboxPanel.setBorder(new EmptyBorder(10, 20, 10, 20));

        cbAGBAccepted = new JCheckBox("Ich habe die Allgemeinen Geschäftsbedingungen gelesen und akzeptiere diese.");
        cbAGBAccepted.setFont(cbAGBAccepted.getFont().deriveFont(Font.BOLD, 12f));
        cbAGBAccepted.setBackground(SetupDialogLayout.BG_COLOR);
        // An ActionListener fires for mouse clicks and keyboard toggles alike, so Accept follows
        // the checkbox however it is changed, including when it is unticked again.
        cbAGBAccepted.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                updateAcceptButton();
            }
        });
        checkboxPanel.add(cbAGBAccepted);

        // Placing the checkbox panel in SOUTH keeps it below the terms area at its preferred
        // height while the scroll area takes the rest.
        contentPanel.add(checkboxPanel, BorderLayout.SOUTH);
        add(contentPanel, BorderLayout.CENTER);

        // Button-Panel erstellen - verwendet UIUtils für konsistente Button-Stile
        btnAccept = UIUtils.createStandardAdminButton("Akzeptieren", 150);
        // Disabled from the start, so the user cannot accept before ticking the checkbox.
        btnAccept.setEnabled(false);
        btnAccept.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Checks the selection again inside the handler, so even an enabled button whose
                // click somehow arrives with the checkbox unticked changes nothing.
                if (cbAGBAccepted.isSelected()) {
                    // The flag is set before the timestamp is stored, so a failed save only logs a
                    // warning and the dialog still reports acceptance.
                    agbAccepted = true;
                    // Speichere Timestamp der AGB-Akzeptierung
                    long timestamp = System.currentTimeMillis();
                    // Config reports success as a boolean, and that boolean selects between the
                    // info log and the warning log; neither branch stops the dialog from closing.
                    if (Config.setAGBAcceptedTimestamp(timestamp)) {
                        logger.logInfo("AGB-Akzeptierungs-Timestamp erfolgreich gespeichert: " + new Date(timestamp));
                    } else {
                        logger.logWarning("Fehler beim Speichern des AGB-Akzeptierungs-Timestamps");
                    }
                    // Disposing ends the modal loop, so setVisible in showAGBAcceptanceDialog
                    // returns and reads agbAccepted, which is now true.
                    dispose();
                }
            }
        });

        // Cancel is always enabled and never touches agbAccepted.
        btnCancel = UIUtils.createStandardAdminButton("Abbrechen", 150);
        btnCancel.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Bestätigungs-Dialog anzeigen
                boolean confirmed = JOptionPane.showConfirmDialog(
                    AGBAcceptanceDialog.this,
                    "Möchten Sie die Installation wirklich abbrechen?",
                    "Installation abbrechen",
                    JOptionPane.YES_NO_OPTION,
                    JOptionPane.QUESTION_MESSAGE
                ) == JOptionPane.YES_OPTION;

                // Only a Yes answer leads to shutdown; No or closing the confirmation leaves this
                // dialog open with agbAccepted still false.
                if (confirmed) {
                    ShutdownManager.getInstance().shutdown();
                }
            }
        });

        // Button-Bereich
        JPanel buttonPanel = SetupDialogLayout.createButtonArea(btnAccept, btnCancel);
        // Just after this, Accept becomes the root pane's default button. Swing ignores Enter
        // while the default button is disabled, so Enter cannot skip the checkbox. Focus is
        // requested through invokeLater so the request runs on the event thread after the current
        // work, landing on the checkbox where Space toggles it.
        add(buttonPanel, BorderLayout.SOUTH);

        // Standard-Button
        getRootPane().setDefaultButton(btnAccept);

        // Fokus auf Checkbox setzen
        SwingUtilities.invokeLater(() -> cbAGBAccepted.requestFocusInWindow());

        // WindowListener hinzufügen, um auf X-Button Klick zu reagieren
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        // With DO_NOTHING_ON_CLOSE set just above, the window's close button no longer hides the
        // dialog itself; this listener alone decides whether to confirm, shut down or dispose.
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                // Nur fragen, wenn noch nicht akzeptiert wurde
                if (!agbAccepted) {
                    // Same confirmation as Cancel, but shown as a warning with an extra line
                    // stating that the program cannot be used without accepting the terms.
                    boolean confirmed = JOptionPane.showConfirmDialog(
                        AGBAcceptanceDialog.this,
                        "Möchten Sie die Installation wirklich abbrechen?\n\n" +
                        "Ohne die Akzeptierung der AGB können Sie Cidaris nicht verwenden.",
                        "Installation abbrechen",
                        JOptionPane.YES_NO_OPTION,
                        JOptionPane.WARNING_MESSAGE
                    ) == JOptionPane.YES_OPTION;

                    // On No the handler returns without disposing, and because of
                    // DO_NOTHING_ON_CLOSE the dialog simply stays visible.
                    if (confirmed) {
                        ShutdownManager.getInstance().shutdown();
                    }
                    // Wenn nicht bestätigt, bleibt der Dialog offen
                } else {
                    // AGB wurde akzeptiert, Dialog kann normal geschlossen werden
                    dispose();
                }
            }
        });
    }

    /**
     * Aktualisiert den Zustand des Akzeptieren-Buttons basierend auf der Checkbox
     */
    private void updateAcceptButton() {
        // Mirrors the checkbox in both directions: ticking enables Accept and unticking disables
        // it again.
        btnAccept.setEnabled(cbAGBAccepted.isSelected());
    }

    /**
     * Zeigt den AGB-Akzeptierungs-Dialog an
     *
     * @param parent Das übergeordnete Fenster
     * @return true wenn die AGB akzeptiert wurden, false sonst
     */
    public static boolean showAGBAcceptanceDialog(JFrame parent) {
        // Each call builds a fresh dialog, so agbAccepted always starts as false and no earlier
        // answer carries over.
        AGBAcceptanceDialog dialog = new AGBAcceptanceDialog(parent);
        // Blocks here because the dialog is modal, and returns once the dialog has been disposed
        // or hidden.
        dialog.setVisible(true);
        // True only if the Accept handler ran with the checkbox ticked; any other way the modal
        // dialog ends gives false.
        return dialog.agbAccepted;
    }
}
