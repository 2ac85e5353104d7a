/*
 * Robolectric tests of the path from preview to finished upload. recordAndUpload records a clip,
 * sets the location, taps upload, and takes the UploadIntentService intent that the screen
 * started; it runs that service itself after the Meanwhile step, because Robolectric only records
 * started services. uploadedVid then waits for the finish scenes and reads the new vid back from
 * the listen link, and assertStored compares what AppDriver.UPLOADS holds for that vid with what
 * was sent. Signed-in tests call signIn first; the guest test skips it.
 */
package tw.obdevan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import syderel.pipi.util.PreferenceUtil;
import tw.obdevan.activity.MainActivity;
import tw.obdevan.activity.RecordActivity;
import tw.obdevan.activity.UploadActivity;
import tw.obdevan.service.UploadIntentService;
import tw.obdevan.util.CameraHelper;
import tw.obdevan.util.Setting;
import tw.obdevan.view.UploadProgressArcView;

@RunWith(RobolectricTestRunner.class)
public class UploadTest {

    /**
     * Runs before every test, so the server is started and both location permissions are granted
     * before any preview looks up its area.
     */
    @Before
    public void serverAndLocation() throws Exception {
        AppDriver.startServer();
        shadowOf(AppDriver.app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /**
     * The id and name stored here are what the fbid and fbname parts of each upload are later
     * expected to hold.
     */
    private static void signIn() {
        PreferenceUtil.setString(AppDriver.app(), Setting.FB_ACCESS_TOKEN, "token");
        PreferenceUtil.setString(AppDriver.app(), Setting.FB_ID, "1234");
        PreferenceUtil.setString(AppDriver.app(), Setting.FB_NAME, "Mei");
    }

    /** What happens on the upload screen before its service runs. */
    private interface Meanwhile {
        /**
         * Called with the upload screen after its service intent has been taken, so a test can
         * alter the clip or leave the screen before the service works on it.
         */
        void on(Activity upload) throws Exception;
    }

    /**
     * Records a clip in Taipei, previews it and opens the upload, whose service the host runs after
     * meanwhile.
     */
    private static Activity recordAndUpload(Meanwhile meanwhile) throws Exception {
        // Thumbnail saves are counted before recording so that the wait below needs a fresh one;
        // in the second loop pass the count starts at 1 and the wait ends at 2.
        int thumbnails = Collections.frequency(AppDriver.logs("[PreviewActivity]"), "[Video Thumb SaveComplete]");
        Activity preview = AppDriver.recordToPreview();
        // These coordinates are expected to come back as the location part 台北市.信義區 in the two-clip
        // test.
        AppDriver.moveTo(25.0330, 121.5654);
        AppDriver.waitFor("the thumbnail and the area", () -> thumbnails < Collections.frequency(AppDriver.logs("[PreviewActivity]"), "[Video Thumb SaveComplete]")
                && ((TextView) preview.findViewById(R.id.txt_area)).length() > 0);
        preview.findViewById(R.id.btn_finish_upload).performClick();
        Activity upload = AppDriver.next(preview);
        Intent service = shadowOf(upload).getNextStartedService();
        assertEquals(UploadIntentService.class.getName(), service.getComponent().getClassName());
        meanwhile.on(upload);
        // Runs the captured intent through the service with flags 0 and start id 1.
        Robolectric.buildIntentService(UploadIntentService.class, service).create().startCommand(0, 1);
        return upload;
    }

    private static String uploadedVid(Activity upload) throws Exception {
        AppDriver.waitFor("the upload to finish", () -> upload.findViewById(R.id.txt_upload_finish).getVisibility() == View.VISIBLE);
        assertEquals(1f, ((UploadProgressArcView) upload.findViewById(R.id.arc_view)).getProgress(), 0f);
        assertEquals(View.VISIBLE, upload.findViewById(R.id.img_check).getVisibility());
        AppDriver.waitFor("scene 2", () -> upload.findViewById(R.id.scene1).getVisibility() == View.INVISIBLE);
        assertEquals(View.VISIBLE, upload.findViewById(R.id.scene2).getVisibility());
        assertEquals(View.VISIBLE, upload.findViewById(R.id.btn_info).getVisibility());

        AppDriver.tap(upload, R.id.btn_intent_browser);
        Intent listen = shadowOf(upload).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, listen.getAction());
        // Both trackers must log the listen click; only the first carries the screen name as &cd.
        assertTrue(AppDriver.logs("Tracker").contains("UA-0000000-1 {&cd=UploadActivity, &ea=click, &ec=click, &el=listen, &t=event}"));
        assertTrue(AppDriver.logs("Tracker").contains("UA-0000000-2 {&ea=click, &ec=click, &el=listen, &t=event}"));
        // The vid is what remains of the opened link once Setting.WEB_URL is removed, so a link of
        // WEB_URL followed by 12 gives 12.
        return listen.getData().toString().replace(Setting.WEB_URL, "");
    }

    private static void assertStored(String vid, String part, byte[] sent) throws Exception {
        // The part name serves as the failure message, and the stored file is read from
        // UPLOADS/vid/part.
        assertArrayEquals(part, sent, Files.readAllBytes(new File(AppDriver.UPLOADS, vid + "/" + part).toPath()));
    }

    @Test
    public void twoClipsUploadedOneAfterTheOtherGetTwoVidsAndTheServerKeepsWhatWasSent() throws Exception {
        signIn();
        String[] vids = new String[2];
        for (int i = 0; i < 2; i++) {
            Activity upload = recordAndUpload(screen -> { });
            vids[i] = uploadedVid(upload);
            // The clip and thumbnail files are read after the upload, so the stored parts must
            // match their current bytes.
            assertStored(vids[i], "video", Files.readAllBytes(CameraHelper.getOutputMediaFile().toPath()));
            assertStored(vids[i], "thumbnail", Files.readAllBytes(CameraHelper.getOutputMediaFile(CameraHelper.MEDIA_TYPE_IMAGE).toPath()));
            assertStored(vids[i], "fbid", "1234".getBytes(StandardCharsets.UTF_8));
            assertStored(vids[i], "fbname", "Mei".getBytes(StandardCharsets.UTF_8));
            assertStored(vids[i], "location", "台北市.信義區".getBytes(StandardCharsets.UTF_8));

            AppDriver.tap(upload, R.id.btn_share);
            // The ShareDialog stub logs the link it is given, which must be Setting.SHARE_URL
            // followed by the vid.
            assertTrue(AppDriver.logs("ShareDialog").contains("share " + Setting.SHARE_URL + vids[i]));
            AppDriver.tap(upload, R.id.btn_again);
            Intent again = shadowOf(upload).getNextStartedActivity();
            assertEquals(RecordActivity.class.getName(), again.getComponent().getClassName());
            // Again must reopen RecordActivity with no history and leave the upload screen
            // finishing.
            assertTrue((again.getFlags() & Intent.FLAG_ACTIVITY_NO_HISTORY) != 0);
            assertTrue(upload.isFinishing());
        }
        assertNotEquals(vids[0], vids[1]);
    }

    private static void assertAlertClosesTheScreen(Activity upload, String message) throws Exception {
        AppDriver.waitFor("the alert", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(message, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(upload.isFinishing());
        // Clears the latest dialog so that the next call's wait cannot be satisfied by this one.
        ShadowAlertDialog.reset();
    }

    @Test
    public void anEmptyClipGetsTheServersAlertAndAMissingOneItsErrorEitherOfWhoseOkClosesTheScreen() throws Exception {
        signIn();
        File clip = CameraHelper.getOutputMediaFile();
        // An emptied clip must bring the server's own message into the alert, and a deleted one
        // the text of the FileNotFoundException; each call goes through recordToPreview first.
        assertAlertClosesTheScreen(recordAndUpload(screen -> Files.write(clip.toPath(), new byte[0])), "video is empty");
        assertAlertClosesTheScreen(recordAndUpload(screen -> Files.delete(clip.toPath())),
                "java.io.FileNotFoundException: " + clip + " (No such file or directory)");
    }

    @Test
    public void aGuestAwayWhileTheUploadEndsFindsItDoneOnReturnWithNoShareAndGoesAgainThroughTheEntryScreen() throws Exception {
        // No signIn here, so this runs as a guest; leave is the Meanwhile step, so the service's
        // answer arrives while the screen is away.
        Activity upload = recordAndUpload(AppDriver::leave);
        AppDriver.waitFor("the server's answer", () -> AppDriver.logs("[UploadIntentService]").stream().anyMatch(m -> m.startsWith("[handleResponse:")));
        AppDriver.comeBack(upload);
        // After the return the share button is GONE for a guest, and again leads to MainActivity
        // instead of the record screen.
        assertEquals(View.GONE, upload.findViewById(R.id.btn_share).getVisibility());
        uploadedVid(upload);
        AppDriver.tap(upload, R.id.btn_again);
        assertEquals(MainActivity.class.getName(), shadowOf(upload).getNextStartedActivity().getComponent().getClassName());
    }
}
