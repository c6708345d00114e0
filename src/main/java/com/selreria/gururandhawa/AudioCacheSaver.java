package com.selreria.gururandhawa;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;

/**
 * Writes the map registered with AudioCacheService under FILENAME to that file in the app's files
 * directory and answers SAVED, CANCELLED (no map registered) or ERROR with FILENAME.
 */
public class AudioCacheSaver extends IntentService {

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	/**
	 * Started with startForegroundService, so it goes to the foreground at once.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		startForeground(2, new NotificationCompat.Builder(this, "audio_cache").setSmallIcon(android.R.drawable.stat_sys_download).build());
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.example.audioplayer.extra.FILENAME");
		AudioCacheMap map = AudioCacheService.getCacheMap(filename);
		String result = (map == null) ? "CANCELLED" : save(this, filename, map) ? "SAVED" : "ERROR";
		Intent reply = new Intent("com.example.audioplayer.AudioCacheSaver.broadcast." + result);
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(reply.putExtras(intent));
	}

	/**
	 * Writes a temporary file first and renames it, so a reader never sees half a file.
	 */
	static boolean save(Context context, String filename, AudioCacheMap map) {
		File tmp = context.getFileStreamPath(filename + "." + Thread.currentThread().getId());
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(tmp))) {
			out.writeObject(map);
		} catch (IOException e) {
			tmp.delete();
			return false;
		}
		return tmp.renameTo(context.getFileStreamPath(filename));
	}
}
