/*
 * Shows an element's text as an HTML table. getView inflates the layout, gives the table view an
 * image getter (either the one set here or a default that reads local files) and tags the view
 * with a holder. loadData passes the text to the table and then applies colours and bookmark
 * state. Colours and the image getter are stored on the presenter, so they take effect on later
 * getView or loadData calls. Transparent means no colour chosen.
 */
package luck.technology.easyreaderlib;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.view.View;

import luck.technology.easyreaderlib.dom.BookElement;
import luck.technology.easyreaderlib.widget.BookmarkView;
import luck.technology.htmltableview.HTMLTableView;

public class TablePresenter implements Presenter {

    private static class ViewHolder implements PresenterHolder {
        private HTMLTableView tableView;
        private BookmarkView bookmarkView;
        private Presenter presenter;

        @Override
        public Presenter getPresenter() {
            return presenter;
        }

        @Override
        public BookmarkView getBookmarkView() {
            return bookmarkView;
        }
    }

    /**
     * Read only in getView, so setting it affects views created afterwards.
     */
    Html.ImageGetter imageGetter;

    public void setImageGetter(Html.ImageGetter imageGetter) {
        this.imageGetter = imageGetter;
    }

    @Override
    public View getView(BookElement bookElement, Context context) {
        View v = View.inflate(context, R.layout.table_section, null);
        ViewHolder viewHolder = new ViewHolder();
        viewHolder.tableView = (HTMLTableView) v.findViewById(R.id.tableView);
        if(imageGetter != null)
            viewHolder.tableView.setImageGetter(imageGetter);
        else
            viewHolder.tableView.setImageGetter(new ImageGetter(context));
        viewHolder.bookmarkView = (BookmarkView) v.findViewById(R.id.bookmarkView);
        viewHolder.presenter = this;
        v.setTag(viewHolder);
        return v;
    }

    private static class ImageGetter implements Html.ImageGetter {

        Context context;

        ImageGetter(Context context) {
            this.context = context;
        }

        @Override
        public Drawable getDrawable(String url) {
            Drawable drawable = null;
            if (url.startsWith("file://")) {
                String localPath = url.substring("file://".length());
                Bitmap bitmap = BitmapFactory.decodeFile(localPath);
                // A missing or undecodable file gives no drawable.
                if (bitmap != null) {
                    drawable = new BitmapDrawable(context.getResources(), bitmap);
                    // Bounds equal to the bitmap's pixel size give the drawable its on-screen
                    // size.
                    drawable.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
                }
            }
            return drawable;
        }
    }

    /**
     * Transparent marks a colour that has not been set, so loadData skips it.
     */
    private int textColor = Color.TRANSPARENT;
    private int bgColor = Color.TRANSPARENT;

    @Override
    public void loadData(View v, BookElement bookElement, boolean bookmark, int bookmarkOffset) {
        ViewHolder vh = (ViewHolder) v.getTag();
        // The text is loaded first and the colour overrides are applied to the table view after
        // it.
        vh.tableView.loadData(bookElement.getText());
        if(textColor != Color.TRANSPARENT)
            vh.tableView.setTextColor(textColor);
        if(bgColor != Color.TRANSPARENT)
            vh.tableView.setBackgroundColor(bgColor);
        ((ViewHolder)v.getTag()).bookmarkView.setBookmark(bookmark);
        ((ViewHolder)v.getTag()).bookmarkView.setBookmarkOffset(bookmarkOffset);
    }

    @Override
    public void setHighlighted(View v, boolean highlighted) {
        ViewHolder holder = (ViewHolder) v.getTag();
        holder.bookmarkView.setHighlighted(highlighted);
        holder.bookmarkView.invalidate();
    }

    @Override
    public void setTextColor(int c) {
        this.textColor = c;
    }

    @Override
    public void setBgColor(int c) {
        this.bgColor = c;
    }

    /**
     * The presenter holds no resources, so there is nothing to release.
     */
    @Override
    public void destroy() {

    }
}
