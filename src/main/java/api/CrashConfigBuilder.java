/*
 * Wraps ACRA's CoreConfigurationBuilder. Each setter passes its value straight to the wrapped
 * builder and returns this, so calls can be chained. build then produces the CoreConfiguration;
 * plugin settings such as the mail, dialog and toast configurations from the sibling builders are
 * attached through setPluginConfigurations.
 */
package api;

import org.acra.ReportField;
import org.acra.config.Configuration;
import org.acra.config.CoreConfiguration;
import org.acra.config.CoreConfigurationBuilder;
import org.acra.data.StringFormat;

/**
 * Crash report settings, kept in ACRA's CoreConfigurationBuilder. The sender class is the build
 * configuration class whose constants ACRA reads into a report.
 */
public class CrashConfigBuilder {
    /**
     * Public, so callers can also set ACRA options directly. Those options end up in the same
     * build result.
     */
    public final CoreConfigurationBuilder builder = new CoreConfigurationBuilder();

    public CrashConfigBuilder setSenderClass(Class<?> senderClass) {
        builder.withBuildConfigClass(senderClass);
        return this;
    }

    public CrashConfigBuilder setReportFormat(StringFormat format) {
        builder.withReportFormat(format);
        return this;
    }

    public CrashConfigBuilder setReportFields(ReportField... fields) {
        builder.withReportContent(fields);
        return this;
    }

    public CrashConfigBuilder setLogcatArguments(String... arguments) {
        builder.withLogcatArguments(arguments);
        return this;
    }

    public CrashConfigBuilder setPluginConfigurations(Configuration... configurations) {
        builder.withPluginConfigurations(configurations);
        return this;
    }

    /**
     * Builds from whatever has been set so far, so every setter call must come first.
     */
    public CoreConfiguration build() {
        return builder.build();
    }
}
