/*
 * Shows an AlertDialog with a single e-mail field and passes the entered text to the caller's
 * callback when OK is pressed.
 */
package com.mivavan.diary.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.InputType;
import android.widget.EditText;

public class DialogUtil {

    public interface callBackEmail {
        void callBackOk(String email);
    }

    /**
     * Asks for an e-mail address; OK hands the trimmed text to the callback, cancel does nothing.
     */
    public static void showDialogEnterEmail(Activity activity, final callBackEmail callBack) {
        final EditText input = new EditText(activity);
        // The email variation makes the soft keyboard offer an address layout.
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        input.setHint(com.mivavan.diary.R.string.own_enter_email);
        new AlertDialog.Builder(activity)
                .setTitle(com.mivavan.diary.R.string.own_enter_email)
                .setView(input)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The text is trimmed but not validated, so pressing OK on an empty field
                        // passes an empty string.
                        callBack.callBackOk(input.getText().toString().trim());
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
