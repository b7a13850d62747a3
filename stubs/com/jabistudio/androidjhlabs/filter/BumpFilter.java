// Stand-in for the AndroidJhlabs port's BumpFilter (not served): the served JH Labs filter does the work.
package com.jabistudio.androidjhlabs.filter;

public class BumpFilter extends com.jhlabs.image.BumpFilter {
	public int[] filter(int[] argb, int width, int height) {
		return JhLabsBridge.filter(this, argb, width, height);
	}
}
