/*
 * Wraps an AlertDialog that is created in the constructor around one inflated layout, and each
 * setter fills or wires a view of that layout and returns the builder for chaining. Text setters
 * and buttons go through setText, which also makes the view visible, so parts never set keep the
 * layout's own visibility. create(), build() and show() all hand back the same dialog, so setters
 * called after them still change it. Every button click dismisses the dialog after its listener
 * has run.
 */
package unnamed;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.feuertrutz.brandschutzatlas.R;

/**
 * Builds the app's alert dialog: a title, a message, an optional check box and up to three
 * buttons with icons. The dialog exists from the start, so getDialog() can be used before create().
 */
public class AlertDialogBuilder {
    private final AlertDialog dialog;
    private final View view;

    public AlertDialogBuilder(Context context) {
        // Theme 0 lets AlertDialog.Builder use the context's default alert dialog theme.
        this(context, 0);
    }

    public AlertDialogBuilder(Context context, int theme) {
        dialog = new AlertDialog.Builder(context, theme).create();
        // Inflating through the dialog's context gives the views the dialog's theme rather than
        // the caller's. With a null root the layout is not attached here; setView attaches it
        // below.
        view = LayoutInflater.from(dialog.getContext()).inflate(R.layout.dialog_alert, null);
        dialog.setView(view);
    }

    public AlertDialog getDialog() {
        return dialog;
    }

    public AlertDialogBuilder setTitle(int title) {
        return setText(R.id.dialog_alert_title, dialog.getContext().getString(title));
    }

    public AlertDialogBuilder setTitle(String title) {
        return setText(R.id.dialog_alert_title, title);
    }

    public AlertDialogBuilder setMessage(int message) {
        return setMessage(dialog.getContext().getString(message));
    }

    public AlertDialogBuilder setMessage(String message) {
        return setText(R.id.dialog_alert_message, message);
    }

    public AlertDialogBuilder setMessageText(String message) {
        // Same as setMessage(String), so it also makes the message view visible.
        return setMessage(message);
    }

    public AlertDialogBuilder setCheckboxText(int text) {
        return setText(R.id.dialog_alert_checkbox, dialog.getContext().getString(text));
    }

    public AlertDialogBuilder setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener listener) {
        ((CheckBox) view.findViewById(R.id.dialog_alert_checkbox)).setOnCheckedChangeListener(listener);
        return this;
    }

    public AlertDialogBuilder setPositiveButton(int text, int icon, View.OnClickListener listener) {
        return setButton(R.id.dialog_alert_positive, text, icon, listener);
    }

    public AlertDialogBuilder setOkButton(int text, int icon, View.OnClickListener listener) {
        // Alias of setPositiveButton.
        return setPositiveButton(text, icon, listener);
    }

    public AlertDialogBuilder setNegativeButton(int text, int icon, View.OnClickListener listener) {
        return setButton(R.id.dialog_alert_negative, text, icon, listener);
    }

    /** The positive button, drawn on the given background to stand out. */
    public AlertDialogBuilder setActionButton(int text, int icon, int background, View.OnClickListener listener) {
        // The button is set up first, so its label, icon and click come from setButton and only
        // the background differs.
        setPositiveButton(text, icon, listener);
        view.findViewById(R.id.dialog_alert_positive).setBackgroundResource(background);
        return this;
    }

    public AlertDialogBuilder setNeutralButton(int text, int icon, View.OnClickListener listener) {
        return setButton(R.id.dialog_alert_neutral, text, icon, listener);
    }

    public AlertDialogBuilder setOnCancelListener(DialogInterface.OnCancelListener listener) {
        dialog.setOnCancelListener(listener);
        return this;
    }

    public AlertDialogBuilder setOnDismissListener(DialogInterface.OnDismissListener listener) {
        dialog.setOnDismissListener(listener);
        return this;
    }

    public AlertDialog create() {
        return dialog;
    }

    public AlertDialog build() {
        return create();
    }

    public AlertDialog show() {
        dialog.show();
        return dialog;
    }

    private AlertDialogBuilder setText(int id, String text) {
        TextView textView = view.findViewById(id);
        textView.setText(text);
        textView.setVisibility(View.VISIBLE);
        return this;
    }

    /** A button shows its text and icon; a click runs the listener, if any, then dismisses. */
    private AlertDialogBuilder setButton(int id, int text, int icon, View.OnClickListener listener) {
        Button button = view.findViewById(id);
        // A Button is a TextView, so setText sets its label and makes it visible; text must be a
        // valid string resource id.
        setText(id, dialog.getContext().getString(text));
        // The icon goes on the left edge; 0 leaves no icon.
        button.setCompoundDrawablesWithIntrinsicBounds(icon, 0, 0, 0);
        button.setOnClickListener(v -> {
            if (listener != null) {
                listener.onClick(v);
            }
            // Because dismissing follows the listener, a listener cannot keep the dialog open, and
            // a null listener just closes it.
            dialog.dismiss();
        });
        return this;
    }
}
