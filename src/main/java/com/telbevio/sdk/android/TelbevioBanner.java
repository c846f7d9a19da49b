/*
 * Holds one creative from a campaign entry in public fields filled by the constructor: its size,
 * click target, html value or MRAID URL, type, responsive and MRAID flags, and the display and
 * click callback URLs.
 */
package com.telbevio.sdk.android;

public class TelbevioBanner {
	public int w, h;
	public String target;
	public String bannerurl;
	public String type;
	public boolean responsive = false;
	public boolean mraid = false;
	public String displayCallback, clickCallback;

	public TelbevioBanner(int width, int height, String targeturl,
			String bannerurl, String btype, boolean responsive, boolean mraid, String displayCallback, String clickCallback) {
		this.w = width;
		this.h = height;
		this.target = targeturl;
		this.bannerurl = bannerurl;
		this.type = btype;
		this.responsive = responsive;
		this.mraid = mraid;
		this.displayCallback = displayCallback;
		this.clickCallback = clickCallback;
	}

	/**
	 * The text leaves out the MRAID flag and both callbacks.
	 */
	@Override
	public String toString() {
		return ("w=" + this.w + ", h=" + this.h + ", target="
				+ this.target + ", bannerurl=" + this.bannerurl + ", type="
				+ this.type + ", responsive=" + this.responsive);
	}
}
