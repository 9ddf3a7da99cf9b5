/*
 * Application subclass that creates one DataPool at startup, which components reach through the
 * application.
 */
package luck.technology.easyreaderlib

import android.support.multidex.MultiDexApplication

open class EasyReaderApplication : MultiDexApplication() {

    lateinit var dataPool: DataPool

    override fun onCreate() {
        super.onCreate()
        dataPool = DataPool(this)
    }
}
