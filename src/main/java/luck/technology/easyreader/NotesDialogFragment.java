/*
 * Shows the content of one named note from a book in a dialog titled with that note. newInstance
 * packs the note name, file path and colours into the arguments. onCreate reads them, builds the
 * presenters and applies the colours, and onCreateDialog places a list under a spinner and starts
 * a loader. The loader asks DataPool for the book, takes the elements from getNote and rewraps
 * each one; onLoadFinished swaps them in and hides the spinner. Rows are for display only, and no
 * click handling is set.
 */
package luck.technology.easyreader;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.ProgressBar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import luck.technology.easyreader.dom.Book;
import luck.technology.easyreader.dom.BookElement;
import luck.technology.easyreader.dom.textfilecache.TextFileCachedBookElement;
import luck.technology.easyreader.util.Binary;

public class NotesDialogFragment extends DialogFragment
        implements LoaderManager.LoaderCallbacks<List<? extends BookElement>> {
    /**
     * Stays empty until the loader delivers, so the adapter reports zero rows; it is only ever
     * replaced as a whole.
     */
    private List<? extends BookElement> data = Collections.emptyList();
    private Presenter textPresenter = new TextPresenter();
    /**
     * Null until onCreate, since PicturePresenter needs the attached activity.
     */
    private Presenter picturePresenter = null;
    private Presenter tablePresenter = new TablePresenter();
    private String note;
    private String filepath;

    static NotesDialogFragment newInstance(String note, String filepath, int bgColor, int textColor) {
        NotesDialogFragment dialogFragment = new NotesDialogFragment();
        Bundle args = new Bundle();
        args.putString("note", note);
        args.putString("filepath", filepath);
        args.putInt("bgColor", bgColor);
        args.putInt("textColor", textColor);
        dialogFragment.setArguments(args);
        return dialogFragment;
    }

    /**
     * Touches all three presenters, so it may only run after onCreate has built picturePresenter.
     */
    private void setColors(int bgColor, int textColor) {
        textPresenter.setTextColor(textColor);
        picturePresenter.setTextColor(textColor);
        tablePresenter.setTextColor(textColor);

        textPresenter.setBgColor(bgColor);
        picturePresenter.setBgColor(bgColor);
        tablePresenter.setBgColor(bgColor);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        picturePresenter = new PicturePresenter(getActivity());
        Bundle args = getArguments();
        note = args.getString("note");
        filepath = args.getString("filepath");
        setColors(args.getInt("bgColor"), args.getInt("textColor"));
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity());
        // The note string itself is used as the dialog title.
        dialog.setTitle(note);
        listView = new ListView(getActivity());
        listView.setAdapter(new Adapter());
        frameLayout = new FrameLayout(getContext());
        progressBar = new ProgressBar(getContext());
        frameLayout.addView(listView);
        // A full-size spinner layered over the list hides the rows until onLoadFinished sets it to
        // GONE.
        frameLayout.addView(progressBar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        dialog.setContentView(frameLayout);

        Bundle loaderArgs = new Bundle();
        loaderArgs.putString("filepath", filepath);
        loaderArgs.putString("note", note);
        // initLoader reuses loader 1 if it exists, so a recreated dialog gets the running or
        // finished result rather than loading again.
        getLoaderManager().initLoader(1, loaderArgs, this);

        return dialog;
    }

    @Override
    public android.support.v4.content.Loader<List<? extends BookElement>> onCreateLoader(int id, Bundle args) {
        return new Loader(getActivity().getApplicationContext(), args);
    }

    @Override
    public void onLoadFinished(android.support.v4.content.Loader<List<? extends BookElement>> loader, List<? extends BookElement> data) {
        // Called on the main thread; the adapter reads data directly, so notifying after the swap
        // redraws the list with the new size.
        this.data = data;
        ((BaseAdapter) listView.getAdapter()).notifyDataSetChanged();
        progressBar.setVisibility(View.GONE);
    }

    @Override
    public void onLoaderReset(android.support.v4.content.Loader<List<? extends BookElement>> loader) {

    }

    ListView listView;

    FrameLayout frameLayout;
    ProgressBar progressBar;

    /**
     * Static so it does not hold the dialog; it keeps the path, the note name and a hub from the
     * application context.
     */
    public static class Loader extends AsyncTaskLoader<List<? extends BookElement>> {
        String filepath;
        String note;
        Binary.Hub hub;

        public Loader(Context context, Bundle args) {
            super(context);
            filepath = args.getString("filepath");
            note = args.getString("note");
            hub = Binary.getHub(getContext().getApplicationContext());
        }

        @Override
        protected void onStartLoading() {
            // Forces a background load every time loading starts, since the loader keeps no
            // earlier result.
            forceLoad();
        }

        @Override
        public List<? extends BookElement> loadInBackground() {
            DataPool dataPool = DataPool.getInstance(getContext().getApplicationContext());
            Book book = dataPool.getBook(filepath);
            // A missing book or note gives an empty list, never null.
            List<? extends BookElement> all = book != null ? book.getNote(note) : null;
            List<BookElement> l = new ArrayList<>();
            if (all != null) {
                for (BookElement e : all) {
                    // Each element is serialised and rebuilt as a TextFileCachedBookElement on the
                    // hub; unlike the contents list, its flags are not reset here.
                    String s = TextFileCachedBookElement.toString(e, null, e.getIndex(), getContext());
                    TextFileCachedBookElement el = new TextFileCachedBookElement(s, hub);
                    l.add(el);
                }
            }
            return l;
        }
    }

    private class Adapter extends BaseAdapter {
        @Override
        public int getCount() {
            return data.size();
        }

        @Override
        public Object getItem(int position) {
            return data.get(position);
        }

        @Override
        public int getItemViewType(int position) {
            // Enum ordinals serve as view types, matching getViewTypeCount, so ListView recycles a
            // row only into a position of the same type.
            return data.get(position).getType().ordinal();
        }

        @Override
        public int getViewTypeCount() {
            return BookElement.Type.values().length;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Presenter presenter = null;
            int type = getItemViewType(position);
            if (type == BookElement.Type.TEXT.ordinal()) {
                presenter = textPresenter;
            } else if (type == BookElement.Type.IMAGE.ordinal()) {
                presenter = picturePresenter;
            } else if (type == BookElement.Type.TABLE.ordinal()) {
                presenter = tablePresenter;
            }
            assert presenter != null;
            // A recycled view skips presenter.getView; loadData then refills it with the current
            // element in both cases.
            View view = convertView != null ? convertView : presenter.getView((BookElement) getItem(position), getActivity());
            presenter.loadData(view, (BookElement) getItem(position), false, 0);
            return view;
        }
    }
}
