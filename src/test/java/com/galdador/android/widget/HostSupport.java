/*
 * Serves as the base for the Robolectric tests. Before each test it registers MediaStoreProvider
 * and BrowserProvider under the media and browser authorities and reports external storage as
 * mounted. launch then starts the real WidgetHostActivity and waits for the first loads. Helpers
 * reach into the host's view tree by child index and into private fields by reflection, seed rows
 * through insert, and write solid-colour PNG files that later decode to a known pixel. waitFor is
 * the common wait: it drains the main looper and sleeps so that the loader threads can run, until
 * a condition holds.
 */
package com.galdador.android.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Handler;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Launches WidgetHostActivity as a phone would, with the stand-ins registered and storage mounted,
 * and gives the tests ways to fill the stores and look into the players.
 */
public abstract class HostSupport {
    /**
     * IMAGES, ALBUMS, VIDEOS and BOOKMARKS equal the URIs the host observes, so inserting through
     * them fires its content observers.
     */
    static final Uri IMAGES = Uri.parse("content://media/external/images/media");
    static final Uri IMAGE_THUMBS = Uri.parse("content://media/external/images/thumbnails");
    static final Uri ALBUMS = Uri.parse("content://media/external/audio/albums");
    static final Uri VIDEOS = Uri.parse("content://media/external/video/media");
    static final Uri VIDEO_THUMBS = Uri.parse("content://media/external/video/thumbnails");
    static final Uri SCANNER = Uri.parse("content://media/none/media_scanner");
    static final Uri BOOKMARKS = Uri.parse("content://browser/bookmarks");

    /**
     * Holds the PNG files written by png, and is removed after each test.
     */
    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    ActivityController<WidgetHostActivity> mController = null;
    ContentResolver mResolver = null;

    @Before
    public void setUpStores() {
        // The authorities must be set up before launch, since the players query them during
        // start-up.
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        Robolectric.setupContentProvider(BrowserProvider.class, "browser");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        mResolver = RuntimeEnvironment.getApplication().getContentResolver();
    }

    @After
    public void tearDownHost() {
        // The null check lets a test that destroys the host itself set mController to null and
        // avoid a second destroy.
        if (mController != null) {
            mController.destroy();
        }
    }

    // Starts the host and waits until both players have loaded and their rings unlocked.
    WidgetHostActivity launch() {
        // setup() drives create, start and resume, so the players have already seen on-resumed.
        mController = Robolectric.buildActivity(WidgetHostActivity.class).setup();
        // Index 0 is the initial photo content of the media player and the only content of the web
        // player.
        waitFor(() -> contentView(player(0), 0).isWorkerThreadIdle() && contentView(player(1), 0).isWorkerThreadIdle());
        idleUnlock();
        return mController.get();
    }

    ContentPlayer player(int index) {
        // android.R.id.content wraps the row set in onCreate; its children are the media player at
        // 0 and the web player at 1.
        ViewGroup content = mController.get().findViewById(android.R.id.content);
        return (ContentPlayer) ((ViewGroup) content.getChildAt(0)).getChildAt(index);
    }

    static View tab(ContentPlayer player, int index) {
        // Child 0 of a player is the tab row and child 1 is the ring.
        return ((LinearLayout) player.getChildAt(0)).getChildAt(index);
    }

    static RingView ring(ContentPlayer player) {
        return (RingView) player.getChildAt(1);
    }

    static RingAdapter adapter(ContentPlayer player) {
        return (RingAdapter) field(ring(player), "mAdapter");
    }

    @SuppressWarnings("unchecked")
    static ContentView contentView(ContentPlayer player, int index) {
        return ((List<ContentView>) field(player, "mContentViewList")).get(index);
    }

    static Object field(Object object, String name) {
        // Walks up the class chain, because getDeclaredField sees only fields declared in the
        // exact class, such as those declared in a base class.
        for (Class<?> c = object.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(object);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("no field " + name);
    }

    static List<String> names(RingAdapter adapter) {
        List<String> names = new ArrayList<String>();
        // Names come out in adapter order, so tests can compare them with a list.
        for (int i = 0; i < adapter.getItemCount(); i++) {
            names.add(adapter.getItem(i).getDisplayText());
        }
        return names;
    }

    // Runs the main looper, and gives the loader threads time, until the condition holds.
    static void waitFor(BooleanSupplier condition) {
        // At most 300 rounds with 20 ms sleeps, which is about six seconds of waiting before the
        // test fails.
        for (int i = 0; i < 300; i++) {
            // Running the paused main looper delivers work the loader threads posted to it, such
            // as finished loads.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("timed out");
    }

    static void waitForItems(ContentPlayer player, int count) {
        // Requires the exact count, not at least that many.
        waitFor(() -> adapter(player).getAllItemIds() != null && adapter(player).getItemCount() == count);
    }

    // Lets the ring unlock after a load (ContentPlayer.RING_VIEW_LOCK_TIME).
    static void idleUnlock() {
        // Advances the paused main looper's clock by three seconds and runs every delayed task
        // that falls due in that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    }

    static void showTab(ContentPlayer player, int index, int count) {
        // A tab click starts the load, then the helper waits for the expected count and for the
        // ring to unlock, in that order.
        tab(player, index).performClick();
        waitForItems(player, count);
        idleUnlock();
    }

    static Bitmap draw(View view) {
        // The view must already be laid out, since createBitmap throws on a zero width or height.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    // Draws the ring, so that its items ask for their pictures, and waits until the loader served them.
    static void loadPictures(ContentPlayer player) throws InterruptedException {
        draw(ring(player));
        // Picks the content view currently shown, so the latch goes to the loader that received
        // the requests.
        ContentView view = contentView(player, (Integer) field(player, "mDisplayedContentIndex"));
        CountDownLatch served = new CountDownLatch(1);
        ((Handler) field(view, "mBitmapLoaderHandler")).post(served::countDown);
        assertTrue(served.await(10, TimeUnit.SECONDS));
    }

    static Bitmap picture(ContentPlayer player, RingItem item) {
        // The call goes through getBitmap, so an unbound item returns the adapter's default and
        // may post a request of its own.
        return item.getBitmap(adapter(player).getDefaultRingItemBitmap());
    }

    static String title(ContentPlayer player, long id) {
        return adapter(player).findItemById(id).getDisplayText();
    }

    // After the loader ran, one item shows its picture in the given colour, the other the default.
    static void assertPictures(ContentPlayer player, long withPicture, int colour, long without) throws InterruptedException {
        RingAdapter adapter = adapter(player);
        loadPictures(player);
        assertEquals(colour, centreColour(picture(player, adapter.findItemById(withPicture))));
        // assertSame checks identity with the default bitmap, not equal pixels.
        assertSame(adapter.getDefaultRingItemBitmap(), picture(player, adapter.findItemById(without)));
    }

    static int centreColour(Bitmap bitmap) {
        // For a 40x30 picture this reads the pixel at (20, 15).
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    // Each event is followed by the main looper's work, as on a phone.
    static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Each event uses the same down and event time with no meta state; draining the looper
        // afterwards runs what the ring posted.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    // One vertical drag from the middle of the ring, then the wait until the ring settles.
    static void drag(RingView ring, float dy) {
        // Starts 50 px from the left edge at the vertical centre; a positive dy drags downwards.
        float x = 50, y = ring.getHeight() / 2f;
        touch(ring, MotionEvent.ACTION_DOWN, x, y);
        touch(ring, MotionEvent.ACTION_MOVE, x, y + dy);
        touch(ring, MotionEvent.ACTION_UP, x, y + dy);
        // The ring keeps a drawing timer running while it settles, so the next read waits until it
        // stops.
        waitFor(() -> !ring.isDrawingTimerActivated());
    }

    static void tap(View view, float x, float y) {
        touch(view, MotionEvent.ACTION_DOWN, x, y);
        touch(view, MotionEvent.ACTION_UP, x, y);
    }

    // Draws the ring, which sets its focused item, and taps that item: the web ring opens left.
    static void tapFocused(ContentPlayer player) {
        RingView ring = ring(player);
        draw(ring);
        // The media ring is tapped 50 px from its left edge and the web ring 50 px from its right
        // edge.
        float x = player instanceof WebPlayer ? ring.getWidth() - 50 : 50;
        tap(ring, x, ring.getHeight() / 2f);
    }

    String png(int colour) throws Exception {
        return png(mFolder.newFile(), colour);
    }

    static String png(File file, int colour) throws Exception {
        // A 40x30 solid fill, so any pixel of the decoded file, including the centre, has the
        // given colour.
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(colour);
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        return file.getPath();
    }

    long insert(Uri uri, Object... pairs) {
        ContentValues values = new ContentValues();
        // pairs alternates key and value, so it must have an even length or pairs[i + 1] reads
        // past the end.
        for (int i = 0; i < pairs.length; i += 2) {
            Object value = pairs[i + 1];
            if (value instanceof byte[]) {
                values.put((String) pairs[i], (byte[]) value);
            } else {
                // Everything but a byte[] is stored as its string form, so numbers go in as text
                // and a byte[] goes in as a blob.
                values.put((String) pairs[i], value == null ? null : value.toString());
            }
        }
        // The new row id is the last segment of the returned Uri; for example, .../bookmarks/3
        // gives 3.
        return Long.parseLong(mResolver.insert(uri, values).getLastPathSegment());
    }

    long image(long bucketId, String bucket, String mimeType, long dateTaken, int colour) throws Exception {
        // Each image row points at a fresh PNG of the given colour, so its album can show that
        // colour.
        return insert(IMAGES, "_data", png(colour), "bucket_id", bucketId, "bucket_display_name", bucket,
                "mime_type", mimeType, "datetaken", dateTaken);
    }
}
