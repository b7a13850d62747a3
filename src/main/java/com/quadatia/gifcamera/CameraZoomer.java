/*
 * Converts a zoom factor between 1 and 2 into one of the camera's integer zoom steps and applies
 * it either at once or as an animation driven by a Handler. setCameraZoom stores the target and
 * the camera, and setCameraInternal writes a zoom and records it. The runnable reposts itself
 * every ANIM_PERIOD ms, stepping from the last applied zoom toward the target, until _animTime has
 * passed.
 */
package com.quadatia.gifcamera;

import android.hardware.Camera;
import android.os.Handler;

public class CameraZoomer {

	private static final int ANIM_PERIOD = 40;
	private int _currentZoom = 0;
	private int _requestedZoom = 0;
	private long _animTime = 400;
	private boolean _finished = true;
	AnimatedZoomRunnable _worker = new AnimatedZoomRunnable();
	private Handler _handler = new Handler();
	private Camera _camera;
	private long _prevFrameTime;

	public void setCameraZoom(float zoom, Camera camera, boolean animated) {
		if (camera == null) return;
		
		Camera.Parameters params = camera.getParameters();
		if (params == null || !params.isZoomSupported()) return;

		if (zoom > 2) zoom = 2;
		if (zoom < 1) zoom = 1;
		// For example, 1.5 with a maximum zoom of 30 gives 0.5 * 30 + 0.5 = 15.5, which is
		// truncated to 15.
		int requestZoom = (int) ((zoom - 1) * params.getMaxZoom() + 0.5f);
		if (Math.abs(_requestedZoom - requestZoom) < 1) return;

		_requestedZoom = requestZoom;

		_camera = camera;

		if (!animated) setCameraInternal(_requestedZoom);
		else if (_finished) {
			_finished = false;
			_prevFrameTime = System.currentTimeMillis();
			_handler.post(_worker);
		}
	}

	private void setCameraInternal(int zoom) {
		Camera.Parameters params = _camera.getParameters();
		if (params != null) {
			params.setZoom(zoom);
			try {
				_camera.setParameters(params);
				// Recorded only when the camera took the new zoom.
				_currentZoom = zoom;
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}
	}

	class AnimatedZoomRunnable implements Runnable {
		public void run() {
			long currentTime = System.currentTimeMillis();
			long passedTime = currentTime - _prevFrameTime;
			if (passedTime >= _animTime) {
				_finished = true;
				float progress = 1;
				setCameraInternal((int) ((_requestedZoom - _currentZoom) * progress + _currentZoom));
			} else {
				float progress = ((float) passedTime) / _animTime;
				setCameraInternal((int)((_requestedZoom - _currentZoom) * progress + _currentZoom));
				_handler.postDelayed(this, ANIM_PERIOD);
			}
		}
	}
}
