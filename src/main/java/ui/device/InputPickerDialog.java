package ui.device;

import android.content.Context;
import android.widget.ListView;

import com.zalvavex.android.chcontrol.R;

import app.adapter.InputAdapter;

import dialog2.ControlDialog;

import java.util.List;

/**
 * Dialog that lists inputs through an InputAdapter. The caller attaches a selection listener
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

        final InputAdapter adapt = new InputAdapter(context, inputs);
        inputList.setAdapter(adapt);
    }

    /**
     * Does nothing if the list or its adapter is missing. The cast relies on the constructor
     * having installed an InputAdapter.
     */
    public void setPickerListener(InputAdapter.InputSelectionListener listener){
        if(inputList != null && inputList.getAdapter()!=null) {
            ((InputAdapter) inputList.getAdapter()).setListener(listener);
        }
    }

}
