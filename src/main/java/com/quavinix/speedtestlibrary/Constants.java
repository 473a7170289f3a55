/*
 * Holds app-wide state in static fields, reached through static getters and setters, so every
 * caller reads and overwrites one shared copy of the chosen server, the quit and testing flags,
 * the coordinates, the external IP, the connection type and the selected tab.
 */
package com.quavinix.speedtestlibrary;

public class Constants {
	/**
	 * Each static field keeps its initializer value until a setter changes it or an instance is
	 * constructed.
	 */
	private static String serverCity = null;
	private static int serverNumber = 0;
	private static boolean quit = false;
	private static boolean testing = false;

	private static double longitude = 0;
	private static double latitude = 0;

	private static String extIP;
	private static String connectionType = null;

	private static int selectedTab = 0;


	public static final boolean IS_GOOGLE_PLAY = false;

	public Constants() {
		serverCity = null;
		serverNumber = 0;
		quit = false;
		testing = false;
		longitude = 0;
		latitude = 0;
		extIP = "0.0.0.0";
		connectionType = null;
		selectedTab = 0;
	}

	public static void setLongitude(double l) {
		longitude = l;
	}

	public static void setLatitude(double l) {
		latitude = l;
	}

	public void setTesting(boolean tTesting) {
		testing = tTesting;
	}

	public static void setQuit(boolean q) {
		quit = q;
	}

	public static void setServerCity(String s) {
		serverCity = s;
	}

	public static void setServerNumber(int i) {
		serverNumber = i;
	}

	public static boolean isTesting() {
		return testing;
	}

	public static boolean wantsToQuit() {
		return quit;
	}

	public static String getServerCity() {
		return serverCity;
	}

	public static double getLongitude() {
		return longitude;
	}

	public static double getLatitude() {
		return latitude;
	}

	public static int getServerNumber() {
		return serverNumber;
	}

	public static String getExtIP() {
		return extIP;
	}

	public static void setExtIP(String extIP) {
		Constants.extIP = extIP;
	}

	public static String getConnectionType() {
		return connectionType;
	}

	public static void setConnectionType(String currentNetworkType) {
		Constants.connectionType = currentNetworkType;
	}

	public static int getSelectedTab() {
		return selectedTab;
	}

	public static void setSelectedTab(int selectedTab) {
		Constants.selectedTab = selectedTab;
	}

}
