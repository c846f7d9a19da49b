/*
 * Shows the current track on a watch screen and lets the user send requests from there. The track
 * comes from Config's title, artist and bitmap, and is shown in both a square and a round layout.
 * Only one of the two layouts is visible, chosen by the ShapeWear callback. Taps on the play and
 * chart rows put Wearable data items on "/nowplay" or "/charts", or open ChartActivity. Taps on
 * the music-ID rows open MusicIDActivity, after a runtime RECORD_AUDIO check. The view fields and
 * cntx are static so that change_titlename() and the two broadcast receivers can refresh the
 * screen. The receivers are active only between onResume and onPause, and the Config click guards
 * are reset on each resume.
 */
package com.x3.angolotesti;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.PutDataRequest;
import com.google.android.gms.wearable.Wearable;
import com.x3.angolotesti.utils.Config;
import com.x3.angolotesti.views.ShapeWear;
import com.x3.angolotesti.views.TypefacedTextView;

public class MainActivity extends Activity{

	/**
	 * Tap targets and shape containers, found in onCreate; each action exists twice, once in the
	 * square tree and once in the round tree.
	 */
	private LinearLayout linearsquare, linearcircle, linearsqrChart, linearcirChart, linearcirMusicID, linearsqrMusicID;

	/**
	 * Static so that change_titlename() can reach them without an instance; they hold the views of
	 * the most recently created MainActivity.
	 */
	public static LinearLayout linearPlayingsqr, linearPlayingcir;
	/**
	 * Progress row shown by the chart taps; onPause and onResume hide it again.
	 */
	public static LinearLayout linearProgress;
	private RelativeLayout relativePlaycir, relativePlaysqr;
	public static TypefacedTextView textsqrTitle,textcirTitle,textcirArtist,textsqrArtist;
	public static ImageView imagesqrArt, imagecirArt,imageDummysqr,imageDummycir;
	public static RelativeLayout rl_noPlayingsqr,rl_noPlayingcir;

	/**
	 * The instance that last ran onCreate; change_titlename() casts it to Activity to post work to
	 * its UI thread, and onDestroy clears it only when it still points at that instance.
	 */
	public static Context cntx;

	/**
	 * Built lazily by the first tap that needs it, then reused by every handler; disconnected in
	 * onDestroy.
	 */
	private GoogleApiClient mGoogleApiClient;

	/**
	 * Copies Config.title, Config.artist and Config.bitmap into both shape variants and swaps the
	 * "no song" panels for the playing panels. It does nothing while cntx is null.
	 */
	public static void change_titlename(){
		try{
			if(cntx!=null){
				new Thread() {
			        @Override
			        public void run() {
			        	((Activity)cntx).runOnUiThread(new Runnable() {
					        public void run() {
				        		linearPlayingsqr.setVisibility(View.VISIBLE);
								rl_noPlayingsqr.setVisibility(View.GONE);

								linearPlayingcir.setVisibility(View.VISIBLE);
								rl_noPlayingcir.setVisibility(View.GONE);

				        		imageDummycir.setVisibility(View.GONE);
								imageDummysqr.setVisibility(View.GONE);
								imagesqrArt.setVisibility(View.VISIBLE);
								imagecirArt.setVisibility(View.VISIBLE);

								textsqrTitle.setText(Config.title);
								textcirTitle.setText(Config.title);
								textcirArtist.setText(Config.artist);
								textsqrArtist.setText(Config.artist);

								imagesqrArt.setImageBitmap(Config.bitmap);
								imagecirArt.setImageBitmap(Config.bitmap);
							}
				        });
			        }
				}.start();
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// getActiveNetworkInfo() returns null when there is no network, and that case falls to the
		// no-network layout. The lookups below use the same IDs whichever layout is set.
		ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = connManager.getActiveNetworkInfo();

		if (activeNetwork != null && activeNetwork.isConnected()) {

			try{
				setContentView(R.layout.activity_main);
			}catch(Exception e){
				e.printStackTrace();
			}

		}else{
			setContentView(R.layout.activity_main_nowifi);
		}

		MainActivity.cntx = this;
		textsqrTitle = (TypefacedTextView)findViewById(R.id.textTitle_sqr);
		textcirTitle = (TypefacedTextView)findViewById(R.id.textTitle_cir);
		textcirArtist = (TypefacedTextView)findViewById(R.id.textArtist_cir);
		textsqrArtist = (TypefacedTextView)findViewById(R.id.textArtist_sqr);
		imagesqrArt = (ImageView)findViewById(R.id.imageArt_sqr);
		imagecirArt = (ImageView)findViewById(R.id.imageArt_cir);
		imageDummysqr = (ImageView)findViewById(R.id.dummy_sqr);
		imageDummycir = (ImageView)findViewById(R.id.dummy_cir);

		linearsquare = (LinearLayout)findViewById(R.id.linearSquare);
		linearcircle = (LinearLayout)findViewById(R.id.linearCircle);
		linearsqrChart = (LinearLayout)findViewById(R.id.linearChart_sqr);
		linearcirChart = (LinearLayout)findViewById(R.id.linearChart_cir);
		linearsqrMusicID = (LinearLayout)findViewById(R.id.linearMusicID_sqr);
		linearPlayingsqr = (LinearLayout)findViewById(R.id.linearPlaying_sqr);
		linearPlayingcir = (LinearLayout)findViewById(R.id.linearPlaying_cir);
		linearcirMusicID = (LinearLayout)findViewById(R.id.linearMusicID_cir);

		linearProgress = (LinearLayout)findViewById(R.id.linearProgress);

		relativePlaycir = (RelativeLayout)findViewById(R.id.rl_playing_cir);
		relativePlaysqr = (RelativeLayout)findViewById(R.id.rl_playing_sqr);

		rl_noPlayingsqr = (RelativeLayout) findViewById(R.id.rlnoPlaying_sqr);
		rl_noPlayingcir = (RelativeLayout) findViewById(R.id.rlnoPlaying_cir);

		// These four texts and the panels below are set straight from Config, so the screen
		// matches whatever a previous run of the app left there.
		textsqrTitle.setText(Config.title);
		textcirTitle.setText(Config.title);
		textcirArtist.setText(Config.artist);
		textsqrArtist.setText(Config.artist);

		// Any non-null title, even an empty one, selects the playing panels; only null shows the
		// "no song" panels.
		if(Config.title!=null){
			linearPlayingsqr.setVisibility(View.VISIBLE);
			rl_noPlayingsqr.setVisibility(View.GONE);
			linearPlayingcir.setVisibility(View.VISIBLE);
			rl_noPlayingcir.setVisibility(View.GONE);
		}
		else{
			linearPlayingsqr.setVisibility(View.GONE);
			rl_noPlayingsqr.setVisibility(View.VISIBLE);
			linearPlayingcir.setVisibility(View.GONE);
			rl_noPlayingcir.setVisibility(View.VISIBLE);
		}

		// There are three cases: artwork present shows it; no artwork but a title puts the logo
		// into the visible art views; neither hides the art views behind the dummy images. In the
		// last case the logo is still loaded into the hidden art views.
		if(Config.bitmap!=null&&!Config.bitmap.equals("")){
			try{
				imagesqrArt.setImageBitmap(Config.bitmap);
				imagecirArt.setImageBitmap(Config.bitmap);

				imageDummycir.setVisibility(View.GONE);
				imageDummysqr.setVisibility(View.GONE);
				imagesqrArt.setVisibility(View.VISIBLE);
				imagecirArt.setVisibility(View.VISIBLE);

			}catch(Exception e){
				e.printStackTrace();
			}
		}else{

			if(Config.title!=null){
				imageDummycir.setVisibility(View.GONE);
				imageDummysqr.setVisibility(View.GONE);
				imagesqrArt.setVisibility(View.VISIBLE);
				imagecirArt.setVisibility(View.VISIBLE);
				imagesqrArt.setImageResource(R.drawable.logo_icon);
				imagecirArt.setImageResource(R.drawable.logo_icon);

			}else{
				Bitmap bitm = BitmapFactory.decodeResource(this.getResources(),
						R.drawable.logo_icon);
				BitmapDrawable background = new BitmapDrawable(
						getResources(), bitm);
				imagesqrArt.setImageDrawable(background);
				imagecirArt.setImageDrawable(background);
				imageDummycir.setVisibility(View.VISIBLE);
				imageDummysqr.setVisibility(View.VISIBLE);
				imagesqrArt.setVisibility(View.GONE);
				imagecirArt.setVisibility(View.GONE);
			}
		}


		// Round play button. An empty or null title only shows the "no song" toast.
		// Config.isPlayClicked lets the first tap through until onResume clears it, so repeated
		// taps send one request per resume.
		relativePlaycir.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(Config.title!=null&&!Config.title.equals("")){
					if(!Config.isPlayClicked){
						Config.isPlayClicked = true;

						if(mGoogleApiClient==null)
							mGoogleApiClient = new GoogleApiClient.Builder(MainActivity.this)
								.addApi(Wearable.API).build();

						mGoogleApiClient.connect();

						PutDataMapRequest dataMapRequest = PutDataMapRequest.create("/nowplay");
						dataMapRequest.getDataMap().putString("test", "testingnowplaying");
						// The timestamp makes each request's data differ from the last, so the
						// same path counts as a new change every time.
						dataMapRequest.getDataMap().putLong("time", System.currentTimeMillis());
						dataMapRequest.getDataMap().putBoolean("internalplayer", Config.internal_player);
						PutDataRequest request = dataMapRequest.asPutDataRequest();

						Wearable.DataApi.putDataItem(mGoogleApiClient, request);
					}
				}
				else{
					Toast.makeText(MainActivity.this, getString(R.string.nosong), Toast.LENGTH_SHORT).show();
				}
			}
		});

		// Square play button; same rules as the round one, sharing the same Config.isPlayClicked
		// guard.
		relativePlaysqr.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(Config.title!=null&&!Config.title.equals("")){
					if(!Config.isPlayClicked){
						Config.isPlayClicked = true;

						if(mGoogleApiClient==null)
							mGoogleApiClient = new GoogleApiClient.Builder(MainActivity.this)
								.addApi(Wearable.API).build();

						mGoogleApiClient.connect();

						PutDataMapRequest dataMapRequest = PutDataMapRequest.create("/nowplay");
						dataMapRequest.getDataMap().putString("test", "testingnowplaying");
						dataMapRequest.getDataMap().putLong("time", System.currentTimeMillis());
						dataMapRequest.getDataMap().putBoolean("internalplayer", Config.internal_player);
						PutDataRequest request = dataMapRequest.asPutDataRequest();

						Wearable.DataApi.putDataItem(mGoogleApiClient, request);
					}
				}
				else{
					Toast.makeText(MainActivity.this, getString(R.string.nosong), Toast.LENGTH_SHORT).show();
				}
			}
		});

		ShapeWear.initShapeWear(this);
		ShapeWear.setOnShapeChangeListener(new ShapeWear.OnShapeChangeListener() {
			@Override
			public void shapeDetected(ShapeWear.ScreenShape screenShape) {
				// Both ROUND and MOTO_ROUND pick the circle layout, and anything else picks the
				// square one. Config.isSquare is set here and is read later by
				// MusicActivity.setIndicator.
				if(ShapeWear.getShape().toString().equals("MOTO_ROUND")|ShapeWear.getShape().toString().equals("ROUND")){
					linearsquare.setVisibility(View.GONE);
					linearcircle.setVisibility(View.VISIBLE);
					Config.isSquare = false;
				}
				else{
					linearsquare.setVisibility(View.VISIBLE);
					linearcircle.setVisibility(View.GONE);
					Config.isSquare = true;
				}
			}
		});

		// Round chart button, guarded by Config.isClicked until the next onResume. When
		// Config.songs_arr already holds songs, ChartActivity opens at once. When it is null or
		// empty, a "/charts" data item is sent instead. Either way the progress row stays visible
		// until onPause or onResume hides it.
		linearcirChart.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(!Config.isClicked){
					Config.isClicked = true;
					linearProgress.setVisibility(View.VISIBLE);
					if(Config.songs_arr!=null){
						if(Config.songs_arr.size()>0){
							Intent i1 = new Intent(MainActivity.this, ChartActivity.class);
							startActivity(i1);
						}
						else{
							if(mGoogleApiClient==null)
								mGoogleApiClient = new GoogleApiClient.Builder(MainActivity.this)
									.addApi(Wearable.API).build();

							mGoogleApiClient.connect();

							PutDataMapRequest dataMapRequest = PutDataMapRequest.create("/charts");
							dataMapRequest.getDataMap().putString("test", "testingmessage");
							dataMapRequest.getDataMap().putLong("time", System.currentTimeMillis());
							PutDataRequest request = dataMapRequest.asPutDataRequest();

							Wearable.DataApi.putDataItem(mGoogleApiClient, request);
						}
					}
					else{
						if(mGoogleApiClient==null)
							mGoogleApiClient = new GoogleApiClient.Builder(MainActivity.this)
								.addApi(Wearable.API).build();

						mGoogleApiClient.connect();

						PutDataMapRequest dataMapRequest = PutDataMapRequest.create("/charts");
						dataMapRequest.getDataMap().putString("test", "testingmessage");
						dataMapRequest.getDataMap().putLong("time", System.currentTimeMillis());
						PutDataRequest request = dataMapRequest.asPutDataRequest();

						Wearable.DataApi.putDataItem(mGoogleApiClient, request);
					}
				}
			}
		});

		// Square chart button; same logic and same Config.isClicked guard as the round one.
		linearsqrChart.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(!Config.isClicked){
					Config.isClicked = true;
					linearProgress.setVisibility(View.VISIBLE);
					if(Config.songs_arr!=null){
						if(Config.songs_arr.size()>0){
							Intent i1 = new Intent(MainActivity.this, ChartActivity.class);
							startActivity(i1);
						}
						else{
							if(mGoogleApiClient==null)
								mGoogleApiClient = new GoogleApiClient.Builder(MainActivity.this)
									.addApi(Wearable.API).build();

							mGoogleApiClient.connect();

							PutDataMapRequest dataMapRequest = PutDataMapRequest.create("/charts");
							dataMapRequest.getDataMap().putString("test", "testingmessage");
							dataMapRequest.getDataMap().putLong("time", System.currentTimeMillis());
							PutDataRequest request = dataMapRequest.asPutDataRequest();

							Wearable.DataApi.putDataItem(mGoogleApiClient, request);
						}
					}
					else{
						if(mGoogleApiClient==null)
							mGoogleApiClient = new GoogleApiClient.Builder(MainActivity.this)
								.addApi(Wearable.API).build();

						mGoogleApiClient.connect();

						PutDataMapRequest dataMapRequest = PutDataMapRequest.create("/charts");
						dataMapRequest.getDataMap().putString("test", "testingmessage");
						dataMapRequest.getDataMap().putLong("time", System.currentTimeMillis());
						PutDataRequest request = dataMapRequest.asPutDataRequest();

						Wearable.DataApi.putDataItem(mGoogleApiClient, request);
					}
				}
			}
		});

		// From API 23 (M) on, RECORD_AUDIO is a runtime permission. Without it the request is
		// made, and MusicIDActivity is opened from onRequestPermissionsResult instead. Older
		// versions open it directly.
		linearcirMusicID.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i1;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    int hasPermission = ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.RECORD_AUDIO);
                    if (hasPermission != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.RECORD_AUDIO}, PERMISSIONS_REQUEST_CODE);
                    }else{
                        i1 = new Intent(MainActivity.this, MusicIDActivity.class);
                        startActivity(i1);
                    }
                }else{
                    i1 = new Intent(MainActivity.this, MusicIDActivity.class);
                    startActivity(i1);
                }

			}
		});

		// Square music-ID button; same permission flow as the round one.
		linearsqrMusicID.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i1;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    int hasPermission = ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.RECORD_AUDIO);
                    if (hasPermission != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.RECORD_AUDIO}, PERMISSIONS_REQUEST_CODE);
                    }else{
                        i1 = new Intent(MainActivity.this, MusicIDActivity.class);
                        startActivity(i1);
                    }
                }else {
                    i1 = new Intent(MainActivity.this, MusicIDActivity.class);
                    startActivity(i1);
                }
			}
		});
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The receivers have usually been removed already by onPause; unregisterReceivers()
		// tolerates that.
		unregisterReceivers();
		if(mGoogleApiClient!=null){
			mGoogleApiClient.disconnect();
		}
		// the static views stay with this screen: change_titlename() leaves them once it is gone
		if(cntx==this){
			cntx = null;
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		try{
			if(linearProgress!=null){
	    		linearProgress.setVisibility(View.GONE);
	    	}
		}catch(Exception e){
			e.printStackTrace();
		}
		// registered again in onResume
		unregisterReceivers();
	}

	/**
	 * unregisterReceiver throws when the receiver is not registered, which happens on every second
	 * call because onPause and onDestroy both call this. Each call has its own try, so a failure
	 * on the first still lets the second run.
	 */
	private void unregisterReceivers() {
		try{
			unregisterReceiver(movetocharts);
		}catch(Throwable th){}
		try{
			unregisterReceiver(changetitle);
		}catch(Throwable th){}
	}

    /**
     * Sent with both music-ID permission requests and matched in onRequestPermissionsResult.
     */
    private final static int PERMISSIONS_REQUEST_CODE = 100;

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case PERMISSIONS_REQUEST_CODE:
                // The results array can be empty when the request is interrupted. Only one
                // permission is requested, so index 0 is RECORD_AUDIO.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startActivity(new Intent(MainActivity.this, MusicIDActivity.class));
                } else {
                    Toast.makeText(this, "Recording Audio permission is required, exiting now!", Toast.LENGTH_LONG).show();
                }
                return;
        }
    }

	@Override
	public void onResume() {
		super.onResume();

		// Re-arms the one-shot play and chart guards set by the tap handlers.
		Config.isPlayClicked = false;
		Config.isClicked = false;

		try{
			if(linearProgress!=null){
	    		linearProgress.setVisibility(View.GONE);
	    	}

			// Only reveals the art views; the playing and "no song" panels keep the state set in
			// onCreate or by the receivers.
			if(Config.title!=null){
				imageDummycir.setVisibility(View.GONE);
				imageDummysqr.setVisibility(View.GONE);
				imagesqrArt.setVisibility(View.VISIBLE);
				imagecirArt.setVisibility(View.VISIBLE);
			}


			textsqrTitle.setText(Config.title);
			textcirTitle.setText(Config.title);
			textcirArtist.setText(Config.artist);
			textsqrArtist.setText(Config.artist);

			// without artwork the logo set in onCreate stays
			if(Config.bitmap!=null){
				imagesqrArt.setImageBitmap(Config.bitmap);
				imagecirArt.setImageBitmap(Config.bitmap);
			}
		}catch(Exception e){
			e.printStackTrace();
		}

		// Registered only while resumed, so broadcasts sent while the screen is paused are not
		// seen. The action strings must equal those the senders use.
		registerReceiver(movetocharts, new IntentFilter("com.x3.angolotesti.mainACTION"));
		registerReceiver(changetitle, new IntentFilter("com.x3.angolotesti.titleACTION"));
	}



	/**
	 * Any "mainACTION" broadcast opens ChartActivity, whatever the intent carries.
	 */
	private BroadcastReceiver movetocharts = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Intent i1 = new Intent(MainActivity.this, ChartActivity.class);
			startActivity(i1);
		}
	};

	/**
	 * Same refresh as change_titlename(), but it runs on the main thread where the receiver is
	 * delivered, so no posting is needed. It always shows the playing panels, and with a null
	 * Config.bitmap the art views are left without an image.
	 */
	private BroadcastReceiver changetitle = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			try{


				imageDummycir.setVisibility(View.GONE);
				imageDummysqr.setVisibility(View.GONE);
				imagesqrArt.setVisibility(View.VISIBLE);
				imagecirArt.setVisibility(View.VISIBLE);
				linearPlayingsqr.setVisibility(View.VISIBLE);
				rl_noPlayingsqr.setVisibility(View.GONE);

				linearPlayingcir.setVisibility(View.VISIBLE);
				rl_noPlayingcir.setVisibility(View.GONE);

				textsqrTitle.setText(Config.title);
				textcirTitle.setText(Config.title);
				textcirArtist.setText(Config.artist);
				textsqrArtist.setText(Config.artist);

				imagesqrArt.setImageBitmap(Config.bitmap);
				imagecirArt.setImageBitmap(Config.bitmap);

			}catch(Exception e){
				e.printStackTrace();
			}
		}
	};

}
