// Stand-in for the AndroidJhlabs port's GrayscaleFilter (not served): the served JH Labs filter does the work.
package com.jabistudio.androidjhlabs.filter;

public class GrayscaleFilter extends com.jhlabs.image.GrayscaleFilter {
	public int[] filter(int[] argb, int width, int height) {
		return JhLabsBridge.filter(this, argb, width, height);
	}
}
