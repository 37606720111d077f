/*
 * Stand-in for the foound AmazingListView library, which no registry serves.
 */
package com.foound.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.SectionIndexer;

import app.setting.Setting;

/**
 * Stand-in for the section adapter of the foound AmazingListView library, which no registry
 * serves. Only the members this app calls: the rows come from getAmazingView(), the section header of a
 * row is bound by bindSectionHeader(), and the pinned header of an AmazingListView by
 * configurePinnedHeader() while the list scrolls.
 */
public abstract class AmazingAdapter extends BaseAdapter implements SectionIndexer, AbsListView.OnScrollListener {

    private final Context context;

    public AmazingAdapter(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    /** Binds the section header of a row; shown only on the first row of a section. */
    public abstract void bindSectionHeader(View view, int position, boolean displaySectionHeader);

    /** Fills the pinned header for the row at the top of the list. */
    public abstract void configurePinnedHeader(View header, int position, int alpha);

    /** Builds the view of a row. */
    public abstract View getAmazingView(int position, View convertView, ViewGroup parent);

    /** Asks for the next page of rows. */
    public abstract void onNextPageRequested(int page);

    /** Builds the confirmation dialog of a choice; the listener runs on confirmation. */
    public abstract Dialog createConfirmDialog(Setting.Choice choice, DialogInterface.OnClickListener listener);

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        View view = getAmazingView(position, convertView, parent);
        int section = getSectionForPosition(position);
        bindSectionHeader(view, position, getPositionForSection(section) == position);
        return view;
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (view instanceof AmazingListView) {
            ((AmazingListView) view).configureHeaderView(firstVisibleItem);
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }
}
