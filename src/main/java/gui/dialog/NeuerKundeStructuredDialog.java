package gui.dialog;

import java.awt.Frame;

/**
 * Strukturierter Dialog "Neuen Kunden anlegen".
 * Wrapper um DialogAdresseBearbeitenStructured.
 */
public class NeuerKundeStructuredDialog extends DialogAdresseBearbeitenStructured {

    /**
     * Adds no behaviour of its own; layout and saving come from the superclass.
     */
    public NeuerKundeStructuredDialog(Frame parent) {
        super(parent);
    }
}
