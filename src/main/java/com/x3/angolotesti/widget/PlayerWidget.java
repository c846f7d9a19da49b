package com.x3.angolotesti.widget;

import android.appwidget.AppWidgetProvider;

/**
 * Home-screen widget of the player; PlayerService2 draws the current song's cover on it.
 */
public class PlayerWidget extends AppWidgetProvider {
}
