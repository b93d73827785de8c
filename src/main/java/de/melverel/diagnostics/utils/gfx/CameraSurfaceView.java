package de.melverel.diagnostics.utils.gfx;

import android.app.Activity;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import de.melverel.diagnostics.utils.io.Logger;

import java.io.IOException;

/**
 * A SurfaceView that shows the preview of a camera. The preview starts as soon as both the camera
 * and the surface are there. Opening and releasing the camera stays with the caller.
 */
public class CameraSurfaceView extends SurfaceView implements SurfaceHolder.Callback {

    private static final String TAG = "CameraSurfaceView";

    private Camera mCamera;
    private boolean bSurfaceReady = false;

    public CameraSurfaceView(Activity activity) {
        super(activity);
        getHolder().addCallback(this);
        // needed for the camera preview before API 11
        getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }

    /**
     * Sets the camera whose preview is shown, and starts its preview if the surface exists.
     * null detaches the current camera without stopping it.
     */
    public void setCamera(Camera camera) {
        mCamera = camera;
        if (mCamera != null && bSurfaceReady)
            startPreview(getHolder());
    }

    /**
     * Stops the preview and detaches the camera, so that the caller can release it.
     */
    public void pause() {
        if (mCamera != null) {
            try {
                mCamera.stopPreview();
            } catch (Exception e) {
                Logger.error(TAG, "Could not stop preview: " + e);
            }
            mCamera = null;
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        bSurfaceReady = true;
        if (mCamera != null)
            startPreview(holder);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        if (mCamera == null || holder.getSurface() == null)
            return;
        // the preview has to be restarted for a changed surface
        try {
            mCamera.stopPreview();
        } catch (Exception e) {
            // preview was not running
        }
        startPreview(holder);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        bSurfaceReady = false;
        if (mCamera != null) {
            try {
                mCamera.stopPreview();
            } catch (Exception e) {
                Logger.error(TAG, "Could not stop preview: " + e);
            }
        }
    }

    private void startPreview(SurfaceHolder holder) {
        try {
            mCamera.setPreviewDisplay(holder);
            mCamera.startPreview();
        } catch (IOException | RuntimeException e) {
            Logger.error(TAG, "Could not start preview: " + e);
        }
    }
}
