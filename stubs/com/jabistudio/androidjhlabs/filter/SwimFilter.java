// Stand-in for the AndroidJhlabs port's SwimFilter (not served): the served JH Labs filter does the work.
package com.jabistudio.androidjhlabs.filter;

public class SwimFilter extends com.jhlabs.image.SwimFilter {
	public int[] filter(int[] argb, int width, int height) {
		return JhLabsBridge.filter(this, argb, width, height);
	}
}
