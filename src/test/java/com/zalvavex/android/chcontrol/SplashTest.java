package com.zalvavex.android.chcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import com.zalvavex.android.chcontrol.services.chInterconnector.CHService;
import java.io.Closeable;
import java.time.Duration;
import java.util.Map;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import standin.StartApp;

// The plain Application: CHControlApplication's crash reporting would end the JVM on a crash.
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SplashTest {
    private Map<String, Closeable> standIns = Map.of();
    private CHService service;

    // Without a battery exemption the start waits on the dialog. "Skip always" stores the choice
    // for this version; the start then binds CHService, which the host has created (its onCreate
    // starts the stack), and 5 s after the bind starts CHControl, which lists the stand-in devices.
    @Test
    public void skipAlwaysThenBindsTheServiceAndStartsTheMainScreen() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        standIns = StartApp.startStandIns(app, StartApp.anyNet());
        service = StartApp.createService(app);

        Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(Splash.State.WAIT_OPTIMIZATION, splash.mState);

        splash.mDialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        Intent[] started = new Intent[1];
        StartApp.run(() -> (started[0] = shadowOf(splash).getNextStartedActivity()) != null, 10000);

        assertTrue(PreferenceManager.getDefaultSharedPreferences(splash)
                .getBoolean(Splash.SPLASH_SKIP_CHECK_VALUE, false));
        assertSame(service, splash.interconnector);
        assertEquals(CHControl.class.getName(), started[0].getComponent().getClassName());
        CHControl control = Robolectric.buildActivity(CHControl.class, started[0]).setup().get();
        long devices = StartApp.deviceCount(standIns);
        StartApp.run(() -> StartApp.deviceCount(control) == devices, 20000);
        assertSame(service, control.service);
        assertEquals(devices, StartApp.deviceCount(control));
    }

    @After
    public void tearDown() throws Exception {
        if (service != null) {
            service.onDestroy();
        }
        StartApp.stopStandIns(standIns);
    }
}
