package com.zalvavex.android.chcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.view.ViewGroup;
import android.widget.TextView;
import com.zalvavex.android.chcontrol.services.chInterconnector.CHService;
import java.io.Closeable;
import java.util.Map;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import standin.StartApp;
import ui.device.PreferencesDialog;

// The plain Application: CHControlApplication's crash reporting would end the JVM on a crash.
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CHControlTest {
    private Map<String, Closeable> standIns;
    private CHService service;
    private ActivityController<CHControl> controller;
    private CHControl control;

    // The main screen bound to the running service, with the stand-in devices on loopback.
    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        standIns = StartApp.startStandIns(app, StartApp.anyNet());
        service = StartApp.createService(app);
        controller = Robolectric.buildActivity(CHControl.class).setup();
        control = controller.get();
        StartApp.run(() -> control.service != null, 5000);
    }

    @After
    public void tearDown() throws Exception {
        service.onDestroy();
        StartApp.stopStandIns(standIns);
    }

    // With a device online, a click on the action bar's logo (the platform Toolbar's logo view)
    // asks whether to turn the devices off.
    @Test
    public void logoClickOpensTheShutdownDialog() throws Exception {
        StartApp.run(() -> (control.modeManager.getReadyFlags() & 1) != 0, 20000);
        ViewGroup toolbar = control.findViewById(control.getResources().getIdentifier("action_bar", "id", "android"));

        toolbar.getChildAt(0).performClick();

        assertTrue(control.dialog.isShowing());
        assertEquals(control.getString(R.string.dialog_shutdown_text_normal),
                ((TextView) control.dialog.findViewById(R.id.message)).getText().toString());
    }

    // Once the preferences dialog is closed, a later pause leaves a setting changed since then
    // as it is: the closed dialog's views are not written back.
    @Test
    public void settingChangedAfterThePreferencesDialogClosedSurvivesAPause() {
        control.onOptionsItemSelected(new RoboMenuItem(R.id.action_preferences));
        PreferencesDialog.PreferencesDialogHolder.current.onBackPressed();
        control.getMuteControl().setVolumeKeys(!control.getMuteControl().isVolumeKeys());
        boolean changed = control.getMuteControl().isVolumeKeys();

        controller.pause();

        assertEquals(changed, control.getMuteControl().isVolumeKeys());
    }
}
