/*
 * Drives each job end to end. A test seeds the provider rows through insert, image or png,
 * launches WidgetHostActivity, acts through tab clicks, touches, broadcasts or lifecycle calls,
 * and then checks the adapters, the loaded pictures or the started intents. Pictures are checked
 * by the centre pixel of a solid-colour PNG, so each colour marks which file a bitmap came from.
 */
package com.galdador.android.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.HandlerThread;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.android.launcher2.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * One test a job, through WidgetHostActivity as the host joins the widgets.
 */
@RunWith(RobolectricTestRunner.class)
public class JobsTest extends HostSupport {
    /**
     * Opaque ARGB values that match the pixels read back from decoded PNGs.
     */
    static final int RED = 0xFFFF0000;
    static final int GREEN = 0xFF00FF00;
    static final int BLUE = 0xFF0000FF;

    @Test
    public void startShowsBothPlayersWithThePhotoTabSelected() {
        launch();
        ContentPlayer media = player(0);

        assertTrue(media instanceof MediaPlayer);
        assertTrue(player(1) instanceof WebPlayer);
        assertTrue(tab(media, 0).isSelected());
        assertFalse(tab(media, 1).isSelected());
        assertFalse(tab(media, 2).isSelected());
        // With every store empty, each ring is filled with five placeholder items that carry the
        // same text.
        assertEquals(Collections.nCopies(5, "No photos"), names(adapter(media)));
        assertEquals(Collections.nCopies(5, "No bookmarks"), names(adapter(player(1))));
    }

    @Test
    public void photoAlbumsAreBucketsShowingTheirNewestImage() throws Exception {
        // Bucket 10 gets PNG, JPEG and TIFF rows with growing datetaken. GREEN at 200 wins because
        // the newer TIFF row is not shown.
        image(10, "Camera", "image/png", 100, RED);
        image(10, "Camera", "image/jpeg", 200, GREEN);
        image(10, "Camera", "image/tiff", 300, BLUE); // not a type the widget shows
        image(20, "Screens", "image/png", 100, BLUE);
        launch();
        ContentPlayer media = player(0);
        RingAdapter adapter = adapter(media);

        // Album item ids are the bucket ids.
        assertEquals(Set.of(10L, 20L), adapter.getAllItemIds());
        assertEquals("Camera", title(media, 10));
        assertEquals("Screens", title(media, 20));
        loadPictures(media);
        assertEquals(GREEN, centreColour(picture(media, adapter.findItemById(10))));
        assertEquals(BLUE, centreColour(picture(media, adapter.findItemById(20))));
    }

    @Test
    public void musicAlbumsShowTitlesAndArt() throws Exception {
        long blue = insert(ALBUMS, "album", "Blue", "album_key", "blue", "album_art", png(BLUE));
        // An empty album_art path leaves the album on the default picture.
        long bare = insert(ALBUMS, "album", "Bare", "album_key", "bare", "album_art", ""); // no art
        launch();
        ContentPlayer media = player(0);
        showTab(media, 1, 2);

        assertEquals("Blue", title(media, blue));
        assertEquals("Bare", title(media, bare));
        assertPictures(media, blue, BLUE, bare);
    }

    @Test
    public void videosShowTitlesAndThumbnails() throws Exception {
        long sea = insert(VIDEOS, "title", "Sea", "mini_thumb_magic", 5, "_data", "sea.mp4");
        // The thumbnail row points back at the video through video_id, while the second video gets
        // no thumbnail row.
        insert(VIDEO_THUMBS, "video_id", sea, "kind", 3, "_data", png(GREEN));
        long dark = insert(VIDEOS, "title", "Dark", "mini_thumb_magic", 6, "_data", "dark.mp4"); // no thumbnail
        launch();
        ContentPlayer media = player(0);
        showTab(media, 2, 2);

        assertEquals("Sea", title(media, sea));
        assertEquals("Dark", title(media, dark));
        assertPictures(media, sea, GREEN, dark);
    }

    @Test
    public void bookmarksShowTitlesAndThumbnailsButNoHistory() throws Exception {
        // The PNG file's bytes are stored as a blob through insert's byte[] branch.
        byte[] thumbnail = Files.readAllBytes(Paths.get(png(RED)));
        long news = insert(BOOKMARKS, "title", "News", "url", "http://news.example/", "date", 1, "visits", 2, "bookmark", 1, "thumbnail", thumbnail);
        long plain = insert(BOOKMARKS, "title", "Plain", "url", "http://plain.example/", "date", 2, "visits", 1, "bookmark", 1);
        // A row with bookmark 0 is history and is left out of the ring.
        insert(BOOKMARKS, "title", "Visited", "url", "http://history.example/", "date", 3, "visits", 9, "bookmark", 0);
        launch();
        ContentPlayer web = player(1);

        assertEquals(Set.of(news, plain), adapter(web).getAllItemIds());
        assertEquals("News", title(web, news));
        assertEquals("Plain", title(web, plain));
        assertPictures(web, news, RED, plain);
    }

    @Test
    public void tabSwitchShowsTheOtherContentAndIsRefusedWhileLocked() {
        insert(ALBUMS, "album", "Blue", "album_key", "blue");
        insert(ALBUMS, "album", "Red", "album_key", "red");
        launch();
        ContentPlayer media = player(0);

        // Tab 1 starts the music load, which locks the ring and shows the wait toast.
        tab(media, 1).performClick();
        assertTrue(ring(media).isLocked());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.wait_for_load_msg), ShadowToast.getTextOfLatestToast());
        tab(media, 2).performClick(); // refused: the music load holds the lock
        assertTrue(tab(media, 1).isSelected());
        assertFalse(tab(media, 2).isSelected());
        waitForItems(media, 2);
        assertEquals(Set.of("Blue", "Red"), Set.copyOf(names(adapter(media))));

        // After the unlock, clicking the selected tab must leave the very same item objects in
        // place.
        idleUnlock();
        RingItem first = adapter(media).getItem(0);
        tab(media, 1).performClick(); // the current tab does nothing
        assertFalse(ring(media).isLocked());
        assertSame(first, adapter(media).getItem(0));
    }

    @Test
    public void dragMovesTheFocusAndTheRingSettlesOnAWholeItem() throws Exception {
        // Five buckets give five items, so the middle item, index 2, takes the focus on first
        // draw.
        for (int bucket = 1; bucket <= 5; bucket++) {
            insert(IMAGES, "bucket_id", bucket, "bucket_display_name", "B" + bucket, "mime_type", "image/png");
        }
        WidgetHostActivity host = launch();
        ContentPlayer media = player(0);
        RingView ring = ring(media);
        RingAdapter adapter = adapter(media);
        draw(ring);
        assertEquals(2, adapter.getItemIndex(adapter.getFocusedItem()));

        // One item spans a twelfth of the height, so dragging down a sixth moves the index from 2
        // to 4 and it settles exactly there.
        drag(ring, ring.getHeight() / 6f); // a sixth of the height is two items
        draw(ring);
        float current = (Float) field(ring, "mCurrentItemIndex");
        assertEquals(4f, current, 0f);
        assertEquals(4, adapter.getItemIndex(adapter.getFocusedItem()));

        // A tap near the top misses the focused item and starts no activity.
        tap(ring, 50, 10); // off the focused item
        assertNull(shadowOf(host).getNextStartedActivity());

        // The upward move of a sixth still counts before the cancel, so the ring settles from 4
        // back to 2.
        float y = ring.getHeight() / 2f, up = y - ring.getHeight() / 6f; // a parent takes the drag over
        touch(ring, MotionEvent.ACTION_DOWN, 50, y);
        touch(ring, MotionEvent.ACTION_MOVE, 50, up);
        touch(ring, MotionEvent.ACTION_CANCEL, 50, up);
        waitFor(() -> !ring.isDrawingTimerActivated());
        assertEquals(2f, (Float) field(ring, "mCurrentItemIndex"), 0f);
    }

    @Test
    public void tappingTheFocusedItemOpensIt() throws Exception {
        // One row per store, so each ring has a single item and it is the focused one.
        insert(IMAGES, "bucket_id", 7, "bucket_display_name", "Camera", "mime_type", "image/png");
        long album = insert(ALBUMS, "album", "Blue", "album_key", "blue");
        long video = insert(VIDEOS, "title", "Sea");
        insert(BOOKMARKS, "title", "News", "url", "http://news.example/", "bookmark", 1);
        ShadowActivity host = shadowOf(launch());
        ContentPlayer media = player(0);

        tapFocused(media);
        Intent photo = host.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, photo.getAction());
        assertEquals(IMAGES.getPath(), photo.getData().getPath()); // the gallery on the external store
        // The photo intent opens the bucket through a bucketId query on the images path.
        assertEquals("7", photo.getData().getQueryParameter("bucketId"));

        showTab(media, 1, 1);
        tapFocused(media);
        Intent music = host.getNextStartedActivity();
        // Music opens by picking, with the album id passed as a string extra.
        assertEquals(Intent.ACTION_PICK, music.getAction());
        assertEquals(Long.toString(album), music.getStringExtra("album"));

        showTab(media, 2, 1);
        tapFocused(media);
        Intent player = host.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, player.getAction());
        assertEquals(Uri.parse("content://media/external/video/media/" + video), player.getData());

        tapFocused(player(1));
        Intent browser = host.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(Uri.parse("http://news.example/"), browser.getData());
        // Nothing beyond the four intents was started.
        assertNull(host.getNextStartedActivity());
    }

    @Test
    public void picturesLoadInTheBackgroundThenTheRingIsRedrawn() throws Exception {
        image(3, "Camera", "image/png", 1, GREEN);
        launch();
        ContentPlayer media = player(0);
        RingItem album = adapter(media).findItemById(3);

        // The first call returns the default and posts the load request.
        assertSame(adapter(media).getDefaultRingItemBitmap(), picture(media, album)); // asks the loader
        loadPictures(media);
        assertEquals(GREEN, centreColour(picture(media, album)));
        shadowOf(Looper.getMainLooper()).idle();
        // A finished load schedules one redraw, which clears mRefreshRunnable once it has run
        // within the second.
        assertNotNull(field(media, "mRefreshRunnable")); // the redraw is scheduled
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(field(media, "mRefreshRunnable"));

        // Removing and re-adding the player detaches and re-attaches it, which reloads the items;
        // the picture then loads again for the new item.
        ViewGroup row = (ViewGroup) media.getParent(); // the widget is moved: detached, then attached again
        row.removeView(media);
        row.addView(media, 0);
        waitForItems(media, 1);
        idleUnlock();
        loadPictures(media);
        assertEquals(GREEN, centreColour(picture(media, adapter(media).findItemById(3))));
    }

    @Test
    public void storageEventsResetReloadAndRetryPictures() throws Exception {
        File later = mFolder.newFile();
        insert(IMAGES, "_data", later.getPath(), "bucket_id", 4, "bucket_display_name", "Camera", "mime_type", "image/png");
        WidgetHostActivity host = launch();
        ContentPlayer media = player(0);
        Field root = MediaManager.class.getDeclaredField("EXTERNAL_MEDIA_STORAGE");
        root.setAccessible(true);
        // The broadcasts must name the media manager's own storage root, read here by reflection.
        Uri external = Uri.fromFile(new File((String) root.get(null)));

        host.sendBroadcast(new Intent(Intent.ACTION_MEDIA_UNMOUNTED, external));
        shadowOf(Looper.getMainLooper()).idle();
        // Unmounting the external root drops the albums back to placeholders.
        assertEquals(Collections.nCopies(5, "No photos"), names(adapter(media)));

        host.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_FINISHED, Uri.fromFile(mFolder.getRoot())));
        shadowOf(Looper.getMainLooper()).idle();
        // A scan finished on an unrelated folder starts no album loader; only the external root
        // reloads.
        assertNull(field(contentView(media, 0), "mPhotoAlbumLoader")); // another folder: no reload
        host.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_FINISHED, external));
        waitForItems(media, 1);
        RingItem album = adapter(media).findItemById(4);
        idleUnlock();

        // The row's file is still empty, so decoding fails and the item stays on the default.
        loadPictures(media); // the file is still empty: the picture fails
        assertSame(adapter(media).getDefaultRingItemBitmap(), picture(media, album));
        png(later, RED);
        // Once the file holds a red PNG, the mount broadcast lets the failed item ask again, and
        // the retry shows RED.
        host.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, external));
        shadowOf(Looper.getMainLooper()).idle();
        loadPictures(media);
        assertEquals(RED, centreColour(picture(media, album)));
    }

    @Test
    public void pauseStopsTheWorkersAndResumeRefreshesInPlace() throws Exception {
        long first = insert(BOOKMARKS, "title", "First", "url", "http://first.example/", "bookmark", 1);
        launch();
        ContentPlayer web = player(1);
        RingItem kept = adapter(web).findItemById(first);

        long second = insert(BOOKMARKS, "title", "Second", "url", "http://second.example/", "bookmark", 1);
        // Draining the looper delivers the change notice before the pause.
        shadowOf(Looper.getMainLooper()).idle(); // the change notice starts the check timer
        mController.pause();
        // The real-time sleep gives a timer started by the notice time to fire; the paused player
        // must still not start a bookmark load.
        Thread.sleep(800);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(field(contentView(web, 0), "mBookmarksLoadingThread")); // the timer did not refresh
        assertEquals(1, adapter(web).getItemCount());

        mController.resume();
        waitForItems(web, 2);
        // Resume refreshes in place: the first bookmark keeps its RingItem object and the new one
        // is added.
        assertSame(kept, adapter(web).findItemById(first));
        assertEquals("Second", title(web, second));
    }

    @Test
    public void aContentChangeRefreshesInPlaceOnceTheTimerRuns() {
        long first = insert(BOOKMARKS, "title", "First", "url", "http://first.example/", "bookmark", 1);
        launch();
        ContentPlayer web = player(1);
        RingItem kept = adapter(web).findItemById(first);

        long second = insert(BOOKMARKS, "title", "Second", "url", "http://second.example/", "bookmark", 1);
        // Without a pause the change notice alone leads to the reload, with the old item kept at
        // index 0 and the new one appended at 1.
        waitForItems(web, 2);
        assertSame(kept, adapter(web).getItem(0));
        assertEquals(second, adapter(web).getItem(1).getId());
    }

    @Test
    public void longPressReachesTheHostsListenerWithThePlayer() {
        launch();
        ContentPlayer media = player(0);
        List<View> pressed = new ArrayList<View>();
        // Both the tab and the ring report the player, not themselves, to the player's long-click
        // listener.
        media.setOnLongClickListener(v -> pressed.add(v));

        assertTrue(tab(media, 1).performLongClick());
        assertTrue(ring(media).performLongClick());
        assertEquals(Arrays.asList(media, media), pressed);
    }

    @Test
    public void destroyingTheHostQuitsTheLoaderThreadsAndResets() throws Exception {
        insert(IMAGES, "bucket_id", 1, "bucket_display_name", "Camera", "mime_type", "image/png");
        // Threads alive before launch are remembered so that only threads started by the host are
        // checked later.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        launch();
        ContentPlayer media = player(0);
        // A drag of zero still starts the ring's timer thread.
        drag(ring(media), 0); // starts the ring's timer
        List<HandlerThread> loaders = new ArrayList<HandlerThread>();
        // Three media content views, one per tab, and the single web content view each own a
        // loader thread.
        for (int i = 0; i < 3; i++) {
            loaders.add((HandlerThread) field(contentView(media, i), "mBitmapLoaderThread"));
        }
        loaders.add((HandlerThread) field(contentView(player(1), 0), "mBitmapLoaderThread"));

        mController.destroy();
        mController = null;
        for (HandlerThread loader : loaders) {
            loader.join(5000);
            assertFalse(loader.isAlive());
        }
        // Every thread started since launch whose name ends in Timer must have ended.
        waitFor(() -> Thread.getAllStackTraces().keySet().stream().allMatch(t -> before.contains(t) || !t.getName().endsWith("Timer")));
        // Destroying also resets the media ring to its placeholders.
        assertEquals(Collections.nCopies(5, "No photos"), names(adapter(media)));
    }

    @Test
    public void shownItemsAreFoundById() {
        long news = insert(BOOKMARKS, "title", "News", "url", "http://news.example/", "bookmark", 1);
        long plain = insert(BOOKMARKS, "title", "Plain", "url", "http://plain.example/", "bookmark", 1);
        launch();
        WebBookmarksAdapter adapter = (WebBookmarksAdapter) adapter(player(1));

        assertEquals(Set.of(news, plain), adapter.getAllItemIds());
        assertEquals("News", adapter.findItemById(news).getDisplayText());
        // findBookmarkById takes an int id and returns the same item object as findItemById.
        assertSame(adapter.findItemById(plain), adapter.findBookmarkById((int) plain));
        assertNull(adapter.findBookmarkById(-1));
        // An id that no row has gives null rather than an exception.
        assertNull(adapter.findItemById(plain + 100));
    }

    @Test
    public void safeBitmapUtilityDecodesAndCreates() throws Exception {
        Resources res = RuntimeEnvironment.getApplication().getResources();
        String file = png(RED);
        byte[] bytes = Files.readAllBytes(Paths.get(file));

        assertNotNull(SafeBitmapUtility.createFromResources(res, R.drawable.default_photo_album_art, null));
        // Each decode path reads the same red PNG, so a red first pixel proves it decoded that
        // file.
        assertEquals(RED, SafeBitmapUtility.createFromStream(new FileInputStream(file), null, null).getPixel(0, 0));
        assertEquals(RED, SafeBitmapUtility.createFromFileDescriptor(new FileInputStream(file).getFD(), null, null).getPixel(0, 0));
        assertEquals(RED, SafeBitmapUtility.decodeByteArray(bytes, 0, bytes.length).getPixel(0, 0));
        Bitmap bitmap = SafeBitmapUtility.createBitmap(4, 3, Bitmap.Config.ARGB_8888);
        assertEquals(4, bitmap.getWidth());
        assertEquals(3, SafeBitmapUtility.createBitmap(bitmap).getHeight());
        // Scaling the 4x3 bitmap to 8x6 gives the requested width.
        assertEquals(8, SafeBitmapUtility.createScaledBitmap(bitmap, 8, 6, false).getWidth());
    }
}
