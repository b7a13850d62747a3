// Stand-in for the AndroidJhlabs port's MarbleFilter (not served): the served JH Labs filter does the work.
package com.jabistudio.androidjhlabs.filter;

public class MarbleFilter extends com.jhlabs.image.MarbleFilter {
	public int[] filter(int[] argb, int width, int height) {
		return JhLabsBridge.filter(this, argb, width, height);
	}
}
