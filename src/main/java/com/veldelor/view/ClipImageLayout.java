package com.veldelor.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.ImageView;

/**
 * Shows a picture under a square frame; the picture can be dragged, and clip() returns what the
 * frame holds.
 */
public class ClipImageLayout extends FrameLayout {

	private final ImageView image;
	private final Paint paint = new Paint();
	private final int padding;
	private Bitmap bitmap;
	private float dx, dy, lastX, lastY;
	private boolean clipping;

	public ClipImageLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		padding = (int) (20 * getResources().getDisplayMetrics().density);
		image = new ImageView(context);
		image.setScaleType(ImageView.ScaleType.MATRIX);
		addView(image, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(2);
		paint.setColor(Color.WHITE);
	}

	public void setImage(Bitmap bm) {
		bitmap = bm;
		image.setImageBitmap(bm);
		place();
	}

	/** The frame's side and top; it is centred, padding in from the nearer edges. */
	private int side() {
		return Math.min(getWidth(), getHeight()) - 2 * padding;
	}

	private int top() {
		return (getHeight() - side()) / 2;
	}

	/** Scales the picture to cover the frame, centred, moved by the drag. */
	private void place() {
		if (bitmap == null || getWidth() == 0) {
			return;
		}
		float scale = Math.max(side() / (float) bitmap.getWidth(), side() / (float) bitmap.getHeight());
		Matrix m = new Matrix();
		m.setScale(scale, scale);
		m.postTranslate((getWidth() - bitmap.getWidth() * scale) / 2 + dx,
				(getHeight() - bitmap.getHeight() * scale) / 2 + dy);
		image.setImageMatrix(m);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		place();
	}

	@Override
	public boolean onTouchEvent(MotionEvent e) {
		if (e.getAction() == MotionEvent.ACTION_MOVE) {
			dx += e.getX() - lastX;
			dy += e.getY() - lastY;
			place();
		}
		lastX = e.getX();
		lastY = e.getY();
		return true;
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (!clipping) {
			int left = (getWidth() - side()) / 2;
			canvas.drawRect(left, top(), left + side(), top() + side(), paint);
		}
	}

	public Bitmap clip() {
		Bitmap all = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
		clipping = true;
		draw(new Canvas(all));
		clipping = false;
		return Bitmap.createBitmap(all, (getWidth() - side()) / 2, top(), side(), side());
	}
}
