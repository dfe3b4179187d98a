/*
 * ContentPlayer stacks a row of tab views above a RingView, and each tab belongs to one
 * ContentView registered through addContentView. Clicking a tab changes which ContentView's
 * adapter feeds the ring. updateDisplayedContentView stops every ContentView's workers, hands the
 * ring to the selected one and forces a reload, and resets the rest. Callbacks from ContentViews
 * act only when they come from the displayed one: they lock the ring while content loads and post
 * delayed redraws and unlocks on mHandler. Detaching destroys each ContentView's workers;
 * attaching again recreates them and reloads the displayed content.
 */
package com.galdador.android.widget;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.android.launcher2.R;

import java.util.ArrayList;

public class ContentPlayer extends LinearLayout implements View.OnClickListener, ContentView.ContentViewListener, View.OnLongClickListener {
	private static final String TAG = "ContentPlayer";
	private static final boolean DEBUG = false;
	
	/**
	 * Equals the -1 that indexOfChild returns for a view not in the container, so onClick can
	 * compare a click result against this value.
	 */
	private static final int INVALID_CONTENT_INDEX = -1;
	private static final long RING_VIEW_LOCK_TIME = 2000; // 2 seconds;
	
	private RingView mRingView = null;
	private LinearLayout mTabContainer = null;
	private ArrayList<ContentView> mContentViewList = new ArrayList<ContentView>();
	/**
	 * Indexes both mContentViewList and mTabContainer's children; the two line up because
	 * addContentView adds a view to the list and its tab to the container together.
	 */
	private int mDisplayedContentIndex = INVALID_CONTENT_INDEX;
	private Handler mHandler = new Handler();
	private RefreshRunnable mRefreshRunnable = null; // delayed redraw of RingView
	/**
	 * Built once from getContext(), so the show in onClick and the cancel in onContentLoadFinished
	 * act on the same toast.
	 */
	private Toast mWaitForContentLoadingMsg = Toast.makeText(getContext(), R.string.wait_for_load_msg, Toast.LENGTH_SHORT);
	private OnLongClickListener mOnLongClickListener = null;
	
	// Bitmaps may still update the adapter after onContentLoadFinished() was called,
	// so RingView stays locked until this runnable unlocks it after RING_VIEW_LOCK_TIME.
	private RingViewUnlockRunnable mRingViewUnlockRunnable = null;
	// Set once onDetachedFromWindow() has ended the ContentViews' threads
	private boolean mDestroyed = false;
	
	public ContentPlayer(Context context) {
		super(context);
		
		createView(context);
	}
	
	private void createView(Context context) {
		// LinearLayout
    	setOrientation(LinearLayout.VERTICAL);

    	WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		int screenWidth = display.getWidth();
		// Tab row and ring each take half the default display width, e.g. 400 px on an 800 px wide
		// screen.
		int widgetWidth = screenWidth / 2;

		mTabContainer = new LinearLayout(context);
		LayoutParams tabContainerLayoutParams = new LayoutParams(widgetWidth, LayoutParams.WRAP_CONTENT);
		mTabContainer.setLayoutParams(tabContainerLayoutParams);
		mTabContainer.setOrientation(LinearLayout.HORIZONTAL);
		mTabContainer.setGravity(Gravity.CENTER);
		addView(mTabContainer);

		// The media ring shows to the right, the web ring to the left
		int type = RingView.RING_TYPE_SHOW_RIGHT;
		if (this instanceof WebPlayer) {
			type = RingView.RING_TYPE_SHOW_LEFT;
		}
		mRingView = new RingView(context, type);
		LayoutParams ringViewLayoutParams = new LayoutParams(widgetWidth, LayoutParams.MATCH_PARENT);
		mRingView.setLayoutParams(ringViewLayoutParams);
		// Ring and tab long clicks all reach onLongClick, which hands them to the listener kept by
		// setOnLongClickListener.
		mRingView.setOnLongClickListener(this);
		addView(mRingView);
	}
	
	private void scheduleRefreshRunnable() {
		// When the drawing timer of RingView is not running, schedule a RefreshRunnable
		// on mHandler with a delay of 1 second to ensure RingView is redrawn.
		if (mRingView.isDrawingTimerActivated() == false) {
			// The null check keeps at most one RefreshRunnable queued, so calls within its
			// one-second delay are merged; RefreshRunnable clears the field when it runs, so a
			// later call can post again.
			if (mRefreshRunnable == null) {
				mRefreshRunnable = new RefreshRunnable();
				mHandler.postDelayed(mRefreshRunnable, 1000);
			} 
		}
	}
	
	public void addContentView(Context context, ContentView contentView) {
		// Null and already-added views are ignored; a view without a tab still gets this as
		// listener but never enters the list, so indexes stay in step with the tabs.
		if (contentView != null && mContentViewList.indexOf(contentView) == -1) {
			contentView.setContentViewListener(this);
			
        	View tabView = contentView.getTabView();
        	if (tabView != null) {
        		mContentViewList.add(contentView);

        		LinearLayout.LayoutParams tabLayoutParams = null;
        		// MediaPlayer tabs share the row equally through weight 1.0, WebPlayer tabs are 80
        		// px high, and any other subclass passes null layout params.
        		if (this instanceof MediaPlayer) {
        			tabLayoutParams = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 1.0f);
        		} else if (this instanceof WebPlayer) {
        			tabLayoutParams = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, 80);
        		}
        		tabView.setLayoutParams(tabLayoutParams);
        		tabView.setOnClickListener(this);
        		tabView.setOnLongClickListener(this);
        		
        		mTabContainer.addView(tabView);
        	}
        }
	}
	
	public void updateDisplayedContentView() {
		int contentViewCount = mContentViewList.size();
		
		// The first call with at least one ContentView selects index 0; with none, the method only
		// clears the ring's adapter and any pending refresh.
		if (mDisplayedContentIndex == INVALID_CONTENT_INDEX && contentViewCount > 0) {
			mDisplayedContentIndex = 0;
		} 

		// Reset the adapter of RingView to prevent from displaying previous's content.
		mRingView.setAdapter(null);
		
		// Remove RefreshRunnable before the displayed content changes.
		// Do this before calling stopAllWorkers();
		if (mRefreshRunnable != null) {
			mHandler.removeCallbacks(mRefreshRunnable);
			mRefreshRunnable = null;
		}
		
		if (mDisplayedContentIndex != INVALID_CONTENT_INDEX) {
			for (int i = 0; i < contentViewCount; i++) {
				ContentView contentView = mContentViewList.get(i);
				RingAdapter adapter = contentView.getAdapter();
				View tabView = contentView.getTabView();
				
				// Workers stop on every view, the displayed one included, so its queued bitmap
				// loads and content-check timer are cleared before reload starts a new load.
				contentView.stopAllWorkers();
				
				if (i == mDisplayedContentIndex) {
					mRingView.setAdapter(adapter);
					contentView.reload(true); // force reloading content
					mRingView.setRingViewEventListener(contentView);
					
					tabView.setSelected(true);
				} else {
					contentView.reset();
					
					tabView.setSelected(false);
				}
			}
		}
	}
	
	public void onReceiveBroadcast(Intent intent) {
		if (mDisplayedContentIndex != INVALID_CONTENT_INDEX) {
			// Broadcasts reach only the displayed ContentView and are dropped while none is
			// displayed.
			ContentView contentView = mContentViewList.get(mDisplayedContentIndex);
			contentView.onReceiveBroadcast(intent);
		}
	}
	
	public void onHostActivityStateChanged(String state) {
		ContentView displayedContentView = null;
		if (mDisplayedContentIndex != INVALID_CONTENT_INDEX) {
			displayedContentView = mContentViewList.get(mDisplayedContentIndex);
			displayedContentView.onHostActivityStateChanged(state);
		}
		
		// Notify the other ContentViews as well
		for (ContentView contentView : mContentViewList) {
			// The displayed view is notified first, and the identity check keeps it from being
			// notified twice.
			if (contentView != null &&
				contentView != displayedContentView) {
				contentView.onHostActivityStateChanged(state);
			}
		}
	}
	
	@Override
	public void onClick(View v) {
		// If RingView is locked, ignore tabView's click event.
		if (mRingView.isLocked() == true) {
			return;
		}
	
		if (mDisplayedContentIndex != INVALID_CONTENT_INDEX) {
			ContentView displayedContentView = mContentViewList.get(mDisplayedContentIndex);
			
			// Don't switch while the displayed ContentView is still working.
			if (displayedContentView.isWorkerThreadIdle() == false) {
				return;
			}
		}
		
		// A tab's position in the container equals its list index; clicking the current tab, or a
		// view not in the container, changes nothing.
		int clickedIndex = mTabContainer.indexOfChild(v);
		if (clickedIndex != INVALID_CONTENT_INDEX && clickedIndex != mDisplayedContentIndex) {
			mDisplayedContentIndex = clickedIndex;
			
			// Toast is shown only in MediaPlayer with external storage present.
			if (this instanceof MediaPlayer && MediaManager.hasExternalStorage()) { 
				mWaitForContentLoadingMsg.show();
			}
			
			updateDisplayedContentView();
		}
	}
	
	@Override
	public void onAdapterChanged(ContentView contentView) {
		// Adapter changes from views that are not displayed are ignored; for the displayed view,
		// the ring gets the new adapter and a redraw is scheduled.
		if (mDisplayedContentIndex != INVALID_CONTENT_INDEX) {
			ContentView displayedContentView = mContentViewList.get(mDisplayedContentIndex);
			
			if (contentView == displayedContentView) {
				mRingView.onAdapterChanged(contentView.getAdapter());
				scheduleRefreshRunnable();
			}
		}
	}
	
	@Override
	public void onContentLoadStart(ContentView contentView) {
		if (mDisplayedContentIndex != INVALID_CONTENT_INDEX) {
			ContentView displayedContentView = mContentViewList.get(mDisplayedContentIndex);
			
			if (contentView == displayedContentView) {
				// A new load drops any unlock still pending from an earlier load, so that timer
				// cannot release the lock set below.
				if (mRingViewUnlockRunnable != null) {
					mHandler.removeCallbacks(mRingViewUnlockRunnable);
					mRingViewUnlockRunnable = null;
				}

				mRingView.lock();
			}
		}
	}
	
	@Override
	public void onContentLoadFinished(ContentView contentView, boolean showDefaultContent) {
		if (mDisplayedContentIndex != INVALID_CONTENT_INDEX) {
			ContentView displayedContentView = mContentViewList.get(mDisplayedContentIndex);
			
			if (contentView == displayedContentView) {
				if (showDefaultContent == true) {
					// Cancel mWaitForContentLoadingMsg Toast when showing default content.
					mWaitForContentLoadingMsg.cancel();
				}
				
				// postInvalidate can be called from any thread, unlike invalidate.
				mRingView.postInvalidate();
				
				if (mRefreshRunnable != null) {
					mHandler.removeCallbacks(mRefreshRunnable);
					mRefreshRunnable = null; // Let scheduleRefreshRunnable() to add a RefreshRunnable when onBitmapLoaded() invoked
				} 
				
				// Default content loads no bitmaps, so unlock the RingView here.
				if (showDefaultContent == true) {
					mRingView.unlock();
					
					if (mRingViewUnlockRunnable != null) {
						mHandler.removeCallbacks(mRingViewUnlockRunnable);
						mRingViewUnlockRunnable = null;
					}
				} else {
					// Removing and reposting the same runnable restarts the window: a finish at 0
					// ms and another at 1500 ms unlock the ring at 3500 ms.
					if (mRingViewUnlockRunnable != null) {
						mHandler.removeCallbacks(mRingViewUnlockRunnable);
					} else {
						mRingViewUnlockRunnable = new RingViewUnlockRunnable();
					}
					
					mHandler.postDelayed(mRingViewUnlockRunnable, RING_VIEW_LOCK_TIME);
				}
			}
		}
	}
	
	@Override
	public void onContentLoadCanceled(ContentView contentView) {
		if (mDisplayedContentIndex != INVALID_CONTENT_INDEX) {
			ContentView displayedContentView = mContentViewList.get(mDisplayedContentIndex);
			
			if (contentView == displayedContentView) {
				// A canceled load redraws and unlocks at once, and drops any pending unlock,
				// rather than waiting RING_VIEW_LOCK_TIME.
				mRingView.postInvalidate();
				
				if (mRefreshRunnable != null) {
					mHandler.removeCallbacks(mRefreshRunnable);
					mRefreshRunnable = null; // Let scheduleRefreshRunnable() to add a RefreshRunnable later.
				}
				
				mRingView.unlock();

				if (mRingViewUnlockRunnable != null) {
					mHandler.removeCallbacks(mRingViewUnlockRunnable);
					mRingViewUnlockRunnable = null;
				}
			}
		}
	}
	
	@Override
	public void onBitmapLoaded() {
		// ContentView will invoke this function by other thread. 
		// We should put RingView running in UI thread.
		mHandler.post(new Runnable() {
			public void run() {
				scheduleRefreshRunnable();
			}
		});
	}
	
	@Override
	public void setOnLongClickListener(OnLongClickListener l) {
		// The listener is kept here rather than on the layout itself; long clicks arrive only
		// through the ring and tabs, which use this class as their listener.
		mOnLongClickListener = l;
	}
	
	@Override
	public boolean onLongClick(View v) {
		if (mOnLongClickListener != null) {
			// The outer listener always receives this player, never the tab or ring that was
			// pressed.
			return mOnLongClickListener.onLongClick(this);
		} else {
			return false; 
		}
	}
	
	public void onContentChanged(String content) {
		if (mDisplayedContentIndex != INVALID_CONTENT_INDEX) {
			ContentView contentView = mContentViewList.get(mDisplayedContentIndex);
			contentView.onContentChanged(content);
		}
	}
	
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (mContentViewList != null) {
			for (ContentView contentView : mContentViewList) {
				// Each view stops its workers, quits its bitmap loader looper, cancels its timer
				// and resets; mDestroyed tells onAttachedToWindow that these must be restarted.
				contentView.onDestroyed();
			}
		}
		mDestroyed = true;
	}

	/**
	 * A player attached again, as when the widget is moved, restarts what onDetachedFromWindow()
	 * ended and reloads the displayed content.
	 */
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Only a reattach after a detach does work here; the first attach after construction skips
		// the block.
		if (mDestroyed) {
			mDestroyed = false;
			for (ContentView contentView : mContentViewList) {
				contentView.onRecreated();
			}
			// Runs after every onRecreated so the reload uses the new loader threads and timers.
			updateDisplayedContentView();
		}
	}
	
	// ----------------------------------------------------
	// RefreshRunnable to refresh RingView
	// ----------------------------------------------------
	private class RefreshRunnable implements Runnable {
		public void run() {
			mRingView.postInvalidate();
			// Clearing the field lets scheduleRefreshRunnable post a new refresh.
			mRefreshRunnable = null; // Release reference
		}
	}
	
	// ----------------------------------------------------
	// RingViewUnlockRunnable to unlock RingView
	// ----------------------------------------------------
	private class RingViewUnlockRunnable implements Runnable {
		public void run() {
			mRingView.unlock();
			// Clearing the field tells onContentLoadFinished to build a new runnable for the next
			// lock window.
			mRingViewUnlockRunnable = null; // Release reference
		}
	}
}
