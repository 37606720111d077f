/*
 * Shows a settings dialog with a single checkbox for the bandwidth saver, pre-set from the
 * caller's current value, and reads the box back through isBandwidthSaverChecked. DialogHolder
 * keeps one static instance, so a new show call replaces the open dialog and dismiss can close it
 * from elsewhere.
 */
package torlenia;

import android.content.Context;
import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.TextView;

import com.zalvavex.android.chcontrol.R;

import dialog2.ControlDialog;

public class BandwidthSettingsDialog extends ControlDialog {

    public CheckBox bandwidthCheckBox;

    public BandwidthSettingsDialog(Context context, boolean isBandwidthSaverEnabled) {
        super(context);
        setContentView(R.layout.torlenia_settings_dialog);
        setTitle(R.string.dialog_settings);

        TextView titleTextView = (TextView) findViewById(R.id.torleniaSettingsTitle);
        TextView explanationTextView = (TextView) findViewById(R.id.torleniaSettingsExplanation);
        titleTextView.setText("Bandwidth saver");
        explanationTextView.setText(
                "This setting will use, where possible, less network intensive resources.");

        bandwidthCheckBox = (CheckBox) findViewById(R.id.torleniaSettingsCheckBox);
        // Only the initial state is set here; the checked value is read back on demand through
        // isBandwidthSaverChecked.
        bandwidthCheckBox.setChecked(isBandwidthSaverEnabled);
    }

    public boolean isBandwidthSaverChecked() {
        return bandwidthCheckBox.isChecked();
    }

    public static abstract class DialogHolder {

        public static BandwidthSettingsDialog dialog;

        public static void show(Context context, boolean isBandwidthSaverEnabled, DialogInterface.OnDismissListener dismissListener) {
            // Dismissing the old dialog first keeps at most one open, and that old dialog's own
            // dismiss listener still fires.
            if (dialog != null) {
                dialog.dismiss();
            }
            dialog = new BandwidthSettingsDialog(context, isBandwidthSaverEnabled);
            // Set before show so the listener sees every dismissal of this dialog, including one
            // caused by a later show or dismiss call.
            dialog.setOnDismissListener(dismissListener);
            dialog.show();
        }

        /**
         * Does nothing if no dialog is currently held. The field is cleared after dismissing, so
         * later calls do nothing until another dialog is shown.
         */
        public static void dismiss() {
            if (dialog != null) {
                dialog.dismiss();
                dialog = null;
            }
        }
    }
}
