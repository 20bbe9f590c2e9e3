/*
 * Shows a camera's preview on this view's surface. The holder calls back into this class, and
 * startPreview runs only when a camera is set and the surface exists. So whichever comes last,
 * setCamera or surfaceCreated, starts the preview. surfaceDestroyed stops the preview but keeps
 * the camera, so a new surface starts it again. A tap asks for autofocus and reports to the
 * FocusListener, and camera errors are logged rather than thrown.
 */
package com.mivavan.keyboard.CustomViews;

import android.content.Context;
import android.hardware.Camera;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

import com.mivavan.keyboard.Util.Logging;

/**
 * Shows the preview of the camera set with setCamera; a tap asks the camera to focus.
 */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {

    /**
     * onFocusOnTouch gets the tap point before focusing; onFocused comes when autofocus ends,
     * whether or not it succeeded.
     */
    public interface FocusListener {
        void onFocusOnTouch(int x, int y);

        void onFocused();
    }

    private Camera mCamera;
    /**
     * Only used for orientation; without it the preview rotation is 0.
     */
    private Camera.CameraInfo mCameraInfo;
    private FocusListener mFocusListener;
    /**
     * True between surfaceCreated and surfaceDestroyed.
     */
    private boolean mHasSurface;

    public CameraPreview(Context context) {
        super(context);
        getHolder().addCallback(this);
    }

    public void setFocusListener(FocusListener focusListener) {
        mFocusListener = focusListener;
    }

    public void setCameraInfo(Camera.CameraInfo cameraInfo) {
        mCameraInfo = cameraInfo;
    }

    /**
     * Stops the preview of the camera shown so far and, when camera is not null and the surface
     * exists, starts camera's preview here.
     */
    public void setCamera(Camera camera) {
        // A different camera has its preview stopped; passing null stops it and leaves no preview.
        if (mCamera != null && mCamera != camera) {
            try {
                mCamera.stopPreview();
            } catch (Exception e) {
                Logging.e(e);
            }
        }
        mCamera = camera;
        startPreview();
    }

    private void startPreview() {
        if (mCamera == null || !mHasSurface) {
            return;
        }
        try {
            // Stopping first lets surfaceChanged call this again while a preview is running.
            mCamera.stopPreview();
            mCamera.setPreviewDisplay(getHolder());
            mCamera.setDisplayOrientation(getDisplayOrientation());
            mCamera.startPreview();
        } catch (Exception e) {
            Logging.e("Start camera preview fail: %s", e.getMessage());
        }
    }

    private int getDisplayOrientation() {
        if (mCameraInfo == null) {
            return 0;
        }
        // The display rotation constant, 0 to 3, times 90 gives degrees.
        int degrees = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay().getRotation() * 90;
        if (mCameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // The front camera is mirrored: orientation 270 with the display at 0 gives 360 - 270
            // = 90.
            return (360 - (mCameraInfo.orientation + degrees) % 360) % 360;
        }
        // Back camera: orientation 90 with the display at 90 gives 0, and with the display at 0
        // gives 90.
        return (mCameraInfo.orientation - degrees + 360) % 360;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Reacts only when the finger lifts, and only with a camera set.
        if (event.getAction() == MotionEvent.ACTION_UP && mCamera != null) {
            if (mFocusListener != null) {
                mFocusListener.onFocusOnTouch((int) event.getX(), (int) event.getY());
            }
            try {
                // If autoFocus throws, the error is logged and onFocused never comes.
                mCamera.autoFocus(new Camera.AutoFocusCallback() {
                    @Override
                    public void onAutoFocus(boolean success, Camera camera) {
                        if (mFocusListener != null) {
                            mFocusListener.onFocused();
                        }
                    }
                });
            } catch (Exception e) {
                Logging.e(e);
            }
        }
        // Consuming every touch makes sure ACTION_UP arrives.
        return true;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        mHasSurface = true;
        startPreview();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        startPreview();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Cleared first, so a later setCamera does not attach to a surface that is gone.
        mHasSurface = false;
        if (mCamera != null) {
            try {
                mCamera.stopPreview();
            } catch (Exception e) {
                Logging.e(e);
            }
        }
    }
}
