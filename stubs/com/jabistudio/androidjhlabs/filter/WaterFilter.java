// Stand-in for the AndroidJhlabs port's WaterFilter (not served): the served JH Labs filter does the work.
package com.jabistudio.androidjhlabs.filter;

public class WaterFilter extends com.jhlabs.image.WaterFilter {
	public int[] filter(int[] argb, int width, int height) {
		return JhLabsBridge.filter(this, argb, width, height);
	}
}
