/*
 * Adds a strip of controls to SampleCameraKeyboard and maps its buttons onto the base class's
 * capture and recording calls in onClick. Two flags track video state: mRecording while a part is
 * being recorded, and mHasRecorded from the first part until stop saves the video. The recorder
 * callbacks set both flags, and updateControls redraws the strip from them and mMode. Mode and
 * camera switches are refused while either flag is set, so every part of one video uses the same
 * camera and mode.
 */
package com.mivavan.diary.keyboard;

import android.content.Context;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.mivavan.diary.R;
import com.mivavan.keyboard.keyboards.SampleKeyboards.SampleCameraKeyboard;

import java.util.Locale;

/**
 * The editor's in-app camera: takes photos, or records video in parts (record, pause, record
 * again) and saves it with stop while recording (the recorder is released at a pause, so it can
 * stop only while it records). Taken media go to the keyboard callback.
 */
public class CameraKeyboard extends SampleCameraKeyboard {
    private View mControls;
    private TextView mModeButton;
    private ImageButton mShutter;
    private View mStop;
    private View mSwitch;
    private TextView mTime;
    private boolean mRecording;
    private boolean mHasRecorded;

    public CameraKeyboard(Context context) {
        super(context);
    }

    @Override
    public boolean canSupportEditor() {
        return true;
    }

    @Override
    protected void setName() {
        mName = "CameraKeyboard";
    }

    @Override
    public void inflatLayout() {
        super.inflatLayout();
        // The layout is inflated without attaching and then added, so the controls become a child
        // of this keyboard view.
        mControls = mLayoutInflater.inflate(R.layout.keyboard_camera_controls, this, false);
        addView(mControls);
        mModeButton = (TextView) mControls.findViewById(R.id.camera_mode);
        mShutter = (ImageButton) mControls.findViewById(R.id.camera_shutter);
        mStop = mControls.findViewById(R.id.camera_stop);
        mSwitch = mControls.findViewById(R.id.camera_switch);
        mTime = (TextView) mControls.findViewById(R.id.camera_time);
        mModeButton.setOnClickListener(this);
        mShutter.setOnClickListener(this);
        mStop.setOnClickListener(this);
        mSwitch.setOnClickListener(this);
        updateControls();
    }

    @Override
    public void onClick(View v) {
        // Retry works even without a camera. Every other button needs mCamera, so taps before the
        // camera opens, or after it fails, do nothing.
        if (v == mReTry) {
            initData();
        } else if (mCamera == null) {
            return;
        } else if (v == mModeButton) {
            if (mRecording || mHasRecorded)
                return;
            if (mMode == MODE.Photo) {
                mMode = MODE.Video;
                // Switching to video prepares the recorder through setUpVideoRecord. Switching
                // back to photo needs no setup.
                setUpVideoRecord();
            } else {
                mMode = MODE.Photo;
            }
            updateControls();
        } else if (v == mShutter) {
            // The shutter does three things: it captures in photo mode, pauses while recording,
            // and otherwise starts or resumes a part.
            if (mMode == MODE.Photo)
                captureImage();
            else if (mRecording)
                pauseRecordVideo();
            else
                startRecordVideo();
        } else if (v == mStop) {
            if (mRecording)
                stopAndSaveRecordVideo();
        } else if (v == mSwitch) {
            if (!mRecording && !mHasRecorded)
                changeCamera();
        }
    }

    private void updateControls() {
        boolean video = mMode == MODE.Video;
        mModeButton.setText(video ? R.string.camera_mode_video : R.string.camera_mode_photo);
        // Icon priority: pause while recording, otherwise play in video mode, otherwise the camera
        // icon.
        mShutter.setImageResource(mRecording ? android.R.drawable.ic_media_pause
                : video ? android.R.drawable.ic_media_play : android.R.drawable.ic_menu_camera);
        mStop.setVisibility(mRecording ? View.VISIBLE : View.GONE);
        mTime.setVisibility(video ? View.VISIBLE : View.GONE);
        mSwitch.setEnabled(!mRecording && !mHasRecorded);
        mModeButton.setEnabled(!mRecording && !mHasRecorded);
        // Turns the shutter and stop back on after onWritingVideoToFile disabled them. The pause
        // and stop callbacks both end here.
        mShutter.setEnabled(true);
        mStop.setEnabled(true);
    }

    @Override
    public void onStartRecordVideo() {
        mRecording = true;
        // mHasRecorded stays true through pauses and is cleared only by onStopRecordVideo, which
        // keeps the switches locked for the whole video.
        mHasRecorded = true;
        updateControls();
    }

    @Override
    public void onPauseRecordVideo() {
        mRecording = false;
        updateControls();
    }

    @Override
    public void onStopRecordVideo() {
        mRecording = false;
        mHasRecorded = false;
        // Resets the shown time to 00:00 for the next video.
        mTime.setText(formatTime(0));
        updateControls();
    }

    /** @param time hundredths of a second recorded */
    @Override
    public void onUpdateRecordTime(long time) {
        mTime.setText(formatTime(time));
    }

    /**
     * Called on a worker thread while the parts are joined; the controls wait until the pause or
     * stop callback.
     */
    @Override
    public void onWritingVideoToFile() {
        // post moves the change onto the view's UI thread, because views may only be touched
        // there.
        post(new Runnable() {
            @Override
            public void run() {
                mShutter.setEnabled(false);
                mStop.setEnabled(false);
            }
        });
    }

    /**
     * Example: 12345 hundredths is 123 seconds, shown as 02:03. Minutes are not capped, so one
     * hour shows as 60:00. Locale.US keeps the digits ASCII.
     */
    private static String formatTime(long hundredths) {
        long seconds = hundredths / 100;
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }
}
