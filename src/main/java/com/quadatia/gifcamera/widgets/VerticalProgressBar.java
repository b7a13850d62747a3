/*
 * Draws one glyph from an icon font as a vertical progress gauge. The glyph is painted white, then
 * painted again in green, clipped to the lower part of its box. setMax must be called before
 * setProgress, which turns the absolute value into that fraction and requests a redraw.
 * setFontSymbol measures the glyph, and the view sizes itself to those bounds.
 */
package com.quadatia.gifcamera.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import com.quadatia.gifcamera.R;

public class VerticalProgressBar extends View {

    private String _char;
    private Paint _paint;
    private Rect _bounds;
    /**
     * Fraction of the glyph height left unfilled: 0 when full, 1 when empty.
     */
    private float _progress = 0;

    private int _progresAbs;

    private int _max;

    public VerticalProgressBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        init();
    }

    public VerticalProgressBar(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init();
    }


	public VerticalProgressBar(Context context) {
		super(context);
        init();
	}

	private void init() {
		Typeface font_contextual = Typeface.createFromAsset(getContext().getAssets(), "Android-Dev-Icons-1.ttf");

		_paint = new Paint();
		_paint.setTypeface(font_contextual);

		float size = getContext().getResources().getDimension(R.dimen.progressbar_size);
		_paint.setTextSize(size);

		_paint.setAntiAlias(true);
		_paint.setShadowLayer(4.0f, 1.0f, 1.0f, Color.BLACK);

		_bounds = new Rect();

		_progress = 0;

        setFontSymbol("X");
	}

	public void setFontSymbol(String symbol) {
		_char = symbol;

		// Only the first character is measured, so symbol must not be empty.
		_paint.getTextBounds(_char, 0, 1, _bounds);

        requestLayout();
	}


    private int _width;
    private int _height;
    private int _oldWidth;
    private int _oldHeight;

    @Override
    protected void onSizeChanged(int w, int h, int oldWidth, int oldHeight) {
        super.onSizeChanged(h, w, oldHeight, oldWidth);

        _width = w;
        // onDraw uses _height to place the text baseline.
        _height = h;
        _oldWidth = oldWidth;
        _oldHeight = oldHeight;
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        int widthMode = MeasureSpec.EXACTLY;
        int heightMode = MeasureSpec.EXACTLY;

        // Ignores the parent's specs and requests exactly the glyph's bounds.
        int desiredWidth = _bounds.width();
        int desiredHeight = _bounds.height();

        int widthSize = MeasureSpec.makeMeasureSpec(desiredWidth, widthMode);
        int heightSize = MeasureSpec.makeMeasureSpec(desiredHeight, heightMode);

        super.onMeasure(widthSize,heightSize);
            setMeasuredDimension(getMeasuredWidth(),getMeasuredHeight());
    }

	@Override
	protected void onDraw(Canvas c) {
        _paint.setColor(Color.WHITE);

        // Offsetting by the bounds' left and bottom aligns the glyph's box with the view's left
        // and bottom edges.
        c.drawText(_char, -_bounds.left, _height - _bounds.bottom, _paint);

        _paint.setColor(0xff9acd32);
		// Example: with max 10 and progress 3, _progress is 0.7, so the clip keeps the bottom 30
		// percent of the glyph height and the green copy fills from the bottom up.
		c.clipRect(0,_bounds.height() * _progress, _bounds.width(), _bounds.height());

        c.drawText(_char, -_bounds.left, _height - _bounds.bottom, _paint);
	}

	public void setMax(int max) {
		_max = max;
	}

    public int getProgress() {
        return _progresAbs;
    }

	/**
	 * Clamps the value to 0 through max, keeps the absolute value for getProgress and stores the
	 * unfilled fraction for onDraw.
	 */
	public synchronized void setProgress(int progress) {

		if (progress < 0)
			progress = 0;

		if (progress > _max)
			progress = _max;

        _progresAbs = progress;
        _progress = 1 - (float)progress / _max;

		invalidate();
	}
}
