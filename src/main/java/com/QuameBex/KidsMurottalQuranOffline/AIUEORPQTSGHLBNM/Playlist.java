/*
 * A Playlist keeps its tracks in a list with a cursor index, where -1 means no current track;
 * next, previous and shuffle move that cursor under the repeat and shuffle modes. Builder makes a
 * screen's playlist from four parallel string resource arrays (files, titles, descriptions,
 * types). PlaylistExpander appends those arrays to a compact playlist and can be cancelled from
 * another thread. PlaylistStorage writes a playlist to a two-line file through a temporary file
 * and reads it back. Track artist, album and year are set only when a playlist is read back from
 * JSON.
 */
package com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An ordered list of tracks with a cursor, the repeat and shuffle modes, and what the screens and the
 * playlist managers keep with it. A playlist without tracks is "compact": the manager expands it from
 * the four resource arrays.
 */
public class Playlist {

    public enum RepeatMode {OFF, ONE_TRACK, ALL_TRACKS}

    public enum ShuffleMode {SEQUENTIAL, SHUFFLE}

    public enum ExpansionMode {AUTOMATIC}

    /** MANUAL: a user's next; END_OF_TRACK: the player finished the current track. */
    public enum AdvanceReason {MANUAL, END_OF_TRACK}

    public String id;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    /**
     * Saved and restored with the playlist; nothing here changes it from Stopped.
     */
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
    /** Asset sub-folder of the asset tracks; null or "" is the asset root. */
    public String assetFolder;
    /** Class name of the screen that owns the playlist. */
    public String activityClassName;
    public String name;
    public String description;
    public String language;
    public String thumbnail;
    public String category;
    public String album;
    public String artist;
    public String genre;
    public String version;
    public String alternateFilesUrl;
    public String alternateTrackMetadataUrl;
    public String trackMetadataFilename;
    public String mp3SizesFilename;

    /**
     * Tracks in play order; after a shuffle this is the shuffled order, so indexes refer to
     * positions in this list, not in the resource arrays.
     */
    final List<AudioItem> items = new ArrayList<>();
    /**
     * -1 means no track is current; setCurrentIndex accepts only -1 or a valid index, so the
     * cursor never points past the list.
     */
    private int currentIndex = -1;

    Playlist(String id) {
        this.id = id;
        // Ids read "<asset folder>/<name>", e.g. "Audio112051/playlist_563895_341420_112051".
        int slash = (id != null) ? id.indexOf('/') : -1;
        // Only a slash after the first character counts: "Audio112051/x" gives "Audio112051",
        // while "/x" or "x" leave assetFolder null.
        assetFolder = (slash > 0) ? id.substring(0, slash) : null;
    }

    public int getCount() {
        return items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public void setCurrentIndex(int index) {
        // Out-of-range values other than -1 are ignored, and the cursor stays where it was.
        if (index == -1 || isValidIndex(index))
            currentIndex = index;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public boolean isCurrentIndex(int index) {
        // The -1 check stops a stray -1 from matching when no track is current.
        return index != -1 && index == currentIndex;
    }

    public String getTrackUri(int index) {
        AudioItem item = getItem(index);
        return (item != null) ? item.uri : null;
    }

    public int indexOf(AudioItem item) {
        return items.indexOf(item);
    }

    public int indexOfUri(String uri) {
        // A linear scan that returns the first matching track; tracks with a null uri never match,
        // and a null argument matches nothing.
        for (int i = 0; i < items.size(); i++)
            if (items.get(i).uri != null && items.get(i).uri.equals(uri))
                return i;
        return -1;
    }

    /** Same playlist by id (or the same object); false for null. */
    public boolean isSamePlaylist(Playlist other) {
        // Two distinct playlists with null ids are never the same; only identity matches then.
        return other != null && (other == this || (id != null && id.equals(other.id)));
    }

    /**
     * Identity only, like isSameInstance; two playlists with the same id and tracks are not equal
     * here.
     */
    public boolean isEqualTo(Object other) {
        return this == other;
    }

    public boolean isSameInstance(Playlist other) {
        return this == other;
    }

    /** Nothing to check: a playlist is consistent once built. */
    public static void verify() {
    }

    /** Moves the cursor back; before the first track it wraps only with ALL_TRACKS. */
    public boolean previous() {
        if (items.isEmpty())
            return false;
        if (currentIndex > 0) {
            currentIndex--;
            return true;
        }
        // With no current track, previous starts at the first track rather than the last.
        if (currentIndex == -1) {
            currentIndex = 0;
            return true;
        }
        // From the first track with ALL_TRACKS, five tracks take the cursor from 0 to 4; otherwise
        // it stays at 0 and false is returned.
        if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = items.size() - 1;
            return true;
        }
        return false;
    }

    /**
     * Moves the cursor on. At the end of a track ONE_TRACK stays on it. After the last track it
     * wraps to the first only with ALL_TRACKS (a new shuffled round with SHUFFLE); otherwise it
     * stays and returns false.
     */
    public boolean next(AdvanceReason reason) {
        if (items.isEmpty())
            return false;
        // With no current track, the cursor starts at index 0 whatever the reason or mode.
        if (currentIndex == -1) {
            currentIndex = 0;
            return true;
        }
        // Only the end of a track repeats it; a MANUAL next still moves on under ONE_TRACK.
        if (reason == AdvanceReason.END_OF_TRACK && repeatMode == RepeatMode.ONE_TRACK)
            return true;
        if (currentIndex + 1 < items.size()) {
            currentIndex++;
            return true;
        }
        // OFF, and ONE_TRACK on a manual next, stop at the last track and keep the cursor there.
        if (repeatMode != RepeatMode.ALL_TRACKS)
            return false;
        // Unlike shuffle(), this reshuffle does not pin the last-played track, so the new round
        // may start with it.
        if (shuffleMode == ShuffleMode.SHUFFLE)
            Collections.shuffle(items);
        currentIndex = 0;
        return true;
    }

    /**
     * Puts the tracks in a new random order. The current track moves to the front, so the rest of
     * the round follows it.
     */
    public void shuffle() {
        // The current track is taken before the reorder, since its old index would point at
        // another track afterwards.
        AudioItem current = getCurrentItem();
        Collections.shuffle(items);
        // With no current track the order is simply random and the cursor stays -1.
        if (current != null) {
            items.remove(current);
            items.add(0, current);
            currentIndex = 0;
        }
    }

    /**
     * True when the arrays hold an address ("url" or "stream" track): such a playlist is kept in
     * a saved file, refreshed through the playlist manager. A playlist of assets and files is built
     * from the arrays directly.
     */
    public static boolean isExpandable(Context context, int typesArrayRes, int filesArrayRes) {
        Resources res = context.getResources();
        String[] types = res.getStringArray(typesArrayRes);
        // An empty files array means there is nothing to expand, whatever the types say.
        if (res.getStringArray(filesArrayRes).length == 0)
            return false;
        for (String type : types)
            if (AudioItem.Type.fromWord(type).isRemote())
                return true;
        return false;
    }

    void appendTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
        for (int i = 0; i < files.length; i++) {
            // The files array sets the count; a shorter titles, descriptions or types array gives
            // "" for each missing entry, so the type word is then "".
            items.add(new AudioItem(files[i], AudioItem.Type.fromWord(at(types, i)),
                    at(titles, i), at(descriptions, i)));
        }
    }

    private static String at(String[] array, int index) {
        // This also covers a null array, so any of the three secondary arrays may be absent; files
        // itself must not be null.
        return (array != null && index < array.length) ? array[index] : "";
    }

    /** Builds a screen's playlist: compact, or with the tracks of the four arrays. */
    public static class Builder {
        /**
         * Becomes the playlist id, from which Playlist's constructor takes the asset folder.
         */
        public String playlistId;
        /** The screens set it; AUTOMATIC is the only mode, so the playlist does not keep it. */
        public ExpansionMode expansionMode = ExpansionMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String activityClassName;
        private String[][] arrays;

        /**
         * The context is not kept; fromResources takes its own.
         */
        public Builder(Context context) {
        }

        public Builder fromResources(Context context, int filesRes, int titlesRes, int descriptionsRes,
                                     int typesRes) {
            Resources res = context.getResources();
            // The arrays are read now, in the order files, titles, descriptions, types that build
            // and appendTracks rely on.
            arrays = new String[][]{res.getStringArray(filesRes), res.getStringArray(titlesRes),
                    res.getStringArray(descriptionsRes), res.getStringArray(typesRes)};
            return this;
        }

        public Playlist build() {
            Playlist playlist = new Playlist(playlistId);
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.activityClassName = activityClassName;
            // Without fromResources the playlist is compact, with no tracks and a cursor of -1.
            if (arrays != null)
                playlist.appendTracks(arrays[0], arrays[1], arrays[2], arrays[3]);
            // A freshly built playlist has no current track to pin, so its tracks come out in
            // plain random order and the cursor stays -1.
            if (shuffleMode == ShuffleMode.SHUFFLE)
                playlist.shuffle();
            return playlist;
        }
    }

    /** The managers' expander: a compact playlist's metadata, then the tracks of the four arrays. */
    public static class PlaylistExpander extends Playlist {
        /**
         * The four arrays in files, titles, descriptions, types order; only references are kept,
         * so the expander sees later changes to the caller's arrays.
         */
        private String[][] tracks;
        /**
         * Volatile so that expand's checks see a cancel made from another thread.
         */
        private volatile boolean cancelled;
        private volatile boolean running;
        private volatile boolean done;

        public PlaylistExpander(String id, String name) {
            super(id);
            this.name = name;
        }

        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions,
                                          String[] types) {
            tracks = new String[][]{files, titles, descriptions, types};
            return this;
        }

        /** The expanded playlist, or null when cancelled or given no tracks. */
        public Playlist expand() {
            // An expander cancelled before it starts, or given no files array, never appends
            // anything.
            if (cancelled || tracks == null || tracks[0] == null)
                return null;
            running = true;
            try {
                appendTracks(tracks[0], tracks[1], tracks[2], tracks[3]);
                // A cancel that arrives during appending still leaves the tracks appended, but
                // expand then returns null.
                return cancelled ? null : this;
            } finally {
                // These are set in finally, so isPending turns false even when appending throws.
                running = false;
                done = true;
            }
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isPending() {
            // Pending means never started and not cancelled; once expand has run, this stays false
            // for good.
            return !running && !done && !cancelled;
        }

        public boolean isRunning() {
            return running;
        }
    }

    /**
     * Saves and reads a playlist file in the app's files directory: a first line with the header
     * ({"savedTime": ms}) and a second with the playlist as JSON.
     */
    public static class PlaylistStorage {
        public enum StorageState {PENDING, READING, WRITING, DONE, FAILED, CANCELLED}

        /**
         * Callers may set CANCELLED directly; volatile makes that visible to the reading and
         * writing thread.
         */
        public volatile StorageState state = StorageState.PENDING;
        /**
         * Filled only by readHeader; write stamps the file with the current time but does not
         * update this field.
         */
        public long savedTime;
        /**
         * Used only by write; the no-argument constructor leaves it null for an instance that only
         * reads.
         */
        private final Playlist playlist;
        /**
         * Set by readHeader and then reused by readLine for the body line; write takes its own
         * name and does not set this.
         */
        private String filename;

        public PlaylistStorage() {
            this(null);
        }

        public PlaylistStorage(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == StorageState.CANCELLED;
        }

        public boolean isFailed() {
            return state == StorageState.FAILED;
        }

        public boolean isPending() {
            return state == StorageState.PENDING;
        }

        public boolean isRunning() {
            return state == StorageState.READING || state == StorageState.WRITING;
        }

        /** Reads the header's saved time. A missing file throws FileNotFoundException. */
        public void readHeader(Context context, String filename) throws IOException {
            this.filename = filename;
            // A null header means the storage was cancelled; savedTime then keeps its old value.
            String header = readLine(context, 0);
            if (header == null)
                return;
            try {
                // A header without a numeric savedTime fails here and marks the storage FAILED.
                savedTime = new JSONObject(header).getLong("savedTime");
            } catch (JSONException e) {
                state = StorageState.FAILED;
                throw new IOException(e);
            }
        }

        /** Reads the playlist after readHeader; null when cancelled. */
        public Playlist readPlaylist(Context context) throws IOException {
            // The file is opened again and read from its start, and the header line is skipped.
            String body = readLine(context, 1);
            if (body == null)
                return null;
            try {
                Playlist result = fromJson(new JSONObject(body));
                // A cancel during parsing discards the result, and the state stays CANCELLED
                // rather than DONE.
                if (state == StorageState.CANCELLED)
                    return null;
                state = StorageState.DONE;
                return result;
            } catch (JSONException e) {
                state = StorageState.FAILED;
                throw new IOException(e);
            }
        }

        public void write(Context context, String filename) throws IOException {
            // A cancelled storage writes nothing and leaves any existing file in place.
            if (state == StorageState.CANCELLED)
                return;
            state = StorageState.WRITING;
            File file = new File(context.getFilesDir(), filename);
            // Writing to a .tmp file and then renaming it over the real name leaves the previous
            // file whole when writing fails partway.
            File temp = new File(context.getFilesDir(), filename + ".tmp");
            try (Writer out = new OutputStreamWriter(new FileOutputStream(temp), "UTF-8")) {
                out.write(new JSONObject().put("savedTime", System.currentTimeMillis()) + "\n");
                out.write(toJson(playlist) + "\n");
            } catch (JSONException e) {
                state = StorageState.FAILED;
                throw new IOException(e);
            }
            // renameTo reports failure by returning false, not by throwing, so its result is
            // checked.
            if (!temp.renameTo(file)) {
                state = StorageState.FAILED;
                throw new IOException("cannot write " + file);
            }
            state = StorageState.DONE;
        }

        private String readLine(Context context, int lineIndex) throws IOException {
            if (state == StorageState.CANCELLED)
                return null;
            state = StorageState.READING;
            File file = new File(context.getFilesDir(), filename);
            // A missing file throws FileNotFoundException before anything is read, and the state
            // is left at READING.
            if (!file.isFile())
                throw new FileNotFoundException(file.getPath());
            try (BufferedReader in = new BufferedReader(
                    new InputStreamReader(new FileInputStream(file), "UTF-8"))) {
                String line = in.readLine();
                // Skips lineIndex lines; for the body, at index 1, the header line is read and
                // dropped first.
                for (int i = 0; i < lineIndex && line != null; i++)
                    line = in.readLine();
                // A file with fewer lines than needed, such as one holding only the header when
                // the body is asked for, marks the storage FAILED.
                if (line == null) {
                    state = StorageState.FAILED;
                    throw new IOException("truncated playlist file " + file);
                }
                return line;
            }
        }

        /**
         * Key order matches texts() and fromJson's v[0] to v[14]; a new field must take the same
         * position in all three.
         */
        private static final String[] TEXT_FIELDS = {"name", "description", "language", "thumbnail",
                "category", "album", "artist", "genre", "version", "alternateFilesUrl",
                "alternateTrackMetadataUrl", "trackMetadataFilename", "mp3SizesFilename",
                "assetFolder", "activityClassName"};

        private static String[] texts(Playlist p) {
            return new String[]{p.name, p.description, p.language, p.thumbnail, p.category, p.album,
                    p.artist, p.genre, p.version, p.alternateFilesUrl, p.alternateTrackMetadataUrl,
                    p.trackMetadataFilename, p.mp3SizesFilename, p.assetFolder, p.activityClassName};
        }

        static JSONObject toJson(Playlist p) throws JSONException {
            JSONObject json = new JSONObject();
            // JSONObject.put with a null value removes the key, so null fields are simply absent,
            // and fromJson's isNull checks read them back as null.
            json.put("id", p.id);
            String[] values = texts(p);
            for (int i = 0; i < TEXT_FIELDS.length; i++)
                json.put(TEXT_FIELDS[i], values[i]);
            // Modes and player state are stored by enum name, so renaming a constant makes older
            // files fail valueOf in fromJson.
            json.put("repeatMode", p.repeatMode.name());
            json.put("shuffleMode", p.shuffleMode.name());
            json.put("playerState", p.playerState.name());
            json.put("currentIndex", p.currentIndex);
            JSONArray tracks = new JSONArray();
            // Each track is saved with its type's word, which fromJson turns back into a type with
            // AudioItem.Type.fromWord.
            for (AudioItem item : p.items) {
                tracks.put(new JSONObject().put("uri", item.uri).put("type", item.type.word)
                        .put("title", item.title).put("description", item.description)
                        .put("artist", item.artist).put("album", item.album).put("year", item.year));
            }
            json.put("tracks", tracks);
            return json;
        }

        static Playlist fromJson(JSONObject json) throws JSONException {
            // The constructor derives assetFolder from the id, but the stored assetFolder read
            // below replaces it.
            Playlist p = new Playlist(json.isNull("id") ? null : json.getString("id"));
            String[] v = new String[TEXT_FIELDS.length];
            for (int i = 0; i < v.length; i++)
                v[i] = json.isNull(TEXT_FIELDS[i]) ? null : json.getString(TEXT_FIELDS[i]);
            p.name = v[0];
            p.description = v[1];
            p.language = v[2];
            p.thumbnail = v[3];
            p.category = v[4];
            p.album = v[5];
            p.artist = v[6];
            p.genre = v[7];
            p.version = v[8];
            p.alternateFilesUrl = v[9];
            p.alternateTrackMetadataUrl = v[10];
            p.trackMetadataFilename = v[11];
            p.mp3SizesFilename = v[12];
            p.assetFolder = v[13];
            p.activityClassName = v[14];
            p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            p.playerState = AudioService.PlaybackState.valueOf(json.getString("playerState"));
            JSONArray tracks = json.getJSONArray("tracks");
            for (int i = 0; i < tracks.length(); i++) {
                JSONObject t = tracks.getJSONObject(i);
                AudioItem item = new AudioItem(t.getString("uri"),
                        AudioItem.Type.fromWord(t.getString("type")),
                        t.optString("title", null), t.optString("description", null));
                item.artist = t.isNull("artist") ? null : t.getString("artist");
                item.album = t.isNull("album") ? null : t.getString("album");
                item.year = t.isNull("year") ? null : t.getString("year");
                p.items.add(item);
            }
            // The cursor is restored after the tracks, so setCurrentIndex checks it against their
            // count; an index beyond them is ignored and the cursor stays -1.
            p.setCurrentIndex(json.getInt("currentIndex"));
            return p;
        }
    }
}
