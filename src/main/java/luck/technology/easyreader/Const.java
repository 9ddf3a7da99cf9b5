/*
 * Collects string keys for settings and saved state, with each boolean option paired with a
 * DEFAULT_ constant; FOLDERS, BOOKMARK, PREFS, TEXT_SIZE, COLOR_MODE and SAVED_POSITION have no
 * default defined here.
 */
package luck.technology.easyreader;

public class Const {
    public static final String FOLDERS = "folders";
    public static final String BOOKMARK = "bookmark";
    public static final String PREFS = "prefs";


    public static final String TEXT_SIZE = "textSize";



    public static final String USE_VOLUME_BUTTONS = "useVolumeButtons";
    public static final boolean DEFAULT_USE_VOLUME_BUTTONS = true;



    public static final String COLOR_MODE = "colorMode";

    /**
     * The key is named for horizontal orientation but its default is false, so a missing value
     * reads as not horizontal.
     */
    public static final String ORIENTATION_HORIZONTAL = "horizontal";
    public static final boolean DEFAULT_HORIZONTAL_ORIENTATION = false;


    public static final String ON_SCROLL_SHOW_ACTION_BAR = "onScrollShowActionBar";
    public static final boolean DEFAULT_ON_SCROLL_SHOW_ACTION_BAR = true;

    public static final String SHOW_PREV_PAGE = "showPrevPage";
    public static final boolean DEFAULT_SHOW_PREV_PAGE = true;

    public static final String SERIF = "serif";
    public static final boolean DEFAULT_SERIF = true;

    public static final String SAVED_POSITION = "savedPosition";


}
