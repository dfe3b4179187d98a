/*
 * Holds the items shown on a ring, together with the focused item and a list of change listeners.
 * All of this state is guarded by the adapter's own monitor. addItem, addItemSortById, removeItem
 * and updateItem change the list under the lock and compute the index there, then call the
 * listeners after releasing it. The "Silently" methods notify no one but reset the focus to the
 * middle item, and clearItems also notifies no one. Subclasses supply the default item bitmap and
 * may fill the per-state background bitmaps.
 */
package com.galdador.android.widget;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public abstract class RingAdapter {

    private static final String TAG = "RingAdapter";
    private static final boolean DEBUG = false;

    /**
     * These states index mRingItemBackground, and STATE_COUNT sizes that array.
     */
    protected static final int NORMAL_STATE = 0;
    protected static final int FOCUSED_STATE = 1;
    protected static final int STATE_COUNT = 2;

    /**
     * Guarded by this adapter's monitor; subclasses that touch it directly must hold the same
     * lock.
     */
    protected ArrayList<RingItem> mItemList = new ArrayList<RingItem>();
    private RingItem mFocusedItem = null;
    private ArrayList<RingAdapterListener> mAdapterListeners = new ArrayList<RingAdapterListener>();
    protected Bitmap[] mRingItemBackground = new Bitmap[STATE_COUNT];


    public interface RingAdapterListener {

        public void onAddItem(RingAdapter adapter, int index, RingItem item);
        public void onUpdateItem(RingAdapter adapter, int index, RingItem item);
        public void onRemoveItem(RingAdapter adapter, int index, RingItem item);
    }


    public RingAdapter() {
        for (int i = 0; i < mRingItemBackground.length; i++)
            mRingItemBackground[i] = null;
    }

    /**
     * Returns the array itself rather than a copy, so a caller writing into it changes the
     * adapter's backgrounds.
     */
    public Bitmap[] getBackgroundBitmaps() {
        return mRingItemBackground;
    }

    abstract protected Bitmap getDefaultRingItemBitmap();

    /**
     * A listener already present, by equals, is not added twice; removeAdapterListener ignores a
     * listener that is not registered.
     */
    public void addAdapterListener(RingAdapterListener listener) {
        synchronized(this) {
            if (mAdapterListeners.indexOf(listener) == -1)
                mAdapterListeners.add(listener);
        }
    }

    public void removeAdapterListener(RingAdapterListener listener) {
        synchronized(this) {
            if (mAdapterListeners.indexOf(listener) != -1)
                mAdapterListeners.remove(listener);
        }
    }

    private ArrayList<RingAdapterListener> copyAdapterListeners() {
        synchronized(this) {
            return new ArrayList<RingAdapterListener>(mAdapterListeners);
        }
    }

    /**
     * The notify methods call a copy of the listener list taken under the lock, and skip null
     * entries, so a listener may be added or removed meanwhile.
     */
    public void notifyItemAdded(int index, RingItem item) {
        final ArrayList<RingAdapterListener> listeners = copyAdapterListeners();
        final int listenerCount = listeners.size();
        if (listenerCount > 0) {
            for (int i = 0; i < listenerCount; i++) {
                final RingAdapterListener listener = listeners.get(i);
                if (listener != null)
                    listener.onAddItem(this, index, item);
            }
        }
    }

    public void notifyItemRemoved(int index, RingItem item) {
        final ArrayList<RingAdapterListener> listeners = copyAdapterListeners();
        final int listenerCount = listeners.size();
        if (listenerCount > 0) {
            for (int i = 0; i < listenerCount; i++) {
                final RingAdapterListener listener = listeners.get(i);
                if (listener != null)
                    listener.onRemoveItem(this, index, item);
            }
        }
    }

    public void notifyItemUpdated(int index, RingItem item) {
        final ArrayList<RingAdapterListener> listeners = copyAdapterListeners();
        final int listenerCount = listeners.size();
        if (listenerCount > 0) {
            for (int i = 0; i < listenerCount; i++) {
                final RingAdapterListener listener = listeners.get(i);
                if (listener != null)
                    listener.onUpdateItem(this, index, item);
            }
        }
    }

    public int getItemCount() {
        int count = 0;

        synchronized(this) {
            count = mItemList.size();
        }

        return count;
    }

    /**
     * A pos outside 0 to size-1 throws IndexOutOfBoundsException from the list.
     */
    public RingItem getItem(int pos) {
        RingItem item = null;

        synchronized(this) {
            item = mItemList.get(pos);
        }

        return item;
    }

    /**
     * Matches with equals and returns the first occurrence, or -1 when the item is absent.
     */
    public int getItemIndex(RingItem item) {
        int index = -1;

        synchronized(this) {
            index = mItemList.indexOf(item);
        }

        return index;
    }

    /**
     * Appends the items and moves the focus to the middle item: 5 items give index 2, and 4 items
     * also give index 2. No listener is called, so callers must refresh the views themselves. A
     * null argument changes nothing, including the focus.
     */
    public void addItemsSilently(Collection<RingItem> itemList) {
        synchronized(this) {
            if (itemList != null) {
                mItemList.addAll(itemList);

                if (mItemList.isEmpty())
                    mFocusedItem = null;
                else {
                    final int focusItemIndex = mItemList.size() / 2;
                    if (focusItemIndex >= 0)
                        mFocusedItem = mItemList.get(focusItemIndex);
                }
            }
        }
    }

    public void addItemsSilently(Iterator<RingItem> itemIterator) {
        synchronized(this) {
            if (itemIterator != null) {

                while (itemIterator.hasNext()) {
                    final RingItem item = itemIterator.next();
                    mItemList.add(item);
                }

                if (mItemList.isEmpty())
                    mFocusedItem = null;
                else {
                    final int focusItemIndex = mItemList.size() / 2;
                    if (focusItemIndex >= 0)
                        mFocusedItem = mItemList.get(focusItemIndex);
                }
            }
        }
    }

    /**
     * The index comes from indexOf, which returns the first equal element. If an equal item was
     * already present, the notification therefore reports that earlier position rather than the
     * end of the list.
     */
    public void addItem(RingItem item) {
        int index = -1;
        synchronized(this) {
            if (item != null) {
                try {
                    mItemList.add(item);
                    index = mItemList.indexOf(item);
                } catch (IndexOutOfBoundsException ie) {
                    throw ie;
                }
            }
        }

        if (index >= 0)
            notifyItemAdded(index, item);
    }

    /**
     * Inserts the item to keep ids ascending and notifies listeners with the insertion index. A
     * null item changes nothing and notifies no one.
     */
    public void addItemSortById(RingItem item) {
        int index = -1;
        synchronized(this) {
            if (item != null) {
                final long itemId = item.getId();
                final int listSize = mItemList.size();
                int begin = 0;
                int end = listSize;
                // binary search
                int middle = 0;
                // Narrows to the first position whose id is greater than or equal to itemId, or to
                // listSize if there is none.
                while (begin < end) {
                    middle = begin + ((end - begin) / 2);
                    RingItem temp = mItemList.get(middle);
                    long tempId = temp.getId();
                    if (tempId < itemId)
                        begin = middle + 1;
                    else
                        end = middle;
                }
                if (begin < listSize) {
                    RingItem temp = mItemList.get(begin);
                    long tempId = temp.getId();
                    // Example with ids [2,5,8]: inserting 6 stops at begin 2, where 8 > 6, so the
                    // index is 2. Inserting 5 stops at begin 1, where the id equals 5, so the
                    // index is 2 and the new item lands after the existing 5. Inserting 9 gives
                    // listSize, 3.
                    index = (tempId > itemId) ? begin : (((begin + 1) < listSize) ? begin + 1 : listSize);
                } else
                    index = listSize;

                try {
                    mItemList.add(index, item);
                } catch (IndexOutOfBoundsException ie) {
                    throw ie;
                }
            }
        }

        if (index >= 0)
            notifyItemAdded(index, item);
    }

    /**
     * Removes one equal occurrence per entry and does not recycle the removed items, unlike
     * removeItem and clearItems. It then recentres the focus on the middle item.
     */
    public void removeItemsSilently(ArrayList<RingItem> itemList) {
        synchronized(this) {
            if (itemList != null) {
                final int removeItemCount = itemList.size();
                for (int i = 0; i < removeItemCount; i++) {
                    final RingItem item = itemList.get(i);
                    mItemList.remove(item);
                }

                if (mItemList.isEmpty())
                    mFocusedItem = null;
                else {
                    final int focusItemIndex = mItemList.size() / 2;
                    if (focusItemIndex >= 0)
                        mFocusedItem = mItemList.get(focusItemIndex);
                }
            }
        }
    }

    /**
     * Recycles the removed item inside the lock. If that item was focused, the focus moves to the
     * previous neighbour, else to the item now at the same index, else to null. For example,
     * removing a focused item at index 0 of [a, b] focuses b. Listeners receive the old index, and
     * the focus is changed after the notification.
     */
    public void removeItem(RingItem item) {
        int index = -1;
        boolean updateFocusedItem = false;
        RingItem newFocusedItem = null;
        synchronized(this) {
            if (item != null) {
                index = mItemList.indexOf(item);
                if (index >= 0){
                    mItemList.remove(index);
                    item.recycle();
                    if (mFocusedItem == item) {
                        updateFocusedItem = true;
                        if ((index - 1) >= 0) {
                            newFocusedItem = mItemList.get(index - 1);
                        }else
                        if (index < mItemList.size()) {
                            newFocusedItem = mItemList.get(index);
                        }else
                            newFocusedItem = null;
                    }
                }
            }
        }

        if (index >= 0) {
            notifyItemRemoved(index, item);
            if (updateFocusedItem)
                setFocusedItem(newFocusedItem);
        }
    }

    /**
     * Nothing happens unless oldItem is in the list. The stored object stays in place and copy is
     * called on it with newItem, while listeners are given newItem at the stored index.
     */
    public void updateItem(RingItem oldItem, RingItem newItem) {
        int index = -1;
        synchronized(this) {
            index = mItemList.indexOf(oldItem);
            if (index != -1)
                oldItem.copy(newItem);
        }

        if (index >= 0) {
            notifyItemUpdated(index, newItem);
        }
    }

    /**
     * Each removed item is recycled and the focus cleared; no listener is notified.
     */
    public void clearItems() {
        synchronized(this) {
            while (!mItemList.isEmpty()) {
                RingItem item = mItemList.remove(0);
                item.recycle();
            }
            mFocusedItem = null;
        }
    }

    public void allowItemsToLoadBitmap() {
        synchronized(this) {
            final int itemCount = mItemList.size();
            for (int i = 0; i < itemCount; i++) {
                final RingItem item = mItemList.get(i);
                item.allowToLoadBitmap();
            }
        }
    }

    public RingItem getFocusedItem() {
        synchronized(this) {
            return mFocusedItem;
        }
    }

    public void setFocusedItem(RingItem focusedItem) {
        synchronized(this) {
            mFocusedItem = focusedItem;
        }
    }

    /**
     * Id 0 is never searched and gives null. Otherwise returns the first item in list order with
     * that id.
     */
    public RingItem findItemById(long id) {
        RingItem itemById = null;
        if (id != 0) {
            synchronized(this) {
                final int size = mItemList.size();
                for (int i = 0; i < size; i++) {
                    RingItem item = mItemList.get(i);
                    if (item.getId() == id) {
                        itemById = item;
                        break;
                    }
                }
            }
        }
        return itemById;
    }

    /**
     * Returns null rather than an empty set when no item has a nonzero id. Duplicate ids appear
     * once in the set.
     */
    public Set<Long> getAllItemIds() {
        Set<Long> itemIds = null;

        synchronized(this) {
            final Iterator<RingItem> itemIterator = mItemList.iterator();
            while (itemIterator.hasNext()) {
                final RingItem item = itemIterator.next();
                long id = item.getId();
                if (id != 0) {
                    if (itemIds == null)
                        itemIds = new HashSet<Long>();
                    itemIds.add(id);
                }
            }
        }

        return itemIds;
    }
}
