/*
 * Draws the whiteboard by replaying a list of strokes onto an offscreen bitmap the size of the
 * display, which onDraw copies to the screen. Each Tool captures the static pen settings when it
 * is created, so later changes to m_penSize or TEXT do not alter strokes already made. UndoStack
 * owns the stroke list. Removing or moving a stroke erases the bitmap and redraws every stroke in
 * order, so an eraser clears only what came before it. A laser stroke is not painted onto the
 * bitmap; it is kept and drawn as a dot on top.
 */
package com.veldelor.sketchpad;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

import java.util.ArrayList;

/**
 * The answer whiteboard: one page of strokes kept on its own bitmap. Stroke types: 6 line,
 * 7 circle, 9 eraser, 15 laser, 20 text; any other type is a pencil line.
 */
public class SketchpadView extends View {

	/** While set, ConnectService queues the strokes that come. */
	public static boolean isDraw;
	/**
	 * Static pen settings, read into each Tool when it is created.
	 */
	public static int m_penSize = 4;
	public static int m_strokeColor = Color.RED;
	public static String TEXT = "";
	public static int zitiSize, cuti, xieti, xiehuaxian, shanchuxian;

	public int m_strokeType;
	public Tool m_curTool;
	public Canvas m_canvas;
	public UndoStack m_undoStack = new UndoStack();
	private Bitmap m_bitmap;
	private Tool laser;

	public SketchpadView(Context context) {
		this(context, null);
	}

	public SketchpadView(Context context, AttributeSet attrs) {
		super(context, attrs);
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		// The bitmap is sized to the whole display in pixels, whatever the view's own size.
		m_bitmap = Bitmap.createBitmap(dm.widthPixels, dm.heightPixels, Bitmap.Config.ARGB_8888);
		m_canvas = new Canvas(m_bitmap);
		// m_strokeType starts at 0, which draw treats as a pencil line.
		setStrokeType(m_strokeType);
	}

	public void setStrokeType(int type) {
		m_strokeType = type;
		// m_strokeType must be set before the new Tool, because Tool reads it, with the other
		// settings, in its field initialisers.
		m_curTool = new Tool();
	}

	public void clearAllStrokes() {
		m_undoStack.strokes.clear();
		// Emptying the list and redrawing leaves a transparent page and also drops the laser dot.
		m_undoStack.redraw();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawBitmap(m_bitmap, 0, 0, null);
		// A filled dot with a radius of twice the laser's pen size, so a size of 4 gives a radius
		// of 8.
		if (laser != null) {
			Paint p = laser.paint();
			p.setStyle(Paint.Style.FILL);
			canvas.drawCircle(laser.ex, laser.ey, laser.size * 2, p);
		}
	}

	/** One stroke, with the pen, colour and text settings of the moment it was made. */
	public class Tool {
		/**
		 * Copied once at construction; a Tool made while m_penSize is 4 keeps width 4.
		 */
		final int type = m_strokeType, size = m_penSize, color = m_strokeColor;
		final String text = TEXT;
		final int textSize = zitiSize, bold = cuti, italic = xieti, underline = xiehuaxian,
				strike = shanchuxian;
		float sx, sy, ex, ey;
		final Path path = new Path();

		public void touchDown(float x, float y) {
			sx = ex = x;
			sy = ey = y;
			path.moveTo(x, y);
		}

		public void touchUp(float x, float y) {
			ex = x;
			ey = y;
			path.lineTo(x, y);
		}

		public void setStartx(float x) {
			sx = x;
		}

		public void setStarty(float y) {
			sy = y;
		}

		public void setEndx(float x) {
			ex = x;
		}

		public void setEndy(float y) {
			ey = y;
		}

		/**
		 * Shifts both end points and the path, so every stroke type moves, whichever fields it
		 * draws from.
		 */
		void move(float dx, float dy) {
			sx += dx;
			sy += dy;
			ex += dx;
			ey += dy;
			path.offset(dx, dy);
		}

		Paint paint() {
			Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
			p.setColor(color);
			p.setStrokeWidth(size);
			p.setStyle(Paint.Style.STROKE);
			p.setStrokeCap(Paint.Cap.ROUND);
			p.setStrokeJoin(Paint.Join.ROUND);
			return p;
		}

		public void draw(Canvas canvas) {
			Paint p = paint();
			switch (type) {
			case 6:
				canvas.drawLine(sx, sy, ex, ey, p);
				break;
			case 7:
				canvas.drawOval(new RectF(Math.min(sx, ex), Math.min(sy, ey), Math.max(sx, ex),
						Math.max(sy, ey)), p);
				break;
			case 9:
				// CLEAR makes the pixels under the path transparent on the bitmap; only strokes
				// drawn before the eraser in the list are wiped.
				p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
				canvas.drawPath(path, p);
				break;
			case 15:
				// the laser point is shown, not kept on the page
				laser = this;
				break;
			case 20:
				p.setStyle(Paint.Style.FILL);
				p.setTextSize(textSize);
				p.setFakeBoldText(bold != 0);
				// A negative skew slants the text to the right for italic.
				p.setTextSkewX(italic != 0 ? -0.25f : 0);
				p.setUnderlineText(underline != 0);
				p.setStrikeThruText(strike != 0);
				// sx, sy are the start of the text's baseline.
				canvas.drawText(text, sx, sy, p);
				break;
			default:
				canvas.drawPath(path, p);
			}
		}
	}

	/** The page's strokes in order; undo and drags take a stroke's index. */
	public class UndoStack {
		final ArrayList<Tool> strokes = new ArrayList<Tool>();

		public void push(Tool tool) {
			strokes.add(tool);
		}

		public void removeDraw(int index) {
			// An index out of range is ignored and nothing is redrawn.
			if (index >= 0 && index < strokes.size()) {
				strokes.remove(index);
				redraw();
			}
		}

		/** Moves stroke index by (dx, dy). */
		public void otherDrag(int index, int dx, int dy) {
			if (index >= 0 && index < strokes.size()) {
				strokes.get(index).move(dx, dy);
				redraw();
			}
		}

		public void dragPencil(int index, int dx, int dy) {
			otherDrag(index, dx, dy);
		}

		void redraw() {
			// Everything is repainted from the list, so a removed or moved stroke leaves no trace
			// on the bitmap.
			m_bitmap.eraseColor(Color.TRANSPARENT);
			// Reset here so the dot only shows while a laser stroke is still in the list; with
			// several, the last one drawn wins.
			laser = null;
			for (Tool t : strokes) {
				t.draw(m_canvas);
			}
			invalidate();
		}
	}
}
