package api;

import org.acra.config.DialogConfiguration;
import org.acra.config.DialogConfigurationBuilder;

/**
 * Settings of the dialog that asks before a crash report is sent (ACRA's dialog).
 */
public class CrashDialogConfigBuilder {
    public final DialogConfigurationBuilder builder = new DialogConfigurationBuilder();

    public CrashDialogConfigBuilder setText(String text) {
        builder.withText(text);
        return this;
    }

    public CrashDialogConfigBuilder setIcon(int resId) {
        builder.withResIcon(resId);
        return this;
    }

    public CrashDialogConfigBuilder setTitle(String title) {
        builder.withTitle(title);
        return this;
    }

    public DialogConfiguration build() {
        return builder.build();
    }
}
