package com.galdador.android.widget;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * Stands in for the phone: registers the media store and bookmark stand-ins, mounts external
 * storage, starts WidgetHostActivity, saves what its screen shows as target/screen.png and closes
 * it. Run it with: mvn -B test -Dtest=DeviceRun
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceRun {
    @Test
    public void run() throws Exception {
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        Robolectric.setupContentProvider(BrowserProvider.class, "browser");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

        ActivityController<WidgetHostActivity> controller = Robolectric.buildActivity(WidgetHostActivity.class).setup();
        View screen = controller.get().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        // The first draw asks for the pictures; the second shows what the loaders brought.
        screen.draw(new Canvas(bitmap));
        // The pause gives loading threads time to post their results before the looper is idled.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        screen.draw(new Canvas(bitmap));

        File file = new File("target/screen.png");
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("Saved the screen to " + file.getAbsolutePath());
        controller.destroy();
    }
}
