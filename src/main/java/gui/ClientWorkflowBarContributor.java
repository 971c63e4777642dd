package gui;

/** Kontrakt für bildschirm- bzw. modusabhängige Inhalte der Kundenterminal-Fußleiste. */
public interface ClientWorkflowBarContributor {
    void contributeWorkflowBar(MainFrameClient frame);

    /**
     * Returns false unless overridden, meaning the back action is not handled here.
     */
    default boolean handleWorkflowBack() {
        return false;
    }
}
