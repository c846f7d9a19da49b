/*
 * Hosts the search fragment declared in its layout and handles the search key: once the fragment
 * has results, the key opens a new search screen, otherwise it starts the fragment's recognition.
 */
package com.x3.angolotesti.lyricsmaniatv.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.x3.angolotesti.R;
import com.x3.angolotesti.lyricsmaniatv.fragment.SearchFragment;

/**
 * Hosts SearchFragment.
 */
public class SearchActivity extends Activity {

    private SearchFragment fragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        // Looked up once; onSearchRequested uses it without a null check, so the layout must hold
        // a SearchFragment with this id.
        fragment = (SearchFragment) getFragmentManager().findFragmentById(R.id.search_fragment);
    }

    @Override
    public boolean onSearchRequested() {
        if (fragment.hasResults()) {
            startActivity(new Intent(this, SearchActivity.class));
        } else {
            fragment.startRecognition();
        }
        return true;
    }
}
