/*
 * Runs ImageProcessingThread on a synthetic 480 x 320 card and checks what reaches its callbacks.
 * card() paints the card with optional text, a PDF417 barcode and a white glare patch. Recorder
 * serves that image as up to twelve frames and records the callbacks, and run() starts the thread
 * and waits for it. A run ends when Recorder runs dry, when a final frame arrives, or when the
 * thread stops by itself; clear() then resets the static flags a test may set.
 */
package com.fenmevia.imageprocessing;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.CalveRia.GetTemplateInfoTask;
import com.CalveRia.XsltFormat;
import com.fenmevia.acquisitionapp.utils.ImageUtils;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.pdf417.PDF417Writer;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageProcessingThreadTest {
	// a 360 x 230 card on a 480 x 320 frame, as the guide frame places it
	private static final Rect CARD = new Rect(60, 40, 360, 230);
	/**
	 * The text encoded into the barcode and expected back in
	 * GetTemplateInfoTask.barcodeExtractData.
	 */
	private static final String BARCODE = "ANSI 636014 DL DAQ Y1234567 DCS DOE";

	@BeforeClass
	public static void loadOpenCV() {
		nu.pattern.OpenCV.loadLocally();
	}

	@After
	public void clear() {
		// Both values are static, so a value set in one test would otherwise carry into the next.
		GetTemplateInfoTask.barcodeExtractData = "";
		SkipImageProcessingFotoapparat.captureEnabled = false;
	}

	private static Mat card(boolean text, boolean barcode, boolean glare) throws Exception {
		Mat image = new Mat(320, 480, org.opencv.core.CvType.CV_8UC3, new Scalar(170, 165, 160));
		Imgproc.rectangle(image, CARD.tl(), CARD.br(), new Scalar(215, 220, 225), -1);
		if (text) {
			// Nine lines of text, at y 70 to 246 in steps of 22, give the card the detail that the
			// blank card lacks.
			for (int y = 70; y < 260; y += 22) {
				Imgproc.putText(image, "ID 0123 ABCD 4567 EFGH", new Point(70, y), Imgproc.FONT_HERSHEY_SIMPLEX, 0.6, new Scalar(20, 20, 20), 1);
			}
		}
		if (barcode) {
			BitMatrix matrix = new PDF417Writer().encode(BARCODE, BarcodeFormat.PDF_417, 300, 90);
			// The barcode's area is first cleared to the card's colour; then each set module of
			// the matrix becomes one dark pixel, offset by 90 columns and 166 rows.
			Imgproc.rectangle(image, new Point(80, 160), new Point(400, 262), new Scalar(215, 220, 225), -1);
			for (int y = 0; y < matrix.getHeight(); y++) {
				for (int x = 0; x < matrix.getWidth(); x++) {
					if (matrix.get(x, y)) {
						image.put(166 + y, 90 + x, 20, 20, 20);
					}
				}
			}
		}
		if (glare) {
			// The white patch fits inside the card's top-left quarter, which spans x 60 to 240 and
			// y 40 to 155.
			Imgproc.rectangle(image, new Point(70, 50), new Point(220, 140), new Scalar(255, 255, 255), -1);
		}
		return image;
	}

	/**
	 * The camera's stand-in serves copies of one image, as frames with ImageUtils' grades; when
	 * it runs dry it stops the thread. It records what the thread hands back.
	 */
	private static class Recorder implements FrameSource, ImageProcessingThread.ProcessingCallback {
		Mat image;
		int frames = 12;
		boolean dry;
		Size crop;
		Size finalCrop;
		boolean detected;
		boolean badGlare;
		boolean badFocus;
		boolean[] badCorners;
		// each frame one sharper than the last, when set
		boolean sharpening;
		List<Mat> bestFrames = new ArrayList<>();
		ImageProcessingThread thread;

		@Override
		public Frame getResults() {
			// After twelve frames, the next call stops the thread and returns null; dry records
			// that the source ran out rather than the thread stopping first.
			if (frames-- <= 0) {
				dry = true;
				thread.running.set(false);
				return null;
			}
			if (thread.bestFrame != null) {
				bestFrames.add(thread.bestFrame);
			}
			Mat preview = new Mat();
			Imgproc.resize(image, preview, new Size(), 0.5, 0.5, Imgproc.INTER_AREA);
			// With sharpening on, frames runs from 11 down to 0 after the decrement, so the added
			// focus grade rises from 1 to 12.
			int focus = ImageUtils.measureFocus(image, 1f) + (sharpening ? 12 - frames : 0);
			// Each frame gets a clone, so nothing the thread does to one frame reaches the source
			// image.
			return new Frame(image.clone(), preview, focus, ImageUtils.measureGlare(image, 1f, 1, 0), 1);
		}

		public void onDocumentDetected(boolean found) {
			// Once any frame reports true, this stays true; the glare and focus flags below work
			// the same way.
			detected |= found;
		}

		public void onFrameReady(Mat cropped, Frame frame) {
			crop = cropped.size();
		}

		public void onFinalFrameReady(Mat cropped, Frame frame, boolean last) {
			finalCrop = cropped.size();
			thread.running.set(false);
		}

		public void onCornerStates(boolean tl, boolean br, boolean tr, boolean bl) {
			// Reordered from the callback's tl, br, tr, bl into reading order.
			badCorners = new boolean[] {tl, tr, bl, br};
		}

		public void onCornerFocusScores(int tl, int br, int tr, int bl) {
		}

		public void onCornerGlareScores(int tl, int tr, int bl, int br) {
		}

		public void onFocusGlareStates(boolean glare, boolean focus) {
			badGlare |= glare;
			badFocus |= focus;
		}
	}

	private static Recorder run(Mat image, boolean barcodeMode) throws Exception {
		return run(new Recorder(), image, barcodeMode);
	}

	private static Recorder run(Recorder recorder, Mat image, boolean barcodeMode) throws Exception {
		recorder.image = image;
		// A copy, so anything the thread changes in its rect leaves CARD unchanged for the
		// assertions below.
		recorder.thread = new ImageProcessingThread(recorder, recorder, CARD.clone(), 500, 100, 10, barcodeMode, new XsltFormat(), 2, false);
		// the display is twice the frame's size
		recorder.thread.scaleX = 960;
		recorder.thread.scaleY = 640;
		recorder.thread.start();
		recorder.thread.join(20000);
		return recorder;
	}

	@Test
	public void deliversTheCardsCrop() throws Exception {
		Recorder recorder = run(card(true, false, false), false);
		assertTrue(recorder.detected);
		// 360 x 230 grown by a tenth of the width each side and a twentieth of the height
		assertEquals(432, recorder.crop.width, 3);
		assertEquals(253, recorder.crop.height, 3);
		// one display rect a colour channel, then the region
		Vector<Rect> rects = recorder.thread.getResults();
		assertEquals(4, rects.size());
		// Display coordinates are twice the frame's, so x is near 120 and width near 720.
		assertEquals(2 * CARD.x, rects.get(0).x, 6);
		assertEquals(2 * CARD.width, rects.get(0).width, 6);
		assertEquals(CARD, rects.get(3));
	}

	@Test
	public void barcodeModeReadsThePdf417AndStops() throws Exception {
		SkipImageProcessingFotoapparat.captureEnabled = true;
		Recorder recorder = run(card(true, true, false), true);
		assertEquals(BARCODE, GetTemplateInfoTask.barcodeExtractData);
		assertEquals(432, recorder.crop.width, 3);
		// The thread was neither dry nor alive, so it ended on its own before the source ran out.
		assertFalse(recorder.dry);
		assertFalse(recorder.thread.isAlive());
	}

	@Test
	public void noBarcodeEndsInTheFinalFrame() throws Exception {
		SkipImageProcessingFotoapparat.captureEnabled = true;
		Recorder recorder = run(card(true, false, false), true);
		assertEquals("", GetTemplateInfoTask.barcodeExtractData);
		// Without a barcode, no ordinary frame is delivered; the crop arrives only as the final
		// frame.
		assertNull(recorder.crop);
		assertEquals(432, recorder.finalCrop.width, 3);
	}

	@Test
	public void blankCardIsNeverAccepted() throws Exception {
		Recorder recorder = run(card(false, false, false), false);
		// found, but graded as out of focus
		assertTrue(recorder.badFocus);
		assertNull(recorder.crop);
	}

	@Test
	public void glarePatchIsReported() throws Exception {
		Recorder recorder = run(card(true, false, true), false);
		// Glare alone blocks delivery: focus passes, yet no crop arrives.
		assertTrue(recorder.badGlare);
		assertFalse(recorder.badFocus);
		assertNull(recorder.crop);
	}

	@Test
	public void glareFlagsItsOwnQuarter() throws Exception {
		Mat image = card(true, false, false);
		// This patch fits the bottom-right quarter, x 240 to 420 and y 155 to 270, so only that
		// corner is flagged.
		Imgproc.rectangle(image, new Point(260, 170), new Point(410, 260), new Scalar(255, 255, 255), -1);
		Recorder recorder = run(image, false);
		assertTrue(recorder.badGlare);
		// top-left, top-right, bottom-left, bottom-right
		assertArrayEquals(new boolean[] {false, false, false, true}, recorder.badCorners);
	}

	@Test
	public void aSharperFrameReleasesTheBestOne() throws Exception {
		Recorder recorder = new Recorder();
		recorder.sharpening = true;
		run(recorder, card(true, false, true), false);
		assertTrue(recorder.bestFrames.size() > 2);
		// Every best frame recorded earlier must have been emptied, except the one the thread
		// still holds.
		for (Mat best : recorder.bestFrames) {
			assertTrue(best == recorder.thread.bestFrame || best.empty());
		}
	}
}
