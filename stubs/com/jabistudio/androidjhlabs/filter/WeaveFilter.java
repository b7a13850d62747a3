// Stand-in for the AndroidJhlabs port's WeaveFilter (not served): the served JH Labs filter does the work.
package com.jabistudio.androidjhlabs.filter;

public class WeaveFilter extends com.jhlabs.image.WeaveFilter {
	public int[] filter(int[] argb, int width, int height) {
		return JhLabsBridge.filter(this, argb, width, height);
	}
}
