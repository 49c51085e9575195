package com.velrario.android.control.androidextended.views.paramcontroller;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import java.util.HashSet;
import java.util.Set;

import app.mixer.Parameter;
import graphics.cache.BitmapCache;
import overlay.TextOverlay;

/*
 * Scale labels
 * Draws the text labels of a fader scale
 * - the rendered bitmap is cached by the scale model per size
 *   - measureWidth/measureHeight depend on model contents and mode
 */
public class FaderScaleLabel extends ImageView {
    private static Set<Bitmap> bitmapCache = new HashSet<Bitmap>();
    private static float density = 0.0f;
    private Paint textPaint;

    private static int secondaryMinHeight = 1;
    private TextOverlay scaleModel;
    private int lastHeight = 1;
    private int labelSpan = 1;
    private int labelWidth=1;
    private float textSize=1;
    private int longestLabelIndex=-1;
    private Parameter valueMapper = null;


    public FaderScaleLabel(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    /**
     * Density is static and read once for all labels. secondaryMinHeight is derived only while
     * it still holds 1, so the first model set fixes it for every instance (4 at density 2.0
     * gives 8). scaleModel must be non-null.
     */
    private void updateDensity() {
        if (density == 0) {
            density = getResources().getDisplayMetrics().density;
        }
        if (secondaryMinHeight == 1) {
            secondaryMinHeight = (int) ((float) scaleModel.secondaryMinHeight * density + 0.5f);
        }
    }

    /**
     * Starts from the anchor view's height, at least 1. EXACTLY takes the spec size, and AT_MOST
     * takes the larger of the two.
     */
    private int measureHeight(int measureSpec) {
        if (scaleModel==null)
            return 1;
        int result = scaleModel.anchorView.getHeight();
        if (result <= 1) {
            result = 1;
        }
        if (MeasureSpec.getMode(measureSpec) == MeasureSpec.EXACTLY) {
            result = MeasureSpec.getSize(measureSpec);
        } else if (MeasureSpec.getMode(measureSpec) == MeasureSpec.AT_MOST) {
            result = Math.max(result, MeasureSpec.getSize(measureSpec));
        }
        // The mapper is rebuilt only when the height changes. Its range is height - capHeight + 1,
        // e.g. 200 - 12 + 1 = 189.
        if (valueMapper == null || result!=lastHeight) {
            lastHeight=result;
            valueMapper = new Parameter(result-scaleModel.capHeight+1, 0, new int[]{0});
        }
        return result;
    }

    /**
     * The longest label is searched once per scale model and cached by index. textSize keeps the
     * first size that overflows, while the paint keeps one size smaller. If nothing overflows below
     * 100, both stay unchanged.
     */
    private void fitTextSize() {
        if (scaleModel==null)
            return;
        if (longestLabelIndex<0)
            findLongestLabel();
        // grow the text size until the longest label no longer fits, then step back by one
        for (int x=1;x<100;x++) {
            textPaint.setTextSize(x);
            Rect bounds = new Rect();
            textPaint.getTextBounds(scaleModel.secondaryLabels[longestLabelIndex],0 , scaleModel.secondaryLabels[longestLabelIndex].length(), bounds);
            if(bounds.width() > labelWidth) {
                textSize=x;
                textPaint.setTextSize(x-1);
                break;
            }
        }

    }

    private int measureWidth(int measureSpec) {
        int result=0;
        if (MeasureSpec.getMode(measureSpec) == MeasureSpec.EXACTLY) {
            result = MeasureSpec.getSize(measureSpec);
        } else if (MeasureSpec.getMode(measureSpec) == MeasureSpec.AT_MOST) {
            result = MeasureSpec.getSize(measureSpec);
            labelWidth = result;
        }
        // fitTextSize reads labelWidth, so the width must be stored before fitting.
        setLabelWidth(result);
        fitTextSize();

        return result;
    }


    private void setLabelWidth(int labelWidth) {
        if (this.labelWidth!=labelWidth) {
            this.labelWidth=labelWidth;
        }
    }

    private void initPaint() {
        textPaint=new Paint();
        textPaint.setColor(0xFFFFFFFF);
        textPaint.setAntiAlias(true);
        textPaint.setTextAlign(scaleModel.align);
        textPaint.setTypeface(Typeface.create(textPaint.getTypeface(), Typeface.BOLD));
        textPaint.setTextSize(textSize);
    }

    /**
     * Measures at size 100 for resolution, then restores the caller's size. Ties keep the first
     * label, and the index stays -1 if every label has zero width.
     */
    private void findLongestLabel() {
        if (scaleModel==null) {
            longestLabelIndex=-1;
            return;
        }
        float currentTextSize = textPaint.getTextSize();
        textPaint.setTextSize(100);
        int currentLongestIndex=-1;
        int longestWidth=0;
        for (int x=0;x<scaleModel.secondaryLabels.length;x++) {
            Rect bounds = new Rect();
            textPaint.getTextBounds(scaleModel.secondaryLabels[x],0 , scaleModel.secondaryLabels[x].length(), bounds);
            if(bounds.width() > longestWidth) {
                longestWidth=bounds.width();
                currentLongestIndex=x;
            }
        }
        textPaint.setTextSize(currentTextSize);
        longestLabelIndex=currentLongestIndex;
    }

    /**
     * labels and positions are parallel arrays. The baseline is lastHeight minus the mapped
     * position, half the padding and half capHeight, plus half the glyph height, each rounded
     * half-up.
     */
    private void drawLabels(Canvas canvas, int x,String[] labels, float[] positions) {
        for (int i = 0; i < labels.length; i++) {
            Rect bounds= new Rect();
            textPaint.getTextBounds(labels[i], 0, labels[i].length(), bounds);
            int halfTextHeight = (int) ((bounds.height() / 2) + 0.5f);
            canvas.drawText(labels[i], x,
                    lastHeight - valueMapper.fromDecibels(positions[i])-(int) ((scaleModel.padding / 2) + 0.5f)+halfTextHeight-(int) ((scaleModel.capHeight / 2) + 0.5f), textPaint);
        }
    }


    private void drawScale(Canvas canvas) {
        if (scaleModel==null || valueMapper==null)
            return;
        int x;
        // The x anchor must match the alignment initPaint gave the paint. RIGHT uses labelWidth -
        // 1 so the text ends inside the bitmap.
        switch (scaleModel.align) {
            case LEFT:
                x=0;
                break;
            case CENTER:
                x=(int)(labelWidth/2);
                break;
            case RIGHT:
            default:
                x= labelWidth -1 ;
        }
        // draw main labels
        labelSpan = valueMapper.fromDecibels(10) - valueMapper.fromDecibels(-144);
        drawLabels(canvas, x, scaleModel.labels, scaleModel.labelPositions);
        // draw secondary labels (if there is room)
        if (secondaryMinHeight <= labelSpan) {
            drawLabels(canvas, x, scaleModel.secondaryLabels, scaleModel.secondaryPositions);

        }
    }

    /**
     * Both calls dereference scaleModel, and initPaint reads its align, so the model must be
     * non-null.
     */
    public void setScaleModel(TextOverlay scaleModel) {
        this.scaleModel = scaleModel;
        longestLabelIndex = -1;
        updateDensity();
        initPaint();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // just shortcut to save some IFs down in here
        if (scaleModel == null) {
            return;
        }
        // reuse the bitmap the scale model caches for this size
        BitmapCache cache = scaleModel;
        Bitmap bitmap = cache.findBitmap(labelWidth, lastHeight);
        if (bitmap == null) {
            bitmap = cache.newBitmap(labelWidth, lastHeight);
            drawScale(new Canvas(bitmap));
        }
        canvas.drawBitmap(bitmap, 0, 0, null);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Height goes first because it sets lastHeight and valueMapper, which drawing uses.
        int height = measureHeight(heightMeasureSpec);
        int width = measureWidth(widthMeasureSpec);
        setMeasuredDimension(width,height);
    }

}
