// Stand-in for the AndroidJhlabs port's DiffuseFilter (not served): the served JH Labs filter does the work.
package com.jabistudio.androidjhlabs.filter;

public class DiffuseFilter extends com.jhlabs.image.DiffuseFilter {
	public int[] filter(int[] argb, int width, int height) {
		return JhLabsBridge.filter(this, argb, width, height);
	}
}
