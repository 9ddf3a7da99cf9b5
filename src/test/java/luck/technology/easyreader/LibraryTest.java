/*
 * Robolectric tests for the main screen. The first test lists books from two overlapping folders,
 * checks their order and titles, opens one by tapping, and returns with Back. The second submits a
 * store search. The third turns a volume-key option off in SettingsActivity and checks that the
 * open book no longer pages on that key once it resumes.
 */
package luck.technology.easyreader;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.SearchView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;
import java.util.Arrays;

import luck.technology.easyreaderlib.util.FolderListUtils;
import luck.technology.litres.SearchFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The main screen: the library list, the search item and the settings screen.
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void libraryListsNewestFirstAndTapOpensWithoutAddingFolder() throws Exception {
        // The old book sits two folders deep as plain FB2, and the fresh one is zipped. The .txt
        // file has neither accepted extension and must stay out of the list.
        File root = tmp.newFolder("books");
        File shelf = new File(root, "shelf");
        File old = TestBooks.write(new File(shelf, "deep/old.fb2"), TestBooks.fb2("Old Book", "Old text."));
        File fresh = TestBooks.zip(new File(shelf, "fresh.fb2.zip"), "fresh.fb2", TestBooks.fb2("Fresh Book", "Fresh text."));
        TestBooks.write(new File(root, "notes.txt"), "not a book");
        // Giving the fresh book the later modification time puts it first in the list.
        old.setLastModified(1000000000000L);
        fresh.setLastModified(1500000000000L);
        // Overlapping folders: each book is still listed once.
        FolderListUtils.setFolders(Arrays.asList(root, shelf), RuntimeEnvironment.getApplication());

        final MainActivity activity = TestBooks.start(null).get();
        final ListView library = (ListView) activity.findViewById(R.id.library);
        // Two rows show that the text file was skipped and the duplicate removed. Row 1 is matched
        // by its file path, via toString(), and must also show the loaded title.
        TestBooks.waitFor(() -> library.getChildCount() == 2 && library.getAdapter().getItem(1).toString().equals(old.getAbsolutePath())
                && ((android.widget.TextView) library.getChildAt(1)).getText().toString().endsWith("Old Book"));
        assertTrue(((android.widget.TextView) library.getChildAt(0)).getText().toString().endsWith("Fresh Book"));

        library.performItemClick(library.getChildAt(1), 1, 0);
        TestBooks.waitForBook(activity);
        assertTrue(activity.getTitle().toString().startsWith("Old Book"));
        assertEquals(View.GONE, library.getVisibility());
        // A tap opens the book without adding any folder, so the saved list is still exactly root
        // and shelf.
        assertEquals(Arrays.asList(root, shelf), FolderListUtils.getFolders(activity));

        // Popping the only entry empties the back stack, so the library list and the action bar
        // must come back.
        activity.getSupportFragmentManager().popBackStackImmediate();
        TestBooks.idle();
        assertEquals(View.VISIBLE, library.getVisibility());
        assertTrue(activity.getActionBar().isShowing());
    }

    @Test
    public void searchSubmitShowsStoreSearch() throws Exception {
        // The store search needs the catalog server to be running.
        TestBooks.server();
        MainActivity activity = TestBooks.start(null).get();
        activity.findViewById(R.id.action_search).performClick();
        TestBooks.idle();
        SearchView searchView = TestBooks.find(activity.getWindow().getDecorView(), SearchView.class);
        // Passing true submits the query, which reaches onQueryTextSubmit and pushes a
        // SearchFragment.
        searchView.setQuery("tolstoy", true);
        TestBooks.idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof SearchFragment);
    }

    @Test
    public void volumeKeySettingAppliesWhenBookResumes() throws Exception {
        File book = TestBooks.write(new File(tmp.getRoot(), "book.fb2"), TestBooks.fb2("Volume", "Text."));
        ActivityController<MainActivity> controller = TestBooks.start(android.net.Uri.fromFile(book));
        MainActivity activity = controller.get();
        TestBooks.waitForBook(activity);
        ListView list = TestBooks.bookList(activity);

        // With the default setting, volume-down turns the page, so the list position changes.
        String before = TestBooks.position(list);
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        TestBooks.idle();
        assertNotEquals(before, TestBooks.position(list));

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_settings));
        Intent settings = shadowOf(activity).getNextStartedActivity();
        // The main activity is paused and stopped as if the settings screen covered it, so its
        // later resume is a real return.
        controller.pause().stop();
        ActivityController<SettingsActivity> settingsController = Robolectric.buildActivity(SettingsActivity.class, settings).setup();
        CheckBox useVolume = (CheckBox) settingsController.get().findViewById(R.id.useVolumeButtons);
        // The volume option starts checked by default, so one click turns it off and stores false.
        assertTrue(useVolume.isChecked());
        useVolume.performClick();
        settingsController.pause().stop().destroy();
        // The book page reads the options again on resume, so from here on the volume key must
        // leave the list where it is.
        controller.restart().resume();
        TestBooks.idle();

        String after = TestBooks.position(list);
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        TestBooks.idle();
        assertEquals(after, TestBooks.position(list));
    }
}
