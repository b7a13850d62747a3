/*
 * Renders a bitmap into a new RGB_565 bitmap of the same size with scale, rotation and translation
 * applied, then draws any user text centred along the bottom. Each transform setter drops the
 * cached matrix, so the next apply rebuilds it from all four values; the text setter leaves the
 * matrix alone.
 */
package com.quadatia.gifcamera;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.Editable;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

public class CanvasTransformations {

	private float _scale = 1;
	private float _translateX = 0;
	private float _translateY = 0;
	private float _rotate = 0;
	private Paint _paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
	private TextPaint _textPaint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
	private Matrix _matrixEdit;
	private Editable _text;

	public CanvasTransformations() {
		_textPaint.setColor(Color.WHITE);
		_textPaint.setTextSize(CustomCameraPreview.TEXT_SIZE);
	}

	public Bitmap apply(final Bitmap bmp) {
		int width = bmp.getWidth();
		int height = bmp.getHeight();
		float centerX = width / 2;
		float centerY = height / 2;
		float scaledCenterX = _scale * width / 2;
		float scaledCenterY = _scale * height / 2;

		RectF size = new RectF( 0, 0, width, height);

		Bitmap result;
		try {
			result = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
			// If the new bitmap can't be allocated, the source is returned untransformed and
			// without text.
			return bmp;
		}

		if (_matrixEdit == null) {
			_matrixEdit = new Matrix();
			_matrixEdit.reset();
			_matrixEdit.postScale(_scale, _scale);
			_matrixEdit.postRotate(_rotate, scaledCenterX, scaledCenterY);
			// Rotation is about the scaled centre, and this shift moves that centre back over the
			// original centre before adding the translation; with width 100 and scale 2, x is
			// shifted by _translateX - 50.
			_matrixEdit.postTranslate(
					_translateX - (scaledCenterX - centerX),
					_translateY - (scaledCenterY - centerY));

		}
		Canvas canvas = new Canvas(result);
		canvas.save(Canvas.MATRIX_SAVE_FLAG);
		canvas.setMatrix(_matrixEdit);
		canvas.drawBitmap(bmp, null, size, _paint);
		canvas.restore();
		
		if (_text != null && _text.length() != 0) {
			StaticLayout textLayout = new StaticLayout(_text, _textPaint, width , Layout.Alignment.ALIGN_CENTER, 1, 0, false);
			// The matrix was restored above, so the text is drawn untransformed; this offset puts
			// the bottom of the layout on the bottom edge of the bitmap.
			canvas.translate(0, height - textLayout.getHeight());
			textLayout.draw(canvas);
		}

		return result;
	}

	public void setScale(float scale) {
		_scale = scale;
		_matrixEdit = null;
	}

	public void setTranslationX(float x) {
		_translateX = x;
		_matrixEdit = null;
	}

	public void setTranslationY(float y) {
		_translateY = y;
		_matrixEdit = null;
	}

	public void setRotation(float rotation) {
		_rotate = rotation;
		_matrixEdit = null;
	}

	public void setUserText(Editable text) {
		_text = text;
	}
}
