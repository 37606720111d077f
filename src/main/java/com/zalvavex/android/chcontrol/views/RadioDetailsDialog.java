/*
 * Builds label and value rows describing a content item's stream at a chosen quality and shows
 * them in a list dialog titled "Radio details". RadioDetailsLauncher.show3 first dismisses the
 * popup it last opened, then calls buildDetails. It shows a new dialog, or a long toast when
 * buildDetails returns null. The rows cover the format line, the description and the long
 * description, each added only when present.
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

public class RadioDetailsDialog extends ControlDialog {

    public static abstract class RadioDetailsLauncher {

        /**
         * Most recent dialog opened by the launcher; the reference stays set after dismissal.
         */
        public static RadioDetailsDialog popup = null;

        public static void dismissCurrent() {

            if (RadioDetailsLauncher.popup != null) {
                RadioDetailsLauncher.popup.dismiss();
            }
        }

        public static void show3(Context context, UPNPContentItem item, UPNPContentItem.ResourceQuality quality) {

            List<Pair<String, String>> details;

            // The old popup is closed before the lookup, so it also goes away when nothing new can
            // be shown.
            if (RadioDetailsLauncher.popup != null) {
                RadioDetailsLauncher.popup.dismiss();
            }

            details = RadioDetailsDialog.buildDetails(context, item, quality);

            if (details == null) {
                Toast.makeText(context, "No information found.", Toast.LENGTH_LONG).show();

                return;
            }

            RadioDetailsLauncher.popup = new RadioDetailsDialog(context, details);

            RadioDetailsLauncher.popup.show();
        }
    }

    public RadioDetailsDialog(Context context, List<Pair<String, String>> details) {

        super(context);
        this.setContentView(R.layout.controls_upnp_track_details);

        this.setTitle("Radio details");

        ListView entries = (ListView) this.findViewById(R.id.trackDetailsListView);

        entries.setAdapter(new TrackDetailsAdapter(context, details));
    }

    /**
     * Returns null both when the item has no stream for this quality and when that stream yields
     * no rows, so callers need only a null check.
     */
    public static List<Pair<String, String>> buildDetails(Context context, UPNPContentItem item, UPNPContentItem.ResourceQuality quality) {

        ItemMetadata resource;
        List<Pair<String, String>> details = null;

        resource = item.getStream(quality);

        if (resource != null) {

            details = new ArrayList();

            // FORMAT

            String format = ItemMetadata.formatInfo(resource, ", ", null);

            // The format text starts from formatInfo; a channel label and then the scaled size are
            // passed to join with a ", " separator.
            if (resource.channels != null) {

                // Any channel count other than 1 or 2 adds the multi label.
                switch (resource.channels) {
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

            if (resource.size != null) {

                // The size goes through formatScaled with a whole-number pattern and the unit "B"
                // before it is joined.
                format = ItemMetadata.join(format, ItemMetadata.formatScaled("%.0f", "B", resource.size), ", ");

            }

            // ADDING FORMAT
            if (format != null) {
                // Row labels come from string resources, so their text follows the app's resource
                // configuration.
                details.add(new Pair<>(context.getResources().getString(R.string.info_format), format));
            }

            // DESCR
            if (resource.description != null) {

                details.add(new Pair<>(context.getResources().getString(R.string.info_description), resource.description));
            }

            // DETAILS
            if (resource.longDescription != null) {

                // The long description is labelled with the radio string here, not with a
                // long-description label.
                details.add(new Pair<>(context.getResources().getString(R.string.info_radio), resource.longDescription));
            }
        }

        // A stream with no format, description or long description gives an empty list, which is
        // turned into null.
        if (details != null && details.size() == 0) {
            details = null;
        }

        return details;
    }
}
