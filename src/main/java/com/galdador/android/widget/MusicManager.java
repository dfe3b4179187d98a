/*
 * Shows music albums from the external media store as a ring. reload stops any loading thread and
 * may clear the adapter. It then either reports that loading is finished, when the store is not
 * ready, or starts a MusicLoadingThread. That thread reads album ids and names, builds MusicAlbum
 * items and posts them back to the view handler to be added to the adapter or to refresh it. Each
 * album later loads its own art through loadAlbumBitmap, which first checks checkAlbumArt. A click
 * opens the album in a player found with PackageManager.
 */
package com.galdador.android.widget;

import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.android.launcher2.R;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;

public class MusicManager extends MediaManager {
    private static final String TAG = "MusicManager";
    private static final boolean DEBUG = false;
    
    /**
     * An album's art URI is this base with the album id appended, e.g. .../albumart/42.
     */
    private static final Uri MUSIC_ALBUM_ARTWORK_URI = Uri.parse("content://media/external/audio/albumart");
    
    private ImageView mTabView = null;
    private MusicAdapter mMusicAdapter = null;
    private MusicLoadingThread mMusicLoadingThread = null;
    
    public MusicManager(Context context) {
        super(context);
        
        mMusicAdapter = new MusicAdapter(context);
        mMusicAdapter.addAdapterListener(this);
        
        mTabView = new ImageView(context);
        mTabView.setImageResource(R.drawable.music_check_button);

        // One placeholder per visible ring slot, each titled with the "no music" text and built
        // with a null handler so it never loads art.
        String msg = context.getResources().getString(R.string.no_music_msg);
        for (int i = 0; i < RingView.MAX_VISIBLE_ITEMS; i++) {
            MusicAlbum album = new MusicAlbum(null);
            album.setTitle(msg);
            mDefaultItemList.add(album);
        }
    }
    
    @Override
    protected RingAdapter getAdapter() {
        return mMusicAdapter;
    }

    @Override
    public View getTabView() {
        return mTabView;
    }

    @Override
    protected void reset() {
        stopLoadingThread();
        mMusicAdapter.clearItems();
        super.onAdapterReset();
    }

    @Override
    protected void reload(boolean reset) {
        stopLoadingThread();
        
        if (reset) {
            reset();
            if(mContentViewListener != null) {
                mContentViewListener.onContentLoadStart(MusicManager.this);
            }
        }

        final ContentResolver cr = mContext.getContentResolver();
        if (MediaManager.isMediaStoreReady(cr) == false) {

            if(mContentViewListener != null) {
                mContentViewListener.onContentLoadFinished(MusicManager.this, reset);
            }

        } else {

            mMusicLoadingThread = new MusicLoadingThread(mContext.getContentResolver(), mMusicAdapter, !reset);
            mMusicLoadingThread.start();
        }
    }
    
    @Override
    protected boolean isWorkerThreadIdle() {
        // Idle means no thread was ever started, or the last one has ended.
        return (mMusicLoadingThread == null) ? true : (mMusicLoadingThread.isAlive() == false);
    }

    @Override
    protected void stopLoadingThread() {
        if(mMusicLoadingThread != null) {
            if(mMusicLoadingThread.isAlive()) {
                mMusicLoadingThread.stopLoading();
                try {
                    mMusicLoadingThread.join();
                } catch (InterruptedException e) {
                    try {
                        mMusicLoadingThread.interrupt();
                    } catch (SecurityException se) {
                        Log.e(TAG, "Exception detected when interrupt music loading thread.", se);
                    }
                }
                if (mContentViewListener != null) {
                    mContentViewListener.onContentLoadCanceled(MusicManager.this);
                }
            }
            mMusicLoadingThread = null;
        }
    }
    
    /**
     * Returns null when checkAlbumArt finds no art, or when the file cannot be opened or decoded.
     * Only a decoded bitmap records albumID as the item's bitmap id. The descriptor is closed in
     * finally whether decoding worked or not.
     */
    public static Bitmap loadAlbumBitmap(ContentResolver contentResolver, long albumID, MusicAlbum musicAlbum) {
        Bitmap bitmap = null;
        if(checkAlbumArt(contentResolver, albumID)) {
            Uri targetUri = ContentUris.withAppendedId(MUSIC_ALBUM_ARTWORK_URI, albumID);
            if(targetUri != null) {
                ParcelFileDescriptor fd = null;
                try {
                    fd = contentResolver.openFileDescriptor(targetUri, "r");
                    bitmap = SafeBitmapUtility.createFromFileDescriptor(fd.getFileDescriptor(), null, null);
                    if(bitmap != null) {
                        musicAlbum.setBitmapId(albumID);
                    }
                } catch (FileNotFoundException e) {
                    Log.e(TAG, "Can't open file descriptor.", e);
                } finally {
                    if(fd != null) {
                        try {
                            fd.close();
                        } catch (IOException e) {
                            Log.e(TAG, "Can't close file descriptor.", e);
                        }
                    }
                }
            }
        }
        
        return bitmap;
    }
    
    /**
     * A null resolver or id 0 gives false without a query. Otherwise, for id 42, the selection is
     * "_id=42 AND Length(album_art) > 0", and the result is true only if the first row's id equals
     * 42.
     */
    public static boolean checkAlbumArt(ContentResolver contentResolver, long albumID) {
        boolean result = false;
        
        if(contentResolver != null && albumID != 0) {
            Cursor cursor = contentResolver.query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, 
                    new String[]{MediaStore.Audio.Albums._ID}, 
                    MediaStore.Audio.Albums._ID + "=" + Long.toString(albumID) + 
                    " AND Length(" + MediaStore.Audio.Albums.ALBUM_ART + ") > 0", 
                    null, 
                    MediaStore.Audio.Albums.DEFAULT_SORT_ORDER);
            if(cursor != null) {
                if(cursor.moveToFirst()) {
                    int idColumn = cursor.getColumnIndex(MediaStore.Audio.Albums._ID);
                    long id = cursor.getLong(idColumn);
                    if(id == albumID) {
                        result = true;
                    }
                }
                cursor.close();
            }
        }
        
        return result;
    }
    
    @Override
    public void onRingItemClicked(RingItem item) {
        if(item != null && item instanceof MusicAlbum) {
            MusicAlbum album = (MusicAlbum)item;
            long id = album.getId();
            if(id != 0) {
                Context context = mContext;
                PackageManager pm = context.getPackageManager();
                Intent intent = getPlayerIntent(pm, id);
                if(intent != null) {
                    try {
                        context.startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        Log.e(TAG, "Failed to view music album.  " + "Album ID: " + Long.toString(album.getId()) + ", Album Name: " + album.getTitle(), e);
                    }
                }
            }
        }
    }
    
    /**
     * A fixed player activity is tried first and kept only if PackageManager resolves at least one
     * activity for it. Otherwise an ACTION_PICK for the track list, with the album id as an extra,
     * is used instead. A null PackageManager gives null, so the click does nothing. The task flags
     * are added to whichever intent is returned.
     */
    private Intent getPlayerIntent(PackageManager pm, long albumID) {
        Intent intent = null;
        if(pm != null) {
            Intent playIntent = new Intent();
            
            playIntent.setClassName("com.rolltech.nemoplayer", "com.rolltech.nemoplayer.GeneralPlaylistActivity");
            playIntent.putExtra("id", Long.toString(albumID));
            playIntent.putExtra("caller", "WidgetAudioPlay");
            List<ResolveInfo> list = pm.queryIntentActivities(playIntent, 0);
            if(list != null && list.size() > 0) {
                intent = playIntent;
            }
            
            // fall back to the default track picker
            if(intent == null) {
                intent = new Intent(Intent.ACTION_PICK);
                intent.setDataAndType(Uri.EMPTY, "vnd.android.cursor.dir/track");
                intent.putExtra("album", Long.toString(albumID));
            }
        }
        
        if(intent != null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | 
                    Intent.FLAG_ACTIVITY_CLEAR_TOP | 
                    Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED | 
                    Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        }
        
        return intent;
    }
    
    /**
     * Runs off the UI thread. mStopThread is read and written through synchronized methods, so a
     * stop set from the UI thread is seen by the loop.
     */
    private class MusicLoadingThread extends Thread {
        private static final String WHERE_CLAUSE = MediaStore.Audio.Media.IS_MUSIC + " = 1";

        private ContentResolver mContentResolver = null;
        private MusicAdapter mMusicAdapter = null;
        private boolean mRefreshAdapter = false;
        private boolean mStopThread = false;
        
        public MusicLoadingThread(ContentResolver contentResolver, MusicAdapter musicAdapter, boolean refreshAdapter) {
            mContentResolver = contentResolver;
            mMusicAdapter = musicAdapter;
            mRefreshAdapter = refreshAdapter;
        }
        
        public synchronized void stopLoading() {
            mStopThread = true;
        }
        
        public synchronized boolean isStopped() {
            return mStopThread;
        }
        
        @Override
        public void run() {
            // The results reach the adapter only through mViewHandler, and only if no stop
            // arrived. loadAlbum returns null only once stopped, and the flag never clears, so a
            // posted list is never null.
            final HashMap<Long, RingItem> albumList = loadAlbum();
            if(isStopped() == false) {
                // The flag is captured as it stands now, so the posted runnable and the
                // constructor argument agree.
                final boolean refreshWidget = mRefreshAdapter;
                mViewHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if(refreshWidget) {
                            refreshAdapter(albumList);
                        } else {
                            addToAdapter(albumList);
                        }
                    }
                });
            }
        }
        
        /**
         * Keyed by album id, so a repeated id keeps the last row. A HashMap has no order, so the
         * query's sort order is not kept. A stop during the loop returns the rows read so far.
         */
        private HashMap<Long, RingItem> loadAlbum() {
            if(isStopped()) {
                return null;
            }
            
            HashMap<Long, RingItem> albumList = new HashMap<Long, RingItem>();
            Cursor cursor = mContentResolver.query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, 
                    new String[]{MediaStore.Audio.Albums._ID, MediaStore.Audio.Albums.ALBUM}, 
                    null,
                    null,
                    MediaStore.Audio.Albums.DEFAULT_SORT_ORDER);
            if(cursor != null) {
                if (cursor.moveToFirst()) {
                    int idColumn = cursor.getColumnIndex(MediaStore.Audio.Albums._ID);
                    int albumColumn = cursor.getColumnIndex(MediaStore.Audio.Albums.ALBUM);
                    do {
                        if(isStopped()) {
                            break;
                        }
                        long id = cursor.getLong(idColumn);
                        String name = cursor.getString(albumColumn);
                        
                        // Built with the loader handler, so unlike the placeholders these items
                        // load their art.
                        MusicAlbum musicAlbum = new MusicAlbum(mBitmapLoaderHandler);
                        musicAlbum.setId(id);
                        musicAlbum.setBitmapId(id);
                        musicAlbum.setTitle(name);
                        
                        albumList.put(id, musicAlbum);
                    } while (cursor.moveToNext());
                }
                cursor.close();
            }
            
            return albumList;
        }

        /**
         * Limits a query to music rows, and to one album when the id is non-zero. For id 7 it
         * gives "is_music = 1 AND album_id = '7'".
         */
        private String whereClause(long albumID) {
            if (albumID != 0) {
                return WHERE_CLAUSE + " AND " + MediaStore.Audio.Media.ALBUM_ID + " = '" + Long.toString(albumID) + "'";
            } else {
                return WHERE_CLAUSE;
            }
        }
    }
}
