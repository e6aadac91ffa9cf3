/*
 * Draws the camera capture overlay: a solid background with a transparent window punched through
 * its centre, corner brackets or a full frame, optional guide lines, detected rectangles, template
 * regions, glare quadrant markers, slant edge lines and corner points. Callers set the public
 * fields and call the setters, and everything is read back on the next onDraw, so state shared
 * with other code is just these fields. onDraw always runs in one order: background, clear window,
 * dim, brackets, guides, detections, template regions, glare, slant lines, then points. Later
 * layers paint over earlier ones.
 */
package com.fenmevia.acquisitionapp.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.fenmevia.acquisitionapp.model.AppSession;
import com.fenmevia.acquisitionapp.model.TemplateRegion;
import com.fenmevia.client.ImageProcessingSDK;
import com.fenmevia.imageprocessing.slantimagecapture.LineSegment;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.opencv.core.Point;
import org.opencv.core.Rect;

/**
 * The window is centred by comparing outerRect with innerRect, and only the sizes of those two
 * rectangles are used, never their positions.
 */
public class OverlayView extends View {
    public RectF innerRect;
    public RectF outerRect;

    /**
     * Drawn as they are, with no scaling or offset. The color depends on the position in the list.
     */
    public Vector<Rect> detectedRects = new Vector<Rect>();

    /**
     * Filled with four stroke paints in initPaints: yellow, green, blue and black, in that order.
     * Index 0 is also used for template regions.
     */
    private Vector<Paint> detectedPaints = new Vector<Paint>();

    public Paint dimPaint;
    public Paint strokePaint;
    public Paint activeStrokePaint;
    public Paint redPaint;
    public Paint backgroundPaint;
    public Paint clearPaint;
    public Paint glarePaint;
    public Paint textPaint;
    public Paint pointPaint;
    /**
     * When true, the corner brackets grow into a full outline and the active paint is used for
     * brackets, guides and slant lines.
     */
    private boolean sidesOn = false;

    /**
     * Multiplies detectedRects coordinates only when laying out template regions, not when drawing
     * the detections themselves.
     */
    public float scale;

    public List<TemplateRegion> templateRegions = new ArrayList<TemplateRegion>();
    public RectF templateBounds;
    public boolean drawTemplateRegions = true;
    public boolean drawDetected = true;
    public boolean drawDim = true;

    public float strokeWidth;
    /**
     * Computed once when the field is set up, from the strokeWidth value at that moment.
     */
    private float halfStrokeWidth = strokeWidth / 2;
    /**
     * Recomputed by every onDraw, so a value passed to the setter lasts only until the next draw.
     */
    private float leftPercentage = 0;
    private float topPercentage = 0;

    public boolean mirrorGlare = true;

    public boolean hasTopLeft;
    public boolean hasTopRight;
    public boolean hasBottomLeft;
    public boolean hasBottomRight;
    public int focusTopLeft;
    public int focusTopRight;
    public int focusBottomLeft;
    public int focusBottomRight;
    public int glareTopLeft;
    public int glareTopRight;
    public int glareBottomLeft;
    public int glareBottomRight;

    private RectF cornerTopLeft;
    private RectF cornerTopRight;
    private RectF cornerBottomLeft;
    private RectF cornerBottomRight;

    public boolean hideCorners;
    public boolean drawGuides;
    public List<LineSegment> slantQuads = new ArrayList<LineSegment>();

    /**
     * Size of the frame that slantQuads and points coordinates refer to. onDraw divides the canvas
     * size by it to get the scale factors.
     */
    public float sourceWidth;
    public float sourceHeight;

    public List<Point> points = new ArrayList<>();

    /**
     * Percentages of the window height, 0 to 100, at which the two horizontal guide lines are
     * drawn when drawGuides is set.
     */
    public float guideTopPercent;
    public float guideBottomPercent;

    public OverlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints();
        // A software layer makes clearPaint's CLEAR mode erase this view's own pixels to
        // transparent, so the content behind shows through the window.
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Maps source coordinates to canvas pixels. Example: a 1920-wide source on a 960-wide
        // canvas gives scaleX 0.5.
        float scaleX = canvas.getWidth() / sourceWidth;
        float scaleY = canvas.getHeight() / sourceHeight;

        float leftOffset = (outerRect.width() - innerRect.width()) / 2;
        float topOffset = (outerRect.height() - innerRect.height()) / 2;

        // Example: outer 1000 wide, inner 800 wide gives leftOffset 100. On a 1000-pixel-wide
        // view, leftPercentage becomes 10.
        leftPercentage = ((leftOffset * 100f) / getWidth());
        topPercentage = ((topOffset * 100f) / getHeight());

        // The background must be filled before the window is cleared, because CLEAR only removes
        // pixels that are already there.
        canvas.drawRect(0, 0, getWidth(), getHeight(), backgroundPaint);

        // rf is the inner rectangle placed at the centring offsets. All brackets, guides and the
        // dim layer use it.
        RectF rf = new RectF(leftOffset, topOffset, leftOffset + innerRect.width(), topOffset + innerRect.height());

        canvas.drawRect(rf, clearPaint);
        if (drawDim) {
            canvas.drawRect(rf, dimPaint);
        }

        float halfWidth = innerRect.width() / 2;
        float halfHeight = innerRect.height() / 2;

        // The window is split into four equal quadrants that are used as glare markers. Each one
        // is half the width and half the height.
        cornerTopLeft = new RectF(leftOffset, topOffset, leftOffset + halfWidth, topOffset + halfHeight);
        cornerTopRight = new RectF(leftOffset + halfWidth, topOffset, leftOffset + halfWidth + halfWidth, topOffset + halfHeight);
        cornerBottomLeft = new RectF(leftOffset, topOffset + halfHeight, leftOffset + halfWidth, topOffset + halfHeight + halfHeight);
        cornerBottomRight = new RectF(leftOffset + halfWidth, topOffset + halfHeight, leftOffset + halfWidth + halfWidth, topOffset + halfHeight + halfHeight);

        // The width is applied again on every draw, so changes to strokeWidth take effect on the
        // next frame.
        strokePaint.setStrokeWidth(strokeWidth);
        activeStrokePaint.setStrokeWidth(strokeWidth);

        if (!hideCorners) {
            // Each arm is 0.15 of the window width long, vertical arms included. For example, a
            // 600-wide window gives 90-pixel arms. With sidesOn, each path instead runs along the
            // whole side to the next corner, so the four paths together trace the full frame.
            Path path = new Path();
            // Draw top left
            path.moveTo(leftOffset, topOffset + rf.width() * 0.15f);
            path.lineTo(leftOffset, topOffset);
            path.lineTo(sidesOn ? rf.right : rf.left + rf.width() * 0.15f, rf.top);
            if (sidesOn)
                canvas.drawPath(path, activeStrokePaint);
            else
                canvas.drawPath(path, strokePaint);
            path.reset();

            // Draw top right
            path.moveTo(rf.right - rf.width() * 0.15f, rf.top);
            path.lineTo(rf.right, rf.top);
            path.lineTo(rf.right, sidesOn ? rf.bottom : rf.top + rf.width() * 0.15f);
            if (sidesOn)
                canvas.drawPath(path, activeStrokePaint);
            else
                canvas.drawPath(path, strokePaint);
            path.reset();

            // Draw bottom right
            path.moveTo(rf.right, rf.bottom - rf.width() * 0.15f);
            path.lineTo(rf.right, rf.bottom);
            path.lineTo(sidesOn ? rf.left : rf.right - rf.width() * 0.15f, rf.bottom);
            if (sidesOn)
                canvas.drawPath(path, activeStrokePaint);
            else
                canvas.drawPath(path, strokePaint);
            path.reset();

            // Draw bottom left
            path.moveTo(rf.left, sidesOn ? rf.top : rf.bottom - rf.width() * 0.15f);
            path.lineTo(rf.left, rf.bottom);
            path.lineTo(rf.left + rf.width() * 0.15f, rf.bottom);
            if (sidesOn)
                canvas.drawPath(path, activeStrokePaint);
            else
                canvas.drawPath(path, strokePaint);
        }

        if (drawGuides) {
            if (sidesOn) {

                canvas.drawRect(rf, activeStrokePaint);
                canvas.drawLine(rf.left, rf.top + (rf.height() * (guideTopPercent / 100f)), rf.left + rf.width(), rf.top + (rf.height() * (guideTopPercent / 100f)), activeStrokePaint);
                canvas.drawLine(rf.left, rf.top + (rf.height() * (guideBottomPercent / 100f)), rf.left + rf.width(), rf.top + (rf.height() * (guideBottomPercent / 100f)), activeStrokePaint);

            } else {
                canvas.drawRect(rf, strokePaint);
                canvas.drawLine(rf.left, rf.top + (rf.height() * (guideTopPercent / 100f)), rf.left + rf.width(), rf.top + (rf.height() * (guideTopPercent / 100f)), strokePaint);
                canvas.drawLine(rf.left, rf.top + (rf.height() * (guideBottomPercent / 100f)), rf.left + rf.width(), rf.top + (rf.height() * (guideBottomPercent / 100f)), strokePaint);
            }
        }

        if (drawDetected) {
            // Null entries are skipped, and their paint slot is left unused.
            for (int i = 0; i < detectedRects.size(); i++) {
                Rect rfDetected = detectedRects.get(i);
                if (rfDetected != null) {
                    canvas.drawRect(rfDetected.x, rfDetected.y, rfDetected.x + rfDetected.width, rfDetected.y + rfDetected.height, detectedPaints.get(i));
                }
            }
        }

        // Template regions are laid out only when there is exactly one detection, and only once
        // setTemplate has given the template's bounds.
        if (drawTemplateRegions && detectedRects.size() == 1 && templateRegions != null && templateBounds != null) {
            Rect rf1 = detectedRects.get(0);
            // The single detection is scaled by scale and shifted by the window offsets. Example:
            // x 10, y 20, width 200, height 100, scale 2, offsets 30 and 40 give left 50, top 80,
            // right 450, bottom 280.
            RectF rfDetected = new RectF(leftOffset + (rf1.x * scale), topOffset + (rf1.y * scale), (float) (leftOffset + (rf1.br().x * scale)), (float) (topOffset + (rf1.br().y * scale)));
            // Stretches template coordinates onto the detection. Continuing the example with an
            // 800 by 400 template, both factors are 0.5, so a region whose left edge is 100 is
            // drawn at 50 + 50 = 100.
            float wfactor = rfDetected.width() / templateBounds.width();
            float hfactor = rfDetected.height() / templateBounds.height();
            for (TemplateRegion r : templateRegions) {
                try {
                    canvas.drawRect(
                            rfDetected.left + (r.bounds.left * wfactor),
                            rfDetected.top + (r.bounds.top * hfactor),
                            rfDetected.left + (r.bounds.right * wfactor),
                            rfDetected.top + (r.bounds.bottom * hfactor),
                            detectedPaints.get(0));
                } catch (Throwable t) {
                    // A failing region is only logged. The loop then goes on to the remaining
                    // regions.
                    t.printStackTrace();
                }
            }
        }
        // When mirrored, each glare flag lights its own quadrant. Otherwise the flags are rotated
        // one quadrant clockwise: top left lights top right, top right lights bottom right, bottom
        // right lights bottom left, and bottom left lights top left.
        if (mirrorGlare) {
            if (hasTopLeft) {
                canvas.drawRect(cornerTopLeft, glarePaint);
                // The glare and focus numbers appear only in SDK debug mode. The text starts at
                // the quadrant's left edge and vertical centre.
                if (ImageProcessingSDK.isEnableDebug()) {
                    canvas.drawText("Glare : " + glareTopLeft + "\n Focus : " + focusTopLeft, cornerTopLeft.left, cornerTopLeft.centerY(), textPaint);
                }
            }

            if (hasTopRight) {
                canvas.drawRect(cornerTopRight, glarePaint);
                if (ImageProcessingSDK.isEnableDebug()) {
                    canvas.drawText("Glare : " + glareTopRight + "\n Focus : " + focusTopRight, cornerTopRight.left, cornerTopRight.centerY(), textPaint);
                }
            }

            if (hasBottomLeft) {
                canvas.drawRect(cornerBottomLeft, glarePaint);
                if (ImageProcessingSDK.isEnableDebug()) {
                    canvas.drawText("Glare : " + glareBottomLeft + "\n Focus : " + focusBottomLeft, cornerBottomLeft.left, cornerBottomLeft.centerY(), textPaint);
                }
            }

            if (hasBottomRight) {
                canvas.drawRect(cornerBottomRight, glarePaint);
                if (ImageProcessingSDK.isEnableDebug()) {
                    canvas.drawText("Glare : " + glareBottomRight + "\n Focus : " + focusBottomRight, cornerBottomRight.left, cornerBottomRight.centerY(), textPaint);
                }
            }
        } else {
            if (hasTopLeft) {
                canvas.drawRect(cornerTopRight, glarePaint);
                if (ImageProcessingSDK.isEnableDebug()) {
                    canvas.drawText("Glare : " + glareTopLeft + "\n Focus : " + focusTopLeft, cornerTopRight.left, cornerTopRight.centerY(), textPaint);
                }
            }

            if (hasTopRight) {
                canvas.drawRect(cornerBottomRight, glarePaint);
                if (ImageProcessingSDK.isEnableDebug()) {
                    canvas.drawText("Glare : " + glareTopRight + "\n Focus : " + focusTopRight, cornerBottomRight.left, cornerBottomRight.centerY(), textPaint);
                }
            }

            if (hasBottomLeft) {
                canvas.drawRect(cornerTopLeft, glarePaint);
                if (ImageProcessingSDK.isEnableDebug()) {
                    canvas.drawText("Glare : " + glareBottomLeft + "\n Focus : " + focusBottomLeft, cornerTopLeft.left, cornerTopLeft.centerY(), textPaint);
                }
            }

            if (hasBottomRight) {
                canvas.drawRect(cornerBottomLeft, glarePaint);
                if (ImageProcessingSDK.isEnableDebug()) {
                    canvas.drawText("Glare : " + glareBottomRight + "\n Focus : " + focusBottomRight, cornerBottomLeft.left, cornerBottomLeft.centerY(), textPaint);
                }
            }
        }

        // Edge lines are drawn only when exactly four segments are present. Each segment is pushed
        // 50 pixels outward from the document: the first up, the second right, the third down and
        // the fourth left. The ends along the edge are also stretched by 50 pixels.
        if (slantQuads.size() == 4) {
            LineSegment bZero = slantQuads.get(0);
            LineSegment bOne = slantQuads.get(1);
            LineSegment bTwo = slantQuads.get(2);
            LineSegment bThree = slantQuads.get(3);

            Paint p;
            if (sidesOn)
                p = activeStrokePaint;
            else
                p = strokePaint;

            int offset = 50;

            canvas.drawLine(((float) bZero.start.x * scaleX) - offset, ((float) bZero.start.y * scaleY) - offset, ((float) bZero.end.x * scaleX) + offset, ((float) bZero.end.y * scaleY) - offset, p);
            canvas.drawLine(((float) bOne.start.x * scaleX) + offset, ((float) bOne.start.y * scaleY) - offset, ((float) bOne.end.x * scaleX) + offset, ((float) bOne.end.y * scaleY) + offset, p);
            canvas.drawLine(((float) bTwo.start.x * scaleX) + offset, ((float) bTwo.start.y * scaleY) + offset, ((float) bTwo.end.x * scaleX) - offset, ((float) bTwo.end.y * scaleY) + offset, p);
            canvas.drawLine(((float) bThree.start.x * scaleX) - offset, ((float) bThree.start.y * scaleY) + offset, ((float) bThree.end.x * scaleX) - offset, ((float) bThree.end.y * scaleY) - offset, p);

            // Clearing after drawing means the slant lines show for only one frame unless the list
            // is filled again.
            slantQuads.clear();
        }

        // Every point gets a 10-pixel dot, including ones the outline check below leaves out.
        for (int i = 0; i < points.size(); i++) {
            Point p = points.get(i);
            canvas.drawCircle((float) p.x * scaleX, (float) p.y * scaleY, 10, pointPaint);
        }

        if (points.size() == 4) {
            Point A = points.get(0);
            Point B = points.get(1);
            Point C = points.get(2);
            Point D = points.get(3);

            // An x of Double.MAX_VALUE marks a point as missing. The closed A-B-C-D outline is
            // drawn only when all four points are present.
            if (A.x != Double.MAX_VALUE && B.x != Double.MAX_VALUE && C.x != Double.MAX_VALUE && D.x != Double.MAX_VALUE) {
                canvas.drawLine((float) A.x * scaleX, (float) A.y * scaleY, (float) B.x * scaleX, (float) B.y * scaleY, pointPaint);
                canvas.drawLine((float) B.x * scaleX, (float) B.y * scaleY, (float) C.x * scaleX, (float) C.y * scaleY, pointPaint);
                canvas.drawLine((float) C.x * scaleX, (float) C.y * scaleY, (float) D.x * scaleX, (float) D.y * scaleY, pointPaint);
                canvas.drawLine((float) D.x * scaleX, (float) D.y * scaleY, (float) A.x * scaleX, (float) A.y * scaleY, pointPaint);
            }
        }
    }

    /**
     * Runs from the constructor, before any caller can set strokeWidth, so both stroke paints
     * start at the field's default width until onDraw sets it again.
     */
    protected void initPaints() {
        innerRect = new RectF();
        outerRect = new RectF();

        dimPaint = new Paint();
        dimPaint.setColor(Color.parseColor("#70000000"));
        dimPaint.setStyle(Paint.Style.FILL);

        strokePaint = new Paint();
        strokePaint.setColor(Color.parseColor("#ff00ff00"));
        strokePaint.setStrokeWidth(strokeWidth);
        strokePaint.setStyle(Paint.Style.STROKE);

        activeStrokePaint = new Paint();
        activeStrokePaint.setColor(Color.parseColor("#ff00ff00"));
        activeStrokePaint.setStrokeWidth(strokeWidth);
        activeStrokePaint.setStyle(Paint.Style.STROKE);

        glarePaint = new Paint();
        // A six-digit color string is read as fully opaque.
        glarePaint.setColor(Color.parseColor("#ff0000"));
        glarePaint.setStrokeWidth(10f);
        glarePaint.setStyle(Paint.Style.STROKE);

        textPaint = new Paint();
        textPaint.setColor(Color.parseColor("#ff0000"));
        textPaint.setStyle(Paint.Style.FILL);
        // Scaled by screen density, so the text is about 15 density-independent pixels tall on any
        // display.
        textPaint.setTextSize(15f * getResources().getDisplayMetrics().density);


        backgroundPaint = new Paint();
        backgroundPaint.setColor(Color.parseColor("#487D95"));

        // The order here fixes which color each detectedRects index gets.
        detectedPaints.add(createPaint("#ffffff00"));
        detectedPaints.add(createPaint("#ff00ff00"));
        detectedPaints.add(createPaint("#ff0000ff"));
        detectedPaints.add(createPaint("#ff000000"));

        redPaint = new Paint();
        redPaint.setColor(Color.parseColor("#ffff0000"));
        redPaint.setStrokeWidth(10f);
        redPaint.setStyle(Paint.Style.FILL_AND_STROKE);

        clearPaint = new Paint();
        clearPaint.setAntiAlias(true);
        // Only the transfer mode matters: whatever color the rectangle is drawn with, it erases
        // the window to transparent.
        clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

        pointPaint = new Paint();
        pointPaint.setColor(Color.YELLOW);
        pointPaint.setStyle(Paint.Style.FILL);
    }

    /**
     * Builds a thin, 2-pixel, unfilled paint from a color string. Color.parseColor throws for
     * strings it cannot read.
     */
    public Paint createPaint(String c) {
        Paint p = new Paint();
        p.setColor(Color.parseColor(c));
        p.setStrokeWidth(2f);
        p.setStyle(Paint.Style.STROKE);
        return p;
    }

    public void setSidesOn(boolean on) {
        sidesOn = on;
    }

    /**
     * Replaces the template regions with the session's regions and sets the template bounds from
     * the session's size at the origin. onDraw lays out regions only after this has set
     * templateBounds.
     */
    public void setTemplate(AppSession as) {
        try {
            // An exception from clear is only logged, and the copy below still runs.
            templateRegions.clear();
        } catch (Exception tt) {
            Log.d("SDK", "Overlay::: setTemplate exc " + tt);
        }
        // as.regions must be non-null.
        templateRegions.addAll(as.regions);
        // Region bounds are taken to be in this width and height. onDraw divides the detection
        // size by them, so a zero width or height gives infinite factors.
        templateBounds = new RectF(0, 0, as.width, as.height);
    }

    /**
     * The value comes from the last onDraw: the window's left offset as a percentage of the view
     * width.
     */
    public float getLeftPercentage() {
        return leftPercentage;
    }

    public void setLeftPercentage(float leftPercentage) {
        this.leftPercentage = leftPercentage;
    }

    /**
     * The value comes from the last onDraw: the window's top offset as a percentage of the view
     * height.
     */
    public float getTopPercentage() {
        return topPercentage;
    }

    public void setTopPercentage(float topPercentage) {
        this.topPercentage = topPercentage;
    }
}
