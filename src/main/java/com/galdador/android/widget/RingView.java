/*
 * A vertical carousel that lays adapter items on an arc around a center point one view width
 * outside the view, positioned by a fractional current index. Touch gestures move a target index.
 * A Timer task started on touch-down eases the current index toward the target about every 41 ms
 * and posts redraws. onDraw rounds the current index, draws up to five nearby items rotated and
 * scaled by their distance from it, and records the centered item as the adapter's focused item.
 * Once the index settles on a whole number with no finger down, the task is cancelled, far items
 * are recycled and the drawing cache is rebuilt.
 */
package com.galdador.android.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;

import java.util.Timer;
import java.util.TimerTask;

public class RingView extends View implements GestureDetector.OnGestureListener {
	private static final boolean DEBUG = false;
	private static final String TAG = RingView.class.getSimpleName();
	public static final int MAX_VISIBLE_ITEMS = 5;
	/**
	 * Nine slots: the five visible items plus two on each side; half the difference (2) is the
	 * reach used when caching in onDraw and when recycling.
	 */
	private static final int MAX_CACHED_ITEMS = MAX_VISIBLE_ITEMS + 2 + 2;
	/**
	 * PaintFlagsDrawFilter takes (clear, set) flags, so this one turns on bitmap filtering for the
	 * rotated and scaled draws in drawItem.
	 */
	private static final PaintFlagsDrawFilter DRAW_START_FILTER =
			new PaintFlagsDrawFilter(0, Paint.FILTER_BITMAP_FLAG);
	/**
	 * Clears the bitmap filtering flag again once an item is drawn.
	 */
	private static final PaintFlagsDrawFilter DRAW_END_FILTER =
			new PaintFlagsDrawFilter(Paint.FILTER_BITMAP_FLAG, 0);
	/**
	 * Degrees per radian (about 57.3); an angle in degrees divided by this is in radians for
	 * Math.cos.
	 */
	private static final double ONE_RADIAN = 180 / Math.PI;
	public static final int RING_TYPE_SHOW_RIGHT = 1;
	public static final int RING_TYPE_SHOW_LEFT = 2;
	private GestureDetector mGestureDetector = null;
	private PointF mCenterPoint = new PointF();
	private PointF mDrawPoint = new PointF();
	private int mRingType = RING_TYPE_SHOW_RIGHT;
	private RingAdapter mAdapter = null;
	private Paint mPaint = new Paint();
	private Paint mGrayMaskPaint = new Paint();
	private Paint mFocusedItemBgPaint = new Paint();
	private Paint mDisplayTextBgPaint = new Paint();
	private Paint mDisplayTextPaint = new Paint();
	private Paint.FontMetrics mDisplayTextFontMetrics = null;
	/**
	 * Volatile because the timer thread advances this while the UI thread reads it; a value of 2.4
	 * means the ring sits between items 2 and 3.
	 */
	private volatile float mCurrentItemIndex = 0;
	/**
	 * Written by gesture callbacks on the UI thread and read by the timer thread; only release
	 * snaps it to a whole index.
	 */
	private volatile float mTargetItemIndex = mCurrentItemIndex;
	private boolean mIsTouched = false;
	private boolean mLockRingView = false;
	/**
	 * Set to the view width in onSizeChanged and used as the distance from mCenterPoint to the
	 * items' drawing edge.
	 */
	private int mRotationRadius = 0;
	// One mDrawingTimer at a time: onDown() starts it and onDetachedFromWindow() cancels it
	private Timer mDrawingTimer = null;
	private DrawingTimerTask mDrawingTimerTask = null;
	private LockFocusedItemRunnable mLockFocusedItemRunnable = new LockFocusedItemRunnable();
	private RingViewEventListener mRingViewEventListener = null;

	/**
	 * The drawing cache starts enabled so an idle ring draws from the cached bitmap; onDown
	 * disables it while animating.
	 */
	public RingView(Context context, int ringType) {
		super(context);
		mRingType = ringType;
		mPaint.setAntiAlias(true);
		mPaint.setDither(false);
		mGrayMaskPaint.setColor(Color.argb(128, 0, 0, 0));
		mGrayMaskPaint.setStyle(Paint.Style.FILL);
		mGrayMaskPaint.setAntiAlias(true);
		mFocusedItemBgPaint.setColor(Color.rgb(255, 255, 255));
		mFocusedItemBgPaint.setStyle(Paint.Style.STROKE);
		mFocusedItemBgPaint.setStrokeWidth(15);
		mFocusedItemBgPaint.setAntiAlias(true);
		mDisplayTextBgPaint.setColor(Color.argb(188, 0, 0, 0));
		mDisplayTextBgPaint.setStyle(Paint.Style.FILL);
		mDisplayTextPaint.setColor(Color.WHITE);
		mDisplayTextPaint.setTextAlign(Paint.Align.CENTER);
		mDisplayTextPaint.setTextSize(24);
		mDisplayTextPaint.setTypeface(Typeface.DEFAULT);
		mDisplayTextPaint.setAntiAlias(true);
		// Captured once, after text size and typeface are set; drawDisplayText relies on these
		// metrics, so changing the text paint later needs them refreshed.
		mDisplayTextFontMetrics = mDisplayTextPaint.getFontMetrics();
		mGestureDetector = new GestureDetector(context, this);
		setDrawingCacheEnabled(true);
	}

	public void setAdapter(RingAdapter adapter) {
		mAdapter = adapter;
		// Starts on the middle item, e.g. 7 items gives index 3; a null adapter gives 0.
		updateCurrentItemIndex(adapter == null ? 0 : adapter.getItemCount()/2);
	}

	/**
	 * Clamps to [0, count-1]; with an empty adapter count-1 is -1 and the second clamp gives 0.
	 * Setting the target too makes the ring jump rather than animate.
	 */
	private void updateCurrentItemIndex(int index) {
		int length = mAdapter == null ? 0 : mAdapter.getItemCount();
		index = index >= length ? length - 1 : index;
		index = index < 0 ? 0 : index;
		mCurrentItemIndex = index;
		mTargetItemIndex = mCurrentItemIndex;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		mRotationRadius = w;
		switch (mRingType) {
		case RING_TYPE_SHOW_RIGHT:
			// With the center at x = -w, an unrotated item drawn at center.x + radius lands at x =
			// 0, the left edge, where pointToIndex tests taps.
			mCenterPoint.set(-1 * mRotationRadius, h / 2.0f);
			break;
		case RING_TYPE_SHOW_LEFT:
			// With the center at x = 2w, an unrotated item ends at center.x - radius = w, the
			// right edge.
			mCenterPoint.set(mRotationRadius + w, h / 2.0f);
			break;
		}
	}

	/**
	 * Same clamp as updateCurrentItemIndex but keeps the fraction, so a drag can stop between
	 * items.
	 */
	private float checkIndexBoundary(float index) {
		int length = mAdapter == null ? 0 : mAdapter.getItemCount();
		index = index >= length ? length - 1 : index;
		index = index < 0 ? 0 : index;
		return index;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The detector runs first so onScroll has updated the target before the release snap
		// below.
		boolean handled = mGestureDetector.onTouchEvent(event);
		// On release, or when a parent takes the gesture over, the target snaps to the nearest
		// whole index, so the animation settles on exactly one item.
		if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
			mIsTouched = false;
			// Example: a target of 3.6 on release becomes 4, then is clamped to the last index.
			mTargetItemIndex = checkIndexBoundary(Math.round(mTargetItemIndex));
			handled = true;
		}
		return handled;
	}

	@Override
	public boolean onDown(MotionEvent e) {
		mIsTouched = true;
		ViewParent viewParent = getParent();
		if (viewParent != null) {
			// Keeps a scrolling parent from taking over the vertical drag; onLongPress hands
			// interception back.
			viewParent.requestDisallowInterceptTouchEvent(true);
		}
		setDrawingCacheEnabled(false);
		// Only one task runs at a time; it is set to null when the animation settles or the view
		// detaches, so the next touch creates a new one.
		if (null == mDrawingTimerTask) {
			mDrawingTimerTask = new DrawingTimerTask();
			if (null == mDrawingTimer) {
				mDrawingTimer = new Timer("DrawingTimer");
			}
			try {
				// A 41 ms period gives roughly 24 frames a second.
				mDrawingTimer.schedule(mDrawingTimerTask, 0, 41);
			}
			catch (IllegalArgumentException e2) {
				Log.e(TAG, "Failed to schedule drawing timer.", e2);
			}
			catch (IllegalStateException e2) {
				Log.e(TAG, "Failed to schedule drawing timer.", e2);
			}
		}
		return true;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		// Fling velocity is ignored; the release snap in onTouchEvent decides where the ring
		// stops.
		return true;
	}

	@Override
	public void onLongPress(MotionEvent e) {
		if (!mLockRingView) {
			ViewParent viewParent = getParent();
			if (viewParent != null) {
				viewParent.requestDisallowInterceptTouchEvent(false);
			}
			// Not reached while locked; otherwise the view's long-click listener runs.
			performLongClick();
		}
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		if (!mLockRingView) {
			if (distanceY != 0) {
				// One view height of drag equals 12 items, and dragging down raises the index.
				// Example: height 600 and a 50 px downward move (distanceY -50) adds 1.0. The
				// target is based on the current index, not the previous target.
				distanceY = -1 * (distanceY / getHeight()) * 12f;
				mTargetItemIndex = checkIndexBoundary(mCurrentItemIndex + distanceY);
			}
		}
		return true;
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		if (!mLockRingView) {
			if (null != mAdapter) {
				// Only a tap inside the focused item's rectangle gives an index, and the listener
				// fires only when that item is still the focused one.
				int index = pointToIndex(e.getX(), e.getY());
				if (index != -1) {
					RingItem item = mAdapter.getItem(index);
					RingItem focusedItem = mAdapter.getFocusedItem();
					if ((null != item) && (item == focusedItem)) {
						if (null != mRingViewEventListener) {
							mRingViewEventListener.onRingItemClicked(item);
						}
					}
				}
			}
		}
		return true;
	}

	/**
	 * Needs a non-null adapter, which onSingleTapUp checks. The hit rectangle is the unrotated
	 * focused item, vertically centered with integer division: height 301 and item height 151 give
	 * 75 to 225.
	 */
	private int pointToIndex(float x, float y) {
		int index = -1;
		final int ringType = mRingType;
		final RingItem focusedItem = mAdapter.getFocusedItem();
		if (null != focusedItem) {
			final int indexOfFocusedItem = mAdapter.getItemIndex(focusedItem);
			if (indexOfFocusedItem != -1) {
				RectF rect = null;
				final int viewWidth = getWidth();
				final int viewHeight = getHeight();
				final int itemDrawableWidth = focusedItem.getWidth();
				final int itemDrawableHeight = focusedItem.getHeight();
				if (ringType == RING_TYPE_SHOW_RIGHT) {
					rect = new RectF(0, viewHeight / 2 - itemDrawableHeight / 2, itemDrawableWidth, viewHeight / 2 + itemDrawableHeight / 2);
					if (rect.contains(x, y)) {
						index = indexOfFocusedItem;
					}
				}
				else if (ringType == RING_TYPE_SHOW_LEFT) {
					rect = new RectF(viewWidth - itemDrawableWidth, viewHeight / 2 - itemDrawableHeight / 2, viewWidth, viewHeight / 2 + itemDrawableHeight / 2);
					if (rect.contains(x, y)) {
						index = indexOfFocusedItem;
					}
				}
			}
		}
		return index;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (null == mAdapter) {
			return;
		}

		final int itemCount = mAdapter.getItemCount();
		// Example: a current index of 2.3 rounds to 2 with an offset of -0.3, so item i is drawn
		// at distance i - 2.3.
		int currentItemIndex = Math.round(mCurrentItemIndex);
		float indexOffset = currentItemIndex - mCurrentItemIndex;
		Bitmap[] bitmaps = mAdapter.getBackgroundBitmaps();
		Bitmap defaultBitmap = mAdapter.getDefaultRingItemBitmap();
		int index = 0;

		//========================================
		// Cache items
		//========================================
		// Cache in order of distance from current item
		for (int i = 0; i <= (MAX_CACHED_ITEMS - MAX_VISIBLE_ITEMS)/2/* start from 0 */; i++) {
			index = currentItemIndex + i;
			if ((index >= 0) && (index < itemCount)) {
				RingItem item = mAdapter.getItem(index);
				item.getBitmap(defaultBitmap);
				// Do not cache same item twice
				if (i == 0) {
					continue;
				}
			}
			index = currentItemIndex - i;
			if ((index >= 0) && (index < itemCount)) {
				RingItem item = mAdapter.getItem(index);
				item.getBitmap(defaultBitmap);
			}
		}

		//========================================
		// Draw items
		//========================================
		// Draw in order of distance from current item (in descending order)
		for (int i = currentItemIndex - (MAX_VISIBLE_ITEMS - 1)/2/* start from 0 */;
				i < currentItemIndex; i++) {
			if ((i >= 0) && (i < itemCount)) {
				RingItem item = mAdapter.getItem(i);
				float itemDistance = i + indexOffset - currentItemIndex;
				drawItem(canvas, itemDistance, item, bitmaps, defaultBitmap);
			}
		}
		// Draw in order of distance from current item (in ascending order)
		for (int i = currentItemIndex + (MAX_VISIBLE_ITEMS - 1)/2/* start from 0 */;
				i >= currentItemIndex; i--) {
			if ((i >= 0) && (i < itemCount)) {
				RingItem item = mAdapter.getItem(i);
				float itemDistance = i + indexOffset - currentItemIndex;
				drawItem(canvas, itemDistance, item, bitmaps, defaultBitmap);
				// Store currently drawn item because it is the item closest to center point
				if (i == currentItemIndex) {
					// Focus follows the rounded index of the last drawn frame; taps and
					// onAdapterChanged read it.
					mAdapter.setFocusedItem(item);
				}
			}
		}
	}

	// distance: distance of this item from the item at the center point
	private void drawItem(Canvas canvas, float distance, RingItem item, Bitmap[] bitmaps, Bitmap defaultItemBitmap) {
		float angle = 0;
		final int ringType = mRingType;
		PointF drawPoint = mDrawPoint;
		final float viewWidth = getWidth();
		final float itemDrawableWidth = item.getWidth();
		final float itemDrawableHeight = item.getHeight();
		Bitmap backgroundBitmap = bitmaps[RingAdapter.NORMAL_STATE];
		PointF drawPointOfImage = item.getDrawPoint(RingAdapter.NORMAL_STATE);

		canvas.setDrawFilter(DRAW_START_FILTER);
		if (distance != 0) {
			// The angle grows with the square root of distance: 1 gives 22 degrees, 2 about 31.1,
			// 0.25 gives 11. The sign follows the distance and is flipped for SHOW_RIGHT, so in
			// both types higher indices sit above the center.
			angle = (float) Math.pow(Math.abs(distance), 0.5) * 22;
			angle = angle * distance / Math.abs(distance);
			if (ringType == RING_TYPE_SHOW_RIGHT) {
				angle *= -1;
			}
		}
		canvas.save();
		canvas.rotate(angle, mCenterPoint.x, mCenterPoint.y);
		// Scaling by the angle's cosine about the center point shrinks tilted items, e.g. 22
		// degrees gives about 0.93.
		float scale = (float) Math.cos(Math.abs(angle) / ONE_RADIAN);
		canvas.scale(scale, scale, mCenterPoint.x, mCenterPoint.y);
		// Only an exactly centered item uses the focused background and its image offset.
		if (angle == 0.0f) {
			backgroundBitmap = bitmaps[RingAdapter.FOCUSED_STATE];
			drawPointOfImage = item.getDrawPoint(RingAdapter.FOCUSED_STATE);
		}
		float px = 0;
		float py = mCenterPoint.y - 0.5f * itemDrawableHeight;
		if (ringType == RING_TYPE_SHOW_RIGHT) {
			// Moves the item toward the center point by half its width times (1 - cos angle): 200
			// px wide at 22 degrees moves it about 7 px.
			px = mCenterPoint.x + mRotationRadius - 0.5f * itemDrawableWidth * (float) (1 - Math.cos(Math.abs(angle) / ONE_RADIAN));
		}
		else if (ringType == RING_TYPE_SHOW_LEFT) {
			px = mCenterPoint.x - mRotationRadius - itemDrawableWidth + 0.5f * itemDrawableWidth * (float) (1 - Math.cos(Math.abs(angle) / ONE_RADIAN));
		}
		drawPoint.set(px, py);
		if (null != backgroundBitmap) {
			canvas.drawBitmap(backgroundBitmap, drawPoint.x, drawPoint.y, mPaint);
		}
		Bitmap bitmap = item.getBitmap(defaultItemBitmap);
		if (null != bitmap) {
			canvas.drawBitmap(bitmap, drawPoint.x + drawPointOfImage.x, drawPoint.y + drawPointOfImage.y, mPaint);
		}

		// Off-center items get their text before the gray mask so the mask dims the text as well;
		// a centered item gets it afterwards at the last check.
		if (distance != 0) {
			drawDisplayText(canvas, item, drawPoint.x + drawPointOfImage.x, drawPoint.y + drawPointOfImage.y);
		}

		// Items more than half a step from the current index are dimmed; an item stops being
		// dimmed once it is within half a step.
		if ((Math.abs(distance) > 0.5f) && (null != bitmap)) {
			float left = drawPoint.x + drawPointOfImage.x;
			float top = drawPoint.y + drawPointOfImage.y;
			float right = left + bitmap.getWidth();
			float bottom = top + bitmap.getHeight();
			canvas.drawRect(left, top, right, bottom, mGrayMaskPaint);
		}

		if (distance == 0) {
			drawDisplayText(canvas, item, drawPoint.x + drawPointOfImage.x, drawPoint.y + drawPointOfImage.y);
		}

		canvas.restore();
		canvas.setDrawFilter(DRAW_END_FILTER);
	}

	/**
	 * Draws a dark band along the bottom of the image area, one font height tall, with the text
	 * cut to the characters that fit the image width and centered horizontally.
	 */
	private void drawDisplayText(Canvas canvas, RingItem item, float itemLeft, float itemTop) {
		String displayText = item.getDisplayText();
		if (null != displayText) {
			float textHeight = mDisplayTextFontMetrics.bottom - mDisplayTextFontMetrics.top;
			float itemWidth = item.getImageWidth();
			float itemHeight = item.getImageHeight();
			float left = itemLeft;
			float top = itemTop + (itemHeight - textHeight);
			float right = left + itemWidth;
			float bottom = top + textHeight;
			int count = mDisplayTextPaint.breakText(displayText, true, itemWidth, null);
			if (displayText.length() > count) {
				displayText = displayText.substring(0, count);
			}
			canvas.drawRect(left, top, right, bottom, mDisplayTextBgPaint);
			float textLeft = left + itemWidth / 2.0f;
			// The baseline sits -top below the band's top, so the tallest glyphs touch its upper
			// edge.
			float textTop = top + (-1) * mDisplayTextFontMetrics.top;
			canvas.drawText(displayText, textLeft, textTop, mDisplayTextPaint);
		}
	}

	/**
	 * Other adapters are ignored. The ring jumps to the focused item if the adapter still holds
	 * it, otherwise to the middle item.
	 */
	public void onAdapterChanged(RingAdapter adapter) {
		if (adapter == mAdapter) {
			RingItem focusedItem = adapter.getFocusedItem();
			if (null != focusedItem) {
				int focusedItemIndex = adapter.getItemIndex(focusedItem);
				if (focusedItemIndex >= 0) {
					updateCurrentItemIndex(focusedItemIndex);
				}
				else {
					updateCurrentItemIndex(adapter.getItemCount()/2);
				}
			}
			else {
				updateCurrentItemIndex(adapter.getItemCount()/2);
			}
		}
	}

	private class LockFocusedItemRunnable implements Runnable {
		@Override
		public void run() {
			onFocusedItemLocked();
		}
	}

	/**
	 * Runs on the UI thread through post(). While a finger is down it does nothing, so the timer
	 * keeps running and posts again on the next tick.
	 */
	private void onFocusedItemLocked() {
		if (!mIsTouched) {
			if (null != mDrawingTimerTask) {
				mDrawingTimerTask.cancel();
				mDrawingTimerTask = null;
			}
			recycleUnnecessaryRingItems();
			setDrawingCacheEnabled(true);
			buildDrawingCache();
		}
	}

	/**
	 * Keeps indices from round(current) - 2 to that plus 8 and recycles every other item; e.g.
	 * current 10 keeps 8 to 18.
	 */
	private void recycleUnnecessaryRingItems() {
		if (null != mAdapter) {
			final int itemCount = mAdapter.getItemCount();
			final int startIndex =
					Math.round(mCurrentItemIndex) - ((MAX_CACHED_ITEMS - MAX_VISIBLE_ITEMS)/2);
			final int endIndex = startIndex + MAX_CACHED_ITEMS - 1;
			for (int i = 0; i < itemCount; i++) {
				if ((i < startIndex) || (i > endIndex)) {
					RingItem item = mAdapter.getItem(i);
					item.recycle();
				}
			}
		}
	}

	private class DrawingTimerTask extends TimerTask {
		@Override
		public void run() {
			// Each tick closes a quarter of the remaining gap; once the gap is under 0.005 it
			// moves the whole gap. Example: from 2 toward 3 it goes 2.25, 2.4375, and so on, then
			// snaps to 3.
			float indexDifference = mTargetItemIndex - mCurrentItemIndex;
			if (Math.abs(indexDifference) >= 0.005f) {
				indexDifference = indexDifference * 0.25f;
			}
			mCurrentItemIndex += indexDifference;
			postInvalidate();
			// Settled means the last step was zero and the index is whole; the lock runnable is
			// then posted once per tick until it cancels this task.
			if ((indexDifference == 0) 
					&& (Math.round(mCurrentItemIndex) == mCurrentItemIndex)) {
				post(mLockFocusedItemRunnable);
			}
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Ends the timer thread with the window. The next onDown() starts a new one.
		if (null != mDrawingTimer) {
			mDrawingTimer.cancel();
			mDrawingTimer = null;
			mDrawingTimerTask = null;
		}
	}

	/**
	 * True from the first onDown until the animation settles with no finger down or the view
	 * detaches.
	 */
	public boolean isDrawingTimerActivated() {
		return (null != mDrawingTimerTask);
	}

	public static interface RingViewEventListener {
		public void onRingItemClicked(RingItem clickedItem);
	}

	public void setRingViewEventListener(RingViewEventListener listener) {
		mRingViewEventListener = listener;
	}

	/**
	 * Blocks scrolling, taps and long presses; onDown still starts the timer and release still
	 * snaps the target.
	 */
	public void lock() {
		mLockRingView = true;
	}

	public void unlock() {
		mLockRingView = false;
	}

	public boolean isLocked() {
		return mLockRingView;
	}
}
