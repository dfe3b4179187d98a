/*
 * Holds one ring entry's id, picture and per-state draw points, and manages loading the picture
 * off the UI thread. The UI thread calls getBitmap, which posts this item once to the loader
 * handler. The loader thread answers through setBitmap, and every step is guarded by the item's
 * own lock. Two flags, mLoadRequested and mLoadFailed, decide whether a new request may go out.
 * recycleRingItem, allowToLoadBitmap and copy reset those flags so that the picture is asked for
 * again. scaleBitmapToFit is a static helper that fits or fills a bitmap to a target box.
 */
package com.galdador.android.widget;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.os.Handler;

/**
 * Base of every ring item. The item's picture is loaded on the bitmap loader thread the first time
 * RingView asks for it; until then the adapter's default bitmap is drawn. An item built with a null
 * loader handler never loads a picture.
 */
public abstract class RingItem {
    private static final boolean DEBUG = false;
    private static final String TAG = "RingItem";

    /**
     * Starts at 0 and changes only through setId or copy.
     */
    protected long mId = 0;
    // Where the image is drawn inside the item, one point per adapter state.
    protected PointF[] mDrawPoints = new PointF[RingAdapter.STATE_COUNT];

    private Handler mBitmapLoaderHandler = null;
    /**
     * copy compares this against the other item's value to decide whether the bound picture may be
     * kept.
     */
    private long mBitmapId = 0;
    private Bitmap mBitmap = null;
    /**
     * Also cleared by recycleRingItem, so a load already running when the item is recycled is
     * refused by setBitmap.
     */
    private boolean mLoadRequested = false; // a load message is pending
    private boolean mLoadFailed = false; // no new request until allowToLoadBitmap()

    /**
     * Each draw point is its own PointF, made once here. copy later changes values with set(), so
     * a reference returned by getDrawPoint stays attached to this item.
     */
    public RingItem(Handler bitmapLoaderHandler) {
        mBitmapLoaderHandler = bitmapLoaderHandler;

        for (int i = 0; i < mDrawPoints.length; i++) {
            mDrawPoints[i] = new PointF();
        }
    }

    protected abstract void recycle();
    protected abstract int getWidth();
    protected abstract int getHeight();
    protected abstract int getImageWidth();
    protected abstract int getImageHeight();
    protected abstract String getDisplayText();
    protected abstract Bitmap loadBitmap(ContentResolver contentResolver);

    public long getId() {
        return mId;
    }

    public void setId(long id) {
        mId = id;
    }

    // The version of the picture this item shows, e.g. a thumbnail row id or a bookmark date.
    public void setBitmapId(long bitmapId) {
        // Written under the lock because copy reads another item's mBitmapId inside that item's
        // lock.
        synchronized (this) {
            mBitmapId = bitmapId;
        }
    }

    public PointF getDrawPoint(int state) {
        return mDrawPoints[state];
    }

    /**
     * Called on the UI thread. Returns the default bitmap until the picture is bound, and asks the
     * loader once for it.
     */
    public Bitmap getBitmap(Bitmap defaultBitmap) {
        synchronized (this) {
            if (mBitmap != null) {
                return mBitmap;
            }

            // A pending request or an earlier failure suppresses a new message, so one bind costs
            // at most one loader message. A null handler means no request is ever sent.
            if (mBitmapLoaderHandler != null && mLoadRequested == false && mLoadFailed == false) {
                mLoadRequested = true;
                // The item itself is the message payload, so the loader's answer comes back
                // through setBitmap on this same object.
                mBitmapLoaderHandler.obtainMessage(ContentView.BITMAP_LOADER_MSG_LOAD, this).sendToTarget();
            }
        }
        return defaultBitmap;
    }

    /**
     * Called on the bitmap loader thread. Returns false when the bitmap is not bound: the load
     * failed, or the item was recycled since it asked.
     */
    public boolean setBitmap(Bitmap bitmap) {
        synchronized (this) {
            // A null result marks failure, which stops getBitmap from asking again until
            // allowToLoadBitmap clears the flag.
            if (bitmap == null) {
                mLoadFailed = true;
                mLoadRequested = false;
                return false;
            }

            // The request was cleared while the load ran, for example by recycleRingItem, so the
            // late bitmap is not stored.
            if (mLoadRequested == false) {
                return false;
            }

            mBitmap = bitmap;
            mLoadRequested = false;
            return true;
        }
    }

    // Lets an item whose load failed, or whose request was dropped, ask again.
    public void allowToLoadBitmap() {
        synchronized (this) {
            mLoadFailed = false;
            mLoadRequested = false;
        }
    }

    // Recycles the picture; the next getBitmap() asks for it again.
    protected void recycleRingItem() {
        synchronized (this) {
            if (mBitmap != null) {
                mBitmap.recycle();
                mBitmap = null;
            }
            // Cleared even when no picture was bound, so a load still in flight is refused and the
            // next getBitmap posts a fresh request.
            mLoadRequested = false;
        }
    }

    /**
     * Takes the other item's ids. The picture and draw points stay while the bitmap id is the
     * same; otherwise the picture is dropped so that the new one loads.
     */
    protected void copy(RingItem item) {
        if (item == null) {
            return;
        }

        long id, bitmapId;
        PointF[] drawPoints = new PointF[mDrawPoints.length];
        // Reads the other item under its lock and writes this one under its own lock, so the two
        // locks are never held together.
        synchronized (item) {
            id = item.mId;
            bitmapId = item.mBitmapId;
            for (int i = 0; i < drawPoints.length; i++) {
                drawPoints[i] = new PointF(item.mDrawPoints[i].x, item.mDrawPoints[i].y);
            }
        }

        synchronized (this) {
            mId = id;
            // With equal bitmap ids only mId changes. For example, copying an item with bitmap id
            // 7 onto one already at 7 keeps the bound picture and the old draw points.
            if (mBitmapId != bitmapId) {
                mBitmapId = bitmapId;
                // recycleRingItem takes this same lock again, which Java monitors allow, and it
                // also clears mLoadRequested.
                recycleRingItem();
                // A new picture version gets a fresh try even if the previous one failed to load.
                mLoadFailed = false;
                for (int i = 0; i < mDrawPoints.length; i++) {
                    mDrawPoints[i].set(drawPoints[i]);
                }
            }
        }
    }

    /**
     * Mode 0 fits the whole bitmap inside width x height, mode 1 fills width x height and crops the
     * centre. Both keep the aspect ratio, and neither recycles the source.
     */
    public static Bitmap scaleBitmapToFit(Bitmap bitmap, int width, int height, int mode) {
        if (bitmap == null) {
            return null;
        }

        final int srcWidth = bitmap.getWidth();
        final int srcHeight = bitmap.getHeight();
        // Returns the very same object, not a copy, when the size already matches.
        if (srcWidth == width && srcHeight == height) {
            return bitmap;
        }

        final float scaleX = (float) width / srcWidth;
        final float scaleY = (float) height / srcHeight;
        // For a 40x30 source into 20x20: scaleX is 0.5 and scaleY about 0.667. Mode 0 takes 0.5
        // and gives 20x15. Mode 1 takes 0.667 and gives 27x20 after rounding.
        final float scale = (mode == 1) ? Math.max(scaleX, scaleY) : Math.min(scaleX, scaleY);
        // The floor of 1 stops a very thin source from rounding to zero. For example, 1000x1 into
        // 10x10 with mode 0 scales by 0.01, so the height would round to 0 but becomes 1.
        final int scaledWidth = Math.max(1, Math.round(srcWidth * scale));
        final int scaledHeight = Math.max(1, Math.round(srcHeight * scale));
        Bitmap scaled = SafeBitmapUtility.createScaledBitmap(bitmap, scaledWidth, scaledHeight, true);

        // Only fill mode can overflow the box, and only the overflowing side is trimmed.
        if (mode == 1 && scaled != null && (scaledWidth > width || scaledHeight > height)) {
            final int cropWidth = Math.min(width, scaledWidth);
            final int cropHeight = Math.min(height, scaledHeight);
            // The offsets centre the crop. For 27x20 into 20x20 the crop starts at x (27-20)/2 = 3
            // and y 0.
            Bitmap cropped = Bitmap.createBitmap(scaled, (scaledWidth - cropWidth) / 2, (scaledHeight - cropHeight) / 2, cropWidth, cropHeight);
            // Frees the intermediate only when it is neither the crop result nor the caller's
            // source.
            if (scaled != cropped && scaled != bitmap) {
                scaled.recycle();
            }
            scaled = cropped;
        }

        return scaled;
    }
}
