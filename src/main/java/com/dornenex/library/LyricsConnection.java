/*
 * Builds request URLs and form bodies for a lyrics backend and returns the raw response streams to
 * callers. Almost every request goes through getDataFromServer, which opens an HttpURLConnection,
 * writes the body for POST, and tries a second time if the status is not 200. Request methods that
 * only need to notify the server close the returned stream at once. Logging and sync calls run on
 * a LogSender thread. checkConnection and errorCheck report back to the caller through an Android
 * Handler message instead of a return value.
 */
package com.dornenex.library;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Static helpers only, with no instance state; shared settings come from the "user_preference"
 * SharedPreferences file, whose "id" entry defaults to 0 when no user id is stored.
 */
public class LyricsConnection {

	/**
	 * Endpoint constants; GET_COMMUNITY is the only one using https, and ANGOLO_ADDRESS is the
	 * base that returnUrlImageProfile and getInputStreamProva build on.
	 */
	private final static String GET_TOP = "http://app.lyrics-backend.example/top.php";
	private final static String GET_RICERCA = "http://app.lyrics-backend.example/ricerca.php";
	private final static String GET_ARTISTA = "http://app.lyrics-backend.example/artista_new.php";
	private final static String GET_ALBUM = "http://app.lyrics-backend.example/album.php";
	private final static String GET_COMMUNITY = "https://app.lyrics-backend.example/community.php";
	private final static String GET_TESTO = "http://app.lyrics-backend.example/testo.php";
	private final static String LOG_URL = "http://app.lyrics-backend.example/log.php";
	private final static String AD_URL = "http://app.lyrics-backend.example/ad.php";
	private final static String APPGIORNO_URL = "http://app.lyrics-backend.example/iscritti_appdelgiorno.php";
	private final static String ANGOLO_ADDRESS = "http://app.lyrics-backend.example";
	private final static String SYNC_URL = "http://app.lyrics-backend.example/sync.php";
	private final static String MAINTENANCE_URL = "http://app.lyrics-backend.example/503_maintenance.php";
	
	/**
	 * Makes at most two attempts and returns the stream of the last one; params is only read when
	 * type is "POST", so GET callers pass null. The caller owns the returned stream and must close
	 * it. When the final status is still not 200, an error log is queued first; for 4xx and 5xx
	 * codes HttpURLConnection's getInputStream then throws, so the caller gets an exception.
	 */
	public static InputStream getDataFromServer(final String mURL, String params, final String type) throws Exception {

		HttpURLConnection urlConnection = null;
		
		int tryconn = 0;

		// Retry once if the server does not answer with 200
		do {

			// a connection that was not answered with 200 is let go before the retry
			if (urlConnection != null) urlConnection.disconnect();

			URL mServerUrl = new URL(mURL);
			urlConnection = (HttpURLConnection) mServerUrl.openConnection();
			urlConnection.setRequestProperty("User-Agent", "LyricsMania Android v2.2.7");
			urlConnection.setConnectTimeout(10000);
			urlConnection.setReadTimeout(10000);
			urlConnection.setUseCaches(false);
			// setDoOutput must be set before getOutputStream is called, otherwise no request body
			// can be written.
			urlConnection.setDoOutput(type.equals("POST"));

			if (type.equals("POST")) {

				urlConnection.setRequestMethod("POST");

				DataOutputStream output = new DataOutputStream(urlConnection.getOutputStream());

				// writeBytes writes only the low byte of each char, so the body is expected to be
				// ASCII, which URL-encoded values are.
				output.writeBytes(params);
				output.flush();
				output.close();

			}

			urlConnection.connect();
			
			// The loop ends once the status is 200 or after the second attempt, since the counter
			// reaches 2.
			tryconn++;

		} while (urlConnection.getResponseCode() != 200 && tryconn < 2);

		if (urlConnection.getResponseCode() != 200) {

			LyricsConnection.sendLogError(urlConnection.getResponseCode(), mURL, urlConnection.getResponseMessage());

		}
		
		return urlConnection.getInputStream();

	}

	public static InputStream getInputStreamTopSong() throws Exception {

		return getDataFromServer(GET_TOP + "?action=testi&ln=" + Locale.getDefault().getLanguage(), null, "GET");

	}

	public static InputStream getInputStreamTopAlbum() throws Exception {

		return getDataFromServer(GET_TOP + "?action=albums&ln=" + Locale.getDefault().getLanguage(), null, "GET");

	}

	/**
	 * Large and xlarge screens both count as tablets and get the "tophometestitablet" list. If
	 * reading the configuration throws NullPointerException, the flag stays false and the phone
	 * list is requested.
	 */
	public static InputStream getInputStreamTopHomeSong(Context context) throws Exception {
		
		boolean isXLargeTablet = false;
		
		try {
			
			isXLargeTablet = (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == 
			        Configuration.SCREENLAYOUT_SIZE_XLARGE;
			boolean isLargeTablet = (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == 
	                Configuration.SCREENLAYOUT_SIZE_LARGE;
			
			if(isXLargeTablet || isLargeTablet) isXLargeTablet = true;
			
		}
		catch(NullPointerException e) {}
		
		if(isXLargeTablet) {
			
			return getDataFromServer(GET_TOP + "?action=tophometestitablet&ln=" + Locale.getDefault().getLanguage(),
					null, "GET");
			
		}
		else {

			return getDataFromServer(GET_TOP + "?action=tophometesti&ln=" + Locale.getDefault().getLanguage(),
					null, "GET");
			
		}

	}

	public static InputStream getInputStreamTopArtist() throws Exception {

		return getDataFromServer(GET_TOP + "?action=artisti&ln=" + Locale.getDefault().getLanguage(), null, "GET");

	}

	public static InputStream getInputStreamAlbum(String idAlbum) throws Exception {

		return getDataFromServer(GET_ALBUM + "?id_album=" + idAlbum, null, "GET");

	}

	public static InputStream getInputStreamArtist(String idArtist) throws Exception {

		return getDataFromServer(GET_ARTISTA + "?id_artista=" + idArtist, null, "GET");

	}

	public static InputStream getInputStreamSearchSong(String res) throws Exception {

		return getDataFromServer(GET_RICERCA + "?action=1&keyword=" + URLEncoder.encode(res, "UTF-8"), null, "GET");

	}

	public static InputStream getInputStreamSearchAlbum(String res) throws Exception {

		return getDataFromServer(GET_RICERCA + "?action=2&keyword=" + URLEncoder.encode(res, "UTF-8"), null, "GET");

	}

	public static InputStream getInputStreamSearchArtist(String res) throws Exception {

		return getDataFromServer(GET_RICERCA + "?action=3&keyword=" + URLEncoder.encode(res, "UTF-8"), null, "GET");

	}

	public static InputStream getInputStreamSearchAll(String res) throws Exception {

		return getDataFromServer(GET_RICERCA + "?action=5&keyword=" + URLEncoder.encode(res, "UTF-8"), null, "GET");

	}

	/**
	 * Sends user id (0 when unset), ANDROID_ID, language, versionCode and SDK level; check is
	 * always 1 and s is fixed to "2" here, while the title-based overload passes its mode as s.
	 */
	public static InputStream getInputStreamLyrics(Context c, String idTesto) throws Exception {

		SharedPreferences sp = c.getSharedPreferences("user_preference", Context.MODE_PRIVATE);
		int check = 1;
		String azione = "2";

		String id = Integer.toString(sp.getInt("id", 0));

		String data = GET_TESTO + "?id_testo=" + idTesto + "&check=" + check + "&s=" + azione + "&id_utente=" + id
				+ "&udid=" + Settings.Secure.getString(c.getContentResolver(), Settings.Secure.ANDROID_ID)
				+ "&ln=" + Locale.getDefault().getLanguage() + "&version=" + Integer.toString(getAppVersion(c)) +
				"&vos=" + Build.VERSION.SDK_INT;

		return getDataFromServer(data, null, "GET");

	}

	/**
	 * Identifies the song by title and artist through createUrlTesto instead of by id; the mode
	 * argument becomes the s parameter unchanged.
	 */
	public static InputStream getInputStreamLyricsTitle(Context c, String titolo, String artista, int mode) throws Exception {

		SharedPreferences sp = c.getSharedPreferences("user_preference", Context.MODE_PRIVATE);
		int check = 1;

		String id = Integer.toString(sp.getInt("id", 0));

		String data = GET_TESTO + "?" + createUrlTesto(titolo, artista, false)
				+ "&check=" + check + "&s=" + mode + "&id_utente=" + id
				+ "&udid=" + Settings.Secure.getString(c.getContentResolver(), Settings.Secure.ANDROID_ID)
				+ "&ln=" + Locale.getDefault().getLanguage() + "&version=" + Integer.toString(getAppVersion(c)) +
				"&vos=" + Build.VERSION.SDK_INT;

		return getDataFromServer(data, null, "GET");

	}
	
	/**
	 * Turns NameNotFoundException into an unchecked RuntimeException, so lyrics requests that call
	 * this fail with it instead of a checked exception.
	 */
	public static int getAppVersion(Context c) {
		
		try {
			
			return c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionCode;
			
		}
		catch(PackageManager.NameNotFoundException e) {
			
			throw new RuntimeException("Could not get package name: " + e);
			
		}
	    
	}
	
	/**
	 * Context-free variant: s is fixed to 4, the caller supplies udid, and no user id or app
	 * version is sent.
	 */
	public static InputStream getInputStreamLyricsTitle(String titolo, String artista, String udid) throws Exception {

		int check = 1;
		int azione = 4;

		String data = GET_TESTO + "?" + createUrlTesto(titolo, artista, false)
				+ "&check=" + check + "&s=" + azione + "&udid=" + udid
				+ "&ln=" + Locale.getDefault().getLanguage() +
				"&vos=" + Build.VERSION.SDK_INT;

		return getDataFromServer(data, null, "GET");

	}

	/**
	 * A 503 code fetches the maintenance page; any other code fetches the base address.
	 */
	public static InputStream getInputStreamProva(int serverCode) throws Exception {

		if (serverCode == 503) {

			return getDataFromServer(MAINTENANCE_URL, null, "GET");

		} else {

			return getDataFromServer(ANGOLO_ADDRESS, null, "GET");

		}

	}

	/**
	 * Posts an "inseriscipreferito" action; it returns true only when the request did not throw,
	 * because any failure propagates as an exception.
	 */
	public static boolean sincronizzaPreferiti(Context c, String idTesto) throws Exception {

		getDataFromServer(GET_COMMUNITY, "action=inseriscipreferito&id_utente=" + Integer.toString(c.getSharedPreferences("user_preference", Context.MODE_PRIVATE).getInt("id", 0))
				+ "&id_testi=" + idTesto, "POST").close();

		return true;

	}
	
	/**
	 * String.valueOf turns a null auth into "null" before encoding, so only a null token throws
	 * here.
	 */
	public static InputStream loginAngolo(String token, String auth, int platform) throws Exception {
		
		return getDataFromServer(GET_COMMUNITY, "action=registrazione&token=" + URLEncoder.encode(token, "UTF-8")
				+ "&auth=" + URLEncoder.encode(String.valueOf(auth), "UTF-8") + "&platform=" + platform + "&os=1", "POST");
		
	}

	/**
	 * The same endpoint handles adding and removing; the flag picks the action name. Like the
	 * other notify calls, true means no exception was thrown.
	 */
	public static boolean inserisciPreferito(Context c, String idTesto, boolean inserisci) throws Exception {

		String id = Integer.toString(c.getSharedPreferences("user_preference", Context.MODE_PRIVATE).getInt("id", 0));

		String pars = "action=";

		if(inserisci) {
			
			pars += "inseriscipreferito";
			
		}
		else {
			
			pars += "rimuovipreferito";
			
		}

		pars += "&id_utente=" + id + "&id_testo=" + idTesto;

		getDataFromServer(GET_COMMUNITY, pars, "POST").close();

		return true;

	}

	public static boolean invioAbbonamento(Context c, int abbonamento, long timestamp) throws Exception {

		String id = Integer.toString(c.getSharedPreferences("user_preference", Context.MODE_PRIVATE).getInt("id", 0));

		String pars = "action=abbonamento&id_utente=" + id + "&abbonamento=" + Integer.toString(abbonamento) +
				"&timestamp=" + Long.toString(timestamp) + "&os=1";

		getDataFromServer(GET_COMMUNITY, pars, "POST").close();

		return true;

	}
	
	public static boolean invioMusicID(Context c, String titolo, String artista) throws Exception {
		
		String id = Integer.toString(c.getSharedPreferences("user_preference", Context.MODE_PRIVATE).getInt("id", 0));
		
		String pars = "action=musicid&id_utente=" + id + 
		"&udid=" + Settings.Secure.getString(c.getContentResolver(), Settings.Secure.ANDROID_ID) + "&titolo="
		+ URLEncoder.encode(titolo, "UTF-8") + "&artista=" + URLEncoder.encode(artista, "UTF-8") + "&os=1";
		
		getDataFromServer(GET_COMMUNITY, pars, "POST").close();

		return true;

	}

	// Replaces special characters with the bracket tokens used in the server's lyrics URLs
	public static String createUrlTesto(String titolo, String artista, boolean forshort) {

		String[] arrayReplace = { "à", "è", "é", "ì", "ò", "ù", ".", "(",
				")", "?", "/", " ", "\"", "À", "ë", "ï", "ü", "ô", "&amp;", "É",
				"Ä", "ä", "ã", "á", "å", "â", "æ", "ç", "ê", "í", "î", "ð", "ñ",
				"ó", "õ", "ö", "?", "ø", "?", "ú", "û", "ÿ", "ý", "Á", "Â",
				"Ã", "Å", "Æ", "Ç", "È", "Ê", "Ë", "Ì", "Í", "Î", "Ï", "Ð",
				"Ñ", "Ò", "Ó", "Ô", "Õ", "Ö", "Ø", "?", "?", "þ", "Ù", "Ú",
				"Û", "Ü", "Ý", "?", "'", "#", "ß", "+", "©", "¾", "\\", "-" };

		String[] arraySubstitute = { "[a]", "[e]", "[e]", "[i]", "[o]", "[u]",
				"[dot]", "[pars]", "[pard]", "[int]", "[slash]", " ", "[backslash]",
				"[a]", "[e]", "[i]", "[u]", "[o]", "[and]", "[e]", "[a]",
				"[a]", "[a]", "[a]", "[a]", "[a]", "[ae]", "[c]", "[e]", "[i]",
				"[i]", "[o]", "[n]", "[o]", "[o]", "[o]", "[s]", "[o]", "[oe]",
				"[u]", "[u]", "[y]", "[y]", "[A]", "[A]", "[A]", "[A]", "[AE]",
				"[C]", "[E]", "[E]", "[E]", "[I]", "[I]", "[I]", "[I]", "[D]",
				"[N]", "[O]", "[O]", "[O]", "[O]", "[O]", "[O]", "[OE]", "[S]",
				"[p]", "[U]", "[U]", "[U]", "[U]", "[Y]", "[Y]", "[-]", "[canc]",
				"[ss]", "[-]", "[s]", "[z]", "[double]", "[trattino]" };

		String testoReplace = titolo;

		for (int i = 0; i < arrayReplace.length; i++) {
			testoReplace = testoReplace.replace(arrayReplace[i],
					arraySubstitute[i]);
		}

		testoReplace = testoReplace.replace(" ", "-");

		String artistaReplace = artista;

		for (int i = 0; i < arrayReplace.length; i++) {
			artistaReplace = artistaReplace.replace(arrayReplace[i],
					arraySubstitute[i]);
		}

		artistaReplace = artistaReplace.replace(" ", "-");

		return "titolo=" + Uri.encode(testoReplace) + "&artista=" + Uri.encode(artistaReplace);

	}

	/**
	 * Returns silently when url_testo is null. The times are joined with "-", so [1200, 3400,
	 * 5100] becomes "1200-3400-5100", and an empty list sends an empty value. The GET request runs
	 * on a LogSender thread, so this returns before the server answers and failures are not
	 * reported.
	 */
	public static void sendSyncLyrics(String url_testo, ArrayList<Integer> tempi,
			String udid, int durataCanzone, int id_utente) throws Exception {

		if (url_testo == null) {
			return;
		}

		String tempiFinal = "";

		for (int i = 0; i < tempi.size(); i++) {

			if (i == 0) {
				tempiFinal = Integer.toString(tempi.get(i).intValue());
			} else {
				tempiFinal = tempiFinal + "-"
						+ Integer.toString(tempi.get(i).intValue());
			}

		}

		LogSender ls = new LogSender();
		ls.url = LyricsConnection.SYNC_URL + "?tempi=" + tempiFinal + "&id_testo="
				+ url_testo + "&id_utente=" + id_utente + "&udid=" + udid
				+ "&durata=" + durataCanzone + "";
		ls.start();	

	}

	public static void sendWrongLyrics(String url_testo, String udid,
			int id_utente) throws Exception {

		// A null udid skips the request; otherwise a GET to the base address runs on a background
		// thread.
		if (udid == null) {
			return;
		}

		LogSender ls = new LogSender();
		ls.url = LyricsConnection.ANGOLO_ADDRESS;
		ls.start();	

	}

	public static InputStream getTagForAd(Context c, boolean tablet, String versionName) throws Exception {

		return getDataFromServer(AD_URL + "?v=1&os=android&tablet=" + (tablet ? "1" : "0") + 
		"&ln=" + Locale.getDefault().getLanguage() + "&version=" + versionName, null, "GET");

	}

	/**
	 * readLine drops line terminators, so lines are joined with no separator between them. On
	 * IOException or OutOfMemoryError, whatever was read so far is returned. Closing the reader
	 * also closes the given stream.
	 */
	private static String getStringFromInputStream(InputStream inputStream) {
		BufferedReader bis = null;
		StringBuilder sb = new StringBuilder();

		try {
			bis = new BufferedReader(new InputStreamReader(inputStream));
			String line;
			while ((line = bis.readLine()) != null) {
				sb.append(line);
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch(OutOfMemoryError e) {} finally {
			if (bis != null) {
				try {
					bis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return sb.toString();

	}

	/**
	 * The handler receives a message synchronously: arg1 is 1 when there is no active, connected
	 * and available network, and 0 otherwise. If anything throws, for example a null
	 * ConnectivityManager, no message is sent at all.
	 */
	public static void checkConnection(Context context, final Handler mHandler) {

		try {

			ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

			NetworkInfo info = cm.getActiveNetworkInfo();

			if (info == null || !info.isConnected() || !info.isAvailable()) {

				// arg1 = 1: no network available
				Message m = new Message();
				m.arg1 = 1;
				mHandler.sendMessage(m);

			} else {

				// arg1 = 0: network available
				Message m = new Message();
				m.arg1 = 0;
				mHandler.sendMessage(m);

			}

		} catch (Exception e) {}

	}

	/**
	 * Fetches the error text on a new thread and posts one message to the handler from that
	 * thread. obj holds the parts split on "//spazio//" only when there are at least two parts;
	 * otherwise, or on any Throwable, obj is null.
	 */
	public static void errorCheck(Context c, final Handler mHandler) {

		try {

			final String data = "http://app.lyrics-backend.example/errore.php?ln=" + Locale.getDefault().getLanguage();

			Thread mThread = new Thread(new Runnable() {
				public void run() {

					String[] error = null;

					try {

						String[] parts = LyricsConnection
								.getStringFromInputStream(LyricsConnection.getDataFromServer(data,
										null, "GET")).split("//spazio//");
						
						if(parts.length > 1) {
							
							error = parts;
							
						}
						
					} catch(Throwable e) {}

					Message m = new Message();
					m.obj = error;
					mHandler.sendMessage(m);

				}
			});

			mThread.start();

		} catch (Exception e) {}

	}

	/**
	 * For example, 42 gives ANGOLO_ADDRESS + "/community/profilo/42.jpg"; no request is made.
	 */
	public static String returnUrlImageProfile(int idUser) {

		return ANGOLO_ADDRESS + "/community/profilo/" + idUser + ".jpg";

	}
	
	/**
	 * Values are placed in the POST body as given, without URL encoding, and the response is
	 * closed unread.
	 */
	public static void sendRegistrationIdToBackend(String registrationId, String idUtente, String versione, String idDispositivo) 
	throws Exception {
		
		String postparams = "action=token-android&id_utente=" + idUtente + "&token=" + registrationId + 
		"&id_dispositivo=" + idDispositivo + "&versione=" + versione + "&ln=" + Locale.getDefault().getLanguage();
		
		getDataFromServer(GET_COMMUNITY, postparams, "POST").close();
		
	}
	
	public static InputStream getInputStreamFacebookPermissions() throws Exception {
		
		return getDataFromServer("http://app.lyrics-backend.example/permessi_facebook.txt", null, "GET");
		
	}
	
	/**
	 * Generic community POST; the caller builds and encodes params and must close the returned
	 * stream.
	 */
	public static InputStream sendDataCommunityServer(String params) throws Exception {
		
		return getDataFromServer(GET_COMMUNITY, params, "POST");
		
	}

	/**
	 * Background sender: url and params must be set before start(). A null params sends a GET,
	 * otherwise a POST; the response is closed unread and every exception is swallowed.
	 */
	private static class LogSender extends Thread {

		public String url;
		public String params;

		public void run() {

			try {

				getDataFromServer(url, params, params == null ? "GET" : "POST").close();

			} catch(Exception e) {}

		}

	};
	
    /**
     * Runs on a LogSender thread so the failing request is not delayed. A null output is sent as
     * the text "null" because of String.valueOf.
     */
    public static void sendLogError(final int codiceerrore, final String urlerrore, final String output) {
    	
    	try {
    	
    		LogSender ls = new LogSender();
    	    ls.url = LOG_URL;
    	    ls.params = "httpcode=" + codiceerrore + "&url=" + URLEncoder.encode(urlerrore, "UTF-8")
    	    		+ "&output=" + URLEncoder.encode(String.valueOf(output), "UTF-8");
    		ls.start();	
    	
    	} catch(UnsupportedEncodingException e) {e.printStackTrace();}
    	
    }
    
    /**
     * Uses Locale.toString, which can include the country, such as "en_US", unlike the
     * language-only code used by the other requests.
     */
    public static void sendAppDayLog(final String udid, final String versionName, final int id) {
    	
    	LogSender ls = new LogSender();
    	ls.url = APPGIORNO_URL + "?id_dispositivo=" + udid + "&version=" + versionName + "&ln=" + Locale.getDefault().toString()
    		+ "&id_utente=" + id;
		ls.start();
    	
    }

}
