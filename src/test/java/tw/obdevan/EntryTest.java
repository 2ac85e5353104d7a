/*
 * Tests of the entry screen, which the app reaches by launching and tapping past the splash. They
 * cover a successful sign-in, a cancelled sign-in and guest mode, checking each time where the app
 * goes next and what it stores in preferences.
 */
package tw.obdevan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.facebook.login.LoginManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import syderel.pipi.util.PreferenceUtil;
import tw.obdevan.activity.MainActivity;
import tw.obdevan.activity.RecordActivity;
import tw.obdevan.util.Setting;

@RunWith(RobolectricTestRunner.class)
public class EntryTest {

    private static Activity openEntry() {
        // Fails the test unless the splash hands on to MainActivity.
        Activity entry = AppDriver.pastSplash();
        assertTrue(entry instanceof MainActivity);
        return entry;
    }

    @Test
    public void signingInStoresTheAccountAndLaterLaunchesGoStraightToRecording() {
        // With an id, name and token given to signInAs, the login click takes the success path, as
        // the stored values checked below show.
        LoginManager.getInstance().signInAs("1234", "Mei", "token-1234");
        Activity entry = openEntry();
        entry.findViewById(R.id.btn_fb_login).performClick();
        assertTrue(AppDriver.next(entry) instanceof RecordActivity);
        // After handing on to recording, the entry screen finishes.
        assertTrue(entry.isFinishing());
        assertEquals("token-1234", PreferenceUtil.getString(entry, Setting.FB_ACCESS_TOKEN));
        assertEquals("1234", PreferenceUtil.getString(entry, Setting.FB_ID));
        assertEquals("Mei", PreferenceUtil.getString(entry, Setting.FB_NAME));
        // The default is true, so this passes only if false was actually written.
        assertFalse(PreferenceUtil.getBoolean(entry, Setting.GUEST_MODE, true));

        // With the token now stored, a fresh launch skips the entry screen.
        assertTrue(AppDriver.pastSplash() instanceof RecordActivity);
    }

    @Test
    public void aCancelledSignInStaysAndStoresNothing() {
        // With all nulls, the login click takes the cancel path: a toast, no next activity and no
        // stored token.
        LoginManager.getInstance().signInAs(null, null, null);
        Activity entry = openEntry();
        entry.findViewById(R.id.btn_fb_login).performClick();
        assertEquals("Facebook login was cancelled.", ShadowToast.getTextOfLatestToast());
        assertFalse(entry.isFinishing());
        assertEquals(null, shadowOf(entry).getNextStartedActivity());
        // Nothing was stored, and an unset string reads back here as the empty string.
        assertEquals("", PreferenceUtil.getString(entry, Setting.FB_ACCESS_TOKEN));
    }

    @Test
    public void aGuestRecordsButComesBackToTheEntryScreenOnTheNextLaunch() {
        Activity entry = openEntry();
        entry.findViewById(R.id.btn_guest).performClick();
        assertTrue(PreferenceUtil.getBoolean(entry, Setting.GUEST_MODE));
        assertTrue(AppDriver.next(entry) instanceof RecordActivity);
        // Guest mode is still true, so the next launch reaches the entry screen again; openEntry
        // asserts this.
        openEntry();
    }
}
