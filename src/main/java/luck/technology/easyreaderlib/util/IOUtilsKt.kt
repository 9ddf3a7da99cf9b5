/*
 * Lets any Closeable close itself through Apache Commons IO, ignoring close failures.
 */
package luck.technology.easyreaderlib.util

import java.io.Closeable

import org.apache.commons.io.IOUtils

fun <T:Closeable> T.closeQuietly(){
    IOUtils.closeQuietly(this)
}
