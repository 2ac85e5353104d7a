package syderel.pipi.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

/**
 * A VideoView that can fill its box like ImageView's CENTER_CROP: it keeps the box that it measures
 * in its parent, but lays itself out over the larger size that covers the box with the clip's
 * aspect ratio, centred, so that the parent crops what overflows.
 */
public class PiPiVideoView extends VideoView {

	public enum ScaleType {
		CENTER_CROP
	}

	private int mVideoWidth;
	private int mVideoHeight;
	private ScaleType mScaleType;

	public PiPiVideoView(Context context) {
		super(context);
	}

	public PiPiVideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PiPiVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	/**
	 * The clip's own pixel size, which sets the aspect ratio of the crop.
	 */
	public void setOriginVideoSize(int width, int height) {
		mVideoWidth = width;
		mVideoHeight = height;
		requestLayout();
	}

	public void setScreenMode(ScaleType scaleType) {
		mScaleType = scaleType;
		requestLayout();
	}

	private boolean isCropping() {
		return mScaleType == ScaleType.CENTER_CROP && mVideoWidth > 0 && mVideoHeight > 0;
	}

	/**
	 * The height of the box that the clip fills: here all that the parent offers.
	 */
	protected int measureBoxHeight(int width, int heightMeasureSpec) {
		return getDefaultSize(0, heightMeasureSpec);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (!isCropping()) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			return;
		}
		final int width = getDefaultSize(0, widthMeasureSpec);
		setMeasuredDimension(width, measureBoxHeight(width, heightMeasureSpec));
	}

	@Override
	public void layout(int l, int t, int r, int b) {
		if (isCropping()) {
			final float scale = Math.max((float) (r - l) / mVideoWidth, (float) (b - t) / mVideoHeight);
			final int dx = (Math.round(mVideoWidth * scale) - (r - l)) / 2;
			final int dy = (Math.round(mVideoHeight * scale) - (b - t)) / 2;
			l -= dx;
			r += dx;
			t -= dy;
			b += dy;
		}
		super.layout(l, t, r, b);
	}
}
