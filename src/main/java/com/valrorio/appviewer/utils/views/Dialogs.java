/*
 * Factories for common dialogs: a blocking progress dialog, plus builders for a one-button message
 * and a list of options. The builders are returned unshown, so callers can add to them before
 * calling show().
 */
package com.valrorio.appviewer.utils.views;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

public class Dialogs {

    public interface Callback {
        void onPositiveButton(DialogInterface dialog, int which);
    }

    public interface MultipleChoiceListener {
        void onOption(int which);
    }

    /** An indeterminate progress dialog with a message, not shown yet. */
    public static ProgressDialog loadingDialog(Context context, String message) {
        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setIndeterminate(true);
        // Not cancellable, so back presses and outside taps leave it up; the caller must dismiss
        // it.
        dialog.setCancelable(false);
        dialog.setMessage(message);
        return dialog;
    }

    /** A message with an OK button. */
    public static AlertDialog.Builder message(Context context, String title, String message) {
        // The platform's own OK text is used, so it follows the device language.
        return message(context, title, message, context.getString(android.R.string.ok), null);
    }

    /** A message with one button; without a callback the button just closes it. */
    public static AlertDialog.Builder message(Context context, String title, String message, String positiveText, final Callback callback) {
        return new AlertDialog.Builder(context).setTitle(title).setMessage(message)
                .setPositiveButton(positiveText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The dialog closes on the button press either way; the callback only adds
                        // work, and which is BUTTON_POSITIVE.
                        if (callback != null) {
                            callback.onPositiveButton(dialog, which);
                        }
                    }
                });
    }

    public static AlertDialog.Builder multipleOptions(Context context, String[] options, final MultipleChoiceListener listener) {
        return new AlertDialog.Builder(context).setItems(options, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // which is the tapped option's index into options. The listener is called without
                // a null check, so it must be set.
                listener.onOption(which);
            }
        });
    }
}
