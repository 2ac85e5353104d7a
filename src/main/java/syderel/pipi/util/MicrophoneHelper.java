/*
 * Reports microphone loudness by polling a MediaRecorder's peak amplitude about 30 times a second
 * (every 33 ms) on a Handler loop. start() stores the recorder and schedules the first poll. Each
 * poll stores the value, schedules the next poll and passes the value to the listener. stop() ends
 * the loop at the next poll. The recorder must be recording and a listener must be set by the time
 * the first poll fires.
 */
package syderel.pipi.util;

import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.util.Arrays;

public class MicrophoneHelper {
	private static final int DELAY_TIME = 33;

	private final String TAG = "[" + getClass().getSimpleName() + "]";
	private MediaRecorder mRecorder;
	private boolean mIsRecording = true;
	private int mVolume = 0;

	private OnMicrophoneListener mListener;
	// polls the recorder's amplitude every DELAY_TIME ms while recording
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (mIsRecording) {
				mVolume = mRecorder.getMaxAmplitude();
				mHandler.sendMessageDelayed(Message.obtain(), DELAY_TIME);
				mListener.onMicrophone(mVolume);
			}
		};
	};

	public int getVolume() {
		return mVolume;
	}

	public OnMicrophoneListener getOnMicrophoneListener() {
		return mListener;
	}

	public void setOnMicrophoneListener(final OnMicrophoneListener listener) {
		mListener = listener;
	}

	protected void start(MediaRecorder mediaRecorder) {
		this.mRecorder = mediaRecorder;
		mIsRecording = true;
		mHandler.sendEmptyMessageDelayed(0, DELAY_TIME);
	}

	public void stop() {
		mIsRecording = false;
	}

	protected void trace(Object... objects) {
		Log.i(TAG, Arrays.toString(objects));
	}

	public static interface OnMicrophoneListener {
		public void onMicrophone(final int volume);
	}
}
