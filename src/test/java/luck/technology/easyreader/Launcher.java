package luck.technology.easyreader;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import org.apache.commons.io.FileUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;

/**
 * The start command (README), kept out of the test run: runs MainActivity under Robolectric, with
 * a VIEW intent for the book named by -Dbook when one is given, waits until the book has loaded and
 * saves a screenshot of the window (-Dscreenshot, default target/screenshot.png). -Dlibrary=DIR first
 * copies the FB2 books of DIR into the Books folder of the emulated storage, where the library looks.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Launcher {
    @Test
    public void run() throws Exception {
        TestBooks.server();
        String book = System.getProperty("book", "");
        String library = System.getProperty("library", "");
        // Takes only the suffixes the library scans for.
        File[] books = library.isEmpty() ? new File[0] : new File(library).listFiles((dir, name) -> name.endsWith(".fb2") || name.endsWith(".fb2.zip"));
        for (File file : books) {
            // The Books folder on emulated external storage, where the library looks.
            FileUtils.copyFileToDirectory(file, new File(Environment.getExternalStorageDirectory(), "Books"));
        }
        // Absolute, so the file URI does not depend on the working directory.
        MainActivity activity = TestBooks.start(book.isEmpty() ? null : Uri.fromFile(new File(book).getAbsoluteFile())).get();
        if (!book.isEmpty()) {
            TestBooks.waitForBook(activity);
        }
        // Lets posted work and layout finish before the capture.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        View decor = activity.getWindow().getDecorView();
        // At the configured w360dp-h640dp and xhdpi (density 2) the window is 720 by 1280 px.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File out = new File(System.getProperty("screenshot", "target/screenshot.png")).getAbsoluteFile();
        try (OutputStream os = new FileOutputStream(out)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        System.out.println("Screenshot: " + out);
    }
}
