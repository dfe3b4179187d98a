/*
 * Serves each URI path as a table of one in-memory SQLite database built at onCreate, so it is
 * empty until rows are inserted.
 */
package com.galdador.android.widget;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

/**
 * Stand-in base for the system content providers that no package serves here (the media store and
 * the browser's bookmarks). Each URI path names a table, "/" turned into "_", in an in-memory
 * SQLite database; no rows are built in.
 */
public abstract class StubProvider extends ContentProvider {
    private final String[] mSchema;
    protected SQLiteDatabase mDb = null;

    protected StubProvider(String... schema) {
        mSchema = schema;
    }

    @Override
    public boolean onCreate() {
        mDb = SQLiteDatabase.create(null);
        for (String sql : mSchema) {
            mDb.execSQL(sql);
        }
        return true;
    }

    private static String table(Uri uri) {
        return uri.getPath().substring(1).replace('/', '_');
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        boolean distinct = "true".equals(uri.getQueryParameter("distinct"));
        return mDb.query(distinct, table(uri), projection, selection, selectionArgs, null, null, sortOrder, null);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = mDb.insert(table(uri), null, values);
        getContext().getContentResolver().notifyChange(uri, null);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = mDb.update(table(uri), values, selection, selectionArgs);
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = mDb.delete(table(uri), selection, selectionArgs);
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public String getType(Uri uri) {
        // Always null here, where the media store returns a MIME type for its URIs.
        return null;
    }
}
