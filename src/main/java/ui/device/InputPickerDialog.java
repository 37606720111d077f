package ui.device;

import android.content.Context;
import android.widget.ListView;

import com.zalvavex.android.chcontrol.R;

import app.adapter.InputPickerAdapter;

import dialog2.ControlDialog;

import java.util.List;

/**
 * Dialog that lists inputs through an InputPickerAdapter. The caller attaches a selection listener
 * afterwards.
 */
public class InputPickerDialog extends ControlDialog {

    public ListView inputList;

    //constructor
    public InputPickerDialog(Context context, List inputs) {
        super(context);

        setContentView(R.layout.controls_input_picker);
        setTitle("Select an input");

        inputList = (ListView) findViewById(R.id.inputPickerList);

        final InputPickerAdapter adapt = new InputPickerAdapter(context, inputs);
        inputList.setAdapter(adapt);
    }

    /**
     * Does nothing if the list or its adapter is missing. The cast relies on the constructor
     * having installed an InputPickerAdapter.
     */
    public void setPickerListener(InputPickerAdapter.InputSelectionListener listener){
        if(inputList != null && inputList.getAdapter()!=null) {
            ((InputPickerAdapter) inputList.getAdapter()).setListener(listener);
        }
    }

}
