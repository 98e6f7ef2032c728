package selrolor.kultur.spotsystem;

import android.content.Context;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * Shows the camera's preview on a surface. The preview starts when the surface is created and
 * restarts when it changes. The owner releases the camera, so nothing here touches the camera
 * when the surface goes away.
 */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {

	private final Camera mCamera;

	public CameraPreview(Context context, Camera camera) {
		super(context);
		mCamera = camera;
		getHolder().addCallback(this);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		try {
			mCamera.setPreviewDisplay(holder);
			mCamera.startPreview();
		} catch (Exception e) {
			Log.d("CameraPreview", "Error starting camera preview", e);
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		try {
			mCamera.stopPreview();
			mCamera.setPreviewDisplay(holder);
			mCamera.startPreview();
		} catch (Exception e) {
			Log.d("CameraPreview", "Error restarting camera preview", e);
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
	}
}
