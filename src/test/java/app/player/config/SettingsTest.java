/*
 * Writes a room, an updater mode and a device list through one Settings, saves, and reads them
 * back through a second Settings over the same SharedPreferences, as a later run of the app would.
 */
package app.player.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import java.util.Collections;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

// The plain Application: CHControlApplication's crash reporting would end the JVM on a crash.
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SettingsTest {

    @Test
    public void savedSettingsComeBackInTheNextRun() {
        SharedPreferences preferences = RuntimeEnvironment.getApplication()
                .getSharedPreferences("settings", Context.MODE_PRIVATE);
        Settings settings = new Settings(preferences);
        settings.setDeviceServiceRoom(3);
        settings.setDevicesFirmwareUpdater(1);
        settings.setDeviceList(Collections.singleton("C10|00:11:22:33:44:55"));
        // save must report success; the second Settings only sees what reached the shared
        // preferences.
        assertTrue(settings.save());

        Settings restored = new Settings(preferences);
        // The device id, which is never set here, also comes back equal in the second instance.
        assertEquals(settings.getDeviceId(), restored.getDeviceId());
        assertEquals(3, restored.getDeviceServiceRoom());
        assertEquals(1, restored.getDevicesFirmwareUpdater());
        assertEquals(Collections.singleton("C10|00:11:22:33:44:55"), restored.getDeviceList());
    }
}
