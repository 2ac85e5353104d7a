/*
 * Shows a just-recorded video looping in a preview screen, along with the record time, today's
 * date, a profile name and picture, and a volume image passed in as bytes, and lets the user redo
 * or go on to upload. onCreate reads the intent extras, sizes the video view from the video's
 * first frame, and starts GPS once location permission is held. Each location fix starts a
 * background reverse-geocode request; the first reply that parses sets mAreaCity and stops GPS.
 * When the entry animation ends, playback starts and a second background task writes a JPEG
 * thumbnail and stores its path. The upload button passes the video path, thumbnail path and area
 * text to UploadActivity; either of the last two may still be null.
 */
package tw.obdevan.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Calendar;

import syderel.pipi.util.AnimatorUtil;
import syderel.pipi.util.FontUtil;
import syderel.pipi.util.PreferenceUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.obdevan.R;
import tw.obdevan.model.App;
import tw.obdevan.util.CameraHelper;
import tw.obdevan.util.GPSHelper;
import tw.obdevan.util.Setting;
import tw.obdevan.view.RectVideoView;

public class PreviewActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Intent extra keys: VIDEO_FILE_PATH and RECORD_TIME are read from the incoming intent, while
     * VIDEO_FILE_PATH, IMAGE_FILE_PATH and GPS_AREA_CITY are written for UploadActivity.
     */
    public static final String GPS_AREA_CITY = "gpsAreaCity";
    public static final String VIDEO_FILE_PATH = "videoFilePath";
    public static final String IMAGE_FILE_PATH = "imageFilePath";
    public static final String RECORD_TIME = "recordTime";
    @Bind(R.id.video_view)
    RectVideoView mVideoView;
    @Bind(R.id.img_volume)
    ImageView mIMGVolume;
    /**
     * Decoded from the "bitmap" extra in onCreate and recycled in onDestroy, after the image view
     * has let go of it.
     */
    private Bitmap mVolumeBitmap;
    private String mVideoFilePath;
    /**
     * Set on the background thread by SaveBitmapAsyncTask only after the JPEG is written, so it
     * stays null until then.
     */
    private String mImageFilePath;
    private GPSHelper mGPSHelper;
    /**
     * Area and city joined by a dot, as in "area.city". It stays null until a geocode reply
     * parses, and while it is null onResume keeps restarting GPS.
     */
    private String mAreaCity;


    /**
     * Lets onRequestPermissionsResult tell that a result belongs to this request.
     */
    private static final int PERMISSION_REQUEST_ID = 7258;
    private static final String[] PERMISSIONS = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preview);
        ButterKnife.bind(this);

        // The extras are read without a null check, so the caller must supply VIDEO_FILE_PATH,
        // RECORD_TIME and the "bitmap" byte array.
        final Bundle extras = getIntent().getExtras();
        mVideoFilePath = extras.getString(VIDEO_FILE_PATH);
        trace("mVideoFilePath", mVideoFilePath);

        mGPSHelper = new GPSHelper(this);
        // Every location update starts its own geocode request, so several can be in flight at
        // once; the first one that parses sets mAreaCity and stops further updates.
        mGPSHelper.setOnLocationChangedListener(new GPSHelper.OnLocationChangedListener() {
            @Override
            public void onLocationChanged(Location location) {

                String msg = "Latitude: " + location.getLatitude()
                        + "Longitude: " + location.getLongitude();
                trace(msg);


                String requestURL = "https://maps.googleapis.com/maps/api/geocode/json?&sensor=false&language=zh-TW&latlng="
                        + location.getLatitude() + "," + location.getLongitude();
                new GoogleAPILatLngToAddressAsyncTask().execute(requestURL);

            }
        });

        // The first frame is decoded only to learn the video's pixel size, which the view needs
        // for centre-crop scaling; the frame is recycled right after.
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        retriever.setDataSource(mVideoFilePath);
        Bitmap frame = retriever.getFrameAtTime();
        int videoWidth = frame.getWidth();
        int videoHeight = frame.getHeight();
        try {
            retriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
        frame.recycle();
        trace("video", videoWidth, videoHeight);
        Uri uri = Uri.parse(mVideoFilePath);
        mVideoView.setScreenMode(RectVideoView.ScaleType.CENTER_CROP);
        mVideoView.setVideoURI(uri);
        mVideoView.setOriginVideoSize(videoWidth, videoHeight);
        // Looping is set on each prepare, so the preview replays until the user leaves.
        mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mp.setLooping(true);
            }
        });

        final TextView recordTime = findViewById(R.id.txt_time);
        FontUtil.setTypeface(this, recordTime, "fonts/RefrigeratorDeluxe.ttf");
        recordTime.setText(extras.getString(RECORD_TIME));


        TextView fbName = findViewById(R.id.txt_fb_name);
        fbName.setText(PreferenceUtil.getString(this, Setting.FB_NAME));
        ImageView fbImg = findViewById(R.id.img_fb);
        App.load(Setting.getFBImageURL(this), fbImg);

        findViewById(R.id.btn_finish_reset).setOnClickListener(this);
        findViewById(R.id.btn_finish_upload).setOnClickListener(this);


        // Setting.MONTHS is indexed by Calendar.MONTH, which runs from 0 for January to 11 for
        // December, so it needs twelve entries in that order; the year goes on a second line.
        Calendar calendar = Calendar.getInstance();
        TextView tvDate = findViewById(R.id.txt_date);
        tvDate.setText(Setting.MONTHS[calendar.get(Calendar.MONTH)] + " " + calendar.get(Calendar.DAY_OF_MONTH) + "\n" +
                calendar.get(Calendar.YEAR));
        FontUtil.setTypeface(this, tvDate, "fonts/RefrigeratorDeluxe.ttf");


        final byte[] volumeArray = extras.getByteArray("bitmap");
        mVolumeBitmap = BitmapFactory.decodeByteArray(volumeArray, 0, volumeArray.length);
        mIMGVolume.setImageBitmap(mVolumeBitmap);


        // If permission is missing, checkPermissions has already asked for it, and GPS starts
        // later from onRequestPermissionsResult instead.
        if (checkPermissions()) {
            mGPSHelper.start();
        }

    }

    /**
     * Below Android 6.0 this returns true at once. On newer versions the first denied permission
     * sends one request for the whole PERMISSIONS list and returns false; it returns true only
     * when every entry is already granted.
     */
    private boolean checkPermissions() {
        trace("checkPermissions");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {


            for (int i = 0; i < PERMISSIONS.length; i++) {

                int permission = checkSelfPermission(PERMISSIONS[i]);
                trace(PERMISSIONS[i], permission);
                if (permission == PackageManager.PERMISSION_DENIED) {
                    requestPermissions(PERMISSIONS, PERMISSION_REQUEST_ID);
                    return false;
                }
            }

            return true;//has permission
        } else { // 6.0 下，不檢查
            return true;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        trace("onRequestPermissionsResult", requestCode);
        trace(permissions);
        trace(grantResults);

        switch (requestCode) {
            case PERMISSION_REQUEST_ID:
                // GPS starts only when every returned result is PERMISSION_GRANTED; if either fine
                // or coarse location is denied, isGranted is false and GPS stays off.
                boolean isGranted = true;
                for (int i = 0; i < permissions.length; i++) {
                    isGranted &= grantResults[i] == PackageManager.PERMISSION_GRANTED;
                }

                if (isGranted) {
                    mGPSHelper.start();
                }
                break;
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // onPause stops GPS, so it goes on again until an area is found.
        if (mAreaCity == null) {
            mGPSHelper.start();
        }
        AnimatorUtil.animatorAlphaIn(AnimatorUtil.Direction.Bottom, findViewById(R.id.txt_wrap), 50);
        // Playback and thumbnail saving wait until the finish panel's animation completes; this
        // runs on every resume, so each resume writes a new thumbnail.
        AnimatorUtil.animatorAlphaIn(AnimatorUtil.Direction.Bottom, findViewById(R.id.record_finish_wrap), 50).done(new Runnable() {
            public void run() {
                mVideoView.requestFocus();
                mVideoView.start();

                new SaveBitmapAsyncTask().execute(mVideoFilePath);


            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stopping GPS and playback here is why onResume restarts GPS and the animation callback
        // restarts the video.
        mGPSHelper.stop();
        if (mVideoView.isPlaying()) {
            mVideoView.stopPlayback();
        }
    }

    @Override
    protected void onDestroy() {
        // The view drops the bitmap before it is recycled below, so it never draws a recycled
        // bitmap.
        mIMGVolume.setImageBitmap(null);
        super.onDestroy();

        if (mVolumeBitmap != null
                && !mVolumeBitmap.isRecycled()) {
            mVolumeBitmap.recycle();
            mVolumeBitmap = null;
        }
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(-1, -1);
    }

    public void onClick(View view) {
        // A second tap before the screen closes would start a second upload.
        if (isFinishing()) {
            return;
        }
        switch (view.getId()) {
            case R.id.btn_finish_reset:
                trackEvent("redo");
                finish();
                break;
            case R.id.btn_finish_upload:
                trackEvent("upload");
                // The video path is read again from the launching intent, while mImageFilePath and
                // mAreaCity are passed as they stand now, possibly null.
                final Intent intent = new Intent(this, UploadActivity.class);
                intent.putExtra(VIDEO_FILE_PATH, getIntent().getExtras().getString(VIDEO_FILE_PATH));
                intent.putExtra(IMAGE_FILE_PATH, mImageFilePath);
                intent.putExtra(GPS_AREA_CITY, mAreaCity);

                startActivity(intent);
                finish();
                break;
        }
    }

    /**
     * The string argument is not read; the task uses mVideoFilePath directly. It returns false if
     * the output file cannot be opened or written, and mImageFilePath then stays unchanged.
     */
    class SaveBitmapAsyncTask extends AsyncTask<String, Void, Boolean> {
        @Override
        protected Boolean doInBackground(String... strings) {

            Bitmap thumbBMP = ThumbnailUtils.createVideoThumbnail(
                    mVideoFilePath, MediaStore.Images.Thumbnails.FULL_SCREEN_KIND);

            // If a file already exists at the returned path, it is deleted before writing so the
            // new JPEG replaces it.
            File imageFile = CameraHelper.getOutputMediaFile(CameraHelper.MEDIA_TYPE_IMAGE);
            if (imageFile.exists()) {
                imageFile.delete();
            }
            FileOutputStream out;
            try {
                out = new FileOutputStream(imageFile);
                // JPEG quality 88 on a 0 to 100 scale.
                thumbBMP.compress(Bitmap.CompressFormat.JPEG, 88, out);
                out.flush();
                out.close();
                mImageFilePath = imageFile.toString();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                return false;
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
            return true;

        }

        @Override
        protected void onPostExecute(Boolean saved) {
            super.onPostExecute(saved);
            if (saved) {
                trace("Video Thumb SaveComplete");
            }
        }
    }


    /**
     * Reverse-geocodes one coordinate pair: doInBackground fetches the JSON text, and
     * onPostExecute, on the UI thread, parses it and updates the area label.
     */
    class GoogleAPILatLngToAddressAsyncTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... strings) {
            String data = null;
            try {
                // downloadUrl returns an empty string when the request fails inside its try block,
                // so this result is null only when closing the stream throws.
                data = downloadUrl(strings[0]);
            } catch (IOException e) {
                e.printStackTrace();
            }
            return data;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // An empty body passes this check and then fails in the JSONObject constructor; the
            // JSONException is caught, so nothing changes and GPS keeps running.
            if (s != null) {
                trace("onPostExcute", s);

                try {
                    JSONObject json = new JSONObject(s);
                    String status = json.getString("status");
                    if (status.equals("OK")) {
                        JSONArray results = json.optJSONArray("results");
                        if (results.length() > 0) {
                            JSONArray components = results.getJSONObject(0).getJSONArray("address_components");
                            // Area and city are counted from the end of the first result's
                            // component list: with 6 components, area is index 3 and city is index
                            // 2. With fewer than 4 components, mAreaCity stays null and GPS stays
                            // on.
                            if (components.length() >= 4) {
                                String area = components.getJSONObject(components.length() - 3).getString("long_name");
                                String city = components.getJSONObject(components.length() - 4).getString("long_name");
                                trace(area, city);
                                mAreaCity = area + "." + city;
                                final TextView areaCityTextView = findViewById(R.id.txt_area);
                                areaCityTextView.setText(mAreaCity);
                                mGPSHelper.stop();
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }

        /**
         * Reads the whole response body line by line into one string, dropping the line breaks,
         * which JSON parsing tolerates. Any exception during connecting or reading is logged and
         * leaves data as "". An IOException from closing the stream in finally goes to the caller
         * and skips the disconnect.
         */
        private String downloadUrl(String strUrl) throws IOException {
            String data = "";
            InputStream iStream = null;
            HttpURLConnection urlConnection = null;
            try {
                URL url = new URL(strUrl);

                urlConnection = (HttpURLConnection) url.openConnection();

                urlConnection.connect();

                iStream = urlConnection.getInputStream();

                BufferedReader br = new BufferedReader(new InputStreamReader(iStream));

                StringBuffer sb = new StringBuffer();

                String line = "";
                while ((line = br.readLine()) != null) {
                    sb.append(line);
                }

                data = sb.toString();

                br.close();

            } catch (Exception e) {
                Log.d("Exception", e.toString());
            } finally {
                if (iStream != null) {
                    iStream.close();
                }
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }
            return data;
        }
    }
}
