// Stand-in for the AndroidJhlabs port's StampFilter (not served): the served JH Labs filter does the work.
package com.jabistudio.androidjhlabs.filter;

public class StampFilter extends com.jhlabs.image.StampFilter {
	public int[] filter(int[] argb, int width, int height) {
		return JhLabsBridge.filter(this, argb, width, height);
	}
}
