/*
 * Plays the bundled loading video center-cropped and moves on when playback completes or when the
 * user taps anywhere on the root view. doFinish opens MainActivity when no Facebook access token
 * is stored or guest mode is on, and RecordActivity otherwise, then finishes this screen. onResume
 * and onPause report app activation and deactivation to Facebook's AppEventsLogger.
 */
package tw.obdevan.activity;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.facebook.appevents.AppEventsLogger;

import syderel.pipi.util.FontUtil;
import syderel.pipi.util.PreferenceUtil;
import syderel.pipi.view.PiPiVideoView;

import tw.obdevan.R;
import tw.obdevan.util.Setting;

public class SplashActivity extends BaseActivity implements
        MediaPlayer.OnCompletionListener,
        View.OnClickListener {

    private PiPiVideoView mVideoView;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_splash);


        // The android.resource scheme addresses a raw resource by package name and resource id.
        String videoFilePath = "android.resource://" + getPackageName() + "/" + R.raw.loading;


        mVideoView = findViewById(R.id.video_view);
        mVideoView.setOnCompletionListener(this);
        mVideoView.setOriginVideoSize(640,1136);
        mVideoView.setScreenMode( PiPiVideoView.ScaleType.CENTER_CROP);
        mVideoView.setVideoPath(videoFilePath);
        mVideoView.start();




        TextView txtSkip = findViewById(R.id.txt_skip);
        FontUtil.setTypeface(this, txtSkip, "fonts/RefrigeratorDeluxe.ttf");

        findViewById(R.id.root).setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppEventsLogger.activateApp(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        AppEventsLogger.deactivateApp(this);
    }

    public void doFinish(){
        // Completion and a tap can both arrive; once finish has run, isFinishing makes later calls
        // return early, so only one next screen opens.
        if (isFinishing()) {
            return;
        }
        mVideoView.pause();

        Intent i;

        String accessToken = PreferenceUtil.getString(this, Setting.FB_ACCESS_TOKEN);
        boolean guestMode = PreferenceUtil.getBoolean(this, Setting.GUEST_MODE);

        // An empty token string counts as not logged in.
        if (accessToken.equals("") || guestMode) {
            i = new Intent(SplashActivity.this, MainActivity.class);
        }else{
            i = new Intent(SplashActivity.this, RecordActivity.class);
        }
        startActivity(i);
        finish();
    }


    @Override
    public void onCompletion(final MediaPlayer mp) {
        doFinish();
    }



    @Override
    public void onClick(final View v) {
        trace("click");
        doFinish();
    }
}
