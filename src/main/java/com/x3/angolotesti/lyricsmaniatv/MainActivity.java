/*
 * Only inflates the TV home layout; everything on screen comes from what that layout declares.
 */
package com.x3.angolotesti.lyricsmaniatv;

import android.app.Activity;
import android.os.Bundle;

import com.x3.angolotesti.R;

/**
 * TV home: hosts MainFragment, the browse screen.
 */
public class MainActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_tv);
    }
}
