/*
 * Checks that HTMLTableView turns table markup into one child view per cell. Column and row spans,
 * upper-case tags and unquoted attributes are covered, and image sources reach the image getter
 * with their case kept. Also checks that TagSeparator splits a string into text tokens and whole
 * tags.
 */
package luck.technology.htmltableview;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class HTMLTableViewTest {

    @Test
    public void cellsSpanColumnsAndRows() {
        HTMLTableView table = new HTMLTableView(RuntimeEnvironment.getApplication());
        // The grid has three columns. "wide" spans columns 0–1, "tall" spans column 2 across both
        // rows, and a and b fill columns 0 and 1 of row 2. The cells become four children in
        // document order.
        table.loadData("<table><tr><td colspan=\"2\">wide</td><td rowspan=\"2\">tall</td></tr>"
                + "<tr><td>a</td><td>b</td></tr></table>");
        assertEquals(3, table.getColumnCount());
        assertEquals(4, table.getChildCount());
        // A width of at most 600 and an unspecified height are used for measuring, then layout()
        // sets each child's bounds.
        table.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        table.layout(0, 0, table.getMeasuredWidth(), table.getMeasuredHeight());
        View wide = table.getChildAt(0), tall = table.getChildAt(1), a = table.getChildAt(2), b = table.getChildAt(3);
        // Spanned cells must cover exactly the cells they span: wide equals a plus b in width, and
        // tall equals both row heights.
        assertEquals(a.getWidth() + b.getWidth(), wide.getWidth());
        assertEquals(wide.getHeight() + a.getHeight(), tall.getHeight());
        assertEquals(wide.getBottom(), a.getTop());
    }

    @Test
    public void upperCaseAndUnquotedMarkupKeepCellsAndPaths() {
        final List<String> sources = new ArrayList<>();
        HTMLTableView table = new HTMLTableView(RuntimeEnvironment.getApplication());
        // The getter only records each source and returns null, so no drawable is loaded.
        table.setImageGetter(source -> {
            sources.add(source);
            return null;
        });
        // The self-closed upper-case TD counts as a cell, and the unquoted rowspan=2 is read.
        // colspan 3 plus the first cell gives 4 columns, while the rowspan does not add a second
        // row.
        table.loadData("<table><tr><TD/><td rowspan=2 colspan=\"3\"><image l:href=\"#Pic.PNG\"/></td></tr></table>");
        assertEquals(2, table.getChildCount());
        assertEquals(4, table.getColumnCount());
        assertEquals(1, table.getRowCount());
        assertEquals(Arrays.asList("#Pic.PNG"), sources);
    }

    @Test
    public void tagSeparatorKeepsTagsWhole() {
        // Text keeps its surrounding spaces, a tag with quoted attributes stays one token, and an
        // unterminated "<e" at the end becomes the last token.
        assertEquals(Arrays.asList("a ", "<b>", "c", "</b>", "<i x=\"1\">", " d ", "<e"),
                TagSeparator.separate("a <b>c</b><i x=\"1\"> d <e"));
        assertEquals(Arrays.asList("<br/>"), TagSeparator.separate("<br/>"));
    }
}
