package app.styles;

/**
 * Build constants of the app, given to the crash reporter as its build configuration class (ACRA
 * reads these public static fields by reflection).
 */
public class CrashReportSender {
    public static final String APPLICATION_ID = "com.zalvavex.android.chcontrol";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
}
