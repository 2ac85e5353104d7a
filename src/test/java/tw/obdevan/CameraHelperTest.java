/*
 * Robolectric checks of CameraHelper's preview-size choice and its display orientation, run
 * against the single back camera that AppDriver.backCamera registers.
 */
package tw.obdevan;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.view.Surface;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tw.obdevan.util.CameraHelper;

@RunWith(RobolectricTestRunner.class)
public class CameraHelperTest {

    @Test
    public void thePreviewSizeMatchesTheBoxShapeFirstThenTheNearestHeight() {
        AppDriver.backCamera();
        // A camera must be opened here, because Camera.Size is an inner class and can only be
        // created through an instance.
        Camera camera = CameraHelper.getDefaultBackFacingCameraInstance();
        List<Camera.Size> sizes = Arrays.asList(camera.new Size(1920, 1080), camera.new Size(640, 480),
                camera.new Size(720, 720), camera.new Size(480, 480));
        // For a 500x500 box, 720x720 and 480x480 both match ratio 1. Height 480 is 20 from 500,
        // against 220 for 720, so 480x480 wins.
        assertEquals(sizes.get(3), CameraHelper.getOptimalPreviewSize(sizes, 500, 500));
        // Neither 1.78 nor 1.33 is within 0.1 of 1, so the nearest height of all wins: 1080 is 80
        // from 1000, while 480 is 520 away.
        assertEquals(sizes.get(0), CameraHelper.getOptimalPreviewSize(sizes.subList(0, 2), 1000, 1000));
        // The target ratio 600/450 = 1.33 is matched only by 640x480.
        assertEquals(sizes.get(1), CameraHelper.getOptimalPreviewSize(sizes, 600, 450));
    }

    @Test
    public void theBackCameraTurnsAgainstTheDisplaysRotation() {
        AppDriver.backCamera();
        Camera camera = CameraHelper.getDefaultBackFacingCameraInstance();
        // Orientation 90 with ROTATION_270 (value 3) gives (90 - 270 + 360) % 360 = 180.
        CameraHelper.setCameraDisplayOrientation(CameraHelper.getCameraFacingBackID(), camera, Surface.ROTATION_270);
        assertEquals(180, shadowOf(camera).getDisplayOrientation());
        assertEquals(180, CameraHelper.getCameraRotationDegree());
    }
}
