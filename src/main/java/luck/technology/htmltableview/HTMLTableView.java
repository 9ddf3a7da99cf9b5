/*
 * Renders an HTML table string as a GridLayout with one bordered TextView per td or th cell.
 * loadData splits the input into tags and text runs with TagSeparator and turns self-closing cells
 * into open/close pairs. It then walks the pieces: table, tr and cell tags update the alignment
 * and span state, text and other tags build up the cell's content, and each closing cell tag
 * creates and adds the view. The column count is the sum of the colspans in the first row.
 * setImageGetter and setTextSize only affect cells built by a later loadData, while setTextColor
 * also recolours existing cells.
 */
package luck.technology.htmltableview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.annotation.NonNull;
import android.support.v7.widget.GridLayout;
import android.text.Html;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class HTMLTableView extends GridLayout {
    /**
     * TRANSPARENT means "not set": loadData then replaces it with the theme's textAppearanceMedium
     * colour, so setting transparent on purpose is overridden.
     */
    private int textColor = Color.TRANSPARENT;
    /**
     * Negative means keep each TextView's default size; only positive values are applied, as
     * pixels.
     */
    private float textSize = -1;
    /**
     * Passed to Html.fromHtml for every cell, including the img tags built from <image> elements.
     */
    private Html.ImageGetter imageGetter;

    public HTMLTableView(Context context) {
        super(context);
    }

    public HTMLTableView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HTMLTableView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setImageGetter(Html.ImageGetter imageGetter) {
        this.imageGetter = imageGetter;
    }

    /**
     * Stores the colour for later cells and for border drawing, which reads this field at draw
     * time, and recolours every existing TextView child now.
     */
    public void setTextColor(int color) {
        textColor = color;
        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            if (getChildAt(i) instanceof TextView) {
                ((TextView) getChildAt(i)).setTextColor(color);
            }
        }
    }

    /**
     * Only stored; cells already on screen keep their size until the next loadData.
     */
    public void setTextSize(float textSize) {
        this.textSize = textSize;
    }

    /**
     * Replaces any earlier content with the table parsed from html; cells are added in document
     * order and GridLayout places them left to right, wrapping at the column count.
     */
    public void loadData(String html) {
        if (textColor == Color.TRANSPARENT) {
            int[] textAttr = new int[]{
                    android.R.attr.textColor};
            int indexOfAttrTextColor = 0;
            TypedValue typedValue = new TypedValue();
            // With resolveRefs true, typedValue.data holds the style resource id, and
            // obtainStyledAttributes then reads textColor from that style. If the style has no
            // colour the result stays TRANSPARENT, so the next call tries again.
            getContext().getTheme().resolveAttribute(android.R.attr.textAppearanceMedium, typedValue, true);
            TypedArray a = getContext().obtainStyledAttributes(typedValue.data, textAttr);
            textColor = a.getColor(indexOfAttrTextColor, Color.TRANSPARENT);
            setTextColor(textColor);
            a.recycle();
        }

        // A single Paint is shared by every cell's onDraw; each draw sets its colour and stroke
        // width before using it.
        final Paint paint = new Paint();
        paint.setStrokeWidth(0);

        removeAllViews();

        // row counts closed </tr> tags, so colCount grows only while row is 0; pad keeps the last
        // cell's padding for the end-of-row adjustment.
        int row = 0;
        int colCount = 0;
        int colspan = 1;
        int rowspan = 1;
        int pad = 0;
        String trAlign = null;
        String tdAlign = null;
        String tableAlign = null;
        boolean tdIsOpen = false;
        String content = "";
        TextView lastTextView = null;

        List<String> rawWords = TagSeparator.separate(html);
        List<String> words = new ArrayList<>(rawWords.size());
        for (String word : rawWords) {
            // For example, <td colspan="2"/> becomes <td colspan="2"> followed by </td>, so an
            // empty cell still gets a view and keeps its span.
            if (word.toLowerCase(Locale.US).startsWith("<td") && word.endsWith("/>")) {
                words.add(word.substring(0, word.length() - 2) + ">");
                words.add("</td>");
            } else if (word.toLowerCase(Locale.US).startsWith("<th") && word.endsWith("/>")) {
                words.add(word.substring(0, word.length() - 2) + ">");
                words.add("</th>");
            } else {
                words.add(word);
            }
        }

        for (String piece : words) {
            // Pieces wrapped in angle brackets are treated as tags; any tag not handled below
            // falls through and is kept in content, so inline HTML such as <b> reaches
            // Html.fromHtml.
            if (piece.startsWith("<") && piece.endsWith(">")) {
                // Trims the inside of the tag and lowercases it, so attribute values are
                // lowercased too: < TD Align="Right" > becomes <td align="right">.
                String word = "<" + piece.substring(1, piece.length() - 1).trim().toLowerCase(Locale.US) + ">";
                // The trailing space matches only tags that carry attributes; a bare <table> is
                // skipped further down.
                if (word.startsWith("<table ")) {
                    tableAlign = getParameter(word, "align");
                    continue;
                }
                if (word.startsWith("<tr ")) {
                    trAlign = getParameter(word, "align");
                    continue;
                }
                // Closing a row also gives that row's last cell a right padding of its full text
                // size instead of pad: with 40px text, pad is 10 and the right padding becomes 40.
                if (word.equals("</tr>")) {
                    trAlign = null;
                    row++;
                    if (lastTextView != null) {
                        lastTextView.setPadding(pad, pad, (int) lastTextView.getTextSize(), pad);
                    }
                    continue;
                }
                // A cell starts: spans default to 1, and content is reset so text outside cells is
                // dropped.
                if (word.equals("<td>") || word.startsWith("<td ") || word.equals("<th>") || word.startsWith("<th ")) {
                    tdAlign = getParameter(word, "align");
                    String colspanStr = getParameter(word, "colspan");
                    colspan = getSpanInt(colspanStr);
                    String rowspanStr = getParameter(word, "rowspan");
                    rowspan = getSpanInt(rowspanStr);
                    content = "";
                    // Only first-row cells define the width. For example, <td colspan="2"><td>
                    // gives 2 and then 3 columns.
                    if (row == 0)
                    {
                        colCount += colspan;
                        setColumnCount(colCount);
                    }
                    tdIsOpen = true;
                    continue;
                }
                if (word.equals("</td>") || word.equals("</th>")) {
                    TextView textView = new TextView(getContext()) {
                        @Override
                        public void onDraw(@NonNull Canvas canvas) {
                            // The border uses the text colour's RGB with alpha 0x33, so black text
                            // (0xFF000000) gives a 0x33000000 border.
                            int tone = textColor & 0x00FFFFFF;
                            paint.setColor(tone | 0x33000000); // ARGB
                            // The stroke is one sixteenth of the text size but at least 1px: 32px
                            // text gives 2px, and 12px text gives 1px.
                            float d = getTextSize() / 16f;
                            if (d < 1f) {
                                d = 1f;
                            }
                            paint.setStrokeWidth(d);
                            super.onDraw(canvas);
                            // The four lines are inset by the stroke width from each edge, so the
                            // rectangle stays inside the view's bounds.
                            float w = getWidth() - d;
                            float h = getHeight() - d;
                            canvas.drawLine(d, d, w, d, paint);
                            canvas.drawLine(w, d, w, h, paint);
                            canvas.drawLine(w, h, d, h, paint);
                            canvas.drawLine(d, h, d, d, paint);
                        }
                    };

                    // This is measured before the configured textSize is applied, so it follows
                    // the TextView's default size.
                    pad = (int) (textView.getTextSize() / 4);
                    textView.setPadding(pad, pad, pad, pad);

                    LayoutParams lp = new LayoutParams();
                    // UNDEFINED lets GridLayout place the cell in the next free position; FILL
                    // stretches it over all the rows and columns it spans.
                    lp.rowSpec = GridLayout.spec(GridLayout.UNDEFINED, rowspan, GridLayout.FILL);
                    lp.columnSpec = GridLayout.spec(GridLayout.UNDEFINED, colspan, GridLayout.FILL);

                    if (word.equals("</th>")) {
                        content = "<b>" + content + "</b>";
                    }
                    textView.setText(Html.fromHtml(content, imageGetter, null));
                    textView.setTextColor(textColor);
                    // The cell's align wins over the row's, and the row's wins over the table's.
                    textView.setGravity(getAlignment(tableAlign, trAlign, tdAlign));
                    if (textSize > 0)
                    {
                        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                    }
                    addView(textView, lp);
                    lastTextView = textView;
                    tdAlign = null;
                    tdIsOpen = false;
                    continue;
                }
                if (word.equals("<table>") || word.equals("<tr>") || word.equals("</table>"))
                    continue;

                // Turns a namespaced image such as <image xlink:href="a.png"/> into <img
                // src="a.png"/>. Inside an open cell it joins the content; otherwise it is
                // appended to the previous cell, or dropped if there is none.
                if (word.startsWith("<image ")) {
                    // The path is taken from the tag as written, since file names keep their case.
                    String src = getNSChildParameter(piece, "href");
                    String img = "<img src=\"" + src + "\"/>";
                    if (tdIsOpen) {
                        content += img;
                        continue;
                    }
                    if (lastTextView != null) {
                        lastTextView.setText(TextUtils.concat(lastTextView.getText(),
                                Html.fromHtml(img, imageGetter, null)));
                    }
                    continue;
                }
            }
            // Text runs and unhandled tags build up here; anything outside a cell is discarded
            // when the next cell opens.
            content += piece;
        }
        Log.d(getClass().getSimpleName(), "colCount = " + colCount);
        // Sets the final count again, which also covers input whose first row has no cells,
        // leaving it 0.
        setColumnCount(colCount);
    }

    @SuppressLint("RtlHardcoded")
    private static int getAlignment(String tableAlign, String trAlign, String tdAlign) {
        int alignment = Gravity.LEFT | Gravity.CENTER_VERTICAL;
        String align = tableAlign;
        if (trAlign != null) {
            align = trAlign;
        }
        if (tdAlign != null) {
            align = tdAlign;
        }
        if (align != null) {
            //left, right, center
            if (align.equals("right")) {
                alignment = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
            } else if (align.equals("center")) {
                alignment = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
            }
        }
        return alignment;
    }

    /**
     * Returns 1 for a missing or non-numeric span ("x" gives 1). Otherwise it returns the parsed
     * number unchanged, so "0" gives 0 and "3" gives 3.
     */
    private static int getSpanInt(String span) {
        int value = 1;
        if (span != null) {
            try {
                value = Integer.parseInt(span);
            } catch (NumberFormatException e) {
            }
        }
        return value;
    }

    /**
     * Returns the quoted value of attribute param, or null. For <td align="right">, index points
     * at the space before align, the text between the name and the first quote is exactly "=", and
     * "right" is returned. Unquoted values, a missing quote or any thrown exception give null.
     */
    private static String getParameter(String tag, String param) {
        String result = null;
        try {

            int index = tag.indexOf(" " + param);
            if (index >= 0) {

                // If there is no quote, quoteStart is -1, so the substring below throws and the
                // result stays null.
                int quoteStart = tag.indexOf("\"", index + 1);
                // The quote must follow "=" straight after the name.
                if (quoteStart != tag.length() - 1 && tag.substring(index + param.length() + 1, quoteStart).trim().equals("=")) {
                    int quoteEnd = tag.indexOf("\"", quoteStart + 1);
                    if (quoteStart > 0 && quoteEnd > quoteStart) {
                        result = tag.substring(quoteStart + 1, quoteEnd);
                    }
                }
            }
        } catch (Exception e) {
        }

        return result;
    }

    /**
     * Same as getParameter, but the name must follow a colon, so it matches namespaced attributes
     * such as xlink:href. It is called on the raw piece, so the value keeps its case.
     */
    private static String getNSChildParameter(String tag, String param) {
        String result = null;
        try {

            int index = tag.indexOf(":" + param);
            if (index >= 0) {

                int quoteStart = tag.indexOf("\"", index + 1);
                // The quote must follow "=" straight after the name.
                if (quoteStart != tag.length() - 1 && tag.substring(index + param.length() + 1, quoteStart).trim().equals("=")) {
                    int quoteEnd = tag.indexOf("\"", quoteStart + 1);
                    if (quoteStart > 0 && quoteEnd > quoteStart) {
                        result = tag.substring(quoteStart + 1, quoteEnd);
                    }
                }
            }
        } catch (Exception e) {
        }

        return result;
    }
}
