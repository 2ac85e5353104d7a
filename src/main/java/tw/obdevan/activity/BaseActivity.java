/*
 * Base Activity that logs lifecycle steps and sends analytics hits. onCreate takes two trackers
 * from the App application. Each onResume then sends a screen view named after the concrete
 * subclass to the first tracker, and a screen view to the second without setting a name on it.
 * Subclasses also get a leave-confirmation dialog and logging helpers.
 */
package tw.obdevan.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.Arrays;

import tw.obdevan.model.App;

public class BaseActivity extends Activity {
	private final String TAG = "[" + getClass().getSimpleName() + "]";
	private Tracker mTracker,mTrackerTotal;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		tracev("_______onCreate______");
		// The cast requires the application class to be App, and trackScreenView needs these
		// trackers set here first.
		final App application = (App) getApplication();
		mTracker = application.getDefaultTracker();
		mTrackerTotal = application.getDefaultTrackerTotal();
	}

	@Override
	public void startActivity(Intent intent) {
		super.startActivity(intent);
		// Called right after the launch so it applies to this start's transition.
		overridePendingTransition(-1, -1);
	}

	@Override
	protected void onResume() {
		super.onResume();
		trackScreenView(getClass().getSimpleName());
		tracev("_______onResume_______");
	}

	protected void showLeaveAlert() {
		// Asks for confirmation: the positive button finishes this activity, and the negative one
		// only dismisses the dialog.
		new AlertDialog.Builder(this).setMessage("確定要離開應用程式嗎?").setPositiveButton("確定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		}).setNegativeButton("取消", null).create().show();
	}

	@Override
	protected void onPause() {
		super.onPause();
		tracev("_______onPause_______");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		tracev("_______onDestroy_______");
	}

	protected final void trackScreenView(String name) {
		mTracker.setScreenName(name);
		mTracker.send(new HitBuilders.ScreenViewBuilder().build());
		mTrackerTotal.send(new HitBuilders.ScreenViewBuilder().build());
		trace("trackScreenView", name);
	}

	protected final void trackEvent(String label) {
		App.instance.trackEvent(label);
	}

	protected void trace(Object... objects) {
		Log.i(TAG, Arrays.toString(objects));
	}

	protected void tracev(Object... objects) {
		Log.v(TAG, Arrays.toString(objects));
	}

}
