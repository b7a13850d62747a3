package com.quadatia.gifcamera.widgets;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

import java.util.HashMap;

/**
 * A ViewPager that turns its pages while they scroll and finds a page's view by its position.
 */
public class JazzyViewPager extends ViewPager {

	public enum TransitionEffect {
		CubeOut
	}

	private TransitionEffect _effect;
	private final HashMap<Integer, Object> _objects = new HashMap<Integer, Object>();

	public JazzyViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setTransitionEffect(TransitionEffect effect) {
		_effect = effect;
	}

	public void setObjectForPosition(Object object, int position) {
		_objects.put(position, object);
	}

	/**
	 * The view of the page at that position, or null where there is none.
	 */
	public View findViewFromObject(int position) {
		Object object = _objects.get(position);
		if (object == null || getAdapter() == null) {
			return null;
		}
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (getAdapter().isViewFromObject(child, object)) {
				return child;
			}
		}
		return null;
	}

	/**
	 * CubeOut: the leaving page and the coming page turn like two sides of a cube, about their
	 * shared edge.
	 */
	@Override
	protected void onPageScrolled(int position, float offset, int offsetPixels) {
		super.onPageScrolled(position, offset, offsetPixels);
		if (_effect != TransitionEffect.CubeOut) {
			return;
		}
		View left = findViewFromObject(position);
		View right = findViewFromObject(position + 1);
		if (left != null) {
			left.setPivotX(left.getMeasuredWidth());
			left.setPivotY(left.getMeasuredHeight() * 0.5f);
			left.setRotationY(90f * offset);
		}
		if (right != null) {
			right.setPivotX(0);
			right.setPivotY(right.getMeasuredHeight() * 0.5f);
			right.setRotationY(offset == 0 ? 0 : -90f * (1 - offset));
		}
	}
}
