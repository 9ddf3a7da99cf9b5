package luck.technology.easyreader;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import luck.technology.booktext.BookTextView;
import luck.technology.easyreaderlib.TextPresenter;

/**
 * Test helper: makes small FB2 books, opens them the way a user does and waits for the app.
 */
public class TestBooks {
    public static final String PNG = "iVBORw0KGgoAAAANSUhEUgAAAAgAAAAICAIAAABLbSncAAAAEUlEQVR42mM4ISeHFTEMLQkAkL9BAc9woTwAAAAASUVORK5CYII=";

    /** An FB2 text with two sections, a note link, an image, a table and a notes body. */
    public static String fb2(String title, String firstParagraph) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<FictionBook xmlns=\"http://www.gribuser.ru/xml/fictionbook/2.0\" xmlns:l=\"http://www.w3.org/1999/xlink\">"
                + "<description><title-info><genre>prose</genre><author><first-name>Lev</first-name>"
                + "<middle-name>Nikolaevich</middle-name><last-name>Tolstoy</last-name></author>"
                + "<book-title>" + title + "</book-title></title-info></description>"
                + "<body><section><title><p>Chapter One</p></title><p>" + firstParagraph + "</p>"
                + "<p>See the note<a l:href=\"#n1\" type=\"note\">[1]</a> here.</p>"
                + "<p>A <a l:href=\"http://example.org/\">web link</a>.</p>"
                + "<image l:href=\"#pic\"/>"
                + "<table><tr><th>Name</th><th>Value</th></tr><tr><td>one</td><td>1</td></tr></table>"
                + "</section><section><title><p>Chapter Two</p></title><p>Second section text.</p></section></body>"
                + "<body name=\"notes\"><section id=\"n1\"><title><p>1</p></title><p>The note text.</p></section></body>"
                + "<binary id=\"pic\" content-type=\"image/png\">" + PNG + "</binary></FictionBook>";
    }

    public static File write(File file, String content) throws IOException {
        file.getParentFile().mkdirs();
        try (OutputStream os = new FileOutputStream(file)) {
            os.write(content.getBytes(StandardCharsets.UTF_8));
        }
        return file;
    }

    public static File zip(File file, String entryName, String content) throws IOException {
        file.getParentFile().mkdirs();
        try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(file))) {
            zos.putNextEntry(new ZipEntry(entryName));
            zos.write(content.getBytes(StandardCharsets.UTF_8));
            zos.closeEntry();
        }
        return file;
    }

    /** Starts MainActivity as the launcher does, with a VIEW intent for the uri when one is given. */
    public static MainActivity start(Uri uri) {
        // The host reports no free memory by default; the caches size themselves from it.
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        memoryInfo.availMem = 256L * 1024 * 1024;
        Shadows.shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memoryInfo);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        if (uri != null) {
            intent.setAction(Intent.ACTION_VIEW).setData(uri);
        }
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    /** Runs the main looper until the condition holds; fails after 20 seconds. */
    public static void waitFor(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 20000;
        try {
            while (!condition.call()) {
                if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
                ShadowLooper.idleMainLooper();
                Thread.sleep(10);
            }
        } catch (AssertionError e) {
            throw e;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        idle();
    }

    public static void idle() {
        ShadowLooper.idleMainLooper();
    }

    /** Waits until the opened book has set its title on the activity. */
    public static void waitForBook(final MainActivity activity) {
        waitFor(() -> activity.getTitle().length() > 0 && bookList(activity) != null && bookList(activity).getChildCount() > 0);
    }

    /** The list of the book page (the pager's middle page). */
    public static ListView bookList(MainActivity activity) {
        BookFragment bookFragment = FragmentFinder.findBookFragment(activity);
        View view = bookFragment != null ? bookFragment.getView() : null;
        return view != null ? (ListView) view.findViewById(R.id.listView) : null;
    }

    /** The shown text of a list row that holds text. */
    public static String rowText(View row) {
        BookTextView textView = ((TextPresenter.ViewHolder) row.getTag()).bookTextView;
        return textView.getText().getSpText().toString();
    }
}
