/*
 * Keeps the folders to scan as newline-joined absolute paths under the "folders" key of the
 * "prefs" shared preferences, and walks a folder tree to collect files by extension. getFolders
 * reads the stored string, or by default the external storage root, its public Downloads folder
 * and a Books folder under the root, and setFolders writes it back in the same form. getFiles
 * recurses through subdirectories, skipping any directory named Android.
 */
package luck.technology.easyreader.util;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class FolderListUtils {

    public static List<File> getFolders(Context context) {
        String foldersStr =
                context
                        .getSharedPreferences("prefs", Context.MODE_PRIVATE)
                        .getString("folders",
                                Environment.getExternalStorageDirectory().getPath()
                                        + "\n"
                                        + Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "\n"
                                        + Environment.getExternalStorageDirectory().getPath()
                                        + File.separator + "Books");
        assert foldersStr != null;
        List<File> result = new ArrayList<>();
        // An empty stored string splits into one empty path, so getFolders returns a single File
        // with an empty name; setFolders stores exactly that string for an empty list.
        for (String folder : foldersStr.split("\n")) {
            result.add(new File(folder));
        }
        return result;
    }

    public static void setFolders(List<File> folders, Context context) {
        StringBuilder sb = new StringBuilder();
        for (File folder : folders) {
            if (sb.length() > 0) {
                sb.append("\n");
            }
            sb.append(folder.getAbsolutePath());
        }
        // commit writes synchronously, so a getFolders call right after sees the new list.
        context.getSharedPreferences("prefs", Context.MODE_PRIVATE).edit()
                .putString("folders", sb.toString()).commit();
    }

    public static List <File> getFiles(File dir, String... extensions){
        return scan(dir, extensions);
    }

    private static List <File> scan(File path, String... extensions) {
        // The check applies to the starting folder as well as at every depth, and returns an
        // immutable empty list.
        if (path.getName().equals("Android")) {
            return Collections.EMPTY_LIST;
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

    private static boolean fits(File file, String... extensions) {
        for (String ext : extensions) {
            // Only the file name is lowercased, so extensions must be lower case and without the
            // dot: "epub" matches Book.EPUB, "EPUB" matches nothing, and with no extensions
            // nothing matches.
            if (file.getName().toLowerCase(Locale.US).endsWith("." + ext)) {
                return true;
            }
        }
        return false;
    }


}
