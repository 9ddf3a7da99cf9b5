/*
 * Shows a book's table of contents in a dialog and, once the user confirms, reports the chosen
 * position to the book fragment. newInstance packs the URI and colours into the arguments.
 * onCreate builds the presenters and colours them. onCreateDialog lays the list over a spinner and
 * starts loader 1. On a background thread that loader fetches the book from the application's
 * DataPool and rebuilds each contents element as a TextFileCachedBookElement. onLoadFinished swaps
 * in the list and hides the spinner. A tapped row asks yes or no; yes sends RESULT_OK with
 * "book_position" to the target fragment that onResume sets.
 */
package luck.technology.easyreaderlib;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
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

import luck.technology.easyreaderlib.dom.Book;
import luck.technology.easyreaderlib.dom.BookElement;
import luck.technology.easyreaderlib.dom.textfilecache.TextFileCachedBookElement;
import luck.technology.easyreaderlib.util.Binary;

public class ContentsDialogFragment extends DialogFragment
		implements LoaderManager.LoaderCallbacks<List<? extends BookElement>> {
	ListView listView;
	ProgressBar progressBar;
	FrameLayout frameLayout;

	/**
	 * The arguments survive fragment re-creation, so onCreate and the loader read the colours and
	 * path from them rather than from fields.
	 */
	static ContentsDialogFragment newInstance(Uri filepath, int bgColor, int textColor) {
		ContentsDialogFragment dialogFragment = new ContentsDialogFragment();
		Bundle args = new Bundle();
		args.putParcelable("filepath", filepath);
		args.putInt("bgColor", bgColor);
		args.putInt("textColor", textColor);
		dialogFragment.setArguments(args);
		return dialogFragment;
	}

	/**
	 * Starts as an empty list so the adapter can report zero rows before loading finishes.
	 */
	private List<? extends BookElement> data = Collections.emptyList();

	private Presenter textPresenter = new TextPresenter();
	/**
	 * This presenter needs an Activity, so it stays null until onCreate; setColors must therefore
	 * run after it is built.
	 */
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

		picturePresenter = new PicturePresenter(getActivity());

		Bundle args = getArguments();
		// A missing colour key reads as 0.
		setColors(args.getInt("bgColor"), args.getInt("textColor"));
	}

	@NonNull
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = new Dialog(getActivity());
		dialog.setTitle(R.string.contents);
		listView = new ListView(getActivity());
		listView.setAdapter(new Adapter());

		frameLayout = new FrameLayout(getContext());
		progressBar = new ProgressBar(getContext());
		frameLayout.addView(listView);
		// Added after the list, so the spinner draws on top of it and fills the frame until
		// onLoadFinished hides it.
		frameLayout.addView(progressBar, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT));

		dialog.setContentView(frameLayout);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
				DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Fragment fragment = getTargetFragment();
						Intent intent = new Intent();
						// The position is the list row, and the extra carries that element's index
						// in the book, so the receiver jumps by book index, not by row.
						intent.putExtra("book_position", data.get(position).getIndex());
						// The target can be null when no book fragment is found; the dialog still
						// closes.
						if(fragment != null) {
							fragment.onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
						}
						dismiss();
					}
				};
				new AlertDialog.Builder(getActivity())
						.setTitle(R.string.goto_this_section)
						.setPositiveButton(android.R.string.yes, okListener).setNegativeButton(android.R.string.no, null).show();
			}
		});

		// start loading the contents
		Bundle loaderArgs = new Bundle(getArguments());
		// If a loader with id 1 already exists in this fragment's LoaderManager, initLoader reuses
		// it and its result instead of creating a new one; the copied bundle is read only when a
		// loader is created.
		getLoaderManager().initLoader(1, loaderArgs, this);

		return dialog;
	}

	public void onResume() {
		super.onResume();
		// The target is looked up again on every resume with request code 1, so it points at the
		// book page currently held by the pager.
		setTargetFragment(FragmentFinder.findBookFragment(getActivity()), 1);
	}

	@Override
	public android.support.v4.content.Loader<List<? extends BookElement>> onCreateLoader(int i, Bundle args) {
		// The application context is passed so the background loader does not hold on to the
		// activity.
		return new Loader(getActivity().getApplicationContext(), args);
	}

	@Override
	public void onLoadFinished(android.support.v4.content.Loader<List<? extends BookElement>> loader,
			List<? extends BookElement> data) {
		// Replacing the list and then notifying is what makes the adapter's count and rows reflect
		// the loaded contents.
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
			// Row types are enum ordinals, matching getViewTypeCount, so a recycled view always
			// comes from a row of the same element type.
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

			// A view is built only when none can be recycled; loadData then fills every row,
			// whether recycled or new.
			if (convertView == null) {
				convertView = presenter.getView((BookElement) getItem(position), getActivity());
			}
			presenter.loadData(convertView, (BookElement) getItem(position), false, 0);

			return convertView;
		}
	}

	public static class Loader extends AsyncTaskLoader<List<? extends BookElement>> {
		Uri uri;
		Binary.Hub hub;

		Loader(Context context, Bundle args) {
			super(context);
			this.uri = args.getParcelable("filepath");

			assert this.uri != null;
			hub = Binary.getHub(getContext().getApplicationContext());
		}

		@Override
		protected void onStartLoading() {
			// Loads again on every start, because no earlier result is kept to deliver.
			forceLoad();
		}

		@Override
		public List<? extends BookElement> loadInBackground() {
			// The cast requires the application class to extend EasyReaderApplication.
			DataPool dataPool = ((EasyReaderApplication) getContext().getApplicationContext()).getDataPool();
			Book book = dataPool.getBook(uri);

			final List<? extends BookElement> search_result;
			if (book != null) {
				search_result = book.getContents();
			} else {
				// With no book in the pool the loop is skipped, and the dialog gets an empty list
				// rather than null.
				search_result = null;
			}

			List<BookElement> result = new ArrayList<>();

			if (search_result != null) {
				for (BookElement e : search_result) {
					// Each entry is written to a string with its book index and rebuilt from it,
					// backed by the shared hub.
					String str = TextFileCachedBookElement.toString(e, null, e.getIndex(), getContext());
					TextFileCachedBookElement newEl = new TextFileCachedBookElement(str, hub);
					newEl.setFlags(0); // clear all flags
					result.add(newEl);
				}
			}
			// The result is always a new list, never null.
			return result;
		}
	}
}
