// Stand-in for the lock-pattern library's screen: create (tap a pattern on a 3x3 grid twice, stored) or compare (OK only for the stored pattern).
package com.haibison.android.lockpattern;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.security.MessageDigest;

public class LockPatternActivity extends Activity implements View.OnClickListener {

    /** Action: compare a drawn pattern with the stored one. */
    public static final String b_3 = "com.haibison.android.lockpattern.COMPARE_PATTERN";
    /** Action: create a pattern, drawn twice, and store it. */
    public static final String ACTION_CREATE_PATTERN = "com.haibison.android.lockpattern.CREATE_PATTERN";

    private static final int MIN_CELLS = 4;
    private static final int MAX_TRIES = 5;

    private final Button[] mCells = new Button[9];
    private final StringBuilder mPattern = new StringBuilder();
    private TextView mMessage;
    private Button mClear;
    private Button mOk;
    private boolean mCreate;
    private String mFirst;
    private int mTries;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        setResult(RESULT_CANCELED);
        mCreate = ACTION_CREATE_PATTERN.equals(getIntent().getAction());

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        mMessage = new TextView(this);
        mMessage.setPadding(24, 24, 24, 24);
        root.addView(mMessage);
        for (int row = 0; row < 3; row++) {
            LinearLayout line = new LinearLayout(this);
            for (int col = 0; col < 3; col++) {
                Button cell = new Button(this);
                cell.setOnClickListener(this);
                mCells[row * 3 + col] = cell;
                line.addView(cell, new LinearLayout.LayoutParams(0, 180, 1));
            }
            root.addView(line);
        }
        LinearLayout actions = new LinearLayout(this);
        mClear = new Button(this);
        mClear.setText("Clear");
        mClear.setOnClickListener(this);
        actions.addView(mClear, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        mOk = new Button(this);
        mOk.setText(android.R.string.ok);
        mOk.setOnClickListener(this);
        actions.addView(mOk, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        root.addView(actions);
        setContentView(root);
        reset(mCreate ? "Draw an unlock pattern" : "Draw your unlock pattern");
    }

    @Override
    public void onClick(View v) {
        if (v == mClear) {
            reset(mMessage.getText());
        } else if (v == mOk) {
            submit();
        } else {
            for (int i = 0; i < mCells.length; i++) {
                if (v == mCells[i] && mPattern.indexOf(String.valueOf(i + 1)) < 0) {
                    mPattern.append(i + 1);
                    mCells[i].setText(String.valueOf(mPattern.length()));
                    mCells[i].setEnabled(false);
                }
            }
        }
    }

    private void submit() {
        String pattern = mPattern.toString();
        SharedPreferences prefs = getSharedPreferences("lockpattern", MODE_PRIVATE);
        if (pattern.length() < MIN_CELLS) {
            reset("Connect at least " + MIN_CELLS + " dots");
        } else if (mCreate && mFirst == null) {
            mFirst = pattern;
            reset("Draw the pattern again to confirm");
        } else if (mCreate && !mFirst.equals(pattern)) {
            mFirst = null;
            reset("The patterns differ. Draw an unlock pattern");
        } else if (mCreate) {
            if (prefs.getBoolean("auto_save", true)) {
                prefs.edit().putString("pattern", hash(pattern)).apply();
            }
            // This stub finishes with no result data, while the library's result intent carries
            // the created pattern in its pattern extra.
            setResult(RESULT_OK);
            finish();
        } else if (hash(pattern).equals(prefs.getString("pattern", null))) {
            setResult(RESULT_OK);
            finish();
        } else if (++mTries >= MAX_TRIES) {
            finish();
        } else {
            reset("Wrong pattern, try again");
        }
    }

    private void reset(CharSequence message) {
        mPattern.setLength(0);
        for (Button cell : mCells) {
            cell.setText("");
            cell.setEnabled(true);
        }
        mMessage.setText(message);
    }

    private static String hash(String pattern) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(pattern.getBytes("UTF-8"))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
