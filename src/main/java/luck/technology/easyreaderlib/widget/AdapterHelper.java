package luck.technology.easyreaderlib.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.lang.ref.SoftReference;

import luck.technology.booktext.BookTextView;
import luck.technology.easyreaderlib.PicturePresenter;
import luck.technology.easyreaderlib.Presenter;
import luck.technology.easyreaderlib.PresenterHolder;
import luck.technology.easyreaderlib.TablePresenter;
import luck.technology.easyreaderlib.TextPresenter;
import luck.technology.easyreaderlib.dom.Book;
import luck.technology.easyreaderlib.dom.BookElement;
import luck.technology.easyreaderlib.util.Binary;

public class AdapterHelper {
    private Book book;
    private Context context;
    /**
     * -1 means no selected row and no bookmark row; bookmarkOffset is passed, negated, to every
     * row.
     */
    private int selectedElement = -1;
    private int bookmark = -1;
    private int bookmarkOffset = 0;
    /**
     * Remembers the highlighted view and its presenter so setSelectionOn(false) can clear the
     * highlight without rebinding; the soft reference lets the view be collected meanwhile.
     */
    private SoftReference<View> lastSelected = null;
    private Presenter lastSelectedViewPresenter = null;

    /**
     * One view type per element type, matching the ordinal from getItemViewType, so the list only
     * recycles a view into a row of the same type.
     */
    private static final int VIEW_TYPE_COUNT = BookElement.Type.values().length;

    Presenter picturePresenter;
    Presenter textPresenter = new TextPresenter();
    Presenter tablePresenter = new TablePresenter();

    private BaseAdapter baseAdapter = new BaseAdapter() {
        @Override
        public int getCount() {
            // A null book shows no rows; the other adapter methods assume a book is set.
            return book == null ? 0 : book.getElementCount();
        }

        @Override
        public Object getItem(int position) {
            return book.getElement(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public int getItemViewType(int position) {
            return book.getElement(position).getType().ordinal();
        }

        @Override
        public int getViewTypeCount() {
            return VIEW_TYPE_COUNT;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            BookElement.Type type = BookElement.Type.values()[getItemViewType(position)];
            Presenter presenter = null;
            switch (type) {
                case IMAGE:
                    presenter = picturePresenter;
                    break;
                case TEXT:
                    presenter = textPresenter;
                    break;
                case TABLE:
                    presenter = tablePresenter;
                    break;
            }

            View view;
            if (convertView == null) {
                view = presenter.getView((BookElement) getItem(position), context);
            } else {
                // A recycled view is reused only if its tag is a PresenterHolder whose presenter
                // matches this row's; any other tag fails the cast.
                if (((PresenterHolder) convertView.getTag()).getPresenter() == presenter) {
                    view = convertView;
                } else {
                    view = presenter.getView((BookElement) getItem(position), context);
                }

            }

            // Only the bookmark row gets true, and every row gets the negated offset, e.g.
            // setBookmark(12, 40) binds row 12 with true and -40 and every other row with false
            // and -40.
            presenter.loadData(view, (BookElement) getItem(position), position == bookmark, -bookmarkOffset);
            presenter.setHighlighted(view, position == selectedElement);

            if (position == selectedElement) {
                lastSelected = new SoftReference<>(view);
                lastSelectedViewPresenter = presenter;
            }

            return view;
        }
    };

    public BaseAdapter getBaseAdapter() {
        return baseAdapter;
    }


    public void setSelectionOn(boolean value) {
        // Passing true changes nothing; false unhighlights the remembered view and forgets the
        // selection.
        if (!value) {
            if (lastSelected != null && lastSelected.get() != null) {
                lastSelectedViewPresenter.setHighlighted(lastSelected.get(), false);
            }
            lastSelected = null;
            lastSelectedViewPresenter = null;
            selectedElement = -1;
        }
    }

    /**
     * textPresenter is declared as Presenter, so the text settings need the cast.
     */
    public void setTextSize(float textSize) {
        ((TextPresenter) textPresenter).setTextSize(textSize);
        baseAdapter.notifyDataSetChanged();
    }

    /**
     * Updates the presenter for later rows and resizes the direct BookTextView children of parent
     * in place, without a data-set refresh.
     */
    public void setTextSize(float textSize, ViewGroup parent) {
        ((TextPresenter) textPresenter).setTextSize(textSize);
        for (int i=0; i<parent.getChildCount(); i++) {
            View view = parent.getChildAt(i);
            if (view instanceof BookTextView) {
                ((BookTextView) view).setTextSize(textSize);
            }
        }
    }

    public void setTypeFace(Typeface typeface) {
        ((TextPresenter) textPresenter).setTypeface(typeface);
        baseAdapter.notifyDataSetChanged();
    }

    public void setBookmark(int pos, int offset) {
        this.bookmark = pos;
        bookmarkOffset = offset;
        baseAdapter.notifyDataSetChanged();
    }


    public int getSelectedElementIndex() {
        return selectedElement;
    }

    public void setSelectedElement(int selectedElement) {
        // No refresh happens here; the highlight shows when rows are next bound.
        this.selectedElement = selectedElement;
    }

    /**
     * The selection and bookmark indices are kept and apply to the new book.
     */
    public void swap(Book book) {
        this.book = book;
        baseAdapter.notifyDataSetChanged();
    }

    public AdapterHelper(Book book, Context context) {
        this.book = book;
        this.context = context;
        // The picture presenter needs the context, so it is made here rather than at the field.
        picturePresenter = new PicturePresenter(context);

        ((TablePresenter) tablePresenter).setImageGetter(new Html.ImageGetter() {
            @Override
            public Drawable getDrawable(String source) {
                Drawable drawable = null;

                // "#name" looks up the binary stored under name in the book held at call time, so
                // a book set by swap is used.
                if (source.startsWith("#")) {
                    Binary binary = AdapterHelper.this.book.getBinary(source.substring(1));
                    if (binary != null) {
                        byte[] data = binary.getBytes();
                        // An undecodable image gives no drawable.
                        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                        if (bitmap != null) {
                            drawable = new BitmapDrawable(AdapterHelper.this.context.getResources(), bitmap);
                            // Bounds are the bitmap's pixel size, with no scaling.
                            drawable.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
                        }
                    }
                } else if (source.startsWith("file://")) {
                    String path = source.substring("file://".length());
                    Bitmap bitmap = BitmapFactory.decodeFile(path);
                    if (bitmap != null) {
                        drawable = new BitmapDrawable(AdapterHelper.this.context.getResources(), bitmap);
                        drawable.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
                    }
                }
                // Sources with neither prefix, and files that do not decode, give null.
                return drawable;
            }
        });
    }

    public void setBgColor(int bgColor) {
        textPresenter.setBgColor(bgColor);
        picturePresenter.setBgColor(bgColor);
        tablePresenter.setBgColor(bgColor);
        baseAdapter.notifyDataSetChanged();
    }

    public void setTextColor(int textColor) {
        textPresenter.setTextColor(textColor);
        picturePresenter.setTextColor(textColor);
        tablePresenter.setTextColor(textColor);
        baseAdapter.notifyDataSetChanged();
    }

    public void destroy() {
        // Only the picture presenter is released; the others are left as they are.
        picturePresenter.destroy();
    }
}
