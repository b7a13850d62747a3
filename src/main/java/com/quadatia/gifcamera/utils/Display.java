package com.quadatia.gifcamera.utils;

import android.content.res.Resources;
import android.util.TypedValue;

public class Display {
    /**
     * Convert dp to pixels
     * @return result in pixels
     */
    public static int dpToPx(Resources res, int dp) {
        // The float result is truncated; at density 1.5, 3dp gives 4.5, stored as 4.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, res.getDisplayMetrics());
    }
}
