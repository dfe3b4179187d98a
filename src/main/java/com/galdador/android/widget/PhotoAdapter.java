/*
 * Supplies the bitmaps shared by every photo ring item. The constructor decodes each configured
 * background and the default album art once, scales them to the PhotoAlbum sizes and recycles each
 * decoded source unless scaling returned it unchanged. getDefaultRingItemBitmap hands the default
 * to items that have no image of their own.
 */
package com.galdador.android.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;

import com.android.launcher2.R;

public class PhotoAdapter extends RingAdapter {
    private static final boolean DEBUG = false;
    private static final String TAG = "PhotoAdapter";
    
    /**
     * The index is the mRingItemBackground slot to fill; entry 0 holds 0, so that slot is not
     * loaded here.
     */
    private static final int[] ALBUM_BG_RES_ID = {
        0,
        R.drawable.photo_album_bg_focus,
    };
    
    /**
     * Shared decode options, set once in the static block: RGB_565 with no dithering, for all
     * instances.
     */
    private static final BitmapFactory.Options BITMAP_OPTIONS = new BitmapFactory.Options();
    
    private Context mContext = null;
    private Bitmap mDefaultAlbumArtwork = null;
    
    private Paint mPaint = new Paint();
    
    static {
        BITMAP_OPTIONS.inPreferredConfig = Bitmap.Config.RGB_565;  
        BITMAP_OPTIONS.inDither = false;
    }
    
    public PhotoAdapter(Context context) {
        mContext = context;
        
        Resources res = mContext.getResources();
        
        // album background
        Bitmap bitmap = null;
        for(int i = 0; i < ALBUM_BG_RES_ID.length; i++) {
            if(ALBUM_BG_RES_ID[i] != 0) {
                bitmap = SafeBitmapUtility.createFromResources(res, ALBUM_BG_RES_ID[i], BITMAP_OPTIONS);
                if(bitmap != null) {
                    // The background covers the whole album. The source is recycled once the
                    // scaled result exists, unless scaling returned the source itself.
                    mRingItemBackground[i] = SafeBitmapUtility.createScaledBitmap(bitmap, PhotoAlbum.WIDTH, PhotoAlbum.HEIGHT, false);
                    if(bitmap != mRingItemBackground[i]) {
                        bitmap.recycle();
                    }
                    bitmap = null;
                }
            }
        }
        
        // default artwork
        bitmap = SafeBitmapUtility.createFromResources(res, R.drawable.default_photo_album_art, BITMAP_OPTIONS);
        if(bitmap != null) {
            // The default image is sized to the 228x213 image area rather than to the 236x229
            // album.
            mDefaultAlbumArtwork = SafeBitmapUtility.createScaledBitmap(bitmap, PhotoAlbum.IMAGE_WIDTH, PhotoAlbum.IMAGE_HEIGHT, false);
            if(bitmap != mDefaultAlbumArtwork) {
                bitmap.recycle();
            }
            bitmap = null;
        }
    }
    
    @Override
    protected Bitmap getDefaultRingItemBitmap() {
        return mDefaultAlbumArtwork;
    }

}
