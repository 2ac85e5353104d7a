/*
 * Plain event objects the upload service posts on EventBus: transfer progress as a fraction, an
 * error message, or the uploaded video id.
 */
package tw.obdevan.util;

public class Event {

	public static class ProgressEvent {

		public float progress;
	}

	public static class ErrorEvent {

		private String msg;

		public String getMSG() {
			return msg;
		}

		public ErrorEvent(String msg) {
			super();
			this.msg = msg;
		}
	}

	public static class UploadCompleteEvent {

		private String vid;

		public String getVID() {
			return vid;
		}

		public UploadCompleteEvent(String vid) {
			super();
			this.vid = vid;
		}
	}
}
