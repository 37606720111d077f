/*
 * Binds popup list rows whose text view must be a CheckedTextView, filling its text from each item
 * and showing a check mark only for items that are Checkable and checked. The check mark drawable
 * is taken from the first row the adapter looks up and reused for every checked row after that,
 * while unchecked rows have their mark removed.
 */
package app.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Checkable;
import android.widget.CheckedTextView;

import java.util.List;

public class PopupAdapter extends ArrayAdapter {
    /**
     * The id of the CheckedTextView inside each item layout, which is looked up in every row.
     */
    public int textViewId = 0;
    /**
     * Layout inflated for each new row, kept apart from the id given to super so getView can
     * inflate it itself.
     */
    public final int itemLayoutId;
    public LayoutInflater inflater;
    // Check mark taken from the first inflated item, reused for checked items
    public Drawable checkMarkDrawable;

    public PopupAdapter( Context context, int itemId, int textId, List objects ) {
        super( context, itemId, textId, objects );

        inflater = LayoutInflater.from( context );
        itemLayoutId = itemId;
        textViewId = textId;
        checkMarkDrawable = null;
    }

    @Override
    public View getView( int position, View view, ViewGroup parent ) {
        if ( view == null ) {
            if ( inflater == null ) {
                inflater = LayoutInflater.from( getContext() );
            }

            view = inflater.inflate( itemLayoutId, parent, false );
        }

        CheckedTextView text;

        try {
            // A text view of the wrong type makes this cast fail, and that is rethrown below as an
            // IllegalStateException. A missing view gives null instead and fails on the next
            // check, with the resource name in the message.
            text = (CheckedTextView) view.findViewById( textViewId );

            if ( text == null ) {
                throw new RuntimeException( "Failed to find view with ID "
                    + getContext().getResources().getResourceName( textViewId )
                    + " in item layout" );
            }

            // The drawable is captured only once, from the first looked-up view, which is freshly
            // inflated and so still carries the layout's own mark.
            if ( checkMarkDrawable == null ) {
                checkMarkDrawable = text.getCheckMarkDrawable();
            }
        } catch ( ClassCastException ex ) {
            Log.e( "PopupAdapter", "You must supply a resource ID for a TextView" );
            throw new IllegalStateException( "PopupAdapter requires the resource ID to be a TextView", ex );
        }

        Object item = getItem( position );

        // CharSequence items are set as they are, which keeps any styling. A null item clears the
        // text.
        if ( item instanceof CharSequence ) {
            text.setText( (CharSequence) item );
        } else if ( item != null ) {
            text.setText( item.toString() );
        } else {
            text.setText( "" );
        }

        if ( item instanceof Checkable && ((Checkable) item).isChecked() ) {
            // If the drawable has a constant state, each checked row gets its own new Drawable
            // from it, so rows do not share one instance. Otherwise the same instance is set as a
            // fallback, and it may be null.
            Drawable.ConstantState markState = checkMarkDrawable == null ? null : checkMarkDrawable.getConstantState();
            text.setCheckMarkDrawable( markState != null ? markState.newDrawable() : checkMarkDrawable );
            text.setChecked( true );
        } else {
            // Resource id 0 removes the check mark, so a recycled row that was checked before
            // shows none.
            text.setCheckMarkDrawable( 0 );
            text.setChecked( false );
        }

        return view;
    }

}
