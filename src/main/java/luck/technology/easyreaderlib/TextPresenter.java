/*
 * Renders a text element as a styled BookText. loadData turns each rich-text run's style flags
 * into an append call, scales the text by element type, applies colour, size and typeface, pads
 * the view and sets bookmark state. getView reads margin and action-bar sizes from resources into
 * fields shared by all views, so loadData relies on getView having run at least once. Text size
 * and typeface set on the presenter apply to later loadData calls.
 */
package luck.technology.easyreaderlib;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.View;

import luck.technology.booktext.BookText;
import luck.technology.booktext.BookTextView;
import luck.technology.easyreaderlib.dom.BookElement;
import luck.technology.easyreaderlib.dom.RichText;
import luck.technology.easyreaderlib.widget.BookmarkView;

public class TextPresenter implements Presenter {

    /**
     * Pixel sizes taken from resources in getView and reused for every element's padding.
     */
    private int actionBarHeight;
    private int verticalMargin;
    private int horizontalMargin;

    public static class ViewHolder implements PresenterHolder {
        public final BookTextView bookTextView;
        private final BookmarkView bookmarkView;
        public final Presenter presenter;

        private ViewHolder(BookTextView bookTextView, BookmarkView bookmarkView, Presenter presenter) {
            this.bookTextView = bookTextView;
            this.bookmarkView = bookmarkView;
            this.presenter = presenter;
        }

        @Override
        public Presenter getPresenter() {
            return presenter;
        }

        @Override
        public BookmarkView getBookmarkView() {
            return bookmarkView;
        }
    }

    @SuppressLint("PrivateResource")
    @Override
    public View getView(BookElement bookElement, Context context) {
        View v = View.inflate(context, R.layout.text_section, null);
        ViewHolder viewHolder = new ViewHolder((BookTextView) v.findViewById(R.id.bookTextView), (BookmarkView) v.findViewById(R.id.bookmarkView), this);
        v.setTag(viewHolder);

        // These are re-read on every getView call; each call overwrites the previous values.
        horizontalMargin = (int) v.getContext().getResources().getDimension(R.dimen.activity_horizontal_margin);
        verticalMargin = (int) v.getResources().getDimension(R.dimen.section_space);
        // The action-bar height resource belongs to the support library, hence the PrivateResource
        // suppression.
        actionBarHeight = (int) v.getResources().getDimension(R.dimen.abc_action_bar_default_height_material);
        return v;
    }

    private int textColor = Color.TRANSPARENT;
    private int bgColor = Color.TRANSPARENT;
    /**
     * -1 marks a text size that was not set, and a null typeface means the default is kept.
     */
    private float textSize = -1;
    private Typeface typeface = null;

    @Override
    public void loadData(View v, BookElement bookElement, boolean bookmark, int bookmarkOffset) {
        ViewHolder holder = (ViewHolder) v.getTag();
        BookText bookText = new BookText();
        // The author flag belongs to the element, so it is applied to every run.
        boolean author = bookElement.is(BookElement.Flag.TEXT_AUTHOR);
        if(bookElement.getRichText() != null) {
            for(RichText.Element element: bookElement.getRichText()) {
                // A missing key returns null and is treated as false below.
                Boolean bold = (Boolean) element.get(RichText.Key.BOLD);
                Boolean italic = (Boolean) element.get(RichText.Key.ITALIC);
                Boolean sup = (Boolean) element.get(RichText.Key.SUP);
                Boolean sub = (Boolean) element.get(RichText.Key.SUB);
                Boolean del = (Boolean) element.get(RichText.Key.DEL);
                Boolean ins = (Boolean) element.get(RichText.Key.INS);
                Boolean monospaced = (Boolean) element.get(RichText.Key.MONOSPACE);
                // Text and link are passed exactly as stored; either may be null.
                bookText.append((String) element.get(RichText.Key.TEXT), author,
                        bold == null ? false : bold,
                        italic == null ? false : italic,
                        sup == null ? false : sup,
                        sub == null ? false : sub,
                        del == null ? false : del,
                        ins == null ? false : ins,
                        monospaced == null ? false : monospaced,
                        (String) element.get(RichText.Key.A_HREF));
            }
        }
        // Factors multiply: an annotation gives 0.8 and a title gives 2, while an element that is
        // both subtitle and title gives 1.5 x 2 = 3.
        float styleFactor = 1.f;
        if(bookElement.is(BookElement.Flag.ANNOTATION))
            styleFactor *= 0.8f;
        if(bookElement.is(BookElement.Flag.SUBTITLE))
            styleFactor *= 1.5f;
        if(bookElement.is(BookElement.Flag.TITLE))
            styleFactor *= 2.f;
        bookText.setStyleFactor(styleFactor);
        // The text colour is passed even when transparent, unlike the background, which is only
        // set when chosen.
        bookText.setTextColor(textColor);
        if(textSize != -1)
            bookText.setTextSize(textSize);
        if(typeface != null)
            bookText.setTypeFace(typeface);
        // The first element (index 0) gets the action-bar height added to its top padding; with a
        // 56 px bar and a 16 px space, the top padding is 72 px.
        if(bookElement.getIndex() == 0)
            holder.bookTextView.setPadding(horizontalMargin, actionBarHeight + verticalMargin, horizontalMargin, verticalMargin);
        else
            holder.bookTextView.setPadding(horizontalMargin, verticalMargin, horizontalMargin, verticalMargin);
        holder.bookTextView.setText(bookText);
        if(bgColor != Color.TRANSPARENT)
            holder.bookTextView.setBackgroundColor(bgColor);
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
     * Takes effect on the next loadData; -1 turns the override off.
     */
    public void setTextSize(float textSize) {
        this.textSize = textSize;
    }

    public void setTypeface(Typeface typeface) {
        this.typeface = typeface;
    }

    /**
     * The presenter holds no resources, so there is nothing to release.
     */
    @Override
    public void destroy() {

    }
}
