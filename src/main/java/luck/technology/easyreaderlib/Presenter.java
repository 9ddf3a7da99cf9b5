/*
 * Contract for each content presenter: getView builds a view for an element, and loadData fills it
 * with content and bookmark state.
 */
package luck.technology.easyreaderlib;

import android.content.Context;
import android.view.View;

import luck.technology.easyreaderlib.dom.BookElement;

public interface Presenter {
    View getView(BookElement bookElement, Context context);
    void loadData(View v, BookElement bookElement, boolean bookmark, int bookmarkOffset);
    void setHighlighted(View v, boolean highlighted);
    void setTextColor(int c);
    void setBgColor(int c);
    void destroy();
}
