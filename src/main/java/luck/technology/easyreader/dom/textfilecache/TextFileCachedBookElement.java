/*
 * Represents one element of a cached book, stored as a single JSON line. The static toString turns
 * any BookElement into such a line. The constructor only keeps the raw text, jsonObject parses it
 * on first use, and each getter then reads its field and memoizes it. Element data and FB2
 * binaries referenced by href="#..." links are written to their own files in the cache directory
 * by toFile, and the line stores their paths. getRichText and getDataObject remove their keys from
 * the parsed object once copied.
 */
package luck.technology.easyreader.dom.textfilecache;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.Base64;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

import luck.technology.easyreader.dom.BookElement;
import luck.technology.easyreader.dom.FB2Book;
import luck.technology.easyreader.dom.TableStringBookElement;
import luck.technology.easyreader.util.Binary;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TextFileCachedBookElement extends BookElement {

    /**
     * Shared empty array handed to the hub when an element has no inline data.
     */
    private static final byte[] emptyData = new byte[0];
    /**
     * Shared read-only list returned by underId for elements without note ids.
     */
    private static final List<String> emptyList = Collections.unmodifiableList(new ArrayList<String>());
    private JSONObject jsonObject = null;
    private String id = null;
    private String text = null;
    private String jsonString = null;
    private List<Map<String, Object>> richText = null;
    /**
     * -1 means the value has not yet been read from JSON; setFlags overrides it without changing
     * the JSON.
     */
    private int flags = -1;
    private Type type = null;
    private Binary data = null;
    /**
     * -1 means the value has not yet been read; getIndex falls back to 0 when the key is absent.
     */
    private int index = -1;
    private List<String> underId;
    Binary.Hub hub;

    public TextFileCachedBookElement(String jsonString, Binary.Hub hub) {
        this.jsonString = jsonString;
        this.hub = hub;
    }

    /**
     * Parses lazily with a double check under the element's lock; after a successful parse, the
     * raw string is dropped so only the parsed form is kept. On a parse error, it returns a fresh
     * empty object each time, so getters see their defaults.
     */
    private JSONObject jsonObject() {
        if (jsonObject == null) {
            synchronized (this) {
                if (jsonObject == null) {
                    try {
                        jsonObject = new JSONObject(jsonString);
                        jsonString = null;
                    } catch (JSONException e) {
                        e.printStackTrace();
                        return new JSONObject();
                    }
                }
            }
        }
        return jsonObject;
    }

    @Override
    public String getId() {
        if (id == null) {
            // optString yields "" for a missing key, so "" is cached rather than retried.
            id = jsonObject().optString("id");
        }
        return id;
    }

    @Override
    public String getText() {
        if (text == null) {
            text = jsonObject().optString("text");
        }
        return text;
    }

    /**
     * Copies each object of the "richText" array into a HashMap, in array order, then removes the
     * array from the parsed JSON, since the list now holds the data. If the key is missing, the
     * exception is logged and an empty list is kept.
     */
    @Override
    public List<Map<String, Object>> getRichText() {
        if (richText == null) {
            synchronized (this) {
                if (richText == null) {
                    try {
                        richText = new ArrayList<>();
                        JSONArray jsonArray = jsonObject().getJSONArray("richText");
                        for (int i = 0; i < jsonArray.length(); i ++) {
                            JSONObject jsonObject = jsonArray.getJSONObject(i);
                            Map<String, Object> hashmap = new HashMap();
                            Iterator<String> keys = jsonObject.keys();
                            while (keys.hasNext()) {
                                String key = keys.next();
                                hashmap.put(key, jsonObject.get(key));
                            }
                            richText.add(hashmap);
                        }
                        jsonObject().remove("richText");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return richText;
    }

    /**
     * Prefers the file named by "dataFile" when it exists; otherwise it builds the Binary from the
     * base64 "data" field through the hub. The "data" key is then removed so its text is not kept
     * twice.
     */
    private void getDataObject() {
        if (data == null) {
            synchronized (this) {
                if (data == null) {
                    String dataFilePath = jsonObject().optString("dataFile");
                    if (dataFilePath != null) {
                        File dataFile = new File(dataFilePath);
                        if (dataFile.exists()) {
                            data = hub.newBinary(dataFile);
                            jsonObject().remove("data");
                            return;
                        }
                    }
                    String dataBase64 = jsonObject().optString("data");
                    if (dataBase64 == null) {
                        data = hub.newBinary(emptyData);
                    } else {
                        data = hub.newBinary(dataBase64);
                    }
                    jsonObject().remove("data");
                }
            }
        }
    }

    @Override
    public byte[] getData() {
        getDataObject();
        return data.getBytes();
    }

    @Override
    public Type getType() {
        if (type == null) {
            try {
                // toString stores the enum ordinal, so reading depends on Type keeping its
                // declaration order; when the key is missing, type stays null and is read again on
                // the next call.
                type = Type.values()[jsonObject().getInt("type")];
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return type;
    }

    @Override
    public boolean is(Flag flag) {
        if (flags == -1) {
            flags = jsonObject().optInt("flags", 0);
        }
        // Each flag uses the bit at its ordinal: ordinal 2 gives code 4, so a mask of 5 (bits 0
        // and 2) answers true for ordinals 0 and 2.
        int code = 1 << flag.ordinal();
        return (flags & code) != 0;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }

    /**
     * Returns the note ids this element belongs to, read once from the "underId" array; getNote in
     * the book filters on this list.
     */
    public List<String> underId() {
        if (underId == null) {
            JSONArray jsonArray = jsonObject().optJSONArray("underId");
            if (jsonArray == null) {
                underId = emptyList;
            } else {
                List<String> list = new ArrayList<>();
                for (int i = 0; i < jsonArray.length(); i++) {
                    try {
                        list.add(jsonArray.getString(i));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                underId = list;
            }
        }
        return underId;
    }

    @Override
    public int getIndex() {
        if (index == -1) {
            index = jsonObject().optInt("index", 0);
        }
        return index;
    }

    /**
     * Builds the JSON line that the constructor accepts later. ids is a comma-separated list and
     * may be null or empty, in which case no "underId" key is written.
     */
    public static String toString(BookElement bookElement, String ids, int index, Context context) {
        JSONObject jsonObject = new JSONObject();
        try {
            String text = bookElement.getText();
            if (bookElement instanceof TableStringBookElement) {
                Object o = bookElement.getObject();
                if (o instanceof FB2Book) {
                    // Replace links to book binaries with links to cached files
                    while (text.contains("href=\"#")) {
                        FB2Book book = (FB2Book) o;
                        int leftPoint = text.indexOf("href=\"#");
                        // rightPoint is the closing quote after the id; substring(rightPoint)
                        // keeps it in the rewritten text.
                        int rightPoint = text.indexOf("\"", leftPoint + "href=\"#".length());
                        String binaryId = text.substring(leftPoint + "href=\"#".length(), rightPoint);
                        Binary binary = book.getBinary(binaryId);
                        String newText = text.substring(0, leftPoint);
                        newText += "href=\"file://";
                        File file = toFile(context, binary.getBytes());
                        newText += file != null ? file.getPath() : "";
                        newText += text.substring(rightPoint);
                        text = newText;
                    }
                }
            }
            jsonObject.put("id", bookElement.getId());
            jsonObject.put("text", text);
            jsonObject.put("type", bookElement.getType().ordinal());
            // Uses the same bit layout that is() reads back.
            int flags = 0;
            for (Flag flag : Flag.values()) {
                if (bookElement.is(flag)) {
                    int code = 1 << flag.ordinal();
                    flags |= code;
                }
            }
            jsonObject.put("flags", flags);
            // Non-empty data goes to its own file, and only its path is stored; base64 inline data
            // is used only when writing that file fails. Null or empty data writes neither key.
            if (bookElement.getData() != null && bookElement.getData().length > 0) {
                File file = toFile(context, bookElement.getData());
                if (file != null) {
                    jsonObject.put("dataFile", file.getAbsolutePath());
                } else {
                    jsonObject.put("data", Base64.encodeToString(bookElement.getData(), Base64.DEFAULT));
                }
            }
            if (bookElement.getRichText() != null) {
                JSONArray jsonArray = new JSONArray();
                List<Map<String, Object>> richText = bookElement.getRichText();
                for (Map<String, Object> map : richText) {
                    JSONObject obj = new JSONObject();
                    for (String key : map.keySet()) {
                        obj.put(key, map.get(key));
                    }
                    jsonArray.put(obj);
                }
                jsonObject.put("richText", jsonArray);
            }
            if (StringUtils.isNotEmpty(ids)) {
                JSONArray jsonArray = new JSONArray();
                // Pattern.quote makes the comma literal: "a,b" gives ["a","b"].
                for (String id : ids.split(Pattern.quote(","))) {
                    jsonArray.put(id);
                }
                jsonObject.put("underId", jsonArray);
            }
            jsonObject.put("index", index);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }

    /**
     * Writes the bytes to a new UUID-named file in the cache directory and returns it, or null
     * when an IOException occurs.
     */
    @Nullable
    private static File toFile(Context context, byte[] data) {
        File file = new File(context.getCacheDir(), UUID.randomUUID().toString());
        try {
            OutputStream outputStream = new FileOutputStream(file);
            outputStream.write(data);
            outputStream.flush();
            outputStream.close();

        } catch (IOException e) {
            e.printStackTrace();
            file = null;
        }
        return file;
    }
}
