/*
 * Holds one list's tracks and its navigation state, and builds, saves and reloads such lists. The
 * order of play comes from playOrder, which is either the plain index sequence or a stored
 * shuffled index list built on first use, and advance and previous move currentIndex through it
 * according to the repeat mode. PlaylistExpander gathers tracks from resource arrays or string
 * arrays, optionally fetching remote .m3u and .pls lists over HTTP while cancel may run on another
 * thread, and build copies everything into a new Playlist. PlaylistLoader writes a list to a
 * private JSON file and reads it back in two calls: load parses the file, then getPlaylist
 * rebuilds the list from the parsed object.
 */
package com.mivorio.dev546104.app960961;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * The tracks of one screen, in the order the screen lists them, with the play order, the current
 * track and the shuffle and repeat modes that AudioService follows. Its id is the family's
 * "AudioNNNNNN/playlist_K" key; the part before the slash is its asset folder.
 */
public class Playlist {
    public enum ShuffleMode {
        SEQUENTIAL,
        SHUFFLE
    }

    public enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    public enum ExpandMode {
        AUTOMATIC
    }

    /**
     * Why the list moves on: a user's next, or the end of the current track. Only the end of a
     * track replays it under ONE_TRACK.
     */
    public enum AdvanceReason {
        MANUAL,
        COMPLETED
    }

    public String id;
    public String title;
    public String folder;
    public String description;
    public String artwork;
    public String author;
    public String link;
    /**
     * Derived from the folder in the constructor; build replaces it only when the expander was
     * given a name.
     */
    public String ownerClassName;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * PlaylistAdapter reads this only for the current row, to choose the playing or paused icon.
     */
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    /**
     * Screen order; currentIndex and the shuffled order both hold indexes into this list, and only
     * code inside this class adds to it.
     */
    private final List<AudioItem> items = new ArrayList<>();
    // The play order under SHUFFLE, as indexes into items; null until shuffled.
    private List<Integer> order;
    /**
     * -1 means no current track; setCurrentIndex takes any value, and getCurrentItem then returns
     * null for one out of range.
     */
    private int currentIndex = -1;

    Playlist(String id) {
        this.id = id;
        // "Audio521332/playlist_11" keeps its assets under "Audio521332".
        this.folder = id != null && id.indexOf('/') > 0 ? id.substring(0, id.indexOf('/')) : id;
        // The family's screen is named like the folder; a list that a manager expanded or loaded
        // still reopens it from the playback notification.
        this.ownerClassName = Playlist.class.getPackage().getName() + "." + folder;
    }

    /**
     * Playlists share no static state, so there is nothing to bring in line before two of them
     * are compared.
     */
    static void checkConsistency() {
    }

    /**
     * True when the arrays name a remote playlist, which only the playlist manager can fetch.
     */
    static boolean isExpandable(Context context, int trackTypesResId, int filesResId) {
        // Only pairs up to the shorter array are checked, and the first PLAYLIST entry returns
        // true.
        Resources r = context.getResources();
        String[] types = r.getStringArray(trackTypesResId);
        String[] files = r.getStringArray(filesResId);
        for (int i = 0; i < types.length && i < files.length; i++) {
            // Upper-casing with the root locale lets "playlist" match PLAYLIST under any device
            // locale; a string that names no TrackType makes valueOf throw
            // IllegalArgumentException.
            if (AudioItem.TrackType.valueOf(types[i].toUpperCase(Locale.ROOT)) == AudioItem.TrackType.PLAYLIST) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getItemUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        // -1 is excluded, so a list with no current track never reports index -1 as current.
        return index != -1 && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * First match by isSameAs in screen order, or -1 when none matches.
     */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * A null uri never matches, not even a track whose uri is null.
     */
    public int indexOf(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (uri != null && uri.equals(items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The same playlist, by id, whatever its tracks: a refreshed list still matches the one that
     * is playing.
     */
    public boolean matches(Playlist other) {
        // A null id matches nothing, not even another null id.
        return other != null && id != null && id.equals(other.id);
    }

    /**
     * Identity only: two lists built apart with the same tracks are not equal here.
     */
    public boolean isEqualTo(Object other) {
        return this == other;
    }

    /**
     * The same list that already plays in the same order, so shuffling it again is not needed.
     */
    public boolean hasSameOrder(Playlist other) {
        // In SHUFFLE mode playOrder may shuffle either list first, when its order is missing or
        // out of date, so this check can change state.
        return this == other || (matches(other) && playOrder().equals(other.playOrder()));
    }

    /**
     * A new random play order. The current track stays first, so what plays goes on playing.
     */
    public void shuffle() {
        // Example: 4 tracks with currentIndex 2 give [0, 1, 3], shuffled to perhaps [3, 0, 1],
        // then [2, 3, 0, 1]. With -1, or an index past the end, every index is shuffled and none
        // is put first.
        order = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            if (i != currentIndex) {
                order.add(i);
            }
        }
        Collections.shuffle(order);
        if (isValidIndex(currentIndex)) {
            order.add(0, currentIndex);
        }
    }

    /**
     * Moves to the next track in play order. At the end, ALL_TRACKS wraps to the start and OFF
     * stays on the last track and returns false. ONE_TRACK replays a track that ended.
     */
    public boolean advance(AdvanceReason reason) {
        // An empty list has nothing to move to, so nothing changes.
        if (items.isEmpty()) {
            return false;
        }
        // A track that ended under ONE_TRACK keeps currentIndex, and the caller plays it again; a
        // MANUAL advance falls through and moves on.
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        List<Integer> playOrder = playOrder();
        // When currentIndex is -1 or absent from the order, indexOf gives -1 and position 0, so
        // the first track in play order is chosen. Example: 3 tracks in sequence, current 2, give
        // position 3, past the end.
        int position = playOrder.indexOf(currentIndex) + 1;
        if (position >= playOrder.size()) {
            // OFF and a manual advance under ONE_TRACK both stop here, leaving the last track
            // current.
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = 0;
        }
        currentIndex = playOrder.get(position);
        return true;
    }

    /**
     * Moves to the previous track in play order. At the start, ALL_TRACKS wraps to the end and
     * OFF stays on the first track and returns false.
     */
    public boolean previous() {
        if (items.isEmpty()) {
            return false;
        }
        List<Integer> playOrder = playOrder();
        // With currentIndex -1 the position is -2, and the branch below picks the first track in
        // play order even under ALL_TRACKS.
        int position = playOrder.indexOf(currentIndex) - 1;
        if (position < 0) {
            if (repeatMode != RepeatMode.ALL_TRACKS || currentIndex == -1) {
                // The first track in play order becomes current, so the caller learns there was no
                // earlier track yet still has one to play.
                currentIndex = playOrder.get(0);
                return false;
            }
            position = playOrder.size() - 1;
        }
        currentIndex = playOrder.get(position);
        return true;
    }

    /**
     * In SEQUENTIAL mode a new list comes back on every call, so changes to it are lost; in
     * SHUFFLE mode the stored order itself comes back.
     */
    private List<Integer> playOrder() {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            // A list loaded or handed over in SHUFFLE mode gets its order when it is first used.
            if (order == null || order.size() != items.size()) {
                shuffle();
            }
            return order;
        }
        List<Integer> sequence = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            sequence.add(i);
        }
        return sequence;
    }

    /**
     * Builds a playlist from a family's four arrays, or from those strings. Remote playlists
     * (type "playlist", an .m3u or .pls address) are fetched and replaced by their entries when
     * the playlist manager expands the list on its worker thread; cancel() stops that from the
     * main thread.
     */
    public static class PlaylistExpander {
        public String name;
        public String title;
        public String description;
        public String artwork;
        public String author;
        public String link;
        public String ownerClassName;
        public ExpandMode expandMode = ExpandMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        /**
         * Written by the worker in add and by cancel on the main thread; volatile lets the loops
         * in add and fetchEntries see a cancel, and every write goes through a synchronized block
         * so CANCELLED is never overwritten.
         */
        private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;
        /**
         * Published so cancel can disconnect it from the other thread and break a blocking read.
         */
        private volatile HttpURLConnection connection;
        /**
         * Tracks in the order they are added, with a fetched list's entries where its PLAYLIST
         * entry stood; build copies them.
         */
        private final List<AudioItem> items = new ArrayList<>();

        /**
         * For a screen: the name, modes and owner are set on the fields, the tracks come through
         * addTracks.
         */
        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander(String name, String title) {
            this.name = name;
            this.title = title;
        }

        /**
         * Adds the tracks of the four arrays as they are, without fetching remote playlists.
         */
        public PlaylistExpander addTracks(Context context, int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId) {
            // The arrays are walked by the files array's length, so the other three need at least
            // as many entries.
            Resources r = context.getResources();
            add(r.getStringArray(filesResId), r.getStringArray(titlesResId), r.getStringArray(descriptionsResId),
                    r.getStringArray(trackTypesResId), false);
            return this;
        }

        /**
         * Adds the tracks, fetching each remote playlist over HTTP in place of its entry. A failed
         * fetch fails the whole expansion; build then returns null.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            add(files, titles, descriptions, trackTypes, true);
            return this;
        }

        private void add(String[] files, String[] titles, String[] descriptions, String[] trackTypes, boolean fetch) {
            // Stays CANCELLED when cancel came first, because moveTo never leaves that state.
            moveTo(PlaylistLoader.LoaderState.RUNNING);
            // Cancellation is checked before each entry, so a cancel stops the loop before the
            // next track or fetch.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                AudioItem.TrackType type = AudioItem.TrackType.valueOf(trackTypes[i].toUpperCase(Locale.ROOT));
                // Without fetch a PLAYLIST entry is kept as one AudioItem of that type.
                if (type == AudioItem.TrackType.PLAYLIST && fetch) {
                    try {
                        fetchEntries(files[i], titles[i], descriptions[i]);
                    } catch (IOException e) {
                        e.printStackTrace();
                        // ERROR makes build return null, whatever tracks were added before the
                        // failure.
                        moveTo(PlaylistLoader.LoaderState.ERROR);
                        return;
                    } catch (RuntimeException e) {
                        // A cancel's disconnect can break the read with a RuntimeException.
                        if (!isCancelled()) {
                            throw e;
                        }
                        // A cancelled run ends here without FINISHED, so the state stays
                        // CANCELLED.
                        return;
                    }
                } else {
                    items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
                }
            }
            // No change when a cancel arrived during the loop.
            moveTo(PlaylistLoader.LoaderState.FINISHED);
        }

        /**
         * Reads an .m3u (#EXTINF:length,title then the address) or a .pls (FileN, TitleN,
         * LengthN). A length of -1 marks a live stream.
         */
        private void fetchEntries(String address, String listTitle, String description) throws IOException {
            // Stored before the blocking calls below, so cancel can reach it while they wait.
            connection = (HttpURLConnection) new URL(address).openConnection();
            try {
                // Any status other than 200 becomes an IOException and so an ERROR for the whole
                // expansion.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + address);
                }
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8));
                // .pls entries by their 1-based number, each holding File, Title and Length
                // values, grown on demand.
                List<String[]> pls = new ArrayList<>();
                String line;
                // Title and live-stream flag from the last #EXTINF line, held for the next address
                // line and then reset.
                String entryTitle = null;
                boolean entryIsStream = false;
                while ((line = reader.readLine()) != null && !isCancelled()) {
                    line = line.trim();
                    if (line.startsWith("#EXTINF:")) {
                        int comma = line.indexOf(',');
                        // Example: "#EXTINF:-1,Radio" has its comma at 10, so the length is "-1",
                        // a stream, and the title is "Radio"; with no comma the rest of the line
                        // is the length and there is no title.
                        entryIsStream = line.substring(8, comma > 0 ? comma : line.length()).trim().equals("-1");
                        entryTitle = comma > 0 ? line.substring(comma + 1).trim() : null;
                    } else if (line.matches("(?i)(File|Title|Length)\\d+=.*")) {
                        // The digits after the key, e.g. "Title3=Song" gives 3; the padding below
                        // makes index 2 exist.
                        int number = Integer.parseInt(line.replaceAll("(?i)^[a-z]+(\\d+)=.*", "$1"));
                        while (pls.size() < number) {
                            pls.add(new String[3]);
                        }
                        String key = line.substring(0, 1).toUpperCase(Locale.ROOT);
                        // The key's first letter picks the column: F is 0, T is 1, L is 2. A later
                        // line with the same key and number replaces the earlier value.
                        pls.get(number - 1)["FTL".indexOf(key)] = line.substring(line.indexOf('=') + 1).trim();
                    } else if (!line.isEmpty() && !line.startsWith("#") && !line.startsWith("[") && !line.contains("=")) {
                        items.add(new AudioItem(line, entryTitle != null ? entryTitle : listTitle, description,
                                entryIsStream ? AudioItem.TrackType.STREAM : AudioItem.TrackType.REMOTE));
                        entryTitle = null;
                        entryIsStream = false;
                    }
                }
                // .pls entries are added after all .m3u lines, in number order; numbers that have
                // no File line are skipped.
                for (String[] entry : pls) {
                    if (entry[0] != null) {
                        items.add(new AudioItem(entry[0], entry[1] != null ? entry[1] : listTitle, description,
                                "-1".equals(entry[2]) ? AudioItem.TrackType.STREAM : AudioItem.TrackType.REMOTE));
                    }
                }
            } finally {
                // Runs on every exit, including a failed status, a cancel and a broken read.
                connection.disconnect();
            }
        }

        /**
         * The playlist, or null when the expansion failed or was cancelled.
         */
        public Playlist build() {
            // Only ERROR and CANCELLED stop it, so a build before any tracks are added gives an
            // empty list.
            if (state == PlaylistLoader.LoaderState.ERROR || isCancelled()) {
                return null;
            }
            // The constructor derives the folder and the default owner from the name.
            Playlist playlist = new Playlist(name);
            playlist.title = title;
            playlist.description = description;
            playlist.artwork = artwork;
            playlist.author = author;
            playlist.link = link;
            // A null keeps the owner that the constructor derived from the name's folder.
            if (ownerClassName != null) {
                playlist.ownerClassName = ownerClassName;
            }
            playlist.repeatMode = repeatMode;
            playlist.shuffleMode = shuffleMode;
            // currentIndex stays -1, and a SHUFFLE list gets its order when playOrder first needs
            // it.
            playlist.items.addAll(items);
            return playlist;
        }

        public void cancel() {
            // Locks with moveTo, so a worker's transition lands either before CANCELLED, which
            // then replaces it, or after it, when moveTo leaves it alone.
            synchronized (this) {
                state = PlaylistLoader.LoaderState.CANCELLED;
            }
            // Read once from the volatile field; disconnecting makes the worker's blocking read
            // fail, which add treats as a cancel.
            HttpURLConnection running = connection;
            if (running != null) {
                running.disconnect();
            }
        }

        private synchronized void moveTo(PlaylistLoader.LoaderState next) {
            if (state != PlaylistLoader.LoaderState.CANCELLED) {
                state = next;
            }
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.LoaderState.CANCELLED;
        }

        public boolean isPending() {
            return state == PlaylistLoader.LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.LoaderState.RUNNING;
        }
    }

    /**
     * Saves a playlist as JSON in the app's files, with the time it was saved, and loads it back.
     * A playlist manager cancels it by setting state from the main thread.
     */
    public static class PlaylistLoader {
        public enum LoaderState {
            PENDING,
            RUNNING,
            FINISHED,
            ERROR,
            CANCELLED
        }

        /**
         * Public and volatile: a manager sets CANCELLED from the main thread while load or save
         * assigns it directly on the worker.
         */
        public volatile LoaderState state = LoaderState.PENDING;
        /**
         * When the loaded playlist was saved, in milliseconds since the epoch.
         */
        public long timestamp;
        /**
         * Set only by the one-argument constructor; save reads it.
         */
        private Playlist playlist;
        /**
         * Filled by load and read by getPlaylist, so getPlaylist needs a load that finished first.
         */
        private JSONObject json;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file; FileNotFoundException when it was never saved.
         */
        public void load(Context context, String filename) throws IOException {
            if (!isCancelled()) {
                state = LoaderState.RUNNING;
            }
            try (InputStream in = context.openFileInput(filename)) {
                StringBuilder text = new StringBuilder();
                BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
                // Lines are joined without their breaks; the file save writes has none inside
                // values, because JSONObject.toString escapes newlines.
                for (String line = reader.readLine(); line != null && !isCancelled(); line = reader.readLine()) {
                    text.append(line);
                }
                if (isCancelled()) {
                    // A cancel during the read leaves json unset and the state CANCELLED.
                    return;
                }
                json = new JSONObject(text.toString());
                // A file without a timestamp fails as unreadable, through the JSONException catch.
                timestamp = json.getLong("timestamp");
                if (!isCancelled()) {
                    state = LoaderState.FINISHED;
                }
            } catch (FileNotFoundException e) {
                state = LoaderState.ERROR;
                // Rethrown unchanged, so a caller can tell a list never saved from one it cannot
                // read.
                throw e;
            } catch (JSONException e) {
                state = LoaderState.ERROR;
                throw new IOException("Unreadable playlist " + filename, e);
            }
        }

        /**
         * The playlist that load read.
         */
        public Playlist getPlaylist(Context context) throws IOException {
            try {
                // Missing keys read as null through optString, which matches save, because putting
                // a null value removes the key.
                Playlist loaded = new Playlist(json.getString("id"));
                loaded.title = json.optString("title", null);
                loaded.description = json.optString("description", null);
                loaded.artwork = json.optString("artwork", null);
                loaded.author = json.optString("author", null);
                loaded.link = json.optString("link", null);
                // The names are the ones save writes with name().
                loaded.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                loaded.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                JSONArray tracks = json.getJSONArray("items");
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    AudioItem item = new AudioItem(track.getString("uri"), track.optString("title", null),
                            track.optString("description", null), AudioItem.TrackType.valueOf(track.getString("type")));
                    item.artist = track.optString("artist", null);
                    item.album = track.optString("album", null);
                    item.year = track.optString("year", null);
                    loaded.items.add(item);
                }
                // The shuffled order is not saved, so a SHUFFLE list gets a new order on first
                // use, with this track first.
                loaded.currentIndex = json.getInt("currentIndex");
                return loaded;
            } catch (JSONException e) {
                state = LoaderState.ERROR;
                throw new IOException("Unreadable playlist", e);
            }
        }

        public void save(Context context, String filename) throws IOException {
            // Needs the playlist given to the one-argument constructor.
            state = LoaderState.RUNNING;
            try {
                JSONObject out = new JSONObject();
                // Milliseconds since the epoch, which load reads back into timestamp.
                out.put("timestamp", System.currentTimeMillis());
                out.put("id", playlist.id);
                out.put("title", playlist.title);
                out.put("description", playlist.description);
                out.put("artwork", playlist.artwork);
                out.put("author", playlist.author);
                out.put("link", playlist.link);
                out.put("shuffleMode", playlist.shuffleMode.name());
                out.put("repeatMode", playlist.repeatMode.name());
                // Saved as is, -1 included, and read back by getPlaylist.
                out.put("currentIndex", playlist.currentIndex);
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("description", item.description).put("type", item.type.name())
                            .put("artist", item.artist).put("album", item.album).put("year", item.year));
                }
                out.put("items", tracks);
                // MODE_PRIVATE replaces any earlier file of the same name.
                try (OutputStream stream = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                    stream.write(out.toString().getBytes(StandardCharsets.UTF_8));
                }
                state = LoaderState.FINISHED;
            } catch (JSONException | IOException e) {
                state = LoaderState.ERROR;
                // Every failure reaches the caller as an IOException, after the state is set to
                // ERROR.
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasError() {
            return state == LoaderState.ERROR;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }
    }
}
