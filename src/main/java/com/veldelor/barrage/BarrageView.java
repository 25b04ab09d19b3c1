/*
 * Styles itself as single-line white text with a black shadow; once attached, it starts its
 * crossing and removes itself from its parent when the crossing ends.
 */
package com.veldelor.barrage;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Random;

/** One barrage text: it crosses its parent from right to left at a random height, then leaves. */
public class BarrageView extends TextView {

	public BarrageView(Activity activity) {
		super(activity);
		setSingleLine(true);
		setTextColor(Color.WHITE);
		setShadowLayer(2, 1, 1, Color.BLACK);
		setTextSize(16);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Posted so that the parent has been laid out and has its size before it is read.
		post(new Runnable() {
			public void run() {
				View parent = (View) getParent();
				if (parent == null) {
					return;
				}
				float textWidth = getPaint().measureText(getText().toString());
				// Math.max guards against a parent shorter than one line: nextInt(1) gives 0.
				setTranslationY(new Random().nextInt(Math.max(1, parent.getHeight() - getLineHeight())));
				setTranslationX(parent.getWidth());
				// Starting at the parent's width and ending at minus the text width, the whole
				// text travels on and off screen: with a parent 1080 px wide and text 300 px wide,
				// it moves 1380 px in 8 s.
				animate().translationX(-textWidth).setDuration(8000).withEndAction(new Runnable() {
					public void run() {
						if (getParent() != null) {
							((ViewGroup) getParent()).removeView(BarrageView.this);
						}
					}
				});
			}
		});
	}
}
