/*
 * Opens an FB2 file through a VIEW intent and checks the activity title and the text shown on the
 * book page. The title joins the book title and the author's initials, with a double space between
 * them.
 */
package luck.technology.easyreader;

import android.net.Uri;
import android.widget.ListView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void viewIntentOpensBook() throws Exception {
        // The file lies in a temporary folder outside any saved library folder, so only the intent
        // can open it.
        File book = TestBooks.write(new File(tmp.getRoot(), "books/war.fb2"), TestBooks.fb2("War and Peace", "Well, Prince, so Genoa and Lucca."));
        MainActivity activity = TestBooks.start(Uri.fromFile(book)).get();
        TestBooks.waitForBook(activity);
        assertEquals("War and Peace  L. N. Tolstoy", activity.getTitle().toString());
        ListView list = TestBooks.bookList(activity);
        // The first paragraph is looked for in the list's second row.
        assertTrue(TestBooks.rowText(list.getChildAt(1)).contains("Well, Prince, so Genoa and Lucca."));
    }
}
