/*
 * Turns the image gray in place and returns the same object it was given.
 */
package com.quadatia.gifcamera.filters;

import com.quadatia.gifcamera.core.AndroidImage;

public class BlackWhiteFilter implements IAndroidFilter
{
	public AndroidImage process(AndroidImage imageIn)
	{
		int r, g, b, gray;
		for (int x = 0; x < imageIn.getWidth(); x++)
		{
			for (int y = 0; y < imageIn.getHeight(); y++)
			{
				r = imageIn.getRComponent(x, y);
				g = imageIn.getGComponent(x, y);
				b = imageIn.getBComponent(x, y);

				// The weights add up to 1.0, which keeps results within 0..255; the cast drops the
				// fraction.
				gray = (int) (r * 0.3 + g * 0.59 + b * 0.11);

				imageIn.setPixelColour(x, y, gray, gray, gray);
			}
		}
		return imageIn;
	}
}
