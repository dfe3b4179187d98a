/*
 * Supplies the video content for a ring widget: it queries the external video store on a
 * background thread, turns each row into a VideoAlbum, hands the result to the adapter on the view
 * handler's thread, and launches a player when an item is clicked. reload is the entry point, and
 * it stops any running loader first, so mVideoLoadingThread tracks at most one VideoLoadingThread
 * at a time. The loader and the UI side share only the stop flag, which is read and written under
 * the thread object's lock. loadAlbumBitmap is static and is called from VideoAlbum.loadBitmap to
 * fetch a micro thumbnail and refresh the item's bitmap id.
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
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.android.launcher2.R;

import java.util.HashMap;
import java.util.List;

public class VideoManager extends MediaManager {
  private static final String TAG = "VideoManager";
  private static final boolean DEBUG = false;
  
  private ImageView mTabView = null;
  private VideoAdapter mVideoAdapter = null;
  private VideoLoadingThread mVideoLoadingThread = null;
  
  public VideoManager(Context context) {
    super(context);
    mVideoAdapter = new VideoAdapter(context);
    mVideoAdapter.addAdapterListener(this);

    mTabView = new ImageView(context);
    mTabView.setImageResource(R.drawable.video_check_button);
    String noVideoMessage = context.getResources().getString(R.string.no_video_msg);
    
    // Fills the default list with MAX_VISIBLE_ITEMS placeholders; each is built with a null
    // handler, which makes VideoAlbum treat it as a fake item whose loadBitmap returns null, so
    // only the no-video title shows.
    for (int k = 0; k < RingView.MAX_VISIBLE_ITEMS; k++) {
      VideoAlbum fakeVideoAlbum = new VideoAlbum(null);
      fakeVideoAlbum.setTitle(noVideoMessage);
      mDefaultItemList.add(fakeVideoAlbum);
    }
  }
  
  protected RingAdapter getAdapter() {
    return mVideoAdapter;
  }
  
  public View getTabView() {
    return mTabView;
  }
  
  protected void reset() {
    // Stops the loader before clearing, so its isStopped check keeps it from posting results into
    // the emptied adapter.
    stopLoadingThread();
    mVideoAdapter.clearItems();
    super.onAdapterReset();
  }
  
  protected void reload(boolean needReset) {
    stopLoadingThread();
    // With needReset the adapter is emptied and the listener is told a load started; the
    // stopLoadingThread call inside reset then does nothing because the field was already set to
    // null above.
    if (needReset) {
      reset();
      if (mContentViewListener != null)
        mContentViewListener.onContentLoadStart(this);
    }
    
    // When the store is not ready no thread is started, so isWorkerThreadIdle keeps returning
    // true.
    if (!MediaManager.isMediaStoreReady(mContext.getContentResolver())) {
      // Calls to finish loading content immediately rather than stalls the UI thread
      if (mContentViewListener != null)
        mContentViewListener.onContentLoadFinished(this, needReset);
    } else {
      // refreshAdapter is the inverse of needReset: after a reset the new map goes to addToAdapter
      // on the emptied adapter, otherwise it goes to refreshAdapter.
      mVideoLoadingThread = new VideoLoadingThread(
          mContext.getContentResolver(), mVideoAdapter, !needReset);
      mVideoLoadingThread.start();
    }
  }
  
  protected boolean isWorkerThreadIdle() {
    // Idle means no loader was started, it was stopped and cleared, or the last one has returned
    // from run.
    return (mVideoLoadingThread == null ? true : !mVideoLoadingThread.isAlive());
  }
  
  /**
   * Blocks the caller until the loader exits; join waits for the loader to notice the flag, which
   * it checks before the query, between cursor rows and before posting. The cancel callback fires
   * only when a live thread was stopped, and the field is cleared in every case.
   */
  protected void stopLoadingThread() {
    if (mVideoLoadingThread != null) {
      if (mVideoLoadingThread.isAlive()) {
        mVideoLoadingThread.stopLoading();
        try {
          mVideoLoadingThread.join();
        } catch (InterruptedException e) {
          try {
            mVideoLoadingThread.interrupt();
          } catch (SecurityException se) {
            Log.e(TAG, "Exception detected when interrupt video loading thread.", se);
          }
        }
        if (mContentViewListener != null)
          mContentViewListener.onContentLoadCanceled(this);
      }
      mVideoLoadingThread = null;
    }
  }
  
  private class VideoLoadingThread extends Thread {
    private ContentResolver mContentResolver = null;
    private VideoAdapter mVideoAdapter = null;
    private boolean mRefreshAdapter = false;
    private boolean mStopThread = false;
    
    public VideoLoadingThread(ContentResolver cr, VideoAdapter videoAdapter, 
        boolean refreshAdapter) {
      mContentResolver = cr;
      mVideoAdapter = videoAdapter;
      mRefreshAdapter = refreshAdapter;
    }
    
    /**
     * Synchronized so that a flag set on the caller's thread is seen by the loader thread.
     */
    public synchronized void stopLoading() {
      mStopThread = true;
    }
    
    public synchronized boolean isStopped() {
      return mStopThread;
    }
    
    public void run() {
      
      // albumList is null when the thread was stopped before loading began; the stop check below
      // keeps that null, or a map cut short by a stop, from being posted.
      final HashMap<Long, RingItem> albumList = loadAlbum();
      if (!isStopped()) {
        final boolean refreshAdapter = mRefreshAdapter;
        // The map is applied on mViewHandler's thread, and mRefreshAdapter is copied into a final
        // local so the Runnable can capture it.
        mViewHandler.post(new Runnable() {
          public void run() {
            if (refreshAdapter) {
              refreshAdapter(albumList);
            } else {
              addToAdapter(albumList);
            }
          }
        });
      }
    }
    
    private HashMap<Long, RingItem> loadAlbum() {
      HashMap<Long, RingItem> albumList = null;
      if (!isStopped()) {
        albumList = new HashMap<Long, RingItem>();
        ContentResolver contentResolver = mContentResolver;
        Uri queryUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        String[] projection = {
            MediaStore.Video.VideoColumns._ID, // 0
            MediaStore.Video.VideoColumns.TITLE, // 1
            MediaStore.Video.VideoColumns.MINI_THUMB_MAGIC, // 2
        };
        String selection = null;
        String[] selectionArgs = null;
        String sort = MediaStore.Video.VideoColumns.TITLE;
        
        // Rows come sorted by title and are keyed by _ID in the map, so a repeated id keeps only
        // the last row.
        Cursor cursor = contentResolver.query(queryUri, projection, selection, selectionArgs, sort);
        if (cursor != null) {
          if (cursor.moveToFirst()) {
            int idColumn = cursor.getColumnIndex(MediaStore.Video.VideoColumns._ID);
            int titleColumn = cursor.getColumnIndex(MediaStore.Video.VideoColumns.TITLE);
            int minithumbColumn = cursor.getColumnIndex(MediaStore.Video.VideoColumns.MINI_THUMB_MAGIC);
            
            do {
              // A stop breaks out mid-cursor; the cursor is still closed below.
              if (isStopped()) break;
              long id = cursor.getLong(idColumn);
              String title = cursor.getString(titleColumn);
              long minithumbId = cursor.getLong(minithumbColumn);

              // Real items get the bitmap loader handler, unlike the placeholders built with null,
              // and keep the MINI_THUMB_MAGIC value as their bitmap id.
              VideoAlbum videoAlbum = new VideoAlbum(mBitmapLoaderHandler);
              videoAlbum.setId(id);
              videoAlbum.setBitmapId(minithumbId);
              videoAlbum.setTitle(title);
              albumList.put(id, videoAlbum);
            } while (cursor.moveToNext());
          }
          cursor.close();
        }
      }
      return albumList;
    }
  }
  
  public static Bitmap loadAlbumBitmap(ContentResolver contentResolver, 
      long videoId, VideoAlbum videoAlbum) {
    // A null resolver or an id of 0 returns null without querying; 0 is also the id
    // onRingItemClicked ignores.
    if (contentResolver == null || videoId == 0L) return null;
    
    Bitmap bitmap = null;
    // Any Throwable from the thumbnail call, including an Error, is logged and turned into a null
    // result.
    try {
      bitmap = MediaStore.Video.Thumbnails.getThumbnail(contentResolver, videoId, 
        MediaStore.Video.Thumbnails.MICRO_KIND, null);
    } catch (Throwable error) {
      Log.e(TAG, "Failed to load video thumbnail with video-id: " + Long.toString(videoId), error);
      return null;
    }
    
    // After a successful thumbnail fetch the row's MINI_THUMB_MAGIC is read again so the item's
    // bitmap id follows the store; a value of 0 leaves the bitmap id unchanged.
    if (bitmap != null) {
      Uri uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
      String[] projection = { MediaStore.Video.VideoColumns.MINI_THUMB_MAGIC };
      String selection = MediaStore.Video.VideoColumns._ID + " = " + Long.toString(videoId);
      String[] selectionArgs = null;
      String sortOrder = MediaStore.Video.VideoColumns.TITLE;
      Cursor cursor = contentResolver.query(uri, projection, selection, selectionArgs, sortOrder);
      if (cursor != null) {
        if (cursor.moveToFirst()) {
          int minithumbIdColumn = cursor.getColumnIndex(MediaStore.Video.VideoColumns.MINI_THUMB_MAGIC);
          long minithumbId = cursor.getLong(minithumbIdColumn);
          if (minithumbId != 0L) {
            videoAlbum.setBitmapId(minithumbId);
          }
        }
        cursor.close();
      }
    }
    
    return bitmap;
  }

  public void onRingItemClicked(RingItem item) {
    // Other item types and an id of 0 are ignored.
    if (item != null && item instanceof VideoAlbum) {
      VideoAlbum videoAlbum = (VideoAlbum)item;
      long videoId = videoAlbum.getId();
      if (videoId != 0L) startVideoPlayer(videoId);
    }
  }
  
  private void startVideoPlayer(long videoId) {
    Context context = mContext;
    PackageManager pm = context.getPackageManager();  
    Intent intent = getPlayerIntent(pm, videoId);
    
    // A null intent, returned only when there is no PackageManager, launches nothing; a missing
    // activity is logged instead of thrown.
    if (intent != null) {
      try {
        context.startActivity(intent);
      } catch (ActivityNotFoundException e) {
        Log.e(TAG, "Failed to play video: " + intent.toString(), e);
      }
    }
  }
  
  private Intent getPlayerIntent(PackageManager pm, long id) {
    Intent intent = null;
    
    // The dedicated player activity, given the id as a decimal string and a caller tag, is used
    // only if the package manager resolves it; otherwise a generic ACTION_VIEW on the video's
    // content URI lets any viewer handle it, e.g. id 42 gives the external video media URI with
    // /42 appended.
    if (pm != null) {
      Intent nemoPlayerIntent = new Intent();
      nemoPlayerIntent.setClassName("com.rolltech.nemoplayer",
          "com.rolltech.nemoplayer.PreloadVideoActivity");
      nemoPlayerIntent.putExtra("id", Long.toString(id));
      nemoPlayerIntent.putExtra("caller", "WidgetVideoPlay");
      
      List<ResolveInfo> activityList = pm.queryIntentActivities(nemoPlayerIntent, 0);
      if (activityList != null && activityList.size() > 0) {
        intent = nemoPlayerIntent;
      } else {
        intent = new Intent(Intent.ACTION_VIEW, 
          ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, id));
      }
    }  
  
    // FLAG_ACTIVITY_NEW_TASK is needed because mContext may not be an Activity; the other flags
    // clear activities above an existing player instance and mark the launch to be cleared when
    // its task is reset.
    if (intent != null) {
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | 
          Intent.FLAG_ACTIVITY_CLEAR_TOP |
          Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED |
          Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
    }
    
    return intent;
  }
}
