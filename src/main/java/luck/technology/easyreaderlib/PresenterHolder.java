/*
 * Held in a view's tag, linking that view back to its presenter and bookmark marker.
 */
package luck.technology.easyreaderlib;

import luck.technology.easyreaderlib.widget.BookmarkView;

public interface PresenterHolder {
    Presenter getPresenter();
    BookmarkView getBookmarkView();
}
