/*
 * Shows a book's table of contents in a dialog and lets the user jump to a chosen section.
 * newInstance packs the file path and colours into the arguments. onCreate builds the presenters
 * and applies the colours, and onCreateDialog lays out a list under a spinner and starts a loader.
 * The loader fetches the book through DataPool on a background thread and rewraps each contents
 * element; onLoadFinished swaps the list in and hides the spinner. Confirming a row sends the
 * element index back to the BookFragment that onResume sets as target.
 */
package luck.technology.easyreader;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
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

public class ContentsDialogFragment extends DialogFragment
        implements LoaderManager.LoaderCallbacks<List<? extends BookElement>> {
    /**
     * Starts empty so the adapter reports zero rows until the loader delivers; it is only ever
     * replaced as a whole.
     */
    private List<? extends BookElement> data = Collections.emptyList();
    private Presenter textPresenter = new TextPresenter();
    /**
     * Stays null until onCreate, because PicturePresenter needs the activity, which is not yet
     * attached when fields are initialised.
     */
    private Presenter picturePresenter = null;
    private Presenter tablePresenter = new TablePresenter();

    static ContentsDialogFragment newInstance(String filepath, int bgColor, int textColor) {
        ContentsDialogFragment dialogFragment = new ContentsDialogFragment();
        Bundle args = new Bundle();
        args.putString("filepath", filepath);
        args.putInt("bgColor", bgColor);
        args.putInt("textColor", textColor);
        dialogFragment.setArguments(args);
        return dialogFragment;
    }

    /**
     * Touches all three presenters, so it may only run after onCreate has created
     * picturePresenter; called earlier it would dereference null.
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
        setColors(args.getInt("bgColor"), args.getInt("textColor"));
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity());
        dialog.setTitle(R.string.contents);
        listView = new ListView(getActivity());
        listView.setAdapter(new Adapter());
        frameLayout = new FrameLayout(getContext());
        progressBar = new ProgressBar(getContext());
        frameLayout.addView(listView);
        // The progress bar fills the frame on top of the list, so it covers the rows until
        // onLoadFinished hides it.
        frameLayout.addView(progressBar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        dialog.setContentView(frameLayout);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Looked up at click time, so it uses whatever target onResume last set;
                        // with a null target the index is dropped but the dialog still closes.
                        Fragment fragment = getTargetFragment();
                        Intent i = new Intent();
                        // Sends the element's own book index rather than the list position, so the
                        // receiver can jump straight to that element.
                        i.putExtra("book_position", data.get(position).getIndex());
                        if (fragment != null) {
                            fragment.onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, i);
                        }
                        dismiss();
                    }
                };
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.goto_this_section)
                        .setPositiveButton(android.R.string.yes, okListener)
                        .setNegativeButton(android.R.string.no, null);
                builder.show();

            }
        });

        Bundle loaderArgs = new Bundle();
        loaderArgs.putString("filepath", getArguments().getString("filepath"));
        // initLoader reuses loader 1 if it already exists, so a recreated dialog reconnects to the
        // running or finished load instead of starting over.
        getLoaderManager().initLoader(1, loaderArgs, this);

        return dialog;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-resolves the BookFragment on every resume, because fragment instances are replaced
        // after recreation; request code 1 is what the receiver gets in onActivityResult.
        setTargetFragment(FragmentFinder.findBookFragment(getActivity()), 1);
    }

    @Override
    public android.support.v4.content.Loader<List<? extends BookElement>> onCreateLoader(int id, Bundle args) {
        return new Loader(getActivity().getApplicationContext(), args);
    }

    @Override
    public void onLoadFinished(android.support.v4.content.Loader<List<? extends BookElement>> loader, List<? extends BookElement> data) {
        // Runs on the main thread; replacing the list and then notifying makes the adapter redraw
        // with the new count.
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
     * Static so it holds no reference to the dialog; it keeps only the path and a binary hub taken
     * from the application context.
     */
    public static class Loader extends AsyncTaskLoader<List<? extends BookElement>> {
        String filepath;
        Binary.Hub hub;

        public Loader(Context context, Bundle args) {
            super(context);
            filepath = args.getString("filepath");
            hub = Binary.getHub(getContext().getApplicationContext());
        }

        @Override
        protected void onStartLoading() {
            // Forces a fresh background load each time loading starts, because the loader keeps no
            // earlier result to deliver.
            forceLoad();
        }

        @Override
        public List<? extends BookElement> loadInBackground() {
            DataPool dataPool = DataPool.getInstance(getContext().getApplicationContext());
            Book book = dataPool.getBook(filepath);
            // A missing book yields an empty list rather than null, so the adapter's size call
            // stays valid.
            List<? extends BookElement> all = book != null ? book.getContents() : null;
            List<BookElement> l = new ArrayList<>();
            if (all != null) {
                for (BookElement e : all) {
                    // Each element is serialised and rebuilt as a TextFileCachedBookElement backed
                    // by the hub, and its flags are cleared to 0, giving the list uniform
                    // elements.
                    String s = TextFileCachedBookElement.toString(e, null, e.getIndex(), getContext());
                    TextFileCachedBookElement el = new TextFileCachedBookElement(s, hub);
                    el.setFlags(0);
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
            // View types are the enum ordinals, matched by getViewTypeCount, so ListView only
            // recycles a row into a position of the same element type.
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
            // A recycled convertView skips presenter.getView; loadData then fills it with the
            // current element in both cases.
            View view = convertView != null ? convertView : presenter.getView((BookElement) getItem(position), getActivity());
            presenter.loadData(view, (BookElement) getItem(position), false, 0);
            return view;
        }
    }
}
