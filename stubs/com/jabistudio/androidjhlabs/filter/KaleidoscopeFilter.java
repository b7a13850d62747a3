// Stand-in for the AndroidJhlabs port's KaleidoscopeFilter (not served): the served JH Labs filter does the work.
package com.jabistudio.androidjhlabs.filter;

public class KaleidoscopeFilter extends com.jhlabs.image.KaleidoscopeFilter {
	public int[] filter(int[] argb, int width, int height) {
		return JhLabsBridge.filter(this, argb, width, height);
	}
}
