/*
 * Robolectric tests that drive RecordActivity end to end. Each test reaches the screen through
 * openRecord, taps its buttons with AppDriver, and moves the main looper's clock with idleFor so
 * that timers and delayed steps run without real waiting. Results are read from view state, from
 * the intents the activity starts, and from the log lines that AppDriver.logs returns under a tag.
 * Three tests grant the camera, audio and storage permissions first; the last one leaves them
 * ungranted and answers the request itself.
 */
package tw.obdevan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.time.Duration;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowToast;

import syderel.pipi.util.PreferenceUtil;
import tw.obdevan.activity.PreviewActivity;
import tw.obdevan.activity.RecordActivity;
import tw.obdevan.util.CameraHelper;
import tw.obdevan.util.Setting;
import tw.obdevan.view.CameraRecorderView;

@RunWith(RobolectricTestRunner.class)
public class RecordTest {

    /**
     * Order matters: the refused-permissions test expects the request to list these in exactly
     * this order, and it builds its result array to match, with RECORD_AUDIO second.
     */
    private static final String[] PERMISSIONS = {
            Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /**
     * The token is stored before pastSplash is called, and the assertion makes every test fail
     * early if the screen reached is not RecordActivity.
     */
    private Activity openRecord() {
        AppDriver.backCamera();
        PreferenceUtil.setString(AppDriver.app(), Setting.FB_ACCESS_TOKEN, "token");
        Activity record = AppDriver.pastSplash();
        assertTrue(record instanceof RecordActivity);
        return record;
    }

    /**
     * Advances the main looper's clock by millis and runs each task that falls due in that span,
     * so a delay of, say, 3000 ms passes at once.
     */
    private static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void recordsUntilStoppedThenHandsTheClipToThePreview() throws Exception {
        shadowOf(AppDriver.app()).grantPermissions(PERMISSIONS);
        Activity record = openRecord();
        CameraRecorderView preview = record.findViewById(R.id.camera_preview);
        // The preview's camera must have its display orientation set to 90 degrees, and the view
        // must be laid out square with a non-zero side.
        assertEquals(90, shadowOf(preview.getCamera()).getDisplayOrientation());
        assertTrue(preview.getWidth() > 0);
        assertEquals(preview.getWidth(), preview.getHeight());
        Calendar today = Calendar.getInstance();
        // The date line is the name at Setting.MONTHS indexed by the zero-based Calendar month,
        // then a space, the day, a comma, and the year with no space after the comma.
        assertEquals(Setting.MONTHS[today.get(Calendar.MONTH)] + " " + today.get(Calendar.DAY_OF_MONTH) + "," + today.get(Calendar.YEAR),
                ((TextView) record.findViewById(R.id.txt_date)).getText().toString());
        idleFor(1000);
        assertEquals("help opens by itself on the first visit", View.VISIBLE, record.findViewById(R.id.pop).getVisibility());

        ShadowChoreographer.setPaused(true);
        AppDriver.tap(record, R.id.btn_record);
        TextView time = record.findViewById(R.id.txt_time);
        // The layer type is read straight after the tap, before any looper time passes, while the
        // time's slide-in is expected to be running.
        assertEquals("the time slides in on a hardware layer", View.LAYER_TYPE_HARDWARE, time.getLayerType());
        AppDriver.waitFor("the recorder to start", () -> AppDriver.logs("[CameraRecorder]").contains("[start mRecording:true]"));
        assertEquals(View.VISIBLE, record.findViewById(R.id.btn_record_stop).getVisibility());
        idleFor(3000);
        String elapsed = time.getText().toString();
        // After 3000 ms the elapsed text must start with 3. or 2.9, so a reading one tenth short
        // still passes.
        assertTrue(elapsed, elapsed.startsWith("3.") || elapsed.startsWith("2.9"));

        AppDriver.tap(record, R.id.btn_record_stop);
        assertEquals("the buttons fade out on a hardware layer", View.LAYER_TYPE_HARDWARE, record.findViewById(R.id.btn_wrap).getLayerType());
        AppDriver.waitFor("the preview to open", () -> shadowOf(record).peekNextStartedActivity() != null);
        Intent intent = shadowOf(record).getNextStartedActivity();
        assertEquals(PreviewActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(CameraHelper.getOutputMediaFile().toString(), intent.getStringExtra("videoFilePath"));
        // recordTime must equal the text read before the stop tap, so the shown time may not
        // change between that read and the stop.
        assertEquals(elapsed, intent.getExtras().getString("recordTime"));
        // The bitmap extra holds encoded image bytes; once decoded, its size must match
        // volume_view's measured width and height.
        byte[] png = intent.getByteArrayExtra("bitmap");
        Bitmap volume = BitmapFactory.decodeByteArray(png, 0, png.length);
        View volumeView = record.findViewById(R.id.volume_view);
        assertEquals(volumeView.getMeasuredWidth(), volume.getWidth());
        assertEquals(volumeView.getMeasuredHeight(), volume.getHeight());

        // Back opens a confirmation dialog; its positive button, followed by 100 ms of looper
        // time, must leave the activity finishing.
        record.onBackPressed();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleFor(100);
        assertTrue(record.isFinishing());
    }

    @Test
    public void thePopUpsOpenAndCloseAndADoubleTappedRecordingStopsByItselfAt15SecondsWithOnePreview() throws Exception {
        shadowOf(AppDriver.app()).grantPermissions(PERMISSIONS);
        Activity record = openRecord();
        idleFor(1000);
        // Closes the help that opened by itself, then opens the right-hand pop-up with btn_i; a
        // second later the first must be invisible and the second visible.
        record.findViewById(R.id.btn_pop_close).performClick();
        record.findViewById(R.id.btn_i).performClick();
        idleFor(1000);
        assertEquals(View.INVISIBLE, record.findViewById(R.id.pop).getVisibility());
        assertEquals(View.VISIBLE, record.findViewById(R.id.pop_right).getVisibility());
        // The Tracker stub logs the tracking id followed by the hit's parameters sorted by key,
        // and this tracker's hit must carry no screen name.
        assertTrue(AppDriver.logs("Tracker").contains("UA-0000000-2 {&ea=click, &ec=click, &el=about, &t=event}"));
        record.findViewById(R.id.btn_pop_close_right).performClick();
        idleFor(1000);
        assertEquals(View.INVISIBLE, record.findViewById(R.id.pop_right).getVisibility());

        ShadowChoreographer.setPaused(true);
        // Two taps in a row on record: only one prepareMediaRecorder log line and only one started
        // preview are allowed.
        AppDriver.tap(record, R.id.btn_record);
        AppDriver.tap(record, R.id.btn_record);
        AppDriver.waitFor("the recorder to start", () -> AppDriver.logs("[CameraRecorder]").contains("[start mRecording:true]"));
        // Setting.RECORD_TIME of looper time must end the recording with no stop tap.
        // String.format uses the default locale, so the expected text follows it, for example 15,0
        // where the decimal mark is a comma.
        idleFor(Setting.RECORD_TIME);
        AppDriver.waitFor("the preview to open", () -> shadowOf(record).peekNextStartedActivity() != null);
        assertEquals(String.format("%.1f", 15f), shadowOf(record).getNextStartedActivity().getExtras().getString("recordTime"));
        assertTrue(AppDriver.logs("[CameraRecorder]").contains("[stop mRecording:false]"));
        idleFor(1000);
        assertNull("one preview", shadowOf(record).getNextStartedActivity());
        assertEquals("one recorder", 1, Collections.frequency(AppDriver.logs("[CameraRecorder]"), "[prepareMediaRecorder]"));

        // Reaching the screen again must not reopen the help, so the first-visit state has to
        // outlast the earlier activity.
        Activity again = AppDriver.pastSplash();
        idleFor(1000);
        assertEquals("help opens by itself only once", View.INVISIBLE, again.findViewById(R.id.pop).getVisibility());
    }

    @Test
    public void leavingWhileRecordingStopsItAndOpensNoPreview() throws Exception {
        shadowOf(AppDriver.app()).grantPermissions(PERMISSIONS);
        Activity record = openRecord();
        ShadowChoreographer.setPaused(true);
        AppDriver.tap(record, R.id.btn_record);
        AppDriver.waitFor("the recorder to start", () -> AppDriver.logs("[CameraRecorder]").contains("[start mRecording:true]"));
        // Leaving while recording and then waiting a second past Setting.RECORD_TIME covers the
        // moment the automatic stop would fire; neither a recordFinish log nor a preview may
        // appear.
        AppDriver.leave(record);
        idleFor(Setting.RECORD_TIME + 1000);
        assertFalse("nothing finishes the recording while away", AppDriver.logs("[RecordActivity]").contains("[recordFinish]"));
        assertNull(shadowOf(record).getNextStartedActivity());

        AppDriver.comeBack(record);
        idleFor(1000);
        assertEquals(View.VISIBLE, record.findViewById(R.id.btn_record).getVisibility());
        assertEquals(View.INVISIBLE, record.findViewById(R.id.btn_record_stop).getVisibility());
    }

    @Test
    public void refusedPermissionsShowTheToastAndOpenNoCamera() {
        Activity record = openRecord();
        ShadowActivity.PermissionsRequest request = shadowOf(record).getLastRequestedPermission();
        assertEquals(Arrays.asList(PERMISSIONS), Arrays.asList(request.requestedPermissions));
        // Only RECORD_AUDIO is denied here, yet the camera toast must show and no camera may open,
        // so a single refusal among the three blocks the camera.
        int[] results = {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED};
        record.onRequestPermissionsResult(request.requestCode, PERMISSIONS, results);
        assertEquals("Camera permission is needed to show the camera preview.", ShadowToast.getTextOfLatestToast());
        assertNull(((CameraRecorderView) record.findViewById(R.id.camera_preview)).getCamera());
    }
}
