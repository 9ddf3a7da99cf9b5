/*
 * Checks how FB2 markup becomes a book model. It covers picking the charset from the XML
 * declaration, rejecting input with no declaration or with broken markup, and reading info from an
 * empty archive. It also covers notes built from section ids, table markup kept as text, images
 * that split paragraphs, and verse line breaks. Every test goes through the parse helpers, which
 * build an FB2Book with empty loading callbacks and call parse() before any getter is read. The
 * text helper flattens rich text so the results can be compared as plain strings.
 */
package luck.technology.easyreaderlib.dom;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.charset.Charset;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.ZipOutputStream;

import luck.technology.easyreader.TestBooks;
import luck.technology.easyreaderlib.util.Binary;

import org.xmlpull.v1.XmlPullParserException;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class FB2BookTest {

    /**
     * The stream length is passed as the size argument. The three loading callbacks are no-ops
     * because no test here tracks progress.
     */
    static FB2Book parse(byte[] bytes) throws Exception {
        FB2Book book = new FB2Book(new ByteArrayInputStream(bytes), bytes.length, Binary.getHub(RuntimeEnvironment.getApplication())) {
            @Override public void onStartLoading() {}
            @Override public void onLoadingProgress(long count, long size) {}
            @Override public void onStopLoading() {}
        };
        book.parse();
        return book;
    }

    /**
     * The string is always encoded as UTF-8, so a declaration inside it should name UTF-8 or no
     * charset at all.
     */
    static FB2Book parse(String xml) throws Exception {
        return parse(xml.getBytes("UTF-8"));
    }

    /**
     * Joins the TEXT value of every rich-text run, then turns no-break spaces into plain spaces
     * and trims, so the assertions do not depend on spacing.
     */
    static String text(BookElement element) {
        StringBuilder sb = new StringBuilder();
        for (RichText.Element e : element.getRichText()) sb.append(e.get(RichText.Key.TEXT));
        return sb.toString().replace('\u00a0', ' ').trim();
    }

    /**
     * Binds the xlink namespace to prefix l so that l:href attributes in the content parse, and
     * wraps the content in one body with one section.
     */
    private static String body(String content) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><FictionBook xmlns:l=\"http://www.w3.org/1999/xlink\"><body><section>"
                + content + "</section></body></FictionBook>";
    }

    @Test
    public void declaredEncodingIsUsedAndBadHeaderRejected() throws Exception {
        // The bytes are windows-1251, not UTF-8, so the Cyrillic title and text only come back
        // intact if the declared charset is honoured.
        String xml = "<?xml version=\"1.0\" encoding=\"windows-1251\"?><FictionBook><description><title-info>"
                + "<book-title>Война и мир</book-title></title-info></description><body><section><p>Текст</p></section></body></FictionBook>";
        byte[] bytes = xml.getBytes(Charset.forName("windows-1251"));
        assertEquals("windows-1251", FB2Book.getEncoding(new ByteArrayInputStream(bytes), new AtomicBoolean()));
        FB2Book book = parse(bytes);
        assertEquals("Война и мир", book.getTitle());
        assertEquals("Текст", text(book.getElement(0)));
        // Single quotes and an extra standalone attribute still yield the charset name. A
        // declaration without an encoding, or with an unknown name, falls back to UTF-8.
        assertEquals("windows-1251", encoding("<?xml version=\"1.0\" encoding='windows-1251' standalone=\"yes\"?>"));
        assertEquals("UTF-8", encoding("<?xml version=\"1.0\"?>"));
        assertEquals("UTF-8", encoding("<?xml version=\"1.0\" encoding=\"no such\"?>"));

        // With no XML declaration, parsing must throw an IOException whose message starts with
        // "Invalid format".
        try {
            parse("<FictionBook><body/></FictionBook>");
            fail("parsed without an XML declaration");
        } catch (IOException e) {
            assertTrue(e.getMessage().startsWith("Invalid format"));
        }

        // A one-element array lets the anonymous stream record that close() was called.
        final boolean[] closed = {false};
        // The closing tag does not match, so the pull parser throws; the catch block then checks
        // that the stream was closed even though parsing failed.
        byte[] broken = "<?xml version=\"1.0\"?><FictionBook><p></body>".getBytes("UTF-8");
        try {
            new FB2Book(new ByteArrayInputStream(broken) {
                @Override public void close() { closed[0] = true; }
            }, broken.length, Binary.getHub(RuntimeEnvironment.getApplication())) {
                @Override public void onStartLoading() {}
                @Override public void onLoadingProgress(long count, long size) {}
                @Override public void onStopLoading() {}
            }.parse();
            fail("parsed a broken book");
        } catch (XmlPullParserException e) {
            assertTrue(closed[0]);
        }
    }

    private static String encoding(String header) throws IOException {
        return FB2Book.getEncoding(new ByteArrayInputStream(header.getBytes("UTF-8")), new AtomicBoolean());
    }

    @Test
    public void emptyArchiveLeavesInfoEmpty() throws Exception {
        File zip = new File(RuntimeEnvironment.getApplication().getCacheDir(), "empty.fb2.zip");
        // Closing a ZipOutputStream with no entries writes an archive that holds no book.
        new ZipOutputStream(new FileOutputStream(zip)).close();
        BookInfo info = BookInfo.getInstance(zip);
        // loadFB2Info is private, so it is called through reflection. With nothing to read, the
        // display title falls back to the file's absolute path.
        Method load = BookInfo.class.getDeclaredMethod("loadFB2Info");
        load.setAccessible(true);
        load.invoke(info);
        assertEquals(zip.getAbsolutePath(), info.getDisplayTitle());
    }

    @Test
    public void nestedIdsTableMarkupAndPartialNames() throws Exception {
        // The note for "outer" counts four elements (one, two from the nested section, three, and
        // the table), while "inner" holds only its own paragraph.
        FB2Book book = parse("<?xml version=\"1.0\"?><FictionBook><description><title-info><author><last-name>Tolstoy</last-name></author></title-info></description>"
                + "<body><section id=\"outer\"><p>one</p><section id=\"inner\"><p>two</p></section><p>three</p>"
                + "<table><tr><td align=\"a&quot;b\">1 &lt; 2</td></tr></table></section></body></FictionBook>");
        assertEquals(4, book.getNote("outer").size());
        assertEquals(1, book.getNote("inner").size());
        // Element 3 is the table. Its text keeps the raw markup, with entities re-escaped both in
        // the attribute and in the cell text.
        assertEquals("<table><tr><td align=\"a&quot;b\">1 &lt; 2</td></tr></table>", book.getElement(3).getText());
        // With only a last name given, the full name is just that name.
        assertEquals("Tolstoy", book.getAuthorFullName());
    }

    @Test
    public void notesContentsAndTables() throws Exception {
        // These assertions rely on the TestBooks fixture: a three-part author name, the genre
        // prose, note n1, three contents entries, an image at element 4 and a table at element 5.
        FB2Book book = parse(TestBooks.fb2("Title", "First."));
        assertArrayEquals(new String[]{"Lev", "Nikolaevich", "Tolstoy"}, book.getAuthor());
        assertEquals("prose", book.getGenre());
        List<BookElement> note = book.getNote("n1");
        assertEquals(2, note.size());
        assertEquals("The note text.", text(note.get(1)));

        List<BookElement> contents = book.getContents();
        assertEquals(3, contents.size());
        assertEquals("Chapter Two", text(contents.get(1)));
        assertTrue(contents.get(1).is(BookElement.Flag.TITLE));
        // Contents entries carry indexes into the main element list, and the first entry sits at
        // 0.
        assertEquals(contents.get(0).getIndex(), 0);

        BookElement table = book.getElement(5);
        assertEquals(BookElement.Type.TABLE, table.getType());
        assertEquals("<table><tr><th>Name</th><th>Value</th></tr><tr><td>one</td><td>1</td></tr></table>", table.getText());
        BookElement picture = book.getElement(4);
        assertEquals(BookElement.Type.IMAGE, picture.getType());
        assertTrue(picture.getData().length > 0);
    }

    @Test
    public void imageInsideParagraphSplitsIt() throws Exception {
        // The image in the middle of the paragraph yields three elements: the text before it, the
        // image, and the text after it. The image text keeps the href with its '#', and the
        // trailing text gets index 2.
        FB2Book book = parse(body("<p>before <image l:href=\"#x\"/> after</p>"));
        assertEquals(3, book.getElementCount());
        assertEquals("before", text(book.getElement(0)));
        assertEquals(BookElement.Type.IMAGE, book.getElement(1).getType());
        assertEquals("#x", book.getElement(1).getText());
        assertEquals("after", text(book.getElement(2)));
        assertEquals(2, book.getElement(2).getIndex());
    }

    @Test
    public void verseLinesEndWithNewlines() throws Exception {
        // The whole poem becomes one element. Each v line ends in '\n', and the newlines between
        // the tags in the source add nothing.
        FB2Book book = parse(body("<poem><stanza>\n<v>Line one</v>\n<v>Line two</v>\n</stanza></poem>"));
        assertEquals(1, book.getElementCount());
        StringBuilder sb = new StringBuilder();
        // The rich text is read directly rather than through text(), because trim() would drop the
        // final newline.
        for (RichText.Element e : book.getElement(0).getRichText()) sb.append(e.get(RichText.Key.TEXT));
        assertEquals("Line one\nLine two\n", sb.toString());
    }
}
