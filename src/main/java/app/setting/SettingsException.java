package app.setting;

/**
 * Thrown when a settings item is built with values it cannot work with.
 */
public class SettingsException extends RuntimeException {

    public SettingsException(String message) {
        super(message);
    }
}
