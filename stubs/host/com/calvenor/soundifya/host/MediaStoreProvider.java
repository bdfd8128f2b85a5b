/*
 * Host stand-in: the phone's MediaStore provider (authority "media"), which Robolectric lacks.
 * It is filled by reading the tags of the audio files in one folder, and serves the audio, album,
 * artist, artist's album, genre (with members), playlist (with members) and album art tables that
 * the app queries, inserts into, updates and deletes from. Used by the start command and the tests,
 * never by main code.
 */
package com.calvenor.soundifya.host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.images.Artwork;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.Arrays;

public class MediaStoreProvider extends ContentProvider {

    private static final int AUDIO = 1, AUDIO_ID = 2, ALBUMS = 3, ARTISTS = 4, ARTIST_ALBUMS = 5,
            GENRES = 6, GENRE_MEMBERS = 7, PLAYLISTS = 8, PLAYLIST_ID = 9, PLAYLIST_MEMBERS = 10,
            ALBUMART = 11, ALBUMART_ID = 12;
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI("media", "external/audio/media", AUDIO);
        MATCHER.addURI("media", "external/audio/media/#", AUDIO_ID);
        MATCHER.addURI("media", "external/audio/albums", ALBUMS);
        MATCHER.addURI("media", "external/audio/artists", ARTISTS);
        MATCHER.addURI("media", "external/audio/artists/#/albums", ARTIST_ALBUMS);
        MATCHER.addURI("media", "external/audio/genres", GENRES);
        MATCHER.addURI("media", "external/audio/genres/#/members", GENRE_MEMBERS);
        MATCHER.addURI("media", "external/audio/playlists", PLAYLISTS);
        MATCHER.addURI("media", "external/audio/playlists/#", PLAYLIST_ID);
        MATCHER.addURI("media", "external/audio/playlists/#/members", PLAYLIST_MEMBERS);
        MATCHER.addURI("media", "external/audio/albumart", ALBUMART);
        MATCHER.addURI("media", "external/audio/albumart/#", ALBUMART_ID);
    }

    private final File library;
    private final File artCache;
    private SQLiteDatabase db;

    /** @param library the folder whose audio files make up the media store */
    public MediaStoreProvider(File library) {
        this.library = library;
        this.artCache = new File(library.getParentFile(), library.getName() + ".art");
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY, _data TEXT, _display_name TEXT, title TEXT,"
                + " title_key TEXT, artist TEXT, artist_id INTEGER, album TEXT, album_id INTEGER, composer TEXT,"
                + " track INTEGER, year INTEGER, duration INTEGER, date_added INTEGER, date_modified INTEGER,"
                + " is_music INTEGER, mime_type TEXT, genre TEXT)");
        // As on the phone, a playlist's file path is unique without regard to case.
        db.execSQL("CREATE TABLE playlists (_id INTEGER PRIMARY KEY, name TEXT, _data TEXT UNIQUE COLLATE NOCASE, date_added INTEGER,"
                + " date_modified INTEGER)");
        db.execSQL("CREATE TABLE playlist_members (_id INTEGER PRIMARY KEY, playlist_id INTEGER, audio_id INTEGER,"
                + " play_order INTEGER)");
        db.execSQL("CREATE TABLE album_art (album_id INTEGER PRIMARY KEY, _data TEXT)");
        db.execSQL("CREATE VIEW albums AS SELECT album_id AS _id, album, album_key, artist, COUNT(*) AS numsongs,"
                + " MIN(year) AS minyear, MAX(year) AS maxyear FROM (SELECT *, lower(album) AS album_key FROM audio)"
                + " GROUP BY album_id");
        db.execSQL("CREATE VIEW artists AS SELECT artist_id AS _id, artist, COUNT(DISTINCT album_id) AS number_of_albums,"
                + " COUNT(*) AS number_of_tracks FROM audio GROUP BY artist_id");
        db.execSQL("CREATE VIEW artist_albums AS SELECT album_id AS _id, album, artist, artist_id,"
                + " COUNT(*) AS numsongs_by_artist FROM audio GROUP BY artist_id, album_id");
        // A genre's id is the smallest audio _id that carries that genre name, not an id of its
        // own as on the phone, so it changes when that track's row is deleted or its genre is
        // edited.
        db.execSQL("CREATE VIEW genres AS SELECT MIN(_id) AS _id, genre AS name FROM audio"
                + " WHERE genre IS NOT NULL AND genre != '' GROUP BY genre");
        db.execSQL("CREATE VIEW genre_members AS SELECT audio.*, audio._id AS audio_id, genres._id AS genre_id"
                + " FROM audio JOIN genres ON audio.genre = genres.name");
        db.execSQL("CREATE VIEW playlist_audio AS SELECT audio.*, playlist_members._id AS _id, audio._id AS audio_id,"
                + " playlist_id, play_order FROM playlist_members JOIN audio ON audio._id = playlist_members.audio_id");
        scan();
        return true;
    }

    /** Reads the tags of every audio file under the library folder into the audio table. */
    private void scan() {
        File[] files = listAudio(library);
        Arrays.sort(files);
        long now = System.currentTimeMillis() / 1000;
        for (File file : files) {
            try {
                AudioFile audioFile = AudioFileIO.read(file);
                Tag tag = audioFile.getTagOrCreateDefault();
                ContentValues values = new ContentValues();
                String title = tag.getFirst(FieldKey.TITLE);
                String artist = tag.getFirst(FieldKey.ARTIST);
                String album = tag.getFirst(FieldKey.ALBUM);
                values.put("_data", file.getAbsolutePath());
                values.put("_display_name", file.getName());
                values.put("title", title.isEmpty() ? file.getName().replaceFirst("\\.[^.]*$", "") : title);
                // title_key is the tag's title in lower case, and it is empty when the title falls
                // back to the file name; on the phone it is a collation key built from the title.
                values.put("title_key", title.toLowerCase());
                values.put("artist", artist.isEmpty() ? "<unknown>" : artist);
                values.put("artist_id", idOf("artist", artist.isEmpty() ? "<unknown>" : artist, "artist_id"));
                values.put("album", album.isEmpty() ? file.getParentFile().getName() : album);
                values.put("album_id", idOf("album", album.isEmpty() ? file.getParentFile().getName() : album, "album_id"));
                values.put("composer", tag.getFirst(FieldKey.COMPOSER));
                values.put("track", number(tag.getFirst(FieldKey.TRACK)) + 1000 * number(tag.getFirst(FieldKey.DISC_NO)));
                values.put("year", number(tag.getFirst(FieldKey.YEAR)));
                // The length is whole seconds times 1000, so a fraction of a second is lost, where
                // the phone stores the duration in milliseconds.
                values.put("duration", audioFile.getAudioHeader().getTrackLength() * 1000L);
                // Every file gets the time of this scan, where the phone keeps the time each file
                // was first added.
                values.put("date_added", now);
                values.put("date_modified", file.lastModified() / 1000);
                values.put("is_music", 1);
                // Every file is recorded as audio/mpeg with is_music 1, even m4a, flac, ogg and
                // wav files, where the phone records each file's own type.
                values.put("mime_type", "audio/mpeg");
                values.put("genre", tag.getFirst(FieldKey.GENRE));
                db.insert("audio", null, values);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private static File[] listAudio(File dir) {
        java.util.List<File> found = new java.util.ArrayList<>();
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                if (child.isDirectory()) {
                    found.addAll(Arrays.asList(listAudio(child)));
                } else if (child.getName().toLowerCase().matches(".*\\.(mp3|m4a|flac|ogg|wav)")) {
                    found.add(child);
                }
            }
        }
        return found.toArray(new File[0]);
    }

    /** The id already given to this artist or album name, else the next free one. */
    private long idOf(String column, String name, String idColumn) {
        try (Cursor c = db.rawQuery("SELECT " + idColumn + " FROM audio WHERE " + column + " = ?", new String[]{name})) {
            if (c.moveToFirst()) {
                return c.getLong(0);
            }
        }
        try (Cursor c = db.rawQuery("SELECT IFNULL(MAX(" + idColumn + "), 0) + 1 FROM audio", null)) {
            c.moveToFirst();
            return c.getLong(0);
        }
    }

    private static int number(String text) {
        String digits = text.replaceFirst("/.*", "").trim();
        return digits.matches("\\d+") ? Integer.parseInt(digits) : 0;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // each match: its table, and the column that the number in the URI selects (if any)
        String table;
        String idColumn = null;
        String id = uri.getPathSegments().size() > 3 ? uri.getPathSegments().get(3) : null;
        switch (MATCHER.match(uri)) {
            case AUDIO_ID:
                idColumn = "_id";
            case AUDIO:
                table = "audio";
                break;
            case ALBUMS:
                table = "albums";
                break;
            case ARTISTS:
                table = "artists";
                break;
            case ARTIST_ALBUMS:
                table = "artist_albums";
                idColumn = "artist_id";
                break;
            case GENRES:
                table = "genres";
                break;
            case GENRE_MEMBERS:
                table = "genre_members";
                idColumn = "genre_id";
                break;
            case PLAYLIST_ID:
                idColumn = "_id";
            case PLAYLISTS:
                table = "playlists";
                break;
            case PLAYLIST_MEMBERS:
                table = "playlist_audio";
                idColumn = "playlist_id";
                break;
            case ALBUMART:
                table = "album_art";
                break;
            default:
                return null;
        }
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        builder.setTables(table);
        if (idColumn != null) {
            builder.appendWhere(idColumn + " = CAST(? AS INTEGER)");
            String[] args = new String[1 + (selectionArgs == null ? 0 : selectionArgs.length)];
            args[0] = id;
            if (selectionArgs != null) {
                System.arraycopy(selectionArgs, 0, args, 1, selectionArgs.length);
            }
            selectionArgs = args;
        }
        return builder.query(db, projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id;
        switch (MATCHER.match(uri)) {
            case PLAYLISTS:
                values.put("date_added", System.currentTimeMillis() / 1000);
                if (!values.containsKey("_data")) {
                    values.put("_data", new File(library, "Playlists/" + values.getAsString("name")).getPath());
                }
                id = db.insert("playlists", null, values);
                break;
            case PLAYLIST_MEMBERS:
                values.put("playlist_id", Long.parseLong(uri.getPathSegments().get(3)));
                id = db.insert("playlist_members", null, values);
                break;
            case ALBUMART:
                id = db.insertWithOnConflict("album_art", null, values, SQLiteDatabase.CONFLICT_REPLACE);
                break;
            // Inserting into audio or any table other than playlists, playlist members and album
            // art gives null and adds nothing, while the phone's provider also adds audio rows.
            default:
                return null;
        }
        return id < 0 ? null : ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        switch (MATCHER.match(uri)) {
            case AUDIO_ID:
                return db.update("audio", values, "_id = ?", new String[]{uri.getLastPathSegment()});
            case ALBUMART_ID:
                return db.update("album_art", values, "album_id = ?", new String[]{uri.getLastPathSegment()});
            // Only rows named by id in audio and album_art can be changed; the selection is
            // ignored, and a playlist's name cannot be updated here, unlike on the phone.
            default:
                return 0;
        }
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Deleting an audio row leaves its file on disk and its playlist entries in place, and
        // playlist members cannot be deleted through their URI; the phone's provider removes the
        // file and supports both.
        switch (MATCHER.match(uri)) {
            case AUDIO_ID:
                return db.delete("audio", "_id = ?", new String[]{uri.getLastPathSegment()});
            case ALBUMART_ID:
                return db.delete("album_art", "album_id = ?", new String[]{uri.getLastPathSegment()});
            case PLAYLIST_ID:
                db.delete("playlist_members", "playlist_id = ?", new String[]{uri.getLastPathSegment()});
                return db.delete("playlists", "_id = ?", new String[]{uri.getLastPathSegment()});
            default:
                return 0;
        }
    }

    @Override
    public String getType(Uri uri) {
        // Only an album art id has a type here, while the phone's provider also gives cursor types
        // for its tables.
        return MATCHER.match(uri) == ALBUMART_ID ? "image/*" : null;
    }

    /** Album art: a file recorded in album_art, else the cover embedded in one of the album's files. */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // The mode is never read: the file is always opened read-only, even when "w" is asked for.
        if (MATCHER.match(uri) != ALBUMART_ID) {
            throw new FileNotFoundException(uri.toString());
        }
        String albumId = uri.getLastPathSegment();
        try (Cursor c = db.rawQuery("SELECT _data FROM album_art WHERE album_id = ?", new String[]{albumId})) {
            if (c.moveToFirst() && new File(c.getString(0)).isFile()) {
                return ParcelFileDescriptor.open(new File(c.getString(0)), ParcelFileDescriptor.MODE_READ_ONLY);
            }
        }
        try (Cursor c = db.rawQuery("SELECT _data FROM audio WHERE album_id = ?", new String[]{albumId})) {
            while (c.moveToNext()) {
                Artwork artwork = AudioFileIO.read(new File(c.getString(0))).getTagOrCreateDefault().getFirstArtwork();
                if (artwork != null) {
                    artCache.mkdirs();
                    File cover = new File(artCache, albumId);
                    try (FileOutputStream out = new FileOutputStream(cover)) {
                        out.write(artwork.getBinaryData());
                    }
                    return ParcelFileDescriptor.open(cover, ParcelFileDescriptor.MODE_READ_ONLY);
                }
            }
        } catch (Exception e) {
            throw new FileNotFoundException(e.toString());
        }
        throw new FileNotFoundException("no album art for " + uri);
    }
}
