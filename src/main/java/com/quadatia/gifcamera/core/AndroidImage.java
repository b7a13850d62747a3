package com.quadatia.gifcamera.core;

import android.graphics.Bitmap;
import android.graphics.Color;

/**
 * Wraps a mutable Bitmap for the pixel filters: reads and writes go straight to it, so a filter
 * changes the caller's image in place.
 */
public class AndroidImage
{
	private Bitmap _image;

	public AndroidImage(Bitmap image)
	{
		_image = image;
	}

	public int getWidth()
	{
		return _image.getWidth();
	}

	public int getHeight()
	{
		return _image.getHeight();
	}

	public int getRComponent(int x, int y)
	{
		return Color.red(_image.getPixel(x, y));
	}

	public int getGComponent(int x, int y)
	{
		return Color.green(_image.getPixel(x, y));
	}

	public int getBComponent(int x, int y)
	{
		return Color.blue(_image.getPixel(x, y));
	}

	public void setPixelColour(int x, int y, int r, int g, int b)
	{
		_image.setPixel(x, y, Color.rgb(r, g, b));
	}

	public void setPixelColour(int x, int y, int colour)
	{
		_image.setPixel(x, y, colour);
	}
}
