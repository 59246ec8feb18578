package com.opera.max.ui.v2.custom;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import androidx.core.content.ContextCompat;
import android.util.AttributeSet;
import android.view.animation.AccelerateDecelerateInterpolator;

import com.opera.max.global.R;

/**
 * Animated GIF that delegates its drone animations to Android's
 * property animation framework.
 * <p>
 * Please see base class documentation {@link AnimatedGif} for more information
 * on controlling animations of the movie.
 */
public class AnimatedGifWithDrone extends AnimatedGif {

	private DroneLayer drone;
	/**
	 * This initial AnimatorSet is replaced in init by the ValueAnimator.
	 */
	private Animator upDownAnimator = new AnimatorSet();
	private boolean started;

	public AnimatedGifWithDrone(Context context) {
		super(context);
		init();
	}

	public AnimatedGifWithDrone(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public AnimatedGifWithDrone(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init();
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public AnimatedGifWithDrone(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		init();
	}

	private void init() {
		Context context = getContext();
		drone = new DroneLayer(context, R.drawable.vik_drone_nodpi);
		createDroneAnimator();
	}

	@Override
	public void enablePlayback() {
		super.enablePlayback();
		startDrone();
	}

	@Override
	public void disablePlayback() {
		super.disablePlayback();
		stopDrone();
	}

	/**
	 * The drone only has the looping up and down animation, without
	 * a separate starting motion.
	 */
	private void createDroneAnimator() {
		upDownAnimator = getDroneUpDownAnimation();
	}

	/**
	 * Loops the up and down animation and uses the updateListener to pass
	 * the animatedValue to {@link DroneLayer#setProgress(float) }.
	 */
	private Animator getDroneUpDownAnimation() {
		ValueAnimator droneUpDownAnimator =
						ValueAnimator.ofFloat(0.0f, 1.0f);
		// Each leg takes 2 s and REVERSE brings it back, so one up-and-down cycle takes 4 s. The
		// interpolator eases at both turning points.
		droneUpDownAnimator.setDuration(2000);
		droneUpDownAnimator.setRepeatCount(ValueAnimator.INFINITE);
		droneUpDownAnimator.setRepeatMode(ValueAnimator.REVERSE);
		droneUpDownAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
		droneUpDownAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator valueAnimator) {
				drone.setProgress((float) valueAnimator.getAnimatedValue());
				postInvalidateOnAnimation();
			}
		});
		return droneUpDownAnimator;
	}

	@Override
	protected void drawAfterFrame(Canvas canvas, boolean withAnimation) {
		// Starts the loop once, on the first frame drawn while the movie plays. started is never
		// reset.
		if (!started && withAnimation) {
			startDrone();
			started = true;
		}
		// Drawn after the movie frame, so the drone sits on top of it, also while stopped.
		drone.draw(canvas);
	}

	private void startDrone() {
		upDownAnimator.start();
	}

	private void stopDrone() {
		upDownAnimator.cancel();
	}

	@Override
	protected void onMovieSizeKnown(int movieWidth, int movieHeight) {
		if (movieWidth == 0 || movieHeight == 0) {
			return;
		}

		/**
		 * Defines the positions of the drone and its up and down motion rect.
		 * travelRect.top is start point and travelRect.bottom the endpoint.
		 */
		int droneX = movieWidth / 2 + movieHeight / 8;
		// For example, an 800x700 movie gives droneX 487 and droneY 100, with travel from y 100 to
		// y 200.
		int droneY = movieHeight / 7;

		drone.setPosition(droneX, droneY);
		// The rect has zero width. Only its top and height drive setProgress.
		drone.setTravelRect(droneX, droneY, droneX, droneY + movieHeight / 7);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();

		// started stays true, so after reattaching, only enablePlayback restarts the drone.
		stopDrone();
	}

	/**
	 * Simple class that takes care about the drawable and
	 * doing small up and down movements.
	 */
	private static class DroneLayer {
		private Point position = new Point();
		private Drawable drawable;
		private int width;
		private int height;
		private Rect travelRect = new Rect();

		public DroneLayer(Context context, int drawableId) {
			drawable = ContextCompat.getDrawable(context, drawableId);
			width = drawable.getIntrinsicWidth();
			height = drawable.getIntrinsicHeight();
		}

		public void setPosition(int x, int y) {
			position.x = x;
			position.y = y;
		}

		/**
		 * Moves the drone by using the progress percentage of the
		 * up and down animation. Uses the {@link #travelRect }
		 * as reference of where the up and down border of motion is.
		 *
		 * @param t - from 0 to 1 at the according vertical borders defined
		 * by travelRect.
		 */
		public void setProgress(float t) {
			// t = 0 puts the drone at travelRect.top and t = 1 at its bottom, truncated toward
			// zero.
			position.y = travelRect.top + (int) (travelRect.height() * t);
		}

		public void draw(Canvas canvas) {
			int x = position.x;
			int y = position.y;
			// Bounds are reset on every draw because position.y changes between frames. They are
			// in movie coordinates.
			drawable.setBounds(x, y, x + this.width, y + this.height);
			drawable.draw(canvas);
		}

		/**
		 * Defines the up and down motion of the drone. If start and endpoints
		 * are the same no motion is applied as the drone is just at one spot.
		 */
		public void setTravelRect(int left, int top, int right, int bottom) {
			this.travelRect.set(left, top, right, bottom);
		}
	}
}
