/*
 * Represents one photo album in the ring: it holds a name and loads and places its cover image.
 * loadBitmap gets the image through PhotoManager.loadAlbumBitmap and scales it to fit a 228x213
 * area. setupBitmap then centres it in that area, which starts flush left and 9 px down inside the
 * 236x229 item. An album built with a null loader handler is a placeholder and loads nothing.
 */
package com.galdador.android.widget;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.os.Handler;

public class PhotoAlbum extends RingItem {
    private static final boolean DEBUG = false;
    private static final String TAG = "PhotoAlbum";
    
    private static float IMAGE_LEFT_PADDING = 0;
    private static float IMAGE_TOP_PADDING = 9;
    
    public static final int WIDTH = 236;
    public static final int HEIGHT = 229;
    public static final int IMAGE_WIDTH = 228;
    public static final int IMAGE_HEIGHT = 213;
    
    private String mName = null;
    private boolean mIsFakeItem = false;
    
    public PhotoAlbum(Handler bitmapLoaderHandler) {
        super(bitmapLoaderHandler);
        
        // Before any image loads, both states draw at the image area's corner, (0, 9).
        mDrawPoints[RingAdapter.NORMAL_STATE].set(IMAGE_LEFT_PADDING, IMAGE_TOP_PADDING);
        mDrawPoints[RingAdapter.FOCUSED_STATE].set(IMAGE_LEFT_PADDING, IMAGE_TOP_PADDING);
        // A null handler marks a placeholder; loadBitmap then returns null and the adapter's
        // default art is used.
        if(bitmapLoaderHandler == null) {
            mIsFakeItem = true;
        }
    }
    
    public void setName(String name) {
        mName = name;
    }
    
    public String getName() {
        return mName;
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
        return mName;
    }
    
    @Override
    protected Bitmap loadBitmap(ContentResolver contentResolver) {
        Bitmap result = null;
        
        if(mIsFakeItem == false) {
            Bitmap bitmap = PhotoManager.loadAlbumBitmap(contentResolver, mId, this);
            if(bitmap != null) {
                result = setupBitmap(bitmap);
                // The original is recycled only if scaling produced a separate bitmap, so the
                // returned bitmap stays usable.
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
        
        // If scaling gives null, the point falls back to (0, 9). For a scaled result of 228x171: x
        // = (228-228)/2 + 0 = 0 and y = (213-171)/2 + 9 = 30.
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
        // The name is copied only from another PhotoAlbum; the base class handles the shared
        // fields.
        if(item != null && item instanceof PhotoAlbum) {
            PhotoAlbum photoAlbum = (PhotoAlbum)item;
            mName = photoAlbum.getName();
        }
    }
}
