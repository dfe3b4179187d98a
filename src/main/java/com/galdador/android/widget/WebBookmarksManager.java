/*
 * Shows the browser's bookmarked pages as ring items and opens a tapped item's URL in a viewer
 * activity. Loading runs on a BookmarksLoadingThread that reads the bookmarks provider. It then
 * posts the resulting map through mViewHandler, so the shared WebBookmarksAdapter is filled from
 * that handler's thread. reload, reset and stopLoadingThread share the single
 * mBookmarksLoadingThread field: a running loader is stopped and joined before a new one starts or
 * before the adapter is cleared. Host resume triggers an incremental reload, and pause calls
 * stopAllWorkers. loadBookmarkThumbnail separately fetches one bookmark's thumbnail by id.
 */
package com.galdador.android.widget;

import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.Browser;
import android.util.Log;
import android.view.View;

import com.android.launcher2.R;

import java.util.HashMap;

public class WebBookmarksManager extends ContentView
{
    private static final String TAG = "WebBookmarksManager";
    private static final boolean DEBUG = false;
///////////////////////////////////////////////////////////////////////////////////////////////////

    private View mTabView = null;
    private WebBookmarksAdapter mWebBookmarksAdapter = null;
    /**
     * The one loader started by reload; null when none has been started or after
     * stopLoadingThread.
     */
    private BookmarksLoadingThread mBookmarksLoadingThread = null;

///////////////////////////////////////////////////////////////////////////////////////////////////

    public WebBookmarksManager(Context context)
    {
        super(context);

        mWebBookmarksAdapter = new WebBookmarksAdapter(context);
        // Registers this view for the adapter's listener callbacks.
        mWebBookmarksAdapter.addAdapterListener(this);
        mTabView = new View(context);

        final String noWebBookmarkMsg = context.getResources().getString(R.string.no_web_bookmark_msg);
        // Fills mDefaultItemList with RingView.MAX_VISIBLE_ITEMS placeholders, each created with
        // no bitmap handler and titled with the no-bookmark message.
        for (int i = 0; (i < RingView.MAX_VISIBLE_ITEMS); ++i) {
            WebBookmark webBookmark = new WebBookmark(null);
            webBookmark.setTitle(noWebBookmarkMsg);
            mDefaultItemList.add(webBookmark);
        }
    }

///////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    protected RingAdapter getAdapter()
    {
        return mWebBookmarksAdapter;
    }

    @Override
    public View getTabView()
    {
        return mTabView;
    }

    @Override
    protected void onReceiveBroadcast(Intent intent)
    {

    }

    @Override
    protected void onHostActivityStateChanged(final String state)
    {
        // Resume refreshes the existing items without clearing them (needReset false); pause calls
        // stopAllWorkers.
        if (state.equals("on-resumed")) {
            reload(false);
        } else if (state.equals("on-paused")) {
            stopAllWorkers();
        }
    }

    @Override
    protected void onContentChanged(final String content)
    {
        // Only browser bookmark changes start the check timer; every other content is ignored.
        if (content.equals("browser-bookmark")) {
            super.startCheckContentChangeTimer(500L, 2000L);
        }
    }

    @Override
    protected void reset()
    {
        // Stopping first means no loader is still reading while the items are cleared.
        stopLoadingThread();
        mWebBookmarksAdapter.clearItems();
        super.onAdapterReset();
    }

    @Override
    protected void reload(final boolean needReset)
    {
        // A running loader is stopped first, so at most one BookmarksLoadingThread is alive at a
        // time.
        stopLoadingThread();
        if (needReset) {
            // reset calls stopLoadingThread again, which does nothing now that the field is null.
            reset();
            if (mContentViewListener != null) {
                mContentViewListener.onContentLoadStart(this);
            }
        }

        // refreshAdapter is the opposite of needReset: after a reset the adapter is empty and
        // results are simply added; otherwise the existing items are refreshed with the new map.
        mBookmarksLoadingThread = new BookmarksLoadingThread(mContext.getContentResolver(),
                mWebBookmarksAdapter,
                !needReset);
        mBookmarksLoadingThread.start();
    }

    @Override
    protected boolean isWorkerThreadIdle()
    {
        // Idle means either no loader was started or the last one has finished run.
        return (mBookmarksLoadingThread == null) ? true
                : (!mBookmarksLoadingThread.isAlive());
    }

    @Override
    protected void stopLoadingThread()
    {
        // Sets the stop flag and joins, so the caller blocks until the loader returns from run;
        // the cancel notification only fires when a loader was still alive.
        if (mBookmarksLoadingThread != null) {
            if (mBookmarksLoadingThread.isAlive()) {
                mBookmarksLoadingThread.stopLoading();
                try {
                    mBookmarksLoadingThread.join();
                } catch (InterruptedException ex) {
                    try {
                        // If the join itself is interrupted, the loader is interrupted instead and
                        // the caller continues without waiting.
                        mBookmarksLoadingThread.interrupt();
                    } catch (SecurityException ssex) {
                        Log.e(TAG, "Exception detected when interrupt bookmarks loading thread.", ssex);
                    }
                }

                // Notify the listener that loading was canceled.
                if (mContentViewListener != null) {
                    mContentViewListener.onContentLoadCanceled(this);
                }
            }

            // Cleared whether or not the loader was alive, so isWorkerThreadIdle reports idle
            // afterwards.
            mBookmarksLoadingThread = null;
        }
    }

    public static Bitmap loadBookmarkThumbnail(ContentResolver contentResolver, final long bookmarkId, WebBookmark webBookmark)
    {
        Bitmap bookmarkThumbnail = null;
        // Returns null when there is no resolver, the id is 0, no row matches or the row has no
        // thumbnail blob; e.g. bookmark 42 with a blob gets its bitmap id set to its date value,
        // and the result of decodeByteArray is returned.
        if ((contentResolver != null) && (bookmarkId != 0)) {
            Cursor cursor = contentResolver.query(Browser.BOOKMARKS_URI,
                    new String[] {"date", "thumbnail"},
                    "_id='" + Long.toString(bookmarkId) + "'",
                    null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    int columnIndexDate = cursor.getColumnIndex("date");
                    int columnIndexThumbnail = cursor.getColumnIndex("thumbnail");

                    long thumbnailId = cursor.getLong(columnIndexDate);
                    byte[] thumbnailBlob = cursor.getBlob(columnIndexThumbnail);
                    if (thumbnailBlob != null) {
                        // The bitmap id is only updated when a thumbnail exists, so a missing blob
                        // leaves webBookmark unchanged.
                        webBookmark.setBitmapId(thumbnailId);
                        bookmarkThumbnail = SafeBitmapUtility.decodeByteArray(thumbnailBlob, 0, thumbnailBlob.length);
                    }
                }

                cursor.close();
            }
        }

        return bookmarkThumbnail;
    }

    @Override
    public void onRingItemClicked(RingItem item)
    {
        // Only WebBookmark items with a non-empty URL launch anything; other items are ignored.
        if ((item != null) && (item instanceof WebBookmark)) {
            WebBookmark webBookmark = (WebBookmark)item;

            String url = webBookmark.getURL();
            if ((url != null) && (url.length() > 0)) {
                Uri uri = Uri.parse(url);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                // FLAG_ACTIVITY_NEW_TASK lets startActivity work from a non-activity context; the
                // clear and reset flags bring a reused task back to its root instead of stacking
                // activities.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                        Intent.FLAG_ACTIVITY_CLEAR_TOP |
                        Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED |
                        Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                // If no activity can view the URI, the failure is only logged.
                try {
                    mContext.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Log.e(TAG, "Failed to launch browser: " + uri.toString(), e);
                }
            }
        }
    }

///////////////////////////////////////////////////////////////////////////////////////////////////

    private class BookmarksLoadingThread extends Thread
    {
        private ContentResolver mContentResolver = null;
        private WebBookmarksAdapter mWebBookmarksAdapter = null;
        /**
         * True for an incremental reload, where results go to refreshAdapter; false means they go
         * to addToAdapter.
         */
        private boolean mRefreshAdapter = false;
        /**
         * Written through stopLoading and read through isStopped; both are synchronized so the
         * flag change is seen across threads.
         */
        private boolean mStopThread = false;

        public BookmarksLoadingThread(ContentResolver contentResolver,
                                      WebBookmarksAdapter adapter,
                                      boolean refreshAdapter)
        {
            mContentResolver = contentResolver;
            mWebBookmarksAdapter = adapter;
            mRefreshAdapter = refreshAdapter;
        }

        public synchronized void stopLoading()
        {
            mStopThread = true;
        }

        public synchronized boolean isStopped()
        {
            return mStopThread;
        }

        @Override
        public void run()
        {
            HashMap<Long, RingItem> bookmarkList = loadBookmarks();
            // Copied into a final local for the posted Runnable, which runs the enclosing view's
            // refreshAdapter or addToAdapter on mViewHandler's thread.
            final boolean refreshAdapter = mRefreshAdapter;

            mViewHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    if (refreshAdapter) {
                        refreshAdapter(bookmarkList);
                    } else {
                        addToAdapter(bookmarkList);
                    }
                }
            });
        }

        private HashMap<Long, RingItem> loadBookmarks()
        {
            // A stop requested before the thread ran skips the query entirely and yields null.
            if (isStopped()) {
                return null;
            }

            HashMap<Long, RingItem> bookmarkList = new HashMap<Long, RingItem>();
            // Only rows flagged bookmark=1 are read, most visited first; the map is keyed by
            // bookmark id, so that order is not kept and a repeated id keeps only its last row.
            Cursor cursor = mContentResolver.query(Browser.BOOKMARKS_URI,
                    new String[] {"_id", "title", "url", "date"},
                    "bookmark=1",
                    null, "visits DESC");
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    int columnIndexBookmarkId = cursor.getColumnIndex("_id");
                    int columnIndexTitle = cursor.getColumnIndex("title");
                    int columnIndexUrl = cursor.getColumnIndex("url");
                    int columnIndexDate = cursor.getColumnIndex("date");

                    do {
                        // Checked per row so a stop ends the loop early and returns the bookmarks
                        // read so far.
                        if (isStopped()) {
                            break;
                        }

                        long bookmarkId = cursor.getLong(columnIndexBookmarkId);
                        String title = cursor.getString(columnIndexTitle);
                        String url = cursor.getString(columnIndexUrl);
                        long date = cursor.getLong(columnIndexDate);

                        // Unlike the placeholders, real items get mBitmapLoaderHandler, and their
                        // date becomes the bitmap id, the same column loadBookmarkThumbnail uses.
                        WebBookmark webBookmark = new WebBookmark(mBitmapLoaderHandler);
                        webBookmark.setId(bookmarkId);
                        webBookmark.setBitmapId(date);
                        webBookmark.setURL(url);
                        webBookmark.setTitle(title);

                        bookmarkList.put(bookmarkId, webBookmark);
                    } while (cursor.moveToNext());
                }

                cursor.close();
            }

            return bookmarkList;
        }
    }

///////////////////////////////////////////////////////////////////////////////////////////////////

}
