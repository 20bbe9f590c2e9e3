/*
 * Builds a one-field dialog for naming a new diary or renaming an existing one, where an empty
 * title selects new mode. OK passes non-empty text to the callback, and both buttons hide the
 * keyboard that show() forced open.
 */
package com.mivavan.diary.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.text.TextUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.mivavan.diary.R;

public class CreateDiaryDialog extends AlertDialog.Builder {
    EditText input;

    public CreateDiaryDialog(Context context, final CallBackCreateOrEdit edit,
                             String title) {
        super(context);
        init(context, edit, title);
    }

    private void init(Context context, final CallBackCreateOrEdit edit,
                      String title) {
        // The title string decides the mode and also pre-fills the field when renaming.
        final boolean addNew = TextUtils.isEmpty(title);
        if (addNew)
            setTitle(R.string.new_diary);
        else
            setTitle(R.string.rename);
        input = new EditText(context);
        setView(input);
        input.setInputType(InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        if (!addNew)
            input.setText(title);
        setPositiveButton(android.R.string.ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String lb = input.getText().toString();
                        // Both modes behave the same: empty text skips the callback but still
                        // closes the dialog.
                        if (addNew) {
                            if (!TextUtils.isEmpty(lb))
                                edit.callBackOk(lb);
                        } else {
                            if (!TextUtils.isEmpty(lb))
                                edit.callBackOk(lb);
                        }
                        hideSoftKeyboard();
                        dialog.dismiss();
                    }
                });
        setNegativeButton(android.R.string.cancel,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        hideSoftKeyboard();
                        dialog.dismiss();
                    }
                });
    }

    protected void hideSoftKeyboard() {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides the keyboard for the input field, including the forced show in show(); does
        // nothing if it is already hidden.
        imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
    }


    @Override
    public AlertDialog show() {
        // The field can only take focus once the dialog window exists, so this runs after
        // super.show().
        AlertDialog show = super.show();
        //focus on edittext
        input.requestFocus();
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Forced show keeps the keyboard up until explicitly hidden.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        return show;
    }

    public interface CallBackCreateOrEdit {
        public void callBackOk(String title);
    }
}
