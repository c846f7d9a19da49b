/*
 * Only inflates R.layout.activity_vertical_grid; it keeps no state and handles no input itself.
 */
package com.x3.angolotesti.lyricsmaniatv.ui;

import android.app.Activity;
import android.os.Bundle;

import com.x3.angolotesti.R;

/**
 * Hosts VerticalGridFragment, which reads this activity's intent.
 */
public class VerticalGridActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vertical_grid);
    }
}
