/*
 * Holds binary payloads, either byte arrays or Base64 text, under a per-context memory budget,
 * moving the least recently used ones into cache files when the budget is exceeded. Each Context
 * gets one Hub, which keeps weak references to its binaries and a running size. Every constructor
 * registers the new binary with its hub, adds its size and runs a fast pack. getBytes serves
 * memory first, then Base64, then a file, reading files back into memory and repacking around that
 * load.
 */
package luck.technology.easyreaderlib.util;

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
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import org.apache.commons.io.IOUtils;

@SuppressWarnings("ALL")
public class Binary implements Comparable<Binary> {

    private static final Map<Context, Hub> hubMap = new WeakHashMap<>();
    /**
     * Returns the one hub kept for this context, creating it on first call; the static lock stops
     * two threads from building separate hubs for the same context.
     */
    public static synchronized Hub getHub(Context context) {
        Hub hub = hubMap.get(context);
        if (hub == null) {
            ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
            activityManager.getMemoryInfo(memoryInfo);
            // in-memory budget is a twentieth of the currently available memory; the hub holds
            // the application context, so the weak key can still go
            hubMap.put(context, hub = new Hub(context.getApplicationContext(), memoryInfo.availMem / 20));
        }
        return hub;
    }

    /**
     * Shared by all hubs and created lazily from whichever context first needs a spill file; later
     * contexts reuse it.
     */
    private static File sCacheDir = null;

    /**
     * Tracks the live binaries of one context and their in-memory size; list changes and packing
     * run under the hub's own lock.
     */
    public static class Hub {

        private Context context;
        /**
         * Weak references in insertion order until recount sorts them by access time; pack spills
         * the first live entry that still has memory data.
         */
        private final List<BinaryRef> list = new LinkedList<>();
        /**
         * Counts array length for byte data and string length for Base64 text, so Base64 entries
         * count characters, not decoded bytes; constructors add to it and recount rebuilds it.
         */
        private volatile long size = 0;
        private long maxSize = 0;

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
         * Deletes the cache files of live binaries and forgets all of them; those binaries keep
         * only their in-memory data, if any, which no longer counts towards the size.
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
         * Spills binaries to files until the counted size fits the budget or no live entry holds
         * memory data. A fast pack trusts the running size and current order; a full pack first
         * recounts, which sorts by access time so the oldest accessed binary goes first. Example:
         * budget 100, entries of 60 and 70 bytes, size 130: the first is written out, recount
         * gives 70, and the loop ends.
         */
        private synchronized void pack(boolean fast) {

            if (!fast) recount();

            while (size > maxSize) {

                Binary binary = null;
                BinaryRef ref = null;

                for (BinaryRef br : list) {
                    Binary b = br.get();
                    if (b == null) continue;
                    if (b.mData != null && b.mData.length > 0) {
                        binary = b;
                        ref = br;
                        break;
                    }
                    if (b.mBase64 != null && b.mBase64.length() > 0) {
                        binary = b;
                        ref = br;
                        break;
                    }
                }

                if (binary == null) {
                    break;
                }

                // A binary created from a file, or one already spilled and read back, keeps its
                // file, so its memory copy is dropped without writing again.
                if (binary.mFile == null) {

                    OutputStream out = null;
                    try {
                        binary.mFile = new File(getCacheDir(context), UUID.randomUUID().toString());

                        Log.d(Binary.class.getSimpleName(), "Store in file " + binary.mFile.getName());

                        out = new FileOutputStream(binary.mFile);

                        if (binary.mData != null && binary.mData.length > 0) {
                            out.write(binary.mData);
                        } else if (binary.mBase64 != null && binary.mBase64.length() > 0) {
                            // Base64 text is stored decoded, so reading the file back yields the
                            // raw bytes that getBytes would have returned for the Base64.
                            out.write(Base64.decode(binary.mBase64, Base64.DEFAULT));
                        }

                        out.flush();
                        out.close();
                        // Kept so the file can be deleted once the binary is collected.
                        ref.spillFile = binary.mFile;

                    }

                    catch (IOException e) {
                        // On a write failure the memory copy is kept and packing stops.
                        IOUtils.closeQuietly(out);
                        binary.mFile.delete();
                        binary.mFile = null;
                        e.printStackTrace();
                        break;
                    }

                }

                binary.mBase64 = null;
                binary.mData = null;
                binary.mAccessTime = System.currentTimeMillis();

                // Rebuilds the size from scratch instead of subtracting, which also purges cleared
                // references before the next round.
                recount();

            }

        }

        private synchronized void recount() {

            long size = 0;

            for (BinaryRef binaryRef : list) {
                Binary binary = binaryRef.get();
                if (binary == null) continue;
                if (binary.mData != null) {
                    size += binary.mData.length;
                } else if (binary.mBase64 != null) {
                    size += binary.mBase64.length();
                }
            }

            // Sorts by access time, oldest first. Cleared references compare as time 0 and so sort
            // to the front, where the loop below removes them with their spill files.
            Collections.sort(list);

            while (list.size() > 0 && list.get(0).get() == null) {
                File spillFile = list.remove(0).spillFile;
                if (spillFile != null) spillFile.delete();
            }

            this.size = size;

            Log.d(Binary.class.getSimpleName(), "size = " + size);

        }

    }

    /**
     * A weak handle in the hub's list, so registering a binary does not keep it alive; it carries
     * the spill file for cleanup after collection.
     */
    private static class BinaryRef extends WeakReference<Binary> implements Comparable<BinaryRef> {
        /**
         * Set only for files written by pack; a file passed to the File constructor is never
         * recorded here, so recount never deletes it.
         */
        File spillFile = null;

        BinaryRef(Binary referent) {
            super(referent);
        }

        @Override
        public int compareTo(@NonNull BinaryRef another) {
            Binary b = get();
            long accessTime = b != null ? b.mAccessTime : 0L;
            Binary anotherB = another.get();
            long anotherAccessTime = anotherB != null ? anotherB.mAccessTime : 0L;
            long d = accessTime - anotherAccessTime;
            return d == 0 ? 0 : d > 0 ? 1 : -1;
        }
    }

    private static synchronized File getCacheDir(Context context) {

        if (sCacheDir == null) {

            String subdir = context.getPackageName();

            sCacheDir = new File(context.getCacheDir(), subdir);

            if (!sCacheDir.exists()) {
                sCacheDir.mkdir();
            }

        }

        return sCacheDir;

    }

    private final Hub mHub;
    private byte[] mData = null;
    private String mBase64 = null;
    private File mFile = null;
    private long mAccessTime = System.currentTimeMillis();

    private Binary(File file, Hub hub) {
        mHub = hub;
        // Registering happens before the data is set, so the fast pack in the constructor can
        // already see this entry; it holds the hub's lock, as pack does.
        synchronized (mHub) {
            mHub.list.add(new BinaryRef(this));
            mFile = file;
        }
        mHub.pack(true);
    }

    private Binary(String base64, Hub hub) {
        mHub = hub;
        synchronized (mHub) {
            mHub.list.add(new BinaryRef(this));
            mBase64 = base64;
            mHub.size += mBase64.length();
        }
        mHub.pack(true);
    }

    private Binary(byte[] data, Hub hub) {
        mHub = hub;
        synchronized (mHub) {
            mHub.list.add(new BinaryRef(this));
            mData = data;
            mHub.size += mData.length;
        }
        mHub.pack(true);
    }

    /**
     * Returns the bytes from the first source present: memory, then Base64 decoded afresh on every
     * call, then the file. The fields are copied to locals first so each check and its use see the
     * same value even if a concurrent pack clears them. Returns null on a read error or when no
     * source is set.
     */
    public byte[] getBytes() {

        mAccessTime = System.currentTimeMillis();

        byte[] data = mData;
        String base64 = mBase64;
        File file = mFile;

        if (data != null) {
            Log.d(Binary.class.getSimpleName(), "Got from memory");
            return data;
        } else if (base64 != null) {
            Log.d(Binary.class.getSimpleName(), "Got from Base64");
            return Base64.decode(base64, Base64.DEFAULT);
        } else if (file != null) {

            // The full pack frees memory down to the budget before loading; the loaded bytes are
            // counted by the recount below and only spilled by a later pack.
            mHub.pack(false);

            byte[] buffer = new byte[4096];
            ByteArrayOutputStream out = new ByteArrayOutputStream();

            InputStream input = null;
            try {
                int read;
                Log.d(Binary.class.getSimpleName(), "Load from file " + file.getName());
                input = new BufferedInputStream(new FileInputStream(file));

                while ((read = input.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }

                input.close();
                out.flush();
                out.close();

                data = out.toByteArray();

                // The file stays set too, so when this copy is packed away later it is dropped
                // without rewriting.
                mData = data;

                mHub.recount();

                return data;

            }

            catch (IOException e) {
                Log.w(Binary.class.getSimpleName(), e.getMessage());
                e.printStackTrace();
                IOUtils.closeQuietly(input);
                return null;
            }

        } else {
            Log.w(Binary.class.getSimpleName(), "Data lost!!");
            return null;
        }

    }

    @Override
    public int compareTo(@NonNull Binary another) {
        return (int) (mAccessTime - another.mAccessTime);
    }

}
