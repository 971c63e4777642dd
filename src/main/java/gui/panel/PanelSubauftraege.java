/*
 * Shows the order positions that belong to one main order as a vertical list of cards, and wires
 * the workflow bar to step from this list to other screens. The constructor checks the main-order
 * id. If the id is valid, initUI builds the layout and erzeugeSubauftraegePanel loads the
 * positions through AuftragService. Each loaded position becomes a map, and createSubauftragPanel
 * turns that map into an AuftragspositionKarte. Card callbacks open a detail dialog or the Gebinde
 * view. The workflow bar buttons either start a new position or move on. Every step reads the
 * shared hauptauftragId and kndId fields, and refreshPanel rebuilds the whole list whenever the
 * panel is shown again.
 */
package gui.panel;

import core.Config;

import dto.AuftragDTO;

import gui.ClientWorkflowBarContributor;
import gui.MainFrameClient;
import gui.component.AuftragspositionKarte;
import gui.component.CustomDialog;
import gui.dialog.SubauftragDetailDialog;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import service.AuftragService;
import service.AuftragspositionService;
import service.HauptauftragService;

import util.BasePanel;
import util.LogManager;
import util.UIUtils;

/**
 * Acts as a ClientWorkflowBarContributor, so the main frame can ask this panel for its workflow
 * bar buttons through contributeWorkflowBar.
 */
public class PanelSubauftraege extends BasePanel implements ClientWorkflowBarContributor {
	private static final LogManager logger = LogManager.getInstance();

    /** Abstand zwischen zwei Karten. */
    private static final int CARD_GAP_BELOW = 12;

    // Hauptkomponenten
    private MainFrameClient mainFrameClient;
    /**
     * Stays 0 when the constructor rejects the id, because the assignment comes after the early
     * return; the later `<= 0` guards rely on that.
     */
    private int hauptauftragId; // Referenz zum Hauptauftrag
    /**
     * Used by every navigation call in this panel and passed into the detail dialog.
     */
    private int kndId; // Kunden-ID für Navigation
    /**
     * The three services are created once per panel instance and reused by every reload and button
     * action.
     */
    private final AuftragService auftragService;
    private final HauptauftragService hauptauftragService;
    private final AuftragspositionService auftragspositionService;

    /**
     * Konstruktor für PanelSubauftraege
     */
    public PanelSubauftraege(MainFrameClient mainFrameClient, int hauptauftragId, int kndId) {
        super(false);
        this.mainFrameClient = mainFrameClient;
        // Stored before validation, so even a panel whose main-order id was rejected still holds
        // the customer id.
        this.kndId = kndId; // Kunden-ID für Navigation speichern
        // Services initialisieren
        auftragService = new AuftragService();
        hauptauftragService = new HauptauftragService();
        auftragspositionService = new AuftragspositionService();

        logger.logInfo("PanelSubauftraege.Constructor: hauptauftragId = " + hauptauftragId + ", kndId = " + kndId);

        // Validierung der hauptauftragId
        if (hauptauftragId <= 0) {
            // On a non-positive id, the constructor shows an error and sends the user back to the
            // customer order panel with only the customer id. The panel is left with no content.
            logger.logInfo("PanelSubauftraege.Constructor: Ungültige hauptauftragId = " + hauptauftragId);
            CustomDialog.showError(null, "Ungültige Auftrag-ID", "Fehler: Ungültige Auftrag-ID (" + hauptauftragId
                    + ") übergeben!\n\n" + "Bitte stellen Sie sicher, dass ein gültiger Auftrag ausgewählt ist.");
            if (mainFrameClient != null) {
                mainFrameClient.zeigeKundenAuftragPanel(kndId);
            }
            // Returning here skips initUI and the component listener, so a rejected panel never
            // loads data and never refreshes.
            return;
        }

        this.hauptauftragId = hauptauftragId;
        logger.logInfo("PanelSubauftraege.Constructor: Verwende Hauptauftrag-ID: " + this.hauptauftragId);

        // Builds and loads the list once right away; the listener below rebuilds it on later
        // shows.
        initUI();

        // Aktualisiert die Daten, wenn das Panel angezeigt wird
        addComponentListener(new ComponentAdapter() {
            // Each time the panel becomes visible, the positions are reloaded from the database,
            // so positions added on another screen appear without extra calls.
            @Override
            public void componentShown(ComponentEvent e) {
                logger.logInfo("PanelSubauftraege: Panel wird angezeigt - aktualisiere Daten");
                refreshPanel();
            }
        });
    }

    /**
     * Called by the constructor and by refreshPanel. It only adds components, so callers must
     * clear contentPanel first or the content would be added twice.
     */
    private void initUI() {
        // Prüfe ob Hauptauftrag-ID gültig ist
        if (hauptauftragId <= 0) {
            return; // Keine UI anzeigen bei ungültiger ID
        }

        // Panel-Layout setzen
        contentPanel.setLayout(new BorderLayout(20, 20));
        contentPanel.setBackground(Config.getAppContentBgColor());

        // Etwas mehr Abstand zwischen Überschrift und nachfolgenden Komponenten
        JPanel northPanel = new JPanel(new BorderLayout(15, 15));
        northPanel.setBackground(Config.getAppContentBgColor());

        JPanel titlePanel = UIUtils.createPanelTitlePanel("Auftragspositionen Übersicht");
        northPanel.add(titlePanel, BorderLayout.NORTH);

        // The list sits in the CENTER of northPanel, which itself sits in the CENTER of
        // contentPanel, so the list takes all space left below the title.
        JPanel subauftraegePanel = erzeugeSubauftraegePanel();
        subauftraegePanel.setName("positionenListe");
        northPanel.add(subauftraegePanel, BorderLayout.CENTER);

        contentPanel.add(northPanel, BorderLayout.CENTER);
    }

    @Override
    public void contributeWorkflowBar(MainFrameClient frame) {
        if (frame == null) {
            return;
        }
        // Both handlers are method references, so they read the current hauptauftragId and kndId
        // at click time rather than at registration.
        frame.setWorkflowBarCenterAction("+ Neue Auftragsposition", this::neuerSubauftrag, this, false);
        frame.setWorkflowBarNextAction("Weiter →", this::weiter, true, this, false);
        frame.setWorkflowBarTourTargetNames("btnNeuePosition", "btnWeiterBemerkungen");
    }

    /**
     * Returns one of three results: a plain error panel for an invalid id, a scroll pane with a
     * red error label when loading fails, or a scroll pane with one card per position or a grey
     * placeholder. The database query runs synchronously on the calling thread.
     */
    private JPanel erzeugeSubauftraegePanel() {
        // Prüfe ob Hauptauftrag-ID gültig ist
        if (hauptauftragId <= 0) {
            JPanel errorPanel = new JPanel(new BorderLayout());
            errorPanel.setBackground(Config.getAppContentBgColor());
            JLabel errorLabel = new JLabel("Fehler: Keine gültige Auftrag-ID verfügbar");
            errorLabel.setHorizontalAlignment(SwingConstants.CENTER);
            errorLabel.setForeground(Color.RED);
            errorPanel.add(errorLabel, BorderLayout.CENTER);
            return errorPanel;
        }

        // The empty border pads the list by 10 px at the top and 20 px on the left and right.
        JPanel panel = new JPanel(new BorderLayout(0, 0));
        panel.setOpaque(false);
        panel.setBackground(Config.getAppContentBgColor());
        panel.setBorder(BorderFactory.createEmptyBorder(10, 20, 0, 20));

        // Erstelle ScrollPane für Auftragspositionen
        JPanel scrollContent = new JPanel();
        // A Y_AXIS BoxLayout stacks the cards top to bottom in load order.
        scrollContent.setLayout(new BoxLayout(scrollContent, BoxLayout.Y_AXIS));
        scrollContent.setBackground(Config.getAppContentBgColor());

        // Lade Auftragspositionen für den Hauptauftrag
        logger.logDebug("PanelSubauftraege: hauptauftragId = " + hauptauftragId);
        // Declared outside the try block so that it is definitely assigned after it; the catch
        // branch always returns.
        List<Map<String, Object>> subauftraege;
        try {
            // Asks the service for every position whose main order is hauptauftragId.
            List<AuftragDTO> auftragDTOs = auftragService.findByHauptauftrag(hauptauftragId);
            logger.logDebug("PanelSubauftraege: Gefundene Subaufträge: "
                    + (auftragDTOs != null ? auftragDTOs.size() : "null"));
            
            // Konvertiere DTOs zu Map
            subauftraege = new ArrayList<>();
            // Copies each DTO into a map with column-style keys. This map is the only input the
            // card factory receives, so renaming a key here changes what fromSubauftragMap can
            // read.
            for (AuftragDTO auftrag : auftragDTOs) {
                Map<String, Object> subauftrag = new HashMap<>();
                subauftrag.put("Auftrag_ID", auftrag.getAuftragId());
                subauftrag.put("Hauptauftrag_ID", auftrag.getHauptauftragId());
                subauftrag.put("Knd_ID", auftrag.getKndId());
                subauftrag.put("Datum", auftrag.getDatum());
                subauftrag.put("Rohstoff", auftrag.getRohstoff());
                subauftrag.put("Filtration", auftrag.getFiltration());
                subauftrag.put("Verarbeitung", auftrag.getVerarbeitung());
                subauftrag.put("Status", auftrag.getStatus());
                subauftrag.put("Bemerkung", auftrag.getBemerkung());
                subauftrag.put("DeleteStatus", auftrag.getDeleteStatus());
                subauftraege.add(subauftrag);
            }
        } catch (SQLException e) {
            // A SQL failure still yields a scrollable panel with the same scroll settings as the
            // normal path, but it shows the error text instead of cards.
            logger.logError("Fehler beim Laden der Subaufträge: " + e.getMessage(), e);
            JLabel errorLabel = new JLabel("Fehler beim Laden der Auftragspositionen: " + e.getMessage());
            errorLabel.setHorizontalAlignment(SwingConstants.CENTER);
            errorLabel.setForeground(Color.RED);
            errorLabel.setBorder(BorderFactory.createEmptyBorder(20, 0, 20, 0));
            scrollContent.add(errorLabel);
            // Vertical glue takes up the leftover height so the label stays at the top.
            scrollContent.add(Box.createVerticalGlue());
            JScrollPane scrollPane = new JScrollPane(scrollContent);
            scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
            scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
            scrollPane.setBorder(null);
            panel.add(scrollPane, BorderLayout.CENTER);
            return panel;
        }

        // An empty result shows the placeholder instead of cards; the trailing glue is added in
        // both branches.
        if (subauftraege != null && !subauftraege.isEmpty()) {
            for (Map<String, Object> subauftrag : subauftraege) {
                logger.logDebug("PanelSubauftraege: Subauftrag-Daten: " + subauftrag);
                JPanel subauftragPanel = createSubauftragPanel(subauftrag);
                // BoxLayout positions children by their alignmentX, so every card and the error
                // shell use LEFT_ALIGNMENT to line up on the same edge.
                subauftragPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
                scrollContent.add(subauftragPanel);
            }
            // Filler hinzufügen, um Platz am Ende zu schaffen
            scrollContent.add(Box.createVerticalGlue());
        } else {
            // Zeige Platzhalter wenn keine Aufträge vorhanden sind
            logger.logDebug("PanelSubauftraege: Keine Auftragspositionen gefunden für Hauptauftrag-ID " + hauptauftragId);
            JLabel placeholder = new JLabel("Keine Auftragspositionen vorhanden");
            placeholder.setHorizontalAlignment(SwingConstants.CENTER);
            placeholder.setForeground(Color.GRAY);
            placeholder.setBorder(BorderFactory.createEmptyBorder(20, 0, 20, 0));
            scrollContent.add(placeholder);
            scrollContent.add(Box.createVerticalGlue());
        }

        // ScrollPane erstellen
        JScrollPane scrollPane = new JScrollPane(scrollContent);
        // Horizontal scrolling is disabled, so cards are laid out within the viewport width and
        // only vertical scrolling is possible.
        scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
        scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        scrollPane.setBorder(null);
        panel.add(scrollPane, BorderLayout.CENTER);

        return panel;
    }

    /**
     * A NumberFormatException while building one card is turned into a red error row, so one bad
     * position does not prevent the other cards from showing.
     */
    private JPanel createSubauftragPanel(Map<String, Object> subauftrag) {
        try {
            AuftragspositionKarte.Model model = AuftragspositionKarte.fromSubauftragMap(subauftrag, auftragspositionService);
            // The id is copied into a local int so the Gebinde lambda captures a fixed value for
            // this card.
            int subId = model.auftragspositionId;
            // The detail callback receives its id from the card. The Gebinde callback ignores any
            // card input and always uses subId.
            return new AuftragspositionKarte(
                    model,
                    this::openSubauftragDetailDialog,
                    () -> oeffneGebindeFuerPosition(subId),
                    CARD_GAP_BELOW,
                    88);
        } catch (NumberFormatException e) {
            logger.logWarning("PanelSubauftraege.createSubauftragPanel: " + e.getMessage());
            // A message that already mentions "Auftragsposition-ID" is shown as is; any other
            // message, or a null message, is replaced by the generic text.
            return buildSubauftragErrorShell(e.getMessage() != null
                    && e.getMessage().contains("Auftragsposition-ID")
                            ? e.getMessage()
                            : "Ungültige Auftragsposition-ID");
        }
    }

    /**
     * Builds a minimal red-text row in place of a card, left-aligned so it lines up with real
     * cards in the BoxLayout.
     */
    private JPanel buildSubauftragErrorShell(String message) {
        JPanel shell = new JPanel(new BorderLayout());
        shell.setAlignmentX(Component.LEFT_ALIGNMENT);
        JLabel l = new JLabel(message);
        l.setForeground(Color.RED);
        shell.add(l, BorderLayout.CENTER);
        return shell;
    }

    /**
     * Builds a read-only text field styled with the app font and background, with a 1 px border
     * line and 5 px inner padding on every side.
     */
    private JTextField erstelleTextfeld(String text) {
        JTextField textField = new JTextField(text);
        textField.setFont(Config.getAppTextFont());
        textField.setEditable(false);
        textField.setBackground(Config.getAppContentBgColor());
        textField.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(Config.getAppBorderColor(), 1),
                BorderFactory.createEmptyBorder(5, 5, 5, 5)));
        return textField;
    }

    /**
     * Before navigating, the method checks that the id is positive and that the main order still
     * exists in the database. Any failure shows a dialog and stays on this panel. The outer catch
     * turns any other exception, including one from navigation, into an error dialog.
     */
    private void neuerSubauftrag() {
        try {
            logger.logInfo("PanelSubauftraege.neuerSubauftrag: Start mit hauptauftragId = " + hauptauftragId
                    + ", kndId = " + kndId);

            // Validierung der hauptauftragId
            if (hauptauftragId <= 0) {
                logger.logInfo("PanelSubauftraege.neuerSubauftrag: Ungültige hauptauftragId = " + hauptauftragId);
                CustomDialog.showError(this, "Fehler", "Fehler: Kein gültiger Auftrag gefunden.\n"
                        + "Bitte erstellen Sie zuerst einen Auftrag.");
                return;
            }

            // Prüfe ob Hauptauftrag in der Datenbank existiert
            try {
                // A null result from findById is treated as "no such main order".
                if (hauptauftragService.findById(hauptauftragId) == null) {
                    logger.logInfo("PanelSubauftraege.neuerSubauftrag: Hauptauftrag_ID " + hauptauftragId + " existiert nicht in der Datenbank");
                    CustomDialog.showError(this, "Auftrag nicht gefunden",
                            "Fehler: Auftrag mit ID " + hauptauftragId
                                    + " existiert nicht in der Datenbank!\n\n"
                                    + "Bitte erstellen Sie zuerst einen gültigen Auftrag.");
                    return;
                }
            } catch (SQLException e) {
                // A database error during the existence check aborts the action instead of
                // navigating with an unchecked id.
                logger.logError("PanelSubauftraege.neuerSubauftrag: Fehler beim Prüfen der Hauptauftrag-ID", e);
                CustomDialog.showError(this, "Datenbankfehler",
                        "Fehler beim Prüfen der Auftrag-ID: " + e.getMessage());
                return;
            }

            logger.logInfo("PanelSubauftraege.neuerSubauftrag: Verwende Hauptauftrag-ID: " + hauptauftragId);

            // Finale Validierung vor dem Weiterleiten
            if (hauptauftragId <= 0) {
                logger.logInfo(
                        "PanelSubauftraege.neuerSubauftrag: Finale Validierung fehlgeschlagen - hauptauftragId = "
                                + hauptauftragId);
                CustomDialog.showError(this, "Ungültige Auftrag-ID", "Fehler: Ungültige Auftrag-ID (" + hauptauftragId
                        + ")!\n\n" + "Bitte erstellen Sie zuerst einen gültigen Auftrag.");
                return;
            }

            // Weiterleitung an das Kundenauftragspanel mit der Kunden-ID und der
            // Hauptauftrag-ID
            logger.logInfo("PanelSubauftraege.neuerSubauftrag: Rufe zeigeKundenAuftragPanel auf mit kndId = " + kndId
                    + ", hauptauftragId = " + hauptauftragId);
            // Uses the two-argument call, unlike the constructor's fallback, which passes only the
            // customer id.
            mainFrameClient.zeigeKundenAuftragPanel(kndId, hauptauftragId);
        } catch (Exception e) {
            logger.logError("PanelSubauftraege.neuerSubauftrag: Exception: " + e.getMessage(), e);
            CustomDialog.showError(this, "Fehler",
                    "Fehler beim Erstellen einer neuen Auftragsposition: " + e.getMessage());
        }
    }

    /**
     * Moves on without any check of the positions.
     */
    private void weiter() {
        // Navigation zum nächsten Panel - Bemerkungen und Posten Panel
        logger.logInfo("PanelSubauftraege.weiter: Übergabe an PanelBemerkungenPosten - hauptauftragId = " + hauptauftragId + ", kndId = " + kndId);
        // The argument order here is main-order id first, then customer id, which is the reverse
        // of the other navigation calls in this panel.
        mainFrameClient.zeigePanelBemerkungenPosten(hauptauftragId, kndId);
    }

    /**
     * Called from a card's Gebinde callback with that card's position id. Arguments go in the
     * order customer id, main-order id, position id, and navigation errors are shown as a dialog
     * instead of propagating into the card.
     */
    private void oeffneGebindeFuerPosition(int subauftragId) {
        try {
            logger.logInfo("PanelSubauftraege.oeffneGebindeFuerPosition: hauptauftragId=" + hauptauftragId + ", kndId=" + kndId + ", subauftragId=" + subauftragId);
            mainFrameClient.zeigeGebindePanel(kndId, hauptauftragId, subauftragId);
        } catch (Exception e) {
            logger.logError("PanelSubauftraege.oeffneGebindeFuerPosition: " + e.getMessage(), e);
            CustomDialog.showError(this, "Fehler", "Gebinde-Ansicht konnte nicht geöffnet werden:\n" + e.getMessage());
        }
    }

    private void openSubauftragDetailDialog(int subauftragId) {
        try {
            // getWindowAncestor returns null when the panel is not inside a window; that case is
            // reported by the else branch.
            JFrame parentFrame = (JFrame) SwingUtilities.getWindowAncestor(this);
            if (parentFrame != null) {
                SubauftragDetailDialog dialog = new SubauftragDetailDialog(parentFrame, subauftragId, kndId, true);
                dialog.setVisible(true);
            } else {
                CustomDialog.showError(this, "Fehler", "Fehler: Hauptfenster nicht gefunden");
            }
        } catch (Exception e) {
            logger.logError("Fehler: " + e.getMessage(), e);
            CustomDialog.showError(this, "Fehler", "Fehler beim Öffnen der Subauftrag-Details: " + e.getMessage());
        }
    }

    /**
     * The bold flag chooses the sub-header font; otherwise the normal text font is used, with the
     * app text colour in both cases.
     */
    private JLabel createStyledLabel(String text, boolean bold) {
        JLabel label = new JLabel(text);
        label.setFont(bold ? Config.getAppSubHeaderFont() : Config.getAppTextFont());
        label.setForeground(Config.getAppTextColor());
        return label;
    }

    /**
     * Clears everything before initUI because initUI only appends. It then calls revalidate so the
     * new children are laid out, and repaint so the old content is removed from the screen.
     */
    private void refreshPanel() {
        contentPanel.removeAll();
        initUI();

        contentPanel.revalidate();
        contentPanel.repaint();
    }

}
