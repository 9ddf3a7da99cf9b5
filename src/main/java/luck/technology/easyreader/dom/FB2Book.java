/*
 * Parses a FictionBook-style XML stream into a flat, indexed list of book elements (paragraphs
 * with rich-text runs, tables kept as HTML markup, and pictures), plus title, author, genre, a
 * contents list, per-id note lists and binary objects. parse() first reads the XML declaration
 * byte by byte to choose the charset, then drives a pull parser whose start, end and text events
 * go to onStartTag, onEndTag and onText. These handlers share cursor state: per-tag depth
 * counters, the open-id map, the text buffer and the current rich-text list, so each depends on
 * event order. Subclasses receive the loading callbacks, and the getters hold data only after
 * parse has run.
 */
package luck.technology.easyreader.dom;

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

import luck.technology.easyreader.util.Binary;
import luck.technology.easyreader.util.InputStreamCounter;

import org.apache.commons.lang3.StringUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public abstract class FB2Book implements Book {
    private final static transient String T = "FB2Book";

    /**
     * Five non-breaking spaces; text_prefix below is their plain-text form, used as a paragraph
     * indent.
     */
    private final static String html_prefix = "&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;";
    /**
     * Captures the value of encoding="..." or encoding='...' in the XML declaration, up to the
     * first closing quote.
     */
    private final static transient String ENCODING_REGEX = Pattern.quote("encoding") + "[\\p{Space}]*" + Pattern.quote("=") + "[\\p{Space}]*" + "([\"'])" + "([\\p{ASCII}&&[^\"']]*)" + "\\1";
    private final static String text_prefix = Html.fromHtml(html_prefix).toString();
    /**
     * A single shared run map placed first in the rich text of every p paragraph, so all of them
     * hold the same instance and it must not be modified.
     */
    private final static Map<String, Object> richTextPrefix = new HashMap<>();
    static {
        richTextPrefix.put("text", text_prefix);
    }
    private String title;
    /**
     * The slots are first, middle and last name, and each keeps the first non-null text found for
     * it.
     */
    private String[] author = new String[3];
    private String genre;

    /**
     * Every parsed element in document order; each element's index equals its position here.
     */
    private final List<BookElement> bookElements = new ArrayList<>();
    /**
     * Paragraphs whose start tag was inside a title, used as the table of contents.
     */
    private final List<BookElement> contents = new ArrayList<>();
    /**
     * Maps each id to the elements whose start tag opened while a tag with that id was open, so a
     * note or section id yields its content.
     */
    private final Map<String, List<BookElement>> notes = new HashMap<>();
    /**
     * Keyed by the id of each binary tag and read by Picture.getData.
     */
    private final Map<String, Binary> binary = new HashMap<>();
    private final transient AtomicBoolean cancel = new AtomicBoolean();
    private final transient InputStreamCounter is;
    private final long size;
    private final Binary.Hub hub;
    
    private transient String tagName;
    /**
     * Collects raw text while allowTextAppend is set: table markup, binary content or the genre.
     * It is reset after each use.
     */
    private transient CharArrayWriter text = new CharArrayWriter();
    private transient boolean allowTextAppend = false;
    private boolean inTable = false;
    /**
     * Runs of the paragraph being built. It is null outside paragraphs, which makes onText skip
     * run collection.
     */
    private transient List<Map<String, Object>> richText = null;
    private transient String a_href;
    private transient Map<String, String> attrs = null;
    private transient String binaryId;

    /**
     * How many tags of each name are open right now; a positive depth means the parser is inside
     * that tag.
     */
    private final transient Map<String, Integer> tagDepth = new HashMap<>();
    private final transient Map<String, Integer> tagCount = new HashMap<>();
    /**
     * Open tags that carry an id, keyed by tag name plus depth, such as "section2" for a second
     * nested section.
     */
    private final transient Map<String, String> idMap = new HashMap<>();
    /**
     * Maps an element index to the comma-joined ids that were open when that element was added.
     */
    private final SparseArray<String> idFlowMap = new SparseArray<>();
    /**
     * Index of the first element of a body named notes, or -1 when no such body was seen.
     */
    private int mainTextLength = -1;

    public FB2Book(InputStream is, long size, Binary.Hub hub) throws IOException, XmlPullParserException {
            // The counter's getCount drives progress reporting in parse.
            this.is = new InputStreamCounter(new BufferedInputStream(is));
            this.size = size;
            this.hub = hub;
    }

    /**
     * Reads single bytes up to the first '>' or newline, at most 1024 bytes, and leaves the stream
     * positioned after them. A missing or non-"<?xml ... ?>" header, or end of stream, throws
     * IOException. Returns UTF-8, the XML default, when no usable encoding is declared or the
     * read is cancelled.
     */
    public static String getEncoding(InputStream is, AtomicBoolean cancel) throws IOException {
        ByteArrayOutputStream xml_header = new ByteArrayOutputStream();
        int c;
        String encoding = "UTF-8";
        do {
            c = is.read();
            // A newline ends the read early. If the first line is empty, x is "" and the header
            // check below throws.
            if (c == '\n') break;
            if(cancel.get()) return encoding;
            // Reaching 1024 bytes or end of stream before '>' means there is no usable header, so
            // it throws.
            if(xml_header.size() < 1024 && c != -1) xml_header.write(c);
            else throw new IOException("Invalid format");
        } while (c != '>');
        String x = new String(xml_header.toByteArray()).trim();
        // Drops any characters before the first '<' so the prefix test can match.
        while (!x.startsWith("<") && x.length() > 0) {
            x = x.substring(1);
        }
        if (x.startsWith("<?xml") && x.endsWith("?>")) {
            final Pattern p = Pattern.compile(ENCODING_REGEX);
            final Matcher m = p.matcher(x);
            if (m.find()) {
                // For <?xml version="1.0" encoding="windows-1251"?>, group 1 is the double quote
                // and group 2 is windows-1251.
                encoding = m.group(2);
                try {
                    // An illegal or unsupported name is replaced by the default.
                    Charset.forName(encoding);
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                    encoding = "UTF-8";
                }
            }
        } else {
            throw new IOException("Invalid format: " + x);
        }
        return encoding;
    }

    private String getEncoding() throws IOException {
        return getEncoding(is, cancel);
    }

    public void parse() throws IOException, XmlPullParserException {
        onStartLoading();
        try {
            // This must run before setInput. It consumes the declaration bytes from the shared
            // stream, so the parser starts right after them and uses the charset found here.
            String encoding = getEncoding();
            Log.d(T, "encoding=" + encoding);

            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(false);
            XmlPullParser xpp = factory.newPullParser();

            xpp.setInput(is, encoding);
            int eventType = xpp.getEventType();
            long count = 0;
            while (eventType != XmlPullParser.END_DOCUMENT) {
                // Progress is reported only when the byte count has changed since the last event,
                // with size as the maximum.
                if (count != is.getCount()) {
                    onLoadingProgress(is.getCount(), size);
                    count = is.getCount();
                }
                // A cancelled parse returns without onStopLoading; the stream is still closed.
                if(cancel.get()) return;
                if(eventType == XmlPullParser.START_TAG) {
                    tagName = xpp.getName();
                    // A fresh map for each start tag; serialAttrs and href read it until the next
                    // start tag.
                    attrs = new HashMap<String, String>();
                    for(int i=0; i < xpp.getAttributeCount(); i++){
                        attrs.put(xpp.getAttributeName(i), xpp.getAttributeValue(i));
                    }
                    // Depth rises before onStartTag, so the handler sees its own tag as already
                    // open.
                    incTagDepth(tagName);
                    incTagCount(tagName);
                    onStartTag();
                } else if(eventType == XmlPullParser.END_TAG) {
                    tagName = xpp.getName();
                    // Depth drops before onEndTag, so inside that handler the tag's own depth no
                    // longer counts it.
                    decTagDepth(tagName);
                    onEndTag();
                } else if(eventType == XmlPullParser.TEXT) {
                    tagName = xpp.getName();
                    onText(xpp.getText());
                }
                eventType = xpp.next();
            }
            onStopLoading();
        } finally {
            is.close();
        }
    }

    private int tagDepth(String name) {
        Integer depth = tagDepth.get(name);
        return depth != null ? depth : 0;
    }
    private void incTagDepth(String name) {
        tagDepth.put(name, tagDepth(name) + 1);
    }
    private void decTagDepth(String name) {
        tagDepth.put(name, tagDepth(name) - 1);
    }
    private int tagCount(String name) {
        Integer count = tagCount.get(name);
        return count != null ? count : 0;
    }
    private void incTagCount(String name) {
        tagCount.put(name, tagCount(name) + 1);
    }
    private BookElement lastElement() {
        return bookElements.get(bookElements.size() - 1);
    }
    @NonNull
    private String serialAttrs() {
        // Writes the attributes back as markup and re-escapes each value, so a parsed value a&b
        // becomes id="a&amp;b".
        StringBuilder sb = new StringBuilder();
        for(String key : attrs.keySet()) {
            sb.append(" ").append(key).append("=\"").append(TextUtils.htmlEncode(attrs.get(key))).append("\"");
        }
        return sb.toString();
    }
    @Nullable
    private String href() {
        // The parser is not namespace-aware, so a name like l:href or xlink:href keeps its prefix.
        // The first key ending in href, in map order, wins; null means none.
        for(String key : attrs.keySet()) {
            if(key.endsWith("href")) {
                Log.d(T, key + "=" + attrs.get(key));
                return attrs.get(key);
            }
        }
        return null;
    }
    private void onStartTag() {
        // Every open tag with an id is recorded, keyed by tag name and depth, so a nested tag of
        // the same name keeps the outer id.
        String id = attrs.get("id");
        if(id != null) idMap.put(tagName + tagDepth(tagName), id);
        // The element count before this tag, used at the end to tell whether this tag added an
        // element.
        int capturedSize = bookElements.size();
        // Inside a table every tag, whatever its name, is copied into the markup. No elements are
        // created there, so the table stays the last element.
        if(inTable && allowTextAppend) {
            text.append("<").append(tagName).append(serialAttrs()).append(">");
        } else switch(tagName) {
            // Creates a table element with no text yet. The case falls through to the row cases,
            // so the table's own opening tag starts the collected markup.
            case "table":
                allowTextAppend = true;
                TableStringBookElement te = new TableStringBookElement(null, id);
                te.setObject(this);
                if(idMap.size() > 0) idFlowMap.append(bookElements.size(), idMapToString());
                te.setIndex(bookElements.size());
                bookElements.add(te);
                inTable = true;
            case "tr":
            case "th":
            case "td":
                text.append("<").append(tagName).append(serialAttrs()).append(">");
                break;
            case "p":
            case "stanza":
            case "empty-line":
            case "text-author":
            case "subtitle":
                richText = new ArrayList<>();
                // Only p paragraphs get the indent run first.
                if(tagName.equals("p")) richText.add(richTextPrefix);
                ParagraphStringBookElement e = new ParagraphStringBookElement(null, id);
                // A paragraph inside a title is flagged and also listed in contents.
                if(tagDepth("title") > 0) {
                    e.addFlag(BookElement.Flag.TITLE);
                    contents.add(e);
                }
                if(tagDepth("subtitle") > 0) e.addFlag(BookElement.Flag.SUBTITLE);
                if(tagDepth("annotation") > 0) e.addFlag(BookElement.Flag.ANNOTATION);
                if(tagDepth("text-author") > 0) e.addFlag(BookElement.Flag.TEXT_AUTHOR);
                // Records the open ids at this element's index before the element is added.
                if(idMap.size() > 0) idFlowMap.append(bookElements.size(), idMapToString());
                e.setIndex(bookElements.size());
                bookElements.add(e);
                break;
            case "a":
                if(allowTextAppend) text.append("<a href=\"").append(TextUtils.htmlEncode(href())).append("\">");
                a_href = href();
                break;
            case "image":
                // An image inside a paragraph ends it: the runs so far go to the current
                // paragraph, and the image end tag then opens a continuation paragraph.
                if(tagDepth("p") > 0 || tagDepth("stanza") > 0) {
                    ((ParagraphStringBookElement) lastElement()).setRichText(richText);
                    richText = null;
                }
                if(idMap.size() > 0) idFlowMap.append(bookElements.size(), idMapToString());
                Picture pic = new Picture(id, href());
                pic.index = bookElements.size();
                bookElements.add(pic);
                break;
            case "binary":
                binaryId = id;
                allowTextAppend = true;
                break;
            case "genre":
                // Only the genre inside description/title-info is collected; other genre tags are
                // ignored.
                if(tagDepth("description") > 0 && tagDepth("title-info") > 0) allowTextAppend = true;
                break;
            case "body":
                // Each body named notes sets this to the current element count, so the start of
                // the last such body is kept.
                if(StringUtils.equals(attrs.get("name"), "notes")) {
                    mainTextLength = bookElements.size();
                }
                break;
        }
        // Every open id, not only this tag's, receives the new element, so an element lands in the
        // note list of each enclosing id.
        for(String id0 : idMap.values()) {
            if(id0 != null) {
                if(!notes.containsKey(id0)) {
                    notes.put(id0, new ArrayList<BookElement>());
                }
                if(capturedSize < bookElements.size() && !notes.get(id0).contains(lastElement())) {
                    notes.get(id0).add(lastElement());
                }
            }
        }
    }
    private void onEndTag() {
        // Depth was already lowered, so +1 rebuilds the key used at the start. For example, the
        // first section opens at depth 1 as "section1" and closes at depth 0, and 0 + 1 removes
        // "section1".
        idMap.remove(tagName + (tagDepth(tagName) + 1));
        // The table's own end tag is excluded so that the case below can close and store the
        // table.
        if(inTable && !tagName.equals("table")) {
            text.append("</").append(tagName).append(">");
        } else switch(tagName) {
            case "p":
            case "stanza":
            case "empty-line":
            case "text-author":
            case "subtitle":
                // The type check skips storing runs when the last element is a table or a picture.
                if(lastElement() instanceof ParagraphStringBookElement) {
                    ParagraphStringBookElement e = (ParagraphStringBookElement) lastElement();
                    e.setRichText(richText);
                    richText = null;
                }
                break;
            case "table":
                text.append("</table>");
                // No element is added while inTable, so the last element is the table created at
                // its start.
                TableStringBookElement e = (TableStringBookElement) lastElement();
                e.setText(text.toString());
                text.reset();
                allowTextAppend = false;
                inTable = false;
                break;
            case "tr":
            case "th":
            case "td":
                text.append("</").append(tagName).append(">");
                break;
            case "binary":
                // The hub turns the collected content text into a Binary, stored under the id from
                // the start tag.
                binary.put(binaryId, hub.newBinary(text.toString()));
                text.reset();
                allowTextAppend = false;
                break;
            case "a":
                if(allowTextAppend) text.append("</a>");
                a_href = null;
                break;
            case "v":
                // an empty verse line has no text entry to end
                if(richText != null && !richText.isEmpty()) {
                    Map<String, Object> lastEntry = richText.get(richText.size() - 1);
                    String line = (String) lastEntry.get("text");
                    // Ends the verse line by appending a newline to its final run, so "Line one"
                    // becomes "Line one\n".
                    lastEntry.put("text", line + "\n");
                }
                break;
            case "genre":
                if(tagDepth("description") > 0 && tagDepth("title-info") > 0) {
                    // A later matching genre overwrites an earlier one, so the last one is kept.
                    genre = text.toString();
                    text.reset();
                    allowTextAppend = false;
                }
                break;
            case "image":
                // Opens an id-less paragraph with the same flags and fresh runs, so text after the
                // image continues in a new element that the p or stanza end tag completes.
                if(tagDepth("p") > 0 || tagDepth("stanza") > 0) {
                    ParagraphStringBookElement e1 = new ParagraphStringBookElement(null);
                    if(tagDepth("title") > 0) {
                        e1.addFlag(BookElement.Flag.TITLE);
                    }
                    if(tagDepth("subtitle") > 0) e1.addFlag(BookElement.Flag.SUBTITLE);
                    if(tagDepth("annotation") > 0) e1.addFlag(BookElement.Flag.ANNOTATION);
                    if(tagDepth("text-author") > 0) e1.addFlag(BookElement.Flag.TEXT_AUTHOR);
                    if(idMap.size() > 0) idFlowMap.append(bookElements.size(), idMapToString());
                    e1.setIndex(bookElements.size());
                    bookElements.add(e1);
                    richText = new ArrayList<>();
                }
                break;
        }
    }
    private void onText(String text) {
        // Table text is kept as markup, so it is escaped again.
        if(allowTextAppend) this.text.append(inTable ? TextUtils.htmlEncode(text) : text);

        if (richText != null) {
            // Text inside a stanza but outside any v line, such as whitespace between verse lines,
            // is dropped.
            if(tagDepth("stanza") > 0 && tagDepth("v") == 0) return;
            // Each text event becomes one run whose style keys reflect the inline tags open around
            // it. For example, text in strong inside emphasis gets both b and i.
            Map<String, Object> p = new HashMap<>();
            p.put("text", text);
            if (tagDepth("strong") > 0) p.put("b", true);
            if (tagDepth("emphasis") > 0) p.put("i", true);
            if (tagDepth("sup") > 0) p.put("sup", true);
            if (tagDepth("sub") > 0) p.put("sub", true);
            if (tagDepth("strikethrough") > 0) p.put("del", true);
            if (tagDepth("underline") > 0) p.put("ins", true);
            if (tagDepth("code") > 0) p.put("monospace", true);
            if (a_href != null) p.put("a_href", a_href);
            richText.add(p);
        }

        // Author parts and title come only from description/title-info and are set only once, so a
        // second author there does not overwrite the first.
        if(author[0] == null && tagDepth("description") > 0 && tagDepth("title-info") > 0 && tagDepth("author") > 0 && tagDepth("first-name") > 0) {
            author[0] = text.trim();
        }
        if(author[1] == null && tagDepth("description") > 0 && tagDepth("title-info") > 0 && tagDepth("author") > 0 && tagDepth("middle-name") > 0) {
            author[1] = text.trim();
        }
        if(author[2] == null && tagDepth("description") > 0 && tagDepth("title-info") > 0 && tagDepth("author") > 0 && tagDepth("last-name") > 0) {
            author[2] = text.trim();
        }
        if(title == null && tagDepth("description") > 0 && tagDepth("title-info") > 0 && tagDepth("book-title") > 0) {
            title = text.trim();
        }
    }

    @NonNull
    private String idMapToString() {
        StringBuilder sb = new StringBuilder();
        // Ids are joined in the map's iteration order, not in document order.
        for(String id : idMap.values()) {
            if(id != null) {
                if(sb.length() > 0) sb.append(",");
                sb.append(id);
            }
        }
        return sb.toString();
    }
    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public String[] getAuthor() {
        // Returns the live array, so changes made by the caller alter this book.
        return author;
    }

    /**
     * A missing first or last name is left out of the result.
     */
    @Override
    public String getAuthorFullName() { return (StringUtils.defaultString(author[0]) + " " + (StringUtils.isEmpty(author[1]) ? "" : author[1] + " ") + StringUtils.defaultString(author[2])).trim(); }

    @Override
    public String getGenre() { return genre; }

    @Override
    public abstract void onLoadingProgress(long progress, long max);

    @Override
    public abstract void onStartLoading();

    @Override
    public abstract void onStopLoading();

    @Override
    public int getElementCount() {
        return bookElements.size();
    }

    @Override
    public BookElement getElement(int index) {
        return bookElements.get(index);
    }

    @Override
    public List<BookElement> getNote(String note) {
        // Returns null for an id never seen while parsing.
        return notes.get(note);
    }

    @Override
    public List<BookElement> getContents() {
        return contents;
    }

    /**
     * The flag is checked by getEncoding and by each step of the parse loop, so parsing stops at
     * the next event.
     */
    @Override
    public void cancelLoading() { cancel.set(true); }

    @Override
    public SparseArray<String> getIdFlowMap() { return idFlowMap; }

    @Override
    public int getMainTextLength() {
        return mainTextLength;
    }

    @Override
    public Binary getBinary(String key) {
        return binary.get(key);
    }

    /**
     * An image element. As an inner class it reads the enclosing book's binary map when its data
     * is requested.
     */
    public class Picture extends BookElement {
        private String id, href;
        private int index;
        private Picture(String id, String href) {
            this.id = id; this.href = href;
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
        public List<Map<String, Object>> getRichText() {
            return null;
        }

        @Override
        public byte[] getData() {
           String href = this.href;
            byte[] bs = null;
            // Only in-document references resolve: "#cover" looks up the binary key "cover", and
            // other hrefs or unknown ids give null.
            if (href.startsWith("#")) {
                Binary b = FB2Book.this.binary.get(href.substring(1));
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
