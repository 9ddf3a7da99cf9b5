/*
 * Shows the books found by a network search as a tappable list. newInstance packs the search text,
 * genres and the "my" flag into the arguments, and onCreateView copies them into loaderArgs before
 * the parent's onCreateView runs. The loader passes those values to LitresNetwork.findBooks.
 * onLoadFinished stores the result in the data field, which the Adapter reads when it is built.
 * Tapping a row swaps in BookInfoFragment for that book and adds it to the back stack.
 */
package luck.technology.litres;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.Loader;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import luck.technology.easyreader.R;
import luck.technology.easyreaderlib.util.UIUtils;

public class SearchFragment extends NeedAuthFragment<List<BookInfo>> implements AdapterView.OnItemClickListener {

	private ListView listView;
	private ProgressBar progressBar;
	private View emptyView;
	private List<BookInfo> data = null;


	public static SearchFragment newInstance(String search, @Nullable List<Genre> genres, boolean my) {
		SearchFragment sf = new SearchFragment();
		Bundle bundle = new Bundle();
		bundle.putString("search", search);
		// A null genres list is stored as an empty ArrayList, so the loader always reads back a
		// list.
		bundle.putParcelableArrayList("genres", genres != null ? new ArrayList<>(genres) : new ArrayList<Genre>());
		bundle.putBoolean("my", my);
		sf.setArguments(bundle);
		return sf;
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@SuppressLint("InflateParams")
	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		// Both inherited fields are set before super.onCreateView, so the parent already sees this
		// fragment's arguments and auth flag when it runs.
		loaderArgs = new Bundle(getArguments());
		authOnCreateView = getArguments().getBoolean("my");
		super.onCreateView(inflater, container, savedInstanceState);

		View rootView = inflater.inflate(R.layout.fragment_litres_search, null);
		listView = (ListView) rootView.findViewById(R.id.listView);
		progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
		// The "no results" view starts hidden and becomes the list's empty view only in
		// onLoadFinished, so it does not show while the search is still loading.
		emptyView = inflater.inflate(R.layout.view_no_results, null);
		emptyView.setVisibility(View.GONE);
		((ViewGroup) rootView).addView(emptyView);
		listView.setOnItemClickListener(this);
		return rootView;
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
	/* Search */
		final MenuItem searchItem = menu.findItem(R.id.action_search);
		// An expanded search action view is collapsed each time the menu is prepared.
		if (MenuItemCompat.isActionViewExpanded(searchItem)) {
			MenuItemCompat.collapseActionView(searchItem);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		((AppCompatActivity)getActivity()).getSupportActionBar().hide();
	}

	@Override
	public Loader<List<BookInfo>> onCreateLoader(int id, Bundle args) {
		return new SearchFragmentLoader(getContext(), args);
	}

	@Override
	public void onLoadFinished(Loader<List<BookInfo>> loader, List<BookInfo> data) {
		// data must be assigned before the Adapter is constructed, because the Adapter's
		// constructor reads this field.
		this.data = data;
		listView.setEmptyView(emptyView);
		listView.setAdapter(new Adapter(getContext()));
		progressBar.setVisibility(View.GONE);
		super.onLoadFinished(loader, data);
	}

	@Override
	public void onLoaderReset(Loader<List<BookInfo>> loader) {}


	private static class SearchFragmentLoader extends LitresLoader<List<BookInfo>> {
		SearchFragmentLoader(Context context, Bundle args) {
			super(context, args);
		}

		@Override
		protected void onStartLoading() {
			String search = args.getString("search");
			List<Genre> genres = args.getParcelableArrayList("genres");
			boolean my = args.getBoolean("my");
			// The three argument values go to findBooks, and the loader's inherited listener
			// receives the result.
			LitresNetwork.getInstance().findBooks(genres, search, my, listener);
		}

	}


	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Object objectItem = parent.getAdapter().getItem(position);
		// Only BookInfo rows open a details screen, and other items are ignored.
		if (objectItem != null && objectItem instanceof BookInfo) {
			BookInfo bookInfo = (BookInfo) objectItem;
			getFragmentManager().beginTransaction()
					.replace(R.id.fragment_container, BookInfoFragment.newInstance(bookInfo))
					.addToBackStack(null)
					.commit();
		}
	}

	private class Adapter extends ArrayAdapter<BookInfo> {
		Adapter(Context context) {
			// A null result becomes an empty list, which makes the ListView show emptyView. The
			// layout id is used only by ArrayAdapter's default getView, which is overridden below.
			super(context, R.layout.fragment_litres_search, data != null ? data : Collections.EMPTY_LIST);
		}

		@NonNull
		@Override
		public View getView(int position, View convertView, @NonNull ViewGroup parent) {
			BookInfo bookInfo = this.getItem(position);
			if (convertView == null) {
				convertView = View.inflate(getContext(), R.layout.list_item_book_info_litres, null);
				TextView text1 = ((TextView) convertView.findViewById(R.id.text1));
				TextView text2 = ((TextView) convertView.findViewById(R.id.text2));
				ImageView image = ((ImageView) convertView.findViewById(R.id.image));
				// The tags form a chain: row to text1, text1 to text2, text2 to image. A recycled
				// row then reaches all three views without calling findViewById again.
				convertView.setTag(text1);
				text1.setTag(text2);
				text2.setTag(image);
			}
			TextView text1 = (TextView) convertView.getTag();
			TextView text2 = (TextView) text1.getTag();
			ImageView image = (ImageView) text2.getTag();
			if (bookInfo != null) {
				// The previous cover is cleared first, so a recycled row does not keep another
				// book's image.
				image.setImageResource(android.R.color.transparent);
				UIUtils.loadBitmapToImageView(image, bookInfo.coverPreviewUrl);
				text2.setText(bookInfo.title);
				// The author parts are joined with spaces and null parts are skipped, so {"Leo",
				// null, "Tolstoy"} gives "Leo Tolstoy". If only author[0] is null, the result
				// starts with a space. The array needs at least three entries.
				String author = (bookInfo.author[0] != null ? bookInfo.author[0] : "") +
					(bookInfo.author[1] != null ? " " + bookInfo.author[1] : "") +
					(bookInfo.author[2] != null ? " " + bookInfo.author[2] : "");
				text1.setText(author);
			}
			return convertView;
		}
	}
}
