/*
 * Shows the metadata of one UPnP content item as a list of label and value rows. buildDetails
 * reads the item's stream metadata for the requested quality and turns each field that is set into
 * a localized label paired with its text. The holder keeps at most one such dialog on screen,
 * closing the previous one before opening the next. When buildDetails finds nothing, it shows a
 * toast instead.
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

public class AlbumDetailsDialog extends ControlDialog {

    public static abstract class AlbumDetailsDialogHolder {
        /**
         * This is the dialog last opened by showDialog. Dismissing does not clear it, so it may
         * point to a dialog that is already closed.
         */
        public static AlbumDetailsDialog current;

        public static void dismissCurrent() {
            if (current != null) {
                current.dismiss();
            }
        }

        public static void showDialog(final Context context, final UPNPContentItem item, UPNPContentItem.ResourceQuality quality) {

            // The old dialog is closed even when no new one can be shown below.
            if (current != null) {
                current.dismiss();
            }

            final List<Pair<String, String>> details = buildDetails(context, item, quality);
            if (details == null) {
                Toast.makeText(context, "No information found.", Toast.LENGTH_LONG).show();
                return;
            }

            current = new AlbumDetailsDialog(context, details);
            current.show();
        }

    }

    /**
     * Each pair becomes one row of TrackDetailsAdapter, label first and value second. The title is
     * fixed text, not a string resource.
     */
    public AlbumDetailsDialog(final Context context, List<Pair<String, String>> details) {
        super(context);
        setContentView(R.layout.controls_upnp_track_details);
        setTitle("Album details");

        ListView trackDetailsListView = findViewById(R.id.trackDetailsListView);
        TrackDetailsAdapter trackDetailsAdapter = new TrackDetailsAdapter(context, details);
        trackDetailsListView.setAdapter(trackDetailsAdapter);
    }

    /**
     * Returns null in two cases: when the item has no stream for this quality, and when the stream
     * has none of the listed fields. Callers therefore test only for null. Rows come out in a
     * fixed order: title, artist, year, genre, duration, track number, description.
     */
    public static List<Pair<String, String>> buildDetails(final Context context, final UPNPContentItem upnpContentItem, final UPNPContentItem.ResourceQuality quality) {
        final List<Pair<String, String>> details;

        final ItemMetadata metadata = upnpContentItem.getStream(quality);

        if (metadata == null) {
            details = null;
        } else {
            details = new ArrayList<Pair<String, String>>();

            if (metadata.title != null)
                details.add(new Pair<>(context.getResources().getString(R.string.info_title), (metadata.title)));

            if (metadata.artists != null) {

                // Artists are joined with a comma and a space, so ["A", "B", "C"] gives "A, B, C".
                final StringBuilder artists = new StringBuilder(metadata.artists.get(0));
                for (int j = 1; j < metadata.artists.size(); j++) {
                    artists.append(", ");
                    artists.append(metadata.artists.get(j));
                }
                details.add(new Pair<>(context.getResources().getString(R.string.info_artist), (artists.toString())));

            }

            if (metadata.year != null)
                details.add(new Pair<>(context.getResources().getString(R.string.info_year), (metadata.year.toString())));

            if (metadata.genres != null) {

                // Genres use " | " as the separator, so ["Jazz", "Soul"] gives "Jazz | Soul".
                StringBuilder genres = new StringBuilder(metadata.genres.get(0));
                for (int j = 1; j < metadata.genres.size(); j++) {
                    genres.append(" | ");
                    genres.append(metadata.genres.get(j));
                }
                details.add(new Pair<>(context.getResources().getString(R.string.info_genre), (genres.toString())));

            }

            if (metadata.duration != null)
                details.add(new Pair<>(context.getResources().getString(R.string.info_duration), (metadata.duration.toString())));

            if (metadata.trackNumber != null)
                details.add(new Pair<>(context.getResources().getString(R.string.info_tracks), (metadata.trackNumber.toString())));

            if (metadata.description != null)
                details.add(new Pair<>(context.getResources().getString(R.string.info_description), (metadata.description)));

        }

        // An empty list is turned into null, so showDialog shows its toast instead of an empty
        // dialog.
        if (details != null && details.size() == 0) {
            return null;
        }

        return details;

    }

}
