/*
 * Draws an overlay for one list row. While highlighted it fills the whole view with a translucent
 * colour. While bookmarked it draws a solid horizontal bar starting bookmarkOffset pixels below
 * the view's top. Each setter stores its value and calls invalidate, so the next onDraw uses it.
 */
package luck.technology.easyreaderlib.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Lies over a list row: a translucent fill while the row is selected, and a solid mark at the
 * bookmarked line's place within the row.
 */
public class BookmarkView extends View implements Bookmarkable {
    private static final int HIGHLIGHT_COLOR = 0x4033B5E5;
    private static final int BOOKMARK_COLOR = 0xFFE53935;
    private final Paint paint = new Paint();
    private boolean bookmark;
    private float bookmarkOffset;
    private boolean highlighted;

    public BookmarkView(Context context) {
        super(context);
    }

    public BookmarkView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setBookmark(boolean value) {
        bookmark = value;
        invalidate();
    }

    @Override
    public void setBookmarkOffset(float value) {
        bookmarkOffset = value;
        invalidate();
    }

    @Override
    public void setHighlighted(boolean value) {
        highlighted = value;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The highlight is drawn first, so the bookmark bar paints over it.
        if (highlighted) {
            paint.setColor(HIGHLIGHT_COLOR);
            canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
        }
        if (bookmark) {
            // The bar is 3 dp thick. At density 2.0, for example, it is 6 px, running from
            // bookmarkOffset to bookmarkOffset + 6.
            float thickness = 3 * getResources().getDisplayMetrics().density;
            paint.setColor(BOOKMARK_COLOR);
            canvas.drawRect(0, bookmarkOffset, getWidth(), bookmarkOffset + thickness, paint);
        }
    }
}
