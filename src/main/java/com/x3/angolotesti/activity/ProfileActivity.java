/*
 * Shows the logged-in user's display name. Only when the user's foto flag is set does it load the
 * profile picture from the URL that LyricsConnection builds from the user id; otherwise the
 * layout's image stays.
 */
package com.x3.angolotesti.activity;

import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import com.dornenex.library.LyricsConnection;
import com.squareup.picasso.Picasso;
import com.x3.angolotesti.MainApplication;
import com.x3.angolotesti.R;
import com.x3.angolotesti.lyricsmaniatv.entity.Utente;

/**
 * The logged-in user's community profile: name and picture.
 */
public class ProfileActivity extends PrimateActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);

        // This is the user object that MainApplication created in its onCreate.
        Utente utente = ((MainApplication) getApplicationContext()).utente;
        ((TextView) findViewById(R.id.profilo_nome)).setText(utente.displayName);
        if (utente.foto) {
            Picasso.with(this).load(LyricsConnection.returnUrlImageProfile(utente.id))
                    .into((ImageView) findViewById(R.id.profilo_foto));
        }
    }
}
