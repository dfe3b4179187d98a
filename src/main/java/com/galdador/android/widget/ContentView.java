package com.galdador.android.widget;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

/*
 * ContentView
 *   This is a base class represents all constant interfaces.
 *   This ContentView can be extended by PhotoManager, MusicManager, and VideoManager
 *   Also, this can be extended by WebBookmarksManager
 *   
 *   ContentView has a RingAdapter to make life easier for using RingView functions.
 */
public abstract class ContentView implements RingAdapter.RingAdapterListener, RingView.RingViewEventListener {
	private static final String TAG = "ContentView";
	private static final boolean DEBUG = false;

	private static final int RING_ADAPTER_UNKNOWN_EVENT = 0;
	private static final int RING_ADAPTER_ADD_EVENT = 1;
	private static final int RING_ADAPTER_REMOVE_EVENT = 2;
	private static final int RING_ADAPTER_UPDATE_EVENT = 3;
	
	protected Context mContext = null;
	/**
	 * Handler() binds to the constructing thread's Looper, so a ContentView must be built on a
	 * thread with one. Adapter events and timer ticks run there.
	 */
	protected Handler mViewHandler = new Handler();
	protected ArrayList<RingItem> mDefaultItemList = new ArrayList<RingItem>();
	/**
	 * True while the adapter holds mDefaultItemList. The placeholders are swapped out when the
	 * first real item arrives and back in when the count drops to zero.
	 */
	private boolean mUseDefaultItems = true;

	private HandlerThread mBitmapLoaderThread = null;
	protected BitmapLoaderHandler mBitmapLoaderHandler = null;
	
	protected ContentViewListener mContentViewListener = null;
	protected boolean mNeedToReload = false;
	/**
	 * Each ContentView owns one Timer thread and runs at most one check task on it at a time.
	 */
	private Timer mCheckContentChangeTimer = new Timer("CheckContentChangeTimer");
	private CheckContentChangeTimerTask mCheckContentChangeTimerTask = null;

	// Pending runnables on mViewHandler; adapter events are coalesced until each one has run.
	private RingAdapterRunnable mAddItemRunnable = null;
	private RingAdapterRunnable mRemoveItemRunnable = null;
	private RingAdapterRunnable mUpdateItemRunnable = null;
	
	protected static final int BITMAP_LOADER_MSG_CLEAR_ALL = 0;
	protected static final int BITMAP_LOADER_MSG_LOAD = 1;
	
	// ContentViewListener is able to updates the status of ContentPlayer.
	public static interface ContentViewListener {
		public void onAdapterChanged(ContentView contentView);
		public void onContentLoadStart(ContentView contentView);
		public void onContentLoadFinished(ContentView contentView, boolean showDefaultContent);
		public void onContentLoadCanceled(ContentView contentView);
		public void onBitmapLoaded();
	}

	public ContentView(Context context) {
		mContext = context;
		
		// ContentView uses another HandlerThread to do bitmap loading.
		mBitmapLoaderThread = new HandlerThread("Bitmap Loader");
		mBitmapLoaderThread.start();
		
		mBitmapLoaderHandler = new BitmapLoaderHandler(mBitmapLoaderThread.getLooper());
	}
	
	protected abstract View getTabView();
	protected abstract RingAdapter getAdapter();
	
	protected abstract void onReceiveBroadcast(Intent intent);
	
	protected abstract void onHostActivityStateChanged(String state);
	
	protected abstract void reset();
	protected abstract void reload(boolean forceReload);
	protected abstract boolean isWorkerThreadIdle();
	protected abstract void stopLoadingThread();
	protected abstract void onContentChanged(String content);
	
	// Implementing RingAdapterListener interface
	public void onAddItem(RingAdapter adapter, int position, RingItem ringItem) {
		if (mAddItemRunnable == null) {
			mAddItemRunnable = new RingAdapterRunnable(RING_ADAPTER_ADD_EVENT);
			mViewHandler.post(mAddItemRunnable);
		}
	}
	
	protected void processItemAdded() {
		RingAdapter adapter = getAdapter();
		if (mUseDefaultItems == true) {
			adapter.removeItemsSilently(mDefaultItemList);
			mUseDefaultItems = false;
		}
		
		if (mContentViewListener != null) {
			mContentViewListener.onAdapterChanged(this);
		} 
	}
	
	public void onRemoveItem(RingAdapter adapter, int position, RingItem ringItem) {
		if (mRemoveItemRunnable == null) {
			mRemoveItemRunnable = new RingAdapterRunnable(RING_ADAPTER_REMOVE_EVENT);
			mViewHandler.post(mRemoveItemRunnable);
		}
	}
	
	protected void processItemRemoved() {
		RingAdapter adapter = getAdapter();
		int count = adapter.getItemCount();

		// An empty adapter gets the placeholders back, so the ring is never left blank.
		if (count == 0) {
			adapter.addItemsSilently(mDefaultItemList);
			mUseDefaultItems = true;
		} 
		
		if (mContentViewListener != null) {
			mContentViewListener.onAdapterChanged(this);
		} 
	}
	
	public void onUpdateItem(RingAdapter adapter, int position, RingItem ringItem) {
		if (mUpdateItemRunnable == null) {
			mUpdateItemRunnable = new RingAdapterRunnable(RING_ADAPTER_UPDATE_EVENT);
			mViewHandler.post(mUpdateItemRunnable);
		}
	}
	
	protected void processItemUpdated() {
		if (mContentViewListener != null) {
			mContentViewListener.onAdapterChanged(this);
		} 
	}
	
	public void setContentViewListener(ContentViewListener l) {
		mContentViewListener = l;
	}
	
	/**
	 * A TimerTask cannot be scheduled twice, so each start creates a new task. The field is set
	 * before schedule(), so if scheduling throws, later starts do nothing until
	 * stopCheckContentChangeTimer() is called.
	 */
	protected void startCheckContentChangeTimer(long delay, long period) {
		// Must set mNeedToReload to true, otherwise the first timer run stops the timer
		mNeedToReload = true;
		
		if (mCheckContentChangeTimerTask == null) {
			mCheckContentChangeTimerTask = new CheckContentChangeTimerTask();
			try {
				mCheckContentChangeTimer.schedule(mCheckContentChangeTimerTask, delay, period);
			} catch (IllegalArgumentException ex) {
				Log.e(TAG, "Failed to schedule check content change timer.", ex);
			} catch (IllegalStateException ex) {
				Log.e(TAG, "Failed to schedule check content change timer.", ex);
			}
		}
	}
	
	/**
	 * cancel() stops future ticks, but a tick already posted to mViewHandler still runs
	 * checkContentChange() once.
	 */
	public void stopCheckContentChangeTimer() {
		if (mCheckContentChangeTimerTask != null) {
			mCheckContentChangeTimerTask.cancel();
			mCheckContentChangeTimerTask = null;
		}
	}
	
	// Refreshes the content when a reload is pending, otherwise stops the timer.
	private void checkContentChange() {
		// Each tick that finds a reload pending clears the flag and refreshes. The first tick that
		// finds none stops the timer. With period P, if nothing sets mNeedToReload again, the tick
		// at P stops polling.
		if (mNeedToReload == true) {
			mNeedToReload = false;
			refresh();
		} else {
			stopCheckContentChangeTimer();
		}
	}
	
	// This is a timer to call checkContentChange() in UI thread.
	private class CheckContentChangeTimerTask extends TimerTask {
		private CheckContentChangeRunnable mRunnable = new CheckContentChangeRunnable();

		public void run() {
			// TimerTask runs on the Timer's own thread. Posting moves the check onto
			// mViewHandler's thread, where the adapter is touched.
			mViewHandler.post(mRunnable);
		}
		
		private class CheckContentChangeRunnable implements Runnable {
			public void run() {
				checkContentChange();
			}
		}
	}
	
	private class RingAdapterRunnable implements Runnable {
		private int mType = RING_ADAPTER_UNKNOWN_EVENT;
		
		public RingAdapterRunnable(int type) {
			mType = type;
		}
		
		/**
		 * The field is cleared only after processing, so events of the same type raised during
		 * processing are absorbed into this run instead of posting another.
		 */
		public void run() {
			if (mType == RING_ADAPTER_ADD_EVENT) {
				processItemAdded();
				mAddItemRunnable = null;
			} else if (mType == RING_ADAPTER_REMOVE_EVENT) {
				processItemRemoved();
				mRemoveItemRunnable = null;
			} else if (mType == RING_ADAPTER_UPDATE_EVENT) {
				processItemUpdated();
				mUpdateItemRunnable = null;
			}
		}
	}
	
	// This is a BitmapLoaderHandler to load bitmaps of ring items.
	private class BitmapLoaderHandler extends Handler {
		public BitmapLoaderHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			if (msg == null) {
				return;
			}

			switch (msg.what) {
			case BITMAP_LOADER_MSG_CLEAR_ALL:
				clearMessageLoop();
				break;
			case BITMAP_LOADER_MSG_LOAD:
				if (msg.obj != null && msg.obj instanceof RingItem) {
					RingItem item = (RingItem) msg.obj;
					loadBitmap(item);
				}
				break;
			default:
				break;
			}
		}
		
		private void clearMessageLoop() {
			if (hasMessages(BITMAP_LOADER_MSG_LOAD)) {
				removeMessages(BITMAP_LOADER_MSG_LOAD);
			}
		}
		
		/**
		 * This runs on the bitmap loader thread, so onBitmapLoaded() is called off the UI thread.
		 */
		private void loadBitmap(RingItem item) {
			if (item != null) {
				Bitmap bitmap = item.loadBitmap(mContext.getContentResolver());
				boolean success = item.setBitmap(bitmap);
			
				if (success == true) {
					if (mContentViewListener != null) {
						mContentViewListener.onBitmapLoaded();
					}
				} else if (bitmap != null) { // bitmap can not be bound with ring item, so recycling it.
					bitmap.recycle();
				}
			}
		}
		
		private String getContentViewType() {
			String contentViewType = "ContentView N/A";
			if (ContentView.this instanceof PhotoManager) {
				contentViewType = "PhotoManager";
			} else if (ContentView.this instanceof MusicManager) {
				contentViewType = "MusicManager";
			} else if (ContentView.this instanceof VideoManager) {
				contentViewType = "VideoManager";
			} else if (ContentView.this instanceof WebBookmarksManager) {
				contentViewType = "WebBookmarksManager";
			}
			return contentViewType;
		}
		
		private String getRingItemType(RingItem item) {
			String ringItemType = "RingItem N/A";
			if (item instanceof PhotoAlbum) {
				ringItemType = "PhotoAlbum";
			} else if (item instanceof MusicAlbum) {
				ringItemType = "MusicAlbum";
			} else if (item instanceof VideoAlbum) {
				ringItemType = "VideoAlbum";
			} else if (item instanceof WebBookmark) {
				ringItemType = "WebBookmark";
			}
			return ringItemType;
		}
	}
	
	/**
	 * A load already running on the loader thread still completes and may still report
	 * onBitmapLoaded().
	 */
	public void clearBitmapLoader() {
		// Put BITMAP_LOADER_MSG_CLEAR_ALL at the front so that pending loads are dropped first.
		Message msg = mBitmapLoaderHandler.obtainMessage(BITMAP_LOADER_MSG_CLEAR_ALL);
		mBitmapLoaderHandler.sendMessageAtFrontOfQueue(msg);
	}
	
	/**
	 * The placeholders are added, not swapped in, so the adapter is expected to be empty already.
	 */
	protected void onAdapterReset() {
		RingAdapter adapter = getAdapter();
		
		adapter.addItemsSilently(mDefaultItemList);
		mUseDefaultItems = true;
		
		if (mContentViewListener != null) {
			mContentViewListener.onAdapterChanged(this);
		}
		
		// Lower the memory usage after resetting the adapter.
		System.gc();
	}
	
	protected void refreshThumbs() {
		if (isWorkerThreadIdle() == true) {
			RingAdapter adapter = getAdapter();
			
			adapter.allowItemsToLoadBitmap();
			
			if (mContentViewListener != null) {
				mContentViewListener.onAdapterChanged(this);
			} 
		}
	}
	
	// Reloads the content without forcing.
	protected void refresh() {
		reload(false);
	}
	
	/**
	 * A null or empty list leaves the adapter untouched and reports default content. Either way
	 * onContentLoadFinished() is always sent, which ends the load for the listener.
	 */
	protected void addToAdapter(HashMap<Long, RingItem> list) {
		boolean showDefaultContent = true;
		
		if (list != null && !list.isEmpty()) {
			RingAdapter adapter = getAdapter();
			
			if (mUseDefaultItems == true) {
				adapter.removeItemsSilently(mDefaultItemList);
				mUseDefaultItems = false;
			}
			
			adapter.addItemsSilently(list.values().iterator());
			
			if (mContentViewListener != null) {
				mContentViewListener.onAdapterChanged(this);
			} 
			
			showDefaultContent = false;
		}
		
		if (mContentViewListener != null) {
			mContentViewListener.onContentLoadFinished(this, showDefaultContent);
		}
	}
	
	/**
	 * The caller's map is consumed: matched ids are removed from it, and whatever remains is added
	 * as new items, sorted by id. While placeholders are shown the scan is skipped, so they are
	 * never matched or recycled here.
	 */
	protected void refreshAdapter(HashMap<Long, RingItem> list) {
		if (list != null) {
			RingAdapter adapter = getAdapter();

			// Scan current RingAdapter to update existing entries and remove missing ones.
			if (mUseDefaultItems == false) {
				// Walking from the end keeps the indices still to be visited valid when an item is
				// removed.
				for (int i = adapter.getItemCount() - 1; i >= 0; i--) {
					RingItem old = adapter.getItem(i);
					Long id = old.getId();

					if (list.containsKey(id) == true) {
						// Item already exists in RingAdapter. Update it.
						RingItem item = list.remove(id);
						adapter.updateItem(old, item);
					} else {
						// Remove this entry from RingAdapter, then recycle it.
						adapter.removeItem(old);
						old.recycle();
					}
				}
			}
			
			// If there is still RingItem in the list, add it into adapter.
			if (list.isEmpty() == false) {
				Iterator<RingItem> iter = list.values().iterator();

				while (iter.hasNext()) {
					RingItem item = iter.next();
					adapter.addItemSortById(item);
				}
			}
		}
	}
	
	/**
	 * Workers stop before the looper quits. After this, messages sent to mBitmapLoaderHandler are
	 * not handled until onRecreated() starts a new loader thread.
	 */
	public void onDestroyed() {
		stopAllWorkers();
		mBitmapLoaderThread.getLooper().quit();
		mCheckContentChangeTimer.cancel();
		reset();
	}

	/**
	 * Starts what onDestroyed() ended, a new bitmap loader thread and check timer, so items made
	 * from now on load their bitmaps again.
	 */
	public void onRecreated() {
		mBitmapLoaderThread = new HandlerThread("Bitmap Loader");
		mBitmapLoaderThread.start();
		mBitmapLoaderHandler = new BitmapLoaderHandler(mBitmapLoaderThread.getLooper());
		mCheckContentChangeTimer = new Timer("CheckContentChangeTimer");
	}
	
	/**
	 * Queued loads are dropped first, and the timer is stopped so no refresh starts a new load
	 * before the loading thread stops.
	 */
	protected void stopAllWorkers() {
		clearBitmapLoader();
		stopCheckContentChangeTimer();
		stopLoadingThread();
	}
}
