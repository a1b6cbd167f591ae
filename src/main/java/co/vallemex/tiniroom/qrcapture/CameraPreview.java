/*
 * Binds a camera opened elsewhere to this view's surface. The holder callback starts the preview
 * when the surface appears and restarts it on each change; startPreview attaches the display,
 * turns it to portrait, registers the frame callback and, only once per view, starts autofocus.
 * surfaceDestroyed does nothing, so whoever opened the camera must release it.
 */
package co.vallemex.tiniroom.qrcapture;

import android.content.Context;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

/**
 * Shows the camera preview in portrait, hands its frames to previewCb and starts the first autofocus;
 * the activity's autoFocusCb schedules the ones after it. The activity opens and releases the camera.
 */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {
	private Camera mCamera;
	private Camera.PreviewCallback mPreviewCb;
	private Camera.AutoFocusCallback mAutoFocusCb;
	// Set once the first autofocus ran, so a surface change does not start a second focus loop.
	private boolean mFocusStarted = false;

	public CameraPreview(Context ct, Camera camera, Camera.PreviewCallback previewCb, Camera.AutoFocusCallback autoFocusCb) {
		super(ct);
		mCamera = camera;
		mPreviewCb = previewCb;
		mAutoFocusCb = autoFocusCb;
		// The preview therefore starts only once the surface exists, not when the view is
		// constructed.
		getHolder().addCallback(this);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		startPreview(holder);
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		// The preview is stopped before its display changes.
		mCamera.stopPreview();
		startPreview(holder);
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// The camera is already released by the activity's onPause.
	}

	private void startPreview(SurfaceHolder holder) {
		try {
			mCamera.setPreviewDisplay(holder);
		} catch (IOException e) {
			// A failed setPreviewDisplay is only logged; the orientation, callback and preview
			// start calls still run.
			Log.e("CameraPreview", "setPreviewDisplay " + e.getMessage());
		}
		// The sensor is landscape and the screen portrait.
		mCamera.setDisplayOrientation(90);
		mCamera.setPreviewCallback(mPreviewCb);
		mCamera.startPreview();
		if (!mFocusStarted) {
			mFocusStarted = true;
			mCamera.autoFocus(mAutoFocusCb);
		}
	}
}
