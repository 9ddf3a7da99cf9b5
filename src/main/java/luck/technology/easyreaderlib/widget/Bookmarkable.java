/*
 * Setters a row view implements to show a bookmark flag, a bookmark offset and a highlight.
 */
package luck.technology.easyreaderlib.widget;

public interface Bookmarkable {
    void setBookmark(boolean value);
    void setBookmarkOffset(float value);
    void setHighlighted(boolean value);
}
