/*
 * Draws a black-on-white edge map over the image in place and returns the same object. A luminance
 * copy of every pixel is taken first, then each interior pixel is recolored by the strength of a
 * 3x3 Sobel-style gradient of that copy. The outermost rows and columns keep their original
 * colors.
 */
package com.quadatia.gifcamera.filters;

import android.graphics.Color;
import android.graphics.Paint;

import com.quadatia.gifcamera.core.AndroidImage;

public class EdgeFilter implements IAndroidFilter
{
	public AndroidImage process(AndroidImage imageIn)
	{
		int width = imageIn.getWidth();
		int height = imageIn.getHeight();
		int roiFlag = 0;
		boolean[][] roiMask = null;

		// Entry i holds gray level i; only the colors of these Paints are read.
		Paint grayMatrix[] = new Paint[256];

		Paint palettePaint = null;
		for (int i = 0; i <= 255; i++)
		{
			palettePaint = new Paint();
			palettePaint.setColor(Color.rgb(i, i, i));
			grayMatrix[i] = palettePaint;
		}

		// create luminance buffer
		int buffer[][] = new int[width][height];

		// generate gray buffer
		for (int j = 0; j < height; j++)
			for (int i = 0; i < width; i++)
				if (roiFlag == 0 || roiMask[i][j])
					buffer[i][j] = luminance(imageIn.getRComponent(i, j), imageIn.getGComponent(i, j), imageIn.getBComponent(i, j));

		int gradientX;
		int gradientY;
		int modulus;

		Paint grayscaleColor;

		// Neighbors are read from the luminance copy, not the image, so pixels already rewritten
		// in this pass do not feed into later gradients.
		for (int row = 1; row < height - 1; ++row)
		{
			for (int col = 1; col < width - 1; ++col)
			{
				if (roiFlag == 0 || roiMask[col][row] == true)
				{
					// gradientX is the next row minus the previous row, and gradientY is the left
					// column minus the right one, each weighted 1, 2, 1.
					gradientX = -buffer[col - 1][row - 1] + buffer[col - 1][row - 1 + 2] - 2 * buffer[col - 1 + 1][row - 1] + 2 * buffer[col - 1 + 1][row - 1 + 2] - buffer[col - 1 + 2][row - 1] + buffer[col - 1 + 2][row - 1 + 2];
					gradientY = buffer[col - 1][row - 1] + 2 * buffer[col - 1][row - 1 + 1] + buffer[col - 1][row - 1 + 2] - buffer[col - 1 + 2][row - 1] - 2 * buffer[col - 1 + 2][row - 1 + 1] - buffer[col - 1 + 2][row - 1 + 2];
					// A flat area gives 0 + 0, so modulus is 255 and the pixel turns white; a sum
					// of 300 clamps to 255, giving 0, which is black.
					modulus = 255 - truncate(Math.abs(gradientX) + Math.abs(gradientY));
					grayscaleColor = grayMatrix[modulus];
					imageIn.setPixelColour(col, row, grayscaleColor.getColor());
				}
			}
		}

		return imageIn;
	}

	private int truncate(int value)
	{
		if (value < 0)
			value = 0;
		else if (value > 255)
			value = 255;
		return value;
	}

	private int luminance(int red, int green, int blue)
	{
		return (int) ((0.299 * red) + (0.58 * green) + (0.11 * blue));
	}
}
