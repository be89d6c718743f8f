package com.belrenex.screenshort.host;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Stand-in for the phone's media store (authority "media"), which Robolectric doesn't have.
 * It answers the two queries of VideosIconActivity and VideosIconListAdapter, running their own
 * selection and sort order on an in-memory SQLite table:
 * content://media/external/video/media: the .mp4 files on disk (_id, _data, title, duration,
 * mime_type, _display_name, _size, date_modified). Before each query it indexes, as the media scanner
 * would have, the .mp4 files under the folder holding the "_data like ?" pattern's path (where every
 * match lies); a video keeps its _id, and rows of files gone from disk stay, as the phone's may (the
 * app drops them).
 * The duration is read from the file's moov/mvhd box.
 * content://media/external/video/thumbnails: the thumbnail table (_data, video_id). It stays empty:
 * no thumbnail is made here. (MediaStore.Video.Thumbnails.getThumbnail is Robolectric's shadow.)
 * register() installs it as the phone has it.
 */
public class MediaStoreProvider extends ContentProvider {
    private SQLiteDatabase db;

    public static MediaStoreProvider register() {
        ProviderInfo info = new ProviderInfo();
        info.authority = MediaStore.AUTHORITY;
        return Robolectric.buildContentProvider(MediaStoreProvider.class).create(info).get();
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("create table media (_id integer primary key, _data text unique, title text, duration integer,"
                + " mime_type text, _display_name text, _size integer, date_modified integer)");
        db.execSQL("create table thumbnails (_id integer primary key, _data text, video_id integer)");
        return true;
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String table = uri.getLastPathSegment();
        if (table.equals("media") && selectionArgs != null) {
            for (String arg : selectionArgs) {
                File dir = new File(arg.replace("%", "")).getParentFile();
                if (dir != null) {
                    scan(dir);
                }
            }
        }
        return db.query(table, projection, selection, selectionArgs, null, null, sortOrder);
    }

    private void scan(File dir) {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                scan(file);
            } else if (file.getName().endsWith(".mp4")) {
                String name = file.getName();
                ContentValues values = new ContentValues();
                values.put("_data", file.getAbsolutePath());
                values.put("title", name.substring(0, name.length() - 4));
                values.put("duration", durationMs(file));
                values.put("mime_type", "video/mp4");
                values.put("_display_name", name);
                values.put("_size", file.length());
                values.put("date_modified", file.lastModified() / 1000);
                if (db.update("media", values, "_data = ?", new String[]{file.getAbsolutePath()}) == 0) {
                    db.insert("media", null, values);
                }
            }
        }
    }

    /** moov/mvhd: duration / timescale, in ms; 0 when the file has none. */
    private static long durationMs(File file) {
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            long pos = 0;
            long end = in.length();
            while (pos + 8 <= end) {
                in.seek(pos);
                long size = in.readInt() & 0xFFFFFFFFL;
                int type = in.readInt();
                if (type == 0x6D6F6F76) { // moov: look inside
                    pos += 8;
                    end = pos + size - 8;
                } else if (type == 0x6D766864) { // mvhd
                    int version = in.readInt() >>> 24;
                    in.skipBytes(version == 1 ? 16 : 8);
                    long timescale = in.readInt() & 0xFFFFFFFFL;
                    long duration = version == 1 ? in.readLong() : in.readInt() & 0xFFFFFFFFL;
                    return timescale == 0 ? 0 : duration * 1000 / timescale;
                } else if (size < 8) {
                    return 0;
                } else {
                    pos += size;
                }
            }
        } catch (IOException e) {
            return 0;
        }
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
