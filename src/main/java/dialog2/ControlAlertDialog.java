/*
 * Builds alert dialogs on top of ControlDialog. The constructor inflates an alert body into the
 * inherited frame's content area. A public Builder collects the title, icon, message, up to three
 * buttons and the listeners. create() then applies them to a new dialog in a fixed order. The
 * fields are read only inside create(), so every setter must be called before create() or
 * showDialog().
 */
package dialog2;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.widget.TextView;

import com.zalvavex.android.chcontrol.R;

public class ControlAlertDialog extends ControlDialog {

    /**
     * The layout goes through ControlDialog's overridden setContentView(int), so the alert body is
     * appended inside the frame's content container instead of replacing the frame.
     */
    public ControlAlertDialog(Context context) {
        super(context);
        setContentView(R.layout.controls_alert_dialog);
    }

    /**
     * Resolves the attribute, following references, to a resource id; if the attribute is missing
     * or holds a plain value, resourceId stays 0, which setLeftIconResource treats as hiding the
     * icon.
     */
    public int resolveThemeAttribute(int attrId) {
        TypedValue value = new TypedValue();
        getContext().getTheme().resolveAttribute(attrId, value, true);
        return value.resourceId;
    }

    /**
     * Both message setters do nothing when the layout has no message view.
     */
    public void setMessageResource(int resId) {
        TextView textView = findViewById(R.id.message);
        if (textView != null) {
            textView.setText(resId);
        }
    }

    public void setMessageText(CharSequence message) {
        TextView textView = findViewById(R.id.message);
        if (textView != null) {
            textView.setText(message);
        }
    }

    /**
     * Fields are public and may be written directly; cancelable defaults to false.
     */
    public static class Builder {

        public CharSequence message;
        public int iconAttrId;
        public int messageResId;
        public Context context;
        public int iconId;
        public CharSequence negativeText;
        public CharSequence neutralText;
        public CharSequence positiveText;
        public CharSequence title;
        public Drawable icon;

        public OnClickListener negativeListener;
        public OnClickListener neutralListener;
        public OnClickListener positiveListener;

        public boolean cancelable;
        public OnCancelListener cancelListener;
        public OnDismissListener dismissListener;
        public OnKeyListener keyListener;

        public Builder(Context context) {
            this.iconId = 0;
            this.iconAttrId = 0;
            this.messageResId = 0;
            this.message = null;

            this.context = context;
        }

        public ControlAlertDialog create() {

            ControlAlertDialog dialog = new ControlAlertDialog(context);

            if (title != null) {
                dialog.setTitle(title);
            }

            if (icon != null) {
                dialog.setLeftIconDrawable(icon);
            }

            // With no iconId the platform alert icon is used, and a non-zero iconAttrId, applied
            // afterwards, overrides it or hides the icon when it resolves to 0.
            if (iconId != 0) {
                dialog.setLeftIconResource(iconId);
            } else {
                dialog.setLeftIconResource(android.R.drawable.ic_dialog_alert);
            }

            if (iconAttrId != 0) {
                dialog.setLeftIconResource(dialog.resolveThemeAttribute(iconAttrId));
            }

            if (message != null) {
                dialog.setMessageText(message);
            }

            // The setters keep message and messageResId exclusive, but if both fields are written
            // directly the resource is applied last and wins.
            if (messageResId != 0) {
                dialog.setMessageResource(messageResId);
            }

            // A button appears only when its text is set; with a null listener it still works,
            // because ControlDialog.onClick dismisses after any press.
            if (positiveText != null) {

                dialog.setButton(DialogInterface.BUTTON_POSITIVE, positiveText, positiveListener);
            }

            if (negativeText != null) {

                dialog.setButton(DialogInterface.BUTTON_NEGATIVE, negativeText, negativeListener);
            }

            if (neutralText != null) {

                dialog.setButton(DialogInterface.BUTTON_NEUTRAL,  neutralText,  neutralListener);
            }

            dialog.setCancelable(cancelable);
            if (cancelable) {

                dialog.setCanceledOnTouchOutside(true);
            }

            // These run unconditionally, so a null field clears the listener, whereas the key
            // listener is set only when present.
            dialog.setOnCancelListener(cancelListener);
            dialog.setOnDismissListener(dismissListener);

            if (keyListener != null) {

                dialog.setOnKeyListener(keyListener);
            }

            return dialog;
        }

        public Builder setIconId(int iconId) {

            this.iconId = iconId;
            return this;
        }

        public Builder setMessageResId(int messageResId) {

            this.messageResId = messageResId;
            this.message = null;

            return this;
        }

        public Builder setMessage(CharSequence message) {

            this.message = message;
            this.messageResId = 0;

            return this;
        }

        /**
         * Resource-based setters resolve text at once through the builder's context, so it must be
         * non-null when they are called.
         */
        public Builder setNegativeButton(int rid, OnClickListener onClickListener) {

            negativeText = context.getText(rid);
            negativeListener = onClickListener;

            return this;
        }

        public Builder setNeutralButton(int rid, OnClickListener onClickListener) {

            neutralText = context.getText(rid);
            neutralListener = onClickListener;

            return this;
        }

        public Builder setOnKeyListener(OnKeyListener keyListener) {

            this.keyListener = keyListener;

            return this;
        }

        public Builder setPositiveButton(int rid, OnClickListener onClickListener) {

            positiveText = context.getText(rid);
            positiveListener = onClickListener;

            return this;
        }

        public Builder setTitleResId(int titleResId) {

            this.title = context.getText(titleResId);

            return this;
        }

        public Builder setTitle(CharSequence title) {

            this.title = title;

            return this;
        }

        public ControlAlertDialog showDialog() {

            ControlAlertDialog dialog = create();
            dialog.show();

            return dialog;
        }
    }
}
