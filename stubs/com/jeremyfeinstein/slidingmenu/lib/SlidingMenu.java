// Small working replacement for the SlidingMenu library (not served), with just the members that
// GifEditor calls: a left and a right panel shown over the content, hidden by a touch outside.
package com.jeremyfeinstein.slidingmenu.lib;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {
	public static final int LEFT_RIGHT = 2;
	public static final int TOUCHMODE_NONE = 2;

	private View _menu;
	private View _secondaryMenu;
	private int _behindOffset;
	private int _mode;
	private int _touchModeAbove;
	private int _shadowWidth;
	private int _shadowDrawable;
	private int _secondaryShadowDrawable;
	private float _fadeDegree;
	private float _behindScrollScale;

	public SlidingMenu(Context context) {
		super(context);
	}

	public void attachToActivity(Activity activity, ViewGroup container) {
		container.addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
	}

	public void setMenu(int layoutId) {
		_menu = addPanel(layoutId, Gravity.LEFT);
	}

	public void setSecondaryMenu(int layoutId) {
		_secondaryMenu = addPanel(layoutId, Gravity.RIGHT);
	}

	private View addPanel(int layoutId, int gravity) {
		View panel = LayoutInflater.from(getContext()).inflate(layoutId, this, false);
		panel.setVisibility(View.GONE);
		panel.setClickable(true);
		addView(panel, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, gravity));
		return panel;
	}

	/**
	 * The library slides panels in with an animation; here a panel simply becomes visible over the
	 * content.
	 */
	public void showMenu() {
		showPanel(_menu);
	}

	public void showSecondaryMenu() {
		showPanel(_secondaryMenu);
	}

	private void showPanel(View panel) {
		hidePanels();
		if (getWidth() > _behindOffset) {
			panel.getLayoutParams().width = getWidth() - _behindOffset;
		}
		panel.setVisibility(View.VISIBLE);
	}

	private boolean isMenuShowing() {
		return isShown(_menu) || isShown(_secondaryMenu);
	}

	private static boolean isShown(View panel) {
		return panel != null && panel.getVisibility() == View.VISIBLE;
	}

	private void hidePanels() {
		if (_menu != null)
			_menu.setVisibility(View.GONE);
		if (_secondaryMenu != null)
			_secondaryMenu.setVisibility(View.GONE);
	}

	/**
	 * Touches reach this view only outside the open panel: they close it. With no panel open the
	 * touch goes on to the content beneath.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isMenuShowing())
			return false;
		if (event.getAction() == MotionEvent.ACTION_UP)
			hidePanels();
		return true;
	}

	public void setBehindOffsetRes(int resId) {
		_behindOffset = getResources().getDimensionPixelSize(resId);
	}

	/**
	 * These setters only store their values, and nothing here reads them. In the library they set
	 * which sides open, how touches drag the content, and the shadow, fade and scroll effects.
	 */
	public void setMode(int mode) {
		_mode = mode;
	}

	public void setTouchModeAbove(int touchMode) {
		_touchModeAbove = touchMode;
	}

	public void setShadowWidthRes(int resId) {
		_shadowWidth = getResources().getDimensionPixelSize(resId);
	}

	public void setShadowDrawable(int resId) {
		_shadowDrawable = resId;
	}

	public void setSecondaryShadowDrawable(int resId) {
		_secondaryShadowDrawable = resId;
	}

	public void setFadeDegree(float degree) {
		_fadeDegree = degree;
	}

	public void setBehindScrollScale(float scale) {
		_behindScrollScale = scale;
	}
}
