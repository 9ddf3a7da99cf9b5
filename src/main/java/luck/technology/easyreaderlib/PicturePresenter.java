/*
 * Shows a book element's image data as a picture. getView inflates the layout and tags the view
 * with a holder, and loadData later reads that tag to fill it. loadData decodes the element's
 * bytes into a bitmap, caches it under the element's text, then sizes and centres the image view
 * and sets bookmark state. destroy sets the destroyed flag before evicting the cache, so the
 * cache's removal hook recycles every bitmap it drops.
 */
package luck.technology.easyreaderlib;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.support.v4.util.LruCache;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import luck.technology.easyreaderlib.dom.BookElement;
import luck.technology.easyreaderlib.util.UIUtils;
import luck.technology.easyreaderlib.widget.BookmarkView;

public class PicturePresenter implements Presenter {

    public static class ViewHolder implements PresenterHolder {
        private ImageView imageView;
        private BookmarkView bookmarkView;
        private Presenter presenter;

        @Override
        public Presenter getPresenter() {
            return presenter;
        }

        @Override
        public BookmarkView getBookmarkView() {
            return bookmarkView;
        }
    }

    /**
     * Decoded bitmaps keyed by the element's text, so elements with equal text share one bitmap.
     */
    private final LruCache<String, Bitmap> bitmapCache;
    private boolean destroyed = false;

    public PicturePresenter(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(info);
        // The limit is in bytes, a tenth of the memory available when the presenter is built; with
        // 400 MB free it holds 40 MB, about ten bitmaps of 1000 x 1000.
        bitmapCache = new LruCache<String, Bitmap>((int) (info.availMem / 10)) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                // Counts 4 bytes per pixel whatever the bitmap's config, so a 100 x 200 bitmap
                // weighs 80,000.
                return value.getHeight() * value.getWidth() * 4;
            }

            @Override
            protected void entryRemoved(boolean evicted, String key, Bitmap oldValue, Bitmap newValue) {
                super.entryRemoved(evicted, key, oldValue, newValue);
                // A bitmap leaving the cache may still be shown by a view, so it is recycled only
                // when the presenter is destroyed, unless it is replaced by the same instance.
                if (destroyed && oldValue != newValue && oldValue != null)
                    oldValue.recycle();
            }
        };
    }

    @Override
    public View getView(BookElement bookElement, Context context) {
        // Views passed to loadData and setHighlighted must come from here, because both cast the
        // tag to this class's holder.
        View v = View.inflate(context, R.layout.picture_section, null);
        ViewHolder viewHolder = new ViewHolder();
        viewHolder.imageView = (ImageView) v.findViewById(R.id.imageView);
        viewHolder.bookmarkView = (BookmarkView) v.findViewById(R.id.bookmarkView);
        viewHolder.presenter = this;
        v.setTag(viewHolder);
        return v;
    }

    private int bgColor = Color.TRANSPARENT;

    @Override
    public void loadData(View v, BookElement bookElement, boolean bookmark, int bookmarkOffset) {
        Context context = v.getContext();
        String imageKey = bookElement.getText();
        // A cache hit skips decoding entirely.
        Bitmap bitmap = bitmapCache.get(imageKey);
        if(bitmap == null) {
            try {
                byte data[] = bookElement.getData();
                bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
            } catch (OutOfMemoryError oe) {
                // After an OutOfMemoryError it requests a collection and decodes once more; an
                // error from that second attempt is not caught and leaves this method.
                Log.d(PicturePresenter.class.getSimpleName(), oe.getMessage());
                System.gc();
                byte data[] = bookElement.getData();
                bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
            } catch (IllegalArgumentException e) {
                Log.e(PicturePresenter.class.getSimpleName(), e.getMessage(), e);
            }
            // On failure the default app icon is shown and the method returns early, so nothing is
            // cached and layout, background and bookmark state are left as they were.
            if(bitmap == null) {
                Log.d(PicturePresenter.class.getSimpleName(), "bitmap create failed");
                ((ViewHolder)v.getTag()).imageView.setImageDrawable(UIUtils.getDrawable(context, android.R.drawable.sym_def_app_icon));
                return;
            } else {
                bitmapCache.put(imageKey, bitmap);
            }
        }
        // These margins are handed to the stretch helper along with a scale of 1.
        float horM = context.getResources().getDimension(R.dimen.activity_horizontal_margin);
        float vertM = context.getResources().getDimension(R.dimen.activity_vertical_margin);
        ImageView imageView = ((ViewHolder) v.getTag()).imageView;
        imageView.setImageBitmap(bitmap);
        // Fresh wrap-content parameters, centred horizontally, replace any earlier ones before the
        // helper resizes the view.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        imageView.setLayoutParams(layoutParams);
        UIUtils.stretchImageViewBitmapToScreenSize(imageView, 1.f, horM, vertM);
        // Transparent stands for no colour chosen, so the background is only set once setBgColor
        // has been given another colour.
        if(bgColor != Color.TRANSPARENT)
            imageView.setBackgroundColor(bgColor);
        ((ViewHolder)v.getTag()).bookmarkView.setBookmark(bookmark);
        ((ViewHolder)v.getTag()).bookmarkView.setBookmarkOffset(bookmarkOffset);
    }

    @Override
    public void setHighlighted(View v, boolean highlighted) {
        ViewHolder holder = (ViewHolder) v.getTag();
        holder.bookmarkView.setHighlighted(highlighted);
        holder.bookmarkView.invalidate();
    }

    /**
     * Pictures have no text, so the colour is ignored.
     */
    @Override
    public void setTextColor(int color) {

    }

    @Override
    public void setBgColor(int color) {
        this.bgColor = color;
    }

    @Override
    public void destroy() {
        // The flag must be set before evictAll, since entryRemoved only recycles once it is true.
        destroyed = true;
        bitmapCache.evictAll();
    }
}
