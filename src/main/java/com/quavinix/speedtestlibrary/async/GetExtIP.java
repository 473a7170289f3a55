/*
 * Looks up the device's public address in the background: doInBackground fetches the echo reply
 * over HTTP, and onPostExecute writes it into the Result and Constants on the main thread.
 */
package com.quavinix.speedtestlibrary.async;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.quavinix.speedtestlibrary.Constants;
import com.quavinix.speedtestlibrary.Result;

/**
 * Asks the address echo for the address this device is seen from, and stores it in the result and
 * in Constants.
 */
public class GetExtIP extends AsyncTask<Void, Void, String> {
	private static final String ECHO_URL = "http://myip.example/";

	private final Result result;

	public GetExtIP(Context context, Result result) {
		this.result = result;
	}

	@Override
	protected String doInBackground(Void... params) {
		try {
			// trim strips a trailing newline or spaces so that only the address is stored.
			return GetServer.fetch(ECHO_URL).trim();
		} catch (Exception e) {
			Log.w("GetExtIP", "No external address: " + e);
			// null tells onPostExecute to leave the Result and Constants as they were.
			return null;
		}
	}

	@Override
	protected void onPostExecute(String ip) {
		if (ip != null) {
			result.setClientExt(ip);
			Constants.setExtIP(ip);
		}
	}
}
