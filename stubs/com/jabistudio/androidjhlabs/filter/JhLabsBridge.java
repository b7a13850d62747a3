// Part of the stand-in for the AndroidJhlabs port (not served): moves ARGB pixels into a
// BufferedImage, runs the served JH Labs filter on it and hands the pixels back.
package com.jabistudio.androidjhlabs.filter;

import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;

class JhLabsBridge {
	static int[] filter(BufferedImageOp op, int[] argb, int width, int height) {
		BufferedImage src = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		src.setRGB(0, 0, width, height, argb, 0, width);
		BufferedImage dst = op.filter(src, new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB));
		return dst.getRGB(0, 0, width, height, null, 0, width);
	}
}
