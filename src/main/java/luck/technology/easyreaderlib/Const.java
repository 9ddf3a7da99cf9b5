/*
 * Gathers preference key strings and boolean defaults as compile-time constants. Java inlines such
 * constants into each class that reads them, so changing one means recompiling every user of it.
 * Changing a key string means any value saved under the old key is no longer found.
 */
package luck.technology.easyreaderlib;

public class Const {
	public static final String PREFS = "prefs";
	public static final String FOLDERS = "folders";
	public static final String COLOR_MODE = "colorMode";
	public static final String TEXT_SIZE = "textSize";
	public static final String USE_VOLUME_BUTTONS = "useVolumeButtons";
	public static final String SHOW_PREV_PAGE = "showPrevPage";
	public final static String BOOKMARK = "bookmark";
	public static final String ON_SCROLL_SHOW_ACTION_BAR = "onScrollShowActionBar";
	public static final String SAVED_POSITION = "savedPosition";
	public static final boolean DEFAULT_SHOW_PREV_PAGE = true;
	public static final boolean DEFAULT_ON_SCROLL_SHOW_ACTION_BAR = true;
	public static final boolean DEFAULT_USE_VOLUME_BUTTONS = true;
	public static final boolean DEFAULT_SERIF = true;
	public static final String SERIF = "serif";
	public static final boolean DEFAULT_HORIZONTAL_ORIENTATION = false;
	public static final String ORIENTATION_HORIZONTAL = "horizontal";
}
