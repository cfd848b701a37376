/*
 * Empties cache folders by walking them depth first, so each subfolder is emptied before it is
 * deleted, while the folder passed in is kept.
 */
package jalrerex.com.core.utils;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class DataCleanManager {
    /** Empties the app's external cache folder when external storage is mounted. */
    public static void cleanExternalCache(Context context) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            deleteContents(context.getExternalCacheDir());
        }
    }

    public static void cleanCustomCache(String path) {
        deleteContents(new File(path));
    }

    private static void deleteContents(File dir) {
        // listFiles gives null for a plain file or an unreadable folder, which ends the recursion
        // there.
        File[] files = dir == null ? null : dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            deleteContents(file);
            file.delete();
        }
    }
}
