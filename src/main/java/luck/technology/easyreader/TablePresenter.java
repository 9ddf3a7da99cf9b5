/*
 * Shows a book element's text in an HTMLTableView and resolves images in the table through an
 * Html.ImageGetter. getView inflates the layout, attaches either the getter given to
 * setImageGetter or a local-file loader, and tags the view with a holder. loadData then reads that
 * tag, loads the text and applies colors and bookmark state. Colors and the getter are
 * presenter-wide and reach only views built or filled after they are set.
 */
package luck.technology.easyreader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.view.View;

import luck.technology.easyreader.dom.BookElement;
import luck.technology.easyreader.widget.BookmarkView;
import luck.technology.htmltableview.HTMLTableView;

public class TablePresenter implements Presenter {

    @Override
    public View getView(BookElement bookElement, Context context) {
        View result = View.inflate(context, R.layout.table_section, null);
        ViewHolder viewHolder = new ViewHolder();
        viewHolder.tableView = (HTMLTableView) result.findViewById(R.id.tableView);

        // The getter is chosen per view at creation, so setImageGetter must come before getView to
        // take effect; without one, each view gets its own file loader.
        if (imageGetter != null) {
            viewHolder.tableView.setImageGetter(imageGetter);
        } else {
            viewHolder.tableView.setImageGetter(new ImageGetter(context));
        }

        viewHolder.bookmarkView = (BookmarkView) result.findViewById(R.id.bookmarkView);
        viewHolder.presenter=this;
        result.setTag(viewHolder);

        return result;
    }

    private static class ImageGetter implements Html.ImageGetter {

        Context context;

        ImageGetter(Context context) {
            this.context = context;
        }

        public Drawable getDrawable(String src) {
            Drawable d = null;
            if (src.startsWith("file://")) {
                String filePath = src.substring("file://".length());
                Bitmap b = BitmapFactory.decodeFile(filePath);
                if (b != null) {
                    d = new BitmapDrawable(context.getResources(), b);
                    d.setBounds(0, 0, b.getWidth(), b.getHeight());
                }
            }
            return d;
        }
    }

    /**
     * Transparent means "not set" for both colors; loadData then leaves the table's own color
     * alone.
     */
    private int textColor = Color.TRANSPARENT;
    private int bgColor = Color.TRANSPARENT;
    Html.ImageGetter imageGetter;

    public void setImageGetter(Html.ImageGetter imageGetter) {
        this.imageGetter = imageGetter;
    }

    public void loadData(View v, BookElement bookElement, boolean isBookmark, int bookmarkOffset) {

        ViewHolder viewHolder = (ViewHolder) v.getTag();
        // The holder cast only works on views made by this presenter's getView.
        viewHolder.tableView.loadData(bookElement.getText());

        if (textColor != Color.TRANSPARENT) {
            viewHolder.tableView.setTextColor(textColor);
        }
        if (bgColor != Color.TRANSPARENT) {
            viewHolder.tableView.setBackgroundColor(bgColor);
        }

        ((ViewHolder) v.getTag()).bookmarkView.setBookmark(isBookmark);
        ((ViewHolder) v.getTag()).bookmarkView.setBookmarkOffset(bookmarkOffset);
    }

    @Override
    public void setHighlighted(View v, boolean isHighlighted) {
        ViewHolder viewHolder = (ViewHolder) v.getTag();
        viewHolder.bookmarkView.setHighlighted(isHighlighted);
        viewHolder.bookmarkView.invalidate();
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
    }

    public void setBgColor(int bgColor) {
        this.bgColor = bgColor;
    }

    /**
     * Nothing is cached here, so there is nothing to release.
     */
    public void destroy() {
    }

    private static class ViewHolder implements PresenterHolder {
        private HTMLTableView tableView;
        private BookmarkView bookmarkView;
        private Presenter presenter;

        public Presenter getPresenter() {
            return presenter;
        }

        public BookmarkView getBookmarkView() {
            return bookmarkView;
        }
    }
}
