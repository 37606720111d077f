package com.zalvavex.android.chcontrol;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.acra.ACRA;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CHControlApplicationTest {

    // The application starts crash reporting before anything else runs: a setting that ACRA
    // refuses leaves it uninitialised and the crash handler not installed.
    @Test
    public void startsCrashReporting() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof CHControlApplication);
        assertTrue(ACRA.INSTANCE.isInitialised());
        assertSame(ACRA.getErrorReporter(), Thread.getDefaultUncaughtExceptionHandler());
    }

    // ACRA ends the process after a crash report; other tests in this JVM must not get that.
    @After
    public void disableReporting() {
        ACRA.getErrorReporter().setEnabled(false);
    }
}
