/*
 * Collects independent view helpers: theme text size and drawable lookup, scaling an ImageView to
 * the screen, loading a bitmap from a URL in the background, toggling menu items, adding and
 * removing a progress overlay, and refreshing possibly wrapped list adapters. Bitmap loading runs
 * through SingleAsyncTask, which keys running tasks by a tag so a newer load for the same
 * ImageView cancels older ones.
 */
package luck.technology.easyreaderlib.util;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Adapter;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.WrapperListAdapter;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import luck.technology.easyreaderlib.R;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.ArrayUtils;

public class UIUtils {

    /**
     * Resolves the theme's medium text appearance style and reads its text size in pixels; returns
     * -1 when that style sets no size.
     */
    public static float getThemeTextSize(Context context) {
        final int[] textSizeAttr = new int[]{android.R.attr.textSize};
        TypedValue typedValue = new TypedValue();
        context.getTheme().resolveAttribute(android.R.attr.textAppearanceMedium, typedValue, true);
        int indexOfAttrTextSize = 0;
        TypedArray a = context.obtainStyledAttributes(typedValue.data, textSizeAttr);
        float rawTextSize = a.getDimensionPixelSize(indexOfAttrTextSize, -1);
        a.recycle();
        return rawTextSize;
    }

    /**
     * Uses the context lookup from API 21 on and the older resources call below it.
     */
    public static Drawable getDrawable(Context context, int resource) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ?
                context.getDrawable(resource) : context.getResources().getDrawable(resource);
    }

    /**
     * Sizes the view so the bitmap fits percent of the screen minus twice each margin, matching
     * bitmap width to the smaller screen side and height to the larger. Example: screen 1080x1920,
     * percent 1, no margins, bitmap 540x1200: ratios 2 and 1.6, the smaller wins, giving 864x1920
     * plus padding. The view must already have layout params.
     */
    public static void stretchImageViewBitmapToScreenSize(ImageView imageView, float percent, float xMargin, float yMargin) {
        if (imageView == null) throw new IllegalArgumentException("view == null");
        Context context = imageView.getContext();
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        Drawable drawable = imageView.getDrawable();
        if (drawable instanceof BitmapDrawable) {
            imageView.setScaleType(ImageView.ScaleType.MATRIX);
            Bitmap bitmap = ((BitmapDrawable)drawable).getBitmap();
            if (bitmap != null) {
                double min = Math.min(percent * dm.widthPixels - 2f * xMargin, percent * dm.heightPixels - 2f * yMargin);
                double max = Math.max(percent * dm.widthPixels - 2f * xMargin, percent * dm.heightPixels - 2f * yMargin);
                double bmin = bitmap.getWidth(), bmax = bitmap.getHeight();
                float scale = Double.valueOf(Math.min(min / bmin, max / bmax)).floatValue();
                int height = (int) (bitmap.getHeight() * scale);
                int width = (int) (bitmap.getWidth() * scale);
                Matrix matrix = new Matrix();
                matrix.postScale(scale, scale);
                imageView.setImageMatrix(matrix);
                imageView.getLayoutParams().height = height + imageView.getPaddingBottom() + imageView.getPaddingTop();
                imageView.getLayoutParams().width = width + imageView.getPaddingLeft() + imageView.getPaddingRight();
            }
        }
    }

    /**
     * Blocks on network I/O; returns null on any exception or when the stream is not a decodable
     * image.
     */
    public static Bitmap loadBitmap(final String uri) {

        Bitmap bitmap = null;

        InputStream is = null;
        BufferedInputStream bis = null;

        try {

            URLConnection conn = new URL(uri).openConnection();
            conn.connect();
            is = conn.getInputStream();

            bis = new BufferedInputStream(is, 8192);
            bitmap = BitmapFactory.decodeStream(bis);

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            IOUtils.closeQuietly(bis);
            IOUtils.closeQuietly(is);
        }

        return bitmap;

    }

    /**
     * An AsyncTask that, when it starts, cancels without interrupting every still-registered task
     * with the same tag, so only the newest task per tag reaches onPostExecute. Cancelled tasks
     * still run doInBackground to its end and then deregister in onCancelled.
     */
    abstract static class SingleAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

        /**
         * Only touched from onPreExecute, onPostExecute and onCancelled, which AsyncTask runs on
         * the main thread. Tags stay strongly referenced until their last task finishes.
         */
        private static final Map<Object, List<SingleAsyncTask>> listMap = new HashMap<>();

        private static List<SingleAsyncTask> getList(Object tag) {
            List<SingleAsyncTask> list = listMap.get(tag);
            if (list == null) {
                listMap.put(tag, list = new LinkedList<>());
            }
            return list;
        }

        private Object tag;

        SingleAsyncTask(Object tag) {
            this.tag = tag;
        }

        /**
         * Drops the tag entry once its list is empty so finished tags are not retained.
         */
        private void removeSelf() {
            List<SingleAsyncTask> list = getList(tag);
            list.remove(this);
            if (list.isEmpty()) {
                listMap.remove(tag);
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            List<SingleAsyncTask> list = getList(tag);
            for (SingleAsyncTask singleAsyncTask: list) {
                singleAsyncTask.cancel(false);
            }
            list.add(this);
        }

        @Override
        protected void onPostExecute(Result result) {
            super.onPostExecute(result);
            removeSelf();
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            removeSelf();
        }

    }

    public static void loadBitmapToImageView(final ImageView view, final String uri) {

        // The ImageView is the tag, so a fresh load for the same view cancels a pending one, whose
        // bitmap is then never set.
        new SingleAsyncTask<Void, Void, Bitmap>(view) {
            @Override
            protected Bitmap doInBackground(Void... params) {
                return loadBitmap(uri);
            }
            @Override
            protected void onPostExecute(Bitmap bitmap) {
                super.onPostExecute(bitmap);
                view.setImageBitmap(bitmap);
            }
        }.execute();

    }

    /**
     * Makes visible exactly the top-level items whose ids are listed and hides every other; with
     * no ids all items are hidden.
     */
    public static void showMenuItems(Menu menu, int ... itemIds) {

        for (int i = 0; i < menu.size(); i++) {

            MenuItem item = menu.getItem(i);

            item.setVisible(ArrayUtils.contains(itemIds, item.getItemId()));

        }

    }

    /**
     * Inflates the progress layout and adds it above the panel's existing children; the overlay
     * gets the window background color 100 ms later.
     */
    public static View addProgressBar(final FrameLayout panel) {

        final View view = View.inflate(panel.getContext(), R.layout.layout_progress_bar, null);

        TypedValue typedValue = new TypedValue();

        panel.getContext().getTheme().resolveAttribute(android.R.attr.windowBackground, typedValue, true);

        // use the window background color, semi-transparent, when it is a color value
        if (typedValue.type >= TypedValue.TYPE_FIRST_COLOR_INT && typedValue.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            // ANDing caps alpha at 0x99 and keeps the RGB, e.g. opaque white 0xffffffff becomes
            // 0x99ffffff.
            final int color = typedValue.data & 0x99ffffff;
            view.postDelayed(new Runnable() {
                @Override
                public void run() {
                    view.setBackgroundColor(color);
                }
            }, 100);
        }

        panel.addView(view);

        return view;

    }

    /**
     * Searches from the topmost child down and removes the first with id layout_progress,
     * returning it, or null when none is found; one overlay goes per call.
     */
    public static View removeProgressBar(FrameLayout panel) {

        View view = null;

        for (int i = panel.getChildCount() - 1; i >= 0; i--) {
            view = panel.getChildAt(i);
            if (view.getId() == R.id.layout_progress) {
                break;
            }
            view = null;
        }

        if (view != null) {
            panel.removeView(view);
        }

        return view;

    }

    /**
     * Unwraps one level of WrapperListAdapter, such as a list with headers, and notifies the inner
     * adapter if it is a BaseAdapter; other adapters are left untouched.
     */
    public static void notifyDataSetChanged(Adapter adapter) {

        BaseAdapter baseAdapter = null;

        if (adapter instanceof WrapperListAdapter) {
            adapter = ((WrapperListAdapter)adapter).getWrappedAdapter();
        }

        if (adapter instanceof BaseAdapter) {
            baseAdapter = (BaseAdapter)adapter;
        }

        if (baseAdapter != null) {
            baseAdapter.notifyDataSetChanged();
        }

    }

}
