package com.fenmevia.imageprocessing.slantimagecapture;

import org.opencv.core.Point;

/**
 * One side of a slanted document, in source pixels.
 */
public class LineSegment {
    public Point start;
    public Point end;

    public LineSegment(Point start, Point end) {
        this.start = start;
        this.end = end;
    }
}
