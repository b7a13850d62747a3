/*
 * Draws tinted edges on a dark background in place. It uses the same Sobel-style gradient over a
 * luminance copy as the edge filter, but with a reversed, colored palette. Border rows and columns
 * keep their colors. The tinted channel is picked at random on every call.
 */
package com.quadatia.gifcamera.filters;

import android.graphics.Color;
import android.graphics.Paint;

import com.quadatia.gifcamera.core.AndroidImage;

public class NeonFilter implements IAndroidFilter
{
	
	public AndroidImage process(AndroidImage imageIn)
	{
		int width = imageIn.getWidth();
		int height = imageIn.getHeight();
		int roiFlag = 0;
		boolean[][] roiMask = null;
		
		Paint grayMatrix[] = new Paint[256];
		
		//randomize border colors
		int colorize = 1;//default red
		// Values up to 0.33, or exactly 0.66, keep 1; values between the two give 2; values above
		// 0.66 give 3.
		double randColor = Math.random();
		if (randColor > 0.33 && randColor < 0.66)
			colorize = 2;
		else if (randColor > 0.66)
			colorize = 3;
		
		Paint palettePaint = null;
		for (int i = 255; i >= 0; i--)
		{
			palettePaint = new Paint();
			int r = i;
			int g = i;
			int b = i;
			if(i > 127)
			{
				switch(colorize)
				{
					case 1:
						r = 255 - i;
						break;
					case 2:
						g = 255 - i;
						break;
					case 3:
						b = 255 - i;
						break;
					default:
						break;
				}
			}
			palettePaint.setColor(Color.rgb(r, g, b));
			// The palette is stored reversed, so index 255 - s holds the color for edge strength
			// s: gray s, with the chosen channel set to 255 - s once s passes 127.
			grayMatrix[255 - i] = palettePaint;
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
		
		for (int row = 1; row < height - 1; ++row)
		{
			for (int col = 1; col < width - 1; ++col)
			{
				if (roiFlag == 0 || roiMask[col][row] == true)
				{
					gradientX = -buffer[col - 1][row - 1] + buffer[col - 1][row - 1 + 2] - 2 * buffer[col - 1 + 1][row - 1] + 2 * buffer[col - 1 + 1][row - 1 + 2] - buffer[col - 1 + 2][row - 1] + buffer[col - 1 + 2][row - 1 + 2];
					gradientY = buffer[col - 1][row - 1] + 2 * buffer[col - 1][row - 1 + 1] + buffer[col - 1][row - 1 + 2] - buffer[col - 1 + 2][row - 1] - 2 * buffer[col - 1 + 2][row - 1 + 1] - buffer[col - 1 + 2][row - 1 + 2];
					// Example with colorize 1: a strength of 200 gives index 55 and rgb(55, 200,
					// 200), while flat areas give strength 0 and come out black.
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
