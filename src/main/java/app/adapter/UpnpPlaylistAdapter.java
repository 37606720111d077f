/*
 * Shows a list of playlist names, each row with a delete button and an append button. Each button
 * carries its row's name as its tag. onClick turns that name back into a position with
 * getPosition, and the action is then passed to the registered listener. A click with a null view
 * asks the listener to dismiss, and with no listener set every action is dropped.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.zalvavex.android.chcontrol.R;

import java.util.List;

public class UpnpPlaylistAdapter extends ArrayAdapter implements View.OnClickListener {
    public LayoutInflater inflater;
    /**
     * Stays null until setListener is called, and while it is null appendItem, deleteItem and
     * dismiss do nothing.
     */
    public PlaylistActionListener listener;

    public UpnpPlaylistAdapter( Context context, List playlist ) {
        super( context, R.layout.controls_upnp_playlist_picker, playlist );
    }

    public void setListener( PlaylistActionListener listener ) {
        this.listener = listener;
    }

    @Override
    public View getView( int position, View view, ViewGroup parent ) {
        if ( view == null ) {
            if ( inflater == null ) {
                inflater = (LayoutInflater) getContext().getSystemService( Context.LAYOUT_INFLATER_SERVICE );
            }

            view = inflater.inflate( R.layout.controls_upnp_playlist_picker_list_item, parent, false );
        }

        // Items must be Strings, or this cast fails. A null item gives a row with no bound text or
        // buttons.
        String info = (String) getItem( position );

        if ( info == null ) {
            return (view);
        }

        ((TextView) view.findViewById( R.id.upnpPlaylistPickerText )).setText( info );
        ((ImageButton) view.findViewById( R.id.upnpPlaylistPickerDeleteButton )).setFocusable( false );
        ((ImageButton) view.findViewById( R.id.upnpPlaylistPickerDeleteButton )).setOnClickListener( this );
        ((ImageButton) view.findViewById( R.id.upnpPlaylistPickerDeleteButton )).setTag( info );
        ((ImageButton) view.findViewById( R.id.upnpPlaylistPickerAppendButton )).setFocusable( false );
        ((ImageButton) view.findViewById( R.id.upnpPlaylistPickerAppendButton )).setOnClickListener( this );
        ((ImageButton) view.findViewById( R.id.upnpPlaylistPickerAppendButton )).setTag( info );

        return (view);
    }

    @Override
    public void onClick( View view ) {
        // A null view is treated as a dismiss request, not as a click on a button.
        if ( view == null ) {
            dismiss();
            return;
        }

        // Buttons carry the playlist name as their tag
        switch ( view.getId() ) {
        case R.id.upnpPlaylistPickerDeleteButton:
            // getPosition finds the first item equal to the tag, so duplicate names always resolve
            // to the first one, and a name no longer in the list gives -1.
            deleteItem( getPosition( (String) view.getTag() ) );
            break;

        case R.id.upnpPlaylistPickerAppendButton:
            appendItem( getPosition( (String) view.getTag() ) );
            break;

        default:
            break;
        }
    }

    public final void appendItem( int position ) {
        if ( listener != null ) {
            listener.onAppendItem( position );
        }
    }

    public final void deleteItem( int position ) {
        if ( listener != null ) {
            listener.onDeleteItem( position );
        }
    }

    public final void dismiss() {
        if ( listener != null ) {
            listener.onDismiss();
        }
    }

    public interface PlaylistActionListener {
        /**
         * Gets the position found from the row's name, which may be -1.
         */
        void onDeleteItem( int position );
        /**
         * Reached only through dismiss, which onClick calls when its view is null.
         */
        void onDismiss();
        void onAppendItem( int position );
    }

}
