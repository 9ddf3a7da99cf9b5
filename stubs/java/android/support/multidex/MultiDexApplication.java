/*
 * Stand-in for the multidex library's MultiDexApplication, which no registry here serves: a plain
 * platform Application (the JVM needs no multidex).
 */
package android.support.multidex;

/**
 * Unlike the library's MultiDexApplication, this never calls MultiDex.install.
 */
public class MultiDexApplication extends android.app.Application {
}
