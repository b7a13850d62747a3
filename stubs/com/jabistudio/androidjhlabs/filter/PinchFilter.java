// Stand-in for the AndroidJhlabs port's PinchFilter (not served): the served JH Labs filter does the work.
package com.jabistudio.androidjhlabs.filter;

public class PinchFilter extends com.jhlabs.image.PinchFilter {
	public int[] filter(int[] argb, int width, int height) {
		return JhLabsBridge.filter(this, argb, width, height);
	}
}
