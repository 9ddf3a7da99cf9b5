/*
 * Shows a list with a BookPagesView, which marks where pages begin and end. On each scroll it uses
 * the pagesDetector of the linked bookFragment to measure the list, then passes the top and bottom
 * y to the pages view. bookFragment is set from outside; until it and its detector exist,
 * scrolling does not update the page marks.
 */
package luck.technology.easyreaderlib;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;

import luck.technology.easyreaderlib.widget.BookPagesView;
import luck.technology.easyreaderlib.widget.PagesDetector;

public class OtherPageFragment extends Fragment implements AbsListView.OnScrollListener {
	BookFragment bookFragment;
	ListView listView;
	BookPagesView bookPagesView;

	@SuppressLint("InflateParams")
	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_other_page, null);
		listView = (ListView) rootView.findViewById(R.id.listView);
		listView.setOnScrollListener(this);
		bookPagesView = (BookPagesView) rootView.findViewById(R.id.bookPagesView);
		return rootView;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {

	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		if(bookFragment != null && bookFragment.pagesDetector != null) {
			PagesDetector pagesDetector = bookFragment.pagesDetector;
			pagesDetector.detect(listView);

			float top_y;
			float bottom_y;

			int pos = listView.getFirstVisiblePosition();
			// When the first row sits exactly at the top of the list, the fragment's defOffset is
			// used instead of the detector's value.
			if(pos == 0 && listView.getChildCount() > 0 && listView.getChildAt(0).getTop() == 0) {
				top_y = bookFragment.defOffset; // list is scrolled to its very top
			} else {
				top_y = pagesDetector.getTopY();
			}

			// When showPrevPage is off, the top mark is pinned at 0 and only the bottom mark
			// moves.
			bookPagesView.setTopY(bookFragment.showPrevPage ? top_y : 0);
			bottom_y = pagesDetector.getBottomY();
			bookPagesView.setBottomY(bottom_y);
		}
	}



}
