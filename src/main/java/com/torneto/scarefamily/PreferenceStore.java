/*
 * Reads and writes integer settings in the private preferences file named by prefsName, and each
 * read falls back to a fixed default when its key is absent. Only the wallpaper index has a
 * setter.
 */
package com.torneto.scarefamily;

import android.content.Context;
import android.content.SharedPreferences;

public final class PreferenceStore {
	private final static String prefsName = "SCAREDATA";
	 
	public final static int getSoundType(Context context) {
		return context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).getInt("INIT_SOUNDTYPE", 1);
	}

	public final static int getImageIndex(Context context) {
		return context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).getInt("IMAGE_INDEX", 0);
	}
	
	public final static int getInitTypeTime(Context context) {
		return context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).getInt("INIT_TYPE_TIME", 5);
	}
	public final static int getWallpaperIndex(Context context) {
		return context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).getInt("WALLPAPER_INDEX", 0);
	}
	/**
	 * commit writes the value before returning, and listeners on this file, such as the wallpaper
	 * engine's, are then told that the WALLPAPER_INDEX key changed.
	 */
	public final static void setWallpaperIndex(Context context, int index) {
		SharedPreferences.Editor e = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit();
		e.putInt("WALLPAPER_INDEX", index);
		e.commit();
	}
}
