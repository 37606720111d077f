/*
 * Installs crash reporting while the application attaches its base context, by passing
 * CrashHandler.init one built configuration. Reports go through CrashReportSender as a key-value
 * list, with the listed fields and a filtered logcat dump, and are backed by three plugins: a mail
 * report sent with the data as an attached file, a dialog and a toast. Their texts come from
 * string resources, so this code needs a working Context.
 */
package com.zalvavex.android.chcontrol;

import android.app.Application;
import android.content.Context;

import app.styles.CrashReportSender;

import api.CrashConfigBuilder;
import api.CrashDialogConfigBuilder;
import api.CrashMailConfigBuilder;
import api.CrashToastConfigBuilder;

import crash.CrashHandler;

import org.acra.ReportField;
import org.acra.data.StringFormat;

public class CHControlApplication extends Application {

    @Override
    public void attachBaseContext (Context ctx) {
        // Must run first: getString reads resources through the base context, which is only
        // attached by this call.
        super.attachBaseContext (ctx);
        // Runs before Application.onCreate, so the handler is in place before any component
        // starts. In the logcat arguments, "-d" dumps and exits, "-v threadtime" sets the line
        // format, "tag:S" silences those tags and "*:I" keeps info and higher from all others.
        CrashHandler.init (this,
            new CrashConfigBuilder ()
            .setSenderClass (CrashReportSender.class)
            .setReportFormat (StringFormat.KEY_VALUE_LIST)
            .setReportFields (ReportField.USER_CRASH_DATE,
                ReportField.ANDROID_VERSION,
                ReportField.PHONE_MODEL,
                ReportField.BRAND,
                ReportField.APP_VERSION_CODE,
                ReportField.APP_VERSION_NAME,
                ReportField.STACK_TRACE,
                ReportField.LOGCAT)
            .setLogcatArguments ("-d", "-v", "threadtime", "dalvikvm:S", "dalvikvm-heap:S", "Resources:S", "*:I")
            .setPluginConfigurations (
                new CrashMailConfigBuilder ()
                .setRecipient ("reports@mail.example")
                .setSubject (this.getString (R.string.crash_mail_subject))
                .setBody (this.getString (R.string.crash_mail_body))
                .setReportAsFile (true)
                .setReportFileName ("chcontrol.txt")
                .build (),
                new CrashDialogConfigBuilder ()
                .setText (this.getString (R.string.crash_dialog_text))
                .setIcon (android.R.drawable.ic_dialog_info)
                .setTitle (this.getString (R.string.crash_dialog_title))
                .build (),
                new CrashToastConfigBuilder ()
                .setText (this.getString (R.string.crash_toast_text))
                .build ()
            )
        );
    }

}
