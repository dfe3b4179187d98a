/*
 * Represents one music album in the ring: it holds a title and loads and places its cover image.
 * loadBitmap gets the art through MusicManager.loadAlbumBitmap and scales it to fit a 213x213
 * area. setupBitmap then moves the draw point so the image is centred in that area, which starts
 * 15 px from the left and 9 px from the top of the 236x229 item. An item built with a null loader
 * handler is a placeholder and never loads art.
 */
package com.galdador.android.widget;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.os.Handler;

public class MusicAlbum extends RingItem {
    private static final boolean DEBUG = false;
    private static final String TAG = "MusicAlbum";
    
    private static float IMAGE_LEFT_PADDING = 15;
    private static float IMAGE_TOP_PADDING = 9;
    
    public static final int WIDTH = 236;
    public static final int HEIGHT = 229;
    public static final int IMAGE_WIDTH = 213;
    public static final int IMAGE_HEIGHT = 213;
    
    private String mTitle = null;
    private boolean mIsFakeItem = false;
    
    public MusicAlbum(Handler bitmapLoaderHandler) {
        super(bitmapLoaderHandler);
        
        // Until a bitmap is loaded, both states draw at the top-left corner of the image area.
        mDrawPoints[RingAdapter.NORMAL_STATE].set(IMAGE_LEFT_PADDING, IMAGE_TOP_PADDING);
        mDrawPoints[RingAdapter.FOCUSED_STATE].set(IMAGE_LEFT_PADDING, IMAGE_TOP_PADDING);
        // MusicManager builds its "no music" placeholders with a null handler, which sets this
        // flag.
        if(bitmapLoaderHandler == null) {
            mIsFakeItem = true;
        }
    }
    
    public void setTitle(String title) {
        mTitle = title;
    }
    
    public String getTitle() {
        return mTitle;
    }
    
    @Override
    protected void recycle() {
        super.recycleRingItem();
    }
    
    @Override
    protected int getWidth() {
        return WIDTH;
    }
    
    @Override
    protected int getHeight() {
        return HEIGHT;
    }

    @Override
    protected int getImageWidth() {
        return IMAGE_WIDTH;
    }

    @Override
    protected int getImageHeight() {
        return IMAGE_HEIGHT;
    }

    @Override
    protected String getDisplayText() {
        return mTitle;
    }
    
    @Override
    protected Bitmap loadBitmap(ContentResolver contentResolver) {
        Bitmap result = null;
        
        // Placeholders return null, so the adapter's default artwork is shown.
        if(mIsFakeItem == false) {
            Bitmap bitmap = MusicManager.loadAlbumBitmap(contentResolver, mId, this);
            if(bitmap != null) {
                result = setupBitmap(bitmap);
                // The decoded original is recycled only when scaling made a new bitmap, so the
                // returned bitmap is never recycled here.
                if(result != bitmap) {
                    bitmap.recycle();
                    bitmap = null;
                }
            }
        }
        
        return result;
    }
    
    private Bitmap setupBitmap(Bitmap bitmap) {
        Bitmap result = null;
        if(bitmap != null) {
            result = RingItem.scaleBitmapToFit(bitmap, IMAGE_WIDTH, IMAGE_HEIGHT, 0);
        }
        
        // If scaling gives null, w and h stay at the full area and the point falls back to (15,
        // 9). For a result of 213x160: x = (213-213)/2 + 15 = 15 and y = (213-160)/2 + 9 = 35.5.
        int w = IMAGE_WIDTH, h = IMAGE_HEIGHT;
        if(result != null) {
            w = result.getWidth();
            h = result.getHeight();
        }
        // center the image inside its area
        float x = (IMAGE_WIDTH - w) / 2.0f + IMAGE_LEFT_PADDING;
        float y = (IMAGE_HEIGHT - h) / 2.0f + IMAGE_TOP_PADDING;
        mDrawPoints[RingAdapter.NORMAL_STATE].set(x, y);
        mDrawPoints[RingAdapter.FOCUSED_STATE].set(x, y);
        
        return result;
    }
    
    @Override
    protected void copy(RingItem item) {
        super.copy(item);
        // The title is copied only from another MusicAlbum; other item types copy just the base
        // fields.
        if(item != null && item instanceof MusicAlbum) {
            MusicAlbum musicAlbum = (MusicAlbum)item;
            mTitle = musicAlbum.getTitle();
        }
    }
}
