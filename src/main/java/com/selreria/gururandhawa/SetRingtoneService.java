/*
 * Each request runs on the IntentService worker thread, one after another. The sound type picks
 * both the label used in messages and the public folder the copy goes to. Result and message start
 * as failure values. They are replaced only after the copy, the media-store insert and the
 * default-sound change have all finished, so any IOException ends in the same error reporting.
 */
package com.selreria.gururandhawa;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies a track (an asset under AUDIO_FOLDER, a file or a remote track) to the public ringtones,
 * notifications or alarms folder, registers it with the media store and makes it the default sound
 * of RINGTONE_TYPE. Answers with a local broadcast RINGTONE_SET or ERROR and tells the user by toast.
 */
public class SetRingtoneService extends IntentService {
	/**
	 * Extra names and both broadcast actions start with this string, so senders and receivers must
	 * use the same one.
	 */
	private static final String PREFIX = "com.example.gururandhawa.SetRingtoneService.";

	public SetRingtoneService() {
		// The name given to the worker thread.
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
		String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
		// No type extra means ringtone. A type that is neither alarm nor notification also gets
		// the ringtone label and folder, yet none of the three IS_ flags below.
		int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
		String label = getString(type == RingtoneManager.TYPE_ALARM ? R.string.alarm_sound
				: type == RingtoneManager.TYPE_NOTIFICATION ? R.string.notification_sound : R.string.ringtone);
		String result = PREFIX + "ERROR";
		// A live stream keeps this message and skips the copy entirely.
		String message = getString(item.source.isLiveStream() ? R.string.unable_to_set_live_stream : R.string.unable_to_set_ringtone, label);
		if (!item.source.isLiveStream()) {
			String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
					: type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES;
			// The file is named after the URI's last path segment, so two tracks with the same
			// segment and sound type write to the same file.
			File file = new File(Environment.getExternalStoragePublicDirectory(directory), Uri.parse(item.uri).getLastPathSegment());
			// An asset is opened under the folder when one is given: folder "tones" and URI
			// "track1.ogg" give "tones/track1.ogg".
			try (InputStream in = item.isAsset() ? getAssets().open(TextUtils.isEmpty(folder) ? item.uri : folder + "/" + item.uri)
					: item.isRemote() ? new URL(item.uri).openStream() : new FileInputStream(item.uri)) {
				// The public folder may not exist yet. If it still cannot be made, opening the
				// output throws FileNotFoundException, an IOException.
				file.getParentFile().mkdirs();
				try (OutputStream out = new FileOutputStream(file)) {
					byte[] buffer = new byte[8192];
					// read returns -1 at the end of the stream, which stops the loop.
					for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
				}
				ContentValues values = new ContentValues();
				values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
				values.put(MediaStore.MediaColumns.TITLE, item.title);
				// The MIME type comes from the file's extension and is null for an unknown one.
				values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(file.getName())));
				values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
				values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
				values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
				Uri table = MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath());
				// A file set before has its old entry replaced, so the path is registered once
				getContentResolver().delete(table, MediaStore.MediaColumns.DATA + "=?", new String[] { file.getAbsolutePath() });
				// insert returns the new row's URI, which becomes the default sound for this type.
				RingtoneManager.setActualDefaultRingtoneUri(this, type, getContentResolver().insert(table, values));
				result = PREFIX + "RINGTONE_SET";
				message = getString(R.string.ringtone_set, item.title, label);
			} catch (IOException e) {
				// Reported below by the ERROR broadcast and the toast
			}
		}
		// A final copy of message, because the lambda cannot capture a variable that is
		// reassigned.
		String text = message;
		new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(this, text, Toast.LENGTH_LONG).show());
		// LocalBroadcastManager only matches filters that list every category of the intent, so
		// receivers must include CATEGORY_DEFAULT.
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(result).addCategory(Intent.CATEGORY_DEFAULT));
	}
}
