/*
 * Draws a mirrored pan meter of bars from -100 to 100 into a bitmap, lighting bars between the
 * center line and the current position. setScaleModel must run first: it fixes the shared density
 * and line width and builds the paints, and onDraw returns early until it has. onMeasure sets
 * height and width and recreates scaleBuffer when the width changes. drawScale then reads
 * measuredWidth, measuredHeight, usableHeight and leftPadding from that pass. setIntValue passes a
 * value through the adjustValue hook and clamps it before storing it.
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
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.HashSet;
import java.util.Set;

import appcore.AppComponents;

import app.mixer.Parameter;

import overlay.VerticalOverlay;

import ui.callbacks.SelectionListener;

/**
 * A scale view which provides a custom drawing for a pan scale from -100 to 100.
 */
public class PanViewScale extends ImageView {
	private static Set<Bitmap> cachedBitmaps = new HashSet<Bitmap>();
	/**
	 * Shared by all instances. 0 means not yet read, so the first view given a scale model sets it
	 * for the whole process.
	 */
	private static float density = 0;

	private ViewGroup.MarginLayoutParams layoutParams;

	private VerticalOverlay scaleModel;

	// paints used for drawing the scale
	private Paint activeMajorPaint;
	private Paint activeMinorPaint;
	private Paint activeMajorPaintRight;
	private Paint activeMinorPaintRight;
	private Paint centerPaintDim;
	private Paint centerPaint;
	private Paint shadowPaint;
	private Paint gridPaint;
	
	

	private SelectionListener valueListener = null;

	// the offset to the parent object
	private int parentOffset = 1;
	
	private int minValue = -100;
	private int maxValue = 100;
	private int value = 0;

	private final RectF bounds = new RectF();


	private int measuredHeight = 1;
	private int measuredWidth = 1;
	private int maxMeasuredSize = 1;
	private int measureMode = 1;
	private int leftPadding = 0;
	private int rightPadding = 0;
    private int usableHeight = 1;
	private int flag = 1;

	// buffer recreated whenever the measured width changes
	private Parameter scaleBuffer = null;

	/**
	 * Static, so the width computed from the first scale model when density is first read applies
	 * to every instance; later models do not change it.
	 */
	private static float majorLineWidth;
	private static float scaleWidthHint = 1f;
	/**
	 * Pixel inset on every edge. drawScale subtracts it twice from the width and uses it for the
	 * top and bottom margins.
	 */
	private static int padding = 6;
	private static int minLineWidth = 1;
	private static int secondScaleThreshold = 1;

	// Work variables for onDraw
	private static Bitmap cachedBitmap;

	public PanViewScale(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Sets the value in this model.
	 * 
	 * @param value
	 *            value The value to set in this model. The value should be
	 *            between min and max.
	 */

	private void setValue(int value) {
		this.value = value;
	}

	private void initDensity() {
		if (density == 0) {
			density = getResources().getDisplayMetrics().density;
			updateLineWidth();
		}
	}

	private void updateLineWidth() {
		// Rounds to the nearest pixel and never goes below 1, e.g. a model width of 1.2 at density
		// 2 gives (int)(2.4 + 0.5) = 2.
		majorLineWidth = Math.max((int) (scaleModel.majorLineWidth * density + 0.5f), 1);
	}

	private int measureHeight(int measureSpec) {
		measureMode = 0;
		int specSize = 20;
		int result = 20;

		// EXACTLY takes the given size. AT_MOST caps the default 20 at the limit and records it as
		// maxMeasuredSize. UNSPECIFIED keeps 20.
		if (MeasureSpec.getMode(measureSpec) == MeasureSpec.EXACTLY) {
			// We were told how big to be
			result = MeasureSpec.getSize(measureSpec);
		} else if (MeasureSpec.getMode(measureSpec) == MeasureSpec.AT_MOST) {
			result = Math.min(specSize, MeasureSpec.getSize(measureSpec));
			maxMeasuredSize = result;

		}

		updateHeight(result);
		return (result);
	}

	private int measureWidth(int measureSpec) {

		// The 100 px minimum is used only for UNSPECIFIED; EXACTLY and AT_MOST both take the spec
		// size as is.
		int result = (int) scaleWidthHint;

		if (100 > result) {
			result = 100;
		}

		if (MeasureSpec.getMode(measureSpec) == MeasureSpec.EXACTLY) {
			result = MeasureSpec.getSize(measureSpec);
		} else if (MeasureSpec.getMode(measureSpec) == MeasureSpec.AT_MOST) {
			result = MeasureSpec.getSize(measureSpec);
		}

		// A new buffer is built only on the first measure or when the width changes, so repeated
		// layout passes at the same width reuse it. Drawing is skipped while it is null.
		if (scaleBuffer == null || result != measuredWidth) {
			measuredWidth = result;
			scaleBuffer = new Parameter(measuredWidth, 0, new int[1]);
		}

		return (measuredWidth);
	}

	/**
	 * Recomputes the height-derived values only on change. usableHeight is the height less one
	 * padding, so with padding 6 and height 20 it is 14.
	 */
	private void updateHeight(int value) {
		if (measuredHeight != value) {
			measuredHeight = value;

			if (maxMeasuredSize < measuredHeight) {
				maxMeasuredSize = measuredHeight;
			}

			leftPadding = padding;
			usableHeight = (int) (measuredHeight - leftPadding);

		}
	}

	private void initPaints() {
		activeMajorPaint = new Paint();
		activeMajorPaint.setColor(AppComponents.accentColor);
		activeMajorPaint.setStrokeWidth(1);
		activeMajorPaint.setAntiAlias(false);

		// the minor scales color
		activeMinorPaint = new Paint();
		activeMinorPaint.setColor(AppComponents.accentColor);
		activeMinorPaint.setAlpha(20);
		activeMinorPaint.setStrokeWidth(1);
		activeMinorPaint.setAntiAlias(false);
		
		activeMajorPaintRight = new Paint();
		activeMajorPaintRight.setColor(AppComponents.accentColor);
		activeMajorPaintRight.setStrokeWidth(1);
		activeMajorPaintRight.setAntiAlias(false);

		// the minor scales color
		activeMinorPaintRight = new Paint();
		activeMinorPaintRight.setColor(AppComponents.accentColor);
		activeMinorPaintRight.setAlpha(20);
		activeMinorPaintRight.setStrokeWidth(1);
		activeMinorPaintRight.setAntiAlias(false);


		centerPaintDim = new Paint();
		centerPaintDim.setColor(Color.GRAY);
		centerPaintDim.setAlpha(127); // dim the view
		centerPaintDim.setStrokeWidth(1);
		centerPaintDim.setAntiAlias(false);

		centerPaint = new Paint();
		centerPaint.setColor(AppComponents.accentColor);
		centerPaint.setStrokeWidth(3);
		centerPaint.setAntiAlias(false);

		shadowPaint = new Paint();
		shadowPaint.setColor(Color.BLACK);
		shadowPaint.setStrokeWidth(2);
		shadowPaint.setAlpha(127);
		shadowPaint.setAntiAlias(false);

		gridPaint = new Paint();
		gridPaint.setColor(Color.DKGRAY);
		gridPaint.setAlpha(192);
		gridPaint.setStrokeWidth(1);
		gridPaint.setAntiAlias(false);
	}


	/**
	 * Draws ten bars on each half, tallest at the outer edges and shortest next to the center
	 * line. Bar i (0, 2, ... 18) spans one of 44 slots of the inner width and is availableHeight *
	 * (20 - i) tall, centered vertically. For height 20, availableHeight = (14 - 6) / 20 = 0.4, so
	 * the outer bar is 8 px tall and runs from y 6 to 14.
	 */
	private void drawScale(Canvas canvas, float[] weight) {
		final int posX = value * 2 - 100;
		final float slotWidth = (float) (measuredWidth - padding * 2) / 44f;
		final int sectionSize = Math.max((int) (slotWidth), 1);
		final float availableHeight = (float) (usableHeight - leftPadding) / 20f;


		// draw minor sections
		for (int i = 0; i < 19; i += 2) {
			final float weightY = 20 - i;
			int offsetX1 = (int) (i * slotWidth) + padding + 1;
			if (i == 0) {
				// The outermost bar starts one pixel further out. A bar at least 1 px wide is kept
				// when two slot edges round to the same pixel.
				offsetX1--;
			}
			int offsetX2 = (int) ((i + 1) * slotWidth) + padding + 1;
			if (offsetX2 - offsetX1 < 1) {
				offsetX2 = offsetX1 + 1;
			}
			final int heightValue = ((int) (availableHeight * weightY)) + padding;


			final Paint paint; // left side
			if (posX < 0) {
				// Left segments run -100, -90, ... -10. Segments at or inward of posX are fully
				// lit, and the ten units outward of it fade: diff 5 gives alpha 230 - 105 = 125,
				// and diff 10 gives 20. The rest use the dim minor paint.
				final int currentSegment = minValue + (i * 5);
				final int diff = posX - currentSegment;
				if (diff > 10) {
					paint = activeMinorPaint;
				} else if (diff <= 10 && diff > 0) {
					// The shared paint's alpha is set on every bar, because a fade value set for
					// one bar would otherwise carry over to the next.
					activeMajorPaint.setAlpha(230 - (diff * 21));
					paint = activeMajorPaint;
				} else {
					activeMajorPaint.setAlpha(255);
					paint = activeMajorPaint;
				}
			} else {
				paint = activeMinorPaint;
			}
			// vTopC splits the free height evenly, so the bar sits centered between the top and
			// bottom insets.
			final int vTopC = (measuredHeight - padding - heightValue) / 2;
			final int correctTopValue = measuredHeight - heightValue - vTopC;
			final int correctBottomValue = measuredHeight - padding - vTopC;
			canvas.drawRect(offsetX1, correctTopValue, offsetX2,
					correctBottomValue, paint);
		}

		// The center line uses the 3 px accent paint only when posX is exactly 0, and the dim gray
		// paint otherwise.
		final Paint verticalLinePaint = posX == 0 ? centerPaint : centerPaintDim;
		canvas.drawLine(measuredWidth/2, padding, measuredWidth/2, measuredHeight - padding, verticalLinePaint);

        // draw minor sections
		for (int i = 0; i < 19; i += 2) {
			final float weightY = 20 - i;
			// Mirrors the left loop from the right edge, so offsetX1 is the outer edge and
			// offsetX2 the inner one. The 1 px minimum width is kept leftwards.
			int offsetX1 = (int) (measuredWidth - i * slotWidth - padding - 1f);
			int offsetX2 = (int) (measuredWidth - (i + 1) * slotWidth - padding - 1f);
			if (i == 0) {
				offsetX1++;
			}
			if (offsetX1 - offsetX2 < 1) {
				offsetX2 = offsetX1 - 1;
			}
			final int heightValue = ((int) (availableHeight * weightY)) + padding;


			final Paint paint; // right side
			if (posX > 0) {
				// Right segments run 100, 90, ... 10 with the same fade rule, lit when at or
				// inward of posX.
				final int currentSegment = maxValue - (i * 5);
				final int diff = currentSegment - posX;
				if (diff > 10) {
					paint = activeMinorPaintRight;
				} else if (diff <= 10 && diff > 0) {
					activeMajorPaintRight.setAlpha(230 - (diff * 21));
					paint = activeMajorPaintRight;
				} else {
					activeMajorPaintRight.setAlpha(255);
					paint = activeMajorPaintRight;
				}
			} else {
				paint = activeMinorPaintRight;
			}
			final int vTopC = (measuredHeight - padding - heightValue) / 2;
			final int correctTopValue = measuredHeight - heightValue - vTopC;
			final int correctBottomValue = measuredHeight - padding - vTopC;
			canvas.drawRect(offsetX1, correctTopValue, offsetX2,
					correctBottomValue, paint);
		}
	}


	private void drawScales(Canvas canvas) {
		if (scaleModel == null || scaleBuffer == null) {
			return;
		}

		drawScale(canvas, scaleModel.majorMarks);
		// The second pass runs only when the width reaches secondScaleThreshold.
		if (secondScaleThreshold <= measuredWidth) {
			drawScale(canvas, scaleModel.minorMarks);
		}
	}


	public void setScaleModel(VerticalOverlay scaleModel) {
		this.scaleModel = scaleModel;
		initDensity();
		initPaints();
	}

	public int getMajorLineWidth() {
		return (int) (majorLineWidth);
	}

	public int getScaleWidth() {
		return measuredWidth;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Paints exist only after setScaleModel, so this check also keeps drawScale from using
		// null paints.
		if (scaleModel == null) {
			return;
		}


		if (scaleBuffer == null) {
			return;
		}

		// The scale is drawn into an offscreen ARGB bitmap sized from the last measure and then
		// copied to the view canvas. Clearing the field afterwards means a fresh bitmap is
		// allocated on every draw.
		if (cachedBitmap == null) {
			cachedBitmap = Bitmap.createBitmap(measuredWidth, measuredHeight,
					Bitmap.Config.ARGB_8888);
		}

		final Canvas tempCanvas = new Canvas(cachedBitmap);

		drawScales(tempCanvas);

		canvas.drawBitmap(cachedBitmap, 0f, 0f, null);
		cachedBitmap = null;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int finalHeight = measureHeight(heightMeasureSpec);
		int finalWidth = measureWidth(widthMeasureSpec);
		setMeasuredDimension(finalWidth, finalHeight);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);

		layoutParams = (ViewGroup.MarginLayoutParams) getLayoutParams();
		// The casts require the parent to be a View and the layout params to be
		// MarginLayoutParams. parentOffset is the horizontal space the parent has beyond this
		// view.
		parentOffset = ((View) getParent()).getWidth() - w;

		setValue(value);
	}

	@Override
	protected void onVisibilityChanged(View changedView, int visibility) {
		super.onVisibilityChanged(changedView, visibility);
		if (visibility == View.VISIBLE) {
			// Refreshes the same offset when the view becomes visible again.
			parentOffset = ((View) getParent()).getWidth() - getWidth();
		}
	}

	public void setIntValue(int value) {
		// Subclasses can rewrite the value through adjustValue before it is clamped to -100..100,
		// e.g. 150 becomes 100. Only the field is stored here.
		int newValue = adjustValue(value, true);
		if (newValue < minValue) {
			newValue = minValue;
		} else if (newValue > maxValue) {
			newValue = maxValue;
		}
		setValue(newValue);
	}

	/**
	 * Returns the value unchanged and ignores publish.
	 */
	protected int adjustValue(int value, boolean publish) {
		return value;
	}
}
