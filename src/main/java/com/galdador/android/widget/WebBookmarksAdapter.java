/*
 * Builds the ring adapter for web bookmarks: the constructor decodes per-state item backgrounds
 * and a default thumbnail from resources and scales them to WebBookmark sizes, and lookups by id
 * scan the adapter's item list under its lock.
 */
package com.galdador.android.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.android.launcher2.R;

import java.util.ArrayList;

public class WebBookmarksAdapter extends RingAdapter {
  private static final String TAG = "WebBookmarksAdapter";
  private static final boolean DEBUG = false;
  
  /**
   * One resource per state, indexed like mRingItemBackground; 0 means that state gets no
   * background bitmap.
   */
  private static final int[] BOOKMARKS_BG_RES_ID = new int[] {
      0, R.drawable.web_bookmark_bg_focus
  };
  private static final BitmapFactory.Options BITMAP_OPTIONS = new BitmapFactory.Options();
  
  private Context mContext;
  private Bitmap mDefaultBookmarkThumbnail = null;
  
  static {
    // RGB_565 decoding stores each pixel in 2 bytes and drops alpha; dithering is turned off.
    BITMAP_OPTIONS.inPreferredConfig = Bitmap.Config.RGB_565;
    BITMAP_OPTIONS.inDither = false;
  }
  
  public WebBookmarksAdapter(Context context) {
    mContext = context;
    
    Resources res = mContext.getResources();
    
    // The loop stops at the shorter of STATE_COUNT and the array, so neither can be indexed past
    // its end.
    for (int i = 0; i < STATE_COUNT && i < BOOKMARKS_BG_RES_ID.length; i++) {
      if (BOOKMARKS_BG_RES_ID[i] != 0) {
        Bitmap backgroundSrc = SafeBitmapUtility.createFromResources(
            res, BOOKMARKS_BG_RES_ID[i], BITMAP_OPTIONS);
        if (backgroundSrc != null) {
          mRingItemBackground[i] = SafeBitmapUtility.createScaledBitmap(
              backgroundSrc, WebBookmark.WIDTH, WebBookmark.HEIGHT, false);
          // The decoded source is recycled only when the scaler returned a different bitmap, so
          // the stored background is never freed here.
          if (!backgroundSrc.equals(mRingItemBackground[i])) {
            backgroundSrc.recycle();
          }
        }
      }
    }
    
    Bitmap defaultThumbSrc = SafeBitmapUtility.createFromResources(res, 
        R.drawable.default_web_bookmark_thumbnail, BITMAP_OPTIONS);
    
    // If decoding fails the default thumbnail stays null, and getDefaultRingItemBitmap then
    // returns null.
    if (defaultThumbSrc != null) {
      mDefaultBookmarkThumbnail = SafeBitmapUtility.createScaledBitmap(defaultThumbSrc, 
          WebBookmark.IMAGE_WIDTH, WebBookmark.IMAGE_HEIGHT, false);
      if (!defaultThumbSrc.equals(mDefaultBookmarkThumbnail)) {
        defaultThumbSrc.recycle();
      }
    }
  }
  
  public WebBookmark findBookmarkById(int id) {
    WebBookmark foundBookmark = null;
    // An id of -1 returns null without taking the lock; otherwise the first WebBookmark with a
    // matching id wins, scanned while holding the adapter's monitor.
    if (id != -1) {
      synchronized (this) {
        ArrayList<RingItem> items = mItemList;
        int length = items.size();
        
        for (int k = 0; k < length; k++) {
          RingItem bookmark = items.get(k);
          if (bookmark instanceof WebBookmark) {
            WebBookmark webBookmark = (WebBookmark)bookmark;
            if (id == webBookmark.getId()) {
              foundBookmark = webBookmark;
              break;
            }
          }
        }
      }
    }
      
    return foundBookmark;
  }

  protected Bitmap getDefaultRingItemBitmap() {
    return mDefaultBookmarkThumbnail;
  }
}
