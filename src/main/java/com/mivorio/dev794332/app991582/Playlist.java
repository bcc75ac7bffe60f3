/*
 * Holds one screen's ordered AudioItems and a current index, -1 for none. next and previous move
 * that index according to the repeat mode, and shuffle reorders the tracks in place and notifies
 * onReorder. PlaylistExpander fills a list from parallel resource arrays and expands M3U or PLS
 * entries over the network on a worker thread that cancel() can interrupt; build() then copies the
 * result into a plain Playlist. PlaylistLoader writes a list as JSON to the app's private files
 * and reads it back, and load must succeed before toPlaylist.
 */
package com.mivorio.dev794332.app991582;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The tracks of one screen with the current position and the repeat and shuffle modes. Lists are
 * made by a PlaylistExpander (from the resource arrays) or read back by a PlaylistLoader.
 */
public class Playlist {

    /**
     * Saved by constant name, so a renamed constant makes older files fail in toPlaylist.
     */
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /**
     * Also saved and read back by constant name.
     */
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum PlaylistSource { AUTOMATIC }

    /**
     * Why the list moves on: MANUAL for the user's next button, TRACK_COMPLETED when a track ends.
     */
    public enum AdvanceReason { MANUAL, TRACK_COMPLETED }

    /**
     * Identifies the list (the owning screen's class name); with the folder it decides whether
     * two lists are the same list.
     */
    public String id;
    public String title;
    /**
     * Asset folder that asset uris are relative to; null or "" for none.
     */
    public String folder;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    /**
     * The player's state for this list as the service last reported it; stored by the screens.
     */
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
    /**
     * The base for relative playlist-file uris in readList. build copies it, but PlaylistLoader
     * neither saves nor restores it.
     */
    public String baseUrl;
    /**
     * Like baseUrl, these are carried through build() but left null on a list read by
     * PlaylistLoader.
     */
    public String cacheDir;
    public String userAgent;
    public String referer;

    /**
     * shuffle and the expander change this list in place, and currentIndex is a position in it.
     */
    private final List<AudioItem> items = new ArrayList<>();
    /**
     * setCurrentIndex does not check the range; getCurrentItem returns null for -1 and for any
     * other out-of-range value.
     */
    private int currentIndex = -1;
    /** Run when shuffle() has reordered the tracks: the adapter showing the list redraws its rows. */
    Runnable onReorder;

    /**
     * Called before lists are compared; the lists need no preparing.
     */
    public static void prepare() {
    }

    /**
     * True when an entry of the arrays is a playlist file, so the list has to be expanded by the
     * playlist manager rather than built at once.
     */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        // Walks both arrays only as far as the shorter one. An entry counts only when its type is
        // PLAYLIST and its file name is not empty.
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesRes);
        String[] files = resources.getStringArray(filesRes);
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.Type.of(types[i]) == AudioItem.Type.PLAYLIST && files[i].length() > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * The same list: same id and folder, whatever its tracks.
     */
    public boolean matches(Playlist other) {
        // TextUtils.equals treats two nulls as equal, so lists whose id and folder are both null
        // match. A null folder and an empty one do not.
        return other != null && TextUtils.equals(id, other.id) && TextUtils.equals(folder, other.folder);
    }

    /**
     * This very list object, as when the service plays the screen's own list; a list loaded again
     * is another object, even with the same tracks.
     */
    public boolean matches(Object other) {
        // The overload is chosen at compile time: a Playlist-typed argument gets the id-and-folder
        // check, an Object-typed one gets this identity check.
        return this == other;
    }

    public boolean hasSameOrder(Playlist other) {
        // Compares position by position with AudioItem.isSameTrack, so the same tracks in a
        // different order give false.
        if (other == null || other.size() != size()) {
            return false;
        }
        for (int i = 0; i < size(); i++) {
            if (!items.get(i).isSameTrack(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        // An out-of-range index, including -1, gives null instead of throwing.
        return isValidIndex(index) ? items.get(index) : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isCurrent(int index) {
        // -1 never counts as current, even while currentIndex is -1.
        return index != -1 && index == currentIndex;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int indexOf(AudioItem item) {
        // Relies on AudioItem's equals; returns -1 when the item is absent.
        return items.indexOf(item);
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // The first match wins, and a null uri matches an item whose uri is null.
            if (TextUtils.equals(uri, items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Puts the tracks in a random order; the current track stays current.
     */
    public void shuffle() {
        // The current item is held by reference and looked up again after shuffling, so
        // currentIndex follows it. With no current item the index is left as it was.
        AudioItem current = getCurrentItem();
        Collections.shuffle(items);
        if (current != null) {
            currentIndex = items.indexOf(current);
        }
        if (onReorder != null) {
            // Runs on the thread that called shuffle.
            onReorder.run();
        }
    }

    /**
     * Moves to the next track. ONE_TRACK repeats the track when it completes, ALL_TRACKS wraps
     * round at the end. False when there is no next track.
     */
    public boolean next(AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        // When a track completes under ONE_TRACK, the index stays and the call returns true. A
        // manual next ignores ONE_TRACK and advances.
        if (reason != AdvanceReason.MANUAL && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        // From -1 this moves to 0. With 3 items, index 1 moves to 2. At index 2, OFF returns false
        // and leaves the index, while ONE_TRACK (manual) and ALL_TRACKS wrap to 0.
        if (currentIndex + 1 < items.size()) {
            currentIndex++;
            return true;
        }
        if (repeatMode == RepeatMode.OFF) {
            return false;
        }
        currentIndex = 0;
        return true;
    }

    /**
     * Moves to the previous track; from the first one only with ALL_TRACKS (to the last one).
     */
    public boolean previous() {
        // From index 0 or -1, ALL_TRACKS goes to the last item. ONE_TRACK and OFF leave the index
        // and return false.
        if (currentIndex > 0) {
            currentIndex--;
            return true;
        }
        if (repeatMode == RepeatMode.ALL_TRACKS && !items.isEmpty()) {
            currentIndex = items.size() - 1;
            return true;
        }
        return false;
    }

    /**
     * Builds a playlist. Screens set up a list from their resource arrays (addTracks) or a
     * skeleton for the manager; the manager's expander reads each playlist entry (an M3U or PLS
     * file at a URL) into tracks on its worker thread, and can be cancelled from another thread.
     * Its fields are those the list gets.
     */
    public static class PlaylistExpander extends Playlist {
        public PlaylistSource source;

        /**
         * expand writes these on its worker thread and status checks read them from other threads,
         * hence volatile.
         */
        private volatile boolean running;
        private volatile boolean done;
        private volatile boolean cancelled;
        private boolean failed;
        /**
         * The connection readList has open, published so cancel() on another thread can disconnect
         * it; null between lists.
         */
        private volatile URLConnection connection;

        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /**
         * Adds the tracks named by the four resource arrays as they are, without expanding.
         */
        public PlaylistExpander addTracks(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            Resources resources = context.getResources();
            // Entries go in unexpanded, so playlist-file entries stay as PLAYLIST items.
            for (AudioItem item : toItems(resources.getStringArray(filesRes), resources.getStringArray(titlesRes),
                    resources.getStringArray(descriptionsRes), resources.getStringArray(typesRes))) {
                ((Playlist) this).items.add(item);
            }
            return this;
        }

        /**
         * Adds the tracks of the parallel arrays, each playlist entry replaced by the entries it
         * lists. A list that cannot be read makes build() return null.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            running = true;
            try {
                for (AudioItem item : toItems(files, titles, descriptions, types)) {
                    // Checked once per entry, so tracks added before cancel() remain in the list.
                    if (cancelled) {
                        break;
                    }
                    if (item.type == AudioItem.Type.PLAYLIST) {
                        ((Playlist) this).items.addAll(readList(item));
                    } else {
                        ((Playlist) this).items.add(item);
                    }
                }
            } catch (IOException e) {
                // An unreadable list stops the loop. The tracks added so far stay, but build() now
                // returns null.
                e.printStackTrace();
                failed = true;
            } catch (RuntimeException e) {
                // The connection that cancel() closed may fail in any way while it opens; that is the cancel.
                if (!cancelled) {
                    throw e;
                }
            } finally {
                // Runs on every path, so after a failure or a cancel isPending is false and
                // isRunning is false.
                running = false;
                done = true;
            }
            return this;
        }

        private static List<AudioItem> toItems(String[] files, String[] titles, String[] descriptions, String[] types) {
            List<AudioItem> list = new ArrayList<>();
            // files sets the count, and a missing title or description becomes null. types must be
            // at least as long as files, or the index throws.
            for (int i = 0; i < files.length; i++) {
                list.add(new AudioItem(files[i], AudioItem.Type.of(types[i]),
                        i < titles.length ? titles[i] : null, i < descriptions.length ? descriptions[i] : null));
            }
            return list;
        }

        /**
         * Reads an M3U or PLS list. Entries with a length of -1 are live streams, the others
         * remote files; relative entries resolve against the list's URL. Entries without a title
         * take the list entry's title; all take its description. A relative list uri resolves
         * against baseUrl.
         */
        private List<AudioItem> readList(AudioItem list) throws IOException {
            // With a baseUrl, list.uri resolves against it, and an absolute list.uri still wins.
            // Without one, list.uri must be absolute or the MalformedURLException fails the
            // expansion.
            URL url = baseUrl != null ? new URL(new URL(baseUrl), list.uri) : new URL(list.uri);
            // Stored before reading, so cancel() can disconnect a connect or read that is
            // blocking.
            connection = url.openConnection();
            List<String> uris = new ArrayList<>();
            List<String> titles = new ArrayList<>();
            List<Boolean> live = new ArrayList<>();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"))) {
                // The format follows the list uri's extension, ignoring case: ".pls" is read as
                // PLS and anything else as M3U.
                boolean pls = list.uri.toLowerCase().endsWith(".pls");
                String title = null;
                boolean stream = false;
                String line;
                while (!cancelled && (line = reader.readLine()) != null) {
                    line = line.trim();
                    int eq = line.indexOf('=');
                    if (pls && eq > 0) {
                        String key = line.substring(0, eq).toLowerCase();
                        String value = line.substring(eq + 1).trim();
                        // PLS keys such as File1, Title1 and Length1 keep only their digits, so
                        // 1-based numbering maps to index 0. Other keys, such as NumberOfEntries
                        // or Version, get -1 and are skipped. A key like "file" with no digits
                        // makes parseInt throw NumberFormatException, which expand rethrows unless
                        // the expander was cancelled.
                        int n = key.startsWith("file") || key.startsWith("title") || key.startsWith("length")
                                ? Integer.parseInt(key.replaceAll("\\D", "")) - 1 : -1;
                        if (n >= 0) {
                            // The three lists grow together, so a Title or Length line may come
                            // before its File line. Slots that never get a File line keep a null
                            // uri and are dropped below.
                            while (uris.size() <= n) {
                                uris.add(null);
                                titles.add(null);
                                live.add(false);
                            }
                            if (key.startsWith("file")) {
                                uris.set(n, value);
                            } else if (key.startsWith("title")) {
                                titles.set(n, value);
                            } else {
                                // A negative length, as in Length1=-1, marks a live stream.
                                live.set(n, value.startsWith("-"));
                            }
                        }
                    } else if (!pls && line.startsWith("#EXTINF:")) {
                        int comma = line.indexOf(',');
                        // "#EXTINF:-1,Radio" gives a live flag and the title "Radio"; the pair
                        // applies only to the next uri line.
                        stream = line.substring(8).trim().startsWith("-");
                        title = comma > 0 ? line.substring(comma + 1).trim() : null;
                    } else if (!pls && line.length() > 0 && !line.startsWith("#")) {
                        // Any non-empty line not starting with "#" is a uri. The pending title and
                        // live flag are cleared after it.
                        uris.add(line);
                        titles.add(title);
                        live.add(stream);
                        title = null;
                        stream = false;
                    }
                }
            } finally {
                // The disconnect and the clearing run on every path, so a later cancel() finds no
                // connection.
                if (connection instanceof HttpURLConnection) {
                    ((HttpURLConnection) connection).disconnect();
                }
                connection = null;
            }
            List<AudioItem> result = new ArrayList<>();
            for (int i = 0; i < uris.size(); i++) {
                if (uris.get(i) != null) {
                    // Missing or empty titles fall back to the list entry's title.
                    String title = titles.get(i) != null && titles.get(i).length() > 0 ? titles.get(i) : list.title;
                    // Each entry resolves against the list's own URL: a relative name lands beside
                    // the list file, and an absolute one is kept as it is.
                    result.add(new AudioItem(new URL(url, uris.get(i)).toString(),
                            live.get(i) ? AudioItem.Type.STREAM : AudioItem.Type.REMOTE, title, list.description));
                }
            }
            return result;
        }

        public boolean isRunning() {
            return running;
        }

        /**
         * Made but not yet expanding.
         */
        public boolean isPending() {
            // True only before expand starts and before any cancel().
            return !running && !done && !cancelled;
        }

        public void cancel() {
            // The flag is set first so the loops stop. The connection is read once into a local,
            // so the check and the disconnect see the same object, and disconnecting unblocks a
            // pending read.
            cancelled = true;
            URLConnection current = connection;
            if (current instanceof HttpURLConnection) {
                ((HttpURLConnection) current).disconnect();
            }
        }

        public boolean isCancelled() {
            return cancelled;
        }

        /**
         * The list, or null when a playlist entry could not be read.
         */
        public Playlist build() {
            // Only a failed expansion gives null; a cancelled one still builds from the tracks
            // gathered so far.
            if (failed) {
                return null;
            }
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.title = title;
            playlist.folder = folder;
            playlist.repeatMode = repeatMode;
            playlist.shuffleMode = shuffleMode;
            playlist.baseUrl = baseUrl;
            playlist.cacheDir = cacheDir;
            playlist.userAgent = userAgent;
            playlist.referer = referer;
            // The item list is copied, so later changes to the expander do not reach the built
            // playlist, though the AudioItems themselves are shared. playbackState and onReorder
            // are not carried over.
            playlist.items.addAll(((Playlist) this).items);
            return playlist;
        }
    }

    /**
     * Saves a playlist as JSON in the app's files, with the time it was saved, and reads it back:
     * {"timestamp": ms, "id", "title", "folder", "repeatMode", "shuffleMode",
     * "items": [{"uri", "type" ("asset", "remote", "stream", "playlist"), "title", "description",
     * "album", "artist", "year"}]}.
     */
    public static class PlaylistLoader {

        public enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * Volatile so other threads can poll the state checks. load and save set RUNNING, then
         * DONE on success or FAILED on error.
         */
        public volatile LoaderState state = LoaderState.PENDING;
        /**
         * When the file read by load was saved, in ms since the epoch.
         */
        public long timestamp;
        /**
         * save reads this list, so the no-argument constructor suits load only.
         */
        private final Playlist playlist;
        /**
         * Set by a successful load, and toPlaylist reads from it, so toPlaylist needs a prior
         * successful load.
         */
        private JSONObject json;

        public PlaylistLoader() {
            this(null);
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean isFailed() {
            return state == LoaderState.FAILED;
        }

        /**
         * Reads the file; a missing one throws FileNotFoundException.
         */
        public void load(Context context, String filename) throws IOException {
            state = LoaderState.RUNNING;
            // openFileInput reads from the app's private files directory. A missing file throws
            // FileNotFoundException, which fail passes on unchanged after setting FAILED.
            try (InputStream in = context.openFileInput(filename)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                DownloadWorker.copy(in, bytes);
                json = new JSONObject(bytes.toString("UTF-8"));
                // getLong throws JSONException when timestamp is missing, so a file without it
                // fails to load.
                timestamp = json.getLong("timestamp");
                finish();
            } catch (JSONException | IOException e) {
                // fail sets FAILED and returns an IOException, wrapping a JSONException; the throw
                // happens here at the call site.
                throw fail(e);
            }
        }

        private IOException fail(Exception e) {
            state = LoaderState.FAILED;
            return e instanceof IOException ? (IOException) e : new IOException(e);
        }

        private void finish() {
            // Only RUNNING becomes DONE, so a state set meanwhile by another thread is kept.
            if (state == LoaderState.RUNNING) {
                state = LoaderState.DONE;
            }
        }

        /**
         * The list that load read.
         */
        public Playlist toPlaylist(Context context) throws IOException {
            try {
                Playlist p = new Playlist();
                // save's put with a null value leaves the key out, and optString with a null
                // fallback turns the missing key back into null.
                p.id = json.optString("id", null);
                p.title = json.optString("title", null);
                p.folder = json.optString("folder", null);
                // The mode names must match enum constants. An unknown name throws
                // IllegalArgumentException, which is not wrapped in an IOException.
                p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                JSONArray array = json.getJSONArray("items");
                for (int i = 0; i < array.length(); i++) {
                    JSONObject o = array.getJSONObject(i);
                    // uri and type are required, and a missing one throws JSONException, which is
                    // rethrown as IOException.
                    AudioItem item = new AudioItem(o.getString("uri"), AudioItem.Type.of(o.getString("type")),
                            o.optString("title", null), o.optString("description", null));
                    item.album = o.optString("album", null);
                    item.artist = o.optString("artist", null);
                    item.year = o.optString("year", null);
                    p.items.add(item);
                }
                return p;
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }

        public void save(Context context, String filename) throws IOException {
            state = LoaderState.RUNNING;
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                JSONObject o = new JSONObject();
                // The save time in milliseconds since the epoch; load reads it back into
                // timestamp.
                o.put("timestamp", System.currentTimeMillis());
                o.put("id", playlist.id);
                o.put("title", playlist.title);
                o.put("folder", playlist.folder);
                o.put("repeatMode", playlist.repeatMode.name());
                o.put("shuffleMode", playlist.shuffleMode.name());
                JSONArray array = new JSONArray();
                for (AudioItem item : playlist.items) {
                    // The type is written with key(), the form that AudioItem.Type.of reads back
                    // in toPlaylist.
                    array.put(new JSONObject().put("uri", item.uri).put("type", item.type.key())
                            .put("title", item.title).put("description", item.description)
                            .put("album", item.album).put("artist", item.artist).put("year", item.year));
                }
                o.put("items", array);
                // Written as UTF-8 to match load's decoding; MODE_PRIVATE replaces any earlier
                // file of the same name.
                out.write(o.toString().getBytes("UTF-8"));
                finish();
            } catch (JSONException | IOException e) {
                throw fail(e);
            }
        }
    }
}
