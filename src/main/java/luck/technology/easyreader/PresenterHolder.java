/*
 * Tag type on section views, returning their presenter and bookmark widget.
 */
package luck.technology.easyreader;

import luck.technology.easyreader.widget.BookmarkView;

public interface PresenterHolder {
    public Presenter getPresenter();
    public BookmarkView getBookmarkView();
}
