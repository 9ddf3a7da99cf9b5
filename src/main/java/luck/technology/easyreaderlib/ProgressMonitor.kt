/*
 * Per-file load progress, written by the loading thread and read by the UI through volatile
 * fields.
 */
package luck.technology.easyreaderlib

class ProgressMonitor {
    @Volatile
    var max: Long = 0
    @Volatile
    var pos: Long = 0
    @Volatile
    var isIndeterminate: Boolean = true
}
