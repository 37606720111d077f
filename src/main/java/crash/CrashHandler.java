package crash;

import android.app.Application;

import api.CrashConfigBuilder;

import org.acra.ACRA;

/**
 * Starts crash reporting (ACRA) for the application with the given settings.
 */
public final class CrashHandler {

    public static void init(Application application, CrashConfigBuilder config) {
        ACRA.init(application, config.build());
    }
}
