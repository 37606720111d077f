/*
 * Shows one row per routing entry: its name, its type prefix and suffix, and a spinner of that
 * entry's source options. getView builds a fresh option adapter for each bound row, preselects an
 * option from the enabled flags, and stores the routing entry in the spinner's tag. When the user
 * picks an option, onItemSelected reads that tag back and passes the entry and the picked option's
 * id to the listener registered through setListener. If no listener is set, selections are
 * ignored.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.zalvavex.android.chcontrol.R;

import java.util.List;

import device2.Option;
import device2.RoutingSettings;

public class InputPickerAdapter extends ArrayAdapter implements AdapterView.OnItemSelectedListener {
    /**
     * Obtained on the first getView call that has to inflate a row, then kept for later rows.
     */
    public LayoutInflater inflater;
    /**
     * Stays null until setListener is called, and while it is null onItemSelected reports nothing.
     */
    public InputSelectionListener listener = null;

    public InputPickerAdapter( Context context, List routing ) {
        super( context, R.layout.controls_input_picker, routing );
    }

    public void setListener( InputSelectionListener listener ) {
        this.listener = listener;
    }

    @Override
    public View getView( int position, View view, ViewGroup parent ) {
        if ( view == null ) {
            if ( inflater == null ) {
                inflater = (LayoutInflater) getContext().getSystemService( Context.LAYOUT_INFLATER_SERVICE );
            }

            view = inflater.inflate( R.layout.controls_input_picker_list_item, parent, false );
        }

        // A row whose item or option list is null is returned without binding any of its views.
        RoutingSettings activeSettings = (RoutingSettings) getItem( position );

        if ( activeSettings != null ) {
            List<Option> options = activeSettings.getSourceOptions();

            if ( options != null ) {
                TextView inputName = (TextView) view.findViewById( R.id.lDeviceItemName );
                TextView inputTypePrimary = (TextView) view.findViewById( R.id.lDeviceItemTypePrimary );
                TextView inputTypeSecondary = (TextView) view.findViewById( R.id.lDeviceItemTypeSecondary );
                Spinner spinner = (Spinner) view.findViewById( R.id.inputPickerItemSpinner );

                inputName.setText( activeSettings.getName() );
                inputTypePrimary.setText( activeSettings.getType().getPrefix() );
                inputTypeSecondary.setText( activeSettings.getType().getSuffix() );
                // getText() never returns null, so hide the view when it holds no text
                inputTypeSecondary.setVisibility( (inputTypeSecondary.getText().length() > 0) ? View.VISIBLE : View.GONE );

                ArrayAdapter<Option> adapter = new ArrayAdapter<Option>( getContext(), R.layout.simple_spinner_item_large_end );
                adapter.setDropDownViewResource( R.layout.simple_spinner_dropdown_item_large_end );

                // Stays 0 when no option is enabled, so the spinner then shows the first option.
                int selected = 0;

                // The last enabled option becomes the spinner selection
                for ( int ii = 0; ii < options.size(); ii++ ) {
                    adapter.add( options.get( ii ) );

                    // Options are checked in list order and later matches overwrite earlier ones,
                    // so with [A enabled, B disabled, C enabled] the selection ends at index 2.
                    if ( options.get( ii ).isEnabled() ) {
                        selected = ii;
                    }
                }

                spinner.setAdapter( adapter );
                // The selection is applied before this adapter is attached as the item-selected
                // listener.
                spinner.setSelection( selected );
                spinner.setOnItemSelectedListener( this );
                // The tag is how onItemSelected finds the routing entry that this spinner belongs
                // to, because the shared listener gets only the spinner as parent.
                spinner.setTag( activeSettings );
            }
        }

        return (view);
    }

    @Override
    public void onItemSelected( AdapterView<?> parent, View view, int position, long id ) {
        // Spinners without a RoutingSettings tag are ignored.
        if ( parent.getTag() instanceof RoutingSettings ) {
            RoutingSettings activeSettings = (RoutingSettings) parent.getTag();

            if ( listener != null ) {
                // The listener gets the option's own id, not its position in the spinner, so both
                // stay valid even if the option order differs from the ids.
                listener.onSelected( activeSettings, ((Option) parent.getItemAtPosition( position )).getId() );
            }
        }
    }

    @Override
    public void onNothingSelected( AdapterView<?> arg0 ) {
    }

    public interface InputSelectionListener {
        /**
         * Gets the routing entry whose spinner changed and the id of the option that was picked.
         */
        void onSelected( RoutingSettings settings, int id );
    }

}
