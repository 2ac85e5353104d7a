/*
 * Records a fixed-length camera clip and passes it to PreviewActivity. The record button goes
 * through stateChange, which starts CameraRecorder and a linear ObjectAnimator filling the stop
 * button's progress over Setting.RECORD_TIME; its updates write the elapsed seconds, and
 * microphone callbacks feed the volume meter with its fraction. When the animator ends,
 * recordFinish stops recording, fades out the controls and sends the output path, time text and a
 * PNG snapshot of the volume meter to the preview. mProgressAnimator is non-null while a recording
 * runs, and onClick, onPause and onMicrophone test it. The camera is set up in onResume when
 * permissions are held, or after the user grants them.
 */
package tw.obdevan.activity;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import java.io.ByteArrayOutputStream;
import java.util.Calendar;

import syderel.pipi.util.AnimatorUtil;
import syderel.pipi.util.FontUtil;
import syderel.pipi.util.MicrophoneHelper;
import syderel.pipi.util.PreferenceUtil;

import tw.obdevan.R;
import tw.obdevan.controller.PopController;
import tw.obdevan.util.CameraRecorder;
import tw.obdevan.util.Setting;
import tw.obdevan.view.CameraRecorderView;
import tw.obdevan.view.ProgressArcView;
import tw.obdevan.view.VolumeView;

public class RecordActivity extends BaseActivity implements
        View.OnClickListener,
        MicrophoneHelper.OnMicrophoneListener {

    /**
     * Lets onRequestPermissionsResult recognise the answer to this activity's own prompt.
     */
    private static final int PERMISSION_REQUEST_ID = 0x1c5b;
    private static final String[] PERMISSIONS = {
            Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    @Bind(R.id.camera_preview) CameraRecorderView mPreview;
    @Bind(R.id.btn_record) View mBTNRecord;
    @Bind(R.id.volume_view) VolumeView mVolumeView;
    @Bind(R.id.btn_record_stop) ProgressArcView mBTNRecordStop;
    @Bind(R.id.txt_time) TextView mTXTTime;
    @Bind(R.id.txt_date) TextView mTXTDate;

    private PopController mPopController;
    /**
     * Set when a recording starts and cleared when it is cancelled or ends, so besides driving the
     * progress arc it marks a recording in progress.
     */
    private ObjectAnimator mProgressAnimator;
    private CameraRecorder mCameraRecorder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_record);
        trace("____________________________________________ widthPixels , heightPixels");
        trace(getResources().getDisplayMetrics().widthPixels + "x" + getResources().getDisplayMetrics().heightPixels);

        // The @Bind fields stay null until this call, so every use of them must come after it.
        ButterKnife.bind(this);

        FontUtil.setTypeface(this, mTXTTime, "fonts/RefrigeratorDeluxe.ttf");
        FontUtil.setTypeface(this, mTXTDate, "fonts/RefrigeratorDeluxe.ttf");

        mPopController = new PopController(this);
        mPopController.add(findViewById(R.id.btn_info), PopController.PopState.LeftOpen);
        mPopController.add(findViewById(R.id.btn_pop_close), PopController.PopState.LeftClose);
        mPopController.add(findViewById(R.id.btn_i), PopController.PopState.RightOpen);
        mPopController.add(findViewById(R.id.btn_pop_close_right), PopController.PopState.RightClose);

        Calendar calendar = Calendar.getInstance();
        // Calendar.MONTH is zero-based, so January reads Setting.MONTHS[0]; the text is month,
        // space, day, comma and year, with no space after the comma.
        mTXTDate.setText(Setting.MONTHS[calendar.get(Calendar.MONTH)] + " " + calendar.get(Calendar.DAY_OF_MONTH) + "," + calendar.get(Calendar.YEAR));

        mBTNRecordStop.setVisibility(View.INVISIBLE);
        mCameraRecorder = new CameraRecorder(this, mPreview);

        mCameraRecorder.setOnRecordStateChangeListener(new CameraRecorder.OnRecordStateChangeListener() {
            @Override
            public void onStateChange(boolean isRecording) {
                trace("setOnRecordStateChangeListener", isRecording);
            }
        });

        mCameraRecorder.setOnMicrophoneListener(this);
        // Prompts only here at creation; onResume and onClick check again without prompting.
        checkPermissions(true);
    }


    @SuppressWarnings("ValueOfIncrementOrDecrementUsed")
    @TargetApi(Build.VERSION_CODES.M)
    private boolean checkPermissions(boolean requestPermissions) {
        trace("checkPermissions requestPermissions:" + requestPermissions);
        // Below Android M permissions are granted at install, so the method returns true without
        // checking.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int permission;
            for (int i = 0; i < PERMISSIONS.length; ++i) {
                permission = checkSelfPermission(PERMISSIONS[i]);
                trace(PERMISSIONS[i], permission);
                // On the first denied entry the whole list is requested, granted ones included.
                // For example, with the camera granted and audio denied, all three are requested
                // and false returns before storage is checked.
                if (permission == PackageManager.PERMISSION_DENIED) {
                    if (requestPermissions) {
                        requestPermissions(PERMISSIONS, PERMISSION_REQUEST_ID);
                    }
                    return false;
                }
            }
        }
        return true;
    }


    private boolean checkPermissions() {
        return checkPermissions(false);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        trace("onRequestPermissionsResult", requestCode);
        trace(permissions);
        trace(grantResults);
        switch (requestCode) {
            case PERMISSION_REQUEST_ID: {
                // The flag can only go from true to false: results GRANTED, DENIED, GRANTED leave
                // it false. If the arrays are empty the loop does not run and the camera is set
                // up.
                boolean grantAllPermissions = true;
                for (int i = 0; i < permissions.length; ++i) {
                    if (grantAllPermissions && grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                        grantAllPermissions = true;
                    } else {
                        grantAllPermissions = false;
                    }
                }
                if (grantAllPermissions) {
                    mCameraRecorder.initCamera();
                } else {
                    // Nothing prompts again from here; the next onResume rechecks silently and
                    // sets up the camera once permissions are held.
                    Toast.makeText(this, "Camera permission is needed to show the camera preview.", Toast.LENGTH_LONG).show();
                }
                break;
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        View btn_wrap = findViewById(R.id.btn_wrap);
        AnimatorUtil.animatorAlphaIn(AnimatorUtil.Direction.Bottom, btn_wrap, 50).done(new Runnable() {
            @Override
            public void run() {

            }
        });

        mTXTTime.setText("");
        if (checkPermissions()) {
            mCameraRecorder.initCamera();
        }
        mVolumeView.reset();

        // When this read returns false, the left pop opens 1000 ms later, after the screen is up.
        boolean firstPopLeft = PreferenceUtil.getBooleanIfFalseThanSetTrue(this, Setting.FIRST_POP_LEFT);
        if (firstPopLeft == false) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    mPopController.showLeftPop();
                }
            }, 1000);
        }
    }

    /**
     * A recording in progress stops, without going on to the preview. The recorder is released
     * before the camera it records from.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (mProgressAnimator != null) {
            // Animator.cancel also delivers onAnimationEnd, which would call recordFinish;
            // removing the listeners first keeps the stateChange(false) below from opening the
            // preview.
            mProgressAnimator.removeAllListeners();
            stateChange(false);
        }
        mCameraRecorder.releaseMediaRecorder();
        mCameraRecorder.releaseCamera();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mPopController.destroy();
        mPopController = null;
    }


    /**
     * ButterKnife routes both buttons here. Recording starts only when permissions are already
     * held, and no prompt is shown, and only once while it runs.
     */
    @Override
    @OnClick({R.id.btn_record, R.id.btn_record_stop})
    public void onClick(final View v) {
        switch (v.getId()) {
            case R.id.btn_record:
                trackEvent("start_record");
                if (checkPermissions() && mProgressAnimator == null) {
                    stateChange(true);
                }
                break;
            case R.id.btn_record_stop:
                trackEvent("stop_record");
                // With a recording running, the cancel in startRecorder triggers onAnimationEnd,
                // so a manual stop also ends in recordFinish and the preview.
                stateChange(false);
                break;
        }
    }


    /**
     * Draws the view at its measured size into an ARGB_8888 bitmap and returns it PNG-encoded; the
     * view must already be measured, since createBitmap rejects a zero width or height.
     */
    public static byte[] loadBitmapFromView(final View v) {
        int w = v.getMeasuredWidth();
        int h = v.getMeasuredHeight();

        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(bitmap);
        v.layout(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
        v.draw(canvas);


        ByteArrayOutputStream stream = new ByteArrayOutputStream();

        // PNG is lossless, so the quality argument of 100 does not change the output.
        bitmap.compress(Bitmap.CompressFormat.PNG , 100, stream);

        return stream.toByteArray();
    }



    /**
     * Reached from onAnimationEnd after mProgressAnimator is cleared, so the stateChange(false)
     * here stops the recorder and restores the buttons without cancelling anything. This activity
     * is not finished, so it stays beneath the preview.
     */
    private void recordFinish() {
        trace("recordFinish");
        stateChange(false);

        AnimatorUtil.animatorAlphaOut(AnimatorUtil.Direction.Bottom, findViewById(R.id.btn_wrap), 50).done(new Runnable() {
            @Override
            public void run() {
                // Runs only after the fade-out finishes; the time extra is the on-screen text, the
                // last value the update listener wrote.
                Intent i = new Intent(RecordActivity.this, PreviewActivity.class);
                i.putExtra(PreviewActivity.VIDEO_FILE_PATH, mCameraRecorder.getOutputFilePath());
                i.putExtra(PreviewActivity.RECORD_TIME , mTXTTime.getText());
                i.putExtra("bitmap" , loadBitmapFromView(mVolumeView));
                startActivity(i);
            }
        });
    }


    /**
     * Recorder first, then the progress animator, then the buttons; both branches take all three
     * steps.
     */
    private void stateChange(final boolean isRecording) {
        trace("stateChange", isRecording);
        if (isRecording) {
            mCameraRecorder.start();
        } else {
            mCameraRecorder.stop();
        }
        startRecorder(isRecording);
        updateButtonState(isRecording);
    }


    private void startRecorder(final boolean isRecording) {
        trace("startRecorder", isRecording);
        if (isRecording) {
            // A new animator is built for each recording; onClick's null check keeps a second one
            // from starting over a running one.
            mProgressAnimator = ObjectAnimator.ofFloat(mBTNRecordStop, "progress", 0f, 1f);
            mProgressAnimator.setInterpolator(new LinearInterpolator());

            OnUpdateListener l = new OnUpdateListener();
            mProgressAnimator.addUpdateListener(l);
            mProgressAnimator.addListener(l);
            // setDuration takes milliseconds; with the linear interpolator the animated value
            // equals the elapsed share of this time, which the update listener turns into seconds.
            mProgressAnimator.setDuration(Setting.RECORD_TIME);
            mProgressAnimator.start();
            AnimatorUtil.animatorAlphaIn(AnimatorUtil.Direction.Bottom, mTXTTime, 60);
        } else {
            // Null when stateChange(false) comes from onAnimationEnd, which has already cleared
            // the field.
            if (mProgressAnimator != null) {
                mProgressAnimator.cancel();
                mProgressAnimator = null;
            }
        }
    }

    private void updateButtonState(final boolean isRecording) {
        if (isRecording) {
            AnimatorUtil.fadeOut(mBTNRecord);
            mBTNRecordStop.setVisibility(View.VISIBLE);
        } else {
            AnimatorUtil.fadeIn(mBTNRecord);
            mBTNRecordStop.setVisibility(View.INVISIBLE);
        }
    }



    @Override
    public void onMicrophone(final int volume) {
        // Volume samples arriving before a recording starts or after it ends are dropped.
        if (mProgressAnimator != null){
            mVolumeView.setVolume(volume, mProgressAnimator.getAnimatedFraction());
        }
    }


    @Override
    public void onBackPressed() {
        // Back does not leave directly; showLeaveAlert handles it.
        showLeaveAlert();
    }


    /**
     * One instance serves as both the update and the lifecycle listener; AnimatorListenerAdapter
     * supplies empty bodies for the callbacks not overridden.
     */
    class OnUpdateListener extends AnimatorListenerAdapter
            implements ValueAnimator.AnimatorUpdateListener {
        @Override
        public void onAnimationUpdate(final ValueAnimator animation) {
            // elapsed recording time in seconds
            float value = (float) animation.getAnimatedValue() * Setting.RECORD_TIME_S;
            // String.format uses the default locale, so the decimal mark can be a comma; with
            // RECORD_TIME_S set to 10, a value of 0.25 would show 2.5.
            String s = String.format("%.1f", value);
            mTXTTime.setText(s);
        }

        @SuppressWarnings("RefusedBequest")
        @Override
        public void onAnimationEnd(final Animator animation) {
            trace("onAnimationEnd");
            // Cleared before recordFinish so that its nested startRecorder(false) skips the cancel
            // and onMicrophone stops feeding the meter.
            mProgressAnimator = null;
            recordFinish();
        }

    }


}
