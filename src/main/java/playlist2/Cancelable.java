package playlist2;

/**
 * Told when a dialog or tracker closes or changes (AboutDialog, PreferencesDialog,
 * ConnectionDialogController, ConnectionStateTracker). CHControl redraws its options menu.
 */
public interface Cancelable {

    public void cancel();
}
