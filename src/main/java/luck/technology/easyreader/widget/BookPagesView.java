/*
 * Draws an overlay with two tappable bands, one above topY and one below bottomY, each tinted from
 * the book background with page-up or page-down icons in its corners, plus an optional label
 * centred at the bottom. onTouch selects a band while the finger stays in it. onDraw shows the
 * selection by hiding that band and drawing its edge line in full contrast. On release the
 * PageChanger gets prev with topY or next with bottomY. setDefOffset must be called before the
 * first draw, since the default edges, icon size and text size come from it.
 */
package luck.technology.easyreader.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import luck.technology.easyreader.R;
import luck.technology.easyreader.util.UIUtils;

public class BookPagesView extends View implements View.OnTouchListener {
    /**
     * Book background in ARGB; the band tint, edge line colour and label background all derive
     * from it.
     */
    private int bg = 0xffffffff;

    /**
     * -1 means unset; onDraw replaces it with defOffset from the top, or height minus defOffset
     * for the bottom. A topY of 0 hides the top band, its icons and its line.
     */
    private float topY = -1;
    private float bottomY = -1;
    private Paint paint1 = new Paint(), paint2 = new Paint();
    private int defOffset = 0;
    private float textBorderWidth;
    private Paint textPaint = new Paint();
    private Drawable upPic1, upPic2, downPic1, downPic2;
    private static final float picScale = 0.6f;
    private Paint textPaintBg = new Paint();
    private boolean showText = false;
    private String text = null;
    private PageChanger pageChanger = null;

    public BookPagesView(Context context) {
        super(context);
        setOnTouchListener(this);
        init(context);
    }

    public BookPagesView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnTouchListener(this);
        init(context);
    }

    public BookPagesView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOnTouchListener(this);
        init(context);
    }

    @TargetApi(21)
    public BookPagesView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        setOnTouchListener(this);
        init(context);
    }

    private void init(Context context) {
        upPic1 = UIUtils.getDrawable(context, R.drawable.pageup);
        downPic1 = UIUtils.getDrawable(context, R.drawable.pagedown);
        upPic2 = UIUtils.getDrawable(context, R.drawable.pageup);
        downPic2 = UIUtils.getDrawable(context, R.drawable.pagedown);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setSubpixelText(true);
        textPaint.setAntiAlias(true);

        textPaintBg.setTextAlign(Paint.Align.CENTER);
        textPaintBg.setSubpixelText(true);
        textPaintBg.setAntiAlias(true);
    }

    public void setPageChanger(PageChanger pageChanger) {
        this.pageChanger = pageChanger;
    }

    public void setDefOffset(int defOffset) {
        this.defOffset = defOffset;
        // For example defOffset 60 gives a label border of 3 px and a text size of 20 px; small
        // offsets still get a 1 px border.
        textBorderWidth = Math.max(1, defOffset / 20f);

        paint2.setStrokeWidth(0);
        textPaint.setTextSize(defOffset / 3f);
        textPaintBg.setTextSize(defOffset / 3f);
    }

    public void setBookBgColor(int bg) {
        this.bg = bg;
        textPaintBg.setColor(bg);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int height = getHeight();
        int width = getWidth();

        if (topY < 0) {
            topY = defOffset;
        }

        if (bottomY < 0) {
            bottomY = height - defOffset;
        }
        // The AND keeps the colour and caps alpha at 0xb8, so an opaque background becomes a
        // translucent tint.
        paint1.setColor(bg & 0xb8ffffff);
        if (!selectedTop && topY > 0) {
            canvas.drawRect(0, 0, width, topY, paint1);
        }
        if (!selectedBottom) {
            canvas.drawRect(0, bottomY, width, height, paint1);
        }
        if (selectedTop) {
            // XOR with 0xffffff inverts the RGB and keeps alpha, giving a line that contrasts with
            // the background; the unselected form also caps alpha at 0x80.
            paint2.setColor(bg ^ 0xffffff);
        }
        if (!selectedTop && topY > 0) {
            paint2.setColor((bg ^ 0xffffff) & 0x80ffffff);
            // Icons are squares of picScale times defOffset, e.g. 36 px for an offset of 60,
            // placed in the two top corners.
            upPic1.setBounds(0, 0, (int) (picScale * defOffset), (int) (picScale * defOffset));
            upPic2.setBounds(width - (int) (picScale * defOffset), 0, width, (int) (picScale * defOffset));
            upPic1.draw(canvas);
            upPic2.draw(canvas);
        }

        if (topY > 0) {
            canvas.drawLine(0, topY, width, topY, paint2);
        }

        if (selectedBottom) {
            paint2.setColor(bg ^ 0xffffff);
        }

        if (!selectedBottom) {
            paint2.setColor((bg ^ 0xffffff) & 0x80ffffff);
            downPic1.setBounds(0, height - (int) (picScale * defOffset) - 1, (int) (picScale * defOffset), height - 1);
            downPic2.setBounds(width - (int) (picScale * defOffset), height - (int) (picScale * defOffset) - 1, width, height - 1);
            downPic1.draw(canvas);
            downPic2.draw(canvas);
        }

        // The bottom line is drawn whatever the edges are; unlike the top band, the bottom band
        // cannot be hidden.
        canvas.drawLine(0, bottomY, width, bottomY, paint2);

        if (showText) {
            float x = width / 2;
            // The label background starts one text height above the bottom edge, is widened by
            // textBorderWidth on the top and sides, and is filled with the book background.
            float y = height - textPaint.getTextSize() - 1f;
            float w = textPaintBg.measureText(text);
            canvas.drawRect(x - w / 2 - textBorderWidth, y - textBorderWidth, x + w / 2 + textBorderWidth, height - 1, textPaintBg);
            canvas.drawText(text, x, height - textBorderWidth - 1f, textPaint);

        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A bottom edge placed by default in onDraw follows the new height.
        if (bottomY == oldh - defOffset) bottomY = h - defOffset;
    }

    public void setTextColor(int textColor) {
        textPaint.setColor(textColor);
    }

    /**
     * text must not be null, since it is compared with equals.
     */
    public void showText(String text) {
        boolean wasHidden = !showText;
        showText = true;
        // Redraws when the text changes or was hidden.
        if (wasHidden || !text.equals(this.text)) {
            this.text = text;
            invalidate();
        }
    }

    public void hideText() {
        showText = false;
        invalidate();
    }

    /**
     * inZone records whether the gesture started inside a band; moves from a gesture that began
     * outside are ignored.
     */
    boolean inZone = false;
    boolean selectedTop = false;
    boolean selectedBottom = false;


    public void setTopY(float topY) {
        this.topY = topY;
        invalidate();
    }

    public void setBottomY(float bottomY) {
        this.bottomY = bottomY;
        invalidate();
    }

    public float getTopY() {
        return topY;
    }

    public float getBottomY() {
        return bottomY;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        boolean result = false;
        float topY = this.topY, bottomY = this.bottomY;
        if (this.topY == 0) {
            topY = 0;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:

                // Returning true only for a touch in a band keeps the rest of that gesture here,
                // while other touches are left unconsumed.
                inZone = event.getY() <= topY || event.getY() >= bottomY;

                if (selectedTop != (event.getY() <= topY)) {
                    selectedTop = event.getY() <= topY;
                    invalidate();
                }
                if (selectedBottom != (event.getY() >= bottomY)) {
                    selectedBottom = event.getY() >= bottomY;
                    invalidate();
                }
                result = inZone;
                break;
            case MotionEvent.ACTION_MOVE:
                if (inZone) {
                    if (selectedTop != (event.getY() <= topY)) {
                        selectedTop = event.getY() <= topY;
                        invalidate();
                    }
                    if (selectedBottom != (event.getY() >= bottomY)) {
                        selectedBottom = event.getY() >= bottomY;
                        invalidate();
                    }

                    // Moving out of both bands clears the selection and returns false, so a
                    // release there turns no page.
                    result = selectedBottom || selectedTop;
                }
                break;
            case MotionEvent.ACTION_UP:
                // prev receives topY and next receives bottomY as they stand at release.
                if (pageChanger != null && selectedTop) {
                    pageChanger.prev(this.topY);
                }

                if (pageChanger != null && selectedBottom) {
                    pageChanger.next(this.bottomY);
                }

                // Selection is cleared after every release so both bands are drawn again.
                selectedTop = false;
                selectedBottom = false;
                invalidate();
                break;
        }
        return result;


    }

    /**
     * Receives the edge coordinate of the band released on: topY for prev, bottomY for next.
     */
    public interface PageChanger {
        void prev(float currentPageHeight);
        void next(float currentPageHeight);
    }
}
