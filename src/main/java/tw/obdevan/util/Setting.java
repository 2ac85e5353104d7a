/*
 * App-wide constants: server endpoints, preference keys, month names and recording length, plus a
 * helper that builds the avatar image URL from stored preferences.
 */
package tw.obdevan.util;

import android.content.Context;

import syderel.pipi.util.PreferenceUtil;

public class Setting {

	public static final String[] MONTHS = { "JANUARY", "FEBRUARY", "MARCH", "APRIL", "MAY", "JUNE",
			"JULY", "AUGUST", "SEPTEMBER", "OCTOBER", "NOVEMBER", "DECEMBER" };

	public static final String UPLOAD_URL = "http://www.project-site.example/api/upload.ashx";

	public static final String WEB_URL = "http://www.project-site.example/m/#/?id=";

	public static final String SHARE_URL = "http://www.project-site.example/?id=";

	public static final String FB_NAME = "fbName";

	public static final String FB_ID = "fbID";

	public static final String FIRST_POP_LEFT = "firstPopLeft";

	public static final String FB_ACCESS_TOKEN = "accessToken";

	public static final String GUEST_MODE = "guestMode";

	public static final int RECORD_TIME_S = 15;

	/**
	 * Milliseconds for MediaRecorder.setMaxDuration: 1000 * 15 = 15000.
	 */
	public static final int RECORD_TIME = 1000 * RECORD_TIME_S;

	/**
	 * Guest mode, read with a default of false, selects the fixed guest avatar; otherwise the
	 * stored FB_ID is placed into the profile-picture URL with type=large.
	 */
	public static String getFBImageURL(Context c) {
		boolean guestMode = PreferenceUtil.getBoolean(c, Setting.GUEST_MODE, false);
		String url;
		if (guestMode) {
			url = "http://www.project-site.example/images/avatar_guest.jpg";
		} else {
			String fbid = PreferenceUtil.getString(c, Setting.FB_ID);
			url = "https://graph.facebook.com/" + fbid + "/picture?type=large";
		}
		return url;
	}
}
