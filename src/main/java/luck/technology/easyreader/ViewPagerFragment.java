/*
 * Makes the library pager create this app's BookFragment for its book page.
 */
package luck.technology.easyreader;

public class ViewPagerFragment extends luck.technology.easyreaderlib.ViewPagerFragment {
    protected BookFragment newBookFragment() {
        return new BookFragment();
    }
}
