package syderel.pipi.util;

import android.view.animation.Interpolator;

/**
 * The easing curve of CSS's cubic-bezier(x1, y1, x2, y2): a cubic Bézier from (0, 0) to (1, 1)
 * with the two given control points. The input is the curve's x, the output its y.
 */
public class CubicBezierInterpolator implements Interpolator {

	private final double mX1, mY1, mX2, mY2;

	public CubicBezierInterpolator(double x1, double y1, double x2, double y2) {
		mX1 = x1;
		mY1 = y1;
		mX2 = x2;
		mY2 = y2;
	}

	private static double bezier(double t, double p1, double p2) {
		final double u = 1 - t;
		return 3 * u * u * t * p1 + 3 * u * t * t * p2 + t * t * t;
	}

	@Override
	public float getInterpolation(float input) {
		if (input <= 0f || input >= 1f) {
			return input <= 0f ? 0f : 1f;
		}
		// x(t) rises from 0 to 1 while x1 and x2 lie in [0, 1], so t is found by bisection.
		double low = 0, high = 1, t = input;
		for (int i = 0; i < 40; i++) {
			t = (low + high) / 2;
			if (bezier(t, mX1, mX2) < input) {
				low = t;
			} else {
				high = t;
			}
		}
		return (float) bezier(t, mY1, mY2);
	}
}
