/*
 * Holds a fixed catalogue of step-by-step help tours keyed by panel name and tracks which step of
 * which panel is currently shown. The constructor builds every step once. Callers switch the
 * manager on with setActive, start a tour for a panel, then move with nextStep and previousStep,
 * and registered listeners are told after each move, stop or completion. A panel can be chained to
 * a follow-up panel so its tour continues there; step counts and positions are then computed
 * across the whole chain. Target components are found by their Swing name: the current panel is
 * searched first, then the window's content pane, and only components that are showing are
 * accepted.
 */
package gui.component;

import core.ProductConfigurationManager;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JPanel;
import javax.swing.RootPaneContainer;
import javax.swing.SwingUtilities;

/**
 * Guided-Tour-Engine: verwaltet geführte Schritt-für-Schritt-Touren
 * durch die verschiedenen Panels der Anwendung.
 */
public class GuidedTourManager {

    /**
     * Steps per panel name. Each list keeps the steps in the order addStep was called for that
     * panel, which is the order users walk through them.
     */
    private final Map<String, List<GuidedTourStep>> tourSteps;
    /**
     * Maps a panel to the panel whose steps continue its tour. nextStep and the chain walks read
     * it forward, and getPredecessorPanel scans it in reverse. Entries must not form a cycle,
     * because getChainRoot and the counting loops only stop at a panel with no predecessor or no
     * follow-up.
     */
    private final Map<String, String> followUpPanels;
    /**
     * Notified in registration order. The same listener may be added twice and is then called
     * twice.
     */
    private final List<TourChangeListener> listeners;

    /**
     * Panel whose step list is being shown. After nextStep moves into a follow-up panel this
     * changes, while currentPanel still refers to the JPanel passed to startTourForPanel.
     */
    private String currentPanelName;
    /**
     * Position inside the list of currentPanelName, not across the chain. -1 means no step is
     * shown.
     */
    private int currentStepIndex;
    /**
     * Starting point for every component search. While it is null, no target can be found and no
     * follow-up or predecessor panel counts as reachable.
     */
    private JPanel currentPanel;
    /**
     * Gate for the navigation methods. While false, startTourForPanel, nextStep, previousStep and
     * skipPanel return without doing anything.
     */
    private boolean active;

    public GuidedTourManager() {
        this.tourSteps = new LinkedHashMap<>();
        this.followUpPanels = new HashMap<>();
        this.listeners = new ArrayList<>();
        // -1 marks that no step is shown, matching the state stopTour restores.
        this.currentStepIndex = -1;
        // A new manager starts inactive, so startTourForPanel ignores calls until setActive(true).
        this.active = false;
        // Runs inside the constructor and calls ProductConfigurationManager.getInstance(), so that
        // singleton must be usable when the manager is created.
        initTourDefinitions();
    }

    /**
     * Definiert alle Panels mit ihren geführten Touren.
     */
    private void initTourDefinitions() {
        // === 1. Programminformationen ===
        addStep("programmInfo", "programmInfoTourContent",
            "Informationen",
            "Was bedeutet dieser Schritt?",
            "Hier lesen Sie kurze Hinweise zu Cidaris und dem Umgang mit Ihren Daten. Wenn Sie fertig gelesen haben, tippen Sie unten auf «Weiter».",
            false);
        // Every call appends to its panel's list, so the order of these calls is the order shown
        // to the user. The last argument marks the step as optional. In the shown code, navigation
        // never reads that flag, so optional steps are visited like any other.
        addStep("programmInfo", "guidedHelpLighthouse",
            "Geführte Hilfe",
            "Symbol Leuchtturm",
            "Oben rechts neben den Fortschrittspunkten sehen Sie dieses Symbol. Tippen Sie darauf, wenn Sie die Erklärungen zu dieser Seite jederzeit erneut anzeigen möchten – die Tour beginnt dann wieder am Anfang dieser Seite.",
            false);

        // === 2. Kunden-Auswahl ===
        addStep("kunden", "btnBestehenderKunde",
            "Willkommen",
            "Waren Sie schon einmal bei uns?",
            "Falls Sie bereits bei uns waren und Ihre Daten im System hinterlegt sind, tippen Sie hier. Wir finden Sie dann über Ihren Namen, Ihre Postleitzahl oder Telefonnummer.",
            false);
        addStep("kunden", "btnNeuerKunde",
            "Willkommen",
            "Sind Sie zum ersten Mal hier?",
            "Falls Sie zum ersten Mal bei uns sind, tippen Sie hier. Wir erfassen dann gemeinsam Ihre Daten -- das geht ganz schnell.",
            false);

        // === 3. Kunden-Suche ===
        addStep("kundenSuchen", "suchPanel",
            "Suche im System",
            "Hier suchen wir Sie über Ihren Namen",
            "In diesem Bereich können wir Sie anhand Ihres Namens und Ihrer Postleitzahl im System finden. Geben Sie einfach Ihre Daten ein und tippen Sie auf 'Suchen'.",
            false);
        // Marked optional but still reached by nextStep in sequence. Any skipping is up to
        // whatever consumes the step object.
        addStep("kundenSuchen", "verifizierteSuchePanel",
            "Suche im System",
            "Oder Sie identifizieren sich mit einem Code",
            "Alternativ können Sie sich auch über Ihre Telefonnummer oder E-Mail-Adresse mit einem Verifizierungscode identifizieren. Das geht besonders schnell.",
            true);
        addStep("kundenSuchen", "tfVorname",
            "Normale Suche",
            "Wie ist Ihr Nachname?",
            "Bitte geben Sie Ihren Nachnamen (Familiennamen) ein, damit wir Sie im System finden können.",
            false);
        addStep("kundenSuchen", "tfNachname",
            "Normale Suche",
            "Wie ist Ihr Vorname?",
            "Falls vorhanden, geben Sie hier Ihren Vornamen ein. Das hilft uns, Sie eindeutig zu identifizieren.",
            true);
        addStep("kundenSuchen", "tfPLZ",
            "Normale Suche",
            "Wie lautet Ihre Postleitzahl?",
            "Bitte geben Sie Ihre Postleitzahl ein. Alle drei Felder müssen ausgefüllt sein, damit wir Sie im System finden können.",
            false);
        addStep("kundenSuchen", "btnSuchen",
            "Normale Suche",
            "Jetzt suchen",
            "Tippen Sie auf 'Suchen', um Ihre Daten im System zu finden.",
            false);
        addStep("kundenSuchen", "ergebnisTabelle",
            "Suchergebnisse",
            "Hier erscheinen die Ergebnisse",
            "In dieser Liste werden die gefundenen Kunden angezeigt. Tippen Sie auf Ihren Eintrag, um ihn auszuwählen. Der ausgewählte Eintrag wird blau hervorgehoben.",
            false);
        addStep("kundenSuchen", "btnAuswaehlen",
            "Suchergebnisse",
            "Auswahl bestätigen",
            "Wenn Sie Ihren Eintrag in der Liste ausgewählt haben, tippen Sie auf 'Auswählen', um fortzufahren.",
            false);

        // === 4a. Assistent: Neukunde – Kundenart und Stammdaten ===
        addStep("kundenNeuWizardTyp", "kundenTypPanel",
            "Ihre Daten",
            "Kundenart",
            "Privatkunden (Person) ist die Standardauswahl. Für Firmen, Vereine oder andere Organisationen wählen Sie Organisationskunden. Im nächsten Schritt tragen Sie die Stammdaten ein.",
            false);
        // kundenNeuWizardTyp and kundenNeuWizardStammdaten have no followUpPanels entry between
        // them. Each runs as its own tour, and when one ends nextStep reports panel completion
        // instead of continuing.
        addStep("kundenNeuWizardStammdaten", "cbAnredeOrganisation",
            "Organisationsdaten",
            "Anrede der Organisation",
            "Optional: z.\u00a0B. Organisation, Firma oder Verein.",
            false);
        addStep("kundenNeuWizardStammdaten", "cbAnrede",
            "Organisationsdaten",
            "Anrede Ansprechpartner",
            "Optional: Herr oder Frau für die Kontaktperson bei der Organisation.",
            true);
        addStep("kundenNeuWizardStammdaten", "tfOrganisationsname",
            "Organisationsdaten",
            "Wie heisst Ihre Organisation?",
            "Der Organisationsname ist Pflicht und erscheint auf Dokumenten.",
            false);
        addStep("kundenNeuWizardStammdaten", "tfOrganisationszusatz",
            "Organisationsdaten",
            "Ansprechpartner",
            "Optional: Name der Kontaktperson bei der Organisation.",
            true);
        addStep("kundenNeuWizardStammdaten", "tfStrasse",
            "Ihre Adresse",
            "Strasse",
            "Bitte geben Sie die Strasse ein; die Hausnummer steht rechts daneben. Alternativ kann ein Postfach ausgefüllt werden.",
            false);
        addStep("kundenNeuWizardStammdaten", "tfHausnummer",
            "Ihre Adresse",
            "Hausnummer",
            "Optional; hilft bei der korrekten Zustellung.",
            true);
        addStep("kundenNeuWizardStammdaten", "tfPostfach",
            "Ihre Adresse",
            "Postfach",
            "Falls zutreffend: Postfach und Postfachnummer ausfüllen. Es muss mindestens Strasse oder Postfach angegeben sein.",
            true);
        addStep("kundenNeuWizardStammdaten", "tfPLZ",
            "Ihre Adresse",
            "Wie lautet Ihre Postleitzahl?",
            "Bitte geben Sie Ihre Postleitzahl ein. Der passende Ort wird automatisch vorgeschlagen. Falls mehrere Orte passen, können Sie den richtigen aus der Liste wählen.",
            false);
        addStep("kundenNeuWizardStammdaten", "cbOrt",
            "Ihre Adresse",
            "Stimmt der Ort?",
            "Der Ort wurde anhand Ihrer Postleitzahl automatisch eingetragen. Falls er nicht stimmt, können Sie ihn aus der Liste ändern oder manuell eingeben.",
            false);

        // === 4b. Neukunde – Kundenart und Adresse ===
        addStep("kundenNeu", "kundenTypPanel",
            "Ihre Daten",
            "Kundenart",
            "Privatkunden (Person) ist die Standardauswahl. Für Firmen, Vereine oder andere Organisationen wählen Sie Organisationskunden. Tragen Sie anschliessend die Stammdaten ein.",
            false);
        // Same target names as the wizard tour but separate step objects. updateStepText on one
        // panel name leaves the other panel's texts unchanged.
        addStep("kundenNeu", "cbAnredeOrganisation",
            "Organisationsdaten",
            "Anrede der Organisation",
            "Optional: z.\u00a0B. Organisation, Firma oder Verein.",
            false);
        addStep("kundenNeu", "cbAnrede",
            "Organisationsdaten",
            "Anrede",
            "Bei Privatkunden Pflicht: Herr oder Frau. Bei Organisationskunden optional für den Ansprechpartner.",
            false);
        addStep("kundenNeu", "tfOrganisationsname",
            "Organisationsdaten",
            "Wie heisst Ihre Organisation?",
            "Der Organisationsname ist Pflicht und erscheint auf Dokumenten.",
            false);
        addStep("kundenNeu", "tfOrganisationszusatz",
            "Organisationsdaten",
            "Ansprechpartner",
            "Optional: Name der Kontaktperson bei der Organisation.",
            true);
        addStep("kundenNeu", "tfStrasse",
            "Ihre Adresse",
            "Strasse",
            "Bitte geben Sie die Strasse ein; die Hausnummer steht rechts daneben. Alternativ kann ein Postfach ausgefüllt werden.",
            false);
        addStep("kundenNeu", "tfHausnummer",
            "Ihre Adresse",
            "Hausnummer",
            "Optional; hilft bei der korrekten Zustellung.",
            true);
        addStep("kundenNeu", "tfPostfach",
            "Ihre Adresse",
            "Postfach",
            "Falls zutreffend: Postfach und Postfachnummer ausfüllen. Es muss mindestens Strasse oder Postfach angegeben sein.",
            true);
        addStep("kundenNeu", "tfPLZ",
            "Ihre Adresse",
            "Wie lautet Ihre Postleitzahl?",
            "Bitte geben Sie Ihre Postleitzahl ein. Der passende Ort wird automatisch vorgeschlagen. Falls mehrere Orte passen, können Sie den richtigen aus der Liste wählen.",
            false);
        addStep("kundenNeu", "cbOrt",
            "Ihre Adresse",
            "Stimmt der Ort?",
            "Der Ort wurde anhand Ihrer Postleitzahl automatisch eingetragen. Falls er nicht stimmt, können Sie ihn aus der Liste ändern oder manuell eingeben.",
            false);

        // === 4c. Nachfolge-Panel: Neukunde – Kontaktdaten ===
        addStep("kundenNeuKontakt", "tfTel1",
            "Ihre Kontaktdaten",
            "Unter welcher Nummer erreichen wir Sie?",
            "Bitte geben Sie Ihre Telefonnummer ein. Links können Sie die Ländervorwahl wählen (Standard: +41 für die Schweiz). Wir benötigen die Nummer für eventuelle Rückfragen.",
            false);
        // The steps from here on are reached from kundenNeu through followUpPanels. nextStep
        // enters them only if tfTel1 is found showing. In the shown definitions this chain holds
        // 10 plus 3, so 13 steps.
        addStep("kundenNeuKontakt", "tfEmail",
            "Ihre Kontaktdaten",
            "Wie lautet Ihre E-Mail-Adresse?",
            "Bitte geben Sie Ihre E-Mail-Adresse ein. Wir nutzen sie für Auftragsbestätigungen und Benachrichtigungen.",
            false);
        addStep("kundenNeuKontakt", "btnSpeichern",
            "Daten prüfen",
            "Daten speichern",
            "Bitte prüfen Sie Ihre Angaben und tippen Sie dann auf 'Speichern'. Ihre Daten werden automatisch auf Vollständigkeit geprüft.",
            false);

        // Die Tour von kundenNeu wird mit den Schritten von kundenNeuKontakt fortgesetzt
        followUpPanels.put("kundenNeu", "kundenNeuKontakt");

        // === 5. Auftrag (Produktauswahl) ===
        String sonstigesHinweis = ProductConfigurationManager.getInstance().istSonstigesErlaubt()
                ? " Falls Ihre Sorte nicht dabei ist, wählen Sie 'Benutzerdefiniert...'." : "";
        // sonstigesHinweis is computed once during construction. If the setting changes later,
        // this text stays as built unless updateStepText replaces it.
        addStep("auftrag", "comboArt",
            "Ihr Produkt",
            "Was möchten Sie verarbeiten lassen?",
            "Bitte wählen Sie die gewünschte Produktart aus." + sonstigesHinweis,
            false);
        addStep("auftrag", "comboVerarbeitung",
            "Ihr Produkt",
            "Welche Verarbeitung wünschen Sie?",
            "Bitte wählen Sie die gewünschte Verarbeitung aus. Die verfügbaren Optionen hängen von der gewählten Produktart ab.",
            false);
        addStep("auftrag", "comboFiltration",
            "Ihr Produkt",
            "Welche Filtration wünschen Sie?",
            "Bitte wählen Sie die gewünschte Filtration. Die Optionen hängen von Ihrer vorherigen Auswahl ab.",
            false);
        addStep("auftrag", "btnWeiter",
            "Ihr Produkt",
            "Weiter zur Gebindewahl",
            "Wenn Sie mit Ihrer Auswahl zufrieden sind, tippen Sie auf 'Weiter'. Im nächsten Schritt wählen Sie die Gebinde für Ihr Produkt.",
            false);

        // === 6. Gebinde-Auswahl ===
        addStep("gebinde", "gebindeCombo_0",
            "Ihre Gebinde",
            "In welches Gebinde soll Ihr Produkt?",
            "Bitte wählen Sie das gewünschte Gebinde aus. Die verfügbaren Gebinde hängen von der gewählten Verarbeitung ab.",
            false);
        // Lookups match the exact name, so only the component named with the _0 suffix is found.
        // Other rows are never targeted.
        addStep("gebinde", "toggleAnzahlProzent_0",
            "Ihre Gebinde",
            "Zuerst: Stückzahl oder Prozent?",
            "Tippen Sie hier zuerst auf «Anzahl» oder «Prozent». Damit legen Sie fest, ob Sie gleich eine Stückzahl oder einen Anteil in Prozent eingeben. Erst danach tragen Sie die Zahl im Feld ein.",
            false);
        addStep("gebinde", "anzahlFeld_0",
            "Ihre Gebinde",
            "Wie viel in dieses Gebinde?",
            "Jetzt geben Sie die Zahl ein – je nach vorheriger Wahl als Stückzahl oder als Prozent. Sie können die Eingabe jederzeit anpassen, wenn Sie oben den Modus wechseln.",
            false);
        // Optional like the following gebinde steps. If the target is not showing,
        // findTargetComponent returns null for this step, but nextStep still moves on.
        addStep("gebinde", "kartonFeld_0",
            "Ihre Gebinde",
            "Kartons oder äussere Verpackung?",
            "Wenn hier ein Eingabefeld erscheint: einfach die Anzahl eintragen (z. B. wie viele Kartons). Wenn nichts zu sehen ist, können Sie diesen Schritt überspringen. Später in der Übersicht können Sie Ihre Angaben bei Bedarf noch anpassen.",
            true);
        addStep("gebinde", "cbAlles_0",
            "Ihre Gebinde",
            "Alles in dieses Gebinde?",
            "Wenn Ihr gesamtes Produkt in dieses eine Gebinde abgefüllt werden soll, setzen Sie hier das Häkchen bei 'Alles'.",
            true);
        addStep("gebinde", "cbRest_0",
            "Ihre Gebinde",
            "Rest in dieses Gebinde?",
            "Wenn Sie bereits andere Gebinde gewählt haben und das übrige Produkt in dieses Gebinde soll, setzen Sie hier das Häkchen bei 'Rest'.",
            true);
        addStep("gebinde", "btnHinzufuegen",
            "Ihre Gebinde",
            "Weiteres Gebinde hinzufügen?",
            "Falls Sie Ihr Produkt auf verschiedene Gebinde aufteilen möchten, tippen Sie hier. Sie können mehrere Gebinde kombinieren.",
            true);
        addStep("gebinde", "btnLoeschen_0",
            "Ihre Gebinde",
            "Gebindezeile entfernen",
            "Falls Sie eine Gebindezeile wieder entfernen möchten, tippen Sie auf 'Gebinde löschen' rechts neben der jeweiligen Zeile.",
            true);
        addStep("gebinde", "btnSpeichernWeiter",
            "Ihre Gebinde",
            "Auswahl speichern und weiter",
            "Wenn Sie mit der Gebindeauswahl fertig sind, tippen Sie auf 'Speichern & Weiter'.",
            false);

        // === 7. Sub-Aufträge erstellen ===
        addStep("subauftraege", "positionenListe",
            "Ihre Positionen",
            "Hier sehen Sie Ihre Auftragspositionen",
            "Diese Übersicht zeigt alle Positionen Ihres Auftrags. Jede Position enthält die Produktart, Verarbeitung, Filtration und die gewählten Gebinde.",
            false);
        addStep("subauftraege", "btnNeuePosition",
            "Ihre Positionen",
            "Weitere Position hinzufügen?",
            "Falls Sie noch eine Position mit anderer Produktart, Verarbeitung oder Filtration benötigen, tippen Sie hier. Sie können mehrere Positionen zu einem Auftrag hinzufügen.",
            true);
        addStep("subauftraege", "btnWeiterBemerkungen",
            "Ihre Positionen",
            "Weiter zu den Bemerkungen",
            "Wenn alle Positionen erfasst sind, tippen Sie auf 'Weiter zu Bemerkungen'. Dort können Sie uns noch besondere Wünsche mitteilen.",
            false);

        // === 8. Sub-Auftrag erstellen (zusätzlicher Posten) ===
        addStep("subauftragErstellen", "comboArt",
            "Zusätzlicher Posten",
            "Welche Produktart für den weiteren Posten?",
            "Bitte wählen Sie die Produktart für Ihren zusätzlichen Posten. Dieser kann eine andere Sorte als Ihr Auftrag sein.",
            false);
        addStep("subauftragErstellen", "comboVerarbeitung",
            "Zusätzlicher Posten",
            "Welche Verarbeitung für diesen Posten?",
            "Bitte wählen Sie die gewünschte Verarbeitung für diesen zusätzlichen Posten.",
            false);
        addStep("subauftragErstellen", "comboFiltration",
            "Zusätzlicher Posten",
            "Welche Filtration für diesen Posten?",
            "Bitte wählen Sie die Filtration für diesen Posten.",
            false);
        addStep("subauftragErstellen", "btnWeiter",
            "Zusätzlicher Posten",
            "Weiter zur Gebindewahl",
            "Ihr zusätzlicher Posten wird gespeichert. Im nächsten Schritt wählen Sie die Gebinde dafür.",
            false);

        // === 9. Bemerkungen/Posten anzeigen ===
        addStep("bemerkungenPosten", "taBemerkungen",
            "Ihre Wünsche",
            "Haben Sie besondere Wünsche? (optional)",
            "Hier können Sie uns zusätzliche Hinweise oder besondere Wünsche mitteilen. Dieses Feld ist optional -- wenn Sie keine besonderen Wünsche haben, lassen Sie es einfach leer.",
            true);
        addStep("bemerkungenPosten", "btnWeiter",
            "Ihre Wünsche",
            "Weiter",
            "Tippen Sie auf „Weiter“, um zur Auftragsübersicht zu gelangen. Dort können Sie alle Ihre Angaben nochmals prüfen.",
            false);

        // === 10. Kunden-Übersicht ===
        addStep("kundeUebersicht", "kontaktPanel",
            "Ihre Übersicht",
            "Hier sehen Sie Ihre Kontaktdaten",
            "Auf der linken Seite finden Sie Ihre gespeicherten Kontaktdaten: Name, Adresse, Telefon und E-Mail. Bitte prüfen Sie, ob alles korrekt ist.",
            false);
        addStep("kundeUebersicht", "btnAdresseBearbeiten",
            "Ihre Übersicht",
            "Adresse ändern?",
            "Falls Ihre Adresse nicht mehr aktuell ist, können Sie sie hier bearbeiten.",
            true);
        addStep("kundeUebersicht", "auftragsPanel",
            "Ihre Übersicht",
            "Hier sehen Sie Ihren Auftrag",
            "Auf der rechten Seite finden Sie die Zusammenfassung Ihres Auftrags mit allen Positionen und Gebinden. Bitte prüfen Sie, ob alles stimmt.",
            false);
        // If no showing component carries this name, findTourTarget falls back to the alias in
        // findWorkflowTourTargetAlias.
        addStep("kundeUebersicht", "btnAbschliessen",
            "Ihre Übersicht",
            "Weiter",
            "Prüfen Sie, ob Kontakt und Auftrag stimmen, und tippen Sie dann hier. Als Nächstes erscheinen die Allgemeinen Geschäftsbedingungen (AGB). Mit der Annahme der AGB schliessen Sie Ihren Auftrag ab.",
            false);
    }

    private void addStep(String panelName, String targetComponentName,
                         String groupLabel, String shortDescription,
                         String longDescription, boolean optional) {
        // All six arguments are handed to the step unchanged; nothing is checked or copied here.
        GuidedTourStep step = new GuidedTourStep(panelName, targetComponentName,
                groupLabel, shortDescription, longDescription, optional);
        // computeIfAbsent creates the panel's list on its first step. A repeated target name
        // within one panel adds a second step rather than replacing the first.
        tourSteps.computeIfAbsent(panelName, k -> new ArrayList<>()).add(step);
    }

    /**
     * Aktualisiert die Texte eines bereits registrierten Tour-Schritts.
     */
    public void updateStepText(String panelName, String targetComponentName,
                               String newShortDescription, String newLongDescription) {
        // An unknown panel name is ignored silently.
        List<GuidedTourStep> steps = tourSteps.get(panelName);
        if (steps == null) return;
        for (GuidedTourStep step : steps) {
            // targetComponentName must not be null, since equals is called on it. Only the first
            // step with that target is changed. No listener is notified, so a step already on
            // screen shows the new text only after the next onStepChanged.
            if (targetComponentName.equals(step.getTargetComponentName())) {
                step.setShortDescription(newShortDescription);
                step.setLongDescription(newLongDescription);
                break;
            }
        }
    }

    /**
     * Startet die Tour fuer ein bestimmtes Panel.
     */
    public void startTourForPanel(String panelName, JPanel panel) {
        // While inactive, the call is dropped and any previous tour state stays as it was.
        if (!active) return;

        List<GuidedTourStep> steps = tourSteps.get(panelName);
        // A panel without defined steps leaves the current tour untouched instead of clearing it.
        if (steps == null || steps.isEmpty()) return;

        this.currentPanelName = panelName;
        this.currentPanel = panel;
        // Always restarts at the first step, even when the same panel is started again.
        this.currentStepIndex = 0;
        fireStepChanged();
    }

    /**
     * Stoppt die aktuelle Tour und bereinigt Zustand.
     */
    public void stopTour() {
        // Clears state and fires onTourStopped even if no tour was running. The active flag is
        // untouched, so a later startTourForPanel still works.
        this.currentPanelName = null;
        this.currentPanel = null;
        this.currentStepIndex = -1;
        fireTourStopped();
    }

    /**
     * Wechselt zum naechsten Schritt. Bei Tour-Ende wird zum
     * Folge-Panel gewechselt oder die Tour beendet.
     */
    public void nextStep() {
        if (!active || currentPanelName == null) return;

        List<GuidedTourStep> steps = tourSteps.get(currentPanelName);
        if (steps == null) return;

        // Example: kundenNeu has 10 steps. At index 8 this moves to index 9. At index 9 the else
        // branch runs.
        if (currentStepIndex < steps.size() - 1) {
            currentStepIndex++;
            fireStepChanged();
        } else {
            // Pruefen ob Folge-Panel existiert mit erreichbaren Schritten
            String followUp = followUpPanels.get(currentPanelName);
            // The follow-up counts as reachable only when its first target is found showing. Then
            // the tour continues at that panel's index 0, while currentPanel stays the originally
            // started JPanel.
            if (followUp != null && tourSteps.containsKey(followUp) && canReachFollowUp(followUp)) {
                currentPanelName = followUp;
                currentStepIndex = 0;
                fireStepChanged();
            } else {
                // Kein erreichbares Folge-Panel → Panel-Tour abschliessen
                firePanelTourCompleted();
            }
        }
    }

    /**
     * Wechselt zum vorherigen Schritt. Bei Tour-Anfang wird – analog
     * zu {@link #nextStep()} – auf das Vorgänger-Panel gesprungen.
     */
    public void previousStep() {
        if (!active || currentPanelName == null) return;

        // Inside a panel, moving back is always allowed without checking whether the earlier
        // target is visible.
        if (currentStepIndex > 0) {
            currentStepIndex--;
            fireStepChanged();
            return;
        }

        // Tour-Anfang → Vorgänger-Panel ansteuern
        String predecessor = getPredecessorPanel(currentPanelName);
        // Reachability is tested with the predecessor's first target, although the jump lands on
        // its last step. Example: at kundenNeuKontakt index 0, kundenTypPanel must be showing, and
        // the tour then lands on kundenNeu index 9 (cbOrt).
        if (predecessor == null || !canReachPanelSteps(predecessor)) return;

        List<GuidedTourStep> predSteps = tourSteps.get(predecessor);
        if (predSteps == null || predSteps.isEmpty()) return;

        currentPanelName = predecessor;
        currentStepIndex = predSteps.size() - 1; // letzter Schritt des Vorgaengers
        fireStepChanged();
    }

    /**
     * Prueft, ob die Zielkomponente des ersten Schritts des Folge-Panels
     * sichtbar gefunden wird. Wenn nicht, wird die Kette abgebrochen.
     */
    private boolean canReachFollowUp(String followUpPanelName) {
        // Plain delegate, kept so the forward and backward checks share one rule.
        return canReachPanelSteps(followUpPanelName);
    }

    private boolean canReachPanelSteps(String panelName) {
        // Without a current panel there is no search root, so nothing is reachable.
        if (currentPanel == null) return false;
        List<GuidedTourStep> steps = tourSteps.get(panelName);
        if (steps == null || steps.isEmpty()) return false;
        // Only the first step's target is checked. Later targets of that panel may still be
        // missing when their turn comes.
        String firstTarget = steps.get(0).getTargetComponentName();
        return findTourTarget(firstTarget) != null;
    }

    /**
     * Ermittelt das Vorgänger-Panel für einen gegebenen Panel-Namen
     * (Umkehrung der {@link #followUpPanels}-Map).
     *
     * @return Vorgänger-Name oder null, wenn kein Vorgänger existiert
     */
    private String getPredecessorPanel(String panelName) {
        // Linear scan over a HashMap. If two panels shared the same follow-up, which key is
        // returned would depend on hash iteration order.
        for (Map.Entry<String, String> entry : followUpPanels.entrySet()) {
            if (entry.getValue().equals(panelName)) {
                return entry.getKey();
            }
        }
        return null;
    }

    /**
     * Ueberspringt das aktuelle Panel und meldet dessen Tour als abgeschlossen.
     */
    public void skipPanel() {
        // Does not move or clear state. It only reports completion for currentPanelName, which may
        // be a follow-up panel rather than the one originally started.
        if (!active || currentPanelName == null) return;
        firePanelTourCompleted();
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        // Enabling does not start a tour; a caller must still call startTourForPanel.
        this.active = active;
        if (!active) {
            // Disabling always clears state and fires onTourStopped, even if the manager was
            // already inactive.
            stopTour();
        }
    }

    public GuidedTourStep getCurrentStep() {
        // Returns null when no tour is running, for example after stopTour reset the index to -1.
        if (currentPanelName == null || currentStepIndex < 0) return null;
        List<GuidedTourStep> steps = tourSteps.get(currentPanelName);
        // Guards against an index past the end of the list, returning null rather than throwing.
        if (steps == null || currentStepIndex >= steps.size()) return null;
        return steps.get(currentStepIndex);
    }

    /**
     * Berechnet den globalen 0-basierten Index des aktuellen Schritts
     * ueber die gesamte Panel-Kette (inkl. Folge-Panels).
     */
    public int getCurrentStepIndex() {
        // With no tour, this returns the raw index, which is -1 after stopTour or before any
        // start.
        if (currentPanelName == null) return currentStepIndex;
        // Anzahl Schritte der Vorgaenger in der Kette berechnen
        int offset = 0;
        // Counting begins at the chain's first panel. A panel that is not part of a chain is its
        // own root, so the offset stays 0.
        String root = getChainRoot(currentPanelName);
        String name = root;
        // Adds the sizes of all panels before the current one. Example: at kundenNeuKontakt index
        // 1, the root is kundenNeu, so the offset is 10 and the result is 11.
        while (name != null && !name.equals(currentPanelName)) {
            List<GuidedTourStep> s = tourSteps.get(name);
            if (s != null) offset += s.size();
            name = followUpPanels.get(name);
        }
        return offset + currentStepIndex;
    }

    /**
     * Berechnet die Gesamtzahl der Schritte ueber die gesamte
     * Panel-Kette (inkl. aller Folge-Panels).
     */
    public int getTotalStepsForCurrentPanel() {
        // Without a current panel the total is 0, which matches getCurrentStep returning null.
        if (currentPanelName == null) return 0;
        int total = 0;
        String name = getChainRoot(currentPanelName);
        // Sums every panel from the root to the end of the chain. For both kundenNeu and
        // kundenNeuKontakt this yields 13; for an unchained panel it is just its own step count.
        while (name != null) {
            List<GuidedTourStep> s = tourSteps.get(name);
            if (s != null) total += s.size();
            name = followUpPanels.get(name);
        }
        return total;
    }

    /**
     * Findet den Startpunkt der Panel-Kette (Root) fuer einen Panel-Namen,
     * indem rueckwaerts durch die followUpPanels-Map navigiert wird.
     */
    private String getChainRoot(String panelName) {
        // Walks predecessors until none is left. Each step rescans followUpPanels, which stays
        // small in the shown definitions.
        String root = panelName;
        String pred = getPredecessorPanel(root);
        while (pred != null) {
            root = pred;
            pred = getPredecessorPanel(root);
        }
        return root;
    }

    public String getCurrentPanelName() {
        return currentPanelName;
    }

    public JPanel getCurrentPanel() {
        return currentPanel;
    }

    public boolean hasNextStep() {
        // Mirrors nextStep's decision but ignores the active flag, so it can answer true while
        // navigation would be ignored.
        if (currentPanelName == null || currentStepIndex < 0) return false;
        List<GuidedTourStep> steps = tourSteps.get(currentPanelName);
        if (steps != null && currentStepIndex < steps.size() - 1) return true;
        // Letzter Schritt → nur true wenn Folge-Panel erreichbare Schritte hat
        String followUp = followUpPanels.get(currentPanelName);
        // canReachFollowUp returns false while currentPanel is null, so a chained last step then
        // reports no next step.
        return followUp != null && canReachFollowUp(followUp);
    }

    public boolean hasPreviousStep() {
        // With no tour the index is -1. No map value equals a null name either, so the result is
        // false.
        if (currentStepIndex > 0) return true;
        // Erster Schritt → nur true wenn Vorgänger-Panel erreichbare Schritte hat
        String predecessor = getPredecessorPanel(currentPanelName);
        // Uses the same first-target visibility test as previousStep, so the answer matches
        // whether a step back would succeed.
        return predecessor != null && canReachPanelSteps(predecessor);
    }

    /**
     * Findet die Zielkomponente des aktuellen Schritts im aktuellen Panel.
     * Wenn die Komponente nicht im direkten Panel gefunden wird, wird
     * der gesamte Inhalt des umgebenden Fensters durchsucht.
     */
    public Component findTargetComponent() {
        GuidedTourStep step = getCurrentStep();
        // Returns null when no step is current or no panel has been set.
        if (step == null || currentPanel == null) return null;

        return findTourTarget(step.getTargetComponentName());
    }

    private Component findTourTarget(String targetName) {
        // Searching the started panel first prefers its components over equally named ones
        // elsewhere in the window.
        Component result = findComponentByName(currentPanel, targetName);
        if (result != null) {
            return result;
        }

        // getWindowAncestor yields null for a panel not yet added to a window, and instanceof is
        // false for null, so the search then ends with null. Both JFrame and JDialog implement
        // RootPaneContainer.
        Window window = SwingUtilities.getWindowAncestor(currentPanel);
        if (!(window instanceof RootPaneContainer)) {
            return null;
        }

        // This wider search is what lets follow-up panel targets be found when they live outside
        // the originally started JPanel.
        Container root = ((RootPaneContainer) window).getContentPane();
        result = findComponentByName(root, targetName);
        if (result != null) {
            return result;
        }
        // The alias is only tried after both name searches fail, and only within the content pane.
        return findWorkflowTourTargetAlias(root, targetName);
    }

    private Component findWorkflowTourTargetAlias(Container root, String targetName) {
        // Only btnAbschliessen has an alias; every other name yields null here.
        if ("btnAbschliessen".equals(targetName)) {
            return findComponentByName(root, "btnNeuerAuftrag");
        }
        return null;
    }

    /**
     * Sucht rekursiv alle Komponenten mit dem angegebenen Namen und
     * liefert die erste davon, die gerade angezeigt wird.
     */
    private Component findComponentByName(Container container, String name) {
        // All matches are collected first, so a hidden component with the same name (for example
        // on an inactive card) does not block a visible one found later.
        List<Component> hits = new ArrayList<>();
        collectNamedComponents(container, name, hits);
        for (Component c : hits) {
            // isShowing requires the component and all its ancestors to be visible inside a
            // displayed hierarchy. The first showing match in depth-first, pre-order order wins.
            if (c.isShowing()) {
                return c;
            }
        }
        return null;
    }

    private void collectNamedComponents(Container container, String name, List<Component> out) {
        for (Component comp : container.getComponents()) {
            // name must be non-null; components without a name give null from getName and simply
            // do not match.
            if (name.equals(comp.getName())) {
                out.add(comp);
            }
            // Every Swing component is a Container, so the walk also descends into the internal
            // children of composite components.
            if (comp instanceof Container) {
                collectNamedComponents((Container) comp, name, out);
            }
        }
    }

    public void addTourChangeListener(TourChangeListener listener) {
        // No null check. A null listener would fail with a NullPointerException at the next
        // notification.
        listeners.add(listener);
    }

    public void removeTourChangeListener(TourChangeListener listener) {
        // Removes only the first occurrence if the listener was added more than once.
        listeners.remove(listener);
    }

    private void fireStepChanged() {
        // Listeners must not add or remove listeners during a callback, since the ArrayList
        // iterator would then throw ConcurrentModificationException.
        for (TourChangeListener l : listeners) {
            // The index passed is the position within the current panel's own list, while the
            // total covers the whole chain. getCurrentStepIndex gives the chain-wide position.
            l.onStepChanged(getCurrentStep(), currentStepIndex, getTotalStepsForCurrentPanel());
        }
    }

    private void fireTourStopped() {
        for (TourChangeListener l : listeners) {
            // Called for every stopTour, including those triggered by setActive(false).
            l.onTourStopped();
        }
    }

    private void firePanelTourCompleted() {
        for (TourChangeListener l : listeners) {
            // State is not changed before or after notifying, so a listener may call stopTour or
            // startTourForPanel from here.
            l.onPanelTourCompleted(currentPanelName);
        }
    }

    /**
     * Listener-Interface fuer Tour-Aenderungen.
     */
    public interface TourChangeListener {
        /**
         * Receives the step object, its index within the current panel's list, and the step count
         * of the whole chain.
         */
        void onStepChanged(GuidedTourStep step, int stepIndex, int totalSteps);
        /**
         * Called after the state has been cleared, so getCurrentStep returns null inside this
         * callback.
         */
        void onTourStopped();
        /**
         * Receives the name of the panel whose list was just finished or skipped. In a chain, this
         * is the last panel reached.
         */
        void onPanelTourCompleted(String panelName);
    }
}
