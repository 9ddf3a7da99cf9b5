/*
 * Checks the on-disk cache of a parsed book. store writes files into the cache directory, named
 * after the URL-encoded book path. get and tryGet read them back, and checkIntegrity detects
 * truncated files. A store still in progress must hide its entry from tryGet. Each test builds its
 * book from the TestBooks fixture through fb2(), using the shared context and hub.
 */
package luck.technology.easyreaderlib.dom.textfilecache;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import luck.technology.easyreader.TestBooks;
import luck.technology.easyreaderlib.dom.Book;
import luck.technology.easyreaderlib.dom.BookElement;
import luck.technology.easyreaderlib.dom.FB2Book;
import luck.technology.easyreaderlib.util.Binary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class TextFileCachedBookTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final Binary.Hub hub = Binary.getHub(context);

    /**
     * Same setup as the FB2 parse helper: an in-memory stream, no-op loading callbacks, and
     * parse() called before the book is returned.
     */
    private FB2Book fb2() throws Exception {
        byte[] bytes = TestBooks.fb2("Cached", "First.").getBytes("UTF-8");
        FB2Book book = new FB2Book(new java.io.ByteArrayInputStream(bytes), bytes.length, hub) {
            @Override public void onStartLoading() {}
            @Override public void onLoadingProgress(long count, long size) {}
            @Override public void onStopLoading() {}
        };
        book.parse();
        return book;
    }

    @Test
    public void storeAndGetRoundTrip() throws Exception {
        FB2Book original = fb2();
        // The book path is only the cache key; no file exists at that path. The last argument of
        // get is null in every call here.
        TextFileCachedBook.store(original, "/books/a.fb2", context);
        TextFileCachedBook cached = TextFileCachedBook.get("/books/a.fb2", context, hub, null);
        assertTrue(cached.checkIntegrity());
        assertEquals("Cached", cached.getTitle());
        assertEquals("Tolstoy", cached.getAuthor()[2]);
        assertEquals(original.getMainTextLength(), cached.getMainTextLength());
        assertEquals(original.getElementCount(), cached.getElementCount());
        // Each element must keep its type and its TITLE flag, and its index must equal its
        // position.
        for (int i = 0; i < original.getElementCount(); i++) {
            BookElement a = original.getElement(i), b = cached.getElement(i);
            assertEquals(a.getType(), b.getType());
            assertEquals(a.is(BookElement.Flag.TITLE), b.is(BookElement.Flag.TITLE));
            assertEquals(i, b.getIndex());
        }
        // Element 5 is the fixture's table and element 4 its image; both must survive the round
        // trip.
        assertTrue(cached.getElement(5).getText().contains("<th>Name</th>"));
        assertEquals(original.getElement(4).getData().length, cached.getElement(4).getData().length);
        List<? extends BookElement> note = cached.getNote("n1");
        assertEquals(2, note.size());
        assertEquals(3, cached.getContents().size());
    }

    @Test
    public void cutCacheFailsIntegrityAndIsDeleted() throws Exception {
        TextFileCachedBook.store(fb2(), "/books/cut.fb2", context);
        File dir = TextFileCachedBook.getCacheDir(context);
        // Each '/' in the key becomes %2F, and the element data goes into a file with the
        // ".elements" suffix.
        File elements = new File(dir, "%2Fbooks%2Fcut.fb2.elements");
        List<String> lines = Files.readAllLines(elements.toPath());
        // Dropping the last three lines mimics a write that stopped partway.
        Files.write(elements.toPath(), lines.subList(0, lines.size() - 3));
        TextFileCachedBook cached = TextFileCachedBook.get("/books/cut.fb2", context, hub, null);
        // get still returns an object, but checkIntegrity fails, deletes the elements file, and
        // after that exists() reports no cache.
        assertFalse(cached.checkIntegrity());
        assertFalse(elements.exists());
        assertFalse(TextFileCachedBook.exists("/books/cut.fb2", context));

        // An empty info file is a broken cache too.
        TextFileCachedBook.store(fb2(), "/books/cut.fb2", context);
        // A zero-length info file makes get return null and leaves no cache behind.
        Files.write(new File(dir, "%2Fbooks%2Fcut.fb2.info").toPath(), new byte[0]);
        assertNull(TextFileCachedBook.get("/books/cut.fb2", context, hub, null));
        assertFalse(TextFileCachedBook.exists("/books/cut.fb2", context));
    }

    @Test
    public void fileBeingStoredIsNotRead() throws Exception {
        final FB2Book original = fb2();
        TextFileCachedBook.store(original, "/books/busy.fb2", context);
        final CountDownLatch writing = new CountDownLatch(1);
        final CountDownLatch release = new CountDownLatch(1);
        // A book whose last element is slow to hand over, so the store is caught halfway.
        final Book slow = (Book) Proxy.newProxyInstance(Book.class.getClassLoader(), new Class<?>[]{Book.class}, (proxy, method, args) -> {
            if (method.getName().equals("getElement") && (Integer) args[0] == original.getElementCount() - 1) {
                writing.countDown();
                release.await();
            }
            return method.invoke(original, args);
        });
        // store runs on its own thread so the main thread can probe the cache while that store is
        // blocked.
        Thread thread = new Thread(() -> TextFileCachedBook.store(slow, "/books/busy.fb2", context));
        thread.start();
        writing.await();
        // An entry for this path already exists from the store above, so the null result shows
        // that a store in progress hides even an older complete copy. Once the store is released
        // and the thread joined, tryGet finds the entry.
        assertNull(TextFileCachedBook.tryGet("/books/busy.fb2", context, hub, null));
        release.countDown();
        thread.join();
        assertNotNull(TextFileCachedBook.tryGet("/books/busy.fb2", context, hub, null));
    }
}
