/*
 * Shows one book's details, taken from the fragment arguments, loads its cover in the background
 * and picks which of the login, buy and read buttons to show. Three loaders with distinct ids
 * share the fragment's LoaderManager: the cover bitmap (with the fragment itself as callbacks), a
 * search of the user's books by title, and a book download whose file path is passed to
 * MainActivity to open. The myBooks list is the shared state. Only the search callback fills it,
 * and bookIsMine reads it. updateButtons runs again after each search result and each failed
 * login. getBookInfo must run before applyData, since applyData and every later step read the
 * bookInfo field.
 */
package luck.technology.litres;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import luck.technology.easyreader.MainActivity;
import luck.technology.easyreader.R;
import luck.technology.easyreaderlib.util.UIUtils;

public class BookInfoFragment extends Fragment implements LoaderManager.LoaderCallbacks<Bitmap>, View.OnClickListener {
    /**
     * Holds the last successful search result and is replaced as a whole each time. While it is
     * empty, bookIsMine is false, so a logged-in user sees buy rather than read.
     */
    private final List<BookInfo> myBooks = new ArrayList<>();
    /**
     * Null until onCreateView calls getBookInfo, which sets it again from the arguments on every
     * view creation.
     */
    private BookInfo bookInfo;

    private TextView authorTextView, titleTextView, annotationTextView, priceTextView;
    private ImageView coverImageView;
    private Button loginButton, buyButton, readButton;
    private FrameLayout rootView;

    /**
     * Keeping the book in the arguments under "bookInfo" lets it survive when the fragment is
     * re-created. getBookInfo reads back the same key.
     */
    public static BookInfoFragment newInstance(final BookInfo bookInfo) {
        final Bundle args = new Bundle();
        args.putParcelable("bookInfo", bookInfo);
        final BookInfoFragment fragment = new BookInfoFragment();
        fragment.setArguments(args);

        return fragment;
    }

    private BookInfo getBookInfo() {
        final Bundle args = getArguments();
        // The value is also cached in the field, which every other method reads instead of the
        // arguments.
        bookInfo = args.getParcelable("bookInfo");

        return bookInfo;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        getBookInfo();

        // The root is cast to FrameLayout further down, so the layout's root element must be a
        // FrameLayout.
        final View view = inflater.inflate(R.layout.fragment_litres_bookinfo, null);

        authorTextView = (TextView) view.findViewById(R.id.textViewAuthor);
        titleTextView = (TextView) view.findViewById(R.id.textViewTitle);
        annotationTextView = (TextView) view.findViewById(R.id.textViewAnnotation);
        coverImageView = (ImageView) view.findViewById(R.id.imageViewCover);
        priceTextView = (TextView) view.findViewById(R.id.textViewPrice);

        loginButton = (Button) view.findViewById(R.id.buttonLogin);
        buyButton = (Button) view.findViewById(R.id.buttonBuy);
        readButton = (Button) view.findViewById(R.id.buttonRead);

        for (final View v : Arrays.asList(loginButton, buyButton, readButton)) {
            v.setOnClickListener(this);
        }
        rootView = (FrameLayout) view;
        applyData();
        // Resume a book download that was still running
        final Loader loader = getLoaderManager().getLoader(BookDownloader.ID);
        // initLoader with this id then reattaches to the download that is still running instead of
        // starting a second one.
        if (loader != null) {
            actionReadBook();
        }

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // This cast requires the host activity to be an AppCompatActivity.
        final ActionBar actionBar = ((AppCompatActivity)getActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
    }

    private void applyData() {
        final BookInfo bookInfo = this.bookInfo;
        // Joins up to three author parts, adding a newline after the first two only when they are
        // non-empty. For example, {"A", "", "C"} gives "A\nC" and {"A", "B", ""} gives "A\nB\n".
        // The array needs at least three entries.
        authorTextView.setText(
                (!TextUtils.isEmpty(bookInfo.author[0]) ? bookInfo.author[0]+"\n" : "") +
                        (!TextUtils.isEmpty(bookInfo.author[1]) ? bookInfo.author[1]+"\n" : "") +
                        (!TextUtils.isEmpty(bookInfo.author[2]) ? bookInfo.author[2] : ""));
        titleTextView.setText(bookInfo.title);
        annotationTextView.setText(bookInfo.annotation);
        priceTextView.setText(bookInfo.price);

        final Bundle args = new Bundle();
        args.putString(CoverImageLoader.URL, bookInfo.coverUrl);
        // On re-creation initLoader reuses the existing cover loader. The progress bar added next
        // is removed in onLoadFinished.
        getLoaderManager().initLoader(CoverImageLoader.ID, args, this);
        UIUtils.addProgressBar((FrameLayout) coverImageView.getParent());

        // Only a non-empty session id counts as logged in, so the user's books are searched only
        // then.
        if (!TextUtils.isEmpty(LitresNetwork.getInstance().getSid())) {
            loadMyBooks();
        }

        // This runs before any search result arrives, so it uses whatever myBooks holds now.
        // MyBooksLoaderCallbacks corrects it when the result comes in.
        updateButtons();
    }

    private void updateButtons() {
        // Turns the login button back on after onClick disabled it while the dialog was open.
        loginButton.setEnabled(true);
        if (TextUtils.isEmpty(LitresNetwork.getInstance().getSid())) {
            loginButton.setVisibility(View.VISIBLE);
            buyButton.setVisibility(View.GONE);
            readButton.setVisibility(View.GONE);
        } else {
            loginButton.setVisibility(View.GONE);
            // Buy and read are shown as opposites, so exactly one of them is visible when logged
            // in.
            buyButton.setVisibility(bookIsMine() ? View.GONE : View.VISIBLE);
            readButton.setVisibility(bookIsMine() ? View.VISIBLE : View.GONE);
        }
    }

    private boolean bookIsMine() {
        if (bookInfo != null) {
            for (final BookInfo bi : myBooks) {
                // Ownership is matched on id only, so bookInfo.id must be non-null.
                if (bookInfo.id.equals(bi.id)) {
                    return true;
                }
            }
        }

        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case AuthDialogFragment.REQ_CODE:
                // Only a successful login reloads the user's books, and any other result turns the
                // login button back on.
                if (resultCode == Activity.RESULT_OK) {
                    loadMyBooks();
                } else {
                    updateButtons();
                }
                break;
            default:
                break;
        }
    }

    private void loadMyBooks() {
        final Bundle args = new Bundle();
        // The search uses the title, and bookIsMine then matches on id. An owned book that this
        // title search does not return counts as not owned.
        args.putString(MyBooksLoader.SEARCH, bookInfo.title);
        UIUtils.addProgressBar(rootView);
        // initLoader reuses a loader that already has this id and ignores the new args, so a
        // second call does not start a fresh search.
        getLoaderManager().initLoader(MyBooksLoader.ID, args, new MyBooksLoaderCallbacks());
    }

    @Override
    public Loader<Bitmap> onCreateLoader(int id, Bundle args) {
        // Only the cover loader uses the fragment as its callbacks, so every id reaching here
        // creates a cover loader.
        return new CoverImageLoader(getContext(), args);
    }

    @Override
    public void onLoadFinished(Loader<Bitmap> loader, Bitmap data) {
        // These margins are passed to the stretch helper so the cover is fitted within the screen
        // minus the activity margins.
        final float hm = getContext().getResources().getDimension(R.dimen.activity_horizontal_margin);
        final float vm = getContext().getResources().getDimension(R.dimen.activity_vertical_margin);

        UIUtils.removeProgressBar((FrameLayout) coverImageView.getParent());
        coverImageView.setImageBitmap(data);
        UIUtils.stretchImageViewBitmapToScreenSize(coverImageView, 1.0f,
                hm, vm);
    }

    @Override
    public void onLoaderReset(Loader<Bitmap> loader) {

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.buttonLogin :
                // The outcome returns through onActivityResult with AuthDialogFragment.REQ_CODE.
                // Disabling the button stops a second dialog from opening before then.
                AuthDialogFragment.show("", this);
                loginButton.setEnabled(false);
                break;
            case R.id.buttonBuy :
                // Opens the store page in a WebViewFragment on the back stack, so pressing back
                // returns to this screen.
                getFragmentManager()
                        .beginTransaction()
                        .replace(R.id.fragment_container, WebViewFragment.newInstance(LitresNetwork.getInstance().getUrlForBrowser(bookInfo)))
                        .addToBackStack(null).commit();
                break;
            case R.id.buttonRead :
                actionReadBook();
                break;
            default:
                break;
        }
    }

    private void actionReadBook() {
        // BookDownloaderCallbacks.onLoadFinished removes this progress bar on success and on
        // failure alike.
        UIUtils.addProgressBar(rootView);
        final Bundle args = new Bundle();
        args.putParcelable(BookDownloader.BOOK_INFO, bookInfo);
        getLoaderManager().initLoader(BookDownloader.ID, args, new BookDownloaderCallbacks());
    }

    /**
     * Fetches the cover bitmap on a background thread from the URL placed in args under URL.
     */
    private static class CoverImageLoader extends AsyncTaskLoader<Bitmap> {
        static final int ID = 0;
        static final String URL = "url";

        private final String url;

        CoverImageLoader(Context context, Bundle args) {
            super(context);
            url = args.getString(URL);
        }

        @Override
        protected void onStartLoading() {
            // No result is cached, so each start of the loader fetches the bitmap again.
            forceLoad();
        }

        @Override
        public Bitmap loadInBackground() {
            return UIUtils.loadBitmap(url);
        }
    }

    private static class MyBooksLoader extends LitresLoader<List<BookInfo>> {
        static final int ID = 1;
        static final String SEARCH = "search";

        MyBooksLoader(Context context, Bundle args) {
            super(context, args);
        }

        @Override
        protected void onStartLoading() {
            final String search = args.getString(SEARCH);
            // The result or failure comes back through the inherited listener, which delivers null
            // on any failure.
            LitresNetwork.getInstance().findBooks(Collections.EMPTY_LIST, search, true, listener);
        }
    }

    private static class BookDownloader extends LitresLoader<String> {
        static final int ID = 2;
        static final String BOOK_INFO = "bookInfo";

        BookDownloader(Context context, Bundle args) {
            super(context, args);
        }

        @Override
        protected void onStartLoading() {
            final BookInfo bookInfo = args.getParcelable(BOOK_INFO);
            // The book is stored under the app cache directory. The delivered String is used by
            // the callbacks as the file path.
            LitresNetwork.getInstance().getBook(bookInfo, getContext().getCacheDir(), listener);
        }
    }

    private class MyBooksLoaderCallbacks implements LoaderManager.LoaderCallbacks<List<BookInfo>> {

        @Override
        public Loader<List<BookInfo>> onCreateLoader(int id, Bundle args) {
            return new MyBooksLoader(getContext(), args);
        }

        @Override
        public void onLoadFinished(Loader<List<BookInfo>> loader, List<BookInfo> data) {
            UIUtils.removeProgressBar(rootView);
            // Null means the request failed. myBooks keeps its previous contents, and the buttons
            // are refreshed from that list.
            if (data != null) {
                myBooks.clear();
                myBooks.addAll(data);
            } else {
                LitresLoader.showError(loader);
            }
            updateButtons();
        }

        @Override
        public void onLoaderReset(Loader<List<BookInfo>> loader) {

        }
    }

    private class BookDownloaderCallbacks implements LoaderManager.LoaderCallbacks<String> {

        @Override
        public Loader<String> onCreateLoader(int id, Bundle args) {
            return new BookDownloader(getContext(), args);
        }

        @Override
        public void onLoadFinished(Loader<String> loader, final String data) {
            UIUtils.removeProgressBar(rootView);
            if (data != null) {
                // Posted to run after this callback returns. The loader is destroyed before the
                // book opens, so a re-created view finds no download loader and does not start
                // reading again.
                getView().post(new Runnable() {
                    @Override
                    public void run() {
                        getLoaderManager().destroyLoader(BookDownloader.ID);
                        ((MainActivity)getActivity()).openBook(Uri.fromFile(new File(data)));
                    }
                });
            } else {
                LitresLoader.showError(loader);
                // Dropped, as on success, so that the next read starts a new download.
                getView().post(new Runnable() {
                    @Override
                    public void run() {
                        getLoaderManager().destroyLoader(BookDownloader.ID);
                    }
                });
            }
        }

        @Override
        public void onLoaderReset(Loader<String> loader) {

        }
    }


}
