/*
 * On page index 1, a touch whose raw X is more than 20 dp from the screen's left edge is still
 * processed by ViewPager but reported as unhandled. A false result on a down event ends delivery
 * of that gesture to this pager.
 */
package com.meldarix.app.client.property.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.easemob.util.DensityUtil;

public class ThroughtableViewpager extends ViewPager {

	private Context context;

	public ThroughtableViewpager(Context context) {
		super(context);
		this.context = context;
	}

	public ThroughtableViewpager(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {

		boolean touched = super.onTouchEvent(ev);

		if (this.getCurrentItem() == 1 && ev.getRawX() > DensityUtil.dip2px(context, 20)) {
			touched = false;
		}

		return touched;

	}
}
