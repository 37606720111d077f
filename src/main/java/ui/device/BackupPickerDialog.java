/*
 * Shows a list of backup names for one file and reports the user's choice to an
 * OnBackupNameActionListener. A tap on a row sends the chosen name with result 0 and closes the
 * dialog. The adapter's delete callback sends the name with result 4 and leaves the dialog open
 * when a listener takes it, so the listener can call removeEntry, which closes the dialog once the
 * list is empty. Launcher.show dismisses the dialog it showed before creating a new one.
 */
package ui.device;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.zalvavex.android.chcontrol.R;

import app.adapter.BackupPickerAdapter;

import dialog2.ControlDialog;

import playlist2.OnBackupNameActionListener;

import java.io.File;
import java.util.List;

/**
 * Dialog that lets the user pick a backup entry from a list.
 */

public class BackupPickerDialog extends ControlDialog
        implements AdapterView.OnItemClickListener, BackupPickerAdapter.BackupPickerListener {

    public File file;
    public BackupPickerAdapter adapter;
    public OnBackupNameActionListener listener;

    public BackupPickerDialog(Context context, File file, List<String> names) {
        super(context);
        setContentView(R.layout.controls_backup_picker);
        setTitle(R.string.dialog_backup);

        adapter = new BackupPickerAdapter(context, names);
        // The adapter reports row deletes and cancels back to this dialog through onDeleteItem and
        // onCancel.
        adapter.setListener(this);

        ListView ls = (ListView) findViewById(R.id.backupPickerListView);
        ls.setOnItemClickListener(this);
        ls.setAdapter(adapter);
        ls.setFocusable(true);

        // Starts without a listener, so notifyListener returns false until setListener runs;
        // Launcher.show sets it right after construction.
        listener = null;

        this.file = file;
    }

    /*
     * Passes the action to the listener; returns false if no listener is set.
     */
    public final boolean notifyListener(File file, String rtp, int result) {
        if (listener != null) {
            listener.onBackupAction(this, file, rtp, result);
            return true;
        }
        return false;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (adapter != null) {
            // The dialog is dismissed after a tap even when no listener received the name.
            notifyListener(file, (String) adapter.getItem(position), 0);
            }
        dismiss();
    }

    /**
     * The static field is only replaced by the next show call, never cleared on dismiss.
     */
    public abstract static class Launcher {
        public static BackupPickerDialog launcher;

        /*
         * Dismisses the dialog shown before, if any, and shows a new one.
         */
        public static void show(Context context, File file, List<String> rtps, OnBackupNameActionListener listener) {
            if (launcher != null)
                launcher.dismiss();
            launcher = new BackupPickerDialog(context, file, rtps);
            launcher.setListener(listener);
            launcher.show();
        }
    }

    @Override
    public void onDeleteItem(int at) {
        if (adapter != null) {
            // With a listener the dialog stays open after a delete; without one the dialog closes.
            // A null adapter does nothing.
            if (!notifyListener(file, (String) adapter.getItem(at), 4))
                dismiss();
        }
    }

    @Override
    public void onCancel() {
        dismiss();
    }

    /*
     * Removes an entry; the dialog closes once no entry is left.
     */

    public void removeEntry(final String msg) {
        if (adapter != null)
            adapter.remove(msg);
        if (adapter == null || adapter.getCount() == 0)
            dismiss();
    }

    /*
     * New listener replaces old one
     */
    public void setListener(OnBackupNameActionListener l) {
        listener = l;
    }
}
