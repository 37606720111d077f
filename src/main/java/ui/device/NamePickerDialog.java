/*
 * Asks for a short name in a dialog, limits typed text to a character set and a length, and hands
 * the trimmed text to a NameListener when the keyboard's Done action fires. NamePickerHolder keeps
 * one static dialog, so each show dismisses the previous one. The listener is attached after
 * construction, before the dialog is shown.
 */
package ui.device;

import android.content.Context;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.zalvavex.android.chcontrol.R;

import dialog2.ControlDialog;

public class NamePickerDialog extends ControlDialog implements TextView.OnEditorActionListener {

    public interface NameListener {
        void onNameEntered(Object obj, String name);
    }

    // Keeps at most one picker open at a time
    public static abstract class NamePickerHolder {
        public static NamePickerDialog current;

        public static void show(Context context, String title, String name, int limit, NameListener listener) {
            if (current != null)
                current.dismiss();
            current = new NamePickerDialog(context, title, name, limit);
            current.setListener(listener);
            current.show();
        }

        public static void dismissCurrent() {
            if (current != null)
                current.dismiss();
        }
    }

    // Accepts only letters, digits, spaces and the characters - . _ /
    public InputFilter nameFilter = new InputFilter() {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            // Each inserted chunk must match as a whole, so pasting "ab!" is rejected entirely
            // rather than cut down to "ab".
            String voice = "[a-zA-Z 0-9-._/]+";
            // An empty source is a deletion, so it passes through unchanged.
            if (source == null || TextUtils.isEmpty(source))
                return source;
            String text = source.toString().substring(start, end);
            if (text.matches(voice))
                return source;
            else
                return "";
        }
    };

    public NameListener listener;
    public EditText nameEdit;

    public NamePickerDialog(Context context, String title, String name, int limit) {
        super(context);
        setContentView(R.layout.settings_name_picker);
        setTitle(title);
        nameEdit = (EditText) findViewById(R.id.settingsNameEdit);

        // The character filter runs before the length cap of limit characters.
        nameEdit.setFilters(new InputFilter[] {
                nameFilter,
                new InputFilter.LengthFilter(limit)
        });

        nameEdit.setOnEditorActionListener(this);

        if (name != null)
            nameEdit.setText(name.trim());

        // Moves the cursor to the end of a prefilled name; a one-character name keeps the default
        // cursor position.
        int length = nameEdit.getEditableText().toString().length();

        if (length > 1)
            nameEdit.setSelection(length);

        listener = null;
    }

    public void setListener(NameListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
        // Only Done submits; other actions return false so the editor handles them itself.
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            if (listener != null)
                listener.onNameEntered(this, nameEdit.getText().toString().trim());
            dismiss();
            return true;
        }

        return false;
    }
}
