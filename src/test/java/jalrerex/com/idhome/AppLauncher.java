/*
 * Builds the launch screen, WelcomenActivity, through setup, takes the Intent it started, and
 * builds the named screen with that Intent. The printed line joins that screen's class, its title
 * and the URL its page last loaded.
 */
package jalrerex.com.idhome;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Starts the app under Robolectric, its host here, as Android would, and prints the screen that shows. */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {
    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        Activity welcome = Robolectric.buildActivity(WelcomenActivity.class).setup().get();
        // Null when the launch screen starts nothing during setup, and then getComponent throws.
        // The started screen must be a BaseAppCompatActivity, or the assignment to screen fails.
        Intent next = shadowOf(welcome).getNextStartedActivity();
        Class<? extends BaseAppCompatActivity> type = (Class<? extends BaseAppCompatActivity>) Class.forName(next.getComponent().getClassName());
        BaseAppCompatActivity screen = Robolectric.buildActivity(type, next).setup().get();
        System.out.println(type.getSimpleName() + " | " + screen.getTitle() + " | "
                + shadowOf(screen.fragment.webView).getLastLoadedUrl());
    }
}
