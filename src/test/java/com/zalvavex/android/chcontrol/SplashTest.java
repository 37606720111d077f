package com.zalvavex.android.chcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import com.zalvavex.android.chcontrol.services.chInterconnector.CHService;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

// The plain Application: CHControlApplication's crash reporting would end the JVM on a crash.
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SplashTest {

    // Without a battery exemption the start waits on the dialog. "Skip always" stores the choice
    // for this version; the start then binds CHService and, 5 s after the bind, starts CHControl.
    @Test
    public void skipAlwaysThenBindsTheServiceAndStartsTheMainScreen() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The host's part of the bind: the service object (not started) and its binder.
        CHService service = Robolectric.buildService(CHService.class).get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, CHService.class), service.onBind(null));

        Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(Splash.State.WAIT_OPTIMIZATION, splash.mState);

        splash.mDialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        Intent started = null;
        long end = System.currentTimeMillis() + 10000;
        while (started == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
            started = shadowOf(splash).getNextStartedActivity();
        }

        assertTrue(PreferenceManager.getDefaultSharedPreferences(splash)
                .getBoolean(Splash.SPLASH_SKIP_CHECK_VALUE, false));
        assertSame(service, splash.interconnector);
        assertNotNull(started);
        assertEquals(CHControl.class.getName(), started.getComponent().getClassName());
    }
}
