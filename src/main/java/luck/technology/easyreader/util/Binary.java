/*
 * Holds a block of binary content as bytes in memory, as Base64 text, or in a file, and moves
 * in-memory copies out to the app cache directory when too much is held. Each Binary registers
 * with a per-Context Hub, which keeps weak references to its Binaries and a running count of
 * in-memory bytes and Base64 characters. Construction and file loads call pack, which writes the
 * content of the front entries to new cache files and drops the memory copy until the count is
 * within the cap; recount keeps the list sorted by access time, oldest first. getBytes returns the
 * content from whichever form is held, keeping a file's bytes in memory again. Hub.clear deletes
 * the files of live entries and forgets them all.
 */
package luck.technology.easyreader.util;

import android.app.ActivityManager;
import android.content.Context;
import android.support.annotation.NonNull;
import android.util.Base64;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import org.apache.commons.io.IOUtils;

public class Binary implements Comparable<Binary> {

    /**
     * One Hub per Context object, created on first request and kept by this static map; its cap is
     * fixed when it is created.
     */
    private static final Map<Context, Hub> hubMap = new HashMap<>();

    public static synchronized Hub getHub(Context context) {
        Hub hub = hubMap.get(context);
        if (hub == null) {
            ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
            activityManager.getMemoryInfo(memoryInfo);
            // The cap is a twentieth of the memory the system reports as available at that moment,
            // e.g. 400 MB available gives a 20 MB cap; later calls with the same Context reuse it
            // unchanged.
            hubMap.put(context,
                    hub = new Hub(context, memoryInfo.availMem / 20));
        }
        return hub;
    }


    private final Hub mHub;

    /**
     * At most one of mData and mBase64 is set, and pack clears both once the content is in mFile;
     * getBytes refills mData from the file.
     */
    private byte[] mData = null;
    private String mBase64 = null;
    private File mFile = null;
    /**
     * Orders entries for spilling: recount sorts oldest first and pack spills from the front of
     * the list.
     */
    private long mAccessTime = System.currentTimeMillis();

    /**
     * A file-backed Binary adds nothing to the hub size, since only in-memory bytes and Base64
     * text are counted.
     */
    private Binary(File file, Hub hub) {
        mHub = hub;
        mHub.list.add(new BinaryRef(this));

        mFile = file;
        mHub.pack(true);
    }

    private Binary(String base64, Hub hub) {
        mBase64 = base64;
        mHub = hub;
        mHub.list.add(new BinaryRef(this));
        // Base64 text is counted by its character count, not by its decoded byte count.
        mHub.size += base64.length();
        mHub.pack(true);
    }

    private Binary(byte[] data, Hub hub) {
        mData = data;
        mHub = hub;
        mHub.list.add(new BinaryRef(this));
        mHub.size += data.length;
        // A fast pack skips the recount, so it spills against the running size in the list's
        // current order.
        mHub.pack(true);
    }

    /**
     * Checks memory, then Base64, then file; returns null when none is set or reading the file
     * fails.
     */
    public byte[] getBytes() {
        mAccessTime = System.currentTimeMillis();
        byte[] result = null;
        // Fields are read once into locals so each check and its use see the same value even if
        // pack clears the field meanwhile.
        byte[] data = mData;
        String base64 = mBase64;
        File file = mFile;
        if (data != null) {
            Log.d(Binary.class.getSimpleName(), "Got from memory");
            result = data;
        } else if (base64 != null) {
            Log.d(Binary.class.getSimpleName(), "Got from Base64");
            // Base64 content is decoded on every call and the result is not kept.
            result = Base64.decode(base64, Base64.DEFAULT);
        } else if (file == null) {
            Log.w(Binary.class.getSimpleName(), "Data lost!!");
        } else try {
            // Before loading, the hub is recounted and may spill other entries; the loaded bytes
            // are then counted by recount but not spilled until a later pack.
            mHub.pack(false);
            byte[] buffer = new byte[4096];
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            Log.d(Binary.class.getSimpleName(), "Load from file " + file.getName());
            InputStream input = new BufferedInputStream(new FileInputStream(file));
            int count;
            while ((count = input.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            input.close();
            out.flush();
            out.close();
            result = data = out.toByteArray();
            // mFile stays set, so if pack later picks this entry it only drops mData without
            // writing a new file.
            mData = data;
            mHub.recount();
        } catch (IOException e) {
            Log.w(Binary.class.getSimpleName(), e.getMessage());
            e.printStackTrace();
        }

        return result;
    }

    @Override
    public int compareTo(@NonNull Binary another) {
        // Older access times sort first.
        return (int) (mAccessTime - another.mAccessTime);
    }

    private static class BinaryRef extends WeakReference<Binary> implements Comparable<BinaryRef> {

        public BinaryRef(Binary binary) {
            super(binary);
        }

        @Override
        public int compareTo(@NonNull BinaryRef another) {
            // A cleared reference counts as access time 0, so it sorts ahead of every live entry
            // and recount can strip cleared references from the head of the list.
            Binary aBinary = this.get(),
                    bBinary = another.get();
            long diff = (aBinary != null ? aBinary.mAccessTime : 0)
                    - (bBinary != null ? bBinary.mAccessTime : 0);
            return diff == 0 ? 0 : diff > 0 ? 1 : -1;
        }
    }

    public static class Hub {

        /**
         * Entries are weak, so a Binary that nothing else holds can be collected; its cleared
         * reference stays until recount removes it.
         */
        private final List<BinaryRef> list = new LinkedList<>();
        /**
         * Sum of mData lengths and mBase64 lengths over live entries; pack compares it with
         * maxSize.
         */
        private volatile long size = 0;
        /**
         * Same units as size: bytes for arrays, characters for Base64 text.
         */
        private long maxSize = 0;
        private Context context;

        private Hub(Context context, long maxSize) {
            this.context = context;
            this.maxSize = maxSize;
        }

        public long getMaxSize() {
            return maxSize;
        }

        public Binary newBinary(byte[] data) {
            return new Binary(data, this);
        }

        public Binary newBinary(String base64) {
            return new Binary(base64, this);
        }

        public Binary newBinary(File file) {
            return new Binary(file, this);
        }

        /**
         * Deletes the backing file of every live Binary that has one, including files given to
         * newBinary(File), then forgets all entries and their size.
         */
        public synchronized void clear() {
            for (BinaryRef binaryRef : list) {
                Binary binary = binaryRef.get();
                if (binary != null && binary.mFile != null) {
                    binary.mFile.delete();
                }
            }
            list.clear();
            size = 0;
        }

        /**
         * With fast false the size and order are refreshed before the loop starts.
         */
        private synchronized void pack(boolean fast) {
            if (!fast) {
                recount();
            }
            while (size > maxSize) {
                Binary min = null;

                // Picks the first live entry that still holds non-empty bytes or Base64 text; in a
                // sorted list this is the least recently accessed one.
                for (BinaryRef binaryRef : list) {
                    Binary b = binaryRef.get();
                    if (b == null) {
                        continue;
                    }
                    if (b.mData != null && b.mData.length > 0) {
                        min = b;
                        break;
                    }
                    if (b.mBase64 != null && b.mBase64.length() > 0) {
                        min = b;
                        break;
                    }
                }

                // Nothing in memory is left to spill, so packing stops even if size is still above
                // maxSize.
                if (min == null) {
                    return;
                }
                OutputStream out = null;
                // An entry that already has a file, such as one loaded by getBytes, is not written
                // again; its memory copy is just dropped below.
                if (min.mFile == null) try {
                    min.mFile = new File(context.getCacheDir(), UUID.randomUUID().toString());
                    Log.d(Binary.class.getSimpleName(), "Store in file " + min.mFile.getName());
                    out = new FileOutputStream(min.mFile);
                    if (min.mData != null && min.mData.length > 0) {
                        out.write(min.mData);
                    } else if (min.mBase64 != null && min.mBase64.length() > 0) {
                        // Base64 content is stored decoded, so the file holds raw bytes that
                        // getBytes reads back directly.
                        out.write(Base64.decode(min.mBase64, Base64.DEFAULT));
                    }
                    out.flush();
                    out.close();
                } catch (IOException e) {
                    // If the write fails the bytes are kept in memory and packing stops.
                    IOUtils.closeQuietly(out);
                    min.mFile.delete();
                    min.mFile = null;
                    e.printStackTrace();
                    return;
                }
                min.mBase64 = null;
                min.mData = null;
                // A fresh access time moves the spilled entry behind the others at the next sort.
                min.mAccessTime = System.currentTimeMillis();

                // Recounting after each spill gives the loop a current size and a sorted list for
                // the next pick.
                recount();
            }
        }

        /**
         * Recomputes the size from live entries, sorts by access time, and drops cleared
         * references, which sort to the front.
         */
        private synchronized void recount() {
            long size = 0;
            for (BinaryRef binaryRef : list) {
                Binary binary = binaryRef.get();
                if (binary != null) {
                    if (binary.mData != null) {
                        size += binary.mData.length;
                    } else if (binary.mBase64 != null) {
                        size += binary.mBase64.length();
                    }
                }
            }
            Collections.sort(list);
            while (list.size() > 0 && list.get(0).get() == null) {
                list.remove(0);
            }
            this.size = size;
            Log.d(Binary.class.getSimpleName(), "size = " + size);
        }

    }
}
