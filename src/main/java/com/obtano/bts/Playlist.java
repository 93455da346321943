/*
 * Holds a read-only track list with a cursor that next and previous move in play order. The order
 * is either list order or a shuffled array of item indexes, built lazily by position and indexAt.
 * PlaylistExpander turns parallel entry arrays into a Playlist and reads M3U files from the assets
 * or the web. PlaylistStorage saves and restores a Playlist as JSON. Both nested classes keep
 * volatile flags that another thread can watch or set to cancel, and both record the application
 * context that expand needs for asset files.
 */
package com.obtano.bts;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * A playlist screen's tracks, with the cursor (current index) and the repeat and shuffle modes
 * that AudioService plays it by. Built by PlaylistExpander, stored by PlaylistStorage.
 */
public class Playlist {
    public enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    public enum ShuffleMode {
        SEQUENTIAL,
        SHUFFLE
    }

    public enum PlaylistSource {
        AUTOMATIC
    }

    /**
     * Why the cursor moves: MANUAL for the next and previous buttons, TRACK_ENDED when AudioService
     * moves on at the end of a track.
     */
    public enum AdvanceCause {
        MANUAL,
        TRACK_ENDED
    }

    /**
     * The lock AudioService takes while a manager's worker thread hands it a list.
     */
    static final Object LOCK = new Object();

    /**
     * The application context last handed in, for building without one (a manager's EXPAND reads
     * asset playlist files through it).
     */
    private static volatile Context appContext;

    public String id;
    public String name;
    public String title;
    public String creator;
    public String annotation;
    public String info;
    public String date;
    /**
     * The entries the playlist was built from, before expansion.
     */
    public String[] files;
    public String[] titles;
    public String[] descriptions;
    public String[] trackTypes;
    /**
     * The asset folder of the tracks: the id's part before its last '/', "" when it has none.
     */
    public String folder;
    public String ownerClassName;
    public PlaylistSource source;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public AudioService.State playerState = AudioService.State.Stopped;

    /**
     * A read-only view. In build, the backing list is still being filled after the Playlist is
     * created, and the view shows those additions. Nothing adds to it once build returns.
     */
    private final List<AudioItem> items;
    /**
     * -1 means no current track. setCurrentIndex stores any value, and getItem answers null for
     * one out of range.
     */
    private int currentIndex = -1;
    /**
     * The play order in SHUFFLE mode as item indexes; null until shuffle() makes one.
     */
    private int[] order;

    private Playlist(String id, List<AudioItem> items) {
        this.id = id;
        this.items = items;
        int slash = id != null ? id.lastIndexOf('/') : -1;
        // Requiring slash > 0 means a leading '/' alone gives "". For example, "rock/live/list"
        // gives "rock/live", while "/list" and "list" both give "".
        folder = slash > 0 ? id.substring(0, slash) : "";
    }

    private static void remember(Context context) {
        // Only the application context is kept, so the static field never holds an activity.
        appContext = context.getApplicationContext();
    }

    /**
     * The asset path of a track in an asset folder.
     */
    static String assetPath(String folder, String uri) {
        // assetPath("music", "a.m3u") is "music/a.m3u"; a null or empty folder returns uri
        // unchanged.
        return folder == null || folder.length() == 0 ? uri : folder + "/" + uri;
    }

    /**
     * True when any entry of the resource arrays is a playlist file, which build() expands.
     */
    public static boolean isExpandable(Context context, int typesId, int filesId) {
        Resources res = context.getResources();
        String[] types = res.getStringArray(typesId);
        String[] files = res.getStringArray(filesId);
        // Pairs are read only as far as the shorter array reaches. A playlist-typed entry with an
        // empty file name does not count.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.TrackType.parse(types[i]).isPlaylist() && files[i].length() > 0)
                return true;
        }
        return false;
    }

    /**
     * Waits for a list that a manager's worker thread is handing to AudioService and makes what
     * that thread wrote into it visible here. The screens call it before they compare the
     * service's list with a freshly loaded one.
     */
    public static void sync() {
        // This waits only while another thread holds LOCK; otherwise it returns at once.
        synchronized (LOCK) {
            // Taking the lock is the whole job.
        }
    }

    public int size() {
        return items.size();
    }

    /**
     * The same playlist, possibly another copy of it: the ids match. other may be null.
     */
    public boolean isSamePlaylist(Playlist other) {
        // Two separately loaded copies with equal ids count as the same playlist, and two null ids
        // also match.
        return other != null && Objects.equals(id, other.id);
    }

    /**
     * Unlike isSamePlaylist, this tells apart two copies that share an id.
     */
    public boolean isSameObject(Object other) {
        return this == other;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        // -1 never counts as current, even while the cursor itself is -1.
        return index != -1 && index == currentIndex;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /**
     * The item at index, or null for an index out of range.
     */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * The uri of the track at index: the key the download cache keeps it under.
     */
    public String getTrackKey(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).matches(item))
                return i;
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // Every item's uri is dereferenced, so each item needs one. A null argument simply
            // matches nothing, and the first equal uri wins.
            if (items.get(i).uri.equals(uri))
                return i;
        }
        return -1;
    }

    /**
     * Makes a new play order for SHUFFLE mode, starting with the current track. The list keeps
     * its order.
     */
    public void shuffle() {
        // With 4 items and the cursor on 2, a shuffle such as [3,2,0,1] has 2 swapped to the
        // front, giving [2,3,0,1]. The current track is then at position 0, and every other track
        // plays before a wrap.
        List<Integer> shuffled = new ArrayList<>();
        for (int i = 0; i < items.size(); i++)
            shuffled.add(i);
        Collections.shuffle(shuffled);
        // Without a valid cursor, nothing is moved to the front and the order stays as shuffled.
        if (isValidIndex(currentIndex))
            Collections.swap(shuffled, 0, shuffled.indexOf(currentIndex));
        int[] newOrder = new int[shuffled.size()];
        for (int i = 0; i < newOrder.length; i++)
            newOrder[i] = shuffled.get(i);
        order = newOrder;
    }

    /**
     * True when both lists play in the same shuffled order, or neither has been shuffled.
     */
    public boolean sharesOrderWith(Playlist other) {
        // Arrays.equals matches null only with null, so a shuffled list never matches one that was
        // never shuffled.
        return other != null && Arrays.equals(order, other.order);
    }

    /**
     * Moves the cursor to the next track in play order. MANUAL always moves, wrapping at the end;
     * TRACK_ENDED stays on the track under ONE_TRACK, wraps under ALL_TRACKS and, under OFF,
     * leaves the cursor at the last track and returns false.
     */
    public boolean next(AdvanceCause cause) {
        // An empty list has no next track under any cause or mode.
        if (items.isEmpty())
            return false;
        // Repeating one track needs a valid cursor. With none, the cursor moves on as below.
        if (cause == AdvanceCause.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK
            && isValidIndex(currentIndex))
            return true;
        // With 3 sequential tracks and the cursor on 2, position 3 is past the end. TRACK_ENDED
        // under OFF then returns false and keeps 2, while MANUAL or ALL_TRACKS wraps to 0. With no
        // current track, position() is -1, so the cursor lands on position 0.
        int position = position() + 1;
        if (position >= items.size()) {
            if (cause == AdvanceCause.TRACK_ENDED && repeatMode == RepeatMode.OFF)
                return false;
            position = 0;
        }
        currentIndex = indexAt(position);
        return true;
    }

    /**
     * Moves the cursor to the previous track in play order, wrapping at the start.
     */
    public void previous() {
        if (items.isEmpty())
            return;
        int position = position() - 1;
        // From position 0, or from no current track (-1 - 1 = -2), the cursor goes to the last
        // position in play order.
        currentIndex = indexAt(position < 0 ? items.size() - 1 : position);
    }

    /**
     * Where the current track stands in play order; -1 with none.
     */
    private int position() {
        if (!isValidIndex(currentIndex))
            return -1;
        if (shuffleMode != ShuffleMode.SHUFFLE)
            return currentIndex;
        // A missing order, or one whose length differs from the list, is rebuilt first. The
        // rebuild puts the current track at the front, so this then returns 0. The shuffle order
        // is never stored, so a restored SHUFFLE playlist gets a new order on its first move.
        if (order == null || order.length != items.size())
            shuffle();
        for (int i = 0; i < order.length; i++) {
            if (order[i] == currentIndex)
                return i;
        }
        // Not reached while order is a full permutation of the item indexes, which is how shuffle
        // builds it.
        return -1;
    }

    private int indexAt(int position) {
        if (shuffleMode != ShuffleMode.SHUFFLE)
            return position;
        // next and previous pass only positions from 0 to size-1, so order[position] stays in
        // range.
        if (order == null || order.length != items.size())
            shuffle();
        return order[position];
    }

    /**
     * Builds a Playlist from the four parallel track arrays (files, titles, descriptions, track
     * types) and expands each "playlist" entry, a playlist file in the assets or at a URL, into
     * the tracks it lists. A manager builds on its worker thread while the main thread may cancel.
     */
    public static class PlaylistExpander {
        public String playlistId;
        public PlaylistSource source;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String ownerClassName;
        public String title;
        public String creator;
        public String annotation;
        public String info;
        public String date;
        public String[] files;
        public String[] titles;
        public String[] descriptions;
        public String[] trackTypes;

        /**
         * Only the two-argument constructor sets name. The context constructor leaves it null, so
         * build then gives the playlist a null name.
         */
        private final String name;
        /**
         * These flags are volatile so the main thread sees them as the worker sets them, and the
         * worker sees a cancel.
         */
        private volatile boolean started;
        private volatile boolean running;
        private volatile boolean cancelled;

        public PlaylistExpander(Context context) {
            // Recording the context here lets a later build expand asset entries without being
            // given one.
            remember(context);
            name = null;
        }

        public PlaylistExpander(String id, String name) {
            playlistId = id;
            this.name = name;
        }

        /**
         * Sets the entries to build from the four resource arrays.
         */
        public PlaylistExpander addTracks(Context context, int filesId, int titlesId,
                                          int descriptionsId, int typesId) {
            remember(context);
            Resources res = context.getResources();
            return addTracks(res.getStringArray(filesId), res.getStringArray(titlesId),
                res.getStringArray(descriptionsId), res.getStringArray(typesId));
        }

        /**
         * Sets the entries to build from, replacing any given before.
         */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions,
                                          String[] trackTypes) {
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.trackTypes = trackTypes;
            // started stays true until build clears it, which marks a builder that has entries but
            // has not begun.
            started = true;
            return this;
        }

        /**
         * The playlist, or null when it was cancelled or a playlist file could not be read.
         */
        public Playlist build() {
            // running is cleared in finally, whatever build returns or throws.
            running = true;
            started = false;
            try {
                List<AudioItem> items = new ArrayList<>();
                // The Playlist is created first so that expand knows its folder, which is derived
                // from the id.
                Playlist playlist = new Playlist(playlistId, Collections.unmodifiableList(items));
                // No files gives an empty playlist, not null.
                int count = files != null ? files.length : 0;
                // cancelled is checked before each entry, and expand checks it on every line, so a
                // cancel takes effect within one line of a playlist file.
                for (int i = 0; i < count && !cancelled; i++) {
                    // Titles, descriptions or types past the end of their arrays arrive as null
                    // through at(); files alone sets the count.
                    AudioItem entry = new AudioItem(files[i], at(titles, i), at(descriptions, i),
                        AudioItem.TrackType.parse(at(trackTypes, i)));
                    if (entry.trackType.isPlaylist())
                        expand(entry, playlist.folder, items);
                    else
                        items.add(entry);
                }
                // A cancel throws away the partly built list, even one that arrives after the last
                // entry.
                if (cancelled)
                    return null;
                playlist.name = name;
                playlist.title = title;
                playlist.creator = creator;
                playlist.annotation = annotation;
                playlist.info = info;
                playlist.date = date;
                // The unexpanded arrays stay with the playlist, so PlaylistStorage writes them as
                // well.
                playlist.files = files;
                playlist.titles = titles;
                playlist.descriptions = descriptions;
                playlist.trackTypes = trackTypes;
                playlist.ownerClassName = ownerClassName;
                playlist.source = source;
                playlist.repeatMode = repeatMode;
                playlist.shuffleMode = shuffleMode;
                return playlist;
            } catch (IOException e) {
                // One unreadable playlist file makes the whole build null.
                e.printStackTrace();
                return null;
            } finally {
                running = false;
            }
        }

        private static String at(String[] array, int index) {
            // A missing array, or an index past its end, gives null; for example, at(new
            // String[]{"a"}, 1) is null.
            return array != null && index < array.length ? array[index] : null;
        }

        /**
         * Adds the tracks an M3U file lists: "#EXTINF:<secs>,<title>" gives the next entry's
         * title; relative entries lie beside the file.
         */
        private void expand(AudioItem entry, String folder, List<AudioItem> items)
                throws IOException {
            InputStream in;
            // Web entries are fetched with 15 s connect and read timeouts. Other entries are
            // opened from the assets under the playlist's folder, which needs appContext to have
            // been recorded by a constructor, addTracks or PlaylistStorage.
            if (entry.isWebLink()) {
                URLConnection connection = new URL(entry.uri).openConnection();
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(15000);
                in = connection.getInputStream();
            } else {
                in = appContext.getAssets().open(assetPath(folder, entry.uri));
            }
            // Closing the reader also closes the input stream, including when the loop stops on a
            // cancel.
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(in, StandardCharsets.UTF_8))) {
                String title = null;
                String line;
                while ((line = reader.readLine()) != null && !cancelled) {
                    line = line.trim();
                    // For "#EXTINF:215,Intro" the title is "Intro". An #EXTINF line without a
                    // comma clears any pending title.
                    if (line.startsWith("#EXTINF:")) {
                        int comma = line.indexOf(',');
                        title = comma >= 0 ? line.substring(comma + 1).trim() : null;
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        // Blank lines and other '#' lines are skipped. Every remaining line
                        // becomes one TRACK that carries the playlist entry's description.
                        AudioItem track = new AudioItem(line, title, entry.description,
                            AudioItem.TrackType.TRACK);
                        // A web playlist resolves each line against its own URL: relative lines
                        // become siblings of the playlist file, and absolute ones stay as they
                        // are. An asset line is joined to the directory part of the entry's uri,
                        // so entry "lists/a.m3u" with line "b.mp3" gives "lists/b.mp3".
                        if (entry.isWebLink())
                            track.uri = new URL(new URL(entry.uri), line).toString();
                        else if (track.isAsset())
                            track.uri = entry.uri.substring(0, entry.uri.lastIndexOf('/') + 1) + line;
                        items.add(track);
                        // A title applies only to the first track after its #EXTINF line.
                        title = null;
                    }
                }
            }
        }

        public void cancel() {
            // This only sets the flag. The worker notices it at its next entry or line.
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        /**
         * True from addTracks until build() begins.
         */
        public boolean isStarted() {
            return started;
        }

        /**
         * True while build() runs.
         */
        public boolean isRunning() {
            return running;
        }
    }

    /**
     * Writes a playlist (its items, modes and current index) as a JSON file in the app's files
     * folder with the time of writing, and reads it back: open, then readPlaylist. Setting state
     * to CANCELLED from another thread stops a read.
     */
    public static class PlaylistStorage {
        public enum StorageState {
            IDLE,
            STARTED,
            RUNNING,
            DONE,
            FAILED,
            CANCELLED
        }

        /**
         * Volatile, so a CANCELLED set by another thread is seen by the reading thread at its next
         * check.
         */
        public volatile StorageState state = StorageState.IDLE;
        /**
         * When the file was written, in ms.
         */
        public long timestamp;

        private final Playlist playlist;
        /**
         * Set by open and read by readPlaylist, so readPlaylist needs a successful open first.
         */
        private JSONObject json;

        public PlaylistStorage() {
            this(null);
        }

        public PlaylistStorage(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file and its timestamp; a missing file throws FileNotFoundException.
         */
        public void open(Context context, String filename) throws IOException {
            remember(context);
            // open is RUNNING while reading and then moves to STARTED. isStarted is therefore true
            // only after the text parsed and its timestamp was found.
            moveTo(StorageState.RUNNING);
            StringBuilder text = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                    new FileInputStream(context.getFileStreamPath(filename)), StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    // A cancel returns without an exception and leaves json and timestamp as they
                    // were. The state stays CANCELLED because moveTo never leaves it.
                    if (isCancelled())
                        return;
                    text.append(line).append('\n');
                }
                json = new JSONObject(text.toString());
                // A missing timestamp throws JSONException, which ends in FAILED.
                timestamp = json.getLong("timestamp");
                moveTo(StorageState.STARTED);
            } catch (JSONException e) {
                // JSON errors are wrapped in IOException so callers handle a single exception
                // type.
                throw fail(new IOException(e));
            } catch (IOException e) {
                throw fail(e);
            }
        }

        /**
         * The playlist of the opened file, or null when cancelled.
         */
        public Playlist readPlaylist(Context context) throws IOException {
            remember(context);
            moveTo(StorageState.RUNNING);
            try {
                JSONArray array = json.getJSONArray("items");
                List<AudioItem> items = new ArrayList<>();
                // Each item's type must be the name of a TrackType constant. Any other name throws
                // IllegalArgumentException, which is reported as an IOException.
                for (int i = 0; i < array.length(); i++) {
                    if (isCancelled())
                        return null;
                    JSONObject o = array.getJSONObject(i);
                    AudioItem item = new AudioItem(string(o, "uri"), string(o, "title"),
                        string(o, "description"), AudioItem.TrackType.valueOf(o.getString("type")));
                    // A tag written as null is left out of the file, so optString gives "" for it
                    // here.
                    item.album = o.optString("album");
                    item.artist = o.optString("artist");
                    item.year = o.optString("year");
                    items.add(item);
                }
                Playlist p = new Playlist(string(json, "id"), Collections.unmodifiableList(items));
                p.name = string(json, "name");
                p.title = string(json, "title");
                p.creator = string(json, "creator");
                p.annotation = string(json, "annotation");
                p.info = string(json, "info");
                p.date = string(json, "date");
                // folder is read back as stored rather than derived from the id again; a missing
                // one becomes "".
                p.folder = json.optString("folder");
                p.ownerClassName = string(json, "ownerClassName");
                // source is optional. A null source is not written, so has() is false and the
                // field stays null.
                p.source = json.has("source") ? PlaylistSource.valueOf(json.getString("source")) : null;
                // The repeat mode, shuffle mode and currentIndex are required; a missing one fails
                // the read.
                p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                p.currentIndex = json.getInt("currentIndex");
                p.files = strings(json, "files");
                p.titles = strings(json, "titles");
                p.descriptions = strings(json, "descriptions");
                p.trackTypes = strings(json, "trackTypes");
                moveTo(StorageState.DONE);
                return p;
            } catch (JSONException | IllegalArgumentException e) {
                throw fail(new IOException(e));
            }
        }

        /**
         * Writes the playlist given to the constructor, stamped with the current time.
         */
        public void write(Context context, String filename) throws IOException {
            remember(context);
            moveTo(StorageState.RUNNING);
            try {
                JSONArray array = new JSONArray();
                // write needs the playlist passed to the constructor; the no-argument constructor
                // is for reading.
                for (AudioItem item : playlist.items) {
                    array.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                        .put("description", item.description).put("type", item.trackType.name())
                        .put("album", item.album).put("artist", item.artist).put("year", item.year));
                }
                // The same time goes into the file and into timestamp, so a later open of this
                // file reads back the value set here.
                long now = System.currentTimeMillis();
                JSONObject out = new JSONObject().put("timestamp", now).put("id", playlist.id)
                    .put("name", playlist.name).put("title", playlist.title)
                    .put("creator", playlist.creator).put("annotation", playlist.annotation)
                    .put("info", playlist.info).put("date", playlist.date)
                    .put("folder", playlist.folder).put("ownerClassName", playlist.ownerClassName)
                    .put("source", playlist.source != null ? playlist.source.name() : null)
                    .put("repeatMode", playlist.repeatMode.name())
                    .put("shuffleMode", playlist.shuffleMode.name())
                    .put("currentIndex", playlist.currentIndex)
                    .put("files", array(playlist.files)).put("titles", array(playlist.titles))
                    .put("descriptions", array(playlist.descriptions))
                    .put("trackTypes", array(playlist.trackTypes)).put("items", array);
                try (Writer writer = new OutputStreamWriter(
                        new FileOutputStream(context.getFileStreamPath(filename)), StandardCharsets.UTF_8)) {
                    // toString(2) indents by two spaces. open joins the lines and parses the text
                    // as a whole, so the layout does not matter.
                    writer.write(out.toString(2));
                }
                timestamp = now;
                moveTo(StorageState.DONE);
            } catch (JSONException e) {
                throw fail(new IOException(e));
            } catch (IOException e) {
                throw fail(e);
            }
        }

        public boolean hasFailed() {
            return state == StorageState.FAILED;
        }

        public boolean isCancelled() {
            return state == StorageState.CANCELLED;
        }

        /**
         * True between open and readPlaylist.
         */
        public boolean isStarted() {
            return state == StorageState.STARTED;
        }

        /**
         * True while a file is read or written.
         */
        public boolean isRunning() {
            return state == StorageState.RUNNING;
        }

        /**
         * A cancel from another thread stays.
         */
        private void moveTo(StorageState next) {
            // Once CANCELLED, no later step or failure changes the state, so a read that fails
            // after a cancel still reports CANCELLED.
            if (state != StorageState.CANCELLED)
                state = next;
        }

        private IOException fail(IOException e) {
            // Marks the state and hands the exception back, so callers can write throw fail(e).
            moveTo(StorageState.FAILED);
            return e;
        }

        private static String string(JSONObject o, String key) throws JSONException {
            // A missing key or a JSON null both give null.
            return o.isNull(key) ? null : o.getString(key);
        }

        private static JSONArray array(String[] values) {
            // A null array is put as null, which leaves the key out of the file, and strings then
            // reads it back as null.
            return values != null ? new JSONArray(Arrays.asList(values)) : null;
        }

        private static String[] strings(JSONObject o, String key) throws JSONException {
            // optJSONArray gives null for a missing key or for a value that is not an array.
            JSONArray array = o.optJSONArray(key);
            if (array == null)
                return null;
            String[] values = new String[array.length()];
            for (int i = 0; i < values.length; i++)
                values[i] = array.getString(i);
            return values;
        }
    }
}
