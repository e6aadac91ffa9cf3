package com.fenmevia.imageprocessing;

import com.fenmevia.acquisitionapp.utils.ImageUtils;

import org.opencv.core.Mat;

/**
 * One camera frame: the full image, the smaller preview that the document is searched in, and
 * the frame's focus and glare as ImageUtils grades them.
 */
public class Frame {
	public Mat image;
	public Mat preview;
	public int focus;
	public double glare;
	public int docType;

	public Frame(Mat image, Mat preview, int focus, double glare, int docType) {
		this.image = image;
		this.preview = preview;
		this.focus = focus;
		this.glare = glare;
		this.docType = docType;
	}

	public void release() {
		ImageUtils.release(image);
		ImageUtils.release(preview);
	}
}
