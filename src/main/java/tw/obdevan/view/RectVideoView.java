/*
 * Square variant of PiPiVideoView: only the box height changes, and it is set to the measured
 * width.
 */
package tw.obdevan.view;

import android.content.Context;
import android.util.AttributeSet;

import syderel.pipi.view.PiPiVideoView;

/**
 * A PiPiVideoView whose box is square: as high as it is wide.
 */
public class RectVideoView extends PiPiVideoView {

    public RectVideoView(Context context) {
        super(context);
    }

    public RectVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RectVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected int measureBoxHeight(int width, int heightMeasureSpec) {
        // This is called only while cropping. For example, a 480x720 clip in a 480-wide box
        // measures 480x480, so scale = max(1, 0.67) = 1, and layout grows the view to 480x720, 120
        // px past the top and bottom.
        return width;
    }
}
