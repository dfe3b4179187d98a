package com.galdador.android.widget;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.os.Handler;

/**
 * A ring item showing one video's thumbnail and title. An item built with a null loader handler is
 * a placeholder and never loads a bitmap.
 */
public class VideoAlbum extends RingItem {
  private static final String TAG = "VideoAlbum";
  private static final boolean DEBUG = false;
  
  // Defines the width and height of this ring item
  public static final int WIDTH = 236;
  public static final int HEIGHT = 229;
  
  // Defines the size of bitmap
  public static final int IMAGE_WIDTH = 228;
  public static final int IMAGE_HEIGHT = 213;
  
  // Defines the left and top padding of image
  private static float IMAGE_LEFT_PADDING = 0F;
  private static float IMAGE_TOP_PADDING = 9F;
  
  private String mTitle = null;
  private boolean mIsFakeItem = false;
  
  public VideoAlbum(Handler bitmapLoaderHandler) {
    super(bitmapLoaderHandler);
    // Until a thumbnail is scaled, the image is drawn at the plain padding offset. setupBitmap
    // later moves both draw points.
    mDrawPoints[RingAdapter.NORMAL_STATE].set(IMAGE_LEFT_PADDING, IMAGE_TOP_PADDING);
    mDrawPoints[RingAdapter.FOCUSED_STATE].set(IMAGE_LEFT_PADDING, IMAGE_TOP_PADDING);
    
    if (bitmapLoaderHandler == null) mIsFakeItem = true;
  }
  
  public void setTitle(String title) {
    mTitle = title;
  }
  
  public String getTitle() {
    return mTitle;
  }
  
  protected void recycle() {
    super.recycleRingItem();
  }
  
  // Returns the width and height of this ring item
  protected int getWidth() {
    return WIDTH;
  }
  
  protected int getHeight() {
    return HEIGHT;
  }
  
  // Returns the size of image
  protected int getImageWidth() {
    return IMAGE_WIDTH;
  }
  
  protected int getImageHeight() {
    return IMAGE_HEIGHT;
  }
  
  // Returns the title of this item
  protected String getDisplayText() {
    return mTitle;
  }

  // Loads the video thumbnail by the video id
  protected Bitmap loadBitmap(ContentResolver contentResolver) {
    Bitmap newBitmap = null;
    Bitmap bitmap = null;
    
    if (!mIsFakeItem) {
      // Gives null for a null resolver or a zero id, so this method then returns null.
      bitmap = VideoManager.loadAlbumBitmap(contentResolver, mId, this);
      if (bitmap != null) {
        newBitmap = setupBitmap(bitmap);
        
        // If raw bitmap isn't used, it needs to be recycled
        if (newBitmap != bitmap) bitmap.recycle();
      }
    }
    
    return newBitmap;
  }
  
  // Scales bitmap to fit rect and fixes its draw position
  private Bitmap setupBitmap(Bitmap bitmap) {
    Bitmap newBitmap = null;
    
    if (bitmap != null) {
      newBitmap = scaleBitmapToFit(bitmap, IMAGE_WIDTH, IMAGE_HEIGHT, 0);
    }
    
    // Defines the default origin coordinate of the bitmap in this item
    int bitmapWidth = IMAGE_WIDTH;
    int bitmapHeight = IMAGE_HEIGHT;
    
    if (newBitmap != null) {
      bitmapWidth = newBitmap.getWidth();
      bitmapHeight = newBitmap.getHeight();
    }
    
    // Centres the scaled bitmap in the image area. For example, a 200x150 result gives left
    // (228-200)/2 + 0 = 14 and top (213-150)/2 + 9 = 40.5.
    float bitmapLeft = (IMAGE_WIDTH - bitmapWidth) / 2F + IMAGE_LEFT_PADDING;
    float bitmapTop = (IMAGE_HEIGHT - bitmapHeight) / 2F + IMAGE_TOP_PADDING;
    
    mDrawPoints[RingAdapter.NORMAL_STATE].set(bitmapLeft, bitmapTop);
    mDrawPoints[RingAdapter.FOCUSED_STATE].set(bitmapLeft, bitmapTop);
    
    return newBitmap;
  }
  
  protected void copy(RingItem src) {
    super.copy(src);
    // Only the title is copied. mIsFakeItem keeps the value set by this item's constructor.
    if (src != null && src instanceof VideoAlbum) {
      VideoAlbum videoAlbum = (VideoAlbum)src;
      mTitle = videoAlbum.getTitle();
    }
  }
}
