package playlist2;

/**
 * Told what the user did in the playlist picker or saver dialog: the dialog, the playlist name and
 * the action code.
 */
public interface PickerListener {

    public void onPlaylistAction(Object caller, String name, int action);
}
