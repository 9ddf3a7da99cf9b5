/*
 * Opens an FB2 book from a URI and reports its byte length, unpacking the first .fb2 entry when
 * the source looks like a zip. A zip archive is first read as a stream. If that fails while
 * reading an entry name, a file URI is reopened with ZipFile. A plain source gets its size from
 * the file, from the content provider's SIZE column, or -1 when neither applies.
 */
package luck.technology.easyreaderlib

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import android.util.Log

import java.io.File
import java.io.FilterInputStream
import java.io.IOException
import java.io.InputStream
import java.io.UTFDataFormatException
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipInputStream

import kotlin.text.Regex

import luck.technology.easyreaderlib.util.closeQuietly

class Fb2ZipUriStreamFactory(val context: Context) : DataPool.StreamFactory {

    @Suppress("SpellCheckingInspection")
    companion object {
        /**
         * Matches zip as a separate token: application/zip and application/x-zip-compressed match,
         * while application/gzip does not because g comes before zip.
         */
        val zipTypeRegex = Regex("[^a-zA-Z\\d]zip(?:[^a-zA-Z\\d]|\$)")
    }

    @Throws(IOException::class)
    override fun newInputStream(uri: Uri): Pair<InputStream, Long> {
        val type = context.contentResolver.getType(uri)
        val _is = context.contentResolver.openInputStream(uri)

        return if (uri.toString().endsWith(".zip") || (if (type == null) false else zipTypeRegex.containsMatchIn(type))) {
            try {
                val zipInputStream = ZipInputStream(_is)
                var entry: ZipEntry
                do {
                    // Skips entries until the first whose name ends in .fb2, ignoring case;
                    // running out of entries fails the load.
                    entry = zipInputStream.nextEntry ?: throw Exception("wrong fb2+zip file")
                } while (!entry.name.endsWith(".fb2", true))
                // The stream is left positioned at that entry, and its size may be -1 when the
                // entry header gives none.
                zipInputStream to entry.size
            } catch (e: UTFDataFormatException) {
                Log.e(Fb2ZipUriStreamFactory::class.java.simpleName, e.message, e)
                _is.closeQuietly()
                // local files can still be read through ZipFile
                if (uri.scheme == "file") {
                    val zipFile = ZipFile(uri.path)
                    try {
                        val entries = zipFile.entries()
                        var entry: ZipEntry
                        do {
                            // nextElement throws when no .fb2 entry exists, and the catch below
                            // then closes the archive and rethrows.
                            entry = entries.nextElement()
                        } while (!entry.name.endsWith(".fb2", true))
                        // Closing the entry stream closes the archive too.
                        object : FilterInputStream(zipFile.getInputStream(entry)) {
                            override fun close() {
                                super.close()
                                zipFile.close()
                            }
                        } to entry.size
                    } catch (e2: Exception) {
                        zipFile.closeQuietly()
                        throw e2
                    }
                } else {
                    throw e
                }
            } catch (e: Exception) {
                _is.closeQuietly()
                throw e
            }
        } else {
            if (uri.scheme == "file")
                _is to File(uri.path).length()
            else if (uri.scheme == "content")
                // use closes the cursor once the size is read; the stream itself stays open for
                // the caller.
                context.contentResolver.query(uri, null, null, null, null).use {
                    val index = it.getColumnIndex(OpenableColumns.SIZE)
                    it.moveToFirst()
                    _is to it.getLong(index)
                }
            else
                _is to -1L
        }
    }
}
