/*
 * Saves the list of folders to search as newline-separated paths in the prefs shared preferences,
 * and recursively collects files with given extensions below a folder. Without a saved list the
 * default is the external storage root, its Downloads folder and a Books folder under the root.
 */
package luck.technology.easyreaderlib.util;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class FolderListUtils {

    public static List<File> getFolders(Context context) {

        String foldersStr = context.getSharedPreferences("prefs", Context.MODE_PRIVATE).getString("folders",
                Environment.getExternalStorageDirectory().getPath()
                        + "\n"
                        + Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                        + "\n"
                        + Environment.getExternalStorageDirectory().getPath()
                        + File.separator
                        + "Books"
        );

        List<File> result = new ArrayList<>();

        // A saved empty string yields one File with an empty path, since splitting an empty string
        // gives one empty element.
        for (String folderStr : foldersStr.split("\n")) {
            result.add(new File(folderStr));
        }

        return result;

    }

    /**
     * Replaces the saved list; apply writes in the background. A path containing a newline would
     * come back as two entries.
     */
    public static void setFolders(List<File> folders, Context context) {

        StringBuilder sb = new StringBuilder();

        for (File file : folders) {
            if (sb.length() > 0) sb.append("\n");
            sb.append(file.getAbsolutePath());
        }

        context.getSharedPreferences("prefs", Context.MODE_PRIVATE).edit().putString("folders", sb.toString()).apply();

    }

    public static List<File> getFiles(File dir, String... extensions) {
        return scan(dir, extensions);
    }

    private static List<File> scan(File path, String... extensions) {

        // Any directory named Android is skipped whole, including the starting one.
        if (path.getName().equals("Android")) {
            return Collections.emptyList();
        }

        List<File> result = new ArrayList<>();
        File[] files = path.listFiles();

        // missing or unreadable directory
        if (files == null) {
            return result;
        }

        for (File file : files) {

            if (!file.isDirectory() && fits(file, extensions)) {
                result.add(file);
            } else if (file.isDirectory()) {
                result.addAll(scan(file, extensions));
            }

        }

        return result;

    }

    /**
     * Matches when the lowercased file name ends with a dot plus any given extension; the
     * extensions are not lowercased, so they must be passed in lowercase. Example: Novel.EPUB fits
     * epub but not EPUB. No extensions means no match.
     */
    private static boolean fits(File file, String... extensions) {

        boolean found = false;

        for (String ext: extensions) {
            if (file.getName().toLowerCase(Locale.US).endsWith("." + ext)) {
                found = true;
                break;
            }
        }

        return found;

    }

}
