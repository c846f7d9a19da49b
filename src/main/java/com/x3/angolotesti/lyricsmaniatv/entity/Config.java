/*
 * App-wide media action string constant and a mutable static database-updated flag.
 */
package com.x3.angolotesti.lyricsmaniatv.entity;

public class Config {

	public final static String mediaACTION = "com.x3.angolotesti.lyricsmaniatv.mediaAction";
	public static boolean db_updated = false;
	
}
