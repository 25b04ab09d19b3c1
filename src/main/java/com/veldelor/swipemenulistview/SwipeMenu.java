package com.veldelor.swipemenulistview;

import java.util.ArrayList;
import java.util.List;

/** The items a row shows when it is swiped aside. */
public class SwipeMenu {

	final List<SwipeMenuItem> items = new ArrayList<SwipeMenuItem>();

	public void addMenuItem(SwipeMenuItem item) {
		items.add(item);
	}
}
