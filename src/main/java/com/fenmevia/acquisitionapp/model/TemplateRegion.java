package com.fenmevia.acquisitionapp.model;

import android.graphics.RectF;

/**
 * One region of a template, in template coordinates.
 */
public class TemplateRegion {
    public RectF bounds;

    public TemplateRegion(RectF bounds) {
        this.bounds = bounds;
    }
}
