/*
 * Keeps a text setting and converts it to and from device bytes, optionally null-terminated and
 * capped at maxLength - 1 characters. updateFrom decodes incoming bytes as US-ASCII through
 * decodeText and stores them with setText; getValues and onNameEntered encode through encodeText.
 * A click opens the name picker through settingsWidget, and the entered name is only sent to the
 * ValueListener under keyBytes, leaving text unchanged.
 */
package app.setting;

import app.adapter.SettingsSectionAdapter;
import android.view.View;

import java.nio.charset.Charset;

import ui.device.NamePickerDialog;

public class TextSettingsItem implements Setting, View.OnClickListener, NamePickerDialog.NameListener {
    public String name;
    public boolean visible;
    public boolean enabled;
    public String key;
    /**
     * When true, encoding appends a zero byte and decoding stops at the first zero.
     */
    public boolean nullTerminated;
    public int maxLength;
    public byte[] keyBytes;
    public String text;
    public ValueListener listener;
    public SettingsSectionAdapter settingsWidget;

    public TextSettingsItem(boolean visible,
                            String name,
                            byte[] keyBytes,
                            String key,
                            int maxLength,
                            boolean nullTerminated,
                            String text) {
        this.visible = visible;
        this.enabled = true;
        this.keyBytes = keyBytes;
        this.name = name;
        this.nullTerminated = nullTerminated;
        this.maxLength = maxLength;
        this.key = key;
        this.settingsWidget = null;
        this.listener = null;
        setText(text);
    }

    @Override
    public void setListener(ValueListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean updateFrom(byte[] values) {
        return setText(decodeText(values));
    }

    @Override
    public boolean setVisible(boolean visibility) {
        if (visible != visibility) {
            visible = visibility;
            return true;
        } else {
            return false;
        }
    }

    public String getText() {
        return text;
    }

    @Override
    public boolean isVisible() {
        return visible;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public byte[] getValues() {
        return encodeText(text);
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setWidget(SettingsSectionAdapter settingsWidget) {
        this.settingsWidget = settingsWidget;
    }

    public final byte[] encodeText(String text) {
        byte[] data = null;
        if (text != null) {
            // Keeps at most maxLength - 1 characters, taken from the platform default charset
            // bytes. Example: maxLength 8 and "Living Room" give 7 bytes, plus a trailing 0 when
            // null-terminated, 8 in all.
            int length = Math.min(maxLength - 1, text.length());
            if (nullTerminated) {
                data = new byte[length + 1];
            } else {
                data = new byte[length];
            }

            System.arraycopy(text.getBytes(), 0, data, 0, length);
        }

        // A null text encodes as a single byte, which is 0 when null-terminated.
        if (data == null) {
            data = new byte[1];
        }

        if (nullTerminated) {
            data[data.length - 1] = 0;
        }

        return data;
    }

    public final String decodeText(byte[] values) {
        int len = -1;
        if (values != null) {
            // Without null termination, len runs to the array length; with it, len stops at the
            // first zero. Example: {0x41, 0x42, 0, 0x43} null-terminated decodes to "AB".
            for (len = 0; len < values.length; len += 1) {
                if ((values[len] == 0) && nullTerminated) {
                    break;
                }
            }
        }

        // Null input, empty input or a leading zero yields null rather than an empty string.
        if (len > 0) {
            return new String(values, 0, len, Charset.forName("US-ASCII"));
        } else {
            return null;
        }
    }

    public boolean setText(String text) {
        // Reports a change only when the text really differs: null to null and equal strings
        // return false, while replacing a non-null text with null returns true.
        if ((this.text != null) && !this.text.equals(text)) {
            this.text = text;
            return true;
        } else {
            if ((this.text == null) && (text != null)) {
                this.text = text;
                return true;
            } else {
                return false;
            }
        }
    }

    @Override
    public void onClick(View view) {
        if (settingsWidget != null) {
            // The picker limit of maxLength - 1 matches the cap in encodeText.
            settingsWidget.showNamePicker(key,
                                getText(),
                                maxLength - 1,
                                this);
        }
    }

    @Override
    public void onNameEntered(Object source, String name) {
        if (listener != null) {
            // The entered name goes to the listener encoded; text itself is not updated here.
            listener.onValueChanged(this, keyBytes, encodeText(name));
        }
    }
}
