package util;

import core.Config;

import model.Kunde;

/**
 * Zentrale Anzeigetexte und kleine Formatierer für Kundenbezeichnungen und DB-Codes.
 * <p>
 * In der Oberfläche steht <strong>Organisation(skunde)</strong> für juristische Träger (inkl. Vereine).
 */
public final class KundeDisplayStrings {

    /** Oberflächentext: Organisationen. */
    public static final String ORGANISATION = "Organisation";
    /** Kundentyp (Einzahl). */
    public static final String ORGANISATIONS_KUNDE = "Organisationskunde";
    public static final String ORGANISATIONS_KUNDEN = "Organisationskunden";
    public static final String PRIVATKUNDE = "Privatkunde";
    public static final String PRIVATKUNDEN = "Privatkunden";

    /** Kurzform des Typs für Personen. */
    public static final String TYP_KURZ_PERSON = "Person";
    /** Setup-Kundentypen. */
    public static final String SETUP_KUNDENTYP_ORGANISATION = "Organisationskunde";
    public static final String SETUP_KUNDENTYP_PRIVAT = "Person";

    /** Spaltenkopf Kundentyp für CSV-Import / Vorlagen. */
    public static final String SPALTE_ORGANISATION_ODER_PRIVAT = "Typ";
    /** CSV-Spaltenkopf Organisation/Person. */
    public static final String CSV_ORGANISATION_ODER_PRIVAT = "Organisation/Person";

    /** CSV-Spaltenüberschriften Organisationsname / -zusatz. */
    public static final String SPALTE_ORGANISATIONSNAME = "Organisationsname";
    public static final String SPALTE_ORGANISATIONSZUSATZ = "Organisationszusatz";

    /** Labels für Organisationsname / -zusatz. */
    public static final String LABEL_ORGANISATIONSNAME = "Organisationsname:";
    public static final String LABEL_ORGANISATIONSZUSATZ = "Organisationszusatz:";
    public static final String LABEL_ORGANISATIONSZUSATZ2 = "Organisationszusatz 2:";

    /** Vorschau / Tabelle */
    public static final String TYP_IN_VORSCHAU_ORG = "Organisation";
    public static final String TYP_IN_VORSCHAU_PRIVAT = "Privatkunde";

    /** Anrede für Organisationen. */
    public static final String ANREDE_ORGANISATION = "Organisation";
    /** Altdaten in der Datenbank → Anzeige ORGANISATION. */
    public static final String ANREDE_DB_LEGACY_FIRMA = "Firma";
    /** Anrede für Vereine; bleibt in der Anzeige erhalten. */
    public static final String ANREDE_VEREIN = "Verein";
    /** Beschriftung der Anrede-Auswahl für Organisationen. */
    public static final String LABEL_ANREDE_ORGANISATION = "Anrede Organisation";
    /** Beschriftung der Anrede-Auswahl für Ansprechpartner. */
    public static final String LABEL_ANREDE_ANSPRECHPARTNER = "Anrede Ansprechpartner";
    /** Standardwert im Anrede-Dropdown; gilt als nicht gesetzt. */
    public static final String ANREDE_BITTE_WAEHLEN = "Bitte wählen";

    /** Älterer Kundentyp, gilt als Organisationskunden. */
    public static final String KUNDEN_TYP_GESCHAEFT_LEGACY = "Geschäftskunden";

    /**
     * Holds only constants and static helpers; no instances.
     */
    private KundeDisplayStrings() {}

    /**
     * Anrede wurde ausgewählt.
     *
     * @param auswahlUi Auswahl aus der Oberfläche
     * @return {@code true}, wenn weder leer ist noch dem Standard {@link #ANREDE_BITTE_WAEHLEN} entspricht
     */
    public static boolean istAnredeUiGesetzt(String auswahlUi) {
        if (auswahlUi == null) return false;
        String t = auswahlUi.trim();
        // Trimmed, case-insensitive comparison, so " bitte WÄHLEN " also counts as not set.
        return !t.isEmpty() && !KundeDisplayStrings.ANREDE_BITTE_WAEHLEN.equalsIgnoreCase(t);
    }

    /**
     * Prüft, ob die Anrede eine Person bezeichnet (Herr, Frau, Familie).
     */
    public static boolean istPersonenAnrede(String anrede) {
        if (anrede == null || anrede.trim().isEmpty()) return false;
        String t = anrede.trim();
        return "Herr".equalsIgnoreCase(t) || "Frau".equalsIgnoreCase(t) || "Familie".equalsIgnoreCase(t);
    }

    /**
     * Prüft, ob die gewählte Anrede Organisation bedeutet.
     */
    public static boolean istOrganisationsAnrede(String anrede) {
        if (anrede == null || anrede.trim().isEmpty()) return false;
        String t = anrede.trim();
        // The older "Firma" and "Verein" also count as organisation salutations.
        return ANREDE_ORGANISATION.equalsIgnoreCase(t) || ANREDE_DB_LEGACY_FIRMA.equalsIgnoreCase(t)
                || ANREDE_VEREIN.equalsIgnoreCase(t);
    }

    /**
     * Wie {@link #istOrganisationsAnrede(String)}, wobei die Anrede dafür zunächst mit {@link #anredeFuerDb(String)} normalisiert wird.
     */
    public static boolean istOrganisationsAnredeUi(String auswahlUi) {
        if (auswahlUi == null || auswahlUi.trim().isEmpty()) return false;
        if (ANREDE_BITTE_WAEHLEN.equalsIgnoreCase(auswahlUi.trim())) return false;
        return istOrganisationsAnrede(anredeFuerDb(auswahlUi));
    }

    /**
     * Wie {@link #istPersonenAnrede(String)} mit {@link #anredeFuerDb(String)} vor dem Prüfen.
     */
    public static boolean istPersonenAnredeUi(String auswahlUi) {
        if (auswahlUi == null || auswahlUi.trim().isEmpty()) return false;
        if (ANREDE_BITTE_WAEHLEN.equalsIgnoreCase(auswahlUi.trim())) return false;
        return istPersonenAnrede(anredeFuerDb(auswahlUi));
    }

    /**
     * Anrede der Person hat Vorrang vor der Organisations-Anrede (für die Datenbank).
     */
    public static String anredeFuerDbAusGetrenntenFeldern(String anredeOrganisationUi, String anredePersonUi) {
        // Returns "", never null, when neither field is set. A person salutation wins even if an
        // organisation salutation is also chosen.
        if (istAnredeUiGesetzt(anredePersonUi)) {
            return anredeFuerDb(anredePersonUi);
        }
        if (istAnredeUiGesetzt(anredeOrganisationUi)) {
            return anredeFuerDb(anredeOrganisationUi);
        }
        return "";
    }

    /**
     * Prüft, ob der Kundentyp Privatkunden ist.
     */
    public static boolean istPrivatKundenTyp(String typ) {
        // Exact, case-sensitive match on the plural form, so "Privatkunde" returns false.
        return PRIVATKUNDEN.equals(typ);
    }

    /**
     * Prüft, ob ein Wert der Typspalte auf eine Person hinweist.
     */
    public static boolean csvWertIstPersonenadresse(String zelle) {
        if (zelle == null) return false;
        String t = zelle.trim();
        // Trimmed and case-insensitive, except "0", which must match exactly. Empty and unknown
        // values count as not a person.
        return SETUP_KUNDENTYP_PRIVAT.equalsIgnoreCase(t) || "Privat".equalsIgnoreCase(t)
                || "false".equalsIgnoreCase(t) || "0".equals(t);
    }

    /**
     * Prüft, ob der Kundentyp Organisationskunden (oder der ältere Typ Geschäftskunden) ist.
     */
    public static boolean istOrganisationsKundenTyp(String typ) {
        // Exact, case-sensitive match; the older "Geschäftskunden" type is treated the same as
        // Organisationskunden.
        return ORGANISATIONS_KUNDEN.equals(typ) || KUNDEN_TYP_GESCHAEFT_LEGACY.equals(typ);
    }

    /**
     * Darstellung der Anrede aus der Datenbank: konvertiert Altdaten.
     */
    public static String anredeAnzeige(String anredeAusDb) {
        if (anredeAusDb == null) return "";
        String t = anredeAusDb.trim();
        // "Verein" comes back in its canonical spelling and "Firma" becomes "Organisation".
        // Anything else is only trimmed, so "organisation" keeps its lower case here.
        if (ANREDE_VEREIN.equalsIgnoreCase(t)) return ANREDE_VEREIN;
        return ANREDE_DB_LEGACY_FIRMA.equalsIgnoreCase(t) ? ANREDE_ORGANISATION : t;
    }

    /**
     * Normalisiert die Anrede-Auswahl für die Datenbank.
     */
    public static String anredeFuerDb(String auswahlUi) {
        if (auswahlUi == null) return "";
        String t = auswahlUi.trim();
        // Both spellings are stored in canonical form, so " firma " is saved as "Organisation".
        // Other values are only trimmed, including "Bitte wählen"; callers check
        // istAnredeUiGesetzt first.
        if (ANREDE_ORGANISATION.equalsIgnoreCase(t) || ANREDE_DB_LEGACY_FIRMA.equalsIgnoreCase(t)) {
            return ANREDE_ORGANISATION;
        }
        if (ANREDE_VEREIN.equalsIgnoreCase(t)) return ANREDE_VEREIN;
        return t;
    }

    /**
     * Verbindet Organisationsname und -zusatz mit Komma.
     */
    public static String formatOrganisationMitZusatz(String organisationsname, String organisationszusatz) {
        String fn = organisationsname != null ? organisationsname.trim() : "";
        String fz = organisationszusatz != null ? organisationszusatz.trim() : "";
        // Both parts non-empty give "name, zusatz". A lone zusatz is returned without a comma, and
        // both empty give "".
        if (!fn.isEmpty() && !fz.isEmpty()) return fn + ", " + fz;
        if (!fn.isEmpty()) return fn;
        return fz;
    }

    /**
     * Anzeigename: bei Organisationen Name und Zusatz, sonst Vorname und Name; ansonsten der Ersatzwert.
     */
    public static String formatAnzeigename(Kunde kunde, String fallback) {
        String fb = fallback != null ? fallback : "";
        if (kunde == null) {
            return fb;
        }
        // An organisation without name and zusatz gets the fallback; Vorname and Name are not
        // tried for it.
        if (kunde.isIstOrganisation()) {
            String org = formatOrganisationMitZusatz(kunde.getOrganisationsname(), kunde.getOrganisationszusatz());
            return org.isEmpty() ? fb : org;
        }
        String vorname = kunde.getVorname() != null ? kunde.getVorname().trim() : "";
        String name = kunde.getName() != null ? kunde.getName().trim() : "";
        if (!vorname.isEmpty() && !name.isEmpty()) return vorname + " " + name;
        if (!name.isEmpty()) return name;
        if (!vorname.isEmpty()) return vorname;
        return fb;
    }

    /**
     * Anzeigename des Eigenbetriebs mit Ersatzwert „Eigenbetrieb“.
     */
    public static String formatEigenbetriebAnzeigename(Kunde eigenbetrieb) {
        return formatAnzeigename(eigenbetrieb, "Eigenbetrieb");
    }

    /**
     * Adresse einzeilig: Straße Nr., Adresszusatz, PLZ Ort.
     */
    public static String formatAdresseEinzeilig(Kunde kunde) {
        if (kunde == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        // The house number is used only together with a street; a number without a street is left
        // out.
        if (kunde.getStrasse() != null && !kunde.getStrasse().isEmpty()) {
            sb.append(kunde.getStrasse());
            if (kunde.getStrassennummer() != null && !kunde.getStrassennummer().isEmpty()) {
                sb.append(" ").append(kunde.getStrassennummer());
            }
        }
        if (kunde.getAdresszusatz() != null && !kunde.getAdresszusatz().isEmpty()) {
            if (sb.length() > 0) sb.append(", ");
            sb.append(kunde.getAdresszusatz());
        }
        boolean hatOrt = (kunde.getPlz() != null && !kunde.getPlz().isEmpty())
                || (kunde.getOrt() != null && !kunde.getOrt().isEmpty());
        if (hatOrt) {
            if (sb.length() > 0) sb.append(", ");
            if (kunde.getPlz() != null && !kunde.getPlz().isEmpty()) {
                // The postcode is always followed by a space, so a postcode without a town leaves
                // a trailing space.
                sb.append(kunde.getPlz()).append(" ");
            }
            if (kunde.getOrt() != null && !kunde.getOrt().isEmpty()) {
                sb.append(kunde.getOrt());
            }
        }
        return sb.toString();
    }

    /**
     * Kunde mit Ort und Ländercode, durch Komma getrennt.
     */
    public static String kundeMitStandortWieProduktionsUebersicht(String kundeRaw, String plzOrtFromDb, String landRaw) {
        String[] parts = kundeNameUndOrtWieProduktionsUebersicht(kundeRaw, plzOrtFromDb, landRaw);
        String kunde = parts[0];
        String ort = parts[1];
        if (ort != null && !ort.isEmpty()) {
            return kunde + ", " + ort;
        }
        return kunde;
    }

    /**
     * Liefert Kundenname und Ort (mit Ländercode) getrennt.
     */
    public static String[] kundeNameUndOrtWieProduktionsUebersicht(String kundeRaw, String plzOrtFromDb, String landRaw) {
        // An empty name becomes "Unbekannt", so the name part is never empty.
        String kunde = kundeRaw != null ? kundeRaw.trim() : "";
        if (kunde.isEmpty()) {
            kunde = "Unbekannt";
        }

        String ort = plzOrtFromDb != null ? plzOrtFromDb.trim() : "";
        // "N/A" from the database counts as no town.
        if (ort.isEmpty() || "N/A".equalsIgnoreCase(ort)) {
            ort = "";
        }

        String land = landRaw != null ? landRaw.trim() : "";
        // The literal text "null" counts as no country.
        if (!land.isEmpty() && !"null".equals(land)) {
            String countryCode = Config.getDisplayCountryCode(land);
            // If no country code is found, the town stays as it is. Otherwise a code "XY" gives
            // "town (XY)", or just "(XY)" without a town.
            if (countryCode != null && !countryCode.trim().isEmpty()) {
                String cc = countryCode.trim();
                if (!ort.isEmpty()) {
                    ort = ort + " (" + cc + ")";
                } else {
                    ort = "(" + cc + ")";
                }
            }
        }
        // Always two entries, neither of them null.
        return new String[]{kunde, ort};
    }

    /**
     * Kundennummer als Anhang im Format „ [#id]“.
     */
    public static String kundenNrInKlammern(Number kndId) {
        if (kndId == null) {
            return "";
        }
        // The leading space lets the result be appended directly to a name, for example 42 gives "
        // [#42]".
        return " [#" + kndId + "]";
    }
}
