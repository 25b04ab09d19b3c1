/*
 * Builds each list widget in code inside a bare Activity, shows it, and feeds it synthetic finger
 * drags. It checks which listener callbacks fire: XListView refresh and load-more,
 * PullToRefreshView header and footer, and a swipe-menu item tap. Callbacks go into calls in
 * order, and the whole list is compared at the end, so an extra or missing call fails.
 */
package com.veldelor.view;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.GridView;

import com.veldelor.swipemenulistview.SwipeMenu;
import com.veldelor.swipemenulistview.SwipeMenuCreator;
import com.veldelor.swipemenulistview.SwipeMenuItem;
import com.veldelor.swipemenulistview.SwipeMenuListView;
import com.veldelor.xview.XListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The lists' pulls and swipes, driven by finger moves, reach the screens' listeners. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PullListsTest {

	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
	private final List<String> calls = new ArrayList<String>();
	/**
	 * Three rows, enough for a list to lay out and pull in each direction.
	 */
	private final ArrayAdapter<String> rows = new ArrayAdapter<String>(activity,
			android.R.layout.simple_list_item_1, Arrays.asList("一", "二", "三"));

	/**
	 * Idling the main looper after setContentView lets posted layout work run before any drag.
	 */
	private void show(View v) {
		activity.setContentView(v);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Sends a down at (x0,y0), then ten moves in equal steps 10 ms apart, then an up at 120 ms.
	 * From y 20 to 400, each step moves 38 px. Idling afterwards runs whatever the gesture posted.
	 */
	private void drag(View v, float x0, float y0, float x1, float y1) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
		for (int i = 1; i <= 10; i++) {
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE,
					x0 + (x1 - x0) * i / 10, y0 + (y1 - y0) * i / 10, 0));
		}
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, x1, y1, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void xListViewPullsRefreshAndLoadMore() {
		XListView list = new XListView(activity);
		list.setAdapter(rows);
		list.setXListViewListener(new XListView.IXListViewListener() {
			public void onRefresh() {
				calls.add("refresh");
			}

			public void onLoadMore() {
				calls.add("more");
			}
		});
		show(list);
		// A downward pull from near the top fires refresh; stopRefresh resets the header for the
		// next drag.
		drag(list, 100, 20, 100, 400);
		list.stopRefresh();
		// Load-more is still off, so this upward drag must add nothing.
		drag(list, 100, 300, 100, 10);
		// load-more only once the screen enables it
		list.setPullLoadEnable(true);
		shadowOf(Looper.getMainLooper()).idle();
		drag(list, 100, 300, 100, 10);
		assertEquals(Arrays.asList("refresh", "more"), calls);
	}

	@Test
	public void pullToRefreshViewPullsHeaderAndFooter() {
		PullToRefreshView pull = new PullToRefreshView(activity);
		GridView grid = new GridView(activity);
		grid.setAdapter(rows);
		pull.addView(grid, new ViewGroup.LayoutParams(-1, -1));
		// The view is built in code, not inflated, so the test calls onFinishInflate itself after
		// adding the grid.
		pull.onFinishInflate();
		pull.setOnHeaderRefreshListener(new PullToRefreshView.OnHeaderRefreshListener() {
			public void onHeaderRefresh(PullToRefreshView view) {
				calls.add("header");
			}
		});
		pull.setOnFooterRefreshListener(new PullToRefreshView.OnFooterRefreshListener() {
			public void onFooterRefresh(PullToRefreshView view) {
				calls.add("footer");
			}
		});
		show(pull);
		drag(pull, 100, 20, 100, 400);
		pull.onHeaderRefreshComplete();
		// An upward drag fires the footer; each completion call resets its end before the next
		// pull.
		drag(pull, 100, 400, 100, 20);
		pull.onFooterRefreshComplete();
		// the course lists turn the header pull off
		pull.setEnablePullTorefresh(false);
		// With the header pull off, the same downward drag must not add a third call.
		drag(pull, 100, 20, 100, 400);
		assertEquals(Arrays.asList("header", "footer"), calls);
	}

	@Test
	public void swipeMenuTapGivesTheRowPosition() {
		SwipeMenuListView list = new SwipeMenuListView(activity);
		list.setAdapter(rows);
		list.setMenuCreator(new SwipeMenuCreator() {
			public void create(SwipeMenu menu) {
				SwipeMenuItem delete = new SwipeMenuItem(activity);
				delete.setBackground(new ColorDrawable(Color.RED));
				delete.setWidth(90);
				menu.addMenuItem(delete);
			}
		});
		list.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
			public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {
				calls.add(position + ":" + index);
				return false;
			}
		});
		show(list);
		View row = list.getChildAt(1);
		// y is the vertical centre of row 1, so both gestures act on that row.
		float y = row.getTop() + row.getHeight() / 2f;
		// A 250 px leftward swipe opens the menu of row 1.
		drag(list, 300, y, 50, y);
		// A drag without movement acts as a tap 45 px from the right edge, the centre of the 90 px
		// delete item. It reports row 1, item 0.
		drag(list, list.getWidth() - 45, y, list.getWidth() - 45, y);
		assertEquals(Arrays.asList("1:0"), calls);
	}
}
