package com.obtano.bts;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.text.format.DateUtils;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

/**
 * Track list screen for the Audio294600 playlist, the app's home screen, with player controls bound
 * to AudioService. It also sets sounds as ringtone, notification or alarm, shares tracks and shows
 * a track info dialog. The list comes from Audio294600_PlaylistManager (load, expand, save) or is
 * built directly from resource arrays.
 */
public class Audio294600 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
   private static final String PLAYLIST_FILENAME = "Audio294600_playlist.json";

   int appLabelResId = -1;

   /**
    * Codes 1 to 3 go to requestPermissions and also select the sound type. 50 is used only with
    * startActivityForResult.
    */
   private static final int PERMISSION_WRITE_SETTINGS = 50;
   private static final int WRITE_EXTERNAL_STORAGE_FOR_RINGTONE = 1;
   private static final int WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION = 2;
   private static final int WRITE_EXTERNAL_STORAGE_FOR_ALARM = 3;

   /**
    * -1 means no request is waiting. The value is set before a permission dialog and cleared when
    * that request ends or is refused.
    */
   private int pendingPermissionCode = -1;
   private int pendingTrackIndex = -1;

   /**
    * IDs for the managed dialogs used with showDialog and onCreateDialog.
    */
   static final int DIALOG_TRACK_INFO = 2;
   static final int DIALOG_GETTING_TRACK_INFO = 3;
   private View trackInfoView;
   int trackInfoScrollY;
   String trackInfoTitle;
   String trackInfoAlbum;
   String trackInfoArtist;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;
   AudioItem pendingTrackInfoItem;
   MetadataTask trackInfoTask;
   /**
    * URL for which stream info is not queried again; saved under "LastBad7Html".
    */
   volatile String lastBadHtml;

   private boolean playlistExpandable;
   private boolean playFirstOnConnect;

   /**
    * Static, so one navigator is shared by every instance of this activity.
    */
   private static AndromoActivity.ActivityNavigator navigator = new AndromoActivity.ActivityNavigator();

   protected RecyclerView recyclerView;
   protected LinearLayoutManager layoutManager;
   private MenuItem refreshMenuItem;
   private boolean startProgressWhenReady;
   private boolean needRefreshAction;
   boolean showingTrackInfo;

   private Playlist playlist;
   private String statusText;
   private SeekBar seekBar;
   private TextView currentTimeView;
   private TextView totalTimeView;
   private TextView trackTitleView;
   private ImageButton playButton;
   private ImageButton pauseButton;
   private Toast toast = null;
   /**
    * 0xdfffffff is white at alpha 0xdf, that is 223 of 255 or about 87 percent. Used until
    * applyThemeColors runs.
    */
   private int activeTintColor = 0xdfffffff;
   private int inactiveTintColor = 0xdfffffff;
   private AudioService audioService;
   private AudioServiceReceiver audioServiceReceiver;
   private LocalBroadcastManager localBroadcastManager;
   private boolean serviceBound = false;
   private boolean serviceBinding = false;
   private PlaylistManagerReceiver playlistReceiver;
   private boolean ringtoneMenuEnabled = true;
   private boolean notificationMenuEnabled = true;
   private boolean alarmMenuEnabled = true;
   private boolean shareMenuEnabled = true;
   private boolean shareActionVisible = true;
   private boolean blinkVisible = false;
   private final Handler uiHandler = new Handler();

   // Used to play a specific track in the list
   private int autoPlayTrack = -1;

   private ServiceConnection playerConnection = new ServiceConnection() {
      // Runs once the player service is bound; from here on audioService may be used. It
      // reconciles this list with the one the service holds and starts any playback requested
      // before binding finished.
      @Override
      public final void onServiceConnected(ComponentName className, IBinder service) {

         LocalBinder binder = (LocalBinder)service;
         audioService = (AudioService) binder.serviceRef.get();
         serviceBound = true;

         updatePlayerUi();

         // If playback of this playlist is paused, blink the elapsed time
         if (audioService != null &&
            isCurrentPlaylistActive() &&
            audioService.getState() == AudioService.State.Paused) {
            startBlinking();
         }

         if (playlist != null && audioService != null) {

            Playlist existingPlaylist = audioService.getPlaylist();
            // A service with a non-empty list keeps it unless it is the same playlist. A missing
            // or empty list on the service is replaced by ours.
            if (existingPlaylist != null && existingPlaylist.size() != 0) {

               // If the service holds the same playlist, adopt the service's copy
               if (playlist.isSamePlaylist(existingPlaylist)) {
                  // Both sides now share one Playlist object, so later changes on either side are
                  // seen by the other.
                  playlist = existingPlaylist;
                  audioService.startPosition = 0;
                  audioService.setStopAfterCurrent(false);

                  AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
                  if (adapter != null) {
                     adapter.setPlaylist(existingPlaylist);
                  }
               }
            }
            else {

               // No, so configure the service with our playlist
               audioService.setPlaylist(playlist);
               audioService.startPosition = 0;
               audioService.setStopAfterCurrent(false);
            }

            // A track named by the launching intent wins over playFirstOnConnect. Both requests
            // are dropped once used, so a later reconnect does not restart playback. Without a
            // list, the requests wait for updateAdapter.
            if (autoPlayTrack >= 0) {
               playTrack(autoPlayTrack);
               autoPlayTrack = -1;
               playFirstOnConnect = false;
            }
            else if (playFirstOnConnect) {
               playTrack(0);
               playFirstOnConnect = false;
            }
         }

         // Indicators are refreshed from preferences after every bind, whatever the service state.
         updateShuffleIndicator(loadShuffleMode());
         updateRepeatIndicator(loadRepeatMode());
      }

      @Override public void onServiceDisconnected(ComponentName arg0) {
         serviceBound = false;
      }
   };

   /**
    * Updates the player controls from AudioService broadcasts. These arrive through
    * LocalBroadcastManager and are registered only between onStart and onStop.
    */
   public class AudioServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();

         // Broadcasts about any other playlist are ignored, so a list that is not playing keeps
         // its idle controls.
         if (isCurrentPlaylistActive() == false)
            return;

         if ("com.obtano.bts.broadcast.STATE_CHANGED".equals(action)) {
            String stateName = intent.getStringExtra("com.obtano.bts.extra.STATE");
            // valueOf throws NullPointerException when the extra is missing and
            // IllegalArgumentException for an unknown name.
            AudioService.State state = AudioService.State.valueOf(stateName);

            switch (state) {
               case Preparing:
                  if (audioService != null)
                     setTrackTitle(audioService.getNowPlayingText());
                  updatePlayPauseButtons(true);
                  stopBlinking();
                  if (seekBar != null)
                     seekBar.setProgress(0);
                  setCurrentTimeText("0:00");
                  break;

               case Playing:
                  updatePlayerUi();
                  updatePlayPauseButtons(true);
                  stopBlinking();
                  break;

               case Paused:
                  updatePlayPauseButtons(false);
                  startBlinking();
                  break;

               case Stopped:
                  // onStop drops seekBar, so it is looked up again here.
                  if (seekBar == null)
                     seekBar = (SeekBar)findViewById(R.id.seekbar);
                  if (seekBar != null)
                     seekBar.setProgress(0);
                  setCurrentTimeText("0:00");
                  updatePlayPauseButtons(false);
                  stopBlinking();
                  // The title is cleared only when it shows something other than the no_track
                  // text, so that message stays on screen.
                  if (statusText != null &&
                     statusText.equals(getString(R.string.no_track)) == false)
                     setTrackTitle("");
                  break;

               default:
                  break;
            }

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
               adapter.notifyDataSetChanged();
         }
         else if ("com.obtano.bts.broadcast.POSITION_CHANGED".equals(action)) {
            // Position updates are dropped while seekBar is null, before updatePlayerUi or after
            // onStop.
            if (seekBar != null) {
               int position = intent.getIntExtra("com.obtano.bts.extra.SEEK_POSITION", 0);
               seekBar.setProgress(position);
               setCurrentTimeText(TimeFormat.format(position));
            }
         }
         else if ("com.obtano.bts.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            String nowPlayingText = intent.getStringExtra("com.obtano.bts.extra.NOW_PLAYING_TEXT");
            // An empty or missing text is shown as no_track.
            if (nowPlayingText == null || nowPlayingText.length() == 0)
               nowPlayingText = getString(R.string.no_track);
            else {
               // If the audio service is stopped but we think we were showing a
               // track title earlier, then clear the status text
               if (audioService != null &&
                   audioService.getState() == AudioService.State.Stopped &&
                   (statusText != null && !statusText.equals(getString(R.string.no_track))))
                  nowPlayingText = "";
            }
            setTrackTitle(nowPlayingText);
         }
         else if ("com.obtano.bts.broadcast.ERROR".equals(action)) {
            String errorText = intent.getStringExtra("com.obtano.bts.extra.ERROR_MESSAGE");
            if (errorText != null)
               setTrackTitle(errorText);
         }
      }
   }

   public class PlaylistManagerReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {

         String action = intent.getAction();
         if ("com.obtano.bts.Audio294600.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

            // Computed before playlist is replaced, so it compares the service's list with the
            // list shown until now. A service with no list at all also counts as current, so it
            // receives the new one.
            boolean isCurrentPlaylist = (audioService != null &&
                                         (audioService.getPlaylist() == null ||
                                          audioService.getPlaylist().isSamePlaylist(playlist)));

            // Shuffle and repeat are read from preferences before the switch and then written over
            // whatever the loaded file held.
            Playlist.RepeatMode oldRepeatMode = loadRepeatMode();
            Playlist.ShuffleMode oldShuffleMode = loadShuffleMode();

            // There was a saved playlist and it loaded correctly
            Playlist newList = Audio294600_PlaylistManager.getLoadedPlaylist();
            if (newList != null) {
               playlist = newList;

               // Settings may be more recent than what is stored in the playlist
               playlist.repeatMode = oldRepeatMode;
               playlist.shuffleMode = oldShuffleMode;

               restorePlaylistState(playlist);

               updateAdapter();
               updateShuffleIndicator(loadShuffleMode());
               updateRepeatIndicator(loadRepeatMode());

               // The loaded list is saved again so the file carries the preference modes set
               // above.
               savePlaylist();

               if (isCurrentPlaylist) {
                  audioService.setPlaylist(playlist);
                  audioService.startPosition = 0;
               }

               updatePlayerUi();

               // If playback of this playlist is paused, blink the elapsed time
               if (audioService != null &&
                   isCurrentPlaylistActive() &&
                   audioService.getState() == AudioService.State.Paused) {
                  startBlinking();
               }
            }
         }
         else if ("com.obtano.bts.Audio294600.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

            // Either there was no saved playlist or it could not be loaded.
            // Build it anew.
            expandPlaylist();
         }
         else if ("com.obtano.bts.Audio294600.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

            // Same check as for PLAYLIST_LOADED, taken before playlist changes.
            boolean isCurrentPlaylist = (audioService != null &&
                                         (audioService.getPlaylist() == null ||
                                          audioService.getPlaylist().isSamePlaylist(playlist)));

            Playlist.RepeatMode oldRepeatMode = loadRepeatMode();
            Playlist.ShuffleMode oldShuffleMode = loadShuffleMode();

            Playlist newList = Audio294600_PlaylistManager.getLoadedPlaylist();
            if (newList != null) {
               playlist = newList;

               // Settings may be more recent than what is stored in the playlist
               playlist.repeatMode = oldRepeatMode;
               playlist.shuffleMode = oldShuffleMode;

               restorePlaylistState(playlist);

               updateAdapter();
               updateShuffleIndicator(loadShuffleMode());
               updateRepeatIndicator(loadRepeatMode());

               // No save is started here, because expandPlaylist already asks the manager with
               // SAVE_AFTER_EXPANDING.
               if (isCurrentPlaylist) {
                  audioService.setPlaylist(playlist);
                  audioService.startPosition = 0;
               }
            }

            // The spinner stops even when the manager returned no list.
            hideRefreshProgress();
         }
         else if ("com.obtano.bts.Audio294600.PlaylistManager.broadcast.ERROR".equals(action)) {
            String statusName = intent.getStringExtra("com.obtano.bts.PlaylistManager.extra.STATUS");
            if (statusName != null) {
               // valueOf throws IllegalArgumentException for a status name the enum does not know.
               PlaylistStatus status = PlaylistStatus.valueOf(statusName);

               switch (status) {
                  case ERROR_LOADING:
                  case ERROR_SAVING:
                     break;

                  // Only a failed expansion has a spinner to stop; load and save errors change
                  // nothing here.
                  case ERROR_EXPANDING:
                     hideRefreshProgress();
                     break;

                  default:
                     break;
               }
            }
         }
      }

      /**
       * Puts a freshly loaded list into the service while keeping the service on the track it is
       * already playing. Both callers assign playlist = newPlaylist first, so playlist and
       * newPlaylist are the same object here. Nothing happens without a service or a list. If the
       * service holds a different object that is also not the same playlist, the method returns
       * before setPlaylist and the service keeps its own list.
       */
      private void restorePlaylistState(Playlist newPlaylist) {

         if (audioService == null || newPlaylist == null)
            return;

         Playlist oldPlaylist = audioService.getPlaylist();
         if (oldPlaylist != null) {

            Playlist.sync();
            // Runs only when the service does not already hold the new object; when it does, only
            // playerState is copied below.
            if (oldPlaylist.isSameObject(playlist) == false) {

               if (oldPlaylist.isSamePlaylist(newPlaylist) == false)
                  return;

               // The old index is carried over unchanged while it still names the service's
               // current item. Otherwise the item is searched for in the new list, first as an
               // item and then by URI. -1 means it was not found or the service has nothing
               // loaded.
               int index = oldPlaylist.getCurrentIndex();
               if (index == -1 ||
                   AudioItem.areSame(oldPlaylist.getItem(index), audioService.getCurrentItem()) == false) {

                  // Find the service's current track within the new list,
                  // matching first by item and then by URI
                  AudioItem currentItem = audioService.getCurrentItem();
                  if (currentItem != null) {
                     index = newPlaylist.indexOf(currentItem);
                     if (index == -1)
                        index = newPlaylist.indexOfUri(currentItem.uri);
                  }
                  else
                     index = -1;
               }

               // An index of -1 or one outside the new list leaves the new list's own current
               // index as it is.
               if (newPlaylist.isValidIndex(index))
                  newPlaylist.setCurrentIndex(index);
            }

            // The new list takes over the service's current player state.
            newPlaylist.playerState = audioService.getState();
         }

         audioService.setPlaylist(newPlaylist);
         audioService.startPosition = 0;
      }
   }

   /**
    * Runs on the seek bar's message queue. It posts itself again every 1000 ms only while the
    * service is playing, so pausing or stopping ends the loop.
    */
   private Runnable progressUpdater = new Runnable() {
      @Override
      public void run() {
         // Elapsed time, not a timestamp
         if (audioService != null) {
            if (seekBar != null) {
               int pos = audioService.getPosition();
               // -1 from getPosition means no position; the label then reads 0:00.
               if (pos != -1) {
                  seekBar.setProgress(pos);
                  setCurrentTimeText(TimeFormat.format(pos));
               }
               else {
                  seekBar.setProgress(pos);
                  setCurrentTimeText("0:00");
               }

               if (audioService.isPlaying())
                  seekBar.postDelayed(this, 1000);
            }
         }
      }
   };

   /**
    * The view is looked up once and cached; nothing happens while the layout lacks the ID.
    */
   private void setCurrentTimeText(String text) {
      if (currentTimeView == null)
         currentTimeView = (TextView) findViewById(R.id.time_current);
      if (currentTimeView != null)
         currentTimeView.setText(text);
   }

   private void setTotalTimeText(String text) {
      if (totalTimeView == null)
         totalTimeView = (TextView) findViewById(R.id.time_total);
      if (totalTimeView != null)
         totalTimeView.setText(text);
   }

   /**
    * Only the three RingtoneManager types are accepted; any other throws IllegalArgumentException.
    */
   private String getSoundTypeName(int ringtoneType) {
      switch (ringtoneType) {
         case RingtoneManager.TYPE_RINGTONE:
            return getString(R.string.ringtone);
         case RingtoneManager.TYPE_NOTIFICATION:
            return getString(R.string.notification_sound);
         case RingtoneManager.TYPE_ALARM:
            return getString(R.string.alarm_sound);
         default:
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
      }
   }

   /**
    * WRITE_SETTINGS is a special permission from API 23 (M) on; earlier versions need no runtime
    * grant, so true is returned.
    */
   private boolean canWriteSettings() {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
         return Settings.System.canWrite(this);

      return true;
   }

   /**
    * Worked example: title "Song", album "Live", artist "Band", year "2001" gives "Song (Live,
    * Band, 2001)". Without the album it gives "Song (Band, 2001)", and with only the year "Song
    * (2001)". A web link adds a space and the URI. Without a title the URI alone is used, and with
    * neither an empty string is passed. The result always goes through R.string.listening_to.
    */
   private String getNowPlayingText(AudioItem item) {

      String nowPlayingText = "";
      if (item != null) {

         String title = item.title;
         if (title != null && title.length() > 0) {

            String album = item.album;
            String artist = item.artist;
            String year = item.year;

            boolean hasAlbum = (album != null && album.length() > 0);
            boolean hasArtist = (artist != null && artist.length() > 0);
            boolean hasYear = (year != null && year.length() > 0);

            if (hasAlbum || hasArtist || hasYear) {
               title += " (";

               if (hasAlbum) {
                  title += album;

                  if (hasArtist)
                     title += (", " + artist);

                  if (hasYear)
                     title += (", " + year);
               }
               else if (hasArtist) {
                  title += artist;

                  if (hasYear)
                     title += (", " + year);
               }
               else if (hasYear)
                  title += year;

               title += ")";
            }

            if (item.isWebLink()) {
               if (title.length() > 0)
                  title += " ";
               title += item.uri;
            }

            nowPlayingText = title;
         }
         else {
            String uri = item.uri;
            if (uri != null && uri.length() > 0)
               nowPlayingText = item.uri;
         }
      }

      return getString(R.string.listening_to, nowPlayingText);
   }

   @Override
   protected String getActivityTitleForAnalytics() {
      return getString(R.string.Audio294600_activity_title);
   }

   @Override
   protected String getActivityTypeForAnalytics() {
      return "Audio";
   }

   @Override
   protected boolean isDetailActivity() {
      return false;
   }

   @Override
   protected boolean getHandleCustomWindowColor() {
      return false;
   }

   @Override
   protected boolean isToolbarEnabled() {
      return true;
   }

   @Override
   protected boolean isParentReachable() {

      return navigator.canNavigateToParent(this, "material");
   }

   @Override
   public String[] getParentClassNamesArray() {

      return getResources().getStringArray(R.array.activity_000_classes);
   }

   @Override
   public boolean onCreateOptionsMenu(Menu menu) {

      MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.audio_list_options_menu, menu);

      // Show the Share action in the toolbar if enabled, otherwise remove it
      if (shareActionVisible) {
         MenuItem shareItem = menu.findItem(R.id.share);

         if (shareItem != null) {
            shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            shareItem.setIcon(R.drawable.ic_share_black_24dp);
         }
      }
      else {
         menu.removeItem(R.id.share);
      }

      // refreshMenuItem is kept so showRefreshProgress can reach it. A spinner asked for before
      // the menu existed (startProgressWhenReady) is started now.
      if (needRefreshAction) {
         refreshMenuItem = menu.findItem(R.id.refresh);

         if (startProgressWhenReady)
            showRefreshProgress();
      }
      else {
         // Cleared so the progress methods do not touch an item removed from the menu.
         refreshMenuItem = null;
         menu.removeItem(R.id.refresh);
      }

      return super.onCreateOptionsMenu(inflater, menu, false);
   }

   /**
    * Checks the submenu entries against stored preferences each time the menu opens, so changes
    * made with the indicator buttons show up.
    */
   @Override
   public boolean onPrepareOptionsMenu(Menu menu) {

      MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
      if (menuItem != null) {
         SubMenu shuffleModeMenu = menuItem.getSubMenu();
         if (shuffleModeMenu != null) {
            Playlist.ShuffleMode checkMode = loadShuffleMode();

            MenuItem checkItem = shuffleModeMenu.findItem(checkMode == Playlist.ShuffleMode.SEQUENTIAL ?
               R.id.shuffle_mode_off :
               R.id.shuffle_mode_on);

            if (checkItem != null)
               checkItem.setChecked(true);
         }
      }

      menuItem = menu.findItem(R.id.repeat_mode);
      if (menuItem != null) {
         SubMenu repeatModeMenu = menuItem.getSubMenu();
         if (repeatModeMenu != null) {
            Playlist.RepeatMode checkMode = loadRepeatMode();

            // OFF and any unlisted mode check repeat_mode_off.
            int checkModeResId = R.id.repeat_mode_off;
            switch (checkMode) {
               case ONE_TRACK:
                  checkModeResId = R.id.repeat_mode_single;
                  break;
               case ALL_TRACKS:
                  checkModeResId = R.id.repeat_mode_all;
                  break;
               default:
                  break;
            }
            MenuItem checkItem = repeatModeMenu.findItem(checkModeResId);
            if (checkItem != null)
               checkItem.setChecked(true);
         }
      }

      return super.onPrepareOptionsMenu(menu);
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem menuItem) {
      int itemId = menuItem.getItemId();

      boolean consumed = false;

      switch (itemId) {

         case R.id.refresh:

            // Save the current list position before refreshing
            savePlaybackState();
            expandPlaylist();
            consumed = true;
            break;

         case R.id.share:

            String text = "";

            // Construct a now-playing string and share it
            if (audioService != null && audioService.isTrackLoaded()) {

               String track = audioService.getNowPlayingText();
               // The service text is skipped when empty or equal to no_track; a web link still
               // gets its URI appended.
               if (track != null &&
                   track.length() > 0 &&
                   !track.equals(getString(R.string.no_track)))
                  text = getString(R.string.listening_to, track);

               AudioItem item = audioService.getCurrentItem();
               if (item != null && item.isWebLink()) {
                  if (text.length() > 0)
                     text += " ";
                  text += item.uri;
               }
            }
            else if (playlist != null && playlist.getCurrentIndex() != -1)
               text = getNowPlayingText(playlist.getCurrentItem());

            // Empty when neither the service's track nor the list's current item gave a text; the
            // app label is used then.
            if (text.length() == 0)
               text = getString(R.string.listening_to, AppLabelHelper.getLabel(this, appLabelResId));

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, text);

            startActivity(intent);
            consumed = true;

            break;

         case R.id.repeat_mode_off:
            if (playlist != null) {
               setRepeatMode(Playlist.RepeatMode.OFF, null);
               consumed = true;
            }
            break;

         case R.id.repeat_mode_single:
            if (playlist != null) {
               setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
               consumed = true;
            }
            break;

         case R.id.repeat_mode_all:
            if (playlist != null) {
               setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
               consumed = true;
            }
            break;

         // consumed stays false for the shuffle entries, so they are also passed to
         // super.onOptionsItemSelected.
         case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;

         case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;

         // Always shows no_current_track.
         case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            consumed = true;
            break;

         // Nothing is sent while unbound, but the item still counts as handled.
         case R.id.stop:
            if (audioService != null)
               startService(new Intent(audioService.getStopAction(), null, Audio294600.this, audioService.getClass()));
            consumed = true;
            break;
      }

      if (!consumed) {
         return super.onOptionsItemSelected(menuItem);
      }
      else
         return true;
   }

   /**
    * Stores the scroll and play position in getPreferences, a file private to this activity,
    * unlike the shared file from getAppPreferences. Nothing is saved before layoutManager exists.
    */
   private void savePlaybackState() {

      if (layoutManager != null) {

         // Get the first fully visible list item
         int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
         // -1 is returned when no row is fully visible; it is stored as 0 so restoring scrolls to
         // the top.
         if (listIndex == -1)
            listIndex = 0;

         // Save the list's scroll position and the playlist state
         SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
         if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
               editor.putInt("listIndex", listIndex);

               if (playlist != null) {
                  // playerState and currentTrack are stored only when there is a list; otherwise
                  // only listIndex is written.
                  editor.putString("playerState", playlist.playerState.name());
                  editor.putInt("currentTrack", playlist.getCurrentIndex());
               }
               // commit writes synchronously, so the values are stored before the caller goes on.
               editor.commit();
            }
         }
      }
   }

   /**
    * Binds the player service and registers the two local receivers.
    */
   @Override
   protected void onStart() {
      super.onStart();

      // serviceBinding stops a second bindService while the first is still pending. Both flags are
      // reset in onStop.
      if (serviceBound == false && serviceBinding == false) {
         serviceBinding = true;
         Intent intent = new Intent("com.obtano.bts.audio.action.START",
                                    null,
                                    this,
                                    AudioService.class);
         intent.putExtra("com.obtano.bts.extra.PLAYER_TYPE", 0);
         bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
      }

      // Each receiver is created and registered only while null. onStop unregisters and nulls it,
      // so each start and stop pair registers each receiver once.
      if (audioServiceReceiver == null) {
         IntentFilter filter = new IntentFilter("com.obtano.bts.broadcast.STATE_CHANGED");
         filter.addAction("com.obtano.bts.broadcast.NOW_PLAYING_TEXT_CHANGED");
         filter.addAction("com.obtano.bts.broadcast.POSITION_CHANGED");
         filter.addAction("com.obtano.bts.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         audioServiceReceiver = new AudioServiceReceiver();
         localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
      }

      if (playlistReceiver == null) {
         IntentFilter filter = new IntentFilter("com.obtano.bts.Audio294600.PlaylistManager.broadcast.PLAYLIST_LOADED");
         filter.addAction("com.obtano.bts.Audio294600.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         filter.addAction("com.obtano.bts.Audio294600.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         filter.addAction("com.obtano.bts.Audio294600.PlaylistManager.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         playlistReceiver = new PlaylistManagerReceiver();
         localBroadcastManager.registerReceiver(playlistReceiver, filter);
      }

      // Shows idle controls until onServiceConnected refreshes them.
      updatePlayerUi();
   }

   /**
    * Refreshes an expandable list when the activity comes back.
    */
   @Override
   protected void onRestart() {
      super.onRestart();

      // Only an expandable list is refreshed on return. An expanded list is expanded again. A
      // saved one is reloaded if it is at most 86400000 ms old (24 × 60 × 60 × 1000, one day).
      if (playlistExpandable) {
         AdLoader.reset();

         PlaylistStatus status = Audio294600_PlaylistManager.readStatus(this);
         if (status == PlaylistStatus.EXPANDED) {
            expandPlaylist();
            return;
         }
         if (status == PlaylistStatus.SAVED)
            loadPlaylist(DateUtils.DAY_IN_MILLIS);
      }
   }

   /**
    * Saves the list, unbinds and unregisters, so nothing here reacts while the activity is
    * stopped.
    */
   @Override
   protected void onStop() {
      super.onStop();

      // Skipped while the manager reports busy.
      if (playlistExpandable && Audio294600_PlaylistManager.isBusy(this) == false)
         savePlaylist();

      // A bind is undone whether or not it has connected; both flags are reset so onStart binds
      // again.
      if (serviceBound || serviceBinding) {
         unbindService(playerConnection);
         serviceBound = false;
         serviceBinding = false;
      }

      if (audioServiceReceiver != null) {
         localBroadcastManager.unregisterReceiver(audioServiceReceiver);
         audioServiceReceiver = null;
      }

      if (playlistReceiver != null) {
         localBroadcastManager.unregisterReceiver(playlistReceiver);
         playlistReceiver = null;
      }

      // Views dropped here are looked up again on next use.
      trackTitleView = null;
      seekBar = null;
      hideRefreshProgress();
   }

   @Override
   protected void onDestroy() {
      if (trackInfoTask != null) {
         trackInfoTask.cancel(true);
         trackInfoTask = null;
      }
      pendingTrackInfoItem = null;
      audioService = null;
      super.onDestroy();
   }

   /**
    * Keys must match those read in onCreate, including "LastBad7Html" as spelled.
    */
   @Override
   public void onSaveInstanceState(Bundle savedInstanceState) {
      super.onSaveInstanceState(savedInstanceState);

      if (pendingTrackInfoItem != null)
         savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
      savedInstanceState.putString("LastBad7Html", lastBadHtml);
      savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
      // The scroll offset is read only while the track info dialog is showing; otherwise no
      // TrackInfoScrollY is written.
      if (showingTrackInfo && trackInfoView != null) {
         View scrollView = trackInfoView.findViewById(R.id.scrollview);
         if (scrollView != null) {
            trackInfoScrollY = scrollView.getScrollY();
            savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
         }
      }
      savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
      savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
      savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
      savedInstanceState.putString("TrackInfoYear", trackInfoYear);
      savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
      savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

      savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
      savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
      savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

      savedInstanceState.putString("StatusText", statusText);
   }

   /**
    * Asks Audio294600_PlaylistManager to rebuild the list from the resource arrays. The builder's
    * list goes through the static setLoadedPlaylist before the service starts; the intent carries
    * the resource IDs, the file name and SAVE_AFTER_EXPANDING. The spinner runs until
    * PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast.
    */
   private void expandPlaylist() {

      Intent intent = new Intent("com.obtano.bts.Audio294600.PlaylistManager.action.EXPAND",
                                 null,
                                 getApplicationContext(),
                                 Audio294600_PlaylistManager.class);

      Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
      // The same playlist ID is used in onCreate.
      builder.playlistId = "Audio294600/playlist_776606_702461_294600";

      builder.source = Playlist.PlaylistSource.AUTOMATIC;
      builder.shuffleMode = loadShuffleMode();
      builder.repeatMode = loadRepeatMode();
      builder.ownerClassName = getClass().getName();

      Audio294600_PlaylistManager.setLoadedPlaylist(builder.build());

      intent.putExtra("com.obtano.bts.PlaylistManager.extra.FILES_RES_ID", R.array.Audio294600_track_files);
      intent.putExtra("com.obtano.bts.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio294600_track_titles);
      intent.putExtra("com.obtano.bts.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio294600_track_descriptions);
      intent.putExtra("com.obtano.bts.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio294600_track_types);

      intent.putExtra("com.obtano.bts.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
      intent.putExtra("com.obtano.bts.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      startService(intent);
      showRefreshProgress();
   }

   /**
    * onCreate passes 0 when restoring state and 86400000 otherwise. Results arrive as
    * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
    */
   private void loadPlaylist(long maxAgeInMilliseconds) {

      Intent intent = new Intent("com.obtano.bts.Audio294600.PlaylistManager.action.LOAD",
                                 null,
                                 this,
                                 Audio294600_PlaylistManager.class);

      intent.putExtra("com.obtano.bts.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
      intent.putExtra("com.obtano.bts.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMilliseconds);
      startService(intent);
   }

   /**
    * The manager's static list is set before startService so the SAVE action finds the current
    * one.
    */
   private void savePlaylist() {

      Intent intent = new Intent("com.obtano.bts.Audio294600.PlaylistManager.action.SAVE",
                                 null,
                                 this,
                                 Audio294600_PlaylistManager.class);
      intent.putExtra("com.obtano.bts.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
      Audio294600_PlaylistManager.setLoadedPlaylist(playlist);
      startService(intent);
   }

   @Override
   protected void onPause() {
      super.onPause();

      savePlaybackState();
   }

   /**
    * Applies the mode to the local list and to the service's copy, stores it and shows an optional
    * toast.
    */
   private void setShuffleMode(Playlist.ShuffleMode newValue, String message) {

      if (playlist != null) {
         playlist.shuffleMode = newValue;

         // Turning shuffle off only changes the mode; neither list is put back in order here.
         if (newValue == Playlist.ShuffleMode.SHUFFLE)
            playlist.shuffle();
      }

      // Apply the same change to the service's copy
      Playlist serviceCopy = audioService != null ? audioService.getPlaylist() : null;
      if (serviceCopy != null) {
         serviceCopy.shuffleMode = newValue;

         // The service copy is shuffled separately only when there is no local list or it does not
         // share order with it.
         if (newValue == Playlist.ShuffleMode.SHUFFLE &&
             (playlist == null || serviceCopy.sharesOrderWith(playlist) == false))
            serviceCopy.shuffle();
      }

      updateShuffleIndicator(newValue);

      SharedPreferences prefs = getAppPreferences();
      if (prefs != null) {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null) {
            // Stored under PLAYLIST_MODE in the shared file; loadShuffleMode reads the same key.
            editor.putString("PLAYLIST_MODE", newValue.name());
            editor.commit();
         }
      }

      // A null or empty message keeps the change silent, as from the menu.
      if (message != null && message.length() > 0)
         showToast(message);
   }

   /**
    * The service gets the mode through its setter and the local list by field. REPEAT_MODE is read
    * back by loadRepeatMode.
    */
   private void setRepeatMode(Playlist.RepeatMode newValue, String message) {

      if (audioService != null)
         audioService.setRepeatMode(newValue);
      if (playlist != null)
         playlist.repeatMode = newValue;

      updateRepeatIndicator(newValue);

      SharedPreferences prefs = getAppPreferences();
      if (prefs != null) {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null) {

            editor.putString("REPEAT_MODE", newValue.name());
            editor.commit();
         }
      }

      if (message != null && message.length() > 0)
         showToast(message);
   }

   /**
    * ONE_TRACK switches to the repeat-one icon; OFF and ALL_TRACKS share the plain icon and differ
    * by tint.
    */
   private void updateRepeatIndicator(Playlist.RepeatMode mode) {
      ImageView v = (ImageView)findViewById(R.id.indicator_repeat);
      if (v != null) {

         int color = 0;

         switch (mode) {
            case OFF:
               v.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               color = inactiveTintColor;
               break;
            case ONE_TRACK:
               v.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
               color = activeTintColor;
               break;
            case ALL_TRACKS:
               v.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               v.setColorFilter(ThemeUtils.resolveColor(Audio294600.this, R.attr.colorPrimary));

               color = activeTintColor;
               break;
            default:
               v.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               v.setColorFilter(inactiveTintColor, PorterDuff.Mode.SRC_IN);
               return;
         }

         v.setColorFilter(color, PorterDuff.Mode.SRC_IN);
      }
   }

   /**
    * Controls are live only while the service plays this playlist. Otherwise the seek bar is
    * disabled, both times read 0:00 and the title shows no_track.
    */
   private void updatePlayerUi() {

      seekBar = (SeekBar) findViewById(R.id.seekbar);
      if (seekBar != null) {

         if (audioService != null && isCurrentPlaylistActive()) {

            seekBar.setEnabled(true);
            if (audioService.isTrackLoaded()) {

               seekBar.setMax(audioService.getDuration());

               // The service title replaces the label only when nothing or no_track is shown, so
               // an error text from the ERROR broadcast stays.
               if (trackTitleView == null ||
                   statusText == null ||
                   statusText.equals(getString(R.string.no_track)))
                  setTrackTitle(audioService.getNowPlayingText());

               int pos = audioService.getPosition();
               if (pos != -1) {
                  seekBar.setProgress(pos);
                  setCurrentTimeText(TimeFormat.format(pos));
               }
               else {
                  seekBar.setProgress(0);
                  setCurrentTimeText("0:00");
               }

               int total = audioService.getDuration();
               // A duration of -1 shows 0:00.
               if (total != -1)
                  setTotalTimeText(TimeFormat.format(total));
               else
                  setTotalTimeText("0:00");

               // Starts the one-second progress loop.
               if (audioService.isPlaying())
                  seekBar.postDelayed(progressUpdater, 1000);
            }
            else
               seekBar.setProgress(0);

            // The listener is replaced on every call.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
               @Override
               public void onProgressChanged(SeekBar seekBar,
                                             int progress,
                                             boolean fromUser) {
                  // The seek reaches the service only while it plays this list; the label follows
                  // the thumb either way.
                  if (fromUser && audioService != null) {
                     // Only seek the service if it is playing this playlist
                     if (isCurrentPlaylistActive())
                        audioService.seekTo(progress);
                     setCurrentTimeText(TimeFormat.format(progress));
                  }
               }

               @Override
               public void onStartTrackingTouch(SeekBar seekBar) {
               }

               @Override
               public void onStopTrackingTouch(SeekBar seekBar) {
               }
            });

            boolean playing = false;
            if (audioService != null)
               playing = audioService.isPlaying();

            updatePlayPauseButtons(playing);
         }
         else {

            seekBar.setEnabled(false);
            seekBar.setProgress(0);

            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
               adapter.notifyDataSetChanged();
         }
      }
   }

   /**
    * Exactly one of play and pause is visible. Pause shows only while playing and this playlist is
    * active, so a service playing another list shows play here.
    */
   private void updatePlayPauseButtons(boolean playing) {

      boolean useCurrentTrack = (playing && isCurrentPlaylistActive());

      if (playButton == null)
         playButton = (ImageButton) findViewById(R.id.play);
      if (playButton != null) {

         if (useCurrentTrack)
            playButton.setVisibility(View.GONE);
         else
            playButton.setVisibility(View.VISIBLE);
      }

      if (pauseButton == null)
         pauseButton = (ImageButton) findViewById(R.id.pause);
      if (pauseButton != null) {

         if (useCurrentTrack)
            pauseButton.setVisibility(View.VISIBLE);
         else
            pauseButton.setVisibility(View.GONE);
      }
   }

   /**
    * statusText records the text even when the view is missing; other methods compare it with
    * no_track to tell what is shown.
    */
   private void setTrackTitle(String text) {
      statusText = text;
      if (trackTitleView == null)
         trackTitleView = (TextView) findViewById(R.id.track_title);
      if (trackTitleView != null)
         trackTitleView.setText(text);
   }

   /**
    * Shows the current list and starts playback requested before list and service were both ready.
    */
   private void updateAdapter() {

      if (recyclerView == null)
         return;

      // The first call creates the adapter; later calls only swap its playlist.
      if (recyclerView.getAdapter() == null)
         recyclerView.setAdapter(new AudioListAdapter(
            this, this, this,
            playlist,
            R.layout.audio_list_row_audio294600));
      else {
         AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
         if (adapter != null)
            adapter.setPlaylist(playlist);
      }

      // Restore the saved scroll position
      SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
      if (prefs != null) {
         // listIndex comes from savePlaybackState; 0 if it was never saved.
         int listIndex = prefs.getInt("listIndex", 0);
         if (layoutManager != null)
            layoutManager.scrollToPosition(listIndex);
      }

      // Start any requested playback once both the playlist and the service are available
      if (playlist != null &&
         audioService != null) {

         // A requested track is started only when the service is stopped, or paused on another
         // playlist; a pause on this same list is left alone. The request is dropped either way.
         if (autoPlayTrack >= 0) {
            boolean useList = playlist.isSamePlaylist(audioService.getPlaylist());

            if (audioService.isStopped() ||
               (audioService.isPaused() && !useList))
               playTrack(autoPlayTrack);
            autoPlayTrack = -1;
         }
         else if (playFirstOnConnect) {
            boolean useList = playlist.isSamePlaylist(audioService.getPlaylist());

            if (audioService.isStopped() ||
                (audioService.isPaused() && !useList)) {
               playTrack(0);
            }
         }
         else
            return;
         // Reached after either request, so playFirstOnConnect is cleared; with neither request
         // the method has already returned. If the list or the service is still null, both
         // requests stay for onServiceConnected.
         playFirstOnConnect = false;
      }
   }

   /**
    * Named file shared by name, not tied to this activity; holds the shuffle and repeat modes.
    */
   private SharedPreferences getAppPreferences() {
      return getSharedPreferences("com.obtano.bts.AudioActivity",
         Context.MODE_PRIVATE);
   }

   /**
    * Before the menu item exists only the flag is set, and onCreateOptionsMenu starts the spinner
    * later. The flag is saved across recreation.
    */
   private void showRefreshProgress() {

      if (refreshMenuItem != null) {
         android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
         startProgressWhenReady = false;
      }
      else
         startProgressWhenReady = true;
   }

   /**
    * The pending flag is cleared even when no item exists.
    */
   private void hideRefreshProgress() {

      if (refreshMenuItem != null)
         android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
      startProgressWhenReady = false;
   }

   /**
    * Starts the elapsed time blinking, used while playback is paused.
    */
   private void startBlinking() {
      if (blinker != null)
         blinker.start();
   }

   /**
    * Does nothing while currentTimeView is null; otherwise it leaves the time visible.
    */
   private void stopBlinking() {
      if (blinker != null && currentTimeView != null) {
         blinker.stop();
         currentTimeView.setVisibility(View.VISIBLE);
      }
   }

   /**
    * Each tick flips the elapsed time between visible and invisible.
    */
   private BlinkController blinker = new BlinkController(new Runnable() {
      @Override
      public final void run() {
         if (currentTimeView != null) {
            // Toggle the elapsed time to make it blink
            currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
            blinkVisible = !blinkVisible;
         }
      }
   });

   /**
    * False when either side is null; true only when the service's list is the same playlist as
    * this one.
    */
   private boolean isCurrentPlaylistActive() {
      return (audioService != null &&
              playlist != null &&
              playlist.isSamePlaylist(audioService.getPlaylist()));
   }

   /**
    * The list's current index moves before the item is read, even when no item is found and
    * nothing plays. The item comes from the adapter, so index is a row position.
    */
   private void playTrack(int index) {
      if (playlist != null)
         playlist.setCurrentIndex(index);

      AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
      AudioItem item = adapter != null ? adapter.getItem(index) : null;

      if (item != null) {
         if (audioService != null) {
            // The service is given this list every time, replacing any other.
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setStopAfterCurrent(false);

            // Create an explicit intent
            Intent intent = new Intent(audioService.getPlayAction(),
               null,
               this,
               audioService.getClass());
            intent.putExtra("com.obtano.bts.extra.TRACK_INDEX", index);
            startService(intent);

            // Look up the title view again on the next update
            trackTitleView = null;

            // Binds with the same play intent when not yet bound; onServiceConnected refreshes the
            // UI then.
            if (serviceBound == false) {
               serviceBinding = true;
               bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else {
               updatePlayerUi();
            }
         }
      }
   }

   /**
    * Checks run in order: external storage, playlist, valid item, not a live stream, and for
    * TYPE_RINGTONE a phone radio. Each failure shows a toast and returns.
    */
   private void startSetRingtone(int position, int type) {
      if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) == false) {
         Toast.makeText(this,
            getString(R.string.unable_to_set_no_external_storage,
               getSoundTypeName(type)),
            Toast.LENGTH_LONG)
            .show();
         return;
      }

      if (playlist == null) {
         Toast.makeText(this,
            R.string.error_no_playlist,
            Toast.LENGTH_LONG)
            .show();
         return;
      }

      AudioItem item = null;
      if (playlist.isValidIndex(position))
         item = playlist.getItem(position);
      if (item == null) {
         Toast.makeText(this,
            R.string.error_could_not_get_selected_item,
            Toast.LENGTH_LONG)
            .show();
         return;
      }

      if (item.trackType.isLiveStream()) {
         Toast.makeText(this,
            getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
            Toast.LENGTH_LONG)
            .show();
         return;
      }

      // No phone, no ringtone
      if (hasTelephony() == false && type == RingtoneManager.TYPE_RINGTONE) {
         Toast.makeText(this,
            R.string.unable_to_set_ringtone_on_wifi,
            Toast.LENGTH_LONG)
            .show();
         return;
      }

      // Set the sound in a service, since converting the file may take some time
      Intent serviceIntent = new Intent(this, SetRingtoneService.class);
      serviceIntent.putExtra("com.obtano.bts.SetRingtoneService.AUDIO_ITEM", item);
      serviceIntent.putExtra("com.obtano.bts.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
      serviceIntent.putExtra("com.obtano.bts.SetRingtoneService.RINGTONE_TYPE", type);
      startService(serviceIntent);
   }

   private Playlist.RepeatMode loadRepeatMode() {

      Playlist.RepeatMode loadValue = null;

      SharedPreferences prefs = getAppPreferences();
      if (prefs != null) {
         String valueName = prefs.getString("REPEAT_MODE",
                                            Playlist.RepeatMode.OFF.name());
         loadValue = Playlist.RepeatMode.valueOf(valueName);
      }

      // Without preferences, fall back to the playlist or the service
      if (loadValue == null) {

         if (playlist != null)
            loadValue = playlist.repeatMode;
         else if (audioService != null)
            loadValue = audioService.getRepeatMode();
         else
            loadValue = Playlist.RepeatMode.OFF;
      }

      return loadValue;
   }

   private Playlist.ShuffleMode loadShuffleMode() {

      Playlist.ShuffleMode loadValue = null;

      SharedPreferences prefs = getAppPreferences();
      if (prefs != null) {
         String valueName = prefs.getString("PLAYLIST_MODE",
            Playlist.ShuffleMode.SEQUENTIAL.name());
         loadValue = Playlist.ShuffleMode.valueOf(valueName);
      }

      // Without preferences, fall back to the playlist or the service
      if (loadValue == null) {

         if (playlist != null)
            loadValue = playlist.shuffleMode;
         else if (audioService != null)
            loadValue = audioService.getShuffleMode();
         else
            loadValue = Playlist.ShuffleMode.SEQUENTIAL;
      }

      return loadValue;
   }

   /**
    * Group IDs pick the action in onContextItemSelected: 1 ringtone, 2 notification, 3 alarm, 4
    * share, 6 track info. The item ID carries the list index. Nothing is added for an invalid
    * index.
    */
   @Override
   public void populateContextMenu(ContextMenu menu, int index) {

      if (playlist != null && playlist.isValidIndex(index)) {
         AudioItem item = playlist.getItem(index);
         if (item != null) {
            menu.setHeaderTitle(item.title);

            menu.add(6, index, 0, R.string.audio_context_menu_track_info);
         }
         else
            menu.setHeaderTitle(R.string.audio_context_menu_title);

         if (ringtoneMenuEnabled && hasTelephony())
            menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
         if (notificationMenuEnabled)
            menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);

         if (alarmMenuEnabled)
            menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);

         if (shareMenuEnabled)
            menu.add(4, index, 0, R.string.audio_context_menu_share);
      }
   }

   /**
    * A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE means none.
    */
   private boolean hasTelephony() {
      TelephonyManager manager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
      return (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
   }

   @Override
   public void onTrackSelected(int index) {

      // Negative indexes are ignored.
      if (index < 0)
         return;

      playTrack(index);
   }

   @Override
   public boolean onContextItemSelected(MenuItem menuItem) {

      // Item IDs are list indexes set in populateContextMenu; -1 goes to super.
      int index = menuItem.getItemId();

      if (index == -1)
         return super.onContextItemSelected(menuItem);

      switch (menuItem.getGroupId()) {

         case 1:
            if (ringtoneMenuEnabled) {
               // WRITE_SETTINGS is checked first. Without it the user is sent to system settings,
               // and onActivityResult continues with the storage check.
               if (canWriteSettings())
                  checkWritePermissionThenSet(WRITE_EXTERNAL_STORAGE_FOR_RINGTONE, index);
               else
                  requestWriteSettingsThenSet(WRITE_EXTERNAL_STORAGE_FOR_RINGTONE, index);
            }
            break;

         case 2:
            if (notificationMenuEnabled) {
               if (canWriteSettings())
                  checkWritePermissionThenSet(WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION, index);
               else
                  requestWriteSettingsThenSet(WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION, index);
            }
            break;

         case 3:
            if (alarmMenuEnabled) {
               if (canWriteSettings())
                  checkWritePermissionThenSet(WRITE_EXTERNAL_STORAGE_FOR_ALARM, index);
               else
                  requestWriteSettingsThenSet(WRITE_EXTERNAL_STORAGE_FOR_ALARM, index);
            }
            break;

         case 4:
            if (shareMenuEnabled) {

               Intent intent = null;
               int errorResId = 0;

               if (playlist != null) {
                  AudioItem item = playlist.getItem(index);
                  if (item != null) {

                     String text = getNowPlayingText(item);
                     if (text.length() == 0)
                        text = getString(R.string.listening_to, AppLabelHelper.getLabel(this, appLabelResId));

                     intent = new Intent(Intent.ACTION_SEND);
                     intent.setType("text/plain");
                     intent.putExtra(Intent.EXTRA_TEXT, text);
                  }
                  else
                     errorResId = R.string.error_could_not_get_selected_item;
               }
               else
                  errorResId = R.string.error_no_playlist;

               if (intent != null) {
                  startActivity(intent);
               }
               else {
                  Toast.makeText(this, errorResId, Toast.LENGTH_LONG).show();
               }
            }
            break;

         case 6:
            if (playlist != null) {
               AudioItem item = playlist.getItem(index);
               if (item != null) {
                  pendingTrackInfoItem = item;
                  // The lookup itself starts in onPrepareDialog for DIALOG_GETTING_TRACK_INFO.
                  showDialog(DIALOG_GETTING_TRACK_INFO);
               }
            }
            break;

         default:
            return super.onContextItemSelected(menuItem);
      }

      // Every handled group returns true, even when nothing was done.
      return true;
   }

   /**
    * The pending code and index are kept for onActivityResult, which resumes with
    * checkWritePermissionThenSet. Refusing or cancelling the dialog clears them.
    */
   private void requestWriteSettingsThenSet(int requestCode, int selectedItem) {

      pendingPermissionCode = requestCode;
      pendingTrackIndex = selectedItem;

      showConfirmDialog(getString(R.string.write_settings_permission_request),
                        new DialogInterface.OnClickListener() {
                           @Override
                           public void onClick(DialogInterface di, int which) {

                              switch (which) {

                                 case (DialogInterface.BUTTON_POSITIVE):
                                 {
                                    Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                    // Opens the system WRITE_SETTINGS screen for this package; its
                                    // result returns with PERMISSION_WRITE_SETTINGS.
                                    intent.setData(Uri.parse("package:com.obtano.bts"));
                                    startActivityForResult(intent, PERMISSION_WRITE_SETTINGS);
                                 }
                                 break;

                                 // user refused to set permission
                                 case (DialogInterface.BUTTON_NEGATIVE):
                                 default:
                                    pendingPermissionCode = -1;
                                    pendingTrackIndex = -1;
                                    break;
                              }
                           }
                        },
                        new DialogInterface.OnCancelListener() {
                           @Override
                           public void onCancel(DialogInterface dialog) {

                              pendingPermissionCode = -1;
                              pendingTrackIndex = -1;
                           }
                        });
   }

   /**
    * Request codes 1 to 3 double as the sound type, so onRequestPermissionsResult can resume the
    * same action. When the storage permission is already granted, the sound is set at once and the
    * pending values are cleared.
    */
   private void checkWritePermissionThenSet(int requestCode, int selectedItem) {

      pendingPermissionCode = requestCode;
      pendingTrackIndex = selectedItem;

      // Write permission is required for the external storage
      int hasWriteExternalStorage =
         ContextCompat.checkSelfPermission(this,
                                           Manifest.permission.WRITE_EXTERNAL_STORAGE);

      if (hasWriteExternalStorage != PackageManager.PERMISSION_GRANTED) {

         // Explain the request first if the system says it is needed
         if (ActivityCompat.shouldShowRequestPermissionRationale(
            this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

            showConfirmDialog(getString(R.string.file_save_permission_request),
                              new DialogInterface.OnClickListener() {
                                 @Override
                                 public void onClick(DialogInterface di, int which) {

                                    switch (which) {

                                       case (DialogInterface.BUTTON_POSITIVE):
                                          // pendingPermissionCode equals requestCode here, since
                                          // both were set at the top of the method.
                                          ActivityCompat.requestPermissions(Audio294600.this,
                                                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                                            pendingPermissionCode);
                                          break;

                                       // user refused to set permission
                                       case (DialogInterface.BUTTON_NEGATIVE):
                                       default:
                                          pendingPermissionCode = -1;
                                          pendingTrackIndex = -1;
                                          break;
                                    }
                                 }
                              },
                              new DialogInterface.OnCancelListener() {
                                 @Override
                                 public void onCancel(DialogInterface dialog) {

                                    pendingPermissionCode = -1;
                                    pendingTrackIndex = -1;
                                 }
                              });
         }
         else {

            ActivityCompat.requestPermissions(this,
                                              new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                              requestCode);
         }
      }
      else {

         switch (requestCode) {

            case WRITE_EXTERNAL_STORAGE_FOR_RINGTONE:
               startSetRingtone(selectedItem, RingtoneManager.TYPE_RINGTONE);
               break;

            case WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION:
               startSetRingtone(selectedItem, RingtoneManager.TYPE_NOTIFICATION);
               break;

            case WRITE_EXTERNAL_STORAGE_FOR_ALARM:
               startSetRingtone(selectedItem, RingtoneManager.TYPE_ALARM);
               break;
         }

         pendingPermissionCode = -1;
         pendingTrackIndex = -1;
      }
   }

   private void showConfirmDialog(String message,
                                  DialogInterface.OnClickListener buttonClick,
                                  DialogInterface.OnCancelListener cancelClick) {

      new android.support.v7.app.AlertDialog.Builder(this)
         .setMessage(message)
         .setPositiveButton(android.R.string.ok, buttonClick)
         .setNegativeButton(android.R.string.cancel, buttonClick)
         .setOnCancelListener(cancelClick)
         .create()
         .show();
   }

   /**
    * An empty grantResults array, as after an interrupted request, counts as denied. The pending
    * values are cleared for every request code, including codes handed to super.
    */
   @Override
   public void onRequestPermissionsResult(int requestCode,
                                          String permissions[],
                                          int[] grantResults) {

      switch (requestCode) {

         case (WRITE_EXTERNAL_STORAGE_FOR_RINGTONE): {
            if (grantResults.length > 0 &&
                grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
         }
         break;

         case (WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION): {
            if (grantResults.length > 0 &&
                grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
         }
         break;

         case (WRITE_EXTERNAL_STORAGE_FOR_ALARM): {
            if (grantResults.length > 0 &&
                grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            }
         }
         break;

         default:
            super.onRequestPermissionsResult(requestCode,
                                             permissions,
                                             grantResults);
      }

      pendingPermissionCode = -1;
      pendingTrackIndex = -1;
   }

   /**
    * resultCode is not consulted; canWriteSettings decides whether the permission was given. The
    * action resumes only when both pending values are still set.
    */
   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data) {

      switch (requestCode) {

         case PERMISSION_WRITE_SETTINGS:

            if (canWriteSettings()) {
               if (pendingPermissionCode != -1 && pendingTrackIndex != -1)
                  checkWritePermissionThenSet(pendingPermissionCode, pendingTrackIndex);
            }
            else {
               pendingPermissionCode = -1;
               pendingTrackIndex = -1;
            }
            break;
      }

      super.onActivityResult(requestCode, resultCode, data);
   }

   /**
    * SHUFFLE keeps the current icon and only changes the tint.
    */
   private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
      ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
      if (shuffleIndicator != null) {

         int color = 0;

         switch (mode) {
            case SEQUENTIAL:
               shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
               color = inactiveTintColor;
               break;
            case SHUFFLE:
               color = activeTintColor;
               break;
            default:
               shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
               shuffleIndicator.setColorFilter(inactiveTintColor, PorterDuff.Mode.SRC_IN);
               return;
         }

         shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
      }
   }

   /**
    * One Toast is reused, so a new message replaces the text of the shown toast instead of
    * queueing another.
    */
   private void showToast(String message) {

      if (message != null && message.length() > 0) {
         if (toast == null)
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
         if (toast != null) {
            toast.setText(message);
            toast.show();
         }
      }
   }

   /**
    * Managed dialogs: a progress dialog while track info loads, and the track info dialog itself.
    */
   @Override
   protected Dialog onCreateDialog(int id) {

      Dialog dialog;

      switch (id) {

         case DIALOG_GETTING_TRACK_INFO: {
            ProgressDialog pd = new ProgressDialog(this);
            pd.setMessage(getString(R.string.getting_track_info));
            pd.setIndeterminate(true);
            pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
               @Override
               public void onCancel(DialogInterface dialog) {

                  // Cancelling cleans up only while a task exists. removeDialog makes the next
                  // showDialog build a fresh dialog.
                  if (trackInfoTask != null) {
                     trackInfoTask.cancel(true);
                     trackInfoTask = null;
                     pendingTrackInfoItem = null;
                     removeDialog(DIALOG_GETTING_TRACK_INFO);
                  }
               }
            });
            dialog = pd;
            break;
         }

         case DIALOG_TRACK_INFO:
            LayoutInflater inflater = LayoutInflater.from(this);
            // A new view is inflated with each creation; onPrepareDialog and onSaveInstanceState
            // read this field.
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
            dialog = new android.support.v7.app.AlertDialog.Builder(this)
               .setTitle(R.string.audio_context_menu_track_info)
               .setView(trackInfoView)
               .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int whichButton) {
                     showingTrackInfo = false;
                  }
               })
               .setOnCancelListener(new DialogInterface.OnCancelListener() {
                  @Override
                  public void onCancel(DialogInterface dialog) {
                     showingTrackInfo = false;
                  }
               })
               .create();
            break;

         default:
            dialog = super.onCreateDialog(id);
            break;
      }

      return dialog;
   }

   /**
    * Fills the track info dialog, or starts the lookup that fills it.
    */
   @Override
   protected void onPrepareDialog(int id, Dialog dialog) {
      super.onPrepareDialog(id, dialog);

      if (id == DIALOG_TRACK_INFO) {

         // Filled only while showingTrackInfo is set; after recreation that flag comes from saved
         // state.
         if (!showingTrackInfo || trackInfoView == null)
            return;

         TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
         if (titleText != null) {
            // An empty title shows track_has_no_title. The other sections are hidden together with
            // their heading and line when empty.
            titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
               trackInfoTitle :
               getString(R.string.track_has_no_title));
         }

         View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
         View artistLine = trackInfoView.findViewById(R.id.artist_line);
         TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
         if (trackInfoArtist != null && trackInfoArtist.length() > 0) {

            if (artistHeading != null)
               artistHeading.setVisibility(View.VISIBLE);
            if (artistLine != null)
               artistLine.setVisibility(View.VISIBLE);
            if (artistText != null) {
               artistText.setText(trackInfoArtist);
               artistText.setVisibility(View.VISIBLE);
            }
         }
         else {
            if (artistHeading != null)
               artistHeading.setVisibility(View.GONE);
            if (artistLine != null)
               artistLine.setVisibility(View.GONE);
            if (artistText != null)
               artistText.setVisibility(View.GONE);
         }

         View albumHeading = trackInfoView.findViewById(R.id.album_heading);
         View albumLine = trackInfoView.findViewById(R.id.album_line);
         TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
         if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {

            if (albumHeading != null)
               albumHeading.setVisibility(View.VISIBLE);
            if (albumLine != null)
               albumLine.setVisibility(View.VISIBLE);
            if (albumText != null) {
               albumText.setText(trackInfoAlbum);
               albumText.setVisibility(View.VISIBLE);
            }
         }
         else {
            if (albumHeading != null)
               albumHeading.setVisibility(View.GONE);
            if (albumLine != null)
               albumLine.setVisibility(View.GONE);
            if (albumText != null)
               albumText.setVisibility(View.GONE);
         }

         View yearHeading = trackInfoView.findViewById(R.id.year_heading);
         View yearLine = trackInfoView.findViewById(R.id.year_line);
         TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
         if (trackInfoYear != null && trackInfoYear.length() > 0) {

            if (yearHeading != null)
               yearHeading.setVisibility(View.VISIBLE);
            if (yearLine != null)
               yearLine.setVisibility(View.VISIBLE);
            if (yearText != null) {
               yearText.setText(trackInfoYear);
               yearText.setVisibility(View.VISIBLE);
            }
         }
         else {
            if (yearHeading != null)
               yearHeading.setVisibility(View.GONE);
            if (yearLine != null)
               yearLine.setVisibility(View.GONE);
            if (yearText != null)
               yearText.setVisibility(View.GONE);
         }

         View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
         View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
         TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
         if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {

            if (shoutcastHeading != null)
               shoutcastHeading.setVisibility(View.VISIBLE);
            if (shoutcastLine != null)
               shoutcastLine.setVisibility(View.VISIBLE);
            if (shoutcastText != null) {
               shoutcastText.setText(trackInfoShoutcast);
               shoutcastText.setVisibility(View.VISIBLE);
            }
         }
         else {
            if (shoutcastHeading != null)
               shoutcastHeading.setVisibility(View.GONE);
            if (shoutcastLine != null)
               shoutcastLine.setVisibility(View.GONE);
            if (shoutcastText != null)
               shoutcastText.setVisibility(View.GONE);
         }

         View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
         View descriptionLine = trackInfoView.findViewById(R.id.description_line);
         TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
         if (trackInfoDescription != null && trackInfoDescription.length() > 0) {

            if (descriptionHeading != null)
               descriptionHeading.setVisibility(View.VISIBLE);
            if (descriptionLine != null)
               descriptionLine.setVisibility(View.VISIBLE);
            if (descriptionText != null) {
               descriptionText.setText(trackInfoDescription);
               descriptionText.setVisibility(View.VISIBLE);

               // Restore the saved scroll position
               final ScrollView scroll = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
               if (scroll != null) {
                  // Posted because the text was just set and the ScrollView has not laid it out
                  // yet; an earlier scrollTo would be cut short. Only done when a description
                  // exists.
                  scroll.post(new Runnable() {
                     @Override
                     public void run() {
                        scroll.scrollTo(0, trackInfoScrollY);
                     }
                  });
               }
            }
         }
         else {
            if (descriptionHeading != null)
               descriptionHeading.setVisibility(View.GONE);
            if (descriptionLine != null)
               descriptionLine.setVisibility(View.GONE);
            if (descriptionText != null)
               descriptionText.setVisibility(View.GONE);
         }
      }

      else if (id == DIALOG_GETTING_TRACK_INFO) {

         final AudioItem item = pendingTrackInfoItem;
         if (item != null) {
            // Live streams query the stream. A URL equal to lastBadHtml is not queried again and
            // shows the item alone.
            if (item.trackType.isLiveStream()) {

               String url = item.uri;
               if (isNewBadHtml(url)) {
                  StreamInfoTask streamInfoTask = new StreamInfoTask(new Audio294600_StreamInfoCallback(this, item));
                  trackInfoTask = streamInfoTask;
                  streamInfoTask.execute(url);
               }
               else
                  showTrackInfo(item, PlaylistResult.empty());
               return;
            }

            if (item.isAsset()) {
               AssetInfoTask assetInfoTask = new AssetInfoTask(new Audio294600_TrackInfoCallback(this, item));
               trackInfoTask = assetInfoTask;
               try {
                  String uri = item.uri;
                  String folder = playlist.folder;
                  // Example: folder "audio" and uri "a.mp3" give "audio/a.mp3"; without a folder
                  // the uri is used as is.
                  String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                  assetInfoTask.execute(getAssets().openFd(path));
               }
               catch (IOException e) {
                  // If the asset cannot be opened, the dialog still opens with the item's own
                  // title and description.
                  e.printStackTrace();
                  trackInfoTask = null;
                  pendingTrackInfoItem = null;
                  if (uiHandler != null) {
                     uiHandler.post(new Audio294600_BasicTrackInfo(this, item));
                  }
               }
               return;
            }

            FileInfoTask fileInfoTask = new FileInfoTask(new Audio294600_TrackInfoCallback(this, item));
            trackInfoTask = fileInfoTask;
            fileInfoTask.execute(item.uri);
         }
         else {
            // Without a pending item the progress dialog is removed and an error toast shown.
            if (uiHandler != null) {
               uiHandler.post(new Audio294600_TrackInfoUnavailable(this));
            }
         }
      }
   }

   /**
    * True for any non-null URL that differs from lastBadHtml, including while lastBadHtml is null.
    */
   private boolean isNewBadHtml(String html) {
      return (html != null && !html.equals(lastBadHtml));
   }

   /**
    * result is compared by reference with PlaylistResult.empty(). Example: item "Radio One" with
    * stream title "Song" gives "Radio One", two line breaks, then "Song". A status other than 0
    * reads as online. Artist, album and year are emptied so those sections are hidden.
    */
   private void fillTrackInfo(AudioItem item, PlaylistResult result) {

      String shoutcast;

      if (result != null && result != PlaylistResult.empty()) {
         String newline = System.getProperty("line.separator");

         trackInfoTitle = result.getTitle().length() > 0 ?
            item.title + newline + newline + result.getTitle() :
            item.title;

         shoutcast = getString(result.status != 0 ?
                                  R.string.metadata_status_online :
                                  R.string.metadata_status_offline);
         shoutcast += newline;

         shoutcast += getString(R.string.metadata_current_listeners,
            result.currentListeners, result.uniqueListeners);
         shoutcast += newline;

         shoutcast += getString(R.string.metadata_peak_listeners,
            result.peakListeners);
         shoutcast += newline;

         shoutcast += getString(R.string.metadata_max_listeners,
            result.maxListeners);
         shoutcast += newline;

         shoutcast += getString(R.string.metadata_bitrate,
            result.bitrate);
      }
      else {
         trackInfoTitle = item.title;
         shoutcast = "";
      }

      trackInfoShoutcast = shoutcast;
      trackInfoArtist = "";
      trackInfoAlbum = "";
      trackInfoYear = "";
      trackInfoDescription = item.description;
   }

   /**
    * Runs on the main thread. Fields are cleared at once, and the dialogs change in a message
    * posted through uiHandler.
    */
   void showTrackInfo(final AudioItem item, final PlaylistResult result) {

      trackInfoTask = null;
      pendingTrackInfoItem = null;

      if (uiHandler != null) {
         uiHandler.post(new Runnable() {
            @Override
            public void run() {
               removeDialog(DIALOG_GETTING_TRACK_INFO);

               fillTrackInfo(item, result);
               trackInfoScrollY = 0;

               showingTrackInfo = true;
               showDialog(DIALOG_TRACK_INFO);

               isNewBadHtml(item.uri);
            }
         });
      }
   }

   /**
    * Handles the player buttons and the shuffle and repeat indicators.
    */
   @Override
   public void onClick(View v) {

      if (v != null) {
         int id = v.getId();

         if (id == R.id.play) {

            if (audioService != null) {
               // Play hands the service this list and plays its current index.
               audioService.setPlaylist(playlist);
               audioService.startPosition = 0;

               // Create an explicit intent
               Intent intent = new Intent(audioService.getPlayAction(),
                  null,
                  this,
                  audioService.getClass());
               intent.putExtra("com.obtano.bts.extra.TRACK_INDEX",
                  playlist != null ? playlist.getCurrentIndex() : 0);
               intent.putExtra("com.obtano.bts.extra.PLAYER_TYPE", 0);

               startService(intent);
            }
         }
         else if (id == R.id.pause) {

            if (audioService != null) {
               Intent intent = new Intent(audioService.getPauseAction(),
                                          null,
                                          this,
                                          audioService.getClass());
               startService(intent);
            }
         }
         else if (id == R.id.stop) {

            if (audioService != null) {
               Intent intent = new Intent(audioService.getStopAction(),
                     null,
                     this,
                     audioService.getClass());
               startService(intent);
            }
         }

         else if (id == R.id.prev) {

            // Prev and next go to the service only while it plays this list. Otherwise only the
            // list's cursor moves and the rows redraw.
            if (isCurrentPlaylistActive())
               startService(new Intent(audioService.getPreviousAction(),
                     null,
                     this,
                     audioService.getClass()));
            else if (playlist != null) {
               playlist.previous();

               RecyclerView.Adapter adapter = recyclerView.getAdapter();
               if (adapter != null)
                  adapter.notifyDataSetChanged();
            }
            else {
               Toast.makeText(this,
                  R.string.error_no_playlist,
                  Toast.LENGTH_LONG)
                  .show();
            }

         }
         else if (id == R.id.next) {

            if (isCurrentPlaylistActive())
               startService(new Intent(audioService.getNextAction(),
                     null,
                     this,
                     audioService.getClass()));
            else if (playlist != null) {
               playlist.next(Playlist.AdvanceCause.MANUAL);

               RecyclerView.Adapter adapter = recyclerView.getAdapter();
               if (adapter != null)
                  adapter.notifyDataSetChanged();
            }
            else {
               Toast.makeText(this,
                  R.string.error_no_playlist,
                  Toast.LENGTH_LONG)
                  .show();
            }

         }
         else if (id == R.id.indicator_shuffle) {
            Playlist.ShuffleMode mode = loadShuffleMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL)
               setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
               setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
         }
         else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again, with a toast at each step.
            Playlist.RepeatMode mode = loadRepeatMode();
            switch (mode) {
               case OFF:
                  setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                  break;
               case ONE_TRACK:
                  setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                  break;
               case ALL_TRACKS:
                  setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                  break;
               default:
                  break;
            }
         }
      }
   }

   @Override
   protected void setContentView() {
      setContentView(R.layout.audio_main);
   }

   /**
    * Sets up the controls and the list, restores dialog and status state, and gets the playlist by
    * loading, expanding or building it.
    */
   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      localBroadcastManager = LocalBroadcastManager.getInstance(this);
      setToolbarTitle(R.string.Audio294600_activity_title);

      // Inflate the music controls into their stub
      ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
      if (stub != null) {
         stub.setLayoutResource(R.layout.music_controls);
         // NO_ID keeps the ID that the inflated layout gives its root.
         stub.setInflatedId(View.NO_ID);
         View inflatedView = stub.inflate();
         if (inflatedView == null)
            stub.setVisibility(View.GONE);
      }

      playButton = (ImageButton) findViewById(R.id.play);
      if (playButton != null)
         playButton.setOnClickListener(this);

      pauseButton = (ImageButton) findViewById(R.id.pause);
      if (pauseButton != null)
         pauseButton.setOnClickListener(this);

      ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
      if (prevButton != null)
         prevButton.setOnClickListener(this);

      ImageButton nextButton = (ImageButton) findViewById(R.id.next);
      if (nextButton != null)
         nextButton.setOnClickListener(this);

      ImageButton shuffleButton= (ImageButton) findViewById(R.id.indicator_shuffle);
      if (shuffleButton != null) {
         shuffleButton.setOnClickListener(this);
      }

      ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
      if (repeatButton != null) {
         repeatButton.setOnClickListener(this);
      }

      // Later code calls recyclerView.getAdapter() without null checks, so the layout must contain
      // R.id.recycler.
      recyclerView = (RecyclerView)findViewById(R.id.recycler);
      recyclerView.setHasFixedSize(true);

      // Use a linear layout manager
      layoutManager = new LinearLayoutManager(this);
      recyclerView.setLayoutManager(layoutManager);

      // Cache the app's label ID just once
      if (appLabelResId == -1)
         appLabelResId = AppLabelHelper.getLabelResId(this);

      boolean restoredPreviousState = false;
      String savedStatusText = "";

      if (savedInstanceState != null) {

         showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
         // A visible track info dialog or a pending lookup both count as restored state.
         restoredPreviousState = showingTrackInfo;
         lastBadHtml = savedInstanceState.getString("LastBad7Html");
         pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
         if (pendingTrackInfoItem != null)
            restoredPreviousState = true;
         trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
         trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
         trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
         trackInfoYear = savedInstanceState.getString("TrackInfoYear");
         trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
         trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
         trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

         savedStatusText = savedInstanceState.getString("StatusText");
         statusText = savedStatusText;
         if (savedStatusText != null)
            setTrackTitle(savedStatusText);

         startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
         needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
         playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
      }

      // A notification may ask for a specific track to be played
      Intent intent = getIntent();
      if (intent != null) {
         // -1 when absent. Used by onServiceConnected or updateAdapter, whichever first finds both
         // the list and the service.
         autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      }

      playFirstOnConnect = false;

      // Unless the manager is loading or expanding it already, load/expand or build the playlist
      if (!Audio294600_PlaylistManager.isBusy(this)) {

         playlistExpandable = Playlist.isExpandable(this,
            R.array.Audio294600_track_types,
            R.array.Audio294600_track_files);

         // An expandable playlist can be refreshed from the action bar
         if (playlistExpandable) {
            // If nothing can be loaded, the PLAYLIST_NOT_LOADED broadcast leads to expandPlaylist.
            needRefreshAction = true;

            // When restoring state accept the saved playlist whatever its age (0 turns off the
            // age check), otherwise one up to a day old
            loadPlaylist(!showingTrackInfo && !restoredPreviousState ? DateUtils.DAY_IN_MILLIS : 0L);
         }
         else {
            // A list that cannot be expanded is built at once from the four resource arrays.
            Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
            builder.playlistId = "Audio294600/playlist_776606_702461_294600";

            builder = builder.addTracks(this,
               R.array.Audio294600_track_files,
               R.array.Audio294600_track_titles,
               R.array.Audio294600_track_descriptions,
               R.array.Audio294600_track_types);

            builder.source = Playlist.PlaylistSource.AUTOMATIC;
            builder.shuffleMode = loadShuffleMode();
            builder.repeatMode = loadRepeatMode();
            builder.ownerClassName = getClass().getName();

            playlist = builder.build();

            updateAdapter();
         }
      }

      else {
         // On recreation the expandable and refresh flags come from saved state, so they are
         // recomputed only on a fresh start.
         if (savedInstanceState == null) {
            playlistExpandable = Playlist.isExpandable(this,
                                                       R.array.Audio294600_track_types,
                                                       R.array.Audio294600_track_files);
            needRefreshAction = playlistExpandable;
         }

         if (Audio294600_PlaylistManager.isExpanding(this))
            showRefreshProgress();
      }

      setVolumeControlStream(AudioManager.STREAM_MUSIC);
      AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));

      applyThemeColors(-1);
   }

   /**
    * -1 means the tint is derived from the toolbar theme. As an ARGB int, -1 is 0xFFFFFFFF, opaque
    * white, so white cannot be passed in explicitly. The inactive tint is the active one dimmed by
    * the toolbar theme, or equal to it when no theme resolves. Shuffle and repeat start with the
    * inactive tint; the indicator updates recolour them later.
    */
   private void applyThemeColors(int color) {

      // Without a specific color, derive the tint from the toolbar theme
      if (color == -1) {
         int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
         if (themeResId != 0) {
            activeTintColor = ThemeUtils.getForegroundColor(ThemeUtils.obtainTheme(this, themeResId));
         }
      }
      else {
         activeTintColor = color;
      }

      inactiveTintColor = activeTintColor;

      int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
      if (themeId != 0)
         inactiveTintColor = ThemeUtils.getDimmedColor(ThemeUtils.obtainTheme(this, themeId), activeTintColor);

      ImageView sharedImage = (ImageView) findViewById(R.id.play);
      if (sharedImage != null)
         sharedImage.setColorFilter(activeTintColor, PorterDuff.Mode.SRC_IN);
      sharedImage = (ImageView) findViewById(R.id.pause);
      if (sharedImage != null)
         sharedImage.setColorFilter(activeTintColor, PorterDuff.Mode.SRC_IN);

      TextView sharedText = (TextView) findViewById(R.id.track_title);
      if (sharedText != null)
         sharedText.setTextColor(activeTintColor);
      sharedText = (TextView) findViewById(R.id.time_current);
      if (sharedText != null)
         sharedText.setTextColor(activeTintColor);

      sharedImage = (ImageView) findViewById(R.id.prev);
      if (sharedImage != null)
         sharedImage.setColorFilter(activeTintColor, PorterDuff.Mode.SRC_IN);
      sharedImage = (ImageView) findViewById(R.id.next);
      if (sharedImage != null)
         sharedImage.setColorFilter(activeTintColor, PorterDuff.Mode.SRC_IN);

      sharedImage = (ImageView) findViewById(R.id.indicator_shuffle);
      if (sharedImage != null)
         sharedImage.setColorFilter(inactiveTintColor, PorterDuff.Mode.SRC_IN);
      sharedImage = (ImageView) findViewById(R.id.indicator_repeat);
      if (sharedImage != null)
         sharedImage.setColorFilter(inactiveTintColor, PorterDuff.Mode.SRC_IN);

      sharedText = (TextView) findViewById(R.id.time_total);
      if (sharedText != null)
         sharedText.setTextColor(activeTintColor);
   }

   /**
    * A swatchColor of -1 leaves the controls' background alone. bodyColor goes to
    * applyThemeColors, where -1 again means derive from the theme.
    */
   @Override
   protected void onToolbarSwatchReady(int swatchColor,
                                       int bodyColor) {

      if (swatchColor != -1) {
         LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
         if (controls != null)
            controls.setBackgroundColor(swatchColor);
      }

      applyThemeColors(bodyColor);
   }

   @Override
   public void onDelayedAdLoad() {
      super.onDelayedAdLoad();

      AdLoader.load(this,
         (LinearLayout) findViewById(R.id.contentAdLayout));
   }
}
