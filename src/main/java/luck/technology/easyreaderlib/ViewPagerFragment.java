/*
 * Runs a three-page pager whose middle page is the book and whose side pages stand in for the
 * neighbouring pages. When a swipe settles on a side page, the book turns back or forward and the
 * pager jumps to the middle without animation, and then a refresh of the side pages is posted.
 * Fragment references are filled in by the adapter or, after recreation, looked up by the
 * adapter's tags. They are then cross-linked, and the side lists share the book list's adapter.
 * While dragging, side pages take the book's colours, and a side list is hidden once it matches
 * the book list's scroll position.
 */
package luck.technology.easyreaderlib;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.util.Arrays;

public class ViewPagerFragment extends Fragment {
    private ViewPager viewPager;
    private OtherPageFragment prevFragment;
    private BookFragment bookFragment;
    private OtherPageFragment nextFragment;
    /**
     * Created in onCreate, it is bound to the creating thread's looper and is used to run work
     * after the current pager callback.
     */
    private Handler handler;
    /**
     * A new listener is added in each onResume and removed in onPause, so only one is attached at
     * a time.
     */
    OnPageChangeListener onPageChangeListener;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handler = new Handler();
    }

    @Override
    public void onResume() {
        super.onResume();
        // viewPager is set in onCreateView, which the fragment lifecycle runs before onResume.
        viewPager.addOnPageChangeListener(onPageChangeListener = new OnPageChangeListener());
    }

    @Override
    public void onPause() {
        super.onPause();
        viewPager.removeOnPageChangeListener(onPageChangeListener);
    }

    @SuppressLint("InflateParams")
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        viewPager = (ViewPager) inflater.inflate(R.layout.fragment_view_pager, null);
        viewPager.setAdapter(new FragmentPagerAdapter(getChildFragmentManager()));
        // Starts on the middle (book) page so the reader can swipe either way.
        viewPager.setCurrentItem(1, false);
        return viewPager;
    }

    /**
     * Subclasses may override this to supply their own book fragment.
     */
    @SuppressWarnings("WeakerAccess")
    protected BookFragment newBookFragment() {
        return new BookFragment();
    }

    private class FragmentPagerAdapter extends android.support.v4.app.FragmentPagerAdapter {

        FragmentPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment;
            switch (position) {
                case 0:
                    prevFragment = new OtherPageFragment();
                    fragment = prevFragment;
                    break;
                case 1:
                    bookFragment = newBookFragment();
                    // The book page receives this fragment's arguments.
                    bookFragment.setArguments(getArguments());
                    fragment = bookFragment;
                    break;
                case 2:
                    nextFragment = new OtherPageFragment();
                    fragment = nextFragment;
                    break;
                // getCount is 3, so the pager never asks for a position above 2.
                default:
                    fragment = new OtherPageFragment();
                    break;
            }
            return fragment;
        }

        @Override
        public int getCount() {
            return 3;
        }
    }

    /**
     * Posted rather than run directly, so the refresh happens after the page change and the jump
     * back to the middle; it dereferences bookFragment without a check.
     */
    private Runnable updateTask = new Runnable() {
        @Override
        public void run() {
            bookFragment.updateOtherPages();
        }
    };

    /**
     * Fills any null references from the child fragment manager, using the adapter's
     * "android:switcher:<pager id>:<position>" tags, then links the fragments to each other
     * without overwriting links already set.
     */
    private void checkFragments() {
        if(prevFragment == null)
            prevFragment = (OtherPageFragment) getChildFragmentManager().findFragmentByTag("android:switcher:" + viewPager.getId() + ":0");
        if(bookFragment == null)
            bookFragment = (BookFragment) getChildFragmentManager().findFragmentByTag("android:switcher:" + viewPager.getId() + ":1");
        if(nextFragment == null)
            nextFragment = (OtherPageFragment) getChildFragmentManager().findFragmentByTag("android:switcher:" + viewPager.getId() + ":2");
        if(nextFragment != null && nextFragment.bookFragment == null)
            nextFragment.bookFragment = bookFragment;
        if(prevFragment != null && prevFragment.bookFragment == null)
            prevFragment.bookFragment = bookFragment;
        if(bookFragment != null && bookFragment.nextFragment == null)
            bookFragment.nextFragment = nextFragment;
        if(bookFragment != null && bookFragment.prevFragment == null)
            bookFragment.prevFragment = prevFragment;
        // A side list that is still empty is given the book list's adapter and then refreshed, so
        // both show the same data.
        if(prevFragment != null && prevFragment.listView != null && prevFragment.listView.getAdapter() == null) {
            if(bookFragment != null && bookFragment.listView != null) {
                prevFragment.listView.setAdapter(bookFragment.listView.getAdapter());
                bookFragment.updateOtherPages();
            }
        }
        if(nextFragment != null && nextFragment.listView != null && nextFragment.listView.getAdapter() == null) {
            if(bookFragment != null && bookFragment.listView != null) {
                nextFragment.listView.setAdapter(bookFragment.listView.getAdapter());
                bookFragment.updateOtherPages();
            }
        }
    }

    private class OnPageChangeListener implements ViewPager.OnPageChangeListener {
        /**
         * Starts at 1, the middle page, and is updated by onPageSelected.
         */
        int position = 1;
        /**
         * Set when a drag starts and cleared after the first scroll far enough from the middle, so
         * the visibility check runs once per drag.
         */
        boolean checkVisibility = false;
        float fPosition;

        @Override
        public void onPageScrolled(int prevPosition, float positionOffset, int positionOffsetPixels) {
            // Dragging toward the next page gives, say, 1 + 0.15 = 1.15, which passes the 1.1
            // limit; dragging back gives 0 + 0.85 = 0.85, below 0.9.
            fPosition = prevPosition + positionOffset;
            // Act once the scroll has moved noticeably away from the middle page
            if ((checkVisibility)
                    && (!(fPosition < 1.1f)
                    || !(fPosition > 0.9f))) {
                if (nextFragment != null && prevFragment != null && bookFragment != null) {
                    if (bookFragment.mode == BookFragment.Mode.ACTION_BAR_ON)
                        bookFragment.hideTools();
                    OtherPageFragment otherFragment;
                    // A position above 1 means the next page is coming into view.
                    if (fPosition > 1.f)
                        otherFragment = nextFragment;
                    else
                        otherFragment = prevFragment;
                    ListView listView = bookFragment.listView;
                    final ListView otherListView = otherFragment.listView;
                    // Returning here leaves checkVisibility true, so a later scroll event retries.
                    if((listView == null) || (listView.getChildCount() == 0)
                            || (otherListView == null) || (otherListView.getChildCount() == 0)) {
                        return;
                    }
                    final int pos = listView.getFirstVisiblePosition();
                    final int offset = listView.getChildAt(0).getTop();
                    final OtherPageFragment fragment = otherFragment;
                    // Checked after the current callback: if the side list shows the same first
                    // item at the same offset as the book list, that list and its page view are
                    // made invisible.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if ((pos == otherListView.getFirstVisiblePosition())
                                    && (otherListView.getChildAt(0).getTop() == offset)) {
                                otherListView.setVisibility(View.INVISIBLE);
                                fragment.bookPagesView.setVisibility(View.INVISIBLE);
                            }
                        }
                    });
                }
                checkVisibility = false;
            }

        }

        @Override
        public void onPageSelected(int position) {
            this.position = position;
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            // References are refreshed on every state change, since fragments may have been
            // created or restored since the last one.
            checkFragments();
            if (state == ViewPager.SCROLL_STATE_DRAGGING) {
                // When a drag starts, both side pages take the book's current colour mode for
                // background and text.
                for (Fragment f: Arrays.asList(prevFragment, nextFragment)) {
                    if (f != null && bookFragment != null) {
                        View v = f.getView();
                        BookFragment.ColorMode colorMode = bookFragment.colorMode;
                        if ((v != null) && (colorMode != null)) {
                            v.setBackgroundColor(colorMode.getBgColor());
                            ((OtherPageFragment) f).bookPagesView.setBookBgColor(colorMode.getBgColor());
                            ((OtherPageFragment) f).bookPagesView.setTextColor(colorMode.getTextColor());
                        }
                    }
                }
                checkVisibility = true;
            }
            // Once the pager settles on a side page, the book turns back (position 0) or forward
            // (position 2), and the pager returns to the middle without animation.
            if (state == ViewPager.SCROLL_STATE_IDLE) {
                if(bookFragment != null && viewPager != null) {
                    switch (position) {
                        case 0:
                            if(bookFragment.mode == BookFragment.Mode.ACTION_BAR_ON)
                                bookFragment.hideTools();
                            bookFragment.pageChanger.prev();
                            viewPager.setCurrentItem(1, false);
                            handler.post(updateTask);
                            break;
                        case 2:
                            if(bookFragment.mode == BookFragment.Mode.ACTION_BAR_ON)
                                bookFragment.hideTools();
                            bookFragment.pageChanger.next();
                            viewPager.setCurrentItem(1, false);
                            handler.post(updateTask);
                            break;
                        default:
                            break;
                    }
                    // Tools may be shown again only while the pager is idle; dragging or settling
                    // blocks them.
                    bookFragment.dontShowTools.set(false);
                }
            } else {
                if(bookFragment != null)
                    bookFragment.dontShowTools.set(true);
            }
        }

    }
}
