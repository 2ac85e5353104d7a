/*
 * Tests of the launcher SplashActivity. They check its analytics on start and pause, its hand-off
 * to the entry screen when the clip ends, and where a tap sends the user depending on the stored
 * token and guest mode.
 */
package tw.obdevan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import syderel.pipi.util.PreferenceUtil;
import tw.obdevan.activity.MainActivity;
import tw.obdevan.activity.RecordActivity;
import tw.obdevan.activity.SplashActivity;
import tw.obdevan.model.App;
import tw.obdevan.util.Setting;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void splashPlaysTheClipThenOpensTheEntryScreen() {
        // Starting the splash logs an app activation and one screen view per tracker. The first
        // tracker's hit carries the screen name; the second carries only the hit type.
        Activity splash = AppDriver.launch();
        assertTrue(splash instanceof SplashActivity);
        assertTrue(AppDriver.app() instanceof App);
        assertTrue(AppDriver.logs("AppEventsLogger").contains("activateApp SplashActivity"));
        assertTrue(AppDriver.logs("Tracker").contains("UA-0000000-1 {&cd=SplashActivity, &t=screenview}"));
        assertTrue(AppDriver.logs("Tracker").contains("UA-0000000-2 {&t=screenview}"));

        // Calls the clip's completion listener directly, with no player, to end playback.
        shadowOf((android.widget.VideoView) splash.findViewById(R.id.video_view)).getOnCompletionListener().onCompletion(null);
        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());

        // A separate splash is built and paused so that the deactivation log line can be checked.
        Robolectric.buildActivity(SplashActivity.class).setup().pause();
        assertTrue(AppDriver.logs("AppEventsLogger").contains("deactivateApp SplashActivity"));
    }

    @Test
    public void aTapOpensRecordingWhenSignedInAndTheEntryScreenForGuests() {
        // A stored token alone sends the tap to recording.
        PreferenceUtil.setString(AppDriver.app(), Setting.FB_ACCESS_TOKEN, "token");
        assertTrue(AppDriver.pastSplash() instanceof RecordActivity);

        // The token set above is still stored, yet with guest mode on the tap leads to the entry
        // screen.
        PreferenceUtil.setBoolean(AppDriver.app(), Setting.GUEST_MODE, true);
        assertTrue(AppDriver.pastSplash() instanceof MainActivity);
    }
}
