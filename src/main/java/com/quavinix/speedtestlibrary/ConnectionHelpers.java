package com.quavinix.speedtestlibrary;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

/**
 * Stateless helpers that read the current connection from system services. Every call queries them
 * afresh.
 */
public class ConnectionHelpers {
	private static final boolean DEBUG = false;

	private static SignalStrength signalStrength;

	/**
	 * updates the network settings such as network name, type, and speed
	 * 
	 * @param mContext
	 *            the context of the application
	 * @return a string array of length 3 of the network info: | network info[0]
	 *         is the network name if connected, "No Connection" otherwise | | |
	 *         network info[1] is the connection type if connected, "N/A"
	 *         otherwise | | | network info[2] is the connection speed if
	 *         connected, null otherwise |
	 */
	public static String[] updateConnection(Context mContext) {
		ConnectivityManager cm = (ConnectivityManager) mContext
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		String networkname = null;
		String networktype = null;
		String networkspeed = null;
		// A network that is still connecting is reported as connected. Types other than Wi-Fi and
		// mobile fall through with all three entries left null.
		if ((info != null) && (info.isConnectedOrConnecting())) {
			int type = info.getType();
			// network is wifi
			if (type == ConnectivityManager.TYPE_WIFI) {
				WifiManager mWifiManager = (WifiManager) mContext
						.getSystemService(Context.WIFI_SERVICE);
				WifiInfo mInfo = mWifiManager.getConnectionInfo();
				if (mInfo.getSSID() != null) {
					// Strips the quotes the platform puts around SSIDs, so "\"Home\"" becomes
					// "Home". Quotes inside the name turn into spaces.
					networkname = (mInfo.getSSID()).replace('\"', ' ').trim();
				}
				networktype = "Wifi";
				// network is mobile
			} else if (type == ConnectivityManager.TYPE_MOBILE) {
				TelephonyManager manager = (TelephonyManager) mContext
						.getSystemService(Context.TELEPHONY_SERVICE);
				networkname = manager.getNetworkOperatorName();
				int networkType = manager.getNetworkType();
				// Only EVDO rev. B and LTE count as 4G. Every other type, including unknown, is
				// reported as 3G.
				networkspeed = ((networkType == TelephonyManager.NETWORK_TYPE_EVDO_B || networkType == TelephonyManager.NETWORK_TYPE_LTE) ? "4G"
						: "3G");
				networktype = "Cellular";
			}
		} else {
			networkname = "No Connection";
			networktype = "N/A";
		}
		return new String[] { networkname, networktype, networkspeed };

	}

}
