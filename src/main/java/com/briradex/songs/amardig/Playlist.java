/*
 * Holds a playlist's metadata and track list, plus two helpers that produce one. PlaylistLoader
 * turns a playlist into one indented JSON object in an app-private file, and reads it back. It
 * tracks progress in a volatile state that another thread may set to CANCELLED, and load must
 * reach DONE before getPlaylist returns a loaded playlist. PlaylistExpander gathers AudioItem
 * tracks from parallel arrays over one or more addTracks calls, then build copies its metadata and
 * tracks into a new Playlist. Both helpers share the LoadState enum, and save writes the same JSON
 * keys that load reads.
 */
package com.briradex.songs.amardig;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its id, title and other metadata, and its tracks. PlaylistLoader reads and writes it
 * as a JSON file in the app's private files, and PlaylistExpander builds it from track arrays.
 */
final class Playlist
{
    final String id;
    final String title;
    String description;
    String category;
    String author;
    String artwork;
    /**
     * Final but mutable: load and build fill it after construction, and save writes it in list
     * order.
     */
    final List<AudioItem> tracks = new ArrayList<>();

    /**
     * An empty playlist, with no metadata beyond its id and title.
     */
    Playlist(String id, String title)
    {
        this.id = id;
        this.title = title;
    }

    /**
     * Loads a playlist from, or saves one to, a file in the app's private files. The file is one
     * JSON object holding every field of the playlist and the time it was saved.
     */
    static final class PlaylistLoader
    {
        /**
         * PENDING until load or save starts, RUNNING while working, then DONE or FAILED; CANCELLED
         * is only ever set from outside, and load never overwrites it.
         */
        enum LoadState
        {
            PENDING,
            RUNNING,
            DONE,
            FAILED,
            CANCELLED
        }

        /**
         * Set to CANCELLED from another thread to stop a load that is reading.
         */
        volatile LoadState state = LoadState.PENDING;
        /**
         * When the file was saved, in milliseconds since the epoch.
         */
        long timestamp;
        /**
         * Set by the saving constructor or by a load that reaches DONE; a failed or cancelled load
         * leaves it as it was, so a fresh loader keeps null.
         */
        private Playlist playlist;

        /**
         * A loader to load with.
         */
        PlaylistLoader()
        {
        }

        /**
         * A loader to save the playlist with.
         */
        PlaylistLoader(Playlist playlist)
        {
            this.playlist = playlist;
        }

        /**
         * Throws FileNotFoundException when there is no such file, and IOException when it can't
         * be read or is not a playlist file. A cancelled load returns with no playlist.
         */
        void load(Context context, String filename) throws IOException
        {
            // A cancel before the start reads nothing and leaves state at CANCELLED.
            if (isCancelled())
            {
                return;
            }
            state = LoadState.RUNNING;
            try
            {
                StringBuilder text = new StringBuilder();
                try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(context.openFileInput(filename), StandardCharsets.UTF_8)))
                {
                    String line;
                    // The cancel flag is checked before each line, so a cancel stops reading
                    // within one line; readLine drops line ends, and the appended newline keeps
                    // tokens apart as JSON whitespace.
                    while (!isCancelled() && (line = reader.readLine()) != null)
                    {
                        text.append(line).append('\n');
                    }
                }
                // Text read before a cancel is thrown away unparsed, and state stays CANCELLED.
                if (isCancelled())
                {
                    return;
                }

                JSONObject json = new JSONObject(text.toString());
                // A missing metadata key loads as null through the optString fallback; save leaves
                // null values out, because putting null removes the key, so nulls come back as
                // nulls.
                Playlist loaded = new Playlist(json.optString("id", null), json.optString("title", null));
                loaded.description = json.optString("description", null);
                loaded.category    = json.optString("category", null);
                loaded.author      = json.optString("author", null);
                loaded.artwork     = json.optString("artwork", null);
                // tracks and timestamp are required: getJSONArray and getLong throw JSONException
                // when either is missing or of the wrong type, and that ends as the IOException
                // below.
                JSONArray tracks = json.getJSONArray("tracks");
                for (int i = 0; i < tracks.length(); i++)
                {
                    JSONObject track = tracks.getJSONObject(i);
                    loaded.tracks.add(new AudioItem(track.optString("title", null),
                        track.optString("location", null), track.optString("description", null),
                        track.optString("trackType", null)));
                }
                timestamp = json.getLong("timestamp");
                // playlist and DONE are set only after every field has parsed, so a failure never
                // leaves a half-built playlist behind.
                playlist = loaded;
                state = LoadState.DONE;
            }
            catch (IOException e)
            {
                // FileNotFoundException from openFileInput lands here too, as an IOException
                // subclass, and is rethrown unchanged.
                state = LoadState.FAILED;
                throw e;
            }
            catch (JSONException e)
            {
                state = LoadState.FAILED;
                // Bad JSON is wrapped, with its cause kept, so callers handle a single exception
                // type.
                throw new IOException("Not a playlist file: " + filename, e);
            }
        }

        /**
         * The playlist read by load, or null if none was.
         */
        Playlist getPlaylist(Context context)
        {
            return playlist;
        }

        /**
         * Writes the playlist to the file, replacing it, stamped with the current time.
         */
        void save(Context context, String filename) throws IOException
        {
            // Save never checks for a cancel; it needs playlist set, either by the saving
            // constructor or by an earlier load.
            state = LoadState.RUNNING;
            // The timestamp is taken before writing, so it changes even when the write then fails.
            timestamp = System.currentTimeMillis();
            // MODE_PRIVATE replaces any existing file rather than appending to it.
            try (Writer writer = new OutputStreamWriter(
                context.openFileOutput(filename, Context.MODE_PRIVATE), StandardCharsets.UTF_8))
            {
                JSONObject json = new JSONObject();
                json.put("timestamp", timestamp);
                json.put("id", playlist.id);
                json.put("title", playlist.title);
                json.put("description", playlist.description);
                json.put("category", playlist.category);
                json.put("author", playlist.author);
                json.put("artwork", playlist.artwork);
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.tracks)
                {
                    JSONObject track = new JSONObject();
                    track.put("title", item.title);
                    track.put("location", item.location);
                    track.put("description", item.description);
                    track.put("trackType", item.trackType);
                    tracks.put(track);
                }
                json.put("tracks", tracks);
                // toString(2) indents by two spaces; load ignores the layout.
                writer.write(json.toString(2));
            }
            catch (IOException e)
            {
                // This catch also covers errors from closing the writer, and closing flushes the
                // text, so DONE below is reached only once the file is fully written.
                state = LoadState.FAILED;
                throw e;
            }
            catch (JSONException e)
            {
                state = LoadState.FAILED;
                throw new IOException("Could not write playlist file: " + filename, e);
            }
            state = LoadState.DONE;
        }

        boolean isPending()
        {
            return state == LoadState.PENDING;
        }

        boolean isRunning()
        {
            return state == LoadState.RUNNING;
        }

        boolean isCancelled()
        {
            return state == LoadState.CANCELLED;
        }

        boolean hasFailed()
        {
            return state == LoadState.FAILED;
        }
    }

    /**
     * Builds a playlist from parallel arrays of track files, titles, descriptions and track types.
     * The metadata fields are copied into the playlist it builds.
     */
    static final class PlaylistExpander
    {
        private final String id;
        private final String title;
        /**
         * Metadata the caller sets directly before build; build copies it as it stands.
         */
        String description;
        String category;
        String author;
        String artwork;
        private final List<AudioItem> tracks = new ArrayList<>();
        /**
         * Set to CANCELLED by cancel(), from any thread.
         */
        private volatile PlaylistLoader.LoadState state = PlaylistLoader.LoadState.PENDING;

        PlaylistExpander(String id, String title)
        {
            this.id = id;
            this.title = title;
        }

        /**
         * Adds one track for each index of files. Stops at the first index reached after a
         * cancel.
         */
        PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes)
        {
            // A cancelled expander stays cancelled: neither this step nor the DONE below
            // overwrites CANCELLED.
            if (!isCancelled())
            {
                state = PlaylistLoader.LoadState.RUNNING;
            }
            // All four arrays are read at index i, so titles, descriptions and trackTypes must be
            // at least as long as files; with 4 files and 3 titles, three tracks are added and
            // then i = 3 throws ArrayIndexOutOfBoundsException.
            for (int i = 0; i < files.length && !isCancelled(); i++)
            {
                // The AudioItem order is title, location, description, trackType, so files[i]
                // becomes the location.
                tracks.add(new AudioItem(titles[i], files[i], descriptions[i], trackTypes[i]));
            }
            if (!isCancelled())
            {
                state = PlaylistLoader.LoadState.DONE;
            }
            // Returning this lets calls chain; tracks build up across calls rather than being
            // replaced.
            return this;
        }

        void cancel()
        {
            state = PlaylistLoader.LoadState.CANCELLED;
        }

        boolean isCancelled()
        {
            return state == PlaylistLoader.LoadState.CANCELLED;
        }

        boolean isPending()
        {
            return state == PlaylistLoader.LoadState.PENDING;
        }

        boolean isRunning()
        {
            return state == PlaylistLoader.LoadState.RUNNING;
        }

        /**
         * A new playlist with the expander's metadata and the tracks added so far.
         */
        Playlist build()
        {
            // Each call makes a new playlist with its own list, so tracks added later never reach
            // playlists already built.
            Playlist playlist = new Playlist(id, title);
            playlist.description = description;
            playlist.category    = category;
            playlist.author      = author;
            playlist.artwork     = artwork;
            playlist.tracks.addAll(tracks);
            return playlist;
        }
    }
}
