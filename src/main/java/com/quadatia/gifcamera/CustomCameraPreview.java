/*
 * Shows a bitmap rotated by _orientation and scaled to the measured view. When editing is enabled,
 * it also lets the user pinch, rotate and drag the picture, tap to ask for text, and see that text
 * and a frame over it. setBitmap and setThumb fix _size and _rotatedSize; onMeasure derives _scale
 * from them and rebuilds the text layout and clip bounds; onDraw stacks the view scale, the edit
 * matrix, an offset and the orientation rotation. Gesture callbacks and ResetAnimation change
 * scale factor, rotation and focus offsets, and calcMatrix rebuilds _matrixEdit from them.
 */
package com.quadatia.gifcamera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.text.Editable;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewConfiguration;

import com.quadatia.gifcamera.gesturedetectors.MoveGestureDetector;
import com.quadatia.gifcamera.gesturedetectors.RotateGestureDetector;

public class CustomCameraPreview extends View implements RotateGestureDetector.OnRotateGestureListener,
		MoveGestureDetector.OnMoveGestureListener, ScaleGestureDetector.OnScaleGestureListener {

	/**
	 * Text size in bitmap pixels: onMeasure multiplies it by _scale for the preview, while
	 * CanvasTransformations uses it as is on the full-size bitmap.
	 */
	public static final int TEXT_SIZE = 22;

	private static final SpannableStringBuilder HINT_TEXT = new SpannableStringBuilder(
			"Click to insert text.");

	private MoveGestureDetector _moveGestureDetector;
	private RotateGestureDetector _rotateGestureDetector;
	private ScaleGestureDetector _scaleGestureDetector;

	private Bitmap _bmp;
	private Bitmap _thumb;
	private Matrix _matrix;
	private Paint _paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
	private RectF _size;
	private RectF _rotatedSize;
	private int _orientation;
	private int _leftOffset;
	/**
	 * View pixels per rotated-bitmap pixel; onMeasure overwrites this starting value of 2.
	 */
	private float _scale = 2;

	/**
	 * -1 until a position is assigned; setBitmapFromPlayer shows the player frame only when the
	 * positions match and falls back to the thumb otherwise.
	 */
	private int _gridViewPosition = -1;
	private boolean _fillParent = true;

	private RectF _clipBound = new RectF();
	private RectF _frameBound = new RectF();

	private float _scaleFactor = 1.0f;
	private float _rotation;
	private float _focusY = 0;
	private float _focusX = 0;
	private boolean _editEnabled = false;
	private boolean _trackMovement = false;

	/**
	 * Set by the first calcMatrix call and never cleared in this class, so the start focus stays
	 * fixed after that.
	 */
	private boolean _startScrollPointSet = false;
	private float _startFocusX;
	private float _startFocusY;
	private Editable _text;

	private TextPaint _textPaint = new TextPaint();
	private Matrix _matrixEdit;
	private StaticLayout _textLayout;

	private boolean _clickDown;
	private float _clickDownX;
	private float _clickDownY;
	private long _clickTime;
	private Listener _listener;

	interface Listener {
		void changeText();
	}

	public CustomCameraPreview(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public CustomCameraPreview(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public CustomCameraPreview(Context context) {
		super(context);
		init();
	}

	void setListener(Listener listener) {
		_listener = listener;
	}

	void setBitmapFromPlayer(Bitmap bmp, int position) {
		if (_gridViewPosition == position) {
			setBitmap(bmp);
		} else {
			setBitmap(_thumb);
		}
	}

	public void setFillParent(boolean enabled) {
		_fillParent = enabled;
	}

	/**
	 * A null bitmap gives a zero size and no redraw. calcRotatedSize computes only when
	 * _rotatedSize is null, so a bitmap of a new size keeps the old rotated bounds unless setThumb
	 * or recalcSizes cleared them.
	 */
	void setBitmap(Bitmap bmp) {
		if (_size == null)
			_size = new RectF();
		_bmp = bmp;
		if (bmp == null) {
			_size.set(0, 0, 0, 0);
		} else {
			_size.set(0, 0, _bmp.getWidth(), _bmp.getHeight());
			postInvalidate();
		}
		calcRotatedSize();
	}

	public void setGridViewPosition(int position) {
		_gridViewPosition = position;
	}

	public void init() {
		_rotateGestureDetector = new RotateGestureDetector(getContext(), this);
		_moveGestureDetector = new MoveGestureDetector(getContext(), this);
		_scaleGestureDetector = new ScaleGestureDetector(getContext(), this);
		_text = HINT_TEXT;
		_textPaint.setColor(Color.WHITE);
		_paint.setColor(0xff33b5e5);
		_paint.setStyle(Paint.Style.STROKE);
		float frameWidth = getResources().getDimension(R.dimen.frame_stroke_width);
		_paint.setStrokeWidth(frameWidth);

		initAccelerationVariables();
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// Offset in bitmap units that centres the picture when the view is wider than it; for
		// example, width 1000, _scale 2 and rotated width 400 give (500 - 400) / 2 = 50.
		_leftOffset = 0;

		if (_rotatedSize != null) {
			if (getWidth() / _scale > _rotatedSize.width()) {
				_leftOffset = (int) ((getWidth() / _scale - _rotatedSize
						.width()) / 2);
			}
		}
		buildClipBound();
	}

	/**
	 * Clip bounds in view pixels, centred horizontally and aligned to the top; the frame is inset
	 * by half its stroke so that the whole stroke stays inside the clip.
	 */
	private void buildClipBound() {
		if (_rotatedSize != null) {
			float scaledWidth = _rotatedSize.width() * _scale;
			float scaledHeight = _rotatedSize.height() * _scale;
			float scaledLeftOffset = (getWidth() - scaledWidth) / 2;
			_clipBound.set(scaledLeftOffset, 0, scaledLeftOffset + scaledWidth, scaledHeight);
			float halfFrameWidth = getResources().getDimension(R.dimen.frame_stroke_width) / 2;
			_frameBound.set(
					_clipBound.left + halfFrameWidth,
					_clipBound.top + halfFrameWidth,
					_clipBound.right - halfFrameWidth,
					_clipBound.bottom - halfFrameWidth);
		}
	}

	public void enableEdit(boolean enable) {
		_editEnabled = enable;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (_bmp != null && _rotatedSize != null && !_bmp.isRecycled()) {
			canvas.save();

			if (_editEnabled) {
				canvas.clipRect(_clipBound);
			}

			// Bitmap coordinates pass through these steps in reverse order: rotation about the
			// bitmap centre, a shift that brings the rotated bounds to the origin plus
			// _leftOffset, the edit matrix, then the view scale.
			canvas.scale(_scale, _scale);

			if (_matrixEdit != null) {
				canvas.concat(_matrixEdit);
			}

			canvas.translate(-_rotatedSize.left + _leftOffset, -_rotatedSize.top);

			canvas.rotate(_orientation, _size.width() / 2, _size.height() / 2);
			canvas.drawBitmap(_bmp, null, _size, _paint);

			// Restoring also removes the clip, so the frame and text below are drawn in plain view
			// pixels without the edit matrix.
			canvas.restore();

			if (_editEnabled) {
				canvas.drawRect(_frameBound, _paint);
			}

			if (_editEnabled && _textLayout != null) {
				canvas.translate(0, _rotatedSize.height() * _scale - _textLayout.getHeight());
				_textLayout.draw(canvas);
			}
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (_size == null || _rotatedSize == null) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			return;
		}

		// Sizes the view to the aspect ratio of the rotated bitmap. For a 400x300 bitmap and a
		// 1080x1920 request, calcReqWidth is 2560 and calcReqHeight is 810. Filling the parent
		// gives 2560x1920; otherwise the result is 1080x810, and _scale becomes 2.7.
		int reqWidth = MeasureSpec.getSize(widthMeasureSpec);
		int reqHeight = MeasureSpec.getSize(heightMeasureSpec);
		float wToH = _rotatedSize.width() / _rotatedSize.height();
		int calcReqWidth = (int) (reqHeight * wToH);
		int calcReqHeight = (int) (reqWidth / wToH);
		int resultW = (int) _rotatedSize.width();
		int resultH = (int) _rotatedSize.height();

		// calculate scale and width
		if (calcReqHeight <= reqHeight) {
			if (_fillParent) {
				resultH = reqHeight;
				resultW = calcReqWidth;
			} else {
				resultH = calcReqHeight;
				resultW = reqWidth;
			}
		} else if (calcReqWidth <= reqWidth) {
			if (_fillParent) {
				resultH = calcReqHeight;
				resultW = reqWidth;
			} else {
				resultH = reqHeight;
				resultW = calcReqWidth;
			}
		}

		widthMeasureSpec = MeasureSpec.makeMeasureSpec(resultW,
				MeasureSpec.EXACTLY);
		heightMeasureSpec = MeasureSpec.makeMeasureSpec(resultH,
				MeasureSpec.EXACTLY);
		// The result height follows from the aspect ratio, so this width-based scale also holds
		// vertically, up to truncation.
		_scale = resultW / _rotatedSize.width();
		_textPaint.setTextSize(TEXT_SIZE * _scale);
		// Both calls need _rotatedSize, which the early return above guarantees.
		generateLayout();
		buildClipBound();

		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	/**
	 * Bounding box of _size rotated about its centre. For 640x480 at 90 degrees it is left 80, top
	 * -80, right 560, bottom 560, which onDraw shifts back to the origin. Needs _size, which
	 * setBitmap creates.
	 */
	private void calcRotatedSize() {
		if (_rotatedSize == null) {
			_rotatedSize = new RectF();
			if (_matrix == null)
				_matrix = new Matrix();
			_matrix.reset();
			_matrix.setRotate(_orientation, _size.width() / 2,
					_size.height() / 2);
			_matrix.mapRect(_rotatedSize, _size);
		}
	}

	/**
	 * onDraw uses the new angle at once, but the rotated bounds change only after _rotatedSize is
	 * cleared, as setThumb with a different size or recalcSizes do.
	 */
	public void setOrientation(int orientation) {
		_orientation = orientation;
	}

	/**
	 * A thumb whose size differs from the current one clears both sizes so that setBitmap
	 * recomputes them and the layout runs again.
	 */
	public void setThumb(Bitmap bmp) {
		_thumb = bmp;
		if (_size != null
				&& (bmp == null || (bmp.getWidth() != _size.width() || bmp
						.getHeight() != _size.height()))) {
			_size = null;
			_rotatedSize = null;
			requestLayout();
		}
		setBitmap(bmp);
	}

	public void switchThumb() {
		// _size is kept, so the thumb is drawn stretched into the current bounds.
		_bmp = _thumb;
		postInvalidate();
	}

	public void recalcSizes() {
		// Until setBitmap runs again after this, onMeasure takes the default path and onDraw draws
		// nothing.
		postDelayed(new Runnable() {
			@Override
			public void run() {
				_rotatedSize = null;
				_size = null;
				requestLayout();
			}
		}, 200);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean result = false;
		if (!_editEnabled) {
			result = super.onTouchEvent(event);
		} else {
			// The non-short-circuit |= makes every detector and the click detector see each event;
			// the result is true if any of them consumed it.
			result |= _scaleGestureDetector.onTouchEvent(event);
			result |= _rotateGestureDetector.onTouchEvent(event);
			result |= _moveGestureDetector.onTouchEvent(event);
			result |= detectClick(event);
		}
		return result;
	}

	/**
	 * A tap is one pointer going down and up within the tap timeout and the touch slop; any event
	 * with several pointers cancels it. Returning true on ACTION_DOWN keeps the rest of the
	 * gesture coming to this view.
	 */
	public boolean detectClick(MotionEvent event) {
		boolean result = false;
		if (event.getPointerCount() != 1) {
			_clickDown = false;
		} else if (event.getAction() == MotionEvent.ACTION_DOWN) {
			_clickDownX = event.getX();
			_clickDownY = event.getY();
			_clickDown = true;
			_clickTime = System.currentTimeMillis();
			result = true;
		} else if (event.getAction() == MotionEvent.ACTION_UP) {
			if (_listener != null && _clickDown) {
				float xd = event.getX() - _clickDownX;
				float yd = event.getY() - _clickDownY;
				float distance = (float) Math.sqrt(xd * xd + yd * yd);
				int clickTime = (int) (System.currentTimeMillis() - _clickTime);

				if (clickTime <= ViewConfiguration.getTapTimeout() &&
						distance <= ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
					_listener.changeText();
					result = true;
				}
			}
		}
		return result;
	}

	@Override
	public boolean onScale(ScaleGestureDetector detector) {
		_scaleFactor *= detector.getScaleFactor();

		// Don't let the object get too small or too large.
		_scaleFactor = Math.max(0.5f, Math.min(_scaleFactor, 3.0f));

		calcMatrix();

		return true;
	}

	@Override
	public boolean onScaleBegin(ScaleGestureDetector detector) {
		_trackMovement = true;
		return true;
	}

	@Override
	public void onScaleEnd(ScaleGestureDetector detector) {
		_trackMovement = false;
	}

	@Override
	public boolean onMove(MoveGestureDetector detector) {
		// Movement counts only while a scale or rotate gesture is active, so a one-finger drag
		// does not pan.
		if (!_trackMovement)
			return false;

		PointF delta = detector.getFocusDelta();
		// The delta is in view pixels; dividing by _scale gives bitmap units, because the edit
		// matrix is applied inside canvas.scale.
		_focusX += delta.x / _scale;
		_focusY += delta.y / _scale;

		calcMatrix();
		return true;
	}

	@Override
	public boolean onMoveBegin(MoveGestureDetector detector) {
		return true;
	}

	@Override
	public void onMoveEnd(MoveGestureDetector detector) {
	}

	@Override
	public boolean onRotate(RotateGestureDetector detector) {
		_rotation -= detector.getRotationDegreesDelta();
		calcMatrix();
		return true;
	}

	@Override
	public boolean onRotateBegin(RotateGestureDetector detector) {
		_trackMovement = true;
		return true;
	}

	@Override
	public void onRotateEnd(RotateGestureDetector detector) {
		_trackMovement = false;
	}

	/**
	 * Scales, rotates about the scaled centre, then translates that centre onto the fixed start
	 * point plus the focus offset. For a 400x300 rotated size with a first factor of 1.1, the
	 * start is (220, 165); at factor 2 the centre (400, 300) is moved by (-180, -135).
	 */
	private void calcMatrix() {
		float scaledImageCenterX = _rotatedSize.width() * _scaleFactor / 2;
		float scaledImageCenterY = _rotatedSize.height() * _scaleFactor / 2;

		if (!_startScrollPointSet) {
			_startScrollPointSet = true;
			_startFocusX = scaledImageCenterX;
			_startFocusY = scaledImageCenterY;
		}

		if (_matrixEdit == null) {
			_matrixEdit = new Matrix();
		}

		_matrixEdit.reset();
		_matrixEdit.postScale(_scaleFactor, _scaleFactor);
		_matrixEdit.postRotate(_rotation, scaledImageCenterX, scaledImageCenterY);
		_matrixEdit.postTranslate(
				_startFocusX + _focusX - scaledImageCenterX,
				_startFocusY + _focusY - scaledImageCenterY);
		invalidate();
	}

	/**
	 * True once any gesture or reset has built the matrix; nothing here sets it back to null.
	 */
	public boolean hasTransformations() {
		return _matrixEdit != null;
	}

	public boolean isTextChanged() {
		return !_text.equals(HINT_TEXT);
	}

	public float getScale() {
		return _scaleFactor;
	}

	public float getRotation() {
		return _rotation;
	}

	public float getTranslateX() {
		return _focusX;
	}

	public float getTranslateY() {
		return _focusY;
	}

	/**
	 * Null or empty text restores the hint. generateLayout reads _rotatedSize, so a bitmap must
	 * already be set.
	 */
	public void setUserText(Editable text) {
		if (text == null || text.length() == 0)
			_text = HINT_TEXT;
		else
			_text = text;
		generateLayout();
	}

	private void generateLayout() {
		if (_text != null) {
			_textLayout = new StaticLayout(_text, _textPaint,
					(int) (_rotatedSize.width() * _scale), Layout.Alignment.ALIGN_CENTER, 1, 0, false);
		}
	}

	public CharSequence getUserText() {
		return _text;
	}

	// Constant acceleration and deceleration
	private float _acceleratePercent;
	private float _decelaratePercent;

	// It will use the following to calculate acceleration
	private float _acceleration;
	private float _topSpeed;
	private float _accelerationPath;
	private float _constantPath;

	/**
	 * Eases progress with constant acceleration over the first a of the time and constant
	 * deceleration over the last b, scaled so the total path is 1. With 0.6 and 0.4, den is -0.68,
	 * acceleration is about 2.941, top speed 1.765, acceleration path 0.529 and constant path 0,
	 * since a + b = 1.
	 */
	private void initAccelerationVariables() {
		_acceleratePercent = 0.6f;
		_decelaratePercent = 0.4f;

		float a = _acceleratePercent;
		float b = _decelaratePercent;

		// calculations for acceleration, total path must be 1
		float den = a * a + b * b - 2 * a;

		// acceleration
		_acceleration = -2 / den;

		// top speed
		_topSpeed = -2 * a / den;

		// increase path during acceleration phase
		_accelerationPath = -a * a / den;

		// increase path during constant phase
		_constantPath = (-2 * a + 2 * b * a + 2 * a * a) / den;
	}

	/**
	 * For example, t = 0.3 gives 0.5 * 2.941 * 0.09 = 0.132, and t = 0.8 enters deceleration with
	 * t = 0.2, giving 0.529 + 0.353 - 0.059 = 0.823. If both percents are near zero, progress
	 * stays linear.
	 */
	private float calculateAcceleration(float progress) {
		if (Math.abs(_acceleratePercent) < 0.0001f && Math.abs(_decelaratePercent) < 0.0001f) {
			return progress;
		}

		float t = progress;

		// Acceleration
		if (t < _acceleratePercent) {
			progress = 0.5f * _acceleration * t * t;
		}

		// Decelaration
		else if (1 - t < _decelaratePercent) {
			t = _decelaratePercent + t - 1;
			progress = _accelerationPath + _constantPath + _topSpeed * (t)
					- 0.5f * _acceleration * t * t;
		}

		// Constant
		else {
			t = t - _acceleratePercent;
			progress = _accelerationPath + _topSpeed * t;
		}

		return progress;
	}
	
	public void resetPictureProperties() {
		// The flag blocks a second reset until the running one has applied its final frame.
		if (!_runningAnimation) {
			_runningAnimation = true;
			post(new ResetAnimation(800));
		}
	}
	private boolean _runningAnimation;
	
	class ResetAnimation implements Runnable {
		final static float FRAME_RATE = 35.0f;
		/**
		 * 1000 / 35 = 28.57, truncated to 28 ms.
		 */
		final static long TIME_BETWEEN_FRAMES = (long) (1000f / FRAME_RATE);
		private int _animTime;
		private long _prevFrameTime;
		private float _scaleFactorStart;
		private float _rotationStart;
		private float _focusXStart;
		private float _focusYStart;

		ResetAnimation(int animTime) {
			_animTime = animTime;
			_prevFrameTime = System.currentTimeMillis();
			_scaleFactorStart = _scaleFactor;
			_rotationStart = _rotation;
			_focusXStart = _focusX;
			_focusYStart = _focusY;
		}

		public void run() {
			long currentTime = System.currentTimeMillis();
			long passedTime = currentTime - _prevFrameTime;
			// _prevFrameTime keeps the start time and is never advanced, so passedTime is the
			// total elapsed time; at 40 ms the delay is 28 - 12 = 16, and from 56 ms on it is
			// clamped to 0.
			long timeError = passedTime - TIME_BETWEEN_FRAMES;
			long nextCallDelay = TIME_BETWEEN_FRAMES - timeError;

			if (nextCallDelay < 0)
				nextCallDelay = 0;

			if (passedTime >= _animTime) {
				// The final frame uses exactly 1, so the values land on scale 1, rotation 0 and
				// zero focus offset.
				animate(1.0f);
				_runningAnimation = false;
			} else {
				float progress = ((float) passedTime) / _animTime;
				progress = calculateAcceleration(progress);
				animate(progress);
				postDelayed(this, nextCallDelay);
			}
		}

		private void animate(float progress) {
			// Interpolates linearly from the values captured at construction; a start scale of 3
			// at progress 0.5 gives 2.
			_scaleFactor = _scaleFactorStart - (_scaleFactorStart - 1) * progress;
			_rotation = _rotationStart + (-_rotationStart * progress);
			_focusX = _focusXStart + (-_focusXStart * progress);
			_focusY = _focusYStart + (-_focusYStart * progress);
			// The start focus from the first gesture is kept, so at progress 1 the translation
			// equals that start point minus the centre at factor 1.
			calcMatrix();
		}
	}
}
