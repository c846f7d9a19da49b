/*
 * Turns an ad server's JSON answer into an AdResponse. parse reads the stream as text, builds a
 * TelbevioBanner per campaign entry and files banners and interstitials in two maps keyed by
 * width. It then picks, for the requested type, the widest creative no wider than the screen. A
 * plain creative returns its html value as text, while an MRAID one is first downloaded and its
 * body becomes the text. Failures surface as RequestException.
 */
package com.telbevio.sdk.android;

import com.telbevio.sdk.android.mraid.HttpClientFactory;
import com.telbevio.sdk.android.mraid.Strings;

import java.io.InputStream;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Scanner;
import java.util.SortedMap;
import java.util.TreeMap;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.json.JSONException;
import org.json.JSONObject;

public class RequestGeneralAd extends RequestAd<AdResponse> {

	private static final int RELOAD_AFTER_NO_AD = 20;

	private String convertStreamToString(InputStream is) {
		String s = "";

		try {
			Scanner scan = new Scanner(is);
			// The \\A delimiter matches only at input start, so next() returns the whole stream as
			// one token; an empty stream throws NoSuchElementException and leaves the empty
			// string, which the JSON parse then rejects.
			scan.useDelimiter("\\A");
			s = scan.next();
		} catch (NoSuchElementException e) {
		}

		return s;

	}

	public RequestGeneralAd() {
	}

	/**
	 * Keeps the stream for parseTestString.
	 */
	public RequestGeneralAd(InputStream responseStream) {
		is = responseStream;
		Log.d("Parse is null" + String.valueOf(is == null));
	}

	@Override
	AdResponse parse(InputStream responseStream,
			Header[] contentTypeHeader, boolean mraidType)
			throws RequestException {
		AdResponse response = new AdResponse();
		SortedMap<Integer, TelbevioBanner> banner = new TreeMap<>();
		SortedMap<Integer, TelbevioBanner> interstitial = new TreeMap<>();

		try {

			String jsonString = convertStreamToString(responseStream);
			
			JSONObject jObject = new JSONObject(jsonString);
			
			// Any result other than YES leaves both maps empty, so the selection below also finds
			// nothing and the type stays 2.
			if (!jObject.getString("result").equals("YES"))
				response.setType(2); // if result != YES
			else if (jObject.getString("result").equals("YES")) {

				JSONObject campaign = jObject.getJSONObject("campaign");
				TelbevioBanner rb;

				Iterator<String> iter = campaign.keys();
				while (iter.hasNext()) {

					String key = iter.next();

					// Missing x_px or y_px read as 0, while a missing target, html or type throws
					// JSONException. The key _responsive marks the responsive creative, and both
					// callback URLs come from the top level, shared by every entry.
					rb = new TelbevioBanner(campaign.getJSONObject(key).optInt(
							"x_px"), campaign.getJSONObject(key).optInt("y_px"),
							campaign.getJSONObject(key).getString("target"),
							campaign.getJSONObject(key).getString("html"),
							campaign.getJSONObject(key).getString("type"),
							key.equals("_responsive"), campaign.getJSONObject(
									key).optBoolean("mraid", false), jObject.optString("display_inform", null),
							jObject.optString("click_inform", null));

					// The maps are keyed by width, so a later entry of the same width replaces an
					// earlier one; other types are dropped.
					if (rb.type.equals("banner"))
						banner.put(new Integer(rb.w), rb);
					else if (rb.type.equals("interstitial"))
						interstitial.put(new Integer(rb.w), rb);
					else
						continue;
				}
			}

			// Pick the widest creative that still fits the screen width
			TelbevioBanner bannerToUse = null;

			if (requestedType == "banner") {
				// Keys ascend, so the loop keeps the last width that fits: widths 320, 468 and 728
				// on a 480-wide screen give 468. If even the narrowest is too wide, nothing is
				// chosen.
				for (Integer i : banner.keySet()) {
					if (i > Util.getScreenWidth())
						break;
					bannerToUse = banner.get(i);
				}
			} else if (requestedType == "interstitial") {
				for (Integer i : interstitial.keySet()) {
					if (i > Util.getScreenWidth())
						break;
					bannerToUse = interstitial.get(i);
				}
			}

			if (bannerToUse == null)
				response.setType(2);
			else if (!bannerToUse.mraid) {
				response.setType(1);

				response.setText(bannerToUse.bannerurl);
				response.setClickUrl(bannerToUse.target);
				response.setSkipOverlay(0);
				response.setRefresh(0);
				response.setScale(true);
				response.setSkipPreflight(true);
				response.setClickCallbackUrl(bannerToUse.clickCallback);
				response.setDisplayCallbackUrl(bannerToUse.displayCallback);
				response.setRequestID();
			} else // MRAID
			{
				HttpClient httpClient = HttpClientFactory.create();

				HttpGet getter = new HttpGet(bannerToUse.bannerurl);
				getter.setHeader("User-Agent", System.getProperty("http.agent"));
				// An I/O error here falls to the Throwable catch and becomes a RequestException.
				HttpResponse responseFull = httpClient.execute(getter);
				
				
				HttpEntity entity = responseFull.getEntity();

				// only a 200 answer carries the creative: an error page is no ad
				if (entity != null && responseFull.getStatusLine().getStatusCode() == 200) {

					response.setType(4); // MRAID
					response.setSkipOverlay(1);
					response.setClickUrl(bannerToUse.target);
					response.setRefresh(0);
					response.setScale(false);
					response.setSkipPreflight(true);
					response.setClickCallbackUrl(bannerToUse.clickCallback);
					response.setDisplayCallbackUrl(bannerToUse.displayCallback);
					response.setText(Strings.fromStream(entity.getContent()));
					response.setRequestID();
				} else {
					response.setType(2); // Fail
				}
			}

			return response;

		} catch (JSONException e) {
			throw new RequestException("Cannot parse Response", e);
		} catch (Throwable t) {
			throw new RequestException("Cannot read Response", t);
		}

	}

	@Override
	AdResponse parseTestString() throws RequestException {
		// Parses the stream given to the constructor, with no headers.
		return parse(is, null, false);
	}
}
