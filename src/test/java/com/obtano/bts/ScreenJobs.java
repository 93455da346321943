/*
 * Holds the tests every playlist screen must pass; a subclass supplies the activity class, the
 * titles its list shows, the preferences name of its manager and the asset of its first row.
 * Before each test a fresh AndroidHost is made and the screen is started with a launcher intent.
 * Every simulated user action (row tap, button, menu item, context pick) is followed by
 * host.runStartedServices, so services the screen started have run before anything is asserted.
 * host and screen are shared by the helpers, and every controller started is kept in launched so
 * all of them are closed after the test.
 */
package com.obtano.bts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * The jobs every playlist screen offers, each run through the screen as the launcher starts it;
 * a subclass a screen.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ScreenJobs<T extends AndromoActivity> {
    /**
     * Group ids of the entries in a row's context menu, matched by pick; they must equal the group
     * ids the screens give those entries.
     */
    static final int RINGTONE = 1;
    static final int NOTIFICATION_SOUND = 2;
    static final int ALARM_SOUND = 3;
    static final int SHARE = 4;
    static final int TRACK_INFO = 6;

    AndroidHost host;
    T screen;
    /**
     * Holds every controller, not only the current screen, so that close also stops the first
     * screen when a test starts a second one.
     */
    private final List<ActivityController<T>> launched = new ArrayList<>();

    abstract Class<T> screenClass();

    /**
     * The titles the list shows, in order.
     */
    abstract String[] titles();

    /**
     * The name of the preferences where the screen's playlist manager keeps its status.
     */
    abstract String managerPreferences();

    /**
     * The asset of the first row's track.
     */
    abstract String firstAsset();

    @Before
    public void launch() throws Exception {
        host = new AndroidHost();
        screen = start();
        // Runs the services the screen started while being created, so each test begins after they
        // have acted.
        host.runStartedServices();
    }

    T start() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .setClass(host.app, screenClass());
        // setup takes the activity through creation to resumed and visible, just as a launch from
        // the launcher would.
        launched.add(Robolectric.buildActivity(screenClass(), intent).setup());
        return launched.get(launched.size() - 1).get();
    }

    /**
     * Stops the screens, so their receivers leave the process-wide LocalBroadcastManager.
     */
    @After
    public void close() {
        for (ActivityController<T> controller : launched)
            controller.close();
    }

    View row(int index) {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        // A RecyclerView has no size until it is measured and laid out, and until then
        // findViewHolderForAdapterPosition finds no holder. The fixed 480 by 800 box binds only
        // the rows that fit, so an index past them would give null and throw.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list.findViewHolderForAdapterPosition(index).itemView;
    }

    void click(int id) throws Exception {
        screen.findViewById(id).performClick();
        // performClick only runs the listener; the services it started run here.
        host.runStartedServices();
    }

    void clickMenu(int id) throws Exception {
        shadowOf(screen).clickMenuItem(id);
        host.runStartedServices();
    }

    /**
     * Opens the row's context menu and picks the entry of that group.
     */
    void pick(int index, int group) throws Exception {
        // Fills a menu the same way the row's long press would, so the entries can be searched
        // without any touch events.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(index).createContextMenu(menu);
        MenuItem picked = null;
        // Keeps the last entry in the group; if there is none, assertNotNull fails the test.
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group)
                picked = menu.getItem(i);
        }
        assertNotNull(picked);
        // Calls the screen's handler directly, as a selection from the shown menu would.
        screen.onContextItemSelected(picked);
        host.runStartedServices();
    }

    String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    String dialogText(int id) {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    /**
     * What the user has chosen on the system screen that lets the app modify system settings.
     */
    void allowWriteSettings(int mode) {
        // Sets the app op that the system write-settings screen controls, for this process's uid
        // and package: MODE_ALLOWED stands for the switch on, and MODE_ERRORED for off.
        shadowOf((AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE))
            .setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(), mode);
    }

    SharedPreferences modes() {
        // The preferences where the shuffle and repeat modes are kept as enum names under
        // PLAYLIST_MODE and REPEAT_MODE.
        return host.app.getSharedPreferences("com.obtano.bts.AudioActivity", 0);
    }

    @Test
    public void listShowsItsTracks() {
        // The adapter count must equal the number of titles, and each row's text1 must show its
        // title in order.
        assertEquals(titles().length, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        for (int i = 0; i < titles().length; i++)
            assertEquals(titles()[i], ((TextView) row(i).findViewById(android.R.id.text1)).getText().toString());
    }

    @Test
    public void tapPlaysTheTrack() throws Exception {
        row(1).performClick();
        host.runStartedServices();

        assertTrue(host.player.isPlaying());
        assertEquals(titles()[1], text(R.id.track_title));
        // The host's player reports row 1's track as 3000 ms long, which the screen shows as
        // "0:03" and uses as the seek bar's maximum.
        assertEquals("0:03", text(R.id.time_total));
        assertEquals(3000, ((SeekBar) screen.findViewById(R.id.seekbar)).getMax());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertTrue(row(1).isActivated());
    }

    @Test
    public void controlsPausePlayMoveAndSeek() throws Exception {
        row(0).performClick();
        host.runStartedServices();

        click(R.id.pause);
        assertTrue(host.player.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        assertTrue(host.player.isPlaying());
        click(R.id.next);
        assertEquals(titles()[1], host.player.getCurrentItem().title);
        click(R.id.prev);
        assertEquals(titles()[0], host.player.getCurrentItem().title);

        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // Calls the listener with fromUser true, as a drag would; idling the main looper then
        // delivers the work it posted, so the seek reaches the player and the time label.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
        ShadowLooper.idleMainLooper();
        assertEquals(2000, host.player.getPosition());
        assertEquals("0:02", text(R.id.time_current));

        // After stop, next is still expected to move on to row 1 and to move the activated
        // highlight there.
        clickMenu(R.id.stop);
        click(R.id.next);
        assertTrue(row(1).isActivated());
        assertFalse(row(0).isActivated());
    }

    @Test
    public void shuffleAndRepeatFromButtonsAndMenuAreKept() throws Exception {
        row(0).performClick();
        host.runStartedServices();

        // One press turns shuffle on and shows a toast; one press of the repeat button is expected
        // to give ONE_TRACK, and each mode is expected to be saved at once.
        click(R.id.indicator_shuffle);
        assertEquals("SHUFFLE", modes().getString("PLAYLIST_MODE", null));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.player.getShuffleMode());
        assertEquals(host.app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals("ONE_TRACK", modes().getString("REPEAT_MODE", null));
        assertEquals(Playlist.RepeatMode.ONE_TRACK, host.player.getRepeatMode());

        // A menu item sets an exact mode rather than stepping through them: ALL_TRACKS here, then
        // shuffle off saved as SEQUENTIAL.
        clickMenu(R.id.repeat_mode_all);
        assertEquals("ALL_TRACKS", modes().getString("REPEAT_MODE", null));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.player.getRepeatMode());
        clickMenu(R.id.shuffle_mode_off);
        assertEquals("SEQUENTIAL", modes().getString("PLAYLIST_MODE", null));
    }

    @Test
    public void shareFromTheMenuAndFromARow() throws Exception {
        clickMenu(R.id.share);
        Intent shared = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        // With no track chosen, the menu share text names "Audio Player"; a row's share names that
        // row's title instead.
        assertEquals("Listening to Audio Player", shared.getStringExtra(Intent.EXTRA_TEXT));

        pick(1, SHARE);
        assertEquals("Listening to " + titles()[1],
            shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void trackInfoShowsAnAssetTracksTags() throws Exception {
        // Tags the first asset with an artist and a year but no album, so the album view is
        // expected to be gone.
        host.tag(firstAsset(), "Town Band", "1999");
        pick(0, TRACK_INFO);

        assertEquals(titles()[0], dialogText(R.id.title_text));
        assertEquals("Town Band", dialogText(R.id.artist_text));
        assertEquals("1999", dialogText(R.id.year_text));
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.album_text).getVisibility());
    }

    /**
     * Write-settings first, from the system screen, then the storage permission; then the
     * service sets the sound.
     */
    @Test
    public void setsSoundsThroughThePermissionFlow() throws Exception {
        // With write-settings refused, picking a sound first shows a dialog; its positive button
        // is expected to open the system write-settings screen.
        allowWriteSettings(AppOpsManager.MODE_ERRORED);
        pick(0, NOTIFICATION_SOUND);
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent settings = shadowOf(screen).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());

        allowWriteSettings(AppOpsManager.MODE_ALLOWED);
        // Returning from the settings screen, now with the op allowed, is expected to move the
        // flow on to asking for the storage permission.
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
            shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Delivers the user's grant the way the system would; the screen is then expected to start
        // the service that sets the sound.
        screen.onRequestPermissionsResult(shadowOf(screen).getLastRequestedPermission().requestCode,
            new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
            new int[] { PackageManager.PERMISSION_GRANTED });
        host.runStartedServices();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_NOTIFICATION));

        // Both permissions are already held, so these picks are expected to set the ringtone and
        // the alarm sound with no dialogs.
        pick(0, RINGTONE);
        pick(1, ALARM_SOUND);
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_RINGTONE));
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void noExternalStorageIsTold() throws Exception {
        // Storage permission is granted so the flow reaches the check for external storage, which
        // finds it unmounted and reports this in a toast.
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        pick(0, ALARM_SOUND);
        assertEquals("Unable to set the alarm sound: there is no external storage.",
            ShadowToast.getTextOfLatestToast());
    }

    /**
     * While the manager is still busy with it the screen has no list; next says so.
     */
    @Test
    public void withoutAPlaylistNextIsRefused() throws Exception {
        // The status is written before a second screen starts so that screen reads LOADING; commit
        // writes synchronously, so the value is in place before start runs.
        host.app.getSharedPreferences(managerPreferences(), 0).edit()
            .putString("STATUS", PlaylistStatus.LOADING.name()).commit();
        // The first screen stays in launched and is closed with this one after the test.
        screen = start();
        click(R.id.next);
        assertEquals(host.app.getString(R.string.error_no_playlist), ShadowToast.getTextOfLatestToast());
    }
}
