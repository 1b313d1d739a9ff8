package com.cyvelin.max.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;

import com.cyvelin.max.PreScreenActivity;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;

public class Util {

	/**
	 * The media player chosen in PlayerOptionDialogFragment: 1 uses the .kodi folders, 2 the .mygica ones.
	 */
	public static int checkOSVersion() {
		if (PreScreenActivity.staticPref == null) {
			return 1;
		}
		return PreScreenActivity.staticPref.getInt("Player", 1);
	}

	/**
	 * The text at url, trimmed; "" when it can't be read.
	 */
	public static String GetValueFromURL(String url) {
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(new URL(url).openStream()));
			StringBuilder sb = new StringBuilder();
			String line;
			while ((line = in.readLine()) != null) {
				sb.append(line);
			}
			in.close();
			return sb.toString().trim();
		} catch (Exception e) {
			return "";
		}
	}

	public static void Toast(Context context, String text) {
		android.widget.Toast.makeText(context, text, android.widget.Toast.LENGTH_SHORT).show();
	}

	/**
	 * The installed media player's versionCode, 0 when it is missing.
	 */
	public static int getMediaPlayerVersionCode(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(Constant.MEDIA_PLAYER_PACKAGE, 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			return 0;
		}
	}

	/**
	 * Ends the media player's background process, so that a build can be extracted over its files.
	 */
	public static void exitMediaPlayer(Context context) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		am.killBackgroundProcesses(Constant.MEDIA_PLAYER_PACKAGE);
	}
}
