/*
 * Draws an animated scan effect over its content: a line sweeps down and back up across the first
 * child's bounds, with a gradient-filled wedge joining it to the layout's left edge. onLayout
 * recomputes the bounds from the first child, and dispatchDraw paints the effect after the
 * children so it sits on top. Each draw schedules the next frame, so the animation runs for as
 * long as the view keeps being drawn.
 */
package com.opera.max.ui.v2;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.FrameLayout;

public class ScanLayout extends FrameLayout {
	private Paint fillPaint;
	private Paint strokePaint;
	private Path path;
	private float left;
	private float right;
	private float top;
	private float bottom;
	private float spacing;
	private Interpolator interpolator;

	public ScanLayout(Context context) {
		super(context);
		init();
	}

	public ScanLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public ScanLayout(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init();
	}

	private void init() {
		float density = getResources().getDisplayMetrics().density;

		fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		fillPaint.setColor(0x9999CC00);
		fillPaint.setStyle(Paint.Style.FILL);

		strokePaint = new Paint();
		strokePaint.setStyle(Paint.Style.STROKE);
		// Width is 3 dp, scaled by density so the line keeps the same physical size on every
		// screen.
		strokePaint.setStrokeWidth(3.0f * density);
		strokePaint.setStrokeCap(Paint.Cap.ROUND);
		strokePaint.setColor(0x9999CC00);

		path = new Path();
		interpolator = new AccelerateDecelerateInterpolator();
		spacing = 33.0f * density;
	}

	// Position of the scan line in [0, 1]: moves down during the first half of the period and back up during the second
	private float getFrameTime() {
		long period = 1200; // ms

		// Example: at 300 ms into the period, the down half gives 300 / 600 = 0.5, which the
		// accelerate-decelerate curve maps to 0.5; at 900 ms, the up half gives 1 - 0.5 = 0.5
		// again.
		long timeInPeriod = SystemClock.uptimeMillis() % period;

		if (timeInPeriod < period / 2) {
			return interpolator.getInterpolation((float)timeInPeriod / (period / 2));
		} else {
			return 1.0F - interpolator.getInterpolation((float)(timeInPeriod - period / 2) / (period / 2));
		}
	}

	/**
	 * Bounds extend 20 dp past the first child on each side and sit 40 dp inside its top and
	 * bottom. With no child they keep their previous values, which are zero before the first
	 * layout.
	 */
	void updateBounds() {
		View child = getChildAt(0);
		if (child != null) {
			float density = getResources().getDisplayMetrics().density;
			left = child.getLeft() - 20.0f * density;
			right = child.getRight() + 20.0f * density;
			top = child.getTop() + 40.0f * density;
			bottom = child.getBottom() - 40.0f * density;
		}
	}

	protected void drawScan(Canvas canvas) {
		float frameTime = getFrameTime();

		// frameY moves from top to bottom in step with frameTime, while centerY stays near the
		// middle and shifts by at most 10% of the height. Example: top 100, bottom 500 and
		// frameTime 1 give frameY 500 and centerY 340.
		float frameY = top + (bottom - top) * frameTime;
		float centerY = (top + bottom) * 0.5f + (frameTime - 0.5f) * 0.2f * (bottom - top);

		fillPaint.setShader(new RadialGradient(right * 0.33f, (frameY + centerY) * 0.5f, right * 0.2f,
				0x4C99CC00, 0x9999CC00, Shader.TileMode.CLAMP));

		// The path starts at x 0, curves out to the left bound at the scan line, runs along the
		// line to the right bound, and curves back to x 0 at the vertical middle, closing a wedge.
		Path path = this.path;
		path.reset();
		path.moveTo(0, centerY);
		path.quadTo(left + spacing, frameY, left, frameY);
		path.lineTo(right, frameY);
		path.quadTo(right - spacing, frameY, 0, (top + bottom) * 0.5f);
		path.close();

		canvas.drawPath(path, fillPaint);

		canvas.drawLine(left, frameY, right, frameY, strokePaint);

		// Requesting another frame on every draw is what keeps the scan moving.
		androidx.core.view.ViewCompat.postInvalidateOnAnimation(this);
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);

		drawScan(canvas);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);

		// super.onLayout positions the children first, so the bounds are read from their fresh
		// positions.
		updateBounds();
	}
}
