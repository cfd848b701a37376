/*
 * Keeps one lazily made list of open screens, filled by their onCreate and emptied by their
 * onDestroy, so that closeApp can finish them all.
 */
package jalrerex.com.idhome.manager;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/** Knows the open screens, so that toRootPage and logout can close them all. */
public class ActivityManager {
    private static ActivityManager instance;
    private List<Activity> activities = new ArrayList<>();

    public static ActivityManager getInstance() {
        if (null == instance)
            instance = new ActivityManager();
        return instance;
    }

    public void addActivity(Activity activity) {
        activities.add(activity);
    }

    public void removeActivity(Activity activity) {
        activities.remove(activity);
    }

    public void closeApp() {
        // Loops over a copy, since each finishing screen removes itself through removeActivity.
        for (Activity activity : new ArrayList<>(activities)) {
            activity.finish();
        }
    }
}
