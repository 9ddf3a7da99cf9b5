/*
 * Robolectric tests, run with native graphics, for laying out and drawing BookText. The text
 * helper builds a processed text at size 20. The width helper measures real glyph widths at that
 * size, and each test picks a column width from them. The tests check wrapping and justification,
 * an empty or recoloured BookTextView, the paint of a styled piece, and the splitting of a word
 * too long for one line.
 */
package luck.technology.booktext;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.lang.reflect.Field;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BookTextTest {

    /**
     * One plain run of text at size 20, processed with the application context, ready for
     * format(width).
     */
    private static BookText text(String s) {
        BookText text = new BookText();
        text.append(s, false, false, false, false, false, false, false, false, null);
        text.setTextSize(20);
        text.process(RuntimeEnvironment.getApplication());
        return text;
    }

    private static float width(String s) {
        Paint paint = new Paint();
        paint.setTextSize(20);
        paint.setTypeface(Typeface.SANS_SERIF);
        return paint.measureText(s);
    }

    /**
     * Returns the pixel bounds BookText reports for one laid-out line.
     */
    private static Rect line(BookText text, int line) {
        Rect bounds = new Rect();
        text.getLineBounds(line, bounds);
        return bounds;
    }

    @Test
    public void wrapsAndJustifiesAllButTheLastLine() {
        // The column is two pixels wider than "alpha beta gamma", so the first line holds those
        // three words and "delta epsilon" wraps to the second.
        int width = (int) width("alpha beta gamma") + 2;
        BookText text = text("alpha beta gamma delta epsilon");
        int height = text.format(width);
        assertEquals(2, text.lines.size());
        // Lines are expected to be 30 px high at size 20, so two lines give a height of 60 and the
        // second line starts at y = 30.
        assertEquals(2 * 30, height);
        // The first line is stretched to the full column, while the last line keeps its natural
        // width.
        assertEquals(width, line(text, 0).right);
        assertTrue(line(text, 1).right < width);
        assertEquals(30, line(text, 1).top);

        // An explicit line break is never stretched.
        BookText broken = text("alpha\nbeta gamma");
        broken.format(width);
        assertEquals(2, broken.lines.size());
        assertTrue(line(broken, 0).right < width);
    }

    @Test
    public void viewWithoutTextOrRecoloredKeepsOnePieceSet() {
        BookTextView view = new BookTextView(RuntimeEnvironment.getApplication());
        // An exact width of 300 and an unspecified height. With no text the view must measure to 0
        // px high and draw without failing.
        view.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        view.draw(new Canvas(Bitmap.createBitmap(300, 10, Bitmap.Config.ARGB_8888)));
        assertEquals(0, view.getMeasuredHeight());

        BookText text = new BookText();
        text.append("one\ntwo", false, false, false, false, false, false, false, false, null);
        view.setText(text);
        // Recolouring after setText must not change the layout: "one\ntwo" still measures as two
        // lines.
        view.setTextColor(Color.RED);
        view.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        assertEquals(2, view.getLineCount());
    }

    @Test
    public void pieceKeepsStrikeAndUnderlineAndBoxTakesThemeColor() throws Exception {
        BookText text = new BookText();
        // This text is expected to come out both struck through and underlined, and is appended
        // with the extra "note" argument.
        text.append("x", false, false, false, false, false, true, true, false, "note");
        text.process(RuntimeEnvironment.getApplication());
        text.format(300);
        Object line = text.lines.get(0);
        // The private "text" field of the first line holds its pieces, and reflection reaches the
        // first piece's paint.
        Field pieces = line.getClass().getDeclaredField("text");
        pieces.setAccessible(true);
        Object piece = ((List<?>) pieces.get(line)).get(0);
        Field paintField = piece.getClass().getDeclaredField("paint");
        paintField.setAccessible(true);
        Paint paint = (Paint) paintField.get(piece);
        assertTrue(paint.isStrikeThruText() && paint.isUnderlineText());
        Field border = BookText.class.getDeclaredField("borderPaint");
        border.setAccessible(true);
        // The box border must share the text colour of the piece it surrounds.
        assertEquals(paint.getColor(), ((Paint) border.get(text)).getColor());
    }

    @Test
    public void overlongWordIsSplitOverLines() {
        // The column fits only six letters, so the 18-letter word must be broken. Together with
        // "go" and "end", the test expects at least five lines.
        int width = (int) width("abcdef");
        BookText text = text("go abcdefghijklmnopqr end");
        text.format(width);
        assertTrue(text.lines.size() >= 5);
        for (int i = 0; i < text.lines.size(); i++) {
            // Each line must be non-empty and must not run past the column.
            assertTrue(line(text, i).right <= width && line(text, i).right > 0);
        }
    }
}
