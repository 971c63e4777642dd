/*
 * Reads label-print settings from Config key by key on every call, so a changed value applies the
 * next time a getter runs. The label format resolves in three steps: the key for the label type,
 * then the shared key, then the default size. Each non-blank value is passed through
 * LabelPrintEtikettenFormat.normalize.
 */
package service;

import core.Config;

/**
 * Anbindung an {@link core.Config}.
 * Etikettenformat: getrennte Keys ({@code labelprint.format.auftrag} / {@code labelprint.format.produktion}),
 * optional Fallback auf {@code labelprint.format} (eine Zeile für beide Typen).
 */
public final class LabelPrintKonfigurationAusConfig implements LabelPrintDruckKonfiguration {

    private static final String KEY_PRINTER = "labelprint.printer.name";
    private static final String KEY_QR_CHARGE = "labelprint.qr.charge.enabled";
    private static final String KEY_QR_PRODUKT = "labelprint.qr.produkt.enabled";
    private static final String KEY_QR_DATUM = "labelprint.qr.datum.enabled";
    private static final String KEY_VIS_KUNDE = "labelprint.vis.kunde.enabled";
    private static final String KEY_VIS_DATUM = "labelprint.vis.datum.enabled";
    private static final String KEY_VIS_CHARGE = "labelprint.vis.charge.enabled";
    private static final String KEY_FORMAT_AUFTRAG = "labelprint.format.auftrag";
    private static final String KEY_FORMAT_PRODUKTION = "labelprint.format.produktion";
    /** Legacy: gilt für beide Etikettentypen, wenn die typspezifischen Keys leer sind. */
    private static final String KEY_FORMAT_LEGACY = "labelprint.format";

    private static String normalizeEtikettenFormat(String raw) {
        return LabelPrintEtikettenFormat.normalize(raw);
    }

    @Override
    public String getEtikettenFormatCanonical(boolean produktionsEtikett) {
        // A non-blank type-specific value wins even if it is unrecognised, because normalize then
        // maps it to the default instead of trying the shared key.
        String key = produktionsEtikett ? KEY_FORMAT_PRODUKTION : KEY_FORMAT_AUFTRAG;
        String v = Config.get(key, "");
        if (v != null && !v.isBlank()) {
            return normalizeEtikettenFormat(v);
        }
        String leg = Config.get(KEY_FORMAT_LEGACY, "");
        if (leg != null && !leg.isBlank()) {
            return normalizeEtikettenFormat(leg);
        }
        return LabelPrintEtikettenFormat.DEFAULT;
    }

    @Override
    public String getSelectedPrinterName() {
        String v = Config.get(KEY_PRINTER, "");
        // Trimmed so that stray spaces do not break the exact-name printer lookup; null becomes an
        // empty string.
        return v != null ? v.trim() : "";
    }

    @Override
    public boolean isQrChargeEnabled() {
        // Boolean.parseBoolean gives true only for the text true in any case, so any other stored
        // text turns the flag off.
        return Boolean.parseBoolean(Config.get(KEY_QR_CHARGE, "true"));
    }

    @Override
    public boolean isQrProduktEnabled() {
        return Boolean.parseBoolean(Config.get(KEY_QR_PRODUKT, "true"));
    }

    @Override
    public boolean isQrDatumEnabled() {
        return Boolean.parseBoolean(Config.get(KEY_QR_DATUM, "true"));
    }

    @Override
    public boolean isVisKundeEnabled() {
        return Boolean.parseBoolean(Config.get(KEY_VIS_KUNDE, "true"));
    }

    @Override
    public boolean isVisDatumEnabled() {
        return Boolean.parseBoolean(Config.get(KEY_VIS_DATUM, "true"));
    }

    @Override
    public boolean isVisChargeEnabled() {
        // Unlike the other visibility flags, the charge row is off unless the key says true.
        return Boolean.parseBoolean(Config.get(KEY_VIS_CHARGE, "false"));
    }
}
