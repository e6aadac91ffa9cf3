package com.fenmevia.imageprocessing;

/**
 * Capture state shared with ImageProcessingThread.
 */
public class SkipImageProcessingFotoapparat {
	/**
	 * Barcode mode scans only while this is set; the caller sets it when capture may begin.
	 */
	public static boolean captureEnabled = false;
}
