/*
 * Runs SetRingtoneService directly with the extras the screens send, and records the action of
 * every local broadcast it sends. For an asset, the test expects a copy in the media store that is
 * flagged only as the chosen kind of sound, set as that kind's default, followed by a single
 * RINGTONE_SET broadcast. For a file that does not exist, it expects a single ERROR broadcast, no
 * media store insert and no default set.
 */
package com.obtano.bts;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Actions are kept in order of arrival and include duplicates, so the equality checks also
     * catch a second broadcast.
     */
    private final List<String> broadcasts = new ArrayList<>();

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent.getAction());
        }
    };

    @Before
    public void listen() {
        // As the screens listen
        IntentFilter filter = new IntentFilter("com.obtano.bts.SetRingtoneService.RINGTONE_SET");
        filter.addAction("com.obtano.bts.SetRingtoneService.ERROR");
        // The default category is added so that broadcasts carrying it still match this filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void stopListening() {
        // LocalBroadcastManager.getInstance returns one instance for the whole process, so the
        // receiver is removed here or it would keep collecting broadcasts in later tests.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    /**
     * Starts the service with the screens' extras; the controller runs onHandleIntent on this
     * thread and then idles the main looper, which delivers the local broadcast.
     */
    private void setSound(AudioItem item, String folder, int type) {
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra("com.obtano.bts.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.obtano.bts.SetRingtoneService.AUDIO_FOLDER", folder);
        intent.putExtra("com.obtano.bts.SetRingtoneService.RINGTONE_TYPE", type);
        // create then startCommand with flags 0 and start id 1 hands the intent to the service, as
        // a startService call would.
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().startCommand(0, 1);
    }

    @Test
    public void assetBecomesTheDefaultNotificationSound() throws Exception {
        // The uri is a bare file name, which the service is expected to read from the Audio366239
        // assets folder; the copy is compared against that asset below.
        AudioItem item = new AudioItem("morning_bell.wav", "Morning bell", "", AudioItem.TrackType.TRACK);
        setSound(item, "Audio366239", RingtoneManager.TYPE_NOTIFICATION);

        assertEquals(List.of("com.obtano.bts.SetRingtoneService.RINGTONE_SET"), broadcasts);
        // Robolectric's FakeMediaProvider keeps the entry and places its file, as MediaStore does.
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION);
        // The default must be a row in the external audio table: the external content URI with the
        // row's own id appended.
        assertEquals(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, ContentUris.parseId(sound)), sound);
        ContentResolver resolver = app.getContentResolver();
        try (Cursor entry = resolver.query(sound, new String[] {
                MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.TITLE,
                MediaStore.Audio.AudioColumns.IS_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_RINGTONE,
                MediaStore.Audio.AudioColumns.IS_ALARM }, null, null, null)) {
            assertTrue(entry.moveToFirst());
            // The fake adds a random part to each file name
            assertTrue(entry.getString(0).matches(".*/Notifications/morning_bell[^/]*\\.wav"));
            assertEquals("Morning bell", entry.getString(1));
            // IS_NOTIFICATION is 1 while IS_RINGTONE and IS_ALARM are 0, so only the requested
            // kind is flagged.
            assertEquals(List.of(1, 0, 0), List.of(entry.getInt(2), entry.getInt(3), entry.getInt(4)));
        }
        try (InputStream asset = app.getAssets().open("Audio366239/morning_bell.wav");
             InputStream copy = resolver.openInputStream(sound)) {
            // The stored copy must match the asset byte for byte.
            assertArrayEquals(asset.readAllBytes(), copy.readAllBytes());
        }
        // Setting the notification sound must leave the ringtone default unset.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void missingFileBroadcastsError() {
        // An absolute path to a file that does not exist, with an empty folder.
        AudioItem item = new AudioItem("/nowhere/gone.mp3", "Gone", "", AudioItem.TrackType.TRACK);
        setSound(item, "", RingtoneManager.TYPE_ALARM);

        assertEquals(List.of("com.obtano.bts.SetRingtoneService.ERROR"), broadcasts);
        // No insert statement must reach the content resolver.
        assertTrue(shadowOf(app.getContentResolver()).getInsertStatements().isEmpty());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }
}
