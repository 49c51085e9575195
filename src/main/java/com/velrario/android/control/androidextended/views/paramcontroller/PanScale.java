/*
 * Renders a horizontal pan scale into a bitmap that is then blitted onto the view. The scale has
 * two mirrored rows of ten bars, one starting at the left edge and one at the right, with a gray
 * center line between them. Measuring the height feeds setHeight, which derives marker offsets and
 * sideLimit. Measuring the width sizes the bars and rebuilds the value mapper. Density and the
 * density-scaled stroke, marker and length metrics are static, computed from the first scale model
 * set and shared by every scale. attachTo forwards this view's touches to a PanCapMoveable.
 */
package com.velrario.android.control.androidextended.views.paramcontroller;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import java.util.HashSet;
import java.util.Set;

import app.mixer.Parameter;
import appcore.AppComponents;
import overlay.VerticalOverlay;

/*
 * Pan scale
 * Draws tick bars growing towards both sides and a center line
 *   - measureWidth/measureHeight depend on model contents and mode
 */
public class PanScale extends ImageView {
    /**
     * The scaled lengths are computed only while they still hold 1, so the first model fixes them
     * for all scales.
     */
    private static int majorLength=1; // these values apply for all scales
    private static int minorLength=1;
    private static float majorLineWidth;
    private static float minorLineWidth;
    private static int markerSize;
    private static int markerInset;
    private static Set<Bitmap> bitmapCache = new HashSet<Bitmap>();
    /**
     * Stays 0 until the first setScaleModel reads the display density; computeMetrics runs only at
     * that moment.
     */
    private static float density = 0.0f;
    private final RectF bounds = new RectF();
    private static float maxScaleWidth=1.0f;
    /**
     * Static slot for the bitmap of the current onDraw; it is cleared after each draw.
     */
    private static Bitmap sharedBitmap;
    private Paint majorPaint;
    private Paint minorPaint;
    private Paint centerPaint;
    private VerticalOverlay scaleModel;
    private int height=1;
    private int width=1;
    /**
     * Largest height seen: AT_MOST measurement sets it to the capped height, and setHeight raises
     * it when a taller height arrives.
     */
    private int maxHeight=1;
    private int markerHeight=1;
    private int topOffset=0;
    private int topMarkerEnd=0;
    private int sideTop=1;
    private int sideLimit=1;
    private int sideBottom=1;
    private int sideLimitBottom=1;
    private int bottomMarkerStart=1;
    private int bottomMarkerEnd=1;
    private Parameter valueMapper = null;


    public PanScale(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    private void updateDensity() {
        if (density==0) {
            density = getResources().getDisplayMetrics().density;
            computeMetrics();
        }
    }

    private void computeMetrics() {
        // Each metric is dp times density rounded half up, e.g. 1.5 at density 2.0 gives 3.
        majorLineWidth=(int)((scaleModel.majorLineWidth * density) + 0.5f);
        minorLineWidth=(int)(scaleModel.minorLineWidth * density + 0.5f);
        markerInset=(int)((scaleModel.markerInset * density) + 0.5f);
        markerSize=(int)(scaleModel.markerSize * density + 0.5f);
        if (minorLength==1)
            minorLength=(int)(scaleModel.minorLength * density + 0.5f);
        if (majorLength==1)
            majorLength=(int)(scaleModel.majorLength * density + 0.5f);
    }

    private int measureHeight(int measureSpec) {
        if (scaleModel==null)
            return 1;
        // defaultHeight comes from the model. AT_MOST caps it and records the cap as maxHeight.
        int result = scaleModel.defaultHeight;
        // markerHeight comes straight from the model's minHeight and is not scaled by density.
        markerHeight=scaleModel.minHeight;
        if (MeasureSpec.getMode(measureSpec) == MeasureSpec.EXACTLY) {
            result = MeasureSpec.getSize(measureSpec);
        } else if (MeasureSpec.getMode(measureSpec) == MeasureSpec.AT_MOST) {
            result = Math.min(result, MeasureSpec.getSize(measureSpec));
            maxHeight=result;
        }
        setHeight(result);
        return result;
    }

    private int measureWidth(int measureSpec) {
        // Width is the larger of maxScaleWidth and the model view's width less its paddings,
        // unless the spec gives a size in EXACTLY or AT_MOST mode.
        int result= (int) maxScaleWidth;
        if (scaleModel==null)
            return result;
        int referenceWidth = scaleModel.view.getWidth()-scaleModel.paddingLeft-scaleModel.paddingRight;
        if (referenceWidth>result)
            result = referenceWidth;
        if (MeasureSpec.getMode(measureSpec) == MeasureSpec.EXACTLY) {
            result = MeasureSpec.getSize(measureSpec);
        } else if (MeasureSpec.getMode(measureSpec) == MeasureSpec.AT_MOST) {
            result = MeasureSpec.getSize(measureSpec);
        }
        // The mapper spans the width in pixels and is rebuilt only when the width changes.
        if (valueMapper == null || result!=width) {
            width=result;
            valueMapper = new Parameter(result, 0, new int[]{0});
        }
        return result;
    }


    private void setHeight(int aHeight) {
        // Recomputed only when the height changes, so a change to maxHeight or markerHeight alone
        // does not refresh these positions.
        if (height!=aHeight) {
            height=aHeight;
            if (maxHeight<aHeight)
                maxHeight=aHeight;
            // The current height is centered within maxHeight: maxHeight 100 and height 80 give
            // offset 10, topMarkerEnd 10+markerSize and bottomMarkerStart 90. With markerHeight
            // 20, sideTop is 40, sideLimit 60, sideBottom 60 and sideLimitBottom 40.
            int offset = (maxHeight - aHeight) / 2;
            topOffset=offset;
            topMarkerEnd = offset + markerSize;
            bottomMarkerStart = maxHeight - offset;
            bottomMarkerEnd = bottomMarkerStart - markerSize;
            sideTop = (maxHeight - markerHeight) / 2;
            sideLimit = maxHeight - markerHeight * 2;
            sideBottom = maxHeight - sideTop;
            sideLimitBottom=maxHeight-sideLimit;

        }
    }

    private void initPaints() {
        majorPaint = new Paint();
        majorPaint.setColor(AppComponents.accentColor);
        majorPaint.setStrokeWidth(majorLineWidth);
        majorPaint.setAntiAlias(false);
        minorPaint = new Paint();
        minorPaint.setColor(AppComponents.accentColor);
        // Both tick paints share the accent colour and the major stroke width; only the center
        // line uses the minor width.
        minorPaint.setStrokeWidth(majorLineWidth);
        minorPaint.setAntiAlias(false);
        centerPaint = new Paint();
        centerPaint.setColor(0xFF888888);
        centerPaint.setStrokeWidth(minorLineWidth);
        centerPaint.setAntiAlias(false);
    }


    private void drawTicks(Canvas canvas, float[] ticks) {
        // The width is split into 40 units; each bar is one unit wide and the bars sit on every
        // second unit, giving ten per side.
        float spaceFactor=((float)width)/40.0f;
        int tickWidth=(int)spaceFactor;
        // draw grid ticks column-wise
        float tickStep=(sideLimit-topMarkerEnd)/10;
        int firstTop= 0;
        for(int i = 0; i <= 18; i+=2) {
            int left = (int)(majorLineWidth / 2.0f + ((float)(i)) * spaceFactor - 1);
            int right = (int)(majorLineWidth / 2.0f + ((float)(i)) * spaceFactor + tickWidth - 1);
            int pos = (int)((i/2+1)*tickStep);
            if (i==0){
                firstTop = sideLimit - pos;
            }
            int barTop=sideLimit - pos;
            // delta is half of how much taller this bar is than the first, and the rectangle runs
            // from pos - delta to sideLimit - delta. With sideLimit 60 and tickStep 5, the first
            // bar spans y 5 to 60 and the last (pos 50, delta 22) spans y 28 to 38.
            int delta = (firstTop - barTop) / 2;
            pos -= delta;
            canvas.drawRect(left, pos, right, sideLimit - delta, majorPaint);
        }
        int centerX = width / 2;
        // The center line runs from the first step down to sideLimit, between the two rows.
        canvas.drawLine(centerX, (int)tickStep,centerX,sideLimit,centerPaint);
        for(int i = 0; i <= 18; i += 2) {
            // The right row mirrors the left from the right edge and reuses firstTop from the left
            // loop, so both rows get the same heights.
            int right = width - ((int)(((float)(i)) * spaceFactor));
            int left = width - ((int)((((float)(i)) * spaceFactor) + tickWidth));
            int pos = ((int)((i/2+1)*tickStep));
            int barTop = (sideLimit - pos);
            int delta = (firstTop - barTop) / 2;
            int top = pos - delta;
            int bottom = sideLimit - delta;
            canvas.drawRect(left, top, right, bottom, minorPaint);
        }

    }

    private void drawScale(Canvas canvas) {
        if (scaleModel==null || valueMapper==null)
            return;
        // draw major ticks
        drawTicks(canvas, scaleModel.majorMarks);
        // draw minor ticks (if needed)
        if (minorLength<=width)
            drawTicks(canvas, scaleModel.minorMarks);
    }

    public void setScaleModel(VerticalOverlay scaleModel) {
        this.scaleModel = scaleModel;
        updateDensity();
        initPaints();
    }

    public int getMajorLineWidth() {
        return (int)majorLineWidth;
    }

    public int getScaleWidth() {
        return width;
    }

    public void attachTo(final PanCapMoveable moveable) {
        final PanScale scale = this;
        // relay all touch events to the pan cap
        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // pass event on and just return true
                moveable.dispatchTouch(scale, event);
                return true;
            }
        });
    }

    @Override
    protected void onDraw(Canvas canvas) {

        // just shortcut to save some IFs down in here
        if (scaleModel == null || width<=0 || height<=0) {
            return;
        }
        if (sharedBitmap == null) {
            // A new ARGB_8888 bitmap of the measured size is made on every draw, because the field
            // is cleared right after drawing.
            sharedBitmap = Bitmap.createBitmap(width,height, Bitmap.Config.ARGB_8888);
        }
        drawScale(new Canvas(sharedBitmap));
        canvas.drawBitmap(sharedBitmap, 0, 0, null);
        // release the bitmap after drawing
        sharedBitmap=null;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height= measureHeight(heightMeasureSpec);
        int width = measureWidth(widthMeasureSpec);
        setMeasuredDimension(width, height);
    }

}
