/*
 * Collects display metadata for a book file. The constructor starts a background task that, for
 * names ending in .fb2 or .fb2.zip, pull-parses the FB2 description/title-info section into a
 * title, a genre and three author name parts, then notifies the registered listener on the main
 * thread. getInstance caches one object per absolute path, so repeated lookups share the same
 * loaded fields and timestamp. getDisplayTitle builds an italic author prefix and a bold title
 * from those fields, falling back to the path until a title is found. compareTo orders books by
 * timestamp, newest first.
 */
package luck.technology.easyreaderlib.dom;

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
import java.util.NoSuchElementException;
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
     * Fields start empty rather than null so the parser can append to them and getDisplayTitle can
     * test them without null checks; author holds the first, middle and last name parts in that
     * order.
     */
    private String title = "";
    private String genre = "";
    private String[] author = new String[]{"", "", ""};
    private String filename;
    private long timestamp;
    private File file;
    private OnLoadListener listener = null;

    /**
     * Keyed by absolute path; entries are never removed, so each file keeps one BookInfo for the
     * life of the process.
     */
    private static Map<String, BookInfo> instanceMap = new HashMap<String, BookInfo>();

    private BookInfo(File file) {
        this.file = file;
        filename = file.getAbsolutePath();
        // Loading runs off the calling thread; files with other extensions skip parsing and keep
        // empty fields, but the listener is still called in onPostExecute.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                if(filename.endsWith(".fb2")
                        || filename.endsWith(".fb2.zip")) {
                    loadFB2Info();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                // Runs on the main thread after the parse; a listener set after this point gets no
                // callback.
                onTitleLoad();
            }
        }.execute();
    }

    // более новые книги идут первыми
    @Override
    public int compareTo(@NonNull BookInfo another) {
        // Only the sign of the difference is kept and then negated, e.g. timestamps 200 and 100
        // give d = 100, then 1, and the result -1, so the newer book sorts first; equal timestamps
        // return 0.
        long d = this.timestamp - another.timestamp;
        if(d != 0)
            d /= Math.abs(d);
        return -(int) d;
    }

    public static BookInfo getInstance(File file) {
        String filename = file.getAbsolutePath();
        // A second call for the same path returns the cached object and does not start another
        // load.
        if(!instanceMap.containsKey(filename)) {
            instanceMap.put(filename, new BookInfo(file));
        }
        return instanceMap.get(filename);
    }

    // чтение названия, жанра и автора из раздела description/title-info
    private void loadFB2Info() {
        InputStream is = null;
        ZipFile zipFile = null;
        try {
            if(filename.endsWith(".fb2")) {
                is = new FileInputStream(file);
            } else {
                zipFile = new ZipFile(file);
                ZipEntry zipEntry;
                try {
                    // Only the first archive entry is read, taken to be the book; an empty
                    // archive is a read error.
                    zipEntry = zipFile.entries().nextElement();
                } catch (IllegalArgumentException | NoSuchElementException ie) {
                    throw new IOException(ie);
                }
                is = zipFile.getInputStream(zipEntry);
            }
            // The encoding reported for the stream is passed to the parser, which then reads from
            // that same stream.
            String encoding = FB2Book.getEncoding(is, new AtomicBoolean(false));

            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(false);
            XmlPullParser xpp = factory.newPullParser();
            xpp.setInput(is, encoding);

            int event = xpp.getEventType();

            // The three flags track nesting: description opens once, while title-info and author
            // are set on their start tags and cleared on their end tags.
            boolean description = false;
            boolean title_info = false;
            boolean author = false;

            String tag = null;
            boolean complete = false;
            while (event != XmlPullParser.END_DOCUMENT && ! complete) {
                switch (event) {
                    case XmlPullParser.START_TAG:
                        tag = xpp.getName();
                        if(! description && tag.equals("description")) {
                            description = true;
                        }
                        if(description && tag.equals("title-info")) {
                            title_info = true;
                        }
                        if(title_info && tag.equals("author")) {
                            author = true;
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        tag = xpp.getName();
                        if(description && tag.equals("description")) {
                            // Reaching the end of description stops the loop, so the book body is
                            // never parsed.
                            complete = true;
                            break;
                        }
                        if(title_info && tag.equals("title-info")) {
                            title_info = false;
                        }
                        if(author && tag.equals("author")) {
                            author = false;
                        }
                        break;
                    case XmlPullParser.TEXT:
                        Log.d(BookInfo.class.getSimpleName(), "description=" + description +
                                " title-info=" + title_info +
                                " author=" + author +
                                " name=" + tag);
                        // Text is matched against the most recent tag name; outside author, only
                        // book-title and genre are kept, each appended with a trailing space so
                        // that several occurrences join, e.g. two genre elements "sf" and
                        // "adventure" give "sf adventure" after the final trim.
                        if (description && title_info && !author) {
                            switch (tag) {
                                case "book-title":
                                    title += xpp.getText().trim() + " ";
                                    break;
                                case "genre":
                                    genre += xpp.getText().trim() + " ";
                                    break;
                            }
                            break;
                        }
                        // Inside author, name parts go to slots 0, 1 and 2; with several authors
                        // their parts share slots, so two first-name elements end up in one slot
                        // separated by a space.
                        if(description && title_info) {
                            switch (tag) {
                                case "first-name":
                                    BookInfo.this.author[0] += xpp.getText().trim() + " ";
                                    break;
                                case "middle-name":
                                    BookInfo.this.author[1] += xpp.getText().trim() + " ";
                                    break;
                                case "last-name":
                                    BookInfo.this.author[2] += xpp.getText().trim() + " ";
                                    break;
                            }
                        }
                        break;
                    default:
                        break;
                }
                event = xpp.next();
            }
            is.close();
            if(zipFile != null) {
                zipFile.close();
            }
        } catch (IOException | XmlPullParserException e) {
            e.printStackTrace();
        } finally {
            IOUtils.closeQuietly(is);
            IOUtils.closeQuietly(zipFile);
        }
        // Trimming removes the trailing space left by each append.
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
        if(listener != null)
            listener.onTitleLoad();
    }

    public CharSequence getDisplayTitle() {
        // Without a title the absolute path is shown, which is also what appears before loading
        // finishes.
        if(StringUtils.isEmpty(title)) {
            return filename;
        }

        CharSequence sAuthors = new SpannableString("");
        // Each non-empty name part becomes an italic span followed by a space, in first, middle,
        // last order; e.g. parts {"Jane", "", "Doe"} and title "Notes" yield "Jane Doe Notes",
        // with "Jane " and "Doe " italic and "Notes" bold.
        for(String partauthor : author) {
            if(StringUtils.isNotEmpty(partauthor)) {
                SpannableString spAuthor = new SpannableString(partauthor.trim() + " ");
                spAuthor.setSpan(new StyleSpan(Typeface.ITALIC),
                        0, spAuthor.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                sAuthors = TextUtils.concat(sAuthors, spAuthor);
            }
        }
        SpannableString spTitle = new SpannableString(title.trim());
        spTitle.setSpan(new StyleSpan(Typeface.BOLD),
                0, spTitle.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        return TextUtils.concat(sAuthors, spTitle);
    }

    public String getGenre() {
        return genre;
    }

    /**
     * Returns this for chaining; only one listener is kept, and a new one replaces the old.
     */
    public BookInfo setOnLoadListener(OnLoadListener listener) {
        this.listener = listener;
        return this;
    }

    public long getTimestamp() {
        return timestamp;
    }

    /**
     * Returns this so it can be chained after getInstance; the timestamp is the only value
     * compareTo uses.
     */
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
        return  filename;
    }

    public interface OnLoadListener {
        void onTitleLoad();
    }
}
