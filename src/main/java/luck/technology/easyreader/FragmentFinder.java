/*
 * Finds the ViewPagerFragment by its class simple name tag, then the BookFragment at pager item 1
 * through the tag FragmentPagerAdapter gives its pages, built from the pager view id and item id;
 * if either lookup finds nothing, the result is null.
 */
package luck.technology.easyreader;

import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;

public class FragmentFinder {
    public static ViewPagerFragment findViewPagerFragment(FragmentActivity activity) {
        return (ViewPagerFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(ViewPagerFragment.class.getSimpleName());
    }

    @Nullable
    public static BookFragment findBookFragment(FragmentActivity activity) {
        ViewPagerFragment viewPagerFragment = findViewPagerFragment(activity);
        return viewPagerFragment != null ?
                (BookFragment) viewPagerFragment.getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewPager + ":1") :
                null;
    }

}
