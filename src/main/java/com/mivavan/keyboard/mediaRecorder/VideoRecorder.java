/*
 * Records camera video in segments that can be paused and resumed, collecting them into one target
 * MP4 file. start and pauseAsync each run an AsyncTask. The start task hands the camera to a new
 * MediaRecorder that writes to a fixed temp file in the external cache. The pause task stops it
 * and appends that temp file onto the target through Mp4ParserWrapper. Status changes and listener
 * callbacks happen in each task's onPostExecute on the UI thread, and release frees the recorder
 * and relocks the camera.
 */
package com.mivavan.keyboard.mediaRecorder;

import android.content.Context;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.AsyncTask;

import com.mivavan.keyboard.Util.Logging;

import java.io.File;
import java.io.IOException;

public class VideoRecorder {
    private Context mContext;
    private Camera mCamera;
    private MediaRecorder mMediaRecorder;
    /**
     * Starts as STATUS_UNKNOWN. It becomes STATUS_RECORDING or STATUS_RECORD_PAUSED when a task
     * succeeds and STATUS_READY_TO_RECORD when either task fails; pauseSync leaves it unchanged.
     */
    private Status mStatus;
    private String mTargetRecordFileName;

    private int mWidth, mHeight;

    public interface OnException {
        void onException(Exception e);
    }

    public interface OnStartListener extends OnException {
        void onStarted();
    }

    public interface OnPauseListener extends OnException {
        void onWritingToFile();
        void onPaused(String outputFilePath);
    }

    public enum Status {
        STATUS_UNKNOWN,
        STATUS_READY_TO_RECORD,
        STATUS_RECORDING,
        STATUS_RECORD_PAUSED
    }

    private void setStatus(Status status) {
        this.mStatus = status;
    }


    /**
     * Private, so instances come only from build; nothing is opened here, and the camera is not
     * touched until start.
     */
    private VideoRecorder(Context context, String fileRecordName, Camera camera, int w, int h) {
        this.mContext = context;
        this.mTargetRecordFileName = fileRecordName;
        this.mCamera = camera;
        setStatus(Status.STATUS_UNKNOWN);

        this.mWidth = w;
        this.mHeight = h;
    }

    class StartRecordVideoTask extends AsyncTask<OnStartListener, Void, Exception> {
        private OnStartListener mOnStartListener;

        @Override
        protected Exception doInBackground(OnStartListener... params) {
            Exception exception = null;
            try {
                mOnStartListener = params[0];

                // Step 1: Unlock and set camera to MediaRecorder
                mMediaRecorder = new MediaRecorder();
                // The camera is unlocked before setCamera so MediaRecorder can drive it; release
                // locks it again.
                mCamera.unlock();
                mMediaRecorder.setCamera(mCamera);

                // Step 2: Set sources
                mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
                mMediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);

                // Step 3: Set a CamcorderProfile
                mMediaRecorder.setProfile(CamcorderProfile.get(CamcorderProfile.QUALITY_HIGH));

                // Every segment is written to the same temp path, so each start overwrites the
                // previous segment, which the pause step has already appended to the target.
                mMediaRecorder.setOutputFile(getTemporaryFileName());

                mMediaRecorder.prepare();

                mMediaRecorder.start();

            } catch (IllegalStateException e) {
                Logging.e("IllegalStateException preparing MediaRecorder: %s", e.getMessage());
                Logging.e(e);
                exception = e;
            } catch (IOException e) {
                Logging.e("IOException preparing MediaRecorder: %s", e.getMessage());
                Logging.e(e);
                exception = e;
            } catch (RuntimeException e) {
                Logging.e("RuntimeException preparing MediaRecorder: %s", e.getMessage());
                Logging.e(e);
                exception = e;
            }


            return exception;
        }

        @Override
        protected void onPostExecute(Exception e) {
            super.onPostExecute(e);

            if(e == null) {
                setStatus(VideoRecorder.Status.STATUS_RECORDING);
                // Runs on the UI thread, so the listener receives onStarted or onException there.
                mOnStartListener.onStarted();
            }
            else {
                setStatus(VideoRecorder.Status.STATUS_READY_TO_RECORD);
                mOnStartListener.onException(e);
            }
        }
    }

    class PauseRecordVideoTask extends AsyncTask<OnPauseListener, Integer, Exception> {
        private OnPauseListener mOnPauseListener;

        @Override
        protected Exception doInBackground(OnPauseListener... params) {
            mOnPauseListener = params[0];

            Exception exception = null;
            try {
                mMediaRecorder.stop();
                // Unlike onPaused, this callback is invoked on the worker thread, right after
                // stop() returns.
                mOnPauseListener.onWritingToFile();
            } catch (Exception e) {
                exception = e;
                Logging.e("Pause record video fail: %s", e.getMessage());
                Logging.e(e);
            }

            // The merge's boolean result is not checked, so what the listener is told depends only
            // on whether stop() threw.
            if(exception == null) {
                // Try to append temp file and target file
                appendToFile(mTargetRecordFileName, getTemporaryFileName());
            }

            return exception;
        }

        @Override
        protected void onPostExecute(Exception e) {
            super.onPostExecute(e);

            if(e == null) {
                setStatus(VideoRecorder.Status.STATUS_RECORD_PAUSED);
                mOnPauseListener.onPaused(mTargetRecordFileName);
            }
            else {
                setStatus(VideoRecorder.Status.STATUS_READY_TO_RECORD);
                mOnPauseListener.onException(e);
            }
        }
    }

    public static VideoRecorder build(Context context, String targetRecordFileName, Camera camera, int w, int h) {
        return new VideoRecorder(context, targetRecordFileName, camera, w, h);
    }

    public void start(OnStartListener onStartListener) {
        new StartRecordVideoTask().execute(onStartListener);
    }

    public boolean isRecording() {
        return mStatus == Status.STATUS_RECORDING;
    }

    /**
     * Stops on the calling thread and, when asked, appends the segment to the target file.
     * Failures are only printed, and the status is left unchanged.
     */
    public void pauseSync(boolean isWriteToFile) {
        // Stop recording
        try {
            mMediaRecorder.stop();

            if(isWriteToFile) {
                appendToFile(mTargetRecordFileName, getTemporaryFileName());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Resets and releases the recorder and gives the camera back to this process. */
    public void release() {
        // When no recorder exists, nothing happens, so a repeated call changes nothing. The camera
        // is relocked only when a recorder existed, which matches the unlock done in start.
        if (mMediaRecorder != null) {
            mMediaRecorder.reset();
            mMediaRecorder.release();
            mMediaRecorder = null;
            mCamera.lock();
        }
    }

    public void pauseAsync(OnPauseListener onPauseListener) {
        new PauseRecordVideoTask().execute(onPauseListener);
    }

    private void appendToFile(String targetFileName, String tempFileName) {
        Mp4ParserWrapper.append(targetFileName, tempFileName);
    }

    private String getTemporaryFileName() {
        // The temp file sits in the app's external cache directory under a fixed name with no
        // extension.
        File cacheDir = mContext.getExternalCacheDir();
        return cacheDir.getAbsolutePath() + File.separator + "tmp_video_record";
    }
}
