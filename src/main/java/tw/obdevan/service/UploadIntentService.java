/*
 * Uploads a recorded video, its thumbnail and user fields to Setting.UPLOAD_URL as one multipart
 * POST, on the IntentService worker thread. The service acts as both the progress listener of
 * MultipartEntityProgress and the response handler of the HTTP client. Results go out only as
 * EventBus posts: ProgressEvent while the body streams, then UploadCompleteEvent or ErrorEvent. A
 * new client is built for each intent and shut down in the finally block.
 */
package tw.obdevan.service;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Arrays;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

import tw.obdevan.util.Event;
import tw.obdevan.util.MultipartEntityProgress;
import tw.obdevan.util.Setting;

public class UploadIntentService extends IntentService implements ResponseHandler<Object>,
		MultipartEntityProgress.ProgressListener {

	/**
	 * Tag includes the runtime class name, so a subclass logs under its own name.
	 */
	private final String TAG = "[" + this.getClass().getSimpleName() + "]";

	private DefaultHttpClient mHttpClient;

	public UploadIntentService() {
		super("UploadIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		trace("onHandleIntent", intent);
		// Extras must be present, since getString is called on the bundle directly; the two file
		// paths have no defaults, and a missing one makes new File throw inside the try, which is
		// then reported as an ErrorEvent.
		Bundle b = intent.getExtras();
		String videoPath = b.getString("videoFilePath");
		trace("videoPath:" + videoPath);

		String imagePath = b.getString("imageFilePath");
		trace("imagePath:" + imagePath);

		// Missing text fields fall back to empty strings, so each StringBody gets a value, not
		// null.
		String fbId = b.getString("fbid", "");
		String fbName = b.getString("fbname", "");
		String location = b.getString("location", "");

		trace(fbId);
		trace(fbName);
		trace(location);

		HttpParams params = new BasicHttpParams();
		params.setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);
		mHttpClient = new DefaultHttpClient(params);

		try {
			HttpPost httppost = new HttpPost(Setting.UPLOAD_URL);

			MultipartEntityProgress multiPart = new MultipartEntityProgress(
					HttpMultipartMode.BROWSER_COMPATIBLE);
			multiPart.setProgressListener(this);

			multiPart.addPart("fbid", new StringBody(fbId));
			// Name and location are encoded as UTF-8 explicitly, unlike fbid, so non-ASCII text is
			// carried as UTF-8 bytes.
			multiPart.addPart("fbname", new StringBody(fbName, Charset.forName("UTF-8")));
			multiPart.addPart("location", new StringBody(location, Charset.forName("UTF-8")));
			// File parts get fixed file names and MIME types whatever the local paths are called.
			multiPart.addPart("thumbnail", new FileBody(new File(imagePath), "thumbnail.jpg",
					"image/jpeg"));
			multiPart.addPart("video", new FileBody(new File(videoPath), "video.mp4", "video/mp4"));

			httppost.setEntity(multiPart);
			// Blocks while the entity streams, so progress callbacks fire on this worker thread;
			// the response then goes to handleResponse, and any exception from sending or handling
			// reaches the catch below.
			mHttpClient.execute(httppost, this);

		} catch (Exception e) {
			Log.e(TAG, e.toString());
			EventBus.getDefault().post(new Event.ErrorEvent(e.toString()));
		} finally {
			// Runs on success and failure alike, releasing this intent's connections before the
			// next intent builds a new client.
			mHttpClient.getConnectionManager().shutdown();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		trace("onDestroy");
	}

	protected void trace(Object... objects) {
		Log.i(TAG, Arrays.toString(objects));
	}

	/**
	 * Reads the whole body as a string and expects JSON with an "RS" key. For example
	 * {"RS":"OK","vid":"v1"} posts UploadCompleteEvent("v1"), while {"RS":"BUSY"} posts
	 * ErrorEvent("BUSY"). A body that is not JSON, or lacks "RS", or lacks "vid" when RS is OK,
	 * throws JSONException and posts its text as an error. The raw string is returned to execute.
	 */
	@Override
	public Object handleResponse(HttpResponse response) throws ClientProtocolException, IOException {
		HttpEntity entity = response.getEntity();
		String responseStr = EntityUtils.toString(entity);
		trace("handleResponse:" + responseStr);
		try {
			JSONObject json = new JSONObject(responseStr);
			String rs = json.getString("RS");
			if (rs.equals("OK")) {
				String vid = json.getString("vid");
				EventBus.getDefault().post(new Event.UploadCompleteEvent(vid));
			} else {
				EventBus.getDefault().post(new Event.ErrorEvent(rs));
			}
		} catch (JSONException e) {
			e.printStackTrace();
			EventBus.getDefault().post(new Event.ErrorEvent(e.toString()));
		}
		return responseStr;
	}

	@Override
	public void onProgressTransferred(float percentage) {
		Event.ProgressEvent event = new Event.ProgressEvent();
		event.progress = percentage;
		EventBus.getDefault().post(event);
		if (percentage == 1.0f) {
			trace("onProgressTransferred:" + percentage);
		}
	}
}
