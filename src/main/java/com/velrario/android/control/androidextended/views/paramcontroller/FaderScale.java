/*
 * Draws a fader scale: white tick lines and rounded brackets on both sides of a central track gap.
 * Vertical positions come from the values of a DrawableOverlay model, mapped through a Parameter
 * built from the measured height. setScaleModel must be called before anything is drawn. The first
 * time any instance calls it, the static stroke widths, gaps and limits are loaded from the model
 * and scaled by display density, and every instance then shares them. onMeasure sets the height,
 * the width and the horizontal positions, and onDraw renders into an off-screen bitmap that is
 * then copied onto the view.
 */
package com.velrario.android.control.androidextended.views.paramcontroller;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import java.util.HashSet;
import java.util.Set;

import app.mixer.Parameter;

import overlay.DrawableOverlay;

public class FaderScale extends ImageView {
    /**
     * Scaled from the model on the first setScaleModel call in the process. Later models do not
     * change it.
     */
    private static int minorTickInset;
    private static int cornerRadius;
    private static Bitmap cachedBitmap = null;
    private static float majorStrokeWidth = 0.0f;
    /**
     * Zero means the scale values are not loaded yet; initDensity bases the one-time load on this.
     */
    private static float density = 0.0f;
    /**
     * Height used by measureHeight when there is no model or the model's space is smaller.
     */
    private static float defaultHeight = 1.0f;
    private static float minorStrokeWidth = 0.0f;
    private static float arcStrokeWidth = 0.0f;
    private static int minorTickGap = 0;
    /**
     * A value of 1 marks the limit as unset, and loadScaleValues only overwrites it while it is
     * still 1.
     */
    private static int minorLineLimit = 1;
    private static int majorLineLimit = 1;
    private static Set<Bitmap> bitmapPool = new HashSet<>();
    private DrawableOverlay scaleModel = null;
    /**
     * One rectangle reused for every arc, so drawing allocates no RectF.
     */
    private final RectF arcRect = new RectF();
    private Paint majorPaint = null;
    private Paint minorPaint = null;
    private Paint arcPaint = null;
    private int scaleHeight = 1;
    private int scaleWidth = 1;
    /**
     * Width the scale is centered in. AT_MOST measuring sets it, and layoutWidth raises it to at
     * least the scale width.
     */
    private int fullWidth = 1;
    private int trackWidth = 1;
    private int leftOffset = 0;
    private int leftEdge = 0;
    private int innerLeft = 1;
    private int innerLeftPad = 1;
    private int innerRight = 1;
    private int innerRightPad = 1;
    private int rightOffset = 1;
    private int rightEdge = 1;
    /**
     * Turns model tick values into an offset that is subtracted from scaleHeight to give y. It is
     * rebuilt when the measured height changes.
     */
    private Parameter tickMapper = null;

    public FaderScale(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private void initDensity() {
        if (density == 0.0f) {
            // Density is read once per process. loadScaleValues reads scaleModel, which
            // setScaleModel assigns before calling this method.
            density = getResources().getDisplayMetrics().density;
            loadScaleValues();
        }
    }

    private void loadScaleValues() {
        DrawableOverlay drawableOverlay = this.scaleModel;
        // Each value is dp times density, rounded half up by adding 0.5 and truncating. For
        // example, 1.3 dp at density 1.5 gives 1.95 + 0.5, truncated to 2.
        majorStrokeWidth = (int) ((drawableOverlay.majorStrokeWidth * density) + 0.5f);
        minorStrokeWidth = (int) ((drawableOverlay.minorStrokeWidth * density) + 0.5f);
        arcStrokeWidth = (int) ((drawableOverlay.arcStrokeWidth * density) + 0.5f);
        minorTickGap = (int) ((drawableOverlay.minorTickGap * density) + 0.5f);
        minorTickInset = (int) ((drawableOverlay.minorTickInset * density) + 0.5f);
        cornerRadius = (int) ((drawableOverlay.cornerRadius * density) + 0.5f);
        if (majorLineLimit == 1) {
            majorLineLimit = (int) ((drawableOverlay.majorLineLimit * density) + 0.5f);
        }
        if (minorLineLimit == 1) {
            minorLineLimit = (int) ((drawableOverlay.minorLineLimit * density) + 0.5f);
        }
    }

    private int measureHeight(int measureSpec) {
        int value = (int) defaultHeight;
        DrawableOverlay drawableOverlay = this.scaleModel;
        if (drawableOverlay == null) {
            return value;
        }
        // The model view's height minus its top and bottom padding replaces the default when it is
        // larger.
        int availableHeight = (drawableOverlay.view.getHeight() - this.scaleModel.paddingTop) - this.scaleModel.paddingBottom;
        if (availableHeight > value) {
            value = availableHeight;
        }
        // EXACTLY and AT_MOST both take the spec size as it stands.
        if (View.MeasureSpec.getMode(measureSpec) == View.MeasureSpec.EXACTLY) {
            value = View.MeasureSpec.getSize(measureSpec);
        } else if (View.MeasureSpec.getMode(measureSpec) == View.MeasureSpec.AT_MOST) {
            value = View.MeasureSpec.getSize(measureSpec);
        }
        // The mapper is rebuilt only when none exists or the height has changed, so repeated
        // measure passes at the same height reuse it.
        if (this.tickMapper == null || value != this.scaleHeight) {
            this.scaleHeight = value;
            this.tickMapper = new Parameter(this.scaleHeight, 0, new int[]{0});
        }
        return value;
    }

    private int measureWidth(int measureSpec) {
        DrawableOverlay drawableOverlay = this.scaleModel;
        if (drawableOverlay == null) {
            return 1;
        }
        // EXACTLY takes the spec size. AT_MOST takes the smaller of defaultWidth and the spec and
        // also stores it as fullWidth. UNSPECIFIED keeps defaultWidth.
        int value = drawableOverlay.defaultWidth;
        // The track width is copied from the model on every width measurement.
        this.trackWidth = drawableOverlay.trackWidth;
        if (View.MeasureSpec.getMode(measureSpec) == View.MeasureSpec.EXACTLY) {
            value = View.MeasureSpec.getSize(measureSpec);
        } else if (View.MeasureSpec.getMode(measureSpec) == View.MeasureSpec.AT_MOST) {
            value = Math.min(value, View.MeasureSpec.getSize(measureSpec));
            this.fullWidth = value;
        }
        layoutWidth(value);
        return value;
    }

    private void layoutWidth(int width) {
        // Positions are recomputed only when the width differs from the previous one.
        if (this.scaleWidth != width) {
            this.scaleWidth = width;
            if (this.fullWidth < width) {
                this.fullWidth = width;
            }
            int full = this.fullWidth;
            // Centers the scale in fullWidth: fullWidth 100 and width 60 give leftOffset 20 and
            // rightOffset 80. Minor ticks are inset by minorTickInset on each side.
            int margin = (full - width) / 2;
            this.leftOffset = margin;
            this.leftEdge = margin + minorTickInset;
            int right = full - margin;
            this.rightOffset = right;
            this.rightEdge = right - minorTickInset;
            int track = this.trackWidth;
            // The track gap is centered: trackWidth 20 in 100 gives innerLeft 40 and innerRight
            // 60. With minorTickGap 5, minor ticks stop further out, at 35 and 65.
            int gap = (full - track) / 2;
            this.innerLeft = gap;
            // Computed in two steps as ((full - track) - 2 * minorTickGap) / 2. innerRightPad
            // mirrors it from the right edge.
            this.innerLeftPad = (full - track) - (minorTickGap * 2);
            this.innerLeftPad /= 2;
            this.innerRight = full - gap;
            this.innerRightPad = full - this.innerLeftPad;
        }
    }

    private int adjustTickPosition(int yPosition, float lineWidth) {
        // Keeps the end ticks inside the bitmap. At y 0 the line moves down by half its stroke,
        // and at the last row or beyond it moves up by half. For example, stroke 3 at y 0 gives y
        // 2.
        if (yPosition == 0) {
            return halfRounded(lineWidth);
        }
        return yPosition >= this.scaleHeight - 1 ? yPosition - halfRounded(lineWidth) : yPosition;
    }

    private void createPaints() {
        this.majorPaint = new Paint();
        this.majorPaint.setColor(Color.WHITE);
        this.majorPaint.setStrokeWidth(majorStrokeWidth);
        // The tick paints draw without anti-aliasing. Only the bracket paint uses anti-aliasing
        // and the stroke style.
        this.majorPaint.setAntiAlias(false);
        this.minorPaint = new Paint();
        this.minorPaint.setColor(Color.WHITE);
        this.minorPaint.setStrokeWidth(minorStrokeWidth);
        this.minorPaint.setAntiAlias(false);
        this.arcPaint = new Paint();
        this.arcPaint.setColor(Color.WHITE);
        this.arcPaint.setStrokeWidth(arcStrokeWidth);
        this.arcPaint.setStyle(Paint.Style.STROKE);
        this.arcPaint.setAntiAlias(true);
    }

    private void drawCornerPair(Canvas canvas, int leftEdge, int innerEdge, int topMargin, int bottomMargin) {
        // An outer edge left of the inner edge marks the left bracket, whose outer line stays at
        // least half a stroke from x 0. Otherwise this is the right bracket, held half a stroke
        // inside fullWidth.
        if (leftEdge < innerEdge) {
            int outerX = Math.max(leftEdge, halfRounded(arcStrokeWidth));
            // Canvas angles start at the right and turn clockwise, so 180 draws the top-left
            // corner and 90 the bottom-left. On the right side, 270 and 0 give the top-right and
            // bottom-right corners.
            drawArcSegment(canvas, outerX, topMargin, leftEdge + cornerRadius, cornerRadius + topMargin, 180);
            drawArcSegment(canvas, outerX, bottomMargin - cornerRadius, leftEdge + cornerRadius, bottomMargin, 90);
            // The straight lines start half a corner radius from the corner so that they join the
            // arcs.
            canvas.drawLine(outerX, topMargin + (cornerRadius / 2), outerX, bottomMargin - (cornerRadius / 2), this.arcPaint);
            canvas.drawLine((cornerRadius / 2) + leftEdge, topMargin, innerEdge, topMargin, this.arcPaint);
            canvas.drawLine((cornerRadius / 2) + leftEdge, bottomMargin, innerEdge, bottomMargin, this.arcPaint);
            return;
        }
        int outerX = Math.min(leftEdge, this.fullWidth - halfRounded(arcStrokeWidth));
        drawArcSegment(canvas, outerX - cornerRadius, topMargin, outerX, cornerRadius + topMargin, 270);
        drawArcSegment(canvas, outerX - cornerRadius, bottomMargin - cornerRadius, outerX, bottomMargin, 0);
        canvas.drawLine(outerX, topMargin + (cornerRadius / 2), outerX, bottomMargin - (cornerRadius / 2), this.arcPaint);
        canvas.drawLine(leftEdge - (cornerRadius / 2), topMargin, innerEdge, topMargin, this.arcPaint);
        canvas.drawLine(leftEdge - (cornerRadius / 2), bottomMargin, innerEdge, bottomMargin, this.arcPaint);
    }

    private void drawArcSegment(Canvas canvas, float left, float top, float right, float bottom, int startAngle) {
        this.arcRect.set(left, top, right, bottom);
        // Each arc is a 90-degree sweep drawn without lines to the center, stroked with arcPaint.
        canvas.drawArc(this.arcRect, startAngle, 90.0f, false, this.arcPaint);
    }

    private void drawMajorTicks(Canvas canvas, float[] majorPoints) {
        for (float rawValue : majorPoints) {
            // y grows downward, so subtracting the mapped offset from scaleHeight puts larger
            // offsets nearer the top.
            int yPosition = adjustTickPosition(this.scaleHeight - this.tickMapper.fromDecibels(rawValue), majorStrokeWidth);
            // Major ticks run from the scale's outer offsets to the track gap on each side.
            canvas.drawLine(this.leftOffset, yPosition, this.innerLeft, yPosition, this.majorPaint);
            canvas.drawLine(this.innerRight, yPosition, this.rightOffset, yPosition, this.majorPaint);
        }
    }

    private void drawTicks(Canvas canvas) {
        DrawableOverlay drawableOverlay = this.scaleModel;
        // Nothing is drawn until setScaleModel and a height measurement have both run.
        if (drawableOverlay != null && this.tickMapper != null) {
            drawMajorTicks(canvas, drawableOverlay.majorTicks);
            // Short scales draw only the major ticks. Secondary ticks and the brackets need a
            // height of at least majorLineLimit, and minor ticks also need minorLineLimit.
            if (majorLineLimit <= this.scaleHeight) {
                drawMajorTicks(canvas, this.scaleModel.secondaryTicks);
                // Each pair gives a top and a bottom value, mapped the same way as ticks, then
                // drawn as a corner pair on each side.
                for (float[] pair : this.scaleModel.brackets) {
                    int topMargin = this.scaleHeight - this.tickMapper.fromDecibels(pair[0]);
                    int bottomMargin = this.scaleHeight - this.tickMapper.fromDecibels(pair[1]);
                    drawCornerPair(canvas, this.leftOffset, this.innerLeft, topMargin, bottomMargin);
                    drawCornerPair(canvas, this.rightOffset, this.innerRight, topMargin, bottomMargin);
                }
                if (minorLineLimit <= this.scaleHeight) {
                    for (float rawValue : this.scaleModel.minorTicks) {
                        int yPosition = adjustTickPosition(this.scaleHeight - this.tickMapper.fromDecibels(rawValue), minorStrokeWidth);
                        // Minor ticks span from minorTickInset inside the outer edges to
                        // minorTickGap before the track gap.
                        canvas.drawLine(this.leftEdge, yPosition, this.innerLeftPad, yPosition, this.minorPaint);
                        canvas.drawLine(this.innerRightPad, yPosition, this.rightEdge, yPosition, this.minorPaint);
                    }
                }
            }
        }
    }

    public int getMajorLineWidth() {
        // Truncation loses nothing, since loadScaleValues already rounded this width to a whole
        // number.
        return (int) majorStrokeWidth;
    }

    public int getScaleHeight() {
        return this.scaleHeight;
    }

    public void setScaleModel(DrawableOverlay scaleModel) {
        this.scaleModel = scaleModel;
        initDensity();
        createPaints();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Skips drawing until a model is set and both measured sizes are positive.
        if (this.scaleModel != null && this.scaleWidth > 0 && this.scaleHeight > 0) {
            if (cachedBitmap == null) {
                // The static reference is cleared after each copy, so every draw creates a new
                // ARGB_8888 bitmap of scaleWidth by scaleHeight.
                cachedBitmap = Bitmap.createBitmap(this.scaleWidth, this.scaleHeight, Bitmap.Config.ARGB_8888);
            }
            Canvas scaleCanvas = new Canvas(cachedBitmap);
            drawTicks(scaleCanvas);
            canvas.drawBitmap(cachedBitmap, 0.0f, 0.0f, null);
            cachedBitmap = null;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Height is measured before width. Each step also updates fields that drawTicks reads.
        int measuredHeight = measureHeight(heightMeasureSpec);
        int measuredWidth = measureWidth(widthMeasureSpec);
        setMeasuredDimension(measuredWidth, measuredHeight);
    }

    private int halfRounded(float width) {
        // Half a width, rounded half up: 3 gives 2, and 4 gives 2.
        return (int) ((width / 2.0f) + 0.5f);
    }
}
