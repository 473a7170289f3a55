/*
 * Carries the measurements and context of one speed test. Callers fill it through one of two
 * constructors or the setters. PushResultsToServer reads it through the getters to build its
 * upload. The fields have package access, so classes in this package can also read or change them
 * without going through the setters.
 */
package com.quavinix.speedtestlibrary;

public class Result
{	
	
	int id;
	double upload;
	double download;
	double dataUp;
	double dataDown;
	double longitude;
	double latitude;
	int traceHops;
	double pingTime;
	String networkType;
	String networkName;
	String dateTime;
	double timeUp;
	double timeDown;
	String serverIP;
	String clientIP;
	String clientExt;
	String server;
	String serverNumber;
	/**
	 * A log tag with no other use in this class.
	 */
	String lTag = "Result";
	private static final boolean DEBUG = false;

	/* Constructor */
	public Result()
	{
		// Numeric fields start at -1 so that code reading them can tell they were never filled.
		this.id = -1;
		this.upload = -1;
		this.download = -1;
		this.dataUp = -1;
		this.dataDown = -1;
		this.longitude = -1;
		// The longitude set above is overwritten on this line. Both coordinates end at -200, which
		// is outside every valid latitude and longitude, to mark them as unknown. pingTime,
		// timeUp, timeDown and clientExt keep their Java defaults of 0.0 and null.
		this.latitude = -200; this.longitude = -200;
		this.traceHops = -1;
		this.networkType = null;
		this.networkName = null;
		this.dateTime = null;
		this.serverIP = null;
		this.clientIP = null;
		this.server = null;
		this.serverNumber = null;
	}
	
	/**
	 * serverNumber is not a parameter, so it stays null here. Longitude comes before latitude in
	 * the parameter list, which is the reverse of the field order, so check the order at each call
	 * site.
	 */
	public Result(int id, 
				double upload, 
				double download, 
				double dataUp, 
				double dataDown, 
				int traceHops,
				double pingTime,
				String networkType, 
				String networkName, 
				String dateTime, 
				double longitude, 
				double latitude, 
				double timeUp, 
				double timeDown,
				String serverIP, 
				String clientIP, 
				String clientExt, 
				String server )
	{
		this.id			= id;
		this.upload		= upload;
		this.download 	= download;
		this.dataUp 	= dataUp;
		this.dataDown 	= dataDown;
		this.traceHops 	= traceHops;
		this.pingTime = pingTime;
		this.networkType = networkType;
		this.networkName = networkName;
		this.dateTime = dateTime;
		this.longitude = longitude;
		this.latitude = latitude;
		this.timeUp = timeUp;
		this.timeDown = timeDown;
		this.serverIP = serverIP;
		this.clientIP = clientIP;
		this.clientExt = clientExt;
		this.server = server;
	}
	
	/**
	 * The body is empty, so calling this has no effect.
	 */
	public void printResult()
	{
	}
	
	/* Get and Set Methods */
	
	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public double getUpload() {
		return upload;
	}

	public void setUpload(double upload) {
		this.upload = upload;
	}

	public double getDownload() {
		return download;
	}

	public void setDownload(double download) {
		this.download = download;
	}

	public double getDataUp() {
		return dataUp;
	}

	public void setDataUp(double dataUp) {
		this.dataUp = dataUp;
	}

	public double getDataDown() {
		return dataDown;
	}

	public void setDataDown(double dataDown) {
		this.dataDown = dataDown;
	}

	public int getTraceHops() {
		return traceHops;
	}

	public void setTraceHops(int traceHops) {
		this.traceHops = traceHops;
	}

	public double getPingTime() {
		return pingTime;
	}

	public void setPingTime(double pingTime) {
		this.pingTime = pingTime;
	}

	public String getNetworkType() {
		return networkType;
	}

	public void setNetworkType(String networkType) {
		this.networkType = networkType;
	}

	public String getNetworkName() {
		return networkName;
	}

	public void setNetworkName(String networkName) {
		this.networkName = networkName;
	}

	public String getDateTime() {
		return dateTime;
	}

	public void setDateTime(String dateTime) {
		this.dateTime = dateTime;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public double getTimeUp() {
		return timeUp;
	}

	public void setTimeUp(double timeUp) {
		this.timeUp = timeUp;
	}

	public double getTimeDown() {
		return timeDown;
	}

	public void setTimeDown(double timeDown) {
		this.timeDown = timeDown;
	}

	public String getServerIP() {
		return serverIP;
	}

	public void setServerIP(String serverIP) {
		this.serverIP = serverIP;
	}

	public String getClientIP() {
		return clientIP;
	}

	public void setClientIP(String clientIP) {
		this.clientIP = clientIP;
	}

	public String getClientExt() {
		return clientExt;
	}

	public void setClientExt(String clientExt) {
		this.clientExt = clientExt;
	}

	public String getServer() {
		return server;
	}

	public void setServer(String server) {
		this.server = server;
	}

	/**
	 * serverNumber is kept as a String here, while Constants keeps its server number as an int.
	 */
	public String getServerNumber() {
		return serverNumber;
	}

	public void setServerNumber(String serverNumber) {
		this.serverNumber = serverNumber;
	}
}
