/*
 * Wraps a stream and keeps a running total of the bytes read or skipped through it, which getCount
 * reports.
 */
package luck.technology.easyreaderlib.util;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Counts the bytes consumed from the wrapped stream, so a reader can report its progress.
 */
public class InputStreamCounter extends FilterInputStream {
    private long count = 0;

    public InputStreamCounter(InputStream in) {
        super(in);
    }

    public long getCount() {
        return count;
    }

    @Override
    public int read() throws IOException {
        int c = super.read();
        // A single-byte read returns -1 at end of stream, and that is not counted.
        if (c != -1) count++;
        return c;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        int n = super.read(b, off, len);
        // A bulk read returns -1 at the end and may return 0, so only positive counts are added.
        if (n > 0) count += n;
        return n;
    }

    @Override
    public long skip(long n) throws IOException {
        long skipped = super.skip(n);
        // Adds the count actually skipped, which can be less than the count asked for.
        count += skipped;
        return skipped;
    }
}
