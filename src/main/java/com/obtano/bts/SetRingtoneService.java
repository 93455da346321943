/*
 * Runs on IntentService's worker thread, one intent at a time. onHandleIntent reads the item,
 * folder and type extras, and copy opens the source. getDirectory picks the target folder and
 * write streams the bytes. The resulting MediaStore uri then becomes the default sound. The reply
 * goes out on LocalBroadcastManager, so only receivers inside the app hear it.
 */
package com.obtano.bts;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;

/**
 * Makes a track the phone's default ringtone, notification sound or alarm: copies its audio into
 * the shared Ringtones, Notifications or Alarms folder, registers the copy with MediaStore and
 * sets it as the default of that type. Sends RINGTONE_SET when done, ERROR when any step fails.
 */
public class SetRingtoneService extends IntentService {
    /**
     * A parcelable AudioItem; its uri is either an asset name or a file path.
     */
    static final String EXTRA_AUDIO_ITEM = "com.obtano.bts.SetRingtoneService.AUDIO_ITEM";
    /**
     * Asset subfolder that is put before an asset item's uri; ignored for file items.
     */
    static final String EXTRA_AUDIO_FOLDER = "com.obtano.bts.SetRingtoneService.AUDIO_FOLDER";
    /**
     * One of RingtoneManager's TYPE_ constants; it defaults to TYPE_RINGTONE when the extra is
     * absent.
     */
    static final String EXTRA_RINGTONE_TYPE = "com.obtano.bts.SetRingtoneService.RINGTONE_TYPE";
    static final String BCAST_RINGTONE_SET = "com.obtano.bts.SetRingtoneService.RINGTONE_SET";
    static final String BCAST_ERROR = "com.obtano.bts.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Starts as ERROR and changes only after the default is set, so every early exit and every
        // caught exception reports ERROR.
        String result = BCAST_ERROR;
        try {
            AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
            int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
            // A null uri means MediaStore refused the insert; no default is changed then and ERROR
            // goes out.
            Uri uri = copy(item, intent.getStringExtra(EXTRA_AUDIO_FOLDER), type);
            if (uri != null) {
                // Runs only after the copy is registered, because the default must point at a
                // MediaStore entry that already exists.
                RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                result = BCAST_RINGTONE_SET;
            }
        } catch (IOException | RuntimeException e) {
            // Includes a SecurityException when the app may not change system settings
            e.printStackTrace();
        }
        // Sent whatever happened, so a waiting screen always gets exactly one answer per intent.
        LocalBroadcastManager.getInstance(this)
            .sendBroadcast(new Intent(result).addCategory(Intent.CATEGORY_DEFAULT));
    }

    /**
     * Copies the item's audio, an asset in the folder or a file, under its own name into the
     * shared folder of the type and registers the copy with MediaStore as a sound of that type.
     * Returns the copy's MediaStore uri, null when MediaStore refuses it.
     */
    private Uri copy(AudioItem item, String folder, int type) throws IOException {
        InputStream in;
        // For an asset, the folder is joined in front only when it is non-empty: folder "tones"
        // with uri "bell.wav" opens "tones/bell.wav", and no folder opens "bell.wav".
        if (item.isAsset())
            in = getAssets().open(folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri);
        else
            in = new FileInputStream(item.uri.startsWith("file://") ? item.uri.substring(7) : item.uri);
        try {
            // Takes the last path segment as the copy's name, e.g. "tones/bell.wav" gives
            // "bell.wav".
            String name = new File(item.uri).getName();
            String directory = getDirectory(type);
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            // Guessed from the name's extension; for an extension URLConnection does not know this
            // is null.
            values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
            // Exactly one of the three flags is true for the three known types, and the copy is
            // never listed as music.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

            ContentResolver resolver = getContentResolver();
            // On Q and later, the row is inserted first and the bytes are written through the uri
            // it returns. If the insert fails, nothing is written and the null goes back to the
            // caller.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Shared folders are written through MediaStore, which places the file itself
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                Uri uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                if (uri != null)
                    write(in, resolver.openOutputStream(uri));
                return uri;
            }
            // Before Q, the file is written straight into the public folder, and the row inserted
            // afterwards names its path in DATA; mkdirs does nothing when the folder already
            // exists.
            File dir = Environment.getExternalStoragePublicDirectory(directory);
            dir.mkdirs();
            File file = new File(dir, name);
            write(in, new FileOutputStream(file));
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            return resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        } finally {
            // Closes the source on every path, including a failed insert or write.
            in.close();
        }
    }

    /**
     * Copies in 8 KiB chunks until read returns -1, closing the output even when a read or write
     * throws; the input stays open for the caller to close.
     */
    private static void write(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1)
                out.write(buffer, 0, count);
        } finally {
            out.close();
        }
    }

    /**
     * Notification and alarm map to their own folders; every other value, TYPE_RINGTONE included,
     * maps to Ringtones.
     */
    private static String getDirectory(int type) {
        if (type == RingtoneManager.TYPE_NOTIFICATION)
            return Environment.DIRECTORY_NOTIFICATIONS;
        if (type == RingtoneManager.TYPE_ALARM)
            return Environment.DIRECTORY_ALARMS;
        return Environment.DIRECTORY_RINGTONES;
    }
}
