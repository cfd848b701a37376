/*
 * Reads the app's own PackageInfo once per instance and exposes its version code and version name.
 */
package jalrerex.com.core.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

/** The app's version, as the manifest gives it. */
public class QLSystemParams {
    private PackageInfo packageInfo;

    private QLSystemParams(Context context) {
        try {
            packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            // Turns the checked exception into an unchecked one, so callers need no try.
            throw new IllegalStateException(e);
        }
    }

    public static QLSystemParams getInstance(Context context) {
        // Builds a new instance, and makes a new package lookup, on every call.
        return new QLSystemParams(context);
    }

    public int getAppVersionCode() {
        return packageInfo.versionCode;
    }

    public String getAppVersion() {
        return packageInfo.versionName;
    }
}
