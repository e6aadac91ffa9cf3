/*
 * Runs a background loop that takes frames from a FrameSource, looks for a document's edges in
 * each colour channel of the preview near the expected region, and decides when a sharp,
 * glare-free frame can be handed on. findBorder finds an edge rectangle, isSameRect checks it
 * against the region, and evaluateQuad scores focus and glare for each quadrant. Counters kept
 * across frames decide when a frame is accepted, and bestFrame holds a clone of the frame with the
 * highest focus seen so far. Results reach the caller through ProcessingCallback and through
 * getResults, which copies rectangles under the object lock. The loop polls running and paused and
 * stops for good once running is false.
 */
package com.fenmevia.imageprocessing;

import android.graphics.Bitmap;
import android.util.Log;

import com.CalveRia.GetTemplateInfoTask;
import com.CalveRia.XsltFormat;
import com.fenmevia.acquisitionapp.utils.ImageUtils;
import com.fenmevia.common.StringUtils;

import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;

import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;

public class ImageProcessingThread extends Thread {
	/**
	 * The loop runs while this is true. The thread clears it itself after handing on a
	 * barcode-mode frame that has barcode data, or a frame outside direct capture.
	 */
	public AtomicBoolean running = new AtomicBoolean(true);
	
	private FrameSource source;
	/**
	 * Replaced as a whole, under the object lock, at the end of each processed frame. It holds the
	 * display rectangles plus the region rectangle.
	 */
	private Vector<Rect> results = null;
	private ProcessingCallback callback;
	
	private Rect region;
	
	/**
	 * Each quadrant's focus must exceed focusMin, and the whole-frame focus must reach it.
	 * focusLimit is the whole-frame focus that allows early acceptance.
	 */
	private int focusMin;
	private int focusLimit;
	/**
	 * Counts quad-passing frames that were not yet accepted. It is reset only after more than two
	 * rectangle misses.
	 */
	private int minFocusCounter = 0;
	private int consecutiveFocusCount = 0;
	/**
	 * Increased once for each channel whose border does not match the region, so one frame can add
	 * up to three.
	 */
	private int rectMissCount = 0;
	private int glareMax = 0;
	
	/**
	 * These are display dimensions. Border percentages are multiplied by them to get display
	 * coordinates.
	 */
	public int scaleX;
	public int scaleY;
	public boolean rotated;
	public int bestFocus;
	/**
	 * This clone is owned by this thread. It is released when a sharper frame replaces it or after
	 * repeated rectangle misses.
	 */
	public Mat bestFrame;
	public Rect bestRect;
	
	private boolean active = false;
	public boolean barcodeMode = true;
	public boolean directCapture = false;
	private boolean enabled = false;
	private XsltFormat format;
	private int barcodeFrameCount = 5;
	private int barcodeAttempts = 0;

	/**
	 * While true, the loop yields without reading frames. It is set after barcodeFrameCount
	 * barcode attempts that found no barcode data.
	 */
	public AtomicBoolean paused = new AtomicBoolean(false);
	
	public ImageProcessingThread(FrameSource source, ProcessingCallback callback, Rect region, int focusMin, int focusLimit, int glareMax,
			boolean barcodeMode, XsltFormat format, int barcodeFrameCount, boolean directCapture) {
		this.source = source;
		this.callback = callback;
		this.region = region;
		this.focusMin = focusMin;
		this.focusLimit = focusLimit;
		this.glareMax = glareMax;
		this.barcodeMode = barcodeMode;
		this.format = format;
		this.barcodeFrameCount = barcodeFrameCount;
		this.directCapture = directCapture;
	}
	
	/**
	 * Returns new Rect copies, so the caller never shares objects with the processing thread. It
	 * returns an empty vector before the first processed frame.
	 */
	public synchronized Vector<Rect> getResults() {
		Vector<Rect> rects = new Vector<Rect>();
		if (null != this.results) {
			for (int i = 0; i < this.results.size(); i++) {
				Rect rect = this.results.get(i);
				rects.add(new Rect(rect.x, rect.y, rect.width, rect.height));
			}
		}
		return rects;
	}

	/**
	 * The four quadrants are submatrix views of image built with integer halves. With an odd width
	 * or height, the last column or row is left out.
	 */
	public boolean evaluateQuad(Mat image, int focus, double glare, int docType) {
		Mat tl = new Mat(image, new Rect(0, 0, image.cols() / 2, image.height() / 2));
		Mat tr = new Mat(image, new Rect(image.cols() / 2, 0, image.cols() / 2, image.height() / 2));
		Mat br = new Mat(image, new Rect(image.cols() / 2, image.height() / 2, image.cols() / 2, image.height() / 2));
		Mat bl = new Mat(image, new Rect(0, image.height() / 2, image.cols() / 2, image.height() / 2));
		
		float subImageScale = .25f;
		int tlFocus = ImageUtils.measureFocus(tl, subImageScale);
		int trFocus = ImageUtils.measureFocus(tr, subImageScale);
		int brFocus = ImageUtils.measureFocus(br, subImageScale);
		int blFocus = ImageUtils.measureFocus(bl, subImageScale);
		
		double tlGlare = ImageUtils.measureGlare(tl, subImageScale, docType, focus);
		double blGlare = ImageUtils.measureGlare(bl, subImageScale, docType, focus);
		double trGlare = ImageUtils.measureGlare(tr, subImageScale, docType, focus);
		double brGlare = ImageUtils.measureGlare(br, subImageScale, docType, focus);
		
		boolean tlBadCorner = false;
		boolean trBadCorner = false;
		boolean brBadCorner = false;
		boolean blBadCorner = false;

		// A quadrant is flagged bad when its focus is not above focusMin or its glare is not below
		// glareMax. Either failure sets the same flag.
		int focusCount = 0;
		if (tlFocus > focusMin) {
			++focusCount;
		} else {
			tlBadCorner = true;
		}
		
		if (trFocus > focusMin) {
			++focusCount;
		} else {
			trBadCorner = true;
		}
		
		if (brFocus > focusMin) {
			++focusCount;
		} else {
			brBadCorner = true;
		}
		
		if (blFocus > focusMin) {
			++focusCount;
		} else {
			blBadCorner = true;
		}
		
		int glareCount = 0;
		if (tlGlare < glareMax) {
			++glareCount;
		} else {
			tlBadCorner = true;
		}
		
		if (blGlare < glareMax) {
			++glareCount;
		} else {
			blBadCorner = true;
		}
		
		if (trGlare < glareMax) {
			++glareCount;
		} else {
			trBadCorner = true;
		}
		
		if (brGlare < glareMax) {
			++glareCount;
		} else {
			brBadCorner = true;
		}
		
		Log.d("SKIP_FOTO", "QUAD GLARE:::  tl: " + tlGlare + " tr: " + trGlare + " br: " + brGlare + " bl: " + blGlare + " GLARE : " + glare);
		Log.d("SKIP_FOTO", "QUAD FOCUS:::  tl: " + tlFocus + " tr: " + brFocus + " br: " + blFocus + " bl: " + trFocus + " FOCUS : " + focus);
		
		boolean badGlare = false;
		boolean badFocus = false;

		if (glareCount >= 4) {
			Log.d("SKIP_FOTO", "QUAD CORRECT GLARE");
		} else 
			badGlare = true;
		
		// Three sharp quadrants are enough. For example, with focusMin 30, focus scores 50, 40, 60
		// and 20 give focusCount 3.
		if (focusCount >= 3) {
			Log.d("SKIP_FOTO", "QUAD CORRECT FOCUS");
		} else  
			badFocus = true;
		
		// Arguments follow each callback's own parameter order. That order is tl, br, tr, bl for
		// states and focus, but tl, tr, bl, br for glare.
		callback.onCornerStates(tlBadCorner, brBadCorner, trBadCorner, blBadCorner);
		callback.onCornerFocusScores(tlFocus, brFocus, trFocus, blFocus);
		callback.onCornerGlareScores((int)tlGlare, (int)trGlare, (int)blGlare, (int)brGlare);
		callback.onFocusGlareStates(badGlare, badFocus);
		
		// Only the quadrant views created here are released. image itself is left to the caller.
		ImageUtils.release(tl);
		ImageUtils.release(tr);
		ImageUtils.release(br);
		ImageUtils.release(bl);
		
		// Needs at least three sharp quadrants, all four quadrants free of glare, and the
		// whole-frame focus at or above focusMin.
		return (focusCount >= 3 && glareCount >= 4)
				&& focus >= focusMin;
	}
	
	/**
	 * Widens the rectangle by 10% of its width on each side and by 5% of its height above and
	 * below, clamped to width and height. For example, x 100, y 200, 400x300 inside 1000x800 gives
	 * (60,185)-(540,515).
	 */
	public Rect expandRect(Rect rect, int width, int height) {
		double tlX = rect.tl().x - rect.width * 0.1;
		if (tlX < 0) {
			tlX = 0;
		}
		
		double tlY = rect.tl().y - rect.height * 0.05;
		if (tlY < 0) {
			tlY = 0;
		}
		
		double brX = rect.br().x + rect.width * 0.1;
		if (brX > width) {
			brX = width;
		}
		
		double brY = rect.br().y + rect.height * 0.05;
		if (brY > height) {
			brY = height;
		}
		
		return new Rect(new Point(tlX, tlY), new Point(brX, brY));
	}
	
	@Override
	public void run() {
		while (this.running.get()) {
			if (this.paused.get()) {
				yield();
			} else {
				final Frame frame = this.source.getResults();
				if (null != frame && region != null) {
					// lastRect defaults to a copy of the region. It is transposed below when
					// rotated, or set to null after barcode attempts run out.
					Rect lastRect = region.clone();
					Vector<Rect> rects = new Vector<Rect>();

					Vector<Mat> colors = new Vector<Mat>();
					boolean found = false;
					Rect bestBorder = null;
					
					Core.split(frame.preview, colors);
					
					// Only the first three channels are searched. Each channel that yields a
					// border adds one display rectangle.
					for (int colorIndex = 0; colorIndex < 3; colorIndex++) {
						Mat image = colors.get(colorIndex);
						// Maps preview coordinates to full-image coordinates. For example, an
						// image 1920 wide with a preview 960 wide gives 2.0, so findBorder returns
						// full-image rectangles.
						double xScale = 1.0 * frame.image.width() / frame.preview.width();
						double yScale = 1.0 * frame.image.height() / frame.preview.height();
						Rect rawBorder = findBorder(image, xScale, yScale, region);
						if (null != rawBorder) {
							// border keeps the untransposed rectangle, which is used to crop
							// frame.image. rawBorder may be transposed for display and comparison.
							Rect border = rawBorder.clone();
							int frameHeight = frame.image.height();
							int frameWidth = frame.image.width();

							if (rotated) {
								// A Rect built from two corners takes their minimum and maximum,
								// so this swaps x with y and width with height. The region is
								// transposed the same way so that both are compared in one space.
								rawBorder = new Rect(new Point(rawBorder.tl().y + rawBorder.height, rawBorder.tl().x), new Point(rawBorder.tl().y, rawBorder.tl().x
										+ rawBorder.width));
	
								frameHeight = frame.image.width();
								frameWidth = frame.image.height();
	
								lastRect = new Rect(new Point(region.tl().y + region.height, region.tl().x), new Point(region.tl().y, region.tl().x + region.width));
							}
							
							// Converts to a percentage of the frame, then to display units. For
							// example, x 480 in a frame 1920 wide is 25%, which gives 270 when
							// scaleX is 1080.
							float tlX = (float)(rawBorder.tl().x * 100 / frameWidth);
							float tlY = (float)(rawBorder.tl().y * 100 / frameHeight);
							float brX = (float)(rawBorder.br().x * 100 / frameWidth);
							float brY = (float)(rawBorder.br().y * 100 / frameHeight);
							
							float dispTlX = tlX * this.scaleX/100;
							float dispTlY = tlY * this.scaleY/100;
							float dispBrX = brX * this.scaleX/100;
							float dispBrY = brY * this.scaleY/100;
	
							Rect displayRect = new Rect(new Point(dispTlX, dispTlY), new Point(dispBrX, dispBrY));
							
							rects.add(displayRect);
	
							if (isSameRect(lastRect, rawBorder)) {
								found = true;
								bestBorder = border;
								this.rectMissCount = 0;
							} else {
								this.rectMissCount += 1;
							}
							
							// After more than two misses, the streak and minFocusCounter restart
							// and bestFrame is dropped, so a capture cannot combine frames from
							// different positions.
							if (this.rectMissCount > 2) {
								this.consecutiveFocusCount = 0;
								this.minFocusCounter = 0;
								ImageUtils.release(this.bestFrame);
								this.bestFrame = null;
							}
						}
					}
					Log.d("THREAD", "|> Doc: " + found + ", " + frame.focus + " >? " + this.focusLimit);
					
					if (found) {
						// bestBorder is the border from the last matching channel. This view crops
						// the full-resolution frame for quadrant scoring.
						Mat docSubImage = new Mat(frame.image, bestBorder);
						boolean isQuad = evaluateQuad(docSubImage, frame.focus, frame.glare, frame.docType);
						
						Log.d("THREAD", "quad focus: " + isQuad);
						Log.d("THREAD res", "Have doc: " + found + " isQuad: " + isQuad + " focus: " + (frame.focus > this.focusLimit));
						
						if (isQuad) {
							++this.consecutiveFocusCount;
						} else {
							this.consecutiveFocusCount = 0;
						}
						boolean isAcceptable = false;
						// A frame is accepted only after at least three passing frames in a row,
						// plus either focus above focusLimit or minFocusCounter above 3. With both
						// counters starting at zero and focus never above focusLimit, the fifth
						// consecutive passing frame is accepted.
						if (this.consecutiveFocusCount > 2 && ((frame.focus > this.focusLimit) || this.minFocusCounter > 3)) {
							isAcceptable = true;
							Log.d("THREAD", "minFocusCounter: " + this.minFocusCounter);
						} else if (isQuad) {
							++this.minFocusCounter;
						}

						// bestFrame is cloned because frame is released at the end of the
						// iteration. It is replaced only by strictly higher focus, even if the
						// quad test failed.
						if (this.bestFrame == null) {
							this.bestFrame = frame.image.clone();
							bestRect = bestBorder;
							bestFocus = frame.focus;
						} else {
							if (frame.focus > bestFocus) {
								ImageUtils.release(this.bestFrame);
								this.bestFrame = frame.image.clone();
								bestRect = bestBorder;
								bestFocus = frame.focus;
							}
						}
						
						if (isAcceptable) {
							if (this.barcodeMode) {
								// In barcode mode nothing is handed on unless this static flag is
								// set. bestFrame is still tracked meanwhile.
								if (SkipImageProcessingFotoapparat.captureEnabled) {
									this.barcodeAttempts += 1;
									// cropped is a view into bestFrame, expanded by expandRect so
									// that margins around the edges are kept.
									Mat cropped = new Mat(this.bestFrame, expandRect(bestRect, this.bestFrame.width(), this.bestFrame.height()));
									// Scan for a barcode only while no barcode data has been extracted yet
									if (StringUtils.isEmpty(GetTemplateInfoTask.barcodeExtractData)) {
										Bitmap tmpBitmap = ImageUtils.toBitmap(cropped);
										if (this.rotated) {
											tmpBitmap = ImageUtils.rotate(tmpBitmap, 90);
										}
										
										GetTemplateInfoTask.scanAndStoreBarcodeData(tmpBitmap, this.format);
										
										// The bitmap is only needed for the scan, so it is
										// recycled right away.
										if (null != tmpBitmap && !tmpBitmap.isRecycled()) {
											tmpBitmap.recycle();
										}
									}
	
									// Barcode data may come from this scan or from an earlier one.
									// Either way the loop stops and cropped passes to the
									// callback.
									if (!StringUtils.isEmpty(GetTemplateInfoTask.barcodeExtractData)) {
										this.running.set(false);
										callback.onDocumentDetected(found);
										callback.onFrameReady(cropped, frame);
									} else {
										// The check uses equality, so it fires once. It pauses the
										// thread, leaves barcode mode, and empties this frame's
										// published results before handing on the final frame.
										if (this.barcodeAttempts == this.barcodeFrameCount) {
											this.paused.set(true);
											this.barcodeMode = false;
											lastRect = null;
											rects.clear();
											callback.onFinalFrameReady(cropped, frame, true);
										} else {
											ImageUtils.release(cropped);
										}
									}
								}
							} else {
								// Direct capture keeps the loop running, so every later accepted
								// frame is handed on as well.
								if (this.directCapture) {
									Mat cropped = new Mat(this.bestFrame, expandRect(bestRect, this.bestFrame.width(), this.bestFrame.height()));
									callback.onDocumentDetected(found);
									callback.onFrameReady(cropped, frame);
								} else {
									Mat cropped = new Mat(this.bestFrame, expandRect(bestRect, this.bestFrame.width(), this.bestFrame.height()));
									this.running.set(false);
									callback.onDocumentDetected(found);
									callback.onFrameReady(cropped, frame);
								}
							}
						}
					} else {
						// With no matching border, the callback receives cleared states instead of
						// scores.
						callback.onDocumentDetected(false);
						callback.onCornerStates(false, false, false, false);
						callback.onFocusGlareStates(false, false);
					}
					
					// The swap is done under the lock so getResults never sees a partly built
					// vector.
					synchronized (this) {
						if (lastRect != null) {
							rects.add(lastRect);
						}
						this.results = rects;
					}
					
					// Releases the frame and the split channels. bestFrame is a clone, so it stays
					// valid.
					frame.release();
					ImageUtils.releaseAll(colors);
				} else {
					yield();
				}
			}
		}
		
	}
	
	/*
	 * Finds the document edges around the last region by comparing the mean
	 * intensity of neighbouring columns and rows.
	 */
	public Rect findBorder(Mat image, double scaleX, double scaleY, Rect lastRect) {
		// The window covers lastRect scaled into preview space. An edge is a column or row where
		// the mean intensity changes sharply.
		final double scale = .1d;
		final double lastRectScale = 1.3d;
		
		int threshold = 5;
		
		// The search window is lastRect in preview coordinates, enlarged 1.3 times and moved up
		// and left by 10% of that size, then clamped to the image. searchWidth counts columns and
		// searchHeight counts rows. Example: tl.x 400, width 500, scaleX 2 gives width 325 and
		// start x 168.
		int searchHeight = (int)((lastRect.height / scaleY) * lastRectScale);
		int searchWidth = (int)((lastRect.width / scaleX) * lastRectScale);
		
		int rectX = (int)(lastRect.tl().x / scaleX) - (int)(searchWidth * scale);
		int rectY = (int)(lastRect.tl().y / scaleY) - (int)(searchHeight * scale);
		
		if (rectX < 0) {
			rectX = 0;
		}
		
		if (rectY < 0) {
			rectY = 0;
		}
		
		if (searchHeight > image.height() - rectY) {
			searchHeight = image.height() - rectY;
		}
		
		if (searchWidth > image.width() - rectX) {
			searchWidth = image.width() - rectX;
		}

		// An edge keeps -1 when no jump in its direction is strong enough.
		int notFound = -1;
		
		// Holds the mean-intensity difference between each pair of adjacent columns. A searchWidth
		// below 1 makes the array size negative and throws.
		double[] columnJumps = new double[searchWidth - 1];
		for (int i = 0; i < searchWidth - 1; i++) {
			Mat vec1 = new Mat(image, new Rect(i + rectX, rectY, 1, searchHeight));
			
			Scalar scalar1 = Core.mean(vec1);
			
			Mat vec2 = new Mat(image, new Rect(i + rectX + 1, rectY, 1, searchHeight));
			
			Scalar scalar2 = Core.mean(vec2);
			
			columnJumps[i] = Math.abs(scalar1.val[0] - scalar2.val[0]);
			ImageUtils.release(vec1);
			ImageUtils.release(vec2);
		}
		
		int rightBorder = notFound;
		int topBorder = notFound;
		int bottomBorder = notFound;
		int leftBorder = notFound;
		// The left edge is the first column from the left whose jump exceeds 9 (threshold 5 times
		// 1.8).
		for (int i = 0; i < columnJumps.length; i++) {
			if (columnJumps[i] > threshold * 1.8) {
				// The index is the left column of the jump, offset by rectX, so the edge stays in
				// preview coordinates until the return.
				leftBorder = i + rectX;
				break;
			} else {
				if (leftBorder != notFound) {
					if (columnJumps[i] > threshold) {
						leftBorder = i + rectX;
						continue;
					}
				}
			}
		}
		
		rightBorder = notFound;
		// From the right, the same threshold gives the right edge.
		for (int i = columnJumps.length - 1; i >= 0; i--) {
			if (columnJumps[i] > threshold * 1.8) {
				rightBorder = i + rectX;
				break;
			} else {
				if (rightBorder != notFound) {
					if (columnJumps[i] > threshold) {
						rightBorder = i + rectX;
						continue;
					}
				}
			}
		}
		
		// Row jumps use the mean of each full search-width row, in the same way as columns.
		double[] rowJumps = new double[searchHeight - 1];
		for (int i = 0; i < searchHeight - 1; i++) {
			Mat vec1 = new Mat(image, new Rect(rectX, rectY + i, searchWidth, 1));
			
			Scalar scalar1 = Core.mean(vec1);
			
			Mat vec2 = new Mat(image, new Rect(rectX, rectY + i + 1, searchWidth, 1));
			
			Scalar scalar2 = Core.mean(vec2);
			
			rowJumps[i] = Math.abs(scalar1.val[0] - scalar2.val[0]);
			ImageUtils.release(vec1);
			ImageUtils.release(vec2);
		}
		
		// The same scan over rows gives the top edge.
		for (int i = 0; i < rowJumps.length; i++) {
			if (rowJumps[i] > threshold * 1.8) {
				topBorder = i + rectY;
				break;
			} else
				if (topBorder != notFound) {
					if (rowJumps[i] > threshold) {
						topBorder = i + rectY;
						continue;
					}
				}
		}
		
		// The bottom edge is found by scanning from the last row upward with the same threshold.
		for (int i = rowJumps.length - 1; i >= 0; i--) {
			if (rowJumps[i] > threshold * 1.8) {
				bottomBorder = i + rectY;
				break;
			} else
				if (bottomBorder != notFound) {
					if (rowJumps[i] > threshold) {
						bottomBorder = i + rectY;
						continue;
					}
				}
		}
		
		// A rectangle is returned only when all four edges were found. It is scaled to full-image
		// coordinates, so left 120, top 50, right 420, bottom 300 with scale 2 gives
		// (240,100)-(840,600).
		if (leftBorder != notFound && rightBorder != notFound && topBorder != notFound) {
			if (bottomBorder != notFound) {
				return new Rect(new Point(leftBorder * scaleX, topBorder * scaleY), new Point(rightBorder * scaleX, bottomBorder * scaleY));
			}
		}
		
		return  null;
	}
	
	/**
	 * Each edge may move outward by up to 1% of lastRect's size and inward by up to 15%. For
	 * example, with lastRect x 100 and width 500, currentRect.x must lie between 95 and 175.
	 * lastRect must not be null.
	 */
	private boolean isSameRect(Rect lastRect, Rect currentRect) {
		final double lScale = .01d;
		final double rScale = .15d;
		
		if (null == currentRect) {
			return false;
		}

		if (currentRect.x < lastRect.x - lastRect.width * lScale || currentRect.x > lastRect.x + lastRect.width * rScale) {
			return false;
		}

		if (currentRect.br().x > lastRect.br().x + lastRect.width * lScale || currentRect.br().x < lastRect.br().x - lastRect.width * rScale) {
			return false;
		}
		
		if (currentRect.br().y > lastRect.br().y + lastRect.height * lScale || currentRect.br().y < lastRect.br().y - lastRect.height * rScale) {
			return false;
		}
		
		if (currentRect.y < lastRect.y - lastRect.height * lScale || currentRect.y > lastRect.y + lastRect.height * rScale) {
			return false;
		}
		
		return true;
	}

	/**
	 * While region is null, run processes no frames. The new region is used from the next frame
	 * on.
	 */
	public void setRegion(Rect region) {
		this.region = region;
	}

	/**
	 * All methods are called on the processing thread, not the UI thread.
	 */
	public static interface ProcessingCallback {
		public void onDocumentDetected(boolean found);

		public void onFrameReady(Mat cropped, Frame frame);
		
		public void onFinalFrameReady(Mat cropped, Frame frame, boolean last);
		
		public void onCornerStates(boolean tlBadCorner, boolean brBadCorner, boolean trBadCorner, boolean blBadCorner);
		
		public void onCornerFocusScores(int tlFocus, int brFocus, int trFocus, int blFocus);
		
		public void onCornerGlareScores(int tlGlare, int trGlare, int blGlare, int brGlare);
		
		public void onFocusGlareStates(boolean badGlare, boolean badFocus);
	}
}
