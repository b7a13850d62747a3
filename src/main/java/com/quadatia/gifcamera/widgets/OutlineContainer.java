package com.quadatia.gifcamera.widgets;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * A frame around one pager page: its first child is the page itself.
 */
public class OutlineContainer extends FrameLayout {
	public OutlineContainer(Context context) {
		super(context);
	}
}
