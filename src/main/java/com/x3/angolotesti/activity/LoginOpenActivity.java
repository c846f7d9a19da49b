/*
 * Runs the login screen for two providers: the first button (type "A") starts a Facebook login and
 * the second (type "B") starts a Google sign-in. On Android M and above, a tap first asks for both
 * storage permissions, and onRequestPermissionsResult then resumes whichever flow type records,
 * whether or not the permissions were granted. The Facebook path goes PermissionsThread, then
 * LoginManager, then onActivityResult, then callbackManager, then FacebookStatusCallback, and ends
 * in loginThread with platform 0. The Google path goes from the sign-in intent to
 * onActivityResult, then handleSignInResult, then a token fetch, and ends in loginThread with
 * platform 1. loginThread sends the token to the server, saves the user, syncs favourites and
 * opens the next screen, while the shared progressDialog is shown at each start and dismissed on
 * every exit path.
 */
package com.x3.angolotesti.activity;

import android.Manifest;
import android.accounts.Account;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.dornenex.library.LyricsConnection;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.android.material.snackbar.Snackbar;
import com.x3.angolotesti.MainApplication;
import com.x3.angolotesti.R;
import com.x3.angolotesti.lyricsmaniatv.MainActivity;
import com.x3.angolotesti.lyricsmaniatv.database.SongDatabase;
import com.x3.angolotesti.server.HandleXml;
import com.x3.utilities.Utility;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class LoginOpenActivity extends PrimateActivity implements GoogleApiClient.OnConnectionFailedListener {

    /**
     * Request code that marks the Google sign-in result in onActivityResult; any other code is
     * handed to Facebook's callbackManager instead.
     */
    private static final int RC_SIGN_IN = 9001;
    /**
     * Shared by the UI thread and both background threads; every flow start dismisses the previous
     * dialog before showing a new one, so repeated taps do not stack dialogs.
     */
    ProgressDialog progressDialog;

    private CallbackManager callbackManager;
    /**
     * Loaded in onCreate from the "notify_access" preferences; loginThread uses it to decide
     * whether NotificationAccessActivity still has to be shown after login.
     */
    boolean isNotify = false;
    GoogleApiClient mGoogleApiClient;

    /**
     * Request code sent with PERMISSIONS; onRequestPermissionsResult does not check it and reads
     * grantResults[0] and [1] in the order of this array.
     */
    int PERMISSION_ALL = 1;
    String[] PERMISSIONS = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };
    /**
     * Stays "Z" until a button is tapped, then holds "A" for Facebook or "B" for Google;
     * onRequestPermissionsResult treats any value other than "A" as Google.
     */
    private String type = "Z";


    /**
     * Reports the screen view to both analytics trackers and opens the ShinyStat session that
     * onStop closes.
     */
    @Override
    public void onStart() {
        super.onStart();
        MainApplication.getGaTrackerOld().setScreenName("com.x3.angolotesti.LoginOpenActivity");
        MainApplication.getGaTrackerOld().send(new HitBuilders.ScreenViewBuilder().build());
        //NUOVO GA
        MainApplication.getGaTrackerNew().setScreenName("Login apertura");
        MainApplication.getGaTrackerNew().send(new HitBuilders.ScreenViewBuilder().build());

        Utility.ShinyStatOnStart("LoginOpenActivity","Activity","Login Screen",this);
    }

    @Override
    public void onStop() {
        super.onStop();
        Utility.ShinyStatOnStop(this);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_open);

        // Set after setContentView so the login layout fills the whole screen without the status
        // bar.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // The Facebook callback is registered only here, and results reach it only through
        // callbackManager.onActivityResult in onActivityResult, so that forwarding must stay in
        // place.
        callbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookStatusCallback());
        SharedPreferences preferences = getSharedPreferences("notify_access", Context.MODE_PRIVATE);
        isNotify = preferences.getBoolean("isNotifyShown", false);

        //bottone
        RelativeLayout btn = (RelativeLayout) findViewById(R.id.button1);
        // On M and above, a tap without both permissions only sends the request, and
        // onRequestPermissionsResult continues the flow; otherwise the dialog is shown and
        // PermissionsThread runs the network fetch off the UI thread.
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                type = "A";
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                    if (!hasPermissions(LoginOpenActivity.this, PERMISSIONS)) {
                        ActivityCompat.requestPermissions(LoginOpenActivity.this, PERMISSIONS, PERMISSION_ALL);
                    } else {
                        try {
                            if (progressDialog != null) progressDialog.dismiss();
                            progressDialog = ProgressDialog.show(LoginOpenActivity.this, null, getString(R.string.caricamento));
                            // Tapping outside only hides the dialog; the login already started
                            // keeps running.
                            progressDialog.setCanceledOnTouchOutside(true);

                        } catch (Exception e) {

                        }
                        new PermissionsThread().start();
                    }
                } else {
                    try {
                        if (progressDialog != null) progressDialog.dismiss();
                        progressDialog = ProgressDialog.show(LoginOpenActivity.this, null, getString(R.string.caricamento));
                        progressDialog.setCanceledOnTouchOutside(true);
                    } catch (Exception ex) {

                    }
                    new PermissionsThread().start();

                }
            }
        });


        //bottone google
        RelativeLayout signInButton = (RelativeLayout) findViewById(R.id.btn_sign_in);
        // Follows the same permission gate as the Facebook button, but then launches the Google
        // sign-in intent directly, with its result coming back under RC_SIGN_IN.
        signInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                type = "B";
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                    if (!hasPermissions(LoginOpenActivity.this, PERMISSIONS)) {
                        ActivityCompat.requestPermissions(LoginOpenActivity.this, PERMISSIONS, PERMISSION_ALL);
                    } else {
                        try {
                            if (progressDialog != null) progressDialog.dismiss();
                            progressDialog = ProgressDialog.show(LoginOpenActivity.this, null, getString(R.string.caricamento));
                            progressDialog.setCanceledOnTouchOutside(true);

                        } catch (Exception e) {

                        }
                        Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient);
                        startActivityForResult(signInIntent, RC_SIGN_IN);
                    }
                } else {
                    try {
                        if (progressDialog != null) progressDialog.dismiss();
                        progressDialog = ProgressDialog.show(LoginOpenActivity.this, null, getString(R.string.caricamento));
                        progressDialog.setCanceledOnTouchOutside(true);

                    } catch (Exception e) {

                    }
                    Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient);
                    startActivityForResult(signInIntent, RC_SIGN_IN);

                }
            }
        });
        // Asks for the four scopes that handleSignInResult later requests in its token call, plus
        // a server auth code for the app's client id; enableAutoManage binds the client's
        // connection to this activity's lifecycle and reports failures to onConnectionFailed.
        try {
            GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestScopes(new Scope("https://www.googleapis.com/auth/plus.login"), new Scope("https://www.googleapis.com/auth/plus.me"), new Scope("email"), new Scope("profile"))
                    .requestServerAuthCode(getString(R.string.client_id), false)
                    .build();

            mGoogleApiClient = new GoogleApiClient.Builder(this)
                    .enableAutoManage(this, this)
                    .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                    .build();
        } catch (Exception e) {

        }

    }

    /**
     * Receives the Facebook login outcome. Success passes the access token on with an empty auth
     * string and platform 0, cancel only closes the dialog, and an error shows a snackbar and logs
     * the error message as the event label.
     */
    private class FacebookStatusCallback implements FacebookCallback<LoginResult> {

        @Override
        public void onSuccess(LoginResult loginResult) {
            new loginThread(loginResult.getAccessToken().getToken(), "", 0).start();
        }

        @Override
        public void onCancel() {
            try {
                if (progressDialog != null) progressDialog.dismiss();
            } catch (Exception ex) {

            }

        }

        @Override
        public void onError(FacebookException error) {
            Snackbar snackBar = Snackbar.make(findViewById(android.R.id.content), R.string.login_fallito, Snackbar.LENGTH_LONG);
            snackBar.show();
            MainApplication.getGaTrackerOld().send(new HitBuilders.EventBuilder().setCategory("community_login").setAction("fallito_start").setLabel(error.getMessage()).build());
            //NUOVO GA
            MainApplication.getGaTrackerNew().send(new HitBuilders.EventBuilder().setCategory("community_login").setAction("fallito_start").setLabel(error.getMessage()).build());
            try {
                if (progressDialog != null) progressDialog.dismiss();
            } catch (Exception ex) {

            }
        }

    }


    /**
     * Runs the server login on a background thread; platform is 0 for Facebook and 1 for Google,
     * and auth is empty for Facebook or carries the Google server auth code.
     */
    public class loginThread extends Thread {

        private String mToken;
        private String mAuth;
        private int mPlatform;

        public loginThread(String token, String auth, int platform) {
            mToken = token;
            mAuth = auth;
            mPlatform = platform;
        }

        public void run() {
            try {

                // parseUtente returns true when the server answer holds a user, and only then is
                // the user saved to preferences; a false result is turned into an exception so it
                // takes the same failure path as a network error.
                if (HandleXml.parseUtente(LyricsConnection.loginAngolo(mToken, mAuth, mPlatform), LoginOpenActivity.this)) {
                    ((MainApplication) getApplicationContext()).utente.saveOnPreference(LoginOpenActivity.this);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Snackbar snackBar = Snackbar.make(findViewById(android.R.id.content), R.string.login_successo, Snackbar.LENGTH_LONG);
                            snackBar.show();

                        }
                    });
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (progressDialog != null) progressDialog.dismiss();
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    });

                    // Sends the ids of the locally stored songs to the server; a sync failure is
                    // only logged, and the finally block closes the database either way.
                    SongDatabase adapter = new SongDatabase(LoginOpenActivity.this);
                    adapter.open();
                    try {
                        LyricsConnection.sincronizzaPreferiti(LoginOpenActivity.this, adapter.getIdTesti());
                    } catch (Exception ex) {
                        // the login stands without the favourites
                        ex.printStackTrace();
                    } finally {
                        adapter.close();
                    }
                } else throw new IllegalStateException("no user in the server's answer");

            } catch (Exception e) {
                // Any login failure shows a snackbar, closes the dialog and returns, so the
                // navigation below runs only after a successful login.
                e.printStackTrace();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Snackbar snackBar = Snackbar.make(findViewById(android.R.id.content), R.string.login_fallito, Snackbar.LENGTH_LONG);
                        snackBar.show();
                    }
                });
                try {
                    if (progressDialog != null) progressDialog.dismiss();
                } catch (Exception ex) {

                }
                return;
            }
            // Chooses the next screen. On API 18 and above, MainActivity opens when this package
            // appears in the enabled notification listeners setting; otherwise
            // NotificationAccessActivity opens once, until isNotify is set, and MainActivity after
            // that.
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    try {
                        // Settings.Secure.getString returns null when the setting is absent, so
                        // contains would then throw and the catch below opens MainActivity.
                        String notificationListenerString = Settings.Secure.getString(getContentResolver(), "enabled_notification_listeners");
                        if (notificationListenerString.contains(getApplicationContext().getPackageName())) {
                            Intent starter = new Intent(LoginOpenActivity.this, MainActivity.class);
                            starter.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(starter);
                            // Each branch calls finish so the login screen leaves the back stack
                            // once the next screen starts.
                            finish();
                        } else {
                            if (!isNotify) {
                                Intent i = new Intent(LoginOpenActivity.this, NotificationAccessActivity.class);
                                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(i);
                                finish();
                            } else {
                                Intent starter = new Intent(LoginOpenActivity.this, MainActivity.class);
                                starter.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(starter);
                                finish();
                            }
                        }

                    } catch (Exception ex) {
                        Intent i = new Intent(LoginOpenActivity.this, MainActivity.class);
                        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(i);
                        finish();
                        ex.printStackTrace();
                    }
                } else {
                    Intent i = new Intent(LoginOpenActivity.this, MainActivity.class);
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(i);
                    finish();
                }
            } catch (Exception ex) {

            }
        }
    }

    /**
     * Builds the Facebook read-permission list and starts the login; the result returns
     * asynchronously through onActivityResult and FacebookStatusCallback.
     */
    private class PermissionsThread extends Thread {

        public void run() {
            List<String> listPermissions = null;
            try {
                // The server returns a comma-separated list; with fewer than three entries the
                // five defaults are used instead, so "email,public_profile" splits into 2 and
                // falls back, and an empty reply splits into a single "" and also falls back.
                listPermissions = Arrays.asList(Utility.convertStreamToString(LyricsConnection.getInputStreamFacebookPermissions()).split(","));
                if (listPermissions.size() < 3) {
                    // Arrays.asList returns a fixed-size list, so the fallback builds a new
                    // ArrayList rather than adding to it.
                    listPermissions = new ArrayList<>();
                    listPermissions.add("public_profile");
                    listPermissions.add("user_friends");
                    listPermissions.add("email");
                    listPermissions.add("user_about_me");
                    listPermissions.add("user_birthday");
                }
            } catch (Exception e) {
                listPermissions = new ArrayList<>();
                listPermissions.add("public_profile");
                listPermissions.add("user_friends");
                listPermissions.add("email");
                listPermissions.add("user_about_me");
                listPermissions.add("user_birthday");
            }
            MainApplication.getGaTrackerOld().send(new HitBuilders.EventBuilder().setCategory("community_login").setAction("login_start").build());
            //NUOVO GA
            MainApplication.getGaTrackerNew().send(new HitBuilders.EventBuilder().setCategory("community_login").setAction("login_start").build());

            try {
                // Ends any current Facebook session so the login below starts with no session.
                LoginManager.getInstance().logOut();
                LoginManager.getInstance().logInWithReadPermissions(LoginOpenActivity.this, listPermissions);
            } catch (Exception e) {
                try {
                    if (progressDialog != null) progressDialog.dismiss();
                } catch (Exception ex) {

                }
            }
        }
    }


    /**
     * super runs first. An RC_SIGN_IN result goes to the Google handler and returns, and every
     * other result goes to the Facebook callbackManager. An exception on the Google path closes
     * the dialog, shows a toast and returns before the Facebook forwarding.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        try {
            super.onActivityResult(requestCode, resultCode, data);

            if (requestCode == RC_SIGN_IN) {
                GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
                handleSignInResult(result);
                return;
            }
        } catch (Exception ex) {
            try {
                if (progressDialog != null) progressDialog.dismiss();
            } catch (Exception e) {

            }
            try {
                Toast.makeText(this, R.string.login_fallito, Toast.LENGTH_SHORT).show();
            } catch (Exception e) {

            }
            return;
        }

        try {
            callbackManager.onActivityResult(requestCode, resultCode, data);

        } catch (Exception e) {

        }

    }

    /**
     * A successful sign-in still needs an OAuth2 token, and because GoogleAuthUtil.getToken
     * blocks, it runs in doInBackground; any exception there leaves the token null.
     */
    private void handleSignInResult(final GoogleSignInResult result) {
        try {
            if (result.isSuccess()) {
                new AsyncTask<Void, Void, String>() {
                    @Override
                    protected String doInBackground(Void... params) {
                        String token = null;
                        try {
                            // The scope string lists the same four scopes requested in onCreate,
                            // for the account found by the signed-in email.
                            token = GoogleAuthUtil.getToken(getApplicationContext(), new Account(result.getSignInAccount().getEmail(), "com.google"), "oauth2:https://www.googleapis.com/auth/plus.login https://www.googleapis.com/auth/plus.me email profile");
                        } catch (Exception ex) {

                        }
                        return token;
                    }

                    @Override
                    protected void onPostExecute(String token) {
                        // onPostExecute runs on the UI thread. A null token closes the dialog and
                        // shows a toast, and no server login is attempted.
                        if (token != null) {
                            SharedPreferences preferences = getSharedPreferences("angolo_preference", Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = preferences.edit();
                            try {
                                // Stores the server auth code under "authCode" in
                                // "angolo_preference" before passing it to loginThread; if reading
                                // it throws, the catch falls back to the last stored code, or ""
                                // when none was ever saved.
                                editor.putString("authCode", result.getSignInAccount().getServerAuthCode());
                                editor.apply();
                                new loginThread(token, result.getSignInAccount().getServerAuthCode(), 1).start();
                            } catch (Exception ex) {
                                String code = preferences.getString("authCode", "");
                                new loginThread(token, code, 1).start();
                            }

                        } else {
                            if (progressDialog != null) progressDialog.dismiss();
                            Toast.makeText(LoginOpenActivity.this, R.string.login_fallito, Toast.LENGTH_SHORT).show();
                        }

                    }

                }.execute();


            } else {
                // An unsuccessful sign-in result, including a cancelled picker, closes the dialog
                // and shows the failure toast.
                try {
                    if (progressDialog != null) progressDialog.dismiss();
                } catch (Exception ex) {

                }
                Toast.makeText(this, R.string.login_fallito, Toast.LENGTH_SHORT).show();
            }
        } catch (Exception exc) {
            exc.printStackTrace();
        }

    }

    /**
     * Returns true below M, when context or permissions is null, or when every permission is
     * granted, and returns false at the first permission that is not granted. With READ granted
     * and WRITE denied, it returns false on the second check. An empty array returns true.
     */
    public static boolean hasPermissions(Context context, String... permissions) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M && context != null && permissions != null) {
            for (String permission : permissions) {
                if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Returns true without adding any items.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    /**
     * Left empty; this method exists because the activity is passed to enableAutoManage as the
     * connection-failure listener.
     */
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }


    /**
     * Both branches resume the flow recorded in type, so the login continues whether the
     * permissions were granted or denied; only the granted branch calls loadLibrary on the
     * application first.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // The granted branch needs at least two results with both granted; an empty grantResults,
        // as from an interrupted request, falls through to the else branch.
        if (grantResults.length > 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
            Log.v("ONReq1", "Permission: " + permissions[0]
                    + "was " + grantResults[0]);
            if (grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                //resume tasks needing this permission
                Log.v("ONReq3", "Permission: " + permissions[1]
                        + "was " + grantResults[1]);
                if (type.equals("A")) {
                    try {
                        ((MainApplication) getApplicationContext()).loadLibrary();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    try {
                        if (progressDialog != null) progressDialog.dismiss();
                        progressDialog = ProgressDialog.show(LoginOpenActivity.this, null, getString(R.string.caricamento));
                        progressDialog.setCanceledOnTouchOutside(true);

                    } catch (Exception e) {

                    }
                    new PermissionsThread().start();
                } else {
                    try {
                        ((MainApplication) getApplicationContext()).loadLibrary();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    try {
                        if (progressDialog != null) progressDialog.dismiss();
                        progressDialog = ProgressDialog.show(LoginOpenActivity.this, null, getString(R.string.caricamento));
                        progressDialog.setCanceledOnTouchOutside(true);

                    } catch (Exception e) {

                    }
                    Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient);
                    startActivityForResult(signInIntent, RC_SIGN_IN);
                }

            }
        } else {
            Log.v("ONReq2", "Permission: " + Arrays.toString(permissions)
                    + "was " + Arrays.toString(grantResults));
            // Denied or partial results skip loadLibrary but otherwise restart the same flow as
            // the granted branch: PermissionsThread for "A", the Google sign-in intent for
            // anything else.
            if (type.equals("A")) {
                try {
                    if (progressDialog != null) progressDialog.dismiss();
                    progressDialog = ProgressDialog.show(LoginOpenActivity.this, null, getString(R.string.caricamento));
                    progressDialog.setCanceledOnTouchOutside(true);

                } catch (Exception ex) {

                }
                new PermissionsThread().start();
            } else {
                try {
                    if (progressDialog != null) progressDialog.dismiss();
                    progressDialog = ProgressDialog.show(LoginOpenActivity.this, null, getString(R.string.caricamento));
                    progressDialog.setCanceledOnTouchOutside(true);
                } catch (Exception ex) {

                }
                Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient);
                startActivityForResult(signInIntent, RC_SIGN_IN);
            }

        }
    }
}
