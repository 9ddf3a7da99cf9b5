/*
 * Application class for the app; it adds nothing and takes all behaviour from
 * EasyReaderApplication.
 */
package luck.technology.easyreader;

import luck.technology.easyreaderlib.EasyReaderApplication;

public class Application extends EasyReaderApplication {

}
