package luck.technology.booktext;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;

/**
 * Custom view that draws a BookText and records the tag of the piece touched on each ACTION_DOWN.
 */
@SuppressWarnings({"unused", "UnusedAssignment"})
public class BookTextView extends View implements View.OnTouchListener { //for in-app text presentation
    private BookText text;
    private Context context;
    private String tag = null;
    // Shared sample text; it is never processed here.
    private static final BookText sampleText = new BookText();
    static {
        sampleText.append("This is a sample text!\n", false, false, false, false, false, false, false, false, "");
    }

    public BookTextView(Context context) {
        super(context);
        this.context = context;
        setOnTouchListener(this);
    }

    public BookTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        setOnTouchListener(this);
    }

    public BookTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        setOnTouchListener(this);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public BookTextView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        this.context = context;
        setOnTouchListener(this);
    }

    public int getLineCount() {
        // Throws if a text is set but format has not yet been run by a measure pass.
        return text == null ? 0 : text.lines.size();
    }

    public float getTextSize() {
        return (text == null) ? 0 : text.getTextSize();
    }

    public void setTextSize(float size) {
        if (text != null) {
            text.setTextSize(size);
            // resize alone changes paint sizes; requestLayout makes onMeasure run format again so
            // lines and height follow.
            text.resize();
            requestLayout();
        }
    }

    public float getLastTouchedY() {
        return (text == null) ? -1 : text.getLastTouchedY();
    }

    public void setText(BookText txt) {
        // txt must not be null; process runs at once with this view's context.
        text = txt;
        text.process(context);
        requestLayout();
    }

    public BookText getText() {
        return text;
    }

    public void setTextColor(int color) {
        if (text != null) {
            text.setTextColor(color);
            // process runs again and rebuilds the pieces with the new color.
            text.process(context);
            requestLayout();
        }
    }

    private String getTextTag(float x, float y) {
        int padding_left = getPaddingLeft();
        int padding_top = getPaddingTop();
        if (text == null) return null;
        // Padding is removed so the point is in the text's own coordinates.
        return text.getTag(x - padding_left, y - padding_top);
    }

    public String getTextTag() {
        return tag;
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        int padding_left = getPaddingLeft();
        int padding_right = getPaddingRight();
        int padding_top = getPaddingTop();
        int padding_bottom = getPaddingBottom();

        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);

        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        int width;
        int height;

        //Measure Width
        if (widthMode == MeasureSpec.EXACTLY) {
            //Exact width
            width = widthSize;
        } else if (widthMode == MeasureSpec.AT_MOST) {
            // AT_MOST takes the full allowed width rather than a narrower one that would fit the
            // text.
            width = widthSize;
        } else {
            //Can be anything (screen width)
            DisplayMetrics dm = getResources().getDisplayMetrics();
            width = dm.widthPixels;
        }
        // With no text only the padding counts. The text is laid out for the width inside the
        // padding, and the padding is added back onto the height.
        int desiredHeight = (text == null ? 0 : text.format(width - padding_left - padding_right)) + padding_top + padding_bottom;

        //Measure Height
        if (heightMode == MeasureSpec.EXACTLY) {
            //Must be this size
            height = heightSize;
        } else if (heightMode == MeasureSpec.AT_MOST) {
            //Can't be bigger than...
            height = Math.min(desiredHeight, heightSize);
        } else {
            //Be whatever you want
            height = desiredHeight;
        }

        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (text != null) text.draw(canvas, getPaddingLeft(), getPaddingTop());
    }

    /**
     * line numbering starts from 0
     * this method requires that text line bounds known
     * this means that there must be at least one onMeasure event happened before calling this method
     * @param line - line index, 0 based
     * @param bounds - out - Rect to store line coordinates, can be null
     * @return - bottom y coordinate; 0 if actual dimensions are not known or there is no such line
     */
    public int getLineBounds(int line, Rect bounds) {
        int padding_top = getPaddingTop();
        int padding_left = getPaddingLeft();
        int result = 0;
        Rect lineBounds = new Rect();
        if (text != null) result = text.getLineBounds(line, lineBounds);
        // A result of 0 leaves the bounds unshifted, which includes line 0 where the baseline is
        // 0.
        if (result > 0) {
            result += padding_top;
            lineBounds.top += padding_top;
            lineBounds.bottom += padding_top;
            lineBounds.left += padding_left;
            lineBounds.right += padding_left;
        }
        if (bounds != null) bounds.set(lineBounds);
        return result;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            tag = getTextTag(event.getX(), event.getY());
        }
        // Returning false lets the event reach other handlers such as click listeners.
        return false;
    }
}
