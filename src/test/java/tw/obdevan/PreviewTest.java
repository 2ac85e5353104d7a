/*
 * Tests of the preview screen that AppDriver.recordToPreview reaches with a signed-in account.
 * They cover what the screen shows, how a location fix becomes the area line and when GPS is
 * listening, and what the screen hands to the upload screen.
 */
package tw.obdevan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import syderel.pipi.util.PreferenceUtil;
import tw.obdevan.activity.PreviewActivity;
import tw.obdevan.activity.UploadActivity;
import tw.obdevan.util.CameraHelper;
import tw.obdevan.util.Setting;

@RunWith(RobolectricTestRunner.class)
public class PreviewTest {

    /**
     * These are the two location permissions the preview asks for, as the denial test checks.
     */
    private static final String[] LOCATION = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

    /**
     * Runs before each test: it starts the local server from AppDriver.startServer and stores an
     * account. The stored name is the one the preview shows.
     */
    @Before
    public void signedIn() throws Exception {
        AppDriver.startServer();
        PreferenceUtil.setString(AppDriver.app(), Setting.FB_ACCESS_TOKEN, "token");
        PreferenceUtil.setString(AppDriver.app(), Setting.FB_ID, "1234");
        PreferenceUtil.setString(AppDriver.app(), Setting.FB_NAME, "Mei");
    }

    private static String area(Activity preview) {
        // The area line as text; it stays empty until a place is resolved.
        return ((TextView) preview.findViewById(R.id.txt_area)).getText().toString();
    }

    @Test
    public void previewShowsTheClipWithItsAreaAndAvatarThenHandsItToUpload() throws Exception {
        // Granted before the preview opens; without this grant the preview asks for the
        // permissions itself, as the last test shows.
        shadowOf(AppDriver.app()).grantPermissions(LOCATION);
        Activity preview = AppDriver.recordToPreview();
        assertTrue(preview instanceof PreviewActivity);
        assertEquals("Mei", ((TextView) preview.findViewById(R.id.txt_fb_name)).getText().toString());
        android.view.View video = preview.findViewById(R.id.video_view);
        // recordToPreview registers 480x720 frames, so covering the square box makes the view 1.5
        // times as tall as it is wide.
        assertEquals("the 2:3 clip covers the square box", video.getWidth() * 3 / 2, video.getHeight());
        assertNotNull(((ImageView) preview.findViewById(R.id.img_volume)).getDrawable());

        AppDriver.moveTo(25.0330, 121.5654);
        // The area is filled in by work off the main thread, so the test polls with waitFor rather
        // than asserting at once.
        AppDriver.waitFor("the area", () -> !area(preview).isEmpty());
        assertEquals("台北市.信義區", area(preview));
        // After an area is found, the location listener is removed.
        assertTrue("GPS stops", AppDriver.locations().getRequestLocationUpdateListeners().isEmpty());
        File thumbnail = CameraHelper.getOutputMediaFile(CameraHelper.MEDIA_TYPE_IMAGE);
        // The thumbnail is saved in the background; this log line marks that it is done.
        AppDriver.waitFor("the thumbnail", () -> AppDriver.logs("[PreviewActivity]").contains("[Video Thumb SaveComplete]"));
        ImageView avatar = preview.findViewById(R.id.img_fb);
        // The avatar image arrives asynchronously, so the test waits until the ImageView holds a
        // drawable.
        AppDriver.waitFor("the avatar", () -> avatar.getDrawable() != null);

        preview.findViewById(R.id.btn_finish_upload).performClick();
        // The finish button starts UploadActivity and passes the clip path, the thumbnail path and
        // the area as extras.
        Intent upload = shadowOf(preview).getNextStartedActivity();
        assertEquals(UploadActivity.class.getName(), upload.getComponent().getClassName());
        // The clip path is the fixed video file from CameraHelper.getOutputMediaFile.
        assertEquals(CameraHelper.getOutputMediaFile().toString(), upload.getStringExtra("videoFilePath"));
        assertEquals(thumbnail.toString(), upload.getStringExtra("imageFilePath"));
        assertEquals("台北市.信義區", upload.getStringExtra("gpsAreaCity"));
    }

    @Test
    public void farFromEveryPlaceNothingShowsAndGpsGoesOnUntilANearOneAlsoAfterLeavingAndComingBack() throws Exception {
        shadowOf(AppDriver.app()).grantPermissions(LOCATION);
        Activity preview = AppDriver.recordToPreview();
        AppDriver.moveTo(0, 0);
        // A fix at (0, 0) resolves to no place: the geocoder's answer logs ZERO_RESULTS, the area
        // stays empty, and one listener stays registered.
        AppDriver.waitFor("the geocoder's answer", () -> AppDriver.logs("[PreviewActivity]").stream().anyMatch(m -> m.contains("ZERO_RESULTS")));
        assertEquals("", area(preview));
        assertEquals(1, AppDriver.locations().getRequestLocationUpdateListeners().size());
        // Pausing removes the listener, and resuming registers it again.
        AppDriver.leave(preview);
        assertTrue(AppDriver.locations().getRequestLocationUpdateListeners().isEmpty());
        AppDriver.comeBack(preview);
        assertEquals("GPS goes on again on return", 1, AppDriver.locations().getRequestLocationUpdateListeners().size());

        // Moves the main looper's clock 3 s forward before the next fix.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // A later fix near a known place fills in the area even after the pause and resume.
        AppDriver.moveTo(22.6300, 120.3000);
        AppDriver.waitFor("the area", () -> !area(preview).isEmpty());
        assertEquals("高雄市.前金區", area(preview));
    }

    @Test
    public void withLocationRefusedNoAreaIsAskedForAndRedoGoesBack() throws Exception {
        Activity preview = AppDriver.recordToPreview();
        // With nothing granted in advance, the preview requests both location permissions itself.
        ShadowActivity.PermissionsRequest request = shadowOf(preview).getLastRequestedPermission();
        assertEquals(2, request.requestedPermissions.length);
        // Denying both permissions leaves no location listener registered.
        preview.onRequestPermissionsResult(request.requestCode, LOCATION,
                new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertTrue(AppDriver.locations().getRequestLocationUpdateListeners().isEmpty());

        // The redo button finishes the preview.
        preview.findViewById(R.id.btn_finish_reset).performClick();
        assertTrue(preview.isFinishing());
    }
}
