/*
 * Stores one button's background, width and icon resource; view() builds a new centred ImageView
 * from them each time it is called.
 */
package com.veldelor.swipemenulistview;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

/** One button of a swipe menu: background, width in pixels and icon. */
public class SwipeMenuItem {

	private final Context context;
	private Drawable background;
	int width;
	private int icon;

	public SwipeMenuItem(Context context) {
		this.context = context;
	}

	public void setBackground(Drawable background) {
		this.background = background;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public void setIcon(int icon) {
		this.icon = icon;
	}

	ImageView view() {
		ImageView v = new ImageView(context);
		v.setBackgroundDrawable(background);
		v.setScaleType(ImageView.ScaleType.CENTER);
		// Icon resource 0 means no icon, so the button shows only its background.
		if (icon != 0) {
			v.setImageResource(icon);
		}
		return v;
	}
}
