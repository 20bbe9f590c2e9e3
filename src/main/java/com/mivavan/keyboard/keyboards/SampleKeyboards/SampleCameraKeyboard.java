/*
 * Runs a camera-backed keyboard panel that detects back and front cameras, opens one off the UI
 * thread, shows it in a CameraPreview, and either captures cropped photos or records videos whose
 * files are passed to sendData. inflatLayout builds the views; active re-adds a preview and calls
 * initData, which shows the loader, opens the camera through safeCameraOpen and, on success,
 * starts the preview and in Video mode prepares a VideoRecorder. inActive and onPause release the
 * camera and recorder, and onResume reopens them after a delay. mIsLoadingCamera and mCamera are
 * shared by these paths so that only one open runs at a time. Subclasses implement the abstract
 * recording callbacks to update their own controls.
 */
package com.mivavan.keyboard.keyboards.SampleKeyboards;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mivavan.keyboard.CustomViews.CameraPreview;
import com.mivavan.keyboard.R;
import com.mivavan.keyboard.Util.FileUtil;
import com.mivavan.keyboard.Util.Logging;
import com.mivavan.keyboard.keyboards.BaseKeyboard;
import com.mivavan.keyboard.mediaRecorder.VideoRecorder;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

public abstract class SampleCameraKeyboard extends BaseKeyboard implements View.OnClickListener, CameraPreview.FocusListener {
    protected TextView mNoCameraView;
    protected ProgressBar mLoader;
    protected ImageButton mReTry;
    protected RelativeLayout mPreview;
    protected CameraPreview mCameraPreview;
    protected Camera mCamera;
    protected Camera.CameraInfo mCameraInfo;
    /**
     * Decides whether opening a camera also builds a VideoRecorder and whether releasing must stop
     * or discard a recording.
     */
    protected MODE mMode = MODE.Photo;
    /**
     * Only 0 or 1 is ever assigned here; initData picks 0 when a back camera exists, and
     * changeCamera toggles between the two.
     */
    protected int mCameraID = 0;
    /**
     * Counts timer ticks of 10 ms each, so a value of 250 means 2.5 seconds of recording;
     * setUpVideoRecord resets it to 0.
     */
    long mRecordTime;
    Handler mHandler = new Handler();
    /**
     * Index 0 records whether a back camera exists and index 1 a front camera, both filled by
     * checkCameraHardware.
     */
    protected boolean[] mAvailableCamera = {false, false};
    /**
     * True from onPreExecute until onPostExecute of an open task; initData and changeCamera return
     * early while it is set.
     */
    protected boolean mIsLoadingCamera = false;
    /**
     * Set by onPause only when the panel was active, so onResume reopens the camera only in that
     * case.
     */
    protected boolean mWaitToResume = false;
    /**
     * The first inActive call is skipped without releasing anything; every later call releases the
     * camera and removes the preview.
     */
    protected boolean mFirstInActive = true;

    //=====================record video=======================================
    private VideoRecorder mVideoRecorder;
    private MediaRecorder mMediaRecorder;
    private String mVideoRecordingFilePath;
    private Timer mTimer;




    public SampleCameraKeyboard(Context context) {
        super(context);
    }

    /**
     * Returns true if either camera feature is present, and rewrites both entries of
     * mAvailableCamera each time. A device with only a front camera gives {false, true} and true,
     * so initData then opens id 1.
     */
    private boolean checkCameraHardware(Context context) {
        boolean cameraSupport = false;
        // this device has a camera
        if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
            cameraSupport = true;
            mAvailableCamera[0] = true;
            Logging.e("Have a back camera");
        } else {
            mAvailableCamera[0] = false;
            Logging.e("Do not have back camera");
        }
        if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT)) {
            cameraSupport = true;
            mAvailableCamera[1] = true;
            Logging.e("Have a front camera");
        } else {
            mAvailableCamera[1] = false;
            Logging.e("Do not have front camera");
        }
        return cameraSupport;
    }

    /**
     * Does nothing when no path is set; clearing the path afterwards makes a second call a no-op.
     */
    private void deleteRecordFile() {
        if (mVideoRecordingFilePath != null) {
            File file = new File(mVideoRecordingFilePath);
            if (file.exists()) {
                file.delete();
            }
            mVideoRecordingFilePath = null;
        }
    }

    /**
     * Clear any existing preview / recording, and release it from the hold of this activity. Must be called
     * onPause() to allow other Activities to use the camera.
     */
    final void releaseCameraAndPreview() {
        // The preview is detached from the camera first, before the recorder and camera are
        // released.
        if (mCameraPreview != null) {
            mCameraPreview.setCamera(null);

        }
        // In Video mode a running recording is force-stopped and its file deleted; an idle
        // recorder's unused file is deleted before the recorder is released.
        if (mMode == MODE.Video) {
            if (mVideoRecorder != null) {
                if (mVideoRecorder.isRecording()) {
                    forceStopRecordVideo();
                } else {
                    deleteRecordFile();
                    releaseMediaRecorder();
                }
            } else {
                releaseMediaRecorder();
            }
        }

        // stopPreview and release free the hardware for other apps, and nulling the field lets
        // initData open it again.
        if (mCamera != null) {
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
    }

    /**
     * Clear any existing {@link MediaRecorder} state. Must be called onPause() to allow other Activities to use the Camera hardware.
     */
    final void releaseMediaRecorder() {
        if (mVideoRecorder != null)
            mVideoRecorder.release();
        if (mMediaRecorder != null) {
            mMediaRecorder.reset();
            mMediaRecorder.release();
            mMediaRecorder = null;
            mCamera.lock();
        }
    }

    /**
     * The background step first releases whatever camera is held, then opens the requested id and
     * reads its CameraInfo; any exception yields false. onPostExecute runs on the UI thread: while
     * active the callback gets onOpened or onError, and if the panel went inactive during the
     * open, the newly opened camera is released at once. The loading flag is cleared in either
     * case.
     */
    private void safeCameraOpen(final int cameraId, final OnOpenCameraComplete callback) {
        Logging.e("Try to open camera: %s", cameraId);
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                boolean qOpened = false;
                try {
                    releaseCameraAndPreview();
                    mCamera = Camera.open(cameraId);
                    mCameraInfo = new Camera.CameraInfo();
                    Camera.getCameraInfo(cameraId, mCameraInfo);
                    qOpened = (mCamera != null);
                } catch (Exception e) {
                    Logging.e("failed to open Camera: %s", e.getMessage());
                    qOpened = false;
                    Logging.e(e);
                }

                return qOpened;
            }

            @Override
            protected void onPostExecute(Boolean aBoolean) {
                super.onPostExecute(aBoolean);
                if (mIsActive && callback != null) {
                    if (aBoolean)
                        callback.onOpened();
                    else
                        callback.onError();
                } else if (!mIsActive && mCamera != null) {
                    mCamera.release();
                    mCamera = null;
                }
                mIsLoadingCamera = false;
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                mIsLoadingCamera = true;
            }
        }.execute();
    }

    @Override
    public void active() {
        super.active();
        // active rebuilds the preview each time because inActive removes the previous one from
        // mPreview.
        mPreview = (RelativeLayout) findViewById(R.id.camera_preview);
        mCameraPreview = new CameraPreview(mActivity);
        mCameraPreview.setFocusListener(this);
        // Index 0 places the preview beneath the other children of the layout.
        mPreview.addView(mCameraPreview, 0);

        mVideoRecordingFilePath = null;
        // Clearing mIsInited before initData lets the open callback set it again only after the
        // camera is ready.
        mIsInited = false;
        initData();
    }

    public void cancelTimer() {
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
    }

    /**
     * takePicture stops the camera preview, so both the success path and the generic catch call
     * startPreview again. The JPEG data is decoded, rotated by the camera's orientation and, when
     * mKeyboardHeight is not -1, cut to its top mKeyboardHeight rows: a 1080x1920 rotated image
     * with height 800 becomes 1080x800. The PNG is written, added to the gallery and sent through
     * sendData.
     */
    public void captureImage() {
        mCamera.takePicture(null, null, new Camera.PictureCallback() {
            public void onPictureTaken(byte[] data, Camera camera) {
                File pictureFile = FileUtil.getCapturedPhotoFile();
                // Without a target file nothing is saved or sent, and the preview is not restarted
                // here.
                if (pictureFile == null) {
                    Logging.e("Error creating media file, check storage permissions");
                    return;
                }

                FileOutputStream fos = null;
                try {
                    fos = new FileOutputStream(pictureFile);
                    Bitmap pictureBitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                    // Rotate the bitmap/photo...
                    Matrix m = new Matrix();
                    m.postRotate(mCameraInfo.orientation);
                    pictureBitmap = Bitmap.createBitmap(pictureBitmap, 0, 0, pictureBitmap.getWidth(), pictureBitmap.getHeight(), m, true);
                    int imageHeight = mKeyboardHeight;
                    if (imageHeight == -1) {
                        Logging.e("Full image:%sx%s", pictureBitmap.getWidth(), pictureBitmap.getHeight());
                    } else {
                        Logging.e("Croped image: %sx%s", pictureBitmap.getWidth(), imageHeight);
                        pictureBitmap = Bitmap.createBitmap(pictureBitmap, 0, 0, pictureBitmap.getWidth(), imageHeight, null, true);
                    }
                    pictureBitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                    fos.close();
                    //add to gallery
                    Uri capturedPhoto = Uri.fromFile(pictureFile);
                    FileUtil.addImageToGal(mActivity, capturedPhoto);
                    //send capture photo to app
                    sendData(capturedPhoto);
                    //restart camera
                    mCamera.startPreview();
                    Logging.e("Capture file success: %s", pictureFile.getAbsolutePath());
                } catch (FileNotFoundException e) {
                    Logging.e("File not found: " + e.getMessage());
                    Logging.e(e);
                } catch (IOException e) {
                    Logging.e("Error accessing file: " + e.getMessage());
                    Logging.e(e);
                } catch (Exception ex) {
                    Logging.e("Camera keyboard errorL: %s", ex.getMessage());
                    // A taller mKeyboardHeight than the rotated image, among other failures, lands
                    // here, where only the preview is restarted.
                    if (mCamera != null) {
                        mCamera.startPreview();
                    }
                } finally {
                    if (fos != null) {
                        try {
                            fos.close();
                        } catch (IOException e) {
                            Logging.e(e);
                        }
                    }
                }
            }
        });
    }


    /**
     * Switches between id 0 and 1 and ignores the request while an open is in flight. The error
     * case shows the no-camera view with the retry button.
     */
    public void changeCamera() {
        if (mIsLoadingCamera) {
            return;
        }
        if (mCameraID == 0) {
            mCameraID = 1;
        } else {
            mCameraID = 0;
        }
        // In Video mode the recorder is rebuilt because it was built around the previous camera
        // object.
        safeCameraOpen(mCameraID, new OnOpenCameraComplete() {
            @Override
            public void onOpened() {
                mCameraPreview.setCamera(mCamera);
                if (mMode == MODE.Video) {
                    releaseMediaRecorder();
                    setUpVideoRecord();
                }
            }

            @Override
            public void onError() {
                mNoCameraView.setText(R.string.can_not_connect_camera);
                hideLoading(false);
            }
        });
    }

    /**
     * Only acts while recording; the recording is stopped synchronously and its file is deleted
     * rather than sent.
     */
    public void forceStopRecordVideo() {
        if (mVideoRecorder != null && mVideoRecorder.isRecording()) {
            mVideoRecorder.pauseSync(false);
            cancelTimer();
            onStopRecordVideo();
            releaseMediaRecorder();
            deleteRecordFile();
            Logging.e("Force stop recording video");
        }
    }

    /**
     * On success, the preview is shown and dragging is re-enabled; on failure, the no-camera text
     * and retry button are shown instead. The loader is hidden in both cases.
     */
    public void hideLoading(boolean isSuccess) {
        if (mOnDragListener != null && isSuccess) {
            mOnDragListener.onEnableDrag();
            mOnDragListener.onUnLockDrag();
        }
        mLoader.setVisibility(View.GONE);
        if (isSuccess) {
            mPreview.setVisibility(View.VISIBLE);
            mNoCameraView.setVisibility(View.GONE);
            mReTry.setVisibility(View.GONE);
        } else {
            mPreview.setVisibility(View.GONE);
            mNoCameraView.setVisibility(View.VISIBLE);
            mReTry.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void inActive() {
        // The first call is skipped, so the first inActive releases neither the camera nor the
        // preview.
        if (!mFirstInActive) {
            releaseCameraAndPreview();
            if (mPreview != null) {
                mPreview.removeView(mCameraPreview);
            }
        } else {
            mFirstInActive = false;
        }
        super.inActive();
    }

    @Override
    public void inflatLayout() {
        mLayoutInflater.inflate(R.layout.keyboard_camera, this);
        mNoCameraView = (TextView) findViewById(R.id.no_camera);
        mLoader = (ProgressBar) findViewById(R.id.loader);
        mReTry = (ImageButton) findViewById(R.id.retry);
        mPreview = (RelativeLayout) findViewById(R.id.camera_preview);
        // The retry icon is tinted grey with SRC_IN, which keeps the icon's shape and replaces its
        // colour.
        Drawable d = getContext().getResources().getDrawable(R.drawable.ic_action_sync);
        d.setColorFilter(getContext().getResources().getColor(R.color.grey_500), PorterDuff.Mode.SRC_IN);
        mReTry.setImageDrawable(d);
        mCameraPreview = new CameraPreview(getContext());
        mCameraPreview.setFocusListener(this);
        mPreview.addView(mCameraPreview);
        mReTry.setOnClickListener(this);
    }

    @Override
    public void initData() {
        // Returns when an open is already pending or a camera is held, so repeated calls cannot
        // start two opens.
        if (mIsLoadingCamera || mCamera != null) {
            return;
        }
        Logging.e("Init camera");
        showLoading();
        // With no camera feature at all, no open is attempted and the no-camera message with retry
        // is shown.
        if (checkCameraHardware(mActivity)) {
            if (mAvailableCamera[0]) {
                mCameraID = 0;
            } else {
                mCameraID = 1;
            }
            safeCameraOpen(mCameraID, new OnOpenCameraComplete() {
                @Override
                public void onOpened() {

                    startCameraPreview();
                    if (mMode == MODE.Video) {
                        setUpVideoRecord();
                    }

                    hideLoading(true);
                    mIsInited = true;
                }

                @Override
                public void onError() {
                    mNoCameraView.setText(R.string.can_not_connect_camera);
                    hideLoading(false);
                }
            });
        } else {
            mNoCameraView.setText(R.string.no_camera_found);
            hideLoading(false);
        }
    }

    @Override
    public void onFocusOnTouch(int x, int y) {

    }

    @Override
    public void onFocused() {

    }

    @Override
    public void onPause() {
        super.onPause();
        // Only an active panel is marked for resume, so a paused but inactive keyboard stays
        // closed.
        if (mIsActive) {
            mWaitToResume = true;
            inActive();
        }
    }

    abstract public void onPauseRecordVideo();

    @Override
    public void onResume() {
        super.onResume();
        if (mWaitToResume) {
            mWaitToResume = false;
            // active runs 500 ms after resume instead of immediately.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    active();
                }
            }, 500);
        }
    }

    abstract public void onStartRecordVideo();

    abstract public void onStopRecordVideo();

    abstract public void onUpdateRecordTime(long time);

    abstract public void onWritingVideoToFile();

    /**
     * onWritingToFile stops the time counter while the file is written; onPaused notifies the
     * subclass and releases the recorder.
     */
    public void pauseRecordVideo() {
        mVideoRecorder.pauseAsync(new VideoRecorder.OnPauseListener() {
            @Override
            public void onException(Exception e) {
                Logging.e("Pause record vide error: %s", e.getMessage());
            }

            @Override
            public void onPaused(String result) {
                Logging.e("Record video paused: %s", result);
                onPauseRecordVideo();
                releaseMediaRecorder();
            }

            @Override
            public void onWritingToFile() {
                cancelTimer();
                onWritingVideoToFile();
            }
        });
    }

    @Override
    protected void setName() {
        mName = "SampleKeyboardCamera";
    }

    public void setUpVideoRecord() {
        Logging.e("Setup new video record");
        // A new output file path is taken for each recorder, so every saved video gets its own
        // file.
        mVideoRecordingFilePath = FileUtil.getRecordVideoFile().getAbsolutePath();
        // The recorder is sized from the preview's current width and height, so the preview should
        // be laid out before this runs.
        mVideoRecorder = VideoRecorder.build(getContext(), mVideoRecordingFilePath, mCamera, mCameraPreview.getWidth(), mCameraPreview.getHeight());
        mRecordTime = 0;
        // Called here so subclasses reset their recording controls to the stopped state for the
        // new recorder.
        onStopRecordVideo();
    }

    /**
     * Drag is disabled and locked while loading, and every view except the loader is hidden until
     * hideLoading decides what to show.
     */
    public void showLoading() {
        if (mOnDragListener != null) {
            mOnDragListener.onDisableDrag();
            mOnDragListener.onLockDrag();
        }
        mLoader.setVisibility(View.VISIBLE);
        mNoCameraView.setVisibility(View.GONE);
        mReTry.setVisibility(View.GONE);
        mPreview.setVisibility(View.GONE);
    }

    public void startCameraPreview() {
        // The CameraInfo is set before the camera, so the preview has the orientation when it gets
        // the camera.
        mCameraPreview.setCameraInfo(mCameraInfo);
        mCameraPreview.setCamera(mCamera);
    }

    /**
     * On failure the recorder is released; on success the subclass is told and the timer starts
     * counting.
     */
    public void startRecordVideo() {
        mVideoRecorder.start(new VideoRecorder.OnStartListener() {
            @Override
            public void onException(Exception e) {
                Logging.e("Error when start record video: %s", e.getMessage());
                releaseMediaRecorder();
            }

            @Override
            public void onStarted() {
                Logging.e("Start record video success");
                onStartRecordVideo();
                startTimer();
            }
        });
    }

    /**
     * A new Timer is created only when none exists; cancelTimer nulls it so that the next start
     * builds a fresh one.
     */
    public void startTimer() {
        if (mTimer == null) {
            mTimer = new Timer();
        }
        // Ticks every 10 ms on the timer thread and posts each new count to the UI thread for
        // onUpdateRecordTime.
        mTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                mRecordTime++;
                mActivity.runOnUiThread(new Runnable() {
                    public void run() {
                        onUpdateRecordTime(mRecordTime);
                    }
                });
            }
        }, 10, 10);
    }

    /**
     * Once the recording is written, the timer stops, the recorder is released, and the file is
     * sent only if it exists. A new recorder is then set up so the next recording can start
     * straight away.
     */
    public void stopAndSaveRecordVideo() {
        mVideoRecorder.pauseAsync(new VideoRecorder.OnPauseListener() {
            @Override
            public void onException(Exception e) {
                Logging.e("Stop record video error: %s", e.getMessage());
            }

            @Override
            public void onPaused(String videoFile) {
                Logging.e("Write video to file complete. %s", videoFile);
                cancelTimer();
                onStopRecordVideo();
                releaseMediaRecorder();
                File f = new File(videoFile);
                if (f.exists()) {
                    sendData(Uri.fromFile(f));
                }
                setUpVideoRecord();
            }

            @Override
            public void onWritingToFile() {
                onWritingVideoToFile();
            }
        });
    }

    @Override
    public void updateData() {

    }

    public enum MODE {Video, Photo}

    /**
     * Used by safeCameraOpen, which calls one of these on the UI thread, and only while the panel
     * is still active.
     */
    public interface OnOpenCameraComplete {
        void onError();

        void onOpened();
    }
}
