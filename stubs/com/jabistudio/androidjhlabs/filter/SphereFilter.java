// Stand-in for the AndroidJhlabs port's SphereFilter (not served): the served JH Labs filter does the work.
package com.jabistudio.androidjhlabs.filter;

public class SphereFilter extends com.jhlabs.image.SphereFilter {
	public int[] filter(int[] argb, int width, int height) {
		return JhLabsBridge.filter(this, argb, width, height);
	}
}
