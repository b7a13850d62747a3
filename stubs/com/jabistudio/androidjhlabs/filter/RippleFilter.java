// Stand-in for the AndroidJhlabs port's RippleFilter (not served): the served JH Labs filter does the work.
package com.jabistudio.androidjhlabs.filter;

public class RippleFilter extends com.jhlabs.image.RippleFilter {
	public int[] filter(int[] argb, int width, int height) {
		return JhLabsBridge.filter(this, argb, width, height);
	}
}
