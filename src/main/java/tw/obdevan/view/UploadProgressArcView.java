/*
 * Draws a circular upload-progress ring: a full-circle track, then a white arc from the top whose
 * sweep is the progress fraction times 360 degrees. The decoded bitmap is never drawn. It only
 * sets the measured size and the square the ring fits in. setProgress stores the fraction and
 * redraws.
 */
package tw.obdevan.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import java.util.Arrays;

import tw.obdevan.R;

public class UploadProgressArcView extends View {

    private Paint mArcBGPaint;
    private Paint mArcPaintPrimary;
    private RectF mDrawingRect;
    private Bitmap mBitmap;
    /**
     * One value for all instances, read from the first view constructed; the static dip2px and
     * px2dip use it.
     */
    private static float DENSITY = 0f;

    /**
     * Fraction of the ring to fill; 1 closes the circle, and values are not clamped.
     */
    private float mProgress = 0;
    private final String TAG = "[" + getClass().getSimpleName() + "]";

    public UploadProgressArcView(Context context) {
        super(context);
        init(context);
    }

    public UploadProgressArcView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public UploadProgressArcView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        Resources res = getResources();
        if (DENSITY == 0) {
            DENSITY = res.getDisplayMetrics().density;
        }
        mBitmap = BitmapFactory.decodeResource(res, R.drawable.scene_upload_check);

        // A 2dp stroke in whole pixels also insets the ring, so it sits inside the bitmap's
        // bounds. At density 2 the stroke is 4px, and a 100px-wide bitmap gives the rect
        // (4,4,96,96).
        int strokeWidthInt = UploadProgressArcView.dip2px(2);
        final float strokeWidth = strokeWidthInt;
        int size = mBitmap.getWidth() - strokeWidthInt;
        mDrawingRect = new RectF(strokeWidthInt, strokeWidthInt, size, size);

        mArcBGPaint = new Paint() {
            {
                setStyle(Paint.Style.STROKE);
                setColor(0xff8f9091);
                setStrokeWidth(strokeWidth);
                setAntiAlias(true);
            }
        };
        mArcPaintPrimary = new Paint() {
            {
                setDither(true);
                setStyle(Paint.Style.STROKE);
                setStrokeCap(Cap.BUTT);
                setStrokeJoin(Join.BEVEL);
                setColor(0xffffffff);
                setStrokeWidth(strokeWidth);
                setAntiAlias(true);
            }
        };

    }

    public float getProgress() {
        return mProgress;
    }

    public void setProgress(float progress) {
        this.mProgress = progress;
        this.invalidate();
    }

    public static int dip2px(float dipValue) {
        // The 0.5 rounds non-negative results to the nearest pixel before the cast truncates.
        return (int) (DENSITY * dipValue + .5f);
    }

    public static int px2dip(float pxValue) {
        return (int) (pxValue / DENSITY + .5f);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The track is drawn first so the progress arc covers it.
        canvas.drawArc(mDrawingRect, 0, 360, false, mArcBGPaint);
        // Begins at -90 degrees, the top, and sweeps clockwise; progress 0.5 draws a half circle.
        canvas.drawArc(mDrawingRect, -90, 360 * mProgress, false, mArcPaintPrimary);
    }

    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The bitmap's dimensions replace whatever the parent measured.
        setMeasuredDimension(mBitmap.getWidth(), mBitmap.getHeight());
    }

    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
    }

    /**
     * Logs all arguments together as one bracketed list at info level.
     */
    protected void trace(Object... objects) {
        Log.i(TAG, Arrays.toString(objects));
    }
}
