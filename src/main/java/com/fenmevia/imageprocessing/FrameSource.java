package com.fenmevia.imageprocessing;

/**
 * The camera's side: serves frames to ImageProcessingThread.
 */
public interface FrameSource {
	/**
	 * Returns the newest camera frame, or null when there is none yet.
	 */
	public Frame getResults();
}
