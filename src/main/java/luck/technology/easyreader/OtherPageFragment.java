/*
 * Hosts a list with a BookPagesView. On every scroll it uses the owning BookFragment's
 * PagesDetector to measure where page edges fall in the list, then passes the top and bottom Y to
 * the pages view. Until bookFragment and its detector are set, scrolling updates nothing.
 */
package luck.technology.easyreader;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;

import luck.technology.easyreader.widget.BookPagesView;
import luck.technology.easyreader.widget.PagesDetector;

public class OtherPageFragment extends Fragment implements AbsListView.OnScrollListener {
    BookFragment bookFragment;
    ListView listView;
    BookPagesView bookPagesView;

    @SuppressLint("InflateParams")
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated with a null parent, so layout params on the layout root are not applied; the
        // lint warning for that is suppressed.
        View rootView = inflater.inflate(R.layout.fragment_other_page, null);
        listView = rootView.findViewById(R.id.listView);
        listView.setOnScrollListener(this);
        bookPagesView = rootView.findViewById(R.id.bookPagesView);
        return rootView;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (bookFragment != null && bookFragment.pagesDetector != null) {
            PagesDetector pagesDetector = bookFragment.pagesDetector;
            pagesDetector.detect(listView);
            float firstY = pagesDetector.getTopY();

            float first = 0;
            // at the very top of the list use the default offset
            if(listView.getFirstVisiblePosition() == 0 && listView.getChildCount() > 0){
                final View topView = listView.getChildAt(0);
                // When the first row sits flush at the top of the list, the fragment's defOffset
                // replaces the detected top; otherwise the detector's value is used.
                first = topView.getTop() == 0 ? bookFragment.defOffset : firstY;
            }else {
                first = firstY;
            }
            // With showPrevPage off, the top edge is pinned at 0.
            bookPagesView.setTopY(bookFragment.showPrevPage ? first : 0);
            float last = pagesDetector.getBottomY();
            bookPagesView.setBottomY(last);
        }

    }
}
