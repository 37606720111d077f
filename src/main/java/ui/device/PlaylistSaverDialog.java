/*
 * Dialog that lets the user pick an existing playlist name from a list or type a new one, and
 * reports the choice to a single PickerListener as a name plus an action code. List taps, the
 * adapter's append and delete buttons, and the keyboard Done action all go through notifyListener.
 * DialogHolder keeps at most one dialog on screen by dismissing the previous one before it shows a
 * new one.
 */
package ui.device;

import android.content.Context;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zalvavex.android.chcontrol.R;

import app.adapter.UpnpPlaylistAdapter;

import dialog2.ControlDialog;

import java.util.List;

import playlist2.PickerListener;

public class PlaylistSaverDialog extends ControlDialog implements
		AdapterView.OnItemClickListener, UpnpPlaylistAdapter.PlaylistActionListener, TextView.OnEditorActionListener {
	public UpnpPlaylistAdapter adapter;
	public EditText nameEditText;
	public PickerListener listener;
	
	public static abstract class DialogHolder {
		public static PlaylistSaverDialog instance;
		
		/**
		 * The listener is set after construction because the constructor resets it to null.
		 */
		static public void showInstance(Context context, List<String> data, PickerListener listener) {
			if (instance != null)
				instance.dismiss();
			
			instance = new PlaylistSaverDialog(context, data);
			instance.setListener(listener);
			instance.show();
		}
		
		/**
		 * The reference stays in instance, so a later showInstance dismisses it again before
		 * replacing it.
		 */
		static public void dismissInstance() {
			if (instance != null)
				instance.dismiss();
		}
	}

	public PlaylistSaverDialog(Context context, List<String> data) {
		super(context);

		setContentView(R.layout.controls_upnp_playlist_saver);
		setTitle("Add to a saved/new local playlist");

		adapter = new UpnpPlaylistAdapter(context, data);
		adapter.setListener(this);

		ListView serverListView = (ListView) findViewById(R.id.playlistSaverListView);
		serverListView.setOnItemClickListener(this);
		serverListView.setAdapter(adapter);
		serverListView.setFocusable(true);

		nameEditText = (EditText) findViewById(R.id.playlistSaverEditText);

		// Names may only hold letters, digits, '-', '.' and '_', up to 32 characters

		nameEditText.setFilters(new InputFilter[] { identifierFilter,
				new InputFilter.LengthFilter(32) });

		nameEditText.setOnEditorActionListener(this);

		listener = null;
	}

	@Override
	public void onDismiss() {
		dismiss();
	}

	@Override
	public void onAppendItem(int position) {
		if (adapter != null) {
			String name = (String) adapter.getItem(position);
			notifyListener(name, 1);
		}
		
		dismiss();
	}
	
	@Override
	public void onDeleteItem(int position) {
		if (adapter != null) {
			String name = (String) adapter.getItem(position);

			if (!notifyListener(name, 4))
			{
				dismiss();
			}
		}		
	}
	
	public void removeItem(String name) {
		if (adapter != null)
			adapter.remove(name);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (adapter != null) {
			String name = (String) adapter.getItem(position);

			notifyListener(name, 2);
		}

		dismiss();
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		if (actionId == EditorInfo.IME_ACTION_DONE) {
			notifyListener(nameEditText.getText().toString(), 2);
			dismiss();

			return true;
		}

		return false;
	}

	private boolean notifyListener(String name, int action) {
		if (listener != null) {
			listener.onPlaylistAction(this, name, action);
			return true;
	    }
		else
			return false;
	}

	public void setListener(PickerListener listener) {
		this.listener = listener;
	}

	public InputFilter identifierFilter = new InputFilter() {

		@Override
		public CharSequence filter(CharSequence source, int start, int end,
				Spanned destination, int destStart, int destEnd) {
			// Returning source keeps the change as typed, while returning "" drops the whole
			// inserted chunk. For example, pasting "my list" inserts nothing because the space
			// fails the pattern.
			if (TextUtils.isEmpty(source)) { // deletion
				return source;
			} else { // insertion
				String val = source.toString().substring(start, end);

				if (!val.matches("[a-zA-Z0-9-._]+"))
					return "";
			}

			return source;
		}
	};
}
