/*
 * Builds and starts property animations on a View: slides, fades, and slide-plus-fade entrances
 * and exits. Every method starts its animation before returning. The fade, in, out and
 * animatorAlpha methods return an IDeferred, a Deferred listener attached to the animation, so
 * callbacks can be set after the call. Entrances show the view either at once or, when delayed, as
 * the animation starts. Exits use OutDeferred to make the view INVISIBLE at the end. All of them
 * share one cubic Bezier interpolator.
 */
package syderel.pipi.util;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.view.View;

public class AnimatorUtil {
	/**
	 * Top and Left map to negative translation offsets, Bottom and Right to positive ones, in from
	 * and in both animatorAlpha methods.
	 */
	public static enum Direction {
		Top,
		Bottom,
		Left,
		Right
	}

	public static Animator from(final Direction direction, final View view) {
		return from(direction, view, 0);
	}

	/**
	 * Uses the measured height for Top/Bottom and the measured width for Left/Right. A size of 0
	 * falls back to 100 px, so an unmeasured view sliding from Top starts at translationY -100.
	 */
	public static Animator from(final Direction direction, final View view, final long delay) {
		int distance = 0;
		int w = view.getMeasuredWidth();
		if (w == 0) {
			w = 100;
		}
		int h = view.getMeasuredHeight();
		if (h == 0) {
			h = 100;
		}

		switch (direction) {
			case Top:
			case Bottom:
				distance = h;
				break;
			case Left:
			case Right:
				distance = w;
				break;
		}
		return from(direction, view, delay, distance);
	}

	/**
	 * Animates translationX or translationY from the signed offset back to 0 over 400 ms after the
	 * delay, then returns the running animator; for example, Right with distance 80 runs
	 * translationX 80 to 0.
	 */
	public static Animator from(final Direction direction, final View view, final long delay, final int distance) {
		String pro = null;
		float fromValue = 0.0f, toValue = 0.0f;
		switch (direction) {
			case Top:
				pro = "translationY";
				fromValue = -distance;
				break;

			case Bottom:
				pro = "translationY";
				fromValue = distance;
				break;

			case Left:
				pro = "translationX";
				fromValue = -distance;
				break;

			case Right:
				pro = "translationX";
				fromValue = distance;
				break;
		}
		final ObjectAnimator ani = ObjectAnimator.ofFloat(view, pro, fromValue, toValue);
		ani.setDuration(400);
		ani.setStartDelay(delay);
		ani.setInterpolator(new CubicBezierInterpolator(.165, .84, .44, 1));

		// With no delay a hidden view is shown at once; otherwise it stays as it is until the
		// animation actually starts.
		if (view.getVisibility() != View.VISIBLE && delay == 0) {
			view.setVisibility(View.VISIBLE);
		} else {
			ani.addListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationStart(Animator animation) {
					view.setVisibility(View.VISIBLE);
				}
			});
		}
		ani.start();
		return ani;
	}

	public static IDeferred fadeIn(final View $view) {
		return fadeIn($view, 0);
	}

	/**
	 * 淡入效果
	 * 
	 * @param $view
	 * @param delay
	 */
	public static IDeferred fadeIn(final View $view, final int delay) {
		// Alpha is zeroed before the view is shown so it does not appear at full opacity; the
		// animation itself starts from 0.1.
		$view.setAlpha(0f);
		$view.setVisibility(View.VISIBLE);

		final ObjectAnimator ani = ObjectAnimator.ofFloat($view, "alpha", 0.1f, 1.0f);
		ani.setDuration(500);
		// A delayed fade keeps the view INVISIBLE until Deferred.onAnimationStart shows it.
		if (delay > 0) {
			ani.setStartDelay(delay);
			$view.setVisibility(View.INVISIBLE);
		}

		ani.setInterpolator(new CubicBezierInterpolator(.165, .84, .44, 1));
		final Deferred deferred = new Deferred($view);
		ani.addListener(deferred);
		ani.start();
		return deferred;
	}

	/**
	 * Runs 1 to 0 over 400 ms with no delay; OutDeferred hides the view after any done callback.
	 */
	public static IDeferred fadeOut(final View $view) {
		$view.setVisibility(View.VISIBLE);
		final ObjectAnimator ani = ObjectAnimator.ofFloat($view, "alpha", 1.0f, 0.0f);
		ani.setDuration(400);
		// A fade-in started meanwhile cancels this one, whose end would hide the view again.
		ani.setAutoCancel(true);
		ani.setInterpolator(new CubicBezierInterpolator(.165, .84, .44, 1));

		final Deferred deferred = new OutDeferred($view);
		ani.addListener(deferred);
		ani.start();
		return deferred;
	}

	public static IDeferred in(final View $view, final Animator... ani) {
		return in(0, $view, ani);
	}

	public static IDeferred in(final int delay, final View $view, final Animator... ani) {
		final AnimatorSet set = new AnimatorSet();
		// AnimatorSet's duration and interpolator override the children's, so every passed
		// animator runs 450 ms with this easing.
		set.setDuration(450);
		set.playTogether(ani);
		if (delay > 0) {
			$view.setVisibility(View.INVISIBLE);
			set.setStartDelay(delay);
		} else {
			$view.setVisibility(View.VISIBLE);
		}
		set.setInterpolator(new CubicBezierInterpolator(.165, .84, .44, 1));

		final Deferred deferred = new Deferred($view);
		set.addListener(deferred);
		set.start();
		return deferred;
	}

	public static IDeferred out(final View $view, final Animator... ani) {
		return out(0, $view, ani);
	}

	/**
	 * Nothing resets the animated properties afterwards, so the view keeps their end values while
	 * INVISIBLE.
	 */
	public static IDeferred out(final int delay, final View $view, final Animator... ani) {
		final AnimatorSet set = new AnimatorSet();
		set.setDuration(400);
		if (delay > 0) {
			set.setStartDelay(delay);
		}
		set.playTogether(ani);
		set.setStartDelay(delay);
		set.setInterpolator(new CubicBezierInterpolator(.165, .84, .44, 1));

		final Deferred deferred = new OutDeferred($view);
		set.addListener(deferred);
		set.start();
		return deferred;
	}

	public static IDeferred animatorAlphaIn(final Direction direction, final View $view, final int distance) {
		return animatorAlphaIn(direction, $view, distance, 0);
	}

	/**
	 * Example: Left with distance 50 moves translationX from -50 to 0 and alpha from 0 to 1 over
	 * 450 ms via in().
	 */
	public static IDeferred animatorAlphaIn(final Direction direction, final View $view, final int distance, final int delay) {
		String moveProp = null;
		float fromPosition = 0.0f;
		switch (direction) {
			case Top:
				moveProp = "translationY";
				fromPosition = 0 - distance;
				break;
			case Bottom:
				moveProp = "translationY";
				fromPosition = distance;
				break;
			case Left:
				moveProp = "translationX";
				fromPosition = 0 - distance;
				break;
			case Right:
				moveProp = "translationX";
				fromPosition = distance;
				break;
		}
		final ObjectAnimator aniMove = ObjectAnimator.ofFloat($view, moveProp, fromPosition, 0);
		final ObjectAnimator aniAlpha = ObjectAnimator.ofFloat($view, "alpha", 0.0f, 1.0f);
		return in(delay, $view, aniMove, aniAlpha);

	}

	public static IDeferred animatorAlphaOut(final Direction direction, final View $view, final int distance) {
		return animatorAlphaOut(direction, $view, distance, 0);
	}

	/**
	 * Example: Bottom with distance 30 ends at translationY 30 and alpha 0, then out() makes the
	 * view INVISIBLE.
	 */
	public static IDeferred animatorAlphaOut(final Direction direction, final View $view, final int distance, final int delay) {
		String moveProp = null;
		float toPosition = 0.0f;
		switch (direction) {
			case Top:
				moveProp = "translationY";
				toPosition = 0 - distance;
				break;
			case Bottom:
				moveProp = "translationY";
				toPosition = distance;
				break;
			case Left:
				moveProp = "translationX";
				toPosition = 0 - distance;
				break;
			case Right:
				moveProp = "translationX";
				toPosition = distance;
				break;
		}
		final ObjectAnimator aniMove = ObjectAnimator.ofFloat($view, moveProp, 0, toPosition);
		final ObjectAnimator aniAlpha = ObjectAnimator.ofFloat($view, "alpha", 1.0f, 0.0f);
		return out(delay, $view, aniMove, aniAlpha);
	}

	/**
	 * Holds one start and one done callback. Calling start or done again replaces the earlier
	 * runnable. Animations signal their start inside start(), so a start callback given after
	 * that runs at once.
	 */
	private static class Deferred extends AnimatorListenerAdapter implements IDeferred {

		private Runnable mStart;
		private Runnable mDone;
		private boolean mStarted;
		View mView;

		public Deferred(View $view) {
			this.mView = $view;
		}

		@Override
		public Deferred start(final Runnable runnable) {
			mStart = runnable;
			if (mStarted) {
				runnable.run();
			}
			return this;
		}

		@Override
		public Deferred done(final Runnable runnable) {
			mDone = runnable;
			return this;
		}

		/**
		 * Runs the start callback, ensures the view is VISIBLE and gives it a hardware layer while
		 * animating; onAnimationEnd drops the layer after the done callback.
		 */
		@Override
		public void onAnimationStart(Animator animation) {
			mStarted = true;
			if (mStart != null) {
				mStart.run();
			}
			if (mView.getVisibility() != View.VISIBLE) {
				mView.setVisibility(View.VISIBLE);
			}
			mView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
		}

		@Override
		public void onAnimationEnd(Animator animation) {
			if (mDone != null) {
				mDone.run();
			}
			mView.setLayerType(View.LAYER_TYPE_NONE, null);
		}
	}

	private static class OutDeferred extends Deferred {

		public OutDeferred(View $view) {
			super($view);
		}

		/**
		 * The done callback runs before the view is hidden.
		 */
		@Override
		public void onAnimationEnd(Animator animation) {
			super.onAnimationEnd(animation);
			mView.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Both methods return the same object, so calls can be chained.
	 */
	public static interface IDeferred {
		IDeferred start(final Runnable callback);

		IDeferred done(final Runnable callback);

	}

}
