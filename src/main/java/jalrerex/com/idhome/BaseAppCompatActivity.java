/*
 * Each screen registers with ActivityManager for its lifetime and puts one FragmentWebView into
 * its container; fragment stays null until a subclass calls showPage after super.onCreate. Leaving
 * by the home key sets Public.homeKeyDown, and the next onRestart then calls showLock, during
 * which back does nothing. Results from child screens reload the page with the returned data.
 */
package jalrerex.com.idhome;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import jalrerex.com.core.Public;
import jalrerex.com.core.pojo.User;
import jalrerex.com.core.utils.QLStringUtils;
import jalrerex.com.idhome.fragment.FragmentWebView;
import jalrerex.com.idhome.manager.ActivityManager;
import jalrerex.com.idhome.manager.UserManager;
import jalrerex.com.lock.LockMash;

/** A screen that shows a page in a FragmentWebView, behind the app lock when it is on. */
public class BaseAppCompatActivity extends AppCompatActivity {
    public LockMash lockMash;
    protected FragmentWebView fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);
        lockMash = new LockMash(this, findViewById(R.id.lockView));
        ActivityManager.getInstance().addActivity(this);
    }

    protected void showPage(String path, String extras, String requestCode) {
        fragment = new FragmentWebView();
        fragment.path = path;
        fragment.extras = extras;
        fragment.requestCode = requestCode;
        // commit is asynchronous, so fragment is set at once but its view exists only after the
        // main looper runs the transaction.
        getSupportFragmentManager().beginTransaction().add(R.id.container, fragment).commit();
    }

    /** Shows the lock, only for a user who has an app password: without one nothing opens it. */
    protected void showLock() {
        User user = UserManager.getInstance(this).getUser();
        if (user != null && !QLStringUtils.isEmpty(user.getAppPassword())) {
            getSupportActionBar().hide();
            lockMash.show();
        }
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        Public.homeKeyDown = true;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (Public.homeKeyDown) {
            showLock();
        }
    }

    @Override
    public void onBackPressed() {
        // While the lock shows, back is swallowed, so it can't close the screen behind the lock.
        if (!lockMash.isShowing()) {
            super.onBackPressed();
        }
    }

    /** A child page's setPageResult reloads this page with its data as extras. */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only results that carry a requestCode extra reload the page; other results are left
        // alone.
        if (resultCode == RESULT_OK && data != null && data.hasExtra("requestCode")) {
            fragment.extras = data.getStringExtra("data");
            fragment.requestCode = data.getStringExtra("requestCode");
            // Reloading path makes the page start again with the child's data in extras and its
            // requestCode.
            fragment.loadUrl(fragment.path);
        }
    }

    @Override
    protected void onDestroy() {
        // Unregisters, so closeApp no longer finishes this screen.
        ActivityManager.getInstance().removeActivity(this);
        super.onDestroy();
    }
}
