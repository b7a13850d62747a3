// Stand-in for the AndroidJhlabs port's CrystallizeFilter (not served): the served JH Labs filter does the work.
package com.jabistudio.androidjhlabs.filter;

public class CrystallizeFilter extends com.jhlabs.image.CrystallizeFilter {
	public int[] filter(int[] argb, int width, int height) {
		return JhLabsBridge.filter(this, argb, width, height);
	}
}
