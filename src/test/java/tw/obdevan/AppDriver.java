package tw.obdevan;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.os.SystemClock;

import java.io.File;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import tw.obdevan.activity.MainActivity;

/**
 * Plays the host's part in tests: starts the manifest's launcher activity as Android would, and
 * each activity that the app starts after it.
 */
public final class AppDriver {

    /** Where the stub server keeps the uploads. */
    public static final File UPLOADS = new File("target/stub-uploads");

    private static Process sServer;

    /** The host's hold on each activity that it started. */
    private static final Map<Activity, ActivityController<? extends Activity>> CONTROLLERS = new WeakHashMap<>();

    private AppDriver() {
    }

    /** The stub server of stubs/server, as its own process, once for all the tests. */
    public static void startServer() throws Exception {
        if (sServer == null) {
            sServer = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/server/StubServer.java", UPLOADS.getPath())
                    .redirectErrorStream(true).redirectOutput(new File("target/stub-server.log")).start();
            Runtime.getRuntime().addShutdownHook(new Thread(sServer::destroy));
        }
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            try (Socket socket = new Socket("127.0.0.1", 443)) {
                return;
            } catch (java.io.IOException e) {
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("the stub server did not start", e);
                }
                Thread.sleep(100);
            }
        }
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static Activity launch() {
        Intent intent = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        assertNotNull("the manifest names a launcher activity", intent);
        return start(intent);
    }

    /** The device's back camera, upright at 90 degrees, with its 480p recording profile. */
    public static void backCamera() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        info.orientation = 90;
        ShadowCamera.addCameraInfo(0, info);
        ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_480P, ShadowCamcorderProfile.createProfile(
                15, CamcorderProfile.QUALITY_480P, 2, 2, 2000000, 30, 720, 480, 3, 96000, 44100, 1));
    }

    /**
     * From the launch, through the entry screen as a guest where it shows, records a 2-second clip
     * and opens its preview; the device writes the clip's file and frames.
     */
    public static Activity recordToPreview() throws Exception {
        backCamera();
        shadowOf(app()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Activity record = pastSplash();
        if (record instanceof MainActivity) {
            record.findViewById(R.id.btn_guest).performClick();
            record = next(record);
        }
        ShadowChoreographer.setPaused(true);
        tap(record, R.id.btn_record);
        waitFor("the recorder to start", () -> logs("[CameraRecorder]").contains("[start mRecording:true]"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        tap(record, R.id.btn_record_stop);
        Activity from = record;
        waitFor("the preview to open", () -> shadowOf(from).peekNextStartedActivity() != null);

        String clip = shadowOf(record).peekNextStartedActivity().getStringExtra("videoFilePath");
        Files.write(Paths.get(clip), ("clip " + System.nanoTime()).getBytes(StandardCharsets.UTF_8));
        Bitmap frame = Bitmap.createBitmap(480, 720, Bitmap.Config.ARGB_8888);
        ShadowMediaMetadataRetriever.addFrame(clip, 1, frame);
        ShadowMediaMetadataRetriever.addFrame(clip, 1000000, frame);
        ShadowMediaMetadataRetriever.addMetadata(clip, MediaMetadataRetriever.METADATA_KEY_DURATION, "2000");
        ShadowMediaMetadataRetriever.addMetadata(clip, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "480");
        ShadowMediaMetadataRetriever.addMetadata(clip, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "720");
        return next(record);
    }

    public static ShadowLocationManager locations() {
        return shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE));
    }

    /** The device's network location moves to latitude, longitude. */
    public static void moveTo(double latitude, double longitude) {
        locations().setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        locations().simulateLocation(location);
    }

    /**
     * A tap on a ButterKnife-bound button, whose listener drops further taps until the main looper
     * has run on.
     */
    public static void tap(Activity activity, int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** The user leaves activity for another app, which pauses it. */
    public static void leave(Activity activity) {
        CONTROLLERS.get(activity).pause();
    }

    /** The user comes back to activity, which resumes it. */
    public static void comeBack(Activity activity) {
        CONTROLLERS.get(activity).resume();
    }

    /** Launches the app, taps the splash and starts the screen that it hands on to. */
    public static Activity pastSplash() {
        Activity splash = launch();
        splash.findViewById(R.id.root).performClick();
        return next(splash);
    }

    /** Starts the activity that from started last. */
    public static Activity next(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull(from.getClass().getSimpleName() + " started an activity", intent);
        return start(intent);
    }

    @SuppressWarnings("unchecked")
    static Activity start(Intent intent) {
        try {
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
            CONTROLLERS.put(controller.get(), controller);
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Runs the main looper, its clock keeping pace with the real one, until done answers true, for
     * work on other threads; fails after 20 s.
     */
    public static void waitFor(String what, Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!done.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    /** The messages logged under a tag. */
    public static List<String> logs(String tag) {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            messages.add(item.msg);
        }
        return messages;
    }
}
