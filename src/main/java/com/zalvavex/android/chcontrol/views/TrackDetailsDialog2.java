/*
 * Shows a dialog listing label/value details from a content item's stream metadata. buildDetails
 * turns the metadata into pairs and the constructor hands them to a TrackDetailsAdapter.
 * TrackDetailsHelper keeps the current dialog in a static field, closing any previous one before
 * showing a new one, or shows a toast when there is nothing to show.
 */
package com.zalvavex.android.chcontrol.views;

import android.content.Context;
import android.widget.ListView;
import android.widget.Toast;

import androidx.core.util.Pair;

import com.zalvavex.android.chcontrol.R;
import com.zalvavex.android.chcontrol.upnp.ItemMetadata;
import com.zalvavex.android.chcontrol.upnp.UPNPContentItem;

import java.util.ArrayList;
import java.util.List;

import app.adapter.TrackDetailsAdapter;
import dialog2.ControlDialog;

public class TrackDetailsDialog2 extends ControlDialog {
    public TrackDetailsDialog2(Context context, List<Pair<String, String>> details) {
        super(context);
        this.setContentView(R.layout.controls_upnp_track_details);
        this.setTitle("Playlist details");
        ListView detailsList = (ListView)this.findViewById(R.id.trackDetailsListView);
        detailsList.setAdapter(new TrackDetailsAdapter(context, details));
    }

    /**
     * The only row added is the description. Null comes back when the item has no metadata for the
     * quality or the metadata has no description, so an empty list is never returned.
     */
    public static List<Pair<String, String>> buildDetails(Context context, UPNPContentItem item, UPNPContentItem.ResourceQuality quality) {
        ArrayList details = null;
        ItemMetadata metadata = item.getStream(quality);
        if(metadata != null) {
            details = new ArrayList();
            if(metadata.description != null) {
                details.add(new Pair(context.getResources().getString(R.string.info_description), metadata.description));
            }
        }

        if(details != null && details.size() == 0) {
            details = null;
        }

        return details;
    }

    public abstract static class TrackDetailsHelper {
        /**
         * Most recently shown dialog; it is kept after dismissal, so dismiss may be called on one
         * that is already closed.
         */
        public static TrackDetailsDialog2 trackDetails;

        public static void dismissCurrent() {
            TrackDetailsDialog2 helper = TrackDetailsDialog2.TrackDetailsHelper.trackDetails;
            if(helper != null) {
                helper.dismiss();
            }

        }

        /**
         * Dismisses the previous dialog before building details; with none found, it shows a long
         * toast and leaves the field unchanged.
         */
        public static void showDetails(Context context, UPNPContentItem item, UPNPContentItem.ResourceQuality quality) {
            TrackDetailsDialog2 helper = trackDetails;
            if(helper != null) {
                helper.dismiss();
            }

            List details = TrackDetailsDialog2.buildDetails(context, item, quality);
            if(details == null) {
                Toast.makeText(context, "No information found.", Toast.LENGTH_LONG).show();
            } else {
                TrackDetailsDialog2.TrackDetailsHelper.trackDetails = new TrackDetailsDialog2(context, details);
                TrackDetailsDialog2.TrackDetailsHelper.trackDetails.show();
            }
        }
    }
}
