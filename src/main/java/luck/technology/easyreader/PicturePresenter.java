/*
 * Renders a book element's image data as a section view. getView inflates the layout and tags it
 * with a ViewHolder. loadData later reads that tag, takes the bitmap from a memory-bounded LRU
 * cache or decodes it, scales it to fit the screen and sets the bookmark state. One cache serves
 * every view of a presenter. destroy belongs last, because it switches on recycling of the bitmaps
 * it evicts.
 */
package luck.technology.easyreader;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.support.v4.util.LruCache;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import luck.technology.easyreader.dom.BookElement;
import luck.technology.easyreader.util.UIUtils;
import luck.technology.easyreader.widget.BookmarkView;

public class PicturePresenter implements Presenter {

    @Override
    public View getView(BookElement bookElement, Context context) {
        // The holder set as tag is what loadData and setHighlighted cast back, so any view passed
        // to them must come from this method.
        View result = View.inflate(context, R.layout.picture_section, null);
        ViewHolder viewHolder = new ViewHolder();
        viewHolder.imageView = (ImageView) result.findViewById(R.id.imageView);
        viewHolder.bookmarkView = (BookmarkView) result.findViewById(R.id.bookmarkView);
        viewHolder.presenter=this;
        result.setTag(viewHolder);
        return result;
    }

    /**
     * Transparent doubles as "not set": loadData only paints a background when another color was
     * given.
     */
    private int bgColor = Color.TRANSPARENT;

    private final LruCache<String, Bitmap> bitmapCache;
    /**
     * Read by the cache's entryRemoved; while it is false, removed bitmaps are left to the garbage
     * collector.
     */
    private boolean destroyed = false;

    public PicturePresenter(Context context) {
        final ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(memoryInfo);

        // The cap is a tenth of the memory reported free at construction, in bytes; with 800 MB
        // free the cache holds up to 80 MB of bitmaps.
        bitmapCache = new LruCache<String, Bitmap>((int) (memoryInfo.availMem / 10)) {
            protected int sizeOf(String key, Bitmap value) {
                // Counts four bytes per pixel, so a 1000x800 bitmap weighs 3,200,000 against the
                // cap.
                return value.getHeight() * value.getWidth() * 4;
            }

            @Override
            protected void entryRemoved(boolean evicted, String key, Bitmap oldValue, Bitmap newValue) {
                super.entryRemoved(evicted, key, oldValue, newValue);
                // A bitmap leaving the cache may still be shown in an ImageView, so it is recycled
                // only when the presenter is destroyed, unless the same instance was put back
                // under its key.
                if (destroyed && oldValue != newValue && oldValue != null) oldValue.recycle();
            }
        };
    }

    public void loadData(View v, BookElement bookElement, boolean isBookmark, int bookmarkOffset) {
        Context context = v.getContext();

        // Elements with equal text share one cache entry and therefore one bitmap.
        String key = bookElement.getText();
        Bitmap b = bitmapCache.get(key);

        if (b == null) {
            // On OutOfMemoryError the decode is retried once after a GC request; a second failure
            // propagates to the caller.
            try {
                b = BitmapFactory.decodeByteArray(bookElement.getData(), 0,
                        bookElement.getData().length);
            } catch (OutOfMemoryError e) {
                Log.d(PicturePresenter.class.getSimpleName(),e.getMessage());
                System.gc();
                b = BitmapFactory.decodeByteArray(bookElement.getData(), 0,
                        bookElement.getData().length);
            }
            // A null bitmap means the data could not be decoded. The launcher icon is shown
            // instead, and the method returns before scaling, so the bookmark view keeps its
            // previous state.
            if (b == null) {
                Log.d(PicturePresenter.class.getSimpleName(), "bitmap create failed");
                ((ViewHolder) v.getTag()).imageView.setImageDrawable(UIUtils.getDrawable(context, R.drawable.ic_launcher));
                return;
            }
            // Only successful decodes reach the cache.
            bitmapCache.put(key, b);
        }

        float paddingHorizontal = context.getResources().getDimension(R.dimen.activity_horizontal_margin);
        float paddingVertical = context.getResources().getDimension(R.dimen.activity_vertical_margin);


        DisplayMetrics metrics = context.getResources().getDisplayMetrics();

        // Taking the shorter side as width and the longer as height gives a portrait-shaped box in
        // either orientation; a 1080x1920 screen with 48 px margins yields 984 by 1824.
        double contentWidth = Math.min(metrics.widthPixels - 2 * paddingHorizontal, metrics.heightPixels - 2 * paddingVertical);
        double contentHeight = Math.max(metrics.widthPixels - 2 * paddingHorizontal, metrics.heightPixels - 2 * paddingVertical);

        double scaleWidth = contentWidth / b.getWidth();
        double scaleHeight = contentHeight / b.getHeight();

        // The smaller factor fits the whole image inside the box, enlarging or shrinking it; a
        // 500x400 image gets min(1.968, 4.56) = 1.968 and becomes 984x787.
        double scale = Math.min(scaleWidth, scaleHeight);

        float scaleF = Double.valueOf(scale).floatValue();

        int newHeight = (int) (b.getHeight() * scaleF);
        int newWidth = (int) (b.getWidth() * scaleF);

        Matrix matrix = new Matrix();
        matrix.postScale(scaleF, scaleF);

        ImageView mImageView = ((ViewHolder) v.getTag()).imageView;

        mImageView.setImageBitmap(b);
        mImageView.setImageMatrix(matrix);

        // The view is sized to the scaled image plus both margins, so the matrix-scaled bitmap
        // fills it.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                newWidth + (int) (2 * paddingHorizontal), newHeight + (int) (2 * paddingVertical));
        mImageView.setLayoutParams(params);
        // MATRIX makes the ImageView apply the matrix set above instead of its own scaling.
        mImageView.setScaleType(ImageView.ScaleType.MATRIX);

        if (bgColor != Color.TRANSPARENT) {
            mImageView.setBackgroundColor(bgColor);
        }
        
        ((ViewHolder) v.getTag()).bookmarkView.setBookmark(isBookmark);
        ((ViewHolder) v.getTag()).bookmarkView.setBookmarkOffset(bookmarkOffset);
    }

    @Override
    public void setHighlighted(View v, boolean isHighlighted) {

        ViewHolder viewHolder = (ViewHolder) v.getTag();
        viewHolder.bookmarkView.setHighlighted(isHighlighted);
        viewHolder.bookmarkView.invalidate();
    }

    /**
     * A picture has no text, so the text color is ignored.
     */
    public void setTextColor(int textColor) {
        return;
    }

    public void setBgColor(int bgColor) {
        this.bgColor = bgColor;
    }

    public void destroy() {
        // The flag is set before evictAll so that the entryRemoved calls it triggers recycle each
        // cached bitmap.
        destroyed = true;
        bitmapCache.evictAll();
    }

    /**
     * Filled field by field in getView; unlike the table holder it is public.
     */
    public static class ViewHolder implements PresenterHolder {
        private ImageView imageView;
        private BookmarkView bookmarkView;
        private Presenter presenter;

        public Presenter getPresenter() {
            return presenter;
        }

        public BookmarkView getBookmarkView() {
            return bookmarkView;
        }
    }
}
