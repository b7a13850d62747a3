// Stand-in for the AndroidJhlabs port's DisplaceFilter (not served): the served JH Labs filter does the work.
package com.jabistudio.androidjhlabs.filter;

public class DisplaceFilter extends com.jhlabs.image.DisplaceFilter {
	public int[] filter(int[] argb, int width, int height) {
		return JhLabsBridge.filter(this, argb, width, height);
	}
}
