/*
 * Drives video recording from the default back-facing camera into a file via MediaRecorder.
 * initCamera must run first: it opens and configures the camera and hands it to the ICameraHolder,
 * which supplies the preview surface and is told when recording begins or ends. start prepares and
 * starts the recorder on an AsyncTask, with mPreparing blocking overlapping starts, and reports
 * success on the UI thread; stop ends recording and relocks the camera. releaseMediaRecorder and
 * releaseCamera free resources, each doing nothing once its object is null.
 */
package tw.obdevan.util;

import android.app.Activity;
import android.content.Context;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.AsyncTask;
import android.util.Log;
import android.view.SurfaceHolder;

import java.io.IOException;
import java.util.List;

import syderel.pipi.util.MicrophoneHelper;

public class CameraRecorder extends MicrophoneHelper {

	public interface ICameraHolder {

		public Camera.Size getVideoSize();

		public Camera.Size getPreviewSize();

		public SurfaceHolder getHolder();

		public void requestLayout(boolean isRecording);

		public void setCamera(Camera c);
	}

	public interface OnRecordStateChangeListener {
		public void onStateChange(boolean isRecording);
	}

	private final String TAG = "[CameraRecorder]";
	/**
	 * True from a successful recorder start until stop or releaseMediaRecorder; set on the
	 * background thread and read on the caller's.
	 */
	private boolean mRecording = false;
	/**
	 * True only while a MediaPrepareTask is running; start checks it so a second tap cannot launch
	 * a second task.
	 */
	private boolean mPreparing = false;
	/**
	 * Must be an Activity, since initCamera casts it to read the display rotation.
	 */
	private Context mContext;
	private MediaRecorder mMediaRecorder;
	private Camera mCamera;
	private ICameraHolder mHolder;
	private String mOutputFilePath;
	private OnRecordStateChangeListener mListener;

	public CameraRecorder(Context c, ICameraHolder h) {
		super();
		mContext = c;
		mHolder = h;
	}

	public Camera getCamera() {
		return mCamera;
	}

	public String getOutputFilePath() {
		return mOutputFilePath;
	}

	public boolean isRecording() {
		return mRecording;
	}

	public void setOnRecordStateChangeListener(OnRecordStateChangeListener l) {
		mListener = l;
	}

	/**
	 * Order matters: the display orientation uses the current screen rotation, parameters are
	 * applied before the holder receives the camera, and prepareMediaRecorder later assumes
	 * mCamera is set.
	 */
	public void initCamera() {
		mCamera = CameraHelper.getDefaultBackFacingCameraInstance();
		int rotation = ((Activity) mContext).getWindowManager().getDefaultDisplay().getRotation();
		CameraHelper.setCameraDisplayOrientation(CameraHelper.getCameraFacingBackID(), mCamera, rotation);
		initCameraParameter(mCamera);
		mHolder.setCamera(mCamera);
	}

	/**
	 * Focus prefers continuous-picture, then continuous-video; the empty string marks that neither
	 * is supported, and the focus mode is then left as the camera had it. All settings take effect
	 * in the single setParameters call at the end.
	 */
	private void initCameraParameter(Camera c) {
		Camera.Parameters lCameraParameters = c.getParameters();
		lCameraParameters.set("orientation", "portrait");
		lCameraParameters.set("jpeg-quality", 100);
		lCameraParameters.setRotation(CameraHelper.getCameraRotationDegree());

		List<String> focusModes = lCameraParameters.getSupportedFocusModes();
		String focusMode = Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE;
		if (!focusModes.contains(focusMode)) {
			if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
				focusMode = Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO;
			} else {
				focusMode = "";
			}
		}
		if (!focusMode.equals("")) {
			lCameraParameters.setFocusMode(focusMode);
		}

		c.setParameters(lCameraParameters);
	}

	public void toggleRecorder() {
		if (mRecording) {
			stop();
		} else {
			start();
		}
	}

	/**
	 * Returns at once; mRecording and the listener change only when the background task finishes.
	 * Calls while recording or preparing are ignored.
	 */
	public void start() {
		if (mRecording == false && mPreparing == false) {
			mPreparing = true;
			new MediaPrepareTask().execute(null, null, null);
		}
	}

	/**
	 * super.stop runs on every call, even when not recording; the recorder, layout and listener
	 * are touched only if recording was active, and the listener then receives false.
	 */
	public void stop() {
		super.stop();
		if (mRecording == true) {
			mRecording = false;
			mMediaRecorder.stop();
			releaseMediaRecorder();
			mHolder.requestLayout(false);
			if (mListener != null) {
				mListener.onStateChange(mRecording);
			}
			trace("stop mRecording:" + mRecording);
		}
	}

	/**
	 * The camera is unlocked so MediaRecorder can take it. Sources are set before setProfile, and
	 * output file, duration and preview after it, matching MediaRecorder's required order. Each
	 * call picks a new output path, and recording stops at Setting.RECORD_TIME, 15000 ms. On a
	 * prepare failure the recorder is released, which relocks the camera, and false is returned.
	 */
	public boolean prepareMediaRecorder() {
		trace("prepareMediaRecorder");
		mCamera.unlock();

		mMediaRecorder = new MediaRecorder();
		mMediaRecorder.setCamera(mCamera);
		mMediaRecorder.setOrientationHint(CameraHelper.getCameraRotationDegree());
		mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.DEFAULT);
		mMediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
		CamcorderProfile p = CamcorderProfile.get(CameraHelper.getCameraFacingBackID(),
				CamcorderProfile.QUALITY_480P);
		mMediaRecorder.setProfile(p);
		mOutputFilePath = CameraHelper.getOutputMediaFile().toString();
		mMediaRecorder.setOutputFile(mOutputFilePath);
		mMediaRecorder.setMaxDuration(Setting.RECORD_TIME); // Set max duration
		mMediaRecorder.setPreviewDisplay(mHolder.getHolder().getSurface());

		try {
			mMediaRecorder.prepare();
		} catch (IllegalStateException e) {
			Log.e(TAG, "IllegalStateException preparing MediaRecorder: " + e.getMessage());
			releaseMediaRecorder();
			return false;
		} catch (IOException e) {
			Log.e(TAG, "IOException preparing MediaRecorder: " + e.getMessage());
			releaseMediaRecorder();
			return false;
		}
		return true;
	}

	/**
	 * Clears the preview callback before release; once mCamera is null a repeat call does nothing.
	 */
	public void releaseCamera() {
		trace("releaseCamera");
		if (mCamera != null) {
			mCamera.stopPreview();
			mCamera.setPreviewCallback(null);
			mCamera.release(); // release the camera for other applications
			mCamera = null;
		}
	}

	/**
	 * A recorder still running is stopped before reset and release; relocking the camera
	 * afterwards returns it to this app for preview.
	 */
	public void releaseMediaRecorder() {
		trace("releaseMediaRecorder");
		if (mMediaRecorder != null) {
			if (mRecording) {
				mMediaRecorder.stop();
				mRecording = false;
			}
			mMediaRecorder.reset(); // clear recorder configuration
			mMediaRecorder.release(); // release the recorder object
			mMediaRecorder = null;
			if (mCamera != null) {
				mCamera.lock(); // lock camera for later use
			}
		}
	}

	/**
	 * doInBackground prepares, starts the recorder and hands it to MicrophoneHelper via
	 * start(mMediaRecorder), off the UI thread. onPostExecute runs on the UI thread, always clears
	 * mPreparing, and notifies the holder and listener only when the result is true.
	 */
	class MediaPrepareTask extends AsyncTask<Void, Void, Boolean> {

		@Override
		protected Boolean doInBackground(Void... voids) {
			boolean b = true;
			if (prepareMediaRecorder()) {
				mMediaRecorder.start();
				mRecording = true;
				start(mMediaRecorder);
			} else {
				releaseMediaRecorder();
				b = false;
			}
			return b;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			mPreparing = false;
			if (result) {
				mHolder.requestLayout(true);
				if (mListener != null) {
					mListener.onStateChange(mRecording);
				}
			}
			trace("start mRecording:" + mRecording);
		}
	}
}
