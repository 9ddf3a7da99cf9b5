package luck.technology.easyreaderlib.dom.textfilecache;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.Base64;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import luck.technology.easyreaderlib.dom.BookElement;
import luck.technology.easyreaderlib.dom.FB2Book;
import luck.technology.easyreaderlib.dom.RichText;
import luck.technology.easyreaderlib.dom.TableStringBookElement;
import luck.technology.easyreaderlib.util.Binary;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TextFileCachedBookElement extends BookElement {

    private JSONObject jsonObject = null;
    private String id = null;
    private String text = null;
    private String jsonString = null;
    private volatile RichText richText = null;
    /**
     * -1 here and in index means the value has not yet been read from JSON.
     */
    private int flags = -1;
    private Type type = null;
    private Binary data = null;
    private List<String> underId;
    private int index = -1;

    /**
     * Factory that turns a stored file or inline data string into a Binary.
     */
    Binary.Hub hub;
    private static final byte[] emptyData = new byte[0];
    private static final List<String>emptyList = Collections.unmodifiableList(new ArrayList<String>());


    public TextFileCachedBookElement(String json, Binary.Hub hub) {
        jsonString = json;
        this.hub = hub;
    }

    /**
     * Double-checked parse. On a JSON error a new empty object is returned without being stored,
     * so jsonString is kept, every call reparses and fails again, and the accessors fall back to
     * their defaults.
     */
    private JSONObject jsonObject() {
        JSONObject jsonObject = this.jsonObject;
        if(jsonObject == null) {
            synchronized (this) {
                if(this.jsonObject == null) {
                    try {
                        this.jsonObject = new JSONObject(jsonString);
                        jsonString = null;
                        jsonObject = this.jsonObject;
                    } catch (JSONException e) {
                        e.printStackTrace();
                        jsonObject = new JSONObject();
                    }
                }
                else { // another thread already allocated jsonObject
                    jsonObject = this.jsonObject;
                }
            }
        }
        return jsonObject;
    }

    @Override
    public String getId() {
        if(id== null) {
            id = jsonObject().optString("id");
        }
        return id;
    }

    @Override
    public String getText() {
        if(text == null) {
            text = jsonObject().optString("text");
        }
        return text;
    }

    @Override
    public RichText getRichText() {
        if(richText == null) {
            synchronized (this) {
                if(richText==null) {
                    // Filled before it is published, so other threads never see it half-built.
                    RichText richText = new RichText();
                    try {
                        // A missing "richText" array throws here; the catch leaves an empty
                        // RichText, which is still published below.
                        JSONArray jsonArray = jsonObject().getJSONArray("richText");
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject jsonRichElement = jsonArray.getJSONObject(i);
                            RichText.Element e = new RichText.Element();
                            for (Iterator<String> it = jsonRichElement.keys(); it.hasNext(); ) {
                                String sKey = it.next();
                                e.put(RichText.Key.getFromString(sKey), jsonRichElement.get(sKey));
                            }
                            richText.add(e);
                        }
                        // Dropped once converted; the non-null richText field means it is never
                        // read again.
                        jsonObject().remove("richText");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    this.richText = richText;
                }
            }
        }
        return richText;
    }

    /**
     * Prefers an existing file named by "dataFile"; otherwise the inline "data" entry, the Base64
     * text written by toString, goes to the hub. The "data" entry is removed on both paths so the
     * payload is not held twice.
     */
    private void getDataObject() {
        if (data == null) {
            synchronized (this) {
                if (data == null) {
                    // try to load data from file
                    String filePath = jsonObject().optString("dataFile");
                    if (filePath != null) {
                        File f = new File(filePath);
                        if (f.exists()) {
                            data = hub.newBinary(f);
                            jsonObject().remove("data");
                            return;
                        }
                    }

                    String dataEntry = jsonObject().optString("data");
                    if (dataEntry == null) {
                        data = hub.newBinary(emptyData);
                    } else {
                        data = hub.newBinary(dataEntry);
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
        if(type== null) {
            try {
                // The type is stored as an enum ordinal, so reordering Type changes the meaning of
                // existing caches; a missing key leaves null, and an out-of-range ordinal throws.
                type = Type.values()[jsonObject().getInt("type")];
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return type;
    }

    @Override
    public boolean is(Flag f) {
        if(flags == -1) {
            // Bit n stands for the Flag with ordinal n, e.g. flags 5 sets ordinals 0 and 2;
            // setFlags replaces this cached value.
            flags = jsonObject().optInt("flags", 0);
        }
        return (flags & (1 << f.ordinal())) != 0;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }

    /**
     * Elements stored without ids share one unmodifiable empty list; entries that fail getString
     * are skipped.
     */
    public List<String> underId() {
        if(underId == null) {
            JSONArray jsonArray = jsonObject().optJSONArray("underId");
            if(jsonArray == null) {
                underId=emptyList;
            }
            else {
                List<String> temp = new ArrayList<>();
                for (int i = 0; i < jsonArray.length(); i++) {
                    try {
                        temp.add(jsonArray.getString(i));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                underId = temp;
            }
        }
        return underId;
    }

    @Override
    public int getIndex() {
        if(index == -1) {
            // Defaults to 0 when absent.
            index = jsonObject().optInt("index", 0);
        }
        return index;
    }

    /**
     * Produces the single line that get later reads back; JSONException is caught, so whatever
     * keys were already added are still returned.
     */
    public static String toString(BookElement bookElement, String[] ids, int index, Context ctx) {
        JSONObject jsonObject = new JSONObject();
        try {
            String text = bookElement.getText();
            if(bookElement instanceof TableStringBookElement) {
                Object dataObj = bookElement.getObject();
                if(dataObj instanceof FB2Book) {
                    final String sharp="href=\"#";
                    while(text.contains(sharp)) {
                        FB2Book fb2book = (FB2Book)dataObj;
                        int start= text.indexOf(sharp);
                        int i1 = start+sharp.length();
                        int i2 = text.indexOf("\"",i1);
                        String ref_id = text.substring(i1, i2);
                        Binary binary = fb2book.getBinary(ref_id);
                        // replace the internal link with a link to the extracted file
                        File file = toFile(ctx, binary.getBytes());
                        String newText = text.substring(0, start) + "href=\"file://" + (file != null ? file.getPath() : "");
                        newText += text.substring(i2);
                        text = newText;
                    }
                }
            }
            jsonObject.put("id", bookElement.getId());
            jsonObject.put("text", text);
            jsonObject.put("type", bookElement.getType().ordinal());
            // Packs flags with the same bit layout that is() decodes.
            int flags = 0;
            for(Flag f : Flag.values()) {
                if(bookElement.is(f)) {
                    flags |= (1 << f.ordinal());
                }
            }
            jsonObject.put("flags", flags);
            if(bookElement.getData() != null && bookElement.getData().length > 0) {

                // Writing the payload to a file is tried first; Base64 inline is used only when
                // that write fails.
                File file = toFile(ctx, bookElement.getData());
                if(file!=null) {
                    jsonObject.put("dataFile", file.getAbsolutePath());
                }
                else {
                    jsonObject.put("data", Base64.encodeToString(bookElement.getData(), Base64.DEFAULT));
                }
            }
            if(bookElement.getRichText() != null) {
                JSONArray jsonArray = new JSONArray();
                RichText richText = bookElement.getRichText();
                for(RichText.Element elem : richText) {
                    JSONObject obj = new JSONObject();
                    for(RichText.Key k : elem.keySet()) {
                        obj.put(k.getValue(), elem.get(k));
                    }
                    jsonArray.put(obj);
                }
                jsonObject.put("richText", jsonArray);
            }
            // Without ids no "underId" key is written, and underId() later returns the empty list.
            if(ids!=null) {
                JSONArray jsonArray = new JSONArray();
                for (String id : ids) {
                    jsonArray.put(id);
                }
                jsonObject.put("underId", jsonArray);
            }
            // Position in the source book as passed by store, read back through getIndex.
            jsonObject.put("index", index);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }

    @Nullable
    private static File toFile(Context context, byte[] arr) {
        File f = new File(TextFileCachedBook.getCacheDir(context), UUID.randomUUID().toString());
        OutputStream oStr = null;
        try {
            oStr = new FileOutputStream(f);
            oStr.write(arr);
            oStr.flush();
            oStr.close();
        } catch (IOException e) {
            e.printStackTrace();
            IOUtils.closeQuietly(oStr);
            f = null;
        }
        return f;
    }
}
