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

/**
 * Dialog listing the details of a content item.
 */
public class TrackDetailsDialog extends ControlDialog {

    /**
     * Fills the list from the given pairs; the caller is expected to pass a non-empty list, since
     * buildInfoPairs returns null rather than an empty one.
     */
    public TrackDetailsDialog(Context context, List<Pair<String, String>> infoPairs)
    {
        super(context);

        setContentView(R.layout.controls_upnp_track_details);
        setTitle("Artist details");

        ListView listView = (ListView)findViewById(R.id.trackDetailsListView);
        TrackDetailsAdapter adapter = new TrackDetailsAdapter(context, infoPairs);
        listView.setAdapter(adapter);
    }
    
    /**
     * Builds a list of information key-value pairs from a content item.
     * Returns null if no information is available.
     */

    public static List<Pair<String, String>> buildInfoPairs(Context context, UPNPContentItem item, UPNPContentItem.ResourceQuality resourceQuality)
    {
    	// Metadata can be missing for the chosen quality; in that case no list is built and the
    	// method returns null.
    	ItemMetadata streamMetadata = item.getStream(resourceQuality);
    	
    	List<Pair<String, String>> infoPairs = null;
    	
    	/*
         * Description
         */
    	if(streamMetadata != null)
    	{
    		infoPairs = new ArrayList<Pair<String, String>>();
    		if(streamMetadata.description != null)
            {
	    		infoPairs.add(Pair.create(context.getResources().getString(R.string.info_description), streamMetadata.description));
            }
    	}
    	
    	// An empty list becomes null, so callers only need one check. For example, metadata
    	// without a description gives null, and showTrackDetails shows a toast instead of an empty
    	// dialog.
    	if(infoPairs != null && infoPairs.size() == 0)
         {
             infoPairs = null;
         }
    	
    	return infoPairs;
    }

    /**
     * Manages the display of the track details dialog.
     * Ensures only one dialog is shown at a time and provides static access methods.
     */
    public static abstract class TrackDetailsPresenter {

        public static TrackDetailsDialog current;

        /** Dimisses the current popup if any */
        public static void dismissCurrent() {
            if (current != null) current.dismiss();
        }

        /** Shows the track details in a popup */
        public static void showTrackDetails(Context context, UPNPContentItem item, UPNPContentItem.ResourceQuality resourceQuality) {
            // Closes any earlier dialog first, so this presenter keeps at most one on screen.
            if (current != null) current.dismiss();
            List<Pair<String, String>> infoPairs = buildInfoPairs(context, item, resourceQuality);
            if (infoPairs == null) {
                Toast.makeText(context, "No information found.", Toast.LENGTH_LONG).show();
            } else {
                // Holding the newest dialog here lets dismissCurrent close it later.
                current = new TrackDetailsDialog(context, infoPairs);
                current.show();
            }
        }
    }
}
