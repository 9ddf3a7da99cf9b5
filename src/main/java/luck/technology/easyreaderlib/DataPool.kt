/*
 * Loads books by URI and keeps the most recent one in memory. getBook first checks an LruCache
 * holding a single book. It then tries a text-file cache through TextFileCachedBook, and finally
 * parses the raw FB2 stream opened by Fb2ZipUriStreamFactory. Each path reports into a
 * per-filename ProgressMonitor, so another thread can show progress while getBook runs under the
 * pool's lock. After a fresh parse, cacheBook is posted to the main thread to write the text-file
 * cache in the background.
 */
package luck.technology.easyreaderlib

import android.content.Context
import android.net.Uri
import android.os.AsyncTask
import android.os.Handler
import android.os.Looper
import android.support.v4.util.LruCache
import android.util.Log
import android.widget.Toast

import java.io.IOException
import java.io.InputStream
import java.util.WeakHashMap

import luck.technology.easyreaderlib.dom.Book
import luck.technology.easyreaderlib.dom.FB2Book
import luck.technology.easyreaderlib.dom.textfilecache.TextFileCachedBook
import luck.technology.easyreaderlib.util.Binary

class DataPool(val context: Context) {
    /**
     * Capacity 1: loading another book evicts the previous one, so repeat calls are cheap only for
     * the same file.
     */
    private val bookCache = LruCache<String, Book>(1)
    /**
     * Weak keys: a monitor stays in the map only while its filename string is strongly reachable
     * elsewhere.
     */
    private val progressMonitorMap = WeakHashMap<String, ProgressMonitor>()
    private val streamFactory: StreamFactory
    private val handler: Handler by lazy { Handler(Looper.getMainLooper()) }
    val hub get() = Binary.getHub(context)

    interface StreamFactory {
        @Throws(IOException::class)
        fun newInputStream(uri: Uri): Pair<InputStream, Long>
    }

    init {
        streamFactory = Fb2ZipUriStreamFactory(context)
    }

    @Synchronized
    fun getBook(uri: Uri): Book? {
        val filename = uri.filePathOrUrl
        var result = bookCache.get(filename)
        if (result == null) {
            val progressMonitor = getProgressMonitor(filename)
            progressMonitor.isIndeterminate = true
            val textFileCachedBook = TextFileCachedBook.tryGet(filename, context, hub, object : TextFileCachedBook.OnProgressListener {
                override fun onStartLoading() {
                    progressMonitor.isIndeterminate = false
                    progressMonitor.max = 1
                    progressMonitor.pos = 0
                }

                override fun onLoadingProgress(progress: Long, total: Long) {
                    progressMonitor.isIndeterminate = false
                    progressMonitor.max = total
                    progressMonitor.pos = progress
                }
            })
            // A cached copy that fails checkIntegrity is ignored, and the FB2 source is parsed
            // instead.
            if (textFileCachedBook != null && textFileCachedBook.checkIntegrity()) {
                bookCache.put(filename, textFileCachedBook)
                result = textFileCachedBook
            }
        }
        if (result == null) {
            try {
                val progressMonitor = getProgressMonitor(filename)
                progressMonitor.isIndeterminate = false
                progressMonitor.pos = 0
                progressMonitor.max = 1

                Log.d(BookFragment::class.java.simpleName, "load from file")
                val pair = streamFactory.newInputStream(uri)
                val book = object : FB2Book(pair.first, pair.second, hub) {
                    override fun onStartLoading() {}
                    override fun onLoadingProgress(progress: Long, total: Long) {
                        // A size of -1 from the stream factory, meaning unknown length, turns the
                        // progress bar indeterminate.
                        progressMonitor.isIndeterminate = total <= 0
                        progressMonitor.pos = progress
                        progressMonitor.max = total
                    }

                    override fun onStopLoading() {}
                }
                book.parse()
                result = book
                bookCache.put(filename, book)
                // This runs on the main thread after getBook returns, and cacheBook then moves the
                // disk work off that thread.
                handler.post { cacheBook(book, filename) }
            } catch (e: Exception) {
                e.printStackTrace()
                // Any failure gives a null result plus a toast, and the Toast has to be shown from
                // the main looper.
                handler.post { Toast.makeText(context, e.message, Toast.LENGTH_SHORT).show() }
                result = null
            }

        }
        return result
    }

    /**
     * Locks only the monitor map, so the UI can read progress while getBook holds the pool's lock.
     */
    fun getProgressMonitor(filename: String): ProgressMonitor = synchronized(progressMonitorMap) {
        var m = progressMonitorMap[filename]
        if (m == null) {
            m = ProgressMonitor()
            progressMonitorMap[filename] = m
        }
        m
    }

    /**
     * Writes a text-file cache only when none exists for filename. If one exists and book is
     * itself the cached copy, getNote runs on an AsyncTask instead, off the main thread.
     */
    internal fun cacheBook(book: Book, filename: String) {
        if (!TextFileCachedBook.exists(filename, context)) {
            Thread {
                if (book !is TextFileCachedBook)
                    TextFileCachedBook.store(book, filename, context)
            }.start()
        } else {
            if (book is TextFileCachedBook) {
                object : AsyncTask<Void, Void, Void>() {
                    override fun doInBackground(vararg params: Void?): Void? {
                        book.getNote("")
                        return null
                    }
                }.execute()
            }
        }
    }
}
