// Stand-in for the AndroidJhlabs port's CircleFilter (not served): the served JH Labs filter does the work.
package com.jabistudio.androidjhlabs.filter;

public class CircleFilter extends com.jhlabs.image.CircleFilter {
	public int[] filter(int[] argb, int width, int height) {
		return JhLabsBridge.filter(this, argb, width, height);
	}

	public void setCentre(float x, float y) {
		setCentreX(x);
		setCentreY(y);
	}
}
