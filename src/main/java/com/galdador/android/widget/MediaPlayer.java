/*
 * Groups three content views, for photos, music and video, under one player. Each is added in
 * turn, and then the displayed view is updated so it reflects the views just added.
 */
package com.galdador.android.widget;

import android.content.Context;

public class MediaPlayer extends ContentPlayer {
    private static final String TAG = "MediaPlayer";
    
    private PhotoManager mPhotoManager = null;
    private MusicManager mMusicManager = null;
    private VideoManager mVideoManager = null;
    
    public MediaPlayer(Context context) {
        super(context);
        
        mPhotoManager = new PhotoManager(context);
        addContentView(context, mPhotoManager);
        
        mMusicManager = new MusicManager(context);
        addContentView(context, mMusicManager);
        
        mVideoManager = new VideoManager(context);
        addContentView(context, mVideoManager);
        
        updateDisplayedContentView();
    }
}
