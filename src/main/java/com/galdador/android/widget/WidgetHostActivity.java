/*
 * Builds a horizontal row with the media player first and the web player second, then feeds both
 * from three sources. Storage broadcasts reach the media player, content-change notices for
 * images, albums, videos and bookmarks go to the player that shows them, and the activity's own
 * resume and pause go to both. Every receiver and observer registered in onCreate is unregistered
 * in onDestroy.
 */
package com.galdador.android.widget;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Browser;
import android.provider.MediaStore;
import android.widget.LinearLayout;

import java.util.ArrayList;

/**
 * The host: shows MediaPlayer and WebPlayer side by side and hands them what a home screen hands
 * its widgets (storage broadcasts, content changes, its own resume and pause).
 */
public class WidgetHostActivity extends Activity {
	private static final String TAG = "WidgetHostActivity";

	private MediaPlayer mMediaPlayer = null;
	private WebPlayer mWebPlayer = null;
	private ArrayList<ContentObserver> mContentObservers = new ArrayList<ContentObserver>();

	/**
	 * Storage events are forwarded only to the media player; the web player receives none.
	 */
	private BroadcastReceiver mStorageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			mMediaPlayer.onReceiveBroadcast(intent);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mMediaPlayer = new MediaPlayer(this);
		mWebPlayer = new WebPlayer(this);

		LinearLayout layout = new LinearLayout(this);
		layout.addView(mMediaPlayer);
		layout.addView(mWebPlayer);
		setContentView(layout);

		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
		filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
		filter.addAction(Intent.ACTION_MEDIA_SCANNER_STARTED);
		filter.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);
		filter.addAction(Intent.ACTION_MEDIA_EJECT);
		// An IntentFilter without a data scheme matches only intents that carry no data. These
		// media broadcasts carry a file: Uri, so the scheme is required for them to arrive.
		filter.addDataScheme("file");
		registerReceiver(mStorageReceiver, filter);

		observeContent(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, mMediaPlayer, "image");
		observeContent(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, mMediaPlayer, "audio");
		observeContent(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, mMediaPlayer, "video");
		observeContent(Browser.BOOKMARKS_URI, mWebPlayer, "browser-bookmark");
	}

	private void observeContent(Uri uri, final ContentPlayer player, final String content) {
		// The Handler is made on the calling thread, the main thread in onCreate, so onChange and
		// the player call run on the UI thread.
		ContentObserver observer = new ContentObserver(new Handler()) {
			@Override
			public void onChange(boolean selfChange) {
				player.onContentChanged(content);
			}
		};
		// Passing true also reports changes to rows below the URI, such as a single image or
		// bookmark.
		getContentResolver().registerContentObserver(uri, true, observer);
		// Kept so that onDestroy can unregister every observer; nothing else holds them.
		mContentObservers.add(observer);
	}

	@Override
	protected void onResume() {
		super.onResume();
		mMediaPlayer.onHostActivityStateChanged("on-resumed");
		mWebPlayer.onHostActivityStateChanged("on-resumed");
	}

	@Override
	protected void onPause() {
		// The players are told before super.onPause, while the activity is still in its resumed
		// state.
		mMediaPlayer.onHostActivityStateChanged("on-paused");
		mWebPlayer.onHostActivityStateChanged("on-paused");
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(mStorageReceiver);
		for (ContentObserver observer : mContentObservers) {
			getContentResolver().unregisterContentObserver(observer);
		}
		super.onDestroy();
	}
}
