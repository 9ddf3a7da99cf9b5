/*
 * Lays out and draws one block of styled book text on a Canvas, wrapping and justifying its lines.
 * Callers first add styled pieces with append; process then resolves size and colour defaults from
 * the theme and splits each piece into word, space and line-break units, each holding a Paint.
 * format(width) places those units into TextLine rows and gives the total height, and draw, getTag
 * and getLineBounds read the coordinates that format stored. The same pieces can also be returned
 * as a SpannableString, with no tags.
 */
package luck.technology.booktext;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.RelativeSizeSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.text.style.SubscriptSpan;
import android.text.style.SuperscriptSpan;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.util.TypedValue;

import java.util.ArrayList;
import java.util.List;

/**
 * A class that represents one text element of a book.
 */
public class BookText {
    /**
     * Multipliers meant for setStyleFactor: with a raw size of 20 px, a title is drawn at 40 px
     * and small text at 16 px.
     */
    public static final float STYLE_TITLE = 2.0f;
    public static final float STYLE_SUBTITLE = 1.5f;
    public static final float STYLE_NORMAL = 1.0f;
    public static final float STYLE_SMALL_TEXT = 0.8f;

    private boolean justify = true;
    /**
     * Effective size, equal to rawTextSize times styleFactor, recomputed by process and resize; -1
     * until one of them runs.
     */
    private float textSize = -1;
    private float styleFactor = 1.0f;
    /**
     * Size set by the caller; -1 means unset, and process then takes it from the theme.
     */
    private float rawTextSize = -1;
    /**
     * Line height, set by format to 1.5 times textSize, for example 30 px for 20 px text; every
     * row uses it.
     */
    private float yStep = 0;
    /**
     * Zero counts as unset, so process replaces it with the theme colour, including when 0 was set
     * on purpose.
     */
    private int textColor = 0;
    private Typeface typeface = null;
    /**
     * Dashed outline drawn around tagged pieces; its colour follows textColor.
     */
    private Paint borderPaint;
    /**
     * Holds the processedText index of the piece last hit by getTag, or -1 when none has been hit.
     */
    private int[] lastTouched = new int[] {-1};

    /**
     * Rows built by format; null until format first runs, so draw and getTag must come after it.
     */
    List<TextLine> lines;
    /**
     * Pieces as appended, kept so that process can rebuild processedText and getSpText can rebuild
     * spans.
     */
    private final List<Piece> inputText = new ArrayList<>();
    private final List<ProcessedPiece> processedText = new ArrayList<>();

    public BookText() {
        borderPaint = new Paint();
        borderPaint.setStrokeWidth(0);
        borderPaint.setStyle(Paint.Style.STROKE);
        // Stroke width 0 gives a hairline, and the 1-on, 1-off intervals make the outline dotted.
        borderPaint.setPathEffect(new DashPathEffect(new float[] {1,1,1,1}, 0));
    }

    public void setTypeFace(Typeface typeface) {
        this.typeface = typeface;
    }

    float getLastTouchedY() {
        // Returns the top of the last touched piece, which for a superscript lies above its row.
        return lastTouched[0] == -1 ? -1 : processedText.get(lastTouched[0]).y_top;
    }

    /**
     * Coordinates are relative to the text origin, and the bounds check includes the edges. Rows
     * are scanned in order and the first piece containing the point wins; its index is recorded
     * for getLastTouchedY.
     */
    String getTag(float x, float y) {
        Log.d(getClass().getSimpleName(), "x = " + x + "; y = " + y);
        for (TextLine line : lines) {
            for (ProcessedPiece piece : line.text) {
                if ((x >= piece.x_left) && (x <= piece.x_right) && (y >= piece.y_top) && (y <= piece.y_bottom)) {
                    Log.d(getClass().getSimpleName(), "text = " + piece.str + " tag = " + piece.tag);
                    lastTouched[0] = processedText.indexOf(piece);
                    return piece.tag;
                }
            }
        }
        return null;
    }

    /**
     * Sets text size for the instance.
     * The size is later multiplied by the defined style factor.
     * @param textSize new text size
     */
    public void setTextSize(float textSize) {
        rawTextSize = textSize;
    }

    public float getTextSize() {
        return rawTextSize;
    }

    /**
     * Sets a multiplier for the actual text size in this instance.
     * Useful for creating Titles, subtitles, etc. The actual text size is raw text size times style factor.
     * @param styleFactor raw text size multiplier
     */
    public void setStyleFactor(float styleFactor) {
        this.styleFactor = styleFactor;
    }

    public float getStyleFactor() {
        return this.styleFactor;
    }

    /**
     * Returns its argument unchanged; both process and getSpText pass piece text through it.
     */
    private static String decode(String str) {
        return str;
    }


    /**
     * Adds another piece of text to the text element.
     * @param str new text
     * @param sup - superscript
     * @param sub - subscript
     * @param tag - tag of the piece, can be null
     */
    public void append(String str, boolean bold_italic, boolean bold, boolean italic, boolean sup, boolean sub, boolean strike, boolean underline, boolean monospace, String tag) {
        // Each flag is stored as 1 or 0, and nothing is measured here, so process must run before
        // the new piece can be laid out or drawn.
        Piece new_piece = new Piece();
        new_piece.str = str;
        new_piece.sign = (bold_italic) ? 1 : 0;
        new_piece.strong = (bold) ? 1 : 0;
        new_piece.em = (italic) ? 1 : 0;
        new_piece.sup = (sup) ? 1 : 0;
        new_piece.sub = (sub) ? 1 : 0;
        new_piece.strike = (strike) ? 1 : 0;
        new_piece.underline = (underline) ? 1 : 0;
        new_piece.mono = (monospace) ? 1 : 0;
        new_piece.tag = tag;
        inputText.add(new_piece);
    }

    void resize() {
        if ((rawTextSize == -1) && (processedText == null)) return;

        // Resizes the existing Paints without splitting the text again; superscript and subscript
        // pieces marked small get half the size, as process gives them. Positions stay stale until
        // format runs again.
        textSize = rawTextSize * styleFactor;
        for (ProcessedPiece piece : processedText) {
            if (piece.small)
                piece.paint.setTextSize(textSize / 2);
            else
                piece.paint.setTextSize(textSize);
        }
    }

    void process(Context context) {
        // The fallbacks come from the theme's textAppearanceMedium style, and only the values
        // still unset are filled.
        if ((rawTextSize == -1) || (textColor == 0)) {
            int[] res_attrs = new int[]{android.R.attr.textSize, android.R.attr.textColor};
            TypedValue res_values = new TypedValue();
            context.getTheme().resolveAttribute(android.R.attr.textAppearanceMedium, res_values, true);
            TypedArray res = context.obtainStyledAttributes(res_values.data, res_attrs);
            if (rawTextSize == -1)
                rawTextSize = res.getDimensionPixelSize(0, -1);
            if (textColor == 0)
                textColor = res.getColor(1, 0);
            res.recycle();
        }
        borderPaint.setColor(textColor);
        // Each call rebuilds processedText from the input pieces.
        processedText.clear();
        textSize = rawTextSize * styleFactor;
        for (Piece new_piece : inputText) {
            final Typeface font;
            // Monospace takes priority over a custom typeface, and sans-serif is used when no
            // typeface is set.
            if (new_piece.mono > 0)
                font = Typeface.MONOSPACE;
            else {
                if (typeface == null)
                    font = Typeface.SANS_SERIF;
                else
                    font = typeface;
            }

            //Setup the paint
            Paint paint = new Paint();
            paint.setTextAlign(Paint.Align.LEFT);
            paint.setAntiAlias(true);
            paint.setColor(textColor);

            //text size
            if ((new_piece.sup > 0) || (new_piece.sub > 0))
                paint.setTextSize(textSize / 2.0f);
            else
                paint.setTextSize(textSize);

            //italic
            if ((new_piece.em > 0) || (new_piece.sign > 0))
                paint.setTextSkewX(-0.25f);

            //bold
            if ((new_piece.strong > 0) || (new_piece.sign > 0))
                paint.setTypeface(Typeface.create(font, Typeface.BOLD));
            else
                paint.setTypeface(font);

            //strikethrough / underlined
            if (new_piece.strike > 0)
                paint.setFlags(Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
            // Underline is added to the flags, so both can be drawn.
            if (new_piece.underline > 0)
                paint.setFlags(paint.getFlags() | Paint.UNDERLINE_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);

            ArrayList<Integer> break_pos = new ArrayList<>();
            // Windows and old Mac line endings are changed to '\n', so only one break character
            // needs handling.
            String str = decode(new_piece.str).replace("\r\n", "\n").replace("\r", "\n");
            int pos = 0;
            break_pos.add(pos);
            // Collects the boundaries around each space or newline. For "a b\nc" the list becomes
            // 0, 1,2, 3,4, 5, which gives the pieces "a", " ", "b", "\n" and "c".
            while (pos != -1) {
                int pos_sp = str.indexOf(' ', pos);
                int pos_br = str.indexOf('\n', pos);
                if ((pos_sp != -1) && (pos_br != -1))
                    pos = Math.min(pos_sp, pos_br);
                else if ((pos_sp == -1) && (pos_br != -1))
                    pos = pos_br;
                else if (pos_sp != -1)
                    pos = pos_sp;
                else
                    pos = -1;
                if (pos != -1) {
                    break_pos.add(pos);
                    break_pos.add(pos + 1);
                    pos++;
                }
            }
            break_pos.add(str.length());
            for (int j = 0; j < break_pos.size() - 1; j++) {
                // Equal neighbouring boundaries come from a string that starts with a separator or
                // has two in a row, for example "a  b"; the empty substring between them is
                // skipped.
                if (break_pos.get(j).intValue() == break_pos.get(j + 1)) continue;
                String word = str.substring(break_pos.get(j), break_pos.get(j + 1));
                switch (word) {
                    case " ": {
                        ProcessedPiece p = new ProcessedPiece();
                        p.paint = paint;
                        p.type = ProcessedPiece.SPACE;
                        if ((new_piece.sup > 0) || (new_piece.sub > 0))
                            p.small = true;
                        p.tag = new_piece.tag;
                        p.str = word;
                        processedText.add(p);
                        break;
                    }
                    case "\n": {
                        ProcessedPiece p = new ProcessedPiece();
                        p.paint = paint;
                        p.type = ProcessedPiece.NEW_LINE;
                        processedText.add(p);
                        break;
                    }
                    default: {
                        ProcessedPiece p = new ProcessedPiece();
                        // The offset raises a superscript by its own size, for example 10 px when
                        // the normal size is 20 px. Subscript keeps offset 0, so only its smaller
                        // size marks it.
                        if (new_piece.sup > 0)
                            p.y_offset = -paint.getTextSize();
                        if ((new_piece.sup > 0) || (new_piece.sub > 0))
                            p.small = true;
                        p.paint = paint;
                        p.type = ProcessedPiece.WORD;
                        p.str = word;
                        p.tag = new_piece.tag;
                        processedText.add(p);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Returns the height in pixels of all rows. A row that ends at a newline, or that holds a part
     * of an over-wide word, is never justified. A row that ends because the next unit did not fit
     * is justified, and the last row is never justified.
     */
    int format(int width) {
        if (processedText == null) return 0;

        lines = new ArrayList<>();
        yStep = textSize * 1.5f;
        int line = 0;
        float x = 0;
        TextLine textLine = new TextLine();
        lines.add(textLine);

        for (ProcessedPiece p : processedText) {
            if (p.type == ProcessedPiece.NEW_LINE) {
                x = 0;
                line++;
                textLine.justify = false;
                textLine = new TextLine();
                lines.add(textLine);
                continue;
            }
            // A unit that would cross the width starts a new row, unless the row is still empty;
            // this lets a wide unit overflow instead of looping on empty rows.
            if ((p.paint.measureText(p.str) + x > width) && (x > 0)) { //perform line break
                x = 0;
                line++;
                textLine.justify = true;
                textLine = new TextLine();
                lines.add(textLine);
            }
            p.x_left = x;
            // a space at the start of a line takes no width
            x += ((x > 0) || (p.type != ProcessedPiece.SPACE)) ? p.paint.measureText(p.str) : 0;
            p.x_right = x;
            // A positive superscript offset never occurs; the negative one moves the top up, and
            // y_bottom subtracts it again, so the box grows upward while its bottom stays at the
            // row's bottom.
            p.y_top = yStep * line + p.y_offset;
            p.y_bottom = p.y_top + yStep - p.y_offset;
            textLine.text.add(p);
            textLine.width = p.x_right;
            // The word starts a row and is still wider than the row, so it is split into chunks
            // that fit.
            if ((p.x_left == 0) && (p.x_right > width)) {
                // the word is wider than the line: split it over several lines
                String word = p.str;
                String tag = p.tag;
                float y_offset = p.y_offset;
                Paint paint = p.paint;
                ProcessedPiece p0 = p.copy();
                textLine.text.remove(p);
                textLine.text.add(p0);
                int pos = 0;
                // breakText counts the characters that fit in the width. When even one does not
                // fit it returns 0, and the count is forced to 1 so the loop always advances.
                int len = paint.breakText(word, true, width, null);
                if (len == 0) len = 1;
                p0.str = word.substring(pos, pos + len);
                p0.x_right = p0.paint.measureText(p0.str);
                textLine.width = p0.x_right;
                pos += len;
                // Each remaining chunk gets its own row with a new unit that keeps the same paint,
                // tag and offset.
                while (word.substring(pos).length() > 0) {
                    len = paint.breakText(word.substring(pos), true, width, null);
                    if (len == 0) len = 1;
                    x = 0;
                    line++;
                    textLine.justify = false;
                    textLine = new TextLine();
                    lines.add(textLine);

                    p = new ProcessedPiece();
                    p.paint = paint;
                    p.tag = tag;
                    p.y_offset = y_offset;
                    p.str = word.substring(pos, pos + len);
                    p.x_left = x;
                    x += p.paint.measureText(p.str);
                    p.x_right = x;
                    p.y_top = yStep * line + p.y_offset;
                    p.y_bottom = p.y_top + yStep - p.y_offset;
                    textLine.text.add(p);
                    textLine.width = p.x_right;
                    pos += len;
                }
            }
        }
        // Cast to int, so the fraction is dropped: 3 rows of 30.5 px give 91.
        int height = (int) (lines.size() * yStep);
        if (justify) {
            float space_w;
            int spaces;
            for (TextLine l : lines) {
                if (!l.justify) continue;
                // The row is set to the full width even when the spacing below is skipped.
                l.width = width;
                //remove space pieces from the beginning and the end of the line
                if (l.text.size() > 0) {
                    ProcessedPiece p = l.text.get(0);
                    while ((p.type == ProcessedPiece.SPACE) && (l.text.size() > 0)) {
                        l.text.remove(p);
                        try {
                            p = l.text.get(0);
                        } catch (IndexOutOfBoundsException e) {
                            break;
                        }
                    }
                }
                if (l.text.size() > 0) {
                    ProcessedPiece p = l.text.get(l.text.size() - 1);
                    while ((p.type == ProcessedPiece.SPACE) && (l.text.size() > 0)) {
                        l.text.remove(p);
                        try {
                            p = l.text.get(l.text.size() - 1);
                        } catch (IndexOutOfBoundsException e) {
                            break;
                        }
                    }
                }
                space_w = 0;
                spaces = 0;
                for (ProcessedPiece p : l.text) {
                    if (p.type == ProcessedPiece.SPACE)
                        spaces++;
                    else if (p.type == ProcessedPiece.WORD)
                        space_w += p.paint.measureText(p.str);
                }
                // The row is left as measured if it has no words or no spaces, or if the words
                // already fill the width.
                if ((space_w <= 0) || (spaces <= 0)) continue;
                // Gives each space an equal share of the spare width: a width of 300 with 240 px
                // of words and 3 spaces makes each space 20 px.
                space_w = (width - space_w) / spaces;
                if (space_w <= 0) continue;
                x = 0;
                for (ProcessedPiece p : l.text) {
                    p.x_left = x;
                    if (p.type == ProcessedPiece.SPACE) {
                        x += space_w;
                    }
                    else
                        x += p.paint.measureText(p.str);
                    p.x_right = x;
                }
            }
        }
        return height;
    }

    /**
     * Applies text color for the text element.
     * @param color text color
     */
    public void setTextColor(int color) {
        // The Paints built earlier keep their colour, so process must run again before the change
        // shows.
        textColor = color;
        borderPaint.setColor(color);
    }

    /**
     * Enables or disables text justification.
     * Text justification is enabled by default.
     * @param value true to justify the text
     */
    public void setJustify(boolean value) {
        justify = value;
    }

    /**
     * Draws each unit at the same baseline, the row top plus textSize, so only the superscript
     * offset moves a unit up. A tagged unit also gets a dotted box around its stored bounds.
     */
    void draw(Canvas canvas, float xOffset, float yOffset) {
        for (TextLine line : lines) {
            for (ProcessedPiece pp : line.text) {
                canvas.drawText(pp.str, pp.x_left + xOffset, pp.y_top + yOffset + textSize, pp.paint);
                if (pp.tag != null) {
                    Path p = new Path();
                    p.moveTo(pp.x_left + xOffset, pp.y_top + yOffset);
                    p.lineTo(pp.x_right + xOffset, pp.y_top + yOffset);
                    p.lineTo(pp.x_right + xOffset, pp.y_bottom + yOffset);
                    p.lineTo(pp.x_left + xOffset, pp.y_bottom + yOffset);
                    p.lineTo(pp.x_left + xOffset, pp.y_top + yOffset);
                    canvas.drawPath(p, borderPaint);
                }
            }
        }
    }

    /**
     * This method requires that text line bounds known.
     * This means that there must be at least one onMeasure event happened before calling this method.
     *
     * @param line - line index, 0 based
     * @param bounds - out - Rect to store line coordinates
     * @return - bottom y coordinate, 0 if actual dimensions are not known or there is no such line
     */
    int getLineBounds(int line, Rect bounds) {
        // Rows span line*yStep to (line+1)*yStep and start at the left edge. The returned value is
        // the row's baseline, line*yStep plus textSize. An index out of range leaves the Rect
        // empty and returns 0.
        bounds.setEmpty();
        int height = 0;
        if (lines != null) {
            try {
                TextLine textLine = lines.get(line);
                bounds.top = (int) (line * yStep);
                bounds.bottom = (int) ((line + 1) * yStep);
                bounds.left = 0;
                bounds.right = (int) textLine.width;
                height = (int) (line * yStep + textSize);
            } catch (IndexOutOfBoundsException e) {
            }
        }
        return height;
    }

    /**
     * Returns SpannableString representation of this text object.
     * The current implementation doesn't support tags inside the output SpannableString.
     * @return SpannableString object with this text
     */
    public SpannableString getSpText() {
        // Rebuilds the text from the appended pieces instead of the laid-out units. Each piece is
        // scaled by styleFactor relative to the surrounding text size and gets its own spans, and
        // the pieces are joined in order.
        SpannableString output = new SpannableString("");
        for (Piece piece : inputText) {
            SpannableString tmp = new SpannableString(decode(piece.str));
            tmp.setSpan(new RelativeSizeSpan(styleFactor), 0, tmp.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            if (piece.em > 0)
                tmp.setSpan(new StyleSpan(Typeface.ITALIC), 0, tmp.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            if (piece.strong > 0)
                tmp.setSpan(new StyleSpan(Typeface.BOLD), 0, tmp.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            if (piece.sign > 0)
                tmp.setSpan(new StyleSpan(Typeface.BOLD_ITALIC), 0, tmp.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            if (piece.sup > 0)
                tmp.setSpan(new SuperscriptSpan(), 0, tmp.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            if (piece.sub > 0)
                tmp.setSpan(new SubscriptSpan(), 0, tmp.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            if (piece.underline > 0)
                tmp.setSpan(new UnderlineSpan(), 0, tmp.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            if (piece.strike > 0)
                tmp.setSpan(new StrikethroughSpan(), 0, tmp.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            output = new SpannableString( TextUtils.concat( output, tmp ));
        }
        return output;
    }

    /**
     * One laid-out row: the units in drawing order, the right edge of its content, and whether it
     * is stretched to full width.
     */
    private static class TextLine {
        boolean justify = false;
        float width = 0;
        List<ProcessedPiece> text = new ArrayList<>();
    }

    /**
     * One word, space or line break from process, with its paint and with the bounds that format
     * fills in; -1 means it has not been placed yet.
     */
    private static class ProcessedPiece {
        static final int WORD = 0;
        static final int SPACE = 1;
        static final int NEW_LINE = 2;

        /**
         * Copies every field, but the Paint stays shared with the original.
         */
        public ProcessedPiece copy() {
            ProcessedPiece p = new ProcessedPiece();
            p.type = type;
            p.x_left = x_left;
            p.x_right = x_right;
            p.y_top = y_top;
            p.y_bottom = y_bottom;
            p.y_offset = y_offset;
            p.paint = paint;
            p.str = str;
            if (tag != null)
                p.tag = tag;
            return p;
        }

        int type = WORD;
        Paint paint;
        float y_offset = 0;
        float x_left = -1;
        float x_right = -1;
        float y_top = -1;
        float y_bottom = -1;
        String str;
        String tag;
        /**
         * Marks superscript or subscript units so that resize keeps them at half size.
         */
        boolean small = false;
    }

    /**
     * One appended run of text; each style field is 1 when set and 0 otherwise, and sign means
     * bold and italic together.
     */
    private static class Piece {
        int sign = 0;
        int strong = 0;
        int em = 0;
        int sup = 0;
        int sub = 0;
        int strike = 0;
        int underline = 0;
        int mono = 0;
        String str;
        String tag;
    }
}
