// Stand-in for the AndroidJhlabs port's PointillizeFilter (not served): the served JH Labs filter does the work.
package com.jabistudio.androidjhlabs.filter;

public class PointillizeFilter extends com.jhlabs.image.PointillizeFilter {
	public int[] filter(int[] argb, int width, int height) {
		return JhLabsBridge.filter(this, argb, width, height);
	}
}
