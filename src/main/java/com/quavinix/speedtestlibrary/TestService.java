package com.quavinix.speedtestlibrary;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Reports test progress to listeners by broadcasting INTENT_UPDATE_STATUS with an EXTRA_STATUS
 * code.
 */
public class TestService extends Service {
	private static final boolean DEBUG = false;

	// broadcast variables
	// broadcast and handler id's
	/**
	 * broadcast intent for updating current status
	 */
	public static final String INTENT_UPDATE_STATUS = "com.quavinix.speedtestlibrary.UpdateStatus";
	
	/**
	 * Key for the status of the service
	 */
	public static final String EXTRA_STATUS = "status";
	
	public static final int STATUS_PREPARING = 0;
	public static final int STATUS_UPLOADING = 1;
	public static final int STATUS_DOWNLOADING = 2;
	public static final int STATUS_COMPLETE = 3;
	public static final int STATUS_ERROR = 4;
	
	
	/**
	 * Shared across instances and created in onCreate. Calling uploading, downloading or complete
	 * before that throws a NullPointerException.
	 */
	private static Intent intent;
	private final static String mTAG = "TestService";
	
	@Override
	public IBinder onBind(Intent intent) {
		// service not continuously bound so returning null
		return null;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		intent = new Intent(INTENT_UPDATE_STATUS);
	}
	
	@Override
	public void onStart(Intent intent, int startId) {
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	/**
	 * Each call overwrites the status extra on the same intent, then sends a copy, so a broadcast
	 * not yet delivered keeps its own status.
	 */
	public void uploading() {
		TestService.intent.putExtra(EXTRA_STATUS, STATUS_UPLOADING);
		sendBroadcast(new Intent(TestService.intent));

	}
	
	public void downloading() {
		TestService.intent.putExtra(EXTRA_STATUS, STATUS_DOWNLOADING);
		sendBroadcast(new Intent(TestService.intent));

	}

	public void complete() {
		TestService.intent.putExtra(EXTRA_STATUS, STATUS_COMPLETE);
		sendBroadcast(new Intent(TestService.intent));

	}

}
