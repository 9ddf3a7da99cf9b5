/*
 * Finds the book page fragment inside the pager fragment, which is looked up by its class name
 * tag.
 */
package luck.technology.easyreaderlib;

import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;

class FragmentFinder {
	private static ViewPagerFragment findViewPagerFragment(FragmentActivity activity) {
		return (ViewPagerFragment) activity.getSupportFragmentManager().
				findFragmentByTag(ViewPagerFragment.class.getSimpleName());
	}

	@Nullable
	static BookFragment findBookFragment(FragmentActivity activity) {
		ViewPagerFragment viewPagerFragment = findViewPagerFragment(activity);
		// Looks for the child tagged "android:switcher:" plus the pager view id plus ":1". It
		// returns null when the pager fragment is absent.
		return viewPagerFragment != null ? (BookFragment) viewPagerFragment.
				getChildFragmentManager().
				findFragmentByTag("android:switcher:" + R.id.viewPager + ":" + 1) : null;
	}
}
