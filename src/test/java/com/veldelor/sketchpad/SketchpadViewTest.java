package com.veldelor.sketchpad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Teacher strokes drawn on the whiteboard with the calls ConnectService.drawing makes
 * (ConnectService itself needs the answer screen, not yet written).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SketchpadViewTest {

	private final SketchpadView sv = new SketchpadView(RuntimeEnvironment.getApplication());

	/** Remote type 1 (line) or 5 (text) as ConnectService.drawing hands it on. */
	private void stroke(int type, float sx, float sy, float ex, float ey) {
		SketchpadView.m_penSize = 6;
		SketchpadView.m_strokeColor = Color.rgb(255, 0, 0);
		sv.setStrokeType(type);
		if (type == 20) {
			sv.m_curTool.touchUp(ex, ey);
			sv.m_curTool.setStartx(sx);
			sv.m_curTool.setStarty(sy);
			sv.m_undoStack.push(sv.m_curTool);
		} else {
			sv.m_curTool.touchDown(sx, sy);
			sv.m_undoStack.push(sv.m_curTool);
			sv.m_curTool.touchUp(ex, ey);
		}
		sv.m_curTool.draw(sv.m_canvas);
		sv.invalidate();
	}

	private int pixel(int x, int y) {
		Bitmap shown = Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888);
		sv.draw(new Canvas(shown));
		return shown.getPixel(x, y);
	}

	@Test
	public void lineIsDrawnDraggedAndUndone() {
		stroke(6, 20, 50, 200, 50);
		assertEquals(Color.RED, pixel(100, 50));
		sv.m_undoStack.otherDrag(0, 0, 100);
		assertEquals(0, pixel(100, 50));
		assertEquals(Color.RED, pixel(100, 150));
		sv.m_undoStack.removeDraw(0);
		assertEquals(0, pixel(100, 150));
	}

	@Test
	public void textKeepsItsFontFlags() {
		SketchpadView.TEXT = "一一一一";
		SketchpadView.zitiSize = 40;
		SketchpadView.xiehuaxian = 1;
		stroke(20, 20, 100, 200, 100);
		SketchpadView.xiehuaxian = 0;
		int ink = 0;
		// the underline runs just below the baseline
		for (int x = 30; x < 170; x++) {
			for (int y = 101; y < 108; y++) {
				ink += pixel(x, y) != 0 ? 1 : 0;
			}
		}
		assertTrue("no underline", ink > 100);
	}
}
