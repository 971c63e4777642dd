/*
 * Immutable choice entry pairing a category id with an account and a description. Null texts
 * become empty strings, so toString always renders "bezeichnung (konto)", for example "Fees ()"
 * when the account is missing.
 */
package dto;

public final class KategorieAuswahlEintrag {

    private final int kategorieId;
    private final String konto;

    private final String bezeichnung;

    public KategorieAuswahlEintrag(final int kategorieId, final String konto, final String bezeichnung) {
        this.kategorieId = kategorieId;
        this.konto = konto != null ? konto : "";
        this.bezeichnung = bezeichnung != null ? bezeichnung : "";
    }

    public int getKategorieId() {
        return kategorieId;
    }

    public String getKonto() {
        return konto;
    }

    public String getBezeichnung() {
        return bezeichnung;
    }

    @Override
    public String toString() {
        return bezeichnung + " (" + konto + ")";
    }
}
