/*
 * Builds a dialog that lets the user edit a date and time, starting from a millisecond value, and
 * returns the chosen value as milliseconds through the callback on OK. Cancel closes the dialog
 * without calling back.
 */
package com.mivavan.diary.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;

import com.mivavan.diary.R;
import com.mivavan.diary.view.DateTimePicker;

public class DialogPickTime extends AlertDialog.Builder {
    private View input;
    DateTimePicker mDateTimePicker;

    public DialogPickTime(Context context, final CallBack callBack, long time) {
        // Theme id 0 selects the default alert dialog theme.
        super(context, 0);
        init(context, callBack, time);

    }

    private void init(Context context, final CallBack callBack, long time) {

        setTitle(R.string.edit_time);
        input = ((LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
                R.layout.dialog_pick_time, null);

        mDateTimePicker = (DateTimePicker) input.findViewById(R.id.DateTimePicker);
        // Shows the time in 12-hour form before the starting value is applied.
        mDateTimePicker.setIs24HourView(false);
        mDateTimePicker.setTime(time);

        setPositiveButton(android.R.string.ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // Focus is cleared before the value is read, so whatever the picker does
                        // on losing focus happens first.
                        mDateTimePicker.clearFocus();
                        callBack.callBackOk(mDateTimePicker.getDateTimeMillis());
                        dialog.dismiss();
                    }
                });
        setNegativeButton(android.R.string.cancel,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        setView(input);
    }

    public interface CallBack {
        public void callBackOk(long times);
    }
}
