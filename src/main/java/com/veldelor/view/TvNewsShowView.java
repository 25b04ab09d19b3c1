package com.veldelor.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

/**
 * The banner over the TV and library pages: its pages turn by themselves every few seconds and
 * dots show which one is up. The app gives it no pictures, so its pages are plain colours.
 */
public class TvNewsShowView extends FrameLayout {

	private static final int[] COLORS = { 0xFF47B0DD, 0xFFFF6600, 0xFF14AD8E };
	private final ViewPager pager;
	private final LinearLayout dots;
	private final Handler handler = new Handler();
	private final Runnable turn = new Runnable() {
		public void run() {
			pager.setCurrentItem((pager.getCurrentItem() + 1) % COLORS.length);
			handler.postDelayed(this, 4000);
		}
	};

	public TvNewsShowView(Context context, AttributeSet attrs) {
		super(context, attrs);
		pager = new ViewPager(context);
		addView(pager);
		dots = new LinearLayout(context);
		addView(dots, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
				Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
	}

	public void setActivity(Activity activity) {
		final ImageView[] pages = new ImageView[COLORS.length];
		int d = (int) (8 * getResources().getDisplayMetrics().density);
		for (int i = 0; i < pages.length; i++) {
			pages[i] = new ImageView(activity);
			pages[i].setImageDrawable(new ColorDrawable(COLORS[i]));
			pages[i].setScaleType(ImageView.ScaleType.FIT_XY);
			View dot = new View(activity);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(d, d);
			lp.setMargins(d / 2, d, d / 2, d);
			dots.addView(dot, lp);
		}
		pager.setAdapter(new PagerAdapter() {
			public int getCount() {
				return pages.length;
			}

			public boolean isViewFromObject(View view, Object object) {
				return view == object;
			}

			public Object instantiateItem(ViewGroup container, int position) {
				container.addView(pages[position]);
				return pages[position];
			}

			public void destroyItem(ViewGroup container, int position, Object object) {
				container.removeView((View) object);
			}
		});
		pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			public void onPageSelected(int position) {
				showDot(position);
			}
		});
		showDot(0);
		handler.postDelayed(turn, 4000);
	}

	private void showDot(int position) {
		for (int i = 0; i < dots.getChildCount(); i++) {
			dots.getChildAt(i).setBackgroundColor(i == position ? Color.WHITE : Color.GRAY);
		}
	}

	/** Stops the turning and lets go of the pages. */
	public void destoryBitmaps() {
		handler.removeCallbacks(turn);
		pager.setAdapter(null);
	}
}
