package com.zalvavex.android.chcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import app.network.NetworkController;
import app.player.config.Settings;
import com.zalvavex.android.chcontrol.services.chInterconnector.CHService;
import device2.DeviceSettings2;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

// The plain Application: CHControlApplication's crash reporting would end the JVM on a crash.
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CHControlVolumeKeysTest {

    // With the volume-keys preference on, up steps the master by +0.5 dB and down by -1.5 dB, one
    // step a second, and up never passes the master's volume limit (-10 dB here).
    @Test
    public void volumeKeysStepTheMasterWithinItsLimit() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, CHService.class));
        CHControl control = Robolectric.buildActivity(CHControl.class).setup().get();

        // The master's side: level, range and limit as a device reports them (DeviceSettings2).
        List<Float> sent = new ArrayList<>();
        float[] level = {-10.5f};
        DeviceSettings2 master = (DeviceSettings2) Proxy.newProxyInstance(
                DeviceSettings2.class.getClassLoader(), new Class<?>[] {DeviceSettings2.class},
                (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getBalance": return level[0];
                        case "getGain": return -100f;
                        case "getPeakLevel": return 18f;
                        case "getMasterVolume": return -10f;
                        case "getDim": return false;
                        case "setVolume": level[0] = (Float) args[0]; sent.add(level[0]); return null;
                        case "equals": return proxy == args[0];
                        case "hashCode": return System.identityHashCode(proxy);
                        default: return null;
                    }
                });
        control.getVolumeController().setMaster(master);

        CHService service = Robolectric.buildService(CHService.class).get();
        service.preferences = new Settings(PreferenceManager.getDefaultSharedPreferences(app));
        service.preferences.setVolumeKeys(true);
        // No CH unit on the network: the menu finds no input to pick.
        service.chDevicesService = new NetworkController(service);
        control.service = service;

        for (int key : new int[] {KeyEvent.KEYCODE_VOLUME_UP, KeyEvent.KEYCODE_VOLUME_UP, KeyEvent.KEYCODE_VOLUME_DOWN}) {
            control.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
            control.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        }

        assertEquals(Arrays.asList(-10f, -10f, -11.5f), sent);
        assertNotNull(control.getVolumeController().mDialog);
    }
}
