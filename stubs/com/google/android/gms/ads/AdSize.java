// Plain stand-in for Google Play services' AdSize (not served): the banner height in dp.
package com.google.android.gms.ads;

public class AdSize {
	public static final AdSize BANNER = new AdSize(50);

	private final int _height;

	private AdSize(int height) {
		_height = height;
	}

	public int getHeight() {
		return _height;
	}
}
