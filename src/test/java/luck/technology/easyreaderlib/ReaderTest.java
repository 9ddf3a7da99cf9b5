/*
 * Robolectric tests drive MainActivity as a reader would, mostly on an FB2 book written into a
 * temporary folder, and check the state each action leaves behind. open() starts the activity,
 * waits for the book and caches the controller, activity, BookFragment and its list view in
 * fields. Every gesture helper below reads those fields, so open must run first, and reopening
 * replaces them. Each helper drains the main looper before returning, so a test can assert right
 * after it. Results are read from the fragment's fields, the list position string from
 * TestBooks.position, shared preferences, and Robolectric shadows for toasts, dialogs, the
 * clipboard and started activities.
 */
package luck.technology.easyreaderlib;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.provider.OpenableColumns;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileNotFoundException;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;

import luck.technology.booktext.BookTextView;
import luck.technology.easyreader.MainActivity;
import luck.technology.easyreader.R;
import luck.technology.easyreader.TestBooks;
import luck.technology.easyreaderlib.dom.BookElement;
import luck.technology.easyreaderlib.dom.RichText;
import luck.technology.easyreaderlib.dom.textfilecache.TextFileCachedBook;
import luck.technology.easyreaderlib.util.FolderListUtils;
import luck.technology.easyreaderlib.widget.BookPagesView;
import luck.technology.htmltableview.HTMLTableView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The reader's jobs, through MainActivity and the book page as the app joins them.
 */
@RunWith(RobolectricTestRunner.class)
public class ReaderTest {
    /**
     * A fresh root per test keeps book files apart. Their paths also key the bookmark and
     * saved-position preferences, so tests never see one another's entries.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Set by open() and replaced on every reopen, so a reference kept from before a reopen points
     * at the old activity.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    /**
     * The fragment found in the activity after loading; tests read its fields (textSize,
     * colorMode, mode, defOffset, dataPool) directly.
     */
    private BookFragment book;
    /**
     * The fragment's list, where each adapter position is one book element.
     */
    private ListView list;

    private File write(String name, String title) throws Exception {
        // Every book written here carries the same one paragraph, which copiesSelectedParagraph
        // checks by its ending.
        return TestBooks.write(new File(tmp.getRoot(), name), TestBooks.fb2(title, "Well, Prince, so Genoa and Lucca."));
    }

    private void open(Uri uri) {
        // The fragment and list are looked up only after waitForBook returns, so the cached fields
        // refer to the loaded book's views.
        controller = TestBooks.start(uri);
        activity = controller.get();
        TestBooks.waitForBook(activity);
        book = FragmentFinder.findBookFragment(activity);
        list = book.listView;
    }

    private File openNew(String title) throws Exception {
        File file = write(title + ".fb2", title);
        open(Uri.fromFile(file));
        return file;
    }

    private void prefs(String key, boolean value) {
        // commit() writes synchronously, so the value is in place before the next step reads it.
        org.robolectric.RuntimeEnvironment.getApplication().getSharedPreferences("prefs", Context.MODE_PRIVATE).edit().putBoolean(key, value).commit();
    }

    /** The activity's menu, prepared as the app prepares it, with the item chosen. */
    private Menu select(int itemId) {
        Menu menu = new RoboMenu(activity);
        // Inflating alone is not enough: onPreparePanel lets the activity set item titles for the
        // current state, which the pinch test reads back from the returned menu.
        activity.getMenuInflater().inflate(R.menu.main, menu);
        activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
        // The item is chosen on the prepared menu, and the menu is returned so a test can check a
        // title changed by the prepare step.
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(itemId));
        TestBooks.idle();
        return menu;
    }

    private void key(int keyCode) {
        // A full press, down then up, is sent before the looper is drained.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        TestBooks.idle();
    }

    private void tap(View view, float x, float y) {
        // Both events share one timestamp, so the pair forms a single tap at view-relative (x, y).
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
        TestBooks.idle();
    }

    private void longPress(int position) {
        // The listener is called directly. The child index is the adapter position minus the first
        // visible position, so only on-screen rows work; for any other position getChildAt returns
        // null.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(position - list.getFirstVisiblePosition()), position, 0);
        TestBooks.idle();
    }

    private void click(int position) {
        // Uses the same on-screen child lookup as longPress, and goes through performItemClick so
        // the list's own click listener runs.
        list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, 0);
        TestBooks.idle();
    }

    private View row(int position) {
        // For example, position 5 with first visible position 3 gives child 2.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    /** Touches the row's text where its link is, as a finger would before the tap reaches the list. */
    private void touchLink(int position) {
        BookTextView textView = (BookTextView) row(position).findViewById(R.id.bookTextView);
        // Scans the text view in a 4 px grid, row by row, sending ACTION_DOWN until the view
        // reports a text tag. It stops at the first tagged point. If the row has no link, the
        // whole view is scanned and the tag stays null.
        for (int y = 0; y < textView.getHeight() && textView.getTextTag() == null; y += 4) {
            for (int x = 0; x < textView.getWidth() && textView.getTextTag() == null; x += 4) {
                textView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
            }
        }
    }

    private static String raw(BookElement element) {
        StringBuilder sb = new StringBuilder();
        // Joins the TEXT value of every rich-text run in order, keeping non-breaking spaces and
        // surrounding whitespace.
        for (RichText.Element e : element.getRichText()) sb.append(e.get(RichText.Key.TEXT));
        return sb.toString();
    }

    private static String text(BookElement element) {
        // Non-breaking spaces become plain spaces and the ends are trimmed, so titles compare
        // against ordinary strings.
        return raw(element).replace('\u00a0', ' ').trim();
    }

    /**
     * Serves one book over a content URI. The test sets the static file and type before each open.
     * The provider ignores the URI, so every path under its authority returns the same file.
     */
    public static class BookProvider extends ContentProvider {
        static File file;

        @Override public boolean onCreate() { return true; }
        /**
         * Returned as the MIME type of every URI; null leaves no type to go by.
         */
        static String type;

        @Override public String getType(Uri uri) { return type; }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.SIZE});
            // A single row holding only the size column, filled from the file's current length.
            cursor.addRow(new Object[]{file.length()});
            return cursor;
        }
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Opens the current file read-only.
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        }
        /**
         * Writes are refused: insert returns null and delete and update report zero rows.
         */
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /**
     * Covers the three ways a book arrives: a plain file, a zipped file, and a content URI, with
     * and without a zip MIME type.
     */
    @Test
    public void opensPlainZippedAndContentBooks() throws Exception {
        File plain = write("plain.fb2", "Plain Book");
        open(Uri.fromFile(plain));
        assertEquals("Plain Book  L. N. Tolstoy", activity.getTitle().toString());
        ProgressMonitor monitor = book.dataPool.getProgressMonitor(plain.getPath());
        // After loading, the monitor keyed by the file path stands at the file length for both
        // position and maximum, and the progress bar is gone.
        assertEquals(plain.length(), monitor.getPos());
        assertEquals(plain.length(), monitor.getMax());
        assertEquals(View.GONE, book.getView().findViewById(R.id.progressBar).getVisibility());
        // Progress can be read while a load holds the pool.
        final DataPool pool = book.dataPool;
        // The latch makes sure the background thread holds the pool's monitor before timing
        // starts.
        final CountDownLatch held = new CountDownLatch(1);
        new Thread(() -> {
            synchronized (pool) {
                held.countDown();
                try {
                    // The lock is held for 2 s, twice the 1 s limit asserted below, so a
                    // getProgressMonitor that waited for the lock would fail.
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }
        }).start();
        held.await();
        long start = System.currentTimeMillis();
        pool.getProgressMonitor(plain.getPath());
        // Finishing in under 1 s shows getProgressMonitor does not wait on the pool's lock.
        assertTrue(System.currentTimeMillis() - start < 1000);

        // The archive's only entry is inside.fb2.
        File zipped = TestBooks.zip(new File(tmp.getRoot(), "zipped.fb2.zip"), "inside.fb2", TestBooks.fb2("Zipped Book", "Zipped text."));
        open(Uri.fromFile(zipped));
        assertEquals("Zipped Book  L. N. Tolstoy", activity.getTitle().toString());

        BookProvider.file = write("provided.fb2", "Provided Book");
        // With no MIME type and a URI path without an extension, the provided file still opens as
        // a plain book.
        BookProvider.type = null;
        // Registers the provider under the authority used in the URIs below.
        Robolectric.setupContentProvider(BookProvider.class, "luck.technology.test.books");
        open(Uri.parse("content://luck.technology.test.books/provided"));
        assertEquals("Provided Book  L. N. Tolstoy", activity.getTitle().toString());
        // Row 1 holds the book's paragraph.
        assertTrue(TestBooks.rowText(row(1)).contains("Well, Prince"));

        // A provider's zip type marks an archive whose name does not.
        BookProvider.file = zipped;
        // The archive path has no .zip name, so only this type can mark it as zipped.
        BookProvider.type = "application/zip";
        open(Uri.parse("content://luck.technology.test.books/archive"));
        assertEquals("Zipped Book  L. N. Tolstoy", activity.getTitle().toString());
    }

    /**
     * Opening a file adds its parent folder, here the nested "shelf", to the saved folder list.
     */
    @Test
    public void openedFileFolderJoinsFolderList() throws Exception {
        File file = TestBooks.write(new File(tmp.getRoot(), "shelf/book.fb2"), TestBooks.fb2("Shelf", "Text."));
        open(Uri.fromFile(file));
        assertTrue(FolderListUtils.getFolders(activity).contains(file.getParentFile()));
    }

    /**
     * Checks that the page turns forward and back by tapping the bottom and top bands, the volume
     * keys, and a pager swipe.
     */
    @Test
    public void turnsPagesByBandsKeysAndSwipe() throws Exception {
        openNew("Pages");
        BookPagesView pages = (BookPagesView) book.getView().findViewById(R.id.bookPagesView);
        String start = TestBooks.position(list);
        // 5 px above the bottom edge lies in the bottom band and turns forward; 5 px from the top
        // then turns back.
        tap(pages, 10, pages.getHeight() - 5);
        String next = TestBooks.position(list);
        assertNotEquals(start, next);
        tap(pages, 10, 5);
        assertNotEquals(next, TestBooks.position(list));

        String before = TestBooks.position(list);
        // Volume down and then volume up each move the position.
        key(KeyEvent.KEYCODE_VOLUME_DOWN);
        String down = TestBooks.position(list);
        assertNotEquals(before, down);
        key(KeyEvent.KEYCODE_VOLUME_UP);
        assertNotEquals(down, TestBooks.position(list));

        before = TestBooks.position(list);
        ViewPager pager = (ViewPager) activity.findViewById(R.id.viewPager);
        pager.beginFakeDrag();
        // A left drag of 70% of the width carries the pager past halfway, so it settles on item 1
        // once released.
        pager.fakeDragBy(-pager.getWidth() * 0.7f);
        pager.endFakeDrag();
        // Each frame draws the pager, which moves its settling scroll on.
        for (int i = 0; i < 40; i++) {
            // Forty rounds of computeScroll plus idling let the settling scroll finish before the
            // current item is read.
            pager.computeScroll();
            TestBooks.idle();
        }
        assertEquals(1, pager.getCurrentItem());
        assertNotEquals(before, TestBooks.position(list));

        // A top edge of 0 turns the top band off, even at the very top.
        pages.setTopY(0);
        // false means the view did not consume a touch at y = 0.
        assertFalse(pages.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 0, 0)));
    }

    @Test
    public void unreadableBookStopsProgressAndKeys() throws Exception {
        // The file holds plain text, so loading fails and the activity shows a toast instead of a
        // book.
        controller = TestBooks.start(Uri.fromFile(TestBooks.write(new File(tmp.getRoot(), "broken.fb2"), "not a book")));
        TestBooks.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        TestBooks.idle();
        // With no task left on the main looper, nothing keeps posting progress updates after the
        // failure.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
        // After pause, the content view's key listener, read through the framework's internal
        // ListenerInfo fields, is cleared.
        controller.pause();
        View content = controller.get().findViewById(android.R.id.content);
        assertTrue(ReflectionHelpers.<Object>getField(ReflectionHelpers.getField(content, "mListenerInfo"), "mOnKeyListener") == null);
    }

    /**
     * A two-finger spread doubles the text size. Fixing the size then blocks pinching, and the
     * menu title toggles between release and fix.
     */
    @Test
    public void pinchResizesTextUntilSizeIsFixed() throws Exception {
        openNew("Pinch");
        float size = book.textSize;
        pinch(100, 200);
        // Finger spacing grows from 100 to 200, a factor of 2, so the size doubles within 0.5.
        assertEquals(size * 2, book.textSize, 0.5f);

        Menu menu = select(R.id.action_fix_text_size);
        assertTrue(book.isTextSizeFixed);
        assertEquals(activity.getString(R.string.release_text_size), menu.findItem(R.id.action_fix_text_size).getTitle().toString());
        // A further spread from 100 to 300, a factor of 3, leaves the fixed size unchanged.
        pinch(100, 300);
        assertEquals(size * 2, book.textSize, 0.5f);

        menu = select(R.id.action_fix_text_size);
        assertFalse(book.isTextSizeFixed);
        assertEquals(activity.getString(R.string.fix_text_size), menu.findItem(R.id.action_fix_text_size).getTitle().toString());
    }

    /**
     * The gesture is sent to the list itself, not to the pages view: one finger down, two moves at
     * the given spacings, then up.
     */
    private void pinch(float from, float to) {
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        list.dispatchTouchEvent(twoFingers(t, from));
        list.dispatchTouchEvent(twoFingers(t, to));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 100, 0));
        TestBooks.idle();
    }

    private static MotionEvent twoFingers(long t, float distance) {
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
        for (int i = 0; i < 2; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = 100;
            // Both pointers share x = 100, and the second sits distance px below the first, so
            // their spacing equals distance.
            coords[i].y = 100 + i * distance;
        }
        // pointerCount 2 with x and y precision 1; the other arguments are zero.
        return MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    /**
     * Swapping colors steps through the modes. The chosen mode is saved for the book and comes
     * back after the activity is destroyed and the book reopened.
     */
    @Test
    public void swapsColorsAndKeepsThemAfterReopening() throws Exception {
        File file = openNew("Colors");
        select(R.id.action_swap_colors);
        assertEquals(BookFragment.ColorMode.WHITE_ON_BLACK, book.colorMode);
        assertEquals(android.graphics.Color.BLACK, ((ColorDrawable) list.getBackground()).getColor());
        select(R.id.action_swap_colors);
        assertEquals(BookFragment.ColorMode.OLD_PAPER, book.colorMode);
        // A full teardown, so the next open builds a new activity and fragment.
        controller.pause().stop().destroy();
        open(Uri.fromFile(file));
        assertEquals(BookFragment.ColorMode.OLD_PAPER, book.colorMode);
        select(R.id.action_swap_colors);
        // A third swap after reopening wraps round to black on white.
        assertEquals(BookFragment.ColorMode.BLACK_ON_WHITE, book.colorMode);
    }

    private JSONObject bookmark(File file) throws Exception {
        // Returns "{}" when the book has no bookmark, so getInt("pos") then throws instead of
        // returning a default.
        return new JSONObject(activity.getSharedPreferences("bookmark", Context.MODE_PRIVATE).getString(file.getPath(), "{}"));
    }

    /**
     * With scroll-shown tools turned off, a long press selects, so a selected row can be
     * bookmarked. Without a selection, the current page is bookmarked after a confirm dialog.
     */
    @Test
    public void bookmarksSelectedRowOrConfirmedPageAndReverts() throws Exception {
        // While this preference is true, a long press is ignored (see toolsShowAndHide), and no
        // row could be selected.
        prefs("onScrollShowActionBar", false);
        File file = openNew("Marks");
        longPress(0);
        // The long press on row 0 starts selection; the click then picks row 2, the row that gets
        // bookmarked.
        click(2);
        select(R.id.action_bookmark);
        assertEquals(2, bookmark(file).getInt("pos"));

        // Back leaves selection, and the page then moves away from the bookmark.
        key(KeyEvent.KEYCODE_BACK);
        book.pageChanger.next();
        TestBooks.idle();
        select(R.id.action_revert);
        // Revert brings the bookmarked row 2 back to the fragment's default offset from the top.
        assertEquals((int) book.defOffset, row(2).getTop());

        book.pageChanger.next();
        TestBooks.idle();
        // With nothing selected, the bookmark saves the first visible position, but only once the
        // dialog is confirmed.
        int first = list.getFirstVisiblePosition();
        select(R.id.action_bookmark);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestBooks.idle();
        assertEquals(first, bookmark(file).getInt("pos"));
    }

    /**
     * The contents dialog lists the book's sections. Choosing one and confirming puts that
     * section's row at the default offset.
     */
    @Test
    public void contentsDialogGoesToSection() throws Exception {
        openNew("Contents");
        select(R.id.action_contents);
        final ContentsDialogFragment contents = (ContentsDialogFragment) book.getFragmentManager().findFragmentByTag("contents");
        // Contents load in the background, so the test waits for all 3 entries before reading item
        // 1.
        TestBooks.waitFor(() -> contents.listView.getAdapter().getCount() == 3);
        BookElement chapterTwo = (BookElement) contents.listView.getAdapter().getItem(1);
        assertEquals("Chapter Two", text(chapterTwo));
        contents.listView.performItemClick(contents.listView.getChildAt(1), 1, 1);
        TestBooks.idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestBooks.idle();
        // The list row for a section is found by the element's own index.
        assertEquals((int) book.defOffset, row(chapterTwo.getIndex()).getTop());
    }

    /**
     * A selected paragraph is copied to the clipboard as its raw joined text.
     */
    @Test
    public void copiesSelectedParagraph() throws Exception {
        prefs("onScrollShowActionBar", false);
        openNew("Copy");
        longPress(0);
        click(1);
        select(R.id.action_copy);
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        String copied = clipboard.getPrimaryClip().getItemAt(0).getText().toString();
        // The copy keeps the untrimmed text, non-breaking spaces included, so it is compared with
        // raw() and not text().
        assertEquals(raw((BookElement) list.getAdapter().getItem(1)), copied);
        assertTrue(copied.endsWith("Well, Prince, so Genoa and Lucca."));
    }

    /**
     * A note link opens the notes dialog; a web link starts a VIEW intent. If no app can open it,
     * the tap is ignored and the book stays resumed.
     */
    @Test
    public void noteLinkShowsNoteAndWebLinkStartsView() throws Exception {
        openNew("Links");
        // The touch first sets the row's link tag, so the click that follows is taken as a link
        // tap.
        touchLink(2);
        click(2);
        final NotesDialogFragment notes = (NotesDialogFragment) book.getFragmentManager().findFragmentByTag("notes");
        // The notes list fills in the background; the note text sits at index 1 of its 2 entries.
        TestBooks.waitFor(() -> notes.listView.getAdapter().getCount() == 2);
        assertEquals("The note text.", text((BookElement) notes.listView.getAdapter().getItem(1)));

        touchLink(3);
        click(3);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.parse("http://example.org/"), intent.getData());

        // With no app to open it, the link is ignored.
        shadowOf(activity.getApplication()).checkActivities(true);
        touchLink(3);
        // With activity checking on, Robolectric throws if no activity resolves the intent. The
        // book staying resumed shows the failed launch is absorbed.
        click(3);
        assertTrue(book.isResumed());
    }

    /**
     * With scroll-shown tools on, scrolling up shows the action bar and scrolling down hides it,
     * and a long press changes nothing. With the preference off, a long press shows the tools and
     * back hides them.
     */
    @Test
    public void toolsShowAndHide() throws Exception {
        openNew("Tools");
        // The page is moved first, then the list scrolls down 8 px and back up 8 px.
        book.pageChanger.next();
        TestBooks.idle();
        list.scrollListBy(8);
        TestBooks.idle();
        list.scrollListBy(-8);
        TestBooks.idle();
        assertEquals(BookFragment.Mode.ACTION_BAR_ON, book.mode);
        assertTrue(activity.getActionBar().isShowing());
        list.scrollListBy(8);
        TestBooks.idle();
        assertEquals(BookFragment.Mode.ACTION_BAR_OFF, book.mode);
        assertFalse(activity.getActionBar().isShowing());

        // Long press does nothing while scrolling shows the tools.
        longPress(list.getFirstVisiblePosition());
        assertEquals(BookFragment.Mode.ACTION_BAR_OFF, book.mode);
        controller.pause();
        // The preference changes while paused, so the fragment reads the new value on resume.
        prefs("onScrollShowActionBar", false);
        controller.resume();
        TestBooks.idle();
        longPress(list.getFirstVisiblePosition());
        assertEquals(BookFragment.Mode.ACTION_BAR_ON, book.mode);
        key(KeyEvent.KEYCODE_BACK);
        assertEquals(BookFragment.Mode.ACTION_BAR_OFF, book.mode);
        // Back only hid the tools: the same fragment instance is still shown.
        assertTrue(FragmentFinder.findBookFragment(activity) == book);
    }

    /**
     * Setting the seek bar and pressing the go button jumps the list to that element.
     */
    @Test
    public void seekBarAndGoButtonJump() throws Exception {
        openNew("Seek");
        // Four rows before the end lies below the last visible row, as the next line checks, so
        // the jump has to move the list.
        int target = list.getCount() - 4;
        assertTrue(target > list.getLastVisiblePosition());
        ((SeekBar) book.getView().findViewById(R.id.seekBar)).setProgress(target);
        book.getView().findViewById(R.id.imageButton).performClick();
        TestBooks.idle();
        assertTrue(target >= list.getFirstVisiblePosition() && target <= list.getLastVisiblePosition());
    }

    /**
     * The scroll position is saved on teardown and restored on reopen. A legacy "pos;offset"
     * string is read and then stored back as JSON.
     */
    @Test
    public void positionIsSavedRestoredAndMigrated() throws Exception {
        File file = openNew("Position");
        book.pageChanger.next();
        TestBooks.idle();
        String position = TestBooks.position(list);
        controller.pause().stop().destroy();
        open(Uri.fromFile(file));
        assertEquals(position, TestBooks.position(list));

        File old = write("old.fb2", "Old");
        // The legacy format separates position and offset with a semicolon: position 3, offset -5.
        activity.getSharedPreferences("savedPosition", Context.MODE_PRIVATE).edit().putString(old.getPath(), "3;-5").commit();
        open(Uri.fromFile(old));
        // TestBooks.position reports position and offset joined by a colon, so the legacy value
        // was applied.
        assertEquals("3:-5", TestBooks.position(list));
        JSONObject json = new JSONObject(activity.getSharedPreferences("savedPosition", Context.MODE_PRIVATE).getString(old.getPath(), null));
        // After loading, the same key holds JSON whose pos is 3.
        assertEquals(3, json.getInt("pos"));
    }

    /**
     * Once a book's text cache exists, reopening that book after another serves it from the cache.
     */
    @Test
    public void reopenedBookComesFromTextCache() throws Exception {
        final File first = openNew("Cached");
        // Waits for the cache to be written in the background before switching books.
        TestBooks.waitFor(() -> TextFileCachedBook.exists(first.getPath(), activity));
        activity.openBook(Uri.fromFile(write("other.fb2", "Other")));
        TestBooks.waitFor(() -> activity.getTitle().toString().startsWith("Other"));
        activity.openBook(Uri.fromFile(first));
        TestBooks.waitFor(() -> activity.getTitle().toString().startsWith("Cached"));
        // The pool hands back the cached book type for the reopened URI.
        assertTrue(book.dataPool.getBook(Uri.fromFile(first)) instanceof TextFileCachedBook);
    }

    /**
     * A book with a picture and a table shows the picture as a bitmap and the table as child
     * views, even when two images inside a table cell fail to load.
     */
    @Test
    public void showsPictureAndTable() throws Exception {
        // Two table images can't be read.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        // One image in the table cell points to an undecodable embedded binary, the other to a
        // file URI that does not exist.
        open(Uri.fromFile(TestBooks.write(new File(tmp.getRoot(), "pictures.fb2"), TestBooks.fb2("Pictures", "Text.")
                .replace("<td>1</td>", "<td>1<image l:href=\"#bad\"/><image l:href=\"file:///missing.png\"/></td>")
                .replace("</FictionBook>", "<binary id=\"bad\" content-type=\"image/png\">AAAA</binary></FictionBook>"))));
        // Scrolls row 4, the picture, into view so row() can reach it.
        list.setSelection(4);
        TestBooks.idle();
        ImageView image = (ImageView) row(4).findViewById(R.id.imageView);
        assertTrue(image.getDrawable() instanceof BitmapDrawable);

        // A picture bigger than the whole picture cache is still shown whole.
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        // A very small available-memory figure gives the new presenter a tiny picture cache.
        info.availMem = 2000;
        shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(info);
        PicturePresenter small = new PicturePresenter(activity);
        View picture = small.getView((BookElement) list.getAdapter().getItem(4), activity);
        // Loading into the fresh presenter's view still leaves a bitmap that has not been
        // recycled.
        small.loadData(picture, (BookElement) list.getAdapter().getItem(4), false, 0);
        ImageView smallImage = (ImageView) picture.findViewById(R.id.imageView);
        assertFalse(((BitmapDrawable) smallImage.getDrawable()).getBitmap().isRecycled());
        HTMLTableView table = (HTMLTableView) row(5).findViewById(R.id.tableView);
        // The table row lays out 4 cell views; the first reads "Name".
        assertEquals(4, table.getChildCount());
        assertEquals("Name", ((TextView) table.getChildAt(0)).getText().toString());
    }
}
