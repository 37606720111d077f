package playlist2;

import java.io.File;

/**
 * Told of an action on a backup chosen in BackupPickerDialog: 0 restores it, 4 deletes it. The
 * source is the dialog, dir the backup folder and name the backup file.
 */
public interface OnBackupNameActionListener {

    public void onBackupAction(Object source, File dir, String name, int action);
}
