/*
 * Shows the elements of one named note from a book in a dialog titled with that note. The
 * arguments carry the note name, file URI and colours. onCreate builds the presenters and colours
 * them. onCreateDialog lays the list over a spinner and starts loader 1. On a background thread
 * the loader gets the book from the application's DataPool and rebuilds each element of
 * book.getNote(note) as a TextFileCachedBookElement. onLoadFinished swaps in the list and hides
 * the spinner. Rows cannot be clicked. Unlike the contents dialog, it leaves the rebuilt elements'
 * flags as they are.
 */
package luck.technology.easyreaderlib;

import android.app.Dialog;
import android.content.Context;
import android.net.Uri;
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

import luck.technology.easyreaderlib.dom.Book;
import luck.technology.easyreaderlib.dom.BookElement;
import luck.technology.easyreaderlib.dom.textfilecache.TextFileCachedBookElement;
import luck.technology.easyreaderlib.util.Binary;

public class NotesDialogFragment extends DialogFragment
		implements LoaderManager.LoaderCallbacks<List<? extends BookElement>> {
	ListView listView;
	ProgressBar progressBar;
	FrameLayout frameLayout;

	/**
	 * Everything goes into the arguments, so the dialog and its loader can be rebuilt from them
	 * alone.
	 */
	static NotesDialogFragment newInstance(String note, Uri filepath, int bgColor, int textColor) {
		NotesDialogFragment dialogFragment = new NotesDialogFragment();
		Bundle args = new Bundle();
		args.putString("note", note);
		args.putParcelable("filepath", filepath);
		args.putInt("bgColor", bgColor);
		args.putInt("textColor", textColor);
		dialogFragment.setArguments(args);
		return dialogFragment;
	}

	/**
	 * Empty until loading finishes, so getCount returns 0 at first instead of failing.
	 */
	private List<? extends BookElement> data = Collections.emptyList();
	private String note;
	private String filepath;

	private Presenter textPresenter = new TextPresenter();
	private Presenter picturePresenter = null;
	private Presenter tablePresenter = new TablePresenter();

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

		// Built here because it needs the Activity; setColors below relies on it being non-null.
		picturePresenter = new PicturePresenter(getActivity());

		Bundle args = getArguments();
		note = args.getString("note");
		filepath = args.getString("filepath");
		setColors(args.getInt("bgColor"), args.getInt("textColor"));
	}

	@NonNull
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = new Dialog(getActivity());
		// The note name given to newInstance becomes the dialog title.
		dialog.setTitle(note);
		listView = new ListView(getActivity());
		listView.setAdapter(new Adapter());

		frameLayout = new FrameLayout(getContext());
		progressBar = new ProgressBar(getContext());
		frameLayout.addView(listView);
		// The spinner is added last so it covers the list until data arrives.
		frameLayout.addView(progressBar, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT));

		dialog.setContentView(frameLayout);

		// start loading the note
		Bundle loaderArgs = new Bundle(getArguments());
		// Id 1 lets LoaderManager hand back an existing loader and its result instead of loading
		// again.
		getLoaderManager().initLoader(1, loaderArgs, this);

		return dialog;
	}

	@Override
	public android.support.v4.content.Loader<List<? extends BookElement>> onCreateLoader(int i, Bundle args) {
		// Uses the application context so the loader holds no reference to the activity.
		return new Loader(getActivity().getApplicationContext(), args);
	}

	@Override
	public void onLoadFinished(android.support.v4.content.Loader<List<? extends BookElement>> loader,
			List<? extends BookElement> data) {
		this.data = data;
		((Adapter) listView.getAdapter()).notifyDataSetChanged();
		progressBar.setVisibility(View.GONE);
	}

	@Override
	public void onLoaderReset(android.support.v4.content.Loader<List<? extends BookElement>> loader) {

	}

	private class Adapter extends BaseAdapter {
		public int getCount() {
			return data.size();
		}

		public Object getItem(int position) {
			return data.get(position);
		}

		@Override
		public int getItemViewType(int position) {
			// Enum ordinals serve as view types, so rows are only recycled between elements of the
			// same type.
			return data.get(position).getType().ordinal();
		}

		@Override
		public int getViewTypeCount() {
			return BookElement.Type.values().length;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			int type = getItemViewType(position);
			Presenter presenter = null;
			if (type == BookElement.Type.TEXT.ordinal()) {
				presenter = textPresenter;
			} else if (type == BookElement.Type.IMAGE.ordinal()) {
				presenter = picturePresenter;
			} else if (type == BookElement.Type.TABLE.ordinal()) {
				presenter = tablePresenter;
			}
			assert presenter != null;

			// A new view is inflated only when there is none to recycle; loadData always fills in
			// the current element.
			if (convertView == null) {
				convertView = presenter.getView((BookElement) getItem(position), getActivity());
			}
			presenter.loadData(convertView, (BookElement) getItem(position), false, 0);

			return convertView;
		}
	}

	public static class Loader extends AsyncTaskLoader<List<? extends BookElement>> {
		Uri uri;
		String note;
		Binary.Hub hub;

		Loader(Context context, Bundle args) {
			super(context);
			this.uri = args.getParcelable("filepath");
			// The note name is read on the main thread when the loader is built, then used in
			// loadInBackground.
			this.note = args.getString("note");

			hub = Binary.getHub(getContext().getApplicationContext());
		}

		@Override
		protected void onStartLoading() {
			// Reloads every time the loader starts, since no result is cached.
			forceLoad();
		}

		@Override
		public List<? extends BookElement> loadInBackground() {
			DataPool dataPool = ((EasyReaderApplication) getContext().getApplicationContext()).getDataPool();
			Book book = dataPool.getBook(uri);

			final List<? extends BookElement> search_result;
			if (book != null) {
				// The lookup key is the note name; a missing book leaves search_result null and
				// produces an empty list.
				search_result = book.getNote(note);
			} else {
				search_result = null;
			}

			List<BookElement> result = new ArrayList<>();

			if (search_result != null) {
				for (BookElement e : search_result) {
					// Each element is written to a string with its index and rebuilt, backed by
					// the shared hub; its flags are kept.
					String str = TextFileCachedBookElement.toString(e, null, e.getIndex(), getContext());
					TextFileCachedBookElement newEl = new TextFileCachedBookElement(str, hub);
					result.add(newEl);
				}
			}
			return result;
		}
	}
}
