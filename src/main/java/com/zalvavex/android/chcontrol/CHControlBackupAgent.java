/*
 * Backs up and restores the playlists and the default shared preferences through Android's backup
 * helpers. For a backup, the playlist directory is zipped into a temporary playlists.zip, the
 * helpers copy it out, and the zip is deleted. On restore the helpers write the zip back and it is
 * unpacked into the playlist directory. Both paths hold CHControl.LOCK, so they cannot interleave
 * with other code that locks on it.
 */
package com.zalvavex.android.chcontrol;

import android.app.backup.BackupAgentHelper;
import android.app.backup.BackupDataInput;
import android.app.backup.BackupDataOutput;
import android.app.backup.FileBackupHelper;
import android.app.backup.SharedPreferencesBackupHelper;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceManager;

import com.zalvavex.android.chcontrol.upnp.PlaylistPlayer;

import java.io.File;
import java.io.IOException;

public class CHControlBackupAgent extends BackupAgentHelper {

    /**
     * Both files are set in onCreate and point into the app's files directory.
     */
    public File playlistDir;
    public File playlistZip;

    @Override
    public void onBackup (ParcelFileDescriptor oldState, BackupDataOutput data, ParcelFileDescriptor newState) throws IOException {
        synchronized (CHControl.LOCK) {
            // Clears any leftover archive so only the zip built now can reach the backup.
            playlistZip.delete ();
            // If zipping fails, the partial archive is removed before the helpers run.
            if (!PlaylistPlayer.zipPlaylists (playlistDir, playlistZip))
                playlistZip.delete ();
            super.onBackup (oldState, data, newState);
            playlistZip.delete ();            
        }
    }

    @Override
    public void onCreate () {
        playlistDir = new File (getFilesDir().getAbsolutePath (), "playlist");
        playlistZip = new File (getFilesDir().getAbsolutePath () + File.separator + "playlists.zip");
        // FileBackupHelper resolves names against getFilesDir, so "playlists.zip" is the same file
        // as playlistZip.
        addHelper ("playlists", new FileBackupHelper (this, "playlists.zip"));
		String prefsName = getPackageName()+"_preferences";
        // Uses the platform's default preferences name, so the helper backs up the file that
        // getDefaultSharedPreferences reads.
        prefsName = PreferenceManager.getDefaultSharedPreferencesName (this);
        addHelper ("prefs", new SharedPreferencesBackupHelper (this, prefsName));
    }

    @Override
    public void onRestore (BackupDataInput data, int appVersionCode, ParcelFileDescriptor newState) throws IOException {
        synchronized (CHControl.LOCK) {
            // The helpers must run first: they write playlists.zip into the files directory before
            // it is unpacked.
            super.onRestore (data, appVersionCode, newState);
            // A fresh install has no playlist directory yet.
            playlistDir.mkdirs ();
            // The archive is deleted only when unpacking fails; after a success it stays until the
            // next backup deletes it.
            if (!PlaylistPlayer.unzipPlaylists (playlistZip, playlistDir))
                playlistZip.delete ();
        }
    }

}
