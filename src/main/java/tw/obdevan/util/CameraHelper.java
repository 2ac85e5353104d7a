package tw.obdevan.util;

import android.hardware.Camera;
import android.os.Environment;

import java.io.File;
import java.util.List;

/**
 * The back camera, its orientation on the display, the preview size that suits a box, and the files
 * that a recording and its thumbnail are written to.
 */
public class CameraHelper {

	public static final int MEDIA_TYPE_IMAGE = 1;
	public static final int MEDIA_TYPE_VIDEO = 2;

	private static final double ASPECT_TOLERANCE = 0.1;

	private static int sRotationDegree = 0;

	/**
	 * The id of the first back-facing camera, or -1 when there is none.
	 */
	public static int getCameraFacingBackID() {
		final Camera.CameraInfo info = new Camera.CameraInfo();
		for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
			Camera.getCameraInfo(i, info);
			if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
				return i;
			}
		}
		return -1;
	}

	public static Camera getDefaultBackFacingCameraInstance() {
		return Camera.open(getCameraFacingBackID());
	}

	/**
	 * Turns a back camera's preview upright for the display's rotation (a Surface.ROTATION_*
	 * value), and keeps the degree for the pictures' and the recording's rotation.
	 */
	public static void setCameraDisplayOrientation(int cameraId, Camera camera, int rotation) {
		final Camera.CameraInfo info = new Camera.CameraInfo();
		Camera.getCameraInfo(cameraId, info);
		sRotationDegree = (info.orientation - rotation * 90 + 360) % 360;
		camera.setDisplayOrientation(sRotationDegree);
	}

	public static int getCameraRotationDegree() {
		return sRotationDegree;
	}

	/**
	 * Of the sizes whose aspect ratio is within 0.1 of w/h, the one whose height is nearest h; when
	 * none is, the nearest height of all.
	 */
	public static Camera.Size getOptimalPreviewSize(List<Camera.Size> sizes, int w, int h) {
		final double targetRatio = (double) w / h;
		Camera.Size optimalSize = null;
		boolean optimalFits = false;
		for (Camera.Size size : sizes) {
			final boolean fits = Math.abs((double) size.width / size.height - targetRatio) <= ASPECT_TOLERANCE;
			if (optimalSize == null || fits && !optimalFits
					|| fits == optimalFits && Math.abs(size.height - h) < Math.abs(optimalSize.height - h)) {
				optimalSize = size;
				optimalFits = fits;
			}
		}
		return optimalSize;
	}

	public static File getOutputMediaFile() {
		return getOutputMediaFile(MEDIA_TYPE_VIDEO);
	}

	/**
	 * The recording (MEDIA_TYPE_VIDEO) or its thumbnail (MEDIA_TYPE_IMAGE), each under one name
	 * that the next recording writes over.
	 */
	public static File getOutputMediaFile(int type) {
		final File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), "obdevan");
		dir.mkdirs();
		return new File(dir, type == MEDIA_TYPE_IMAGE ? "thumbnail.jpg" : "video.mp4");
	}
}
