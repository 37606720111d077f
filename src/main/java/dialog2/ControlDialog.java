/*
 * Supplies a dialog frame with its own title, left icon, content container and a bar of three
 * buttons. The window is sized to the screen when the dialog is first created. The constructor
 * installs the frame and hides all three buttons. The setContentView and setTitle overrides write
 * into the frame, and setButton fills slots indexed 0 positive, 1 negative, 2 neutral in the
 * parallel buttons and listeners arrays. onClick routes presses back through those arrays, and
 * show() hides the button bar when no slot is visible.
 */
package dialog2;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalvavex.android.chcontrol.CHControl;
import com.zalvavex.android.chcontrol.R;

import app.player.config.Settings;

public abstract class ControlDialog extends Dialog implements View.OnClickListener {

    /**
     * Bit flags combined with OR; the FIXED bit is tested before the matching RATIO bit and wins
     * when both are set. flags must not be null, since onCreate unboxes it.
     */
    public static final Integer FLAG_NONE = 0;
    public static final Integer FLAG_WIDTH_FIXED = 1;
    public static final Integer FLAG_HEIGHT_FIXED = 2;
    public static final Integer FLAG_WIDTH_RATIO = 4;
    public static final Integer FLAG_HEIGHT_RATIO = 8;

    public Button[] buttons;
    public OnClickListener[] listeners;
    public Integer flags;

    /**
     * Follows base contexts down the ContextWrapper chain until an Activity appears; returns null
     * for a null context or a chain that ends without one.
     */
    public static Activity getActivity(Context context) {
        if (context == null) {
            return null;
        } else if (context instanceof Activity) {
            return ((Activity)context);
        } else if (context instanceof ContextWrapper) {
            return getActivity(((ContextWrapper)context).getBaseContext());
        }

        return null;
    }

    public ControlDialog(Context context) {
        this(context, FLAG_NONE);
    }

    public ControlDialog(Context context, Integer flags) {
        super(context);
        // The no-title feature must be requested before any content is set. Dialog's own
        // setContentView is used because this class's overrides add views inside the content
        // container that this call creates.
        if (getWindow() != null) {
            getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }
        super.setContentView(R.layout.controls_ch_dialog);
        // Lets long titles wrap onto several lines.
        TextView textView = findViewById(androidx.media.R.id.title);
        if (textView != null) {
            textView.setSingleLine(false);
        }
        this.flags = flags;
        listeners = new OnClickListener[] { null, null, null };
        // The frame layout must contain all three button ids, since the loop dereferences each
        // entry.
        buttons = new Button[] { findViewById(R.id.torleniaButtonPositive),
            findViewById(R.id.torleniaButtonNegative),
            findViewById(R.id.torleniaButtonNeutral) };
        for (Button button : buttons) {
            button.setText(null);
            button.setOnClickListener(null);
            button.setVisibility(View.GONE);
        }
    }

    /**
     * Exceptions from the framework's cancel, like those from dismiss below, are swallowed instead
     * of propagating to the caller.
     */
    @Override
    public void cancel() {
        try {
            super.cancel();
        } catch(Exception ignored) {
        }
    }

    @Override
    public void dismiss() {
        try {
            super.dismiss();
        } catch(Exception ignored) {
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {

        // Volume keys are taken over only when the hosting activity is of the checked type and its
        // mute settings enable volume keys; otherwise every key goes through normal dispatch.
        Activity activity = getActivity(getContext());

        boolean volumeKeysMute = false;
        if (activity instanceof CHControl) {
            Settings muteControl = ((CHControl)activity).getMuteControl();
            if (muteControl != null) {
                volumeKeysMute = muteControl.isVolumeKeys();
            }
        }

        if (volumeKeysMute) {
            int keycode = event.getKeyCode();
            if (keycode == KeyEvent.KEYCODE_VOLUME_UP || keycode == KeyEvent.KEYCODE_VOLUME_DOWN) {
                // Both down and up events are consumed, but dismissal is posted only on the down
                // event, so one press schedules it once and it runs after dispatch returns.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    new Handler(Looper.getMainLooper()).post(() -> ControlDialog.this.dismiss());
                }
                return true;
            }
        }

        return super.dispatchKeyEvent(event);
    }

    public Button getButton(int whichButton) {
        switch (whichButton) {
            case DialogInterface.BUTTON_POSITIVE:
                return buttons[0];
            case DialogInterface.BUTTON_NEGATIVE:
                return buttons[1];
            case DialogInterface.BUTTON_NEUTRAL:
                return buttons[2];
            default:
                return null;
        }
    }

    public ViewGroup getContentLayout() {
        return findViewById(R.id.content);
    }

    public Button setButtonFromResource(int whichButton, int rid, OnClickListener listener) {
        return setButton(whichButton, getContext().getText(rid), listener);
    }

    /**
     * The listener is stored even when text is null. A null text hides the slot and detaches its
     * handler; otherwise the button shows and routes clicks to onClick. Unknown whichButton values
     * change nothing and return null.
     */
    public Button setButton(int whichButton, CharSequence text, OnClickListener listener) {
        int index = -1;
        switch (whichButton) {
            case DialogInterface.BUTTON_POSITIVE:
                index = 0;
                break;
            case DialogInterface.BUTTON_NEGATIVE:
                index = 1;
                break;
            case DialogInterface.BUTTON_NEUTRAL:
                index = 2;
                break;
        }
        if (index != -1) {
            Button button = buttons[index];
            listeners[index] = listener;
            if (text == null) {
                button.setText(null);
                button.setOnClickListener(null);
                button.setVisibility(View.GONE);
            } else {
                button.setText(text);
                button.setOnClickListener(this);
                button.setVisibility(View.VISIBLE);
            }
            return button;
        }
        return null;
    }

    /**
     * A resource id of 0 hides the icon; any other id replaces the image and shows it.
     */
    public void setLeftIconResource(int rid) {
        ImageView leftIcon = findViewById(R.id.left_icon);
        if (leftIcon != null) {
            if (rid == 0) {
                leftIcon.setVisibility(View.GONE);
            } else {
                leftIcon.setImageResource(rid);
                leftIcon.setVisibility(View.VISIBLE);
            }
        }
    }

    public void setLeftIconDrawable(Drawable icon) {
        ImageView leftIcon = findViewById(R.id.left_icon);
        if (leftIcon != null) {
            leftIcon.setImageDrawable(icon);
            if (icon == null) {
                leftIcon.setVisibility(View.GONE);
            } else {
                leftIcon.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Matches the pressed view id to its slot and calls that slot's listener if set. It then
     * always posts a dismissal, so every button closes the dialog after its listener returns.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.torleniaButtonNegative:
                if (listeners[1] != null)
                    listeners[1].onClick(this, DialogInterface.BUTTON_NEGATIVE);
                break;
            case R.id.torleniaButtonNeutral:
                if (listeners[2] != null)
                    listeners[2].onClick(this, DialogInterface.BUTTON_NEUTRAL);
                break;
            case R.id.torleniaButtonPositive:
                if (listeners[0] != null)
                    listeners[0].onClick(this, DialogInterface.BUTTON_POSITIVE);
                break;
        }

        new Handler(Looper.getMainLooper()).post(() -> ControlDialog.this.dismiss());
    }

    /**
     * Runs once, when the dialog is first shown, so content or buttons changed afterwards do not
     * resize the window.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getWindow() == null)
            return;

        DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
        boolean isPortrait = metrics.widthPixels < metrics.heightPixels;

        // Minimums are 480 by 192 density-independent pixels; at 480 dpi the factor is 3, giving
        // 1440 by 576 px.
        float minWidth = metrics.densityDpi / 160f * 480f;
        float minHeight = metrics.densityDpi / 160f * 192f;

        // The width limit is an upper bound, so measuredWidth normally stays at or below minWidth,
        // while an unspecified height lets measuredHeight be the natural content height.
        int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(Math.round(minWidth), View.MeasureSpec.AT_MOST);
        int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(Math.round(minHeight), View.MeasureSpec.UNSPECIFIED);
        getWindow().getDecorView().measure(widthMeasureSpec, heightMeasureSpec);
        int measuredHeight = getWindow().getDecorView().getMeasuredHeight();
        int measuredWidth = getWindow().getDecorView().getMeasuredWidth();

        float maxWidth;
        float maxHeight;
        // Portrait allows 95% of the width and 70% of the height, landscape the reverse.
        if (isPortrait) {
            maxWidth = 0.95f * metrics.widthPixels;
            maxHeight = 0.7f * metrics.heightPixels;
        } else {
            maxWidth = 0.7f * metrics.widthPixels;
            maxHeight = 0.95f * metrics.heightPixels;
        }

        int width;
        int height;
        if ((flags & FLAG_WIDTH_FIXED) != FLAG_NONE) {
            width = Math.round(minWidth);
        } else if ((flags & FLAG_WIDTH_RATIO) != FLAG_NONE) {
            width = Math.round(maxWidth);
        } else {
            // The measured size is clamped between minimum and maximum, and the maximum wins on
            // conflict. On a 1080 by 2400 portrait screen at 480 dpi, maxWidth is 1026 and
            // minWidth 1440, so the width is 1026. A measured height of 700 lies between 576 and
            // 1680 and is kept.
            width = Math.round(Math.min(maxWidth, Math.max(minWidth, measuredWidth)));
        }
        if ((flags & FLAG_HEIGHT_FIXED) != FLAG_NONE) {
            height = Math.round(minHeight);
        } else if ((flags & FLAG_HEIGHT_RATIO) != FLAG_NONE) {
            height = Math.round(maxHeight);
        } else {
            height = Math.round(Math.min(maxHeight, Math.max(minHeight, measuredHeight)));
        }
        getWindow().setLayout(width, height);
    }

    @Override
    public void setContentView(View view) {
        // Each call appends to the content container instead of replacing it, and does nothing if
        // the frame lacks that container.
        ViewGroup contentLayout = findViewById(R.id.content);
        if (contentLayout != null) {
            contentLayout.addView(view);
        }
    }

    @Override
    public void setTitle(CharSequence title) {
        // Titles go into the frame's own title view because the constructor removes the window
        // title.
        TextView textView = findViewById(androidx.media.R.id.title);
        if (textView != null) {
            textView.setText(title);
        }
    }

    @Override
    public void show() {
        // Recomputed on every show, so buttons must be set before showing for the bar to appear.
        int visibility = View.GONE;
        for (Button button : buttons) {
            if (button.getVisibility() == View.VISIBLE) {
                visibility = View.VISIBLE;
                break;
            }
        }
        ViewGroup buttons = findViewById(R.id.buttons);
        if (buttons != null) {
            buttons.setVisibility(visibility);
        }
        super.show();
    }

    @Override
    public void setContentView(int layoutResID) {
        ViewGroup contentLayout = findViewById(R.id.content);
        if (contentLayout != null) {
            // Inflating against the container without attaching gives the view layout parameters
            // from the container before it is added.
            View content = LayoutInflater.from(getContext()).inflate(layoutResID, contentLayout, false);
            if (content != null) {
                contentLayout.addView(content);
            }
        }
    }

    @Override
    public void setTitle(int titleId) {
        TextView textView = findViewById(androidx.media.R.id.title);
        if (textView != null) {
            textView.setText(titleId);
        }
    }
}
