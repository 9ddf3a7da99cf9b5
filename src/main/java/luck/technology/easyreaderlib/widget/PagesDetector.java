package luck.technology.easyreaderlib.widget;

import android.graphics.Rect;
import android.view.View;
import android.widget.ListView;

import luck.technology.booktext.BookTextView;
import luck.technology.easyreaderlib.TextPresenter;

/**
 * Finds where the current page ends and where the previous one began, in the list's coordinates:
 * bottomY is the top of the first line cut by the bottom band, topY the bottom of the line cut by
 * the top band, so a page turn never splits a line.
 */
public class PagesDetector {
    private final float defOffset;
    private float topY;
    private float bottomY;
    private final Rect bounds = new Rect();

    public PagesDetector(float defOffset) {
        this.defOffset = defOffset;
    }

    public void detect(ListView listView) {
        // With a height of 1000 and defOffset 50, the top band ends at y 50 and the bottom band
        // begins at y 950.
        float limit = listView.getHeight() - defOffset;
        topY = defOffset;
        bottomY = limit;
        boolean bottomFound = false;
        // The scan ends at the first line that reaches the bottom band.
        for (int i = 0; i < listView.getChildCount() && !bottomFound; i++) {
            View row = listView.getChildAt(i);
            if (row.getTag() instanceof TextPresenter.ViewHolder) {
                BookTextView textView = ((TextPresenter.ViewHolder) row.getTag()).bookTextView;
                // Line bounds are relative to the text view; adding row and view tops moves them
                // into list coordinates.
                int shift = row.getTop() + textView.getTop();
                for (int line = 0; line < textView.getLineCount() && !bottomFound; line++) {
                    textView.getLineBounds(line, bounds);
                    bottomFound = check(shift + bounds.top, shift + bounds.bottom, limit);
                }
            } else {
                // Anything that is not text counts as one unsplittable block.
                bottomFound = check(row.getTop(), row.getBottom(), limit);
            }
        }
        // One element taller than the page: fall back to the bands so a turn still moves on.
        if (bottomY <= topY) {
            topY = defOffset;
            bottomY = limit;
        }
    }

    /**
     * Takes one line (or block) into account; true once it is the first that reaches the bottom
     * band.
     */
    private boolean check(float top, float bottom, float limit) {
        // A line across the top band's edge: the previous page began just below it.
        if (top < defOffset && bottom > defOffset) {
            topY = bottom;
        }
        // The first line past the limit begins the next page, so the page ends at its top.
        if (bottom > limit) {
            bottomY = top;
            return true;
        }
        return false;
    }

    public float getTopY() {
        return topY;
    }

    public float getBottomY() {
        return bottomY;
    }
}
