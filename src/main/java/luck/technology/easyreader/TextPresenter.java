/*
 * Builds styled text sections. getView inflates the layout, wraps its BookTextView and
 * BookmarkView in a tagged holder, and stores margin sizes from resources. loadData turns the
 * element's rich-text runs into a BookText, scales it by the element's flags, and applies the
 * presenter-wide color, size and typeface. loadData reads the margins getView stored, so at least
 * one getView call must precede it. The setters only change fields that later loadData calls read.
 */
package luck.technology.easyreader;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.View;

import java.util.Map;

import luck.technology.booktext.BookText;
import luck.technology.booktext.BookTextView;
import luck.technology.easyreader.dom.BookElement;
import luck.technology.easyreader.widget.BookmarkView;

public class TextPresenter implements Presenter {

    private int textColor = Color.TRANSPARENT;
    private int bgColor = Color.TRANSPARENT;
    /**
     * -1 means no size was set, and BookText keeps its own default.
     */
    private float textSize = -1;
    private Typeface typeface = null;
    private int horizontalMargin;
    private int verticalMargin;
    private int actionBarHeight;

    @SuppressLint("PrivateResource")
    @Override
    public View getView(BookElement bookElement, Context context) {

        View result = View.inflate(context, R.layout.text_section, null);
        ViewHolder viewHolder = new ViewHolder((BookTextView) result.findViewById(R.id.bookTextView),
                (BookmarkView) result.findViewById(R.id.bookmarkView),this);

        result.setTag(viewHolder);

        // Stored on the presenter rather than per view; each getView call overwrites them with the
        // same resource values.
        horizontalMargin = (int)result.getContext().getResources().getDimension(R.dimen.activity_horizontal_margin);
        verticalMargin = (int)result.getResources().getDimension(R.dimen.section_space);
        actionBarHeight = (int)result.getResources().getDimension(R.dimen.abc_action_bar_default_height_material);

        return result;
    }

    @Override
    public void loadData(View v, BookElement bookElement, boolean isBookmark, int bookmarkOffset) {

        ViewHolder viewHolder = (ViewHolder) v.getTag();
        BookText bookText = new BookText();

        // The author flag is passed with every run of the element.
        boolean isAuthor =bookElement.is(BookElement.Flag.TEXT_AUTHOR);
        Boolean b, i, sup, sub, del, ins, mono;

        if (bookElement.getRichText() != null) {
            // Each map is one run: its "text" plus optional flags, where an absent flag counts as
            // false, and an optional "a_href" link that may be null.
            for (Map<String, Object> line : bookElement.getRichText()) {

                b = (Boolean) line.get("b");
                i = (Boolean) line.get("i");
                sup = (Boolean) line.get("sup");
                sub = (Boolean) line.get("sub");
                del = (Boolean) line.get("del");
                ins = (Boolean) line.get("ins");
                mono = (Boolean) line.get("monospace");

                bookText.append((String) line.get("text"), isAuthor,
                        b == null ? false : b, i == null ? false : i,
                        sup == null ? false : sup, sub == null ? false : sub,
                        del == null ? false : del, ins == null ? false : ins,
                        mono == null ? false : mono,
                        (String) line.get("a_href")
                );
            }
        }

        // Factors multiply, so flags combine: an element flagged both annotation and title gets
        // 0.8 x 2.0 = 1.6, and one flagged subtitle and title gets 1.5 x 2.0 = 3.0.
        float sizeFactor = 1.0F;

        if (bookElement.is(BookElement.Flag.ANNOTATION)) {
            sizeFactor = sizeFactor * 0.8F;
        }
        if (bookElement.is(BookElement.Flag.SUBTITLE)) {
            sizeFactor = sizeFactor * 1.5F;
        }
        if (bookElement.is(BookElement.Flag.TITLE)) {
            sizeFactor = sizeFactor * 2.0F;
        }

        bookText.setStyleFactor(sizeFactor);

        // Unlike size and typeface, the color is passed even while it is still transparent.
        bookText.setTextColor(textColor);

        if (textSize != -1) {
            bookText.setTextSize(textSize);
        }

        if (typeface != null) {
            bookText.setTypeFace(typeface);
        }


        // The first element gets the action bar height added to its top padding; every other
        // element gets the section space on top and bottom.
        if(bookElement.getIndex()==0) {
            viewHolder.bookTextView.setPadding(horizontalMargin,
                    actionBarHeight + verticalMargin, horizontalMargin, verticalMargin);
        }else{
            viewHolder.bookTextView.setPadding(horizontalMargin,verticalMargin,horizontalMargin,verticalMargin);
        }

        viewHolder.bookTextView.setText(bookText);

        // A transparent background color leaves the view's background unchanged.
        if (bgColor != Color.TRANSPARENT) {
            viewHolder.bookTextView.setBackgroundColor(bgColor);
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

    public void setTextSize(float textSize) {
        this.textSize = textSize;
    }

    public void setTypeface(Typeface typeface) {
        this.typeface = typeface;
    }

    /**
     * Nothing is cached, so destroy has nothing to release.
     */
    public void destroy() {
    }

    /**
     * The constructor is private, so only this presenter builds holders; the text view and the
     * presenter are exposed as public final fields.
     */
    public static class ViewHolder implements PresenterHolder {
        public final BookTextView bookTextView;
        private final BookmarkView bookmarkView;
        public final Presenter presenter;

        private ViewHolder(BookTextView bookTextView, BookmarkView bookmarkView, Presenter presenter) {
            this.bookTextView = bookTextView;
            this.bookmarkView = bookmarkView;
            this.presenter = presenter;
        }

        public Presenter getPresenter() {
            return presenter;
        }

        public BookmarkView getBookmarkView() {
            return bookmarkView;
        }
    }
}
