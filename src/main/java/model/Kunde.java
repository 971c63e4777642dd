/*
 * Holds one customer's fields in final fields set once by a constructor, and serves them through
 * getters. The two shorter constructors forward to the full one and fill the fields they lack with
 * null. The flag istOrganisation decides which name fields the derived getters read:
 * organisationsname for organisations, vorname and name for persons. The derived getters join only
 * the non-blank parts, so they return an empty string, never null, when nothing is set.
 */
package model;

/**
 * Repräsentiert einen Kunden im System.
 * Kann sowohl eine Person als auch eine Organisation sein.
 * 
 * Diese Klasse ist unveränderlich (immutable) und enthält alle relevanten 
 * Kundendaten wie Adresse, Kontaktinformationen und Organisationsdaten.
 */
public class Kunde {
    
    private final int id;
    /**
     * Read by getVollstaendigerName and getQrBillName to choose between organisationsname and the
     * personal name fields; the address getters ignore it.
     */
    private final boolean istOrganisation;
    private final String organisationsname;
    /**
     * Optionaler Zusatzname für Organisationen.
     */
    private final String organisationszusatz;
    /**
     * Zweiter Organisationszusatz – optional wie {@link #organisationszusatz}.
     */
    private final String organisationszusatz2;
    private final String titel;
    private final String anrede;
    private final String name;
    private final String vorname;
    private final String strasse;
    private final String strassennummer;
    private final String adresszusatz;
    private final String postfach;
    private final String postfachnummer;
    private final String land;
    private final String plz;
    private final String ort;
    private final String tel1;
    private final String tel2;
    private final String email;
    private final boolean status;
    /**
     * Externe Kundennummer, optional.
     */
    private final String agroKundenNr;

    /**
     * Kompatibilitätskonstruktor ohne {@link #organisationszusatz2} und {@link #agroKundenNr}.
     */
    public Kunde(int id, boolean istOrganisation, String organisationsname, String organisationszusatz,
                 String titel, String anrede, String name, String vorname,
                 String strasse, String strassennummer, String adresszusatz,
                 String postfach, String postfachnummer, String land,
                 String plz, String ort, String tel1, String tel2, String email, boolean status) {
        // Forwards with null for organisationszusatz2 and agroKundenNr, so both getters return
        // null for objects built this way.
        this(id, istOrganisation, organisationsname, organisationszusatz, null, titel, anrede, name, vorname,
                strasse, strassennummer, adresszusatz, postfach, postfachnummer,
                land, plz, ort, tel1, tel2, email, status, null);
    }

    /**
     * Kompatibilitätskonstruktor ohne {@link #agroKundenNr}.
     */
    public Kunde(int id, boolean istOrganisation, String organisationsname, String organisationszusatz,
                 String organisationszusatz2, String titel, String anrede, String name, String vorname,
                 String strasse, String strassennummer, String adresszusatz,
                 String postfach, String postfachnummer, String land,
                 String plz, String ort, String tel1, String tel2, String email, boolean status) {
        // Forwards with null for agroKundenNr only; everything else passes through unchanged.
        this(id, istOrganisation, organisationsname, organisationszusatz, organisationszusatz2, titel, anrede, name,
                vorname, strasse, strassennummer, adresszusatz, postfach, postfachnummer,
                land, plz, ort, tel1, tel2, email, status, null);
    }

    public Kunde(int id, boolean istOrganisation, String organisationsname, String organisationszusatz,
                 String organisationszusatz2, String titel, String anrede, String name, String vorname,
                 String strasse, String strassennummer, String adresszusatz,
                 String postfach, String postfachnummer, String land,
                 String plz, String ort, String tel1, String tel2, String email, boolean status,
                 String agroKundenNr) {
        // Every argument is stored exactly as passed, with no trimming, null check or validation;
        // null and blank values are handled later in the derived getters.
        this.id = id;
        this.istOrganisation = istOrganisation;
        this.organisationsname = organisationsname;
        this.organisationszusatz = organisationszusatz;
        this.organisationszusatz2 = organisationszusatz2;
        this.titel = titel;
        this.anrede = anrede;
        this.name = name;
        this.vorname = vorname;
        this.strasse = strasse;
        this.strassennummer = strassennummer;
        this.adresszusatz = adresszusatz;
        this.postfach = postfach;
        this.postfachnummer = postfachnummer;
        this.land = land;
        this.plz = plz;
        this.ort = ort;
        this.tel1 = tel1;
        this.tel2 = tel2;
        this.email = email;
        this.status = status;
        this.agroKundenNr = agroKundenNr;
    }
    
    public int getId() { return id; }
    public boolean isIstOrganisation() { return istOrganisation; }
    public String getOrganisationsname() { return organisationsname; }
    /** Optionaler Zusatz-Name bei Firmen – sonst oft {@code null}. */
    public String getOrganisationszusatz() { return organisationszusatz; }
    /** Zweiter Organisationszusatz – optional. */
    public String getOrganisationszusatz2() { return organisationszusatz2; }
    public String getTitel() { return titel; }
    public String getAnrede() { return anrede; }
    public String getName() { return name; }
    public String getVorname() { return vorname; }
    public String getStrasse() { return strasse; }
    public String getStrassennummer() { return strassennummer; }
    public String getAdresszusatz() { return adresszusatz; }
    public String getPostfach() { return postfach; }
    public String getPostfachnummer() { return postfachnummer; }
    public String getLand() { return land; }
    public String getPlz() { return plz; }
    public String getOrt() { return ort; }
    public String getTel1() { return tel1; }
    public String getTel2() { return tel2; }
    public String getEmail() { return email; }
    public boolean isStatus() { return status; }
    /** Gibt die optionale externe Kundennummer zurück. */
    public String getAgroKundenNr() { return agroKundenNr; }
    
    /**
     * Gibt den vollständigen Namen des Kunden zurück.
     * Bei Organisationen den Organisationsnamen, bei Personen Vorname + Nachname.
     * 
     * @return Vollständiger Name des Kunden
     */
    public String getVollstaendigerName() {
        // Organisations skip vorname and name entirely; a null organisationsname becomes "" so
        // callers always get a String.
        if (istOrganisation) {
            return organisationsname != null ? organisationsname : "";
        }
        StringBuilder name = new StringBuilder();
        // The blank check trims, but the value appended is the untrimmed original. Example:
        // vorname "Anna", name "Muster" gives "Anna Muster"; vorname null gives "Muster"; both
        // blank gives "".
        if (vorname != null && !vorname.trim().isEmpty()) {
            name.append(vorname);
        }
        if (this.name != null && !this.name.trim().isEmpty()) {
            // The space is only added after a first part, so a missing vorname leaves no leading
            // space.
            if (name.length() > 0) name.append(" ");
            name.append(this.name);
        }
        return name.toString();
    }
    
    /**
     * Gibt die vollständige Adresse des Kunden zurück.
     * Kombiniert Straße, Hausnummer, Adresszusatz und Postfach.
     * 
     * @return Vollständige Adresse des Kunden
     */
    public String getVollstaendigeAdresse() {
        // Joins up to four parts in a fixed order: street, then number after a space, then
        // adresszusatz and postfach each after ", ". plz, ort, land and postfachnummer are not
        // included.
        StringBuilder adresse = new StringBuilder();
        
        if (strasse != null && !strasse.trim().isEmpty()) {
            adresse.append(strasse);
        }
        if (strassennummer != null && !strassennummer.trim().isEmpty()) {
            if (adresse.length() > 0) adresse.append(" ");
            adresse.append(strassennummer);
        }
        // Example: strasse "Hauptstrasse", strassennummer "5", adresszusatz "Hinterhaus", postfach
        // "Postfach" gives "Hauptstrasse 5, Hinterhaus, Postfach"; with strasse and strassennummer
        // blank it gives "Hinterhaus, Postfach", with no leading separator.
        if (adresszusatz != null && !adresszusatz.trim().isEmpty()) {
            if (adresse.length() > 0) adresse.append(", ");
            adresse.append(adresszusatz);
        }
        // Only the postfach text is appended; postfachnummer is never added here.
        if (postfach != null && !postfach.trim().isEmpty()) {
            if (adresse.length() > 0) adresse.append(", ");
            adresse.append(postfach);
        }
        
        return adresse.toString();
    }
    
    /**
     * Gibt den Namen des Kunden für die QR-Rechnung zurück.
     * Bei Organisationen den Organisationsnamen, bei Personen den Nachnamen.
     */
    public String getQrBillName() {
        // Unlike getVollstaendigerName, a person yields only the last name, without vorname. Null
        // values become "", but blank values are returned as they are, without trimming.
        if (istOrganisation) {
            return organisationsname != null ? organisationsname : "";
        }
        return name != null ? name : "";
    }
    
    /**
     * Gibt die Adresse für QR-Rechnung zurück (nur Straße + Hausnummer).
     */
    public String getQrBillAddress() {
        // Same street-and-number joining as getVollstaendigeAdresse, but it stops there. Example:
        // strasse null, strassennummer "5" gives "5"; both blank gives "".
        StringBuilder address = new StringBuilder();
        
        if (strasse != null && !strasse.trim().isEmpty()) {
            address.append(strasse);
        }
        if (strassennummer != null && !strassennummer.trim().isEmpty()) {
            if (address.length() > 0) address.append(" ");
            address.append(strassennummer);
        }
        
        return address.toString();
    }
}
