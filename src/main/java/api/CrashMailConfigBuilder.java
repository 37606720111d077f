/*
 * Wraps ACRA's MailSenderConfigurationBuilder. Each setter forwards its value and returns this for
 * chaining. build gives the MailSenderConfiguration, which is meant to be passed to
 * CrashConfigBuilder.setPluginConfigurations.
 */
package api;

import org.acra.config.MailSenderConfiguration;
import org.acra.config.MailSenderConfigurationBuilder;

/**
 * Settings of the crash report mail (ACRA's mail sender): recipient, subject, body and the report
 * as an attached file.
 */
public class CrashMailConfigBuilder {
    public final MailSenderConfigurationBuilder builder = new MailSenderConfigurationBuilder();

    public CrashMailConfigBuilder setRecipient(String recipient) {
        builder.withMailTo(recipient);
        return this;
    }

    public CrashMailConfigBuilder setSubject(String subject) {
        builder.withSubject(subject);
        return this;
    }

    public CrashMailConfigBuilder setBody(String body) {
        builder.withBody(body);
        return this;
    }

    /**
     * With true, the report travels as an attachment named by setReportFileName instead of in the
     * mail text.
     */
    public CrashMailConfigBuilder setReportAsFile(boolean asFile) {
        builder.withReportAsFile(asFile);
        return this;
    }

    public CrashMailConfigBuilder setReportFileName(String name) {
        builder.withReportFileName(name);
        return this;
    }

    public MailSenderConfiguration build() {
        return builder.build();
    }
}
