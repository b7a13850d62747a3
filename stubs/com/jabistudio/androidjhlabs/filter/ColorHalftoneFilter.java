// Stand-in for the AndroidJhlabs port's ColorHalftoneFilter (not served): the served JH Labs filter does the work.
package com.jabistudio.androidjhlabs.filter;

public class ColorHalftoneFilter extends com.jhlabs.image.ColorHalftoneFilter {
	public int[] filter(int[] argb, int width, int height) {
		return JhLabsBridge.filter(this, argb, width, height);
	}
}
