/*
 * Caches a parsed book on disk as two files in a per-package cache subdirectory: a one-line JSON
 * ".info" file with metadata and the element count, and an ".elements" file with one JSON line per
 * element. store writes both files from any Book under a process-wide try-lock and records the
 * filename it is writing in a shared holder. tryGet loads through get only when that filename is
 * not the one being stored, and get rebuilds the elements line by line while reporting progress. A
 * failed read or write deletes both files, and checkIntegrity deletes them when the loaded count
 * disagrees with the stored size. The table of contents and note lists are built lazily from the
 * loaded elements and memoized.
 */
package luck.technology.easyreaderlib.dom.textfilecache;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import luck.technology.easyreaderlib.dom.Book;
import luck.technology.easyreaderlib.dom.BookElement;
import luck.technology.easyreaderlib.util.Binary;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class TextFileCachedBook implements Book {
    /**
     * Static, so only one store runs at a time across all callers; a concurrent store fails
     * tryLock and returns without caching anything.
     */
    private static final Lock lock = new ReentrantLock();
    /**
     * Name passed to the store currently running; store resets it to the initial value in its
     * finally block.
     */
    private static final StringHolder busy = new StringHolder("");

    private JSONObject bookInfo = null;
    private List<TextFileCachedBookElement> elements = new ArrayList<>();
    /**
     * Stays null until the first getContents call fills it.
     */
    private List<TextFileCachedBookElement> contents = null;
    /**
     * Memo of getNote results keyed by note id, including empty lists for ids that match nothing.
     */
    private Map<String, List<TextFileCachedBookElement>> notes = new HashMap<>();
    private OnProgressListener listener = null;
    private Context context;
    private String filename;

    /**
     * Guarded by the synchronized getCacheDir, which is its only writer.
     */
    private static File sCacheDir = null;

    public interface OnProgressListener {
        void onStartLoading();
        void onLoadingProgress(long val, long total);
    }

    private TextFileCachedBook() {}

    /**
     * Re-resolves the directory when the cached File no longer exists, so a cache wiped by the
     * system is recreated on next use; the mkdir result is not checked.
     */
    static synchronized File getCacheDir(Context context) {
        if(sCacheDir == null || !sCacheDir.exists()) {
            String subdir = context.getPackageName();
            sCacheDir = new File(context.getCacheDir(), subdir);
            if (!sCacheDir.exists()) {
                sCacheDir.mkdir();
            }
        }
        return sCacheDir;
    }

    /**
     * URL-encoding turns path separators into plain characters, e.g. "/sdcard/a b.fb2" becomes
     * "%2Fsdcard%2Fa+b.fb2". Only the last 200 encoded characters are kept, so two long paths that
     * differ only earlier map to the same cache name. On UnsupportedEncodingException null is
     * returned.
     */
    private static String cacheName(String filename) {
        final int maxLen = 200;
        String result = null;
        try {
            result = URLEncoder.encode(filename, "UTF-8");
            if (result.length() > maxLen) {
                result = result.substring(result.length() - maxLen);
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Both files must exist; a lone info or elements file counts as no cache.
     */
    public static boolean exists(String filename, Context context) {
        File infoFile = new File(getCacheDir(context), cacheName(filename)+".info");
        File elementsFile = new File(getCacheDir(context), cacheName(filename)+".elements");
        return elementsFile.exists() && infoFile.exists();
    }

    @Nullable
    public static TextFileCachedBook get(String filename, Context context, Binary.Hub hub, OnProgressListener listener) {
        TextFileCachedBook result;
        File infoFile = new File(getCacheDir(context), cacheName(filename)+".info");
        File elementsFile = new File(getCacheDir(context), cacheName(filename)+".elements");
        if (elementsFile.exists() && infoFile.exists()) {
            BufferedReader br = null;
            try {
                result = new TextFileCachedBook();
                result.listener = listener;
                result.filename = filename;
                result.context = context;

                br = new BufferedReader(new FileReader(infoFile));
                // The info file is written as a single line, so reading the first line is enough;
                // an empty one is a broken cache.
                String line = br.readLine();
                if (line == null) throw new IOException("Empty info file");
                result.bookInfo = new JSONObject(line);
                br.close();

                result.onStartLoading();
                br = new BufferedReader(new FileReader(elementsFile));
                int index = 0;
                // optInt yields 0 when "size" is absent; it only feeds progress and
                // checkIntegrity.
                int size = result.bookInfo.optInt("size");
                while((line = br.readLine()) != null) {
                    // Each line is kept raw; JSON parsing is deferred until an element is first
                    // accessed.
                    result.elements.add(new TextFileCachedBookElement(line, hub));
                    // Progress is zero-based: the last line reports size - 1 out of size.
                    result.onLoadingProgress(index++, size);
                }

                br.close();
            } catch (IOException | JSONException e) {
                e.printStackTrace();
                IOUtils.closeQuietly(br);
                result = null;
                elementsFile.delete();
                infoFile.delete();
            }
        }
        else {
            result = null;
        }
        return result;
    }

    @Override
    public String getTitle() {
        // The metadata getters use optString, which yields an empty string for a missing key
        // rather than null.
        return bookInfo.optString("title");
    }

    @Override
    public String[] getAuthor() {
        return new String[]{
                bookInfo.optString("authorFirstName"),
                bookInfo.optString("authorMiddleName"),
                bookInfo.optString("authorLastName") };
    }

    @Override
    public String getAuthorFullName() {
        return bookInfo.optString("authorFullName");
    }

    @Override
    public int getMainTextLength() {
        // -1 marks a length that was not stored.
        return bookInfo.optInt("mainTextLength", -1);
    }

    @Override
    public String getGenre() {
        return bookInfo.optString("genre");
    }

    @Override
    public int getElementCount() {
        return elements.size();
    }

    @Override
    public BookElement getElement(int index) {
        return elements.get(index);
    }

    @Override
    public List<? extends BookElement> getNote(String note) {
        // The first request for an id scans every element's underId list; later calls return the
        // cached list, so the result reflects elements loaded at that time.
        if(!notes.containsKey(note)) {
            List<TextFileCachedBookElement> list = new ArrayList<>();
            for (TextFileCachedBookElement e : elements) {
                if (e.underId().size() > 0 && e.underId().contains(note)) {
                    list.add(e);
                }
            }
            notes.put(note, list);
        }
        return notes.get(note);
    }

    @Override
    public void onStartLoading() {
        if (listener != null) {
            listener.onStartLoading();
        }
    }

    @Override
    public void onLoadingProgress(long progress, long total) {
        if (listener != null) {
            listener.onLoadingProgress(progress, total);
        }
    }

    @Override
    public void onStopLoading() {
        // do nothing
    }

    @Override
    public void cancelLoading() {
        // do nothing
    }

    @Override
    public String[] getIdsAt(int index) {
        return null;
    }

    @Override
    public List<? extends BookElement> getContents() {
        // Elements flagged TITLE, in book order.
        if(contents == null) {
            contents = new ArrayList<>();
            for (TextFileCachedBookElement e : elements) {
                if (e.is(BookElement.Flag.TITLE)) {
                    contents.add(e);
                }
            }
        }
        return contents;
    }

    @Override
    public Binary getBinary(String key) {
        return null;
    }

    /**
     * Writes the info file first, then the elements file. Elements are joined by "\n" with no
     * trailing newline, and each JSONObject.toString escapes embedded newlines, so get reads back
     * exactly getElementCount lines.
     */
    public static void store(Book book, String filename, Context context) {
        // Returning before the try keeps the finally block, and its unlock, from running when the
        // lock was never acquired.
        if(!lock.tryLock()) {
            return;
        }
        OutputStream os = null;
        Writer fw = null;
        try {
            // Set inside the try so the finally block always clears it, even when writing fails.
            busy.set(filename);
            Log.d(TextFileCachedBook.class.getSimpleName(), "start caching...");
            File infoFile = new File(getCacheDir(context), cacheName(filename)+".info");
            File elementsFile = new File(getCacheDir(context), cacheName(filename)+".elements");
            JSONObject o = new JSONObject();
            o.put("title", book.getTitle());
            o.put("genre", book.getGenre());
            o.put("authorFullName", book.getAuthorFullName());
            o.put("authorFirstName", book.getAuthor()[0]);
            o.put("authorMiddleName", book.getAuthor()[1]);
            o.put("authorLastName", book.getAuthor()[2]);
            // Stored count that checkIntegrity later compares with the number of lines actually
            // read.
            o.put("size", book.getElementCount());
            o.put("mainTextLength", book.getMainTextLength());
            os = new FileOutputStream(infoFile);
            os.write(o.toString().getBytes());
            os.flush();
            os.close();

            fw = new FileWriter(elementsFile);
            for (int i = 0; i < book.getElementCount(); i++) {
                if(i>0) {
                    fw.append("\n");
                }
                String[] ids = book.getIdsAt(i);
                // Serializing may also write binary payloads to separate files in the same cache
                // directory.
                fw.append(TextFileCachedBookElement.toString(book.getElement(i), ids, i, context));
            }
            fw.flush();
            fw.close();
        } catch (Exception e) {
            e.printStackTrace();
            IOUtils.closeQuietly(os);
            IOUtils.closeQuietly(fw);
            // Any failure removes both cache files, so exists and get never see a half-written
            // pair.
            File infoFile = new File(getCacheDir(context), cacheName(filename)+".info");
            File elementsFile = new File(getCacheDir(context), cacheName(filename)+".elements");
            infoFile.delete();
            elementsFile.delete();
        }
        finally {
            Log.d(TextFileCachedBook.class.getSimpleName(), "stop caching...");
            busy.set("");
            lock.unlock();
        }
    }

    /**
     * Returns null when this filename is the one currently being stored, when no cache exists, or
     * on failure. The load runs inside the holder's monitor, so loads are serialized with each
     * other, and a store that starts meanwhile waits at busy.set until the load finishes.
     */
    public static TextFileCachedBook tryGet(final String filename,
                                            final Context context,
                                            final Binary.Hub hub,
                                            final OnProgressListener listener
    ) {
        TextFileCachedBook book;

        try {
            book = busy.compareAndCallIfNotEq(filename, new Callable<TextFileCachedBook>() {
                @Override
                public TextFileCachedBook call() throws Exception {
                    return TextFileCachedBook.get(filename, context, hub, listener);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            book = null;
        }

        return book;
    }

    public boolean checkIntegrity() {
        boolean result;
        // For example, info says 12 but only 10 lines were read: both files are deleted and false
        // is returned, though this instance keeps its 10 elements.
        if(getElementCount() == bookInfo.optInt("size")) {
            result = true;
        }
        else {
            File infoFile = new File(getCacheDir(context), cacheName(filename) + ".info");
            File elementsFile = new File(getCacheDir(context), cacheName(filename) + ".elements");
            infoFile.delete();
            elementsFile.delete();
            result = false;
        }
        return result;
    }

    /**
     * Deletes every file in the directory, including data files extracted by the element
     * serializer.
     */
    public static void clearCache(Context context) {
        File dir = getCacheDir(context);
        for (File childFile: dir.listFiles()) {
            childFile.delete();
        }
    }

    /**
     * A string whose reads and writes share its own monitor. compareAndCallIfNotEq runs the
     * callable only when the held value differs from the argument and returns null otherwise.
     */
    private static class StringHolder {
        private String value;
        StringHolder(String val) {
            value = val;
        }

        <T> T compareAndCallIfNotEq(String compare_with, Callable<T> callable) throws Exception {
            T result = null;
            synchronized (this) {
                if(!StringUtils.equals(value, compare_with)) {
                    result = callable.call();
                }
            }
            return result;
        }

        void set(String val) {
            synchronized (this) {
                value = val;
            }
        }
    }

}
