/*
 * Content player whose single content view is a WebBookmarksManager showing browser bookmarks.
 */
package com.galdador.android.widget;

import android.content.Context;

public class WebPlayer extends ContentPlayer
{
    private static final String TAG = "WebPlayer";
///////////////////////////////////////////////////////////////////////////////////////////////////

    private WebBookmarksManager mWebBookmarksManager = null;

///////////////////////////////////////////////////////////////////////////////////////////////////

    public WebPlayer(Context context)
    {
        super(context);

        mWebBookmarksManager = new WebBookmarksManager(context);
        // The manager is added to the player before updateDisplayedContentView, so the display
        // update can include it.
        addContentView(context, mWebBookmarksManager);
        updateDisplayedContentView();
    }

///////////////////////////////////////////////////////////////////////////////////////////////////

}
