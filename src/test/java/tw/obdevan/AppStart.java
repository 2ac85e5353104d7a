package tw.obdevan;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.VideoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts the app on its host, Robolectric, as the README says: the stub server, then the
 * manifest's launcher activity, whose clip plays to its end and hands on to the next screen. The
 * app's log goes to the console.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        AppDriver.startServer();
        ShadowLog.stream = System.out;
        Activity splash = AppDriver.launch();
        shadowOf((VideoView) splash.findViewById(R.id.video_view)).getOnCompletionListener().onCompletion(null);
        System.out.println("The app shows " + AppDriver.next(splash).getClass().getSimpleName());
    }
}
