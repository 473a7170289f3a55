/*
 * Holds the upload, download and overall ratings plus their texts.
 * PushResultsToServer.getStarResult fills it with halved server scores, and the setters can adjust
 * it later.
 */
package com.quavinix.speedtestlibrary;

public class StarResult {
	// set to Average value
	private double starUpload = 6.0;
	private double starDownload = 6.0;
	private double starOverall = 6.0;

	private String textUpload;
	private String textDownload;
	private String textOverall;
	private String textAccomapny;

	/**
	 * Has the same value as the field defaults, but those are written as literals, so changing
	 * this constant alone does not move them.
	 */
	private static final double AVERAGE_STAR_RATING = 6.0;

	/**
	 * Leaves every text field null, unlike the full constructor, which turns null into an empty
	 * string.
	 */
	public StarResult() {

	}

	public StarResult(double su, double sd, double so, String tu, String td,
			String to, String ta) {
		this.starUpload = su;
		this.starDownload = sd;
		this.starOverall = so;

		// A null text is stored as "", so getters on an object built this way never return null.
		if (tu != null) {
			this.textUpload = tu;
		} else {
			this.textUpload = "";
		}
		if (td != null) {
			this.textDownload = td;
		} else {
			this.textDownload = "";
		}
		if (to != null) {
			this.textOverall = to;
		} else {
			this.textOverall = "";
		}
		if (ta != null) {
			this.textAccomapny = ta;
		} else {
			this.textAccomapny = "";
		}

	}

	/**
	 * textAccomapny is left out of this string.
	 */
	@Override
	public String toString() {
		return "StarResult [starUpload=" + starUpload + ", starDownload="
				+ starDownload + ", starOverall=" + starOverall
				+ ", textUpload=" + textUpload + ", textDownload="
				+ textDownload + ", textOverall=" + textOverall + "]";
	}

	public double getStarUpload() {
		return starUpload;
	}

	public void setStarUpload(double starUpload) {
		this.starUpload = starUpload;
	}

	public double getStarDownload() {
		return starDownload;
	}

	public void setStarDownload(double starDownload) {
		this.starDownload = starDownload;
	}

	public double getStarOverall() {
		return starOverall;
	}

	public void setStarOverall(double starOverall) {
		this.starOverall = starOverall;
	}

	public String getTextUpload() {
		return textUpload;
	}

	public void setTextUpload(String textUpload) {
		this.textUpload = textUpload;
	}

	public String getTextDownload() {
		return textDownload;
	}

	public void setTextDownload(String textDownload) {
		this.textDownload = textDownload;
	}

	public String getTextOverall() {
		return textOverall;
	}

	public void setTextOverall(String textOverall) {
		this.textOverall = textOverall;
	}

	public String getTextAccomapny() {
		return textAccomapny;
	}

	public void setTextAccomapny(String textAccomapny) {
		this.textAccomapny = textAccomapny;
	}

}
