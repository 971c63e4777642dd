/*
 * Callback interface that tab panels such as ConfigDesignPage use to reach the editor. Panels
 * register input fields by key and tab, register one save action per tab, convert values between
 * stored and displayed form, and trigger save feedback. They also get access to the parent frame,
 * the dirty state and the executor.
 */
package gui.panel.config;

import gui.MainFrameAdmin;
import gui.panel.ConfigEditorDirtyState;

import java.util.concurrent.ExecutorService;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JPasswordField;
import javax.swing.JSpinner;
import javax.swing.JTextField;

import util.PasswordFieldWithToggle;

/**
 * Schnittstelle für modulare Tab-Panels des Konfigurationseditors.
 */
public interface ConfigEditHost {

    MainFrameAdmin getParentFrame();

    ConfigEditorDirtyState dirtyState();

    /**
     * The type string selects the conversion, and addConfigEntry passes "boolean" to both
     * directions.
     */
    String configToDisplay(String value, String type);

    String displayToConfig(String value, String type);

    void registerComboField(String key, String tab, JComboBox<String> combo);

    void registerTextField(String key, String tab, JTextField field);

    void registerPasswordField(String key, String tab, JPasswordField field);

    void registerPasswordToggleField(String key, String tab, PasswordFieldWithToggle field);

    void registerSpinnerField(String key, String tab, JSpinner spinner);

    void registerCheckboxField(String key, String tab, JCheckBox checkbox);

    void registerTabSaveAction(String tab, Runnable action);

    void showSaveSuccess();

    void showSaveSuccess(boolean restartRequired);

    ExecutorService getExecutorService();
}
