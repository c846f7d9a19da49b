package com.x3.angolotesti.activity;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Base of the phone's screens.
 */
public class PrimateActivity extends AppCompatActivity {
}
