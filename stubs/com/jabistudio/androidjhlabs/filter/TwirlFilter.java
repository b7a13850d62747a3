// Stand-in for the AndroidJhlabs port's TwirlFilter (not served): the served JH Labs filter does the work.
package com.jabistudio.androidjhlabs.filter;

public class TwirlFilter extends com.jhlabs.image.TwirlFilter {
	public int[] filter(int[] argb, int width, int height) {
		return JhLabsBridge.filter(this, argb, width, height);
	}
}
