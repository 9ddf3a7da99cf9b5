/*
 * Loads books by file path and shares them through one pool per Context. getBook returns the
 * cached book when present. Otherwise it tries the text file cache, and if that is busy, absent or
 * fails its integrity check, it parses the .fb2 or zipped .fb2 file with FB2Book. Progress for
 * each path is written into a ProgressMonitor that other threads can poll through
 * getProgressMonitor. On failure a toast is posted to the main thread and null is returned.
 */
package luck.technology.easyreader;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.util.LruCache;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import org.apache.commons.io.IOUtils;

import luck.technology.easyreader.dom.Book;
import luck.technology.easyreader.dom.FB2Book;
import luck.technology.easyreader.dom.textfilecache.TextFileCachedBook;
import luck.technology.easyreader.util.Binary;

public class DataPool {
    /**
     * Weak keys let a pool be dropped once its Context is no longer otherwise reachable; the
     * loaders shown pass the application context, so they share one pool.
     */
    private static final WeakHashMap<Context, DataPool> instances = new WeakHashMap<>();
    /**
     * Capacity 1: only the most recently stored book stays cached, and storing another path evicts
     * it.
     */
    private LruCache<String, Book> stringBookMap = new LruCache<>(1);
    /**
     * A WeakHashMap with String keys: a monitor entry can vanish once its key string is no longer
     * strongly referenced, after which getProgressMonitor creates a new one.
     */
    private Map<String, ProgressMonitor> progressMonitorMap = new WeakHashMap<>();
    private Context context;

    public static synchronized DataPool getInstance(Context context) {
        DataPool dataPool = instances.get(context);
        if (dataPool == null) {
            instances.put(context, dataPool = new DataPool(context));
        }
        return dataPool;
    }

    private DataPool(Context context) {
        this.context = context;
    }

    /**
     * Synchronized on the pool, so loads through the same pool run one at a time; a caller waiting
     * behind a load of the same path then finds it cached, unless another path was stored in
     * between.
     */
    public synchronized Book getBook(String filepath) {
        Book book = stringBookMap.get(filepath);
        if (book != null) {
            return book;
        }
        Binary.Hub hub = Binary.getHub(context.getApplicationContext());

        final ProgressMonitor progressMonitor = getProgressMonitor(filepath);
        // Stays indeterminate until a listener reports real positions.
        progressMonitor.indeterminate = true;
        // Prefer the text file cache; fall back to parsing the original file
        if (TextFileCachedBook.isBusy(filepath) || (book = TextFileCachedBook.get(filepath, context, hub, new TextFileCachedBook.OnProgressListener() {
            @Override
            public void onLoadingProgress(long pos, long max) {
                progressMonitor.indeterminate = false;
                progressMonitor.max = max;
                progressMonitor.pos = pos;
            }

            @Override
            public void onStartLoading() {
                progressMonitor.indeterminate = false;
                progressMonitor.max = 1;
                progressMonitor.pos = 0;
            }
        })) == null || !((TextFileCachedBook) book).checkIntegrity()) {
            // Resets the monitor to 0 of 1 before parsing, so stale values from the cache attempt
            // are not shown.
            progressMonitor.indeterminate = false;
            progressMonitor.pos = 0;
            progressMonitor.max = 1;
            Log.d(BookFragment.class.getSimpleName(), "load from file");
            InputStream is = null;
            long size = 0;
            ZipFile zipFile = null;
            try {
                File file = new File(filepath);
                // Only these two suffixes open a stream; any other path reaches FB2Book with a
                // null stream and size 0.
                if (filepath.endsWith(".fb2")) {
                    size = file.length();
                    is = new FileInputStream(file);
                } else if (filepath.endsWith(".fb2.zip")) {
                    zipFile = new ZipFile(file);
                    // Reads only the first zip entry; ZipEntry.getSize returns -1 when the size is
                    // unknown.
                    ZipEntry zipEntry = zipFile.entries().nextElement();
                    size = zipEntry.getSize();
                    is = zipFile.getInputStream(zipEntry);
                }
                book = new FB2Book(is, size, hub) {
                    @Override
                    public void onStartLoading() {
                    }

                    @Override
                    public void onLoadingProgress(long pos, long max) {
                        progressMonitor.indeterminate = false;
                        progressMonitor.pos = pos;
                        progressMonitor.max = max;
                    }

                    @Override
                    public void onStopLoading() {
                    }
                };
                ((FB2Book) book).parse();
                if (zipFile != null) {
                    zipFile.close();
                }
                // Only a successful parse is cached, so a path that failed is tried again on the
                // next call.
                stringBookMap.put(filepath, book);
            } catch (Exception ex) {
                ex.printStackTrace();
                IOUtils.closeQuietly(zipFile);
                final Exception e = ex;
                // getBook runs on loader threads, and a Toast must be shown from the main looper,
                // hence the post.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(context, e.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                });
                book = null;
            }
        } else {
            // A cached text book that passed its integrity check is stored without reparsing.
            stringBookMap.put(filepath, book);
        }
        return book;
    }

    /**
     * A holder that the loading thread writes and other threads read; the fields are volatile so
     * readers see the latest writes, though pos and max are not updated together atomically.
     */
    public static class ProgressMonitor {
        volatile boolean indeterminate = true;
        volatile long pos;
        volatile long max;

        public boolean isIndeterminate() {
            return indeterminate;
        }

        public long getPos() {
            return pos;
        }

        public long getMax() {
            return max;
        }
    }

    /**
     * Synchronized so two threads asking for the same name get the same monitor instead of each
     * creating one.
     */
    public synchronized ProgressMonitor getProgressMonitor(String filename) {
        ProgressMonitor progressMonitor = progressMonitorMap.get(filename);
        if (progressMonitor == null) {
            progressMonitorMap.put(filename, progressMonitor = new ProgressMonitor());
        }
        return progressMonitor;
    }
}
