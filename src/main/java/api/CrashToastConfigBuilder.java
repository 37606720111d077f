package api;

import org.acra.config.ToastConfiguration;
import org.acra.config.ToastConfigurationBuilder;

/**
 * Settings of the toast shown when a crash is caught (ACRA's toast).
 */
public class CrashToastConfigBuilder {
    public final ToastConfigurationBuilder builder = new ToastConfigurationBuilder();

    public CrashToastConfigBuilder setText(String text) {
        builder.withText(text);
        return this;
    }

    public ToastConfiguration build() {
        return builder.build();
    }
}
