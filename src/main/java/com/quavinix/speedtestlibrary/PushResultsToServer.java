/*
 * Sends one finished speed test to a results server and reads back star ratings. The constructor
 * copies a Result, the app Context and a SignalStrength into fields, converting units, dates and
 * the network type on the way. run() turns those fields into JSON, posts it and stores the rating
 * fields from the reply. getStarResult() then wraps those fields, so it only shows server ratings
 * after run() has finished.
 */
package com.quavinix.speedtestlibrary;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Build;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class PushResultsToServer {
	/**
	 * run() sends every POST to this endpoint.
	 */
	final String URL = "https://speedresults.example/submit/speed_result.php";

	private static final boolean DEBUG = false;

	/**
	 * toJSon writes these same names as string literals, so renaming a constant here does not
	 * change the JSON that is posted.
	 */
	private static final String KEY_TEST_DATE = "tested_date";
	private static final String KEY_DOWNLOAD_TIME = "download_time";
	private static final String KEY_DOWNLOAD_AMOUNT = "download_bytes";
	private static final String KEY_DOWNLOAD_RATE = "download_rate";
	private static final String KEY_UPLOAD_TIME = "upload_time";
	private static final String KEY_UPLOAD_AMOUNT = "upload_bytes";
	private static final String KEY_UPLOAD_RATE = "upload_rate";
	private static final String KEY_SEVER_URL = "server_url";
	private static final String KEY_SERVER_CITY = "server_city";
	private static final String KEY_SERVER_COUNTRY = "server_country";
	private static final String KEY_SERVER_IP = "server_ip";
	private static final String KEY_INTERNAL_IP = "client_ip";
	private static final String KEY_EXTERNAL_IP = "client_ext_ip";
	private static final String KEY_LAT = "client_lat";
	private static final String KEY_LONG = "client_lng";
	private static final String KEY_HOSTNAME = "client_host";
	private static final String KEY_INTERFACE = "interface";
	private static final String KEY_SSID = "ssid";
	private static final String KEY_HOPS = "hops";
	private static final String KEY_PING = "ping";
	private static final String KEY_DEVICE = "device";
	private static final String KEY_OS = "os";
	private static final String KEY_APP_VERSION = "app_version";
	private static final String KEY_CARRIER = "carrier";
	private static final String KEY_GSM_SIGNAL_STRENGTH = "gsm_signal_strength";
	private static final String KEY_GSM_BIT_ERROR_RATE = "gsm_bit_error_rate";
	private static final String KEY_CFUUID = "CFUUID";
	private static final String KEY_IS_GSM = "is_gsm";
	private static final String KEY_CDMA_DBM_KEY = "cdma_dbm";
	private static final String KEY_CDMA_ECIO_KEY = "cdma_ecio";
	private static final String KEY_EVDO_DBM_KEY = "evdo_dbm";
	private static final String KEY_EVDO_ECIO_KEY = "evdo_ecio";
	private static final String KEY_EVDO_SNR_KEY = "evdo_snr";

	/**
	 * run() reads the server's reply with these names.
	 */
	private static final String KEY_STAR_UPLOAD = "star_upload";
	private static final String KEY_STAR_DOWNLOAD = "star_download";
	private static final String KEY_STAR_OVERALL = "star_overall";
	private static final String KEY_STAR_TEXT_UPLOAD = "text_upload";
	private static final String KEY_STAR_TEXT_DOWNLOAD = "text_download";
	private static final String KEY_STAR_TEXT_OVERALL = "text_overall";
	private static final String KEY_STAR_TEXT_ACCOMPANY = "text_accompany";

	// Android specific
	private String testDate;
	private double ping;
	private double downloadTime;
	private double downloadRate;
	private double uploadTime;
	private double uploadRate;
	private int downloadAmount;
	private int uploadAmount;
	private String serverCity;
	private int hops;
	private String device;
	private String os;
	private String appVersion;
	private String carrier;
	private int gsmSignalStrength;
	private int gsmBitErrorRate;
	private int cdmaDbm;
	private int cdmaEcio;
	private int evdoDbm;
	private int evdoEcio;
	private int evdoSnr;
	private boolean isGsm;

	private String ip; /* Internal IP Address */
	private String ext_ip; /* External IP Address */
	private double lat; /* Latitude */
	private double lng; /* Longitude */
	private String host; /* Hostname */
	/**
	 * Holds 2 for a Wi-Fi network and 3 for any other type, as set by convertToSqlInterface.
	 */
	private int interfacE; /* Connection Interface */
	private String ssid; /* SSID */

	// Server related
	private String serverUrl;
	private String serverCountry;
	private String serverIp;

	// CFUUID
	private String cfuuid;

	// Rating calculated from server.
	private double starUpload;
	/**
	 * run() sets these only from a parsed reply, so they stay 0 and null until then.
	 */
	private double starDownload;
	private double starOverall;
	private String starTextUpload;
	private String starTextDownload;
	private String starTextOverall;
	private String starTextAccompany;

	private static final String TAG = "PushResultsToServer";
	private Context applicationContext;

	public PushResultsToServer(Result result, Context mContext, SignalStrength s) {

		/* Timestamp of test */
		applicationContext = mContext;
		// A null or unparsable date string falls back to the current time here, so testDate is not
		// left empty.
		testDate = convertToMySQLTime(result.getDateTime());
		/* Ping */
		ping = result.getPingTime();
		downloadTime = result.getTimeDown();
		uploadTime = result.getTimeUp();

		// Rates are taken as Mbit/s and stored as bytes per second, while amounts are taken as MB
		// and stored as bytes.
		downloadRate = mbitsToBytes(result.getDownload());
		uploadRate = mbitsToBytes(result.getUpload());
		downloadAmount = mbytesToBytes(result.getDataDown());
		uploadAmount = mbytesToBytes(result.getDataUp());

		hops = result.getTraceHops();
		serverCity = result.getServer();

		ip = result.getClientIP();
		ext_ip = result.getClientExt();
		lat = result.getLatitude();
		lng = result.getLongitude();

		// Create system stuff
		os = "Android OS " + Build.VERSION.RELEASE;
		device = "Android " + Build.MODEL;
		// convertToSqlInterface calls equalsIgnoreCase on the network type, so a Result with a
		// null type throws a NullPointerException here.
		interfacE = convertToSqlInterface(result.getNetworkType());
		// getCarrierName and getVersionNumber both read applicationContext, which is why that
		// field is assigned first in the constructor.
		carrier = getCarrierName();
		// An SSID is only sent for Wi-Fi. Any other interface gets an empty string.
		if (interfacE == 2) /* If wifi network */
			ssid = result.getNetworkName();
		else
			ssid = ""; /* If mobile network */

		// These fields always go to the server as empty strings, because nothing else in this
		// class sets them.
		serverCountry = "";
		host = "";
		appVersion = getVersionNumber();
		cfuuid = "";
		serverUrl = "";
		serverIp = "";

		// Signal strength
		gsmSignalStrength = s.getGsmSignalStrength();
		gsmBitErrorRate = s.getGsmBitErrorRate();
		cdmaDbm = s.getCdmaDbm();
		cdmaEcio = s.getCdmaEcio();
		evdoDbm = s.getEvdoDbm();
		evdoEcio = s.getEvdoEcio();
		evdoSnr = s.getEvdoSnr();
		isGsm = s.isGsm();
		Log.d(TAG, signalToString());
	}

	/**
	 * Does blocking network I/O, so call it off the main thread. A JSON build failure skips the
	 * post, and transport errors are logged. When anything fails, the star fields keep
	 * their prior values, which start as 0 and null.
	 */
	public void run() {
		// Build JSON from result
		JSONObject json;
		// The flag stays false when toJSon throws, and in that case nothing is posted.
		boolean buildSuccessful = false;
		json = null;
		try {
			json = this.toJSon();
			buildSuccessful = true;
		} catch (JSONException e) {
		}

		// Send JSON to server
		if (buildSuccessful && (json != null)) {
			try {

				// The connect and read timeouts are set.
				int TIMEOUT_MILLISEC = 10000; // =10sec
				// Both the connect timeout and the socket read timeout are 10 seconds, so a dead
				// server blocks this thread for about that long per phase, not forever.
				HttpClient client = new DefaultHttpClient();
				HttpConnectionParams
						.setConnectionTimeout(client.getParams(),
								TIMEOUT_MILLISEC);
				HttpConnectionParams.setSoTimeout(client.getParams(), TIMEOUT_MILLISEC);
				HttpPost request = new HttpPost(URL);
				StringEntity se = new StringEntity(json.toString());
				se.setContentType(new BasicHeader(HTTP.CONTENT_TYPE,
						"application/json"));
				request.setEntity(se);
				// The status code is not checked. An error page body is parsed like any other
				// reply and ends in the JSONException catch below.
				HttpResponse response = client.execute(request);

				// Save data from response into starJson
				HttpEntity resEntity = response.getEntity();
				// Reads the whole reply body into one string before parsing it.
				String starJsonString = EntityUtils.toString(resEntity);
				// The getters throw at the first missing or mistyped key. Fields assigned before
				// that point keep their new values and later ones keep their old values, so a
				// reply that has only star_upload updates starUpload alone.
				try {
					JSONObject starJson = new JSONObject(starJsonString);
					starUpload = starJson.getDouble(KEY_STAR_UPLOAD);
					starDownload = starJson.getDouble(KEY_STAR_DOWNLOAD);
					starOverall = starJson.getDouble(KEY_STAR_OVERALL);
					starTextUpload = starJson.getString(KEY_STAR_TEXT_UPLOAD);
					starTextDownload = starJson
							.getString(KEY_STAR_TEXT_DOWNLOAD);
					starTextOverall = starJson.getString(KEY_STAR_TEXT_OVERALL);
					starTextAccompany = starJson
							.getString(KEY_STAR_TEXT_ACCOMPANY);

				} catch (JSONException e) {
					// A failed parse is only logged, and getStarResult then reports whatever the
					// star fields hold.
					Log.e(TAG, "starJson not created/parsed successfully.");
					e.printStackTrace();
				}
			} catch (UnsupportedEncodingException e) {
				// UnsupportedEncodingException and ClientProtocolException both extend
				// IOException, so their catches must stay before the IOException catch or the
				// class will not compile.
				Log.e(TAG, "Result not posted: " + e);
			} catch (ClientProtocolException e) {
				Log.e(TAG, "Result not posted: " + e);
			} catch (IOException e) {
				Log.e(TAG, "Result not posted: " + e);
			}
		}

	}

	/**
	 * org.json throws JSONException when a double is NaN or infinite, so a NaN ping or rate makes
	 * run() skip the whole post. Each key matches a KEY_ constant's text.
	 */
	private JSONObject toJSon() throws JSONException {
		JSONObject json = new JSONObject();
		json.put("tested_date", testDate);
		json.put("CFUUID", cfuuid);
		json.put("ping", ping);
		json.put("download_time", downloadTime);
		json.put("download_bytes", downloadAmount);
		json.put("download_rate", downloadRate);
		json.put("upload_time", uploadTime);
		json.put("upload_bytes", uploadAmount);
		json.put("upload_rate", uploadRate);
		json.put("server_url", serverUrl);
		json.put("server_city", serverCity);
		json.put("server_country", serverCountry);
		json.put("server_ip", serverIp);
		json.put("client_ip", ip);
		json.put("client_ext_ip", ext_ip);
		json.put("client_lat", lat);
		json.put("client_lng", lng);
		json.put("client_host", host);
		json.put("interface", interfacE);
		json.put("ssid", ssid);
		json.put("hops", hops);
		json.put("device", device);
		json.put("os", os);
		json.put("app_version", appVersion);

		// A null carrier is left out of the JSON entirely instead of being sent as an empty
		// string.
		if (carrier != null) {
			json.put("carrier", carrier);
		}

		// Telephony Manager stuff
		Log.d(TAG, this.signalToString());
		json.put("gsm_signal_strength", gsmSignalStrength);
		json.put("gsm_bit_error_rate", gsmBitErrorRate);
		json.put("is_gsm", isGsm);
		json.put("cdma_dbm", cdmaDbm);
		json.put("cdma_ecio", cdmaEcio);
		json.put("evdo_dbm", evdoDbm);
		json.put("evdo_ecio", evdoEcio);
		json.put("evdo_snr", evdoSnr);

		return json;
	}

	/**
	 * Every server star value is halved. For example, a reply with star_overall 7 gives 3.5. If
	 * run() has not succeeded, the stars come out as 0 and the texts as null, and StarResult turns
	 * those null texts into empty strings.
	 */
	public StarResult getStarResult() {
		return new StarResult(starUpload / 2, starDownload / 2,
				starOverall / 2, starTextUpload, starTextDownload,
				starTextOverall, starTextAccompany);
	}

	/**
	 * The match ignores case, so "Wifi" and "WIFI" both give 2. Every other value, including
	 * "Cellular", gives 3.
	 */
	private int convertToSqlInterface(String networkType) {
		int networkTypeInt;
		if (networkType.equalsIgnoreCase("wifi"))
			networkTypeInt = 2;
		else
			networkTypeInt = 3;
		return networkTypeInt;
	}

	/**
	 * Returns "not available" when the package manager cannot find this app's own package.
	 */
	private String getVersionNumber() {
		PackageManager manager = applicationContext.getPackageManager();
		String appName = applicationContext.getPackageName();
		PackageInfo info;
		String version = "not available";
		try {
			info = manager.getPackageInfo(appName, 0);
			version = info.versionName;
		} catch (NameNotFoundException e) {
		}
		return version;
	}

	/**
	 * Any exception while getting the operator name leaves carrier null. An empty name also
	 * becomes null, so toJSon leaves the key out.
	 */
	private String getCarrierName() {
		String carrier = null;
		try {
			TelephonyManager telManager = (TelephonyManager) applicationContext
					.getSystemService(Context.TELEPHONY_SERVICE);
			carrier = telManager.getNetworkOperatorName();
		} catch (Exception e) {
			// do nothing
		}
		// Use null when passing to server if we don't have carrier
		if (carrier != null && carrier.equals("")) {
			carrier = null;
		}
		return carrier;
	}

	/**
	 * Reads the date as month-day-year and writes it as year-month-day with a 24-hour time. The
	 * returned string is empty only if the outer NullPointerException catch runs.
	 */
	@SuppressLint("SimpleDateFormat")
	private String convertToMySQLTime(String androidTime) {
		/* Output of string to MySQL DateTime format */
		SimpleDateFormat outputFormat = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss");
		String output = "";
		try {
			/* Input time in MM-dd-yyyy HH:mm:ss; current time if missing or unparsable */
			Date inputDate = new Date();
			String android = "MM-dd-yyyy HH:mm:ss";
			SimpleDateFormat inputFormat = new SimpleDateFormat(android);
			try {
				if (androidTime != null) {
					inputDate = inputFormat.parse(androidTime);
				}
			} catch (ParseException e) {
			}
			output = outputFormat.format(inputDate);
		} catch (NullPointerException e) {
		}
		return output;
	}

	/**
	 * One Mbit/s is 1000 kbit and each kbit is 125 bytes, so 8 Mbit/s gives 8 × 1000 × 125 =
	 * 1,000,000 bytes per second.
	 */
	private double mbitsToBytes(double speed) {
		Double returnDouble = (speed) * 1000.0 * 125.0;
		return returnDouble;
	}

	/**
	 * Uses binary megabytes, so 2.5 MB gives 2.5 × 1048576 = 2621440 bytes. The cast of the
	 * rounded long to int keeps only the low 32 bits, so 2048 MB or more wraps around.
	 */
	private int mbytesToBytes(double speed) {
		double returnDouble = speed * 1024.0 * 1024.0;
		return (int) Math.round(returnDouble);
	}

	/**
	 * Gives one labelled line per signal reading. Both the constructor and toJSon write this to
	 * the debug log.
	 */
	public String signalToString() {

		String output = "Cdma Dbm: " + cdmaDbm + "\n" + "Cdma Ecio: "
				+ cdmaEcio + "\n" + "EVDO Dbm: " + evdoDbm + "\n"
				+ "EVDO Ecio: " + evdoEcio + "\n" + "EVDO Snr: " + evdoSnr
				+ "\n" + "Is GSM: " + isGsm + "\n"
				+ "GSM Bit Error Rate: " + gsmBitErrorRate + "\n"
				+ "GSM Signal Strength: " + gsmSignalStrength + "\n";

		return output;
	}

}
