/*
 * Gathers static helpers the app shares: JSON through one kept Gson, whole-file reads and writes,
 * a storage check that can toast, bitmap scaling, and Sp over the preferences file. homeKeyDown is
 * the flag the screens share across the app.
 */
package jalrerex.com.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Environment;
import android.widget.Toast;

import com.google.gson.Gson;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Map;

public class Public {
    /** Set when the user leaves the app with the home key; the app lock shows when it comes back. */
    public static boolean homeKeyDown;

    private static Gson gson = new Gson();

    public static Sp getSp(Context context) {
        return new Sp(context);
    }

    public static Gson getGson() {
        return gson;
    }

    public static Map<String, Object> jsonToMap(String json) {
        // Parsing into the raw Map.class lets Gson pick the value types, so JSON numbers come back
        // as Double and nested objects as maps.
        return gson.fromJson(json, Map.class);
    }

    public static byte[] toByteArray(String path) {
        return toByteArray(new File(path));
    }

    public static byte[] toByteArray(File file) {
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            // Sizes the array from the file length and reads it whole. Any IOException, a missing
            // file included, makes the method return null.
            byte[] bs = new byte[(int) in.length()];
            in.readFully(bs);
            return bs;
        } catch (IOException e) {
            return null;
        }
    }

    public static void writeToFile(byte[] bs, String path) {
        // Creates or truncates the file. A failed write is only printed, and the caller is not
        // told.
        try (FileOutputStream out = new FileOutputStream(path)) {
            out.write(bs);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static boolean isSdCardExist(Context context, boolean showTip) {
        boolean exist = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        if (!exist && showTip) {
            Toast.makeText(context, "未检测到SD卡", Toast.LENGTH_SHORT).show();
        }
        return exist;
    }

    public static Bitmap getResizedBitmap(Bitmap bitmap, int width, int height) {
        // Scales to exactly width × height with filtering, so the aspect ratio holds only if the
        // caller picks matching sizes.
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    /** The app's one preferences file. */
    public static class Sp {
        private SharedPreferences preferences;

        private Sp(Context context) {
            // Every Sp opens the same private file named idhome, so values put through one are
            // read by any other.
            preferences = context.getSharedPreferences("idhome", Context.MODE_PRIVATE);
        }

        public String getString(String key) {
            return getString(key, null);
        }

        public String getString(String key, String def) {
            return preferences.getString(key, def);
        }

        public String get(String key, String def) {
            return getString(key, def);
        }

        /** A null value removes the key. */
        public void put(String key, String value) {
            // apply writes to disk in the background, but the new value is readable at once
            // through these preferences.
            preferences.edit().putString(key, value).apply();
        }
    }
}
