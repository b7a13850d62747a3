package com.quadatia.gifcamera.gesturedetectors;

import android.content.Context;
import android.view.MotionEvent;

/**
 * Follows the line between the first two fingers and reports how many degrees it turned since the
 * last event, counter-clockwise on the screen being positive.
 */
public class RotateGestureDetector {

	public interface OnRotateGestureListener {
		boolean onRotate(RotateGestureDetector detector);

		boolean onRotateBegin(RotateGestureDetector detector);

		void onRotateEnd(RotateGestureDetector detector);
	}

	private final OnRotateGestureListener _listener;
	private float _angle;
	private float _delta;
	private boolean _inProgress;

	public RotateGestureDetector(Context context, OnRotateGestureListener listener) {
		_listener = listener;
	}

	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_POINTER_DOWN:
			if (!_inProgress && event.getPointerCount() >= 2) {
				_angle = angle(event);
				_delta = 0;
				_inProgress = _listener.onRotateBegin(this);
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if (_inProgress && event.getPointerCount() >= 2) {
				float angle = angle(event);
				// Screen y grows downwards, so the angle of atan2 grows clockwise.
				_delta = _angle - angle;
				if (_delta > 180) {
					_delta -= 360;
				} else if (_delta < -180) {
					_delta += 360;
				}
				_angle = angle;
				_listener.onRotate(this);
			}
			break;
		case MotionEvent.ACTION_POINTER_UP:
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (_inProgress) {
				_listener.onRotateEnd(this);
				_inProgress = false;
			}
			break;
		}
		return _inProgress;
	}

	private static float angle(MotionEvent event) {
		return (float) Math.toDegrees(Math.atan2(event.getY(1) - event.getY(0), event.getX(1) - event.getX(0)));
	}

	public float getRotationDegreesDelta() {
		return _delta;
	}
}
