/*
 * Entry screen with a Facebook sign-in button and a guest button; going ahead by either one starts
 * RecordActivity and finishes this activity. Sign-in runs through LoginManager, and its result
 * returns via onActivityResult into the CallbackManager registered in onCreate, then on to the
 * callback. On success the callback stores the token, user id and profile name and clears guest
 * mode. The guest button sets guest mode instead. A cancelled or failed sign-in only shows a toast
 * and leaves the user here.
 */
package tw.obdevan.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.Profile;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.util.Arrays;

import syderel.pipi.util.PreferenceUtil;

import tw.obdevan.R;
import tw.obdevan.util.Setting;

/**
 * Signs in with Facebook, or goes on as a guest; either way on to recording.
 */
public class MainActivity extends BaseActivity implements View.OnClickListener {

    private CallbackManager mCallbackManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // The manager is created before registerCallback and kept in a field for the activity's
        // lifetime, because onActivityResult must hand every login result to this same instance.
        mCallbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(mCallbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                AccessToken accessToken = loginResult.getAccessToken();
                trace("login", accessToken.getUserId());
                PreferenceUtil.setString(MainActivity.this, Setting.FB_ACCESS_TOKEN, accessToken.getToken());
                PreferenceUtil.setString(MainActivity.this, Setting.FB_ID, accessToken.getUserId());
                PreferenceUtil.setString(MainActivity.this, Setting.FB_NAME, Profile.getCurrentProfile().getName());
                // Written as false, because a stored true would send later launches back to this
                // screen even with a token, as LaunchTest checks.
                PreferenceUtil.setBoolean(MainActivity.this, Setting.GUEST_MODE, false);
                startRecord();
            }

            @Override
            public void onCancel() {
                trace("login cancelled");
                Toast.makeText(MainActivity.this, "Facebook login was cancelled.", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onError(FacebookException error) {
                // An error stores nothing and starts nothing, so the user can tap either button
                // again.
                trace("login error", error);
                Toast.makeText(MainActivity.this, "Facebook login failed.", Toast.LENGTH_SHORT).show();
            }
        });

        findViewById(R.id.btn_fb_login).setOnClickListener(this);
        findViewById(R.id.btn_guest).setOnClickListener(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Without this forwarding, the login activity's result never reaches the registered
        // callback, and none of onSuccess, onCancel or onError would run.
        mCallbackManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(final View v) {
        switch (v.getId()) {
            case R.id.btn_fb_login:
                // Asks only for the public profile; the outcome arrives later through
                // onActivityResult and the callback, not as a return value here.
                LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("public_profile"));
                break;
            case R.id.btn_guest:
                PreferenceUtil.setBoolean(this, Setting.GUEST_MODE, true);
                startRecord();
                break;
        }
    }

    private void startRecord() {
        startActivity(new Intent(this, RecordActivity.class));
        // Finishing takes this screen off the back stack, so Back from recording does not return
        // to it.
        finish();
    }
}
