/*
 * Finds an NDT test server over HTTP: doInBackground builds the locator query and fetches and
 * parses its JSON off the main thread, and onPostExecute hands the two-element answer to the
 * static delegate. fetch is also used by GetExtIP for plain GET requests.
 */
package com.quavinix.speedtestlibrary.async;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Asks the server locator for an NDT server, for the given metro code or, when it is null, the
 * nearest one, and hands its address and city to the delegate.
 */
public class GetServer extends AsyncTask<Void, Void, String[]> {
	/**
	 * Static, so one listener serves every instance; it must be assigned before a task finishes,
	 * because onPostExecute calls it without a null check.
	 */
	public static ServerResponse delegate = null;

	private static final String LOCATOR_URL = "http://locator.example/ndt?format=json";
	private static final String TAG = "GetServer";
	private static final int TIMEOUT_MILLISEC = 10000;

	private final String metroCode;

	public GetServer(Activity activity, Context context, String metroCode) {
		this.metroCode = metroCode;
	}

	@Override
	protected String[] doInBackground(Void... params) {
		String[] server = new String[2];
		try {
			String url = LOCATOR_URL;
			if (metroCode != null) {
				// The metro code is URL-encoded so that spaces or symbols cannot break the query;
				// the base URL already has a '?', hence the '&'.
				url += "&metro=" + URLEncoder.encode(metroCode, "UTF-8");
			}
			JSONObject json = new JSONObject(fetch(url));
			// Only the first address of the "ip" array is used; a missing key, an empty array or a
			// non-JSON body throws and lands in the catch.
			server[0] = json.getJSONArray("ip").getString(0);
			server[1] = json.getString("city");
		} catch (Exception e) {
			Log.w(TAG, "No server found: " + e);
			// Both slots are reset, so a half-parsed answer, such as an address found but no city,
			// is never passed on.
			server[0] = null;
			server[1] = null;
		}
		return server;
	}

	@Override
	protected void onPostExecute(String[] server) {
		delegate.serverInformation(server);
	}

	/**
	 * The body of a GET of url as text. Any answer but 200 throws.
	 */
	static String fetch(String url) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		// The connect and each read wait at most 10 s, so an unresponsive locator fails instead of
		// hanging the task.
		connection.setConnectTimeout(TIMEOUT_MILLISEC);
		connection.setReadTimeout(TIMEOUT_MILLISEC);
		try {
			// getResponseCode sends the request; a redirect or an error status throws here rather
			// than returning an error page as the body.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + connection.getResponseCode() + " from " + url);
			}
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int n;
			// Reads 4 KiB chunks until end of stream, then decodes the whole body at once, so a
			// multi-byte UTF-8 character split across two chunks still decodes correctly.
			while ((n = in.read(buffer)) != -1) {
				body.write(buffer, 0, n);
			}
			return body.toString("UTF-8");
		} finally {
			// Runs on success and on every throw, releasing the connection.
			connection.disconnect();
		}
	}
}
