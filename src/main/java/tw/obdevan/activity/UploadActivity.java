/*
 * Starts UploadIntentService with the Facebook id and name from preferences and the video, image
 * and location passed from PreviewActivity, then follows the upload through EventBus. Progress
 * events move the arc; an error shows a dialog whose button closes the screen; completion stores
 * the returned VID, shows the finish mark and, 1500 ms later, runs this activity as a Runnable to
 * swap scene1 for scene2 and reveal the pop buttons and footer. The buttons then use the VID to
 * open its web page, share a link, or start another recording.
 */
package tw.obdevan.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;

import de.greenrobot.event.EventBus;

import syderel.pipi.util.AnimatorUtil;
import syderel.pipi.util.PreferenceUtil;

import tw.obdevan.R;
import tw.obdevan.controller.PopController;
import tw.obdevan.service.UploadIntentService;
import tw.obdevan.util.Event;
import tw.obdevan.util.Setting;
import tw.obdevan.view.UploadProgressArcView;

public class UploadActivity extends BaseActivity implements
        Runnable ,
        View.OnClickListener{

    @Bind(R.id.arc_view) UploadProgressArcView mArcView;
    @Bind(R.id.img_fb) ImageView mIMGFB;
    /**
     * Null until the completion event arrives; the browser and share buttons append it to their
     * base URLs.
     */
    private String mResponseVID;
    private PopController mPopController;


    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upload);
        ButterKnife.bind(this);
        Bundle extras = getIntent().getExtras();
        mPopController = new PopController(this);
        mPopController.add(findViewById(R.id.btn_info), PopController.PopState.LeftOpen);
        mPopController.add(findViewById(R.id.btn_pop_close), PopController.PopState.LeftClose);
        mPopController.add(findViewById(R.id.btn_i), PopController.PopState.RightOpen);
        mPopController.add(findViewById(R.id.btn_pop_close_right), PopController.PopState.RightClose);


        // Hidden until run() fades them in after the upload completes.
        findViewById(R.id.footer).setVisibility(View.INVISIBLE);
        findViewById(R.id.btn_info).setVisibility(View.INVISIBLE);
        findViewById(R.id.btn_i).setVisibility(View.INVISIBLE);

        final String fbName = PreferenceUtil.getString(this, Setting.FB_NAME);
        final String fbId = PreferenceUtil.getString(this, Setting.FB_ID);
        ((TextView) findViewById(R.id.txt_fb_name)).setText(fbName);

        // Guests lose the share button with GONE, so it takes no layout space.
        boolean guestMode = PreferenceUtil.getBoolean(this, Setting.GUEST_MODE, false);
        if (guestMode) {
            findViewById(R.id.btn_share).setVisibility(View.GONE);
        }

        final ImageView img_cheer_chen = findViewById(R.id.img_cheer_chen);
        // Posting waits until the view has been laid out, so the measured width and height passed
        // to override are real rather than zero.
        img_cheer_chen.post(new Runnable() {
            @Override
            public void run() {
                Glide.with(UploadActivity.this).load(Setting.getFBImageURL(UploadActivity.this)).diskCacheStrategy(DiskCacheStrategy.ALL).override(img_cheer_chen.getMeasuredWidth() ,img_cheer_chen.getMeasuredHeight()).dontAnimate().into(mIMGFB);
            }
        });




        Intent intent = new Intent(this, UploadIntentService.class);

        intent.putExtra("fbid", fbId);
        intent.putExtra("fbname", fbName);
        // The extras are read under PreviewActivity's keys and passed to the service under its own
        // names.
        intent.putExtra("location", extras.getString(PreviewActivity.GPS_AREA_CITY));
        intent.putExtra("videoFilePath", extras.getString(PreviewActivity.VIDEO_FILE_PATH));
        intent.putExtra("imageFilePath", extras.getString(PreviewActivity.IMAGE_FILE_PATH));
        // Registered until destroyed, so events posted while the screen is away still reach it.
        EventBus.getDefault().register(this);
        // The service starts after registration, so none of its events can precede the subscriber.
        startService(intent);
    }


    @Override
    public void run() {
        AnimatorUtil.animatorAlphaIn(AnimatorUtil.Direction.Bottom, findViewById(R.id.scene2) ,50);
        AnimatorUtil.animatorAlphaOut(AnimatorUtil.Direction.Bottom, findViewById(R.id.scene1) , 50);
        AnimatorUtil.animatorAlphaIn(AnimatorUtil.Direction.Bottom, findViewById(R.id.btn_info) , 50);
        AnimatorUtil.animatorAlphaIn(AnimatorUtil.Direction.Bottom, findViewById(R.id.btn_i) , 50);
        AnimatorUtil.animatorAlphaIn(AnimatorUtil.Direction.Bottom, findViewById(R.id.footer) , 50);
    }


    /**
     * EventBus calls onEvent on the thread that posted the event, which need not be the UI thread,
     * so each handler moves its view work onto it.
     */
    public void onEvent(final Event.ProgressEvent event) {
        runOnUiThread(new Runnable() {
            @Override public void run() {
                mArcView.setProgress(event.progress);
            }
        });

    }


    public void onEvent(final Event.ErrorEvent event) {
        runOnUiThread(new Runnable() {
            @Override public void run() {
                new AlertDialog.Builder(UploadActivity.this)
                        .setMessage(event.getMSG())
                        .setPositiveButton("確定", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Confirming the dialog ends the screen; no retry is offered here.
                                finish();
                            }
                        })
                        .create()
                        .show();
            }
        });
    }


    public void onEvent(final Event.UploadCompleteEvent event) {
        trace("UploadCompleteEvent" , event.getVID());

        // Written on the posting thread before the UI work is queued, so a later click finds the
        // VID.
        mResponseVID = event.getVID();
        runOnUiThread(new Runnable() {
            @Override public void run() {
                AnimatorUtil.animatorAlphaIn(AnimatorUtil.Direction.Bottom, findViewById(R.id.txt_upload_finish) ,50);
                AnimatorUtil.animatorAlphaIn(AnimatorUtil.Direction.Bottom, findViewById(R.id.img_check) ,50);


                // The Handler is created inside the UI-thread runnable, so it uses the main looper
                // and run() executes on the UI thread.
                new Handler().postDelayed(UploadActivity.this, 1500);
            }
        });



    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Events stop reaching this screen once it is destroyed.
        EventBus.getDefault().unregister(this);
        mPopController.destroy();
        mPopController = null;
    }


    @Override
    @OnClick({R.id.btn_intent_browser, R.id.btn_again , R.id.btn_share})
    public void onClick(final View v) {
        // A second tap on again before the screen closes would open the next screen twice.
        if (isFinishing()) {
            return;
        }
        switch (v.getId()) {
            case R.id.btn_intent_browser:
                trackEvent("listen");
                Intent i = new Intent(Intent.ACTION_VIEW);
                // The VID is appended directly to WEB_URL with no separator added.
                i.setData(Uri.parse(Setting.WEB_URL + mResponseVID));
                trace(Uri.parse(Setting.WEB_URL + mResponseVID));
                startActivity(i);
                break;
            case R.id.btn_share:
                trackEvent("share");
                ShareLinkContent content = new ShareLinkContent.Builder()
                        .setContentUrl(Uri.parse(Setting.SHARE_URL + mResponseVID))
                        .build();
                ShareDialog.show(this, content);
                break;
            case R.id.btn_again:
                trackEvent("again");
                Intent intent;

                boolean guestMode = PreferenceUtil.getBoolean(this, Setting.GUEST_MODE, false);
                if (guestMode) {
                    intent = new Intent(UploadActivity.this, MainActivity.class);
                }
                else{
                    intent = new Intent(UploadActivity.this, RecordActivity.class);
                }


                // NO_HISTORY keeps the started screen out of the back stack once the user leaves
                // it, and finish removes this one as well.
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                startActivity(intent);
                finish();
                break;
        }

    }
}
