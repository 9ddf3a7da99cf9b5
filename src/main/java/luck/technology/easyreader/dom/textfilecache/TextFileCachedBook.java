/*
 * Caches a parsed book in the app's cache directory as a pair of files: an info file holding one
 * JSON object with title, authors, genre, element count and main text length, and an elements file
 * with one JSON line per element. store writes the pair from any Book while holding a static lock,
 * publishing the filename in busy so isBusy can report it. get reads the pair back into lazily
 * parsed elements, reporting progress to the listener, and deletes both files when reading fails.
 * Both sides name the files through cacheName, so a given source filename always maps to the same
 * pair.
 */
package luck.technology.easyreader.dom.textfilecache;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.Log;
import android.util.SparseArray;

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
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import luck.technology.easyreader.dom.Book;
import luck.technology.easyreader.dom.BookElement;
import luck.technology.easyreader.util.Binary;

import org.apache.commons.io.IOUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class TextFileCachedBook implements Book {

    /**
     * Shared by every caller of store; store uses tryLock, so a call made while another thread is
     * storing returns at once without writing anything.
     */
    private static final Lock lock = new ReentrantLock();
    /**
     * Holds the filename being stored, or the empty string when no store is running; read by
     * isBusy.
     */
    public static final AtomicString busy = new AtomicString("");
    private String filename;
    private JSONObject bookInfo = null;
    private List<TextFileCachedBookElement> elements = new ArrayList<>();
    /**
     * Built by getContents on its first call and reused afterwards.
     */
    private List<TextFileCachedBookElement> contents = null;
    /**
     * Memoizes getNote results by note id.
     */
    private Map<String, List<TextFileCachedBookElement>> notes = new HashMap<>();
    private OnProgressListener listener = null;
    private Context context;

    private TextFileCachedBook() {
    }

    /**
     * Derives the cache file base name by URL-encoding the filename so separators become plain
     * characters, then keeping only the last 200 characters; for example, a 250-character encoded
     * name loses its first 50.
     */
    private static String cacheName(String filename) {
        String fileEscaped = null;
        int maxLen = 200;
        try {
            fileEscaped = URLEncoder.encode(filename, "UTF-8");
            if (fileEscaped.length() > maxLen) {
                fileEscaped = fileEscaped.substring(fileEscaped.length() - maxLen);
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return fileEscaped;
    }

    /**
     * True only when both files of the pair are present.
     */
    public static boolean exists(String filename, Context context) {
        File cacheFileInfo = new File(context.getCacheDir(), cacheName(filename) + ".info");
        File cacheFile = new File(context.getCacheDir(), cacheName(filename) + ".elements");
        return cacheFile.exists() && cacheFileInfo.exists();
    }

    /**
     * Returns null when either file is missing or reading fails; on failure it deletes both files
     * so a later call does not retry the same broken pair.
     */
    @Nullable
    public static TextFileCachedBook get(final String filename, Context context, Binary.Hub hub, OnProgressListener listener) {
        File cacheFileInfo = new File(context.getCacheDir(), cacheName(filename) + ".info");
        File cacheFile = new File(context.getCacheDir(), cacheName(filename) + ".elements");
        if (cacheFile.exists() && cacheFileInfo.exists()) {
            BufferedReader bufferedReader = null;
            try {
                TextFileCachedBook book = new TextFileCachedBook();
                book.listener = listener;
                book.filename = filename;
                book.context = context;
                bufferedReader = new BufferedReader(new FileReader(cacheFileInfo));
                // The info file holds the whole JSON object on its first line, as written by
                // store; an empty one is a broken cache.
                String infoJsonString = bufferedReader.readLine();
                if (infoJsonString == null) throw new IOException("Empty info file");
                book.bookInfo = new JSONObject(infoJsonString);
                bufferedReader.close();
                // Called only after the info JSON has parsed, so the listener hears that loading
                // has started only for a cache with readable info.
                book.onStartLoading();
                bufferedReader = new BufferedReader(new FileReader(cacheFile));
                int c = 0;
                // The element count saved by store is the progress maximum; it is 0 when the key
                // is absent.
                int size = book.bookInfo.optInt("size");
                while (true) {
                    String line = bufferedReader.readLine();
                    if (line == null) {
                        break;
                    }
                    // Each line is kept as raw JSON; the element parses it when one of its getters
                    // is first used.
                    book.elements.add(new TextFileCachedBookElement(line, hub));
                    // Progress is zero-based: with size 3, the reports are 0, 1 and 2.
                    book.onLoadingProgress(c++, size);
                }
                bufferedReader.close();
                return book;
            } catch (IOException | JSONException e) {
                e.printStackTrace();
                IOUtils.closeQuietly(bufferedReader);
                cacheFile.delete();
                cacheFileInfo.delete();
            }
        }
        return null;
    }

    @Override
    public String getTitle() {
        return bookInfo.optString("title");
    }

    @Override
    public String[] getAuthor() {
        return new String[]{bookInfo.optString("authorFirstName"), bookInfo.optString("authorMiddleName"), bookInfo.optString("authorLastName")};
    }

    @Override
    public String getAuthorFullName() {
        return bookInfo.optString("authorFullName");
    }

    @Override
    public int getMainTextLength() {
        // Returns -1 when the info lacks the key.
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
    public BookElement getElement(int elementIndex) {
        return elements.get(elementIndex);
    }

    /**
     * Scans all elements for those whose underId list contains the id, keeping document order, and
     * caches the result, so an id with no matches caches an empty list and later calls skip the
     * scan.
     */
    @Override
    public List<? extends BookElement> getNote(String underId) {
        if (!notes.containsKey(underId)) {
            List<TextFileCachedBookElement> list = new ArrayList<>();
            for (TextFileCachedBookElement e : elements) {
                if (e.underId().size() > 0 && e.underId().contains(underId)) {
                    list.add(e);
                }
            }
            notes.put(underId, list);
        }
        return notes.get(underId);
    }

    @Override
    public void onStartLoading() {
        if (listener != null) {
            listener.onStartLoading();
        }
    }

    @Override
    public void onLoadingProgress(long loaded, long max) {
        if (listener != null) {
            listener.onLoadingProgress(loaded, max);
        }
    }

    @Override
    public void onStopLoading() {

    }

    @Override
    public void cancelLoading() {

    }

    @Override
    public SparseArray<String> getIdFlowMap() {
        return null;
    }

    /**
     * Elements flagged TITLE, in document order, collected once.
     */
    @Override
    public List<? extends BookElement> getContents() {
        if (contents == null) {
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
     * Writes the info file first, then the elements, taking per-index note ids from the source
     * book's getIdFlowMap. Any exception deletes both files, so exists and get never see a
     * half-written pair from this call.
     */
    public static void store(final Book book, final String filename, Context context) {
        if (lock.tryLock()) {
            OutputStream fos = null;
            Writer fileWriter = null;
            try {
                busy.set(filename);
                Log.d(TextFileCachedBook.class.getSimpleName(), "start caching...");
                File cacheFileInfo = new File(context.getCacheDir(), cacheName(filename) + ".info");
                File cacheFile = new File(context.getCacheDir(), cacheName(filename) + ".elements");
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("title", book.getTitle());
                jsonObject.put("genre", book.getGenre());
                jsonObject.put("authorFullName", book.getAuthorFullName());
                jsonObject.put("authorFirstName", book.getAuthor()[0]);
                jsonObject.put("authorMiddleName", book.getAuthor()[1]);
                jsonObject.put("authorLastName", book.getAuthor()[2]);
                jsonObject.put("size", book.getElementCount());
                jsonObject.put("mainTextLength", book.getMainTextLength());
                fos = new FileOutputStream(cacheFileInfo);
                fos.write(jsonObject.toString().getBytes());
                fos.flush();
                fos.close();
                fileWriter = new FileWriter(cacheFile);
                for (int i = 0; i < book.getElementCount(); i++) {
                    // The separator goes only between lines, so the number of lines read back by
                    // get equals the element count stored as size.
                    if (i > 0) {
                        fileWriter.append("\n");
                    }
                    String ids = book.getIdFlowMap().get(i);
                    fileWriter.append(TextFileCachedBookElement.toString(book.getElement(i), ids, i, context));
                }
                fileWriter.flush();
                fileWriter.close();
            } catch (Exception e) {
                e.printStackTrace();
                IOUtils.closeQuietly(fos);
                IOUtils.closeQuietly(fileWriter);
                File cacheFileInfo = new File(context.getCacheDir(), cacheName(filename) + ".info");
                File cacheFile = new File(context.getCacheDir(), cacheName(filename) + ".elements");
                cacheFileInfo.delete();
                cacheFile.delete();
            } finally {
                Log.d(TextFileCachedBook.class.getSimpleName(), "stop caching...");
                // Runs after success or failure, but only when tryLock succeeded, because it is
                // inside that branch.
                busy.set("");
                lock.unlock();
            }
        }
    }

    /**
     * Compares against the name published by store; passing the empty string returns true while no
     * store is running.
     */
    public static boolean isBusy(String filename) {
        return busy.get().equals(filename);
    }

    /**
     * For example, if size is 120 but only 100 lines were read, both files are deleted and false
     * is returned, while this instance still holds its 100 elements.
     */
    public boolean checkIntegrity() {
        if (getElementCount() != bookInfo.optInt("size")) {
            File cacheFileInfo = new File(context.getCacheDir(), cacheName(filename) + ".info");
            File cacheFile = new File(context.getCacheDir(), cacheName(filename) + ".elements");
            cacheFileInfo.delete();
            cacheFile.delete();
            return false;
        } else {
            return true;
        }
    }

    /**
     * Deletes every file directly under the cache directory, including the data files written by
     * the element serializer, not only the info and elements pairs.
     */
    public static void clearCache(Context context) {
        File dir = context.getCacheDir();
        for (File file : dir.listFiles()) {
            file.delete();
        }
    }

    /**
     * The volatile field makes each set visible to get on other threads; it offers no
     * compare-and-set.
     */
    public static class AtomicString {
        private volatile String value;

        public AtomicString(String initialValue) {
            value = initialValue;
        }

        public String get() {
            return value;
        }

        public void set(String newValue) {
            value = newValue;
        }
    }

    /**
     * Receives the progress callbacks that get triggers while it reads the elements file.
     */
    public interface OnProgressListener {
        void onStartLoading();

        void onLoadingProgress(long current, long max);
    }
}
