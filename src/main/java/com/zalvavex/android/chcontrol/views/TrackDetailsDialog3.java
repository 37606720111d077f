/*
 * Builds label and value rows describing a track's stream at a chosen quality and shows them in a
 * list dialog titled "Track details". The rows cover title, album, artists, year, genres,
 * duration, track number, format, description, an optional long description, and the stream URI
 * for UPnP items, in that fixed order. TrackDetailsLauncher.showDetails builds the rows before it
 * touches the dialog it last opened. A lookup that finds nothing therefore only shows a toast and
 * leaves the current dialog open.
 */
package com.zalvavex.android.chcontrol.views;

import android.content.Context;
import android.widget.ListView;
import android.widget.Toast;

import androidx.core.util.Pair;

import com.zalvavex.android.chcontrol.R;
import com.zalvavex.android.chcontrol.upnp.ItemMetadata;
import com.zalvavex.android.chcontrol.upnp.UPNPContentItem;

import app.adapter.TrackDetailsAdapter;
import dialog2.ControlDialog;

import java.util.ArrayList;
import java.util.List;

public class TrackDetailsDialog3 extends ControlDialog {

    public static abstract class TrackDetailsLauncher {

        /**
         * Most recent dialog opened by the launcher; the reference stays set after dismissal.
         */
        public static TrackDetailsDialog3 dialog = null;

        public static void dismissCurrent() {

            if (TrackDetailsLauncher.dialog != null) {
                TrackDetailsLauncher.dialog.dismiss();
            }
        }

        public static void show4(Context context, UPNPContentItem item, UPNPContentItem.ResourceQuality quality) {

            // Passing false for scope leaves out the long description row.
            TrackDetailsLauncher.showDetails(context, item, quality, false);
        }

        public static void showDetails(Context context, UPNPContentItem item, UPNPContentItem.ResourceQuality quality, boolean scope) {

            List<Pair<String, String>> details;

            details = TrackDetailsDialog3.buildDetails(context, item, quality, scope);

            // The old dialog is dismissed only after rows were found, so an empty result never
            // closes what is on screen.
            if (details == null) {

                Toast.makeText(context, "No information found.", Toast.LENGTH_LONG).show();
                return;
            }

            if (TrackDetailsLauncher.dialog != null) {
                TrackDetailsLauncher.dialog.dismiss();
            }

            TrackDetailsLauncher.dialog = new TrackDetailsDialog3(context, details);

            TrackDetailsLauncher.dialog.show();
        }
    }

    public TrackDetailsDialog3(Context context, List<Pair<String, String>> details) {

        super(context);
        this.setContentView(R.layout.controls_upnp_track_details);

        this.setTitle("Track details");

        ListView entries = (ListView) this.findViewById(R.id.trackDetailsListView);

        entries.setAdapter(new TrackDetailsAdapter(context, details));
    }

    /**
     * Returns null when the item has no stream for this quality or when no row could be built;
     * scope decides whether the long description is included.
     */
    public static List<Pair<String, String>> buildDetails(Context context, UPNPContentItem item, UPNPContentItem.ResourceQuality quality, boolean scope) {

        ItemMetadata track;
        List<Pair<String, String>> details = null;

        track = item.getStream(quality);

        if (track != null) {

            details = new ArrayList();

            // TITLE

            if (track.title != null) {
                details.add(new Pair<>(context.getResources().getString(R.string.info_title), track.title));
            }

            // ALBUM

            if (track.album != null) {
                details.add(new Pair<>(context.getResources().getString(R.string.info_album), track.album));
            }

            // ARTIST

            if (track.artists != null) {

                // A non-null artist list must hold at least one entry, because the first one is
                // read before the loop; for example, [A, B] becomes "A, B".
                StringBuilder s = new StringBuilder(track.artists.get(0));

                for (int i = 1; i < track.artists.size(); i++) {
                    s.append(", ").append(track.artists.get(i));
                }

                details.add(new Pair<>(context.getResources().getString(R.string.info_artist), s.toString()));
            }

            // YEAR

            if (track.year != null) {

                details.add(new Pair<>(context.getResources().getString(R.string.info_year), track.year.toString()));
            }

            // GENRE

            if (track.genres != null) {

                // Genres follow the same rule but are joined with " | "; for example, [Rock, Jazz]
                // becomes "Rock | Jazz".
                StringBuilder s = new StringBuilder(track.genres.get(0));

                for (int i = 1; i < track.genres.size(); i++) {
                    s.append(" | ").append(track.genres.get(i));
                }

                details.add(new Pair<>(context.getResources().getString(R.string.info_genre), s.toString()));
            }

            // DURATION

            if (track.duration != null && track.duration.getTotalSeconds() > 0) {
                // A duration of zero total seconds or less counts as unknown, and no row is added
                // for it.
                details.add(new Pair<>(context.getResources().getString(R.string.info_duration), track.duration.toString()));
            }

            // TRACK

            if (track.trackNumber != null) {

                details.add(new Pair<>(context.getResources().getString(R.string.info_track), track.trackNumber.toString()));
            }

            // FORMAT

            String format = ItemMetadata.formatInfo(track, ", ", null);

            // Any channel count other than 1 or 2 adds the multi label.
            if (track.channels != null) {

                // Example: one channel appends "mono", two append "stereo", six append "multi".
                switch (track.channels) {
                    case 1:
                        format = ItemMetadata.join(format, "mono", ", ");
                        break;

                    case 2:
                        format = ItemMetadata.join(format, "stereo", ", ");
                        break;

                    default: {
                        format = ItemMetadata.join(format, "multi", ", ");
                        break;
                    }
                }
            }

            if (track.size != null) {

                // The size goes through formatScaled with a whole-number pattern and the unit "B"
                // before it is joined.
                format = ItemMetadata.join(format, ItemMetadata.formatScaled("%.0f", "B", track.size), ", ");

            }

            // ADDING FORMAT
            if (format != null) {
                details.add(new Pair<>(context.getResources().getString(R.string.info_format), format));
            }

            // DESCR
            if (track.description != null) {

                details.add(new Pair<>(context.getResources().getString(R.string.info_description), track.description));
            }

            // DETAILS
            if (scope && track.longDescription != null) {

                // The long description appears only when scope is true and gets its own
                // long-description label, unlike the radio dialog.
                details.add(new Pair<>(context.getResources().getString(R.string.info_long_description), track.longDescription));
            }

            // URL | UPNP
            if (track.resourceUri != null && (UPNPContentItem.IDType.isUPnP(item.getIDType()))) {

                // The stream URI is listed only for items whose ID type isUPnP accepts.
                details.add(new Pair<>(context.getResources().getString(R.string.info_stream), track.resourceUri));
            }
        }

        // An item with no filled fields gives an empty list, which is turned into null.
        if (details != null && details.size() == 0) {
            details = null;
        }

        return details;
    }
}
