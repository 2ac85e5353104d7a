/*
 * Draws a volume trace as a series of vertical bars. Each setVolume call records one bar centred
 * on the view's midline. The bar's height is the volume's share of a fixed maximum, and its
 * horizontal offset is a fraction of the width. onDraw shifts the canvas so the newest bar sits at
 * the left edge, older bars lie to its right, and a horizontal midline runs across them. reset
 * clears all bars.
 */
package tw.obdevan.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class VolumeView extends View {

    private Paint mPaint;
    /**
     * Bars in call order, oldest first; onDraw takes the first and last entries as the ends of the
     * trace.
     */
    private List<VolumeVO> mVolumeArr;
    private final String TAG = "[" + getClass().getSimpleName() + "]";
    private int mTranslateX = 0;
    private final float STROKE_WIDTH = 4f;

    public VolumeView(Context context) {
        super(context);
        init(context);
    }

    public VolumeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public VolumeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        mVolumeArr = new ArrayList<>();

        mPaint = new Paint() {
            {
                setColor(0x44ffffff);
                setStrokeWidth(STROKE_WIDTH);
            }
        };
    }

    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int w = MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.EXACTLY);
        setMeasuredDimension(w, w);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        final int LENGTH = mVolumeArr.size();
        // With no bars nothing is drawn, not even the midline.
        if (LENGTH > 0) {
            canvas.save();
            final float LAST_X = mVolumeArr.get(mVolumeArr.size() - 1).x;
            final float FIRST_X = mVolumeArr.get(0).x;

            // Each bar lands at LAST_X - x, so the newest sits at the left edge and older ones
            // move right. With x values 100 then 500, the bars fall at 0 and 400, and the baseline
            // runs from 400 rightward.
            canvas.translate(LAST_X, 0);

            // Integer halving of the height, so an odd height rounds down; this is the midline the
            // baseline follows.
            final float h2 = getMeasuredHeight() / 2;
            for (int i = 0; i < LENGTH; i++) {
                VolumeVO vo = mVolumeArr.get(i);
                float x = -1f * vo.x;
                canvas.drawLine(x, vo.top, x, vo.bottom, mPaint);
            }
            // 水平线版本
            canvas.drawLine(-FIRST_X, h2, getMeasuredWidth(), h2, mPaint);

            canvas.restore();
        }
    }

    /**
     * Volume that fills the full height; a volume of 30000 gives a bar as tall as the view, and
     * larger values extend past it.
     */
    private static final int VOLUME_MAX = 30000;

    public void setVolume(int volume, float fraction) {
        // A zero volume becomes a random value from 400 up to 1399, so silence still shows a short
        // bar.
        volume = volume == 0.0 ? (int) (Math.random() * 1000 + 400) : volume;
        // Example: volume 15000 on a 200px-tall view gives per 0.5 and a bar height of 100. With
        // h2 at 100, top is 50 and bottom is 150.
        float per = volume / (VOLUME_MAX * 1.0f);
        float h2 = getMeasuredHeight() / 2;
        float volumeHeight = getMeasuredHeight() * per;
        float volumeH2 = volumeHeight / 2f;
        float top = h2 - volumeH2;
        float bottom = top + volumeHeight;
        VolumeVO vo = new VolumeVO();
        vo.top = top;
        vo.bottom = bottom;
        mVolumeArr.add(vo);

        // 水平音量
        mTranslateX = (int) (getMeasuredWidth() * fraction);
        // Width times fraction, truncated to whole pixels; fraction 0.5 on a 400px-wide view gives
        // x 200. The bar is already in the list but is only drawn after the invalidate below.
        vo.x = mTranslateX;
        invalidate();
    }

    /**
     * Drops all bars and redraws, leaving the view blank.
     */
    public void reset() {
        mTranslateX = 0;
        mVolumeArr.clear();
        invalidate();
    }

    protected void trace(Object... objects) {
        Log.i(TAG, Arrays.toString(objects));
    }

    /**
     * 音量大小值
     */
    class VolumeVO {
        /**
         * Pixel ends of the bar, fixed from the measured height when setVolume ran; a later resize
         * does not recompute them.
         */
        public float top;
        public float bottom;
        /**
         * view横向偏移值，为水平音量时有效
         */
        public float x;
    }
}
