/*
 * Read-only view of label print settings: the chosen printer, which fields go into the QR code,
 * which are shown as visible text, and the label format name.
 */
package service;

/**
 * Druckkonfiguration für den Etikettendruck.
 */
public interface LabelPrintDruckKonfiguration {
  String getSelectedPrinterName();

  boolean isQrChargeEnabled();

  boolean isQrProduktEnabled();

  boolean isQrDatumEnabled();

  boolean isVisKundeEnabled();

  boolean isVisDatumEnabled();

  boolean isVisChargeEnabled();

  String getEtikettenFormatCanonical(boolean warnIfDefaulted);
}
