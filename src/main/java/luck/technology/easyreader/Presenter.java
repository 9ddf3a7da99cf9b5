/*
 * Contract every section renderer meets: build a view for a book element, fill it with bookmark
 * state, toggle highlighting, take colors, and release resources in destroy.
 */
package luck.technology.easyreader;

import android.content.Context;
import android.view.View;

import luck.technology.easyreader.dom.BookElement;

public interface Presenter {
    public View getView(BookElement bookElement, Context context);

    public void loadData(View v, BookElement bookElement, boolean isBookmark, int bookmarkOffset);

    public void setHighlighted(View v, boolean isHighlighted);

    public void setTextColor(int textColor);

    public void setBgColor(int bgColor);

    public void destroy();
}
