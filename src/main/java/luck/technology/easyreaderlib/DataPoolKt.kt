/*
 * Keys books by file path for file URIs, otherwise by the full URI string.
 */
@file:JvmName("DataPoolKt")

package luck.technology.easyreaderlib

import android.net.Uri

val Uri.filePathOrUrl: String
    get() {
        return if (scheme == "file")
            path
        else
            toString()
    }
