package com.selreria.gururandhawa;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;

/**
 * Reads the cache file FILENAME from the app's files directory, registers its map with
 * AudioCacheService and answers LOADED, FILE_NOT_FOUND or ERROR, echoing the request's extras
 * (FILENAME, MERGE_AND_DELETE).
 */
public class AudioCacheLoader extends IntentService {

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.example.audioplayer.extra.FILENAME");
		String result = "LOADED";
		try {
			AudioCacheMap map = load(this, filename);
			if (map == null) {
				result = "FILE_NOT_FOUND";
			} else {
				AudioCacheService.registerCacheMap(filename, map);
			}
		} catch (Exception e) {
			result = "ERROR";
		}
		Intent reply = new Intent("com.example.audioplayer.AudioCacheLoader.broadcast." + result);
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(reply.putExtras(intent));
	}

	/**
	 * The map saved in the cache file, or null when there is no such file.
	 */
	static AudioCacheMap load(Context context, String filename) throws Exception {
		File file = context.getFileStreamPath(filename);
		if (!file.exists()) {
			return null;
		}
		try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
			return (AudioCacheMap) in.readObject();
		}
	}
}
