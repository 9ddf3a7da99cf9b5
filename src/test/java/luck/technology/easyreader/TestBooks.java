package luck.technology.easyreader;

import android.app.ActivityManager;
import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import catalogstub.CatalogServer;
import luck.technology.booktext.BookTextView;
import luck.technology.easyreaderlib.TextPresenter;

/**
 * Test helper: makes small FB2 books, opens them the way a user does and waits for the app.
 */
public class TestBooks {
    /**
     * Base64 PNG data for the binary with id "pic", which the book's image element links to.
     */
    private static final String PNG = "iVBORw0KGgoAAAANSUhEUgAAAAgAAAAICAIAAABLbSncAAAAEUlEQVR42mM4ISeHFTEMLQkAkL9BAc9woTwAAAAASUVORK5CYII=";

    /**
     * Four fillers in the first section and eight in the second make the book longer than a
     * screen. Page turns, the seek bar and saved positions then have room to move.
     */
    private static final String FILLER = "<p>A longer paragraph follows here, so that the book is longer than a page and"
            + " a page turn has somewhere to go; it says nothing more than that, in several lines.</p>";

    /** An FB2 text with two sections, a note link, an image, a table and a notes body. */
    public static String fb2(String title, String firstParagraph) {
        // The row order is relied on by the tests: 0 the chapter title, 1 the first paragraph, 2
        // the note link, 3 the web link, 4 the image, 5 the table. The title and paragraph are
        // inserted without escaping, so they must be valid XML text.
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
                + FILLER + FILLER + FILLER + FILLER
                + "</section><section><title><p>Chapter Two</p></title><p>Second section text.</p>"
                + FILLER + FILLER + FILLER + FILLER + FILLER + FILLER + FILLER + FILLER + "</section></body>"
                + "<body name=\"notes\"><section id=\"n1\"><title><p>1</p></title><p>The note text.</p></section></body>"
                + "<binary id=\"pic\" content-type=\"image/png\">" + PNG + "</binary></FictionBook>";
    }

    /**
     * Overwrites any existing file and writes UTF-8 to match the XML declaration.
     */
    public static File write(File file, String content) throws IOException {
        // The result of mkdirs is not checked; a folder that could not be made shows up as an
        // exception when the stream opens.
        file.getParentFile().mkdirs();
        try (OutputStream os = new FileOutputStream(file)) {
            os.write(content.getBytes(StandardCharsets.UTF_8));
        }
        return file;
    }

    /**
     * Writes an archive holding one entry. The entry name need not match the archive's own name.
     */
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
    public static ActivityController<MainActivity> start(Uri uri) {
        // The host reports no free memory by default; the caches size themselves from it.
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        // 256 MiB, which is 268435456 bytes.
        memoryInfo.availMem = 256L * 1024 * 1024;
        Shadows.shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memoryInfo);
        // A touch screen: the user has touched it before pressing a key.
        try {
            ((Instrumentation) Class.forName("androidx.test.platform.app.InstrumentationRegistry")
                    .getMethod("getInstrumentation").invoke(null)).setInTouchMode(true);
        } catch (ReflectiveOperationException e) {
            // A missing registry class fails the test instead of quietly starting in non-touch
            // mode.
            throw new AssertionError(e);
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        // With a null uri the intent has no action or data, like a plain launch.
        if (uri != null) {
            intent.setAction(Intent.ACTION_VIEW).setData(uri);
        }
        // setup() takes the activity through create, start, resume and visible; idle() then runs
        // what those steps posted.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        idle();
        return controller;
    }

    /** One catalog stand-in for the test run; LitresNetwork is pointed at it. */
    public static CatalogServer server() throws IOException {
        // The server is started at most once per test JVM and shared by every later caller.
        if (server == null) {
            server = CatalogServer.start();
        }
        // The property is set on every call, not only when the server starts.
        System.setProperty("litres.server", server.url());
        return server;
    }

    private static CatalogServer server;

    /** Runs the main looper until the condition holds; fails after 20 seconds. */
    public static void waitFor(Callable<Boolean> condition) {
        // The deadline is 20000 ms of wall-clock time, not looper time.
        long end = System.currentTimeMillis() + 20000;
        try {
            while (!condition.call()) {
                // The condition is checked before the looper runs, so one that already holds
                // returns at once.
                if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
                ShadowLooper.idleMainLooper();
                Thread.sleep(10);
            }
        } catch (AssertionError e) {
            // Assertion errors, timeouts included, pass through unwrapped; anything else the
            // condition throws becomes an assertion failure.
            throw e;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        // Runs what the final step posted before the caller goes on.
        idle();
    }

    /** Runs what is due on the main looper, frames (layout, menus) included. */
    public static void idle() {
        // Advances the main looper clock by 50 ms and runs every task due by then.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /** The first view of the given class in the tree, or null. */
    public static <T extends View> T find(View root, Class<T> type) {
        // Depth-first, parent before children; the root itself can be the match.
        if (type.isInstance(root)) return type.cast(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Where the list stands: its first visible row and that row's top. */
    public static String position(ListView list) {
        // The list must have at least one child, or this throws. For example, "3:-5" means row 3
        // is first and its top is 5 px above the list's top.
        return list.getFirstVisiblePosition() + ":" + list.getChildAt(0).getTop();
    }

    /** Waits until the opened book has set its title on the activity. */
    public static void waitForBook(final MainActivity activity) {
        // The null check comes before the child count; the title can be set before the list has
        // rows.
        waitFor(() -> activity.getTitle().length() > 0 && bookList(activity) != null && bookList(activity).getChildCount() > 0);
    }

    /** The list of the book page (the pager's middle page). */
    public static ListView bookList(MainActivity activity) {
        // Returns null until the fragment and its view exist, so waitForBook can keep polling.
        BookFragment bookFragment = FragmentFinder.findBookFragment(activity);
        View view = bookFragment != null ? bookFragment.getView() : null;
        return view != null ? (ListView) view.findViewById(R.id.listView) : null;
    }

    /** The shown text of a list row that holds text. */
    public static String rowText(View row) {
        // Only text rows carry a TextPresenter.ViewHolder tag; a picture or table row fails the
        // cast.
        BookTextView textView = ((TextPresenter.ViewHolder) row.getTag()).bookTextView;
        return textView.getText().getSpText().toString();
    }
}
