/*
 * Drives the store screens of MainActivity against a catalog server started by TestBooks: search,
 * book details, the login dialog, the user's folders, and downloading and opening an owned book.
 * It also calls LitresNetwork's private parsers, its download, and LitresLoader directly. setUp
 * starts the server, ends any session on the shared LitresNetwork instance so each test begins
 * signed out, and launches the activity. The helpers click through the UI and then wait with
 * TestBooks.idle or waitFor, because replies arrive asynchronously.
 */
package luck.technology.litres;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import catalogstub.CatalogServer;
import com.sun.net.httpserver.HttpServer;
import luck.technology.easyreader.MainActivity;
import luck.technology.easyreader.R;
import luck.technology.easyreader.TestBooks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The store screens, shown the way the app shows them, against the catalog stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class StoreTest {
    /**
     * Lets tests grant a user ownership of a book id before or between requests.
     */
    private CatalogServer server;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        server = TestBooks.server();
        // LitresNetwork is a single shared instance, so a session left by one test would otherwise
        // carry into the next.
        LitresNetwork.getInstance().exit();
        activity = TestBooks.start(null).get();
    }

    /**
     * Opens the search action and submits the query, then waits until the list in the fragment
     * container has an adapter, meaning results have arrived.
     */
    private ListView search(String query) {
        activity.findViewById(R.id.action_search).performClick();
        TestBooks.idle();
        TestBooks.find(activity.getWindow().getDecorView(), SearchView.class).setQuery(query, true);
        TestBooks.idle();
        final SearchFragment fragment = (SearchFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        final ListView list = (ListView) fragment.getView().findViewById(R.id.listView);
        TestBooks.waitFor(() -> list.getAdapter() != null);
        return list;
    }

    /** Searches, opens the first result and returns its details screen. */
    private BookInfoFragment details(String query) {
        ListView list = search(query);
        // Clicking the first row replaces the search screen with the book details in the same
        // container.
        list.performItemClick(list.getChildAt(0), 0, 0);
        TestBooks.idle();
        return (BookInfoFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /**
     * Fills the latest dialog's fields, presses the positive button, and waits until that button
     * is enabled again, which these tests treat as the login having finished.
     */
    private AlertDialog login(String login, String password) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.loginEdit)).setText(login);
        ((EditText) dialog.findViewById(R.id.passwordEdit)).setText(password);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestBooks.waitFor(() -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        return dialog;
    }

    private View view(BookInfoFragment fragment, int id) {
        return fragment.getView().findViewById(id);
    }

    @Test
    public void searchShowsResultsOrNoResults() {
        // The mixed-case query still finds one book. The cover is loaded later, so the test waits
        // for the row's drawable.
        final ListView list = search("TOLSTOY war");
        assertEquals(1, list.getAdapter().getCount());
        final View row = list.getChildAt(0);
        assertEquals("Lev Nikolaevich Tolstoy", ((TextView) row.findViewById(R.id.text1)).getText().toString());
        assertEquals("War and Peace", ((TextView) row.findViewById(R.id.text2)).getText().toString());
        TestBooks.waitFor(() -> ((ImageView) row.findViewById(R.id.image)).getDrawable() != null);

        // The search screen is popped first so the second search opens a fresh fragment.
        activity.getSupportFragmentManager().popBackStackImmediate();
        TestBooks.idle();
        ListView empty = search("no such book");
        assertEquals(0, empty.getAdapter().getCount());
        assertEquals(View.VISIBLE, empty.getEmptyView().getVisibility());
    }

    @Test
    public void detailsWithoutSessionOfferLogin() {
        BookInfoFragment fragment = details("treasure");
        // The details screen shows each author name on its own line and the price with two
        // decimals. With no session, only the login button is visible.
        assertEquals("Robert\nLouis\nStevenson", ((TextView) view(fragment, R.id.textViewAuthor)).getText().toString());
        assertEquals("Treasure Island", ((TextView) view(fragment, R.id.textViewTitle)).getText().toString());
        assertEquals("Pirates, a map and buried gold.", ((TextView) view(fragment, R.id.textViewAnnotation)).getText().toString());
        assertEquals("99.00", ((TextView) view(fragment, R.id.textViewPrice)).getText().toString());
        assertEquals(View.VISIBLE, view(fragment, R.id.buttonLogin).getVisibility());
        assertEquals(View.GONE, view(fragment, R.id.buttonBuy).getVisibility());
        assertEquals(View.GONE, view(fragment, R.id.buttonRead).getVisibility());

        // A cancelled login turns the login button back on.
        view(fragment, R.id.buttonLogin).performClick();
        TestBooks.idle();
        // The login button stays disabled while the dialog is open.
        assertFalse(view(fragment, R.id.buttonLogin).isEnabled());
        ShadowDialog.getLatestDialog().cancel();
        TestBooks.idle();
        assertTrue(view(fragment, R.id.buttonLogin).isEnabled());
    }

    @Test
    public void loginIsRememberedAndBuyOpensStorePage() {
        final BookInfoFragment fragment = details("treasure");
        view(fragment, R.id.buttonLogin).performClick();
        TestBooks.idle();
        login("reader", "secret");
        // A successful login sets a non-empty session id. The book is not owned, so Buy appears
        // while Login and Read are hidden.
        String sid = LitresNetwork.getInstance().getSid();
        assertFalse(sid.isEmpty());
        TestBooks.waitFor(() -> view(fragment, R.id.buttonBuy).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, view(fragment, R.id.buttonLogin).getVisibility());
        assertEquals(View.GONE, view(fragment, R.id.buttonRead).getVisibility());

        // The saved credentials sign in again by themselves, with a fresh session.
        LitresNetwork.getInstance().exit();
        AuthDialogFragment.show("", fragment);
        TestBooks.waitFor(() -> !LitresNetwork.getInstance().getSid().isEmpty());
        assertNotEquals(sid, LitresNetwork.getInstance().getSid());
        // No log message may contain the password or the session id.
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            assertFalse(item.msg, item.msg.contains("secret") || item.msg.contains(sid));
        }

        // Buy opens a web view that loads the browser URL LitresNetwork builds for this screen's
        // bookInfo argument.
        view(fragment, R.id.buttonBuy).performClick();
        TestBooks.idle();
        WebViewFragment web = (WebViewFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        assertEquals(LitresNetwork.getInstance().getUrlForBrowser(fragment.getArguments().<BookInfo>getParcelable("bookInfo")),
                shadowOf((WebView) web.getView()).getLastLoadedUrl());
    }

    @Test
    public void wrongLoginShowsFailureAndForgetsCredentials() {
        BookInfoFragment fragment = details("treasure");
        view(fragment, R.id.buttonLogin).performClick();
        TestBooks.idle();
        login("reader", "secret");
        // The first login saves the credentials. The session is ended and the credentials are
        // cleared, so show() opens the dialog again for a manual attempt.
        LitresNetwork.getInstance().exit();
        AuthDialogFragment.clearCredential(activity);
        AuthDialogFragment.show("", fragment);
        TestBooks.idle();
        // A wrong password keeps the dialog open with the failure message and no session, and the
        // "login" entry in the class-named preferences is gone.
        AlertDialog dialog = login("reader", "wrong");
        assertTrue(dialog.isShowing());
        assertEquals("", LitresNetwork.getInstance().getSid());
        assertEquals(activity.getString(R.string.litres_auth_fail),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertNull(activity.getSharedPreferences(AuthDialogFragment.class.getSimpleName(), Context.MODE_PRIVATE).getString("login", null));
    }

    @Test
    public void cancelledLoginLeavesTheScreen() {
        // Opening the folders screen with no session brings up the login dialog; cancelling it
        // removes the screen, leaving the container empty.
        activity.getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, new MyFoldersFragment()).addToBackStack(null).commit();
        TestBooks.idle();
        ShadowDialog.getLatestDialog().cancel();
        TestBooks.idle();
        assertNull(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container));
    }

    @Test
    public void myFoldersLoadAfterLogin() {
        // After login, loader 0 of the folders screen finishes: the progress bar is gone, with
        // HTTP 200 and no error.
        activity.getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, new MyFoldersFragment()).addToBackStack(null).commit();
        TestBooks.idle();
        login("reader", "secret");
        final MyFoldersFragment fragment = (MyFoldersFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        TestBooks.waitFor(() -> fragment.getView().findViewById(R.id.progressBar).getVisibility() == View.GONE);
        LitresLoader<?> loader = (LitresLoader<?>) fragment.getLoaderManager().getLoader(0);
        assertEquals(200, loader.getHttpCode());
        assertNull(loader.getError());
    }

    @Test
    public void readDownloadsOwnedBookAndOpensIt() {
        // The grant comes before login, so details show Read instead of Buy. Reading downloads
        // "doc-war.fb2.zip" into the cache and opens the book.
        server.grant("reader", "1001");
        final BookInfoFragment fragment = details("war and peace");
        view(fragment, R.id.buttonLogin).performClick();
        TestBooks.idle();
        login("reader", "secret");
        TestBooks.waitFor(() -> view(fragment, R.id.buttonRead).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, view(fragment, R.id.buttonBuy).getVisibility());
        view(fragment, R.id.buttonRead).performClick();
        TestBooks.waitForBook(activity);
        assertEquals("War and Peace  L. N. Tolstoy", activity.getTitle().toString());
        assertTrue(new File(activity.getCacheDir(), "doc-war.fb2.zip").isFile());
    }

    @Test
    public void failedDownloadCanBeRetried() {
        final BookInfoFragment fragment = details("war and peace");
        view(fragment, R.id.buttonLogin).performClick();
        TestBooks.idle();
        login("reader", "secret");
        TestBooks.waitFor(() -> view(fragment, R.id.buttonBuy).getVisibility() == View.VISIBLE);
        // Read is clicked although it is hidden. The server refuses the unowned book and a toast
        // reports it; after the grant, the same button succeeds, so one failure does not block a
        // retry.
        view(fragment, R.id.buttonRead).performClick();
        TestBooks.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Access to the book is denied", ShadowToast.getTextOfLatestToast());
        server.grant("reader", "1001");
        view(fragment, R.id.buttonRead).performClick();
        TestBooks.waitForBook(activity);
        assertEquals("War and Peace  L. N. Tolstoy", activity.getTitle().toString());
    }

    @Test
    public void downloadKeepsOnlyWholeZips() throws Exception {
        // The local HttpServer listens on a free port. Each reply is a zip of 100 zero bytes sent
        // with length 0, which is chunked. For id=cut the handler throws after flushing, so the
        // body ends abnormally.
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "application/zip; name=book.zip");
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write(new byte[100]);
            exchange.getResponseBody().flush();
            if (exchange.getRequestURI().getQuery().contains("id=cut")) {
                throw new IOException("connection lost");
            }
            exchange.close();
        });
        http.start();
        // The litres.server property is set to this server's address before any download request
        // is made.
        System.setProperty("litres.server", "http://127.0.0.1:" + http.getAddress().getPort());
        try {
            BookInfo bookInfo = new BookInfo();
            bookInfo.hubId = "1";
            for (String id : new String[] {"cut", "whole"}) {
                bookInfo.id = id;
                AtomicReference<Object> result = new AtomicReference<>();
                LitresNetwork.getInstance().getBook(bookInfo, activity.getCacheDir(), listener(result));
                TestBooks.waitFor(() -> result.get() != null);
                File file = new File(activity.getCacheDir(), id + ".fb2.zip");
                // For "whole", the file must exist and the result must be its path. For "cut", a
                // file left on disk would be compared with null and fail, so no file may remain,
                // and the result is an IOException.
                assertEquals(id.equals("whole") ? file.getAbsolutePath() : null, file.isFile() ? result.get() : null);
                assertEquals(id.equals("cut"), result.get() instanceof IOException);
            }
        } finally {
            http.stop(0);
        }
    }

    @Test
    public void loaderReportsOnlyTheLastOutcome() throws Exception {
        // Calling the listener directly shows that each outcome clears the previous one: an error
        // resets the HTTP code to -1, and a later response clears the error.
        LitresLoader<String> loader = new LitresLoader<>(activity, null);
        loader.listener.onResponse(200, "ok");
        loader.listener.onError(new IOException("offline"));
        assertEquals(-1, loader.getHttpCode());
        loader.listener.onResponse(500, null);
        assertNull(loader.getError());
    }

    @Test
    public void indentedResponsesParse() throws Exception {
        // The newlines and indentation between elements must be skipped. Nested folders and genres
        // are not counted at the top level, so each list has one entry.
        assertEquals(1, parse("parseFolders", "<catalit-folders>\n  <folder id=\"1\" title=\"Mine\">\n    <folder id=\"2\"/>\n  </folder>\n</catalit-folders>").size());
        assertEquals(1, parse("parseGenres", "<catalit-genres>\n  <genre title=\"Fiction\">\n    <genre id=\"101\" title=\"Prose\" token=\"prose\"/>\n  </genre>\n</catalit-genres>").size());
        assertEquals(1, parse("parseBooks", "<catalit-fb2-books>\n  <fb2-book hub_id=\"1\" cover_preview=\"p\" cover=\"c\"/>\n</catalit-fb2-books>").size());
    }

    private static List<?> parse(String method, String xml) throws Exception {
        // The parsers are private and take an InputStream. Any exception they throw reaches the
        // caller wrapped in an InvocationTargetException.
        Method parse = LitresNetwork.class.getDeclaredMethod(method, java.io.InputStream.class);
        parse.setAccessible(true);
        return (List<?>) parse.invoke(LitresNetwork.getInstance(), new ByteArrayInputStream(xml.getBytes("UTF-8")));
    }

    @Test
    public void genresAndFoldersFromTheServer() throws Exception {
        final AtomicReference<Object> result = new AtomicReference<>();
        // Genres load without a session: two folders, and the second genre of the first folder has
        // id 102 and token "adventure".
        LitresNetwork.getInstance().getGenres(listener(result));
        TestBooks.waitFor(() -> result.get() != null);
        @SuppressWarnings("unchecked") List<Genre.Folder> folders = (List<Genre.Folder>) result.get();
        assertEquals(2, folders.size());
        assertEquals("Fiction", folders.get(0).title);
        assertEquals(102, folders.get(0).genres.get(1).getId());
        assertEquals("adventure", folders.get(0).genres.get(1).token);

        // Without a session the server answers with the authorization-failed root.
        result.set(null);
        // Folders need a session, so the request ends in onError with an AuthFailException.
        LitresNetwork.getInstance().getFolders(listener(result));
        TestBooks.waitFor(() -> result.get() != null);
        assertTrue(result.get() instanceof LitresNetwork.AuthFailException);
    }

    @Test
    public void bookWithoutRequiredAttributeFailsToParse() throws Exception {
        // A book with no cover_preview and a genre with no attributes must each make their parser
        // throw an IOException.
        String[][] cases = {{"parseBooks", "<catalit-fb2-books><fb2-book hub_id=\"1\" cover=\"c\"/></catalit-fb2-books>"},
                {"parseGenres", "<catalit-genres><genre/></catalit-genres>"}};
        for (String[] c : cases) {
            try {
                parse(c[0], c[1]);
                throw new AssertionError("parsed");
            } catch (InvocationTargetException e) {
                assertTrue(e.getCause() instanceof IOException);
            }
        }
    }

    /**
     * The response and any error share one reference, so waitFor stops on whichever arrives first.
     */
    private static <T> LitresNetwork.ResponseListener<T> listener(final AtomicReference<Object> result) {
        return new LitresNetwork.ResponseListener<T>() {
            @Override
            public void onResponse(int code, T response) {
                result.set(response);
            }

            @Override
            public void onError(IOException e) {
                result.set(e);
            }
        };
    }
}
