/*
 * Mirrors the signed-in user's id, display name and photo flag in the private "user_preference"
 * SharedPreferences. The constructor reads the stored values and saveOnPreference writes the
 * current fields. logout resets both the fields and the stored values to the defaults the
 * constructor uses when nothing is stored: id 0, a null name and no photo.
 */
package com.x3.angolotesti.lyricsmaniatv.entity;

import android.content.Context;
import android.content.SharedPreferences;

public class Utente {

	public int id;
	public String displayName;
	public boolean foto;

	public Utente(Context c) {
		SharedPreferences pref = c.getSharedPreferences("user_preference",
				Context.MODE_PRIVATE);
		id = pref.getInt("id", 0);
		displayName = pref.getString("display_name", null);
		foto = pref.getBoolean("foto", false);
	}

	public void saveOnPreference(Context c) {
		SharedPreferences.Editor edit = c.getSharedPreferences("user_preference",
				Context.MODE_PRIVATE).edit();
		edit.putInt("id", id);
		edit.putString("display_name", displayName);
		edit.putBoolean("foto", foto);
		edit.apply();
	}
	
	public void logout(Context c) {
		SharedPreferences.Editor edit = c.getSharedPreferences("user_preference",
				Context.MODE_PRIVATE).edit();
		id = 0;
		displayName = null;
		foto = false;
		edit.putInt("id", id);
		edit.putString("display_name", displayName);
		edit.putBoolean("foto", foto);
		edit.apply();
	}

}
