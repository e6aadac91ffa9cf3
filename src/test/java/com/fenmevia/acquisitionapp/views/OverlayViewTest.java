/*
 * Draws OverlayView into a 1080 x 1920 bitmap under Robolectric's native graphics and checks
 * single pixels against expected colours. setUp gives a fresh view its frame, one detected rect, a
 * template session and hasTopLeft. A test may undo one of these before draw() paints the view, and
 * each pixel checked sits on an edge traced from the frame's geometry.
 */
package com.fenmevia.acquisitionapp.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.view.View;

import com.fenmevia.acquisitionapp.model.AppSession;
import com.fenmevia.acquisitionapp.model.TemplateRegion;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.core.Rect;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OverlayViewTest {
	/**
	 * Opaque ARGB values, as getPixel reads them from an ARGB_8888 bitmap.
	 */
	private static final int GREEN = 0xff00ff00;
	private static final int YELLOW = 0xffffff00;
	private static final int RED = 0xffff0000;
	private OverlayView view;

	@Before
	public void setUp() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		view = new OverlayView(activity, null);
		// Exact measure specs and a matching layout give the view its 1080 x 1920 size before
		// anything is drawn.
		view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, 1080, 1920);
		// the guide frame: 900 x 560, centred, so it spans (90, 680) to (990, 1240)
		view.outerRect.set(0, 0, 1080, 1920);
		view.innerRect.set(0, 0, 900, 560);
		view.sourceWidth = 1080;
		view.sourceHeight = 1920;
		view.strokeWidth = 8;
		// one detected rect in guide-frame pixels at scale 2 covers the whole frame
		view.scale = 2;
		view.detectedRects.add(new Rect(0, 0, 450, 280));
		// A 1000 x 600 template with one region from (100, 100) to (400, 250); the 900-wide frame
		// scales it horizontally by 0.9.
		AppSession session = new AppSession();
		session.width = 1000;
		session.height = 600;
		session.regions.add(new TemplateRegion(new RectF(100, 100, 400, 250)));
		view.setTemplate(session);
		view.hasTopLeft = true;
	}

	private Bitmap draw() {
		Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		return bitmap;
	}

	@Test
	public void drawsFrameCornersTemplateAndGlare() {
		Bitmap bitmap = draw();
		// Outside the frame an opaque fill is expected, inside it black at alpha 0x70.
		assertEquals(Color.parseColor("#487D95"), bitmap.getPixel(10, 1500));
		assertEquals(0x70000000, bitmap.getPixel(600, 1100));
		// These points lie on the frame's bottom edge at y 1240 and its right edge at x 990, each
		// near a corner.
		assertEquals(GREEN, bitmap.getPixel(150, 1240));
		assertEquals(GREEN, bitmap.getPixel(990, 1200));
		// the region's left edge: 90 + 100 * 0.9
		assertEquals(YELLOW, bitmap.getPixel(180, 850));
		// the top-left glare quadrant's bottom edge
		assertEquals(RED, bitmap.getPixel(300, 960));
	}

	@Test
	public void templateRegionsNeedExactlyOneDetectedRect() {
		// With two detected rects, the region's edge is no longer yellow.
		view.detectedRects.add(new Rect(0, 0, 10, 10));
		assertNotEquals(YELLOW, draw().getPixel(180, 850));
	}

	@Test
	public void oneDetectedRectBeforeAnyTemplateDrawsNoRegion() {
		// Without a template, the single detected rect draws no region either.
		view.templateBounds = null;
		view.templateRegions.clear();
		assertNotEquals(YELLOW, draw().getPixel(180, 850));
	}

	@Test
	public void unmirroredGlareMovesOneStepClockwise() {
		view.mirrorGlare = false;
		Bitmap bitmap = draw();
		// Unmirrored, the red edge lies right of the frame's centre at x 540, not left of it.
		assertEquals(RED, bitmap.getPixel(700, 960));
		assertNotEquals(RED, bitmap.getPixel(300, 960));
	}
}
