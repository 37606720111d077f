/*
 * Shows a grid of track numbers from 1 to trackCount and reports the tapped track to a listener
 * before closing. The static holder tracks one open picker, dismisses any previous picker before
 * showing a new one, and each dialog clears the holder when it closes.
 */
package ui.device;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;

import com.zalvavex.android.chcontrol.R;

import app.adapter.TrackPickerAdapter;
import dialog2.ControlDialog;

import java.util.ArrayList;
import java.util.List;

public class TrackPickerDialog extends ControlDialog implements AdapterView.OnItemClickListener {

	public OnTrackSelectedListener listener;

	public TrackPickerDialog(Context context, int trackCount) {
		super(context);

		setContentView(R.layout.controls_track_picker);
		setTitle("Select a track");
		final List<Integer> list = new ArrayList<>();
		final ArrayAdapter<Integer> adapter = new TrackPickerAdapter(context, list);
		// A trackCount of 0 or less leaves the grid empty; a trackCount of 3 gives the items 1, 2
		// and 3.
		for (int i = 1; i <= trackCount; i++) adapter.add(i);
		GridView grid = findViewById(R.id.gridTrackPicker);
		grid.setOnItemClickListener(this);
		grid.setAdapter(adapter);

		listener = null;
	}

	public void setListener(OnTrackSelectedListener listener) {
		this.listener = listener;
	}

	@Override
	public void onItemClick(AdapterView parent, View view, int position, long id) {
		// Tracks are numbered from 1
		if (null != listener) listener.onTrackSelected(position+1);
		// The dialog closes even when no listener is set.
		dismiss();
	}

	@Override
	public void dismiss() {
		super.dismiss();
		// Only the holder's own dialog resets it, so closing an older dialog leaves a newer
		// current in place.
		if (TrackPickerHolder.current == this) TrackPickerHolder.current = null;
	}

	public interface OnTrackSelectedListener {
		void onTrackSelected(int track);
	}

	public abstract static class TrackPickerHolder {

		public static TrackPickerDialog current;

		public static void show(Context context, int trackCount, OnTrackSelectedListener listener) {
			if (null != current) current.dismiss();
			(current = new TrackPickerDialog(context, trackCount)).setListener(listener);
			current.show();
		}

		public static void dismiss() {
			if (null != current) current.dismiss();
		}
	}

}
