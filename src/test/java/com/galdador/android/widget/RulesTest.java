/*
 * Unit tests that build adapters, items and managers directly and check them through their return
 * values, plus host tests that use HostSupport's helpers to insert provider rows, launch the host
 * and act on its players. Loaders post to the main looper, and the tests never run that looper on
 * their own, so each check first idles the looper. The item tests share one CountingHandler as
 * their loader and read its count through requests(). Each manager is closed with onDestroyed once
 * its checks are done.
 */
package com.galdador.android.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

/**
 * The rules the jobs rest on: the adapter's order and focus, an item's picture, the in-place
 * refresh, the check timer, the scanner, the ring's ends and what a tap opens.
 */
@RunWith(RobolectricTestRunner.class)
public class RulesTest extends HostSupport {
    /**
     * JUnit makes a new instance for each test, so these fields and the request count start fresh
     * every time.
     */
    final Context mContext = RuntimeEnvironment.getApplication();
    final CountingHandler mLoader = new CountingHandler();
    /**
     * Two different bitmaps, so assertSame can tell whether getBitmap returned the fallback or the
     * delivered picture; some tests recycle mPicture.
     */
    final Bitmap mDefault = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
    final Bitmap mPicture = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);

    // Stands for the bitmap loader: counts the load requests that reach it.
    static class CountingHandler extends Handler {
        int mRequests = 0;

        CountingHandler() {
            super(Looper.getMainLooper());
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == ContentView.BITMAP_LOADER_MSG_LOAD) {
                mRequests++;
            }
        }
    }

    /**
     * The item gets a null loader, which is enough where no picture is asked for; id 0 with "No
     * photos" is how these tests build placeholders.
     */
    static PhotoAlbum album(long id, String name) {
        PhotoAlbum album = new PhotoAlbum(null);
        album.setId(id);
        album.setName(name);
        return album;
    }

    static List<Long> ids(RingAdapter adapter) {
        List<Long> ids = new ArrayList<Long>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            ids.add(adapter.getItem(i).getId());
        }
        return ids;
    }

    /**
     * Without the idle, requests still queued on the main looper would not be counted yet.
     */
    int requests() {
        shadowOf(Looper.getMainLooper()).idle();
        return mLoader.mRequests;
    }

    /**
     * Starting from 2, 5, 9: 7 goes between 5 and 9, 10 at the end and 1 at the front; the second
     * 5 lands after the existing one, at index 3 of [1, 2, 5, 5, 7, 9, 10].
     */
    @Test
    public void addItemSortByIdKeepsTheIdsAscending() {
        PhotoAdapter adapter = new PhotoAdapter(mContext);
        adapter.addItemsSilently(Arrays.<RingItem>asList(album(2, null), album(5, null), album(9, null)));
        RingItem again = album(5, null);

        adapter.addItemSortById(album(7, null));
        adapter.addItemSortById(album(10, null));
        adapter.addItemSortById(album(1, null));
        adapter.addItemSortById(again);
        assertEquals(Arrays.asList(1L, 2L, 5L, 5L, 7L, 9L, 10L), ids(adapter));
        assertEquals(3, adapter.getItemIndex(again));
    }

    /**
     * Three items added silently put the focus on the middle one; removing the focused item moves
     * the focus to the one before, to the one after when none is before, and to null when the
     * adapter empties.
     */
    @Test
    public void removingTheFocusedItemMovesTheFocusBackThenForwardThenToNone() {
        PhotoAdapter adapter = new PhotoAdapter(mContext);
        RingItem first = album(1, null), second = album(2, null), third = album(3, null);
        adapter.addItemsSilently(Arrays.asList(first, second, third));
        assertSame(second, adapter.getFocusedItem());

        adapter.removeItem(second);
        assertSame(first, adapter.getFocusedItem());
        adapter.removeItem(first);
        assertSame(third, adapter.getFocusedItem());
        adapter.removeItem(third);
        assertNull(adapter.getFocusedItem());
    }

    /**
     * Two id-0 placeholders give a null id set, not an empty one, and findItemById(0) does not
     * match them; after id 3 is added, the set holds only 3.
     */
    @Test
    public void placeholdersHaveNoIdsToFind() {
        PhotoAdapter adapter = new PhotoAdapter(mContext);
        adapter.addItemsSilently(Arrays.<RingItem>asList(album(0, "No photos"), album(0, "No photos")));
        assertNull(adapter.getAllItemIds());
        assertNull(adapter.findItemById(0));

        adapter.addItem(album(3, null));
        assertEquals(Set.of(3L), adapter.getAllItemIds());
    }

    /**
     * The first getBitmap returns the fallback and sends one load; the second, while that load is
     * pending, sends none; once accepted, the picture is returned with no further request.
     */
    @Test
    public void anItemAsksOnceForItsPictureAndThenShowsIt() {
        PhotoAlbum item = new PhotoAlbum(mLoader);
        assertSame(mDefault, item.getBitmap(mDefault));
        assertSame(mDefault, item.getBitmap(mDefault));
        assertEquals(1, requests());

        assertTrue(item.setBitmap(mPicture));
        assertSame(mPicture, item.getBitmap(mDefault));
        assertEquals(1, requests());
    }

    /**
     * A null picture is refused, and after that getBitmap sends nothing until allowToLoadBitmap
     * re-arms it, which makes the second request.
     */
    @Test
    public void aFailedLoadWaitsForAllowToLoadBitmap() {
        PhotoAlbum item = new PhotoAlbum(mLoader);
        item.getBitmap(mDefault);
        assertFalse(item.setBitmap(null));
        item.getBitmap(mDefault);
        assertEquals(1, requests());

        item.allowToLoadBitmap();
        item.getBitmap(mDefault);
        assertEquals(2, requests());
    }

    /**
     * Recycling while a load is pending makes the late picture be refused and the next getBitmap
     * ask again (request 2); recycling after a picture is accepted recycles that bitmap.
     */
    @Test
    public void aRecycledItemRefusesALatePictureAndAsksAgain() {
        PhotoAlbum item = new PhotoAlbum(mLoader);
        item.getBitmap(mDefault);
        item.recycle();
        assertFalse(item.setBitmap(mPicture));

        item.getBitmap(mDefault);
        assertTrue(item.setBitmap(mPicture));
        item.recycle();
        assertTrue(mPicture.isRecycled());
        assertEquals(2, requests());
    }

    /**
     * copy takes the id and the name; with the same bitmap id (10) the picture stays, and with a
     * new one (11) it is recycled, the fallback is shown and a second load is sent.
     */
    @Test
    public void copyKeepsThePictureOnlyWhileTheBitmapIdIsTheSame() {
        PhotoAlbum shown = new PhotoAlbum(mLoader);
        shown.setBitmapId(10);
        shown.getBitmap(mDefault);
        shown.setBitmap(mPicture);
        PhotoAlbum same = album(1, "renamed");
        same.setBitmapId(10);

        shown.copy(same);
        assertEquals(1, shown.getId());
        assertEquals("renamed", shown.getName());
        assertSame(mPicture, shown.getBitmap(mDefault));

        PhotoAlbum changed = album(1, "renamed");
        changed.setBitmapId(11);
        shown.copy(changed);
        assertTrue(mPicture.isRecycled());
        assertSame(mDefault, shown.getBitmap(mDefault));
        assertEquals(2, requests());
    }

    /**
     * 400x200 into 228x213: mode 0 scales by min(0.57, 1.065) to 228x114; mode 1 scales by 1.065
     * to 426x213 and crops (426-228)/2 = 99 px from each side. The 100 px red stripe becomes about
     * 106 px, so only about 7 px of red stay at the left edge.
     */
    @Test
    public void scaleBitmapToFitFitsOrFillsKeepingTheAspectRatio() {
        Bitmap wide = Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888);
        wide.eraseColor(Color.BLUE);
        Paint red = new Paint();
        red.setColor(Color.RED);
        new Canvas(wide).drawRect(0, 0, 100, 200, red);

        Bitmap fit = RingItem.scaleBitmapToFit(wide, 228, 213, 0);
        assertEquals(228, fit.getWidth());
        assertEquals(114, fit.getHeight());
        Bitmap fill = RingItem.scaleBitmapToFit(wide, 228, 213, 1);
        assertEquals(228, fill.getWidth());
        assertEquals(213, fill.getHeight());
        assertEquals(Color.RED, fill.getPixel(0, 100)); // the centre is kept: 99 px cut off each side
        assertEquals(Color.BLUE, fill.getPixel(20, 100));
        // A bitmap that already has the target size comes back as the same object.
        assertSame(fit, RingItem.scaleBitmapToFit(fit, 228, 114, 0));
        assertNull(RingItem.scaleBitmapToFit(null, 228, 213, 0));
    }

    /**
     * The manager starts with 2, 5, 9; the refresh with 5 and 7 drops 2 and 9, inserts 7 and keeps
     * 5 as the same object with its new text.
     */
    @Test
    public void refreshAdapterUpdatesRemovesAndInsertsByIdThenFallsBackToPlaceholders() {
        PhotoManager manager = new PhotoManager(mContext);
        RingAdapter adapter = manager.getAdapter();
        HashMap<Long, RingItem> loaded = new HashMap<Long, RingItem>();
        for (long id : new long[] { 2, 5, 9 }) {
            loaded.put(id, album(id, "old"));
        }
        manager.addToAdapter(loaded);
        RingItem five = adapter.findItemById(5);

        HashMap<Long, RingItem> refreshed = new HashMap<Long, RingItem>();
        refreshed.put(7L, album(7, "seven"));
        refreshed.put(5L, album(5, "five"));
        manager.refreshAdapter(refreshed);
        // Idling runs whatever the refresh queued on the main looper before the adapter is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(5L, 7L), ids(adapter));
        assertSame(five, adapter.getItem(0));
        assertEquals("five", five.getDisplayText());

        // An empty refresh leaves five "No photos" placeholders.
        manager.refreshAdapter(new HashMap<Long, RingItem>());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Collections.nCopies(5, "No photos"), names(adapter));
        manager.onDestroyed();
    }

    /**
     * Delay 0 and period 50; waitFor polls because the timer clears its own field on its own
     * schedule, and a non-null loading thread shows that the first tick started a refresh.
     */
    @Test
    public void theCheckTimerRefreshesOnceThenStopsOnItsFirstIdleTick() {
        WebBookmarksManager manager = new WebBookmarksManager(mContext);
        manager.startCheckContentChangeTimer(0, 50);
        waitFor(() -> field(manager, "mCheckContentChangeTimerTask") == null);
        assertNotNull(field(manager, "mBookmarksLoadingThread")); // the first tick refreshed
        manager.onDestroyed();
    }

    /**
     * A scan counts only when the table holds exactly one row and that row is for the volume: no
     * rows, only "internal", or two rows all give false.
     */
    @Test
    public void theScannerRunsOnlyWithOneRowForTheVolumeAndHoldsBackTheCheckTimer() {
        PhotoManager manager = new PhotoManager(mContext);
        assertFalse(MediaManager.isMediaScannerScanning(mResolver, "external"));
        insert(SCANNER, "volume", "internal");
        assertFalse(MediaManager.isMediaScannerScanning(mResolver, "external"));
        insert(SCANNER, "volume", "external");
        assertFalse(MediaManager.isMediaScannerScanning(mResolver, "external"));
        mResolver.delete(SCANNER, "volume = ?", new String[] { "internal" });
        assertTrue(MediaManager.isMediaScannerScanning(mResolver, "external"));

        // While a scan runs, a content change starts no check timer; once the rows are gone, the
        // same change starts one.
        manager.onContentChanged("image");
        assertNull(field(manager, "mCheckContentChangeTimerTask"));
        mResolver.delete(SCANNER, null, null);
        manager.onContentChanged("image");
        assertNotNull(field(manager, "mCheckContentChangeTimerTask"));
        manager.onDestroyed();
    }

    /**
     * Three buckets give items 0 to 2, so a forward drag of one full ring height stops at index 2
     * and a backward one stops at 0.
     */
    @Test
    public void theRingStopsAtBothEnds() {
        for (int bucket = 1; bucket <= 3; bucket++) {
            insert(IMAGES, "bucket_id", bucket, "bucket_display_name", "B" + bucket, "mime_type", "image/png");
        }
        launch();
        RingView ring = ring(player(0));
        RingAdapter adapter = adapter(player(0));

        drag(ring, ring.getHeight()); // twelve items on, past the last
        draw(ring);
        assertEquals(2, adapter.getItemIndex(adapter.getFocusedItem()));
        drag(ring, -ring.getHeight());
        draw(ring);
        assertEquals(0, adapter.getItemIndex(adapter.getFocusedItem()));
    }

    /**
     * The bookmark with an empty url is still listed under its title, but tapping it, like tapping
     * player 0's placeholder, starts no activity.
     */
    @Test
    public void placeholdersAndEmptyUrlsOpenNothing() {
        insert(BOOKMARKS, "title", "Blank", "url", "", "bookmark", 1);
        ShadowActivity host = shadowOf(launch());
        assertEquals(Arrays.asList("Blank"), names(adapter(player(1))));

        tapFocused(player(0)); // a "No photos" placeholder
        tapFocused(player(1));
        assertNull(host.getNextStartedActivity());
    }

    @Test
    public void theNamedPlayerIsOpenedWhenItResolves() {
        insert(IMAGES, "bucket_id", 7, "bucket_display_name", "Camera", "mime_type", "image/png");
        // Registering a resolve info makes the package manager resolve this component, so a tap
        // can open it; the bucket id 7 is passed as the string extra "id".
        Intent wall = new Intent().setClassName("com.rolltech.nemoplayer", "com.rolltech.nemoplayer.PhotoWallActivity");
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.rolltech.nemoplayer";
        info.activityInfo.name = "com.rolltech.nemoplayer.PhotoWallActivity";
        shadowOf(mContext.getPackageManager()).addResolveInfoForIntent(wall, info);
        ShadowActivity host = shadowOf(launch());

        tapFocused(player(0));
        Intent started = host.getNextStartedActivity();
        assertEquals(wall.getComponent(), started.getComponent());
        assertEquals("7", started.getStringExtra("id"));
    }
}
