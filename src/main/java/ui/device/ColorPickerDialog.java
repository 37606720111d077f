/*
 * Lets the user pick a color from up to eight preset panels and tune one chosen panel with red,
 * green and blue controls, each a seek bar paired with a text field. The seek bars work in coarse
 * steps: a channel of 0 to 255 maps to a progress of 0 to 10, each text field shows progress times
 * ten, and applyColorFromSeekBars maps the progress back to a channel and writes it into
 * selectedPanel. Tapping a preset copies its color to the output panel and records its index;
 * tapping the output panel reports that index with selectedPanel's color to the listener and
 * closes the dialog. ColorPickerHelper keeps one dialog open at a time.
 */
package ui.device;

import android.content.Context;
import android.graphics.Color;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zalvavex.android.chcontrol.R;
import com.zalvavex.android.chcontrol.graphics.ColorPanel;

import dialog2.ControlDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ColorPickerDialog extends ControlDialog implements SeekBar.OnSeekBarChangeListener, TextView.OnEditorActionListener, View.OnClickListener {
    public int currentPanelIndex = 0;
    /**
     * Set by the helper after construction; while null, confirming only dismisses.
     */
    public ColorSelectedListener listener = null;
    public int[] colors = null;
    public int initialIndex = 0;
    public ColorPanel outputPanel = null;
    public TextView outputText = null;
    public List<ColorPanel> colorPanels = null;
    public int selectedIndex = 0;
    /**
     * The panel at currentPanelIndex; the RGB controls edit this panel's color, and its color is
     * what the listener receives.
     */
    public ColorPanel selectedPanel = null;
    public SeekBar redSeekBar = null;
    public EditText redInput = null;
    public SeekBar greenSeekBar = null;
    public EditText greenInput = null;
    public SeekBar blueSeekBar = null;
    public EditText blueInput = null;
    public View.OnClickListener panelClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Shows the tapped preset in the output panel and records its index; selectedPanel and
            // the seek bars are left unchanged.
            ColorPanel p = (ColorPanel)view;
            outputPanel.setColor(p.getColor());
            updateOutputTextColor();
            outputPanel.invalidate();
            // Tags are the Integer indices set in the constructor, 0 to 7, which the mask and byte
            // cast leave unchanged.
            selectedIndex = (byte)(((int)p.getTag()) & 0xff);
        }
    };

    /**
     * Inverts each channel so the label stays readable on the output panel: red 0xFF0000 gives
     * cyan text 0x00FFFF.
     */
    public final void updateOutputTextColor() {
        int c = outputPanel.getColor();
        int r, g, b;

        r = 0xff - Color.red(c);
        g = 0xff - Color.green(c);
        b = 0xff - Color.blue(c);

        int textCol = Color.rgb(r, g, b);
        outputText.setTextColor(textCol);
    }

    public ColorPickerDialog(Context context, int[] colors, int initial, int currentPanel) {
        super(context);
        setContentView(R.layout.settings_color_picker);
        setTitle(R.string.dialog_color);

        listener = null;
        this.colors = colors;
        initialIndex = initial;
        currentPanelIndex = currentPanel;
        selectedIndex = initialIndex;

        outputPanel = findViewById(R.id.cSettingsColorOutput);
        // initialIndex must be a valid index into colors, or this throws.
        outputPanel.setColor(this.colors[initialIndex]);
        outputPanel.setOnClickListener(this);

        outputText = findViewById(R.id.cSettingsTextOutput);
        updateOutputTextColor();

        colorPanels = new ArrayList<>();
        colorPanels.add(findViewById(R.id.cSettingsColorRed));
        colorPanels.add(findViewById(R.id.cSettingsColorGreen));
        colorPanels.add(findViewById(R.id.cSettingsColorBlue));
        colorPanels.add(findViewById(R.id.cSettingsColorWhite));
        colorPanels.add(findViewById(R.id.cSettingsColorYellow));
        colorPanels.add(findViewById(R.id.cSettingsColorCyan));
        colorPanels.add(findViewById(R.id.cSettingsColorMagenta));
        colorPanels.add(findViewById(R.id.cSettingsColorCustom));

        // Panels past the end of colors are disabled and get no tag or listener; with five colors,
        // cyan, magenta and custom are disabled.
        for(int i = 0; i < colorPanels.size(); i++) {
            if(i < this.colors.length) {
                colorPanels.get(i).setColor(this.colors[i]);
                colorPanels.get(i).setTag(i);
                colorPanels.get(i).setOnClickListener(panelClickListener);
            } else {
                colorPanels.get(i).setEnabled(false);
            }
        }

        // currentPanelIndex must be 0 to 7.
        selectedPanel = colorPanels.get(currentPanelIndex);

        redInput = findViewById(R.id.editTextRed);
        redInput.setOnEditorActionListener(this);
        redSeekBar = findViewById(R.id.seekBarRed);
        redSeekBar.setOnSeekBarChangeListener(this);
        greenInput = findViewById(R.id.editTextGreen);
        greenInput.setOnEditorActionListener(this);
        greenSeekBar = findViewById(R.id.seekBarGreen);
        greenSeekBar.setOnSeekBarChangeListener(this);
        blueInput = findViewById(R.id.editTextBlue);
        blueInput.setOnEditorActionListener(this);
        blueSeekBar = findViewById(R.id.seekBarBlue);
        blueSeekBar.setOnSeekBarChangeListener(this);

        int r = Color.red(selectedPanel.getColor());
        int g = Color.green(selectedPanel.getColor());
        int b = Color.blue(selectedPanel.getColor());
        // Integer division rounds the channel down to a step: 255 gives 10, 128 gives 5, 200 gives
        // 7.
        r = r * 10 / 255;
        g = g * 10 / 255;
        b = b * 10 / 255;
        redSeekBar.setProgress(r);
        greenSeekBar.setProgress(g);
        blueSeekBar.setProgress(b);

        updateEditTexts();
        // Writes the stepped color back, so opening the dialog snaps selectedPanel: 200 becomes
        // progress 7, which gives round(178.5) = 179.
        applyColorFromSeekBars();
    }

    /**
     * Only the output panel uses this listener, so this is the confirm action.
     */
    @Override
    public void onClick(View view) {
        if(listener != null) {
            listener.onColorSelected(this, selectedIndex, selectedPanel.getColor());
        }
        dismiss();
    }

    @Override
    public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
        // DONE and NEXT both apply the typed values; only DONE hides the keyboard and returns
        // true, so NEXT leaves the usual focus move to the framework.
        if(actionId==EditorInfo.IME_ACTION_DONE || actionId==EditorInfo.IME_ACTION_NEXT) {
            applyEditTextsToSeekBars();
            updateEditTexts();
            applyColorFromSeekBars();
            if(actionId == EditorInfo.IME_ACTION_DONE) {
                textView.clearFocus();
                InputMethodManager imm = (InputMethodManager) textView.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                if(imm != null) {
                    imm.hideSoftInputFromWindow(textView.getWindowToken(), 0);
                }
                return true;
            }
        }
        return false;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Keeps the text fields and selectedPanel in step with every change, whether from the user
        // or from setProgress.
        updateEditTexts();
        applyColorFromSeekBars();
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    public void setListener(ColorSelectedListener listener) {
        this.listener = listener;
    }

    public final void applyColorFromSeekBars() {
        // Progress p gives round(25.5 * p), so 5 gives 128 and 10 gives 255; the min holds the
        // result at 255 or below.
        int r = Math.min(Math.round(255.0f * (float)redSeekBar.getProgress() / 10.0f), 255);
        int g = Math.min(Math.round(255.0f * (float)greenSeekBar.getProgress() / 10.0f), 255);
        int b = Math.min(Math.round(255.0f * (float)blueSeekBar.getProgress() / 10.0f), 255);
        selectedPanel.setColor(Color.rgb(r, g, b));
    }

    public final void updateEditTexts() {
        int r = redSeekBar.getProgress();
        int g = greenSeekBar.getProgress();
        int b = blueSeekBar.getProgress();
        // Text fields show progress times ten, so 0 to 10 appears as 0 to 100.
        r *= 10;
        g *= 10;
        b *= 10;
        redInput.setText(String.format(Locale.US, "%d", r));
        greenInput.setText(String.format(Locale.US, "%d", g));
        blueInput.setText(String.format(Locale.US, "%d", b));
    }

    /**
     * Text that does not parse counts as 0; valid input is cut to a step by integer division, so
     * 57 becomes progress 5 and the field then reads 50.
     */
    public final void applyEditTextsToSeekBars() {
        int r, g, b;
        try {
            r = Integer.parseInt(redInput.getText().toString());
            r /= 10;
        } catch(NumberFormatException e) {
            r = 0;
        }
        try {
            g = Integer.parseInt(greenInput.getText().toString());
            g /= 10;
        } catch(NumberFormatException e) {
            g = 0;
        }
        try {
            b = Integer.parseInt(blueInput.getText().toString());
            b /= 10;
        } catch(NumberFormatException e) {
            b = 0;
        }
        redSeekBar.setProgress(r);
        greenSeekBar.setProgress(g);
        blueSeekBar.setProgress(b);
    }

    public interface ColorSelectedListener {
        /**
         * caller is the dialog, index is the last preset tapped or the initial index, and color is
         * selectedPanel's color.
         */
        void onColorSelected(Object caller, int index, int color);
    }

    public static abstract class ColorPickerHelper {
        public static ColorPickerDialog current = null;

        /**
         * Dismisses the open dialog but keeps the reference; show() replaces it.
         */
        public static void dismissCurrent() {
            if(current != null) {
                current.dismiss();
            }
        }

        /**
         * The listener is attached before show(), so it is in place before the user can confirm.
         */
        public static void show(Context context, int[] colors, int initial, int currentPanel, ColorSelectedListener listener) {
            if(current != null) {
                current.dismiss();
            }
            current = new ColorPickerDialog(context, colors, initial, currentPanel);
            current.setListener(listener);
            current.show();
        }
    }

}
