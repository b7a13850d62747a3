// Stand-in for the AndroidJhlabs port's PolarFilter (not served): the served JH Labs filter does the work.
package com.jabistudio.androidjhlabs.filter;

public class PolarFilter extends com.jhlabs.image.PolarFilter {
	public int[] filter(int[] argb, int width, int height) {
		return JhLabsBridge.filter(this, argb, width, height);
	}
}
