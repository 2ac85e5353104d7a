/*
 * Shows a camera preview inside a single SurfaceView child and sizes that child so the preview
 * keeps its aspect ratio, centred and cropped rather than stretched. setCamera reads the camera's
 * supported preview and video sizes. onMeasure picks one of each for a square view. onLayout then
 * places the child using whichever size matches the recording flag set through
 * requestLayout(boolean). The SurfaceHolder callbacks attach the camera to the surface and start
 * the preview at the chosen size, and surfaceChanged relies on a measure pass having already
 * chosen that size.
 */
package tw.obdevan.view;

import android.content.Context;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import tw.obdevan.util.CameraHelper;
import tw.obdevan.util.CameraRecorder;

public class CameraRecorderView extends ViewGroup implements SurfaceHolder.Callback,
        CameraRecorder.ICameraHolder {

    private Camera mCamera;
    private SurfaceView mSurfaceView;
    private SurfaceHolder mHolder;
    /**
     * Chosen in onMeasure; stays null until a measure pass runs after setCamera, so these getters
     * can return null before then.
     */
    private Camera.Size mPreviewSize;
    private Camera.Size mVideoSize;
    private List<Camera.Size> mSupportedPreviewSizes;
    private List<Camera.Size> mSupportedVideoSizes;

    private String TAG = "[CameraRecorderView]";

    public CameraRecorderView(Context context) {
        super(context);
        init(context);
    }

    public CameraRecorderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public CameraRecorderView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    @Override
    public SurfaceHolder getHolder() {
        return mHolder;
    }

    @Override
    public Camera.Size getPreviewSize() {
        return mPreviewSize;
    }

    @Override
    public Camera.Size getVideoSize() {
        return mVideoSize;
    }


    public Camera getCamera() {
        return mCamera;
    }

    /**
     * The SurfaceView becomes child index 0, which onLayout reads back with getChildAt(0).
     * Registering this view as the holder callback routes surface lifecycle events to the methods
     * below.
     */
    private void init(Context context) {
        mSurfaceView = new SurfaceView(context);
        mSurfaceView.setFocusable(true);
        mSurfaceView.setFocusableInTouchMode(true);

        addView(mSurfaceView);

        mHolder = mSurfaceView.getHolder();
        mHolder.addCallback(this);
        // deprecated setting
        mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }

    @Override
    public void setCamera(@NonNull Camera camera) {
        trace("setCamera");
        mCamera = camera;
        mSupportedPreviewSizes = mCamera.getParameters().getSupportedPreviewSizes();
        mSupportedVideoSizes = mCamera.getParameters().getSupportedVideoSizes();

        // A null list means the camera reports no separate video sizes, so video sizing reuses the
        // preview list. onMeasure passes this list on without a null check of its own.
        if (mSupportedVideoSizes == null) {
            mSupportedVideoSizes = mSupportedPreviewSizes;
        }
        // Triggers a new measure pass so onMeasure picks sizes from the new lists.
        requestLayout();
    }

    /**
     * Set through requestLayout(boolean); true makes onLayout size the child from mVideoSize
     * instead of mPreviewSize.
     */
    private boolean mIsRecording = false;

    @Override
    public void requestLayout(boolean isRecording) {
        mIsRecording = isRecording;
        trace("requestLayout mIsRecording:" + mIsRecording);
        requestLayout();
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // We purposely disregard child measurements because act as a
        // wrapper to a SurfaceView that centers the camera preview instead
        // of stretching it.
        final int width = resolveSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        // The resolved height is discarded, so the view is measured as a width-by-width square.
        resolveSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        setMeasuredDimension(width, width);

        // Sizes are chosen only once setCamera has supplied the lists, both aimed at the same
        // square target.
        if (mSupportedPreviewSizes != null) {
            mPreviewSize = CameraHelper.getOptimalPreviewSize(mSupportedPreviewSizes,
                    width, width);
            mVideoSize = CameraHelper.getOptimalPreviewSize(mSupportedVideoSizes,
                    width, width);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        final int curOrientation = getContext().getResources().getConfiguration().orientation;
        final View child = getChildAt(0);

        final int width = r - l;
        final int height = b - t;

        int previewWidth = width;
        int previewHeight = height;
        // Without both sizes the preview dimensions equal the view's own, so the child just fills
        // the view.
        if (mPreviewSize != null && mVideoSize != null) {
            Camera.Size size = mIsRecording ? mVideoSize : mPreviewSize;
            previewWidth = size.width;
            previewHeight = size.height;

            // Portrait
            if (curOrientation == Configuration.ORIENTATION_PORTRAIT) {
                previewWidth = size.height;
                previewHeight = size.width;
            }
        }

        // scaledWidth keeps the full view height and scaledHeight keeps the full view width; only
        // the one picked by the branch below is used.
        int scaledWidth = previewWidth * height / previewHeight;
        int scaledHeight = previewHeight * width / previewWidth;

        int left = 0;
        int top = 0;
        int right = width;
        int down = height;

        // Cross-multiplying compares the two aspect ratios in integers. Example: a 1080x1080 view
        // with a 1920x1080 size in portrait gives a 1080x1920 preview. Since 1080*1920 >
        // 1080*1080, scaledHeight is 1920, top is -420 and down is 1500, so the child overflows
        // equally above and below.
        if (width * previewHeight > height * previewWidth) { // fill the width, crop the height
            top = (height - scaledHeight) / 2;
            down = (height + scaledHeight) / 2;
        } else {    // fill the height, crop the width
            left = (width - scaledWidth) / 2;
            right = (width + scaledWidth) / 2;
        }
        child.layout(left, top, right, down);
    }


    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        trace("surfaceCreated()");

        // With no surface there is nothing to attach, so the camera is left unbound.
        if (mHolder.getSurface() == null) {
            trace("mHolder.getSurface() == null");
            // preview surface does not exist
            return;
        }

        try {
            // setCamera alone does not attach the display; binding happens only here, when a
            // camera is already set.
            if (mCamera != null) {
                mCamera.setPreviewDisplay(holder);
            }
        } catch (IOException e) {
            // A failed binding is only printed, and the callback returns normally.
            e.printStackTrace();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        trace("surfaceChanged()", format, w, h);

        if (mCamera != null) {
            final Camera.Parameters parameters = mCamera.getParameters();
            // Applies the size chosen by onMeasure, which needs a measure pass after setCamera to
            // have set mPreviewSize.
            parameters.setPreviewSize(mPreviewSize.width, mPreviewSize.height);

            mCamera.setParameters(parameters);
            mCamera.startPreview();
            // Lays the child out again after the preview starts, so its bounds follow the current
            // sizes.
            requestLayout();
            trace("surfaceChanged ,mPreviewSize", mPreviewSize.width, mPreviewSize.height);
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        trace("surfaceDestroyed");
    }

    /**
     * Logs all arguments as one bracketed, comma-separated list at info level under TAG.
     */
    protected void trace(Object... objects) {
        Log.i(TAG, Arrays.toString(objects));
    }
}
