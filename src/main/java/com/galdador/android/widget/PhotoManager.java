/*
 * Builds a ring of photo albums from the device's image media store. reload stops any running
 * loader and starts a PhotoAlbumLoader thread. That thread queries one row per image bucket,
 * creates a PhotoAlbum for each bucket with a thumbnail row id, and posts the resulting map to
 * mViewHandler, which adds it to the adapter or refreshes the adapter with it. stopLoadingThread
 * sets the loader's stop flag and joins it, so only one loader runs at a time. Clicking an album
 * opens an external photo-wall activity if one resolves, or else a gallery view filtered to the
 * bucket.
 */
package com.galdador.android.widget;

import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.android.launcher2.R;

import java.util.HashMap;
import java.util.List;

public class PhotoManager extends MediaManager {

    private static final String TAG = "PhotoManager";
    private static final boolean DEBUG = false;

    /**
     * These five types are the selection arguments for the five "?" placeholders in
     * MIME_TYPES_CLAUSE, so adding a type means adding a placeholder there too, or the argument
     * count no longer matches.
     */
    private static final String[] ACCEPTABLE_IMAGE_TYPES = new String[] {
        "image/jpeg", "image/png", "image/gif", "image/x-ms-bmp", "image/vnd.wap.wbmp"
    };
    private static final String MIME_TYPES_CLAUSE =
        "(" + MediaStore.Images.ImageColumns.MIME_TYPE + " in (?, ?, ?, ?, ?))";
    /**
     * Orders images newest first by date taken, with _id DESC breaking ties, so the first row of a
     * bucket query is the album's cover candidate.
     */
    private static final String ALBUM_IMAGE_SORT_ORDER = "datetaken DESC, _id DESC";

    private ImageView mTabView = null;
    private PhotoAdapter mPhotoAdapter = null;
    private PhotoAlbumLoader mPhotoAlbumLoader = null;


    /**
     * Registers this manager as a listener on its own adapter. It then fills mDefaultItemList with
     * RingView.MAX_VISIBLE_ITEMS placeholder albums; each has a null handler and uses the no-photo
     * message as its name.
     */
    public PhotoManager(Context context) {
        super(context);

        mPhotoAdapter = new PhotoAdapter(context);
        mPhotoAdapter.addAdapterListener(this);

        mTabView = new ImageView(context);
        mTabView.setImageResource(R.drawable.photo_check_button);

        final Resources res = context.getResources();
        final String noPhotoMessage = res.getString(R.string.no_photo_msg);

        for (int i = 0; i < RingView.MAX_VISIBLE_ITEMS; i++) {
            PhotoAlbum fakePhotoAlbum = new PhotoAlbum(null);
            fakePhotoAlbum.setName(noPhotoMessage);
            mDefaultItemList.add(fakePhotoAlbum);
        }
    }

    public View getTabView() {
        return mTabView;
    }

    public RingAdapter getAdapter() {
        return mPhotoAdapter;
    }

    /**
     * Stops the loader before clearing, so a worker that is still running cannot post albums into
     * an adapter that has just been emptied.
     */
    public void reset() {
        stopLoadingThread();
        mPhotoAdapter.clearItems();
        super.onAdapterReset();
    }

    /**
     * With needReset, the adapter is cleared and a load start is reported. The loader receives
     * refreshAdapter = !needReset, so a reset load adds albums to the emptied adapter, while a
     * non-reset load refreshes the existing ones. If the media store is not ready, load-finished
     * is reported at once and no thread starts.
     */
    public void reload(boolean needReset) {
        stopLoadingThread();

        if (needReset) {
            reset();
            if (mContentViewListener != null)
                mContentViewListener.onContentLoadStart(this);
        }

        final ContentResolver cr = mContext.getContentResolver();
        if (!isMediaStoreReady(cr)) {
            if (mContentViewListener != null)
                mContentViewListener.onContentLoadFinished(this, needReset);
            return;
        }

        mPhotoAlbumLoader = new PhotoAlbumLoader(cr, mPhotoAdapter, !needReset);
        mPhotoAlbumLoader.start();
    }

    /**
     * The worker counts as idle when no loader was created, or when the last loader has finished
     * running.
     */
    protected boolean isWorkerThreadIdle() {
        if (mPhotoAlbumLoader == null)
            return true;
        return !mPhotoAlbumLoader.isAlive();
    }

    /**
     * Sets the stop flag and then joins, so the caller blocks until run() returns. The worker
     * checks the flag between rows and again before posting, so a stopped load posts nothing. If
     * the join is interrupted, the thread is interrupted instead. A cancel is reported only when
     * the thread was still alive, and the reference is cleared in either case.
     */
    protected void stopLoadingThread() {
        if (mPhotoAlbumLoader != null) {
            if (mPhotoAlbumLoader.isAlive()) {
                mPhotoAlbumLoader.stopLoading();
                try {
                    mPhotoAlbumLoader.join();
                } catch (InterruptedException ie) {
                    try {
                        mPhotoAlbumLoader.interrupt();
                    } catch (SecurityException se) {
                        Log.e(TAG, "Exception detected when interrupt photo album loading thread.", se);
                    }
                }
                if (mContentViewListener != null) {
                    mContentViewListener.onContentLoadCanceled(this);
                }
            }
            mPhotoAlbumLoader = null;
        }
    }

    /**
     * Walks the bucket's images newest first and returns the first mini thumbnail that loads. An
     * image without a usable thumbnail is skipped rather than ending the search. Returns null if
     * no thumbnail loads or the query gives no cursor.
     */
    public static Bitmap loadAlbumBitmap(ContentResolver cr, long albumId, PhotoAlbum album) {
        Bitmap bitmap = null;
        final Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        final String[] categories = new String[] { MediaStore.Images.ImageColumns._ID };
        final String whereClause = PhotoManager.whereClauseByAlbumId(albumId);
        final String[] selectionArgs = ACCEPTABLE_IMAGE_TYPES;
        final String sortOrder = PhotoManager.ALBUM_IMAGE_SORT_ORDER;
        Cursor cursor = cr.query(uri, categories, whereClause, selectionArgs, sortOrder);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                final int idxIND = cursor.getColumnIndex(MediaStore.Images.ImageColumns._ID);
                do {
                    long imageId = cursor.getLong(idxIND);
                    bitmap = loadAlbumThumb(cr, imageId, album);
                    if (bitmap != null)
                        break;
                    // We can't load thumb bitmap from this image, try next one.
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        return bitmap;
    }

    /**
     * Returns null without querying for a null resolver or image id 0. Any Throwable thrown while
     * getting the thumbnail is logged and turned into null. On success, the mini-thumbnail row id
     * is looked up and stored on the album when it is nonzero.
     */
    public static Bitmap loadAlbumThumb(ContentResolver cr, long imageId, PhotoAlbum album) {
        Bitmap bitmap = null;

        if (cr == null || imageId == 0)
            return bitmap; // return null

        try {
            bitmap = MediaStore.Images.Thumbnails.getThumbnail(cr, imageId, MediaStore.Images.Thumbnails.MINI_KIND, null);
        } catch (Throwable t) {
            Log.e(TAG, "Failed to load image thumbnail with image-id: " + Long.toString(imageId), t);
            return null;
        }

        if (bitmap != null) {
            final String[] categories = new String[] { BaseColumns._ID };
            Cursor thumbCursor = MediaStore.Images.Thumbnails.queryMiniThumbnail(cr, imageId, MediaStore.Images.Thumbnails.MINI_KIND, categories);
            if (thumbCursor != null) {
                if (thumbCursor.moveToFirst()) {
                    final int idIND = thumbCursor.getColumnIndex(BaseColumns._ID);
                    long bitmapId = thumbCursor.getLong(idIND);
                    if (bitmapId != 0)
                        album.setBitmapId(bitmapId);
                }
                thumbCursor.close();
            }
        }

        return bitmap;
    }

    /**
     * Album id -1 selects accepted-type images from every bucket; any other id adds a bucket
     * match. For example, 42 gives the MIME clause followed by " AND bucket_id = '42'".
     */
    private static String whereClauseByAlbumId(long albumId) {
        String whereClause = null;

        if (albumId != -1)
            whereClause = MIME_TYPES_CLAUSE + " AND " + MediaStore.Images.ImageColumns.BUCKET_ID
                                            + " = '" + Long.toString(albumId) + "'";
        else
            whereClause = MIME_TYPES_CLAUSE;

        return whereClause;
    }

    /**
     * Ignores items that are not PhotoAlbum and albums whose id is 0. A failure to start the
     * activity is logged, not thrown.
     */
    public void onRingItemClicked(RingItem ringItem) {
        if (ringItem == null || !(ringItem instanceof PhotoAlbum))
            return;

        final PhotoAlbum album = (PhotoAlbum) ringItem;
        final long id = album.getId();
        if (id == 0)
            return;

        final Context context = mContext;
        PackageManager pm = context.getPackageManager();
        final Intent playerIntent = getPlayerIntent(pm, id);

        if (playerIntent != null) {
            try {
                context.startActivity(playerIntent);
            } catch (ActivityNotFoundException e) {
                Log.e(TAG, "Failed to view gallery: " + playerIntent.toString(), e);
            }
        }
    }

    /**
     * Prefers a specific external photo-wall activity, passing the bucket id as a string extra,
     * when the package manager resolves it. Otherwise it builds a VIEW intent on the image content
     * URI with a bucketId query parameter. Returns null only for a null package manager. The
     * NEW_TASK flag lets the activity start from a non-activity context.
     */
    private Intent getPlayerIntent(PackageManager pm, long id) {
        Intent intent = null;

        if (pm != null) {
            final Intent nemoPlayerIntent = new Intent();

            nemoPlayerIntent.setClassName("com.rolltech.nemoplayer", "com.rolltech.nemoplayer.PhotoWallActivity");
            nemoPlayerIntent.putExtra("id", Long.toString(id));
            nemoPlayerIntent.putExtra("caller", "WidgetPhotoFolder");

            final List<ResolveInfo> packageList =
                pm.queryIntentActivities(nemoPlayerIntent, 0);
            if (packageList != null && packageList.size() > 0) {
                intent = nemoPlayerIntent;
            } else {
                // Launch gallery
                Uri galleryUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                galleryUri = galleryUri.buildUpon().appendQueryParameter("bucketId", Long.toString(id)).build();
                intent = new Intent(Intent.ACTION_VIEW, galleryUri);
            }
        }

        if (intent != null)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                          | Intent.FLAG_ACTIVITY_CLEAR_TOP
                          | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED
                          | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);

        return intent;
    }

    /**
     * Runs one bucket scan off the calling thread. Its results reach the adapter only through
     * mViewHandler, so the adapter changes happen on that handler's thread.
     */
    private class PhotoAlbumLoader extends Thread {

        private ContentResolver mContentResolver = null;
        private PhotoAdapter mPhotoAdapter = null;
        private boolean mRefreshAdapter = false;
        /**
         * Read and written only through the synchronized methods below, so a flag set by
         * stopLoading on the caller's thread is seen by the worker.
         */
        private boolean mStopThread = false;

        public PhotoAlbumLoader(ContentResolver cr, PhotoAdapter adapter, boolean refreshAdapter) {
            mContentResolver = cr;
            mPhotoAdapter = adapter;
            mRefreshAdapter = refreshAdapter;
        }

        public synchronized void stopLoading() {
            mStopThread = true;
        }

        public synchronized boolean isStopped() {
            return mStopThread;
        }

        public void run() {
            // Copied into final locals because the posted Runnable reads them later on another
            // thread.
            final boolean refreshAdapter = mRefreshAdapter;
            final HashMap<Long, RingItem> albumList = loadAlbum();
            // A stop requested during loading drops the result; in that case loadAlbum may have
            // returned null or a partial map.
            if (!isStopped()) {
                // update to widget
                mViewHandler.post(new Runnable() {
                    public void run() {
                        if (refreshAdapter)
                            refreshAdapter(albumList);
                        else
                            addToAdapter(albumList);
                    }
                });
            }
        }

        private HashMap<Long, RingItem> loadAlbum() {
            if (isStopped())
                return null;

            HashMap<Long, RingItem> albumList = new HashMap<Long, RingItem>();
            final ContentResolver cr = mContentResolver;
            Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            // The distinct parameter, together with selecting only the bucket name and id columns,
            // makes the provider return one row per bucket rather than one per image.
            uri = uri.buildUpon().appendQueryParameter("distinct", "true").build();
            final String[] categories = new String[] { MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME, MediaStore.Images.ImageColumns.BUCKET_ID };
            final String where = null;
            final String orderby = MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME;
            Cursor cursor = MediaStore.Images.Media.query(cr, uri, categories, where, orderby);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    final int idxBN =cursor.getColumnIndex(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME);
                    final int idxBID = cursor.getColumnIndex(MediaStore.Images.ImageColumns.BUCKET_ID);
                    do {
                        // Checked on every row, so a join in stopLoadingThread returns soon after
                        // the flag is set.
                        if (isStopped())
                            break;
                        // continue reading data
                        final String bucketName = cursor.getString(idxBN);
                        final long bucketId = cursor.getLong(idxBID);
                        final PhotoAlbum photoAlbum = new PhotoAlbum(mBitmapLoaderHandler);
                        photoAlbum.setId(bucketId);
                        photoAlbum.setName(bucketName);
                        saveAlbumThumbInfo(cr, bucketId, photoAlbum);
                        // Keyed by bucket id, so if a bucket id repeats, the later album replaces
                        // the earlier one.
                        albumList.put(bucketId, photoAlbum);
                    } while(cursor.moveToNext());
                }
                cursor.close();
            }
            return albumList;
        }

        /**
         * Does nothing for a null resolver or bucket id 0. Otherwise only the newest accepted
         * image, the first row under the sort order, supplies the album's thumbnail id. An album
         * with no matching images gets no bitmap id.
         */
        private void saveAlbumThumbInfo(ContentResolver cr, long albumId, PhotoAlbum album) {
            if (cr == null || albumId == 0)
                return;

            Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            final String[] categories = new String[] { MediaStore.Images.ImageColumns._ID };
            final String whereClause = PhotoManager.whereClauseByAlbumId(albumId);
            final String[] selectionArgs = PhotoManager.ACCEPTABLE_IMAGE_TYPES;
            final String sortOrder = PhotoManager.ALBUM_IMAGE_SORT_ORDER;

            Cursor cursor = cr.query(uri, categories, whereClause, selectionArgs, sortOrder);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    final int idxIND = cursor.getColumnIndex(MediaStore.Images.ImageColumns._ID);
                    long imageId = cursor.getLong(idxIND);
                    saveAlbumThumbInfoByImage(cr, albumId, imageId, album);
                }
                cursor.close();
            }
        }

        /**
         * Unlike loadAlbumThumb, this only reads an existing thumbnail row for the image and never
         * asks for a thumbnail to be produced. An image without such a row leaves the album's
         * bitmap id unset.
         */
        private void saveAlbumThumbInfoByImage(ContentResolver contentResolver, long albumId, long imageId, PhotoAlbum album) {
            Uri uri = MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI;
            String[] categories = new String[] { BaseColumns._ID };
            String whereClause = MediaStore.Images.Thumbnails.IMAGE_ID + "='" + Long.toString(imageId) + "'";
            String[] selectionArgs = null;
            String sortOrder = MediaStore.Images.Thumbnails.IMAGE_ID + " ASC";
            Cursor cursor = contentResolver.query(uri, categories, whereClause, selectionArgs, sortOrder);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    final int idxIND = cursor.getColumnIndex(BaseColumns._ID);
                    final long bitmapId = cursor.getLong(idxIND);
                    album.setBitmapId(bitmapId);
                }
                cursor.close();
            }
        }
    }
}
