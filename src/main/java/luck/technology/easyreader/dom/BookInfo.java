/*
 * Holds metadata for a book file (title, genre and three author name parts) and builds a styled
 * display title from it. Instances are cached per absolute path by getInstance, and the
 * constructor starts an AsyncTask that parses the XML description of .fb2 and .fb2.zip files in
 * the background, then notifies the OnLoadListener on the UI thread. Because parsing is
 * asynchronous, fields read before that callback may still be empty, and a listener set after the
 * callback has fired is not notified. compareTo orders books with larger timestamps first.
 */
package luck.technology.easyreader.dom;

import android.graphics.Typeface;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class BookInfo implements Comparable<BookInfo> {
    /**
     * Cache keyed by absolute path, so repeated requests for one file share an object and its
     * background parse starts only once.
     */
    private static Map<String, BookInfo> instanceMap = new HashMap<>();
    private File file;
    private String filename;
    /**
     * Start empty because the parser appends each text piece followed by a space, and loadFB2Info
     * trims the result at the end.
     */
    private String title = "", genre = "";
    /**
     * Slots hold the first, middle and last name, in that order, and getDisplayTitle joins them in
     * that order.
     */
    private String[] author = new String[]{"", "", ""};
    private OnLoadListener listener = null;
    /**
     * Set by callers and used only for ordering in compareTo; it defaults to 0.
     */
    private long timestamp;

    private BookInfo(File file) {
        this.file = file;
        filename = file.getAbsolutePath();
        // onPostExecute runs even for files with other extensions, so those still get a callback,
        // with empty metadata.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                if (filename.endsWith(".fb2") || filename.endsWith(".fb2.zip"))
                    loadFB2Info();
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                onTitleLoad();
            }
        }.execute();
    }

    @Override
    public int compareTo(@NonNull BookInfo another) {
        // Reducing the difference to -1, 0 or 1 keeps a large long difference from being truncated
        // by the int cast; e.g. 500 vs 200 gives d=300, then 1, and the method returns -1, so the
        // newer book sorts first.
        long d = timestamp - another.timestamp;
        if (d != 0)
            d /= Math.abs(d);
        return -(int) d;
    }

    /**
     * The first call for a path creates the instance and so starts its background parse; later
     * calls return that same object.
     */
    public static BookInfo getInstance(File file) {
        String filename = file.getAbsolutePath();
        if (!instanceMap.containsKey(filename))
            instanceMap.put(filename, new BookInfo(file));
        return instanceMap.get(filename);
    }

    /**
     * Runs on the background thread and fills genre, title and author from description/title-info.
     * If several authors are listed, their parts are appended to the same slots, e.g. authors A B
     * and C D give first name A C and last name B D.
     */
    private void loadFB2Info() {
        InputStream is = null;
        ZipFile zipFile = null;
        try {
            if (filename.endsWith(".fb2")) {
                is = new FileInputStream(file);
            } else {
                zipFile = new ZipFile(file);
                // Only the first entry in the archive is read. An empty archive is a read error.
                if (!zipFile.entries().hasMoreElements()) throw new IOException("Empty archive");
                ZipEntry entry = (ZipEntry) zipFile.entries().nextElement();
                is = zipFile.getInputStream(entry);
            }
            // These flags track nesting: inside description, inside its title-info, and inside an
            // author within that title-info; done ends the loop once description closes.
            boolean description = false, titleInfo = false, author = false, done = false;
            String name = null;
            // The encoding is taken from the same stream by FB2Book.getEncoding before the stream
            // is handed to the parser.
            String encoding = FB2Book.getEncoding(is, new AtomicBoolean(false));
            XmlPullParserFactory pullParserFactory = XmlPullParserFactory.newInstance();
            pullParserFactory.setNamespaceAware(false);
            XmlPullParser parser = pullParserFactory.newPullParser();
            parser.setInput(is, encoding);

            // Only the description block is needed, so parsing stops once it is closed
            for (int eventType = parser.getEventType(); eventType != XmlPullParser.END_DOCUMENT && !done; eventType = parser.next()) {
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        // name keeps the most recent tag name, whether from a start tag or an end
                        // tag, so TEXT events are attributed to it; whitespace after a closing tag
                        // only adds spaces, which the final trim removes.
                        name = parser.getName();
                        if (!description && name.equals("description"))
                            description = true;
                        if (description && name.equals("title-info"))
                            titleInfo = true;
                        if (titleInfo && name.equals("author"))
                            author = true;
                        break;
                    case XmlPullParser.END_TAG:
                        name = parser.getName();
                        if (description && name.equals("description"))
                            done = true;
                        if (titleInfo && name.equals("title-info"))
                            titleInfo = false;
                        if (author && name.equals("author"))
                            author = false;
                        break;
                    case XmlPullParser.TEXT:
                        Log.d(BookInfo.class.getSimpleName(), "description=" + description + " title-info=" + titleInfo + " author=" + author + " name=" + name);
                        // Outside an author element, only genre and book-title text counts; e.g.
                        // two genre tags, sf and humor, end as sf humor after the final trim.
                        if (description && titleInfo && !author) {
                            switch (name) {
                                case "genre":
                                    genre += parser.getText().trim() + " ";
                                    break;
                                case "book-title":
                                    title += parser.getText().trim() + " ";
                                    break;
                            }
                        } else if (description && titleInfo) {
                            switch (name) {
                                case "first-name":
                                    this.author[0] += parser.getText().trim() + " ";
                                    break;
                                case "middle-name":
                                    this.author[1] += parser.getText().trim() + " ";
                                    break;
                                case "last-name":
                                    this.author[2] += parser.getText().trim() + " ";
                                    break;
                            }
                        }
                        break;
                }
            }
            is.close();
            if (zipFile != null)
                zipFile.close();
        } catch (IOException | XmlPullParserException e) {
            // Read and parse errors are only printed; fields filled before the failure are kept
            // and still trimmed below.
            e.printStackTrace();
        } finally {
            IOUtils.closeQuietly(is);
            IOUtils.closeQuietly(zipFile);
        }
        // Trimming removes the separator space left after the last appended piece.
        genre = genre.trim();
        title = title.trim();
        author[0] = author[0].trim();
        author[1] = author[1].trim();
        author[2] = author[2].trim();
    }

    public File getFile() {
        return file;
    }

    private void onTitleLoad() {
        if (listener != null)
            listener.onTitleLoad();
    }

    /**
     * Falls back to the absolute path when no title was found; otherwise the italic author parts
     * come before the bold title, e.g. first X, last Y and title T give X Y T.
     */
    public CharSequence getDisplayTitle() {
        if (StringUtils.isEmpty(title))
            return filename;
        else {
            CharSequence author = new SpannableString("");
            for (String a : this.author) {
                // Empty parts are skipped, so a missing middle name adds no extra space.
                if (StringUtils.isNotEmpty(a)) {
                    SpannableString name = new SpannableString(a.trim() + " ");
                    name.setSpan(new StyleSpan(Typeface.ITALIC), 0, name.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    author = TextUtils.concat(author, name);
                }
            }
            SpannableString title1 = new SpannableString(title.trim());
            title1.setSpan(new StyleSpan(Typeface.BOLD), 0, title1.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            return TextUtils.concat(author, title1);
        }
    }

    public String getGenre() {
        return genre;
    }

    /**
     * Setters return this so they can be chained, e.g.
     * getInstance(f).setOnLoadListener(l).setTimestamp(t).
     */
    public BookInfo setOnLoadListener(OnLoadListener listener) {
        this.listener = listener;
        return this;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public BookInfo setTimestamp(long timestamp) {
        this.timestamp = timestamp;
        return this;
    }

    public String getFilename() {
        return filename;
    }

    @Override
    @NonNull
    public String toString() {
        return filename;
    }

    /**
     * Called once on the UI thread after the background task ends, whether or not the file was
     * parsed or parsing failed.
     */
    public interface OnLoadListener {
        void onTitleLoad();
    }
}
