/*
 * Parses an FB2 XML book stream into a flat, ordered list of book elements (paragraphs, pictures
 * and tables), plus title, author, genre, a table of contents, notes and embedded binaries.
 * parse() first reads the encoding declaration off the stream, then drives an XmlPullParser loop
 * that keeps per-name tag depths and hands each event to onStartTag, onEndTag or onText. These
 * handlers share transient state across events (current tag and attributes, a text buffer, the ids
 * of open tags, the current paragraph's rich text), so they rely on start and end tags arriving in
 * document order. Subclasses supply the start, progress and stop callbacks, and cancelLoading sets
 * a flag that the loop checks on every event.
 */
package luck.technology.easyreaderlib.dom;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.CharArrayWriter;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import luck.technology.easyreaderlib.util.Binary;
import luck.technology.easyreaderlib.util.InputStreamCounter;

import org.apache.commons.lang3.StringUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public abstract class FB2Book implements Book {
    private final static transient String T = "FB2Book";

    /**
     * First, middle and last name of the first author found, in that order; a slot stays null when
     * the book has no such part.
     */
    private String[] author = new String[3];
    private String title;
    private String genre;
    /**
     * Every element's index, as set before it is added, equals its position here.
     */
    private final List<BookElement> bookElements = new ArrayList<BookElement>();
    /**
     * Paragraphs opened inside a title element, in document order.
     */
    private final List<BookElement> contents = new ArrayList<BookElement>();
    /**
     * Maps each tag id to the elements created while a tag carrying that id was open.
     */
    private final Map<String, List<BookElement>> notes = new HashMap<String, List<BookElement>>();
    private final Map<String, Binary> binary = new HashMap<String, Binary>();
    private final transient InputStreamCounter is;
    private final long size;
    private final transient AtomicBoolean cancel = new AtomicBoolean();
    private final Binary.Hub hub;

    public FB2Book(InputStream is, long size, Binary.Hub hub) throws IOException, XmlPullParserException {
        this.is = new InputStreamCounter(new BufferedInputStream(is));
        this.size = size;
        this.hub = hub;
    }

    /**
     * Reads the XML declaration byte by byte up to the first '>' and returns its declared
     * encoding, or UTF-8, the XML default, when none is found, it is not a usable name or reading
     * is cancelled.
     */
    public static String getEncoding(InputStream is, AtomicBoolean cancel) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        int c;
        String encoding = "UTF-8";
        do {
            c = is.read();
            // A newline ends the read before '>', so a declaration split over lines, or one
            // preceded by a blank line, fails the checks below.
            if (c == '\n') break;
            if (cancel.get()) return encoding;
            // At most 1024 bytes are read looking for '>'.
            if (baos.size() >= 1024) throw new IOException("Invalid format");
            if (c == -1) throw new IOException("Invalid format");
            baos.write(c);
        } while (c != '>');
        String header = new String(baos.toByteArray()).trim();
        // Drops any characters before '<', such as a byte order mark, which trim() does not
        // remove.
        while (!header.startsWith("<") && header.length() > 0)
            header = header.substring(1);
        if (!header.startsWith("<?xml") || !header.endsWith("?>"))
            throw new IOException("Invalid format: " + header);
        Pattern p = Pattern.compile(ENCODING_REGEX);
        Matcher m = p.matcher(header);
        // For example, encoding='windows-1251' yields group 2 = windows-1251.
        if (m.find()) {
            encoding = m.group(2);
            // A malformed or unsupported name is logged and replaced by the default.
            try {
                Charset.forName(encoding);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
                encoding = "UTF-8";
            }
        }
        return encoding;
    }

    private String getEncoding() throws IOException {
        return getEncoding(is, cancel);
    }

    /**
     * The value is in double or single quotes and ends at the first closing quote.
     */
    private final static transient String ENCODING_REGEX = Pattern.quote("encoding") + "[\\p{Space}]*" + Pattern.quote("=") + "[\\p{Space}]*" + "([\"'])" + "([\\p{ASCII}&&[^\"']]*)" + "\\1";

    /**
     * Meant to run once: the stream is consumed and closed in the finally block.
     */
    public void parse() throws IOException, XmlPullParserException {
        onStartLoading();
        try {
            String encoding = getEncoding();
            Log.d(T, "encoding=" + encoding);
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(false);
            XmlPullParser xpp = factory.newPullParser();
            // The parser gets the same stream, which getEncoding() has already advanced past the
            // declaration, so parsing starts right after it.
            xpp.setInput(is, encoding);
            long count = 0;
            for (int eventType = xpp.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = xpp.next()) {
                // Progress is reported only when the wrapped stream's count has moved since the
                // last event, not on every event.
                if (count != is.getCount()) {
                    onLoadingProgress(is.getCount(), size);
                    count = is.getCount();
                }
                // Cancelling returns without onStopLoading; the stream is still closed.
                if (cancel.get()) return;
                if (eventType == XmlPullParser.START_TAG) {
                    tagName = xpp.getName();
                    // A fresh attribute map per start tag, because onStartTag, href() and
                    // serialAttrs() all read attrs.
                    attrs = new HashMap<String, String>();
                    for (int i = 0; i < xpp.getAttributeCount(); i++)
                        attrs.put(xpp.getAttributeName(i), xpp.getAttributeValue(i));
                    // The depth is raised before onStartTag, so tagDepth(tagName) already counts
                    // the tag being opened; a first <p> sees depth 1.
                    incTagDepth(tagName);
                    incTagCount(tagName);
                    onStartTag();
                } else if (eventType == XmlPullParser.END_TAG) {
                    tagName = xpp.getName();
                    decTagDepth(tagName);
                    onEndTag();
                } else if (eventType == XmlPullParser.TEXT) {
                    // getName() is null for text events; onText does not use tagName.
                    tagName = xpp.getName();
                    onText(xpp.getText());
                }
            }
            onStopLoading();
        } finally {
            is.close();
        }
    }

    private transient String tagName;
    private transient String binaryId;
    private transient String a_href;
    private transient CharArrayWriter text = new CharArrayWriter();

    /**
     * When true, onText copies text into the text buffer; it is set for tables, the title-info
     * genre and binary content.
     */
    private transient boolean allowTextAppend = false;
    private boolean inTable = false;
    /**
     * Runs of the paragraph being read; null outside paragraphs, so text there is not collected as
     * rich text.
     */
    private transient RichText richText = null;
    private static final String html_prefix = "&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;";

    private transient Map<String, String> attrs = null;

    /**
     * Number of currently open tags per name, so tagDepth("title") > 0 means "inside a title".
     */
    private final transient Map<String, Integer> tagDepth = new HashMap<String, Integer>();

    private int tagDepth(String tagName) {
        Integer depth = tagDepth.get(tagName);
        return depth != null ? depth : 0;
    }

    private void incTagDepth(@NonNull String tagName) {
        tagDepth.put(tagName, tagDepth(tagName) + 1);
    }

    private void decTagDepth(@NonNull String tagName) {
        tagDepth.put(tagName, tagDepth(tagName) - 1);
    }

    private final transient Map<String, Integer> tagCount = new HashMap<String, Integer>();

    private int tagCount(String tagName) {
        Integer count = tagCount.get(tagName);
        return count != null ? count : 0;
    }

    private void incTagCount(@NonNull String tagName) {
        tagCount.put(tagName, tagCount(tagName) + 1);
    }

    private BookElement lastElement() {
        return bookElements.get(bookElements.size() - 1);
    }

    /**
     * Ids of open tags, keyed by tag name plus depth.
     */
    private final transient Map<String, String> idMap = new HashMap<String, String>();
    /**
     * Maps an element index to the comma-joined ids that were open when that element was added.
     */
    private final SparseArray<String> idFlowMap = new SparseArray<String>();

    @NonNull
    private String serialAttrs() {
        StringBuilder sb = new StringBuilder();
        for (String key : attrs.keySet())
            sb.append(" ").append(key).append("=\"").append(TextUtils.htmlEncode(attrs.get(key))).append("\"");
        return sb.toString();
    }

    private void onStartTag() {
        String id = attrs.get("id");
        // For example, a <section id="s2"> inside another section has depth 2 and is stored under
        // "section2".
        if (id != null) idMap.put(tagName + tagDepth(tagName), id);
        // Compared at the end to tell whether this tag added an element.
        int capturedSize = bookElements.size();
        // Once a table is open, every nested start tag is copied as markup with its attributes and
        // no element is created.
        if (inTable && allowTextAppend) {
            text.append("<").append(tagName).append(serialAttrs()).append(">");
        } else {
            switch (tagName) {
                case "body":
                    if (StringUtils.equals(attrs.get("name"), "notes"))
                        mainTextLength = bookElements.size();
                    break;
                case "table": {
                    allowTextAppend = true;
                    // Created with no text; onEndTag fills it with the collected markup.
                    TableStringBookElement te = new TableStringBookElement(null, id);
                    te.setObject(this);
                    if (idMap.size() > 0)
                        idFlowMap.append(bookElements.size(), idMapToString());
                    te.setIndex(bookElements.size());
                    bookElements.add(te);
                    // No break: falls through to append the opening <table ...> markup.
                    inTable = true;
                }
                case "tr":
                case "td":
                case "th":
                    text.append("<").append(tagName).append(serialAttrs()).append(">");
                    break;
                case "image": {
                    // An image inside a paragraph or stanza closes the runs read so far into that
                    // paragraph and stops collection, so the paragraph splits into paragraph,
                    // picture and a continuation paragraph added at the image's end tag.
                    if (tagDepth("p") > 0 || tagDepth("stanza") > 0) {
                        ParagraphStringBookElement e = (ParagraphStringBookElement) lastElement();
                        e.setRichText(richText);
                        richText = null;
                    }
                    if (idMap.size() > 0) idFlowMap.append(bookElements.size(), idMapToString());
                    Picture p = new Picture(id, href());
                    p.index = bookElements.size();
                    bookElements.add(p);
                    break;
                }
                case "p":
                case "stanza":
                case "text-author":
                case "subtitle":
                case "empty-line": {
                    richText = new RichText();
                    // Only "p" starts with the indent run, and all paragraphs share that one
                    // Element instance.
                    if (tagName.equals("p"))
                        richText.add(richTextPrefix);
                    ParagraphStringBookElement e = new ParagraphStringBookElement(null, id);
                    // Title paragraphs are flagged and also listed in the table of contents.
                    if (tagDepth("title") > 0) {
                        e.addFlag(BookElement.Flag.TITLE);
                        contents.add(e);
                    }
                    if (tagDepth("subtitle") > 0) e.addFlag(BookElement.Flag.SUBTITLE);
                    if (tagDepth("annotation") > 0) e.addFlag(BookElement.Flag.ANNOTATION);
                    if (tagDepth("text-author") > 0) e.addFlag(BookElement.Flag.TEXT_AUTHOR);
                    if (idMap.size() > 0) idFlowMap.append(bookElements.size(), idMapToString());
                    e.setIndex(bookElements.size());
                    bookElements.add(e);
                    break;
                }
                case "a":
                    if (allowTextAppend)
                        text.append("<a href=\"").append(TextUtils.htmlEncode(href())).append("\">");
                    // Kept so that text until the matching end tag is marked with this link.
                    a_href = href();
                    break;
                case "genre":
                    // Only the genre under description/title-info is captured; with several genre
                    // tags the last one read wins.
                    if (tagDepth("description") > 0 && tagDepth("title-info") > 0)
                        allowTextAppend = true;
                    break;
                case "binary":
                    // The content is collected as text and stored under this id when the tag
                    // closes.
                    binaryId = id;
                    allowTextAppend = true;
                    break;
            }
        }
        // Records the new element under every id still open, including the current tag's own id;
        // e.g. <section id="n1"> with two <p> children gives notes["n1"] = [p1, p2]. An id whose
        // tag adds no element still gets an empty list.
        for (String id0 : idMap.values()) {
            if (id0 != null) {
                if (!notes.containsKey(id0)) notes.put(id0, new ArrayList<BookElement>());
                if (capturedSize < bookElements.size() && !notes.get(id0).contains(lastElement()))
                    notes.get(id0).add(lastElement());
            }
        }
    }

    private void onEndTag() {
        // The id map is keyed by tag name and depth, so nested same-named tags keep their own ids.
        idMap.remove(tagName + (tagDepth(tagName) + 1));
        // Inside a table each end tag except the table's own is copied as closing markup.
        if (inTable && !tagName.equals("table")) {
            text.append("</").append(tagName).append(">");
            return;
        } else {
            switch (tagName) {
                case "table": {
                    text.append("</table>");
                    // No elements are added while a table is open, so the last element is still
                    // this table.
                    TableStringBookElement te = (TableStringBookElement) lastElement();
                    te.setText(text.toString());
                    text.reset();
                    allowTextAppend = false;
                    inTable = false;
                    break;
                }
                case "tr":
                case "td":
                case "th":
                    text.append("</").append(tagName).append(">");
                    return;
                case "image": {
                    if (tagDepth("p") > 0 || tagDepth("stanza") > 0) {
                        // Continuation paragraph after an inline image; it has no id and no indent
                        // run, but keeps the enclosing flags.
                        ParagraphStringBookElement e = new ParagraphStringBookElement(null);
                        if (tagDepth("title") > 0) e.addFlag(BookElement.Flag.TITLE);
                        if (tagDepth("subtitle") > 0) e.addFlag(BookElement.Flag.SUBTITLE);
                        if (tagDepth("annotation") > 0) e.addFlag(BookElement.Flag.ANNOTATION);
                        if (tagDepth("text-author") > 0) e.addFlag(BookElement.Flag.TEXT_AUTHOR);
                        if (idMap.size() > 0) idFlowMap.append(bookElements.size(), idMapToString());
                        e.setIndex(bookElements.size());
                        bookElements.add(e);
                        richText = new RichText();
                    }
                    return;
                }
                case "p":
                case "stanza":
                case "text-author":
                case "subtitle":
                case "empty-line":
                    // The runs go to the paragraph opened by the matching start tag, which is
                    // normally the last element.
                    if (lastElement() instanceof ParagraphStringBookElement) {
                        ParagraphStringBookElement e = (ParagraphStringBookElement) lastElement();
                        e.setRichText(richText);
                        richText = null;
                    }
                    break;
                case "a":
                    if (allowTextAppend)
                        text.append("</a>");
                    a_href = null;
                    break;
                case "genre":
                    if (tagDepth("description") > 0 && tagDepth("title-info") > 0) {
                        genre = text.toString();
                        text.reset();
                        allowTextAppend = false;
                    }
                    break;
                case "binary":
                    // Picture.getData() later finds this entry by the href with its leading '#'
                    // removed.
                    binary.put(binaryId, hub.newBinary(text.toString()));
                    text.reset();
                    allowTextAppend = false;
                    break;
                case "v": {
                    // an empty verse line has no text entry to terminate
                    if (richText == null || richText.isEmpty()) break;
                    RichText.Element lastEntry = richText.get(richText.size() - 1);
                    String line = (String) lastEntry.get(RichText.Key.TEXT);
                    lastEntry.put(RichText.Key.TEXT, line + "\n");
                    break;
                }
            }
        }
    }

    /**
     * Renders the five &nbsp; entities into five non-breaking space characters.
     */
    private static final String text_prefix = Html.fromHtml(html_prefix).toString();

    private final static RichText.Element richTextPrefix = new RichText.Element();

    static {
        richTextPrefix.put(RichText.Key.TEXT, text_prefix);
    }

    private void onText(String text) {
        // Table text is kept as markup, so it is escaped again.
        if (allowTextAppend)
            this.text.append(inTable ? TextUtils.htmlEncode(text) : text);
        if (richText != null) {
            // In a stanza only text inside a verse line is kept, which drops the whitespace
            // between verses.
            if (tagDepth("stanza") > 0 && tagDepth("v") == 0) return;
            RichText.Element entry = new RichText.Element();
            entry.put(RichText.Key.TEXT, text);
            if (tagDepth("strong") > 0) entry.put(RichText.Key.BOLD, true);
            if (tagDepth("emphasis") > 0) entry.put(RichText.Key.ITALIC, true);
            if (tagDepth("sup") > 0) entry.put(RichText.Key.SUP, true);
            if (tagDepth("sub") > 0) entry.put(RichText.Key.SUB, true);
            if (tagDepth("strikethrough") > 0) entry.put(RichText.Key.DEL, true);
            if (tagDepth("underline") > 0) entry.put(RichText.Key.INS, true);
            if (tagDepth("code") > 0) entry.put(RichText.Key.MONOSPACE, true);
            if (a_href != null) entry.put(RichText.Key.A_HREF, a_href);
            richText.add(entry);
        }
        // The null checks keep only the first value found for each name part, so a second author
        // does not overwrite the first.
        if (author[0] == null && tagDepth("description") > 0 && tagDepth("title-info") > 0 && tagDepth("author") > 0 && tagDepth("first-name") > 0)
            author[0] = text.trim();
        if (author[1] == null && tagDepth("description") > 0 && tagDepth("title-info") > 0 && tagDepth("author") > 0 && tagDepth("middle-name") > 0)
            author[1] = text.trim();
        if (author[2] == null && tagDepth("description") > 0 && tagDepth("title-info") > 0 && tagDepth("author") > 0 && tagDepth("last-name") > 0)
            author[2] = text.trim();
        if (title == null && tagDepth("description") > 0 && tagDepth("title-info") > 0 && tagDepth("book-title") > 0)
            title = text.trim();
    }

    @NonNull
    private String idMapToString() {
        StringBuilder sb = new StringBuilder();
        // The order follows the HashMap's iteration, not the nesting of the tags.
        for (String id : idMap.values()) {
            if (id != null) {
                if (sb.length() > 0) sb.append(",");
                sb.append(id);
            }
        }
        return sb.toString();
    }

    @Nullable
    private String href() {
        for (String key : attrs.keySet()) {
            // The parser is not namespace aware, so any prefixed name such as l:href matches; the
            // first match is returned.
            if (key.endsWith("href")) {
                Log.d(T, key + "=" + attrs.get(key));
                return attrs.get(key);
            }
        }
        return null;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public String[] getAuthor() {
        return author;
    }

    @Override
    public String getAuthorFullName() {
        // Middle name is skipped when empty; a missing first or last name is left out.
        return new StringBuilder().append(StringUtils.defaultString(author[0])).append(" ").append(StringUtils.isEmpty(author[1]) ? "" : (author[1] + " ")).append(StringUtils.defaultString(author[2])).toString().trim();
    }

    @Override
    public String getGenre() {
        return genre;
    }

    @Override
    public int getElementCount() {
        return bookElements.size();
    }

    @Override
    public BookElement getElement(int index) {
        return bookElements.get(index);
    }

    @Override
    public List<BookElement> getNote(String id) {
        // Null for an id that never appeared on a tag.
        return notes.get(id);
    }

    @Override
    public List<BookElement> getContents() {
        return contents;
    }

    @Override
    public void cancelLoading() {
        cancel.set(true);
    }

    @Override
    public abstract void onStartLoading();

    @Override
    public abstract void onLoadingProgress(long count, long size);

    @Override
    public abstract void onStopLoading();

    @Override
    public String[] getIdsAt(int index) {
        String value = idFlowMap.get(index);
        // Null when no ids were open at that index.
        return value != null ? value.split(Pattern.quote(",")) : null;
    }

    @Override
    public int getMainTextLength() {
        return mainTextLength;
    }

    @Override
    public Binary getBinary(String key) {
        return binary.get(key);
    }

    private int mainTextLength = -1;

    /**
     * An image element that refers to its picture by href; its index is set by the enclosing class
     * when it is added.
     */
    public class Picture extends BookElement {
        private String id;
        private String href;
        private int index;

        private Picture(String id, String href) {
            this.id = id;
            this.href = href;
        }

        @Override
        public String getId() {
            return id;
        }

        @Override
        public String getText() {
            return href;
        }

        @Override
        public RichText getRichText() {
            return null;
        }

        @Override
        public byte[] getData() {
            byte[] bs = null;
            // Only in-book references of the form "#id" resolve; any other href, or an unknown id,
            // gives null.
            if (href.startsWith("#")) {
                Binary b = binary.get(href.substring(1));
                if (b != null) bs = b.getBytes();
            }
            return bs;
        }

        @Override
        public Type getType() {
            return Type.IMAGE;
        }

        @Override
        public boolean is(Flag flag) {
            return false;
        }

        @Override
        public int getIndex() {
            return index;
        }
    }
}
