/*
 * Supplies the bitmaps shared by every music ring item. It decodes each configured background and
 * the default album art once, scales them to the MusicAlbum sizes and keeps only the scaled
 * copies.
 */
package com.galdador.android.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.android.launcher2.R;

public class MusicAdapter extends RingAdapter {
    private static final boolean DEBUG = false;
    private static final String TAG = "MusicAdapter";
    
    /**
     * Each index names the mRingItemBackground slot it fills; a 0 entry means no resource, so that
     * slot is left as it was.
     */
    private static final int[] ALBUM_BG_RES_ID = {
        0,
        R.drawable.music_album_bg_focus,
    };
    
    /**
     * All instances share one set of decode options: RGB_565 with no dithering, set once in the
     * static block.
     */
    private static final BitmapFactory.Options BITMAP_OPTIONS = new BitmapFactory.Options();
    
    private Context mContext = null;
    private Bitmap mDefaultAlbumArtwork = null;
    
    static {
        BITMAP_OPTIONS.inPreferredConfig = Bitmap.Config.RGB_565;  
        BITMAP_OPTIONS.inDither = false;
    }
    
    public MusicAdapter(Context context) {
        mContext = context;
        
        Resources res = mContext.getResources();
        
        // album background
        Bitmap bitmap = null;
        for(int i = 0; i < ALBUM_BG_RES_ID.length; i++) {
            if(ALBUM_BG_RES_ID[i] != 0) {
                bitmap = SafeBitmapUtility.createFromResources(res, ALBUM_BG_RES_ID[i], BITMAP_OPTIONS);
                if(bitmap != null) {
                    // The background covers the whole item.
                    mRingItemBackground[i] = SafeBitmapUtility.createScaledBitmap(bitmap, MusicAlbum.WIDTH, MusicAlbum.HEIGHT, false);
                    // The decoded source is recycled right after scaling, unless scaling returned
                    // the source itself. Only the scaled result is kept.
                    if(bitmap != mRingItemBackground[i]) {
                        bitmap.recycle();
                    }
                    bitmap = null;
                }
            }
        }
        
        // default artwork
        bitmap = SafeBitmapUtility.createFromResources(res, R.drawable.default_music_album_art, BITMAP_OPTIONS);
        if(bitmap != null) {
            // The default artwork is sized to the image area, 213x213, not to the whole 236x229
            // item.
            mDefaultAlbumArtwork = SafeBitmapUtility.createScaledBitmap(bitmap, MusicAlbum.IMAGE_WIDTH, MusicAlbum.IMAGE_HEIGHT, false);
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
