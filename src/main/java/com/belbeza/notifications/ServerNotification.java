/*
 * Sends fire-and-forget tracking calls about push and local notifications to fixed HTTP endpoints.
 * sendPushTracking and trackEDMSLocalNotification run on AsyncTask's shared executor. They fetch
 * the app ID, the Android ID and, for local events, the advertising ID through ContextUtils, and
 * pass them as query pairs to sendGetRequest. sendPostRequest is a static helper that form-encodes
 * its rows with getQuery. Network failures are only logged, the response body is never read, and
 * nothing is returned to callers.
 */
package com.belbeza.notifications;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.util.Pair;

import com.belbeza.utils.ContextUtils;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ServerNotification {
	private static final String TRACKPUSH_URL = "https://push-tracking.example/save_pushes.php";
	private static final String TRACK_SCHEDULE_LOCAL_URL = "https://event-tracking.example/events/local/send";
	public static final String TRACK_EVENT_CD_OPEN = "OPEN_PUSH";
	public static final String TRACK_EVENT_CD_SEND = "SEND_PUSH";
	/**
	 * Created eagerly; get() still recreates the instance if this field is null.
	 */
	private static ServerNotification instance = new ServerNotification();
	private static final String TAG = "Belbeza ServerNotif";

	private ServerNotification() {
	}

	public static ServerNotification get() {
		if (instance == null) {
			instance = new ServerNotification();
		}
		return instance;
	}

	public void sendNewRegistration(Context context, final String gcmID) {
		Log.w(TAG, "sendNewRegistration has been deprecated.");
	}

	public void sendGetRequest(final String strUrl, final String... params) {
		try {
			Uri.Builder uriBuilder = Uri.parse(strUrl).buildUpon();
			// params are flat name/value pairs, so ("a","1","b","2") gives ?a=1&b=2. With an odd
			// count the last name is dropped, because i starts at 1 and steps by 2: for three
			// params only i=1 runs.
			for (int i = 1; i < params.length; i += 2) {
				uriBuilder.appendQueryParameter(params[i - 1], params[i]);
			}
			URL url = new URL(uriBuilder.build().toString());
			HttpURLConnection con = (HttpURLConnection) url.openConnection();
			con.setDoInput(true);
			con.setConnectTimeout(10000);
			con.setReadTimeout(10000);
			con.connect();
			// Opening and closing the input stream is what sends the request and waits for the
			// status. A status of 400 or above makes getInputStream throw an IOException, which is
			// logged below.
			con.getInputStream().close();
			con.disconnect();
			Log.d(TAG, "GET URL: " + strUrl);
		} catch (IOException e) {
			Log.w(TAG, e);
		}
	}

	/**
	 * In each row, [0] is the name and [1] the value, and extra entries are ignored. A row shorter
	 * than two entries throws ArrayIndexOutOfBoundsException, which this method does not catch.
	 */
	public static void sendPostRequest(final String strUrl, String[][] params) {
		try {
			URL url = new URL(strUrl);
			HttpURLConnection con = (HttpURLConnection) url.openConnection();
			con.setDoInput(true);
			con.setConnectTimeout(10000);
			con.setReadTimeout(10000);
			con.setRequestMethod("POST");
			con.setDoOutput(true);
			List<Pair<String, String>> nameValuePairs = new ArrayList<Pair<String, String>>();
			for (int i = 0; i < params.length; i++) {
				nameValuePairs.add(new Pair<String, String>(params[i][0], params[i][1]));
			}

			// getOutputStream already opens the connection, so the later connect() call has no
			// further effect.
			OutputStream os = con.getOutputStream();
			BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
			writer.write(getQuery(nameValuePairs));
			writer.flush();
			writer.close();
			os.close();

			con.connect();
			con.getInputStream().close();
			con.disconnect();
			Log.d(TAG, "POST URL: " + strUrl);
		} catch (IOException e) {
			Log.w(TAG, e);
		}
	}

	/**
	 * Builds an application/x-www-form-urlencoded body. For example, [("a b","1"),("c","&")] gives
	 * a+b=1&c=%26, and an empty list gives an empty string.
	 */
	private static String getQuery(List<Pair<String, String>> params) throws UnsupportedEncodingException {
		StringBuilder result = new StringBuilder();
		boolean first = true;

		for (Pair<String, String> pair : params) {
			if (first)
				first = false;
			else
				result.append("&");

			result.append(URLEncoder.encode(pair.first, "UTF-8"));
			result.append("=");
			result.append(URLEncoder.encode(pair.second, "UTF-8"));
		}

		return result.toString();
	}

	public void sendPushTracking(final Context context, final String pushID, final String eventCd) {
		// The request runs off the caller's thread, so processMessage returns before it goes out.
		// ContextUtils.get is called inside the task with the captured context.
		AsyncTask.execute(new Runnable() {
			@Override
			public void run() {
				ContextUtils utils = ContextUtils.get(context);
				sendGetRequest(TRACKPUSH_URL, "appid", utils.getAppID(), "uid", utils.getLegacyDeviceId(), "pushid", pushID, "event_cd", eventCd);
			}
		});
	}

	public void trackEDMSLocalNotification(final Context context, Map<String, Object> data) {
		final String eventTypeId;
		String tmpEventTypeId = null;
		// eventTypeId is the value's toString(), or null when the key is absent. The final copy
		// lets the runnable capture it.
		if (data.containsKey("eventTypeId")) {
			tmpEventTypeId = data.get("eventTypeId").toString();
		}
		eventTypeId = tmpEventTypeId;

		AsyncTask.execute(new Runnable() {
			@Override
			public void run() {
				ContextUtils utils = ContextUtils.get(context);
				sendGetRequest(TRACK_SCHEDULE_LOCAL_URL, "appid", utils.getAppID(), "uid", utils.getLegacyDeviceId(), "idfa",
						utils.getAdvertisingId(), "eventTypeId", eventTypeId);
			}
		});
	}
}
