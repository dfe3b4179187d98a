/*
 * Adds the media tables and opens picture files through a lookup of each URI's path column.
 */
package com.galdador.android.widget;

import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Map;

/**
 * Stands in for the system media store (authority "media"): the scanner row, external images and
 * their thumbnails, audio albums with their art, videos and their thumbnails. A row of the scanner
 * table with volume=external marks a running scan. Pictures are files named by the rows: an image
 * serves its own file, a video its thumbnail's file, an album its album_art file.
 */
public class MediaStoreProvider extends StubProvider {
    // The collection of a file URI (the URI less its id) and the query for that id's file path.
    private static final Map<String, String> FILES = Map.of(
            "/external/images/media", "SELECT _data FROM external_images_media WHERE _id = ?",
            "/external/video/media", "SELECT _data FROM external_video_thumbnails WHERE video_id = ?",
            "/external/audio/albumart", "SELECT album_art FROM external_audio_albums WHERE _id = ?");

    public MediaStoreProvider() {
        super("CREATE TABLE none_media_scanner (volume TEXT)",
                "CREATE TABLE external_images_media (_id INTEGER PRIMARY KEY, _data TEXT, bucket_id INTEGER, bucket_display_name TEXT, mime_type TEXT, datetaken INTEGER)",
                "CREATE TABLE external_images_thumbnails (_id INTEGER PRIMARY KEY, image_id INTEGER, kind INTEGER, _data TEXT)",
                "CREATE TABLE external_audio_albums (_id INTEGER PRIMARY KEY, album TEXT, album_key TEXT, album_art TEXT)",
                "CREATE TABLE external_video_media (_id INTEGER PRIMARY KEY, title TEXT, mini_thumb_magic INTEGER, _data TEXT)",
                "CREATE TABLE external_video_thumbnails (_id INTEGER PRIMARY KEY, video_id INTEGER, kind INTEGER, _data TEXT)");
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        String path = uri.getPath();
        String sql = FILES.get(path.substring(0, path.lastIndexOf('/')));
        String file = null;
        if (sql != null) {
            Cursor cursor = mDb.rawQuery(sql, new String[] { uri.getLastPathSegment() });
            if (cursor.moveToFirst()) {
                file = cursor.getString(0);
            }
            cursor.close();
        }
        if (file == null) {
            throw new FileNotFoundException("No file for " + uri);
        }
        return ParcelFileDescriptor.open(new File(file), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    // ContentResolver.loadThumbnail asks for "image/*" with the size in opts.
    @Override
    public AssetFileDescriptor openTypedAssetFile(Uri uri, String mimeTypeFilter, Bundle opts) throws FileNotFoundException {
        // The MIME filter, the size in opts and the mode are all ignored and the whole file is
        // served unscaled, where the real media store returns a thumbnail scaled to the requested
        // size.
        return new AssetFileDescriptor(openFile(uri, "r"), 0, AssetFileDescriptor.UNKNOWN_LENGTH);
    }
}
