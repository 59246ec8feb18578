/*
 * Draws two cloud drawables under the base class's GIF frame and slides them horizontally with
 * property animators. Each cloud has one AnimatorSet that plays a one-shot starting move, then an
 * endlessly reversing linear move; update listeners write the animated value into a CloudLayer and
 * request a redraw. Cloud positions and travel ranges are set when the base class reports the
 * movie size, in movie coordinates, because drawing happens after the base class's translate and
 * scale. The clouds start on enablePlayback or on the first playing frame, and are cancelled on
 * disablePlayback or detach.
 */
package com.opera.max.ui.v2.custom;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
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
import android.view.animation.LinearInterpolator;

import com.opera.max.global.R;

/**
 * Animated welcome GIF that delegates its cloud animations to Android's
 * property animation framework.
 * <p>
 * Please see base class documentation {@link AnimatedGif} for more information
 * on controlling animations of the movie.
 */
public class AnimatedGifWithClouds extends AnimatedGif {

	/**
	 * Becomes true when the clouds are first started, by enablePlayback or by the first frame
	 * drawn while the movie plays. It is never reset, so later frames do not restart the clouds.
	 */
	private boolean cloudsStarted;
	private CloudLayer cloud1;
	private CloudLayer cloud2;
	/**
	 * Built once in init and reused, so every start and cancel acts on the same AnimatorSet.
	 */
	private Animator cloud1Animator;
	private Animator cloud2Animator;

	public AnimatedGifWithClouds(Context context) {
		super(context);
		init();
	}

	public AnimatedGifWithClouds(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public AnimatedGifWithClouds(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init();
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public AnimatedGifWithClouds(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		init();
	}

	/**
	 * Runs after the base constructor has finished; the cloud sizes come from the drawables'
	 * intrinsic sizes read here.
	 */
	private void init() {
		Context context = getContext();
		cloud1 = new CloudLayer(context, R.drawable.vik_welcome_cloud_start_nodpi);
		cloud2 = new CloudLayer(context, R.drawable.vik_welcome_cloud_end_nodpi);

		createCloud1Animator();
		createCloud2Animator();
	}

	@Override
	public void enablePlayback() {
		super.enablePlayback();
		// Called even if the movie is not decoded yet, because the animators run independently of
		// the base class's play state.
		startClouds();
		cloudsStarted = true;
	}

	@Override
	public void disablePlayback() {
		super.disablePlayback();
		// cloudsStarted stays true, so after this cancel a later playing frame does not restart
		// the clouds; only enablePlayback does.
		stopClouds();
	}

	private void createCloud1Animator() {
		cloud1Animator = new AnimatorSet();
		((AnimatorSet) cloud1Animator).playSequentially(
						getCloud1StartingAnimation(),
						getCloud1Animation());
	}

	private void createCloud2Animator() {
		cloud2Animator = new AnimatorSet();
		((AnimatorSet) cloud2Animator).playSequentially(
						getCloud2StartingAnimation(),
						getCloud2Animation());
	}

	/**
	 * Runs progress from 1 to 0 over 4000 ms against startRect, so cloud1 slides from
	 * startRect.right (cloud1X) to its left edge, 0.
	 */
	private Animator getCloud1StartingAnimation() {
		ValueAnimator cloudStartMoveAnimation =
						ValueAnimator.ofFloat(1.0f, 0.0f);
		cloudStartMoveAnimation.setDuration(4000);
		cloudStartMoveAnimation.setInterpolator(new LinearInterpolator());
		cloudStartMoveAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator valueAnimator) {
				cloud1.setProgress((float) valueAnimator.getAnimatedValue());
				postInvalidateOnAnimation();
			}
		});
		cloudStartMoveAnimation.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationStart(Animator animator) {
				// Resets to startRect on every restart, because the end listener of the previous
				// run left the layer on endRect.
				cloud1.useStartBounds();
			}

			@Override
			public void onAnimationEnd(Animator animator) {
				cloud1.useEndBounds();
			}
		});
		return cloudStartMoveAnimation;
	}

	/**
	 * Runs 0 to 1 over 10000 ms and reverses each repeat, so cloud1 moves between endRect.left and
	 * endRect.right, a round trip every 20 seconds.
	 */
	private Animator getCloud1Animation() {
		ValueAnimator cloudMoveAnimation =
						ValueAnimator.ofFloat(0.0f, 1.0f);
		cloudMoveAnimation.setDuration(10000);
		cloudMoveAnimation.setRepeatCount(ValueAnimator.INFINITE);
		cloudMoveAnimation.setRepeatMode(ValueAnimator.REVERSE);
		cloudMoveAnimation.setInterpolator(new LinearInterpolator());
		cloudMoveAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator valueAnimator) {
				cloud1.setProgress((float) valueAnimator.getAnimatedValue());
				postInvalidateOnAnimation();
			}
		});
		return cloudMoveAnimation;
	}

	/**
	 * Runs 0 to 1 over 1000 ms against startRect, moving cloud2 right from cloud2X to movieWidth
	 * minus its width.
	 */
	private Animator getCloud2StartingAnimation() {
		ValueAnimator cloudStartMoveAnimation =
						ValueAnimator.ofFloat(0.0f, 1.0f);
		cloudStartMoveAnimation.setDuration(1000);
		cloudStartMoveAnimation.setInterpolator(new LinearInterpolator());
		cloudStartMoveAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator valueAnimator) {
				cloud2.setProgress((float) valueAnimator.getAnimatedValue());
				postInvalidateOnAnimation();
			}
		});
		cloudStartMoveAnimation.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationStart(Animator animator) {
				cloud2.useStartBounds();
			}

			@Override
			public void onAnimationEnd(Animator animator) {
				cloud2.useEndBounds();
			}
		});
		return cloudStartMoveAnimation;
	}

	/**
	 * Starts at 1, where the starting move left the cloud, and runs towards endRect.left, 0, then
	 * back, reversing each repeat.
	 */
	private Animator getCloud2Animation() {
		ValueAnimator cloudMoveAnimation =
						ValueAnimator.ofFloat(1.0f, 0.0f);
		cloudMoveAnimation.setDuration(10000);
		cloudMoveAnimation.setRepeatCount(ValueAnimator.INFINITE);
		cloudMoveAnimation.setRepeatMode(ValueAnimator.REVERSE);
		cloudMoveAnimation.setInterpolator(new LinearInterpolator());
		cloudMoveAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator valueAnimator) {
				cloud2.setProgress((float) valueAnimator.getAnimatedValue());
				postInvalidateOnAnimation();
			}
		});
		return cloudMoveAnimation;
	}

	@Override
	protected void drawBeforeFrame(Canvas canvas, boolean withAnimation) {
		// withAnimation is true only while the base class is playing, so a stopped first frame
		// draws clouds without starting them.
		if (!cloudsStarted && withAnimation) {
			startClouds();
			cloudsStarted = true;
		}

		// Painted before the movie frame, so the frame covers the clouds wherever it is opaque.
		drawClouds(canvas);
	}

	private void drawClouds(Canvas canvas) {
		cloud1.draw(canvas);
		cloud2.draw(canvas);
	}

	private void startClouds() {
		cloud1Animator.start();
		cloud2Animator.start();
	}

	private void stopClouds() {
		cloud1Animator.cancel();
		cloud2Animator.cancel();
	}

	@Override
	protected void onMovieSizeKnown(int movieWidth, int movieHeight) {
		if (movieWidth == 0 || movieHeight == 0) {
			return;
		}

		// Example with a 400x300 movie and a 100x50 cloud1: cloud1X = 200 - 100 = 100, cloud1Y =
		// 150 - 50 - 37 = 63, cloud1StartX = 400 - 100 = 300.
		int cloud1X = movieWidth / 2 - cloud1.width;
		int cloud1Y = movieHeight / 2 - cloud1.height - movieHeight / 8;
		int cloud1StartX = movieWidth - cloud1.width;

		// With a 400-wide movie, cloud2X = 200 + 33 = 233; cloud2Y = 150 - 37 = 113 for a 300-high
		// movie.
		int cloud2X = movieWidth / 2 + movieWidth / 12;
		int cloud2Y = movieHeight / 2 - movieHeight / 8;
		int cloud2StartX = movieWidth - cloud2.width;

		cloud1.setPosition(cloud1X, cloud1Y);
		// The rects have zero height; setProgress reads only their left edge and width.
		cloud1.setStartRect(0, cloud1Y, cloud1X, cloud1Y);
		cloud1.setEndRect(0, cloud1Y, cloud1StartX, cloud1Y);

		cloud2.setPosition(cloud2X, cloud2Y);
		cloud2.setStartRect(cloud2X, cloud2Y, cloud2StartX, cloud2Y);
		cloud2.setEndRect(0, cloud2Y, cloud2StartX, cloud2Y);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();

		stopClouds();
	}

	/**
	 * Holds one cloud drawable, its current top-left position and two horizontal travel ranges
	 * chosen by atStart.
	 */
	private static class CloudLayer {
		private Point position = new Point();
		private Drawable drawable;
		private int width;
		private int height;
		private boolean atStart = true;
		private Rect startRect = new Rect();
		private Rect endRect = new Rect();

		public CloudLayer(Context context, int drawableId) {
			drawable = ContextCompat.getDrawable(context, drawableId);
			width = drawable.getIntrinsicWidth();
			height = drawable.getIntrinsicHeight();
		}

		public void setPosition(int x, int y) {
			position.x = x;
			position.y = y;
		}

		/**
		 * Moves the cloud horizontally. The range of motion
		 * can be defined by {@link #setStartRect(int, int, int, int)} and
		 * {@link #setEndRect(int, int, int, int)}.
		 *
		 * @param t - from 0 to 1 at the according rectangular borders defined
		 * by end- or startRect. The {@link #atStart}-boolean variable decides
		 * which rect to use to calculate the position.
		 */
		public void setProgress(float t) {
			// Example: startRect from 0 to 100 with t = 0.55 gives x = 0 + (int) 55.0 = 55; the
			// cast truncates toward zero.
			if (atStart) {
				position.x = startRect.left +
								(int) (startRect.width() * t);
			} else {
				position.x = endRect.left +
								(int) (endRect.width() * t);
			}
		}

		public void useEndBounds() {
			this.atStart = false;
		}

		public void useStartBounds() {
			this.atStart = true;
		}

		/**
		 * Bounds are reset from the current position on every draw, so the drawable keeps its
		 * intrinsic size wherever it moves.
		 */
		public void draw(Canvas canvas) {
			int x = position.x;
			int y = position.y;
			drawable.setBounds(x, y, x + this.width, y + this.height);
			drawable.draw(canvas);
		}

		public void setEndRect(int left, int top, int right, int bottom) {
			this.endRect.set(left, top, right, bottom);
		}

		public void setStartRect(int left, int top, int right, int bottom) {
			this.startRect.set(left, top, right, bottom);
		}
	}
}
