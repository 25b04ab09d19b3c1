package com.veldelor.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bradedex.tutor.R;

import java.util.List;

/**
 * A row of tab titles over a ViewPager: item_count tabs share the width, the current one is blue
 * and underlined, and a tap switches the pager.
 */
public class ViewPagerIndicator extends LinearLayout {

	private final int itemCount;
	private final Paint line = new Paint();
	private float scroll;
	private ViewPager pager;

	public ViewPagerIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ViewPagerIndicator);
		itemCount = a.getInt(R.styleable.ViewPagerIndicator_item_count, 4);
		a.recycle();
		setWeightSum(itemCount);
		line.setColor(Color.parseColor("#47B0DD"));
		setWillNotDraw(false);
	}

	public void setTabItemTitles(List<String> titles) {
		removeAllViews();
		for (int i = 0; i < titles.size(); i++) {
			final int index = i;
			TextView tab = new TextView(getContext());
			tab.setText(titles.get(i));
			tab.setGravity(Gravity.CENTER);
			tab.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					if (pager != null) {
						pager.setCurrentItem(index);
					}
				}
			});
			addView(tab, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
		}
	}

	public void setViewPager(ViewPager viewPager, int start) {
		pager = viewPager;
		pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float offset, int pixels) {
				scroll = position + offset;
				invalidate();
			}

			@Override
			public void onPageSelected(int position) {
				select(position);
			}
		});
		pager.setCurrentItem(start);
		scroll = start;
		select(start);
	}

	private void select(int position) {
		for (int i = 0; i < getChildCount(); i++) {
			((TextView) getChildAt(i)).setTextColor(i == position ? line.getColor() : Color.BLACK);
		}
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		float w = getWidth() / (float) itemCount;
		canvas.drawRect(scroll * w, getHeight() - 4, (scroll + 1) * w, getHeight(), line);
	}
}
