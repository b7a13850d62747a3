// Stand-in for the AndroidJhlabs port's FlipFilter (not served): the served JH Labs filter does the work.
package com.jabistudio.androidjhlabs.filter;

public class FlipFilter extends com.jhlabs.image.FlipFilter {
	public int[] filter(int[] argb, int width, int height) {
		return JhLabsBridge.filter(this, argb, width, height);
	}
}
