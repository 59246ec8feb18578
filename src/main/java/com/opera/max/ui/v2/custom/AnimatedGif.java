package com.opera.max.ui.v2.custom;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.SystemClock;
import androidx.core.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;

import java.io.IOException;
import java.io.InputStream;

/**
 * AnimatedGif is a base class for animated GIFs as it takes care of
 * drawing a {@link Movie} on a software layer.
 * <p>
 * Once the movie is decoded, the View is in one of the two following
 * states:
 * <li>playing - when a {@link Movie} is being played and the view keeps
 * invalidating itself;
 * <li>stopped - the first frame is drawn and no further frames are requested.
 * <p>
 * Additional animations are drawn in the {@link #drawBeforeFrame} and
 * {@link #drawAfterFrame} callbacks, using Android classes such as
 * {@link Drawable}, etc.
 * <p>
 * Playback starts only after {@link #enablePlayback()} was called, and
 * {@link #disablePlayback()} stops it again.
 */
public class AnimatedGif extends View {

	private enum State {
		STOPPED, PLAYING, NOT_READY
	}

	private Movie movie;
	private float scale = 1;
	private long startTime;
	private long duration;
	private int movieWidth;
	private int movieHeight;
	private Drawable background;
	private int offsetX;
	private int offsetY;
	private InputStream inputStream;
	private boolean playRequested = false;
	private State state = State.NOT_READY;

	public AnimatedGif(Context context) {
		super(context);
		init();
	}

	public AnimatedGif(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public AnimatedGif(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init();
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public AnimatedGif(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		init();
	}

	private void init() {
		// Every constructor routes here, so the Movie is always drawn on a software layer, as the
		// class contract requires.
		setLayerType(LAYER_TYPE_SOFTWARE, null);
	}

	public void enablePlayback() {
		playRequested = true;
		play();
	}

	public void disablePlayback() {
		playRequested = false;
		pause();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		if (movie != null) {
			canvas.save();

			// Calculate current frame
			long currentTime = SystemClock.uptimeMillis();
			// A startTime of 0 means playback has not started yet. play() and pause() reset it, so
			// the next drawn frame starts the loop again from time 0.
			if (startTime == 0) {
				startTime = currentTime;
			}

			int relTime = 0;
			if (state == State.PLAYING) {
				// Only reached while PLAYING, and PLAYING requires a decoded movie with duration
				// above 0, so the modulo cannot divide by zero. For example, 2500 ms elapsed with
				// a 1000 ms duration shows time 500.
				relTime = (int)((currentTime - startTime) % duration);
			}

			// Draw current frame
			drawFrame(canvas, relTime);

			// Get ready for next frame
			canvas.restore();

			if (state == State.PLAYING) {
				// Frames are requested only while playing. A stopped view draws frame 0 once per
				// invalidate.
				postInvalidateOnAnimation();
			}
		}
	}

	private void drawFrame(Canvas canvas, int time) {
		movie.setTime(time);
		// The translate comes before the scale, so offsets are in view pixels while the
		// background, callbacks and movie draw in movie coordinates.
		canvas.translate(offsetX, offsetY);
		canvas.scale(scale, scale);

		if (background != null) {
			background.draw(canvas);
		}

		drawBeforeFrame(canvas, state == State.PLAYING);

		movie.draw(canvas, 0, 0);

		drawAfterFrame(canvas, state == State.PLAYING);
	}

	protected void drawBeforeFrame(Canvas canvas, boolean withAnimation) {
		// default noop
	}

	protected void drawAfterFrame(Canvas canvas, boolean withAnimation) {
		// default noop
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);

		layoutMovie();
	}

	private void layoutMovie() {
		int top = getPaddingTop();
		int bottom = getPaddingBottom();
		int left = getPaddingLeft();
		int right = getPaddingRight();

		int viewWidth = getWidth() - left - right;
		int viewHeight = getHeight() - top - bottom;

		// The previous scale and offset are kept here. onSizeChanged and decodeMovie both call
		// this, so whichever happens last fixes the layout.
		if (viewHeight <= 0 || viewWidth <= 0) {
			return;
		}

		if (movie == null) {
			return;
		}

		if (movieWidth <= 0 || movieHeight <= 0) {
			// we do not know movie real size so we do not know
			// where to draw it
			return;
		}

		float scaleX = (float)viewWidth / movieWidth;
		float scaleY = (float)viewHeight / movieHeight;
		// The movie is only ever scaled down, never up. For example, a 300x200 view with a 600x300
		// movie gives scale 0.5, a 300x150 frame and offsetY = top + 25.
		if (scaleX < 1 || scaleY < 1) {
			scale = Math.min(scaleX, scaleY);
			int scaledWidth = (int)(movieWidth * scale);
			int scaledHeight = (int)(movieHeight * scale);
			offsetX = left + (viewWidth - scaledWidth) / 2;
			offsetY = top + (viewHeight - scaledHeight) / 2;
		} else {
			scale = 1;
			offsetX = left + (viewWidth - movieWidth) / 2;
			offsetY = top + (viewHeight - movieHeight) / 2;
		}
	}

	public void setMovieResource(int movieResourceId, int backgroundResourceId) {
		if (backgroundResourceId != 0) {
			background = ContextCompat.getDrawable(
					getContext(), backgroundResourceId);
			background.setBounds(0, 0, background.getIntrinsicWidth(), background.getIntrinsicHeight());
		}

		if (state == State.NOT_READY) {
			inputStream = getContext().getResources().openRawResource(movieResourceId);

			decodeMovie();
		}
	}

	private void decodeMovie() {
		// The movie is decoded only once. Later calls to setMovieResource can still change the
		// background.
		if (state != State.NOT_READY ||
						inputStream == null) {
			return;
		}

		this.movie = Movie.decodeStream(inputStream);
		try {
			inputStream.close();
		} catch (IOException ignored) {
		}
		inputStream = null;
		if (movie != null) {
			movieWidth = movie.width();
			movieHeight = movie.height();

			// A zero-size movie stays NOT_READY, so it never plays and onMovieSizeKnown is not
			// called.
			if (movieWidth == 0 || movieHeight == 0) {
				return;
			}

			duration = movie.duration();
			if (duration == 0) {
				// This fallback keeps the modulo in onDraw away from zero.
				duration = 1000;
			}

			layoutMovie();

			// Decoding leaves the view STOPPED even if playback was already requested. A later
			// play() call starts it.
			state = State.STOPPED;
			onMovieSizeKnown(movieWidth, movieHeight);
		}
	}

	protected void onMovieSizeKnown(int width, int height) {
		// default noop
	}

	public void play() {
		if (state == State.STOPPED) {
			startTime = 0;
			// play() alone does nothing until enablePlayback has set playRequested.
			if (playRequested) {
				state = State.PLAYING;
				postInvalidateOnAnimation();
			}
		}
	}

	public void pause() {
		if (state == State.PLAYING) {
			startTime = 0;
			state = State.STOPPED;
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();

		// playRequested is kept, so a later play() resumes playback.
		pause();
	}
}
