package com.zalvavex.android.chcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import com.zalvavex.android.chcontrol.services.chInterconnector.CHService;
import com.zalvavex.android.chcontrol.upnp.PlaylistPlayer;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.BackupDataInputBuilder;
import ui.device.BackupPickerDialog;

// The plain Application: CHControlApplication's crash reporting would end the JVM on a crash.
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CHControlBackupTest {

    // Export zips the local playlists into backups/playlists_<time>; import lists that backup,
    // and picking it restores the playlists.
    @Test
    public void exportedPlaylistsAreRestoredByImport() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // No service in this run: the bind does not connect.
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, CHService.class));
        CHControl control = Robolectric.buildActivity(CHControl.class).setup().get();
        File playlists = new File(control.getFilesDir(), "playlist");
        playlists.mkdirs();
        File playlist = new File(playlists, "evening.plf");
        Files.write(playlist.toPath(), "track list".getBytes(StandardCharsets.UTF_8));

        control.onOptionsItemSelected(new RoboMenuItem(R.id.action_export));
        String[] backups = new File(control.getExternalFilesDir(null), "backups").list();
        assertEquals(1, backups.length);
        assertTrue(backups[0].startsWith("playlists_"));

        playlist.delete();
        control.onOptionsItemSelected(new RoboMenuItem(R.id.action_import));
        BackupPickerDialog.Launcher.launcher.onItemClick(null, null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("track list", new String(Files.readAllBytes(playlist.toPath()), StandardCharsets.UTF_8));
    }

    // A restore into a fresh install, which has no playlist folder yet: the backup transport
    // brings back playlists.zip (its part, written here), and the agent unpacks it.
    @Test
    public void restoreIntoAFreshInstallBringsThePlaylistsBack() throws Exception {
        CHControlBackupAgent agent = Robolectric.setupBackupAgent(CHControlBackupAgent.class);
        File saved = new File(agent.getCacheDir(), "playlist");
        saved.mkdirs();
        Files.write(new File(saved, "evening.plf").toPath(), "track list".getBytes(StandardCharsets.UTF_8));
        assertTrue(PlaylistPlayer.zipPlaylists(saved, agent.playlistZip));

        agent.onRestore(BackupDataInputBuilder.newBuilder().build(), 1, ParcelFileDescriptor.open(
                new File(agent.getCacheDir(), "state"), ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_READ_WRITE));

        assertEquals("track list", new String(Files.readAllBytes(
                new File(agent.playlistDir, "evening.plf").toPath()), StandardCharsets.UTF_8));
    }
}
