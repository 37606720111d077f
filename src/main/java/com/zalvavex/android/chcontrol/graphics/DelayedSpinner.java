/*
 * A Spinner that reports a picked position to its listener without moving the shown selection. The
 * display changes only when the owner confirms with setSelectionInt. That call records the
 * position that later setSelection calls fall back to.
 */
package com.zalvavex.android.chcontrol.graphics;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;

public class DelayedSpinner extends Spinner implements AdapterView.OnItemSelectedListener {
	public int selectedPosition;
	public OnItemSelectedListener listener;

	public DelayedSpinner(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		// Records whatever position the superclass holds after construction; setSelection restores
		// it until setSelectionInt replaces it.
		selectedPosition = getSelectedItemPosition();
	}

	@Override
	public void onItemSelected(final AdapterView<?> parent, final View selectedView, final int position, final long id) {
		// Nothing to do here
	}

	@Override
	public void onNothingSelected(final AdapterView<?> parent) {
		if (listener != null) {
			listener.onNothingSelected(parent);
		}
	}

	@Override
	public void setOnItemSelectedListener(final OnItemSelectedListener listener) {
		// Kept here instead of being passed to the superclass, so the overrides below decide when
		// the listener hears anything.
		this.listener = listener;
	}

	// Reports the requested position to the listener but keeps the current selection until setSelectionInt is called
	@Override
	public void setSelection(final int position, final boolean animate) {
		if (listener != null) {
			// Needs an adapter; the item id comes from the requested position, not the one still
			// shown.
			listener.onItemSelected(this, getSelectedView(), position, getAdapter().getItemId(position));
		}
		super.setSelection(selectedPosition, animate);
	}

	public void setSelectionInt(final int position) {
		// Goes straight to the superclass, so a confirmed selection is not reported to the
		// listener again.
		super.setSelection(position);
		selectedPosition = position;
	}

	@Override
	public void setSelection(final int position) {
		if (listener != null) {
			listener.onItemSelected(this, getSelectedView(), position, getAdapter().getItemId(position));
		}
		super.setSelection(selectedPosition);
	}
}
