/*
 * View that shades everything outside a centered rectangle, outlines it with corner marks, and
 * lets a drag resize it. Sizes are kept in static fields, so margins set on one instance change
 * the default size for every CropView. onDraw recenters cropRect on each frame, so touch handling
 * only adjusts its right and bottom edges and the next draw spreads the change around the center.
 * Margins are applied once, on the next draw, where the view size minus the margins becomes the
 * new default size.
 */
package com.seltetec.vobilesyncapi.utilities;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;

public final class CropView extends View {
    public CropView(Context context) {
        super(context);
        this.setEnabled(true);
    }

    /**
     * Static and rewritten by onDraw when margins are set; later resetCropRect calls use the new
     * values.
     */
    private static int defaultWidth = 220;
    private static int defaultHeight = 300;
    /**
     * Smallest side of the crop area in pixels, and also the least total room a drag must leave
     * between the area and the view's size.
     */
    private static int minSize = 60;

    private static int borderColor = Color.argb(255, 250, 250, 250);
    private static int shadeColor = Color.argb(100, 0, 0, 0);

    /**
     * Public and mutable; its position is overwritten on every draw, so only its size persists.
     */
    public Rect cropRect = new Rect(0, 0, defaultWidth, defaultHeight);
    private Rect margins = null;

    /**
     * Stored only here; the sizing happens on the next onDraw, when the view's size is known.
     */
    public final void setMargins(int left, int top, int right, int bottom) {
        this.margins = new Rect(left, top, right, bottom);
    }

    public final void resetCropRect() {
        this.cropRect = new Rect(0, 0, defaultWidth, defaultHeight);
    }

    private boolean cropEnabled = true;
    public final void setCropEnabled(boolean enabled) {
        this.cropEnabled = enabled;
    }

    @Override protected final void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (margins != null) {
            // Example: a 400 by 600 view with margins of 20 on each side gives a 360 by 560
            // default, and any result under 60 is raised to 60.
            defaultWidth = Math.max(getWidth() - margins.left - margins.right, CropView.minSize);
            defaultHeight = Math.max(getHeight() - margins.top - margins.bottom, CropView.minSize);

            resetCropRect();
            margins = null;
        }

        //Center
        cropRect.set(
            (getWidth() - cropRect.width()) / 2,
            (getHeight() - cropRect.height()) / 2,
            cropRect.width() + (getWidth() - cropRect.width()) / 2,
            cropRect.height() + (getHeight() - cropRect.height()) / 2
        );

        // The set above centers the rect while keeping its size: for example, width 220 in a
        // 400-wide view gives left 90 and right 310.
        Rect r = cropRect;

        Paint shader = new Paint();
        shader.setStyle(Style.FILL);
        shader.setColor(CropView.shadeColor);
        shader.setAntiAlias(true);

        // Four bands cover everything outside the rect without overlap: the left side at full
        // height, the top to its right, the right side below the top, and the strip under the
        // rect.
        canvas.drawRect(0, 0, r.left, this.getHeight(), shader);
        canvas.drawRect(r.left, 0, this.getWidth(), r.top, shader);
        canvas.drawRect(r.right, r.top, this.getWidth(), this.getHeight(), shader);
        canvas.drawRect(r.left, r.bottom, r.right, this.getHeight(), shader);

        Paint p = shader;
        p.setStyle(Style.STROKE);
        p.setStrokeWidth(5);
        p.setColor(CropView.borderColor);
        canvas.drawRect(cropRect, p);

        // Thick corner brackets: each corner gets two 20-pixel strokes along its edges, some of
        // which reach 8 pixels past the corner.
        p.setStrokeWidth(16);
        //Top Edge
        canvas.drawLine(r.left, r.top + 20, r.left, r.top - 8, p);
        canvas.drawLine(r.left, r.top, r.left + 20, r.top, p);
        canvas.drawLine(r.right - 20, r.top, r.right + 8, r.top, p);
        canvas.drawLine(r.right, r.top, r.right, r.top + 20, p);

        //Bottom Edge
        canvas.drawLine(r.right, r.bottom - 20, r.right, r.bottom + 8, p);
        canvas.drawLine(r.right, r.bottom, r.right - 20, r.bottom, p);
        canvas.drawLine(r.left + 20, r.bottom, r.left - 8, r.bottom, p);
        canvas.drawLine(r.left, r.bottom, r.left, r.bottom - 20, p);
    }

    private Point lastTouch = new Point();
    private boolean dragging = false;
    @Override public final boolean onTouchEvent(MotionEvent event) {
    	// Returns false when cropping is off so the touch passes on; otherwise every event is
    	// consumed.
    	if (!this.cropEnabled) return false;
    	
        if (event.getAction() == MotionEvent.ACTION_MOVE) {
            // Moves without a prior down event are ignored.
            if (!dragging) return true;

            int endX = (int)event.getX();
            int endY = (int)event.getY();

            //Skip resize when the touch crosses the view's center
            if (lastTouch.x < this.getWidth() / 2) {
                if (endX > this.getWidth() / 2) return true;
            } else {
                if (endX < this.getWidth() / 2) return true;
            }

            if (lastTouch.y < this.getHeight() / 2) {
                if (endY > this.getHeight() / 2) return true;
            } else {
                if (endY < this.getHeight() / 2) return true;
            }

            int xChange = (endX - lastTouch.x);
            int yChange = (endY - lastTouch.y);

            // Moving away from the center grows the rect on either half: on the left half,
            // dragging from x 50 to 40 gives a change of -10, which is flipped to +10 and widens
            // the rect.
            if (endX < this.getWidth() / 2) xChange = -xChange;
            if (endY < this.getHeight() / 2) yChange = -yChange;

            int width = xChange + cropRect.width();
            int height = yChange + cropRect.height();

            // A change that would leave the rect under 60, or with less than 60 of room to the
            // view size, is dropped for that axis only.
            if (width + CropView.minSize > this.getWidth() || width < CropView.minSize) xChange = 0;
            if (height + CropView.minSize > this.getHeight() || height < CropView.minSize) yChange = 0;

            // Only the right and bottom edges move here; the next draw recenters the rect, so the
            // growth ends up split across both sides.
            cropRect.right += xChange;
            cropRect.bottom += yChange;

            invalidate();

            // Updated even when the change was dropped, so the next move measures from here.
            lastTouch.x = endX;
            lastTouch.y = endY;
        } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
            lastTouch.x = (int)event.getX();
            lastTouch.y = (int)event.getY();
            dragging = true;
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            dragging = false;
        }

        return true;
    }
}
