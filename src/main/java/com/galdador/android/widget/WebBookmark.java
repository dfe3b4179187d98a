package com.galdador.android.widget;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.os.Handler;

/**
 * A ring item for one browser bookmark, holding its URL, title and thumbnail. An item built with a
 * null loader handler is a placeholder and never loads a bitmap.
 */
public class WebBookmark extends RingItem {
  private static final String TAG = "WebBookmark";
  private static final boolean DEBUG = false;
  private static final String THUMB_COLUMN = "thumb";
  
  // Defines the width and height of this ring item
  public static final int WIDTH = 236;
  public static final int HEIGHT = 229;
  
  // Defines the size of bitmap
  public static final int IMAGE_WIDTH = 228;
  public static final int IMAGE_HEIGHT = 213;
  
  // Defines the left and top padding of image
  private static float IMAGE_LEFT_PADDING = 8F;
  private static float IMAGE_TOP_PADDING = 9F;
  
  private String mURL = null;
  private String mTitle = null;
  private boolean mIsFakeItem = false;
  
  public WebBookmark(Handler bitmapLoaderHandler) {
    super(bitmapLoaderHandler);
    mDrawPoints[RingAdapter.NORMAL_STATE].set(IMAGE_LEFT_PADDING, IMAGE_TOP_PADDING);
    mDrawPoints[RingAdapter.FOCUSED_STATE].set(IMAGE_LEFT_PADDING, IMAGE_TOP_PADDING);
    if (bitmapLoaderHandler == null) mIsFakeItem = true;
  }
  
  public void setURL(String url) {
    mURL = url;
  }
  
  public String getURL() {
    return mURL;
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
  
  // Loads the thumbnail of web bookmark
  protected Bitmap loadBitmap(ContentResolver contentResolver) {
    Bitmap newBitmap = null;
    
    if (!mIsFakeItem) {
      Bitmap bitmap = WebBookmarksManager.loadBookmarkThumbnail(contentResolver, mId, this);
      // If the load returns null, setupBitmap also returns null. The recycle check below is then
      // false, and the draw points fall back to the padding.
      newBitmap = setupBitmap(bitmap);
      
      // If raw bitmap isn't used, it needs to be recycled
      if (newBitmap != bitmap) bitmap.recycle();
    }
    
    return newBitmap;
  }
  
  // Scales bitmap to fit rect and fixes its draw position
  private Bitmap setupBitmap(Bitmap bitmap) {
    Bitmap newBitmap = null;
    
    if (bitmap != null) {
      newBitmap = scaleBitmapToFit(bitmap, IMAGE_WIDTH, IMAGE_HEIGHT, 1);
    }
    
    // Defines the default origin coordinate of the bitmap in this item
    int bitmapWidth = IMAGE_WIDTH;
    int bitmapHeight = IMAGE_HEIGHT;
    
    // Fixes the coordinate and size of bitmap
    if (newBitmap != null) {
      bitmapWidth = newBitmap.getWidth();
      bitmapHeight = newBitmap.getHeight();
    }
    
    // Centres the scaled bitmap in the image area. For example, a 200x150 result gives left
    // (228-200)/2 + 8 = 22 and top (213-150)/2 + 9 = 40.5.
    float bitmapLeft = (IMAGE_WIDTH - bitmapWidth) / 2F + IMAGE_LEFT_PADDING; 
    float bitmapTop = (IMAGE_HEIGHT - bitmapHeight) / 2F + IMAGE_TOP_PADDING; 
    
    mDrawPoints[RingAdapter.NORMAL_STATE].set(bitmapLeft, bitmapTop);
    mDrawPoints[RingAdapter.FOCUSED_STATE].set(bitmapLeft, bitmapTop);
    
    return newBitmap;
  }
  
  protected void copy(RingItem src) {
    super.copy(src);
    // Only the URL and title are copied. mIsFakeItem keeps the value set by this item's
    // constructor.
    if (src != null && src instanceof WebBookmark) {
      WebBookmark bookmark = (WebBookmark)src;
      mURL = bookmark.getURL();
      mTitle = bookmark.getTitle();
    }
  }
}
