/*
 * Wraps GET requests to a catalogue server in one shared instance. Each request method builds a
 * base URL and encoded query pairs. It wraps the caller's ResponseListener in an
 * HTTPResponseListener whose parse turns the response body into a result, then hands both to
 * sendGet. sendGet runs the request and the parse on an AsyncTask and delivers the outcome through
 * the task's result callbacks. The session id from authenticate is kept in sid and sent with later
 * requests; exit clears it. All XML replies go through one DOM builder held by the instance.
 */
package luck.technology.litres;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.util.Pair;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class LitresNetwork {

    /**
     * Session id, where empty means no session. It is set only when a 200 authenticate reply
     * carries a sid attribute, and reset by exit. NeedAuthFragment tests it for emptiness to
     * decide whether to ask for a login.
     */
    private String sid = "";
    /**
     * Root tag of a reply that rejects the session. parseFolders turns it into AuthFailException;
     * it is compared ignoring case.
     */
    static final String AUTH_FAIL = "catalit-authorization-failed";
    /**
     * Created lazily by getHandler on the looper of the first thread that calls it, then reused.
     */
    private static Handler sHandler;
    /**
     * Created eagerly, so every caller of getInstance shares one sid, one set of credentials and
     * one parser.
     */
    private static final LitresNetwork sInstance = new LitresNetwork();

    public static LitresNetwork getInstance() {
        return sInstance;
    }

    private String username;
    private String password;
    /**
     * Built once in the constructor and used by every parse method. It stays null if the factory
     * cannot configure a builder.
     */
    private DocumentBuilder documentBuilder;
    private static final String PARTNER_ID = "YOUR_PARTNER_ID";

    /**
     * Base of the request URLs: the system property litres.server, read at each request, so a run
     * can point the client at another server.
     */
    private static String server() {
        return System.getProperty("litres.server", "https://robot.litres.ru");
    }

    /**
     * Private, so the instance returned by getInstance is the only one. A configuration failure is
     * only printed.
     */
    private LitresNetwork() {
        try {
            DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
            documentBuilder = builderFactory.newDocumentBuilder();
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        }
    }

    void setUsername(String username) {
        this.username = username;
    }

    void setPassword(String password) {
        this.password = password;
    }

    String getSid() {
        return sid;
    }

    /**
     * Contract used by sendGet. parse runs on the background thread, only for a 200 reply; it gets
     * the body stream and the raw Content-Type header value, passed as encoding. onResponse and
     * onError run afterwards on the thread that receives AsyncTask results.
     */
    interface HTTPResponseListener<T> {
        void onResponse(int code, T response) throws IOException;

        void onError(IOException e);

        T parse(InputStream inputStream, String encoding) throws IOException;
    }

    /**
     * Caller-facing callback: the same two result methods, without the parse step.
     */
    interface ResponseListener<T> {
        void onResponse(int code, T response) throws IOException;

        void onError(IOException e);
    }

    /**
     * Reads the whole stream in 4096-char chunks, using the platform default charset, then closes
     * the reader and with it the stream.
     */
    private static String toString(InputStream inputStream) throws IOException {
        Reader reader = new InputStreamReader(inputStream);
        StringBuilder stringBuilder = new StringBuilder();
        char[] buff = new char[4096];
        int len;
        while ((len = reader.read(buff)) != -1) {
            stringBuilder.append(buff, 0, len);
        }
        reader.close();
        return stringBuilder.toString();
    }

    /**
     * Passes onResponse and onError straight to the wrapped ResponseListener, so a subclass only
     * has to supply parse.
     */
    abstract static class HTTPResponseListenerImpl<T> implements HTTPResponseListener<T> {

        final ResponseListener<T> rl;

        HTTPResponseListenerImpl(ResponseListener<T> rl) {
            this.rl = rl;
        }

        @Override
        public void onResponse(int code, T response) throws IOException {
            rl.onResponse(code, response);
        }

        @Override
        public void onError(IOException e) {
            rl.onError(e);
        }

        @Override
        public abstract T parse(InputStream inputStream, String encoding) throws IOException;

    }

    private static <T> void sendGet(final HTTPResponseListener<T> l, String... urlAndParams) {
        new AsyncTask<String, Void, Pair<Integer, T>>() {
            // Set on the background thread and read in onPostExecute. When it is set, the task
            // result is null.
            volatile IOException exception = null;

            @Override
            protected Pair<Integer, T> doInBackground(String... params) {
                HttpURLConnection con = null;
                try {
                    StringBuilder buff = new StringBuilder(params[0]);
                    if (params.length > 1) {
                        buff.append('?');
                        for (int i = 1; i < params.length; i++) {
                            String param = params[i];
                            if (i > 1) {
                                buff.append('&');
                            }
                            buff.append(param);
                        }
                    }
                    URL url = new URL(buff.toString());
                    // Only the base URL is logged, so the query with sid and password does not
                    // appear in the log.
                    Log.d(LitresNetwork.class.getSimpleName(), params[0]);
                    con = ((HttpURLConnection) url.openConnection());
                    con.setRequestMethod("GET");
                    int responseCode = con.getResponseCode();
                    // A non-200 reply skips parse and reaches onResponse as its code with a null
                    // object.
                    T obj = null;
                    if (responseCode == HttpURLConnection.HTTP_OK) {
                        InputStream inputStream = con.getInputStream();
                        // The header can carry parameters after ';', for example a charset.
                        // getBook's parse strips them before comparing.
                        String encoding = con.getContentType();
                        obj = l.parse(inputStream, encoding);
                    }
                    return Pair.create(responseCode, obj);
                } catch (IOException e) {
                    // IOExceptions thrown by parse land here too, so parse and network failures
                    // reach onError the same way.
                    exception = e;
                } finally {
                    if (con != null) {
                        con.disconnect();
                    }
                }

                // A null result tells onPostExecute that exception holds the error.
                return null;
            }

            @Override
            protected void onCancelled() {
                super.onCancelled();
                try {
                    l.onResponse(-1, null);
                } catch (IOException e) {
                    l.onError(e);
                }
            }

            @Override
            protected void onPostExecute(Pair<Integer, T> result) {
                try {
                    // This check must come first: when an exception was caught, result is null,
                    // and result.first would fail.
                    if (exception != null) {
                        throw exception;
                    }
                    // An IOException thrown by the listener's own onResponse is also routed to its
                    // onError.
                    l.onResponse(result.first, result.second);
                } catch (IOException e) {
                    l.onError(e);
                }
            }
        }.execute(urlAndParams);

    }

    /**
     * Returns only the root element's attributes by name, with the root tag name added under the
     * empty-string key; child elements are ignored. For example, <a sid="s1" x="2"/> gives
     * {sid=s1, x=2, ""=a}.
     */
    private Map<String, String> parseResponse(InputStream response) throws IOException {
        try {
            Document doc = documentBuilder.parse(response);
            doc.normalize();
            Map<String, String> result = new HashMap<>();
            Element element = doc.getDocumentElement();
            NamedNodeMap attributes = element.getAttributes();
            for (int i = 0; i < attributes.getLength(); i++) {
                Attr attr = (Attr) attributes.item(i);
                String attrName = attr.getNodeName();
                String attrValue = attr.getNodeValue();
                result.put(attrName, attrValue);
            }
            // Stored after the attributes, under a key that no attribute name can have, so it
            // cannot overwrite one.
            result.put("", element.getTagName());
            return result;
        } catch (SAXException e) {
            throw new IOException(e);
        }

    }

    /**
     * Signals a rejected session. NeedAuthFragment checks for this type to reopen the login dialog
     * instead of showing a generic error.
     */
    static class AuthFailException extends IOException {
    }

    /**
     * Unlike the other parsers, this one first checks the root tag against AUTH_FAIL. Otherwise
     * the root's child elements become the top-level folders.
     */
    private List<Folder> parseFolders(InputStream response) throws IOException {
        try {
            List<Folder> result = new ArrayList<>();
            Document doc = documentBuilder.parse(response);
            doc.normalize();
            Element element = doc.getDocumentElement();
            if (AUTH_FAIL.equalsIgnoreCase(element.getTagName())) {
                throw new AuthFailException();
            }
            result.addAll(parseFolders(element));
            return result;
        } catch (SAXException e) {
            throw new IOException(e);
        }
    }

    /**
     * Recursive: each child element becomes a Folder, and its own child elements become
     * sub-folders. A missing books attribute gives 0.
     */
    private List<Folder> parseFolders(Node node) {
        List<Folder> result = new ArrayList<>();
        NodeList nodeList = node.getChildNodes();
        for (int i = 0; i < nodeList.getLength(); i++) {
            Node child = nodeList.item(i);
            // Text and whitespace nodes between the elements are skipped, so only elements become
            // folders.
            if (child.getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }
            NamedNodeMap attributes = child.getAttributes();
            Folder folder = new Folder();
            folder.id = getNodeValue(attributes.getNamedItem("id"));
            folder.books = getNodeValueInt(attributes.getNamedItem("books"));
            folder.title = getNodeValue(attributes.getNamedItem("title"));

            folder.children.addAll(parseFolders(child));
            result.add(folder);
        }
        return result;
    }

    /**
     * The id, title and token attributes are required here. If one is missing, the
     * NullPointerException reaches the listener as an IOException.
     */
    private List<Genre.Folder> parseGenres(InputStream response) throws IOException {
        try {
            Document doc = documentBuilder.parse(response);
            doc.normalize();
            List<Genre.Folder> result = new ArrayList<>();
            Element element = doc.getDocumentElement();
            NodeList foldersNodeList = element.getChildNodes();
            for (int i = 0; i < foldersNodeList.getLength(); i++) {
                Genre.Folder folder = new Genre.Folder();
                Node folderNode = foldersNodeList.item(i);
                if (folderNode.getNodeType() != Node.ELEMENT_NODE) {
                    continue;
                }
                // Two levels: each child element of the root is a folder with a required title,
                // and each of its child elements is a genre.
                folder.title = folderNode.getAttributes().getNamedItem("title").getNodeValue();
                NodeList genresNodeList = folderNode.getChildNodes();
                for (int j = 0; j < genresNodeList.getLength(); j++) {
                    Genre genre = new Genre();
                    Node genreNode = genresNodeList.item(j);
                    if (genreNode.getNodeType() != Node.ELEMENT_NODE) {
                        continue;
                    }
                    NamedNodeMap attributes = genreNode.getAttributes();
                    // id must parse as an int. A NumberFormatException is also wrapped by the
                    // catch below, since it is a RuntimeException.
                    genre.id = Integer.parseInt(attributes.getNamedItem("id").getNodeValue());
                    genre.title = attributes.getNamedItem("title").getNodeValue();
                    genre.token = attributes.getNamedItem("token").getNodeValue();

                    folder.genres.add(genre);
                }
                result.add(folder);
            }
            return result;
        } catch (SAXException | RuntimeException e) {
            throw new IOException(e);
        }
    }

    /**
     * Returns null for a missing node, so chains of optional lookups end in null instead of
     * failing.
     */
    private static String getNodeValue(Node node) {
        return (node != null) ? node.getNodeValue() : null;
    }

    private static String getNodeText(Node node) {
        return (node != null) ? node.getTextContent() : null;
    }

    /**
     * A missing attribute gives 0, and books="12" gives 12. A non-numeric value throws
     * NumberFormatException.
     */
    private static int getNodeValueInt(Node node) {
        String value = getNodeValue(node);
        return value != null ? Integer.parseInt(value) : 0;
    }

    /**
     * Uses getElementsByTagName, which searches every descendant, not only direct children, and
     * takes the first match in document order. A null or non-element parent gives null, which lets
     * calls be nested.
     */
    private static Node getChild(Node parent, String childName) {
        if (parent != null && parent instanceof Element) {
            Element element = (Element) parent;
            NodeList nodeList = element.getElementsByTagName(childName);
            if (nodeList.getLength() > 0) {
                return nodeList.item(0);
            }
        }
        return null;
    }

    /**
     * Each child element of the root is one book. hub_id, cover_preview and cover are required
     * attributes. The counters default to 0 and price to null. Text fields come from
     * text_description/hidden/title-info. Every exception, including a NullPointerException from a
     * missing required attribute, is rethrown as IOException.
     */
    private List<BookInfo> parseBooks(InputStream response) throws IOException {
        try {
            Document doc = documentBuilder.parse(response);
            doc.normalize();
            List<BookInfo> result = new ArrayList<>();
            Element element = doc.getDocumentElement();
            NodeList nodeList = element.getChildNodes();
            for (int i = 0; i < nodeList.getLength(); i++) {
                BookInfo bookInfo = new BookInfo();
                Node bookNode = nodeList.item(i);
                if (bookNode.getNodeType() != Node.ELEMENT_NODE) {
                    continue;
                }
                NamedNodeMap attributes = bookNode.getAttributes();
                bookInfo.hubId = attributes.getNamedItem("hub_id").getNodeValue();
                bookInfo.coverPreviewUrl = attributes.getNamedItem("cover_preview").getNodeValue();
                bookInfo.coverUrl = attributes.getNamedItem("cover").getNodeValue();
                bookInfo.inFolder = getNodeValueInt(attributes.getNamedItem("in_folder"));
                bookInfo.inGift = getNodeValueInt(attributes.getNamedItem("in_gifts"));
                bookInfo.price = getNodeValue(attributes.getNamedItem("price"));
                bookInfo.hasTrial = getNodeValueInt(attributes.getNamedItem("has_trial"));
                bookInfo.rating = getNodeValueInt(attributes.getNamedItem("rating"));

                Node text_description = getChild(bookNode, "text_description");
                // Because getChild accepts null, a missing level leaves title_info null, and the
                // title, author, annotation, date, lang and genres stay unset.
                Node title_info = getChild(getChild(text_description, "hidden"), "title-info");
                Node book_title = getChild(title_info, "book-title");
                Node author = getChild(title_info, "author");

                bookInfo.title = book_title != null ? book_title.getTextContent() : null;
                if (author != null) {
                    // Indices 0, 1 and 2 hold the first, middle and last name. Each is null when
                    // its element is absent.
                    bookInfo.author[0] = getNodeText(getChild(author, "first-name"));
                    bookInfo.author[1] = getNodeText(getChild(author, "middle-name"));
                    bookInfo.author[2] = getNodeText(getChild(author, "last-name"));
                    // Because the search covers all descendants, this is the first id element
                    // anywhere under author.
                    bookInfo.authorId = getNodeText(getChild(author, "id"));
                }
                bookInfo.annotation = getNodeText(getChild(title_info, "annotation"));
                bookInfo.date = getNodeText(getChild(title_info, "date"));
                bookInfo.lang = getNodeText(getChild(title_info, "lang"));

                // This id comes from document-info and is separate from hubId. getBook sends both,
                // and uses this one for the cache file name.
                bookInfo.id = getNodeText(getChild(getChild(getChild(text_description, "hidden"), "document-info"), "id"));
                if (title_info != null && title_info instanceof Element) {
                    // Collects the text of every genre element under title-info, at any depth, in
                    // document order.
                    NodeList genreNodes = ((Element) title_info).getElementsByTagName("genre");
                    for (int j = 0; j < genreNodes.getLength(); j++) {
                        String genreName = genreNodes.item(j).getTextContent();
                        bookInfo.genres.add(genreName);
                    }
                }
                result.add(bookInfo);
            }
            return result;
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    /**
     * URL-encodes as UTF-8, so "a b&c" becomes "a+b%26c". Every Java platform must support UTF-8,
     * so the catch does not fire.
     */
    private static String encode(String str) {
        String result = null;
        try {
            result = URLEncoder.encode(str, "UTF-8");
        } catch (UnsupportedEncodingException e) { /* nop */ }
        return result;
    }

    /**
     * Only the value is encoded, not the name; param("search", "war & peace") gives
     * search=war+%26+peace. URLEncoder.encode throws NullPointerException on null, so any value
     * passed here must be non-null.
     */
    private static String param(String name, String value) {
        return name + "=" + encode(value);
    }

    /**
     * Clears only the session id; username and password are kept for the next authenticate.
     */
    public void exit() {
        sid = "";
    }

    /**
     * Sends the current sid (possibly empty) together with the login, password and partner id. A
     * 200 reply passes the whole root-attribute map on; any other code passes null. A 200 reply
     * without a sid still reaches rl.onResponse, so the caller has to inspect the map.
     */
    void authenticate(final ResponseListener<Map<String, String>> rl) {
        final HTTPResponseListener<Map<String, String>> l = new HTTPResponseListener<Map<String, String>>() {
            @Override
            public Map<String, String> parse(InputStream inputStream, String encoding) throws IOException {
                return parseResponse(inputStream);
            }

            @Override
            public void onResponse(int code, Map<String, String> response) throws IOException {
                if (code == HttpURLConnection.HTTP_OK) {
                    // When the reply has no sid attribute, the previous sid is kept.
                    String sid = response.get("sid");
                    if (sid != null) {
                        LitresNetwork.this.sid = sid;
                    }
                    rl.onResponse(code, response);
                } else {
                    rl.onResponse(code, null);
                }
            }

            @Override
            public void onError(IOException e) {
                rl.onError(e);
            }
        };

        // Parameters are built on the calling thread, so username and password must be set first:
        // a null value fails in encode before any request starts.
        sendGet(l, server() + "/pages/catalit_authorise/", param("sid", sid),
                param("login", username), param("pwd", password), param("lfrom", PARTNER_ID));
    }

    /**
     * No sid is sent, so the genre list is requested the same way with or without a session.
     */
    public void getGenres(final ResponseListener<List<Genre.Folder>> rl) {

        HTTPResponseListener<List<Genre.Folder>> l = new HTTPResponseListenerImpl<List<Genre.Folder>>(
                rl) {
            @Override
            public List<Genre.Folder> parse(InputStream inputStream, String encoding) throws IOException {
                return parseGenres(inputStream);
            }
        };

        sendGet(l, server() + "/pages/catalit_genres/", param("lfrom", PARTNER_ID));
    }

    /**
     * Sends the current sid, which may be empty. An AUTH_FAIL root reaches rl.onError as
     * AuthFailException.
     */
    void getFolders(final ResponseListener<List<Folder>> rl) {
        HTTPResponseListener<List<Folder>> l = new HTTPResponseListenerImpl<List<Folder>>(rl) {

            @Override
            public List<Folder> parse(InputStream inputStream, String encoding) throws IOException {
                return parseFolders(inputStream);
            }

        };
        sendGet(l, server() + "/pages/catalit_user_folders/", param("sid", sid));
    }

    /**
     * The first call fixes the handler to that thread's looper, and later calls reuse it from any
     * thread.
     */
    private static Handler getHandler() {
        Handler handler = sHandler;
        if (handler == null) {
            sHandler = handler = new Handler(Looper.myLooper());
        }
        return handler;
    }

    /**
     * The file <id>.fb2.zip in folder serves as a cache. If it exists, its path is posted to rl
     * with code 200. Otherwise the book is downloaded with sid, hubId as art, id and type=0, and
     * written to that file.
     */
    void getBook(final BookInfo bookInfo, File folder, final ResponseListener<String> rl) {

        final File outFile = new File(folder, bookInfo.id + ".fb2.zip");
        if (outFile.exists()) {
            // Posting instead of calling rl directly keeps the callback out of getBook's own call,
            // as on the network path.
            getHandler().post(new Runnable() {
                @Override
                public void run() {
                    try {
                        rl.onResponse(HttpURLConnection.HTTP_OK, outFile.getAbsolutePath());
                    } catch (IOException e) {
                        rl.onError(e);
                    }
                }
            });
        } else {
            HTTPResponseListenerImpl<String> l = new HTTPResponseListenerImpl<String>(rl) {
                @Override
                public String parse(InputStream inputStream, String encoding) throws IOException {
                    // Any content type but "application/zip" (parameters aside) is read as text,
                    // and that text becomes the error message. A partially written file is
                    // deleted if the copy fails.
                    if (encoding == null || !encoding.split(";")[0].trim().equals("application/zip")) {
                        // Reading the body here means the server's text reaches onError as the
                        // exception message, through sendGet's catch.
                        throw new IOException(LitresNetwork.toString(inputStream));
                    }
                    byte[] buff = new byte[4096];
                    int len;
                    OutputStream outputStream = new FileOutputStream(outFile);
                    try {
                        while ((len = inputStream.read(buff)) != -1) {
                            outputStream.write(buff, 0, len);
                        }
                        outputStream.flush();
                    } catch (IOException e) {
                        outFile.delete();
                        throw e;
                    } finally {
                        // Both streams are closed on success and on failure; the input stream is
                        // closed before the connection is released.
                        inputStream.close();
                        outputStream.close();
                    }
                    // The absolute path becomes the result that rl.onResponse receives with code
                    // 200.
                    return outFile.getAbsolutePath();
                }
            };
            sendGet(l, server() + "/pages/catalit_download_book/",
                    param("sid", sid), param("art", bookInfo.hubId), param("id", bookInfo.id), param("type", "0"));
        }
    }

    /**
     * The host is fixed here, unlike server(). The art, sid and lfrom values are encoded through
     * param.
     */
    String getUrlForBrowser(BookInfo bookInfo) {
        return "https://www.litres.ru/pages/biblio_book/?" + param("art", bookInfo.hubId) + "&" + param("sid", sid) + "&" + param("lfrom", PARTNER_ID);
    }

    /**
     * Argument layout for sendGet: index 0 is the base URL, 1 is search_types=0, and 2 to
     * genres.size()+1 are the genre ids. Then come search, sid and my, each only when present. For
     * example, 2 genres, search "x", a non-empty sid and my=false give search at 4, sid at 5 and
     * an array of length 6.
     */
    void findBooks(List<Genre> genres, String search, boolean my, final ResponseListener<List<BookInfo>> rl) {
        HTTPResponseListenerImpl<List<BookInfo>> l = new HTTPResponseListenerImpl<List<BookInfo>>(rl) {
            @Override
            public List<BookInfo> parse(InputStream inputStream, String encoding) throws IOException {
                return parseBooks(inputStream);
            }
        };
        // j counts the filled slots. Each optional parameter takes the next index, so the array
        // has no gaps.
        int j = genres.size() + 2;
        int searchIndex = -1;
        if (!TextUtils.isEmpty(search)) {
            searchIndex = j++;
        }

        int sidIndex = -1;
        if (!TextUtils.isEmpty(sid)) {
            sidIndex = j++;
        }
        int myIndex = -1;
        if (my) {
            myIndex = j++;
        }
        String[] array = new String[j];
        array[0] = server() + "/pages/catalit_browser/";
        // Passed unencoded, since the pair is already in query form.
        array[1] = "search_types=0";
        for (int i = 0; i < genres.size(); i++) {
            array[i + 2] = param("genre", String.valueOf(genres.get(i).getId()));
        }
        if (searchIndex != -1) {
            array[searchIndex] = param("search", search);
        }
        if (sidIndex != -1) {
            array[sidIndex] = param("sid", sid);
        }
        if (myIndex != -1) {
            array[myIndex] = param("my", "1");
        }
        sendGet(l, array);
    }
}
