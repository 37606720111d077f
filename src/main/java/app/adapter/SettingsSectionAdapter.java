/*
 * Shows a device's settings as one sectioned list, where each section is a Pair of a String title
 * and a List of setting items. The section methods turn one flat position into a section and an
 * offset by adding up the section sizes in order. getAmazingView picks a row layout by the item's
 * type, binds it, and passes this adapter to the item. The adapter also opens and tracks the
 * confirm dialog and calls the static picker helpers, and dismissDialogs closes all of them
 * together.
 */
package app.adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.zalvavex.android.chcontrol.R;
import com.zalvavex.android.chcontrol.graphics.ColorPanel;
import com.zalvavex.android.chcontrol.graphics.DelayedSpinner;
import com.zalvavex.android.chcontrol.views.WheelPickerDialog;
import com.foound.widget.AmazingAdapter;

import java.util.List;

import app.setting.BooleanSettingsItem;
import app.setting.ByteSetting;
import app.setting.ChoiceSetting;
import app.setting.ColorSetting;
import app.setting.ColorSettingsItem;
import app.setting.FlagsSettingsItem;
import app.setting.NumberChoiceSetting;
import app.setting.SeekBarSettingsItem;
import app.setting.Setting;
import app.setting.TextSettingsItem;
import app.setting.ToggleSetting;
import app.setting.ValueSettingsItem;
import device2.Device2;
import dialog2.ControlAlertDialog;
import ui.device.ColorPickerDialog;
import ui.device.NamePickerDialog;

public class SettingsSectionAdapter extends AmazingAdapter {
    // Each section is a Pair of (title, list of items)
    public List sections = null;
    /**
     * Created on the first getAmazingView call and reused after that.
     */
    public LayoutInflater inflater;
    /**
     * Holds the last dialog from createConfirmDialog, so only that one can be dismissed later.
     */
    public ControlAlertDialog dialog = null;

    public SettingsSectionAdapter (Context context) {
        super(context);
    }

    /**
     * Adds up the section sizes. For sections of sizes 3, 2 and 4 the count is 9, and with no
     * sections loaded it is 0.
     */
    public int getCount() {
        if (sections != null) {
            int count = 0;
            for (int i = 0; i < sections.size(); i++) {
                count += (((List) ((Pair) sections.get(i)).second).size());
            }
            return (count);
        } else return (0);
    }

    // Items of all sections are addressed by one flat position
    public Object getItem(int position) {
        // The position walks past each section's size in turn. With sizes 3, 2 and 4, position 4
        // lands in section 1 at offset 1. A position at or beyond the total, or a negative one,
        // returns null.
        if (sections != null) {
            int count = 0;
            for (int i = 0; i < sections.size(); i++) {
                if (position >= count && position < count + ((List) ((Pair) sections.get(i)).second).size()) {
                    return (((List) ((Pair) sections.get(i)).second).get(position - count));
                } else {
                    count += ((List) ((Pair) sections.get(i)).second).size();
                }
            }
            return (null);
        } else return (null);
    }

    /**
     * A row's id is simply its flat position, so ids change when sections change.
     */
    public long getItemId(int position) {
        return (position);
    }

    /**
     * Left empty, so this list never loads further pages.
     */
    public void onNextPageRequested(int position) {
    }

    public int getPositionForSection(int section) {
        if (sections != null) {
            // Out-of-range sections are clamped before the walk. With sizes 3, 2 and 4, section 7
            // becomes 2 and gives 5, and section -3 becomes 0 and gives 0. An empty list clamps to
            // -1 and falls through to 0.
            if (section < 0) section = 0;
            if (section >= sections.size()) section = sections.size() - 1;
            int count = 0;
            for (int i = 0; i < sections.size(); i++) {
                if (section == i) {
                    return (count);
                } else {
                    count += ((List) ((Pair) sections.get(i)).second).size();
                }
            }
            return (0);
        } else return (0);
    }

    /**
     * Uses the same walk as getItem but returns the section index. Position 4 gives 1 with sizes
     * 3, 2 and 4, and a position outside every section gives -1.
     */
    public int getSectionForPosition(int position) {
        if (sections != null) {
            int count = 0;
            for (int i = 0; i < sections.size(); i++) {
                if (position >= count && position < count + ((List) ((Pair) sections.get(i)).second).size()) {
                    return (i);
                } else {
                    count += ((List) ((Pair) sections.get(i)).second).size();
                }
            }
            return (-1);
        } else return (-1);
    }

    /**
     * Each Pair's first element must be a String, or this cast fails. The result is null when no
     * sections are loaded.
     */
    public String[] getSections() {
        if (sections != null) {
            String[] sects = new String[sections.size()];
            for (int i = 0; i < sections.size(); i++) {
                sects[i] = (String) ((Pair) sections.get(i)).first;
            }
            return (sects);
        } else return (null);
    }

    /**
     * The header text uses getSectionForPosition directly as an index, so position must fall
     * inside some section. A result of -1 would go out of bounds.
     */
    public void bindSectionHeader(View customView, int position, boolean notHidden) {
        if (notHidden) {
            customView.findViewById(R.id.header).setVisibility(View.VISIBLE);
            ((TextView) customView.findViewById(R.id.header)).setText(getSections()[getSectionForPosition(position)]);
        } else {
            customView.findViewById(R.id.header).setVisibility(View.GONE);
        }
    }

    // Replaces the alpha of the pinned header's background and text colours
    public void configurePinnedHeader(View customView, int position, int alpha) {
        ((TextView) customView).setText(getSections()[getSectionForPosition(position)]);
        ((TextView) customView).setBackgroundColor((((ColorDrawable) ((TextView) customView).getBackground()).getColor() & 0x00FFFFFF) | (alpha << 24));
        ((TextView) customView).setTextColor((((TextView) customView).getTextColors().getDefaultColor() & 0x00FFFFFF) | (alpha << 24));
    }

    /**
     * A null device leaves the sections already loaded in place.
     */
    public void loadSections(Device2 device) {
        if (device != null) {
            // The device's children list is taken as the section list directly, so it must hold
            // the title and item Pairs described above.
            sections = device.getChildren();
        }
    }

    @Override
    public ControlAlertDialog createConfirmDialog(Setting.Choice choice, DialogInterface.OnClickListener ocl) {
        // An earlier confirm dialog is closed first, so no more than one is tracked at a time.
        if (dialog != null) {
            dialog.dismiss();
        }

        // The choice title becomes the dialog title and the choice name its message. "No" only
        // closes the dialog, and "yes" runs the given listener.
        dialog = new ControlAlertDialog.Builder(getContext()).setTitle(choice.title)
            .setMessage(choice.name)
            .setNegativeButton(android.R.string.no, null)
            .setPositiveButton(android.R.string.yes, ocl)
            .create();

        // The dialog is created but not shown here, so the caller must show it.
        return (dialog);
    }

    /**
     * Passes the caption, id, choices, selection and listener through to the wheel picker's static
     * launcher, together with getContext().
     */
    public void showWheelPicker(final String caption, final int id, final List choices, final int selected, final WheelPickerDialog.WheelPickerListener listener) {
        WheelPickerDialog.WheelPickerLauncher.show(getContext(), caption, id, choices, selected, listener);
    }

    /**
     * Passes the caption, name, size and listener through to the name picker's static holder,
     * together with getContext().
     */
    public void showNamePicker(final String caption, String name, int size, NamePickerDialog.NameListener listener) {
        NamePickerDialog.NamePickerHolder.show(getContext(), caption, name, size, listener);
    }

    /**
     * Passes the colours, selected id, action and listener through to the colour picker's static
     * helper, together with getContext().
     */
    public void showColorPicker(final int[] colors, final int selectedId, final int action, final ColorPickerDialog.ColorSelectedListener colorSelectedListener) {
        ColorPickerDialog.ColorPickerHelper.show(getContext(), colors, selectedId, action, colorSelectedListener);
    }

    /**
     * Closes the tracked confirm dialog and clears the field, then asks each of the three static
     * picker helpers to dismiss whatever it has open.
     */
    public void dismissDialogs() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }

        NamePickerDialog.NamePickerHolder.dismissCurrent();
        WheelPickerDialog.WheelPickerLauncher.dismissCurrent();
        ColorPickerDialog.ColorPickerHelper.dismissCurrent();
    }

    /**
     * A new view is inflated on every call and the passed-in view is replaced. The first type that
     * matches in this chain decides the layout, so items that match more than one type get the
     * earlier branch. An item of none of these types, including null, gives a null view.
     */
    public View getAmazingView(int position, View view, ViewGroup parent) {
        if (inflater == null) inflater = LayoutInflater.from(getContext());
        Object item = getItem(position);
        if (item instanceof ValueSettingsItem) {
            ValueSettingsItem vsi = (ValueSettingsItem) item;
            // Items with the flag bit get just a label. All others also show their toString()
            // value in a second text view.
            if (vsi.hasFlagBit()) {
                view = inflater.inflate(R.layout.settings_item_composer_label, parent, false);
                ((TextView) view.findViewById(R.id.lSettingsLabel)).setText(vsi.getName());
                ((TextView) view.findViewById(R.id.lSettingsLabel)).setEnabled(vsi.isEnabled());
            } else {
                view = inflater.inflate(R.layout.settings_item_composer_report, parent, false);
                ((TextView) view.findViewById(R.id.lSettingsReport)).setText(vsi.getName());
                ((TextView) view.findViewById(R.id.lSettingsReport)).setEnabled(vsi.isEnabled());
                ((TextView) view.findViewById(R.id.eSettingsReport)).setText(vsi.toString());
                ((TextView) view.findViewById(R.id.eSettingsReport)).setEnabled(vsi.isEnabled());
            }

            vsi.setWidget(this);
        } else if (item instanceof ByteSetting) {
            ByteSetting bsi = (ByteSetting) item;
            // The value text view is itself the click target, and the item serves as its listener.
            view = inflater.inflate(R.layout.settings_item_composer_action, parent, false);
            ((TextView) view.findViewById(R.id.lSettingsAction)).setText(bsi.getName());
            ((TextView) view.findViewById(R.id.lSettingsAction)).setEnabled(bsi.isEnabled());
            ((TextView) view.findViewById(R.id.eSettingsAction)).setText(bsi.getSelectedName());
            ((TextView) view.findViewById(R.id.eSettingsAction)).setOnClickListener(bsi);
            ((TextView) view.findViewById(R.id.eSettingsAction)).setEnabled(bsi.isEnabled());
            bsi.setWidget(this);
        } else if (item instanceof BooleanSettingsItem) {
            BooleanSettingsItem bsi = (BooleanSettingsItem) item;
            // The switch starts from the item's checked state, and the item listens for changes to
            // it.
            view = inflater.inflate(R.layout.settings_item_composer_label_with_checkbox, parent, false);
            ((TextView) view.findViewById(R.id.settingsLabelText)).setText(bsi.getName());
            ((TextView) view.findViewById(R.id.settingsLabelText)).setEnabled(bsi.isEnabled());
            ((Switch) view.findViewById(R.id.settingsLabelSwitch)).setChecked(bsi.isChecked());
            ((Switch) view.findViewById(R.id.settingsLabelSwitch)).setOnCheckedChangeListener(bsi);
            ((Switch) view.findViewById(R.id.settingsLabelSwitch)).setEnabled(bsi.isEnabled());
            bsi.setWidget(this);
        } else if (item instanceof TextSettingsItem) {
            TextSettingsItem tsi = (TextSettingsItem) item;
            // The edit field is filled from the item's text and sends clicks to the item, not
            // typing.
            view = inflater.inflate(R.layout.settings_item_composer_name, parent, false);
            ((TextView) view.findViewById(R.id.lSettingsEdit)).setText(tsi.getName());
            ((TextView) view.findViewById(R.id.lSettingsEdit)).setEnabled(tsi.isEnabled());
            ((EditText) view.findViewById(R.id.eSettingsEdit)).setText(tsi.getText());
            ((EditText) view.findViewById(R.id.eSettingsEdit)).setOnClickListener(tsi);
            ((EditText) view.findViewById(R.id.eSettingsEdit)).setEnabled(tsi.isEnabled());
            tsi.setWidget(this);
        } else if (item instanceof NumberChoiceSetting) {
            NumberChoiceSetting wol = (NumberChoiceSetting) item;
            // The wheel field shows the selected label and passes clicks to the item.
            // showWheelPicker is the adapter method that opens a wheel picker for such calls.
            view = inflater.inflate(R.layout.settings_item_composer_wheel, parent, false);
            ((TextView) view.findViewById(R.id.settingsWheelLabel)).setText(wol.getName());
            ((TextView) view.findViewById(R.id.settingsWheelLabel)).setEnabled(wol.isEnabled());
            ((EditText) view.findViewById(R.id.settingsWheelEdit)).setText(wol.getSelectedLabel());
            ((EditText) view.findViewById(R.id.settingsWheelEdit)).setOnClickListener(wol);
            ((EditText) view.findViewById(R.id.settingsWheelEdit)).setEnabled(wol.isEnabled());
            wol.setDialog(this);
        } else if (item instanceof ChoiceSetting) {
            ChoiceSetting csi = (ChoiceSetting) item;
            view = inflater.inflate(R.layout.settings_item_composer_spinner, parent, false);
            ((TextView) view.findViewById(R.id.lSettingsSpinner)).setText(csi.getName());
            ((TextView) view.findViewById(R.id.lSettingsSpinner)).setEnabled(csi.isEnabled());

            DelayedSpinner sSpinner = (DelayedSpinner) view.findViewById(R.id.sSettingsSpinner);
            // The spinner list is rebuilt from the item's labels each time the row is bound.
            ArrayAdapter<String> tempAdapter = new ArrayAdapter<String>(getContext(), R.layout.simple_spinner_item_normal_start, csi.getLabels());
            tempAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item_normal_start);
            sSpinner.setAdapter(tempAdapter);
            sSpinner.setSelectionInt(csi.getSelectedIndex());
            // Only a writable choice can be clicked to open the spinner. The selection is still
            // shown either way.
            sSpinner.setClickable(csi.isWritable());
            sSpinner.setOnItemSelectedListener(csi);
            sSpinner.setEnabled(csi.isEnabled());
            csi.setDialog(this);
        } else if (item instanceof FlagsSettingsItem) {
            FlagsSettingsItem fsi = (FlagsSettingsItem) item;
            // Four flag checks decide the controls here. isFlag1Unset lets the spinner be clicked,
            // isFlag2Unset shows it, isFlag4Unset lets the checkbox be clicked, and isFlag8Unset
            // shows both the checkbox and its leader text.
            view = inflater.inflate(R.layout.settings_item_composer_netfunc, parent, false);
            ((TextView) view.findViewById(R.id.settingsNetFuncTextView)).setText(fsi.getName());
            ((TextView) view.findViewById(R.id.settingsNetFuncTextView)).setEnabled(fsi.isEnabled());

            DelayedSpinner nfSpinner = (DelayedSpinner) view.findViewById(R.id.settingsNetFuncSpinner);
            ArrayAdapter<String> tempAdapter = new ArrayAdapter<String>(getContext(), R.layout.simple_spinner_item_normal_start, fsi.getNames());
            tempAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item_normal_start);
            nfSpinner.setAdapter(tempAdapter);
            nfSpinner.setClickable(fsi.isFlag1Unset());
            nfSpinner.setVisibility(fsi.isFlag2Unset() ? View.VISIBLE : View.GONE);
            nfSpinner.setSelectionInt(fsi.getSelectedIndex());
            nfSpinner.setOnItemSelectedListener(fsi);
            nfSpinner.setEnabled(fsi.isEnabled());

            ((CheckBox) view.findViewById(R.id.settingsNetFuncCheckBox)).setClickable(fsi.isFlag4Unset());
            ((CheckBox) view.findViewById(R.id.settingsNetFuncCheckBox)).setVisibility(fsi.isFlag8Unset() ? View.VISIBLE : View.GONE);
            ((CheckBox) view.findViewById(R.id.settingsNetFuncCheckBox)).setChecked(fsi.getFlag(0));
            ((CheckBox) view.findViewById(R.id.settingsNetFuncCheckBox)).setOnCheckedChangeListener(fsi);
            ((CheckBox) view.findViewById(R.id.settingsNetFuncCheckBox)).setEnabled(fsi.isEnabled());

            ((TextView) view.findViewById(R.id.settingsNetFuncLeader)).setVisibility(fsi.isFlag8Unset() ? View.VISIBLE : View.GONE);
            fsi.setWidget(this);
        } else if (item instanceof SeekBarSettingsItem) {
            SeekBarSettingsItem ssi = (SeekBarSettingsItem) item;
            view = inflater.inflate(R.layout.settings_item_composer_seekbar, parent, false);
            ((TextView) view.findViewById(R.id.lSettingsSeekbar)).setText(ssi.getName());
            ((TextView) view.findViewById(R.id.lSettingsSeekbar)).setEnabled(ssi.isEnabled());
            ((TextView) view.findViewById(R.id.lSettingsSeekbarText)).setEnabled(ssi.isEnabled());
            ((SeekBar) view.findViewById(R.id.sSettingsSeekbar)).setMax(ssi.getMaxProgress());
            ((SeekBar) view.findViewById(R.id.sSettingsSeekbar)).setProgress(ssi.getProgress());
            ((SeekBar) view.findViewById(R.id.sSettingsSeekbar)).setOnSeekBarChangeListener(ssi);

            // Items without flag 2 set get a drawable without a progress fill.
            if (!ssi.isFlag2Set())
                ((SeekBar) view.findViewById(R.id.sSettingsSeekbar)).setProgressDrawable(ContextCompat.getDrawable(getContext(), R.drawable.seekbar_without_progress));

            ((SeekBar) view.findViewById(R.id.sSettingsSeekbar)).setEnabled(ssi.isEnabled());
            // This method gives the value text view no text. Only the item receives a reference to
            // it.
            ssi.setLabel((TextView) view.findViewById(R.id.lSettingsSeekbarText));
            ssi.setWidget(this);
        } else if (item instanceof ToggleSetting) {
            ToggleSetting tsi = (ToggleSetting) item;
            view = inflater.inflate(R.layout.settings_item_composer_switch, parent, false);
            ((TextView) view.findViewById(R.id.lSettingsSwitch)).setText(tsi.getName());
            ((TextView) view.findViewById(R.id.lSettingsSwitch)).setEnabled(tsi.isEnabled());
            ((Switch) view.findViewById(R.id.sSettingsSwitch)).setChecked(tsi.getSelectedState());
            ((Switch) view.findViewById(R.id.sSettingsSwitch)).setOnCheckedChangeListener(tsi);
            ((Switch) view.findViewById(R.id.sSettingsSwitch)).setEnabled(tsi.isEnabled());
            tsi.setDialog(this);
        } else if (item instanceof ColorSetting) {
            ColorSetting csi = (ColorSetting) item;
            view = inflater.inflate(R.layout.settings_item_composer_color, parent, false);
            ((TextView) view.findViewById(R.id.lSettingsColor)).setText(csi.getName());
            ((TextView) view.findViewById(R.id.lSettingsColor)).setEnabled(csi.isEnabled());
            ((ColorPanel) view.findViewById(R.id.cSettingsColor)).setColor(csi.getSelectedColor());
            ((ColorPanel) view.findViewById(R.id.cSettingsColor)).setTag(csi);
            ((ColorPanel) view.findViewById(R.id.cSettingsColor)).setOnClickListener(csi);
            ((ColorPanel) view.findViewById(R.id.cSettingsColor)).setEnabled(csi.isEnabled());
            csi.setWidget(this);
        } else if (item instanceof ColorSettingsItem) {
            ColorSettingsItem dsi = (ColorSettingsItem) item;
            view = inflater.inflate(R.layout.settings_item_composer_color_delete, parent, false);
            ((TextView) view.findViewById(R.id.lSettingsColorDelete)).setText(dsi.getName());
            ((TextView) view.findViewById(R.id.lSettingsColorDelete)).setEnabled(dsi.isEnabled());
            ((ImageButton) view.findViewById(R.id.bSettingsColorDelete)).setFocusable(false);
            ((ImageButton) view.findViewById(R.id.bSettingsColorDelete)).setOnClickListener(dsi);
            ((ColorPanel) view.findViewById(R.id.cSettingsColorDelete)).setColor(dsi.getSelectedColor());
            ((ColorPanel) view.findViewById(R.id.cSettingsColorDelete)).setTag(dsi);
            ((ColorPanel) view.findViewById(R.id.cSettingsColorDelete)).setOnClickListener(dsi);
            ((ColorPanel) view.findViewById(R.id.cSettingsColorDelete)).setEnabled(dsi.isEnabled());
            dsi.setWidget(this);
        } else view = null;

        return (view);
    }
}
