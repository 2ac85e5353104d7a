/*
 * Extends MultipartEntity to report upload progress. When a listener is set, writeTo wraps the
 * output stream in a counter that reports bytes sent divided by getContentLength after each write.
 * With no listener, the body is written unwrapped and no progress is reported.
 */
package tw.obdevan.util;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;

public class MultipartEntityProgress extends MultipartEntity {

	public interface ProgressListener {

		public void onProgressTransferred(float percentage);
	}

	private ProgressListener mProgressListener;

	public ProgressListener getProgressListener() {
		return mProgressListener;
	}

	public void setProgressListener(ProgressListener l) {
		mProgressListener = l;
	}

	public MultipartEntityProgress() {
		super();
	}

	public MultipartEntityProgress(HttpMultipartMode mode) {
		super(mode);
	}

	public MultipartEntityProgress(final HttpMultipartMode mode, final String boundary,
			final Charset charset) {
		super(mode, boundary, charset);
	}

	@Override
	public void writeTo(OutputStream outstream) throws IOException {
		if (mProgressListener != null) {
			super.writeTo(new CountingOutputStream(outstream));
		} else {
			super.writeTo(outstream);
		}
	}

	/**
	 * For example 250000 bytes written of 1000000 gives 0.25; the listener receives a fraction,
	 * not a percentage.
	 */
	private void onProgress(long transferred) {
		mProgressListener.onProgressTransferred((float) transferred / getContentLength());
	}

	private class CountingOutputStream extends FilterOutputStream {

		/**
		 * Running total for this one writeTo call; each call creates a new counter starting at
		 * zero.
		 */
		private long transferred = 0;

		public CountingOutputStream(OutputStream out) {
			super(out);
		}

		@Override
		public void write(byte[] buffer, int offset, int length) throws IOException {
			out.write(buffer, offset, length);
			transferred += length;
			onProgress(transferred);
		}

		@Override
		public void write(int oneByte) throws IOException {
			out.write(oneByte);
			transferred += 1;
			onProgress(transferred);
		}
	}
}
