/*
 * Collects every missing or malformed customer master-data field as a list of German messages,
 * where an empty list means valid. Each field is first trimmed through a null-to-empty helper. The
 * method then checks the required fields: organisation name for organisations, or salutation and
 * surname for persons. After that it checks address, postal code, city, country, house number and
 * contact data, handing format checks to InputValidator and DataValidator. Messages coming from
 * those validators go through addIfAbsent, so an identical text is listed once, while the fixed
 * required-field messages are added directly.
 */
package util;

import core.DataValidator;

import java.util.ArrayList;
import java.util.List;

import model.Kunde;

/** Technische Pflichtfelder fuer Kunden-Stammdaten. */
public final class KundeStammdatenValidation {

    private KundeStammdatenValidation() {
    }

    /**
     * @return leere Liste wenn gueltig, sonst Liste mit Fehlertexten
     */
    public static List<String> collectPflichtfeldMaengel(Kunde kunde) {
        List<String> maengel = new ArrayList<>();
        // A null customer yields a one-entry list rather than an exception, so callers can handle
        // it like any other invalid record.
        if (kunde == null) {
            maengel.add("Keine Kundendaten vorhanden.");
            return maengel;
        }

        boolean isFirma = kunde.isIstOrganisation();
        String organisationsname = trim(kunde.getOrganisationsname());
        String name = trim(kunde.getName());
        String strasse = trim(kunde.getStrasse());
        String postfach = trim(kunde.getPostfach());
        String postfachnummer = trim(kunde.getPostfachnummer());
        String adresszusatz = trim(kunde.getAdresszusatz());
        String plz = trim(kunde.getPlz());
        String ort = trim(kunde.getOrt());
        String land = trim(kunde.getLand());
        String strassennummer = trim(kunde.getStrassennummer());
        String tel1 = trim(kunde.getTel1());
        String tel2 = trim(kunde.getTel2());
        String email = trim(kunde.getEmail());

        if (isFirma) {
            if (organisationsname.isEmpty()) {
                maengel.add("Organisationsname ist erforderlich.");
            }
        } else {
            if (!KundeDisplayStrings.istPersonenAnrede(kunde.getAnrede())) {
                maengel.add("Anrede ist erforderlich.");
            }
            if (name.isEmpty()) {
                maengel.add("Nachname ist erforderlich.");
            }
        }

        // The address needs a street or either post-box field; for example, an empty street with
        // postfachnummer "12" passes here but then triggers the supplement rule below.
        if (strasse.isEmpty() && postfach.isEmpty() && postfachnummer.isEmpty()) {
            maengel.add("Strasse oder Postfach ist erforderlich.");
        }
        boolean postfachAusgefuellt = !postfach.isEmpty() || !postfachnummer.isEmpty();
        if (postfachAusgefuellt && adresszusatz.isEmpty()) {
            maengel.add("Bemerkung (Lieferhinweis) ist bei Postfach-Adresse erforderlich.");
        }

        if (plz.isEmpty()) {
            maengel.add("PLZ ist erforderlich.");
        } else {
            // The country-specific postal-code check runs only when a country is given, and its
            // IllegalArgumentException message becomes an entry instead of ending validation;
            // without a country only the generic check runs and the missing country is reported
            // further down.
            if (!land.isEmpty()) {
                try {
                    DataValidator.validatePLZ(plz, land);
                } catch (IllegalArgumentException ex) {
                    addIfAbsent(maengel, ex.getMessage());
                }
            }
            // Runs in addition to the country check, so both may report; an identical text is kept
            // only once.
            InputValidator.ValidationResult plzResult = InputValidator.validatePostalCode(plz);
            if (!plzResult.isValid()) {
                addIfAbsent(maengel, plzResult.getErrorMessage());
            }
        }

        if (ort.isEmpty()) {
            maengel.add("Ort ist erforderlich.");
        } else {
            InputValidator.ValidationResult ortResult = InputValidator.validateCity(ort);
            if (!ortResult.isValid()) {
                addIfAbsent(maengel, ortResult.getErrorMessage());
            }
        }

        if (land.isEmpty()) {
            maengel.add("Land ist erforderlich.");
        }

        // The house number is optional and is checked only when filled; its error gets a prefix so
        // it can be told apart from the other format errors.
        if (!strassennummer.isEmpty()) {
            InputValidator.ValidationResult hausnummer = InputValidator.validateHouseNumber(strassennummer);
            if (!hausnummer.isValid()) {
                addIfAbsent(maengel, "Hausnummer: " + hausnummer.getErrorMessage());
            }
        }

        // At least one of phone, mobile or e-mail must be present; each one that is filled is then
        // validated on its own.
        if (tel1.isEmpty() && tel2.isEmpty() && email.isEmpty()) {
            maengel.add("Mindestens Telefon, Mobil oder E-Mail ist erforderlich.");
        } else {
            if (!tel1.isEmpty()) {
                InputValidator.ValidationResult tel1Result = InputValidator.validatePhone(tel1);
                if (!tel1Result.isValid()) {
                    addIfAbsent(maengel, tel1Result.getErrorMessage());
                }
            }
            if (!tel2.isEmpty()) {
                InputValidator.ValidationResult tel2Result = InputValidator.validatePhone(tel2);
                if (!tel2Result.isValid()) {
                    addIfAbsent(maengel, tel2Result.getErrorMessage());
                }
            }
            if (!email.isEmpty()) {
                InputValidator.ValidationResult emailResult = InputValidator.validateEmail(email);
                if (!emailResult.isValid()) {
                    addIfAbsent(maengel, emailResult.getErrorMessage());
                }
            }
            // Compares the duplicate-lookup normalized values rather than the raw inputs;
            // requiring a non-empty tel1Norm keeps two empty normalized values from counting as
            // the same number.
            String tel1Norm = CommonUtils.normalizePhoneForDuplicateLookup(tel1);
            String tel2Norm = CommonUtils.normalizePhoneForDuplicateLookup(tel2);
            if (!tel1Norm.isEmpty() && tel1Norm.equals(tel2Norm)) {
                addIfAbsent(maengel, "Telefon und Mobil dürfen nicht dieselbe Rufnummer sein.");
            }
        }

        return maengel;
    }

    /**
     * Skips null or blank messages and exact duplicates while keeping insertion order, so the user
     * sees each text once in the order checks ran.
     */
    private static void addIfAbsent(List<String> maengel, String message) {
        if (message == null || message.isBlank()) {
            return;
        }
        for (String existing : maengel) {
            if (message.equals(existing)) {
                return;
            }
        }
        maengel.add(message);
    }

    /**
     * Mapping null to "" lets every check use isEmpty without null tests; whitespace-only input
     * therefore counts as missing.
     */
    private static String trim(String value) {
        return value == null ? "" : value.trim();
    }
}
