/*
 * Application subclass that keeps a static reference to itself and lazily builds two Google
 * Analytics trackers from two tracking-id string resources. trackEvent sends one click event to
 * both trackers, and load shows an image URL in an ImageView through Glide.
 */
package tw.obdevan.model;

import android.app.Application;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.Map;

import tw.obdevan.R;

/**
 * The application: it holds the two analytics trackers, this app's own and the campaign's total.
 */
public class App extends Application {

	public static App instance;

	private Tracker mTracker;
	private Tracker mTrackerTotal;

	@Override
	public void onCreate() {
		super.onCreate();
		// Assigned in onCreate, so instance is null until the Application has been created.
		instance = this;
	}

	/**
	 * Synchronized so that threads racing on first use share one tracker instead of each building
	 * its own; getDefaultTrackerTotal does the same for the second tracker.
	 */
	public synchronized Tracker getDefaultTracker() {
		if (mTracker == null) {
			mTracker = GoogleAnalytics.getInstance(this).newTracker(getString(R.string.ga_tracking_id));
		}
		return mTracker;
	}

	public synchronized Tracker getDefaultTrackerTotal() {
		if (mTrackerTotal == null) {
			mTrackerTotal = GoogleAnalytics.getInstance(this).newTracker(getString(R.string.ga_tracking_id_total));
		}
		return mTrackerTotal;
	}

	/**
	 * A click event, labelled, to both trackers.
	 */
	public void trackEvent(String label) {
		// The hit map is built once and the same map is sent to both trackers, so both record
		// identical category, action and label.
		final Map<String, String> hit = new HitBuilders.EventBuilder().setCategory("click").setAction("click")
				.setLabel(label).build();
		getDefaultTracker().send(hit);
		getDefaultTrackerTotal().send(hit);
	}

	public static void load(String url, ImageView imageView) {
		// Images are cached on disk and shown without a fade-in.
		Glide.with(imageView.getContext()).load(url).diskCacheStrategy(DiskCacheStrategy.ALL).dontAnimate().into(imageView);
	}
}
