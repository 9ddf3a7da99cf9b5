/*
 * Robolectric unit tests check single rules of the reader on the application context, without
 * starting an activity: the binary store's spill to files, zip and folder-scan filters, color
 * cycling, pinch clamping, page-band detection and ContentValues built from fields. Only tmp and
 * context are shared. list(), block() and text() build a ListView measured and laid out at
 * 300x400, so PagesDetector can read real child positions.
 */
package luck.technology.easyreaderlib;

import android.app.ActivityManager;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import luck.technology.easyreader.TestBooks;
import luck.technology.easyreaderlib.dom.BookElement;
import luck.technology.easyreaderlib.dom.textfilecache.TextFileCachedBookElement;
import luck.technology.easyreaderlib.util.Binary;
import luck.technology.easyreaderlib.util.ContentUtils;
import luck.technology.easyreaderlib.util.FolderListUtils;
import luck.technology.easyreaderlib.widget.PagesDetector;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The rules the reader's jobs rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void hubSpillsToFileAndReadsBack() throws Exception {
        // The spill folder is kept per process; this test's application has its own.
        java.lang.reflect.Field cacheDir = Binary.class.getDeclaredField("sCacheDir");
        // The static field is set to null through reflection, so the hub has no spill folder left
        // from earlier tests.
        cacheDir.setAccessible(true);
        cacheDir.set(null, null);
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        // 2000 bytes of available memory gives a hub maximum of 100, one twentieth.
        info.availMem = 20 * 100;
        shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(info);
        Binary.Hub hub = Binary.getHub(context);
        assertEquals(100, hub.getMaxSize());
        byte[] data = new byte[300];
        // 300 bytes, over the 100-byte maximum. Values wrap past 127, so the array is not uniform.
        for (int i = 0; i < data.length; i++) data[i] = (byte) i;
        Binary binary = hub.newBinary(data);
        File dir = new File(context.getCacheDir(), context.getPackageName());
        // The oversized binary spilled into exactly one file under cacheDir/packageName, and reads
        // back unchanged.
        assertEquals(1, dir.listFiles().length);
        assertArrayEquals(data, binary.getBytes());
        // Base64 input with DEFAULT flags (0) decodes to the same bytes.
        assertArrayEquals(data, hub.newBinary(android.util.Base64.encodeToString(data, 0)).getBytes());

        // What was cleared no longer counts, so a small binary stays in memory.
        hub.clear();
        hub.newBinary(new byte[80]);
        // 80 bytes is under the 100 maximum, so no file is written. An empty folder also shows
        // clear removed the earlier spill file.
        assertEquals(0, dir.listFiles().length);

        // A spill that can't be written keeps the data in memory.
        cacheDir.set(null, new File(dir, "missing/none"));
        // Pointed at a nested folder that does not exist, the hub still returns the full data.
        assertArrayEquals(data, hub.newBinary(data).getBytes());
    }

    @Test
    public void zipWithoutFb2IsRefused() throws Exception {
        // The archive holds only a text file, so there is no FB2 entry to open.
        File zip = TestBooks.zip(new File(tmp.getRoot(), "other.zip"), "readme.txt", "no book here");
        try {
            new Fb2ZipUriStreamFactory(context).newInputStream(Uri.fromFile(zip));
            fail("opened a zip without a book");
        } catch (Exception e) {
            // Any exception passes the catch, so the message check is what ties the failure to the
            // missing FB2 entry.
            assertEquals("wrong fb2+zip file", e.getMessage());
        }
    }

    @Test
    public void folderScanSkipsAndroidAndMatchesExtensions() throws Exception {
        File root = tmp.getRoot();
        // Extensions match regardless of case, since Book.FB2 is counted.
        File plain = TestBooks.write(new File(root, "a/Book.FB2"), "x");
        // Nested folders are scanned, and a two-part extension such as fb2.zip matches.
        File zipped = TestBooks.write(new File(root, "b/c/book.fb2.zip"), "x");
        // Anything under an Android folder is skipped.
        TestBooks.write(new File(root, "Android/data/hidden.fb2"), "x");
        TestBooks.write(new File(root, "a/book.zip"), "x");
        // book.zip and book.fb2.txt match neither extension, so the scan finds exactly 2 files.
        TestBooks.write(new File(root, "a/book.fb2.txt"), "x");
        List<File> files = FolderListUtils.getFiles(root, "fb2", "fb2.zip");
        assertEquals(2, files.size());
        assertTrue(files.containsAll(Arrays.asList(plain, zipped)));
        // A root that does not exist gives an empty list, not an error.
        assertTrue(FolderListUtils.getFiles(new File(root, "missing"), "fb2").isEmpty());

        FolderListUtils.setFolders(Arrays.asList(new File(root, "a"), new File(root, "b")), context);
        // Folders read back equal and in the order they were saved.
        assertEquals(Arrays.asList(new File(root, "a"), new File(root, "b")), FolderListUtils.getFolders(context));
    }

    @Test
    public void colorModesCycle() {
        // The cycle runs from black on white to white on black to old paper, then back to black on
        // white.
        BookFragment.ColorMode mode = BookFragment.ColorMode.getDefault();
        assertEquals(BookFragment.ColorMode.BLACK_ON_WHITE, mode);
        assertEquals(Color.WHITE, mode.getBgColor());
        mode = mode.next();
        assertEquals(Color.WHITE, mode.getTextColor());
        assertEquals(Color.BLACK, mode.getBgColor());
        mode = mode.next();
        assertEquals(BookFragment.ColorMode.OLD_PAPER, mode);
        assertEquals(0xfffaebd7, mode.getBgColor());
        assertEquals(BookFragment.ColorMode.BLACK_ON_WHITE, mode.next());
    }

    /**
     * Pinch scale carries over between gestures and is clamped to between 0.4 and 5.
     */
    @Test
    public void pinchScaleIsClamped() {
        final List<Float> scales = new ArrayList<>();
        EROnTouchListener listener = new EROnTouchListener() {
            @Override
            public void resize(float textScale, float x, float y, boolean tap) {
                scales.add(textScale);
            }
        };
        pinch(listener, 100, 1000);
        pinch(listener, 1000, 10);
        pinch(listener, 100, 150);
        // 100 to 1000 is ×10, clamped to 5. Then ×0.01 gives 0.05, clamped to 0.4. Then 0.4 × 1.5
        // gives 0.6.
        assertEquals(Arrays.asList(5f, 0.4f, 0.6f), scales);
    }

    /**
     * The view passed to onTouch is null.
     */
    private static void pinch(EROnTouchListener listener, float from, float to) {
        long t = SystemClock.uptimeMillis();
        listener.onTouch(null, MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 0, 0, 0));
        for (float distance : new float[]{from, to}) {
            MotionEvent.PointerProperties[] props = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
            MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
            props[1].id = 1;
            // Pointer 0 stays at the origin and pointer 1 sits distance px below it, so the
            // spacing equals distance.
            coords[1].y = distance;
            listener.onTouch(null, MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
        }
        listener.onTouch(null, MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 0, 0, 0));
    }

    /** A list of the given rows, laid out 400 px high. */
    private ListView list(final View... rows) {
        ListView listView = new ListView(context);
        // With no divider, rows stack edge to edge, so each top is the sum of the heights above
        // it.
        listView.setDivider(null);
        listView.setAdapter(new BaseAdapter() {
            @Override public int getCount() { return rows.length; }
            @Override public Object getItem(int position) { return rows[position]; }
            @Override public long getItemId(int position) { return position; }
            @Override public View getView(int position, View convertView, ViewGroup parent) { return rows[position]; }
        });
        // Measuring and laying out at exactly 300x400 creates positioned children without a
        // window.
        listView.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        listView.layout(0, 0, 300, 400);
        return listView;
    }

    private View block(int height) {
        View view = new View(context);
        // A fixed-height row, used as a block the detector cannot split.
        view.setLayoutParams(new AbsListView.LayoutParams(300, height));
        return view;
    }

    private View text(int lines) {
        // JSON for a type-0 text element with index 1 and one run of text.
        StringBuilder json = new StringBuilder("{\"type\":0,\"index\":1,\"richText\":[{\"text\":\"");
        // Writes the escape \n into the JSON, which decodes to a newline, so the text has the
        // given number of lines.
        for (int i = 0; i < lines; i++) json.append("line\\n");
        TextPresenter presenter = new TextPresenter();
        BookElement element = new TextFileCachedBookElement(json.append("\"}]}").toString(), Binary.getHub(context));
        View view = presenter.getView(element, context);
        // loadData fills the text view, so line bounds exist when the detector reads them.
        presenter.loadData(view, element, false, 0);
        return view;
    }

    @Test
    public void pagesDetectorFindsLineBounds() {
        // Bands are 20 px deep: the top band covers 0 to 20 and the bottom band 380 to 400.
        PagesDetector detector = new PagesDetector(20);
        // Blocks: the one cut by the bottom band starts the next page, the one cut by the top band
        // ends the previous one.
        detector.detect(list(block(10), block(50), block(300), block(100)));
        // Block tops fall at 0, 10, 60 and 360. The 50 px block spans 10 to 60 across the top
        // band, so topY is its bottom, 60. The 100 px block starts at 360 and crosses the bottom
        // band, so bottomY is its top, 360.
        assertEquals(60, detector.getTopY(), 0);
        assertEquals(360, detector.getBottomY(), 0);

        // One element taller than the page: the bands themselves.
        detector.detect(list(block(15), block(340), block(100)));
        assertEquals(20, detector.getTopY(), 0);
        // No block edge can serve, so the band edges are used: 20 and 400 − 20 = 380.
        assertEquals(380, detector.getBottomY(), 0);
        detector.detect(list(block(1000)));
        assertEquals(20, detector.getTopY(), 0);
        assertEquals(380, detector.getBottomY(), 0);

        // A text row counts line by line.
        View row = text(20);
        // The text row starts at 300, so lines below 380 − 300 = 80 px of the row fall into the
        // bottom band.
        ListView listView = list(block(300), row);
        detector.detect(listView);
        android.graphics.Rect bounds = new android.graphics.Rect();
        luck.technology.booktext.BookTextView textView = ((TextPresenter.ViewHolder) row.getTag()).bookTextView;
        textView.getLineBounds(0, bounds);
        float lineHeight = bounds.height();
        // The index of the line at row offset 80 is the offset past the first line's top, divided
        // by the line height.
        int line = (int) ((380 - 300 - bounds.top) / lineHeight);
        textView.getLineBounds(line, bounds);
        // bottomY is the top of that line, moved into list coordinates by the row's 300 px start,
        // and lies past 300, so the row is split between lines.
        assertEquals(300 + bounds.top, detector.getBottomY(), 0);
        assertTrue(detector.getBottomY() > 300);
    }

    /**
     * Holds one field of each kind the test needs: an int, a String, a transient, a boolean and a
     * List.
     */
    static class Record {
        int count = 3;
        String name = "book";
        transient String skipped = "x";
        boolean read = true;
        List<String> unsupported = new ArrayList<>();
    }

    @Test
    public void contentValuesFromFields() {
        // With no mapping, int, String and boolean fields become values under their own names.
        ContentValues all = ContentUtils.values(new Record());
        assertEquals(Integer.valueOf(3), all.getAsInteger("count"));
        assertEquals("book", all.getAsString("name"));
        assertEquals(Boolean.TRUE, all.getAsBoolean("read"));
        // Transient fields and fields of unsupported types such as List are left out.
        assertFalse(all.containsKey("skipped"));
        assertFalse(all.containsKey("unsupported"));

        // A mapping picks fields by name and stores them under new keys, so only name is included,
        // as "title".
        ContentValues mapped = ContentUtils.values(new Record(), "{\"name\":\"title\"}");
        assertEquals(1, mapped.size());
        assertEquals("book", mapped.getAsString("title"));
        try {
            ContentUtils.values(new Record(), "{\"missing\":\"x\"}");
            fail("no such field");
        } catch (RuntimeException expected) {
            // A mapped name with no matching field surfaces as a RuntimeException wrapping
            // NoSuchFieldException.
            assertTrue(expected.getCause() instanceof NoSuchFieldException);
        }
        try {
            // Malformed mapping JSON is rejected with an IllegalArgumentException.
            ContentUtils.values(new Record(), "{not json");
            fail("bad json");
        } catch (IllegalArgumentException expected) {
        }
    }
}
