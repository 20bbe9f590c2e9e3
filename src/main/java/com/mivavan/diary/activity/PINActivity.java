/*
 * Runs a small state machine in which mStep picks the check that submit applies to the typed PIN.
 * showStep retitles the screen, shows an optional message and clears the field after each step
 * change or error. The keyboard's Done action and the OK button both lead to submit. Wrong
 * stored-PIN entries count against Config.SECURITY.getPinAttempts, and a mismatched confirmation
 * sends the user back to choosing a new PIN.
 */
package com.mivavan.diary.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.mivavan.diary.R;
import com.mivavan.diary.core.Config;

/**
 * The PIN screen (extra "extra_mode", a MODE name).
 * VERIFICATION answers RESULT_OK only for the stored PIN; after the allowed number of wrong
 * attempts it answers RESULT_CANCELED. CREATION asks for a new PIN twice, CHANGE_PIN first for the
 * stored PIN and then for a new one twice; both answer RESULT_OK with the new PIN in "RAW_PIN" and
 * leave storing it to the caller. Back answers RESULT_CANCELED. It is not a BaseActivity, so it
 * never asks for the lock itself.
 */
public class PINActivity extends AppCompatActivity {
    public static final String EXTRA_MODE = "extra_mode";
    public static final String RAW_PIN = "RAW_PIN";
    private static final int MIN_LENGTH = 4;

    public enum MODE {VERIFICATION, CREATION, CHANGE_PIN}

    private static final int STEP_OLD = 0, STEP_NEW = 1, STEP_CONFIRM = 2;

    private MODE mMode;
    private int mStep;
    private int mFailed;
    private String mNewPin;
    private TextView mTitle;
    private TextView mMessage;
    private EditText mInput;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // FLAG_SECURE keeps the PIN screen out of screenshots and out of the recent-apps
        // thumbnail.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        setContentView(R.layout.activity_pin);
        try {
            // valueOf throws when the extra is missing (null) or names no MODE. Both cases fall
            // back to VERIFICATION.
            mMode = MODE.valueOf(getIntent().getStringExtra(EXTRA_MODE));
        } catch (Exception e) {
            mMode = MODE.VERIFICATION;
        }
        // CREATION has no stored PIN to check, so it starts at STEP_NEW. The other two modes start
        // by asking for the stored PIN.
        mStep = mMode == MODE.CREATION ? STEP_NEW : STEP_OLD;
        mTitle = (TextView) findViewById(R.id.pin_title);
        mMessage = (TextView) findViewById(R.id.pin_message);
        mInput = (EditText) findViewById(R.id.pin_input);
        mInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // With a hardware key event, only key-down submits, and the event is still
                // consumed (true) so the matching key-up does nothing. With no event, only
                // IME_ACTION_DONE submits, and other actions return false so default handling
                // runs.
                if (event != null ? event.getAction() == KeyEvent.ACTION_DOWN
                        : actionId == EditorInfo.IME_ACTION_DONE) {
                    submit();
                    return true;
                }
                return event != null;
            }
        });
        findViewById(R.id.pin_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });
        showStep(null);
    }

    private void showStep(String message) {
        mTitle.setText(mStep == STEP_OLD ? R.string.pin_enter
                : mStep == STEP_NEW ? R.string.pin_enter_new : R.string.pin_confirm_new);
        mMessage.setText(message == null ? "" : message);
        mInput.setText("");
    }

    final void submit() {
        String pin = mInput.getText().toString();
        if (mStep == STEP_OLD) {
            if (Config.SECURITY.isCorrectPIN(this, pin)) {
                if (mMode == MODE.VERIFICATION) {
                    setResult(RESULT_OK);
                    finish();
                } else {
                    mStep = STEP_NEW;
                    showStep(null);
                }
                return;
            }
            // mFailed lives only in this instance, so a new launch counts from zero. Example with
            // 3 attempts allowed: the second wrong PIN leaves 1, which the message shows, and the
            // third leaves 0, which cancels.
            mFailed++;
            int left = Config.SECURITY.getPinAttempts(this) - mFailed;
            if (left <= 0) {
                setResult(RESULT_CANCELED);
                finish();
            } else {
                showStep(getResources().getQuantityString(R.plurals.pin_wrong, left, left));
            }
        } else if (mStep == STEP_NEW) {
            // Length is the only rule a new PIN must meet.
            if (pin.length() < MIN_LENGTH) {
                showStep(getString(R.string.pin_too_short, MIN_LENGTH));
                return;
            }
            mNewPin = pin;
            mStep = STEP_CONFIRM;
            showStep(null);
        } else {
            if (pin.equals(mNewPin)) {
                setResult(RESULT_OK, new Intent().putExtra(RAW_PIN, mNewPin));
                finish();
            } else {
                // A mismatch discards the first entry, so the user types the new PIN and its
                // confirmation again.
                mNewPin = null;
                mStep = STEP_NEW;
                showStep(getString(R.string.pin_mismatch));
            }
        }
    }

    @Override
    public void onBackPressed() {
        setResult(RESULT_CANCELED);
        finish();
    }
}
