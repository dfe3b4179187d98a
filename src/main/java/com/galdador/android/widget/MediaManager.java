/*
 * Keeps a media ring view in step with storage and media scanner events. onReceiveBroadcast turns
 * each broadcast into a hook, and onHostActivityStateChanged and onContentChanged do the same for
 * host lifecycle and content changes. Each hook ends in reset, reload, stopAllWorkers or a posted
 * thumbnail refresh; subclasses supply reset and reload. The static helpers check whether the
 * external store can be queried: it must be mounted and not being scanned. Both stopAllWorkers and
 * onDestroyed cancel a pending refresh before passing on to the parent.
 */
package com.galdador.android.widget;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

public abstract class MediaManager extends ContentView {
    private static final String TAG = "MediaManager";
    private static final boolean DEBUG = false;
    
    public static final String MEDIA_STORE_EXTERNAL_VOLUME = "external";
    public static final String MEDIA_STORE_INTERNAL_VOLUME = "internal";
    
    private static final String INTERNAL_MEDIA_STORAGE = Environment.getRootDirectory() + "/media";
    /**
     * Scan broadcasts count only when their URI path equals this exact string, so a scan of a
     * subfolder is ignored.
     */
    private static final String EXTERNAL_MEDIA_STORAGE = Environment.getExternalStorageDirectory().getPath();
    
    /**
     * One shared instance, so removeCallbacks in stopAllWorkers and onDestroyed can cancel the
     * refresh posted on mount.
     */
    private RefreshThumbsRunnable mRefreshThumbsRunnable = new RefreshThumbsRunnable();
    
    public MediaManager(Context context) {
        super(context);
    }

    @Override
    public void onReceiveBroadcast(Intent intent) {
        String action = intent.getAction();
        if(action.equals(Intent.ACTION_MEDIA_MOUNTED)) {
            onMediaMounted();
        } else if(action.equals(Intent.ACTION_MEDIA_UNMOUNTED)) {
            onMediaUnmounted();
        } else if(action.equals(Intent.ACTION_MEDIA_SCANNER_STARTED)) {
            Uri uri = intent.getData();
            onMediaScanStart(uri);
        } else if(action.equals(Intent.ACTION_MEDIA_SCANNER_FINISHED)) {
            Uri uri = intent.getData();
            onMediaScanFinished(uri);
        } else if(action.equals(Intent.ACTION_MEDIA_EJECT)) {
            onMediaEject();
        }
    }
    
    /**
     * The refresh is posted to the view handler, not run here, so it runs on that handler's
     * thread.
     */
    protected void onMediaMounted() {
        mViewHandler.post(mRefreshThumbsRunnable);
    }
    
    protected void onMediaUnmounted() {
        reset();
    }
    
    protected void onMediaScanStart(Uri uri) {
        // A scan whose URI is null or names another path leaves running workers alone. For
        // example, if the external directory is /mnt/sdcard, a scan of /mnt/sdcard matches and
        // /mnt/sdcard/DCIM does not.
        if(uri != null && EXTERNAL_MEDIA_STORAGE.equals(uri.getPath())) {
            stopAllWorkers();
        }
    }
    
    protected void onMediaScanFinished(Uri uri) {
        if(uri != null && EXTERNAL_MEDIA_STORAGE.equals(uri.getPath())) {
            reload(true);
        }
    }
    
    protected void onMediaEject() {
        stopAllWorkers();
    }

    @Override
    protected void onHostActivityStateChanged(String event) {
        // Resume reloads without clearing, and only when external storage is mounted or mounted
        // read-only. Pause stops the workers. Any other event is ignored.
        if(event.equals("on-resumed")) {
            if(hasExternalStorage()) {
                reload(false);
            }
        } else if(event.equals("on-paused")) {
            stopAllWorkers();
        }
    }

    @Override
    protected void onContentChanged(String content) {
        boolean needReload = false;
        // Only the subclass whose type matches the changed content reacts, so an "audio" change
        // reaches MusicManager alone.
        if(content.equals("image") && this instanceof PhotoManager) {
            needReload = true;
        } else if(content.equals("audio") && this instanceof MusicManager) {
            needReload = true;
        } else if(content.equals("video") && this instanceof VideoManager) {
            needReload = true;
        }
        
        if(needReload) {
            // While the external volume is being scanned the timer is not started; the
            // scan-finished broadcast triggers a full reload instead.
            if(isMediaScannerScanning(mContext.getContentResolver(), MEDIA_STORE_EXTERNAL_VOLUME) == false) {
                super.startCheckContentChangeTimer(2000, 4000);
            }
        }
    }

    public static boolean hasExternalStorage() {
        final String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }

    /**
     * The code counts the scanner as busy with a volume only when the query returns exactly one
     * row and its first column equals that volume name. A null cursor, no row or several rows all
     * give false.
     */
    public static boolean isMediaScannerScanning(ContentResolver cr, String volume) {
        boolean result = false;
        Cursor cursor = cr.query(MediaStore.getMediaScannerUri(), 
                new String[] { MediaStore.MEDIA_SCANNER_VOLUME }, null, null, null);
        if (cursor != null) {
            if (cursor.getCount() == 1) {
                cursor.moveToFirst();
                result = volume.equals(cursor.getString(0));
            }
            cursor.close();
        }
        return result;
    }
    
    @Override
    public void onDestroyed() {
        mViewHandler.removeCallbacks(mRefreshThumbsRunnable);
        super.onDestroyed();
    }
    
    @Override
    protected void stopAllWorkers() {
        mViewHandler.removeCallbacks(mRefreshThumbsRunnable);
        super.stopAllWorkers();
    }
    
    /**
     * Used by subclasses before starting a loading thread; a null resolver gives false without
     * querying.
     */
    public static boolean isMediaStoreReady(ContentResolver cr) {

        boolean result = false;

        // The media store is ready when external storage is present and not being scanned
        if(cr == null) {
            result = false;
        } else {
            final boolean ready = (MediaManager.hasExternalStorage());
            final boolean scanning = MediaManager.isMediaScannerScanning(cr, MediaManager.MEDIA_STORE_EXTERNAL_VOLUME);
            result = (ready && !scanning);
        }
        
        return result;
    }

    /**
     * Runs refreshThumbs on whatever thread the handler posts to.
     */
    private class RefreshThumbsRunnable implements Runnable {
        @Override
        public void run() {
            refreshThumbs();
        }
    }
}
