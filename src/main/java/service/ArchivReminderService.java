package service;

import core.Config;

import gui.dialog.ArchivReminderDialog;

import java.awt.Window;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeParseException;

import javax.swing.SwingUtilities;

import util.LogManager;

/**
 * Entscheidet, ob der Archiv-Reminder angezeigt wird, und zeigt ihn ggf. an.
 *
 * <p>Bedingungen fuer die Anzeige:</p>
 * <ol>
 *   <li>{@code archiv.reminder.aus} ist nicht gesetzt (false)</li>
 *   <li>{@code archiv.reminder.naechste_pruefung} ist leer ODER das Datum liegt nicht in der Zukunft</li>
 *   <li>Fuer {@code archiv.reminder.jahre} Jahre gibt es mindestens
 *       einen Archiv-Reminder-Kandidaten</li>
 * </ol>
 *
 * <p>Der Dialog wird auf dem EDT angezeigt; bei Aufruf ausserhalb des EDT
 * wird die Pruefung per {@code invokeLater} dorthin verlagert.
 * Alle Fehler werden geloggt, aber weder geworfen noch angezeigt.</p>
 */
public final class ArchivReminderService {

    private static final LogManager logger = LogManager.getInstance();

    private ArchivReminderService() {}

    /**
     * Prueft die Anzeigebedingungen und zeigt bei Erfuellung den Archiv-Reminder-Dialog an.
     *
     * @param parent uebergeordnetes Fenster
     */
    public static void maybeShowReminder(Window parent) {
        // All checks run inside this runnable, so reading the config and counting candidates
        // happen on the EDT together with the dialog.
        Runnable show = () -> {
            try {
                // 1. Reminder soll nicht global ausgeschaltet sein
                if (Config.getBoolean("archiv.reminder.aus", false)) {
                    return;
                }

                // 2. Wenn ein gueltiges Datum existiert und es liegt in der Zukunft -> nicht anzeigen
                String naechstePruefung = Config.get("archiv.reminder.naechste_pruefung", "");
                // An empty or missing date does not stop the check, so the reminder can be shown.
                if (naechstePruefung != null && !naechstePruefung.isBlank()
                        && istNochInZukunft(naechstePruefung.trim())) {
                    return;
                }

                // 3. Mindestens ein Kandidat muss existieren
                int jahre = Config.getIntValue("archiv.reminder.jahre", 2);
                // Values below 1 fall back to 2, e.g. 0 or -3 become 2.
                if (jahre < 1) {
                    jahre = 2;
                }
                int count = new HauptauftragService().zaehleArchivReminderKandidaten(jahre);
                // Without candidates, no dialog is shown and nothing is written back.
                if (count <= 0) {
                    return;
                }

                // 4. Dialog anzeigen
                ArchivReminderDialog dlg = new ArchivReminderDialog(parent, count, jahre);
                dlg.setVisible(true);

            } catch (Exception e) {
                logger.logError("Archiv-Reminder konnte nicht gepr\u00fcft/angezeigt werden", e);
            }
        };

        if (SwingUtilities.isEventDispatchThread()) {
            show.run();
        } else {
            SwingUtilities.invokeLater(show);
        }
    }

    /**
     * Parst einen String als ISO-LocalDateTime (bevorzugt Zeitstempel) oder
     * ISO-LocalDate und prueft, ob das Datum in der Zukunft liegt.
     * Unlesbare Werte werden als "nicht in Zukunft" behandelt.
     */
    private static boolean istNochInZukunft(String isoWert) {
        try {
            // LocalDateTime.parse needs a time part, so a date-only value fails here and is parsed
            // as a LocalDate instead.
            LocalDateTime zeitpunkt = LocalDateTime.parse(isoWert);
            return LocalDateTime.now().isBefore(zeitpunkt);
        } catch (DateTimeParseException e) {
            // Fallback: klassischer ISO-LocalDate ohne Zeit
            try {
                LocalDate datum = LocalDate.parse(isoWert);
                // A date-only value equal to today does not count as future, so the reminder
                // appears on that day.
                return LocalDate.now().isBefore(datum);
            } catch (DateTimeParseException e2) {
                logger.logWarning("Ung\u00fcltiges Datum f\u00fcr archiv.reminder.naechste_pruefung: " + isoWert);
                // An unreadable value counts as "not in the future", so the reminder is shown
                // rather than suppressed.
                return false;
            }
        }
    }
}
