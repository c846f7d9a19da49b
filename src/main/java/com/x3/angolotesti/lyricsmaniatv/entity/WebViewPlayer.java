/*
 * Plays a YouTube video in a WebView by loading an HTML page that embeds the IFrame player for a
 * video id. The WebView is a static field, so all instances share one view and each constructor
 * replaces it. Callers attach the view with addPlayerInView and start playback with loadVideo.
 * stopPlayer blanks the page and clears isPlaying so the next load is accepted.
 */
package com.x3.angolotesti.lyricsmaniatv.entity;

import android.content.Context;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.x3.angolotesti.lyricsmaniatv.utils.Utility;

public class WebViewPlayer {

	private static WebView webView;

	/**
	 * In this page template, onPlayerReady starts playback. String.format puts the encoded id in
	 * place of %s and turns %% into a literal %.
	 */
	private final String html = "<html>"
			+ "<body style='background:black;margin:0px;padding:0px;'>"
			+ "<script type='text/javascript' src='http://www.youtube.com/iframe_api'></script>"
			+ "<script type='text/javascript'>"
			+ "var ytplayer;"
			+ "function onYouTubeIframeAPIReady()"
			+ "{"
			+ "ytplayer=new YT.Player('playerId',{events:{onReady:onPlayerReady}})"
			+ "}"
			+ "function onPlayerReady(a)"
			+ "{ytplayer.playVideo();alert(\"5:\");}"
			+ " window.onresize = function() {ytplayer.setSize(window.innerWidth, window.innerHeight);}"
			+ "</script><iframe style='background:black;' id='playerId' type='text/html' width='100%%' height='100%%' src='http://www.youtube.com/embed/%s?enablejsapi=1&rel=0&playsinline=1&autoplay=1&controls=0&showinfo=0&iv_load_policy=3' frameborder='0'>"
			+ "</body>" + "</html>";

	/**
	 * This template matches the one above except that onPlayerReady does not call playVideo. It is
	 * chosen when video autoplay is off.
	 */
	private final String htmlPause = "<html>"
			+ "<body style='background:black;margin:0px;padding:0px;'>"
			+ "<script type='text/javascript' src='http://www.youtube.com/iframe_api'></script>"
			+ "<script type='text/javascript'>"
			+ "var ytplayer;"
			+ "function onYouTubeIframeAPIReady()"
			+ "{"
			+ "ytplayer=new YT.Player('playerId',{events:{onReady:onPlayerReady}})"
			+ "}"
			+ "function onPlayerReady(a)"
			+ "{alert(\"5:\");}"
			+ " window.onresize = function() {ytplayer.setSize(window.innerWidth, window.innerHeight);}"
			+ "</script><iframe style='background:black;' id='playerId' type='text/html' width='100%%' height='100%%' src='http://www.youtube.com/embed/%s?enablejsapi=1&rel=0&playsinline=1&autoplay=1&controls=0&showinfo=0&iv_load_policy=3' frameborder='0'>"
			+ "</body>" + "</html>";

	public boolean isPlaying = false;

	public WebViewPlayer(Context c) {

		webView = new WebView(c);
		webView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		// The IFrame API needs JavaScript. Dropping the user-gesture requirement lets playback
		// begin without a tap.
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
		webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
		// swallow all touches so the embedded player cannot be controlled directly
		webView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
	}

	public void loadVideo(final String id, final Context c) {

		// Calls are ignored until stopPlayer resets isPlaying, so a second loadVideo does not
		// restart or switch the video.
		if (isPlaying)
			return;

		// Encoding the id keeps characters such as quotes or & from changing the embed URL or the
		// surrounding HTML.
		final String encodedId = Uri.encode(id);

		if (Utility.getVideoAutoplayEnable(c)) {
			webView.loadDataWithBaseURL("http://www.youtube.com",
					String.format(html, encodedId), "text/html", "UTF-8",
					"about:blank");
		} else {
			webView.loadDataWithBaseURL("http://www.youtube.com",
					String.format(htmlPause, encodedId), "text/html", "UTF-8",
					"about:blank");
		}

		isPlaying = true;
	}

	public void addPlayerInView(RelativeLayout laytubeView) {
		// A view can have only one parent, so it is detached first. If there is no parent,
		// getParent returns null and the resulting exception is only logged.
		try {
			((RelativeLayout) webView.getParent()).removeView(webView);
		} catch (Exception e) {
			e.printStackTrace();
		}

		laytubeView.addView(webView);
	}

	public WebView getWebView() {
		return webView;
	}

	public void stopPlayer() {
		try {
			((RelativeLayout) webView.getParent()).removeView(webView);

		} catch (Exception e) {
			e.printStackTrace();
		}
		// Loading a blank page unloads the player, which stops playback even when the view was not
		// attached anywhere.
		webView.loadUrl("about:blank");
		isPlaying = false;
	}
}
