/*
 * A RingAdapter for video albums that decodes its ring item backgrounds and default artwork from
 * resources once, at construction. Each bitmap is decoded in RGB_565 without dithering, scaled to
 * the fixed VideoAlbum sizes, and the unscaled source is recycled. A decode failure leaves the
 * matching bitmap null.
 */
package com.galdador.android.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.android.launcher2.R;

public class VideoAdapter extends RingAdapter {
	private static final boolean DEBUG = false;
	private static final String TAG = VideoAdapter.class.getSimpleName();
	/**
	 * Indexed like mRingItemBackground; an entry of 0 means no resource, so that slot is left as
	 * the base class set it.
	 */
	private static final int[] ALBUM_BG_RES_ID = {
		0,
		R.drawable.video_album_bg_focus,
	};
	private static final BitmapFactory.Options BITMAP_OPTIONS = new BitmapFactory.Options();

	static {
		// RGB_565 stores two bytes per pixel and no alpha; the static block runs once, so every
		// instance shares these options.
		BITMAP_OPTIONS.inPreferredConfig = Bitmap.Config.RGB_565;
		BITMAP_OPTIONS.inDither = false;
	}

	private Context mContext = null;
	private Bitmap mDefaultAlbumArtwork = null;

	public VideoAdapter(Context context) {
		mContext = context;
		Resources res = mContext.getResources();
		for (int i = 0; i < ALBUM_BG_RES_ID.length; i++) {
			if (0 != ALBUM_BG_RES_ID[i]) {
				Bitmap bitmap = SafeBitmapUtility.createFromResources(res, ALBUM_BG_RES_ID[i], BITMAP_OPTIONS);
				if (null != bitmap) {
					// A fixed-size copy is kept and the decoded source recycled, unless scaling returned
					// the source itself.
					mRingItemBackground[i] = SafeBitmapUtility.createScaledBitmap(bitmap, VideoAlbum.WIDTH, VideoAlbum.HEIGHT, false);
					if (bitmap != mRingItemBackground[i]) {
						bitmap.recycle();
					}
				}
			}
		}
		// If decoding fails, mDefaultAlbumArtwork stays null, and getDefaultRingItemBitmap returns
		// null.
		Bitmap bitmap = SafeBitmapUtility.createFromResources(res, R.drawable.default_video_album_art, BITMAP_OPTIONS);
		if (null != bitmap) {
			mDefaultAlbumArtwork = SafeBitmapUtility.createScaledBitmap(bitmap, VideoAlbum.IMAGE_WIDTH, VideoAlbum.IMAGE_HEIGHT, false);
			if (bitmap != mDefaultAlbumArtwork) {
				bitmap.recycle();
			}
		}
	}

	@Override
	protected Bitmap getDefaultRingItemBitmap() {
		return mDefaultAlbumArtwork;
	}
}
